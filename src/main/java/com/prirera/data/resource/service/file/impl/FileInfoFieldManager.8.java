package com.prirera.data.resource.service.file.impl;
import com.prirera.data.center.entity.dto.databasestruct.ColumnParamDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.databasestruct.TableParamDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;

/**
 * On a config refresh this bean is rebuilt, so primaryKeyMode picks up the new value.
 */
@RefreshScope
public abstract class FileInfoFieldManager  implements IFileInfoField, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    private HistoryTableManager historyTableManager;
    /**
     * The fixed length that the hash system field is held at.
     */
    private final static Integer FIELD_LENGTH_500 = 500;
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;

    private void checkHideFieldsStatus(List<FileInfoFieldPO> fileInfoFieldList, List<FileInfoFieldPO> allFileInfoFieldList) {
        String hashCode = SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.HASHCODE);
        for (FileInfoFieldPO item : allFileInfoFieldList) {
            // The hash field is forced to length 500 and set inactive in memory before the filter
            // below, so a corrected hash field always passes that filter and is appended. The
            // database row gets only id, length and status through a selective update.
            if(hashCode.equalsIgnoreCase(item.getFieldName()) && !Objects.equals(item.getFieldLength(), FIELD_LENGTH_500)){
                item.setFieldLength(FIELD_LENGTH_500);
                item.setFieldStatus(DCConst.FALSE);
                FileInfoFieldPO update = new FileInfoFieldPO();
                update.setFieldId(item.getFieldId());
                update.setFieldLength(FIELD_LENGTH_500);
                update.setFieldStatus(DCConst.FALSE);
                ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).updateFileInfoFieldSelective(update);
            }
            // Skip fields that are not file system fields, and skip active fields. The three time
            // fields are the exception and are kept even when active. What is left (inactive
            // system fields plus the time fields) is appended unless a field of the same name,
            // compared case-sensitively, is already listed.
            if((DCConst.TRUE.equals(item.getFieldStatus())
                    && !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME).equalsIgnoreCase(item.getFieldName())
                    && !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(item.getFieldName())
                    && !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE).equalsIgnoreCase(item.getFieldName())) ||
            !SysFieldHelper.fileSysFieldContains(item.getFieldName())){
                continue;
            }
            if(fileInfoFieldList.stream().noneMatch(f->f.getFieldName().equals(item.getFieldName()))){
                fileInfoFieldList.add(item);
            }
        }
    }

    /**
     * Returns the first problem found, in this order: duplicates within the submitted list first,
     * then clashes with other active fields. An empty list succeeds.
     */
    private ResultEntity handleValidate(List<FileInfoFieldPO> fileInfoFieldList, List<FileInfoFieldPO> allFileInfoFieldList) {
        Set<String> fieldNames = new HashSet<>();
        for (FileInfoFieldPO item : fileInfoFieldList) {
            // Duplicate names inside the submission are compared case-sensitively.
            if(fieldNames.contains(item.getFieldName())){
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_FILE_FIELD_EXIST_ARE_MULTIPLE.getCode(),String.format(StatusCodeEnum.DATA_RESOURCE_DATA_FILE_FIELD_EXIST_ARE_MULTIPLE.getMessage(),item.getFieldName()));
            }
            fieldNames.add(item.getFieldName());
        }
        for (FileInfoFieldPO item : fileInfoFieldList) {
            // A clash is another field, with a different id, that is active and has the same name
            // ignoring case.
            FileInfoFieldPO checkFileInfoField = allFileInfoFieldList.stream().filter(af -> !af.getFieldId().equals(item.getFieldId()) &&
                    af.getFieldStatus().equals(DCConst.TRUE) && af.getFieldName().equalsIgnoreCase(item.getFieldName())).findFirst().orElse(null);
            if (checkFileInfoField != null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_FIELD_SYNCHRONIZED.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_FILE_FIELD_SYNCHRONIZED.getMessage(), item.getFieldName()));
            }
        }
        return ResultEntity.successMessage(null);
    }


    private ResultEntity<DataSourceDTO> getDataSourcePO(String platCode, Long dataSourceId, String tokenId) {
        DataSourceVO dataSourceVO = null;
        if (dataSourceId != null) {
            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, platCode, tokenId).getObj();
        }
        // A null id and an empty lookup result both give the same error.
        if (dataSourceVO == null)
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getMessage());
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        // Only properties with matching names and types are copied onto the DTO.
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        return ResultEntity.successMessage(dataSourceDTO);
    }

    private TableStructInfoDTO getTableStructInfo(DataStructProvider dataStructProvider, FileInfoTablePO fileInfoTable, DataSourceDTO dataSourceDTO) {
        TableStructInfoDTO tableStructInfoDTO = new TableStructInfoDTO();
        Map<String, String> tableStruct = new HashMap<>();
        Map<String, Integer> tableIsNull = new HashMap<>();
        List<String> fieldList = new ArrayList<>();
        List<String> pkFields = new ArrayList<>();
        // A null or empty structure yields empty collections, not null.
        List<DBColumnDTO> tableStructDt = dataStructProvider.getEntityDbTableStruct(fileInfoTable.getFileTableName(), null);
        if (null != tableStructDt && tableStructDt.size() > 0) {
            tableStructDt.stream().forEach((item -> {
                // Map keys are lower-cased, while fieldList and pkFields keep the column names as
                // returned.
                tableStruct.put(item.getColumnName().toLowerCase(), item.getDataType());
                tableIsNull.put(item.getColumnName().toLowerCase(), item.getIsNullAble());
                fieldList.add(item.getColumnName());
                if (Objects.equals(item.getIsPrimaryKey(), DCConst.TRUE)) {
                    pkFields.add(item.getColumnName());
                }
            }));
        }
        tableStructInfoDTO.setFieldList(fieldList);
        tableStructInfoDTO.setPkFields(pkFields);
        tableStructInfoDTO.setTableIsNull(tableIsNull);
        tableStructInfoDTO.setTableStruct(tableStruct);
        return tableStructInfoDTO;
    }

    private ResultEntity createTable(DataStructProvider dataStructProvider,
                                     FileInfoTablePO fileInfoTable, String tokenId,
                                     List<FileInfoFieldPO> fileInfoFieldList, String dataBaseType, Boolean tableIsExists) {
        // The history table name check runs first, and any non-zero code is returned unchanged.
        ResultEntity<Boolean> checkResult = historyTableManager.checkHistoryTableName(dataStructProvider,
                fileInfoTable.getFileTableName(), getDefaultCode(), DCConst.TableType.DATATABLE);
        if (checkResult.getCode() != 0) return checkResult;
        // Every field is mapped and checked before anything is created, so a rejected key or Long
        // column leaves no table behind.
        ResultEntity<Boolean> createTableForSysToDbRet = this.createTableForSysToDb(fileInfoFieldList,
                getDefaultCode(), dataBaseType, dataStructProvider, fileInfoTable, tokenId);
        if (!createTableForSysToDbRet.getCode().equals(0)) {
            return createTableForSysToDbRet;
        }
        // This assigns only the local parameter; the caller never sees the created flag, only the
        // returned result.
        tableIsExists = createTableForSysToDbRet.getObj();
        // A successful call that reports no table is still turned into a creation failure.
        if (!tableIsExists)
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getMessage(), false);
        return ResultEntity.successMessage(null);
    }

    private ResultEntity<Boolean> createTableForSysToDb(List<FileInfoFieldPO> fileInfoFieldCol,
                                                        String platCode, String dataBaseType,
                                                        DataStructProvider dataStructProvider,
                                                        FileInfoTablePO entity, String tokenId) {
        int noPKCount = 0;
        int longTypeColumnCount = 0;
        TableParamDTO table = new TableParamDTO();
        List<ColumnParamDTO> columns = new ArrayList<>();
        // A column becomes the primary key only when its name matches the ID system field,
        // ignoring case. The isPrimaryKey flag on the field is used just for the checks and the
        // key count.
        for (int i = 0; i < fileInfoFieldCol.size(); i++) {
            FileInfoFieldPO fieldItem = fileInfoFieldCol.get(i);
            //字段类型映射
            columns.add(createColumnParamDTO(fieldItem, dataBaseType, platCode, tokenId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fieldItem.getFieldName()) ? DCConst.TRUE : DCConst.FALSE, fieldItem.getIsRequired()));
            if (Objects.equals(DCConst.TRUE, fieldItem.getIsPrimaryKey())) {
                //sqlserver的max类型字段不能作为主键
                if ("sqlserver".equalsIgnoreCase(dataBaseType)) {
                    // A negative length stands for max here, which SQL Server cannot use as a key.
                    if (fieldItem.getFieldLength() != null && fieldItem.getFieldLength() < 0) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                        fieldItem.getFieldName(), fieldItem.getFieldType()+"(max)"));
                    }
                } else if ("oracle".equalsIgnoreCase(dataBaseType)) {
                    //oracle里长度达到2000的字段不能作为主键
                    if (fieldItem.getFieldLength() != null && fieldItem.getFieldLength() >= 2000) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(), fieldItem.getFieldName(), fieldItem.getFieldType()+"(2000)"));
                    }
                    //oracle里不支持long类型的字段作为主键
                    else if ("Long".equalsIgnoreCase(fieldItem.getFieldType())) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_PK_FIELD_CANNOT_LONG_FAILED.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(), fieldItem.getFieldName(),"long"));
                    }
                }
                // Only primary-key fields other than DBID count, using an exact name match. If
                // DBID is the only key field, the count stays 0 and the table is refused below.
                if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equals(fieldItem.getFieldName())) {
                    noPKCount++;
                }
            }
            // Counted over all fields, not only key fields. Oracle tables may hold at most one
            // Long column.
            if ("oracle".equalsIgnoreCase(dataBaseType) && "Long".equalsIgnoreCase(fieldItem.getFieldType())) {
                longTypeColumnCount++;
            }
        }
        if (longTypeColumnCount > 1) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getMessage());
        }
        if (noPKCount == 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getMessage());
        }
        table.setTableName(entity.getFileTableName());
        table.setColumns(columns);
        table.setSchemaName(dataStructProvider.currentDataSource.getDbSchema());
        return ResultEntity.successMessage(dataStructProvider.createTable(table));
    }

    public Boolean setDBFieldDesc(TableStructInfoDTO tableStructInfoDTO, List<FileInfoFieldPO> fileInfoFieldPOList,
                                  DataStructProvider dataStructProvider, String tableName, String platCode, String tokenId) {
        Boolean result = true;
        try {
            Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
            for (FileInfoFieldPO item : fileInfoFieldPOList) {
                String columnType = getColumnType(tableStruct, item, dataStructProvider.getDbType(), platCode, tokenId);
                //主键模式为GUID时按数据库类型调整主键字段类型为36位字符类型
                if (item.getFieldName().equalsIgnoreCase(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID))) {
                    // This matches the GUID branch of getPrimaryKeyType, but here dbType must
                    // match exactly in lower case. Outside GUID mode the looked-up type is kept.
                    boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
                    if (isGuid) {
                        if (dataStructProvider.getDbType().equals("postgresql")) {
                             columnType = "character varying(36)";
                        } else if(dataStructProvider.getDbType().equals("kingbase")){
                             columnType = "character(36)";
                        } else if(dataStructProvider.getDbType().equals("dm")){
                             columnType = "varchar(36)";
                        } else if (dataStructProvider.getDbType().equals("sqlserver")) {
                            columnType = "nvarchar(36)";
                        } else {
                            columnType = "char(36)";
                        }

                    }
                }
                // A failed column does not stop the loop, and the remaining fields are still
                // described. An exception is logged and the result keeps whatever value it had
                // before, so it can still be true.
                if (!dataStructProvider.setColumnDescription(item.getFieldName(), item.getFieldType(), item.getFieldLength(),
                        item.getFieldScale(), item.getDescription(), dataStructProvider.currentDataSource.getDbSchema(), tableName, columnType, item.getIsPrimaryKey(), item.getIsRequired())) {
                    result = false;
                }
            }
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "设置字段描述信息方法异常", platCode, tokenId);
        }
        return result;
    }

    public ColumnParamDTO createColumnParamDTO(FileInfoFieldPO fileInfoFieldPO, String dbType, String platCode, String tokenId, Integer isPrimaryKey, Integer isRequired) {
        ColumnParamDTO newColumn = new ColumnParamDTO();
        newColumn.setColumnName(fileInfoFieldPO.getFieldName());
        newColumn.setColumnScale(fileInfoFieldPO.getFieldScale());
        newColumn.setColumnLength(fileInfoFieldPO.getFieldLength());
        // The column is nullable only when isRequired equals FALSE, so a null isRequired yields
        // NOT NULL.
        if (DCConst.FALSE.equals(isRequired)) {
            newColumn.setIsNull(DCConst.TRUE);
        } else {
            newColumn.setIsNull(DCConst.FALSE);
        }
        // One remote lookup per column. The returned type object is changed below before it is
        // attached to the column.
        MetadataTypeVO metadataTypeVO = (MetadataTypeVO) dataStandardClient.getMetadataTypeByDataTypeName(fileInfoFieldPO.getFieldType(), platCode, tokenId).getObj();
        // Only the type for the given database is overridden. An unrecognised dbType keeps the
        // standard type.
        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(fileInfoFieldPO.getFieldName()))
            if (dbType.equalsIgnoreCase("postgresql")) {
                metadataTypeVO.setPgsqlDbType(getPrimaryKeyType(dbType, metadataTypeVO.getPgsqlDbType()));
            } else if (dbType.equalsIgnoreCase("dm")) {
                metadataTypeVO.setDm8DbType(getPrimaryKeyType(dbType, metadataTypeVO.getDm8DbType()));
            } else if (dbType.equalsIgnoreCase("kingbase")) {
                metadataTypeVO.setKingBaseDbType(getPrimaryKeyType(dbType, metadataTypeVO.getKingBaseDbType()));
            } else if (dbType.equalsIgnoreCase("mysql")) {
                metadataTypeVO.setMysqlDbType(getPrimaryKeyType(dbType, metadataTypeVO.getMysqlDbType()));
            } else if (dbType.equalsIgnoreCase("sqlserver")) {
                metadataTypeVO.setSqlDbType(getPrimaryKeyType(dbType, metadataTypeVO.getSqlDbType()));
            } else if (dbType.equalsIgnoreCase("oracle")) {
                metadataTypeVO.setOracleDbType(getPrimaryKeyType(dbType, metadataTypeVO.getOracleDbType()));
            }
        // The three time fields get a datetime type with length 3, but only when dbType is exactly
        // "mysql" or "sqlserver". Other databases keep the standard type.
        if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME).equalsIgnoreCase(newColumn.getColumnName()) || SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(newColumn.getColumnName()) || SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE).equalsIgnoreCase(newColumn.getColumnName())) {
            if ("mysql".equals(dbType)) {
                metadataTypeVO.setMysqlDbType("datetime");
                newColumn.setColumnLength(3);
            } else if ("sqlserver".equals(dbType)) {
                metadataTypeVO.setSqlDbType("datetime2");
                newColumn.setColumnLength(3);
            }
        }
        newColumn.setColumnType(metadataTypeVO);
        if (Objects.equals(DCConst.TRUE, isPrimaryKey)) {
            if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fileInfoFieldPO.getFieldName())) {
                newColumn.setIsPrimaryKey(DCConst.TRUE);
            } else {
                newColumn.setIsNull(DCConst.FALSE);
                newColumn.setIsPrimaryKey(DCConst.FALSE);
            }
        } else {
            newColumn.setIsPrimaryKey(DCConst.FALSE);
        }
        return newColumn;
    }

    /**
     * The incoming columnType is always replaced. GUID mode gives a 36-character string type per
     * database and any other mode gives bigint. For example, GUID on postgresql gives "character
     * varying(36)".
     */
    private String getPrimaryKeyType(String dbType, String columnType) {
        boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
        if (dbType.equals("postgresql")) {
            if (isGuid) {
                columnType = "character varying(36)";
            } else {
                columnType = "bigint";
            }
        } else if(dbType.equals("kingbase")){
            if (isGuid) {
                columnType = "character(36)";
            } else {
                columnType = "bigint";
            }
        } else if(dbType.equals("dm")){
            if (isGuid) {
                columnType = "varchar(36)";
            } else {
                columnType = "bigint";
            }
        }else if (dbType.equals("sqlserver")) {
            if (isGuid) {
                columnType = "nvarchar(36)";
            } else {
                columnType = "bigint";
            }
        } else {
            if (isGuid) {
                columnType = "char(36)";
            } else {
                columnType = "bigint";
            }
        }
        return columnType;
    }

    private String getColumnType(Map<String, String> tableStruct, FileInfoFieldPO fileInfoField,  String dbType, String platCode, String tokenId) {
        List<String> typeMapping = ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).getDBColumnTypeMapping(dbType, fileInfoField.getFieldType(), platCode, tokenId);
        // The tableStruct keys are lower-case, so the existing column type is kept only when the
        // field name matches in lower case and that type is among the accepted mappings. Otherwise
        // the default mapped type is used.
        if (typeMapping != null && typeMapping.contains(tableStruct.get(fileInfoField.getFieldName()))) {
            return tableStruct.get(fileInfoField.getFieldName());
        }
        return ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).getDBColumnType(dbType, fileInfoField.getFieldType(), platCode, tokenId);
    }

    /**
     * Counts key-flagged fields other than ID and always returns success. The count is returned in
     * the result, and no error is ever raised here.
     */
    private ResultEntity validateColType(List<FileInfoFieldPO> fileInfoFieldPOList, String dataBaseType, String platCode, String tokenId) {
        int noPKCount = 0;
        for (FileInfoFieldPO fileInfoField : fileInfoFieldPOList) {
            if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fileInfoField.getFieldName()) && Objects.equals(fileInfoField.getIsPrimaryKey(), DCConst.TRUE)) {
                noPKCount++;
            }
        }
        return ResultEntity.successMessage(noPKCount);
    }

}
