/*
 * Gathers everything one import of file info fields reads: source and entity ids, the table name,
 * a String-to-Integer field map, a temporary file table record and a bundle of lookup caches.
 * Lombok generates accessors, equals, hashCode and toString over every field.
 */
package com.prirera.data.resource.entity.dto.file;

import com.prirera.data.resource.entity.dto.metadata.ImportFieldLocalParamDTO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;

import lombok.Data;

import java.util.Map;

@Data
public class ImportFileInfoFieldParamDTO {

    private Long dataSourceId;

    private Long entityId;

    /**
     * Has no initializer, so it is null until a setter fills it.
     */
    private Map<String, Integer> importFieldList;

    /**
     * Each new object gets its own empty cache bundle, so the getter returns non-null unless a
     * setter replaces it with null.
     */
    private ImportFieldLocalParamDTO importFieldLocalParamDTO = new ImportFieldLocalParamDTO();

    private Integer isImportTable;

    private Long organizationId;

    private String platCode;

    private String tableName;

    private FileInfoTablePO tempFileInfoTable;

    private String tokenId;

    private Long userId;
}
