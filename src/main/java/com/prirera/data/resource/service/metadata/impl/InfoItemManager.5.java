package com.prirera.data.resource.service.metadata.impl;

import com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.AddItemInfoParamDTO;
import com.prirera.data.resource.entity.dto.metadata.RecordLogOfAddOrUpdateInfoItemDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.SendMqMsgUtil;
import com.prirera.dcbase.util.metadata.TypeConversionUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
*@description 元数据信息项接口实现
*
*/
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * 向信息项中添加实体信息项
     *
     * @param params                实体信息项参数
     * @param platCode              平台标识
     * @param userId                用户标识
     * @param organizationId        组织id
     * @param tokenId               token
     * @param dataResourceCategory  数据资源类别
     * @return 返回 MetadataEntityInfoItemPO
     */
    @Override
    public ResultEntity<MetadataEntityInfoItemPO> addMetadataEntityInfoItemsByDataSync(List<AddItemInfoParamDTO> params, String platCode, Long userId, Long organizationId,
                                                                                       String tokenId, Integer dataResourceCategory) {
        if(params==null){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ADD_METADATA_ENTITY_INFO_ITEM_FAILED.getCode(),StatusCodeEnum.DATA_RESOURCE_ADD_METADATA_ENTITY_INFO_ITEM_FAILED.getMessage());
        }
        /**
         * 1.检查重名
         */
        ResultEntity<Boolean> checkInfoItemNameIsFiledName = checkInfoItemNameIsFiledName(params);
        // Any result code other than DCConst.FALSE ends the call with null, not an error result,
        // so callers must handle a null return.
        if (!DCConst.FALSE.equals(checkInfoItemNameIsFiledName.getCode())) {
            return null;
        }
        /**
         * 根据enyityId 获取元数据实体信息
         */
        MetadataEntityPO entity = new MetadataEntityPO();
        // Only the first parameter's entityId is used to resolve the entity, so all parameters are
        // taken to belong to that one entity. The list must be non-empty, since get(0) on an empty
        // list throws. Without an entityId, entity stays an empty MetadataEntityPO and the code
        // check is skipped.
        if (params.get(0) != null && params.get(0).getEntityId() != null) {
            entity = MetadataManager.selectEntityByEntityId(params.get(0).getEntityId(), dataResourceCategory, getDefaultCode(), tokenId);
            if (entity != null) {
                ResultEntity<Boolean> isCodeExist = batchCheckInfoItemCodeIsExist(
                        params.stream().map(AddItemInfoParamDTO::getInfoItemCode).collect(Collectors.toList()),
                        entity.getDataCategory(), null, entity.getDirectoryId(),entity.getEntityId(),platCode, tokenId);
                // A non-zero code from the duplicate-code check also returns null. Nothing has
                // been inserted yet at this point.
                if (isCodeExist.getCode() != 0) {
                    return null;
                }
            }
        }
        // Holds the last inserted item and is the one returned. It stays null when every parameter
        // is skipped.
        MetadataEntityInfoItemPO infoItemPO = null;
        for (AddItemInfoParamDTO param : params) {
            if(StringUtils.isEmpty(param.getInfoItemName()) && (!StringUtils.isEmpty(param.getDataItemName()))){
                param.setInfoItemName(param.getDataItemName());
            }
            // Rows where all four of data item name, info item name, code and description are
            // empty are skipped, with no insert and no log.
            if((StringUtils.isEmpty(param.getDataItemName())) && (StringUtils.isEmpty(param.getInfoItemName()))&&
                    (StringUtils.isEmpty(param.getInfoItemCode())&&(StringUtils.isEmpty(param.getInfoItemDescription())))){
                continue;
            }
            RecordLogOfAddOrUpdateInfoItemDTO recordLogOfAddOrUpdateInfoItemDTO = new RecordLogOfAddOrUpdateInfoItemDTO();
            MetadataEntityDataItemVO dataItemVO = null;
            int isReference = DCConst.FALSE;

                /**
                 * 新增物理字段
                 */
                dataItemVO = addDataItemFromAddField(param, userId, organizationId, platCode, tokenId);
                // Any data item type other than the string "0", including null, marks the item as
                // a reference.
                if (!"0".equals(param.getDataItemType())) {
                    isReference = DCConst.TRUE;
                }

            infoItemPO = new MetadataEntityInfoItemPO();
            infoItemPO.setIsDelete(DCConst.FALSE);
            infoItemPO.setDataItemId(dataItemVO != null ? dataItemVO.getDataItemId() : null);
            infoItemPO.setOrganizationId(organizationId);
            infoItemPO.setUserId(userId);
            infoItemPO.setInfoItemId(WorkerId.getNextId(Long.class));
            infoItemPO.setInfoItemCode(param.getInfoItemCode());
            infoItemPO.setInfoItemName(param.getInfoItemName());
            infoItemPO.setDataItemName(param.getDataItemName());
            infoItemPO.setDataRuleDescription(param.getDataRuleDescription());
            infoItemPO.setDataRule(param.getDataRule());
            infoItemPO.setDescription(param.getInfoItemDescription());
            infoItemPO.setDataRange(param.getDataRange());
            infoItemPO.setIsReference(isReference);
            setValueInfoItem(infoItemPO, param);
            infoItemPO.setChildEntityId(null);
            infoItemPO.setCreateTime(new Date());

            // An explicit in-entity order wins. Otherwise the order is the current maximum plus
            // one: a max of 5 gives 6, and no existing fields gives 1. The maximum is queried
            // again for every parameter.
            if (param.getInEntityOrder() != null) {
                //已指定字段序号
                infoItemPO.setInfoItemOrder(param.getInEntityOrder());

            } else {
                //未指定字段序号 查找最后一个字段的顺序为顺序
                Integer order = (Integer) dataStandardClient.getFieldNameOrderMax(param.getEntityId(), dataResourceCategory,platCode,tokenId).getObj();
                infoItemPO.setInfoItemOrder(order == null ? 1 : order + 1);
            }

            //设置信息项是否必填，若为主键，则默认为必填
            infoItemPO.setIsRequired(1 == infoItemPO.getIsPrimaryKey() ? 1 : param.getIsRequired() == null ? 0 : param.getIsRequired());

            ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).insertEntityInfoItem(infoItemPO);

            // Set before makeDesensitization so that call sees the resource category.
            param.setIsRes(dataResourceCategory);
            //记录脱敏信息
            makeDesensitization(platCode, tokenId, param, infoItemPO);
            if ("Collection".equals(platCode)) {
                // On the Collection platform the change is written to the system log, except when
                // the token is "0".
                if (!Objects.equals(tokenId, "0")) {
                    logSystemInfo("新增字段 副本表【" + entity.getEntityName() + "】中新增字段名称:【" + infoItemPO.getInfoItemName() + "】,物理字段名称:【" + param.getDataItemName() + "】", getDefaultCode(), tokenId);
                }
            } else {
                // Clearing the id before the copy keeps it out of the log record. The same object
                // is returned at the end, so on non-Collection platforms the returned item carries
                // a null infoItemId even though the inserted row has one.
                infoItemPO.setInfoItemId(null);
                recordLogOfAddOrUpdateInfoItemDTO.setPlatCode(platCode);
                BeanUtils.copyProperties(infoItemPO, recordLogOfAddOrUpdateInfoItemDTO);
                recordLogOfAddOrUpdateInfoItemDTO.setInfoItemCode(infoItemPO.getInfoItemCode());
                recordLogOfAddOrUpdateInfoItemDTO.setpInfoItemId(infoItemPO.getInfoItemParentId());
                recordLogOfAddOrUpdateInfoItemDTO.setTokenId(tokenId);
                recordLogOfAddOrUpdateInfoItem(recordLogOfAddOrUpdateInfoItemDTO);
            }
        }
        //异步修改数据元数据抽取作业（初始化）
        SendMqMsgUtil.sendMsgToSpoon(entity.getEntityId(), entity.getDirectoryId(), entity.getEntityName(), getDefaultCode(), entity.getDataSourceId(), entity.getEntityTableName());
        return ResultEntity.successMessage(infoItemPO);

    }


    /**
     * 向信息项中添加实体信息项-标准化
     *
     * @param saveEntityDTO 信息项参数
     * @param platCode      平台标识
     * @param userId        用户标识
     * @param organizationId 组织单位标识
     * @param tokenId       token令牌
     * @return 返回 是否成功
     */
    @Override
    public ResultEntity<Boolean> addMetadataEntityInfoItems(SaveMetadataValueEntityFieldDTO saveEntityDTO, String platCode, Long userId, Long organizationId,
                                                                          String tokenId) {

        if (saveEntityDTO.getItems() == null || saveEntityDTO.getMetadataValueEntityField() == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ADD_METADATA_ENTITY_INFO_ITEM_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_ADD_METADATA_ENTITY_INFO_ITEM_FAILED.getMessage());
        }
        MetadataValueEntityFieldDTO tempField = saveEntityDTO.getMetadataValueEntityField();
        tempField.setPlat_code(TypeConversionUtil.getPlatCode(platCode));
        tempField.setLzdc_sys_business_id(WorkerId.getNextId(Long.class));
        // This list always holds exactly one element, so get(0) below cannot fail and the loop
        // runs at most once.
        List<AddItemInfoParamDTO> params = getAddItemInfoParamDTO(saveEntityDTO, tokenId);

        /**
         * 1.检查重名
         */
        ResultEntity<Boolean> checkInfoItemNameIsFiledName = checkInfoItemNameIsFiledName(params);
        // Unlike the sync variant, the failed check result itself is returned to the caller.
        if (!DCConst.FALSE.equals(checkInfoItemNameIsFiledName.getCode())) {
            return checkInfoItemNameIsFiledName;
        }

        /**
         * 根据enyityId 获取元数据实体信息
         */
        MetadataEntityPO entity = new MetadataEntityPO();
        if (params.get(0) != null && params.get(0).getEntityId() != null) {
            // The resource flag from the DTO is passed where the sync variant passes
            // dataResourceCategory.
            entity = MetadataManager.selectEntityByEntityId(params.get(0).getEntityId(), saveEntityDTO.getIsResources(), platCode, tokenId);
            if (entity != null) {
                ResultEntity<Boolean> isCodeExist = batchCheckInfoItemCodeIsExist(
                        params.stream().map(AddItemInfoParamDTO::getInfoItemCode).collect(Collectors.toList()),
                        saveEntityDTO.getIsResources(), null, entity.getDirectoryId(),entity.getEntityId(),platCode, tokenId);
                if (isCodeExist.getCode() != 0) {
                    return isCodeExist;
                }
            }
        }

        //是否存在发布版本
        boolean isExistPublish = isExistPublish(saveEntityDTO, platCode, tokenId);

        for (AddItemInfoParamDTO param : params) {
            if(StringUtils.isEmpty(param.getInfoItemName()) && (!StringUtils.isEmpty(param.getDataItemName()))){
                param.setInfoItemName(param.getDataItemName());
            }
            if((StringUtils.isEmpty(param.getDataItemName())) && (StringUtils.isEmpty(param.getInfoItemName()))&&
                    (StringUtils.isEmpty(param.getInfoItemCode())&&(StringUtils.isEmpty(param.getInfoItemDescription())))){
                continue;
            }
            RecordLogOfAddOrUpdateInfoItemDTO recordLogOfAddOrUpdateInfoItemDTO = new RecordLogOfAddOrUpdateInfoItemDTO();
            MetadataEntityDataItemVO dataItemVO = null;
            int isReference = DCConst.FALSE;

                /**
                 * 新增物理字段
                 */
                dataItemVO = addDataItemFromAddField(param, userId, organizationId, platCode, tokenId);
                if (!"0".equals(param.getDataItemType())) {
                    isReference = DCConst.TRUE;
                }
            MetadataEntityInfoItemPO infoItemPO = getInfoItemPO(dataItemVO, organizationId, userId, isReference, param,platCode,tokenId);

            // Fresh business id, system id and timestamps are stamped on the shared field DTO for
            // each item before it is saved.
            saveEntityDTO.getMetadataValueEntityField().setPlat_code(TypeConversionUtil.getPlatCode(platCode));
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_business_id(WorkerId.getNextId(Long.class));
            Date now = new Date();
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_create_time(now);
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_update_time(now);
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_org_id_record(organizationId);
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_user_id_record(userId);
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_is_delete(DCConst.FALSE);
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_id(WorkerId.getNextId(Long.class));

            // The maximum serial number is passed through unchanged into the
            // lzdc_sys_serial_number element.
            Integer order = (Integer) getInfoItemMaxOrder(saveEntityDTO.getMetadataValueEntityField().getLzdc_sys_entity_id(), platCode, saveEntityDTO.getIsResources(), tokenId).getObj();
            updateMetadataItemData(saveEntityDTO, dataItemVO, isExistPublish, isReference, order);
            ResultEntity<Boolean> booleanResultEntity = dataStandardClient.saveMetadataValueEntityField(saveEntityDTO, platCode, tokenId);
            // A failed remote save is reported as success carrying false. The desensitization
            // record and logs are skipped for that item.
            if (booleanResultEntity.getCode() != 0) {
                return ResultEntity.successMessage(false);
            }
            //记录脱敏信息
            makeDesensitization(platCode, tokenId, param, infoItemPO);
            if ("Collection".equals(platCode)) {
                logSystemInfo("新增字段 数据表【" + entity.getEntityName() + "】中新增字段名称:【" + infoItemPO.getInfoItemName() + "】,物理字段名称:【" + param.getDataItemName() + "】", getDefaultCode(), tokenId);
            } else if ("Standard".equals(recordLogOfAddOrUpdateInfoItemDTO.getPlatCode())) {
                logSystemInfo("新增字段 数据实体【" + entity.getEntityName() + "】中新增字段名称:【" + infoItemPO.getInfoItemName() + "】,物理字段名称:【" + param.getDataItemName() + "】", getDefaultCode(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId());
            } else {
                infoItemPO.setInfoItemId(null);
                recordLogOfAddOrUpdateInfoItemDTO.setPlatCode(platCode);
                BeanUtils.copyProperties(infoItemPO, recordLogOfAddOrUpdateInfoItemDTO);
                recordLogOfAddOrUpdateInfoItemDTO.setInfoItemCode(infoItemPO.getInfoItemCode());
                recordLogOfAddOrUpdateInfoItemDTO.setpInfoItemId(infoItemPO.getInfoItemParentId());
                recordLogOfAddOrUpdateInfoItemDTO.setTokenId(tokenId);
                recordLogOfAddOrUpdateInfoItemDTO.setIsResource(saveEntityDTO.getIsResources());
                recordLogOfAddOrUpdateInfoItem(recordLogOfAddOrUpdateInfoItemDTO);
            }
        }
        //异步修改数据元数据抽取作业（初始化）
        SendMqMsgUtil.sendMsgToSpoon(entity.getEntityId(), entity.getDirectoryId(), entity.getEntityName(), getDefaultCode(), entity.getDataSourceId(), entity.getEntityTableName());
        return ResultEntity.successMessage(true);
    }


    /**
     * Fills the submitted element values by exact element name. dataItemVO must be non-null when
     * the data item id or code elements are present, and every element must have a name.
     */
    private void updateMetadataItemData(SaveMetadataValueEntityFieldDTO saveEntityDTO, MetadataEntityDataItemVO dataItemVO, boolean isExistPublish, int isReference, Integer order) {
        for (MetadataItemDTO metadataItemDTO : saveEntityDTO.getItems()) {
            if (metadataItemDTO.getElementName().equals("lzdc_sys_data_item_id")) {
                metadataItemDTO.setElementValue(dataItemVO.getDataItemId());
            } else if (metadataItemDTO.getElementName().equals("lzdc_sys_data_item_code")) {
                metadataItemDTO.setElementValue(dataItemVO.getDataItemCode());
            } else if (metadataItemDTO.getElementName().equals("lzdc_sys_is_reference")) {
                metadataItemDTO.setElementValue(isReference);
            } else if (metadataItemDTO.getElementName().equals("lzdc_sys_serial_number")) {
                metadataItemDTO.setElementValue(order);
            } else if (isExistPublish) {
                if (metadataItemDTO.getElementName().equals("lzdc_sys_is_reedit")) {
                    metadataItemDTO.setElementValue(DCConst.TRUE);
                }
            }
        }
    }

    /**
     * 标识是否存在发布版本
     *
     * @param saveEntityDTO 操作参数
     * @param platCode      平台标识
     * @param tokenId       token
     * @return 返回
     */
    private boolean isExistPublish(SaveMetadataValueEntityFieldDTO saveEntityDTO, String platCode, String tokenId) {
        boolean isExistPublish = false;
        // Only the Standard platform checks for a published master entity in the directory. Every
        // other platform reports false.
        if ("Standard".equals(platCode)) {
            ResAndDataEntityDTO publicEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(saveEntityDTO.getMetadataValueEntityField().getLzdc_sys_directory_id(), saveEntityDTO.getIsResources(), platCode, tokenId, DCConst.VersionType.PUBLISH_VERSION);
            if (publicEntity != null) {
                isExistPublish = true;
            }
        }
        return isExistPublish;
    }

    /**
     * 初始化infoitem
     * @param dataItemVO  物理字段
     * @param organizationId    组织id
     * @param userId    操作人id
     * @param isReference 引用表示
     * @param param 操作参数
     * @param platCode  平台标识
     * @param tokenId token令牌
     * @return 返回 MetadataEntityInfoItemPO
     */
    private MetadataEntityInfoItemPO getInfoItemPO(MetadataEntityDataItemVO dataItemVO, Long organizationId, Long userId, Integer isReference, AddItemInfoParamDTO param, String platCode, String tokenId) {
        MetadataEntityInfoItemPO infoItemPO;
        infoItemPO = new MetadataEntityInfoItemPO();
        infoItemPO.setIsDelete(DCConst.FALSE);
        infoItemPO.setDataItemId(dataItemVO != null ? dataItemVO.getDataItemId() : null);
        infoItemPO.setOrganizationId(organizationId);
        infoItemPO.setUserId(userId);
        infoItemPO.setInfoItemId(WorkerId.getNextId(Long.class));
        infoItemPO.setInfoItemCode(param.getInfoItemCode());
        infoItemPO.setInfoItemName(param.getInfoItemName());
        infoItemPO.setDataItemName(param.getDataItemName());
        infoItemPO.setDataRuleDescription(param.getDataRuleDescription());
        infoItemPO.setDataRule(param.getDataRule());
        infoItemPO.setDescription(param.getInfoItemDescription());
        infoItemPO.setDataRange(param.getDataRange());
        infoItemPO.setIsReference(isReference);
        setValueInfoItem(infoItemPO, param);
        infoItemPO.setChildEntityId(null);
        infoItemPO.setCreateTime(new Date());
        if (param.getInEntityOrder() != null) {
            //已指定字段序号
            infoItemPO.setInfoItemOrder(param.getInEntityOrder());

        } else {
            //未指定字段序号 查找最后一个字段的顺序为顺序
            Integer order = (Integer) dataStandardClient.getFieldNameOrderMax(param.getEntityId(), isReference,platCode,tokenId).getObj();
            // Unlike the sync path, the maximum is used as is, with no +1: a max of 5 gives order
            // 5. A null maximum gives 1.
            infoItemPO.setInfoItemOrder(order == null ? 1 : order);
        }
        // A null data length is stored as 0.
        infoItemPO.setDataLength(infoItemPO.getDataLength() == null ? 0 : infoItemPO.getDataLength());
        //设置信息项是否必填，若为主键，则默认为必填
        infoItemPO.setIsRequired(1 == infoItemPO.getIsPrimaryKey() ? 1 : param.getIsRequired() == null ? 0 : param.getIsRequired());
        return infoItemPO;
    }


    /**
     * Wraps the submitted element list into a single parameter whose entityId comes from the field
     * DTO's lzdc_sys_entity_id.
     */
    private List<AddItemInfoParamDTO> getAddItemInfoParamDTO(SaveMetadataValueEntityFieldDTO saveDTO, String tokenId) {
        List<AddItemInfoParamDTO> addItemInfoParamDTOList = new ArrayList<AddItemInfoParamDTO>();
        AddItemInfoParamDTO addItemInfoParamDTO = new AddItemInfoParamDTO();
        List<MetadataItemDTO> metadataItemList = saveDTO.getItems();
        addItemInfoParamDTO.setEntityId(saveDTO.getMetadataValueEntityField().getLzdc_sys_entity_id());
        addItemInfoParamDTO = getItemInfoParam(metadataItemList, addItemInfoParamDTO, tokenId);
        addItemInfoParamDTOList.add(addItemInfoParamDTO);
        return addItemInfoParamDTOList;
    }

}
