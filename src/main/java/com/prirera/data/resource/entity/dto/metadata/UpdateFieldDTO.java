/*
 * Broad edit request for one info item and its bound data item: names, types, length, scale, range
 * and rules, directory, order, description, status, nullable Integer flags and context values.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class UpdateFieldDTO {

    /**
     * The uppercase CN gives Lombok accessors getDataItemCNName and setDataItemCNName.
     */
    private String dataItemCNName;

    private Long dataItemId;

    private String dataItemName;

    private String dataItemType;

    private Integer dataLength;

    private Long dataRange;

    private String dataRule;

    private String dataRuleDescription;

    private Integer dataScale;

    private String dataType;

    /**
     * Snake-case, giving getData_range_config and setData_range_config.
     */
    private String data_range_config;

    private Long directoryId;

    /**
     * Boxed Boolean, so the getter is getEnableLzdp and null is possible.
     */
    private Boolean enableLzdp;

    private Integer inEntityOrder;

    private String infoItemCode;

    private String infoItemDescription;

    private Long infoItemId;

    private String infoItemName;

    private Integer infoItemStatus;

    private Integer isDesensitization;

    private Integer isPrimaryKey;

    private Integer isReference;

    private Integer isRequired;

    private Integer isResources;

    private Long organizationId;

    private String platCode;

    private Integer showInBrowse;

    private Integer showInEdit;

    private String tokenId;

    private Long userId;
}
