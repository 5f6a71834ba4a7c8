package com.prirera.data.center.entity.dto.standard.tag;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.tag.GetTagDataViewDataIdsQueyDTO: only the members this service calls.
 */
@Data
public class GetTagDataViewDataIdsQueyDTO {
    private List<String> dataIdList;
}
