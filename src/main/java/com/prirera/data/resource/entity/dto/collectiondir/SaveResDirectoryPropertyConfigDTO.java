/*
 * Lombok @Data definition of a directory property: names, code, length and order. isRequired and
 * isPublic are Integer flags, not booleans. It also holds the special database, category and
 * token.
 */
package com.prirera.data.resource.entity.dto.collectiondir;

import lombok.Data;

@Data
public class SaveResDirectoryPropertyConfigDTO {
    private Long propertyId;
    private String propertyName;
    private String propertyCnName;
    private String propertyCode;
    private Integer propertyLength;
    private Integer propertyOrder;
    private Integer isRequired;
    private Integer isPublic;
    private Long specialDatabaseId;
    private Integer dataCategory;
    private String tokenId;
}
