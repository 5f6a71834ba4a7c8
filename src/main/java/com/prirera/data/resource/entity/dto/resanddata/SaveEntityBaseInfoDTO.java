/*
 * Groups a directory, entity, business and special database id with a list of item elements to
 * save and a Boolean sync flag.
 */
package com.prirera.data.resource.entity.dto.resanddata;

import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataItemElementDTO;

import lombok.Data;

import java.util.List;

@Data
public class SaveEntityBaseInfoDTO {

    private Long businessId;

    private Long directoryId;

    private Long entityId;

    /**
     * Element type comes from the data center standard metadata package.
     */
    private List<SaveMetadataItemElementDTO> items;

    private Long specialDatabaseId;

    private Boolean tableIsSync;
}
