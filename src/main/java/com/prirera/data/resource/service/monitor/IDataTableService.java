package com.prirera.data.resource.service.monitor;

/**
 * 根据不同的iterms code 进行数据维护新增
 */
public interface IDataTableService {
}
