package com.prirera.data.center.entity.vo.resource.metadata;

import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO: only the members this service calls.
 */
@Data
public class MetadataFieldVO {
    private String codeTableName;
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
    private Integer inEntityOrder;
    private String infoItemDescription;
    private Long infoItemId;
    private String infoItemName;
    private Integer infoItemStatus;
    private Integer isPrimaryKey;
    private Integer isRequired;
    private List<RuleConfigVO> notAvailableRules;
    private Integer sequentialField;
}
