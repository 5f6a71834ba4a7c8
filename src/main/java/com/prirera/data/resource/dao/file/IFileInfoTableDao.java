package com.prirera.data.resource.dao.file;

public interface IFileInfoTableDao {
}
