/*
 * Lombok @Data holder with the same three fields as GetResDirectoryPropertyDTO.
 */
package com.prirera.data.resource.entity.dto.collectiondir;

import lombok.Data;

@Data
public class GetPropertyInfoDTO {
    private Long directoryId;
    private Long specialDatabaseId;
    private Integer dataCategory;
}
