package com.prirera.dcbase.esfiledata;

/**
 * Replacement of the maker's library class com.prirera.dcbase.esfiledata.ElasticsearchDataHelp: only the members this service calls.
 */
public class ElasticsearchDataHelp {
}
