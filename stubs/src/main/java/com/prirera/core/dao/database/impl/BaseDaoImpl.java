package com.prirera.core.dao.database.impl;

/**
 * Replacement of the maker's library class com.prirera.core.dao.database.impl.BaseDaoImpl: only the members this service calls.
 */
public class BaseDaoImpl {
}
