package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

import java.util.Date;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO: only the members this service calls.
 */
@Data
public class MetadataEntityDataItemDTO {
    private Long dataItemId;
    private String dataItemName;
    private String dataItemCnName;
    private String dataItemCode;
    private String dataItemType;
    private Integer dataItemOrder;
    private String dataType;
    private Integer dataLength;
    private Integer dataScale;
    private Long dataRange;
    private String data_range_config;
    private String dataRule;
    private String dataRuleDescription;
    private String description;
    private Integer isRequired;
    private Integer instanceCount;
    private Integer syncInstanceCount;
    private Integer isDelete;
    private Long userId;
    private Long organizationId;
    private Date createTime;
    private Date updateTime;
}
