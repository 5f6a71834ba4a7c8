/*
 * Checks the file-table workflow against a live test platform: creating tables through the helpers
 * of FileJobsTestBase, reading them back through FileInfoManager and the tables() service, and
 * then renaming, deleting and linking them to metadata directories. Each test names its own tables
 * with unique(...), so the tests share no rows. Tests that build a physical table with
 * createSyncedTable drop it in a finally block, so a failed assertion leaves no table behind.
 * Outcomes are read from ResultEntity codes: 0 in the success cases, and a fixed refusal code for
 * each rejected case.
 */
package com.prirera.data.resource.file;

import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.file.DeleteFileTableDTO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoTableVO;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.file.AddFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.file.CheckFileInfoDTO;
import com.prirera.data.resource.entity.dto.file.QueryFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileTableDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.WorkerId;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * C7-C11: file tables (metadata rows, system fields, physical tables) and their directory links.
 */
class FileTableJobsTest extends FileJobsTestBase {

    /**
     * Fetches the metadata DAO of the PLAT platform on each call; the tests use it to read a
     * directory row back and see which file table it points to.
     */
    private static IMetadataDao metadataDao() {
        return ServiceUtil.getMetadataDao(PLAT, IMetadataDao.class);
    }

    @Test
    void c7_resolveFileTableAcrossPlatformAndCategory() {
        // Created on the MARIADB data source with no directory link.
        FileInfoTablePO table = createTable(unique("c_resolve_"), MARIADB, null);
        // The last argument selects the category: with 0 the new table is found, while with 1 the
        // same id yields null, so lookup depends on both platform and category.
        ResAndDataFileTableDTO found = FileInfoManager.getFileTableById(table.getFileTableId(), PLAT, 0);
        assertEquals(table.getFileTableName(), found.getFileTableName());
        assertEquals(MARIADB, found.getDataSourceId());
        List<ResAndDataFileFieldDTO> fields = FileInfoManager.selectFileInfoFieldsByFileTableId(table.getFileTableId(), PLAT, 0, TOKEN);
        // 25 is the count of system fields that createTable gives each new table, the same count
        // c8 checks through the DAO.
        assertEquals(25, fields.size());
        assertNull(FileInfoManager.getFileTableById(table.getFileTableId(), PLAT, 1));

        // the application platform's file tables come from its service
        ResAndDataFileTableDTO apply = FileInfoManager.getFileTableById(2501L, "Apply", 0, TOKEN);
        assertEquals("apply_person_file", apply.getFileTableName());
        assertEquals(1L, apply.getDataSourceId());
    }

    @Test
    void c8_createListOrderAndNameCheck() {
        String name = unique("c_create_");
        // A fresh directory for the new table to link to; the second argument is null here, while
        // c11 passes an id.
        Long directoryId = metadataDirectory(PLAT, null);
        FileInfoTablePO table = createTable(name, MARIADB, directoryId);
        assertEquals(0, table.getIsDelete());
        // Read straight from the field DAO rather than the service, so the assertion covers what
        // was actually stored.
        List<FileInfoFieldPO> systemFields = fieldDao().selectFileInfoFieldsByFileTableId(table.getFileTableId());
        assertEquals(25, systemFields.size());
        assertTrue(systemFields.stream().allMatch(f -> f.getIsSystem() == 1));
        // Creating with a directory id also writes the new table's id onto that directory row.
        assertEquals(table.getFileTableId(), metadataDao().selectDirectoryByDirectoryId(directoryId).getFileTableId());
        // getNewTableOrder(0) hands out the next order, so right after this insert it must be
        // exactly one past the order just assigned.
        assertEquals(table.getFileTableOrder() + 1, tables().getNewTableOrder(0).getObj());

        // list, filtered by name, paged with a total
        DCQueryModelDTO query = new DCQueryModelDTO();
        // Because the name is unique, the filtered list must hold exactly this table, hence a
        // total of 1.
        query.setFilterModel(filter("file_table_name", 20, name));
        query.setPageIndex(0);
        query.setPageSize(10);
        QueryFileInfoTableDTO listDto = new QueryFileInfoTableDTO();
        listDto.setQuery(query);
        listDto.setOrganizationId(1L);
        listDto.setUserId(1L);
        // The result is a raw Map with "total" and "list" entries, which is why the list is cast
        // unchecked below.
        Map list = tables().selectFileInfoTableList(listDto).getObj();
        assertEquals(1, list.get("total"));
        assertEquals(table.getFileTableId(), ((List<FileInfoTableVO>) list.get("list")).get(0).getFileTableId());

        // the same code again is refused
        AddFileInfoTableDTO again = new AddFileInfoTableDTO(name + "x", 0, table.getFileTableCode(), "重复", null, MARIADB);
        assertEquals(20125, tables().insertFileInfoTable(again, TOKEN).getCode());

        // name check: free name, name used by a file table, database keyword
        CheckFileInfoDTO check = new CheckFileInfoDTO();
        check.setDataSourceId(MARIADB);
        check.setTableName(unique("c_free_"));
        // An unused name reports false, meaning it is free.
        assertEquals(false, tables().checkFileTableNameIsExist(check, TOKEN).getObj());
        check.setTableName(name);
        assertEquals(true, tables().checkFileTableNameIsExist(check, TOKEN).getObj());
        // With fileTableId set, the table's own name no longer counts as taken, as when checking
        // during an update.
        check.setFileTableId(table.getFileTableId());
        assertEquals(false, tables().checkFileTableNameIsExist(check, TOKEN).getObj());
        // A database keyword is reported as taken even while fileTableId is set.
        check.setTableName("select");
        assertEquals(true, tables().checkFileTableNameIsExist(check, TOKEN).getObj());
    }

    @Test
    void c9_updateFileTable() {
        FileInfoTablePO table = createTable(unique("c_upd_"), MARIADB, null);
        // Only the names change; code and data source stay the table's own, and no physical table
        // exists yet, so the update is allowed.
        UpdateFileInfoTableDTO dto = new UpdateFileInfoTableDTO();
        dto.setFileTableId(table.getFileTableId());
        dto.setFileTableCode(table.getFileTableCode());
        dto.setFileTableName(table.getFileTableName() + "_n");
        dto.setFileTableCnName("改名");
        dto.setDataSourceId(MARIADB);
        ResultEntity<Boolean> renamed = tables().updateFileInfoTable(dto, TOKEN);
        // The service message is passed as the assertion message so a failure shows why the
        // service refused.
        assertEquals(0, renamed.getCode(), renamed.getMsg());
        FileInfoTablePO stored = tableDao().selectFileInfoTable(table.getFileTableId());
        assertEquals(table.getFileTableName() + "_n", stored.getFileTableName());
        assertEquals("改名", stored.getFileTableCnName());

        // moving to another data source under a name a file table there already has is refused
        FileInfoTablePO elsewhere = createTable(unique("c_upd_pg_"), 2L, null);
        UpdateFileInfoTableDTO move = new UpdateFileInfoTableDTO();
        move.setFileTableId(elsewhere.getFileTableId());
        move.setFileTableCode(elsewhere.getFileTableCode());
        move.setFileTableName(stored.getFileTableName());
        move.setFileTableCnName(elsewhere.getFileTableCnName());
        move.setDataSourceId(MARIADB);
        assertEquals(20182, tables().updateFileInfoTable(move, TOKEN).getCode());

        // another table's code is refused; a table whose physical table exists cannot be renamed
        FileInfoTablePO synced = createSyncedTable(unique("c_upd_s_"));
        try {
            // dto still targets the first table; giving it the synced table's code collides and
            // returns 20125, the same code insert returns for a reused code.
            dto.setFileTableCode(synced.getFileTableCode());
            assertEquals(20125, tables().updateFileInfoTable(dto, TOKEN).getCode());
            UpdateFileInfoTableDTO rename = new UpdateFileInfoTableDTO();
            rename.setFileTableId(synced.getFileTableId());
            rename.setFileTableCode(synced.getFileTableCode());
            // Only the name differs here, so 20245 is tied to the physical table already existing.
            rename.setFileTableName(synced.getFileTableName() + "_n");
            rename.setFileTableCnName(synced.getFileTableCnName());
            rename.setDataSourceId(MARIADB);
            assertEquals(20245, tables().updateFileInfoTable(rename, TOKEN).getCode());
        } finally {
            dropTable(synced.getFileTableName());
        }
    }

    @Test
    void c10_deleteFileTable() throws Exception {
        // an empty physical table is dropped together with the metadata and the directory link
        Long directoryId = metadataDirectory(PLAT, null);
        FileInfoTablePO empty = createSyncedTable(unique("c_del_e_"));
        // Links the table to the directory so the delete has a link to clear.
        tables().saveFileTableId(directoryId, empty.getFileTableId(), TOKEN);
        // Deleting by directory and table id removes metadata, link and, because the table holds
        // no rows, the physical table.
        assertEquals(0, tables().delFileInfoTable(directoryId, empty.getFileTableId(), TOKEN).getCode());
        // An empty result from show tables means the physical table was dropped.
        assertTrue(query("show tables like '" + empty.getFileTableName() + "'").isEmpty());
        assertNull(tables().getFileTableById(empty.getFileTableId()).getObj());
        // The directory row stays but no longer points at a file table.
        assertNull(metadataDao().selectDirectoryByDirectoryId(directoryId).getFileTableId());

        // a physical table holding rows is kept, the metadata goes
        FileInfoTablePO full = createSyncedTable(unique("c_del_f_"));
        try {
            // One row in the system columns makes the physical table non-empty.
            execute("insert into " + full.getFileTableName() + " (lzdc_sys_file_id, code, lzdc_sys_is_delete) values (1, 'x', 0)");
            // A null directory id is accepted; the delete goes by the table id alone.
            assertEquals(0, tables().delFileInfoTableByEntityId(null, full.getFileTableId(), TOKEN).getCode());
            // The row is still readable, so the physical table was kept; the finally block drops
            // it.
            assertEquals(1, query("select * from " + full.getFileTableName()).size());
            assertNull(tables().getFileTableById(full.getFileTableId()).getObj());
        } finally {
            dropTable(full.getFileTableName());
        }

        // list-delete model: the selected key; a repeated delete still succeeds
        FileInfoTablePO listed = createTable(unique("c_del_l_"), null, null);
        DeleteFileTableDTO model = new DeleteFileTableDTO();
        // deleteField names the key property, and selectKeys holds the ids to delete.
        model.setDeleteField("fileTableId");
        model.setSelectKeys(Collections.singletonList(listed.getFileTableId()));
        assertEquals(0, tables().delFileInfoTable(model, TOKEN).getCode());
        // Deleting a key that is already deleted still returns 0.
        assertEquals(0, tables().delFileInfoTable(model, TOKEN).getCode());
        assertNull(tables().getFileTableById(listed.getFileTableId()).getObj());
        // no key to delete is refused
        model.setSelectKeys(Collections.emptyList());
        // An empty key list is rejected with -1.
        assertEquals(-1, tables().delFileInfoTable(model, TOKEN).getCode());
    }

    @Test
    void c11_readLinkAndMaintain() {
        FileInfoTablePO table = createSyncedTable(unique("c_link_"));
        try {
            // The second argument is a freshly generated id, unlike the fixed 4201 used below for
            // the entity that an interface uses.
            Long directoryId = metadataDirectory(PLAT, WorkerId.getNextId(Long.class));
            assertEquals(0, tables().saveFileTableId(directoryId, table.getFileTableId(), TOKEN).getCode());
            assertEquals(table.getFileTableId(), tables().getFileTableByDirId(directoryId).getObj().getFileTableId());
            assertEquals(table.getFileTableName(), tables().getFileTableById(table.getFileTableId()).getObj().getFileTableName());
            // Saving a null table id clears the link, after which lookup by directory returns
            // 20190.
            assertEquals(0, tables().saveFileTableId(directoryId, null, TOKEN).getCode());
            assertEquals(20190, tables().getFileTableByDirId(directoryId).getCode());

            // an entity used by an interface keeps its link
            Long usedDirectoryId = metadataDirectory(PLAT, 4201L);
            // The link is refused with 20055 because of the interface use described above.
            assertEquals(20055, tables().saveFileTableId(usedDirectoryId, table.getFileTableId(), TOKEN).getCode());

            // Only successCount is checked, and only as a lower bound of 1.
            Map<String, Integer> counts = tables().handleOldDateForHistoryTable(PLAT, TOKEN).getObj();
            assertTrue(counts.get("successCount") >= 1);
            // True for MARIADB, where this test's tables live; false for -5, an id that no data
            // source has.
            assertTrue(tables().checkDataSourceIdApplyFileInfoTable(MARIADB).getObj());
            assertFalse(tables().checkDataSourceIdApplyFileInfoTable(-5L).getObj());
        } finally {
            dropTable(table.getFileTableName());
        }
    }
}
