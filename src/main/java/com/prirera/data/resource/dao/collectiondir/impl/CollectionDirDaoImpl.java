package com.prirera.data.resource.dao.collectiondir.impl;

public class CollectionDirDaoImpl {
}
