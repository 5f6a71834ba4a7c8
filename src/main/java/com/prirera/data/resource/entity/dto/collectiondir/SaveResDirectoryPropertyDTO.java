/*
 * Lombok @Data holder of one directory id with its list of property ids.
 */
package com.prirera.data.resource.entity.dto.collectiondir;

import lombok.Data;

import java.util.List;

@Data
public class SaveResDirectoryPropertyDTO {
    private Long directoryId;
    private List<Long> propertyIds;
}
