package com.prirera.data.resource.service.monitor;

import com.prirera.data.center.entity.vo.statistics.CommonDataCountVO;

import java.util.List;

/**
 * @Description IPlatCommonDataQueryService
 */
public interface IPlatCommonDataQueryService {
    /**
     * 获取四大接口总量（包括接口调用量）
     *
     * @return
     */
    CommonDataCountVO getCommonDataCount(List<Long> entityIds);

    /**
     * 获取数据表数量
     *
     * @return
     */
    Integer getTotalDataCount();

    /**
     * 根据数据表id获取数据数量
     *
     * @param entityId
     * @return
     */
    Integer getDataTableDataCountById(Long entityId,Integer tablePlatCode,String toeknId);

    /**
     * Platform code of the implementation, such as "Apply", "Collection" or "Manage".
     * ApplyDataQueryImpl also uses it as the prefix of the table ids it builds and as the key that
     * picks its statistics DAO.
     */
    String getDefaultCode();

    /**
     * 根据表的 id 获取表名
     * 四大平台实现不同
     * @param tableId
     * @return
     */
    String getTableNameById(String tableId) throws Exception;

    /**
     * 设置表的 id
     * 四大平台实现不同
     * @param tablePlatCode
     * @param tableId
     * @return
     */
    String setTableId(Integer tablePlatCode, String tableId);

    /**
     * 根据接口id获取接口名称
     *
     * @param tablePlatCode
     * @param interId
     * @return
     */
    String getInterfaceName(Integer tablePlatCode, Long interId);


    /**
     * 获取用户名称
     *
     * @param userId
     * @return
     */
    String getInvokeUserName(Long userId);

}
