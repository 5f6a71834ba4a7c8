/*
 * Maps a field of a child entity to a field of the master entity.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

@Data
public class FieldRelationshipVO {
    private Long childEntityId;
    private String childFieldName;
    private String masterFieldName;
}
