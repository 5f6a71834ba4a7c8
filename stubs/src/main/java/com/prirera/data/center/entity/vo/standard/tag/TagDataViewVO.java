package com.prirera.data.center.entity.vo.standard.tag;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.tag.TagDataViewVO: only the members this service calls.
 */
@Data
public class TagDataViewVO {
    private Long dataId;
    private Long tagId;
    private String tagName;
    private String tagNames;
}
