package com.prirera.core.entity.dto.querymodel;

import java.util.List;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.querymodel.FilterModelDTO: only the members this service calls.
 * <p>
 * Groups of conditions, joined by logicType (1 = OR, otherwise AND).
 */
@Data
public class FilterModelDTO {

    private List<FilterGroupModelDTO> filterGroupModel;

    private Integer logicType;
}
