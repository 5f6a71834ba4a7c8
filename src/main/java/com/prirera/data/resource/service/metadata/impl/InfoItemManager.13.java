package com.prirera.data.resource.service.metadata.impl;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.FromDbSychDTO;
import com.prirera.data.resource.entity.dto.metadata.SyncItemInfosToDbDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.SendMqMsgUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;

/**
 * 信息项管理
 *
 **/
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {

    @Autowired
    private HistoryTableManager historyTableManager;
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    BaseDaoImpl baseDao;



    /**
     * Creates the entity's physical table in the given database and schema, but only when it is
     * absent. A missing master entity gives success(false), not an error; an existing table gives
     * success(true) without creating anything.
     */
    @Override
    public ResultEntity<Boolean> createDataSyncTable(String platCode,SyncItemInfosToDbDTO syncItemInfosToDbDTO,String tokenId,
                                                     String dbName, String dbSchema,Long taskId) {
        ResultEntity getDataSourcePORet = getDataSourcePO(platCode, syncItemInfosToDbDTO.getDataSourceId(), tokenId,dbName,dbSchema);
        // A code of 0 means success; any other data-source result is handed back unchanged.
        if (!getDataSourcePORet.getCode().equals(0)) {
            return getDataSourcePORet;
        }
        DataSourceDTO dataSourceDTO = (DataSourceDTO) getDataSourcePORet.getObj();

        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();

        MetadataEntityPO entity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(syncItemInfosToDbDTO.getDirectoryId(),syncItemInfosToDbDTO.getIsRes(),platCode,tokenId);
        if(ObjectUtils.isEmpty(entity)){
            return ResultEntity.successMessage(false);
        }
        // Set before isExistsTable so the existence check and the later create use this database
        // and schema, not the data source's defaults.
        dataStructProvider.currentDataSource.setDbName(dbName);
        dataStructProvider.currentDataSource.setDbSchema(dbSchema);
        //判断库中的表
        Boolean tableIsExists = dataStructProvider.isExistsTable(entity.getEntityTableName());

        if (!((IDataResource) ServiceUtil.getDataResourceManager(getDefaultCode(), IDataResource.class)).checkIsValidEntity(entity,
                tokenId,syncItemInfosToDbDTO.getIsRes())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
        }

        //查询表的字段
        List<MetadataEntityInfoItemPO> infoItemCol = getMetadataFieldsByEntityId(entity.getEntityId(),platCode,syncItemInfosToDbDTO.getIsRes(),tokenId);
       //跟新同步状态
        //查询同步任务的同步方式
        DataSyncTaskPO dataSyncTaskPO = (DataSyncTaskPO) baseDao.load(taskId, DataSyncTaskPO.class);
        // With no task row, no sync status is recorded, yet the table is still created from the
        // current info items.
        if(!ObjectUtils.isEmpty(dataSyncTaskPO)){
            DataSyncTaskVO dataSyncTaskVO = null;
            try {
                // Any reflection failure is rethrown unchecked and aborts the whole call.
                dataSyncTaskVO = DataSyncTaskVO.class.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            BeanUtils.copyProperties(dataSyncTaskPO,dataSyncTaskVO);
            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).
                    createSyncStatusByDataSync(platCode,entity,infoItemCol,null,tokenId,dataSyncTaskVO,syncItemInfosToDbDTO.getIsRes());
        }
        //获取同步后的同步状态
        infoItemCol = getMetadataFieldsByEntityId(entity.getEntityId(),platCode,syncItemInfosToDbDTO.getIsRes(),tokenId);
        //不存在表
        if(!tableIsExists){
            //创建表
           ResultEntity<Boolean> tableForSysToDb =  createTableForSysToDb(infoItemCol,platCode,dataSourceDTO.getType(),dataStructProvider,entity,tokenId,taskId);
            // The create result is returned as-is, including its failure codes.
            return tableForSysToDb;
        }
        return ResultEntity.successMessage(true);
    }




    /**
     * 获取元数据实体信息项如果存在同步物理字段 则给使用者提示该物理字段已经同步过
     * @param metadataEntityInfoItemList 信息项列表
     * @param metadataEntityInfoItemPO 待检查的信息项
     * @return 已同步过时返回错误结果，否则返回成功结果
     */
    private ResultEntity checkIsHaveSynchroInfoItem(List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, MetadataEntityInfoItemPO metadataEntityInfoItemPO) {
        // A null or empty list passes. Otherwise only synced items with the same data item name
        // (ignoring case) and a different id count, so the item never conflicts with itself.
        if (!(metadataEntityInfoItemList == null || metadataEntityInfoItemList.isEmpty())) {
            metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s -> DCConst.TRUE.equals(s.getInfoItemStatus())
                    && metadataEntityInfoItemPO.getDataItemName().equalsIgnoreCase(s.getDataItemName())
                    && !metadataEntityInfoItemPO.getInfoItemId().equals(s.getInfoItemId())).collect(Collectors.toList());
            if (!metadataEntityInfoItemList.isEmpty()) {
                // Only the first conflicting name is reported.
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_SYNCHRONIZED.getCode(), "物理字段名【" + metadataEntityInfoItemList.get(0).getDataItemName() + "】已经同步过了");
            }
        }

        return ResultEntity.successMessage(null);
    }

    /**
     * 信息项同步到数据库成功消息
     *
     * @param tempInfoItemCol
     * @param entity
     * @param platCode
     * @param tokenId
     */
    private void syncItemInfoSuccessMsg(List<MetadataEntityInfoItemPO> tempInfoItemCol, MetadataEntityPO entity, String platCode, String tokenId) {
        // System fields are left out of the message; if every item is one, the joined name list is
        // empty.
        List<String> infoItemNames = new ArrayList<>();
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : tempInfoItemCol) {
            //过滤掉系统字段
            Boolean isSysField = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).isSystemField(metadataEntityInfoItemPO.getInfoItemName());
            if(!isSysField){
                infoItemNames.add(metadataEntityInfoItemPO.getInfoItemName());
            }
        }
        String str = StringUtils.join(infoItemNames, "、");
        // platCode must not be null here; "Manage" selects the wording for data resources.
        if (platCode.equals("Manage")) {
            logSystemInfo("同步数据资源【" + entity.getEntityName() + "】中的信息项【" + str + "】到数据库成功", platCode, tokenId);
        } else {
            logSystemInfo("同步数据表中【" + entity.getEntityName() + "】中的字段【" + str + "】到数据库成功", platCode, tokenId);
        }

    }


    @Override
    public ResultEntity<Boolean> fromDbSych(FromDbSychDTO fromDbSychDTO, String platCode, String tokenId) {
        Long userId = fromDbSychDTO.getUserId();
        Long organizationId = fromDbSychDTO.getOrganizationId();
        // No database or schema override here, unlike createDataSyncTable.
        ResultEntity getDataSourcePORet = getDataSourcePO(platCode, fromDbSychDTO.getDataSourceId(), tokenId,null,null);
        if (!getDataSourcePORet.getCode().equals(0)) {
            return getDataSourcePORet;
        }
        DataSourceDTO dataSourceDTO = (DataSourceDTO) getDataSourcePORet.getObj();
        // Passed in as null; the child entity is read back from the returned map.
        MetadataEntityPO subEntity = null;
        List<MetadataEntityDataItemVO> entityDataItemCol = null;
        List<DBColumnDTO> dt = null;
        List<MetadataEntityInfoItemPO> masterEntityInfoItems = null;
        String entityName = "";
        Long parentInfoItemId = fromDbSychDTO.getParentInfoItemId();
        Long directoryId = fromDbSychDTO.getDirectoryId();
        MetadataEntityPO masterEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, fromDbSychDTO.getIsResources(),platCode,tokenId);
        if (masterEntity == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
        }
        //查询全部主实体的信息项
        List<MetadataEntityInfoItemPO> infoItemPOS = getMetadataFieldsByEntityId(masterEntity.getEntityId(),platCode,fromDbSychDTO.getIsResources(),tokenId);

        //构建 dataStructProvider
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();

        // With no parent info item the master table is synced; otherwise the child entity under
        // that parent.
        if (parentInfoItemId == null) {
            entityName =  masterEntity.getEntityName();
            Map<String, Object> syncRet = getDBColumnListBySync(platCode, masterEntity, dataStructProvider, tokenId,infoItemPOS);
            entityDataItemCol = (List<MetadataEntityDataItemVO>) syncRet.get("entityDataItemCol");
            dt = (List<DBColumnDTO>) syncRet.get("dt");
        } else {
            Map<String, Object> syncChildRet = getDBColumnListBySyncChild(platCode, parentInfoItemId, subEntity, dataStructProvider, tokenId,fromDbSychDTO.getIsResources());
            subEntity = (MetadataEntityPO) syncChildRet.get("subEntity");
            if (subEntity == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ENTITY_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ENTITY_FAILED.getMessage());
            }
            entityDataItemCol = (List<MetadataEntityDataItemVO>) syncChildRet.get("entityDataItemCol");
            dt = (List<DBColumnDTO>) syncChildRet.get("dt");
            entityName = subEntity.getEntityName();
        }

        // Only top-level info items take part in duplicate removal and matching.
        masterEntityInfoItems = infoItemPOS.stream().filter(e -> e.getInfoItemParentId() == null).collect(Collectors.toList());

        //移除数据项名称重复、不需要同步的信息项
        removeNoNeedInfoItem(masterEntityInfoItems,tokenId,fromDbSychDTO.getIsResources());

        Map<String, Object> getColumnsRet = getColumnsByDBColumns(dt, userId, organizationId);
        int noPKCount = (int) getColumnsRet.get("noPKCount");
        List<MetadataEntityDataItemDTO> dtColumns = (List<MetadataEntityDataItemDTO>) getColumnsRet.get("dtColumns");
        //column 主键值
        Map<String, Integer> columnPkMap = (Map<String, Integer>) getColumnsRet.get("columnPkMap");
        //表中没有主键，提示失败
        if (noPKCount == 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_PRIMARY_KEY_NO_SYNC.getCode(), "【" + masterEntity.getEntityTableName() + "】表中没有主键,不能同步.");
        }
        /**
         主键不能和文件表内置字段相同
         **/
        if (org.springframework.util.StringUtils.isEmpty(parentInfoItemId)) {
            // This check runs only for a master sync. DBID may be a key; any other file-table
            // built-in field flagged as a key is rejected.
            StringBuilder errorFieldNames = new StringBuilder();
            for (String pkFieldName : columnPkMap.keySet()) {
                if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID).equalsIgnoreCase(pkFieldName) && SysFieldHelper.fileSysFieldContains(pkFieldName.toLowerCase())
                        && DCConst.TRUE.equals(columnPkMap.get(pkFieldName))) {
                    // The separator goes in only after a first name, e.g. "id、name".
                    if (org.springframework.util.StringUtils.hasText(errorFieldNames.toString())) {
                        errorFieldNames.append("、");
                    }
                    errorFieldNames.append(pkFieldName);
                }
            }
            if (org.springframework.util.StringUtils.hasText(errorFieldNames.toString())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), "物理字段名称【" + errorFieldNames + "】为主键时不能和文件表内置字段相同");
            }
        }
        //获取同步的 信息项和数据项
        String errorMsg = handInfoItemsAndDataItemsBySync(dtColumns, parentInfoItemId, masterEntityInfoItems, entityDataItemCol, dataSourceDTO, masterEntity, platCode, tokenId, userId, organizationId, columnPkMap,fromDbSychDTO.getIsResources());
        // Logged whenever columns were read, even if errorMsg then fails the call.
        if (dt != null && !dt.isEmpty()) {
            logSystemInfo("从数据库同步 数据表【" + entityName + "】从数据库同步", platCode, tokenId);
        }
        if (org.springframework.util.StringUtils.hasText(errorMsg)) {
            // The error code is chosen by whether the message mentions an info item or a field.
            Integer errorCode = errorMsg.contains("信息项【") ? StatusCodeEnum.DATA_RESOURCE_ITEM_REFERENCE_METADATA_NO_SYNC.getCode() : StatusCodeEnum.DATA_RESOURCE_FIELD_REFERENCE_METADATA_NO_SYNC.getCode();
            return ResultEntity.errorMessage(errorCode, errorMsg);
        }
        //保存历史版本
        historyTableManager.saveHistoryTable(dataStructProvider, masterEntity.getEntityId(), masterEntity.getEntityTableName(), getDefaultCode(), tokenId,fromDbSychDTO.getIsResources());
        //同步完成之后 发送到mq 给 spoon 推送消息
        SendMqMsgUtil.sendMsgToSpoon(masterEntity.getEntityId(), masterEntity.getDirectoryId(), masterEntity.getEntityName(), getDefaultCode(), masterEntity.getDataSourceId(), masterEntity.getEntityTableName());
        return ResultEntity.successMessage(true);
    }


    /**
     * Removes, in place, info items whose data item name (ignoring case) duplicates another's,
     * keeping one survivor per pair.
     */
    private void removeNoNeedInfoItem(List<MetadataEntityInfoItemPO> infoItemList, String tokenId,Integer isResource) {
        List<MetadataEntityInfoItemPO> removeMetadataEntityInfoItemList = new ArrayList<>();
        HashMap<Long, List<MetadataEntityInfoItemPO>> sameDataItemNameInfoItemMap = new HashMap<>();

        //查找数据项名称相同的信息项，两两组成一个新的list
        for (int i = 0; i < infoItemList.size(); i++) {
            // j starts after i, so each unordered pair is seen once. Three items with one name
            // give three pairs: (a,b), (a,c), (b,c).
            for (int j = i + 1; j < infoItemList.size(); j++) {
                if (infoItemList.get(i).getDataItemName().equalsIgnoreCase(infoItemList.get(j).getDataItemName())) {
                    List<MetadataEntityInfoItemPO> groupList = new ArrayList<>();
                    groupList.add(infoItemList.get(i));
                    groupList.add(infoItemList.get(j));
                    // The generated id only keeps the groups apart; the key is never read.
                    sameDataItemNameInfoItemMap.put(WorkerId.getNextId(Long.class), groupList);
                }
            }
        }

        for (Map.Entry<Long, List<MetadataEntityInfoItemPO>> entry : sameDataItemNameInfoItemMap.entrySet()) {
            List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = entry.getValue();
            // Every member is marked for removal first; the survivor is then taken off the list.
            removeMetadataEntityInfoItemList.addAll(metadataEntityInfoItemList);
            List<MetadataEntityInfoItemPO> privateInfoItemList = new ArrayList<>();
            boolean isHaveSynchro = false;
            // The first member that is already synced, or already has a table, is kept and ends
            // the scan of this pair.
            for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemList) {
                //过滤掉同步过的
                if(DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus())){
                    // List.remove drops one occurrence. An item added again by a later pair stays
                    // marked unless that pair keeps it too.
                    removeMetadataEntityInfoItemList.remove(metadataEntityInfoItem);
                    isHaveSynchro = true;
                    break;
                }
                //过滤掉同步过到数据库中的
                if (thisInfoItemHasCreateTable(metadataEntityInfoItem.getInfoItemId(),tokenId,true,isResource)){
                    removeMetadataEntityInfoItemList.remove(metadataEntityInfoItem);
                    isHaveSynchro = true;
                    break;
                }

                // One remote lookup per member. The result's object is used without a null check.
                MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItem.getDataItemId(), getDefaultCode(), tokenId).getObj();

                // Members whose data item type is "0" are collected as private and preferred as
                // the survivor.
                if ("0".equalsIgnoreCase(metadataEntityDataItemVO.getDataItemType())) {
                    privateInfoItemList.add(metadataEntityInfoItem);
                }
            }
            if (!isHaveSynchro) {
                if (privateInfoItemList.isEmpty()) {
                    // With no private member, the earlier item of the pair survives.
                    MetadataEntityInfoItemPO publicMetadataEntityInfoItem = metadataEntityInfoItemList.get(0);
                    removeMetadataEntityInfoItemList.remove(publicMetadataEntityInfoItem);
                } else {
                    MetadataEntityInfoItemPO privateMetadataEntityInfoItem = privateInfoItemList.get(0);
                    removeMetadataEntityInfoItemList.remove(privateMetadataEntityInfoItem);
                }
            }
            // Runs after every pair with the list built so far. An item removed for one pair stays
            // gone even if a later pair, in HashMap order, keeps it.
            infoItemList.removeAll(removeMetadataEntityInfoItemList);
        }
    }


}
