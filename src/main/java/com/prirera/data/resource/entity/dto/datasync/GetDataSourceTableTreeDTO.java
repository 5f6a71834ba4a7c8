/*
 * Lombok @Data tree request on a data source: database type, name and schema filters, lazy-load
 * and CDC flags, sync task, a nested GetDataTableFilesDTO, plat code and token.
 */
package com.prirera.data.resource.entity.dto.datasync;

import lombok.Data;

@Data
public class GetDataSourceTableTreeDTO {
    private Long dataSourceId;
    private String databaseBaseType;
    private String directoryName;
    private String schemaName;
    private Integer isLazyLoad;
    private Boolean isEnableCdc;
    private Long syncTaskId;
    private GetDataTableFilesDTO getDataTableFilesDTO;
    private String platCode;
    private String tokenId;
}
