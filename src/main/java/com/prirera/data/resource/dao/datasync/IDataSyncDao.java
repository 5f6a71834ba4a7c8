package com.prirera.data.resource.dao.datasync;

public interface IDataSyncDao {
}
