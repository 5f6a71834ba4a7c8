package com.prirera.data.resource.service.collectiontool.impl;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.monitor.CollectionDetailDTO;
import com.prirera.data.center.entity.dto.monitor.RecordInterfaceInvokeMsg;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.resource.entity.dto.collectiontool.InformationItemTypeDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertFileTableDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertTableDataDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

/**
 * Refresh scope lets primaryKeyMode be picked up again after a configuration refresh without
 * restarting.
 */
@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection, IManage{

    @Autowired
    private HistoryTableManager historyTableManager;

    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;

    /**
     * 保存数据
     *
     * @param mode               0 追加 1 覆盖
     */
    private ResultEntity saveData(InsertTableDataDTO insertTableDataDTO, Integer mode, List<String> primaryKeyList,
                                  String userName, String tokenId, boolean isChild, List<String> childReferenceFieldList,
                                  Long formTemplateId, String platCode, List<InsertFileTableDTO> fileTableDTOList,
                                  Integer dataResourceCategory, Long userId) {
        // Holds a single DBID key that each saved row overwrites, so after a batch it holds the
        // last row's id.
        Map idMap = new HashMap<>();
        MetadataEntityPO currentMetadataEntity = MetadataManager.selectEntityByEntityId(insertTableDataDTO.getEntityId(),
                dataResourceCategory, platCode, tokenId);
        try {
            DataStructProvider dataStructProvider = getDataStructProvider(tokenId, insertTableDataDTO.getDataSourceId(), platCode);
            List<DBColumnDTO> columnList = dataStructProvider.getEntityDbTableStruct(insertTableDataDTO.getTableName(), null);
            // Decides for the whole batch whether new DBIDs are UUID strings or numeric ids.
            boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
            // A null or empty data list writes nothing and returns success with an empty idMap.
            if (insertTableDataDTO.getTableDataList() != null && insertTableDataDTO.getTableDataList().isEmpty() != true) {
                // Only a mode equal to DCConst.FALSE appends. Any other value, including null,
                // takes the cover path.
                if (DCConst.FALSE.equals(mode)) {
                    appendModeInsertData(insertTableDataDTO, columnList, dataStructProvider, isGuid, idMap, userName,
                            formTemplateId, tokenId, platCode, primaryKeyList, dataResourceCategory, userId);
                } else {
                    coverModeSaveData(insertTableDataDTO, primaryKeyList, userName, tokenId, isChild, childReferenceFieldList,
                            formTemplateId, platCode, dataResourceCategory, userId, idMap, currentMetadataEntity, dataStructProvider, columnList, isGuid);
                }
            }
        } catch (Exception e) {
            // Any exception from either mode ends up here and becomes an error result. Child
            // tables get their own status code.
            LogHelper.error(String.format("数据填报表【%s】报错", currentMetadataEntity.getEntityTableName()), ExceptionUtil.getStackTraceMsg(e));
            if (isChild) {
                return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_SAVE_THE_DATA_FILLING_CHILD_TABLE_FAILED.getCode()),
                        String.format("数据填报子表【%s】报错", currentMetadataEntity.getEntityTableName()));
            } else {
                return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_SAVE_THE_DATA_FILLING_TABLE_FAILED.getCode()),
                        String.format("数据填报表【%s】报错", currentMetadataEntity.getEntityTableName()));
            }
        }
        return ResultEntity.successMessage(idMap);
    }

    private void coverModeSaveData(InsertTableDataDTO insertTableDataDTO, List<String> primaryKeyList, String userName,
                                   String tokenId, boolean isChild, List<String> childReferenceFieldList,
                                   Long formTemplateId, String platCode, Integer dataResourceCategory, Long userId,
                                   Map idMap, MetadataEntityPO currentMetadataEntity, DataStructProvider dataStructProvider,
                                   List<DBColumnDTO> columnList, boolean isGuid) throws Exception{
        //完成字段的添加
        handFieldColumn(insertTableDataDTO.getTableDataList(), columnList);
        // Cover mode treats each row as an upsert keyed by primaryKeyList: it updates when a match
        // exists and inserts otherwise.
        for (Map tableData : insertTableDataDTO.getTableDataList()) {
            //非mysql数据类型转换
            if (dataStructProvider.currentDataSource.getType().equals("mysql") == false) {
                // Non-mysql sources get typed values in the row itself before the where clause and
                // the insert are built.
                processingType(tableData, insertTableDataDTO.getInformationItemList());
            }
            Map updateChildCoverWhereData = null;
            if (isChild && childReferenceFieldList.isEmpty() == false) {
                //获取子表data中的主表关联字段参数
                updateChildCoverWhereData = insertChildCoverWhereData(tableData, childReferenceFieldList, primaryKeyList);
            }
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), new Date(System.currentTimeMillis()));
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), DCConst.FALSE);
            basePutValue(tableData, userName, false, formTemplateId, dataStructProvider.currentDataSource.getType(), userId);
            // Runs after basePutValue(isAdd=false) so the update never overwrites the creation
            // time, creator id or user name. The insert branch below restores them with
            // isAdd=true.
            removeNotUpdate(tableData);
            // The update uses this converted copy. When the source is mysql, tableData itself
            // keeps the values as sent.
            Map tableExecuteData = new HashMap<>();
            tableExecuteData.putAll(tableData);
            processingType(tableExecuteData, insertTableDataDTO.getInformationItemList());
            List<Map<String, Object>> oldDataList = getOldDataListAndUpdate(isChild, insertTableDataDTO.getTableName(), dataStructProvider,
                    tableExecuteData, primaryKeyList, tableData);
            if (CollectionUtils.isEmpty(oldDataList) == true) {
                handFieldColumn(insertTableDataDTO.getTableDataList(), columnList);
                setDbId(isGuid, tableData, idMap);
                basePutValue(tableData, userName, true, formTemplateId, dataStructProvider.currentDataSource.getType(), userId);
                if (isChild) {
                    //子表源数据与需要外边传入的关联字段值的修复
                    processingType(updateChildCoverWhereData, insertTableDataDTO.getInformationItemList());
                    // Parent reference values are applied last, so they overwrite whatever the
                    // child row carried for those fields.
                    tableData.putAll(updateChildCoverWhereData);
                }
                ResultEntity resultEntity = dataStructProvider.executeInsertSql(insertTableDataDTO.getTableName(), tableData);
                // A null result object counts as a failed insert and is turned into an error
                // result by saveData.
                if (resultEntity.getObj() == null) {
                    throw new Exception();
                }
                insertDataSendRecordMsg(formTemplateId != null ? DCConst.TRUE : DCConst.FALSE, false, currentMetadataEntity.getEntityId(), platCode, dataResourceCategory);
                sysAddBaseLog(tableData, insertTableDataDTO.getTableName(), tokenId, platCode);
            } else {
                Map pkData = getPkData(tableData, primaryKeyList);
                for (Map<String, Object> oldData : oldDataList) {
                    sysUpdateBaseLog(oldData, tableData, insertTableDataDTO.getTableName(), pkData, tokenId, platCode);
                    recursionUpdateChildData(oldData, tableData, currentMetadataEntity, platCode, tokenId, dataResourceCategory);
                    // Every pass writes the first matched row's DBID, so the id returned to the
                    // caller is always that of oldDataList's first entry.
                    tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), oldDataList.get(0).get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)));
                }
                idMap.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), oldDataList.get(0).get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)));
            }
            // The history backup runs on the common pool. A failure there never reaches the catch
            // in saveData, and the lambda captures this row's map.
            CompletableFuture.runAsync(() -> historyTableManager.batchBackup(dataStructProvider, insertTableDataDTO.getTableName(),
                    Collections.singletonList(tableData), platCode, tokenId, DCConst.TableType.DATATABLE, primaryKeyList,
                    insertTableDataDTO.getEntityId(), true, dataResourceCategory));
        }
    }

    /**
     * 发送新增数据的统计消息
     */
    private void insertDataSendRecordMsg(Integer isFormFilling, Boolean isFileTable, Long entityId, String platCode, Integer dataCategory) {
        RecordInterfaceInvokeMsg msg = null;
        try {
            msg = RecordInterfaceInvokeMsg.class.newInstance();
        } catch (Exception e) {
        }
        if (DCConst.TRUE.equals(isFormFilling)) {
            msg.setCollectionSource(DCConst.CollectionSource.FORM_FILLING);
        } else {
            msg.setCollectionSource(DCConst.CollectionSource.DATA_EDITING);
        }
        msg.setInsertCount(1);
        List<CollectionDetailDTO> collectionDetails = new ArrayList<>();
        CollectionDetailDTO collectionDetailDTO = new CollectionDetailDTO();
        collectionDetailDTO.setEntityId(entityId);
        collectionDetailDTO.setPlatCode(platCode);
        collectionDetailDTO.setDataCategory(dataCategory);
        collectionDetailDTO.setAddCount(msg.getInsertCount());
        collectionDetails.add(collectionDetailDTO);
        msg.setCollectionDetails(collectionDetails);
        // File tables report to a separate statistics queue. Each call counts exactly one inserted
        // row.
        if (isFileTable) {
            RabbitMQUtil.publish("DC.Statistics.recordFileInvoke", msg);
        } else {
            RabbitMQUtil.publish("DC.Statistics.recordInterfaceInvoke", msg);
        }
    }

    /**
     * Deletions are always reported as data editing, never as form filling.
     */
    private void deleteDataSendRecordMsg(Integer deleteCount, Long entityId, String platCode, Integer dataCategory) {
        RecordInterfaceInvokeMsg msg = null;
        try {
            msg = RecordInterfaceInvokeMsg.class.newInstance();
        } catch (Exception e) {
        }
        msg.setCollectionSource(DCConst.CollectionSource.DATA_EDITING);
        msg.setDeleteCount(deleteCount);
        List<CollectionDetailDTO> collectionDetails = new ArrayList<>();
        CollectionDetailDTO collectionDetailDTO = new CollectionDetailDTO();
        collectionDetailDTO.setEntityId(entityId);
        collectionDetailDTO.setPlatCode(platCode);
        collectionDetailDTO.setDataCategory(dataCategory);
        collectionDetailDTO.setDelCount(msg.getDeleteCount());
        collectionDetails.add(collectionDetailDTO);
        msg.setCollectionDetails(collectionDetails);
        RabbitMQUtil.publish("DC.Statistics.recordInterfaceInvoke", msg);
    }


    /**
     * Strips the fields that record who created a row and when, so an update leaves them as
     * stored.
     */
    private void removeNotUpdate(Map tableData) {
        if (tableData.containsKey(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME))) {
            tableData.remove(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME));
        }
        if (tableData.containsKey(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID))) {
            tableData.remove(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID));
        }
        if (tableData.containsKey(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME))) {
            tableData.remove(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME));
        }
    }

    private void appendModeInsertData(InsertTableDataDTO insertTableDataDTO, List<DBColumnDTO> columnList, DataStructProvider dataStructProvider, Boolean isGuid, Map idMap, String userName, Long formTemplateId, String tokenId, String platCode, List<String> primaryKeyList, Integer dataResourceCategory, Long userId) throws Exception {
        for (Map tableData : insertTableDataDTO.getTableDataList()) {
            //完成字段的添加
            handFieldColumn(insertTableDataDTO.getTableDataList(), columnList);
            //非mysql数据类型转换
            if (dataStructProvider.currentDataSource.getType().equals("mysql") == false) {
                processingType(tableData, insertTableDataDTO.getInformationItemList());
            }
            setDbId(isGuid, tableData, idMap);
            basePutValue(tableData, userName, true, formTemplateId, dataStructProvider.currentDataSource.getType(), userId);
            ResultEntity resultEntity = dataStructProvider.executeInsertSql(insertTableDataDTO.getTableName(), tableData);
            if (resultEntity.getObj() == null) {
                throw new Exception(resultEntity.getMsg());
            }
            // Append mode sends one statistics message per row, with a count of 1.
            insertDataSendRecordMsg(formTemplateId != null ? DCConst.TRUE : DCConst.FALSE, false, insertTableDataDTO.getEntityId(), platCode, dataResourceCategory);
            // Unlike cover mode, the backup here is synchronous, so a failure stops the remaining
            // rows.
            historyTableManager.batchBackup(dataStructProvider, insertTableDataDTO.getTableName(),
                    Collections.singletonList(tableData), platCode, tokenId, DCConst.TableType.DATATABLE, primaryKeyList,
                    insertTableDataDTO.getEntityId(), true, dataResourceCategory);
            sysAddBaseLog(tableData, insertTableDataDTO.getTableName(), tokenId, platCode);
        }
    }

    /**
     * A primary key missing from the row maps to null.
     */
    private Map getPkData(Map<String, Object> tableData, List<String> primaryKeyList) {
        Map pkData = new HashMap<>();
        for (String key : primaryKeyList) {
            pkData.put(key, tableData.get(key));
        }
        return pkData;
    }

    /**
     * Looks up rows by primary key and updates them only if any exist. It returns the rows as they
     * were before the update, so callers can log the differences and cascade to child rows.
     */
    private List<Map<String, Object>> getOldDataListAndUpdate(Boolean isChild, String tableName, DataStructProvider dataStructProvider, Map tableExecuteData, List<String> primaryKeyList, Map<String, Object> tableData) throws Exception {
        List<Map<String, Object>> oldDataList = new ArrayList<>();
        oldDataList = dataStructProvider.selectData(tableName, getWhereSql(primaryKeyList, tableData, true, dataStructProvider.currentDataSource.getType()));
        if (!CollectionUtils.isEmpty(oldDataList)) {
            ResultEntity result = dataStructProvider.executeUpdateSql(tableName, tableExecuteData,
                    getWhereSql(primaryKeyList, tableExecuteData, false, dataStructProvider.currentDataSource.getType()));
            if (result.getObj() == null) {
                throw new Exception();
            }
        }
        return oldDataList;
    }

    /**
     * GUID mode stores a random UUID string. Any other configured mode stores a numeric id from
     * WorkerId.
     */
    private void setDbId(boolean isGuid, Map tableData, Map idMap) {
        if (isGuid) {
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), UUID.randomUUID().toString());
        } else {
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), WorkerId.getNextId(Long.class));
        }
        idMap.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), tableData.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)));
    }

    /**
     * For kingbase every system field key is lower-cased. For other sources the name is used as
     * returned, except IS_DELETE, which reuses an existing key and otherwise falls back to the
     * lower-case form. INTERFACE_ID is null when no form template is given.
     */
    private void basePutValue(Map tableData, String userName, boolean isAdd, Long formTemplateId, String dbType, Long userId) {
        if ("kingbase".equals(dbType)) {
            if (isAdd) {
                tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME).toLowerCase(), new Date(System.currentTimeMillis()));
                tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID).toLowerCase(), userId);
            }
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).toLowerCase(), new Date(System.currentTimeMillis()));
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS).toLowerCase(), DCConst.FALSE);
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME).toLowerCase(), userName);
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).toLowerCase(), 0);
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID).toLowerCase(), formTemplateId);
        } else {
            if (isAdd) {
                tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), new Date(System.currentTimeMillis()));
                tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID), userId);
            }
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), new Date(System.currentTimeMillis()));
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS), DCConst.FALSE);
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME), userName);
            if (tableData.containsKey(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE))) {
                tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), 0);
            } else {
                tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).toLowerCase(), 0);
            }
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID), formTemplateId);
        }
    }

    /**
     * Fields are grouped by declared type and converted in the order Int, Long, Numeric, DateTime.
     * Types outside these four are left untouched. A field listed under two types is converted by
     * each in turn.
     */
    private void processingType(Map<String, Object> tableData, List<InformationItemTypeDTO> informationItemList) {
        if (informationItemList == null || informationItemList.isEmpty()) {
            return;
        }
        List<InformationItemTypeDTO> intInformationItemList = informationItemList.stream().filter((c -> "Int".equals(c.getFieldType()))).collect(Collectors.toList());
        List<InformationItemTypeDTO> longInformationItemList = informationItemList.stream().filter((c -> "Long".equals(c.getFieldType()))).collect(Collectors.toList());
        List<InformationItemTypeDTO> numericInformationItemList = informationItemList.stream().filter((c -> "Numeric".equals(c.getFieldType()))).collect(Collectors.toList());
        List<InformationItemTypeDTO> datetimeInformationItemList = informationItemList.stream().filter((c -> "DateTime".equals(c.getFieldType()))).collect(Collectors.toList());
        if (intInformationItemList != null && !intInformationItemList.isEmpty()) {
            processingType(tableData, intInformationItemList, intInformationItemList.get(0).getFieldType());
        }
        if (longInformationItemList != null && !longInformationItemList.isEmpty()) {
            processingType(tableData, longInformationItemList, longInformationItemList.get(0).getFieldType());
        }
        if (numericInformationItemList != null && !numericInformationItemList.isEmpty()) {
            processingType(tableData, numericInformationItemList, numericInformationItemList.get(0).getFieldType());
        }
        if (datetimeInformationItemList != null && !datetimeInformationItemList.isEmpty()) {
            processingType(tableData, datetimeInformationItemList, datetimeInformationItemList.get(0).getFieldType());
        }
    }

    /**
     * Converts each listed field from its string form. Int and Long use valueOf, so "42" becomes
     * 42, but "42.0" or an empty string throws NumberFormatException and aborts the whole save.
     * Numeric keeps the written scale, so "3.50" becomes a BigDecimal with scale 2. Null values
     * are skipped.
     */
    private void processingType(Map<String, Object> tableData, List<InformationItemTypeDTO> informationItemList, String type) {

        for (InformationItemTypeDTO informationItemTypeDTO : informationItemList) {
            if ("Int".equals(type)) {
                // Replacing the value of a key that already exists is not a structural change to
                // the map, so calling put inside this entrySet loop does not throw
                // ConcurrentModificationException.
                for (Map.Entry<String, Object> m : tableData.entrySet()) {
                    if (m.getKey().equals(informationItemTypeDTO.getFieldName()) && m.getValue() != null) {
                        tableData.put(m.getKey(), Integer.valueOf(m.getValue().toString()));
                    }
                }
            } else if ("Long".equals(type)) {
                for (Map.Entry<String, Object> m : tableData.entrySet()) {
                    if (m.getKey().equals(informationItemTypeDTO.getFieldName()) && m.getValue() != null) {
                        tableData.put(m.getKey(), Long.valueOf(m.getValue().toString()));
                    }
                }
            } else if ("DateTime".equals(type)) {
                for (Map.Entry<String, Object> m : tableData.entrySet()) {
                    if (m.getKey().equals(informationItemTypeDTO.getFieldName()) && m.getValue() != null) {
                        try {
                            // A new formatter is built per value because SimpleDateFormat keeps
                            // parse state and cannot be shared across threads. The text must match
                            // "yyyy-MM-dd HH:mm:ss".
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = sdf.parse(m.getValue().toString());
                            Timestamp timestamp = new Timestamp(date.getTime());
                            tableData.put(m.getKey(), timestamp);
                        } catch (Exception e) {
                            LogHelper.error("转换类型失败");
                        }
                    }
                }
            } else if ("Numeric".equals(type)) {
                for (Map.Entry<String, Object> m : tableData.entrySet()) {
                    if (m.getKey().equals(informationItemTypeDTO.getFieldName()) && m.getValue() != null) {
                        BigDecimal bd = new BigDecimal(m.getValue().toString());
                        tableData.put(m.getKey(), bd);
                    }
                }
            }
        }
    }
}
