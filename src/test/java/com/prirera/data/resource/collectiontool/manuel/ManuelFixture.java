/*
 * Builds test data for the manual-collection tests in the dc_business MariaDB database and in the
 * metadata store. exec and rows open a new connection through business for each statement and
 * close it afterwards. rows turns each result row into a map keyed by the lower-cased column
 * label. The metadata helpers depend on each other in order: directory returns the id that entity
 * needs, entity returns the DTO that field reads, and saved entity and field ids feed relation.
 * directory, entity and field pass PC and DATA; relation goes through the metadata DAO of PC.
 */
package com.prirera.data.resource.collectiontool.manuel;

import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityRelationsPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.utils.WorkerId;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test data of the manual-collection tests: business tables in the seeded MariaDB data source 1 (dc_business), their
 * directories (Collection platform DB) and entities and fields (standard stand-in), made through MetadataManager.
 */
public final class ManuelFixture {

    public static final String PC = "Collection";
    public static final String TOKEN = "test-token";
    public static final Integer DATA = DCConst.DataResourceCategory.DATA;
    public static final Long DATA_SOURCE = 1L;

    /**
     * Comma-separated column definitions that can be placed in a CREATE TABLE column list;
     * lzdc_sys_dbid is the primary key and lzdc_sys_is_delete defaults to 0.
     */
    public static final String SYS_COLUMNS = "lzdc_sys_dbid bigint primary key, lzdc_sys_sync_status int, lzdc_sys_start_time datetime(3),"
            + " lzdc_sys_last_modify_time datetime(3), lzdc_sys_user_name varchar(100), lzdc_sys_interface_id varchar(100),"
            + " lzdc_sys_is_delete int default 0, lzdc_sys_interface_user_id varchar(100)";

    /**
     * Column definitions for a file table: here lzdc_sys_file_id is the primary key, and
     * lzdc_sys_dbid, the key in SYS_COLUMNS, is a plain bigint at the end.
     */
    public static final String FILE_COLUMNS = "lzdc_sys_file_id bigint primary key, lzdc_sys_file_group_id bigint, lzdc_sys_file_path varchar(1000),"
            + " lzdc_sys_file_relative_path varchar(1000), lzdc_sys_file_name varchar(500), lzdc_sys_file_ext varchar(50),"
            + " lzdc_sys_file_full_name varchar(500), lzdc_sys_file_storage_name varchar(500), lzdc_sys_file_size bigint,"
            + " lzdc_sys_file_summary text, lzdc_sys_start_time datetime(3), lzdc_sys_last_modify_time datetime(3),"
            + " lzdc_sys_file_create_year varchar(10), lzdc_sys_file_creater_id bigint, lzdc_sys_file_creater_name varchar(100),"
            + " lzdc_sys_file_visited_count int, lzdc_sys_file_current_dir_path varchar(1000), lzdc_sys_file_history_dir_path varchar(1000),"
            + " lzdc_sys_file_access_date datetime, lzdc_sys_file_access_type int, lzdc_sys_is_delete int default 0,"
            + " lzdc_sys_file_hashcode varchar(200), lzdc_sys_sync_status int, lzdc_sys_file_server_mode int, lzdc_sys_dbid bigint";

    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private ManuelFixture() {
    }

    /**
     * Opens a new connection on every call, and the caller must close it; createDatabaseIfNotExist
     * lets the first call create dc_business when it is absent.
     */
    public static Connection business() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/dc_business?createDatabaseIfNotExist=true", "root", "");
    }

    /**
     * Runs one statement on its own connection; try-with-resources closes the statement and
     * connection even when execute throws, and the SQLException then propagates.
     */
    public static void exec(String sql) throws SQLException {
        try (Connection c = business(); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /**
     * Reads the whole result into memory; an empty result gives an empty list, and a failing query
     * throws after the resources are closed.
     */
    public static List<Map<String, Object>> rows(String sql) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<>();
        try (Connection c = business(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Keys are column labels in lower case, so an alias such as "count(*) as N"
                    // becomes key n; two columns with the same label keep only the later value,
                    // and LinkedHashMap keeps select order.
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                list.add(row);
            }
        }
        return list;
    }

    public static Long directory(String name) {
        ResAndDataDirectoryDTO dir = new ResAndDataDirectoryDTO();
        // The id is taken from WorkerId before the insert, so the value returned below is the one
        // set here, not one read back.
        dir.setDirectoryId(WorkerId.getNextId(Long.class));
        dir.setDirectoryName(name);
        dir.setDirectoryCode(name);
        // Every directory made here is an ITEM_INFO directory at level 1 with order 1 on data
        // source 1.
        dir.setDirectoryType(DCConst.MetadataDirectoryType.ITEM_INFO);
        dir.setDataCategory(DATA);
        dir.setDataSourceId(DATA_SOURCE);
        dir.setDirectoryLevel(1);
        dir.setDirectoryOrder(1);
        dir.setIsDelete(DCConst.FALSE);
        MetadataManager.insertMetadataDirectory(dir, PC, DATA);
        return dir.getDirectoryId();
    }

    /**
     * Code and table name are both the table name, and the entity name is the table name plus a
     * suffix; field reads the entity id and directory id from the DTO this returns.
     */
    public static ResAndDataEntityDTO entity(Long directoryId, String table) {
        ResAndDataEntityDTO entity = new ResAndDataEntityDTO();
        entity.setDirectoryId(directoryId);
        entity.setEntityName(table + "名");
        entity.setEntityCode(table);
        entity.setEntityTableName(table);
        entity.setDataSourceId(DATA_SOURCE);
        entity.setUpdateTagName("none");
        return MetadataManager.saveCommonMetadataEntity(entity, PC, DATA, TOKEN);
    }

    /**
     * The same as the seven-argument form with no data item bound.
     */
    public static MetadataEntityInfoItemPO field(ResAndDataEntityDTO entity, String column, String cnName, int order, boolean pk, Long dataRange) {
        return field(entity, column, cnName, order, pk, dataRange, null);
    }

    /** A field of the entity, bound to a data item of the standard stand-in's seed when dataItemId is given. */
    public static MetadataEntityInfoItemPO field(ResAndDataEntityDTO entity, String column, String cnName, int order, boolean pk, Long dataRange, Long dataItemId) {
        // Each field is a String of length 100 and scale 0, not required and with status TRUE;
        // only the column, name, order, primary-key flag, data range and data item vary.
        MetadataEntityInfoItemPO item = new MetadataEntityInfoItemPO();
        item.setDataItemId(dataItemId);
        item.setEntityId(entity.getEntityId());
        item.setDataItemName(column);
        item.setInfoItemName(cnName);
        item.setInfoItemCode(column);
        item.setInfoItemOrder(order);
        item.setDataType("String");
        item.setDataLength(100);
        item.setDataScale(0);
        item.setIsPrimaryKey(pk ? DCConst.TRUE : DCConst.FALSE);
        item.setIsRequired(DCConst.FALSE);
        item.setInfoItemStatus(DCConst.TRUE);
        item.setDataRange(dataRange);
        // The object passed to saveCommonField is the one returned, so callers see whatever ids
        // that call put on it.
        MetadataManager.saveCommonField(item, entity.getDirectoryId(), entity.getEntityId(), PC, DATA, TOKEN, null);
        return item;
    }

    /**
     * Writes through the metadata DAO of PC instead of MetadataManager: pkEntityId and pkItemId
     * fill the primary-key side, fkEntityId and fkItemId the foreign-key side, with relation type
     * 1 and a new WorkerId id.
     */
    public static void relation(Long pkEntityId, Long pkItemId, Long fkEntityId, Long fkItemId) {
        MetadataEntityRelationsPO relation = new MetadataEntityRelationsPO();
        relation.setRelationId(WorkerId.getNextId(Long.class));
        relation.setPkEntityId(pkEntityId);
        relation.setPkInfoItemId(pkItemId);
        relation.setFkEntityId(fkEntityId);
        relation.setFkInfoItemId(fkItemId);
        relation.setRelationType(1);
        relation.setIsDelete(DCConst.FALSE);
        ServiceUtil.getMetadataDao(PC, IMetadataDao.class).addMetadataEntityRelations(relation);
    }
}
