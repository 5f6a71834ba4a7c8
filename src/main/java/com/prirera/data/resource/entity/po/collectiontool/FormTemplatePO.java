/*
 * Lombok @Data form template with name, filePath, an Integer mode and order, scoped by
 * directoryId, user and organization. platCode is a String here, as it is in ExcelSheetPO.
 */
package com.prirera.data.resource.entity.po.collectiontool;

import java.util.Date;
import lombok.Data;

@Data
public class FormTemplatePO {
    private Long id;
    private Integer dataCategory;
    private Long directoryId;
    private String filePath;
    private Integer mode;
    private String name;
    private Integer order;
    private Long organizationId;
    private String platCode;
    private Long userId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
