/*
 * Where a data item is used: category, directory id kept as text, parent directory name, and table
 * type.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

@Data
public class MetadataDataItemUsageVO {

    private Integer dataCategory;

    private String directoryId;

    private String parentDirectoryName;

    private Integer tableType;
}
