package com.prirera.data.center.entity.dto.resource.metadata;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.UpdateMetadataInfoItemMsg: only the members this service calls.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateMetadataInfoItemMsg {
    private Long entityId;
    private Long directoryId;
    private String platCode;
    private String tokenId;
    private Boolean enableLzdp;
    private List<InfoItemModifyInfo> infoItemModifyInfoList;
    private Integer dataResourceCategory;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class InfoItemModifyInfo {
        private InfoItemPropertyDTO oldInfoItem;
        private InfoItemPropertyDTO newInfoItem;
    }
}
