/*
 * Lombok-generated accessors carry one column's display name, column name, data range and
 * visibility flag.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

@Data
public class ColumnVO {
    // display name
    private String dataItemName;
    // column name
    private String infoItemCode;
    private Long dataRange;
    private Boolean isShow;
}
