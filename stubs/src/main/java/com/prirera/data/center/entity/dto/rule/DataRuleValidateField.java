package com.prirera.data.center.entity.dto.rule;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.rule.DataRuleValidateField: only the members this service calls.
 */
@Data
public class DataRuleValidateField {
    private Long fieldId;
    private String fieldName;
    private String value;
    private String dataRule;
    private String dataType;
    private Integer dataLength;
    private Integer dataScale;
}
