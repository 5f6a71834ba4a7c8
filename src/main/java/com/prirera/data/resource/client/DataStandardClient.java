/*
 * Declares a Spring Cloud OpenFeign HTTP client for the service registered as mispt-dc-standard.
 * It covers metadata data items, code tables, rule configurations, data sources, metadata entities
 * and fields, tags, version drafts and field page configuration. Spring generates the
 * implementation at runtime: each call expands the annotated path template from the @PathVariable
 * arguments, serializes any @RequestBody argument, sends the request and decodes the reply into a
 * ResultEntity. Most methods carry platCode and tokenId as trailing path segments, so callers pass
 * both on every call rather than through shared client state.
 */
package com.prirera.data.resource.client;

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
import com.prirera.data.resource.entity.dto.datasync.SelectTablesByDataSourceIdDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataElementConfigPO;
import com.prirera.data.resource.fallback.DataStandardClientFallBack;
import com.prirera.dcbase.config.FeignConfig;
import com.prirera.framework.entity.entity.ResultEntity;

import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Requests resolve the target by the logical service name, not a fixed host. FeignConfig adds its
 * beans to this client's own Feign context. DataStandardClientFallBack has to implement this
 * interface, because Spring Cloud OpenFeign returns it in place of a failed call only when
 * circuit-breaker support is enabled.
 */
@FeignClient(value = "mispt-dc-standard",fallback = DataStandardClientFallBack.class,configuration = FeignConfig.class)
public interface DataStandardClient {

    /**
     * Everything travels in the URL, so there is no body. For example, id 5 expands to
     * .../getMetadataEntityDataItemById/5/{platCode}/{tokenId}.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataEntityDataItemById/{dataItemId}/{platCode}/{tokenId}", method = RequestMethod.GET)
    public ResultEntity<MetadataEntityDataItemVO> getMetadataEntityDataItemById(@PathVariable("dataItemId") Long dataItemId, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Posts the MetadataEntityDataItemDTO as the body and answers with the resulting data item.
     * The add, NotVerify and DataSync calls below post the same body type to their own endpoints.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/updateMetadataEntityDataItem/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<MetadataEntityDataItemVO> updateMetadataEntityDataItem(@RequestBody MetadataEntityDataItemDTO metadataEntityDataItem, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Takes the same body and reply type as the update call. Only the endpoint path differs, so
     * how creation differs from update is decided by the service alone.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/addMetadataEntityDataItem/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<MetadataEntityDataItemVO> addMetadataEntityDataItem(@RequestBody MetadataEntityDataItemDTO metadataEntityDataItem, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * The type name becomes a single path segment, so Feign percent-encodes spaces or reserved
     * characters in it before sending.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataTypeByDataTypeName/{dataTypeName}/{platCode}/{tokenId}",method=RequestMethod.GET)
    public ResultEntity<MetadataTypeVO> getMetadataTypeByDataTypeName(@PathVariable("dataTypeName") String dataTypeName, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * The Java method name and the endpoint name differ: the call posts to
     * batchDeleteMetadataEntityDataItemById. Renaming the method leaves the URL unchanged; only
     * editing the value string changes it.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/batchDeleteMetadataEntityDataItemById/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<Boolean> deleteMetadataEntityDataItemByIds(@RequestBody List<Long> dataItemIds, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * The ids go in the body rather than the URL, so a long list does not lengthen the path. This
     * signature does not fix the order of the returned list relative to dataItemIds.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataEntityDataItemByIds/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<List<MetadataEntityDataItemVO>> getMetadataEntityDataItemByIds(@RequestBody List<Long> dataItemIds, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * The Java parameter is named id but binds to the {codeTableId} template variable through the
     * explicit annotation value. It is that annotation name that must match the path.
     */
    @RequestMapping(value = "/mispt-dc-standard/codeTable/getMetadataCommonCodeById/{codeTableId}/{platCode}/{tokenId}",method = RequestMethod.GET)
    public ResultEntity<MetadataCommonCodeVO> getMetadataCommonCodeById(@PathVariable("codeTableId") Long id, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * No filter beyond platCode and tokenId is sent.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataTypeList/{platCode}/{tokenId}",method = RequestMethod.GET)
    public ResultEntity<List<MetadataTypeVO>> getMetadataTypeList(@PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Unlike the by-name lookup above, this posts a MetadataTypeParamDTO body. Its criteria are
     * whatever fields that DTO carries, not a path value.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataTypeByDbDataTypeName/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<MetadataTypeVO> getMetadataTypeByDbDataTypeName(@RequestBody MetadataTypeParamDTO metadataTypeParam, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Posts the same body as updateMetadataEntityDataItem to a separate NotVerify endpoint. How it
     * differs from the plain update is decided by the service.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/updateMetadataEntityDataItemNotVerify/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<MetadataEntityDataItemVO>  updateMetadataEntityDataItemNotVerify(@RequestBody MetadataEntityDataItemDTO metadataEntityDataItem, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * The code-table filter travels inside MetadataCommonCodeItemQueryDTO rather than in the path,
     * despite the endpoint name.
     */
    @RequestMapping(value = "/mispt-dc-standard/codeTable/getCommonCodeItemsByCodeTableId/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<List<MetadataCommonCodeItemVO>> getCommonCodeItemsByCodeTableId(@RequestBody MetadataCommonCodeItemQueryDTO itemQueryDto, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Posts a whole data item DTO but gets back only a Boolean, so a caller can pass the same DTO
     * it is about to add or update.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/checkDataItemNameIsExist/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<Boolean> checkDataItemNameIsExist(@RequestBody MetadataEntityDataItemDTO metadataEntityDataItem, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Resolves file-table info from a directory id given as a path segment, with no body.
     */
    @RequestMapping(value = "/mispt-dc-standard/fileInfoTable/getFileTableByDirId/{directoryId}/{platCode}/{tokenId}",method = RequestMethod.GET)
    public ResultEntity<FileInfoTableVO> getFileTableByDirId(@PathVariable("directoryId") Long directoryId, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * This is the third creation endpoint taking MetadataEntityDataItemDTO. A caller selects among
     * add, NotVerify and DataSync purely by which method it invokes.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/addMetadataEntityDataItemNotVerify/{platCode}/{tokenId}", method = RequestMethod.POST)
    public ResultEntity<MetadataEntityDataItemVO> addMetadataEntityDataItemNotVerify(@RequestBody MetadataEntityDataItemDTO metadataEntityDataItem, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Declared without public, which changes nothing, since interface methods are implicitly
     * public.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/addMetadataEntityDataItemDataSync/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<MetadataEntityDataItemVO> addMetadataEntityDataItemDataSync(@RequestBody MetadataEntityDataItemDTO metadataEntityDataItem, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * The whole list goes in one request and one Boolean comes back, so the reply does not say
     * which individual items succeeded.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/batchAddMetadataEntityDataItemList/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Boolean> batchAddMetadataEntityDataItemList(@RequestBody List<MetadataEntityDataItemDTO> dtoList, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * type is a primitive int, so it can never be null and always expands to decimal text. For
     * example, 2 gives the segment 2.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataDataItemTypeByCode/{typeCode}/{type}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<MetadataDataItemTypeVO> getMetadataDataItemTypeByCode(@PathVariable("typeCode")String typeCode,@PathVariable("type") int type, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Both strings are path segments. This call and the next differ only in the endpoint and in
     * the name of the second template variable.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getDataItemByNameAndTypeName/{itemName}/{typeName}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<MetadataEntityDataItemVO> getDataItemByNameAndTypeName(@PathVariable("itemName")String itemName,@PathVariable("typeName") String typeName, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * dataItemType is a String here, whereas getMetadataDataItemTypeByCode takes its type as an
     * int.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getDataItemByNameAndType/{itemName}/{dataItemType}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<MetadataEntityDataItemVO> getDataItemByNameAndType(@PathVariable("itemName")String itemName,@PathVariable("dataItemType") String dataItemType, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * isAdd is a primitive boolean expanded as the literal text true or false. For example, id 9
     * with true hits .../updateInstanceCount/9/true/{platCode}/{tokenId} as a GET.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/updateInstanceCount/{dataItemId}/{isAdd}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<Boolean> updateInstanceCount(@PathVariable("dataItemId") Long dataItemId, @PathVariable("isAdd") boolean isAdd,@PathVariable("platCode") String platCode,  @PathVariable("tokenId") String tokenId );

    /**
     * Same shape as updateInstanceCount but on the updateSyncInstanceCount path, so the two
     * counters are addressed by URL alone.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/updateSyncInstanceCount/{dataItemId}/{isAdd}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<Boolean> updateSyncInstanceCount(@PathVariable("dataItemId") Long dataItemId, @PathVariable("isAdd") boolean isAdd,@PathVariable("platCode") String platCode,  @PathVariable("tokenId") String tokenId );

    /**
     * Posts the full DTO; the service decides which of its fields form the data range.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/updateMetadataEntityDataItemDataRange/{platCode}/{tokenId}", method = RequestMethod.POST)
    public ResultEntity<Boolean> updateMetadataEntityDataItemDataRange(@RequestBody MetadataEntityDataItemDTO metadataEntityDataItem, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId );

    /**
     * This is the only call in this client that sends neither platCode nor tokenId. count expands
     * to decimal text, so 5 gives .../getWorkerIdList/5.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getWorkerIdList/{count}", method = RequestMethod.GET)
    public ResultEntity<List<Long>> getWorkerIdList( @PathVariable("count") Integer count);

    /**
     * Takes a list of ListDeleteModelDTO conditions in the body, whereas
     * getRuleConfigsByListCondition below takes a single one.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataEntityDataItemListByQuery/{platCode}/{tokenId}", method = RequestMethod.POST)
    public ResultEntity<List<MetadataEntityDataItemVO>> getMetadataEntityDataItemListByQuery(@RequestBody List<ListDeleteModelDTO> queryParams, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId );

    /**
     * The code name is a path segment and is percent-encoded by Feign. The lookups by id, by table
     * code and by name each have their own endpoint.
     */
    @RequestMapping(value = "/mispt-dc-standard/codeTable/getCommonCodeByName/{codeName}/{platCode}/{tokenId}", method = RequestMethod.GET)
    public ResultEntity<MetadataCommonCodeVO> getCommonCodeByName(@PathVariable("codeName") String codeName, @PathVariable("platCode") String platCode,  @PathVariable("tokenId") String tokenId);

    /**
     * tableCode is passed as text, unlike getMetadataCommonCodeById, which takes a Long id.
     */
    @RequestMapping(value = "/mispt-dc-standard/codeTable/getMetadataCommonCodeByTableCode/{tableCode}/{platCode}/{tokenId}", method = RequestMethod.GET)
    public ResultEntity<MetadataCommonCodeVO> getMetadataCommonCodeByTableCode(@PathVariable("tableCode") String tableCode, @PathVariable("platCode") String platCode,  @PathVariable("tokenId") String tokenId);

    /**
     * The only reply is a Boolean, so this call yields no identifier for the saved rule instance.
     */
    @RequestMapping(value = "/mispt-dc-standard/ruleConfig/saveRuleInstance/{platCode}/{tokenId}", method = RequestMethod.POST)
    public ResultEntity<Boolean> saveRuleInstance(@RequestBody ChooseRuleConfigDTO chooseRuleConfig, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * The signature returns bare names with no id attached. Any pairing of names back to ids
     * relies on the order in which the service returns them.
     */
    @RequestMapping(value = "/mispt-dc-standard/ruleConfig/getRuleConfigNames/{platCode}/{tokenId}", method = RequestMethod.POST)
    public ResultEntity<List<String>> getRuleConfigNames(@RequestBody List<Long> ids, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * No filter beyond platCode and tokenId is sent.
     */
    @RequestMapping(value = "/mispt-dc-standard/ruleConfig/getAllRuleConfigNameAndScope/{platCode}/{tokenId}", method = RequestMethod.GET)
    public ResultEntity<List<RuleConfigVO>> getAllRuleConfigNameAndScope(@PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Deletion is exposed as a GET with the field id in the path, so no body is sent.
     */
    @RequestMapping(value = "/mispt-dc-standard/ruleConfig/deleteRuleInstanceByFieldId/{fieldId}/{platCode}/{tokenId}", method = RequestMethod.GET)
    public ResultEntity<Boolean> deleteRuleInstanceByFieldId(@PathVariable("fieldId") Long fieldId, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    @RequestMapping(value = "/mispt-dc-standard/ruleConfig/getRuleInstanceByFieldId/{fieldId}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<List<RuleInstanceVO>> getRuleInstanceByFieldId(@PathVariable Long fieldId, @PathVariable String platCode, @PathVariable String tokenId);

    @RequestMapping(value = "/mispt-dc-standard/ruleConfig/getRuleConfigsByListCondition/{platCode}/{tokenId}", method = RequestMethod.POST)
    public ResultEntity<List<RuleConfigVO>> getRuleConfigsByListCondition(@RequestBody ListDeleteModelDTO listCondition, @PathVariable("platCode") String platCode, @PathVariable("tokenId")String tokenId);

    /**
     * Finds a data item by its code text rather than by its numeric id.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataEntityDataItemByDataItemCode/{dataItemCode}/{platCode}/{tokenId}", method = RequestMethod.GET)
    public ResultEntity<MetadataEntityDataItemVO> getMetadataEntityDataItemByDataItemCode(@PathVariable("dataItemCode")String dataItemCode,@PathVariable("platCode") String platCode,@PathVariable("tokenId") String tokenId);

    /**
     * codeTableId is a String here, while getMetadataCommonCodeById uses Long. For the same id
     * both produce the same URL text; for example, 42 becomes the segment 42.
     */
    @RequestMapping(value = "/mispt-dc-standard/codeTable/getMaxLevelByCodeTableId/{codeTableId}/{platCode}/{tokenId}", method = RequestMethod.GET)
    public ResultEntity<Integer> getMaxLevelByCodeTableId(@PathVariable("codeTableId")String codeTableId, @PathVariable("platCode")String platCode, @PathVariable("tokenId")String tokenId);

    /**
     * This is the batch form of getMetadataDataItemTypeByCode: codes go in the body, and there is
     * no int type argument as in the single lookup.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataDataItemTypeByCodeList/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<MetadataDataItemTypeVO>> getMetadataDataItemTypeByCodeList(@RequestBody List<String> dataItemTpeCodes, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Batch counterpart of getMetadataCommonCodeById, with the ids in the body.
     */
    @RequestMapping(value = "/mispt-dc-standard/codeTable/getMetadataCommonCodeByIds/{platCode}/{tokenId}",method = RequestMethod.POST)
    ResultEntity<List<MetadataCommonCodeVO>> getMetadataCommonCodeByIds(@RequestBody List<Long> codeTableIds, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * The count comes back as a boxed Integer inside ResultEntity. A caller that unboxes it into
     * an int fails with NullPointerException if the value is unset.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getDataItemCount/{platCode}/{tokenId}",method = RequestMethod.GET)
    ResultEntity<Integer> getDataItemCount(@PathVariable("platCode")String platCode, @PathVariable("tokenId") String tokenId);

    @RequestMapping(value = "/mispt-dc-standard/dataSource/getDataSourceInfoDoNotDecryptById/{dataSourceId}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<DataSourceVO> getDataSourceInfoDoNotDecryptById(@PathVariable Long dataSourceId,@PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Sends no tokenId at all, only the data source id and the plat code.
     */
    @RequestMapping(value = "/mispt-dc-standard/dataSource/getDataSourceInfoDoNotDecryptByIdNotTokenId/{dataSourceId}/{platCode}", method = RequestMethod.GET)
    ResultEntity<DataSourceVO> getDataSourceInfoDoNotDecryptByIdNotTokenId(@PathVariable Long dataSourceId, @PathVariable String platCode);

    /**
     * Path and body arguments bind by annotation, not by position, so placing the DTO last changes
     * nothing on the wire.
     */
    @RequestMapping(value = "/mispt-dc-standard/dataSource//getTablesByDataSourceId/{platCode}/{tokenId}",method = RequestMethod.POST)
    public ResultEntity<List<DBTableDTO>> getTablesByDataSourceId(@PathVariable String platCode, @PathVariable String tokenId, @RequestBody SelectTablesByDataSourceIdDTO dataSourceDTO);

    /**
     * Posts a DataSourceDTO and receives a list of names as plain strings.
     */
    @RequestMapping(value = "/mispt-dc-standard/dataSource/getDataBaseNameList/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<String>> getDataBaseNameList(@RequestBody DataSourceDTO instanceDetailDTO, @PathVariable String platCode, @PathVariable String tokenId);

    @RequestMapping(value = "/mispt-dc-standard/dataSource/getPlaintextDataSourceById/{dataSourceId}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<DataSourceVO> getPlaintextDataSourceById(@PathVariable Long dataSourceId, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Batch data source lookup with the ids in the body.
     */
    @RequestMapping(value = "/mispt-dc-standard/dataSource/getDataSourceListByIds/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<DataSourceVO>> getDataSourceListByIds(@RequestBody List<Long> dataSourceIds, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Replies with a Boolean only, unlike saveFields further down, which returns the saved field
     * views.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/saveMetadataValueEntityField/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Boolean> saveMetadataValueEntityField(@RequestBody SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * The result is typed with the persistence class MetadataElementConfigPO rather than a VO, so
     * that class must stay JSON-compatible with what the service sends.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataElementConfigByType/{type}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<MetadataElementConfigPO>> getMetadataElementConfigByType(@PathVariable String type, @PathVariable String tokenId);

    /**
     * Same path values and PO result type as the previous call, but on the SysByType endpoint and
     * as a GET.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataElementConfigSysByType/{type}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<List<MetadataElementConfigPO>> getMetadataElementConfigSysByType(@PathVariable String type, @PathVariable String tokenId);

    /**
     * Each of the five segments binds by parameter name, so a directory id passed where an entity
     * id belongs would be sent in the wrong segment without any type error, since both are Long.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataValueEntityFieldPropertyList/{directoryId}/{entityId}/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<MetadataItemVO>> getMetadataValueEntityFieldPropertyList(@PathVariable Long directoryId, @PathVariable Long entityId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * For example, entityId 7 and categoryType 1 give
     * .../getFieldNameOrderMax/7/1/{platCode}/{tokenId}.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getFieldNameOrderMax/{entityId}/{categoryType}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<Integer> getFieldNameOrderMax(@PathVariable Long entityId, @PathVariable Integer categoryType, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * The Java name getMetadataValueEntityField does not match the getFieldsQuery endpoint; the
     * URL comes only from the annotation. Filters ride in the DCQueryModelDTO body while the ids
     * stay in the path.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getFieldsQuery/{entityId}/{directoryId}/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<MetadataItemAndValueVO> getMetadataValueEntityField(@RequestBody DCQueryModelDTO queryModelDTO, @PathVariable Long entityId, @PathVariable Long directoryId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId);


    /**
     * Takes arguments identical to getMetadataValueEntityField; only the endpoint differs, so
     * switching between the two needs no change to the DTO.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getFieldsQueryWithVersionChange/{entityId}/{directoryId}/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<MetadataItemAndValueVO> getFieldsQueryWithVersionChange(@RequestBody DCQueryModelDTO queryModelDTO, @PathVariable Long entityId, @PathVariable Long directoryId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId);


    /**
     * Returns full RuleConfigVO objects for ids posted in the body, unlike getRuleConfigNames,
     * which returns names only.
     */
    @RequestMapping(value = "/mispt-dc-standard/ruleConfig/getRuleConfigByIds/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<RuleConfigVO>> getRuleConfigByIds(@RequestBody List<Long> ruleConfigIds, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Keyed by a category code string rather than by an entity or directory id.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getCommonElementConfig/{categoryCode}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<List<MetadataItemVO>> getCommonElementConfig(@PathVariable String categoryCode,@PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Returns a MetadataEntityWithElementVO rather than a Boolean, so the caller gets the saved
     * entity in the same round trip.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/saveEntity/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<MetadataEntityWithElementVO> saveEntity(@RequestBody SaveMetadataValueEntityDTO saveMetadataValueEntityDTO, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Check-only call: posts a CheckEntityTableNameExistDTO and receives a Boolean.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/checkEntityTableNameExist/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Boolean> checkEntityTableNameExist(@RequestBody CheckEntityTableNameExistDTO checkEntityTableNameExistDTO, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Overloaded with the next method. Feign treats each overload as a separate method, and the
     * two are told apart by arity and by their path templates.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getEntityWithElementByDirectoryId/{directoryId}/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<MetadataEntityWithElementVO> getEntityWithElementByDirectoryId(@PathVariable Long directoryId, @PathVariable Integer dataCategory,@PathVariable String platCode,@PathVariable String tokenId);

    /**
     * For example, directory 10, versionType 2 and category 1 expand to
     * .../getEntityWithElementByDirectoryId/10/2/1/{platCode}/{tokenId}, one segment longer than
     * the overload above.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getEntityWithElementByDirectoryId/{directoryId}/{versionType}/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<MetadataEntityWithElementVO> getEntityWithElementByDirectoryId(@PathVariable Long directoryId, @PathVariable Integer versionType, @PathVariable Integer dataCategory,@PathVariable String platCode,@PathVariable String tokenId);

    /**
     * The field ids travel in the body, while dataCategory stays in the path beside platCode and
     * tokenId.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/deleteFieldByIds/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Boolean> deleteFieldByIds(@RequestBody List<Long> fieldIds, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId);

    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getEntityWithElementByEntityId/{entityId}/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<MetadataEntityWithElementVO> getEntityWithElementByEntityId(@PathVariable Long entityId,@PathVariable Integer dataCategory,@PathVariable String platCode,@PathVariable String tokenId);

    /**
     * Takes the same arguments as getEntityWithElementByEntityId but targets the
     * getEntityWithVersionChangeByEntityId endpoint.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getEntityWithVersionChangeByEntityId/{entityId}/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<MetadataEntityWithElementVO> getEntityWithVersionChangeByEntityId(@PathVariable Long entityId,@PathVariable Integer dataCategory,@PathVariable String platCode,@PathVariable String tokenId);

    /**
     * Deletion via GET with everything in the path; no body is sent.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/deleteEntityById/{entityId}/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<Boolean> deleteEntityById(@PathVariable Long entityId,@PathVariable Integer dataCategory,@PathVariable String platCode,@PathVariable String tokenId);

    /**
     * Batch read of fields, with ids in the body and category in the path, mirroring
     * deleteFieldByIds.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getFieldWithElementByIds/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<MetadataFieldWithElementVO>> getFieldWithElementByIds(@RequestBody List<Long> fieldIds,@PathVariable Integer dataCategory,@PathVariable String platCode,@PathVariable String tokenId);

    /**
     * The Java name getMetadataClassInfo maps to the getMetadataClassInfoByCategoryCode endpoint.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataClassInfoByCategoryCode/{categoryCode}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<List<MetadataClasssVO>> getMetadataClassInfo(@PathVariable String categoryCode,@PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Saves a batch and returns the saved fields as views, in contrast to the Boolean reply of
     * saveMetadataValueEntityField.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/saveFields/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<MetadataFieldWithElementVO>> saveFields(@RequestBody BatchSaveMetadataValueFieldDTO batchSaveMetadataValueField, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Removes fields by owning entity id through a GET, whereas deleteFieldByIds posts explicit
     * field ids.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/deleteFieldByEntityId/{entityId}/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<Boolean> deleteFieldByEntityId(@PathVariable Long entityId,@PathVariable Integer dataCategory,@PathVariable String platCode,@PathVariable String tokenId);

    /**
     * Tag endpoints live under the tab path segment, so each tag call's URL uses /tab/. The query
     * DTO rides in the body.
     */
    @RequestMapping(value = "/mispt-dc-standard/tab/getTagDataViewDataIds/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<TagDataViewVO>> getTagDataViewDataIds(@RequestBody GetTagDataViewDataIdsQueyDTO queyCondition, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Reuses DCQueryModelDTO, the same query body type as getMetadataValueEntityField.
     */
    @RequestMapping(value = "/mispt-dc-standard/tab/selectTagDataRelationVOByQueryCondition/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<TagDataRelationVO>> selectTagDataRelationVOByQueryCondition(@RequestBody DCQueryModelDTO queryModelDTO, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Mixes an explicitly named objId with unnamed platCode and tokenId, which bind by their Java
     * parameter names.
     */
    @RequestMapping(value = "/mispt-dc-standard/tab/deleteTagDataRelation/{objId}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<Boolean> deleteTagDataRelation(@PathVariable("objId") Long objId,@PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Returns the saved tag as a TagVO.
     */
    @RequestMapping(value = "/mispt-dc-standard/tab/saveTab/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<TagVO> saveTab(@RequestBody SaveTabDTO saveTabDTO,@PathVariable String platCode,@PathVariable String tokenId);

    /**
     * Posts a ListDeleteModelDTO, the same condition type used by getRuleConfigsByListCondition,
     * with entity and category in the path.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getFieldWithElementBySelect/{entityId}/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<MetadataItemAndValueVO> getFieldWithElementBySelect(@RequestBody ListDeleteModelDTO listDeleteModelDTO, @PathVariable Long entityId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId);

    @ApiOperation("修改实体资源名称/专题库名称")
    @RequestMapping(value = "/updateTagDataRelation/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Boolean> updateTagDataRelation(@RequestBody UpdateTagMsg updateTagMsg, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Criteria are sent as a free-form Map<String,String> body, so the key names form a contract
     * with the service that the compiler cannot check.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getFieldsByDataItemId/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<DataItemUsedVO>> getFieldsByDataItemId(@RequestBody Map<String,String> resMap, @PathVariable String platCode, @PathVariable String tokenId);


    /**
     * Returns a map with Long keys and Long values; which id is the key and which is the value is
     * decided by the service.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getEntityIdsByDirectoryIds/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Map<Long, Long>> getEntityIdsByDirectoryIds(@RequestBody List<Long> directoryId, @PathVariable Integer dataCategory,@PathVariable String platCode,@PathVariable String tokenId);

    /**
     * The value type is a raw Map, so entries come back without compile-time types and callers
     * must cast what they read from them.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getEntityWithDirIdByDirectoryIds/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Map<Long, Map>> getEntityWithDirIdByDirectoryIds(@RequestBody List<Long> directoryIds, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Takes dataId as a String, unlike deleteTagDataRelation, which takes a Long objId. Both
     * delete through a GET.
     */
    @RequestMapping(value = "/mispt-dc-standard/tab/deleteTagDataRelationByDataId/{dataId}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<Boolean> deleteTagDataRelationByDataId(@PathVariable("dataId") String dataId, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    /**
     * Sends the application codes in the request body and receives a map from Long to String.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getApplyDirectoryIds/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<Map<Long, String>> getApplyDirectoryIds(@RequestBody List<String> applyCodes,@PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Same shape as getEntityIdsByDirectoryIds, but with entity ids in the body instead.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getDirectoryIdsByEntityIds/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Map<Long, Long>> getDirectoryIdsByEntityIds(@RequestBody List<Long> entityIds, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId);

    @RequestMapping(value = "/mispt-dc-standard/standardEntity/getDirIdByUseType/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<Long>> getDirIdByUseType(@PathVariable String platCode, @PathVariable String tokenId, @RequestBody GetDirByUseTypeDTO directoryIds);

    /**
     * Draft contents are saved as one list, and the single Boolean reply covers the whole batch.
     */
    @RequestMapping(value = "/mispt-dc-standard/version/saveVersionDraftContent/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Boolean> saveVersionDraftContent(@PathVariable String platCode, @PathVariable String tokenId, @RequestBody List<SaveVersionContentDTO> list);

    /**
     * The body parameter is named fieldIds while the endpoint says business ids. Only the Long
     * values matter on the wire, and the reply maps Long keys to FieldDefaultPropertyDTO.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getFieldDefaultPropertyByBusinessIds/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Map<Long, FieldDefaultPropertyDTO>> getFieldDefaultPropertyByBusinessIds(@RequestBody List<Long> fieldIds, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId);

    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getBusinessIdsByDirectoryIds/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Map<Long, Long>> getBusinessIdsByDirectoryIds(@RequestBody List<Long> directoryIds, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId);
    /**
     * Counterpart to saveVersionDraftContent that deletes by version content ids posted in the
     * body.
     */
    @RequestMapping(value = "/mispt-dc-standard/version/delVersionDraftContent/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Boolean> delVersionDraftContent(@PathVariable String platCode, @PathVariable String tokenId, @RequestBody List<Long> versionContentIds);

    /**
     * Returns the saved properties as one MetadataPropertyVO list for the whole batch.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/saveDataFieldMetadataProperty/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<MetadataPropertyVO>> saveDataFieldMetadataProperty(@RequestBody List<SaveMetadataPropertyDTO> saveMetadataPropertyDTOList, @PathVariable String platCode, @PathVariable String tokenId);
    /**
     * Uses the core QueryModelDTO rather than the DCQueryModelDTO used by the field queries.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataElementConfigList/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<MetadataElementConfigVO>> getMetadataElementConfigList(@RequestBody QueryModelDTO queryDTO, @PathVariable String platCode, @PathVariable String tokenId);
    /**
     * entityId is a String here, while every other parameter named entityId in this client is
     * Long. The URL text is the same for the same number.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadata/getMetadataPropertyByEntityId/{entityId}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<MetadataPropertyVO>> getMetadataPropertyByEntityId(@PathVariable String entityId, @PathVariable String platCode, @PathVariable String tokenId);
    /**
     * Count endpoint; the boxed Integer needs the same null care as getDataItemCount.
     */
    @RequestMapping(value = "/mispt-dc-standard/codeTable/getCodeTableCount/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<Integer> getCodeTableCount(@PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getAllFieldCount/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<Integer> getAllFieldCount(@PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Returns one Integer for the whole list of entity ids, not a count per id.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getFieldCountByEntityIds/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Integer> getFieldCountByEntityIds(@RequestBody List<Long> entityIds, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * The path order is entityId, directoryId, useType, dataCategory, while the Java parameters
     * put dataCategory before useType. Binding is by name, so dataCategory 1 and useType 3 still
     * give .../{entityId}/{directoryId}/3/1/..., but swapping the two argument values at a call
     * site silently swaps the segments.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getAllMetadataItems/{entityId}/{directoryId}/{useType}/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<List<MetadataItemVO>> getAllMetadataItems(@PathVariable Long entityId, @PathVariable Long directoryId, @PathVariable Integer dataCategory, @PathVariable Integer useType, @PathVariable String platCode, @PathVariable String tokenId);

    @RequestMapping(value = "/mispt-dc-standard/version/getVersionContentVOList/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<VersionContentVO>> getVersionContentVOList(@RequestBody QueryModelDTO queryModelDTO, @PathVariable String platCode, @PathVariable String tokenId);
    /**
     * platCode and tokenId come first in the Java signature but last in the URL. The template
     * decides placement, so dataCategory 2 lands right after getEntityPublishType, as in
     * .../getEntityPublishType/2/{platCode}/{tokenId}.
     */
    @RequestMapping(value = "/mispt-dc-standard/standardEntity/getEntityPublishType/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<EntityPublishType>> getEntityPublishType(@PathVariable String platCode, @PathVariable String tokenId, @PathVariable Integer dataCategory, @RequestBody List<Long> entityIds);
    /**
     * Same argument layout as getEntityPublishType; the reply maps Long keys to Long values for
     * the posted directory ids.
     */
    @RequestMapping(value = "/mispt-dc-standard/standardEntity/getAllowImportDirs/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Map<Long,Long>> getAllowImportDirs(@PathVariable String platCode, @PathVariable String tokenId, @PathVariable Integer dataCategory, @RequestBody List<Long> directoryIds);
    /**
     * Unlike getFieldWithElementByIds, this lists fields by owning entity through a GET with no
     * body.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getFieldsByEntityId/{entityId}/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<List<MetadataFieldWithElementVO>> getFieldsByEntityId(@PathVariable Long entityId, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * Takes a list of import DTOs but returns a single MetadataEntityWithElementVO, so the reply
     * does not describe each imported entity separately.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/importStandardDataEntitiesWithLimitedMetadataProcessing/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<MetadataEntityWithElementVO> importStandardDataEntitiesWithLimitedMetadataProcessing(@RequestBody List<ImportMedataEntityDTO> importMedataEntityDTOList, @PathVariable String platCode, @PathVariable String tokenId);
    /**
     * Looks up version content by data item ids posted in the body.
     */
    @RequestMapping(value = "/mispt-dc-standard/version/getVersionContentByDataItemIds/{platCode}/{tokenId}",method = RequestMethod.POST)
    ResultEntity<List<VersionContentVO>> getVersionContentByDataItemIds(@PathVariable String platCode, @PathVariable String tokenId, @RequestBody List<Long> dataItemIds);

    /**
     * The URL has no platCode segment, only dataCategory and tokenId. Any plat code the service
     * needs has to be inside the GetEntityByDataSourceIdDTO body.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getEntityBasicInfoListByPlatAndDataSourceId/{dataCategory}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<MetadataEntityBasicInfoVO>> getEntityBasicInfoListByPlatAndDataSourceId(@RequestBody GetEntityByDataSourceIdDTO resourceDTO, @PathVariable Integer dataCategory, @PathVariable String tokenId);

    /**
     * Only tokenId is in the path. The body parameter is named entityIds but is a
     * GetDataIdListDTO.
     */
    @RequestMapping(value = "/mispt-dc-standard/tab/getDataIdsByTagIds/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<String>> getDataIdsByTagIds(@RequestBody GetDataIdListDTO entityIds,@PathVariable("tokenId") String tokenId);

    /**
     * Posts a TagDTO and gets the ids back as strings.
     */
    @RequestMapping(value = "/mispt-dc-standard/tab/getTagIds/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<List<String>> getTagIds(@RequestBody TagDTO entityTag, @PathVariable("platCode") String platCode,@PathVariable("tokenId") String tokenId);

    /**
     * Overloaded with the next method, which adds a {getAiTag} segment before platCode. The two
     * map to distinct path templates.
     */
    @RequestMapping(value = "/mispt-dc-standard/tab/getAllTagNames/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<Map<Long,String>> getAllTagNames(@PathVariable("platCode") String platCode, @PathVariable("tokenId")String tokenId);

    /**
     * getAiTag is second in the Java signature but first in the URL. For example, getAiTag 1 gives
     * .../getAllTagNames/1/{platCode}/{tokenId}.
     */
    @RequestMapping(value = "/mispt-dc-standard/tab/getAllTagNames/{getAiTag}/{platCode}/{tokenId}", method = RequestMethod.GET)
     ResultEntity<Map<Long,String>> getAllTagNames(@PathVariable("platCode") String platCode,@PathVariable("getAiTag") Integer getAiTag, @PathVariable("tokenId")String tokenId);

    /**
     * The reply is an untyped Map<String,Object>, so callers cast each value to the type they
     * expect.
     */
    @RequestMapping(value = "/mispt-dc-standard/tab/saveTagDataRelation/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Map<String,Object>> saveTagDataRelation(@RequestBody SaveTagDataRelationDTO tagDataRelation, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);


    /**
     * Looks up an entity by its code text, with dataCategory in the path beside it.
     */
    @RequestMapping(value = "/mispt-dc-standard/metadataEntity/getEntityByEntityCode/{entityCode}/{dataCategory}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<MetadataEntityWithElementVO> getEntityByEntityCode(@PathVariable String entityCode, @PathVariable Integer dataCategory, @PathVariable String platCode, @PathVariable String tokenId);


    /**
     * The Java parameter objId binds to the {dataId} segment through its annotation value. The
     * reply maps string keys to lists of strings.
     */
    @RequestMapping(value = "/mispt-dc-standard/tab/getTabsByDataId/{dataId}/{useType}/{platCode}/{tokenId}", method = RequestMethod.GET)
    ResultEntity<Map<String, List<String>>> getTabsByDataId(@PathVariable("dataId") String objId, @PathVariable("useType") Integer useType,@PathVariable("platCode") String platCode,@PathVariable("tokenId") String tokenId);

    /**
     * Merging is a single POST of MergeTagDTO with a Boolean reply.
     */
    @RequestMapping(value = "/mispt-dc-standard/tab/mergeTags/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Boolean> mergeTags(@RequestBody MergeTagDTO mergeTag, @PathVariable String platCode, @PathVariable String tokenId);

    /**
     * The Java name getFieldRelationPageConfig maps to the ByType endpoint. The reply is keyed by
     * Integer, the same element type as the posted list.
     */
    @RequestMapping(value = "/mispt-dc-standard/fieldPageConfig/getFieldRelationPageConfigByType/{platCode}/{tokenId}", method = RequestMethod.POST)
    ResultEntity<Map<Integer, List<SystemFieldRelationPageConfigVO>>> getFieldRelationPageConfig(@RequestBody List<Integer> type, @PathVariable("platCode") String platCode, @PathVariable("tokenId") String tokenId);

}
