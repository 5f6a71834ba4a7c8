/*
 * Lombok @Data holder with the same three fields as GetPropertyInfoDTO.
 */
package com.prirera.data.resource.entity.dto.collectiondir;

import lombok.Data;

@Data
public class GetResDirectoryPropertyDTO {
    private Long directoryId;
    private Long specialDatabaseId;
    private Integer dataCategory;
}
