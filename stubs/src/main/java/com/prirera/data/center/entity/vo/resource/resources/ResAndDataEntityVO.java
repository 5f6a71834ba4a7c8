package com.prirera.data.center.entity.vo.resource.resources;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.resources.ResAndDataEntityVO: only the members this service calls.
 */
@Data
public class ResAndDataEntityVO {
}
