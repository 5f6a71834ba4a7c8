/*
 * Lombok @Data row linking a userId to a participationOrgId.
 */
package com.prirera.data.resource.entity.po.monitor;

import java.util.Date;
import lombok.Data;

@Data
public class WarningRecipientPO {
    private Long id;
    private Long participationOrgId;
    private Long userId;
    private Date createTime;
    private Date updateTime;
    private Integer isDelete;
}
