package com.prirera.data.center.entity.dto.standard.metadata;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.standard.metadata.ImportMedataEntityDTO: only the members this service calls.
 */
@Data
public class ImportMedataEntityDTO {
    private Long standardEntityId;
    private Long standardPlatDirectoryId;
    private Long oldStandardEntityId;
    private Long targetPlatCodeEntityId;
    private Long targetPlatCodeDirectoryId;
}
