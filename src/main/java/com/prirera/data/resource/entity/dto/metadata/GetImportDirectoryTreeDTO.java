/*
 * Holds a target directory id with a category code, a name, plat code and token.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class GetImportDirectoryTreeDTO {

    private Integer dataResourceCategory;

    private String name;

    private String platCode;

    private Long targetDirectoryId;

    private String tokenId;
}
