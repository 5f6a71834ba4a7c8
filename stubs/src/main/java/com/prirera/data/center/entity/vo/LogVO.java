package com.prirera.data.center.entity.vo;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.LogVO: only the members this service calls.
 */
@Data
public class LogVO {
    private Long id;
    private String loggerInformation;
    private Integer logLevel;
    private String logOperationMark;
    private Integer logType;
    private String platCode;
    private String stackInformation;
}
