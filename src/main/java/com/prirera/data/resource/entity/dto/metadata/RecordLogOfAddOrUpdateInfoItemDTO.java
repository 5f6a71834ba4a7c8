/*
 * Collects what a log record of an info item add or update holds: entity and info item ids, code,
 * name, type, an isResource flag, plat code, token and a parent-style pInfoItemId. Every field
 * except pInfoItemId gets Lombok accessors; pInfoItemId has a hand-written getter and setter.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class RecordLogOfAddOrUpdateInfoItemDTO {

    private Long entityId;

    private String infoItemCode;

    private Long infoItemId;

    private String infoItemName;

    private Integer infoItemType;

    private Integer isResource;

    private String platCode;

    private String tokenId;

    private Long pInfoItemId;

    /**
     * The lowercase p matches Lombok's getPInfoItemId when case is ignored, so Lombok generates no
     * getter of its own; JavaBeans rules read this name as property pInfoItemId.
     */
    public Long getpInfoItemId() {
        return pInfoItemId;
    }

    /**
     * Like the getter, it stops Lombok from adding setPInfoItemId, so this is the only setter for
     * the field.
     */
    public void setpInfoItemId(Long pInfoItemId) {
        this.pInfoItemId = pInfoItemId;
    }
}
