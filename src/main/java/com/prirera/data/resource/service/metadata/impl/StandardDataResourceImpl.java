/*
 * Builds nested directory trees for the "Standard" resource code out of flat directory rows. Each
 * public method first gathers directory ids, from the standard client or from the metadata DAO. It
 * then asks the DAO for those directories together with their parent chains and copies each row
 * into a view object. Rows without a parent become the roots, ordered by directory order, and a
 * private recursive assembler attaches sorted children under each root. The entity-id variant also
 * stamps nodes with a publish type looked up by directory id, while the publish-state variant
 * returns a null payload as soon as either id list is empty.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.google.common.base.Objects;
import com.prirera.data.center.entity.dto.standard.metadata.GetDirByUseTypeDTO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO;
import com.prirera.data.center.entity.vo.standard.metadata.EntityPublishType;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.GetDirectoryTreeByEntityIdsDTO;
import com.prirera.data.resource.entity.dto.metadata.GetDirectoryTreeByPubStateDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.vo.metadata.DirectoryTreeBaseVO;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean whose getDefaultCode value is used both to pick the metadata DAO through ServiceUtil
 * and as the code sent to the standard client.
 */
@Service
public class StandardDataResourceImpl extends DataResourceManager {


    @Autowired
    private DataStandardClient standardClient;

    @Override
    public String getDefaultCode() {
        return "Standard";
    }


    @Override
    public ResultEntity<List<DirectoryTreeBaseVO>> getDirectoryTreeByEntityIds(GetDirectoryTreeByEntityIdsDTO getDirectoryTreeByEntityIdsDTO) {

        // Only the values of the returned map are used, as the directory ids whose parent chain is
        // loaded; the payload must be non-null or the call ends with a NullPointerException.
        Map<Long, Long> entityIdAndEntityId = standardClient.getDirectoryIdsByEntityIds(getDirectoryTreeByEntityIdsDTO.getEntityIds(), getDirectoryTreeByEntityIdsDTO.getDataResourceCategory(), getDefaultCode(), getDirectoryTreeByEntityIdsDTO.getTokenId()).getObj();

        // Two entities in the same directory give that directory id twice, and the list keeps both
        // copies.
        List<Long> directoryIds = entityIdAndEntityId.values().stream().collect(Collectors.toList());

        // Publish types are fetched for the same entity ids and are then keyed by directory id,
        // not by entity id.
        List<EntityPublishType> entityPublishTypes = standardClient.getEntityPublishType(getDirectoryTreeByEntityIdsDTO.getPlatCode(), getDirectoryTreeByEntityIdsDTO.getTokenId(), getDirectoryTreeByEntityIdsDTO.getDataResourceCategory(), getDirectoryTreeByEntityIdsDTO.getEntityIds()).getObj();

        // If two publish types share a directory id, the first one returned is kept for that
        // directory.
        Map<Long, EntityPublishType> entityPublishTypeMap = entityPublishTypes.stream().collect(Collectors.toMap(EntityPublishType::getDirectoryId, Function.identity(), (first, second) -> first));
        List<DirectoryTreeBaseVO> top = new LinkedList<>();
        //根据id集合查询目录树
        List<MetadataDirectoryPO> metadataDirectories = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectRecursionParentDirectoryByNameAndDirIds(getDirectoryTreeByEntityIdsDTO.getName(), directoryIds);


        // Rows are copied by matching property names, so every directory the DAO returned,
        // ancestors included, becomes a node before any links are made.
        List<DirectoryTreeBaseVO> allGetPubEntityTreeList = new LinkedList<>();
        for (MetadataDirectoryPO metadataDirectory : metadataDirectories) {
            DirectoryTreeBaseVO directoryTreeVO = new DirectoryTreeBaseVO();
            BeanUtils.copyProperties(metadataDirectory, directoryTreeVO);
            allGetPubEntityTreeList.add(directoryTreeVO);
        }
        // Roots are the nodes with a null parentDirectoryId, sorted ascending by directoryOrder;
        // for example roots with orders 3 and 1 come out as 1, 3, and comparingInt unboxes the
        // order, so a null order throws.
        top = allGetPubEntityTreeList.stream().filter(s -> s.getParentDirectoryId() == null).sorted(Comparator.comparingInt(DirectoryTreeBaseVO::getDirectoryOrder)).collect(Collectors.toList());
        // The assembler mutates the root nodes in place, so top holds the whole tree when it is
        // returned.
        assemblePubEntityTree(top, allGetPubEntityTreeList, entityPublishTypeMap);

        return ResultEntity.successMessage(top);
    }


    /**
     * 获取标准表和已发布表的数据资源目录树
     */
    @Override
    public ResultEntity<List<DirectoryTreeVO>> getDirectoryTreeByPubState(GetDirectoryTreeByPubStateDTO getDirectoryTreeByPubStateDTO) {
        List<DirectoryTreeVO> top = new LinkedList<>();
        GetDirByUseTypeDTO getDirByUseTypeDTO = new GetDirByUseTypeDTO();
        // The requested publish state is passed to the standard client as the use type to filter
        // by.
        getDirByUseTypeDTO.setUseType(getDirectoryTreeByPubStateDTO.getPubState());
        getDirByUseTypeDTO.setDataCategory(getDirectoryTreeByPubStateDTO.getDataResourceCategory());
        // The candidate ids are every directory that holds a table in the local metadata store;
        // the remote call below narrows them.
        List<Long> directoryIds = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).getAllDirectoryTableIds();
        getDirByUseTypeDTO.setDirIds(directoryIds);

        // With no local directories the client is not called, and the payload is null rather than
        // an empty list.
        if (CollectionUtils.isEmpty(directoryIds)) {
            return ResultEntity.successMessage(null);
        }

        // Only the ids the standard client keeps for this use type and category are used to load
        // the tree.
        List<Long> filteredDirectoryIds = standardClient.getDirIdByUseType(getDefaultCode(), getDirectoryTreeByPubStateDTO.getTokenId(), getDirByUseTypeDTO).getObj();

        // An empty filter result also gives a null payload instead of an empty tree.
        if (CollectionUtils.isEmpty(filteredDirectoryIds)) {
            return ResultEntity.successMessage(null);
        }

        //根据id集合查询目录树
        List<MetadataDirectoryPO> metadataDirectories = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectRecursionParentDirectoryByNameAndDirIds(getDirectoryTreeByPubStateDTO.getName(), filteredDirectoryIds);

        List<DirectoryTreeVO> allDirectoryTreeList = new ArrayList<>();

        for (MetadataDirectoryPO metadataDirectoryPO : metadataDirectories) {
            DirectoryTreeVO directoryTreeVO = new DirectoryTreeVO();
            BeanUtils.copyProperties(metadataDirectoryPO, directoryTreeVO);
            allDirectoryTreeList.add(directoryTreeVO);
        }

        // Same root rule as the entity-id variant: null parent, ascending directoryOrder.
        top = allDirectoryTreeList.stream().filter(s -> s.getParentDirectoryId() == null).sorted(Comparator.comparingInt(MetadataDirectoryVO::getDirectoryOrder)).collect(Collectors.toList());

        assembleDirectoryTreeVO(top, allDirectoryTreeList);

        return ResultEntity.successMessage(top);
    }

    /**
     * Depth-first linking: for each node it scans the whole flat list for rows whose
     * parentDirectoryId equals the node's id (Guava Objects.equal compares the Long values and
     * allows nulls), sorts them by directoryOrder, sets them as children and recurses into them; a
     * leaf ends up with an empty children list.
     */
    private void assembleDirectoryTreeVO(List<DirectoryTreeVO> curDirectoryTreeList, List<DirectoryTreeVO> allDirectoryTreeList) {

        if (!CollectionUtils.isEmpty(curDirectoryTreeList)) {
            for (DirectoryTreeVO directoryTreeVO : curDirectoryTreeList) {
                List<DirectoryTreeVO> child = allDirectoryTreeList.stream().filter(s -> Objects.equal(directoryTreeVO.getDirectoryId(), s.getParentDirectoryId())).sorted(Comparator.comparingInt(MetadataDirectoryVO::getDirectoryOrder)).collect(Collectors.toList());
                directoryTreeVO.setChildren(child);
                assembleDirectoryTreeVO(child, allDirectoryTreeList);
            }
        }
    }

    /**
     * Same depth-first linking as assembleDirectoryTreeVO, plus a publish state taken from
     * entityPublishTypeMap, which is shared by every level of the recursion.
     */
    private void assemblePubEntityTree(List<DirectoryTreeBaseVO> curGetPubEntityTreeList, List<DirectoryTreeBaseVO> allGetPubEntityTreeList, Map<Long, EntityPublishType> entityPublishTypeMap) {

        if (!CollectionUtils.isEmpty(curGetPubEntityTreeList)) {
            for (DirectoryTreeBaseVO getPubEntityTree : curGetPubEntityTreeList) {
                // Only nodes whose directory id has a publish type get a state; other nodes keep
                // whatever state was copied from their row.
                if (entityPublishTypeMap.containsKey(getPubEntityTree.getDirectoryId())) {
                    getPubEntityTree.setState(entityPublishTypeMap.get(getPubEntityTree.getDirectoryId()).getPublishType());
                }
                List<DirectoryTreeBaseVO> child = allGetPubEntityTreeList.stream().filter(s -> Objects.equal(getPubEntityTree.getDirectoryId(), s.getParentDirectoryId())).sorted(Comparator.comparingInt(DirectoryTreeBaseVO::getDirectoryOrder)).collect(Collectors.toList());

                getPubEntityTree.setChildren(child);
                assemblePubEntityTree(child, allGetPubEntityTreeList, entityPublishTypeMap);
            }
        }
    }
}
