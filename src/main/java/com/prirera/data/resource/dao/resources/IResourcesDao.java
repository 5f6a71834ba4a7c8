/*
 * Declares the MyBatis mapper methods for resource directories and for relations between entities.
 * Each call runs the statement with the same id in the mapper XML. That statement sees the
 * arguments by their @Param names or, for a lone Map, by the map's keys. Directory reads return
 * ResDirectoryPO rows and relation reads return ResEntityRelationsPO rows. Writes return an int or
 * Integer result, or nothing.
 */
package com.prirera.data.resource.dao.resources;

import com.prirera.data.resource.entity.po.resources.ResDirectoryPO;
import com.prirera.data.resource.entity.po.resources.ResEntityRelationsPO;
import org.apache.ibatis.annotations.Param;

import java.util.List;
import java.util.Map;

/**
 * Directories and entity relations of the resource side (DCConst.DataResourceCategory.RES) of a platform.
 * SQL: mapper/resources/IResourcesDao.xml.
 */
public interface IResourcesDao {

    // ---------- directories ----------

    ResDirectoryPO selectDirectoryByDirectoryId(@Param("directoryId") Long directoryId);

    /**
     * Filters on type alone; unlike the other directory lists it takes no id, special database or
     * name.
     */
    List<ResDirectoryPO> selectDirectoryByType(@Param("directoryType") Integer directoryType);

    List<ResDirectoryPO> selectDirectoryListByDirectoryId(@Param("directoryId") Long directoryId,
                                                          @Param("directoryType") Integer directoryType,
                                                          @Param("targetDirectoryIdList") List<Long> targetDirectoryIdList);

    /**
     * directoryId is a String here while the other lookups take a Long, so a Long id must be
     * turned into text first, e.g. 42L into "42".
     */
    List<ResDirectoryPO> selectAllDirectoryById(@Param("directoryId") String directoryId,
                                                @Param("specialDatabaseId") Long specialDatabaseId);

    List<ResDirectoryPO> selectAllDirectoryByDirectoryId(@Param("directoryId") Long directoryId,
                                                         @Param("directoryType") Integer directoryType,
                                                         @Param("directoryName") String directoryName,
                                                         @Param("targetDirectoryIdList") List<Long> targetDirectoryIdList,
                                                         @Param("specialDatabaseId") Long specialDatabaseId);

    List<ResDirectoryPO> selectAllDirectoryByDirectoryIds(@Param("ids") List<Long> ids,
                                                          @Param("directoryType") Integer directoryType,
                                                          @Param("specialDatabaseId") Long specialDatabaseId);

    List<ResDirectoryPO> selectDirectoryTreeContainMasterTableByName(@Param("directoryName") String directoryName,
                                                                     @Param("dataCategory") Integer dataCategory,
                                                                     @Param("directoryType") Integer directoryType);

    List<ResDirectoryPO> selectDirectoryTreeContainMasterTable(@Param("directoryId") Long directoryId,
                                                               @Param("dataCategory") Integer dataCategory,
                                                               @Param("directoryType") Integer directoryType);

    /**
     * The map is bound under the single name param, so the SQL reaches an entry as param.key, not
     * by the bare key.
     */
    List<ResDirectoryPO> getManageResDirectoryTree(@Param("param") Map<String, String> param);

    List<ResDirectoryPO> getDirectoriesByParentId(@Param("directoryId") Long directoryId,
                                                  @Param("specialDatabaseId") Long specialDatabaseId);

    List<ResDirectoryPO> getDirectoryInIds(Map param);

    List<ResDirectoryPO> selectRecursionParentDirectoryByNameAndDirIds(@Param("directoryName") String directoryName,
                                                                       @Param("dirIds") List<Long> dirIds);

    List<ResDirectoryPO> getParentDirectoriesByDirIds(@Param("ids") List<Long> ids);

    List<ResDirectoryPO> getParentDirectoryByDirectoryId(@Param("directoryId") Long directoryId);

    /**
     * The ids come back as strings, not as Longs.
     */
    List<String> getParentDirectoryIds(@Param("directoryId") Long directoryId);

    List<ResDirectoryPO> selectRecursiveByDirId(@Param("directoryId") Long directoryId);

    ResDirectoryPO selectMaxDirectoryOrderByDirectoryId(@Param("directoryId") Long directoryId,
                                                        @Param("specialDatabaseId") Long specialDatabaseId);

    int checkExistsDirectory(Map<String, Object> param);

    List<ResDirectoryPO> checkExistsDirectoryCode(Map<String, Object> param);

    /**
     * Returns nothing, so no row count reaches the caller; any generated key can only come back by
     * being set on the PO passed in.
     */
    void insertMetadataDirectory(ResDirectoryPO resDirectory);

    Integer updateMetadataDirectory(ResDirectoryPO resDirectory);

    Integer deleteDirectoryByDirectoryId(@Param("directoryId") Long directoryId);

    /**
     * Like updateChildMetadataDirectoryLevel and insertMetadataDirectory this returns void, so the
     * caller can't tell from the result whether any row changed.
     */
    void updateParentDirectoryIdNull(@Param("directoryId") Long directoryId);

    void updateChildMetadataDirectoryLevel(@Param("directoryId") Long directoryId, @Param("directoryLevel") Integer directoryLevel);

    // ---------- entity relations ----------

    List<ResEntityRelationsPO> getResChildRelationsByEntityId(@Param("pkEntityId") Long pkEntityId);

    List<ResEntityRelationsPO> getResParentRelationsByEntityId(@Param("fkEntityId") Long fkEntityId);

    List<ResEntityRelationsPO> getResRelationsByFkEntityId(@Param("fkEntityId") Long fkEntityId);

    /**
     * Its values go in the Map by key, while getResRelationsCountByEntityId takes only the entity
     * id.
     */
    List<ResEntityRelationsPO> getResRelationsByEntityId(Map<String, Object> param);

    Integer getResRelationsCountByEntityId(@Param("entityId") Long entityId);

    List<ResEntityRelationsPO> getResRelationGroupListByEntityId(Map<String, Object> param);

    /**
     * Primitive int: if the statement yields no value, MyBatis throws instead of returning null,
     * whereas getResRelationsCountByEntityId, declared as Integer, can return null.
     */
    int getResRelationGroupCountByEntityId(@Param("entityId") Long entityId);

    int addResMetadataEntityRelations(ResEntityRelationsPO resEntityRelations);

    ResEntityRelationsPO getResEntityRelationById(@Param("relationId") Long relationId);

    int deleteResMetadataEntityRelationsByRelationId(@Param("relationId") Long relationId);

    /**
     * ids is a list bound by name, so the statement can expand it into a single batch delete.
     */
    int deleteResMetadataEntityRelationsByIds(@Param("ids") List<Long> ids);

    int updateResMetadataEntityRelations(ResEntityRelationsPO resEntityRelations);

    List<ResEntityRelationsPO> getResRelationReferenceChain(@Param("entityId") Long entityId);

    /**
     * Raw Map rows, keyed by the labels of the columns the statement selects.
     */
    List<Map> getUseResRelationInterfaceInfo(@Param("pkEntityId") Long pkEntityId, @Param("fkEntityId") Long fkEntityId);

    List<Long> getAllResRelationIdsByInfoItemId(@Param("infoItemId") Long infoItemId);

    List<ResEntityRelationsPO> getAllResRelationsByPkAndFkEntityId(@Param("pkEntityId") Long pkEntityId, @Param("fkEntityId") Long fkEntityId);

    int deleteResRelationsByPkAndFkEntityId(@Param("pkEntityId") Long pkEntityId, @Param("fkEntityId") Long fkEntityId);

    /**
     * Takes no parameters; the statement alone decides which ids come back.
     */
    List<Long> getChildTableEntityIds();
}
