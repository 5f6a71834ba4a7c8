/*
 * Integration tests of the manual data collection service against the configured database and FTP
 * server. They cover form templates, the fill-in form of a directory, saving, reading and deleting
 * records with child rows and attachments, temporary uploads, and cascading code values.
 * @BeforeAll creates three physical tables named with a run suffix. metadata() then registers
 * their directories, entities, fields, master-child relation and file table once, and keeps the
 * ids in static fields for later tests. Each test calls the service through manuel() and checks
 * both the returned ResultEntity and the tables themselves through rows() and one(). The GUID test
 * switches the service's key mode by reflection and restores it afterwards, and background
 * deletions are checked by polling.
 */
package com.prirera.data.resource.collectiontool.manuel;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.entity.dto.collectiontool.BindMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.collectiontool.FormTemplateDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.collectiontool.DataFillingInformationItemVO;
import com.prirera.data.resource.entity.vo.collectiontool.FillInTheDataVO;
import com.prirera.data.resource.entity.vo.collectiontool.FormTemplateVO;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.file.IFileInfoField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.prirera.data.resource.entity.dto.collectiontool.ChildDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.DeleteDataEditingDTO;
import com.prirera.data.resource.entity.dto.collectiontool.GetDataEditingDetailsDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertChildTableDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertFileTableDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertTableDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.SaveFillInTheDataDTO;

import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.service.file.config.FileServerConfig;
import com.prirera.data.resource.entity.dto.collectiontool.DataRangeConfigDTO;
import com.prirera.data.resource.entity.dto.collectiontool.GetNextDataRangeValueDTO;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.AddFileInfoTableDTO;
import com.prirera.data.resource.entity.po.collectiontool.TempFilePO;
import com.prirera.data.resource.entity.vo.collectiontool.GetNextDataRangeValueVO;
import com.prirera.data.resource.entity.vo.collectiontool.TempFileVO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.file.impl.CollectionFileInfoTableImpl;
import org.apache.commons.net.ftp.FTPClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.prirera.data.resource.collectiontool.manuel.ManuelFixture.*;
import static org.junit.jupiter.api.Assertions.*;

class ManuelCollectionTest extends ServiceTestBase {

    /**
     * Suffix for every name this class creates, so tables, templates and field codes from one run
     * do not meet those of another; e.g. a nanoTime of 12345678901234 gives 678901234 and the
     * table b_m_678901234.
     */
    static final long N = System.nanoTime() % 1_000_000_000L;
    static final String MASTER = "b_m_" + N;
    static final String CHILD = "b_c_" + N;
    static final String FILES = "b_mf_" + N;

    /**
     * Ids filled by metadata() on its first call and reused by later tests; they are static
     * because JUnit by default builds a new instance for each test method, so instance fields
     * would not survive between tests.
     */
    static Long masterDir;
    static Long childDir;
    static ResAndDataEntityDTO master;
    static ResAndDataEntityDTO child;
    static MetadataEntityInfoItemPO masterCode;
    static MetadataEntityInfoItemPO childFk;
    static Long masterFileTable;

    /**
     * Looks up the manual collection service for platform PC on every call; all service calls in
     * these tests go through it.
     */
    IManuelCollection manuel() {
        return ServiceUtil.getManuelCollectionManager(PC, IManuelCollection.class);
    }

    @BeforeAll
    static void tables() throws Exception {
        // Only the physical tables are made here: SYS_COLUMNS supplies the system columns such as
        // lzdc_sys_dbid and lzdc_sys_is_delete that the service reads and writes, and the business
        // columns follow.
        exec("create table " + MASTER + " (" + SYS_COLUMNS + ", code varchar(50), name varchar(100), gender varchar(20))");
        exec("create table " + CHILD + " (" + SYS_COLUMNS + ", master_code varchar(50), item varchar(100))");
        // The file table starts with FILE_COLUMNS only; metadata() adds its price column once the
        // platform field exists.
        exec("create table " + FILES + " (" + FILE_COLUMNS + ")");
    }

    @AfterAll
    static void drop() throws Exception {
        // "if exists" lets the drops pass when a table was never created.
        exec("drop table if exists " + MASTER);
        exec("drop table if exists " + CHILD);
        exec("drop table if exists " + FILES);
    }

    /** Directories, entities and fields of the two tables, made once (the context must run first). */
    void metadata() throws Exception {
        // A non-null master means the metadata was already registered in this run, so every test
        // may call this method without creating duplicate directories or entities.
        if (master != null) {
            return;
        }
        masterDir = directory(MASTER);
        childDir = directory(CHILD);
        master = entity(masterDir, MASTER);
        child = entity(childDir, CHILD);
        // Arguments are entity, column code, Chinese name, serial number, a flag and a code table
        // id; code is the only master field given true, and the describe test expects it as the
        // master's only natural key.
        masterCode = field(master, "code", "编码", 1, true, null);
        field(master, "name", "名称", 2, false, null);
        // gender is bound to code table 4001, which makes it the field whose split symbol and
        // code-list value the describe and read-back steps check.
        field(master, "gender", "性别", 3, false, 4001L);
        childFk = field(child, "master_code", "主表编码", 1, false, null);
        field(child, "item", "明细", 2, true, null);
        // Links master.code to child.master_code; the tests rely on this relation for the child
        // form under the master and for the save filling master_code from the master row.
        relation(master.getEntityId(), masterCode.getInfoItemId(), child.getEntityId(), childFk.getInfoItemId());
        masterFileTable = fileTable(masterDir, FILES);
        AddFileInfoFieldDTO price = new AddFileInfoFieldDTO();
        price.setFileTableId(masterFileTable);
        price.setFieldName("price");
        price.setFieldCnName("价格");
        // The field code carries the run suffix so repeated runs do not meet an existing code.
        price.setFieldCode("price" + N);
        // Numeric with length 5 and scale 2 matches the decimal(5,2) column added below, so the
        // largest value is 999.99; the save test relies on the database refusing 9999.
        price.setFieldType("Numeric");
        price.setFieldLength(5);
        price.setFieldScale(2);
        price.setIsPrimaryKey(0);
        price.setIsRequired(0);
        price.setIsDesensitization(0);
        price.setTokenId(TOKEN);
        ResultEntity<Boolean> added = ServiceUtil.getFileInfoFieldManager(PC, IFileInfoField.class).addFileInfoField(price, TOKEN);
        assertEquals(0, added.getCode(), added.getMsg());
        // The physical column is added only after the platform accepted the field, so the platform
        // description and the table agree.
        exec("alter table " + FILES + " add price decimal(5,2)");
    }

    /** A file table of the directory (its platform rows and system fields; the physical table is made by the test). */
    Long fileTable(Long dir, String name) {
        // Registers the file table through the autowired implementation and then reads its id back
        // from the directory, so it expects the directory's fileTableId to be this new table.
        AddFileInfoTableDTO add = new AddFileInfoTableDTO();
        add.setFileTableCode(name);
        add.setFileTableName(name);
        add.setFileTableCnName(name + "附件");
        add.setDataCategory(DATA);
        add.setDirectoryId(dir);
        add.setDataSourceId(DATA_SOURCE);
        add.setUserId(1L);
        add.setOrganizationId(1L);
        add.setTokenId(TOKEN);
        assertEquals(0, fileTables.insertFileInfoTable(add, TOKEN).getCode());
        return MetadataManager.selectDirectoryByDirectoryId(dir, PC, DATA).getFileTableId();
    }

    @Test
    void b1_formTemplates() throws Exception {
        // Template names carry the run suffix because an equal name in the same data category
        // counts as taken.
        String name = "模板" + N;
        FormTemplateDTO dto = new FormTemplateDTO();
        dto.setName(name);
        dto.setDataCategory(DATA);
        dto.setDirPlatCode(PC);
        dto.setTokenId(TOKEN);
        // The max-order call returns the order a new template will get: the saved template takes
        // it and the next call returns one more, e.g. 7 before the save, 7 on the template and 8
        // after it.
        Integer nextOrder = manuel().getFormTemplateMaxOrder(TOKEN, DATA).getObj();
        ResultEntity<FormTemplateVO> saved = manuel().saveOrUpdateFormTemplate(dto, PC);
        assertEquals(0, saved.getCode(), saved.getMsg());
        Long id = saved.getObj().getId();
        assertNotNull(id);
        assertEquals(nextOrder, saved.getObj().getOrder());
        assertEquals(nextOrder + 1, manuel().getFormTemplateMaxOrder(TOKEN, DATA).getObj());

        // a second template of the same name is refused; the name check says so
        ResultEntity<FormTemplateVO> again = manuel().saveOrUpdateFormTemplate(dto, PC);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_TEMPLATE_NAME_EXISTS.getCode(), again.getCode());
        FormTemplateDTO check = new FormTemplateDTO();
        check.setName(name);
        check.setDataCategory(DATA);
        assertTrue(manuel().checkFormTemplateName(check).getObj());
        // With the id set, the check ignores the template with that id, so a template may keep its
        // own name on update.
        check.setId(id);
        assertFalse(manuel().checkFormTemplateName(check).getObj());

        // rename keeps the id
        dto.setId(id);
        dto.setName(name + "改");
        dto.setOrder(saved.getObj().getOrder());
        assertEquals(name + "改", manuel().saveOrUpdateFormTemplate(dto, PC).getObj().getName());
        assertEquals(name + "改", manuel().getFormTemplateById(id, PC, TOKEN).getObj().getName());
        // An unknown id yields a result whose object exists but has no id, not a null object.
        assertNull(manuel().getFormTemplateById(-1L, PC, TOKEN).getObj().getId());

        DCQueryModelDTO query = new DCQueryModelDTO();
        // A page index of -1 is passed, and the new template is then searched for in the returned
        // list rather than taken from a fixed position.
        query.setPageIndex(-1);
        List<FormTemplateVO> list = manuel().getFormTemplateList(query, PC).getObj();
        FormTemplateVO listed = list.stream().filter(t -> id.equals(t.getId())).findFirst().orElseThrow(AssertionError::new);
        assertEquals(PC, listed.getDirPlatCode());

        // bind to a directory with a master entity, then clear the binding
        metadata();
        BindMetadataEntityDTO bind = new BindMetadataEntityDTO();
        bind.setId(id);
        bind.setDirectoryId(masterDir);
        bind.setDirPlatCode(PC);
        ResultEntity<Boolean> bound = manuel().bindMetadataEntity(bind, DATA, TOKEN);
        assertEquals(0, bound.getCode(), bound.getMsg());
        assertEquals(masterDir, manuel().getFormTemplateById(id, PC, TOKEN).getObj().getDirectoryId());
        // -5 names no directory, so the bind is refused; a null directory id then clears the
        // binding instead of failing.
        bind.setDirectoryId(-5L);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_NO_EXIST.getCode(), manuel().bindMetadataEntity(bind, DATA, TOKEN).getCode());
        bind.setDirectoryId(null);
        assertEquals(0, manuel().bindMetadataEntity(bind, DATA, TOKEN).getCode());
        assertNull(manuel().getFormTemplateById(id, PC, TOKEN).getObj().getDirectoryId());
        // An unknown template id is refused even when the request carries no directory.
        bind.setId(-1L);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_FORM_TEMPLATE_NO_EXIST.getCode(), manuel().bindMetadataEntity(bind, DATA, TOKEN).getCode());

        ListDeleteModelDTO del = new ListDeleteModelDTO();
        del.setSelectKeys(Collections.singletonList(id));
        ResultEntity<Map> deleted = manuel().delFormTemplateByIds(del, PC, TOKEN);
        assertEquals(0, deleted.getCode(), deleted.getMsg());
        // successList holds the deleted ids as strings, hence id.toString(); the DAO lookup
        // confirms the template no longer loads.
        assertEquals(Collections.singletonList(id.toString()), deleted.getObj().get("successList"));
        assertNull(ServiceUtil.getCollectionToolDao(PC, ICollectionToolDao.class).selectFormTemplateById(id));
    }

    @Test
    void b2_describeForm() throws Exception {
        metadata();
        // The arguments after the directory are the token, a false flag, the directory platform,
        // the data category and the platform; the form is built from the metadata registered
        // above.
        ResultEntity<FillInTheDataVO> result = manuel().selectFillInTheDataByDirectoryId(masterDir, TOKEN, false, PC, DATA, PC);
        assertEquals(0, result.getCode(), result.getMsg());
        FillInTheDataVO vo = result.getObj();
        assertEquals(MASTER, vo.getEntityTableName());
        assertEquals(DATA_SOURCE, vo.getMasterDatasourceId());
        // fields come in descending serial number (the query sorts with sortType 0)
        assertEquals(List.of("gender", "name", "code"), vo.getDataFillingInformationItemVOList().stream()
                .map(DataFillingInformationItemVO::getInfoItemCode).collect(Collectors.toList()));
        // The first item is gender because of the descending order, and this code-table field is
        // expected to report a comma as its split symbol.
        assertEquals(",", vo.getDataFillingInformationItemVOList().get(0).getDataRangeSplitSymbol());
        // the directory has a file table; the master's business key is not among its fields
        assertEquals(DCConst.FALSE, vo.getIsHaveFileInfoTable());
        assertEquals(masterFileTable, vo.getFileTableId());
        assertEquals(List.of("code"), vo.getNaturalKeyList());
        assertEquals(1, vo.getChildMetadataEntityList().size());
        assertEquals(CHILD, vo.getChildMetadataEntityList().get(0).getTableName());
        // the child's form leaves out the field that refers to the master
        assertEquals(List.of("item"), manuel().getChildDetail(master.getEntityId(), child.getEntityId(), TOKEN, PC, DATA).getObj()
                .getChildInformationItemList().stream().map(DataFillingInformationItemVO::getInfoItemCode).collect(Collectors.toList()));
        // the file table has only system fields: no file fields to fill in
        assertTrue(manuel().selectUploadFile(masterDir, TOKEN, PC, DATA).getObj().isEmpty());
        // by template: a template bound to a child table is refused, one bound to the master is described
        FormTemplateDTO template = new FormTemplateDTO();
        template.setName("子表模板" + N);
        template.setDataCategory(DATA);
        template.setDirPlatCode(PC);
        template.setDirectoryId(childDir);
        template.setTokenId(TOKEN);
        // This template is bound to the child directory when it is created, so describing the form
        // by template is refused with the child-table code.
        Long templateId = manuel().saveOrUpdateFormTemplate(template, PC).getObj().getId();
        assertEquals(StatusCodeEnum.DATA_RESOURCE_THE_BOUND_TABLE_SET_CHILD_TABLE.getCode(), manuel().selectFillInTheData(templateId, TOKEN, PC).getCode());
        BindMetadataEntityDTO bind = new BindMetadataEntityDTO();
        bind.setId(templateId);
        bind.setDirectoryId(masterDir);
        bind.setDirPlatCode(PC);
        // Rebinding the same template to the master directory makes it describable.
        assertEquals(0, manuel().bindMetadataEntity(bind, DATA, TOKEN).getCode());
        assertEquals(MASTER, manuel().selectFillInTheData(templateId, TOKEN, PC).getObj().getEntityTableName());
        // The master has both a child table and a file table and the child has neither, giving
        // true and false.
        assertTrue(manuel().checkIsHaveChildTableOrHaveFileTable(master.getEntityId(), PC, DATA, TOKEN).getObj());
        assertFalse(manuel().checkIsHaveChildTableOrHaveFileTable(child.getEntityId(), PC, DATA, TOKEN).getObj());
    }

    /**
     * Builds one save request for the master directory: a master row with code, name and gender 1,
     * and one child table with a row per given item. isAdd true is the append mode and false the
     * cover mode, as the calls below use them. Every list and map is a mutable copy because
     * callers add codes, trim keys and replace rows, and List.of or Map.of alone would throw on
     * those changes. Child rows carry only item; master_code is listed as a field, but its value
     * is left to the save, which fills it from the master, as the tests assert.
     */
    SaveFillInTheDataDTO fill(boolean isAdd, String code, String name, String... items) {
        InsertTableDataDTO masterTable = new InsertTableDataDTO();
        masterTable.setEntityId(master.getEntityId());
        masterTable.setDataSourceId(DATA_SOURCE);
        masterTable.setTableName(MASTER);
        Map<String, Object> row = new HashMap<>();
        row.put("code", code);
        row.put("name", name);
        row.put("gender", "1");
        masterTable.setTableDataList(new ArrayList<>(List.of(row)));
        masterTable.setInfoItemCodeList(new ArrayList<>(List.of("code", "name", "gender")));
        InsertChildTableDataDTO childTable = new InsertChildTableDataDTO();
        childTable.setEntityId(child.getEntityId());
        childTable.setDataSourceId(DATA_SOURCE);
        childTable.setDirectoryId(childDir);
        childTable.setTableName(CHILD);
        childTable.setInfoItemCodeList(new ArrayList<>(List.of("master_code", "item")));
        List<ChildDataDTO> childRows = new ArrayList<>();
        for (String item : items) {
            ChildDataDTO childRow = new ChildDataDTO();
            childRow.setTableData(new HashMap<>(Map.of("item", item)));
            childRows.add(childRow);
        }
        childTable.setTableDataList(childRows);
        SaveFillInTheDataDTO dto = new SaveFillInTheDataDTO();
        dto.setDirectoryId(masterDir);
        dto.setDirPlatCode(PC);
        dto.setPlatCode(PC);
        dto.setDataResourceCategory(DATA);
        dto.setIsAdd(isAdd);
        dto.setMasterTable(masterTable);
        dto.setChildTable(new ArrayList<>(List.of(childTable)));
        // An empty file list means no attachment rows; callers that need attachments replace it.
        dto.setFileTableDTOList(new ArrayList<>());
        dto.setUserId(1L);
        dto.setTokenId(TOKEN);
        return dto;
    }

    /**
     * Runs a query that must return exactly one row and returns that row's first value; with more
     * or fewer rows the assertion fails and shows the SQL. Callers select a single column, because
     * only then is the first value of the row map clear.
     */
    static Object one(String sql) throws Exception {
        List<Map<String, Object>> rows = rows(sql);
        assertEquals(1, rows.size(), sql);
        return rows.get(0).values().iterator().next();
    }

    @Test
    @SuppressWarnings("unchecked")
    void b4_b3_b5_saveReadDelete() throws Exception {
        metadata();
        String code = "C" + N;
        // Uploads one temporary file to the master's file table; getObj is untyped, so the result
        // is cast to the list of uploaded file records.
        TempFileVO upload = ((List<TempFileVO>) manuel().uploadToFtp(List.of(new MockMultipartFile("file", "doc.txt", "text/plain",
                "content".getBytes(StandardCharsets.UTF_8))), PC, TOKEN, null, masterFileTable, DATA).getObj()).get(0);
        SaveFillInTheDataDTO first = fill(true, code, "甲", "i1", "i2");
        InsertFileTableDTO file = new InsertFileTableDTO();
        file.setFileId(upload.getFileId());
        // 9.50 fits decimal(5,2); the attachment row is linked to the upload through its file id.
        file.setInsertFileTableData(new HashMap<>(Map.of("price", "9.50")));
        first.setFileTableDTOList(new ArrayList<>(List.of(file)));
        ResultEntity<Boolean> saved = manuel().saveFillInTheData(first);
        assertEquals(0, saved.getCode(), saved.getMsg());
        List<Map<String, Object>> masterRows = rows("select * from " + MASTER + " where code='" + code + "'");
        assertEquals(1, masterRows.size());
        Map<String, Object> m = masterRows.get(0);
        // The save fills the system columns itself: a row id, delete flag 0, the user name the
        // test expects for user 1, and a start time.
        assertNotNull(m.get("lzdc_sys_dbid"));
        assertEquals(0, ((Number) m.get("lzdc_sys_is_delete")).intValue());
        assertEquals("系统管理员", m.get("lzdc_sys_user_name"));
        assertNotNull(m.get("lzdc_sys_start_time"));
        String dbid = String.valueOf(m.get("lzdc_sys_dbid"));
        // Both child rows got master_code from the master's code although fill() never set it.
        assertEquals(List.of("i1", "i2"), rows("select item from " + CHILD + " where master_code='" + code + "' order by item")
                .stream().map(r -> r.get("item")).collect(Collectors.toList()));
        // Attachment rows point at the master row through the same lzdc_sys_dbid value.
        List<Map<String, Object>> fileRows = rows("select * from " + FILES + " where lzdc_sys_dbid=" + m.get("lzdc_sys_dbid"));
        assertEquals(1, fileRows.size());
        assertEquals(upload.getFileName(), fileRows.get(0).get("lzdc_sys_file_full_name"));
        // lzdc_sys_file_name is the uploaded name doc.txt without its extension, while the full
        // name is the stored name returned by the upload.
        assertEquals("doc", fileRows.get(0).get("lzdc_sys_file_name"));
        // compareTo ignores scale, so 9.5 and 9.50 from the database compare equal.
        assertEquals(0, new java.math.BigDecimal("9.50").compareTo((java.math.BigDecimal) fileRows.get(0).get("price")));
        // a file row whose update the database refuses fails the save
        SaveFillInTheDataDTO refused = fill(false, code, "甲");
        InsertFileTableDTO tooBig = new InsertFileTableDTO();
        // Setting the existing file id and row id makes this an update of the stored attachment
        // row, not a new row; 9999 does not fit decimal(5,2), whose largest value is 999.99.
        tooBig.setLzdc_sys_file_id(String.valueOf(fileRows.get(0).get("lzdc_sys_file_id")));
        tooBig.setLzdc_sys_dbid(dbid);
        tooBig.setInsertFileTableData(new HashMap<>(Map.of("price", "9999")));
        refused.setFileTableDTOList(new ArrayList<>(List.of(tooBig)));
        assertEquals(StatusCodeEnum.DATA_RESOURCE_INSERT_DATA_FILE_TABLE_FAILED.getCode(), manuel().saveFillInTheData(refused).getCode());
        // After these saves the upload's temp-file record is expected flagged TRUE, whereas right
        // after an upload the attachment test expects FALSE.
        assertEquals(DCConst.TRUE, baseDao.load(upload.getFileId(), TempFilePO.class).getIsTempFile());

        // B3: the record read back with its children and code-table display
        GetDataEditingDetailsDTO get = new GetDataEditingDetailsDTO();
        get.setDirectoryId(masterDir);
        // The record is fetched by its lzdc_sys_dbid passed as text.
        get.setId(dbid);
        get.setDataResourceCategory(DATA);
        get.setDirPlatCode(PC);
        get.setTokenId(TOKEN);
        ResultEntity<FillInTheDataVO> detail = manuel().getDataEditingDetails(get, PC);
        assertEquals(0, detail.getCode(), detail.getMsg());
        Map<String, Object> values = new HashMap<>();
        detail.getObj().getDataFillingInformationItemVOList().forEach(i -> values.put(i.getInfoItemCode(), i.getInformationItemValue()));
        assertEquals(code, values.get("code"));
        assertEquals("甲", values.get("name"));
        // A code-table field comes back as a list of code lists, one per stored value: gender 1
        // gives [[1]].
        assertEquals(List.of(List.of("1")), values.get("gender"));
        List<Map<String, Object>> childData = detail.getObj().getChildMetadataEntityList().get(0).getChildDetailShowVO().getData();
        assertEquals(2, childData.size());
        assertTrue(childData.stream().allMatch(r -> code.equals(r.get("master_code"))));
        List<Map<String, Object>> fileData = detail.getObj().getFileTable().getData();
        assertEquals(1, fileData.size());
        assertEquals(upload.getFileName(), fileData.get(0).get("lzdc_sys_file_full_name"));

        // append mode refuses a second record with the same business key
        ResultEntity<Boolean> dup = manuel().saveFillInTheData(fill(true, code, "乙"));
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_FILLING_ALREADY_EXISTS.getCode(), dup.getCode());
        // a field that is not (any more) a field of the entity stops the save
        SaveFillInTheDataDTO changed = fill(true, "X" + N, "丙");
        // The extra code gone matches no field of the entity; the count below shows that the
        // refused save left no row for X plus the suffix.
        changed.getMasterTable().getInfoItemCodeList().add("gone");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_FIELD_MODIFY_NO_SAVE.getCode(), manuel().saveFillInTheData(changed).getCode());
        assertEquals(0L, ((Number) one("select count(*) from " + MASTER + " where code='X" + N + "'")).longValue());

        // cover mode updates the record in place
        // cover mode, adding a document of intelligent creation (from the document service)
        SaveFillInTheDataDTO cover = fill(false, code, "乙", "i3");
        InsertFileTableDTO doc = new InsertFileTableDTO();
        // With the intelligent-creation source type, file id 1001 is not one of the uploads above;
        // the save is expected to add a docx row named 数据采集说明 and store its file on FTP.
        doc.setFileId(1001L);
        doc.setInsertFileTableData(new HashMap<>());
        cover.setFileTableDTOList(new ArrayList<>(List.of(doc)));
        cover.setSourceType(DCConst.SourceType.INTELLIGENT_CREATION);
        ResultEntity<Boolean> covered = manuel().saveFillInTheData(cover);
        assertEquals(0, covered.getCode(), covered.getMsg());
        // The new row is picked by name because the master now has two attachment rows.
        Map<String, Object> docRow = rows("select * from " + FILES + " where lzdc_sys_dbid=" + dbid + " and lzdc_sys_file_name='数据采集说明'").get(0);
        assertEquals("docx", docRow.get("lzdc_sys_file_ext"));
        assertNotNull(ftpRead((String) docRow.get("lzdc_sys_file_path"), (String) docRow.get("lzdc_sys_file_full_name")));
        // Cover mode changed the name in place: the same lzdc_sys_dbid now reads 乙, and the code
        // still matches a single row.
        assertEquals("乙", one("select name from " + MASTER + " where lzdc_sys_dbid=" + dbid));
        assertEquals(1L, ((Number) one("select count(*) from " + MASTER + " where code='" + code + "'")).longValue());

        // B5: delete the record with its child rows
        DeleteDataEditingDTO del = new DeleteDataEditingDTO();
        ListDeleteModelDTO keys = new ListDeleteModelDTO();
        // Records are chosen through the lzdc_sys_dbid column, with the key passed as a Long.
        keys.setSelectKeys(List.of(Long.valueOf(dbid)));
        keys.setDeleteField("lzdc_sys_dbid");
        del.setListDeleteModelDTO(keys);
        del.setEntityId(master.getEntityId());
        del.setDataResourceCategory(DATA);
        del.setPlatCode(PC);
        del.setTokenId(TOKEN);
        ResultEntity<Map> deleted = manuel().deleteDataEditing(del);
        assertEquals(0, deleted.getCode(), deleted.getMsg());
        // Here successList is a count of deleted records, 1, not a list of ids as in template
        // deletion.
        assertEquals(1, deleted.getObj().get("successList"));
        // The master row stays in the table with its delete flag set to 1, and no child row of the
        // code is left unflagged.
        assertEquals(1, ((Number) one("select lzdc_sys_is_delete from " + MASTER + " where lzdc_sys_dbid=" + dbid)).intValue());
        assertEquals(0L, ((Number) one("select count(*) from " + CHILD + " where master_code='" + code + "' and lzdc_sys_is_delete=0")).longValue());
        // the master's file rows are flagged in the background (AsyncExecuteUtil.submit in deleteDataEditing)
        long deadline = System.currentTimeMillis() + 5000;
        while (!rows("select * from " + FILES + " where lzdc_sys_dbid=" + dbid + " and lzdc_sys_is_delete=0").isEmpty()
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Two attachment rows are flagged: the uploaded doc.txt and the generated docx.
        assertEquals(2, rows("select * from " + FILES + " where lzdc_sys_dbid=" + dbid + " and lzdc_sys_is_delete=1").size());
        assertEquals(0, rows("select * from " + FILES + " where lzdc_sys_dbid=" + dbid + " and lzdc_sys_is_delete=0").size());
        deadline = System.currentTimeMillis() + 5000;
        // The uploaded file is also removed from FTP in the background, so this waits until
        // ftpRead returns null.
        while (ftpRead(upload.getFtpPath(), upload.getFileName()) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertNull(ftpRead(upload.getFtpPath(), upload.getFileName()));
    }

    /**
     * Used by fileTable() to register file tables directly.
     */
    @Autowired
    CollectionFileInfoTableImpl fileTables;
    /**
     * Supplies the FTP host, port and login for ftpRead.
     */
    @Autowired
    FileServerConfig fileServerConfig;
    /**
     * Loads temp-file records by id to check their temp and delete flags.
     */
    @Autowired
    BaseDaoImpl baseDao;

    /**
     * Reads a file from the configured FTP server and returns its content as UTF-8 text, or null
     * when retrieval fails, which the tests take to mean the file is absent. UTF-8 control
     * encoding lets paths with non-ASCII names be sent, and passive mode has the client open the
     * data connection. The finally block disconnects even when login or retrieval throws.
     */
    String ftpRead(String path, String name) throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.setControlEncoding("UTF-8");
        ftp.connect(fileServerConfig.getFtp().getHost(), fileServerConfig.getFtp().getPort());
        try {
            ftp.login(fileServerConfig.getFtp().getUsername(), fileServerConfig.getFtp().getPassword());
            ftp.enterLocalPassiveMode();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ftp.retrieveFile(path + "/" + name, out) ? out.toString(StandardCharsets.UTF_8) : null;
        } finally {
            ftp.disconnect();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void b6_tempAttachments() throws Exception {
        // A fresh directory with its own file table; no physical table is created for it, since
        // this test checks only FTP content and temp-file records.
        Long fileTableId = fileTable(directory("b_f_" + N), "b_f_" + N);
        // A file table without a root path is expected to upload into DataCenter.
        String root = FileInfoManager.getFileTableById(fileTableId, PC, DATA, TOKEN).getFileRootPath();

        MockMultipartFile a = new MockMultipartFile("file", "a.txt", "text/plain", "hello".getBytes(StandardCharsets.UTF_8));
        // The three names cover a plain name, a name with a directory part, and a name without an
        // extension.
        MockMultipartFile b = new MockMultipartFile("file", "dir/b.csv", "text/csv", "x,y".getBytes(StandardCharsets.UTF_8));
        MockMultipartFile c = new MockMultipartFile("file", "README", "text/plain", "r".getBytes(StandardCharsets.UTF_8));
        ResultEntity uploaded = manuel().uploadToFtp(List.of(a, b, c), PC, TOKEN, null, fileTableId, DATA);
        assertEquals(0, uploaded.getCode(), uploaded.getMsg());
        List<TempFileVO> files = (List<TempFileVO>) uploaded.getObj();
        assertEquals(3, files.size());
        // Results come back in upload order, and README, which has no extension, keeps its whole
        // name as the original name.
        assertEquals("README", files.get(2).getOriginalFileName());
        TempFileVO fa = files.get(0);
        assertEquals(root == null ? "DataCenter" : root, fa.getFtpPath());
        // Stored names are the base name, an underscore, word characters and the extension, e.g.
        // a_ followed by an id and .txt.
        assertTrue(fa.getFileName().matches("a_\\w+\\.txt"), fa.getFileName());
        // showFileName keeps the extension and originalFileName drops it; for dir/b.csv the
        // directory part is dropped as well.
        assertEquals("a.txt", fa.getShowFileName());
        assertEquals("a", fa.getOriginalFileName());
        // 5 is the byte count of hello.
        assertEquals(5L, fa.getFileSize());
        assertEquals(1L, fa.getUserId());
        assertEquals("b.csv", files.get(1).getShowFileName());
        assertEquals("hello", ftpRead(fa.getFtpPath(), fa.getFileName()));
        // Right after the upload, the temp-file record's isTempFile reads FALSE.
        assertEquals(DCConst.FALSE, baseDao.load(fa.getFileId(), TempFilePO.class).getIsTempFile());
        // a file that cannot be written is reported, not recorded
        MockMultipartFile unwritable = new MockMultipartFile("file", "d.txt", "text/plain", new byte[0]) {
            @Override
            public void transferTo(java.io.File dest) throws java.io.IOException {
                throw new java.io.IOException("disk full");
            }
        };
        assertNotEquals(0, manuel().uploadToFtp(List.of(unwritable), PC, TOKEN, null, fileTableId, DATA).getCode());

        // one file removed by id, the rest of the user's temporary files by user
        assertEquals(true, manuel().deleteFtpFile(PC, TOKEN, List.of(fa.getFileId())).getObj());
        assertNull(ftpRead(fa.getFtpPath(), fa.getFileName()));
        assertEquals(DCConst.TRUE, baseDao.load(fa.getFileId(), TempFilePO.class).getIsDelete());
        TempFileVO fb = files.get(1);
        assertEquals("x,y", ftpRead(fb.getFtpPath(), fb.getFileName()));
        // deleteFtpByUserId takes the user from the token and removes that user's remaining
        // temporary files, b.csv among them, flagging their records as deleted.
        assertTrue(manuel().deleteFtpByUserId(TOKEN, PC).getObj());
        assertNull(ftpRead(fb.getFtpPath(), fb.getFileName()));
        assertEquals(DCConst.TRUE, baseDao.load(fb.getFileId(), TempFilePO.class).getIsDelete());
    }

    @Test
    @SuppressWarnings("unchecked")
    void b7_cascadingCodeValues() {
        GetNextDataRangeValueDTO next = new GetNextDataRangeValueDTO();
        // With curLevel 1 the value of level 1, 510000, is the parent, although the configs are
        // given out of order with level 2 first; its children are the options, and since level 2
        // is the last selected level, isLastLevel is true.
        next.setDataRange(4002L);
        next.setPlatCode(PC);
        next.setTokenId(TOKEN);
        next.setCurLevel(1);
        next.setDataRangeConfigList(new ArrayList<>(List.of(level(2, true, null), level(1, true, "510000"))));
        Map result = manuel().getNextDataRangeValue(next).getObj();
        assertEquals(true, result.get("isLastLevel"));
        assertEquals(List.of("510100:成都市", "510700:绵阳市"), ((List<GetNextDataRangeValueVO>) result.get("nextDataRangeValueVOList"))
                .stream().map(v -> v.getCodeValue() + ":" + v.getCodeName()).collect(Collectors.toList()));
        // the first level offers the roots
        next.setCurLevel(0);
        // With curLevel 0 and no chosen values, the options are the top-level codes, and since a
        // level 2 follows, isLastLevel is false.
        next.setDataRangeConfigList(new ArrayList<>(List.of(level(1, true, null), level(2, true, null))));
        result = manuel().getNextDataRangeValue(next).getObj();
        assertEquals(false, result.get("isLastLevel"));
        assertEquals(List.of("510000", "110000"), ((List<GetNextDataRangeValueVO>) result.get("nextDataRangeValueVOList"))
                .stream().map(GetNextDataRangeValueVO::getCodeValue).collect(Collectors.toList()));

        // display of the values held in a row, as codes and as names
        MetadataEntityInfoItemPO region = new MetadataEntityInfoItemPO();
        region.setDataItemName("region");
        region.setDataRange(4002L);
        // The row holds two codes joined by a comma, the split symbol seen in the describe test.
        Map<String, Object> row = Map.of("region", "510100,110000");
        // The last argument chooses names (TRUE) or codes (FALSE); the others here are a table
        // name t, two nulls, a false flag, the field list and the field itself.
        List<List<String>> names = manuel().getDataRangeShow(PC, TOKEN, row, "t", null, null, List.of(region), region, false, DCConst.TRUE);
        // without a level config each value stands alone
        assertEquals(List.of(List.of("成都市"), List.of("北京市")), names);
        List<List<String>> codes = manuel().getDataRangeShow(PC, TOKEN, row, "t", null, null, List.of(region), region, false, DCConst.FALSE);
        assertEquals(List.of(List.of("510100"), List.of("110000")), codes);
        // A row without the field yields null, not an empty list.
        assertNull(manuel().getDataRangeShow(PC, TOKEN, Map.of(), "t", null, null, List.of(region), region, false, DCConst.TRUE));
        // The map form returns the same code lists under codeItemListList.
        Map show = manuel().getInfoItemDataRangeValueShow(List.of(region), region, PC, TOKEN, row, "t");
        assertEquals(codes, show.get("codeItemListList"));
        // with a level config a value is the codes of the chosen levels in a row, shown as its path
        region.setData_range_config("[{\"level\":1,\"selected\":true},{\"level\":2,\"selected\":true}]");
        assertEquals(List.of(List.of("四川省", "成都市"), List.of("北京市", "北京市市辖区")), manuel().getDataRangeShow(PC, TOKEN, Map.of("region", "510000510100,110000110100"), "t", null, null,
                List.of(region), region, false, DCConst.TRUE));
    }

    @Test
    void b4_childRowsWithoutBusinessKey() throws Exception {
        metadata();
        // This test uses its own tables so that GUID ids do not mix with the bigint ids of the
        // shared tables.
        String m2 = "b_m2_" + N;
        String c2 = "b_c2_" + N;
        // in GUID mode: the ids are UUIDs
        String guidColumns = SYS_COLUMNS.replace("lzdc_sys_dbid bigint", "lzdc_sys_dbid varchar(36)");
        exec("create table " + m2 + " (" + guidColumns + ", code varchar(50))");
        exec("create table " + c2 + " (" + guidColumns + ", master_code varchar(50), note varchar(100))");
        // The service bean is unwrapped from its proxies so that the private primaryKeyMode field
        // is set on the real object; the old value is kept for the finally block.
        Object impl = AopTestUtils.getUltimateTargetObject(manuel());
        Object keyMode = ReflectionTestUtils.getField(impl, "primaryKeyMode");
        // The bean is shared, so the mode stays GUID for every caller until the finally block
        // restores it.
        ReflectionTestUtils.setField(impl, "primaryKeyMode", DCConst.PrimaryKeyMode.GUID);
        try {
            Long dir = directory(m2);
            Long childDir2 = directory(c2);
            ResAndDataEntityDTO e = entity(dir, m2);
            ResAndDataEntityDTO c = entity(childDir2, c2);
            MetadataEntityInfoItemPO code = field(e, "code", "编码", 1, true, null);
            MetadataEntityInfoItemPO fk = field(c, "master_code", "主表编码", 1, false, null);
            field(c, "note", "备注", 2, false, null);
            relation(e.getEntityId(), code.getInfoItemId(), c.getEntityId(), fk.getInfoItemId());
            // a form template in append mode
            FormTemplateDTO template = new FormTemplateDTO();
            template.setName("追加模板" + N);
            template.setDataCategory(DATA);
            template.setDirPlatCode(PC);
            template.setDirectoryId(dir);
            template.setMode(DCConst.FALSE);
            template.setTokenId(TOKEN);
            Long templateId = manuel().saveOrUpdateFormTemplate(template, PC).getObj().getId();
            // two records whose child rows have no business key: the second is not taken for a duplicate of the first
            for (String key : List.of("K1", "K2")) {
                // Each save carries one child row whose note is n plus the key; neither child
                // field is a business key.
                SaveFillInTheDataDTO dto = fill(true, key, null, "n" + key);
                // The template id is set on the request, and the master entity id is switched to
                // the GUID entity.
                dto.setId(templateId);
                dto.getMasterTable().setEntityId(e.getEntityId());
                // the second record names the tables of the other entities: the entities' own tables are written
                dto.getMasterTable().setTableName("K1".equals(key) ? m2 : MASTER);
                // Only code is kept in the row and in the field list, because the GUID master
                // table has no name or gender column.
                dto.getMasterTable().getTableDataList().get(0).keySet().retainAll(List.of("code"));
                dto.getMasterTable().setInfoItemCodeList(new ArrayList<>(List.of("code")));
                InsertChildTableDataDTO childTable = dto.getChildTable().get(0);
                childTable.setEntityId(c.getEntityId());
                childTable.setDirectoryId(childDir2);
                childTable.setTableName("K1".equals(key) ? c2 : CHILD);
                childTable.setInfoItemCodeList(new ArrayList<>(List.of("master_code", "note")));
                // The child row is replaced by one holding only note; master_code is again left to
                // the save.
                childTable.getTableDataList().get(0).setTableData(new HashMap<>(Map.of("note", "n" + key)));
                ResultEntity<Boolean> saved = manuel().saveFillInTheData(dto);
                assertEquals(0, saved.getCode(), saved.getMsg());
            }
            // Both child rows got their master's code, and no K2 row reached the shared MASTER
            // table although K2's request named it.
            assertEquals(List.of("K1:nK1", "K2:nK2"), rows("select master_code, note from " + c2 + " order by note").stream()
                    .map(r -> r.get("master_code") + ":" + r.get("note")).collect(Collectors.toList()));
            assertEquals(2, rows("select * from " + m2).size());
            assertTrue(rows("select * from " + MASTER + " where code = 'K2'").isEmpty());

            // a later save deletes a child row by its id
            SaveFillInTheDataDTO edit = fill(false, "K1", null);
            edit.setDirectoryId(dir);
            edit.getMasterTable().setEntityId(e.getEntityId());
            edit.getMasterTable().getTableDataList().get(0).keySet().retainAll(List.of("code"));
            edit.getMasterTable().setInfoItemCodeList(new ArrayList<>(List.of("code")));
            InsertChildTableDataDTO editChild = edit.getChildTable().get(0);
            editChild.setEntityId(c.getEntityId());
            editChild.setDirectoryId(childDir2);
            editChild.setInfoItemCodeList(new ArrayList<>(List.of("master_code", "note")));
            // The GUID id of the nK1 row is read as text, which the varchar id column allows, and
            // listed for deletion.
            editChild.setDeleteTableDataIdList(List.of((String) one("select lzdc_sys_dbid from " + c2 + " where note = 'nK1'")));
            ResultEntity<Boolean> edited = manuel().saveFillInTheData(edit);
            assertEquals(0, edited.getCode(), edited.getMsg());
            // Deletion sets the row's flag to 1 instead of removing it.
            assertEquals(1, ((Number) one("select lzdc_sys_is_delete from " + c2 + " where note = 'nK1'")).intValue());
        } finally {
            // Restores the key mode and drops the tables even after a failed assertion, so later
            // tests see the original mode.
            ReflectionTestUtils.setField(impl, "primaryKeyMode", keyMode);
            exec("drop table if exists " + m2);
            exec("drop table if exists " + c2);
        }
    }

    /**
     * Builds one level entry of a cascading config: the level number, whether it is selected, and
     * its chosen code, or null when none is chosen.
     */
    static DataRangeConfigDTO level(int level, boolean selected, String value) {
        DataRangeConfigDTO config = new DataRangeConfigDTO();
        config.setLevel(level);
        config.setSelected(selected);
        config.setValue(value);
        return config;
    }
}
