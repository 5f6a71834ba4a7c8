package com.prirera.data.center.entity.vo.resource.metadata;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.GetMetadataEntityInfoVO: only the members this service calls.
 */
@Data
public class GetMetadataEntityInfoVO {
    private MetadataEntityInfoVO entityInfo;
    private List<MetadataFieldVO> fieldList;
}
