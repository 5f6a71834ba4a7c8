package com.prirera.data.center.entity.vo.resource.lzdpdevelop;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.lzdpdevelop.FieldVO: only the members this service calls.
 */
@Data
public class FieldVO {
}
