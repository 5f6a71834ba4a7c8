package com.prirera.data.resource.entity.po.collectiondir;

import java.util.Date;
import lombok.Data;

@Data
public class ResDirectoryScenePO {
    private Long sceneId;
    private String sceneCode;
    private String sceneName;
    private Integer sceneOrder;
    private Date createTime;
    private Integer isDelete;
}
