package com.prirera.data.center.entity.vo.standard.metadata;

import java.util.HashMap;
import java.util.Map;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.standard.metadata.GetSysElementValueVO: only the members this service calls.
 */
@Data
public class GetSysElementValueVO {
    private Long entityId;
    private Map<String, Object> valueMap = new HashMap<>();
}
