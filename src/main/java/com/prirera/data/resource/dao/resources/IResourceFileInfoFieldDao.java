package com.prirera.data.resource.dao.resources;

public interface IResourceFileInfoFieldDao {
}
