/*
 * Gathers what a data-entry form needs for one entity: its table names, master data source, field
 * descriptions, file-table and extended-field flags, natural keys, child entities and an attached
 * file table with its rows.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

import java.util.List;

@Data
public class FillInTheDataVO {
    private Long entityId;
    private String entityTableName;
    private String showTableName;
    private Long masterDatasourceId;
    private List<DataFillingInformationItemVO> dataFillingInformationItemVOList;
    private Integer isHaveFileInfoTable;
    private Integer isHaveExtendedField;
    private List<String> naturalKeyList;
    private Long fileTableId;
    private List<ChildMetadataEntityVO> childMetadataEntityList;
    private DataFillingFieldTableVO fileTable;
}
