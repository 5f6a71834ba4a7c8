/*
 * Lombok @Data scene record with name, code, order, special database and category; updateTime is a
 * java.util.Date, which is mutable.
 */
package com.prirera.data.resource.entity.dto.collectiondir;

import lombok.Data;

import java.util.Date;

@Data
public class ResDirectorySceneDTO {
    private Long sceneId;
    private String sceneName;
    private String sceneCode;
    private Integer sceneOrder;
    private Long specialDatabaseId;
    private Integer dataCategory;
    private Date updateTime;
    private String tokenId;
}
