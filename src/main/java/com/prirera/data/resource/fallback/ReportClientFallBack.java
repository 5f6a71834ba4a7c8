/*
 * Implements the report client's save, save-as, batch delete and cache calls as a Spring component
 * that stores, copies and deletes nothing.
 */
package com.prirera.data.resource.fallback;

import com.prirera.data.center.entity.dto.resource.report.UReportDTO;
import com.prirera.data.resource.client.ReportClient;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Every call returns null instead of a ResultEntity.
 */
@Component
public class ReportClientFallBack implements ReportClient {

    /**
     * 保存
     * @param save
     */
    @Override
    public ResultEntity<UReportDTO> insertReport(UReportDTO save,String tokenId) {
        // The UReportDTO passed in is not echoed back.
        return null;
    }

    /**
     * 另存为
     * @param copy
     */
    @Override
    public ResultEntity<UReportDTO> copyReport(UReportDTO copy,String tokenId) {
        return null;
    }

    /**
     * 删除批量
     * @param ids
     */
    @Override
    public ResultEntity<Boolean> deleteBatch(List<Long> ids,String tokenId) {
        // None of the ids are deleted, and no Boolean reports the outcome.
        return null;
    }

    @Override
    public ResultEntity<String> saveCache(Map<String, Object> cacheEntity, String tokenId) {
        // No string comes back for the cache entity.
        return null;
    }

}
