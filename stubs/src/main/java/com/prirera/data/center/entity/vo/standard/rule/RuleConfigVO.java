package com.prirera.data.center.entity.vo.standard.rule;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO: only the members this service calls.
 */
@Data
public class RuleConfigVO {
    private String code;
    private Long id;
    private String name;
    private boolean needConfig;
    private String regex;
    private List<String> scope;
    private Integer type;
}
