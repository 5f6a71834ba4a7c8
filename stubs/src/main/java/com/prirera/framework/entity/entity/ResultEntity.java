package com.prirera.framework.entity.entity;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.entity.ResultEntity: only the members this service calls.
 */
@Data
public class ResultEntity<T> {
}
