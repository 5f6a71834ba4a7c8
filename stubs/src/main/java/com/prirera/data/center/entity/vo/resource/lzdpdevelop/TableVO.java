package com.prirera.data.center.entity.vo.resource.lzdpdevelop;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableVO: only the members this service calls.
 */
@Data
public class TableVO {
}
