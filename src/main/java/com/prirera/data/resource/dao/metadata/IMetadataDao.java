/*
 * Declares the MyBatis mapper for a platform's metadata: reads and upkeep of the directory tree,
 * entities and their info items, relations between a pk entity and an fk entity, element configs,
 * and the columns and rows of dc_metadatapublicelement. Each method is bound by its name to a
 * statement in the mapper XML. The @Param names are the names those statements use, while a method
 * taking a bare Map or PO gives the statement its keys or properties directly. A method returning
 * one row gets null when nothing matches, and MyBatis throws when several rows match.
 */
package com.prirera.data.resource.dao.metadata;

import com.prirera.data.resource.entity.po.metadata.DataRangeUsagePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataElementConfigPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityRelationsPO;
import org.apache.ibatis.annotations.Param;

import java.util.List;
import java.util.Map;

/**
 * Directories, entities, info items, entity relations, element configs and the core metadata table
 * (dc_metadatapublicelement) of the data (metadata) side of a platform. SQL: mapper/metadata/IMetadataDao.xml.
 */
public interface IMetadataDao {

    // ---------- directories ----------

    MetadataDirectoryPO selectOne(@Param("directoryId") int directoryId);

    /**
     * Like selectOne, this takes a primitive int id, so it cannot receive null and an id above
     * Integer.MAX_VALUE does not fit; selectDirectoryByDirectoryId takes a Long instead.
     */
    MetadataDirectoryPO selectTwo(@Param("directoryId") int directoryId);

    MetadataDirectoryPO selectDirectoryByDirectoryId(@Param("directoryId") Long directoryId);

    List<MetadataDirectoryPO> selectDirectoryByType(@Param("directoryType") Integer directoryType);

    List<MetadataDirectoryPO> selectDirectoryListByDirectoryId(@Param("directoryId") Long directoryId,
                                                               @Param("directoryType") Integer directoryType,
                                                               @Param("targetDirectoryIdList") List<Long> targetDirectoryIdList);

    List<MetadataDirectoryPO> selectDirectoryListByFileTableId(@Param("fileTableId") Long fileTableId);

    /**
     * Here the directory id is a String, unlike the Long ids of the methods around it, so a caller
     * holding a Long id must convert it first.
     */
    List<MetadataDirectoryPO> selectAllDirectoryById(@Param("directoryId") String directoryId,
                                                     @Param("specialDatabaseId") Long specialDatabaseId);

    List<MetadataDirectoryPO> selectAllDirectoryByDirectoryId(@Param("directoryId") Long directoryId,
                                                              @Param("directoryType") Integer directoryType,
                                                              @Param("directoryName") String directoryName,
                                                              @Param("targetDirectoryIdList") List<Long> targetDirectoryIdList,
                                                              @Param("specialDatabaseId") Long specialDatabaseId);

    List<MetadataDirectoryPO> selectAllDirectoryByDirectoryIds(@Param("ids") List<Long> ids,
                                                               @Param("directoryType") Integer directoryType,
                                                               @Param("specialDatabaseId") Long specialDatabaseId);

    List<MetadataDirectoryPO> selectDirectoryTreeContainMasterTableByName(@Param("directoryName") String directoryName,
                                                                          @Param("dataCategory") Integer dataCategory,
                                                                          @Param("directoryType") Integer directoryType);

    List<MetadataDirectoryPO> selectDirectoryTreeContainMasterTable(@Param("directoryId") Long directoryId,
                                                                    @Param("dataCategory") Integer dataCategory,
                                                                    @Param("directoryType") Integer directoryType);

    /**
     * The map is bound under the name param, so the statement reads its entries as param.<key>,
     * and every value passed is a String.
     */
    List<MetadataDirectoryPO> getManageResDirectoryTree(@Param("param") Map<String, String> param);

    List<MetadataDirectoryPO> getDirectoriesByParentId(@Param("directoryId") Long directoryId,
                                                       @Param("specialDatabaseId") Long specialDatabaseId);

    List<MetadataDirectoryPO> selectRecursionParentDirectoryByNameAndDirIds(@Param("directoryName") String directoryName,
                                                                            @Param("dirIds") List<Long> dirIds);

    List<MetadataDirectoryPO> getParentDirectoriesByDirIds(@Param("ids") List<Long> ids);

    List<MetadataDirectoryPO> getParentDirectoryByDirectoryId(@Param("directoryId") Long directoryId);

    /**
     * Ids come back as Strings; selectParentDirectoryIdList below takes the same argument and
     * returns Long ids.
     */
    List<String> getParentDirectoryIds(@Param("directoryId") Long directoryId);

    List<Long> selectParentDirectoryIdList(@Param("directoryId") Long directoryId);

    List<MetadataDirectoryPO> selectRecursiveByDirId(@Param("directoryId") Long directoryId);

    MetadataDirectoryPO selectMaxDirectoryOrderByDirectoryId(@Param("directoryId") Long directoryId,
                                                             @Param("specialDatabaseId") Long specialDatabaseId);

    List<Long> getAllDirectoryTableIds();

    /**
     * The directory type is a primitive int here, so a type must always be given, unlike the
     * nullable Integer type of the directory list queries.
     */
    int selectTotalDirectoryByDataSourceId(@Param("dataSourceId") Long dataSourceId, @Param("directoryType") int directoryType);

    /**
     * Takes a bare Map whose keys the statement reads by name and returns a count;
     * checkExistsDirectoryCode below takes a map too but returns the matching rows.
     */
    int checkExistsDirectory(Map<String, Object> param);

    List<MetadataDirectoryPO> checkExistsDirectoryCode(Map<String, Object> param);

    /**
     * Returns nothing, so the caller cannot tell how many rows were written;
     * updateMetadataDirectory below returns the affected row count.
     */
    void insertMetadataDirectory(MetadataDirectoryPO metadataDirectory);

    Integer updateMetadataDirectory(MetadataDirectoryPO metadataDirectory);

    Integer deleteDirectoryByDirectoryId(@Param("directoryId") Long directoryId);

    void updateParentDirectoryIdNull(@Param("directoryId") Long directoryId);

    void updateChildMetadataDirectoryLevel(@Param("directoryId") Long directoryId, @Param("directoryLevel") Integer directoryLevel);

    void delFileTableId(@Param("directoryId") Long directoryId);

    Integer getClassifyCount();

    // ---------- entities ----------

    MetadataEntityPO selectEntityByEntityId(@Param("entityId") Long entityId);

    /**
     * Declared to return one entity, so if the directory has several rows that match, MyBatis
     * throws instead of picking one; selectMetadataEntityByDirectoryId returns a list.
     */
    MetadataEntityPO selectIsMasterMetadataEntityByDirectoryId(@Param("directoryId") Long directoryId);

    List<MetadataEntityPO> selectMetadataEntityByDirectoryId(@Param("directoryId") Long directoryId);

    /**
     * Returns a count, not entities; selectEntitysByDataSourceIdAndTableName below returns the
     * rows for the same source and table name and takes no entityId.
     */
    int selectMetadataEntityByDataSourceIdAndTableName(@Param("dataSourceId") Long dataSourceId,
                                                       @Param("entityTableName") String entityTableName,
                                                       @Param("entityId") Long entityId);

    List<MetadataEntityPO> selectEntitysByDataSourceIdAndTableName(@Param("dataSourceId") Long dataSourceId,
                                                                   @Param("entityTableName") String entityTableName);

    List<MetadataEntityPO> getAllMetadataEntities(@Param("dataCategory") Integer dataCategory);

    void insertMetadataEntity(MetadataEntityPO metadataEntity);

    void updateMetadataEntity(MetadataEntityPO metadataEntity);

    void deleteMetadataEntityByEntityId(@Param("entityId") Long entityId);

    Integer getTotalDataTableCount();

    // ---------- info items ----------

    MetadataEntityInfoItemPO getItemInfoById(@Param("infoItemId") Long infoItemId);

    List<MetadataEntityInfoItemPO> getEntityInfoItemsByEntityId(@Param("entityId") Long entityId);

    /**
     * The query string is bound as query next to the entity id; the statement decides how it
     * narrows the items.
     */
    List<MetadataEntityInfoItemPO> getEntityInfoItemsByEntityIdAndQuery(@Param("entityId") Long entityId, @Param("query") String query);

    List<MetadataEntityInfoItemPO> getEntityChildInfoItems(@Param("infoItemParentId") Long infoItemParentId);

    List<MetadataEntityInfoItemPO> selectEntityInfoItemsByParentId(@Param("infoItemParentId") Long infoItemParentId);

    MetadataEntityInfoItemPO selectChildrenInfoItemsMaxOrder(@Param("infoItemParentId") Long infoItemParentId);

    List<MetadataEntityInfoItemPO> selectInfoItemByDataRange(@Param("dataRange") Long dataRange);

    void insertEntityInfoItem(MetadataEntityInfoItemPO metadataEntityInfoItem);

    void updateInfoItem(MetadataEntityInfoItemPO metadataEntityInfoItem);

    /**
     * Both take bare Maps, so the statements read their keys by name; for the Boolean one MyBatis
     * turns the affected row count into true when it is above zero, so false means no row changed.
     */
    Integer setDataRange(Map<String, Object> param);

    Boolean updateDataRangeByDataRange(Map<String, Object> param);

    void deleteEntityInfoItemParentIdIsNull(@Param("entityId") Long entityId);

    List<DataRangeUsagePO> getDataRangeUsageList(@Param("codeTableId") Long codeTableId);

    /**
     * The field names are bound as the list sysFieldNames and a single Integer comes back, whereas
     * the file-side getTotalFileTableFieldCount returns one row per field.
     */
    Integer getTotalDataTableFieldCount(@Param("sysFieldNames") List<String> sysFieldNames);

    // ---------- entity relations ----------

    List<MetadataEntityRelationsPO> getChildRelationsByEntityId(@Param("pkEntityId") Long pkEntityId);

    List<MetadataEntityRelationsPO> getParentRelationsByEntityId(@Param("fkEntityId") Long fkEntityId);

    List<MetadataEntityRelationsPO> getRelationsByFkEntityId(@Param("fkEntityId") Long fkEntityId);

    /**
     * The relation list and group list queries take Maps read by key, while their count companions
     * take just the entity id.
     */
    List<MetadataEntityRelationsPO> getRelationsByEntityId(Map<String, Object> param);

    Integer getRelationsCountByEntityId(@Param("entityId") Long entityId);

    List<MetadataEntityRelationsPO> getRelationGroupListByEntityId(Map<String, Object> param);

    int getRelationGroupCountByEntityId(@Param("entityId") Long entityId);

    int addMetadataEntityRelations(MetadataEntityRelationsPO metadataEntityRelations);

    MetadataEntityRelationsPO getEntityRelationById(@Param("relationId") Long relationId);

    int deleteMetadataEntityRelationsByRelationId(@Param("relationId") Long relationId);

    int deleteMetadataEntityRelationsByIds(@Param("ids") List<Long> ids);

    int updateMetadataEntityRelations(MetadataEntityRelationsPO metadataEntityRelations);

    List<MetadataEntityRelationsPO> getRelationReferenceChain(@Param("entityId") Long entityId);

    /**
     * Rows come back as raw maps of column to value with no PO mapping, so callers read each value
     * by its column key.
     */
    List<Map> getUseRelationInterfaceInfo(@Param("pkEntityId") Long pkEntityId, @Param("fkEntityId") Long fkEntityId);

    List<Long> getAllRelationIdsByInfoItemId(@Param("infoItemId") Long infoItemId);

    List<MetadataEntityRelationsPO> getAllRelationsByPkAndFkEntityId(@Param("pkEntityId") Long pkEntityId, @Param("fkEntityId") Long fkEntityId);

    /**
     * Returns the affected row count, so zero means no relation between the two entities was
     * removed.
     */
    int deleteRelationsByPkAndFkEntityId(@Param("pkEntityId") Long pkEntityId, @Param("fkEntityId") Long fkEntityId);

    List<Long> getChildTableEntityIds();

    // ---------- element configs and the core metadata table ----------

    MetadataElementConfigPO getMetadataElementConfigById(@Param("elementId") Long elementId);

    /**
     * Both take the whole PO as their only argument, so the statements read its properties by
     * name.
     */
    List<MetadataElementConfigPO> getMetadataElementConfigByElementName(MetadataElementConfigPO metadataElementConfig);

    List<MetadataElementConfigPO> getMetadataElementConfigByElementNameExceptId(MetadataElementConfigPO metadataElementConfig);

    List<MetadataElementConfigPO> getMetadataElementConfig(@Param("whereSql") String whereSql);

    List<MetadataElementConfigPO> getMetadataItemConfig();

    /**
     * The boxed Integer lets a null result reach the caller, where the primitive int methods such
     * as isMetadataPublicElementHasData would make MyBatis throw on null; check it for null before
     * doing arithmetic.
     */
    Integer getMetadataElementMaxOrderFromDb();

    void addMetadataElementConfig(MetadataElementConfigPO metadataElementConfig);

    void updateMetadataElementConfig(MetadataElementConfigPO metadataElementConfig);

    int deleteMetadataElementConfigById(@Param("elementId") Long elementId);

    int isMetadataPublicElementHasData();

    List<String> getMetadataPublicElementColumnNames();

    /**
     * One row comes back as a map of column name to value, which suits a table whose columns are
     * read at runtime through getMetadataPublicElementColumnNames.
     */
    Map<String, Object> getMetadataPublicElementById(@Param("directoryId") Long directoryId);

    /**
     * The map's keys are read directly by the statement; the column-changing calls below take a
     * Map of Strings and a single column name.
     */
    void dynamicUpdateMetadataPublicElement(Map<String, Object> param);

    int deleteMetadataPublicElementById(@Param("directoryId") Long directoryId);

    void updateMetadataPublicElementColumn(Map<String, String> param);

    void deleteMetadataPublicElementColumn(@Param("columnName") String columnName);
}
