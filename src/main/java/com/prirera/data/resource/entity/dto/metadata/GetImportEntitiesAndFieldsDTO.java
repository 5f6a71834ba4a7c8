/*
 * Pairs a list of source directory ids with one target directory id, plus category, plat code and
 * token.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

import java.util.List;

@Data
public class GetImportEntitiesAndFieldsDTO {

    private Integer dataResourceCategory;

    private String platCode;

    private List<Long> sourceDirectoryIds;

    private Long targetDirectoryId;

    private String tokenId;
}
