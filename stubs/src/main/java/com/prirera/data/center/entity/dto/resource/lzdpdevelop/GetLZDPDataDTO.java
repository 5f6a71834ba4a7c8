package com.prirera.data.center.entity.dto.resource.lzdpdevelop;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetLZDPDataDTO: only the members this service calls.
 */
@Data
public class GetLZDPDataDTO {
    private String code;
    private String requestType;
    private Object pathParam;
    private Object requestParam;
    private String sessionId;
}
