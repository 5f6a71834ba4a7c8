package com.prirera.data.center.entity.vo.resource.metadata;

import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import java.util.Date;
import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.ViewFieldVO: only the members this service calls.
 */
@Data
public class ViewFieldVO {
    private Long businessId;
    private Long childEntityId;
    private String codeTableName;
    private Date createTime;
    private String data_range_config;
    private String dataItemCNName;
    private String dataItemCode;
    private String dataItemDescription;
    private Long dataItemId;
    private String dataItemName;
    private String dataItemType;
    private String dataItemTypeName;
    private Integer dataLength;
    private Long dataRange;
    private String dataRule;
    private String dataRuleDescription;
    private String dataRuleName;
    private Integer dataScale;
    private String dataType;
    private String description;
    private Long entityId;
    private Integer inEntityOrder;
    private String infoItemCode;
    private String infoItemDescription;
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
    private List<RuleConfigVO> notAvailableRules;
    private Long organizationId;
    private Long refBizFieldId;
    private Long refFieldId;
    private String refFieldVersion;
    private Integer sequentialField;
    private Integer showInBrowse;
    private Integer showInEdit;
    private Date updateTime;
    private Long userId;
    private String version;
}
