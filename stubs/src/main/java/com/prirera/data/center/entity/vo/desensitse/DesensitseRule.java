package com.prirera.data.center.entity.vo.desensitse;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.desensitse.DesensitseRule: only the members this service calls.
 */
@Data
public class DesensitseRule {
    private Integer coverLength;
    private String coverValue;
    private Long fieldId;
    private String fileldName;
    private Integer offset;
    private Integer offsetDirection;
    private Integer platCode;
    private Long tableId;
}
