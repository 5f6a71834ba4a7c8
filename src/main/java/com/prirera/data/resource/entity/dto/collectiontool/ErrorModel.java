/*
 * Lombok @Data holder for one error: where it sits (sheet, row, column) and its message.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

@Data
public class ErrorModel {
    // sheet name
    private String spaseName;
    private Integer row;
    private Integer column;
    private String message;
}
