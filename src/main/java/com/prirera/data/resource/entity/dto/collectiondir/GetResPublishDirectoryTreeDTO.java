/*
 * Same fields as GetResDirectoryTreeDTO, kept as a separate type.
 */
package com.prirera.data.resource.entity.dto.collectiondir;

import lombok.Data;

@Data
public class GetResPublishDirectoryTreeDTO {
    private Long sceneId;
    private Long directoryId;
    private Integer isLazyLoading;
}
