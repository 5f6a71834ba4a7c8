package com.prirera.dcbase.util;

import java.util.Objects;

import com.prirera.dcbase.dcconst.DCConst;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.DataCategoryUtil: only the members this service calls.
 * The category code of the element configuration (DataStandardClient.getCommonElementConfig) of a data category
 * (DCConst.DataResourceCategory) and use (DCConst.DataResourceUseType): the entity categories are
 * DCConst.MetadataCategory.DATA_ENTITY / RES_ENTITY, the field categories "DataField" / "ResField".
 */
public class DataCategoryUtil {

    private static final String DATA_FIELD = "DataField";

    private static final String RES_FIELD = "ResField";

    public static String getCategoryCode(Integer dataCategory, Integer useType) {
        boolean isRes = Objects.equals(DCConst.DataResourceCategory.RES, dataCategory);
        if (Objects.equals(DCConst.DataResourceUseType.FIELD, useType)) {
            return isRes ? RES_FIELD : DATA_FIELD;
        }
        return isRes ? DCConst.MetadataCategory.RES_ENTITY : DCConst.MetadataCategory.DATA_ENTITY;
    }
}
