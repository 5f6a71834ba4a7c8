/*
 * Lombok @Data move of one directory under a target, with the token.
 */
package com.prirera.data.resource.entity.dto.datasync;

import lombok.Data;

@Data
public class MoveDataSyncDirDTO {
    private Long moveDirId;
    private Long targetDirId;
    private String tokenId;
}
