/*
 * Lombok @Data fields of a new Excel template; ExcelTemplateDTO adds the templateId.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

@Data
public class AddExcelTemplateDTO {
    private String templateName;
    private Integer templateOrder;
    private Integer importType;
    private Integer dataCategory;
}
