package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.BatchSaveMetadataValueFieldDTO: only the members this service calls.
 */
@Data
public class BatchSaveMetadataValueFieldDTO {
    private Long directoryId;
    private Long entityId;
    private Integer dataCategory;
    private List<SaveMetadataValueFieldDTO> fields;
}
