/*
 * Integration tests for Excel collection: templates, their sheets, template checks, template
 * download, import with its error workbook and records, data export, the ResAndData facades,
 * hand-edited data and code-table value checks. fixture() writes a directory through
 * MetadataManager, then an entity and three fields through DataStandardClient, and optionally
 * creates the entity's physical table over plain JDBC. Each created table is recorded in TABLES,
 * which dropTables empties after all tests. A template gets its sheets by saveExcelSheets from the
 * fixture's directory, and imports and exports then work through those sheets. Results are checked
 * both through the services and by reading the business table directly with businessRows.
 */
package com.prirera.data.resource.collectiondir;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DataBrowseQueryDTO;
import com.prirera.data.center.entity.dto.standard.metadata.BatchSaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.EntityDefaultPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataItemElementDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.collectiontool.AddExcelTemplateDTO;
import com.prirera.data.resource.entity.dto.collectiontool.ExcelTemplateDTO;
import com.prirera.data.resource.entity.dto.collectiontool.SaveExcelSheetParamDTO;
import com.prirera.data.resource.entity.dto.metadata.MetaEntityRelationsDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelDetailsVO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelSheetVO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelTemplateVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IExcelCollection;
import com.prirera.data.resource.service.collectiontool.IExcelImport;
import com.prirera.data.resource.service.collectiontool.IResAndDataExcelCollection;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.data.resource.service.collectiontool.IResAndDataManuelCollection;
import com.prirera.data.resource.service.collectiontool.impl.CollectionToolHelper;
import com.prirera.data.resource.entity.dto.collectiontool.DeleteDataEditingDTO;
import com.prirera.data.resource.entity.dto.collectiontool.GetDataEditingDetailsDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.collectiontool.FillInTheDataVO;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Excel collection (A7-A14): an entity of the Collection data platform whose table lives in the seeded MariaDB
 * data source 1 (dc_business); the entity and its fields are kept by the standard service stand-in.
 */
class ExcelCollectionTest extends ServiceTestBase {

    static final String TOKEN = "test-token";
    /**
     * Platform code used as the plat argument of the service calls and as the key of the sheets'
     * directory map.
     */
    static final String PLAT = "Collection";
    static final Integer DATA = DCConst.DataResourceCategory.DATA;
    /**
     * JDBC URL of the business database holding the fixture tables, the database that data source
     * 1 points to in the fixture.
     */
    static final String BUSINESS_URL = "jdbc:mariadb://127.0.0.1:3306/dc_business";
    /**
     * Shared by all tests: fixture(true) and a9 add a table name before creating it, and
     * dropTables drops and clears them once at the end.
     */
    static final List<String> TABLES = new ArrayList<>();
    /**
     * Chinese names of the fixture's three fields, compared as sets because header column order is
     * not asserted.
     */
    static final Set<String> FIELDS = new HashSet<>(Arrays.asList("姓名", "编码", "性别"));

    @Autowired
    private IExcelCollection excelCollection;
    @Autowired
    private IExcelImport excelImport;
    @Autowired
    private IResAndDataExcelCollection resAndDataExcelCollection;
    @Autowired
    private IResAndDataManuelCollection resAndDataManuelCollection;
    @Autowired
    private DataStandardClient dataStandardClient;
    @Autowired
    private IResAndDataEntityRelation entityRelation;

    /** A directory with its entity "人员…" (fields 姓名 name, 编码 code as key, 性别 gender with code table 4001) and table. */
    static class Fixture {
        /**
         * directoryId holds the nanoTime value n that also suffixes the entity name, the entity
         * code and the table name, so each fixture is unique.
         */
        long directoryId;
        long entityId;
        String entityName;
        String table;
    }

    /**
     * Opens a new connection for each call with user root and an empty password, and runs the
     * statements in order; the first failure throws and skips the rest.
     */
    static void businessSql(String... sqls) throws Exception {
        try (Connection connection = DriverManager.getConnection(BUSINESS_URL, "root", "");
             Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Each row maps column label to the raw JDBC object in select order, because LinkedHashMap
     * keeps insertion order; varchar values come back as String, such as gender "2".
     */
    static List<Map<String, Object>> businessRows(String sql) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(BUSINESS_URL, "root", "");
             Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.put(resultSet.getMetaData().getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Runs once after every test in the class. "if exists" covers a name added to TABLES whose
     * create never ran.
     */
    @AfterAll
    static void dropTables() throws Exception {
        for (String table : TABLES) {
            businessSql("drop table if exists " + table);
        }
        TABLES.clear();
    }

    /**
     * A null value stays null, and anything else is stored as its String.valueOf text, such as
     * 1001 becoming "1001".
     */
    private static SaveMetadataItemElementDTO item(String name, Object value) {
        SaveMetadataItemElementDTO item = new SaveMetadataItemElementDTO();
        item.setElementName(name);
        item.setElementValue(value == null ? null : String.valueOf(value));
        return item;
    }

    /**
     * The primary-key flag is reused as is_required, so only the key field is required. Every
     * field gets data length 20, which is why a 25-character key fails validation in a11. A null
     * codeTable means the field has no value range.
     */
    private static SaveMetadataValueFieldDTO field(String cnName, String column, long dataItemId, int pk, int order, Long codeTable) {
        SaveMetadataValueFieldDTO field = new SaveMetadataValueFieldDTO();
        field.setItems(new ArrayList<>(Arrays.asList(item("lzdc_sys_field_name", cnName), item("lzdc_sys_physical_field_name", column),
                item("lzdc_sys_data_item_id", dataItemId), item("lzdc_sys_is_biz_primary_key", pk), item("lzdc_sys_sync_status", 1),
                item("lzdc_sys_serial_number", order), item("lzdc_sys_is_required", pk), item("lzdc_sys_data_type", "String"),
                item("lzdc_sys_data_length", 20), item("lzdc_sys_data_range", codeTable))));
        return field;
    }

    /**
     * Order matters: the directory is inserted first, the entity references it by id, and the
     * fields reference the returned entity id. Without withTable the physical table is missing,
     * which a9 relies on. The table holds the lzdc_sys_* columns, such as dbid, delete flag and
     * interface id, that import, export and editing read or write.
     */
    Fixture fixture(boolean withTable) throws Exception {
        Fixture f = new Fixture();
        long n = System.nanoTime();
        f.directoryId = n;
        f.entityName = "人员" + n;
        f.table = "t_xl_" + n;
        ResAndDataDirectoryDTO directory = new ResAndDataDirectoryDTO();
        directory.setDirectoryId(n);
        directory.setDirectoryName("目录" + n);
        directory.setDirectoryCode("D" + n);
        directory.setDirectoryType(1);
        directory.setDirectoryLevel(1);
        directory.setDataCategory(DATA);
        directory.setDataSourceId(1L);
        directory.setIsDelete(0);
        MetadataManager.insertMetadataDirectory(directory, PLAT, DATA);

        SaveMetadataValueEntityDTO entity = new SaveMetadataValueEntityDTO();
        entity.setDataCategory(DATA);
        EntityDefaultPropertyDTO property = new EntityDefaultPropertyDTO();
        property.setDirectoryId(n);
        entity.setEntity(property);
        entity.setItems(Arrays.asList(item("lzdc_sys_entity_name", f.entityName), item("lzdc_sys_entity_code", "E" + n),
                item("lzdc_sys_database", 1), item("lzdc_sys_physical_table_name", f.table)));
        f.entityId = dataStandardClient.saveEntity(entity, PLAT, TOKEN).getObj().getId();

        BatchSaveMetadataValueFieldDTO fields = new BatchSaveMetadataValueFieldDTO();
        fields.setEntityId(f.entityId);
        fields.setDirectoryId(n);
        fields.setDataCategory(DATA);
        fields.setFields(Arrays.asList(field("姓名", "name", 1001, 0, 1, null), field("编码", "code", 1005, 1, 2, null),
                field("性别", "gender", 1004, 0, 3, 4001L)));
        dataStandardClient.saveFields(fields, PLAT, TOKEN);
        if (withTable) {
            TABLES.add(f.table);
            businessSql("create table " + f.table + " (name varchar(50), code varchar(20), gender varchar(10),"
                    + " lzdc_sys_dbid varchar(64), lzdc_sys_sync_status int, lzdc_sys_start_time datetime,"
                    + " lzdc_sys_last_modify_time datetime, lzdc_sys_user_name varchar(100), lzdc_sys_interface_id varchar(64),"
                    + " lzdc_sys_is_delete int default 0, lzdc_sys_interface_user_id varchar(64))");
        }
        return f;
    }

    /**
     * addTemplate returns only a Boolean, so the new id is found by filtering on the name. Exactly
     * one match is required, which holds because callers put nanoTime-based suffixes in names.
     */
    Long addTemplate(String name, Integer importType) {
        AddExcelTemplateDTO add = new AddExcelTemplateDTO();
        add.setTemplateName(name);
        add.setDataCategory(DATA);
        add.setImportType(importType);
        ResultEntity<Boolean> added = excelCollection.addTemplate(add, PLAT, TOKEN);
        assertEquals(0, added.getCode(), added.getMsg());
        assertEquals(Boolean.TRUE, added.getObj());
        List<ExcelTemplateVO> found = excelCollection.getCollectionTemplates(query("template_name", name)).getObj();
        assertEquals(1, found.size());
        return found.get(0).getTemplateId();
    }

    Long templateWithSheets(Fixture f) {
        // COVER import type: rows whose key already exists are updated, as the shared key "001"
        // shows in a11.
        Long templateId = addTemplate("模板" + f.directoryId, DCConst.ImportType.COVER);
        assertTrue(excelCollection.saveExcelSheets(sheets(templateId, f), PLAT, DATA).getObj());
        return templateId;
    }

    static SaveExcelSheetParamDTO sheets(Long templateId, Fixture f) {
        SaveExcelSheetParamDTO sheets = new SaveExcelSheetParamDTO();
        sheets.setExcelTemplateId(templateId);
        // Sheets come from directories grouped by platform code; this asks for the fixture's
        // single directory without using the cache.
        sheets.setDirectoryIds(Collections.singletonMap(PLAT, Collections.singletonList(f.directoryId)));
        sheets.setIsUseCache(false);
        sheets.setTokenId(TOKEN);
        return sheets;
    }

    static DCQueryModelDTO query(String field, Object value) {
        DCQueryModelDTO query = new DCQueryModelDTO();
        // Uses the base class's filter helper on one field, with the plat code set because the
        // template and sheet queries take it.
        query.setFilterModel(filter(field, 20, value));
        query.setPlatCode(PLAT);
        return query;
    }

    /**
     * Keys are kept in the given order; a7 expects successList in that same order.
     */
    static ListDeleteModelDTO selectKeys(String field, Long... keys) {
        ListDeleteModelDTO delete = new ListDeleteModelDTO();
        delete.setDeleteField(field);
        delete.setSelectKeys(Arrays.asList(keys));
        return delete;
    }

    /**
     * Row 0 is the header and data starts at row 1. A null cell is never created, so a missing key
     * leaves the cell absent rather than empty. arraycopy copies the row array references, not
     * their contents.
     */
    static MockMultipartFile xlsx(String sheetName, String[] header, String[]... rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(sheetName);
            String[][] all = new String[rows.length + 1][];
            all[0] = header;
            System.arraycopy(rows, 0, all, 1, rows.length);
            for (int r = 0; r < all.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < all[r].length; c++) {
                    if (all[r][c] != null) {
                        row.createCell(c).setCellValue(all[r][c]);
                    }
                }
            }
            workbook.write(out);
            return new MockMultipartFile("file", "import.xlsx",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", out.toByteArray());
        }
    }

    /** The error workbook an import uploaded: the core stand-in keeps an upload in a folder named by its file id. */
    static Workbook uploaded(Long fileId) throws Exception {
        // Searches the temp directory up to depth 4 for a regular file whose parent folder is
        // named by the file id. findFirst().get() throws NoSuchElementException when no such file
        // was written.
        try (Stream<Path> files = Files.find(Path.of(System.getProperty("java.io.tmpdir")), 4, (path, attributes) -> attributes.isRegularFile()
                && path.getParent().getFileName().toString().equals(String.valueOf(fileId)))) {
            return new XSSFWorkbook(Files.newInputStream(files.findFirst().get()));
        }
    }

    static List<String> headerOf(Sheet sheet) {
        List<String> header = new ArrayList<>();
        // Reads row 0 in cell order; POI's row iteration skips cells that were never created.
        sheet.getRow(0).forEach(cell -> header.add(cell.getStringCellValue()));
        return header;
    }

    @Test
    void a7_excelTemplates() throws Exception {
        String name = "模板" + System.nanoTime();
        Long templateId = addTemplate(name, DCConst.ImportType.APPEND);
        ExcelTemplateVO template = excelCollection.getCollectionTemplates(query("template_id", templateId)).getObj().get(0);
        assertEquals(DCConst.ImportType.APPEND, template.getImportType());
        // a new template takes the next order of its data category
        assertEquals(template.getTemplateOrder() + 1, excelCollection.getExcelTemplateMaxOrder(DATA).getObj());

        // A second add with the same name is refused with EXCEL_TEMPLATE_NAME_SAME, whatever its
        // import type.
        AddExcelTemplateDTO same = new AddExcelTemplateDTO();
        same.setTemplateName(name);
        same.setDataCategory(DATA);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_NAME_SAME.getCode(), excelCollection.addTemplate(same, PLAT, TOKEN).getCode());
        Long otherId = addTemplate(name + "b", DCConst.ImportType.APPEND);
        // With its own id passed, a template's name does not count as taken, but another
        // template's name does. With a null id every template's name is checked, so the existing
        // name gives true and an unused one false.
        assertFalse(excelCollection.isSameTemplateName(name, templateId, PLAT, TOKEN).getObj());
        assertTrue(excelCollection.isSameTemplateName(name + "b", templateId, PLAT, TOKEN).getObj());
        assertTrue(excelCollection.isSameTemplateName(name, null, PLAT, TOKEN).getObj());
        assertFalse(excelCollection.isSameTemplateName(name + "x", null, PLAT, TOKEN).getObj());

        ExcelTemplateDTO update = new ExcelTemplateDTO();
        update.setTemplateId(templateId);
        update.setTemplateName(name + "c");
        update.setImportType(DCConst.ImportType.COVER);
        update.setDataCategory(DATA);
        assertTrue(excelCollection.updateTemplate(update, PLAT, TOKEN).getObj());
        template = excelCollection.getCollectionTemplates(query("template_id", templateId)).getObj().get(0);
        assertEquals(name + "c", template.getTemplateName());
        assertEquals(DCConst.ImportType.COVER, template.getImportType());
        // Updating a nonexistent id such as -1 fails with EXCEL_CHECK_TEMPLATE_EXIST.
        update.setTemplateId(-1L);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_EXCEL_CHECK_TEMPLATE_EXIST.getCode(), excelCollection.updateTemplate(update, PLAT, TOKEN).getCode());

        // by entity: the templates whose sheets use the entity; deleting a template deletes its sheets
        Fixture f = fixture(false);
        Long withSheets = templateWithSheets(f);
        assertEquals(Collections.singletonList(withSheets), excelCollection.getExcelTemplatesByEntityId(f.entityId, PLAT)
                .stream().map(ExcelTemplateVO::getTemplateId).collect(java.util.stream.Collectors.toList()));
        // select all with a filter that cannot be built deletes nothing
        ListDeleteModelDTO selectAll = new ListDeleteModelDTO();
        selectAll.setSelectAll(true);
        selectAll.setFilterModel(filter("template_id", 20, templateId));
        // Clearing the operation type of the only filter field leaves a filter that cannot be
        // built. The call then returns a non-zero code, and the next line shows the other template
        // still exists.
        selectAll.getFilterModel().getFilterGroupModel().get(0).getFilterFields().get(0).setOperationType(null);
        assertNotEquals(0, excelCollection.deleteExcelTemplate(selectAll, PLAT, TOKEN).getCode());
        assertEquals(1, excelCollection.getCollectionTemplates(query("template_id", otherId)).getObj().size());
        // Delete by keys succeeds for all three, and successList holds the ids as Longs in the
        // given order. The sheet list is empty afterwards, so deleting a template removes its
        // sheets as well.
        ResultEntity<Map> deleted = excelCollection.deleteExcelTemplate(selectKeys("template_id", templateId, otherId, withSheets), PLAT, TOKEN);
        assertEquals(0, deleted.getCode(), deleted.getMsg());
        assertEquals(Arrays.asList(templateId, otherId, withSheets), deleted.getObj().get("successList"));
        assertTrue(excelCollection.getCollectionTemplates(query("template_id", templateId)).getObj().isEmpty());
        assertTrue(excelCollection.getExcelTemplatesByEntityId(f.entityId, PLAT).isEmpty());
        assertTrue(excelCollection.getExcelSheetList(query("template_id", withSheets)).getObj().isEmpty());
    }

    @Test
    void a8_templateSheets() throws Exception {
        Fixture f = fixture(false);
        Fixture child = fixture(false);
        // Relates f as the primary-key entity and child as the foreign-key entity. The relation id
        // only borrows child's unique nanoTime value.
        MetaEntityRelationsDTO relation = new MetaEntityRelationsDTO();
        relation.setRelationId(child.directoryId);
        relation.setPkEntityId(f.entityId);
        relation.setFkEntityId(child.entityId);
        relation.setIsDelete(0);
        entityRelation.addMetadataEntityRelations(relation, DATA, PLAT);
        // Saving sheets from f's directory also adds a sheet for the related child entity, so two
        // sheets are expected.
        Long templateId = templateWithSheets(f);
        List<ExcelSheetVO> sheets = excelCollection.getExcelSheetList(query("template_id", templateId)).getObj();
        // Sorted by sheet order because the list order is not asserted; f's sheet is primary with
        // order 1, and the child's sheet is non-primary with order 2.
        sheets.sort(java.util.Comparator.comparing(ExcelSheetVO::getSheetOrder));
        assertEquals(2, sheets.size());
        assertEquals(child.entityId, sheets.get(1).getEntityId());
        assertEquals(Integer.valueOf(0), sheets.get(1).getIsPrimaryTable());
        assertEquals(Integer.valueOf(2), sheets.get(1).getSheetOrder());
        ExcelSheetVO sheet = sheets.get(0);
        assertEquals(f.entityId, sheet.getEntityId());
        assertEquals(f.table, sheet.getEntityTableName());
        assertEquals(Long.valueOf(1), sheet.getDatasourceId());
        assertEquals(Integer.valueOf(1), sheet.getIsPrimaryTable());
        assertEquals(Integer.valueOf(1), sheet.getSheetOrder());
        assertEquals(PLAT, sheet.getPlatCode());
        // Data source 1 is used by these sheets, so the check is true; a data source id of -5 is
        // used by none.
        assertTrue(excelCollection.checkDataSourceApplyExcelSheets(1L).getObj());
        assertFalse(excelCollection.checkDataSourceApplyExcelSheets(-5L).getObj());
        // saving again replaces the sheets
        assertTrue(excelCollection.saveExcelSheets(sheets(templateId, child), PLAT, DATA).getObj());
        sheets = excelCollection.getExcelSheetList(query("template_id", templateId)).getObj();
        assertEquals(1, sheets.size());
        assertEquals(child.entityId, sheets.get(0).getEntityId());
        assertTrue(excelCollection.deleteExcelSheets(Collections.singletonList(sheets.get(0).getSheetId()), PLAT).getObj());
        assertTrue(excelCollection.getExcelSheetList(query("template_id", templateId)).getObj().isEmpty());
        excelCollection.deleteExcelTemplate(selectKeys("template_id", templateId), PLAT, TOKEN);
    }

    @Test
    void a9_templateValidation() throws Exception {
        Fixture f = fixture(false);
        Long templateId = templateWithSheets(f);
        // The fixture was built without a table, so the check fails with DB_NOT_EXIST_TABLE, and
        // its message names both the table and the dc_business database.
        ResultEntity<String> missingTable = excelCollection.checkTemplate(templateId, PLAT, TOKEN, null, false, DATA);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_EXCEL_DB_NOT_EXIST_TABLE.getCode(), missingTable.getCode());
        assertTrue(missingTable.getMsg().contains(f.table) && missingTable.getMsg().contains("dc_business"), missingTable.getMsg());
        TABLES.add(f.table);
        // A table with only the three field columns is enough for the check to pass and return
        // "ok", both by template id and by directory id.
        businessSql("create table " + f.table + " (name varchar(50), code varchar(20), gender varchar(10))");
        ResultEntity<String> checked = excelCollection.checkTemplate(templateId, PLAT, TOKEN, null, false, DATA);
        assertEquals(0, checked.getCode(), checked.getMsg());
        assertEquals("ok", checked.getObj());
        checked = excelCollection.checkTemplateByDirectoryId(f.directoryId, PLAT, TOKEN, DATA);
        assertEquals(0, checked.getCode(), checked.getMsg());
        assertEquals(StatusCodeEnum.DATA_RESOURCE_EXCEL_CHECK_TEMPLATE_EXIST.getCode(),
                excelCollection.checkTemplate(-1L, PLAT, TOKEN, null, false, DATA).getCode());
        // A template with no sheets fails with SET_TEMPLATE_CONFIG_WARN rather than passing.
        Long empty = addTemplate("空模板" + f.directoryId, DCConst.ImportType.COVER);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_EXCEL_SET_TEMPLATE_CONFIG_WARN.getCode(),
                excelCollection.checkTemplate(empty, PLAT, TOKEN, null, false, DATA).getCode());
        // the sheet's table was deleted after the template was made
        dataStandardClient.deleteEntityById(f.entityId, DATA, PLAT, TOKEN);
        // After the entity is deleted, the sheet still refers to it, and the check reports
        // TEMPLATE_CHECK_TABLE_NOT_EXIST_WARN.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_CHECK_TABLE_NOT_EXIST_WARN.getCode(),
                excelCollection.checkTemplate(templateId, PLAT, TOKEN, null, false, DATA).getCode());
        excelCollection.deleteExcelTemplate(selectKeys("template_id", templateId, empty), PLAT, TOKEN);
    }

    @Test
    void a10_templateDownload() throws Exception {
        Fixture f = fixture(true);
        Long templateId = templateWithSheets(f);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The download writes the workbook into the response and returns null on success.
        assertNull(excelCollection.downLoadExcelTemplate(response, templateId, PLAT, TOKEN, null, false, DATA));
        assertTrue(response.getHeader("Content-Disposition").contains(".xlsx"));
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            // The sheet is named after the entity and its header is the three field names.
            Sheet sheet = workbook.getSheet(f.entityName);
            assertNotNull(sheet);
            assertEquals(FIELDS, new HashSet<>(headerOf(sheet)));
            // Exactly one data validation is expected: the explicit list for the gender field's
            // code table, which contains "男" and "女".
            assertEquals(1, sheet.getDataValidations().size());
            assertTrue(Arrays.asList(sheet.getDataValidations().get(0).getValidationConstraint().getExplicitListValues())
                    .containsAll(Arrays.asList("男", "女")));
        }
        response = new MockHttpServletResponse();
        // Downloading by directory id builds the same sheet for the directory's entity.
        assertNull(excelCollection.downLoadExcelTemplateByDirectoryId(response, f.directoryId, PLAT, TOKEN, DATA));
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            assertEquals(FIELDS, new HashSet<>(headerOf(workbook.getSheet(f.entityName))));
        }
        excelCollection.deleteExcelTemplate(selectKeys("template_id", templateId), PLAT, TOKEN);
    }

    @Test
    void a11_a12_importAndRecords() throws Exception {
        Fixture f = fixture(true);
        Long templateId = templateWithSheets(f);
        String[] header = {"姓名", "编码", "性别"};
        // rows 3 and 6 have no key (parse failures), rows 4 and 7 a key longer than its data item allows (validation
        // failures); rows 1 and 2 share the key (COVER: insert, then update)
        ResultEntity<ExcelDetailsVO> imported = excelImport.importExcel(null, xlsx(f.entityName, header,
                new String[]{"张三", "001", "男"}, new String[]{"张三丰", "001", "女"}, new String[]{"李四", null, "男"},
                new String[]{"王五", "0123456789012345678901234", "男"}, new String[]{"钱七", "005", "男"}, new String[]{"孙八", null, "女"},
                new String[]{"周九", "0123456789012345678901239", "女"}), templateId, PLAT, TOKEN, false, null, DATA);
        assertEquals(0, imported.getCode(), imported.getMsg());
        ExcelDetailsVO details = imported.getObj();
        assertEquals(Integer.valueOf(3), details.getNumberOfSuccessful(), details.getDetails());
        assertEquals(Integer.valueOf(4), details.getNumberOfFailures(), details.getDetails());
        // Rows 1 and 2 share key "001", so the table holds 2 rows. Ordered by code, "001" comes
        // before "005", so row 0 is key 001 carrying the second row's name and gender code "2".
        // lzdc_sys_interface_id holds the template id.
        List<Map<String, Object>> rows = businessRows("select name, code, gender, lzdc_sys_is_delete, lzdc_sys_interface_id from " + f.table + " order by code");
        assertEquals(2, rows.size(), rows.toString());
        assertEquals("张三丰", rows.get(0).get("name"));
        assertEquals("2", rows.get(0).get("gender"));
        assertEquals(String.valueOf(templateId), rows.get(0).get("lzdc_sys_interface_id"));
        assertNotNull(details.getFileId(), "the error workbook is uploaded");
        // the error workbook: each failed row once, packed after the header, its comment on its key
        try (Workbook errors = uploaded(details.getFileId())) {
            Sheet sheet = errors.getSheet(f.entityName);
            // lastRowNum 4 means the header plus four failed rows with no gaps. The expected order
            // lists the two parse failures (rows 3 and 6) before the two validation failures (rows
            // 4 and 7).
            assertEquals(4, sheet.getLastRowNum());
            int name = headerOf(sheet).indexOf("姓名");
            int code = headerOf(sheet).indexOf("编码");
            List<String> failed = new ArrayList<>();
            for (int r = 1; r <= 4; r++) {
                failed.add(sheet.getRow(r).getCell(name).getStringCellValue());
                assertNotNull(sheet.getRow(r).getCell(code).getCellComment(), "row " + r);
            }
            assertEquals(Arrays.asList("李四", "孙八", "王五", "周九"), failed);
        }

        // A12: the record, its log and its deletion
        List<ExcelDetailsVO> records = excelCollection.getExcelDetailList(query("template_id", templateId)).getObj();
        assertEquals(1, records.size());
        assertEquals(details.getRecordId(), records.get(0).getRecordId());
        MockHttpServletResponse log = new MockHttpServletResponse();
        ResultEntity<String> downloaded = excelCollection.downLoadDetails(log, details.getRecordId(), PLAT, TOKEN);
        assertEquals(0, downloaded.getCode(), downloaded.getMsg());
        // The downloaded log is read as text in the platform charset and must mention at least one
        // field name.
        String text = new String(log.getContentAsByteArray());
        assertTrue(text.contains("编码") || text.contains("性别"), text);
        assertTrue(excelCollection.deleteExcelDetails(selectKeys("record_id", details.getRecordId()), PLAT).getObj());
        assertTrue(excelCollection.getExcelDetailList(query("template_id", templateId)).getObj().isEmpty());

        // by directory: rows whose key exists already are skipped, new ones are added
        ResultEntity<?> byDirectory = excelCollection.importExcelByDirectoryId(null, xlsx(f.entityName, header,
                new String[]{"赵六", "004", "女"}), f.directoryId, PLAT, TOKEN, DATA);
        assertEquals(0, byDirectory.getCode(), byDirectory.getMsg());
        Map<?, ?> result = (Map<?, ?>) byDirectory.getObj();
        assertEquals(Boolean.TRUE, result.get("isSuccess"), result.toString());
        assertEquals(1, result.get("dataCount"));
        assertEquals(3, businessRows("select code from " + f.table).size());

        // a workbook without the template's sheet imports nothing
        ResultEntity<ExcelDetailsVO> wrongSheet = excelImport.importExcel(null, xlsx("其他", header, new String[]{"x", "009", "男"}),
                templateId, PLAT, TOKEN, false, null, DATA);
        assertEquals(0, wrongSheet.getCode(), wrongSheet.getMsg());
        assertEquals(Integer.valueOf(0), wrongSheet.getObj().getNumberOfSuccessful());
        assertEquals(3, businessRows("select code from " + f.table).size());

        // a key ending in a backslash: the second row updates the first
        ResultEntity<ExcelDetailsVO> slash = excelImport.importExcel(null, xlsx(f.entityName, header,
                new String[]{"甲", "9\\", "男"}, new String[]{"乙", "9\\", "女"}), templateId, PLAT, TOKEN, false, null, DATA);
        assertEquals(0, slash.getCode(), slash.getMsg());
        List<Map<String, Object>> slashRows = businessRows("select name from " + f.table + " where code = '9\\\\'");
        assertEquals(1, slashRows.size(), slashRows.toString());
        assertEquals("乙", slashRows.get(0).get("name"));
        excelCollection.deleteExcelTemplate(selectKeys("template_id", templateId), PLAT, TOKEN);
    }

    @Test
    void a13_exportDirectoryData() throws Exception {
        Fixture f = fixture(true);
        // Rows go straight into the table with dbids and delete flag 0, so the export reads data
        // the import never touched.
        businessSql("insert into " + f.table + " (name, code, gender, lzdc_sys_dbid, lzdc_sys_is_delete) values"
                + " ('甲', 'a1', '1', 'k1', 0), ('乙', 'a2', '2', 'k2', 0)");
        DataBrowseQueryDTO query = new DataBrowseQueryDTO();
        query.setDirectoryId(f.directoryId);
        MockHttpServletResponse response = new MockHttpServletResponse();
        ResultEntity<String> exported = excelCollection.exportToExcelByDirId(query, response, f.directoryId, PLAT, TOKEN, null, DATA);
        // A successful export writes the workbook into the response and returns null; on failure
        // the message is shown.
        assertNull(exported, exported == null ? null : exported.getMsg());
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            Sheet sheet = workbook.getSheet(f.entityName);
            List<String> header = headerOf(sheet);
            // The first three header cells are the fields, and lastRowNum 2 means two data rows;
            // their order is not asserted.
            assertEquals(FIELDS, new HashSet<>(header.subList(0, 3)));
            assertEquals(2, sheet.getLastRowNum());
            int name = header.indexOf("姓名");
            List<String> names = Arrays.asList(sheet.getRow(1).getCell(name).getStringCellValue(), sheet.getRow(2).getCell(name).getStringCellValue());
            assertTrue(names.containsAll(Arrays.asList("甲", "乙")), names.toString());
        }
    }

    @Test
    void a14_resAndDataExcelFacade() throws Exception {
        Fixture f = fixture(true);
        // The ForData calls take no category argument. The APPEND template here has sheets saved
        // through the facade rather than through excelCollection directly.
        Long templateId = addTemplate("门面" + f.directoryId, DCConst.ImportType.APPEND);
        assertTrue(resAndDataExcelCollection.saveExcelSheetsForData(sheets(templateId, f), PLAT).getObj());
        assertEquals(1, excelCollection.getExcelSheetList(query("template_id", templateId)).getObj().size());
        assertEquals("ok", resAndDataExcelCollection.checkTemplateForData(templateId, PLAT, TOKEN, null, false).getObj());
        assertEquals("ok", resAndDataExcelCollection.checkTemplateByDirectoryIdForData(f.directoryId, PLAT, TOKEN).getObj());
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertNull(resAndDataExcelCollection.downLoadExcelTemplateByDirectoryIdForData(response, f.directoryId, PLAT, TOKEN));
        assertTrue(response.getContentAsByteArray().length > 0);
        // The facade imports into the fixture table by directory, and the export afterwards holds
        // just that one row (lastRowNum 1).
        ResultEntity<?> imported = resAndDataExcelCollection.importExcelByDirectoryIdForData(null, xlsx(f.entityName,
                new String[]{"姓名", "编码", "性别"}, new String[]{"甲", "f1", "男"}), f.directoryId, PLAT, TOKEN);
        assertEquals(0, imported.getCode(), imported.getMsg());
        assertEquals(1, businessRows("select code from " + f.table + " where code = 'f1'").size());
        response = new MockHttpServletResponse();
        DataBrowseQueryDTO query = new DataBrowseQueryDTO();
        query.setDirectoryId(f.directoryId);
        assertNull(resAndDataExcelCollection.exportToExcelByDirectoryIdForData(query, response, f.directoryId, PLAT, TOKEN));
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            assertEquals(1, workbook.getSheet(f.entityName).getLastRowNum());
        }
        excelCollection.deleteExcelTemplate(selectKeys("template_id", templateId), PLAT, TOKEN);
    }

    @Test
    void a14_resAndDataManuelFacade() throws Exception {
        Fixture f = fixture(true);
        // Two rows with dbids 101 and 102; the editing details and the delete below address rows
        // by this dbid.
        businessSql("insert into " + f.table + " (name, code, gender, lzdc_sys_dbid, lzdc_sys_is_delete) values"
                + " ('甲', 'm1', '1', '101', 0), ('乙', 'm2', '2', '102', 0)");
        // The fixture entity has no child table or file table, so the check returns FALSE.
        assertEquals(Boolean.FALSE, resAndDataManuelCollection.checkIsHaveChildTableOrHaveFileTableForData(f.entityId, PLAT, TOKEN).getObj());
        ResultEntity<FillInTheDataVO> form = resAndDataManuelCollection.selectFillInTheDataByDirectoryIdForData(f.directoryId, TOKEN, false, PLAT, PLAT);
        assertEquals(0, form.getCode(), form.getMsg());
        assertEquals(f.entityId, form.getObj().getEntityId());
        assertEquals(f.table, form.getObj().getEntityTableName());
        GetDataEditingDetailsDTO details = new GetDataEditingDetailsDTO();
        details.setDirectoryId(f.directoryId);
        details.setId("101");
        details.setDirPlatCode(PLAT);
        details.setTokenId(TOKEN);
        // The facade fills dataResourceCategory into the DTO passed in, so the caller's DTO is
        // changed by the call.
        ResultEntity<FillInTheDataVO> editing = resAndDataManuelCollection.getDataEditingDetailsForData(details, PLAT);
        assertEquals(0, editing.getCode(), editing.getMsg());
        assertEquals(DATA, details.getDataResourceCategory());
        assertEquals(f.entityId, editing.getObj().getEntityId());

        DeleteDataEditingDTO delete = new DeleteDataEditingDTO();
        delete.setEntityId(f.entityId);
        delete.setPlatCode(PLAT);
        delete.setTokenId(TOKEN);
        // Deleting by dbid 101 leaves the row in the table with a non-zero delete flag, so only m2
        // still has lzdc_sys_is_delete = 0.
        delete.setListDeleteModelDTO(selectKeys("lzdc_sys_dbid", 101L));
        ResultEntity<Map> deleted = resAndDataManuelCollection.deleteDataEditingForData(delete);
        assertEquals(0, deleted.getCode(), deleted.getMsg());
        assertEquals(Collections.singletonList("m2"), businessRows("select code from " + f.table + " where lzdc_sys_is_delete = 0")
                .stream().map(r -> r.get("code")).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * Sets only the id, column, code table and level config that the range check reads. A null
     * config means a single-level code table, as for gender.
     */
    private static MetadataEntityInfoItemPO codeField(long id, String column, long codeTable, String configs) {
        MetadataEntityInfoItemPO item = new MetadataEntityInfoItemPO();
        item.setInfoItemId(id);
        item.setDataItemName(column);
        item.setDataRange(codeTable);
        item.setData_range_config(configs);
        return item;
    }

    @Test
    void a15_codeTableChecks() throws Exception {
        MetadataEntityInfoItemPO gender = codeField(1, "gender", 4001, null);
        Map<String, Object> row = new HashMap<>();
        // The row key is upper case while the column is "gender"; the check still finds the value,
        // and the returned map is keyed by the lower-case column, with the code "2" in place of
        // the text.
        row.put("GENDER", "女");
        ResultEntity<?> checked = CollectionToolHelper.checkMetadataEntityDataRange(Collections.singletonList(gender), row, "人员", PLAT, TOKEN, true);
        assertEquals(0, checked.getCode(), checked.getMsg());
        assertEquals("2", ((Map<?, ?>) checked.getObj()).get("gender"));
        // a value given as an array of selections is joined as a list is
        row.put("GENDER", new Object[]{new String[]{"女"}});
        checked = CollectionToolHelper.checkMetadataEntityDataRange(Collections.singletonList(gender), row, "人员", PLAT, TOKEN, true);
        assertEquals("2", ((Map<?, ?>) checked.getObj()).get("gender"));
        // A value missing from the code table still returns success but leaves the field out of
        // the result map. An empty string is refused with
        // VALUE_DOES_NOT_MATCH_VALUE_DOMAIN_CONFIGURATION.
        row.put("GENDER", "未知");
        checked = CollectionToolHelper.checkMetadataEntityDataRange(Collections.singletonList(gender), row, "人员", PLAT, TOKEN, true);
        assertFalse(((Map<?, ?>) checked.getObj()).containsKey("gender"));
        row.put("GENDER", "");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_VALUE_DOES_NOT_MATCH_VALUE_DOMAIN_CONFIGURATION.getCode(),
                CollectionToolHelper.checkMetadataEntityDataRange(Collections.singletonList(gender), row, "人员", PLAT, TOKEN, true).getCode());
        // Code table 4001 has two items, matching the two list values seen in a10.
        assertEquals(2, CollectionToolHelper.getCommonCodeItems(4001L, PLAT, TOKEN).size());

        // levels: province and city both selected, the value is matched level by level and the code values joined
        MetadataEntityInfoItemPO region = codeField(2, "region", 4002,
                "[{\"level\":1,\"selected\":true},{\"level\":2,\"selected\":true}]");
        row.clear();
        row.put("region", "四川省成都市");
        checked = CollectionToolHelper.checkMetadataEntityDataRange(Collections.singletonList(region), row, "人员", PLAT, TOKEN, true);
        assertEquals(0, checked.getCode(), checked.getMsg());
        // Both level codes are concatenated in level order: "510000" followed by "510100" gives
        // "510000510100". A level-2 name that does not belong to the given level-1 name is
        // refused.
        assertEquals("510000510100", ((Map<?, ?>) checked.getObj()).get("region"));
        row.put("region", "四川省北京市市辖区");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_VALUE_DOES_NOT_MATCH_VALUE_DOMAIN_CONFIGURATION.getCode(),
                CollectionToolHelper.checkMetadataEntityDataRange(Collections.singletonList(region), row, "人员", PLAT, TOKEN, true).getCode());
        // the city level only, its province taken from the linked field: a city of another province is refused
        MetadataEntityInfoItemPO province = codeField(3, "province", 4002, null);
        // linkFieldId 3 points at the province field's infoItemId of 3. The city is matched under
        // the province found in that field, and both fields get their own codes in the result.
        MetadataEntityInfoItemPO city = codeField(4, "city", 4002,
                "[{\"level\":1,\"selected\":false,\"linkFieldId\":3},{\"level\":2,\"selected\":true}]");
        row.clear();
        row.put("province", "四川省");
        row.put("city", "绵阳市");
        checked = CollectionToolHelper.checkMetadataEntityDataRange(Arrays.asList(province, city), row, "人员", PLAT, TOKEN, true);
        assertEquals(0, checked.getCode(), checked.getMsg());
        assertEquals("510700", ((Map<?, ?>) checked.getObj()).get("city"));
        assertEquals("510000", ((Map<?, ?>) checked.getObj()).get("province"));
        row.put("city", "北京市市辖区");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_VALUE_DOES_NOT_MATCH_VALUE_DOMAIN_CONFIGURATION.getCode(),
                CollectionToolHelper.checkMetadataEntityDataRange(Arrays.asList(province, city), row, "人员", PLAT, TOKEN, true).getCode());
    }
}
