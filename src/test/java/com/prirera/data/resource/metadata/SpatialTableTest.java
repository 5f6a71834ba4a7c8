/*
 * Checks that importing a GIS layer turns an existing physical table into a spatial-table
 * directory with an entity, and adds system columns to that table. The test creates the table over
 * JDBC and saves a parent directory. It imports the layer through the ISpatialTable implementation
 * chosen for PLAT, then queries the entity's fields with a filter, without one, and for an unknown
 * entity. It also re-imports the same layer. The created table and its history table are dropped
 * afterwards.
 */
package com.prirera.data.resource.metadata;

import static com.prirera.data.resource.metadata.DataResourceTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.resource.spatial.ImportSpatialTableDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.resource.ServiceTestBase;
import com.prirera.data.resource.service.metadata.ISpatialTable;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Job G17: import of GIS layers as spatial tables (ISpatialTable). */
public class SpatialTableTest extends ServiceTestBase {

    /**
     * Every ISpatialTable implementation in the context is injected here, and spatial() picks one
     * of them per call.
     */
    @Autowired
    List<ISpatialTable> spatialBeans;

    /**
     * Returns the first implementation whose IManage default code equals PLAT. Each bean must also
     * implement IManage or the cast throws, and get() throws NoSuchElementException when no bean
     * matches.
     */
    ISpatialTable spatial() {
        return spatialBeans.stream().filter(e -> PLAT.equals(((IManage) e).getDefaultCode())).findFirst().get();
    }

    /**
     * Reads the live column names of a table in the dc_business catalog from JDBC metadata rather
     * than through the service, so the assertions see what was really created.
     */
    static List<String> columns(String table) throws Exception {
        List<String> names = new ArrayList<>();
        // getColumns treats the table argument as a name pattern, so an underscore in it matches
        // any single character, and a table that does not exist yields an empty list instead of an
        // error.
        try (Connection c = DriverManager.getConnection(BUSINESS_URL, "root", "");
             ResultSet rs = c.getMetaData().getColumns("dc_business", null, table, null)) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME"));
            }
        }
        return names;
    }

    @Test
    void g17_importSpatialTable() throws Exception {
        // The one suffix is shared by the table, directory and alias names, so objects left over
        // from earlier runs do not clash.
        String u = uid();
        String table = "g17_" + u;
        try {
            // The table must exist before the import, and its two columns are what the unfiltered
            // field query expects back later.
            sql("create table " + table + " (gid int primary key, name varchar(50))");
            DirectoryTreeVO parent = saveDir("sp" + u, DCConst.MetadataDirectoryType.DIRECTORY, null);
            ImportSpatialTableDTO layer = new ImportSpatialTableDTO();
            layer.setDirectoryId(parent.getDirectoryId());
            layer.setDatasourceId(1L);
            layer.setLayerName(table);
            // The alias, not the layer name, becomes the new directory's name, and the final
            // re-import with this same DTO is expected to be refused.
            layer.setLayerAliasName("Roads" + u);
            layer.setLayerType("line");
            layer.setDatasetName("ds");
            ResultEntity<List<DirectoryTreeVO>> r = spatial().importSpatialTable(Collections.singletonList(layer), TOKEN);
            assertEquals(0, r.getCode(), r.getMsg());
            DirectoryTreeVO dir = r.getObj().get(0);
            assertEquals("Roads" + u, dir.getDirectoryName());
            assertEquals(DCConst.MetadataDirectoryType.SPATIAL_TABLE, dir.getDirectoryType());
            // The imported directory is placed exactly one level below the directory passed as its
            // parent.
            assertEquals(parent.getDirectoryLevel() + 1, dir.getDirectoryLevel());
            // the physical table got the system columns
            List<String> cols = columns(table);
            assertTrue(cols.contains("lzdc_sys_dbid"), cols.toString());
            assertTrue(cols.contains("lzdc_sys_sync_status"), cols.toString());
            MetadataEntityVO entity = dr().getMetadataEntityByDirectoyId(dir.getDirectoryId(), TOKEN, DCConst.DataResourceCategory.DATA, PLAT).getObj();
            // The layer type set on the DTO comes back in the entity's expand1 value.
            assertEquals("line", entity.getExpand1());

            // the entity's fields with a filter (system fields shown): only the matching system field
            FilterFieldDTO like = new FilterFieldDTO();
            like.setFieldName("infoitemname");
            // Field type 10 and operation type 10 are passed as they stand, and with the value
            // sync_status the filter must leave exactly one item.
            like.setFieldType(10);
            like.setFieldValue("sync_status");
            like.setOperationType(10);
            FilterGroupModelDTO group = new FilterGroupModelDTO();
            group.setFilterFields(new ArrayList<>(Collections.singletonList(like)));
            FilterModelDTO filter = new FilterModelDTO();
            filter.setFilterGroupModel(new ArrayList<>(Collections.singletonList(group)));
            QueryModelDTO query = new QueryModelDTO();
            query.setFilterModel(filter);
            EntityItemInfoSearchDTO search = new EntityItemInfoSearchDTO();
            search.setEntityId(entity.getEntityId());
            search.setIsResources(DCConst.DataResourceCategory.DATA);
            search.setIsView(DCConst.TRUE);
            search.setQuery(query);
            ResultEntity<List<MetadataFieldVO>> fields = spatial().getEntityInfoItemsByEntityIdAndQuery(PLAT, TOKEN, search);
            assertEquals(0, fields.getCode(), fields.getMsg());
            assertEquals(1, fields.getObj().size());
            assertEquals("lzdc_sys_sync_status", fields.getObj().get(0).getInfoItemName());
            // without system fields: the layer's own fields
            search.setIsView(DCConst.FALSE);
            // Dropping the query removes the filter, and sorting the names makes the check
            // independent of the order the service returns.
            search.setQuery(null);
            fields = spatial().getEntityInfoItemsByEntityIdAndQuery(PLAT, TOKEN, search);
            assertEquals(Arrays.asList("gid", "name"), fields.getObj().stream().map(MetadataFieldVO::getInfoItemName).sorted().collect(Collectors.toList()));
            // an unknown entity is reported
            search.setEntityId(-1L);
            assertEquals(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode(),
                    spatial().getEntityInfoItemsByEntityIdAndQuery(PLAT, TOKEN, search).getCode());

            // the same alias again is refused
            assertEquals(StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_EXISTS_NO_IMPORT.getCode(),
                    spatial().importSpatialTable(Collections.singletonList(layer), TOKEN).getCode());
        } finally {
            // Runs even when an assertion fails, and removes both the table and the table with a
            // _history suffix so the next run can recreate them.
            sql("drop table if exists " + table, "drop table if exists " + table + "_history");
        }
    }
}
