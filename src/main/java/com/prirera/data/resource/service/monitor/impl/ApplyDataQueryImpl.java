/*
 * Answers monitoring queries for the "Apply" platform by forwarding them through DataApplyClient,
 * passing the literal "0" in every client call and returning the result payload. Row counts take
 * three steps: fetch the table's connection info, map it to a DataSourceDTO to obtain a
 * DataStructProvider, then hand the provider to the inherited selectTableDataCount. Table ids are
 * composite strings split at length / 2, the first half being a repository id and the second half
 * the table id, which setTableId and getTableNameById rebuild with an "Apply_" prefix. When a
 * table's structure can no longer be found, its statistics row is flagged hidden and deleted
 * through the DAO that ServiceUtil resolves for this platform code.
 */
package com.prirera.data.resource.service.monitor.impl;

import com.alibaba.cloud.commons.lang.StringUtils;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.resource.apply.GetDataTableConnectionInfoVO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableVO;
import com.prirera.data.center.entity.vo.statistics.CommonDataCountVO;
import com.prirera.data.center.entity.vo.statistics.GetDataInterfaceVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.dao.monitor.IMonitoringPlatformDao;
import com.prirera.data.resource.entity.dto.monitor.CheckInterfaceListDTO;
import com.prirera.data.resource.entity.po.monitor.TableStatisticsPO;
import com.prirera.data.resource.entity.vo.monitor.DataPushMonitorVo;
import com.prirera.data.resource.service.lzdpdevelop.ILZDPApi;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.log.LogHelper;

import feign.Request;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * @Description UR数据资源表相关服务
 */
@Service
public class ApplyDataQueryImpl extends PlatDataQueryManager {

    /**
     * Remote client for the Apply platform; every lookup in this class goes through it.
     */
    @Autowired
    private DataApplyClient dataApplyClient;
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int GET_TOTAL_DATA_COUNT_TIME_OUT = 6000;

    @Autowired
    ILZDPApi ilzdpApi;

    /**
     * 获取总量
     *
     * @return
     */
    public CommonDataCountVO getCommonDataCount() {
        // Returns the client result's payload directly, without looking at the response code.
        return dataApplyClient.getCommonDataCount("0").getObj();
    }

    /**
     * 获取数据表数量
     *
     * @return
     */
    @Override
    public Integer getTotalDataCount() {
        // Per-call Feign options: both the connect and read waits are capped at 6000 ms, and the
        // final true lets the request follow redirects.
        return dataApplyClient.getTotalDataCount(new Request.Options(GET_TOTAL_DATA_COUNT_TIME_OUT, TimeUnit.MILLISECONDS, GET_TOTAL_DATA_COUNT_TIME_OUT, TimeUnit.MILLISECONDS,true)
                , "0").getObj();
    }

    /**
     * 获取数据表数据量
     *
     * @param entityId
     * @return
     */
    @Override
    public Integer getDataTableDataCountById(Long entityId,Integer tablePlatCode,String token) {
        /**
         * 1.调用客户端接口查询连接信息
         */
        ResultEntity<GetDataTableConnectionInfoVO> connectInfoResult = dataApplyClient.getDataTableConnectionInfo(entityId, "0");
        // A missing response or payload yields null, so callers see "no count" rather than a
        // number.
        if (connectInfoResult == null) {
            return null;
        }
        if (connectInfoResult.getObj() == null) {
            return null;
        }
        GetDataTableConnectionInfoVO connectInfo = connectInfoResult.getObj();
        // Both a table name and data-source details are needed to open a connection; if either is
        // missing, the case is logged and null is returned.
        if (StringUtils.isEmpty(connectInfo.getTableName()) ||
                connectInfo.getDataSourceInfo() == null) {
            LogHelper.info("tableId: " + entityId + " 数据源连接信息获取失败或表名为空，无法查询数据量");
            return null;
        }
        /**
         * 2.根据查询的连接信息，得到数据库连接
         */
        GetDataTableConnectionInfoVO.DataSourceInfo dataSourceInfo = connectInfo.getDataSourceInfo();
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        dataSourceDTO.setType(dataSourceInfo.getDbType());
        dataSourceDTO.setUser(dataSourceInfo.getUsername());
        dataSourceDTO.setDbSchema(dataSourceInfo.getDbSchema());
        // The database name comes from the outer connection info, while the other connection
        // fields come from the nested data-source info.
        dataSourceDTO.setDbName(connectInfo.getDbName());
        dataSourceDTO.setPort(dataSourceInfo.getPort());
        dataSourceDTO.setIpName(dataSourceInfo.getDataSourceUrl());
        dataSourceDTO.setPassword(dataSourceInfo.getPassword());
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO, true, false);
        // Any non-zero result code means no provider could be obtained; the message is logged and
        // the count is null.
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            LogHelper.error("获取的数据源失败,原因：" + getDataBaseProviderRet.getMsg());
            return null;
        }
        /**
         * 3.获取表的数据量
         */
        return super.selectTableDataCount(connectInfo.getTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), getDataBaseProviderRet.getObj());
    }

    @Override
    public String getDefaultCode() {
        // Platform code; it is also the prefix of composite table ids and the key for choosing the
        // DAO in deleteDataTableById.
        return "Apply";
    }

    /**
     * 获取数据库授权
     *
     * @return
     */
    public Integer getSpecialDatabaseCount() {
        // Passes the count straight through from the client payload.
        return dataApplyClient.getSpecialDatabaseCount("0").getObj();
    }


    public Integer getApplyInterfaceCount() {
        return dataApplyClient.getApplyInterfaceCount("0").getObj();
    }

    /**
     * 获取数据推送监控数据
     *
     * @param token
     * @return
     */
    public List<DataPushMonitorVo> getDataPushMonitorVo(String token) {

        // Returns the client's list unchanged, whatever its content.
        ResultEntity<List<DataPushMonitorVo>> dataPushMonitorVo = dataApplyClient.getDataPushMonitorVo("0");

        return dataPushMonitorVo.getObj();
    }

    /**
     * 根据数据表id获取数据表名称
     *
     * @param tableId
     * @return
     */

    @Override
    public String getTableNameById(String tableId) throws Exception {
        GetTableDTO getTableDTO = new GetTableDTO();
        // Only the second half is sent: for "12345678", middle is 4 and the lookup id is
        // "Apply_5678"; for an odd length such as "1234567", middle is 3, so the extra character
        // falls into the second half ("4567").
        int middle = tableId.length() / 2;
        getTableDTO.setTable_id(getDefaultCode() + "_" + tableId.substring(middle, tableId.length()));
        ResultEntity<TableVO> tableStructure = dataApplyClient.getTableStructure(getTableDTO, "0");
        // When no structure comes back, the statistics row (stored under the whole id) is flagged,
        // and an empty name is returned.
        if (ObjectUtils.isEmpty(tableStructure.getObj())) {
            // The whole composite id is passed here, because that is how the statistics row is
            // keyed.
            deleteDataTableById(tableId);
            return "";
        }
        TableVO tableVO = tableStructure.getObj();
        return tableVO.getTable_cn_name();
    }

    @Override
    public String setTableId(Integer tablePlatCode, String tableId) {

        // Example: "12345678" gives repositoryId "1234" and tableId "5678", so the result is
        // "Apply_1234_5678".
        int middle = tableId.length() / 2;
        String repositoryId = tableId.substring(0, middle);
        tableId = tableId.substring(middle, tableId.length());
        return getDefaultCode() + "_" + repositoryId + "_" + tableId;
    }

    /**
     * 根据id删除数据表信息
     * @param id
     * @return
     */
    public ResultEntity<Boolean> deleteDataTableById(String id) {

        // The DAO receives a marker row keyed by the table id with isShow 0 and isDelete 1.
        TableStatisticsPO tableStatisticsPO = new TableStatisticsPO();
        tableStatisticsPO.setTableId(id);
        tableStatisticsPO.setIsShow(0);
        tableStatisticsPO.setIsDelete(1);
        Boolean flag = false;
        try {
            // The DAO is chosen by the platform code "Apply".
            Integer integer = ServiceUtil.getMonitoringStatisticsDao(getDefaultCode(), IMonitoringPlatformDao.class).deleteDataTableById(tableStatisticsPO);
            // The flag is true only when at least one row was affected.
            if (integer > 0) {
                flag = true;
            }
        } catch (Exception e) {
            LogHelper.error("【监控平台-报警配置删除数据表" + id + " 失败】，具体信息为：" + e.getMessage());
        }
        // Failures are logged and still come back as a success message, so callers must read the
        // Boolean payload to learn the outcome.
        return ResultEntity.successMessage(flag);
    }

    @Override
    public String getInterfaceName(Integer tablePlatCode, Long interfaceId) {
        CheckInterfaceListDTO getInterfaceDTO = new CheckInterfaceListDTO();
        // Asks for the full interface list and then searches it locally for the wanted id.
        getInterfaceDTO.setIsAll(true);
        ResultEntity<List<GetDataInterfaceVO>> checkDataInterfaceList = dataApplyClient.getCheckDataInterfaceList("0", getInterfaceDTO);
        List<GetDataInterfaceVO> interfaceVOList = checkDataInterfaceList.getObj();
        if (!CollectionUtils.isEmpty(interfaceVOList)) {
            return getInterApplyName(checkDataInterfaceList.getObj(), interfaceId);
        }
        // An empty list falls back to the id as text, for example 42 becomes "42".
        return interfaceId + "";
    }

    @Override
    public String getInvokeUserName(Long userId) {
        // This platform supplies no user names.
        return null;
    }

    /**
     * 判断接口id是否和接口集合中接口id相同，取出接口名称返回
     *
     * @param interfaceList
     * @param interId
     * @return
     */
    private String getInterApplyName(List<GetDataInterfaceVO> interfaceList, Long interId) {
        if (ObjectUtils.isEmpty(interfaceList)) {
            return interId + "";
        } else {
            for (GetDataInterfaceVO getInterfaceInfoVO : interfaceList) {
                // Compares by longValue so that boxed Longs match by value rather than by
                // reference.
                if (getInterfaceInfoVO.getInterfaceId().longValue() == interId.longValue()) {
                    return getInterfaceInfoVO.getInterfaceName();
                }
            }
        }
        // If no entry matches, the id text is returned, as in the empty case.
        return interId + "";
    }

}
