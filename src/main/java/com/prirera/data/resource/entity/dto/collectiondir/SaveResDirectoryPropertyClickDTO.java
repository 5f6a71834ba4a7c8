/*
 * Lombok @Data holder pairing a directory and a property with one value, plus a publish directory
 * id.
 */
package com.prirera.data.resource.entity.dto.collectiondir;

import lombok.Data;

@Data
public class SaveResDirectoryPropertyClickDTO {
    private Long directoryId;
    private Long propertyId;
    private Long publishDirectoryId;
    private String propertyValue;
    private String collectionPropertyCNName;
}
