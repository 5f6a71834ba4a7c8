package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityDTO: only the members this service calls.
 */
@Data
public class SaveMetadataValueEntityDTO {
    private Integer dataCategory;
    private EntityDefaultPropertyDTO entity;
    private List<SaveMetadataItemElementDTO> items;
}
