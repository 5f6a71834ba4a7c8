package com.prirera.data.resource.dao.desensitize;

public interface IDataDesensitizeDao {
}
