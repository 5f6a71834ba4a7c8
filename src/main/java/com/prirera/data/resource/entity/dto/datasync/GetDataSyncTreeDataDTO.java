/*
 * Lombok @Data request: a parent node, a lazy-loading flag and a name filter.
 */
package com.prirera.data.resource.entity.dto.datasync;

import lombok.Data;

@Data
public class GetDataSyncTreeDataDTO {
    private Long parentId;
    private Integer isLazyLoading;
    private String directoryName;
}
