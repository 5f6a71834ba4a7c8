/*
 * Reconciles incoming data-push monitor records with the stored ones, matching records only by
 * interfaceUserId. Stored ids that are absent from the input are deleted, input records with
 * unseen ids are inserted, and input records whose id is already stored are updated one at a time.
 * All three sets are computed from the same original lists, so insert and update never overlap,
 * and saveData runs them in the order delete, insert, update.
 */
package com.prirera.data.resource.service.monitor.impl;

import com.prirera.data.resource.dao.monitor.IMonitoringPlatformDao;
import com.prirera.data.resource.entity.po.monitor.DataPushMonitorPO;
import com.prirera.data.resource.service.monitor.ICudDataService;
import com.prirera.framework.log.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CudDataServiceImpl implements ICudDataService {


    /**
     * The DAO that carries out the batch delete, batch insert and per-record status update.
     */
    @Autowired
    private IMonitoringPlatformDao iMonitoringPlatformDao;

    /**
     * 根据对比，获取需要删除的ID值集合
     * @param paramData
     * @param dbData
     * @return
     */
    @Override
    public List<Long> getDeleteData(List<DataPushMonitorPO> paramData,List<DataPushMonitorPO> dbData){
        // With nothing stored, there is nothing to delete.
        if(CollectionUtils.isEmpty(dbData)){
            return new ArrayList<Long>();
        }
        Set<Long> dbIds = dbData.stream().map(DataPushMonitorPO::getInterfaceUserId).collect(Collectors.toSet());
        if(CollectionUtils.isEmpty(paramData)){
            // Empty input removes every stored id. With stored {1,2,3} and input {2,4}, the result
            // is [1,3].
            return new ArrayList<Long>(dbIds);
        }
        Set<Long> paramIds = paramData.stream().map(DataPushMonitorPO::getInterfaceUserId).collect(Collectors.toSet());

        return  dbIds.stream().filter(item -> !paramIds.contains(item)).collect(Collectors.toList());
    }

    /**
     * 获取到需要更新的最新数据
     * @param paramData
     * @param dbData
     * @return
     */
    @Override
    public List<DataPushMonitorPO> getUpdateData(List<DataPushMonitorPO> paramData,List<DataPushMonitorPO> dbData){
        if(CollectionUtils.isEmpty(paramData) || CollectionUtils.isEmpty(dbData)){
            return new ArrayList<DataPushMonitorPO>();
        }
        Set<Long> dbIds = dbData.stream().map(DataPushMonitorPO::getInterfaceUserId).collect(Collectors.toSet());

        // With stored {1,2,3} and input {2,4}, only the input record with id 2 is returned;
        // duplicate input records with a stored id are all kept.
        return  paramData.stream().filter(item -> dbIds.contains(item.getInterfaceUserId())).collect(Collectors.toList());
    }

    /**
     * 获取需要新增的数据
     * @param paramData
     * @param dbData
     * @return
     */
    @Override
    public List<DataPushMonitorPO> getInsertData(List<DataPushMonitorPO> paramData,List<DataPushMonitorPO> dbData){
        if(CollectionUtils.isEmpty(paramData)){
            return new ArrayList<DataPushMonitorPO>();
        }
        if(CollectionUtils.isEmpty(dbData)){
            // When nothing is stored, the input list itself is returned as the insert set.
            return paramData;
        }
        Set<Long> dbIds = dbData.stream().map(DataPushMonitorPO::getInterfaceUserId).collect(Collectors.toSet());

        // With stored {1,2,3} and input {2,4}, only the input record with id 4 is returned.
        return paramData.stream().filter(item -> !dbIds.contains(item.getInterfaceUserId())).collect(Collectors.toList());
    }

    /**
     * 对比参数数据与库中数据，依次执行批量删除、批量新增，并逐条更新已存在的数据
     *
     * @param paramData
     * @param dbData
     * @return
     */
    @Override
    public Boolean saveData(List<DataPushMonitorPO> paramData,List<DataPushMonitorPO> dbData){

        try {
            List<Long> deleteData = getDeleteData(paramData, dbData);
            if(!CollectionUtils.isEmpty(deleteData)){
                // The batch delete receives interfaceUserId values, not row keys.
                iMonitoringPlatformDao.batchDeleteDataPush(deleteData);
            }
            List<DataPushMonitorPO> insertData = getInsertData(paramData, dbData);
            if(!CollectionUtils.isEmpty(insertData)){
                iMonitoringPlatformDao.batchInsertDataPush(insertData);
            }
            List<DataPushMonitorPO> updateData = getUpdateData(paramData, dbData);
            if(!CollectionUtils.isEmpty(updateData)){
                // One DAO update call is made for each matching input record.
                updateData.forEach(iMonitoringPlatformDao::updateDataPushMonitorStatus);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.error("添加失败，错误信息为："+e.getMessage());
            // Any exception skips the remaining steps and returns false; steps that already ran
            // are not undone in this method.
            return false;
        }
        return true;
    }
}
