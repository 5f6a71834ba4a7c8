package com.prirera.data.center.entity.dto.resource.metadata;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.DeleteInfoItemDTO: only the members this service calls.
 */
@Data
public class DeleteInfoItemDTO extends ListDeleteModelDTO {
    private String platCode;
    private Integer isResources;
    private Boolean enableLzdp;
}
