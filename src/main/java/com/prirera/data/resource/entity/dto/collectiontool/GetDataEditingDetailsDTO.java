/*
 * Lombok @Data lookup of one record: directory, record id as a String, category, plat code and
 * token.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

@Data
public class GetDataEditingDetailsDTO {
    private Long directoryId;
    // dbid of the record
    private String id;
    private Integer dataResourceCategory;
    private String dirPlatCode;
    private String tokenId;
}
