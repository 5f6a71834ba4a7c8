/*
 * Holds a template's id, name, order, import type and data category, together with its owning user
 * and organization and its create and update times.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

import java.util.Date;

@Data
public class ExcelTemplateVO {
    private Long templateId;
    private String templateName;
    private Integer templateOrder;
    private Integer importType;
    private Integer dataCategory;
    private Long userId;
    private Long organizationId;
    private Date createTime;
    private Date updateTime;
}
