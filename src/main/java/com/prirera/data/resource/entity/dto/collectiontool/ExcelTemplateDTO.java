/*
 * Lombok @Data Excel template: the four fields of AddExcelTemplateDTO plus templateId.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

@Data
public class ExcelTemplateDTO {
    private Long templateId;
    private String templateName;
    private Integer templateOrder;
    private Integer importType;
    private Integer dataCategory;
}
