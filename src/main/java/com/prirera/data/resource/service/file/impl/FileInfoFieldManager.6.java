package com.prirera.data.resource.service.file.impl;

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
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.file.DelFileInfoFieldDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.service.file.IFileInfoField;
import com.prirera.data.resource.service.history.HistoryTableManager;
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

@RefreshScope
public abstract class FileInfoFieldManager implements IFileInfoField, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    DataInterfaceClient dataInterfaceClient;

    @Autowired
    private HistoryTableManager historyTableManager;

    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * 查询是否已被使用
     *
     * @param delFileInfoFieldDTO
     * @param tokenId
     * @return
     */
    public ResultEntity<Map<String, Object>> getFileInfoFieldUsage(DelFileInfoFieldDTO delFileInfoFieldDTO, String tokenId) {

        Map<String, Object> result = new HashMap<>();

        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(this.getDefaultCode(), IFileInfoFieldDao.class);
        IFileInfoTableDao fileInfoTableDao = ServiceUtil.getFileInfoTableDao(this.getDefaultCode(), IFileInfoTableDao.class);
        FileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(delFileInfoFieldDTO.getFileTableId());
        if (fileInfoTablePO == null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            result.put("used", false);
            result.put("usage", new ArrayList<FileFieldUsageVO>());
            return ResultEntity.successMessage(result);
        }

        ResultEntity<String> listDeleteWhere = ListDeleteUtil.getListDeleteWhere(delFileInfoFieldDTO, this.dbType);
        if (listDeleteWhere.getCode() != 0) {
            return ResultEntity.errorMessage(listDeleteWhere.getCode(), listDeleteWhere.getMsg());
        }
        String whereSql = listDeleteWhere.getObj();
        if (!StringUtil.isEmpty(whereSql) && !whereSql.trim().substring(0, 3).equalsIgnoreCase("and")) {
            whereSql = " and " + whereSql;
        }
        List<FileInfoFieldPO> delFileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(delFileInfoFieldDTO.getFileTableId(), whereSql);
        List<FileFieldUsageVO> usages = fileInfoFieldUsage(delFileInfoFieldList, delFileInfoFieldDTO.getFileTableId(), tokenId);

        result.put("used", !usages.isEmpty());
        result.put("usage", usages);
        return ResultEntity.successMessage(result);
    }

    public ResultEntity<Map<String, Object>> getFileInfoFieldUsage(GetFileFieldsUsageDTO param, String tokenId) {
        Map<String, Object> result = new HashMap<>();
        List<FileFieldUsageVO> usages = fileInfoFieldUsage(param, tokenId);
        result.put("used", !usages.isEmpty());
        result.put("usage", usages);
        return ResultEntity.successMessage(result);
    }

    public ResultEntity<Boolean> deleteFileFieldsUsage(GetFileFieldsUsageDTO usedInfoDTO, String tokenId) {
        if (CollectionUtils.isEmpty(usedInfoDTO.getFileFieldList())) {
            return ResultEntity.successMessage(true);
        }

        List<Long> ids = usedInfoDTO.getFileFieldList().stream().map(GetFileFieldsUsageDTO.FileFieldInfo::getFieldId).collect(Collectors.toList());

        dataInterfaceClient.removeFileFieldsInInterfaceConfig(usedInfoDTO.getEntityId(), usedInfoDTO.getFileTableId(), "Collection", tokenId, ids);
        return ResultEntity.successMessage(true);
    }

    private List<FileFieldUsageVO> fileInfoFieldUsage(List<FileInfoFieldPO> delFileInfoFieldList, Long fileTableId, String tokenId) {
        // 先获取到实体id
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class);
        List<MetadataDirectoryPO> metadataDirectoryPOS = metadataDao.selectDirectoryListByFileTableId(fileTableId);
        if (CollectionUtils.isEmpty(metadataDirectoryPOS)) {
            return new ArrayList<>();
        }
        List<MetadataEntityPO> metadataEntityList = metadataDao.selectMetadataEntityByDirectoryId(metadataDirectoryPOS.get(0).getDirectoryId());
        if (CollectionUtils.isEmpty(metadataEntityList)) {
            return new ArrayList<>();
        }
        Long entityId = metadataEntityList.get(0).getEntityId();
        GetFileFieldsUsageDTO param = new GetFileFieldsUsageDTO();
        param.setEntityId(entityId);
        param.setFileTableId(fileTableId);
        param.setFileFieldList(delFileInfoFieldList.stream()
                .map(item -> new GetFileFieldsUsageDTO.FileFieldInfo(item.getFieldId(), item.getFieldCnName(), item.getFieldName(), item.getFieldStatus()))
                .collect(Collectors.toList()));
        return fileInfoFieldUsage(param, tokenId);
    }

    private List<FileFieldUsageVO> fileInfoFieldUsage(GetFileFieldsUsageDTO param, String tokenId) {
        List<FileFieldUsageVO> returnList = new ArrayList<>();

        List<FileTableUsedInterfaceVO> fileTableUsedInterfaceVOS = dataInterfaceClient.fileTableUsedInterface(param.getEntityId(), param.getFileTableId(),
                DCConst.TRUE, "Collection", tokenId).getObj();

        if (CollectionUtils.isEmpty(fileTableUsedInterfaceVOS)) {
            return returnList;
        }

        for (GetFileFieldsUsageDTO.FileFieldInfo fileFieldInfo : param.getFileFieldList()) {
            FileFieldUsageVO fileFieldUsageVO = new FileFieldUsageVO();
            fileFieldUsageVO.setFieldId(fileFieldInfo.getFieldId());
            fileFieldUsageVO.setFieldName(fileFieldInfo.getFieldName());
            fileFieldUsageVO.setFieldCnName(fileFieldInfo.getFieldCnName());

            for (FileTableUsedInterfaceVO item : fileTableUsedInterfaceVOS) {
                if (!CollectionUtils.isEmpty(item.getPropertyVOList()) && item.getPropertyVOList().stream().anyMatch(p -> fileFieldInfo.getFieldId().equals(p.getId()))) {
                    FileTableUsedInterfaceVO usedInterfaceVOTemp = new FileTableUsedInterfaceVO();
                    BeanUtils.copyProperties(item, usedInterfaceVOTemp);
                    usedInterfaceVOTemp.setPropertyVOList(null);
                    fileFieldUsageVO.getCollectionInterface().add(usedInterfaceVOTemp);
                }
            }

            if (fileFieldUsageVO.getCollectionInterface().size() > 0) {
                returnList.add(fileFieldUsageVO);
            }
        }

        return returnList;
    }

    /**
     * 文件信息表字段删除接口
     *
     * @param delFileInfoFieldDTO
     * @param tokenId
     */
    @Override
    public ResultEntity<Map> delFileInfoField(DelFileInfoFieldDTO delFileInfoFieldDTO, String tokenId) {
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(this.getDefaultCode(), IFileInfoFieldDao.class);
        IFileInfoTableDao fileInfoTableDao = ServiceUtil.getFileInfoTableDao(this.getDefaultCode(), IFileInfoTableDao.class);
        FileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(delFileInfoFieldDTO.getFileTableId());
        if (fileInfoTablePO != null && !DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            StringBuilder logMsg = new StringBuilder();

            ResultEntity<String> listDeleteWhere = ListDeleteUtil.getListDeleteWhere(delFileInfoFieldDTO, this.dbType);
            if (listDeleteWhere.getCode() != 0) {
                return ResultEntity.errorMessage(listDeleteWhere.getCode(), listDeleteWhere.getMsg());
            }

            List<Long> delIds = fileInfoFieldDao.getDelIds(delFileInfoFieldDTO.getFileTableId(), listDeleteWhere.getObj());
            List<String> successList = new ArrayList<>(delIds.size());
            List<String> failedList = new ArrayList<>();

            StringBuilder deletePrimaryKeyLog = new StringBuilder();
            DeleteFileFieldsMsg deleteFileFieldsMsg = new DeleteFileFieldsMsg(delFileInfoFieldDTO.getFileTableId(), this.getDefaultCode(), tokenId);
            DataSourceVO dataSourceVO = null;
            DataStructProvider dataStructProvider = null;
            try {
                // 有数据源时，才需要连接数据源删除字段
                if (fileInfoTablePO.getDataSourceId() != null) {
                    dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), this.getDefaultCode(), tokenId).getObj();
                    if (dataSourceVO == null || DCConst.TRUE.equals(dataSourceVO.getIsDelete())) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getMessage());
                    }
                    DataSourceDTO dataSourceDTO = new DataSourceDTO();
                    BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                    ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                    if (!getDataBaseProviderRet.getCode().equals(0)) {
                        return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
                    }
                    dataStructProvider = getDataBaseProviderRet.getObj();
                }

                for (Long fieldId : delIds) {
                    FileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(fieldId);
                    if (fileInfoFieldPO == null || DCConst.TRUE.equals(fileInfoFieldPO.getIsDelete()) || DCConst.TRUE.equals(fileInfoFieldPO.getIsSystem())) {
                        continue;
                    }

                    if (DCConst.TRUE.equals(fileInfoFieldPO.getIsPrimaryKey())) {
                        joinLogStr(failedList, fileInfoFieldPO, logMsg, deletePrimaryKeyLog, fileInfoTablePO);
                        continue;
                    }
                    if (fileInfoFieldDao.deleteFileInfoField(fieldId) > 0) {
                        // 有数据源时，操作数据库表字段删除
                        if (dataStructProvider != null && !this.checkInfoItemExistData(fileInfoFieldPO.getFieldName(), dataStructProvider, fileInfoTablePO.getFileTableName())) {
                            dataStructProvider.deleteField(fileInfoFieldPO.getFieldName(), fileInfoTablePO.getFileTableName());
                            if (this.historyTableManager.getEnableHistory(this.getDefaultCode(), DCConst.TableType.FILETABLE)) {
                                dataStructProvider.deleteField(fileInfoFieldPO.getFieldName(), fileInfoTablePO.getFileTableName() + "_history");
                            }
                        }
                        this.handleFileInfoFieldDeleteRelateOperation(fileInfoFieldPO, tokenId);

                        successList.add(String.valueOf(fieldId));
                        deleteFileFieldsMsg.getFileFieldMsgList().add(new DeleteFileFieldsMsg.FileFieldMsg(fieldId));
                        if (logMsg.length() == 0) {
                            logMsg.append("删除文件信息表字段 文件信息表【").append(fileInfoTablePO.getFileTableCnName()).append("】中删除字段【").append(fileInfoFieldPO.getFieldCnName()).append("】");
                        } else {
                            logMsg.append("、【").append(fileInfoFieldPO.getFieldCnName()).append("】");
                        }
                    } else {
                        failedList.add(String.valueOf(fieldId));
                    }
                }
                // 有数据源时，同步历史表字段
                if (dataStructProvider != null) {
                    this.syncHistoryTableForFileTable(dataStructProvider, fileInfoTablePO.getFileTableId(), fileInfoTablePO.getFileTableName(), this.getDefaultCode(), tokenId);
                }
            } catch (Exception e) {
                this.logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "删除文件信息字段出错, 数据源操作失败！文件表名称：" + fileInfoTablePO.getFileTableCnName(), this.getDefaultCode(), tokenId);
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getMessage());
            }

            this.addLog(logMsg, deletePrimaryKeyLog, tokenId, dataSourceVO);

            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("successList", successList);
            returnMap.put("failedList", failedList);
            this.deleteInterfaceConfig(deleteFileFieldsMsg);
            String delMsg = String.format(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getMessage(), successList.size(), failedList.size());
            if (failedList.size() > 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), delMsg, returnMap);
            }
            return ResultEntity.successMessage(delMsg, returnMap);
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
    }

    private void handleFileInfoFieldDeleteRelateOperation(FileInfoFieldPO fileInfoFieldPO, String tokenId) {
        // 删除关联的元数据项
        if (fileInfoFieldPO.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(fileInfoFieldPO.getDataItemId(), this.getDefaultCode(), tokenId).getObj();
            if (metadataEntityDataItemVO != null) {
                if (DCConst.FALSE.equals(fileInfoFieldPO.getIsReference())) {
                    List<Long> dataItemIds = new ArrayList<>();
                    dataItemIds.add(metadataEntityDataItemVO.getDataItemId());
                    dataStandardClient.deleteMetadataEntityDataItemByIds(dataItemIds, this.getDefaultCode(), tokenId);
                } else if (DCConst.TRUE.equals(fileInfoFieldPO.getIsReference())) {
                    dataStandardClient.updateInstanceCount(metadataEntityDataItemVO.getDataItemId(), false, this.getDefaultCode(), tokenId);
                    if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                        dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(), false, this.getDefaultCode(), tokenId);
                    }
                }
            }
        }
        // 删除关联的规则实例
        if (!StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {
            dataStandardClient.deleteRuleInstanceByFieldId(fileInfoFieldPO.getFieldId(), this.getDefaultCode(), tokenId);
        }
    }

    private void joinLogStr(List<String> failedList, FileInfoFieldPO fileInfoFieldPO, StringBuilder logMsg, StringBuilder deletePrimaryKeyLog, FileInfoTablePO fileInfoTablePO) {
        failedList.add(fileInfoFieldPO.getFieldId().toString());

        if (deletePrimaryKeyLog.length() == 0) {
            deletePrimaryKeyLog.append("删除文件信息表字段 文件信息表【").append(fileInfoTablePO.getFileTableCnName()).append("】中删除字段【").append(fileInfoFieldPO.getFieldCnName()).append("】");
        } else {
            deletePrimaryKeyLog.append("、【").append(fileInfoFieldPO.getFieldCnName()).append("】");
        }
    }

    /**
     * 检查表中该字段下是否有数据
     */
    private boolean checkInfoItemExistData(String dataItemName, DataStructProvider dataBaseProvider, String tableName) {

        if (dataBaseProvider != null) {
            return dataBaseProvider.isExistDataColumn(tableName, dataItemName);
        }
        return false;
    }

    private void addLog(StringBuilder logMsg, StringBuilder deletePrimaryKeyLog, String tokenId, DataSourceVO dataSourceVO) {
        if (!StringUtils.isEmpty(logMsg.toString())) {
            this.logSystemInfo(logMsg.toString(), this.getDefaultCode(), tokenId);
        }
        if (!StringUtils.isEmpty(deletePrimaryKeyLog.toString())) {
            this.logErrorInfo(null, deletePrimaryKeyLog.append("删除失败，原因：字段是主键，无法删除") + (dataSourceVO == null ? "" : dataSourceVO.getName()), this.getDefaultCode(), tokenId);
        }
    }

    private void deleteInterfaceConfig(DeleteFileFieldsMsg deleteFileFieldsMsg) {
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class);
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
