/*
 * Mongo document for one rejected sync row, keyed to its task and table ids and holding its sql,
 * parameters and a reason. @Field fixes the stored keys in snake_case, so the Java fields can be
 * renamed without breaking reads of existing documents.
 */
package com.prirera.data.resource.entity.po.datasync;

import java.util.Date;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Field;

@Data
public class DataSyncDirtyDataPO {
    private Long id;
    @Field("data_sync_dirty_data_reason")
    private String dataSyncDirtyDataReason;
    @Field("data_sync_table_id")
    private Long dataSyncTableId;
    @Field("data_sync_task_id")
    private Long dataSyncTaskId;
    @Field("org_id_record")
    private Long orgIdRecord;
    private String parameters;
    private String sql;
    @Field("user_id_record")
    private Long userIdRecord;
    @Field("create_time")
    private Date createTime;
    @Field("update_time")
    private Date updateTime;
    @Field("is_delete")
    private Integer isDelete;
}
