/*
 * Lombok @Data table name with its CollectionProperty list, in a field named propertys.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

import java.util.List;

@Data
public class CollectionEntity {
    private String tableName;
    private List<CollectionProperty> propertys;
}
