package com.prirera.framework.entity.dto.excel;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.dto.excel.ExcelSheetConfigDTO: only the members this service calls.
 * <p>
 * One sheet: its name (with the prefix that made it unique, if any), its columns and the data rows, each
 * row keyed by column header name.
 */
@Data
public class ExcelSheetConfigDTO {

    private String sheetName;

    private String sheetNamePrefix;

    private List<ExcelFieldConfigDTO> excelFields;

    private List<Map<String, Object>> data;
}
