package com.prirera.data.center.entity.vo.resource.resdata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.resdata.ResDataVO: only the members this service calls.
 */
@Data
public class ResDataVO {
}
