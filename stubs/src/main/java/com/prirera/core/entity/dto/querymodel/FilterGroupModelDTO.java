package com.prirera.core.entity.dto.querymodel;

import java.util.List;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO: only the members this service calls.
 * <p>
 * Conditions joined by logicType (1 = OR, otherwise AND).
 */
@Data
public class FilterGroupModelDTO {

    private List<FilterFieldDTO> filterFields;

    private Integer logicType;
}
