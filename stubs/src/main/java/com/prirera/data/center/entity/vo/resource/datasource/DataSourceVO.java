package com.prirera.data.center.entity.vo.resource.datasource;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO: only the members this service calls.
 */
@Data
public class DataSourceVO {
}
