/*
 * Routes entity-relation requests for two catalog categories, resources (RES) and data elements
 * (DATA), to per-platform backends that ServiceUtil picks by platCode. The public ResultEntity
 * methods come in RES/DATA pairs. Each pair fixes the category, either as an argument or by
 * writing it into the caller's DTO, and hands off to an IEntityRelation or IInfoItem manager. The
 * plain-return methods take the category as an Integer. They send RES to the resources DAO and
 * every other value, null included, to the metadata DAO. They turn the DAO's POs into
 * MetaEntityRelationsVO lists through two private copy helpers.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.vo.resource.metadata.EntityChildRelationsItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.InfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityRelationsVO;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.dao.resources.IResourcesDao;
import com.prirera.data.resource.entity.dto.metadata.EditEntityRelationsDTO;
import com.prirera.data.resource.entity.dto.metadata.GetRelationsDataDTO;
import com.prirera.data.resource.entity.dto.metadata.MetaEntityRelationsDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateEntityRelationsDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityRelationsPO;
import com.prirera.data.resource.entity.po.resources.ResEntityRelationsPO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.entity.vo.metadata.UseEntityRelationInfoVO;
import com.prirera.data.resource.service.metadata.IEntityRelation;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean with no instance fields; each method asks ServiceUtil for its manager or DAO
 * on every call, using the platCode it was given, so no state is shared between calls.
 */
@Service
public class IResAndDataEntityRelationImpl implements IResAndDataEntityRelation {

    /**
     * 获取目录下的所有数据实体关系（无子表）
     * @param directoryId
     * @return ResultEntity<List>
     */
    @Override
    public ResultEntity<List> getRelationsMapByDirectoryIdForMetadata(Long directoryId, String platCode, String tokenId) {
        // Passes DATA as the category between directoryId and platCode, matching the manager's
        // parameter order; the result is the manager's ResultEntity unchanged, with no wrapping or
        // error handling here.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getRelationsMapByDirectoryId(directoryId, DCConst.DataResourceCategory.DATA, platCode, tokenId);
    }

    /**
     * 获取目录下的所有数据实体关系（无子表）
     * @param directoryId
     * @return ResultEntity<List>
     */
    @Override
    public ResultEntity<List> getRelationsMapByDirectoryIdForResources(Long directoryId,String platCode, String tokenId) {
        // Same call as the metadata variant, with RES in the category slot; these two methods
        // differ in nothing else.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getRelationsMapByDirectoryId(directoryId, DCConst.DataResourceCategory.RES, platCode, tokenId);
    }


    /**
     * 根据实体获取关系(资源)
     * @param pkEntityId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataEntityRelationsVO>> getEntityRelationsByPkEntityIdForResources(Long pkEntityId, String tokenId, String platCode) {
        // The manager expects tokenId before the category and platCode last, so RES is inserted
        // between them; pkEntityId is the parent-side entity of the relations looked up.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getEntityRelationsByPkEntityId(pkEntityId, tokenId, DCConst.DataResourceCategory.RES, platCode);
    }

    /**
     * 根据实体获取关系(数据元)
     * @param pkEntityId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataEntityRelationsVO>> getEntityRelationsByPkEntityIdForForMetadata(Long pkEntityId,String tokenId, String platCode) {
        // Mirror of the resources lookup with DATA as category; argument order to the manager is
        // pkEntityId, tokenId, category, platCode.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getEntityRelationsByPkEntityId(pkEntityId, tokenId, DCConst.DataResourceCategory.DATA, platCode);
    }

    /**
     * 递归获取所有子表关系(资源)
     * @param directoryId
     * @return
     */
    @Override
    public ResultEntity<List<EntityChildRelationsItemVO>> getChildEntityRelationsByDirectoryIdForResources(Long directoryId, String tokenId, String platCode) {
        // Category goes third, after tokenId; whatever walking of the child tables the manager
        // does happens there, and this method adds nothing to its result.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getChildEntityRelationsByDirectoryId(directoryId, tokenId, DCConst.DataResourceCategory.RES, platCode);
    }

    /**
     * 递归获取所有子表关系(数据元)
     * @param directoryId
     * @return
     */
    @Override
    public ResultEntity<List<EntityChildRelationsItemVO>> getChildEntityRelationsByDirectoryIdForMetadata(Long directoryId,String tokenId, String platCode) {
        // DATA counterpart of the child-relation lookup; same argument order, only the category
        // constant differs.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getChildEntityRelationsByDirectoryId(directoryId, tokenId, DCConst.DataResourceCategory.DATA, platCode);
    }

    /**
     * 删除主子关系组(资源)
     * @param pkEntityId 主实体ID
     * @param fkEntityId 子实体ID
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Boolean> delEntityRelationGroupForResources(Long pkEntityId, Long fkEntityId, String tokenId, String platCode) {
        // pkEntityId is the parent and fkEntityId the child of the group to remove; the Boolean
        // outcome comes straight from the manager with the RES category attached.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).delEntityRelationGroup(pkEntityId, fkEntityId, tokenId, DCConst.DataResourceCategory.RES, platCode);
    }

    /**
     * 删除主子关系组(数据元)
     * @param pkEntityId 主实体ID
     * @param fkEntityId 子实体ID
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Boolean> delEntityRelationGroupForMetadata(Long pkEntityId, Long fkEntityId, String tokenId, String platCode) {
        // DATA counterpart of the group delete; checkBeforeDelRelationForData is the matching
        // pre-delete check for this category.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).delEntityRelationGroup(pkEntityId, fkEntityId,  tokenId, DCConst.DataResourceCategory.DATA, platCode);
    }

    /**
     *	获取数据实体关系展示列表(树形图展示)(数据元)
     * @param getRelationsDataDTO
     * @return
     */
    @Override
    public ResultEntity<Map> getRelationListByDirectoryIdForMetadata(GetRelationsDataDTO getRelationsDataDTO,String platCode) {
        // The manager call takes only the DTO, so the category has to travel inside it; this
        // writes DATA into the caller's object in place, and a caller that reuses the same DTO for
        // the RES variant will find the value overwritten. platCode only picks the manager and is
        // not put into the DTO.
        getRelationsDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getRelationListByDirectoryId(getRelationsDataDTO);
    }

    /**
     *	获取数据实体关系展示列表(树形图展示)(资源)
     * @param getRelationsDataDTO
     * @return
     */
    @Override
    public ResultEntity<Map> getRelationListByDirectoryIdForResources(GetRelationsDataDTO getRelationsDataDTO, String platCode) {
        // Overwrites any category already set in the DTO with RES before delegating; the DTO is
        // the caller's own object, not a copy.
        getRelationsDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getRelationListByDirectoryId(getRelationsDataDTO);
    }

    /**
     *	初始化主表子表关系分组（资源）
     * @param getRelationsDataDTO
     * @return
     */
    @Override
    public ResultEntity<Map> getRelationGroupListByDirectoryIdForResources(GetRelationsDataDTO getRelationsDataDTO, String platCode) {
        // Same in-place category stamping as the list methods, here feeding the manager's group
        // listing instead of the tree listing.
        getRelationsDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getRelationGroupListByDirectoryId(getRelationsDataDTO);
    }

    /**
     *	初始化主表子表关系分组（数据元）
     * @param getRelationsDataDTO
     * @return
     */
    @Override
    public ResultEntity<Map> getRelationGroupListByDirectoryIdFoMetadata(GetRelationsDataDTO getRelationsDataDTO, String platCode) {
        // Stamps DATA into the DTO; the manager receives no platCode, so the DTO must already
        // carry anything else the lookup needs.
        getRelationsDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getRelationGroupListByDirectoryId(getRelationsDataDTO);
    }

    /**
     *	获取子表的关系（资源）
     * @param fkEntityId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataEntityRelationsVO>> getEntityRelationsByFkEntityIdForResources(Long fkEntityId,String tokenId, String platCode) {
        // fkEntityId is the child side, so this returns the relations in which the entity appears
        // as child; category RES is inserted before platCode.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getEntityRelationsByFkEntityId(fkEntityId, tokenId, DCConst.DataResourceCategory.RES, platCode);
    }

    /**
     *	获取子表的关系（数据元）
     * @param fkEntityId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataEntityRelationsVO>> getEntityRelationsByFkEntityIdForData(Long fkEntityId, String tokenId, String platCode) {
        // DATA counterpart of the child-side lookup, same argument order as the resources variant.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getEntityRelationsByFkEntityId(fkEntityId, tokenId, DCConst.DataResourceCategory.DATA, platCode);
    }

    /**
     *	获取关系分组信息（资源）
     * @param pkEntityId
     * @param fkEntityId
     * @return
     */
    @Override
    public ResultEntity<Map> getEntityRelationGroupInfoForResources(Long pkEntityId, Long fkEntityId, String platCode, String tokenId) {
        // This method receives platCode before tokenId, but the manager takes the category, then
        // tokenId, then platCode, so the last two are passed in reverse order of this method's own
        // parameters.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getEntityRelationGroupInfo(pkEntityId, fkEntityId, DCConst.DataResourceCategory.RES, tokenId, platCode);
    }

    /**
     *	获取关系分组信息（数据元）
     * @param pkEntityId
     * @param fkEntityId
     * @return
     */
    @Override
    public ResultEntity<Map> getEntityRelationGroupInfoForData(Long pkEntityId, Long fkEntityId, String platCode, String tokenId) {
        // Same reordering as the resources variant: DATA, then tokenId, then platCode.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).getEntityRelationGroupInfo(pkEntityId, fkEntityId, DCConst.DataResourceCategory.DATA, tokenId,platCode);
    }

    /**
     *	在删除关系前检测关系或关系组是否已被使用（资源）
     * @param pkEntityId
     * @param fkEntityId
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<UseEntityRelationInfoVO> checkBeforeDelRelationForResources(Long pkEntityId, Long fkEntityId, String tokenId, String platCode) {
        // Returns the manager's UseEntityRelationInfoVO describing use of the pk/fk relation or
        // group, for callers to consult before delRelationGroupForResources; this method performs
        // no delete itself.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).checkBeforeDelRelation(pkEntityId, fkEntityId, tokenId, DCConst.DataResourceCategory.RES, platCode);
    }

    /**
     *	在删除关系前检测关系或关系组是否已被使用（数据元）
     * @param pkEntityId
     * @param fkEntityId
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<UseEntityRelationInfoVO> checkBeforeDelRelationForData(Long pkEntityId, Long fkEntityId, String tokenId, String platCode) {
        // DATA counterpart of the pre-delete check; argument order pk, fk, tokenId, category,
        // platCode matches the delete method.
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).checkBeforeDelRelation(pkEntityId, fkEntityId, tokenId, DCConst.DataResourceCategory.DATA, platCode);
    }

    /**
     *	新增、修改实体关系组（资源）
     * @param editEntityRelationsDTO
     * @param isAdd true新增 false修改
     * @return
     */
    @Override
    public ResultEntity<Boolean> editEntityRelationsForResources(EditEntityRelationsDTO editEntityRelationsDTO, boolean isAdd,String platCode) {
        // isAdd is passed through untouched: true asks the manager to create the relation group,
        // false to modify it. The category is written into the caller's DTO first, as in the list
        // methods.
        editEntityRelationsDTO.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).editEntityRelations(editEntityRelationsDTO, isAdd);
    }

    /**
     *	新增、修改实体关系组（数据元）
     * @param editEntityRelationsDTO
     * @param isAdd true新增 false修改
     * @return
     */
    @Override
    public ResultEntity<Boolean> editEntityRelationsForData(EditEntityRelationsDTO editEntityRelationsDTO, boolean isAdd, String platCode) {
        // DATA counterpart of the group edit; the DTO is stamped in place before delegating.
        editEntityRelationsDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).editEntityRelations(editEntityRelationsDTO, isAdd);
    }

    /**
     * 更新实体关系（资源）
     * @param updateEntityRelationsDTO
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<Boolean> updateEntityRelationsForResources(UpdateEntityRelationsDTO updateEntityRelationsDTO, String platCode) {
        // Category goes into the DTO because the manager's update takes the DTO alone.
        updateEntityRelationsDTO.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).updateEntityRelations(updateEntityRelationsDTO);
    }

    /**
     * 更新实体关系（数据元）
     * @param updateEntityRelationsDTO
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<Boolean> updateEntityRelationsForData(UpdateEntityRelationsDTO updateEntityRelationsDTO, String platCode) {
        // DATA counterpart of the relation update, with the same in-place stamping of the caller's
        // DTO.
        updateEntityRelationsDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        return ServiceUtil.getEntityRelationManager(platCode, IEntityRelation.class).updateEntityRelations(updateEntityRelationsDTO);
    }


    /**
     * 获取某个实体下所有数据元或资源编目信息项
     * @param entityItemInfoSearchDTO
     * @return
     */
    @Override
    public ResultEntity<List<InfoItemVO>> getMetadataInfoItemsForData(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        // Unlike the relation methods, this uses the IInfoItem manager and reads platCode from the
        // DTO itself rather than from a parameter; the category is written into the DTO's
        // isResources field.
        entityItemInfoSearchDTO.setIsResources(DCConst.DataResourceCategory.DATA);
        return ServiceUtil.getInfoItemManager(entityItemInfoSearchDTO.getPlatCode(), IInfoItem.class).getMetadataInfoItems(entityItemInfoSearchDTO);
    }

    /**
     * 获取某个实体下所有数据元或资源编目信息项
     * @param entityItemInfoSearchDTO
     * @return
     */
    @Override
    public ResultEntity<List<InfoItemVO>> getMetadataInfoItemsForRes(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        // RES counterpart: the same DTO field receives RES, and the manager is again chosen by the
        // DTO's own platCode.
        entityItemInfoSearchDTO.setIsResources(DCConst.DataResourceCategory.RES);
        return ServiceUtil.getInfoItemManager(entityItemInfoSearchDTO.getPlatCode(), IInfoItem.class).getMetadataInfoItems(entityItemInfoSearchDTO);
    }


    /**
     * 将po的resTometa解析为vo
     * @param metaResEntityRelationsList
     * @param metaEntityRelationsList
     * @return
     */
    private List<MetaEntityRelationsVO> parseResToMetaEntityRelationsList(List<ResEntityRelationsPO> metaResEntityRelationsList, List<MetaEntityRelationsVO> metaEntityRelationsList){
        // CollectionUtils.isEmpty is true for both null and an empty list, so a DAO that returns
        // either leaves the target list untouched rather than throwing.
        if(!CollectionUtils.isEmpty(metaResEntityRelationsList)){
            for (ResEntityRelationsPO resEntityRelationsPO : metaResEntityRelationsList) {
                MetaEntityRelationsVO metaEntityRelationsVO = new MetaEntityRelationsVO();
                // Spring copies each readable PO property to a writable VO property of the same
                // name and assignable type; PO properties without a VO match are dropped. For
                // example, three POs in give three VOs appended in the DAO's order.
                BeanUtils.copyProperties(resEntityRelationsPO, metaEntityRelationsVO);
                metaEntityRelationsList.add(metaEntityRelationsVO);
            }
        }
        // Returns the same list object it was given, now extended; callers in this class ignore
        // the return value and keep using their own reference.
        return metaEntityRelationsList;
    }

    /**
     * 将po的metaTometa解析为vo
     * @param metadataEntityRelationsList
     * @param metaEntityRelationsList
     * @return
     */
    private List<MetaEntityRelationsVO> parseDataToMetaEntityRelationsList(List<MetadataEntityRelationsPO> metadataEntityRelationsList, List<MetaEntityRelationsVO> metaEntityRelationsList){
        // Same null-or-empty guard as the resources helper; this one accepts the metadata PO type,
        // so the two helpers differ only in input type.
        if(!CollectionUtils.isEmpty(metadataEntityRelationsList)){
            for (MetadataEntityRelationsPO metadataEntityRelationsPO : metadataEntityRelationsList) {
                MetaEntityRelationsVO metaEntityRelationsVO = new MetaEntityRelationsVO();
                BeanUtils.copyProperties(metadataEntityRelationsPO, metaEntityRelationsVO);
                metaEntityRelationsList.add(metaEntityRelationsVO);
            }
        }
        // The target list is mutated and returned; entries already in it are kept ahead of the new
        // ones.
        return metaEntityRelationsList;
    }

    /**
     * 根据主表实体ID递归获取该主表的所有直系子表关系
     * @param pkEntityId
     * @return List<MetaEntityRelationsVO>
     */
    @Override
    public List<MetaEntityRelationsVO> getChildRelationsByEntityId(Long pkEntityId, Integer dataResourceCategory, String platCode) {
        // Starts empty so the method returns an empty list, never null, when the DAO finds
        // nothing.
        List<MetaEntityRelationsVO> metaEntityRelationsList = new ArrayList<>();
        // The constant is the receiver of equals, so a null category does not throw and instead
        // falls through to the metadata branch.
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            List<ResEntityRelationsPO> metaResEntityRelationsList = ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getResChildRelationsByEntityId(pkEntityId);
            parseResToMetaEntityRelationsList(metaResEntityRelationsList, metaEntityRelationsList);
        } else {
            // Any category other than RES lands here, so an unexpected value is treated as DATA
            // rather than rejected.
            List<MetadataEntityRelationsPO> metadataEntityRelationsList = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getChildRelationsByEntityId(pkEntityId);
            parseDataToMetaEntityRelationsList(metadataEntityRelationsList, metaEntityRelationsList);
        }
        return metaEntityRelationsList;
    }

    /**
     * 根据实体ID获取关系
     * @param param
     * @return List<MetaEntityRelationsVO>
     */
    @Override
    public List<MetaEntityRelationsVO> getRelationsByEntityId(Map<String, Object> param, Integer dataResourceCategory, String platCode) {
        // The param map is handed to the DAO unchanged; which keys it must hold is decided by the
        // DAO query, not here.
        List<MetaEntityRelationsVO> metaEntityRelationsList = new ArrayList<>();
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            List<ResEntityRelationsPO> metaResEntityRelationsList = ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getResRelationsByEntityId(param);
            parseResToMetaEntityRelationsList(metaResEntityRelationsList, metaEntityRelationsList);
        } else {
            List<MetadataEntityRelationsPO> metadataEntityRelationsList = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getRelationsByEntityId(param);
            parseDataToMetaEntityRelationsList(metadataEntityRelationsList, metaEntityRelationsList);
        }
        return metaEntityRelationsList;
    }

    /**
     * 根据实体ID获取关系数量
     * @param entityId
     * @return Integer
     */
    @Override
    public Integer getRelationsCountByEntityId(Long entityId, Integer dataResourceCategory, String platCode) {
        // Returns the DAO's count as it is; no null-to-zero conversion is done, so a null from the
        // DAO reaches the caller as null.
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getResRelationsCountByEntityId(entityId);
        } else {
            return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getRelationsCountByEntityId(entityId);
        }
    }

    /**
     * 根据子表实体ID获取其父表实体
     * @param fkEntityId
     * @return List<MetaEntityRelationsVO>
     */
    @Override
    public List<MetaEntityRelationsVO> getParentRelationsByEntityId(Long fkEntityId, Integer dataResourceCategory, String platCode) {
        // fkEntityId is the child side; the DAO returns the relations pointing to its parents,
        // converted to VOs in the same way as the child lookup.
        List<MetaEntityRelationsVO> metaEntityRelationsList = new ArrayList<>();
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            List<ResEntityRelationsPO> metaResEntityRelationsList = ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getResParentRelationsByEntityId(fkEntityId);
            parseResToMetaEntityRelationsList(metaResEntityRelationsList, metaEntityRelationsList);
        } else {
            List<MetadataEntityRelationsPO> metadataEntityRelationsList = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getParentRelationsByEntityId(fkEntityId);
            parseDataToMetaEntityRelationsList(metadataEntityRelationsList, metaEntityRelationsList);
        }
        return metaEntityRelationsList;
    }

    /**
     * 新增实体关系
     * @param relation
     * @param dataResourceCategory
     * @param platCode
     * @return
     */
    @Override
    public int addMetadataEntityRelations(MetaEntityRelationsDTO relation, Integer dataResourceCategory ,String platCode){
        // Both branches return 0 when relation is null, without calling a DAO; otherwise the
        // result is the DAO's int.
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            ResEntityRelationsPO resEntityRelationsPO = new ResEntityRelationsPO();
            // The null check has to come before copyProperties, since Spring's copyProperties
            // rejects a null source with IllegalArgumentException.
            if(relation != null){
                BeanUtils.copyProperties(relation, resEntityRelationsPO);
                return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).addResMetadataEntityRelations(resEntityRelationsPO);
            }
        } else {
            MetadataEntityRelationsPO metadataEntityRelationsPO = new MetadataEntityRelationsPO();
            if(relation != null){
                BeanUtils.copyProperties(relation, metadataEntityRelationsPO);
                return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).addMetadataEntityRelations(metadataEntityRelationsPO);
            }
        }

        // Reached only for a null relation, so 0 here means nothing was inserted rather than a DAO
        // result.
        return 0;
    }


    /**
     * 根据主键获取关系
     * @param relationId
     * @return
     */
    @Override
    public MetaEntityRelationsVO getEntityRelationById(Long relationId, Integer dataResourceCategory,String platCode) {
        // Stays null unless a PO is found, so callers must handle a null return for an unknown
        // relationId in either category.
        MetaEntityRelationsVO metaEntityRelationsVO = null;
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            ResEntityRelationsPO resEntityRelationsPO = ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getResEntityRelationById(relationId);
            // A VO is built only for a found row; a missing relation never yields an empty VO.
            if(resEntityRelationsPO != null){
                metaEntityRelationsVO = new MetaEntityRelationsVO();
                BeanUtils.copyProperties(resEntityRelationsPO, metaEntityRelationsVO);
            }
        } else {
            MetadataEntityRelationsPO metadataEntityRelationsPO = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getEntityRelationById(relationId);
            if(metadataEntityRelationsPO != null){
                metaEntityRelationsVO = new MetaEntityRelationsVO();
                BeanUtils.copyProperties(metadataEntityRelationsPO, metaEntityRelationsVO);
            }
        }
        // Either a fully copied VO or null; the two branches build the same VO type, so callers
        // need not know which store it came from.
        return metaEntityRelationsVO;
    }

    /**
     * 根据关系ID删除关系
     * @param relationId
     * @return int
     */
    @Override
    public int deleteMetadataEntityRelationsByRelationId(Long relationId, Integer dataResourceCategory, String platCode){
        // The int is the DAO's result, passed back without checking whether any row was removed.
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).deleteResMetadataEntityRelationsByRelationId(relationId);
        } else {
            return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).deleteMetadataEntityRelationsByRelationId(relationId);
        }
    }

    /**
     * 批量删除关系
     * @param ids
     * @return int
     */
    @Override
    public int deleteMetadataEntityRelationsByIds(List<Long> ids, Integer dataResourceCategory, String platCode){
        // The id list goes to the DAO unchanged; how it treats an empty or null list is up to that
        // DAO.
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).deleteResMetadataEntityRelationsByIds(ids);
        } else {
            return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).deleteMetadataEntityRelationsByIds(ids);
        }
    }

    /**
     * 更新关系信息
     * @param updateRelation
     * @return int
     */
    @Override
    public int updateMetadataEntityRelations(MetaEntityRelationsDTO updateRelation, Integer dataResourceCategory, String platCode){
        // Unlike the add path there is no null check, so updateRelation must be non-null or
        // copyProperties throws IllegalArgumentException.
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            ResEntityRelationsPO resEntityRelationsPO = new ResEntityRelationsPO();
            // Builds a fresh PO from the DTO, so only properties with matching names and types
            // reach the update.
            BeanUtils.copyProperties(updateRelation, resEntityRelationsPO);
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).updateResMetadataEntityRelations(resEntityRelationsPO);
        } else {
            MetadataEntityRelationsPO metadataEntityRelationsPO = new MetadataEntityRelationsPO();
            BeanUtils.copyProperties(updateRelation, metadataEntityRelationsPO);
            return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).updateMetadataEntityRelations(metadataEntityRelationsPO);
        }
    }

    /**
     * 获取关系引用链
     * @param entityId
     * @return List<MetaEntityRelationsVO>
     */
    @Override
    public List<MetaEntityRelationsVO> getRelationReferenceChain(Long entityId, Integer dataResourceCategory, String platCode) {
        // Reference-chain rows are converted the same way as every other list here; an empty DAO
        // result yields an empty list.
        List<MetaEntityRelationsVO> metaEntityRelationsList = new ArrayList<>();
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            List<ResEntityRelationsPO> metaResEntityRelationsList = ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getResRelationReferenceChain(entityId);
            parseResToMetaEntityRelationsList(metaResEntityRelationsList, metaEntityRelationsList);
        } else {
            List<MetadataEntityRelationsPO> metadataEntityRelationsList = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getRelationReferenceChain(entityId);
            parseDataToMetaEntityRelationsList(metadataEntityRelationsList, metaEntityRelationsList);
        }
        return metaEntityRelationsList;
    }

    /**
     * 获取使用关系的接口信息
     * @param pkEntityId
     * @param fkEntityId
     * @return List<Map>
     */
    @Override
    public List<Map> getUseRelationInterfaceInfo(Long pkEntityId, Long fkEntityId, Integer dataResourceCategory, String platCode){
        // Returns raw maps from the DAO with no conversion, unlike the relation lookups that map
        // POs to VOs.
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getUseResRelationInterfaceInfo(pkEntityId, fkEntityId);
        } else {
            return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getUseRelationInterfaceInfo(pkEntityId, fkEntityId);
        }
    }

    /**
     * 根据信息项ID获取引用它的所有关系ID
     * @param infoItemId
     * @return List<Long>
     */
    @Override
    public List<Long> getAllRelationIdsByInfoItemId(Long infoItemId, Integer dataResourceCategory, String platCode) {

        // The id list comes straight from the DAO; no deduplication or null handling is applied
        // here.
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getAllResRelationIdsByInfoItemId(infoItemId);
        } else {
            return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getAllRelationIdsByInfoItemId(infoItemId);
        }
    }

    /**
     * 根据主表ID与子表ID获取所有实体关系
     * @param pkEntityId
     * @param fkEntityId
     * @return List<MetaEntityRelationsVO>
     */
    @Override
    public List<MetaEntityRelationsVO> getAllRelationsByPkAndFkEntityId(Long pkEntityId, Long fkEntityId, Integer dataResourceCategory, String platCode) {
        // Fetches every relation between one parent and one child entity, converted to VOs in the
        // DAO's order.
        List<MetaEntityRelationsVO> metaEntityRelationsList = new ArrayList<>();
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            List<ResEntityRelationsPO> metaResEntityRelationsList = ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getAllResRelationsByPkAndFkEntityId(pkEntityId, fkEntityId);
            parseResToMetaEntityRelationsList(metaResEntityRelationsList, metaEntityRelationsList);
        } else {
            List<MetadataEntityRelationsPO> metadataEntityRelationsList = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getAllRelationsByPkAndFkEntityId(pkEntityId, fkEntityId);
            parseDataToMetaEntityRelationsList(metadataEntityRelationsList, metaEntityRelationsList);
        }
        return metaEntityRelationsList;
    }

    /**
     * 根据子表实体ID获取实体关系
     * @param fkEntityId
     * @return List<MetaEntityRelationsVO>
     */
    @Override
    public List<MetaEntityRelationsVO> getRelationsByFkEntityId(Long fkEntityId, Integer dataResourceCategory, String platCode) {
        // Same child-side query family as getParentRelationsByEntityId; this form returns the
        // relations themselves rather than the parent entities.
        List<MetaEntityRelationsVO> metaEntityRelationsList = new ArrayList<>();
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            List<ResEntityRelationsPO> metaResEntityRelationsList = ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getResRelationsByFkEntityId(fkEntityId);
            parseResToMetaEntityRelationsList(metaResEntityRelationsList, metaEntityRelationsList);
        } else {
            List<MetadataEntityRelationsPO> metadataEntityRelationsList = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getRelationsByFkEntityId(fkEntityId);
            parseDataToMetaEntityRelationsList(metadataEntityRelationsList, metaEntityRelationsList);
        }
        return metaEntityRelationsList;
    }

    /**
     * 根据主表ID与子表ID删除实体关系
     * @param pkEntityId
     * @param fkEntityId
     * @return int
     */
    @Override
    public int deleteRelationsByPkAndFkEntityId(Long pkEntityId, Long fkEntityId, Integer dataResourceCategory, String platCode) {
        // Removes all relations between the given pk and fk entities in one DAO call; the return
        // is the DAO's int.
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).deleteResRelationsByPkAndFkEntityId(pkEntityId, fkEntityId);
        } else {
            return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).deleteRelationsByPkAndFkEntityId(pkEntityId, fkEntityId);
        }
    }

    /**
     * 获取实体关系分组列表
     * @param param
     * @return List<MetaEntityRelationsVO>
     */
    @Override
    public List<MetaEntityRelationsVO> getRelationGroupListByEntityId(Map<String, Object> param, Integer dataResourceCategory, String platCode) {
        // The map is passed through as is, the same way getRelationsByEntityId handles its map.
        List<MetaEntityRelationsVO> metaEntityRelationsList = new ArrayList<>();
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            List<ResEntityRelationsPO> metaResEntityRelationsList = ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getResRelationGroupListByEntityId(param);
            parseResToMetaEntityRelationsList(metaResEntityRelationsList, metaEntityRelationsList);
        } else {
            List<MetadataEntityRelationsPO> metadataEntityRelationsList = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getRelationGroupListByEntityId(param);
            parseDataToMetaEntityRelationsList(metadataEntityRelationsList, metaEntityRelationsList);
        }
        return metaEntityRelationsList;
    }

    /**
     * 获取实体关系分组总数
     * @param entityId
     * @return int
     */
    @Override
    public int getRelationGroupCountByEntityId(Long entityId, Integer dataResourceCategory, String platCode) {
        // Returns the DAO's value as a primitive int, so a null from the DAO would fail on
        // unboxing here.
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getResRelationGroupCountByEntityId(entityId);
        } else {
            return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getRelationGroupCountByEntityId(entityId);
        }
    }

    /**
     * 根据主表实体ID递归获取该主表的的所有直系子表关系(资源)
     */
    @Override
    public ResultEntity<List<MetadataEntityRelationsVO>> getChildRelationsByEntityIdForResources(Long pkEntityId, String platCode) {
        // This is the only pair that looks its manager up through getDataResourceManager rather
        // than getEntityRelationManager, and the call passes no tokenId or platCode on.
        return ServiceUtil.getDataResourceManager(platCode, IEntityRelation.class).getChildRelationsByEntityId(pkEntityId, DCConst.DataResourceCategory.RES);
    }

    /**
     * 根据主表实体ID递归获取该主表的的所有直系子表关系(数据元)
     */
    @Override
    public ResultEntity<List<MetadataEntityRelationsVO>> getChildRelationsByEntityIdForForMetadata(Long pkEntityId, String platCode) {
        // DATA counterpart, looked up the same way and passing only the entity id and the
        // category.
        return ServiceUtil.getDataResourceManager(platCode, IEntityRelation.class).getChildRelationsByEntityId(pkEntityId, DCConst.DataResourceCategory.DATA);
    }

    /**
     * 获取可作为子表的实体ID列表
     * @param dataResourceCategory
     * @param platCode
     * @return
     */
    @Override
    public List<Long> getChildTableEntityIds(Integer dataResourceCategory, String platCode) {
        // No entity id is needed: the DAO returns the whole id list for the chosen category, and
        // any category other than RES reads the metadata store.
        if(DCConst.DataResourceCategory.RES.equals(dataResourceCategory)){
            return ServiceUtil.getResourcesDao(platCode, IResourcesDao.class).getChildTableEntityIds();
        } else {
            return ServiceUtil.getMetadataDao(platCode, IMetadataDao.class).getChildTableEntityIds();
        }
    }
}
