package com.prirera.data.resource.service.resources.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.resource.file.GetFileFieldsUsageDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteFileFieldsMsg;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.file.FileFieldUsageVO;
import com.prirera.data.center.entity.vo.resource.file.FileTableUsedInterfaceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.DelFileInfoFieldDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.resources.IResFileInfoField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.utils.RabbitMQUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * With refresh scope, the bean is rebuilt on config refresh so that dbType picks up a changed
 * value.
 */
@RefreshScope
public abstract class ResFileInfoFieldManager implements IResFileInfoField, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    DataInterfaceClient dataInterfaceClient;

    //历史表
    @Autowired
    private HistoryTableManager historyTableManager;

    /**
     * Defaults to mysql and is passed to ListDeleteUtil when it builds the delete condition.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * Reports which fields selected by the list-delete condition are used by collection
     * interfaces. The result map holds "used" and "usage".
     */
    public ResultEntity<Map<String, Object>> getFileInfoFieldUsage(DelFileInfoFieldDTO delFileInfoFieldDTO, String tokenId) {
        Map<String, Object> result = new HashMap<>();
        IResourceFileInfoFieldDao fileInfoFieldDao = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        IResourceFileInfoTableDao fileInfoTableDao = (IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        ResFileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(delFileInfoFieldDTO.getFileTableId());
        // A missing or soft-deleted table is reported as unused rather than as an error, unlike
        // delFileInfoField.
        if (fileInfoTablePO == null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            result.put("used", false);
            result.put("usage", new ArrayList<>());
            return ResultEntity.successMessage(result);
        }

        ResultEntity<String> listDeleteWhere = ListDeleteUtil.getListDeleteWhere(delFileInfoFieldDTO, dbType);
        // 语句生成失败，直接返回结果
        if (listDeleteWhere.getCode() != 0) {
            return ResultEntity.errorMessage(listDeleteWhere.getCode(), listDeleteWhere.getMsg());
        }
        String whereSql = listDeleteWhere.getObj();
        // A non-empty condition that does not already start with "and" (in any case) gets " and "
        // in front, so it can follow the DAO's own file table condition. A condition that already
        // starts with "and" is passed unchanged.
        if (!StringUtil.isEmpty(whereSql) && !whereSql.trim().substring(0, 3).equalsIgnoreCase("and")) {
            whereSql = " and " + whereSql;
        }
        List<ResFileInfoFieldPO> delFileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(delFileInfoFieldDTO.getFileTableId(), whereSql);
        List<FileFieldUsageVO> usages = fileInfoFieldUsage(delFileInfoFieldList, delFileInfoFieldDTO.getFileTableId(), tokenId);
        result.put("used", !usages.isEmpty());
        result.put("usage", usages);
        return ResultEntity.successMessage(result);
    }

    /**
     * Same result shape as above, for a field list and entity given directly by the caller.
     */
    public ResultEntity<Map<String, Object>> getFileInfoFieldUsage(GetFileFieldsUsageDTO param, String tokenId) {
        Map<String, Object> result = new HashMap<>();
        List<FileFieldUsageVO> usages = fileInfoFieldUsage(param, tokenId);
        result.put("used", !usages.isEmpty());
        result.put("usage", usages);
        return ResultEntity.successMessage(result);
    }

    public ResultEntity<Boolean> deleteFileFieldsUsage(GetFileFieldsUsageDTO usedInfoDTO, String tokenId) {
        // An empty field list succeeds without calling the interface service.
        if (CollectionUtils.isEmpty(usedInfoDTO.getFileFieldList())) {
            return ResultEntity.successMessage(true);
        }
        List<Long> ids = usedInfoDTO.getFileFieldList().stream().map(GetFileFieldsUsageDTO.FileFieldInfo::getFieldId).collect(Collectors.toList());
        // Removes the given field ids from the "Collection" interface configs of the entity and
        // file table.
        dataInterfaceClient.removeFileFieldsInInterfaceConfig(usedInfoDTO.getEntityId(), usedInfoDTO.getFileTableId(), "Collection", tokenId, ids);
        return ResultEntity.successMessage(true);
    }

    /**
     * Resolves the entity of the file table and checks the given fields against its interfaces.
     */
    private List<FileFieldUsageVO> fileInfoFieldUsage(List<ResFileInfoFieldPO> delFileInfoFieldList, Long fileTableId, String tokenId) {

        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
        List<MetadataDirectoryPO> metadataDirectoryPOS = metadataDao.selectDirectoryListByFileTableId(fileTableId);
        if (CollectionUtils.isEmpty(metadataDirectoryPOS)) {
            return new ArrayList<>();
        }

        // Only the first directory and its first entity are used. With no directory or no entity,
        // the table counts as unused by any interface.
        List<MetadataEntityPO> metadataEntityList = metadataDao.selectMetadataEntityByDirectoryId(metadataDirectoryPOS.get(0).getDirectoryId());
        if (CollectionUtils.isEmpty(metadataEntityList)) {
            return new ArrayList<>();
        }
        Long entityId = metadataEntityList.get(0).getEntityId();
        GetFileFieldsUsageDTO param = new GetFileFieldsUsageDTO();
        param.setEntityId(entityId);
        param.setFileTableId(fileTableId);
        param.setFileFieldList(delFileInfoFieldList.stream().map(item -> new GetFileFieldsUsageDTO.FileFieldInfo(item.getFieldId(), item.getFieldCnName(), item.getFieldName(), item.getFieldStatus())).collect(Collectors.toList()));
        return fileInfoFieldUsage(param, tokenId);
    }

    private List<FileFieldUsageVO> fileInfoFieldUsage(GetFileFieldsUsageDTO param, String tokenId) {
        List<FileFieldUsageVO> returnList = new ArrayList<>();
        // An empty or missing interface list means no field is used.
        List<FileTableUsedInterfaceVO> fileTableUsedInterfaceVOS = (List<FileTableUsedInterfaceVO>) dataInterfaceClient.fileTableUsedInterface(param.getEntityId(), param.getFileTableId(), DCConst.TRUE, "Collection", tokenId).getObj();
        if (CollectionUtils.isEmpty(fileTableUsedInterfaceVOS)) {
            return returnList;
        }
        for (GetFileFieldsUsageDTO.FileFieldInfo fileFieldInfo : param.getFileFieldList()) {
            FileFieldUsageVO fileFieldUsageVO = new FileFieldUsageVO();
            fileFieldUsageVO.setFieldId(fileFieldInfo.getFieldId());
            fileFieldUsageVO.setFieldName(fileFieldInfo.getFieldName());
            fileFieldUsageVO.setFieldCnName(fileFieldInfo.getFieldCnName());
            for (FileTableUsedInterfaceVO item : fileTableUsedInterfaceVOS) {
                // A field counts as used by an interface when its field id equals the id of one of
                // the interface's properties.
                if (!CollectionUtils.isEmpty(item.getPropertyVOList()) && item.getPropertyVOList().stream().anyMatch(p -> fileFieldInfo.getFieldId().equals(p.getId()))) {
                    FileTableUsedInterfaceVO usedInterfaceVOTemp = new FileTableUsedInterfaceVO();
                    // The interface is copied and the copy's property list is cleared, so each
                    // usage entry carries no property list. The shared item stays intact for the
                    // remaining fields.
                    BeanUtils.copyProperties(item, usedInterfaceVOTemp);
                    usedInterfaceVOTemp.setPropertyVOList(null);
                    fileFieldUsageVO.getCollectionInterface().add(usedInterfaceVOTemp);
                }
            }
            // Fields that no interface uses are left out, so "used" is true only when at least one
            // field matched.
            if (fileFieldUsageVO.getCollectionInterface().size() > 0) {
                returnList.add(fileFieldUsageVO);
            }
        }
        return returnList;
    }

    /**
     * 删除文件信息表字段，若是删除指定属性则需要传入tableId，根据tableName来删除表中相应的字段
     */
    @Override
    public ResultEntity<Map> delFileInfoField(DelFileInfoFieldDTO delFileInfoFieldDTO, String tokenId) {
        IResourceFileInfoFieldDao fileInfoFieldDao = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        IResourceFileInfoTableDao fileInfoTableDao = (IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        ResFileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(delFileInfoFieldDTO.getFileTableId());
        if (fileInfoTablePO == null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
        }

        StringBuilder logMsg = new StringBuilder();
        ResultEntity<String> listDeleteWhere = ListDeleteUtil.getListDeleteWhere(delFileInfoFieldDTO, dbType);
        // 语句生成失败，直接返回结果
        if (listDeleteWhere.getCode() != 0) {
            return ResultEntity.errorMessage(listDeleteWhere.getCode(), listDeleteWhere.getMsg());
        }
        List<Long> delIds = fileInfoFieldDao.getDelIds(delFileInfoFieldDTO.getFileTableId(), listDeleteWhere.getObj());
        List<String> successList = new ArrayList<>(delIds.size()), failedList = new ArrayList<>();
        StringBuilder deletePrimaryKeyLog = new StringBuilder();
        // Collects the ids of the fields that were actually deleted, for the interface config
        // message.
        DeleteFileFieldsMsg deleteFileFieldsMsg = new DeleteFileFieldsMsg(delFileInfoFieldDTO.getFileTableId(), getDefaultCode(), tokenId);
        // These stay null when the table has no data source. In that case only metadata rows are
        // deleted and no column is dropped.
        DataStructProvider dataStructProvider = null;
        DataSourceVO dataSourceVO = null;

        try {
            // 如果存在数据源
            if (fileInfoTablePO.getDataSourceId() != null) {
                // A missing or soft-deleted data source stops the request before any field is
                // deleted.
                dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), tokenId).getObj();
                if (dataSourceVO == null || DCConst.TRUE.equals(dataSourceVO.getIsDelete())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getMessage());
                }
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
                }
                dataStructProvider = (DataStructProvider) getDataBaseProviderRet.getObj();
            }
            for (Long fieldId : delIds) {
                ResFileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(fieldId);
                // Missing, already deleted and system fields are skipped, and they appear in
                // neither the success list nor the failed list.
                if (fileInfoFieldPO == null || DCConst.TRUE.equals(fileInfoFieldPO.getIsDelete()) || DCConst.TRUE.equals(fileInfoFieldPO.getIsSystem())) {
                    continue;
                }
                // Primary key fields are never deleted. They are added to the failed list and
                // logged separately from the successful deletions.
                if (DCConst.TRUE.equals(fileInfoFieldPO.getIsPrimaryKey())) {
                    joinLogStr(failedList, fileInfoFieldPO, logMsg, deletePrimaryKeyLog, fileInfoTablePO);
                    continue;
                }
                // The physical column is dropped only after the metadata row is deleted, and only
                // when isExistDataColumn reports false. A column that reports data stays in the
                // database while its metadata row is gone.
                if (fileInfoFieldDao.deleteFileInfoField(fieldId) > 0) {
                    if (dataStructProvider != null && !checkInfoItemExistData(fileInfoFieldPO.getFieldName(), dataStructProvider, fileInfoTablePO.getFileTableName())) {
                        dataStructProvider.deleteField(fileInfoFieldPO.getFieldName(), fileInfoTablePO.getFileTableName());
                        // When history is enabled for file tables, the same column is also dropped
                        // from the table named with the "_history" suffix.
                        if (historyTableManager.getEnableHistory(getDefaultCode(), DCConst.TableType.FILETABLE)) {
                            dataStructProvider.deleteField(fileInfoFieldPO.getFieldName(), fileInfoTablePO.getFileTableName() + "_history");
                        }
                    }
                    // Related standard and dictionary cleanup runs only after the metadata row was
                    // actually deleted.
                    handleFileInfoFieldDeleteRelateOperation(fileInfoFieldPO, tokenId);
                    successList.add(String.valueOf(fieldId));
                    deleteFileFieldsMsg.getFileFieldMsgList().add(new DeleteFileFieldsMsg.FileFieldMsg(fieldId));
                    // The first deleted field starts the message with the table name. Later ones
                    // are appended as "、【name】", e.g. 【A】、【B】.
                    if (logMsg.length() == 0) {
                        logMsg.append("删除文件信息表字段 ").append("文件信息表【").append(fileInfoTablePO.getFileTableCnName()).append("】中删除字段【").append(fileInfoFieldPO.getFieldCnName()).append("】");
                    } else {
                        logMsg.append("、【").append(fileInfoFieldPO.getFieldCnName()).append("】");
                    }
                } else {
                    failedList.add(String.valueOf(fieldId));
                }
            }

            //处理历史表
            if (dataStructProvider != null) {
                // Runs once after all fields are handled, and only when a data source exists.
                syncHistoryTableForFileTable(dataStructProvider, fileInfoTablePO.getFileTableId(), fileInfoTablePO.getFileTableName(), getDefaultCode(), tokenId);
            }

        } catch (Exception e) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "删除文件信息字段出错, 数据源操作失败！文件表名称：" + fileInfoTablePO.getFileTableCnName(), getDefaultCode(), tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getMessage());
        }

        addLog(logMsg, deletePrimaryKeyLog, tokenId, dataSourceVO);
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("successList", successList);
        returnMap.put("failedList", failedList);

        // Published whenever the table maps to an entity, regardless of how many fields were
        // deleted.
        deleteInterfaceConfig(deleteFileFieldsMsg);

        // The message is filled with the success count, then the failed count, e.g. 3 and 1.
        String delMsg = String.format(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getMessage(), successList.size(), failedList.size());
        // Any failure, including a primary key field, turns the result into an error code. Both
        // lists are still returned.
        if (failedList.size() > 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), delMsg, returnMap);
        }
        return ResultEntity.successMessage(delMsg, returnMap);
    }

    /**
     * 处理删除文件信息表字段时，一些其他的关联操作
     */
    private void handleFileInfoFieldDeleteRelateOperation(ResFileInfoFieldPO fileInfoFieldPO, String tokenId) {
        //非空判断
        if (fileInfoFieldPO.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(fileInfoFieldPO.getDataItemId(), getDefaultCode(), tokenId).getObj();
            if (metadataEntityDataItemVO != null) {
                // For a non-referencing field the entity data item itself is removed. For a
                // referencing field only the instance count is lowered. Other flag values change
                // nothing.
                if (DCConst.FALSE.equals(fileInfoFieldPO.getIsReference())) {
                    //未引用标准，删除已存在的实体属性
                    List<Long> dataItemIds = new ArrayList<>();
                    dataItemIds.add(metadataEntityDataItemVO.getDataItemId());
                    dataStandardClient.deleteMetadataEntityDataItemByIds(dataItemIds, getDefaultCode(), tokenId);
                } else if (DCConst.TRUE.equals(fileInfoFieldPO.getIsReference())) {
                    //标准实例化数量（标准实例化数量-1）
                    dataStandardClient.updateInstanceCount(metadataEntityDataItemVO.getDataItemId(), false, getDefaultCode(), tokenId);
                    //标准同步实例化数量（标准同步实例化数量-1）
                    if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                        dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(), false, getDefaultCode(), tokenId);
                    }
                }

            }
        }


        //字典关联删除
        if (!StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {
            dataStandardClient.deleteRuleInstanceByFieldId(fileInfoFieldPO.getFieldId(), getDefaultCode(), tokenId);
        }
    }

    // 记录主键字段无法删除的日志
    private void joinLogStr(List<String> failedList, ResFileInfoFieldPO fileInfoFieldPO, StringBuilder logMsg, StringBuilder deletePrimaryKeyLog, ResFileInfoTablePO fileInfoTablePO) {
        failedList.add(fileInfoFieldPO.getFieldId().toString());
        if (deletePrimaryKeyLog.length() == 0) {
            deletePrimaryKeyLog.append("删除文件信息表字段 ").append("文件信息表【").append(fileInfoTablePO.getFileTableCnName()).append("】中删除字段【").append(fileInfoFieldPO.getFieldCnName()).append("】");
        } else {
            deletePrimaryKeyLog.append("、【").append(fileInfoFieldPO.getFieldCnName()).append("】");
        }
    }

    /**
     * 检查当前字段是否存在数据
     */
    private boolean checkInfoItemExistData(String dataItemName, DataStructProvider dataBaseProvider, String tableName) {
        // With no provider, the column counts as holding no data.
        if (dataBaseProvider != null) {
            return dataBaseProvider.isExistDataColumn(tableName, dataItemName);
        }
        return false;
    }

    private void addLog(StringBuilder logMsg, StringBuilder deletePrimaryKeyLog, String tokenId, DataSourceVO dataSourceVO) {
        if (!StringUtils.isEmpty(logMsg.toString())) {
            logSystemInfo(logMsg.toString(), getDefaultCode(), tokenId);
        }
        if (!StringUtils.isEmpty(deletePrimaryKeyLog.toString())) {
            // The reason text is appended to deletePrimaryKeyLog itself, and the data source name
            // follows it directly, when there is one.
            logErrorInfo(null, deletePrimaryKeyLog.append("删除失败，原因：字段是主键，无法删除") + (dataSourceVO == null ? "" : dataSourceVO.getName()), getDefaultCode(), tokenId);
        }
    }

    /**
     * 数据采集接口配置规则中，删除指定文件信息表字段
     */
    private void deleteInterfaceConfig(DeleteFileFieldsMsg deleteFileFieldsMsg) {
        // Uses the same first-directory, first-entity lookup as the usage check. With no entity,
        // nothing is published.
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
        List<MetadataDirectoryPO> metadataDirectoryList = metadataDao.selectDirectoryListByFileTableId(deleteFileFieldsMsg.getFileTableId());
        if (CollectionUtils.isEmpty(metadataDirectoryList)) {
            return;
        }
        List<MetadataEntityPO> metadataEntityList = metadataDao.selectMetadataEntityByDirectoryId(metadataDirectoryList.get(0).getDirectoryId());
        if (CollectionUtils.isEmpty(metadataEntityList)) {
            return;
        }
        deleteFileFieldsMsg.setEntityId(metadataEntityList.get(0).getEntityId());
        RabbitMQUtil.publish("DC.Resource.deleteFileFields", deleteFileFieldsMsg);
    }

}
