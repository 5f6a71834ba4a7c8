package com.prirera.data.resource.service.metadata.impl;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.dcinterface.InterfaceEntityRelationVO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetTableConnectionInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.center.entity.vo.resource.metadata.TableConnectionInfoVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileTableDTO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.file.impl.FileInfoFieldManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * In Spring Cloud, refresh scope re-creates this bean when configuration is refreshed. Subclasses
 * inherit that behaviour.
 */
@RefreshScope
public abstract class DataResourceManager implements IDataResource, IManage {



    @Autowired
    DataInterfaceClient dataInterfaceClient;

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;
    
    /**
     * 
     * Description:是否是空间表
     */
    private void assembleMetadataDirectoryVO(DirectoryTreeVO metadataDirectoryVO) {
        // Only spatial-table directories get a layer type. It is taken from expand1 of the master
        // entity, and the directory is left unchanged when no master entity exists.
        if (DCConst.MetadataDirectoryType.SPATIAL_TABLE.equals(metadataDirectoryVO.getDirectoryType())) {
            Long directoryId = metadataDirectoryVO.getDirectoryId();
            ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, DCConst.DataResourceCategory.DATA, getDefaultCode(), "0");
            if (!ObjectUtils.isEmpty(resAndDataEntityDTO)) {
                metadataDirectoryVO.setLayerType(resAndDataEntityDTO.getExpand1());
            }
        }
    }

    /**
     * 
     * Description: 判断数据资源与数据资源关系是否完整
     */
    private Integer checkRelationshipComplete(Long parentDirectoryId, Long curDirectoryId, String platCode, Map<Long, Long> dirIdAndEntityIdMap) {

        // A null map means no entity lookup is available, so the node is reported complete. It is
        // not reported incomplete.
        if (dirIdAndEntityIdMap == null) {
            return DCConst.TRUE;
        }
        // If either directory has no entry in the map, a null entity id is passed on. Any relation
        // found between the two entities counts as complete.
        List<MetaEntityRelationsVO> metaEntityRelationsList = iResAndDataEntityRelation.getAllRelationsByPkAndFkEntityId(
                dirIdAndEntityIdMap.get(parentDirectoryId), dirIdAndEntityIdMap.get(curDirectoryId), DCConst.DataResourceCategory.RES, platCode);
        
        if (CollectionUtils.isEmpty(metaEntityRelationsList)) {
            return DCConst.FALSE;
        } else {
            return DCConst.TRUE;
        }
    }
    
    /**
     * 
     * Description:递归树形
     */
    public DirectoryTreeVO findChildren(DirectoryTreeVO directoryTreeVO, List<DirectoryTreeVO> metadataDirectoryList, String platCode, Integer dataResourceCategory,
            Map<Long, Long> dirIdAndEntityIdMap, Map<Long, Map> spaceTableEntity) {
        for (DirectoryTreeVO directoryTree : metadataDirectoryList) {

            // Each call rescans the whole list for nodes whose parent id equals this node's id, so
            // building a tree of n nodes costs about n scans of n items. The parent links must
            // form a tree, because a cycle would make this recursion run without end.
            if (directoryTreeVO.getDirectoryId().equals(directoryTree.getParentDirectoryId())) {
                // The children list is created on the first match only, so a leaf keeps a null
                // list instead of an empty one.
                if (directoryTreeVO.getChildren() == null) {
                    directoryTree.setPlatCode(platCode);
                    directoryTreeVO.setChildren(new ArrayList<>());
                }

                // 处理元数据节点和目录节点关联数据实体是否完整,当数据资源目录树结构,判断数据资源与数据资源关系
                if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory) && DCConst.MetadataDirectoryType.ITEM_INFO.equals(directoryTreeVO.getDirectoryType())) {
                    // 目前只处理条目信息的关系完整性
                    directoryTree.setIsRelationshipComplete(checkRelationshipComplete(directoryTree.getParentDirectoryId(), directoryTree.getDirectoryId(), platCode, dirIdAndEntityIdMap));
                } else {
                    // Every node outside that case is marked complete, so the flag is never left
                    // unset on an attached child.
                    directoryTree.setIsRelationshipComplete(DCConst.TRUE);
                }
                // 判断是普通表还是空间表
                if (spaceTableEntity != null && spaceTableEntity.get(directoryTree.getDirectoryId()) != null
                        && spaceTableEntity.get(directoryTree.getDirectoryId()).get("lzdc_sys_expand1") != null) {
                    directoryTree.setLayerType(spaceTableEntity.get(directoryTree.getDirectoryId()).get("lzdc_sys_expand1").toString());
                }
                directoryTree.setParentDirectoryName(directoryTreeVO.getDirectoryName());
                directoryTree.setPlatCode(platCode);
                
                // The recursive call fills the child's own subtree first and returns that same
                // child, which is then appended to this node.
                directoryTreeVO.add(findChildren(directoryTree, metadataDirectoryList, platCode, dataResourceCategory, dirIdAndEntityIdMap, spaceTableEntity));
            }
            // This runs for every scanned node, matched or not, so every node in the list ends up
            // carrying platCode.
            directoryTree.setPlatCode(platCode);
        }
        return directoryTreeVO;
    }

    /**
     * 
     * Description:数据资源目录树
     */
    public void getTreeResult(List<DirectoryTreeVO> directoryList, List<DirectoryTreeVO> directoryDataList, String platCode,
            Integer dataResourceCategory, Map<Long, Long> dirIdAndEntityIdMap, Map<Long, Map> spaceTableEntity) {
        for (DirectoryTreeVO directoryTreeVO : directoryList) {

            // 处理元数据节点和目录节点关联数据实体是否完整,当数据资源目录树结构触发,判断数据资源与数据资源关系
            if (directoryTreeVO.getParentDirectoryId() != null && DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                // The parent directory is loaded for its type and name, and the result is used
                // without a null check. The parent id must therefore resolve to a directory on
                // this platform.
                ResAndDataDirectoryDTO parentResAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(directoryTreeVO.getParentDirectoryId(), platCode, dataResourceCategory);
                if (DCConst.MetadataDirectoryType.ITEM_INFO.equals(parentResAndDataDirectoryDTO.getDirectoryType())) {
                    // 目前只处理条目信息的关系完整性
                    directoryTreeVO.setIsRelationshipComplete(checkRelationshipComplete(directoryTreeVO.getParentDirectoryId(), directoryTreeVO.getDirectoryId(), platCode, dirIdAndEntityIdMap));
                } else {
                    directoryTreeVO.setIsRelationshipComplete(DCConst.TRUE);
                }
                directoryTreeVO.setParentDirectoryName(parentResAndDataDirectoryDTO.getDirectoryName());
            } else {
                // Root nodes, and every node of a non-RES tree, are marked complete without any
                // lookup.
                directoryTreeVO.setIsRelationshipComplete(DCConst.TRUE);
            }

            // 判断是普通表还是空间表
            if (spaceTableEntity != null && spaceTableEntity.get(directoryTreeVO.getDirectoryId()) != null && spaceTableEntity.get(directoryTreeVO.getDirectoryId()).get("lzdc_sys_expand1") != null) {
                directoryTreeVO.setLayerType(spaceTableEntity.get(directoryTreeVO.getDirectoryId()).get("lzdc_sys_expand1").toString());
            }
            // Roots receive their subtree in place. The value findChildren returns is not needed
            // here.
            findChildren(directoryTreeVO, directoryDataList, platCode, dataResourceCategory, dirIdAndEntityIdMap, spaceTableEntity);

        }
    }

    @Override
    public ResultEntity<Boolean> checkCurDirectoryIsExistsEntity(Long directoryId, Integer dataResourceCategory, String platCode) {
        boolean result = false;
        List<ResAndDataDirectoryDTO> data = MetadataManager.selectDirectoryListByDirectoryId(directoryId, dataResourceCategory, null, null, platCode);
        // The directory counts as holding something when the lookup returns at least one row. A
        // null or empty result gives false.
        if (data != null && data.size() > 0) {
            result = true;
        }
        return ResultEntity.successMessage(result);
    }

    @Override
    public List<String> isDataCenterApplyDataTableApplyInterface(Long directoryId, String tokenId, String platCode) {
        List<String> iNames = new ArrayList<String>();
        MetadataDirectoryPO metadataDirectorydirectory = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectDirectoryByDirectoryId(directoryId);
        // A missing directory or an empty entity list yields an empty list, never null.
        if (metadataDirectorydirectory != null) {
            List<MetadataEntityPO> metadataEntityList = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class)
                    .selectMetadataEntityByDirectoryId(directoryId);
            if (metadataEntityList != null && !metadataEntityList.isEmpty()) {
                // Only the entity at index DCConst.FALSE is queried, using the "Collection"
                // relation type. Other entities under the directory are ignored.
                List<InterfaceEntityRelationVO> relations = dataInterfaceClient
                        .getInterfaceEntityRelation(metadataEntityList.get(DCConst.FALSE).getEntityId(), "Collection", tokenId)
                        .getObj();
                if (relations != null && !relations.isEmpty()) {
                    for (InterfaceEntityRelationVO relation : relations) {
                        iNames.add(relation.getInterfaceName());
                    }
                }
            }
        }
        // distinct keeps the first occurrence of each interface name in encounter order, so one
        // interface linked more than once is listed once.
        return iNames.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public void clearDataRelationByEntityId(Long entityId, Integer dataResourceCategory, String platCode) {
        // A null entity id is a no-op. Both relation lookups below are expected to return non-null
        // lists.
        if (entityId == null) {
            return;
        }
        // 1、子关系（作为主）：查询entityId为主 解除关联然后删除数据
        List<MetaEntityRelationsVO> childMetadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(entityId, dataResourceCategory, platCode);
        if (!childMetadataEntityRelationsList.isEmpty()) {
            iResAndDataEntityRelation.deleteMetadataEntityRelationsByIds(childMetadataEntityRelationsList.stream().map(MetaEntityRelationsVO::getRelationId)
                    .collect(Collectors.toList()), dataResourceCategory, platCode);
        }

        // 2、父关系（作为备）：查询entityId为从 解除关联然后删除数据
        List<MetaEntityRelationsVO> parentMetadataEntityRelationsList = iResAndDataEntityRelation.getParentRelationsByEntityId(entityId, dataResourceCategory, platCode);
        if (!parentMetadataEntityRelationsList.isEmpty()) {
            iResAndDataEntityRelation.deleteMetadataEntityRelationsByIds(parentMetadataEntityRelationsList.stream().map(MetaEntityRelationsVO::getRelationId)
                    .collect(Collectors.toList()), dataResourceCategory, platCode);
        }

    }


    @Override
    public ResultEntity<MetadataEntityVO> getMetadataEntityByEntityId(Long entityId, Integer dataResourceCategory, String tokenId) {
        ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectEntityByEntityId(entityId, dataResourceCategory, getDefaultCode(), tokenId);
        MetadataEntityVO metadataEntityVO = new MetadataEntityVO();
        boolean tableIsSync = false;
        if (resAndDataEntityDTO == null) {
            // A missing entity is reported as success with a null payload, not as an error.
            return ResultEntity.successMessage(null);
        }
        if (resAndDataEntityDTO.getDataSourceId() != null) {
            DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(resAndDataEntityDTO.getDataSourceId(),
                    getDefaultCode(), tokenId).getObj();
            if (dataSourceVO != null) {
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);

                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                // tableIsSync stays false in three cases: no data source id, the data source is
                // not found, or the provider lookup returns a non-zero code. None of these fail
                // the request.
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    tableIsSync = false;
                } else {
                    DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
                    tableIsSync = dataStructProvider.isExistsTable(resAndDataEntityDTO.getEntityTableName());
                }
                metadataEntityVO.setDataBaseName(dataSourceVO.getName());
            }
        }
        BeanUtils.copyProperties(resAndDataEntityDTO, metadataEntityVO);
        // This is set after copyProperties so the value computed above is not replaced by a
        // same-named property from the DTO.
        metadataEntityVO.setTableIsSync(tableIsSync);
        assembleMetadataEntityVO(metadataEntityVO, resAndDataEntityDTO, dataResourceCategory);
        return ResultEntity.successMessage(metadataEntityVO);
    }

    @Override
    public ResultEntity<Object> getFileTableIdByDirectoryId(Long directoryId, String tokenId, Integer dataResourceCategory) {
        ResAndDataDirectoryDTO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(directoryId, getDefaultCode(), dataResourceCategory);
        // A directory with no file table reports success with null, the same result as when the
        // file table row is missing.
        if (metadataDirectoryPO == null || metadataDirectoryPO.getFileTableId() == null) {
            return ResultEntity.successMessage(null);
        }
        Map<String, Object> returnMap = new HashMap<String, Object>();
        boolean tableIsSync = false;
        // 找文件记录表
        FileInfoTablePO fileInfoTable = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class)
                .getFileTableById(metadataDirectoryPO.getFileTableId());
        if (fileInfoTable != null) {
            returnMap.put("fileTableId", String.valueOf(metadataDirectoryPO.getFileTableId()));
            returnMap.put("fileTableName", fileInfoTable.getFileTableName());
            returnMap.put("fileTableCnName", fileInfoTable.getFileTableCnName());
            // Ids are put into the map as strings. A null data source id stays null rather than
            // becoming the text "null".
            returnMap.put("dataSourceId", fileInfoTable.getDataSourceId() == null ? null : String.valueOf(fileInfoTable.getDataSourceId()));
            returnMap.put("fileTableCode", fileInfoTable.getFileTableCode());

            if (fileInfoTable.getDataSourceId() != null) {
                DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTable.getDataSourceId(),
                        getDefaultCode(), tokenId).getObj();
                if (dataSourceVO == null) {
                    // A file table bound to a data source that can no longer be found fails the
                    // call. It is not reported as unsynced.
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_BOUND_DATA_SOURCE_EXPIRED.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_BOUND_DATA_SOURCE_EXPIRED.getMessage());
                }
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (getDataBaseProviderRet.getCode().equals(0)) {
                    DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
                    tableIsSync = dataStructProvider.isExistsTable(fileInfoTable.getFileTableName());
                }
                returnMap.put("dataSourceName", dataSourceVO.getName());
                returnMap.put("dbName", dataSourceVO.getDbName());
                returnMap.put("dbType", dataSourceVO.getType());
                // The data source keys and tableIsSync appear only when the file table has a data
                // source id. Callers must allow them to be absent.
                returnMap.put("tableIsSync", tableIsSync);
            }
            return ResultEntity.successMessage(returnMap);
        }
        return ResultEntity.successMessage(null);
    }

    @Override
    public ResultEntity<Map<String, Object>> getFileInfoByDirectoryId(Long directoryId, String tokenId) {
        MetadataDirectoryPO metadataDirectoryPO = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectDirectoryByDirectoryId(directoryId);
        if (metadataDirectoryPO == null || metadataDirectoryPO.getFileTableId() == null) {
            return ResultEntity.successMessage(null);
        }
        FileInfoTablePO fileInfoTable = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).getFileTableById(metadataDirectoryPO.getFileTableId());
        if (fileInfoTable == null) {
            return ResultEntity.successMessage(null);
        }

        Map<String, String> fileTableInfo = new HashMap<String, String>();
        fileTableInfo.put("fileTableId", String.valueOf(metadataDirectoryPO.getFileTableId()));
        fileTableInfo.put("fileTableName", fileInfoTable.getFileTableName());

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("fileTableInfo", fileTableInfo);

        ResultEntity<List<FileInfoFieldVO>> fieldResult = ServiceUtil.getFileInfoFieldManager(getDefaultCode(), FileInfoFieldManager.class).selectFileInfoFieldList(metadataDirectoryPO.getFileTableId());
        // An error from the field lookup is passed through with its own code and message, and the
        // partly built map is dropped.
        if (fieldResult.getCode() != 0) {
            return ResultEntity.errorMessage(fieldResult.getCode(), fieldResult.getMsg());
        }

        result.put("fieldList", fieldResult.getObj());
        return ResultEntity.successMessage(result);
    }

    @Override
    public ResultEntity<GetTableConnectionInfoVO> getTableAndFileTableConnectionInfo(Long directoryId, String tokenId, Integer dataResourceCategory) {
        GetTableConnectionInfoVO result = new GetTableConnectionInfoVO();
        
        ResAndDataDirectoryDTO dir = MetadataManager.selectDirectoryByDirectoryId(directoryId, getDefaultCode(), dataResourceCategory);
        if (dir == null) {
            // A missing directory returns an empty result object rather than null, so callers can
            // always read both connection fields.
            return ResultEntity.successMessage(result);
        }

        // metadata
        ResAndDataEntityDTO metadataEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataResourceCategory, getDefaultCode(), tokenId);
        // An entity without a data source gets no table connection info at all. If the data source
        // id does not resolve, the table name is still returned without db, schema or source
        // details.
        if (metadataEntity != null  && metadataEntity.getDataSourceId() != null) {
            TableConnectionInfoVO tableConnectionInfo = new TableConnectionInfoVO();
            tableConnectionInfo.setTableName(metadataEntity.getEntityTableName());
            DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(metadataEntity.getDataSourceId(), getDefaultCode(), tokenId).getObj();
            if (dataSourceVO != null) {
                tableConnectionInfo.setDbName(dataSourceVO.getDbName());
                tableConnectionInfo.setSchema(dataSourceVO.getDbSchema());
                tableConnectionInfo.setDataSourceInfo(assembleDataSourceInfo(dataSourceVO));
            }
            result.setTableConnectionInfo(tableConnectionInfo);
        }

        // fileTable
        if (dir.getFileTableId() != null) {
            ResAndDataFileTableDTO fileTable = FileInfoManager.getFileTableById(dir.getFileTableId(), getDefaultCode(), dataResourceCategory, tokenId);
            if(fileTable != null) {
                TableConnectionInfoVO fileTableConnectionInfo = new TableConnectionInfoVO();
                fileTableConnectionInfo.setTableName(fileTable.getFileTableName());
                DataSourceVO dataSourceVO = null;
                // The file table side follows the same rule: the table name is always set, and
                // connection details are added only when the data source resolves.
                if (fileTable.getDataSourceId() != null) {
                    dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileTable.getDataSourceId(), getDefaultCode(), tokenId).getObj();
                }
                if (dataSourceVO != null) {
                    fileTableConnectionInfo.setDbName(dataSourceVO.getDbName());
                    fileTableConnectionInfo.setSchema(dataSourceVO.getDbSchema());
                    fileTableConnectionInfo.setDataSourceInfo(assembleDataSourceInfo(dataSourceVO));
                }
                result.setFileTableConnectionInfo(fileTableConnectionInfo);
            }
        }
        
        return ResultEntity.successMessage(result);
    }

}
