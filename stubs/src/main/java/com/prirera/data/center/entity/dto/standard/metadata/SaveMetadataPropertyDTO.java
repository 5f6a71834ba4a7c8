package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataPropertyDTO: only the members this service calls.
 */
@Data
public class SaveMetadataPropertyDTO {
    private Long entityId;
    private Long elementId;
}
