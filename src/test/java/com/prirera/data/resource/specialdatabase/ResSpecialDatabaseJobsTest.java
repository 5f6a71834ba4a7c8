/*
 * JUnit tests of the special database service on the Apply platform, called through the autowired
 * IResSpecialDatabase and IResAndDataResource beans. The helpers build users, add special
 * databases with code 0 asserted, read the lazy GIS directory tree and add child directories. The
 * tests check several behaviours: creation order and authority fields, the rename and
 * duplicate-name rules, and refusal to delete a database that has more than its root directory.
 * They also check per-user listing, the authorization tree, lookups by id, the lazy and whole GIS
 * trees, and the mapping from an entity to its special database. Test names come from the
 * inherited unique helper, with suffixes added so that several databases share a common prefix.
 */
package com.prirera.data.resource.specialdatabase;

import com.prirera.core.entity.dto.authorize.GetDataAuthorizeInfoDTO;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.ApplyDirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.specialdatabase.ResSpecialDatabasePurenessVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.dto.specialdatabase.ResSpecialDatabaseDTO;
import com.prirera.data.resource.entity.dto.specialdatabase.SpecialDataBaseGetListBody;
import com.prirera.data.resource.entity.dto.specialdatabase.SpecialDataBaseListByAuthority;
import com.prirera.data.resource.entity.vo.specialdatabase.ResSpecialDatabaseAuthVO;
import com.prirera.data.resource.entity.vo.specialdatabase.ResSpecialDatabaseVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.data.resource.service.specialdatabase.IResSpecialDatabase;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * D9: special databases (专题库) with their resource directories on the Apply platform (IResSpecialDatabase).
 */
class ResSpecialDatabaseJobsTest extends ServiceTestBase {

    /**
     * Shared by the admin user, the directory DTOs and the entity lookups.
     */
    private static final String TOKEN = "test-token";

    @Autowired
    private IResSpecialDatabase specialDatabases;

    @Autowired
    private IResAndDataResource resAndDataResource;

    private static UserInfoDTO user(long userId, String tokenId) {
        UserInfoDTO user = new UserInfoDTO();
        user.setUserId(userId);
        // The organization id is set equal to the user id, so user 1 is in organization 1 and user
        // 2 in organization 2.
        user.setOrganizationId(userId);
        user.setTokenId(tokenId);
        return user;
    }

    private ResSpecialDatabaseVO add(String name, UserInfoDTO user) {
        ResSpecialDatabaseDTO dto = new ResSpecialDatabaseDTO();
        dto.setSpecialDatabaseName(name);
        dto.setDescription("说明");
        ResultEntity<ResSpecialDatabaseVO> result = specialDatabases.addResSpecialDatabase(dto, user);
        assertEquals(0, result.getCode(), result.getMsg());
        return result.getObj();
    }

    /** The lazy GIS tree: the top directories of the special database, or the children of a directory. */
    private List<DirectoryTreeVO> lazyTree(Long specialDatabaseId, Long directoryId) {
        GetDirectoryTreeDataDTO dto = new GetDirectoryTreeDataDTO();
        // With lazy loading the service returns a single level: the special databases when both
        // ids are null, a database's top directories when only the database id is set, or a
        // directory's children. The cast is unchecked because getObj's element type depends on the
        // mode.
        dto.setIsLazyLoading(DCConst.TRUE);
        dto.setSpecialDatabaseId(specialDatabaseId);
        dto.setDirectoryId(directoryId);
        return (List<DirectoryTreeVO>) specialDatabases.getDirectoryTreeDataForGIS("Apply", dto).getObj();
    }

    private void addChildDirectory(ResSpecialDatabaseVO database, Long parentId, String name) {
        MetadataDirectoryDTO dto = new MetadataDirectoryDTO();
        dto.setDirectoryName(name);
        // The directory code is simply the name, which is unique per call.
        dto.setDirectoryCode(name);
        dto.setDirectoryType(DCConst.MetadataDirectoryType.DIRECTORY);
        dto.setParentDirectoryId(parentId);
        dto.setSpecialDatabaseId(database.getSpecialDatabaseId());
        dto.setDataCategory(DCConst.DataResourceCategory.RES);
        dto.setTokenId(TOKEN);
        // Saved on the Apply platform as a RES category directory under the given parent, tied to
        // the database's id.
        ResultEntity<DirectoryTreeVO> result = resAndDataResource.saveMetadataDirectoryForResources(dto, TOKEN, "Apply");
        assertEquals(0, result.getCode(), result.getMsg());
    }

    @Test
    void d9_addEditDelete() {
        UserInfoDTO admin = user(1, TOKEN);
        String name = unique("专题A");
        ResSpecialDatabaseVO first = add(name, admin);
        ResSpecialDatabaseVO second = add(name + "B", admin);
        // A new database's order is one above the previous one created by this test, so orders are
        // consecutive here.
        assertEquals(first.getOrder() + 1, second.getOrder());
        // The creator gets update authority 1 and is recorded as the database's user (id 1).
        assertEquals(1, first.getUpdateAuthority());
        assertEquals(1L, first.getUserIdRecord());

        // each new special database has its root directory in the Apply database
        List<DirectoryTreeVO> roots = lazyTree(first.getSpecialDatabaseId(), null);
        assertEquals(1, roots.size());
        assertEquals("资源应用库", roots.get(0).getDirectoryName());
        assertEquals(1, lazyTree(second.getSpecialDatabaseId(), null).size());

        // rename (keeping its own name is no clash), then a name of another one is refused
        ResSpecialDatabaseDTO update = new ResSpecialDatabaseDTO();
        update.setSpecialDatabaseId(first.getSpecialDatabaseId());
        // Saving the database's own unchanged name must succeed, so the name-clash check excludes
        // the database being updated.
        update.setSpecialDatabaseName(name);
        assertEquals(0, specialDatabases.updateResSpecialDatabase(update, admin).getCode());
        update.setSpecialDatabaseName(name + "C");
        ResultEntity<ResSpecialDatabaseVO> renamed = specialDatabases.updateResSpecialDatabase(update, admin);
        assertEquals(name + "C", renamed.getObj().getSpecialDatabaseName());
        // Renaming to the second database's name is refused with the same code as adding a
        // duplicate name below.
        update.setSpecialDatabaseName(name + "B");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_SPECIALDATABASE_INSERT_NAME_ERROR.getCode(), specialDatabases.updateResSpecialDatabase(update, admin).getCode());
        ResSpecialDatabaseDTO duplicate = new ResSpecialDatabaseDTO();
        duplicate.setSpecialDatabaseName(name + "B");
        assertEquals(StatusCodeEnum.DATA_RESOURCE_SPECIALDATABASE_INSERT_NAME_ERROR.getCode(), specialDatabases.addResSpecialDatabase(duplicate, admin).getCode());

        // a special database with more than its root directory is kept; one with only its root goes
        addChildDirectory(second, lazyTree(second.getSpecialDatabaseId(), null).get(0).getDirectoryId(), unique("子目录"));
        assertEquals(StatusCodeEnum.DATA_RESOURCE_GET_DELETE_SPECIAL_DATABASE.getCode(),
                specialDatabases.deleteResSpecialDatabaseByPrimaryKey(second.getSpecialDatabaseId()).getCode());
        assertEquals(0, specialDatabases.deleteResSpecialDatabaseByPrimaryKey(first.getSpecialDatabaseId()).getCode());
        // The list of all databases confirms the effect: the first is gone and the second remains.
        List<Long> live = specialDatabases.getResSpecialDatabaseAll().getObj().stream()
                .map(ResSpecialDatabasePurenessVO::getSpecialDatabaseId).collect(Collectors.toList());
        assertFalse(live.contains(first.getSpecialDatabaseId()));
        assertTrue(live.contains(second.getSpecialDatabaseId()));
        // A non-existent id such as -1 fails with the query data error code rather than
        // succeeding.
        assertEquals(StatusCodeEnum.DATA_STANDARD_SPECIALDATABASE_QUERY_DATA_ERROR.getCode(),
                specialDatabases.deleteResSpecialDatabaseByPrimaryKey(-1L).getCode());
    }

    @Test
    void d9_listWithPermissions() {
        String name = unique("专题L");
        // Both names start with the same prefix, so the name search below matches both and only
        // the per-user filtering separates them.
        ResSpecialDatabaseVO mine = add(name + "1", user(1, TOKEN));
        ResSpecialDatabaseVO theirs = add(name + "2", user(2, "test-token-2"));

        SpecialDataBaseGetListBody body = new SpecialDataBaseGetListBody();
        body.setSearchFieldValue(name);
        GetDataAuthorizeInfoDTO authorize = new GetDataAuthorizeInfoDTO();
        authorize.setSystemCode("DataCenter");
        authorize.setAuthType("special");
        body.setGetDataAuthorizeInfoDTO(authorize);
        // user 1 may add special databases (seeded authorization) and sees only the own one
        SpecialDataBaseListByAuthority list = (SpecialDataBaseListByAuthority) specialDatabases.getResSpecialDatabase(body, user(1, TOKEN)).getObj();
        assertEquals(1, list.getAddAuthority());
        assertEquals(1, list.getData().size());
        assertEquals(mine.getSpecialDatabaseId(), list.getData().get(0).getSpecialDatabaseId());
        // The owner sees delete authority 1 on the own database.
        assertEquals(1, list.getData().get(0).getDeleteAuthority());
        list = (SpecialDataBaseListByAuthority) specialDatabases.getResSpecialDatabase(body, user(2, "test-token-2")).getObj();
        // User 2 has no add authority yet still lists its own database, and only that one, as the
        // exact list comparison shows.
        assertEquals(0, list.getAddAuthority());
        assertEquals(Collections.singletonList(theirs.getSpecialDatabaseId()),
                list.getData().stream().map(ResSpecialDatabaseVO::getSpecialDatabaseId).collect(Collectors.toList()));

        // the data authorization tree: the fixed root with one node per special database
        Map<String, Map<String, String>> params = new HashMap<>();
        // An empty "query" map is passed so the tree is built with no filter.
        params.put("query", new HashMap<>());
        List<ResSpecialDatabaseAuthVO> tree = (List<ResSpecialDatabaseAuthVO>) specialDatabases.getResSpecialDatabaseAuthData(params).getObj();
        // The first node is the fixed root id, and each special database appears as a child whose
        // parent_id is that root id.
        assertEquals("100000000000000000005", tree.get(0).getId());
        assertTrue(tree.get(0).getChildren().stream().anyMatch(node -> String.valueOf(mine.getSpecialDatabaseId()).equals(node.getId())
                && "100000000000000000005".equals(node.getParent_id())));
    }

    @Test
    void d9_lookupsAndGisTree() {
        UserInfoDTO admin = user(1, TOKEN);
        ResSpecialDatabaseVO database = add(unique("专题G"), admin);
        Long id = database.getSpecialDatabaseId();
        assertEquals(database.getSpecialDatabaseName(), specialDatabases.getSpecialDatabaseById(String.valueOf(id), admin).getObj().getSpecialDatabaseName());
        assertEquals(id, ((ResSpecialDatabasePurenessVO) specialDatabases.getResourceClassById(String.valueOf(id), admin).getObj()).getSpecialDatabaseId());

        // lazy tree: special databases as roots, then their directories level by level
        assertTrue(lazyTree(null, null).stream().anyMatch(node -> id.equals(node.getDirectoryId()) && id.equals(node.getSpecialDatabaseId())));
        // The first node of a database's own lazy level is its root directory, created together
        // with the database.
        Long rootId = lazyTree(id, null).get(0).getDirectoryId();
        String child = unique("子目录");
        addChildDirectory(database, rootId, child);
        List<DirectoryTreeVO> children = lazyTree(id, rootId);
        // The new root has exactly one child, the directory just added.
        assertEquals(1, children.size());
        assertEquals(child, children.get(0).getDirectoryName());

        // the whole tree at once
        GetDirectoryTreeDataDTO all = new GetDirectoryTreeDataDTO();
        // Without the lazy flag the service returns the whole tree: database node, then root
        // directory, then child, three levels deep.
        all.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        all.setTokenId(TOKEN);
        List<ApplyDirectoryTreeVO> whole = (List<ApplyDirectoryTreeVO>) specialDatabases.getDirectoryTreeDataForGIS("Apply", all).getObj();
        // get() throws if the database's node is absent, which fails the test.
        ApplyDirectoryTreeVO node = whole.stream().filter(n -> id.equals(n.getDirectoryId())).findFirst().get();
        assertEquals(database.getSpecialDatabaseName(), node.getDirectoryName());
        assertEquals(rootId, node.getChildren().get(0).getDirectoryId());
        assertEquals(child, node.getChildren().get(0).getChildren().get(0).getDirectoryName());

        // the special database of an entity in one of its directories
        ResAndDataEntityDTO entity = new ResAndDataEntityDTO();
        // The entity is placed in the database's root directory, so the lookup below must resolve
        // that database.
        entity.setDirectoryId(rootId);
        entity.setEntityName(unique("实体"));
        Long entityId = MetadataManager.saveCommonMetadataEntity(entity, "Apply", DCConst.DataResourceCategory.RES, TOKEN).getEntityId();
        // Entity ids are passed as strings, but the answer map is keyed by the Long entity id.
        Map<Long, ResSpecialDatabasePurenessVO> byEntity = specialDatabases.getResSpecialDatabaseByEntityIds(
                Collections.singletonList(String.valueOf(entityId)), "Apply", TOKEN).getObj();
        assertEquals(id, byEntity.get(entityId).getSpecialDatabaseId());
    }
}
