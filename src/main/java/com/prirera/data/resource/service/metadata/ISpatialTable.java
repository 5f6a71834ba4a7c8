package com.prirera.data.resource.service.metadata;

import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.resource.spatial.ImportSpatialTableDTO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;

/**
 * spatialtable表服务接口
 *
 */
public interface ISpatialTable {

    /**
     * 导入空间表
     * @param spatialTableInfo 导入空间表信息
     * @param tokenId 令牌
     * @return 树形数据
     */
    ResultEntity<List<DirectoryTreeVO>> importSpatialTable(List<ImportSpatialTableDTO> spatialTableInfo, String tokenId);

    /**
     * 根据实体ID查询实体属性信息信息项
     * @param entityId 实体ID
     * @param tokenId token
     * @param entityItemInfoSearchDTO 查询条件
     * @return 属性信息
     */
    ResultEntity<List<MetadataFieldVO>> getEntityInfoItemsByEntityIdAndQuery(String entityId, String tokenId, EntityItemInfoSearchDTO entityItemInfoSearchDTO);
}
