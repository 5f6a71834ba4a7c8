package com.prirera.data.center.entity.dto.resource.metadata;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.DataBrowseQueryDTO: only the members this service calls.
 */
@Data
public class DataBrowseQueryDTO extends QueryModelDTO {
    private Long directoryId;
    private Integer listSource;
    private Integer isHandleDataRange;
    private Integer isRegular;
    private String searchState;
}
