package standin.standard;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.standard.codetable.MetadataCommonCodeItemQueryDTO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeItemVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the /codeTable/** endpoints of the metadata-standard service (mispt-dc-standard) that
 * DataStandardClient calls: code tables (value ranges) {codeTableId, codeTableName, code_table_identifier (the table
 * code), codeTableState, dataRangeSplitSymbol} and their items {codeItemId, codeTableId, codeName, codeValue,
 * code_parent_id, level}, items of a level below 1 pointing at their parent item.
 */
@RestController
@RequestMapping("/mispt-dc-standard/codeTable")
public class StandardCodeTableController {

    private final StandardStore store;

    public StandardCodeTableController(StandardStore store) {
        this.store = store;
    }

    @GetMapping("/getMetadataCommonCodeById/{codeTableId}/{platCode}/{tokenId}")
    public ResultEntity<MetadataCommonCodeVO> getMetadataCommonCodeById(@PathVariable("codeTableId") Long id, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVO(table(id), MetadataCommonCodeVO.class)));
    }

    @PostMapping("/getMetadataCommonCodeByIds/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataCommonCodeVO>> getMetadataCommonCodeByIds(@RequestBody List<Long> codeTableIds, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(store.codeTables.stream()
                .filter(table -> codeTableIds.stream().anyMatch(id -> StandardStore.sameId(id, table.get("codeTableId"))))
                .collect(Collectors.toList()), MetadataCommonCodeVO.class)));
    }

    @GetMapping("/getMetadataCommonCodeByTableCode/{tableCode}/{platCode}/{tokenId}")
    public ResultEntity<MetadataCommonCodeVO> getMetadataCommonCodeByTableCode(@PathVariable("tableCode") String tableCode, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVO(store.codeTables.stream()
                .filter(table -> tableCode.equals(table.getString("code_table_identifier"))).findFirst().orElse(null), MetadataCommonCodeVO.class)));
    }

    /** All items of the code table (the callers ask for the whole table: page index -1). */
    @PostMapping("/getCommonCodeItemsByCodeTableId/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataCommonCodeItemVO>> getCommonCodeItemsByCodeTableId(@RequestBody MetadataCommonCodeItemQueryDTO itemQueryDto, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(items(itemQueryDto.getCodeTableId()), MetadataCommonCodeItemVO.class)));
    }

    /** The deepest level of the table's items (0 for a table without items). */
    @GetMapping("/getMaxLevelByCodeTableId/{codeTableId}/{platCode}/{tokenId}")
    public ResultEntity<Integer> getMaxLevelByCodeTableId(@PathVariable("codeTableId") String codeTableId, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(items(StandardStore.lng(codeTableId)).stream()
                .mapToInt(item -> item.getIntValue("level")).max().orElse(0)));
    }

    @GetMapping("/getCodeTableCount/{platCode}/{tokenId}")
    public ResultEntity<Integer> getCodeTableCount(@PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.codeTables.size()));
    }

    private JSONObject table(Long codeTableId) {
        return store.codeTables.stream().filter(table -> StandardStore.sameId(table.get("codeTableId"), codeTableId)).findFirst().orElse(null);
    }

    private List<JSONObject> items(Long codeTableId) {
        return store.codeItems.stream().filter(item -> StandardStore.sameId(item.get("codeTableId"), codeTableId)).collect(Collectors.toList());
    }
}
