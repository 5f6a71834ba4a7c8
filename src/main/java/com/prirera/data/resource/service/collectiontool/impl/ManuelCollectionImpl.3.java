package com.prirera.data.resource.service.collectiontool.impl;

import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.collectiontool.ChildDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.DeleteDataEditingDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertChildTableDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertTableDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.SaveFillInTheDataDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.collectiontool.ChildMetadataEntityVO;
import com.prirera.data.resource.entity.vo.collectiontool.FieldRelationshipVO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.AsyncExecuteUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection, IManage {

    @Autowired
    IMetadataField metadataField;

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;

    @Override
    public ResultEntity<Map> deleteDataEditing(DeleteDataEditingDTO deleteDataEditingDTO) {
        Map result = new HashMap();
        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(deleteDataEditingDTO.getEntityId(), deleteDataEditingDTO.getDataResourceCategory(), deleteDataEditingDTO.getPlatCode(), deleteDataEditingDTO.getTokenId());
        // 数据源提供程序
        DataStructProvider dataStructProvider = getDataStructProvider(deleteDataEditingDTO.getTokenId(),
                metadataEntity.getDataSourceId(), deleteDataEditingDTO.getPlatCode());

        // 删除条件sql
        // 组装条件sql
        ResultEntity<String> getListDeleteWhereResult = ListDeleteUtil.getListDeleteWhere(deleteDataEditingDTO.getListDeleteModelDTO(), dataStructProvider.currentDataSource.getType());
        if (!getListDeleteWhereResult.getCode().equals(DCConst.FALSE)) {
            return ResultEntity.errorMessage(getListDeleteWhereResult.getCode(), getListDeleteWhereResult.getMsg());
        }
        String whereSql = (String) getListDeleteWhereResult.getObj();
        StringBuilder selectWhereSql = new StringBuilder();
        if (!("".equals(whereSql))) {
            whereSql = " and " + whereSql;
        }
        selectWhereSql.append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=0 ").append(whereSql);
        List<Map<String, Object>> masterDataList = dataStructProvider.selectData(metadataEntity.getEntityTableName(), selectWhereSql.toString());

        // 删除子级数据
        Map<Long, Map> childMetadataEntityMap = new HashMap<>();
        for (Map masterData : masterDataList) {
            recursionDeleteChildData(deleteDataEditingDTO.getPlatCode(), metadataEntity, deleteDataEditingDTO.getTokenId(), masterData, childMetadataEntityMap, deleteDataEditingDTO.getDataResourceCategory());
        }

        // 删除主表文件表数据
        AsyncExecuteUtil.submit(() -> deleteFileTableData(metadataEntity, deleteDataEditingDTO.getPlatCode(), masterDataList, deleteDataEditingDTO.getTokenId(), deleteDataEditingDTO.getDataResourceCategory()));

        // 删除主表数据
        execQueryDeleteSql(metadataEntity.getEntityTableName(), masterDataList, dataStructProvider, deleteDataEditingDTO.getEntityId(), deleteDataEditingDTO.getTokenId(), deleteDataEditingDTO.getPlatCode(), deleteDataEditingDTO.getDataResourceCategory());
        deleteDataSendRecordMsg(masterDataList.size(), metadataEntity.getEntityId(), deleteDataEditingDTO.getPlatCode(), deleteDataEditingDTO.getDataResourceCategory());
        result.put("successList", masterDataList.size());
        return ResultEntity.successMessage(result);
    }

    private void recursionDeleteChildData(String platCode, MetadataEntityPO currentMetadataEntity, String tokenId, Map data, Map<Long, Map> childMetadataEntityMap, Integer dataResourceCategory) {
        Map result = getChildMetadataEntityVOListAndFieldRelationshipList(platCode, currentMetadataEntity, childMetadataEntityMap, dataResourceCategory, tokenId);
        List<ChildMetadataEntityVO> childMetadataEntityVOList = (List) result.get("childMetadataEntityVOList");
        List<FieldRelationshipVO> fieldRelationshipList = (List) result.get("fieldRelationshipList");
        if (!CollectionUtils.isEmpty(childMetadataEntityVOList) && (data != null && currentMetadataEntity != null)) {
            // 组装子表
            assembleChildTable(childMetadataEntityVOList, currentMetadataEntity.getEntityId(), platCode, data, tokenId, fieldRelationshipList, dataResourceCategory);
            for (ChildMetadataEntityVO childMetadataEntityVO : childMetadataEntityVOList) {
                MetadataEntityPO childMetadataEntity = MetadataManager.selectEntityByEntityId(childMetadataEntityVO.getEntityId(), dataResourceCategory, platCode, tokenId);
                // 子级数据源提供程序
                DataStructProvider childDataStructProvider = getDataStructProvider(tokenId, childMetadataEntity.getDataSourceId(), platCode);

                for (Map childData : childMetadataEntityVO.getChildDetailShowVO().getData()) {
                    List<Map<String, Object>> childDataList = new ArrayList<>();
                    childDataList.add(childData);
                    // 删除子级文件表数据
                    deleteFileTableData(childMetadataEntity, platCode, childDataList, tokenId, dataResourceCategory);
                    // 继续递归子表
                    recursionDeleteChildData(platCode, childMetadataEntity, tokenId, childData, childMetadataEntityMap, dataResourceCategory);
                    // 删除子数据
                    execQueryDeleteSql(childMetadataEntity.getEntityTableName(), childDataList, childDataStructProvider, childMetadataEntity.getEntityId(), tokenId, platCode, dataResourceCategory);
                    deleteDataSendRecordMsg(childDataList.size(), childMetadataEntity.getEntityId(), platCode, dataResourceCategory);
                }
            }
        }
    }

    private Map getChildMetadataEntityVOListAndFieldRelationshipList(String platCode, MetadataEntityPO currentMetadataEntity, Map<Long, Map> childMetadataEntityMap, Integer dataResourceCategory, String tokenId) {
        Map result = new HashMap();
        List<ChildMetadataEntityVO> childMetadataEntityVOList = new ArrayList<>();
        List<FieldRelationshipVO> fieldRelationshipList = new ArrayList<>();
        if (childMetadataEntityMap.containsKey(currentMetadataEntity.getEntityId())) {
            result = childMetadataEntityMap.get(currentMetadataEntity.getEntityId());
            return result;
        }
        // 查询子表关系
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(currentMetadataEntity.getEntityId(), dataResourceCategory, platCode);
        if (!CollectionUtils.isEmpty(metadataEntityRelationsList)) {
            for (MetaEntityRelationsVO metadataEntityRelations : metadataEntityRelationsList) {
                // 查询字段关系
                FieldRelationshipVO fieldRelationship = getFieldRelationshipList(metadataEntityRelations.getPkInfoItemId(), metadataEntityRelations.getFkInfoItemId(), platCode, tokenId, dataResourceCategory);
                if (fieldRelationship != null) {
                    fieldRelationshipList.add(fieldRelationship);
                }
            }
            List<FieldRelationshipVO> fieldRelationshipVOList = new ArrayList<>();
            if (metadataEntityRelationsList != null) {
                for (MetaEntityRelationsVO metadataEntityRelations : metadataEntityRelationsList) {
                    FieldRelationshipVO fieldRelationship = getFieldRelationshipList(metadataEntityRelations.getPkInfoItemId(), metadataEntityRelations.getFkInfoItemId(), platCode, tokenId, dataResourceCategory);
                    if (fieldRelationship != null) {
                        fieldRelationshipVOList.add(fieldRelationship);
                    }
                }
            }
            // 获取并给子表VO赋值
            childMetadataEntityVOList = getChildMetadataEntityVOList(platCode, currentMetadataEntity.getEntityId(), fieldRelationshipVOList, dataResourceCategory, tokenId);
            childMetadataEntityMap.put(currentMetadataEntity.getEntityId(), result);
        }
        result.put("childMetadataEntityVOList", childMetadataEntityVOList);
        result.put("fieldRelationshipList", fieldRelationshipList);
        return result;
    }

    private ResultEntity checkRelateParentData(MetadataEntityPO currentMetadataEntity, String platCode, Map data, String tokenId, Long noChekEntityId, Integer dataResourceCategory) {
        // 查询父表关系
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getParentRelationsByEntityId(currentMetadataEntity.getEntityId(), dataResourceCategory, platCode);
        List<Long> allInfoItemIdList = metadataEntityRelationsList.stream().map(MetaEntityRelationsVO::getPkInfoItemId).collect(Collectors.toList());
        Map<MetadataEntityPO, Map> relateMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(metadataEntityRelationsList)) {
            // 查询父实体id
            Set<Long> pkEntityIdSet = metadataEntityRelationsList.stream().map(MetaEntityRelationsVO::getPkEntityId).collect(Collectors.toSet());
            for (Long pkEntityId : pkEntityIdSet) {
                Map dataMap = new HashMap();
                MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(pkEntityId, dataResourceCategory, platCode, tokenId);
                List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(), dataResourceCategory, platCode, tokenId);
                metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s -> DCConst.TRUE.equals(s.getIsPrimaryKey()) && !SysFieldHelper.sysFieldContains(s.getDataItemName())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(metadataEntityInfoItemList)) {
                    return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_THE_PARENT_ENTITY_HAS_NO_NATURAL_KEY_SET.getCode()), String.format("父实体【%s】未设置业务主键", metadataEntity.getEntityTableName()));
                }
                List<Long> pkInfoItemIdList = metadataEntityInfoItemList.stream().map(MetadataEntityInfoItemPO::getInfoItemId).collect(Collectors.toList());
                if (!allInfoItemIdList.containsAll(pkInfoItemIdList)) {
                    return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_INCLUDE_NATURAL_KEY_FIELDS_OF_ALL_PARENT_ENTITIES.getCode()), String.format("与父实体【%s】的数据关系中未包含所有父实体的业务主键字段", metadataEntity.getEntityTableName()));
                }
                for (MetadataEntityInfoItemPO pkInfoItem : metadataEntityInfoItemList) {
                    MetaEntityRelationsVO metadataEntityRelationsPO = metadataEntityRelationsList.stream().filter(s -> s.getPkInfoItemId().equals(pkInfoItem.getInfoItemId())).findFirst().get();
                    MetadataEntityInfoItemPO metadataEntityInfoItemPO = getItemInfoById(metadataEntityRelationsPO.getFkInfoItemId(), tokenId, dataResourceCategory, platCode);
                    dataMap.put(pkInfoItem.getDataItemName(), data.get(metadataEntityInfoItemPO.getDataItemName()));
                }
                relateMap.put(metadataEntity, dataMap);
            }
            for (MetadataEntityPO metadataEntityPO : relateMap.keySet()) {
                // 跳过无需检查的实体
                if (noChekEntityId != null && noChekEntityId.equals(metadataEntityPO.getEntityId())) {
                    continue;
                }
                DataStructProvider dataStructProvider = getDataStructProvider(tokenId, metadataEntityPO.getDataSourceId(), platCode);
                Map<String, Object> dataMap = relateMap.get(metadataEntityPO);
                List<Map<String, Object>> parentData = dataStructProvider.selectData(metadataEntityPO.getEntityTableName(), getWhereSql(dataMap, true, dataStructProvider.currentDataSource.getType()));
                if (CollectionUtils.isEmpty(parentData)) {
                    return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_ASSOCIATION_FOUND_IN_PARENT_ENTITY.getCode()), String.format("在父实体【%s】中未查询到关联数据", metadataEntityPO.getEntityTableName()));
                }
            }
        }


        return ResultEntity.successMessage(null);
    }

    private MetadataEntityInfoItemPO getItemInfoById(Long infoItemId, String tokenId, Integer isRes, String platCode) {
        List<Long> ids = new ArrayList<>();
        ids.add(infoItemId);
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = (List) dataStandardClient.getFieldWithElementByIds(ids, isRes, platCode, tokenId).getObj();
        MetadataEntityInfoItemPO metadataEntityInfoItem = (MetadataEntityInfoItemPO) metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS).get(0);
        return metadataEntityInfoItem;
    }

    /**
     * @description: 校验填报信息
     */
    private ResultEntity verification(SaveFillInTheDataDTO saveFillInTheDataDTO) throws Exception {
        // 定义统一返回结果
        ResultEntity verification = null;
        // 定义一个主表DTO对象
        InsertTableDataDTO masterTable = new InsertTableDataDTO();
        // 赋值
        masterTable = saveFillInTheDataDTO.getMasterTable();
        // 定义一个子表集合对象
        List<InsertChildTableDataDTO> childTable = new ArrayList<>();
        // 赋值
        childTable = saveFillInTheDataDTO.getChildTable();
        // 根据主表实体Id查询主表实体信息
        MetadataEntityPO currentMetadataEntity = MetadataManager.selectEntityByEntityId(masterTable.getEntityId(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId());

        // 获取过滤后的实体信息项
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = getFilteredEntityInfoItems(saveFillInTheDataDTO.getDirPlatCode(), currentMetadataEntity, saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
        // 判断实体信息项是否存在主键
        boolean hasPkInfoItems = getFilteredEntityInfoItems(saveFillInTheDataDTO.getDirPlatCode(), currentMetadataEntity, saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId()).stream().anyMatch(s -> DCConst.TRUE.equals(s.getIsPrimaryKey()));
        if (!hasPkInfoItems) {
            return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_SYNCHRONIZED_PRIMARY_KEYS.getCode()), StatusCodeEnum.DATA_RESOURCE_NO_SYNCHRONIZED_PRIMARY_KEYS.getMessage());
        }
        // 校验表数据规则
        verification = this.checkTableDataRule(metadataEntityInfoItemList, masterTable.getTableDataList(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), currentMetadataEntity.getEntityTableName());
        if (verification.getCode() != 0) {
            return verification;
        }
        // 批量校验元数据实体数据范围
        verification = CollectionToolHelper.batchCheckMetadataEntityDataRange(metadataEntityInfoItemList, masterTable.getTableDataList(), currentMetadataEntity.getEntityName(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), false);
        if (verification.getCode() != 0) {
            return verification;
        }
        // 校验父级表数据是否存在
        verification = checkRelateParentData(currentMetadataEntity, saveFillInTheDataDTO.getDirPlatCode(), masterTable.getTableDataList().get(0), saveFillInTheDataDTO.getTokenId(), null, saveFillInTheDataDTO.getDataResourceCategory());
        if (verification.getCode() != 0) {
            return verification;
        }

        // 校验表文件数据规则
        verification = checkFileTableDataRuleAndDataRange(saveFillInTheDataDTO.getFileTableDTOList(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), currentMetadataEntity, saveFillInTheDataDTO.getDataResourceCategory());
        if (verification.getCode() != 0) {
            return verification;
        }
        // 给子表字段赋值
        addValueChildTableField(masterTable, childTable, null, saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
        // 子表校验,遍历子表实体DTO
        for (InsertChildTableDataDTO insertChildTableDataDTO : childTable) {
            // 根据子表实体Id查询子表实体信息
            MetadataEntityPO childMetadataEntity = MetadataManager.selectEntityByEntityId(insertChildTableDataDTO.getEntityId(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId());
            if (!CollectionUtils.isEmpty(insertChildTableDataDTO.getTableDataList())) {
                for (ChildDataDTO childData : insertChildTableDataDTO.getTableDataList()) {
                    if (childData.getTableData() != null && !childData.getTableData().isEmpty()) {
                        // 获取子表实体信息项列表
                        List<MetadataEntityInfoItemPO> childMetadataEntityInfoItemList = getFilteredEntityInfoItems(saveFillInTheDataDTO.getDirPlatCode(), childMetadataEntity, saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
                        // 校验子表实体的表数据规则，该方法的主要目的是确保保存到子表实体表中的数据满足预定义的规则
                        verification = this.checkTableDataRule(childMetadataEntityInfoItemList, Collections.singletonList(childData.getTableData()), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), childMetadataEntity.getEntityTableName());
                        if (verification.getCode() != 0) {
                            return verification;
                        }
                        // 批量校验元数据实体数据范围
                        verification = CollectionToolHelper.batchCheckMetadataEntityDataRange(childMetadataEntityInfoItemList, Collections.singletonList(childData.getTableData()), childMetadataEntity.getEntityName(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), false);
                        if (verification.getCode() != 0) {
                            return verification;
                        }
                        // 校验表文件数据规则
                        verification = checkFileTableDataRuleAndDataRange(childData.getFileTableDTOList(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), childMetadataEntity, saveFillInTheDataDTO.getDataResourceCategory());
                        if (verification.getCode() != 0) {
                            return verification;
                        }
                        // 校验父级表数据是否存在
                        verification = checkRelateParentData(childMetadataEntity, saveFillInTheDataDTO.getDirPlatCode(), childData.getTableData(), saveFillInTheDataDTO.getTokenId(), masterTable.getEntityId(), saveFillInTheDataDTO.getDataResourceCategory());
                        if (verification.getCode() != 0) {
                            return verification;
                        }
                    }
                }
            }
        }
        // 填报数据校验是否重复
        verification = checkDataIsExist(masterTable, childTable, saveFillInTheDataDTO.getIsAdd(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getId(), saveFillInTheDataDTO.getDataResourceCategory());
        if (verification.getCode() != 0) {
            return verification;
        }
        return ResultEntity.successMessage(null);
    }

}
