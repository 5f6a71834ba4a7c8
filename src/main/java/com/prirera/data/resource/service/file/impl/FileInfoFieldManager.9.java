package com.prirera.data.resource.service.file.impl;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataTypeParamDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.FromDbSyncFileFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.service.file.IFileInfoField;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 文件信息项Manager
 **/
@RefreshScope
public abstract class FileInfoFieldManager implements IFileInfoField, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    private HistoryTableManager historyTableManager;

    /**
     * Creates the columns that are absent from the table and alters the existing ones, except the
     * ID and IS_DELETE system fields. The result holds "fieldList", the same list object taken
     * from tableStructInfoDTO, and "sbMsg", which is empty when every field succeeded.
     */
    private Map<String, Object> updateFileFieldToDB(List<FileInfoFieldPO> fileInfoFieldPOList,
                                                   TableStructInfoDTO tableStructInfoDTO,
                                                   DataStructProvider dataStructProvider,
                                                   FileInfoTablePO fileInfoTable,
                                                   DataSourceDTO dataSourceDTO, String platCode, String tokenId) {
        Map<String, Object> result = new HashMap<>();
        StringBuilder sbMsg = new StringBuilder();
        List<String> fieldList = tableStructInfoDTO.getFieldList();
        /* 数据库表结构 */
        Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
        List<String> errorFields = new ArrayList<>();
        for (FileInfoFieldPO item : fileInfoFieldPOList) {
            try {
                String dataItemName = item.getFieldName();
                // The table structure is looked up by the lower-cased field name. A field whose
                // lower-cased name is not a key is treated as absent, so its column is created
                // instead of altered.
                if (!tableStructInfoDTO.getTableStruct().containsKey(dataItemName.toLowerCase())) {
                    /* 表中不存在，增加 */
                    String columnType = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).getDBColumnType(dataSourceDTO.getType(), item.getFieldType(), platCode,
                            tokenId);
                    // The field name is added to fieldList only after the column is created, so
                    // the returned list holds existing and newly created columns only.
                    Boolean isAdd = dataStructProvider.createColumn(fileInfoTable.getFileTableName(), dataItemName,
                            columnType, item.getFieldLength(), item.getFieldScale(),
                            item.getIsRequired() == 1);
                    if (!isAdd) {
                        throw new Exception("创建列sql执行异常");
                    }
                    /* 同步到数据库结构 */
                    fieldList.add(dataItemName);
                } else if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(dataItemName) &&
                        !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).equalsIgnoreCase(dataItemName)) {
                    /* 已经存在表中的字段修改 */
                    String dataType = getColumnType(tableStruct, item, dataSourceDTO.getType(), platCode, tokenId);
                    MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
                    metadataFieldVO.setDataItemName(item.getFieldName());
                    metadataFieldVO.setIsPrimaryKey(item.getIsPrimaryKey());
                    String schemaName = dataStructProvider.currentDataSource.getDbName();
                    // For SQL Server and DM the schema name replaces the database name as the
                    // qualifier for the alter.
                    if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("sqlserver")
                            || dataStructProvider.currentDataSource.getType().equalsIgnoreCase("dm"))
                        schemaName = dataStructProvider.currentDataSource.getDbSchema();
                    // The nullable flag is inverted here: a required field (isRequired 1) passes
                    // 0, anything else passes 1. A null length or scale is sent as 0.
                    Boolean isAlter = dataStructProvider.alterColumn(schemaName
                            , fileInfoTable.getFileTableName(), item.getFieldLength() == null ? 0 : item.getFieldLength(),
                            item.getFieldScale() == null ? 0 : item.getFieldScale(),
                            dataType, item.getIsRequired() == 1 ? 0 : 1, metadataFieldVO);
                    if (!isAlter) {
                        throw new Exception("修改列sql执行异常");
                    }
                }
                // The ID system field is skipped by the alter branch above but still has its
                // primary key set on every pass, whether its column was just created or already
                // existed.
                if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(item.getFieldName())) {
                    dataStructProvider.setTablePK(fileInfoTable.getFileTableName(), item.getFieldName());
                }
                // Descriptions are set one field at a time, as a one-element list. A failed
                // comment update then marks only this field as failed.
                if (!setDBFieldDesc(tableStructInfoDTO, Arrays.asList(item), dataStructProvider, fileInfoTable.getFileTableName(), platCode, tokenId)) {
                    throw new Exception("修改列sql备注执行异常");
                }
            } catch (Exception ex) {
                // A failure in any step is recorded and logged, and the loop goes on with the next
                // field. One bad field does not stop the rest.
                errorFields.add(item.getFieldName());
                // The exception text is added as the reason only when it has text; otherwise a
                // generic suffix is used.
                String msg = "同步字段【" + item.getFieldName() + "】到数据库失败" + (StringUtils.hasText(ex.getMessage()) ? "，原因：" + ex.getMessage() : "同步到数据库失败");
                logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), msg, platCode, tokenId);
            }
        }

        if (!errorFields.isEmpty()) {
            sbMsg.append("文件表字段【" + String.join(",", errorFields) + "】同步失败");
        }

        result.put("fieldList", fieldList);
        result.put("sbMsg", sbMsg);

        return result;
    }


    /***
     * 更新表字段
     * @param fileInfoField
     * @param dataType 数据类型
     * @param isNullType 操作类型 0 不为空 1 为空
     * @param dataStructProvider
     * @param fileInfoTable
     */
    public boolean alterColumn(FileInfoFieldPO fileInfoField, String dataType, int isNullType, DataStructProvider dataStructProvider,
                               FileInfoTablePO fileInfoTable) throws Exception {
        // A null length or scale is passed as 0.
        int dataLength = fileInfoField.getFieldLength() != null ? fileInfoField.getFieldLength() : 0;
        int dataScale = fileInfoField.getFieldScale() != null ? fileInfoField.getFieldScale() : 0;
        // isNullType 0 is passed as true. The last argument tells whether the field is the ID
        // system field.
        return dataStructProvider.alterColumn(fileInfoTable.getFileTableName(), dataLength, dataScale, dataType, isNullType == 0,
                fileInfoField.getFieldName(), SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fileInfoField.getFieldName()));
    }


    /**
     * 文件信息项成功消息
     *
     * @param fileInfoFieldPOList
     * @param entity
     * @param platCode
     * @param tokenId
     */
    private void syncFileFieldSuccessMsg(List<FileInfoFieldPO> fileInfoFieldPOList, FileInfoTablePO entity,
                                         String platCode, String tokenId) {
        List<String> infoItemNames = new ArrayList<>();

        for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
            infoItemNames.add(fileInfoFieldPO.getFieldName());
        }

        // Names are joined with "、" for the success log.
        String str = org.apache.commons.lang3.StringUtils.join(infoItemNames, "、");
        logSystemInfo("同步文件表【" + entity.getFileTableName() + "】中的字段【" + str + "】到数据库成功", platCode,
                tokenId);
    }

    /**
     * Reads the table's columns from the database, adds any missing system columns, and merges the
     * columns into the stored field records. Then it logs the sync and writes a history record. A
     * failed data source or provider lookup returns its error unchanged.
     */
    public ResultEntity<Boolean> fromDbSyncFileField(FromDbSyncFileFieldDTO fromDbSyncDTO, String platCode, String tokenId) {
        Long userId = fromDbSyncDTO.getUserId();
        Long organizationId = fromDbSyncDTO.getOrganizationId();
        ResultEntity getDataSourcePORet = getDataSourcePO(platCode, fromDbSyncDTO.getDataSourceId(), tokenId);
        if (!getDataSourcePORet.getCode().equals(0)) {
            return getDataSourcePORet;
        }
        DataSourceDTO dataSourceDTO = (DataSourceDTO) getDataSourcePORet.getObj();
        List<DBColumnDTO> dt = null;
        String entityName = "";
        FileInfoTablePO fileInfoTable = ((IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class))
                .getFileTableById(fromDbSyncDTO.getFileTableId());

        if (fileInfoTable == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);

        }

        List<FileInfoFieldPO> fileInfoFieldList = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class))
                .selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId());
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider
                .getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        entityName = fileInfoTable.getFileTableName();
        Map<String, Object> syncRet = getDBColumnListBySync(platCode, fileInfoTable, dataStructProvider, tokenId, fileInfoFieldList);
        dt = (List<DBColumnDTO>) syncRet.get("dt");

        handleMissingSysField(fileInfoTable.getFileTableId(), dt, tokenId, dataStructProvider, fileInfoTable.getFileTableName());

        // The columns are read again after handleMissingSysField so that dt also lists the system
        // columns it has just created. Otherwise those columns would be missing from the
        // conversion and primary-key check below.
        dt = (List<DBColumnDTO>) getDBColumnListBySync(platCode, fileInfoTable, dataStructProvider, tokenId, fileInfoFieldList).get("dt");

        Map<String, Object> getColumnsRet = getColumnsByDBColumns(dt, userId, organizationId);
        int noPKCount = (Integer) getColumnsRet.get("noPKCount");
        List<FileInfoFieldPO> dtColumns = (List<FileInfoFieldPO>) getColumnsRet.get("dtColumns");
        Map<String, Integer> columnPkMap = (Map<String, Integer>) getColumnsRet.get("columnPkMap");

        // A noPKCount of zero is taken to mean the table has no primary key. The sync stops here,
        // before any field record is written.
        if (noPKCount == 0) {
            /* 表中没有主键 */
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_PRIMARY_KEY_NO_SYNC.getCode(),
                    "【" + fileInfoTable.getFileTableName() + "】表中没有主键,不能同步.");
        }
        handFileFieldBySync(dtColumns, fileInfoFieldList, dataSourceDTO, fileInfoTable, platCode, tokenId, columnPkMap);
        // The sync is logged only when the database returned at least one column.
        if (dt != null && !dt.isEmpty()) {
            logSystemInfo("从数据库同步 文件表【" + entityName + "】从数据库同步", platCode,
                    tokenId);
        }
        /*向文件表历史表插入数据*/
        historyTableManager.saveHistoryTableForFileTable(dataStructProvider, fileInfoTable.getFileTableId(), fileInfoTable.getFileTableName(), getDefaultCode(), tokenId);

        return ResultEntity.successMessage(true);
    }

    /**
     * Compares the stored system fields (isSystem TRUE) with the live columns, ignoring case, and
     * creates the columns that are missing. Failures are only logged; the caller is not told.
     */
    private void handleMissingSysField(Long fileTableId, List<DBColumnDTO> dt, String tokenId, DataStructProvider dataStructProvider, String tableName) {
        List<FileInfoFieldPO> fileInfoFieldList = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class))
                .selectFileInfoFieldsByFileTableId(fileTableId);

        fileInfoFieldList = fileInfoFieldList.stream().filter(s -> DCConst.TRUE.equals(s.getIsSystem())).collect(Collectors.toList());
        /* 缺失的文件系统字段集合 */
        List<FileInfoFieldPO> missingFileInfoFieldList = new ArrayList<>();
        for (FileInfoFieldPO fileInfoField : fileInfoFieldList) {
            boolean isExist = false;
            for (DBColumnDTO column : dt) {
                if (column.getColumnName().equalsIgnoreCase(fileInfoField.getFieldName())) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                missingFileInfoFieldList.add(fileInfoField);
            }
        }

        for (FileInfoFieldPO fileInfoField : missingFileInfoFieldList) {
            try {
                // The default code is passed where other callers pass the platform code.
                String columnType = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class))
                        .getDBColumnType(dataStructProvider.getDbType(), fileInfoField.getFieldType(), getDefaultCode(), tokenId);

                Boolean isAdd = dataStructProvider.createColumn(tableName, fileInfoField.getFieldName(),
                        columnType, fileInfoField.getFieldLength(), fileInfoField.getFieldScale(),
                        fileInfoField.getIsRequired() == 1);
                if (!isAdd) {
                    LogHelper.error("文件信息表-同步到数据库，创建列失败表【" + tableName + "】字段【" + fileInfoField.getFieldName() + "】");
                }
            } catch (Exception e) {
                LogHelper.error("文件信息表-同步到数据库-内置字段失败：" + ExceptionUtil.getStackTraceMsg(e));
            }
        }
    }

    /**
     * Matches each database column to a stored field by name, ignoring case, then updates that
     * field or inserts a new one. The collected field ids are sent even when the list is empty.
     * Always returns null.
     */
    private String handFileFieldBySync(List<FileInfoFieldPO> dtColumns,
                                       List<FileInfoFieldPO> fileInfoFieldPOList,
                                       DataSourceDTO dataSourceDTO,
                                       FileInfoTablePO fileInfoTable, String platCode, String tokenId, Map<String, Integer> columnPkMap) {

        List<Long> sendFileFieldIdList = new ArrayList<>();
        if (!dtColumns.isEmpty()) {
            for (int x = 0; x < dtColumns.size(); x++) {
                FileInfoFieldPO dtColumn = dtColumns.get(x);

                FileInfoFieldPO curFileInfoField = null;
                if (!CollectionUtils.isEmpty(fileInfoFieldPOList)) {
                    for (FileInfoFieldPO item : fileInfoFieldPOList) {
                        // There is no break here, so if several stored fields match the same name,
                        // the last one wins.
                        if (item.getFieldName() != null && item.getFieldName().equalsIgnoreCase(dtColumn.getFieldName())) {
                            curFileInfoField = item;
                        }
                    }
                }
                MetadataTypeParamDTO metadataTypeParamDTO = new MetadataTypeParamDTO();
                metadataTypeParamDTO.setDbDataTypeName(dtColumn.getFieldType());
                metadataTypeParamDTO.setDbType(dataSourceDTO.getType());
                metadataTypeParamDTO.setLength(dtColumn.getFieldLength());
                metadataTypeParamDTO.setScale(dtColumn.getFieldScale());
                // The metadata type may come back null. The create and update steps then fall back
                // to "String".
                MetadataTypeVO metaDataType = (MetadataTypeVO) dataStandardClient
                        .getMetadataTypeByDbDataTypeName(metadataTypeParamDTO, platCode, tokenId).getObj();

                if (curFileInfoField == null) {
                    /* 本地无此字段 新增 */
                    createFileInfoFieldBySync(dtColumn, metaDataType, platCode,
                            fileInfoTable, columnPkMap, sendFileFieldIdList);
                } else {
                    /* 有，更新 */
                    updateFileInfoFieldBySync(dtColumn, metaDataType, platCode, curFileInfoField
                            , sendFileFieldIdList);
                }
            }
        }
        sendSyncInformationToDBMsg(sendFileFieldIdList, tokenId, fileInfoTable.getFileTableId());
        return null;
    }

    /**
     * Overwrites the stored field's scale, length, description and required flag with the database
     * values, and marks the field active.
     */
    private void updateFileInfoFieldBySync(FileInfoFieldPO dtColumn, MetadataTypeVO metaDataType, String platCode,
                                           FileInfoFieldPO curFileInfoField, List<Long> sendInfoItemIdList) {
        curFileInfoField.setFieldScale(dtColumn.getFieldScale());
        curFileInfoField.setFieldLength(dtColumn.getFieldLength());
        curFileInfoField.setDescription(dtColumn.getDescription());
        if (metaDataType != null) {
            curFileInfoField.setFieldType(metaDataType.getDataTypeName());
        } else {
            curFileInfoField.setFieldType("String");
        }
        curFileInfoField.setIsRequired(dtColumn.getIsRequired());
        curFileInfoField.setFieldStatus(DCConst.TRUE);
        curFileInfoField.setUpdateTime(new Date());
        // This checks the required flag just copied from the database. A column that is not
        // required cannot stay marked as primary key.
        if (DCConst.FALSE.equals(curFileInfoField.getIsRequired())) {
            curFileInfoField.setIsPrimaryKey(DCConst.FALSE);
        }

        ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class))
                .updateFileInfoFieldSelective(curFileInfoField);

        sendInfoItemIdList.add(curFileInfoField.getFieldId());
    }


    /**
     * Builds a new, non-system field record from a database column. It gets a fresh id and is
     * placed after the table's current highest order.
     */
    private void createFileInfoFieldBySync(FileInfoFieldPO dtColumn, MetadataTypeVO metaDataType, String platCode,
                                           FileInfoTablePO fileInfoTable, Map<String, Integer> columnPkMap,
                                           List<Long> sendInfoItemIdList) {
        FileInfoFieldPO newFileInfoFieldPO = new FileInfoFieldPO();
        BeanUtils.copyProperties(dtColumn, newFileInfoFieldPO);
        newFileInfoFieldPO.setFieldId(WorkerId.getNextId(Long.class));
        newFileInfoFieldPO.setFileTableId(fileInfoTable.getFileTableId());
        Integer fileInfoFieldOrderMax = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class))
                .getFileInfoFieldOrderMax(fileInfoTable.getFileTableId());
        // For example, a current maximum order of 7 gives the new field order 8.
        newFileInfoFieldPO.setFieldOrder(fileInfoFieldOrderMax + 1);
        newFileInfoFieldPO.setFieldType(metaDataType != null ? metaDataType.getDataTypeName() : "String");
        // The key lookup uses the column name as it stands, so the case must match the map key. An
        // absent key gives a null primary-key flag.
        newFileInfoFieldPO.setIsPrimaryKey(columnPkMap.get(dtColumn.getFieldName()));
        newFileInfoFieldPO.setCreateTime(new Date());
        newFileInfoFieldPO.setUpdateTime(newFileInfoFieldPO.getCreateTime());
        newFileInfoFieldPO.setIsDelete(DCConst.FALSE);
        newFileInfoFieldPO.setIsSystem(DCConst.FALSE);
        newFileInfoFieldPO.setFieldStatus(DCConst.TRUE);

        ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class)).insertFileInfoField(newFileInfoFieldPO);

        sendInfoItemIdList.add(newFileInfoFieldPO.getFieldId());
    }

    private void removeNoNeedInfoItem(List<FileInfoFieldPO> fileInfoFieldList, String tokenId) {
        if (!CollectionUtils.isEmpty(fileInfoFieldList)) {
            // The loop runs backwards so that removing by index does not skip the element that
            // slides into the freed slot. Fields whose status is TRUE are removed.
            for (int i = fileInfoFieldList.size() - 1; i >= 0; i--) {
                if (DCConst.TRUE.equals(fileInfoFieldList.get(i).getFieldStatus())) {
                    fileInfoFieldList.remove(i);
                }
            }
        }
    }

    /**
     * Only the current column list is read and returned, under the key "dt".
     */
    private Map<String, Object> getDBColumnListBySync(String platCode, FileInfoTablePO fileInfoTable,
                                                      DataStructProvider dataStructProvider, String tokenId,
                                                      List<FileInfoFieldPO> fileInfoFieldList) {
        Map<String, Object> result = new HashMap<>();
        List<DBColumnDTO> dt = dataStructProvider.getEntityDbTableStruct(fileInfoTable.getFileTableName(), null);
        result.put("dt", dt);

        return result;
    }

}
