package com.prirera.data.center.entity.vo.standard.metadata;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityWithElementVO: only the members this service calls.
 */
@Data
public class MetadataEntityWithElementVO {
    private Long businessId;
    private Long directoryId;
    private Long id;
    private List<MetadataItemVO> metadata;
}
