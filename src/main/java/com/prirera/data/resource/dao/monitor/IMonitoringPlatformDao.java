package com.prirera.data.resource.dao.monitor;

import com.prirera.data.resource.entity.dto.monitor.MonitorQueryDTO;
import com.prirera.data.resource.entity.po.monitor.DataPushMonitorPO;
import com.prirera.data.resource.entity.po.monitor.InterfaceInvokeDetailPO;
import com.prirera.data.resource.entity.po.monitor.InterfaceInvokeRecordPO;
import com.prirera.data.resource.entity.po.monitor.InterfaceServiceMonitorPO;
import com.prirera.data.resource.entity.po.monitor.ResourceMonitorPO;
import com.prirera.data.resource.entity.po.monitor.ServerMonitorPO;
import com.prirera.data.resource.entity.po.monitor.TableStatisticsPO;
import com.prirera.data.resource.entity.po.monitor.WarningRecipientPO;
import org.apache.ibatis.annotations.Param;

import java.util.List;

/**
 * The monitoring tables of the Statistics database: warning recipients, server monitors, resource monitor figures
 * (one platform-wide row, specific_dir_id null, and one per directory), the tables counted on the dashboard
 * (dc_table_statistics, key table_id), interface service monitors, data push monitors and the interface invoke
 * details (dc_interface_invoke_detail, split by year into dc_interface_invoke_detail_&lt;year&gt;).
 * SQL in mapper/monitor/IMonitoringPlatformDao.xml. MonitorQueryDTO pages from pageIndex 0 (no paging without a
 * positive pageSize).
 */
public interface IMonitoringPlatformDao {

    List<WarningRecipientPO> getWarningRecipientList();

    List<ServerMonitorPO> getServerMonitor();

    Integer deleteServerMonitorAll();

    /**
     * The platform-wide row.
     */
    default ResourceMonitorPO getResourceMonitor() {
        return getResourceMonitor(null, null, null);
    }

    /**
     * The row of the directory (dirId null: the platform-wide row); platCode and dataCategory narrow it when given.
     */
    ResourceMonitorPO getResourceMonitor(@Param("dirId") Long dirId, @Param("platCode") String platCode,
                                         @Param("dataCategory") Integer dataCategory);

    Integer updateSupportBusinessSystem(ResourceMonitorPO resourceMonitorPO);

    /**
     * The tables not deleted, in their order.
     */
    List<TableStatisticsPO> getTableStatisticsList();

    List<TableStatisticsPO> getAllTableStatisticsList();

    Integer batchSaveDataTable(List<TableStatisticsPO> tableStatisticsList);

    /**
     * Removes the rows (not deleted) of the tableIds of the list.
     */
    Integer batchDataTableByIds(List<TableStatisticsPO> tableStatisticsList);

    /**
     * Sets order (and update time when given) of the row of tableId.
     */
    Integer dragDataTable(TableStatisticsPO tableStatisticsPO);

    /**
     * Sets isShow and isDelete of the row of tableId.
     */
    Integer deleteDataTableById(TableStatisticsPO tableStatisticsPO);

    List<InterfaceServiceMonitorPO> getInterfaceServiceMonitorList();

    Integer updateInterfaceServiceById(InterfaceServiceMonitorPO interfaceServiceMonitorPO);

    List<DataPushMonitorPO> getDataPushMonitorList();

    Integer batchInsertDataPush(List<DataPushMonitorPO> dataPushMonitorList);

    Integer batchDeleteDataPush(List<Long> interfaceUserIds);

    Integer updateDataPushMonitorStatus(DataPushMonitorPO dataPushMonitorPO);

    /**
     * The invoked interfaces (platform and id), the last invoked first.
     */
    List<InterfaceInvokeRecordPO> getInterfaceInvokeRecordList(MonitorQueryDTO monitorQueryDTO);

    /**
     * The invocations of the interface, the newest first.
     */
    List<InterfaceInvokeDetailPO> getInterfaceInvokeDetailList(@Param("query") MonitorQueryDTO monitorQueryDTO,
                                                               @Param("interfaceId") Long interfaceId);

    Integer selectInterfaceInvokeDetailCount(@Param("query") MonitorQueryDTO monitorQueryDTO,
                                             @Param("interfaceId") Long interfaceId);

    /**
     * Invocations in dc_interface_invoke_detail that started in the year.
     */
    int selectInterfaceInvokeDetailCountByYear(@Param("year") String year);

    /**
     * Copies the invocations of curYear from dc_interface_invoke_detail_&lt;lastYear&gt; into dc_interface_invoke_detail.
     */
    Integer copyInterfaceInvokeDetailsByYear(@Param("lastYear") String lastYear, @Param("curYear") String curYear);

    Integer deleteInterfaceInvokeDetailFromOldTableByYear(@Param("lastYear") String lastYear,
                                                          @Param("curYear") String curYear);
}
