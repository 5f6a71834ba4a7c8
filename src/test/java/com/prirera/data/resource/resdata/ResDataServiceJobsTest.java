/*
 * Checks how IResDataService stores structured-state rows for one resource entity, from insert
 * through update to delete. A new entity is first registered through MetadataManager, with names
 * made unique by System.nanoTime. Every later step works on that entity's rows, so each assertion
 * depends on the calls before it. The row helper builds the DTOs that serve both as data to save
 * and as query filters. stateMessages counts the state messages recorded in the CoreStore bean of
 * the web context.
 */
package com.prirera.data.resource.resdata;

import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.resdata.ResDataDTO;
import com.prirera.data.center.entity.vo.resource.resdata.ResDataVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.resdata.IResDataService;
import com.prirera.dcbase.dcconst.DCConst;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import standin.StandIns;
import standin.core.CoreStore;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * D10: structuring states of the data rows of a resource entity (IResDataService).
 */
class ResDataServiceJobsTest extends ServiceTestBase {

    private static final String PLAT = "Collection";
    private static final String TOKEN = "test-token";

    @Autowired
    private IResDataService resDataService;

    /**
     * A null dataId or state makes the same DTO a looser filter: the lookups by entity alone
     * return every row of the entity.
     */
    private static ResDataDTO row(Long entityId, String dataId, Integer state) {
        ResDataDTO dto = new ResDataDTO();
        dto.setEntityId(entityId);
        dto.setDataId(dataId);
        dto.setStructuredState(state);
        return dto;
    }

    /**
     * The match includes the closing quote, so a longer id such as dataId + "x" is not counted for
     * dataId.
     */
    private static long stateMessages(String dataId) {
        List<JSONObject> messages = StandIns.webContext().getBean(CoreStore.class).messages();
        return messages.stream().filter(m -> "dc_msg_update_structured_state".equals(m.getString("application"))
                && m.getString("body").contains("\"lzdc_sys_dbid\":\"" + dataId + "\"")).count();
    }

    @Test
    void d10_saveQueryDelete() {
        String u = String.valueOf(System.nanoTime());
        ResAndDataEntityDTO entity = new ResAndDataEntityDTO();
        entity.setEntityName("资源" + u);
        entity.setEntityTableName("t_res_" + u);
        entity.setDirectoryId(System.nanoTime());
        Long entityId = MetadataManager.saveCommonMetadataEntity(entity, PLAT, DCConst.DataResourceCategory.RES, TOKEN).getEntityId();
        String dataId = "d" + u;

        // no id: the first save inserts, the second changes only the state of that row
        assertTrue(resDataService.saveOrUpdateResData(row(entityId, dataId, 1), PLAT, TOKEN));
        // This call has the same entity and data id and still no id, so it updates the row saved
        // above instead of adding one; the size of 1 below confirms this.
        assertTrue(resDataService.saveOrUpdateResData(row(entityId, dataId, 2), PLAT, TOKEN));
        List<ResDataDTO> found = resDataService.getResDataCondition(row(entityId, dataId, null), PLAT, TOKEN).getObj();
        assertEquals(1, found.size());
        assertEquals(2, found.get(0).getStructuredState());
        Long id = found.get(0).getId();

        // with an id: an update as given
        ResDataDTO update = row(entityId, dataId, 3);
        update.setId(id);
        // The list form answers with a result code, 0 here. Its second row has a new data id, so
        // the entity ends up with two rows.
        assertEquals(0, resDataService.saveOrUpdateResData(Arrays.asList(update, row(entityId, dataId + "x", 1)), PLAT, TOKEN).getCode());
        ResDataVO single = resDataService.getResDataSingleRecordByQuery(row(entityId, dataId, null), PLAT, TOKEN).getObj();
        assertEquals(id, single.getId());
        assertEquals(3, single.getStructuredState());
        assertEquals(2, resDataService.getResDataCondition(row(entityId, null, null), PLAT, TOKEN).getObj().size());
        // There are three messages for dataId: the two single saves (states 1 then 2) and the
        // update to state 3. The row for dataId + "x" is not matched.
        assertEquals(3, stateMessages(dataId));

        ResDataDTO delete = row(entityId, null, null);
        delete.setId(id);
        assertTrue(resDataService.deleteResDataById(delete, PLAT, TOKEN).getObj());
        // The row is already gone, so a second delete by the same id reports false.
        assertFalse(resDataService.deleteResDataById(delete, PLAT, TOKEN).getObj());
        // After deletion the single-record query still returns an object, but with a null id, so
        // the id is what marks a miss.
        assertNull(resDataService.getResDataSingleRecordByQuery(row(entityId, dataId, null), PLAT, TOKEN).getObj().getId());
        assertEquals(1, resDataService.getResDataCondition(row(entityId, null, null), PLAT, TOKEN).getObj().size());
    }
}
