/*
 * Lombok @Data pair of one row map and that row's file data.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

import java.util.Map;

@Data
public class OverwriteTableDataDTO {
    private Map<String, Object> dataMap;
    private OverwriteFileTableDTO fileData;
}
