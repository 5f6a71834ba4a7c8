package com.prirera.data.resource.service.metadata.impl;
import com.alibaba.nacos.common.utils.CollectionUtils;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.metadata.SyncItemInfosToDbDTO;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.resources.IResFileInfoTable;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {
    @Autowired
    private HistoryTableManager historyTableManager;
    @Autowired
    DataStandardClient dataStandardClient;

    private ResultEntity handleTable (SyncItemInfosToDbDTO syncItemInfosToDbDTO, List<Long> itemInfoIds, List<MetadataEntityInfoItemPO> infoItemCol, String platCode, String tokenId, DataSourceDTO dataSourceDTO, DataStructProvider dataStructProvider, MetadataEntityPO entity, MetadataEntityPO entityNew, List<Long> sendInfoItemIdList) {
        Boolean tableIsExists = dataStructProvider.isExistsTable(entity.getEntityTableName());
        List<MetadataEntityInfoItemPO> tempInfoItemCol = null;
        try {
            ResultEntity<List<MetadataEntityInfoItemPO>> checkDataItemBySyncToDBRet = checkDataItemBySyncToDB(itemInfoIds, infoItemCol, platCode, tokenId, dataSourceDTO.getType());
            if (!checkDataItemBySyncToDBRet.getCode().equals(0)) {
                return ResultEntity.errorMessage(checkDataItemBySyncToDBRet.getCode(), checkDataItemBySyncToDBRet.getMsg());
            }
            // 根据前端传递的信息项id取出来的最新的待同步到数据库的信息项列表
            tempInfoItemCol = checkDataItemBySyncToDBRet.getObj();
            // 异常信息
            StringBuilder sbMsg = new StringBuilder();
            // 数据库类型
            String dataBaseType = dataSourceDTO.getType();
            // 是否有主键，默认无主键
            int noPKCount = 0;
            // 长文本类型的字段数
            int longTypeColumnCount = 0;
            // Read before any table is created, so for a new table this reflects the state before
            // creation.
            TableStructInfoDTO tableStructInfoDTO = getTableStructInfo(dataStructProvider, entity, dataSourceDTO, syncItemInfosToDbDTO.getIsRes());
            if (!tableIsExists) {
                // 设置资源标识
                entity.setDataCategory(syncItemInfosToDbDTO.getIsRes());
                ResultEntity createTableCheck = createTable(dataStructProvider, entityNew, tokenId, tempInfoItemCol, dataBaseType, entity, tableIsExists);
                if (!createTableCheck.getCode().equals(0)) {
                    return createTableCheck;
                }
                // 保存字段备注
                if (!setDBFieldDesc(tableStructInfoDTO, tempInfoItemCol, dataStructProvider, entity.getEntityTableName(), platCode, tokenId)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getMessage(), false);
                }
            } else {
                // 验证字段是否有主键，是否有长文本类型的字段
                ResultEntity validateColTypeRet = validateColType(infoItemCol, dataBaseType, noPKCount, longTypeColumnCount, platCode, tokenId);
                if (!validateColTypeRet.getCode().equals(0)) {
                    return validateColTypeRet;
                }
                // The count is passed in as 0 and replaced by the value validateColType returns; 0
                // here is treated as "no primary key".
                noPKCount = (Integer) validateColTypeRet.getObj();
                // 若无主键，则返回错误
                if (noPKCount == 0) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getMessage());
                }
                // 修改库表-待同步到数据库的信息项列表
                Map<String, Object> updateInfoItemToDBRet = updateInfoItemToDB(tempInfoItemCol, tableStructInfoDTO, dataStructProvider, entity, dataSourceDTO, platCode, tokenId, sendInfoItemIdList, syncItemInfosToDbDTO.getIsRes());
                // Per-field failures come back as text in "sbMsg" rather than as an exception, so
                // this append is the only way they reach the throw below.
                sbMsg.append((StringBuilder) updateInfoItemToDBRet.get("sbMsg"));
                // 设置主键
                setInfoItemPKField(tableStructInfoDTO, (List<String>) updateInfoItemToDBRet.get("fieldList"), entity, dataStructProvider, dataBaseType, platCode, tokenId);
            }
            // Never fails the sync: createResTableToDb logs its own exceptions and returns
            // normally.
            createResTableToDb(syncItemInfosToDbDTO.getIsRes(), entityNew.getDirectoryId(), platCode, tokenId);
            // 如果存在异常信息，则抛出错误
            if (sbMsg.length() > 0) {
                // Thrown only after createResTableToDb has run, so the resource table can be
                // created even when some fields failed; the history table is then not saved.
                throw new Exception(sbMsg.toString());
            }
            // 保存历史表
            historyTableManager.saveHistoryTable(dataStructProvider, entityNew.getEntityId(), itemInfoIds, entityNew.getEntityTableName(), getDefaultCode(), tokenId, DCConst.TableType.DATATABLE, syncItemInfosToDbDTO.getIsRes());
        } catch (Exception ex) {
            // Every failure, including the collected field errors, maps to the one generic
            // sync-failure code; the detailed text is only in the log.
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "同步信息项到数据库方法异常", platCode, tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getMessage(), false);
        }
        // The list returned is the one checkDataItemBySyncToDB produced, not the list passed in.
        return ResultEntity.successMessage(tempInfoItemCol);
    }

    private void createResTableToDb (Integer isRes, Long directoryId, String platCode, String tokenId) {
        try {
            // 如果数据同步至数据库进行添加操作时，如果为资源表，则需要创建资源表
            if (DCConst.TRUE.equals(isRes)) {
                IResourceFileInfoTableDao iResourceFileInfoTableDao = ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
                ResFileInfoTablePO fileInfoTable = iResourceFileInfoTableDao.getFileTableByDirId(directoryId);
                // A missing file table or missing file table id both abort resource table
                // creation, which is only logged.
                if (fileInfoTable == null || fileInfoTable.getFileTableId() == null) {
                    throw new Exception("创建资源表失败，根据目录id：" + directoryId + "未查询到文件信息表");
                }
                IResFileInfoTable resFileInfoTableManager = ServiceUtil.getResFileInfoTableManager(platCode, IResFileInfoTable.class);
                // A null result object fails on unboxing in the check below, and that exception is
                // only logged.
                Boolean isCreateResTableToDb = (Boolean) resFileInfoTableManager.createResTableToDb(fileInfoTable.getFileTableId(), tokenId).getObj();
                // 创建资源文件表的结构
                if (!isCreateResTableToDb) {
                    throw new Exception("创建资源表失败，根据文件信息表id：" + fileInfoTable.getFileTableId() + "创建资源文件表失败");
                }
            }
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "创建资源表失败", platCode, tokenId);
        }
    }

    /**
     * All conditions go into one filter group on lzdc_sys_entity_id: one with operation type 20
     * for the entity id, then one with type 10 for each selected key. For entity 5 with keys 7 and
     * 8 that gives three filter fields.
     */
    private DCQueryModelDTO getSyncItemInfosToDbDTO (SyncItemInfosToDbDTO syncItemInfosToDbDTO) {
        DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
        FilterModelDTO filterModelDTO = new FilterModelDTO();
        List<FilterGroupModelDTO> filterGroupModelDTOList = new ArrayList<>();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        FilterFieldDTO tempField = new FilterFieldDTO();
        tempField.setOperationType(20);
        tempField.setFieldType(40);
        tempField.setFieldName("lzdc_sys_entity_id");
        tempField.setFieldValue(syncItemInfosToDbDTO.getEntityId());
        filterFields.add(tempField);
        ListDeleteModelDTO filterModel = syncItemInfosToDbDTO.getFilterModel();
        if (filterModel != null && !CollectionUtils.isEmpty(filterModel.getSelectKeys())) {
            List<Long> selectKeys = filterModel.getSelectKeys();
            for (Long id : selectKeys) {
                FilterFieldDTO tempFieldId = new FilterFieldDTO();
                tempFieldId.setOperationType(10);
                tempFieldId.setFieldType(40);
                tempFieldId.setFieldName("lzdc_sys_entity_id");
                tempFieldId.setFieldValue(id);
                filterFields.add(tempFieldId);
            }
        }
        filterGroupModelDTO.setFilterFields(filterFields);
        filterGroupModelDTO.setLogicType(0);
        filterGroupModelDTOList.add(filterGroupModelDTO);
        filterModelDTO.setFilterGroupModel(filterGroupModelDTOList);
        dcQueryModelDTO.setFilterModel(filterModelDTO);
        return dcQueryModelDTO;
    }

    private ResultEntity handleValidate (List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, String platCode, Integer isRes, String tokenId) {
        // Only the first item's entity id is used, so all items are assumed to belong to one
        // entity; an empty list throws here.
        List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList = getMetadataFieldsByEntityId(metadataEntityInfoItemList.get(0).getEntityId(), platCode, isRes, tokenId);
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemList) {
            // 检查是否有同步到数据库的信息项
            ResultEntity checkIsHaveSynchroInfoItem = checkIsHaveSynchroInfoItem(allMetadataEntityInfoItemList, metadataEntityInfoItemPO);
            if (checkIsHaveSynchroInfoItem.getCode() != 0) {
                return checkIsHaveSynchroInfoItem;
            }
        }
        // 检查待同步的信息项
        ResultEntity checkSyncInfoItem = checkSyncInfoItem(metadataEntityInfoItemList);
        if (checkSyncInfoItem.getCode() != 0) {
            return checkSyncInfoItem;
        }
        return ResultEntity.successMessage(null);
    }

    private ResultEntity createTable (DataStructProvider dataStructProvider, MetadataEntityPO entityNew, String tokenId, List<MetadataEntityInfoItemPO> tempInfoItemCol, String dataBaseType, MetadataEntityPO entity, Boolean tableIsExists) {
        IDataResource dataResourceManager = ServiceUtil.getDataResourceManager(getDefaultCode(), IDataResource.class);
        // A missing directory makes the next line throw, which ends in the catch of handleTable.
        MetadataDirectoryVO directoryVO = (MetadataDirectoryVO) dataResourceManager.getMetadataDirectoryById(entity.getDirectoryId(), tokenId, getDefaultCode(), entity.getDataCategory()).getObj();
        // 拷贝表不用去校验是否存在命名类似的表
        if (!DCConst.MetadataDirectoryType.COPY_TABLE.equals(directoryVO.getDirectoryType())) {
            // 是否存在命名类似的表
            ResultEntity<Boolean> checkResult = historyTableManager.checkHistoryTableName(dataStructProvider, entityNew.getEntityTableName(), getDefaultCode(), DCConst.TableType.DATATABLE);
            if (checkResult.getCode() != 0) {
                return checkResult;
            }
        }
        // 根据目录类型判断是拷贝表还是数据表
        ResultEntity<Boolean> createTableForSysToDbRet = null;
        // Copy-table directories pass their directory id to the table creation; all others pass
        // null.
        if (directoryVO.getDirectoryType().equals(DCConst.MetadataDirectoryType.COPY_TABLE)) {
            createTableForSysToDbRet = createTableForSysToDb(tempInfoItemCol, getDefaultCode(), dataBaseType, dataStructProvider, entity, tokenId, directoryVO.getDirectoryId());
        } else {
            createTableForSysToDbRet = createTableForSysToDb(tempInfoItemCol, getDefaultCode(), dataBaseType, dataStructProvider, entity, tokenId, null);
        }
        if (!createTableForSysToDbRet.getCode().equals(0)) {
            // 返回创建数据库表的错误code与message
            return createTableForSysToDbRet;
        }
        // Reassigning the parameter does not change the caller's variable; the value only decides
        // the return below.
        tableIsExists = createTableForSysToDbRet.getObj();
        // 若创建数据库表失败，则直接返回
        if (!tableIsExists) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getMessage(), false);
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * 修改表行列操作
     *
     * @param tempInfoItemCol     待同步的信息项项列表
     * @param tableStructInfoDTO  表结构及字段列表信息
     * @param dataStructProvider  数据源提供者
     * @param entity              实体信息
     * @param dataSourceDTO       数据源信息
     * @param platCode            平台类型
     * @param tokenId             用户tokenId
     * @param sendInfoItemIdList  发送信息项id列表
     * @param isResource          是否资源
     * @return ResultEntity<Map < String, Object>> statusCode=0: {
     * <p>
     * fieldList：List<String>,  添加新列后的字段列表
     * <p>
     * createPKDBID：Boolean,  是否创建了主键
     * <p>
     * sbMsg：StringBuilder  异常信息
     * <p>
     * }
     */
    @Override
    public ResultEntity<Map<String, Object>> updateDataSyncTable (List<MetadataEntityInfoItemPO> tempInfoItemCol, TableStructInfoDTO tableStructInfoDTO, DataStructProvider dataStructProvider, MetadataEntityPO entity, DataSourceDTO dataSourceDTO, String platCode, String tokenId, List<Long> sendInfoItemIdList, Integer isResource) {
        Map<String, Object> result = new HashMap<>();
        Boolean createPKDBID = false;
        // 操作字段异常信息
        StringBuilder sbMsg = new StringBuilder();
        // 表字段列表
        List<String> fieldList = tableStructInfoDTO.getFieldList();
        // 获取表的列和字段类型键值对
        Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
        List<String> errorFields = new ArrayList<>();
        // Each item runs in its own try, so one bad field does not stop the rest; the method still
        // returns success, and callers must check "sbMsg" for failures.
        for (int i = 0; i < tempInfoItemCol.size(); i++) {
            // 当前信息项
            MetadataEntityInfoItemPO infoItem = tempInfoItemCol.get(i);
            try {
                // 验证字段是否有效
                if (!checkIsValidInfoItem(infoItem, isResource, tokenId)) {
                    throw new Exception("无效的字段，请检查是否配置数据类型和物理字段名称！");
                }
                // Items without a data item id are skipped silently: no column work, no sync
                // count, and they are not added to sendInfoItemIdList.
                if (infoItem.getDataItemId() != null) {
                    // 根据数据项id查询数据项信息
                    MetadataEntityDataItemVO dataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(infoItem.getDataItemId(), getDefaultCode(), tokenId).getObj();
                    // 使用信息项设置的物理字段名称
                    String dataItemName = infoItem.getDataItemName();

                    // The data item takes the info item's physical column name, so the column is
                    // named after the info item. A null lookup result throws here and counts as
                    // this field's failure.
                    dataItemVO.setDataItemName(dataItemName);
                    // 新增字段
                    if (!tableStructInfoDTO.getTableStruct().containsKey(dataItemName.toLowerCase())) {
                        // 判断当前字段是否为DBID
                        boolean isDBID = false;
                        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(infoItem.getDataItemName())) {
                            // Set only when DBID is newly added as a column; an existing DBID
                            // column leaves it false.
                            createPKDBID = true;
                            isDBID = true;
                        }
                        IInfoItemSync infoItemSyncManager = ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class);
                        String columnType = infoItemSyncManager.getDBColumnType(dataSourceDTO.getType(),
                                dataItemVO.getDataType(), platCode, tokenId);
                        if (isDBID) {
                            columnType = getPrimaryKeyType(dataSourceDTO.getType(), columnType);
                        }
                        // 创建列
                        Boolean isAdd = dataStructProvider.createColumn(entity.getEntityTableName(),
                                dataItemName,
                                columnType, dataItemVO.getDataLength(), dataItemVO.getDataScale(),
                                infoItem.getIsRequired() == 1);
                        if (!isAdd) {
                            throw new Exception("创建列sql执行异常");
                        }
                        // This is the list held by tableStructInfoDTO, so adding here also grows
                        // the DTO's field list.
                        fieldList.add(dataItemName);
                    } else {
                        // 修改列
                        // 如果字段名称不等于DBID、删除标识，则修改列
                        if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(infoItem.getDataItemName()) &&
                                !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).equalsIgnoreCase(infoItem.getDataItemName())) {
                            String dataType = getColumnType(tableStruct, dataItemVO, dataSourceDTO, entity, platCode, tokenId);
                            // The nullability argument is the inverse of the required flag: 0 when
                            // required, 1 otherwise.
                            Boolean isAlter = alterColumn(infoItem, dataItemVO, dataType, infoItem.getIsRequired() == 1 ? 0 : 1, dataStructProvider, entity, isResource, tokenId);
                            if (!isAlter) {
                                throw new Exception("修改列sql执行异常");
                            }
                        }
                    }
                    // 记录信息项同步次数
                    addSyncInstanceCount(infoItem, tokenId);
                    // 添加信息项同步到数据库的列表
                    sendInfoItemIdList.add(infoItem.getInfoItemId());
                    // 修改信息项备注
                    if (!setDBFieldDesc(tableStructInfoDTO, infoItem, dataStructProvider, entity.getEntityTableName(), platCode, tokenId)) {
                        throw new Exception("修改列sql备注执行异常");
                    }
                }
            } catch (Exception ex) {
                errorFields.add(infoItem.getInfoItemName());
                String msg = "同步字段【" + infoItem.getInfoItemName() + "】到数据库失败" +
                        (org.springframework.util.StringUtils.hasText(ex.getMessage()) ? "，原因：" + ex.getMessage() : "同步到数据库失败");
                logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), msg, platCode, tokenId);
            }
        }

        if (!errorFields.isEmpty()) {
            // A "Manage" platform code, in any case, labels the failures as info items; any other
            // code labels them as fields.
            sbMsg.append("Manage".equalsIgnoreCase(platCode) ? "信息项" : "字段");
            sbMsg.append("【" + String.join(",", errorFields) + "】同步失败");
        }
        result.put("fieldList", fieldList);
        result.put("createPKDBID", createPKDBID);
        result.put("sbMsg", sbMsg);
        return ResultEntity.successMessage(result);
    }

}
