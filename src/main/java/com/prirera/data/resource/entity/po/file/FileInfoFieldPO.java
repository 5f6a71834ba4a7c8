/*
 * Lombok @Data bean for one column of a file-info table, linked by fileTableId. It carries the
 * column's type, length, scale, status, display flags, validation rule and reference settings,
 * with owners in userId and organizationId.
 */
package com.prirera.data.resource.entity.po.file;

import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FileInfoFieldPO {
    private Long fieldId;
    private Long dataItemId;
    private Long dataRange;
    private String dataRangeConfig;
    private String dataRule;
    private String dataRuleDescription;
    private String description;
    private String fieldCnName;
    private String fieldCode;
    private Integer fieldLength;
    private String fieldName;
    private Integer fieldOrder;
    private Integer fieldScale;
    private Integer fieldStatus;
    private String fieldType;
    private Long fileTableId;
    private Integer isPrimaryKey;
    private Integer isReference;
    private Integer isRequired;
    private Integer isSystem;
    private Long organizationId;
    private Integer showInBrowse;
    private Integer showInEdit;
    private Long userId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;

    // Positional form of the system-field rows: ID passes isPrimaryKey 1, IS_DELETE isRequired 1, every one isSystem 1.
    public FileInfoFieldPO(Long fieldId, Long fileTableId, String fieldName, String fieldCnName, String fieldType, Integer fieldLength,
                           Integer isRequired, Integer isSystem, Integer isPrimaryKey, Integer fieldOrder, Long userId, Long organizationId) {
        // Only these twelve fields are set; fieldScale, description, dataItemId, timestamps and
        // isDelete stay null until set. isRequired, isSystem, isPrimaryKey and fieldOrder are
        // adjacent Integers, as are the adjacent Longs userId and organizationId. A swapped
        // argument therefore compiles silently, so new (…, 0, 1, 1, 0, …) and (…, 1, 0, 1, 0, …)
        // both build, with different meanings.
        this.fieldId = fieldId;
        this.fileTableId = fileTableId;
        this.fieldName = fieldName;
        this.fieldCnName = fieldCnName;
        this.fieldType = fieldType;
        this.fieldLength = fieldLength;
        this.isRequired = isRequired;
        this.isSystem = isSystem;
        this.isPrimaryKey = isPrimaryKey;
        this.fieldOrder = fieldOrder;
        this.userId = userId;
        this.organizationId = organizationId;
    }
}
