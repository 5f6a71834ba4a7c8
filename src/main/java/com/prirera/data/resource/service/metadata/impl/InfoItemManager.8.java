package com.prirera.data.resource.service.metadata.impl;
import com.alibaba.fastjson.JSON;
import com.alibaba.nacos.common.utils.CollectionUtils;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.metadata.HandleInfoItemStatusDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    IDataSyncDao iDataSyncDao;

    private Map<String, MetadataDataItemTypeVO> getAllMetadataDataItemTypeMap(String tokenId, List<MetadataEntityDataItemVO> metadataEntityDataItemVOList) {
        // Type codes are made distinct. An empty list skips the remote call.
        List<String> codeList = metadataEntityDataItemVOList.stream().map(MetadataEntityDataItemVO::getDataItemType).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        //获取编码和描述信息映射
        List<MetadataDataItemTypeVO> metadataDataItemTypeVOList = codeList.isEmpty() ? null : dataStandardClient.getMetadataDataItemTypeByCodeList(codeList, getDefaultCode(), tokenId).getObj();

        // Returns null rather than an empty map when there are no codes or the service returns no
        // object. With duplicate type codes the later entry wins.
        return metadataDataItemTypeVOList != null ? metadataDataItemTypeVOList.stream().collect(Collectors.toMap(MetadataDataItemTypeVO::getTypeCode, Function.identity(), (k1, k2) -> k2) ) : null;
    }


    private List<Map<String, Object>> getNotSysData(ResultEntity<MetadataItemAndValueVO> resultEntity) {
        List<Map<String, Object>> resultMap = new ArrayList<>();

        // Any non-zero result code gives an empty list. On code 0, the result object is assumed to
        // be present.
        if(resultEntity.getCode() != 0) {
            return resultMap;
        }

        MetadataItemAndValueVO metadataVO = resultEntity.getObj();

        List<Map<String, Object>> data = metadataVO.getData();

        if(CollectionUtils.isEmpty(data)){
            return resultMap;
        }

        for (Map<String, Object> tempData : data){
            Map<String, Object> tempMap = new HashMap<>();

            // Keys in FIELD_NAME are dropped. Empty values become null and the rest are turned
            // into strings.
            for(String key:tempData.keySet()){
                if(!FIELD_NAME.contains(key))
                    tempMap.put(key, org.springframework.util.StringUtils.isEmpty(tempData.get(key)) ? null : String.valueOf(tempData.get(key)));
            }

            resultMap.add(tempMap);
        }

        return resultMap;
    }

    private List<MetadataEntityInfoItemPO> getMetadataEntityInfoItemPOList(ResultEntity<MetadataItemAndValueVO> resultEntity) {
        return MetadataManager.getMetadataEntityInfoItemPOList(resultEntity);
    }

    /**
     * 依据实体Id，获取查询模型DTO
     */
    private DCQueryModelDTO getDCQueryModelDTOForInfoItem(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
        FilterModelDTO filterModelDTO = new FilterModelDTO();
        List<FilterGroupModelDTO> filterGroupModelDTOList = new ArrayList<>();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        QueryModelDTO query = entityItemInfoSearchDTO.getQuery();
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        // With a query, paging and sorting are copied and one equality filter on
        // lzdc_sys_entity_id is placed in a single group. Without a query, only the entity id
        // condition is built.
        if (query != null) {
            dcQueryModelDTO.setPageIndex(query.getPageIndex());
            dcQueryModelDTO.setPageSize(query.getPageSize());
            dcQueryModelDTO.setSortModels(query.getSortModels());
            FilterFieldDTO tempField = new FilterFieldDTO();
            tempField.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
            tempField.setFieldType(40);
            tempField.setFieldName("lzdc_sys_entity_id");
            tempField.setFieldValue(entityItemInfoSearchDTO.getEntityId());
            filterFields.add(tempField);
            filterGroupModelDTO.setFilterFields(filterFields);
            filterGroupModelDTO.setLogicType(0);
            filterGroupModelDTOList.add(filterGroupModelDTO);
            filterModelDTO.setFilterGroupModel(filterGroupModelDTOList);
            dcQueryModelDTO.setFilterModel(filterModelDTO);
        } else {
            dcQueryModelDTO = getDCQueryModelByOneCondition(entityItemInfoSearchDTO.getEntityId(), "lzdc_sys_entity_id");
        }
        return dcQueryModelDTO;
    }

    /**
     * 构造DataStructProvider获取数据源连接
     */
    private DataStructProvider getDataStructProvider(EntityItemInfoSearchDTO entityItemInfoSearchDTO, MetadataEntityPO metadataEntityPO) {
        // Returns null when the connection can't be built, including when no sync task is found.
        // The exception is only logged, so callers must handle null.
        DataStructProvider dataStructProvider = null;

        // This lookup sits outside the try, so its failures reach the caller instead of giving a
        // null provider.
        MetadataDirectoryPO directory = MetadataManager.selectDirectoryByDirectoryId(metadataEntityPO.getDirectoryId(), getDefaultCode(), entityItemInfoSearchDTO.getIsResources());
        try {
            // For copy-table directories, the database name comes from the sync task's target
            // database rather than from the entity's data source alone.
            if (Objects.equals(DCConst.MetadataDirectoryType.COPY_TABLE, directory.getDirectoryType())) {
                DataSyncTaskTablesPO syncTaskTable = iDataSyncDao.selectOneByTargetTableDirectoryId(metadataEntityPO.getDirectoryId());

                DataSourceDTO datasource = getDataSourcePO(entityItemInfoSearchDTO.getPlatCode(),metadataEntityPO.getDataSourceId(), null, syncTaskTable.getTargetDatabaseName(), metadataEntityPO.getDataSchemaName()).getObj();
                dataStructProvider = DataStructProvider.getDataBaseProvider(datasource).getObj();
            }
            else {
                dataStructProvider = getDataBaseProviderByDataSourceId(metadataEntityPO.getDataSourceId());
            }
        }
        catch (Exception e) {
            LogHelper.error("获取数据源连接失败，具体原因：" + ExceptionUtil.getStackTraceMsg(e));
        }

        return dataStructProvider;
    }

    /**
     * 处理信息项同步状态
     */
    @Override
    public void handleInfoItemStatus(List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList, Map<Long, HandleInfoItemStatusDTO> handleInfoItemStatusMap, List<MetadataFieldVO> metadataFieldVOList, String tokenId, MetadataEntityPO metadataEntityPO, DataStructProvider dataStructProvider, Integer dataCategory) {
        //相同物理字段名，只能存在一个同步状态
        Map<String, List<MetadataEntityInfoItemPO>> metadataEntityInfoItemMap = metadataEntityInfoItemPOList.stream().collect(Collectors.groupingBy(MetadataEntityInfoItemPO::getDataItemName));

        for (Map.Entry<String, List<MetadataEntityInfoItemPO>> entry : metadataEntityInfoItemMap.entrySet()) {
            List<MetadataEntityInfoItemPO> sameDataItemNameInfoItemList = entry.getValue();

            // Only items already marked synced take part, so a name with one synced item and any
            // number of unsynced ones is left alone.
            sameDataItemNameInfoItemList = sameDataItemNameInfoItemList.stream().filter(s -> DCConst.TRUE.equals(s.getInfoItemStatus())).collect(Collectors.toList());

            if(sameDataItemNameInfoItemList.size() > 1) {
                LogHelper.info("【" + metadataEntityPO.getEntityTableName() + "】" + "存在相同物理字段名的信息项，" + JSON.toJSONString(sameDataItemNameInfoItemList));

                for (int i=0; i < sameDataItemNameInfoItemList.size(); i++) {
                    // Every synced item needs an entry in handleInfoItemStatusMap, or setting the
                    // new status fails on a null entry.
                    HandleInfoItemStatusDTO handleInfoItemStatusDTO = handleInfoItemStatusMap.get(sameDataItemNameInfoItemList.get(i).getInfoItemId());
                    //保留第一个已同步的信息项
                    if (i == 0) {
                        handleInfoItemStatusDTO.setNewItemStatus(DCConst.TRUE);
                    }
                    //其余全部变更为未同步状态
                    else {
                        // Lookup fails with an exception unless metadataFieldVOList holds a field
                        // with this info item id, so the field list must cover every synced
                        // duplicate.
                        metadataFieldVOList.stream().filter(s -> s.getInfoItemId().equals(handleInfoItemStatusDTO.getInfoItemId())).findFirst().get().setInfoItemStatus(DCConst.FALSE);
                        handleInfoItemStatusDTO.setNewItemStatus(DCConst.FALSE);
                    }
                }
            }
        }
        //同一字段名不允许有多个记录状态为已同步

        for (Map.Entry<Long, HandleInfoItemStatusDTO> entry : handleInfoItemStatusMap.entrySet()) {
            HandleInfoItemStatusDTO handleInfoItemStatusDTO = entry.getValue();

            //如果新同步状态与旧同步状态不同，则刷新
            if (!handleInfoItemStatusDTO.getNewItemStatus().equals(handleInfoItemStatusDTO.getOldItemStatus())) {
                // Every map key must match an item in metadataEntityInfoItemPOList, otherwise the
                // lookup throws.
                MetadataEntityInfoItemPO metadataEntityInfoItem = metadataEntityInfoItemPOList.stream().filter(s -> s.getInfoItemId().equals(handleInfoItemStatusDTO.getInfoItemId())).findFirst().get();
                metadataEntityInfoItem.setInfoItemStatus(handleInfoItemStatusDTO.getNewItemStatus());

                //将已变更同步状态的信息项以新增或者更新方式持久化
                LogHelper.info("开始更新【" + metadataEntityPO.getEntityTableName() + "】" + "-字段【" + metadataEntityInfoItem.getDataItemName() + "的同步状态为：" + (DCConst.TRUE.equals(handleInfoItemStatusDTO.getOldItemStatus()) ? "已同步" : "未同步"));
                MetadataManager.saveCommonField(metadataEntityInfoItem, metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityId(), getDefaultCode(), dataCategory, tokenId, null);
                LogHelper.info("结束更新【" + metadataEntityPO.getEntityTableName() + "】" + "-字段【" + metadataEntityInfoItem.getDataItemName() + "的同步状态为：" + (DCConst.TRUE.equals(handleInfoItemStatusDTO.getNewItemStatus()) ? "已同步" : "未同步"));


                // Promotion raises the data item's sync instance count by one and sends a sync
                // message for this single item.
                if (DCConst.TRUE.equals(handleInfoItemStatusDTO.getNewItemStatus())) {
                    //由未同步变为已同步，则将同步实例数+1
                    dataStandardClient.updateSyncInstanceCount(metadataEntityInfoItem.getDataItemId(), true, getDefaultCode(), tokenId);
                    logSystemInfo("【" + metadataEntityPO.getEntityTableName() + "】-字段【" + metadataEntityInfoItem.getDataItemName() + "】与实际物理字段作对比，符合规则，从【未同步】变为【同步】", getDefaultCode(), tokenId);

                    List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = new ArrayList<>();
                    metadataEntityInfoItemList.add(metadataEntityInfoItem);

                    ((IInfoItemSync)ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).sendSyncInformationToDBMsg(metadataEntityInfoItemList, tokenId);
                }
                else {
                    //若从已同步改为未同步时，判断目前物理表是否存在，若存在则说明物理表字段发生变更
                    dataStandardClient.updateSyncInstanceCount(metadataEntityInfoItem.getDataItemId(), false, getDefaultCode(), tokenId);

                    // The demotion reason depends on the connection: a null provider is reported
                    // as a lost connection, a missing table as a missing table, and anything else
                    // as a changed table.
                    if (dataStructProvider != null) {
                        if (!dataStructProvider.isExistsTable(metadataEntityPO.getEntityTableName())) {
                            logSystemInfo("【" + metadataEntityPO.getEntityTableName() + "】-字段【" + metadataEntityInfoItem.getDataItemName() + "】从【同步】变为【未同步】,因为该数据源下不存在物理表导致", getDefaultCode(), tokenId);
                        }
                        else {
                            logSystemInfo("【" + metadataEntityPO.getEntityTableName() + "】-字段【" + metadataEntityInfoItem.getDataItemName() + "】从【同步】变为【未同步】,因为物理表变更导致", getDefaultCode(), tokenId);
                        }
                    }
                    else {
                        logSystemInfo("【" + metadataEntityPO.getEntityTableName() + "】-字段【" + metadataEntityInfoItem.getDataItemName() + "】从【同步】变为【未同步】,因为数据库连接断开导致", getDefaultCode(), tokenId);
                    }
                }
            }
        }
    }

}
