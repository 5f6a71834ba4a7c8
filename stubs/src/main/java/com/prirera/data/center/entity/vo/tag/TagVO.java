package com.prirera.data.center.entity.vo.tag;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.tag.TagVO: only the members this service calls.
 */
@Data
public class TagVO {
}
