/*
 * Holds an entity id with an ordered list of item ids, plus a Boolean file-table flag and an
 * Integer isResources flag.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

import java.util.List;

@Data
public class DragSortMetaDataInfoItemDTO {

    private Long entityId;

    private List<Long> ids;

    private Boolean isFileTable;

    private Integer isResources;
}
