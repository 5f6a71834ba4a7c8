package com.prirera.data.center.entity.vo.resource.file;

import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO: only the members this service calls.
 */
@Data
public class FileInfoFieldVO {
    private String codeTableName;
    private String dataItemCNName;
    private String dataItemCode;
    private String dataItemType;
    private String dataItemTypeName;
    private Long dataRange;
    private String dataRangeConfig;
    private String dataRule;
    private String dataRuleDescription;
    private String dataRuleName;
    private Long fieldId;
    private String fieldName;
    private Integer fieldStatus;
    private String fieldType;
    private Integer isFieldEncapsulated;
    private Integer isSystem;
    private List<RuleConfigVO> notAvailableRules;
    private Integer sequentialField;
    private Integer showInBrowse;
    private Integer showInEdit;
}
