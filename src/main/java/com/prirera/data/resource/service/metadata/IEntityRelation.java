package com.prirera.data.resource.service.metadata;

import com.prirera.data.center.entity.dto.resource.metadata.GetDataRangeUsageDTO;
import com.prirera.data.center.entity.vo.resource.metadata.DataRangeUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.EntityChildRelationsItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityRelationsVO;
import com.prirera.data.resource.entity.dto.metadata.EditEntityRelationsDTO;
import com.prirera.data.resource.entity.dto.metadata.GetDataItemUsageDTO;
import com.prirera.data.resource.entity.dto.metadata.GetRelationsDataDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateEntityRelationsDTO;
import com.prirera.data.resource.entity.vo.metadata.MetadataDataItemUsageVO;
import com.prirera.data.resource.entity.vo.metadata.MetadataEntityViewVO;
import com.prirera.data.resource.entity.vo.metadata.UseEntityRelationInfoVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

/**
 * Relations between metadata entities and the usage of data items and ranges. Most methods take an
 * Integer dynamicFlag and an authTable. getRelationsMapByDirectoryId instead takes its type as a
 * String.
 */
public interface IEntityRelation {

    /**
     * 获取数据对应关系博图【树状结构】
     *
     * @param directoryId
     * @param dynamicFlag
     * @param userId
     * @param type
     * @return
     */
    public ResultEntity<List> getRelationsMapByDirectoryId(Long directoryId, Integer dynamicFlag, String userId, String type);

    /**
     * 保存数据关联项
     * @param editEntityRelations
     * @return
     */
    public ResultEntity<Boolean> editEntityRelations(EditEntityRelationsDTO editEntityRelations, boolean changeSource);

    /**
     * 获取实体关联关系（分页）
     *
     * @param getRelationsDataDTO
     * @return
     */
    ResultEntity<Map> getRelationListByDirectoryId(GetRelationsDataDTO getRelationsDataDTO);

    /**
     * 获取实体关联关系组列表
     *
     * @param getRelationsDataDTO
     * @return
     */
    ResultEntity<Map> getRelationGroupListByDirectoryId(GetRelationsDataDTO getRelationsDataDTO);

    /**
     * 获取实体关联关系组详细信息
     *
     * @param directoryId
     * @param relationId
     * @param dynamicFlag
     * @param userId
     * @param authTable
     * @return
     */
    ResultEntity<Map> getEntityRelationGroupInfo(Long directoryId, Long relationId, Integer dynamicFlag, String userId, String authTable);

    /**
     * 获取关联关系实体树
     *
     * @param directoryId
     * @param userId
     * @param dynamicFlag
     * @param authTable
     * @return
     */
    ResultEntity<List<EntityChildRelationsItemVO>> getChildEntityRelationsByDirectoryId(Long directoryId, String userId, Integer dynamicFlag, String authTable);

    /**
     * 编辑实体关联
     *
     * @param updateEntityRelationsDTO
     * @return
     */
    ResultEntity<Boolean> updateEntityRelations(UpdateEntityRelationsDTO updateEntityRelationsDTO);

    /**
     * 检验关联关系
     *
     * @param relationId
     * @param userId
     * @param dynamicFlag
     * @Return ResultEntity<UseEntityRelationInfoVO>
     */
    ResultEntity<UseEntityRelationInfoVO> checkBeforeDelRelation(Long relationId, Long entityId, String userId, Integer dynamicFlag, String authTable);

    /**
     * 删除关联数据项
     *
     * @param entityRelationsId
     * @param userId
     * @param dynamicFlag
     * @return
     */
    ResultEntity<Boolean> delEntityRelation(Long entityRelationsId, String userId, Integer dynamicFlag);

    /**
     * 删除关联实体组
     *
     * @param entityRelationsGroupId
     * @param userId
     * @return
     */
    ResultEntity<Boolean> delEntityRelationGroup(Long entityRelationsGroupId, Long entityId, String userId, Integer dynamicFlag, String mduserToken);

    /**
     * 根据目录id获取关联关系信息（树虚接口）
     *
     * @param directoryId
     * @return
     */
    ResultEntity<List<MetadataEntityRelationsVO>> getEntityRelationsByPkEntityId(Long directoryId, String userId, Integer dynamicFlag, String authTable);

    /**
     * 直属下级去重
     *
     * @param directoryId
     * @return
     */
    ResultEntity<List<MetadataEntityViewVO>> getRelationsByDirectoryId(Long directoryId, String userId);

    /**
     * 数据项查看-数据项应用情况
     * @param getDataItemUsageDTO
     * @return
     */
    ResultEntity<List<MetadataDataItemUsageVO>> getDataItemUsageDetail(GetDataItemUsageDTO getDataItemUsageDTO, String userId, String authTable);

    /**
     * 查询父级实体id
     *
     * @param directoryId
     * @return
     */
    ResultEntity<List<String>> getParentDirectoryIds(Long directoryId, Integer type, String userId);

    /**
     * 根据目录id获取关联关系信息（信息项接口）
     * 获得该目录及其下级实体数据项应用
     * @param entityId
     * @return
     */
    ResultEntity<List<MetadataEntityRelationsVO>> getEntityRelationsByFkEntityId(Long entityId, String userId, Integer dynamicFlag, String authTable);

    /**
     * Range counterpart of getDataItemUsageDetail, taking the same user and authTable arguments.
     */
    ResultEntity<List<DataRangeUsageVO>> getDataRangeUsageDetail(GetDataRangeUsageDTO getDataRangeUsageDTO, String userId, String authTable);

    /**
     * 根据实体id获取所有下级实体的关联关系信息
     *
     * @param entityId
     * @return
     */
    ResultEntity<List<MetadataEntityRelationsVO>> getChildRelationsByEntityId(Long entityId, Integer dynamicFlag);

}
