package com.prirera.core.entity.dto.querymodel;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.querymodel.FilterFieldDTO: only the members this service calls.
 * <p>
 * One condition: field, value type, operation and value (codes in IQuery); otherTypeHandAsString compares a non-text column as text.
 */
@Data
public class FilterFieldDTO {

    private String fieldName;

    private Integer fieldType;

    private Integer operationType;

    private Object fieldValue;

    private boolean otherTypeHandAsString;
}
