package com.prirera.data.center.entity.vo.standard.rule;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO: only the members this service calls.
 */
@Data
public class RuleConfigVO {
}
