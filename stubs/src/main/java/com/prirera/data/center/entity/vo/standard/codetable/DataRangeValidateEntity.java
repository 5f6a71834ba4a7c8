package com.prirera.data.center.entity.vo.standard.codetable;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.codetable.DataRangeValidateEntity: only the members this service calls.
 */
@Data
public class DataRangeValidateEntity {
    private Long codeTableId;
    private List<DataRangeConfigEntity> configs;
    private Long fieldId;
    private String fieldName;
    private String value;
}
