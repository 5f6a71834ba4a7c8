package com.prirera.data.resource.service.resources.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.SyncFileFieldToDbDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.resources.IResFileInfoField;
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

@RefreshScope
public abstract class ResFileInfoFieldManager implements IResFileInfoField, IManage
{

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    private HistoryTableManager historyTableManager;

    /**
     * 字段默认长度
     */
    private static final Integer FIELD_LENGTH_10 = 10;

    private static final Integer FIELD_LENGTH_36 = 36;

    private static final Integer FIELD_LENGTH_50 = 50;

    /**
     * 数据库类型(mysql,sqlserver)
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * 判断修改后的字段信息是否修改了物理表字段
     *
     * @param updateFileInfoFieldDTO 修改的字段信息
     * @param fileInfoFieldPO        修改前的字段信息
     */
    private ResultEntity needUpdateDBField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, ResFileInfoFieldPO fileInfoFieldPO)
    {
        boolean needUpdateDBField = false;
        String oldFieldName = fileInfoFieldPO.getFieldName();
        String newFieldName = updateFileInfoFieldDTO.getFieldName()!=null?updateFileInfoFieldDTO.getFieldName():fileInfoFieldPO.getFieldName();
        if (!oldFieldName.equalsIgnoreCase(newFieldName))
        {
            needUpdateDBField = true;
        }
        if (updateFileInfoFieldDTO.getFieldScale() != null && !updateFileInfoFieldDTO.getFieldScale().equals(fileInfoFieldPO.getFieldScale()))
        {
            needUpdateDBField = true;
        }
        if (updateFileInfoFieldDTO.getFieldLength() != null && !updateFileInfoFieldDTO.getFieldLength().equals(fileInfoFieldPO.getFieldLength()))
        {
            needUpdateDBField = true;
        }
        if (updateFileInfoFieldDTO.getIsRequired() != null && !updateFileInfoFieldDTO.getIsRequired().equals(fileInfoFieldPO.getIsRequired()))
        {
            needUpdateDBField = true;
        }
        return ResultEntity.successMessage(needUpdateDBField);
    }

    /**
     * 设置字段非空
     *
     * @param dataStructProvider  数据库处理接口对象
     * @param isRequired          是否必填
     * @param tokenId             令牌ID
     * @param fileInfoTablePO     文件信息表
     * @param newFieldName        字段名称
     * @param filedType           字段类型
     */
    private boolean setIsNotNull(DataStructProvider dataStructProvider, Integer isRequired, String tokenId, ResFileInfoTablePO fileInfoTablePO, String newFieldName, String filedType)
    {
        boolean isSetIsNotNull = false;
        try
        {
            isSetIsNotNull = dataStructProvider.setColumnNotNullProperty(isRequired, fileInfoTablePO.getFileTableName(), newFieldName, filedType, true);
        } catch (Exception e)
        {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e),"修改文件信息表必填项出错",getDefaultCode(), tokenId);
        }
        return isSetIsNotNull;
    }

    /**
     * 更新表字段时记录日志
     *
     * @param fileInfoTablePO       文件信息表
     * @param updateFileInfoFieldPO 更新后的字段信息
     * @param fileInfoFieldPO       更新前的字段信息
     * @param tokenId               令牌ID
     */
    private void updateFileInfoToRecordLog(ResFileInfoTablePO fileInfoTablePO, ResFileInfoFieldPO updateFileInfoFieldPO, ResFileInfoFieldPO fileInfoFieldPO, String tokenId)
    {
        final String modifyInfo = "】修改为";
        final String modifyEnd = "】,";
        StringBuilder logInfo = new StringBuilder("修改文件信息字段表 文件信息表【");
        logInfo.append(fileInfoTablePO.getFileTableCnName()).append("】中 ");
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldName()) && !updateFileInfoFieldPO.getFieldName().equals(fileInfoFieldPO.getFieldName()))
        {
            logInfo.append("文件信息物理字段名称:").append("【").append(fileInfoFieldPO.getFieldName()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getFieldName()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldCnName()) && !updateFileInfoFieldPO.getFieldCnName().equals(fileInfoFieldPO.getFieldCnName()))
        {
            logInfo.append("文件信息字段中文名:").append("【").append(fileInfoFieldPO.getFieldCnName()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getFieldCnName()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldLength()) && !updateFileInfoFieldPO.getFieldLength().equals(fileInfoFieldPO.getFieldLength()))
        {
            logInfo.append("文件信息字段长度:").append("【").append(fileInfoFieldPO.getFieldLength()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getFieldLength()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldScale()) && !updateFileInfoFieldPO.getFieldScale().equals(fileInfoFieldPO.getFieldScale()))
        {
            logInfo.append("文件信息字段小数位数:").append("【").append(fileInfoFieldPO.getFieldScale()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getFieldScale()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldOrder()) && !updateFileInfoFieldPO.getFieldOrder().equals(fileInfoFieldPO.getFieldOrder()))
        {
            logInfo.append("文件信息字段显示顺序:").append("【").append(fileInfoFieldPO.getFieldOrder()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getFieldOrder()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getDescription()) && !updateFileInfoFieldPO.getDescription().equals(fileInfoFieldPO.getDescription()))
        {
            logInfo.append("文件信息字段备注:").append("【").append(fileInfoFieldPO.getDescription()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getDescription()).append(modifyEnd);
        }
        if (updateFileInfoFieldPO.getIsPrimaryKey() != null && !updateFileInfoFieldPO.getIsPrimaryKey().equals(fileInfoFieldPO.getIsPrimaryKey()))
        {
            logInfo.append("是否是业务主键:").append("【").append(fileInfoFieldPO.getIsPrimaryKey()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getIsPrimaryKey()).append(modifyEnd);
        }
        logSystemInfo(logInfo.substring(0,logInfo.length()-1),getDefaultCode(), tokenId);
    }

    /**
     * 设置字段默认长度，显示顺序，小数位数
     *
     * @param addFileInfoFieldDTO 添加的字段信息对象
     */
    private void setDefaultFieldInfo(AddFileInfoFieldDTO addFileInfoFieldDTO)
    {
        if (addFileInfoFieldDTO.getFieldLength() == null)
        {
            switch (addFileInfoFieldDTO.getFieldType())
            {
                case "Int":
                    addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_10);
                    break;
                case "Guid":
                    addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_36);
                    break;
                case "DateTime":
                    addFileInfoFieldDTO.setFieldLength(null);
                    break;
                case "Float":
                    addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_10);
                    break;
                case "String":
                    addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_50);
                    break;
            }
        }
        if (addFileInfoFieldDTO.getFieldScale() == null)
        {
            addFileInfoFieldDTO.setFieldScale(0);
        }
        if (addFileInfoFieldDTO.getFieldOrder() == null)
        {
            Integer maxOrder = ((IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(),IResourceFileInfoFieldDao.class)).getFileInfoFieldOrderMax(addFileInfoFieldDTO.getFileTableId());
            if (maxOrder == null)
            {
                addFileInfoFieldDTO.setFieldOrder(1);
            } else
            {
                addFileInfoFieldDTO.setFieldOrder(maxOrder == Integer.MAX_VALUE ? Integer.MAX_VALUE : maxOrder + 1);
            }
        }
    }

    /**
     * 添加字段到物理表中
     *
     * @param dataStructProvider  数据库接口对象
     * @param fileTableName       文件信息表名
     * @param addFileInfoFieldDTO 添加的字段对象
     */
    private boolean addFileInfoDBField(DataStructProvider dataStructProvider, String fileTableName, AddFileInfoFieldDTO addFileInfoFieldDTO)
    {
        String dbColumnType = getDBColumnType(dataStructProvider.getDbType(), addFileInfoFieldDTO.getFieldType(),addFileInfoFieldDTO.getTokenId());
        try
        {
            return dataStructProvider.addColumn(fileTableName, addFileInfoFieldDTO.getFieldName(), dbColumnType, 0, 1, addFileInfoFieldDTO.getFieldLength(), addFileInfoFieldDTO.getFieldScale());
        } catch (Exception e)
        {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e),"在物理表中创建列失败！",getDefaultCode(), addFileInfoFieldDTO.getTokenId());
            return false;
        }
    }

    /**
     * 更新表字段（可以修改字段名）
     *
     * @param dataStructProvider 数据库接口对象
     * @param fileTableName      文件信息表名
     * @param oldFieldName       旧字段名
     * @param newFieldName       新字段名
     * @param fieldType          字段类型
     * @param fieldLength        字段长度
     * @param fieldScale         字段小数位
     * @param tokenId            令牌ID
     */
    private boolean updateFileInfoDBField(DataStructProvider dataStructProvider, String fileTableName, String oldFieldName, String newFieldName, String fieldType, Integer fieldLength, int fieldScale,String tokenId)
    {
        String dbColumnType =  getDBColumnType(dataStructProvider.getDbType(),fieldType,tokenId);
        return dataStructProvider.renameField(oldFieldName, newFieldName, dbColumnType, fieldLength, fieldScale, fileTableName);
    }

    /**
     * 根据数据库类型和元数据类型获取字段类型
     * @param dbType 数据库类型
     * @param dataType 数据类型
     * @param tokenId 令牌ID
     * @return 字段类型
     */
    private String getDBColumnType(String dbType,String dataType,String tokenId){
        MetadataTypeVO metadataTypeVO = (MetadataTypeVO) dataStandardClient.getMetadataTypeByDataTypeName(dataType,getDefaultCode(),tokenId).getObj();
        String dbColumnType = "";
        if(dbType.equalsIgnoreCase("mysql"))
        {
            dbColumnType = metadataTypeVO.getMysqlDbType();
        }
        else if(dbType.equalsIgnoreCase("sqlserver"))
        {
            dbColumnType = metadataTypeVO.getSqlDbType();
        }
        else if(dbType.equalsIgnoreCase("oracle"))
        {
            dbColumnType = metadataTypeVO.getOracleDbType();
        }
        else if(dbType.equalsIgnoreCase("postgresql"))
        {
            dbColumnType = metadataTypeVO.getPgsqlDbType();
        }
        else if(dbType.equalsIgnoreCase("dm"))
        {
            dbColumnType = metadataTypeVO.getDm8DbType();
        }
        else if(dbType.equalsIgnoreCase("kingbase"))
        {
            dbColumnType = metadataTypeVO.getKingBaseDbType();
        }
        return dbColumnType;
    }

    private void logErrorInfo(String stackInfo,String msg,String platCode,String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log",logDTO);
    }

    private void logSystemInfo(String msg,String platCode,String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log",logDTO);
    }

    /**
     * 同步文件表历史数据
     * @param dataStructProvider 数据源对象
     * @param tableId 文件表ID
     * @param tableName 文件表名称
     * @param platCode 平台编码
     * @param tokenId 令牌
     */
    private void syncHistoryTableForFileTable(DataStructProvider dataStructProvider, Long tableId, String tableName,String platCode,String tokenId)
    {
        if(historyTableManager.getEnableHistory(platCode, DCConst.TableType.FILETABLE))
        {
            this.historyTableManager.saveHistoryTableForFileTable(dataStructProvider,tableId,tableName,platCode,tokenId, DCConst.DataResourceCategory.RES);
        }
    }

    /**
     * 一键同步文件表字段到数据库物理表
     *
     * @param syncFileFieldToDbDTO 同步到数据库对象
     * @param tokenId              令牌ID
     */
    @Override
    public ResultEntity<Object> syncFileFieldsToDB(SyncFileFieldToDbDTO syncFileFieldToDbDTO, String tokenId)
    {

        ResFileInfoTablePO fileInfoTablePO = ((IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(),IResourceFileInfoTableDao.class)).selectFileInfoTable(syncFileFieldToDbDTO.getFileTableId());
        IResourceFileInfoFieldDao fileInfoFieldDao = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(),IResourceFileInfoFieldDao.class);
        if (StringUtil.isEmpty(fileInfoTablePO.getFileTableName()))
        {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
        }
        List<ResFileInfoFieldPO> fileInfoFieldList = null;
        ResultEntity<String> result = ListDeleteUtil.getListDeleteWhere(syncFileFieldToDbDTO.getFilterModel(),dbType);
        if (result.getCode() == 0)
        {
            String whereSql = result.getObj();
            if(!StringUtil.isEmpty(whereSql) && syncFileFieldToDbDTO.getFilterModel()!=null)
            {
                whereSql = " and "+ result.getObj();
            }
            fileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(syncFileFieldToDbDTO.getFileTableId(),whereSql);
        }
        if (CollectionUtils.isEmpty(fileInfoFieldList))
        {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_NULL_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_NULL_FAILED.getMessage(), false);
        }
        List<ResFileInfoFieldPO> allFileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileInfoFieldList.get(0).getFileTableId());
        // 检查隐藏字段状态
        checkHideFieldsStatus(fileInfoFieldList,allFileInfoFieldList);
        ResultEntity validateResult = handleValidate(fileInfoFieldList,allFileInfoFieldList);
        if (validateResult.getCode() != 0)
        {
            return validateResult;
        }
        // 获取数据源配置信息
        ResultEntity dataSourceResult = getDataSourcePO(getDefaultCode(), fileInfoTablePO.getDataSourceId(),tokenId);
        if (dataSourceResult.getCode() != 0)
        {
            return dataSourceResult;
        }
        DataSourceDTO dataSourceDTO = (DataSourceDTO) dataSourceResult.getObj();
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0))
        {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        try
        {
            String dataBaseType = dataSourceDTO.getType();
            ResultEntity validateColTypeRet = validateColType(allFileInfoFieldList,dataBaseType,getDefaultCode(),tokenId);
            if (!validateColTypeRet.getCode().equals(0))
            {
                return validateColTypeRet;
            }
            if (((Integer) validateColTypeRet.getObj()) == 0)
            {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_TABLE_NO_PK_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_TABLE_NO_PK_FAILED.getMessage());
            }
            // 判断物理表是否已存在
            Boolean tableIsExists = dataStructProvider.isExistsTable(fileInfoTablePO.getFileTableName());
            StringBuilder sbMsg = new StringBuilder();
            TableStructInfoDTO tableStructInfoDTO = getTableStructInfo(dataStructProvider, fileInfoTablePO, dataSourceDTO);
            // 表不存在，新建业务表
            if (!tableIsExists)
            {
                ResultEntity createTableCheck = createTable(dataStructProvider, fileInfoTablePO, tokenId, fileInfoFieldList,dataBaseType,tableIsExists);
                if (!createTableCheck.getCode().equals(0))
                {
                    return createTableCheck;
                }
                if (!setDBFieldDesc(tableStructInfoDTO, fileInfoFieldList, dataStructProvider, fileInfoTablePO.getFileTableName(),getDefaultCode(), tokenId))
                {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getMessage(), false);
                }
            } else
            {
                //更新物理表字段信息
                Map<String, Object> updateInfoItemToDBRet = updateFileFieldToDB(fileInfoFieldList, tableStructInfoDTO, dataStructProvider, fileInfoTablePO, dataSourceDTO, getDefaultCode(), tokenId);
                sbMsg.append((StringBuilder) updateInfoItemToDBRet.get("sbMsg"));
            }
            if (sbMsg.length() > 0)
            {
                throw new Exception(sbMsg.toString());
            }
            //更新同步状态至资源目录中文件信息表字段
            for (ResFileInfoFieldPO item : fileInfoFieldList)
            {
                ResFileInfoFieldPO updateFileInfoFieldPO = new ResFileInfoFieldPO();
                updateFileInfoFieldPO.setFieldId(item.getFieldId());
                updateFileInfoFieldPO.setFieldStatus(DCConst.TRUE);
                fileInfoFieldDao.updateFileInfoFieldSelective(updateFileInfoFieldPO);
                item.setFieldStatus(DCConst.TRUE);
            }
            // 同步创建表对应的历史数据表-文件表
            this.historyTableManager.saveHistoryTableForFileTable(dataStructProvider,fileInfoTablePO.getFileTableId(),fileInfoTablePO.getFileTableName(),getDefaultCode(),tokenId, DCConst.DataResourceCategory.RES);
        } catch (Exception ex)
        {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex),"同步文件表字段到数据库方法异常",getDefaultCode(), tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_TO_DB_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_TO_DB_FAILED.getMessage(), false);
        }
        /*
         * 同步数据库成功之后，成功返回消息中记录返回成功的结果
         * */
        syncFileFieldSuccessMsg(fileInfoFieldList, fileInfoTablePO, getDefaultCode(),tokenId);
        //发送资源目录中文件信息表字段到数据库
        this.sendSyncInformationToDBMsg(fileInfoFieldList,tokenId);
        return ResultEntity.successMessage(true);
    }

}
