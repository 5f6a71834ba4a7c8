/*
 * Wraps a data center query model with a directory id, category code, plat code and token.
 */
package com.prirera.data.resource.entity.dto.metadata;

import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;

import lombok.Data;

@Data
public class GetRelationsDataDTO {

    private Integer dataResourceCategory;

    private Long directoryId;

    private String platCode;

    private DCQueryModelDTO query;

    private String tokenId;
}
