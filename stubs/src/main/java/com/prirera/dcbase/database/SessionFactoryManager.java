package com.prirera.dcbase.database;

/**
 * Replacement of the maker's library class com.prirera.dcbase.database.SessionFactoryManager: only the members this service calls.
 */
public class SessionFactoryManager {
}
