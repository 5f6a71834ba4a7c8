package com.prirera.framework.fconst;

/**
 * Replacement of the maker's library class com.prirera.framework.fconst.FrameConst: only the members this service calls.
 */
public class FrameConst {
}
