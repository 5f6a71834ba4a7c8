/*
 * Holds one data item name and an Integer isReference flag.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class CheckDataItemNameIsRepeatDTO {

    private String dataItemName;

    private Integer isReference;
}
