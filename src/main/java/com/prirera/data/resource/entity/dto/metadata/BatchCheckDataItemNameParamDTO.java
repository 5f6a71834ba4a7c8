/*
 * Wraps a list of CheckDataItemNameDTO entries with the context they are checked against: entity,
 * database type, plat code, token and two flags.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

import java.util.List;

@Data
public class BatchCheckDataItemNameParamDTO {

    private List<CheckDataItemNameDTO> checkDataItemNameList;

    private String dbType;

    private Long entityId;

    /**
     * Boxed Boolean, so Lombok names the getter getIsDataItemName, and the value may be null as
     * well as true or false.
     */
    private Boolean isDataItemName;

    private Integer isResources;

    private String platCode;

    private String tokenId;
}
