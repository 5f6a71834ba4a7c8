/*
 * Checks that an entity of the "Standard" platform can be imported into a directory of the data
 * platform through IImportStandardEntity. A source entity with two fields and a plain target
 * directory are made first. Three calls then run in order: a directory-tree search by the source
 * name, a listing of the entities and fields under the chosen source directories, and the import,
 * which is fed the fields from that listing. The assertions confirm that one table directory
 * appears under the target, that its master entity and fields refer back to the standard ones, and
 * that repeating the import changes no counts.
 */
package com.prirera.data.resource.metadata.imports;

import static com.prirera.data.resource.metadata.relation.RelationJobsTest.PLAT;
import static com.prirera.data.resource.metadata.relation.RelationJobsTest.TOKEN;
import com.prirera.data.resource.metadata.relation.RelationJobsTest;
import static com.prirera.data.resource.metadata.relation.RelationJobsTest.uid;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;

import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.entity.dto.metadata.GetImportDirectoryTreeDTO;
import com.prirera.data.resource.entity.dto.metadata.GetImportEntitiesAndFieldsDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportStandardEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.metadata.GetImportDirectoryTreeVO;
import com.prirera.data.resource.entity.vo.metadata.GetImportEntitiesAndFieldsVO;
import com.prirera.data.resource.entity.vo.metadata.ImportStandardEntitiesVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IImportStandardEntity;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.Test;

/** Job I4: import entities of the standard system into a platform (IImportStandardEntity). */
public class ImportStandardJobsTest extends ServiceTestBase {

    /**
     * One category shared by the directory save, the tree query, the listing and the import.
     */
    static final Integer DATA = DCConst.DataResourceCategory.DATA;

    /**
     * Resolved through the data-resource manager for PLAT, not through the info-item manager that
     * the field import uses.
     */
    static IImportStandardEntity importer() {
        return ServiceUtil.getDataResourceManager(PLAT, IImportStandardEntity.class);
    }

    @Test
    void i4_importStandardEntity() {
        // The suffix makes the source name unique, and the tree search below depends on that
        // uniqueness.
        String u = uid();
        // The later assertions expect this standard entity to carry exactly two fields.
        MetadataEntityVO source = RelationJobsTest.entityOn("Standard", "sx" + u, "p1", "p2");
        MetadataDirectoryDTO target = new MetadataDirectoryDTO();
        target.setDirectoryName("tg" + u);
        target.setDirectoryCode("tg" + u);
        // DIRECTORY rather than ITEM_INFO: the target is a grouping directory, and the import is
        // what creates the table directory beneath it.
        target.setDirectoryType(DCConst.MetadataDirectoryType.DIRECTORY);
        target.setDataResourceCategory(DATA);
        target.setDataCategory(DATA);
        target.setTokenId(TOKEN);
        // Saved on PLAT, the platform the import writes into.
        ResultEntity<DirectoryTreeVO> saved = ServiceUtil.getDataResourceManager(PLAT, IDataResource.class).saveMetadataDirectory(target, TOKEN, PLAT);
        assertEquals(0, saved.getCode(), saved.getMsg());
        // The new directory's id comes from the tree node that the save returns.
        Long targetId = saved.getObj().getDirectoryId();

        // the importable tree, found by name
        GetImportDirectoryTreeDTO treeQuery = new GetImportDirectoryTreeDTO();
        // Filtering by the unique source name is what makes exactly one node come back.
        treeQuery.setName("sx" + u);
        treeQuery.setPlatCode(PLAT);
        treeQuery.setTokenId(TOKEN);
        treeQuery.setDataResourceCategory(DATA);
        // The target id travels with every step, so the listing and the import can refer to the
        // same destination.
        treeQuery.setTargetDirectoryId(targetId);
        ResultEntity<List<GetImportDirectoryTreeVO>> tree = importer().getImportStandardDirectoryTree(treeQuery);
        assertEquals(0, tree.getCode(), tree.getMsg());
        // The whole list is the failure message, so an unexpected extra node shows up in the
        // report.
        assertEquals(1, tree.getObj().size(), tree.getObj().toString());
        assertEquals(source.getDirectoryId(), tree.getObj().get(0).getDirectoryId());

        // its entity and fields
        GetImportEntitiesAndFieldsDTO pick = new GetImportEntitiesAndFieldsDTO();
        // One source directory, so one entity is listed.
        pick.setSourceDirectoryIds(Collections.singletonList(source.getDirectoryId()));
        pick.setTargetDirectoryId(targetId);
        pick.setPlatCode(PLAT);
        pick.setTokenId(TOKEN);
        pick.setDataResourceCategory(DATA);
        List<GetImportEntitiesAndFieldsVO> picked = importer().getImportStandardEntitiesAndFields(pick).getObj();
        assertEquals(1, picked.size());
        assertEquals(source.getEntityId(), picked.get(0).getSourceEntityId());
        // The expected target path is just the target directory's name.
        assertEquals("tg" + u, picked.get(0).getTargetDirectoryPath());
        assertEquals(2, picked.get(0).getFields().size());

        // import: a new table directory below the target, its entity refers to the standard one, with both fields
        ImportStandardEntityDTO dto = new ImportStandardEntityDTO();
        dto.setSourceEntityId(source.getEntityId());
        dto.setTargetDirectoryId(targetId);
        // Passing the listed fields unchanged selects all of them for import.
        dto.setFields(picked.get(0).getFields());
        // A list holding one request. Failures of single entities are reported through failCount
        // and failReasons rather than through the result code.
        ResultEntity<ImportStandardEntitiesVO> imported = importer().importStandardEntities(Collections.singletonList(dto), DATA, PLAT, TOKEN);
        assertEquals(0, imported.getCode(), imported.getMsg());
        assertEquals(0, imported.getObj().getFailCount(), String.valueOf(imported.getObj().getFailReasons()));
        // Lists the directories below the target. The two null arguments leave those filters
        // unset.
        List<ResAndDataDirectoryDTO> below = MetadataManager.selectDirectoryListByDirectoryId(targetId, DATA, null, null, PLAT);
        assertEquals(1, below.size());
        // The copy is the master entity of the one directory created below the target.
        ResAndDataEntityDTO copy = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(below.get(0).getDirectoryId(), DATA, PLAT, TOKEN);
        // The reference holds the source's business id, not its entity id.
        assertEquals(source.getBusinessId(), copy.getRefBizEntityId());
        List<MetadataEntityInfoItemPO> fields = MetadataManager.getEntityInfoItemsByEntityId(copy.getEntityId(), DATA, PLAT, TOKEN);
        assertEquals(2, fields.size());
        // Every imported field must point back to a standard field.
        assertTrue(fields.stream().allMatch(f -> f.getRefBizFieldId() != null));

        // a second import overwrites in place
        imported = importer().importStandardEntities(Collections.singletonList(dto), DATA, PLAT, TOKEN);
        // The repeat must succeed with no failures.
        assertEquals(0, imported.getObj().getFailCount(), String.valueOf(imported.getObj().getFailReasons()));
        // Still one directory and still two fields, under the entity id from the first import: the
        // data is overwritten in place rather than duplicated.
        assertEquals(1, MetadataManager.selectDirectoryListByDirectoryId(targetId, DATA, null, null, PLAT).size());
        assertEquals(2, MetadataManager.getEntityInfoItemsByEntityId(copy.getEntityId(), DATA, PLAT, TOKEN).size());
    }
}
