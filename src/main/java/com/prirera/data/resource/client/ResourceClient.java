/*
 * Declares an OpenFeign client for the service registered as mispt-dc-resource, using the shared
 * FeignConfig and ResourceClientBack as fallback.
 */
package com.prirera.data.resource.client;

import com.prirera.data.resource.entity.vo.monitor.DataPushMonitorVo;
import com.prirera.data.resource.fallback.ResourceClientBack;
import com.prirera.dcbase.config.FeignConfig;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@FeignClient(value = "mispt-dc-resource"
             ,fallback = ResourceClientBack.class
             ,configuration = FeignConfig.class)
public interface ResourceClient {

    /**
     * A GET with no parameters; its reply decodes into a list of DataPushMonitorVo inside a
     * ResultEntity.
     */
    @RequestMapping(value = "/mispt-dc-resource/test/getDataPushMonitorVoTest",method = RequestMethod.GET)
    public ResultEntity<List<DataPushMonitorVo>> getDataPushTest();

}
