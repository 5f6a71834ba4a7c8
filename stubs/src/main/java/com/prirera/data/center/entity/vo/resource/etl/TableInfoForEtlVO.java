package com.prirera.data.center.entity.vo.resource.etl;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.etl.TableInfoForEtlVO: only the members this service calls.
 */
@Data
public class TableInfoForEtlVO {
}
