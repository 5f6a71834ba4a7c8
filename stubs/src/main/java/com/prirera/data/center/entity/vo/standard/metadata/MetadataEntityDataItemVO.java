/*
 * Holds data item fields with Lombok accessors, data_range_config giving getData_range_config.
 */
package com.prirera.data.center.entity.vo.standard.metadata;

import java.util.Date;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO: only the members this service calls.
 */
@Data
public class MetadataEntityDataItemVO {
    private String codeTableName;
    private Date createTime;
    private String data_range_config;
    private String dataItemCnName;
    private String dataItemCode;
    private Long dataItemId;
    private String dataItemName;
    private String dataItemType;
    private Integer dataLength;
    private Long dataRange;
    private String dataRule;
    private String dataRuleDescription;
    private Integer dataScale;
    private String dataType;
    private String description;
    private Integer isDelete;
    private Integer isRequired;
    private Long organizationId;
    private Long userId;
}
