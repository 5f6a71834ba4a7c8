/*
 * Property config row: id, name, Chinese name, code, length, order, public and required flags, a
 * category code and a special database link, plus audit columns.
 */
package com.prirera.data.resource.entity.po.collectiondir;

import java.util.Date;
import lombok.Data;

@Data
public class ResDirectoryPropertyConfigPO {
    private Long propertyId;
    private Integer dataCategory;
    private Integer isPublic;
    private Integer isRequired;
    private String propertyCnName;
    private String propertyCode;
    private Integer propertyLength;
    private String propertyName;
    private Integer propertyOrder;
    private Long specialDatabaseId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
