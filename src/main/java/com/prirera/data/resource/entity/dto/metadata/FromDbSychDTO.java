/*
 * Groups data source, directory, parent info item, organization and user ids with an isResources
 * flag.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class FromDbSychDTO {

    private Long dataSourceId;

    private Long directoryId;

    private Integer isResources;

    private Long organizationId;

    private Long parentInfoItemId;

    private Long userId;
}
