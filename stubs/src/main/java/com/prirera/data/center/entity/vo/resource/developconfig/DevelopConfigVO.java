package com.prirera.data.center.entity.vo.resource.developconfig;

import java.util.Date;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.developconfig.DevelopConfigVO: only the members this service calls.
 */
@Data
public class DevelopConfigVO {
    private Long configId;
    private String configPlatCode;
    private String configPlatJson;
    private Date createTime;
    private Long organizationId;
    private Date updateTime;
    private Long userId;
}
