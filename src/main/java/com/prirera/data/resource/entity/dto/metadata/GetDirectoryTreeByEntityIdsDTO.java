/*
 * Holds a list of entity ids with a name, plat code, category code and token.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

import java.util.List;

@Data
public class GetDirectoryTreeByEntityIdsDTO {

    private Integer dataResourceCategory;

    private List<Long> entityIds;

    private String name;

    private String platCode;

    private String tokenId;
}
