/*
 * Declares info item operations for entities, and every method returns a ResultEntity. All but the
 * last three come in ForResources and ForMetadata pairs with identical parameter lists. Most of
 * them end with datacenterId and userId strings, some take only a DTO, and the unpaired three take
 * an appId instead. Inputs range from single Long ids and id lists to DTOs. The import and
 * template methods also take an uploaded Spring MultipartFile together with the servlet response.
 * Several results are a raw ResultEntity or a raw Map, so their payload types are not checked at
 * compile time.
 */
package com.prirera.data.resource.service.metadata;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteInfoItemDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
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
import com.prirera.data.resource.entity.vo.metadata.InfoItemDataRangeVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * Each pair keeps its parameter names and order, so moving a caller from one side to the other
 * means changing only the method name.
 */
public interface IResAndDataInfoItemManager {

    /**
     * 该接口对应资源目录交换接口：updateDataModelInfoItem
     *
     * @param param
     * @return
     */
    ResultEntity<Boolean> updateDataModelInfoItemForResources(UpdateInfoItemDTO param);

    /**
     * Takes the same UpdateInfoItemDTO as the resources variant. The Boolean payload is boxed, so
     * unboxing a null value throws NullPointerException.
     */
    ResultEntity<Boolean> updateDataModelInfoItemForMetadata(UpdateInfoItemDTO param);

    /**
     * 该接口对应资源目录交换接口：getEntityInfoItemsByEntityId
     *
     * @param entityId
     * @return
     */
    ResultEntity<List<MetadataEntityInfoItemVO>> getEntityInfoItemsByEntityIdForResources(Long entityId, String datacenterId, String userId);

    /**
     * Returns a list of MetadataEntityInfoItemVO for one entity id;
     * getInfoItemIsSyncByEntityIdForMetadata has the same arguments and result type.
     */
    ResultEntity<List<MetadataEntityInfoItemVO>> getEntityInfoItemsByEntityIdForMetadata(Long entityId, String datacenterId, String userId);

    ResultEntity<List<MetadataEntityInfoItemVO>> getMetadataEntityInfoItemListByIdsForResources(List<Long> infoItemIds, String datacenterId, String userId);

    /**
     * Takes a list of info item ids rather than an entity id, and returns the same VO type as the
     * entity-based lookup.
     */
    ResultEntity<List<MetadataEntityInfoItemVO>> getMetadataEntityInfoItemListByIdsForMetadata(List<Long> infoItemIds, String datacenterId, String userId);

    ////// -----------------------------------------  level影响 ------------------------------------
    ResultEntity<List<Integer>> getLevelListByInfoItemIdForResources(Long infoItemId, String datacenterId, String userId);

    /**
     * Returns a list of Integer levels for a single info item id.
     */
    ResultEntity<List<Integer>> getLevelListByInfoItemIdForMetadata(Long infoItemId, String datacenterId, String userId);

    ResultEntity<String> cancelDataItemForResources(Long infoItemId, String datacenterId, String userId);

    /**
     * Returns a String payload rather than a Boolean, unlike most write-style methods here.
     */
    ResultEntity<String> cancelDataItemForMetadata(Long infoItemId, String datacenterId, String userId);

    //<editor-fold desc="getInfoItemsForResources">

    /**
     * 该接口对应资源目录交换接口：getInfoItemsForResources
     *
     * @param getInfoItemsForResourcesDTO
     * @return
     */
    ResultEntity<MetadataItemAndValueVO> getInfoItemsForResources(EntityItemInfoSearchDTO getInfoItemsForResourcesDTO);

    /**
     * The parameter is named getInfoItemsForResourcesDTO even on the metadata side; its type,
     * EntityItemInfoSearchDTO, is the same for both variants.
     */
    ResultEntity<MetadataItemAndValueVO> getInfoItemsForMetadata(EntityItemInfoSearchDTO getInfoItemsForResourcesDTO);

    /**
     * 该接口对应资源目录交换接口：dragFieldSort
     *
     * @param param
     * @return
     */
    ResultEntity<Boolean> dragFieldSortForMetadata(DragSortMetaDataInfoItemDTO param, String dataCenterId, String userId);

    /**
     * 该接口对应资源目录交换接口：dragFieldSort
     *
     * @param param
     * @return
     */
    ResultEntity<Boolean> dragFieldSortForResources(DragSortMetaDataInfoItemDTO param, String dataCenterId, String userId);

    //</editor-fold>


    //<editor-fold desc="checkDataItemNameIsUseForResources">

    /**
     * 该接口对应资源目录交换接口：checkDataItemNameIsUseForResources
     *
     * @param param
     * @return
     */
    ResultEntity<Boolean> checkDataItemNameIsUseForResources(BatchCheckDataItemNameParamDTO param);


    /**
     * Takes only the DTO, with no datacenter or user argument, so any scoping has to travel inside
     * BatchCheckDataItemNameParamDTO.
     */
    ResultEntity<Boolean> checkDataItemNameIsUseForMetadata(BatchCheckDataItemNameParamDTO param);
    //</editor-fold>

    ResultEntity<Integer> getInfoItemMaxOrderForResources(Long entityId, String datacenterId, String userId);

    /**
     * Returns a boxed Integer for one entity id; a null payload cannot be unboxed safely by
     * callers.
     */
    ResultEntity<Integer> getInfoItemMaxOrderForMetadata(Long entityId, String datacenterId, String userId);
    //<editor-fold desc="addMetadataEntityInfoItemsForResources">

    /**
     * 该接口对应资源目录交换接口：addMetadataEntityInfoItemsForResources
     *
     * @param saveMetaData
     * @return
     */
    ResultEntity<Boolean> addMetadataEntityInfoItemsForResources(SaveMetadataValueEntityFieldDTO saveMetaData, String datacenterId, Long resourceId, Long directoryId, String userId);

    /**
     * The two Long ids, resourceId and directoryId, sit between the datacenterId and userId
     * strings, so positional callers must keep that exact order.
     */
    ResultEntity<Boolean> addMetadataEntityInfoItemsForMetadata(SaveMetadataValueEntityFieldDTO saveMetaData, String datacenterId, Long resourceId, Long directoryId, String userId);

    //</editor-fold>

    ResultEntity<Boolean> clearEntityInfoItemForResources(Long entityId, String datacenterId, String userId);

    /**
     * Takes only an entity id besides the datacenter and user strings.
     */
    ResultEntity<Boolean> clearEntityInfoItemForMetadata(Long entityId, String datacenterId, String userId);


    //<editor-fold desc="delMetadataEntityInfoItemsForResources">

    /**
     * 该接口对应资源目录交换接口：delMetadataEntityInfoItemsForResources
     *
     * @param deleteInfoItemModels
     * @return
     */
    ResultEntity<Map> delMetadataEntityInfoItemsForResources(Long id, DeleteInfoItemDTO deleteInfoItemModels, String datacenterId, Integer isImport, String userId);
    /**
     * Takes a Long id before the DTO and an Integer isImport flag, and returns a raw Map.
     * getInfoItemsUsageForMetadata takes the same id and DTO without isImport or userId.
     */
    ResultEntity<Map> delMetadataEntityInfoItemsForMetadata(Long id, DeleteInfoItemDTO deleteInfoItemModels, String datacenterId, Integer isImport, String userId);
    //</editor-fold>

    //<editor-fold desc="importDataItemForResources">

    /**
     * 该接口对应资源目录交换接口：importDataItemForResources
     *
     * @param dtoParam
     * @return
     */
    ResultEntity<Boolean> importDataItemForMetadata(ImportDataItemDTO dtoParam, String datacenterId, String userId);

    /**
     * Same parameter list as importDataItemForMetadata, which is declared first in this group.
     */
    ResultEntity<Boolean> importDataItemForResources(ImportDataItemDTO dtoParam, String datacenterId, String userId);
    //</editor-fold>

    //<editor-fold desc="getInfoItemsUsageForResources">

    /**
     * 该接口对应资源目录交换接口：getInfoItemsUsageForResources
     *
     * @param deleteInfoItemDTO
     * @return
     */
    ResultEntity<Map<String, Object>> getInfoItemsUsageForResources(Long id, DeleteInfoItemDTO deleteInfoItemDTO, String datacenterId);

    /**
     * Returns Map<String, Object>, typed keys but untyped values, for the same id and
     * DeleteInfoItemDTO pair that the delete methods accept.
     */
    ResultEntity<Map<String, Object>> getInfoItemsUsageForMetadata(Long id, DeleteInfoItemDTO deleteInfoItemDTO, String datacenterId);
    //</editor-fold>

    //<editor-fold desc="importInfoItemToEntityForResources">

    /**
     * 该接口对应资源目录交换接口：importInfoItemToEntityForResources
     *
     * @param ImportInfoItemToEntityParamDTO
     * @return
     */
    ResultEntity<String> importInfoItemToEntityForResources(ImportInfoItemToEntityParamDTO ImportInfoItemToEntityParamDTO, String datacenterId, String userId);

    /**
     * The parameter has exactly the name of its class. Inside an implementation the simple name in
     * an expression resolves to the variable, so static members of the class need the qualified
     * name.
     */
    ResultEntity<String> importInfoItemToEntityForMetadata(ImportInfoItemToEntityParamDTO ImportInfoItemToEntityParamDTO, String datacenterId, String userId);
    //</editor-fold>

    //<editor-fold desc="fromDbSychForResources">

    /**
     * 该接口对应资源目录交换接口：fromDbSychForResources
     *
     * @param fromDbSychDTO
     * @return
     */
    ResultEntity<Boolean> fromDbSychForResources(FromDbSychDTO fromDbSychDTO, String datacenterId, String userId);

    /**
     * Takes a FromDbSychDTO and returns a Boolean payload; the name is spelled Sych and callers
     * must use that spelling.
     */
    ResultEntity<Boolean> fromDbSychForMetadata(FromDbSychDTO fromDbSychDTO, String datacenterId, String userId);
    //</editor-fold>

    //<editor-fold desc="getFieldListByIdsForResources">

    /**
     * 该接口对应资源目录交换接口：getFieldListByIdsForResources
     *
     * @param metadataInfoItemIds
     * @return
     */
    ResultEntity<List<MetadataFieldVO>> getFieldListByIdsForResources(List<Long> metadataInfoItemIds, String datacenterId, String userId);

    /**
     * Takes a list of info item ids and returns MetadataFieldVO records, the same VO type that
     * getInfoItemListForMetadata returns.
     */
    ResultEntity<List<MetadataFieldVO>> getFieldListByIdsForMetadata(List<Long> metadataInfoItemIds, String datacenterId, String userId);
    //</editor-fold>

    //<editor-fold desc="theDataItemIdIsBindTheEntityForResources">

    /**
     * 该接口对应资源目录交换接口：theDataItemIdIsBindTheEntityForResources
     *
     * @param theDataItemIdIsBindTheEntityDTO
     * @return
     */
    ResultEntity<Boolean> theDataItemIdIsBindTheEntityForResources(TheDataItemIdIsBindTheEntityDTO theDataItemIdIsBindTheEntityDTO);

    /**
     * Takes only the DTO, with no datacenter or user argument.
     */
    ResultEntity<Boolean> theDataItemIdIsBindTheEntityForMetadata(TheDataItemIdIsBindTheEntityDTO theDataItemIdIsBindTheEntityDTO);
    //</editor-fold>

    //<editor-fold desc="checkInfoItemCodeIsExistsForResources">

    /**
     * 该接口对应资源目录交换接口：checkInfoItemCodeIsExistsForResources
     *
     * @param checkInfoItemCodeIsExistsDTO
     * @return
     */
    ResultEntity<Boolean> checkInfoItemCodeIsExistsForResources(CheckInfoItemCodeIsExistsDTO checkInfoItemCodeIsExistsDTO, String datacenterId, String userId);

    /**
     * Takes the check DTO plus the datacenter and user strings, and returns a Boolean payload.
     */
    ResultEntity<Boolean> checkInfoItemCodeIsExistsForMetadata(CheckInfoItemCodeIsExistsDTO checkInfoItemCodeIsExistsDTO, String datacenterId, String userId);
    //</editor-fold>

    //<editor-fold desc="isSuitUsePrimaryKeyForResources">

    /**
     * 该接口对应资源目录交换接口：isSuitUsePrimaryKeyForResources
     *
     * @param suitUsePrimaryKeyDTO
     * @return
     */
    ResultEntity<Boolean> isSuitUsePrimaryKeyForResources(SuitUsePrimaryKeyDTO suitUsePrimaryKeyDTO, String datacenterId, String userId);

    /**
     * Takes SuitUsePrimaryKeyDTO and returns a Boolean payload; its pair is
     * isSuitUsePrimaryKeyForResources.
     */
    ResultEntity<Boolean> isSuitUsePrimaryKeyForMetadata(SuitUsePrimaryKeyDTO suitUsePrimaryKeyDTO, String datacenterId, String userId);
    //</editor-fold>

    //<editor-fold desc="bindTheDataItemInfoItemForResources">

    /**
     * 该接口对应资源目录交换接口：bindTheDataItemInfoItemForResources
     *
     * @param bindTheDataItemInfoItemDTO
     * @return
     */
    ResultEntity<Boolean> bindTheDataItemInfoItemForResources(BindTheDataItemInfoItemDTO bindTheDataItemInfoItemDTO, String datacenterId, String userId);

    /**
     * Takes BindTheDataItemInfoItemDTO with the datacenter and user strings, and returns a Boolean
     * payload.
     */
    ResultEntity<Boolean> bindTheDataItemInfoItemForMetadata(BindTheDataItemInfoItemDTO bindTheDataItemInfoItemDTO, String datacenterId, String userId);
    //</editor-fold>
    //<editor-fold desc="updateFieldForResources">

    /**
     * 该接口对应资源目录交换接口：updateFieldForResources
     *
     * @param saveMetadataValueEntityFieldDTO
     * @return
     */
    ResultEntity<Boolean> updateFieldForResources(SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO, String datacenterId, String userId);

    /**
     * Uses the same SaveMetadataValueEntityFieldDTO as addMetadataEntityInfoItemsForMetadata but
     * takes no resourceId or directoryId.
     */
    ResultEntity<Boolean> updateFieldForMetadata(SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO, String datacenterId, String userId);
    //</editor-fold>


    //<editor-fold desc="getInfoItemListForResources">

    /**
     * 该接口对应资源目录交换接口：getInfoItemListForResources
     *
     * @param getInfoItemsForResourcesDTO
     * @return
     */
    ResultEntity<List<MetadataFieldVO>> getInfoItemListForResources(EntityItemInfoSearchDTO getInfoItemsForResourcesDTO, String datacenterId, String userId);

    /**
     * Takes the same search DTO type as getInfoItemsForMetadata but adds datacenter and user
     * arguments, and returns a list of MetadataFieldVO instead of MetadataItemAndValueVO.
     */
    ResultEntity<List<MetadataFieldVO>> getInfoItemListForMetadata(EntityItemInfoSearchDTO getInfoItemsForResourcesDTO, String datacenterId, String userId);
    //</editor-fold>

    //<editor-fold desc="updateInfoItemRuleConfigForResources">

    /**
     * 该接口对应资源目录交换接口：updateInfoItemRuleConfigForResources
     *
     * @param chooseRuleConfigDTO
     * @return
     */
    ResultEntity<Boolean> updateInfoItemRuleConfigForResources(ChooseRuleConfigDTO chooseRuleConfigDTO, String datacenterId, String userId);

    /**
     * Takes a ChooseRuleConfigDTO and returns a Boolean payload.
     */
    ResultEntity<Boolean> updateInfoItemRuleConfigForMetadata(ChooseRuleConfigDTO chooseRuleConfigDTO, String datacenterId, String userId);
    //</editor-fold>

    //<editor-fold desc="syncItemInfosToDBForResources">

    /**
     * 该接口对应资源目录交换接口：syncItemInfosToDBForResources
     *
     * @param syncItemInfosToDBDTO
     * @return
     */
    ResultEntity<Boolean> syncItemInfosToDBForResources(SyncItemInfosToDbDTO syncItemInfosToDBDTO, String datacenterId, String userId);

    /**
     * Takes SyncItemInfosToDbDTO and returns a Boolean payload; the DTO type ends in Db while the
     * method ends in DB.
     */
    ResultEntity<Boolean> syncItemInfosToDBForMetadata(SyncItemInfosToDbDTO syncItemInfosToDBDTO, String datacenterId, String userId);
    //</editor-fold>

    //<editor-fold desc="getInfoItemDataRangeInfoForResources">

    /**
     * 该接口对应资源目录交换接口：getInfoItemDataRangeInfoForResources
     *
     * @param metadataInfoIdemId
     * @return
     */
    ResultEntity<List<InfoItemDataRangeVO>> getInfoItemDataRangeInfoForResources(Long metadataInfoIdemId, String datacenterId, String userId);

    /**
     * The id parameter is spelled metadataInfoIdemId; it is a single Long, not a list.
     */
    ResultEntity<List<InfoItemDataRangeVO>> getInfoItemDataRangeInfoForMetadata(Long metadataInfoIdemId, String datacenterId, String userId);
    //</editor-fold>

    ////// -----------------------------------------  是否采集 ------------------------------------



    /**
     * 该接口对应资源目录交换接口：getInfoItemIsSyncByEntityIdForResources
     *
     * @param entityId
     * @return
     */
    ResultEntity<List<MetadataEntityInfoItemVO>> getInfoItemIsSyncByEntityIdForResources(Long entityId, String datacenterId, String userId);
    /**
     * Has the same arguments and result type as getEntityInfoItemsByEntityIdForMetadata, so only
     * the method name separates the two calls.
     */
    ResultEntity<List<MetadataEntityInfoItemVO>> getInfoItemIsSyncByEntityIdForMetadata(Long entityId, String datacenterId, String userId);


    //<editor-fold desc="importInfoItemByExcelForResources">

    /**
     * 该接口对应资源目录交换接口：importInfoItemByExcelForResources
     *
     * @param multipartFile
     * @return
     */
    ResultEntity importInfoItemByExcelForResources(HttpServletResponse response, MultipartFile multipartFile, Long entityId, Integer isrefresh, String datacenterId, String userId);

    /**
     * Returns a raw ResultEntity, so its payload type is unchecked. It receives the servlet
     * response together with the uploaded file, the entity id and an Integer isrefresh flag.
     */
    ResultEntity importInfoItemByExcelForMetadata(HttpServletResponse response, MultipartFile multipartFile, Long entityId, Integer isrefresh, String datacenterId, String userId);
    //</editor-fold>

    ResultEntity<String> downLoadExcelTemplateForResources(HttpServletResponse request, MultipartFile excel, Long entityId, Integer id, String datacenterId, String userId);

    /**
     * Takes the servlet response, an uploaded file, an entity id and an Integer id, and returns a
     * String payload.
     */
    ResultEntity<String> downLoadExcelTemplateForMetadata(HttpServletResponse request, MultipartFile excel, Long entityId, Integer id, String datacenterId, String userId);




    //<editor-fold desc="getMetadataFromDirectoryForResources">

    /**
     * 该接口对应资源目录交换接口：getMetadataFromDirectoryForResources
     *
     * @param metadataInfoIdemId
     * @return
     */
    ResultEntity<List<MetadataDirectoryPO>> getMetadataFromDirectoryForResources(Long metadataInfoIdemId, String datacenterId, String userId);

    /**
     * The payload is a list of MetadataDirectoryPO, the same record type that IResAndDataDirEntity
     * returns, so directory records pass through the result envelope unchanged in type.
     */
    ResultEntity<List<MetadataDirectoryPO>> getMetadataFromDirectoryForMetadata(Long metadataInfoIdemId, String datacenterId, String userId);
    //</editor-fold>



    /**
     * 【添加证明】
     *
     * @param saveMetadataPropertyDTOS
     * @return
     */
    ResultEntity addMetadataItems(List<SaveMetadataPropertyDTO> saveMetadataPropertyDTOS, String appId, String userId);

    /**
     * 【修改验证信息单一】（逐条补充元数据）
     *
     * @param queryModelDTO
     * @param appId
     * @param userId
     * @return
     */
    ResultEntity getNotCommonMetadataByApplicationScope(QueryModelDTO queryModelDTO, String appId, String userId, String scope);

    /**
     * 【修改验证信息单一】（单一版本，逐条补充元数据）
     *
     * @param queryModelDTO
     * @param appId
     * @param userId
     * @return
     */
    ResultEntity getDataFieldMetadataVersions(QueryModelDTO queryModelDTO, String appId, String userId);


}
