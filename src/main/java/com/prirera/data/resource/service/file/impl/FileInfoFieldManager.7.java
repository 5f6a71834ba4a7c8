package com.prirera.data.resource.service.file.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.SyncFileFieldToDbDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.service.file.IFileInfoField;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.RabbitMQUtil;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 文件信息字段相关业务功能定义
 */
@RefreshScope
public abstract class FileInfoFieldManager implements IFileInfoField, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    private HistoryTableManager historyTableManager;

    private final static  Integer FIELD_LENGTH_10=10;
    private final static  Integer FIELD_LENGTH_36=36;
    private final static  Integer FIELD_LENGTH_50=50;
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * 判断是否需要更新数据库字段
     *
     * @param updateFileInfoFieldDTO
     * @param fileInfoFieldPO
     */
    private ResultEntity needUpdateDBField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, FileInfoFieldPO fileInfoFieldPO) {
        boolean needUpdateDBField = false;

        String oldFieldName = fileInfoFieldPO.getFieldName();
        String newFieldName = updateFileInfoFieldDTO.getFieldName() != null ? updateFileInfoFieldDTO.getFieldName() : fileInfoFieldPO.getFieldName();
        if (!oldFieldName.equalsIgnoreCase(newFieldName)) {
            needUpdateDBField = true;
        }

        if (updateFileInfoFieldDTO.getFieldScale() != null && !updateFileInfoFieldDTO.getFieldScale().equals(fileInfoFieldPO.getFieldScale())) {
            needUpdateDBField = true;
        }

        if (updateFileInfoFieldDTO.getFieldLength() != null && !updateFileInfoFieldDTO.getFieldLength().equals(fileInfoFieldPO.getFieldLength())) {
            needUpdateDBField = true;
        }

        if (updateFileInfoFieldDTO.getIsRequired() != null && !updateFileInfoFieldDTO.getIsRequired().equals(fileInfoFieldPO.getIsRequired())) {
            needUpdateDBField = true;
        }
        return ResultEntity.successMessage(needUpdateDBField);
    }

    /**
     * 修改字段是否必填
     *
     * @param dataStructProvider 物理表操作组件实例
     * @param isRequired         是否必填
     * @param tokenId            tokenId
     * @param fileInfoTablePO    需要修改的文件信息表
     * @param newFieldName       新字段名称
     * @param filedType          字段类型
     * @return true:成功
     */
    private boolean setIsNotNull(DataStructProvider dataStructProvider, Integer isRequired, String tokenId, FileInfoTablePO fileInfoTablePO, String newFieldName, String filedType) {
        boolean isSetIsNotNull = false;
        try {
            isSetIsNotNull = dataStructProvider.setColumnNotNullProperty(isRequired, fileInfoTablePO.getFileTableName(), newFieldName, filedType, true);
        } catch (Exception e) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "修改文件信息表必填项出错", getDefaultCode(), tokenId);
        }
        return isSetIsNotNull;
    }

    /**
     * 修改文件信息字段，记录日志到文件夹操作日志
     *
     * @param fileInfoTablePO      待修改字段所在的表对象
     * @param updateFileInfoFieldPO 待修改的字段信息对象
     * @param fileInfoFieldPO       修改前的字段信息对象
     * @param tokenId              tokenId
     */
    private void updateFileInfoToRecordLog(FileInfoTablePO fileInfoTablePO, FileInfoFieldPO updateFileInfoFieldPO, FileInfoFieldPO fileInfoFieldPO, String tokenId) {
        String modifyInfo = "】修改为";
        String modifyEnd = "】,";
        StringBuilder logInfo = new StringBuilder("修改文件信息字段表 文件信息表【")
                .append(fileInfoTablePO.getFileTableCnName())
                .append("】中 ");
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldName()) && !updateFileInfoFieldPO.getFieldName().equals(fileInfoFieldPO.getFieldName())) {
            logInfo.append("文件信息物理字段名称:【")
                    .append(fileInfoFieldPO.getFieldName())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getFieldName()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldCnName()) && !updateFileInfoFieldPO.getFieldCnName().equals(fileInfoFieldPO.getFieldCnName())) {
            logInfo.append("文件信息字段中文名:【")
                    .append(fileInfoFieldPO.getFieldCnName())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getFieldCnName()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldLength()) && !updateFileInfoFieldPO.getFieldLength().equals(fileInfoFieldPO.getFieldLength())) {
            logInfo.append("文件信息字段长度:【")
                    .append(fileInfoFieldPO.getFieldLength())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getFieldLength()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldScale()) && !updateFileInfoFieldPO.getFieldScale().equals(fileInfoFieldPO.getFieldScale())) {
            logInfo.append("文件信息字段小数位数:【")
                    .append(fileInfoFieldPO.getFieldScale())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getFieldScale()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldOrder()) && !updateFileInfoFieldPO.getFieldOrder().equals(fileInfoFieldPO.getFieldOrder())) {
            logInfo.append("文件信息字段显示顺序:【")
                    .append(fileInfoFieldPO.getFieldOrder())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getFieldOrder()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getDescription()) && !updateFileInfoFieldPO.getDescription().equals(fileInfoFieldPO.getDescription())) {
            logInfo.append("文件信息字段备注:【")
                    .append(fileInfoFieldPO.getDescription())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getDescription()).append(modifyEnd);
        }

        if (updateFileInfoFieldPO.getIsPrimaryKey() != null && !updateFileInfoFieldPO.getIsPrimaryKey().equals(fileInfoFieldPO.getIsPrimaryKey())) {
            logInfo.append("是否是业务主键:【")
                    .append(fileInfoFieldPO.getIsPrimaryKey())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getIsPrimaryKey()).append(modifyEnd);
        }
        logSystemInfo(logInfo.substring(0, logInfo.length() - 1), getDefaultCode(), tokenId);
    }

    private void setDefaultFieldInfo(AddFileInfoFieldDTO addFileInfoFieldDTO) {
        if(addFileInfoFieldDTO.getFieldLength()==null){
            switch (addFileInfoFieldDTO.getFieldType()) {
                case "Int":addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_10);break;
                case "Guid":addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_36);break;
                case "DateTime":addFileInfoFieldDTO.setFieldLength(null);break;
                case "Float":addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_10);break;
                case "String":addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_50);break;
                default:
            }
        }
        if (addFileInfoFieldDTO.getFieldScale() == null) {
            addFileInfoFieldDTO.setFieldScale(0);
        }

        if (addFileInfoFieldDTO.getFieldOrder() == null) {
            Integer maxOrder =
                    ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).getFileInfoFieldOrderMax(addFileInfoFieldDTO.getFileTableId());
            // 偏移量加1
            if (maxOrder == null) {
                addFileInfoFieldDTO.setFieldOrder(1);
            } else {
                addFileInfoFieldDTO.setFieldOrder(maxOrder.intValue() == Integer.MAX_VALUE ? Integer.MAX_VALUE : maxOrder + 1);
            }
        }
    }

    /**
     * 创建列
     */
    private boolean addFileInfoDBField(DataStructProvider dataStructProvider, String fileTableName, AddFileInfoFieldDTO addFileInfoFieldDTO) {
        String dbColumnType = this.getDBColumnType(dataStructProvider.getDbType(), addFileInfoFieldDTO.getFieldType(), addFileInfoFieldDTO.getTokenId());
        try {
            return dataStructProvider.addColumn(fileTableName, addFileInfoFieldDTO.getFieldName(), dbColumnType, 0, 1, addFileInfoFieldDTO.getFieldLength(), addFileInfoFieldDTO.getFieldScale());
        } catch (Exception e) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "在物理表中创建列失败！", getDefaultCode(), addFileInfoFieldDTO.getTokenId());
        }
        return false;
    }

    /**
     * 修改物理表列
     */
    private boolean updateFileInfoDBField(DataStructProvider dataStructProvider, String fileTableName, String oldFieldName, String newFieldName, String fieldType, Integer fieldLength, int fieldScale, String tokenId) {
        String dbColumnType = getDBColumnType(dataStructProvider.getDbType(), fieldType, tokenId);
        return dataStructProvider.renameField(oldFieldName, newFieldName, dbColumnType, fieldLength, fieldScale, fileTableName);
    }

    /**
     * 将数据元标准类型名称转化为对应数据库类型
     *
     * @param dbType   数据库类型
     * @param dataType 数据类型（数据元数据类型）
     * @param tokenId  tokenid
     * @return 转换后的数据库类型
     */
    private String getDBColumnType(String dbType, String dataType, String tokenId) {
        MetadataTypeVO metadataTypeVO = (MetadataTypeVO) dataStandardClient.getMetadataTypeByDataTypeName(dataType, getDefaultCode(), tokenId).getObj();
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

    /**
     * 日志记录异常信息
     *
     * @param stackInfo 栈异常信息
     * @param msg       自定义描述
     */
    private void logErrorInfo(String stackInfo, String msg, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }


    /**
     * 日志记录文件信息
     * @param msg       自定义描述
     */
    private void logSystemInfo( String msg, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 同步(生成)文件信息TABLE历史记录
     *
     * @param fileTableId   同步的文件表ID
     * @param tableName     文件表名称
     * @param tokenId       令牌ID
     * @param dataStructProvider 数据库结构操作
     */
    private void syncHistoryTableForFileTable(DataStructProvider dataStructProvider, Long fileTableId, String tableName, String platCode, String tokenId) {
        if (historyTableManager.getEnableHistory(platCode, DCConst.TableType.FILETABLE)) {
            historyTableManager.saveHistoryTableForFileTable(dataStructProvider,fileTableId, tableName, platCode, tokenId);
        }
    }

    public ResultEntity<Object> syncFileFieldsToDB(SyncFileFieldToDbDTO syncFileFieldToDbDTO, String tokenId) {
        // 同步到数据库
        FileInfoTablePO fileInfoTablePO = ((IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class)).selectFileInfoTable(syncFileFieldToDbDTO.getFileTableId());
        IFileInfoFieldDao fileInfoFieldDao = (IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        if (StringUtil.isEmpty(fileInfoTablePO.getFileTableName())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
        }
        List<FileInfoFieldPO> fileInfoFieldList = null;
        ResultEntity<String> result = ListDeleteUtil.getListDeleteWhere(syncFileFieldToDbDTO.getFilterModel(), dbType);
        if (result.getCode() == 0) {
            String whereSql = result.getObj();
            if (!StringUtil.isEmpty(whereSql) && syncFileFieldToDbDTO.getFilterModel() != null) {
                whereSql = " and " + result.getObj();
            }

            fileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(syncFileFieldToDbDTO.getFileTableId(), whereSql);
        }
        if (CollectionUtils.isEmpty(fileInfoFieldList)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_NULL_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_NULL_FAILED.getMessage(), false);
        }

        // 判断同步字段前先检查隐藏字段
        List<FileInfoFieldPO> allFileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileInfoFieldList.get(0).getFileTableId());
        checkHideFieldsStatus(fileInfoFieldList, allFileInfoFieldList);

        // 判断字段是否符合同步条件
        ResultEntity validateResult = handleValidate(fileInfoFieldList, allFileInfoFieldList);
        if (validateResult.getCode() != 0) {
            return validateResult;
        }

        ResultEntity dataSourceResult = getDataSourcePO(getDefaultCode(), fileInfoTablePO.getDataSourceId(), tokenId);
        if (dataSourceResult.getCode() != 0) {
            return dataSourceResult;
        }

        // 0.确保系统字段存在并构建系统字段
        addMissingSysFields(allFileInfoFieldList, syncFileFieldToDbDTO.getFileTableId(), tokenId);

        DataSourceDTO dataSourceDTO = (DataSourceDTO) dataSourceResult.getObj();
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if(!getDataBaseProviderRet.getCode().equals(0)){
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        try {
            String dataBaseType = dataSourceDTO.getType();
            ResultEntity validateColTypeRet = validateColType(allFileInfoFieldList, dataBaseType, getDefaultCode(),tokenId);
            if(!validateColTypeRet.getCode().equals(0)){
                return validateColTypeRet;
            }

            // 主键字段数量为0时不允许同步
            int keyCount = (int) validateColTypeRet.getObj();
            if (keyCount == 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_TABLE_NO_PK_FAILED.getCode(),StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_TABLE_NO_PK_FAILED.getMessage());
            }

            Boolean tableIsExists = dataStructProvider.isExistsTable(fileInfoTablePO.getFileTableName());
            StringBuilder sbMsg = new StringBuilder();
            TableStructInfoDTO tableStructInfoDTO = getTableStructInfo(dataStructProvider,fileInfoTablePO, dataSourceDTO);

            if (!tableIsExists) {
                ResultEntity createTableCheck = createTable(dataStructProvider, fileInfoTablePO, tokenId, fileInfoFieldList,
                        dataBaseType, tableIsExists);
                if(!createTableCheck.getCode().equals(0)){
                    return createTableCheck;
                }
                if (!setDBFieldDesc(tableStructInfoDTO, fileInfoFieldList, dataStructProvider, fileInfoTablePO.getFileTableName(), getDefaultCode(), tokenId)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getMessage(), false);
                }
            } else {
                // 更新字段描述信息和字段是否必填
                Map<String, Object> updateInfoItemToDBRet = updateFileFieldToDB(fileInfoFieldList, tableStructInfoDTO, dataStructProvider, fileInfoTablePO, dataSourceDTO, getDefaultCode(), tokenId);
                sbMsg.append((StringBuilder) updateInfoItemToDBRet.get("sbMsg"));
            }
            if (sbMsg.length() > 0) {
                throw new Exception(sbMsg.toString());
            }
            for (FileInfoFieldPO item : fileInfoFieldList) {
                //修改字段状态
                FileInfoFieldPO updateFileInfoFieldPO = new FileInfoFieldPO();
                updateFileInfoFieldPO.setFieldId(item.getFieldId());
                updateFileInfoFieldPO.setFieldStatus(DCConst.TRUE);
                fileInfoFieldDao.updateFileInfoFieldSelective(updateFileInfoFieldPO);
                item.setFieldStatus(DCConst.TRUE);
            }

            //同步修改历史表结构
            historyTableManager.saveHistoryTableForFileTable(dataStructProvider,fileInfoTablePO.getFileTableId(), fileInfoTablePO.getFileTableName(), getDefaultCode(), tokenId);

        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "同步文件表字段到数据库方法异常", getDefaultCode(), tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_TO_DB_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_TO_DB_FAILED.getMessage(), false);
        }
        syncFileFieldSuccessMsg(fileInfoFieldList, fileInfoTablePO, getDefaultCode(), tokenId);
        sendSyncInformationToDBMsg(fileInfoFieldList, tokenId);
        return ResultEntity.successMessage(true);
    }

}
