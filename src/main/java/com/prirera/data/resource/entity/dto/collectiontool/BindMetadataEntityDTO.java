/*
 * Lombok @Data binding request: an id and a directory, with its plat code, user and organization.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

@Data
public class BindMetadataEntityDTO {
    private Long id;
    private Long directoryId;
    private String dirPlatCode;
    private Long userId;
    private Long organizationId;
}
