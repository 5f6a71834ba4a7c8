package com.prirera.data.resource.service.metadata.impl;

import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.RecordLogOfAddOrUpdateInfoItemDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.log.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * Builds MetadataFieldVO views of an entity's info items, adds a parent-id filter to info item
 * searches, and writes system log entries when info items are added or renamed.
 */
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {


    @Autowired
    DataStandardClient dataStandardClient;


    /**
     * 给MetadataFieldVO赋值
     * @param metadataEntityInfoItem
     * @param metadataFieldVO
     * @param platCode
     * @param tokenId
     */
    @Override
    public MetadataFieldVO getMetadataFieldVO(
        MetadataEntityInfoItemPO metadataEntityInfoItem,
        MetadataFieldVO metadataFieldVO,
        List<DBColumnDTO> dbColumns,
        List<MetadataTypeVO> metadataTypeVOList,
        String dbType,
        String platCode,
        String tokenId,
        String tableName,
        Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList,
        Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap,
        Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap,
        boolean isSyncFieldState
    ) {
        if (metadataEntityInfoItem.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = allMetadataEntityDataItemVOList.get(metadataEntityInfoItem.getDataItemId());
            // Starts from the stored status. It is replaced only when syncing and a same-named
            // physical column is found, so with no columns or no matching column the stored status
            // is kept, even though a "not synced" entry is logged.
            boolean isHasCreateTable = DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus());
            if (metadataEntityDataItemVO != null) {
                if (isSyncFieldState) {
                    DBColumnDTO sameNameField = null;
                    if (dbColumns != null && !dbColumns.isEmpty()) {
                        // Column names match the data item name ignoring case, and the first match
                        // wins when several differ only by case.
                        sameNameField = dbColumns.stream().filter(f -> f.getColumnName().equalsIgnoreCase(metadataEntityInfoItem.getDataItemName())).findFirst().orElse(null);
                        if (sameNameField != null) {
                            boolean checkDataTypeRet = checkDataType(metadataEntityDataItemVO, sameNameField, tokenId, metadataTypeVOList, dbType, true);
                            // 库表中是否必填
                            Integer dbFiledIsRequired = DCConst.TRUE.equals(sameNameField.getIsNullAble()) ? DCConst.FALSE : DCConst.TRUE;
                            // 目录表中的是否必填
                            Integer infoItemIsRequired = metadataEntityInfoItem.getIsRequired() != null ? metadataEntityInfoItem.getIsRequired() : DCConst.FALSE;
                            // Both sides are Integer, so equals compares values rather than boxed
                            // identity.
                            boolean checkFieldIsRequiredRet = dbFiledIsRequired.equals(infoItemIsRequired);
                            // Synced only when both the type check and the required check pass;
                            // either mismatch marks the item unsynced.
                            if (checkDataTypeRet && checkFieldIsRequiredRet) {
                                isHasCreateTable = true;
                            } else {
                                isHasCreateTable = false;
                            }
                            // Each failed check is logged separately, so one column can produce
                            // two entries.
                            if (!checkDataTypeRet) {
                                String infoItemMsg = "信息项 (类型：" + metadataEntityDataItemVO.getDataType() + ",长度：" + metadataEntityDataItemVO.getDataLength() +
                                    "小数位数：" + metadataEntityDataItemVO.getDataScale() + ")";
                                String dbFieldMsg = "物理字段 (类型：" + sameNameField.getDataType() + ",长度：" + sameNameField.getDataLength() +
                                    "小数位数：" + sameNameField.getScale() + ")";
                                logSystemInfo(
                                    "判断表【" + tableName + "】字段<" + metadataEntityInfoItem.getDataItemName() + ">是否同步结果为未同步，原因：字段类型、长度或者精度不同；" + infoItemMsg + " , " + dbFieldMsg + ")",
                                    platCode,
                                    tokenId
                                );
                            }
                            if (!checkFieldIsRequiredRet) {
                                String infoItemMsg = "信息项 (必填：" + metadataEntityInfoItem.getIsRequired() + ")";
                                logSystemInfo(
                                    "判断表【" + tableName + "】字段<" + metadataEntityInfoItem.getDataItemName() + ">是否同步结果为未同步，原因：是否必填不一致，" + infoItemMsg + ",",
                                    platCode,
                                    tokenId
                                );
                            }
                        } else {
                            logSystemInfo(
                                "判断表【" + tableName + "】字段<" + metadataEntityInfoItem.getDataItemName() + ">是否同步结果为未同步，原因：物理表中未找到对应字段，",
                                platCode,
                                tokenId
                            );
                        }
                    } else {
                        logSystemInfo(
                            "判断表【" + tableName + "】字段<" + metadataEntityInfoItem.getDataItemName() + ">是否同步结果为未同步，原因：无法连接到数据库或者未查询到物理库的字段信息，",
                            platCode,
                            tokenId
                        );

                    }
                    LogHelper.info("表【" + tableName + "】字段<" + metadataEntityInfoItem.getDataItemName() + ">旧的同步状态：" + (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus()) ? "已同步" : "未同步") + ",");
                    // Status is normalized to 1 or 0 here and set again after the copy below to
                    // the same value.
                    metadataEntityInfoItem.setInfoItemStatus(isHasCreateTable ? 1 : 0);
                    LogHelper.info("表【" + tableName + "】字段<" + metadataEntityInfoItem.getDataItemName() + ">新的同步状态：" + (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus()) ? "已同步" : "未同步") + ",");
                }
                //获取信息项相关信息
                BeanUtils.copyProperties(metadataEntityDataItemVO, metadataFieldVO);
                metadataFieldVO.setDataItemCNName(metadataEntityDataItemVO.getDataItemCnName());
                metadataFieldVO.setDataRange(metadataEntityInfoItem.getDataRange());
                metadataFieldVO.setData_range_config(metadataEntityInfoItem.getData_range_config());
                metadataFieldVO.setDataRule(metadataEntityInfoItem.getDataRule());
                metadataFieldVO.setDataRuleName(null);
                metadataFieldVO.setDataItemName(metadataEntityInfoItem.getDataItemName());
                metadataFieldVO.setDataRuleDescription(metadataEntityInfoItem.getDataRuleDescription());
                metadataFieldVO.setInfoItemName(metadataEntityInfoItem.getInfoItemName());
                // Without syncing this still rewrites the stored status as 1 or 0, taken from the
                // TRUE check above.
                metadataEntityInfoItem.setInfoItemStatus(isHasCreateTable ? 1 : 0);
                if (metadataEntityInfoItem.getDataRange() != null) {
                    // If the range id has no code table entry, the range is cleared as well, so
                    // the VO never holds a range without a table name.
                    MetadataCommonCodeVO metadataCommonCodeVO = allMetadataCommonCodeVOMap.get(metadataEntityInfoItem.getDataRange());
                    if (metadataCommonCodeVO != null) {
                        metadataFieldVO.setCodeTableName(metadataCommonCodeVO.getCodeTableName());
                    }else {
                        metadataFieldVO.setCodeTableName(null);
                        metadataFieldVO.setDataRange(null);
                    }
                } else {
                    metadataFieldVO.setCodeTableName(null);
                }
                // A missing type defaults to "0" before the lookup below, which reads the type
                // from the field VO rather than the data item.
                if (metadataEntityDataItemVO.getDataItemType() == null) {
                    metadataFieldVO.setDataItemType("0");
                }
                MetadataDataItemTypeVO metadataDataItemTypeVO =  allMetadataDataItemTypeMap.get(metadataFieldVO.getDataItemType());
                if (metadataDataItemTypeVO != null) {
                    metadataFieldVO.setDataItemTypeName(metadataDataItemTypeVO.getName());
                }
            }
        }
        // Runs on every path, so even an info item with no data item id, or one not found in the
        // map, returns its status.
        metadataFieldVO.setInfoItemStatus(metadataEntityInfoItem.getInfoItemStatus());
        return metadataFieldVO;
    }


    /**
     * 给MetadataFieldVO赋值
     * @param metadataEntityInfoItem
     * @param metadataFieldVO
     * @param platCode
     * @param tokenId
     */
    private MetadataFieldVO getFieldInfo(MetadataEntityInfoItemPO metadataEntityInfoItem, MetadataFieldVO metadataFieldVO, String platCode, String tokenId) {

        // Same mapping as getMetadataFieldVO, but it makes a remote call per lookup instead of
        // using preloaded maps, and it does no sync check. An unmatched range leaves the copied
        // table name in place.
        if (metadataEntityInfoItem.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.
                getMetadataEntityDataItemById(metadataEntityInfoItem.getDataItemId(), platCode, tokenId).getObj();
            if (metadataEntityDataItemVO != null) {
                //获取信息项相关信息
                BeanUtils.copyProperties(metadataEntityDataItemVO, metadataFieldVO);
                metadataFieldVO.setDataItemCNName(metadataEntityDataItemVO.getDataItemCnName());
                metadataFieldVO.setInfoItemStatus(metadataEntityInfoItem.getInfoItemStatus());
                metadataFieldVO.setDataRange(metadataEntityInfoItem.getDataRange());
                metadataFieldVO.setDataRule(metadataEntityInfoItem.getDataRule());
                metadataFieldVO.setDataItemName(metadataEntityInfoItem.getDataItemName());
                metadataFieldVO.setDataRuleDescription(metadataEntityInfoItem.getDataRuleDescription());
                metadataFieldVO.setInfoItemName(metadataEntityInfoItem.getInfoItemName());

                if (metadataEntityInfoItem.getDataRange() != null) {
                    MetadataCommonCodeVO metadataCommonCodeVO = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(metadataEntityInfoItem.getDataRange(), platCode, tokenId).getObj();
                    if (metadataCommonCodeVO != null) {
                        metadataFieldVO.setCodeTableName(metadataCommonCodeVO.getCodeTableName());
                    }
                } else {
                    metadataFieldVO.setCodeTableName(null);
                }


                if (metadataEntityDataItemVO.getDataItemType() == null) {
                    metadataFieldVO.setDataItemType("0");
                }
                MetadataDataItemTypeVO metadataDataItemTypeVO = (MetadataDataItemTypeVO) dataStandardClient.getMetadataDataItemTypeByCode(metadataFieldVO.getDataItemType(), 1, platCode, tokenId).getObj();
                if (metadataDataItemTypeVO != null) {
                    metadataFieldVO.setDataItemTypeName(metadataDataItemTypeVO.getName());
                }
            }
        } else {
            // An info item without a data item id gets a null data item id on the VO.
            metadataFieldVO.setDataItemId(null);
        }

        return metadataFieldVO;
    }

    /**
     * 处理信息项列表查询
     *
     * @param isVerifyparentInfoItem 是否校验父ID
     * @param entityItemInfoSearchDTO 查询dto
     * @param parentInfoItemId 复合信息项ID
     * @return 组装后的查询对象
     */
    private  EntityItemInfoSearchDTO handleEntityItemInfoSearchDTO( Boolean isVerifyparentInfoItem, EntityItemInfoSearchDTO entityItemInfoSearchDTO, Long parentInfoItemId){

        // Unboxed directly, so the flag must not be null.
        if (isVerifyparentInfoItem) {
            QueryModelDTO queryModelDTO = entityItemInfoSearchDTO.getQuery() == null ? new QueryModelDTO() : entityItemInfoSearchDTO.getQuery();
            List<FilterFieldDTO> filterFields = new ArrayList<>();
            FilterFieldDTO filterFieldDTO1 = new FilterFieldDTO();
            filterFieldDTO1.setFieldName("infoitemparentid");
            filterFieldDTO1.setFieldType(40);
            filterFieldDTO1.setFieldValue(parentInfoItemId);
            // A null parent id still adds a filter, with operation type 100 instead of 20, so
            // callers always get a parent-id condition when verification is on.
            filterFieldDTO1.setOperationType(parentInfoItemId != null ? 20 : 100);
            filterFields.add(filterFieldDTO1);

            FilterGroupModelDTO filterGroupModel1 = new FilterGroupModelDTO();
            filterGroupModel1.setFilterFields(filterFields);
            filterGroupModel1.setLogicType(0);

            FilterModelDTO filterModelDTO = queryModelDTO.getFilterModel();
            if (filterModelDTO == null) {
                filterModelDTO = new FilterModelDTO();
                filterModelDTO.setFilterGroupModel(new ArrayList<>());
            }
            List<FilterGroupModelDTO> filterGroupModel = filterModelDTO.getFilterGroupModel();
            // Appends to any existing groups rather than replacing them. The caller's DTO and
            // query are modified in place.
            filterGroupModel.add(filterGroupModel1);
            filterModelDTO.setFilterGroupModel(filterGroupModel);
            queryModelDTO.setFilterModel(filterModelDTO);
            entityItemInfoSearchDTO.setQuery(queryModelDTO);
        }
        return entityItemInfoSearchDTO;
    }


    /**
     * 记录新增或修改信息项日志
     *
     * @param recordLogOfAddOrUpdateInfoItemDTO 对象
     * @return
     */
    @Override
    public ResultEntity<Boolean> recordLogOfAddOrUpdateInfoItem(RecordLogOfAddOrUpdateInfoItemDTO recordLogOfAddOrUpdateInfoItemDTO) {

        //获取数据资源及信息项详情
        MetadataEntityPO entity = MetadataManager.selectEntityByEntityId(recordLogOfAddOrUpdateInfoItemDTO.getEntityId(), recordLogOfAddOrUpdateInfoItemDTO.getIsResource(),recordLogOfAddOrUpdateInfoItemDTO.getPlatCode(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId());
        // Treated as a new item both when no id is given and when the lookup finds nothing.
        MetadataEntityInfoItemPO infoItem = null;
        if (recordLogOfAddOrUpdateInfoItemDTO.getInfoItemId() != null) {
            infoItem = getItemInfoById(recordLogOfAddOrUpdateInfoItemDTO.getInfoItemId(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId(), recordLogOfAddOrUpdateInfoItemDTO.getIsResource());
        }
        //获取父信息项详情
        MetadataEntityInfoItemPO pInfoItem = null;
        if (!StringUtils.isEmpty(recordLogOfAddOrUpdateInfoItemDTO.getpInfoItemId())) {
            pInfoItem = getItemInfoById(recordLogOfAddOrUpdateInfoItemDTO.getInfoItemId(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId(), recordLogOfAddOrUpdateInfoItemDTO.getIsResource());
        }
        //新增信息项
        if (infoItem == null) {
            // A compound type always gets the compound message, whether or not a parent was found.
            if (Objects.equals(recordLogOfAddOrUpdateInfoItemDTO.getInfoItemType(), DCConst.InfoItemType.COMPOUND)) {
                // New-item entries use getDefaultCode() as the platform code, while update entries
                // use the DTO's platform code.
                logSystemInfo("新增信息项 数据资源【" + entity.getEntityName() + "】中新增复合信息项【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemName() + "】", getDefaultCode(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId());
            } else {
                if (pInfoItem != null) {
                    logSystemInfo("新增信息项 数据资源【" + entity.getEntityName() + "】中复合信息项【" + pInfoItem.getInfoItemName() + "】下新增普通信息项【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemName() + "】", getDefaultCode(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId());
                } else {
                    logSystemInfo("新增信息项 数据资源【" + entity.getEntityName() + "】中新增普通信息项【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemName() + "】", getDefaultCode(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId());
                }
            }
        } else {
            //修改信息项
            String oldInfoName = StringUtils.hasText(infoItem.getInfoItemName()) ? infoItem.getInfoItemName() : "";
            // Null or blank old values become "", so a null new value still counts as a change and
            // is logged.
            String oldInfoCode = StringUtils.hasText(infoItem.getInfoItemCode()) ? infoItem.getInfoItemCode() : "";
            StringBuilder logInfo = new StringBuilder();
            if (!oldInfoName.equals(recordLogOfAddOrUpdateInfoItemDTO.getInfoItemName())) {
                if (pInfoItem != null) {
                    logInfo.append("修改信息项  数据资源【" + entity.getEntityName() + "】中复合信息项【" + pInfoItem.getInfoItemName() + "】下信息项名称从【" + oldInfoName + "】修改为【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemName() + "】");
                } else {
                    logInfo.append("修改信息项  数据资源【" + entity.getEntityName() + "】中信息项名称从【" + oldInfoName + "】修改为【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemName() + "】");
                }
            }
            if (!oldInfoCode.equals(recordLogOfAddOrUpdateInfoItemDTO.getInfoItemCode())) {
                // The code change gets the full prefix only when the name did not change.
                // Otherwise it is appended to the name message after a comma.
                if (logInfo.length() == 0) {
                    if (pInfoItem != null) {
                        logInfo.append("修改信息项 数据资源【" + entity.getEntityName() + "】中复合信息项【" + pInfoItem.getInfoItemName() + "】下信息项编码从【" + oldInfoCode + "】修改为【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemCode() + "】");
                    } else {
                        logInfo.append("修改信息项 数据资源【" + entity.getEntityName() + "】中信息项编码从【" + oldInfoCode + "】修改为【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemCode() + "】");
                    }
                } else {
                    logInfo.append(",信息项编码从【" + oldInfoCode + "】修改为【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemCode() + "】");
                }
            }
            // An update that changes neither name nor code writes no log entry.
            if (logInfo.length() > 0) {
                logSystemInfo(logInfo.toString(), recordLogOfAddOrUpdateInfoItemDTO.getPlatCode(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId());
            }

        }
        // Always reports success. No branch here returns a failure result.
        return ResultEntity.successMessage(true);
    }

}
