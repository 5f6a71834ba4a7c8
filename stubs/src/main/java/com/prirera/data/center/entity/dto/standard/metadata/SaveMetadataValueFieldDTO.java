package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueFieldDTO: only the members this service calls.
 */
@Data
public class SaveMetadataValueFieldDTO {
    private Long id;
    private Long businessId;
    private List<SaveMetadataItemElementDTO> items;
}
