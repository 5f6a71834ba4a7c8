package com.prirera.data.resource.service.collectiontool.impl;

import com.alibaba.fastjson.JSON;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.vo.login.LoginVO;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.core.service.login.impl.LoginImpl;
import com.prirera.data.center.entity.dto.rule.DataRuleValidateField;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleInstanceVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.entity.dto.collectiontool.ChildDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertChildTableDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertTableDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.SaveFillInTheDataDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.po.collectiontool.FormTemplatePO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.collectiontool.SaveFillInTheDataBaseVO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.RuleUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection, IManage {

    @Autowired
    AuthorizeImpl authorize;

    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    LoginImpl loginImpl;

    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;

    private ResultEntity checkFieldTableDataRule(DataRuleValidateField dataRuleValidateField,String platCode,String tokenId,Boolean isFileTable,String tableName,String showFieldName){
        if(StringUtils.isEmpty(dataRuleValidateField.getDataRule())||StringUtils.isEmpty(dataRuleValidateField.getValue())){
            return ResultEntity.successMessage(null);
        }
        List<String> dataRuleIdStrList =  Arrays.asList(dataRuleValidateField.getDataRule().split(","));
        List<Long> dataRuleIdList = new ArrayList<>();
        for(String id:dataRuleIdStrList){
            dataRuleIdList.add(Long.valueOf(id));
        }
        List<RuleConfigVO> ruleConfigs =(List<RuleConfigVO>) dataStandardClient.getRuleConfigByIds(dataRuleIdList,platCode,tokenId).getObj();
        List<RuleInstanceVO> ruleInstances =(List<RuleInstanceVO>) dataStandardClient.getRuleInstanceByFieldId(dataRuleValidateField.getFieldId(),platCode,tokenId).getObj();
        if(!CollectionUtils.isEmpty(ruleConfigs)) {
            for(RuleConfigVO ruleConfig:ruleConfigs){
                RuleInstanceVO ruleInstance = null;
                if (
                        Objects.equals(0, ruleConfig.getType())
                                && DCConst.RuleConfigSystemCode.NEED_CONFIG_RULES.contains(ruleConfig.getCode())
                                && ruleInstances != null
                ) {
                    ruleInstance = ruleInstances.stream().filter(item -> Objects.equals(ruleConfig.getId(), item.getRuleId())).findFirst().orElse(null);
                }
                boolean pass = RuleUtil.checkSingleRuleIsPass(ruleConfig, ruleInstance, dataRuleValidateField, null);
                if (!pass) {
                    return ResultEntity.errorMessage(
                            StatusCodeEnum.DATA_RESOURCE_CHECK_FILE_TABLE_DATA_RULE.getCode(),
                            String.format("%s实体【%s】下的字段【%s】验证规则【%s】未通过",  Boolean.TRUE.equals(isFileTable) ? "文件" : "",  tableName,  showFieldName, ruleConfig.getName()),
                            dataRuleValidateField.getValue()
                    );
                }
            }
        }
        return ResultEntity.successMessage(null);
    }

    private SaveFillInTheDataBaseVO getBaseData(SaveFillInTheDataDTO saveFillInTheDataDTO, ResAndDataDirectoryDTO resAndDataDirectoryDTO){
        SaveFillInTheDataBaseVO saveFillInTheDataBaseVO = new SaveFillInTheDataBaseVO();
        String userName = ((LoginVO) loginImpl.getLoginInfo(saveFillInTheDataDTO.getTokenId()).getObj()).getUserName();
        UserInfoDTO userInfoDTO = authorize.getUserInfoByTokenId(saveFillInTheDataDTO.getTokenId());
        //获取主键字段数据信息
        Map filedPrimaryKeyData = addFiledPrimaryKey(saveFillInTheDataDTO.getMasterTable(),saveFillInTheDataDTO.getDirPlatCode(),saveFillInTheDataDTO.getTokenId(),saveFillInTheDataDTO.getDataResourceCategory());
        Integer mode = DCConst.TRUE;
        if(saveFillInTheDataDTO.getId()!=null){
            FormTemplatePO formTemplate = ((ICollectionToolDao)ServiceUtil.getCollectionToolDao(getDefaultCode(),ICollectionToolDao.class)).selectFormTemplateById(saveFillInTheDataDTO.getId());
            mode = formTemplate.getMode();
        }
        saveFillInTheDataBaseVO.setUserName(userName);
        saveFillInTheDataBaseVO.setFiledPrimaryKeyData(filedPrimaryKeyData);
        saveFillInTheDataBaseVO.setMode(mode);
        saveFillInTheDataBaseVO.setMetadataDirectoryPO(resAndDataDirectoryDTO);
        saveFillInTheDataBaseVO.setUserInfoDTO(userInfoDTO);
        return saveFillInTheDataBaseVO;
    }

    private ResAndDataDirectoryDTO getResAndDataDirectoryDTO(SaveFillInTheDataDTO saveFillInTheDataDTO) {
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(
                saveFillInTheDataDTO.getDirectoryId(),
                saveFillInTheDataDTO.getDirPlatCode(),
                saveFillInTheDataDTO.getDataResourceCategory(),
                saveFillInTheDataDTO.getTokenId()
        );
        return resAndDataDirectoryDTO;
    }

    private Map<String,Object> addFiledPrimaryKey(InsertTableDataDTO insertTableDataDTO,String platCode,String tokenId, Integer dataResourceCategory){
        Map<String, Object> tableData = insertTableDataDTO.getTableDataList().get(0);
        // 根据实体id获取实体信息
        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(
                insertTableDataDTO.getEntityId(),dataResourceCategory,platCode,tokenId
        );
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(
                metadataEntity.getEntityId(),dataResourceCategory,platCode,tokenId
        );
        //找出主键信息
        metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);
        metadataEntityInfoItemList = metadataEntityInfoItemList.stream()
                .filter(s -> Objects.equals(s.getIsPrimaryKey(), DCConst.TRUE))
                .collect(Collectors.toList());
        Map<String,Object> data = new HashMap<>();
        for(MetadataEntityInfoItemPO metadataEntityInfoItemPO:metadataEntityInfoItemList){
            data.put(metadataEntityInfoItemPO.getDataItemName(),tableData.get(metadataEntityInfoItemPO.getDataItemName()));
        }
        return data;
    }

    private ResultEntity checkPkDataExist(String platCode,InsertChildTableDataDTO insertChildTableDataDTO,String tokenId, Integer dataResourceCategory){
        //根据实体id获取实体信息
        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(
                insertChildTableDataDTO.getEntityId(),dataResourceCategory,platCode,tokenId
        );
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(
                metadataEntity.getEntityId(),dataResourceCategory,platCode,tokenId
        );
        //找出主键信息
        metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);
        metadataEntityInfoItemList = metadataEntityInfoItemList.stream()
                .filter(s -> Objects.equals(s.getIsPrimaryKey(), DCConst.TRUE))
                .collect(Collectors.toList());
        Set<Map<String,Object>> set = new HashSet<>();
        List<Map> mapList = new ArrayList<>();
        //本次要删除的数据的id
        List<String> deleteTableDataIdList = insertChildTableDataDTO.getDeleteTableDataIdList();
        if (!CollectionUtils.isEmpty(insertChildTableDataDTO.getTableDataList())){
            DataStructProvider dataStructProvider = getDataStructProvider(tokenId,insertChildTableDataDTO.getDataSourceId(),platCode);
            for (ChildDataDTO childDataDTO : insertChildTableDataDTO.getTableDataList()){
                //标识是旧数据,跳过检查
                if (childDataDTO.getIsOldData() != null && childDataDTO.getIsOldData()){
                    continue;
                }
                Map pkDataMap = new HashMap<>();
                for (MetadataEntityInfoItemPO metadataEntityInfoItem :metadataEntityInfoItemList){
                    for (String key : childDataDTO.getTableData().keySet()){
                        if (key.equalsIgnoreCase(metadataEntityInfoItem.getDataItemName())){
                            pkDataMap.put(key,childDataDTO.getTableData().get(key));
                        }
                    }
                }
                if (!pkDataMap.isEmpty()){
                    set.add(pkDataMap);
                    mapList.add(pkDataMap);
                }
                List<Map<String, Object>> dataList = dataStructProvider.selectData(metadataEntity.getEntityTableName(), getWhereSql(pkDataMap,true,dataStructProvider.currentDataSource.getType()));
                if (!CollectionUtils.isEmpty(dataList)) {
                    List<String> idList = getIdList(dataList, deleteTableDataIdList);
                    if (!CollectionUtils.isEmpty(idList)) {
                        return ResultEntity.errorMessage(
                                StatusCodeEnum.DATA_RESOURCE_DATA_FILLING_ALREADY_EXISTS.getCode(),
                                String.format("数据表【%s】中，已经存在【%s】的数据",metadataEntity.getEntityTableName(), JSON.toJSONString(pkDataMap))
                        );
                    }
                }
            }
        }
        if (set.size()!=mapList.size()){
            return ResultEntity.errorMessage(
                    StatusCodeEnum.DATA_RESOURCE_DATA_FILLING_DUPLICATE_DATA.getCode(),
                    String.format("数据表【%s】中，填写了多条业务主键相同的数据",metadataEntity.getEntityTableName())
            );
        }
        return ResultEntity.successMessage(null);
    }
    /**
     * 获取数据列表的id
     */
    private List<String> getIdList (List<Map<String, Object>> dataList,List<String> deleteTableDataIdList){
        List<String> idList = new ArrayList<>();
        for (Map<String,Object> map : dataList) {
            Object id;
            if (map.containsKey(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID))){
                id = map.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
            }else {
                id = map.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).toLowerCase());
            }
            if (id!=null){
                idList.add(id.toString());
            }
        }
        idList.removeAll(deleteTableDataIdList);
        return idList;
    }

    /**
     * 递归更新子表数据
     */
    private void recursionUpdateChildData(Map oldData, Map currData, MetadataEntityPO currentMetadataEntity, String platCode, String tokenId, Integer dataResourceCategory) {
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(
                currentMetadataEntity.getEntityId(),dataResourceCategory,platCode
        );
        if (CollectionUtils.isEmpty(metadataEntityRelationsList)){
            return;
        }
        Map<Long,List<MetaEntityRelationsVO>> entityIdAndMetadataEntityRelations = metadataEntityRelationsList.stream().collect(Collectors.groupingBy( MetaEntityRelationsVO::getFkEntityId));
        Map<MetadataEntityPO, Map<String,Object>> metadataEntityAndUpdateData = new HashMap<>();
        Map<MetadataEntityPO, Map<String,Object>> metadataEntityAndWhereData = new HashMap<>();
        for (Long entityId : entityIdAndMetadataEntityRelations.keySet()){
            Map updateData =new HashMap<>();
            Map whereData =new HashMap<>();
            MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(entityId,dataResourceCategory,platCode,tokenId);
            List<MetaEntityRelationsVO> curMetadataEntityRelationsList = entityIdAndMetadataEntityRelations.get(entityId);
            for (MetaEntityRelationsVO metadataEntityRelations : curMetadataEntityRelationsList) {
                MetadataEntityInfoItemPO parentMetadataEntityInfoItem = getItemInfoById(metadataEntityRelations.getPkInfoItemId(),tokenId,dataResourceCategory,platCode);
                MetadataEntityInfoItemPO childMetadataEntityInfoItem = getItemInfoById(metadataEntityRelations.getFkInfoItemId(),tokenId,dataResourceCategory,platCode);
                // 子表关联字段
                updateData.put(childMetadataEntityInfoItem.getDataItemName(),currData.get(parentMetadataEntityInfoItem.getDataItemName()));
                //原始数据
                whereData.put(childMetadataEntityInfoItem.getDataItemName(),oldData.get(parentMetadataEntityInfoItem.getDataItemName()));
            }
            metadataEntityAndUpdateData.put(metadataEntity,updateData);
            metadataEntityAndWhereData.put(metadataEntity,whereData);

        }
        for (MetadataEntityPO metadataEntityPO : metadataEntityAndUpdateData.keySet()){
            DataStructProvider dataStructProvider = getDataStructProvider(tokenId,metadataEntityPO.getDataSourceId(),platCode);
            Map<String,Object> updateData = new HashMap<>();
            Map<String,Object> whereData = new HashMap<>();
            whereData.putAll(metadataEntityAndWhereData.get(metadataEntityPO));
            updateData.putAll(metadataEntityAndUpdateData.get(metadataEntityPO));
            //查询原始数据
            List<Map<String, Object>> oldDataList = dataStructProvider.selectData(metadataEntityPO.getEntityTableName(),getWhereSql(whereData,true,dataStructProvider.currentDataSource.getType()));
            if (!CollectionUtils.isEmpty(oldDataList)){
                for (Map dataMap : oldDataList) {
                    updateByWhereData(dataStructProvider,updateData,whereData,metadataEntityPO.getEntityTableName());
                    Map<String,Object> updateDataMap = new HashMap<>();
                    updateDataMap.putAll(dataMap);
                    updateDataMap.putAll(updateData);
                    recursionUpdateChildData (dataMap, updateDataMap, metadataEntityPO,  platCode,  tokenId, dataResourceCategory);
                }
            }
        }

    }

    /**
     * 根据where数据更新表数据
     */
    private void updateByWhereData(DataStructProvider dataStructProvider,Map<String,Object> updateData,Map<String,Object> whereData,String tableName){
        StringBuilder updateSql = new StringBuilder();
        updateSql.append("UPDATE ")
                .append(handleField(dataStructProvider.getDbType(), tableName))
                .append(" set ");
        int i =0;
        for(String key:updateData.keySet()){
            if(i==updateData.size()-1){
                updateSql.append(handleField(dataStructProvider.currentDataSource.getType(), key)).append("=").append(handleData(updateData.get(key), dataStructProvider.currentDataSource.getType()));
            }else {
                updateSql.append(handleField(dataStructProvider.currentDataSource.getType(), key)).append("=").append(handleData(updateData.get(key), dataStructProvider.currentDataSource.getType())).append(",");
            }
            i++;
        }
        updateSql.append(" where 1=1 ");
        for (String key : whereData.keySet()){
            updateSql.append(" and ").append(handleField(dataStructProvider.currentDataSource.getType(), key)).append(handleNull(whereData.get(key), handleField(dataStructProvider.currentDataSource.getType(),key)));
        }
        dataStructProvider.execQuery(updateSql.toString());
    }
    private Object handleNull(Object value, String dbType){
        if(value==null){
            return " is null";
        }
        return " = " + handleData(value, dbType);
    }

    /**
     * 删除文件表和子表子表相关信息
     */
    private void deleteFileAndChildTableData(SaveFillInTheDataDTO saveFillInTheDataDTO, ResAndDataDirectoryDTO resAndDataDirectoryDTO) {
        Map<Long, Map> childMetadataEntityMap = new HashMap<>();
        //删除主表的文件数据
        if (!CollectionUtils.isEmpty(saveFillInTheDataDTO.getMasterTable().getDeleteFileIdList())) {
            deleteFileTableData(saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getMasterTable().getFileTableId(), saveFillInTheDataDTO.getMasterTable().getDeleteFileIdList(), saveFillInTheDataDTO.getDataResourceCategory(), resAndDataDirectoryDTO.getSpecialDatabaseId());
        }
        //删除子表数据
        if (!CollectionUtils.isEmpty(saveFillInTheDataDTO.getChildTable())) {
            for (InsertChildTableDataDTO insertChildTableDataDTO : saveFillInTheDataDTO.getChildTable()) {
                //获取子表本次要删除的 旧的 数据
                List<Map<String, Object>> masterDataList = getTableDataByIdList(insertChildTableDataDTO.getTableName(), insertChildTableDataDTO.getDeleteTableDataIdList(), saveFillInTheDataDTO.getTokenId(), insertChildTableDataDTO.getDataSourceId(), saveFillInTheDataDTO.getDirPlatCode());
                MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(insertChildTableDataDTO.getEntityId(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId());
                //子子表级联删除
                if (!CollectionUtils.isEmpty(masterDataList)) {
                    for (Map masterData : masterDataList) {
                        //递归删除子表数据
                        recursionDeleteChildData(saveFillInTheDataDTO.getDirPlatCode(), metadataEntity, saveFillInTheDataDTO.getTokenId(), masterData, childMetadataEntityMap, saveFillInTheDataDTO.getDataResourceCategory());
                    }
                    //删除文件表文件
                    deleteFileTableData(metadataEntity, saveFillInTheDataDTO.getDirPlatCode(), masterDataList, saveFillInTheDataDTO.getTokenId(),saveFillInTheDataDTO.getDataResourceCategory());
                    //删除子表记录
                    DataStructProvider dataStructProvider = getDataStructProvider(saveFillInTheDataDTO.getTokenId(), insertChildTableDataDTO.getDataSourceId(), saveFillInTheDataDTO.getDirPlatCode());
                    execQueryDeleteSql(insertChildTableDataDTO.getTableName(), masterDataList, dataStructProvider, metadataEntity.getEntityId(), saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory());
                    //发送删除记录消息
                    deleteDataSendRecordMsg(masterDataList.size(), metadataEntity.getEntityId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory());
                }
                deleteFileTableData(saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getDirPlatCode(), insertChildTableDataDTO.getFileTableId(), insertChildTableDataDTO.getDeleteFileIdList(), saveFillInTheDataDTO.getDataResourceCategory(), resAndDataDirectoryDTO.getSpecialDatabaseId());
            }
        }
    }
}
