/*
 * Bundles a data source, file table, organization and user id, each a Long that stays null until
 * set.
 */
package com.prirera.data.resource.entity.dto.file;

import lombok.Data;

@Data
public class FromDbSyncFileFieldDTO {

    private Long dataSourceId;

    private Long fileTableId;

    private Long organizationId;

    private Long userId;
}
