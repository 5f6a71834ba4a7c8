package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.GetDirByUseTypeDTO: only the members this service calls.
 */
@Data
public class GetDirByUseTypeDTO {
    private Integer useType;
    private Integer dataCategory;
    private List<Long> dirIds;
}
