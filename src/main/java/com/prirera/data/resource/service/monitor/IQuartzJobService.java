/*
 * Declares the refresh operations a scheduled job can run to rebuild monitoring data: resource,
 * interface-service, table-statistics and data-push records, plus a check of the invoke-detail
 * table. The table-statistics and insert-table steps take a platform code and token id, and the
 * insert step also takes the statistics rows to write.
 */
package com.prirera.data.resource.service.monitor;

import com.prirera.data.resource.entity.po.monitor.ResourceMonitorPO;
import com.prirera.data.resource.entity.po.monitor.TableStatisticsPO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;

public interface IQuartzJobService {

    /**
     * 添加或修改资源
     *
     * @return
     */
    ResultEntity<List<ResourceMonitorPO>> updateResourceMonitor();

    /**
     * 接口服务监控
     *
     * @return
     */
    ResultEntity<Boolean> updateInterfaceServiceMonitor();

    /**
     * 数据表统计
     *
     * @return
     */
    ResultEntity<Boolean> updateTableStatistics(Integer planCode,String tokenId);

    /**
     * 数据推送监控
     *
     * @return
     */
    ResultEntity<Boolean> updateDataPushMonitor();

    /**
     * 更新数据表
     *
     * @param tableStatisticsPOList
     * @return
     */
    ResultEntity<Boolean> updateInsertDataTable(List<TableStatisticsPO> tableStatisticsPOList, Integer planCode,String tokenId);

    /**
     * 检查插入数据表
     */
    void checkInterfaceInvokeDetailTable();
}
