/*
 * Declares queries and updates over directory records (MetadataDirectoryPO) and entity records
 * (MetadataEntityPO), plus three calls that return ResultEntity. Most methods end with an Integer
 * type and a String datacenterId, and a caller has to pass the same pair to every call that should
 * work on one data set. Directory reads return single records or lists. Tree reads return
 * DirectoryTreeContainEntityIdVO. Writes return nothing, a boxed Integer or an int, depending on
 * the method.
 */
package com.prirera.data.resource.service.metadata;

import com.prirera.data.center.entity.dto.resdata.GetEntityBaseInfoDTO;
import com.prirera.data.center.entity.dto.standard.tag.UpdateTagMsg;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO;
import com.prirera.data.center.entity.vo.standard.metadata.GetEntityBaseInfoVO;
import com.prirera.data.resource.entity.dto.resanddata.SaveEntityBaseInfoDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.metadata.DirectoryTreeContainEntityIdVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

/**
 * Only the last three methods wrap their results in ResultEntity; every other method hands back
 * raw records, lists, ids or counts with no result envelope.
 */
public interface IResAndDataDirEntity {

    /**
     * Takes the directory id as a primitive int, unlike the Long ids in the other directory
     * methods, so null cannot be passed and ids above 2147483647 do not fit.
     */
    MetadataDirectoryPO selectOne(int directoryId, Integer type,
                                  String datacenterId);

    /**
     * Here type is a primitive int and comes first, while namegroupLevel is boxed; passing a null
     * Integer as type throws NullPointerException at the call site during unboxing.
     */
    MetadataDirectoryPO selectTwo(int type, Integer namegroupLevel,
                                  String datacenterId);

    /**
     * Returns nothing, so a caller gets no affected-row count back, unlike updateMetadataDirectory
     * below, which returns one.
     */
    void insertMetadataDirectory(MetadataDirectoryPO directorys, Integer type, String datacenterId);

    /**
     * The result is a boxed Integer, so a caller that unboxes it to int throws
     * NullPointerException if null comes back.
     */
    Integer updateMetadataDirectory(MetadataDirectoryPO directorys, Integer type, String datacenterId);

    void updateChildMetadataDirectoryLevel(Long directoryId, Integer level, Integer type, String datacenterId);

    MetadataDirectoryPO selectDirectoryByDirectoryId(Long directoryId, Integer type, String datacenterId);

    /**
     * Has the same arguments as selectDirectoryByDirectoryId but returns the MetadataDirectoryVO
     * view type instead of the PO record.
     */
    MetadataDirectoryVO getDirectoryByDirectoryId(Long directoryId, Integer type, String datacenterId);

    /**
     * Takes a relationCode/relationType pair and an includeEntityIds list besides the directory
     * id; selectAllDirectoryByDirectoryId takes the same filters plus a String isSystem.
     */
    List<MetadataDirectoryPO> selectDirectoryListByDirectoryId(Long directoryId, Integer relationCode, Integer relationType, List<Long> includeEntityIds, Integer type, String datacenterId);

    /**
     * Has the same parameter list as selectRecursionDirectoryContainEntityId and the same result
     * type, so only the method name tells the two apart.
     */
    List<DirectoryTreeContainEntityIdVO> selectDirectoryTreeContainEntityId(Long directoryId, Integer type, String datacenterId);

    List<MetadataDirectoryPO> selectDirectoryTreeContainMasterTable(Long directoryId, Integer relationCode, Integer relationType, Integer type, String datacenterId);

    /**
     * Takes a name string where the id-based tree query above takes a directory id; the
     * relationCode, relationType and type arguments are the same.
     */
    List<MetadataDirectoryPO> selectDirectoryTreeContainMasterTableByName(String name, Integer relationCode, Integer relationType, Integer type, String datacenterId);

    List<MetadataDirectoryPO> selectDirectoryContainMasterTableByParentId(Long directoryId, Integer relationCode, Integer relationType, Integer type, String datacenterId);

    void updateParentDirectoryIdNull(Long directoryId, Integer type, String datacenterId);

    List<DirectoryTreeContainEntityIdVO> selectRecursionDirectoryContainEntityId(Long directoryId, Integer type, String datacenterId);

    /**
     * Returns bare Long ids rather than records, so a caller that needs the directory rows has to
     * look each id up again.
     */
    List<Long> selectParentDirectoryIdList(Long parentId, Integer type, String datacenterId);

    List<DirectoryTreeContainEntityIdVO> selectRecursionDirectoryContainEntityIdByName(String directoryName, Integer type, String datacenterId);

    /**
     * Names its type argument currType and places it before level; this order differs from
     * neighbouring methods, so positional arguments must follow it exactly.
     */
    MetadataDirectoryPO selectMaxDirectoryOrderByDirectoryId(Long currDirectoryId, Integer currType, Integer level, String datacenterId);

    /**
     * Criteria arrive in an untyped Map<String, Object>, so the compiler checks neither key names
     * nor value types. This method returns an int, while checkExistsDirectoryCode below returns
     * the matching records.
     */
    int checkExistsDirectory(Map<String, Object> params, Integer type, String datacenterId);

    List<MetadataDirectoryPO> checkExistsDirectoryCode(Map<String, Object> params, Integer type, String datacenterId);

    /**
     * Returns a boxed Integer; unboxing a null result at the caller throws NullPointerException.
     */
    Integer deleteDirectoryByDirectoryId(Long directoryId, Integer type, String datacenterId);

    /**
     * isSystem is passed as a String, not as a boolean or Integer.
     */
    List<MetadataDirectoryPO> selectAllDirectoryByDirectoryId(Long directoryId, Integer relationCode, Integer relationType, String isSystem, List<Long> includeEntityIds, Integer type, String datacenterId);

    List<MetadataDirectoryPO> selectSpaceDataAllDirectoryByDirectoryId(Long directoryId, Integer relationCode, Integer relationType, Integer type, String datacenterId);

    /**
     * The list form takes many directory ids in one call; it has no includeEntityIds or isSystem
     * argument.
     */
    List<MetadataDirectoryPO> selectAllDirectoryByDirectoryIds(List<Long> directoryIds, Integer relationCode, Integer relationType, Integer type, String datacenterId);

    List<MetadataDirectoryPO> selectAllDirectoryByName(String directoryType, Integer namegroupLevel, Integer namegroupType, Integer type, String datacenterId);

    /**
     * Takes a directoryName string despite the ById name, and has no type argument.
     */
    List<MetadataDirectoryPO> selectAllDirectoryById(String directoryName, Integer namegroupLevel, Integer namegroupType, String datacenterId);

    /**
     * Has neither a type nor a namegroupType argument; only name, level and datacenterId scope the
     * lookup.
     */
    List<MetadataDirectoryPO> selectAllDirectoryByDirectoryName(String directoryName, Integer namegroupLevel, String datacenterId);

    /**
     * Returns a primitive int and takes a resourceCode that the entity-side counterpart
     * selectTotalMetadataEntityByDataSourceId does not take.
     */
    int selectTotalDirectoryByDataSourceId(Long dataSourceId, Integer type, Integer resourceCode, String datacenterId);

    //<editor-fold desc="获目录下的表信息">

    /**
     * 查找该文件Id关联的表id，再查找表所在目录路径
     *
     * @param fileId
     * @param type
     * @param datacenterId
     * @return
     */
    List<MetadataDirectoryPO> selectDirectoryListByFileTableId(Long fileId, Integer type, String datacenterId);

    //</editor-fold>
    List<MetadataDirectoryPO> getDirectoriesByEntityIds(List<Long> entityIds, Integer type, String datacenterId);

    void updateMetadataEntity(MetadataEntityPO metadataEntitys, Integer type, String datacenterId);

    /**
     * Takes a directory id and a businessKey string rather than an entity record.
     */
    void updateChildMetadataEntity(Long directoryId, String businessKey, Integer type, String datacenterId);

    void insertMetadataEntity(MetadataEntityPO metadataEntitys, Integer type, String datacenterId);

    List<MetadataEntityPO> selectMetadataEntityByDirectoryId(Long directoryId, Integer type, String datacenterId);

    /**
     * Returns one entity record for a directory, whereas selectMetadataEntityByDirectoryId above
     * returns a list.
     */
    MetadataEntityPO selectIsMasterMetadataEntityByDirectoryId(Long directoryId, Integer type, String datacenterId);

    Integer deleteMetadataEntityByEntityId(Long entityId, Integer type, String datacenterId);

    List<MetadataEntityPO> getAllMetadataEntities(Integer relationCode, Integer type, String datacenterId);

    /**
     * Returns an int rather than records and also takes a directoryId;
     * selectEntitysByDataSourceIdAndTableName below returns the records themselves and takes no
     * directory id.
     */
    int selectMetadataEntityByDataSourceIdAndTableName(Long dataSourceId, String tableName, Long directoryId, Integer type, String datacenterId);


    List<MetadataEntityPO> selectMetadataEntitiesByParentId(Long parentId, Integer type, String datacenterId);

    /**
     * Returns an int and, unlike the directory total above, takes no resourceCode.
     */
    int selectTotalMetadataEntityByDataSourceId(Long dataSourceId, Integer type, String datacenterId);

    List<MetadataEntityPO> selectEntitysByDataSourceIdAndTableName(Long dataSourceId, String tableName, Integer type, String datacenterId);


//<editor-fold desc="目录-实体 关联接口">
    /**
     * 该接口对应资源目录交换接口：getEntityBaseInfo
     *
     * @param param
     * @return
     */
    ResultEntity<GetEntityBaseInfoVO> getEntityBaseInfo(GetEntityBaseInfoDTO param, String retPageSize, String currPage, Integer type);

    /**
     * 该接口对应资源目录交换接口：saveEntityBaseInfo
     *
     * @param saveEntityBaseInfoDTO
     * @return
     */
    ResultEntity<Boolean> saveEntityBaseInfo(SaveEntityBaseInfoDTO saveEntityBaseInfoDTO, String dataCenterId, String userId, Integer type);

    /**
     * 该接口对应资源目录交换接口：updateEntityBaseInfoQuoteTag
     * 实体开关打开，删除实体相关词条引用
     *
     * @param msg
     * @return
     */
    ResultEntity<Boolean> updateEntityBaseInfoQuoteTag(UpdateTagMsg msg, String dataCenterId, String userId);


    //</editor-fold>
}
