package com.prirera.data.center.entity.dto.resource.metadata;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.DeleteMetadataEntityMsg: only the members this service calls.
 */
@Data
@NoArgsConstructor
public class DeleteMetadataEntityMsg {
    private Long entityId;
    private Long directoryId;
    private Long fileTableId;
    private String entityName;
    private String platCode;
    private String tokenId;
    private Boolean enableLzdp;
    private Integer dataResourceCategory;
    private Long dataSourceId;
    private String entityTableName;
    private Boolean delEntityTable;

    public DeleteMetadataEntityMsg(Long entityId, Long directoryId, String entityName, String platCode, String tokenId,
                                   Boolean enableLzdp, Integer dataResourceCategory) {
        this(entityId, directoryId, null, entityName, platCode, tokenId, enableLzdp, dataResourceCategory);
    }

    public DeleteMetadataEntityMsg(Long entityId, Long directoryId, Long fileTableId, String entityName, String platCode,
                                   String tokenId, Boolean enableLzdp, Integer dataResourceCategory) {
        this.entityId = entityId;
        this.directoryId = directoryId;
        this.fileTableId = fileTableId;
        this.entityName = entityName;
        this.platCode = platCode;
        this.tokenId = tokenId;
        this.enableLzdp = enableLzdp;
        this.dataResourceCategory = dataResourceCategory;
    }
}
