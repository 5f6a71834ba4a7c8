package com.prirera.data.resource.service.metadata.impl;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.InfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.resource.metadata.ViewFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.AddItemInfoParamDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckDataItemNameDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckInfoItemCodeIsExistsDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.log.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {
    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * Maps each metadata element onto the same DTO by element name and returns that DTO. Unknown
     * names are ignored, and a repeated name overwrites the earlier value. Empty values become
     * null, except for the three flag fields below. Non-numeric text in a numeric field throws
     * NumberFormatException out of this method.
     */
    private AddItemInfoParamDTO getItemInfoParam(List<MetadataItemDTO> metadataItemList, AddItemInfoParamDTO addItemInfoParamDTO, String tokenId) {
        for (MetadataItemDTO metadataItemDTO : metadataItemList) {
            switch (metadataItemDTO.getElementName()) {
                case "lzdc_sys_id":
                    addItemInfoParamDTO.setInfoItemId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue()
                            .toString())));
                    break;
                case "lzdc_sys_field_name":
                    addItemInfoParamDTO.setInfoItemName(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                    break;
                case "lzdc_sys_field_code":
                    addItemInfoParamDTO.setInfoItemCode(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                    break;
                case "lzdc_sys_physical_field_name":
                    addItemInfoParamDTO.setDataItemName(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                    break;
                case "lzdc_sys_data_type":
                    // Only null is checked here, not emptiness, so an empty data type is kept as
                    // "" rather than turned into null like the other text fields.
                    addItemInfoParamDTO.setDataType(metadataItemDTO.getElementValue() != null ? metadataItemDTO.getElementValue().toString() : null);
                    break;
                case "lzdc_sys_data_length":
                    addItemInfoParamDTO.setDataLength(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                case "lzdc_sys_data_scale":
                    addItemInfoParamDTO.setDataScale(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                case "lzdc_sys_description":
                    addItemInfoParamDTO.setInfoItemDescription(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                    break;
                case "lzdc_sys_is_biz_primary_key":
                    // The primary key, required and reference flags fall back to 0 instead of
                    // null. After these cases run, the flags are never null.
                    addItemInfoParamDTO.setIsPrimaryKey(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? 0 : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                case "lzdc_sys_is_required":
                    addItemInfoParamDTO.setIsRequired(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? 0 : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                case "lzdc_sys_is_reference":
                    addItemInfoParamDTO.setIsReference(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? 0 : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                case "lzdc_sys_directory_id":
                    addItemInfoParamDTO.setDirectoryId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue()
                            .toString())));
                    break;
                case "lzdc_sys_entity_id":
                    addItemInfoParamDTO.setEntityId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue()
                            .toString())));
                    break;
                case "lzdc_sys_data_range":
                    addItemInfoParamDTO.setDataRange(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null
                            : Long.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                case "lzdc_sys_data_rule":
                    addItemInfoParamDTO.setDataRule(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                    break;
                case "lzdc_sys_data_range_config":
                    addItemInfoParamDTO.setData_range_config(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                    break;
                case "lzdc_sys_business_id":
                    addItemInfoParamDTO.setBusinessId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue()
                            .toString())));
                    break;
                case "lzdc_sys_serial_number":
                    addItemInfoParamDTO.setInEntityOrder(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                // Sync status is matched but not copied, so it never reaches the DTO.
                case "lzdc_sys_sync_status":
                    break;
                case "lzdc_sys_ref_field_id":
                    addItemInfoParamDTO.setRefFieldId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue()
                            .toString())));
                    break;
                case "lzdc_sys_data_item_id":
                    // Each occurrence of this element makes a remote call to the data standard
                    // service to resolve the item type.
                    toDataItem(addItemInfoParamDTO, tokenId, metadataItemDTO);
                    break;
                case "lzdc_sys_ref_biz_field_id":
                    addItemInfoParamDTO.setRefBizFieldId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue()
                            .toString())));
                    break;
                case "is_Desensitization":
                    addItemInfoParamDTO.setIsDesensitization(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                default:
                    break;
            }
        }
        return addItemInfoParamDTO;
    }

    /**
     * The data item type defaults to "0" (normal field). The standard's type replaces it only when
     * the id is set and the lookup returns an object. An empty id clears any earlier data item id
     * and leaves the type at "0".
     */
    private void toDataItem(AddItemInfoParamDTO addItemInfoParamDTO, String tokenId, MetadataItemDTO metadataItemDTO) {
        addItemInfoParamDTO.setDataItemId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue().toString())));
        // 设置字段类型为普通字段
        addItemInfoParamDTO.setDataItemType("0");
        if (addItemInfoParamDTO.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(addItemInfoParamDTO.getDataItemId(), getDefaultCode(), tokenId).getObj();
            if (metadataEntityDataItemVO != null) {
                addItemInfoParamDTO.setDataItemType(metadataEntityDataItemVO.getDataItemType());
            }
        }
    }

    /**
     * Desensitization runs only when the flag equals 1. Any exception is logged with the field
     * name and swallowed, including one from the flag or the service lookup, so a failure here
     * never reaches the caller.
     */
    private void makeDesensitization(String platCode, String tokenId, AddItemInfoParamDTO param, MetadataEntityInfoItemPO infoItemPO) {
        try {
            if (1 == param.getIsDesensitization().intValue()) {
                IDataDesensitizeService desensitizeManager = ServiceUtil.getDesensitizeManager(platCode, IDataDesensitizeService.class);
                // 脱敏处理
                desensitizeManager.saveOrCancelDataDesensitize(infoItemPO, platCode, param.getIsRes(), tokenId);
            }
        } catch (Exception e) {
            LogHelper.error("字段：【" + infoItemPO.getInfoItemName() + "】，脱敏失败，具体原因：" + e.getMessage());
        }
    }

    /**
     * Null primary key and item type flags are stored as 0. The parent id is always cleared and
     * the physical status reset to NONE, whatever the item held before.
     */
    private void setValueInfoItem(MetadataEntityInfoItemPO infoItem, AddItemInfoParamDTO param) {
        infoItem.setIsPrimaryKey(param.getIsPrimaryKey() == null ? 0 : param.getIsPrimaryKey());
        infoItem.setInfoItemType(param.getInfoItemType() == null ? 0 : param.getInfoItemType());
        infoItem.setInfoItemParentId(null);
        // 物理字段状态
        infoItem.setInfoItemStatus(DCConst.InfoItemStatus.NONE);
        // 信息元描述
        infoItem.setDescription(param.getInfoItemDescription());
        //所属实体
        infoItem.setEntityId(param.getEntityId());
    }

    /**
     * 校验物理字段信息项名称是否为内置字段名称
     *
     * @param params
     * @return
     */
    private ResultEntity<Boolean> checkInfoItemNameIsFiledName(List<AddItemInfoParamDTO> params) {
        for (AddItemInfoParamDTO addItemInfoParam : params) {
            // The DBID built-in name is exempt. Any other built-in file field name is rejected
            // only when the item is a primary key. The first offending item ends the loop with an
            // error.
            if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID).equalsIgnoreCase(addItemInfoParam.getDataItemName())) {
                // 检查主键是否和文件系统的主键相同
                if (DCConst.TRUE.equals(addItemInfoParam.getIsPrimaryKey())) {
                    if (checkInfoItemNameIsFiledName(addItemInfoParam.getDataItemName())) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), "物理字段名称【" + addItemInfoParam.getInfoItemName() + "】为主键时不能和文件表内置字段相同");
                    }
                }
            }
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 编辑物理字段信息项名称校验是否为内置字段名称
     *
     * @param params
     * @return
     */
    private ResultEntity<Boolean> checkEditInfoItemNameIsFiledName(List<CheckDataItemNameDTO> params) {
        // There is no DBID check at this level, but the single-name check below already exempts
        // DBID, so the outcome matches the add-time check.
        for (CheckDataItemNameDTO checkDataItemNameDTO : params) {
            if (DCConst.TRUE.equals(checkDataItemNameDTO.getIsPrimaryKey())) {
                if (checkInfoItemNameIsFiledName(checkDataItemNameDTO.getDataItemName())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】为主键时不能和文件表内置字段相同");
                }
            }
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 校验信息项名称是否为内置字段名称
     *
     * @param infoItemName
     * @return true: 信息项名称为内置字段名称 fasle: 非内置字段名称
     */
    public boolean checkInfoItemNameIsFiledName(String infoItemName) {
        // DBID is compared without regard to case and is never reported as a built-in name, even
        // though it is one.
        if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID).equalsIgnoreCase(infoItemName)) {
            if (SysFieldHelper.fileSysFieldContains(infoItemName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Success(false) is returned both when the entity does not exist and when the code is unused.
     * A non-empty string from the lookup means the code is taken, and that string is passed into
     * the error result.
     */
    @Override
    public ResultEntity<Boolean> checkInfoItemCodeIsExists(CheckInfoItemCodeIsExistsDTO checkInfoItemCodeIsExistsDTO, String platCode, String tokenId) {
        // 判断实体是否存在
        MetadataEntityPO entity = MetadataManager.selectEntityByEntityId(checkInfoItemCodeIsExistsDTO.getEntityId(), checkInfoItemCodeIsExistsDTO.getIsResources(), platCode, tokenId);
        if (entity != null) {
            String isExist = checkInfoItemCodeIsExist(checkInfoItemCodeIsExistsDTO.getInfoItemCode(),
                    checkInfoItemCodeIsExistsDTO.getIsResources(),
                    checkInfoItemCodeIsExistsDTO.getInfoItemId(),
                    entity.getDirectoryId(),
                    entity.getEntityId(), platCode, tokenId);
            // An empty string is the "not found" marker from the lookup.
            if (!"".equals(isExist)) {
                return getCodeExistResultEntity(checkInfoItemCodeIsExistsDTO.getInfoItemCode(), isExist);
            }
        }
        return ResultEntity.successMessage(false);
    }

    /**
     * @description: 查询实体下的物理字段
     */
    @Override
    public ResultEntity<List<InfoItemVO>> getMetadataInfoItems(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        // The caller's search DTO is modified: its query is replaced by the system-field filter
        // unless it is a view request, and then adjusted by the entity filter.
        List<InfoItemVO> infoItemVOS = new ArrayList<>();
        // 设置不可以修改或删除的字段
        if (!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView())) {
            QueryModelDTO sysFieldQuery = getFilterSysFieldParam(entityItemInfoSearchDTO.getQuery());
            entityItemInfoSearchDTO.setQuery(sysFieldQuery);
        }
        // 过滤系统字段并按实体过滤
        handleQueryFilterSysAndByEntityId(entityItemInfoSearchDTO);
        // This stays null when no entity id is given or the entity is not found, so the result is
        // an empty list rather than an error.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = null;
        Long entityId = entityItemInfoSearchDTO.getEntityId();
        // 查询列表如果存在查询条件就根据条件查询返回列表数据
        if (!StringUtils.isEmpty(entityId)) {
            // 查询实体
            MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(entityId, entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
            if (metadataEntityPO != null) {
                DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
                // This copy runs after both filter steps, so the remote query includes the
                // system-field and entity conditions.
                BeanUtils.copyProperties(entityItemInfoSearchDTO.getQuery(), dcQueryModelDTO);
                ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(dcQueryModelDTO, metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityId(),
                        entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
                // 获取所有的实体字段
                metadataEntityInfoItemPOList = getMetadataEntityInfoItemPOList(resultEntity);
            }
        }
        if (metadataEntityInfoItemPOList != null && !metadataEntityInfoItemPOList.isEmpty()) {
            // Type, length and scale shown to the caller come from the data standard's data item,
            // not from the stored info item.
            List<Long> dataItemIds = metadataEntityInfoItemPOList.stream().map(MetadataEntityInfoItemPO::getDataItemId).collect(Collectors.toList());
            List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj();
            // When the standard returns the same data item id twice, the later entry wins.
            Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList = metadataEntityDataItemVOList.stream().collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId,
                    Function.identity(), (k1, k2) -> k2));
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
                InfoItemVO infoItemVO = new InfoItemVO();
                BeanUtils.copyProperties(metadataEntityInfoItemPO, infoItemVO);
                MetadataEntityDataItemVO metadataEntityDataItemVO = allMetadataEntityDataItemVOList.get(metadataEntityInfoItemPO.getDataItemId());
                infoItemVO.setDataLength(metadataEntityDataItemVO.getDataLength());
                infoItemVO.setDataScale(metadataEntityDataItemVO.getDataScale());
                infoItemVO.setDataType(metadataEntityDataItemVO.getDataType());
                infoItemVOS.add(infoItemVO);
            }
        }
        return ResultEntity.successMessage(infoItemVOS);
    }

    /**
     * @description: 查询实体下的物理字段
     */
    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> queryInfoItemByEntityId(EntityItemInfoSearchDTO entityItemInfoSearchDTO, Long directoryId) {
        // The directory id is taken from the caller as given. Unlike getMetadataInfoItems, the
        // entity is not looked up first.
        List<MetadataEntityInfoItemVO> infoItemVOS = new ArrayList<>();
        // 设置不可以修改或删除的字段
        if (!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView())) {
            // The caller's query is replaced here, as in getMetadataInfoItems, unless it is a view
            // request.
            QueryModelDTO sysFieldQuery = getFilterSysFieldParam(entityItemInfoSearchDTO.getQuery());
            entityItemInfoSearchDTO.setQuery(sysFieldQuery);
        }
        // 将查询条件转换为DCQueryModelDTO
        DCQueryModelDTO dcQueryModelDTO = getDCQueryModelDTOForInfoItem(entityItemInfoSearchDTO);
        ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(dcQueryModelDTO, directoryId, entityItemInfoSearchDTO.getEntityId(),
                entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataEntityInfoItemPOList(resultEntity);
        if (metadataEntityInfoItemPOList != null && !metadataEntityInfoItemPOList.isEmpty()) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
                MetadataEntityInfoItemVO infoItemVO = new MetadataEntityInfoItemVO();
                BeanUtils.copyProperties(metadataEntityInfoItemPO, infoItemVO);
                infoItemVOS.add(infoItemVO);
            }
        }
        return ResultEntity.successMessage(infoItemVOS);
    }

    /**
     * @description: 通过实体的entityId查询实体字段，whereSql不为空时按query条件查询
     */
    public List<MetadataEntityInfoItemPO> getMetadataEntityInfoItemPOListByWhere(String whereSql, EntityItemInfoSearchDTO entityItemInfoSearchDTO, MetadataEntityPO metadataEntityPO, QueryModelDTO query) {
        // 查询特殊查询条件的字段
        if (StringUtils.isEmpty(whereSql)) {
            // whereSql only decides which overload is used. Its text is not passed on. When it is
            // non-empty, the separate query argument supplies the conditions.
            return getMetadataFieldsByEntityId(metadataEntityPO.getEntityId(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getTokenId());
        } else {
            return getMetadataFieldsByEntityId(metadataEntityPO.getEntityId(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getTokenId(), query);
        }
    }

    /**
     * @description: 查询所有视图字段
     */
    @Override
    public ResultEntity<List<ViewFieldVO>> getViewFields(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        List<ViewFieldVO> result = new ArrayList<>();
        // The caller's DTO is marked as a view request before the lookup, and it stays marked
        // afterwards.
        entityItemInfoSearchDTO.setIsView(DCConst.TRUE);
        List<MetadataFieldVO> metadataFieldVOS = getMetadataFieldEntity(entityItemInfoSearchDTO).getObj();
        if (metadataFieldVOS != null && !metadataFieldVOS.isEmpty()) {
            for (MetadataFieldVO metadataFieldVO : metadataFieldVOS) {
                ViewFieldVO viewFieldVO = new ViewFieldVO();
                BeanUtils.copyProperties(metadataFieldVO, viewFieldVO);
                // This runs after the bean copy so the data item description always fills the info
                // item description, overriding any copied value.
                viewFieldVO.setInfoItemDescription(metadataFieldVO.getDataItemDescription());
                result.add(viewFieldVO);
            }
        }
        return ResultEntity.successMessage(result);
    }

}
