package com.prirera.data.center.entity.vo.standard.codetable;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.codetable.DataRangeConfigEntity: only the members this service calls.
 */
@Data
public class DataRangeConfigEntity {
    private Integer level;
    private Long linkFieldId;
    private Boolean selected;
}
