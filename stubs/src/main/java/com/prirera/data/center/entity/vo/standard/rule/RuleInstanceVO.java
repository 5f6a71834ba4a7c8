package com.prirera.data.center.entity.vo.standard.rule;

import java.util.Map;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.rule.RuleInstanceVO: only the members this service calls.
 */
@Data
public class RuleInstanceVO {
    private Map<String, Object> ruleConfig;
    private Long ruleId;
}
