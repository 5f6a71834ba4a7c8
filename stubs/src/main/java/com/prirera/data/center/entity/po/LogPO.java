package com.prirera.data.center.entity.po;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.po.LogPO: only the members this service calls.
 */
@Data
public class LogPO {
    private Long id;
    private Integer logLevel;
    private Integer logType;
    private String loggerInformation;
    private String stackInformation;
    private String platCode;
    private String logOperationMark;
}
