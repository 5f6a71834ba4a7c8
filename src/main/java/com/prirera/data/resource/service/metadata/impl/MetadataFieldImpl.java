/*
 * Maintains the fields (info items) of metadata entities across platforms. It deletes a selection
 * of an entity's fields, updates one field, unlinks a field from its data item, reads fields by id
 * as display objects, and converts field rows or element lists to MetadataEntityInfoItemPO. Field
 * values come from the IInfoItem, IInfoItemSync and DAO managers that ServiceUtil picks by
 * platCode, and from DataStandardClient, which serves data sources, data items, code tables and
 * field records and takes their saves and deletes. Physical tables are reached through a
 * DataStructProvider built from the entity's data source, which tests for data, reads columns and
 * drops columns. Changes are announced on RabbitMQ and through SendMqMsgUtil, and platCode and,
 * for most calls, tokenId are passed along every call chain.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteInfoItemDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteMetadataInfoItemsMsg;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.resource.metadata.InfoItemPropertyDTO;
import com.prirera.data.center.entity.dto.resource.metadata.UpdateMetadataInfoItemMsg;
import com.prirera.data.center.entity.dto.standard.metadata.BatchSaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataItemElementDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.AddItemInfoParamDTO;
import com.prirera.data.resource.entity.dto.metadata.HandleInfoItemStatusDTO;
import com.prirera.data.resource.entity.dto.metadata.TheDataItemIdIsBindTheEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateFieldDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.data.resource.service.metadata.IResAndDataDirEntity;
import com.prirera.data.resource.service.metadata.IResAndDataInfoItemManager;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.dcbase.util.SendMqMsgUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.RabbitMQUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@RefreshScope
@Service
public class MetadataFieldImpl implements IMetadataField {
    /**
     * Defaults to "mysql" when the property is absent. Its only use is as the dialect argument
     * that ListDeleteUtil receives when the delete query is built.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    @Autowired
    IResAndDataDirEntity resAndDataDirEntity;

    /**
     * Remote client for the standard service. Field records, data items, data sources, code tables
     * and rule instances are read or changed through it, always with platCode and usually with
     * tokenId.
     */
    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    IResAndDataInfoItemManager resAndDataInfoItemManager;

    /**
     * The bean's own interface, injected so that getItemInfoById converts element lists through
     * the container-managed bean rather than through this instance directly.
     */
    @Autowired
    IMetadataField metadataField;

    /**
     * Element name of a field's id. It is the key read from field value maps and also the field
     * name of the delete filter built in delMetadataEntityInfoItems.
     */
    private static String ID="lzdc_sys_id";

    /**
     * Fragments of the log and error texts. LOG_TIP_MODIFY sits between an old value and a new
     * value in updateFieldLog.
     */
    private static final String LOG_TIP_MODIFY = "】修改为【";
    private static final String IS_EXIST = "】已存在";
    private static final String DATA_ITEM_NAME = "物理字段名称【";
    private static final String CHECK_MSG = "】为主键时不能和文件表内置字段相同";
    private static final String INFO_ITEM = "信息项编码【";
    private static final String FIELD_CODE = "字段编码【";

    /**
     * 删除数据资源信息项
     *
     * @param entityId                   实体表id
     * @param deleteParamDTO             删除参数
     * @param isChild                    是否是复合字段下的子字段
     * @param tokenId                    tokenId
     * @return 结果实体
     */
    @Override
    public ResultEntity<Map> delMetadataEntityInfoItems(Long entityId, DeleteInfoItemDTO deleteParamDTO, String tokenId,Integer isChild) {
        // 构建实体下的字段id查询条件
        deleteParamDTO.setFieldName(ID);
        // Together with ID, field type 40 tells ListDeleteUtil that the selection carried by
        // deleteParamDTO is expressed over the field-id column.
        deleteParamDTO.setFieldType(40);
        // Yields a query model when the request selects particular fields, or a null object, in
        // which case every field of the entity is loaded below.
        ResultEntity<QueryModelDTO> result = ListDeleteUtil.getListDeleteQuery(deleteParamDTO, this.dbType);
        // Any code other than DCConst.FALSE counts as a failure here, and its code and message are
        // returned before any lookup or deletion runs.
        if (!result.getCode().equals(DCConst.FALSE))
            return ResultEntity.errorMessage(result.getCode(), result.getMsg());

        // The delete first selects field rows, drops system fields and refuses primary keys. For
        // each remaining field it cleans up the data item, child entity and rule instances. It
        // then removes the field records, drops physical columns, unlinks data range configs and
        // publishes the deletion. resultMap carries successList and failedList. logInfo grows one
        // sentence naming the deleted items, and pkErrorInfo collects the bracketed names of
        // refused key fields.
        Map resultMap = new HashMap();
        List<String> successList = new ArrayList();
        List<String> failedList = new ArrayList();
        StringBuilder logInfo=new StringBuilder();
        StringBuilder pkErrorInfo=new StringBuilder();

        // 查询所有字段信息(分组)
        // queryModelDTO 不为空则是，查期拆表下面的子父表下面的所有字段或者拆表下面的所有子表或标的所有字段
        List<Map<String, Object>> metadataFields = null;
        if(result.getObj()!= null){
            EntityItemInfoSearchDTO entityItemInfoSearchDTO = new EntityItemInfoSearchDTO();
            entityItemInfoSearchDTO.setEntityId(entityId);
            entityItemInfoSearchDTO.setQuery(result.getObj());
            entityItemInfoSearchDTO.setPlatCode(deleteParamDTO.getPlatCode());
            entityItemInfoSearchDTO.setTokenId(tokenId);
            entityItemInfoSearchDTO.setIsResources(deleteParamDTO.getIsResources());
            ResultEntity<MetadataItemAndValueVO> metadataItemAndValueVOResultEntity = ServiceUtil.getInfoItemManager(deleteParamDTO.getPlatCode(), IInfoItem.class).getInfoItems(entityItemInfoSearchDTO);
            metadataFields = metadataItemAndValueVOResultEntity.getObj().getData();
        }else {
            metadataFields = getMetadataIdsByEntityId(entityId,deleteParamDTO.getIsResources(), tokenId, deleteParamDTO.getPlatCode());
        }
        List<Long> ids = new ArrayList<>();
        for (Map<String,Object> map : metadataFields){
            if (map.containsValue(ID))
                ids.add(Long.valueOf(map.get(ID).toString()));
        }

        // 查询实体数据
        MetadataEntityPO entityPO = MetadataManager.selectEntityByEntityId(entityId, deleteParamDTO.getIsResources(), deleteParamDTO.getPlatCode(), tokenId);

        // 判断实体是否存在数据
        Boolean isExistDataRet = isExistData(entityPO, tokenId, deleteParamDTO.getPlatCode());

        // 遍历获取信息项
        List<MetadataEntityInfoItemPO> infoItemPOList = new ArrayList<>();
        // Fills infoItemPOList from the rows, skipping null rows and system fields, so only user
        // fields can reach deletion.
        getMetadataEntityInfoItemList(infoItemPOList, metadataFields, deleteParamDTO.getPlatCode());

        // 删除的信息项id
        List<Long> delInfoItemIds = new ArrayList<>(infoItemPOList.size());
        // 删除的信息项
        List<InfoItemPropertyDTO> infoItemInfos = new ArrayList<>(infoItemPOList.size());
        // 删除成功的信息项
        List<MetadataEntityInfoItemPO> successInfoItemInfos = new ArrayList<>();
        // Null when the entity has no data source id or the source cannot be read. A null provider
        // makes deleteInfoItemAndHistory skip every column drop, while the field records are still
        // removed.
        DataStructProvider dataBaseProvider = getDataBaseProviderByDataSourceId(entityPO.getDataSourceId(), deleteParamDTO.getPlatCode());
        //处理信息项
        for (MetadataEntityInfoItemPO infoItem : infoItemPOList) {
            // 信息项不为空且非主键
            if (infoItem != null && checkDelInfoItem(infoItem, failedList, isExistDataRet, pkErrorInfo,deleteParamDTO.getPlatCode())) {
                // 处理信息项删除关联操作
                handleInfoItemDeleteRelateOperation(infoItem,tokenId,deleteParamDTO.getPlatCode());
                recordLog(deleteParamDTO, logInfo, entityPO, infoItem);
                delInfoItemIds.add(infoItem.getInfoItemId());
                // A property copy of each deleted field feeds both handDataRangeConfig and the
                // deletion message.
                InfoItemPropertyDTO deleted = new InfoItemPropertyDTO();
                BeanUtils.copyProperties(infoItem, deleted);
                infoItemInfos.add(deleted);
                successList.add(infoItem.getInfoItemId().toString());
                successInfoItemInfos.add(infoItem);
            }
        }
        // When every selected field was refused, none of the removal steps, the range cleanup or
        // the deletion message run.
        if (!delInfoItemIds.isEmpty()) {
            //从信息项中删除
            dataStandardClient.deleteFieldByIds(delInfoItemIds,deleteParamDTO.getIsResources(),deleteParamDTO.getPlatCode(),tokenId);
            // After the field records are removed by id, columns are dropped only where no column
            // data is found. Then other fields' range configs stop pointing at the deleted ids,
            // and the deletion is published last on DC.Resource.deleteMetadataInfoItems.
            deleteInfoItemAndHistory(successInfoItemInfos, dataBaseProvider, entityPO.getEntityTableName());
            handDataRangeConfig(infoItemInfos, entityId,deleteParamDTO.getPlatCode(),tokenId,deleteParamDTO.getIsResources());
            RabbitMQUtil.publish("DC.Resource.deleteMetadataInfoItems", new DeleteMetadataInfoItemsMsg(infoItemInfos
                    ,entityId,entityPO.getDirectoryId(),deleteParamDTO.getPlatCode(),tokenId,deleteParamDTO.getEnableLzdp()));
        }
        // Key refusals are published once, as a single error log that lists every refused field
        // name.
        logPKFieldDelErrorInfo(tokenId,pkErrorInfo,deleteParamDTO.getPlatCode());
        if (!StringUtils.isEmpty(logInfo.toString())) {
            logSystemInfo(logInfo.toString(), deleteParamDTO.getPlatCode(), tokenId);
        }
        // distinct() keeps each id once, even if the selection returned the same field in more
        // than one row.
        successList = successList.stream().distinct().collect(Collectors.toList());
        failedList = failedList.stream().distinct().collect(Collectors.toList());
        resultMap.put("successList", successList);
        resultMap.put("failedList", failedList);
        // The status message template takes the success count first and the failure count second.
        String delMsg = String.format(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getMessage(), successList.size(), failedList.size());
        // The Spoon notification is sent whatever the outcome, even when nothing was deleted.
        SendMqMsgUtil.sendMsgToSpoon(entityId, entityPO.getDirectoryId(), entityPO.getEntityName(), deleteParamDTO.getPlatCode(), entityPO.getDataSourceId(),entityPO.getEntityTableName());
        // Any refusal turns the whole answer into an error that still carries both lists. Example:
        // three selected fields with one primary key give a successList of two ids, a failedList
        // of one, and the DATA_RESOURCE_DELETE_MSG error code.
        if (failedList.isEmpty()) {
            return ResultEntity.successMessage(delMsg, resultMap);
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), delMsg, resultMap);
        }
    }

    /**
     * The first deleted field starts a sentence whose wording depends on platCode (Manage;
     * Collection or Apply; Standard). Every later field is appended as a separator plus its
     * bracketed name. Example on Manage deleting A then B: the opening sentence names the entity
     * and A, followed by the separator and B. With any other platCode, even the first field gets
     * only the appended form.
     */
    private static void recordLog(DeleteInfoItemDTO deleteParamDTO, StringBuilder logInfo, MetadataEntityPO entityPO, MetadataEntityInfoItemPO infoItem) {
        if(logInfo.length()==0&&"Manage".equals(deleteParamDTO.getPlatCode())){
            logInfo.append("删除信息项 数据资源【").append(entityPO.getEntityName()).append("】中删除信息项【").append(infoItem.getInfoItemName()).append("】");
        }else if (logInfo.length()==0&&("Collection".equals(deleteParamDTO.getPlatCode())||"Apply".equals(deleteParamDTO.getPlatCode()))){
            logInfo.append("删除字段 数据表【").append(entityPO.getEntityName()).append("】中删除字段【").append(infoItem.getInfoItemName()).append("】");
        }else if (logInfo.length()==0&&"Standard".equals(deleteParamDTO.getPlatCode())){
            logInfo.append("删除字段 数据实体【").append(entityPO.getEntityName()).append("】中删除字段【").append(infoItem.getInfoItemName()).append("】");
        }else
            logInfo.append("、【").append(infoItem.getInfoItemName()).append("】");
    }

    /**
     * Builds an entity-scoped query with one filter group on lzdc_sys_entity_id, using entityId as
     * the value (field type 40, operation type 20), and asks the platform's IInfoItem manager for
     * the rows. Returns the raw row maps, or null when the result, its object or its data is null.
     */
    private List<Map<String, Object>> getMetadataIdsByEntityId(Long entityId, Integer isResources,String tokenId,String platCode){
        EntityItemInfoSearchDTO entityItemInfoSearchDTO=new EntityItemInfoSearchDTO();
        entityItemInfoSearchDTO.setEntityId(entityId);
        entityItemInfoSearchDTO.setTokenId(tokenId);
        entityItemInfoSearchDTO.setIsResources(isResources);
        entityItemInfoSearchDTO.setPlatCode(platCode);
        // If the DTO already carried a query, that query would keep its filter groups, and the
        // entity group would be appended after them.
        QueryModelDTO queryModelDTO = entityItemInfoSearchDTO.getQuery() == null ? new QueryModelDTO() : entityItemInfoSearchDTO.getQuery();

        List<FilterFieldDTO> filterFields = new ArrayList<>();

        // 筛选不是复合字段下面的子字段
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
        if (filterModelDTO == null) {
            filterModelDTO = new FilterModelDTO();
            filterModelDTO.setFilterGroupModel(new ArrayList<>());
        }
        List<FilterGroupModelDTO> filterGroupModel = filterModelDTO.getFilterGroupModel();
        // The entity group is added after whatever groups the filter model already had; logic type
        // 0 is set on that group only.
        filterGroupModel.add(filterGroupModel1);
        filterModelDTO.setFilterGroupModel(filterGroupModel);
        queryModelDTO.setFilterModel(filterModelDTO);
        entityItemInfoSearchDTO.setQuery(queryModelDTO);
        List<MetadataEntityInfoItemPO>  metadataEntityInfoItemlist=new ArrayList<>();
        ResultEntity<MetadataItemAndValueVO> metadataItemAndValueVOResultEntity = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getInfoItems(entityItemInfoSearchDTO);
        if (metadataItemAndValueVOResultEntity != null && metadataItemAndValueVOResultEntity.getObj() != null && metadataItemAndValueVOResultEntity.getObj().getData() != null){
            return  metadataItemAndValueVOResultEntity.getObj().getData();
        }
        return null;
    }

    /**
     * Fetches one field with its elements and converts it. An empty list from the standard service
     * gives null.
     */
    private  MetadataEntityInfoItemPO getItemInfoById(Long infoItemId,String tokenId,Integer isRes,String platCode){
        List<Long> ids=new ArrayList<>();
        ids.add(infoItemId);
        // The service is asked with a one-element id list, so at most the first converted entry is
        // used.
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS=dataStandardClient.getFieldWithElementByIds(ids,isRes,platCode,tokenId).getObj();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItems = metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS);
        MetadataEntityInfoItemPO metadataEntityInfoItem = metadataEntityInfoItems.isEmpty() ? null : metadataEntityInfoItems.get(0);
        return metadataEntityInfoItem;
    }

    /**
     * Answers whether the entity's physical table holds rows. It returns false for a null entity,
     * a missing data source, a provider result whose code is not 0, or a missing table. Only when
     * the table exists is the provider asked about data.
     */
    private Boolean isExistData(MetadataEntityPO entityPO, String tokenId,String platCode) {
        if (entityPO == null)
            return false;
        DataSourceVO dataSourceVO = null;
        if (entityPO.getDataSourceId() != null){
            dataSourceVO= dataStandardClient.getDataSourceInfoDoNotDecryptById(entityPO.getDataSourceId(),platCode,tokenId).getObj();
        }
        Boolean isExistTable = false;
        DataStructProvider dataStructProvider = null;
        if (dataSourceVO != null) {
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
            ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
            if (!getDataBaseProviderRet.getCode().equals(0))
                return false;
            dataStructProvider = getDataBaseProviderRet.getObj();

            isExistTable = dataStructProvider.isExistsTable(entityPO.getEntityTableName());
        }
        if (isExistTable) {
            Boolean isExistData = dataStructProvider.isExistData(entityPO.getEntityTableName());
            return isExistData;
        }

        return false;
    }

    /**
     * Publishes an error-level CommonLogDTO (log type 0, module code from HeaderInterceptor) to
     * the DC.Standard.log queue. logSystemInfo below sends the same shape at system level, without
     * stack information.
     */
    private void logErrorInfo(String stackInfo, String msg,String platCode,String tokenId){
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }
    private void logSystemInfo(String msg,String platCode,String tokenId){
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * Drops a deleted field's physical column from the entity table and from the same table name
     * with the _history suffix. This happens only when a provider exists, the field's sync status
     * equals DCConst.TRUE, and checkInfoItemExistData reports no data for the column. Example:
     * table t_order and column amount lead to drops on t_order and t_order_history.
     */
    private void deleteInfoItemAndHistory(List<MetadataEntityInfoItemPO> successInfoItemInfos, DataStructProvider dataBaseProvider, String tableName) {
        //删除字段
        for (MetadataEntityInfoItemPO metadataEntityInfoItem : successInfoItemInfos) {
            // 如果信息项对应的是物理字段 且 对应的表中 不存在此物理字段数据
            if (dataBaseProvider != null && DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus()) && !checkInfoItemExistData(metadataEntityInfoItem, dataBaseProvider, tableName)) {
                // 删除字段副表和历史表
                dataBaseProvider.deleteField(metadataEntityInfoItem.getDataItemName(), tableName);
                dataBaseProvider.deleteField(metadataEntityInfoItem.getDataItemName(), tableName + "_history");
            }
        }
    }

    /**
     * Delegates to the provider's isExistDataColumn with the table and the physical column name;
     * without a provider it reports no data.
     */
    private boolean checkInfoItemExistData(MetadataEntityInfoItemPO infoItem, DataStructProvider dataBaseProvider, String tableName) {
        if (dataBaseProvider != null) {
            return dataBaseProvider.isExistDataColumn(tableName, infoItem.getDataItemName());
        }
        return false;
    }

    /**
     * Walks every remaining field of the entity whose data_range_config is a non-empty JSON array.
     * It nulls each linkFieldId entry that names a deleted field id, then writes dataRange and the
     * rewritten config back through the platform manager. Example: [{"linkFieldId":"101"}] with
     * field 101 deleted becomes [{"linkFieldId":null}].
     */
    private void handDataRangeConfig(List<InfoItemPropertyDTO> infoItems,Long entityId,String platCode,String tokenId,Integer isResources) {
        //如果删除的字段值域是父子字段，则修改子字段的值域
        //根据实体id获取所有信息项
        List<MetadataEntityInfoItemPO> infoItemList = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getEntityInfoItemsByEntityId(entityId,platCode,isResources,tokenId);
        if (!CollectionUtils.isEmpty(infoItemList)){
            for (MetadataEntityInfoItemPO infoItem:infoItemList){
                //如果值域就是已经删除的信息项，则不处理
                if (infoItems.stream().anyMatch(item -> item.getInfoItemId().equals(infoItem.getInfoItemId())))
                    continue;
                if (StringUtils.isEmpty(infoItem.getData_range_config()))
                    continue;
                //jsonArray是主值域和子值域的映射关系
                JSONArray jsonArray = JSONArray.parseArray(infoItem.getData_range_config());
                if (jsonArray != null && jsonArray.size() > 0) {
                    for (InfoItemPropertyDTO infoItemPropertyDTO : infoItems) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String linkFieldId = jsonObject.getString("linkFieldId");
                            // Ids are compared as strings, since linkFieldId is read as text and
                            // the deleted id is converted with toString.
                            if (!StringUtils.isEmpty(linkFieldId) && linkFieldId.equals(infoItemPropertyDTO.getInfoItemId().toString())) {
                                jsonObject.put("linkFieldId", null);
                            }
                        }
                    }
                }
                // The write-back runs for every field that reaches this point, whether or not any
                // link was cleared.
                Map<String,Object> param =new HashMap<>();
                param.put("infoItemId",infoItem.getInfoItemId());
                param.put("dataRange",infoItem.getDataRange());
                // WriteMapNullValue keeps the cleared linkFieldId key in the JSON as null instead
                // of dropping the key.
                param.put("data_range_config", JSONArray.toJSONString(jsonArray, SerializerFeature.WriteMapNullValue));
                ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).setDataRange(param,platCode);
            }
        }
    }

    /**
     * Does nothing when no primary-key field was refused; otherwise one error log names them all.
     */
    private void logPKFieldDelErrorInfo(String tokenId, StringBuilder pkErrorInfo,String platCode){
        if (!StringUtils.isEmpty(pkErrorInfo.toString())) {
            logErrorInfo(null,"字段："+pkErrorInfo.toString()+"删除失败，原因：字段是主键，无法删除",platCode,tokenId);
        }
    }

    /**
     * Cleans up what a deleted field is tied to, each step independent of the others: its data
     * item, a compound field's child entity, and any rule instances bound to the field id.
     */
    private void handleInfoItemDeleteRelateOperation(MetadataEntityInfoItemPO infoItem,String tokenId,String platCode){
        // 数据元删除
        if (infoItem.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(infoItem.getDataItemId(),platCode,tokenId).getObj();
            if (metadataEntityDataItemVO != null) {
                // A non-reference field has its data item deleted outright. A reference field
                // keeps its data item: updateInstanceCount is called with false, plus
                // updateSyncInstanceCount when the field's sync status equals DCConst.TRUE. Any
                // other flag value leaves the data item untouched.
                if (DCConst.FALSE.equals(infoItem.getIsReference())) {
                    // 删除数据元id
                    List<Long> dataItemIds = new ArrayList<>();
                    dataItemIds.add(metadataEntityDataItemVO.getDataItemId());
                    dataStandardClient.deleteMetadataEntityDataItemByIds(dataItemIds,platCode,tokenId);
                } else if (DCConst.TRUE.equals(infoItem.getIsReference())) {
                    // 释放数据标准id
                    dataStandardClient.updateInstanceCount(metadataEntityDataItemVO.getDataItemId(), false,platCode,tokenId);
                    // 释放数据标准状态
                    if (DCConst.TRUE.equals(infoItem.getInfoItemStatus())) {
                        dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(), false,platCode,tokenId);
                    }
                }
            }
        }
        // 复合型字段时
        if (DCConst.InfoItemType.COMPOUND.equals(infoItem.getInfoItemType()) && infoItem.getChildEntityId() != null) {
            //根据实体id删除实体关系
            ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).deleteMetadataEntityByEntityId(infoItem.getChildEntityId());
        }
        // Rule instances are removed only when the field carries a non-empty data rule.
        if (!StringUtils.isEmpty(infoItem.getDataRule())){
            dataStandardClient.deleteRuleInstanceByFieldId(infoItem.getInfoItemId(),platCode,tokenId);
        }

    }
    /**
     * Decides whether a field may be deleted. Only a primary-key flag equal to DCConst.TRUE blocks
     * it, in which case the id goes to failedList and the bracketed name to pkErrorInfo.
     */
    private Boolean checkDelInfoItem(MetadataEntityInfoItemPO infoItem, List<String> failedList, boolean isExistDataRet,StringBuilder pkErrorInfo,String platCode) {
        if(DCConst.TRUE.equals(infoItem.getIsPrimaryKey())){
            failedList.add(infoItem.getInfoItemId().toString());
            pkErrorInfo.append("【").append(infoItem.getInfoItemName()).append("】");
            return false;
        }
        return true;
    }

    /**
     * Resolves a provider from a data source id using the lookup that takes no token. A null id or
     * an unknown source gives null. The provider result's object is returned without checking its
     * code.
     */
    private DataStructProvider getDataBaseProviderByDataSourceId(Long dataSourceId,String platCode){
        if (dataSourceId==null){
            return null;
        }
        DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(dataSourceId,platCode).getObj();
        if (dataSourceVO==null){
            return null;
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        DataStructProvider dataBaseProvider = DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
        return dataBaseProvider;
    }

    /**
     * Converts each non-null row to a PO unless its lzdc_sys_field_name is a system field. That
     * name must be present, because toString is called on it.
     */
    private void getMetadataEntityInfoItemList(List<MetadataEntityInfoItemPO> infoItemPOList, List<Map<String, Object>> metadataFields,String platCode) {
        for (int i = 0; i < metadataFields.size(); i++) {
            Map<String, Object> infoItem = metadataFields.get(i);
            if (infoItem != null) {
                // 非系统字段
                if (!ServiceUtil.getInfoItemSyncManager(platCode, IInfoItemSync.class).isSystemField((infoItem.get("lzdc_sys_field_name")).toString()))
                    infoItemPOList.add(metadataFieldToInfoItem(infoItem));
            }
        }
    }

    /**
     * map 转 InfoItem
     *
     * @param map
     * @return
     */
    @Override
    public MetadataEntityInfoItemPO metadataFieldToInfoItem(Map<String, Object> map) {
        // Optional keys are applied only when present and non-null, parsed from their toString
        // form. isRequired, isPrimaryKey and isReference start as DCConst.FALSE, so an absent key
        // still yields a value. lzdc_sys_id and lzdc_sys_entity_id are read unconditionally: a
        // missing key throws NullPointerException and a non-numeric value throws
        // NumberFormatException. Example: {lzdc_sys_id: 7, lzdc_sys_entity_id: 3,
        // lzdc_sys_is_required: "1"} gives id 7, entity 3, required 1 and primary key
        // DCConst.FALSE.
        MetadataEntityInfoItemPO metadataEntityInfoItemPO = new MetadataEntityInfoItemPO();
        if (map.containsKey("lzdc_sys_field_name") && map.get("lzdc_sys_field_name") != null)
            metadataEntityInfoItemPO.setInfoItemName(map.get("lzdc_sys_field_name").toString());
        metadataEntityInfoItemPO.setIsRequired(DCConst.FALSE);
        if (map.containsKey("lzdc_sys_is_required") && map.get("lzdc_sys_is_required") != null)
            metadataEntityInfoItemPO.setIsRequired(Integer.parseInt(map.get("lzdc_sys_is_required").toString()));
        if (map.containsKey("lzdc_sys_field_code") && map.get("lzdc_sys_field_code") != null)
            metadataEntityInfoItemPO.setInfoItemCode(map.get("lzdc_sys_field_code").toString());
        if (map.containsKey("lzdc_sys_data_item_id") && map.get("lzdc_sys_data_item_id") != null)
            metadataEntityInfoItemPO.setDataItemId(Long.parseLong(map.get("lzdc_sys_data_item_id").toString()));
        metadataEntityInfoItemPO.setIsPrimaryKey(DCConst.FALSE);
        if (map.containsKey("lzdc_sys_is_biz_primary_key") && map.get("lzdc_sys_is_biz_primary_key") != null)
            metadataEntityInfoItemPO.setIsPrimaryKey(Integer.parseInt(map.get("lzdc_sys_is_biz_primary_key").toString()));
        if (map.containsKey("lzdc_sys_data_range") && map.get("lzdc_sys_data_range") != null)
            metadataEntityInfoItemPO.setDataRange(Long.parseLong(map.get("lzdc_sys_data_range").toString()));
        if (map.containsKey("lzdc_sys_data_length") && map.get("lzdc_sys_data_length") != null)
            metadataEntityInfoItemPO.setDataLength(Integer.parseInt(map.get("lzdc_sys_data_length").toString()));
        if (map.containsKey("lzdc_sys_data_rule") && map.get("lzdc_sys_data_rule") != null)
            metadataEntityInfoItemPO.setDataRule(map.get("lzdc_sys_data_rule").toString());
        if (map.containsKey("lzdc_sys_sync_status") && map.get("lzdc_sys_sync_status") != null)
            metadataEntityInfoItemPO.setInfoItemStatus(Integer.parseInt(map.get("lzdc_sys_sync_status").toString()));
        if (map.containsKey("lzdc_sys_description") && map.get("lzdc_sys_description") != null)
            metadataEntityInfoItemPO.setDescription(map.get("lzdc_sys_description").toString());
        if (map.containsKey("lzdc_sys_data_type") && map.get("lzdc_sys_data_type") != null)
            metadataEntityInfoItemPO.setDataType(map.get("lzdc_sys_data_type").toString());
        if (map.containsKey("lzdc_sys_data_scale") && map.get("lzdc_sys_data_scale") != null)
            metadataEntityInfoItemPO.setDataScale(Integer.parseInt(map.get("lzdc_sys_data_scale").toString()));
        if (map.containsKey("lzdc_sys_serial_number") && map.get("lzdc_sys_serial_number") != null)
            metadataEntityInfoItemPO.setInfoItemOrder(Integer.parseInt(map.get("lzdc_sys_serial_number").toString()));
        if (map.containsKey("lzdc_sys_physical_field_name") && map.get("lzdc_sys_physical_field_name") != null)
            metadataEntityInfoItemPO.setDataItemName(map.get("lzdc_sys_physical_field_name").toString());

        // 必须有
        metadataEntityInfoItemPO.setInfoItemId(Long.parseLong(map.get("lzdc_sys_id").toString()));
        // 必须有
        metadataEntityInfoItemPO.setEntityId(Long.parseLong(map.get("lzdc_sys_entity_id").toString()));
        metadataEntityInfoItemPO.setIsReference(DCConst.FALSE);
        if (map.containsKey("lzdc_sys_is_reference") && map.get("lzdc_sys_is_reference") != null)
            metadataEntityInfoItemPO.setIsReference(Integer.parseInt(map.get("lzdc_sys_is_reference").toString()));
        return metadataEntityInfoItemPO;
    }

    /**
     * metadataFields 转 InfoItem
     *
     * @param metadataFieldWithElementVOList
     * @return
     */
    @Override
    public List<MetadataEntityInfoItemPO> metadataFieldToInfoItem(List<MetadataFieldWithElementVO> metadataFieldWithElementVOList) {
        // An empty input list yields an empty result, which getItemInfoById turns into null.
        List<MetadataEntityInfoItemPO> result = new ArrayList<>();
        for (MetadataFieldWithElementVO metadataFieldWithElementVO : metadataFieldWithElementVOList) {
            MetadataEntityInfoItemPO metadataEntityInfoItemPO = new MetadataEntityInfoItemPO();
            // 必须有
            metadataEntityInfoItemPO.setInfoItemId(metadataFieldWithElementVO.getId());
            // 必须有
            metadataEntityInfoItemPO.setEntityId(metadataFieldWithElementVO.getEntityId());
            // Elements are applied in order onto the PO. Elements named lzdc_sys_id or
            // lzdc_sys_entity_id overwrite the ids taken from the value object, and a repeated
            // element name keeps its last value.
            for (MetadataItemVO metadataItemVO : metadataFieldWithElementVO.getMetadata()) {
                metadataEntityInfoItemPO = metadataCovertToInfoItem(metadataItemVO, metadataEntityInfoItemPO);
            }
            result.add(metadataEntityInfoItemPO);
        }
        return result;
    }

    /**
     * Maps one element by its name onto the PO and returns the same instance. Empty values become
     * 0 for flag-like integers (required, key, sync status, order, reference) and null for ids,
     * length, scale and range; strings are stored as given. Unknown names are ignored, and a null
     * name throws NullPointerException at the switch.
     */
    private MetadataEntityInfoItemPO metadataCovertToInfoItem(MetadataItemVO metadataItemVO, MetadataEntityInfoItemPO metadataEntityInfoItemPO) {
        String value = metadataItemVO.getElementValue();
        String name = metadataItemVO.getElementName();
        switch (name) {
            case "lzdc_sys_field_name":
                metadataEntityInfoItemPO.setInfoItemName(value);
                break;
            case "lzdc_sys_field_code":
                metadataEntityInfoItemPO.setInfoItemCode(value);
                break;
            case "lzdc_sys_is_required":
                metadataEntityInfoItemPO.setIsRequired(Integer.parseInt(StringUtils.isEmpty(value) ? "0" : value));
                break;
            case "lzdc_sys_data_item_id":
                metadataEntityInfoItemPO.setDataItemId(StringUtils.isEmpty(value) ? null : Long.valueOf(Long.parseLong(value)));
                break;
            case "lzdc_sys_is_biz_primary_key":
                metadataEntityInfoItemPO.setIsPrimaryKey(Integer.parseInt(StringUtils.isEmpty(value) ? "0" : value));
                break;
            case "lzdc_sys_data_range":
                metadataEntityInfoItemPO.setDataRange(StringUtils.isEmpty(value) ? null : Long.valueOf(Long.parseLong(value)));
                break;
            case "lzdc_sys_data_length":
                metadataEntityInfoItemPO.setDataLength(StringUtils.isEmpty(value) ? null : Integer.valueOf(Integer.parseInt(value)));
                break;
            case "lzdc_sys_data_rule":
                metadataEntityInfoItemPO.setDataRule(value);
                break;
            case "lzdc_sys_sync_status":
                metadataEntityInfoItemPO.setInfoItemStatus(Integer.parseInt(StringUtils.isEmpty(value) ? "0" : value));
                break;
            case "lzdc_sys_description":
                metadataEntityInfoItemPO.setDescription(value);
                break;
            case "lzdc_sys_data_type":
                metadataEntityInfoItemPO.setDataType(value);
                break;
            case "lzdc_sys_data_scale":
                metadataEntityInfoItemPO.setDataScale(StringUtils.isEmpty(value) ? null : Integer.valueOf(Integer.parseInt(value)));
                break;
            case "lzdc_sys_serial_number":
                metadataEntityInfoItemPO.setInfoItemOrder(Integer.parseInt(StringUtils.isEmpty(value) ? "0" : value));
                break;
            case "lzdc_sys_physical_field_name":
                metadataEntityInfoItemPO.setDataItemName(value);
                break;
            case "lzdc_sys_id":
                metadataEntityInfoItemPO.setInfoItemId(StringUtils.isEmpty(value) ? null : Long.valueOf(Long.parseLong(value)));
                break;
            case "lzdc_sys_entity_id":
                metadataEntityInfoItemPO.setEntityId(StringUtils.isEmpty(value) ? null : Long.valueOf(Long.parseLong(value)));
                break;
            case "lzdc_sys_data_range_config":
                metadataEntityInfoItemPO.setData_range_config(value);
                break;
            case "lzdc_sys_is_reference" :
                metadataEntityInfoItemPO.setIsReference(Integer.parseInt(StringUtils.isEmpty(value) ? "0" : value));
                break;
            case "lzdc_sys_ref_field_id" :
                metadataEntityInfoItemPO.setRefFieldId(StringUtils.isEmpty(value) ? null : Long.valueOf(Long.parseLong(value)));
                break;
            case "lzdc_sys_ref_biz_field_id" :
                metadataEntityInfoItemPO.setRefBizFieldId(StringUtils.isEmpty(value) ? null : Long.valueOf(Long.parseLong(value)));
                break;
            case "lzdc_sys_ref_field_version" :
                // This case also writes the PO's previous ref field version back into the element
                // before storing the new value, so the input element is modified.
                metadataItemVO.setElementValue(metadataEntityInfoItemPO.getRefFieldVersion());
                metadataEntityInfoItemPO.setRefFieldVersion(value);
                break;
            case "lzdc_sys_version" :
                // lzdc_sys_version reads the element value directly, which is the same string the
                // local value holds.
                metadataEntityInfoItemPO.setVersion(metadataItemVO.getElementValue());
                break;
        }
        return metadataEntityInfoItemPO;
    }


    /**
     * Loads every field row of the entity, converts each one, and answers true at the first field
     * whose data item id equals the requested one. System fields are included, and a field without
     * a data item never matches.
     */
    @Override
    public ResultEntity<Boolean> theDataItemIdIsBindTheEntity(TheDataItemIdIsBindTheEntityDTO theDataItemIdIsBindTheEntityDTO) {
        List<Map<String, Object>> metadataFields = getMetadataIdsByEntityId(theDataItemIdIsBindTheEntityDTO.getEntityId(), theDataItemIdIsBindTheEntityDTO.getIsRes(), theDataItemIdIsBindTheEntityDTO.getTokenId(), theDataItemIdIsBindTheEntityDTO.getPlatCode());
        List<MetadataEntityInfoItemPO>  metadataEntityInfoItemlist=new ArrayList<>();
        for (Map<String, Object> map : metadataFields) {
            metadataEntityInfoItemlist.add(metadataFieldToInfoItem(map));
        }
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemlist) {
            if (metadataEntityInfoItemPO.getDataItemId() != null && metadataEntityInfoItemPO.getDataItemId().equals(theDataItemIdIsBindTheEntityDTO.getDataItemId()))
                return ResultEntity.successMessage(true);
        }
        return ResultEntity.successMessage(false);
    }

    /**
     * 批量根据字段id查询字段
     *
     * @param infoItemIds
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataFieldVO>> getFieldListByIds(List<Long> infoItemIds, String tokenId,Integer isResource,String platCode) {
        // Fields are built as they would be for a full entity view. Every field of each involved
        // entity becomes a MetadataFieldVO and goes through status handling; only then are the
        // requested ids picked out.
        ArrayList<MetadataFieldVO> result = new ArrayList<>();
        ArrayList<MetadataFieldVO> allMetadataField = new ArrayList<>();
        // Null or empty ids return an empty success list without any remote call.
        if (infoItemIds == null || infoItemIds.isEmpty())
            return ResultEntity.successMessage(result);
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = dataStandardClient.getFieldWithElementByIds(infoItemIds,isResource,platCode, tokenId).getObj();
        List<MetadataEntityInfoItemPO> infoItems = metadataFieldToInfoItem(metadataFieldWithElementVOS);
        // Ids the standard service does not know produce no entry; if none is known, the empty
        // list is returned.
        if (infoItems.isEmpty())
            return ResultEntity.successMessage(result);
        // 批量获取实体
        Set<MetadataEntityPO> entities = infoItems.stream().map(MetadataEntityInfoItemPO::getEntityId).distinct().map(item -> MetadataManager.selectEntityByEntityId(item, isResource, platCode, tokenId)).collect(Collectors.toSet());
        //获取实体的数据库类型
        Map<Long, String> entityIdDbTypeMap = new HashMap<>(entities.size());
        // Per-entity lookups keyed by entity id, filled in the loop below and read when each
        // field's VO is built.
        Map<Long, List<DBColumnDTO>> entityIdColumnsMap = new HashMap<>(entities.size());
        Map<Long, String> entityIdEntityTableNameMap = new HashMap<>(entities.size());
        Map<Long, DataStructProvider> entityIdEntityDataStructProviderMap = new HashMap<>(entities.size());
        Map<MetadataEntityPO, List<MetadataEntityInfoItemPO>> entityInfoItemMap = new HashMap<>(entities.size());
        for (MetadataEntityPO entity : entities) {
            DataSourceVO dataSourceVO = null;
            if (entity.getDataSourceId() != null) {
                dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(entity.getDataSourceId(), platCode, tokenId).getObj();
            }
            if (dataSourceVO != null) {
                entityIdDbTypeMap.put(entity.getEntityId(), dataSourceVO.getType());
            }
            // 根据实体查询所有物理字段
            ResultEntity<List<DBColumnDTO>> getDBFieldsByEntityRet = getDBFieldsByEntity(entity, dataSourceVO);
            // A missing data source (null result) or a provider error stores an empty column list,
            // so later lookups by entity id never see null.
            if (getDBFieldsByEntityRet != null && getDBFieldsByEntityRet.getCode().equals(0))
                entityIdColumnsMap.put(entity.getEntityId(), getDBFieldsByEntityRet.getObj());
            else
                entityIdColumnsMap.put(entity.getEntityId(), new ArrayList<>());
            entityIdEntityTableNameMap.put(entity.getEntityId(), entity.getEntityTableName());
            // The provider is built again from the data source id through the lookup without a
            // token; it is null when the source is missing.
            entityIdEntityDataStructProviderMap.put(entity.getEntityId(), getDataBaseProviderByDataSourceId(dataSourceVO == null ? null : dataSourceVO.getId(), platCode));
            // All fields of the entity are loaded, not only the requested ones, because status
            // handling works on the whole entity.
            entityInfoItemMap.put(entity, getMetadataFieldsByEntityId(entity.getEntityId(), platCode, isResource, tokenId));
        }
        // 数据元类型信息
        List<MetadataTypeVO> metadataTypeVOList = dataStandardClient.getMetadataTypeList(platCode,tokenId).getObj();
        // 数据元id
        List<Long> dataItemIds = infoItems.stream().map(MetadataEntityInfoItemPO::getDataItemId).collect(Collectors.toList());
        // 数据元信息
        List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds,platCode,tokenId).getObj();
        // On duplicate data item ids the later entry wins, and the same merge rule is used for
        // code tables and data item types. Fields without a data item add null to the id list sent
        // above.
        Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList = metadataEntityDataItemVOList.stream().collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId, Function.identity(), (k1, k2) -> k2));
        // 数据元类型
        Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap = getAllMetadataDataItemTypeMap(tokenId, metadataEntityDataItemVOList,platCode);
        // 值域ids
        List<Long> codeTableIds = infoItems.stream().map(MetadataEntityInfoItemPO::getDataRange)
                .collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        // 值域所有的数据
        Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap = new HashMap<>();
        // codeTableIds holds the distinct value range ids of the requested fields, and a field
        // without a range adds null. The code table map stays empty only when that list is empty.
        if (codeTableIds != null && !codeTableIds.isEmpty()){
            allMetadataCommonCodeVOMap = dataStandardClient.getMetadataCommonCodeByIds(codeTableIds,platCode,tokenId).getObj()
                    .stream().collect(Collectors.toMap(MetadataCommonCodeVO::getCodeTableId, Function.identity(), (k1, k2) -> k2));
        }
        // 组装所有的不是复合字段的信息项
        // 需要复合字段的状态处理
        Map<Long, HandleInfoItemStatusDTO> handleInfoItemStatusMap = new HashMap<>();
        Map<MetadataEntityPO, Map<Long, HandleInfoItemStatusDTO>> handleMetadataEntityInfoItemStatusMap = new HashMap<>();
        // Fills allMetadataField with a VO for each non-system field of each entity. For each
        // field it also records the sync status before and after the VO was built.
        getHandleMetadataEntityInfoItemStatusMap(entityInfoItemMap, entityIdColumnsMap, allMetadataCommonCodeVOMap, tokenId, metadataTypeVOList, allMetadataField, handleInfoItemStatusMap, handleMetadataEntityInfoItemStatusMap, allMetadataDataItemTypeMap, entityIdDbTypeMap, entityIdEntityTableNameMap, entityIdEntityDataStructProviderMap, allMetadataEntityDataItemVOList, isResource, platCode);
        // 处理信息项的状态
        for (Map.Entry<MetadataEntityPO, Map<Long, HandleInfoItemStatusDTO>> entry : handleMetadataEntityInfoItemStatusMap.entrySet()) {
            // Each entity's field list, status map and provider are handed to the platform's
            // IInfoItem manager.
            MetadataEntityPO metadataEntityPO = entry.getKey();
            Map<Long, HandleInfoItemStatusDTO> handleInfoItemStatusItem = entry.getValue();
            ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).handleInfoItemStatus(entityInfoItemMap.get(metadataEntityPO), handleInfoItemStatusItem, allMetadataField, tokenId, metadataEntityPO, entityIdEntityDataStructProviderMap.get(metadataEntityPO.getEntityId()), isResource);
        }

        // Result order follows the order of infoItems, and a requested field with no VO, such as a
        // system field, is left out. Example: requested ids 5 and 9, where 9 is a system field,
        // yield only the VO for 5.
        for (MetadataEntityInfoItemPO infoItem : infoItems) {
            MetadataFieldVO metadataFieldVO = allMetadataField.stream().filter(s -> s.getInfoItemId().equals(infoItem.getInfoItemId())).findFirst().orElse(null);
            if (metadataFieldVO != null)
                result.add(metadataFieldVO);
        }

        return ResultEntity.successMessage(result);
    }

    /**
     * Collects the distinct type codes of the data items and maps them to their type records. No
     * codes, or a null reply, gives a null map rather than an empty one.
     */
    private Map<String, MetadataDataItemTypeVO> getAllMetadataDataItemTypeMap(String tokenId, List<MetadataEntityDataItemVO> metadataEntityDataItemVOList,String platCode) {
        List<String> codeList = metadataEntityDataItemVOList.stream().map(MetadataEntityDataItemVO::getDataItemType).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        List<MetadataDataItemTypeVO> metadataDataItemTypeVOList = codeList.isEmpty() ? null : dataStandardClient.getMetadataDataItemTypeByCodeList(codeList,platCode,tokenId).getObj();
        Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap = metadataDataItemTypeVOList != null ? metadataDataItemTypeVOList.stream()
                .collect(Collectors.toMap(MetadataDataItemTypeVO::getTypeCode, Function.identity(), (k1, k2) -> k2)) : null;
        return allMetadataDataItemTypeMap;
    }

    /**
     * Runs the same entity-scoped query as getMetadataIdsByEntityId, but converts each non-null
     * row to a PO, and a missing result yields an empty list instead of null.
     */
    private List<MetadataEntityInfoItemPO> getMetadataFieldsByEntityId(Long entityId, String platCode, Integer isResources, String tokenId) {
        EntityItemInfoSearchDTO entityItemInfoSearchDTO=new EntityItemInfoSearchDTO();
        entityItemInfoSearchDTO.setEntityId(entityId);
        entityItemInfoSearchDTO.setTokenId(tokenId);
        entityItemInfoSearchDTO.setIsResources(isResources);
        entityItemInfoSearchDTO.setPlatCode(platCode);
        QueryModelDTO queryModelDTO = entityItemInfoSearchDTO.getQuery() == null ? new QueryModelDTO() : entityItemInfoSearchDTO.getQuery();

        List<FilterFieldDTO> filterFields = new ArrayList<>();

        // 筛选不是复合字段下面的子字段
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
        if (filterModelDTO == null) {
            filterModelDTO = new FilterModelDTO();
            filterModelDTO.setFilterGroupModel(new ArrayList<>());
        }
        List<FilterGroupModelDTO> filterGroupModel = filterModelDTO.getFilterGroupModel();
        filterGroupModel.add(filterGroupModel1);
        filterModelDTO.setFilterGroupModel(filterGroupModel);
        queryModelDTO.setFilterModel(filterModelDTO);
        entityItemInfoSearchDTO.setQuery(queryModelDTO);
        List<MetadataEntityInfoItemPO>  infoItemPOList=new ArrayList<>();
        ResultEntity<MetadataItemAndValueVO> metadataItemAndValueVOResultEntity = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getInfoItems(entityItemInfoSearchDTO);
        if (metadataItemAndValueVOResultEntity != null && metadataItemAndValueVOResultEntity.getObj() != null && metadataItemAndValueVOResultEntity.getObj().getData() != null){
            for (int i = 0; i < metadataItemAndValueVOResultEntity.getObj().getData().size(); i++) {
                Map<String, Object> infoItem = metadataItemAndValueVOResultEntity.getObj().getData().get(i);
                if (infoItem != null){
                    infoItemPOList.add(metadataFieldToInfoItem(infoItem));
                }
            }
        }
        return  infoItemPOList;
    }

    /**
     * Reads the physical column structure of the entity's table. Returns null when there is no
     * data source, and an error result carrying the provider's code and message when the provider
     * cannot be created; 0 is the success code checked here.
     */
    private ResultEntity<List<DBColumnDTO>> getDBFieldsByEntity(MetadataEntityPO metadataEntity, DataSourceVO dataSource) {
        if (dataSource == null)
            return null;
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSource, dataSourceDTO);
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0))
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());

        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        List<DBColumnDTO> dbColumns = dataStructProvider.getEntityDbTableStruct(metadataEntity.getEntityTableName(), null);
        return ResultEntity.successMessage(dbColumns);
    }


    /**
     * For each entity, builds a MetadataFieldVO for every non-system field through the platform's
     * IInfoItem manager. It also records a HandleInfoItemStatusDTO holding the field's sync status
     * before and after that call. Every entity is mapped to the same handleInfoItemStatusMap
     * instance, which accumulates entries from all entities.
     */
    private void getHandleMetadataEntityInfoItemStatusMap(Map<MetadataEntityPO, List<MetadataEntityInfoItemPO>> entityInfoItemMap, Map<Long, List<DBColumnDTO>> entityIdColumnsMap,
                                                          Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap, String tokenId, List<MetadataTypeVO> metadataTypeVOList,
                                                          ArrayList<MetadataFieldVO> allMetadataField, Map<Long, HandleInfoItemStatusDTO> handleInfoItemStatusMap,
                                                          Map<MetadataEntityPO, Map<Long, HandleInfoItemStatusDTO>> handleMetadataEntityInfoItemStatusMap, Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap,
                                                          Map<Long, String> entityIdDbTypeMap, Map<Long, String> entityIdEntityTableNameMap, Map<Long, DataStructProvider> entityIdEntityDataStructProviderMap,
                                                          Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList, Integer isResource, String platCode) {
        for (Map.Entry<MetadataEntityPO, List<MetadataEntityInfoItemPO>> entry : entityInfoItemMap.entrySet()) {
            MetadataEntityPO metadataEntityPO = entry.getKey();
            List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = entry.getValue();
            for (MetadataEntityInfoItemPO item : metadataEntityInfoItemList) {
                // 系统字段排除
                if (ServiceUtil.getInfoItemSyncManager(platCode, IInfoItemSync.class).isSystemField(item.getInfoItemName()))
                    continue;
                HandleInfoItemStatusDTO handleInfoItemStatusDTO = null;
                try {
                    // Reflective creation with the no-argument constructor; a failure leaves the
                    // variable null.
                    handleInfoItemStatusDTO = (HandleInfoItemStatusDTO) HandleInfoItemStatusDTO.class.newInstance();
                } catch (Exception e) {

                }
                handleInfoItemStatusDTO.setInfoItemId(item.getInfoItemId());
                // The status is unboxed to int, so each field must carry a non-null sync status at
                // this point.
                int oldItemStatus = item.getInfoItemStatus();
                handleInfoItemStatusDTO.setOldItemStatus(oldItemStatus);
                handleInfoItemStatusMap.put(handleInfoItemStatusDTO.getInfoItemId(), handleInfoItemStatusDTO);
                MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
                BeanUtils.copyProperties(item, metadataFieldVO);
                metadataFieldVO.setInEntityOrder(item.getInfoItemOrder());
                metadataFieldVO.setInfoItemDescription(item.getDescription());
                // getMetadataFieldVO receives the entity's columns, database type and table name,
                // plus the shared data item, type and code table lookups; the final false is
                // passed as given. The new status is read only after this call, so any status
                // change it made to the item is captured.
                allMetadataField.add(ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getMetadataFieldVO(item, metadataFieldVO, entityIdColumnsMap.get(item.getEntityId()), metadataTypeVOList, entityIdDbTypeMap.get(item.getEntityId()), platCode, tokenId, entityIdEntityTableNameMap.get(item.getEntityId()), allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap, allMetadataCommonCodeVOMap, false));
                // 获取现在信息项的状态
                handleInfoItemStatusDTO.setNewItemStatus(item.getInfoItemStatus());
            }
            // 获取实体的信息项的存储状态
            handleMetadataEntityInfoItemStatusMap.put(metadataEntityPO, handleInfoItemStatusMap);
        }
    }

    /**
     * 取消信息项关联的数据元，改为新建的自定义数据元
     *
     * @return
     */
    @Override
    public ResultEntity<String> cancelDataItem(Long infoItemId, String tokenId, Integer isRes, String platCode) {
        // The field must exist; a null here makes the next line throw. The method releases the old
        // data item's instance count and creates a new business data item from the old one and the
        // field. It then points the field at the new item, with code and physical name cleared and
        // the sync and reference flags set to DCConst.FALSE, logs, and returns the new data item
        // id as text.
        MetadataEntityInfoItemPO metadataEntityInfoItem = getItemInfoById(infoItemId, tokenId, isRes, platCode);
        //1、关闭标准数据源中数据实体实例存储信息
        dataStandardClient.updateInstanceCount(metadataEntityInfoItem.getDataItemId(), false,platCode,tokenId);
        MetadataEntityDataItemDTO metadataEntityInfoItemDTO = new MetadataEntityDataItemDTO();
        MetadataEntityDataItemVO oldMetadataEntityInfoItemVO = dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItem.getDataItemId(),platCode,tokenId).getObj();
        // 2、新增一个自定义信息项
        BeanUtils.copyProperties(oldMetadataEntityInfoItemVO, metadataEntityInfoItemDTO);
        // The old data item's values form the base. The fixed values below make it a fresh,
        // undeleted, single-instance business item of type "0" without an id or code.
        metadataEntityInfoItemDTO.setDataItemType("0");
        metadataEntityInfoItemDTO.setDataItemId(null);
        metadataEntityInfoItemDTO.setInstanceCount(1);
        metadataEntityInfoItemDTO.setSyncInstanceCount(0);
        metadataEntityInfoItemDTO.setIsDelete(DCConst.FALSE);
        metadataEntityInfoItemDTO.setDataItemOrder(1);
        metadataEntityInfoItemDTO.setDataItemCode(null);
        // Field properties with the same names then overwrite the copied data item values.
        BeanUtils.copyProperties(metadataEntityInfoItem, metadataEntityInfoItemDTO);
        // Cleared again because the copy from the field would otherwise carry the field's current
        // data item id into the new record.
        metadataEntityInfoItemDTO.setDataItemId(null);
        MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityInfoItemDTO,platCode,tokenId).getObj();
        // 3、字段关联新数据元，清空数据元编码和物理字段名称，同步状态和引用标识置为否
        ResAndDataEntityDTO metadataEntity = MetadataManager.selectEntityByEntityId(metadataEntityInfoItem.getEntityId(),isRes,platCode,tokenId);
        List<Long>itemIds = new ArrayList<>();
        itemIds.add(metadataEntityInfoItem.getInfoItemId());
        Map<String,String> value = new HashMap<>();
        value.put("lzdc_sys_data_item_id",metadataEntityDataItemVO.getDataItemId().toString());
        value.put("lzdc_sys_data_item_code",null);
        value.put("lzdc_sys_physical_field_name",null);
        value.put("lzdc_sys_sync_status", DCConst.FALSE.toString());
        value.put("lzdc_sys_is_reference",DCConst.FALSE.toString());
        // saveFieldData writes these values for the single field id, with lzdc_sys_data_item_id as
        // the key field argument.
        MetadataManager.saveFieldData(metadataEntity,tokenId,platCode,value,"lzdc_sys_data_item_id",itemIds,isRes);
        // 记录数据资源或者数据表下的信息项的取消数据元关系
        StringBuilder logMsg=new StringBuilder();
        // Collection uses table and field wording, and every other platform uses resource and info
        // item wording; the old data item name closes the line.
        if (platCode.equals("Collection")){
            logMsg.append("修改字段 修改数据表【").append(metadataEntity.getEntityName()).append("】中字段【").append(metadataEntityInfoItem.getInfoItemName());
        }else {
            logMsg.append("修改信息项 修改数据资源【").append(metadataEntity.getEntityName()).append("】中信息项【").append(metadataEntityInfoItem.getInfoItemName());
        }
        logMsg.append("】取消数据元【").append(oldMetadataEntityInfoItemVO.getDataItemName()).append("】");
        logSystemInfo(logMsg.toString(),platCode,tokenId);
        return ResultEntity.successMessage(metadataEntityDataItemVO.getDataItemId().toString());
    }

    /**
     * 保存字段
     *
     * @return
     */
    @Override
    public ResultEntity<Boolean> updateField(SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO, String tokenId,String platCode) {
        // The directory id comes from the submitted value field and scopes both the entity refresh
        // and the code uniqueness check. The update validates first, then changes the data item,
        // saves the field elements, desensitizes, logs and publishes; any failed check returns an
        // error early.
        Long directoryId = saveMetadataValueEntityFieldDTO.getMetadataValueEntityField().getLzdc_sys_directory_id();
        // The submitted element list is folded into one UpdateFieldDTO, together with directory,
        // platform, token, resource flag and enableLzdp.
        UpdateFieldDTO updateFieldDTO = getUpdateFieldDTO(saveMetadataValueEntityFieldDTO, directoryId, platCode, tokenId);
        // 修改主键校验
        if (checkPrimaryKey(saveMetadataValueEntityFieldDTO.getMetadataValueEntityField().getLzdc_sys_id(), updateFieldDTO.getIsPrimaryKey(), platCode, saveMetadataValueEntityFieldDTO.getIsResources(), tokenId)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_LAST_PRIMARY_KEY.getCode(), "字段【" + updateFieldDTO.getDataItemName() + "】已是表中最后一个主键，不能取消");
        }

        // Creates or refreshes the metadata entity for the directory. Its entity id, directory and
        // table data feed the code check, the log and both messages at the end.
        ResAndDataEntityDTO resAndDataEntityDTO = ((IDataResource) ServiceUtil.getDataResourceManager(platCode, IDataResource.class)).createOrRefreshMetadataEntity(directoryId,tokenId,updateFieldDTO.getUserId(),updateFieldDTO.getOrganizationId(),saveMetadataValueEntityFieldDTO.getIsResources(),platCode,null);

        MetadataEntityInfoItemPO oldMetadataEntityInfoItem = getItemInfoById(saveMetadataValueEntityFieldDTO.getMetadataValueEntityField().getLzdc_sys_id(), tokenId, saveMetadataValueEntityFieldDTO.getIsResources(), platCode);
        if (oldMetadataEntityInfoItem == null){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_FIELD_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_FIELD_FAILED.getMessage());
        }
        MetadataEntityInfoItemPO metadataEntityInfoItem =new MetadataEntityInfoItemPO();
        // Edits go to a copy, so the stored field stays unchanged for the log comparison and for
        // the old property in the update message.
        BeanUtils.copyProperties(oldMetadataEntityInfoItem,metadataEntityInfoItem);

        //修改编码需要验证
          if (resAndDataEntityDTO != null && !StringUtils.isEmpty(updateFieldDTO.getInfoItemCode())&&!updateFieldDTO.getInfoItemCode().equals(metadataEntityInfoItem.getInfoItemCode())){
             // Uniqueness is checked only when a non-empty code is submitted and it differs from
             // the stored one.
             String isCodeExist =  checkInfoItemCodeIsExist(updateFieldDTO.getInfoItemCode(), saveMetadataValueEntityFieldDTO.getIsResources(), saveMetadataValueEntityFieldDTO.getMetadataValueEntityField()
                     .getLzdc_sys_id(), resAndDataEntityDTO.getDirectoryId(), resAndDataEntityDTO.getEntityId(),platCode,tokenId);
             // An empty string means the code is free. Any other value is the name of the
             // directory holding the clash and is shown in the error text.
             if (!"".equals(isCodeExist)){
                 return getCodeExistResultEntity(updateFieldDTO.getInfoItemCode(), isCodeExist,platCode);
             }

        }

        setValueMetadataEntityInfoItem(metadataEntityInfoItem,updateFieldDTO);
        // The data item name check below runs after the code check, so a duplicate code is
        // reported first; a name clash stops the update before any data item is touched.
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        // 检查是否已经存在相同的数据元名称
        if (checkDataItemNameIsRepeat(updateFieldDTO.getIsReference(), metadataEntityInfoItem, tokenId, updateFieldDTO.getDataItemId(), updateFieldDTO.getDataItemName(), updateFieldDTO.getDataItemType(),platCode)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_METADATA_PHYSICAL_FIELD_REPEAT.getCode(),  "该数据元类型下已经存在物理字段名称为【" + updateFieldDTO.getDataItemName() + "】的数据元");
        }
        if (updateFieldDTO.getDataItemName() != null) { //操作数据标准
            // A missing reference flag defaults to DCConst.FALSE before the platform manager
            // adjusts data item counts for the working field and the submitted data item id.
            updateFieldDTO.setIsReference(updateFieldDTO.getIsReference() == null ? DCConst.FALSE : updateFieldDTO.getIsReference());
            ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).metadataEntityDataItemCount(updateFieldDTO.getIsReference(), metadataEntityInfoItem, tokenId, updateFieldDTO.getDataItemId(), saveMetadataValueEntityFieldDTO.getIsResources());
        }
        // The data item DTO takes type, data type, length, scale and id from the request and is
        // marked not deleted.
        assignmentMetadataEntityDataItemDTO(metadataEntityDataItemDTO, updateFieldDTO);
        metadataEntityInfoItem.setDataRule(updateFieldDTO.getDataRule());
        metadataEntityInfoItem.setDataRange(updateFieldDTO.getDataRange());
        metadataEntityInfoItem.setData_range_config(updateFieldDTO.getData_range_config());
        //值域为空时清空已保存的值域及值域配置
        if (metadataEntityInfoItem.getDataRange() == null){
            // A null range clears the stored range and its config for this field right away,
            // through saveDataRange.
            saveDataRange(resAndDataEntityDTO, saveMetadataValueEntityFieldDTO, platCode, tokenId, metadataEntityInfoItem);
        }

        metadataEntityInfoItem.setDataItemName(updateFieldDTO.getDataItemName());
        metadataEntityInfoItem.setDataRuleDescription(updateFieldDTO.getDataRuleDescription());
        metadataEntityInfoItem.setInfoItemName(updateFieldDTO.getInfoItemName());
        metadataEntityInfoItem.setDescription(updateFieldDTO.getInfoItemDescription());
        metadataEntityInfoItem.setShowInEdit(updateFieldDTO.getShowInEdit());
        metadataEntityInfoItem.setShowInBrowse(updateFieldDTO.getShowInBrowse());
        // Without a data item id, a new data item is created only when a physical name was
        // submitted; otherwise the field stays unlinked.
        if (metadataEntityInfoItem.getDataItemId() == null) { //字段没有和数据标准关联过
            assignmentMetadataEntityDataItem(metadataEntityDataItemDTO, updateFieldDTO, metadataEntityInfoItem,platCode);
            if (updateFieldDTO.getDataItemName() != null) {
                // The submitted type is overwritten with "0" before it is copied to the data item
                // DTO.
                updateFieldDTO.setDataItemType("0");  //强制数据元为业务型数据元
                metadataEntityDataItemDTO.setDataItemType(updateFieldDTO.getDataItemType());
                MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO,platCode,tokenId).getObj();
                // A null reply aborts with the add-failed status and false.
                if (metadataEntityDataItemVO == null)
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_ADD_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_ADD_FAILED.getMessage(), false);
                metadataEntityInfoItem.setDataItemId(metadataEntityDataItemVO.getDataItemId());
            }
        } else { //字段有关联过数据标准，此时应该去查看字段下的数据元
            // For a linked field, the stored data item keeps its create time and code. The name
            // fallback runs only when the stored item lacks a Chinese name or a code.
            MetadataEntityDataItemVO oldMetadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItem.getDataItemId(),platCode,tokenId).getObj();
            metadataEntityDataItemDTO.setCreateTime(oldMetadataEntityDataItemVO.getCreateTime());
            metadataEntityDataItemDTO.setDataItemCode(oldMetadataEntityDataItemVO.getDataItemCode());
            if (oldMetadataEntityDataItemVO.getDataItemCnName() == null || oldMetadataEntityDataItemVO.getDataItemCode() == null){
                assignmentMetadataEntityDataItem(metadataEntityDataItemDTO, updateFieldDTO, metadataEntityInfoItem,platCode);
            }
            MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.updateMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO,platCode,tokenId).getObj();
            // A null reply aborts with the update-failed status.
            if (metadataEntityDataItemVO == null)
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_UPDATE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_UPDATE_FAILED.getMessage());
            metadataEntityInfoItem.setDataItemId(metadataEntityDataItemVO.getDataItemId());
        }

        // 整理信息项
        BeanUtils.copyProperties(updateFieldDTO, metadataEntityDataItemDTO);
        // 更新元实体信息项数据
        updateMetadataEntityInfoItem(updateFieldDTO, metadataEntityInfoItem, saveMetadataValueEntityFieldDTO);

        // 脱敏
        makeDesensitization(platCode, tokenId, metadataEntityInfoItem, updateFieldDTO);

        // 记录日志
        updateFieldLog(metadataEntityDataItemDTO, metadataEntityInfoItem, resAndDataEntityDTO, tokenId, oldMetadataEntityInfoItem,platCode);

        // 发送rabbitmq
        InfoItemPropertyDTO oldProperty = new InfoItemPropertyDTO();
        // The old property comes from the stored field, and the new property from the edited copy;
        // both travel in one modify entry.
        BeanUtils.copyProperties(oldMetadataEntityInfoItem, oldProperty);
        InfoItemPropertyDTO newProperty = new InfoItemPropertyDTO();
        // The data type comes from the data item DTO, which by now also holds the values copied
        // from the request after the data item was saved.
        extracted(metadataEntityInfoItem, metadataEntityDataItemDTO, newProperty);
        RabbitMQUtil.publish("DC.Resource.updateMetadataInfoItems", new UpdateMetadataInfoItemMsg(resAndDataEntityDTO.getEntityId()
                ,resAndDataEntityDTO.getDirectoryId(),platCode,tokenId,updateFieldDTO.getEnableLzdp(),Collections.singletonList(new UpdateMetadataInfoItemMsg.InfoItemModifyInfo(oldProperty, newProperty)),updateFieldDTO.getIsResources()));
        SendMqMsgUtil.sendMsgToSpoon( resAndDataEntityDTO.getEntityId(),resAndDataEntityDTO.getDirectoryId(),resAndDataEntityDTO.getEntityName()
                ,platCode,resAndDataEntityDTO.getDataSourceId(),resAndDataEntityDTO.getEntityTableName());
        return ResultEntity.successMessage(true);
    }

    /**
     * Reloads the entity and writes null for lzdc_sys_data_range_config and lzdc_sys_data_range of
     * this one field, with lzdc_sys_data_range as the key field argument.
     */
    private void saveDataRange(ResAndDataEntityDTO resAndDataEntityDTO, SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO, String platCode, String tokenId, MetadataEntityInfoItemPO metadataEntityInfoItem) {
        ResAndDataEntityDTO metadataEntity = MetadataManager.selectEntityByEntityId(resAndDataEntityDTO.getEntityId(),saveMetadataValueEntityFieldDTO.getIsResources(),platCode,tokenId);
        List<Long>itemIds = new ArrayList<>();
        itemIds.add(metadataEntityInfoItem.getInfoItemId());
        Map<String,String> value = new HashMap<>();
        value.put("lzdc_sys_data_range_config",null);
        value.put("lzdc_sys_data_range",null);
        MetadataManager.saveFieldData(metadataEntity,tokenId,platCode,value,"lzdc_sys_data_range",itemIds,saveMetadataValueEntityFieldDTO.getIsResources());
    }

    /**
     * 实体类存值
     * @param saveMetadataValueEntityFieldDTO
     * @param directoryId
     * @param platCode
     * @param tokenId
     * @return
     */
    private UpdateFieldDTO getUpdateFieldDTO(SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO, Long directoryId, String platCode, String tokenId) {
        UpdateFieldDTO updateFieldDTO = new UpdateFieldDTO();
        // getAddItemInfoParamDTO always returns a single entry, so index 0 holds every submitted
        // value.
        BeanUtils.copyProperties(getAddItemInfoParamDTO(saveMetadataValueEntityFieldDTO).get(0), updateFieldDTO);
        updateFieldDTO.setDirectoryId(directoryId);
        updateFieldDTO.setPlatCode(platCode);
        updateFieldDTO.setTokenId(tokenId);
        updateFieldDTO.setIsResources(saveMetadataValueEntityFieldDTO.getIsResources());
        updateFieldDTO.setEnableLzdp(saveMetadataValueEntityFieldDTO.getEnableLzdp());
        return updateFieldDTO;
    }

    /**
     * A synced field (status DCConst.TRUE) whose required flag changes drops to DCConst.FALSE,
     * meaning unsynced. Example: status TRUE, required 0 and new required 1 give status FALSE; an
     * unchanged flag or an unsynced field keeps its status. The stored required flag must be
     * non-null.
     */
    private void updateInfoItemStatus(MetadataEntityInfoItemPO metadataEntityInfoItem, Integer newIsRequired) {
        if (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus())) { //字段与数据标准关联同步
            if (!metadataEntityInfoItem.getIsRequired().equals(newIsRequired)) { //如果两次设置的否为必填不一致
                metadataEntityInfoItem.setInfoItemStatus(DCConst.FALSE); //那么字段状态变为0，未同步
            }
        }
    }

    /**
     * Sets update time, reference flag, sync status and required flag on the PO, in that order,
     * because the status rule compares the old required flag with the new one. What saveFields
     * persists are the submitted elements, sent as one field with the info item id, under the
     * directory, entity and resource category.
     */
    private void updateMetadataEntityInfoItem(UpdateFieldDTO updateFieldDTO, MetadataEntityInfoItemPO metadataEntityInfoItem, SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO) {
        metadataEntityInfoItem.setUpdateTime(new Date());
        metadataEntityInfoItem.setIsReference(updateFieldDTO.getIsReference());
        updateInfoItemStatus(metadataEntityInfoItem, updateFieldDTO.getIsRequired());
        metadataEntityInfoItem.setIsRequired(updateFieldDTO.getIsRequired());
        BatchSaveMetadataValueFieldDTO batchSaveMetadataValueFieldDTO = new BatchSaveMetadataValueFieldDTO();
        batchSaveMetadataValueFieldDTO.setDirectoryId(updateFieldDTO.getDirectoryId());
        batchSaveMetadataValueFieldDTO.setEntityId(saveMetadataValueEntityFieldDTO.getMetadataValueEntityField().getLzdc_sys_entity_id());
        batchSaveMetadataValueFieldDTO.setDataCategory(updateFieldDTO.getIsResources());
        List<SaveMetadataValueFieldDTO> fields = new ArrayList<>();
        SaveMetadataValueFieldDTO saveMetadataValueFieldDTO = new SaveMetadataValueFieldDTO();
        saveMetadataValueFieldDTO.setId(updateFieldDTO.getInfoItemId());
        List<SaveMetadataItemElementDTO> items = getSaveMetadataItemElementDTO(saveMetadataValueEntityFieldDTO);
        saveMetadataValueFieldDTO.setItems(items);
        fields.add(saveMetadataValueFieldDTO);
        batchSaveMetadataValueFieldDTO.setFields(fields);
        dataStandardClient.saveFields(batchSaveMetadataValueFieldDTO, updateFieldDTO.getPlatCode(), updateFieldDTO.getTokenId());
    }

    /**
     * The new property is a copy of the edited field, with the data type taken from the data item
     * DTO.
     */
    private static void extracted(MetadataEntityInfoItemPO metadataEntityInfoItem, MetadataEntityDataItemDTO metadataEntityDataItemDTO, InfoItemPropertyDTO newProperty) {
        BeanUtils.copyProperties(metadataEntityInfoItem, newProperty);
        newProperty.setDataType(metadataEntityDataItemDTO.getDataType());
    }


    /**
     * 检查数据元类型下是否已经存在相同的数据元名称
     *
     * @param metadataEntityInfoItem
     * @param tokenId
     * @param dataItemId
     * @param dataItemName
     * @return
     */
    public boolean checkDataItemNameIsRepeat(Integer nowIsReference, MetadataEntityInfoItemPO metadataEntityInfoItem, String tokenId, Long dataItemId, String dataItemName, String dataItemType,String platCode) {
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        metadataEntityDataItemDTO.setDataItemName(dataItemName);
        //按数据元类型查重
        metadataEntityDataItemDTO.setDataItemType(dataItemType);
        // Without a data item, the name is checked only when the field is being made a reference.
        if (dataItemId == null) { //数据元未关联过
            if (DCConst.TRUE.equals(nowIsReference)) { //新增标准化
                boolean result = (boolean) dataStandardClient.checkDataItemNameIsExist(metadataEntityDataItemDTO,platCode,tokenId).getObj();
                if (result) {
                    return true;
                }
            }
        } else { //数据元已关联过
            // With a data item, the check runs only when a non-reference field becomes a
            // reference; the data item id is sent along with the name and type.
            if (DCConst.FALSE.equals(metadataEntityInfoItem.getIsReference()) && DCConst.TRUE.equals(nowIsReference)) { //修改标准化 (此时需要验证数据元名称是否重复)
                metadataEntityDataItemDTO.setDataItemId(dataItemId);
                boolean result = (boolean) dataStandardClient.checkDataItemNameIsExist(metadataEntityDataItemDTO,platCode,tokenId).getObj();
                if (result) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills the data item's Chinese name only for type "0" with an empty name. Collection uses the
     * physical field name, and other platforms use the field code.
     */
    private void assignmentMetadataEntityDataItem(MetadataEntityDataItemDTO metadataEntityDataItemDTO, UpdateFieldDTO updateFieldDTO, MetadataEntityInfoItemPO metadataEntityInfoItem,String platCode) {
        if ("0".equalsIgnoreCase(updateFieldDTO.getDataItemType()) && (metadataEntityDataItemDTO.getDataItemCnName() == null || StringUtils.isEmpty(metadataEntityDataItemDTO.getDataItemCnName()))) {
            if (platCode.equals("Collection")){
                metadataEntityDataItemDTO.setDataItemCnName(updateFieldDTO.getDataItemName());
            }else {
                metadataEntityDataItemDTO.setDataItemCnName(metadataEntityInfoItem.getInfoItemCode());
            }
        }

    }

    /**
     * Copies the primary-key flag, order and code from the request onto the working field, where
     * the later steps and the log read them.
     */
    private void setValueMetadataEntityInfoItem(MetadataEntityInfoItemPO metadataEntityInfoItem, UpdateFieldDTO updateFieldDTO) {
        metadataEntityInfoItem.setIsPrimaryKey(updateFieldDTO.getIsPrimaryKey());
        metadataEntityInfoItem.setInfoItemOrder(updateFieldDTO.getInEntityOrder());  //字段在实体中的排序索引
        metadataEntityInfoItem.setInfoItemCode(updateFieldDTO.getInfoItemCode());  //字段编码
    }

    /**
     * 已存在返回提示
     *
     * @param infoItemCode
     * @param entityTableName
     * @return
     */
    private ResultEntity<Boolean> getCodeExistResultEntity(String infoItemCode, String entityTableName,String platCode) {
        // Collection gets the field code status and wording, and other platforms get the info item
        // code ones. Both messages fill the table slot with the text passed in, which
        // checkInfoItemCodeIsExist supplies as a directory name.
        if ("Collection".equals(platCode)){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_CODE_EXIST.getCode(),"数据表【"+ entityTableName + "】中"+"字段编码【" + infoItemCode + "】已存在");
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(), "数据表【" + entityTableName + "】中"+"信息项编码【" + infoItemCode + "】已存在");
    }


    /**
     * 实体字段中的数据元
     *
     * @param metadataEntityDataItemDTO
     * @param updateFieldDTO
     */
    private void assignmentMetadataEntityDataItemDTO(MetadataEntityDataItemDTO metadataEntityDataItemDTO, UpdateFieldDTO updateFieldDTO) {
        metadataEntityDataItemDTO.setDataItemType(updateFieldDTO.getDataItemType());
        metadataEntityDataItemDTO.setDataType(updateFieldDTO.getDataType());
        metadataEntityDataItemDTO.setDataLength(updateFieldDTO.getDataLength());
        metadataEntityDataItemDTO.setDataScale(updateFieldDTO.getDataScale());
        metadataEntityDataItemDTO.setDataItemId(updateFieldDTO.getDataItemId());
        metadataEntityDataItemDTO.setIsDelete(DCConst.FALSE);
    }

    /**
     * 根据字段编码获取查询条件
     *
     * @param infoItemCode
     * @return
     */
    private DCQueryModelDTO getDCQueryModelDTOByCode(String infoItemCode) {
        // A single filter group matches lzdc_sys_field_code against the code, using the EQUIVALENT
        // operation and field type 10.
        DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
        FilterModelDTO filterModelDTO = new FilterModelDTO();
        List<FilterGroupModelDTO> filterGroupModelDTOList = new ArrayList<>();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        FilterFieldDTO tempField = new FilterFieldDTO();
        tempField.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
        tempField.setFieldType(10);
        tempField.setFieldName("lzdc_sys_field_code");
        tempField.setFieldValue(infoItemCode);
        filterFields.add(tempField);
        filterGroupModelDTO.setFilterFields(filterFields);
        filterGroupModelDTO.setLogicType(0);
        filterGroupModelDTOList.add(filterGroupModelDTO);
        filterModelDTO.setFilterGroupModel(filterGroupModelDTOList);
        dcQueryModelDTO.setFilterModel(filterModelDTO);
        return dcQueryModelDTO;
    }

    /**
     * 校验信息项编码是否存在
     * @param infoItemCode
     * @param category
     * @param infoItemId
     * @param directoryId
     * @param entityId
     * @return
     */
    private String checkInfoItemCodeIsExist(String infoItemCode, Integer category, Long infoItemId, Long directoryId, Long entityId,String platCode,String tokenId) {
        // An empty code never clashes.
        if (StringUtils.isEmpty(infoItemCode)) {
            return "";
        }
        DCQueryModelDTO queryModelDTOByCode = getDCQueryModelDTOByCode(infoItemCode);
        // Fields with this code are searched within the given directory, entity and category.
        ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(queryModelDTOByCode, directoryId, entityId, category, platCode,tokenId);
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataEntityInfoItemPOList(resultEntity);
        List<Long> infoItemIdsByCode = metadataEntityInfoItemPOList.stream().map(MetadataEntityInfoItemPO::getInfoItemId).collect(Collectors.toList());

        // For a new field any match is a clash; for an existing field its own id is removed first.
        if (infoItemId == null) {
            if (infoItemIdsByCode.size() > 0) {
                // The directory name is resolved from the entity of the first returned row.
                MetadataEntityInfoItemPO metadataEntityInfoItemPO = metadataEntityInfoItemPOList.get(0);
                MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(metadataEntityInfoItemPO.getEntityId(),category,platCode,tokenId);
                return MetadataManager.selectDirectoryByDirectoryId(metadataEntity.getDirectoryId(),platCode,category).getDirectoryName();
            }
        } else {
            if (infoItemIdsByCode.contains(infoItemId)) {
                // infoItemId is a Long, so this calls remove(Object) and removes by value, not by
                // index. Example: ids [12, 30] for field 12 leave [30], which is a clash.
                infoItemIdsByCode.remove(infoItemId);
            }
            if (infoItemIdsByCode.size() > 0) {
                MetadataEntityInfoItemPO metadataEntityInfoItemPO = metadataEntityInfoItemPOList.get(0);
                MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(metadataEntityInfoItemPO.getEntityId(),category,platCode,tokenId);
                return MetadataManager.selectDirectoryByDirectoryId(metadataEntity.getDirectoryId(),platCode,category).getDirectoryName();
            }
        }
        return "";
    }

    /**
     * 根据查询结果 获取信息项集合
     *
     * @param resultEntity
     * @return
     */
    private List<MetadataEntityInfoItemPO> getMetadataEntityInfoItemPOList(ResultEntity<MetadataItemAndValueVO> resultEntity) {
        // A non-zero result code or empty data gives an empty list. A value counts as missing when
        // it is null or an empty string; missing key and required flags become 0, and every other
        // missing value becomes null.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = new ArrayList<>();
        if (resultEntity.getCode().intValue() != 0) {
            return metadataEntityInfoItemPOList;
        }
        MetadataItemAndValueVO metadataVO = resultEntity.getObj();
        List<Map<String, Object>> data = metadataVO.getData();
        if (CollectionUtils.isEmpty(data)) {
            return metadataEntityInfoItemPOList;
        }
        for (Map<String, Object> tempData : data) {
            MetadataEntityInfoItemPO tempEntity = new MetadataEntityInfoItemPO();
            tempEntity.setInfoItemId(StringUtils.isEmpty(tempData.get("lzdc_sys_id")) ? null : Long.valueOf(tempData.get("lzdc_sys_id").toString()));
            tempEntity.setEntityId(StringUtils.isEmpty(tempData.get("lzdc_sys_entity_id")) ? null : Long.valueOf(tempData.get("lzdc_sys_entity_id").toString()));
            tempEntity.setInfoItemCode(StringUtils.isEmpty(tempData.get("lzdc_sys_data_item_code")) ? null : String.valueOf(tempData.get("lzdc_sys_data_item_code")));
            tempEntity.setInfoItemName(StringUtils.isEmpty(tempData.get("lzdc_sys_field_name")) ? null : String.valueOf(tempData.get("lzdc_sys_field_name")));
            tempEntity.setInfoItemOrder(StringUtils.isEmpty(tempData.get("lzdc_sys_serial_number")) ? null : Integer.valueOf(tempData.get("lzdc_sys_serial_number").toString()));
            tempEntity.setDescription(StringUtils.isEmpty(tempData.get("lzdc_sys_description")) ? null : tempData.get("lzdc_sys_description").toString());
            tempEntity.setDataItemId(StringUtils.isEmpty(tempData.get("lzdc_sys_data_item_id")) ? null : Long.valueOf(tempData.get("lzdc_sys_data_item_id").toString()));
            tempEntity.setIsPrimaryKey(StringUtils.isEmpty(tempData.get("lzdc_sys_is_biz_primary_key")) ? 0 : Integer.valueOf(tempData.get("lzdc_sys_is_biz_primary_key").toString()));
            tempEntity.setDataType(StringUtils.isEmpty(tempData.get("lzdc_sys_data_type")) ? null : String.valueOf(tempData.get("lzdc_sys_data_type").toString()));
            tempEntity.setInfoItemStatus(StringUtils.isEmpty(tempData.get("lzdc_sys_sync_status")) ? null : Integer.valueOf(tempData.get("lzdc_sys_sync_status").toString()));
            tempEntity.setDataRange(StringUtils.isEmpty(tempData.get("lzdc_sys_data_range")) ? null : Long.valueOf(tempData.get("lzdc_sys_data_range").toString()));
            tempEntity.setDataItemName(StringUtils.isEmpty(tempData.get("lzdc_sys_physical_field_name")) ? null : String.valueOf(tempData.get("lzdc_sys_physical_field_name").toString()));
            tempEntity.setIsRequired(StringUtils.isEmpty(tempData.get("lzdc_sys_is_required")) ? 0 : Integer.valueOf(tempData.get("lzdc_sys_is_required").toString()));
            tempEntity.setDataLength(StringUtils.isEmpty(tempData.get("lzdc_sys_data_length")) ? null : Integer.valueOf(tempData.get("lzdc_sys_data_length").toString()));
            tempEntity.setDataScale(StringUtils.isEmpty(tempData.get("lzdc_sys_data_scale")) ? null : Integer.valueOf(tempData.get("lzdc_sys_data_scale").toString()));
            metadataEntityInfoItemPOList.add(tempEntity);
        }
        return metadataEntityInfoItemPOList;
    }



    /** map对象转类对象
     * @param saveDTO
     * @return
     */
    private List<AddItemInfoParamDTO> getAddItemInfoParamDTO(SaveMetadataValueEntityFieldDTO saveDTO){
        // Builds one parameter DTO. Entity and field ids come from the value field first, and then
        // each element may overwrite them.
        List<AddItemInfoParamDTO> addItemInfoParamDTOList = new ArrayList<>();
        AddItemInfoParamDTO addItemInfoParamDTO = new AddItemInfoParamDTO();
        addItemInfoParamDTO.setEntityId(saveDTO.getMetadataValueEntityField().getLzdc_sys_entity_id());
        addItemInfoParamDTO.setInfoItemId(saveDTO.getMetadataValueEntityField().getLzdc_sys_id());
        for (MetadataItemDTO metadataItemDTO : saveDTO.getItems()) {
            metadataItemToAddItemInfoParam(addItemInfoParamDTO,metadataItemDTO);
        }
        addItemInfoParamDTOList.add(addItemInfoParamDTO);
        return addItemInfoParamDTOList;
    }
    /**
     * item 转 AddItemInfoParamDTO
     * @param addItemInfoParamDTO
     * @param metadataItemDTO
     */
    private void metadataItemToAddItemInfoParam(AddItemInfoParamDTO addItemInfoParamDTO, MetadataItemDTO metadataItemDTO) {
        // Maps one submitted element by name. Values go through String.valueOf, so numbers and
        // strings both parse. Empty values become null, except the key, required and two show
        // flags, which become 0. Example: ("lzdc_sys_data_length", 32) sets 32 and
        // ("lzdc_sys_is_required", "") sets 0. A null element name throws at the switch.
        switch (metadataItemDTO.getElementName()){
            case "lzdc_sys_serial_number":
                addItemInfoParamDTO.setInEntityOrder(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                break;
            case "lzdc_sys_field_code":
                addItemInfoParamDTO.setInfoItemCode(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                break;
            case "lzdc_sys_field_name":
                addItemInfoParamDTO.setInfoItemName(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                break;
            case "lzdc_sys_physical_field_name":
                addItemInfoParamDTO.setDataItemName(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                break;
            case "lzdc_sys_data_type":
                addItemInfoParamDTO.setDataType(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                break;
            case "lzdc_sys_data_length":
                addItemInfoParamDTO.setDataLength(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                break;
            case "lzdc_sys_data_scale":
                addItemInfoParamDTO.setDataScale(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                break;
            case "lzdc_sys_data_item_id":
                addItemInfoParamDTO.setDataItemId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue().toString())));
                break;
            case "lzdc_sys_data_range_config":
                addItemInfoParamDTO.setData_range_config(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                break;
            case "lzdc_sys_data_range":
                addItemInfoParamDTO.setDataRange(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                break;
            case "lzdc_sys_data_rule":
                addItemInfoParamDTO.setDataRule(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                break;
            case "lzdc_sys_description":
                addItemInfoParamDTO.setInfoItemDescription(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                break;
            case "is_Desensitization":
                addItemInfoParamDTO.setIsDesensitization(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                break;
            case "lzdc_sys_is_reference":
                addItemInfoParamDTO.setIsReference(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                break;
            case "lzdc_sys_id" :
                addItemInfoParamDTO.setInfoItemId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue().toString())));
                break;
            case "lzdc_sys_directory_id" :
                addItemInfoParamDTO.setDirectoryId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue().toString())));
                break;
            case "lzdc_sys_entity_id" :
                addItemInfoParamDTO.setEntityId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue().toString())));
                break;
            case "lzdc_sys_business_id" :
                addItemInfoParamDTO.setBusinessId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue().toString())));
                break;
            case "lzdc_sys_ref_field_id" :
                addItemInfoParamDTO.setRefFieldId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue().toString())));
                break;
            case "lzdc_sys_ref_biz_field_id" :
                addItemInfoParamDTO.setRefBizFieldId(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue().toString())));
                break;
            case "lzdc_sys_is_biz_primary_key":
                addItemInfoParamDTO.setIsPrimaryKey(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? 0 : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                break;
            case "lzdc_sys_is_required":
                addItemInfoParamDTO.setIsRequired(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? 0 : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                break;
            case "lzdc_sys_show_in_browse":
                addItemInfoParamDTO.setShowInBrowse(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? 0 : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                break;
            case "lzdc_sys_show_in_edit":
                addItemInfoParamDTO.setShowInEdit(StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? 0 : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                break;
            // lzdc_sys_sync_status is matched and ignored, as is any name not listed.
            case "lzdc_sys_sync_status":
                break;
            default:
        }
    }

    /**
     * MetadataItemDTO 转 SaveMetadataItemElementDTO
     * @param saveDTO
     * @return
     */

    private List<SaveMetadataItemElementDTO> getSaveMetadataItemElementDTO(SaveMetadataValueEntityFieldDTO saveDTO){
        // Each element is bean-copied, then its value is set as a string; a null value is left as
        // the copy set it.
        List<SaveMetadataItemElementDTO> addItemInfoParamDTOList = new ArrayList<>();
        for (MetadataItemDTO metadataItemDTO : saveDTO.getItems()) {
            SaveMetadataItemElementDTO addItemInfoParamDTO = new SaveMetadataItemElementDTO();
            BeanUtils.copyProperties(metadataItemDTO,addItemInfoParamDTO);
            if (metadataItemDTO.getElementValue() != null)
                addItemInfoParamDTO.setElementValue(metadataItemDTO.getElementValue().toString());
            addItemInfoParamDTOList.add(addItemInfoParamDTO);
        }
        return addItemInfoParamDTOList;
    }
    /**
     * 校验修改的数据的主键是否是该表中最后一个主键
     *
     * @param infoItemId
     * @param isPrimaryKey 修改的数据是否为主键，1代表是主键 0代表不是主键
     * @return
     */
    private boolean checkPrimaryKey(Long infoItemId, Integer isPrimaryKey,String platCode,Integer isResources,String tokenId) {
        // The stored field must exist, and its key flag decides the answer before the entity's
        // other fields are read.
        MetadataEntityInfoItemPO metadataEntityInfoItem = getItemInfoById(infoItemId, tokenId, isResources, platCode);
        // Not a key before, or still a key after, means no key is being removed.
        if (metadataEntityInfoItem.getIsPrimaryKey().equals(DCConst.FALSE)) {
            //如果原来不是主键，直接返回false
            return false;
        } else if (DCConst.TRUE.equals(isPrimaryKey)) {
            //如果原先是主键，修改后仍是主键
            return false;
        }
        // All fields of the entity are loaded, including this one.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemlist=getMetadataFieldsByEntityId( metadataEntityInfoItem.getEntityId(), platCode, isResources, tokenId);
            // 过滤主键
        metadataEntityInfoItemlist = metadataEntityInfoItemlist.stream().filter(s -> DCConst.TRUE.equals(s.getIsPrimaryKey())
                    && !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(s.getDataItemName())).collect(Collectors.toList());
            // True when the remaining keys number no more than DCConst.TRUE, the same constant
            // used as the key flag. Example, taking that flag as 1 as the javadoc states: keys
            // DBID and code, with code being unset, leave [code] of size 1, so the update is
            // refused.
            return metadataEntityInfoItemlist != null && metadataEntityInfoItemlist.size() <= DCConst.TRUE;
    }

    private void updateFieldLog(MetadataEntityDataItemDTO metadataEntityDataItemDTO, MetadataEntityInfoItemPO metadataEntityInfoItem, ResAndDataEntityDTO resAndDataEntityDTO, String tokenId, MetadataEntityInfoItemPO oldMetadataEntityInfoItem,String platCode) {
        // Builds one system log line listing each changed attribute. The first change opens with
        // platform-specific wording and the table name, and each later change adds a comma clause.
        // Nothing is published when nothing changed.
        MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItem.getDataItemId(),platCode,tokenId).getObj();
        // Manage uses info item and resource wording; all other platforms use field and table
        // wording.
        String itemLog="Manage".equals(platCode)?"信息项":"字段";
        String entityLog="Manage".equals(platCode)?"数据资源":"数据表";
        String startText ="修改"+itemLog+" "+entityLog+"【"+resAndDataEntityDTO.getEntityTableName() + "】中";
        StringBuilder strLog = new StringBuilder();
        // Name, physical name, key flag, rule and range are compared against the stored field.
        // Data type and length are compared against the data item as read from the service at this
        // point.
        if (metadataEntityInfoItem.getInfoItemName() != null && !metadataEntityInfoItem.getInfoItemName().equals(oldMetadataEntityInfoItem.getInfoItemName()))
            strLog.append(startText).append(itemLog).append("从【").append(oldMetadataEntityInfoItem.getInfoItemName()).append(LOG_TIP_MODIFY).append(metadataEntityInfoItem.getInfoItemName()).append("】");
        if (metadataEntityInfoItem.getDataItemName() != null && !metadataEntityInfoItem.getDataItemName().equals(oldMetadataEntityInfoItem.getDataItemName())) {
            if (strLog.length() == 0) {
                strLog.append(startText).append(itemLog).append("【").append(metadataEntityInfoItem.getInfoItemName()).append("】的物理字段从【").append(oldMetadataEntityInfoItem.getDataItemName()).append(LOG_TIP_MODIFY).append(metadataEntityInfoItem.getDataItemName()).append("】");
            } else
                strLog.append(",物理字段从【").append(oldMetadataEntityInfoItem.getDataItemName()).append(LOG_TIP_MODIFY).append(metadataEntityInfoItem.getDataItemName()).append("】");
        }
        if (metadataEntityInfoItem.getIsPrimaryKey() != null && !metadataEntityInfoItem.getIsPrimaryKey().equals(oldMetadataEntityInfoItem.getIsPrimaryKey())) {
            if (metadataEntityInfoItem.getIsPrimaryKey().intValue() == 1) {
                if (strLog.length() == 0) {
                    strLog.append(startText).append("物理字段【").append(metadataEntityDataItemDTO.getDataItemName()).append("】设置为主键");
                } else
                    strLog.append(",设置为主键");
            } else {
                if (strLog.length() == 0) {
                    strLog.append(startText).append("物理字段【").append(metadataEntityDataItemDTO.getDataItemName()).append("】取消主键设置");
                } else
                    strLog.append(",取消主键设置");
            }
        }
        if (metadataEntityDataItemVO != null && metadataEntityDataItemDTO.getDataType() != null && !metadataEntityDataItemDTO.getDataType().equals(metadataEntityDataItemVO.getDataType())) {
            if (strLog.length() == 0) {
                strLog.append(startText).append("物理字段【").append(metadataEntityDataItemDTO.getDataItemName()).append("】数据类型从【").append(metadataEntityDataItemVO.getDataType()).append(LOG_TIP_MODIFY).append(metadataEntityDataItemDTO.getDataType()).append("】");
            } else
                strLog.append(",数据类型从【").append(metadataEntityDataItemVO.getDataType()).append(LOG_TIP_MODIFY).append(metadataEntityDataItemDTO.getDataType()).append("】");
        }
        if (metadataEntityDataItemVO != null && metadataEntityDataItemDTO.getDataLength() != null && !metadataEntityDataItemDTO.getDataLength().equals(metadataEntityDataItemVO.getDataLength())) {
            if (strLog.length() == 0) {
                strLog.append(startText).append("物理字段【").append(metadataEntityDataItemDTO.getDataItemName()).append("】的长度从【").append(metadataEntityDataItemVO.getDataLength()).append(LOG_TIP_MODIFY).append(metadataEntityDataItemDTO.getDataLength()).append("】");
            } else
                strLog.append(",长度从【" + metadataEntityDataItemVO.getDataLength() + LOG_TIP_MODIFY + metadataEntityDataItemDTO.getDataLength() + "】");
        }
        if (metadataEntityInfoItem.getDataRule() != null && !metadataEntityInfoItem.getDataRule().equals(oldMetadataEntityInfoItem.getDataRule())) {
            if (strLog.length() == 0) {
                strLog.append(startText).append(itemLog).append("【").append(metadataEntityInfoItem.getInfoItemName()).append("】设置验证规则为【" + metadataEntityInfoItem.getDataRule() + "】");
            } else
                strLog.append(",设置验证规则为【" + metadataEntityInfoItem.getDataRule() + "】");
        }
        // A set or changed range is logged by its code table name, and the entry is skipped if
        // that table cannot be found. A cleared range logs the old table's name.
        if (metadataEntityInfoItem.getDataRange() != null && !metadataEntityInfoItem.getDataRange().equals(oldMetadataEntityInfoItem.getDataRange())) {
            MetadataCommonCodeVO metadataCommonCodeVO = dataStandardClient.getMetadataCommonCodeById(metadataEntityInfoItem.getDataRange(),platCode,tokenId).getObj();
            if (metadataCommonCodeVO != null) {
                if (strLog.length() == 0) {
                    strLog.append(startText).append("设置").append(itemLog).append("【").append(metadataEntityInfoItem.getInfoItemName()).append("】的值域为【").append(metadataCommonCodeVO.getCodeTableName()).append("】");
                } else
                    strLog.append(",值域设置为【" + metadataCommonCodeVO.getCodeTableName() + "】");
            }
        } else if (oldMetadataEntityInfoItem.getDataRange() != null && metadataEntityInfoItem.getDataRange() == null) {
            MetadataCommonCodeVO oldMetadataCommonCodeVO = dataStandardClient.getMetadataCommonCodeById(oldMetadataEntityInfoItem.getDataRange(),platCode,tokenId).getObj();
            if (strLog.length() == 0) {
                strLog.append(startText).append(itemLog).append("【" + metadataEntityInfoItem.getInfoItemName() + "】清空值域【" + oldMetadataCommonCodeVO.getCodeTableName() + "】设置");
            } else {
                strLog.append(",清空值域【" + oldMetadataCommonCodeVO.getCodeTableName() + "】设置");
            }
        }
        // The required-flag change is appended last.
        isRequiredLog(metadataEntityInfoItem, oldMetadataEntityInfoItem, strLog, tokenId, startText,itemLog);
        if (strLog.length() > 0) {
            logSystemInfo(strLog.toString(), platCode, tokenId);
        }
    }

    /**
     * Appends the required change: "set" when the new flag equals DCConst.TRUE, "cancelled"
     * otherwise. Nothing is added when the new flag is null or unchanged.
     */
    private void isRequiredLog(MetadataEntityInfoItemPO metadataEntityInfoItem, MetadataEntityInfoItemPO oldMetadataEntityInfoItem, StringBuilder strLog,String tokenId,String startText,String itemLog) {
        if (metadataEntityInfoItem.getIsRequired() != null && !metadataEntityInfoItem.getIsRequired().equals(oldMetadataEntityInfoItem.getIsRequired())) {
            String text = "取消了必填";
            if (metadataEntityInfoItem.getIsRequired().equals(DCConst.TRUE)) {
                text = "设置了必填";
            }
            if (strLog.length() == 0) {
                strLog.append(startText).append(itemLog).append("【").append(metadataEntityInfoItem.getInfoItemName()).append("】" + text);
            } else
                strLog.append("," + text);
        }
    }

    /**
     * 脱敏
     * @param platCode
     * @param tokenId
     * @param infoItemPO 脱敏字段
     * @param updateFieldDTO 脱敏字段信息
     */
    private void makeDesensitization(String platCode, String tokenId, MetadataEntityInfoItemPO infoItemPO, UpdateFieldDTO updateFieldDTO) {
        // Any exception is logged and swallowed, so the update still succeeds. A null
        // desensitization flag throws while unboxing at the comparison and ends up in the same
        // catch.
        try {
            // 脱敏
            if(1==updateFieldDTO.getIsDesensitization()){
                // saveOrCancelDataDesensitize is called only when the flag is 1.
                ServiceUtil.getDesensitizeManager(platCode, IDataDesensitizeService.class).saveOrCancelDataDesensitize(infoItemPO,platCode,updateFieldDTO.getIsResources(), tokenId);
            }
        } catch (Exception e){
            LogHelper.error("字段：【"+infoItemPO.getInfoItemName()+"】，脱敏失败，具体原因："+e.getMessage());
        }
    }

}
