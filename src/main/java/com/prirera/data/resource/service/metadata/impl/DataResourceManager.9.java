package com.prirera.data.resource.service.metadata.impl;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.DragDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateDirectoryPathDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.metadata.DirectoryTreeContainEntityIdVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * <p>描述：文件夹管理接口实现</p>
 */
@RefreshScope
public abstract class DataResourceManager implements IDataResource, IManage {
    private static String DEFAULT_SCHEMA = "dbo";

    /**
     * Supplies the child-table entity ids that are excluded from the master-table tree.
     */
    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;

    /**
     * Uses the given entity, or else the directory's master entity. If neither exists, a new
     * master entity is created. Returns null only when the directory can't be found.
     */
    @Override
    public MetadataEntityPO createOrRefreshMetadataEntity(Long directoryId, String tableName, String schemaName, String platCode, MetadataDirectoryPO metadataDirectoryPO, MetadataEntityPO entity, String tokenId) {
        if (entity == null) {
            entity = thisDirectoryExistMasterEntity(directoryId, platCode);
        }
        if (entity == null) {
            MetadataDirectoryPO metadataDirectory = metadataDirectoryPO;
            if (metadataDirectory == null) {
                // The directory is read from the DAO only when the caller did not supply it.
                metadataDirectory = ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).selectDirectoryByDirectoryId(directoryId);
            }
            if (metadataDirectory == null) {
                logSystemInfo("根据目录ID获取目录信息失败", getDefaultCode(), tokenId);
                return null;
            }
            // StringUtils.isEmpty treats null and "" alike. Example: a null tableName in directory
            // "orders" names the entity and its table "orders".
            String name = StringUtils.isEmpty(tableName) ? metadataDirectory.getDirectoryName() : tableName;
            entity = new MetadataEntityPO();
            // Marking the entity as master lets thisDirectoryExistMasterEntity find it on later
            // calls, so the next call refreshes it instead of inserting again.
            entity.setIsMasterEntity(1);
            // The id is assigned before the insert so the log line below can show it.
            entity.setEntityId(WorkerId.getNextId(Long.class));
            entity.setEntityName(name);
            entity.setEntityTableName(name);
            entity.setDataSchemaName(schemaName);
            entity.setDirectoryId(directoryId);
            entity.setUserId(metadataDirectory.getUserId());
            entity.setOrganizationId(metadataDirectory.getOrganizationId());
            entity.setDataCategory(metadataDirectory.getDataCategory());
            ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).insertMetadataEntity(entity);
            logSystemInfo("添加数据资源 数据资源Id:【" + entity.getEntityId() + "】,数据资源名称:【" + entity.getEntityTableName() + "】,数据库实例id:【" + entity.getDataSourceId() + "】", getDefaultCode(), tokenId);
            return entity;
        } else {
            // The entity is written back only when a field was filled in. An existing table name
            // is never overwritten.
            Boolean needUpdateEntity = false;
            if (StringUtils.isEmpty(entity.getEntityTableName())) {
                if (!StringUtils.isEmpty(tableName)) {
                    entity.setEntityTableName(tableName);
                    needUpdateEntity = true;
                }
            }
            if (StringUtils.isEmpty(entity.getDataSchemaName()) || DEFAULT_SCHEMA.equalsIgnoreCase(entity.getDataSchemaName())) {
                if (!StringUtils.isEmpty(schemaName) && DEFAULT_SCHEMA.equalsIgnoreCase(schemaName)) {
                    entity.setDataSchemaName(schemaName);
                    needUpdateEntity = true;
                }
            }
            if (needUpdateEntity) {
                ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).updateMetadataEntity(entity);
            }
            return entity;
        }
    }

    @Override
    public MetadataEntityPO thisDirectoryExistMasterEntity(Long directoryId, String platCode) {
        return ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).selectIsMasterMetadataEntityByDirectoryId(directoryId);
    }

    /**
     * A directory with no master entity still succeeds, with an empty VO rather than an error.
     */
    @Override
    public ResultEntity<MetadataEntityVO> getMasterEntityByDirectoryId(Long directoryId, String platCode) {
        MetadataEntityPO metadataEntityPO = thisDirectoryExistMasterEntity(directoryId, platCode);
        MetadataEntityVO metadataEntityVO = new MetadataEntityVO();
        if (metadataEntityPO != null) {
            BeanUtils.copyProperties(metadataEntityPO, metadataEntityVO);
        }
        return ResultEntity.successMessage(metadataEntityVO);
    }

    @Override
    public ResultEntity<Map> getDirectoryTreeContainSelected(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO) {
        Map data = new HashMap<>();
        // Falls back to dataCategory when no resource category is given. This writes into the
        // caller's DTO.
        if (ObjectUtils.isEmpty(getDirectoryTreeDataDTO.getDataResourceCategory())) {
            getDirectoryTreeDataDTO.setDataResourceCategory(getDirectoryTreeDataDTO.getDataCategory());
        }
        ResultEntity result = getDirectoryTreeData(getDefaultCode(), getDirectoryTreeDataDTO);
        // A non-zero code from the tree query is passed back unchanged, and no selection data is
        // added.
        if (result.getCode().intValue() != 0) {
            return result;
        }
        data.put("directoryTreeList", result.getObj());
        List<String> selectParentIdList = getSelectParentId(getDirectoryTreeDataDTO.getSelectIdList());
        data.put("selectParentIdList", selectParentIdList);
        return ResultEntity.successMessage(data);
    }

    /**
     * Null input gives null, not an empty list. Each selected id costs one DAO query. Ancestor ids
     * come back as strings with duplicates removed, keeping the first-seen order. Example: parents
     * [1,2] and [1,3] give ["1","2","3"].
     */
    private List<String> getSelectParentId(List<Long> selectDirectoryIdList) {
        if (selectDirectoryIdList == null) {
            return null;
        }
        List<String> finalSelectParentIdList = new ArrayList<>();
        for (Long directoryId : selectDirectoryIdList) {
            List<String> selectParentIdList = (List) ((IMetadataDao) ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class)).selectParentDirectoryIdList(directoryId).stream().map(x -> x + "").collect(Collectors.toList());
            finalSelectParentIdList.addAll(selectParentIdList);
        }
        finalSelectParentIdList = finalSelectParentIdList.stream().distinct().collect(Collectors.toList());
        return finalSelectParentIdList;
    }

    public void getTreeContainEntityIdResult(List<DirectoryTreeContainEntityIdVO> directoryList, List<DirectoryTreeContainEntityIdVO> directoryDataList) {
        for (DirectoryTreeContainEntityIdVO directoryTreeContainEntityIdVO : directoryList) {
            findChildrenContainEntityId(directoryTreeContainEntityIdVO, directoryDataList);
        }
    }

    /**
     * Attaches every entry whose parent id equals this node's id, then recurses into it. The tree
     * is built in place by scanning the whole list once per node. A leaf keeps a null children
     * list, because the list is only created on the first match.
     */
    public DirectoryTreeContainEntityIdVO findChildrenContainEntityId(DirectoryTreeContainEntityIdVO directoryTreeContainEntityIdVO, List<DirectoryTreeContainEntityIdVO> metadataDirectoryList) {
        for (DirectoryTreeContainEntityIdVO directoryTree : metadataDirectoryList) {
            if (directoryTreeContainEntityIdVO.getDirectoryId().equals(directoryTree.getParentDirectoryId())) {
                if (directoryTreeContainEntityIdVO.getChildren() == null) {
                    directoryTreeContainEntityIdVO.setChildren(new ArrayList<>());
                }
                directoryTreeContainEntityIdVO.add(findChildrenContainEntityId(directoryTree, metadataDirectoryList));
            }
        }
        return directoryTreeContainEntityIdVO;
    }

    @Override
    public ResultEntity<Map> getDirectoryTreeContainMasterTable(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, String platCode) {
        Map data = new HashMap<>();
        List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList = new ArrayList<>();
        List<DirectoryTreeVO> directoryTreeList = new ArrayList<>();
        //根据目录名称查询树列表
        resAndDataDirectoryDTOList = MetadataManager.selectRecursionParentDirectoryByNameAndDirIds(getDirectoryTreeDataDTO.getDirectoryName(), getMasterTableDirectoryIds(getDirectoryTreeDataDTO.getDataResourceCategory(), platCode, getDirectoryTreeDataDTO.getTokenId()), platCode, getDirectoryTreeDataDTO.getDataResourceCategory());
        // Entries with no parent are the roots. Every entry is also converted so getTreeResult can
        // hang them under those roots.
        List<MetadataDirectoryPO> parentDirectoryPOList = resAndDataDirectoryDTOList.stream().filter(s -> s.getParentDirectoryId() == null).collect(Collectors.toList());
        List<DirectoryTreeVO> parentDirectoryTreeList = assignmentMetadataDirectoryList(parentDirectoryPOList, platCode, getDirectoryTreeDataDTO.getDataResourceCategory());
        directoryTreeList = assignmentResAndDataDirectoryList(resAndDataDirectoryDTOList);
        getTreeResult(parentDirectoryTreeList, directoryTreeList, platCode, getDirectoryTreeDataDTO.getDataResourceCategory(), null, null);
        List<String> selectParentIdList = getSelectParentId(getDirectoryTreeDataDTO.getSelectIdList());
        data.put("selectParentIdList", selectParentIdList);
        data.put("directoryTreeList", parentDirectoryTreeList);
        return ResultEntity.successMessage(data);
    }

    /**
     * Returns the ITEM_INFO directories whose mapped entity is a master table. The tree query is
     * limited to these.
     */
    private List<Long> getMasterTableDirectoryIds(Integer dataResourceCategory, String platCode, String tokenId) {
        List<ResAndDataDirectoryDTO> resAndDataDirectories = MetadataManager.selectDirectoryByType(DCConst.MetadataDirectoryType.ITEM_INFO, platCode, dataResourceCategory);
        List<Long> dirIds = resAndDataDirectories.stream().map(ResAndDataDirectoryDTO::getDirectoryId).collect(Collectors.toList());
        List<Long> childTableEntityIds = iResAndDataEntityRelation.getChildTableEntityIds(dataResourceCategory, platCode);
        Map<Long, Long> dirIdAndEntityIdMap = MetadataManager.getEntityIdsByDirectoryIds(dirIds, dataResourceCategory, platCode, tokenId);
        // Removing from the values view deletes whole map entries, which leaves only directories
        // whose entity is not a child table. Example: {10→100, 11→101} with child ids [101] gives
        // [10].
        dirIdAndEntityIdMap.values().removeAll(childTableEntityIds);
        List<Long> masterTableDirIds = new ArrayList<>(dirIdAndEntityIdMap.keySet());
        return masterTableDirIds;
    }

    private List<DirectoryTreeVO> assignmentMetadataDirectoryList(List<MetadataDirectoryPO> metadataDirectoryPOList, String platCode, Integer dataResourceCategory) {
        List<DirectoryTreeVO> directoryList = new ArrayList<>();
        for (MetadataDirectoryPO metadataDirectory : metadataDirectoryPOList) {
            DirectoryTreeVO directoryTreeVO = new DirectoryTreeVO();
            if (metadataDirectory.getParentDirectoryId() != null) {
                if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                    ResAndDataDirectoryDTO parentResAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(metadataDirectory.getParentDirectoryId(), platCode, dataResourceCategory);
                    if (DCConst.MetadataDirectoryType.ITEM_INFO.equals(parentResAndDataDirectoryDTO.getDirectoryType())) {
                        directoryTreeVO.setIsRelationshipComplete(checkRelationshipComplete(metadataDirectory.getParentDirectoryId(), directoryTreeVO.getDirectoryId(), platCode, null));
                    } else {
                        directoryTreeVO.setIsRelationshipComplete(DCConst.TRUE);
                    }
                }
            }
            BeanUtils.copyProperties(metadataDirectory, directoryTreeVO);
            directoryList.add(directoryTreeVO);
        }
        return directoryList;
    }

    private List<DirectoryTreeVO> assignmentResAndDataDirectoryList(List<ResAndDataDirectoryDTO> metadataDirectoryPOList) {
        List<DirectoryTreeVO> directoryList = new ArrayList<>();
        for (MetadataDirectoryPO metadataDirectory : metadataDirectoryPOList) {
            DirectoryTreeVO directoryTreeVO = new DirectoryTreeVO();
            BeanUtils.copyProperties(metadataDirectory, directoryTreeVO);
            directoryList.add(directoryTreeVO);
        }
        return directoryList;
    }

    /**
     * An entity counts as valid only if it is not null, has a table name, and has at least one
     * info item.
     */
    @Override
    public Boolean checkIsValidEntity(MetadataEntityPO metadataEntityPO, String tokenId, Integer isRes) {
        if (metadataEntityPO == null) {
            return false;
        }
        if (StringUtils.isEmpty(metadataEntityPO.getEntityTableName())) {
            return false;
        }
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = ((IInfoItem) ServiceUtil.getInfoItemManager(getDefaultCode(), IInfoItem.class)).getEntityInfoItemsByEntityId(metadataEntityPO.getEntityId(), getDefaultCode(), isRes,tokenId);
        if (metadataEntityInfoItemPOList == null || metadataEntityInfoItemPOList.isEmpty()) {
            return false;
        }
        return true;
    }

    private String handleLikeSql(String param) {
        Objects.requireNonNull(param);
        String result = param.trim().replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%");
        return result;
    }

    @Override
    public ResultEntity<Boolean> dragDirectory(DragDirectoryDTO dragDirectoryDTO) {
        List<Long> sortIds = dragDirectoryDTO.getSortIds();
        // A null parent and the MANAGE and VIEW tree types are top-level targets with no directory
        // row, so their existence is not looked up.
        if (dragDirectoryDTO.getParentId() != null && !DCConst.TreeDirectType.MANAGE.equals(dragDirectoryDTO.getParentId()) && !DCConst.TreeDirectType.VIEW.equals(dragDirectoryDTO.getParentId())) {
            ResAndDataDirectoryDTO parentMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(dragDirectoryDTO.getParentId(), dragDirectoryDTO.getPlatCode(), dragDirectoryDTO.getDataResourceCategory());
            if (parentMetadataDirectory == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getCode(), StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getMessage());
            }
        }
        //拖拽目录验证
        ResAndDataDirectoryDTO dragMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(dragDirectoryDTO.getDragId(), dragDirectoryDTO.getPlatCode(), dragDirectoryDTO.getDataResourceCategory());
        if (dragMetadataDirectory == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.TREE_SORT_MODEL_DRAG_NODE_NOT_EXIST.getCode(), StatusCodeEnum.TREE_SORT_MODEL_DRAG_NODE_NOT_EXIST.getMessage());
        }
        // The name clash check runs only after both nodes are known to exist. Its error result is
        // returned unchanged.
        ResultEntity<Boolean> checkDragDirectoryIsSame = checkDragDirectoryIsSame(dragDirectoryDTO.getDragId(), dragDirectoryDTO.getParentId(), dragDirectoryDTO.getPlatCode(), dragDirectoryDTO.getDataResourceCategory());
        if (checkDragDirectoryIsSame.getCode().intValue() != 0) {
            return checkDragDirectoryIsSame;
        }
        // Branch rules: same-level drags always re-sort the target's children. A cross-level drag
        // with no sort list (null or empty) moves the node alone. A cross-level drag with a sort
        // list re-sorts like a same-level drag.
        if (dragDirectoryDTO.isSameLevel()) {
            List<ResAndDataDirectoryDTO> childMetadataDirectoryList = MetadataManager.selectDirectoryListByDirectoryId(dragDirectoryDTO.getParentId(), dragDirectoryDTO.getDataResourceCategory(), null, null, dragDirectoryDTO.getPlatCode());
            sameLevelSortDirectory(childMetadataDirectoryList, sortIds, dragDirectoryDTO.getDragId(), dragDirectoryDTO.getParentId(), dragDirectoryDTO.getPlatCode(), dragDirectoryDTO.getDataResourceCategory());
        } else if (!dragDirectoryDTO.isSameLevel() && sortIds == null
                || ((!dragDirectoryDTO.isSameLevel() && sortIds != null && sortIds.isEmpty()))) {
            differentLevelNotExpandedDirectory(dragDirectoryDTO.getParentId(), dragMetadataDirectory, dragDirectoryDTO.getPlatCode(), dragDirectoryDTO.getDataResourceCategory());
        } else {
            List<ResAndDataDirectoryDTO> childMetadataDirectoryList = MetadataManager.selectDirectoryListByDirectoryId(dragDirectoryDTO.getParentId(), dragDirectoryDTO.getDataResourceCategory(), null, null, dragDirectoryDTO.getPlatCode());
            sameLevelSortDirectory(childMetadataDirectoryList, sortIds, dragDirectoryDTO.getDragId(), dragDirectoryDTO.getParentId(), dragDirectoryDTO.getPlatCode(), dragDirectoryDTO.getDataResourceCategory());
        }
        return ResultEntity.successMessage(true);
    }

    private ResultEntity<Boolean> checkDragDirectoryIsSame(Long dragId, Long parentId, String platCode, Integer dataResourceCategory) {
        boolean result = true;
        ResAndDataDirectoryDTO dragMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(dragId, platCode, dataResourceCategory);
        // Only DIRECTORY nodes are checked for a name clash, and only when the drag changes their
        // parent. A reorder under the same parent skips the check.
        if (DCConst.MetadataDirectoryType.DIRECTORY.equals(dragMetadataDirectory.getDirectoryType())) {
            if ((dragMetadataDirectory.getParentDirectoryId() == null && parentId != null)
                    || (dragMetadataDirectory.getParentDirectoryId() != null
                    && !dragMetadataDirectory.getParentDirectoryId().equals(parentId))) {
                // The check runs on a copy that has the target parent and no directory id. The
                // loaded node itself is not changed. A false result means the name is taken under
                // the target parent.
                MetadataDirectoryDTO metadataDirectoryDTO = new MetadataDirectoryDTO();
                BeanUtils.copyProperties(dragMetadataDirectory, metadataDirectoryDTO);
                metadataDirectoryDTO.setParentDirectoryId(parentId);
                metadataDirectoryDTO.setDirectoryId(null);
                result = checkExistsDirectory(metadataDirectoryDTO).getObj();
                if (!result) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TARGET_DIRECTORY_EXIST_SAME_NAME_DIRECTORY.getCode(), StatusCodeEnum.DATA_RESOURCE_TARGET_DIRECTORY_EXIST_SAME_NAME_DIRECTORY.getMessage());
                }
            }
        }
        return ResultEntity.successMessage(result);
    }

    private void sameLevelSortDirectory(List<ResAndDataDirectoryDTO> metadataDirectoryList, List<Long> sortIds, Long dragId, Long parentId, String platCode, Integer dataResourceCategory) {
        List<Long> directoryIdList = new ArrayList<>();
        List<Long> delDirectoryIdList = new ArrayList<>();
        for (ResAndDataDirectoryDTO resAndDataDirectoryDTO : metadataDirectoryList) {
            directoryIdList.add(resAndDataDirectoryDTO.getDirectoryId());
        }
        // Any id in sortIds that is not currently a child of parentId is removed, except dragId.
        // When a node comes from another parent, it is not a child yet but must still be placed.
        // Example: children [4,5], dragId 9, sortIds [5,9,8,4] gives [5,9,4]. The caller's list is
        // changed in place.
        for (Long sortId : sortIds) {
            boolean isEquals = false;
            for (Long directoryId : directoryIdList) {
                if (sortId.equals(directoryId)) {
                    isEquals = true;
                    break;
                }
            }
            if (!isEquals) {
                delDirectoryIdList.add(sortId);
            }
        }
        for (Long delId : delDirectoryIdList) {
            if (!delId.equals(dragId)) {
                // sortIds is a List<Long> and delId is a Long, so this calls remove(Object) and
                // drops the first matching id, not the element at an index. A duplicated id loses
                // only one copy.
                sortIds.remove(delId);
            }
        }
        // Order is rewritten as 1..n in list position, and every listed node gets parentId.
        // Example: [5,9,4] gives 5→1, 9→2, 4→3.
        for (int i = 0; i < sortIds.size(); i++) {
            ResAndDataDirectoryDTO metadataDirectory = MetadataManager.selectDirectoryByDirectoryId(sortIds.get(i), platCode, dataResourceCategory);
            metadataDirectory.setParentDirectoryId(parentId);
            metadataDirectory.setDirectoryOrder(i + 1);
            MetadataManager.updateMetadataDirectory(metadataDirectory, platCode, dataResourceCategory);
            // A move to the root also clears the parent id with a separate call after the normal
            // update.
            if (parentId == null) {
                MetadataManager.updateParentDirectoryIdNull(metadataDirectory.getDirectoryId(), dataResourceCategory, platCode);
            }
            //异步更新数据资源目录树路径
            if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                RabbitMQUtil.publish("DC.Resource.updateDirectoryPath", new UpdateDirectoryPathDTO(metadataDirectory, platCode));
            }
        }
        // The dragged node is reloaded after the loop so the level update sees its new parent.
        ResAndDataDirectoryDTO dragMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(dragId, platCode, dataResourceCategory);
        updateChildMetadataDirectoryLevel(parentId, dragMetadataDirectory, platCode, dataResourceCategory);
    }

}
