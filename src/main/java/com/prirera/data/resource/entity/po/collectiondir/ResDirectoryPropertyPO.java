package com.prirera.data.resource.entity.po.collectiondir;

import java.util.Date;
import lombok.Data;

/**
 * Stores one property value, linking a directory, a property id and a publish directory, with
 * organization and user ids and audit columns.
 */
@Data
public class ResDirectoryPropertyPO {
    private Long directoryId;
    private Long organizationId;
    private Long propertyId;
    private String propertyValue;
    private Long publishDirectoryId;
    private Long userId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
