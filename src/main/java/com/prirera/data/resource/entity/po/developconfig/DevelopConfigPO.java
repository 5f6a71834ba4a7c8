/*
 * Lombok @Data bean keeping one platform's configuration as a JSON string in configPlatJson, keyed
 * by configPlatCode and owned by a user and organization.
 */
package com.prirera.data.resource.entity.po.developconfig;

import java.util.Date;
import lombok.Data;

@Data
public class DevelopConfigPO {
    private Long configId;
    private String configPlatCode;
    private String configPlatJson;
    private Long organizationId;
    private Long userId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
