package standin.standard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.prirera.data.center.entity.vo.fieldrelationpage.SystemFieldRelationPageConfigVO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the /fieldPageConfig/** endpoint of the metadata-standard service (mispt-dc-standard) that
 * DataStandardClient calls: per page type (the list source of a data browse, 0 or 1), how the system columns
 * (lzdc_sys_*) of a business table show: {type, fieldName, fieldNameCn, fieldNameAlias, isShow}.
 */
@RestController
@RequestMapping("/mispt-dc-standard/fieldPageConfig")
public class StandardFieldPageConfigController {

    private final StandardStore store;

    public StandardFieldPageConfigController(StandardStore store) {
        this.store = store;
    }

    /** Type -> its column configs, for each type asked for. */
    @PostMapping("/getFieldRelationPageConfigByType/{platCode}/{tokenId}")
    public ResultEntity<Map<Integer, List<SystemFieldRelationPageConfigVO>>> getFieldRelationPageConfig(@RequestBody List<Integer> type, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> {
            Map<Integer, List<SystemFieldRelationPageConfigVO>> result = new LinkedHashMap<>();
            for (Integer one : type) {
                if (one != null) {
                    result.put(one, StandardStore.toVOs(store.fieldPageConfigs.stream()
                            .filter(config -> Objects.equals(one, config.getInteger("type"))).collect(Collectors.toList()), SystemFieldRelationPageConfigVO.class));
                }
            }
            return ResultEntity.successMessage(result);
        });
    }
}
