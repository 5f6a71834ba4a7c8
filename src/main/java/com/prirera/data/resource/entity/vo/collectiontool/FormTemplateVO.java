/*
 * Holds a form template's id, name, order, directory, stored file path, mode and data category,
 * with directory platform code, owner and timestamps.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

import java.util.Date;

@Data
public class FormTemplateVO {
    private Long id;
    private String name;
    private Integer order;
    private Long directoryId;
    private String filePath;
    private Integer mode;
    private Integer dataCategory;
    private String dirPlatCode;
    private Long userId;
    private Long organizationId;
    private Date createTime;
    private Date updateTime;
}
