/*
 * Lombok @Data overwrite: a table name, its DataStructProvider, and the rows as they were before
 * overwriting, each an OverwriteTableDataDTO.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import com.prirera.dcbase.databasestruct.DataStructProvider;
import lombok.Data;

import java.util.List;

@Data
public class OverwriteTableDTO {
    private String tableName;
    private DataStructProvider dataStructProvider;
    private List<OverwriteTableDataDTO> beforeOverwriteData;
}
