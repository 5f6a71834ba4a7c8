/*
 * Summarizes one import record: the total, successful and failed row counts, per-sheet details
 * kept as a JSON string, the source file, the time, and the importing user and organization.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

import java.util.Date;

@Data
public class ExcelDetailsVO {
    private Long recordId;
    private Long templateId;
    private Integer totalNumber;
    private Integer numberOfSuccessful;
    private Integer numberOfFailures;
    // JSON list of sheet details
    private String details;
    private Long fileId;
    private Date recordDateTime;
    private Long userId;
    private String userName;
    private Long organizationId;
}
