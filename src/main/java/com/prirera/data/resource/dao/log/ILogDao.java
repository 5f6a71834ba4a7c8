package com.prirera.data.resource.dao.log;

import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.po.LogPO;
import org.apache.ibatis.annotations.Param;

import java.util.List;

/**
 * The log of a platform database (dc_log). SQL in mapper/log/ILogDao.xml. The query model's conditions and sort
 * fields may name the columns or the properties of LogPO; without a sort the newest logs (highest ids) come first.
 */
public interface ILogDao {

    /**
     * The ids of the page of the query model (pageIndex from 0; all without a positive pageSize), in its order.
     */
    List<Long> selectIdsByQueryModel(DCQueryModelDTO queryModelDTO);

    List<LogPO> selectLogByIds(List<Long> ids);

    /**
     * The number of logs matching the query model's conditions.
     */
    int selectTotalLogList(DCQueryModelDTO queryModelDTO);

    /**
     * whereSql: the conditions of ListDeleteUtil ("" deletes all).
     */
    Integer delLogByIds(@Param("whereSql") String whereSql);

    LogPO selectLogById(Long id);

    LogPO getLogByOperationMark(String logOperationMark);
}
