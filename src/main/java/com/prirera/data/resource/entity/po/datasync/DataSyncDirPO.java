/*
 * Lombok @Data node in a tree of sync directories, linked upward by parentId and sorted by order.
 * Owners are named userIdRecord and orgIdRecord rather than userId.
 */
package com.prirera.data.resource.entity.po.datasync;

import java.util.Date;
import lombok.Data;

@Data
public class DataSyncDirPO {
    private Long id;
    private String name;
    private Integer order;
    private Long orgIdRecord;
    private Long parentId;
    private Integer type;
    private Long userIdRecord;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
