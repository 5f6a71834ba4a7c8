/*
 * Tests the data sync service without running Flink jobs. It covers the directory tree and its
 * tasks, the task list with batch deletion, browsing source databases, the field lists and saving
 * of a task mapping, and the refusals of the field mapping check. Before each test the shared
 * token is signed in through SyncFixture.signIn, and names carry System.nanoTime so that repeated
 * runs against the same databases do not collide. Tests that create source tables drop them or
 * delete their tasks in finally blocks.
 */
package com.prirera.data.resource.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.datasync.GetDataSourceTableTreeDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataSyncTreeDataDTO;
import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncDirectoryDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskFieldsPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.entity.vo.datasync.DataSourceTableTreeVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncDirBaseVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncDirVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskAndDirVO;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.JedisUtil;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.resource.entity.dto.datasync.CheckTableInfoDTO;
import com.prirera.data.resource.entity.dto.datasync.DataSyncTableDTO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskFieldsVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskVO;
import com.prirera.data.resource.entity.vo.datasync.TableColumnsVO;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DataSyncServiceTest extends ServiceTestBase {

    static final String TOKEN = "test-token";

    @Autowired
    IDataSyncService dataSyncService;

    @Autowired
    IDataSyncDao dataSyncDao;

    @Autowired
    JedisUtil jedisUtil;

    @Autowired
    BaseDaoImpl baseDao;

    @Autowired
    IResAndDataResource iResAndDataResource;

    /**
     * Every service call below passes TOKEN, so the token is registered through SyncFixture.signIn
     * before each test.
     */
    @BeforeEach
    void signIn() {
        SyncFixture.signIn(jedisUtil, TOKEN);
    }

    /**
     * One request type serves folders and tasks, and type chooses between them; these tests pass a
     * null parentId for top-level entries.
     */
    static SaveDataSyncDirectoryDTO entry(String name, Long parentId, Integer type) {
        SaveDataSyncDirectoryDTO dto = new SaveDataSyncDirectoryDTO();
        dto.setName(name);
        dto.setParentId(parentId);
        dto.setType(type);
        return dto;
    }

    @Test
    void e1_directoryTree() {
        String suffix = String.valueOf(System.nanoTime());
        // Folders are saved through saveDataSyncDirectory and tasks through
        // saveDataSyncTaskAndDir; the subfolder and the task both go under folderId.
        ResultEntity<DataSyncDirBaseVO> folder = dataSyncService.saveDataSyncDirectory(
                entry("同步目录" + suffix, null, DCConst.DataSyncDirectoryType.DIRECTORY), TOKEN, "Collection");
        assertEquals(0, folder.getCode());
        Long folderId = folder.getObj().getId();
        ResultEntity<DataSyncDirBaseVO> sub = dataSyncService.saveDataSyncDirectory(
                entry("子_目录" + suffix, folderId, DCConst.DataSyncDirectoryType.DIRECTORY), TOKEN, "Collection");
        ResultEntity<DataSyncTaskAndDirVO> task = dataSyncService.saveDataSyncTaskAndDir(
                entry("任务" + suffix, folderId, DCConst.DataSyncDirectoryType.TASK), TOKEN, "Collection");
        assertEquals(0, task.getCode());
        // A new task with no saved mapping starts as NOT_CONFIGURED.
        assertEquals(DCConst.DataSyncTaskRunStatus.NOT_CONFIGURED, task.getObj().getRunStatus());
        DataSyncTaskPO taskPO = dataSyncDao.selectDataSyncTaskByDirId(task.getObj().getDirId());
        // The task records the signed-in user's name, which is admin for TOKEN.
        assertEquals("admin", taskPO.getUserNameRecord());

        // a second folder of the same name is refused; a deletion of a folder that holds a task too
        ResultEntity<DataSyncDirBaseVO> again = dataSyncService.saveDataSyncDirectory(
                entry("同步目录" + suffix, null, DCConst.DataSyncDirectoryType.DIRECTORY), TOKEN, "Collection");
        // The duplicate name at the same level is refused with
        // DATA_SYNC_DIRECTORY_NAME_ALREADY_EXISTS.
        assertEquals(StatusCodeEnum.DATA_SYNC_DIRECTORY_NAME_ALREADY_EXISTS.getCode(), again.getCode());
        ResultEntity<Boolean> delete = dataSyncService.deleteDataSyncDirectory(folderId, "Collection", TOKEN);
        // Only a non-zero code is required; the folder still holds both the subfolder and the
        // task.
        assertNotEquals(0, delete.getCode());

        // one level: the folder's subfolder only, not the task
        GetDataSyncTreeDataDTO level = new GetDataSyncTreeDataDTO();
        level.setParentId(folderId);
        // Listing one level under folderId gives 1 entry, and that entry is the subfolder.
        List<DataSyncDirVO> children = dataSyncService.getDataSyncDirectoryTreeData(level, TOKEN).getObj();
        assertEquals(1, children.size());
        assertEquals(sub.getObj().getId(), children.get(0).getId());

        // search: the folder comes back with the matching subfolder under it
        GetDataSyncTreeDataDTO search = new GetDataSyncTreeDataDTO();
        search.setDirectoryName("子_目录" + suffix);
        // A name search returns the path to the match: 1 top-level entry, the folder, with the
        // matching subfolder first among its children.
        List<DataSyncDirVO> tree = dataSyncService.getDataSyncDirectoryTreeData(search, TOKEN).getObj();
        assertEquals(1, tree.size());
        assertEquals(folderId, tree.get(0).getId());
        assertEquals("子_目录" + suffix, tree.get(0).getChildrenDataSyncDir().get(0).getName());

        // the empty subfolder can go
        assertEquals(Boolean.TRUE, dataSyncService.deleteDataSyncDirectory(sub.getObj().getId(), "Collection", TOKEN).getObj());
    }

    @Test
    void e2_taskListAndBatchDelete() {
        String suffix = String.valueOf(System.nanoTime());
        // Both tasks are created at the top level; the second is then marked IN_PROGRESS directly
        // in the database, without starting any job.
        DataSyncTaskAndDirVO idle = dataSyncService.saveDataSyncTaskAndDir(
                entry("空闲任务" + suffix, null, DCConst.DataSyncDirectoryType.TASK), TOKEN, "Collection").getObj();
        DataSyncTaskAndDirVO running = dataSyncService.saveDataSyncTaskAndDir(
                entry("运行任务" + suffix, null, DCConst.DataSyncDirectoryType.TASK), TOKEN, "Collection").getObj();
        DataSyncTaskPO runningTask = dataSyncDao.selectDataSyncTaskById(running.getTaskId());
        runningTask.setRunStatus(DCConst.DataSyncTaskRunStatus.IN_PROGRESS);
        baseDao.updateSelective(runningTask);

        // The list can hold tasks from other tests, so only the presence of the two task ids is
        // checked.
        List<DataSyncTaskAndDirVO> list = dataSyncService.getDataSyncTaskAndDirList(new DCQueryModelDTO(), "Collection").getObj();
        List<Long> taskIds = list.stream().map(DataSyncTaskAndDirVO::getTaskId).collect(Collectors.toList());
        assertTrue(taskIds.containsAll(Arrays.asList(idle.getTaskId(), running.getTaskId())));

        ListDeleteModelDTO delete = new ListDeleteModelDTO();
        delete.setSelectKeys(Arrays.asList(idle.getDirId(), running.getDirId()));
        // Batch deletion removes what it can. The code is DATA_RESOURCE_DELETE_MSG, and the map
        // lists directory ids as strings: the idle one under successList, the in-progress one
        // under failedList.
        ResultEntity<Map<String, Object>> result = dataSyncService.deleteDataSyncDirQuery(delete, TOKEN, "Collection");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), result.getCode());
        assertEquals(Collections.singletonList(String.valueOf(idle.getDirId())), result.getObj().get("successList"));
        assertEquals(Collections.singletonList(String.valueOf(running.getDirId())), result.getObj().get("failedList"));
        // The idle task is gone from the database, and the in-progress one is kept.
        assertNull(dataSyncDao.selectDataSyncTaskById(idle.getTaskId()));
        assertNotNull(dataSyncDao.selectDataSyncTaskById(running.getTaskId()));
        // Once the status is set back to NOT_STARTED, the same deletion succeeds with code 0,
        // which also removes this test's last task.
        runningTask.setRunStatus(DCConst.DataSyncTaskRunStatus.NOT_STARTED);
        baseDao.updateSelective(runningTask);
        delete.setSelectKeys(Collections.singletonList(running.getDirId()));
        assertEquals(0, dataSyncService.deleteDataSyncDirQuery(delete, TOKEN, "Collection").getCode());
    }

    @Test
    void e3_browseSourceDatabase() throws Exception {
        String table = "e3_src_" + System.nanoTime();
        // A new table in dc_business on data source 1, dropped again in the finally block.
        SyncFixture.execute(SyncFixture.MARIADB, "create table " + table + " (id int primary key, name varchar(20))");
        try {
            GetDataSourceTableTreeDTO dto = new GetDataSourceTableTreeDTO();
            // With no directory name, the tree lists the databases of data source 1; the base type
            // mysql is used for this MariaDB source.
            dto.setDataSourceId(1L);
            dto.setDatabaseBaseType("mysql");
            dto.setPlatCode("Collection");
            dto.setTokenId(TOKEN);
            ResultEntity<List<DataSourceTableTreeVO>> databases = dataSyncService.getDataSourceTableTree(dto, "Collection");
            assertEquals(0, databases.getCode(), databases.getMsg());
            // The message carries the returned names, so a failure shows which databases were
            // seen.
            assertTrue(names(databases.getObj()).contains("dc_business"), names(databases.getObj()).toString());

            // Naming a database lists its tables, which must include the table just created.
            dto.setDirectoryName("dc_business");
            List<DataSourceTableTreeVO> tables = dataSyncService.getDataSourceTableTree(dto, "Collection").getObj();
            assertTrue(names(tables).contains(table), names(tables).toString());

            // PostgreSQL: database, then its schemas
            GetDataSourceTableTreeDTO pg = new GetDataSourceTableTreeDTO();
            // Data source 2 is PostgreSQL; naming database postgres lists its schemas, so public
            // must be among them.
            pg.setDataSourceId(2L);
            pg.setDatabaseBaseType("postgresql");
            pg.setPlatCode("Collection");
            pg.setTokenId(TOKEN);
            pg.setDirectoryName("postgres");
            List<DataSourceTableTreeVO> schemas = dataSyncService.getDataSourceTableTree(pg, "Collection").getObj();
            assertTrue(names(schemas).contains("public"), names(schemas).toString());
        } finally {
            SyncFixture.execute(SyncFixture.MARIADB, "drop table " + table);
        }
    }

    @Test
    void e4e5_fieldListsAndSaveTask() throws Exception {
        String table = "e5_src_" + System.nanoTime();
        // The three source columns, with id as primary key, set the expectations below.
        SyncFixture.execute(SyncFixture.MARIADB, "create table " + table + " (id int primary key, name varchar(20), born datetime)");
        // configure returns the field lists (fields), the save result (saved), the check result
        // (checked), the task id and the target table name, all read below.
        SyncFixture.Task task = SyncFixture.configure(dataSyncService, iResAndDataResource, table, TOKEN);
        try {
            // E4: the source columns and the same ones for a new MySQL target
            DataSyncTaskFieldsVO fields = task.fields;
            // The source columns come back in table order.
            assertEquals(Arrays.asList("id", "name", "born"),
                    fields.getSourceColumns().stream().map(TableColumnsVO::getFieldName).collect(Collectors.toList()));
            assertEquals(DCConst.TRUE, fields.getSourceColumns().get(0).getIsPrimaryKey());
            // A new MySQL target gets the same number of columns as the source, 3.
            assertEquals(3, fields.getTargetColumns().size());
            // E5: the mapping checks out, is saved, the target table is created, the task is ready to start
            assertEquals(0, task.saved.getCode(), task.saved.getMsg());
            DataSyncTaskPO saved = dataSyncDao.selectDataSyncTaskById(task.taskId);
            // Once its mapping is saved, the task moves from NOT_CONFIGURED to NOT_STARTED.
            assertEquals(DCConst.DataSyncTaskRunStatus.NOT_STARTED, saved.getRunStatus());
            // information_schema must show exactly 1 table with the target name in dc_business, so
            // saving created the target table.
            assertEquals(1, SyncFixture.count(SyncFixture.MARIADB, "select count(*) from information_schema.tables where table_schema = 'dc_business' and table_name = '" + task.targetTable + "'"));
            assertEquals(Boolean.TRUE, task.checked.getObj(), task.checked.getMsg());
            DataSyncTaskVO details = dataSyncService.getDataSyncTaskDetails(task.taskId, "Collection", TOKEN).getObj();
            assertEquals("dc_business", details.getTargetDataBaseName());
            // The details list the source table as the only child of the first database node.
            assertEquals(Collections.singletonList(table), names(details.getDataSourceTableTreeVOList().get(0).getChildNodes()));
            // saved again with the source's new column: the copy table's fields keep their data items
            SyncFixture.execute(SyncFixture.MARIADB, "alter table " + table + " add column remark varchar(50)");
            // The first mapping's id identifies the task table whose fields are saved again and
            // then read back.
            Long mappingId = dataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(task.taskId).get(0).getId();
            assertEquals(0, SyncFixture.saveAgain(dataSyncService, task, mappingId, "remark", TOKEN).getCode());
            List<DataSyncTaskFieldsPO> savedFields = dataSyncDao.selectDataTaskFieldListByTaskTableId(mappingId);
            // The fields come back in source order, with the new column last.
            assertEquals(Arrays.asList("id", "name", "born", "remark"), savedFields.stream().map(DataSyncTaskFieldsPO::getSourceFieldName).collect(Collectors.toList()));
            for (DataSyncTaskFieldsPO field : savedFields) {
                // Every target field, the new remark field included, must still point at a data
                // item in metadata; the source field name labels any failure.
                assertNotNull(MetadataManager.getItemInfoById(field.getTargetFieldId(), TOKEN, DCConst.DataResourceCategory.DATA, "Collection").getDataItemId(), field.getSourceFieldName());
            }
        } finally {
            // Deletes the task and cleans up the source table whether or not the assertions
            // passed.
            SyncFixture.delete(dataSyncService, task, SyncFixture.MARIADB, table, TOKEN);
        }
    }

    @Test
    void e4_checkFieldMappingRefusals() {
        // The mapping is built in memory only, and checkFieldMapping runs three times on the same
        // check object, each run after one change.
        DataSyncTableDTO table = new DataSyncTableDTO();
        table.setTargetTableName("e4_check_" + System.nanoTime());
        table.setTargetDataSourceId(1L);
        table.setTargetDatabaseName("dc_business");
        // Automatic table creation into dc_business on data source 1, with a nanoTime-based target
        // name.
        table.setTargetTableCreateMode(DCConst.CreateTableModeType.AUTOMATICTABLE);
        TableColumnsVO id = new TableColumnsVO();
        id.setFieldName("id");
        id.setFieldType("int");
        id.setIsPrimaryKey(DCConst.FALSE);
        TableColumnsVO name = new TableColumnsVO();
        name.setFieldName("name");
        name.setFieldType("varchar(20)");
        name.setIsPrimaryKey(DCConst.FALSE);
        // Source and target share the same column objects, so setting id's primary-key flag later
        // changes both sides at once.
        table.setSourceColumns(Arrays.asList(id, name));
        table.setTargetColumns(Arrays.asList(id, name));
        CheckTableInfoDTO check = new CheckTableInfoDTO();
        check.setDataSyncDirIdTable(Collections.singletonList(table));
        // no primary key on the source side
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_SOURCE_TABLE_FIELD_PRIMARY_KEY_IS_NOT_NULL.getCode(),
                dataSyncService.checkFieldMapping("Collection", check).getCode());
        // two target columns of one name
        id.setIsPrimaryKey(DCConst.TRUE);
        // twin is a separate object that repeats the name id; with the primary key now set, the
        // duplicate target name is the next refusal.
        TableColumnsVO twin = new TableColumnsVO();
        twin.setFieldName("id");
        twin.setFieldType("int");
        twin.setIsPrimaryKey(DCConst.FALSE);
        table.setTargetColumns(Arrays.asList(id, twin));
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TARGET_TABLE_FIELD_NON_REPEATABILITY.getCode(),
                dataSyncService.checkFieldMapping("Collection", check).getCode());
        // Restoring two distinct target columns makes the check pass with obj TRUE.
        table.setTargetColumns(Arrays.asList(id, name));
        assertEquals(Boolean.TRUE, dataSyncService.checkFieldMapping("Collection", check).getObj());
    }

    /**
     * Maps tree nodes to their directory names in order; used for the database, table and schema
     * lists.
     */
    static List<String> names(List<DataSourceTableTreeVO> nodes) {
        return nodes.stream().map(DataSourceTableTreeVO::getDirectoryName).collect(Collectors.toList());
    }
}
