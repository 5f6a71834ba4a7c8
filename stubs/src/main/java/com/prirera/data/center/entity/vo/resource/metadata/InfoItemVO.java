package com.prirera.data.center.entity.vo.resource.metadata;

import java.util.Date;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.InfoItemVO: only the members this service calls.
 */
@Data
public class InfoItemVO {
    private Long businessId;
    private Long childEntityId;
    private Date createTime;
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
    private Long infoItemId;
    private String infoItemName;
    private Integer infoItemOrder;
    private Long infoItemParentId;
    private Integer infoItemStatus;
    private Integer infoItemType;
    private Integer isExistNewVersion;
    private Integer isPrimaryKey;
    private Integer isReedit;
    private Integer isReference;
    private Integer isRequired;
    private Long organizationId;
    private Long refBizFieldId;
    private Long refFieldId;
    private String refFieldVersion;
    private Integer showInBrowse;
    private Integer showInEdit;
    private Date updateTime;
    private Long userId;
    private String version;
}
