/*
 * One column in a sync field mapping: its task-fields link, target field id, name, type, dialect
 * type name, size, key and required flags, deletion flag and status.
 */
package com.prirera.data.resource.entity.vo.datasync;

import lombok.Data;

@Data
public class TableColumnsVO {
    private Long id;
    private Long taskFieldsId;
    private Long targetFieldId;
    private String fieldName;
    private String fieldType;
    private String dialectTypeName;
    private Integer fieldSize;
    private Integer isPrimaryKey;
    private Integer fieldIsRequired;
    private Boolean columnsDelete;
    private Integer infoItemStatus;
}
