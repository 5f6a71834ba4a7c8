package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * Holds a table's field list and pk field list as Strings, with two String-keyed maps, one to
 * Integer values and one to String values.
 */
@Data
public class TableStructInfoDTO {

    private List<String> fieldList;

    private Integer isResources;

    private List<String> pkFields;

    /**
     * No default, so it is null until set.
     */
    private Map<String, Integer> tableIsNull;

    private Map<String, String> tableStruct;
}
