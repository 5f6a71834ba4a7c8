package com.prirera.data.center.entity.dto.monitor;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.monitor.CollectionDetailDTO: only the members this service calls.
 */
@Data
public class CollectionDetailDTO {
    private Long entityId;
    private String platCode;
    private Integer dataCategory;
    private Integer addCount;
    private Integer delCount;
}
