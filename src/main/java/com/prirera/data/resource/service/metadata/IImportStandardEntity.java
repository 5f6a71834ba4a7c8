/*
 * Declares the steps of importing standard entities: fetch a standard directory tree, list the
 * entities and info items linked to a standard directory, then import a batch of
 * ImportStandardEntityDTO with an isNew flag, userId and table name. Each step takes its own DTO
 * or list and returns a ResultEntity. The signatures let the tree result feed the entity query and
 * that selection feed the import, but nothing here enforces that order.
 */
package com.prirera.data.resource.service.metadata;

import com.prirera.data.resource.entity.dto.metadata.GetImportDirectoryTreeDTO;
import com.prirera.data.resource.entity.dto.metadata.GetImportEntitiesAndFieldsDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportStandardEntityDTO;
import com.prirera.data.resource.entity.vo.metadata.GetImportDirectoryTreeVO;
import com.prirera.data.resource.entity.vo.metadata.GetImportEntitiesAndFieldsVO;
import com.prirera.data.resource.entity.vo.metadata.ImportStandardEntitiesVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;

public interface IImportStandardEntity {

    /**
     * 获取导入标准实体 目录树
     *
     * @param getImportDirectoryTreeDTO
     * @return
     */
    ResultEntity<List<GetImportDirectoryTreeVO>> getImportStandardDirectoryTree(GetImportDirectoryTreeDTO getImportDirectoryTreeDTO);

    /**
     * 获取标准目录下关联的实体及其信息项列表
     *
     * @param getImportEntitiesAndFieldsDTO
     * @return
     */
    ResultEntity<List<GetImportEntitiesAndFieldsVO>> getImportStandardEntitiesAndFields(GetImportEntitiesAndFieldsDTO getImportEntitiesAndFieldsDTO);

    /**
     * 实体关联标准
     * @param importStandardEntitiesDTOS
     * @param isNew
     * @param tableName
     * @return
     */
    ResultEntity<ImportStandardEntitiesVO> importStandardEntities(List<ImportStandardEntityDTO> importStandardEntitiesDTOS, Integer isNew, String userId, String tableName);

}
