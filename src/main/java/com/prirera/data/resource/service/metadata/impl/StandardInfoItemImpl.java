/*
 * Handles field (info item) operations for the "Standard" code. getInfoItemList checks that the
 * entity exists, loads item rows through the info item manager chosen by platCode, and converts
 * each non-null row map into a MetadataFieldVO. dragMetadataInfoItem saves the given id order
 * through MetadataManager.saveFieldData under a fixed field name. getDataFieldMetadataVersions
 * takes version records from the standard client, fills in each author's user name from the core
 * client, and gives records without a publish id a publish config built from the field's entity.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.nacos.common.utils.CollectionUtils;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.entity.vo.user.UserVO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.version.PublishEntityConfig;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.center.entity.vo.standard.version.VersionContentVO;
import com.prirera.data.resource.client.CoreClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.metadata.BatchEditDataItemsDTO;
import com.prirera.data.resource.entity.dto.metadata.DragSortMetaDataInfoItemDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class StandardInfoItemImpl extends InfoItemManager {

    /**
     * Supplies version records, field details and entity details for the Standard code.
     */
    @Autowired
    private DataStandardClient dataStandardClient;
    /**
     * Used only to resolve the user name of each version record's author.
     */
    @Autowired
    CoreClient client;

    @Override
    public String getDefaultCode() {
        return "Standard";
    }


    @Override
    public ResultEntity<Boolean> batchEditDataItem(BatchEditDataItemsDTO batchEditDataItemsDTO, String tokenId) {
        return null;
    }


    /**
     * A blank entity id skips every lookup and returns success with an empty list; a missing
     * entity returns the not-found error instead.
     */
    @Override
    public ResultEntity<List<MetadataFieldVO>> getInfoItemList(EntityItemInfoSearchDTO entityItemInfoSearchDTO, String platCode, String tokenId) {
        List<MetadataFieldVO> metadataFieldVOList =new ArrayList<>();
        if(!StringUtils.isEmpty(entityItemInfoSearchDTO.getEntityId())){
            MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(entityItemInfoSearchDTO.getEntityId(),entityItemInfoSearchDTO.getIsResources(),platCode, tokenId);
            if(metadataEntityPO==null){
                return  ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
            }
             // The info item manager is picked by the caller's platCode, not by getDefaultCode.
             ResultEntity<MetadataItemAndValueVO> metadataItemAndValueVOResultEntity = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getInfoItems(entityItemInfoSearchDTO);
            // A null result, payload or data list at any level leaves the list empty but still
            // returns success.
            if(metadataItemAndValueVOResultEntity!=null&&metadataItemAndValueVOResultEntity.getObj()!=null&&metadataItemAndValueVOResultEntity.getObj().getData()!=null){
                for(int i=0;i<metadataItemAndValueVOResultEntity.getObj().getData().size();i++){
                    Map<String,Object> infoItem=  metadataItemAndValueVOResultEntity.getObj().getData().get(i);
                    // Null row maps are skipped, so the output can hold fewer entries than the
                    // data list.
                    if(infoItem!=null){
                        // Each row map is converted to a PO by metadataField, and its properties
                        // are then copied by name onto the view object.
                        MetadataEntityInfoItemPO metadataEntityInfoItemPO=  metadataField.metadataFieldToInfoItem(infoItem);
                        MetadataFieldVO metadataFieldVO= new MetadataFieldVO();
                        BeanUtils.copyProperties(metadataEntityInfoItemPO,metadataFieldVO);
                        metadataFieldVOList.add(metadataFieldVO);
                    }

                }
            }
        }
        return ResultEntity.successMessage(metadataFieldVOList);
    }

    @Override
    @SuppressWarnings("all")
    public ResultEntity<Boolean> dragMetadataInfoItem(DragSortMetaDataInfoItemDTO dataInfoItemDTO, String platCode, String tokenId) {
        // flag stays false unless a save actually runs and returns the expected code.
        Boolean flag=false;
        if(!StringUtils.isEmpty(dataInfoItemDTO.getEntityId())){
            ResAndDataEntityDTO resAndDataEntityDTO=  MetadataManager.selectEntityByEntityId(dataInfoItemDTO.getEntityId(),dataInfoItemDTO.getIsResources(),platCode, tokenId);
            // The same object is used as the PO for the existence check and as the DTO passed to
            // saveFieldData.
            MetadataEntityPO metadataEntityPO=resAndDataEntityDTO;
            if(metadataEntityPO==null){
                return  ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
            }
            EntityItemInfoSearchDTO searchDTO= new EntityItemInfoSearchDTO();
            searchDTO.setEntityId(dataInfoItemDTO.getEntityId());
            // searchDTO is filled with the entity id and platCode, but no call below reads it.
            searchDTO.setPlatCode(platCode);

            List<Long> ids = dataInfoItemDTO.getIds();
            // With no ids nothing is saved, flag stays false, and the not-found error below is
            // returned.
            if (CollectionUtils.isNotEmpty(ids)) {
                // The ids are passed in their given order together with the field name
                // "lzdc_sys_serial_number" and the resource flag of the request.
                ResultEntity<List<MetadataFieldWithElementVO>> saveFieldsRet = MetadataManager.saveFieldData(resAndDataEntityDTO,
                        tokenId, platCode, null, "lzdc_sys_serial_number",
                        ids, dataInfoItemDTO.getIsResources());
                // flag becomes true when the save result code equals DCConst.FALSE, the same code
                // getDataFieldMetadataVersions treats as the case to enrich.
                flag = saveFieldsRet.getCode().equals(DCConst.FALSE);
            }
            // A failed save and an empty id list both return the entity-not-found code and
            // message.
            if(flag==false){
                return  ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
            }

        }
        // With a blank entity id nothing is checked or saved, and the result is success carrying
        // false.
        return ResultEntity.successMessage(flag);
    }

    @Override
    public ResultEntity<List<FileInfoFieldVO>> getFileInfoItemList(GetFileInfoFieldListDTO entityItemInfoSearchDTO, String platCode, String tokenId) {
        return null;
    }

    @Override
    public ResultEntity<Boolean> dragFileInfoItem(DragSortMetaDataInfoItemDTO dataInfoItemDTO, String platCode, String tokenId) {
        return null;
    }
         /**
          * Returns the client's own ResultEntity after editing its version records in place, so
          * the caller sees the added user names and publish configs.
          */
         @Override
         public ResultEntity getDataFieldMetadataVersions(QueryModelDTO queryModelDTO, String platCode, String tokenId) {
             ResultEntity<List<VersionContentVO>> dataFieldMetadataVersions = dataStandardClient.getVersionContentVOList(queryModelDTO, platCode, tokenId);
             // Records are enriched only when the code equals DCConst.FALSE; any other result is
             // returned untouched.
             if (DCConst.FALSE.equals(dataFieldMetadataVersions.getCode())) {
                 if (dataFieldMetadataVersions.getObj() != null) {
                     for (VersionContentVO versionContentVO : dataFieldMetadataVersions.getObj()) {
                         // Makes one user lookup per record, and the returned user must be
                         // non-null to read its name.
                         UserVO userVO = client.getUserInfoById(versionContentVO.getUserIdRecord(), versionContentVO.getOrgIdRecord(), tokenId).getObj();
                         versionContentVO.setUserName(userVO.getUserName());
                         // Records that already have a publish id keep their existing publish
                         // config.
                         if (versionContentVO.getPublishId() == null) {
                             //查询标准数据项信息
                             List<Long> fieldIds = new ArrayList<>();
                             fieldIds.add(versionContentVO.getDataItemId());
                             // Looks up a single field by its data item id and takes the first
                             // element of the result, so the list must not be empty.
                             MetadataFieldWithElementVO field = dataStandardClient.getFieldWithElementByIds(fieldIds, DCConst.DataResourceCategory.DATA, platCode, tokenId).getObj().get(0);
                             //查询表实体
                             MetadataEntityWithElementVO entity = dataStandardClient.getEntityWithElementByEntityId(field.getEntityId(), DCConst.DataResourceCategory.DATA, platCode, tokenId).getObj();
                             PublishEntityConfig publishEntityConfig = new PublishEntityConfig();
                             // Both the entity id and the business id of the field's table entity
                             // are stored as strings.
                             publishEntityConfig.setEntityId(field.getEntityId().toString());
                             publishEntityConfig.setBusinessEntityId(entity.getBusinessId().toString());
                             List<PublishEntityConfig> publishEntityConfigList = new ArrayList<>();
                             publishEntityConfigList.add(publishEntityConfig);
                             // The config is serialized by fastjson as a JSON array holding this
                             // single object.
                             versionContentVO.setPublishConfig(JSON.toJSONString(publishEntityConfigList));
                         }
                     }
                 }
             }
             return dataFieldMetadataVersions;
         }
    }
