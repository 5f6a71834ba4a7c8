package com.prirera.data.center.entity.vo.resource.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.ViewFieldVO: only the members this service calls.
 */
@Data
public class ViewFieldVO {
    private String infoItemDescription;
}
