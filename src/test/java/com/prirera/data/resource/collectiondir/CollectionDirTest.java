/*
 * Integration tests that drive the ICollectionDir service end to end: property configs, directory
 * scenes, directory trees, published directory trees, per-directory property values and browsing
 * the Collection database's tables. Each test makes its own codes and ids from System.nanoTime(),
 * so rows left by earlier runs do not collide with its lookups. The helpers below create rows
 * through the service and assert success with ok(). collectionSql bypasses the service to create
 * and drop scratch tables on the same data source the service reads. Most tests end by deleting
 * the directories, configs and scenes they made, in the order the service's in-use checks allow.
 */
package com.prirera.data.resource.collectiondir;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.entity.dto.collectiondir.BatchSelectionSaveDTO;
import com.prirera.data.resource.entity.dto.collectiondir.GetPropertyInfoDTO;
import com.prirera.data.resource.entity.dto.collectiondir.GetResDirectoryPropertyDTO;
import com.prirera.data.resource.entity.dto.collectiondir.GetResDirectoryTreeDTO;
import com.prirera.data.resource.entity.dto.collectiondir.GetResPublishDirectoryTreeDTO;
import com.prirera.data.resource.entity.dto.collectiondir.ResDirectoryDTO;
import com.prirera.data.resource.entity.dto.collectiondir.ResDirectorySceneDTO;
import com.prirera.data.resource.entity.dto.collectiondir.SaveResDirectoryPropertyClickDTO;
import com.prirera.data.resource.entity.dto.collectiondir.SaveResDirectoryPropertyConfigDTO;
import com.prirera.data.resource.entity.dto.collectiondir.SaveResDirectoryPropertyDTO;
import com.prirera.data.resource.entity.vo.collectiondir.GetPropertyInfoVO;
import com.prirera.data.resource.entity.vo.collectiondir.GetResDirectoryPropertyVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectoryPropertyConfigVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectoryResultTreeVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectorySceneVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectoryVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResPublishDirectoryTreeVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResPublishDirectoryVO;
import com.prirera.data.resource.service.collectiondir.ICollectionDir;
import com.prirera.dcbase.database.SessionFactoryManager;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CollectionDirTest extends ServiceTestBase {

    /**
     * Token id attached to every DTO and call; in a4 the published rows are expected to carry user
     * id 1 for it.
     */
    private static final String TOKEN = "test-token";

    @Autowired
    private ICollectionDir collectionDir;

    /**
     * Fails with the service's own message as the assertion text when the result code is not 0, so
     * a refused call reports its reason.
     */
    private static void ok(ResultEntity<?> result) {
        assertEquals(0, result.getCode(), result.getMsg());
    }

    /**
     * Opens a JDBC connection from the data source of the "Collection" session factory, the same
     * database the service queries. The statements run in the given order on one Statement, so a
     * later statement can rely on an earlier one. The first statement that fails throws and skips
     * the rest. try-with-resources closes both the statement and the connection on either path.
     */
    private static void collectionSql(String... sqls) throws Exception {
        try (Connection connection = SessionFactoryManager.getSessionFactory("Collection").getConfiguration()
                .getEnvironment().getDataSource().getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Name and code are the same string and the Chinese name is "名" plus the code, which a1 and a5
     * compare against. Passing null for isPublic or length leaves them to the service; a1 shows
     * the defaults come back as public 1 and length 50. Returns the saved VO, which carries the
     * generated id and order.
     */
    private ResDirectoryPropertyConfigVO addConfig(String code, long specialDatabaseId, Integer isPublic, Integer length) {
        SaveResDirectoryPropertyConfigDTO dto = new SaveResDirectoryPropertyConfigDTO();
        dto.setPropertyCode(code);
        dto.setPropertyName(code);
        dto.setPropertyCnName("名" + code);
        dto.setDataCategory(1);
        dto.setSpecialDatabaseId(specialDatabaseId);
        dto.setIsPublic(isPublic);
        dto.setPropertyLength(length);
        dto.setTokenId(TOKEN);
        ResultEntity<ResDirectoryPropertyConfigVO> result = collectionDir.addResDirectoryPropertyConfig(dto);
        ok(result);
        return result.getObj();
    }

    /**
     * Scene name is "场景" plus the code, and data category is fixed at 1, the category the order
     * and code checks in a2 query.
     */
    private ResDirectorySceneVO addScene(String code) {
        ResDirectorySceneDTO dto = new ResDirectorySceneDTO();
        dto.setSceneName("场景" + code);
        dto.setSceneCode(code);
        dto.setDataCategory(1);
        dto.setTokenId(TOKEN);
        ResultEntity<ResDirectorySceneVO> result = collectionDir.saveResDirectoryScene(dto);
        ok(result);
        return result.getObj();
    }

    /**
     * The dynamic order field is set to the value field, so the published entries of a type 1
     * directory are ordered by their value column. In a4 this sorts area '11' before '12' even
     * though '12' was inserted first. Type 0 directories pass null for all table fields.
     */
    private ResDirectoryVO addDirectory(Long sceneId, Long parentId, String name, Integer type, String table, String text, String value) {
        ResDirectoryDTO dto = new ResDirectoryDTO();
        dto.setSceneId(sceneId);
        dto.setParentDirectoryId(parentId);
        dto.setDirectoryName(name);
        dto.setDirectoryType(type);
        dto.setDynamicTableName(table);
        dto.setDynamicTextField(text);
        dto.setDynamicValueField(value);
        dto.setDynamicOrderField(value);
        dto.setTokenId(TOKEN);
        ResultEntity<ResDirectoryVO> result = collectionDir.saveResDirectory(dto);
        ok(result);
        return result.getObj();
    }

    /**
     * The list result is a map whose "data" entry holds the rows, typed here as a raw list, so
     * callers cast each element to ResDirectoryPropertyConfigVO.
     */
    private List<?> configs(DCQueryModelDTO query) {
        return (List<?>) collectionDir.getResDirectoryPropertyConfigList(query).getObj().get("data");
    }

    /**
     * Maps property id to its isSelected flag. Collectors.toMap throws on a duplicate property id
     * and also throws on a null flag, so either case fails the calling test.
     */
    private Map<Long, Integer> selected(GetPropertyInfoDTO infoDTO) {
        return collectionDir.getPropertyInfo(infoDTO).getObj().stream()
                .collect(Collectors.toMap(GetPropertyInfoVO::getPropertyId, GetPropertyInfoVO::getIsSelected));
    }

    @Test
    void a1_propertyConfigs() {
        // One nanoTime value serves as both the special database id and the code suffix, so the
        // special_database_id filter below sees only this test's two configs.
        long sdb = System.nanoTime();
        String code = "p" + sdb;
        ResDirectoryPropertyConfigVO p1 = addConfig(code, sdb, null, null);
        assertEquals(50, p1.getPropertyLength());
        assertEquals(1, p1.getIsPublic());
        assertTrue(p1.getPropertyOrder() >= 1);
        // The next config order for category 1 is one past p1's order. This holds only while no
        // other config in category 1 is added between the two calls.
        assertEquals(p1.getPropertyOrder() + 1, collectionDir.getNewConfigOrder(1).getObj());
        // p2 is not public and has length 20, so it has a distinct code ("b" suffix) to collide
        // with in the update check further down.
        ResDirectoryPropertyConfigVO p2 = addConfig(code + "b", sdb, 0, 20);

        // code checks: a duplicate code is refused, on add and on update
        assertTrue(collectionDir.checkPropertyCodeIsExistByPropertyCode(code, sdb, 1));
        // When p1's own id is excluded, its code does not count as taken. p2's code does count,
        // which is the check an update of p1 to p2's code hits.
        assertFalse(collectionDir.checkPropertyCodeIsExistExceptSelfByPropertyId(code, sdb, p1.getPropertyId(), 1));
        assertTrue(collectionDir.checkPropertyCodeIsExistExceptSelfByPropertyId(code + "b", sdb, p1.getPropertyId(), 1));
        // A second add with an existing code in the same special database and category is refused
        // with CODE_EXISTS, whatever the other fields hold.
        SaveResDirectoryPropertyConfigDTO same = new SaveResDirectoryPropertyConfigDTO();
        same.setPropertyCode(code);
        same.setDataCategory(1);
        same.setSpecialDatabaseId(sdb);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXISTS.getCode(),
                collectionDir.addResDirectoryPropertyConfig(same).getCode());
        // The update carries only id, code, length and category. The Chinese name assert shows
        // that omitted fields keep their stored values rather than being cleared.
        SaveResDirectoryPropertyConfigDTO update = new SaveResDirectoryPropertyConfigDTO();
        update.setPropertyId(p1.getPropertyId());
        update.setPropertyCode(code);
        update.setPropertyLength(80);
        update.setDataCategory(1);
        update.setSpecialDatabaseId(sdb);
        update.setTokenId(TOKEN);
        ResultEntity<ResDirectoryPropertyConfigVO> updated = collectionDir.updateResDirectoryPropertyConfig(update);
        ok(updated);
        assertEquals(80, updated.getObj().getPropertyLength());
        assertEquals("名" + code, updated.getObj().getPropertyCnName());
        // Renaming p1 to p2's code fails on the except-self check above, with the same CODE_EXISTS
        // code an add gets.
        update.setPropertyCode(code + "b");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXISTS.getCode(),
                collectionDir.updateResDirectoryPropertyConfig(update).getCode());

        DCQueryModelDTO query = new DCQueryModelDTO();
        // Filters configs by this test's special database id; 2 means both p1 and p2 are present.
        query.setFilterModel(filter("special_database_id", 20, sdb));
        assertEquals(2, configs(query).size());

        // batchSelectionSave writes the value 1 into the column named by selection, is_required
        // here, for every listed id; the re-read checks both rows.
        BatchSelectionSaveDTO batch = new BatchSelectionSaveDTO();
        batch.setPropertyIds(Arrays.asList(p1.getPropertyId(), p2.getPropertyId()));
        batch.setSelection("is_required");
        batch.setSelectionValue(1);
        ok(collectionDir.batchSelectionSave(batch));
        assertTrue(configs(query).stream().allMatch(c -> Integer.valueOf(1).equals(((ResDirectoryPropertyConfigVO) c).getIsRequired())));

        // a property in use blocks delete by ids (nothing deleted) and fails alone in delete by condition
        ResDirectorySceneVO scene = addScene("s" + sdb);
        ResDirectoryVO dir = addDirectory(scene.getSceneId(), null, "用属性的目录", 0, null, null, null);
        SaveResDirectoryPropertyDTO use = new SaveResDirectoryPropertyDTO();
        use.setDirectoryId(dir.getDirectoryId());
        use.setPropertyIds(Collections.singletonList(p1.getPropertyId()));
        ok(collectionDir.saveResDirectoryProperty(use));
        // p2, which is unused, is listed before p1. The whole call is still refused, its message
        // names the directory using p1, and the count stays 2, so p2 was not deleted either.
        ResultEntity<Boolean> refused = collectionDir.delResDirectoryPropertyConfigByPropertyId(
                Arrays.asList(p2.getPropertyId(), p1.getPropertyId()), TOKEN);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), refused.getCode());
        assertTrue(refused.getMsg().contains("用属性的目录"), refused.getMsg());
        assertEquals(2, configs(query).size());

        // Delete by condition selects every row matching the filter and judges each on its own.
        // The code is DELETE_MSG as above, but p2 lands in successList and p1 in failedList. Ids
        // come back as strings, and one config remains.
        ListDeleteModelDTO delete = new ListDeleteModelDTO();
        delete.setSelectAll(true);
        delete.setFilterModel(filter("special_database_id", 20, sdb));
        delete.setDeleteField("property_id");
        ResultEntity<Map<String, Object>> deleted = collectionDir.delResDirectoryPropertyConfigByCondition(delete, TOKEN);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), deleted.getCode());
        assertEquals(Collections.singletonList(String.valueOf(p2.getPropertyId())), deleted.getObj().get("successList"));
        assertEquals(Collections.singletonList(String.valueOf(p1.getPropertyId())), deleted.getObj().get("failedList"));
        assertEquals(1, configs(query).size());

        // Deleting the directory drops p1's use, after which deleting p1 by id succeeds and no
        // configs remain for this special database.
        ok(collectionDir.deleteResDirectory(dir.getDirectoryId(), TOKEN));
        ok(collectionDir.delResDirectoryPropertyConfigByPropertyId(Collections.singletonList(p1.getPropertyId()), TOKEN));
        assertTrue(configs(query).isEmpty());
        // An empty id list is refused with DELETE_ATTRIBUTE_EMPTY rather than treated as a no-op
        // success.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DELETE_ATTRIBUTE_EMPTY.getCode(),
                collectionDir.delResDirectoryPropertyConfigByPropertyId(Collections.emptyList(), TOKEN).getCode());
        // Cleanup only; the result is not asserted.
        collectionDir.delResDirectorySceneByIds(Collections.singletonList(scene.getSceneId()), TOKEN);
    }

    @Test
    void a2_scenes() {
        String code = "sc" + System.nanoTime();
        ResDirectorySceneVO scene = addScene(code);
        assertNotNull(scene.getSceneId());
        // getNewSceneOrder(1) returns one past the newest scene's order, and the next saved scene
        // takes exactly that order.
        assertEquals(scene.getSceneOrder() + 1, collectionDir.getNewSceneOrder(1).getObj());
        ResDirectorySceneVO other = addScene(code + "x");
        assertEquals(scene.getSceneOrder() + 1, other.getSceneOrder());

        // Without a scene id the save is an insert, so reusing the code is refused. The add check
        // also reports the code as existing; its second argument is passed as null.
        ResDirectorySceneDTO dup = new ResDirectorySceneDTO();
        dup.setSceneCode(code);
        dup.setSceneName("重复");
        dup.setDataCategory(1);
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXISTS.getCode(), collectionDir.saveResDirectoryScene(dup).getCode());
        assertTrue(collectionDir.checkAddDataApplyDirExistsSceneCode(code, null, 1));

        // With a scene id the save updates in place. Keeping its own code is allowed because the
        // update check excludes the scene itself, so it returns false.
        ResDirectorySceneDTO rename = new ResDirectorySceneDTO();
        rename.setSceneId(scene.getSceneId());
        rename.setSceneCode(code);
        rename.setSceneName("新名");
        rename.setDataCategory(1);
        rename.setTokenId(TOKEN);
        ok(collectionDir.saveResDirectoryScene(rename));
        assertEquals("新名", collectionDir.getResDirectoryScene(scene.getSceneId(), TOKEN).getObj().getSceneName());
        assertEquals(code, collectionDir.getResDirectoryScene(scene.getSceneId(), TOKEN).getObj().getSceneCode());
        assertFalse(collectionDir.checkUpdateDataApplyDirExistsSceneCode(code, null, scene.getSceneId(), 1));
        // Taking the other scene's code (code + "x") on update is refused with CODE_EXISTS.
        rename.setSceneCode(code + "x");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXISTS.getCode(), collectionDir.saveResDirectoryScene(rename).getCode());

        DCQueryModelDTO query = new DCQueryModelDTO();
        // The other scene's code starts with this one's, so the expected size of 1 relies on the
        // filter not matching code + "x".
        query.setFilterModel(filter("scene_code", 20, code));
        List<ResDirectorySceneVO> list = collectionDir.getResDirectorySceneList(query).getObj();
        assertEquals(1, list.size());
        assertEquals("新名", list.get(0).getSceneName());

        ok(collectionDir.delResDirectorySceneByIds(Collections.singletonList(scene.getSceneId()), TOKEN));
        assertTrue(collectionDir.getResDirectorySceneList(query).getObj().isEmpty());
        // Delete by explicit selectKeys rather than by filter; the deleted ids come back as
        // strings in successList.
        ListDeleteModelDTO delete = new ListDeleteModelDTO();
        delete.setSelectKeys(Collections.singletonList(other.getSceneId()));
        delete.setDeleteField("scene_id");
        ResultEntity<Map<String, Object>> deleted = collectionDir.delResDirectorySceneByCondition(delete, TOKEN);
        ok(deleted);
        assertEquals(Collections.singletonList(String.valueOf(other.getSceneId())), deleted.getObj().get("successList"));
        query.setFilterModel(filter("scene_code", 20, code + "x"));
        assertTrue(collectionDir.getResDirectorySceneList(query).getObj().isEmpty());
    }

    @Test
    void a3_directoryTree() {
        ResDirectorySceneVO scene = addScene("t" + System.nanoTime());
        Long sceneId = scene.getSceneId();
        // Builds root → (c1, c2) and c1 → g1. c2 is type 1 and names t_none, a table never
        // created; this test never publishes, so the table is not read.
        ResDirectoryVO root = addDirectory(sceneId, null, "根", 0, null, null, null);
        ResDirectoryVO c1 = addDirectory(sceneId, root.getDirectoryId(), "子一", 0, null, null, null);
        ResDirectoryVO c2 = addDirectory(sceneId, root.getDirectoryId(), "子二", 1, "t_none", "name", "code");
        ResDirectoryVO g1 = addDirectory(sceneId, c1.getDirectoryId(), "孙", 0, null, null, null);
        // Orders count per parent: root is first at the top level and c2 second under root.
        // getMaxOrderResDirectory returns one past the highest child order, so with c1=1 and c2=2
        // it returns 3.
        assertEquals(1, root.getDirectoryOrder());
        assertEquals(2, c2.getDirectoryOrder());
        assertEquals(3, collectionDir.getMaxOrderResDirectory(root.getDirectoryId(), sceneId));
        // The scene list holds all four directories at every depth. The tree list by scene is
        // expected to return only c2, the one type 1 directory.
        assertEquals(4, collectionDir.getResDirectoryListBySceneId(sceneId, TOKEN).getObj().size());
        assertEquals(Collections.singletonList(c2.getDirectoryId()), collectionDir.getResDirectoryTreeListBySceneId(sceneId, TOKEN)
                .getObj().stream().map(d -> d.getDirectoryId()).collect(Collectors.toList()));

        // Without a directory id or lazy loading the whole tree is nested: one root, its two
        // children in order, and the grandchild under c1.
        GetResDirectoryTreeDTO treeDTO = new GetResDirectoryTreeDTO();
        treeDTO.setSceneId(sceneId);
        List<ResDirectoryResultTreeVO> tree = collectionDir.getResDirectoryTreeList(treeDTO).getObj();
        assertEquals(1, tree.size());
        assertEquals(Arrays.asList("子一", "子二"), tree.get(0).getChildren().stream().map(ResDirectoryResultTreeVO::getDirectoryName).collect(Collectors.toList()));
        assertEquals("孙", tree.get(0).getChildren().get(0).getChildren().get(0).getDirectoryName());
        // Lazy loading with a directory id returns only that directory's direct children, c1 and
        // c2, without deeper levels.
        treeDTO.setDirectoryId(root.getDirectoryId());
        treeDTO.setIsLazyLoading(1);
        assertEquals(2, collectionDir.getResDirectoryTreeList(treeDTO).getObj().size());

        assertTrue(collectionDir.isHasChildResDirectory(root.getDirectoryId()));
        assertFalse(collectionDir.isHasChildResDirectory(c2.getDirectoryId()));

        // move c2 to the first place; a move to another parent is refused
        ResDirectoryDTO move = new ResDirectoryDTO();
        move.setDirectoryId(c2.getDirectoryId());
        move.setDirectoryOrder(1);
        ok(collectionDir.changeResDirectoryPosition(move, TOKEN));
        treeDTO.setIsLazyLoading(null);
        treeDTO.setDirectoryId(null);
        tree = collectionDir.getResDirectoryTreeList(treeDTO).getObj();
        assertEquals(Arrays.asList("子二", "子一"), tree.get(0).getChildren().stream().map(ResDirectoryResultTreeVO::getDirectoryName).collect(Collectors.toList()));
        // Naming a different parent makes the move fail with POSITION_ADJUSTMENT_FAILED. A DTO
        // without a directory id fails earlier, with SELECT_MOVED_DIRECTORY.
        move.setParentDirectoryId(c1.getDirectoryId());
        assertEquals(StatusCodeEnum.DATA_RESOURCE_POSITION_ADJUSTMENT_FAILED.getCode(), collectionDir.changeResDirectoryPosition(move, TOKEN).getCode());
        assertEquals(StatusCodeEnum.DATA_RESOURCE_SELECT_MOVED_DIRECTORY.getCode(), collectionDir.changeResDirectoryPosition(new ResDirectoryDTO(), TOKEN).getCode());

        // The rename sets no parent id, yet the re-read keeps root as parent, so a missing parent
        // id on update leaves the stored parent unchanged.
        ResDirectoryDTO rename = new ResDirectoryDTO();
        rename.setDirectoryId(c1.getDirectoryId());
        rename.setDirectoryName("子一改");
        rename.setDirectoryType(0);
        rename.setTokenId(TOKEN);
        ok(collectionDir.saveResDirectory(rename));
        ResDirectoryVO renamed = collectionDir.getResDirectory(c1.getDirectoryId(), TOKEN).getObj();
        assertEquals("子一改", renamed.getDirectoryName());
        assertEquals(root.getDirectoryId(), renamed.getParentDirectoryId());
        assertEquals(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_ID_NOT_EMPTY.getCode(), collectionDir.getResDirectory(null, TOKEN).getCode());

        // Deleting root removes its whole subtree, since the scene list is empty afterwards.
        // Deleting g1 again still returns code 0, so a missing directory is not an error here.
        ok(collectionDir.deleteResDirectory(root.getDirectoryId(), TOKEN));
        assertTrue(collectionDir.getResDirectoryListBySceneId(sceneId, TOKEN).getObj().isEmpty());
        ok(collectionDir.deleteResDirectory(g1.getDirectoryId(), TOKEN));
        collectionDir.delResDirectorySceneByIds(Collections.singletonList(sceneId), TOKEN);
    }

    @Test
    void a4_publishDirectoryTree() throws Exception {
        long n = System.nanoTime();
        // Both scratch tables live in the Collection database. Areas are inserted '12' before '11'
        // to test ordering, and each city row carries its area's code in the code column.
        String area = "t_area_" + n, city = "t_city_" + n;
        collectionSql("create table " + area + " (code varchar(10), name varchar(50))",
                "insert into " + area + " values ('12','B'),('11','A')",
                "create table " + city + " (city_code varchar(10), city_name varchar(50), code varchar(10))",
                "insert into " + city + " values ('1101','A1','11'),('1102','A2','11'),('1201','B1','12')");
        // The finally block drops both tables even when an assertion or a service call fails.
        try {
            ResDirectorySceneVO scene = addScene("pub" + n);
            Long sceneId = scene.getSceneId();
            ResDirectoryVO root = addDirectory(sceneId, null, "根", 0, null, null, null);
            ResDirectoryVO areas = addDirectory(sceneId, root.getDirectoryId(), "区", 1, area, "name", "code");
            addDirectory(sceneId, areas.getDirectoryId(), "市", 1, city, "city_name", "city_code");
            // Publishing expands each type 1 directory into one entry per table row: root 1 +
            // areas 2 + cities 3 = 6 published rows.
            ok(collectionDir.publishResDirectory(sceneId, TOKEN));

            List<ResPublishDirectoryVO> published = collectionDir.getResPublishDirectoryList(sceneId, TOKEN).getObj();
            assertEquals(6, published.size());
            assertTrue(published.stream().allMatch(p -> Long.valueOf(1).equals(p.getUserId())));
            GetResPublishDirectoryTreeDTO treeDTO = new GetResPublishDirectoryTreeDTO();
            treeDTO.setSceneId(sceneId);
            List<ResPublishDirectoryTreeVO> tree = collectionDir.getResPublishDirectoryTreeList(treeDTO).getObj();
            assertEquals(1, tree.size());
            ResPublishDirectoryTreeVO rootPub = tree.get(0);
            assertEquals("根", rootPub.getDirectoryName());
            // The root is a plain directory, so it has no dynamic value. Areas are named by their
            // text column and ordered by their value column: A(11), B(12).
            assertNull(rootPub.getDynamicValue());
            List<ResPublishDirectoryTreeVO> areaPubs = rootPub.getChildren();
            assertEquals(Arrays.asList("A", "B"), areaPubs.stream().map(ResPublishDirectoryTreeVO::getDirectoryName).collect(Collectors.toList()));
            assertEquals(Arrays.asList("11", "12"), areaPubs.stream().map(ResPublishDirectoryTreeVO::getDynamicValue).collect(Collectors.toList()));
            // Each area's children are only the cities whose code column matches that area's
            // value: 11 gives A1 and A2, 12 gives just 1201.
            assertEquals(Arrays.asList("A1", "A2"), areaPubs.get(0).getChildren().stream().map(ResPublishDirectoryTreeVO::getDirectoryName).collect(Collectors.toList()));
            assertEquals(Collections.singletonList("1201"), areaPubs.get(1).getChildren().stream().map(ResPublishDirectoryTreeVO::getDynamicValue).collect(Collectors.toList()));

            // Lazy loading from the root's publish id returns only the two area entries.
            treeDTO.setDirectoryId(rootPub.getPublishDirectoryId());
            treeDTO.setIsLazyLoading(1);
            assertEquals(2, collectionDir.getResPublishDirectoryTreeList(treeDTO).getObj().size());

            // republishing keeps the publish ids; a new row of the table adds an entry
            collectionSql("insert into " + area + " values ('13','C')");
            // Republishing after adding area '13' gives 7 rows. Every earlier publish id is still
            // present, so existing entries are kept rather than recreated.
            ok(collectionDir.publishResDirectory(sceneId, TOKEN));
            List<ResPublishDirectoryVO> again = collectionDir.getResPublishDirectoryList(sceneId, TOKEN).getObj();
            assertEquals(7, again.size());
            assertTrue(again.stream().map(ResPublishDirectoryVO::getPublishDirectoryId).collect(Collectors.toSet())
                    .containsAll(published.stream().map(ResPublishDirectoryVO::getPublishDirectoryId).collect(Collectors.toList())));

            // After the directories are deleted, a publish clears the scene's published rows, so
            // the published list follows the current directory set.
            ok(collectionDir.deleteResDirectory(root.getDirectoryId(), TOKEN));
            ok(collectionDir.publishResDirectory(sceneId, TOKEN));
            assertTrue(collectionDir.getResPublishDirectoryList(sceneId, TOKEN).getObj().isEmpty());
            collectionDir.delResDirectorySceneByIds(Collections.singletonList(sceneId), TOKEN);
        } finally {
            collectionSql("drop table if exists " + area, "drop table if exists " + city);
        }
    }

    @Test
    void a5_directoryPropertyValues() {
        long sdb = System.nanoTime();
        // p1 is public with the default length. p2 is private with length 3, which the value
        // checks below depend on.
        ResDirectoryPropertyConfigVO p1 = addConfig("q" + sdb, sdb, 1, null);
        ResDirectoryPropertyConfigVO p2 = addConfig("r" + sdb, sdb, 0, 3);
        ResDirectorySceneVO scene = addScene("v" + sdb);
        ResDirectoryVO dir = addDirectory(scene.getSceneId(), null, "属性目录", 0, null, null, null);
        Long dirId = dir.getDirectoryId();

        GetResDirectoryPropertyDTO getDTO = new GetResDirectoryPropertyDTO();
        getDTO.setDirectoryId(dirId);
        getDTO.setSpecialDatabaseId(sdb);
        getDTO.setDataCategory(1);
        // Before any property is saved on the directory, only the public p1 is listed and shown as
        // selected; the private p2 shows 0.
        List<GetResDirectoryPropertyVO> properties = collectionDir.getResDirectoryProperty(getDTO).getObj();
        assertEquals(Collections.singletonList(p1.getPropertyId()), properties.stream().map(GetResDirectoryPropertyVO::getPropertyId).collect(Collectors.toList()));
        GetPropertyInfoDTO infoDTO = new GetPropertyInfoDTO();
        infoDTO.setDirectoryId(dirId);
        infoDTO.setSpecialDatabaseId(sdb);
        infoDTO.setDataCategory(1);
        Map<Long, Integer> selected = selected(infoDTO);
        assertEquals(Integer.valueOf(1), selected.get(p1.getPropertyId()));
        assertEquals(Integer.valueOf(0), selected.get(p2.getPropertyId()));

        // Saving [p2] replaces the directory's selection, so p1 drops to 0, and it marks the
        // directory's isInheritDirectoryProperty as 1.
        SaveResDirectoryPropertyDTO save = new SaveResDirectoryPropertyDTO();
        save.setDirectoryId(dirId);
        save.setPropertyIds(Collections.singletonList(p2.getPropertyId()));
        ok(collectionDir.saveResDirectoryProperty(save));
        assertEquals(1, collectionDir.getResDirectory(dirId, TOKEN).getObj().getIsInheritDirectoryProperty());
        selected = selected(infoDTO);
        assertEquals(Integer.valueOf(0), selected.get(p1.getPropertyId()));
        assertEquals(Integer.valueOf(1), selected.get(p2.getPropertyId()));

        SaveResDirectoryPropertyClickDTO click = new SaveResDirectoryPropertyClickDTO();
        click.setDirectoryId(dirId);
        click.setPropertyId(p2.getPropertyId());
        click.setPropertyValue("abc");
        // "abc" fits p2's length of 3. "abcd" is refused with EXTEND_ATTRIBUTE_MAX_SIZE, and the
        // stored value stays "abc".
        ok(collectionDir.saveResDirectoryPropertyClick(Collections.singletonList(click), TOKEN));
        properties = collectionDir.getResDirectoryProperty(getDTO).getObj();
        assertEquals(1, properties.size());
        assertEquals("abc", properties.get(0).getPropertyValue());
        assertEquals("名r" + sdb, properties.get(0).getPropertyCnName());
        click.setPropertyValue("abcd");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_EXTEND_ATTRIBUTE_MAX_SIZE.getCode(),
                collectionDir.saveResDirectoryPropertyClick(Collections.singletonList(click), TOKEN).getCode());
        assertEquals("abc", collectionDir.getResDirectoryProperty(getDTO).getObj().get(0).getPropertyValue());

        // saving the property again after removing it brings the row back with an empty value
        save.setPropertyIds(Collections.singletonList(p1.getPropertyId()));
        ok(collectionDir.saveResDirectoryProperty(save));
        save.setPropertyIds(Collections.singletonList(p2.getPropertyId()));
        ok(collectionDir.saveResDirectoryProperty(save));
        properties = collectionDir.getResDirectoryProperty(getDTO).getObj();
        assertEquals(Collections.singletonList(p2.getPropertyId()), properties.stream().map(GetResDirectoryPropertyVO::getPropertyId).collect(Collectors.toList()));
        assertEquals("", properties.get(0).getPropertyValue());

        // The directory is deleted before the configs because a config in use cannot be deleted,
        // as a1 shows.
        ok(collectionDir.deleteResDirectory(dirId, TOKEN));
        ok(collectionDir.delResDirectoryPropertyConfigByPropertyId(Arrays.asList(p1.getPropertyId(), p2.getPropertyId()), TOKEN));
        collectionDir.delResDirectorySceneByIds(Collections.singletonList(scene.getSceneId()), TOKEN);
    }

    @Test
    void a6_collectionTablesAndColumns() throws Exception {
        String table = "t_browse_" + System.nanoTime();
        collectionSql("create table " + table + " (code varchar(10), name varchar(50))");
        try {
            // A name argument returns just that table. Null lists all tables but leaves out the
            // service's own table dc_res_directory_scene. Columns come back in declared order.
            assertEquals(Collections.singletonList(table), collectionDir.getTables(table).getObj());
            List<String> all = collectionDir.getTables(null).getObj();
            assertTrue(all.contains(table));
            assertFalse(all.contains("dc_res_directory_scene"), all.toString());
            assertEquals(Arrays.asList("code", "name"), collectionDir.getColumns(table, TOKEN).getObj());
        } finally {
            collectionSql("drop table if exists " + table);
        }
    }
}
