/*
 * Lombok @Data file row: a column map plus lzdc_sys_file_id and lzdc_sys_dbid strings; Lombok
 * keeps the underscores in their accessor names.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

import java.util.Map;

@Data
public class InsertFileTableDTO {
    // temp file id
    private Long fileId;
    private Map<String, Object> insertFileTableData;
    private String lzdc_sys_file_id;
    private String lzdc_sys_dbid;
}
