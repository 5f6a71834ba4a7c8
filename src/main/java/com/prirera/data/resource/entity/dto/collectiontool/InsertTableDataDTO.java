/*
 * Lombok @Data master-table write: entity, data source, table and file table ids, rows as column
 * maps, item codes and types, and the file ids to delete.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class InsertTableDataDTO {
    private Long entityId;
    private Long dataSourceId;
    private String tableName;
    private Long fileTableId;
    private List<Map<String, Object>> tableDataList;
    private List<String> infoItemCodeList;
    private List<InformationItemTypeDTO> informationItemList;
    private List<String> deleteFileIdList;
}
