/*
 * Lombok @Data child-table row: a column map, its file rows, the file table id and an isOldData
 * flag.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class ChildDataDTO {
    private Map<String, Object> tableData;
    private List<InsertFileTableDTO> fileTableDTOList;
    private Long fileTableId;
    private Boolean isOldData;
}
