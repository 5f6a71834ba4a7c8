/*
 * Serves the entity and field endpoints from the shared StandardStore, which keeps each entity and
 * field as a JSON object with its element values; handlers reach them by platform through
 * store.entity, entities, fields and jdbc, some with SQL fragments. Every handler runs inside
 * store.locked and builds its answer with store.entityVO, fieldVO, or items over the category's
 * templates. saveEntity and saveFields write through store.saveEntity and saveField, and the
 * lookups, fieldRows and the count queries read what those stored. The tokenId segment is never
 * read.
 */
package standin.standard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetEntityByDataSourceIdDTO;
import com.prirera.data.center.entity.dto.standard.metadata.BatchSaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.CheckEntityTableNameExistDTO;
import com.prirera.data.center.entity.dto.standard.metadata.EntityDefaultPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.FieldDefaultPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.ImportMedataEntityDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataItemElementDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityBasicInfoVO;
import com.prirera.data.center.entity.vo.standard.metadata.DataItemUsedVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the /metadataEntity/** endpoints of the metadata-standard service (mispt-dc-standard) that
 * DataStandardClient calls: the entities of the platforms' directories and their fields, each with the element
 * values of its category's element templates (DataEntity/ResEntity, DataField/ResField, see getCommonElementConfig).
 * An entity belongs to a directory of a platform (the path's platCode) and a data category; what saveEntity and
 * saveFields store in that platform's tables (see StandardStore), the lookups by directory, id and code,
 * getFieldsQuery and the counts read.
 * <p>
 * A new entity of the platform "Standard" is published at once as version "V1.0" (a version record, see
 * StandardVersionController): the publish state the import of standard entities and the publish filters read.
 */
@RestController
@RequestMapping("/mispt-dc-standard/metadataEntity")
public class StandardMetadataEntityController {

    private static final String STANDARD = "Standard";

    private final StandardStore store;

    public StandardMetadataEntityController(StandardStore store) {
        this.store = store;
    }

    // ----- element templates

    @GetMapping("/getCommonElementConfig/{categoryCode}/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataItemVO>> getCommonElementConfig(@PathVariable String categoryCode, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.items(store.templates(categoryCode), null)));
    }

    /** The element templates of the category and use (entity or field); for an entity with the entity's values. */
    @GetMapping("/getAllMetadataItems/{entityId}/{directoryId}/{useType}/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataItemVO>> getAllMetadataItems(@PathVariable Long entityId, @PathVariable Long directoryId, @PathVariable Integer useType, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            JSONObject entity = DCConst.DataResourceUseType.ENTITY.equals(useType) ? store.entity(platCode, entityId) : null;
            return ResultEntity.successMessage(store.items(store.templates(dataCategory, useType), entity == null ? null : store.values(entity)));
        });
    }

    // ----- entities

    /**
     * Creates the entity (with entity.id when given, else a new id) or changes the one of entity.id: the element
     * values of items are put over the stored ones (over the template defaults for a new entity).
     */
    @PostMapping("/saveEntity/{platCode}/{tokenId}")
    public ResultEntity<MetadataEntityWithElementVO> saveEntity(@RequestBody SaveMetadataValueEntityDTO saveMetadataValueEntityDTO, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            EntityDefaultPropertyDTO request = saveMetadataValueEntityDTO.getEntity() == null ? new EntityDefaultPropertyDTO() : saveMetadataValueEntityDTO.getEntity();
            JSONObject entity = store.entity(platCode, request.getId());
            if (entity == null) {
                Integer dataCategory = saveMetadataValueEntityDTO.getDataCategory() == null ? DCConst.DataResourceCategory.DATA : saveMetadataValueEntityDTO.getDataCategory();
                entity = new JSONObject(true);
                entity.put("id", request.getId() == null ? store.nextId() : request.getId());
                entity.put("dataCategory", dataCategory);
                entity.put("isMasterEntity", DCConst.TRUE);
                entity.put("platCode", platCode);
                entity.put("businessId", request.getBusinessId() == null ? store.nextId() : request.getBusinessId());
                JSONObject values = new JSONObject(true);
                for (JSONObject template : store.templates(dataCategory, DCConst.DataResourceUseType.ENTITY)) {
                    values.put(template.getString("elementName"), template.getString("elementValue"));
                }
                entity.put("values", values);
                if (STANDARD.equals(platCode)) {
                    StandardVersionController.publish(store, entity.getLong("id"));
                }
            }
            if (request.getDirectoryId() != null) {
                entity.put("directoryId", request.getDirectoryId());
            }
            if (request.getBusinessId() != null) {
                entity.put("businessId", request.getBusinessId());
            }
            JSONObject values = store.values(entity);
            if (saveMetadataValueEntityDTO.getItems() != null) {
                for (SaveMetadataItemElementDTO item : saveMetadataValueEntityDTO.getItems()) {
                    if (item.getElementName() != null) {
                        values.put(item.getElementName(), item.getElementValue());
                    }
                }
            }
            if (values.get("lzdc_sys_create_time") == null) {
                values.put("lzdc_sys_create_time", StandardStore.now());
            }
            values.put("lzdc_sys_id", StandardStore.text(entity.get("id")));
            values.put("lzdc_sys_directory_id", StandardStore.text(entity.get("directoryId")));
            values.put("lzdc_sys_update_time", StandardStore.now());
            store.saveEntity(entity);
            return ResultEntity.successMessage(store.entityVO(entity));
        });
    }

    @GetMapping("/getEntityWithElementByDirectoryId/{directoryId}/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<MetadataEntityWithElementVO> getEntityWithElementByDirectoryId(@PathVariable Long directoryId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.entityVO(store.entityOfDirectory(directoryId, dataCategory, platCode))));
    }

    /** As the four-segment lookup; the published version (versionType 1) only of a published entity. */
    @GetMapping("/getEntityWithElementByDirectoryId/{directoryId}/{versionType}/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<MetadataEntityWithElementVO> getEntityWithElementByDirectoryId(@PathVariable Long directoryId, @PathVariable Integer versionType, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            JSONObject entity = store.entityOfDirectory(directoryId, dataCategory, platCode);
            if (entity != null && DCConst.VersionType.PUBLISH_VERSION.equals(versionType)
                    && !StandardVersionController.isPublished(store, entity.getLong("id"))) {
                entity = null;
            }
            return ResultEntity.successMessage(store.entityVO(entity));
        });
    }

    @GetMapping("/getEntityWithElementByEntityId/{entityId}/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<MetadataEntityWithElementVO> getEntityWithElementByEntityId(@PathVariable Long entityId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.entityVO(store.entity(platCode, entityId))));
    }

    /** The stand-in keeps no history of element values: the entity as it is. */
    @GetMapping("/getEntityWithVersionChangeByEntityId/{entityId}/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<MetadataEntityWithElementVO> getEntityWithVersionChangeByEntityId(@PathVariable Long entityId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.entityVO(store.entity(platCode, entityId))));
    }

    @GetMapping("/getEntityByEntityCode/{entityCode}/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<MetadataEntityWithElementVO> getEntityByEntityCode(@PathVariable String entityCode, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.entityVO(store.entities(platCode, dataCategory, "entity_code = ?", entityCode)
                .stream().findFirst().orElse(null))));
    }

    /** Whether an entity of the platform and category has the physical table name (without case). */
    @PostMapping("/checkEntityTableNameExist/{platCode}/{tokenId}")
    public ResultEntity<Boolean> checkEntityTableNameExist(@RequestBody CheckEntityTableNameExistDTO checkEntityTableNameExistDTO, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            String plat = checkEntityTableNameExistDTO.getPlatCode() == null ? platCode : checkEntityTableNameExistDTO.getPlatCode();
            String tableName = checkEntityTableNameExistDTO.getEntityTableName();
            return ResultEntity.successMessage(tableName != null && !store.entities(plat, checkEntityTableNameExistDTO.getDataCategory(),
                    "lower(entity_table_name) = lower(?)", tableName).isEmpty());
        });
    }

    /** Deletes the entity with its fields. */
    @GetMapping("/deleteEntityById/{entityId}/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<Boolean> deleteEntityById(@PathVariable Long entityId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.deleteEntity(platCode, entityId)));
    }

    /** Directory id -> entity id, for the directories of the platform and category that have an entity. */
    @PostMapping("/getEntityIdsByDirectoryIds/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<Map<Long, Long>> getEntityIdsByDirectoryIds(@RequestBody List<Long> directoryId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            Map<Long, Long> result = new LinkedHashMap<>();
            for (Long id : directoryId) {
                JSONObject entity = store.entityOfDirectory(id, dataCategory, platCode);
                if (entity != null) {
                    result.put(id, entity.getLong("id"));
                }
            }
            return ResultEntity.successMessage(result);
        });
    }

    /** Directory id -> the entity's element values (element name -> value), for the directories that have one. */
    @PostMapping("/getEntityWithDirIdByDirectoryIds/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<Map<Long, Map>> getEntityWithDirIdByDirectoryIds(@RequestBody List<Long> directoryIds, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            Map<Long, Map> result = new LinkedHashMap<>();
            for (Long id : directoryIds) {
                JSONObject entity = store.entityOfDirectory(id, dataCategory, platCode);
                if (entity != null) {
                    result.put(id, StandardStore.copy(store.values(entity)));
                }
            }
            return ResultEntity.successMessage(result);
        });
    }

    /** Entity id -> directory id, for the entities known. */
    @PostMapping("/getDirectoryIdsByEntityIds/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<Map<Long, Long>> getDirectoryIdsByEntityIds(@RequestBody List<Long> entityIds, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            Map<Long, Long> result = new LinkedHashMap<>();
            for (Long id : entityIds) {
                JSONObject entity = store.entity(platCode, id);
                if (entity != null) {
                    result.put(id, entity.getLong("directoryId"));
                }
            }
            return ResultEntity.successMessage(result);
        });
    }

    /** Directory id -> business id of its entity on the platform (null for a directory without entity). */
    @PostMapping("/getBusinessIdsByDirectoryIds/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<Map<Long, Long>> getBusinessIdsByDirectoryIds(@RequestBody List<Long> directoryIds, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            Map<Long, Long> result = new LinkedHashMap<>();
            for (Long id : directoryIds) {
                JSONObject entity = store.entityOfDirectory(id, dataCategory, platCode);
                result.put(id, entity == null ? null : entity.getLong("businessId"));
            }
            return ResultEntity.successMessage(result);
        });
    }

    /**
     * Business id of a standard entity (or field) -> directory and entity of the platform's entity that refers to
     * it (lzdc_sys_ref_biz_entity_id; for a field lzdc_sys_ref_biz_field_id), for those imported into the
     * platform.
     */
    @PostMapping("/getFieldDefaultPropertyByBusinessIds/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<Map<Long, FieldDefaultPropertyDTO>> getFieldDefaultPropertyByBusinessIds(@RequestBody List<Long> fieldIds, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            Map<Long, FieldDefaultPropertyDTO> result = new LinkedHashMap<>();
            for (Long businessId : fieldIds) {
                JSONObject entity = store.entities(platCode, dataCategory, "ref_biz_entity_id = ?", businessId).stream().findFirst().orElse(null);
                Long entityId = entity == null ? null : entity.getLong("id");
                Long directoryId = entity == null ? null : entity.getLong("directoryId");
                if (entity == null) {
                    JSONObject field = store.fields(platCode, "i.ref_biz_field_id = ?", businessId).stream().findFirst().orElse(null);
                    entityId = field == null ? null : field.getLong("entityId");
                    directoryId = field == null ? null : field.getLong("directoryId");
                }
                if (entityId != null) {
                    FieldDefaultPropertyDTO property = new FieldDefaultPropertyDTO();
                    property.setEntityId(entityId);
                    property.setDirectoryId(directoryId);
                    result.put(businessId, property);
                }
            }
            return ResultEntity.successMessage(result);
        });
    }

    /**
     * Entities of the category on the platform (body platCode, when given) whose data source (lzdc_sys_database)
     * is the body's dataSourceId (when given).
     */
    @PostMapping("/getEntityBasicInfoListByPlatAndDataSourceId/{dataCategory}/{tokenId}")
    public ResultEntity<List<MetadataEntityBasicInfoVO>> getEntityBasicInfoListByPlatAndDataSourceId(@RequestBody GetEntityByDataSourceIdDTO resourceDTO, @PathVariable Integer dataCategory, @PathVariable String tokenId) {
        return store.locked(() -> {
            JSONObject request = StandardStore.json(resourceDTO);
            String platCode = request.getString("platCode");
            Object dataSourceId = request.get("dataSourceId");
            List<JSONObject> result = new ArrayList<>();
            List<JSONObject> entities = new ArrayList<>();
            for (String plat : platCode == null ? DCConst.PLAT_CODE_MAP.keySet() : Collections.singleton(platCode)) {
                entities.addAll(store.entities(plat, dataCategory, "1 = 1"));
            }
            for (JSONObject entity : entities) {
                JSONObject values = store.values(entity);
                if (dataSourceId == null || StandardStore.sameId(values.get("lzdc_sys_database"), dataSourceId)) {
                    JSONObject info = new JSONObject(true);
                    info.put("entityId", entity.getLong("id"));
                    info.put("directoryId", entity.getLong("directoryId"));
                    info.put("businessId", entity.getLong("businessId"));
                    info.put("platCode", entity.getString("platCode"));
                    info.put("entityName", values.getString("lzdc_sys_entity_name"));
                    info.put("entityCode", values.getString("lzdc_sys_entity_code"));
                    info.put("entityTableName", values.getString("lzdc_sys_physical_table_name"));
                    info.put("dataSourceId", StandardStore.lng(values.get("lzdc_sys_database")));
                    result.add(info);
                }
            }
            return ResultEntity.successMessage(StandardStore.toVOs(result, MetadataEntityBasicInfoVO.class));
        });
    }

    /**
     * Records that the listed standard entities were imported into the target entities; the element display
     * settings the real service copies are not kept here. Answers the first target entity.
     */
    @PostMapping("/importStandardDataEntitiesWithLimitedMetadataProcessing/{platCode}/{tokenId}")
    public ResultEntity<MetadataEntityWithElementVO> importStandardDataEntitiesWithLimitedMetadataProcessing(@RequestBody List<ImportMedataEntityDTO> importMedataEntityDTOList, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(importMedataEntityDTOList.isEmpty() ? null
                : store.entityVO(store.entity(platCode, importMedataEntityDTOList.get(0).getTargetPlatCodeEntityId()))));
    }

    // ----- fields

    /**
     * Creates or changes each field (id, else the lzdc_sys_id item, else a new id) of the entity and answers them
     * with their elements.
     */
    @PostMapping("/saveFields/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataFieldWithElementVO>> saveFields(@RequestBody BatchSaveMetadataValueFieldDTO batchSaveMetadataValueField, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            List<MetadataFieldWithElementVO> saved = new ArrayList<>();
            Integer dataCategory = batchSaveMetadataValueField.getDataCategory();
            if (dataCategory == null) {
                JSONObject entity = store.entity(platCode, batchSaveMetadataValueField.getEntityId());
                dataCategory = entity == null ? DCConst.DataResourceCategory.DATA : entity.getInteger("dataCategory");
            }
            if (batchSaveMetadataValueField.getFields() != null) {
                for (SaveMetadataValueFieldDTO field : batchSaveMetadataValueField.getFields()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    if (field.getItems() != null) {
                        for (SaveMetadataItemElementDTO item : field.getItems()) {
                            if (item.getElementName() != null) {
                                values.put(item.getElementName(), item.getElementValue());
                            }
                        }
                    }
                    Long id = field.getId() != null ? field.getId() : StandardStore.lng(values.get("lzdc_sys_id"));
                    values.remove("lzdc_sys_id");
                    JSONObject stored = store.saveField(id, field.getBusinessId(), batchSaveMetadataValueField.getEntityId(),
                            batchSaveMetadataValueField.getDirectoryId(), dataCategory, platCode, values);
                    saved.add(store.fieldVO(stored));
                }
            }
            return ResultEntity.successMessage(saved);
        });
    }

    @PostMapping("/getFieldWithElementByIds/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<List<MetadataFieldWithElementVO>> getFieldWithElementByIds(@RequestBody List<Long> fieldIds, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(fieldIds.stream().map(id -> store.field(platCode, id)).filter(Objects::nonNull)
                .map(store::fieldVO).collect(Collectors.toList())));
    }

    /**
     * The field rows (lzdc_sys_* columns and element values) of the entity that pass the query model, sorted and
     * paged by it, with the field element templates of the category. The callers pass the directory id in the
     * entityId segment and the entity id in the directoryId segment, so the fields of the entity of either segment
     * are read.
     */
    @PostMapping("/getFieldsQuery/{entityId}/{directoryId}/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<MetadataItemAndValueVO> getMetadataValueEntityField(@RequestBody DCQueryModelDTO queryModelDTO, @PathVariable Long entityId, @PathVariable Long directoryId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(fieldRows(queryModelDTO, entityId, directoryId, dataCategory, platCode)));
    }

    /** The stand-in keeps no history of element values: as getFieldsQuery. */
    @PostMapping("/getFieldsQueryWithVersionChange/{entityId}/{directoryId}/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<MetadataItemAndValueVO> getFieldsQueryWithVersionChange(@RequestBody DCQueryModelDTO queryModelDTO, @PathVariable Long entityId, @PathVariable Long directoryId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(fieldRows(queryModelDTO, entityId, directoryId, dataCategory, platCode)));
    }

    /** The field rows of the entity the list-delete model chooses (by lzdc_sys_id), with the templates. */
    @PostMapping("/getFieldWithElementBySelect/{entityId}/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<MetadataItemAndValueVO> getFieldWithElementBySelect(@RequestBody ListDeleteModelDTO listDeleteModelDTO, @PathVariable Long entityId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            List<JSONObject> rows = store.fieldsOfEntity(platCode, entityId).stream().map(field -> StandardStore.copy(store.values(field)))
                    .filter(row -> !listDeleteModelDTO.isSelectAll() || StandardStore.matches(row, listDeleteModelDTO.getFilterModel()))
                    .collect(Collectors.toList());
            List<Long> chosen = StandardStore.choose(rows.stream().map(row -> row.getLong("lzdc_sys_id")).collect(Collectors.toList()), listDeleteModelDTO);
            MetadataItemAndValueVO vo = new MetadataItemAndValueVO();
            vo.setFieldStructure(store.items(store.templates(dataCategory, DCConst.DataResourceUseType.FIELD), null));
            vo.setData(new ArrayList<>(rows.stream().filter(row -> chosen.contains(row.getLong("lzdc_sys_id"))).collect(Collectors.toList())));
            return ResultEntity.successMessage(vo);
        });
    }

    /** The fields of the platform that use the data item (dataItemId of the body); the body's whereSql is not read. */
    @PostMapping("/getFieldsByDataItemId/{platCode}/{tokenId}")
    public ResultEntity<List<DataItemUsedVO>> getFieldsByDataItemId(@RequestBody Map<String, String> resMap, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            Object dataItemId = resMap.get("dataItemId");
            List<JSONObject> used = new ArrayList<>();
            for (JSONObject field : store.fields(platCode, "i.data_item_id = ?", dataItemId)) {
                JSONObject values = store.values(field);
                JSONObject entity = store.entity(platCode, field.getLong("entityId"));
                JSONObject usage = new JSONObject(true);
                usage.put("fieldId", field.getLong("id"));
                usage.put("fieldName", values.getString("lzdc_sys_field_name"));
                usage.put("entityId", field.getLong("entityId"));
                usage.put("entityName", entity == null ? null : store.values(entity).getString("lzdc_sys_entity_name"));
                usage.put("directoryId", StandardStore.text(field.get("directoryId")));
                usage.put("dataCategory", field.getInteger("dataCategory"));
                usage.put("platCode", field.getString("platCode"));
                used.add(usage);
            }
            return ResultEntity.successMessage(StandardStore.toVOs(used, DataItemUsedVO.class));
        });
    }

    @PostMapping("/deleteFieldByIds/{dataCategory}/{platCode}/{tokenId}")
    public ResultEntity<Boolean> deleteFieldByIds(@RequestBody List<Long> fieldIds, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> {
            store.deleteFields(platCode, fieldIds);
            return ResultEntity.successMessage(true);
        });
    }

    /** The number of fields on the platform. */
    @GetMapping("/getAllFieldCount/{platCode}/{tokenId}")
    public ResultEntity<Integer> getAllFieldCount(@PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.jdbc(platCode).queryForObject(
                "select count(*) from dc_metadata_entity_info_item", Integer.class)));
    }

    @PostMapping("/getFieldCountByEntityIds/{platCode}/{tokenId}")
    public ResultEntity<Integer> getFieldCountByEntityIds(@RequestBody List<Long> entityIds, @PathVariable String platCode, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(entityIds.stream().mapToInt(id -> store.jdbc(platCode).queryForObject(
                "select count(*) from dc_metadata_entity_info_item where entity_id = ?", Integer.class, id)).sum()));
    }

    // -----

    private MetadataItemAndValueVO fieldRows(DCQueryModelDTO queryModelDTO, Long entityId, Long directoryId, Integer dataCategory, String platCode) {
        Collection<JSONObject> fields = store.fields(platCode, "i.entity_id in (?, ?)", entityId, directoryId);
        List<JSONObject> rows = fields.stream().map(field -> StandardStore.copy(store.values(field))).collect(Collectors.toList());
        MetadataItemAndValueVO vo = new MetadataItemAndValueVO();
        vo.setFieldStructure(store.items(store.templates(dataCategory, DCConst.DataResourceUseType.FIELD), null));
        // an element without value is a column of the row too (null), so that a filter on it does not pass every row
        for (JSONObject row : rows) {
            vo.getFieldStructure().forEach(element -> row.putIfAbsent(element.getElementName(), null));
        }
        vo.setData(new ArrayList<>(StandardStore.query(rows, queryModelDTO)));
        return vo;
    }
}
