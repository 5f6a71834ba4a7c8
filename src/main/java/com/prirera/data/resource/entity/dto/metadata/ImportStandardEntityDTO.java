/*
 * Holds a source entity id, a target directory id and the list of import fields.
 */
package com.prirera.data.resource.entity.dto.metadata;

import com.prirera.data.resource.entity.vo.metadata.ImportFieldVO;

import lombok.Data;

import java.util.List;

@Data
public class ImportStandardEntityDTO {

    private List<ImportFieldVO> fields;

    private Long sourceEntityId;

    private Long targetDirectoryId;
}
