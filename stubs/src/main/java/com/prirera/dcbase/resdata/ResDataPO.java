package com.prirera.dcbase.resdata;

/**
 * Replacement of the maker's library class com.prirera.dcbase.resdata.ResDataPO: only the members this service calls.
 */
public class ResDataPO {
}
