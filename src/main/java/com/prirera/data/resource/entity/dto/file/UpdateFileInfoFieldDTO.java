package com.prirera.data.resource.entity.dto.file;

import lombok.Data;

/**
 * Flat set of editable properties for one file info field: data item link, type, length, scale,
 * order, flags, and the organization, user and token ids.
 */
@Data
public class UpdateFileInfoFieldDTO {

    private Long dataItemId;

    private String dataItemType;

    private Long dataRange;

    private String dataRule;

    private String dataRuleDescription;

    private String description;

    private String fieldCnName;

    private String fieldCode;

    private Long fieldId;

    private Integer fieldLength;

    private String fieldName;

    private Integer fieldOrder;

    private Integer fieldScale;

    private String fieldType;

    /**
     * The is-prefixed flags are Integer rather than boolean, so each may be null or any int, and
     * Lombok names their getters getIsDesensitization and so on.
     */
    private Integer isDesensitization;

    private Integer isPrimaryKey;

    private Integer isReference;

    private Integer isRequired;

    private Integer isRes;

    private Long organizationId;

    private String tokenId;

    private Long userId;
}
