/*
 * Static helpers for resource file table tests on the Collection platform. They look up that
 * platform's managers and DAOs through ServiceUtil, then build table and field DTOs that all carry
 * user 1, organization 1 and the shared token. Each create or add call is asserted to return code
 * 0, and the stored row is then read back. A direct JDBC connection to the dc_business schema lets
 * a test inspect the physical columns a job produced and drop those tables afterwards.
 */
package com.prirera.data.resource.resources;

import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.AddFileInfoTableDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.service.resources.IResFileInfoField;
import com.prirera.data.resource.service.resources.IResFileInfoTable;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.framework.entity.entity.ResultEntity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Helpers of the resource file table tests (Collection platform): tables and fields are made through the jobs;
 * physical tables live in data source 1 (MariaDB dc_business).
 */
abstract class ResJobsTestBase extends ServiceTestBase {

    /**
     * Passed to every ServiceUtil lookup below, so all managers and DAOs are the Collection
     * platform's instances.
     */
    static final String PLAT = "Collection";
    static final String TOKEN = "test-token";
    static final Long MARIADB = 1L;

    static IResFileInfoTable tables() {
        return ServiceUtil.getResFileInfoTableManager(PLAT, IResFileInfoTable.class);
    }

    static IResFileInfoField fields() {
        return ServiceUtil.getResFileInfoFieldManager(PLAT, IResFileInfoField.class);
    }

    static IResourceFileInfoTableDao tableDao() {
        return ServiceUtil.getResFileInfoTableDao(PLAT, IResourceFileInfoTableDao.class);
    }

    static IResourceFileInfoFieldDao fieldDao() {
        return ServiceUtil.getResFileInfoFieldDao(PLAT, IResourceFileInfoFieldDao.class);
    }

    static IMetadataDao metadataDao() {
        return ServiceUtil.getMetadataDao(PLAT, IMetadataDao.class);
    }

    static AddFileInfoTableDTO tableDTO(String name, Long dataSourceId) {
        // The name is used twice, for example "orders" gives the upper-case second name "ORDERS"
        // and a label with "orders" appended; the second argument is fixed at 1 and the fifth is
        // null.
        AddFileInfoTableDTO dto = new AddFileInfoTableDTO(name, 1, name.toUpperCase(), "资源文件表" + name, null, dataSourceId);
        dto.setUserId(1L);
        dto.setOrganizationId(1L);
        dto.setTokenId(TOKEN);
        return dto;
    }

    static Long createTable(String name, Long dataSourceId) {
        // The message of the result is the assertion's failure text, so a refused insert shows the
        // service's reason; on success getObj is the new table id.
        ResultEntity<Long> result = tables().insertFileInfoTable(tableDTO(name, dataSourceId), TOKEN);
        assertEquals(0, result.getCode(), result.getMsg());
        return result.getObj();
    }

    static AddFileInfoFieldDTO fieldDTO(Long fileTableId, String name, String cnName, int primaryKey) {
        AddFileInfoFieldDTO dto = new AddFileInfoFieldDTO();
        dto.setFileTableId(fileTableId);
        dto.setFieldName(name);
        dto.setFieldCnName(cnName);
        dto.setFieldType("String");
        dto.setIsPrimaryKey(primaryKey);
        // Required follows primary key, so a key field (1) is required and any other field (0) is
        // optional.
        dto.setIsRequired(primaryKey);
        dto.setIsDesensitization(0);
        // The next sequence number is asked of the field manager each time a DTO is built, for
        // that table's current fields.
        dto.setSequentialField(fields().getNewFileInfoFieldOrder(fileTableId).getObj());
        dto.setUserId(1L);
        dto.setOrganizationId(1L);
        dto.setTokenId(TOKEN);
        return dto;
    }

    static ResFileInfoFieldPO addField(Long fileTableId, String name, String cnName, int primaryKey) {
        ResultEntity<Boolean> result = fields().addFileInfoField(fieldDTO(fileTableId, name, cnName, primaryKey), TOKEN);
        assertEquals(0, result.getCode(), result.getMsg());
        // The add call only answers a Boolean, so the stored field is read back by name; the
        // result is null if no row matches.
        return field(fileTableId, name);
    }

    static ResFileInfoFieldPO field(Long fileTableId, String name) {
        // The comparison ignores case, and if several fields match, the first in the DAO's order
        // wins.
        return fieldDao().selectFileInfoFieldsByFileTableId(fileTableId).stream()
                .filter(f -> name.equalsIgnoreCase(f.getFieldName())).findFirst().orElse(null);
    }

    static DCQueryModelDTO query(String fieldName, int operation, Object value) {
        DCQueryModelDTO query = new DCQueryModelDTO();
        // The filter is built by the inherited filter helper from the field name, operation code
        // and value.
        query.setFilterModel(filter(fieldName, operation, value));
        // Page index 0 with size 10 asks for the first page of at most ten rows.
        query.setPageIndex(0);
        query.setPageSize(10);
        return query;
    }

    static Connection business() throws Exception {
        // Each call opens a new connection; the caller owns it and must close it.
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dc_business", "root", "");
    }

    static void execute(String sql) throws Exception {
        // Try-with-resources closes the statement and connection after every single statement.
        try (Connection c = business(); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /** The column names of a business table, lower case; empty when it does not exist. */
    static List<String> columns(String table) throws Exception {
        List<String> names = new ArrayList<>();
        // Limited to the dc_business schema and ordered by ordinal_position, so the list follows
        // the table's column order.
        try (Connection c = business(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select column_name from information_schema.columns where table_schema = 'dc_business'"
                     + " and table_name = '" + table + "' order by ordinal_position")) {
            while (rs.next()) {
                // Lower-cased so assertions need not depend on how the database reports name case.
                names.add(rs.getString(1).toLowerCase());
            }
        }
        return names;
    }

    static void dropTable(String name) {
        // Any failure, including a missing table, is swallowed so clean-up never fails a test.
        try {
            execute("drop table if exists " + name);
            // The companion table with the _history suffix is dropped too.
            execute("drop table if exists " + name + "_history");
        } catch (Exception ignored) {
            // best effort clean-up
        }
    }
}
