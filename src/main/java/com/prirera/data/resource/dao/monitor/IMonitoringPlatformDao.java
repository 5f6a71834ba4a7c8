package com.prirera.data.resource.dao.monitor;

public interface IMonitoringPlatformDao {
}
