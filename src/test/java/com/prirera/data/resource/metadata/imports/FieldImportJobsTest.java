/*
 * Exercises the Excel field import and the template download of IImportField against a table
 * directory made fresh for each run. The xlsx helper builds an in-memory workbook whose first row
 * is always HEADERS and whose later rows are the given string arrays, wrapped as an upload. The
 * test imports two valid rows and reads the stored fields back through MetadataManager. It then
 * imports a sheet that mixes good and bad rows and checks that the field count does not change.
 * Last, it downloads the template into a mock response and parses the response bytes back as a
 * workbook.
 */
package com.prirera.data.resource.metadata.imports;

import static com.prirera.data.resource.metadata.relation.RelationJobsTest.PLAT;
import static com.prirera.data.resource.metadata.relation.RelationJobsTest.TOKEN;
import static com.prirera.data.resource.metadata.relation.RelationJobsTest.entity;
import static com.prirera.data.resource.metadata.relation.RelationJobsTest.uid;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IImportField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

/** Job I3: fields imported from an xlsx into a table directory; the import template (IImportField). */
public class FieldImportJobsTest extends ServiceTestBase {

    /**
     * The same category goes to the import call and to every lookup, so both address the same
     * stored fields.
     */
    static final Integer DATA = DCConst.DataResourceCategory.DATA;
    /**
     * Column order is what the import reads by, so each data array must follow it: index 3 holds
     * the physical column name and index 4 the type, such as "String(50)".
     */
    static final String[] HEADERS = {"序号", "字段编码", "字段名称", "物理字段名", "数据类型", "业务主键", "必填", "数据元", "值域", "验证规则", "字段说明"};

    /**
     * Resolved anew on each call for the platform PLAT.
     */
    static IImportField importer() {
        return ServiceUtil.getInfoItemManager(PLAT, IImportField.class);
    }

    /** A workbook with one sheet of the given name: the headers, then the rows. */
    static MockMultipartFile xlsx(String sheetName, String[]... rows) throws Exception {
        // Both resources close when the method returns, but only after toByteArray has copied the
        // written workbook into the upload.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = workbook.createSheet(sheetName);
            XSSFRow head = sheet.createRow(0);
            for (int i = 0; i < HEADERS.length; i++) {
                head.createCell(i).setCellValue(HEADERS[i]);
            }
            // Data row r lands on sheet row r + 1, so the headers keep row 0; the first array
            // becomes row 1. A shorter array simply leaves its trailing cells absent.
            for (int r = 0; r < rows.length; r++) {
                XSSFRow row = sheet.createRow(r + 1);
                for (int i = 0; i < rows[r].length; i++) {
                    row.createCell(i).setCellValue(rows[r][i]);
                }
            }
            workbook.write(out);
            // The part is named "file" with an .xlsx filename and no content type.
            return new MockMultipartFile("file", "fields.xlsx", null, out.toByteArray());
        }
    }

    @Test
    void i3_importFieldsFromExcel() throws Exception {
        // A unique suffix keeps field codes and table names apart from earlier runs that used the
        // same database.
        String u = uid();
        MetadataEntityVO e = entity("xi" + u);
        // The sheet name equals the directory name given to entity(), and the template section
        // below expects a sheet of that name.
        String table = "xi" + u;
        // The type cell "String(50)" is expected to split into the data type String and a length
        // of 50, as the assertions below check.
        ResultEntity r = importer().importInfoItemByExcel(new MockHttpServletResponse(),
                xlsx(table, new String[]{"1", "xm" + u, "姓名", "xm", "String(50)", "否", "是"},
                        new String[]{"2", "nl" + u, "年龄", "nl", "Int", "否", "否"}),
                e.getDirectoryId(), 1, DATA, PLAT, TOKEN);
        assertEquals(0, r.getCode(), r.getMsg());
        // The payload is an untyped map, read here by the keys isSuccess, needImportCount and
        // errorRowCount.
        Map result = (Map) r.getObj();
        assertEquals(Boolean.TRUE, result.get("isSuccess"), String.valueOf(result));
        assertEquals(2, result.get("needImportCount"));
        List<MetadataEntityInfoItemPO> fields = MetadataManager.getEntityInfoItemsByEntityId(e.getEntityId(), DATA, PLAT, TOKEN);
        // The field is found by its physical name "xm", not by its suffixed code.
        MetadataEntityInfoItemPO xm = fields.stream().filter(f -> "xm".equals(f.getDataItemName())).findFirst().get();
        assertEquals("姓名", xm.getInfoItemName());
        assertEquals("String", xm.getDataType());
        assertEquals(50, xm.getDataLength());
        assertEquals(2, fields.size());

        // a sheet with a bad row imports nothing: unknown type, and a name already taken
        r = importer().importInfoItemByExcel(new MockHttpServletResponse(),
                xlsx(table, new String[]{"3", "bz" + u, "备注", "bz", "String(20)", "否", "否"},
                        new String[]{"4", "qt" + u, "其他", "qt", "Foo", "否", "否"},
                        new String[]{"5", "xm2" + u, "姓名", "xm2", "String(10)", "否", "否"}),
                e.getDirectoryId(), 1, DATA, PLAT, TOKEN);
        // The second and third rows are the bad ones (an unknown type "Foo", and a field name
        // already used by row 1 of the first import). The first row is valid on its own.
        result = (Map) r.getObj();
        assertEquals(Boolean.FALSE, result.get("isSuccess"), String.valueOf(result));
        // Two rows are flagged, yet the count check on the next line shows the valid row was not
        // stored either.
        assertEquals(2, result.get("errorRowCount"), String.valueOf(result));
        assertEquals(2, MetadataManager.getEntityInfoItemsByEntityId(e.getEntityId(), DATA, PLAT, TOKEN).size());

        // the template: one sheet per table directory, named after it
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A null result means success; the workbook itself is written to the response body. The
        // upload here is only a one-cell sheet.
        ResultEntity<String> failed = importer().downLoadExcelTemplate(response, xlsx("模板", new String[]{""}), e.getDirectoryId(), 1, DATA, PLAT, TOKEN);
        // The message supplier runs only when the assertion fails, which is exactly when failed is
        // non-null.
        assertNull(failed, () -> failed.getMsg());
        try (XSSFWorkbook template = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            assertNotNull(template.getSheet(table));
            // Cell 3 of the header row must carry the same text as HEADERS[3].
            assertEquals("物理字段名", template.getSheet(table).getRow(0).getCell(3).getStringCellValue());
        }
    }
}
