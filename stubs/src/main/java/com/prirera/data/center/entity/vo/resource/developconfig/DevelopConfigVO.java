package com.prirera.data.center.entity.vo.resource.developconfig;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.developconfig.DevelopConfigVO: only the members this service calls.
 */
@Data
public class DevelopConfigVO {
}
