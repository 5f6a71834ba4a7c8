/*
 * Tests the file-table field operations of the field manager. These cover listing fields and
 * checking whether each still matches its physical column, adding and updating fields with their
 * data items and masking rules, and refusing bad names, codes or keys. They also cover deleting
 * and clearing fields, finding fields that interfaces use, binding, cancelling or importing
 * standard data items, and setting validation rules and value ranges. Table creation, field
 * creation and lookup, the DAO, the platform code and the token come from the base class, and ids
 * such as 1001, 4101 and 5001 are seeded fixture rows.
 */
package com.prirera.data.resource.file;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.dto.resource.file.GetFileFieldsUsageDTO;
import com.prirera.data.center.entity.vo.resource.file.FileFieldUsageVO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.file.DelFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.BindTheDataItemFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportDataItemDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.data.resource.service.file.impl.FileInfoFieldManager;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * C12-C16: the fields of a file table, their data items, rules and value ranges.
 */
class FileFieldJobsTest extends FileJobsTestBase {

    @Autowired
    private DataStandardClient dataStandardClient;

    @Autowired
    private IDataDesensitizeService desensitizeService;

    /**
     * Reads a data item from the standard service; a null result is how the tests confirm an item
     * was deleted.
     */
    private MetadataEntityDataItemVO dataItem(Long id) {
        return dataStandardClient.getMetadataEntityDataItemById(id, PLAT, TOKEN).getObj();
    }

    @Test
    void c12_listAndInspectFields() throws Exception {
        // A synced table has a physical table, which is needed to compare the field definitions
        // with real columns.
        FileInfoTablePO table = createSyncedTable(unique("c_list_"));
        try {
            Long tableId = table.getFileTableId();
            // Before a matching column exists, the new field has status 0.
            FileInfoFieldPO title = addField(tableId, "title", "标题", "String", 60, 0);
            assertEquals(0, title.getFieldStatus());
            // the column made by hand matches the definition; the key column changed by hand no longer does
            execute("alter table " + table.getFileTableName() + " add column title varchar(60) null");
            execute("alter table " + table.getFileTableName() + " modify column code varchar(80) not null");

            GetFileInfoFieldListDTO dto = new GetFileInfoFieldListDTO();
            dto.setFileTableId(tableId);
            dto.setTokenId(TOKEN);
            DCQueryModelDTO query = new DCQueryModelDTO();
            query.setPageIndex(0);
            query.setPageSize(100);
            dto.setQuery(query);
            Map listed = fields().selectFileInfoFieldList(dto).getObj();
            List<FileInfoFieldVO> list = (List<FileInfoFieldVO>) listed.get("list");
            // Page size 100 covers every field, so total equals the list size.
            assertEquals(list.size(), listed.get("total"));
            assertEquals(1, list.stream().filter(f -> "title".equals(f.getFieldName())).findFirst().get().getFieldStatus());
            assertEquals(1, field(tableId, "title").getFieldStatus());
            assertEquals(0, field(tableId, "code").getFieldStatus());
            assertEquals(1, field(tableId, "lzdc_sys_file_path").getFieldStatus());

            // a filter together with hidden system fields
            query.setFilterModel(filter("fieldName", 20, "title"));
            // With the filter on title and page size 10, exactly one field is listed and total is
            // 1.
            query.setPageSize(10);
            listed = fields().selectFileInfoFieldList(dto).getObj();
            assertEquals(1, ((List<?>) listed.get("list")).size());
            assertEquals(1, listed.get("total"));

            // The unpaged list holds 27 fields: the user fields code and title plus 25 others.
            assertEquals(27, fields().selectFileInfoFieldList(tableId).getObj().size());
            List<FileInfoFieldVO> userFields = fields().getFileInfoFieldIsSyncByFileTableId(tableId, TOKEN, PLAT).getObj();
            assertEquals(Arrays.asList("code", "title"), userFields.stream().map(FileInfoFieldVO::getFieldName).sorted().collect(Collectors.toList()));
            Integer maxOrder = fieldDao().getFileInfoFieldOrderMax(tableId);
            assertEquals(maxOrder + 1, fields().getNewFileInfoFieldOrder(tableId).getObj());
            // The expected maximum length is written as 2 + 25 + 1, that is 28.
            assertEquals(2 + 25 + 1, fields().getMaxFileLength(tableId, PLAT, TOKEN).getObj());
        } finally {
            // Only the physical table is dropped here.
            dropTable(table.getFileTableName());
        }
    }

    @Test
    void c13_addAndUpdateField() {
        FileInfoTablePO table = createTable(unique("c_add_"), null, null);
        Long tableId = table.getFileTableId();
        FileInfoFieldPO title = addField(tableId, "title", "标题", "String", null, 0);
        // Without a given length the field gets 50; order 26 places it after the table's existing
        // fields.
        assertEquals(50, title.getFieldLength());
        assertEquals(26, title.getFieldOrder());
        assertEquals(0, title.getFieldScale());
        assertEquals(0, title.getIsSystem());
        assertEquals(0, title.getIsReference());
        MetadataEntityDataItemVO item = dataItem(title.getDataItemId());
        assertEquals("title", item.getDataItemName());
        // The field's own data item is created under the same name with type "0" for a String
        // field.
        assertEquals("0", item.getDataItemType());

        UpdateFileInfoFieldDTO update = new UpdateFileInfoFieldDTO();
        update.setFieldId(title.getFieldId());
        update.setFieldName("title");
        update.setFieldCnName("标题二");
        update.setFieldCode(title.getFieldCode());
        update.setFieldType("String");
        update.setFieldLength(120);
        update.setFieldScale(0);
        update.setIsPrimaryKey(0);
        update.setIsRequired(0);
        update.setIsDesensitization(0);
        update.setDataItemId(title.getDataItemId());
        update.setIsReference(title.getIsReference());
        update.setTokenId(TOKEN);
        // The update keeps name, code, data item and reference flag, and changes only the length
        // (to 120) and the display name.
        ResultEntity<Boolean> updated = fields().updateFileInfoField(update, TOKEN);
        assertEquals(0, updated.getCode(), updated.getMsg());
        FileInfoFieldPO stored = field(tableId, "title");
        assertEquals(120, stored.getFieldLength());
        assertEquals("标题二", stored.getFieldCnName());

        // a masked field gets its masking rule
        com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO masked = addDto(tableId, "id_no", "证件号", unique("m"));
        // unique("m") gives a fresh code, so this add cannot collide with the earlier fields.
        masked.setIsDesensitization(1);
        assertEquals(0, fields().addFileInfoField(masked, TOKEN).getCode());
        Long maskedId = field(tableId, "id_no").getFieldId();
        // Adding a field with the masking flag set must create one masking entry for that field
        // id.
        assertEquals(1, desensitizeService.checkDataDesensitize(Collections.singletonList(maskedId)).size());

        // duplicate name, duplicate code and a keyword are refused; a system field cannot become a key
        FileInfoFieldPO other = addField(tableId, "summary_text", "摘要文本", "String", 100, 0);
        // other supplies an existing code, so each refusal below differs from a valid add in one
        // value only.
        ResultEntity<Boolean> sameName = fields().addFileInfoField(addDto(tableId, "title", "另一个", unique("c")), TOKEN);
        assertNotEquals(0, sameName.getCode());
        ResultEntity<Boolean> sameCode = fields().addFileInfoField(addDto(tableId, "other_name", "其他", other.getFieldCode()), TOKEN);
        assertNotEquals(0, sameCode.getCode());
        // "select" is a SQL keyword and must be refused as a field name.
        ResultEntity<Boolean> keyword = fields().addFileInfoField(addDto(tableId, "select", "关键字", unique("k")), TOKEN);
        assertNotEquals(0, keyword.getCode());
        FileInfoFieldPO system = field(tableId, "lzdc_sys_file_name");
        UpdateFileInfoFieldDTO toKey = new UpdateFileInfoFieldDTO();
        toKey.setFieldId(system.getFieldId());
        toKey.setFieldName(system.getFieldName());
        toKey.setFieldCnName(system.getFieldCnName());
        toKey.setFieldType(system.getFieldType());
        toKey.setFieldLength(system.getFieldLength());
        toKey.setIsPrimaryKey(1);
        toKey.setIsReference(0);
        toKey.setTokenId(TOKEN);
        // The system field keeps its own values, and only the primary-key flag is set to 1, which
        // must be refused.
        assertNotEquals(0, fields().updateFileInfoField(toKey, TOKEN).getCode());
    }

    private static com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO addDto(Long tableId, String name, String cnName, String code) {
        com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO dto = new com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO();
        dto.setFileTableId(tableId);
        dto.setFieldName(name);
        dto.setFieldCnName(cnName);
        dto.setFieldCode(code);
        dto.setFieldType("String");
        dto.setIsDesensitization(0);
        dto.setTokenId(TOKEN);
        return dto;
    }

    @Test
    void c14_deleteAndClearFields() {
        // The deletion below mixes a key field, a plain field and a system field.
        FileInfoTablePO table = createTable(unique("c_delf_"), null, null);
        Long tableId = table.getFileTableId();
        FileInfoFieldPO key = addField(tableId, "code", "编码", "String", 50, 1);
        FileInfoFieldPO own = addField(tableId, "remark", "备注", "String", 200, 0);
        FileInfoFieldPO system = field(tableId, "lzdc_sys_file_name");

        DelFileInfoFieldDTO dto = new DelFileInfoFieldDTO();
        dto.setFileTableId(tableId);
        dto.setSelectKeys(Arrays.asList(key.getFieldId(), own.getFieldId(), system.getFieldId()));
        ResultEntity<Map> deleted = fields().delFileInfoField(dto, TOKEN);
        // A partial failure gives a non-zero code; only the plain field is in successList, as a
        // string id, and failedList has one entry.
        assertNotEquals(0, deleted.getCode());
        assertEquals(Collections.singletonList(String.valueOf(own.getFieldId())), deleted.getObj().get("successList"));
        assertEquals(1, ((List<?>) deleted.getObj().get("failedList")).size());
        // The deleted field loses both its row and its data item, while the system field stays.
        assertNull(field(tableId, "remark"));
        assertNotNull(field(tableId, "lzdc_sys_file_name"));
        assertNull(dataItem(own.getDataItemId()));

        // which of the fields interfaces use (seed: interface 4101 uses file field 430101 of file table 4301)
        GetFileFieldsUsageDTO usage = new GetFileFieldsUsageDTO();
        // Seeded field 430101 is used and 430199 is not, so only the first must be reported.
        usage.setEntityId(4201L);
        usage.setFileTableId(4301L);
        usage.setFileFieldList(Arrays.asList(new GetFileFieldsUsageDTO.FileFieldInfo(430101L, "附件", "attachment", 1),
                new GetFileFieldsUsageDTO.FileFieldInfo(430199L, "未用", "unused", 1)));
        Map<String, Object> used = ((FileInfoFieldManager) fields()).getFileInfoFieldUsage(usage, TOKEN).getObj();
        assertEquals(true, used.get("used"));
        List<FileFieldUsageVO> usedFields = (List<FileFieldUsageVO>) used.get("usage");
        assertEquals(1, usedFields.size());
        assertEquals(430101L, usedFields.get(0).getFieldId());
        assertEquals(4101L, usedFields.get(0).getCollectionInterface().get(0).getInterfaceId());

        // Clearing removes every remaining field, including the key field and its data item.
        assertEquals(0, fields().clearFileFieldAndRelation(tableId, TOKEN).getCode());
        assertTrue(fieldDao().selectFileInfoFieldsByFileTableId(tableId).isEmpty());
        assertNull(dataItem(key.getDataItemId()));
    }

    @Test
    void c15_bindCancelAndImportDataItems() {
        FileInfoTablePO table = createTable(unique("c_bind_"), null, null);
        Long tableId = table.getFileTableId();
        FileInfoFieldPO field = addField(tableId, "pname", "人名", "String", 30, 0);
        Long ownItem = field.getDataItemId();

        BindTheDataItemFileInfoFieldDTO bind = new BindTheDataItemFileInfoFieldDTO();
        bind.setFieldId(field.getFieldId());
        // Binding seeded item 1001 renames the field to the item's name person_name, takes its
        // length 50, marks it as a reference and deletes the field's own data item.
        bind.setDataItemId(1001L);
        bind.setTokenId(TOKEN);
        ResultEntity<Boolean> bound = fields().bindTheDataItemFileInfoField(bind);
        assertEquals(0, bound.getCode(), bound.getMsg());
        FileInfoFieldPO stored = fieldDao().selectFileInfoField(field.getFieldId());
        assertEquals("person_name", stored.getFieldName());
        assertEquals(1001L, stored.getDataItemId());
        assertEquals(1, stored.getIsReference());
        assertEquals(50, stored.getFieldLength());
        assertNull(dataItem(ownItem));

        // Cancelling gives the field a new own data item, whose id comes back as a string and is
        // stored on the field, with the reference flag back at 0.
        ResultEntity<String> cancelled = fields().cancelDataItem(field.getFieldId(), TOKEN);
        assertEquals(0, cancelled.getCode(), cancelled.getMsg());
        stored = fieldDao().selectFileInfoField(field.getFieldId());
        assertEquals(cancelled.getObj(), String.valueOf(stored.getDataItemId()));
        assertEquals(0, stored.getIsReference());
        assertEquals("0", dataItem(stored.getDataItemId()).getDataItemType());

        ImportDataItemDTO importDto = new ImportDataItemDTO();
        // The file table id is passed as entity id, and importing seeded items 1004 and 1006 adds
        // the fields gender and mobile_phone as references.
        importDto.setEntityId(tableId);
        importDto.setUserId(1L);
        importDto.setOrganizationId(1L);
        importDto.setTokenId(TOKEN);
        ListDeleteModelDTO items = new ListDeleteModelDTO();
        items.setSelectKeys(Arrays.asList(1004L, 1006L));
        items.setDeleteField("dataItemId");
        items.setFieldName("dataItemId");
        importDto.setFilterModelList(Collections.singletonList(items));
        ResultEntity<Boolean> imported = fields().importDataItem(importDto);
        assertEquals(0, imported.getCode(), imported.getMsg());
        FileInfoFieldPO gender = field(tableId, "gender");
        assertEquals(1004L, gender.getDataItemId());
        assertEquals(1, gender.getIsReference());
        assertEquals(1, field(tableId, "mobile_phone").getIsReference());
    }

    @Test
    void c16_rulesAndValueRanges() {
        FileInfoTablePO table = createTable(unique("c_rule_"), null, null);
        FileInfoFieldPO field = addField(table.getFileTableId(), "phone", "电话", "String", 20, 0);
        ChooseRuleConfigDTO rules = new ChooseRuleConfigDTO();
        rules.setFieldId(field.getFieldId());
        // Both rule ids are stored on the field as one comma-joined string, "5001,5003".
        rules.setRuleIds(Arrays.asList(5001L, 5003L));
        ResultEntity<Boolean> saved = fields().updateFileInfoFieldRuleConfig(rules, TOKEN);
        assertEquals(0, saved.getCode(), saved.getMsg());
        assertEquals("5001,5003", fieldDao().selectFileInfoField(field.getFieldId()).getDataRule());
        // a rule that needs its configuration is refused without one
        rules.setRuleIds(Collections.singletonList(5002L));
        // Seeded rule 5002 needs its own configuration, so choosing it without one must be
        // refused.
        assertNotEquals(0, fields().updateFileInfoFieldRuleConfig(rules, TOKEN).getCode());

        Map<String, Object> range = new HashMap<>();
        range.put("fieldId", field.getFieldId());
        // nanoTime serves as a code table id that no other field uses.
        long codeTable = System.nanoTime();
        range.put("dataRange", codeTable);
        range.put("data_range_config", "[{\"level\":\"1\",\"selected\":true},{\"level\":\"2\",\"selected\":false}]");
        // Setting the range on one field must update exactly one row; of the two levels in the
        // config, only selected level 1 is listed afterwards.
        assertEquals(1, fields().setDataRangeByFieldId(range, PLAT));
        assertEquals(Collections.singletonList(1), fields().getFileInfoFieldRangeConfigLevelList(field.getFieldId(), TOKEN).getObj());
        assertEquals(field.getFieldId(), fields().getFileItemByDataRange(codeTable, PLAT).getObj().get(0).getFieldId());
        Map<String, Object> replace = new HashMap<>();
        replace.put("dataRange", codeTable);
        // Moving every field from codeTable to codeTable + 1 leaves no field under the old range
        // and the field's stored range at codeTable + 1.
        replace.put("newDataRange", codeTable + 1);
        assertTrue(fields().updateDataRangeByDataRange(replace, PLAT).getObj());
        assertTrue(fields().selectFileItemByDataRange(codeTable, PLAT).isEmpty());
        assertEquals(codeTable + 1, fieldDao().selectFileInfoField(field.getFieldId()).getDataRange());
    }
}
