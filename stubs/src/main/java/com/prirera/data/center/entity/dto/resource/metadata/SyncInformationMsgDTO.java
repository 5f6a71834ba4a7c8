package com.prirera.data.center.entity.dto.resource.metadata;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.metadata.SyncInformationMsgDTO: only the members this service calls.
 */
@Data
public class SyncInformationMsgDTO {
    private String platCode;
    private String tokenId;
    private List<InfoItemPropertyDTO> informationMsgList;
}
