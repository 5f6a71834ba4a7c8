package com.prirera.data.center.entity.dto.resdata;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resdata.ResDataDTO: only the members this service calls.
 */
@Data
public class ResDataDTO {
    private Long id;
    private Long entityId;
    private String dataId;
    private List<String> dataIdList;
    private Integer structuredState;
    private List<Integer> structuredStateList;
    private String platCode;
    private String tokenId;
}
