/*
 * A masking rule for one table field: the ids as both Long and String, platform and table type,
 * the cover value and length, the offset and its direction, state and a resources flag.
 */
package com.prirera.data.resource.entity.vo.desensitize;

import lombok.Data;

@Data
public class DataDesensitizeVO {
    private Long id;
    /**
     * String copies of the ids, kept alongside the Long values in the same object.
     */
    private String idStr;
    private Long tableId;
    private String tableIdStr;
    private Long fieldId;
    private String fieldIdStr;
    private String fileldName;
    // 0 Collection, 1 Manage, 2 Apply, 3 Standard
    private Integer platCode;
    private Integer tableType;
    private Long type;
    private String coverValue;
    private Integer coverLength;
    private Integer offset;
    private Integer offsetDirection;
    // 1 mask, 0 cancel
    private Integer state;
    private Integer isResources;
}
