/*
 * Lombok @Data file-table state for an overwrite: a table name, a file row map, the
 * DataStructProvider to use and a local file id.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import com.prirera.dcbase.databasestruct.DataStructProvider;
import lombok.Data;

import java.util.Map;

@Data
public class OverwriteFileTableDTO {
    private String tableName;
    private Map<String, Object> fileDataMap;
    private DataStructProvider dataStructProvider;
    private Long localFileId;
}
