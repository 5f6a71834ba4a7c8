/*
 * Lombok @Data import result: a status, a reason and an output string.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

@Data
public class ExcelResult {
    // Success or Failure
    private String status;
    private String reason;
    private String outParameter;
}
