/*
 * Holds a recipient row id with a mangerUserId and a participation organization id.
 */
package com.prirera.data.resource.entity.dto.monitor;

import lombok.Data;

@Data
public class SaveWarningRecipientDTO {
    private Long id;
    private Long mangerUserId;
    private Long participationOrgId;
}
