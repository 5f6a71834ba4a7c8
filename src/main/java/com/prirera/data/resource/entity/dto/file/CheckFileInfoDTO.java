/*
 * Lombok @Data check by data source, file table id and table name.
 */
package com.prirera.data.resource.entity.dto.file;

import lombok.Data;

@Data
public class CheckFileInfoDTO {

    private Long dataSourceId;

    private Long fileTableId;

    private String tableName;
}
