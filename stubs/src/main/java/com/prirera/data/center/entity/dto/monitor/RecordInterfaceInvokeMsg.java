package com.prirera.data.center.entity.dto.monitor;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.monitor.RecordInterfaceInvokeMsg: only the members this service calls.
 */
@Data
public class RecordInterfaceInvokeMsg {
    private Integer collectionSource;
    private Integer insertCount;
    private Integer deleteCount;
    private List<CollectionDetailDTO> collectionDetails;
}
