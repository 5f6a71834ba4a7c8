/*
 * Describes one child info item to add: its entity and child entity, the bound data item with its
 * type, length, scale, range and rule, display flags, reference ids, version values and owner ids.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class AddChildInfoItemDTO {

    private Long businessId;

    private Long childEntityId;

    /**
     * Snake-case name, so Lombok generates getData_range_config and setData_range_config, which
     * differ in style from the other accessors.
     */
    private String data_range_config;

    private String dataItemCode;

    private Long dataItemId;

    private String dataItemName;

    private Integer dataLength;

    private Long dataRange;

    private String dataRule;

    private String dataRuleDescription;

    private Integer dataScale;

    private String dataType;

    private String description;

    private Long entityId;

    private String infoItemCode;

    private String infoItemName;

    private Integer infoItemOrder;

    private Long infoItemParentId;

    /**
     * These flags are nullable Integers, so a missing value reads as null rather than zero.
     */
    private Integer isExistNewVersion;

    private Integer isReedit;

    private Integer isRequired;

    private Long organizationId;

    private Long refBizFieldId;

    private Long refFieldId;

    /**
     * Kept as a String, separate from the version String below.
     */
    private String refFieldVersion;

    private Integer showInBrowse;

    private Integer showInEdit;

    private Long userId;

    private String version;

    private String platCode;
}
