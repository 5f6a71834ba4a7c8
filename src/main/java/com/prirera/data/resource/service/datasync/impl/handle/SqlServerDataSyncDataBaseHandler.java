/*
 * Builds the SQL Server side of a data-sync configuration tree, where databases contain schemas
 * and schemas contain tables. getDataBaseList lists databases at server level, getSchemaList lists
 * the schemas of one database, and getTableList lists the CDC-enabled tables of one schema.
 * getDataSourceTableTreeVO chains these three with CDC turned on. Before each level is queried it
 * gets a fresh DataStructProvider, scoped first to the database and then to the database and
 * schema. Every node comes from the inherited buildDataSourceTableVO, and its DirectoryType marks
 * which level it belongs to.
 */
package com.prirera.data.resource.service.datasync.impl.handle;

import com.prirera.data.resource.entity.vo.datasync.DataSourceTableTreeVO;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * 默认SqlServer实现
 */
@Service
public class SqlServerDataSyncDataBaseHandler extends AbstrcatDataSyncDatabase {

    /**
     * 获取数据库，isEnableCdc为true时只获取开启了变更捕获（CDC）的库，库下面是Schema
     *
     * @param dataSourceId  数据源ID
     * @param platCode      租户
     * @param tokenId       token
     * @param isEnableCdc   是否开启了CDC
     * @return
     */
    @Override
    public List<DataSourceTableTreeVO> getDataBaseList(Long dataSourceId,String platCode,String tokenId,Boolean isEnableCdc){
        // The provider is requested with no database or schema, so the database list comes from
        // the whole server of this data source.
        DataStructProvider dataStructProvider = getDataStructProvider(dataSourceId,platCode,tokenId,null,null);

        List<String> sqlServerCdcDataBaseName = null;
        // isEnableCdc is unboxed here, so a null argument throws NullPointerException; callers
        // must pass TRUE or FALSE.
        if(isEnableCdc){
            sqlServerCdcDataBaseName = dataStructProvider.getSqlServerCdcDataBaseName();
        } else {
            sqlServerCdcDataBaseName = dataStructProvider.getDataBaseNameList("sqlserver");
        }


        // Each name becomes a DATABASE node with null schema and table, typed with the provider's
        // own database type.
        List<DataSourceTableTreeVO> dataSourceTableTreeList = sqlServerCdcDataBaseName.stream().map(dataBaseName -> {
            return buildDataSourceTableVO(dataBaseName, null, null, dataSourceId, dataStructProvider.getDbType(), DCConst.DirectoryType.DATABASE);
        }).collect(Collectors.toList());
        return dataSourceTableTreeList;
    }

    /**
     * 获取库下的Schema
     * @param dataStructProvider
     * @param type
     * @param dataBaseName
     * @param isEnableCdc
     * @return
     */
    @Override
    public List<DataSourceTableTreeVO> getSchemaList(DataStructProvider dataStructProvider,Long dataSourceId,String type, String dataBaseName,Boolean isEnableCdc){
            // The empty list is only a placeholder; both branches replace it.
            List<String> schemaNameList = new ArrayList<>();
            if(isEnableCdc){
                // The provider's CDC-enabled schemas are used as they come, without the "cdc"
                // filter of the other branch.
                schemaNameList = dataStructProvider.getCdcEnabledSchemas(dataBaseName);
            }else{
                schemaNameList = dataStructProvider.getSchemaNameList("sqlserver",dataBaseName);
                //过滤cdc schema
                schemaNameList = schemaNameList.stream().filter(schemaName -> !Objects.equals(schemaName,"cdc")).collect(Collectors.toList());
            }

            return schemaNameList.stream()
                .map(schemaName -> {
                    // Unlike the database level, the node type here is the caller's type argument
                    // rather than the provider's getDbType().
                    return buildDataSourceTableVO(dataBaseName, schemaName, null, dataSourceId, type, DCConst.DirectoryType.DATASCHEMA);
                }).collect(Collectors.toList());
    }

    /**
     * 获取CDC开启的表
     * @param dataStructProvider
     * @param schemaName
     * @param dataSourceId
     * @return
     */
    @Override
    public List<DataSourceTableTreeVO> getTableList(DataStructProvider dataStructProvider, String schemaName,Long dataSourceId){
        // Only the schema name is passed, so the provider must already be scoped to the right
        // database; getDataSourceChild supplies one built for both database and schema.
        List<String> cdcEnabledTables = dataStructProvider.getCdcEnabledTables(schemaName);

        return cdcEnabledTables.stream()
                .map(tableName -> {
                    // The database name is read from the provider's current data source, not
                    // passed in, so it is only as correct as the provider's scope.
                    return buildDataSourceTableVO(dataStructProvider.currentDataSource.getDbName(), schemaName, tableName, dataSourceId, dataStructProvider.getDbType(), DCConst.DirectoryType.DATATABLE);
                }).collect(Collectors.toList());
    }

    /**
     * 获取数据同步配置树
     * @param dataSourceId  数据库连接ID
     * @param platCode      租户
     * @param tokenId       token
     * @return
     */
    @Override
    public List<DataSourceTableTreeVO> getDataSourceTableTreeVO(Long dataSourceId, String platCode, String tokenId) throws Exception {
        // This provider is only the starting argument; buildDataSourceTableTree replaces it with
        // one scoped to each database.
        DataStructProvider dataStructProvider = getDataStructProvider(dataSourceId, platCode, tokenId, null, null);
        // Passing TRUE means the tree holds only databases with CDC enabled.
        List<DataSourceTableTreeVO> dataBaseList = getDataBaseList(dataSourceId, platCode, tokenId, Boolean.TRUE);
        return buildDataSourceTableTree(dataBaseList,dataStructProvider,platCode,tokenId);
    }

    /**
     * 构建当前数据源的数据库、表等树
     * @param dataBaseList 数据库List
     * @param dataStructProvider
     * @param platCode
     * @param tokenId
     * @return
     */
    private List<DataSourceTableTreeVO> buildDataSourceTableTree(List<DataSourceTableTreeVO> dataBaseList, DataStructProvider dataStructProvider, String platCode, String tokenId) {

        for (DataSourceTableTreeVO dataSourceTableTreeVO : dataBaseList) {
            // The parameter is reassigned for each database so that schema queries run inside that
            // database, not at server level.
            dataStructProvider = getDataStructProvider(dataSourceTableTreeVO.getDataSourceId(), platCode, tokenId, dataSourceTableTreeVO.getSourceDatabaseName(), null);
            List<DataSourceTableTreeVO> dataSourceChild = getDataSourceChild(dataSourceTableTreeVO,dataStructProvider, platCode,tokenId);
            // Children are attached to the same node objects, so the returned list is the input
            // list, filled in place.
            dataSourceTableTreeVO.setChildNodes(dataSourceChild);
        }
        return dataBaseList;
    }

    /**
     * 获取Schema及表树
     * @param dataSourceTableTree
     * @param dataStructProvider
     * @param platCode
     * @param tokenId
     * @return
     */
    private List<DataSourceTableTreeVO> getDataSourceChild(DataSourceTableTreeVO dataSourceTableTree,DataStructProvider dataStructProvider, String platCode,String tokenId) {
        // The node's directory name is passed as the database name, and CDC is forced on, so only
        // CDC-enabled schemas appear.
        List<DataSourceTableTreeVO> schemaList = getSchemaList(dataStructProvider, dataSourceTableTree.getDataSourceId(), dataStructProvider.currentDataSource.getType(), dataSourceTableTree.getDirectoryName(), Boolean.TRUE);
        //获取Schema下的已开启CDC的表
        schemaList.stream().forEach(schemaNameSourceTableTree -> {
            String schemaName = schemaNameSourceTableTree.getSourceDatabaseSchema();
            // A provider scoped to both the database and this schema is built for each schema,
            // because getTableList takes the database from the provider's scope.
            DataStructProvider getDataStructTable = getDataStructProvider(dataSourceTableTree.getDataSourceId(),platCode,tokenId,dataSourceTableTree.getSourceDatabaseName(), schemaNameSourceTableTree.getSourceDatabaseSchema());
            schemaNameSourceTableTree.setChildNodes(getTableList(getDataStructTable,schemaName,dataSourceTableTree.getDataSourceId()));
        });
        return schemaList;
    }
}
