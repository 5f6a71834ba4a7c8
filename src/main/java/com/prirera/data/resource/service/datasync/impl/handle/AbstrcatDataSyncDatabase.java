/*
 * Caches data source records per id and builds the linked tree nodes that the database-specific
 * handlers in this package return. A caller must run initDataSource for an id before
 * getDataStructProvider, which turns the cached record into a provider, optionally pointed at
 * another database or schema. Subclasses implement the listing methods and shape every node
 * through buildDataSourceTableVO, whose ids and parent ids chain the database, schema and table
 * levels together.
 */
package com.prirera.data.resource.service.datasync.impl.handle;

import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.datasync.GetDataSourceTableTreeDTO;
import com.prirera.data.resource.entity.vo.datasync.DataSourceTableTreeVO;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public abstract class AbstrcatDataSyncDatabase {
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    HistoryTableManager historyTableManager;

    // 定义静态的数据源缓存Map
    private static final Map<Long, DataSourceVO> DATA_SOURCE_MAP = Collections.synchronizedMap(new HashMap<>());

    /**
     * Needs an earlier initDataSource call for this id, since the cached record is the source of
     * the property copy. Because the record is copied into a new DTO, overriding the database name
     * (only when non-empty) and setting the schema (always, even to null) never alters the cache.
     */
    public DataStructProvider getDataStructProvider(Long dataSourceId, String platCode, String tokenId, String dataBaseName, String dbSchema) {
        DataSourceVO dataSource = DATA_SOURCE_MAP.get(dataSourceId);
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSource, dataSourceDTO);
        if (!StringUtils.isEmpty(dataBaseName)) {
            dataSourceDTO.setDbName(dataBaseName);
        }
        dataSourceDTO.setDbSchema(dbSchema);
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        return getDataBaseProviderRet.getObj();
    }

    /**
     * For database "db", schema "s", table "t": level 0 gives id "db" with no parent, level 1
     * gives id "db.s" under "db", and level 2 gives id "s.t" under "db.s", or "db.t" under "db"
     * when the schema is null. With a non-null database name, directoryType must be non-null
     * because the switch unboxes it. An unknown level sets no name or ids.
     */
    public DataSourceTableTreeVO buildDataSourceTableVO(String dataBaseName, String schemaName, String tableName, Long dataSourceId, String type, Integer directoryType) {
        DataSourceTableTreeVO tableNode = new DataSourceTableTreeVO();
        if(dataBaseName != null){
            tableNode.setSourceDatabaseName(dataBaseName);
            tableNode.setDatabaseBaseType(type);
            tableNode.setDataSourceId(dataSourceId);
            tableNode.setChildNodes(new ArrayList<>());
            switch (directoryType) {
                case 0: // 数据库
                    tableNode.setDirectoryName(dataBaseName);
                    tableNode.setTableId(dataBaseName);
                    tableNode.setParentId(null);
                    break;
                case 1: // 数据模式
                    tableNode.setDirectoryName(schemaName);
                    tableNode.setTableId(dataBaseName + "." + schemaName);
                    tableNode.setParentId(dataBaseName);
                    break;
                case 2: // 数据表
                    tableNode.setDirectoryName(tableName);
                    String tableId = (schemaName != null) ? schemaName + "." + tableName : dataBaseName + "." + tableName;
                    String parentId = (schemaName != null) ? dataBaseName + "." + schemaName : dataBaseName;
                    tableNode.setTableId(tableId);
                    tableNode.setParentId(parentId);
                    break;
                default:
                    break;
            }
        }
        tableNode.setDirectoryType(directoryType);
        tableNode.setSourceDatabaseSchema(schemaName);
        tableNode.setSourceTableName(tableName);
        return tableNode;
    }

    /**
     * Stores the client's record under the id, replacing any earlier entry. The map is static, so
     * one call serves every handler bean.
     */
    public void initDataSource(Long dataSourceId, String platCode, String tokenId) {
        ResultEntity<DataSourceVO> dataSourceResult = dataStandardClient.getPlaintextDataSourceById(dataSourceId, platCode, tokenId);
        DATA_SOURCE_MAP.put(dataSourceId, dataSourceResult.getObj());
    }

    /**
     * Hands the DTO's id, plat code and CDC flag to the subclass implementation with the fixed
     * token string "0".
     */
    public List<DataSourceTableTreeVO> getDataBaseList(GetDataSourceTableTreeDTO tableTreeDTO) {
        return getDataBaseList(tableTreeDTO.getDataSourceId(), tableTreeDTO.getPlatCode(), "0", tableTreeDTO.getIsEnableCdc());
    }

    public abstract List<DataSourceTableTreeVO> getDataBaseList(Long dataSourceId, String platCode, String tokenId, Boolean isEnableCdc);

    public abstract List<DataSourceTableTreeVO> getSchemaList(DataStructProvider dataStructProvider, Long dataSourceId, String type, String dataBaseName, Boolean isEnableCdc);

    public abstract List<DataSourceTableTreeVO> getTableList(DataStructProvider dataStructProvider, String dataBaseName, Long dataSourceId);

    /**
     * Implementations here reach getDataStructProvider, so initDataSource must already have run
     * for the id.
     */
    public abstract List<DataSourceTableTreeVO> getDataSourceTableTreeVO(Long dataSourceId, String platCode, String tokenId) throws Exception;
}
