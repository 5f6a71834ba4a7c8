/*
 * Tests the API offered to LZDP: the top level of the table tree, table-structure lookup by
 * "<platform>_<directoryId>" ids, and column-by-column masking of row data by a saved desensitize
 * rule. The table and the rule that a test creates are removed in its finally block.
 */
package com.prirera.data.resource.lzdpdevelop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.prirera.data.center.entity.dto.resource.lzdpdevelop.DataDesensitizeDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetDataDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableTreeDTO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.FieldVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.entity.vo.desensitize.DataDesensitizeVO;
import com.prirera.data.resource.metadata.DataResourceTest;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.data.resource.service.lzdpdevelop.ILZDPApi;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.WorkerId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class LzdpApiTest extends ServiceTestBase {

    static final String TOKEN = "test-token";

    @Autowired
    ILZDPApi lzdpApi;

    @Autowired
    IDataDesensitizeService desensitizeService;

    @Test
    void e13_tableTreeTop() {
        // application.yml offers the Collection platform's data tables only
        List<TableTreeVO> tree = lzdpApi.getTableTree(new GetTableTreeDTO());
        // With an empty request the tree holds exactly one top-level entry, "Collection".
        assertEquals(Collections.singletonList("Collection"), tree.stream().map(TableTreeVO::getId).collect(Collectors.toList()));
    }

    @Test
    void e13_tableStructure() throws Exception {
        // A base-36 nanoTime suffix keeps the table name short and unique per run.
        String table = "e13_" + Long.toString(System.nanoTime(), 36);
        try {
            DirectoryTreeVO dir = DataResourceTest.tableDir(table);
            GetTableDTO get = new GetTableDTO();
            // The id is the platform code and the directory id joined by an underscore, for
            // example "Collection_123".
            get.setTable_id("Collection_" + dir.getDirectoryId());
            ResultEntity<TableVO> struct = lzdpApi.getTableStruct(get);
            assertEquals(0, struct.getCode(), struct.getMsg());
            assertEquals(table, struct.getObj().getTable_en_name());
            // a table id without its directory part is refused, for the structure and for the data
            get.setTable_id("Collection");
            // A bare platform code without the directory part is refused with -1.
            assertEquals(-1, lzdpApi.getTableStruct(get).getCode());
            GetDataDTO data = new GetDataDTO();
            data.setTable_id("Collection");
            assertEquals(-1, lzdpApi.getData(data).getCode());
        } finally {
            DataResourceTest.sql("drop table if exists " + table);
        }
    }

    @Test
    void e13_maskRowsByColumn() {
        // Fresh ids, so the rule touches no existing table or field.
        Long tableId = (Long) WorkerId.getNextId(Long.class);
        Long plainField = (Long) WorkerId.getNextId(Long.class);
        Long maskedField = (Long) WorkerId.getNextId(Long.class);
        DataDesensitizeVO rule = new DataDesensitizeVO();
        rule.setState(1);
        rule.setTableId(tableId);
        rule.setFieldId(maskedField);
        rule.setPlatCode(0);
        rule.setTableType(0);
        rule.setType(1L);
        // As the expected result shows, these settings turn "abcdef" into "a**": the first
        // character is kept and the rest is replaced by the cover value once.
        rule.setCoverValue("**");
        rule.setCoverLength(-1);
        rule.setOffset(1);
        rule.setOffsetDirection(0);
        // Saving with state 1 switches the rule on; the finally block saves it again with state 0.
        desensitizeService.saveOrCancelDataDesensitize(rule, TOKEN);
        try {
            DataDesensitizeDTO dto = new DataDesensitizeDTO();
            // Fields are listed in column order, and the first field has no rule, so its column
            // passes through unchanged.
            dto.setFields(Arrays.asList(field(plainField), field(maskedField)));
            dto.setData(Collections.singletonList(Arrays.asList("plain", "abcdef")));
            // the rule of the second field masks the second column
            assertEquals(Collections.singletonList(Arrays.asList("plain", "a**")), lzdpApi.dataDesensitize(dto).getObj());
        } finally {
            rule.setState(0);
            // Canceling needs the stored rule's id, which is taken from the only rule listed for
            // this fresh table id.
            rule.setId(desensitizeService.getDesensitizeList(tableId).getObj().get(0).getId());
            desensitizeService.saveOrCancelDataDesensitize(rule, TOKEN);
        }
    }

    /**
     * Only field_id is set, as a string, since that is what is matched against the rule's field
     * id.
     */
    static FieldVO field(Long id) {
        FieldVO field = new FieldVO();
        field.setField_id(String.valueOf(id));
        return field;
    }
}
