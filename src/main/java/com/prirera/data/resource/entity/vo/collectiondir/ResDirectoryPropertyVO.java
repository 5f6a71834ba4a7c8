/*
 * Lombok @Data value of one property, keyed by directoryId and propertyId, with a
 * publishDirectoryId stored alongside them and the owning user and organization.
 */
package com.prirera.data.resource.entity.vo.collectiondir;

import lombok.Data;

import java.util.Date;

@Data
public class ResDirectoryPropertyVO {
    private Long directoryId;
    private Long propertyId;
    private Long publishDirectoryId;
    private String propertyValue;
    private Long userId;
    private Long organizationId;
    private Date createTime;
    private Date updateTime;
}
