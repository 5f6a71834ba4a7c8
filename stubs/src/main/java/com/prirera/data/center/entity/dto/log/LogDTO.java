package com.prirera.data.center.entity.dto.log;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.log.LogDTO: only the members this service calls.
 */
@Data
public class LogDTO {
    private String platCode;
    private String tokenId;
    private String msg;
}
