package com.prirera.data.center.entity.dto.standard.tag;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.tag.MergeTagDTO: only the members this service calls.
 */
@Data
public class MergeTagDTO {
}
