package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.EntityDefaultPropertyDTO: only the members this service calls.
 */
@Data
public class EntityDefaultPropertyDTO {
    private Long id;
    private Long directoryId;
    private Long businessId;
}
