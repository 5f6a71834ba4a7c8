package com.prirera.data.center.entity.vo.standard.codetable;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO: only the members this service calls.
 */
@Data
public class MetadataCommonCodeVO {
    private String code_table_identifier;
    private Long codeTableId;
    private String codeTableName;
    private Integer codeTableState;
    private String dataRangeSplitSymbol;
}
