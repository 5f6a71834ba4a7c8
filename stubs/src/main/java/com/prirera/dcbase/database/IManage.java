package com.prirera.dcbase.database;

/**
 * Replacement of the maker's library class com.prirera.dcbase.database.IManage: only the members this service calls.
 */
public interface IManage {

    /**
     * The platform code this bean serves: Collection, Manage, Apply, Standard or Statistics.
     */
    String getDefaultCode();
}
