/*
 * Implements the ETL client's data source sync as a Spring component that sends nothing and
 * returns null, so callers get no ResultEntity to read.
 */
package com.prirera.data.resource.fallback;

import com.prirera.data.center.entity.dto.databasestruct.UpdateDataSourceMsgDTO;
import com.prirera.data.resource.client.DataETLClient;
import com.prirera.framework.entity.entity.ResultEntity;

import org.springframework.stereotype.Component;

/****
 * ETL调用类
 */
@Component
public class DataETLClientFallBack implements DataETLClient {

    /***
     * @param updateDataSourceDTO 同步的数据源信息
     */
    @Override
    public ResultEntity syncDataSource(UpdateDataSourceMsgDTO updateDataSourceDTO,String tokenId) {

        return null;
    }
}
