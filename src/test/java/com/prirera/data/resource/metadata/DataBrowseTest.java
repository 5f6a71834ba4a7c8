/*
 * Tests data browsing for the Collection platform against a live MariaDB schema, dc_business, and
 * a MongoDB template. The tests create physical tables with raw SQL through DataResourceTest.sql,
 * register them as metadata either by import or as a file table, and then read them back page by
 * page. File documents are inserted, updated, queried and removed through the same IDataBrowse
 * manager. Tables are named with a uid() suffix and dropped in finally blocks. PLAT, TOKEN, dr(),
 * saveDir and sql come in by static import, and ElementFieldTest reuses importTable.
 */
package com.prirera.data.resource.metadata;

import static com.prirera.data.resource.metadata.DataResourceTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.List;
import java.util.Map;

import com.prirera.data.center.entity.dto.resource.file.GetFileDataDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DataBrowseQueryDTO;
import com.prirera.data.center.entity.dto.resource.metadata.FileDataQueryDTO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.resource.entity.dto.file.AddFileInfoTableDTO;
import com.prirera.data.resource.service.file.IFileInfoTable;
import com.prirera.dcbase.resfile.ResFileDocument;
import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.entity.dto.metadata.ImportMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.TableInfoDTO;
import com.prirera.data.resource.service.metadata.IDataBrowse;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.Test;

/** Jobs G6 (import of physical tables, which gives the browsed table its fields) and G9-G12: data browsing. */
public class DataBrowseTest extends ServiceTestBase {

    /**
     * Resolves the browse manager for PLAT through ServiceUtil at every call; nothing is cached in
     * the test class.
     */
    static IDataBrowse browse() {
        return ServiceUtil.getDataBrowseManager(PLAT, IDataBrowse.class);
    }

    /**
     * Builds an import request for tables of schema dc_business on data source 1, as user 1 of
     * organization 1, under parentId. Each table name becomes one TableInfoDTO in argument order,
     * so results can be matched by position. The raw ResultEntity is returned so callers can check
     * refusal codes as well as successes.
     */
    static ResultEntity<List<DirectoryTreeVO>> importTable(Long parentId, String... tables) {
        ImportMetadataEntityDTO dto = new ImportMetadataEntityDTO();
        dto.setParentDirectoryId(parentId);
        dto.setDataSourceId(1L);
        // ITEM_INFO is the same directory type that saveDir uses for data table directories.
        dto.setImportType(DCConst.MetadataDirectoryType.ITEM_INFO);
        dto.setDataCategory(DCConst.DataResourceCategory.DATA);
        dto.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        dto.setPlatCode(PLAT);
        dto.setTokenId(TOKEN);
        dto.setUserId(1L);
        dto.setOrganizationId(1L);
        List<TableInfoDTO> infos = new ArrayList<>();
        for (String table : tables) {
            TableInfoDTO info = new TableInfoDTO();
            info.setTableName(table);
            info.setSchemaName("dc_business");
            infos.add(info);
        }
        dto.setTableInfos(infos);
        return dr().importMetadataEntity(dto, PLAT, TOKEN);
    }

    @Test
    void g6_importAndG9_browse() throws Exception {
        String u = uid();
        // The first table gets two rows, one of them flagged deleted. The second table has a key
        // and no rows. noPk has a row and no primary key, which is the case import must refuse.
        String table = "g6_" + u, second = "g6s_" + u, noPk = "g6n_" + u;
        try {
            // Row 2 carries lzdc_sys_is_delete = 1, so only row 1 should be visible when browsing
            // below.
            sql("create table " + table + " (lzdc_sys_dbid bigint primary key, name varchar(50), lzdc_sys_is_delete int default 0)",
                    "insert into " + table + " values (1, 'a', 0), (2, 'b', 1)",
                    "create table " + second + " (id int primary key)",
                    "create table " + noPk + " (name varchar(50))", "insert into " + noPk + " values ('x')");
            // A fresh parent holds no children, so the orders of the imported directories start at
            // 1.
            DirectoryTreeVO parent = saveDir("imp" + u, DCConst.MetadataDirectoryType.DIRECTORY, null);
            // two tables in one call: consecutive orders
            ResultEntity<List<DirectoryTreeVO>> imported = importTable(parent.getDirectoryId(), table, second);
            // The two asserts that follow the order checks reuse the same parent: noPk is refused
            // for holding rows without a key, and importing table a second time must return a
            // nonzero code.
            assertEquals(0, imported.getCode(), imported.getMsg());
            assertEquals(2, imported.getObj().size());
            DirectoryTreeVO dir = imported.getObj().get(0);
            assertEquals(table, dir.getDirectoryName());
            assertEquals(1, dir.getDirectoryOrder());
            assertEquals(2, imported.getObj().get(1).getDirectoryOrder());
            // a table with rows but no primary key is refused
            assertEquals(StatusCodeEnum.DATA_RESOURCE_TABLE_HAS_DATA_NO_IMPORT.getCode(), importTable(parent.getDirectoryId(), noPk).getCode());
            // the same table again is refused
            assertNotEquals(0, importTable(parent.getDirectoryId(), table).getCode());

            // G9: the rows not deleted, with their columns
            DataBrowseQueryDTO q = new DataBrowseQueryDTO();
            // Page index 0 with size 10 covers every live row, so total and dataList can be
            // compared directly.
            q.setDirectoryId(dir.getDirectoryId());
            q.setPageIndex(0);
            q.setPageSize(10);
            ResultEntity<Map<String, Object>> r = browse().getDataBrowseByDirectoryId(q, false, TOKEN, PLAT);
            assertEquals(0, r.getCode(), r.getMsg());
            // Two rows were inserted and one is flagged deleted, so total is 1.
            assertEquals(1, ((Number) r.getObj().get("total")).intValue());
            List<Map<String, Object>> rows = (List<Map<String, Object>>) r.getObj().get("dataList");
            assertEquals(1, rows.size());
            // The bigint key comes back as the string "1", not as a number, so string comparison
            // is required.
            assertEquals("1", rows.get(0).get("lzdc_sys_dbid"));
            assertEquals("a", rows.get(0).get("name"));

            // a directory without entity
            q.setDirectoryId(parent.getDirectoryId());
            // parent is a plain DIRECTORY with no entity bound to it, so the same query is refused
            // with this code instead of returning rows.
            assertEquals(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_DATA_RESOURCE_NO_EXISTS.getCode(), browse().getDataBrowseByDirectoryId(q, false, TOKEN, PLAT).getCode());
        } finally {
            // The drops run even when an assert fails. "if exists" lets cleanup succeed when a
            // create never ran, and the _history name of each imported table is dropped too.
            sql("drop table if exists " + table, "drop table if exists " + table + "_history", "drop table if exists " + second,
                    "drop table if exists " + second + "_history", "drop table if exists " + noPk);
        }
    }

    /**
     * Covers a file table from metadata registration through to browsing its physical table.
     */
    @Test
    void g7_fileTableInfoAndG10_fileBrowse() throws Exception {
        String u = uid();
        String fileTable = "g7f_" + u;
        // The directory is a top-level ITEM_INFO entry, and no file table is attached yet.
        DirectoryTreeVO dir = saveDir("g7" + u, DCConst.MetadataDirectoryType.ITEM_INFO, null);
        // no file table yet: nothing to report, nothing to browse
        assertNull(dr().getFileTableIdByDirectoryId(dir.getDirectoryId(), TOKEN, DCConst.DataResourceCategory.DATA).getObj());
        FileDataQueryDTO q = new FileDataQueryDTO();
        q.setDirectoryId(dir.getDirectoryId());
        q.setPageIndex(0);
        q.setPageSize(10);
        // Browsing a directory with no file table still returns a map, with total 0 rather than an
        // error code.
        assertEquals(0, ((Number) browse().getFileDataListByPrimaryKey(q, TOKEN, PLAT).getObj().get("total")).intValue());

        // Only the metadata of the file table is registered here; name and code are both
        // fileTable, on data source 1. The physical table does not exist until the try block
        // below.
        AddFileInfoTableDTO add = new AddFileInfoTableDTO();
        add.setFileTableName(fileTable);
        add.setFileTableCode(fileTable);
        add.setFileTableCnName("文件" + u);
        add.setDirectoryId(dir.getDirectoryId());
        add.setDataSourceId(1L);
        add.setDataCategory(DCConst.DataResourceCategory.DATA);
        add.setTokenId(TOKEN);
        assertTrue(ServiceUtil.getFileInfoTableManager(PLAT, IFileInfoTable.class).insertFileInfoTable(add, TOKEN).getObj());

        Map<String, Object> info = (Map<String, Object>) dr().getFileTableIdByDirectoryId(dir.getDirectoryId(), TOKEN, DCConst.DataResourceCategory.DATA).getObj();
        assertEquals(fileTable, info.get("fileTableName"));
        // dataSourceId is reported as the string "1". dataSourceName is the stored name of source
        // 1. tableIsSync is false because no physical table exists yet.
        assertEquals("1", info.get("dataSourceId"));
        assertEquals("本地MariaDB业务库", info.get("dataSourceName"));
        assertEquals(false, info.get("tableIsSync"));
        Map<String, Object> fileInfo = dr().getFileInfoByDirectoryId(dir.getDirectoryId(), TOKEN).getObj();
        // The fields reported for the file table are used to build its physical columns, so the
        // list must not be empty.
        List<FileInfoFieldVO> fields = (List<FileInfoFieldVO>) fileInfo.get("fieldList");
        assertFalse(fields.isEmpty());

        // the physical file table with the fields, one row kept and one deleted
        try {
            // Each reported field becomes a varchar(200) column, so the physical table matches the
            // metadata name for name.
            List<String> names = fields.stream().map(FileInfoFieldVO::getFieldName).collect(Collectors.toList());
            // lzdc_sys_is_delete is written only when the metadata has that field; when present it
            // gets '0', so the row counts as live.
            boolean deleteFlag = names.contains("lzdc_sys_is_delete");
            sql("create table " + fileTable + " (" + names.stream().map(n -> n + " varchar(200)").collect(Collectors.joining(", ")) + ")",
                    "insert into " + fileTable + " (lzdc_sys_file_id" + (deleteFlag ? ", lzdc_sys_is_delete" : "") + ") values ('1'" + (deleteFlag ? ", '0'" : "") + ")");
            // Once the physical table exists, the same lookup reports tableIsSync as true.
            assertEquals(true, ((Map<String, Object>) dr().getFileTableIdByDirectoryId(dir.getDirectoryId(), TOKEN, DCConst.DataResourceCategory.DATA).getObj()).get("tableIsSync"));
            Map<String, Object> r = browse().getFileDataListByPrimaryKey(q, TOKEN, PLAT).getObj();
            // The single inserted row gives total 1 and one entry in dataList.
            assertEquals(1, ((Number) r.get("total")).intValue());
            assertEquals(1, ((List<?>) r.get("dataList")).size());
        } finally {
            sql("drop table if exists " + fileTable);
        }
    }

    /**
     * Mongo template picked by the qualifier leadingDataLogMongo; only g12 uses it, to seed the
     * dc_plan collection directly.
     */
    @Autowired
    @Qualifier("leadingDataLogMongo")
    MongoTemplate mongo;

    /**
     * Runs the full life of file documents: insert, list, update, single lookup, and delete by
     * file id and by dbid.
     */
    @Test
    void g11_fileDocuments() {
        String u = uid();
        // Every query below filters on this fileTableId, so the expected count of 2 holds only
        // while no other document shares the value.
        long fileTableId = System.nanoTime();
        ResFileDocument doc = new ResFileDocument();
        doc.setFileTableId(fileTableId);
        doc.setEntityId(-1L);
        doc.setPlatCode(PLAT);
        doc.setSysDbid("db" + u);
        // doc sets no structured state; the read-back below expects UNSTRUCTURED, a visit count of
        // 0 and a generated id.
        doc.setSysFileId("11");
        doc.setSysFileName("a");
        doc.setSysFilePath("a/b.txt");
        assertTrue(browse().insertResFileMongo(doc, PLAT, TOKEN).getObj());
        ResFileDocument doc2 = new ResFileDocument();
        doc2.setFileTableId(fileTableId);
        doc2.setEntityId(-1L);
        doc2.setPlatCode(PLAT);
        doc2.setSysDbid("db" + u);
        doc2.setSysFileId("12");
        doc2.setSysFilePath("a/c.txt");
        // doc2 sets STRUCTURED_SUCCESS explicitly, unlike doc.
        doc2.setStructuredState(DCConst.StructuredStatusConstants.STRUCTURED_SUCCESS);
        assertTrue(browse().insertResFileMongo(doc2, PLAT, TOKEN).getObj());

        GetFileDataDTO q = new GetFileDataDTO();
        q.setFileTableId(fileTableId);
        q.setPageIndex(0);
        q.setPageSize(10);
        // Both documents share fileTableId, so the first page of 10 returns both.
        List<ResFileDocument> docs = browse().getFileData(q, PLAT, TOKEN).getObj();
        assertEquals(2, docs.size());
        // get() throws if no document has sysFileId "11", which fails the test.
        ResFileDocument stored = docs.stream().filter(d -> "11".equals(d.getSysFileId())).findFirst().get();
        assertEquals(DCConst.StructuredStatusConstants.UNSTRUCTURED, stored.getStructuredState());
        assertEquals(0, stored.getSysFileVisitedCount());
        assertNotNull(stored.getId());

        doc.setStructuredState(DCConst.StructuredStatusConstants.STRUCTURED_FAILURE);
        // The update is sent with the doc object that was first inserted, now carrying
        // STRUCTURED_FAILURE.
        assertTrue(browse().updateResFileMongo(doc, PLAT, TOKEN).getObj());
        // The query gives fileId as the number 11 while the document stores "11" as a string; the
        // single-record lookup is expected to find it anyway.
        q.setFileId(11L);
        assertEquals(DCConst.StructuredStatusConstants.STRUCTURED_FAILURE, browse().getFileDataSingleRecordByQuery(q, PLAT, TOKEN).getObj().getStructuredState());

        // Deleting by sysFileId "11" leaves only doc2. fileId is cleared afterwards so the list
        // query again covers the whole file table.
        assertTrue(browse().deleteBySysFileId(Collections.singletonList("11"), null, PLAT, TOKEN).getObj());
        q.setFileId(null);
        assertEquals(1, browse().getFileData(q, PLAT, TOKEN).getObj().size());
        // Both documents share the sysDbid "db"+u, so deleting by it removes the remaining one and
        // the list comes back empty.
        assertTrue(browse().deleteBySysDbid("db" + u, null, PLAT, TOKEN).getObj());
        assertTrue(browse().getFileData(q, PLAT, TOKEN).getObj().isEmpty());
    }

    /**
     * Seeds dc_plan directly, then expects the recommendation search to find only the matching
     * document.
     */
    @Test
    void g12_recommendedFiles() {
        String word = "plan" + uid();
        // The matching document has the word in recommend_search_txt, a file name with two dots,
        // tags "t" and PLAT as plat_code. The second document has neither the word nor a
        // plat_code.
        mongo.insert(new Document("recommend_search_txt", "flood " + word).append("file_id", 5).append("file_name", "x.y.pdf")
                .append("file_table_id", 9).append("tags", "t").append("plat_code", PLAT), "dc_plan");
        mongo.insert(new Document("recommend_search_txt", "other").append("file_id", 6).append("file_name", "z.doc"), "dc_plan");
        GetFileDataDTO q = new GetFileDataDTO();
        // The title is the word with "!" appended, so the match must not depend on that trailing
        // punctuation.
        q.setTitle(word + "!");
        q.setPageIndex(0);
        q.setPageSize(10);
        List<com.prirera.data.center.entity.dto.res.ResFileDTO> files = browse().getRecommendedFileData(q, PLAT, TOKEN).getObj();
        assertEquals(1, files.size());
        // file_id is stored as the integer 5 but comes back as "5". The suffix is "pdf", the part
        // after the last dot of "x.y.pdf". haveTags is true because tags is not empty.
        assertEquals("5", files.get(0).getFileId());
        assertEquals("pdf", files.get(0).getFileSuffix());
        assertTrue(files.get(0).getHaveTags());
    }
}
