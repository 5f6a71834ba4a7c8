package standin.apply;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.resource.apply.GetApplyDirectoryTreeDTO;
import com.prirera.data.center.entity.dto.resource.apply.GetApplyEntityInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.GetDataTableConnectionInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.GetFileTableInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.GetUseRelationInterfaceInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.QueryEntityApplyUsedDTO;
import com.prirera.data.center.entity.dto.resource.etl.GetEtlTableInfoDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetInfoItemsUsageDTO;
import com.prirera.data.center.entity.dto.resource.spatial.ImportSpatialTableDTO;
import com.prirera.data.center.entity.vo.resource.apply.ApplyDirectoryTreeItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.ApplyPlatformUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityRelationsVO;
import com.prirera.data.center.entity.vo.resource.spatial.ImportLayerFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.ApplyEntityAndDirInfo;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.framework.entity.entity.ResultEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the metadata entities of the application platform service gispt-dc-apply
 * (/openapi/metadataentity/**), as DataApplyClient calls them: the directory tree, entities, file tables, relations,
 * connection information of their tables, the usage of other platforms' directories, fields and relations, the
 * columns of a spatial layer to import, all from {@link ApplyStore}.
 */
@RestController
@RequestMapping("/gispt-dc-apply/openapi/metadataentity")
public class ApplyMetadataEntityController {

    private final ApplyStore store;

    public ApplyMetadataEntityController(ApplyStore store) {
        this.store = store;
    }

    /**
     * The directory tree below a directory (from the roots when directoryId is absent or "null"): folders, data
     * tables and spatial tables in their order. A directoryName keeps the directories whose name contains it, with
     * their parents and everything below them; directoryType 1 or 3 keeps only data tables or spatial tables (with the
     * folders above them); isOnlyMasterTable 1 leaves out the tables that are the child of a relation.
     */
    @PostMapping("/getDirectoryTreeData/{token}")
    public ResultEntity<List<ApplyDirectoryTreeItemVO>> getDirectoryTree(@RequestBody GetApplyDirectoryTreeDTO queryDTO, @PathVariable String token) {
        return store.locked(() -> {
            String directoryId = queryDTO.getDirectoryId();
            Long parentId = directoryId == null || directoryId.isEmpty() || "null".equals(directoryId) ? null : Long.valueOf(directoryId);
            return ResultEntity.successMessage(treeItems(parentId, queryDTO, false));
        });
    }

    private List<ApplyDirectoryTreeItemVO> treeItems(Long parentId, GetApplyDirectoryTreeDTO query, boolean nameMatched) {
        List<ApplyDirectoryTreeItemVO> items = new ArrayList<>();
        for (JSONObject directory : store.children(parentId)) {
            Long id = directory.getLong("directoryId");
            boolean matched = nameMatched || query.getDirectoryName() == null || query.getDirectoryName().isEmpty()
                    || String.valueOf(directory.getString("directoryName")).contains(query.getDirectoryName());
            List<ApplyDirectoryTreeItemVO> children = treeItems(id, query, matched);
            Integer type = directory.getInteger("directoryType");
            boolean folder = Integer.valueOf(0).equals(type);
            boolean keep = folder ? !children.isEmpty() || matched && query.getDirectoryType() == null
                    : matched && (query.getDirectoryType() == null || query.getDirectoryType().equals(type))
                    && !(Integer.valueOf(1).equals(query.getIsOnlyMasterTable()) && isChildTable(id));
            if (!keep) {
                continue;
            }
            ApplyDirectoryTreeItemVO item = new ApplyDirectoryTreeItemVO();
            item.setDirectoryId(String.valueOf(id));
            item.setDirectoryName(directory.getString("directoryName"));
            item.setDirectoryType(type);
            JSONObject fileTable = folder ? null : store.fileTableOfEntity(id);
            item.setFileTableId(fileTable == null ? null : fileTable.getString("fileTableId"));
            item.setChildren(children);
            items.add(item);
        }
        return items;
    }

    private boolean isChildTable(Long entityId) {
        return store.list("relations").stream().anyMatch(relation -> ApplyStore.same(relation.get("fkEntityId"), entityId));
    }

    @GetMapping("/getEntityInfoByEntityId/{entityId}/{token}")
    public ResultEntity<GetApplyEntityInfoVO> getEntityInfoByEntityId(@PathVariable Long entityId, @PathVariable String token) {
        return store.locked(() -> ResultEntity.successMessage(store.entityInfoVO(store.entity(entityId))));
    }

    @GetMapping("/getFileTableInfoByFileTableId/{tableId}/{tokenId}")
    public ResultEntity<GetFileTableInfoVO> getFileTableInfoByFileTableId(@PathVariable Long tableId, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.fileTableInfoVO(store.fileTable(tableId))));
    }

    @GetMapping("/getFileTableInfoByEntityId/{entityId}/{token}")
    public ResultEntity<GetFileTableInfoVO> getFileTableInfoByEntityId(@PathVariable Long entityId, @PathVariable String token) {
        return store.locked(() -> ResultEntity.successMessage(store.fileTableInfoVO(store.fileTableOfEntity(entityId))));
    }

    /** Where the application platform uses a directory (or the entity) of another platform. */
    @PostMapping("/getDirectoryUseInfo/{tokenId}")
    public ResultEntity<List<ApplyPlatformUsageVO>> getDirectoryUseInfo(@RequestBody QueryEntityApplyUsedDTO queryDTO, @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.list("usages").stream()
                .filter(usage -> usage.get("infoItemId") == null)
                .filter(usage -> ApplyStore.same(usage.get("directoryId"), queryDTO.getDirectoryId())
                        || ApplyStore.same(usage.get("entityId"), queryDTO.getEntityId()))
                .map(ApplyMetadataEntityController::usage)
                .collect(Collectors.toList())));
    }

    /** Where the application platform uses the fields: field id -> usages, for the fields that have any. */
    @PostMapping("/getInfoItemsUseInfo/{token}")
    public ResultEntity<Map<Long, List<ApplyPlatformUsageVO>>> getInfoItemsUseInfo(@RequestBody GetInfoItemsUsageDTO dto, @PathVariable String token) {
        return store.locked(() -> {
            Map<Long, List<ApplyPlatformUsageVO>> result = new LinkedHashMap<>();
            if (dto.getInfoItemList() != null) {
                for (GetInfoItemsUsageDTO.InfoItemInfo infoItem : dto.getInfoItemList()) {
                    List<ApplyPlatformUsageVO> usages = store.list("usages").stream()
                            .filter(usage -> ApplyStore.same(usage.get("infoItemId"), infoItem.getInfoItemId()))
                            .map(ApplyMetadataEntityController::usage)
                            .collect(Collectors.toList());
                    if (!usages.isEmpty()) {
                        result.put(infoItem.getInfoItemId(), usages);
                    }
                }
            }
            return ResultEntity.successMessage(result);
        });
    }

    private static ApplyPlatformUsageVO usage(JSONObject record) {
        return JSON.toJavaObject(record, ApplyPlatformUsageVO.class);
    }

    /** The application interfaces that use the relation between two directories of another platform. */
    @GetMapping("/getRelationUseInfo/{pkDirectory}/{fkDirectory}/{tokenId}")
    public ResultEntity<List<GetUseRelationInterfaceInfoVO>> getUseRelationInterfaceInfos(@PathVariable Long pkDirectory, @PathVariable Long fkDirectory,
                                                                                      @PathVariable String tokenId) {
        return store.locked(() -> ResultEntity.successMessage(store.list("relationUsages").stream()
                .filter(usage -> ApplyStore.same(usage.get("pkDirectoryId"), pkDirectory) && ApplyStore.same(usage.get("fkDirectoryId"), fkDirectory))
                .map(usage -> JSON.toJavaObject(usage, GetUseRelationInterfaceInfoVO.class))
                .collect(Collectors.toList())));
    }

    @GetMapping("/getRelationsByPkEntityId/{entityId}/{token}")
    public ResultEntity<List<MetadataEntityRelationsVO>> getRelationsByPkEntityId(@PathVariable Long entityId, @PathVariable String token) {
        return store.locked(() -> ResultEntity.successMessage(store.list("relations").stream()
                .filter(relation -> ApplyStore.same(relation.get("pkEntityId"), entityId))
                .map(relation -> JSON.toJavaObject(relation, MetadataEntityRelationsVO.class))
                .collect(Collectors.toList())));
    }

    @GetMapping("/getTableConnectionInfo/{entityId}/{token}")
    public ResultEntity<GetDataTableConnectionInfoVO> getDataTableConnectionInfo(@PathVariable Long entityId, @PathVariable String token) {
        store.ensureTables();
        return store.locked(() -> {
            JSONObject entity = store.entity(entityId);
            return ResultEntity.successMessage(entity == null ? null
                    : store.connectionInfoVO(entity.getLong("dataSourceId"), entity.getString("entityTableName")));
        });
    }

    @GetMapping("/getFileTableConnectionInfo/{filetableId}/{token}")
    public ResultEntity<GetDataTableConnectionInfoVO> getFileTableConnectionInfo(@PathVariable Long filetableId, @PathVariable String token) {
        store.ensureTables();
        return store.locked(() -> {
            JSONObject fileTable = store.fileTable(filetableId);
            return ResultEntity.successMessage(fileTable == null ? null
                    : store.connectionInfoVO(fileTable.getLong("dataSourceId"), fileTable.getString("fileTableName")));
        });
    }

    /** The entity whose table is that table (name without regard to case) of that data source. */
    @PostMapping("/getTableInfoByDataSourceIdAndTableName/{token}")
    public ResultEntity<GetApplyEntityInfoVO> getTableInfoByDataSourceIdAndTableName(@RequestBody GetEtlTableInfoDTO getEtlTableInfoDTO, @PathVariable String token) {
        return store.locked(() -> ResultEntity.successMessage(store.entityInfoVO(store.list("entities").stream()
                .filter(entity -> ApplyStore.same(entity.get("dataSourceId"), getEtlTableInfoDTO.getDataSourceId())
                        && entity.getString("entityTableName") != null
                        && entity.getString("entityTableName").equalsIgnoreCase(getEtlTableInfoDTO.getTableName()))
                .findFirst().orElse(null))));
    }

    /**
     * The columns of a layer (the table layerName of the data source datasourceId) to import as a spatial table:
     * name, comment, standard type, length, scale, order, required and primary key, read through JDBC.
     */
    @PostMapping("/getImportLayerField/{platCode}/{token}")
    public ResultEntity<List<ImportLayerFieldVO>> getImportLayerField(@RequestBody ImportSpatialTableDTO importSpatialTableDTO,
                                                                      @PathVariable String platCode, @PathVariable String token) {
        store.ensureTables();
        JSONObject dataSource = BusinessTables.dataSource(importSpatialTableDTO.getDatasourceId());
        if (dataSource == null) {
            return ResultEntity.errorMessage(-1, "数据源【" + importSpatialTableDTO.getDatasourceId() + "】不存在");
        }
        List<JSONObject> columns;
        try {
            columns = BusinessTables.columns(dataSource, importSpatialTableDTO.getLayerName());
        } catch (SQLException e) {
            return ResultEntity.errorMessage(-1, "读取图层字段失败：" + e.getMessage());
        }
        if (columns.isEmpty()) {
            return ResultEntity.errorMessage(-1, "图层【" + importSpatialTableDTO.getLayerName() + "】不存在");
        }
        List<ImportLayerFieldVO> fields = new ArrayList<>();
        for (JSONObject column : columns) {
            ImportLayerFieldVO field = new ImportLayerFieldVO();
            String remarks = column.getString("remarks");
            field.setDataItemName(column.getString("name"));
            field.setDataItemCNName(remarks == null || remarks.isEmpty() ? column.getString("name") : remarks);
            field.setInfoItemDescription(remarks);
            field.setDataType(column.getString("dataType"));
            field.setDataLength(column.getInteger("dataLength"));
            field.setDataScale(column.getInteger("dataScale"));
            field.setInEntityOrder(column.getInteger("order"));
            field.setIsRequired(column.getInteger("isRequired"));
            field.setIsPrimaryKey(column.getInteger("isPrimaryKey"));
            fields.add(field);
        }
        return ResultEntity.successMessage(fields);
    }

    /** The special database of the entity's directory. */
    @GetMapping("/getEntityDirectoryInfo/{entityId}/{tokenId}")
    public ResultEntity<ApplyEntityAndDirInfo> getEntityDirectoryInfo(@PathVariable Long entityId, @PathVariable String tokenId) {
        return store.locked(() -> {
            JSONObject specialDatabase = store.specialDatabaseOfDirectory(store.directory(entityId));
            if (specialDatabase == null) {
                return ResultEntity.successMessage(null);
            }
            ApplyEntityAndDirInfo info = new ApplyEntityAndDirInfo();
            info.setSpecialDatabaseName(specialDatabase.getString("specialDatabaseName"));
            return ResultEntity.successMessage(info);
        });
    }

    /** A directory with its level, its special database and (for a table) the data source of its entity. */
    @GetMapping("/selectDirectoryInfoById/{directoryId}/{tokenId}")
    public ResultEntity<ResAndDataDirectoryDTO> selectDirectoryInfoById(@PathVariable Long directoryId, @PathVariable String tokenId) {
        return store.locked(() -> {
            JSONObject directory = store.directory(directoryId);
            if (directory == null) {
                return ResultEntity.successMessage(null);
            }
            JSONObject answer = (JSONObject) directory.clone();
            int level = 1;
            for (JSONObject parent = store.directory(directory.getLong("parentDirectoryId")); parent != null && level < 100;
                 parent = store.directory(parent.getLong("parentDirectoryId"))) {
                level++;
            }
            answer.putIfAbsent("directoryLevel", level);
            answer.putIfAbsent("dataCategory", 0);
            answer.putIfAbsent("isDelete", 0);
            JSONObject specialDatabase = store.specialDatabaseOfDirectory(directory);
            if (specialDatabase != null) {
                answer.putIfAbsent("specialDatabaseId", specialDatabase.getLong("specialDatabaseId"));
            }
            JSONObject entity = store.entity(directoryId);
            if (entity != null) {
                answer.putIfAbsent("dataSourceId", entity.getLong("dataSourceId"));
            }
            JSONObject fileTable = store.fileTableOfEntity(directoryId);
            if (fileTable != null) {
                answer.putIfAbsent("fileTableId", fileTable.getLong("fileTableId"));
            }
            return ResultEntity.successMessage(JSON.toJavaObject(answer, ResAndDataDirectoryDTO.class));
        });
    }
}
