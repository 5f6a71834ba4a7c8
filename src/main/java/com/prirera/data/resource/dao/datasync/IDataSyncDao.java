package com.prirera.data.resource.dao.datasync;

import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncDirectoryDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncDirPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskFieldsPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskAndDirVO;
import org.apache.ibatis.annotations.Param;

import java.util.List;
import java.util.Map;

/**
 * Data sync directories and task entries (dc_data_sync_dir), tasks (dc_data_sync_task), the task's tables
 * (dc_data_sync_task_tables) and field mappings (dc_data_sync_task_fields). SQL in mapper/datasync/IDataSyncDao.xml.
 * Deletes remove the rows. A null parent id means the top level.
 */
public interface IDataSyncDao {

    // ========== directories and task entries ==========

    List<DataSyncDirPO> selectDataSyncDirectoryListAll();

    List<DataSyncDirPO> selectDataSyncDirectoryListByDirectoryId(Long parentId);

    DataSyncDirPO selectDataSyncDirectoryById(Long id);

    /**
     * Entries of the same name and type under the same parent, the entry of dto.id itself left out.
     */
    Integer checkDataSyncDirectory(SaveDataSyncDirectoryDTO saveDataSyncDirectoryDTO);

    /**
     * param: parentId, type; null when there is no such entry.
     */
    Integer getDataSyncDirectoryMaxOrder(Map<String, Object> param);

    Integer saveDataSyncDirectory(DataSyncDirPO dataSyncDirPO);

    /**
     * Writes the non-null properties; a null parent id needs updateDataSyncDirectoryParentIdIsNull.
     */
    Integer updateDataSyncDirectory(DataSyncDirPO dataSyncDirPO);

    Integer updateDataSyncDirectoryParentIdIsNull(Long id);

    Integer deleteDataSyncDirectory(Long id);

    Integer deleteDataSyncDirectoryByIds(List<Long> ids);

    /**
     * sql: "and ..." conditions of ListDeleteUtil over the columns of the task list.
     */
    List<Long> selectDataSyncDirectoryIds(@Param("sql") String sql);

    /**
     * param "where": conditions (with their leading " and "), order and paging of IQuery over the task list columns.
     */
    List<DataSyncTaskAndDirVO> selectDataSyncTaskAndDirListBySql(Map<String, Object> param);

    // ========== tasks ==========

    Integer saveDataSyncTask(DataSyncTaskPO dataSyncTaskPO);

    DataSyncTaskPO selectDataSyncTaskById(Long id);

    DataSyncTaskPO selectDataSyncTaskByDirId(Long dataSyncDirId);

    // ========== tables of a task ==========

    List<DataSyncTaskTablesPO> selectSyncTaskDataBaseNameAndDataTableByTaskId(Long dataSyncTaskId);

    List<DataSyncTaskTablesPO> selectDataSyncTableByTaskId(Long dataSyncTaskId);

    DataSyncTaskTablesPO selectDataSyncTaskTableById(Long id);

    DataSyncTaskTablesPO selectDataSyncTaskTableOne(Long dataSyncTaskId);

    DataSyncTaskTablesPO selectOneByTargetTableDirectoryId(Long targetTableDirectoryId);

    List<DataSyncTaskTablesPO> selectDataSyncTableByTableIds(List<Long> ids);

    List<DataSyncTaskTablesPO> selectDataSyncTableByDataBaseNameMysql(String targetDatabaseName);

    /**
     * The tables hold no target schema: the rows of the target database (callers narrow them by schema).
     */
    List<DataSyncTaskTablesPO> selectDataSyncTableByDataBaseNameSqlServer(@Param("targetDatabaseName") String targetDatabaseName,
                                                                          @Param("targetDatabaseSchema") String targetDatabaseSchema);

    /**
     * Updates the row of the PO's id.
     */
    Integer updateDataSyncTableByTaskId(DataSyncTaskTablesPO dataSyncTaskTablesPO);

    Integer deleteDataSyncTaskTableByIds(List<Long> ids);

    // ========== field mappings ==========

    List<DataSyncTaskFieldsPO> selectDataTaskFieldListByTaskTableId(Long dataSyncTaskTableId);

    Integer countDataTaskFieldsByTaskTableId(Long dataSyncTaskTableId);

    /**
     * A mapping whose target is the info item; dataSyncTaskTableId null: of any table.
     */
    DataSyncTaskFieldsPO selectDataSyncTableFieldByInfoItemId(@Param("targetFieldId") Long targetFieldId,
                                                              @Param("dataSyncTaskTableId") Long dataSyncTaskTableId);

    DataSyncTaskFieldsPO selectDataSyncField(@Param("sourceFieldName") String sourceFieldName,
                                             @Param("dataSyncTaskTableId") Long dataSyncTaskTableId);

    /**
     * Writes the non-null properties of the row of the PO's id.
     */
    Integer updateDataSyncTaskFieldById(DataSyncTaskFieldsPO dataSyncTaskFieldsPO);

    /**
     * The source column is gone: the mapping of that source field loses its target (target_field_id null), so it
     * is no longer synced and shows as deleted.
     */
    Integer updateDataSyncTaskField(@Param("dataSyncTaskTableId") Long dataSyncTaskTableId,
                                    @Param("sourceFieldName") String sourceFieldName);

    Integer deleteDataSyncTaskFieldByIds(List<Long> ids);

    Integer deleteDataSyncFieldByTableId(Long dataSyncTaskTableId);
}
