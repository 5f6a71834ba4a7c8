/*
 * Adds three expand strings, a tag id and an updateTagName to the inherited entity record. With
 * callSuper set, two objects count as equal only when both the inherited fields and these match.
 */
package com.prirera.data.resource.entity.dto.resanddata;

import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ResAndDataEntityDTO extends MetadataEntityPO {

    private String expand1;

    private String expand7;

    private String expand8;

    private Long tagId;

    private String updateTagName;
}
