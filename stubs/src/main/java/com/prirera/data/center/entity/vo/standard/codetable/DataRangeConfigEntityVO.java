package com.prirera.data.center.entity.vo.standard.codetable;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.codetable.DataRangeConfigEntityVO: only the members this service calls.
 */
@Data
public class DataRangeConfigEntityVO {
    private String linkBusinessFieldId;
    private String linkFieldId;
}
