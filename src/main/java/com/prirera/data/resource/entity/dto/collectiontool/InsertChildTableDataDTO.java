/*
 * Lombok @Data child-table write: the target table and its ids, rows as ChildDataDTO, item codes
 * and reference fields, and the ids of rows and files to delete.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

import java.util.List;

@Data
public class InsertChildTableDataDTO {
    private Long entityId;
    private Long dataSourceId;
    private Long directoryId;
    private String tableName;
    private Long fileTableId;
    private List<ChildDataDTO> tableDataList;
    private List<String> infoItemCodeList;
    private List<String> childReferenceFieldList;
    private List<String> deleteTableDataIdList;
    private List<String> deleteFileIdList;
}
