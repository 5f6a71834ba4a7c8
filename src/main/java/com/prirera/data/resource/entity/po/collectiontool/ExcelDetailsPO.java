/*
 * Lombok @Data bean with a record id, a free-text details string, and three Integer counters:
 * totalNumber, numberOfSuccessful and numberOfFailures. It also holds the template, file, user and
 * organization ids, plus a record time.
 */
package com.prirera.data.resource.entity.po.collectiontool;

import java.util.Date;
import lombok.Data;

@Data
public class ExcelDetailsPO {
    private Long recordId;
    private String details;
    private Long fileId;
    private Integer numberOfFailures;
    private Integer numberOfSuccessful;
    private Long organizationId;
    private Date recordDateTime;
    private Long templateId;
    private Integer totalNumber;
    private Long userId;
    private String userName;
    private Integer isDelete;
}
