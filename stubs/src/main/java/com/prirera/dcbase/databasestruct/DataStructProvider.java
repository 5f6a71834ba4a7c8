package com.prirera.dcbase.databasestruct;

/**
 * Replacement of the maker's library class com.prirera.dcbase.databasestruct.DataStructProvider: only the members this service calls.
 */
public class DataStructProvider {
}
