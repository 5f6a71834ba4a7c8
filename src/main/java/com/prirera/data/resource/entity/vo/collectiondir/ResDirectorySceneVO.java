/*
 * Lombok @Data scene view with id, name, code and order, scoped by specialDatabaseId and
 * dataCategory. The directory views carry matching sceneId and sceneCode fields.
 */
package com.prirera.data.resource.entity.vo.collectiondir;

import lombok.Data;

import java.util.Date;

@Data
public class ResDirectorySceneVO {
    private Long sceneId;
    private String sceneName;
    private String sceneCode;
    private Integer sceneOrder;
    private Long specialDatabaseId;
    private Integer dataCategory;
    private Date createTime;
    private Date updateTime;
}
