package com.prirera.core.service.query;

/**
 * Replacement of the maker's library class com.prirera.core.service.query.IQuery: only the members this service calls.
 */
public interface IQuery {
}
