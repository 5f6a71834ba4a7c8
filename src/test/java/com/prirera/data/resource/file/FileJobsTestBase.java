/*
 * Shared helpers for the file-table tests: service and DAO lookups for the Manage platform,
 * builders that call the real jobs and assert code 0, and plain JDBC access to dc_business to
 * check and clean physical tables. createSyncedTable chains createTable, addField and syncAll in
 * that order, because a sync needs a business key field first. The PER_CLASS lifecycle lets
 * subclasses use non-static @BeforeAll methods that fill instance fields.
 */
package com.prirera.data.resource.file;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.AddFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.file.SyncFileFieldToDbDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.service.file.IFileInfoField;
import com.prirera.data.resource.service.file.IFileInfoTable;
import com.prirera.data.resource.service.file.impl.FileInfoFieldManager;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.TestInstance;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Helpers of the file-table tests: tables and fields are made through the jobs themselves on the Manage
 * platform; business tables live in the MariaDB data source 1 (dc_business).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class FileJobsTestBase extends ServiceTestBase {

    /**
     * Platform code passed to every job and every ServiceUtil lookup.
     */
    static final String PLAT = "Manage";
    static final String TOKEN = "test-token";
    /**
     * Data source id that the tests treat as the MariaDB dc_business database.
     */
    static final Long MARIADB = 1L;

    /**
     * Looked up through ServiceUtil on every call instead of being injected.
     */
    static IFileInfoTable tables() {
        return ServiceUtil.getFileInfoTableManager(PLAT, IFileInfoTable.class);
    }

    static IFileInfoField fields() {
        return ServiceUtil.getFileInfoFieldManager(PLAT, IFileInfoField.class);
    }

    static IFileInfoTableDao tableDao() {
        return ServiceUtil.getFileInfoTableDao(PLAT, IFileInfoTableDao.class);
    }

    static IFileInfoFieldDao fieldDao() {
        return ServiceUtil.getFileInfoFieldDao(PLAT, IFileInfoFieldDao.class);
    }

    /** Creates a file table through the job and returns its row. */
    static FileInfoTablePO createTable(String name, Long dataSourceId, Long directoryId) {
        // The upper-cased name becomes the table code, which is used below to find the stored row.
        AddFileInfoTableDTO dto = new AddFileInfoTableDTO(name, 0, name.toUpperCase(), "文件表" + name, directoryId, dataSourceId);
        dto.setUserId(1L);
        dto.setOrganizationId(1L);
        dto.setTokenId(TOKEN);
        ResultEntity<Boolean> result = tables().insertFileInfoTable(dto, TOKEN);
        assertEquals(0, result.getCode(), result.getMsg());
        // Returns the first row stored under that code.
        return tableDao().getFileTableByCode(dto.getFileTableCode(), null).get(0);
    }

    static FileInfoFieldPO addField(Long fileTableId, String name, String cnName, String type, Integer length, int primaryKey) {
        AddFileInfoFieldDTO dto = new AddFileInfoFieldDTO();
        dto.setFileTableId(fileTableId);
        dto.setFieldName(name);
        dto.setFieldCnName(cnName);
        // The field code is made from the name, so the same field name can be added to several
        // tables.
        dto.setFieldCode(unique(name + "_"));
        dto.setFieldType(type);
        dto.setFieldLength(length);
        dto.setIsPrimaryKey(primaryKey);
        // The key flag doubles as the required flag, so a business key is always required here and
        // every other field is optional.
        dto.setIsRequired(primaryKey);
        dto.setIsDesensitization(0);
        dto.setUserId(1L);
        dto.setOrganizationId(1L);
        dto.setTokenId(TOKEN);
        ResultEntity<Boolean> result = fields().addFileInfoField(dto, TOKEN);
        assertEquals(0, result.getCode(), result.getMsg());
        // Reads the stored row back, so the caller sees ids that the job assigned.
        return field(fileTableId, name);
    }

    static FileInfoFieldPO field(Long fileTableId, String name) {
        // Matches the name case-insensitively over all fields of the table and returns null when
        // nothing matches; tests use that null to assert a field was not created.
        return fieldDao().selectFileInfoFieldsByFileTableId(fileTableId).stream()
                .filter(f -> name.equalsIgnoreCase(f.getFieldName())).findFirst().orElse(null);
    }

    /** Pushes all field definitions of the table to the business database. */
    static ResultEntity<Object> syncAll(Long fileTableId) {
        // A select-all filter model with no ids, so every field of the table is synced.
        SyncFileFieldToDbDTO dto = new SyncFileFieldToDbDTO();
        dto.setFileTableId(fileTableId);
        ListDeleteModelDTO model = new ListDeleteModelDTO();
        model.setSelectAll(true);
        dto.setFilterModel(model);
        return ((FileInfoFieldManager) fields()).syncFileFieldsToDB(dto, TOKEN);
    }

    /** A file table with a business key "code" whose physical table exists in dc_business. */
    static FileInfoTablePO createSyncedTable(String name) {
        FileInfoTablePO table = createTable(name, MARIADB, null);
        // Business key "code" of length 50; the table name is appended to its Chinese name.
        addField(table.getFileTableId(), "code", "编码" + name, "String", 50, 1);
        ResultEntity<Object> result = syncAll(table.getFileTableId());
        assertEquals(0, result.getCode(), result.getMsg());
        return table;
    }

    static Connection business() throws Exception {
        // Opens a new connection on each call; execute and query each close their own.
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dc_business", "root", "");
    }

    static void execute(String sql) throws Exception {
        try (Connection c = business(); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /**
     * Each row becomes a map keyed by lower-cased column label, so callers match names whatever
     * case the database returns.
     */
    static List<Map<String, Object>> query(String sql) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection c = business(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Drops the table and its _history companion. "if exists" covers tables that were never
     * created, and any exception is swallowed so the cleanup in a finally block does not mask the
     * test's own failure.
     */
    static void dropTable(String name) {
        try {
            execute("drop table if exists " + name);
            execute("drop table if exists " + name + "_history");
        } catch (Exception ignored) {
            // best effort clean-up
        }
    }
}
