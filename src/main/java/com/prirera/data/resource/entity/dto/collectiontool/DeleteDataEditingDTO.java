/*
 * Lombok @Data delete request: an entity id, a ListDeleteModelDTO, the resource category, the plat
 * code and the token.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import lombok.Data;

@Data
public class DeleteDataEditingDTO {
    private Long entityId;
    private ListDeleteModelDTO listDeleteModelDTO;
    private Integer dataResourceCategory;
    private String platCode;
    private String tokenId;
}
