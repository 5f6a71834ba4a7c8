package com.prirera.dcbase.resdata;

import java.util.Date;

import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Replacement of the maker's library class com.prirera.dcbase.resdata.ResDataPO: only the members this service calls.
 * The structured state of one data row (dataId: its lzdc_sys_dbid) of a resource entity, stored in Mongo (see
 * ResDataHelper).
 */
@Data
public class ResDataPO {

    @Id
    private Long id;

    @Field("entity_id")
    private Long entityId;

    @Field("data_id")
    private String dataId;

    @Field("structured_state")
    private Integer structuredState;

    @Field("is_delete")
    private Integer isDelete;

    @Field("create_time")
    private Date createTime;

    @Field("update_time")
    private Date updateTime;
}
