package standin.standard;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.vo.standard.version.VersionContentVO;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the /version/** endpoints of the metadata-standard service (mispt-dc-standard) that
 * DataStandardClient calls: the published versions of standard entities and fields. A version record is
 * {id, dataItemId (the entity or field id), version, state (1 = in force), publishId, createTime}; seeded ones come
 * from the section "standard".versions, and a new entity of the platform "Standard" gets "V1.0" when it is first
 * saved ({@link #publish}).
 */
@RestController
@RequestMapping("/mispt-dc-standard/version")
public class StandardVersionController {

    static final String FIRST_VERSION = "V1.0";

    private final StandardStore store;

    public StandardVersionController(StandardStore store) {
        this.store = store;
    }

    /** The versions that pass the query model (e.g. state = 1 and data_item_id = an entity id). */
    @PostMapping("/getVersionContentVOList/{platCode}/{tokenId}")
    public ResultEntity<List<VersionContentVO>> getVersionContentVOList(@RequestBody QueryModelDTO queryModelDTO, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(StandardStore.query(
                store.versions.stream().map(StandardStore::copy).collect(Collectors.toList()), queryModelDTO), VersionContentVO.class)));
    }

    @PostMapping("/getVersionContentByDataItemIds/{platCode}/{tokenId}")
    public ResultEntity<List<VersionContentVO>> getVersionContentByDataItemIds(@PathVariable String platCode, @PathVariable String tokenId, @RequestBody List<Long> dataItemIds) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(store.versions.stream()
                .filter(version -> dataItemIds.stream().anyMatch(id -> StandardStore.sameId(id, version.get("dataItemId"))))
                .collect(Collectors.toList()), VersionContentVO.class)));
    }

    /** Publishes the entity (or field) as the first version. Called under the store's lock. */
    static void publish(StandardStore store, Long dataItemId) {
        JSONObject version = new JSONObject(true);
        version.put("id", store.nextId());
        version.put("dataItemId", dataItemId);
        version.put("version", FIRST_VERSION);
        version.put("state", DCConst.TRUE);
        version.put("publishId", store.nextId());
        version.put("createTime", StandardStore.now());
        store.versions.add(version);
    }

    static boolean isPublished(StandardStore store, Long dataItemId) {
        return store.versions.stream().anyMatch(version -> StandardStore.sameId(version.get("dataItemId"), dataItemId)
                && DCConst.TRUE.equals(version.getInteger("state")));
    }
}
