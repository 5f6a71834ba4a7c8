package com.prirera.data.resource.service.metadata.impl;
import com.alibaba.fastjson.JSON;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckDataItemNameDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.DBKeywordUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * 检查信息项的类型是否和当前对应的表字段的类型一致。
     */
    public boolean thisInfoItemHasCreateTable(Long infoItemId, String tokenId, boolean checkDataScale, Integer isRes) {
        // This returns true only when the entity's table has a column with the item's name,
        // compared ignoring case, whose native type maps to the item's data type. Every missing
        // lookup result gives false rather than an error.
        MetadataEntityInfoItemPO metadataEntityInfoItem = getItemInfoById(infoItemId, tokenId, isRes);
        if (metadataEntityInfoItem == null || metadataEntityInfoItem.getDataItemId() == null) {
            return false;
        }
        MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItem.getDataItemId(), getDefaultCode(), tokenId).getObj();
        if (null == metadataEntityDataItemVO) {
            return false;
        } else {
            if (metadataEntityInfoItem.getDataItemName() == null || metadataEntityDataItemVO.getDataType() == null) {
                return false;
            } else {
                if (metadataEntityInfoItem.getEntityId() == null) {
                    return false;
                }
                // The entity lookup result is used without a null check, so the entity must exist
                // for this id.
                MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(metadataEntityInfoItem.getEntityId(), isRes, getDefaultCode(), tokenId);
                if (metadataEntity.getDataSourceId() == null) {
                    return false;
                }
                DataSourceVO dataSource = null;
                if (metadataEntity.getDataSourceId() != null) {
                    dataSource = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(metadataEntity.getDataSourceId(), getDefaultCode(), tokenId).getObj();
                }
                if (dataSource == null) {
                    return false;
                }
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSource, dataSourceDTO);
                // The provider is chosen from the copied data source settings. A null provider
                // means the type cannot be inspected, and the check gives false.
                DataStructProvider dataBaseProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
                if (dataBaseProvider == null) {
                    return false;
                }
                List<DBColumnDTO> dbColumns = new ArrayList<>();
                String dbName = dataSource.getType().equalsIgnoreCase("dm") ? dataSource.getDbSchema() : dataSource.getDbName();
                // Child info items are not checked against the table
                if (metadataEntityInfoItem.getInfoItemParentId() != null) {
                    return false;
                }
                if (metadataEntityInfoItem.getInfoItemParentId() != null) {
                    return false;
                }
                dbColumns = dataBaseProvider.getEntityDbTableStruct(metadataEntity.getEntityTableName(), null);

                if (dbColumns != null && dbColumns.size() != 0) {
                    // The type list is fetched once and reused for every column.
                    List<MetadataTypeVO> metadataTypeVOList = (List) dataStandardClient.getMetadataTypeList(getDefaultCode(), tokenId).getObj();
                    for (DBColumnDTO dbColumn : dbColumns) {
                        // The first column that matches both name and type ends the search with
                        // true.
                        if (dbColumn.getColumnName().equalsIgnoreCase(metadataEntityInfoItem.getDataItemName()) && checkDataType(metadataEntityDataItemVO, dbColumn, tokenId, metadataTypeVOList, dataSourceDTO.getType(), checkDataScale)) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * 验证数据类型
     */
    private static boolean checkDataType(MetadataEntityDataItemVO metadataEntityDataItemVO, DBColumnDTO dbColumn, String tokenId, List<MetadataTypeVO> metadataTypeVOList, String dbType, boolean checkDataScale) {
        String dataTypeName = metadataEntityDataItemVO.getDataType();
        String[] dataMappingArr = null;
        String dbMapping = "";

        for (MetadataTypeVO metadataTypeVO : metadataTypeVOList) {
            if (metadataTypeVO.getDataTypeName().equals(dataTypeName)) {
                if ("mysql".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getMysqlDbMapping();
                } else if ("oracle".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getOracleDbMapping();
                } else if ("sqlserver".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getSqlDbMapping();
                } else if ("postgresql".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getPgsqlDbMapping();
                } else if ("dm".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getDm8DbMapping();
                } else if ("kingbase".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getKingBaseDbMapping();
                } else {
                    // An unknown database type gets an empty mapping, which splits into one empty
                    // entry and matches no non-empty column type.
                    dbMapping = "";
                }

                // A mapping is a comma-separated list of native type names. Each entry is trimmed
                // and compared ignoring case, so "varchar, char" matches a column type "CHAR".
                dataMappingArr = dbMapping.split(",");

                for (String dataMapping : dataMappingArr) {
                    if (dataMapping.trim().equalsIgnoreCase(dbColumn.getDataType())) {
                        // The first mapping entry that matches decides the result. When the scale
                        // check is on, its outcome is returned at once, and no other metadata type
                        // is tried.
                        if (checkDataScale) {
                            return checkDataItemFullColumnType(dbType, dbColumn.getDataType(), dbColumn.getFullColumnType(), metadataTypeVO.getDataTypeName(), metadataEntityDataItemVO.getDataScale(), metadataEntityDataItemVO.getDataLength(), dbColumn.getScale(), dbColumn.getDataLength());
                        }

                        return true;
                    }
                }
            }
        }

        // This is reached when no metadata type with this name has a mapping entry for the column
        // type.
        LogHelper.error(dbColumn.getDataType() + "没有找到[" + dbType + "]对应的类型： " + JSON.toJSONString(metadataTypeVOList));
        return false;
    }

    public static boolean checkDataItemFullColumnType(String dbType, String dataType, String fullColumnType, String dataTypeName, Integer dataScale, Integer dataLength, Integer columnDataScale, Integer columnDataLength) {
        // DateTime, Long and Int items skip the length and scale check and always pass. The switch
        // is case-sensitive and only covers these lower-case names, so any other spelling, and
        // oracle, gives false. A null dbType throws NullPointerException here.
        if (!"DateTime".equals(dataTypeName) && !"Long".equals(dataTypeName) && !"Int".equals(dataTypeName)) {
            switch (dbType) {
                case "mysql":
                    return checkDataItemFullColumnTypeCommon(dataType, fullColumnType, dataScale, dataLength, columnDataScale, dataTypeName, columnDataLength);
                case "kingbase":
                    return checkDataLengthAndDataScaleForKingBase(dataType, fullColumnType, dataScale, dataLength, columnDataScale, dataTypeName, columnDataLength);
                case "dm":
                    return checkDataLengthAndDataScaleForDM(dataType, fullColumnType, dataScale, dataLength, columnDataScale, dataTypeName, columnDataLength);
                case "postgresql":
                    return checkDataLengthAndDataScaleForPgSql(dataType, fullColumnType, dataScale, dataLength, columnDataScale, dataTypeName, columnDataLength);
                case "sqlserver":
                    return checkDataLengthAndDataScaleForSqlServer(dataType, fullColumnType, dataScale, dataLength, columnDataScale, dataTypeName, columnDataLength);
                default:
                    return false;
            }
        } else {
            return true;
        }
    }

    private static boolean checkDataLengthAndDataScaleForKingBase(String dataType, String fullColumnType, Integer dataScale, Integer dataLength, Integer columnDataScale, String dataTypeName, Integer columnDataLength) {
        // Length and scale are compared only when the column reports a positive length; a null,
        // zero or negative length accepts the column as it is. With a positive length, only
        // Numeric and String items can pass, so any other item type gives false.
        if (null != columnDataLength && (columnDataLength == null || columnDataLength > 0)) {
            // Numeric passes when the lengths are equal and the column scale is null or equals the
            // item scale. For example, item 10/2 against column 10/2 passes, but against column
            // 10/0 it fails. A null item length never equals a column length.
            if ("Numeric".equals(dataTypeName) && columnDataLength.equals(dataLength)) {
                if (columnDataScale == null) {
                    return true;
                }

                if (columnDataScale.equals(dataScale)) {
                    return true;
                }
            }

            // String passes on equal length, or when the column is text whatever its length. For
            // example, item length 50 against varchar(100) fails.
            if ("String".equals(dataTypeName)) {
                if (columnDataLength.equals(dataLength)) {
                    return true;
                }

                if ("text".equals(dataType)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    private static boolean checkDataLengthAndDataScaleForSqlServer(String dataType, String fullColumnType, Integer dataScale, Integer dataLength, Integer columnDataScale, String dataTypeName, Integer columnDataLength) {
        if (null != columnDataLength && (columnDataLength == null || columnDataLength > 0)) {
            if ("Numeric".equals(dataTypeName) && columnDataLength.equals(dataLength)) {
                if (columnDataScale == null) {
                    return true;
                }

                if (columnDataScale.equals(dataScale)) {
                    return true;
                }
            }

            if ("String".equals(dataTypeName)) {
                if (columnDataLength.equals(dataLength)) {
                    return true;
                }

                // SQL Server accepts ntext for a String item regardless of length, where the other
                // databases accept text.
                if ("ntext".equals(dataType)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * PostgreSQL uses exactly the same length and scale rules as dm.
     */
    private static boolean checkDataLengthAndDataScaleForPgSql(String dataType, String fullColumnType, Integer dataScale, Integer dataLength, Integer columnDataScale, String dataTypeName, Integer columnDataLength) {
        return checkDataLengthAndDataScaleForDM(dataType, fullColumnType, dataScale, dataLength, columnDataScale, dataTypeName, columnDataLength);
    }

    private static boolean checkDataLengthAndDataScaleForDM(String dataType, String fullColumnType, Integer dataScale, Integer dataLength, Integer columnDataScale, String dataTypeName, Integer columnDataLength) {
        if (null != columnDataLength && (columnDataLength == null || columnDataLength > 0)) {
            if ("Numeric".equals(dataTypeName) && columnDataLength.equals(dataLength)) {
                if (columnDataScale == null) {
                    return true;
                }

                if (columnDataScale.equals(dataScale)) {
                    return true;
                }
            }

            if ("String".equals(dataTypeName)) {
                if (columnDataLength.equals(dataLength)) {
                    return true;
                }

                if ("text".equals(dataType)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    private static boolean checkDataItemFullColumnTypeCommon(String dataType, String fullColumnType, Integer dataScale, Integer dataLength, Integer columnDataScale, String dataTypeName, Integer columnDataLength) {
        if (null != columnDataLength && (columnDataLength == null || columnDataLength > 0)) {
            if ("Numeric".equals(dataTypeName) && columnDataLength.equals(dataLength)) {
                if (columnDataScale == null) {
                    return true;
                }

                if (columnDataScale.equals(dataScale)) {
                    return true;
                }
            }

            if ("String".equals(dataTypeName)) {
                if (columnDataLength.equals(dataLength)) {
                    return true;
                }

                if ("text".equals(dataType)) {
                    return true;
                }

                // MySQL also accepts longtext for a String item whatever its length.
                if ("longtext".equals(dataType)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public ResultEntity<Boolean> clearEntityInfoItemByParentId(Long entityId, Long parentInfoItemId, String tokenId) {
        return ResultEntity.successMessage(true);
    }

    /**
     * 批量校验编辑数据项
     */
    @Override
    @Deprecated
    public ResultEntity<Boolean> batchEditDataItemCheck(BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO) {
        if (!org.springframework.util.StringUtils.isEmpty(batchCheckDataItemNameParamDTO.getEntityId())) {
            MetadataEntityPO entity = MetadataManager.selectEntityByEntityId(batchCheckDataItemNameParamDTO.getEntityId(), batchCheckDataItemNameParamDTO.getIsResources(), getDefaultCode(), batchCheckDataItemNameParamDTO.getTokenId());
            List<CheckDataItemNameDTO> checkDataItemNameListDTO = batchCheckDataItemNameParamDTO.getCheckDataItemNameList();
            if (batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                ResultEntity<Boolean> checkEditInfoItemNameIsFiledName = this.checkEditInfoItemNameIsFiledName(checkDataItemNameListDTO);
                // Any non-zero code from the field-name check is returned to the caller unchanged,
                // before the other checks run.
                if (checkEditInfoItemNameIsFiledName.getCode() != 0) {
                    return checkEditInfoItemNameIsFiledName;
                }
            }

            int i;
            // This is a pairwise case-insensitive duplicate check inside the request, O(n²). The
            // name reported is that of the later entry, so "Name" and "NAME" give a conflict
            // naming "NAME".
            for (i = 0; i < checkDataItemNameListDTO.size() - 1; ++i) {
                for (int j = checkDataItemNameListDTO.size() - 1; j > i; --j) {
                    if (checkDataItemNameListDTO.get(j).getDataItemName().equalsIgnoreCase(checkDataItemNameListDTO.get(i).getDataItemName())) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS.getCode(), "物理字段名称【" + checkDataItemNameListDTO.get(j).getDataItemName() + "】已存在");
                    }
                }
            }

            // The keyword check falls back to mysql rules when no database type is given. This
            // writes the default into the caller's parameter object.
            if (batchCheckDataItemNameParamDTO.getDbType() == null) {
                batchCheckDataItemNameParamDTO.setDbType("mysql");
            }

            for (CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO) {
                if (DBKeywordUtil.isDBKeyword(checkDataItemNameDTO.getDataItemName(), batchCheckDataItemNameParamDTO.getDbType())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IS_DB_KEYWORDS.getCode(), "【" + checkDataItemNameDTO.getDataItemName() + "】是数据库关键字");
                }
            }

            if (entity != null) {
                List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = this.getMetadataFieldsByEntityId(batchCheckDataItemNameParamDTO.getEntityId(), getDefaultCode(), batchCheckDataItemNameParamDTO.getIsResources(), batchCheckDataItemNameParamDTO.getTokenId());
                // Only active items (status DCConst.TRUE) are compared against the new names. A
                // null status throws here.
                metadataEntityInfoItemPOList = metadataEntityInfoItemPOList.stream().filter((s) -> {
                    return s.getInfoItemStatus().equals(DCConst.TRUE);
                }).collect(Collectors.toList());
                List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = new ArrayList<>();

                // There is one remote lookup per active item, and the order of the results matches
                // the items.
                for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
                    MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItemPO.getDataItemId(), getDefaultCode(), batchCheckDataItemNameParamDTO.getTokenId()).getObj();
                    metadataEntityDataItemVOList.add(metadataEntityDataItemVO);
                }

                for (MetadataEntityDataItemVO metadataEntityDataItemVO : metadataEntityDataItemVOList) {
                    for (CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO) {
                        if (checkDataItemNameDTO.getDataItemName().equalsIgnoreCase(metadataEntityDataItemVO.getDataItemName())) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS.getCode(), "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】已存在");
                        }
                    }
                }

                if (entity.getDataSourceId() != null) {
                    String result = this.checkFieldIsExist(checkDataItemNameListDTO, entity, batchCheckDataItemNameParamDTO.getTokenId(), batchCheckDataItemNameParamDTO.getIsResources());
                    // An empty string means no requested name clashes with a table column.
                    if (!"".equals(result)) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS_IN_TABLE.getCode(), "物理字段名称【" + result + "】 在数据表中已存在");
                    }
                }
            }
        }

        // false in a success result means no conflict was found. This is also the result when no
        // entity id is given, in which case nothing is checked.
        return ResultEntity.successMessage(false);
    }

    private String checkFieldIsExist(List<CheckDataItemNameDTO> checkDataItemNameListDTO, MetadataEntityPO entity, String tokenId, Integer isRes) {
        DataSourceVO dataSourceVO = null;
        if (entity.getDataSourceId() != null) {
            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(entity.getDataSourceId(), getDefaultCode()).getObj();
        }

        if (dataSourceVO != null) {
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
            DataStructProvider dataStructProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
            if (dataStructProvider != null) {
                List<DBColumnDTO> list = dataStructProvider.getEntityDbTableStruct(entity.getEntityTableName(), null);
                if (list != null && !list.isEmpty()) {
                    for (DBColumnDTO columnDTO : list) {
                        for (CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO) {
                            MetadataEntityInfoItemPO metadataEntityInfoItemPO = null;
                            // For a Long id this is true only for null, so any present id leads to
                            // a lookup.
                            if (!org.springframework.util.StringUtils.isEmpty(checkDataItemNameDTO.getInfoItemId())) {
                                metadataEntityInfoItemPO = this.getItemInfoById(checkDataItemNameDTO.getInfoItemId(), tokenId, isRes);
                            }

                            // A requested name is compared with the table columns when it has no
                            // stored info item. If it has one, the name must differ from the
                            // stored name and the stored item must not be active. So renaming an
                            // inactive item to an existing column is reported, while an active
                            // item or an unchanged name is never reported.
                            if ((metadataEntityInfoItemPO == null || !checkDataItemNameDTO.getDataItemName().equalsIgnoreCase(metadataEntityInfoItemPO.getDataItemName())) && (metadataEntityInfoItemPO == null || !DCConst.TRUE.equals(metadataEntityInfoItemPO.getInfoItemStatus()))) {
                                if (columnDTO.getColumnName().equalsIgnoreCase(checkDataItemNameDTO.getDataItemName())) {
                                    return checkDataItemNameDTO.getDataItemName();
                                }
                            }
                        }
                    }
                }
            }
        }

        return "";
    }

}
