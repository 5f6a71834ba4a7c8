/*
 * Mongo document for one log line of a sync task, holding level, msg and taskId. As in
 * DataSyncDirtyDataPO, @Field pins the snake_case keys independently of the Java names.
 */
package com.prirera.data.resource.entity.po.datasync;

import java.util.Date;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Field;

@Data
public class DataSyncLogPO {
    /**
     * Stored as the document's _id under Spring Data MongoDB's naming convention.
     */
    private Long id;
    private String level;
    private String msg;
    @Field("org_id_record")
    private Long orgIdRecord;
    @Field("task_id")
    private Long taskId;
    @Field("user_id_record")
    private Long userIdRecord;
    @Field("create_time")
    private Date createTime;
    @Field("update_time")
    private Date updateTime;
    @Field("is_delete")
    private Integer isDelete;
}
