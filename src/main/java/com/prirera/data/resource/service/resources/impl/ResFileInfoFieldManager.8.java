package com.prirera.data.resource.service.resources.impl;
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
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.resources.IResFileInfoField;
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

@RefreshScope
public abstract class ResFileInfoFieldManager implements IResFileInfoField, IManage {
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    private HistoryTableManager historyTableManager;
    /**
     * hashcode字段长度500
     */
    private static final Integer FIELD_LENGTH_500 = 500;
    /**
     * 主键模式
     */
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;


    /**
     * 检查隐藏字段状态
     *
     * @param fileInfoFieldList    文件字段集合
     * @param allFileInfoFieldList 所有文件字段集合
     */
    private void checkHideFieldsStatus(List<ResFileInfoFieldPO> fileInfoFieldList, List<ResFileInfoFieldPO> allFileInfoFieldList) {
        String hashCode = SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.HASHCODE);
        // The hashcode length correction runs before the enabled-field skip, so it reaches every
        // hashcode row, including enabled ones. It also sets the status to FALSE, so the row then
        // falls through the skip below and can be appended for synchronization.
        for (ResFileInfoFieldPO item : allFileInfoFieldList) {
            //hashcode字段长度不为500时修改为500
            if (hashCode.equalsIgnoreCase(item.getFieldName()) && !Objects.equals(item.getFieldLength(), FIELD_LENGTH_500)) {
                // The in-memory row is changed as well as the stored one so the checks later in
                // this same iteration see FALSE. The update object carries only id, length and
                // status.
                item.setFieldLength(FIELD_LENGTH_500);
                item.setFieldStatus(DCConst.FALSE);
                ResFileInfoFieldPO update = new ResFileInfoFieldPO();
                update.setFieldId(item.getFieldId());
                update.setFieldLength(FIELD_LENGTH_500);
                update.setFieldStatus(DCConst.FALSE);
                ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).updateFileInfoFieldSelective(update);
            }
            // 已启用的字段跳过，但开始时间、修改时间、访问时间字段除外
            if (DCConst.TRUE.equals(item.getFieldStatus()) &&
                    !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME).equalsIgnoreCase(item.getFieldName())
                    && !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(item.getFieldName())
                    && !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE).equalsIgnoreCase(item.getFieldName())
            ) {
                continue;
            }
            // Only system file fields are candidates for being appended. User fields missing from
            // fileInfoFieldList stay out.
            if (!SysFieldHelper.fileSysFieldContains(item.getFieldName())) {
                continue;
            }
            // 系统文件字段不在集合中时补入
            if (fileInfoFieldList.stream().allMatch(f -> !f.getFieldName().equals(item.getFieldName()))) {
                // This appends to the caller's list. The name match here is case-sensitive, unlike
                // the case-insensitive system-name checks above.
                fileInfoFieldList.add(item);
            }
        }
    }

    /**
     * 处理验证
     *
     * @param fileInfoFieldList    文件字段
     * @param allFileInfoFieldList 所有文件字段
     * @return {@link ResultEntity}
     */
    private ResultEntity handleValidate(List<ResFileInfoFieldPO> fileInfoFieldList, List<ResFileInfoFieldPO> allFileInfoFieldList) {
        // First pass rejects a name repeated within the submitted list. The comparison is exact,
        // so "Name" and "name" both pass this pass.
        Set<String> fieldNames = new HashSet<>();
        for (ResFileInfoFieldPO item : fileInfoFieldList) {
            if (fieldNames.contains(item.getFieldName())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_FILE_FIELD_EXIST_ARE_MULTIPLE.getCode(),
                        String.format(StatusCodeEnum.DATA_RESOURCE_DATA_FILE_FIELD_EXIST_ARE_MULTIPLE.getMessage(),
                                item.getFieldName()));
            }
            fieldNames.add(item.getFieldName());
        }
        for (ResFileInfoFieldPO item : fileInfoFieldList) {
            // Second pass rejects a name that, ignoring case, already belongs to a different
            // enabled field. A row with the same id is the field itself and is excluded. Every row
            // in allFileInfoFieldList needs a non-null id and status here.
            ResFileInfoFieldPO checkFileInfoField = allFileInfoFieldList.stream()
                    .filter(af -> !af.getFieldId().equals(item.getFieldId()) &&
                            af.getFieldStatus().equals(DCConst.TRUE) &&
                            af.getFieldName().equalsIgnoreCase(item.getFieldName())).findFirst().orElse(null);
            if (checkFileInfoField != null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_FIELD_SYNCHRONIZED.getCode(),
                        String.format(StatusCodeEnum.DATA_RESOURCE_FILE_FIELD_SYNCHRONIZED.getMessage(), item.getFieldName()));
            }
        }

        // Both checks passed. Success carries no object.
        return ResultEntity.successMessage(null);
    }


    /**
     * 获取数据源po
     *
     * @param platCode     平台cod
     * @param dataSourceId 数据来源id
     * @param tokenId      令牌id
     * @return {@link DataSourceDTO}
     */
    private ResultEntity<DataSourceDTO> getDataSourcePO(String platCode, Long dataSourceId, String tokenId) {
        // A null id skips the remote call and yields the same error as an unknown data source.
        DataSourceVO dataSourceVO = null;
        if (dataSourceId != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, platCode, tokenId).getObj();
        }
        if (dataSourceVO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getMessage());
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        return ResultEntity.successMessage(dataSourceDTO);
    }

    /**
     * 获取TableStructInfoDTO表结构信息
     *
     * @param dataStructProvider 数据结构提供者
     * @param fileInfoTable     资源信息表
     * @param dataSourceDTO    数据源
     * @return {@link TableStructInfoDTO}
     */
    private TableStructInfoDTO getTableStructInfo(DataStructProvider dataStructProvider, ResFileInfoTablePO fileInfoTable, DataSourceDTO dataSourceDTO) {
        // Map keys are lowercased column names, while fieldList and pkFields keep the database's
        // case. A null or empty structure yields empty collections, never null.
        TableStructInfoDTO tableStructInfoDTO = new TableStructInfoDTO();
        Map<String, String> tableStruct = new HashMap<>();
        Map<String, Integer> tableIsNull = new HashMap<>();
        List<String> fieldList = new ArrayList<>();
        List<String> pkFields = new ArrayList<>();
        List<DBColumnDTO> tableStructDt
        = dataStructProvider.getEntityDbTableStruct(fileInfoTable.getFileTableName(), null);
        if (tableStructDt != null && tableStructDt.size() > 0) {
            tableStructDt.stream().forEach(item -> {
                tableStruct.put(item.getColumnName().toLowerCase(), item.getDataType());
                tableIsNull.put(item.getColumnName().toLowerCase(), item.getIsNullAble());
                fieldList.add(item.getColumnName());
                if (Objects.equals(item.getIsPrimaryKey(), DCConst.TRUE)) {
                    pkFields.add(item.getColumnName());
                }
            });
        }
        tableStructInfoDTO.setFieldList(fieldList);
        tableStructInfoDTO.setPkFields(pkFields);
        tableStructInfoDTO.setTableIsNull(tableIsNull);
        tableStructInfoDTO.setTableStruct(tableStruct);
        return tableStructInfoDTO;
    }

    /**
     * 创建表
     *
     * @param dataStructProvider 数据结构提供者
     * @param fileInfoTable     数据文件信息表
     * @param tokenId           令牌id
     * @param tableIsExists     表存在
     * @return {@link ResultEntity}
     */
    private ResultEntity createTable(DataStructProvider dataStructProvider, ResFileInfoTablePO fileInfoTable,
                                     String tokenId, List<ResFileInfoFieldPO> fileInfoFieldList, String dataBaseType, Boolean tableIsExists) {
        // The history-table name check runs before any DDL. Any non-zero code aborts table
        // creation.
        ResultEntity<Boolean> checkResult = historyTableManager.checkHistoryTableName(dataStructProvider,
                fileInfoTable.getFileTableName(),
                getDefaultCode(),DCConst.TableType.DATATABLE);
        if (checkResult.getCode() != 0) {
            return checkResult;
        }

        ResultEntity<Boolean> createTableForSysToDbRet = createTableForSysToDb(fileInfoFieldList,
                getDefaultCode(), dataBaseType, dataStructProvider, fileInfoTable, tokenId);
        if (!createTableForSysToDbRet.getCode().equals(0)) {
            return createTableForSysToDbRet;
        }
        tableIsExists = createTableForSysToDbRet.getObj();
        // A false result from createTable is reported as a creation failure.
        if (!tableIsExists) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getMessage(), false);
        }
        return ResultEntity.successMessage(null);
    }


    /**
     * 创建表系统到数据库
     *
     * @param fileInfoFieldCol 文件信息字段col
     * @param platCode         平台cod
     * @param dataBaseType     数据基库类型
     * @param dataStructProvider    数据结构提供者
     * @param entity           文件信息表
     * @return {@link Boolean}
     */
    private ResultEntity<Boolean> createTableForSysToDb(List<ResFileInfoFieldPO> fileInfoFieldCol, String platCode,
                                                        String dataBaseType, DataStructProvider dataStructProvider,
                                                        ResFileInfoTablePO entity, String tokenId) {
        // Only the ID system field is passed to createColumnParamDTO as a primary key. The
        // isPrimaryKey flags on other fields only drive the checks below. The method returns on
        // the first key field that breaks a database rule.
        int noPKCount = 0;
        int longTypeColumnCount = 0;
        TableParamDTO table = new TableParamDTO();
        List<ColumnParamDTO> columns = new ArrayList<>();
        ResFileInfoFieldPO fieldItem;
        for (int i = 0; i < fileInfoFieldCol.size(); i++) {
            fieldItem = fileInfoFieldCol.get(i);
            columns.add(createColumnParamDTO(fieldItem, dataBaseType, platCode, tokenId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fieldItem.getFieldName())
                            ? DCConst.TRUE
                            : DCConst.FALSE, fieldItem.getIsRequired()));
            if (Objects.equals(DCConst.TRUE, fieldItem.getIsPrimaryKey())) {
                // A negative length is reported as type(max), which cannot be a key on SQL Server.
                if ("sqlserver".equalsIgnoreCase(dataBaseType)) {
                    if (fieldItem.getFieldLength() != null && fieldItem.getFieldLength() < 0) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                        fieldItem.getFieldName(), fieldItem.getFieldType() + "(max)"));
                    }
                } else if ("oracle".equalsIgnoreCase(dataBaseType)) {
                    // On Oracle a key field may be at most 1999 long. A length of 2000 or more is
                    // rejected.
                    if (fieldItem.getFieldLength() != null && fieldItem.getFieldLength() >= 2000) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                        fieldItem.getFieldName(), fieldItem.getFieldType() + "(2000)"));
                    }
                    if ("Long".equalsIgnoreCase(fieldItem.getFieldType())) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_PK_FIELD_CANNOT_LONG_FAILED.getCode(),
                                String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                        fieldItem.getFieldName(), "long"));
                    }
                }
                // Key fields other than the base DBID field are counted, and at least one is
                // required. This name match is case-sensitive.
                if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equals(fieldItem.getFieldName())) {
                    noPKCount++;
                }
            }
            // Oracle Long columns are counted whether or not they are keys. Two of them fail the
            // whole table even if neither is a key.
            if ("oracle".equalsIgnoreCase(dataBaseType) && "Long".equalsIgnoreCase(fieldItem.getFieldType())) {
                longTypeColumnCount++;
            }
        }
        // These table-wide checks run only after every field passed the per-field key checks.
        if (longTypeColumnCount > 1) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getMessage());
        }
        if (noPKCount == 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getMessage());
        }
        table.setTableName(entity.getFileTableName());
        table.setColumns(columns);
        // The schema comes from the provider's current data source.
        table.setSchemaName(dataStructProvider.currentDataSource.getDbSchema());
        // The Boolean from createTable becomes the result object. Callers treat false as failure.
        return ResultEntity.successMessage(dataStructProvider.createTable(table));
    }


    /**
     * 设置字段描述
     *
     * @param tableStructInfoDTO 表结构信息
     * @param fileInfoFieldPOList 实体类字段po名单
     * @param dataStructProvider 数据结构提供者
     * @param tableName          表名
     * @param platCode           平台cod
     * @param tokenId            令牌id
     * @return {@link Boolean}
     */
    public Boolean setDBFieldDesc(TableStructInfoDTO tableStructInfoDTO,
                                  List<ResFileInfoFieldPO> fileInfoFieldPOList,
                                  DataStructProvider dataStructProvider, String tableName, String platCode, String tokenId) {
        // One failed column sets the result to false, but the remaining columns are still
        // processed. An exception is logged and not rethrown, and the result returned is whatever
        // it was when the exception occurred.
        Boolean result = true;
        try {
            Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
            String columnType;
            for (ResFileInfoFieldPO item : fileInfoFieldPOList) {
                columnType = getColumnType(tableStruct, item, dataStructProvider.getDbType(), platCode, tokenId);
                // In GUID mode the DBID column always gets a fixed 36-character type for the
                // database, replacing the mapped type. In other modes it keeps the getColumnType
                // result. Database names are matched case-sensitively here.
                if (item.getFieldName().equalsIgnoreCase(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID))) {
                    boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
                    if (isGuid) {
                        if (dataStructProvider.getDbType().equals("postgresql")) {
                            columnType = "character varying(36)";
                        } else if (dataStructProvider.getDbType().equals("kingbase")) {
                            columnType = "character(36)";
                        } else if (dataStructProvider.getDbType().equals("dm")) {
                            columnType = "varchar(36)";
                        } else if (dataStructProvider.getDbType().equals("sqlserver")) {
                            columnType = "nvarchar(36)";
                        } else {
                            columnType = "char(36)";
                        }
                    }
                }
                if (!dataStructProvider.setColumnDescription(item.getFieldName(), item.getFieldType(),
                        item.getFieldLength(), item.getFieldScale(), item.getDescription(),
                        dataStructProvider.currentDataSource.getDbSchema(), tableName, columnType, item.getIsPrimaryKey(),
                        item.getIsRequired())) {
                    result = false;
                }
            }
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "设置字段描述信息方法异常", platCode, tokenId);
        }
        return result;
    }

    /**
     * 创建columnParam对象
     */
    public ColumnParamDTO createColumnParamDTO(ResFileInfoFieldPO fileInfoFieldPO, String dbType, String platCode, String tokenId,
                                               Integer isPrimaryKey, Integer isRequired) {
        ColumnParamDTO newColumn = new ColumnParamDTO();
        newColumn.setColumnName(fileInfoFieldPO.getFieldName());
        newColumn.setColumnScale(fileInfoFieldPO.getFieldScale());
        newColumn.setColumnLength(fileInfoFieldPO.getFieldLength());
        
        // Only an explicit FALSE makes the column nullable. TRUE, null or any other value gives
        // NOT NULL.
        if (DCConst.FALSE.equals(isRequired)) {
            newColumn.setIsNull(DCConst.TRUE);
        } else {
            newColumn.setIsNull(DCConst.FALSE);
        }
        // The type entry is looked up by the field's type name. The overrides below replace only
        // the entry for the target database.
        MetadataTypeVO metadataTypeVO
        = dataStandardClient.getMetadataTypeByDataTypeName(fileInfoFieldPO.getFieldType(), platCode, tokenId).getObj();
        // For an unlisted database type the DBID column keeps its mapped type.
        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)
                .equalsIgnoreCase(fileInfoFieldPO.getFieldName())) {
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
        }
        // On MySQL and SQL Server the three time fields become datetime and datetime2 with length
        // 3, which those databases read as fractional-second precision (milliseconds). Other
        // databases keep the mapped type.
        if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME).equalsIgnoreCase(newColumn.getColumnName())
                || SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(newColumn.getColumnName())
                || SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE).equalsIgnoreCase(newColumn.getColumnName())) {
            if ("mysql".equals(dbType)) {
                metadataTypeVO.setMysqlDbType("datetime");
                newColumn.setColumnLength(3);
            } else if ("sqlserver".equals(dbType)) {
                metadataTypeVO.setSqlDbType("datetime2");
                newColumn.setColumnLength(3);
            }
        }
        newColumn.setColumnType(metadataTypeVO);
        // Only the ID field becomes a real primary key. Any other field flagged as key is forced
        // NOT NULL without being a key.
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
     * The incoming columnType is ignored. GUID mode gives a 36-character string type per database,
     * and any other mode gives bigint. Names are matched exactly, so any name not listed,
     * including mysql and oracle, falls to char(36) or bigint.
     */
    private String getPrimaryKeyType(String dbType, String columnType) {
        boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
        if (dbType.equals("postgresql")) {
            if (isGuid) {
                columnType = "character varying(36)";
            } else {
                columnType = "bigint";
            }
        } else if (dbType.equals("kingbase")) {
            if (isGuid) {
                columnType = "character(36)";
            } else {
                columnType = "bigint";
            }
        } else if (dbType.equals("dm")) {
            if (isGuid) {
                columnType = "varchar(36)";
            } else {
                columnType = "bigint";
            }
        } else if (dbType.equals("sqlserver")) {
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

    /**
     * The column's current database type is kept when it is one of the types mapped for the
     * field's type. Otherwise the default type for that field type is returned. A column absent
     * from tableStruct leads to the default type.
     */
    private String getColumnType(Map<String, String> tableStruct, ResFileInfoFieldPO fileInfoField, String dbType, String platCode, String tokenId) {
        List<String> typeMapping =
        ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).
                        getDBColumnTypeMapping(dbType, fileInfoField.getFieldType(), platCode, tokenId);
        if (typeMapping != null && typeMapping.contains(tableStruct.get(fileInfoField.getFieldName()))){
            return tableStruct.get(fileInfoField.getFieldName());
        }
        return ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).
                        getDBColumnType(dbType, fileInfoField.getFieldType(), platCode, tokenId);
    }

    /**
     * Counts fields flagged as key other than the ID field and returns the count as the result
     * object. This method never returns an error.
     */
    private ResultEntity validateColType(List<ResFileInfoFieldPO> fileInfoFieldPOList, String dataBaseType, String platCode, String tokenId) {
        int noPKCount = 0;
        
        for (ResFileInfoFieldPO fileInfoField : fileInfoFieldPOList) {
            if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)
                    .equalsIgnoreCase(fileInfoField.getFieldName())) {
                if (Objects.equals(fileInfoField.getIsPrimaryKey(), DCConst.TRUE)) {
                    noPKCount++;
                }
            }
        }
        return ResultEntity.successMessage(noPKCount);
    }

}
