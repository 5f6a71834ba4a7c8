/*
 * Checks three ways that field definitions reach a file table. Each check reads the rows the field
 * DAO returns and, where a physical table exists, the business database itself. c17 adds fields,
 * pushes them to a new physical table with syncAll, then pulls back a column that was added by
 * SQL. c18 copies selected columns of another database table. c19 reads fields from an in-memory
 * workbook built by workbook and fetches the template. c17 and c18 drop their tables in finally
 * blocks, so a failing assertion still cleans up.
 */
package com.prirera.data.resource.file;

import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.file.FromDbSyncFileFieldDTO;
import com.prirera.data.resource.entity.dto.file.ImportFileInfoFieldToEntityParamDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.service.file.IFileInfoFieldSync;
import com.prirera.data.resource.service.file.IImportFileInfoField;
import com.prirera.data.resource.service.file.impl.FileInfoFieldManager;
import com.prirera.framework.entity.entity.ResultEntity;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * C17-C19: field definitions pushed to and pulled from the physical table, imported from a table and from Excel.
 */
class FileImportJobsTest extends FileJobsTestBase {

    /**
     * Used after the re-import to read the data item's description back from the data standard
     * service.
     */
    @Autowired
    private DataStandardClient dataStandardClient;

    /**
     * The qualifier picks the named bean of this interface.
     */
    @Autowired
    @Qualifier("manageFileInfoFieldSyncImpl")
    private IFileInfoFieldSync fieldSync;

    @Autowired
    @Qualifier("manageImportFileInfoFieldImpl")
    private IImportFileInfoField excelImport;

    /**
     * Header labels written to row 0 of every generated workbook. The test rows fill the same
     * eleven columns in this order, so the fifth column holds the type, such as String(100), and
     * the seventh holds the required flag.
     */
    private static final String[] HEADERS = {"序号", "字段编码", "字段名称", "物理字段名", "数据类型", "业务主键", "必填", "数据元", "值域", "验证规则", "字段说明"};

    @Test
    void c17_syncFieldsWithPhysicalTable() throws Exception {
        // The table has a data source but no physical table yet; the first successful sync must
        // create it.
        FileInfoTablePO table = createTable(unique("c_sync_"), MARIADB, null);
        try {
            // The key flag 0 also leaves title optional, because addField copies that flag into
            // isRequired.
            addField(table.getFileTableId(), "title", "标题", "String", 80, 0);
            // without a business key nothing is created
            assertNotEquals(0, syncAll(table.getFileTableId()).getCode());
            // SHOW TABLES LIKE returns no row, which shows that the rejected sync created no table
            // at all.
            assertTrue(query("show tables like '" + table.getFileTableName() + "'").isEmpty());

            // The flag 1 makes "code" the business key, which the second sync needs.
            addField(table.getFileTableId(), "code", "编码", "String", 40, 1);
            ResultEntity<Object> synced = syncAll(table.getFileTableId());
            assertEquals(0, synced.getCode(), synced.getMsg());
            // Reads information_schema directly; query lower-cases the labels, so the keys below
            // are column_name and character_maximum_length.
            List<Map<String, Object>> columns = query("select column_name, data_type, character_maximum_length from information_schema.columns"
                    + " where table_schema = 'dc_business' and table_name = '" + table.getFileTableName() + "'");
            Map<String, Object> title = columns.stream().filter(c -> "title".equals(c.get("column_name"))).findFirst().get();
            assertEquals(80L, ((Number) title.get("character_maximum_length")).longValue());
            // lzdc_sys_file_path was never added as a field; the sync itself creates this system
            // column, expected with length 4000.
            Map<String, Object> path = columns.stream().filter(c -> "lzdc_sys_file_path".equals(c.get("column_name"))).findFirst().get();
            assertEquals(4000L, ((Number) path.get("character_maximum_length")).longValue());
            // After the sync, every field row is expected to have status 1, system fields
            // included.
            assertTrue(fieldDao().selectFileInfoFieldsByFileTableId(table.getFileTableId()).stream()
                    .allMatch(f -> f.getFieldStatus() == 1));
            assertTrue(fieldDao().selectFileInfoFieldsByFileTableId(table.getFileTableId()).stream()
                    .filter(f -> f.getIsSystem() == 0).allMatch(f -> f.getFieldStatus() == 1));

            // a column added in the database comes back as a field
            execute("alter table " + table.getFileTableName() + " add column amount decimal(12,2) null comment '金额'");
            // The request names the table and the data source whose live columns are read back.
            FromDbSyncFileFieldDTO fromDb = new FromDbSyncFileFieldDTO();
            fromDb.setFileTableId(table.getFileTableId());
            fromDb.setDataSourceId(MARIADB);
            fromDb.setUserId(1L);
            fromDb.setOrganizationId(1L);
            // The pull turns the new column into a field: decimal(12,2) is expected as type
            // Numeric, length 12, scale 2.
            ResultEntity<?> pulled = ((FileInfoFieldManager) fields()).fromDbSyncFileField(fromDb, PLAT, TOKEN);
            assertEquals(0, pulled.getCode(), pulled.getMsg());
            FileInfoFieldPO amount = field(table.getFileTableId(), "amount");
            assertEquals("Numeric", amount.getFieldType());
            assertEquals(12, amount.getFieldLength());
            assertEquals(2, amount.getFieldScale());
        } finally {
            dropTable(table.getFileTableName());
        }
    }

    @Test
    void c18_importColumnsOfExistingTable() throws Exception {
        // The target already has a physical table and the business key "code".
        FileInfoTablePO table = createSyncedTable(unique("c_imp_"));
        String source = unique("c_orders_");
        // Three source columns but only two are selected below, so note checks that unselected
        // columns are skipped.
        execute("create table " + source + " (order_no bigint primary key, amount decimal(18,2) comment '金额', note varchar(30))");
        try {
            ImportFileInfoFieldToEntityParamDTO dto = new ImportFileInfoFieldToEntityParamDTO();
            dto.setEntityId(table.getFileTableId());
            dto.setDataSourceId(MARIADB);
            dto.setTableName(source);
            dto.setPlatCode(PLAT);
            dto.setTokenId(TOKEN);
            // Keys are the source column names to import; LinkedHashMap keeps them in insertion
            // order.
            Map<String, Integer> columns = new LinkedHashMap<>();
            columns.put("order_no", 1);
            columns.put("amount", 1);
            dto.setImportFieldList(columns);
            ResultEntity<String> imported = fieldSync.importFileInfoFieldToFileTable(dto, TOKEN);
            assertEquals(0, imported.getCode(), imported.getMsg());
            // The column comment becomes the field's Chinese name and a data item is attached;
            // bigint order_no maps to Long.
            FileInfoFieldPO amount = field(table.getFileTableId(), "amount");
            assertEquals("Numeric", amount.getFieldType());
            assertEquals("金额", amount.getFieldCnName());
            assertNotNull(amount.getDataItemId());
            assertEquals("Long", field(table.getFileTableId(), "order_no").getFieldType());
            assertNull(field(table.getFileTableId(), "note"));

            // importing again updates the field's own data item
            execute("alter table " + source + " modify amount decimal(18,2) comment '总额'");
            // The second import finds the existing amount field, so its data item id must stay the
            // same and the item's description must now hold the new comment.
            assertEquals(0, fieldSync.importFileInfoFieldToFileTable(dto, TOKEN).getCode());
            assertEquals(amount.getDataItemId(), field(table.getFileTableId(), "amount").getDataItemId());
            assertEquals("总额", dataStandardClient.getMetadataEntityDataItemById(amount.getDataItemId(), PLAT, TOKEN).getObj().getDescription());

            // a source table that does not exist
            dto.setTableName(unique("c_none_"));
            // The same request is reused with only the table name changed, and a non-zero code is
            // expected.
            assertNotEquals(0, fieldSync.importFileInfoFieldToFileTable(dto, TOKEN).getCode());
        } finally {
            dropTable(source);
            dropTable(table.getFileTableName());
        }
    }

    /**
     * Builds an .xlsx in memory: HEADERS go in row 0 and rows[r] goes in row r+1, every cell as a
     * string. Called with no rows, it gives a header-only sheet, which c19 uploads as the
     * template.
     */
    private static byte[] workbook(String sheetName, String[]... rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(sheetName);
            Row header = sheet.createRow(0);
            for (int i = 0; i < HEADERS.length; i++) {
                header.createCell(i).setCellValue(HEADERS[i]);
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < rows[r].length; i++) {
                    row.createCell(i).setCellValue(rows[r][i]);
                }
            }
            workbook.write(out);
            // The bytes are taken after write and before the resources close, so they hold the
            // complete file.
            return out.toByteArray();
        }
    }

    @Test
    void c19_importFieldsFromExcelAndTemplate() throws Exception {
        // No data source is given; the Excel import is checked on field definitions only.
        FileInfoTablePO table = createTable(unique("c_xls_"), null, null);
        String code = unique("XC");
        // The sheet is named after the table's Chinese name. Both rows derive their codes from
        // code, so the later bad sheet can repeat one.
        byte[] good = workbook(table.getFileTableCnName(),
                new String[]{"1", code, "标题", "title", "String(100)", "否", "是", "", "", "", "标题说明"},
                new String[]{"2", code + "b", "页数", "pages", "Int", "否", "否", "", "", "", ""});
        // The result is a map; errorInfo serves as the assertion message, so a failed import shows
        // its row errors.
        Map result = (Map) excelImport.importFileInfoFieldByExcel(new MockHttpServletResponse(),
                new MockMultipartFile("file", "f.xlsx", null, good), table.getFileTableId(), 1, 0, PLAT, TOKEN).getObj();
        assertEquals(true, result.get("isSuccess"), String.valueOf(result.get("errorInfo")));
        assertEquals(2, result.get("needImportCount"));
        FileInfoFieldPO title = field(table.getFileTableId(), "title");
        // String(100) is split into the type and length 100, and the required column's yes becomes
        // isRequired 1.
        assertEquals(100, title.getFieldLength());
        assertEquals(1, title.getIsRequired());
        assertEquals("标题", title.getFieldCnName());
        assertNotNull(title.getDataItemId());
        assertEquals("Int", field(table.getFileTableId(), "pages").getFieldType());

        // a code used before or twice in the sheet and a bad type are reported per row, nothing is imported
        byte[] bad = workbook(table.getFileTableCnName(),
                new String[]{"1", code, "重复编码", "dup_code", "String(10)", "否", "否", "", "", "", ""},
                new String[]{"2", unique("XD"), "坏类型", "bad_type", "Strange", "否", "否", "", "", "", ""},
                new String[]{"3", code + "n", "第一", "first_one", "String(10)", "否", "否", "", "", "", ""},
                new String[]{"4", code + "n", "第二", "second_one", "String(10)", "否", "否", "", "", "", ""});
        // Four rows, three expected error rows; afterwards neither bad_type nor the valid-looking
        // first_one may exist, so the whole sheet is rejected, not just the bad rows.
        result = (Map) excelImport.importFileInfoFieldByExcel(new MockHttpServletResponse(),
                new MockMultipartFile("file", "f.xlsx", null, bad), table.getFileTableId(), 1, 0, PLAT, TOKEN).getObj();
        assertEquals(false, result.get("isSuccess"));
        assertEquals(3, result.get("errorRowCount"), String.valueOf(result.get("errorInfo")));
        assertNull(field(table.getFileTableId(), "bad_type"));
        assertNull(field(table.getFileTableId(), "first_one"));

        // the template comes back with its sheet named after the table
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The header-only upload comes back in the response with its first sheet renamed to the
        // table's Chinese name.
        excelImport.downLoadExcelTemplate(response, new MockMultipartFile("file", "template.xlsx", null, workbook("模板")),
                table.getFileTableId(), 1, 0, PLAT, TOKEN);
        try (XSSFWorkbook template = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            assertEquals(table.getFileTableCnName(), template.getSheetName(0));
        }
        // The same response object is reused; the unknown table id -1 must give a non-zero code.
        assertFalse(excelImport.downLoadExcelTemplate(response, new MockMultipartFile("file", "t.xlsx", null, good),
                -1L, 1, 0, PLAT, TOKEN).getCode() == 0);
    }
}
