/*
 * Tests a masking rule on a Collection table, using the copy table of a configured sync task as a
 * real table entity with a name field. It saves a rule on that field and checks that it is stored
 * and cached in DesensitizeUtil's map. It then applies the rule to a one-row sample, reloads the
 * cache as at start-up, and finally cancels the rule and checks that the stored rule, the cached
 * rule and the masking are gone. The task and tables are deleted in finally even when an assertion
 * fails.
 */
package com.prirera.data.resource.desensitize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.datasync.SyncFixture;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.desensitize.DataDesensitizeVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.DesensitizeUtil;
import com.prirera.framework.utils.JedisUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DataDesensitizeTest extends ServiceTestBase {

    static final String TOKEN = "test-token";

    @Autowired
    IDataDesensitizeService desensitizeService;

    @Autowired
    IDataSyncService dataSyncService;

    @Autowired
    IResAndDataResource iResAndDataResource;

    @Autowired
    IDataSyncDao dataSyncDao;

    @Autowired
    JedisUtil jedisUtil;

    @Test
    void e9_maskingRules() throws Exception {
        SyncFixture.signIn(jedisUtil, TOKEN);
        // a Collection table with fields: the copy table of a configured sync task
        String table = "e9_src_" + System.nanoTime();
        // The physical table must exist before configure, which reads its columns.
        SyncFixture.execute(SyncFixture.MARIADB, "create table " + table + " (id int primary key, name varchar(20))");
        SyncFixture.Task task = SyncFixture.configure(dataSyncService, iResAndDataResource, table, TOKEN);
        try {
            DataSyncTaskTablesPO mapping = dataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(task.taskId).get(0);
            // The master entity of the copy table's directory is the copy table itself, and its id
            // is the table id of the rule.
            ResAndDataEntityDTO entity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(mapping.getTargetTableDirectoryId(),
                    DCConst.DataResourceCategory.DATA, "Collection", TOKEN);
            Long entityId = entity.getEntityId();
            // get() throws if the copy table has no name item, which fails the test early.
            MetadataEntityInfoItemPO name = MetadataManager.getEntityInfoItemsByEntityId(entityId, DCConst.DataResourceCategory.DATA, "Collection", TOKEN)
                    .stream().filter(item -> "name".equals(item.getDataItemName())).findFirst().get();

            // State 1 saves the rule and state 0 with the stored id cancels it; with cover value
            // "**", cover length -1, offset 1 and direction 0, the asserts below expect "abcdef"
            // to become "a**".
            DataDesensitizeVO rule = new DataDesensitizeVO();
            rule.setState(1);
            rule.setTableId(entityId);
            rule.setFieldId(name.getInfoItemId());
            rule.setPlatCode(0);
            rule.setTableType(0);
            rule.setType(1L);
            rule.setCoverValue("**");
            rule.setCoverLength(-1);
            rule.setOffset(1);
            rule.setOffsetDirection(0);
            rule.setIsResources(DCConst.DataResourceCategory.DATA);
            assertEquals(0, desensitizeService.saveOrCancelDataDesensitize(rule, TOKEN).getCode());
            // Exactly one stored rule must exist for the entity after the save.
            assertEquals(1, desensitizeService.getDesensitizeList(entityId).getObj().size());
            assertEquals("name", DesensitizeUtil.getDesensitizeMap().get(entityId).get(0).getFileldName());

            // applied to rows of that table: only the masked column changes
            assertEquals("a**", mask(entityId).get("name"));
            // The unmasked id column keeps its value 7.
            assertEquals(7, mask(entityId).get("id"));

            // loaded again as at start-up
            DesensitizeUtil.getDesensitizeMap().clear();
            // The cache was cleared just before, so a masked result here shows the rule was
            // reloaded from storage.
            desensitizeService.initDesensitizeRuleMap();
            assertEquals("a**", mask(entityId).get("name"));

            // cancelled: stored rule and cached rule gone
            rule.setState(0);
            // Cancelling needs the id of the stored rule, read from the list.
            rule.setId(desensitizeService.getDesensitizeList(entityId).getObj().get(0).getId());
            desensitizeService.saveOrCancelDataDesensitize(rule, TOKEN);
            assertTrue(desensitizeService.getDesensitizeList(entityId).getObj().isEmpty());
            // With the rule gone, the sample value comes back unchanged.
            assertEquals("abcdef", mask(entityId).get("name"));
        } finally {
            SyncFixture.delete(dataSyncService, task, SyncFixture.MARIADB, table, TOKEN);
        }
    }

    /**
     * Builds a fresh row on each call (id 7, name abcdef), so every assertion starts from unmasked
     * values, and returns the first masked row.
     */
    private Map mask(Long entityId) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", 7);
        row.put("name", "abcdef");
        List<Map> rows = new ArrayList<>();
        rows.add(row);
        return desensitizeService.dataDesensitizeForGis(rows, entityId).getObj().get(0);
    }
}
