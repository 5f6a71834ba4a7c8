/*
 * Declares an OpenFeign client for the service registered as gispt-dc-indicator, offering three
 * POST calls: a table tree, one table's details, and data for BI previews. Each method sends a
 * single DTO as its JSON body to a fixed path with no path variables, using the shared
 * FeignConfig. IndicatorClientFallBack answers calls that fall back.
 */
package com.prirera.data.resource.client;

import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetDataDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableTreeDTO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableVO;
import com.prirera.data.resource.fallback.IndicatorClientFallBack;
import com.prirera.dcbase.config.FeignConfig;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Every path starts with the service name itself, and none carries a token or platform code.
 * getData returns its records as a list of Maps from String to Object, so callers read values by
 * key instead of through a typed object.
 */
@FeignClient(value = "gispt-dc-indicator"
        ,fallback = IndicatorClientFallBack.class
        ,configuration = FeignConfig.class)
public interface IndicatorClient {

    /**
     * 获取库表
     * @param dto
     * @return
     */
    @RequestMapping(value = "/gispt-dc-indicator/indicator/bi/getTables",method = RequestMethod.POST)
    public ResultEntity<List<TableTreeVO>> getTables(@RequestBody GetTableTreeDTO dto);

    /**
     * 获取表
     * @param dto
     * @return
     */
    @RequestMapping(value = "/gispt-dc-indicator/indicator/bi/getTableInfo",method = RequestMethod.POST)
    public ResultEntity<TableVO> getTableInfo(@RequestBody GetTableDTO dto);

    /**
     * Description : 拖拽、图形配置预览图 获取 数据 Bi分析模块专用
     *
     * @param dto
     * @return
     */
    @RequestMapping(value = "/gispt-dc-indicator/indicator/bi/getData",method = RequestMethod.POST)
    public ResultEntity<List<Map<String, Object>>> getData(@RequestBody GetDataDTO dto);


}
