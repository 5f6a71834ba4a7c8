/*
 * Builds directory trees for the data-apply side in two ways. getDirectoryTreeTable forwards the
 * request to the remote DataApplyClient and converts the nested items it returns into
 * DirectoryTreeVO nodes, numbering levels from 1 and passing parent ids down the recursion.
 * getDirectoryTreeTableForRes builds the tree locally instead: one root per special database, with
 * that database's directories loaded from the DAO, optionally narrowed to master-table directories
 * and to a name search, then linked parent to child by getTreeResult and findChildren. Both
 * answers wrap a map with "directoryTreeList" and "selectParentIdList" entries.
 * parseMetadataEntity and parseEntityFieldInfo separately map remote entity and field records to
 * metadata VOs.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.prirera.core.service.authorize.IAuthorize;
import com.prirera.data.center.entity.dto.resource.apply.GetApplyDirectoryTreeDTO;
import com.prirera.data.center.entity.dto.resource.apply.GetApplyEntityInfoVO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.vo.resource.apply.ApplyDirectoryTreeItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.ApplyDirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.dao.specialdatabase.IResSpecialDatabaseDao;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.specialdatabase.ResDirectoryPO;
import com.prirera.data.resource.entity.po.specialdatabase.ResSpecialDatabasePO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.datasync.impl.handle.DirectoryTreeSearcherHandler;
import com.prirera.data.resource.service.metadata.IApplyService;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.data.resource.service.specialdatabase.IResSpecialDatabase;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Service
public class ApplyServiceImpl implements IApplyService {

    /**
     * Remote client used only by getDirectoryTreeTable; the request's tokenId is passed with each
     * query.
     */
    @Autowired
    private DataApplyClient dataApplyClient;
    /**
     * Loads the directories of one special database inside getListResultEntity.
     */
    @Autowired
    private IResSpecialDatabaseDao iResSpecialDatabaseDao;
    @Autowired
    private IResSpecialDatabase iResSpecialDatabase;

    @Autowired
    private IAuthorize authorize;
    /**
     * Lists the special databases that become the roots of the locally built tree.
     */
    @Autowired
    private IResSpecialDatabaseDao resSpecialDatabaseDao;

    public final static String THEMATIC_LIBRARY = "专题库_";

    /**
     * Supplies the entity ids of child tables, which getMasterTableDirectoryIds subtracts to leave
     * master tables.
     */
    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;

    /**
     * Always answers with success. Any exception while calling the remote service or converting
     * its answer is printed and replaced by an empty "directoryTreeList", so a caller cannot tell
     * a failure from an empty tree.
     */
    @Override
    public ResultEntity<Map> getDirectoryTreeTable(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, String platCode) {
        Map resultMap = new HashMap();
        try {
            GetApplyDirectoryTreeDTO getApplyDirectoryTreeDTO = new GetApplyDirectoryTreeDTO();
            // String.valueOf turns a null directory id into the text "null" rather than null.
            getApplyDirectoryTreeDTO.setDirectoryId(String.valueOf(getDirectoryTreeDataDTO.getDirectoryId()));
            getApplyDirectoryTreeDTO.setDirectoryName(getDirectoryTreeDataDTO.getDirectoryName());
            getApplyDirectoryTreeDTO.setDirectoryType(getDirectoryTreeDataDTO.getDirectoryType());
            // Normalises the flag so the remote side only sees TRUE or FALSE; null or any other
            // value becomes FALSE.
            if (DCConst.TRUE.equals(getDirectoryTreeDataDTO.getIsOnlyMasterTable())) {
                getApplyDirectoryTreeDTO.setIsOnlyMasterTable(getDirectoryTreeDataDTO.getIsOnlyMasterTable());
            } else {
                getApplyDirectoryTreeDTO.setIsOnlyMasterTable(DCConst.FALSE);
            }
            ResultEntity<List<ApplyDirectoryTreeItemVO>> directoryTree = this.dataApplyClient.getDirectoryTree(getApplyDirectoryTreeDTO, getDirectoryTreeDataDTO.getTokenId());
            // A null getObj() is handled like an empty list by handleApplyDirectoryTree, while a
            // non-numeric id in the answer throws from Long.valueOf and lands in the catch below.
            List<DirectoryTreeVO> directoryTreeVOS = handleApplyDirectoryTree(directoryTree.getObj(), platCode);
            resultMap.put("directoryTreeList", directoryTreeVOS);
        } catch (Exception e) {
            resultMap.put("directoryTreeList", new ArrayList<>());
            e.printStackTrace();
        }
        List<String> selectParentIdList = getSelectParentId(getDirectoryTreeDataDTO.getSelectIdList());
        resultMap.put("selectParentIdList", selectParentIdList);
        return ResultEntity.successMessage(resultMap);
    }

    /**
     * Returns null for null input. The entity id fills both the directory id and the entity id;
     * ids go through Long.valueOf, and a null id stays null.
     */
    @Override
    public MetadataEntityVO parseMetadataEntity(GetApplyEntityInfoVO.EntityInfo entityInfo) {
        if (entityInfo == null) {
            return null;
        }
        MetadataEntityVO result = new MetadataEntityVO();
        Long entityId = entityInfo.getEntityId() == null ? null : Long.valueOf(entityInfo.getEntityId());
        result.setDirectoryId(entityId);
        result.setEntityId(entityId);
        result.setDataSourceId(entityInfo.getDataSourceId() == null ? null : Long.valueOf(entityInfo.getDataSourceId()));
        result.setEntityTableName(entityInfo.getEntityTableName());
        result.setEntityName(entityInfo.getEntityName());
        result.setTableIsSync(entityInfo.getTableIsSync());
        return result;
    }

    /**
     * Returns null for null input. The parent id is always cleared, and the order comes from the
     * field's position in its entity (inEntityOrder); numeric ids go through Long.valueOf, keeping
     * null as null.
     */
    @Override
    public MetadataEntityInfoItemVO parseEntityFieldInfo(GetApplyEntityInfoVO.FieldListInfo field) {
        if (field == null) {
            return null;
        }
        MetadataEntityInfoItemVO result = new MetadataEntityInfoItemVO();
        result.setDataItemName(field.getDataItemName());
        result.setIsPrimaryKey(field.getIsPrimaryKey());
        result.setInfoItemName(field.getInfoItemName());
        result.setInfoItemId(field.getInfoItemId() == null ? null : Long.valueOf(field.getInfoItemId()));
        result.setEntityId(field.getEntityId() == null ? null : Long.valueOf(field.getEntityId()));
        result.setDataItemId(field.getInfoItemId() == null ? null : Long.valueOf(field.getInfoItemId()));
        result.setInfoItemParentId(null);
        result.setInfoItemType(field.getInfoItemType());
        result.setIsRequired(field.getIsRequired());
        result.setInfoItemOrder(field.getInEntityOrder());
        result.setInfoItemStatus(field.getInfoItemStatus());
        result.setDataRange(field.getDataRange());
        result.setDataRule(field.getDataRule());
        result.setDataRuleDescription(field.getDataRuleDescription());
        return result;
    }

    private List<String> getSelectParentId(List<Long> selectDirectoryIdList) {
        return null;
    }

    /**
     * Converts the top level of the remote tree. These nodes get level 1 and no parent id, every
     * node gets order 0 and the given platCode, and an empty fileTableId becomes null. Null or
     * empty input gives an empty list.
     */
    private List<DirectoryTreeVO> handleApplyDirectoryTree(List<ApplyDirectoryTreeItemVO> treeList, String platCode) {
        List<DirectoryTreeVO> directoryTreeVOList = new ArrayList<>();
        if (CollectionUtils.isEmpty(treeList)) {
            return directoryTreeVOList;
        }
        DirectoryTreeVO directoryTreeVO = null;
        Integer directoryLevel = 1;
        for (ApplyDirectoryTreeItemVO treeItem : treeList) {
            directoryTreeVO = new DirectoryTreeVO();
            directoryTreeVO.setDirectoryName(treeItem.getDirectoryName());
            directoryTreeVO.setDirectoryId(treeItem.getDirectoryId() == null ? null : Long.valueOf(treeItem.getDirectoryId()));
            directoryTreeVO.setDirectoryType(treeItem.getDirectoryType());
            directoryTreeVO.setDirectoryLevel(directoryLevel);
            directoryTreeVO.setDirectoryOrder(0);
            directoryTreeVO.setFileTableId(StringUtils.isEmpty(treeItem.getFileTableId()) ? null : Long.valueOf(treeItem.getFileTableId()));
            directoryTreeVO.setPlatCode(platCode);
            // Only nodes with children recurse, so leaves never get a children list set here.
            if (!CollectionUtils.isEmpty(treeItem.getChildren())) {
                this.recursionHandleApplyDirectoryTree(directoryTreeVO, treeItem.getChildren(), directoryLevel + 1, platCode);
            }
            directoryTreeVOList.add(directoryTreeVO);
        }
        return directoryTreeVOList;
    }

    /**
     * Depth-first copy of one child list into a fresh children list on the parent. The level
     * passed in grows by one per step: top items are level 1, their children 2 and grandchildren
     * 3.
     */
    private void recursionHandleApplyDirectoryTree(DirectoryTreeVO parentDirectoryTreeVO, List<ApplyDirectoryTreeItemVO> children, Integer directoryLevel, String platCode) {
        parentDirectoryTreeVO.setChildren(new ArrayList<>());
        DirectoryTreeVO directoryTreeVO = null;
        for (ApplyDirectoryTreeItemVO treeItem : children) {
            directoryTreeVO = new DirectoryTreeVO();
            directoryTreeVO.setDirectoryName(treeItem.getDirectoryName());
            directoryTreeVO.setDirectoryId(treeItem.getDirectoryId() == null ? null : Long.valueOf(treeItem.getDirectoryId()));
            directoryTreeVO.setDirectoryType(treeItem.getDirectoryType());
            directoryTreeVO.setDirectoryLevel(directoryLevel);
            directoryTreeVO.setDirectoryOrder(0);
            // The parent id comes from the already converted parent, so it is null whenever that
            // parent's remote id was null.
            directoryTreeVO.setParentDirectoryId(parentDirectoryTreeVO.getDirectoryId());
            directoryTreeVO.setFileTableId(StringUtils.isEmpty(treeItem.getFileTableId()) ? null : Long.valueOf(treeItem.getFileTableId()));
            directoryTreeVO.setPlatCode(platCode);

            if (!CollectionUtils.isEmpty(treeItem.getChildren())) {
                this.recursionHandleApplyDirectoryTree(directoryTreeVO, treeItem.getChildren(), directoryLevel + 1, platCode);

            }
            parentDirectoryTreeVO.getChildren().add(directoryTreeVO);
        }
    }

    /**
     * @param getDirectoryTreeDataDTO 请求参数
     * @param platCode                平台对接
     * @return 操作结果
     */
    @Override
    public ResultEntity<Map> getDirectoryTreeTableForRes(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, String platCode) {
        // This tree is built locally, and null is passed below as the directory id, so null is
        // what reaches the DAO as its first argument.
        Map data = new HashMap();
        // Falls back to dataCategory when dataResourceCategory is unset. This writes into the
        // caller's DTO, so later reads in this request see the filled-in value.
        if (ObjectUtils.isEmpty(getDirectoryTreeDataDTO.getDataResourceCategory())) {
            getDirectoryTreeDataDTO.setDataResourceCategory(getDirectoryTreeDataDTO.getDataCategory());
        }
        ResultEntity result = this.getDirectoryTreeDataForApply(platCode, getDirectoryTreeDataDTO, null);
        // A non-zero code is returned as is, without the map wrapper; getListResultEntity itself
        // answers through successMessage on both of its return paths.
        if (result.getCode() != 0) {
            return result;
        }
        data.put("directoryTreeList", result.getObj());
        List<String> selectParentIdList = getSelectParentId(getDirectoryTreeDataDTO.getSelectIdList());
        data.put("selectParentIdList", selectParentIdList);
        return ResultEntity.successMessage(data);
    }

    /**
     * 处理目录树查询-Apply
     *
     * @param platCode
     * @param getDirectoryTreeDataDTO
     * @return
     */
    private ResultEntity getDirectoryTreeDataForApply(String platCode, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, Long directoryId) {
        ResultEntity<List<ApplyDirectoryTreeVO>> resultEntity = null;

        resultEntity = this.getListResultEntity(platCode, getDirectoryTreeDataDTO, directoryId);
        return resultEntity;
    }

    private ResultEntity<List<ApplyDirectoryTreeVO>> getListResultEntity(String platCode, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, Long directoryId) {
        // An empty PO with no fields set is passed as the query argument.
        ResSpecialDatabasePO specialdatabasePO = new ResSpecialDatabasePO();
        List<ApplyDirectoryTreeVO> directoryTreeList = new ArrayList<>();
        List<ResSpecialDatabasePO> resSpecialDatabaseList = resSpecialDatabaseDao.selectResSpecialDatabaseAll(specialdatabasePO);
        List<Long> mainTableIds = new ArrayList<>();
        // Master-table ids are computed only when isOnlyMasterTable is TRUE; otherwise the list
        // stays empty and the filter in the loop below never applies.
        if (DCConst.TRUE.equals(getDirectoryTreeDataDTO.getIsOnlyMasterTable())) {
            mainTableIds = getMasterTableDirectoryIds(getDirectoryTreeDataDTO.getDataResourceCategory(), platCode, getDirectoryTreeDataDTO.getTokenId());
        }

        for (ResSpecialDatabasePO resSpecialDatabasePO : resSpecialDatabaseList) {
            ApplyDirectoryTreeVO directoryTree = new ApplyDirectoryTreeVO();
            // The raw name is used only when the DTO's own platCode is "Apply". This reads the
            // DTO, not the platCode parameter, and every other value gets the prefix.
            if (Objects.equals("Apply", getDirectoryTreeDataDTO.getPlatCode())) {
                directoryTree.setDirectoryName(resSpecialDatabasePO.getSpecialDatabaseName());
            } else {
                directoryTree.setDirectoryName("专题库__" + resSpecialDatabasePO.getSpecialDatabaseName());
            }
            directoryTree.setParentDirectoryId(null);
            directoryTree.setDirectoryId(resSpecialDatabasePO.getSpecialDatabaseId());
            directoryTree.setSpecialDatabaseId(resSpecialDatabasePO.getSpecialDatabaseId());
            directoryTreeList.add(directoryTree);
        }

        for (ApplyDirectoryTreeVO directoryTreeVO : directoryTreeList) {
            List<ResDirectoryPO> resDirectoryPOList = new ArrayList<>();
            // Both caches are created fresh for each special database, so nothing put in them is
            // shared between roots.
            Map<Long, ResAndDataEntityDTO> resAndDataEntityCache = new HashMap<>(); // 用来保存ResAndDataEntity对象的缓存
            Map<Long, List<MetaEntityRelationsVO>> metaRelationsCache = new HashMap<>(); // 用来保存MetaEntityRelations对象的缓存

            // Without a name the DAO gets null for the pattern; with one, handleLikeSql prepares
            // the text first and the result is passed as the name argument.
            if (StringUtils.isEmpty(getDirectoryTreeDataDTO.getDirectoryName())) {
                resDirectoryPOList = iResSpecialDatabaseDao.selectAllDirectoryByDirectoryId(directoryId, getDirectoryTreeDataDTO.getDirectoryType(), null, null, directoryTreeVO.getDirectoryId());
            } else {
                String directoryName = DirectoryTreeSearcherHandler.handleLikeSql(getDirectoryTreeDataDTO.getDirectoryName());
                resDirectoryPOList = iResSpecialDatabaseDao.selectAllDirectoryByDirectoryId(directoryId, getDirectoryTreeDataDTO.getDirectoryType(), directoryName, null, directoryTreeVO.getDirectoryId());
            }
            List<ApplyDirectoryTreeVO> directoryChildTreeList = new ArrayList<>();
            // A null DAO result is treated as no directories.
            if (CollectionUtils.isEmpty(resDirectoryPOList)) {
                resDirectoryPOList = new ArrayList<>();
            }
            for (ResDirectoryPO resDirectoryPO : resDirectoryPOList) {
                // Drops ITEM_INFO directories that are not master tables, but only when the master
                // list is non-empty. With mainTableIds [11, 12], ITEM_INFO directory 13 is
                // skipped, 11 is kept, and a directory of any other type is kept; an empty master
                // list keeps them all.
                if (DCConst.MetadataDirectoryType.ITEM_INFO.equals(resDirectoryPO.getDirectoryType()) && !CollectionUtils.isEmpty(mainTableIds) && !mainTableIds.contains(resDirectoryPO.getDirectoryId())) {
                    continue;
                }
                ApplyDirectoryTreeVO directoryTree = new ApplyDirectoryTreeVO();
                directoryTree.setDirectoryName(resDirectoryPO.getDirectoryName());
                directoryTree.setParentDirectoryId(resDirectoryPO.getParentDirectoryId());
                directoryTree.setDirectoryId(resDirectoryPO.getDirectoryId());
                directoryTree.setDirectoryLevel(resDirectoryPO.getDirectoryLevel());
                directoryTree.setDirectoryType(resDirectoryPO.getDirectoryType());
                directoryTree.setDirectoryOrder(resDirectoryPO.getDirectoryOrder());
                directoryTree.setSpecialDatabaseId(resDirectoryPO.getSpecialDatabaseId());
                directoryChildTreeList.add(directoryTree);
            }
            List<ApplyDirectoryTreeVO> parentDirectoryTreeList;
            // The subtree roots are the directories with no parent or, when the request names a
            // directory id, the directories directly under it. A loaded directory that cannot be
            // reached from these roots through parent ids is left out of the tree.
            if (getDirectoryTreeDataDTO.getDirectoryId() == null) {
                parentDirectoryTreeList = directoryChildTreeList.stream().filter(s -> s.getParentDirectoryId() == null).collect(Collectors.toList());
            } else {
                parentDirectoryTreeList = directoryChildTreeList.stream().filter(s -> getDirectoryTreeDataDTO.getDirectoryId().equals(s.getParentDirectoryId())).collect(Collectors.toList());
            }
            // Links the rest of directoryChildTreeList under those roots in place, so the filtered
            // list already holds full subtrees when it is set as the children.
            getTreeResult(parentDirectoryTreeList, directoryChildTreeList, platCode, getDirectoryTreeDataDTO.getTokenId(), getDirectoryTreeDataDTO.getDataResourceCategory(), metaRelationsCache, resAndDataEntityCache);
            directoryTreeVO.setChildren(parentDirectoryTreeList);
        }
        // With a name search, special databases whose children came back empty are dropped by
        // processApplyQuery; without one, every special database is returned, even one with no
        // children.
        if (!StringUtils.isEmpty(getDirectoryTreeDataDTO.getDirectoryName())) {
            return ResultEntity.successMessage(processApplyQuery(directoryTreeList));
        }
        return ResultEntity.successMessage(directoryTreeList);
    }

    /**
     * Starts from every ITEM_INFO directory, maps each to its entity id and removes entries whose
     * entity is a child table; the keys that remain are master-table directories. Example: {1→100,
     * 2→200, 3→300} with child ids [200] leaves directories 1 and 3.
     */
    private List<Long> getMasterTableDirectoryIds(Integer dataResourceCategory, String platCode, String tokenId) {
        List<ResAndDataDirectoryDTO> resAndDataDirectories = MetadataManager.selectDirectoryByType(DCConst.MetadataDirectoryType.ITEM_INFO, platCode, dataResourceCategory);
        List<Long> dirIds = resAndDataDirectories.stream().map(ResAndDataDirectoryDTO::getDirectoryId).collect(Collectors.toList());
        List<Long> childTableEntityIds = iResAndDataEntityRelation.getChildTableEntityIds(dataResourceCategory, platCode);
        Map<Long, Long> dirIdAndEntityIdMap = MetadataManager.getEntityIdsByDirectoryIds(dirIds, dataResourceCategory, platCode, tokenId);
        // Removing through the values() view deletes whole map entries, so every directory that
        // maps to any child entity is dropped.
        dirIdAndEntityIdMap.values().removeAll(childTableEntityIds);
        List<Long> masterTableDirIds = new ArrayList(dirIdAndEntityIdMap.keySet());
        return masterTableDirIds;
    }

    /**
     * Keeps, in order, only the roots whose children list is non-null and non-empty; null or empty
     * input gives an empty list.
     */
    private List<ApplyDirectoryTreeVO> processApplyQuery(List<ApplyDirectoryTreeVO> directoryTreeList) {
        List<ApplyDirectoryTreeVO> resultDirectoryTreeList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(directoryTreeList)) {
            for (ApplyDirectoryTreeVO applyDirectoryTreeVO : directoryTreeList) {
                List<ApplyDirectoryTreeVO> children = applyDirectoryTreeVO.getChildren();
                if (!CollectionUtils.isEmpty(children)) {
                    resultDirectoryTreeList.add(applyDirectoryTreeVO);
                }
            }
        }
        return resultDirectoryTreeList;
    }

    /**
     * Sets isRelationshipComplete on each subtree root, then links its descendants through
     * findChildren. A root that has a parent id in the RES category looks that parent up through
     * MetadataManager and is marked FALSE when the parent is an ITEM_INFO directory; every other
     * root is marked TRUE.
     */
    public void getTreeResult(List<ApplyDirectoryTreeVO> directoryList, List<ApplyDirectoryTreeVO> directoryDataList, String platCode, String tokenId, Integer dataResourceCategory, Map<Long, List<MetaEntityRelationsVO>> metaRelationsCache, Map<Long, ResAndDataEntityDTO> resAndDataEntityCache) { //第一层
        for (ApplyDirectoryTreeVO directoryTreeVO : directoryList) {
            if (directoryTreeVO.getParentDirectoryId() != null && DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                ResAndDataDirectoryDTO parentResAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(directoryTreeVO.getParentDirectoryId(), platCode, dataResourceCategory);
                if (DCConst.MetadataDirectoryType.ITEM_INFO.equals(parentResAndDataDirectoryDTO.getDirectoryType())) {
                    directoryTreeVO.setIsRelationshipComplete(DCConst.FALSE);//上层关系不完整
                } else {
                    directoryTreeVO.setIsRelationshipComplete(DCConst.TRUE);
                }
                // The parent name is filled only in this branch, from the lookup; other roots get
                // no parent name here.
                directoryTreeVO.setParentDirectoryName(parentResAndDataDirectoryDTO.getDirectoryName());
            } else {
                directoryTreeVO.setIsRelationshipComplete(DCConst.TRUE);
            }
            findChildren(directoryTreeVO, directoryDataList, platCode, tokenId, dataResourceCategory, resAndDataEntityCache, metaRelationsCache);
        }
    }

    /**
     * Recursively attaches each entry whose parent id equals this node's id, scanning the whole
     * list again at every level. It returns the same node it was given, so the caller passes the
     * filled child straight to add. Parent links must form a tree, because a cycle would keep
     * recursing.
     */
    public ApplyDirectoryTreeVO findChildren(ApplyDirectoryTreeVO directoryTreeVO, List<ApplyDirectoryTreeVO> metadataDirectoryList, String platCode, String tokenId, Integer dataResourceCategory, Map<Long, ResAndDataEntityDTO> resAndDataEntityCache, Map<Long, List<MetaEntityRelationsVO>> metaRelationsCache) {
        for (ApplyDirectoryTreeVO directoryTree : metadataDirectoryList) {
            if (directoryTreeVO.getDirectoryId().equals(directoryTree.getParentDirectoryId())) {
                if (directoryTreeVO.getChildren() == null) {
                    directoryTree.setPlatCode(platCode);
                    directoryTreeVO.setChildren(new ArrayList<>());
                }

                // Same rule as getTreeResult, applied to the current node's type directly: in RES,
                // a child of an ITEM_INFO directory is marked FALSE and any other child TRUE.
                if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory) && DCConst.MetadataDirectoryType.ITEM_INFO.equals(directoryTreeVO.getDirectoryType())) {
                    directoryTree.setIsRelationshipComplete(DCConst.FALSE);//上层关系不完整
                } else {
                    directoryTree.setIsRelationshipComplete(DCConst.TRUE);
                }
                directoryTree.setParentDirectoryName(directoryTreeVO.getDirectoryName());
                directoryTree.setPlatCode(platCode);
                directoryTreeVO.add(findChildren(directoryTree, metadataDirectoryList, platCode, tokenId, dataResourceCategory, resAndDataEntityCache, metaRelationsCache));
            }
            // Every scanned entry gets platCode whether it matched or not, so once any root has
            // been processed, all entries in the list carry it, including ones never attached.
            directoryTree.setPlatCode(platCode);
        }
        return directoryTreeVO;
    }

}
