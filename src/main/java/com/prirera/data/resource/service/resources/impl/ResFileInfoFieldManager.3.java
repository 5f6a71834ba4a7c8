package com.prirera.data.resource.service.resources.impl;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.entity.vo.desensitize.DataDesensitizeVO;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.data.resource.service.resources.IResFileInfoField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.DBKeywordUtil;
import com.prirera.framework.utils.WorkerId;
import java.util.Date;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;

@RefreshScope
public abstract class ResFileInfoFieldManager implements IResFileInfoField, IManage {
    @Autowired
    DataStandardClient dataStandardClient;

    @Override
    public ResultEntity<Boolean> addFileInfoField(AddFileInfoFieldDTO addFileInfoFieldDTO, String tokenId) {
        // Both DAOs are resolved on each call for the current default code.
        IResourceFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        IResourceFileInfoTableDao fileInfoTableDao = ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        ResFileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(addFileInfoFieldDTO.getFileTableId());

        // A missing table and a soft-deleted table both produce the same "no exists" error.
        if (null == fileInfoTablePO || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
        }

        // Passes null as the field id because the field being added has no id yet.
        ResultEntity<Boolean> resultEntity = checkFileInfoField(
                fileInfoTablePO.getFileTableId(),
                null,
                addFileInfoFieldDTO.getFieldCode(),
                addFileInfoFieldDTO.getFieldOrder(),
                addFileInfoFieldDTO.getFieldCnName(),
                addFileInfoFieldDTO.getFieldName(),
                getDefaultCode());
        // Any non-zero code means a check failed, and that result is returned to the caller
        // unchanged.
        if (!resultEntity.getCode().equals(0)) {
            return resultEntity;
        }

        DataSourceVO dataSourceVO = null;
        if (fileInfoTablePO.getDataSourceId() != null) {
            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(),getDefaultCode(), tokenId).getObj();
        }
        // The physical column check runs only when the table has a data source id. Without one,
        // this whole block is skipped.
        if (fileInfoTablePO.getDataSourceId() != null) {
            // A soft-deleted data source is rejected the same way as one that cannot be found.
            if (null == dataSourceVO || DCConst.TRUE.equals(dataSourceVO.getIsDelete())) {
                logErrorInfo(null, "添加文件信息字段出错, 根据Id获取配置的数据库实例失败! 文件表名称:" + fileInfoTablePO.getFileTableName() +
                        ", 字段名称:" + addFileInfoFieldDTO.getFieldName() + ", 数据源id:" + fileInfoTablePO.getDataSourceId(), getDefaultCode(), addFileInfoFieldDTO.getTokenId());
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getMessage());
            }
            DataStructProvider dataStructProvider = null;
            try {
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                // Returns the provider's own code and message instead of a generic data source
                // error.
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(),
                            getDataBaseProviderRet.getMsg());
                }
                dataStructProvider = getDataBaseProviderRet.getObj();
                //判断字段名称是否已经存在数据库
                List<ResFileInfoFieldPO> checkList = fileInfoFieldDao.getFieldByNameAndFileTableId(addFileInfoFieldDTO.getFieldName(), addFileInfoFieldDTO.getFileTableId(), null);
                // Rejects the name if either a stored field record in this table already uses it
                // or the physical table already has a column with that name.
                if (checkList.size() > 0 || dataStructProvider.isColumnExists(fileInfoTablePO.getFileTableName(), addFileInfoFieldDTO.getFieldName())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS.getCode(),
                            "物理字段名称【" + addFileInfoFieldDTO.getFieldName() + "】已存在");
                }
            } catch (Exception e) {
                // This one handler covers failures from building the provider, from the field
                // lookup and from the column check. The stack trace is kept in the log.
                logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "添加文件信息字段出错, 数据源操作失败！数据源名称：" + dataSourceVO.getName(), getDefaultCode(), addFileInfoFieldDTO.getTokenId());
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getMessage());
            }
        }

        // Runs after the data source block so that dataSourceVO is loaded. Tables without a data
        // source are checked against MySQL keywords; otherwise the data source's own type is used.
        if (DBKeywordUtil.isDBKeyword(addFileInfoFieldDTO.getFieldName(),dataSourceVO == null ? "mysql" : dataSourceVO.getType())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENGLISH_NAME_IS_KEYWORD.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_ENGLISH_NAME_IS_KEYWORD.getMessage());
        }


        setDefaultFieldInfo(addFileInfoFieldDTO);
        ResFileInfoFieldPO fileInfoFieldPO = new ResFileInfoFieldPO();
        // The field id comes from WorkerId and is assigned before insert, not by the database.
        fileInfoFieldPO.setFieldId(WorkerId.getNextId(Long.class));
        fileInfoFieldPO.setFileTableId(addFileInfoFieldDTO.getFileTableId());
        fileInfoFieldPO.setFieldName(addFileInfoFieldDTO.getFieldName());
        fileInfoFieldPO.setFieldCnName(addFileInfoFieldDTO.getFieldCnName());
        fileInfoFieldPO.setFieldType(addFileInfoFieldDTO.getFieldType());
        fileInfoFieldPO.setFieldLength(addFileInfoFieldDTO.getFieldLength());
        fileInfoFieldPO.setFieldScale(addFileInfoFieldDTO.getFieldScale());
        fileInfoFieldPO.setDescription(addFileInfoFieldDTO.getDescription());
        fileInfoFieldPO.setFieldOrder(addFileInfoFieldDTO.getSequentialField());
        fileInfoFieldPO.setFieldCode(addFileInfoFieldDTO.getFieldCode());
        fileInfoFieldPO.setUserIdRecord(addFileInfoFieldDTO.getUserId());
        fileInfoFieldPO.setOrgIdRecord(addFileInfoFieldDTO.getOrganizationId());
        fileInfoFieldPO.setCreateTime(new Date());
        // On insert, the update time is the same instant as the create time.
        fileInfoFieldPO.setUpdateTime(fileInfoFieldPO.getCreateTime());
        fileInfoFieldPO.setIsPrimaryKey(addFileInfoFieldDTO.getIsPrimaryKey());
        fileInfoFieldPO.setIsSystem(DCConst.FALSE);//系统字段标识，默认非系统字段
        fileInfoFieldPO.setFieldStatus(DCConst.FALSE);//字段状态
        // Any value other than DCConst.TRUE, including null, is stored as FALSE.
        fileInfoFieldPO.setIsRequired(DCConst.TRUE.equals(addFileInfoFieldDTO.getIsRequired()) ? DCConst.TRUE : DCConst.FALSE);//是否必填

        MetadataEntityDataItemVO dataItemVO = addDataItemFromAddField(addFileInfoFieldDTO, getDefaultCode(), tokenId);
        // Any data item type other than "0", including null, marks the field as referencing a
        // standard.
        fileInfoFieldPO.setIsReference(!"0".equals(dataItemVO.getDataItemType()) ? DCConst.TRUE : DCConst.FALSE);//是否引标
        fileInfoFieldPO.setDataItemId(dataItemVO.getDataItemId());
        // The duplicate and keyword checks above use the name from the DTO, but the stored name is
        // the one the data item returns, so the two can differ.
        fileInfoFieldPO.setFieldName(dataItemVO.getDataItemName());//使用数据元返回的字段名覆盖
        fileInfoFieldPO.setDataRuleDescription(addFileInfoFieldDTO.getDataRuleDescription());
        fileInfoFieldPO.setDataRule(addFileInfoFieldDTO.getDataRule());
        fileInfoFieldPO.setDataRange(addFileInfoFieldDTO.getDataRange());
        fileInfoFieldPO.setDataRangeConfig(addFileInfoFieldDTO.getDataRangeConfig());
        fileInfoFieldPO.setIsDelete(DCConst.FALSE);

        int row = fileInfoFieldDao.insertFileInfoField(fileInfoFieldPO);
        // The system log and masking run only after a row was inserted. A masking failure does not
        // change the success result.
        if (row > 0) {
            addSyslog(fileInfoTablePO, addFileInfoFieldDTO);
            makeDesensitization(fileInfoFieldPO, tokenId, addFileInfoFieldDTO);
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ADD_FILE_INFO_FIELD_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_ADD_FILE_INFO_FIELD_TABLE_FAILED.getMessage());
        }
    }

    /**
     * @description 组装脱敏数据并保存
     **/
    private void makeDesensitization(ResFileInfoFieldPO fileInfoFieldPO, String tokenId, AddFileInfoFieldDTO addFileInfoFieldDTO) {
        // Exceptions are logged and not rethrown, so a masking failure never undoes the field that
        // was already saved.
        try {
            if (1 == addFileInfoFieldDTO.getIsDesensitization()) {
                //组装脱敏数据并插入
                DataDesensitizeVO desensitize = buildDesensitization(getDefaultCode(),fileInfoFieldPO, fileInfoFieldPO.getFileTableId(), addFileInfoFieldDTO.isRes);
                IDataDesensitizeService desensitizeService = ServiceUtil.getDesensitizeManager(getDefaultCode(), IDataDesensitizeService.class);
                desensitizeService.saveOrCancelDataDesensitize(desensitize,tokenId);
            }
        } catch (Exception e) {
            LogHelper.error("字段：【" + addFileInfoFieldDTO.getFieldName() + "】，脱敏失败，具体原因：" + e.getMessage());
        }
    }

    /**
     * Same flow as the add variant, but isRes is read through the update DTO's getter.
     */
    private void makeDesensitization(ResFileInfoFieldPO fileInfoFieldPO, String tokenId, UpdateFileInfoFieldDTO updateFileInfoFieldDTO) {
        try {
            if (1 == updateFileInfoFieldDTO.getIsDesensitization()) {
                //组装脱敏数据并插入
                DataDesensitizeVO desensitize = buildDesensitization(getDefaultCode(), fileInfoFieldPO, fileInfoFieldPO.getFileTableId(), updateFileInfoFieldDTO.getIsRes());
                IDataDesensitizeService desensitizeService = ServiceUtil.getDesensitizeManager(getDefaultCode(), IDataDesensitizeService.class);
                desensitizeService.saveOrCancelDataDesensitize(desensitize, tokenId);
            }
        } catch (Exception e) {
            LogHelper.error("字段：【" + fileInfoFieldPO.getFieldName() + "】，脱敏失败，具体原因：" + e.getMessage());
        }
    }

    /**
     * @return DataDesensitizeVO
     * @description 组装脱敏数据
     **/
    private DataDesensitizeVO buildDesensitization(String platCode, ResFileInfoFieldPO fileInfoFieldPO, Long tableId, Integer isRes) {
        // Everything here is a fixed default. Only the table id, field id, platform code and isRes
        // change between calls.
        DataDesensitizeVO dataDesensitize = new DataDesensitizeVO();
        dataDesensitize.setTableId(tableId);
        dataDesensitize.setFieldId(fileInfoFieldPO.getFieldId());
        dataDesensitize.setCoverValue("******");
        dataDesensitize.setCoverLength(-1);
        dataDesensitize.setOffset(0);
        dataDesensitize.setOffsetDirection(0);
        Integer code = getPlatCode(platCode);
        dataDesensitize.setPlatCode(code);
        dataDesensitize.setTableType(1);
        dataDesensitize.setType(1L);
        dataDesensitize.setState(1);
        dataDesensitize.setIsResources(isRes);
        return dataDesensitize;
    }

    /**
     * Maps a platform code string to its number. Null or unrecognised codes return 0, the same
     * value as "Collection".
     */
    private Integer getPlatCode(String platCode) {
        if ("Collection".equals(platCode)) {
            return 0;
        }
        if ("Manage".equals(platCode)) {
            return 1;
        }
        if ("Apply".equals(platCode)) {
            return 2;
        }
        if ("Manage".equals(platCode)) {
            return 3;
        }
        return 0;
    }

    private void addSyslog(ResFileInfoTablePO fileInfoTablePO, AddFileInfoFieldDTO addFileInfoFieldDTO) {
        String logInfo = "新增文件信息表字段 文件信息表【" + fileInfoTablePO.getFileTableCnName() + "】中新增字段,物理字段名称:【" + addFileInfoFieldDTO.getFieldName() + "】,字段中文名:【" + addFileInfoFieldDTO.getFieldCnName() + "】";
        logSystemInfo(logInfo, getDefaultCode(), addFileInfoFieldDTO.getTokenId());
    }
}
