package com.prirera.data.resource.entity.po.collectiondir;

import java.util.Date;
import lombok.Data;

/**
 * Scene row: id, code, name, order, a category code and a special database link, plus audit
 * columns.
 */
@Data
public class ResDirectoryScenePO {
    private Long sceneId;
    private Integer dataCategory;
    private String sceneCode;
    private String sceneName;
    private Integer sceneOrder;
    private Long specialDatabaseId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
