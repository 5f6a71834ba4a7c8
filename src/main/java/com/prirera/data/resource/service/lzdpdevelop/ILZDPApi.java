/*
 * Declares the table and data operations of the LZDP development service: fetching permitted table
 * trees, a table's structure and rows, recording operation logs, desensitizing data and relaying
 * LZDP platform API data.
 */
package com.prirera.data.resource.service.lzdpdevelop;

import com.prirera.data.center.entity.dto.resource.lzdpdevelop.DataDesensitizeDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetDataDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetLZDPDataDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableTreeDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.OperateLogDTO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

/**
 * The two tree queries return bare lists, while every other operation wraps its payload in a
 * ResultEntity, which can also carry a code and a message.
 */
public interface ILZDPApi {
    //根据表名获取该表有权限的表格信息
    List<TableTreeVO> getTableTree(GetTableTreeDTO getTableTreeDTO);

    //根据表名获取该监测类型有权限以及还没有授权过的树表信息
    List<TableTreeVO> getMonitorDataTableTree(GetTableTreeDTO getTableTreeDTO);

    //获取特定表格的结构
    ResultEntity<TableVO> getTableStruct(GetTableDTO getTableDTO);

    //获取特定表格的数据
    ResultEntity<List<Map<String, Object>>> getData(GetDataDTO getDataDTO);

    //记录操作日志
    ResultEntity<Boolean> operateLog(OperateLogDTO operateLogDTO);

    //数据脱敏
    ResultEntity<List<List<Object>>> dataDesensitize(DataDesensitizeDTO dataDesensitizeDTO);

    /**
     * 获取lzdp平台api接口数据
     *
     * @param getLZDPDataDTO
     * @param mark
     * @return com.prirera.framework.entity.entity.ResultEntity<java.lang.String>
     */
    ResultEntity<String> getLZDPApiData(GetLZDPDataDTO getLZDPDataDTO, String mark);

}
