package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.RecordLogOfAddOrUpdateInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateInfoItemDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.DataCategoryUtil;
import com.prirera.dcbase.util.metadata.TypeConversionUtil;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract base for info items, the fields of a metadata entity. Info items are kept as metadata
 * values through DataStandardClient. The data-item metadata behind each field is kept in sync with
 * the physical table columns.
 */
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {

    /**
     * Database type names for which length is not compared when the mapped type is String. Their
     * length is not a declared limit to track.
     */
    private static final List<String> STRING_TYPE_LIST = Arrays.asList("text", "ntext", "json");

    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * 比较字段的数据库属性是否改变
     * @param newDataItem
     * @param oldDataItem
     * @param dataTypeName
     * @return Boolean
     */
    private boolean isUpdateDataItemDBInfo(MetadataEntityDataItemDTO newDataItem,
                                           MetadataEntityDataItemVO oldDataItem,
                                           String dataTypeName) {
        // A changed mapped type always counts as a change, before length or scale are looked at. A
        // null dataTypeName skips this check and falls through to the length and scale checks.
        if (dataTypeName != null && !dataTypeName.equals(oldDataItem.getDataType())) {
            return true;
        }
        // Fixed-size types ignore length and scale, so an Int column going from length 10 to 11
        // returns false.
        if ("DateTime".equals(dataTypeName) || "Long".equals(dataTypeName) || "Int".equals(dataTypeName)) {
            return false;
        }
        // This checks the raw column type of the new item, not the old one. For example, a "text"
        // column mapped to String never reports a length change.
        if ("String".equals(dataTypeName) && STRING_TYPE_LIST.contains(newDataItem.getDataType())) {
            return false;
        }
        // Null length and scale are written back as 0 on both objects, so null against 0 is no
        // change. Callers see the replaced values afterwards.
        if (newDataItem.getDataLength() == null) {
            newDataItem.setDataLength(0);
        }

        if (oldDataItem.getDataLength() == null) {
            oldDataItem.setDataLength(0);
        }
        if (!newDataItem.getDataLength().equals(oldDataItem.getDataLength())) {
            return true;
        }

        if (oldDataItem.getDescription() == null) {
            oldDataItem.setDescription("");
        }
        if (newDataItem.getDescription() == null) {
            newDataItem.setDescription("");
        }

        if (newDataItem.getDataScale() == null) {
            newDataItem.setDataScale(0);
        }
        if (oldDataItem.getDataScale() == null) {
            oldDataItem.setDataScale(0);
        }
        if (!newDataItem.getDataScale().equals(oldDataItem.getDataScale())) {
            return true;
        }

        return false;
    }

    private void updateInfoItemAndDataItem(MetadataEntityDataItemDTO dtDataItem,
                                           MetadataTypeVO metaDataType,
                                           String platCode,
                                           String tokenId,
                                           MetadataEntityDataItemVO curDataItem,
                                           List<MetadataEntityInfoItemPO> masterEntityInfoItems,
                                           List<Long> sendInfoItemIdList,
                                           MetadataEntityPO masterEntity,
                                           Integer isRes) {

        // The current data item takes its length, scale and description from the table column. The
        // type falls back to "String" when no mapped type was found.
        curDataItem.setDataScale(dtDataItem.getDataScale());
        curDataItem.setDataLength(dtDataItem.getDataLength());
        curDataItem.setDescription(dtDataItem.getDescription());
        curDataItem.setDataType("String");
        if (metaDataType != null) {
            curDataItem.setDataType(metaDataType.getDataTypeName());
        }

        //更新数据项元数据相关的信息
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        BeanUtils.copyProperties(curDataItem, metadataEntityDataItemDTO);
        // The copy is always sent as not deleted, so the update also restores a data item flagged
        // as deleted.
        metadataEntityDataItemDTO.setIsDelete(DCConst.FALSE);

        //获取数据资源数据项元数据相关的配置信息
        List<MetadataItemVO> configListInfo = dataStandardClient.getCommonElementConfig(DataCategoryUtil.getCategoryCode(isRes, DCConst.DataResourceUseType.FIELD), platCode, tokenId).getObj();
        List<MetadataItemVO> configList = new ArrayList<>();
        // Only system config elements are kept. Only they are filled and saved for the info item
        // below.
        for(MetadataItemVO metadataItemVO : configListInfo) {
            if(DCConst.TRUE.equals(metadataItemVO.getIsSystem())){
                configList.add(metadataItemVO);
            }
        }
        //更新数据项元数据
        curDataItem = dataStandardClient.updateMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, platCode, tokenId).getObj();
        curDataItem.setIsRequired(dtDataItem.getIsRequired());

        //更新信息项相关的数据
        MetadataValueEntityFieldDTO metadataValueEntityField = new MetadataValueEntityFieldDTO();
        metadataValueEntityField.setLzdc_sys_entity_id(masterEntity.getEntityId());
        metadataValueEntityField.setLzdc_sys_directory_id(masterEntity.getDirectoryId());
        metadataValueEntityField.setPlat_code(TypeConversionUtil.getPlatCode(platCode));
        for (MetadataEntityInfoItemPO item : masterEntityInfoItems) {
            // An info item matches when its name equals the column name. Only the first match is
            // updated because of the break.
            if (item.getInfoItemName().equals(dtDataItem.getDataItemName())) {
                item.setDataType(curDataItem.getDataType());
                item.setDataScale(curDataItem.getDataScale());
                item.setDataLength(curDataItem.getDataLength());
                item.setDescription(curDataItem.getDescription());
                item.setUpdateTime(new Date());
                item.setInfoItemStatus(DCConst.TRUE);
                item.setDescription(curDataItem.getDescription());
                // A field that is not required cannot stay a business primary key, so the key flag
                // is cleared first.
                if (DCConst.FALSE.equals(curDataItem.getIsRequired())) {
                    item.setIsPrimaryKey(DCConst.FALSE);
                }
                item.setIsRequired(curDataItem.getIsRequired());
                item.setDataType(curDataItem.getDataType());

                // The item's own order is passed as the serial number, so saving keeps its
                // position.
                SaveMetadataValueEntityFieldDTO saveDTO = this.getSaveMetadataValueEntityFieldDTO(item, configList, item.getInfoItemOrder());

                // The same value object is reused; only the id and update time are set for the
                // matched item.
                metadataValueEntityField.setLzdc_sys_id(item.getInfoItemId());
                metadataValueEntityField.setLzdc_sys_update_time(new Date());
                saveDTO.setMetadataValueEntityField(metadataValueEntityField);
                dataStandardClient.saveMetadataValueEntityField(saveDTO, platCode, tokenId);
                break;
            }
        }

    }

    /**
     * Builds one MetadataItemDTO per config element. The elements in configList are changed in
     * place, so a reused list carries the values of the last item. Elements not named below keep
     * whatever value they already had. Spring's isEmpty(Object) is true for null or "". Primary
     * key and required fall back to "0", browse and edit visibility to DCConst.TRUE, and the rest
     * to null.
     */
    private SaveMetadataValueEntityFieldDTO getSaveMetadataValueEntityFieldDTO(MetadataEntityInfoItemPO metadataEntityInfoItem, List<MetadataItemVO> configList, Integer orderMax) {
        SaveMetadataValueEntityFieldDTO itemFiledDTO = null;
        try {
            // Reflective creation failures are rethrown unchecked, so the whole save fails rather
            // than sending a partial item list.
            itemFiledDTO = SaveMetadataValueEntityFieldDTO.class.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        List<MetadataItemDTO> items = new ArrayList<>();
        for (MetadataItemVO configPO : configList) {

            MetadataItemDTO tempItemKeyDTO = null;
            try {
                tempItemKeyDTO = MetadataItemDTO.class.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if ("lzdc_sys_is_biz_primary_key".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getIsPrimaryKey()) ? "0" : String.valueOf(metadataEntityInfoItem.getIsPrimaryKey()));
            } else if ("lzdc_sys_field_name".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getInfoItemName());
            } else if ("lzdc_sys_physical_field_name".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getDataItemName());
            } else if ("lzdc_sys_description".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getDescription());
            } else if ("lzdc_sys_sync_status".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getInfoItemStatus()) ? null : String.valueOf(metadataEntityInfoItem.getInfoItemStatus()));
            } else if ("lzdc_sys_is_required".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getIsRequired()) ? "0" : String.valueOf(metadataEntityInfoItem.getIsRequired()));
            } else if ("lzdc_sys_data_type".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getDataType());
            } else if ("lzdc_sys_data_item_id".equals(configPO.getElementName())) {
                configPO.setElementValue(String.valueOf(metadataEntityInfoItem.getDataItemId()));
            } else if ("lzdc_sys_data_length".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataLength()) ? null : String.valueOf(metadataEntityInfoItem.getDataLength()));
            } else if ("lzdc_sys_data_item_code".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataItemCode()) ? null : String.valueOf(metadataEntityInfoItem.getDataItemCode()));
            } else if ("lzdc_sys_serial_number".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(orderMax) ? null : String.valueOf(orderMax));
            } else if ("lzdc_sys_data_scale".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataScale()) ? null : String.valueOf(metadataEntityInfoItem.getDataScale()));
            } else if ("lzdc_sys_data_range".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataRange()) ? null : metadataEntityInfoItem.getDataRange().toString());
            } else if ("lzdc_sys_data_range_config".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getData_range_config());
            } else if ("lzdc_sys_data_rule".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataRule()) ? null : String.valueOf(metadataEntityInfoItem.getDataRule()));
            } else if ("lzdc_sys_show_in_browse".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getShowInBrowse()) ? DCConst.TRUE.toString() : String.valueOf(metadataEntityInfoItem.getShowInBrowse()));
            } else if ("lzdc_sys_show_in_edit".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getShowInEdit()) ? DCConst.TRUE.toString() : String.valueOf(metadataEntityInfoItem.getShowInEdit()));
            }
            // Copies by matching property names, including the element value just set.
            BeanUtils.copyProperties(configPO, tempItemKeyDTO);
            items.add(tempItemKeyDTO);
        }
        itemFiledDTO.setItems(items);
        return itemFiledDTO;
    }


    /**
     * 将数据库表字段转成表字段与其元数据对象列表
     * @param dt
     * @return 包括：表字段与其元数据对象列表（dtColumns）、表字段是否为主键（columnPkMap）
     */
    private Map<String, Object> getColumnsByDBColumns(List<DBColumnDTO> dt, Long userId, Long organizationId) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Integer> columnPkMap = new HashMap<>();
        int noPKCount = 0;
        List<MetadataEntityDataItemDTO> dtColumns = new ArrayList<>();

        if (dt != null && !dt.isEmpty()) {
            for (int i = 0; i < dt.size(); i++) {
                DBColumnDTO e = dt.get(i);
                // Columns whose name starts with whitespace are skipped. An empty name throws
                // StringIndexOutOfBoundsException and a null name a NullPointerException.
                if (Character.isWhitespace(e.getColumnName().charAt(0)))
                    continue;

                // This counts the columns that are primary keys.
                if (Objects.equals(DCConst.TRUE, e.getIsPrimaryKey()))
                    noPKCount++;
                String dataItemCNName = StringUtil.isEmpty(e.getDescription()) ? "" : e.getDescription();
                MetadataEntityDataItemDTO dtColumn = new MetadataEntityDataItemDTO();

                dtColumn.setDataItemName(e.getColumnName());
                dtColumn.setDataType(e.getDataType());
                dtColumn.setDataItemCnName(dataItemCNName);
                dtColumn.setDataScale(e.getScale());
                dtColumn.setDataLength(e.getDataLength());
                dtColumn.setDescription(e.getDescription());
                dtColumn.setUserId(userId);
                dtColumn.setOrganizationId(organizationId);

                //数据库表的字段只要可为空，则认为该字段不是必填项
                if (DCConst.TRUE.equals(e.getIsNullAble())) {
                    dtColumn.setIsRequired(DCConst.FALSE);
                } else {
                    dtColumn.setIsRequired(DCConst.TRUE);
                }

                // Keyed by column name, so a repeated name keeps the flag of the last column.
                columnPkMap.put(e.getColumnName(), e.getIsPrimaryKey());
                dtColumns.add(dtColumn);
            }
        }
        result.put("columnPkMap", columnPkMap);
        result.put("dtColumns", dtColumns);
        result.put("noPKCount", noPKCount);
        return result;
    }


    /**
     * Returns "dt", the live table columns, and "entityDataItemCol", the data items behind the
     * given info items. The data items are null when there are no info items.
     */
    private Map<String, Object> getDBColumnListBySync(String platCode,
                                                      MetadataEntityPO masterEntity,
                                                      DataStructProvider dataStructProvider,
                                                      String tokenId,
                                                      List<MetadataEntityInfoItemPO> infoItemPOS) {
        List<MetadataEntityDataItemVO> entityDataItemCol = null;
        Map<String, Object> result = new HashMap<>();

        if (infoItemPOS != null && !infoItemPOS.isEmpty()) {
            List<Long> infoItemIds = new ArrayList<>();
            infoItemPOS.forEach(e -> infoItemIds.add(e.getDataItemId()));
            if (!infoItemIds.isEmpty()) {
                entityDataItemCol = dataStandardClient.getMetadataEntityDataItemByIds(infoItemIds, platCode, tokenId).getObj();
                for (MetadataEntityDataItemVO metadataEntityDataItemVO : entityDataItemCol) {
                    // Empty range configs become null so they compare equal to items that never
                    // had one.
                    if (org.springframework.util.StringUtils.isEmpty(metadataEntityDataItemVO.getData_range_config())) {
                        metadataEntityDataItemVO.setData_range_config(null);
                    }
                }
            }
        }
        String dbName = dataStructProvider.currentDataSource.getType().equalsIgnoreCase("dm") ? dataStructProvider.currentDataSource.getDbSchema() : dataStructProvider.currentDataSource.getDbName();

        // The structure is read from the database each call.
        List<DBColumnDTO> dt = dataStructProvider.getEntityDbTableStruct(masterEntity.getEntityTableName(), null);
        result.put("dt", dt);
        result.put("entityDataItemCol", entityDataItemCol);

        return result;
    }

    /**
     * When the parent info item points to a child entity, that entity replaces the passed
     * subEntity. If none is left, the map holds only "subEntity", so callers must check for a
     * missing "dt".
     */
    private Map<String, Object> getDBColumnListBySyncChild(String platCode,
                                                           Long parentInfoItemId,
                                                           MetadataEntityPO subEntity,
                                                           DataStructProvider dataStructProvider,
                                                           String tokenId,
                                                           Integer isResource) {
        Map<String, Object> result = new HashMap<>();
        List<MetadataEntityDataItemVO> entityDataItemCol = null;
        MetadataEntityInfoItemPO parentInfoItems = this.getItemInfoById(parentInfoItemId, tokenId, isResource);
        if (parentInfoItems != null) {
            if (parentInfoItems.getChildEntityId() != null) {
                subEntity = MetadataManager.selectEntityByEntityId(parentInfoItems.getChildEntityId(), isResource, platCode, tokenId);
            }
        }
        result.put("subEntity", subEntity);
        if (subEntity == null) {
            return result;
        }
        List<MetadataEntityInfoItemPO> childInfoItems = ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).selectEntityInfoItemsByParentId(parentInfoItemId);
        List<Long> childDataIntemIds = new ArrayList<>();
        if (childInfoItems != null && !childInfoItems.isEmpty()) {
            childInfoItems.forEach(e -> childDataIntemIds.add(e.getDataItemId()));
        }
        // entityDataItemCol stays null when the parent has no child info items.
        if (!childDataIntemIds.isEmpty()) {
            entityDataItemCol = dataStandardClient.getMetadataEntityDataItemByIds(childDataIntemIds, platCode, tokenId).getObj();
        }
        List<DBColumnDTO> dt = dataStructProvider.getEntityDbTableStruct(subEntity.getEntityTableName(), null);
        result.put("entityDataItemCol", entityDataItemCol);
        result.put("dt", dt);
        return result;
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getEntityInfoItemListByEntityId(Long entityId, String tokenId, String platCode, Long directoryId, Integer dataCategory) {

        // Lists every info item whose lzdc_sys_entity_id equals entityId.
        DCQueryModelDTO queryModel = getDCQueryModelByOneCondition(entityId, "lzdc_sys_entity_id");

        ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(queryModel, directoryId, entityId, dataCategory, platCode, tokenId);
        String jsonString = JSON.toJSONString(queryModel);
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemListPO = getMetadataEntityInfoItemPOList(resultEntity);

        List<MetadataEntityInfoItemVO> metadataEntityInfoItemListVO = new ArrayList<>();

        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemListPO) {
            MetadataEntityInfoItemVO metadataFieldVO = new MetadataEntityInfoItemVO();

            // One remote call per info item, plus one more per item with a data range. Both use
            // the default code rather than platCode.
            MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO)dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItemPO.getDataItemId(), getDefaultCode(), tokenId).getObj();
            if (metadataEntityDataItemVO != null) {
                metadataFieldVO.setDataLength(metadataEntityDataItemVO.getDataLength());
                metadataFieldVO.setDataScale(metadataEntityDataItemVO.getDataScale());
                if(metadataEntityInfoItemPO.getDataRange() != null) {
                    MetadataCommonCodeVO metadataCommonCodeVO = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(metadataEntityInfoItemPO.getDataRange(), getDefaultCode(), tokenId).getObj();
                    if (metadataCommonCodeVO != null) {
                        metadataFieldVO.setCodeTableName(metadataCommonCodeVO.getCodeTableName());
                    }
                }
            }

            // This copy runs last, so values the info item holds under the same property names
            // overwrite those set above from the data item, nulls included.
            BeanUtils.copyProperties(metadataEntityInfoItemPO, metadataFieldVO);
            metadataEntityInfoItemListVO.add(metadataFieldVO);
        }
        return ResultEntity.successMessage(metadataEntityInfoItemListVO);
    }

    @Override
    public ResultEntity<Boolean> updateDataModelInfoItem(UpdateInfoItemDTO updateInfoItemDTO) {
        // Only name, code, order, description and entity are taken from the request. Other fields
        // keep their stored values.
        MetadataEntityInfoItemPO metadataEntityInfoItemPO = this.getItemInfoById(updateInfoItemDTO.getInfoItemId(), updateInfoItemDTO.getTokenId(), updateInfoItemDTO.getIsRes());
        if (metadataEntityInfoItemPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CANNOT_FIND_ITEM_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_CANNOT_FIND_ITEM_FAILED.getMessage());

        }
        metadataEntityInfoItemPO.setEntityId(updateInfoItemDTO.getEntityId());
        metadataEntityInfoItemPO.setInfoItemName(updateInfoItemDTO.getInfoItemName());
        metadataEntityInfoItemPO.setInfoItemCode(updateInfoItemDTO.getInfoItemCode());
        metadataEntityInfoItemPO.setInfoItemOrder(updateInfoItemDTO.getInfoItemOrder());
        metadataEntityInfoItemPO.setDescription(updateInfoItemDTO.getDescription());
        metadataEntityInfoItemPO.setUpdateTime(new Date());
        // A failure while recording the change log is swallowed, so the stored update still
        // happens.
        try {
            RecordLogOfAddOrUpdateInfoItemDTO recordLogOfAddOrUpdateInfoItemDTO = new RecordLogOfAddOrUpdateInfoItemDTO();
            recordLogOfAddOrUpdateInfoItemDTO.setPlatCode(updateInfoItemDTO.getPlatCode());
            BeanUtils.copyProperties(metadataEntityInfoItemPO, recordLogOfAddOrUpdateInfoItemDTO);
            // Set explicitly after the copy. The parent id is held under a different property name
            // and would not be copied by name.
            recordLogOfAddOrUpdateInfoItemDTO.setInfoItemCode(metadataEntityInfoItemPO.getInfoItemCode());
            recordLogOfAddOrUpdateInfoItemDTO.setpInfoItemId(metadataEntityInfoItemPO.getInfoItemParentId());
            recordLogOfAddOrUpdateInfoItemDTO.setTokenId(updateInfoItemDTO.getTokenId());
            recordLogOfAddOrUpdateInfoItem(recordLogOfAddOrUpdateInfoItemDTO);
        } catch (Exception e) {

        }
        ((IMetadataDao) ServiceUtil.getMetadataDao(updateInfoItemDTO.getPlatCode(), IMetadataDao.class)).updateInfoItem(metadataEntityInfoItemPO);
        return ResultEntity.successMessage(true);
    }
}
