/*
 * MySQL handler: lists a source's databases through the standard-data client and each database's
 * tables through the structure provider, with no schema level between them.
 * getDataSourceTableTreeVO builds one provider and repoints it at each database in turn before
 * listing that database's tables, so each table node carries its database node's name as parent.
 */
package com.prirera.data.resource.service.datasync.impl.handle;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBTableDTO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.vo.datasync.DataSourceTableTreeVO;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.fconst.FrameConst;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MysqlDataSyncDatabaseHandler extends AbstrcatDataSyncDatabase {

    /**
     * Hides the base class field of the same name; this class's methods use this one, the
     * inherited methods use the base one.
     */
    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * The provider is built from the cached record with no database override, and only its current
     * data source is passed to the client to fetch names. Each name becomes a node of the DATABASE
     * directory type.
     */
    @Override
    public List<DataSourceTableTreeVO> getDataBaseList(Long dataSourceId, String platCode, String tokenId, Boolean isEnableCdc) {
        DataStructProvider dataStructProvider = getDataStructProvider(dataSourceId, platCode, tokenId, null, null);
        List<String> dataBaseNameList = dataStandardClient.getDataBaseNameList(dataStructProvider.currentDataSource, platCode, tokenId).getObj();
        List<DataSourceTableTreeVO> dataSourceTableTreeList = dataBaseNameList.stream().map(dataBaseName -> buildDataSourceTableVO(dataBaseName, null, null, dataSourceId, dataStructProvider.getDbType(), DCConst.DirectoryType.DATABASE)).collect(Collectors.toList());
        return dataSourceTableTreeList;
    }

    /**
     * Returns an empty list, so this handler yields no schema nodes.
     */
    @Override
    public List<DataSourceTableTreeVO> getSchemaList(DataStructProvider dataStructProvider, Long dataSourceId, String type, String dataBaseName, Boolean isEnableCdc) {
        return new ArrayList<>();
    }

    /**
     * Tables come from whatever database the provider currently points at; dataBaseName only
     * labels the nodes, so table "t" under "shop" gets id "shop.t" and parent "shop".
     */
    @Override
    public List<DataSourceTableTreeVO> getTableList(DataStructProvider dataStructProvider, String dataBaseName, Long dataSourceId) {
        List<DBTableDTO> dbTableList = dataStructProvider.getTablesOrViews(FrameConst.FALSE, null, buildQueryModelDto(), dataStructProvider.currentDataSource.getDbSchema());
        return dbTableList.stream().map(dBTable -> buildDataSourceTableVO(dataBaseName, null, dBTable.getTableName(), dataSourceId, dataStructProvider.getDbType(), DCConst.DirectoryType.DATATABLE)).collect(Collectors.toList());
    }

    @Override
    public List<DataSourceTableTreeVO> getDataSourceTableTreeVO(Long dataSourceId, String platCode, String tokenId) throws Exception {
        List<DataSourceTableTreeVO> dataBaseList = getDataBaseList(dataSourceId, platCode, tokenId, Boolean.FALSE);
        DataStructProvider dataStructProvider = getDataStructProvider(dataSourceId, platCode, tokenId, null, null);
        return buildDataSourceTableTree(dataBaseList, dataStructProvider, platCode);
    }

    /**
     * The shared provider's database name must be set before getDataSourceChild runs, because
     * tables are read from the provider's current data source. The last name set stays on the
     * provider after the loop.
     */
    private List<DataSourceTableTreeVO> buildDataSourceTableTree(List<DataSourceTableTreeVO> dataBaseList, DataStructProvider dataStructProvider, String platCode) {
        for (DataSourceTableTreeVO dataSourceTableTreeVO : dataBaseList) {
            dataStructProvider.currentDataSource.setDbName(dataSourceTableTreeVO.getSourceDatabaseName());
            List<DataSourceTableTreeVO> dataSourceChild = getDataSourceChild(dataSourceTableTreeVO, dataStructProvider, platCode);
            dataSourceTableTreeVO.setChildNodes(dataSourceChild);
        }
        return dataBaseList;
    }

    private List<DataSourceTableTreeVO> getDataSourceChild(DataSourceTableTreeVO dataSourceTableTree, DataStructProvider dataStructProvider, String platCode) {
        List<DBTableDTO> dbTableList = dataStructProvider.getTablesOrViews(FrameConst.FALSE, null, buildQueryModelDto(), dataStructProvider.currentDataSource.getDbSchema());
        // Name, source id and db type are copied from the database node so each table node links
        // to it.
        return dbTableList.stream().map(dBTable -> buildDataSourceTableVO(dataSourceTableTree.getDirectoryName(), null, dBTable.getTableName(), dataSourceTableTree.getDataSourceId(), dataSourceTableTree.getDatabaseBaseType(), DCConst.DirectoryType.DATATABLE)).collect(Collectors.toList());
    }

    /**
     * One sort model on the field "tableName", used by both table listings.
     */
    public QueryModelDTO buildQueryModelDto() {
        QueryModelDTO queryModelDTO = new QueryModelDTO();
        List<SortModelDTO> sortModelDTOList = new ArrayList<>();
        SortModelDTO sortModelDTO = new SortModelDTO();
        sortModelDTO.setSortType(0);
        sortModelDTO.setFieldName("tableName");
        sortModelDTOList.add(sortModelDTO);
        queryModelDTO.setSortModels(sortModelDTOList);
        return queryModelDTO;
    }
}
