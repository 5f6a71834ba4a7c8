package com.prirera.data.resource.service.metadata.impl;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckDataItemNameDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.DBKeywordUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * Shared field-name and code validation on top of ImportFieldManager. Concrete subclasses supply
 * getDefaultCode and the file-table field check.
 */
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    IMetadataField metadataField;

    /**
     * 批量检测物理字段名称和信息项编码是否在元数据中已经存在
     *
     * @param batchCheckDataItemNameParamDTO 物理字段名称或者信息项编码集合: Key:
     *                                       实体id，value:物理字段名称和信息项编码集合
     */
    @Override
    public ResultEntity<Boolean> checkDataItemNameIsUse(BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO) {
        if (!StringUtils.isEmpty(batchCheckDataItemNameParamDTO.getEntityId())) {
          
            MetadataEntityPO entity = MetadataManager.selectEntityByEntityId(batchCheckDataItemNameParamDTO.getEntityId(),
                batchCheckDataItemNameParamDTO.getIsResources(), getDefaultCode(),
                    batchCheckDataItemNameParamDTO.getTokenId());
            if (entity != null) {

                List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataFieldsByEntityId(batchCheckDataItemNameParamDTO.getEntityId(), batchCheckDataItemNameParamDTO.getPlatCode(), batchCheckDataItemNameParamDTO.getIsResources(), batchCheckDataItemNameParamDTO.getTokenId());
                //检测在同一个数据项中，不能有相同的物理字段名称或者信息项编码
                List<CheckDataItemNameDTO> checkDataItemNameListDTO = batchCheckDataItemNameParamDTO.getCheckDataItemNameList();
                
                //主键的时候不能同文件表内置字段相同
                if (checkDataItemNameListDTO.size() == 1 && batchCheckDataItemNameParamDTO.getIsDataItemName() && DCConst.TRUE.equals(checkDataItemNameListDTO.get(0).getIsPrimaryKey())) {
                	// This applies only when exactly one field is submitted, it is in
                	// physical-name mode, and that field is flagged as a primary key.
                	if(checkInfoItemNameIsFiledName(checkDataItemNameListDTO.get(0).getDataItemName()) && batchCheckDataItemNameParamDTO.getIsDataItemName()){
                		return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(),
                                "物理字段名称【" + checkDataItemNameListDTO.get(0).getDataItemName() + "】为主键时不能和文件表内置字段相同");
                	}
                }
                
                // isDataItemName picks which wording is used for every error below: physical field
                // name, or information item code.
                String dataItemName = checkInfoItemCode(checkDataItemNameListDTO);
                if (!"".equals(checkInfoItemCode(checkDataItemNameListDTO))) {
                	if(batchCheckDataItemNameParamDTO.getIsDataItemName()){
                		return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(),
                                "物理字段名称【" + dataItemName + "】已存在");
                	}
                	return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(),
                            "信息项编码【" + dataItemName + "】已存在");
                }
                //检测在元数据中已经存在的物理字段名称和信息项编码以及名称是否重复
                for (CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO) {
                    if (checkDataItemNameDTO.getDataItemName() == null) {
                    	if(batchCheckDataItemNameParamDTO.getIsDataItemName()){
                    		return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_NULL.getCode(),
                                    "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "不能为空");
                    	}
                    	return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_IS_NULL.getCode(),
                                "信息项编码【" + checkDataItemNameDTO.getDataItemName() + "不能为空");
                    }
                    // A field name is compared with existing metadata only when it has text, so
                    // blank names are never reported as duplicates.
                    if (StringUtils.hasText(checkDataItemNameDTO.getInfoItemName())) {
                        if (checkInfoItemName(checkDataItemNameDTO.getInfoItemId(), checkDataItemNameDTO.getInfoItemName(), metadataEntityInfoItemPOList)) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_CN_NAME_EXIST.getCode(),
                                    "字段名称【" + checkDataItemNameDTO.getInfoItemName() + "】已存在");
                        }
                    }
                    if (checkInfoItemCode(checkDataItemNameDTO.getInfoItemId(), checkDataItemNameDTO.getDataItemName(), metadataEntityInfoItemPOList, batchCheckDataItemNameParamDTO.getTokenId(),batchCheckDataItemNameParamDTO.getIsDataItemName())) {
                    	if(batchCheckDataItemNameParamDTO.getIsDataItemName()){
                    		return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(),
                                    "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】已存在");
                    	}
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(),
                                "信息项编码【" + checkDataItemNameDTO.getDataItemName() + "】已存在");
                    } else {
                        //如果物理字段名称是数据库关键字,则不能导入
                        if(batchCheckDataItemNameParamDTO.getDbType() == null ){
                      	  // The default is written back onto the caller's parameter object, so
                      	  // later iterations and the caller see "mysql" as well.
                      	  batchCheckDataItemNameParamDTO.setDbType("mysql");
                        }
                        // The keyword check uses the submitted or defaulted database type. It runs
                        // only in physical-name mode and only after the name passed the metadata
                        // checks.
                        if(batchCheckDataItemNameParamDTO.getIsDataItemName() && DBKeywordUtil.isDBKeyword(checkDataItemNameDTO.getDataItemName(),batchCheckDataItemNameParamDTO.getDbType())){
                      	  return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_DATABASE_KEY_WORD.getCode(),"物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】是数据库关键字");
                        }
                    }
                }
                //如果该实体关联了物理表,则需要去匹配元数据文件
                if (entity.getDataSourceId() != null && batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                    String result = checkFieldIsExist(checkDataItemNameListDTO, entity, batchCheckDataItemNameParamDTO.getTokenId(), batchCheckDataItemNameParamDTO.getIsResources());
                    // An empty string from checkFieldIsExist means none of the submitted names
                    // exist as columns.
                    if (!"".equals(result)) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_EXIST_IN_DATABASE.getCode(),
                            "物理字段名称【" + result + "】 在数据表中已存在");
                    }
                }
            }
        }
        // false means no conflict was found. It is also returned when the entity id is empty or no
        // entity exists for it.
        return ResultEntity.successMessage(false);
    }

    /**
     * 根据实体id从数据库中查询出 所有元数据项
     */
    public List<MetadataEntityInfoItemPO> getMetadataFieldsByEntityId(Long entityId, String platCode, Integer isResources, String tokenId) {
        // Unlike the private overload, this reads items directly through MetadataManager and does
        // not build a filter query.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(entityId, isResources, platCode,tokenId);
        return metadataEntityInfoItemPOList;
    }

    /**
     * 根据实体id从元数据字段表中查询出 所有元数据项
     */
    private List<MetadataEntityInfoItemPO> getMetadataFieldsByEntityId(Long entityId, String platCode, Integer isResources, String tokenId, QueryModelDTO query) {
        EntityItemInfoSearchDTO entityItemInfoSearchDTO = new EntityItemInfoSearchDTO();
        entityItemInfoSearchDTO.setEntityId(entityId);
        entityItemInfoSearchDTO.setTokenId(tokenId);
        entityItemInfoSearchDTO.setIsResources(isResources);
        entityItemInfoSearchDTO.setPlatCode(platCode);
        entityItemInfoSearchDTO.setQuery(query);
        // When a query is passed in, that same object gets the entity filter group appended.
        // Reusing one query across calls adds another group on each call.
        QueryModelDTO queryModelDTO = entityItemInfoSearchDTO.getQuery() == null ? new QueryModelDTO() : entityItemInfoSearchDTO.getQuery();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterFieldDTO filterFieldDTO1 = new FilterFieldDTO();
        filterFieldDTO1.setFieldName("lzdc_sys_entity_id");
        filterFieldDTO1.setFieldType(40);
        filterFieldDTO1.setFieldValue(entityId);
        filterFieldDTO1.setOperationType(20);
        filterFields.add(filterFieldDTO1);

        FilterGroupModelDTO filterGroupModel1 = new FilterGroupModelDTO();
        filterGroupModel1.setFilterFields(filterFields);
        filterGroupModel1.setLogicType(0);
        FilterModelDTO filterModelDTO = queryModelDTO.getFilterModel();
        // A fresh filter model needs a mutable group list so the entity group can be added below.
        if (filterModelDTO == null) {
            filterModelDTO = new FilterModelDTO();
            filterModelDTO.setFilterGroupModel(new ArrayList<>());
        }
        List<FilterGroupModelDTO> filterGroupModel = filterModelDTO.getFilterGroupModel();
        filterGroupModel.add(filterGroupModel1);
        filterModelDTO.setFilterGroupModel(filterGroupModel);
        queryModelDTO.setFilterModel(filterModelDTO);
        entityItemInfoSearchDTO.setQuery(queryModelDTO);

        List<MetadataEntityInfoItemPO> infoItemPOList = new ArrayList<>();
        // The IInfoItem implementation is looked up by platCode, so the query can be served by a
        // different manager than this one.
        ResultEntity<MetadataItemAndValueVO> metadataItemAndValueVOResultEntity = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getInfoItems(entityItemInfoSearchDTO);
        if (metadataItemAndValueVOResultEntity != null && metadataItemAndValueVOResultEntity.getObj() != null && metadataItemAndValueVOResultEntity.getObj().getData() != null) {
            for (int i = 0; i < metadataItemAndValueVOResultEntity.getObj().getData().size(); i++) {
                Map<String, Object> infoItem = metadataItemAndValueVOResultEntity.getObj().getData().get(i);
                // Null rows in the result are skipped rather than converted.
                if (infoItem != null) {
                    infoItemPOList.add(metadataField.metadataFieldToInfoItem(infoItem));
                }
            }
        }
        return infoItemPOList;
    }

    /**
     * 信息项编码是否已存在
     */
    private boolean checkInfoItemCode(Long infoItemId, String dataItemName, List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, String tokenId, boolean isDataItemName) {
        // The first entry whose name matches, ignoring case, decides the result, so list order
        // matters. A match on the same infoItemId is the item being edited and counts as free; any
        // other match counts as taken.
        for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemList) {
            if (metadataEntityInfoItem.getDataItemName().equalsIgnoreCase(dataItemName) && infoItemId != null && infoItemId.equals(metadataEntityInfoItem.getInfoItemId())) {
                return false;
            } else if (metadataEntityInfoItem.getDataItemName().equalsIgnoreCase(dataItemName) && infoItemId == null) {
                return true;
            } else if (metadataEntityInfoItem.getDataItemName().equalsIgnoreCase(dataItemName) && infoItemId != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 信息项名称是否存在
     */
    private boolean checkInfoItemName(Long infoItemId, String itemName, List<MetadataEntityInfoItemPO> metadataEntityInfoItemList) {
    	// Items without a name are dropped before comparing. This builds a new list, so the
    	// caller's list is left unchanged.
    	metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s->s.getInfoItemName()!=null).collect(Collectors.toList());
        for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemList) {
            // Same first-match rule as the code check: a hit on the item's own id is allowed, and
            // a hit on any other item means the name is taken.
            if (metadataEntityInfoItem.getInfoItemName().equalsIgnoreCase(itemName) && infoItemId != null && infoItemId.equals(metadataEntityInfoItem.getInfoItemId())) {
                return false;
            } else if (metadataEntityInfoItem.getInfoItemName().equalsIgnoreCase(itemName) && infoItemId == null) {
                return true;
            } else if (metadataEntityInfoItem.getInfoItemName().equalsIgnoreCase(itemName) && infoItemId != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 在同一个数据项中，不能有相同的信息项编码
     */
    public String checkInfoItemCode(List<CheckDataItemNameDTO> checkDataItemNameDTOList) {
        // Returns the first name, in list order, that appears again elsewhere in the list,
        // ignoring case. For example, ["Age", "name", "AGE"] returns "Age". An empty string means
        // there are no duplicates. Null names never count as duplicates.
        for (int i = 0; i < checkDataItemNameDTOList.size(); i++) {
            String infoItemCode = checkDataItemNameDTOList.get(i).getDataItemName();
            for (int j = 0; j < checkDataItemNameDTOList.size(); j++) {
                if (j != i) {
                    if (infoItemCode != null && infoItemCode.equalsIgnoreCase(checkDataItemNameDTOList.get(j).getDataItemName())) {
                        return infoItemCode;
                    }
                }
            }
        }

        return "";
    }


    /**
     * 检测物理表中是否存在物理字段名称
     */
    @Override
    public Boolean checkPhysicsTableIsExistDataItemName(String dataItemName, String tableName, Long dataSourceId, String tokenId) {
        // A null dataSourceId makes this return false without any lookup.
        if (!StringUtils.isEmpty(dataItemName) && !StringUtils.isEmpty(dataSourceId)) {
            DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, getDefaultCode(), tokenId).getObj();
            if (dataSourceVO != null) {
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                // Properties are copied by matching name from the VO into the DTO the provider
                // expects.
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                DataStructProvider dataBaseProvider = DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
                if (dataBaseProvider != null) {
                    Boolean isExistsTable = dataBaseProvider.isExistsTable(tableName);
                    // Columns are checked only when the table exists; a missing table gives false.
                    if (isExistsTable) {
                        Boolean isExistsColumn = dataBaseProvider.isExistsColumn(tableName, dataItemName);
                        if (isExistsColumn) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Appends to the caller's list. Ids with no stored item and items whose name is a system field
     * are skipped.
     */
    private void getMetadataEntityInfoItemList(List<MetadataEntityInfoItemPO> infoItemPOList, List<Long> ids, String tokenId, Integer isRes) {
        for (int i = 0; i < ids.size(); i++) {
            MetadataEntityInfoItemPO infoItem = getItemInfoById(ids.get(i), tokenId, isRes);
            if (infoItem != null) {
                if(!ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).isSystemField(infoItem.getInfoItemName())){
                	infoItemPOList.add(infoItem);
                }
                
            }
        }
    }
}
