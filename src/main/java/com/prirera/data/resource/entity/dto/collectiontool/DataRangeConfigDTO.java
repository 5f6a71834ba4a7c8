/*
 * Lombok @Data data range entry: a level, a selected flag and a value.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

@Data
public class DataRangeConfigDTO {
    private Integer level;
    private Boolean selected;
    private String value;
}
