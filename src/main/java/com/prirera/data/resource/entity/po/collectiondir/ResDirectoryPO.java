/*
 * Directory row: id, parent id, name, order and type, resource name and value, several dynamic
 * table and field names, icon and file references, scene and special database links, create and
 * update times and an isDelete value.
 */
package com.prirera.data.resource.entity.po.collectiondir;

import java.util.Date;
import lombok.Data;

@Data
public class ResDirectoryPO {
    private Long directoryId;
    private String dataResourceName;
    private String dataResourceValue;
    private String directoryName;
    private Integer directoryOrder;
    private Integer directoryType;
    /**
     * These four dynamic fields and dynamicTableName are plain Strings; nothing here checks them.
     */
    private String dynamicOrderField;
    private String dynamicTableName;
    private String dynamicTextField;
    private String dynamicValueField;
    private Long fileId;
    private String iconName;
    private Integer isInheritDirectoryProperty;
    private Long parentDirectoryId;
    private String sceneCode;
    private Long sceneId;
    private Long specialDatabaseId;
    /**
     * Audit columns shared by all four row classes here.
     */
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
