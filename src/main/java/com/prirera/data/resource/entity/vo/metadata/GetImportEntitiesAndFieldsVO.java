/*
 * Pairs a source entity and its directory with a target directory and path, and lists the fields
 * to import.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

import java.util.List;

@Data
public class GetImportEntitiesAndFieldsVO {

    private List<ImportFieldVO> fields;

    private Long sourceDirectoryId;

    private Long sourceEntityId;

    private String sourceEntityName;

    private Long targetDirectoryId;

    private String targetDirectoryPath;
}
