/*
 * Lombok @Data flat directory node with exactly the fields of ResDirectoryVO. Despite the name it
 * holds no children; ResDirectoryResultTreeVO is the nested form.
 */
package com.prirera.data.resource.entity.vo.collectiondir;

import lombok.Data;

import java.util.Date;

@Data
public class ResDirectoryTreeVO {
    private Long directoryId;
    private Long parentDirectoryId;
    private Long sceneId;
    private String sceneCode;
    private String directoryName;
    private Integer directoryType;
    private Integer directoryOrder;
    private String dataResourceName;
    private String dataResourceValue;
    private String dynamicTableName;
    private String dynamicTextField;
    private String dynamicValueField;
    private String dynamicOrderField;
    private String iconName;
    private Long fileId;
    private Integer isInheritDirectoryProperty;
    private Long specialDatabaseId;
    private Date createTime;
    private Date updateTime;
}
