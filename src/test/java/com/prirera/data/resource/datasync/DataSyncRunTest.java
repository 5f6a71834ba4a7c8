/*
 * Runs data sync tasks end to end. SyncFixture creates a source table and configures a task,
 * DataSyncExecutor starts it as a Flink job, and the tests poll the target table until the
 * expected row counts arrive. The PostgreSQL test pauses the task with stopDataSync, reads the
 * task log, and resumes with recoverDataSync, which must produce a new job id. The MariaDB test
 * checks the snapshot, a later insert and a dirty-data rerun. After each step the current job id
 * is read again from the mapping's JSON task info, and a finally block stops any job still running
 * before SyncFixture.delete.
 */
package com.prirera.data.resource.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.function.BooleanSupplier;


import com.alibaba.fastjson.JSON;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.datasync.DataSyncDataLogQueryDTO;
import com.prirera.data.resource.entity.dto.datasync.FlinkTaskInfoDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.data.resource.service.datasync.impl.flink.DataSyncExecutor;
import com.prirera.data.resource.service.datasync.impl.flink.FlinkApi;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.utils.JedisUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * E6: a configured task runs as a Flink job on the stand-in cluster, reading PostgreSQL's logical
 * decoding; paused and resumed. A MariaDB source takes the MySqlSource branch (binlog).
 */
class DataSyncRunTest extends ServiceTestBase {

    static final String TOKEN = "test-token";

    @Autowired
    IDataSyncService dataSyncService;

    @Autowired
    IResAndDataResource iResAndDataResource;

    @Autowired
    DataSyncExecutor dataSyncExecutor;

    @Autowired
    IDataSyncDao dataSyncDao;

    @Autowired
    JedisUtil jedisUtil;

    /**
     * Polls condition every 500 ms until it returns true, and returns without sleeping when it is
     * true at once. The deadline is checked only after a false result, so the last check can fall
     * up to one sleep past millis; the AssertionError names what was awaited.
     */
    static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(500);
        }
    }

    /**
     * Counts the rows of table in the PostgreSQL database.
     */
    static long rows(String table) {
        return rows(SyncFixture.POSTGRES, table);
    }

    /**
     * Any failure, such as a target table that does not exist yet, yields -1; no await condition
     * matches -1, so polling continues instead of failing.
     */
    static long rows(String url, String table) {
        try {
            return SyncFixture.count(url, "select count(*) from " + table);
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    void e6_startPauseResumeAndTaskLog() throws Exception {
        SyncFixture.signIn(jedisUtil, TOKEN);
        // System.nanoTime in the name keeps the tables of separate runs apart.
        String table = "e6_src_" + System.nanoTime();
        SyncFixture.execute(SyncFixture.POSTGRES, "create table " + table + " (id int primary key, name varchar(20), born timestamp)",
                "insert into " + table + " values (1, 'a', '2024-01-02 03:04:05'), (2, 'b', null)");
        // The same PostgreSQL data source is passed for both sides, so rows counts the target
        // table in PostgreSQL too.
        SyncFixture.Task task = SyncFixture.configure(dataSyncService, iResAndDataResource, SyncFixture.POSTGRES_SOURCE, table,
                SyncFixture.POSTGRES_SOURCE, TOKEN);
        // jobId is non-null whenever a job may be running, so the finally block knows whether to
        // stop one; it is set back to null once the test has stopped the job itself.
        String jobId = null;
        try {
            assertEquals(0, task.saved.getCode(), task.saved.getMsg());
            dataSyncExecutor.startDataSync(task.taskId, TOKEN, true);
            assertEquals(DCConst.DataSyncTaskRunStatus.IN_PROGRESS, dataSyncDao.selectDataSyncTaskById(task.taskId).getRunStatus());
            DataSyncTaskTablesPO mapping = dataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(task.taskId).get(0);
            // The Flink job id sits in the first mapping's task info JSON as current_job_id.
            jobId = JSON.parseObject(mapping.getDataSyncTaskInfo(), FlinkTaskInfoDTO.class).getCurrent_job_id();

            // the snapshot, then a row inserted after the start
            await("the snapshot rows in the target", 90_000, () -> rows(task.targetTable) == 2);
            // Row 3 is inserted only after both snapshot rows have arrived, so it can reach the
            // target only as a change captured after the start.
            SyncFixture.execute(SyncFixture.POSTGRES, "insert into " + table + " values (3, 'c', '2025-06-07 08:09:10')");
            await("the new row in the target", 60_000, () -> rows(task.targetTable) == 3);
            // The inserted values, the timestamp included, must arrive in the target unchanged.
            assertEquals(1, SyncFixture.count(SyncFixture.POSTGRES, "select count(*) from " + task.targetTable
                    + " where id = 3 and name = 'c' and born = '2025-06-07 08:09:10'"));
            // Snapshot row 1 keeps its timestamp too; the null born of row 2 is not checked.
            assertEquals(1, SyncFixture.count(SyncFixture.POSTGRES, "select count(*) from " + task.targetTable
                    + " where id = 1 and born = '2024-01-02 03:04:05'"));

            // pause: the job stops and the task log says so
            dataSyncExecutor.stopDataSync(task.taskId, TOKEN);
            // The status is checked right after stopDataSync returns, and the stop of the Flink
            // job is awaited separately below.
            assertEquals(DCConst.DataSyncTaskRunStatus.PAUSE_OPERATION, dataSyncDao.selectDataSyncTaskById(task.taskId).getRunStatus());
            // The lambda needs an effectively final copy, because jobId is reassigned later.
            String stopped = jobId;
            await("the job to stop", 60_000, () -> !FlinkApi.isJobRunning(stopped));
            DataSyncDataLogQueryDTO query = new DataSyncDataLogQueryDTO();
            query.setTaskId(task.taskId);
            assertTrue(dataSyncExecutor.getDataSyncTaskLog(query, TOKEN).getLogs().stream().anyMatch(log -> log.endsWith("任务已暂停")));

            // resume: a new job, and rows inserted meanwhile arrive
            SyncFixture.execute(SyncFixture.POSTGRES, "insert into " + table + " values (4, 'd', null)");
            // Row 4 was inserted while the task was paused, so the target can reach 4 rows only if
            // the resumed job picks up changes made during the pause.
            dataSyncExecutor.recoverDataSync(task.taskId, TOKEN);
            // The task info is read again on each poll, and the wait ends only when it names a job
            // different from the stopped one that is also running.
            await("the resumed job", 60_000, () -> {
                String current = JSON.parseObject(dataSyncDao.selectDataSyncTaskTableById(mapping.getId()).getDataSyncTaskInfo(),
                        FlinkTaskInfoDTO.class).getCurrent_job_id();
                return !stopped.equals(current) && FlinkApi.isJobRunning(current);
            });
            // Read once more after the wait, so that jobId holds the running job if a later step
            // fails.
            jobId = JSON.parseObject(dataSyncDao.selectDataSyncTaskTableById(mapping.getId()).getDataSyncTaskInfo(), FlinkTaskInfoDTO.class).getCurrent_job_id();
            await("the rows after the resume", 60_000, () -> rows(task.targetTable) == 4);
            // The test stops the resumed job itself, then clears jobId so the finally block does
            // not stop it a second time.
            dataSyncExecutor.stopDataSync(task.taskId, TOKEN);
            String resumed = jobId;
            await("the resumed job to stop", 60_000, () -> !FlinkApi.isJobRunning(resumed));
            jobId = null;
        } finally {
            if (jobId != null) {
                // paused, so that the task can be deleted (with its replication slot)
                dataSyncExecutor.stopDataSync(task.taskId, TOKEN);
                String running = jobId;
                await("the job to stop", 60_000, () -> !FlinkApi.isJobRunning(running));
            }
            // Cleanup runs whatever the outcome, after any running job has been stopped.
            SyncFixture.delete(dataSyncService, task, SyncFixture.POSTGRES, table, TOKEN);
        }
    }

    @Test
    void e6_mysqlSourceSnapshotAndBinlog() throws Exception {
        SyncFixture.signIn(jedisUtil, TOKEN);
        String table = "e6_my_" + System.nanoTime();
        SyncFixture.execute(SyncFixture.MARIADB, "create table " + table + " (id int primary key, name varchar(20))",
                "insert into " + table + " values (1, 'a'), (2, 'b')");
        // The shorter configure overload is used here, and the target is counted in MariaDB.
        SyncFixture.Task task = SyncFixture.configure(dataSyncService, iResAndDataResource, table, TOKEN);
        String jobId = null;
        try {
            assertEquals(0, task.saved.getCode(), task.saved.getMsg());
            dataSyncExecutor.startDataSync(task.taskId, TOKEN, true);
            DataSyncTaskTablesPO mapping = dataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(task.taskId).get(0);
            jobId = JSON.parseObject(mapping.getDataSyncTaskInfo(), FlinkTaskInfoDTO.class).getCurrent_job_id();
            await("the snapshot rows in the target", 90_000, () -> rows(SyncFixture.MARIADB, task.targetTable) == 2);
            SyncFixture.execute(SyncFixture.MARIADB, "insert into " + table + " values (3, 'c')");
            await("the new row in the target", 60_000, () -> rows(SyncFixture.MARIADB, task.targetTable) == 3);
            assertEquals(1, SyncFixture.count(SyncFixture.MARIADB, "select count(*) from " + task.targetTable + " where id = 3 and name = 'c'"));

            // a dirty-data rerun of an emptied source completes at once: logged, and the job type is back to sync
            SyncFixture.execute(SyncFixture.MARIADB, "delete from " + table);
            // The source was emptied just above, so the rerun has nothing to copy; it takes the
            // ids of the mappings to rerun, here the only one.
            dataSyncExecutor.rerunDirtyData(task.taskId, Collections.singletonList(mapping.getId()), TOKEN);
            // Read again after the rerun, and its current job id replaces jobId, so the finally
            // block stops the rerun job.
            FlinkTaskInfoDTO rerun = JSON.parseObject(dataSyncDao.selectDataSyncTaskTableById(mapping.getId()).getDataSyncTaskInfo(), FlinkTaskInfoDTO.class);
            jobId = rerun.getCurrent_job_id();
            // After the rerun the job type must be back to DATA_SYNC.
            assertEquals(DCConst.DataSyncJobType.DATA_SYNC, rerun.getJob_type());
            DataSyncDataLogQueryDTO query = new DataSyncDataLogQueryDTO();
            query.setTaskId(task.taskId);
            assertTrue(dataSyncExecutor.getDataSyncTaskLog(query, TOKEN).getLogs().stream().anyMatch(log -> log.contains("脏数据重跑完成")));
            // the rerun job goes on syncing (and runs, so that it can be stopped with a savepoint)
            SyncFixture.execute(SyncFixture.MARIADB, "insert into " + table + " values (4, 'd')");
            // The count awaited is exactly 1, not 4, so the test expects the target to hold only
            // the row inserted after the rerun.
            await("a row after the rerun", 60_000, () -> rows(SyncFixture.MARIADB, task.targetTable) == 1);
        } finally {
            // Stops whichever job jobId last named: the rerun job if the rerun step was reached,
            // otherwise the first job.
            if (jobId != null) {
                dataSyncExecutor.stopDataSync(task.taskId, TOKEN);
                String running = jobId;
                await("the job to stop", 60_000, () -> !FlinkApi.isJobRunning(running));
            }
            SyncFixture.delete(dataSyncService, task, SyncFixture.MARIADB, table, TOKEN);
        }
    }
}
