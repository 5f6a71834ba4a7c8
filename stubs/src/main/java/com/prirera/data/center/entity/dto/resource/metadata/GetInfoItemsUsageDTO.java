package com.prirera.data.center.entity.dto.resource.metadata;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.GetInfoItemsUsageDTO: only the members this service calls.
 */
@Data
public class GetInfoItemsUsageDTO {
    private Long directoryId;
    private Long specialDataBaseId;
    private Boolean enableLzdp;
    private List<InfoItemInfo> infoItemList;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class InfoItemInfo {
        private Long infoItemId;
        private String infoItemName;
        private String dataItemName;
        private Integer infoItemStatus;
    }
}
