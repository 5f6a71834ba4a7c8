package com.prirera.data.center.entity.vo.resource.etl;

import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import java.util.List;
import java.util.Map;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.etl.TableInfoForEtlVO: only the members this service calls.
 */
@Data
public class TableInfoForEtlVO {
    private List<String> businessKeys;
    private MetadataEntityVO entity;
    private Map<String, String> fieldBelongCodeTable;
    private List<MetadataEntityInfoItemVO> infoItems;
}
