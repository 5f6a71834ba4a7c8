package com.prirera.dcbase.resfile;

/**
 * Replacement of the maker's library class com.prirera.dcbase.resfile.ResFileHelper: only the members this service calls.
 */
public class ResFileHelper {
}
