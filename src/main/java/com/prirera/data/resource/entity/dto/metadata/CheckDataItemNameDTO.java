/*
 * Element type of BatchCheckDataItemNameParamDTO's list: one data item name with its info item id,
 * name and primary key flag.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class CheckDataItemNameDTO {

    private String dataItemName;

    private Long infoItemId;

    private String infoItemName;

    private Integer isPrimaryKey;
}
