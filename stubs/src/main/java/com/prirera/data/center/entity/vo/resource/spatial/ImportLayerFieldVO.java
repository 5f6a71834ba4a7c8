package com.prirera.data.center.entity.vo.resource.spatial;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.spatial.ImportLayerFieldVO: only the members this service calls.
 */
@Data
public class ImportLayerFieldVO {
    private String dataItemCNName;
    private String dataItemName;
    private Integer dataLength;
    private Integer dataScale;
    private String dataType;
    private Integer inEntityOrder;
    private String infoItemDescription;
    private Integer isPrimaryKey;
    private Integer isRequired;
}
