/*
 * Lombok @Data form template: id, name, order, directory, file path, mode and category. It also
 * carries the request's plat code, user, organization and token.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

@Data
public class FormTemplateDTO {
    private Long id;
    private String name;
    private Integer order;
    private Long directoryId;
    private String filePath;
    private Integer mode;
    private Integer dataCategory;
    private String dirPlatCode;
    private Long userId;
    private Long organizationId;
    private String tokenId;
}
