package com.prirera.data.center.entity.vo.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.metadata.DataItemUsedVO: only the members this service calls.
 */
@Data
public class DataItemUsedVO {
    private Integer dataCategory;
    private String directoryId;
}
