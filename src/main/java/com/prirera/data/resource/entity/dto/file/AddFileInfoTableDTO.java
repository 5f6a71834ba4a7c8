/*
 * Lombok @Data request for a new file table. It holds the table's name, code, cnName, description,
 * order and category. It also holds its directory and data source, the user and organization, and
 * the token.
 */
package com.prirera.data.resource.entity.dto.file;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AddFileInfoTableDTO {

    private Integer dataCategory;

    private String description;

    private Long directoryId;

    private String fileTableCode;

    private String fileTableName;

    private Integer fileTableOrder;

    private Long organizationId;

    private String tokenId;

    private Long userId;

    private String fileTableCnName;

    private Long dataSourceId;

    /**
     * Sets only six fields; description, fileTableOrder, organizationId, userId and tokenId stay
     * null. The argument order differs from the field order, and fileTableCode and fileTableCnName
     * are adjacent Strings, so swapping them compiles without error.
     */
    public AddFileInfoTableDTO(String fileTableName, Integer dataCategory, String fileTableCode, String fileTableCnName,
                               Long directoryId, Long dataSourceId) {
        this.fileTableName = fileTableName;
        this.dataCategory = dataCategory;
        this.fileTableCode = fileTableCode;
        this.fileTableCnName = fileTableCnName;
        this.directoryId = directoryId;
        this.dataSourceId = dataSourceId;
    }
}
