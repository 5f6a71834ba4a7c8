package com.prirera.data.resource.dao.specialdatabase;

public interface IResSpecialDatabaseDao {
}
