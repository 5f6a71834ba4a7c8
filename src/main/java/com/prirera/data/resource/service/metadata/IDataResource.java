/*
 * Declares the service contract for metadata directories and their entities: importing, saving,
 * dragging and deleting directories; reading entities, info items, file tables and usage; and
 * building directory trees. Most methods take a directory or entity id, a userId and often a
 * tableName or an Integer type, and wrap the result in ResultEntity. A few return bare values,
 * Booleans or persistence objects, which carry no status or message. Several names are overloaded,
 * so the argument list decides which variant a call reaches.
 */
package com.prirera.data.resource.service.metadata;

import com.prirera.data.center.entity.dto.resource.metadata.DeleteDirectoryDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetEntityByDataSourceIdDTO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryUsedInterfaceVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetFileTableAndChildVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetMetadataEntityInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetTableConnectionInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityBasicInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.center.entity.vo.resource.resources.ResAndDataEntityVO;
import com.prirera.data.center.entity.vo.resource.resources.ResFileInfoTableVO;
import com.prirera.data.resource.entity.dto.metadata.DragDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.GetDirectoryTreeByEntityIdsDTO;
import com.prirera.data.resource.entity.dto.metadata.GetDirectoryTreeByPubStateDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.SaveMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.metadata.DirectoryTreeBaseVO;
import com.prirera.data.resource.entity.vo.metadata.SelectMetadataEntityVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

/**
 * 数据资源接口类
 */
public interface IDataResource {


    /**
     * Unlike saveMetadataDirectory, which returns one DirectoryTreeVO, this returns a list of
     * nodes, so a single import call can give the caller several tree nodes.
     */
    ResultEntity<List<DirectoryTreeVO>> importMetadataEntity(ImportMetadataEntityDTO importMetadataEntityDTO, String userId, String tableName);

    /**
     * 根据目录id获取实体信息
     *
     * @param directoryId
     * @param userId
     * @param tableName
     * @param type
     * @return
     */
    ResultEntity<MetadataDirectoryVO> getMetadataDirectoryById(Long directoryId, String userId, String tableName, Integer type);

    /**
     * 根据目录查询父级目录
     *
     * @param directoryId
     * @param key1
     * @param tableName
     * @return
     */
    ResultEntity<MetadataDirectoryVO> getParentDirectoryById(Long directoryId, String key1, String tableName, Integer type);

    //判断表名是否包含空格
    boolean tableNameIsContainsSpace(String tableName);

    /**
     * 根据数据源ID获取目录树数据
     *
     * @param userId
     * @param getDirectoryTreeDataDTO
     * @return
     */
    public ResultEntity<List<DirectoryTreeVO>> getDirectoryTreeData(String userId, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO);

    /**
     * 获取可拷贝表的命中结果
     *
     * @param userId
     * @param getDirectoryTreeDataDTO
     * @param checkedKeys
     * @return
     */
    ResultEntity<List<DirectoryTreeVO>> getExistCopyTable(String userId, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, List<Long> checkedKeys);

    //根据数据源ID获取目录树数据(带搜索框)
    ResultEntity<List<DirectoryTreeVO>> getDirectoryTreeData(String userId, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, String selecText);

    /**
     * 判断当前目录节点下是否存在实体
     *
     * @param directoryId
     * @param type
     * @param userId
     * @return
     */
    ResultEntity<Boolean> checkCurDirectoryIsExistsEntity(Long directoryId, Integer type, String userId);


    /**
     * Returns a bare List<String> instead of a ResultEntity, so there is no status or message to
     * check. The list contents are the whole answer for the given entity, table name and user.
     */
    List<String> isDataCenterApplyDataTableApplyInterface(Long entityId, String tableName, String userId);

    /**
     * Declared void with no result wrapper, so a failure can reach the caller only as an
     * exception.
     */
    void clearDataRelationByEntityId(Long entityId, Integer type, String userId);

    /**
     * 保存元数据目录
     *
     * @param metadataDirectoryDTO
     * @param key1
     * @param tableName
     * @return
     */
    ResultEntity<DirectoryTreeVO> saveMetadataDirectory(MetadataDirectoryDTO metadataDirectoryDTO, String key1, String tableName);

    /**
     * 保存元数据实体
     *
     * @param metadataEntityDTO
     * @return
     */
    ResultEntity<Boolean> saveMetadataEntity(SaveMetadataEntityDTO metadataEntityDTO);

    /**
     * 查询最大排序值
     *
     * @param getDirectoryTreeDataDTO
     * @return
     */
    ResultEntity<Integer> getMaxDirectoryOrderByDirectoryId(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO);

    /**
     * 删除元数据目录
     *
     * @param deleteDirectoryDTO
     * @param userId
     * @return
     */
    ResultEntity<Boolean> deleteDirectoryByDirectoryId(DeleteDirectoryDTO deleteDirectoryDTO, String userId);

    /**
     * 判断是否存在同名目录
     *
     * @param metadataDirectoryDTO
     * @return
     */
    ResultEntity<Boolean> checkExistsDirectory(MetadataDirectoryDTO metadataDirectoryDTO);

    /**
     * Takes the same DTO as checkExistsDirectory but returns an unwrapped boxed Boolean, so
     * callers that unbox it should guard against null.
     */
    Boolean checkExistsDirectoryCode(MetadataDirectoryDTO metadataDirectoryDTO);

    /**
     * 判断是否可以删除当前节点
     *
     * @param directoryId
     * @param userId
     * @param entityId
     * @param type
     */
    ResultEntity<Boolean> checkDeleteDirectoryByDirectoryId(String directoryId, String userId, Long entityId, Integer type);

    /**
     * 根据目录查询实体
     *
     * @param directoryId
     * @param userId
     * @param type
     * @return
     */
    ResultEntity<MetadataEntityVO> getMetadataEntityByDirectoyId(Long directoryId, String userId, Integer type, String tableName);

    /**
     * 根据目录查询实体
     *
     * @param directoryId
     * @param userId
     * @param type
     * @return
     */
    ResultEntity<SelectMetadataEntityVO> getMetadataEntityByDirectoryId(Long directoryId, String userId, Integer type, String tableName, Integer pageSize);

    /**
     * Overload that takes only the directory id: there is no userId, type, tableName or pageSize
     * to narrow the lookup, and the SelectMetadataEntityVO comes back without the ResultEntity
     * status. It is distinct from getMetadataEntityByDirectoyId, which returns MetadataEntityVO.
     */
    public SelectMetadataEntityVO getMetadataEntityByDirectoryId(Long directoryId);

    /**
     * 根据目录id查询实体列表
     * @param directoryId
     * @param userId
     * @return
     */
    ResultEntity<List<MetadataEntityVO>> getMetadataEntityListByDirectoryId(Long directoryId, String userId);

    /**
     * 目录删除检查-接口使用
     *
     * @param directoryId
     * @param userId
     * @param tableName
     * @return
     */
    ResultEntity<List<DirectoryUsedInterfaceVO>> getDirectoryUsedInterfaces(Long directoryId, String userId, String tableName);

    /**
     * 获取目录使用信息
     * @param deleteDirectoryDTO
     * @param userId
     * @param tableName
     * @return
     */
    ResultEntity<MetadataDirectoryUsageVO> getDirectoryUsedInfo(DeleteDirectoryDTO deleteDirectoryDTO, String userId, String tableName, Integer type);

    /**
     * 根据条件获取目录使用信息
     *
     * @param deleteDirectoryDTO
     * @param userId
     * @param tableName
     * @return
     */
    ResultEntity<MetadataDirectoryUsageVO> getDirectoryUsedInfoForUpdate(DeleteDirectoryDTO deleteDirectoryDTO, String userId, String tableName, Integer type);

    /**
     * 获取实体变更（运维服务）
     *
     * @param directoryId
     * @param userId
     * @param entityId
     * @param fileTableId
     * @param type
     * @param tableName
     * @return
     */
    ResAndDataEntityDTO createOrRefreshMetadataEntity(Long directoryId, String userId, Long entityId, Long fileTableId, Integer type, String tableName,Integer isEdit);

    /**
     * 查询实体信息
     *
     * @param entityId
     * @param type
     * @return
     */
    ResultEntity<MetadataEntityVO> getMetadataEntityByEntityId(Long entityId, Integer type, String userId);

    /**
     * 根据目录获取文件表id
     *
     * @param directoryId
     * @param userId
     * @param type
     * @return
     */
    ResultEntity<Object> getFileTableIdByDirectoryId(Long directoryId, String userId, Integer type);

    /**
     * Validation helper that takes a persistence object rather than an id and returns an unwrapped
     * Boolean, further keyed by userId and the Integer type.
     */
    Boolean checkIsValidEntity(MetadataEntityPO metadataEntityPO, String userId, Integer type);

    /**
     * Second createOrRefreshMetadataEntity overload. Here type is a String, the table is a String
     * tableId, and the caller supplies the directory and entity POs; the result is a
     * MetadataEntityPO instead of a ResAndDataEntityDTO. The overloads differ in arity and
     * parameter types, so the compiler picks one from the argument list.
     */
    MetadataEntityPO createOrRefreshMetadataEntity(Long directoryId, String userId, String tableId, String tableName, MetadataDirectoryPO metadataDirectoryPO, MetadataEntityPO metadataEntityPO, String type);

    /**
     * 检查本目录下是否存在主表
     * @param directoryId
     * @param userId
     * @return
     */
    MetadataEntityPO thisDirectoryExistMasterEntity(Long directoryId, String userId);

    /**
     * 根据目录id获取主表
     * @param directoryId
     * @param userId
     * @return
     */
    ResultEntity<MetadataEntityVO> getMasterEntityByDirectoryId(Long directoryId, String userId);

    /**
     * The result is a raw Map, so keys and value types must be read by name; unlike
     * getDirectoryTreeContainMasterTable, this takes no userId.
     */
    ResultEntity<Map> getDirectoryTreeContainSelected(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO);

    /**
     * Same request DTO and raw Map result as getDirectoryTreeContainSelected, plus a userId.
     */
    ResultEntity<Map> getDirectoryTreeContainMasterTable(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, String userId);

    //拖动目录
    ResultEntity<Boolean> dragDirectory(DragDirectoryDTO dragDirectoryDTO);

    /**
     * 根据目录查询实体、复杂项和基础信息项信息
     * @param directoryId
     * @param userId
     * @param type
     * @param tableName
     * @return
     */
    ResultEntity<GetMetadataEntityInfoVO> getEntityInfoByDirectoryId(Long directoryId, String userId, Integer type, String tableName);

    /**
     * The values come back as Object under string keys, so callers must know each key and cast its
     * value.
     */
    ResultEntity<Map<String, Object>> getFileInfoByDirectoryId(Long directoryId, String userId);

    /**
     * Returns a typed GetTableConnectionInfoVO, keyed by directory, user and the Integer type.
     */
    ResultEntity<GetTableConnectionInfoVO> getTableAndFileTableConnectionInfo(Long directoryId, String userId, Integer type);

    /**
     * Takes a SQL string from the caller with the directory id and user id. Each row comes back as
     * a Map<String, Object>. isDesc is a boxed Boolean and may be null.
     */
    ResultEntity<List<Map<String, Object>>> getQueryByDirectoryIdAndSql(Long directoryId, String userId, String sql, Boolean isDesc);

    /**
     * 获取该目录下所有子菜单（目录树形式）
     * @param directoryId
     * @param userId
     * @return
     */
    ResultEntity<List<GetFileTableAndChildVO>> getChildByDirectoryId(Long directoryId, String userId, String authTable, Integer orderType);


    /**
     * Takes the same DeleteDirectoryDTO as deleteDirectoryByDirectoryId and getDirectoryUsedInfo,
     * plus userId and tableName.
     */
    ResultEntity<Boolean> deleteDirectoryUsage(DeleteDirectoryDTO deleteDirectoryDTO, String userId, String tableName);

    /**
     * 根据主键工具获取实体信息项
     * @param ids
     * @param tableName
     * @return
     */
    ResultEntity<List<MetadataEntityInfoItemVO>> getMetadataEntityInfoItemListByIds(List<Long> ids, Integer type, String userId, String tableName);

    /**
     * 根据实体id获取信息项
     * @param entityId
     * @param userId
     * @return
     */
    ResultEntity<List<MetadataEntityInfoItemVO>> getEntityInfoItemsByEntityId(Long entityId, String userId, Integer type);

    /**
     * 判断数据源的id是否被目录中的使用信息应用
     * @param dataSourceId
     * @param Type
     * @return
     */
    ResultEntity<Boolean> checkDataSourceIdApplyDirectory(Long dataSourceId, Integer Type);

    /**
     * 获取@mongodb文件存储使用信息
     *
     * @param key1
     * @param authTable
     * @return
     */
    public ResultEntity<Boolean> getEnableHistory(String key1, String authTable);

    /**
     * Variant of getFileTableIdByDirectoryId that drops the Integer type and returns a typed
     * ResFileInfoTableVO instead of a plain Object.
     */
    ResultEntity<ResFileInfoTableVO> getFileTableIdByDirectoryIdForRes(Long directoryId, String userId);

    /**
     * Has no separate userId argument, so any user scoping can come only from the DTO.
     */
    ResultEntity<List<DirectoryTreeBaseVO>> getDirectoryTreeByEntityIds(GetDirectoryTreeByEntityIdsDTO getDirectoryTreeByEntityIdsDTO);

    /**
     * Takes a single DTO, like getDirectoryTreeByEntityIds, but returns the fuller DirectoryTreeVO
     * nodes used by getDirectoryTreeData.
     */
    ResultEntity<List<DirectoryTreeVO>> getDirectoryTreeByPubState(GetDirectoryTreeByPubStateDTO getDirectoryTreeByPubStateDTO);

    /**
     * entityAccess is an Integer passed separately from the DTO and userId.
     */
    public ResultEntity<List<MetadataEntityBasicInfoVO>> getEntityBasicInfoListByPlatAndDataSourceId(GetEntityByDataSourceIdDTO getEntityByDataSourceIdDTO, Integer entityAccess, String userId);

    /**
     * Returns ResAndDataEntityVO unwrapped, with no ResultEntity status.
     */
    ResAndDataEntityVO getResAndDataEntityByResEntityId(Long id, String tableName, String userId);
}
