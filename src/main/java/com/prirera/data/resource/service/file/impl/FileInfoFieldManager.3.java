package com.prirera.data.resource.service.file.impl;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.vo.desensitize.DataDesensitizeVO;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.data.resource.service.file.IFileInfoField;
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

/**
 * Abstract base for adding file-table fields. The value of getDefaultCode() decides which DAOs,
 * data-source lookups and desensitize manager every call uses. RefreshScope rebuilds the bean when
 * configuration is refreshed.
 */
@RefreshScope
public abstract class FileInfoFieldManager  implements IFileInfoField, IManage {

    /**===============================================数据标准相关请求客户端 开始===============================================**/
    @Autowired
    DataStandardClient dataStandardClient;
    /**===============================================数据标准相关请求客户端 结束===============================================**/

    @Override
    public ResultEntity<Boolean> addFileInfoField(AddFileInfoFieldDTO addFileInfoFieldDTO, String tokenId) {
        // The DAOs are looked up on every call by the default code, not injected, so each call
        // uses the store for the current code.
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        IFileInfoTableDao fileInfoTableDao = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);

        // A table marked as deleted is rejected in the same way as a missing one.
        FileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(addFileInfoFieldDTO.getFileTableId());

        //文件信息表不存在或已删除, 返回错误
        if (fileInfoTablePO == null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
        }

        ResultEntity<Boolean> resultEntity = checkFileInfoField(fileInfoTablePO.getFileTableId(), null,
                addFileInfoFieldDTO.getFieldCode(), addFileInfoFieldDTO.getFieldOrder(),
                addFileInfoFieldDTO.getFieldCnName(), addFileInfoFieldDTO.getFieldName(), getDefaultCode());
        // Any non-zero code from the shared field check is returned unchanged, so an invalid field
        // never causes a data-source lookup.
        if (!resultEntity.getCode().equals(0)) {
            return resultEntity;
        }

        // This stays null when the table has no linked data source. The keyword check further down
        // then falls back to mysql keywords.
        DataSourceVO dataSourceVO = null;

        //如果关联数据源id，查询数据源是否存在
        if (fileInfoTablePO.getDataSourceId() != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), tokenId).getObj();
        }

        // Only tables linked to a data source get their physical column checked against the real
        // database. Unlinked tables skip straight to the keyword check.
        if (fileInfoTablePO.getDataSourceId() != null) {
            //根据ID获取配置的数据库实例失败 (该文件表关联数据源的id，未查询到数据源)
            if (dataSourceVO == null || DCConst.TRUE.equals(dataSourceVO.getIsDelete())) {
                logErrorInfo(null, "添加文件信息字段出错, 根据Id获取配置的数据库实例失败! " +
                                "文件表名称:" + fileInfoTablePO.getFileTableName() +
                                ", 字段名称:" + addFileInfoFieldDTO.getFieldName() +
                                ", 数据源id:" + fileInfoTablePO.getDataSourceId(),
                        getDefaultCode(), addFileInfoFieldDTO.getTokenId());
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getMessage());
            }

            // The VO is copied into a DTO because the provider factory takes a DTO. A non-zero
            // factory code is passed back to the caller as is.
            DataStructProvider dataStructProvider = null;
            try {
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
                }
                dataStructProvider = getDataBaseProviderRet.getObj();
                //判断已有字段或DB的表中是否存在字段
                List<FileInfoFieldPO> checkList = fileInfoFieldDao.getFieldByNameAndFileTableId(addFileInfoFieldDTO.getFieldName(),
                        addFileInfoFieldDTO.getFileTableId(), null);
                // A name is a duplicate if a stored field row of this table already has it, or if
                // the live database table already has that column. The file table name is used as
                // the physical table name.
                if (checkList.size() > 0 || dataStructProvider.isColumnExists(fileInfoTablePO.getFileTableName(), addFileInfoFieldDTO.getFieldName())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS.getCode()
                            , "物理字段名称【" + addFileInfoFieldDTO.getFieldName() + "】已存在");
                }
            } catch (Exception e) {
                // Provider creation and the column lookup can throw. Any exception is logged and
                // becomes an operation-failed result. dataSourceVO cannot be null here because the
                // null case returned earlier.
                logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "添加文件信息字段出错, 数据源操作失败！" + "数据源名称：" + dataSourceVO.getName(), getDefaultCode(), addFileInfoFieldDTO.getTokenId());
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getMessage());
            }
        }


        //如果字段英文名为数据库关键字时, 提示用户！
        if (DBKeywordUtil.isDBKeyword(addFileInfoFieldDTO.getFieldName(), dataSourceVO == null ? "mysql" : dataSourceVO.getType())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENGLISH_NAME_IS_KEYWORD.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_ENGLISH_NAME_IS_KEYWORD.getMessage());
        }

        //设置默认值
        setDefaultFieldInfo(addFileInfoFieldDTO);

        // Defaults are applied to the DTO before this point, so the record picks up the filled-in
        // values.
        FileInfoFieldPO fileInfoFieldPO = new FileInfoFieldPO();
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
        fileInfoFieldPO.setUserId(addFileInfoFieldDTO.getUserId());
        fileInfoFieldPO.setOrganizationId(addFileInfoFieldDTO.getOrganizationId());
        fileInfoFieldPO.setCreateTime(new Date());
        // On insert the update time equals the create time.
        fileInfoFieldPO.setUpdateTime(fileInfoFieldPO.getCreateTime());
        fileInfoFieldPO.setIsPrimaryKey(addFileInfoFieldDTO.getIsPrimaryKey());
        // New fields are never system fields and start with status FALSE.
        fileInfoFieldPO.setIsSystem(DCConst.FALSE);
        fileInfoFieldPO.setFieldStatus(DCConst.FALSE);
        // Any value other than TRUE, including null, is stored as FALSE.
        fileInfoFieldPO.setIsRequired(DCConst.TRUE.equals(addFileInfoFieldDTO.getIsRequired()) ? DCConst.TRUE : DCConst.FALSE);

        //查询添加数据项关系
        MetadataEntityDataItemVO dataItemVO = addDataItemFromAddField(addFileInfoFieldDTO, getDefaultCode(), tokenId);

        //设置数据项标识
        fileInfoFieldPO.setIsReference(!"0".equals(dataItemVO.getDataItemType()) ? DCConst.TRUE : DCConst.FALSE);
        //数据项id
        fileInfoFieldPO.setDataItemId(dataItemVO.getDataItemId());
        //数据项名称
        fileInfoFieldPO.setFieldName(dataItemVO.getDataItemName());
        //数据细则
        fileInfoFieldPO.setDataRuleDescription(addFileInfoFieldDTO.getDataRuleDescription());
        fileInfoFieldPO.setDataRule(addFileInfoFieldDTO.getDataRule());
        fileInfoFieldPO.setDataRange(addFileInfoFieldDTO.getDataRange());
        fileInfoFieldPO.setDataRangeConfig(addFileInfoFieldDTO.getDataRangeConfig());
        fileInfoFieldPO.setShowInEdit(addFileInfoFieldDTO.getShowInEdit());
        fileInfoFieldPO.setShowInBrowse(addFileInfoFieldDTO.getShowInBrowse());
        fileInfoFieldPO.setIsDelete(DCConst.FALSE);

        // The system log and desensitization run only after the row was inserted. Desensitization
        // errors are caught and logged inside makeDesensitization, so they never turn a successful
        // add into a failure.
        if (fileInfoFieldDao.insertFileInfoField(fileInfoFieldPO) > 0) {
            //添加日志
            addSyslog(fileInfoTablePO, addFileInfoFieldDTO);
            makeDesensitization(fileInfoFieldPO, tokenId, addFileInfoFieldDTO);
            return ResultEntity.successMessage(true);
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ADD_FILE_INFO_FIELD_TABLE_FAILED.getCode(),
                StatusCodeEnum.DATA_RESOURCE_ADD_FILE_INFO_FIELD_TABLE_FAILED.getMessage());
    }
    /**
     * Add variant. A rule is saved only when the flag is 1, and any exception is logged, not
     * thrown.
     */
    private void makeDesensitization(FileInfoFieldPO fileInfoFieldPO, String tokenId, AddFileInfoFieldDTO addFileInfoFieldDTO) {
        try {

            if (1 == addFileInfoFieldDTO.getIsDesensitization()) {
                DataDesensitizeVO desensitize = buildDesensitization(getDefaultCode(), fileInfoFieldPO,
                        fileInfoFieldPO.getFileTableId(),addFileInfoFieldDTO.isRes);
                ServiceUtil.getDesensitizeManager(getDefaultCode(), IDataDesensitizeService.class).saveOrCancelDataDesensitize(desensitize,tokenId);
            }
        } catch (Exception e) {
            LogHelper.error("字段：【" + addFileInfoFieldDTO.getFieldName() + "】，脱敏失败，具体原因：" + e.getMessage());
        }

    }

    /**
     * Update variant with the same rules. Here the resource flag comes from getIsRes() on the
     * update DTO.
     */
    private void makeDesensitization(FileInfoFieldPO fileInfoFieldPO, String tokenId, UpdateFileInfoFieldDTO updateFileInfoFieldDTO) {
        try {

            if (1 == updateFileInfoFieldDTO.getIsDesensitization()) {
                DataDesensitizeVO desensitize = buildDesensitization(getDefaultCode(), fileInfoFieldPO,
                        fileInfoFieldPO.getFileTableId(),updateFileInfoFieldDTO.getIsRes());
                ServiceUtil.getDesensitizeManager(getDefaultCode(), IDataDesensitizeService.class).saveOrCancelDataDesensitize(desensitize,tokenId);
            }
        } catch (Exception e) {
            LogHelper.error("字段：【" + fileInfoFieldPO.getFieldName() + "】，脱敏失败，具体原因：" + e.getMessage());
        }

    }

    /**
     * Every rule gets the same fixed cover settings: "******", cover length -1, offset 0,
     * direction 0, table type 1, type 1 and state 1. Only the table id, field id, platform code
     * and resource flag vary between calls.
     */
    private DataDesensitizeVO buildDesensitization(String platCode, FileInfoFieldPO fileInfoFieldPO, Long tableId,Integer isRes) {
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
     * Maps the platform code name to the integer the rule stores. Unknown names and null give 0,
     * the same as "Collection".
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

    private void addSyslog(FileInfoTablePO fileInfoTablePO, AddFileInfoFieldDTO addFileInfoFieldDTO) {
        // The physical name here is taken from the request DTO, and the table is named by its
        // Chinese name.
        String logInfo = "新增文件信息表字段 " +
                "文件信息表【" + fileInfoTablePO.getFileTableCnName() + "】中新增字段,物理字段名称:【" + addFileInfoFieldDTO.getFieldName() + "】,字段中文名:【" + addFileInfoFieldDTO.getFieldCnName() + "】";
        logSystemInfo(logInfo, getDefaultCode(), addFileInfoFieldDTO.getTokenId());
    }
}
