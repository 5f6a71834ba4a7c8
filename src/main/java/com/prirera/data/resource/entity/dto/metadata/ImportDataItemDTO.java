package com.prirera.data.resource.entity.dto.metadata;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;

import lombok.Data;

import java.util.List;

/**
 * Pairs an entity id with a list of list-delete filter models, plus the isResources flag and
 * organization, user and token ids.
 */
@Data
public class ImportDataItemDTO {

    private Long entityId;

    /**
     * A list of filters, where SyncItemInfosToDbDTO holds just one.
     */
    private List<ListDeleteModelDTO> filterModelList;

    private Integer isResources;

    private Long organizationId;

    private String tokenId;

    private Long userId;
}
