package com.prirera.data.center.entity.vo;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.PageQueryResult: only the members this service calls.
 */
@Data
public class PageQueryResult<T> {
    private List<T> list;
}
