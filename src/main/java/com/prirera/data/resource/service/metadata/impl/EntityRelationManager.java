/*
 * Manages reference relations between metadata entities, where a master (pk) entity is linked to a
 * child (fk) entity through one or more pairs of info items, and each pair is one relation row. It
 * builds relation graphs and relation lists for a directory's master entity, adds or edits whole
 * relation groups after checking for self-reference, missing fields and circular chains, updates
 * single rows, reports where a relation is used before deletion, and deletes single rows or whole
 * groups. All relation reads and writes go through the injected IResAndDataEntityRelation, while
 * entities, info items and directories come from MetadataManager or a DAO chosen by
 * getDefaultCode(). Successful writes publish system logs, and deletions that empty a pk/fk pair
 * publish a relation-deleted message, both through RabbitMQUtil. Several list methods share
 * per-request lookup maps through getEntityFromCache and getInfoItemFromCache so each entity or
 * info item is fetched at most once per request.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.apply.GetUseRelationInterfaceInfoVO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteEntityRelationMsg;
import com.prirera.data.center.entity.dto.resource.metadata.GetDataRangeUsageDTO;
import com.prirera.data.center.entity.enums.MetadataEntityRelationsTypeEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.DataRangeUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.EntityChildRelationsItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityRelationsVO;
import com.prirera.data.center.entity.vo.standard.metadata.DataItemUsedVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.EditEntityRelationsDTO;
import com.prirera.data.resource.entity.dto.metadata.GetDataItemUsageDTO;
import com.prirera.data.resource.entity.dto.metadata.GetRelationsDataDTO;
import com.prirera.data.resource.entity.dto.metadata.MetaEntityRelationsDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateEntityRelationsDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.DataRangeUsagePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDataItemUsagePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityRelationsPO;
import com.prirera.data.resource.entity.vo.metadata.EntityRelationsItemVO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.entity.vo.metadata.MetadataDataItemUsageVO;
import com.prirera.data.resource.entity.vo.metadata.MetadataElementView;
import com.prirera.data.resource.entity.vo.metadata.MetadataEntityRelationsView;
import com.prirera.data.resource.entity.vo.metadata.MetadataEntityView;
import com.prirera.data.resource.entity.vo.metadata.MetadataEntityViewVO;
import com.prirera.data.resource.entity.vo.metadata.UseEntityRelationInfoVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IEntityRelation;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;

/**
 * Abstract base that implements the relation operations for whichever platform a subclass
 * represents; the platform comes from getDefaultCode(), which is compared with "Manage" to choose
 * message wording and error codes and is passed as the platform code to many relation and DAO
 * calls. Under Spring Cloud's refresh scope the bean is rebuilt when configuration is refreshed,
 * so the injected dbType is read again.
 */
@RefreshScope
public abstract class EntityRelationManager implements IEntityRelation, IManage {

    /**
     * Joins the old and new value in change-log text, so a rename is written as 【old】 followed by
     * this text and then new】.
     */
    private static final String LOG_TIP_MODIFY = "】修改为【";

    /**
     * Turns a query model's filter into a SQL where fragment for the paged relation lists and the
     * data-item usage query.
     */
    @Autowired
    private IQuery query;

    @Autowired
    DataInterfaceClient dataInterfaceClient;

    /**
     * Database dialect name handed to the where-fragment builder, defaulting to "mysql"; when it
     * equals "sqlserver", ignoring case, the builder is also asked to escape strings.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * Remote client asked in checkBeforeDelRelation which application interfaces use a pair of
     * directories.
     */
    @Autowired
    DataApplyClient dataApplyClient;

    /**
     * Remote client asked in getDataItemUsageDetail for the fields that use a data item.
     */
    @Autowired
    DataStandardClient dataStandardClient;
    /**
     * Store for relation rows; every query, insert, update and delete of relations in this class
     * goes through it, keyed by data resource category and a platform code.
     */
    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;

    /**
     * 获取当前目录下的所有最小粒度实体以及相互间关联的外部表/字段
     *
     * @param directoryId
     * @param dataResourceCategory
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List> getRelationsMapByDirectoryId(Long directoryId, Integer dataResourceCategory, String platCode, String tokenId) {
        // Result list of entity views; the map below ensures each entity id is turned into a view
        // at most once.
        List<MetadataEntityView> metadataEntityViews = new ArrayList<>();

        // Entity id to entity, filled as views are added, so an entity reached through several
        // relations is loaded and listed only once.
        Map<Long, MetadataEntityPO> metadataEntityDicMap = new HashMap<Long, MetadataEntityPO>();
        // Only the master entity of the directory is the starting point; other entities appear
        // only when related to it.
        MetadataEntityPO metadataEntityPO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId,
                dataResourceCategory, platCode, tokenId);
        // A directory without a master entity yields a successful, empty list rather than an
        // error.
        if (metadataEntityPO == null) {
            return ResultEntity.successMessage(metadataEntityViews);
        }
        // Single-element loop over the master entity, so the body below runs exactly once when a
        // master exists.
        for (MetadataEntityPO item : Collections.singletonList(metadataEntityPO)){
            // 查询外部关联情况
            List<MetaEntityRelationsVO> childRelations = iResAndDataEntityRelation.getChildRelationsByEntityId(item.getEntityId(),
                    dataResourceCategory, platCode).stream().filter(m-> m.getRelationType() == MetadataEntityRelationsTypeEnum.Reference.getTypeCode()).collect(Collectors.toList());
            // Only reference-type relations were kept above; the master is listed, flagged as
            // belonging to the current directory, only if it has at least one such relation in
            // either direction.
            if (childRelations.size() > 0) {
                // Both the child and the parent branch may add the master; the map check keeps it
                // from being added twice when it has both kinds of relation.
                if(!metadataEntityDicMap.containsKey(item.getEntityId())) {
                    metadataEntityDicMap.put(item.getEntityId(), item);
                    MetadataEntityView entityView = getMetadataEntityView(item,dataResourceCategory, platCode, tokenId);
                    entityView.setIsCurrentDirectory(true);
                    metadataEntityViews.add(entityView);
                }
                // For relations where the master is the pk side, each distinct fk entity is loaded
                // and added as a view.
                for (MetaEntityRelationsVO relation : childRelations) {
                    // Rows missing any of the five ids are skipped, matching the rule in
                    // relationValid.
                    if(relation == null || relation.getFkEntityId() ==null  || relation.getPkEntityId() ==null
                            || relation.getFkInfoItemId() == null || relation.getPkInfoItemId() == null || relation.getRelationId() == null){
                        continue;
                    }
                    if(!metadataEntityDicMap.containsKey(relation.getFkEntityId())) {
                        MetadataEntityPO fkEntity = MetadataManager.selectEntityByEntityId(relation.getFkEntityId(), dataResourceCategory, platCode, tokenId);
                        metadataEntityDicMap.put(relation.getFkEntityId(), fkEntity);
                        metadataEntityViews.add(getMetadataEntityView(fkEntity, dataResourceCategory, platCode, tokenId));
                    }
                }
            }
            // Same treatment for the parent relations, but here both ends are checked, so
            // whichever end is not yet in the map is loaded. Example: master 10 with a child
            // relation to 20 and a parent relation from 5 gives views 10 (current directory), 20,
            // then 5.
            List<MetaEntityRelationsVO> parentRelations = iResAndDataEntityRelation.getParentRelationsByEntityId(item.getEntityId(),
                    dataResourceCategory, platCode).stream().filter(m-> m.getRelationType() == MetadataEntityRelationsTypeEnum.Reference.getTypeCode()).collect(Collectors.toList());
            if (parentRelations.size() > 0) {
                if(!metadataEntityDicMap.containsKey(item.getEntityId())) {
                    metadataEntityDicMap.put(item.getEntityId(), item);
                    MetadataEntityView entityView = getMetadataEntityView(item,dataResourceCategory, platCode, tokenId);
                    entityView.setIsCurrentDirectory(true);
                    metadataEntityViews.add(entityView);
                }
                for (MetaEntityRelationsVO relation : parentRelations) {
                    if(relation == null || relation.getFkEntityId() ==null  || relation.getPkEntityId() ==null
                            || relation.getFkInfoItemId() == null || relation.getPkInfoItemId() == null || relation.getRelationId() == null){
                        continue;
                    }
                    if(!metadataEntityDicMap.containsKey(relation.getFkEntityId())) {
                        MetadataEntityPO fkEntity = MetadataManager.selectEntityByEntityId(relation.getFkEntityId(), dataResourceCategory, platCode, tokenId);
                        metadataEntityDicMap.put(relation.getFkEntityId(), fkEntity);
                        metadataEntityViews.add(getMetadataEntityView(fkEntity, dataResourceCategory, platCode, tokenId));
                    }
                    if(!metadataEntityDicMap.containsKey(relation.getPkEntityId())) {
                        MetadataEntityPO pkEntity = MetadataManager.selectEntityByEntityId(relation.getPkEntityId(), dataResourceCategory, platCode, tokenId);
                        metadataEntityDicMap.put(relation.getPkEntityId(), pkEntity);
                        metadataEntityViews.add(getMetadataEntityView(pkEntity, dataResourceCategory, platCode, tokenId));
                    }
                }
            }
        }

        // Views are returned in discovery order: master first, then child-side entities, then
        // parent-side entities.
        return ResultEntity.successMessage(metadataEntityViews);
    }


    /**
     * 关联外部表关系
     *
     * @param editEntityRelationsDTO
     * @param isAdd                  true:新增  false:修改
     * @return
     */
    @Override
    public ResultEntity<Boolean> editEntityRelations(EditEntityRelationsDTO editEntityRelationsDTO, boolean isAdd) {
        // Requested item pairs; this same list is shortened by checkAndDeleteRelationsForEdit,
        // which removes pairs that already exist, so only new pairs are left for insertion.
        List<EditEntityRelationsDTO.RelationsItemInfo> editRelationsItemInfoList = editEntityRelationsDTO.getRelationsItemInfoList();
        // An empty pair list is rejected before any lookup is made.
        if (CollectionUtils.isEmpty(editRelationsItemInfoList)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CHILD_ENTITY_IDS_NO_EMPTY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_CHILD_ENTITY_IDS_NO_EMPTY.getMessage(), false);
        }else{
            // Every pair must name both info items and the request must name the child entity; one
            // incomplete pair rejects the whole request.
            for(EditEntityRelationsDTO.RelationsItemInfo item : editRelationsItemInfoList){
                if(editEntityRelationsDTO.getFkEntityId() == null || item.getPkInfoItemId() == null || item.getFkInfoItemId() == null){
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENTITY_RELATIONS_INCOMPLETE.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_ENTITY_RELATIONS_INCOMPLETE.getMessage(), false);
                }
            }
        }
        ResAndDataEntityDTO resAndDataEntityDTO = null;
        // The master side is the explicit pk entity when given, otherwise the master entity of the
        // given directory.
        if(editEntityRelationsDTO.getPkEntityId() == null){
            resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(editEntityRelationsDTO.getDirectoryId(),
                    editEntityRelationsDTO.getDataResourceCategory(), editEntityRelationsDTO.getPlatCode(), editEntityRelationsDTO.getTokenId());
        }else{
            resAndDataEntityDTO = MetadataManager.selectEntityByEntityId(editEntityRelationsDTO.getPkEntityId(), editEntityRelationsDTO.getDataResourceCategory(),
                    editEntityRelationsDTO.getPlatCode(), editEntityRelationsDTO.getTokenId());
        }

        // No master entity found means there is nothing to relate, so the request fails without
        // writes.
        if(resAndDataEntityDTO ==null){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_NOT_EXIST_ENTITY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_DIRECTORY_NOT_EXIST_ENTITY.getMessage(), false);
        }
        Long pkEntityId = resAndDataEntityDTO.getEntityId();

        // An entity cannot reference itself; the ids are compared with equals, so the child id may
        // be null without error here.
        if(pkEntityId.equals(editEntityRelationsDTO.getFkEntityId())){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ADD_RELATIONS_ENTITY_ID_EQUAL_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_ADD_RELATIONS_ENTITY_ID_EQUAL_FAILED.getMessage(), false);
        }else{
            // 判断是否设置了字段
            List<MetadataEntityInfoItemPO> metadataEntityInfoItems = MetadataManager.getEntityInfoItemsByEntityId(pkEntityId,
                    editEntityRelationsDTO.getDataResourceCategory(), editEntityRelationsDTO.getPlatCode(), editEntityRelationsDTO.getTokenId());
            // The master must have at least one info item with no parent id; otherwise an error is
            // returned whose code depends on whether getDefaultCode() is "Manage".
            if(CollectionUtils.isEmpty(metadataEntityInfoItems) || metadataEntityInfoItems.stream().noneMatch(item -> item.getInfoItemParentId() == null)){
                StatusCodeEnum codeEnum = getDefaultCode().equals("Manage") ?
                        StatusCodeEnum.DATA_RESOURCE_MAIN_TABLE_NO_SETTING_INFO_ITEM : StatusCodeEnum.DATA_RESOURCE_MAIN_TABLE_NO_SETTING_FIELD;
                return ResultEntity.errorMessage(codeEnum.getCode(), codeEnum.getMessage(), false);
            }
        }
        // The master's directory is fetched only to name it in the log text written at the end.
        ResAndDataDirectoryDTO resAndDataDirectoryDTO =
                MetadataManager.selectDirectoryByDirectoryId(resAndDataEntityDTO.getDirectoryId(), editEntityRelationsDTO.getPlatCode(),
                editEntityRelationsDTO.getDataResourceCategory());
        MetadataEntityPO fkEntity = MetadataManager.selectEntityByEntityId(editEntityRelationsDTO.getFkEntityId(),
                editEntityRelationsDTO.getDataResourceCategory(), editEntityRelationsDTO.getPlatCode(), editEntityRelationsDTO.getTokenId());
        // The child entity must exist; the message includes the requested child id.
        if (fkEntity == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CHILD_ENTITY_NO_EXISTS.getCode(),
                    "子实体【" + editEntityRelationsDTO.getFkEntityId() + "】不存在或者已经删除", false);
        }

        // If any relation in the chain returned for the master has the requested child as its pk
        // side, adding the new link would close a loop. Example: master 10, child 30, and the
        // chain holds a relation whose pk is 30, so the request is rejected as circular.
        List<MetaEntityRelationsVO> relationsList = iResAndDataEntityRelation.getRelationReferenceChain(pkEntityId,
                editEntityRelationsDTO.getDataResourceCategory(), editEntityRelationsDTO.getPlatCode());
        if (relationsList.stream().anyMatch(r -> r.getPkEntityId().equals(editEntityRelationsDTO.getFkEntityId()))) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_MAIN_TABLE_CIRCULAR_REFERENCE.getCode(),
                    "主表和【" + fkEntity.getEntityName() + "】间存在循环引用", false);
        }
        // A missing or empty relation name is replaced by a fixed placeholder name, so every row
        // of a group always has a name to compare and log.
        String relationName = StringUtil.isEmpty(editEntityRelationsDTO.getRelationName()) ? "未命名" :
                editEntityRelationsDTO.getRelationName();

        // Existing rows between this exact pk/fk pair; they form the group being edited and drive
        // the rename and delete decisions.
        List<MetaEntityRelationsVO> allRelationsList = iResAndDataEntityRelation.getAllRelationsByPkAndFkEntityId(pkEntityId,
                editEntityRelationsDTO.getFkEntityId(), editEntityRelationsDTO.getDataResourceCategory(), editEntityRelationsDTO.getPlatCode()) ;

        // On edit the group's original creation time, taken from its first row, is kept for newly
        // added rows; on add, or when no rows exist yet, the current time is used.
        Date createTime = !isAdd && !CollectionUtils.isEmpty(allRelationsList) ?
                allRelationsList.get(0).getCreateTime() : new Date();

        // 编辑关系，判断哪些字段关系已经存在，哪些字段关系需要新增或者删除： 判断是否有的已经存在，如果存在的话，判断名称是否需要更新，需要更新的话更新下【不需要删除】
        List<MetaEntityRelationsVO> deleteRelations = checkAndDeleteRelationsForEdit(relationName,
                        editRelationsItemInfoList, allRelationsList, editEntityRelationsDTO.getDataResourceCategory(), editEntityRelationsDTO.getPlatCode());

        // Rows inserted in this call, also used to skip duplicate pairs inside the same request
        // and to build the log.
        List<MetaEntityRelationsDTO> addedRelations = new ArrayList<>();
        for (EditEntityRelationsDTO.RelationsItemInfo item : editRelationsItemInfoList) {
            // A pair repeated in the request is inserted only once. Example: pairs (1,2), (1,2),
            // (3,4) insert two rows.
            if (addedRelations.stream().anyMatch(r -> r.getPkInfoItemId().equals(item.getPkInfoItemId()) && r.getFkInfoItemId().equals(item.getFkInfoItemId()))) {
                continue;
            }
            MetaEntityRelationsDTO relation = new MetaEntityRelationsDTO();
            // Each row gets a fresh id from WorkerId, so rows of one group differ only by id and
            // item pair.
            relation.setRelationId((Long)WorkerId.getNextId(Long.class));
            relation.setPkEntityId(pkEntityId);
            relation.setFkEntityId(editEntityRelationsDTO.getFkEntityId());
            // Always stored as a reference relation, which is the type the list and graph methods
            // filter on.
            relation.setRelationType(MetadataEntityRelationsTypeEnum.Reference.getTypeCode());
            relation.setRelationName(relationName);
            relation.setPkInfoItemId(item.getPkInfoItemId());
            relation.setFkInfoItemId(item.getFkInfoItemId());
            relation.setUserId(editEntityRelationsDTO.getUserId());
            relation.setOrganizationId(editEntityRelationsDTO.getOrganizationId());
            relation.setCreateTime(createTime);
            relation.setUpdateTime(new Date());
            // New rows start as not deleted; checkAndDeleteRelationsForEdit marks removed rows
            // deleted through the same flag.
            relation.setIsDelete(DCConst.FALSE);
            // Insertion is one row at a time; on a zero count the method returns an error at once,
            // and rows inserted earlier and edits made before this point are not undone by this
            // method.
            int addCount = iResAndDataEntityRelation.addMetadataEntityRelations(relation, editEntityRelationsDTO.getDataResourceCategory()
                    , editEntityRelationsDTO.getPlatCode());
            if (addCount == 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ADD_SUB_TABLE_REFERENCE_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_ADD_SUB_TABLE_REFERENCE_FAILED.getMessage(), false);
            }
            addedRelations.add(relation);
        }

        //记录日志
        recordAddEntityRelationsLog(isAdd, resAndDataDirectoryDTO, relationName, resAndDataEntityDTO, fkEntity, editEntityRelationsDTO,
                 addedRelations, deleteRelations);

        // Success is returned only after every remaining pair was inserted and the log message was
        // published.
        return ResultEntity.successMessage(true);
    }

    /**
     * 编辑关联外部实体字段关系的时候，判断哪些字段关系已经存在，哪些字段关系需要删除
     * */
    private List<MetaEntityRelationsVO> checkAndDeleteRelationsForEdit(String relationName,
                                                     List<EditEntityRelationsDTO.RelationsItemInfo> editRelationsItemInfoList,
                                                     List<MetaEntityRelationsVO> allRelationsList,
                                                     Integer dataResourceCategory, String platCode) {
         // 需要删除的字段关系
        List<MetaEntityRelationsVO> deleteRelations = new ArrayList<>();
        // Compares each existing row of the group with the requested pairs. It runs for both add
        // and edit, so any existing row between the pair that is not in the request is marked
        // deleted either way.
        for (MetaEntityRelationsVO item : allRelationsList) {
            // 判断删除的字段关系
            boolean haveRelation = false;
            // Scans the request from the end and stops at the first match, so each existing row
            // consumes at most one requested pair.
            for (int i = editRelationsItemInfoList.size() - 1; i >= 0; i--) {
                // A match needs both the pk and the fk info item ids to be equal; the request ids
                // were already checked non-null by editEntityRelations.
                if (!editRelationsItemInfoList.get(i).getPkInfoItemId().equals(item.getPkInfoItemId()) ||
                        !editRelationsItemInfoList.get(i).getFkInfoItemId().equals(item.getFkInfoItemId())) {
                    continue;
                }

                if (!relationName.equals(item.getRelationName())) { // 如果名称修改了，更新名称
                    MetaEntityRelationsDTO updateRelation = new MetaEntityRelationsDTO();
                    // The rename copies all properties of the existing row so the update keeps its
                    // ids, items and flags, changing only name and update time.
                    BeanUtils.copyProperties(item, updateRelation);
                    updateRelation.setRelationName(relationName);
                    updateRelation.setUpdateTime(new Date());
                    iResAndDataEntityRelation.updateMetadataEntityRelations(updateRelation, dataResourceCategory, platCode);
                }
                // The matched pair is removed from the caller's list so it is not inserted again.
                // Example: existing (1,2) and (3,4), request (1,2) and (5,6): (1,2) is kept and
                // renamed if needed, (3,4) is marked deleted, and only (5,6) is left to insert.
                editRelationsItemInfoList.remove(i);
                haveRelation = true;
                break;
            }
            if (!haveRelation) { // 编辑的时候，删除的字段关系
                // The flag is set on the row object itself before copying, so the returned list
                // carries rows already marked deleted.
                item.setIsDelete(DCConst.TRUE);
                MetaEntityRelationsDTO updateRelation = new MetaEntityRelationsDTO();
                BeanUtils.copyProperties(item, updateRelation);
                iResAndDataEntityRelation.updateMetadataEntityRelations(updateRelation, dataResourceCategory, platCode);

                // Deleted rows are returned only so the caller can name them in the log.
                deleteRelations.add(item);
            }
        }

        return deleteRelations;
    }

    /**
     * 记录新增修改数据关系的日志
     * */
    private void recordAddEntityRelationsLog(boolean isAdd, MetadataDirectoryPO metadataDirectory, String relationName,
                                             MetadataEntityPO metadataEntityPO, MetadataEntityPO fkEntity,
                                             EditEntityRelationsDTO editEntityRelationsDTO,
                                             List<MetaEntityRelationsDTO> addedRelations,
                                             List<MetaEntityRelationsVO> deleteRelations) {
        // Builds one message: a header naming the action, directory, relation and both entities,
        // then the added and removed item pairs.
        StringBuilder logInfo = new StringBuilder();
        // The builder is new and empty here, so the header is always written first.
        if (logInfo.length() == 0) {
            logInfo.append(isAdd ? "新增" : "修改");
            // Wording of the header depends on whether getDefaultCode() is "Manage".
            logInfo.append("Manage".equals(getDefaultCode())
                    ? "数据关系 为数据资源【" : "数据关系 为数据表【");
            logInfo.append(metadataDirectory.getDirectoryName())
                    .append("】").append(",关系名【").append(relationName).append("】").append(",主表名称【")
                    .append(metadataEntityPO.getEntityName()).append("】")
                    .append(",子表名称【").append(fkEntity.getEntityName()).append("】; ");
        }

        // Item lists of both entities are loaded once and searched per pair to turn item ids into
        // names.
        List<MetadataEntityInfoItemPO> pkMetadataEntityInfoItems =  MetadataManager.getEntityInfoItemsByEntityId(metadataEntityPO.getEntityId(),
                editEntityRelationsDTO.getDataResourceCategory(), editEntityRelationsDTO.getPlatCode(), editEntityRelationsDTO.getTokenId());
        List<MetadataEntityInfoItemPO> fkMetadataEntityInfoItems =  MetadataManager.getEntityInfoItemsByEntityId(editEntityRelationsDTO.getFkEntityId(),
                editEntityRelationsDTO.getDataResourceCategory(), editEntityRelationsDTO.getPlatCode(), editEntityRelationsDTO.getTokenId());

        // Pair details are logged only when both entities have items; otherwise the log holds just
        // the header.
        if(!CollectionUtils.isEmpty(pkMetadataEntityInfoItems) && !CollectionUtils.isEmpty(fkMetadataEntityInfoItems)){
            if (!CollectionUtils.isEmpty(addedRelations)) {
                logInfo.append("新增了字段对应关系:");
                for (MetaEntityRelationsDTO item : addedRelations) {
                    // An id that is not found falls back to an empty item, whose null name
                    // StringBuilder appends as the text "null".
                    MetadataEntityInfoItemPO pkInfoItemPO = pkMetadataEntityInfoItems.stream().filter(p -> p.getInfoItemId().equals(item.getPkInfoItemId()))
                            .findFirst().orElse(new MetadataEntityInfoItemPO());
                    MetadataEntityInfoItemPO fkInfoItemPO = fkMetadataEntityInfoItems.stream().filter(f -> f.getInfoItemId().equals(item.getFkInfoItemId()))
                            .findFirst().orElse(new MetadataEntityInfoItemPO());

                    logInfo.append("【").append(pkInfoItemPO.getInfoItemName()).append("】")
                            .append("<==>").append("【").append(fkInfoItemPO.getInfoItemName()).append("】 ");
                }
            }
            if (!CollectionUtils.isEmpty(deleteRelations)) {
                // A separator is written before the removed pairs only when added pairs were
                // written before them.
                logInfo.append(CollectionUtils.isEmpty(addedRelations) ? "" : "; ")
                        .append("删除了字段对应关系:");
                for (MetaEntityRelationsVO item : deleteRelations) {
                    MetadataEntityInfoItemPO pkInfoItemPO = pkMetadataEntityInfoItems.stream().filter(p -> p.getInfoItemId().equals(item.getPkInfoItemId()))
                            .findFirst().orElse(new MetadataEntityInfoItemPO());
                    MetadataEntityInfoItemPO fkInfoItemPO = fkMetadataEntityInfoItems.stream().filter(f -> f.getInfoItemId().equals(item.getFkInfoItemId()))
                            .findFirst().orElse(new MetadataEntityInfoItemPO());

                    logInfo.append("【").append(pkInfoItemPO.getInfoItemName()).append("】")
                            .append("<==>").append("【").append(fkInfoItemPO.getInfoItemName()).append("】  ");
                }
            }
        }
        // Published as a system-level log through logSystemInfo with the request's platform code
        // and token.
        if (logInfo.length() > 0) {
            logSystemInfo(logInfo.toString(), editEntityRelationsDTO.getPlatCode(), editEntityRelationsDTO.getTokenId());
        }

    }

    /**
     * 获取表关系列表目录下表关系
     *
     * @param getRelationsDataDTO
     * @return
     */
    @Override
    public ResultEntity<Map> getRelationListByDirectoryId(GetRelationsDataDTO getRelationsDataDTO) {
        // Entities live in the standard service: the directory's (master) entity, as in IResAndDataDirEntity.selectMetadataEntityByDirectoryId.
        ResAndDataEntityDTO masterEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(getRelationsDataDTO.getDirectoryId(),
                getRelationsDataDTO.getDataResourceCategory(), getRelationsDataDTO.getPlatCode(), getRelationsDataDTO.getTokenId());
        // Holds the master entity alone, or nothing when the directory has none, in which case the
        // result map holds only an empty list.
        List<MetadataEntityPO> metadataEntityList = masterEntity == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(masterEntity));

        List<EntityRelationsItemVO> itemList = new ArrayList<>();
        Map<String, Object> resultMap = new HashMap<>();

        // Per-request cache of info items, filled by getInfoItemFromCache while building rows.
        Map<Long, MetadataEntityInfoItemPO> infoItemMap = new HashMap<>();
        // Entity cache seeded with the master so its name is never fetched again for its own rows.
        Map<Long, MetadataEntityPO> entityMap = new HashMap<>();

        metadataEntityList.forEach(item -> {
            entityMap.put(item.getEntityId(), item);
        });
        //获取实体排序字段以确认是否需要的关联
        DCQueryModelDTO queryModel = getRelationsDataDTO.getQuery();
        //获取实体下的所有关系
        for (MetadataEntityPO entity : metadataEntityList) {
            List<MetaEntityRelationsVO> allRelations;
            // The paged, filtered and sorted query is used only when there is exactly one entity
            // and the query model gives a page size; otherwise all reference relations are
            // returned unpaged.
            if(metadataEntityList.size() == 1 && queryModel != null && queryModel.getPageSize() != null) {
                Map<String, Object> param = new HashMap<String, Object>();
                List<SortModelDTO> sortModels = queryModel.getSortModels();
                if (sortModels != null) {
                    for (SortModelDTO sortModel : sortModels) {
                        // Each recognised sort field adds a flag to the parameter map passed to
                        // getRelationsByEntityId; unrecognised names add nothing.
                        switch (sortModel.getFieldName()) {
                            case "pkEntityName":
                                param.put("needJoinPkEntity", true);
                                break;
                            case "pkInfoItemName":
                                param.put("needJoinPkInfoItem", true);
                                break;
                            case "fkEntityName":
                                param.put("needJoinFkEntity", true);
                                break;
                            case "fkInfoItemName":
                                param.put("needJoinFkInfoItem", true);
                                break;
                        }
                    }
                }
                boolean isEscapeStr = false;
                // The escape flag passed to the where builder is true only for a "sqlserver"
                // dialect.
                if(dbType.equalsIgnoreCase("sqlserver")){
                    isEscapeStr = true;
                }
                String whereSql = (String) query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
                // The fragment is prefixed with " and " only when non-empty and the model carries
                // a filter, so it can follow an existing condition.
                if (!StringUtil.isEmpty(whereSql) && queryModel.getFilterModel() != null) {
                    whereSql = " and " + whereSql;
                }
                param.put("query", whereSql);
                param.put("entityId", entity.getEntityId());
                // onlyChild false is passed in both branches, in this method and in the group
                // list.
                param.put("onlyChild", false);

                // This call and the count below receive getDefaultCode() as platform code, not the
                // request's platform code.
                allRelations = iResAndDataEntityRelation.getRelationsByEntityId
                        (param, getRelationsDataDTO.getDataResourceCategory(), getDefaultCode()).stream().filter(m-> m.getRelationType() == MetadataEntityRelationsTypeEnum.Reference.getTypeCode()).collect(Collectors.toList());
                //获取实体关系总数
                int total = iResAndDataEntityRelation.getRelationsCountByEntityId(entity.getEntityId(), getRelationsDataDTO.getDataResourceCategory(),
                        getDefaultCode());
                // The count call receives only the entity id and category, not the where fragment;
                // "total" is set only on the paged path.
                resultMap.put("total", total);
            }else{
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("entityId", entity.getEntityId());
                param.put("onlyChild", false);
                allRelations = iResAndDataEntityRelation.getRelationsByEntityId
                        (param, getRelationsDataDTO.getDataResourceCategory(), getDefaultCode()).stream().filter(m-> m.getRelationType() == MetadataEntityRelationsTypeEnum.Reference.getTypeCode()).collect(Collectors.toList());
            }

            // Each row is expanded with entity and item names through the caches, so repeated ids
            // cost one lookup.
            for (MetaEntityRelationsVO relation : allRelations) {
                MetadataEntityInfoItemPO pkItem = getInfoItemFromCache(getRelationsDataDTO.getTokenId(), getRelationsDataDTO.getPlatCode(),
                        getRelationsDataDTO.getDataResourceCategory(), infoItemMap, relation.getPkInfoItemId());

                MetadataEntityInfoItemPO fkItem = getInfoItemFromCache(getRelationsDataDTO.getTokenId(), getRelationsDataDTO.getPlatCode(),
                        getRelationsDataDTO.getDataResourceCategory(), infoItemMap, relation.getFkInfoItemId());

                EntityRelationsItemVO entityRelationsItem = new EntityRelationsItemVO();
                entityRelationsItem.setRelationId(relation.getRelationId());
                entityRelationsItem.setRelationName(relation.getRelationName());
                entityRelationsItem.setPkEntityId(relation.getPkEntityId());

                MetadataEntityPO pkEntity = getEntityFromCache(entityMap, relation.getPkEntityId(),
                        getRelationsDataDTO.getDataResourceCategory(), getRelationsDataDTO.getPlatCode(), getRelationsDataDTO.getTokenId());
                entityRelationsItem.setPkEntityName(pkEntity == null ? "" : pkEntity.getEntityName());
                // An item that cannot be found leaves its id null and its name empty in the row,
                // while the relation itself is still listed.
                entityRelationsItem.setPkInfoItemId(pkItem == null ? null : relation.getPkInfoItemId());
                entityRelationsItem.setPkInfoItemName(pkItem == null ? "" : pkItem.getInfoItemName());

                MetadataEntityPO fkEntity = getEntityFromCache(entityMap, relation.getFkEntityId(),
                        getRelationsDataDTO.getDataResourceCategory(), getRelationsDataDTO.getPlatCode(), getRelationsDataDTO.getTokenId());
                entityRelationsItem.setFkEntityId(relation.getFkEntityId());
                entityRelationsItem.setFkEntityName(fkEntity == null ? "" : fkEntity.getEntityName());
                entityRelationsItem.setFkInfoItemId(fkItem == null ? null : relation.getFkInfoItemId());
                entityRelationsItem.setFkInfoItemName(fkItem == null ? "" : fkItem.getInfoItemName());
                itemList.add(entityRelationsItem);
            }
        }

        // "list" is always present; "total" only when the paged branch ran.
        resultMap.put("list", itemList);

        return ResultEntity.successMessage(resultMap);
    }

    /**
     * 获取表关系列表目录下表关系分组列表
     *
     * @param getRelationsDataDTO
     * @return
     */
    @Override
    public ResultEntity<Map> getRelationGroupListByDirectoryId(GetRelationsDataDTO getRelationsDataDTO) {
        //获取主表
        ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(getRelationsDataDTO.getDirectoryId(),
                getRelationsDataDTO.getDataResourceCategory(), getRelationsDataDTO.getPlatCode(), getRelationsDataDTO.getTokenId());

        List<EntityRelationsItemVO> itemList = new ArrayList<>();
        Map<String, Object> resultMap = new HashMap<>();

        Map<Long, MetadataEntityPO> entityMap = new HashMap<>();

        //获取实体排序字段以确认是否需要的关联
        DCQueryModelDTO queryModel = getRelationsDataDTO.getQuery();
        // Removes the first sort model whose field is not pkEntityName, fkEntityName or
        // relationname (ignoring case) and then stops. Example: sorts relationName, createTime, x
        // leave relationName and x. The break also keeps the for-each from reading the list after
        // a removal, which for lists such as ArrayList would throw
        // ConcurrentModificationException.
        for(SortModelDTO item : queryModel == null || queryModel.getSortModels() == null ? Collections.<SortModelDTO>emptyList() : queryModel.getSortModels()){
            if(!item.getFieldName().equalsIgnoreCase("pkEntityName") && !item.getFieldName().equalsIgnoreCase("fkEntityName")
            && !item.getFieldName().equalsIgnoreCase("relationname")){
                queryModel.getSortModels().remove(item);
                break;
            }
        }
        //获取主表的所有关系

        for (MetadataEntityPO entity : resAndDataEntityDTO == null ? Collections.<MetadataEntityPO>emptyList()
                : Collections.<MetadataEntityPO>singletonList(resAndDataEntityDTO)) {
            List<MetaEntityRelationsVO> allRelations;
            // Unlike the flat list, paging here needs only a query model with a page size, since
            // at most the master entity is iterated.
            if(queryModel != null && queryModel.getPageSize() != null) {
                Map<String, Object> param = new HashMap<>();
                List<SortModelDTO> sortModels = queryModel.getSortModels();
                if (sortModels != null) {
                    for (SortModelDTO sortModel : sortModels) {
                        // Only the two entity-name sorts set join flags for group lists.
                        switch (sortModel.getFieldName()) {
                            case "pkEntityName":
                                param.put("needJoinPkEntity", true);
                                break;
                            case "fkEntityName":
                                param.put("needJoinFkEntity", true);
                                break;
                        }
                    }
                }
                boolean isEscapeStr = false;
                if(dbType.equalsIgnoreCase("sqlserver")){
                    isEscapeStr = true;
                }
                String whereSql = (String) query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
                if (!StringUtil.isEmpty(whereSql) && queryModel.getFilterModel() != null) {
                    whereSql = " and " + whereSql;
                }
                param.put("query", whereSql);
                param.put("entityId", entity.getEntityId());
                param.put("onlyChild", false);

                // Group queries receive the request's platform code, whereas the flat list above
                // passes getDefaultCode().
                allRelations = iResAndDataEntityRelation.getRelationGroupListByEntityId
                        (param, getRelationsDataDTO.getDataResourceCategory(), getRelationsDataDTO.getPlatCode()).stream().filter(m-> m.getRelationType() == MetadataEntityRelationsTypeEnum.Reference.getTypeCode()).collect(Collectors.toList());
                //获取实体分组总数
                int total = iResAndDataEntityRelation.getRelationGroupCountByEntityId(entity.getEntityId(), getRelationsDataDTO.getDataResourceCategory(),
                        getRelationsDataDTO.getPlatCode());
                // Group total for the master, set only on the paged path.
                resultMap.put("total", total);
            }else{
                Map<String, Object> param = new HashMap<>();
                param.put("entityId", entity.getEntityId());
                param.put("onlyChild", false);
                allRelations = iResAndDataEntityRelation.getRelationGroupListByEntityId
                        (param, getRelationsDataDTO.getDataResourceCategory(), getRelationsDataDTO.getPlatCode()).stream().filter(m-> m.getRelationType() == MetadataEntityRelationsTypeEnum.Reference.getTypeCode()).collect(Collectors.toList());
            }

            // One row per group: name and both entities only, with no relation id or item fields.
            for (MetaEntityRelationsVO relation : allRelations) {
                EntityRelationsItemVO entityRelationsItem = new EntityRelationsItemVO();
                entityRelationsItem.setRelationName(relation.getRelationName());
                entityRelationsItem.setPkEntityId(relation.getPkEntityId());
                MetadataEntityPO pkEntity = getEntityFromCache(entityMap, relation.getPkEntityId(),
                        getRelationsDataDTO.getDataResourceCategory(), getRelationsDataDTO.getPlatCode(), getRelationsDataDTO.getTokenId());
                entityRelationsItem.setPkEntityName(pkEntity == null ? "" : pkEntity.getEntityName());
                MetadataEntityPO fkEntity = getEntityFromCache(entityMap, relation.getFkEntityId(),
                        getRelationsDataDTO.getDataResourceCategory(), getRelationsDataDTO.getPlatCode(), getRelationsDataDTO.getTokenId());
                entityRelationsItem.setFkEntityId(relation.getFkEntityId());
                entityRelationsItem.setFkEntityName(fkEntity == null ? "" : fkEntity.getEntityName());
                itemList.add(entityRelationsItem);
            }
        }

        resultMap.put("list", itemList);

        return ResultEntity.successMessage(resultMap);
    }

    /**
     * 根据主从表EntityId查询表关系分组内容
     *
     * @param dataResourceCategory
     * @param tokenId
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<Map> getEntityRelationGroupInfo(Long pkEntityId, Long fkEntityId, Integer dataResourceCategory, String tokenId, String platCode) {
        Map<String, Object> resultMap = new HashMap<>();
        // Both ids are required; if either is null the result is an empty map with no keys.
        if (pkEntityId != null && fkEntityId != null) {
            MetadataEntityPO pkEntity = MetadataManager.selectEntityByEntityId(pkEntityId, dataResourceCategory, platCode,tokenId);
            resultMap.put("pkEntityId", pkEntityId);
            // Missing entities give null names rather than an error.
            resultMap.put("pkEntityName", pkEntity == null ? null : pkEntity.getEntityName());
            MetadataEntityPO fkEntity = MetadataManager.selectEntityByEntityId(fkEntityId, dataResourceCategory, platCode,tokenId);
            resultMap.put("fkEntityId", fkEntityId);
            resultMap.put("fkEntityName", fkEntity == null ? null : fkEntity.getEntityName());
            List<EntityRelationsItemVO> itemList = new ArrayList<>();

            List<MetaEntityRelationsVO> allRelations = iResAndDataEntityRelation.getAllRelationsByPkAndFkEntityId(pkEntityId, fkEntityId, dataResourceCategory, platCode);
            if (!CollectionUtils.isEmpty(allRelations)) {
                // The group name is read from the first row; when no rows exist the name is null
                // and the item list is empty.
                resultMap.put("relationName", allRelations.get(0).getRelationName());
                EntityRelationsItemVO entityRelationsItem = null;

                // Both item lists are loaded once and searched per row to name the items.
                List<MetadataEntityInfoItemPO> pkMetadataEntityInfoItems =  MetadataManager.getEntityInfoItemsByEntityId(pkEntityId,
                                dataResourceCategory, platCode, tokenId);
                List<MetadataEntityInfoItemPO> fkMetadataEntityInfoItems =  MetadataManager.getEntityInfoItemsByEntityId(fkEntityId,
                        dataResourceCategory, platCode, tokenId);

                for(MetaEntityRelationsVO relation : allRelations) {
                    // An id not found in the list yields an empty item, so the row keeps its id
                    // with a null name.
                    MetadataEntityInfoItemPO pkInfoItem = pkMetadataEntityInfoItems.stream().filter(p-> p.getInfoItemId().equals(relation.getPkInfoItemId()))
                            .findFirst().orElse(new MetadataEntityInfoItemPO());
                    MetadataEntityInfoItemPO fkInfoItem = fkMetadataEntityInfoItems.stream().filter(f-> f.getInfoItemId().equals(relation.getFkInfoItemId()))
                            .findFirst().orElse(new MetadataEntityInfoItemPO());
                    entityRelationsItem = new EntityRelationsItemVO();
                    entityRelationsItem.setRelationId(relation.getRelationId());
                    entityRelationsItem.setRelationName(relation.getRelationName());
                    entityRelationsItem.setPkEntityId(relation.getPkEntityId());
                    entityRelationsItem.setPkEntityName(pkEntity == null ? null : pkEntity.getEntityName());

                    entityRelationsItem.setPkInfoItemId(relation.getPkInfoItemId());
                    entityRelationsItem.setPkInfoItemName(pkInfoItem.getInfoItemName());
                    entityRelationsItem.setFkEntityId(relation.getFkEntityId());
                    entityRelationsItem.setFkEntityName(fkEntity == null ? null : fkEntity.getEntityName());

                    entityRelationsItem.setFkInfoItemId(relation.getFkInfoItemId());
                    entityRelationsItem.setFkInfoItemName(fkInfoItem.getInfoItemName());
                    itemList.add(entityRelationsItem);
                }
            } else {
                resultMap.put("relationName", null);
            }
            // "itemList" is present whenever both ids were given, even when empty.
            resultMap.put("itemList", itemList);
        }

        return ResultEntity.successMessage(resultMap);
    }

    /**
     * Looks up an info item by id, calling MetadataManager only on the first request for that id;
     * because containsKey is checked, a null result is cached too, so a missing item is looked up
     * once.
     */
    private MetadataEntityInfoItemPO getInfoItemFromCache(String tokenId, String platCode, Integer dataCategory,
                                                          Map<Long, MetadataEntityInfoItemPO> infoItemMap, Long infoItemId) {
        MetadataEntityInfoItemPO infoItem;
        if (infoItemMap.containsKey(infoItemId)) {
            infoItem = infoItemMap.get(infoItemId);
        } else {
            infoItem = MetadataManager.getItemInfoById(infoItemId, tokenId, dataCategory, platCode);
            infoItemMap.put(infoItemId, infoItem);
        }
        return infoItem;
    }

    /**
     * Same memoising for entities; callers may pre-seed the map, as the flat relation list does
     * with the master.
     */
    private MetadataEntityPO getEntityFromCache(Map<Long, MetadataEntityPO> entityMap, Long entityId,
                                                Integer dataResourceCategory, String platCode,
                                                    String tokenId) {
        MetadataEntityPO entity;
        if (entityMap.containsKey(entityId)) {
            entity = entityMap.get(entityId);
        } else {
            entity = MetadataManager.selectEntityByEntityId(entityId, dataResourceCategory, platCode, tokenId);
            entityMap.put(entityId, entity);
        }
        return entity;
    }

    /**
     * 根据关系id修改表关系内容
     *
     * @param updateEntityRelationsDTO
     * @return
     */
    @Override
    public ResultEntity<Boolean> updateEntityRelations(UpdateEntityRelationsDTO updateEntityRelationsDTO) {
        // Looked up with getDefaultCode() as platform code, as is the update below.
        MetaEntityRelationsVO relation = iResAndDataEntityRelation.getEntityRelationById(updateEntityRelationsDTO.getRelationId(),
                updateEntityRelationsDTO.getDataResourceCategory(), getDefaultCode());

        // An unknown relation id is reported as not existing before anything changes.
        if (relation == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_REFERENCE_RELATION_NO_EXISTS.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_REFERENCE_RELATION_NO_EXISTS.getMessage());
        }

        // If name and both item ids equal the stored ones the call succeeds without writing or
        // logging.
        if (relation.getRelationName().equals(updateEntityRelationsDTO.getRelationName()) &&
                relation.getFkInfoItemId().equals(updateEntityRelationsDTO.getFkInfoItemId()) &&
                relation.getPkInfoItemId().equals(updateEntityRelationsDTO.getPkInfoItemId())) {
            return ResultEntity.successMessage(true);
        }

        // The same info item cannot be used on both sides; a null pk item skips this check.
        if (updateEntityRelationsDTO.getPkInfoItemId() != null && updateEntityRelationsDTO.getPkInfoItemId().equals(updateEntityRelationsDTO.getFkInfoItemId())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SAME_CONFIG_ITEM_CANNOT_REFER.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SAME_CONFIG_ITEM_CANNOT_REFER.getMessage());
        }

        //创建需要更新的MetaEntityRelationsDTO对象
        MetaEntityRelationsDTO updateRelation = new MetaEntityRelationsDTO();
        // Only id, name, both item ids and update time are filled in the update object; entity
        // ids, type and flags are not set here.
        updateRelation.setRelationId(relation.getRelationId());
        updateRelation.setRelationName(updateEntityRelationsDTO.getRelationName());
        updateRelation.setFkInfoItemId(updateEntityRelationsDTO.getFkInfoItemId());
        updateRelation.setPkInfoItemId(updateEntityRelationsDTO.getPkInfoItemId());
        updateRelation.setUpdateTime(new Date());

        // Zero updated rows is reported as failure, and no log is written.
        int updateCount = iResAndDataEntityRelation.updateMetadataEntityRelations(updateRelation, updateEntityRelationsDTO.getDataResourceCategory(), getDefaultCode());
        if (updateCount == 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_UPDATE_METADATA_ENTITY_RELATION_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_UPDATE_METADATA_ENTITY_RELATION_FAILED.getMessage());
        }
        //记录log
        MetadataEntityPO pkEntity = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class)
                .selectEntityByEntityId(relation.getPkEntityId());
        // Directory name falls back to empty when the pk entity or its directory cannot be found.
        String dirName = "";
        if(pkEntity != null){
            MetadataDirectoryPO dir = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class)
                    .selectDirectoryByDirectoryId(pkEntity.getDirectoryId());
            if(dir != null){
                dirName = dir.getDirectoryName();
            }
        }
        if(dirName != null){
            // The log names the relation by its new name when one was given, otherwise by the
            // stored name.
            String relationName = updateEntityRelationsDTO.getRelationName() != null ? updateEntityRelationsDTO.getRelationName() :
                    relation.getRelationName();
            Long oldPKInfoId = relation.getPkInfoItemId();
            Long oldFKInfoId = relation.getFkInfoItemId();
            Long newPKInfoId = updateEntityRelationsDTO.getPkInfoItemId();
            Long newFKInfoId = updateEntityRelationsDTO.getFkInfoItemId();
            String oldRelationName = relation.getRelationName();
            StringBuilder logInfo = new StringBuilder();
            logInfo.append("修改数据关系 ").append("Manage".equals(getDefaultCode()) ? "修改数据资源【" : "修改数据表【").append(dirName)
                    .append("】中数据关系【").append(relationName).append("】");
            // A pk item change is logged only when a new id is given and differs. Example: old
            // item 7 named A, new item 8 named B, appends the pk-field text with A, the modify
            // separator, then B; with no old id only the new name is written.
            if(newPKInfoId != null && !newPKInfoId.equals(oldPKInfoId)){
                MetadataEntityInfoItemPO pkInfo = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).getItemInfoById(newPKInfoId);
                String pkInfoName = pkInfo == null ? "" : pkInfo.getInfoItemName();
                if(oldPKInfoId == null){
                    logInfo.append(",主表字段名称为【" + pkInfoName + "】");
                }else{
                    MetadataEntityInfoItemPO oldPkInfo = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).getItemInfoById(oldPKInfoId);
                    String oldPkInfoName = oldPkInfo == null ? "" : oldPkInfo.getInfoItemName();
                    logInfo.append(",主表字段名称从【").append(oldPkInfoName).append(LOG_TIP_MODIFY).append(pkInfoName).append("】");
                }

            }
            // Same rule for the fk item, using the fk wording.
            if(newFKInfoId != null && !newFKInfoId.equals(oldFKInfoId)){
                MetadataEntityInfoItemPO fkInfo = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).getItemInfoById(newFKInfoId);
                String fkInfoName = fkInfo == null ? "" : fkInfo.getInfoItemName();
                if(oldFKInfoId == null){
                    logInfo.append(",子表字段名称为【" + fkInfoName + "】");
                }else{
                    MetadataEntityInfoItemPO oldFkInfo = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).getItemInfoById(oldFKInfoId);
                    String oldFkInfoName = oldFkInfo == null ? "" : oldFkInfo.getInfoItemName();
                    logInfo.append(",子表字段名称从【").append(oldFkInfoName).append(LOG_TIP_MODIFY).append(fkInfoName).append("】");
                }
            }

            // A rename is logged only when a new name was given and differs from the stored one.
            if(updateEntityRelationsDTO.getRelationName() != null && !updateEntityRelationsDTO.getRelationName().equals(oldRelationName)){
                logInfo.append(",数据关系名称从【").append(oldRelationName).append(LOG_TIP_MODIFY).append(updateEntityRelationsDTO.getRelationName() + "】");
            }


            if(logInfo.length() > 0){
                // Published with getDefaultCode() as platform code and the request's token.
                logSystemInfo(logInfo.toString(), getDefaultCode(), updateEntityRelationsDTO.getTokenId());
            }
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 删除表关系前的检查
     *
     * @param pkEntityId
     * @param fkEntityId
     * @return
     */
    @Override
    public ResultEntity<UseEntityRelationInfoVO> checkBeforeDelRelation(Long pkEntityId, Long fkEntityId, String tokenId,
                                                                        Integer dataResourceCategory, String platCode) {
        // With no rows between the pair there is nothing to check, and an error with code -1 is
        // returned.
        List<MetaEntityRelationsVO> allRelations = iResAndDataEntityRelation.getAllRelationsByPkAndFkEntityId(pkEntityId, fkEntityId, dataResourceCategory, platCode);
        if (CollectionUtils.isEmpty(allRelations)) {
            return ResultEntity.errorMessage(-1, "没有找到对应的数据关系");
        }
        UseEntityRelationInfoVO useEntityRelationInfoVO = new UseEntityRelationInfoVO();
        UseEntityRelationInfoVO.UseRelationInterfaceInfo useRelationInterfaceInfo = null;

        IMetadataDao collectionMetadataDao = ServiceUtil.getMetadataDao("Collection", IMetadataDao.class);
        // Interface usage rows come back as maps read by lower-case keys; absent values stay null
        // instead of becoming the text "null".
        List<Map> useRelationInterfaceInfoList = iResAndDataEntityRelation.getUseRelationInterfaceInfo(pkEntityId, fkEntityId, dataResourceCategory, getDefaultCode());
        if (!CollectionUtils.isEmpty(useRelationInterfaceInfoList)) {
            for (Map item : useRelationInterfaceInfoList) {
                useRelationInterfaceInfo = new UseEntityRelationInfoVO.UseRelationInterfaceInfo();
                useRelationInterfaceInfo.setInterfaceId(item.get("interfaceid") != null ? String.valueOf(item.get("interfaceid")) : null);
                useRelationInterfaceInfo.setInterfaceName(item.get("interfacename") != null ? String.valueOf(item.get("interfacename")) : null);
                useRelationInterfaceInfo.setDirectoryName(item.get("directoryname") != null ? String.valueOf(item.get("directoryname")) : null);
                useEntityRelationInfoVO.getUseRelationCollectionInterfaceInfos().add(useRelationInterfaceInfo);
            }
        }

        // Both entities are loaded only to get their directory ids for the remote usage query.
        MetadataEntityPO pkMetadataEntity = MetadataManager.selectEntityByEntityId(pkEntityId, dataResourceCategory, platCode,tokenId);
        MetadataEntityPO fkMetadataEntity = MetadataManager.selectEntityByEntityId(fkEntityId, dataResourceCategory, platCode,tokenId);
        // Any exception from the remote call is only logged, so the result still returns what the
        // local checks found.
        try {
            if (pkMetadataEntity != null && fkMetadataEntity != null) {
                ResultEntity<List<GetUseRelationInterfaceInfoVO>> applyResult = dataApplyClient.getUseRelationInterfaceInfos(pkMetadataEntity.getDirectoryId(),
                        fkMetadataEntity.getDirectoryId(), tokenId);
                // A null reply, as opposed to an exception, turns the whole check into an error
                // with code -1.
                if (applyResult == null) {
                    return ResultEntity.errorMessage(-1, "获取应用平台应用接口使用情况出错");
                }
                if (!CollectionUtils.isEmpty(applyResult.getObj())) {
                    for (GetUseRelationInterfaceInfoVO item : applyResult.getObj()) {
                        useRelationInterfaceInfo = new UseEntityRelationInfoVO.UseRelationInterfaceInfo();
                        useRelationInterfaceInfo.setInterfaceId(item.getApplyId());
                        useRelationInterfaceInfo.setInterfaceName(item.getApplyName());
                        // The application type is stored in the directory-name field of the usage
                        // entry.
                        useRelationInterfaceInfo.setDirectoryName(item.getApplyType());
                        useEntityRelationInfoVO.getUseRelationQueryInterfaceInfos().add(useRelationInterfaceInfo);
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.error("获取应用平台应用接口使用情况出错:", ExceptionUtil.getStackTraceMsg(e));
        }

        //获取关联信息是否使用在导出模板中
        List<Map> excelTemplateInfoList = ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class)
                .getUseRelationExcelTemplateInfo(pkEntityId, fkEntityId);
        // Export template usage is read from the collection-tool DAO for the current
        // getDefaultCode().
        if (!CollectionUtils.isEmpty(excelTemplateInfoList)) {
            UseEntityRelationInfoVO.UseRelationTemplateInfo useRelationExcelInfo = null;
            for (Map item : excelTemplateInfoList) {
                useRelationExcelInfo = new UseEntityRelationInfoVO.UseRelationTemplateInfo();
                // A present template id is parsed from its text form; a missing name becomes the
                // text "null" through String.valueOf.
                useRelationExcelInfo.setTemplateId(item.get("templateid") == null ? null : Long.valueOf(item.get("templateid").toString()));
                useRelationExcelInfo.setTemplateName(String.valueOf(item.get("templatename")));
                useEntityRelationInfoVO.getUseRelationExcelInfos().add(useRelationExcelInfo);
            }
        }

        // The caller decides from the three usage lists whether to proceed; this method deletes
        // nothing.
        return ResultEntity.successMessage(useEntityRelationInfoVO);
    }


    /**
     * 删除实体间单个关系
     *
     * @param relationId
     * @return
     */
    @Override
    public ResultEntity<Boolean> delEntityRelation(Long relationId, String tokenId, Integer dataResourceCategory) {

        // A null id is rejected before any lookup.
        if (relationId == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_REFERENCE_RELATION_ID_NO_EMPTY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_REFERENCE_RELATION_ID_NO_EMPTY.getMessage());
        }
        // The DAO is fetched before the try so the catch block can name the directory in its error
        // log.
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);


        // The row is read before deletion so its pk/fk ids and name remain available afterwards.
        MetaEntityRelationsVO relation = iResAndDataEntityRelation.getEntityRelationById(relationId, dataResourceCategory, getDefaultCode());

        if (relation == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_REFERENCE_RELATION_NO_EXISTS.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_REFERENCE_RELATION_NO_EXISTS.getMessage());
        }

        try {
            int num = iResAndDataEntityRelation.deleteMetadataEntityRelationsByRelationId(relationId, dataResourceCategory, getDefaultCode());
            // Zero deleted rows is reported as failure without a message.
            if (num == 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DEL_METADATA_ENTITY_RELATION_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_DEL_METADATA_ENTITY_RELATION_FAILED.getMessage());
            } else if (relation.getPkEntityId() != null && relation.getFkEntityId() != null) {
                // The delete notice is published only when this was the last row between the pair.
                // Example: a group of three rows loses one, two remain, so no notice; deleting the
                // last one publishes it.
                List<MetaEntityRelationsVO> allRelationsList = iResAndDataEntityRelation.getAllRelationsByPkAndFkEntityId(relation.getPkEntityId(),
                        relation.getFkEntityId(), dataResourceCategory, getDefaultCode());
                if (CollectionUtils.isEmpty(allRelationsList)) {
                    DeleteEntityRelationMsg msg = new DeleteEntityRelationMsg(
                            relation.getPkEntityId(), relation.getFkEntityId(), tokenId, dataResourceCategory);
                    // 通过消息队列发送关系删除通知
                    RabbitMQUtil.publish("DC.Resource.deleteEntityRelation", msg);
                }
            }
        } catch (Exception e) {
            // On failure an error log naming the directory and relation is published only if both
            // entity and directory can still be found; the caller gets code -1 in every case.
            MetadataEntityPO pkEntity = metadataDao.selectEntityByEntityId(relation.getPkEntityId());
            if (pkEntity != null) {
                MetadataDirectoryPO dir = metadataDao.selectDirectoryByDirectoryId(pkEntity.getDirectoryId());
                if (dir != null) {
                    String dirName = dir.getDirectoryName();
                    logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "级联删除数据关系删除" + ("Manage".equals(getDefaultCode()) ? "数据资源【" : "数据表【")
                            + dirName + "】中数据关系【" + relation.getRelationName() + "】失败", getDefaultCode(), tokenId);
                }
            }
            return ResultEntity.errorMessage(-1, "删除数据关系失败");
        }


        return ResultEntity.successMessage(true);
    }

    /**
     * Publishes an error-level log with stack text to "DC.Standard.log", tagged with the module
     * code of the current request.
     */
    private void logErrorInfo(String stackInfo, String msg, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        // Log type 0 is used for all logs in this class.
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * Publishes a system-level log with only a message, on the same queue and tags as error logs.
     */
    private void logSystemInfo(String msg, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);

        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 删除实体间整组关系
     *
     * @param pkEntityId
     * @param fkEntityId
     * @return
     */
    @Override
    public ResultEntity<Boolean> delEntityRelationGroup(Long pkEntityId, Long fkEntityId, String tokenId,
                                                        Integer dataResourceCategory, String platCode) {
        // Both ids are required to address a group.
        if (pkEntityId == null || fkEntityId == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DEL_RELATIONS_ENTITY_ID_NO_EMPTY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_DEL_RELATIONS_ENTITY_ID_NO_EMPTY.getMessage());
        }
        List<MetaEntityRelationsVO> allRelationsList = iResAndDataEntityRelation.getAllRelationsByPkAndFkEntityId(pkEntityId,
                fkEntityId, dataResourceCategory, platCode);
        // A pair with no rows counts as already deleted and returns success without a notice.
        if(CollectionUtils.isEmpty(allRelationsList)){
            return ResultEntity.successMessage(true);
        }
        // Removes every row between the pair in one call; the notice and log follow only when at
        // least one row was removed, yet success is returned either way.
        int count = iResAndDataEntityRelation.deleteRelationsByPkAndFkEntityId(pkEntityId, fkEntityId, dataResourceCategory, platCode);
        if (count > 0) {
            DeleteEntityRelationMsg msg = new DeleteEntityRelationMsg(pkEntityId, fkEntityId, tokenId, dataResourceCategory);
            // 通过消息队列发送关系删除通知
            RabbitMQUtil.publish("DC.Resource.deleteEntityRelation", msg);

            // The log names the pk entity, not its directory, and the group by the name of its
            // first row read before deletion.
            MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(pkEntityId, dataResourceCategory, platCode, tokenId);
            if(metadataEntity != null){
                CommonLogDTO logDTO = new CommonLogDTO();
                if("Manage".equals(getDefaultCode())){
                    // Wording depends on whether getDefaultCode() is "Manage".
                    logDTO.setLoggerInformation("删除数据关系 删除数据资源【" + metadataEntity.getEntityName() +"】中数据关系【" + allRelationsList.get(0).getRelationName() + "】");
                }else{
                    logDTO.setLoggerInformation("删除数据关系 删除数据表【" + metadataEntity.getEntityName() +"】中数据关系【" + allRelationsList.get(0).getRelationName() + "】");
                }
                logDTO.setPlatCode(platCode);
                logDTO.setTokenId(tokenId);
                logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
                logDTO.setLogType(0);
                logDTO.setModule_code(HeaderInterceptor.getModuleCode());
                RabbitMQUtil.publish("DC.Standard.log", logDTO);
            }
        }

        return ResultEntity.successMessage(true);
    }


    /**
     * 公共方法获取实体关系
     *
     * @param metadataEntity
     * @return
     */
    private MetadataEntityView getMetadataEntityView(MetadataEntityPO metadataEntity, Integer dataResourceCategory, String platCode, String tokenId) {
        MetadataEntityView entityView = new MetadataEntityView();

        // Every info item of the entity becomes an element of the view.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItems = MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(), dataResourceCategory, platCode, tokenId);
        for (MetadataEntityInfoItemPO metadataElement : metadataEntityInfoItems) {
            entityView.getMedataElementCol().add(new MetadataElementView(metadataElement));
        }
        //根据主Entity获取实体间关联关系(根据Pk获取)
        List<MetaEntityRelationsVO> childRelations = iResAndDataEntityRelation.getChildRelationsByEntityId
                (metadataEntity.getEntityId(), dataResourceCategory, platCode);
        // Child relations here are not filtered by type, and one view is kept per pk/fk pair.
        // Example: rows (10,20,a,b) and (10,20,c,d) give a single view for 10 to 20.
        for (MetaEntityRelationsVO relation : childRelations) {
            MetadataEntityRelationsView relationsView = new MetadataEntityRelationsView(relation);
            if (entityView.getChildRelations().stream().anyMatch(v -> v.getPkEntityId().equals(relationsView.getPkEntityId())
                    && v.getFkEntityId().equals(relationsView.getFkEntityId()))) {
                continue;
            }
            entityView.getChildRelations().add(relationsView);
        }
        // Id and name are set last; callers set the current-directory flag themselves.
        entityView.setEntityId(metadataEntity.getEntityId());
        entityView.setEntityName(metadataEntity.getEntityName());
        return entityView;
    }


    /**
     * 获取以实体为主表的关联关系
     *
     * @param pkEntityId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataEntityRelationsVO>> getEntityRelationsByPkEntityId(Long pkEntityId, String tokenId, Integer dataResourceCategory, String platCode) {
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
        // Child relations of the entity are copied field by field into response objects, where
        // only properties with matching names are copied.
        List<MetaEntityRelationsVO> childRelations = iResAndDataEntityRelation.getChildRelationsByEntityId
                (pkEntityId, dataResourceCategory, platCode);
        List<MetadataEntityRelationsVO> metadataEntityRelationsListVO = new ArrayList<>();
        for (MetaEntityRelationsVO metadataEntityRelationsPO : childRelations) {
            MetadataEntityRelationsVO metadataEntityRelationsVO = new MetadataEntityRelationsVO();
            BeanUtils.copyProperties(metadataEntityRelationsPO, metadataEntityRelationsVO);
            metadataEntityRelationsListVO.add(metadataEntityRelationsVO);
        }
        return ResultEntity.successMessage(metadataEntityRelationsListVO);
    }

    /**
     * 获取以实体为子表的关联关系
     *
     * @param fkEntityId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataEntityRelationsVO>> getEntityRelationsByFkEntityId(Long fkEntityId, String tokenId, Integer dataResourceCategory, String platCode) {
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
        //根据子Entity获取实体间关联关系(根据Fk获取)
        List<MetaEntityRelationsVO> parentRelations = iResAndDataEntityRelation.getRelationsByFkEntityId
                (fkEntityId, dataResourceCategory, platCode);
        // Same copying for relations where the entity is the fk side.
        List<MetadataEntityRelationsVO> metadataEntityRelationsListVO = new ArrayList<>();
        for (MetaEntityRelationsVO metadataEntityRelationsPO : parentRelations) {
            MetadataEntityRelationsVO metadataEntityRelationsVO = new MetadataEntityRelationsVO();
            BeanUtils.copyProperties(metadataEntityRelationsPO, metadataEntityRelationsVO);
            metadataEntityRelationsListVO.add(metadataEntityRelationsVO);
        }
        return ResultEntity.successMessage(metadataEntityRelationsListVO);
    }


    /**
     * 根据目录id获取元数据关联关系，当前返回空结果
     *
     * @param directoryId 目录id
     * @return
     */
    @Override
    public ResultEntity<List<MetadataEntityViewVO>> getRelationsByDirectoryId(Long directoryId, String tokenId) {
        // Returns a success wrapper whose payload is null.
        return ResultEntity.successMessage(null);
    }

    /**
     * 获取数据字典被使用情况
     *
     * @param getDataItemUsageDTO
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataDataItemUsageVO>> getDataItemUsageDetail(GetDataItemUsageDTO getDataItemUsageDTO, String platCode, String tokenId) {
        // A missing request or data item id is rejected.
        if (getDataItemUsageDTO == null || getDataItemUsageDTO.getDataItemId() == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_ID_EMPTY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_ID_EMPTY.getMessage());
        }
        // 仅Collection和Manage平台查询使用情况
        if (!"Collection".equals(platCode) && !"Manage".equals(platCode)) {
            return ResultEntity.successMessage(new ArrayList<>());
        }
        // Parameters for the file-table DAO; the remote call below gets the same values in a
        // string-only map.
        Map<String,Object> param = new HashMap<>();
        boolean isEscapeStr = false;
        if(dbType.equalsIgnoreCase("sqlserver")){
            isEscapeStr = true;
        }
        // The request object itself serves as the query model for the where fragment, with the
        // same " and " rule as the relation lists.
        String whereSql = (String) query.getWhereSqlStr(getDataItemUsageDTO, dbType, true, isEscapeStr).getObj();
        if (!StringUtil.isEmpty(whereSql) && getDataItemUsageDTO.getFilterModel()!= null) {
            whereSql = " and " + whereSql;
        }
        param.put("whereSql",whereSql);
        param.put("dataItemId",getDataItemUsageDTO.getDataItemId());
        // The remote API takes strings, so the data item id is sent in text form.
        Map<String, String> paramData = new HashMap<>();
        paramData.put("whereSql",whereSql);
        paramData.put("dataItemId", getDataItemUsageDTO.getDataItemId().toString());
        // Fields in standard-service tables that use the data item.
        List<DataItemUsedVO> dataItemUsedVOList = (List<DataItemUsedVO>) dataStandardClient.getFieldsByDataItemId(paramData,platCode, tokenId).getObj();
        List<MetadataDataItemUsageVO> usagesVOList = new ArrayList<>();
        if(!CollectionUtils.isEmpty(dataItemUsedVOList)){
            for(DataItemUsedVO po : dataItemUsedVOList){
                MetadataDataItemUsageVO vo = new MetadataDataItemUsageVO();
                BeanUtils.copyProperties(po, vo);
                // The directory id arrives as text and is parsed as a long; non-numeric text
                // throws NumberFormatException.
                ResAndDataDirectoryDTO dir = MetadataManager.selectDirectoryByDirectoryId(Long.valueOf(Long.parseLong(vo.getDirectoryId())),
                        platCode, vo.getDataCategory());
                if(dir != null){
                    // Each usage is labelled with its directory's parent name when both
                    // directories exist.
                    ResAndDataDirectoryDTO parentDir = MetadataManager.selectDirectoryByDirectoryId(dir.getParentDirectoryId(),
                            platCode, vo.getDataCategory());
                    if(parentDir != null){
                        vo.setParentDirectoryName(parentDir.getDirectoryName());
                    }
                }
                // Table type 0 marks standard-service tables; file tables below get 1, so callers
                // can tell the two sources apart in one list.
                vo.setTableType(0);
                usagesVOList.add(vo);
            }
        }
        List<MetadataDataItemUsagePO> fileTableUsagesPOList = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class)
                .getDataItemUsageList(param);

        if(!CollectionUtils.isEmpty(fileTableUsagesPOList)){
            for(MetadataDataItemUsagePO po : fileTableUsagesPOList){
                MetadataDataItemUsageVO vo = new MetadataDataItemUsageVO();
                BeanUtils.copyProperties(po, vo);
                vo.setTableType(1);
                usagesVOList.add(vo);
            }
        }

        return ResultEntity.successMessage(usagesVOList);
    }

    /**
     * 获取父目录id集合
     *
     * @param directoryId
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<List<String>> getParentDirectoryIds(Long directoryId, Integer dataResourceCategory, String platCode) {
        // Only the "Collection" and "Manage" platforms have directory trees here; others get an
        // empty list.
        if (!"Collection".equals(platCode) && !"Manage".equals(platCode)) {
            return ResultEntity.successMessage(new ArrayList<>());
        }
        List<String> list = MetadataManager.getParentDirectoryIds(directoryId, dataResourceCategory, platCode);
        return ResultEntity.successMessage(list);
    }


    /**
     * 校验关系是否合法
     *
     * @param relation
     * @return
     */
    public boolean relationValid(MetadataEntityRelationsPO relation) {
        // A relation counts as valid only when it exists and all five ids are set; otherwise
        // false.
        if (relation == null) {
            return false;
        }
        if (relation.getPkEntityId() == null || relation.getFkEntityId() == null || relation.getFkInfoItemId() == null
                || relation.getPkInfoItemId() == null || relation.getRelationId() == null) {

            return false;
        }
        return true;
    }

    /**
     * 根据目录id获取当前表的子表关系信息
     *
     * @param directoryId
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<EntityChildRelationsItemVO>> getChildEntityRelationsByDirectoryId(Long directoryId, String tokenId, Integer dataResourceCategory, String platCode) {
        // Any exception while building the tree is logged and turned into a failure code.
        try {
            MetadataEntityPO metadataEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataResourceCategory,
                    platCode, tokenId);
            // A directory without a master entity is an error here, unlike the graph method, which
            // returns an empty list.
            if (null == metadataEntity) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_BY_DIRECTOY_ID_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_BY_DIRECTOY_ID_FAILED.getMessage());
            }

            // These caches are shared by the whole recursion, so an entity or item reached at
            // several depths is fetched once.
            Map<Long, MetadataEntityPO> metadataEntityMap = new HashMap<>();
            Map<Long, MetadataEntityInfoItemPO> infoItemMap = new HashMap<>();

            Long entityId = metadataEntity.getEntityId();
            List<EntityChildRelationsItemVO> entityChildRelationsItems = getEntityChildRelationsByPkEntityId(entityId,
                    metadataEntityMap, infoItemMap, dataResourceCategory, platCode, tokenId);

            return ResultEntity.successMessage(entityChildRelationsItems);
        } catch (Exception e) {
            LogHelper.error("根据目录id获取当前表的子表关系信息异常:", ExceptionUtil.getStackTraceMsg(e));
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CHILD_RELATIONS_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_GET_CHILD_RELATIONS_FAILED.getMessage());
        }
    }

    /**
     * 循环遍历获取所有子表关系
     *
     * @param entityId
     * @return
     */
    public List<EntityChildRelationsItemVO> getEntityChildRelationsByPkEntityId(Long entityId,
                                                                                Map<Long, MetadataEntityPO> metadataEntityMap,
                                                                                Map<Long, MetadataEntityInfoItemPO> infoItemMap,
                                                                                Integer dataResourceCategory, String platCode,
                                                                                String tokenId) {
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
        List<EntityChildRelationsItemVO> entityRelations = new ArrayList<>();
        // All child relations of the entity, unfiltered by type, are read on every call, including
        // each recursive call.
        List<MetaEntityRelationsVO> currentRelations = iResAndDataEntityRelation.getChildRelationsByEntityId
                (entityId, dataResourceCategory, platCode);
        for (MetaEntityRelationsVO relationItem : currentRelations) {
            EntityChildRelationsItemVO currentRelation = new EntityChildRelationsItemVO();

            currentRelation.setRelationId(relationItem.getRelationId());
            currentRelation.setRelationName(relationItem.getRelationName());

            Long pkEntityId = relationItem.getPkEntityId();
            MetadataEntityPO pkMetadataEntity = getEntityFromCache(metadataEntityMap, pkEntityId,
                    dataResourceCategory, platCode, tokenId);
            // A relation whose pk entity, either item or fk entity cannot be found is dropped
            // along with everything below it.
            if (null == pkMetadataEntity) {
                continue;
            }
            currentRelation.setPkEntityId(pkEntityId);
            currentRelation.setPkEntityName(pkMetadataEntity.getEntityName());
            currentRelation.setPkDirectoryId(pkMetadataEntity.getDirectoryId());

            Long pkInfoItemId = relationItem.getPkInfoItemId();
            MetadataEntityInfoItemPO pkMetadataInfoItem = getInfoItemFromCache(tokenId, platCode,
                    dataResourceCategory, infoItemMap, pkInfoItemId);
            if (null == pkMetadataInfoItem) {
                continue;
            }
            currentRelation.setPkInfoItemId(pkInfoItemId);
            currentRelation.setPkInfoItemName(pkMetadataInfoItem.getInfoItemName());
            currentRelation.setPkDataItemName(pkMetadataInfoItem.getDataItemName());

            Long fkEntityId = relationItem.getFkEntityId();
            MetadataEntityPO fkMetadataEntity = getEntityFromCache(metadataEntityMap, fkEntityId,
                    dataResourceCategory, platCode, tokenId);
            if (null == fkMetadataEntity) {
                continue;
            }
            currentRelation.setFkEntityId(fkEntityId);
            currentRelation.setFkEntityName(fkMetadataEntity.getEntityName());
            currentRelation.setFkDirectoryId(fkMetadataEntity.getDirectoryId());

            Long fkInfoItemId = relationItem.getFkInfoItemId();
            MetadataEntityInfoItemPO fkMetadataInfoItem = getInfoItemFromCache(tokenId, platCode,
                    dataResourceCategory, infoItemMap, fkInfoItemId);
            if (null == fkMetadataInfoItem) {
                continue;
            }
            currentRelation.setFkInfoItemId(fkInfoItemId);
            currentRelation.setFkInfoItemName(fkMetadataInfoItem.getInfoItemName());
            currentRelation.setFkDataItemName(fkMetadataInfoItem.getDataItemName());

            // Recursion on the child builds the tree. Example: A to B and B to C give A's list one
            // entry for A to B whose children hold one entry for B to C with an empty list; an
            // entity reachable by two paths appears under each.
            List<EntityChildRelationsItemVO> childRelations =
                    getEntityChildRelationsByPkEntityId(fkEntityId, metadataEntityMap, infoItemMap,
                            dataResourceCategory, platCode, tokenId);
            currentRelation.setChildRelations(childRelations);
            entityRelations.add(currentRelation);
        }
        return entityRelations;
    }

    /**
     * 获取共享级别、共享方式 - 数据资源/数据服务等使用情况
     * @param usageDTO 查询条件
     * @param platCode 开发平台
     * @param tokenId 用户凭证
     * */
    @Override
    public ResultEntity<List<DataRangeUsageVO>> getDataRangeUsageDetail(GetDataRangeUsageDTO usageDTO, String platCode, String tokenId) {
        List<DataRangeUsageVO> usagesVOList = new ArrayList<>();
        // Code-table usages from metadata tables are marked table type 0.
        List<DataRangeUsagePO> usagesPOList = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class)
                .getDataRangeUsageList(usageDTO.getCodeTableId());
        if(!CollectionUtils.isEmpty(usagesPOList)){
            for(DataRangeUsagePO po : usagesPOList){
                DataRangeUsageVO vo = new DataRangeUsageVO();
                // Type and platform are set before copyProperties, so a same-named property on the
                // source would replace them.
                vo.setTableType(0);
                vo.setPlatCode(platCode);
                BeanUtils.copyProperties(po, vo);
                usagesVOList.add(vo);
            }
        }
        // Usages from file tables are appended after the metadata ones and marked table type 1.
        List<DataRangeUsagePO> fileTableUsagesPOList = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class)
                .getDataRangeUsageList(usageDTO.getCodeTableId());
        if(!CollectionUtils.isEmpty(fileTableUsagesPOList)){
            for(DataRangeUsagePO po : fileTableUsagesPOList){
                DataRangeUsageVO vo = new DataRangeUsageVO();
                vo.setTableType(1);
                vo.setPlatCode(platCode);
                BeanUtils.copyProperties(po, vo);
                usagesVOList.add(vo);
            }
        }

        return ResultEntity.successMessage(usagesVOList);
    }

    /**
     * 获取实体的子表关系
     * @param pkEntityId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataEntityRelationsVO>> getChildRelationsByEntityId(Long pkEntityId, Integer dataResourceCategory) {
        List<MetadataEntityRelationsVO> metadataEntityRelationsVOList = new ArrayList<>();
        // Reads with getDefaultCode() as platform code and copies each relation into a response
        // object; an empty or null result gives an empty list.
        List<MetaEntityRelationsVO> metadataEntityRelationsList =
                iResAndDataEntityRelation.getChildRelationsByEntityId(pkEntityId, dataResourceCategory, getDefaultCode());
        if(!CollectionUtils.isEmpty(metadataEntityRelationsList)){
            for(MetaEntityRelationsVO metadataEntityRelationsPO : metadataEntityRelationsList){
                MetadataEntityRelationsVO metadataEntityRelationsVO = new MetadataEntityRelationsVO();
                BeanUtils.copyProperties(metadataEntityRelationsPO, metadataEntityRelationsVO);
                metadataEntityRelationsVOList.add(metadataEntityRelationsVO);
            }
        }
        return ResultEntity.successMessage(metadataEntityRelationsVOList);
    }

}
