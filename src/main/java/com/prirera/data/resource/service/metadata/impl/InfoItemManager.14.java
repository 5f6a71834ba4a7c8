package com.prirera.data.resource.service.metadata.impl;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataTypeParamDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.SuitUsePrimaryKeyDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for entity info items: checks whether a column may serve as a primary key, and syncs
 * database columns into info items and data items.
 */
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {
    /**
     * Default lengths used by handleFieldLen: 20 for Long/bigint columns and 4 for Int columns.
     */
    private static final Integer LONG_TYPE_LEN = 20;
    private static final Integer INT_TYPE_LEN = 4;

    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * 判断该字段是否适合做主键的使用
     */
    @Override
    public ResultEntity<Boolean> isSuitUsePrimaryKey(SuitUsePrimaryKeyDTO suitUsePrimaryKeyDTO, String platCode, String tokenId) {
        /** 查询实体信息*/
        MetadataEntityPO entityPO = MetadataManager.selectEntityByEntityId(suitUsePrimaryKeyDTO.getEntityId(), suitUsePrimaryKeyDTO.getIsResource()
                , platCode, tokenId);
        // These stay null when no infoItemId is given or the item has no data item. The name and
        // column checks are then skipped, and the method returns true.
        MetadataEntityDataItemVO dataItemVO = null;
        Integer isPrimaryKey = null;
        MetadataEntityInfoItemPO infoItemPO = null;
        String dataItemName = null;
        if (suitUsePrimaryKeyDTO.getInfoItemId() != null) {
            infoItemPO = getItemInfoById(suitUsePrimaryKeyDTO.getInfoItemId(), tokenId, suitUsePrimaryKeyDTO.getIsResource());
            if (infoItemPO != null && infoItemPO.getDataItemId() != null) {
                dataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(infoItemPO.getDataItemId()
                        , platCode, tokenId).getObj();
                dataItemName = infoItemPO.getDataItemName();
                isPrimaryKey = infoItemPO.getIsPrimaryKey();
            }
        }
        // 1、当改信息项作为主键的时候，不能和基础字段重名。避免同步的时候出错
        if (isPrimaryKey != null && DCConst.TRUE.equals(isPrimaryKey) && checkInfoItemNameIsFiledName(dataItemName)) {
            // This applies only to an item already marked as primary key whose physical name
            // matches a built-in field name.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), "物理字段名称【" + dataItemName + "】为主键时不能和文件表内置字段相同");
        }
        if (entityPO != null && entityPO.getDataSourceId() != null) {
            DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(entityPO.getDataSourceId()
                    , platCode, tokenId).getObj();
            // If the data source cannot be loaded, this stays false, and every column check below
            // is skipped.
            Boolean isExistsTable = false;
            DataStructProvider dataStructProvider = null;
            if (dataSourceVO != null) {
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                // Any non-zero code is a failure. The provider's code and message are passed back
                // unchanged.
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
                }
                dataStructProvider = (DataStructProvider) getDataBaseProviderRet.getObj();
                isExistsTable = dataStructProvider.isExistsTable(entityPO.getEntityTableName());
            }
            // 2、验证表格是否存在，如果表格不存在那么就不做任何操作
            if (isExistsTable) {
                Boolean columnNameIsExist = false;
                if (dataItemVO != null) {
                    // The column lookup runs only when the data item was found in the standard.
                    // Otherwise no column check happens.
                    columnNameIsExist = dataStructProvider.isColumnExists(entityPO.getEntityTableName(), dataItemName);
                }
                if (columnNameIsExist) {
                    // The whole table structure is scanned and names are compared ignoring case.
                    // The loop does not stop at the first match.
                    List<DBColumnDTO> columnDTOList = dataStructProvider.getEntityDbTableStruct(entityPO.getEntityTableName(), null);
                    for (int i = 0; i < columnDTOList.size(); i++) {
                        if (columnDTOList.get(i).getColumnName().equalsIgnoreCase(dataItemName)) {
                            // 3、当该字段为主键时，如果该字段在数据表中的类型为(max)的时候不能为主键。
                            if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("sqlserver")) {
                                // A null length skips the check. Any negative length is rejected
                                // and reported as "(max)".
                                if (columnDTOList.get(i).getDataLength() != null && columnDTOList.get(i).getDataLength() < 0) {
                                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                            String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                                    dataItemName, columnDTOList.get(i).getDataType() + "(max)"));
                                }
                            } else if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("oracle")) {
                                // 4、oracle 中长度超过2000或类型为long的字段不能设置为主键
                                if (columnDTOList.get(i).getDataLength() > 2000) {
                                    // A length such as 4000 is rejected. The message names the
                                    // type with "(2000)" as the limit.
                                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                            String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                                    dataItemName, columnDTOList.get(i).getDataType() + "(2000)"));
                                }
                                // The Long check runs even when the length check passed.
                                if (columnDTOList.get(i).getDataType().equalsIgnoreCase("Long")) {
                                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                            String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                                    dataItemName, "long"));
                                }
                            }
                        }
                    }
                }
            }
        }
        // True is also returned when the entity, the data source or the table could not be found.
        return ResultEntity.successMessage(true);
    }

    /**
     * Returns true only when the column info holds its dialect's nullability key set to "not
     * null". postgresql and kingbase use "is_nullable"="NO", mysql and sqlserver use
     * "IS_NULLABLE"="NO", and dm uses "NULLABLE"="N". Keys and values are compared
     * case-sensitively. Other database types, or a null map, give false.
     */
    private boolean checkFieldIsSetNotNull(DataStructProvider dataStructProvider, String tableName, String columnName) {
        Map<String, Object> dbColumnStruct = dataStructProvider.selectColumnInfo(tableName, columnName);
        if (dbColumnStruct != null) {
            for (Map.Entry<String, Object> column : dbColumnStruct.entrySet()) {
                if ("postgresql".equals(dataStructProvider.getDbType()) || "kingbase".equals(dataStructProvider.getDbType())) {
                    if ("is_nullable".equals(column.getKey()) && "NO".equals(column.getValue())) {
                        return true;
                    }
                } else if ("mysql".equals(dataStructProvider.getDbType()) || "sqlserver".equals(dataStructProvider.getDbType())) {
                    if ("IS_NULLABLE".equals(column.getKey()) && "NO".equals(column.getValue())) {
                        return true;
                    }
                } else if ("dm".equals(dataStructProvider.getDbType())) {
                    if ("NULLABLE".equals(column.getKey()) && "N".equals(column.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Loads the data source without a token and copies it into a DTO. A null id or a missing
     * source gives an error.
     */
    private ResultEntity<DataSourceDTO> getDataSourcePO(String platCode, Long dataSourceId, String tokenId, String dbName, String dbSchema) {
        //获取数据源信息
        DataSourceVO dataSourceVO = null;
        if (dataSourceId != null) {
            dataSourceVO = (DataSourceVO) this.dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(dataSourceId, platCode).getObj();
        }
        if (dataSourceVO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getMessage());
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        // The schema override applies only to sqlserver and postgresql. The dbName override
        // applies to every type.
        if (("sqlserver".equals(dataSourceVO.getType()) || "postgresql".equals(dataSourceVO.getType())) && dbSchema != null) {
            dataSourceDTO.setDbSchema(dbSchema);
        }
        if (dbName != null) {
            dataSourceDTO.setDbName(dbName);
        }
        return ResultEntity.successMessage(dataSourceDTO);
    }

    /**
     * Skips the DBID system field and columns without a data item. noPKCount is increased for each
     * primary-key column whose data item exists, and the final value is returned as the success
     * object. On oracle, a primary key may not be Long, and at most one Long column is allowed.
     */
    private ResultEntity validateColType(List<MetadataEntityInfoItemPO> infoItemCol, String dataBaseType, int noPKCount, int longTypeColumnCount, String platCode, String tokenId) {
        for (int i = 0; i < infoItemCol.size(); i++) {
            //判断当前字段是否是系统字段
            if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(infoItemCol.get(i).getInfoItemName())
                    && infoItemCol.get(i).getDataItemId() != null) {
                MetadataEntityDataItemVO dataItemVO = (MetadataEntityDataItemVO) this.dataStandardClient.getMetadataEntityDataItemById(infoItemCol.get(i).getDataItemId(), platCode, tokenId).getObj();
                if (Objects.equals(infoItemCol.get(i).getIsPrimaryKey(), DCConst.TRUE) && dataItemVO != null) {
                    noPKCount++;
                    if ("oracle".equalsIgnoreCase(dataBaseType) && "Long".equalsIgnoreCase(dataItemVO.getDataType()))
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_PK_FIELD_CANNOT_LONG_FAILED
                                .getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_PK_FIELD_CANNOT_LONG_FAILED.getMessage());
                }
                if ("oracle".equalsIgnoreCase(dataBaseType) && dataItemVO != null && "Long".equalsIgnoreCase(dataItemVO.getDataType())) {
                    longTypeColumnCount++;
                    // The counter starts from the caller's value. Passing 1 makes the first Long
                    // column fail as the second.
                    if (longTypeColumnCount > 1)
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED
                                .getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getMessage());
                }
            }
        }

        return ResultEntity.successMessage(Integer.valueOf(noPKCount));
    }

    /**
     * Creates or updates an info item and data item for each database column. Returns a message
     * naming the fields that reference standard data elements, or null when there are none.
     */
    private String handInfoItemsAndDataItemsBySync(List<MetadataEntityDataItemDTO> dtColumns, Long parentInfoItemId, List<MetadataEntityInfoItemPO> masterEntityInfoItems, List<MetadataEntityDataItemVO> entityDataItemCol, DataSourceDTO dataSourceDTO, MetadataEntityPO masterEntity, String platCode, String tokenId, Long userId, Long organizationId, Map<String, Integer> columnPkMap, Integer isRes) {
        List<Long> sendInfoItemIdList = new ArrayList<>();
        List<String> errorFields = new ArrayList<>();
        if (!dtColumns.isEmpty()) {
            List<MetadataEntityInfoItemPO> sycItems = null;
            if (parentInfoItemId != null) {
                // With a parent item, the error lookup uses that parent's child items. Otherwise
                // it uses the master entity's items.
                sycItems = ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).getEntityChildInfoItems(parentInfoItemId);
            } else {
                sycItems = masterEntityInfoItems;
            }

            //处理信息项
            for (int x = 0; x < dtColumns.size(); x++) {
                MetadataEntityDataItemDTO dtDataItem = dtColumns.get(x);
                // Lengths are normalized before extracted copies them into the type lookup
                // parameters.
                handleFieldLen(dtDataItem, dataSourceDTO);
                // For a Long, this is true only when it is non-null. In a child sync, a column is
                // skipped when it has the same name, ignoring case, as a master primary-key item
                // whose data item exists in the standard.
                if (!org.springframework.util.StringUtils.isEmpty(parentInfoItemId)) {
                    boolean isMayAdd = true;


                    if (masterEntityInfoItems != null && !masterEntityInfoItems.isEmpty()) {

                        List<MetadataEntityInfoItemPO> masterPKEntityInfoItems = masterEntityInfoItems.stream().filter(item1 -> Objects.equals(item1.getIsPrimaryKey(), DCConst.TRUE)).collect(Collectors.toList());
                        if (masterPKEntityInfoItems != null && !masterPKEntityInfoItems.isEmpty()) {
                            for (int i = 0; i < masterPKEntityInfoItems.size(); i++) {
                                MetadataEntityInfoItemPO item = masterPKEntityInfoItems.get(i);
                                if (item.getDataItemId() != null) {
                                    MetadataEntityDataItemVO pkDataItem = (MetadataEntityDataItemVO) this.dataStandardClient.getMetadataEntityDataItemById(item.getDataItemId(), platCode, tokenId).getObj();
                                    if (pkDataItem != null && item.getDataItemName().equalsIgnoreCase(dtDataItem.getDataItemName())) {

                                        isMayAdd = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (!isMayAdd) continue;
                }

                MetadataEntityDataItemVO curDataItem = null;

                // Names match ignoring case. Without a break, the last matching master item wins.
                if (masterEntityInfoItems != null && !masterEntityInfoItems.isEmpty()) {
                    for (MetadataEntityInfoItemPO metadataEntityInfoItem : masterEntityInfoItems) {
                        if (metadataEntityInfoItem.getDataItemName() != null && metadataEntityInfoItem.getDataItemName().equalsIgnoreCase(dtDataItem.getDataItemName())) {
                            // The matched item's data item must be in entityDataItemCol, or get()
                            // throws NoSuchElementException.
                            curDataItem = entityDataItemCol.stream().filter(s -> s.getDataItemId().equals(metadataEntityInfoItem.getDataItemId()))
                                    .findFirst().get();
                        }
                    }
                }

                //根据数据库字段类型获得数据标准类型
                MetadataTypeParamDTO metadataTypeParamDTO = null;
                try {
                    metadataTypeParamDTO = (MetadataTypeParamDTO) MetadataTypeParamDTO.class.newInstance();
                } catch (Exception e) {

                }
                extracted(dataSourceDTO, dtDataItem, metadataTypeParamDTO);

                MetadataTypeVO metaDataType = (MetadataTypeVO) dataStandardClient.getMetadataTypeByDbDataTypeName(metadataTypeParamDTO,
                        platCode, tokenId).getObj();

                // A column with no matching master item gets a new info item and data item.
                if (curDataItem == null) {
                    createInfoItemAndDataItem(dtDataItem, metaDataType, userId, organizationId, platCode, tokenId, masterEntity, columnPkMap, parentInfoItemId, sendInfoItemIdList, isRes);
                    continue;
                }
                // Data item type "0" or null means both the info item and the data item are
                // updated from the column.
                if (Objects.equals("0", curDataItem.getDataItemType()) || curDataItem.getDataItemType() == null) {
                    updateInfoItemAndDataItem(dtDataItem, metaDataType, platCode, tokenId, curDataItem, masterEntityInfoItems, sendInfoItemIdList, masterEntity, isRes);
                    continue;
                }
                if (Objects.equals("0", curDataItem.getDataItemType()))
                    continue;
                // Every other data item type goes through updateEntityInfoItem, which may report
                // the field instead of updating it.
                updateEntityInfoItem(dtDataItem, metaDataType, curDataItem, errorFields, sendInfoItemIdList, sycItems, masterEntityInfoItems, masterEntity, platCode, tokenId, isRes);
            }
        }

        // The notification covers every info item of the entity, read again after the loop. Ids
        // collected inside the loop are discarded.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(masterEntity.getEntityId(), isRes, platCode, tokenId);
        sendInfoItemIdList = new ArrayList<>();
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
            sendInfoItemIdList.add(metadataEntityInfoItemPO.getInfoItemId());
        }


        ((IInfoItemSync)ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).sendSyncInformationMsg(sendInfoItemIdList, tokenId, getDefaultCode(), isRes);
        if (!errorFields.isEmpty()) {
            // For example, two fields a and b are joined as "a、b". The wording depends on whether
            // platCode is "Collection".
            String str = StringUtils.join(errorFields, "、");
            if ("Collection".equals(platCode)) {
                return "字段【" + str + "】引用标准数据元不允许从数据库同步";
            }
            return "信息项【" + str + "】引用标准数据元不允许从数据库同步";
        }
        return null;
    }

    /**
     * A missing or -1 length defaults to 4 for Int and 20 for Long/bigint, with types compared
     * ignoring case.
     */
    private void handleFieldLen(MetadataEntityDataItemDTO dtDataItem, DataSourceDTO dataSourceDTO) {
        if ((dtDataItem.getDataLength() == null || dtDataItem.getDataLength() == -1) && "Int".equalsIgnoreCase(dtDataItem.getDataType()))
            dtDataItem.setDataLength(INT_TYPE_LEN);
        else if ((dtDataItem.getDataLength() == null || dtDataItem.getDataLength() == -1) && (
                "Long".equalsIgnoreCase(dtDataItem.getDataType()) || "bigint".equalsIgnoreCase(dtDataItem.getDataType())))
            dtDataItem.setDataLength(LONG_TYPE_LEN);
        // On sqlserver, these lengths are forced even when one is given, so an int reported as
        // length 10 becomes 4. The type name "sqlserver" is matched case-sensitively here.
        if (dataSourceDTO.getType().equals("sqlserver") && "Int".equalsIgnoreCase(dtDataItem.getDataType())) {
            //处理当databaseType为sqlserver且字段为int类型时默认数据长度为4
            dtDataItem.setDataLength(INT_TYPE_LEN);
        } else if (dataSourceDTO.getType().equals("sqlserver") && ("Long".equalsIgnoreCase(dtDataItem.getDataType()) || "bigint".equalsIgnoreCase(dtDataItem.getDataType()))) {
            dtDataItem.setDataLength(LONG_TYPE_LEN);
        }
    }

    private void updateEntityInfoItem(MetadataEntityDataItemDTO dtDataItem, MetadataTypeVO metaDataType, MetadataEntityDataItemVO curDataItem, List<String> errorFields, List<Long> sendInfoItemIdList, List<MetadataEntityInfoItemPO> sycItems, List<MetadataEntityInfoItemPO> masterEntityInfoItems, MetadataEntityPO masterEntity, String platCode, String tokenId, Integer isRes) {
        String dataTypeName = metaDataType.getDataTypeName();
        // This is worked out before line 302 replaces the column's database type with the standard
        // type name, so it still sees the original database type.
        boolean isNeedUpdate = isUpdateDataItemDBInfo(dtDataItem, curDataItem, dataTypeName);

        if (metaDataType != null && metaDataType.getDataTypeName() != null) {
            dtDataItem.setDataType(metaDataType.getDataTypeName());
        }

        // When the database info differs and the data item has an id, the field is only recorded
        // as an error. Otherwise only the info item's required flag and description are updated.
        if (isNeedUpdate && curDataItem.getDataItemId() != null) {
            handleErrorFields(sycItems, errorFields, curDataItem);
        } else {
            updateMetadataEntityInfoItem(masterEntityInfoItems, dtDataItem, sendInfoItemIdList, masterEntity, platCode, tokenId, isRes);
        }
    }

    /**
     * Fills the lookup parameters that map a database column type, with its length and scale, to a
     * standard type.
     */
    private static void extracted(DataSourceDTO dataSourceDTO, MetadataEntityDataItemDTO dtDataItem, MetadataTypeParamDTO metadataTypeParamDTO) {
        metadataTypeParamDTO.setDbDataTypeName(dtDataItem.getDataType());
        metadataTypeParamDTO.setDbType(dataSourceDTO.getType());
        metadataTypeParamDTO.setLength(dtDataItem.getDataLength());
        metadataTypeParamDTO.setScale(dtDataItem.getDataScale());
    }

    private void updateMetadataEntityInfoItem(List<MetadataEntityInfoItemPO> masterEntityInfoItems, MetadataEntityDataItemDTO dtDataItem, List<Long> sendInfoItemIdList, MetadataEntityPO masterEntity, String platCode, String tokenId, Integer isRes) {
        for (MetadataEntityInfoItemPO metadataEntityInfoItem : masterEntityInfoItems) {
            // Names match case-sensitively here, unlike the ignore-case match used to pick
            // curDataItem. Every matching item is saved and its id is added.
            if (metadataEntityInfoItem.getDataItemName() != null && Objects.equals(metadataEntityInfoItem.getDataItemName(), dtDataItem.getDataItemName())) {
                metadataEntityInfoItem.setUpdateTime(new Date());
                metadataEntityInfoItem.setInfoItemStatus(DCConst.TRUE);

                //更新是否必填和备注
                metadataEntityInfoItem.setIsRequired(dtDataItem.getIsRequired());
                metadataEntityInfoItem.setDescription(dtDataItem.getDescription());
                MetadataManager.saveCommonField(metadataEntityInfoItem, masterEntity.getDirectoryId(), masterEntity
                        .getEntityId(), platCode, isRes, tokenId, null);
                sendInfoItemIdList.add(metadataEntityInfoItem.getInfoItemId());
            }
        }
    }

    private void handleErrorFields(List<MetadataEntityInfoItemPO> sycItems, List<String> errorFields, MetadataEntityDataItemVO curDataItem) {
        // Only the first sync item with the same data item id is reported. If none matches,
        // nothing is added.
        for (int i = 0; i < sycItems.size(); i++) {
            if (curDataItem.getDataItemId().equals(sycItems.get(i).getDataItemId())) {
                errorFields.add(sycItems.get(i).getInfoItemName());
                break;
            }
        }
    }
}
