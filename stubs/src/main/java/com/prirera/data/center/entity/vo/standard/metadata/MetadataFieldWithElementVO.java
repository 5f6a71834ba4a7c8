package com.prirera.data.center.entity.vo.standard.metadata;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO: only the members this service calls.
 */
@Data
public class MetadataFieldWithElementVO {
    private Long businessId;
    private Long entityId;
    private Long id;
    private List<MetadataItemVO> metadata;
}
