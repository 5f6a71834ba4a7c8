/*
 * Moves directory and entity metadata between per-platform local DAOs and a remote data-standard
 * service. Directory queries and updates go to DAOs obtained from ServiceUtil. The resource
 * category uses IResourcesDao and the other categories use IMetadataDao; some methods choose
 * explicitly and others pass both lookups to ResAndDataUtil. Entity and field (info item) metadata
 * travels through DataStandardClient as lists of named elements such as lzdc_sys_entity_name.
 * Paired converters map those elements onto ResAndDataEntityDTO or MetadataEntityInfoItemPO
 * properties and back. Every method is static and uses two client references that Spring injects
 * through instance setters, so the bean must exist before any client-backed call runs.
 */
package com.prirera.data.resource.manager.metadata;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.standard.metadata.BatchSaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.CheckEntityTableNameExistDTO;
import com.prirera.data.center.entity.dto.standard.metadata.EntityDefaultPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataItemElementDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.dto.standard.tag.GetTagDataViewDataIdsQueyDTO;
import com.prirera.data.center.entity.dto.standard.tag.TagDTO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.data.center.entity.vo.standard.tag.TagDataViewVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.dao.resources.IResourcesDao;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.resources.ResDirectoryPO;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.log.CommonLogHelper;
import com.prirera.dcbase.util.DataCategoryUtil;
import com.prirera.dcbase.util.ResAndDataUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.WorkerId;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring creates one instance of this component. As a bean its only job is to receive the two
 * clients through the setters below; callers then use the static methods directly without holding
 * the instance.
 */
@Component
public class MetadataManager {
    /**
     * Static, so the static methods can reach the standard service. It stays null until Spring
     * calls setDataStandardClient, so any client-backed static call made before the context has
     * created this bean fails with NullPointerException.
     */
    private static DataStandardClient DATA_STANDARD_CLIENT;

    /**
     * Read only by the Apply branch of the four-argument selectDirectoryByDirectoryId. Like the
     * standard client, it is null until setDataApplyClient runs.
     */
    private static DataApplyClient DATA_APPLY_CLIENT;

    public MetadataManager() {
    }

    @Autowired
    public void setDataStandardClient(DataStandardClient dataStandardClient) {
        DATA_STANDARD_CLIENT = dataStandardClient;
    }

    /**
     * Same pattern as setDataStandardClient: the injected apply client is stored statically for
     * the static lookup below.
     */
    @Autowired
    public void setDataApplyClient(DataApplyClient dataApplyClient) {
        DATA_APPLY_CLIENT = dataApplyClient;
    }

    /**
     * Looks up one directory. Data-category directories on the "Apply" platform are fetched
     * remotely from the apply service with the caller's token, and the result is logged as JSON,
     * or as "null" when absent. Every other combination falls through to the same local DAO lookup
     * as the three-argument overload.
     */
    public static ResAndDataDirectoryDTO selectDirectoryByDirectoryId(Long directoryId, String platCode, Integer dataCategory, String tokenId) {
        // 应用数据直接调用apply接口获取
        if (DCConst.DataResourceCategory.DATA.equals(dataCategory) && "Apply".equals(platCode)) {
            // getObj() is read straight from the client result, so the apply call must return a
            // result object even when no directory exists.
            ResAndDataDirectoryDTO resAndDataDirectoryDTO = DATA_APPLY_CLIENT.selectDirectoryInfoById(directoryId, tokenId).getObj();
            CommonLogHelper.consoleInfo("根据目录id" + directoryId+ "查询到应用平台目录信息:" + (resAndDataDirectoryDTO != null ? JSON.toJSONString(resAndDataDirectoryDTO):"null"), DCConst.ServerClientType.RESOURCE);
            return resAndDataDirectoryDTO;
        }
        // ResAndDataUtil.simpleGet receives the category, one lookup against IResourcesDao and one
        // against IMetadataDao for the platform, and a ResAndDataDirectoryDTO constructor for the
        // result. Each lookup is a lambda, so a DAO is fetched only if the utility invokes it.
        return ResAndDataUtil.simpleGet(dataCategory,
                () -> ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectDirectoryByDirectoryId(directoryId),
                () -> ServiceUtil.getMetadataDao(platCode,IMetadataDao.class).selectDirectoryByDirectoryId(directoryId),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * Same local lookup as the token overload but with no Apply-platform branch, so this overload
     * never calls the apply service, whatever the platform code.
     */
    public static ResAndDataDirectoryDTO selectDirectoryByDirectoryId(Long directoryId, String platCode, Integer dataCategory) {
        return ResAndDataUtil.simpleGet(dataCategory,
                () -> ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectDirectoryByDirectoryId(directoryId),
                () -> ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectDirectoryByDirectoryId(directoryId),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * Forwards the name filter and the id list unchanged to the DAO query of the same name on each
     * side, with results built as ResAndDataDirectoryDTO.
     */
    public static List<ResAndDataDirectoryDTO> selectRecursionParentDirectoryByNameAndDirIds(String directoryName, List<Long> dirIds, String platCode,
                                                                                   Integer dataCategory) {
        return ResAndDataUtil.simpleGetList(dataCategory,
                () -> ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectRecursionParentDirectoryByNameAndDirIds(directoryName, dirIds),
                () -> ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectRecursionParentDirectoryByNameAndDirIds(directoryName, dirIds),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * Forwards directoryType unchanged to selectDirectoryByType on both DAOs and returns the rows
     * as DTOs.
     */
    public static List<ResAndDataDirectoryDTO> selectDirectoryByType(Integer directoryType, String platCode, Integer dataCategory) {
        return ResAndDataUtil.simpleGetList(dataCategory,
                () -> ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectDirectoryByType(directoryType),
                () -> ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectDirectoryByType(directoryType),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * Forwards the id list unchanged to getParentDirectoriesByDirIds on both DAOs. The platform
     * code decides which DAO instance ServiceUtil hands back.
     */
    public static List<ResAndDataDirectoryDTO> getParentDirectoriesByDirIds(List<Long> ids, String platCode, Integer dataCategory) {
        return ResAndDataUtil.simpleGetList(dataCategory,
                () -> ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getParentDirectoriesByDirIds(ids),
                () -> ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getParentDirectoriesByDirIds(ids),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * Loads the entity attached to a directory from the standard service. A null versionType uses
     * the client overload without a version; otherwise the version type is passed through. Returns
     * null when the service gives no entity or an entity without an id. Element values are
     * converted first; then entityId, directoryId and businessId are taken from the wrapper, so
     * they override any lzdc_sys_id or lzdc_sys_directory_id element.
     */
    public static ResAndDataEntityDTO selectIsMasterMetadataEntityByDirectoryId(Long directoryId, Integer dataCategory, String platCode, String tokenId, Integer versionType) {
        MetadataEntityWithElementVO metadataEntityWithElementVO = null;
        if (versionType == null) {
            metadataEntityWithElementVO = DATA_STANDARD_CLIENT.getEntityWithElementByDirectoryId(directoryId, dataCategory, platCode,tokenId).getObj();
        } else {
            metadataEntityWithElementVO = DATA_STANDARD_CLIENT.getEntityWithElementByDirectoryId(directoryId, versionType, dataCategory, platCode, tokenId).getObj();
        }
        if (metadataEntityWithElementVO == null || metadataEntityWithElementVO.getId() == null) {
            return null;
        }
        ResAndDataEntityDTO resAndDataEntityDTO = convertToResAndDataEntityDTO(metadataEntityWithElementVO.getMetadata());
        resAndDataEntityDTO.setEntityId(metadataEntityWithElementVO.getId());
        resAndDataEntityDTO.setDirectoryId(metadataEntityWithElementVO.getDirectoryId());
        resAndDataEntityDTO.setBusinessId(metadataEntityWithElementVO.getBusinessId());
        return resAndDataEntityDTO;
    }

    /**
     * Behaves exactly like the five-argument overload called with a null versionType. The null
     * check, the conversion and the wrapper overrides are the same.
     */
    public static ResAndDataEntityDTO selectIsMasterMetadataEntityByDirectoryId(Long directoryId, Integer dataCategory, String platCode,String tokenId) {
        MetadataEntityWithElementVO metadataEntityWithElementVO = DATA_STANDARD_CLIENT.getEntityWithElementByDirectoryId(directoryId, dataCategory, platCode,tokenId).getObj();
        if (metadataEntityWithElementVO == null || metadataEntityWithElementVO.getId() == null) {
            return null;
        }
        ResAndDataEntityDTO resAndDataEntityDTO = convertToResAndDataEntityDTO(metadataEntityWithElementVO.getMetadata());
        resAndDataEntityDTO.setEntityId(metadataEntityWithElementVO.getId());
        resAndDataEntityDTO.setDirectoryId(metadataEntityWithElementVO.getDirectoryId());
        resAndDataEntityDTO.setBusinessId(metadataEntityWithElementVO.getBusinessId());
        return resAndDataEntityDTO;
    }

    /**
     * Same conversion and null rule as the directory lookups, but the service finds the entity by
     * its code. The entity id, directory id and business id again come from the wrapper rather
     * than from the elements.
     */
    public static ResAndDataEntityDTO selectIsMasterMetadataEntityByEntityCode(String entityCode, Integer dataCategory, String platCode,String tokenId) {
        MetadataEntityWithElementVO metadataEntityWithElementVO = DATA_STANDARD_CLIENT.getEntityByEntityCode(entityCode, dataCategory, platCode, tokenId).getObj();
        if (metadataEntityWithElementVO == null || metadataEntityWithElementVO.getId() == null) {
            return null;
        }
        ResAndDataEntityDTO resAndDataEntityDTO = convertToResAndDataEntityDTO(metadataEntityWithElementVO.getMetadata());
        resAndDataEntityDTO.setEntityId(metadataEntityWithElementVO.getId());
        resAndDataEntityDTO.setDirectoryId(metadataEntityWithElementVO.getDirectoryId());
        resAndDataEntityDTO.setBusinessId(metadataEntityWithElementVO.getBusinessId());
        return resAndDataEntityDTO;
    }

    /**
     * Returns the DAO's int result directly. Only the resource category uses IResourcesDao; every
     * other category, data and apply included, goes to IMetadataDao.
     */
    public static int checkExistsDirectory(Map<String, Object> param, String platCode, Integer dataCategory) {
        if (DCConst.DataResourceCategory.RES.equals(dataCategory)) {
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).checkExistsDirectory(param);
        }
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).checkExistsDirectory(param);
    }

    /**
     * Returns the matching directory rows rather than a number. The parameter map is forwarded
     * unchanged to checkExistsDirectoryCode on both DAOs.
     */
    public static List<ResAndDataDirectoryDTO> checkExistsDirectoryCode(Map<String, Object> param, String platCode,
                                                            Integer dataCategory) {
        return ResAndDataUtil.simpleGetList(dataCategory,
                () -> ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).checkExistsDirectoryCode(param),
                () -> ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).checkExistsDirectoryCode(param),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * BeanUtils.copyProperties copies only readable and writable properties whose names match and
     * whose types are assignable. Any DTO property without a counterpart on ResDirectoryPO or
     * MetadataDirectoryPO is dropped before the update. The DAO's Integer result is returned as
     * is.
     */
    public static Integer updateMetadataDirectory(ResAndDataDirectoryDTO resAndDataDirectoryDTO, String platCode,
                                                  Integer dataCategory) {
        if (DCConst.DataResourceCategory.RES.equals(dataCategory)) {
            ResDirectoryPO metadataDirectory = new ResDirectoryPO();
            BeanUtils.copyProperties(resAndDataDirectoryDTO, metadataDirectory);
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).updateMetadataDirectory(metadataDirectory);
        }
        MetadataDirectoryPO metadataDirectory = new MetadataDirectoryPO();
        BeanUtils.copyProperties(resAndDataDirectoryDTO, metadataDirectory);
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).updateMetadataDirectory(metadataDirectory);
    }

    /**
     * Mirrors updateMetadataDirectory but inserts and returns nothing. The PO is a local copy, so
     * any value the DAO writes into it during the insert is not copied back into
     * resAndDataDirectoryDTO.
     */
    public static void insertMetadataDirectory(ResAndDataDirectoryDTO resAndDataDirectoryDTO, String platCode,
                                               Integer dataCategory) {
        if (DCConst.DataResourceCategory.RES.equals(dataCategory)) {
            ResDirectoryPO metadataDirectory = new ResDirectoryPO();
            BeanUtils.copyProperties(resAndDataDirectoryDTO, metadataDirectory);
            ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).insertMetadataDirectory(metadataDirectory);
        } else {
            MetadataDirectoryPO metadataDirectory = new MetadataDirectoryPO();
            BeanUtils.copyProperties(resAndDataDirectoryDTO, metadataDirectory);
            ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).insertMetadataDirectory(metadataDirectory);
        }
    }

    /**
     * The platform code and token travel twice: inside the request body and as call arguments to
     * the client. The service's Boolean is returned without interpretation.
     */
    public static Boolean checkEntityTableNameExist(String entityTableName, String platCode, Integer dataCategory, String tokenId) {
        CheckEntityTableNameExistDTO checkEntityTableNameExistDTO = new CheckEntityTableNameExistDTO();
        checkEntityTableNameExistDTO.setEntityTableName(entityTableName);
        checkEntityTableNameExistDTO.setPlatCode(platCode);
        checkEntityTableNameExistDTO.setTokenId(tokenId);
        checkEntityTableNameExistDTO.setDataCategory(dataCategory);
        Boolean checkEntityTableNameExist = DATA_STANDARD_CLIENT.checkEntityTableNameExist(checkEntityTableNameExistDTO, platCode, tokenId).getObj();
        return checkEntityTableNameExist;
    }

    /**
     * Creates or updates an entity through the standard service. It fetches the common element
     * template for the category's entity code, fills it from resAndDataEntityDTO, and saves it
     * with the directory, id and business id as default properties. The returned element list is
     * converted back. Only entityId and directoryId are then copied from the response wrapper onto
     * the result.
     */
    public static ResAndDataEntityDTO saveCommonMetadataEntity(ResAndDataEntityDTO resAndDataEntityDTO, String platCode, Integer dataCategory, String tokenId) {
        // getCategoryCode combines the data category with the ENTITY use type. The resulting code
        // selects which element template the service returns.
        List<MetadataItemVO> metadataItemVOList = DATA_STANDARD_CLIENT.getCommonElementConfig(DataCategoryUtil.getCategoryCode(dataCategory, DCConst.DataResourceUseType.ENTITY), platCode, tokenId).getObj();
        SaveMetadataValueEntityDTO saveMetadataValueEntityDTO = new SaveMetadataValueEntityDTO();
        EntityDefaultPropertyDTO entity = new EntityDefaultPropertyDTO();
        List<SaveMetadataItemElementDTO> items = new ArrayList<>();
        saveMetadataValueEntityDTO.setDataCategory(dataCategory);
        entity.setDirectoryId(resAndDataEntityDTO.getDirectoryId());
        // The entity is attached to the request before its id and business id are set. Because the
        // same object is referenced, those later setters still reach the request.
        saveMetadataValueEntityDTO.setEntity(entity);
        entity.setId(resAndDataEntityDTO.getEntityId());
        entity.setBusinessId(resAndDataEntityDTO.getBusinessId());
        // Replaces the empty list created above. Only the element names handled in
        // processMetadataEntityItems survive into the save request.
        items = processMetadataEntityItems(metadataItemVOList, resAndDataEntityDTO);
        saveMetadataValueEntityDTO.setItems(items);
        // The saved entity returned by the service must be non-null, because its element list and
        // id are read immediately.
        MetadataEntityWithElementVO metadataEntityWithElementVO = DATA_STANDARD_CLIENT.saveEntity(saveMetadataValueEntityDTO, platCode, tokenId).getObj();
        ResAndDataEntityDTO newResAndDataEntityDTO = convertToResAndDataEntityDTO(metadataEntityWithElementVO.getMetadata());
        newResAndDataEntityDTO.setEntityId(metadataEntityWithElementVO.getId());
        newResAndDataEntityDTO.setDirectoryId(metadataEntityWithElementVO.getDirectoryId());
        return newResAndDataEntityDTO;
    }

    /**
     * Fills the template items in place from the entity DTO and returns copies of the filled ones,
     * so the caller's template objects are changed too. Each template item needs a non-null
     * element name, since a switch on a null String throws NullPointerException. Names without a
     * case hit continue and are left out: a template of ten elements with four listed names yields
     * four items. A null dataSourceId or refBizEntityId leaves the template's value untouched
     * rather than clearing it.
     */
    public static List<SaveMetadataItemElementDTO> processMetadataEntityItems(List<MetadataItemVO> metadataItemVOList, ResAndDataEntityDTO resAndDataEntityDTO) {
        List<SaveMetadataItemElementDTO> items = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (!CollectionUtils.isEmpty(metadataItemVOList)) {
            for (MetadataItemVO metadataItemVO : metadataItemVOList) {
                switch (metadataItemVO.getElementName()) {
                    case "lzdc_sys_entity_name":
                        metadataItemVO.setElementValue(resAndDataEntityDTO.getEntityName());
                        break;
                    case "lzdc_sys_entity_code":
                        metadataItemVO.setElementValue(resAndDataEntityDTO.getEntityCode());
                        break;
                    case "lzdc_sys_database":
                        // The data source id is stored as text, for example 15 becomes "15". A
                        // null keeps whatever value the template already held.
                        if (resAndDataEntityDTO.getDataSourceId() != null) {
                            metadataItemVO.setElementValue(resAndDataEntityDTO.getDataSourceId().toString());
                        }
                        break;
                    case "lzdc_sys_physical_table_name":
                        metadataItemVO.setElementValue(resAndDataEntityDTO.getEntityTableName());
                        break;
                    case "lzdc_sys_entity_description":
                        metadataItemVO.setElementValue(resAndDataEntityDTO.getDescription());
                        break;
                    case "lzdc_sys_entity_res_tag":
                        // The tag JSON is rebuilt from the tag service only when updateTagName is
                        // empty. Otherwise the supplied tag value is kept.
                        metadataItemVO.setElementValue(buildEntityResTag(resAndDataEntityDTO.getEntityResTag(), resAndDataEntityDTO));
                        break;
                    case "lzdc_sys_expand1":
                        metadataItemVO.setElementValue(resAndDataEntityDTO.getExpand1());
                        break;
                    case "lzdc_sys_expand7":
                        metadataItemVO.setElementValue(resAndDataEntityDTO.getExpand7());
                        break;
                    case "lzdc_sys_expand8":
                        metadataItemVO.setElementValue(resAndDataEntityDTO.getExpand8());
                        break;
                    case "lzdc_sys_ref_biz_entity_id":
                        if (resAndDataEntityDTO.getRefBizEntityId() != null) {
                            metadataItemVO.setElementValue(resAndDataEntityDTO.getRefBizEntityId().toString());
                        }
                        break;
                    // continue skips the copy below, which is why unlisted elements never reach
                    // the returned list.
                    default:
                        continue;
                }
                // copyProperties moves every same-named property of the filled template item into
                // the save DTO. The template item itself keeps the value assigned above.
                SaveMetadataItemElementDTO saveMetadataItemElementDTO = new SaveMetadataItemElementDTO();
                BeanUtils.copyProperties(metadataItemVO, saveMetadataItemElementDTO);
                items.add(saveMetadataItemElementDTO);
            }
        }
        return items;
    }

    /**
     * 未指定更新标签名时，查询实体的标签并转为json
     */
    private static String buildEntityResTag(String elementValue, ResAndDataEntityDTO resAndDataEntityDTO) {
        // Returns the supplied value when updateTagName is set, and also when serialization fails. The tag
        // lookup always uses platform code "Standard" and token "0", whatever platform the caller
        // is on.
        String tagStr = elementValue;
        // Spring's StringUtils.isEmpty treats both null and "" as empty, so either one triggers
        // the rebuild from the tag service.
        if (StringUtils.isEmpty(resAndDataEntityDTO.getUpdateTagName())) {
            // Queries the tag view for this single entity. The entity id is turned into a string
            // and is the only data id in the list; a null entity id becomes the text "null".
            GetTagDataViewDataIdsQueyDTO getTagDataViewDataIdsQueyDTO = new GetTagDataViewDataIdsQueyDTO();
            List<String> dataIds = new ArrayList<>();
            dataIds.add(String.valueOf(resAndDataEntityDTO.getEntityId()));
            getTagDataViewDataIdsQueyDTO.setDataIdList(dataIds);
            List<TagDataViewVO> tagDataViewVOS = DATA_STANDARD_CLIENT.getTagDataViewDataIds(getTagDataViewDataIdsQueyDTO, "Standard", "0").getObj();
            // Each tag view row is copied into a TagDTO. The name is then set explicitly from
            // tagName, because copyProperties only matches same-named properties and the view
            // exposes the name as tagName.
            List<TagDTO> tagDTOList = tagDataViewVOS.stream().map(tagDataViewVO -> {
                TagDTO tagDTO = new TagDTO();
                BeanUtils.copyProperties(tagDataViewVO, tagDTO);
                tagDTO.setName(tagDataViewVO.getTagName());
                return tagDTO;
            }).collect(Collectors.toList());
            // Jackson writes the list as a JSON array, so an entity with no tags yields "[]" and
            // the supplied value is replaced rather than kept.
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                tagStr = objectMapper.writeValueAsString(tagDTOList);
            } catch (JsonProcessingException e) {
                LogHelper.error("解析json失败，具体信息：" + ExceptionUtil.getStackTraceMsg(e));
            }

        }
        return tagStr;
    }


    /**
     * Builds an entity DTO from named elements; a null or empty list yields a DTO with every
     * property unset. Numeric elements are parsed with Long.parseLong or Integer.valueOf, so a
     * non-numeric value throws NumberFormatException and aborts the whole conversion. Only
     * lzdc_sys_database skips empty strings. lzdc_sys_id and lzdc_sys_directory_id also fail on
     * null, while the ref ids and flags map null to null. Names without a case go to
     * reflectExpandField.
     */
    public static ResAndDataEntityDTO convertToResAndDataEntityDTO(List<MetadataItemVO> metadataItemVOList) {
        ResAndDataEntityDTO resAndDataEntityDTO = new ResAndDataEntityDTO();
        if (!CollectionUtils.isEmpty(metadataItemVOList)) {
            for (MetadataItemVO metadataItemVO : metadataItemVOList) {
                String elementName = metadataItemVO.getElementName();
                String elementValue = metadataItemVO.getElementValue();

                // Every element needs a non-null name, because a switch on a null String throws
                // NullPointerException before any case is tried.
                switch (elementName) {
                    case "lzdc_sys_id":
                        resAndDataEntityDTO.setEntityId(Long.parseLong(elementValue));
                        break;
                    case "lzdc_sys_directory_id":
                        resAndDataEntityDTO.setDirectoryId(Long.parseLong(elementValue));
                        break;
                    case "lzdc_sys_entity_name":
                        resAndDataEntityDTO.setEntityName(elementValue);
                        break;
                    case "lzdc_sys_entity_code":
                        resAndDataEntityDTO.setEntityCode(elementValue);
                        break;
                    case "lzdc_sys_database":
                        // Both null and "" leave dataSourceId unset, so an entity saved without a
                        // data source converts cleanly.
                        if (elementValue != null && !elementValue.isEmpty()) {
                            Long dataSourceId = Long.parseLong(elementValue);
                            resAndDataEntityDTO.setDataSourceId(dataSourceId);
                        }
                        break;
                    case "lzdc_sys_physical_table_name":
                        resAndDataEntityDTO.setEntityTableName(elementValue);
                        break;
                    case "lzdc_sys_entity_description":
                        resAndDataEntityDTO.setDescription(elementValue);
                        break;
                    // Dates must match yyyy-MM-dd HH:mm:ss. A parse failure is logged and
                    // createTime stays unset, so one bad date does not stop the remaining elements
                    // from converting.
                    case "lzdc_sys_create_time":
                        if (elementValue != null) {
                            try {
                                // A new formatter per value means the instance is never shared
                                // between threads, which SimpleDateFormat requires because it is
                                // not thread-safe.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date createTime = sdf.parse(elementValue);
                                resAndDataEntityDTO.setCreateTime(createTime);
                            } catch (Exception e) {
                                LogHelper.error(ExceptionUtil.getStackTraceMsg(e));
                            }

                        }
                        break;
                    // Same format and same log-and-continue handling as the creation time; a bad
                    // value only leaves updateTime unset.
                    case "lzdc_sys_update_time":
                        if (elementValue != null) {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date updateTime = sdf.parse(elementValue);
                                resAndDataEntityDTO.setUpdateTime(updateTime);
                            } catch (Exception e) {
                                LogHelper.error(ExceptionUtil.getStackTraceMsg(e));
                            }
                        }
                        break;
                    case "lzdc_sys_entity_res_tag":
                        resAndDataEntityDTO.setEntityResTag(elementValue);
                        break;
                    case "lzdc_sys_entity_ai_analysis":
                        resAndDataEntityDTO.setEntityAiAnalysis(elementValue);
                        break;
                    case "lzdc_sys_ref_entity_id":
                        // A null value maps to a null id, but "" still reaches Long.parseLong and
                        // throws NumberFormatException.
                        resAndDataEntityDTO.setRefEntityId(elementValue != null ? Long.parseLong(elementValue) : null);
                        break;
                    case "lzdc_sys_ref_biz_entity_id":
                        resAndDataEntityDTO.setRefBizEntityId(elementValue != null ? Long.parseLong(elementValue) : null);
                        break;
                    case "lzdc_sys_ref_entity_version":
                        resAndDataEntityDTO.setRefEntityVersion(elementValue);
                        break;
                    case "lzdc_sys_is_exist_new_version":
                        // Same null rule as the ref ids: null stays null, while "" or non-numeric
                        // text throws NumberFormatException from Integer.valueOf.
                        resAndDataEntityDTO.setIsExistNewVersion(elementValue != null ? Integer.valueOf(elementValue) : null);
                        break;
                    case "lzdc_sys_is_reedit":
                        resAndDataEntityDTO.setIsReedit(elementValue != null ? Integer.valueOf(elementValue) : null);
                        break;
                    default:
                        // Fallback for element names without a case. The result is reassigned, but
                        // reflectExpandField returns the same instance it received.
                        resAndDataEntityDTO = reflectExpandField(resAndDataEntityDTO, resAndDataEntityDTO.getClass().getDeclaredFields(), metadataItemVO);
                }
            }
        }

        return resAndDataEntityDTO;
    }

    /**
     * Sets an expand property by reflection. Names that do not contain "lzdc_sys_expand" return
     * the DTO unchanged; that check is case-sensitive, while the field match below ignores case.
     * Otherwise the declared field whose name, prefixed with "lzdc_sys_", equals the element name
     * is set to the raw string: "lzdc_sys_expand3" matches a field named expand3 if the DTO
     * declares one. getDeclaredFields excludes inherited fields. A non-String field makes set
     * fail, which is logged and leaves the DTO as it was.
     */
    private static ResAndDataEntityDTO reflectExpandField(ResAndDataEntityDTO resAndDataEntityDTO, Field[] fields, MetadataItemVO metadataItemVO) {
        try {
            if (!metadataItemVO.getElementName().contains("lzdc_sys_expand")) {
                return resAndDataEntityDTO;
            }
            Field curField = Arrays.stream(fields).filter(f -> metadataItemVO.getElementName().equalsIgnoreCase("lzdc_sys_" + f.getName()))
                    .findFirst().orElse(null);
            if (curField != null) {
                // setAccessible lets the write succeed even when the field is private.
                curField.setAccessible(true);
                curField.set(resAndDataEntityDTO, metadataItemVO.getElementValue());
            }
            return resAndDataEntityDTO;
        } catch (Exception ex) {
            CommonLogHelper.consoleError("反射解析系统内置元数据数据失败", ExceptionUtil.getStackTraceMsg(ex), DCConst.ServerClientType.RESOURCE);
            return resAndDataEntityDTO;
        }
    }

    /**
     * Here the directory id is a String rather than a Long. It is forwarded unchanged to both DAO
     * queries, together with specialDatabaseId.
     */
    public static List<ResAndDataDirectoryDTO> selectAllDirectoryById(String directoryId, Integer dataCategory, String platCode, Long specialDatabaseId){
        return ResAndDataUtil.simpleGetList(dataCategory,
                () ->ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectAllDirectoryById(directoryId, specialDatabaseId),
                () ->ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectAllDirectoryById(directoryId, specialDatabaseId),
                ResAndDataDirectoryDTO::new);
    };

    /**
     * Forwards the directory id to getParentDirectoryByDirectoryId on both DAOs and returns the
     * rows as DTOs.
     */
    public static List<ResAndDataDirectoryDTO> getParentDirectoryByDirectoryId(Long directoryId, Integer dataCategory, String platCode) {
        return ResAndDataUtil.simpleGetList(dataCategory,
                () ->ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getParentDirectoryByDirectoryId(directoryId),
                () ->ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getParentDirectoryByDirectoryId(directoryId),
                ResAndDataDirectoryDTO::new);
    };

    /**
     * Passes the id list, directoryType and specialDatabaseId unchanged to
     * selectAllDirectoryByDirectoryIds on both DAOs.
     */
    public static List<ResAndDataDirectoryDTO> selectAllDirectoryByDirectoryIds(List<Long> ids, Integer dataCategory, Integer directoryType, String platCode, Long specialDatabaseId) {
        return ResAndDataUtil.simpleGetList(dataCategory,
                () ->ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectAllDirectoryByDirectoryIds(ids, directoryType, specialDatabaseId),
                () ->ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectAllDirectoryByDirectoryIds(ids, directoryType, specialDatabaseId),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * dataCategory is used twice: once as the selector given to simpleGetList and again as an
     * argument of the DAO query itself.
     */
    public static List<ResAndDataDirectoryDTO> selectDirectoryTreeContainMasterTableByName(Integer dataCategory, Integer directoryType, String directoryName, String platCode) {
        return ResAndDataUtil.simpleGetList(dataCategory,
                () ->ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectDirectoryTreeContainMasterTableByName(directoryName, dataCategory, directoryType),
                () ->ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectDirectoryTreeContainMasterTableByName(directoryName, dataCategory, directoryType),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * Like the name-based tree query, the category is both the selector and a query argument,
     * along with directoryId and directoryType.
     */
    public static List<ResAndDataDirectoryDTO> selectDirectoryTreeContainMasterTable(Long directoryId, Integer dataCategory, Integer directoryType, String platCode) {
        return ResAndDataUtil.simpleGetList(dataCategory,
                () ->ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectDirectoryTreeContainMasterTable(directoryId, dataCategory, directoryType),
                () ->ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectDirectoryTreeContainMasterTable(directoryId, dataCategory, directoryType),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * The resource category constant is passed instead of a caller-supplied one. The param map
     * goes unchanged to getManageResDirectoryTree.
     */
    public static List<ResAndDataDirectoryDTO> getManageResDirectoryTree(Map<String, String> param, String platCode) {
        return ResAndDataUtil.simpleGetList(DCConst.DataResourceCategory.RES,
                () ->ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getManageResDirectoryTree(param),
                () ->ServiceUtil.getResourcesDao(platCode, IMetadataDao.class).getManageResDirectoryTree(param),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * Forwards directoryId, type, name, the target id list and specialDatabaseId unchanged to
     * selectAllDirectoryByDirectoryId on both DAOs.
     */
    public static List<ResAndDataDirectoryDTO> selectAllDirectoryByDirectoryId(Long directoryId, Integer dataCategory, Integer directoryType, String directoryName, List<Long> targetDirectoryIdList, String platCode, Long specialDatabaseId) {
        return ResAndDataUtil.simpleGetList(dataCategory,
                () ->ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectAllDirectoryByDirectoryId(directoryId, directoryType, directoryName, targetDirectoryIdList, specialDatabaseId),
                () ->ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectAllDirectoryByDirectoryId(directoryId, directoryType, directoryName, targetDirectoryIdList, specialDatabaseId),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * Forwards directoryId and specialDatabaseId to getDirectoriesByParentId on both DAOs and
     * returns the rows as DTOs.
     */
    public static List<ResAndDataDirectoryDTO> getDirectoriesByParentId(Long directoryId, Integer dataCategory, String platCode, Long specialDatabaseId) {
        return ResAndDataUtil.simpleGetList(dataCategory,
                () ->ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getDirectoriesByParentId(directoryId, specialDatabaseId),
                () ->ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getDirectoriesByParentId(directoryId, specialDatabaseId),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * Forwards directoryId, directoryType and the target id list unchanged to
     * selectDirectoryListByDirectoryId on both DAOs.
     */
    public static List<ResAndDataDirectoryDTO> selectDirectoryListByDirectoryId(Long directoryId, Integer dataCategory, Integer directoryType, List<Long> targetDirectoryIdList, String platCode) {
        return ResAndDataUtil.simpleGetList(dataCategory,
                () ->ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectDirectoryListByDirectoryId(directoryId, directoryType, targetDirectoryIdList),
                () ->ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectDirectoryListByDirectoryId(directoryId, directoryType, targetDirectoryIdList),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * Issues the same selectDirectoryTreeContainMasterTable DAO queries with the same arguments as
     * selectDirectoryTreeContainMasterTable, so both methods return identical results for
     * identical input.
     */
    public static List<ResAndDataDirectoryDTO> selectDirectoryContainMasterTableByParentId(Long directoryId, Integer dataCategory, Integer directoryType, String platCode) {
        return ResAndDataUtil.simpleGetList(dataCategory,
                () ->ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectDirectoryTreeContainMasterTable(directoryId, dataCategory, directoryType),
                () ->ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectDirectoryTreeContainMasterTable(directoryId, dataCategory, directoryType),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * Returns the DAO's Integer result. As in the other explicit branches, only the resource
     * category uses IResourcesDao; every other category goes to IMetadataDao.
     */
    public static Integer deleteDirectoryByDirectoryId(Long directoryId, Integer dataCategory, String platCode) {
        if (DCConst.DataResourceCategory.RES.equals(dataCategory)) {
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).deleteDirectoryByDirectoryId(directoryId);
        }
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).deleteDirectoryByDirectoryId(directoryId);
    }

    /**
     * Only the directory id is passed. Which table is touched depends on the category: resource
     * directories through IResourcesDao, all others through IMetadataDao.
     */
    public static void updateParentDirectoryIdNull(Long directoryId, Integer dataCategory, String platCode) {
        if (DCConst.DataResourceCategory.RES.equals(dataCategory)) {
            ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).updateParentDirectoryIdNull(directoryId);
        } else {
            ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).updateParentDirectoryIdNull(directoryId);
        }
    }

    /**
     * Passes the directory id and the level value unchanged to the DAO for the category.
     */
    public static void updateChildMetadataDirectoryLevel(Long directoryId, Integer directoryLevel, Integer dataCategory, String platCode) {
        if (DCConst.DataResourceCategory.RES.equals(dataCategory)) {
            ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).updateChildMetadataDirectoryLevel(directoryId, directoryLevel);
        } else {
            ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).updateChildMetadataDirectoryLevel(directoryId, directoryLevel);
        }
    }

    /**
     * Wraps the DAO's max-order lookup under directoryId, scoped by specialDatabaseId, into a
     * single ResAndDataDirectoryDTO.
     */
    public static ResAndDataDirectoryDTO selectMaxDirectoryOrderByDirectoryId(Long directoryId, Integer dataCategory, String platCode, Long specialDatabaseId) {
        return ResAndDataUtil.simpleGet(dataCategory,
                () ->ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectMaxDirectoryOrderByDirectoryId(directoryId, specialDatabaseId),
                () ->ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectMaxDirectoryOrderByDirectoryId(directoryId, specialDatabaseId),
                ResAndDataDirectoryDTO::new);
    }

    /**
     * Returns null only when the wrapper or its metadata list is null, so an entity with no id but
     * with elements still converts. entityId, directoryId and businessId come from the wrapper,
     * not from the elements.
     */
    public static ResAndDataEntityDTO selectEntityByEntityId(Long entityId, Integer dataResourceCategory, String platCode, String tokenId) {
        ResultEntity<MetadataEntityWithElementVO> resultEntity = DATA_STANDARD_CLIENT.getEntityWithElementByEntityId(entityId, dataResourceCategory, platCode, tokenId);
        MetadataEntityWithElementVO metadataEntityWithElementVO = resultEntity.getObj();
        if (metadataEntityWithElementVO == null || metadataEntityWithElementVO.getMetadata() == null) {
            return null;
        }
        ResAndDataEntityDTO resAndDataEntityDTO = convertToResAndDataEntityDTO(metadataEntityWithElementVO.getMetadata());
        resAndDataEntityDTO.setEntityId(metadataEntityWithElementVO.getId());
        resAndDataEntityDTO.setDirectoryId(metadataEntityWithElementVO.getDirectoryId());
        resAndDataEntityDTO.setBusinessId(metadataEntityWithElementVO.getBusinessId());
        return resAndDataEntityDTO;
    }

    /**
     * Returns the service's Boolean without interpretation. Callers decide what a null or false
     * result means.
     */
    public static Boolean deleteEntityById(Long entityId, Integer dataCategory, String platCode, String tokenId) {
        return DATA_STANDARD_CLIENT.deleteEntityById(entityId, dataCategory, platCode, tokenId).getObj();
    }

    /**
     * Makes two remote calls. The entity is loaded first to learn its directory id; then its field
     * rows are queried with the filter from getDCQueryModelDTO. Returns null when the entity is
     * not found, but an empty list when the field query fails or has no data.
     */
    public static List<MetadataEntityInfoItemPO> getEntityInfoItemsByEntityId(Long entityId, Integer dataCategory, String platCode, String tokenId) {
        ResAndDataEntityDTO resAndDataEntityDTO = selectEntityByEntityId(entityId, dataCategory, platCode, tokenId);
        if (resAndDataEntityDTO != null) {
            ResultEntity<MetadataItemAndValueVO> resultEntity= DATA_STANDARD_CLIENT.getMetadataValueEntityField(getDCQueryModelDTO(entityId),
                    resAndDataEntityDTO.getDirectoryId(), entityId, dataCategory, platCode, tokenId);
            return getMetadataEntityInfoItemPOList(resultEntity);
        }

        return null;

    }

    /**
     * The caller supplies the query model and directory, so the entity lookup is skipped. This
     * variant returns the converted list directly and never produces null from its own logic.
     */
    public static List<MetadataEntityInfoItemPO> getEntityInfoItemsByEntityId(DCQueryModelDTO dcQueryModelDTO, Long directoryId, Long entityId, Integer dataCategory, String platCode, String tokenId) {

        ResultEntity<MetadataItemAndValueVO> resultEntity= DATA_STANDARD_CLIENT.getMetadataValueEntityField(dcQueryModelDTO,
                directoryId, entityId, dataCategory, platCode, tokenId);
        return getMetadataEntityInfoItemPOList(resultEntity);
    }

    /**
     * Builds a query for all field rows of one entity. It uses page index -1 and one filter group
     * holding a single equality condition on lzdc_sys_entity_id, with field type 40 and logic type
     * 0. Results are sorted by lzdc_sys_serial_number with sort type 0. The entity id is stored as
     * a Long object in the filter value.
     */
    public static DCQueryModelDTO getDCQueryModelDTO(Long entityId) {
        DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
        FilterModelDTO filterModelDTO = new FilterModelDTO();
        List<FilterGroupModelDTO> filterGroupModelDTOList = new ArrayList<>();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        dcQueryModelDTO.setPageIndex(-1);
        FilterFieldDTO tempField = new FilterFieldDTO();
        tempField.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
        tempField.setFieldType(40);
        tempField.setFieldName("lzdc_sys_entity_id");
        tempField.setFieldValue(entityId);
        filterFields.add(tempField);
        filterGroupModelDTO.setFilterFields(filterFields);
        filterGroupModelDTO.setLogicType(0);
        filterGroupModelDTOList.add(filterGroupModelDTO);
        filterModelDTO.setFilterGroupModel(filterGroupModelDTOList);
        dcQueryModelDTO.setFilterModel(filterModelDTO);

        List<SortModelDTO> sortModels = new ArrayList<>();
        SortModelDTO sortModelDTO = new SortModelDTO();
        sortModelDTO.setFieldName("lzdc_sys_serial_number");
        sortModelDTO.setSortType(0);
        sortModels.add(sortModelDTO);
        dcQueryModelDTO.setSortModels(sortModels);
        return dcQueryModelDTO;
    }

    /**
     * Maps each row of the service's data into an info item. A non-zero result code yields an
     * empty list, and so does an empty data set. Each key is checked with Spring's
     * StringUtils.isEmpty(Object), which treats null and "" alike; such a value becomes null,
     * except sync status and required, which become 0. Present values go through toString and
     * valueOf, so "12" becomes 12 but "12.0" throws NumberFormatException.
     */
    public static List<MetadataEntityInfoItemPO> getMetadataEntityInfoItemPOList(ResultEntity<MetadataItemAndValueVO> resultEntity) {
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = new ArrayList<>();
        // 判断是否请求成功
        if (resultEntity.getCode().intValue() != 0) {
            return metadataEntityInfoItemPOList;
        }
        // 成功时，提取返回值

        MetadataItemAndValueVO metadataVO = resultEntity.getObj();
        // With a zero code the result object must be non-null, since getData is called on it
        // without a check.
        List<Map<String, Object>> data = metadataVO.getData();
        if (CollectionUtils.isEmpty(data)){
            return metadataEntityInfoItemPOList;
        }
        for (Map<String, Object> tempData : data) {
            MetadataEntityInfoItemPO tempEntity = new MetadataEntityInfoItemPO();
            tempEntity.setInfoItemId(StringUtils.isEmpty(tempData.get("lzdc_sys_id")) ? null: Long.valueOf(tempData.get("lzdc_sys_id").toString()));
            tempEntity.setEntityId(StringUtils.isEmpty(tempData.get("lzdc_sys_entity_id")) ? null: Long.valueOf(tempData.get("lzdc_sys_entity_id").toString()));
            tempEntity.setDataItemCode(StringUtils.isEmpty(tempData.get("lzdc_sys_data_item_code")) ? null :String.valueOf(tempData.get("lzdc_sys_data_item_code")));
            tempEntity.setInfoItemName(StringUtils.isEmpty(tempData.get("lzdc_sys_field_name")) ? null  : String.valueOf(tempData.get("lzdc_sys_field_name")));
            tempEntity.setInfoItemOrder(StringUtils.isEmpty(tempData.get("lzdc_sys_serial_number")) ? null  : Integer.valueOf(tempData.get("lzdc_sys_serial_number").toString()));
            tempEntity.setDescription(StringUtils.isEmpty(tempData.get("lzdc_sys_description")) ? null  : tempData.get("lzdc_sys_description").toString());
            tempEntity.setDataItemId(StringUtils.isEmpty(tempData.get("lzdc_sys_data_item_id")) ? null  : Long.valueOf(tempData.get("lzdc_sys_data_item_id").toString()));
            tempEntity.setIsPrimaryKey(StringUtils.isEmpty(tempData.get("lzdc_sys_is_biz_primary_key")) ? null  : Integer.valueOf(tempData.get("lzdc_sys_is_biz_primary_key").toString()));
            // An empty sync status becomes 0 rather than null, so callers reading infoItemStatus
            // always get a number.
            tempEntity.setInfoItemStatus(StringUtils.isEmpty(tempData.get("lzdc_sys_sync_status")) ? 0  : Integer.valueOf(tempData.get("lzdc_sys_sync_status").toString()));
            tempEntity.setDataRange(StringUtils.isEmpty(tempData.get("lzdc_sys_data_range")) ? null   : Long.valueOf(tempData.get("lzdc_sys_data_range").toString()));
            tempEntity.setDataItemName(StringUtils.isEmpty(tempData.get("lzdc_sys_physical_field_name")) ? null   : String.valueOf(tempData.get("lzdc_sys_physical_field_name").toString()));
            // Required, like the sync status above, defaults to 0 rather than null.
            tempEntity.setIsRequired(StringUtils.isEmpty(tempData.get("lzdc_sys_is_required")) ? 0   : Integer.valueOf(tempData.get("lzdc_sys_is_required").toString()));
            tempEntity.setDataLength(StringUtils.isEmpty(tempData.get("lzdc_sys_data_length")) ? null   : Integer.valueOf(tempData.get("lzdc_sys_data_length").toString()));
            tempEntity.setDataScale(StringUtils.isEmpty(tempData.get("lzdc_sys_data_scale")) ? null   : Integer.valueOf(tempData.get("lzdc_sys_data_scale").toString()));
            tempEntity.setDataType(StringUtils.isEmpty(tempData.get("lzdc_sys_data_type")) ? null   : tempData.get("lzdc_sys_data_type").toString());
            tempEntity.setDataRule(StringUtils.isEmpty(tempData.get("lzdc_sys_data_rule")) ? null   : tempData.get("lzdc_sys_data_rule").toString());

            // Field code and business id are read after the type and rule columns. The reference
            // and display columns are handled separately by getInfoItemRefInfo on the same object.
            tempEntity.setInfoItemCode(StringUtils.isEmpty(tempData.get("lzdc_sys_field_code")) ? null  : String.valueOf(tempData.get("lzdc_sys_field_code")));
            tempEntity.setBusinessId(StringUtils.isEmpty(tempData.get("lzdc_sys_business_id")) ? null  : Long.valueOf(tempData.get("lzdc_sys_business_id").toString()));
            // 处理版本信息
            tempEntity = getInfoItemRefInfo(tempEntity,tempData);
            metadataEntityInfoItemPOList.add(tempEntity);
        }
        return metadataEntityInfoItemPOList;
    }


    /**
     * Reads reference, version and display columns onto the item and returns the same instance it
     * received. Every column follows the empty-to-null rule used by the caller.
     */
    private static MetadataEntityInfoItemPO getInfoItemRefInfo(MetadataEntityInfoItemPO tempEntity,Map<String, Object> tempData) {
        tempEntity.setVersion(StringUtils.isEmpty(tempData.get("lzdc_sys_version")) ? null   : tempData.get("lzdc_sys_version").toString());
        tempEntity.setRefFieldId(StringUtils.isEmpty(tempData.get("lzdc_sys_ref_field_id")) ? null   : Long.valueOf(tempData.get("lzdc_sys_ref_field_id").toString()));
        tempEntity.setRefBizFieldId(StringUtils.isEmpty(tempData.get("lzdc_sys_ref_biz_field_id")) ? null   : Long.valueOf(tempData.get("lzdc_sys_ref_biz_field_id").toString()));
        tempEntity.setVersion(StringUtils.isEmpty(tempData.get("lzdc_sys_version")) ? null  : tempData.get("lzdc_sys_version").toString());
        tempEntity.setIsReedit(StringUtils.isEmpty(tempData.get("lzdc_sys_is_reedit")) ? null   : Integer.valueOf(tempData.get("lzdc_sys_is_reedit").toString()));
        tempEntity.setIsExistNewVersion(StringUtils.isEmpty(tempData.get("lzdc_sys_is_exist_new_version")) ? null   : Integer.valueOf(tempData.get("lzdc_sys_is_exist_new_version").toString()));
        tempEntity.setRefFieldVersion(StringUtils.isEmpty(tempData.get("lzdc_sys_ref_field_version")) ? null   : tempData.get("lzdc_sys_ref_field_version").toString());
        // Version falls back to the reference version: a row with no lzdc_sys_version and a
        // lzdc_sys_ref_field_version of "2" ends with version "2". An empty reference version
        // leaves version null.
        if (StringUtils.isEmpty(tempEntity.getVersion()) && StringUtils.hasText(tempEntity.getRefFieldVersion())) {
            tempEntity.setVersion(tempEntity.getRefFieldVersion());
        }


        // The range config is read whether or not a data range is present. addValueByElementName,
        // by contrast, writes it back only alongside a range.
        tempEntity.setData_range_config(StringUtils.isEmpty(tempData.get("lzdc_sys_data_range_config")) ? null   : tempData.get("lzdc_sys_data_range_config").toString());
        tempEntity.setShowInBrowse(StringUtils.isEmpty(tempData.get("lzdc_sys_show_in_browse")) ? null   : Integer.valueOf(tempData.get("lzdc_sys_show_in_browse").toString()));
        tempEntity.setShowInEdit(StringUtils.isEmpty(tempData.get("lzdc_sys_show_in_edit")) ? null   : Integer.valueOf(tempData.get("lzdc_sys_show_in_edit").toString()));
        return tempEntity;
    }

    /**
     * Converts save DTOs into info items. The entity id comes from each DTO's entity-field
     * wrapper; then each element is matched by name, and unmatched names are ignored. Element
     * values are Objects rendered with toString. Empty primary key, sync status, required, length
     * and scale default to 0 here, whereas getMetadataEntityInfoItemPOList leaves length, scale
     * and primary key null. The two converters can therefore disagree for the same empty value.
     */
    public static List<MetadataEntityInfoItemPO> metadataValueFieldDTOToInfoItemPOList(
            List<SaveMetadataValueEntityFieldDTO> saveMetadataValueEntityDTOS){
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList =new ArrayList<>();

        for(SaveMetadataValueEntityFieldDTO metadataValueEntityDTO : saveMetadataValueEntityDTOS) {
            MetadataEntityInfoItemPO metadataEntityInfoItemPO = new MetadataEntityInfoItemPO();
            metadataEntityInfoItemPO.setEntityId(metadataValueEntityDTO.getMetadataValueEntityField().getLzdc_sys_entity_id());
            for(MetadataItemDTO metadataItemVO : metadataValueEntityDTO.getItems()){
                String value = metadataItemVO.getElementValue()!=null?metadataItemVO.getElementValue().toString():null;
                // Each element name must be non-null for the switch. There is no default case, so
                // elements such as the description or the data type are not carried over.
                switch (metadataItemVO.getElementName()){
                    case "lzdc_sys_data_item_code":
                        metadataEntityInfoItemPO.setDataItemCode(value);
                        break;
                    case "lzdc_sys_field_code":
                        metadataEntityInfoItemPO.setInfoItemCode(value);
                        break;
                    case "lzdc_sys_field_name":
                        metadataEntityInfoItemPO.setInfoItemName(value);
                        break;
                    case "lzdc_sys_serial_number":
                        metadataEntityInfoItemPO.setInfoItemOrder(StringUtils.isEmpty(value)? null : Integer.valueOf(value));
                        break;
                    case "lzdc_sys_data_item_id":
                        metadataEntityInfoItemPO.setDataItemId(StringUtils.isEmpty(value)? null : Long.valueOf(value));
                        break;
                    case "lzdc_sys_is_biz_primary_key":
                        metadataEntityInfoItemPO.setIsPrimaryKey(StringUtils.isEmpty(value)?0:Integer.valueOf(value));
                        break;
                    case "lzdc_sys_sync_status":
                        metadataEntityInfoItemPO.setInfoItemStatus(StringUtils.isEmpty(value)?0: Integer.valueOf(value));
                        break;
                    case "lzdc_sys_data_range":
                        metadataEntityInfoItemPO.setDataRange(StringUtils.isEmpty(value)? null : Long.valueOf(value));
                        break;
                    case "lzdc_sys_is_required":
                        metadataEntityInfoItemPO.setIsRequired(StringUtils.isEmpty(value)?0:Integer.valueOf(value));
                        break;
                    case "lzdc_sys_data_length":
                        metadataEntityInfoItemPO.setDataLength(StringUtils.isEmpty(value)?0:Integer.valueOf(value));
                        break;
                    case "lzdc_sys_data_scale":
                        metadataEntityInfoItemPO.setDataScale(StringUtils.isEmpty(value)?0:Integer.valueOf(value));
                        break;
                    case "lzdc_sys_physical_field_name":
                        metadataEntityInfoItemPO.setDataItemName(value);
                        break;
                    case "lzdc_sys_id":
                        metadataEntityInfoItemPO.setInfoItemId(StringUtils.isEmpty(value)? null : Long.valueOf(value));
                        break;
                    case "lzdc_sys_data_rule":
                        metadataEntityInfoItemPO.setDataRule(value);

                        break;
                }
            }
            metadataEntityInfoItemPOList.add(metadataEntityInfoItemPO);
        }
        return metadataEntityInfoItemPOList;
    }

    /**
     * Updates one aspect, chosen by fieldName, on several fields of an entity in a single batch
     * save. For each id the field's current elements are fetched, the elements belonging to that
     * aspect are overwritten from value, and every element is resent. The supported aspects are
     * the linked data item, the serial order, the data range and the data rule. Any other
     * fieldName resends the fields unchanged. The batch carries the entity's directory and id and
     * the given category.
     */
    public static ResultEntity<List<MetadataFieldWithElementVO>> saveFieldData(ResAndDataEntityDTO metadataEntity, String tokenId, String platCode,
                                                                               Map<String, String> value, String fieldName, List<Long> infoItemIds,Integer dataResourceCategory) {
        BatchSaveMetadataValueFieldDTO batchSaveMetadataValueFieldDTO=new BatchSaveMetadataValueFieldDTO();
        batchSaveMetadataValueFieldDTO.setDirectoryId(metadataEntity.getDirectoryId());
        batchSaveMetadataValueFieldDTO.setEntityId(metadataEntity.getEntityId());
        batchSaveMetadataValueFieldDTO.setDataCategory(dataResourceCategory);
        List<SaveMetadataValueFieldDTO> fields=new ArrayList<>();
        // Makes one getFieldWithElementByIds call per id, each with a one-element list, so n ids
        // mean n remote reads before the single batch save. Each read must return at least one
        // field, since get(0) is used without a check.
        for (int i = 0; i <infoItemIds.size() ; i++) {
            List<Long> itemIds=new ArrayList<>();
            itemIds.add(infoItemIds.get(i));
            List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = DATA_STANDARD_CLIENT.getFieldWithElementByIds(itemIds, dataResourceCategory, platCode, tokenId).getObj();
            SaveMetadataValueFieldDTO saveMetadataValueFieldDTO=new SaveMetadataValueFieldDTO();
            saveMetadataValueFieldDTO.setId(infoItemIds.get(i));
            saveMetadataValueFieldDTO.setBusinessId(metadataFieldWithElementVOS.get(0).getBusinessId());
            List<SaveMetadataItemElementDTO> items=new ArrayList<>();
            // All of the field's elements are resent. Only those selected by fieldName below get
            // new values; the rest keep what the service returned.
            for (MetadataItemVO field : metadataFieldWithElementVOS.get(0).getMetadata()) {
                // Changing the linked data item. With no data item code in value, the id is
                // copied, the code is cleared, and sync status and is_reference are set to
                // DCConst.FALSE as text. With a code present, id, code, physical name, type,
                // length and scale are all copied from value, and a missing key writes null.
                if (fieldName.equals("lzdc_sys_data_item_id")){
                    if (StringUtils.isEmpty(value.get("lzdc_sys_data_item_code"))){
                        if (field.getElementName().equals("lzdc_sys_data_item_id")){
                            field.setElementValue(value.get("lzdc_sys_data_item_id"));
                        }else if (field.getElementName().equals("lzdc_sys_data_item_code")){
                            field.setElementValue(null);
                        }else if (field.getElementName().equals("lzdc_sys_sync_status")){
                            field.setElementValue(DCConst.FALSE.toString());
                        }
                        else if (field.getElementName().equals("lzdc_sys_is_reference")){
                            field.setElementValue(DCConst.FALSE.toString());
                        }
                    }else {
                        if (field.getElementName().equals("lzdc_sys_data_item_id")){
                            field.setElementValue(value.get("lzdc_sys_data_item_id"));
                        }else if (field.getElementName().equals("lzdc_sys_data_item_code")){
                            field.setElementValue(value.get("lzdc_sys_data_item_code"));
                        }else if (field.getElementName().equals("lzdc_sys_physical_field_name")){
                            field.setElementValue(value.get("lzdc_sys_physical_field_name"));
                        }else if (field.getElementName().equals("lzdc_sys_data_type")){
                            field.setElementValue(value.get("lzdc_sys_data_type"));
                        }else if (field.getElementName().equals("lzdc_sys_data_length")){
                            field.setElementValue(value.get("lzdc_sys_data_length"));
                        }else if (field.getElementName().equals("lzdc_sys_data_scale")){
                            field.setElementValue(value.get("lzdc_sys_data_scale"));
                        }
                    }



                }else if (fieldName.equals(field.getElementName())&&field.getElementName().equals("lzdc_sys_serial_number")){
                    int order=i+1;
                    field.setElementValue(order+"");
                }else if (fieldName.equals("lzdc_sys_data_range")){
                    if (field.getElementName().equals("lzdc_sys_data_range")){
                        field.setElementValue(value.get("lzdc_sys_data_range"));
                    }else if (field.getElementName().equals("lzdc_sys_data_range_config")){
                        field.setElementValue(value.get("lzdc_sys_data_range_config"));
                    }
                }else if (fieldName.equals("lzdc_sys_data_rule")){
                    if (field.getElementName().equals("lzdc_sys_data_rule")){
                        field.setElementValue(value.get("lzdc_sys_data_rule"));
                    }else if (field.getElementName().equals("lzdc_sys_data_rule_description")){
                        field.setElementValue(value.get("lzdc_sys_data_rule_description"));
                    }
                }
                SaveMetadataItemElementDTO saveMetadataItemElementDTO = new SaveMetadataItemElementDTO();
                BeanUtils.copyProperties(field, saveMetadataItemElementDTO);
                items.add(saveMetadataItemElementDTO);
            }
            saveMetadataValueFieldDTO.setItems(items);
            fields.add(saveMetadataValueFieldDTO);
        }
        batchSaveMetadataValueFieldDTO.setFields(fields);
        // The raw batch result is returned, so callers must check its code themselves.
        ResultEntity<List<MetadataFieldWithElementVO>> resultEntity = DATA_STANDARD_CLIENT.saveFields(batchSaveMetadataValueFieldDTO, platCode, tokenId);
        return resultEntity;
    }

    /**
     * Saves one info item through the standard service using the common field template for the
     * category. The template is filled from the info item, wrapped as the only field of a batch
     * for the given directory and entity, and sent with the item's id and the given business id.
     * Returns true and writes the saved id back into the item on success; otherwise returns false
     * and leaves the item unchanged.
     */
    public static boolean saveCommonField(MetadataEntityInfoItemPO metadataEntityInfoItemPO, Long directoryId, Long entityId,
                                       String platCode, Integer dataCategory, String tokenId, Long businessId) {
        List<MetadataItemVO> metadataItemVOList = DATA_STANDARD_CLIENT.getCommonElementConfig(
                DataCategoryUtil.getCategoryCode(dataCategory,DCConst.DataResourceUseType.FIELD), platCode, tokenId).getObj();

        // 拼装入参
        BatchSaveMetadataValueFieldDTO param = new BatchSaveMetadataValueFieldDTO();
        param.setDirectoryId(directoryId);
        param.setDataCategory(dataCategory);
        param.setEntityId(entityId);
        SaveMetadataValueFieldDTO saveMetadataValueFieldDTO = new SaveMetadataValueFieldDTO();
        saveMetadataValueFieldDTO.setBusinessId(businessId);

        // row is null, so template elements without a dedicated case in addValueByElementName keep
        // their template values.
        saveMetadataValueFieldDTO.setItems(processMetadataItems(metadataItemVOList, metadataEntityInfoItemPO,null,platCode));
        param.setFields(Collections.singletonList(saveMetadataValueFieldDTO));
        // The field id is set through the batch after the list is built. The singleton list holds
        // the same object, so the id still reaches the request.
        param.getFields().get(0).setId(metadataEntityInfoItemPO.getInfoItemId());

        ResultEntity resultEntity = DATA_STANDARD_CLIENT.saveFields(param, platCode, tokenId);
        // Only a response code equal to DCConst.FALSE counts as success. The first returned
        // field's id is then written into metadataEntityInfoItemPO, so the caller sees the saved
        // id on the object it passed in.
        if (resultEntity.getCode().equals(DCConst.FALSE)) {

            List<MetadataFieldWithElementVO> metadataFieldWithElementVO= ( List<MetadataFieldWithElementVO>)resultEntity.getObj();
            metadataEntityInfoItemPO.setInfoItemId(metadataFieldWithElementVO.get(0).getId());
            return true;
        } else {

            return false;
        }

    }

    /**
     * Unlike processMetadataEntityItems, this keeps every template element, whether or not a value
     * was set for it. Each template item is mutated in place before it is copied, so the caller's
     * list carries the new values too. A null or empty template yields an empty list.
     */
    public static List<SaveMetadataItemElementDTO> processMetadataItems(List<MetadataItemVO> metadataItemVOList, MetadataEntityInfoItemPO metadataEntityInfoItemPO,Map<String,String> row,String platCode) {
        List<SaveMetadataItemElementDTO> items = new ArrayList<>();
        if (!CollectionUtils.isEmpty(metadataItemVOList)) {
            for (MetadataItemVO metadataItemVO : metadataItemVOList) {
                addValueByElementName(metadataEntityInfoItemPO, row, platCode, metadataItemVO);
                SaveMetadataItemElementDTO saveMetadataItemElementDTO = new SaveMetadataItemElementDTO();
                BeanUtils.copyProperties(metadataItemVO, saveMetadataItemElementDTO);
                items.add(saveMetadataItemElementDTO);
            }
        }
        return items;
    }

    /**
     * Writes the info item's value for one template element, chosen by element name. The template
     * item is mutated directly. Elements without a case take their value from row when one is
     * given. getItemRefInfo then runs for every element regardless of which case matched.
     */
    private static void addValueByElementName(MetadataEntityInfoItemPO metadataEntityInfoItemPO, Map<String, String> row, String platCode, MetadataItemVO metadataItemVO) {
        switch (metadataItemVO.getElementName()) {
            case "lzdc_sys_data_item_code":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getDataItemCode());
                break;
            case "lzdc_sys_field_name":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getInfoItemName());
                break;
            case "lzdc_sys_serial_number":
                // getInfoItemOrder().toString() requires a non-null order; a null throws
                // NullPointerException.
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getInfoItemOrder().toString());
                break;
            case "lzdc_sys_data_item_id":
               metadataItemVO.setElementValue(metadataEntityInfoItemPO.getDataItemId() == null ?null:metadataEntityInfoItemPO.getDataItemId().toString());

                break;
            case "lzdc_sys_is_biz_primary_key":
                // String.valueOf on a null Integer writes the text "null" rather than leaving the
                // value empty.
                metadataItemVO.setElementValue(String.valueOf(metadataEntityInfoItemPO.getIsPrimaryKey()));
                break;
            case "lzdc_sys_sync_status":
               // A missing status is written as "0", matching the 0 default used when reading
               // rows.
               metadataItemVO.setElementValue(metadataEntityInfoItemPO.getInfoItemStatus()!=null?String.valueOf(metadataEntityInfoItemPO.getInfoItemStatus()):"0");
                break;
            case "lzdc_sys_data_range":
               if (metadataEntityInfoItemPO.getDataRange()!=null){
                   metadataItemVO.setElementValue(String.valueOf(metadataEntityInfoItemPO.getDataRange()));
               }
                break;
            case "lzdc_sys_data_range_config":
               // The config is written only when a data range exists. Without a range, the
               // template's own config value is kept.
               if (metadataEntityInfoItemPO.getDataRange()!=null){
                   metadataItemVO.setElementValue(metadataEntityInfoItemPO.getData_range_config());
               }
                break;
            case "lzdc_sys_is_required":
               // isRequired must be non-null, for the same reason as the serial number.
               metadataItemVO.setElementValue(metadataEntityInfoItemPO.getIsRequired().toString());
                break;
            case "lzdc_sys_data_length":
                // A null length keeps the template's value instead of writing null.
                if (metadataEntityInfoItemPO.getDataLength()!=null){
                    metadataItemVO.setElementValue(String.valueOf(metadataEntityInfoItemPO.getDataLength()));
                }
                break;
            case "lzdc_sys_data_scale":
                if (metadataEntityInfoItemPO.getDataScale()!=null){
                    metadataItemVO.setElementValue(String.valueOf(metadataEntityInfoItemPO.getDataScale()));
                }
                break;
            case "lzdc_sys_physical_field_name":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getDataItemName());
                break;
            case "lzdc_sys_id":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getInfoItemId()!=null?metadataEntityInfoItemPO.getInfoItemId().toString():null);
                break;
            case "lzdc_sys_data_type":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getDataType());
                break;
            case "lzdc_sys_field_code":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getInfoItemCode());
                break;
            case "lzdc_sys_description":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getDescription());
                break;
            case "lzdc_sys_data_rule":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getDataRule());

                break;
            case "lzdc_sys_is_reference":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getIsReference()!=null?metadataEntityInfoItemPO.getIsReference().toString():null);
                break;
            // On other platforms the template's own value is left as is.
            case "lzdc_sys_is_exist_new_version":
                // 标准创建字段，设置为false
                if ("Standard".equals(platCode)) {
                    metadataItemVO.setElementValue(String.valueOf(DCConst.FALSE));
                }
                break;
            case "lzdc_sys_version":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getVersion());
                break;
            // Names without a case take the row value for that element name when a row is given,
            // and a missing key sets null. Names handled by getItemRefInfo also reach this default
            // first. For lzdc_sys_show_in_browse, for example, the row value is written and then
            // replaced.
            default:
                if (row != null) {
                    metadataItemVO.setElementValue(row.get(metadataItemVO.getElementName()));
                }
                break;
        }
        //获取信息项版本引用信息
        metadataItemVO = getItemRefInfo(metadataItemVO, metadataEntityInfoItemPO);
    }

    /**
     * 获取信息项版本引用信息
     */
    private static MetadataItemVO getItemRefInfo(MetadataItemVO metadataItemVO, MetadataEntityInfoItemPO metadataEntityInfoItemPO) {
        // Runs after the main switch for every element and overrides only the five names below.
        // Reference ids are written as text or null. Both show flags default to "1" when unset on
        // the info item: showInEdit null becomes "1", and 0 becomes "0".
        switch (metadataItemVO.getElementName()) {
            case "lzdc_sys_ref_field_id":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getRefFieldId() != null ? metadataEntityInfoItemPO.getRefFieldId().toString() : null);
                break;
            case "lzdc_sys_ref_biz_field_id":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getRefBizFieldId() != null ? metadataEntityInfoItemPO.getRefBizFieldId().toString() : null);
                break;
            case "lzdc_sys_ref_field_version":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getRefFieldVersion());
                break;
            case "lzdc_sys_show_in_browse":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getShowInBrowse() != null ? metadataEntityInfoItemPO.getShowInBrowse().toString() : "1");
                break;
            case "lzdc_sys_show_in_edit":
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getShowInEdit() != null ? metadataEntityInfoItemPO.getShowInEdit().toString() : "1");
                break;
            default:
                break;
        }
        return metadataItemVO;
    }

    /**
     * Builds a standalone system element for one named value. The name doubles as the display
     * name, the value is rendered with toString or left null, and the element is flagged as
     * system.
     */
    public static MetadataItemVO systemFieldToMetadataItemVO(String fieldName, String dataTypeName, Object value) {
        int defaultLength = 50;
        int longLength = 20;
        int intLength = 4;
        MetadataItemVO metadataItemVO = new MetadataItemVO();
        // Each call draws a new id from WorkerId, so the same field name produces a different
        // element id every time.
        metadataItemVO.setElementId((Long) WorkerId.getNextId(Long.class));
        metadataItemVO.setElementName(fieldName);
        metadataItemVO.setElementCnName(fieldName);
        metadataItemVO.setElementDataType(dataTypeName);
        metadataItemVO.setElementValue(value != null ? value.toString() : null);
        int dataLength = 1;
        // Length is chosen by exact, case-sensitive type name: "String" gives 50, "Long" gives 20,
        // "Int" gives 4, and anything else, including "string" or "Integer", gives 1.
        if (Objects.equals("String", dataTypeName)) {
            dataLength = defaultLength;
        } else if (Objects.equals("Long", dataTypeName)) {
            dataLength = longLength;
        } else if (Objects.equals("Int", dataTypeName)) {
            dataLength = intLength;
        }

        metadataItemVO.setElementDataLength(dataLength);
        metadataItemVO.setIsSystem(DCConst.TRUE);
        return metadataItemVO;
    }

    /**
     * Fills the common field template for the category from one info item, for a given entity, and
     * returns the template list itself. Names without a case keep the template's values. Primary
     * key and required default to "0". The data range is always cleared, and a fresh business id
     * is generated on each call.
     */
    public static List<MetadataItemVO> infoItemToMetadataItemVO(MetadataEntityInfoItemPO tempEntity, Long dirId,  Long entityId, Integer dataCategory, String platCode, String tokenId) {
        List<MetadataItemVO> metadataItemVOList = DATA_STANDARD_CLIENT.getCommonElementConfig(
                DataCategoryUtil.getCategoryCode(dataCategory, DCConst.DataResourceUseType.FIELD), platCode, tokenId).getObj();

        // The template list returned by the service is filled in place and returned as is, so it
        // must be non-null, and every element name must be non-null for the switch.
        for(MetadataItemVO metadataItemDTO : metadataItemVOList) {
            switch (metadataItemDTO.getElementName()){
                case "lzdc_sys_serial_number":
                    metadataItemDTO.setElementValue(tempEntity.getInfoItemOrder()!=null?tempEntity.getInfoItemOrder().toString():null);
                    break;
                case "lzdc_sys_field_code":
                    metadataItemDTO.setElementValue(tempEntity.getInfoItemCode());
                    break;
                case "lzdc_sys_field_name":
                    metadataItemDTO.setElementValue(tempEntity.getInfoItemName());
                    break;
                case "lzdc_sys_physical_field_name":
                    metadataItemDTO.setElementValue(tempEntity.getDataItemName());
                    break;
                case "lzdc_sys_data_length":
                    metadataItemDTO.setElementValue(tempEntity.getDataLength()!=null?tempEntity.getDataLength().toString():null);
                    break;
                case "lzdc_sys_data_type":
                    metadataItemDTO.setElementValue(tempEntity.getDataType());
                    break;
                case "lzdc_sys_data_range":
                    // The data range is always cleared, regardless of the info item's value.
                    metadataItemDTO.setElementValue(null);
                    break;
                case "lzdc_sys_data_scale":
                    metadataItemDTO.setElementValue(tempEntity.getDataScale()!=null?tempEntity.getDataScale().toString():null);
                    break;
                case "lzdc_sys_is_biz_primary_key":
                    metadataItemDTO.setElementValue(tempEntity.getIsPrimaryKey()!=null?tempEntity.getIsPrimaryKey().toString():"0");
                    break;
                case "lzdc_sys_is_required":
                    metadataItemDTO.setElementValue(tempEntity.getIsRequired()!=null?tempEntity.getIsRequired().toString():"0");
                    break;
                case "lzdc_sys_data_item_id":
                    metadataItemDTO.setElementValue(tempEntity.getDataItemId()!=null?tempEntity.getDataItemId().toString():null);
                    break;
                case "lzdc_sys_id":
                    metadataItemDTO.setElementValue(tempEntity.getInfoItemId()!=null?tempEntity.getInfoItemId().toString():null);
                    break;

                // entityId must be non-null because toString is called on it.
                case "lzdc_sys_entity_id":
                    metadataItemDTO.setElementValue(entityId.toString());
                    break;
                case "lzdc_sys_business_id":

                    // A new business id is drawn from WorkerId on every call, so converting the
                    // same info item twice yields different business ids.
                    metadataItemDTO.setElementValue(WorkerId.getNextId().toString());

                    break;
            }
        }

        return metadataItemVOList;
    }

    /**
     * 标准接口-根据信息项id查询详情
     */
    public static MetadataEntityInfoItemPO getItemInfoById(Long infoItemId, String tokenId,Integer dataCategory, String platCode) {
        // Wraps the id in an immutable one-element list for the batch read. Returns null when
        // nothing comes back; otherwise it returns the first converted item.
        List<Long> infoItemIds= Collections.singletonList(infoItemId);
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = DATA_STANDARD_CLIENT.getFieldWithElementByIds(infoItemIds, dataCategory, platCode, tokenId).getObj();
        if (CollectionUtils.isEmpty(metadataFieldWithElementVOS)) return null;
        List<MetadataEntityInfoItemPO> metadataFieldToInfoItem = metadataFieldToInfoItem(metadataFieldWithElementVOS);
        MetadataEntityInfoItemPO metadataEntityInfoItem = metadataFieldToInfoItem.get(0);
        return  metadataEntityInfoItem;
    }

    /**
     * Converts fields with elements into info items, one per field in the same order. Each item
     * starts from the wrapper's id and entity id; then each named element sets its property, and
     * unmatched names are ignored. Values are parsed with parseInt or parseLong, so non-numeric
     * text throws NumberFormatException.
     */
    private static List<MetadataEntityInfoItemPO> metadataFieldToInfoItem(List<MetadataFieldWithElementVO> metadataFieldWithElementVOList) {
      List<MetadataEntityInfoItemPO> result = new ArrayList<>();
      for (MetadataFieldWithElementVO metadataFieldWithElementVO: metadataFieldWithElementVOList ) {
          MetadataEntityInfoItemPO metadataEntityInfoItemPO = new MetadataEntityInfoItemPO();
          // The id and entity id come from the wrapper first. The lzdc_sys_id and
          // lzdc_sys_entity_id elements below overwrite them, and an empty element value
          // overwrites them with null.
          metadataEntityInfoItemPO.setInfoItemId(metadataFieldWithElementVO.getId());
          metadataEntityInfoItemPO.setEntityId(metadataFieldWithElementVO.getEntityId());
          for (MetadataItemVO metadataItemVO:metadataFieldWithElementVO.getMetadata()){
              String value = metadataItemVO.getElementValue();
              String name = metadataItemVO.getElementName();
              switch (name) {
                  case "lzdc_sys_field_name":
                      metadataEntityInfoItemPO.setInfoItemName(value);
                      break;
                  case "lzdc_sys_is_required":
                      // Empty numeric flags and sizes parse as 0 here. An empty data item id or
                      // data range becomes null instead.
                      metadataEntityInfoItemPO.setIsRequired(Integer.parseInt(StringUtils.isEmpty(value) ? "0": value));
                      break;
                  case "lzdc_sys_data_item_id":
                      metadataEntityInfoItemPO.setDataItemId(StringUtils.isEmpty(value)? null : Long.parseLong(value));
                      break;
                  case "lzdc_sys_is_biz_primary_key":
                      metadataEntityInfoItemPO.setIsPrimaryKey(Integer.parseInt(StringUtils.isEmpty(value)?"0":value));
                      break;
                  case "lzdc_sys_data_range":
                      metadataEntityInfoItemPO.setDataRange(StringUtils.isEmpty(value)? null : Long.parseLong(value));
                      break;
                  case "lzdc_sys_data_length":
                      metadataEntityInfoItemPO.setDataLength(Integer.parseInt(StringUtils.isEmpty(value)?"0":value));
                      break;
                  case "lzdc_sys_data_rule":
                      metadataEntityInfoItemPO.setDataRule(value);
                      break;
                  case "lzdc_sys_sync_status":
                      metadataEntityInfoItemPO.setInfoItemStatus(Integer.parseInt(StringUtils.isEmpty(value)?"0":value));
                      break;
                  case "lzdc_sys_description":
                      metadataEntityInfoItemPO.setDescription(value);
                      break;
                  case "lzdc_sys_data_type":
                      metadataEntityInfoItemPO.setDataType(value);
                      break;
                  case "lzdc_sys_data_scale":
                      metadataEntityInfoItemPO.setDataScale(Integer.parseInt(StringUtils.isEmpty(value)?"0":value));
                      break;
                  case "lzdc_sys_serial_number":
                      metadataEntityInfoItemPO.setInfoItemOrder(Integer.parseInt(StringUtils.isEmpty(value)?"0":value));
                      break;
                  case "lzdc_sys_physical_field_name":
                      metadataEntityInfoItemPO.setDataItemName(value);
                      break;
                  case "lzdc_sys_id":
                      metadataEntityInfoItemPO.setInfoItemId(StringUtils.isEmpty(value)? null : Long.parseLong(value));
                      break;
                  case "lzdc_sys_entity_id":
                      metadataEntityInfoItemPO.setEntityId(StringUtils.isEmpty(value)? null : Long.parseLong(value));
                      break;
              }

          }
          result.add(metadataEntityInfoItemPO);
      }
      return  result;
    }


    /**
     * 根据目录id获取实体id
     */
    public static Map<Long,Long> getEntityIdsByDirectoryIds(List<Long> ids,Integer dataCategory,String platCode,String tokenId) {
        // Passes through the directory-to-entity id map exactly as the service returns it.
        Map<Long,Long> map=DATA_STANDARD_CLIENT.getEntityIdsByDirectoryIds(ids,dataCategory,platCode,tokenId).getObj();
        return map;
    }

    /**
     * 根据目录id获取实体信息
     */
    public static Map<Long,Map> getEntitysByDirectoryIds(List<Long> ids,Integer dataCategory,String platCode,String tokenId) {
        // Returns the service's map of directory id to a raw Map of entity data without
        // conversion.
        Map<Long,Map> map=DATA_STANDARD_CLIENT.getEntityWithDirIdByDirectoryIds(ids,dataCategory,platCode,tokenId).getObj();
        return map;
    }

    /**
     * 根据目录id获取所有父目录id
     */
    public static List<String> getParentDirectoryIds(Long directoryId,Integer dataCategory,String platCode) {

        // The parent ids come back as Strings exactly as the DAO produces them, and no conversion
        // to Long is done.
        if (DCConst.DataResourceCategory.RES.equals(dataCategory)) {
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getParentDirectoryIds(directoryId);
        }
        // 数据、应用目录表
        return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getParentDirectoryIds(directoryId);
    }

    public static List<MetadataDirectoryPO> getDirectoryInIds(Map param,String platCode,Integer dataCategory) {
        // Only a resource-DAO lookup is supplied and the metadata lookup is null. Rows are built
        // as MetadataDirectoryPO rather than as DTOs.
        return ResAndDataUtil.simpleGetList(dataCategory,
                () ->  ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getDirectoryInIds(param),
                null,
                MetadataDirectoryPO::new);

    }


    public static List<ResAndDataDirectoryDTO> selectRecursionChildDirByDirId(Long directoryId, String platCode, Integer dataCategory){
        // Delegates to selectRecursiveByDirId on the DAO for the category and returns the
        // directories that recursive query yields for directoryId as DTOs.
        return ResAndDataUtil.simpleGetList(dataCategory,
                () ->  ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).selectRecursiveByDirId(directoryId),
                () ->  ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).selectRecursiveByDirId(directoryId),
                ResAndDataDirectoryDTO::new
        );


    }


}
