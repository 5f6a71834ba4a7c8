package com.prirera.data.resource.service.metadata.impl;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.ColumnParamDTO;
import com.prirera.data.center.entity.dto.databasestruct.TableParamDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;

/**
 * Builds and checks physical columns and tables for metadata entities. Column types are looked up
 * per database from the data standard client.
 */
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    @Override
    public ResultEntity<Integer> getInfoItemMaxOrder(Long entityId, String platCode, Integer isRes, String tokenId) {
        // The client takes isRes before platCode, the reverse of this method's parameter order.
        return dataStandardClient.getFieldNameOrderMax(entityId, isRes, platCode, tokenId);
    }

    /**
     * Appends one new filter group rather than replacing the existing ones. The group holds a
     * physical-field-name condition over the system field list and an equality on the entity id.
     * The same queryModelDTO is changed in place and returned.
     */
    private QueryModelDTO getFilterSysFieldParam(QueryModelDTO queryModelDTO, Long entityId) {
        List<String> sysFields = new ArrayList<>();
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID));

        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterFieldDTO filterFieldDTO1 = new FilterFieldDTO();
        filterFieldDTO1.setFieldName("lzdc_sys_physical_field_name");
        filterFieldDTO1.setFieldType(10);
        filterFieldDTO1.setFieldValue(sysFields);
        filterFieldDTO1.setOperationType(90);
        filterFields.add(filterFieldDTO1);
        FilterFieldDTO tempField = new FilterFieldDTO();
        tempField.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
        tempField.setFieldType(40);
        tempField.setFieldName("lzdc_sys_entity_id");
        tempField.setFieldValue(entityId);
        filterFields.add(tempField);

        FilterGroupModelDTO filterGroupModel1 = new FilterGroupModelDTO();
        filterGroupModel1.setFilterFields(filterFields);
        // Logic type 0 is set on the group holding both conditions. The same value is used in the
        // overload below.
        filterGroupModel1.setLogicType(0);

        FilterModelDTO filterModelDTO = queryModelDTO.getFilterModel();
        List<FilterGroupModelDTO> filterGroupModel;
        if (filterModelDTO == null) {
            filterModelDTO = new FilterModelDTO();
            filterGroupModel = new ArrayList<>();
        } else {
            // An existing filter model must already hold a non-null group list, since the new
            // group is added to it directly.
            filterGroupModel = filterModelDTO.getFilterGroupModel();
        }
        filterGroupModel.add(filterGroupModel1);
        filterModelDTO.setFilterGroupModel(filterGroupModel);
        queryModelDTO.setFilterModel(filterModelDTO);
        return queryModelDTO;
    }

    /**
     * Same as the overload above but without the entity id condition, so the system-field
     * condition applies across all entities.
     */
    private QueryModelDTO getFilterSysFieldParam(QueryModelDTO queryModelDTO) {
        List<String> sysFields = new ArrayList<>();
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID));

        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterFieldDTO filterFieldDTO1 = new FilterFieldDTO();
        filterFieldDTO1.setFieldName("lzdc_sys_physical_field_name");
        filterFieldDTO1.setFieldType(10);
        filterFieldDTO1.setFieldValue(sysFields);
        filterFieldDTO1.setOperationType(90);
        filterFields.add(filterFieldDTO1);

        FilterGroupModelDTO filterGroupModel1 = new FilterGroupModelDTO();
        filterGroupModel1.setFilterFields(filterFields);
        filterGroupModel1.setLogicType(0);

        FilterModelDTO filterModelDTO = queryModelDTO.getFilterModel();
        List<FilterGroupModelDTO> filterGroupModel;
        if (filterModelDTO == null) {
            filterModelDTO = new FilterModelDTO();
            filterGroupModel = new ArrayList<>();
        } else {
            filterGroupModel = filterModelDTO.getFilterGroupModel();
        }
        filterGroupModel.add(filterGroupModel1);
        filterModelDTO.setFilterGroupModel(filterGroupModel);
        queryModelDTO.setFilterModel(filterModelDTO);
        return queryModelDTO;
    }

    /**
     * Every valid item needs an existing entity. Compound items are valid without a data item. All
     * other items need a data item whose data type and name are non-empty.
     */
    @Override
    public boolean checkIsValidInfoItem(MetadataEntityInfoItemPO infoItem, Integer isResource, String tokenId) {
        if (infoItem == null) {
            return false;
        }
        //region 验证下 实体是否正常
        MetadataEntityPO entityPO = MetadataManager.selectEntityByEntityId(infoItem.getEntityId(), isResource, getDefaultCode(), tokenId);
        if (entityPO == null) {
            return false;
        }
        //endregion
        if (Objects.equals(DCConst.InfoItemType.COMPOUND, infoItem.getInfoItemType())) {
            return true;//复合信息项肯定是正确的
        }
        //region 系统信息项
        if (infoItem.getDataItemId() == null) {
            return false;//数据项表id必要
        }
        MetadataEntityDataItemVO dataItemVO = dataStandardClient.getMetadataEntityDataItemById(infoItem.getDataItemId(), getDefaultCode(), "111").getObj();
        if (dataItemVO == null || org.springframework.util.StringUtils.isEmpty(dataItemVO.getDataType()) || org.springframework.util.StringUtils.isEmpty(dataItemVO.getDataItemName())) {
            return false;//数据项dataType、name必要
        }
        //endregion

        return true;
    }

    // 设置指定字段的是否为空
    private String setColumnNull(String columnName, Map<String, Integer> tableIsNull
            , String dataBaseType, DataStructProvider dataStructProvider, MetadataEntityPO entity, MetadataEntityDataItemVO dataItem
            , int dataLength, int dataScale, String pkColumns, String pkColumnName, String platCode, String tokenId) {
        int oracleIntLength = 10;
        // The key column named by pkColumnName is skipped entirely, so pkColumns comes back
        // unchanged for it.
        if (!columnName.equalsIgnoreCase(pkColumnName)) {
            try {
                // Columns missing from tableIsNull, or mapped to DCConst.TRUE, get the NOT NULL
                // change. Columns mapped to any other value are left as they are.
                if (!tableIsNull.containsKey(columnName) || Objects.equals(tableIsNull.get(columnName), DCConst.TRUE)) {
                    String dataTypeName = dataItem.getDataType();
                    MetadataTypeVO metadataTypeVO = dataStandardClient.getMetadataTypeByDataTypeName(dataTypeName, platCode, tokenId).getObj();
                    // For Oracle Int items the length is forced to 10 regardless of the data
                    // item's length.
                    if (("oracle").equalsIgnoreCase(dataBaseType) && "Int".equalsIgnoreCase(dataTypeName)) {
                        dataLength = 10;
                    }

                    // The branch follows the provider's own database type, not dataBaseType. A
                    // type matching none of these branches leaves the column unaltered.
                    if (dataStructProvider.getDbType().equalsIgnoreCase("mysql")) {
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), columnName, metadataTypeVO.getMysqlDbType(), dataLength, dataScale);
                    } else if (dataStructProvider.getDbType().equalsIgnoreCase("oracle")) {
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), columnName, metadataTypeVO.getOracleDbType(), dataLength, dataScale);
                    } else if (dataStructProvider.getDbType().equalsIgnoreCase("sqlserver")) {
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), columnName, metadataTypeVO.getSqlDbType(), dataLength, dataScale);
                    } else if (dataStructProvider.getDbType().equalsIgnoreCase("postgresql")) {
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), columnName, metadataTypeVO.getPgsqlDbType(), dataLength, dataScale);
                    } else if (dataStructProvider.getDbType().equalsIgnoreCase("dm")) {
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), columnName, metadataTypeVO.getDm8DbType(), dataLength, dataScale);
                    } else if (dataStructProvider.getDbType().equalsIgnoreCase("kingbase")) {
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), columnName, metadataTypeVO.getKingBaseDbType(), dataLength, dataScale);
                    }
                }
                // 这一步是获取多主键，方便之后执行设置非空操作
                if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(pkColumnName)) {
                    if (org.springframework.util.StringUtils.isEmpty(pkColumns)) {
                        pkColumns = columnName;
                    } else {
                        pkColumns += "," + columnName;
                    }
                }
            } catch (Exception e) {
                throw e;
            }
        }
        return pkColumns;
    }

    // 创建建表所需参数
    private ResultEntity<Boolean> createTableForSysToDb(List<MetadataEntityInfoItemPO> tempInfoItemCol
            , String platCode, String dataBaseType, DataStructProvider dataStructProvider
            , MetadataEntityPO entity, String tokenId, Long taskId) {
        // noPKCount and longTypeColumnCount are checked only after the loop, so per-item errors
        // are returned first.
        int noPKCount = 0;
        int longTypeColumnCount = 0;
        TableParamDTO table = null;
        try {
            table = TableParamDTO.class.newInstance();
        } catch (Exception e) {
        }
        List<ColumnParamDTO> columns = new ArrayList<>();
        for (int i = 0; i < tempInfoItemCol.size(); i++) {
            MetadataEntityInfoItemPO infoItem = tempInfoItemCol.get(i);
            // Items without a data item id add no column, never count as a primary key and are not
            // passed to addSyncInstanceCount.
            if (infoItem.getDataItemId() != null) {
                MetadataEntityDataItemVO metadataEntityDataItem = dataStandardClient.getMetadataEntityDataItemById(infoItem.getDataItemId(), platCode, tokenId).getObj();
                // The column name comes from the info item, replacing the name stored on the data
                // item.
                metadataEntityDataItem.setDataItemName(infoItem.getDataItemName());
                DataSyncTaskVO dataSyncTaskVO = null;
                try {
                    dataSyncTaskVO = DataSyncTaskVO.class.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // ObjectUtils.isEmpty is true only for a null taskId. Without a task, the
                // six-argument overload runs, which honours isRequired and types DBID as the key.
                // With any task id, the seven-argument overload runs.
                if (ObjectUtils.isEmpty(taskId)) {
                    columns.add(createColumnParamDTO(metadataEntityDataItem, dataBaseType, platCode, tokenId, infoItem.getIsPrimaryKey(), infoItem.getIsRequired()));
                } else {
                    columns.add(createColumnParamDTO(metadataEntityDataItem, dataBaseType, platCode, tokenId, infoItem.getIsPrimaryKey(), infoItem.getIsRequired(), dataSyncTaskVO));
                }
                if (Objects.equals(DCConst.TRUE, infoItem.getIsPrimaryKey())) {
                    if ("sqlserver".equalsIgnoreCase(dataBaseType)) {
                        // On SQL Server a negative data length is reported as "<type>(max)", and
                        // such an item cannot be a primary key.
                        if (metadataEntityDataItem.getDataLength() != null && metadataEntityDataItem.getDataLength() < 0) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(), infoItem.getDataItemName(), metadataEntityDataItem.getDataType() + "(max)"));
                        }
                    } else if ("oracle".equalsIgnoreCase(dataBaseType)) {
                        // Oracle rejects a primary-key item whose data length is 2000 or more. For
                        // example, length 1999 passes and 2000 is refused. A Long-typed primary
                        // key is refused as well.
                        if (metadataEntityDataItem.getDataLength() != null && metadataEntityDataItem.getDataLength() >= 2000) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(), infoItem.getDataItemName(), metadataEntityDataItem.getDataType() + "(2000)"));
                        }
                        if ("Long".equalsIgnoreCase(metadataEntityDataItem.getDataType())) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_PK_FIELD_CANNOT_LONG_FAILED.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(), infoItem.getDataItemName(), "long"));
                        }
                    }
                    // Only primary-key items other than DBID are counted. An entity whose sole
                    // primary key is DBID therefore ends with noPKCount 0 and fails the
                    // no-primary-key check below.
                    if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equals(infoItem.getDataItemName())) {
                        noPKCount++;
                    }
                }
                // Long columns are counted over every item, not just primary keys, because an
                // Oracle table may hold only one LONG column.
                if ("oracle".equalsIgnoreCase(dataBaseType) && "Long".equalsIgnoreCase(metadataEntityDataItem.getDataType())) {
                    longTypeColumnCount++;
                }
                // This runs per item before the table-level Long and primary-key checks. Items
                // handled before an error return have therefore already been counted.
                addSyncInstanceCount(infoItem, tokenId);
            }
        }
        if (longTypeColumnCount > 1) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getMessage());
        }
        // 判断主键的个数，若无主键则设定失败
        if (noPKCount == 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getMessage());
        }
        table.setTableName(entity.getEntityTableName());
        table.setColumns(columns);
        // The schema is taken from the provider's current data source, not from the entity.
        table.setSchemaName(dataStructProvider.currentDataSource.getDbSchema());
        // The table is created only after every item passed the per-item checks, at most one
        // Oracle Long column exists and at least one non-DBID primary key exists.
        return ResultEntity.successMessage(dataStructProvider.createTable(table));
    }

    // 字段始终允许为空，主键标记直接取自 isPrimaryKey
    @Override
    public ColumnParamDTO createColumnParamDTO(MetadataEntityDataItemVO metadataEntityDataItem, String dbType, String platCode, String tokenId, Integer isPrimaryKey, Integer isRequired, DataSyncTaskVO dataSyncTaskVO) {
        ColumnParamDTO newColumn = new ColumnParamDTO();
        newColumn.setColumnName(metadataEntityDataItem.getDataItemName());
        newColumn.setColumnScale(metadataEntityDataItem.getDataScale());
        newColumn.setColumnLength(metadataEntityDataItem.getDataLength());
        // Columns from this overload are always nullable, and isRequired is not read.
        newColumn.setIsNull(DCConst.TRUE);
        MetadataTypeVO metadataTypeVO = dataStandardClient.getMetadataTypeByDataTypeName(metadataEntityDataItem.getDataType(), platCode, tokenId).getObj();
        // Same time-column override as the six-argument overload, with the same case-sensitive
        // database match.
        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME).equalsIgnoreCase(metadataEntityDataItem.getDataItemName()) || SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(metadataEntityDataItem.getDataItemName())) {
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
            newColumn.setIsPrimaryKey(DCConst.TRUE);
        } else {
            newColumn.setIsPrimaryKey(DCConst.FALSE);
        }
        return newColumn;
    }

    @Override
    public ColumnParamDTO createColumnParamDTO(MetadataEntityDataItemVO metadataEntityDataItem, String dbType, String platCode, String tokenId, Integer isPrimaryKey, Integer isRequired) {
        ColumnParamDTO newColumn = new ColumnParamDTO();
        newColumn.setColumnName(metadataEntityDataItem.getDataItemName());
        newColumn.setColumnScale(metadataEntityDataItem.getDataScale());
        newColumn.setColumnLength(metadataEntityDataItem.getDataLength());
        // A column is nullable only when isRequired is exactly DCConst.FALSE. A null isRequired
        // gives a NOT NULL column.
        if (DCConst.FALSE.equals(isRequired)) {
            newColumn.setIsNull(DCConst.TRUE);
        } else {
            newColumn.setIsNull(DCConst.FALSE);
        }
        MetadataTypeVO metadataTypeVO = dataStandardClient.getMetadataTypeByDataTypeName(metadataEntityDataItem.getDataType(), platCode, tokenId).getObj();
        // Only the type for the current database is passed through getPrimaryKeyType. An
        // unrecognised dbType leaves the DBID type unchanged.
        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(metadataEntityDataItem.getDataItemName())) {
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
        // Start and last-modify time columns become datetime on MySQL and datetime2 on SQL Server,
        // with length 3 as the fractional-second precision. The database match here is
        // case-sensitive, unlike the DBID branch above. So "MySQL" keeps the standard type.
        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME).equalsIgnoreCase(metadataEntityDataItem.getDataItemName()) || SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(metadataEntityDataItem.getDataItemName())) {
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
            // In this overload only the DBID column becomes the table's primary key. Any other
            // item flagged as a primary key is made NOT NULL but keeps isPrimaryKey FALSE. For
            // example, an item "code" with isPrimaryKey TRUE gives isNull FALSE and isPrimaryKey
            // FALSE.
            if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(metadataEntityDataItem.getDataItemName())) {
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

}
