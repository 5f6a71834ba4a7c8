/*
 * Lombok @Data template row whose Long templateId has the same name and type as the templateId
 * carried by ExcelSheetPO and ExcelDetailsPO.
 */
package com.prirera.data.resource.entity.po.collectiontool;

import java.util.Date;
import lombok.Data;

@Data
public class ExcelTemplatePO {
    private Long templateId;
    private Integer dataCategory;
    private Integer importType;
    private Long organizationId;
    private String templateName;
    private Integer templateOrder;
    private Long userId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
