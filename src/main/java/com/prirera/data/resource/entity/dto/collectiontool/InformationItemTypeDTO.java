/*
 * Lombok @Data pair of a field name and its type name.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

@Data
public class InformationItemTypeDTO {
    private String fieldName;
    private String fieldType;
}
