/*
 * Integration tests for entity fields that run against live databases. Metadata calls go through
 * IInfoItem, IInfoItemSync and IComplexInfoItem, and the resulting columns are read over plain
 * JDBC from dc_business on MariaDB and from Postgres. The helpers build on each other in a fixed
 * order: entity makes a table directory and binds its entity to a data source and table, addField
 * adds a field with its own data item, push creates or alters the table, and pushed runs all
 * three. Each test uses table names made unique by uid and drops the tables it created in a
 * finally block. Data items are read through a DataStandardClient that Spring injects into a
 * static field, and h8 adds an interface to a shared Seed section under a lock.
 */
package com.prirera.data.resource.metadata.infoitem;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.InfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.data.center.entity.dto.standard.metadata.BatchSaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataItemElementDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataElementConfigVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.BatchEditDataItemDTO;
import com.prirera.data.resource.entity.dto.metadata.BatchEditDataItemsDTO;
import com.prirera.data.resource.entity.dto.metadata.BindTheDataItemInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.DragSortMetaDataInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportDataItemDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportInfoItemToEntityParamDTO;
import com.prirera.data.resource.entity.vo.metadata.InfoItemDataRangeVO;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.metadata.IComplexInfoItem;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.AddChildInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.SaveChildEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.SyncChildItemInfosToDbDTO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.BeanUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteInfoItemDTO;
import com.prirera.data.center.entity.vo.resource.metadata.InfoItemUsageVO;
import standin.Seed;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckDataItemNameDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckInfoItemCodeIsExistsDTO;
import com.prirera.data.resource.entity.dto.metadata.SuitUsePrimaryKeyDTO;
import com.prirera.data.resource.entity.dto.metadata.FromDbSychDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.SaveMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.SyncItemInfosToDbDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateInfoItemDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.Test;

/** Jobs H1-H14: fields (info items) of an entity, pushed to and pulled from a table of dc_business. */
public class InfoItemTest extends ServiceTestBase {

    /**
     * Default platform for the tests; h5 switches to "Manage" for the edits it covers.
     */
    static final String PLAT = "Collection";
    static final String TOKEN = "test-token";
    static final Integer DATA = DCConst.DataResourceCategory.DATA;
    /**
     * Read directly to check which columns a push actually created.
     */
    static final String BUSINESS_URL = "jdbc:mariadb://127.0.0.1:3306/dc_business";
    /**
     * The Postgres side, used by h6 through data source 2.
     */
    static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";

    static IDataResource dr(String plat) {
        return ServiceUtil.getDataResourceManager(plat, IDataResource.class);
    }

    /**
     * Static so the static helper dataItem can use it. It is set only once Spring autowires a test
     * instance through setStandard.
     */
    static DataStandardClient standard;

    @Autowired
    void setStandard(DataStandardClient client) {
        standard = client;
    }

    static IInfoItemSync sync(String plat) {
        return ServiceUtil.getInfoItemSyncManager(plat, IInfoItemSync.class);
    }

    static IComplexInfoItem complex(String plat) {
        return ServiceUtil.getInfoItemManager(plat, IComplexInfoItem.class);
    }

    static IInfoItem ii(String plat) {
        return ServiceUtil.getInfoItemManager(plat, IInfoItem.class);
    }

    /**
     * Runs the statements in order on a single connection and statement, then closes both. Any
     * failure propagates to the caller.
     */
    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(BUSINESS_URL, "root", ""); Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
        }
    }

    /** Column name -> column type of a table of dc_business (empty when there is no such table). */
    static Map<String, String> columns(String table) throws Exception {
        // A LinkedHashMap keeps the ordinal_position order. Names and types are lowercased, so
        // "BIGINT(20)" is stored as "bigint(20)".
        Map<String, String> cols = new LinkedHashMap<>();
        try (Connection c = DriverManager.getConnection(BUSINESS_URL, "root", ""); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select column_name, column_type from information_schema.columns where table_schema = 'dc_business' and table_name = '" + table + "' order by ordinal_position")) {
            while (rs.next()) {
                cols.put(rs.getString(1).toLowerCase(), rs.getString(2).toLowerCase());
            }
        }
        return cols;
    }

    /** A data table directory of the platform whose entity names table in data source 1 (made through the G jobs). */
    static MetadataEntityVO entity(String plat, String table) {
        // Data source 1 is the dc_business database that columns() and sql() read.
        return entity(plat, table, 1L);
    }

    /**
     * Another source id binds the entity to another database; h6 passes 2 for Postgres.
     */
    static MetadataEntityVO entity(String plat, String table, Long dataSourceId) {
        MetadataDirectoryDTO dto = new MetadataDirectoryDTO();
        dto.setDirectoryName(table);
        dto.setDirectoryCode(table);
        // ITEM_INFO makes this a table directory, which comes with an entity of its own.
        dto.setDirectoryType(DCConst.MetadataDirectoryType.ITEM_INFO);
        dto.setDataResourceCategory(DATA);
        dto.setDataCategory(DATA);
        dto.setTokenId(TOKEN);
        ResultEntity<DirectoryTreeVO> dir = dr(plat).saveMetadataDirectory(dto, TOKEN, plat);
        assertEquals(0, dir.getCode(), dir.getMsg());
        Long dirId = dir.getObj().getDirectoryId();
        // Saving the directory created its entity, and it is read back here only to get that
        // entity's id.
        MetadataEntityVO entity = dr(plat).getMetadataEntityByDirectoyId(dirId, TOKEN, DATA, plat).getObj();
        SaveMetadataEntityDTO save = new SaveMetadataEntityDTO();
        save.setDirectoryId(dirId);
        save.setEntityId(entity.getEntityId());
        save.setDataSourceId(dataSourceId);
        save.setEntityTableName(table);
        save.setPlatCode(plat);
        save.setDataResourceCategory(DATA);
        save.setDataCategory(DATA);
        save.setTokenId(TOKEN);
        // Binds the entity to the data source and table name, which push and fromDbSych rely on
        // later.
        ResultEntity<Boolean> saved = dr(plat).saveMetadataEntity(save);
        assertEquals(0, saved.getCode(), saved.getMsg());
        // Read again so the returned VO carries the data source id and table name that were just
        // saved.
        return dr(plat).getMetadataEntityByEntityId(entity.getEntityId(), DATA, TOKEN).getObj();
    }

    /**
     * One named element of a field's metadata; the value can be of any type.
     */
    static MetadataItemDTO item(String name, Object value) {
        MetadataItemDTO item = new MetadataItemDTO();
        item.setElementName(name);
        item.setElementValue(value);
        return item;
    }

    /** Adds a field with a private data item (job H4). */
    static ResultEntity<Boolean> addField(String plat, MetadataEntityVO entity, String name, String column, String type, Integer length, int pk) {
        // Each element is keyed by its lzdc_sys_ name. The pk value sets both the primary-key flag
        // and the required flag, so a key field is also required.
        SaveMetadataValueEntityFieldDTO dto = new SaveMetadataValueEntityFieldDTO();
        dto.setIsResources(DATA);
        // The empty strings for the data item id, code, reference and serial number leave those
        // values unset for the call to fill in.
        dto.setItems(new ArrayList<>(Arrays.asList(item("lzdc_sys_entity_id", entity.getEntityId()), item("lzdc_sys_field_name", name),
                item("lzdc_sys_field_code", column), item("lzdc_sys_physical_field_name", column), item("lzdc_sys_data_type", type),
                item("lzdc_sys_data_length", length), item("lzdc_sys_data_scale", 0), item("lzdc_sys_is_biz_primary_key", pk),
                item("lzdc_sys_is_required", pk), item("lzdc_sys_data_item_id", ""), item("lzdc_sys_data_item_code", ""),
                item("lzdc_sys_is_reference", ""), item("lzdc_sys_serial_number", ""))));
        MetadataValueEntityFieldDTO field = new MetadataValueEntityFieldDTO();
        // The entity and directory ids are given again on the field DTO as well as among the
        // items.
        field.setLzdc_sys_entity_id(entity.getEntityId());
        field.setLzdc_sys_directory_id(entity.getDirectoryId());
        dto.setMetadataValueEntityField(field);
        // User and organization ids are both 1.
        return ii(plat).addMetadataEntityInfoItems(dto, plat, 1L, 1L, TOKEN);
    }

    static List<MetadataEntityInfoItemPO> fields(String plat, MetadataEntityVO entity) {
        return ii(plat).getEntityInfoItemsByEntityId(entity.getEntityId(), plat, DATA, TOKEN);
    }

    static MetadataEntityInfoItemPO field(String plat, MetadataEntityVO entity, String column) {
        // Matching on the physical name ignores case. The result is null when no field matches,
        // which lets h12 assert that an unimported column is absent.
        return fields(plat, entity).stream().filter(f -> column.equalsIgnoreCase(f.getDataItemName())).findFirst().orElse(null);
    }

    static MetadataEntityInfoItemPO byId(String plat, MetadataEntityVO entity, Long id) {
        // Compared with Long.equals, so two ids match by value rather than by reference.
        return fields(plat, entity).stream().filter(f -> id.equals(f.getInfoItemId())).findFirst().orElse(null);
    }

    static ResultEntity<Boolean> push(String plat, MetadataEntityVO entity) {
        // A selectAll filter syncs every field of the entity, to the data source the entity is
        // bound to.
        SyncItemInfosToDbDTO dto = new SyncItemInfosToDbDTO();
        dto.setEntityId(entity.getEntityId());
        dto.setDirectoryId(entity.getDirectoryId());
        dto.setDataSourceId(entity.getDataSourceId());
        dto.setIsRes(DATA);
        ListDeleteModelDTO all = new ListDeleteModelDTO();
        all.setSelectAll(true);
        dto.setFilterModel(all);
        return ii(plat).syncItemInfosToDB(dto, plat, TOKEN);
    }

    /** An entity of the platform with the fields id (Long, key) and name (String 50), pushed to its table. */
    static MetadataEntityVO pushed(String plat, String table) {
        // The key field id is a Long of length 20 with pk = 1; name is a String of 50. Every step
        // is asserted, so a broken setup fails here rather than later in the test.
        MetadataEntityVO entity = entity(plat, table);
        ResultEntity<Boolean> r = addField(plat, entity, "编号", "id", "Long", 20, 1);
        assertEquals(0, r.getCode(), r.getMsg());
        assertTrue(r.getObj());
        assertTrue(addField(plat, entity, "名称", "name", "String", 50, 0).getObj());
        ResultEntity<Boolean> pushed = push(plat, entity);
        assertEquals(0, pushed.getCode(), pushed.getMsg());
        return entity;
    }

    static EntityItemInfoSearchDTO search(String plat, MetadataEntityVO entity) {
        EntityItemInfoSearchDTO dto = new EntityItemInfoSearchDTO();
        dto.setEntityId(entity.getEntityId());
        dto.setPlatCode(plat);
        dto.setTokenId(TOKEN);
        dto.setIsResources(DATA);
        QueryModelDTO query = new QueryModelDTO();
        // Page 0 of size 50, which is room enough for the few fields these tests create.
        query.setPageIndex(0);
        query.setPageSize(50);
        dto.setQuery(query);
        return dto;
    }

    @Test
    void h4_addFields_h6_push() throws Exception {
        // Fields are stored in metadata, while the table exists only after the push; the finally
        // block drops it either way.
        String table = "h_p" + uid();
        try {
            MetadataEntityVO entity = pushed(PLAT, table);
            MetadataEntityInfoItemPO name = field(PLAT, entity, "name");
            assertEquals("名称", name.getInfoItemName());
            assertEquals("String", name.getDataType());
            assertEquals(50, name.getDataLength());
            Map<String, String> cols = columns(table);
            // Long of length 20 became bigint(20) and String 50 became varchar(50). The push also
            // added the system column lzdc_sys_dbid.
            assertEquals("bigint(20)", cols.get("id"));
            assertEquals("varchar(50)", cols.get("name"));
            assertTrue(cols.containsKey("lzdc_sys_dbid"), cols.toString());

            // a second push adds a new field's column to the existing table
            assertTrue(addField(PLAT, entity, "备注", "memo", "String", 20, 0).getObj());
            // The table exists by now, so this push has to alter it rather than create it.
            assertEquals(0, push(PLAT, entity).getCode());
            assertEquals("varchar(20)", columns(table).get("memo"));

            // the same physical name again is refused
            ResultEntity<Boolean> dup = addField(PLAT, entity, "名称2", "name", "String", 50, 0);
            // Passes whether the result is false or null.
            assertNotEquals(Boolean.TRUE, dup.getObj());
        } finally {
            sql("drop table if exists " + table);
        }
    }

    @Test
    void h6_pushToPostgres() throws Exception {
        String table = "h_pg" + uid();
        // Data source 2 sends the push to Postgres, which the checks below query directly.
        MetadataEntityVO entity = entity(PLAT, table, 2L);
        try {
            // nothing to push yet
            assertEquals(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_ITEMS_NULL_FAILED.getCode(), push(PLAT, entity).getCode());
            assertTrue(addField(PLAT, entity, "编号", "id", "Long", 20, 1).getObj());
            assertTrue(addField(PLAT, entity, "名称", "name", "String", 40, 0).getObj());
            ResultEntity<Boolean> r = push(PLAT, entity);
            assertEquals(0, r.getCode(), r.getMsg());
            Map<String, String> cols = new LinkedHashMap<>();
            try (Connection c = DriverManager.getConnection(PG_URL, "postgres", ""); Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("select column_name, data_type, character_maximum_length from information_schema.columns where table_schema = 'public' and table_name = '" + table + "'")) {
                while (rs.next()) {
                    // The type is combined with its length when the length is not null: "character
                    // varying" with 40 gives "character varying(40)", while bigint has no length
                    // and stays "bigint".
                    cols.put(rs.getString(1), rs.getString(2) + (rs.getObject(3) == null ? "" : "(" + rs.getInt(3) + ")"));
                }
            }
            assertEquals("bigint", cols.get("id"), cols.toString());
            assertEquals("character varying(40)", cols.get("name"));
            assertTrue(cols.containsKey("lzdc_sys_dbid"));
        } finally {
            try (Connection c = DriverManager.getConnection(PG_URL, "postgres", ""); Statement st = c.createStatement()) {
                // Dropped in the public schema, the same schema the query above read.
                st.execute("drop table if exists public." + table);
            }
        }
    }

    @Test
    void h1_listFields() throws Exception {
        String table = "h_l" + uid();
        try {
            MetadataEntityVO entity = pushed(PLAT, table);
            // Added after the push, so this field has no column in the table.
            ResultEntity<Boolean> draftAdded = addField(PLAT, entity, "草稿", "draft", "Int", 10, 0);
            assertEquals(0, draftAdded.getCode(), draftAdded.getMsg());
            EntityItemInfoSearchDTO dto = search(PLAT, entity);
            // Asks for a sync status on each returned row.
            dto.setIsSyncFieldStatus(DCConst.TRUE);
            ResultEntity<MetadataItemAndValueVO> r = ii(PLAT).getInfoItems(dto);
            assertEquals(0, r.getCode(), r.getMsg());
            List<Map<String, Object>> rows = r.getObj().getData();
            // Three rows (id, name and draft), even though the same pushed setup stores ten fields
            // in h13.
            assertEquals(3, rows.size(), rows.toString());
            Map<String, Object> name = rows.stream().filter(m -> "name".equals(m.get("lzdc_sys_physical_field_name"))).findFirst().get();
            // String.valueOf compares the status as text whatever its stored type. Synced fields
            // read "1" and the draft reads "0".
            assertEquals("1", String.valueOf(name.get("lzdc_sys_sync_status")));
            assertEquals("String", name.get("lzdc_sys_data_type"));
            Map<String, Object> draft = rows.stream().filter(m -> "draft".equals(m.get("lzdc_sys_physical_field_name"))).findFirst().get();
            assertEquals("0", String.valueOf(draft.get("lzdc_sys_sync_status")));
            // the view of the fields, the draft saved without a sync status among them
            assertTrue(ii(PLAT).getViewFields(search(PLAT, entity)).getObj().stream().anyMatch(f -> "draft".equals(f.getDataItemName())));

            // The plain list gives the same three fields.
            assertEquals(3, ii(PLAT).getInfoItemList(search(PLAT, entity), PLAT, TOKEN).getObj().size());
        } finally {
            sql("drop table if exists " + table);
        }
    }

    @Test
    void h2_lookups() throws Exception {
        String table = "h_k" + uid();
        // Never pushed, so there is no table to drop.
        MetadataEntityVO entity = entity(PLAT, table);
        assertTrue(addField(PLAT, entity, "名称", "name", "String", 50, 0).getObj());
        assertTrue(addField(PLAT, entity, "年龄", "age", "Int", 10, 0).getObj());
        MetadataEntityInfoItemPO age = field(PLAT, entity, "age");
        // Orders follow the order of adding, starting at 1.
        assertEquals(2, age.getInfoItemOrder());
        // With orders 1 and 2 taken the call reports 3, that is, the next order to assign rather
        // than the highest one in use.
        assertEquals(3, ii(PLAT).getInfoItemMaxOrder(entity.getEntityId(), PLAT, DATA, TOKEN).getObj());
        MetadataEntityInfoItemVO byId = ii(PLAT).getMetadataEntityInfoItemById(age.getInfoItemId(), PLAT, TOKEN, entity.getEntityId(), entity.getDirectoryId(), DATA).getObj();
        assertEquals("年龄", byId.getInfoItemName());
        // An unknown id still returns a success result, only with a null payload.
        assertNull(ii(PLAT).getMetadataEntityInfoItemById(-1L, PLAT, TOKEN, entity.getEntityId(), entity.getDirectoryId(), DATA).getObj());
        List<InfoItemVO> items = ii(PLAT).getMetadataInfoItems(search(PLAT, entity)).getObj();
        assertEquals(2, items.size());
        // a view request without a query model: the entity's fields all the same
        EntityItemInfoSearchDTO noQuery = search(PLAT, entity);
        // With no query model and the view flag set, the call still has to return both fields.
        noQuery.setQuery(null);
        noQuery.setIsView(DCConst.TRUE);
        assertEquals(2, ii(PLAT).getMetadataInfoItems(noQuery).getObj().size());
        assertEquals(2, ii(PLAT).getEntityInfoItemListByEntityId(entity.getEntityId(), TOKEN, PLAT, entity.getDirectoryId(), DATA).getObj().size());
    }

    @Test
    void h3_validate() throws Exception {
        String table = "h_v" + uid();
        MetadataEntityVO entity = entity(PLAT, table);
        assertTrue(addField(PLAT, entity, "名称", "name", "String", 50, 0).getObj());
        BatchCheckDataItemNameParamDTO dto = new BatchCheckDataItemNameParamDTO();
        dto.setEntityId(entity.getEntityId());
        dto.setIsDataItemName(true);
        dto.setIsResources(DATA);
        dto.setPlatCode(PLAT);
        dto.setTokenId(TOKEN);
        CheckDataItemNameDTO check = new CheckDataItemNameDTO();
        // Upper case "NAME" still clashes with the stored "name", so the name check ignores case.
        check.setDataItemName("NAME");
        dto.setCheckDataItemNameList(new ArrayList<>(Arrays.asList(check)));
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(), ii(PLAT).checkDataItemNameIsUse(dto).getCode());
        check.setDataItemName("select");
        // A database keyword gets its own code, even though no field uses that name.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_DATABASE_KEY_WORD.getCode(), ii(PLAT).checkDataItemNameIsUse(dto).getCode());
        check.setDataItemName("free_col");
        ResultEntity<Boolean> free = ii(PLAT).checkDataItemNameIsUse(dto);
        assertEquals(0, free.getCode(), free.getMsg());
        // Code 0 with false means the name is free.
        assertFalse(free.getObj());

        // field codes: taken in the entity, free elsewhere
        CheckInfoItemCodeIsExistsDTO code = new CheckInfoItemCodeIsExistsDTO();
        code.setEntityId(entity.getEntityId());
        code.setInfoItemCode("name");
        code.setIsResources(DATA);
        // Without an infoItemId, a code already used in the entity is refused.
        assertNotEquals(0, ii(PLAT).checkInfoItemCodeIsExists(code, PLAT, TOKEN).getCode());
        code.setInfoItemId(field(PLAT, entity, "name").getInfoItemId());
        // Naming the owning field excludes it from the check, as when a field keeps its own code
        // during an edit.
        assertEquals(0, ii(PLAT).checkInfoItemCodeIsExists(code, PLAT, TOKEN).getCode());
        code.setInfoItemId(null);
        code.setInfoItemCode("free_code");
        assertEquals(0, ii(PLAT).checkInfoItemCodeIsExists(code, PLAT, TOKEN).getCode());

        SuitUsePrimaryKeyDTO pk = new SuitUsePrimaryKeyDTO();
        pk.setEntityId(entity.getEntityId());
        pk.setInfoItemId(field(PLAT, entity, "name").getInfoItemId());
        pk.setIsResource(DATA);
        // The name field is reported as fit to be a primary key.
        assertTrue(ii(PLAT).isSuitUsePrimaryKey(pk, PLAT, TOKEN).getObj());
    }

    static MetadataEntityDataItemVO dataItem(Long id) {
        // The payload is null once the item is gone, which h5 and h8 use to show that a private
        // data item was removed.
        return standard.getMetadataEntityDataItemById(id, PLAT, TOKEN).getObj();
    }

    /**
     * Builds a batch that sets one element on one field.
     */
    static BatchSaveMetadataValueFieldDTO fieldUpdate(MetadataEntityVO entity, Long fieldId, String element, String value) {
        SaveMetadataItemElementDTO item = new SaveMetadataItemElementDTO();
        item.setElementName(element);
        item.setElementValue(value);
        SaveMetadataValueFieldDTO f = new SaveMetadataValueFieldDTO();
        f.setId(fieldId);
        f.setItems(new ArrayList<>(Arrays.asList(item)));
        BatchSaveMetadataValueFieldDTO dto = new BatchSaveMetadataValueFieldDTO();
        dto.setEntityId(entity.getEntityId());
        dto.setDirectoryId(entity.getDirectoryId());
        dto.setDataCategory(DATA);
        dto.setFields(new ArrayList<>(Arrays.asList(f)));
        return dto;
    }

    @Test
    void h5_editFields() throws Exception {
        MetadataEntityVO entity = entity(PLAT, "h_e" + uid());
        assertTrue(addField(PLAT, entity, "手机", "phone", "String", 11, 0).getObj());
        MetadataEntityInfoItemPO phone = field(PLAT, entity, "phone");
        // Kept so the test can show that binding a standard item removes this private one.
        Long oldItem = phone.getDataItemId();
        assertNotNull(dataItem(oldItem));

        // bind the standard data element 1006 (mobile_phone): the private data item goes
        BindTheDataItemInfoItemDTO bind = new BindTheDataItemInfoItemDTO();
        bind.setInfoItemId(phone.getInfoItemId());
        bind.setDataItemId(1006L);
        bind.setIsResources(DATA);
        ResultEntity<Boolean> bound = ii(PLAT).bindTheDataItemInfoItem(bind, PLAT, TOKEN);
        assertEquals(0, bound.getCode(), bound.getMsg());
        assertEquals(1006L, byId(PLAT, entity, phone.getInfoItemId()).getDataItemId());
        // The old private data item no longer exists.
        assertNull(dataItem(oldItem));

        // rules
        ChooseRuleConfigDTO rule = new ChooseRuleConfigDTO();
        rule.setFieldId(phone.getInfoItemId());
        rule.setIsResource(DATA);
        // A single rule id; below, the stored rule reads back as that id's text.
        rule.setRuleIds(new ArrayList<>(Arrays.asList(5003L)));
        ResultEntity<Boolean> ruled = ii(PLAT).updateInfoItemRuleConfig(rule, TOKEN);
        assertEquals(0, ruled.getCode(), ruled.getMsg());
        assertEquals("5003", byId(PLAT, entity, phone.getInfoItemId()).getDataRule());
        rule.setFieldId(-1L);
        // An unknown field id fails with the field-lookup code rather than saving anything.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(), ii(PLAT).updateInfoItemRuleConfig(rule, TOKEN).getCode());

        // plain update
        ResultEntity<Boolean> updated = ii(PLAT).updateInfoItem(fieldUpdate(entity, phone.getInfoItemId(), "lzdc_sys_description", "备注x"), TOKEN);
        assertEquals(0, updated.getCode(), updated.getMsg());
        assertTrue(updated.getObj());
        assertEquals("备注x", byId(PLAT, entity, phone.getInfoItemId()).getDescription());

        // the edits that read and write the platform's item table: a renamed field, a batch edit of its data item
        String manage = "Manage";
        MetadataEntityVO m = entity(manage, "h_m" + uid());
        assertTrue(addField(manage, m, "编号", "code", "String", 20, 0).getObj());
        MetadataEntityInfoItemPO code = field(manage, m, "code");
        UpdateInfoItemDTO rename = new UpdateInfoItemDTO();
        rename.setInfoItemId(code.getInfoItemId());
        rename.setEntityId(m.getEntityId());
        rename.setInfoItemName("编号2");
        // The code and order stay as they were, so only the name changes.
        rename.setInfoItemCode("code");
        rename.setInfoItemOrder(code.getInfoItemOrder());
        rename.setIsRes(DATA);
        rename.setPlatCode(manage);
        rename.setTokenId(TOKEN);
        assertTrue(ii(manage).updateDataModelInfoItem(rename).getObj());
        assertEquals("编号2", byId(manage, m, code.getInfoItemId()).getInfoItemName());
        BatchEditDataItemDTO edit = new BatchEditDataItemDTO();
        edit.setInfoItemId(code.getInfoItemId());
        edit.setDataItemName("code");
        edit.setDataType("String");
        edit.setDataLength(40);
        edit.setIsPrimaryKey(0);
        edit.setIsReference(0);
        // an edit of a field deleted meanwhile is passed over
        BatchEditDataItemDTO gone = new BatchEditDataItemDTO();
        // The copy repeats every setting of the real edit except the id. It comes first in the
        // list, so the batch must get past it to apply the real edit.
        BeanUtils.copyProperties(edit, gone);
        gone.setInfoItemId(-1L);
        BatchEditDataItemsDTO edits = new BatchEditDataItemsDTO();
        edits.setBatchEditDataItemDTOList(Arrays.asList(gone, edit));
        edits.setIsRes(DATA);
        ResultEntity<Boolean> edited = ii(manage).batchEditDataItem(edits, TOKEN);
        assertEquals(0, edited.getCode(), edited.getMsg());
        // The new length lands on the field's data item, which is read back through the standard
        // client.
        assertEquals(40, dataItem(field(manage, m, "code").getDataItemId()).getDataLength());
    }

    @Test
    void h7_pullFromTable() throws Exception {
        String table = "h_f" + uid();
        try {
            MetadataEntityVO entity = pushed(PLAT, table);
            // Changed directly in the database: a new column memo and name widened from 50 to 80.
            // The pull has to pick up both changes.
            sql("alter table " + table + " add column memo varchar(20) comment '备注'", "alter table " + table + " modify column name varchar(80)");
            FromDbSychDTO dto = new FromDbSychDTO();
            dto.setDataSourceId(1L);
            dto.setDirectoryId(entity.getDirectoryId());
            dto.setIsResources(DATA);
            // User and organization ids are both 1, the same values the adds use.
            dto.setUserId(1L);
            dto.setOrganizationId(1L);
            ResultEntity<Boolean> r = ii(PLAT).fromDbSych(dto, PLAT, TOKEN);
            assertEquals(0, r.getCode(), r.getMsg());
            MetadataEntityInfoItemPO memo = field(PLAT, entity, "memo");
            assertNotNull(memo, fields(PLAT, entity).toString());
            assertEquals(20, dataItem(memo.getDataItemId()).getDataLength());
            assertEquals("String", dataItem(memo.getDataItemId()).getDataType());
            // The widened length shows on both the data item and the field.
            assertEquals(80, dataItem(field(PLAT, entity, "name").getDataItemId()).getDataLength());
            assertEquals(80, field(PLAT, entity, "name").getDataLength());
        } finally {
            sql("drop table if exists " + table);
        }
    }

    @Test
    void h8_clearAndDelete() throws Exception {
        // Never pushed, so only metadata is cleared here.
        MetadataEntityVO entity = entity(PLAT, "h_c" + uid());
        assertTrue(addField(PLAT, entity, "名称", "name", "String", 50, 0).getObj());
        assertTrue(addField(PLAT, entity, "年龄", "age", "Int", 10, 0).getObj());
        MetadataEntityInfoItemPO age = field(PLAT, entity, "age");
        MetadataEntityInfoItemPO name = field(PLAT, entity, "name");

        // usage: the name field is configured in a collection interface (the interface stand-in's data)
        DeleteInfoItemDTO usageQuery = new DeleteInfoItemDTO();
        usageQuery.setPlatCode(PLAT);
        usageQuery.setIsResources(DATA);
        Map<String, Object> usage = ii(PLAT).getInfoItemsUsage(entity.getEntityId(), usageQuery, TOKEN).getObj();
        // Nothing refers to the fields before the interface is added.
        assertEquals(false, usage.get("used"));
        JSONObject configured = new JSONObject();
        configured.put("entityId", entity.getEntityId());
        configured.put("fieldIds", new JSONArray(new ArrayList<>(Arrays.asList(name.getInfoItemId()))));
        JSONObject iface = new JSONObject();
        // nanoTime gives an interface id that differs from run to run.
        iface.put("interfaceId", System.nanoTime());
        iface.put("interfaceName", "h8");
        iface.put("platCode", PLAT);
        iface.put("entities", new JSONArray(new ArrayList<>(Arrays.asList(configured))));
        // The section object is shared. Locking on it keeps this check-then-add from interleaving
        // with other code that locks the same object, and the array is created only when absent.
        JSONObject section = Seed.section("dcinterface");
        synchronized (section) {
            if (section.getJSONArray("interfaces") == null) {
                section.put("interfaces", new JSONArray());
            }
            section.getJSONArray("interfaces").add(iface);
        }
        usage = ii(PLAT).getInfoItemsUsage(entity.getEntityId(), usageQuery, TOKEN).getObj();
        assertEquals(true, usage.get("used"));
        // An unchecked cast of the "usage" entry.
        List<InfoItemUsageVO> used = (List<InfoItemUsageVO>) usage.get("usage");
        assertEquals(1, used.size());
        assertEquals(name.getInfoItemId(), used.get(0).getFieldId());
        // One usage entry, for the name field, naming the one interface added above.
        assertEquals(1, used.get(0).getCollectionInterface().size());

        // Deletes by a list of ids; only age goes.
        assertTrue(ii(PLAT).delInfoItem(new ArrayList<>(Arrays.asList(age.getInfoItemId())), TOKEN, DATA).getObj());
        assertEquals(1, fields(PLAT, entity).size());
        // Read before the clear, while the field still exists.
        Long nameItem = field(PLAT, entity, "name").getDataItemId();
        ResultEntity<Boolean> cleared = ii(PLAT).clearEntityInfoItem(entity.getEntityId(), TOKEN, DATA, PLAT);
        assertEquals(0, cleared.getCode(), cleared.getMsg());
        assertTrue(cleared.getObj());
        assertTrue(fields(PLAT, entity).isEmpty());
        // Clearing the entity removes the remaining field's private data item as well.
        assertNull(dataItem(nameItem));
        // nothing left to clear
        assertFalse(ii(PLAT).clearInfoItemAndRelationByEntity(entity.getEntityId(), "x", TOKEN, DATA, PLAT).getObj());
    }

    @Test
    void h9_reorder() throws Exception {
        MetadataEntityVO entity = entity(PLAT, "h_o" + uid());
        assertTrue(addField(PLAT, entity, "a", "a", "String", 5, 0).getObj());
        assertTrue(addField(PLAT, entity, "b", "b", "String", 5, 0).getObj());
        Long a = field(PLAT, entity, "a").getInfoItemId();
        Long b = field(PLAT, entity, "b").getInfoItemId();
        DragSortMetaDataInfoItemDTO drag = new DragSortMetaDataInfoItemDTO();
        // Sorts ordinary fields, not those of a file table.
        drag.setIsFileTable(false);
        drag.setEntityId(entity.getEntityId());
        // The list order becomes the new order: b takes 1 and a takes 2.
        drag.setIds(new ArrayList<>(Arrays.asList(b, a)));
        ResultEntity<Boolean> r = ii(PLAT).dragFieldSortForMetadata(drag, PLAT, TOKEN);
        assertEquals(0, r.getCode(), r.getMsg());
        assertEquals(1, field(PLAT, entity, "b").getInfoItemOrder());
        assertEquals(2, field(PLAT, entity, "a").getInfoItemOrder());
    }

    @Test
    void h10_valueRanges() throws Exception {
        MetadataEntityVO entity = entity(PLAT, "h_r" + uid());
        assertTrue(addField(PLAT, entity, "区划", "region", "String", 20, 0).getObj());
        Long id = field(PLAT, entity, "region").getInfoItemId();
        // The range id is set first, then the level config below.
        assertEquals(0, ii(PLAT).updateInfoItem(fieldUpdate(entity, id, "lzdc_sys_data_range", "4002"), TOKEN).getCode());
        assertEquals(0, ii(PLAT).updateInfoItem(fieldUpdate(entity, id,
                "lzdc_sys_data_range_config", "[{\"level\":\"1\",\"selected\":false},{\"level\":\"2\",\"selected\":true}]"), TOKEN).getCode());
        assertEquals(Arrays.asList(2), ii(PLAT).getLevelListByInfoItemId(id, PLAT, TOKEN, DATA).getObj());
        List<InfoItemDataRangeVO> ranges = ii(PLAT).getInfoItemDataRangeInfo(entity.getEntityId(), PLAT, TOKEN, DATA).getObj();
        assertEquals(1, ranges.size());
        // The code-table identifier of the range set above.
        assertEquals("REGION", ranges.get(0).getCodeTableIdentifier());
    }

    @Test
    void h11_fieldMetadataElements() {
        MetadataEntityVO entity = entity(PLAT, "h_m" + uid());
        SaveMetadataPropertyDTO property = new SaveMetadataPropertyDTO();
        property.setEntityId(entity.getEntityId());
        // Element 102 is referenced on the entity; the assertions below expect it first with
        // isReference 1.
        property.setElementId(102L);
        assertEquals(0, ii(PLAT).addMetadataItems(new ArrayList<>(Arrays.asList(property)), PLAT, TOKEN).getCode());
        QueryModelDTO query = new QueryModelDTO();
        FilterModelDTO filter = new FilterModelDTO();
        FilterGroupModelDTO group = new FilterGroupModelDTO();
        // One filter group with no fields, so the query filters nothing out.
        group.setFilterFields(new ArrayList<>());
        filter.setFilterGroupModel(new ArrayList<>(Arrays.asList(group)));
        query.setFilterModel(filter);
        // The entity id goes in as a string.
        ResultEntity r = ii(PLAT).getNotCommonMetadataByApplicationScope(query, entity.getEntityId().toString(), PLAT, TOKEN);
        assertEquals(0, r.getCode(), r.getMsg());
        List<MetadataElementConfigVO> elements = (List<MetadataElementConfigVO>) r.getObj();
        // the referenced hidden element first; other hidden ones dropped
        assertEquals(102L, elements.get(0).getElementId());
        assertEquals(1, elements.get(0).getIsReference());
        assertTrue(elements.stream().skip(1).allMatch(e -> e.getIsShow() == 1));
    }

    @Test
    void h12_importColumnsAndDataItems() throws Exception {
        String table = "h_i" + uid();
        // Made directly in dc_business so the import has real columns to read.
        sql("create table " + table + " (id bigint primary key, title varchar(30) comment '标题', price decimal(10,2))");
        try {
            MetadataEntityVO entity = entity(PLAT, "h_t" + uid());
            ImportInfoItemToEntityParamDTO dto = new ImportInfoItemToEntityParamDTO();
            dto.setDataSourceId(1L);
            dto.setEntityId(entity.getEntityId());
            dto.setDirectoryId(entity.getDirectoryId());
            dto.setTableName(table);
            Map<String, Integer> cols = new LinkedHashMap<>();
            // Only the columns named in this map are imported, so price is left out.
            cols.put("id", 1);
            cols.put("title", 1);
            dto.setImportFieldList(cols);
            dto.setIsResources(DATA);
            dto.setPlatCode(PLAT);
            dto.setTokenId(TOKEN);
            ResultEntity<String> r = sync(PLAT).importInfoItemToEntity(dto, PLAT, TOKEN);
            assertEquals(0, r.getCode(), r.getMsg());
            MetadataEntityInfoItemPO title = field(PLAT, entity, "title");
            assertNotNull(title, fields(PLAT, entity).toString());
            // The varchar(30) column gives its data item a length of 30.
            assertEquals(30, dataItem(title.getDataItemId()).getDataLength());
            assertNull(field(PLAT, entity, "price"));

            // standard data items as fields, the second one named apart
            ImportDataItemDTO items = new ImportDataItemDTO();
            items.setEntityId(entity.getEntityId());
            items.setIsResources(DATA);
            items.setUserId(1L);
            items.setOrganizationId(1L);
            items.setTokenId(TOKEN);
            ListDeleteModelDTO pick = new ListDeleteModelDTO();
            // The same key picked twice asks for two fields from one data item.
            pick.setSelectKeys(new ArrayList<>(Arrays.asList(1002L)));
            items.setFilterModelList(new ArrayList<>(Arrays.asList(pick, pick)));
            ResultEntity<Boolean> imported = sync(PLAT).importDataItem(items, PLAT, TOKEN);
            assertEquals(0, imported.getCode(), imported.getMsg());
            // Fields found by their data item id rather than by name, since the two copies have
            // different names.
            List<MetadataEntityInfoItemPO> ageFields = fields(PLAT, entity).stream().filter(f -> Long.valueOf(1002L).equals(f.getDataItemId())).collect(java.util.stream.Collectors.toList());
            assertFalse(ageFields.isEmpty());
            assertEquals("年龄", ageFields.get(0).getInfoItemName());
        } finally {
            sql("drop table if exists " + table);
        }
    }

    @Test
    void h13_systemFieldsAndTypes() throws Exception {
        String table = "h_s" + uid();
        try {
            MetadataEntityVO entity = pushed(PLAT, table);
            // the push made DBID and the other system fields as fields of the entity
            MetadataEntityInfoItemPO dbid = field(PLAT, entity, "lzdc_sys_dbid");
            assertNotNull(dbid);
            assertEquals("Long", dataItem(dbid.getDataItemId()).getDataType());
            // Two user fields plus the system fields that the push added make ten.
            assertEquals(10, fields(PLAT, entity).size());
            assertTrue(sync(PLAT).isSystemField("lzdc_sys_dbid"));
            assertFalse(sync(PLAT).isSystemField("name"));
            // The column type for a platform type depends on the database: String maps to varchar
            // on mysql, Int maps to int4 on postgresql.
            assertEquals("varchar", sync(PLAT).getDBColumnType("mysql", "String", PLAT, TOKEN));
            assertEquals("int4", sync(PLAT).getDBColumnType("postgresql", "Int", PLAT, TOKEN));
        } finally {
            sql("drop table if exists " + table);
        }
    }

    @Test
    void h14_complexFields() throws Exception {
        // the master: an entity pushed to its table, with the complex field "detail"
        String master = "h_x" + uid(), child = "h_xc" + uid(), renamed = "h_xr" + uid();
        try {
            MetadataEntityVO entity = pushed(PLAT, master);
            assertTrue(addField(PLAT, entity, "明细", "detail", "String", 50, 0).getObj());
            // The DAO reads the stored links between items and entities directly.
            IMetadataDao dao = ServiceUtil.getMetadataDao(PLAT, IMetadataDao.class);
            Long parentItem = field(PLAT, entity, "detail").getInfoItemId();

            // the child table: defined, refused under a name that is taken, a keyword or a table of the database, renamed
            SaveChildEntityDTO save = new SaveChildEntityDTO();
            save.setParentEntityId(entity.getEntityId());
            save.setParentInfoItemId(parentItem);
            save.setTableName(child);
            save.setPlatCode(PLAT);
            save.setTokenId(TOKEN);
            save.setIsRes(DATA);
            save.setUserId(1L);
            save.setOrganizationId(1L);
            ResultEntity<Boolean> r = complex(PLAT).createChildEntityOrUpdateChildEntity(save);
            assertEquals(0, r.getCode(), r.getMsg());
            // Saving the child records the child entity id on the parent item, and the child
            // entity points back to the master.
            Long childId = dao.getItemInfoById(parentItem).getChildEntityId();
            assertEquals(entity.getEntityId(), dao.selectEntityByEntityId(childId).getParentEntityId());
            save.setTableName(master);
            // The master's table is already taken by an entity.
            assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EXISTS.getCode(), complex(PLAT).createChildEntityOrUpdateChildEntity(save).getCode());
            save.setTableName("select");
            assertEquals(StatusCodeEnum.DATA_RESOURCE_IS_DB_KEYWORDS.getCode(), complex(PLAT).createChildEntityOrUpdateChildEntity(save).getCode());
            String existing = "h_xe" + uid();
            sql("create table " + existing + " (id int)");
            try {
                save.setTableName(existing);
                // A table that exists in the database without an entity gets a code of its own,
                // distinct from the taken-by-entity case.
                assertEquals(StatusCodeEnum.DATA_RESOURCE_DB_EXISTS_TABLE.getCode(), complex(PLAT).createChildEntityOrUpdateChildEntity(save).getCode());
            } finally {
                sql("drop table if exists " + existing);
            }
            save.setTableName(renamed);
            // The same request, now with a free name, renames the child entity's table.
            assertEquals(0, complex(PLAT).createChildEntityOrUpdateChildEntity(save).getCode());
            assertEquals(renamed, dao.selectEntityByEntityId(childId).getEntityTableName());

            // child fields in order
            assertEquals(1, complex(PLAT).getChildInfoItemMaxOrder(parentItem, PLAT).getObj());
            // The child reuses the data item of the name field (a String of 50), which is why the
            // synced column is varchar(50).
            InfoItemVO qty = addChild(entity, parentItem, "qty", field(PLAT, entity, "name").getDataItemId(), 1);
            assertEquals(2, complex(PLAT).getChildInfoItemMaxOrder(parentItem, PLAT).getObj());

            // synced: the child table gets the selected field, the DBID and the master's key with its column type
            SyncChildItemInfosToDbDTO childSync = new SyncChildItemInfosToDbDTO();
            childSync.setDirectoryId(entity.getDirectoryId());
            childSync.setItemInfoIds(new ArrayList<>());
            childSync.setTableName(renamed);
            childSync.setParentInfoItemId(parentItem);
            childSync.setPlatCode(PLAT);
            childSync.setTokenId(TOKEN);
            childSync.setIsRes(DATA);
            // An empty selection is refused with the same code as pushing an entity that has no
            // fields.
            assertEquals(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_ITEMS_NULL_FAILED.getCode(), complex(PLAT).childSyncToDB(childSync).getCode());
            childSync.getItemInfoIds().add(qty.getInfoItemId());
            ResultEntity<String> synced = complex(PLAT).childSyncToDB(childSync);
            assertEquals(0, synced.getCode(), synced.getMsg());
            // Syncing also added a DBID child item.
            assertTrue(dao.getEntityChildInfoItems(parentItem).stream().anyMatch(i -> "lzdc_sys_dbid".equals(i.getInfoItemName())));
            Map<String, String> cols = columns(renamed);
            assertEquals("varchar(50)", cols.get("qty"));
            assertTrue(cols.containsKey("lzdc_sys_dbid"));
            // The child's id column copies the master key's column type, for example bigint(20).
            assertEquals(columns(master).get("id"), cols.get("id"));
        } finally {
            // The first child name never became a table, because it was renamed before the sync,
            // so only these two tables are dropped.
            sql("drop table if exists " + master, "drop table if exists " + renamed);
        }
    }

    static InfoItemVO addChild(MetadataEntityVO entity, Long parentItem, String column, Long dataItemId, int order) {
        // Always added on PLAT. A failed add fails the calling test here, and the added item is
        // returned for its id.
        AddChildInfoItemDTO add = new AddChildInfoItemDTO();
        add.setEntityId(entity.getEntityId());
        add.setInfoItemParentId(parentItem);
        add.setInfoItemName(column);
        add.setDataItemName(column);
        add.setDataItemId(dataItemId);
        add.setInfoItemOrder(order);
        add.setPlatCode(PLAT);
        ResultEntity<InfoItemVO> added = complex(PLAT).addChildInfoItem(add);
        assertEquals(0, added.getCode(), added.getMsg());
        return added.getObj();
    }
}
