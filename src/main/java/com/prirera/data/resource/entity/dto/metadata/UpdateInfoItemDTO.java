/*
 * Holds the editable parts of an info item (code, name, order, description) with its entity id, an
 * isRes flag, plat code and token.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class UpdateInfoItemDTO {

    private String description;

    private Long entityId;

    private String infoItemCode;

    private Long infoItemId;

    private String infoItemName;

    private Integer infoItemOrder;

    private Integer isRes;

    private String platCode;

    private String tokenId;
}
