/*
 * Implements the indicator client's three table reads (tree, structure and rows) as a Spring
 * component in which each method ignores its DTO and returns null. Unlike the other data clients,
 * these methods take no token.
 */
package com.prirera.data.resource.fallback;

import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetDataDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableTreeDTO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableVO;
import com.prirera.data.resource.client.IndicatorClient;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class IndicatorClientFallBack implements IndicatorClient {

    /**
     * 获取所有表
     * @param tableTreeDTO
     */
    @Override
    public ResultEntity<List<TableTreeVO>> getTables( GetTableTreeDTO tableTreeDTO) {
        // Null comes back rather than an empty list.
        return null;
    }

    /**
     * 获取表结构
     * @param tableDTO
     */
    @Override
    public ResultEntity<TableVO> getTableInfo( GetTableDTO tableDTO) {
        return null;
    }

    /**
     * 获取表数据
     * @param dataDTO
     */
    @Override
    public ResultEntity<List<Map<String, Object>>> getData( GetDataDTO dataDTO) {
        // No rows are returned, so a caller must check for null before iterating.
        return null;
    }
}
