/*
 * A warning recipient: the user id and name, a manager user id, and an organization.
 */
package com.prirera.data.resource.entity.vo.monitor;

import lombok.Data;

@Data
public class WarningRecipientVo {
    private Long id;
    private Long userId;
    private Long mangerUserId;
    private String userName;
    private Long participationOrgId;
}
