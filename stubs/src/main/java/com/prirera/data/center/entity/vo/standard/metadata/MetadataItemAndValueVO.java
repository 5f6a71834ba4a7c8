package com.prirera.data.center.entity.vo.standard.metadata;

import java.util.List;
import java.util.Map;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO: only the members this service calls.
 */
@Data
public class MetadataItemAndValueVO {
    private List<Map<String, Object>> data;
    private List<MetadataItemVO> fieldStructure;
}
