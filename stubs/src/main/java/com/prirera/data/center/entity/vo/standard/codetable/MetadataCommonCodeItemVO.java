package com.prirera.data.center.entity.vo.standard.codetable;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeItemVO: only the members this service calls.
 */
@Data
public class MetadataCommonCodeItemVO {
    private Long code_parent_id;
    private Long codeItemId;
    private String codeName;
    private String codeValue;
    private Integer level;
}
