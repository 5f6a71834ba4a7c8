/*
 * Builds throwaway metadata entities on one platform through the data resource and info item
 * managers, then drives the injected entity relation service with them and checks both the stored
 * rows and the refusal codes. entityOn saves a directory, reads back the entity that comes with
 * it, saves the entity's details and adds one field per column. field turns a column name into its
 * info item id, and link packs those ids into an edit request. The shared constants tie every call
 * to the same platform, token and category, and each test appends uid() to its entity names.
 */
package com.prirera.data.resource.metadata.relation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.EntityChildRelationsItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.resource.entity.dto.metadata.EditEntityRelationsDTO;
import com.prirera.data.resource.entity.dto.metadata.GetRelationsDataDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.SaveMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateEntityRelationsDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.entity.vo.metadata.MetadataEntityView;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Jobs I1-I2: entity relations of a platform (IResAndDataEntityRelation over IEntityRelation). */
public class RelationJobsTest extends ServiceTestBase {

    /**
     * Platform code for every request here; entityOn can target another platform, but field, link
     * and rows always use this one.
     */
    public static final String PLAT = "Collection";
    public static final String TOKEN = "test-token";
    /**
     * Used as the resource category, the data category and the isResources flag of field saves
     * alike.
     */
    static final Integer DATA = DCConst.DataResourceCategory.DATA;

    /**
     * Injected by Spring, while the data resource and info item managers are looked up per
     * platform through ServiceUtil.
     */
    @Autowired
    IResAndDataEntityRelation relation;

    /**
     * Fetches the data resource manager for PLAT on each call instead of holding one.
     */
    public static IDataResource dr() {
        return ServiceUtil.getDataResourceManager(PLAT, IDataResource.class);
    }

    /** A data table directory with its entity (G jobs) and the given fields (H job), no physical table. */
    public static MetadataEntityVO entity(String name, String... columns) {
        return entityOn(PLAT, name, columns);
    }

    /**
     * Each step feeds an id to the next: the directory id gives the entity, the entity id goes
     * into the save, and the saved entity's ids go into every field.
     */
    public static MetadataEntityVO entityOn(String plat, String name, String... columns) {
        IDataResource dr = ServiceUtil.getDataResourceManager(plat, IDataResource.class);
        MetadataDirectoryDTO dto = new MetadataDirectoryDTO();
        dto.setDirectoryName(name);
        dto.setDirectoryCode(name);
        dto.setDirectoryType(DCConst.MetadataDirectoryType.ITEM_INFO);
        dto.setDataResourceCategory(DATA);
        dto.setDataCategory(DATA);
        dto.setTokenId(TOKEN);
        // The directory message becomes the assertion text, so a refused save shows why.
        ResultEntity<DirectoryTreeVO> dir = dr.saveMetadataDirectory(dto, TOKEN, plat);
        assertEquals(0, dir.getCode(), dir.getMsg());
        Long dirId = dir.getObj().getDirectoryId();
        // The entity is read back by directory id because the test never creates it directly.
        MetadataEntityVO entity = dr.getMetadataEntityByDirectoyId(dirId, TOKEN, DATA, plat).getObj();
        SaveMetadataEntityDTO save = new SaveMetadataEntityDTO();
        save.setDirectoryId(dirId);
        save.setEntityId(entity.getEntityId());
        save.setDataSourceId(1L);
        save.setEntityTableName(name);
        save.setPlatCode(plat);
        save.setDataResourceCategory(DATA);
        save.setDataCategory(DATA);
        save.setTokenId(TOKEN);
        assertEquals(0, dr.saveMetadataEntity(save).getCode());
        // Re-read after saving so the returned entity reflects the stored state, including its
        // directory id that field saves and link need.
        entity = dr.getMetadataEntityByEntityId(entity.getEntityId(), DATA, TOKEN).getObj();
        // With no columns the loop adds nothing and the entity has no fields.
        for (String column : columns) {
            SaveMetadataValueEntityFieldDTO f = new SaveMetadataValueEntityFieldDTO();
            f.setIsResources(DATA);
            // Every column becomes a String field of length 50 and scale 0, not a business key and
            // not required; the list is copied into an ArrayList so the DTO gets a resizable list.
            f.setItems(new ArrayList<>(Arrays.asList(item("lzdc_sys_entity_id", entity.getEntityId()), item("lzdc_sys_field_name", column),
                    item("lzdc_sys_field_code", column), item("lzdc_sys_physical_field_name", column), item("lzdc_sys_data_type", "String"),
                    item("lzdc_sys_data_length", 50), item("lzdc_sys_data_scale", 0), item("lzdc_sys_is_biz_primary_key", 0),
                    item("lzdc_sys_is_required", 0), item("lzdc_sys_data_item_id", ""), item("lzdc_sys_data_item_code", ""),
                    item("lzdc_sys_is_reference", ""), item("lzdc_sys_serial_number", ""))));
            MetadataValueEntityFieldDTO field = new MetadataValueEntityFieldDTO();
            field.setLzdc_sys_entity_id(entity.getEntityId());
            field.setLzdc_sys_directory_id(entity.getDirectoryId());
            f.setMetadataValueEntityField(field);
            // User and organization ids are fixed at 1 for every field added.
            ResultEntity<Boolean> r = ServiceUtil.getInfoItemManager(plat, IInfoItem.class).addMetadataEntityInfoItems(f, plat, 1L, 1L, TOKEN);
            assertEquals(0, r.getCode(), r.getMsg());
        }
        return entity;
    }

    static MetadataItemDTO item(String name, Object value) {
        MetadataItemDTO item = new MetadataItemDTO();
        item.setElementName(name);
        item.setElementValue(value);
        return item;
    }

    /**
     * Matches the column against each field's data item name ignoring case and takes the first
     * hit; get() throws NoSuchElementException when the entity has no such field.
     */
    public static Long field(MetadataEntityVO entity, String column) {
        List<MetadataEntityInfoItemPO> fields = ServiceUtil.getInfoItemManager(PLAT, IInfoItem.class).getEntityInfoItemsByEntityId(entity.getEntityId(), PLAT, DATA, TOKEN);
        return fields.stream().filter(f -> column.equalsIgnoreCase(f.getDataItemName())).findFirst().get().getInfoItemId();
    }

    /**
     * Shorthand for adding relations, the case most calls need.
     */
    ResultEntity<Boolean> link(MetadataEntityVO pk, MetadataEntityVO fk, String name, Long... pairs) {
        return link(true, pk, fk, name, pairs);
    }

    /**
     * The relation is addressed by the pk entity's directory and the fk entity's id, with isAdd
     * choosing between adding and editing the group.
     */
    ResultEntity<Boolean> link(boolean isAdd, MetadataEntityVO pk, MetadataEntityVO fk, String name, Long... pairs) {
        EditEntityRelationsDTO dto = new EditEntityRelationsDTO();
        dto.setDirectoryId(pk.getDirectoryId());
        dto.setFkEntityId(fk.getEntityId());
        dto.setRelationName(name);
        dto.setPlatCode(PLAT);
        dto.setTokenId(TOKEN);
        dto.setUserId(1L);
        dto.setOrganizationId(1L);
        List<EditEntityRelationsDTO.RelationsItemInfo> items = new ArrayList<>();
        // Pairs are read two at a time as pk id then fk id, so link(e1, e2, "r", f1, g1) yields
        // one item f1 to g1; an odd count makes pairs[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            EditEntityRelationsDTO.RelationsItemInfo it = new EditEntityRelationsDTO.RelationsItemInfo();
            it.setPkInfoItemId(pairs[i]);
            it.setFkInfoItemId(pairs[i + 1]);
            items.add(it);
        }
        dto.setRelationsItemInfoList(items);
        return relation.editEntityRelationsForData(dto, isAdd, PLAT);
    }

    /**
     * Reads back every stored relation row between the two entities, which is how the tests see
     * the effect of each edit.
     */
    List<MetaEntityRelationsVO> rows(MetadataEntityVO pk, MetadataEntityVO fk) {
        return relation.getAllRelationsByPkAndFkEntityId(pk.getEntityId(), fk.getEntityId(), DATA, PLAT);
    }

    @Test
    void i2_editCheckAndDeleteRelations() {
        String u = uid();
        // e1 gets two fields so the group can be switched from f1 to f2 while g1 stays on the fk
        // side.
        MetadataEntityVO e1 = entity("ia" + u, "f1", "f2");
        MetadataEntityVO e2 = entity("ib" + u, "g1");
        Long f1 = field(e1, "f1"), f2 = field(e1, "f2"), g1 = field(e2, "g1");

        ResultEntity<Boolean> added = link(e1, e2, "r", f1, g1);
        assertEquals(0, added.getCode(), added.getMsg());
        assertEquals(1, rows(e1, e2).size());
        assertEquals("r", rows(e1, e2).get(0).getRelationName());

        // the group edited: f1->g1 soft-deleted, f2->g1 added with the group's create time
        java.util.Date created = rows(e1, e2).get(0).getCreateTime();
        // Passing false edits the existing group "r" with a new pair list, replacing f1 to g1 with
        // f2 to g1.
        assertEquals(0, link(false, e1, e2, "r", f2, g1).getCode());
        List<MetaEntityRelationsVO> rows = rows(e1, e2);
        assertEquals(1, rows.size());
        assertEquals(f2, rows.get(0).getPkInfoItemId());
        assertEquals(created, rows.get(0).getCreateTime());

        // refused: the reverse link (cycle), a link to itself, an empty pair list, a half pair
        assertEquals(StatusCodeEnum.DATA_RESOURCE_MAIN_TABLE_CIRCULAR_REFERENCE.getCode(), link(e2, e1, "back", g1, f1).getCode());
        // Both sides on e1 are refused even though f1 and f2 are different fields.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_ADD_RELATIONS_ENTITY_ID_EQUAL_FAILED.getCode(), link(e1, e1, "self", f1, f2).getCode());
        // No pairs reach the service as an empty item list.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_CHILD_ENTITY_IDS_NO_EMPTY.getCode(), link(e1, e2, "none").getCode());
        // A null fk id makes a pair with only one side set.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_ENTITY_RELATIONS_INCOMPLETE.getCode(), link(e1, e2, "half", f1, null).getCode());

        // edit one row: rename; the same item on both sides refused
        UpdateEntityRelationsDTO upd = new UpdateEntityRelationsDTO();
        // The single-row update works on the relation id of the row left after the group edit.
        upd.setRelationId(rows.get(0).getRelationId());
        upd.setRelationName("renamed");
        upd.setPkInfoItemId(f2);
        upd.setFkInfoItemId(g1);
        upd.setTokenId(TOKEN);
        ResultEntity<Boolean> updated = relation.updateEntityRelationsForData(upd, PLAT);
        assertEquals(0, updated.getCode(), updated.getMsg());
        assertEquals("renamed", relation.getEntityRelationById(rows.get(0).getRelationId(), DATA, PLAT).getRelationName());
        // Setting the fk side to f2, the same item as the pk side, must be refused.
        upd.setFkInfoItemId(f2);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_SAME_CONFIG_ITEM_CANNOT_REFER.getCode(), relation.updateEntityRelationsForData(upd, PLAT).getCode());

        // usage check, then delete the group
        assertEquals(0, relation.checkBeforeDelRelationForData(e1.getEntityId(), e2.getEntityId(), TOKEN, PLAT).getCode());
        // With pk and fk swapped the check is expected to answer -1 rather than 0.
        assertEquals(-1, relation.checkBeforeDelRelationForData(e2.getEntityId(), e1.getEntityId(), TOKEN, PLAT).getCode());
        ResultEntity<Boolean> deleted = relation.delEntityRelationGroupForMetadata(e1.getEntityId(), e2.getEntityId(), TOKEN, PLAT);
        assertEquals(0, deleted.getCode(), deleted.getMsg());
        assertTrue(rows(e1, e2).isEmpty());
    }

    @Test
    void i1_relationGraphListsAndTrees() {
        // Builds a chain e1 to e2 to e3 so that direct and two-step relations can be told apart.
        String u = uid();
        MetadataEntityVO e1 = entity("ic" + u, "a");
        MetadataEntityVO e2 = entity("id" + u, "b");
        MetadataEntityVO e3 = entity("ie" + u, "c");
        assertEquals(0, link(e1, e2, "r12", field(e1, "a"), field(e2, "b")).getCode());
        assertEquals(0, link(e2, e3, "r23", field(e2, "b"), field(e3, "c")).getCode());

        // Starting at e1's directory the graph holds exactly two views, e1 first and marked as the
        // current directory, then e2; e3, two steps away, is not among them.
        ResultEntity<List> graph = relation.getRelationsMapByDirectoryIdForMetadata(e1.getDirectoryId(), PLAT, TOKEN);
        assertEquals(0, graph.getCode(), graph.getMsg());
        List<MetadataEntityView> views = graph.getObj();
        assertEquals(2, views.size());
        assertEquals(e1.getEntityId(), views.get(0).getEntityId());
        assertTrue(views.get(0).getIsCurrentDirectory());
        assertEquals(e2.getEntityId(), views.get(1).getEntityId());

        // paged list of the directory's relations; group list, also without a query
        GetRelationsDataDTO q = new GetRelationsDataDTO();
        // e2's directory takes part in both relations, as fk of r12 and as pk of r23, hence two
        // rows and a total of 2.
        q.setDirectoryId(e2.getDirectoryId());
        q.setPlatCode(PLAT);
        q.setTokenId(TOKEN);
        DCQueryModelDTO page = new DCQueryModelDTO();
        // First page of ten, large enough to hold both rows.
        page.setPageIndex(0);
        page.setPageSize(10);
        q.setQuery(page);
        Map list = relation.getRelationListByDirectoryIdForMetadata(q, PLAT).getObj();
        assertEquals(2, ((List) list.get("list")).size(), list.toString());
        assertEquals(2, list.get("total"));
        // Dropping the query checks that the group list still answers when no paging is given.
        q.setQuery(null);
        Map groups = relation.getRelationGroupListByDirectoryIdFoMetadata(q, PLAT).getObj();
        assertEquals(2, ((List) groups.get("list")).size(), groups.toString());

        // group detail
        Map group = relation.getEntityRelationGroupInfoForData(e1.getEntityId(), e2.getEntityId(), PLAT, TOKEN).getObj();
        assertEquals("r12", group.get("relationName"));
        assertEquals(1, ((List) group.get("itemList")).size());

        // tree below the directory's master: e1->e2 holding e2->e3
        List<EntityChildRelationsItemVO> tree = relation.getChildEntityRelationsByDirectoryIdForMetadata(e1.getDirectoryId(), TOKEN, PLAT).getObj();
        // The tree from e1's directory has one top relation, to e2, nesting e2's own relation to
        // e3.
        assertEquals(1, tree.size());
        assertEquals(e2.getEntityId(), tree.get(0).getFkEntityId());
        assertEquals(1, tree.get(0).getChildRelations().size());
        assertEquals(e3.getEntityId(), tree.get(0).getChildRelations().get(0).getFkEntityId());

        // lists by pk and by fk
        assertEquals(1, relation.getEntityRelationsByPkEntityIdForForMetadata(e2.getEntityId(), TOKEN, PLAT).getObj().size());
        assertEquals(e1.getEntityId(), relation.getEntityRelationsByFkEntityIdForData(e2.getEntityId(), TOKEN, PLAT).getObj().get(0).getPkEntityId());
    }
}
