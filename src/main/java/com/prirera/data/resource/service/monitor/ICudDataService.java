package com.prirera.data.resource.service.monitor;

import com.prirera.data.resource.entity.po.monitor.DataPushMonitorPO;

import java.util.List;

/**
 * Implementations split a submitted list against the stored rows into ids to delete, rows to
 * update and rows to insert, which saveData then writes.
 */
public interface ICudDataService {

    /**
     * 根据对比，获取需要删除的ID值集合
     * @param paramData
     * @param dbData
     * @return
     */
    List<Long> getDeleteData(List<DataPushMonitorPO> paramData,List<DataPushMonitorPO> dbData);

    /**
     * 获取到需要更新的最新数据
     * @param paramData
     * @param dbData
     * @return
     */
    List<DataPushMonitorPO> getUpdateData(List<DataPushMonitorPO> paramData,List<DataPushMonitorPO> dbData);

    /**
     * 获取需要新增的数据
     * @param paramData
     * @param dbData
     * @return
     */
    List<DataPushMonitorPO> getInsertData(List<DataPushMonitorPO> paramData,List<DataPushMonitorPO> dbData);

    /**
     * 数据入库
     * 根据库中已有的数据进行对比，对比完成后，得到需要删除的数据，需要更新的数据，需要新增的数据
     *
     * @param paramData
     * @param dbData
     * @return
     */
    Boolean saveData(List<DataPushMonitorPO> paramData,List<DataPushMonitorPO> dbData);
}
