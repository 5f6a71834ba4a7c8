package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataItemElementDTO: only the members this service calls.
 */
@Data
public class SaveMetadataItemElementDTO {
    private String elementName;
    private String elementCnName;
    private String elementValue;
    private Integer isShow;
    private Integer isSystem;
}
