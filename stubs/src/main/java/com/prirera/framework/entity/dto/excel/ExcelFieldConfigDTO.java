package com.prirera.framework.entity.dto.excel;

import com.prirera.framework.entity.enums.ECControllerTypeMode;

import java.util.List;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.dto.excel.ExcelFieldConfigDTO: only the members this service calls.
 * <p>
 * One column of an Excel sheet: header name, column index, the rows its input control covers, control type,
 * drop-down values, data type and whether it may stay empty.
 */
@Data
public class ExcelFieldConfigDTO {

    private String cellName;

    private Integer cellIndex;

    private Integer beginRowIndex;

    private Integer endRowIndex;

    private ECControllerTypeMode controllerType;

    private List<String> dropDownList;

    private String dataType;

    private Boolean allowNull;
}
