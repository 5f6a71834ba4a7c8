package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.FieldDefaultPropertyDTO: only the members this service calls.
 */
@Data
public class FieldDefaultPropertyDTO {
    private Long directoryId;
    private Long entityId;
}
