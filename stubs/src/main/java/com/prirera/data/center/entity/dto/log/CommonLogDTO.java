package com.prirera.data.center.entity.dto.log;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.log.CommonLogDTO: only the members this service calls.
 */
@Data
public class CommonLogDTO {
    private String platCode;
    private String tokenId;
    private String loggerInformation;
    private String stackInformation;
    private Integer logLevel;
    private Integer logType;
    private String module_code;
}
