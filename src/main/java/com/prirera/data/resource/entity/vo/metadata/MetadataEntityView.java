/*
 * A node for one entity holding its child relations, its elements, and whether it lies in the
 * current directory; both lists start empty.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class MetadataEntityView {

    private List<MetadataEntityRelationsView> childRelations = new ArrayList<>();

    private Long entityId;

    private String entityName;

    private Boolean isCurrentDirectory;

    private List<MetadataElementView> medataElementCol = new ArrayList<>();
}
