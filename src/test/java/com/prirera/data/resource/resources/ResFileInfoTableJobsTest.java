/*
 * Exercises file-table management: paged search, lookups by id, directory and data source,
 * creation with built-in system fields, validation of codes and names, editing, soft deletion,
 * directory links, interface usage, and building the physical table. Each test creates its tables
 * through the base class under a unique name, bound either to the MARIADB data source or to none.
 * Results are read back through the table, field and metadata DAOs. Tests that create physical
 * tables drop them in finally blocks, so a failure leaves no table behind. d4 also relies on
 * seeded rows with fixed ids.
 */
package com.prirera.data.resource.resources;

import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.file.DeleteFileTableDTO;
import com.prirera.data.center.entity.dto.resource.metadata.FileTableUsedInfoDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.FileTableUsageVO;
import com.prirera.data.center.entity.vo.resource.resources.ResFileInfoTableVO;
import com.prirera.data.resource.dao.resources.IResourcesDao;
import com.prirera.data.resource.entity.dto.file.AddFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.file.CheckFileInfoDTO;
import com.prirera.data.resource.entity.dto.file.QueryFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoTableDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.po.resources.ResDirectoryPO;
import com.prirera.data.resource.service.resources.impl.ResFileInfoTableManager;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.WorkerId;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * D1-D5: resource file tables (IResFileInfoTable).
 */
class ResFileInfoTableJobsTest extends ResJobsTestBase {

    @Test
    void d1_browseAndLookUp() {
        String u = unique("d1_");
        Long a = createTable(u + "_a", null);
        Long b = createTable(u + "_b", MARIADB);

        // Table codes are the upper-cased names, as the lookup below confirms, so filtering on the
        // upper-cased prefix finds exactly the two tables of this run.
        DCQueryModelDTO query = query("fileTableCode", 10, u.toUpperCase());
        SortModelDTO sort = new SortModelDTO();
        sort.setFieldName("name");
        sort.setSortType(1);
        query.setSortModels(Collections.singletonList(sort));
        QueryFileInfoTableDTO dto = new QueryFileInfoTableDTO();
        dto.setQuery(query);
        dto.setUserId(1L);
        dto.setOrganizationId(1L);
        Map<String, Object> page = tables().selectFileInfoTableList(dto).getObj();
        List<ResFileInfoTableVO> list = (List<ResFileInfoTableVO>) page.get("list");
        assertEquals(2, list.size());
        assertEquals(2, page.get("total"));

        assertEquals(u.toUpperCase() + "_A", tables().getFileTableById(a).getObj().getFileTableCode());
        // An unknown id gives a not-found code rather than an exception.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_NO_SEARCH_FILE_INFO.getCode(), tables().getFileTableById(-1L).getCode());

        // a resource directory linked to table b
        ResDirectoryPO directory = new ResDirectoryPO();
        // The directory is inserted straight through the DAO with its file table link already set,
        // so the lookup by directory resolves to b.
        directory.setDirectoryId(WorkerId.getNextId(Long.class));
        directory.setDirectoryName(u);
        directory.setFileTableId(b);
        directory.setIsDelete(0);
        directory.setCreateTime(new Date());
        ServiceUtil.getResourcesDao(PLAT, IResourcesDao.class).insertMetadataDirectory(directory);
        assertEquals(b, tables().getFileTableByDirId(directory.getDirectoryId()).getObj().getFileTableId());

        // True because table b uses MARIADB; no file table uses the id -7.
        assertTrue(tables().checkDataSourceIdApplyFileInfoTable(MARIADB).getObj());
        assertFalse(tables().checkDataSourceIdApplyFileInfoTable(-7L).getObj());
    }

    @Test
    void d2_createWithBuiltInFields() {
        String u = unique("d2_");
        Long id = createTable(u, null);
        ResFileInfoTablePO table = tableDao().selectFileInfoTable(id);
        assertEquals(u, table.getFileTableName());
        assertEquals(DCConst.FALSE, table.getIsDelete());
        assertEquals(1L, table.getUserIdRecord());
        assertTrue(table.getFileRootPath() != null && !table.getFileRootPath().isEmpty());
        // Being the newest table, this one holds the highest order, so the next order is one above
        // it.
        assertEquals(table.getFileTableOrder() + 1, tables().getNewTableOrder(1).getObj());

        List<ResFileInfoFieldPO> rows = fieldDao().selectFileInfoFieldsByFileTableId(id);
        // A new table gets 25 system fields and nothing else. DBID is the last, at order 25 with
        // type Long, and the first is the key.
        assertEquals(25, rows.size());
        assertTrue(rows.stream().allMatch(f -> DCConst.TRUE.equals(f.getIsSystem())));
        ResFileInfoFieldPO dbid = rows.get(24);
        assertEquals(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID), dbid.getFieldName());
        assertEquals(25, dbid.getFieldOrder());
        assertEquals("Long", dbid.getFieldType());
        assertEquals(DCConst.TRUE, rows.get(0).getIsPrimaryKey());
    }

    @Test
    void d2_createAndNameRulesRefused() {
        String u = unique("d2r_");
        createTable(u, MARIADB);
        // Inserting again under the same name u is refused as an existing code.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_EXIST.getCode(),
                tables().insertFileInfoTable(tableDTO(u, null), TOKEN).getCode());
        AddFileInfoTableDTO longCode = tableDTO(u + "x", null);
        // 101 characters, one more than the 100 a code may hold.
        longCode.setFileTableCode(String.join("", Collections.nCopies(101, "c")));
        assertEquals(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_EXCEEDS_HUNDRED.getCode(),
                tables().insertFileInfoTable(longCode, TOKEN).getCode());
        AddFileInfoTableDTO noCode = tableDTO(u + "y", null);
        noCode.setFileTableCode("");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_IS_NULL.getCode(),
                tables().insertFileInfoTable(noCode, TOKEN).getCode());

        // the English name: free, a keyword, taken by a record, taken by a physical table, no data source
        CheckFileInfoDTO check = new CheckFileInfoDTO();
        check.setDataSourceId(MARIADB);
        check.setTableName(u + "_free");
        // false means the name is free.
        assertEquals(false, tables().checkFileTableNameIsExist(check, TOKEN).getObj());
        check.setTableName("select");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_IS_KEYWORD.getCode(), tables().checkFileTableNameIsExist(check, TOKEN).getCode());
        check.setTableName(u);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_EXISTS.getCode(), tables().checkFileTableNameIsExist(check, TOKEN).getCode());
        String physical = u + "_p";
        // This table exists only in the data source, not as a record, yet the name is still
        // reported as taken.
        try {
            execute("create table " + physical + " (id int primary key)");
            check.setTableName(physical);
            assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_EXISTS.getCode(), tables().checkFileTableNameIsExist(check, TOKEN).getCode());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            dropTable(physical);
        }
        check.setDataSourceId(null);
        // Without a data source there is no database to look in, and the check answers with the
        // config-failure code.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(), tables().checkFileTableNameIsExist(check, TOKEN).getCode());
    }

    @Test
    void d3_editAndDelete() {
        String u = unique("d3_");
        Long id = createTable(u, MARIADB);
        UpdateFileInfoTableDTO update = new UpdateFileInfoTableDTO();
        update.setFileTableId(id);
        update.setFileTableCode(u.toUpperCase());
        update.setFileTableName(u + "n");
        update.setDataSourceId(MARIADB);
        update.setFileTableCnName("新名" + u);
        update.setDescription("说明");
        update.setFileTableOrder(7);
        assertEquals(0, tables().updateFileInfoTable(update, TOKEN).getCode());
        ResFileInfoTablePO row = tableDao().selectFileInfoTable(id);
        assertEquals("新名" + u, row.getFileTableCnName());
        assertEquals(u + "n", row.getFileTableName());
        assertEquals(7, row.getFileTableOrder());

        // delete: the directory link is cleared; deleting again still succeeds
        Long directoryId = metadataDirectory(PLAT, WorkerId.getNextId(Long.class));
        assertEquals(0, tables().saveFileTableId(directoryId, id, TOKEN).getCode());
        // Deleting soft-deletes the record and unlinks it from the directory.
        assertEquals(0, tables().delFileInfoTable(directoryId, id, TOKEN).getCode());
        assertEquals(DCConst.TRUE, tableDao().selectFileInfoTable(id).getIsDelete());
        assertNull(metadataDao().selectDirectoryByDirectoryId(directoryId).getFileTableId());
        // Deleting a table that is already deleted is still answered with 0.
        assertEquals(0, tables().delFileInfoTable(directoryId, id, TOKEN).getCode());
        // a list-delete model with no key is refused
        DeleteFileTableDTO model = new DeleteFileTableDTO();
        model.setDeleteField("fileTableId");
        model.setSelectKeys(Collections.emptyList());
        // The list-delete overload answers -1 for an empty key list.
        assertEquals(-1, tables().delFileInfoTable(model, TOKEN).getCode());
    }

    @Test
    void d3_editRulesRefused() {
        String u = unique("d3r_");
        Long id = createTable(u, MARIADB);
        Long other = createTable(u + "o", null);
        UpdateFileInfoTableDTO update = new UpdateFileInfoTableDTO();
        update.setFileTableId(id);
        update.setFileTableCode(u.toUpperCase() + "O");
        // The code of the other table (the "o" name, upper-cased) is taken, so table id cannot
        // adopt it.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_EXIST.getCode(), tables().updateFileInfoTable(update, TOKEN).getCode());
        update.setFileTableId(other);
        update.setFileTableCode(u.toUpperCase() + "O");
        // On the other table the same code passes, because that table's own row is left out of the
        // uniqueness check. The update then stops because that table has no data source.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_IS_NULL.getCode(), tables().updateFileInfoTable(update, TOKEN).getCode());
        update.setFileTableId(-3L);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(), tables().updateFileInfoTable(update, TOKEN).getCode());
        update.setFileTableId(id);
        update.setFileTableCode(u.toUpperCase());
        // The code is set back to the table's own, so only the 101-character CN name fails.
        update.setFileTableCnName(String.join("", Collections.nCopies(101, "名")));
        assertEquals(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CN_NAME_EXCEEDS_HUNDRED.getCode(), tables().updateFileInfoTable(update, TOKEN).getCode());
    }

    @Test
    void d4_linkDirectoryAndInterfaceUsage() {
        Long id = createTable(unique("d4_"), null);
        Long directoryId = metadataDirectory(PLAT, WorkerId.getNextId(Long.class));
        assertEquals(0, tables().saveFileTableId(directoryId, id, TOKEN).getCode());
        assertEquals(id, metadataDao().selectDirectoryByDirectoryId(directoryId).getFileTableId());
        // Passing null as the file table id unlinks the directory.
        assertEquals(0, tables().saveFileTableId(directoryId, null, TOKEN).getCode());
        assertNull(metadataDao().selectDirectoryByDirectoryId(directoryId).getFileTableId());

        // the entity 4201 is used by the interfaces of the seed; a directory without entity
        Long usedDirectoryId = directoryOfEntity4201();
        // Entity 4201 is used by seeded interfaces, so linking its directory is refused and the
        // message names the interface.
        ResultEntity<Boolean> used = tables().saveFileTableId(usedDirectoryId, id, TOKEN);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_APPLY_INTERFACE_FIRST_DELETE.getCode(), used.getCode());
        assertTrue(used.getMsg().contains("人口信息采集接口"));
        // A directory created with no entity fails on the entity lookup.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode(), tables().saveFileTableId(metadataDirectory(PLAT, null), id, TOKEN).getCode());

        // the seeded file table 4301 of entity 4201 is used by one interface
        ResFileInfoTableManager manager = (ResFileInfoTableManager) tables();
        FileTableUsedInfoDTO usage = new FileTableUsedInfoDTO();
        usage.setDirectoryId(usedDirectoryId);
        usage.setFileTableId(4301L);
        FileTableUsageVO vo = manager.getFileTableUsedInfo(usage, PLAT, TOKEN).getObj();
        assertTrue(vo.getUsed());
        assertEquals(1, vo.getCollectionInterface().size());
        // In the seed, only interface 4101 uses file table 4301.
        assertEquals(4101L, vo.getCollectionInterface().get(0).getInterfaceId());
        usage.setFileTableId(id);
        assertFalse(manager.getFileTableUsedInfo(usage, PLAT, TOKEN).getObj().getUsed());
    }

    /** The directory of the entity 4201 (made on the first run; the entity row stays in the database). */
    private static Long directoryOfEntity4201() {
        MetadataEntityPO entity = metadataDao().selectEntityByEntityId(4201L);
        return entity != null ? entity.getDirectoryId() : metadataDirectory(PLAT, 4201L);
    }

    @Test
    void d5_createPhysicalTableAndHistory() throws Exception {
        String name = unique("d5_");
        try {
            Long id = createTable(name, MARIADB);
            addField(id, "title", "标题", 0);
            // The first build creates one column per field, 25 system ones plus title for 26 in
            // all, and marks every field synced.
            ResultEntity<Boolean> created = tables().createResTableToDb(id, TOKEN);
            assertEquals(0, created.getCode(), created.getMsg());
            List<String> columns = columns(name);
            assertEquals(26, columns.size());
            assertTrue(columns.contains("title"));
            assertTrue(fieldDao().selectFileInfoFieldsByFileTableId(id).stream().allMatch(f -> DCConst.TRUE.equals(f.getFieldStatus())));

            // the table exists: a new field becomes a new column
            addField(id, "memo", "备注", 0);
            // On a table that already exists, a second build adds the missing column instead of
            // failing.
            created = tables().createResTableToDb(id, TOKEN);
            assertEquals(0, created.getCode(), created.getMsg());
            assertTrue(columns(name).contains("memo"));

            Map<String, Integer> counts = tables().handleOldDateForHistoryTable(PLAT, TOKEN).getObj();
            // At least one table is handled successfully; other tables may add to the count.
            assertTrue(counts.get("successCount") >= 1);

            // deleting the file table drops its empty physical table
            assertEquals(0, tables().delFileInfoTable(null, id, TOKEN).getCode());
            assertTrue(columns(name).isEmpty());

            // no data source
            Long noSource = createTable(name + "x", null);
            // A table without a data source cannot be built and gets its own failure code.
            assertEquals(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getCode(),
                    tables().createResTableToDb(noSource, TOKEN).getCode());
        } finally {
            // Runs on every exit, so a failed assertion leaves no physical table behind.
            dropTable(name);
        }
    }
}
