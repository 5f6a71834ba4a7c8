/*
 * Lombok @Data property definition holding names, code, length, order and Integer required and
 * public flags, scoped by specialDatabaseId and dataCategory. Its propertyId matches the Long
 * propertyId carried by the directory property views.
 */
package com.prirera.data.resource.entity.vo.collectiondir;

import lombok.Data;

import java.util.Date;

@Data
public class ResDirectoryPropertyConfigVO {
    private Long propertyId;
    private String propertyName;
    private String propertyCnName;
    private String propertyCode;
    private Integer propertyLength;
    private Integer propertyOrder;
    private Integer isRequired;
    private Integer isPublic;
    private Long specialDatabaseId;
    private Integer dataCategory;
    private Date createTime;
    private Date updateTime;
}
