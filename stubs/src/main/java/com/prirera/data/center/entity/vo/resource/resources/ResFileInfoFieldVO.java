package com.prirera.data.center.entity.vo.resource.resources;

import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import java.util.Date;
import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.resources.ResFileInfoFieldVO: only the members this service calls.
 */
@Data
public class ResFileInfoFieldVO {
    private String codeTableName;
    private Date createTime;
    private String dataItemCNName;
    private String dataItemCode;
    private Long dataItemId;
    private String dataItemType;
    private String dataItemTypeName;
    private Long dataRange;
    private String dataRangeConfig;
    private String dataRule;
    private String dataRuleDescription;
    private String dataRuleName;
    private String description;
    private String fieldCnName;
    private String fieldCode;
    private Long fieldId;
    private Integer fieldLength;
    private String fieldName;
    private Integer fieldOrder;
    private Integer fieldScale;
    private Integer fieldStatus;
    private String fieldType;
    private Long fileTableId;
    private Integer isPrimaryKey;
    private Integer isReference;
    private Integer isRequired;
    private Integer isSystem;
    private List<RuleConfigVO> notAvailableRules;
    private Long orgIdRecord;
    private Integer sequentialField;
    private Date updateTime;
    private Long userIdRecord;
}
