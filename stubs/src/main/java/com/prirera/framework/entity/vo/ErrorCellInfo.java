package com.prirera.framework.entity.vo;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.vo.ErrorCellInfo: only the members this service calls.
 */
@Data
public class ErrorCellInfo {
}
