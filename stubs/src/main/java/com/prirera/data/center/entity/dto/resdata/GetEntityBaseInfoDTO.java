package com.prirera.data.center.entity.dto.resdata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resdata.GetEntityBaseInfoDTO: only the members this service calls.
 */
@Data
public class GetEntityBaseInfoDTO {
    private Long entityId;
    private Long directoryId;
    private Integer isShowVersionChange;
}
