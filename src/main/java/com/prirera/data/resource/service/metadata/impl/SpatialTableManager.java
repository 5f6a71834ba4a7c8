/*
 * Imports spatial layers from a registered data source into the metadata catalogue, and lists an
 * entity's info items with an optional filter. For each requested layer, importSpatialTable builds
 * an ImportTableInfo (parsed table name and schema, plus new directory and entity records) from a
 * per-call ImportSpatialTableCache. It then fetches the layer's fields from the apply client,
 * validates them in checkImport, and hands them to executeCreate. That step writes the directory,
 * entity and info items, adds any missing system columns to the physical table, and registers a
 * history table. The cache, created once per import call, supplies data sources, directories,
 * providers, entity lists and running child order numbers to every layer of that call.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.resource.spatial.ImportSpatialTableDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.resource.spatial.ImportLayerFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.SaveMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IResAndDataDirEntity;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.data.resource.service.metadata.ISpatialTable;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.dcbase.util.SimpleCacheUtil;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.BusinessException;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * @Description :公共空间表导入管理器
 **/
public abstract class SpatialTableManager implements ISpatialTable, IManage {
    /**
     * Compared with DCConst.PrimaryKeyMode.GUID in createSysInfoItemAndDataItem to choose the DBID
     * column type and length; the property has no default, so it must be configured.
     */
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;
    /**
     * SQL dialect used only when rendering the info item filter in
     * getWhereSqlByEntityItemInfoSearchDTO, defaulting to mysql; the dialect of an imported table
     * comes from its provider instead.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    @Autowired
    private IQuery query;
    @Autowired
    private DataApplyClient applyClient;
    @Autowired
    private DataStandardClient standardClient;

    @Autowired
    private IResAndDataDirEntity iResAndDataDirEntity;

    @Autowired
    IResAndDataResource iResAndDataResource;

    @Autowired
    HistoryTableManager historyTableManager;

    /**
     * Static so the static nested ImportSpatialTableCache, which cannot reach instance fields, can
     * call the standard client.
     */
    private static DataStandardClient DATA_STANDARD_CLIENT;

    /**
     * Spring calls this injection setter, which copies the bean into the static field; the cache's
     * data source lookups depend on it having run.
     */
    @Autowired
    public void setDataStandardClient(DataStandardClient dataStandardClient) {
        DATA_STANDARD_CLIENT = dataStandardClient;
    }

    /**
     * A null or empty list returns success with an empty list before any remote call. A
     * BusinessException from any step returns its own code and message. Any other exception is
     * logged together with the request JSON and mapped to the generic spatial table import failure
     * code.
     */
    @Override
    public ResultEntity<List<DirectoryTreeVO>> importSpatialTable(List<ImportSpatialTableDTO> tables, String tokenId) {
        if (CollectionUtils.isEmpty(tables)) {
            return ResultEntity.successMessage(new ArrayList<>());
        }

        // Metadata types are keyed by data type name, and on duplicate names the later entry wins
        // through the merge function. The map is used later to resolve system column types in
        // getDBColumnType.
        Map<String, MetadataTypeVO> dataTypeMap = standardClient.getMetadataTypeList(getDefaultCode(), tokenId).getObj()
                .stream().collect(Collectors.toMap(MetadataTypeVO::getDataTypeName, Function.identity(), (k1, k2) -> k2));
        // One cache per call, so lookups and directory order counters are shared by all layers of
        // this request only.
        ImportSpatialTableCache cache = new ImportSpatialTableCache(dataTypeMap, getDefaultCode(), tokenId);
        try {
            List<DirectoryTreeVO> result = importSpatialTable(tables, cache);
            return ResultEntity.successMessage(result);
        } catch (BusinessException e) {
            return ResultEntity.errorMessage(e.getCode(), e.getMsg());
        } catch (Exception e) {
            LogHelper.error("导入空间表异常，参数：" + JSON.toJSONString(tables), ExceptionUtil.getStackTraceMsg(e));
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_SPATIAL_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_IMPORT_SPATIAL_TABLE_FAILED.getMessage());
        }
    }

    /**
     * Stamps the plat code on the search DTO and builds the where clause. Only when an entity id
     * is given does it load the entity, which may be a resource or data entity according to
     * isResources; an unknown id returns the not-found error. With an empty entity id the result
     * is success with an empty list.
     */
    @Override
    public ResultEntity<List<MetadataFieldVO>> getEntityInfoItemsByEntityIdAndQuery(String platCode, String tokenId, EntityItemInfoSearchDTO queryModelDTO) {
        List<MetadataFieldVO> metadataFieldVOList = new ArrayList<>();
        if (queryModelDTO != null) {
            queryModelDTO.setPlatCode(platCode);
        }
        // The clause already excludes system fields unless the search is a view, so system columns
        // are hidden from normal listings.
        String whereSql = getWhereSqlByEntityItemInfoSearchDTO(queryModelDTO);
        if (!StringUtils.isEmpty(queryModelDTO.getEntityId())) {
            MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(queryModelDTO.getEntityId(), queryModelDTO.getIsResources(), platCode, tokenId);
            if (metadataEntityPO == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
            }
            // The where clause decides between the full item list and a filtered DAO query, see
            // getMetadataEntityInfoItemPOListByWhere.
            List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataEntityInfoItemPOListByWhere(
                    whereSql,queryModelDTO, metadataEntityPO, tokenId, queryModelDTO.getIsResources());
            if (com.alibaba.nacos.common.utils.CollectionUtils.isNotEmpty(metadataEntityInfoItemPOList)) {
                for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemPOList) {
                    MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
                    BeanUtils.copyProperties(metadataEntityInfoItem, metadataFieldVO);
                    // Order and description have different property names on the VO, so
                    // copyProperties does not fill them and they are set by hand.
                    metadataFieldVO.setInEntityOrder(metadataEntityInfoItem.getInfoItemOrder());
                    metadataFieldVO.setInfoItemDescription(metadataEntityInfoItem.getDescription());
                    metadataFieldVOList.add(metadataFieldVO);
                }
            }
        }
        return ResultEntity.successMessage(metadataFieldVOList);
    }

    /**
     * An empty clause returns every info item of the entity through the info item manager, using
     * the default plat code. Otherwise the DAO appends the clause (which starts with " and ") to
     * its entity query, using the plat code stored on the search DTO.
     */
    public List<MetadataEntityInfoItemPO> getMetadataEntityInfoItemPOListByWhere(String whereSql, EntityItemInfoSearchDTO entityItemInfoSearchDTO, MetadataEntityPO metadataEntityPO, String tokenId, Integer isRes) {
        if (StringUtils.isEmpty(whereSql)) {
            return ((IInfoItem) ServiceUtil.getInfoItemManager(getDefaultCode(), IInfoItem.class)).getEntityInfoItemsByEntityId(metadataEntityPO.getEntityId(), getDefaultCode(), isRes, tokenId);
        } else {
            return ((IMetadataDao) ServiceUtil.getMetadataDao(entityItemInfoSearchDTO.getPlatCode(), IMetadataDao.class)).getEntityInfoItemsByEntityIdAndQuery(metadataEntityPO.getEntityId(), whereSql);
        }
    }

    /**
     * For each layer, in order: name check, field fetch, checkImport, executeCreate, result entry,
     * log message. The first exception stops the loop, so later layers in the list are not
     * processed.
     */
    private List<DirectoryTreeVO> importSpatialTable(List<ImportSpatialTableDTO> tables, ImportSpatialTableCache cache) throws Exception {
        List<DirectoryTreeVO> resultList = new ArrayList<>();
        for (ImportSpatialTableDTO table : tables) {
            // Building this object already runs the data source, parent directory and next child
            // order lookups, so those happen even for a layer rejected by the checks below.
            ImportTableInfo tableInfo = new ImportTableInfo(table, cache);

            // A layer name holding a single quote or backtick is refused before any table is
            // touched.
            if (table.getLayerName().contains("'") || table.getLayerName().contains("`")) {
                throw new BusinessException(StatusCodeEnum.DATA_RESOURCE_CONTAINS_SPECIAL_CHARACTERS_NO_IMPORT.getCode(),
                        "表【" + table.getLayerName() + "】无法导入，表名中不能包含特殊字符 '`");
            }

            // The apply client reads the layer's columns from the source database; each entry
            // later becomes one custom info item and data item.
            ResultEntity<List<ImportLayerFieldVO>> importLayerField = applyClient.getImportLayerField(table, getDefaultCode(), cache.getTokenId());
            // A nonzero code is rethrown as BusinessException with the remote code and message,
            // which the public method returns unchanged.
            if (!Objects.equals(importLayerField.getCode(), 0)) {
                throw new BusinessException(importLayerField.getCode(), importLayerField.getMsg());
            }
            List<ImportLayerFieldVO> fields = importLayerField.getObj();
            checkImport(tableInfo, fields);
            executeCreate(tableInfo, fields, cache.getTokenId());
            DirectoryTreeVO directoryTreeVO = new DirectoryTreeVO();
            // The returned tree node copies the new directory's properties, so the caller receives
            // its generated id, name and order.
            BeanUtils.copyProperties(tableInfo.getDirectory(), directoryTreeVO);
            resultList.add(directoryTreeVO);
            // The log message is published only after the layer was created successfully.
            logImport(table.getLayerName(), getDefaultCode(), cache.getTokenId());
        }
        return resultList;
    }

    /**
     * The steps run in a fixed order: the directory goes first because the entity refers to its
     * id, and the saved entity supplies the ids used for the custom items. Those items are passed
     * to the system field step so existing system columns are skipped, and the history table is
     * registered last.
     */
    private void executeCreate(ImportTableInfo tableInfo, List<ImportLayerFieldVO> fields, String tokenId) throws Exception {
        MetadataDirectoryPO directory = tableInfo.getDirectory();
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = new ResAndDataDirectoryDTO();
        BeanUtils.copyProperties(directory, resAndDataDirectoryDTO);
        // Inserted under the data category with the id generated in ImportTableInfo, which the
        // entity below also carries.
        MetadataManager.insertMetadataDirectory(resAndDataDirectoryDTO,getDefaultCode(),DCConst.DataResourceCategory.DATA);
        MetadataEntityPO entity = tableInfo.getEntity();
        // Carries the plat code, token and the data category copied from the entity into the save
        // call below.
        SaveMetadataEntityDTO saveMetadataEntityDTO = new SaveMetadataEntityDTO();
        BeanUtils.copyProperties(entity,saveMetadataEntityDTO);
        saveMetadataEntityDTO.setPlatCode(getDefaultCode());
        saveMetadataEntityDTO.setTokenId(tokenId);
        saveMetadataEntityDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        saveMetadataEntityDTO.setDirectoryId(directory.getDirectoryId());
        ResAndDataEntityDTO resAndDataEntityDTO = new ResAndDataEntityDTO();
        BeanUtils.copyProperties(entity,resAndDataEntityDTO);
        // The saved DTO returned here, not the local entity, supplies the entity id, directory id
        // and user fields for the custom info items.
        ResAndDataEntityDTO saveCommonMetadataEntity = MetadataManager.saveCommonMetadataEntity(resAndDataEntityDTO, saveMetadataEntityDTO.getPlatCode(), saveMetadataEntityDTO.getDataCategory(), saveMetadataEntityDTO.getTokenId());
        // The custom items are kept so that createSysInfoItemAndDataItem can skip system columns
        // the layer already has.
        List<MetadataEntityInfoItemPO> existInfoItemList = createCustomInfoItemAndDataItem(saveCommonMetadataEntity, fields, tableInfo.getCache());
        createSysInfoItemAndDataItem(tableInfo, existInfoItemList, tableInfo.getCache());
        //添加历史表
        historyTableManager.saveHistoryTable(tableInfo.getProvider(), tableInfo.getEntity().getEntityId(),null, tableInfo.getTableName(), getDefaultCode(), tableInfo.getCache().getTokenId(),
                DCConst.TableType.SPATIAL_TABLE, DCConst.DataResourceCategory.DATA);
    }

    /**
     * Runs four checks in order and throws a BusinessException at the first failure: duplicate
     * alias directory, duplicate entity table name, clash with a data table name, and the primary
     * key rules. It reads only the metadata store and the target database; nothing is written.
     */
    private void checkImport(ImportTableInfo tableInfo, List<ImportLayerFieldVO> fields) {
        ImportSpatialTableDTO table = tableInfo.getTable();
        ImportSpatialTableCache cache = tableInfo.getCache();
        MetadataDirectoryPO parentDirectory = tableInfo.getParentDirectory();
        Map<String, Object> map = new HashMap<>();
        map.put("directoryName", table.getLayerAliasName());
        map.put("directoryType", DCConst.MetadataDirectoryType.SPATIAL_TABLE);
        map.put("dataCategory", parentDirectory.getDataCategory());
        // Counts directories of spatial table type whose name equals the alias and whose data
        // category equals the parent's; the map holds only these three keys.
        if (((IMetadataDao)ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class)).checkExistsDirectory(map) > 0) {
            throw new BusinessException(StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_EXISTS_NO_IMPORT.getCode(),
                    "空间表名【" + table.getLayerAliasName() + "】已经存在，不能重复导入");
        }

        // The entity list for the parent's data category comes from the cache's getEntityList,
        // keyed by category.
        List<MetadataEntityPO> entityList = cache.getEntityList(parentDirectory.getDataCategory());
        // Exact, case-sensitive match of the full layer name against entity table names; for SQL
        // Server this is the dotted db.schema.table form.
        if (entityList.stream().anyMatch(task -> table.getLayerName().equals(task.getEntityTableName()))){
            throw new BusinessException(StatusCodeEnum.DATA_RESOURCE_SPATIAL_TABLE_NAME_EXIST.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_SPATIAL_TABLE_NAME_EXIST.getMessage(), table.getLayerName()));
        }

        //无法导入数据表和空间表名称重复的数据表
        DataStructProvider provider = cache.getProvider(table.getDatasourceId(),tableInfo.getSchema());
        // Asks the history table manager whether the name clashes with a data table. A failure
        // message has its first "数据表" (data table) replaced with "空间表" (spatial table) before it
        // is thrown.
        ResultEntity<Boolean> checkHistoryTableName = historyTableManager.checkHistoryTableName(provider, table.getLayerName(), true, getDefaultCode(), DCConst.TableType.DATATABLE);
        if(!Objects.equals(checkHistoryTableName.getCode(), 0)){
            throw new BusinessException(checkHistoryTableName.getCode(),checkHistoryTableName.getMsg().replaceFirst("数据表", "空间表"));
        }

        // Business keys are the fields flagged as primary key, excluding the DBID system field,
        // compared without case.
        List<ImportLayerFieldVO> businessKeys = fields.stream().filter(item -> DCConst.TRUE.equals(item.getIsPrimaryKey())
                        && !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(item.getDataItemName()))
                .collect(Collectors.toList());

        // A missing business key is an error only when the default code equals "Collection"; for
        // other codes a keyless layer passes.
        if (getDefaultCode().equals("Collection") && CollectionUtils.isEmpty(businessKeys)) {
            throw new BusinessException(StatusCodeEnum.DATA_RESOURCE_NO_PRIMARY_KEY_NO_IMPORT.getCode(),
                    "表【" + table.getLayerName() + "】中没有主键，不能导入");
        }
        // Collects every business key whose lowercased name is a file table system field, joined
        // with "、". For example, keys A and B that both match give "A、B", and a single error lists
        // them all at once.
        StringBuilder errorFieldNames = new StringBuilder();
        for (ImportLayerFieldVO col : businessKeys) {
            if (DCConst.TRUE.equals(col.getIsPrimaryKey()) && SysFieldHelper.fileSysFieldContains(col.getDataItemName().toLowerCase())) {
                if (StringUtils.hasText(errorFieldNames.toString())) {
                    errorFieldNames.append("、");
                }
                errorFieldNames.append(col.getDataItemName());
            }
        }
        if (StringUtils.hasText(errorFieldNames.toString())) {
            throw new BusinessException(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(),
                    "物理字段名称【" + errorFieldNames + "】为主键时不能和文件表内置字段相同");
        }

    }

    /**
     * For each layer field, builds a data item DTO and an info item PO linked by a generated data
     * item id. Each info item is saved through saveCommonField as soon as it is built, and the
     * data items go out together in one batch after the loop. Returns the info items in field
     * order; an empty field list makes no remote calls and returns an empty list.
     */
    public List<MetadataEntityInfoItemPO> createCustomInfoItemAndDataItem(ResAndDataEntityDTO entity, List<ImportLayerFieldVO> fields, ImportSpatialTableCache cache) {
        List<MetadataEntityDataItemDTO> dataItemList = new ArrayList<>();
        List<MetadataEntityInfoItemPO> result = new ArrayList<>();
        for (ImportLayerFieldVO field : fields) {
            MetadataEntityDataItemDTO tempDataItem = new MetadataEntityDataItemDTO();
            // The data item and the info item get separate WorkerId ids; the info item points at
            // the data item through setDataItemId below.
            tempDataItem.setDataItemId(WorkerId.getNextId(Long.class));
            tempDataItem.setDataLength(field.getDataLength());
            tempDataItem.setDataScale(field.getDataScale());
            tempDataItem.setDescription(field.getInfoItemDescription());
            tempDataItem.setDataItemCnName(field.getDataItemCNName());
            tempDataItem.setDataItemName(field.getDataItemName());
            tempDataItem.setDataType(field.getDataType());
            tempDataItem.setUserId(entity.getUserId());
            tempDataItem.setOrganizationId(entity.getOrganizationId());
            // Data item type "0" is also used for the system data items in
            // createInfoItemAndDataItem.
            tempDataItem.setDataItemType("0");
            tempDataItem.setIsDelete(DCConst.FALSE);
            tempDataItem.setIsRequired(field.getIsRequired());
            dataItemList.add(tempDataItem);

            MetadataEntityInfoItemPO infoItem = new MetadataEntityInfoItemPO();
            infoItem.setInfoItemId(WorkerId.getNextId(Long.class));
            infoItem.setEntityId(entity.getEntityId());
            // The info item name comes from the field's CN name, while the physical column name
            // stays in dataItemName.
            infoItem.setInfoItemName(tempDataItem.getDataItemCnName());
            infoItem.setDataItemId(tempDataItem.getDataItemId());
            infoItem.setDataItemName(tempDataItem.getDataItemName());
            infoItem.setIsPrimaryKey(field.getIsPrimaryKey());
            infoItem.setIsRequired(field.getIsRequired());
            infoItem.setInfoItemStatus(DCConst.InfoItemStatus.VERIFY);
            infoItem.setIsReference(DCConst.FALSE);
            infoItem.setInfoItemType(DCConst.InfoItemType.NORMAL);
            infoItem.setDescription(field.getInfoItemDescription());
            infoItem.setInfoItemOrder(field.getInEntityOrder());
            infoItem.setCreateTime(new Date());
            infoItem.setUpdateTime(new Date());
            infoItem.setUserId(entity.getUserId());
            infoItem.setOrganizationId(entity.getOrganizationId());
            infoItem.setIsDelete(DCConst.FALSE);
            infoItem.setDataType(field.getDataType());
            infoItem.setDataLength(field.getDataLength());
            infoItem.setDataScale(field.getDataScale());

            // Saved under the saved entity's directory and entity ids in the data category, with
            // the cache's token.
            MetadataManager.saveCommonField(infoItem,entity.getDirectoryId(), entity.getEntityId(), getDefaultCode(), DCConst.DataResourceCategory.DATA, cache.tokenId, null);
            result.add(infoItem);
        }

        // The batch call is skipped when the layer returned no fields.
        if (!CollectionUtils.isEmpty(dataItemList)) {
            standardClient.batchAddMetadataEntityDataItemList(dataItemList, getDefaultCode(), cache.getTokenId());
        }
        return result;
    }

    /**
     * Checks seven system fields (DBID, START_TIME, SYNC_STATUS, LAST_MODIFY_TIME, USER_NAME,
     * INTERFACE_ID, INTERFACE_USER_ID). For each one missing from the layer, it adds the physical
     * column through the provider, inserts the info item, and queues the data item. Then it sends
     * all queued data items in one batch, even when the list is empty.
     */
    public void createSysInfoItemAndDataItem(ImportTableInfo tableInfo, List<MetadataEntityInfoItemPO> existInfoItemList, ImportSpatialTableCache cache) throws Exception {
        MetadataEntityPO entity = tableInfo.getEntity();
        DataStructProvider provider = tableInfo.getProvider();
        // These lengths feed both the physical column definitions and the recorded metadata
        // lengths below.
        int DEFAULT_STR_LENGTH = 50;
        int DEFAULT_GUID_LENGTH = 36;
        // In GUID mode DBID is a 36-character string; otherwise it is a bigint recorded as "Long"
        // with length 0.
        boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
        List<MetadataEntityDataItemDTO> dataItemList = new ArrayList<>();
        // Uses the provider's dialect, which is the target database's, not the dbType field.
        String dbidType = getDbidType(provider.getDbType(), isGuid);
        // Names of the layer's own system fields, lowercased. Every check below also lowercases
        // the system name, so a column already present in any letter case is not added twice.
        Set<String> exist = existInfoItemList.stream().filter(item -> SysFieldHelper.sysFieldContains(item.getDataItemName())).map(item -> item.getDataItemName().toLowerCase()).collect(Collectors.toSet());
        if (!exist.contains(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).toLowerCase())) {
            // In GUID mode on kingbase the length argument is null, and getDbidType already
            // returns "character(36)". Every other combination, including the non-GUID bigint
            // case, passes 36.
            provider.addColumn(tableInfo.getTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), dbidType, DCConst.FALSE, DCConst.TRUE, isGuid && provider.getDbType().equals("kingbase") ? null : DEFAULT_GUID_LENGTH, null);
            dataItemList.add(createInfoItemAndDataItem(entity.getEntityId(), cache.getUserInfo(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), isGuid ? "String" : "Long", isGuid ? DEFAULT_GUID_LENGTH : 0, 0));
        }
        if (!exist.contains(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME).toLowerCase())) {
            // The column type is resolved from the metadata type name through
            // cache.getDBColumnType; length and scale are null.
            provider.addColumn(tableInfo.getTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), cache.getDBColumnType(provider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.START_TIME)), DCConst.FALSE, DCConst.TRUE, null, null);
            dataItemList.add(createInfoItemAndDataItem(entity.getEntityId(), cache.getUserInfo(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.START_TIME), 0, 0));
        }
        if (!exist.contains(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS).toLowerCase())) {
            // Created with length 1 and scale 0, and recorded in metadata with length 1.
            provider.addColumn(tableInfo.getTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS), cache.getDBColumnType(provider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.SYNC_STATUS)), DCConst.FALSE, DCConst.TRUE, 1, 0);
            dataItemList.add(createInfoItemAndDataItem(entity.getEntityId(), cache.getUserInfo(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.SYNC_STATUS), 1, 0));
        }
        if (!exist.contains(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).toLowerCase())) {
            // The physical column is given length 1 and scale 0, while the metadata records length
            // 0.
            provider.addColumn(tableInfo.getTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), cache.getDBColumnType(provider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.LAST_MODIFY_TIME)), DCConst.FALSE, DCConst.TRUE, 1, 0);
            dataItemList.add(createInfoItemAndDataItem(entity.getEntityId(), cache.getUserInfo(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.LAST_MODIFY_TIME), 0, 0));
        }
        if (!exist.contains(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME).toLowerCase())) {
            // User name, interface id and interface user id all use the 50-character default, both
            // in the column and in the metadata.
            provider.addColumn(tableInfo.getTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME), cache.getDBColumnType(provider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.USER_NAME)), DCConst.FALSE, DCConst.TRUE, DEFAULT_STR_LENGTH, 0);
            dataItemList.add(createInfoItemAndDataItem(entity.getEntityId(), cache.getUserInfo(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.USER_NAME), DEFAULT_STR_LENGTH, 0));
        }
        if (!exist.contains(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID).toLowerCase())) {
            provider.addColumn(tableInfo.getTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID), cache.getDBColumnType(provider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.INTERFACE_ID)), DCConst.FALSE, DCConst.TRUE, DEFAULT_STR_LENGTH, 0);
            dataItemList.add(createInfoItemAndDataItem(entity.getEntityId(), cache.getUserInfo(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.INTERFACE_ID), DEFAULT_STR_LENGTH, 0));
        }
        if (!exist.contains(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID).toLowerCase())) {
            provider.addColumn(tableInfo.getTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID), cache.getDBColumnType(provider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.INTERFACE_USER_ID)), DCConst.FALSE, DCConst.TRUE, DEFAULT_STR_LENGTH, 0);
            dataItemList.add(createInfoItemAndDataItem(entity.getEntityId(), cache.getUserInfo(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.INTERFACE_USER_ID), DEFAULT_STR_LENGTH, 0));
        }
        // Sent even when all seven fields already exist, in which case the list is empty.
        standardClient.batchAddMetadataEntityDataItemList(dataItemList, getDefaultCode(), cache.getTokenId());
    }

    /**
     * Writes the info item straight to the DAO and returns the data item, which the caller adds to
     * its batch. Both share the generated data item id, and the info item is never a primary key
     * or required field. Ownership and org come from the token's user, not the entity.
     */
    private MetadataEntityDataItemDTO createInfoItemAndDataItem(Long entityId, UserInfoDTO user, String itemName, String dataType, int length, int scale) {
        MetadataEntityDataItemDTO tempDataItem = new MetadataEntityDataItemDTO();
        tempDataItem.setDataItemId(WorkerId.getNextId(Long.class));
        tempDataItem.setDataType(dataType);
        tempDataItem.setDataLength(length);
        tempDataItem.setDataScale(scale);
        tempDataItem.setDataItemName(itemName);
        // Rules are set to empty strings rather than left unset.
        tempDataItem.setDataRule("");
        tempDataItem.setDataRuleDescription("");
        tempDataItem.setDataItemType("0");
        tempDataItem.setUserId(user.getUserId());
        tempDataItem.setOrganizationId(user.getOrganizationId());
        tempDataItem.setIsDelete(DCConst.FALSE);
        tempDataItem.setCreateTime(new Date());
        tempDataItem.setUpdateTime(new Date());

        MetadataEntityInfoItemPO tempInfoItem = new MetadataEntityInfoItemPO();
        tempInfoItem.setInfoItemId(WorkerId.getNextId(Long.class));
        tempInfoItem.setDataItemName(itemName);
        tempInfoItem.setInfoItemType(DCConst.InfoItemType.NORMAL);
        tempInfoItem.setIsPrimaryKey(DCConst.FALSE);
        tempInfoItem.setEntityId(entityId);
        // Every system info item gets order 1.
        tempInfoItem.setInfoItemOrder(1);
        tempInfoItem.setDataItemId(tempDataItem.getDataItemId());
        tempInfoItem.setInfoItemName(itemName);
        tempInfoItem.setIsRequired(DCConst.FALSE);
        tempInfoItem.setDescription("");
        tempInfoItem.setInfoItemStatus(DCConst.InfoItemStatus.VERIFY);
        tempInfoItem.setIsReference(DCConst.FALSE);
        tempInfoItem.setCreateTime(new Date());
        tempInfoItem.setUpdateTime(new Date());
        tempInfoItem.setIsDelete(DCConst.FALSE);
        tempInfoItem.setUserId(user.getUserId());
        tempInfoItem.setOrganizationId(user.getOrganizationId());
        ((IMetadataDao) ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class)).insertEntityInfoItem(tempInfoItem);
        return tempDataItem;
    }

    /**
     * Publishes a system-level log entry, with log type 0 and the module code from the current
     * request header, to the "DC.Standard.log" RabbitMQ destination.
     */
    private void logImport(String tableName, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation("导入空间表 空间表名称:【" + tableName + "】");
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());

        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * Outside GUID mode, returns bigint for every dialect. In GUID mode it picks a 36-character
     * type per dialect, and any unlisted dialect falls back to char(36). Example: postgresql in
     * GUID mode gives "character varying(36)", and mysql gives "char(36)".
     */
    private String getDbidType(String dbType, boolean isGuid) {
        String columnType = "";
        if (!isGuid) {
            return "bigint";
        }
        switch (dbType) {
            case "postgresql":
                columnType = "character varying(36)";
                break;
            case "kingbase":
                columnType = "character(36)";
                break;
            case "dm":
                columnType = "varchar(36)";
                break;
            case "sqlserver":
                columnType = "nvarchar(36)";
                break;
            default:
                columnType = "char(36)";
        }
        return columnType;
    }

    /**
     * Per-layer snapshot whose fields are all final and set once in the constructor. The directory
     * and entity records built here are inserted later by executeCreate.
     */
    private static class ImportTableInfo {
        private final String tableName;
        private final String schema;
        private final String dbName;
        private final ImportSpatialTableDTO table;
        private final MetadataDirectoryPO directory;
        private final MetadataDirectoryPO parentDirectory;
        private final MetadataEntityPO entity;
        private final DataSourceVO dataSource;
        private final DataStructProvider provider;
        private final ImportSpatialTableCache cache;

        /**
         * The order of assignments matters: the data source decides how the name is split, the
         * parent directory feeds the new directory's level, order and category, the directory
         * feeds the entity, and the provider uses the parsed schema.
         */
        ImportTableInfo(ImportSpatialTableDTO table, ImportSpatialTableCache cache) {
            this.cache = cache;
            this.dataSource = cache.getDataSource(table.getDatasourceId());
            String layerName = table.getLayerName();
            // SQL Server layer names must have the form db.schema.table. The split limit of 3
            // keeps later dots in the table part, for example "db1.dbo.a.b" gives db1, dbo and
            // "a.b". A name with fewer than two dots makes the array index throw, which the public
            // method reports as the generic import failure.
            if ("sqlserver".equals(dataSource.getType())) {
                String[] layerInfo = layerName.split("\\.", 3);
                dbName = layerInfo[0];
                schema = layerInfo[1];
                tableName = layerInfo[2];
            } else {
                // For other databases the whole layer name is the table, and the db name and
                // schema come from the data source.
                tableName = layerName;
                dbName = dataSource.getDbName();
                schema = dataSource.getDbSchema();
            }
            this.table = table;
            // Fails with the parent directory error code if the target directory does not exist.
            this.parentDirectory = cache.getDirectory(table.getDirectoryId());
            this.directory = assembleTempDirectory();
            this.entity = assembleEntity();
            this.provider = cache.getProvider(table.getDatasourceId(), schema);
        }

        /**
         * Builds the directory node for the new table: a generated id, the layer alias as name, a
         * level one below the parent, and the category fields inherited from the parent.
         */
        private MetadataDirectoryPO assembleTempDirectory() {
            MetadataDirectoryPO tempDirectory = new MetadataDirectoryPO();
            tempDirectory.setDirectoryId(WorkerId.getNextId(Long.class));
            tempDirectory.setParentDirectoryId(table.getDirectoryId());
            tempDirectory.setDirectoryLevel(parentDirectory.getDirectoryLevel() + 1);
            tempDirectory.setDirectoryName(table.getLayerAliasName());
            // Each call advances the cached counter for the parent, so layers under one parent in
            // a single request get consecutive orders. For example, an existing maximum of 4 gives
            // 5, then 6.
            int nextOrder = cache.getNextChildOrder(parentDirectory);
            tempDirectory.setDirectoryOrder(nextOrder);
            tempDirectory.setDataSourceId(table.getDatasourceId());
            tempDirectory.setDirectoryType(DCConst.MetadataDirectoryType.SPATIAL_TABLE);
            tempDirectory.setDirectoryCategory(parentDirectory.getDirectoryCategory());
            tempDirectory.setDataCategory(parentDirectory.getDataCategory());
            tempDirectory.setCreateTime(new Date());
            tempDirectory.setUpdateTime(new Date());
            tempDirectory.setUserId(cache.getUserInfo().getUserId());
            tempDirectory.setOrganizationId(cache.getUserInfo().getOrganizationId());
            tempDirectory.setIsDelete(DCConst.FALSE);
            return tempDirectory;
        }

        /**
         * The entity keeps the full layer name as its table name, but the parsed schema as its
         * schema.
         */
        private MetadataEntityPO assembleEntity() {
            MetadataEntityPO masterEntity = new MetadataEntityPO();
            masterEntity.setEntityId(WorkerId.getNextId(Long.class));
            masterEntity.setEntityName(table.getLayerAliasName());
            // For SQL Server this includes the db and schema prefix, which is the value
            // checkImport compares against existing entities.
            masterEntity.setEntityTableName(table.getLayerName());
            masterEntity.setDirectoryId(directory.getDirectoryId());
            masterEntity.setIsMasterEntity(DCConst.TRUE);
            masterEntity.setDataSourceId(table.getDatasourceId());
            masterEntity.setDataSchemaName(schema);
            masterEntity.setDataCategory(directory.getDataCategory());
            masterEntity.setUserId(cache.getUserInfo().getUserId());
            masterEntity.setOrganizationId(cache.getUserInfo().getOrganizationId());
            masterEntity.setCreateTime(new Date());
            masterEntity.setUpdateTime(new Date());
            masterEntity.setIsDelete(0);
            masterEntity.setExpand1(table.getLayerType());
            // Expand7 holds a JSON object with keys layerAliasName, layerType and datasetName.
            // Expand1 repeats the layer type, and expand8 holds the spatial coordinate value.
            JSONObject layerInfo = new JSONObject();
            layerInfo.put("layerAliasName", table.getLayerAliasName());
            layerInfo.put("layerType", table.getLayerType());
            layerInfo.put("datasetName", table.getDatasetName());
            masterEntity.setExpand7(layerInfo.toJSONString());
            masterEntity.setExpand8(table.getSpatialCoord());
            return masterEntity;
        }

        public String getTableName() {
            return tableName;
        }

        public String getSchema() {
            return schema;
        }

        public String getDbName() {
            return dbName;
        }

        public ImportSpatialTableDTO getTable() {
            return table;
        }

        public MetadataDirectoryPO getDirectory() {
            return directory;
        }

        public MetadataDirectoryPO getParentDirectory() {
            return parentDirectory;
        }

        public MetadataEntityPO getEntity() {
            return entity;
        }

        public DataSourceVO getDataSource() {
            return dataSource;
        }

        public DataStructProvider getProvider() {
            return provider;
        }

        public ImportSpatialTableCache getCache() {
            return cache;
        }
    }

    /**
     * Lookup maps for one import call. Data sources, directories, providers and entity lists are
     * fetched through SimpleCacheUtil.cacheGet with a loader per key. Child order counters are
     * kept in nextChildOrderCache, so the same instance must be reused across all layers of a
     * request.
     */
    private static class ImportSpatialTableCache {
        private final Map<Long, DataSourceVO> dataSourceCache = new HashMap<>();
        private final Map<Long, MetadataDirectoryPO> directoryCache = new HashMap<>();
        private final Map<String, DataStructProvider> providerCache = new HashMap<>();
        private final Map<Integer, List<MetadataEntityPO>> entityListCache = new HashMap<>();
        private final Map<Long, Integer> nextChildOrderCache = new HashMap<>();
        private final String platCode;
        private final String tokenId;
        private final UserInfoDTO userInfo;
        private final Map<String, MetadataTypeVO> dataTypeMap;

        /**
         * The data type map is built by the caller; the plat code and token are used by every
         * loader below.
         */
        ImportSpatialTableCache(Map<String, MetadataTypeVO> dataTypeMap, String platCode, String tokenId) {
            this.platCode = platCode;
            this.tokenId = tokenId;
            // User info is resolved once from the token; its user and org ids go onto every
            // directory, entity and system item created.
            this.userInfo = TokenUtil.getUserInfoByTokenId(tokenId);
            this.dataTypeMap = dataTypeMap;

        }

        public String getTokenId() {
            return tokenId;
        }

        public UserInfoDTO getUserInfo() {
            return userInfo;
        }

        /**
         * A missing data source fails with the database instance error instead of returning null.
         */
        public DataSourceVO getDataSource(Long id) {
            return SimpleCacheUtil.cacheGet(dataSourceCache, id, () -> {
                DataSourceVO dataSourceVO = DATA_STANDARD_CLIENT.getDataSourceInfoDoNotDecryptById(id, platCode, tokenId).getObj();
                if (dataSourceVO == null) {
                    throw new BusinessException(StatusCodeEnum.DATA_RESOURCE_GET_DB_INSTANCE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_DB_INSTANCE_FAILED.getMessage());
                }
                return dataSourceVO;
            });
        }

        /**
         * Converts the directory DTO to a PO. An unknown id fails with the parent directory error
         * code.
         */
        public MetadataDirectoryPO getDirectory(Long id) {
            return SimpleCacheUtil.cacheGet(directoryCache, id, () -> {
                ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(id, platCode, DCConst.DataResourceCategory.DATA);
                if (resAndDataDirectoryDTO == null) {
                    throw new BusinessException(StatusCodeEnum.DATA_RESOURCE_GET_PARENT_DIRECTORY_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_PARENT_DIRECTORY_FAILED.getMessage());
                }
                MetadataDirectoryPO metadataDirectoryPO = new MetadataDirectoryPO();
                BeanUtils.copyProperties(resAndDataDirectoryDTO, metadataDirectoryPO);
                return metadataDirectoryPO;
            });
        }

        /**
         * Builds a database provider from the data source. For SQL Server the schema parsed from
         * the layer name replaces the data source's schema.
         */
        public DataStructProvider getProvider(Long id, String schema) {
            // The key joins the id and schema, for example 12 and "dbo" give "12_dbo", so each SQL
            // Server schema gets its own provider.
            return SimpleCacheUtil.cacheGet(providerCache, id + "_" + schema, () -> {
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                DataSourceVO dataSourcePO = getDataSource(id);
                BeanUtils.copyProperties(dataSourcePO, dataSourceDTO);
                // Copying first and then overriding keeps the rest of the data source settings
                // intact.
                if ("sqlserver".equals(dataSourceDTO.getType())) {
                    dataSourceDTO.setDbSchema(schema);
                }
                ResultEntity<DataStructProvider> dataBaseProvider = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (!Objects.equals(dataBaseProvider.getCode(), 0)) {
                    throw new BusinessException(dataBaseProvider.getCode(), dataBaseProvider.getMsg());
                }
                return dataBaseProvider.getObj();
            });
        }

        /**
         * Returns every metadata entity of the data category, keyed by category.
         */
        public List<MetadataEntityPO> getEntityList(Integer dataCategory) {
            return SimpleCacheUtil.cacheGet(entityListCache, dataCategory, () -> ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).getAllMetadataEntities(dataCategory));
        }

        /**
         * The first call for a directory queries its highest child order and returns that plus 1,
         * or 1 if it has no children. Later calls return the stored value plus 1. Example: a
         * stored maximum of 7 gives 8, then 9.
         */
        public int getNextChildOrder(MetadataDirectoryPO directory) {
            return nextChildOrderCache.compute(directory.getDirectoryId(), (k, v) -> {
                if (v == null) {
                    MetadataDirectoryPO maxOrderDir = ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).selectMaxDirectoryOrderByDirectoryId(directory.getDirectoryId(), directory.getSpecialDatabaseId());
                    if (maxOrderDir == null) {
                        return 1;
                    }
                    return maxOrderDir.getDirectoryOrder() + 1;
                }
                return v + 1;
            });
        }

        /**
         * Maps a metadata type name to the column type for the dialect, matching the dialect
         * without case. An unlisted dialect returns an empty string, and the type name must be
         * present in dataTypeMap.
         */
        public String getDBColumnType(String dbType, String dataType) {
            MetadataTypeVO metadataTypeVO = dataTypeMap.get(dataType);
            String dbColumnType = "";
            if (dbType.equalsIgnoreCase("mysql")) {
                dbColumnType = metadataTypeVO.getMysqlDbType();
            } else if (dbType.equalsIgnoreCase("sqlserver")) {
                dbColumnType = metadataTypeVO.getSqlDbType();
            } else if (dbType.equalsIgnoreCase("oracle")) {
                dbColumnType = metadataTypeVO.getOracleDbType();
            } else if (dbType.equalsIgnoreCase("postgresql")) {
                dbColumnType = metadataTypeVO.getPgsqlDbType();
            } else if (dbType.equalsIgnoreCase("dm")) {
                dbColumnType = metadataTypeVO.getDm8DbType();
            } else if (dbType.equalsIgnoreCase("kingbase")) {
                dbColumnType = metadataTypeVO.getKingBaseDbType();
            }
            return dbColumnType;
        }
    }

    /**
     * A null query becomes an empty model. Unless isView is TRUE, a group excluding system fields
     * is added, which always leaves a filter model set. A non-empty clause is then prefixed with "
     * and " when a filter model exists, so the DAO can append it after its own conditions.
     */
    public String getWhereSqlByEntityItemInfoSearchDTO(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        QueryModelDTO queryModel = entityItemInfoSearchDTO.getQuery();
        if (queryModel == null) {
            queryModel = new QueryModelDTO();
        }
        // For non-view searches this mutates the caller's query model by adding a group.
        if (!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView())) {
            queryModel = getFilterSysFieldParam(queryModel);
        }
        boolean isEscapeStr = false;
        // Escaping is turned on only for the sqlserver dialect.
        if (dbType.equalsIgnoreCase("sqlserver")) {
            isEscapeStr = true;
        }
        String whereSql = (String) query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
        // Example: a rendered clause "x" with a filter model becomes " and x"; an empty clause
        // stays empty and selects the unfiltered branch.
        if (!StringUtil.isEmpty(whereSql)) {
            if (queryModel.getFilterModel() != null) {
                whereSql = " and " + whereSql;
            }
        }
        return whereSql;
    }

    /**
     * Appends one filter group to the model's existing groups, or creates a filter model holding
     * only that group. The group has a single condition on "infoitemname" listing eight system
     * field names. It mutates and returns the same DTO it receives.
     */
    private QueryModelDTO getFilterSysFieldParam(QueryModelDTO queryModelDTO) {
        List<String> sysFields = new ArrayList<>();
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID));
        // IS_DELETE is excluded from listings here, although the import never adds it as a column.
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID));
        List<FilterFieldDTO> filterFields = new ArrayList<>();

        // Field type 10 and operation type 90 are passed to the query service as they stand; the
        // list of names is the value.
        FilterFieldDTO filterFieldDTO1 = new FilterFieldDTO();
        filterFieldDTO1.setFieldName("infoitemname");
        filterFieldDTO1.setFieldType(10);
        filterFieldDTO1.setFieldValue(sysFields);
        filterFieldDTO1.setOperationType(90);
        filterFields.add(filterFieldDTO1);

        FilterGroupModelDTO filterGroupModel1 = new FilterGroupModelDTO();
        filterGroupModel1.setFilterFields(filterFields);
        filterGroupModel1.setLogicType(0);

        // Existing groups are kept, so user filters and the system field exclusion both apply
        // according to the group logic.
        FilterModelDTO filterModelDTO = queryModelDTO.getFilterModel();
        if (filterModelDTO == null) {
            filterModelDTO = new FilterModelDTO();
            filterModelDTO.setFilterGroupModel(new ArrayList<>());
        }

        List<FilterGroupModelDTO> filterGroupModel = filterModelDTO.getFilterGroupModel();
        // The new group goes after any existing groups.
        filterGroupModel.add(filterGroupModel1);
        filterModelDTO.setFilterGroupModel(filterGroupModel);
        queryModelDTO.setFilterModel(filterModelDTO);
        return queryModelDTO;

    }
}
