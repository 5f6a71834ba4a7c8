package com.prirera.data.center.entity.vo.resource.spatial;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.spatial.ImportLayerFieldVO: only the members this service calls.
 */
@Data
public class ImportLayerFieldVO {
}
