package com.prirera.data.resource.service.monitor;

import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO;
import com.prirera.data.resource.entity.dto.monitor.DragDataTableDTO;
import com.prirera.data.resource.entity.dto.monitor.GetDataTableDTO;
import com.prirera.data.resource.entity.dto.monitor.MonitorQueryDTO;
import com.prirera.data.resource.entity.dto.monitor.SaveWarningAndServerMonitorDTO;
import com.prirera.data.resource.entity.dto.monitor.TableTreeDTO;
import com.prirera.data.resource.entity.vo.monitor.DataPushMonitorVo;
import com.prirera.data.resource.entity.vo.monitor.InterfaceInvokeRecordVO;
import com.prirera.data.resource.entity.vo.monitor.InterfaceServiceMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.MonitorDataVO;
import com.prirera.data.resource.entity.vo.monitor.ResourceMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.ServerMonitorVO;
import com.prirera.data.resource.entity.vo.monitor.WarningRecipientVo;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

/**
 * @description: IMonitoringPlatformService
 */
public interface IMonitoringPlatformService {

    /**
     * 目前只是基于不同的code进行返回，请注意这边的实现
     * @return
     */
    String getDefaultCode();

    /**
     * 获取报警配置的人员信息以及配置信息
     * @param code
     * @return
     */
    ResultEntity<List<WarningRecipientVo>> getWarningRecipientList(String code, String tokenId);

    /**
     * 存储监控首页配置报警人员数据
     * @param dto
     * @return
     */
    ResultEntity<SaveWarningAndServerMonitorDTO> saveMonitoringHomeConfiguration(SaveWarningAndServerMonitorDTO dto, String tokenId);

    /**
     * 获取资源管理监控
     *
     * @param code
     * @return
     */
    ResultEntity<ResourceMonitorVO> getResourceMonitor(String code, Long keyId);

    /**
     * 首页数据统计
     *
     * @return
     */
    ResultEntity<MonitorDataVO> getMonitorData();

    /**
     * 接口服务监控
     *
     * @return
     */
    ResultEntity<List<InterfaceServiceMonitorVO>> getInterfaceServiceMonitorList();

    /**
     * 获取数据表统计列表
     *
     * @return
     */
    ResultEntity<Map<String, Object>> getTableStatisticsList();

    /**
     * 获取数据推送记录
     *
     * @return
     */
    ResultEntity<List<DataPushMonitorVo>> getDataPushMonitorList(String code,String tokenId);

    /**
     * 获取接口调用记录列表
     *
     * @param code
     * @return
     */
    ResultEntity<List<InterfaceInvokeRecordVO>> getInterfaceInvokeRecordList(String code,String tokenId,MonitorQueryDTO monitorQueryDTO);

    /**
     * 获取接口调用详情
     *
     * @param monitorQueryDTO
     * @param code
     * @return
     */
    ResultEntity<Map<String, Object>> getInterfaceInvokeDetail(MonitorQueryDTO monitorQueryDTO, String code,String tokenId,Long id);

    /**
     * 获取服务器资源监控列表
     *
     * @return
     */
    ResultEntity<List<ServerMonitorVO>> getServerMonitor(String tokenId);

    /**
     * 保存服务器资源监控配置
     *
     * @return
     */
    ResultEntity<ServerMonitorVO> saveServerMonitor(ServerMonitorVO serverMonitorVO);


    /**
     * 保存和更新服务器资源监控（这里会进行相关的接口请求请求，这个主要是针对于新增和更新的场景）
     * @param serverMonitorVO
     * @return
     */
    ResultEntity<ServerMonitorVO> saveAndUpdateServerMonitor( ServerMonitorVO serverMonitorVO );

    /**
     * 获取树结构的表单
     *
     * @param treeDTO
     * @return
     */
    ResultEntity<List<TableTreeVO>> getDataTableTree(TableTreeDTO treeDTO, String tokenId);

    /**
     * 获取表单数据
     *
     * @param tableId
     * @param token
     * @return
     */
    ResultEntity<GetDataTableDTO> getDataTableDTOResultEntity(String tableId, String token);

    /**
     * 根据表id 进行单个删除
     *
     * @param id
     * @return
     */
    ResultEntity<Boolean> deleteDataTableById(String id);

    /**
     * 拖动排序
     *
     * @param dragDTOS
     * @return
     */

    ResultEntity<Boolean> dragDataTable(DragDataTableDTO dragDTOS);

}
