package com.prirera.data.center.entity.vo.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO: only the members this service calls.
 */
@Data
public class MetadataEntityInfoItemVO {
    private String codeTableName;
    private Long dataItemId;
    private String dataItemName;
    private Integer dataLength;
    private Long dataRange;
    private String dataRule;
    private String dataRuleDescription;
    private Integer dataScale;
    private Long entityId;
    private Long infoItemId;
    private String infoItemName;
    private Integer infoItemOrder;
    private Long infoItemParentId;
    private Integer infoItemStatus;
    private Integer infoItemType;
    private Integer isPrimaryKey;
    private Integer isRequired;
}
