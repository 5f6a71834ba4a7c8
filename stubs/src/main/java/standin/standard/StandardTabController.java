/*
 * Answers the tag endpoints from the shared StandardStore inside its lock: lookups turn each
 * relation whose dataId text is in the requested list into a row with the matching tag's name, and
 * deletes drop relations by dataId text.
 */
package standin.standard;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.standard.tag.GetTagDataViewDataIdsQueyDTO;
import com.prirera.data.center.entity.vo.standard.tag.TagDataViewVO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the /tab/** endpoints of the metadata-standard service (mispt-dc-standard) that DataStandardClient
 * calls: the tags {tagId, tagName} and their relations to data (entity or file table ids as text)
 * {tagId, dataId}, seeded from the section "standard" (tags, tagRelations).
 */
@RestController
@RequestMapping("/mispt-dc-standard/tab")
public class StandardTabController {

    private final StandardStore store;

    public StandardTabController(StandardStore store) {
        this.store = store;
    }

    /** One row per relation of a listed data id: {dataId, tagId, tagName}. */
    @PostMapping("/getTagDataViewDataIds/{platCode}/{tokenId}")
    public ResultEntity<List<TagDataViewVO>> getTagDataViewDataIds(@RequestBody GetTagDataViewDataIdsQueyDTO queyCondition, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> {
            List<String> dataIds = queyCondition.getDataIdList();
            List<JSONObject> rows = store.tagRelations.stream()
                    .filter(relation -> dataIds != null && dataIds.contains(relation.getString("dataId")))
                    .map(relation -> {
                        JSONObject row = new JSONObject(true);
                        row.put("dataId", StandardStore.lng(relation.get("dataId")));
                        row.put("tagId", relation.getLong("tagId"));
                        row.put("tagName", store.tags.stream().filter(tag -> StandardStore.sameId(tag.get("tagId"), relation.get("tagId")))
                                .map(tag -> tag.getString("tagName")).findFirst().orElse(null));
                        return row;
                    }).collect(Collectors.toList());
            return ResultEntity.successMessage(StandardStore.toVOs(rows, TagDataViewVO.class));
        });
    }

    @GetMapping("/deleteTagDataRelationByDataId/{dataId}/{platCode}/{tokenId}")
    public ResultEntity<Boolean> deleteTagDataRelationByDataId(@PathVariable("dataId") String dataId, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> {
            store.tagRelations.removeIf(relation -> dataId.equals(relation.getString("dataId")));
            return ResultEntity.successMessage(true);
        });
    }
}
