package standin.standard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleInstanceVO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the /ruleConfig/** endpoints of the metadata-standard service (mispt-dc-standard) that
 * DataStandardClient calls: validation rules {id, name, code, type (0 system rule), needConfig, scope (the data
 * type names it applies to), regex (checked by RuleUtil)} and the rule instances of a field (or data item): the
 * parameters of each rule that needs configuration ({ruleId, ruleConfig}).
 */
@RestController
@RequestMapping("/mispt-dc-standard/ruleConfig")
public class StandardRuleConfigController {

    private final StandardStore store;

    public StandardRuleConfigController(StandardStore store) {
        this.store = store;
    }

    @GetMapping("/getAllRuleConfigNameAndScope/{platCode}/{tokenId}")
    public ResultEntity<List<RuleConfigVO>> getAllRuleConfigNameAndScope(@PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(store.rules, RuleConfigVO.class)));
    }

    @PostMapping("/getRuleConfigByIds/{platCode}/{tokenId}")
    public ResultEntity<List<RuleConfigVO>> getRuleConfigByIds(@RequestBody List<Long> ruleConfigIds, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(rules(ruleConfigIds), RuleConfigVO.class)));
    }

    /** The names of the rules, in the order of the ids (unknown ids left out). */
    @PostMapping("/getRuleConfigNames/{platCode}/{tokenId}")
    public ResultEntity<List<String>> getRuleConfigNames(@RequestBody List<Long> ids, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(rules(ids).stream().map(rule -> rule.getString("name")).collect(Collectors.toList())));
    }

    /** The rules the list-delete model chooses by id (select all: those passing its filter, but the deselected). */
    @PostMapping("/getRuleConfigsByListCondition/{platCode}/{tokenId}")
    public ResultEntity<List<RuleConfigVO>> getRuleConfigsByListCondition(@RequestBody ListDeleteModelDTO listCondition, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> {
            List<Long> candidates = store.rules.stream()
                    .filter(rule -> !listCondition.isSelectAll() || StandardStore.matches(rule, listCondition.getFilterModel()))
                    .map(rule -> rule.getLong("id")).collect(Collectors.toList());
            return ResultEntity.successMessage(StandardStore.toVOs(rules(StandardStore.choose(candidates, listCondition)), RuleConfigVO.class));
        });
    }

    /** Replaces the field's rule instances by one per rule id, with the rule's configuration (JSON) when given. */
    @PostMapping("/saveRuleInstance/{platCode}/{tokenId}")
    public ResultEntity<Boolean> saveRuleInstance(@RequestBody ChooseRuleConfigDTO chooseRuleConfig, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> {
            List<JSONObject> instances = new ArrayList<>();
            if (chooseRuleConfig.getRuleIds() != null) {
                for (Long ruleId : chooseRuleConfig.getRuleIds()) {
                    String config = chooseRuleConfig.getRuleConfigs() == null ? null : chooseRuleConfig.getRuleConfigs().get(ruleId);
                    JSONObject instance = new JSONObject(true);
                    instance.put("ruleId", ruleId);
                    instance.put("ruleConfig", config == null || config.trim().isEmpty() ? null : JSON.parse(config));
                    instances.add(instance);
                }
            }
            store.ruleInstances.put(chooseRuleConfig.getFieldId(), instances);
            return ResultEntity.successMessage(true);
        });
    }

    @GetMapping("/getRuleInstanceByFieldId/{fieldId}/{platCode}/{tokenId}")
    public ResultEntity<List<RuleInstanceVO>> getRuleInstanceByFieldId(@PathVariable Long fieldId, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(
                store.ruleInstances.getOrDefault(fieldId, new ArrayList<>()), RuleInstanceVO.class)));
    }

    @GetMapping("/deleteRuleInstanceByFieldId/{fieldId}/{platCode}/{tokenId}")
    public ResultEntity<Boolean> deleteRuleInstanceByFieldId(@PathVariable("fieldId") Long fieldId, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> {
            store.ruleInstances.remove(fieldId);
            return ResultEntity.successMessage(true);
        });
    }

    private List<JSONObject> rules(List<Long> ids) {
        return ids.stream().map(id -> store.rules.stream().filter(rule -> StandardStore.sameId(rule.get("id"), id)).findFirst().orElse(null))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }
}
