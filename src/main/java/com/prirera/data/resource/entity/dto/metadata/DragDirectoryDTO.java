/*
 * Describes a directory drag: the dragged id, its new parent, a same-level flag and a list of ids
 * in sort order.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

import java.util.List;

@Data
public class DragDirectoryDTO {

    private Integer dataResourceCategory;

    private Long dragId;

    private Long parentId;

    private String platCode;

    /**
     * Primitive boolean, so it defaults to false when absent and Lombok names the getter
     * isSameLevel.
     */
    private boolean sameLevel;

    private List<Long> sortIds;
}
