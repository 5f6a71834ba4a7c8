package com.prirera.data.resource.service.log;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.vo.LogVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.Map;

/**
 * 目 的：日志相关接口
 */
public interface ILog {
    /**
     *  获取日志列表数据
     *
     * @param queryModelDTO
     * @return
     */
    ResultEntity<Map> getLogList(DCQueryModelDTO queryModelDTO);

    /**
     * 删除日志(单个或批量)
     *
     * @param listDeleteModelDTO
     * @param mark
     * @return
     */
    ResultEntity<Boolean> delLogByIds(ListDeleteModelDTO listDeleteModelDTO, String mark);

    /**
     * 获取指定日志数据
     * @param id
     * @param log_operation_mark
     * @return
     */
    ResultEntity<LogVO> getLogById(Long id,String log_operation_mark);

    /**
     * 根据操作唯一标识码获取日志信息
     * @param log_operation_mark 日志操作唯一标识码
     * @return com.prirera.data.center.entity.vo.LogVO
     */
    ResultEntity<LogVO> getLogByOperationMark(String log_operation_mark,String mark);
}
