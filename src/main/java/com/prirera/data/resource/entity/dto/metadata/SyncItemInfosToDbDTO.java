package com.prirera.data.resource.entity.dto.metadata;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;

import lombok.Data;

/**
 * Combines data source, directory and entity ids with one list-delete filter model and an isRes
 * flag.
 */
@Data
public class SyncItemInfosToDbDTO {

    private Long dataSourceId;

    private Long directoryId;

    private Long entityId;

    private ListDeleteModelDTO filterModel;

    private Integer isRes;
}
