/*
 * Gathers the inputs of one info item import: source, directory, entity and info item ids, schema
 * and table names, a String-to-Integer field map, a temporary directory record, flags and context
 * ids. Its cache bundle is created with the object, like the one in ImportFileInfoFieldParamDTO.
 */
package com.prirera.data.resource.entity.dto.metadata;

import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;

import lombok.Data;

import java.util.Map;

@Data
public class ImportInfoItemParamDTO {

    private Long dataSourceId;

    private Long directoryId;

    private Long entityId;

    private Map<String, Integer> importFieldList;

    /**
     * Fresh per object, so the getter returns non-null unless a setter puts null in.
     */
    private ImportFieldLocalParamDTO importInfoItemLocalParamDTO = new ImportFieldLocalParamDTO();

    private Integer importType;

    private Long infoItemId;

    private Integer isImportTable;

    private Integer isResources;

    private Long organizationId;

    private String platCode;

    private String schemaName;

    private String tableName;

    private MetadataDirectoryPO tempDirectory;

    private String tokenId;

    private Long userId;
}
