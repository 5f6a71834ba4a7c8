/*
 * A sync directory node in a tree, linked to its parent by parentId and holding its own
 * subdirectories along with a leaf flag.
 */
package com.prirera.data.resource.entity.vo.datasync;

import lombok.Data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Data
public class DataSyncDirVO {
    private Long id;
    private String name;
    private Long parentId;
    private Integer type;
    private Integer order;
    private Long userIdRecord;
    private Long orgIdRecord;
    private Date createTime;
    private Date updateTime;
    private Boolean isLeaf;
    /**
     * Starts as an empty list, so children can be added without first checking for null.
     */
    private List<DataSyncDirVO> childrenDataSyncDir = new ArrayList<>();
}
