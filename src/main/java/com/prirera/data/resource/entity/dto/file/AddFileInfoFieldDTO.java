/*
 * Lombok @Data definition of a file table field: names, code, type, length and scale, data range
 * and rule, order, Integer flags, owning ids and token.
 */
package com.prirera.data.resource.entity.dto.file;

import lombok.Data;

@Data
public class AddFileInfoFieldDTO {

    private String dataItemType;

    private Long dataRange;

    private String dataRangeConfig;

    private String dataRule;

    private String dataRuleDescription;

    private String description;

    private String fieldCnName;

    private String fieldCode;

    private Integer fieldLength;

    private String fieldName;

    private Integer fieldOrder;

    private Integer fieldScale;

    private String fieldType;

    private Long fileTableId;

    private Integer isDesensitization;

    private Integer isPrimaryKey;

    private Integer isRequired;

    /**
     * isRes is public, unlike the others, so it can be set directly; Lombok still generates
     * getIsRes and setIsRes for it.
     */
    public Integer isRes;

    private Long organizationId;

    private Integer sequentialField;

    private Integer showInBrowse;

    private Integer showInEdit;

    private String tokenId;

    private Long userId;
}
