package com.prirera.data.resource.dao.log;

public interface ILogDao {
}
