package com.prirera.framework.entity.dto.excel;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.dto.excel.ExcelFieldConfigDTO: only the members this service calls.
 */
@Data
public class ExcelFieldConfigDTO {
}
