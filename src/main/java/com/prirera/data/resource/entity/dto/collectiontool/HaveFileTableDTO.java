/*
 * Lombok @Data answer holding two Integer flags, the naturalKeyList strings and a file table id.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import lombok.Data;

import java.util.List;

@Data
public class HaveFileTableDTO {
    private Integer isHaveFileInfoTable;
    private Integer isHaveExtendedField;
    private List<String> naturalKeyList;
    private Long fileTableId;
}
