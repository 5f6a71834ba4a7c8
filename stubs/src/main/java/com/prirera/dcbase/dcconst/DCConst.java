package com.prirera.dcbase.dcconst;

/**
 * Replacement of the maker's library class com.prirera.dcbase.dcconst.DCConst: only the members this service calls.
 */
public class DCConst {
}
