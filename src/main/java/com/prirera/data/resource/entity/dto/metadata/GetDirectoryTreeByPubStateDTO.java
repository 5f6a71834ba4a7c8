/*
 * Holds a publication state code with a category code, a name and a token.
 */
package com.prirera.data.resource.entity.dto.metadata;

import lombok.Data;

@Data
public class GetDirectoryTreeByPubStateDTO {

    private Integer dataResourceCategory;

    private String name;

    private Integer pubState;

    private String tokenId;
}
