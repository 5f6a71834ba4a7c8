/*
 * Declares lookups of directory tree tables matched by query conditions, and conversion of apply
 * entity and field info into metadata view objects. Both tree lookups take a
 * GetDirectoryTreeDataDTO plus a user id and return a raw Map inside ResultEntity, so callers must
 * read its keys by name. The two parse methods map the nested GetApplyEntityInfoVO types to
 * MetadataEntityVO and MetadataEntityInfoItemVO.
 */
package com.prirera.data.resource.service.metadata;

import com.prirera.data.center.entity.dto.resource.apply.GetApplyEntityInfoVO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.Map;

public interface IApplyService {
    /**
     * 根据数据源ID获取查询条件命中的指定目录树表
     *
     * @param getDirectoryTreeDataDTO
     * @param userId
     * @return
     */
    public ResultEntity<Map> getDirectoryTreeTable(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, String userId);

    /**
     * 实体信息转实体数据VO
     *
     * @param entity
     * @return
     */
    MetadataEntityVO parseMetadataEntity(GetApplyEntityInfoVO.EntityInfo entity);

    /**
     * 解析元数据字段VO
     *
     * @param fieldInfo
     * @return
     */
    MetadataEntityInfoItemVO parseEntityFieldInfo(GetApplyEntityInfoVO.FieldListInfo fieldInfo);

    /**
     * 游云根据文件查询命中的指定目录树表
     *
     * @param getDirectoryTreeDataDTO
     * @param userId
     * @return
     */
    ResultEntity<Map> getDirectoryTreeTableForRes(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, String userId);
}
