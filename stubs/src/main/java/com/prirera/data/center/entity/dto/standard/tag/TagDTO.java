package com.prirera.data.center.entity.dto.standard.tag;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.tag.TagDTO: only the members this service calls.
 */
@Data
public class TagDTO {
    private Long objId;
    private String name;
    private String platCodeEn;
}
