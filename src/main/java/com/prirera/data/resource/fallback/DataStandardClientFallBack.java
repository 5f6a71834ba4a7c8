/*
 * Supplies a Spring-managed implementation of DataStandardClient in which every method ignores its
 * arguments and returns null instead of a ResultEntity. The class has no fields and calls nothing,
 * so its methods share no state, have no side effects and need no particular call order. Code that
 * receives this implementation gets null from each call, whether the declared result wraps a
 * Boolean, a count, a list or a map. It must therefore test the returned value for null before
 * calling any method on it. Platform codes, tokens and request objects passed in are never read.
 */
package com.prirera.data.resource.fallback;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBTableDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetEntityByDataSourceIdDTO;
import com.prirera.data.center.entity.dto.standard.codetable.MetadataCommonCodeItemQueryDTO;
import com.prirera.data.center.entity.dto.standard.metadata.BatchSaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.CheckEntityTableNameExistDTO;
import com.prirera.data.center.entity.dto.standard.metadata.FieldDefaultPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.GetDirByUseTypeDTO;
import com.prirera.data.center.entity.dto.standard.metadata.ImportMedataEntityDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataTypeParamDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.dto.standard.tag.GetDataIdListDTO;
import com.prirera.data.center.entity.dto.standard.tag.GetTagDataViewDataIdsQueyDTO;
import com.prirera.data.center.entity.dto.standard.tag.MergeTagDTO;
import com.prirera.data.center.entity.dto.standard.tag.SaveTabDTO;
import com.prirera.data.center.entity.dto.standard.tag.SaveTagDataRelationDTO;
import com.prirera.data.center.entity.dto.standard.tag.TagDTO;
import com.prirera.data.center.entity.dto.standard.tag.UpdateTagMsg;
import com.prirera.data.center.entity.dto.version.SaveVersionContentDTO;
import com.prirera.data.center.entity.vo.fieldrelationpage.SystemFieldRelationPageConfigVO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoTableVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityBasicInfoVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeItemVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.DataItemUsedVO;
import com.prirera.data.center.entity.vo.standard.metadata.EntityPublishType;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataClasssVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataElementConfigVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataPropertyVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleInstanceVO;
import com.prirera.data.center.entity.vo.standard.tag.TagDataRelationVO;
import com.prirera.data.center.entity.vo.standard.tag.TagDataViewVO;
import com.prirera.data.center.entity.vo.standard.version.VersionContentVO;
import com.prirera.data.center.entity.vo.tag.TagVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.datasync.SelectTablesByDataSourceIdDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataElementConfigPO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Fallback for DataStandardClient: every call returns null.
 **/
@Component
public class DataStandardClientFallBack implements DataStandardClient {


    /**
     * Returns null for every dataItemId, null included, so a lookup through this class yields no
     * item and the caller must check the result before using it.
     */
    @Override
    public ResultEntity<MetadataEntityDataItemVO> getMetadataEntityDataItemById(Long dataItemId, String platCode, String tokenId) {
        return null;
    }

    /**
     * The DTO is neither read nor changed, so no update is applied, and null comes back instead of
     * the updated item.
     */
    @Override
    public ResultEntity<MetadataEntityDataItemVO> updateMetadataEntityDataItem(MetadataEntityDataItemDTO metadataEntityDataItemDTO, String platCode, String tokenId) {
        return null;
    }

    /**
     * No item is created here; the caller receives null rather than a result describing a new
     * item.
     */
    @Override
    public ResultEntity<MetadataEntityDataItemVO> addMetadataEntityDataItem(MetadataEntityDataItemDTO metadataEntityDataItemDTO, String platCode, String tokenId) {
        return null;
    }


    /**
     * Every type name, including null or an empty string, gives null.
     */
    @Override
    public ResultEntity<MetadataTypeVO> getMetadataTypeByDataTypeName(String dataTypeName, String platCode,String tokenId) {
        return null;
    }


    /**
     * No id in the list is touched. The result is null rather than a ResultEntity holding false,
     * so code that branches on the deletion outcome has to handle null first.
     */
    @Override
    public ResultEntity<Boolean> deleteMetadataEntityDataItemByIds(List<Long> dataItemIds, String platCode,String tokenId) {
        return null;
    }


    /**
     * Null is returned in place of a list even when dataItemIds is empty, so iterating over the
     * result without a check throws NullPointerException.
     */
    @Override
    public ResultEntity<List<MetadataEntityDataItemVO>> getMetadataEntityDataItemByIds(List<Long> dataItemIds, String platCode,String tokenId) {
        return null;
    }

    /**
     * Gives null for any codeTableId.
     */
    @Override
    public ResultEntity<MetadataCommonCodeVO> getMetadataCommonCodeById(Long codeTableId, String platCode,String tokenId) {
        return null;
    }


    /**
     * The only inputs are platCode and tokenId, both ignored; the type list comes back as null,
     * not as an empty list.
     */
    @Override
    public ResultEntity<List<MetadataTypeVO>> getMetadataTypeList(String platCode,String tokenId) {
        return null;
    }

    /**
     * 通过获取数据标准中数据类型
     *
     * @param metadataTypeParamDTO 入参对象
     * @return ResultEntity
     */
    @Override
    public ResultEntity<MetadataTypeVO> getMetadataTypeByDbDataTypeName(MetadataTypeParamDTO metadataTypeParamDTO,String platCode,String tokenId) {
        // The DTO is not inspected, so every combination of its fields leads to the same null.
        return null;
    }

    /**
     * As with updateMetadataEntityDataItem above, nothing is written and null is returned;
     * skipping verification makes no difference in this class.
     */
    @Override
    public ResultEntity<MetadataEntityDataItemVO> updateMetadataEntityDataItemNotVerify(MetadataEntityDataItemDTO metadataEntityDataItemDTO,String platCode,String tokenId) {
        return null;
    }

    /**
     * The query DTO is ignored, and null takes the place of the list of code items.
     */
    @Override
    public ResultEntity<List<MetadataCommonCodeItemVO>> getCommonCodeItemsByCodeTableId(MetadataCommonCodeItemQueryDTO metadataCommonCodeItemQueryDTO, String platCode,String tokenId) {
        return null;
    }

    /**
     * The existence check yields null, neither true nor false, so a caller deciding whether a name
     * is already taken gets no answer from this class.
     */
    @Override
    public ResultEntity<Boolean> checkDataItemNameIsExist(MetadataEntityDataItemDTO metadataEntityDataItemDTO, String platCode,String tokenId) {
        return null;
    }

    /**
     * Gives null for any directoryId.
     */
    @Override
    public ResultEntity<FileInfoTableVO> getFileTableByDirId(Long directoryId, String platCode,String tokenId){
        return null;
    }

    /**
     * 新增数据项，不进行校验
     * @param metadataEntityDataItemDTO
     * @return
     */
    @Override
    public ResultEntity<MetadataEntityDataItemVO> addMetadataEntityDataItemNotVerify(MetadataEntityDataItemDTO metadataEntityDataItemDTO,String platCode,String tokenId) {
        // No item is added and the DTO stays untouched; the caller gets null.
        return null;
    }

    /**
     * Returns the same null as the other add methods, whatever the DTO holds.
     */
    @Override
    public ResultEntity<MetadataEntityDataItemVO> addMetadataEntityDataItemDataSync(MetadataEntityDataItemDTO metadataEntityDataItemDTO,String platCode,String tokenId){
        return null;
    }

    /**
     * Returns null whether the list is null, empty or large, and none of its entries are stored.
     */
    @Override
    public ResultEntity<Boolean> batchAddMetadataEntityDataItemList(List<MetadataEntityDataItemDTO> metadataEntityDataItemDTOList,String platCode,String tokenId){
        return null;
    }

    /**
     * Both typeCode and the int type are ignored, so every combination, for example code "A" with
     * type 0 or 1, gives null.
     */
    @Override
    public ResultEntity<MetadataDataItemTypeVO> getMetadataDataItemTypeByCode(String typeCode, int type, String platCode, String tokenId){
        return null;
    }

    /**
     * The lookup by item name and type name returns null for any pair of values.
     */
    @Override
    public ResultEntity<MetadataEntityDataItemVO> getDataItemByNameAndTypeName(String itemName, String typeName, String platCode, String tokenId){
        return null;
    }

    /**
     * Like the lookup by type name above, this returns null for any itemName and dataItemType.
     */
    @Override
    public ResultEntity<MetadataEntityDataItemVO> getDataItemByNameAndType(String itemName, String dataItemType, String platCode, String tokenId){
        return null;
    }

    /**
     * No count changes whichever value isAdd has; the result is null.
     */
    @Override
    public ResultEntity<Boolean> updateInstanceCount(Long dataItemId, boolean isAdd, String platCode, String tokenId){
        return null;
    }

    /**
     * Behaves the same as updateInstanceCount: isAdd is ignored and null is returned.
     */
    @Override
    public ResultEntity<Boolean> updateSyncInstanceCount(Long dataItemId, boolean isAdd, String platCode, String tokenId){
        return null;
    }

    /**
     * The data range is not changed, and the caller receives null.
     */
    @Override
    public ResultEntity<Boolean> updateMetadataEntityDataItemDataRange(MetadataEntityDataItemDTO metadataEntityDataItemDTO, String platCode, String tokenId){
        return null;
    }

    /**
     * Unlike most methods here this takes no platCode or tokenId. The count is ignored, so asking
     * for 5 ids yields null, not a list of 5.
     */
    @Override
    public ResultEntity<List<Long>> getWorkerIdList(Integer count){
        return null;
    }

    /**
     * The filter list is not evaluated, and null replaces the items that would match it.
     */
    @Override
    public ResultEntity<List<MetadataEntityDataItemVO>> getMetadataEntityDataItemListByQuery(List<ListDeleteModelDTO> filterModelList,String platCode,String tokenId) {
        return null;
    }

    /**
     * Gives null for any codeName.
     */
    @Override
    public ResultEntity<MetadataCommonCodeVO> getCommonCodeByName(String codeName,String platCode,String tokenId) {
        return null;
    }

    /**
     * Gives null for any tableCode.
     */
    @Override
    public ResultEntity<MetadataCommonCodeVO> getMetadataCommonCodeByTableCode(String tableCode, String platCode, String tokenId) {
        return null;
    }

    /**
     * No rule instance is saved from the DTO; the result is null.
     */
    @Override
    public ResultEntity<Boolean> saveRuleInstance(ChooseRuleConfigDTO param, String platCode,String tokenId){
        return null;
    }

    /**
     * Returns null rather than a list of names, even when ruleInstanceIds holds several ids.
     */
    @Override
    public ResultEntity<List<String>> getRuleConfigNames(List<Long> ruleInstanceIds, String platCode,String tokenId){
        return null;
    }

    /**
     * Returns null in place of the complete list of rule configs.
     */
    @Override
    public ResultEntity<List<RuleConfigVO>> getAllRuleConfigNameAndScope(String platCode, String tokenId){
        return null;
    }

    /**
     * Nothing is deleted for the given fieldId, and null is returned.
     */
    @Override
    public ResultEntity<Boolean> deleteRuleInstanceByFieldId(Long fieldId, String platCode, String tokenId) {
        return null;
    }

    /**
     * Any fieldId gives a null result instead of a list of rule instances.
     */
    @Override
    public ResultEntity<List<RuleInstanceVO>> getRuleInstanceByFieldId(Long fieldId, String platCode, String tokenId) {
        return null;
    }

    /**
     * The single filter model is ignored, and the caller gets null.
     */
    @Override
    public ResultEntity<List<RuleConfigVO>> getRuleConfigsByListCondition(ListDeleteModelDTO modelDTO,String platCode,String tokenId){
        return null;
    }

    /**
     * Gives null for any dataItemCode.
     */
    @Override
    public ResultEntity<MetadataEntityDataItemVO> getMetadataEntityDataItemByDataItemCode(String dataItemCode,String platCode,String tokenId) {
        return null;
    }

    /**
     * Here codeTableId is a String while the other code table lookups take a Long. Either way no
     * level, not even 0, comes back; only null.
     */
    @Override
    public ResultEntity<Integer> getMaxLevelByCodeTableId(String codeTableId, String platCode, String tokenId) {
        return null;
    }

    /**
     * 根据codeList列表查询标准字典数据
     * @param codeList
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataDataItemTypeVO>> getMetadataDataItemTypeByCodeList(List<String> codeList, String platCode, String tokenId){
        // Returns null for the whole codeList; there is no partial result per code.
        return null;
    }

    @Override
    public ResultEntity<List<MetadataCommonCodeVO>> getMetadataCommonCodeByIds(List<Long> codeTableIds, String platCode, String tokenId){
        // Gives null for any set of codeTableIds.
        return null;
    }

    @Override
    public ResultEntity<Integer> getDataItemCount(String platCode,String tokenId) {
        // Returns null instead of a count, so a caller that adds this to other counts has no zero
        // to fall back on and must handle null.
        return null;
    }

    @Override
    public ResultEntity<DataSourceVO> getDataSourceInfoDoNotDecryptById(Long dataSourceId,String platCode,String tokenId) {
        // Gives null for any dataSourceId.
        return null;
    }

    @Override
    public ResultEntity<DataSourceVO> getDataSourceInfoDoNotDecryptByIdNotTokenId(Long dataSourceId,String  platCode) {
        // This variant has no tokenId parameter, and it still returns null.
        return null;
    }

    @Override
    public ResultEntity<List<DBTableDTO>> getTablesByDataSourceId(String platCode,String tokenId,SelectTablesByDataSourceIdDTO selectTablesByDataSourceIdDTO) {
        // The parameters come in a different order here, platCode and tokenId before the DTO; all
        // three are ignored and null is returned.
        return null;
    }

    @Override
    public ResultEntity<List<String>> getDataBaseNameList(DataSourceDTO dataSource,String platCode, String tokenId) {
        // The DataSourceDTO is not read, so no database is contacted and no names are listed; the
        // result is null.
        return null;
    }

    @Override
    public ResultEntity<DataSourceVO>getPlaintextDataSourceById(Long dataSourceId,String platCode,String tokenId) {
        // Gives null for any dataSourceId.
        return null;
    }

    @Override
    public ResultEntity<List<DataSourceVO>> getDataSourceListByIds(List<Long> dataSourceIds,String platCode,String tokenId) {
        // Returns null rather than a list, whatever ids are passed.
        return null;
    }

    @Override
    public ResultEntity<Boolean> saveMetadataValueEntityField(SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO,String platCode,String tokenId) {
        // Nothing is saved from the DTO, and the caller receives null.
        return null;
    }

    @Override
    public ResultEntity<List<MetadataElementConfigPO>> getMetadataElementConfigByType(String type,String tokenId) {
        // Takes only type and tokenId, with no platCode, and returns null.
        return null;
    }

    @Override
    public ResultEntity<List<MetadataElementConfigPO>> getMetadataElementConfigSysByType(String type,String tokenId) {
        // Has the same parameters as getMetadataElementConfigByType and also returns null.
        return null;
    }

    @Override
    public ResultEntity<List<MetadataItemVO>> getMetadataValueEntityFieldPropertyList(Long dataId, Long parentId, Integer fieldPropertyType,String platCode,String tokenId) {
        // dataId, parentId and fieldPropertyType are all ignored, and the result is null.
        return null;
    }

    /**
     * Returns null rather than a maximum, so a caller that derives the next order as maximum plus
     * one cannot do so from this result.
     */
    @Override
    public ResultEntity<Integer> getFieldNameOrderMax(Long entityId, Integer fieldType,String platCode,String tokenId){return null;}

    @Override
    public ResultEntity<MetadataItemAndValueVO> getMetadataValueEntityField(DCQueryModelDTO dcQueryModelDTO, Long dataId, Long parentId, Integer fieldPropertyType,String platCode,String tokenId) {
        // The query model and the three id and type values are ignored, and null is returned.
        return null;
    }

    @Override
    public ResultEntity<MetadataItemAndValueVO> getFieldsQueryWithVersionChange(DCQueryModelDTO dcQueryModelDTO, Long dataId, Long parentId, Integer fieldPropertyType,String platCode,String tokenId) {
        // Returns null, the same as getMetadataValueEntityField with identical parameters.
        return null;
    }

    /**
     * Gives null for any id list.
     */
    @Override
    public ResultEntity<List<RuleConfigVO>> getRuleConfigByIds(List<Long> ids,String platCode,String tokenId){ return null; }


    /**
     * Gives null for any systemCode.
     */
    @Override
    public ResultEntity<List<MetadataItemVO>> getCommonElementConfig(String systemCode,String platCode,String tokenId){return null;}

    @Override
    public ResultEntity<MetadataEntityWithElementVO> saveEntity(SaveMetadataValueEntityDTO saveMetadataValueEntityDTO, String platCode, String tokenId)  {
        // The entity in the DTO is not saved, and null comes back instead of the saved entity.
        return null;
    }

    @Override
    public ResultEntity<Boolean> checkEntityTableNameExist(CheckEntityTableNameExistDTO checkEntityTableNameExistDTO, String platCode, String tokenId)  {
        // Returns null, so the table-name existence check gives no answer either way.
        return null;
    }


    /**
     * This overload takes no versionType and returns null.
     */
    @Override
    public ResultEntity<MetadataEntityWithElementVO> getEntityWithElementByDirectoryId(Long directoryId, Integer isToCertified, String platCode, String tokenId) {
        return null;
    }

    /**
     * This overload adds versionType and also returns null, so callers get the same outcome from
     * either overload.
     */
    @Override
    public ResultEntity<MetadataEntityWithElementVO> getEntityWithElementByDirectoryId(Long directoryId, Integer versionType, Integer isToCertified, String platCode, String tokenId){
        return null;
    }

    /**
     * No fields are deleted and recordsAddToTemporaryTables is ignored; the result is null.
     */
    @Override
    public ResultEntity<Boolean> deleteFieldByIds(List<Long> fieldIds, Integer recordsAddToTemporaryTables, String platCode, String tokenId)  {
        return null;
    }

    /**
     * Gives null for any entityId and isToCertified value.
     */
    @Override
    public ResultEntity<MetadataEntityWithElementVO> getEntityWithElementByEntityId(Long entityId, Integer isToCertified, String platCode, String tokenId)  {
        return null;
    }

    /**
     * Returns null; no entity or version change data is produced.
     */
    @Override
    public ResultEntity<MetadataEntityWithElementVO> getEntityWithVersionChangeByEntityId(Long entityId, Integer isToCertified, String platCode, String tokenId)  {
        return null;
    }

    /**
     * Gives null for any categoryCode.
     */
    @Override
    public ResultEntity<List<MetadataClasssVO>> getMetadataClassInfo(String categoryCode, String platCode, String tokenId) {
        return null;
    }

    /**
     * The entity is not deleted, and the caller receives null.
     */
    @Override
    public ResultEntity<Boolean> deleteEntityById(Long entityId, Integer recordsAddToTemporaryTables, String platCode, String tokenId)  {
        return null;
    }

    @Override
    public ResultEntity<List<MetadataFieldWithElementVO>> getFieldWithElementByIds(List<Long> fieldIds, Integer isToCertified, String platCode, String tokenId){
        // Returns null for every list of fieldIds, including an empty one.
        return null;
    }
    /**
     * 保存字段
     * @param dataFields
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataFieldWithElementVO>> saveFields(BatchSaveMetadataValueFieldDTO dataFields, String platCode, String tokenId){
        // No field in dataFields is stored; null is returned.
        return null;
    }
    /**
     * 删除实体下字段
     * @param entityId
     * @param isToCertified
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Boolean> deleteFieldByEntityId(Long entityId, Integer isToCertified, String platCode, String tokenId){
        // No fields under the entity are deleted; the result is null.
        return null;
    }

    /**
     * The parameters are named plat and token here but, like platCode and tokenId elsewhere, they
     * are ignored; null is returned.
     */
    @Override
    public ResultEntity<List<TagDataViewVO>> getTagDataViewDataIds(GetTagDataViewDataIdsQueyDTO getTagDataViewDataIdsQueyDTO, String plat, String token) {
        return null;
    }

    /**
     * The query model is not evaluated, and null takes the place of the relation list.
     */
    @Override
    public ResultEntity<List<TagDataRelationVO>> selectTagDataRelationVOByQueryCondition(DCQueryModelDTO dcQueryModelDTO, String plat, String token) {
        return null;
    }

    /**
     * No relation is removed for fileInfoId; the result is null.
     */
    @Override
    public ResultEntity<Boolean> deleteTagDataRelation(Long fileInfoId, String plat, String token){
        return null;
    }

    /**
     * No tab is saved from the DTO, and null comes back instead of a TagVO.
     */
    @Override
    public ResultEntity<TagVO> saveTab(SaveTabDTO saveTabDTO, String plat, String token){return null;};

    /**
     * The filter model, dataId and fieldPropertyType are ignored; the result is null.
     */
    @Override
    public ResultEntity<MetadataItemAndValueVO> getFieldWithElementBySelect(ListDeleteModelDTO filterModel, Long dataId, Integer fieldPropertyType, String platCode, String tokenId) {
        return null;
    }

    /**
     * The update message is not applied; null is returned.
     */
    @Override
    public ResultEntity<Boolean> updateTagDataRelation(UpdateTagMsg updateTagMsg, String plat, String token){
        return null;
    }

    /**
     * The param map is never read, so its keys have no effect, and the result is null.
     */
    @Override
    public ResultEntity<List<DataItemUsedVO>> getFieldsByDataItemId(Map<String, String> param, String platCode, String tokenId) {
        return null;
    }

    /**
     * 获取实体与目录对应关系
     * @param ids
     * @param dataCategory
     * @param plat
     * @param token
     * @return
     */
    @Override
    public ResultEntity<Map<Long, Long>>  getEntityIdsByDirectoryIds(List<Long> ids, Integer dataCategory, String plat, String token){
        // Returns null, not an empty map, so calling get on the result without a check throws
        // NullPointerException.
        return null;
    }

    /**
     * 获取实体与目录对应关系
     * @param ids
     * @param dataCategory
     * @param plat
     * @param token
     * @return
     */
    @Override
    public ResultEntity<Map<Long, Map>>  getEntityWithDirIdByDirectoryIds(List<Long> ids, Integer dataCategory, String plat, String token){
        // Gives null for any ids and dataCategory.
        return null;
    }
    /**
     * 获取应用与实体关联信息
     * @param ids
     * @param plat
     * @param token
     * @return
     */
    @Override
    public ResultEntity<Map<Long,String>> getApplyDirectoryIds(List<String> ids, String plat, String token){
        // Here ids are Strings rather than Longs; any list gives null.
        return null;
    }

    /**
     * 获取目录与实体对应关系
     * @param ids
     * @param dataCategory
     * @param plat
     * @param token
     * @return
     */
    @Override
    public ResultEntity<Map<Long, Long>> getDirectoryIdsByEntityIds(List<Long> ids, Integer dataCategory, String plat, String token){
        // Returns null rather than a map from the given entity ids.
        return null;
    }


    /**
     * No relation is removed for dataId, and the caller receives null.
     */
    @Override
    public ResultEntity<Boolean> deleteTagDataRelationByDataId(String dataId, String plat, String token){
        return null;
    }

    /**
     * The annotation on the DTO parameter has no effect on the outcome because the DTO is never
     * read; null is returned.
     */
    @Override
    public ResultEntity<List<Long>> getDirIdByUseType(String plat, String token, @RequestBody GetDirByUseTypeDTO getDirByUseTypeDTO) { return null;}
    /**
     * None of the draft contents in the list are saved; the result is null.
     */
    @Override
    public ResultEntity<Boolean> saveVersionDraftContent(String plat, String token, List<SaveVersionContentDTO> saveVersionContentDTOS){
        return null;
    }
    /**
     * Returns null, so no default property is available for any of the ids.
     */
    @Override
    public ResultEntity<Map<Long, FieldDefaultPropertyDTO>> getFieldDefaultPropertyByBusinessIds(List<Long> ids, Integer useType, String plat, String token){return null;}

    /**
     * Gives null for any ids and useType.
     */
    @Override
    public ResultEntity<Map<Long, Long>> getBusinessIdsByDirectoryIds(List<Long> ids, Integer useType, String plat, String token){
        return null;
    };

    /**
     * No draft content is removed for the given dataItemIds; null is returned.
     */
    @Override
    public ResultEntity<Boolean> delVersionDraftContent(String plat, String token, List<Long> dataItemIds){return null;}

    /**
     * None of the properties in the list are saved; the result is null.
     */
    @Override
    public ResultEntity<List<MetadataPropertyVO>> saveDataFieldMetadataProperty(List<SaveMetadataPropertyDTO> saveMetadataPropertyList, String platCode, String tokenId) {
        return null;
    }

    /**
     * The query model is ignored, and null is returned instead of a list.
     */
    @Override
    public ResultEntity<List<MetadataElementConfigVO>> getMetadataElementConfigList(QueryModelDTO queryModelDTO, String plat, String token){return null;}

    /**
     * Gives null for any entityId.
     */
    @Override
    public ResultEntity<List<MetadataPropertyVO>> getMetadataPropertyByEntityId(String entityId, String platCode, String tokenId) {
        return null;
    }

    /**
     * Returns null instead of a count of code tables.
     */
    @Override
    public ResultEntity<Integer> getCodeTableCount(String platCode, String tokenId) {
        return null;
    }

    /**
     * Returns null instead of a total field count.
     */
    @Override
    public ResultEntity<Integer> getAllFieldCount(String platCode, String tokenId) {
        return null;
    }

    /**
     * Returns null even for an empty id list, where a count of 0 might be expected.
     */
    @Override
    public ResultEntity<Integer> getFieldCountByEntityIds(List<Long> ids, String plat, String token){return null;}

    /**
     * businessId, directoryId and both type filters are ignored; the result is null.
     */
    @Override
    public ResultEntity<List<MetadataItemVO>> getAllMetadataItems(Long businessId, Long directoryId, Integer fieldPropertyType, Integer filterFieldType, String platCode, String tokenId) {
        return null;
    }

    /**
     * The query model is ignored, and null replaces the list of version contents.
     */
    @Override
    public ResultEntity<List<VersionContentVO>> getVersionContentVOList(QueryModelDTO queryModelDTO,String platCode,String tokenId){return null;}

    /**
     * Gives null for any dataType and id list.
     */
    @Override
    public ResultEntity<List<EntityPublishType>> getEntityPublishType(String platCode, String tokenId, Integer dataType, List<Long> id) {
        return null;
    }

    /**
     * Returns null, so no directory is reported as allowed for import.
     */
    @Override
    public ResultEntity<Map<Long,Long>> getAllowImportDirs(String platCode, String tokenId, Integer dataType, List<Long> ids){
        return null;
    }

    /**
     * Gives null for any entity id and isToCertified value.
     */
    @Override
    public ResultEntity<List<MetadataFieldWithElementVO>> getFieldsByEntityId(Long id, Integer isToCertified, String platCode, String tokenId){return null;}

    /**
     * Nothing in the list is imported, and null comes back.
     */
    @Override
    public ResultEntity<MetadataEntityWithElementVO> importStandardDataEntitiesWithLimitedMetadataProcessing(List<ImportMedataEntityDTO> importMedataEntityDTOS, String plat, String token){
        return null;
    }

    /**
     * Gives null for any dataItemIds.
     */
    @Override
    public ResultEntity<List<VersionContentVO>> getVersionContentByDataItemIds(String plat, String token, List<Long> dataItemIds) { return null;}

    /**
     * Takes no separate platCode; the DTO, isToCertified and tokenId are all ignored and null is
     * returned.
     */
    @Override
    public ResultEntity<List<MetadataEntityBasicInfoVO>> getEntityBasicInfoListByPlatAndDataSourceId(GetEntityByDataSourceIdDTO getEntityByDataSourceIdDTO, Integer isToCertified,String tokenId) {
        return null;
    }

    /**
     * The DTO is ignored, and null replaces the list of data ids.
     */
    @Override
    public ResultEntity<List<String>> getDataIdsByTagIds(GetDataIdListDTO getDataIdListDTO, String tokenId){ return null;}

    /**
     * Gives null for any TagDTO.
     */
    @Override
    public ResultEntity<List<String>> getTagIds(TagDTO tagDTO, String platCode, String tokenId) { return null;}

    /**
     * This overload has no pullAiTags parameter and returns null.
     */
    @Override
    public ResultEntity<Map<Long, String>> getAllTagNames(String platCode, String tokenId) { return null; }

    /**
     * This overload adds pullAiTags and also returns null, whatever its value.
     */
    @Override
    public ResultEntity<Map<Long, String>> getAllTagNames(String platCode, Integer pullAiTags, String tokenId) { return null; }

    /**
     * No relation is saved, and null comes back instead of a map.
     */
    @Override
    public ResultEntity<Map<String, Object>> saveTagDataRelation(SaveTagDataRelationDTO dataSaveRelation, String platCode, String tokenId) { return null; }

    /**
     * Gives null for any entityCode and isCertificated value.
     */
    @Override
    public ResultEntity<MetadataEntityWithElementVO> getEntityByEntityCode(String entityCode, Integer isCertificated, String platCode, String tokenId) {return null;}

    /**
     * Gives null for any dataId and fileCatalog.
     */
    @Override
    public ResultEntity<Map<String, List<String>>> getTabsByDataId(String dataId, Integer fileCatalog, String platCode, String tokenId){return null;}

    /**
     * The tags described in the DTO are not merged; the result is null.
     */
    @Override
    public ResultEntity<Boolean> mergeTags(MergeTagDTO mergeTagDTO, String platCode, String tokenId){return null;}

    /**
     * Returns null for any list of fieldPropertyTypes, as every other method in this class does.
     */
    @Override
    public ResultEntity<Map<Integer, List<SystemFieldRelationPageConfigVO>>> getFieldRelationPageConfig(List<Integer> fieldPropertyTypes, String platCode, String tokenId){return null;};
}
