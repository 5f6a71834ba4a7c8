/*
 * Shared implementation of the log operations, where each method asks ServiceUtil.getLogDao for an
 * ILogDao using the code from getDefaultCode, so subclasses only choose that code and inherit
 * everything else. Listing makes three DAO calls in order: matching ids, the rows for those ids,
 * then the total count. Lookups copy a found row into a LogVO. Deletion first turns the request
 * into a where condition for the configured database type.
 */
package com.prirera.data.resource.service.log.impl;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.po.LogPO;
import com.prirera.data.center.entity.vo.LogVO;
import com.prirera.data.resource.dao.log.ILogDao;
import com.prirera.data.resource.service.log.ILog;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;

public abstract class LogManager implements ILog, IManage {
    /**
     * Database type handed to ListDeleteUtil when building delete conditions; falls back to
     * "mysql" when data-center.data-mode is not set.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    @Override
    public ResultEntity<Map> getLogList(DCQueryModelDTO queryModelDTO) {

        Map resultMap = new HashMap();
        //根据查询条件筛选日志id
        List<Long> logIds = ServiceUtil.getLogDao(this.getDefaultCode(), ILogDao.class).selectIdsByQueryModel(queryModelDTO);
        // A null or empty id list skips both later queries and answers with an empty data list and
        // a total of 0.
        if (!CollectionUtils.isEmpty(logIds)) {
            //根据id获取当前页日志数据
            List<LogPO> logPOList = ServiceUtil.getLogDao(this.getDefaultCode(), ILogDao.class).selectLogByIds(logIds);
            List<LogVO> logVOList = new ArrayList<>();
            if (logPOList != null) {
                // VOs are created in logIds order so the page keeps the order the id query
                // returned, whatever order selectLogByIds returns rows in.
                for (int i = 0; i < logIds.size(); i++) {
                    LogVO logVO = new LogVO();
                    logVO.setId(logIds.get(i));
                    logVOList.add(logVO);
                }
                // Each VO takes the properties of the row with an equal id; an id with no matching
                // row stays a VO holding only its id.
                for (LogVO logVO : logVOList) {
                    for (LogPO logPO : logPOList) {
                        //组装至LogVOList
                        if (logPO.getId().equals(logVO.getId())) {
                            BeanUtils.copyProperties(logPO, logVO);
                        }
                    }
                }
            }

            //根据查询条件查询所有日志数目
            int total = ServiceUtil.getLogDao(this.getDefaultCode(), ILogDao.class).selectTotalLogList(queryModelDTO);
            // total counts every log matching the query, not just this page; it is still queried
            // when logPOList is null, which gives empty data with a nonzero total.
            resultMap.put("data", logVOList);
            resultMap.put("total", total);
        } else {
            resultMap.put("data", new ArrayList<>());
            resultMap.put("total", 0);
        }

        return ResultEntity.successMessage(resultMap);
    }

    @Override
    public ResultEntity<Boolean> delLogByIds(ListDeleteModelDTO listDeleteModelDTO, String tokenId) {
        ResultEntity<String> result = ListDeleteUtil.getListDeleteWhere(listDeleteModelDTO, dbType);
        // Continues only when the returned code equals DCConst.FALSE; any other code is passed
        // back as an error with the util's message, and nothing is deleted.
        if (!result.getCode().equals(DCConst.FALSE)) {
            return ResultEntity.errorMessage(result.getCode(), result.getMsg());
        }

        //根据删除条件删除日志
        ServiceUtil.getLogDao(this.getDefaultCode(), ILogDao.class).delLogByIds(result.getObj());
        return ResultEntity.successMessage(true);
    }

    @Override
    public ResultEntity<LogVO> getLogById(Long id, String tokenId) {
        LogPO logPO = ServiceUtil.getLogDao(this.getDefaultCode(), ILogDao.class).selectLogById(id);
        // A missing row is reported as success with a null payload, not as an error.
        if (logPO == null) {
            return ResultEntity.successMessage(null);
        }
        LogVO logVO = new LogVO();
        BeanUtils.copyProperties(logPO, logVO);
        return ResultEntity.successMessage(logVO);
    }

    @Override
    public ResultEntity<LogVO> getLogByOperationMark(String operationMark, String tokenId) {
        LogPO logPO = ServiceUtil.getLogDao(this.getDefaultCode(), ILogDao.class).getLogByOperationMark(operationMark);
        if (logPO == null ) {
            return ResultEntity.successMessage(null);
        } else {
            LogVO logVO = new LogVO();
            BeanUtils.copyProperties(logPO, logVO);
            return ResultEntity.successMessage(logVO);
        }
    }
}
