/*
 * Lombok @Data request: one column value, applied to every property id in the list.
 */
package com.prirera.data.resource.entity.dto.collectiondir;

import lombok.Data;

import java.util.List;

@Data
public class BatchSelectionSaveDTO {
    private List<Long> propertyIds;
    // column to set, e.g. is_required
    private String selection;
    private Integer selectionValue;
}
