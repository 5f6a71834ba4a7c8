/*
 * Lombok @Data bean for one column of a file-info table, like FileInfoFieldPO but with owners
 * stored in userIdRecord and orgIdRecord. It has two positional constructors: the longer one runs
 * the shorter one first, then adds fieldScale and description.
 */
package com.prirera.data.resource.entity.po.resources;

import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ResFileInfoFieldPO {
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
    private Long orgIdRecord;
    private Long userIdRecord;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;

    // Positional forms of the system-field rows: ID passes isPrimaryKey 1, IS_DELETE isRequired 1, every one isSystem 1.
    public ResFileInfoFieldPO(Long fieldId, Long fileTableId, String fieldName, String fieldCnName, String fieldType, Integer fieldLength,
                              Integer isRequired, Integer isSystem, Integer isPrimaryKey, Integer fieldOrder, Long userIdRecord, Long orgIdRecord) {
        // Sets only the twelve passed fields; dataItemId, fieldStatus, dataRule, timestamps and
        // isDelete stay null. The adjacent Integers isRequired, isSystem, isPrimaryKey and
        // fieldOrder accept swapped arguments without a compile error, as do the adjacent Longs
        // userIdRecord and orgIdRecord.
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
        this.userIdRecord = userIdRecord;
        this.orgIdRecord = orgIdRecord;
    }

    /**
     * this(...) must be the first statement, so fieldScale and description are assigned after
     * delegation. For example, (5L, 9L, "AMOUNT", "amount", "DECIMAL", 18, 2, 0, 0, 0, 4, "total",
     * u, o) passes 18 as fieldLength and 0, 0, 0, 4 on to the short form. It then sets fieldScale
     * to 2 and description to "total". fieldScale sits right after fieldLength here, so dropping
     * it shifts every later Integer by one position.
     */
    public ResFileInfoFieldPO(Long fieldId, Long fileTableId, String fieldName, String fieldCnName, String fieldType, Integer fieldLength,
                              Integer fieldScale, Integer isRequired, Integer isSystem, Integer isPrimaryKey, Integer fieldOrder,
                              String description, Long userIdRecord, Long orgIdRecord) {
        this(fieldId, fileTableId, fieldName, fieldCnName, fieldType, fieldLength, isRequired, isSystem, isPrimaryKey, fieldOrder,
                userIdRecord, orgIdRecord);
        this.fieldScale = fieldScale;
        this.description = description;
    }
}
