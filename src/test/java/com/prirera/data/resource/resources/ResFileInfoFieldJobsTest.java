/*
 * Exercises the field operations of resource file tables: listing, adding, editing, deleting and
 * clearing fields, the rules on names and keys, syncing fields with a physical table in both
 * directions, and binding fields to data items, validation rules and value ranges. Each test makes
 * its own file table through the base class under a unique name, so no test sees another's fields.
 * A new table already holds system fields at orders up to 25, so the first added field takes order
 * 26. Results are checked through ResultEntity codes and by reading rows back through the field
 * DAO or, for physical tables, information_schema. d7 changes the shared HistoryTableConfig bean
 * and restores it in a finally block.
 */
package com.prirera.data.resource.resources;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.resources.ResFileInfoFieldVO;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.DelFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.FromDbSyncFileFieldDTO;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.file.SyncFileFieldToDbDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.BindTheDataItemFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckDataItemNameDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportDataItemDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.service.resources.impl.ResFileInfoFieldManager;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.historytable.HistoryTableConfig;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * D6-D8: fields of resource file tables (IResFileInfoField).
 */
class ResFileInfoFieldJobsTest extends ResJobsTestBase {

    /**
     * Injected so d7 can turn the history check for file tables on and off at runtime.
     */
    @Autowired
    HistoryTableConfig historyConfig;

    /**
     * Reads the declared type of one column in the dc_business schema, or null when no such column
     * exists. It shows what a push left in the physical table.
     */
    private static String columnType(String table, String column) throws Exception {
        try (Connection c = business(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select column_type from information_schema.columns where table_schema = 'dc_business'"
                     + " and table_name = '" + table + "' and column_name = '" + column + "'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Wraps selectFileInfoFieldList. It fails the test on any non-zero code and returns the result
     * map; the tests read its "list" and "total" entries.
     */
    private static Map<String, Object> list(Long fileTableId, DCQueryModelDTO query) {
        GetFileInfoFieldListDTO dto = new GetFileInfoFieldListDTO();
        dto.setFileTableId(fileTableId);
        dto.setQuery(query);
        dto.setTokenId(TOKEN);
        ResultEntity<Map> result = fields().selectFileInfoFieldList(dto);
        assertEquals(0, result.getCode(), result.getMsg());
        return result.getObj();
    }

    @Test
    void d6_listAddEditDeleteClear() {
        Long id = createTable(unique("d6_"), null);
        ResFileInfoFieldPO title = addField(id, "title", "标题", 0);
        ResFileInfoFieldPO code = addField(id, "code", "编码", 1);
        assertEquals(50, title.getFieldLength());
        // Orders 1 to 25 belong to the system fields of a new table, so the first added field gets
        // 26.
        assertEquals(26, title.getFieldOrder());
        assertNotNull(title.getDataItemId());
        assertEquals(DCConst.FALSE, title.getIsReference());

        // no data source: the unsynced system fields are hidden; a filter on top of them
        DCQueryModelDTO all = new DCQueryModelDTO();
        all.setPageIndex(0);
        all.setPageSize(10);
        Map<String, Object> page = list(id, all);
        // Nothing has been pushed yet, so only the two added fields are listed and counted, not
        // the system ones.
        assertEquals(2, ((List<?>) page.get("list")).size());
        assertEquals(2, page.get("total"));
        // The query on fieldName with "tit" leaves only title, and the total follows the filter
        // rather than the whole table.
        page = list(id, query("fieldName", 10, "tit"));
        List<ResFileInfoFieldVO> rows = (List<ResFileInfoFieldVO>) page.get("list");
        assertEquals(1, rows.size());
        assertEquals("title", rows.get(0).getFieldName());
        assertEquals(1, page.get("total"));

        UpdateFileInfoFieldDTO update = new UpdateFileInfoFieldDTO();
        update.setFieldId(title.getFieldId());
        update.setFieldName("title");
        update.setFieldCnName("标题2");
        update.setFieldType("String");
        update.setFieldLength(80);
        update.setIsPrimaryKey(0);
        update.setIsReference(0);
        update.setIsRequired(0);
        update.setIsDesensitization(0);
        update.setDataItemId(title.getDataItemId());
        update.setTokenId(TOKEN);
        // The edit keeps the field's data item id and changes the CN name, and the length from 50
        // to 80.
        assertEquals(0, fields().updateFileInfoField(update, TOKEN).getCode());
        ResFileInfoFieldPO edited = fieldDao().selectFileInfoField(title.getFieldId());
        assertEquals(80, edited.getFieldLength());
        assertEquals("标题2", edited.getFieldCnName());

        // The expected 27 + 1 matches the order of the last field added (code, at 27) plus one.
        assertEquals(27 + 1, fields().getMaxFileLength(id, PLAT, TOKEN).getObj());

        // delete all: system fields are skipped, the key field is refused
        DelFileInfoFieldDTO delete = new DelFileInfoFieldDTO();
        delete.setFileTableId(id);
        delete.setSelectAll(true);
        // Selecting all also covers the system fields, which are skipped. Title is deleted, and
        // code, added as a key, lands in failedList, so the call answers with the partial-delete
        // code instead of 0.
        ResultEntity<Map> deleted = fields().delFileInfoField(delete, TOKEN);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), deleted.getCode());
        assertEquals(Collections.singletonList(String.valueOf(title.getFieldId())), deleted.getObj().get("successList"));
        assertEquals(Collections.singletonList(String.valueOf(code.getFieldId())), deleted.getObj().get("failedList"));
        // The delete is soft: the row can still be read and carries the delete flag.
        assertEquals(DCConst.TRUE, fieldDao().selectFileInfoField(title.getFieldId()).getIsDelete());

        // Clearing removes every field row of the table, system ones included. A second clear
        // finds nothing and answers false.
        assertEquals(true, fields().clearFileFieldAndRelation(id, TOKEN).getObj());
        assertTrue(fieldDao().selectFileInfoFieldsByFileTableId(id).isEmpty());
        assertEquals(false, fields().clearFileFieldAndRelation(id, TOKEN).getObj());
    }

    @Test
    void d6_fieldRulesRefused() {
        Long id = createTable(unique("d6r_"), null);
        ResFileInfoFieldPO title = addField(id, "title", "标题", 0);
        // The name check ignores case: "TITLE" collides with the existing "title".
        assertEquals(StatusCodeEnum.DATA_RESOURCE_FIELD_NAME_EXIST.getCode(),
                fields().addFileInfoField(fieldDTO(id, "TITLE", "其他", 0), TOKEN).getCode());
        assertEquals(StatusCodeEnum.DATA_RESOURCE_FIELD_CN_NAME_EXIST.getCode(),
                fields().addFileInfoField(fieldDTO(id, "other", "标题", 0), TOKEN).getCode());
        // A SQL keyword such as select is refused as an English field name.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_ENGLISH_NAME_IS_KEYWORD.getCode(),
                fields().addFileInfoField(fieldDTO(id, "select", "选择", 0), TOKEN).getCode());
        // added without a sequence number: the next order
        AddFileInfoFieldDTO coded = fieldDTO(id, "coded", "有编码", 0);
        coded.setFieldCode(unique("FC"));
        // With no sequential field given, the order falls back to the next one: title holds 26, so
        // coded gets 27.
        coded.setSequentialField(null);
        assertEquals(0, fields().addFileInfoField(coded, TOKEN).getCode());
        assertEquals(title.getFieldOrder() + 1, field(id, "coded").getFieldOrder());
        // Field codes are checked across tables: the same code on a field of a second, fresh table
        // is refused.
        AddFileInfoFieldDTO sameCode = fieldDTO(createTable(unique("d6s_"), null), "coded2", "有编码2", 0);
        sameCode.setFieldCode(coded.getFieldCode());
        assertEquals(StatusCodeEnum.DATA_RESOURCE_FIL_FIELD_CODE_EXIST.getCode(), fields().addFileInfoField(sameCode, TOKEN).getCode());

        // a system field cannot become a key
        ResFileInfoFieldPO system = fieldDao().selectFileInfoFieldsByFileTableId(id).get(1);
        UpdateFileInfoFieldDTO update = new UpdateFileInfoFieldDTO();
        update.setFieldId(system.getFieldId());
        update.setFieldName(system.getFieldName());
        update.setIsPrimaryKey(1);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_SYS_FIELD_DO_NOT_SET_PRIMARY_KEY.getCode(), fields().updateFileInfoField(update, TOKEN).getCode());
        // Renaming title to the system field's name is refused because that physical column name
        // is taken.
        update.setFieldId(title.getFieldId());
        update.setFieldName(system.getFieldName());
        update.setIsPrimaryKey(0);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS.getCode(), fields().updateFileInfoField(update, TOKEN).getCode());

        // a batch of names: repeated within the batch, taken, free
        BatchCheckDataItemNameParamDTO batch = new BatchCheckDataItemNameParamDTO();
        batch.setEntityId(id);
        batch.setIsDataItemName(true);
        batch.setTokenId(TOKEN);
        // "abc" and "ABC" count as the same name repeated within one batch, so the batch is
        // refused.
        batch.setCheckDataItemNameList(Arrays.asList(name("abc"), name("ABC")));
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(), fields().checkDataItemNameIsUse(batch).getCode());
        // A single name already used by a field of this table is refused with the same code.
        batch.setCheckDataItemNameList(Collections.singletonList(name("title")));
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(), fields().checkDataItemNameIsUse(batch).getCode());
        batch.setCheckDataItemNameList(Collections.singletonList(name("free_name")));
        // A free name yields false, meaning it is not in use.
        assertEquals(false, fields().checkDataItemNameIsUse(batch).getObj());
    }

    private static CheckDataItemNameDTO name(String dataItemName) {
        CheckDataItemNameDTO dto = new CheckDataItemNameDTO();
        dto.setDataItemName(dataItemName);
        return dto;
    }

    @Test
    void d7_pushAndPullFields() throws Exception {
        // pushed starts as a record only and gets its physical table from the sync. pulled is
        // created by SQL first and then read into fields.
        String pushed = unique("d7p_");
        String pulled = unique("d7f_");
        // The outer finally drops both physical tables even when an assertion fails midway.
        try {
            Long id = createTable(pushed, MARIADB);
            addField(id, "code", "编码", 1);
            SyncFileFieldToDbDTO sync = new SyncFileFieldToDbDTO();
            sync.setFileTableId(id);
            ListDeleteModelDTO model = new ListDeleteModelDTO();
            model.setSelectAll(true);
            sync.setFilterModel(model);
            // with the file tables' history on, a table whose history table name is taken is refused
            HistoryTableConfig.Enable fileHistory = historyConfig.getCollection().getFileTable();
            // A table with the history name the push would need is created beforehand, so the
            // enabled history check has something to find.
            execute("create table " + pushed + "_history (id int)");
            fileHistory.setEnableHistory(true);
            fileHistory.setHistoryCheck(true);
            try {
                assertEquals(StatusCodeEnum.DATA_RESOURCE_HISTORY_TABLE_NAME_IN_USE.getCode(),
                        ((ResFileInfoFieldManager) fields()).syncFileFieldsToDB(sync, TOKEN).getCode());
            } finally {
                // The flags live on the shared config bean, so they are reset here, before the
                // plain push and before other tests run.
                fileHistory.setEnableHistory(false);
                fileHistory.setHistoryCheck(false);
                execute("drop table " + pushed + "_history");
            }
            ResultEntity<Object> result = ((ResFileInfoFieldManager) fields()).syncFileFieldsToDB(sync, TOKEN);
            assertEquals(0, result.getCode(), result.getMsg());
            // 26 columns: one per system field plus code. Every field is then marked synced.
            assertEquals(26, columns(pushed).size());
            assertTrue(fieldDao().selectFileInfoFieldsByFileTableId(id).stream().allMatch(f -> DCConst.TRUE.equals(f.getFieldStatus())));
            // synced now: the list shows the system fields too
            List<ResFileInfoFieldVO> listed = (List<ResFileInfoFieldVO>) list(id, null).get("list");
            assertTrue(listed.size() > 20);
            assertTrue(listed.stream().anyMatch(f -> DCConst.TRUE.equals(f.getIsSystem()) && DCConst.TRUE.equals(f.getFieldStatus())));

            // from the database: new columns become fields, missing system columns are created
            execute("create table " + pulled + " (id bigint primary key, a varchar(20) comment 'AA', NoteB mediumtext)");
            Long pulledId = createTable(pulled, MARIADB);
            FromDbSyncFileFieldDTO from = new FromDbSyncFileFieldDTO();
            from.setDataSourceId(MARIADB);
            from.setFileTableId(pulledId);
            from.setUserId(1L);
            from.setOrganizationId(1L);
            // The pull maps varchar to String, takes the column comment as the CN name, marks the
            // new fields synced and non-system, and copies the primary key flag.
            ResultEntity<Boolean> fromResult = ((ResFileInfoFieldManager) fields()).fromDbSyncFileField(from, PLAT, TOKEN);
            assertEquals(0, fromResult.getCode(), fromResult.getMsg());
            ResFileInfoFieldPO a = field(pulledId, "a");
            assertEquals("String", a.getFieldType());
            assertEquals("AA", a.getFieldCnName());
            assertEquals(DCConst.TRUE, a.getFieldStatus());
            assertEquals(DCConst.FALSE, a.getIsSystem());
            assertEquals(DCConst.TRUE, field(pulledId, "id").getIsPrimaryKey());
            // The table had 3 columns, so 25 were added, the same count as the system fields a new
            // file table gets in d2.
            assertEquals(28, columns(pulled).size());

            // an edit gives a pulled field its own data item; a push keeps a column type the mapping accepts
            assertNull(a.getDataItemId());
            UpdateFileInfoFieldDTO edit = new UpdateFileInfoFieldDTO();
            edit.setFieldId(a.getFieldId());
            edit.setFieldName("a");
            edit.setFieldCnName("AA2");
            edit.setFieldType("String");
            edit.setFieldLength(20);
            edit.setIsPrimaryKey(0);
            edit.setIsReference(0);
            edit.setIsRequired(0);
            edit.setIsDesensitization(0);
            edit.setTokenId(TOKEN);
            assertEquals(0, fields().updateFileInfoField(edit, TOKEN).getCode());
            assertNotNull(field(pulledId, "a").getDataItemId());
            sync.setFileTableId(pulledId);
            // The same sync DTO, with its select-all model, now targets the pulled table.
            ResultEntity<Object> pushedBack = ((ResFileInfoFieldManager) fields()).syncFileFieldsToDB(sync, TOKEN);
            assertEquals(0, pushedBack.getCode(), pushedBack.getMsg());
            // NoteB was turned into a field on the pull, yet pushing back leaves its mediumtext
            // column type as it was.
            assertEquals("mediumtext", columnType(pulled, "NoteB"));

            // a physical table without key is not pulled
            dropTable(pulled);
            // Same name but no primary key, so the next pull with the same DTO is refused.
            execute("create table " + pulled + " (a varchar(20))");
            assertEquals(StatusCodeEnum.DATA_RESOURCE_NO_PRIMARY_KEY_NO_SYNC.getCode(),
                    ((ResFileInfoFieldManager) fields()).fromDbSyncFileField(from, PLAT, TOKEN).getCode());
        } finally {
            dropTable(pushed);
            dropTable(pulled);
        }
    }

    @Test
    void d8_dataItemsRulesRanges() {
        Long id = createTable(unique("d8_"), null);
        // import the standard data item 1002 (age)
        ImportDataItemDTO importDTO = new ImportDataItemDTO();
        importDTO.setEntityId(id);
        ListDeleteModelDTO chosen = new ListDeleteModelDTO();
        // Selecting key 1002 imports that one standard data item as a field of the table.
        chosen.setSelectKeys(Collections.singletonList(1002L));
        importDTO.setFilterModelList(Collections.singletonList(chosen));
        importDTO.setUserId(1L);
        importDTO.setOrganizationId(1L);
        importDTO.setTokenId(TOKEN);
        assertEquals(0, fields().importDataItem(importDTO).getCode());
        ResFileInfoFieldPO age = field(id, "age");
        assertEquals(1002L, age.getDataItemId());
        assertEquals(DCConst.TRUE, age.getIsReference());
        // The imported item becomes a referencing field and, coming first after the system fields,
        // takes order 26.
        assertEquals(26, age.getFieldOrder());

        // bind a local field to the data item 1004 (gender, code table 4001)
        ResFileInfoFieldPO title = addField(id, "title", "标题", 0);
        BindTheDataItemFileInfoFieldDTO bind = new BindTheDataItemFileInfoFieldDTO();
        bind.setFieldId(title.getFieldId());
        bind.setDataItemId(1004L);
        bind.setTokenId(TOKEN);
        // Binding renames the local field after the data item and copies the item's code table
        // into dataRange.
        assertEquals(0, fields().bindTheDataItemFileInfoField(bind).getCode());
        ResFileInfoFieldPO bound = fieldDao().selectFileInfoField(title.getFieldId());
        assertEquals("gender", bound.getFieldName());
        assertEquals(1004L, bound.getDataItemId());
        assertEquals(4001L, bound.getDataRange());

        // cancel the data item of age: a new local data item
        String newItem = fields().cancelDataItem(age.getFieldId(), TOKEN).getObj();
        ResFileInfoFieldPO cancelled = fieldDao().selectFileInfoField(age.getFieldId());
        assertEquals(Long.valueOf(newItem), cancelled.getDataItemId());
        assertNotEquals(1002L, cancelled.getDataItemId());
        assertEquals(DCConst.FALSE, cancelled.getIsReference());

        // validation rules: 5001 needs no configuration, 5002 does
        ChooseRuleConfigDTO rules = new ChooseRuleConfigDTO();
        rules.setFieldId(age.getFieldId());
        rules.setRuleIds(Collections.singletonList(5001L));
        assertEquals(0, fields().updateFileInfoFieldRuleConfig(rules, TOKEN).getCode());
        // The chosen rule ids are stored on the field as the text "5001".
        assertEquals("5001", fieldDao().selectFileInfoField(age.getFieldId()).getDataRule());
        rules.setRuleIds(Arrays.asList(5001L, 5002L));
        // Adding 5002 without a configuration for it is refused.
        assertEquals(StatusCodeEnum.DATA_STANDARD_RULE_CONFIG_NO_INSTANCE.getCode(), fields().updateFileInfoFieldRuleConfig(rules, TOKEN).getCode());

        // value ranges
        long range = System.nanoTime();
        Map<String, Object> params = new HashMap<>();
        params.put("fieldId", age.getFieldId());
        params.put("dataRange", range);
        // Only level 2 is marked selected, so the level list read back is [2].
        params.put("data_range_config", "[{\"level\":\"1\",\"selected\":false},{\"level\":\"2\",\"selected\":true}]");
        // One field row is updated.
        assertEquals(1, fields().setDataRangeByFieldId(params, PLAT));
        assertEquals(Collections.singletonList(2), fields().getFileInfoFieldRangeConfigLevelList(age.getFieldId(), TOKEN).getObj());
        Map<String, Object> change = new HashMap<>();
        change.put("dataRange", range);
        change.put("newDataRange", range + 1);
        // Moving every field from range to range + 1 leaves the old value with no fields and the
        // new one with age alone.
        assertTrue(fields().updateDataRangeByDataRange(change, PLAT).getObj());
        assertTrue(fields().getFileItemByDataRange(range, PLAT).getObj().isEmpty());
        List<ResFileInfoFieldVO> inRange = fields().getFileItemByDataRange(range + 1, PLAT).getObj();
        assertEquals(1, inRange.size());
        assertEquals(age.getFieldId(), inRange.get(0).getFieldId());
        assertFalse(fields().getFileInfoFieldIsSyncByFileTableId(id, TOKEN, PLAT).getObj().isEmpty());
    }
}
