/*
 * Holds the shared fixtures for the metadata tests of this package and tests IDataResource on
 * directories and entities. PLAT, TOKEN, dr(), saveDir, sql and tableDir are static, so
 * DataBrowseTest and ElementFieldTest reach them by static import. Physical tables live in
 * dc_business on a local MariaDB and are written by sql() over plain JDBC, outside the services.
 * Metadata is then built on those tables through saveDir and saveMetadataEntity. Names carry a
 * uid() suffix, and tables created by a test are dropped in finally blocks.
 */
package com.prirera.data.resource.metadata;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.prirera.data.center.entity.dto.resource.metadata.DeleteDirectoryDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.DragDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.GetDirectoryTreeByPubStateDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.SaveMetadataEntityDTO;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.Test;

/** Jobs G1-G8: directories and entities of a platform (IDataResource). */
public class DataResourceTest extends ServiceTestBase {

    /**
     * Platform code used for every manager lookup and service call; g1_publishedTreeOfStandard
     * looks up "Standard" by its name instead.
     */
    static final String PLAT = "Collection";
    static final String TOKEN = "test-token";
    /**
     * sql() connects to this URL as root, so every create, insert and drop in these tests targets
     * dc_business directly.
     */
    static final String BUSINESS_URL = "jdbc:mariadb://127.0.0.1:3306/dc_business";

    /**
     * Resolves the IDataResource manager for PLAT through ServiceUtil.
     */
    static IDataResource dr() {
        return ServiceUtil.getDataResourceManager(PLAT, IDataResource.class);
    }

    /**
     * Uses the name as the code too. Tests that need two directories with the same name but
     * different codes call the four-argument form.
     */
    static DirectoryTreeVO saveDir(String name, Integer type, Long parentId) {
        return saveDir(name, name, type, parentId);
    }

    /**
     * Saves a directory of type type under parentId (null for top level) in the DATA category. It
     * asserts code 0, passing the service message to the failure, and returns the saved directory
     * with its generated id, level and order.
     */
    static DirectoryTreeVO saveDir(String name, String code, Integer type, Long parentId) {
        MetadataDirectoryDTO dto = new MetadataDirectoryDTO();
        dto.setDirectoryName(name);
        dto.setDirectoryCode(code);
        dto.setDirectoryType(type);
        dto.setParentDirectoryId(parentId);
        dto.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        dto.setDataCategory(DCConst.DataResourceCategory.DATA);
        dto.setTokenId(TOKEN);
        ResultEntity<DirectoryTreeVO> r = dr().saveMetadataDirectory(dto, TOKEN, PLAT);
        assertEquals(0, r.getCode(), r.getMsg());
        return r.getObj();
    }

    /**
     * Opens a new connection for each call and runs the statements in order on one Statement. A
     * failing statement stops the remaining ones and propagates its SQLException, and
     * try-with-resources closes both resources either way.
     */
    public static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(BUSINESS_URL, "root", ""); Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
        }
    }

    /** A data table directory whose entity is bound to a new table of dc_business with two rows. */
    public static DirectoryTreeVO tableDir(String table) throws Exception {
        // Row 2 is flagged deleted, like the fixtures in DataBrowseTest. Callers drop the table in
        // their own finally block.
        sql("create table " + table + " (lzdc_sys_dbid bigint primary key, name varchar(50), lzdc_sys_is_delete int default 0)",
                "insert into " + table + " values (1, 'a', 0), (2, 'b', 1)");
        // Saving an ITEM_INFO directory gives it a master entity, as g4 asserts; that entity is
        // fetched next and bound to the table.
        DirectoryTreeVO dir = saveDir(table, DCConst.MetadataDirectoryType.ITEM_INFO, null);
        MetadataEntityVO entity = dr().getMetadataEntityByDirectoyId(dir.getDirectoryId(), TOKEN, DCConst.DataResourceCategory.DATA, PLAT).getObj();
        SaveMetadataEntityDTO save = new SaveMetadataEntityDTO();
        save.setDirectoryId(dir.getDirectoryId());
        save.setEntityId(entity.getEntityId());
        save.setDataSourceId(1L);
        save.setEntityTableName(table);
        // The table already exists at this point. With tableIsSync true the save is expected to
        // succeed, whereas g4 shows a save without the flag refused for an existing table.
        save.setTableIsSync(true);
        save.setPlatCode(PLAT);
        save.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        save.setDataCategory(DCConst.DataResourceCategory.DATA);
        save.setTokenId(TOKEN);
        assertTrue(dr().saveMetadataEntity(save).getObj());
        return dir;
    }

    /**
     * Builds root with children a (DIRECTORY) and ax, and b (ITEM_INFO) under a, then queries the
     * tree in three ways.
     */
    @Test
    void g1_directoryTree() {
        String u = uid();
        DirectoryTreeVO root = saveDir("r" + u, DCConst.MetadataDirectoryType.DIRECTORY, null);
        DirectoryTreeVO a = saveDir("a_" + u, DCConst.MetadataDirectoryType.DIRECTORY, root.getDirectoryId());
        DirectoryTreeVO b = saveDir("b" + u, DCConst.MetadataDirectoryType.ITEM_INFO, a.getDirectoryId());
        saveDir("ax" + u, DCConst.MetadataDirectoryType.DIRECTORY, root.getDirectoryId());

        GetDirectoryTreeDataDTO q = new GetDirectoryTreeDataDTO();
        q.setDirectoryId(root.getDirectoryId());
        q.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        List<DirectoryTreeVO> tree = dr().getDirectoryTreeData(PLAT, q).getObj();
        // Querying by root's id returns its two children, a and ax, at the top, not root itself.
        assertEquals(2, tree.size());
        DirectoryTreeVO treeA = tree.stream().filter(t -> t.getDirectoryId().equals(a.getDirectoryId())).findFirst().get();
        assertEquals(1, treeA.getChildren().size());
        assertEquals(b.getDirectoryId(), treeA.getChildren().get(0).getDirectoryId());
        // Each child node carries its parent's name and the platform code.
        assertEquals("a_" + u, treeA.getChildren().get(0).getParentDirectoryName());
        assertEquals(PLAT, treeA.getChildren().get(0).getPlatCode());

        // a name filter with "_" matches it literally: only a_ and its subtree path, not "ax"
        q.setDirectoryName("a_");
        // A filter of "a_" keeps a; "ax" is excluded because "_" is not taken as a wildcard.
        tree = dr().getDirectoryTreeData(PLAT, q).getObj();
        assertEquals(1, tree.size());
        assertEquals(a.getDirectoryId(), tree.get(0).getDirectoryId());

        // a directory and its ancestors, by id
        List<DirectoryTreeVO> path = dr().getDirectoryTreeData(PLAT, new GetDirectoryTreeDataDTO(), b.getDirectoryId().toString()).getObj();
        // The three-argument form, given b's id as a string, returns the path from the top: root
        // first, with a as its first child.
        assertEquals(root.getDirectoryId(), path.get(0).getDirectoryId());
        assertEquals(a.getDirectoryId(), path.get(0).getChildren().get(0).getDirectoryId());
    }

    /**
     * Covers save, duplicate checks, rename and drag-and-drop reordering of directories.
     */
    @Test
    void g2_directorySaveAndMove() {
        String u = uid();
        DirectoryTreeVO p = saveDir("p" + u, DCConst.MetadataDirectoryType.DIRECTORY, null);
        DirectoryTreeVO c = saveDir("c" + u, DCConst.MetadataDirectoryType.DIRECTORY, p.getDirectoryId());
        // A child's level is its parent's level plus one.
        assertEquals(p.getDirectoryLevel() + 1, c.getDirectoryLevel());
        // A new directory is stored with isDelete FALSE.
        assertEquals(DCConst.FALSE, ServiceUtil.getMetadataDao(PLAT, IMetadataDao.class).selectDirectoryByDirectoryId(c.getDirectoryId()).getIsDelete());

        // same name under the same parent refused; the code is taken
        MetadataDirectoryDTO dup = new MetadataDirectoryDTO();
        dup.setDirectoryName("c" + u);
        dup.setDirectoryCode("c" + u);
        dup.setDirectoryType(DCConst.MetadataDirectoryType.DIRECTORY);
        dup.setParentDirectoryId(p.getDirectoryId());
        dup.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        dup.setTokenId(TOKEN);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_NAME_EXIST.getCode(), dr().saveMetadataDirectory(dup, TOKEN, PLAT).getCode());
        // checkExistsDirectory returns false when the name is already used under the parent, while
        // checkExistsDirectoryCode returns true when the code is taken. The two have opposite
        // senses, as the next pair of asserts with fresh names confirms.
        assertFalse(dr().checkExistsDirectory(dup).getObj());
        assertTrue(dr().checkExistsDirectoryCode(dup));
        dup.setDirectoryName("n" + u);
        dup.setDirectoryCode("n" + u);
        assertTrue(dr().checkExistsDirectory(dup).getObj());
        assertFalse(dr().checkExistsDirectoryCode(dup));

        // rename keeps the id
        MetadataDirectoryDTO upd = new MetadataDirectoryDTO();
        // The update names the directory by id and sets no parent; the parent is expected to stay
        // p, as asserted two lines below.
        upd.setDirectoryId(c.getDirectoryId());
        upd.setDirectoryName("c2" + u);
        upd.setDirectoryCode("c2" + u);
        upd.setDirectoryType(DCConst.MetadataDirectoryType.DIRECTORY);
        upd.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        upd.setTokenId(TOKEN);
        assertEquals("c2" + u, dr().saveMetadataDirectory(upd, TOKEN, PLAT).getObj().getDirectoryName());
        assertEquals("c2" + u, dr().getMetadataDirectoryById(c.getDirectoryId(), TOKEN, PLAT, DCConst.DataResourceCategory.DATA).getObj().getDirectoryName());
        assertEquals(p.getDirectoryId(), dr().getParentDirectoryById(c.getDirectoryId(), TOKEN, PLAT, DCConst.DataResourceCategory.DATA).getObj().getDirectoryId());

        // move: q (with a child) goes under p, placed between the existing ones
        DirectoryTreeVO d = saveDir("d" + u, DCConst.MetadataDirectoryType.DIRECTORY, p.getDirectoryId());
        DirectoryTreeVO q = saveDir("q" + u, DCConst.MetadataDirectoryType.DIRECTORY, null);
        DirectoryTreeVO qc = saveDir("qc" + u, DCConst.MetadataDirectoryType.DIRECTORY, q.getDirectoryId());
        DragDirectoryDTO drag = new DragDirectoryDTO();
        drag.setDragId(q.getDirectoryId());
        drag.setParentId(p.getDirectoryId());
        drag.setSameLevel(false);
        // sortIds gives the sibling order under p after the move: d, q, c become orders 1, 2, 3.
        // sameLevel is false because q comes from another parent.
        drag.setSortIds(new ArrayList<>(Arrays.asList(d.getDirectoryId(), q.getDirectoryId(), c.getDirectoryId())));
        drag.setPlatCode(PLAT);
        drag.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        assertEquals(0, dr().dragDirectory(drag).getCode());
        IMetadataDao dao = ServiceUtil.getMetadataDao(PLAT, IMetadataDao.class);
        assertEquals(p.getDirectoryId(), dao.selectDirectoryByDirectoryId(q.getDirectoryId()).getParentDirectoryId());
        assertEquals(1, dao.selectDirectoryByDirectoryId(d.getDirectoryId()).getDirectoryOrder());
        assertEquals(2, dao.selectDirectoryByDirectoryId(q.getDirectoryId()).getDirectoryOrder());
        assertEquals(3, dao.selectDirectoryByDirectoryId(c.getDirectoryId()).getDirectoryOrder());
        // qc moves with q, so its level becomes p's level plus 2.
        assertEquals(p.getDirectoryLevel() + 2, dao.selectDirectoryByDirectoryId(qc.getDirectoryId()).getDirectoryLevel());

        // a move onto a parent that holds the same name is refused
        DirectoryTreeVO twin = saveDir("d" + u, "twin" + u, DCConst.MetadataDirectoryType.DIRECTORY, null);
        // twin has the name "d"+u but its own code, so it saves at top level. Dragging it under p
        // clashes by name with d. sortIds is cleared so only the name check applies.
        drag.setDragId(twin.getDirectoryId());
        drag.setSortIds(null);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_TARGET_DIRECTORY_EXIST_SAME_NAME_DIRECTORY.getCode(), dr().dragDirectory(drag).getCode());

        GetDirectoryTreeDataDTO max = new GetDirectoryTreeDataDTO();
        max.setDirectoryId(p.getDirectoryId());
        max.setPlatCode(PLAT);
        max.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        // p now has three children, c, d and q, with orders 1 to 3, and the expected value is 4,
        // one past the highest.
        assertEquals(4, dr().getMaxDirectoryOrderByDirectoryId(max).getObj());
        // A table name containing a space is reported as true.
        assertTrue(dr().tableNameIsContainsSpace("a b"));
    }

    /**
     * Deletes the leaf first, then its parent once it is empty.
     */
    @Test
    void g3_directoryDelete() {
        String u = uid();
        DirectoryTreeVO p = saveDir("del" + u, DCConst.MetadataDirectoryType.DIRECTORY, null);
        DirectoryTreeVO t = saveDir("delt" + u, DCConst.MetadataDirectoryType.ITEM_INFO, p.getDirectoryId());
        // a directory with children may not be deleted
        assertTrue(dr().checkCurDirectoryIsExistsEntity(p.getDirectoryId(), DCConst.DataResourceCategory.DATA, PLAT).getObj());
        assertEquals(StatusCodeEnum.DATA_RESOURCE_COLLECTION_SUBDIRECTORIES_EXIST.getCode(),
                dr().checkDeleteDirectoryByDirectoryId(PLAT, TOKEN, p.getDirectoryId(), DCConst.DataResourceCategory.DATA).getCode());
        DeleteDirectoryDTO del = new DeleteDirectoryDTO();
        del.setDirectoryId(t.getDirectoryId());
        del.setPlatCode(PLAT);
        del.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        del.setEnableLzdp(false);
        // Deleting the leaf t is allowed; afterwards the DAO lookup returns null for it.
        assertTrue(dr().deleteDirectoryByDirectoryId(del, TOKEN).getObj());
        IMetadataDao dao = ServiceUtil.getMetadataDao(PLAT, IMetadataDao.class);
        assertNull(dao.selectDirectoryByDirectoryId(t.getDirectoryId()));
        del.setDirectoryId(p.getDirectoryId());
        // p has no children left, so it can now be deleted.
        assertTrue(dr().deleteDirectoryByDirectoryId(del, TOKEN).getObj());
        assertNull(dao.selectDirectoryByDirectoryId(p.getDirectoryId()));
        // After deletion, p has no apply-interface entries; the result is an empty collection, not
        // null.
        assertTrue(dr().isDataCenterApplyDataTableApplyInterface(p.getDirectoryId(), TOKEN, PLAT).isEmpty());
    }

    @Test
    void g4_entitySave() throws Exception {
        String table = "g4_" + uid();
        DirectoryTreeVO dir = saveDir(table, DCConst.MetadataDirectoryType.ITEM_INFO, null);
        // the data table directory got its master entity, named after it
        MetadataEntityVO entity = dr().getMetadataEntityByDirectoyId(dir.getDirectoryId(), TOKEN, DCConst.DataResourceCategory.DATA, PLAT).getObj();
        assertEquals(table, entity.getEntityName());
        assertEquals(entity.getEntityId(), dr().thisDirectoryExistMasterEntity(dir.getDirectoryId(), PLAT).getEntityId());
        // A null entity id is reported as invalid rather than raising an error.
        assertFalse(dr().checkIsValidEntity(null, TOKEN, DCConst.DataResourceCategory.DATA));

        SaveMetadataEntityDTO save = new SaveMetadataEntityDTO();
        save.setDirectoryId(dir.getDirectoryId());
        save.setEntityId(entity.getEntityId());
        save.setDataSourceId(1L);
        // "select" is refused as a database keyword before any table lookup.
        save.setEntityTableName("select");
        save.setPlatCode(PLAT);
        save.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        save.setDataCategory(DCConst.DataResourceCategory.DATA);
        save.setTokenId(TOKEN);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_IS_DB_KEYWORDS.getCode(), dr().saveMetadataEntity(save).getCode());
        try {
            // The table exists while this save runs, and without tableIsSync the save is refused
            // with DATA_RESOURCE_DB_EXISTS_TABLE.
            sql("create table " + table + " (id int)");
            save.setEntityTableName(table);
            assertEquals(StatusCodeEnum.DATA_RESOURCE_DB_EXISTS_TABLE.getCode(), dr().saveMetadataEntity(save).getCode());
        } finally {
            // The drop runs before the next save, so that save sees no physical table.
            sql("drop table if exists " + table);
        }
        // A schema-prefixed name is accepted and stored without the prefix: "sales.g4_x" is saved
        // as "g4_x".
        save.setEntityTableName("sales." + table);
        assertTrue(dr().saveMetadataEntity(save).getObj());
        MetadataEntityVO saved = dr().getMetadataEntityByEntityId(entity.getEntityId(), DCConst.DataResourceCategory.DATA, TOKEN).getObj();
        assertEquals(table, saved.getEntityTableName());
        assertEquals(1L, saved.getDataSourceId());
        // The data source is written to the directory as well as to the entity.
        assertEquals(1L, ServiceUtil.getMetadataDao(PLAT, IMetadataDao.class).selectDirectoryByDirectoryId(dir.getDirectoryId()).getDataSourceId());
    }

    @Test
    void g5_entityReads() throws Exception {
        // Reads the entity of a tableDir directory through the different lookups; the table is
        // dropped afterwards.
        String table = "g5_" + uid();
        try {
            DirectoryTreeVO dir = tableDir(table);
            MetadataEntityVO entity = dr().getMetadataEntityByDirectoyId(dir.getDirectoryId(), TOKEN, DCConst.DataResourceCategory.DATA, PLAT).getObj();
            MetadataEntityVO byId = dr().getMetadataEntityByEntityId(entity.getEntityId(), DCConst.DataResourceCategory.DATA, TOKEN).getObj();
            assertTrue(byId.getTableIsSync());
            // The database name is the stored name of data source 1, the source that tableDir
            // binds.
            assertEquals("本地MariaDB业务库", byId.getDataBaseName());
            assertEquals(table, dr().getMetadataEntityByDirectoryId(dir.getDirectoryId(), TOKEN, DCConst.DataResourceCategory.DATA, PLAT, null).getObj().getEntityTableName());
            // the same entity, read from the platform's table
            assertEquals(table, dr().getMasterEntityByDirectoryId(dir.getDirectoryId(), PLAT).getObj().getEntityTableName());
            // The entity list for the directory has the master entity first.
            assertEquals(entity.getEntityId(), dr().getMetadataEntityListByDirectoryId(dir.getDirectoryId(), TOKEN).getObj().get(0).getEntityId());
            // An unknown entity id gives a null obj rather than an error code.
            assertNull(dr().getMetadataEntityByEntityId(-1L, DCConst.DataResourceCategory.DATA, TOKEN).getObj());
        } finally {
            sql("drop table if exists " + table);
        }
    }

    @Test
    void g8_queryBySql() throws Exception {
        String table = "g8_" + uid();
        try {
            DirectoryTreeVO dir = tableDir(table);
            // Raw SQL sees both rows, including the one flagged deleted. Browsing, by contrast,
            // returns only one row.
            List<Map<String, Object>> rows = dr().getQueryByDirectoryIdAndSql(dir.getDirectoryId(), PLAT, "select * from " + table + " order by lzdc_sys_dbid", false).getObj();
            assertEquals(2, rows.size());
            assertEquals("b", rows.get(1).get("name"));
            // the history table does not exist
            assertEquals(StatusCodeEnum.DATA_RESOURCE_TABLE_DOES_NOT_EXIST.getCode(),
                    dr().getQueryByDirectoryIdAndSql(dir.getDirectoryId(), PLAT, "select 1", true).getCode());
            // The true flag makes the query target the history table, which tableDir never
            // creates, so it is refused. An unknown directory id is refused with its own code.
            assertEquals(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_DOES_NOT_EXIST.getCode(),
                    dr().getQueryByDirectoryIdAndSql(-1L, PLAT, "select 1", false).getCode());
        } finally {
            sql("drop table if exists " + table);
        }
    }

    /**
     * Checks the tree of published tables on the Standard platform and its absence on Collection.
     */
    @Test
    void g1_publishedTreeOfStandard() {
        String u = uid();
        IDataResource std = ServiceUtil.getDataResourceManager("Standard", IDataResource.class);
        Long[] ids = new Long[2];
        for (int i = 0; i < 2; i++) {
            MetadataDirectoryDTO dto = new MetadataDirectoryDTO();
            // The first pass saves folder sr at top level, since ids[0] is still null. The second
            // pass saves table st under ids[0], so sr becomes its parent.
            dto.setDirectoryName((i == 0 ? "sr" : "st") + u);
            dto.setDirectoryCode((i == 0 ? "sr" : "st") + u);
            dto.setDirectoryType(i == 0 ? DCConst.MetadataDirectoryType.DIRECTORY : DCConst.MetadataDirectoryType.ITEM_INFO);
            dto.setParentDirectoryId(ids[0]);
            // The order is given explicitly as 1 for both directories.
            dto.setDirectoryOrder(1);
            dto.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
            dto.setDataCategory(DCConst.DataResourceCategory.DATA);
            dto.setTokenId(TOKEN);
            ResultEntity<DirectoryTreeVO> r = std.saveMetadataDirectory(dto, TOKEN, "Standard");
            assertEquals(0, r.getCode(), r.getMsg());
            ids[i] = r.getObj().getDirectoryId();
        }
        // a new entity of Standard is published at once: the tree of published tables holds it under its folder
        GetDirectoryTreeByPubStateDTO q = new GetDirectoryTreeByPubStateDTO();
        q.setPubState(DCConst.VersionType.PUBLISH_VERSION);
        q.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        // The name filter matches only st+u, yet the tree is returned rooted at its folder sr.
        q.setName("st" + u);
        q.setTokenId(TOKEN);
        List<DirectoryTreeVO> tree = std.getDirectoryTreeByPubState(q).getObj();
        assertEquals(1, tree.size());
        assertEquals(ids[0], tree.get(0).getDirectoryId());
        // For Collection, the result entity itself is expected to be null, not merely its obj.
        assertEquals(ids[1], tree.get(0).getChildren().get(0).getDirectoryId());
        // the base platforms have no such tree
        assertNull(dr().getDirectoryTreeByPubState(q));
    }
}
