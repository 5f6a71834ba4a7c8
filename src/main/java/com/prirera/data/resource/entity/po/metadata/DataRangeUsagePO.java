/*
 * Lombok @Data result row holding a data category, a directoryId typed as a String, and a parent
 * directory name.
 */
package com.prirera.data.resource.entity.po.metadata;

import lombok.Data;

@Data
public class DataRangeUsagePO {
    private Integer dataCategory;
    private String directoryId;
    private String parentDirectoryName;
}
