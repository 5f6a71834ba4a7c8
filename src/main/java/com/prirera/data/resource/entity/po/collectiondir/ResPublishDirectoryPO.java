/*
 * Holds one row of a published directory tree as a Lombok @Data bean, with getters, setters,
 * equals, hashCode and toString generated for every field. Its fields match ResPublishDirectoryVO
 * one for one. They also match ResPublishDirectoryTreeVO, apart from that class's children list.
 * isDelete is the only field that ResPublishDirectoryVO lacks.
 */
package com.prirera.data.resource.entity.po.collectiondir;

import java.util.Date;
import lombok.Data;

@Data
public class ResPublishDirectoryPO {
    private Long publishDirectoryId;
    private String dataResourceName;
    private String dataResourceValue;
    private Date directoryCreateTime;
    private Integer directoryCreateType;
    private Long directoryId;
    private Date directoryLastPublishTime;
    private String directoryName;
    private Integer directoryOrder;
    private Integer directoryType;
    private String dynamicValue;
    private Long fileId;
    private String iconName;
    private Long organizationId;
    private Long publishParentDirectoryId;
    private String sceneCode;
    private Long sceneId;
    private Long userId;
    private Integer isDelete;
}
