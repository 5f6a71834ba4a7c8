/*
 * Lombok @Data request: a code table and the current level, the level entries as
 * DataRangeConfigDTO, the plat code and the token.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

import java.util.List;

@Data
public class GetNextDataRangeValueDTO {
    // code table id
    private Long dataRange;
    private Integer curLevel;
    private List<DataRangeConfigDTO> dataRangeConfigList;
    private String platCode;
    private String tokenId;
}
