/*
 * Tests the metadata element manager and the field manager for PLAT. An added element config shows
 * up among the public element column names, is renamed or widened with its column, and disappears
 * when deleted. Values are saved per directory and read back by element name. Field tests build a
 * physical table with sql() and import it through DataBrowseTest.importTable to get an entity with
 * one field per column, then delete, edit, read or convert those fields. Configs created here are
 * deleted before each test ends.
 */
package com.prirera.data.resource.metadata;

import static com.prirera.data.resource.metadata.DataResourceTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.stream.Collectors;
import java.util.List;
import java.util.Map;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.entity.dto.metadata.MetadataElementConfigDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataItemDTO;
import com.prirera.data.resource.entity.vo.metadata.MetadataElementConfigVO;
import com.prirera.data.resource.entity.vo.metadata.MetadataItemVO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteInfoItemDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.service.metadata.IMetadataElement;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Jobs G13-G14 (core metadata elements, IMetadataElement) and G15-G16 (entity fields, IMetadataField). */
public class ElementFieldTest extends ServiceTestBase {

    /**
     * Holds every IMetadataElement bean in the context; element() picks the one for PLAT.
     */
    @Autowired
    List<IMetadataElement> elementBeans;

    /**
     * Casts each bean to IManage and takes the first whose default code equals PLAT. A bean that
     * is not an IManage throws ClassCastException, and no match makes get() throw; either fails
     * the test.
     */
    IMetadataElement element() {
        return elementBeans.stream().filter(e -> PLAT.equals(((IManage) e).getDefaultCode())).findFirst().get();
    }

    /**
     * The Chinese name is the name with a fixed prefix. The method asserts a success code and
     * returns the config with id, order and length filled in by the service.
     */
    MetadataElementConfigVO addElement(String name, String type) {
        MetadataElementConfigDTO dto = new MetadataElementConfigDTO();
        dto.setElementName(name);
        dto.setElementCnName("元" + name);
        dto.setElementDataType(type);
        ResultEntity<MetadataElementConfigVO> r = element().addMetadataElementConfig(dto, TOKEN);
        assertEquals(0, r.getCode(), r.getMsg());
        return r.getObj();
    }

    /**
     * Deletes one config selected by the element_id key and asserts success.
     */
    void deleteElement(Long id) {
        ListDeleteModelDTO del = new ListDeleteModelDTO();
        del.setDeleteField("element_id");
        del.setSelectKeys(Collections.singletonList(id));
        assertTrue(element().deleteMetadataElementConfigByIds(del, TOKEN).getObj());
    }

    /**
     * isRequired 1 marks the value as mandatory; g14 relies on this when it saves an empty
     * required value. The Chinese name prefix reappears in validation messages.
     */
    static MetadataItemDTO item(String name, String type, Integer length, Object value, int required) {
        MetadataItemDTO item = new MetadataItemDTO();
        item.setElementName(name);
        item.setElementCnName("元" + name);
        item.setElementDataType(type);
        item.setElementDataLength(length);
        item.setElementValue(value);
        item.setIsRequired(required);
        return item;
    }

    /**
     * Covers add, list filtering, name validation, rename and widen, and delete of element
     * configs.
     */
    @Test
    void g13_elementConfigs() {
        String name = "e" + uid();
        // The next free order is read before adding, and the added element must take exactly that
        // order.
        int order = element().getNewElementOrder().getObj();
        MetadataElementConfigVO added = addElement(name, "String");
        // A String element added without a length gets 50.
        assertEquals(50, added.getElementDataLength());
        assertEquals(order, added.getElementOrder());
        assertTrue(element().getMetadataPublicElementColumnNames().contains(name));
        assertEquals(name, element().getMetadataElementConfigById(added.getElementId()).getElementName());
        // the caller's groups joined by "or" still pass the list's own conditions: two names of no element list nothing
        FilterModelDTO either = new FilterModelDTO();
        either.setLogicType(1);
        // Each filter contributes its first group, and the two groups are joined by logic type 1.
        // Neither name+"a" nor name+"b" names an element, so the list must be empty.
        either.setFilterGroupModel(new ArrayList<>(Arrays.asList(filter("element_name", 20, name + "a").getFilterGroupModel().get(0),
                filter("element_name", 20, name + "b").getFilterGroupModel().get(0))));
        QueryModelDTO query = new QueryModelDTO();
        query.setFilterModel(either);
        ResultEntity<List<MetadataElementConfigVO>> listed = element().getMetadataElementConfigList(query, 1L, 1L);
        assertEquals(0, listed.getCode(), listed.getMsg());
        assertTrue(listed.getObj().isEmpty(), listed.getObj().toString());
        // the same name again, and a name with other characters, are refused
        MetadataElementConfigDTO dup = new MetadataElementConfigDTO();
        dup.setElementName(name);
        dup.setElementDataType("Int");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_METADATA_NAME_EXISTS.getCode(), element().addMetadataElementConfig(dup, TOKEN).getCode());
        // A hyphen is outside the allowed column-name characters, so the name is refused.
        dup.setElementName(name + "-x");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_COLUMN_NAME_NO_CONFORMITY.getCode(), element().addMetadataElementConfig(dup, TOKEN).getCode());

        // rename and widen: the column follows
        MetadataElementConfigDTO upd = new MetadataElementConfigDTO();
        upd.setElementId(added.getElementId());
        upd.setElementName(name + "x");
        upd.setElementCnName("改");
        upd.setElementDataType("String");
        upd.setElementDataLength(80);
        upd.setElementOrder(added.getElementOrder());
        // The name is first overwritten with name+"-x" to test the refusal, then set back to
        // name+"x" for the real update.
        upd.setElementName(name + "-x");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_COLUMN_NAME_NO_CONFORMITY.getCode(), element().updateMetadataElementConfig(upd, TOKEN).getCode());
        upd.setElementName(name + "x");
        ResultEntity<MetadataElementConfigVO> updated = element().updateMetadataElementConfig(upd, TOKEN);
        assertEquals(0, updated.getCode(), updated.getMsg());
        // The rename moves the column, so the new name is listed and the old one is not. The
        // length is widened to 80.
        List<String> columns = element().getMetadataPublicElementColumnNames();
        assertTrue(columns.contains(name + "x"));
        assertFalse(columns.contains(name));
        assertEquals(80, element().getMetadataElementConfigById(added.getElementId()).getElementDataLength());

        deleteElement(added.getElementId());
        // After deletion, the lookup by id still returns an object, but its id is null.
        assertNull(element().getMetadataElementConfigById(added.getElementId()).getElementId());
        assertFalse(element().getMetadataPublicElementColumnNames().contains(name + "x"));
    }

    /**
     * Covers value validation and saving, reading and deleting values for a directory.
     */
    @Test
    void g14_elementValues() {
        // type checks
        assertTrue(element().validateValueIsFitFieldType(item("y", "Int", 4, "1.5", 0)).contains("元y】的数据类型为:整数"));
        // The four-character "abcd" exceeds length 3, so the message contains the text checked
        // here.
        assertTrue(element().validateValueIsFitFieldType(item("s", "String", 3, "abcd", 0)).contains("长度"));
        // A value that fits its type yields an empty message.
        assertEquals("", element().validateValueIsFitFieldType(item("d", "DateTime", 0, "2020-01-01", 0)));

        String name = "v" + uid();
        MetadataElementConfigVO config = addElement(name, "String");
        MetadataElementConfigVO ratio = addElement(name + "d", "Double");
        try {
            DirectoryTreeVO dir = saveDir("g14" + uid(), DCConst.MetadataDirectoryType.DIRECTORY, null);
            MetadataItemDTO value = item(name, "String", 50, "hello", 1);
            value.setDirectoryId(dir.getDirectoryId());
            // a required value missing, a value too long
            assertEquals(StatusCodeEnum.DATA_RESOURCE_MANDATORY_FIELD_NO_EMPTY.getCode(),
                    element().saveMetadataPublicElement(Collections.singletonList(item(name, "String", 50, "", 1)), TOKEN).getCode());
            // A three-character value over length 2 returns code -1 rather than a named status
            // code. Neither refused item has a directory id.
            assertEquals(-1, element().saveMetadataPublicElement(Collections.singletonList(item(name, "String", 2, "abc", 1)), TOKEN).getCode());

            assertTrue(element().saveMetadataPublicElement(Collections.singletonList(value), TOKEN).getObj());
            // Values are read back by directory id as a map keyed by element name.
            assertEquals("hello", element().getMetadataPublicElementById(dir.getDirectoryId()).get(name));
            // Saving the same item again for the same directory replaces the value, so the read
            // below sees "again".
            value.setElementValue("again");
            assertTrue(element().saveMetadataPublicElement(Collections.singletonList(value), TOKEN).getObj());
            MetadataItemVO read = element().getMetadataItemList(dir.getDirectoryId()).getObj().stream()
                    .filter(i -> name.equals(i.getElementName())).findFirst().get();
            assertEquals("again", read.getElementValue());
            assertTrue(element().isMetadataPublicElementHasData());
            // a Double keeps its decimals
            MetadataItemDTO decimal = item(name + "d", "Double", 50, "3.14", 0);
            decimal.setDirectoryId(dir.getDirectoryId());
            assertTrue(element().saveMetadataPublicElement(Collections.singletonList(decimal), TOKEN).getObj());
            // The Double value comes back as a Number and compares exactly with 3.14.
            assertEquals(3.14, ((Number) element().getMetadataPublicElementById(dir.getDirectoryId()).get(name + "d")).doubleValue());

            assertTrue(element().deleteMetadataPublicElementById(dir.getDirectoryId()));
            Map row = element().getMetadataPublicElementById(dir.getDirectoryId());
            // After the delete, either no row or an empty row is accepted.
            assertTrue(row == null || row.isEmpty());
        } finally {
            // Both configs are deleted even when an assert fails, so their columns do not outlive
            // the test.
            deleteElement(config.getElementId());
            deleteElement(ratio.getElementId());
        }
    }

    @Autowired
    IMetadataField field;

    /** The fields of a table imported under a new directory: [directory id, entity id] and its fields by name. */
    static Map<String, MetadataEntityInfoItemVO> importedFields(String table, long[] ids) {
        // A fresh parent holds only this import. ids is an output parameter: ids[0] receives the
        // directory id and ids[1] the entity id. toMap throws IllegalStateException if two fields
        // share a name.
        DirectoryTreeVO parent = saveDir("fp" + uid(), DCConst.MetadataDirectoryType.DIRECTORY, null);
        ResultEntity<List<DirectoryTreeVO>> imported = DataBrowseTest.importTable(parent.getDirectoryId(), table);
        assertEquals(0, imported.getCode(), imported.getMsg());
        Long dirId = imported.getObj().get(0).getDirectoryId();
        MetadataEntityVO entity = dr().getMetadataEntityByDirectoyId(dirId, TOKEN, DCConst.DataResourceCategory.DATA, PLAT).getObj();
        ids[0] = dirId;
        ids[1] = entity.getEntityId();
        return dr().getEntityInfoItemsByEntityId(entity.getEntityId(), TOKEN, DCConst.DataResourceCategory.DATA).getObj().stream()
                .collect(Collectors.toMap(MetadataEntityInfoItemVO::getInfoItemName, f -> f));
    }

    /**
     * Covers deleting key and non-key fields and editing the key flag of the last business key.
     */
    @Test
    void g15_deleteAndEditFields() throws Exception {
        String table = "g15_" + uid();
        try {
            // The primary key is composite, lzdc_sys_dbid plus code. The table has no rows, so
            // dropping a column is possible.
            sql("create table " + table + " (lzdc_sys_dbid bigint, code varchar(20), name varchar(50), note varchar(50), primary key (lzdc_sys_dbid, code))");
            long[] ids = new long[2];
            Map<String, MetadataEntityInfoItemVO> fields = importedFields(table, ids);
            Long code = fields.get("code").getInfoItemId(), name = fields.get("name").getInfoItemId();

            // a key field is kept, the other one goes, its column too (the table is empty)
            DeleteInfoItemDTO del = new DeleteInfoItemDTO();
            // code is a key field and name is not. The result lists their ids as strings, code
            // under failedList and name under successList.
            del.setSelectKeys(Arrays.asList(code, name));
            del.setPlatCode(PLAT);
            del.setIsResources(DCConst.DataResourceCategory.DATA);
            del.setEnableLzdp(false);
            ResultEntity<Map> r = field.delMetadataEntityInfoItems(ids[1], del, TOKEN, 0);
            assertEquals(Collections.singletonList(code.toString()), r.getObj().get("failedList"));
            assertEquals(Collections.singletonList(name.toString()), r.getObj().get("successList"));
            Map<String, MetadataEntityInfoItemVO> left = dr().getEntityInfoItemsByEntityId(ids[1], TOKEN, DCConst.DataResourceCategory.DATA).getObj().stream()
                    .collect(Collectors.toMap(MetadataEntityInfoItemVO::getInfoItemName, f -> f));
            assertTrue(left.containsKey("code"));
            assertFalse(left.containsKey("name"));

            // the last business key may not lose its key flag
            SaveMetadataValueEntityFieldDTO upd = new SaveMetadataValueEntityFieldDTO();
            MetadataValueEntityFieldDTO target = new MetadataValueEntityFieldDTO();
            // The field is identified by its id, entity and directory. The single item sets
            // lzdc_sys_is_biz_primary_key to "0" on code.
            target.setLzdc_sys_id(code);
            target.setLzdc_sys_entity_id(ids[1]);
            target.setLzdc_sys_directory_id(ids[0]);
            upd.setMetadataValueEntityField(target);
            // Written fully qualified because a different MetadataItemDTO from another package is
            // imported.
            com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO pk = new com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO();
            pk.setElementName("lzdc_sys_is_biz_primary_key");
            pk.setElementValue("0");
            upd.setItems(Collections.singletonList(pk));
            upd.setIsResources(DCConst.DataResourceCategory.DATA);
            upd.setEnableLzdp(false);
            upd.setTokenId(TOKEN);
            assertEquals(StatusCodeEnum.DATA_RESOURCE_LAST_PRIMARY_KEY.getCode(), field.updateField(upd, TOKEN, PLAT).getCode());
        } finally {
            // Drops the table and its _history name, whether or not the asserts passed.
            sql("drop table if exists " + table, "drop table if exists " + table + "_history");
        }
    }

    /**
     * Covers reading fields by id and converting a raw field map into an info item.
     */
    @Test
    void g16_readAndConvertFields() throws Exception {
        String table = "g16_" + uid();
        try {
            sql("create table " + table + " (lzdc_sys_dbid bigint primary key, name varchar(50), note varchar(50))");
            long[] ids = new long[2];
            Map<String, MetadataEntityInfoItemVO> fields = importedFields(table, ids);
            List<Long> wanted = Arrays.asList(fields.get("note").getInfoItemId(), fields.get("name").getInfoItemId());
            // The ids are requested as note then name, and the result keeps that requested order
            // rather than column order.
            List<MetadataFieldVO> read = field.getFieldListByIds(wanted, TOKEN, DCConst.DataResourceCategory.DATA, PLAT).getObj();
            assertEquals(Arrays.asList("note", "name"), read.stream().map(MetadataFieldVO::getInfoItemName).collect(Collectors.toList()));

            // All values are strings. The conversion parses "5" to id 5L, "7" to entity 5L's
            // neighbour 7L, and "1" to isPrimaryKey 1, and it needs no database.
            Map<String, Object> map = new HashMap<>();
            map.put("lzdc_sys_id", "5");
            map.put("lzdc_sys_entity_id", "7");
            map.put("lzdc_sys_field_name", "n");
            map.put("lzdc_sys_is_biz_primary_key", "1");
            MetadataEntityInfoItemPO po = field.metadataFieldToInfoItem(map);
            assertEquals(5L, po.getInfoItemId());
            assertEquals(7L, po.getEntityId());
            assertEquals("n", po.getInfoItemName());
            assertEquals(1, po.getIsPrimaryKey());
        } finally {
            // Cleanup mirrors g15: the table and its _history name are dropped.
            sql("drop table if exists " + table, "drop table if exists " + table + "_history");
        }
    }
}
