package com.prirera.data.center.entity.dto.standard.rule;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO: only the members this service calls.
 */
@Data
public class ChooseRuleConfigDTO {
}
