/*
 * Tests the ETL lookup of a table entity by data source id and table name. It inserts a table
 * entity of data source 1 with two info items straight into the platform database. It expects the
 * entity, both items, the primary-key item as the only business key and the gender item's code
 * table, and then null for a name that does not exist. The inserted rows are deleted in finally.
 */
package com.prirera.data.resource.etldevelop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import javax.sql.DataSource;

import com.prirera.data.center.entity.dto.resource.etl.GetEtlTableInfoDTO;
import com.prirera.data.center.entity.vo.resource.etl.TableInfoForEtlVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.service.etldevelop.IEtlApi;
import com.prirera.framework.utils.WorkerId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class EtlApiTest extends ServiceTestBase {

    @Autowired
    IEtlApi etlApi;

    /** the Collection platform database */
    @Autowired
    DataSource dataSource;

    @Test
    void e12_etlTableInfo() {
        // a Collection table entity of data source 1 with a key item and an item coded by code table 4001 (GENDER)
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // A unique table name, so the lookup can only find the entity inserted here.
        String table = "e12_person_" + System.nanoTime();
        // The entity and item ids come from WorkerId, like rows the platform creates itself.
        Long entityId = (Long) WorkerId.getNextId(Long.class);
        jdbc.update("insert into dc_metadata_entity (entity_id, data_source_id, entity_table_name, entity_name, is_master_entity, is_delete, create_time)"
                + " values (?, 1, ?, ?, 1, 0, now())", entityId, table, table);
        // person_id has is_primary_key 1, which is why it is the only business key expected.
        jdbc.update("insert into dc_metadata_entity_info_item (info_item_id, entity_id, data_item_name, info_item_name, is_primary_key, info_item_order)"
                + " values (?, ?, 'person_id', '编号', 1, 1)", WorkerId.getNextId(Long.class), entityId);
        // gender is not a key; its data_range value is what the lookup turns into the code table
        // entry for gender.
        jdbc.update("insert into dc_metadata_entity_info_item (info_item_id, entity_id, data_item_name, info_item_name, is_primary_key, data_range, info_item_order)"
                + " values (?, ?, 'gender', '性别', 0, 4001, 2)", WorkerId.getNextId(Long.class), entityId);
        try {
            GetEtlTableInfoDTO query = new GetEtlTableInfoDTO();
            query.setDataSourceId(1L);
            query.setTableName(table);
            TableInfoForEtlVO info = etlApi.getTableInfoByDataSourceIdAndTableName(query, "Collection");
            assertEquals(entityId, info.getEntity().getEntityId());
            assertEquals(2, info.getInfoItems().size());
            assertEquals(Collections.singletonList("person_id"), info.getBusinessKeys());
            assertEquals(Collections.singletonMap("gender", "GENDER"), info.getFieldBelongCodeTable());

            // An unknown table name yields null rather than an exception.
            query.setTableName(table + "_none");
            assertNull(etlApi.getTableInfoByDataSourceIdAndTableName(query, "Collection"));
        } finally {
            // Items are deleted before their entity.
            jdbc.update("delete from dc_metadata_entity_info_item where entity_id = ?", entityId);
            jdbc.update("delete from dc_metadata_entity where entity_id = ?", entityId);
        }
    }
}
