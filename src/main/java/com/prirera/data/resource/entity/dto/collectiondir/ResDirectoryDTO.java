/*
 * Lombok @Data holder for a directory's fields: its place in the tree (parent and order), scene,
 * type, the dynamic* table and field names, icon, file and special database. The generated equals
 * and hashCode cover every field, tokenId included.
 */
package com.prirera.data.resource.entity.dto.collectiondir;

import lombok.Data;

@Data
public class ResDirectoryDTO {
    private Long directoryId;
    private Long parentDirectoryId;
    private Long sceneId;
    private String sceneCode;
    private String directoryName;
    private Integer directoryType;
    private Integer directoryOrder;
    private String dataResourceName;
    private String dataResourceValue;
    private String dynamicTableName;
    private String dynamicTextField;
    private String dynamicValueField;
    private String dynamicOrderField;
    private String iconName;
    private Long fileId;
    private Integer isInheritDirectoryProperty;
    private Long specialDatabaseId;
    private String tokenId;
}
