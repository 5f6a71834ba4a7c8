/*
 * Implements the resource client's single data-push test call as a Spring component; the call
 * takes no arguments, makes no request and holds no state.
 */
package com.prirera.data.resource.fallback;

import com.prirera.data.resource.client.ResourceClient;
import com.prirera.data.resource.entity.vo.monitor.DataPushMonitorVo;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Every call returns null instead of a monitor list.
 */
@Component
public class ResourceClientBack implements ResourceClient {

    @Override
    public ResultEntity<List<DataPushMonitorVo>> getDataPushTest() {
        return null;
    }
}
