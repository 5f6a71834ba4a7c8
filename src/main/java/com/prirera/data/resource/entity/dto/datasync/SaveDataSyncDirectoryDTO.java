/*
 * Lombok @Data directory node: id, name, parent, type and order.
 */
package com.prirera.data.resource.entity.dto.datasync;

import lombok.Data;

@Data
public class SaveDataSyncDirectoryDTO {
    private Long id;
    private String name;
    private Long parentId;
    private Integer type;
    private Integer order;
}
