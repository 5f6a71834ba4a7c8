/*
 * Lombok @Data save of a filled form: directory and plat codes, category, an isAdd flag, one
 * master-table write, any child-table writes, file rows, source type, user and token.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

import java.util.List;

@Data
public class SaveFillInTheDataDTO {
    // form template id
    private Long id;
    private Long directoryId;
    private String dirPlatCode;
    private String platCode;
    private Integer dataResourceCategory;
    private Boolean isAdd;
    private InsertTableDataDTO masterTable;
    private List<InsertChildTableDataDTO> childTable;
    private List<InsertFileTableDTO> fileTableDTOList;
    private String sourceType;
    private Long userId;
    private String tokenId;
}
