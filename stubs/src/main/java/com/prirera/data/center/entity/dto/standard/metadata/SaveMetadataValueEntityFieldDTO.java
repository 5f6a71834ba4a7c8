package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO: only the members this service calls.
 */
@Data
public class SaveMetadataValueEntityFieldDTO {
    private MetadataValueEntityFieldDTO metadataValueEntityField;
    private List<MetadataItemDTO> items;
    private Integer isResources;
    private Boolean enableLzdp;
    private Long userId;
    private Long organizationId;
    private String tokenId;
}
