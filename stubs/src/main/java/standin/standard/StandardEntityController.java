package standin.standard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.standard.metadata.GetDirByUseTypeDTO;
import com.prirera.data.center.entity.vo.standard.metadata.EntityPublishType;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the /standardEntity/** endpoints of the metadata-standard service (mispt-dc-standard) that
 * DataStandardClient calls: the publish state of entities (published = it has a version in force, see
 * StandardVersionController) and the standard directories whose entities may be imported into a platform.
 */
@RestController
@RequestMapping("/mispt-dc-standard/standardEntity")
public class StandardEntityController {

    private static final String STANDARD = "Standard";

    private final StandardStore store;

    public StandardEntityController(StandardStore store) {
        this.store = store;
    }

    /**
     * The directories (of dirIds) that have an entity of the category on the platform; for useType 1 (the
     * published version) only those whose entity is published.
     */
    @PostMapping("/getDirIdByUseType/{platCode}/{tokenId}")
    public ResultEntity<List<Long>> getDirIdByUseType(@PathVariable String platCode, @PathVariable String tokenId, @RequestBody GetDirByUseTypeDTO directoryIds) {
        return store.locked(() -> {
            List<Long> result = new ArrayList<>();
            if (directoryIds.getDirIds() != null) {
                for (Long directoryId : directoryIds.getDirIds()) {
                    JSONObject entity = store.entityOfDirectory(directoryId, directoryIds.getDataCategory(), platCode);
                    if (entity != null && (!DCConst.VersionType.PUBLISH_VERSION.equals(directoryIds.getUseType())
                            || StandardVersionController.isPublished(store, entity.getLong("id")))) {
                        result.add(directoryId);
                    }
                }
            }
            return ResultEntity.successMessage(result);
        });
    }

    /** Per entity found: its directory and publish type (1 published, 0 only editable). */
    @PostMapping("/getEntityPublishType/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<List<EntityPublishType>> getEntityPublishType(@PathVariable String platCode, @PathVariable String tokenId, @PathVariable Integer dataCategory, @RequestBody List<Long> entityIds) {
        return store.locked(() -> {
            List<JSONObject> result = new ArrayList<>();
            for (Long entityId : entityIds) {
                JSONObject entity = store.entity(platCode, entityId);
                if (entity != null) {
                    JSONObject publishType = new JSONObject(true);
                    publishType.put("entityId", entityId);
                    publishType.put("directoryId", entity.getLong("directoryId"));
                    publishType.put("publishType", StandardVersionController.isPublished(store, entityId)
                            ? DCConst.VersionType.PUBLISH_VERSION : DCConst.VersionType.EDITABLE_VERSION);
                    result.add(publishType);
                }
            }
            return ResultEntity.successMessage(StandardStore.toVOs(result, EntityPublishType.class));
        });
    }

    /** Standard directory id -> entity id, for the directories (of the list) whose standard entity is published. */
    @PostMapping("/getAllowImportDirs/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<Map<Long, Long>> getAllowImportDirs(@PathVariable String platCode, @PathVariable String tokenId, @PathVariable Integer dataCategory, @RequestBody List<Long> directoryIds) {
        return store.locked(() -> {
            Map<Long, Long> result = new LinkedHashMap<>();
            for (Long directoryId : directoryIds) {
                JSONObject entity = store.entityOfDirectory(directoryId, dataCategory, STANDARD);
                if (entity != null && StandardVersionController.isPublished(store, entity.getLong("id"))) {
                    result.put(directoryId, entity.getLong("id"));
                }
            }
            return ResultEntity.successMessage(result);
        });
    }
}
