/*
 * Full set of directory properties: id, parent id, name, code, order, type, description, and
 * several category codes. It also carries data source, special database, organization, user, plat
 * code and token values.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class MetadataDirectoryDTO {

    private Integer dataCategory;

    private Integer dataResourceCategory;

    private Long dataSourceId;

    private String description;

    private String directoryCode;

    private Long directoryId;

    private String directoryName;

    private Integer directoryOrder;

    private Integer directoryType;

    private Long organizationId;

    private Long parentDirectoryId;

    private String platCode;

    private Long specialDatabaseId;

    private String tokenId;

    private Long userId;
}
