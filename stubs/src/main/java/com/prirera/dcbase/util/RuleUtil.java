package com.prirera.dcbase.util;

import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.rule.DataRuleValidateField;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleInstanceVO;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.RuleUtil: only the members this service calls.
 * <p>
 * A validation rule (RuleConfigVO) carries a regular expression (regex) that the whole value must match. A rule that
 * needs configuration takes its parameters from the field's rule instance (RuleInstanceVO.ruleConfig, a JSON object):
 * each "${name}" in the expression is replaced by the parameter of that name, e.g. "^.{0,${maxLength}}$" with
 * {"maxLength": 10}. A rule without expression, and an empty value, pass.
 */
public class RuleUtil {

    public static boolean checkSingleRuleIsPass(RuleConfigVO ruleConfig, RuleInstanceVO ruleInstance,
                                                DataRuleValidateField field, Object context) {
        String regex = ruleConfig.getRegex();
        Object value = field.getValue();
        if (regex == null || regex.isEmpty() || value == null || value.toString().isEmpty()) {
            return true;
        }
        if (ruleInstance != null && ruleInstance.getRuleConfig() != null) {
            Object config = ruleInstance.getRuleConfig();
            JSONObject params = config instanceof String ? JSON.parseObject((String) config) : (JSONObject) JSON.toJSON(config);
            if (params != null) {
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    regex = regex.replace("${" + param.getKey() + "}", String.valueOf(param.getValue()));
                }
            }
        }
        return Pattern.compile(regex).matcher(value.toString()).matches();
    }
}
