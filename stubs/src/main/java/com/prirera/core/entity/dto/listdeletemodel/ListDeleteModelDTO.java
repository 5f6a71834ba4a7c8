package com.prirera.core.entity.dto.listdeletemodel;

import com.prirera.core.entity.dto.querymodel.FilterModelDTO;

import java.util.List;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO: only the members this service calls.
 * <p>
 * The rows a list operation applies to: the selected keys, or (selectAll) the rows matching filterModel except the deselected keys. deleteField is the key column of getListDeleteWhere; fieldName/fieldType the key field of getListDeleteQuery.
 */
@Data
public class ListDeleteModelDTO {

    private boolean selectAll;

    private List<Long> selectKeys;

    private List<Long> deselectKeys;

    private String deleteField;

    private FilterModelDTO filterModel;

    private String fieldName;

    private Integer fieldType;
}
