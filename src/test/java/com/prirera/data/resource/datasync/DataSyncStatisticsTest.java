/*
 * Checks two paths of data sync on a real MariaDB task: statistics messages that add up read,
 * write and dirty counts per table mapping and stop a running task once its dirty-data threshold
 * is reached, and structure-change messages that add, retype or drop a task field. Before each
 * test a fresh source table is created, a task is configured on it through SyncFixture with TOKEN
 * signed in, and the task's first table mapping is loaded. After each test the task and both
 * tables are removed. Messages go straight to the handler or service, and results are read back
 * through the DAO, the metadata manager and the executor.
 */
package com.prirera.data.resource.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.datasync.DataSyncDataLogQueryDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskFieldsPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.vo.datasync.ReadWriteStatistics;
import com.prirera.data.resource.entity.vo.datasync.TaskReadWriteStatistics;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.data.resource.service.datasync.impl.flink.DataSyncExecutor;
import com.prirera.data.resource.service.datasync.impl.statistics.DataSyncStatisticsHandler;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.flink.entity.cdc.StructChangeMsg;
import com.prirera.flink.entity.statistics.DirtyInfo;
import com.prirera.flink.entity.statistics.SyncRecord;
import com.prirera.flink.statistics.StatisticsRecorder;
import com.prirera.framework.exception.BusinessException;
import com.prirera.framework.utils.JedisUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * E7 and E8 on a configured MariaDB task, fed as the job's messages would feed them.
 */
class DataSyncStatisticsTest extends ServiceTestBase {

    /**
     * Cached as the admin user by signIn before each test and passed to every service call that
     * needs a signed-in user.
     */
    static final String TOKEN = "test-token";

    @Autowired
    IDataSyncService dataSyncService;

    @Autowired
    IResAndDataResource iResAndDataResource;

    @Autowired
    DataSyncStatisticsHandler statisticsHandler;

    @Autowired
    DataSyncExecutor dataSyncExecutor;

    @Autowired
    IDataSyncDao dataSyncDao;

    @Autowired
    JedisUtil jedisUtil;

    @Autowired
    BaseDaoImpl baseDao;

    /**
     * Source table name made unique with System.nanoTime(), so repeated or parallel runs never
     * share a table or a directory code.
     */
    String table;

    SyncFixture.Task task;

    /**
     * The task's only table mapping; its id is the mapping id carried by statistics keys and
     * structure-change messages.
     */
    DataSyncTaskTablesPO mapping;

    /**
     * Order matters: the token must be cached before configure uses it, the physical table must
     * exist before configure reads its columns, and the mapping row is loaded only after the save
     * returned code 0.
     */
    @BeforeEach
    void configure() throws Exception {
        SyncFixture.signIn(jedisUtil, TOKEN);
        table = "e7_src_" + System.nanoTime();
        SyncFixture.execute(SyncFixture.MARIADB, "create table " + table + " (id int primary key, name varchar(20))");
        task = SyncFixture.configure(dataSyncService, iResAndDataResource, table, TOKEN);
        assertEquals(0, task.saved.getCode(), task.saved.getMsg());
        mapping = dataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(task.taskId).get(0);
    }

    /**
     * Runs even when a test fails, deleting the task through its directory entry and dropping the
     * source table and its _copy table.
     */
    @AfterEach
    void cleanUp() throws Exception {
        SyncFixture.delete(dataSyncService, task, SyncFixture.MARIADB, table, TOKEN);
    }

    /**
     * Builds one statistics message with the given read and insert counts and as many dirty
     * entries, each with a distinct param "[i]"; for example record(10, 8, 2) carries two dirty
     * entries, which the handler reports as two error records.
     */
    static SyncRecord record(int read, int insert, int dirty) {
        SyncRecord record = new SyncRecord();
        record.setRead(read);
        record.setInsert(insert);
        for (int i = 0; i < dirty; i++) {
            DirtyInfo info = new DirtyInfo();
            info.setReason("Duplicate entry");
            info.setSql("insert into t values (?)");
            info.setParam("[" + i + "]");
            record.getDirty().add(info);
        }
        return record;
    }

    @Test
    void e7_statisticsDirtyDataAndTermination() {
        // Key built with the recorder's own getKey from task id and mapping id, so the handler
        // files the record under this mapping.
        String key = StatisticsRecorder.getKey(String.valueOf(task.taskId), String.valueOf(mapping.getId()));
        statisticsHandler.handleStatisticsMsg(Collections.singletonMap(key, record(10, 8, 2)));
        // After the first message the task totals are read 10, written 8 and errors 2, and the
        // mapping row's stored statistics JSON also holds 2 errors.
        TaskReadWriteStatistics statistics = statisticsHandler.getTaskReadWriteStatistics(task.taskId);
        assertEquals(10, statistics.getReadRecordCount());
        assertEquals(8, statistics.getWriteRecordCount());
        assertEquals(2, statistics.getErrorRecordCount());
        assertEquals(2, JSON.parseObject(dataSyncDao.selectDataSyncTaskTableById(mapping.getId()).getReadWriteStatistics(),
                ReadWriteStatistics.class).getError().errorRecordCount);

        // the threshold (10) reached while the task runs: the task is terminated, logged, and refuses to start
        DataSyncTaskPO running = new DataSyncTaskPO();
        // Only the id and run status are set here, and the task is moved to IN_PROGRESS in the
        // database without starting a job.
        running.setId(task.taskId);
        running.setRunStatus(DCConst.DataSyncTaskRunStatus.IN_PROGRESS);
        baseDao.updateSelective(running);
        // Eight more dirty entries on top of the earlier 2 give 10, which meets the threshold of
        // 10 that SyncFixture.configure saved.
        statisticsHandler.handleStatisticsMsg(Collections.singletonMap(key, record(8, 0, 8)));
        assertEquals(DCConst.DataSyncTaskRunStatus.TERMINATION, dataSyncDao.selectDataSyncTaskById(task.taskId).getRunStatus());
        DataSyncDataLogQueryDTO query = new DataSyncDataLogQueryDTO();
        query.setTaskId(task.taskId);
        // Searches the task's log lines for the message that names threshold 10.
        assertTrue(dataSyncExecutor.getDataSyncTaskLog(query, TOKEN).getLogs().stream().anyMatch(log -> log.contains("已达到脏数据阈值【10】")));
        // The terminated task must refuse to start, which the service signals with a
        // BusinessException.
        assertThrows(BusinessException.class, () -> dataSyncExecutor.startDataSync(task.taskId, TOKEN, true));
    }

    /**
     * Runs ADD, CHANGE and DELETE structure changes on the mapping of a task that has been saved a
     * second time with an extra source column.
     */
    @Test
    void e8_sourceSchemaChanges() throws Exception {
        // on a task saved twice
        SyncFixture.execute(SyncFixture.MARIADB, "alter table " + table + " add column note varchar(10)");
        // The source table gains the column note, and saveAgain appends it to the stored mapping
        // and saves the task again, which must return code 0.
        assertEquals(0, SyncFixture.saveAgain(dataSyncService, task, mapping.getId(), "note", TOKEN).getCode());
        // Adds remark, which does not exist in the physical source table; the message alone is
        // what makes the service create a task field and a copy-table field.
        StructChangeMsg add = new StructChangeMsg();
        add.setMappingId(mapping.getId());
        add.setOp("ADD");
        add.setSourceFieldName("remark");
        add.setSourceFieldFullType("varchar(50)");
        dataSyncService.changeStruct(add, "Collection");
        List<DataSyncTaskFieldsPO> fields = dataSyncDao.selectDataTaskFieldListByTaskTableId(mapping.getId());
        DataSyncTaskFieldsPO added = fields.stream().filter(f -> "remark".equals(f.getSourceFieldName())).findFirst().orElse(null);
        assertNotNull(added);
        // A non-null target field id shows a copy-table field was created for the new task field.
        assertNotNull(added.getTargetFieldId());
        // the new field of the copy table is read through the standard service too
        assertEquals("remark", MetadataManager.getItemInfoById(added.getTargetFieldId(), TOKEN, DCConst.DataResourceCategory.DATA, "Collection").getInfoItemName());
        // The new field's order equals the field count, so with id, name, note and remark it is 4.
        assertEquals(Integer.valueOf(fields.size()), added.getOrder());

        // a column type change: the task field follows, the copy table's field stays
        StructChangeMsg change = new StructChangeMsg();
        // The field is found by source name and mapping id, and only its target type is expected
        // to follow the new type.
        change.setMappingId(mapping.getId());
        change.setOp("CHANGE");
        change.setSourceFieldName("name");
        change.setSourceFieldFullType("varchar(60)");
        dataSyncService.changeStruct(change, "Collection");
        DataSyncTaskFieldsPO changed = dataSyncDao.selectDataSyncField("name", mapping.getId());
        assertEquals("varchar(60)", changed.getTargetFieldType());
        assertEquals("name", MetadataManager.getItemInfoById(changed.getTargetFieldId(), TOKEN, DCConst.DataResourceCategory.DATA, "Collection").getInfoItemName());

        // Dropping remark keeps its task field row but clears its target field id; get() throws if
        // the row itself were removed, which fails the test.
        StructChangeMsg drop = new StructChangeMsg();
        drop.setMappingId(mapping.getId());
        drop.setOp("DELETE");
        drop.setSourceFieldName("remark");
        dataSyncService.changeStruct(drop, "Collection");
        assertNull(dataSyncDao.selectDataTaskFieldListByTaskTableId(mapping.getId()).stream()
                .filter(f -> "remark".equals(f.getSourceFieldName())).findFirst().get().getTargetFieldId());
    }
}
