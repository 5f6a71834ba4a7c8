package com.prirera.framework.entity.vo;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.vo.ErrorCellInfo: only the members this service calls.
 * <p>
 * A faulty cell of an imported sheet.
 */
@Data
public class ErrorCellInfo {

    private Integer rowIndex;

    private Integer columnIndex;

    private String msg;
}
