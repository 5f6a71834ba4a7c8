package com.prirera.data.center.entity.dto.standard.rule;

import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO: only the members this service calls.
 */
@Data
public class ChooseRuleConfigDTO {
    private Long fieldId;
    private Integer isResource;
    private Integer platCode;
    private List<Long> ruleIds;
    // 规则id对应的规则配置（JSON）
    private Map<Long, String> ruleConfigs;
    private FilterModelDTO filterModel;
}
