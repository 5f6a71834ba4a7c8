/*
 * Lists the editable properties of one file info table: names, code, order, description and its
 * data source id.
 */
package com.prirera.data.resource.entity.dto.file;

import lombok.Data;

@Data
public class UpdateFileInfoTableDTO {

    private Long dataSourceId;

    private String description;

    private String fileTableCnName;

    private String fileTableCode;

    private Long fileTableId;

    private String fileTableName;

    private Integer fileTableOrder;
}
