/*
 * Collects monitoring counts for one platform: directory classifications, file tables and their
 * fields, and live rows in every metadata and file table. The code returned by getDefaultCode
 * picks the DAOs and data-source lookups used throughout. getTotalDataCount walks metadata
 * entities, then file tables, and hands each to queryTableDataCount. That method shares, for one
 * run, a provider cache keyed by data source id and a set of table identities already counted, so
 * each physical table is counted once. selectTableDataCount runs the count SQL, and any failure
 * comes back as null, which callers skip or pass on.
 */
package com.prirera.data.resource.service.monitor.impl;

import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.databasestruct.SysFieldDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.statistics.CommonDataCountVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.monitor.IPlatCommonDataQueryService;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.databasestruct.TypeConverter;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * <p>
 * 平台数据查询管理者
 * </p>
 *
 */
public abstract class PlatDataQueryManager implements IPlatCommonDataQueryService {

    /**
     * Token id passed to the metadata lookup in getTableNameById.
     */
    protected static final String DEFAULT_TOKEN = "0";

    /**
     * Used only to fetch data source details by id when a provider has to be built.
     */
    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * 获取资源目录中目录数据表、表字段等数量
     *
     * @return 目录数据表、表字段等数量
     */
    @Override
    public CommonDataCountVO getCommonDataCount(List<Long> entityIds) {
        // Data table totals are set to null here. File table and field counts are the sizes of id
        // lists, trimmed to entityIds when both lists are non-empty; for example, ids [1,2,3] with
        // entityIds [2,3,9] give 2. A null or empty entityIds counts everything.
        CommonDataCountVO commonDataCountVO = new CommonDataCountVO();
        commonDataCountVO.setClassifyCount(getClassifyCount());
        commonDataCountVO.setTotalDataTableCount(null);
        commonDataCountVO.setTotalDataTableFieldCount(null);
        // 文件表相关数量只统计入参 entityIds 中包含的项
        List<Long> allEntityIds = getTotalFileTableCount();
        // Each element counts as one field, and elements are compared against entityIds just as
        // table ids are.
        List<Long> allTableFileIdList = getTotalFileTableFieldCount();
        if (!CollectionUtils.isEmpty(entityIds) && !CollectionUtils.isEmpty(allEntityIds)) {
            allEntityIds = allEntityIds.stream().filter(entityIds::contains).collect(Collectors.toList());
        }
        if (!CollectionUtils.isEmpty(entityIds) && !CollectionUtils.isEmpty(allTableFileIdList)) {
            allTableFileIdList = allTableFileIdList.stream().filter(entityIds::contains).collect(Collectors.toList());
        }
        // A null list from the DAO counts as 0.
        commonDataCountVO.setTotalFileTableCount(allEntityIds != null ? allEntityIds.size() : 0);
        commonDataCountVO.setTotalFileTableFieldCount(allTableFileIdList != null ? allTableFileIdList.size() : 0 );
        return commonDataCountVO;
    }

    /**
     * 查询平台各数据表中数据总量
     *
     * @return 平台数据总量
     */
    @Override
    public Integer getTotalDataCount() {
        LogHelper.info("开始查询 %s 平台数据总量", getDefaultCode());
        // 做个简单的缓存，相同id的数据库只创建一次连接
        Map<Long, DataStructProvider> dataStructProviderCache = new HashMap<>();
        // 单次查询中，已经查询过数据了的表不要再查询一次了
        Set<String> handledTable = new HashSet<>();
        // 查询数据表中的数据量
        int totalCount = 0;
        // An exception stops both loops, and the sum reached so far is returned rather than an
        // error.
        try {
            List<MetadataEntityPO> entityList = ServiceUtil
                .getMetadataDao(getDefaultCode(), IMetadataDao.class).getAllMetadataEntities(null);
            for (MetadataEntityPO entity : entityList) {
                // Entities with no data source have nothing to connect to and add nothing.
                if (entity.getDataSourceId() == null) {
                    continue;
                }
                Integer count = queryTableDataCount(entity.getEntityTableName(), entity.getDataSourceId(),
                    SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), dataStructProviderCache, handledTable);
                // A null count means the source is unknown, the table was already counted, or the
                // query failed; none of these changes the total.
                if (count != null) {
                    LogHelper.info("数据表 %s 数据量为 %d", entity.getEntityTableName(), count);
                    totalCount += count;
                }
            }
            // 查询文件表中的数据量
            List<FileInfoTablePO> fileTableList = ServiceUtil
                .getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).getAllFileInfoTable();
            // File tables reuse the same cache and handled set, so a physical table already
            // counted as a metadata entity is skipped here. File tables use the file IS_DELETE
            // field name instead.
            for (FileInfoTablePO fileTable : fileTableList) {
                if (fileTable.getDataSourceId() == null) {
                    continue;
                }
                Integer count = queryTableDataCount(fileTable.getFileTableName(), fileTable.getDataSourceId(),
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE), dataStructProviderCache, handledTable);
                if (count != null) {
                    LogHelper.info("文件表 %s 数据量为 %d", fileTable.getFileTableName(), count);
                    totalCount += count;
                }
            }
        } catch (Exception e) {
            LogHelper.error(MessageFormat.format("查询{0}数据总量异常", getDefaultCode()), ExceptionUtil.getStackTraceMsg(e));
        }
        return totalCount;
    }

    /**
     * Looks up the master entity for the directory id and counts its table with a fresh cache and
     * set, so each call builds its provider again. Returns null when the entity has no data source
     * or table name.
     */
    @Override
    public Integer getDataTableDataCountById(Long entityId, Integer res, String tokenId) {
        ResAndDataEntityDTO entity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(
            entityId,
            res,
            getDefaultCode(),
            tokenId
        );
        if (entity.getDataSourceId() == null || StringUtils.isEmpty(entity.getEntityTableName())) {
            LogHelper.info("tableId: " + entityId + " 未配置数据源或表名为空，无法查询数据量");
            return null;
        }
        return queryTableDataCount(entity.getEntityTableName(), entity.getDataSourceId(),
            SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), new HashMap<>(), new HashSet<>());
    }

    /**
     * The provider is looked up once per dataSourceId in the given cache, and a null result is
     * cached too, so a missing source is fetched only once per run. Returns null when there is no
     * provider or the table identity was already handled.
     */
    public Integer queryTableDataCount(String tableName, Long dataSourceId,
        String isDeleteFieldName, Map<Long, DataStructProvider> dataStructProviderCache, Set<String> handledTable) {
        DataStructProvider dataStructProvider = simpleCacheGet(dataStructProviderCache, dataSourceId, () -> {
            DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(dataSourceId, getDefaultCode()).getObj();
            if (dataSourceVO == null) {
                LogHelper.info("未查询到id: " + dataSourceId + " 的数据源，跳过");
                return null;
            }
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
            ResultEntity<DataStructProvider> dataBaseProvider = DataStructProvider.getDataBaseProvider(dataSourceDTO);
            // A non-zero code is only logged. Whatever object came back is cached and used, and a
            // null one makes the caller return null.
            if (dataBaseProvider.getCode().intValue() != 0) {
                LogHelper.error("获取id:" + dataSourceId + " 的数据源失败,原因：" + dataBaseProvider.getMsg());
            }
            return dataBaseProvider.getObj();
        });
        if (dataStructProvider == null) {
            return null;
        }
        // The identity comes from the provider's connection details, not from the id. Two data
        // source ids pointing at the same database and schema therefore share identities and are
        // counted once.
        String tableIdentity = assembleTableIdentity(dataStructProvider.currentDataSource, tableName);
        if (handledTable.contains(tableIdentity)) {
            return null;
        }
        // The table is marked before counting, so one whose count fails is still not retried in
        // the same run.
        handledTable.add(tableIdentity);
        return selectTableDataCount(tableName, isDeleteFieldName, dataStructProvider);
    }

    /**
     * Joins type, host, port, database, schema and table with hyphens. For example, port 3306,
     * database "sales", no schema and table "orders" end in "-3306-sales-null-orders", because
     * null values format as "null".
     */
    protected String assembleTableIdentity(DataSourceDTO dataSource, String tableName) {
        return String.format("%s-%s-%d-%s-%s-%s",dataSource.getType(), dataSource.getIpName(), dataSource.getPort(),
            dataSource.getDbName(), dataSource.getDbSchema(), tableName);
    }

    /**
     * Counts only rows whose delete flag equals 0, with both names quoted for the provider's
     * database type. Any exception is logged and turned into null, so one bad table does not stop
     * the total.
     */
    public Integer selectTableDataCount(String tableName, String isDeleteFieldName, DataStructProvider dataStructProvider) {
        try {
            String sql = "select count(*) from " + TypeConverter.getColumnSqlStr(tableName, dataStructProvider.getDbType())
                + " where " + TypeConverter.getColumnSqlStr(isDeleteFieldName, dataStructProvider.getDbType()) + " = 0";
            return dataStructProvider.execCountSql(sql, new HashMap<>());
        } catch (Exception e) {
            LogHelper.error(MessageFormat.format("获取 {0} 表中数量总数失败", tableName), ExceptionUtil.getStackTraceMsg(e));
            return null;
        }
    }

    /**
     * Returned as the DAO gives it, without filtering by entity.
     */
    public Integer getClassifyCount() {
        return ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).getClassifyCount();
    }

    public Integer getTotalDataTableCount() {
        return ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).getTotalDataTableCount();
    }

    /**
     * The base system field names, with duplicates removed, go to the DAO along with the count
     * query.
     */
    public Integer getTotalDataTableFieldCount() {
        List<String> baseSysFieldNames = SysFieldHelper.getBaseSysFields().values().stream().map(SysFieldDTO::getFieldName)
            .distinct().collect(Collectors.toList());
        return ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).getTotalDataTableFieldCount(baseSysFieldNames);
    }

    /**
     * Returns ids rather than a number; getCommonDataCount uses the list size and can filter it
     * first.
     */
    public List<Long> getTotalFileTableCount() {
        return ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).getTotalFileTableCount();
    }

    /**
     * Same as the data table field count, but uses the file system field names and the file field
     * DAO.
     */
    public List<Long> getTotalFileTableFieldCount() {
        List<String> fileSysFieldNames = SysFieldHelper.getFileSysFields().values().stream().map(SysFieldDTO::getFieldName)
            .distinct().collect(Collectors.toList());
        return ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)
            .getTotalFileTableFieldCount(fileSysFieldNames);
    }

    /**
     * containsKey is checked instead of testing get for null, so a cached null result is returned
     * without running queryFunc again.
     */
    public static <K, T> T simpleCacheGet(Map<K, T> cache, K key, Supplier<T> queryFunc) {
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        T result = queryFunc.get();
        cache.put(key, result);
        return result;
    }

    /**
     * 获取表名称
     * @param tableId 目录分类表标识
     * @return 表名称
     */
    @Override
    public String getTableNameById(String tableId) throws Exception {
        // tableId must parse as a long. The lookup always uses the DATA category and
        // DEFAULT_TOKEN, and an empty result gives "".
        ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(Long.valueOf(tableId),
                DCConst.DataResourceCategory.DATA,
                getDefaultCode(),
                DEFAULT_TOKEN);

        if(ObjectUtils.isEmpty(resAndDataEntityDTO)) return "";
        return resAndDataEntityDTO.getEntityName();
    }

    /**
     * tablePlatCode is ignored. For example, code "A" and tableId "12" give "A_12".
     */
    @Override
    public String setTableId(Integer tablePlatCode, String tableId) {
        return getDefaultCode() + "_" + tableId;
    }
}
