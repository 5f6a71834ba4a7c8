/*
 * Declares operations on relations between metadata entities. Methods that return ResultEntity
 * take a dataCenterId, mostly a userId too, and never an Integer type. Apart from
 * getMetadataInfoItemsForData/Res, which take only a search DTO, they come in pairs suffixed
 * ForResources and ForMetadata or ForData. The remaining methods return plain lists, counts or VOs
 * and take an Integer type plus a datacenterId. Relations are addressed by a pk/fk entity id pair,
 * by a relation id, by an info item id, or by an entity id and optional parameter maps.
 */
package com.prirera.data.resource.service.metadata;

import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.vo.resource.metadata.EntityChildRelationsItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.InfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityRelationsVO;
import com.prirera.data.resource.entity.dto.metadata.EditEntityRelationsDTO;
import com.prirera.data.resource.entity.dto.metadata.GetRelationsDataDTO;
import com.prirera.data.resource.entity.dto.metadata.MetaEntityRelationsDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateEntityRelationsDTO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.entity.vo.metadata.UseEntityRelationInfoVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

/**
 * Within every ForResources/ForMetadata or ForData pair the parameter lists are identical, so the
 * side is chosen by method name and not by an argument.
 */
public interface IResAndDataEntityRelation {

    /**
     * The payload is a raw List, so its element type is not checked at compile time and callers
     * must cast elements themselves.
     */
    ResultEntity<List> getRelationsMapByDirectoryIdForMetadata(Long directoryId, String dataCenterId, String userId);

    ResultEntity<List> getRelationsMapByDirectoryIdForResources(Long directoryId, String dataCenterId, String userId);

    /**
     * The suffix reads ForForMetadata on the metadata side; callers must use that exact name.
     */
    ResultEntity<List<MetadataEntityRelationsVO>> getEntityRelationsByPkEntityIdForResources(Long entityId, String dataCenterId, String userId);

    ResultEntity<List<MetadataEntityRelationsVO>> getEntityRelationsByPkEntityIdForForMetadata(Long entityId, String dataCenterId, String userId);

    ResultEntity<List<EntityChildRelationsItemVO>> getChildEntityRelationsByDirectoryIdForResources(Long entityId, String dataCenterId, String userId);

    ResultEntity<List<EntityChildRelationsItemVO>> getChildEntityRelationsByDirectoryIdForMetadata(Long entityId, String dataCenterId, String userId);

    /**
     * A relation group is addressed by the pk/fk entity id pair, not by a relation id.
     * checkBeforeDelRelationForResources and checkBeforeDelRelationForData take the same pair and
     * return a UseEntityRelationInfoVO.
     */
    ResultEntity<Boolean> delEntityRelationGroupForResources(Long pkEntityId, Long fkEntityId, String dataCenterId, String userId);

    ResultEntity<Boolean> delEntityRelationGroupForMetadata(Long pkEntityId, Long fkEntityId, String dataCenterId, String userId);

    /**
     * The payload is a raw Map, so key and value types are unchecked and callers must cast what
     * they read.
     */
    ResultEntity<Map> getRelationListByDirectoryIdForMetadata(GetRelationsDataDTO param, String datacenterId);

    ResultEntity<Map> getRelationListByDirectoryIdForResources(GetRelationsDataDTO param, String datacenterId);

    ResultEntity<Map> getRelationGroupListByDirectoryIdForResources(GetRelationsDataDTO param, String datacenterId);

    /**
     * The suffix reads FoMetadata; that exact spelling is the name callers must use.
     */
    ResultEntity<Map> getRelationGroupListByDirectoryIdFoMetadata(GetRelationsDataDTO param, String datacenterId);

    ResultEntity<List<MetadataEntityRelationsVO>> getEntityRelationsByFkEntityIdForResources(Long entityId, String dataCenterId, String userId);

    ResultEntity<List<MetadataEntityRelationsVO>> getEntityRelationsByFkEntityIdForData(Long entityId, String dataCenterId, String userId);

    /**
     * Takes the same pk/fk pair as the group delete but returns a raw Map instead of a Boolean.
     */
    ResultEntity<Map> getEntityRelationGroupInfoForResources(Long pkEntityId, Long fkEntityId, String dataCenterId, String userId);

    ResultEntity<Map> getEntityRelationGroupInfoForData(Long pkEntityId, Long fkEntityId, String dataCenterId, String userId);

    ResultEntity<UseEntityRelationInfoVO> checkBeforeDelRelationForResources(Long pkEntityId, Long fkEntityId, String dataCenterId, String userId);

    ResultEntity<UseEntityRelationInfoVO> checkBeforeDelRelationForData(Long pkEntityId, Long fkEntityId, String dataCenterId, String userId);

    /**
     * Passes a boolean isnew flag alongside the DTO; the update pair below takes a different DTO
     * type and no such flag.
     */
    ResultEntity<Boolean> editEntityRelationsForResources(EditEntityRelationsDTO param, boolean isnew, String datacenterId);

    ResultEntity<Boolean> editEntityRelationsForData(EditEntityRelationsDTO param, boolean isnew, String datacenterId);

    ResultEntity<Boolean> updateEntityRelationsForResources(UpdateEntityRelationsDTO param, String datacenterId);

    ResultEntity<Boolean> updateEntityRelationsForData(UpdateEntityRelationsDTO param, String datacenterId);

    /**
     * No datacenter or user argument is passed here, so the search DTO is the only input the
     * implementation receives.
     */
    ResultEntity<List<InfoItemVO>> getMetadataInfoItemsForData(EntityItemInfoSearchDTO search);

    /**
     * Shares its signature with getMetadataInfoItemsForData; the ForRes suffix is shorter than the
     * ForResources used elsewhere.
     */
    ResultEntity<List<InfoItemVO>> getMetadataInfoItemsForRes(EntityItemInfoSearchDTO search);

    /**
     * 根据实体Id获取子关系列表
     *
     * @param entityId
     * @param type
     * @param datacenterId
     * @return
     */
    List<MetaEntityRelationsVO> getChildRelationsByEntityId(Long entityId, Integer type, String datacenterId);

    /**
     * 条件查询关系列表（参数集合方式）
     *
     * @param parmMap
     * @param type
     * @param datacenterId
     * @return
     */
    List<MetaEntityRelationsVO> getRelationsByEntityId(Map<String, Object> parmMap, Integer type, String datacenterId);

    /**
     * 根据实体Id获取子关系数量
     *
     * @param entityId
     * @param type
     * @param datacenterId
     * @return
     */
    Integer getRelationsCountByEntityId(Long entityId, Integer type, String datacenterId);

    /**
     * 根据实体ID获取父关系列表
     *
     * @param entityId
     * @param type
     * @param datacenterId
     * @return
     */
    List<MetaEntityRelationsVO> getParentRelationsByEntityId(Long entityId, Integer type, String datacenterId);

    /**
     * 新增实体关联关系
     *
     * @param param
     * @param type
     * @param datacenterId
     * @return
     */
    int addMetadataEntityRelations(MetaEntityRelationsDTO param, Integer type, String datacenterId);

    /**
     * 根据关系Id获取关系信息
     *
     * @param id
     * @param type
     * @param datacenterId
     * @return
     */
    MetaEntityRelationsVO getEntityRelationById(Long id, Integer type, String datacenterId);

    /**
     * 单个删除实体关联关系
     *
     * @param id
     * @param type
     * @param datacenterId
     * @return
     */
    int deleteMetadataEntityRelationsByRelationId(Long id, Integer type, String datacenterId);

    /**
     * 批量删除实体关联关系
     *
     * @param ids
     * @param type
     * @param datacenterId
     * @return
     */
    int deleteMetadataEntityRelationsByIds(List<Long> ids, Integer type, String datacenterId);

    /**
     * 修改实体关联关系
     *
     * @param param
     * @param type
     * @param datacenterId
     * @return
     */
    int updateMetadataEntityRelations(MetaEntityRelationsDTO param, Integer type, String datacenterId);


    /**
     * Takes a single relation id and returns a list of relation VOs.
     */
    List<MetaEntityRelationsVO> getRelationReferenceChain(Long relationId, Integer type, String datacenterId);

    /**
     * The result is a list of raw Map values, so each row's keys and value types are unchecked at
     * compile time.
     */
    List<Map> getUseRelationInterfaceInfo(Long pkEntityId, Long fkEntityId, Integer type, String datacenterId);

    /**
     * Returns only relation ids; getEntityRelationById can then fetch each relation in turn.
     */
    List<Long>  getAllRelationIdsByInfoItemId(Long infoItemId, Integer type, String datacenterId);

    /**
     * Uses the same pk/fk addressing as deleteRelationsByPkAndFkEntityId below, which lets a
     * caller read the rows for a pair before removing them.
     */
    List<MetaEntityRelationsVO> getAllRelationsByPkAndFkEntityId(Long pkEntityId, Long fkEntityId, Integer type, String datacenterId);

    List<MetaEntityRelationsVO> getRelationsByFkEntityId(Long fkEntityId, Integer type, String datacenterId);

    /**
     * Returns a primitive int rather than the relation rows.
     */
    int deleteRelationsByPkAndFkEntityId(Long pkEntityId, Long fkEntityId, Integer type, String datacenterId);

    /**
     * Criteria come in an untyped Map<String, Object>, as in getRelationsByEntityId, so map keys
     * must match what the implementation reads.
     */
    List<MetaEntityRelationsVO> getRelationGroupListByEntityId(Map<String, Object> parmMap, Integer type, String datacenterId);

    /**
     * Returns a primitive int, while getRelationsCountByEntityId returns a boxed Integer that may
     * be null when unboxed.
     */
    int getRelationGroupCountByEntityId(Long entityId, Integer type, String datacenterId);

    /**
     * Takes only the entity id and datacenterId, with no userId, unlike most of the other
     * ResultEntity methods here.
     */
    ResultEntity<List<MetadataEntityRelationsVO>> getChildRelationsByEntityIdForResources(Long entityId, String datacenterId);

    ResultEntity<List<MetadataEntityRelationsVO>> getChildRelationsByEntityIdForForMetadata(Long entityId, String datacenterId);

    /**
     * Takes no entity id, only type and datacenterId, so the returned ids are not narrowed to one
     * entity.
     */
    List<Long> getChildTableEntityIds(Integer type, String datacenterId);


}
