package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

/**
 * One element entry with its name, Chinese name, data type, length and required flag, tied to a
 * directory and entity id.
 */
@Data
public class MetadataItemDTO {

    private Long directoryId;

    private String elementCnName;

    private Integer elementDataLength;

    private String elementDataType;

    private String elementName;

    /**
     * Typed Object, so any value fits, and equals and hashCode rely on whatever the stored value's
     * own methods do.
     */
    private Object elementValue;

    private Long entityId;

    private Integer isRequired;
}
