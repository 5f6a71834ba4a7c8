/*
 * Working state for checking one standard entity import: source and target entity records,
 * database columns, import field list, a structure provider, and result fields for success, sync
 * state and failure reason. @Data makes equals, hashCode and toString walk every field, including
 * the provider and both entity objects.
 */
package com.prirera.data.resource.entity.dto.metadata;

import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.vo.metadata.ImportFieldVO;
import com.prirera.dcbase.databasestruct.DataStructProvider;

import lombok.Data;

import java.util.List;

@Data
public class ImportCheckStandardEntityDTO {

    private List<DBColumnDTO> columnList;

    private DataStructProvider dataStructProvider;

    private List<ImportFieldVO> fields;

    /**
     * Stays null until a failure reason is set.
     */
    private String importFailReason;

    private Integer isImportSuccess;

    private Integer isSynchronized;

    private ResAndDataEntityDTO sourceResAndDataEntity;

    private ResAndDataEntityDTO targetResAndDataEntity;
}
