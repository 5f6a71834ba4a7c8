package com.prirera.data.resource.dao.collectiontool;

public interface ICollectionToolDao {
}
