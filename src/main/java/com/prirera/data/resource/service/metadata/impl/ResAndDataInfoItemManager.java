/*
 * Routes info-item operations for two categories of metadata, resources and technical metadata, to
 * lower-level services. Most public methods come in pairs ending in ForResources and ForMetadata.
 * Each pair marks its request with the matching category and then forwards to the same call. The
 * mark is either a TRUE/FALSE flag set on the DTO or a DataResourceCategory RES/DATA value passed
 * as an argument. The target is an IInfoItem, IInfoItemSync or IDataResource obtained from
 * ServiceUtil by platCode, or the injected IMetadataField. The flag is written into the caller's
 * own DTO object, so the DTO leaves the call changed, and only updateInfoItemRuleConfigForMetadata
 * adds a step of its own after forwarding.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteInfoItemDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.BindTheDataItemInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckInfoItemCodeIsExistsDTO;
import com.prirera.data.resource.entity.dto.metadata.DragSortMetaDataInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.FromDbSychDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportDataItemDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportInfoItemToEntityParamDTO;
import com.prirera.data.resource.entity.dto.metadata.SuitUsePrimaryKeyDTO;
import com.prirera.data.resource.entity.dto.metadata.SyncItemInfosToDbDTO;
import com.prirera.data.resource.entity.dto.metadata.TheDataItemIdIsBindTheEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateInfoItemDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.metadata.InfoItemDataRangeVO;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.data.resource.service.metadata.IResAndDataInfoItemManager;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.RabbitMQUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
*@描述：资源以及技术元信息的值域表实现
*/
@Service
public class ResAndDataInfoItemManager implements IResAndDataInfoItemManager {

    /**
     * 新增技术元数据实体或字段表 排除掉的字段
     **/
    private static final List<String> EXCLUDE_FIELD= Arrays.asList(new String[]{"lzdc_sys_version", "lzdc_sys_is_reedit", "lzdc_sys_ref_field_id",
            "lzdc_sys_ref_biz_field_id", "lzdc_sys_ref_field_version", "lzdc_sys_is_exist_new_version",
            "lzdc_sys_is_reference", "lzdc_sys_data_rule_description", "lzdc_sys_data_type", "lzdc_sys_data_length",
            "lzdc_sys_data_range_config", "lzdc_sys_data_scale", "lzdc_sys_is_biz_primary_key",
            "lzdc_sys_is_required", "lzdc_sys_data_item_id", "lzdc_sys_data_item_code", "lzdc_sys_data_range",
            "lzdc_sys_data_rule", "lzdc_sys_description", "lzdc_sys_sync_status"});

    /**
     * Shared field service, called directly for deletion, field updates, unbinding, bind checks
     * and id lookups, and by getItemInfoById to turn standard fields into info items.
     */
    @Autowired
    IMetadataField metadataField;

    /**
     * Client for the data standard service; in this class only getItemInfoById calls it, to fetch
     * fields with their elements by id.
     */
    @Autowired
    DataStandardClient dataStandardClient;


    /**
     * @描述： 资源的属性值获取
     */
    @Override
    public ResultEntity<MetadataItemAndValueVO> getInfoItemsForResources(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        // The flag is set on the incoming DTO before the lookup, so the IInfoItem implementation
        // reads the category from the DTO rather than from an argument; the ForMetadata twin
        // differs only in setting FALSE.
        entityItemInfoSearchDTO.setIsResources(DCConst.TRUE);
        // The platform code used for routing is read from the DTO, so the caller must fill it in
        // before calling; many methods further down take it as a separate parameter instead.
        ResultEntity<MetadataItemAndValueVO> metadataItemAndValueVOResultEntity = ServiceUtil.getInfoItemManager(entityItemInfoSearchDTO.getPlatCode(), IInfoItem.class).getInfoItems(entityItemInfoSearchDTO);
        return metadataItemAndValueVOResultEntity;
    }
    /**
     * @描述： 技术元字段的值获取
     */
    @Override
    public ResultEntity<MetadataItemAndValueVO> getInfoItemsForMetadata(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        // Same path as getInfoItemsForResources, with the flag set to FALSE so the shared
        // getInfoItems call works on technical metadata.
        entityItemInfoSearchDTO.setIsResources(DCConst.FALSE);
        ResultEntity<MetadataItemAndValueVO> resultEntity = ServiceUtil.getInfoItemManager(entityItemInfoSearchDTO.getPlatCode(), IInfoItem.class).getInfoItems(entityItemInfoSearchDTO);
        return resultEntity;
    }

    /**
     * @描述： 拖拽排序--值域表的字段 (资源管理)
     */
    @Override
    public ResultEntity<Boolean> dragFieldSortForResources(DragSortMetaDataInfoItemDTO dataInfoItemDTO, String platCode, String tokenId) {
        // Marks the sort request as a resource request; platCode is used both to pick the
        // IInfoItem implementation and as an argument, and tokenId is passed on unchanged.
        dataInfoItemDTO.setIsResources(DCConst.TRUE);
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).dragFieldSort(dataInfoItemDTO, platCode, tokenId);
    }


    /**
     * @描述： 拖拽排序--值域表的字段 (数据管理)
     */
    @Override
    public ResultEntity<Boolean> dragFieldSortForMetadata(DragSortMetaDataInfoItemDTO dataInfoItemDTO, String platCode, String tokenId) {
        // Technical-metadata twin of dragFieldSortForResources; the result is held in a local and
        // returned as is, with no extra handling.
        dataInfoItemDTO.setIsResources(DCConst.FALSE);
        ResultEntity<Boolean> booleanResultEntity = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).dragFieldSort(dataInfoItemDTO, platCode, tokenId);
        return booleanResultEntity;
    }


    /**
     * Name check for resource info items; routing again uses the platCode carried in the DTO, not
     * a separate argument.
     */
    @Override
    public ResultEntity<Boolean> checkDataItemNameIsUseForResources(BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO) {
        batchCheckDataItemNameParamDTO.setIsResources(DCConst.TRUE);
        return ServiceUtil.getInfoItemManager(batchCheckDataItemNameParamDTO.getPlatCode(),IInfoItem.class).checkDataItemNameIsUse(batchCheckDataItemNameParamDTO);
    }

    @Override
    public ResultEntity<Boolean> checkDataItemNameIsUseForMetadata(BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO) {
        batchCheckDataItemNameParamDTO.setIsResources(DCConst.FALSE);
        return ServiceUtil.getInfoItemManager(batchCheckDataItemNameParamDTO.getPlatCode(),IInfoItem.class).checkDataItemNameIsUse(batchCheckDataItemNameParamDTO);
    }

    @Override
    public ResultEntity<Integer> getInfoItemMaxOrderForResources(Long entityId, String platCode, String tokenId) {
        // No DTO is involved, so the category reaches getInfoItemMaxOrder as the DCConst.TRUE
        // argument; the metadata variant passes DCConst.FALSE in the same position.
        return ServiceUtil.getInfoItemManager(platCode,IInfoItem.class).getInfoItemMaxOrder(entityId, platCode, DCConst.TRUE, tokenId);
    }

    @Override
    public ResultEntity<Integer> getInfoItemMaxOrderForMetadata(Long entityId, String platCode, String tokenId) {
        return ServiceUtil.getInfoItemManager(platCode,IInfoItem.class).getInfoItemMaxOrder(entityId, platCode, DCConst.FALSE, tokenId);
    }

    /**
     * Adds info items to an entity as resources; userId and organizationId are only passed through
     * to the IInfoItem implementation.
     */
    @Override
    public ResultEntity<Boolean> addMetadataEntityInfoItemsForResources(SaveMetadataValueEntityFieldDTO params, String platCode, Long userId, Long organizationId, String tokenId) {
        params.setIsResources(DCConst.TRUE);
        return ServiceUtil.getInfoItemManager(platCode,IInfoItem.class).addMetadataEntityInfoItems(params, platCode, userId, organizationId, tokenId);
    }

    @Override
    public ResultEntity<Boolean> addMetadataEntityInfoItemsForMetadata(SaveMetadataValueEntityFieldDTO params, String platCode, Long userId, Long organizationId, String tokenId) {
        params.setIsResources(DCConst.FALSE);
        ResultEntity<Boolean> booleanResultEntity = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).addMetadataEntityInfoItems(params, platCode, userId, organizationId, tokenId);
        return booleanResultEntity;
    }

    /**
     * Builds an error-level CommonLogDTO from the given stack text and message and publishes it to
     * the "DC.Standard.log" destination through RabbitMQUtil, so nothing is written or returned
     * locally.
     */
    public void logErrorInfo(String stackInfo, String msg, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        // Log type is always 0 for records sent from here; the caller cannot choose it.
        logDTO.setLogType(0);
        // The module code is read from HeaderInterceptor when the method runs, not passed by the
        // caller.
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        // Publishing is the last step and the method returns void, so a caller cannot tell from
        // here whether the record was delivered.
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }


    @Override
    public ResultEntity<Boolean> clearEntityInfoItemForResources(Long entityId, String tokenId, String platCode) {
        // Clearing passes the DataResourceCategory RES constant instead of the TRUE flag; the
        // argument order is tokenId, category, platCode, which differs from the method's own
        // parameter order.
        return ServiceUtil.getInfoItemManager(platCode,IInfoItem.class).clearEntityInfoItem(entityId, tokenId, DCConst.DataResourceCategory.RES,platCode);
    }

    @Override
    public ResultEntity<Boolean> clearEntityInfoItemForMetadata(Long entityId, String tokenId, String platCode) {
        return ServiceUtil.getInfoItemManager(platCode,IInfoItem.class).clearEntityInfoItem(entityId, tokenId, DCConst.DataResourceCategory.DATA,platCode);
    }

    /**
     * Deletion goes to the injected IMetadataField rather than a platform-routed manager, so the
     * category and platCode are copied into deleteParam before the call.
     */
    @Override
    public ResultEntity<Map> delMetadataEntityInfoItemsForResources(Long entityId, DeleteInfoItemDTO deleteParam, String tokenId, Integer isChild, String platCode) {
        deleteParam.setIsResources(DCConst.DataResourceCategory.RES);
        // delMetadataEntityInfoItems takes no platCode argument, so the DTO is the only way the
        // platform code reaches it.
        deleteParam.setPlatCode(platCode);
        return metadataField.delMetadataEntityInfoItems(entityId, deleteParam, tokenId, isChild);
    }

    @Override
    public ResultEntity<Map> delMetadataEntityInfoItemsForMetadata(Long entityId, DeleteInfoItemDTO deleteParam, String tokenId, Integer isChild, String platCode) {
        deleteParam.setIsResources(DCConst.DataResourceCategory.DATA);
        deleteParam.setPlatCode(platCode);
        ResultEntity<Map> mapResultEntity = metadataField.delMetadataEntityInfoItems(entityId, deleteParam, tokenId, isChild);
        return mapResultEntity;
    }

    /**
     * Import goes through the IInfoItemSync manager rather than IInfoItem; the metadata and
     * resource variants differ only in the flag.
     */
    @Override
    public ResultEntity<Boolean> importDataItemForMetadata(ImportDataItemDTO importDataItemDTO,String platCode, String tokenId) {
        importDataItemDTO.setIsResources(DCConst.FALSE);
        return ServiceUtil.getInfoItemSyncManager(platCode, IInfoItemSync.class).importDataItem(importDataItemDTO,platCode,tokenId);
    }

    @Override
    public ResultEntity<Boolean> importDataItemForResources(ImportDataItemDTO importDataItemDTO,String platCode,String tokenId) {
        importDataItemDTO.setIsResources(DCConst.TRUE);
        return ServiceUtil.getInfoItemSyncManager(platCode, IInfoItemSync.class).importDataItem(importDataItemDTO,platCode,tokenId);
    }

    @Override
    public ResultEntity<Map<String,Object>> getInfoItemsUsageForResources(Long entityId, DeleteInfoItemDTO deleteParam, String tokenId) {
        deleteParam.setIsResources(DCConst.TRUE);
        // Routing uses deleteParam.getPlatCode(), and unlike
        // delMetadataEntityInfoItemsForResources this method does not set it, so the caller must
        // have filled it in.
        return ServiceUtil.getInfoItemManager(deleteParam.getPlatCode(), IInfoItem.class).getInfoItemsUsage(entityId,deleteParam,tokenId);
    }

    @Override
    public ResultEntity<Map<String, Object>> getInfoItemsUsageForMetadata(Long entityId, DeleteInfoItemDTO deleteParam, String tokenId) {
        deleteParam.setIsResources(DCConst.FALSE);
        return ServiceUtil.getInfoItemManager(deleteParam.getPlatCode(), IInfoItem.class).getInfoItemsUsage(entityId,deleteParam,tokenId);
    }

    /**
     * Also routed to IInfoItemSync; the returned string is passed back unchanged.
     */
    @Override
    public ResultEntity<String> importInfoItemToEntityForResources(ImportInfoItemToEntityParamDTO importInfoItemToEntityParamDTO, String platCode, String tokenId) {
        importInfoItemToEntityParamDTO.setIsResources(DCConst.TRUE);
        return ServiceUtil.getInfoItemSyncManager(platCode, IInfoItemSync.class).importInfoItemToEntity(importInfoItemToEntityParamDTO,platCode, tokenId);
    }

    @Override
    public ResultEntity<String> importInfoItemToEntityForMetadata(ImportInfoItemToEntityParamDTO importInfoItemToEntityParamDTO, String platCode, String tokenId) {
        importInfoItemToEntityParamDTO.setIsResources(DCConst.FALSE);
        return ServiceUtil.getInfoItemSyncManager(platCode, IInfoItemSync.class).importInfoItemToEntity(importInfoItemToEntityParamDTO,platCode, tokenId);
    }

    /**
     * Marks the FromDbSychDTO as a resource request and forwards it to fromDbSych with platCode
     * and tokenId.
     */
    @Override
    public ResultEntity<Boolean> fromDbSychForResources(FromDbSychDTO syncItemInfosToDbDTO, String platCode, String tokenId) {
        syncItemInfosToDbDTO.setIsResources(DCConst.TRUE);
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).fromDbSych(syncItemInfosToDbDTO, platCode, tokenId);
    }

    @Override
    public ResultEntity<Boolean> fromDbSychForMetadata(FromDbSychDTO syncItemInfosToDbDTO, String platCode, String tokenId) {
        syncItemInfosToDbDTO.setIsResources(DCConst.FALSE);
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).fromDbSych(syncItemInfosToDbDTO, platCode, tokenId);
    }



    @Override
    public ResultEntity<List<MetadataFieldVO>> getFieldListByIdsForResources(List<Long> infoItemIds, String tokenId,String platCode) {
        // Lookup by ids goes straight to IMetadataField with the RES category; the id list is
        // passed as given.
        return metadataField.getFieldListByIds(infoItemIds, tokenId, DCConst.DataResourceCategory.RES,platCode);
    }

    @Override
    public ResultEntity<List<MetadataFieldVO>> getFieldListByIdsForMetadata(List<Long> infoItemIds, String tokenId,String platCode) {
        return metadataField.getFieldListByIds(infoItemIds, tokenId, DCConst.DataResourceCategory.DATA,platCode);
    }

    @Override
    public ResultEntity<Boolean> theDataItemIdIsBindTheEntityForResources(TheDataItemIdIsBindTheEntityDTO theDataItemIdIsBindTheEntityDTO) {
        // This DTO takes the flag through setIsRes instead of setIsResources; setting it is the
        // only change before delegating to IMetadataField.
        theDataItemIdIsBindTheEntityDTO.setIsRes(DCConst.TRUE);
        return metadataField.theDataItemIdIsBindTheEntity(theDataItemIdIsBindTheEntityDTO);
    }

    @Override
    public ResultEntity<Boolean> theDataItemIdIsBindTheEntityForMetadata(TheDataItemIdIsBindTheEntityDTO theDataItemIdIsBindTheEntityDTO) {
        theDataItemIdIsBindTheEntityDTO.setIsRes(DCConst.FALSE);
        return metadataField.theDataItemIdIsBindTheEntity(theDataItemIdIsBindTheEntityDTO);
    }

    @Override
    public ResultEntity<Boolean> checkInfoItemCodeIsExistsForResources(CheckInfoItemCodeIsExistsDTO checkInfoItemCodeIsExistsDTO,String platCode,String tokenId) {
        checkInfoItemCodeIsExistsDTO.setIsResources(DCConst.TRUE);
        // Code existence check for resources, routed by the platCode parameter rather than a DTO
        // field.
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).checkInfoItemCodeIsExists(checkInfoItemCodeIsExistsDTO,platCode,tokenId);
    }

    @Override
    public ResultEntity<Boolean> checkInfoItemCodeIsExistsForMetadata(CheckInfoItemCodeIsExistsDTO checkInfoItemCodeIsExistsDTO,String platCode,String tokenId) {
        checkInfoItemCodeIsExistsDTO.setIsResources(DCConst.FALSE);
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).checkInfoItemCodeIsExists(checkInfoItemCodeIsExistsDTO,platCode,tokenId);
    }

    @Override
    public ResultEntity<Boolean> isSuitUsePrimaryKeyForResources(SuitUsePrimaryKeyDTO suitUsePrimaryKeyDTO,String platCode,String tokenId) {
        // Here the setter is setIsResource, singular; the value is the same TRUE/FALSE flag used
        // elsewhere.
        suitUsePrimaryKeyDTO.setIsResource(DCConst.TRUE);
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).isSuitUsePrimaryKey(suitUsePrimaryKeyDTO,platCode,tokenId);
    }

    @Override
    public ResultEntity<Boolean> isSuitUsePrimaryKeyForMetadata(SuitUsePrimaryKeyDTO suitUsePrimaryKeyDTO,String platCode,String tokenId) {
        suitUsePrimaryKeyDTO.setIsResource(DCConst.FALSE);
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).isSuitUsePrimaryKey(suitUsePrimaryKeyDTO,platCode,tokenId);
    }

    @Override
    public ResultEntity<Boolean> bindTheDataItemInfoItemForResources(BindTheDataItemInfoItemDTO bindTheDataItemInfoItemDTO,String platCode,String tokenId) {
        bindTheDataItemInfoItemDTO.setIsResources(DCConst.TRUE);
        // Binding a data item to an info item: flag first, then delegate. The metadata variant
        // stores the result in a local before returning it, with the same effect.
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).bindTheDataItemInfoItem(bindTheDataItemInfoItemDTO,platCode,tokenId);
    }

    @Override
    public ResultEntity<Boolean> bindTheDataItemInfoItemForMetadata(BindTheDataItemInfoItemDTO bindTheDataItemInfoItemDTO,String platCode,String tokenId) {
        bindTheDataItemInfoItemDTO.setIsResources(DCConst.FALSE);
        ResultEntity<Boolean> booleanResultEntity = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).bindTheDataItemInfoItem(bindTheDataItemInfoItemDTO, platCode, tokenId);
        return booleanResultEntity;
    }

    @Override
    public ResultEntity<Boolean> updateFieldForResources(SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO, String tokenId,String platCode) {
        saveMetadataValueEntityFieldDTO.setIsResources(DCConst.TRUE);
        // Field updates go to IMetadataField; the arguments are passed in the order tokenId,
        // platCode, matching this method's parameters.
        return metadataField.updateField(saveMetadataValueEntityFieldDTO, tokenId,platCode);
    }

    @Override
    public ResultEntity<Boolean> updateFieldForMetadata(SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO, String tokenId, String platCode) {
        saveMetadataValueEntityFieldDTO.setIsResources(DCConst.FALSE);
        ResultEntity<Boolean> booleanResultEntity = metadataField.updateField(saveMetadataValueEntityFieldDTO, tokenId,platCode);
        return booleanResultEntity;
    }

    @Override
    public ResultEntity<List<MetadataFieldVO>> getInfoItemListForResources(EntityItemInfoSearchDTO entityItemInfoSearchDTO, String platCode, String tokenId) {
        entityItemInfoSearchDTO.setIsResources(DCConst.TRUE);
        // Besides the flag, tokenId and platCode are copied into the DTO and also passed as
        // arguments, so getInfoItemList receives them both ways.
        entityItemInfoSearchDTO.setTokenId(tokenId);
        entityItemInfoSearchDTO.setPlatCode(platCode);
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getInfoItemList(entityItemInfoSearchDTO,platCode,tokenId);
    }

    @Override
    public ResultEntity<List<MetadataFieldVO>> getInfoItemListForMetadata(EntityItemInfoSearchDTO entityItemInfoSearchDTO, String platCode, String tokenId) {
        entityItemInfoSearchDTO.setIsResources(DCConst.FALSE);
        entityItemInfoSearchDTO.setTokenId(tokenId);
        entityItemInfoSearchDTO.setPlatCode(platCode);
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getInfoItemList(entityItemInfoSearchDTO,platCode,tokenId);
    }

    @Override
    public ResultEntity<Boolean> updateInfoItemRuleConfigForResources(ChooseRuleConfigDTO chooseRuleConfigDTO,String tokenId,String platCode) {
        chooseRuleConfigDTO.setIsResource(DCConst.TRUE);
        // platCode only chooses the IInfoItem implementation; updateInfoItemRuleConfig itself
        // receives just the DTO and tokenId.
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).updateInfoItemRuleConfig(chooseRuleConfigDTO,tokenId);
    }

    /**
     * Unlike the resource variant, this one checks after the update that the field can be read
     * back through the data standard service.
     */
    @Override
    public ResultEntity<Boolean> updateInfoItemRuleConfigForMetadata(ChooseRuleConfigDTO chooseRuleConfigDTO, String tokenId, String platCode) {
        chooseRuleConfigDTO.setIsResource(DCConst.FALSE);
        // The update runs first and its result is held; the read-back below only decides whether
        // that result or an error is returned, and does not reverse the update.
        ResultEntity<Boolean> booleanResultEntity = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).updateInfoItemRuleConfig(chooseRuleConfigDTO, tokenId);
        // getIsResource() returns the FALSE flag set above, so the read-back uses the
        // technical-metadata category; the field id comes from the same DTO.
        MetadataEntityInfoItemPO oldInfoItem = this.getItemInfoById(chooseRuleConfigDTO.getFieldId(),tokenId,chooseRuleConfigDTO.getIsResource(),platCode);
        // This branch catches both an empty converted list and a null first element.
        if (oldInfoItem == null) {
            // Returns an error ResultEntity built from the field-lookup failure code and message,
            // in place of the update result.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getMessage());
        }
        return booleanResultEntity;
    }

    /**
     * @描述：从数据标准服务按字段id查询字段，并转换为信息项
     */
    private MetadataEntityInfoItemPO getItemInfoById(Long infoItemId, String tokenId,Integer isRes,String platCode) {
        // The client and the converter both work on lists, so the single id is wrapped in a
        // one-element list.
        List<Long> ids = new ArrayList<>();
        ids.add(infoItemId);
        // getObj() unwraps the client's ResultEntity directly; its status is not checked before
        // the list is used.
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS= dataStandardClient.getFieldWithElementByIds(ids,isRes,platCode,tokenId).getObj();
        // Conversion from standard fields with elements to info items is done by IMetadataField.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItem=metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS);
        // Only the first converted item is returned. An empty list gives null, as does a null
        // first element.
        return metadataEntityInfoItem.isEmpty() ? null : metadataEntityInfoItem.get(0);
    }

    @Override
    public ResultEntity<Boolean> syncItemInfosToDBForResources(SyncItemInfosToDbDTO syncItemInfosToDbDTO, String platCode, String tokenId) {
        // Sync to the database; this DTO takes the flag through setIsRes.
        syncItemInfosToDbDTO.setIsRes(DCConst.TRUE);
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).syncItemInfosToDB(syncItemInfosToDbDTO,platCode,tokenId);
    }

    @Override
    public ResultEntity<Boolean> syncItemInfosToDBForMetadata(SyncItemInfosToDbDTO syncItemInfosToDbDTO, String platCode, String tokenId) {
        syncItemInfosToDbDTO.setIsRes(DCConst.FALSE);
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).syncItemInfosToDB(syncItemInfosToDbDTO,platCode,tokenId);
    }

    @Override
    public ResultEntity<List<InfoItemDataRangeVO>> getInfoItemDataRangeInfoForResources(Long entityId, String platCode, String tokenId) {
        // Data range lookup passes the RES category as the last argument, after platCode and
        // tokenId.
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getInfoItemDataRangeInfo(entityId,platCode,tokenId,DCConst.DataResourceCategory.RES);
    }

    @Override
    public ResultEntity<List<InfoItemDataRangeVO>> getInfoItemDataRangeInfoForMetadata(Long entityId, String platCode, String tokenId) {
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getInfoItemDataRangeInfo(entityId,platCode,tokenId,DCConst.DataResourceCategory.DATA);
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getEntityInfoItemsByEntityIdForResources(Long entityId, String platCode, String tokenId) {
        // Routed to the IDataResource manager instead of IInfoItem; platCode only selects that
        // manager and is not passed on.
        return ServiceUtil.getDataResourceManager(platCode, IDataResource.class).getEntityInfoItemsByEntityId(entityId, tokenId, DCConst.DataResourceCategory.RES);
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getEntityInfoItemsByEntityIdForMetadata(Long entityId, String platCode, String tokenId) {
        return ServiceUtil.getDataResourceManager(platCode, IDataResource.class).getEntityInfoItemsByEntityId(entityId, tokenId, DCConst.DataResourceCategory.DATA);
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getMetadataEntityInfoItemListByIdsForResources(List<Long> ids, String platCode, String tokenId) {
        // Same manager as getEntityInfoItemsByEntityIdForResources, but here platCode is passed on
        // as well as used for routing.
        return ServiceUtil.getDataResourceManager(platCode, IDataResource.class).getMetadataEntityInfoItemListByIds(ids, DCConst.DataResourceCategory.RES,platCode, tokenId);
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getMetadataEntityInfoItemListByIdsForMetadata(List<Long> ids, String platCode, String tokenId) {
        return ServiceUtil.getDataResourceManager(platCode, IDataResource.class).getMetadataEntityInfoItemListByIds(ids, DCConst.DataResourceCategory.DATA,platCode, tokenId);
    }

    /**
     * @描述：数据模型根据实体字段编码接口更新数据标准字段信息接口
     */
    @Override
    public ResultEntity<Boolean> updateDataModelInfoItemForResources(UpdateInfoItemDTO updateInfoItemDTO) {
        // The category is the RES constant set on the DTO, and routing uses the DTO's own
        // platCode, so the caller must supply it there.
        updateInfoItemDTO.setIsRes(DCConst.DataResourceCategory.RES);
        return  ServiceUtil.getInfoItemManager(updateInfoItemDTO.getPlatCode(), IInfoItem.class).updateDataModelInfoItem(updateInfoItemDTO);
    }

    @Override
    public ResultEntity<Boolean> updateDataModelInfoItemForMetadata(UpdateInfoItemDTO updateInfoItemDTO) {
        updateInfoItemDTO.setIsRes(DCConst.DataResourceCategory.DATA);
        return ServiceUtil.getInfoItemManager(updateInfoItemDTO.getPlatCode(), IInfoItem.class).updateDataModelInfoItem(updateInfoItemDTO);
    }

    @Override
    public ResultEntity<List<Integer>> getLevelListByInfoItemIdForResources(Long infoItemId, String platCode, String tokenId) {
        // Level list lookup for one info item, with the RES category passed as the last argument.
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getLevelListByInfoItemId(infoItemId, platCode, tokenId, DCConst.DataResourceCategory.RES);
    }

    @Override
    public ResultEntity<List<Integer>> getLevelListByInfoItemIdForMetadata(Long infoItemId, String platCode, String tokenId) {
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getLevelListByInfoItemId(infoItemId, platCode, tokenId, DCConst.DataResourceCategory.DATA);
    }

    /**
     * @描述： 字段取消关联
     */
    @Override
    public ResultEntity<String> cancelDataItemForResources(Long infoItemId, String tokenId,String platCode) {
        // Unbinding goes straight to IMetadataField with the RES category; the string result is
        // returned unchanged.
        return metadataField.cancelDataItem(infoItemId, tokenId, DCConst.DataResourceCategory.RES,platCode);
    }

    @Override
    public ResultEntity<String> cancelDataItemForMetadata(Long infoItemId, String tokenId,String platCode) {
        return metadataField.cancelDataItem(infoItemId, tokenId, DCConst.DataResourceCategory.DATA,platCode);
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getInfoItemIsSyncByEntityIdForResources(Long entityId, String tokenId,String platCode) {
        // Sync state per entity; the argument order is entityId, tokenId, platCode, category.
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getInfoItemIsSyncByEntityId(entityId, tokenId,platCode, DCConst.DataResourceCategory.RES);
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getInfoItemIsSyncByEntityIdForMetadata(Long entityId, String tokenId,String platCode) {
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getInfoItemIsSyncByEntityId(entityId, tokenId,platCode, DCConst.DataResourceCategory.DATA);
    }

    @Override
    public ResultEntity importInfoItemByExcelForResources(HttpServletResponse response, MultipartFile file, Long nodeId, Integer nodeType,String platCode, String tokenId) {
        // Excel import returns a raw ResultEntity; response and file go to the IInfoItem
        // implementation together with the node id, node type and the RES category.
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).importInfoItemByExcel(response, file, nodeId, nodeType, DCConst.DataResourceCategory.RES, platCode, tokenId);
    }

    @Override
    public ResultEntity importInfoItemByExcelForMetadata(HttpServletResponse response, MultipartFile file, Long nodeId, Integer nodeType,String platCode, String tokenId) {
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).importInfoItemByExcel(response, file, nodeId, nodeType, DCConst.DataResourceCategory.DATA, platCode, tokenId);
    }

    /**
     * @描述：下载导入模板
     */
    @Override
    public ResultEntity<String> downLoadExcelTemplateForResources(HttpServletResponse response, MultipartFile file, Long nodeId, Integer nodeType,String platCode, String tokenId) {
        // Template download takes the same arguments as the Excel import, including the uploaded
        // file, and differs only in the call made.
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).downLoadExcelTemplate(response, file, nodeId, nodeType, DCConst.DataResourceCategory.RES, platCode, tokenId);
    }

    @Override
    public ResultEntity<String> downLoadExcelTemplateForMetadata(HttpServletResponse response, MultipartFile file, Long nodeId, Integer nodeType,String platCode, String tokenId) {
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).downLoadExcelTemplate(response, file, nodeId, nodeType, DCConst.DataResourceCategory.DATA, platCode, tokenId);
    }

    @Override
    public ResultEntity<List<MetadataDirectoryPO>> getMetadataFromDirectoryForResources(Long nodeId, String platCode, String tokenId) {
        // tokenId is accepted but not forwarded; only nodeId, the category and platCode reach
        // getMetadataFromDirectory.
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getMetadataFromDirectory(nodeId, DCConst.DataResourceCategory.RES, platCode);
    }

    @Override
    public ResultEntity<List<MetadataDirectoryPO>> getMetadataFromDirectoryForMetadata(Long nodeId, String platCode, String tokenId) {
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getMetadataFromDirectory(nodeId, DCConst.DataResourceCategory.DATA, platCode);
    }


    @Override
    public ResultEntity addMetadataItems(List<SaveMetadataPropertyDTO> saveMetadataPropertyList, String platCode, String tokenId) {
        // Not split by category: the list of property DTOs goes to addMetadataItems without any
        // resource flag being set.
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).addMetadataItems(saveMetadataPropertyList, platCode, tokenId);
    }

    @Override
    public ResultEntity getNotCommonMetadataByApplicationScope(QueryModelDTO queryModelDTO, String entityId, String platCode, String tokenId) {
        // entityId arrives as a String here, unlike the Long ids in the paired methods, and is
        // passed through as is.
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getNotCommonMetadataByApplicationScope(queryModelDTO,entityId,platCode, tokenId);
    }

    @Override
    public ResultEntity getDataFieldMetadataVersions(QueryModelDTO queryModelDTO, String platCode, String tokenId) {
        // Version query with a QueryModelDTO; no category is set, and platCode is used for routing
        // and passed on.
        return ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getDataFieldMetadataVersions(queryModelDTO,platCode, tokenId);
    }
}
