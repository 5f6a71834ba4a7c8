/*
 * PostgreSQL handler: builds a database, schema and table tree for a data source. Database names
 * come from the standard-data client and are sorted. For the full tree, each database gets its own
 * provider, whose table-and-schema rows are grouped by schema in convertToTreeStructure and turned
 * into nested nodes by buildSchema and buildTable. Table and database names follow
 * AlphabetComparator, while schema order follows the HashMap's key order.
 */
package com.prirera.data.resource.service.datasync.impl.handle;

import com.prirera.data.center.entity.dto.databasestruct.DBTableDTO;
import com.prirera.data.resource.entity.vo.datasync.DataSourceTableTreeVO;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class PgsqlDataSyncDataBaseHandler extends AbstrcatDataSyncDatabase {

    @Override
    public List<DataSourceTableTreeVO> getDataBaseList(Long dataSourceId, String platCode, String tokenId, Boolean isEnableCdc) {
        DataStructProvider dataStructProvider = getDataStructProvider(dataSourceId, platCode, tokenId, null, null);
        List<String> dataBaseNameList = dataStandardClient.getDataBaseNameList(dataStructProvider.currentDataSource, platCode, tokenId).getObj();
        // Sorts the client's list in place, so that list must be mutable.
        Collections.sort(dataBaseNameList, new AlphabetComparator());
        List<DataSourceTableTreeVO> dataSourceTableTreeList = dataBaseNameList.stream().map(dataBaseName -> buildDataSourceTableVO(dataBaseName, null, null, dataSourceId, dataStructProvider.getDbType(), DCConst.DirectoryType.DATABASE)).collect(Collectors.toList());
        return dataSourceTableTreeList;
    }

    /**
     * The provider argument is replaced by a new one pointed at dataBaseName, built with fixed
     * plat code and token values rather than caller ones. Each schema name becomes a node with id
     * "db.schema" under "db".
     */
    @Override
    public List<DataSourceTableTreeVO> getSchemaList(DataStructProvider dataStructProvider, Long dataSourceId, String type, String dataBaseName, Boolean eanbleCdc) {
        dataStructProvider = getDataStructProvider(dataSourceId, "Collection", "0", dataBaseName, null);
        List<String> schemaNameList = dataStructProvider.getPgsqlSchemas(dataBaseName);
        return schemaNameList.stream().map(schemaName -> buildDataSourceTableVO(dataBaseName, schemaName, null, dataSourceId, type, DCConst.DirectoryType.DATASCHEMA)).collect(Collectors.toList());
    }

    /**
     * Node ids come from the provider's current database and schema, not from the schemaName used
     * for the lookup. With dbName "db" and dbSchema "public", table "t" gets id "public.t" under
     * "db.public"; with a null dbSchema it becomes "db.t" under "db".
     */
    @Override
    public List<DataSourceTableTreeVO> getTableList(DataStructProvider dataStructProvider, String schemaName, Long dataSourceId) {
        List<String> dbTableList = dataStructProvider.getPgsqlTable(schemaName);
        Collections.sort(dbTableList, new AlphabetComparator());
        return dbTableList.stream().map(tableName -> buildDataSourceTableVO(dataStructProvider.currentDataSource.getDbName(), dataStructProvider.currentDataSource.getDbSchema(), tableName, dataSourceId, dataStructProvider.getDbType(), DCConst.DirectoryType.DATATABLE)).collect(Collectors.toList());
    }

    @Override
    public List<DataSourceTableTreeVO> getDataSourceTableTreeVO(Long dataSourceId, String platCode, String tokenId) throws Exception {
        List<DataSourceTableTreeVO> dataBaseList = getDataBaseList(dataSourceId, platCode, tokenId, Boolean.TRUE);
        return buildDataSourceTableTree(dataSourceId, dataBaseList, platCode);
    }

    /**
     * A fresh provider is built for each database, so no provider state carries from one iteration
     * to the next.
     */
    private List<DataSourceTableTreeVO> buildDataSourceTableTree(Long dataSourceId, List<DataSourceTableTreeVO> dataBaseList, String platCode) {
        for (DataSourceTableTreeVO dataSourceTableTreeVO : dataBaseList) {
            DataStructProvider dataStructProvider = getDataStructProvider(dataSourceId, platCode, "0", dataSourceTableTreeVO.getSourceDatabaseName(), null);
            List<DataSourceTableTreeVO> dataSourceChild = getDataSourceChild(dataSourceId, dataSourceTableTreeVO, dataStructProvider, platCode);
            dataSourceTableTreeVO.setChildNodes(dataSourceChild);
        }
        return dataBaseList;
    }

    /**
     * The database name comes from the provider, which buildDataSourceTableTree pointed at this
     * node's database.
     */
    private List<DataSourceTableTreeVO> getDataSourceChild(Long dataSourceId, DataSourceTableTreeVO dataSourceTableTree, DataStructProvider dataStructProvider, String platCode) {
        List<Map<String, String>> pgsqlTableAndSchemas = dataStructProvider.getPgsqlTableAndSchemas();
        Map<String, List<String>> tree = convertToTreeStructure(pgsqlTableAndSchemas);
        return buildSchema(tree, dataStructProvider.currentDataSource.getDbName(), dataSourceId, dataStructProvider.getDbType());
    }

    /**
     * Each schema node gets its tables as children, and each tables list is sorted in place inside
     * the map.
     */
    public List<DataSourceTableTreeVO> buildSchema(Map<String, List<String>> tree, String dataBaseName, Long dataSourceId, String type) {
        List<DataSourceTableTreeVO> dataSourceTableTreeVOList = new ArrayList<>();
        for (String schema : tree.keySet()) {
            DataSourceTableTreeVO dataSourceTableTreeVO = buildDataSourceTableVO(dataBaseName, schema, null, dataSourceId, type, DCConst.DirectoryType.DATASCHEMA);
            List<String> tables = tree.get(schema);
            if (CollectionUtils.isEmpty(tables)) {
                break;
            }
            Collections.sort(tables, new AlphabetComparator());
            dataSourceTableTreeVO.setChildNodes(buildTable(tables, dataBaseName, schema, dataSourceId, type));
            dataSourceTableTreeVOList.add(dataSourceTableTreeVO);
        }
        return dataSourceTableTreeVOList;
    }

    /**
     * Null or empty table names produce no node.
     */
    public List<DataSourceTableTreeVO> buildTable(List<String> tables, String dataBaseName, String schema, Long dataSourceId, String type) {
        List<DataSourceTableTreeVO> dataSourceTableTreeVOList = new ArrayList<>();
        for (String table : tables) {
            if (!StringUtils.isEmpty(table)) {
                DBTableDTO dbTableDTO = new DBTableDTO();
                dbTableDTO.setTableName(table);
                dbTableDTO.setSchemaName(schema);
                DataSourceTableTreeVO dataSourceTableTreeVO = buildDataSourceTableVO(dataBaseName, schema, dbTableDTO.getTableName(), dataSourceId, type, DCConst.DirectoryType.DATATABLE);
                dataSourceTableTreeVOList.add(dataSourceTableTreeVO);
            }
        }
        return dataSourceTableTreeVOList;
    }

    /**
     * Groups rows by "table_schema", keeping row order inside each group: rows (public,a),
     * (public,b), (s1,c) give {public=[a,b], s1=[c]}. A row without a schema is grouped under a
     * null key, and every row adds its table name, even a null one.
     */
    public static Map<String, List<String>> convertToTreeStructure(List<Map<String, String>> data) {
        Map<String, List<String>> tree = new HashMap<>();

        for (Map<String, String> entry : data) {
            String schema = entry.get("table_schema");
            String table = entry.get("table_name");

            if (!tree.containsKey(schema)) {
                tree.put(schema, new ArrayList<>());
            }

            tree.get(schema).add(table);
        }

        return tree;
    }

    /**
     * Plain String.compareTo order, so it is case-sensitive with uppercase first ("Zeta" sorts
     * before "alpha"); a null name throws.
     */
    static class AlphabetComparator implements Comparator<String> {
        @Override
        public int compare(String name1, String name2) {
            return name1.compareTo(name2);
        }
    }


}
