/*
 * Routes metadata and resource directory and entity operations to an IDataResource bean chosen by
 * platform code, and tags each request with a data resource category. Most public methods come in
 * pairs that differ only in the category they pass: RES for the resource side and DATA for the
 * metadata side. The category is either written into the request DTO or passed as an argument. The
 * bean is resolved from the platform code on every call, and the class holds no state beyond one
 * constant key. Two methods do their own work: the manage resource tree query builds a flat node
 * list and links it into a tree in listToTree, and the entity-code lookup joins the entity found
 * for a code with its directory.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.prirera.core.entity.vo.authorize.DataAuthorizeTreeVO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteDirectoryDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetFileTableAndChildVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetMetadataEntityAndDirVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetMetadataEntityInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.entity.dto.metadata.DragDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.SaveMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.metadata.SelectMetadataEntityVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @PackgeName: com.prirera.data.resource.service.metadata.impl
 */
@Service
public class IResAndDataResourceImpl implements IResAndDataResource {
    /**
     * Key under which getManageResDirectoryTree expects its filter list in the param map; the
     * value found there is cast to a list of string maps.
     */
    private static final String QUERY_KEY = "query";

    /**
     * 资源目录树获取
     *
     * @param directoryId
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<GetFileTableAndChildVO>> getChildByDirectoryIdForResources(Long directoryId, String platCode, String tokenId) {
        // Resolves the IDataResource bean for this platform and asks it for the children of
        // directoryId in the RES category; the metadata variant below differs only in passing
        // DATA.
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.getChildByDirectoryId(directoryId, platCode, tokenId, DCConst.DataResourceCategory.RES);
    }

    /**
     * 元数据目录树获取
     *
     * @param directoryId
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<GetFileTableAndChildVO>> getChildByDirectoryIdForMetadata(Long directoryId, String platCode, String tokenId) {
        // Same lookup as the resource variant, but scoped to the DATA category.
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.getChildByDirectoryId(directoryId, platCode, tokenId, DCConst.DataResourceCategory.DATA);
    }

    /**
     * 删除资源目录
     *
     * @param deleteParam
     * @param tokenId
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<Boolean> deleteDirectoryByDirectoryIdForResources(DeleteDirectoryDTO deleteParam, String tokenId, String platCode) {
        // The delete call receives only the DTO and tokenId, so the category and platform code are
        // written into the caller's DTO first; the caller's object is changed by this.
        deleteParam.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        deleteParam.setPlatCode(platCode);
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.deleteDirectoryByDirectoryId(deleteParam, tokenId);
    }

    /**
     * 删除元数据目录
     *
     * @param deleteParam
     * @param tokenId
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<Boolean> deleteDirectoryByDirectoryIdForMetadata(DeleteDirectoryDTO deleteParam, String tokenId, String platCode) {
        // Same as the resource delete, with the category set to DATA instead of RES.
        deleteParam.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        deleteParam.setPlatCode(platCode);
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.deleteDirectoryByDirectoryId(deleteParam, tokenId);
    }

    /**
     * 资源目录保存
     *
     * @param metadataDirectoryDTO
     * @param tokenId
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<DirectoryTreeVO> saveMetadataDirectoryForResources(MetadataDirectoryDTO metadataDirectoryDTO, String tokenId, String platCode) {
        // Only the category is written into the DTO here; platCode travels to
        // saveMetadataDirectory as a separate argument.
        metadataDirectoryDTO.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.saveMetadataDirectory(metadataDirectoryDTO, tokenId, platCode);
    }

    /**
     * 元数据目录保存
     *
     * @param metadataDirectoryDTO
     * @param tokenId
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<DirectoryTreeVO> saveMetadataDirectoryForMetadata(MetadataDirectoryDTO metadataDirectoryDTO, String tokenId, String platCode) {
        // Mirrors the resource save, with the DTO's category overwritten to DATA.
        metadataDirectoryDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.saveMetadataDirectory(metadataDirectoryDTO, tokenId, platCode);
    }

    /**
     * 资源保存实体子集
     *
     * @param saveMetadataEntityDTO
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<Boolean> saveMetadataEntityForResources(SaveMetadataEntityDTO saveMetadataEntityDTO, String platCode) {
        // As with deletes, saveMetadataEntity takes only the DTO, so category and platCode are
        // both set on it before the call.
        saveMetadataEntityDTO.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        saveMetadataEntityDTO.setPlatCode(platCode);
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.saveMetadataEntity(saveMetadataEntityDTO);
    }

    /**
     * 元数据保存实体子集
     *
     * @param saveMetadataEntityDTO
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<Boolean> saveMetadataEntityForMetadata(SaveMetadataEntityDTO saveMetadataEntityDTO, String platCode) {
        // Same as the resource entity save, with DATA as the category.
        saveMetadataEntityDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        saveMetadataEntityDTO.setPlatCode(platCode);
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.saveMetadataEntity(saveMetadataEntityDTO);
    }

    /**
     * 资源管理目录树
     *
     * @param platCode
     * @param getDirectoryTreeDataDTO
     * @return
     */
    @Override
    public ResultEntity<List<DirectoryTreeVO>> getDirectoryTreeDataForResources(String platCode, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO) {
        // isReturnLayerType is forced to TRUE for every tree request made here, overriding
        // whatever the caller put in the DTO.
        getDirectoryTreeDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        getDirectoryTreeDataDTO.setIsReturnLayerType(DCConst.TRUE);
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.getDirectoryTreeData(platCode, getDirectoryTreeDataDTO);
    }

    /**
     * 资源管理树
     *
     * @param param
     * @return
     */
    @Override
    public ResultEntity<List<DataAuthorizeTreeVO>> getManageResDirectoryTree(Map<String, Object> param) {
        // Stays empty, and is returned inside a success result, when the manager finds no
        // directories.
        List<DataAuthorizeTreeVO> dataAuthorizeTreeVOList = new ArrayList<>();
        Map<String, String> queryParam = new HashMap<>();
        // Stays null unless a non-null query value is present; a missing key and a null value are
        // treated alike. param itself must not be null, because containsKey is called on it.
        List<Map<String, String>> query = null;
        //如果参数存在且的query参数不为null
        if (param.containsKey(QUERY_KEY) && param.get(QUERY_KEY) != null) {
            // Unchecked cast: a value of another type fails here with ClassCastException.
            query = (List<Map<String, String>>) param.get(QUERY_KEY);
        }
        // Only the first map in the query list is used as the filter; an empty or absent list
        // leaves queryParam as an empty map.
        if (!CollectionUtils.isEmpty(query) && query.size() > 0) {
            queryParam = query.get(0);
        }
        // 'Manage' is the same code that the Manage service classes return from getDefaultCode.
        List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList = MetadataManager.getManageResDirectoryTree(queryParam, "Manage");
        if (!CollectionUtils.isEmpty(resAndDataDirectoryDTOList)) {
            for (ResAndDataDirectoryDTO item : resAndDataDirectoryDTOList) {
                DataAuthorizeTreeVO dataAuthorizeTreeVO = new DataAuthorizeTreeVO();
                // directoryId is dereferenced here, so each row must carry one. A null parent id
                // stays null and marks the node as a root in listToTree.
                dataAuthorizeTreeVO.setId(item.getDirectoryId().toString());
                dataAuthorizeTreeVO.setParent_id(item.getParentDirectoryId() == null ? null : item.getParentDirectoryId().toString());
                dataAuthorizeTreeVO.setName(item.getDirectoryName());
                dataAuthorizeTreeVO.setType(item.getDirectoryType());
                // Every node is flagged as matching, whatever filter was sent.
                dataAuthorizeTreeVO.setIs_match_query(1);
                // This list is replaced in listToTree, which gives each node the child list kept
                // for its id.
                dataAuthorizeTreeVO.setChildren(new ArrayList<>());
                dataAuthorizeTreeVOList.add(dataAuthorizeTreeVO);
            }
            // The flat list is replaced by its root nodes only; every other node is reached
            // through children.
            dataAuthorizeTreeVOList = listToTree(dataAuthorizeTreeVOList);
        }
        return ResultEntity.successMessage(dataAuthorizeTreeVOList);
    }

    /**
     * Links nodes into a tree in one pass, in any input order. childNodesMap holds one child list
     * per id, created the first time that id is seen as either a node id or a parent id. Each node
     * takes its own id's list as its children, so a child seen before or after its parent ends up
     * under it either way. Example input C(3, parent 2), B(2, parent 1), A(1, no parent): C
     * creates lists 3 and 2 and joins list 2; B takes list 2, now [C], and joins list 1; A takes
     * list 1, now [B], and becomes a root, giving A→B→C.
     */
    private List<DataAuthorizeTreeVO> listToTree(List<DataAuthorizeTreeVO> sourceList) {
        List<DataAuthorizeTreeVO> rootNodes = new ArrayList<>();
        Map<String, List<DataAuthorizeTreeVO>> childNodesMap = new HashMap<>();
        for (DataAuthorizeTreeVO node : sourceList) {
            // Two nodes with the same id would share one child list.
            if (childNodesMap.get(node.getId()) == null) {
                childNodesMap.put(node.getId(), new ArrayList());
            }
            node.setChildren(childNodesMap.get(node.getId()));
            // Nodes without a parent id are returned as roots. A node whose parent id never
            // appears as a node id is placed in a list that no returned node holds, so it drops
            // out of the result.
            if (node.getParent_id() == null) {
                rootNodes.add(node);
            }
            if (node.getParent_id() != null) {
                if (childNodesMap.get(node.getParent_id()) == null) {
                    childNodesMap.put(node.getParent_id(), new ArrayList());
                }
                childNodesMap.get(node.getParent_id()).add(node);
            }
        }
        return rootNodes;
    }

    /**
     * 元数据管理目录树
     *
     * @param platCode
     * @param getDirectoryTreeDataDTO
     * @return
     */
    @Override
    public ResultEntity<List<DirectoryTreeVO>> getDirectoryTreeDataForMetadata(String platCode, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO) {
        // Same as the resource tree request, with the category set to DATA and the layer type
        // again forced to TRUE.
        getDirectoryTreeDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        getDirectoryTreeDataDTO.setIsReturnLayerType(DCConst.TRUE);
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.getDirectoryTreeData(platCode, getDirectoryTreeDataDTO);
    }

    /**
     * 资源实体中的实体子集获取
     *
     * @param directoryId
     * @param tokenId
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<SelectMetadataEntityVO> getMetadataEntityByDirectoryIdForResources(Long directoryId, String tokenId, String platCode) {
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        // The resource variant has no version type and passes null; the metadata variant below
        // forwards the caller's versionType.
        return bean.getMetadataEntityByDirectoryId(directoryId, tokenId, DCConst.DataResourceCategory.RES, platCode, null);
    }

    /**
     * 元数据实体中的实体子集获取
     *
     * @param directoryId
     * @param tokenId
     * @param platCode
     * @param versionType
     * @return
     */
    @Override
    public ResultEntity<SelectMetadataEntityVO> getMetadataEntityByDirectoryIdForMetadata(Long directoryId, String tokenId, String platCode, Integer versionType) {
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.getMetadataEntityByDirectoryId(directoryId, tokenId, DCConst.DataResourceCategory.DATA, platCode, versionType);
    }

    /**
     * 资源实体树目录获取
     *
     * @param directoryId
     * @param tokenId
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<GetMetadataEntityInfoVO> getEntityInfoByDirectoryIdForResources(Long directoryId, String tokenId, String platCode) {
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        // Category is passed as an argument here, so the bean call carries RES without any DTO
        // being changed.
        return bean.getEntityInfoByDirectoryId(directoryId, tokenId, DCConst.DataResourceCategory.RES, platCode);
    }

    /**
     * 元数据实体树目录获取
     *
     * @param directoryId
     * @param tokenId
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<GetMetadataEntityInfoVO> getEntityInfoByDirectoryIdForMetadata(Long directoryId, String tokenId, String platCode) {
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.getEntityInfoByDirectoryId(directoryId, tokenId, DCConst.DataResourceCategory.DATA, platCode);
    }

    /**
     * 在资源管理目录中校验是否允许删除
     *
     * @param platCode
     * @param tokenId
     * @param directoryId
     * @return
     */
    @Override
    public ResultEntity<Boolean> checkDeleteDirectoryByDirectoryIdForResources(String platCode, String tokenId, Long directoryId) {
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        // The bean returns a Boolean verdict for this directory in the RES category; the delete
        // itself is a separate call through deleteDirectoryByDirectoryId.
        return bean.checkDeleteDirectoryByDirectoryId(platCode, tokenId, directoryId, DCConst.DataResourceCategory.RES);
    }

    /**
     * 在元数据目录中校验是否允许删除
     *
     * @param platCode
     * @param tokenId
     * @param directoryId
     * @return
     */
    @Override
    public ResultEntity<Boolean> checkDeleteDirectoryByDirectoryIdForMetadata(String platCode, String tokenId, Long directoryId) {
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.checkDeleteDirectoryByDirectoryId(platCode, tokenId, directoryId, DCConst.DataResourceCategory.DATA);
    }

    /**
     * 资源目录拖拽
     *
     * @param dragDirectoryDTO
     * @return
     */
    @Override
    public ResultEntity<Boolean> dragDirectoryForResources(DragDirectoryDTO dragDirectoryDTO) {
        dragDirectoryDTO.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        // The platform code is read from the DTO, not from a separate argument, so it must be set
        // on the DTO before this call.
        IDataResource bean = ServiceUtil.getDataResourceManager(dragDirectoryDTO.getPlatCode(), IDataResource.class);
        return bean.dragDirectory(dragDirectoryDTO);
    }

    /**
     * 元数据目录拖拽
     *
     * @param dragDirectoryDTO
     * @return
     */
    @Override
    public ResultEntity<Boolean> dragDirectoryForMetadata(DragDirectoryDTO dragDirectoryDTO) {
        dragDirectoryDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        // Same as the resource drag, with DATA written into the DTO before the bean is resolved.
        IDataResource bean = ServiceUtil.getDataResourceManager(dragDirectoryDTO.getPlatCode(), IDataResource.class);
        return bean.dragDirectory(dragDirectoryDTO);
    }

    /**
     * 资源导入实体子集
     *
     * @param importMetadataEntityDTO
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<DirectoryTreeVO>> importMetadataEntityForResources(ImportMetadataEntityDTO importMetadataEntityDTO, String platCode, String tokenId) {
        // Category is written into the caller's DTO; platCode and tokenId go to the bean as
        // arguments.
        importMetadataEntityDTO.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.importMetadataEntity(importMetadataEntityDTO, platCode, tokenId);
    }

    /**
     * 元数据导入实体子集
     *
     * @param importMetadataEntityDTO
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<DirectoryTreeVO>> importMetadataEntityForMetadata(ImportMetadataEntityDTO importMetadataEntityDTO, String platCode, String tokenId) {
        importMetadataEntityDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.importMetadataEntity(importMetadataEntityDTO, platCode, tokenId);
    }

    /**
     * 获取资源目录中最大的目录排序
     *
     * @param getDirectoryTreeDataDTO
     * @return
     */
    @Override
    public ResultEntity<Integer> getMaxDirectoryOrderByDirectoryIdForResources(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO) {
        getDirectoryTreeDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        // Like the drag methods, the bean is chosen by the platform code carried inside the DTO.
        IDataResource bean = ServiceUtil.getDataResourceManager(getDirectoryTreeDataDTO.getPlatCode(), IDataResource.class);
        return bean.getMaxDirectoryOrderByDirectoryId(getDirectoryTreeDataDTO);
    }

    /**
     * 获取元数据目录中最大的目录排序
     *
     * @param getDirectoryTreeDataDTO
     * @return
     */
    @Override
    public ResultEntity<Integer> getMaxDirectoryOrderByDirectoryIdForMetadata(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO) {
        getDirectoryTreeDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        IDataResource bean = ServiceUtil.getDataResourceManager(getDirectoryTreeDataDTO.getPlatCode(), IDataResource.class);
        return bean.getMaxDirectoryOrderByDirectoryId(getDirectoryTreeDataDTO);
    }

    /**
     * 元数据管理目录结构被使用检查
     *
     * @param deleteParam
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<MetadataDirectoryUsageVO> getDirectoryUsedInfoForMetadata(DeleteDirectoryDTO deleteParam, String platCode, String tokenId) {
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        // Category is passed as an argument and the DTO is left unchanged, unlike the delete
        // methods, which write the category into the DTO.
        return bean.getDirectoryUsedInfo(deleteParam, platCode, tokenId, DCConst.DataResourceCategory.DATA);
    }

    /**
     * 资源管理目录结构被使用检查
     *
     * @param deleteParam
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<MetadataDirectoryUsageVO> getDirectoryUsedInfoForRes(DeleteDirectoryDTO deleteParam, String platCode, String tokenId) {
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.getDirectoryUsedInfo(deleteParam, platCode, tokenId, DCConst.DataResourceCategory.RES);
    }

    /**
     * 元数据管理目录结构被使用检查(修改目录)
     *
     * @param deleteParam
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<MetadataDirectoryUsageVO> getDirectoryUsedInfoForUpdateForMetadata(DeleteDirectoryDTO deleteParam, String platCode, String tokenId) {
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        // Calls the bean's ForUpdate check, not getDirectoryUsedInfo, and passes the category as
        // an argument in the same way.
        return bean.getDirectoryUsedInfoForUpdate(deleteParam, platCode, tokenId, DCConst.DataResourceCategory.DATA);
    }

    /**
     * 资源管理目录结构被使用检查(修改目录)
     *
     * @param deleteParam
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<MetadataDirectoryUsageVO> getDirectoryUsedInfoForUpdateForRes(DeleteDirectoryDTO deleteParam, String platCode, String tokenId) {
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.getDirectoryUsedInfoForUpdate(deleteParam, platCode, tokenId, DCConst.DataResourceCategory.RES);
    }

    /**
     * 元数据管理-根据所选目录获取实体子集
     *
     * @param directoryId
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<MetadataEntityVO> getMetadataEntityByDirectoyIdForMetadata(Long directoryId, String platCode, String tokenId) {
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        // The directory id, token, category and platform are passed in a different order from this
        // method's own parameters, so the order must be kept when editing.
        return bean.getMetadataEntityByDirectoyId(directoryId, tokenId, DCConst.DataResourceCategory.DATA, platCode);

    }

    /**
     * 资源关系图-根据所选目录获取实体子集
     *
     * @param directoryId
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<MetadataEntityVO> getMetadataEntityByDirectoyIdForRes(Long directoryId, String platCode, String tokenId) {
        IDataResource bean = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        return bean.getMetadataEntityByDirectoyId(directoryId, tokenId, DCConst.DataResourceCategory.RES, platCode);
    }

    /**
     * 元数据查询
     *
     * @param entityCode
     * @param tokenId
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<GetMetadataEntityAndDirVO> getMetadataEntityByEntityCodeForMetadata(String entityCode, String tokenId, String platCode) {
        // Both entity-code lookups share getEntityByEntityCode and differ only in the category
        // they pass.
        return getEntityByEntityCode(entityCode, tokenId, platCode, DCConst.DataResourceCategory.DATA);
    }

    /**
     * 资源查询
     *
     * @param entityCode
     * @param tokenId
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<GetMetadataEntityAndDirVO> getMetadataEntityByEntityCodeForRes(String entityCode, String tokenId, String platCode) {
        return getEntityByEntityCode(entityCode, tokenId, platCode, DCConst.DataResourceCategory.RES);
    }

    /**
     * 根据实体编码查询主实体及其所在目录
     *
     * @param entityCode
     * @param tokenId
     * @param platCode
     * @param dataResourceCategory
     * @return
     */
    private ResultEntity<GetMetadataEntityAndDirVO> getEntityByEntityCode(String entityCode, String tokenId, String platCode, Integer dataResourceCategory) {
        // A null result ends the call with the not-created status code and message, and no
        // directory query is made.
        MetadataEntityPO metadataEntityPO = MetadataManager.selectIsMasterMetadataEntityByEntityCode(entityCode, dataResourceCategory, platCode, tokenId);
        if (metadataEntityPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENTITY_NOT_CREATED.getCode(), StatusCodeEnum.DATA_RESOURCE_ENTITY_NOT_CREATED.getMessage());
        }
        GetMetadataEntityAndDirVO metadataEntityAndDirVO = new GetMetadataEntityAndDirVO();
        metadataEntityAndDirVO.setEntityId(metadataEntityPO.getEntityId());
        metadataEntityAndDirVO.setEntityName(metadataEntityPO.getEntityName());

        // The directory is looked up by the entity's directoryId within the same platform and
        // category. Its id, name, parent id and type are then copied next to the entity's id and
        // name.
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(metadataEntityPO.getDirectoryId(), platCode, dataResourceCategory);

        metadataEntityAndDirVO.setDirectoryId(resAndDataDirectoryDTO.getDirectoryId());
        metadataEntityAndDirVO.setDirectoryName(resAndDataDirectoryDTO.getDirectoryName());
        metadataEntityAndDirVO.setParentDirectoryId(resAndDataDirectoryDTO.getParentDirectoryId());
        metadataEntityAndDirVO.setDirectoryType(resAndDataDirectoryDTO.getDirectoryType());

        return ResultEntity.successMessage(metadataEntityAndDirVO);
    }

}
