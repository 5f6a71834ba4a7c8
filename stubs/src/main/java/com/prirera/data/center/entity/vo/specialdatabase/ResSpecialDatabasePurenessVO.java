package com.prirera.data.center.entity.vo.specialdatabase;

import java.util.Date;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.specialdatabase.ResSpecialDatabasePurenessVO: only the members this service calls.
 */
@Data
public class ResSpecialDatabasePurenessVO {
    private Long applyId;
    private Date createTime;
    private Integer deleteAuthority;
    private String description;
    private Integer order;
    private Long orgIdRecord;
    private Long specialDatabaseId;
    private String specialDatabaseName;
    private Integer updateAuthority;
    private Date updateTime;
    private Long userIdRecord;
}
