/*
 * Shares the data-sync setup used by the tests. It offers plain JDBC helpers for the business
 * databases and a Redis sign-in for a test token. configure walks the service calls in order:
 * create a task directory entry, create a resource directory for the copy table, read the source
 * table's columns, check the mapping, then save the task with its table mapping. The returned Task
 * keeps the ids, the copy table name and the DTOs used, so saveAgain can resubmit the same save
 * with one more column and delete can remove the task and drop both tables. Each service call here
 * passes the platform code "Collection".
 */
package com.prirera.data.resource.datasync;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.stream.Collectors;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.entity.po.authorize.TokenInfoPO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.resource.entity.dto.datasync.DataSyncTableDTO;
import com.prirera.data.resource.entity.dto.datasync.DataSyncTaskDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataTableFilesDTO;
import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncDirectoryDTO;
import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncTaskDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskAndDirVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskFieldsVO;
import com.prirera.data.resource.entity.vo.datasync.TableColumnsVO;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.JedisUtil;

/**
 * Business tables of the seeded data sources, and a sync task configured through the jobs (E1, E4, E5):
 * a table of one seeded data source -> a new table source_copy of another.
 */
public final class SyncFixture {

    /**
     * JDBC URL of the business database; only the user is given in the URL.
     */
    public static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/dc_business?user=root";

    public static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/postgres?user=postgres";

    /** a seeded data source: id, type, database, schema */
    static final class Source {
        final Long id;
        final String type;
        final String database;
        final String schema;

        Source(Long id, String type, String database, String schema) {
            this.id = id;
            this.type = type;
            this.database = database;
            this.schema = schema;
        }
    }

    /**
     * Data source 1, with no schema set; the postgres source below uses schema public.
     */
    static final Source MARIADB_SOURCE = new Source(1L, "mysql", "dc_business", null);

    static final Source POSTGRES_SOURCE = new Source(2L, "postgresql", "postgres", "public");

    /**
     * State passed from configure to saveAgain and delete; saveAgain changes fieldsQuery and the
     * table DTO inside save in place.
     */
    public static final class Task {
        public Long dirId;
        public Long taskId;
        public String targetTable;
        DataSyncTaskFieldsVO fields;
        ResultEntity<Boolean> checked;
        public ResultEntity<Boolean> saved;
        GetDataTableFilesDTO fieldsQuery;
        SaveDataSyncTaskDTO save;
    }

    private SyncFixture() {
    }

    /**
     * Opens a new connection for each call and runs the statements in the given order; the first
     * one that fails throws and the rest are skipped.
     */
    public static void execute(String url, String... sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            for (String s : sql) {
                statement.execute(s);
            }
        }
    }

    /**
     * Returns the first column of the first row as a long, so the query must return at least one
     * row, such as a count(*).
     */
    public static long count(String url, String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    /** Signs the token in as the user admin. */
    public static void signIn(JedisUtil jedisUtil, String token) {
        // Only the user name is set on the token info before it is cached under the token, with 0
        // passed as the last argument of addObject.
        TokenInfoPO tokenInfo = new TokenInfoPO();
        tokenInfo.setUserName("admin");
        jedisUtil.addObject(token, tokenInfo, 0);
    }

    /** Deletes the task through its directory entry and drops its source table and copy table. */
    public static void delete(IDataSyncService service, Task task, String url, String sourceTable, String token) throws Exception {
        // The task is deleted by its directory entry id; the tables are dropped with if exists so
        // cleanup still succeeds when the copy table was never created.
        ListDeleteModelDTO delete = new ListDeleteModelDTO();
        delete.setSelectKeys(Collections.singletonList(task.dirId));
        service.deleteDataSyncDirQuery(delete, token, "Collection");
        execute(url, "drop table if exists " + sourceTable, "drop table if exists " + task.targetTable);
    }

    /**
     * Copies a MariaDB source table to a new table in the same MariaDB source.
     */
    public static Task configure(IDataSyncService service, IResAndDataResource resource, String sourceTable, String token) {
        return configure(service, resource, MARIADB_SOURCE, sourceTable, MARIADB_SOURCE, token);
    }

    static Task configure(IDataSyncService service, IResAndDataResource resource, Source from, String sourceTable, Source to,
                          String token) {
        // The directory entry of type TASK is created first because it returns both the directory
        // id and the task id every later step uses.
        Task task = new Task();
        SaveDataSyncDirectoryDTO entry = new SaveDataSyncDirectoryDTO();
        entry.setName("同步" + sourceTable);
        entry.setType(DCConst.DataSyncDirectoryType.TASK);
        DataSyncTaskAndDirVO created = service.saveDataSyncTaskAndDir(entry, token, "Collection").getObj();
        task.dirId = created.getDirId();
        task.taskId = created.getTaskId();
        // For example, source table e7_src_123 gives copy table e7_src_123_copy.
        task.targetTable = sourceTable + "_copy";

        // the resource directory that receives the copy table
        MetadataDirectoryDTO folder = new MetadataDirectoryDTO();
        // The directory code reuses the unique table name, so each configured task gets its own
        // code.
        folder.setDirectoryName("同步目标" + sourceTable);
        folder.setDirectoryCode("sync_" + sourceTable);
        folder.setDirectoryType(DCConst.MetadataDirectoryType.DIRECTORY);
        folder.setDataCategory(0);
        folder.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        DirectoryTreeVO folderVO = resource.saveMetadataDirectoryForMetadata(folder, token, "Collection").getObj();

        // Asks the service for the source and target columns of the source table in automatic
        // table-creation mode; both lists go into the table mapping, and the query is kept for
        // saveAgain.
        GetDataTableFilesDTO fieldsQuery = new GetDataTableFilesDTO();
        fieldsQuery.setTaskId(task.taskId);
        fieldsQuery.setDataSourceId(from.id);
        fieldsQuery.setType(from.type);
        fieldsQuery.setTargetDbType(to.type);
        fieldsQuery.setCreateTableMode(DCConst.CreateTableModeType.AUTOMATICTABLE);
        GetDataTableFilesDTO.SourceTableInfo source = new GetDataTableFilesDTO.SourceTableInfo();
        source.setDatabaseName(from.database);
        source.setSchemaName(from.schema);
        source.setTableName(sourceTable);
        fieldsQuery.setSourceTableInfo(source);
        task.fields = service.getDataTableFieldList(fieldsQuery, "Collection").getObj();
        task.fieldsQuery = fieldsQuery;

        // The mapping copies the source table of from into the new table of to, registered under
        // the directory just created, with the columns exactly as the service returned them.
        DataSyncTableDTO table = new DataSyncTableDTO();
        table.setSourceDatabaseName(from.database);
        table.setSourceDatabaseSchema(from.schema);
        table.setSourceTableName(sourceTable);
        table.setTargetDataSourceId(to.id);
        table.setTargetDatabaseName(to.database);
        table.setTargetDatabaseSchema(to.schema);
        table.setTargetTableName(task.targetTable);
        table.setTargetTableCreateMode(DCConst.CreateTableModeType.AUTOMATICTABLE);
        table.setTargetTableDirectoryId(folderVO.getDirectoryId());
        table.setFieldMappingMode(0);
        table.setSourceColumns(task.fields.getSourceColumns());
        table.setTargetColumns(task.fields.getTargetColumns());

        com.prirera.data.resource.entity.dto.datasync.CheckTableInfoDTO check = new com.prirera.data.resource.entity.dto.datasync.CheckTableInfoDTO();
        check.setDataSyncDirIdTable(Collections.singletonList(table));
        // The check result is stored on the task but is not asserted here.
        task.checked = service.checkFieldMapping("Collection", check);

        // The dirty-data threshold of 10 is the value the statistics test reaches;
        // structure-change sync, delete mode and sync mark timestamp are all 0.
        DataSyncTaskDTO settings = new DataSyncTaskDTO();
        settings.setDataSyncDirId(task.dirId);
        settings.setSourceDataSourceId(from.id);
        settings.setTargetDataSourceId(to.id);
        settings.setSyncTableStructureChange(0);
        settings.setDirtyDataThresholdValue(10);
        settings.setDeleteMode(0);
        settings.setSyncMarkTimestamp(0);
        SaveDataSyncTaskDTO save = new SaveDataSyncTaskDTO();
        save.setTaskId(task.taskId);
        save.setIsSwitchDatabase(false);
        save.setDataSyncTask(settings);
        save.setDataSyncTable(Collections.singletonList(table));
        // The save result is returned without a check; callers assert that its code is 0.
        task.saved = service.saveDataSyncTask("Collection", token, save);
        task.save = save;
        return task;
    }

    /** E5 again: the saved mapping of the task's table read back, the source's new column added to it, the task saved once more */
    static ResultEntity<Boolean> saveAgain(IDataSyncService service, Task task, Long taskTableId, String newColumn, String token) {
        // With taskTableId set, the field list comes from the stored mapping; after clearing it,
        // the same query reads the live table, which now has the new column.
        task.fieldsQuery.setTaskTableId(taskTableId);
        task.fieldsQuery.setTokenId(token);
        DataSyncTaskFieldsVO stored = service.getDataTableFieldList(task.fieldsQuery, "Collection").getObj();
        task.fieldsQuery.setTaskTableId(null);
        DataSyncTaskFieldsVO live = service.getDataTableFieldList(task.fieldsQuery, "Collection").getObj();
        // The new column is taken at the same index from both live lists; if it is missing,
        // indexOf gives -1 and get throws.
        int index = live.getSourceColumns().stream().map(TableColumnsVO::getFieldName).collect(Collectors.toList()).indexOf(newColumn);
        stored.getSourceColumns().add(live.getSourceColumns().get(index));
        stored.getTargetColumns().add(live.getTargetColumns().get(index));
        // Reuses the table DTO of the first save, now carrying the existing mapping id, the stored
        // copy-table directory and the extended column lists.
        DataSyncTableDTO table = task.save.getDataSyncTable().get(0);
        table.setId(taskTableId);
        table.setCopyTableDirectoryId(stored.getCopyTableDirectoryId());
        table.setSourceColumns(stored.getSourceColumns());
        table.setTargetColumns(stored.getTargetColumns());
        return service.saveDataSyncTask("Collection", token, task.save);
    }
}
