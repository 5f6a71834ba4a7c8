/*
 * Lombok @Data tree node carrying the ResPublishDirectoryVO fields plus a children list of the
 * same type, nested through publishParentDirectoryId.
 */
package com.prirera.data.resource.entity.vo.collectiondir;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class ResPublishDirectoryTreeVO {
    private Long publishDirectoryId;
    private Long publishParentDirectoryId;
    private Long directoryId;
    private String directoryName;
    private Integer directoryType;
    private Integer directoryOrder;
    private String iconName;
    private Long fileId;
    private String dynamicValue;
    private Integer directoryCreateType;
    private Date directoryCreateTime;
    private Date directoryLastPublishTime;
    private Long sceneId;
    private String sceneCode;
    private String dataResourceName;
    private String dataResourceValue;
    private Long userId;
    private Long organizationId;
    /**
     * Null until set; add needs a mutable list assigned here first.
     */
    private List<ResPublishDirectoryTreeVO> children;

    public void add(ResPublishDirectoryTreeVO child) {
        children.add(child);
    }
}
