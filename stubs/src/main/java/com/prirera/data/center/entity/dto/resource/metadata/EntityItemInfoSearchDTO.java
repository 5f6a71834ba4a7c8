package com.prirera.data.center.entity.dto.resource.metadata;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO: only the members this service calls.
 */
@Data
public class EntityItemInfoSearchDTO {
    private Long entityId;
    private Long parentInfoItemId;
    private Integer isResources;
    private Integer isView;
    private Integer isShowVersionChange;
    private Integer isSyncFieldStatus;
    private QueryModelDTO query;
    private String platCode;
    private String tokenId;
}
