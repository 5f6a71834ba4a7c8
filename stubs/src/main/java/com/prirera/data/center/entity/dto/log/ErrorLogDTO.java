package com.prirera.data.center.entity.dto.log;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.log.ErrorLogDTO: only the members this service calls.
 */
@Data
public class ErrorLogDTO {
    private String platCode;
    private String tokenId;
    private String msg;
    private String stackInfo;
}
