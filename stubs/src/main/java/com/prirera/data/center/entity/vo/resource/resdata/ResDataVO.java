package com.prirera.data.center.entity.vo.resource.resdata;

import java.util.Date;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.resdata.ResDataVO: only the members this service calls.
 */
@Data
public class ResDataVO {
    private Date createTime;
    private String dataId;
    private Long entityId;
    private Long id;
    private Integer structuredState;
    private Date updateTime;
}
