package com.prirera.data.resource.dao.metadata;

public interface IMetadataDao {
}
