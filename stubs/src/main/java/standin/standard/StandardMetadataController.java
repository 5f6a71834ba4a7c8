/*
 * Serves the metadata endpoints from the shared StandardStore, which holds data items, data item
 * types, metadata types, element configs, metadata classes and properties as JSON objects; the
 * handlers turn them into the callers' VO types through StandardStore.toVO and toVOs. Every
 * handler except getWorkerIdList runs its reads and writes inside store.locked, and new ids come
 * from store.nextId. The tokenId segment is never read, and platCode is read only by
 * saveMetadataValueEntityField, getFieldNameOrderMax and getApplyDirectoryIds.
 */
package standin.standard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataTypeParamDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataClasssVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataElementConfigVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataPropertyVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the /metadata/** endpoints of the metadata-standard service (mispt-dc-standard) that
 * DataStandardClient calls: data items (add, change, delete, look up, instance counts), data item types, metadata
 * types (standard data type names with their column types and the column type names each database maps to them),
 * worker ids, field element templates, field saves through saveMetadataValueEntityField, metadata classes, element
 * configs and entity metadata properties. The checks the real service makes before adding or changing a data item
 * are the callers' business ("NotVerify").
 */
@RestController
@RequestMapping("/mispt-dc-standard/metadata")
public class StandardMetadataController {

    private static final List<String> KEPT_ON_UPDATE = Arrays.asList("instanceCount", "syncInstanceCount", "createTime",
            "userId", "organizationId", "isDelete");

    private final StandardStore store;

    public StandardMetadataController(StandardStore store) {
        this.store = store;
    }

    // ----- data items

    @GetMapping("/getMetadataEntityDataItemById/{dataItemId}/{platCode}/{tokenId}")
    public ResultEntity<MetadataEntityDataItemVO> getMetadataEntityDataItemById(@PathVariable("dataItemId") Long dataItemId, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVO(store.dataItems.get(dataItemId), MetadataEntityDataItemVO.class)));
    }

    @PostMapping("/getMetadataEntityDataItemByIds/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataEntityDataItemVO>> getMetadataEntityDataItemByIds(@RequestBody List<Long> dataItemIds, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(dataItemIds.stream().distinct()
                .map(store.dataItems::get).filter(Objects::nonNull).collect(Collectors.toList()), MetadataEntityDataItemVO.class)));
    }

    @GetMapping("/getMetadataEntityDataItemByDataItemCode/{dataItemCode}/{platCode}/{tokenId}")
    public ResultEntity<MetadataEntityDataItemVO> getMetadataEntityDataItemByDataItemCode(@PathVariable("dataItemCode") String dataItemCode, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVO(store.dataItems.values().stream()
                .filter(item -> dataItemCode.equals(item.getString("dataItemCode"))).findFirst().orElse(null), MetadataEntityDataItemVO.class)));
    }

    /**
     * The data items each list-delete model chooses (all but the deselected ones that pass its filter, or the
     * selected ones), in store order, each once.
     */
    @PostMapping("/getMetadataEntityDataItemListByQuery/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataEntityDataItemVO>> getMetadataEntityDataItemListByQuery(@RequestBody List<ListDeleteModelDTO> queryParams, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> {
            Set<Long> chosen = new LinkedHashSet<>();
            for (ListDeleteModelDTO model : queryParams) {
                List<Long> candidates = store.dataItems.values().stream()
                        .filter(item -> !model.isSelectAll() || StandardStore.matches(item, model.getFilterModel()))
                        .map(item -> item.getLong("dataItemId")).collect(Collectors.toList());
                chosen.addAll(StandardStore.choose(candidates, model));
            }
            return ResultEntity.successMessage(StandardStore.toVOs(store.dataItems.values().stream()
                    .filter(item -> chosen.contains(item.getLong("dataItemId"))).collect(Collectors.toList()), MetadataEntityDataItemVO.class));
        });
    }

    @PostMapping("/addMetadataEntityDataItemNotVerify/{platCode}/{tokenId}")
    public ResultEntity<MetadataEntityDataItemVO> addMetadataEntityDataItemNotVerify(@RequestBody MetadataEntityDataItemDTO metadataEntityDataItem, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVO(addDataItem(metadataEntityDataItem), MetadataEntityDataItemVO.class)));
    }

    @PostMapping("/addMetadataEntityDataItemDataSync/{platCode}/{tokenId}")
    public ResultEntity<MetadataEntityDataItemVO> addMetadataEntityDataItemDataSync(@RequestBody MetadataEntityDataItemDTO metadataEntityDataItem, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVO(addDataItem(metadataEntityDataItem), MetadataEntityDataItemVO.class)));
    }

    @PostMapping("/batchAddMetadataEntityDataItemList/{platCode}/{tokenId}")
    public ResultEntity<Boolean> batchAddMetadataEntityDataItemList(@RequestBody List<MetadataEntityDataItemDTO> dtoList, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> {
            dtoList.forEach(this::addDataItem);
            return ResultEntity.successMessage(true);
        });
    }

    /**
     * Replaces the stored data item by the one sent; its counts, create time, owner and delete flag stay when
     * the request has none.
     */
    @PostMapping("/updateMetadataEntityDataItemNotVerify/{platCode}/{tokenId}")
    public ResultEntity<MetadataEntityDataItemVO> updateMetadataEntityDataItemNotVerify(@RequestBody MetadataEntityDataItemDTO metadataEntityDataItem, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> {
            JSONObject stored = store.dataItems.get(metadataEntityDataItem.getDataItemId());
            if (stored == null) {
                return ResultEntity.errorMessage(-1, "数据元不存在：" + metadataEntityDataItem.getDataItemId());
            }
            JSONObject updated = StandardStore.json(metadataEntityDataItem);
            for (String key : KEPT_ON_UPDATE) {
                if (updated.get(key) == null && stored.get(key) != null) {
                    updated.put(key, stored.get(key));
                }
            }
            updated.put("updateTime", new Date());
            store.dataItems.put(metadataEntityDataItem.getDataItemId(), updated);
            return ResultEntity.successMessage(StandardStore.toVO(updated, MetadataEntityDataItemVO.class));
        });
    }

    @PostMapping("/batchDeleteMetadataEntityDataItemById/{platCode}/{tokenId}")
    public ResultEntity<Boolean> deleteMetadataEntityDataItemByIds(@RequestBody List<Long> dataItemIds, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> {
            dataItemIds.forEach(store.dataItems::remove);
            return ResultEntity.successMessage(true);
        });
    }

    /**
     * Whether another data item (not the one of the request's id) of the request's data item type has the name.
     */
    @PostMapping("/checkDataItemNameIsExist/{platCode}/{tokenId}")
    public ResultEntity<Boolean> checkDataItemNameIsExist(@RequestBody MetadataEntityDataItemDTO metadataEntityDataItem, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.dataItems.values().stream()
                .filter(item -> !StandardStore.sameId(item.get("dataItemId"), metadataEntityDataItem.getDataItemId()))
                .filter(item -> !DCConst.TRUE.equals(item.getInteger("isDelete")))
                .filter(item -> metadataEntityDataItem.getDataItemType() == null || metadataEntityDataItem.getDataItemType().equals(item.getString("dataItemType")))
                .anyMatch(item -> metadataEntityDataItem.getDataItemName() != null && metadataEntityDataItem.getDataItemName().equals(item.getString("dataItemName")))));
    }

    /** Raises (isAdd) or lowers by one the number of fields that use the data item. */
    @GetMapping("/updateInstanceCount/{dataItemId}/{isAdd}/{platCode}/{tokenId}")
    public ResultEntity<Boolean> updateInstanceCount(@PathVariable("dataItemId") Long dataItemId, @PathVariable("isAdd") boolean isAdd, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(count(dataItemId, "instanceCount", isAdd)));
    }

    /** Raises (isAdd) or lowers by one the number of fields in physical tables that use the data item. */
    @GetMapping("/updateSyncInstanceCount/{dataItemId}/{isAdd}/{platCode}/{tokenId}")
    public ResultEntity<Boolean> updateSyncInstanceCount(@PathVariable("dataItemId") Long dataItemId, @PathVariable("isAdd") boolean isAdd, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(count(dataItemId, "syncInstanceCount", isAdd)));
    }

    @GetMapping("/getDataItemCount/{platCode}/{tokenId}")
    public ResultEntity<Integer> getDataItemCount(@PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage((int) store.dataItems.values().stream()
                .filter(item -> !DCConst.TRUE.equals(item.getInteger("isDelete"))).count()));
    }

    @GetMapping("/getWorkerIdList/{count}")
    public ResultEntity<List<Long>> getWorkerIdList(@PathVariable("count") Integer count) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ids.add(store.nextId());
        }
        return ResultEntity.successMessage(ids);
    }

    // ----- data item types and metadata types

    @GetMapping("/getMetadataDataItemTypeByCode/{typeCode}/{type}/{platCode}/{tokenId}")
    public ResultEntity<MetadataDataItemTypeVO> getMetadataDataItemTypeByCode(@PathVariable("typeCode") String typeCode, @PathVariable("type") int type, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVO(store.dataItemTypes.stream()
                .filter(itemType -> typeCode.equals(itemType.getString("typeCode")))
                .filter(itemType -> itemType.get("type") == null || itemType.getIntValue("type") == type)
                .findFirst().orElse(null), MetadataDataItemTypeVO.class)));
    }

    @PostMapping("/getMetadataDataItemTypeByCodeList/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataDataItemTypeVO>> getMetadataDataItemTypeByCodeList(@RequestBody List<String> dataItemTpeCodes, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(store.dataItemTypes.stream()
                .filter(itemType -> dataItemTpeCodes.contains(itemType.getString("typeCode"))).collect(Collectors.toList()), MetadataDataItemTypeVO.class)));
    }

    @GetMapping("/getMetadataTypeList/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataTypeVO>> getMetadataTypeList(@PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(store.metadataTypes, MetadataTypeVO.class)));
    }

    @GetMapping("/getMetadataTypeByDataTypeName/{dataTypeName}/{platCode}/{tokenId}")
    public ResultEntity<MetadataTypeVO> getMetadataTypeByDataTypeName(@PathVariable("dataTypeName") String dataTypeName, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVO(store.metadataTypes.stream()
                .filter(type -> dataTypeName.equalsIgnoreCase(type.getString("dataTypeName"))).findFirst().orElse(null), MetadataTypeVO.class)));
    }

    /**
     * The metadata type whose mapping for the database type lists the column type name (without case; a length in
     * brackets is left out). When several do, a length of 0 or 10 or a scale of 0 picks "Int", anything else
     * "Numeric"; null when none does.
     */
    @PostMapping("/getMetadataTypeByDbDataTypeName/{platCode}/{tokenId}")
    public ResultEntity<MetadataTypeVO> getMetadataTypeByDbDataTypeName(@RequestBody MetadataTypeParamDTO metadataTypeParam, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId) {
        return store.locked(() -> {
            String mappingName = mappingProperty(metadataTypeParam.getDbType());
            String columnType = metadataTypeParam.getDbDataTypeName() == null ? "" : metadataTypeParam.getDbDataTypeName().replaceAll("\\(.*\\)", "").trim();
            List<JSONObject> matches = store.metadataTypes.stream()
                    .filter(type -> mappingName != null && type.getString(mappingName) != null
                            && Arrays.stream(type.getString(mappingName).split(",")).anyMatch(name -> name.trim().equalsIgnoreCase(columnType)))
                    .collect(Collectors.toList());
            JSONObject found = null;
            if (matches.size() == 1) {
                found = matches.get(0);
            } else if (matches.size() > 1) {
                Integer length = metadataTypeParam.getLength();
                Integer scale = metadataTypeParam.getScale();
                String name = (length != null && (length == 0 || length == 10)) || (scale != null && scale == 0) ? "Int" : "Numeric";
                found = matches.stream().filter(type -> name.equalsIgnoreCase(type.getString("dataTypeName"))).findFirst().orElse(null);
            }
            return ResultEntity.successMessage(StandardStore.toVO(found, MetadataTypeVO.class));
        });
    }

    // ----- field elements and values

    /**
     * Saves a field (creates it when its lzdc_sys_id, of the system columns or else of the items, is unknown or
     * missing): the system columns of metadataValueEntityField and the element values of items.
     */
    @PostMapping("/saveMetadataValueEntityField/{platCode}/{tokenId}")
    public ResultEntity<Boolean> saveMetadataValueEntityField(@RequestBody SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            Map<String, Object> values = new LinkedHashMap<>();
            JSONObject system = StandardStore.json(saveMetadataValueEntityFieldDTO.getMetadataValueEntityField());
            for (Map.Entry<String, Object> column : system.entrySet()) {
                if (column.getValue() != null) {
                    values.put(column.getKey(), column.getValue() instanceof Number ? column.getValue() : StandardStore.text(column.getValue()));
                }
            }
            if (saveMetadataValueEntityFieldDTO.getItems() != null) {
                for (MetadataItemDTO item : saveMetadataValueEntityFieldDTO.getItems()) {
                    if (item.getElementName() != null) {
                        values.put(item.getElementName(), StandardStore.text(item.getElementValue()));
                    }
                }
            }
            Long entityId = StandardStore.lng(system.get("lzdc_sys_entity_id"));
            Integer dataCategory = saveMetadataValueEntityFieldDTO.getIsResources();
            if (dataCategory == null) {
                JSONObject entity = store.entity(platCode, entityId);
                dataCategory = entity == null ? DCConst.DataResourceCategory.DATA : entity.getInteger("dataCategory");
            }
            Long id = system.get("lzdc_sys_id") != null ? StandardStore.lng(system.get("lzdc_sys_id")) : StandardStore.lng(values.get("lzdc_sys_id"));
            store.saveField(id, StandardStore.lng(system.get("lzdc_sys_business_id")), entityId,
                    StandardStore.lng(system.get("lzdc_sys_directory_id")), dataCategory, platCode, values);
            return ResultEntity.successMessage(true);
        });
    }

    /** The field element templates of the category. */
    @PostMapping("/getMetadataValueEntityFieldPropertyList/{directoryId}/{entityId}/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataItemVO>> getMetadataValueEntityFieldPropertyList(@PathVariable Long directoryId, @PathVariable Long entityId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.items(store.templates(dataCategory, DCConst.DataResourceUseType.FIELD), null)));
    }

    /**
     * The serial number (lzdc_sys_serial_number) for a new field of the entity: the greatest one + 1, 1 when it
     * has none (addMetadataEntityInfoItems stores the answer as the new field's number).
     */
    @GetMapping("/getFieldNameOrderMax/{entityId}/{categoryType}/{platCode}/{tokenId}")
    public ResultEntity<Integer> getFieldNameOrderMax(@PathVariable Long entityId, @PathVariable Integer categoryType, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.fieldsOfEntity(platCode, entityId).stream()
                .map(field -> StandardStore.lng(store.values(field).get("lzdc_sys_serial_number")))
                .filter(Objects::nonNull).mapToInt(Long::intValue).max().orElse(0) + 1));
    }

    @GetMapping("/getMetadataClassInfoByCategoryCode/{categoryCode}/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataClasssVO>> getMetadataClassInfo(@PathVariable String categoryCode, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(store.metadataClasses.stream()
                .filter(metadataClass -> metadataClass.getJSONArray("categoryCodes") != null && metadataClass.getJSONArray("categoryCodes").contains(categoryCode))
                .collect(Collectors.toList()), MetadataClasssVO.class)));
    }

    /** The element configs that pass the query model (is_show, element_name, ...), each with isReference 0. */
    @PostMapping("/getMetadataElementConfigList/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataElementConfigVO>> getMetadataElementConfigList(@RequestBody QueryModelDTO queryDTO, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(StandardStore.query(
                store.elementConfigs.stream().map(StandardStore::copy).collect(Collectors.toList()), queryDTO), MetadataElementConfigVO.class)));
    }

    @PostMapping("/saveDataFieldMetadataProperty/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataPropertyVO>> saveDataFieldMetadataProperty(@RequestBody List<SaveMetadataPropertyDTO> saveMetadataPropertyDTOList, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            List<JSONObject> saved = new ArrayList<>();
            for (SaveMetadataPropertyDTO property : saveMetadataPropertyDTOList) {
                JSONObject json = StandardStore.json(property);
                if (json.get("id") == null) {
                    json.put("id", store.nextId());
                }
                store.properties.removeIf(old -> StandardStore.sameId(old.get("id"), json.get("id")));
                store.properties.add(json);
                saved.add(json);
            }
            return ResultEntity.successMessage(StandardStore.toVOs(saved, MetadataPropertyVO.class));
        });
    }

    @PostMapping("/getMetadataPropertyByEntityId/{entityId}/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataPropertyVO>> getMetadataPropertyByEntityId(@PathVariable String entityId, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(StandardStore.toVOs(store.properties.stream()
                .filter(property -> StandardStore.sameId(property.get("entityId"), entityId)).collect(Collectors.toList()), MetadataPropertyVO.class)));
    }

    /**
     * Entity id (the apply codes are entity ids as text) -> the entity's directory id as text, for the entities
     * known.
     */
    @RequestMapping(value = "/getApplyDirectoryIds/{platCode}/{tokenId}", method = {RequestMethod.GET, RequestMethod.POST})
    public ResultEntity<Map<Long, String>> getApplyDirectoryIds(@RequestBody(required = false) List<String> applyCodes, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            Map<Long, String> result = new LinkedHashMap<>();
            if (applyCodes != null) {
                for (String code : applyCodes) {
                    JSONObject entity = store.entity(platCode, StandardStore.lng(code));
                    if (entity != null) {
                        result.put(entity.getLong("id"), StandardStore.text(entity.get("directoryId")));
                    }
                }
            }
            return ResultEntity.successMessage(result);
        });
    }

    // -----

    private JSONObject addDataItem(MetadataEntityDataItemDTO dto) {
        JSONObject item = StandardStore.json(dto);
        if (item.get("dataItemId") == null) {
            item.put("dataItemId", store.nextId());
        }
        item.putIfAbsent("createTime", new Date());
        if (item.get("isDelete") == null) {
            item.put("isDelete", DCConst.FALSE);
        }
        if (item.get("instanceCount") == null) {
            item.put("instanceCount", 0);
        }
        if (item.get("syncInstanceCount") == null) {
            item.put("syncInstanceCount", 0);
        }
        store.dataItems.put(item.getLong("dataItemId"), item);
        return item;
    }

    private boolean count(Long dataItemId, String counter, boolean isAdd) {
        JSONObject item = store.dataItems.get(dataItemId);
        if (item == null) {
            return false;
        }
        int count = item.getIntValue(counter) + (isAdd ? 1 : -1);
        item.put(counter, Math.max(count, 0));
        return true;
    }

    private static String mappingProperty(String dbType) {
        if (dbType == null) {
            return null;
        }
        switch (dbType.toLowerCase()) {
            case "mysql":
                return "mysqlDbMapping";
            case "postgresql":
                return "pgsqlDbMapping";
            case "sqlserver":
                return "sqlDbMapping";
            case "oracle":
                return "oracleDbMapping";
            case "dm":
                return "dm8DbMapping";
            case "kingbase":
                return "kingBaseDbMapping";
            default:
                return null;
        }
    }
}
