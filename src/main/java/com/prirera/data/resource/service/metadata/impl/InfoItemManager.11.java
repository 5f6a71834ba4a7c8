package com.prirera.data.resource.service.metadata.impl;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.SyncItemInfosToDbDTO;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * Abstract base for syncing an entity's info items into its physical table. The two
 * syncItemInfosToDB overloads differ in how fields are loaded, where the table work happens and
 * whether a sync message is sent afterwards.
 */
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {
    @Autowired
    private HistoryTableManager historyTableManager;

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    IMetadataField metadataField;

    /**
     * Defaults to "mysql" when the property is absent. It only picks the dialect ListDeleteUtil
     * uses for the filter where clause.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * Returns an empty list when building the where clause fails, and callers treat that as "no
     * items". An empty where clause selects every info item of the entity. Otherwise the ids come
     * from the data standard service rows, and each row must hold a numeric lzdc_sys_id, or the
     * parse throws.
     */
    private List<Long> getItemInfoIdsByQuery(ListDeleteModelDTO filterModel, Long entityId, String platCode,
                                             Integer isResources, String tokenId) {
        List<Long> ids = new ArrayList<>();
        ResultEntity<String> result = ListDeleteUtil.getListDeleteWhere(filterModel, dbType);
        if (result.getCode() == 0) {
            if (StringUtils.isEmpty(result.getObj())) {
                List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(entityId,isResources,platCode, tokenId);
                ids = metadataEntityInfoItemPOList.stream().map(MetadataEntityInfoItemPO::getInfoItemId).collect(Collectors.toList());
            } else {
                MetadataItemAndValueVO metadataItemAndValueVO = (MetadataItemAndValueVO) dataStandardClient.getFieldWithElementBySelect(filterModel, entityId, isResources, platCode, tokenId).getObj();
                if (metadataItemAndValueVO != null && metadataItemAndValueVO.getData() != null && !metadataItemAndValueVO.getData().isEmpty()) {
                    for (Map<String, Object> data : metadataItemAndValueVO.getData()) {
                        ids.add(Long.valueOf(data.get("lzdc_sys_id").toString()));
                    }
                }
            }
        }
        return ids;
    }

    @Override
    public ResultEntity<Boolean> syncItemInfosToDB(SyncItemInfosToDbDTO syncItemInfosToDbDTO, String platCode, String tokenId, String dbName, String dbSchema, String taskId) {
        //需要发送给数据搜索的实体ID
        List<Long> sendInfoItemIdList = new ArrayList<>();
        //获取更新前数据ID
        List<Long> itemInfoIds = getItemInfoIdsByQuery(syncItemInfosToDbDTO.getFilterModel(),
                syncItemInfosToDbDTO.getEntityId(), platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        // Stops before any remote field lookup or table work when the filter matched nothing.
        if (null == itemInfoIds || 0 == itemInfoIds.size()) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_ITEMS_NULL_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_ITEMS_NULL_FAILED.getMessage(), false);
        }
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = (List<MetadataFieldWithElementVO>)
                dataStandardClient.getFieldWithElementByIds(itemInfoIds, syncItemInfosToDbDTO.getIsRes(), platCode, tokenId).getObj();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS);
        //检验前置条件字段信息表数据类型
        ResultEntity handleValidate = handleValidate(metadataEntityInfoItemList, platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        if (handleValidate.getCode() != 0) {
            return handleValidate;
        }
        //获取数据库配置
        ResultEntity getDataSourcePORet = getDataSourcePO(platCode, syncItemInfosToDbDTO.getDataSourceId(), tokenId, dbName, dbSchema);
        if (!getDataSourcePORet.getCode().equals(0)) {
            return getDataSourcePORet;
        }
        DataSourceDTO dataSourceDTO = (DataSourceDTO) getDataSourcePORet.getObj();
        //根据数据源配置获取数据库提供者
        ResultEntity<DataStructProvider> getDataBaseProviderRet =
                DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        //查询实体信息
        MetadataEntityPO entity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(syncItemInfosToDbDTO.getDirectoryId(), syncItemInfosToDbDTO.getIsRes(), platCode, tokenId);
        // Must run before entity.getEntityTableName() below, since the entity lookup can fail to
        // yield a usable entity.
        if (!((IDataResource) ServiceUtil.getDataResourceManager(getDefaultCode(), IDataResource.class)).checkIsValidEntity(entity, tokenId, syncItemInfosToDbDTO.getIsRes())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
        }
        //查询数据表是否存在
        Boolean tableIsExists = dataStructProvider.isExistsTable(entity.getEntityTableName());
        //查询实体信息字段
        List<MetadataEntityInfoItemPO> infoItemCol = getMetadataFieldsByEntityId(entity.getEntityId(), platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        // 获取目录信息，用于判断是否为复制表
        MetadataDirectoryVO directoryVO = (MetadataDirectoryVO) ((IDataResource) ServiceUtil.getDataResourceManager(getDefaultCode(), IDataResource.class)).getMetadataDirectoryById(entity.getDirectoryId(), tokenId, platCode, syncItemInfosToDbDTO.getIsRes()).getObj();
        // 创建相应表同步状态
        createStatus(platCode, tokenId, taskId, entity, infoItemCol, directoryVO, syncItemInfosToDbDTO.getIsRes());
        // 重新查询实体信息
        MetadataEntityPO entityNew = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(syncItemInfosToDbDTO.getDirectoryId(), syncItemInfosToDbDTO.getIsRes(), platCode, tokenId);
        //查询实体信息字段
        infoItemCol = getMetadataFieldsByEntityId(entityNew.getEntityId(), platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        //校验信息表对应关系
        List<MetadataEntityInfoItemPO> tempInfoItemCol = null;
        try {
            ResultEntity<List<MetadataEntityInfoItemPO>> checkDataItemBySyncToDBRet =
                    checkDataItemBySyncToDB(itemInfoIds, infoItemCol, platCode, tokenId, dataSourceDTO.getType());
            if (!checkDataItemBySyncToDBRet.getCode().equals(0)) {
                return ResultEntity.errorMessage(checkDataItemBySyncToDBRet.getCode(), checkDataItemBySyncToDBRet.getMsg());
            }
            tempInfoItemCol = checkDataItemBySyncToDBRet.getObj();
            //字段信息与数据库列对应关系错误
            StringBuilder sbMsg = new StringBuilder();
            String dataBaseType = dataSourceDTO.getType();
            // noPKCount is passed in as 0 and replaced by the count validateColType returns.
            // longTypeColumnCount stays 0 in this method.
            int noPKCount = 0;
            int longTypeColumnCount = 0;
            //获取表结构信息
            TableStructInfoDTO tableStructInfoDTO = getTableStructInfo(dataStructProvider, entity, dataSourceDTO, syncItemInfosToDbDTO.getIsRes());
            if (!tableIsExists) {//表不存在时，创建新表
                // Set on the earlier entity copy before createTable, which receives both copies.
                // tableIsExists is always false on this branch.
                entity.setDataCategory(syncItemInfosToDbDTO.getIsRes());
                //创建表
                ResultEntity createTableCheck = createTable(dataStructProvider, entityNew, tokenId, tempInfoItemCol, dataBaseType, entity, tableIsExists);
                if (!createTableCheck.getCode().equals(0)) {
                    return createTableCheck;
                }
                //设置列备注信息
                ResultEntity<Boolean> result = getBooleanResultEntity(platCode, tokenId, dataStructProvider, entity, tempInfoItemCol, tableStructInfoDTO);
                // A null result means the comments were written or skipped for a copy table.
                // Anything else is the error to return.
                if (result != null) return result;
            } else {
                //校验数据库列类型是否符合要求
                ResultEntity validateColTypeRet = validateColType(infoItemCol, dataBaseType, noPKCount, longTypeColumnCount, platCode, tokenId);
                if (!validateColTypeRet.getCode().equals(0)) {
                    return validateColTypeRet;
                }
                noPKCount = (int) validateColTypeRet.getObj();
                // A returned count of 0 means the existing table has no primary-key column, and
                // the sync is refused.
                if (noPKCount == 0) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getMessage());
                }
                //更新新字段
                Map<String, Object> updateInfoItemToDBRet =
                        updateInfoItemToDB(tempInfoItemCol, tableStructInfoDTO, dataStructProvider,
                                entity, dataSourceDTO, platCode, tokenId, sendInfoItemIdList, syncItemInfosToDbDTO.getIsRes());
                sbMsg.append((StringBuilder) updateInfoItemToDBRet.get("sbMsg"));
                setInfoItemPKField(tableStructInfoDTO, (List<String>) updateInfoItemToDBRet.get("fieldList"), entity, dataStructProvider, dataBaseType, platCode, tokenId);
            }
            // Column-mapping problems collected by updateInfoItemToDB are turned into an exception
            // so they take the catch path. The caller only gets the generic sync error, not this
            // text.
            if (sbMsg.length() > 0) {
                throw new Exception(sbMsg.toString());
            }
            //保存历史表记录
            if (!directoryVO.getDirectoryType().equals(DCConst.MetadataDirectoryType.COPY_TABLE)) {
                historyTableManager.saveHistoryTable(dataStructProvider, entityNew.getEntityId(), itemInfoIds, entityNew.getEntityTableName(), getDefaultCode(), tokenId, DCConst.TableType.DATATABLE, syncItemInfosToDbDTO.getIsRes());
            }
        } catch (Exception ex) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getMessage(), false);
        }
        // Reached only when the try block finished without returning. It uses the item list
        // checked by checkDataItemBySyncToDB.
        syncItemInfoSuccessMsg(tempInfoItemCol, entity, platCode, tokenId);
        return ResultEntity.successMessage(true);
    }

    /**
     * Copy tables get a copy-specific status that carries taskId. For other tables taskId is not
     * used.
     */
    private void createStatus(String platCode, String tokenId, String taskId, MetadataEntityPO entity, List<MetadataEntityInfoItemPO> infoItemCol, MetadataDirectoryVO directoryVO, Integer isRes) {
        if (!directoryVO.getDirectoryType().equals(DCConst.MetadataDirectoryType.COPY_TABLE)) {
            //创建表同步状态
            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).createSyncStatus(platCode, entity, infoItemCol, null, tokenId, isRes);
        } else {//复制表创建时填写状态表
            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).createCopySyncStatus(platCode, entity, infoItemCol, null, tokenId, taskId, isRes);
        }
    }

    /**
     * Writes column comments after a table is created. It returns null on success, so callers test
     * for non-null. The directory is read with getDefaultCode() and the resource flag from
     * tableStructInfoDTO, not with platCode.
     */
    private ResultEntity<Boolean> getBooleanResultEntity(String platCode, String tokenId, DataStructProvider dataStructProvider,
                                                         MetadataEntityPO entity, List<MetadataEntityInfoItemPO> tempInfoItemCol, TableStructInfoDTO tableStructInfoDTO) {
        Long directoryId = entity.getDirectoryId();
        //获取目录信息表
        MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(directoryId
                , getDefaultCode(), tableStructInfoDTO.getIsResources());
        //复制表同步到数据库时不需要生成注释
        if (!Objects.equals(DCConst.MetadataDirectoryType.COPY_TABLE, metadataDirectoryPO.getDirectoryType())) {
            if (!setDBFieldDesc(tableStructInfoDTO, tempInfoItemCol,
                    dataStructProvider, entity.getEntityTableName(), platCode, tokenId)) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getMessage(), false);
            }
        }
        return null;
    }

    /**
     * Variant without dbName/dbSchema, which passes nulls to getDataSourcePO. Fields come from
     * metadataField rather than the data standard service, and the table work is delegated to
     * handleTable.
     */
    @Override
    public ResultEntity<Boolean> syncItemInfosToDB(SyncItemInfosToDbDTO syncItemInfosToDbDTO, String platCode, String tokenId) {
        //需要发送给数据搜索的实体ID
        List<Long> sendInfoItemIdList = new ArrayList<>();
        //获取更新前数据ID
        List<Long> itemInfoIds = getItemInfoIdsByQuery(syncItemInfosToDbDTO.getFilterModel(),
                syncItemInfosToDbDTO.getEntityId(), platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        List<MetadataFieldVO> metadataFieldVOList = (List<MetadataFieldVO>) metadataField.getFieldListByIds(itemInfoIds, tokenId, syncItemInfosToDbDTO.getIsRes(), platCode).getObj();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = new ArrayList<>();
        for (MetadataFieldVO metadataFieldVO : metadataFieldVOList) {
            MetadataEntityInfoItemPO infoItemPO = new MetadataEntityInfoItemPO();
            // Copies properties by matching names, so PO fields without a counterpart in
            // MetadataFieldVO keep their defaults.
            BeanUtils.copyProperties(metadataFieldVO, infoItemPO);
            metadataEntityInfoItemList.add(infoItemPO);
        }
        // The list is empty when the filter matched no ids, so this overload also stops before any
        // table work.
        if (null == metadataEntityInfoItemList || 0 == metadataEntityInfoItemList.size()) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_ITEMS_NULL_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_ITEMS_NULL_FAILED.getMessage(), false);
        }
        //检验前置条件字段信息表数据类型
        ResultEntity handleValidate = handleValidate(metadataEntityInfoItemList, platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        if (handleValidate.getCode() != 0) {
            return handleValidate;
        }
        //获取数据库配置
        ResultEntity getDataSourcePORet = getDataSourcePO(platCode, syncItemInfosToDbDTO.getDataSourceId(), tokenId, null, null);
        if (!getDataSourcePORet.getCode().equals(0)) {
            return getDataSourcePORet;
        }
        DataSourceDTO dataSourceDTO = (DataSourceDTO) getDataSourcePORet.getObj();
        //根据数据源配置获取数据库提供者
        ResultEntity<DataStructProvider> getDataBaseProviderRet =
                DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        //查询实体信息
        MetadataEntityPO entity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(syncItemInfosToDbDTO.getDirectoryId(), syncItemInfosToDbDTO.getIsRes(), platCode, tokenId);
        if (!((IDataResource) ServiceUtil.getDataResourceManager(getDefaultCode(), IDataResource.class)).checkIsValidEntity(entity, tokenId, syncItemInfosToDbDTO.getIsRes())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
        }
        //查询实体信息字段
        List<MetadataEntityInfoItemPO> infoItemCol = MetadataManager.getEntityInfoItemsByEntityId(entity.getEntityId(), syncItemInfosToDbDTO.getIsRes(), platCode, tokenId);
        // 创建相应表同步状态
        ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).createSyncStatus(platCode, entity, infoItemCol, null, tokenId, syncItemInfosToDbDTO.getIsRes());
        // 重新查询实体信息
        MetadataEntityPO entityNew = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(syncItemInfosToDbDTO.getDirectoryId(), syncItemInfosToDbDTO.getIsRes(), platCode, tokenId);
        //查询实体信息字段
        infoItemCol = getMetadataFieldsByEntityId(entityNew.getEntityId(), platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        // Both entity copies get the data source schema, because handleTable receives both.
        entityNew.setDataSchemaName(dataSourceDTO.getDbSchema());
        entity.setDataSchemaName(dataSourceDTO.getDbSchema());
        ResultEntity resultEntity = handleTable(syncItemInfosToDbDTO, itemInfoIds, infoItemCol, platCode, tokenId, dataSourceDTO, dataStructProvider, entity, entityNew, sendInfoItemIdList);
        // Processing continues only when the code equals DCConst.FALSE. Any other code is returned
        // to the caller unchanged.
        if (!resultEntity.getCode().equals(DCConst.FALSE)) {
            return resultEntity;
        }
        // On the continuing path, handleTable's payload is the checked info item list.
        List<MetadataEntityInfoItemPO> tempInfoItemCol = (List<MetadataEntityInfoItemPO>) resultEntity.getObj();

        syncItemInfoSuccessMsg(tempInfoItemCol, entity, platCode, tokenId);
        //发送同步信息给元数据
        ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).sendSyncInformationToDBMsg(tempInfoItemCol, tokenId);
        return ResultEntity.successMessage(true);
    }


}
