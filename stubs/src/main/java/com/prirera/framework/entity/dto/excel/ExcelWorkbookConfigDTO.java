package com.prirera.framework.entity.dto.excel;

import java.util.List;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.dto.excel.ExcelWorkbookConfigDTO: only the members this service calls.
 */
@Data
public class ExcelWorkbookConfigDTO {

    private String workbookName;

    private List<ExcelSheetConfigDTO> sheets;
}
