package com.prirera.data.center.entity.vo.resource.metadata;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.CommonUsageVO: only the members this service calls.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommonUsageVO {
    private Long id;
    private String name;
    private String type;
}
