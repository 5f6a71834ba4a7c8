package com.prirera.dcbase.util.metadata;

import com.prirera.dcbase.dcconst.DCConst;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.metadata.TypeConversionUtil: only the members this service calls.
 */
public class TypeConversionUtil {

    /**
     * The number of the platform stored as plat_code on metadata values (DCConst.PLAT_CODE_MAP: Collection 0,
     * Manage 1, Apply 2, Standard 3), or null for an unknown code.
     */
    public static Integer getPlatCode(String platCode) {
        return DCConst.PLAT_CODE_MAP.get(platCode);
    }
}
