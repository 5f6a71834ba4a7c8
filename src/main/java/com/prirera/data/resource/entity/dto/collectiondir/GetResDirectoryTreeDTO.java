/*
 * Lombok @Data tree request: scene, directory, and isLazyLoading as an Integer.
 */
package com.prirera.data.resource.entity.dto.collectiondir;

import lombok.Data;

@Data
public class GetResDirectoryTreeDTO {
    private Long sceneId;
    private Long directoryId;
    private Integer isLazyLoading;
}
