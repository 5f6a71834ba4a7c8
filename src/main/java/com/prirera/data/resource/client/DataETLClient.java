/*
 * Declares a Feign HTTP client for the "mispt-dc-etl" service with one call that posts updated
 * data-source details for synchronization, with failures routable to DataETLClientFallBack.
 */
package com.prirera.data.resource.client;

import com.prirera.data.center.entity.dto.databasestruct.UpdateDataSourceMsgDTO;
import com.prirera.data.resource.fallback.DataETLClientFallBack;
import com.prirera.dcbase.config.FeignConfig;
import com.prirera.framework.entity.entity.ResultEntity;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * syncDataSource(dto, "t1") sends POST /dataCollection/repository/syncDataSource/t1 with dto as
 * the body. Its ResultEntity is raw, so the reply's payload is not bound to any specific class.
 */
@FeignClient(value = "mispt-dc-etl", fallback = DataETLClientFallBack.class, configuration = FeignConfig.class)
public interface DataETLClient {



    /**
     * 同步数据源信息
     *
     * @param updateDataSourceMsgDTO
     * @param tokenId
     * @return
     */
    @RequestMapping(value = "/dataCollection/repository/syncDataSource/{tokenId}",
            method = RequestMethod.POST)
    ResultEntity syncDataSource(@RequestBody UpdateDataSourceMsgDTO updateDataSourceMsgDTO,
                                              @PathVariable String tokenId);


}
