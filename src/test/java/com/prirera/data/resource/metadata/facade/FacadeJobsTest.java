/*
 * Exercises the metadata facade services against a live database: the listing of table directories
 * below a node, entity base info, the RES/DATA facades, the directory trees and MetadataManager
 * and FileInfoManager lookups. Directories are created through folder(), which calls the
 * RelationJobsTest data-resource service. Entities come from the shared entity() helper, and uid()
 * makes names unique per run. Some checks rely on seed data, such as the Apply tree roots and file
 * table 2501. They therefore need a database that already holds those rows. The tests do not
 * depend on each other and leave what they create in place.
 */
package com.prirera.data.resource.metadata.facade;

import static com.prirera.data.resource.metadata.relation.RelationJobsTest.PLAT;
import static com.prirera.data.resource.metadata.relation.RelationJobsTest.TOKEN;
import static com.prirera.data.resource.metadata.relation.RelationJobsTest.entity;
import static com.prirera.data.resource.metadata.relation.RelationJobsTest.uid;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.resdata.GetEntityBaseInfoDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataItemElementDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.center.entity.vo.standard.metadata.GetEntityBaseInfoVO;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.data.center.entity.vo.resource.metadata.ApplyDirectoryTreeVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.entity.dto.specialdatabase.ResSpecialDatabaseDTO;
import com.prirera.data.resource.entity.vo.specialdatabase.ResSpecialDatabaseVO;
import com.prirera.data.resource.service.specialdatabase.IResSpecialDatabase;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.dto.resanddata.SaveEntityBaseInfoDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileTableDTO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IApplyService;
import com.prirera.data.resource.service.metadata.IImportField;
import com.prirera.data.resource.service.metadata.IResAndDataDirEntity;
import com.prirera.data.resource.service.metadata.IResAndDataInfoItemManager;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.data.resource.metadata.relation.RelationJobsTest;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Jobs I3 (table directory list), I5-I8: entity base info, the RES/DATA facades, the Apply tree, MetadataManager lookups. */
public class FacadeJobsTest extends ServiceTestBase {

    /**
     * Shorthand for the DATA category. Most calls below pass it as the category argument.
     */
    static final Integer DATA = DCConst.DataResourceCategory.DATA;

    /**
     * The injected facades are used by instance. MetadataManager and FileInfoManager are called
     * statically.
     */
    @Autowired
    IResAndDataDirEntity dirEntity;
    @Autowired
    IResAndDataResource resource;
    @Autowired
    IResAndDataInfoItemManager infoItems;
    @Autowired
    IApplyService applyService;
    @Autowired
    IResSpecialDatabase specialDatabases;

    /**
     * Saves a directory whose name doubles as its code, with both category fields set to DATA. A
     * null parent creates a top-level directory. It fails the calling test unless the service
     * returns code 0, so callers can use the returned VO directly.
     */
    static DirectoryTreeVO folder(String name, Long parentId, Integer type) {
        MetadataDirectoryDTO dto = new MetadataDirectoryDTO();
        dto.setDirectoryName(name);
        dto.setDirectoryCode(name);
        dto.setDirectoryType(type);
        dto.setParentDirectoryId(parentId);
        dto.setDataResourceCategory(DATA);
        dto.setDataCategory(DATA);
        dto.setTokenId(TOKEN);
        ResultEntity<DirectoryTreeVO> r = RelationJobsTest.dr().saveMetadataDirectory(dto, TOKEN, PLAT);
        assertEquals(0, r.getCode(), r.getMsg());
        return r.getObj();
    }

    /**
     * Builds one element name and value pair, which the base-info save takes as a list.
     */
    static SaveMetadataItemElementDTO element(String name, String value) {
        SaveMetadataItemElementDTO item = new SaveMetadataItemElementDTO();
        item.setElementName(name);
        item.setElementValue(value);
        return item;
    }

    @Test
    void i3_tableDirectoriesBelowNode() {
        String u = uid();
        // The tree is root, with sub and table t1 under it, and table t2 under sub. The lookup
        // must return both table directories, whatever their depth, and leave out the plain sub
        // folder, which gives exactly 2.
        DirectoryTreeVO root = folder("fr" + u, null, DCConst.MetadataDirectoryType.DIRECTORY);
        DirectoryTreeVO sub = folder("fs" + u, root.getDirectoryId(), DCConst.MetadataDirectoryType.DIRECTORY);
        DirectoryTreeVO t1 = folder("ft1" + u, root.getDirectoryId(), DCConst.MetadataDirectoryType.ITEM_INFO);
        DirectoryTreeVO t2 = folder("ft2" + u, sub.getDirectoryId(), DCConst.MetadataDirectoryType.ITEM_INFO);
        // The info-item manager is resolved for PLAT as an IImportField before the directory
        // listing is read.
        List<MetadataDirectoryPO> tables = ServiceUtil.getInfoItemManager(PLAT, IImportField.class)
                .getMetadataFromDirectory(root.getDirectoryId(), DATA, PLAT).getObj();
        assertEquals(2, tables.size(), tables.toString());
        assertTrue(tables.stream().anyMatch(d -> t1.getDirectoryId().equals(d.getDirectoryId())));
        assertTrue(tables.stream().anyMatch(d -> t2.getDirectoryId().equals(d.getDirectoryId())));
    }

    @Test
    void i5_entityBaseInfo() {
        // The entity is created with one field named a, and the base info is then read by entity
        // id.
        MetadataEntityVO e = entity("fb" + uid(), "a");
        GetEntityBaseInfoDTO dto = new GetEntityBaseInfoDTO();
        dto.setEntityId(e.getEntityId());
        ResultEntity<GetEntityBaseInfoVO> r = dirEntity.getEntityBaseInfo(dto, PLAT, TOKEN, DATA);
        assertEquals(0, r.getCode(), r.getMsg());
        // Element values are compared through String.valueOf, because the item value is not typed
        // as a String here.
        assertTrue(r.getObj().getMetadataClassInfoList().stream().flatMap(c -> c.getMetadataItemList().stream())
                .anyMatch(i -> "lzdc_sys_entity_name".equals(i.getElementName()) && e.getEntityName().equals(String.valueOf(i.getElementValue()))));
        // by directory gives the same entity; an unknown entity is an error
        dto.setEntityId(null);
        dto.setDirectoryId(e.getDirectoryId());
        assertEquals(0, dirEntity.getEntityBaseInfo(dto, PLAT, TOKEN, DATA).getCode());
        dto.setDirectoryId(-5L);
        // -5 is not a directory id, so the lookup falls back to the generic failure code -1
        // instead of a named status.
        assertEquals(-1, dirEntity.getEntityBaseInfo(dto, PLAT, TOKEN, DATA).getCode());
        // save: a new name and code reach the entity; the name of another table directory is refused
        String u = uid();
        MetadataEntityVO other = entity("fo" + u);
        SaveEntityBaseInfoDTO save = new SaveEntityBaseInfoDTO();
        save.setDirectoryId(e.getDirectoryId());
        save.setEntityId(e.getEntityId());
        save.setBusinessId(e.getBusinessId());
        // The save sends new name and code elements plus database and physical-table elements. The
        // physical table keeps the entity's current table name, so only the name and code change.
        save.setItems(new ArrayList<>(Arrays.asList(element("lzdc_sys_entity_name", "fn" + u), element("lzdc_sys_entity_code", "fn" + u),
                element("lzdc_sys_database", "1"), element("lzdc_sys_physical_table_name", e.getEntityTableName()))));
        ResultEntity<Boolean> saved = dirEntity.saveEntityBaseInfo(save, PLAT, TOKEN, DATA);
        assertEquals(0, saved.getCode(), saved.getMsg());
        assertEquals("fn" + u, MetadataManager.selectEntityByEntityId(e.getEntityId(), DATA, PLAT, TOKEN).getEntityName());
        // Reusing the name of the other entity's table directory must be refused with the
        // name-exists code, even though the code element is new.
        save.setItems(new ArrayList<>(Arrays.asList(element("lzdc_sys_entity_name", other.getEntityName()), element("lzdc_sys_entity_code", "fx" + u))));
        assertEquals(StatusCodeEnum.DATA_RESOURCE_ENTITY_NAME_ALREADY_EXISTS.getCode(), dirEntity.saveEntityBaseInfo(save, PLAT, TOKEN, DATA).getCode());
        save.setItems(new ArrayList<>());
        // An empty element list is rejected with -1.
        assertEquals(-1, dirEntity.saveEntityBaseInfo(save, PLAT, TOKEN, DATA).getCode());

        // directory lookup
        assertEquals(e.getDirectoryId(), dirEntity.selectDirectoryByDirectoryId(e.getDirectoryId(), DATA, PLAT).getDirectoryId());
    }

    @Test
    void i6_facades() {
        // This entity has two fields, a and b, which is why two fields are expected back from the
        // DATA facade.
        MetadataEntityVO e = entity("fc" + uid(), "a", "b");
        // entity by code with its directory
        ResultEntity<?> byCode = resource.getMetadataEntityByEntityCodeForMetadata(e.getEntityCode(), TOKEN, PLAT);
        assertEquals(0, byCode.getCode(), byCode.getMsg());
        // A code that matches no entity reports the not-created status rather than an empty
        // success.
        assertEquals(StatusCodeEnum.DATA_RESOURCE_ENTITY_NOT_CREATED.getCode(),
                resource.getMetadataEntityByEntityCodeForMetadata("nope" + uid(), TOKEN, PLAT).getCode());
        // the DATA twin reads data fields even when the caller left the RES flag on
        EntityItemInfoSearchDTO search = new EntityItemInfoSearchDTO();
        search.setEntityId(e.getEntityId());
        // The RES flag is set on purpose. The assertion at the end shows that the facade
        // overwrites it on the caller's own DTO.
        search.setIsResources(DCConst.TRUE);
        QueryModelDTO query = new QueryModelDTO();
        // The page is 0 with size 50, which is large enough for both fields to come back on one
        // page.
        query.setPageIndex(0);
        query.setPageSize(50);
        search.setQuery(query);
        ResultEntity<? extends List<?>> fields = infoItems.getInfoItemListForMetadata(search, PLAT, TOKEN);
        assertEquals(0, fields.getCode(), fields.getMsg());
        assertEquals(2, fields.getObj().size());
        assertEquals(DCConst.FALSE, search.getIsResources());
    }

    @Test
    void i7_applyDirectoryTree() {
        GetDirectoryTreeDataDTO dto = new GetDirectoryTreeDataDTO();
        dto.setTokenId(TOKEN);
        // The raw Map result is cast without checks, and the list under directoryTreeList is
        // assumed to hold DirectoryTreeVO.
        Map tree = applyService.getDirectoryTreeTable(dto, "Apply").getObj();
        List<DirectoryTreeVO> roots = (List<DirectoryTreeVO>) tree.get("directoryTreeList");
        // Needs at least two roots from the seed data, each at level 1. Any children must be at
        // level 2 and point back to their root.
        assertTrue(roots.size() >= 2, roots.toString());
        for (DirectoryTreeVO root : roots) {
            assertEquals(1, root.getDirectoryLevel());
            if (root.getChildren() != null) {
                root.getChildren().forEach(c -> assertEquals(2, c.getDirectoryLevel()));
                root.getChildren().forEach(c -> assertEquals(root.getDirectoryId(), c.getParentDirectoryId()));
            }
        }
        // At least one root has to have children, otherwise the child checks above would pass
        // without checking anything.
        assertTrue(roots.stream().anyMatch(r -> r.getChildren() != null && !r.getChildren().isEmpty()));

        // special-database tree: one root per special database, prefixed outside the Apply platform
        String name = "ft" + uid();
        ResSpecialDatabaseDTO database = new ResSpecialDatabaseDTO();
        database.setSpecialDatabaseName(name);
        // The special database is created by user 1 in organization 1 with the shared token.
        UserInfoDTO user = new UserInfoDTO();
        user.setUserId(1L);
        user.setOrganizationId(1L);
        user.setTokenId(TOKEN);
        Long databaseId = ((ResSpecialDatabaseVO) specialDatabases.addResSpecialDatabase(database, user).getObj()).getSpecialDatabaseId();
        GetDirectoryTreeDataDTO res = new GetDirectoryTreeDataDTO();
        res.setDataResourceCategory(DCConst.DataResourceCategory.RES);
        res.setTokenId(TOKEN);
        // The request names the Manage platform, while Apply is passed as the service's platform
        // argument.
        res.setPlatCode("Manage");
        List<ApplyDirectoryTreeVO> resRoots = (List<ApplyDirectoryTreeVO>) applyService.getDirectoryTreeTableForRes(res, "Apply").getObj().get("directoryTreeList");
        // The root whose directory id equals the new special database id must carry a fixed prefix
        // followed by the database name.
        assertEquals("专题库__" + name, resRoots.stream().filter(r -> databaseId.equals(r.getDirectoryId())).findFirst().get().getDirectoryName());
    }

    @Test
    void i8_metadataManagerLookups() {
        MetadataEntityVO e = entity("fd" + uid(), "a");
        // The entity is read back by id and must match the directory and name that entity()
        // returned.
        ResAndDataEntityDTO byId = MetadataManager.selectEntityByEntityId(e.getEntityId(), DATA, PLAT, TOKEN);
        assertEquals(e.getDirectoryId(), byId.getDirectoryId());
        assertEquals(e.getEntityName(), byId.getEntityName());
        // a save that renames a tag keeps the entity's tags
        byId.setEntityResTag("[{\"name\":\"t\"}]");
        byId.setUpdateTagName("t2");
        // The DTO carries a new tag value and a tag rename. Reading the entity again must still
        // return the earlier tag string, so this save leaves the stored tags as they were.
        MetadataManager.saveCommonMetadataEntity(byId, PLAT, DATA, TOKEN);
        assertEquals("[{\"name\":\"t\"}]", MetadataManager.selectEntityByEntityId(e.getEntityId(), DATA, PLAT, TOKEN).getEntityResTag());
        // The entity from entity() is expected to be the master entity of its directory.
        ResAndDataEntityDTO master = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(e.getDirectoryId(), DATA, PLAT, TOKEN);
        assertEquals(e.getEntityId(), master.getEntityId());
        List<MetadataEntityInfoItemPO> fields = MetadataManager.getEntityInfoItemsByEntityId(e.getEntityId(), DATA, PLAT, TOKEN);
        assertEquals(1, fields.size());
        assertEquals("a", fields.get(0).getDataItemName());
        assertEquals("a", MetadataManager.getItemInfoById(fields.get(0).getInfoItemId(), TOKEN, DATA, PLAT).getDataItemName());
        // Only one directory id is passed, so the map's first key must be that directory id.
        assertEquals(e.getDirectoryId(), MetadataManager.getEntityIdsByDirectoryIds(List.of(e.getDirectoryId()), DATA, PLAT, TOKEN).keySet().iterator().next());

        // file tables: Apply data tables come from the apply platform (seed file table 2501)
        ResAndDataFileTableDTO fileTable = FileInfoManager.getFileTableById(2501L, "Apply", DATA, TOKEN);
        assertEquals("apply_person_file", fileTable.getFileTableName());
        assertEquals(1L, fileTable.getDataSourceId());
        List<ResAndDataFileFieldDTO> fileFields = FileInfoManager.selectFileInfoFieldsByFileTableId(2501L, "Apply", DATA, TOKEN);
        assertTrue(fileFields.stream().anyMatch(f -> Long.valueOf(250101L).equals(f.getFieldId())));
        assertTrue(fileFields.stream().allMatch(f -> Long.valueOf(2501L).equals(f.getFileTableId())));
    }
}
