/*
 * Keeps versioned copies of a physical table's rows in a companion table named with a _history
 * suffix, and keeps that table's columns in step with the source table. The save, backup, delete
 * and name-check entry points first ask getEnableHistory, which reads configuration per platform
 * and table type, and do nothing when it is off. Structure sync gathers column metadata, then
 * checkAndCreateHistoryTable either builds the table and stops or lets the caller add and alter
 * columns. Row writes build a key condition, count live versions to get the next version number,
 * stamp the previous version's end time, then insert a new version or flag rows as deleted. Errors
 * inside the per-row and per-column loops are published as log messages instead of being thrown.
 */
package com.prirera.data.resource.service.history;

import com.alibaba.fastjson.JSON;
import com.prirera.data.center.entity.dto.databasestruct.ColumnParamDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.TableParamDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.databasestruct.TypeConverter;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.historytable.HistoryTableConfig;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.CustomException;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

/**
 * @apiNote 【资源】公共拉链表增删改查管理类
 */
@Service
@RefreshScope
@SuppressWarnings("all")
public class HistoryTableManager {

    /**
     * 拉链表后缀
     */
    private static final String HISTORY_TABLE_SUFFIX = "_history";

    /**
     * int默认长度
     */
    private static final int INTEGER_DEFAULT_LENGTH = 4;

    /**
     * .添加参数类型
     */
    private static final String PARAM_TAG_PRE = "#{";

    /**
     * .添加参数类型
     */
    private static final String PARAM_EQUAL_TAG_PRE = "=#{";

    /**
     * .添加参数类型
     */
    private static final String AND_TAG = " and ";

    /**
     * 拉链显示版本号字段名
     */
    private static final String LZDC_SYS_VERSION = "lzdc_sys_version";

    /**
     * 拉链有效结束时间显示字段名
     */
    private static final String LZDC_SYS_END_TIME = "lzdc_sys_end_time";

    /**
     * 拉链创建视图中排除的版本字段和有效结束时间
     */
    public static final List<String> HIS_TABLE_FIELD = Collections.unmodifiableList(Arrays
            .asList(LZDC_SYS_END_TIME, LZDC_SYS_VERSION));

    /**
     * 有效结束时间默认值
     */
    private static final String DEFAULT_END_TIME = "9999-12-31 23:59:59";

    /**
     * Per-platform, per-table-type switches; getEnableHistory is the only reader in this class.
     */
    @Autowired
    private HistoryTableConfig historyTableConfig;

    /**
     * Remote client used for two lookups: data items by id in saveHistoryTable, and metadata types
     * by name in getDBColumnType.
     */
    @Resource
    private DataStandardClient dataStandardClient;

    /**
     * @param platCode
     * @param tableType
     * @return 是否启用拉链表
     */
    public Boolean getEnableHistory(String platCode, String tableType) {
        HistoryTableConfig.TypeEnable platEnable;
        // Any platCode other than Apply or Manage, null included, falls through to the collection
        // settings.
        if ("Apply".equals(platCode)) {
            platEnable = historyTableConfig.getApply();
        } else if ("Manage".equals(platCode)) {
            platEnable = historyTableConfig.getManage();
        } else {
            platEnable = historyTableConfig.getCollection();
        }
        HistoryTableConfig.Enable enable;
        // Table types other than data, file and spatial return false, so history is off for them
        // no matter what the configuration says.
        if (DCConst.TableType.DATATABLE.equals(tableType)) {
            enable = platEnable.getDataTable();
        } else if (DCConst.TableType.FILETABLE.equals(tableType)) {
            enable = platEnable.getFileTable();
        } else if (DCConst.TableType.SPATIAL_TABLE.equals(tableType)) {
            enable = platEnable.getSpatialTable();
        } else {
            return false;
        }
        // Both switches must be Boolean TRUE, and a null flag counts as off. For example,
        // enableHistory TRUE with historyCheck null gives false.
        return Boolean.TRUE.equals(enable.getEnableHistory()) && Boolean.TRUE.equals(enable.getHistoryCheck());
    }

    /**
     * @param dataStructProvider
     * @param originTableName
     * @return 检查拉链表表名
     * @apiNote 校验表名不以“_history” 结尾
     * ·校验表名不可以是系统已使用的拉链表名
     */
    public ResultEntity<Boolean> checkHistoryTableName(DataStructProvider dataStructProvider, String originTableName,
                                                       String platCode, String tableType) {
        // Delegates with isImport false. With that flag, an existing history table is always
        // reported as in use, even when it is empty.
        return checkHistoryTableName(dataStructProvider, originTableName, false, platCode, tableType);
    }

    /**
     * @param dataStructProvider
     * @param originTableName
     * @param isImport           是否是数据接入
     * @return 检查拉链表表名
     * @apiNote 校验表名不以“_history” 结尾
     * ·校验表名不可以是系统已使用的拉链表名
     */
    public ResultEntity<Boolean> checkHistoryTableName(DataStructProvider dataStructProvider, String originTableName,
                                                       boolean isImport, String platCode, String tableType) {
        // When history is off, or the provider or name is null, the result is success with TRUE.
        // Callers therefore see "not checked" the same way as "passed".
        if (!getEnableHistory(platCode, tableType)
                || dataStructProvider == null
                || originTableName == null) {
            return ResultEntity.successMessage(true);
        }
        // The suffix test ignores case. For example, both Orders_HISTORY and orders_history are
        // rejected before any database call is made.
        if (originTableName.toLowerCase().endsWith(HISTORY_TABLE_SUFFIX)) {

            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TABLE_NAME_IS_HISTORY_TABLE_PATTERN
                    .getCode(), StatusCodeEnum.DATA_RESOURCE_TABLE_NAME_IS_HISTORY_TABLE_PATTERN.getMessage());
        }
        String historyTableName = getHistoryTableName(originTableName);
        Boolean existsTable = dataStructProvider.isExistsTable(historyTableName);
        // A null answer from isExistsTable is treated as "table absent", which means the name is
        // free to use.
        if (existsTable == null || !existsTable) {
            return ResultEntity.successMessage(true);
        }
        // For data import, a history table that already exists is accepted only while it holds no
        // rows. A count above 0 returns an error whose message is formatted with the origin table
        // name.
        if (isImport) {
            int tableDataCount = dataStructProvider.getTableDataCount(historyTableName);
            if (tableDataCount > 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_HISTORY_TABLE_NAME_IN_USE_HAS_DATA
                        .getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_HISTORY_TABLE_NAME_IN_USE_HAS_DATA
                        .getMessage(), originTableName));
            }
            return ResultEntity.successMessage(true);
        }
        // This point is reached only for a non-import check when the history table already exists.
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_HISTORY_TABLE_NAME_IN_USE
                .getCode(), StatusCodeEnum.DATA_RESOURCE_HISTORY_TABLE_NAME_IN_USE.getMessage());
    }

    /**
     * @param dataStructProvider
     * @param entityId           实体id
     * @param originTableName    物理表名
     * @param platCode           平台
     * @param tokenId
     * @param isRes
     * @apiNote 创建拉链表
     */
    public void saveHistoryTable(DataStructProvider dataStructProvider, Long entityId,
                                 String originTableName, String platCode, String tokenId, Integer isRes) {
        // Fixes tableType to the data-table type and passes null info item ids. Null ids mean
        // every synced item whose column exists in the origin table is used.
        saveHistoryTable(dataStructProvider, entityId, null, originTableName, platCode, tokenId, DCConst.TableType.DATATABLE, isRes);
    }

    /**
     * @param dataStructProvider
     * @param entityId           实体id
     * @param infoItemIds        信息项ids-允许为空（为空代表全部）
     * @param originTableName    物理表名
     * @param platCode           平台
     * @param tokenId
     * @param isRes
     * @apiNote 创建拉链表
     */
    public void saveHistoryTable(DataStructProvider dataStructProvider, Long entityId, List<Long> infoItemIds,
                                 String originTableName, String platCode, String tokenId, String tableType, Integer isRes) {
        // Adds or alters columns on the history table to match the origin table. The steps are:
        // read the origin columns, pick synced info items, fetch their data items, let
        // checkAndCreateHistoryTable create the table if needed, then adjust the columns, fix the
        // end-time type and set field descriptions. The origin column map is keyed by lower-case
        // name, drops the last-modify-time system column so that column is never added or altered,
        // and keeps the first column when two names differ only by case.
        if (!getEnableHistory(platCode, tableType)) {
            return;
        }
        //原表字段
        Map<String, DBColumnDTO> originTableColumnMap = dataStructProvider
                .getEntityDbTableStruct(originTableName, null)
                .stream()
                .filter(item -> !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME)
                        .equalsIgnoreCase(item.getColumnName()))
                .collect(Collectors.toMap(item -> item.getColumnName().toLowerCase(), Function.identity(), (k1, k2) -> k1));
        //根据增量同步中是否同步来判断
        List<MetadataEntityInfoItemPO> syncInfoItems = MetadataManager.getEntityInfoItemsByEntityId(entityId, isRes, platCode, tokenId)
                .stream()
                .filter(item -> originTableColumnMap.containsKey(item.getDataItemName().toLowerCase()))
                .filter(item -> infoItemIds == null
                        || infoItemIds.contains(item.getInfoItemId())
                        || DCConst.TRUE.equals(item.getInfoItemStatus())
                        || SysFieldHelper.sysFieldContains(item.getDataItemName()))
                .collect(Collectors.toList());
        // syncInfoItems, built just above, keeps items whose column exists in the origin table and
        // that are listed in infoItemIds (null means no restriction), have status TRUE, or are
        // system fields. Their data item ids are gathered into a set so that one remote call
        // fetches them all.
        Set<Long> dataItemIdSet = syncInfoItems.stream()
                .map(MetadataEntityInfoItemPO::getDataItemId)
                .collect(Collectors.toSet());

        //获取信息项定厂的对应数据项
        Map<String, MetadataEntityDataItemVO> dataItemMap = new HashMap<>();
        // If the call returns null or has no object, dataItemMap stays empty. Then the loop below
        // finds no data item for any column, and a newly created table gets none of the synced
        // columns.
        ResultEntity<List<MetadataEntityDataItemVO>> dataItemsResult = dataStandardClient
                .getMetadataEntityDataItemByIds(new ArrayList<>(dataItemIdSet), platCode, tokenId);
        if (dataItemsResult != null && dataItemsResult.getObj() != null) {
            // Collectors.toMap without a merge function throws IllegalStateException if the
            // response contains the same dataItemId twice.
            Map<Long, MetadataEntityDataItemVO> collect = dataItemsResult.getObj().stream()
                    .collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId, Function.identity()));
            // Keyed by lower-case column name, and the first item wins. Items whose data item is
            // not in the response are left out.
            dataItemMap = syncInfoItems.stream()
                    .filter(item -> collect.containsKey(item.getDataItemId()))
                    .collect(Collectors.toMap(item -> item.getDataItemName().toLowerCase(),
                            item -> collect.get(item.getDataItemId()), (k1, k2) -> k1));
        }

        // Passes the data-table type. A false result means the history table was just created,
        // rebuilt, or could not be used, and in each of those cases the column sync below is
        // skipped.
        boolean isPass = checkAndCreateHistoryTable(dataStructProvider, originTableName, syncInfoItems,
                dataItemMap, platCode, tokenId, DCConst.TableType.DATATABLE);
        if (!isPass) {
            return;
        }
        //拉链表字段map
        String historyTableName = getHistoryTableName(originTableName);
        // The history columns are read only after checkAndCreateHistoryTable, so an end-time
        // column it has just added is already in this map when checkEndTimeColumn looks it up
        // further down.
        Map<String, DBColumnDTO> historyTableColumnMap = dataStructProvider
                .getEntityDbTableStruct(historyTableName, null)
                .stream()
                .collect(Collectors.toMap(item -> item.getColumnName().toLowerCase(), Function.identity(), (k1, k2) -> k1));
        // Only origin columns that have a data item are visited. Columns that exist only in the
        // history table are left in place, never dropped.
        for (DBColumnDTO originTableColumn : originTableColumnMap.values()) {
            String lowerCaseColumnName = originTableColumn.getColumnName().toLowerCase();
            MetadataEntityDataItemVO dataItem = dataItemMap.get(lowerCaseColumnName);
            if (dataItem == null) {
                continue;
            }
            DBColumnDTO historyTableColumn = historyTableColumnMap.get(lowerCaseColumnName);
            try {
                if (historyTableColumn != null) {
                    // A column is treated as in sync only when type, length, scale and nullability
                    // are all equal. Any single difference leads to an alter through the data
                    // item's type.
                    if (Objects.equals(originTableColumn.getDataType(), historyTableColumn.getDataType())
                            && Objects.equals(originTableColumn.getDataLength(), historyTableColumn.getDataLength())
                            && Objects.equals(originTableColumn.getScale(), historyTableColumn.getScale())
                            && Objects.equals(originTableColumn.getIsNullAble(), historyTableColumn.getIsNullAble())) {
                        continue;
                    }

                    //修改字段
                    boolean success = alterColumn(dataStructProvider, historyTableName, originTableColumn,
                            dataItem, tokenId, platCode);
                    // A false result is logged and the loop goes on to the next column.
                    if (!success) {
                        logErrorInfo(null,
                                getColumnLogMsg(originTableName, "修改", originTableColumn.getColumnName()),
                                platCode, tokenId);
                    }
                } else {
                    //添加字段
                    boolean success = dataStructProvider.createColumn(historyTableName, originTableColumn.getColumnName(),
                            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(platCode, IInfoItemSync.class))
                                    .getDBColumnType(dataStructProvider.getDbType(),
                                            dataItem.getDataType(), platCode, tokenId),
                            dataItem.getDataLength(), dataItem.getDataScale(),
                            DCConst.FALSE.equals(originTableColumn.getIsNullAble()));
                    // The new column's type comes from the platform's IInfoItemSync manager,
                    // mapping the data item's generic type to this database. The last argument is
                    // whether the origin column's isNullAble equals FALSE.
                    if (!success) {
                        logErrorInfo(null,
                                getColumnLogMsg(originTableName, "添加", originTableColumn.getColumnName()),
                                platCode, tokenId);
                    }
                }
            } catch (Exception e) {
                // An exception is caught for each column separately, so one failing column does
                // not stop the remaining ones from being added or altered.
                logErrorInfo(ExceptionUtil.getStackTraceMsg(e),
                        getColumnLogMsg(originTableName, "处理", originTableColumn.getColumnName()),
                        platCode, tokenId);
            }
        }
        //校验拉链表结束时间字段是否创建成功
        DBColumnDTO dbColumnDTO = historyTableColumnMap.get(LZDC_SYS_END_TIME);
        // LZDC_SYS_END_TIME is already lower case, so it matches this map's keys. A null entry
        // means checkEndTimeColumn does nothing. After that, field descriptions are copied only
        // for items that are not system fields, using a fresh read of the table structure.
        checkEndTimeColumn(dataStructProvider, historyTableName, dbColumnDTO);

        //获取建表后的表结构信息
        TableStructInfoDTO tableStructInfoDTO = getTableStructInfo(dataStructProvider, historyTableName);
        //设置字段描述
        List<MetadataEntityInfoItemPO> needSetDesc = syncInfoItems.stream().
                filter(item -> !SysFieldHelper.sysFieldContains(item.getDataItemName()))
                .collect(Collectors.toList());
        ((IInfoItem) ServiceUtil.getInfoItemManager(platCode, IInfoItem.class))
                .setDBFieldDesc(tableStructInfoDTO, needSetDesc, dataStructProvider,
                        historyTableName, platCode, tokenId);
    }

    /**
     * @param dataStructProvider
     * @param originTableName
     * @param syncInfoItems
     * @param dataItemMap
     * @param platCode
     * @param tokenId
     * @param tableType
     * @apiNote 创建拉链表，字段、索引等
     */
    private void createHistoryTable(DataStructProvider dataStructProvider, String originTableName, List<MetadataEntityInfoItemPO> syncInfoItems,
                                    Map<String, MetadataEntityDataItemVO> dataItemMap, String platCode, String tokenId, String tableType) {
        // Builds the history table from the synced items, then adds the key index, the version
        // column and the end-time column, and finally sets descriptions. The caller has already
        // decided the table does not exist, or has dropped it.
        String historyTableName = getHistoryTableName(originTableName);
        IInfoItem infoItemManager = (IInfoItem) ServiceUtil.getInfoItemManager(platCode, IInfoItem.class);
        //创建拉链表
        TableParamDTO table;
        table = new TableParamDTO();
        List<ColumnParamDTO> columns = new ArrayList<>();

        // The last-modify-time column is left out of the history table. Data tables use the base
        // system field name, and every other type uses the file system field name.
        String lastModifyTime = DCConst.TableType.DATATABLE.equalsIgnoreCase(tableType) ? SysFieldHelper.
                getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME) : SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME);
        //拼接拉链表除最后修改时间外的其他字段
        for (MetadataEntityInfoItemPO syncInfoItem : syncInfoItems) {
            if (lastModifyTime.equalsIgnoreCase(syncInfoItem.getDataItemName())) {
                continue;
            }
            // The lookup is by lower-case name, matching how both dataItemMap builders store their
            // keys.
            MetadataEntityDataItemVO dataItem = dataItemMap.get(syncInfoItem.getDataItemName().toLowerCase());
            if (dataItem == null) {
                continue;
            }
            // Synced items with no data item in the map are skipped. This call runs outside the try,
            // and it renames the shared data item in place.
            dataItem.setDataItemName(syncInfoItem.getDataItemName());
            // The column is built from the data item, using the info item's primary-key and
            // required flags.
            ColumnParamDTO column = infoItemManager.createColumnParamDTO(
                    dataItem, dataStructProvider.getDbType(), platCode,
                    tokenId, syncInfoItem.getIsPrimaryKey(), syncInfoItem.getIsRequired());
            // The primary-key flag is cleared because each key value gets one history row per
            // version. For example, dbid 7 at versions 1, 2 and 3 makes three rows with the same
            // key.
            column.setIsPrimaryKey(DCConst.FALSE);
            if (DCConst.TableType.FILETABLE.equalsIgnoreCase(tableType)) {
                // For file tables only, the start, last-modify and access-date columns are
                // switched to sub-second date types on MySQL and SQL Server.
                checkFileTable(column, dataStructProvider.getDbType());
            }
            columns.add(column);
        }

        // The schema comes from the provider's current data source, so the history table is
        // created next to the data that provider points at.
        table.setSchemaName(dataStructProvider.currentDataSource.getDbSchema());
        table.setTableName(historyTableName);
        table.setColumns(columns);
        //调用工具类创建表
        try {
            // All steps from table creation to descriptions share one try block. The first failure
            // skips everything after it and is reported once with the origin table name.
            dataStructProvider.createTable(table);

            // The key column is the base DBID field for data tables and the file ID field
            // otherwise. The index on it is named dbid_ plus a fresh WorkerId value, whatever the
            // table type.
            String pkFieldName = DCConst.TableType.DATATABLE.equalsIgnoreCase(tableType) ?
                    SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID) :
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID);
            //主键索引
            dataStructProvider.createIndex(historyTableName, pkFieldName,
                    "dbid_" + WorkerId.getNextId(Long.class));
            //添加版本号字段
            dataStructProvider
                    .addColumn(historyTableName, LZDC_SYS_VERSION, getDBColumnType(dataStructProvider.getDbType(), "Int", platCode, tokenId),
                            DCConst.FALSE, DCConst.TRUE, INTEGER_DEFAULT_LENGTH, 0);
            //添加结束时间字段
            String endTimeType = "";
            // MySQL and SQL Server get fixed date types. Other databases map the generic DateTime
            // type through getDBColumnType. The length of 3 matches the datetime(3) that
            // checkEndTimeColumn expects on MySQL.
            if ("mysql".equals(dataStructProvider.getDbType())) {
                endTimeType = "datetime";
            } else if ("sqlserver".equals(dataStructProvider.getDbType())) {
                endTimeType = "datetime2";
            } else {
                endTimeType = getDBColumnType(dataStructProvider.getDbType(), "DateTime", platCode, tokenId);
            }
            dataStructProvider.addColumn(historyTableName, LZDC_SYS_END_TIME, endTimeType, DCConst.FALSE, DCConst.TRUE,
                    3, 0);
            //获取建表后的表结构信息
            TableStructInfoDTO tableStructInfoDTO = getTableStructInfo(dataStructProvider, historyTableName);
            //设置字段描述
            List<MetadataEntityInfoItemPO> needSetDesc = new ArrayList<>(syncInfoItems);
            // Data tables leave system fields out of the description list. File tables keep every
            // synced item.
            if (DCConst.TableType.DATATABLE.equalsIgnoreCase(tableType)) {
                needSetDesc = syncInfoItems.stream().filter(item -> !SysFieldHelper.sysFieldContains(item.getDataItemName()))
                        .collect(Collectors.toList());
            }
            // The key item is looked up by name ignoring case.
            MetadataEntityInfoItemPO dbid = syncInfoItems.stream()
                    .filter(item -> pkFieldName.equalsIgnoreCase(item.getDataItemName()))
                    .findFirst().orElse(null);
            if (dbid != null) {
                // The key item's name is set to pkFieldName's exact spelling, and the item is
                // appended so that the key column still gets a description. This changes the
                // shared item object held in syncInfoItems.
                dbid.setDataItemName(pkFieldName);
                needSetDesc.add(dbid);
            }
            infoItemManager.setDBFieldDesc(tableStructInfoDTO, needSetDesc,
                    dataStructProvider, historyTableName, platCode, tokenId);
        } catch (Exception e) {
            // The failure is logged and the method returns normally. The caller returns false
            // either way, so no column sync follows a failed create.
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e),
                    "创建物理表【" + originTableName + "】的拉链表失败", platCode, tokenId);
        }
    }

    /**
     * @param column 列信息
     * @param dbType 数据库类型
     * @apiNote 设置数据库中文件创建时间，修改时间，入档时间为datetime类型
     */
    private void checkFileTable(ColumnParamDTO column, String dbType) {
        // Matches the three file time columns ignoring case and changes the column object in
        // place. Databases other than MySQL and SQL Server keep the type from metadata. Example: a
        // MySQL start-time column becomes datetime with length 3.
        if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME).equalsIgnoreCase(column.getColumnName())
                || SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(column.getColumnName())
                || SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE).equalsIgnoreCase(column.getColumnName())) {
            if ("mysql".equals(dbType)) {
                column.getColumnType().setMysqlDbType("datetime");
                column.setColumnLength(3);
            } else if ("sqlserver".equals(dbType)) {
                column.getColumnType().setSqlDbType("datetime2");
                column.setColumnLength(3);
            }
        }
    }

    /**
     * @param dataStructProvider
     * @param originTableName
     * @param syncInfoItems
     * @param dataItemMap
     * @param platCode
     * @param tokenId
     * @param tableType
     * @return 是否可以进行拉链表操作，true可以
     * @apiNote 内部需要检查方法，内部检查主要检查拉链表的版本号字段是否存在，若不存在：1-有数据则不可以使用拉链表，
     * 2-无数据的情况下则进行删除并重建
     */
    private boolean checkAndCreateHistoryTable(DataStructProvider dataStructProvider, String originTableName,
                                               List<MetadataEntityInfoItemPO> syncInfoItems,
                                               Map<String, MetadataEntityDataItemVO> dataItemMap,
                                               String platCode, String tokenId, String tableType) {
        // Returns true only when the history table exists and already has the version column. An
        // absent table is created and gives false. A table without the version column gives false:
        // if it holds rows, the problem is logged; if it is empty, it is dropped and rebuilt.
        String historyTableName = getHistoryTableName(originTableName);
        Boolean existsTable = dataStructProvider.isExistsTable(historyTableName);
        //表不存在
        if (existsTable == null || !existsTable) {
            createHistoryTable(dataStructProvider,originTableName, syncInfoItems, dataItemMap, platCode,
                    tokenId, tableType);
            return false;
        }

        //检查是否存在版本号字段
        Boolean existVersionColumn = dataStructProvider.isExistsColumn(historyTableName,
                ("kingbase".equals(dataStructProvider.getDbType()) ?
                        LZDC_SYS_VERSION.toLowerCase() : LZDC_SYS_VERSION));

        // A null answer from isExistsColumn counts as "column missing", which leads to the
        // row-count branch below.
        if (existVersionColumn != null && existVersionColumn) {

            //有版本号字段然后再判断是否存在结束时间字段
            Boolean existEndTimeColumn = dataStructProvider.isExistsColumn(historyTableName,
                    ("kingbase".equals(dataStructProvider.getDbType()) ? LZDC_SYS_END_TIME.toLowerCase() : LZDC_SYS_END_TIME));

            //添加结束时间字段
            if (existEndTimeColumn == null || !existEndTimeColumn) {
                try {
                    String endTimeType = "";
                    if ("mysql".equals(dataStructProvider.getDbType())) {
                        endTimeType = "datetime";
                    } else if ("sqlserver".equals(dataStructProvider.getDbType())) {
                        endTimeType = "datetime2";
                    } else {
                        endTimeType = getDBColumnType(dataStructProvider.getDbType(), "DateTime", platCode, tokenId);
                    }
                    // Added with length 0, unlike the 3 used at creation. In the callers,
                    // checkEndTimeColumn later alters the column on MySQL or SQL Server when its
                    // type is not datetime(3) or datetime2.
                    dataStructProvider.addColumn(historyTableName, LZDC_SYS_END_TIME, endTimeType,
                            DCConst.FALSE, DCConst.TRUE, 0, 0);
                } catch (Exception e) {
                    logErrorInfo(ExceptionUtil.getStackTraceMsg(e),
                            getColumnLogMsg(originTableName, "添加", LZDC_SYS_END_TIME),
                            platCode, tokenId);
                }
            }
            // Returns true even if adding the end-time column failed above. That failure has
            // already been logged.
            return true;
        }

        //判断是否有数据
        int tableDataCount = dataStructProvider.getTableDataCount(historyTableName);
        // A table without a version column that already has data is left untouched, because
        // dropping it would lose those rows. Only an empty table is rebuilt.
        if (tableDataCount > 0) {
            logErrorInfo(null, "【" + historyTableName + "】表中缺少版本号字段，且已经存在数据，无法同步拉链表",
                    platCode, tokenId);
        } else {
            //删除并重建
            dataStructProvider.dropTable(historyTableName);
            createHistoryTable(dataStructProvider,originTableName, syncInfoItems, dataItemMap, platCode,
                    tokenId, tableType);
        }
        return false;
    }

    /**
     * @param dataStructProvider
     * @param historyTableName   拉链表名
     * @param originTableColumn  物理表字段
     * @param dataItem           数据项
     * @param tokenId
     * @param platCode
     * @return
     * @apiNote 在拉链表中修改字段
     */
    private boolean alterColumn(DataStructProvider dataStructProvider, String historyTableName, DBColumnDTO originTableColumn,
                                MetadataEntityDataItemVO dataItem, String tokenId, String platCode) throws Exception {
        // Missing length and scale default to 1 and 0. They are written into the data item object,
        // so later reads of the same dataItemMap entry see these defaults.
        if (dataItem.getDataLength() == null) {
            dataItem.setDataLength(1);
        }
        if (dataItem.getDataScale() == null) {
            dataItem.setDataScale(0);
        }
        // Nullability is passed as origin isNullAble equal to TRUE, and the primary-key flag is
        // taken from the origin column. The provider's boolean result is returned unchanged.
        boolean b = dataStructProvider.alterColumn(historyTableName, dataItem.getDataLength(),
                dataItem.getDataScale(),
                ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(platCode, IInfoItemSync.class))
                        .getDBColumnType(dataStructProvider.getDbType(),
                                dataItem.getDataType(), platCode, tokenId),
                DCConst.TRUE.equals(originTableColumn.getIsNullAble()),
                originTableColumn.getColumnName(),
                DCConst.TRUE.equals(originTableColumn.getIsPrimaryKey()));
        return b;
    }

    /**
     * @param dataStructProvider               支持拉链表
     * @param originTableName                  原始表名称
     * @param dataList                         数据
     * @param platCode
     * @param tokenId
     * @param masterPrimaryKeyList             主表主键字段列表，主要针对一对多情况适用
     * @param isCompareMap为true数据是否改变通过元数据对比，false数据是否改变通过数据库增量同步对比
     * @param isRes
     * @apiNote 批量备份至拉链表
     */
    public void batchBackup(DataStructProvider dataStructProvider, String originTableName,
                            List<Map<String, Object>> dataList, String platCode, String tokenId, String tableType,
                            List<String> masterPrimaryKeyList, Long tableId, Boolean isCompareMap, Integer isRes) {
        // A disabled switch, or a null or empty list, returns before any database access.
        if (!getEnableHistory(platCode, tableType) ||
                dataList == null || dataList.isEmpty()) {
            return;
        }
        //拉链表名称是否存在
        Boolean isExistHistoryTable =
                (Boolean) checkHistoryTableName(dataStructProvider, originTableName, platCode, tableType).getObj();

        // The name check here is the non-import overload, so an existing history table yields a
        // result whose object is not TRUE. Only in that case does a structure sync run: data
        // tables go through saveHistoryTable with tableId as the entity id, file tables through
        // saveHistoryTableForFileTable, and other types get no sync.
        if ((isExistHistoryTable != null && isExistHistoryTable)
                || !DCConst.TableType.FILETABLE.equals(tableType)) {
            //数据表校验未通过时同步拉链表结构
            if ((isExistHistoryTable == null || !isExistHistoryTable)
                    && DCConst.TableType.DATATABLE.equals(tableType)) {
                saveHistoryTable(dataStructProvider, tableId,
                        originTableName, platCode, tokenId, isRes);
            }
        } else {
            //非入档提交同步更新表结构
            saveHistoryTableForFileTable(dataStructProvider, tableId,
                    originTableName, platCode, tokenId, isRes);
        }
        String historyTableName = getHistoryTableName(originTableName);

        // Empty when no history column qualifies, for example when the history table does not
        // exist. In that case nothing is backed up.
        List<String> backupColumns = getBackupColumnsLowerCase(dataStructProvider, originTableName, historyTableName);
        if (backupColumns.isEmpty()) {
            //拉链没有对应字段
            return;
        }
        //校验拉链表必要字段是否存在
        if (!isMeetBackupCondition(backupColumns)) {
            // Requires the version, end-time and DBID columns among the backup columns, whatever
            // tableType is.
            return;
        }

        // For data and file tables, the caller's key list is replaced by that type's single id
        // field. Only other table types use masterPrimaryKeyList as passed.
        if (DCConst.TableType.DATATABLE.equals(tableType)) {
            masterPrimaryKeyList = new ArrayList<>();
            masterPrimaryKeyList.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
        } else if (DCConst.TableType.FILETABLE.equals(tableType)) {
            masterPrimaryKeyList = new ArrayList<>();
            masterPrimaryKeyList.add(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID));
        }
        // Each row is backed up separately. A CustomException is logged with its message, any
        // other exception with its stack trace, and the remaining rows still run.
        for (Map<String, Object> data : dataList) {
            try {
                backup(dataStructProvider, historyTableName, data, backupColumns,
                        masterPrimaryKeyList, tableType, isCompareMap);
            } catch (CustomException e) {
                logErrorInfo(null, "备份【" + originTableName + "】数据失败，原因：" + e.getMessage() + "，数据为："
                        + JSON.toJSONString(data), platCode, tokenId);
            } catch (Exception e) {
                logErrorInfo(ExceptionUtil.getStackTraceMsg(e),
                        "备份【" + originTableName + "】数据失败，数据为：" + JSON.toJSONString(data),
                        platCode, tokenId);
            }
        }
    }

    /**
     * @param dataStructProvider               支持拉链表
     * @param originTableName                  原始表名称
     * @param data                             数据
     * @param platCode
     * @param tokenId
     * @param masterPrimaryKeyList             主表主键字段列表，主要针对一对多情况适用
     * @apiNote 备份至拉链表
     */
    public void backup(DataStructProvider dataStructProvider, String originTableName,
                       Map<String, Object> data, String platCode, String tokenId, String tableType,
                       List<String> masterPrimaryKeyList) {
        // Single-row form of batchBackup without the structure sync. Only data tables get their
        // key list replaced; file tables use the caller's list. Because isCompareMap is null,
        // changes are detected by dataIsChanged.
        if (!getEnableHistory(platCode, tableType)) {
            return;
        }
        String historyTableName = getHistoryTableName(originTableName);

        List<String> backupColumns = getBackupColumnsLowerCase(dataStructProvider, originTableName, historyTableName);
        if (backupColumns.isEmpty()) {
            //拉链没有对应字段
            return;
        }
        //校验拉链表必要字段是否存在
        if (!isMeetBackupCondition(backupColumns)) {
            return;
        }
        try {
            //主表主键字段列表，主要针对一对多情况适用
            if (DCConst.TableType.DATATABLE.equals(tableType)) {
                // The key list is replaced inside the try block, so the private backup sees DBID
                // as the only key for data tables.
                masterPrimaryKeyList = new ArrayList<>();
                masterPrimaryKeyList.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
            }
            backup(dataStructProvider, historyTableName, data, backupColumns,
                    masterPrimaryKeyList, tableType, null);
        } catch (CustomException e) {
            logErrorInfo(null, "备份【" + originTableName + "】数据失败，原因：" + e.getMessage() + "，数据为："
                    + JSON.toJSONString(data), platCode, tokenId);
        } catch (Exception e) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e),
                    "备份【" + originTableName + "】数据失败，数据为：" + JSON.toJSONString(data), platCode, tokenId);
        }
    }

    /**
     * @param dataStructProvider               支持拉链表
     * @param originTableName                  原始表名称
     * @param dataList                         数据
     * @param platCode
     * @param tokenId
     * @param masterPrimaryKeyList             主表主键字段列表，主要针对一对多情况适用
     * @apiNote 批量删除至拉链表数据
     */
    public void batchDeleteData(DataStructProvider dataStructProvider, String originTableName,
                                List<Map<String, Object>> dataList, String platCode, String tokenId, String tableType,
                                List<String> masterPrimaryKeyList) {
        // Unlike the backup paths, every history column is used here, with no type match against
        // the origin table. The condition still needs the version, end-time and DBID columns.
        if (!getEnableHistory(platCode, tableType)) {
            return;
        }
        String historyTableName = getHistoryTableName(originTableName);
        List<String> historyColumns = dataStructProvider
                .getEntityDbTableStruct(historyTableName, null)
                .stream()
                .map(item -> item.getColumnName().toLowerCase())
                .collect(Collectors.toList());
        //校验拉链表必要字段是否存在
        if (!isMeetBackupCondition(historyColumns)) {
            return;
        }

        //主表主键字段列表，主要针对一对多情况适用
        if (DCConst.TableType.DATATABLE.equals(tableType)) {
            // Key lists are replaced for data and file tables exactly as in batchBackup.
            masterPrimaryKeyList = new ArrayList<>();
            masterPrimaryKeyList.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
        } else if (DCConst.TableType.FILETABLE.equals(tableType)) {
            masterPrimaryKeyList = new ArrayList<>();
            masterPrimaryKeyList.add(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID));
        }
        // Each row is deleted separately. Failures are logged per row, and the remaining rows
        // still run.
        for (Map<String, Object> data : dataList) {
            try {
                deleteData(dataStructProvider, historyTableName, data,
                        masterPrimaryKeyList, tableType);
            } catch (CustomException e) {
                logErrorInfo(null, "删除【" + originTableName + "】拉链表数据失败，原因：" + e.getMessage()
                        + "，数据为：" + JSON.toJSONString(data), platCode, tokenId);
            } catch (Exception e) {
                logErrorInfo(ExceptionUtil.getStackTraceMsg(e),
                        "删除【" + originTableName + "】拉链表数据失败，数据为：" + JSON.toJSONString(data),
                        platCode, tokenId);
            }
        }
    }

    /**
     * @param dataStructProvider               支持拉链表
     * @param originTableName                  原始表名称
     * @param data                             数据
     * @param platCode
     * @param tokenId
     * @param masterPrimaryKeyList             主表主键字段列表，主要针对一对多情况适用
     * @apiNote 删除至拉链表数据
     */
    public void deleteData(DataStructProvider dataStructProvider, String originTableName,
                           Map<String, Object> data, String platCode, String tokenId, String tableType,
                           List<String> masterPrimaryKeyList) {
        // Single-row form of batchDeleteData. As in backup, only data tables get their key list
        // replaced.
        if (!getEnableHistory(platCode, tableType)) {
            return;
        }
        String historyTableName = getHistoryTableName(originTableName);
        List<String> historyColumns = dataStructProvider
                .getEntityDbTableStruct(historyTableName, null)
                .stream()
                .map(item -> item.getColumnName().toLowerCase())
                .collect(Collectors.toList());
        //校验拉链表必要字段是否存在
        if (!isMeetBackupCondition(historyColumns)) {
            return;
        }
        try {
            //主表主键字段列表，主要针对一对多情况适用
            if (DCConst.TableType.DATATABLE.equals(tableType)) {
                masterPrimaryKeyList = new ArrayList<>();
                masterPrimaryKeyList.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
            }
            deleteData(dataStructProvider, historyTableName, data, masterPrimaryKeyList, tableType);
        } catch (CustomException e) {
            logErrorInfo(null, "删除【" + originTableName + "】拉链表数据失败，原因：" + e.getMessage()
                    + "，数据为：" + JSON.toJSONString(data), platCode, tokenId);
        } catch (Exception e) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e),
                    "删除【" + originTableName + "】拉链表数据失败，数据为：" + JSON.toJSONString(data),
                    platCode, tokenId);
        }
    }

    /**
     * 非入档库（无dbid）提交时创建、更新拉链表字段
     *
     * @param dataStructProvider
     * @param fileTableId
     * @param originTableName
     * @param platCode
     * @param tokenId
     */
    public void saveHistoryTableForFileTable(DataStructProvider dataStructProvider, Long fileTableId,
                                             String originTableName, String platCode, String tokenId) {
        // Uses DCConst.DataResourceCategory.DATA as the data category.
        saveHistoryTableForFileTable(dataStructProvider, fileTableId, originTableName, platCode, tokenId, DCConst.DataResourceCategory.DATA);
    }

    /**
     * 非入档库（无dbid）提交时创建、更新拉链表字段
     *
     * @param dataStructProvider
     * @param fileTableId     file表id
     * @param originTableName 物理表名
     * @param platCode        平台
     * @param tokenId
     * @param dataCategory    资源类型
     */
    public void saveHistoryTableForFileTable(DataStructProvider dataStructProvider, Long fileTableId,
                                             String originTableName, String platCode, String tokenId, Integer dataCategory) {
        // File-table form of saveHistoryTable. Column metadata comes from the file table's field
        // definitions through FileInfoManager instead of metadata entities, so no remote data item
        // lookup is made. The origin map leaves out the file last-modify-time column.
        if (!getEnableHistory(platCode, DCConst.TableType.FILETABLE)) {
            return;
        }
        //原表字段
        Map<String, DBColumnDTO> originTableColumnMap = dataStructProvider
                .getEntityDbTableStruct(originTableName, null)
                .stream()
                .filter(item -> !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME)
                        .equalsIgnoreCase(item.getColumnName()))
                .collect(Collectors.toMap(item -> item.getColumnName().toLowerCase(), Function.identity(), (k1, k2) -> k1));

        // Fields are loaded by file table id, platform and category.
        // getFieldAndSysFieldsForFileTable then fills syncInfoItems and dataItemMap from them.
        List<ResAndDataFileFieldDTO> fileInfoFieldList = FileInfoManager.selectFileInfoFieldsByFileTableId(fileTableId, platCode, dataCategory);
        List<MetadataEntityInfoItemPO> syncInfoItems = new ArrayList<>();
        //获取信息项定厂的对应数据项
        Map<String, MetadataEntityDataItemVO> dataItemMap = new HashMap<>();
        //将字段与元数据相对应
        getFieldAndSysFieldsForFileTable(fileInfoFieldList, syncInfoItems, dataItemMap);

        // When the table is created or rebuilt here, the file-table type makes createHistoryTable
        // apply the file-table rules.
        boolean isPass = checkAndCreateHistoryTable(dataStructProvider, originTableName, syncInfoItems,
                dataItemMap, platCode, tokenId, DCConst.TableType.FILETABLE);
        if (!isPass) {
            return;
        }
        //拉链表字段map
        String historyTableName = getHistoryTableName(originTableName);
        Map<String, DBColumnDTO> historyTableColumnMap = dataStructProvider
                .getEntityDbTableStruct(historyTableName, null)
                .stream()
                .collect(Collectors.toMap(item -> item.getColumnName().toLowerCase(), Function.identity(), (k1, k2) -> k1));
        // Same loop as saveHistoryTable: skip matching columns, alter columns that differ, add
        // columns that are missing, and log each failure without stopping.
        for (DBColumnDTO originTableColumn : originTableColumnMap.values()) {
            String lowerCaseColumnName = originTableColumn.getColumnName().toLowerCase();
            MetadataEntityDataItemVO dataItem = dataItemMap.get(lowerCaseColumnName);
            if (dataItem == null) {
                continue;
            }
            DBColumnDTO historyTableColumn = historyTableColumnMap.get(lowerCaseColumnName);
            try {
                if (historyTableColumn != null) {
                    if (Objects.equals(originTableColumn.getDataType(), historyTableColumn.getDataType())
                            && Objects.equals(originTableColumn.getDataLength(), historyTableColumn.getDataLength())
                            && Objects.equals(originTableColumn.getScale(), historyTableColumn.getScale())
                            && Objects.equals(originTableColumn.getIsNullAble(), historyTableColumn.getIsNullAble())) {
                        continue;
                    }
                    //修改字段
                    boolean success = alterColumn(dataStructProvider, historyTableName, originTableColumn, dataItem, tokenId, platCode);
                    // A false result from alterColumn is logged, and the loop continues.
                    if (!success) {
                        logErrorInfo(null,
                                getColumnLogMsg(originTableName, "修改", originTableColumn.getColumnName()),
                                platCode, tokenId);
                    }
                } else {
                    //添加字段
                    boolean success = dataStructProvider.createColumn(historyTableName, originTableColumn.getColumnName(),
                            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(platCode, IInfoItemSync.class))
                                    .getDBColumnType(dataStructProvider.getDbType(),
                                            dataItem.getDataType(), platCode, tokenId),
                            dataItem.getDataLength(), dataItem.getDataScale(),
                            DCConst.FALSE.equals(originTableColumn.getIsNullAble()));
                    // A false result from createColumn is logged, and the loop continues.
                    if (!success) {
                        logErrorInfo(null, getColumnLogMsg(originTableName, "添加", originTableColumn.getColumnName()),
                                platCode, tokenId);
                    }
                }
            } catch (Exception e) {
                logErrorInfo(ExceptionUtil.getStackTraceMsg(e),
                        getColumnLogMsg(originTableName, "处理", originTableColumn.getColumnName()),
                        platCode, tokenId);
            }
        }
        //校验拉链表结束时间字段是否创建成功
        DBColumnDTO dbColumnDTO = historyTableColumnMap.get(LZDC_SYS_END_TIME);
        // The same end-time type check as the data-table path, using the map read after
        // checkAndCreateHistoryTable.
        checkEndTimeColumn(dataStructProvider, historyTableName, dbColumnDTO);

        //获取建表后的表结构信息
        TableStructInfoDTO tableStructInfoDTO = getTableStructInfo(dataStructProvider, historyTableName);
        //设置字段描述
        List<MetadataEntityInfoItemPO> needSetDesc = syncInfoItems.stream().
                filter(item -> !SysFieldHelper.sysFieldContains(item.getDataItemName()))
                .collect(Collectors.toList());
        ((IInfoItem) ServiceUtil.getInfoItemManager(platCode, IInfoItem.class))
                .setDBFieldDesc(tableStructInfoDTO, needSetDesc, dataStructProvider,
                        historyTableName, platCode, tokenId);
    }

    /**
     * Soft delete. The current version's end time is stamped first, then the delete flag is set to
     * 1 on every live row with this key. Example: versions 1 and 2 are live, so the count is 2 and
     * nextVersion is 3. Version 2 gets its end time, and both rows are then flagged.
     */
    private void deleteData(DataStructProvider dataStructProvider, String historyTableName, Map<String, Object> data,
                            List<String> masterPrimaryKeyList, String tableType) throws Exception {
        QueryCondition pkQueryCondition = getPkQueryCondition(dataStructProvider.getDbType(), data, masterPrimaryKeyList);
        // An empty parameter map means no key value was found in data, so there is nothing to
        // match.
        if (pkQueryCondition.getParam().isEmpty()) {
            //无主键值则无需处理
            return;
        }
        int nextVersion = getNextVersion(dataStructProvider, historyTableName, pkQueryCondition);
        if (nextVersion > 1) {
            updateEndTime(dataStructProvider, historyTableName, pkQueryCondition, nextVersion - 1, data, tableType);
        }

        StringBuilder deleteSql = new StringBuilder();
        if (DCConst.TableType.DATATABLE.equalsIgnoreCase(tableType)) {
            deleteSql.append(" update ")
                    .append(TypeConverter.getTableNameSqlStr(historyTableName, dataStructProvider.getDbType()))
                    .append(" set ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append(" = 1 ")
                    .append(" where ").append(pkQueryCondition.getWhereSql());
        } else if (DCConst.TableType.FILETABLE.equalsIgnoreCase(tableType)) {
            deleteSql.append(" update ")
                    .append(TypeConverter.getTableNameSqlStr(historyTableName, dataStructProvider.getDbType()))
                    .append(" set ").append(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE)).append(" = 1 ")
                    .append(" where ").append(pkQueryCondition.getWhereSql());
        }

        // A null result or fewer than 1 affected row becomes a CustomException that carries the
        // SQL and parameters. The batch caller logs it.
        Integer deleteResult = dataStructProvider.execCustomSql(deleteSql.toString(), pkQueryCondition.getParam());
        if (deleteResult == null || deleteResult < 1) {
            throw new CustomException("删除语句执行失败，SQL：【" + deleteSql + "】" +
                    ",参数：【" + JSON.toJSONString(pkQueryCondition.getParam()) + "】");
        }
    }

    /**
     * Writes a new version for one row: skip when unchanged, require a key value, close the
     * previous version, then insert. Every failure is thrown as an exception for the caller to
     * log.
     */
    private void backup(DataStructProvider dataStructProvider, String historyTableName,
                        Map<String, Object> data, List<String> backupColumns,
                        List<String> masterPrimaryKeyList, String tableType, Boolean isCompareMap) throws Exception {
        if (data == null || data.isEmpty()) {
            return;
        }
        boolean changed;
        // When the flag is TRUE, the row is compared with the latest stored version by key.
        // Otherwise, any live row with identical custom field values counts as "unchanged".
        if (isCompareMap != null && isCompareMap) {
            changed = dataIsChangedByCompareMap(dataStructProvider, historyTableName, data, tableType);
        } else {
            changed = dataIsChanged(dataStructProvider, historyTableName, data);
        }
        if (!changed) {
            return;
        }
        QueryCondition pkQueryCondition = getPkQueryCondition(dataStructProvider.getDbType(), data, masterPrimaryKeyList);
        // Unlike deleteData, a missing key value is an error here, because the new version must be
        // tied to a key.
        if (pkQueryCondition.getParam().isEmpty()) {
            throw new CustomException("主键列值为空");
        }
        // nextVersion is the number of live rows for the key plus 1. Example: live versions 1 and
        // 2 give 3, and updateEndTime then closes version 2.
        int nextVersion = getNextVersion(dataStructProvider, historyTableName, pkQueryCondition);
        if (nextVersion > 1) {
            updateEndTime(dataStructProvider, historyTableName, pkQueryCondition, nextVersion - 1, data, tableType);
        }
        Map<String, Object> insertParam = prepareInsertParam(data, backupColumns, nextVersion, tableType);
        StringBuilder insertColumnNameSql = new StringBuilder();
        StringBuilder insertColumnValueSql = new StringBuilder();
        // Column names and #{key} placeholders are built in the same iteration over insertParam,
        // so their positions match. Example: keys name and lzdc_sys_version give
        // (name,lzdc_sys_version) values (#{name},#{lzdc_sys_version}), with each name passed
        // through TypeConverter.
        for (String key : insertParam.keySet()) {
            if (insertColumnNameSql.length() == 0) {
                insertColumnNameSql.append(TypeConverter.getColumnSqlStr(key, dataStructProvider.getDbType()));
            } else {
                insertColumnNameSql.append(",").append(TypeConverter.getColumnSqlStr(key, dataStructProvider.getDbType()));
            }
            if (insertColumnValueSql.length() == 0) {
                insertColumnValueSql.append(PARAM_TAG_PRE).append(key).append("}");
            } else {
                insertColumnValueSql.append(",").append(PARAM_TAG_PRE).append(key).append("}");
            }
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("insert into ")
                .append(TypeConverter.getTableNameSqlStr(historyTableName, dataStructProvider.getDbType()))
                .append("(");
        if (insertColumnNameSql.length() > 0) {
            insertSql.append(insertColumnNameSql).append(") ");
        }
        if (insertColumnValueSql.length() > 0) {
            insertSql.append("values (").append(insertColumnValueSql).append(")");
        }
        Integer backupResult = dataStructProvider.execCustomSql(insertSql.toString(), insertParam);
        // A null result or no inserted row is turned into a CustomException that carries the SQL
        // and parameters.
        if (backupResult == null || backupResult < 1) {
            throw new CustomException("备份语句执行失败，SQL：【" + insertSql + "】" +
                    ",参数：【" + JSON.toJSONString(insertParam) + "】");
        }
    }

    /**
     * @param dataStructProvider
     * @param historyTableName
     * @param data
     * @return true则数据改变，需要生成版本号
     * @apiNote 由于本方法只是删除、新增情况下调用，修改不调用，故本方法只应该判断是否修改过，故不包含物理主键条件
     */
    private boolean dataIsChanged(DataStructProvider dataStructProvider, String historyTableName,
                                  Map<String, Object> data) {
        // System fields are removed, so only custom values are compared. The row counts as
        // unchanged when a live history row has every remaining value equal.
        Map<String, Object> customFields = data.entrySet().stream()
                .filter(item -> !SysFieldHelper.sysFieldContains(item.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k1));
        StringBuilder whereSql = new StringBuilder();
        whereSql.append(TypeConverter.getColumnSqlStr(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE),
                dataStructProvider.getDbType())).append("=0 ");
        Map<String, Object> param = new HashMap<>(customFields.size());
        for (Map.Entry<String, Object> entry : customFields.entrySet()) {
            whereSql.append(AND_TAG)
                    .append(TypeConverter.getColumnSqlStr(entry.getKey(), dataStructProvider.getDbType()))
                    .append(PARAM_EQUAL_TAG_PRE)
                    .append(entry.getKey()).append("}");
            // Parameters use the data's own keys, so each #{key} in the where clause binds to the
            // value with that exact key.
            param.put(entry.getKey(), entry.getValue());
        }
        String selectCountSql = "select count(1) " +
                " from " + TypeConverter.getTableNameSqlStr(historyTableName, dataStructProvider.getDbType()) +
                " where " + whereSql.toString();
        Integer count = dataStructProvider.execCountSql(selectCountSql, param);
        // Under standard SQL, col = NULL is never true. A row with any null custom value therefore
        // never finds a match and is always seen as changed.
        return count == null || count < 1;
    }

    /**
     * @apiNote 对比数据
     */
    private boolean dataIsChangedByCompareMap(DataStructProvider dataStructProvider, String historyTableName,
                                              Map<String, Object> data, String tableType) {
        // The key value is inlined into the SQL as a quoted literal after escaping single quotes.
        // A key missing from data becomes the text null.
        StringBuilder whereSql = new StringBuilder();
        whereSql.append(TypeConverter.getColumnSqlStr(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE),
                dataStructProvider.getDbType())).append("=0 ");
        whereSql.append(" and ");
        // On PostgreSQL, both the column name and the data lookup use the lower-case key name, to
        // match lower-cased column keys. Other databases use the name exactly as SysFieldHelper
        // returns it.
        if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("postgresql")) {
            if (DCConst.TableType.DATATABLE.equals(tableType)) {
                whereSql.append(TypeConverter.getColumnSqlStr(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).toLowerCase(),
                        dataStructProvider.getDbType()))
                        .append("='")
                        .append(escapeSqlValue(data.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).toLowerCase())))
                        .append("'");
            } else {
                whereSql.append(TypeConverter.getColumnSqlStr(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).toLowerCase(),
                        dataStructProvider.getDbType()))
                        .append("='")
                        .append(escapeSqlValue(data.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).toLowerCase())))
                        .append("'");
            }
        } else {
            if (DCConst.TableType.DATATABLE.equals(tableType)) {
                whereSql.append(TypeConverter.getColumnSqlStr(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID),
                        dataStructProvider.getDbType()))
                        .append("='")
                        .append(escapeSqlValue(data.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID))))
                        .append("'");
            } else {
                whereSql.append(TypeConverter.getColumnSqlStr(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID),
                        dataStructProvider.getDbType()))
                        .append("='")
                        .append(escapeSqlValue(data.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID))))
                        .append("'");
            }
        }
        String selectCountSql = "select *  from " + TypeConverter.getTableNameSqlStr(historyTableName,
                dataStructProvider.getDbType()) + " where " + whereSql.toString();
        // All live versions of the key are loaded as maps, and each map's version value is read
        // under the lzdc_sys_version key.
        List<Map<String, Object>> oldDataList = dataStructProvider.execCommonQuery(selectCountSql);
        // No stored version means this key has never been backed up, so it counts as changed.
        if (!CollectionUtils.isEmpty(oldDataList)) {
            // 按版本号升序，最后一条为最大版本
            List<Map<String, Object>> sortedList = oldDataList
                    .stream()
                    .sorted(Comparator.comparingInt((Map<String, Object> s) ->
                                    (Integer) s.getOrDefault(LZDC_SYS_VERSION, 0)))
                    .collect(Collectors.toList());
            // This list is non-empty here, so maxVersionData is the row with the highest version.
            // A row without a version key sorts as version 0.
            Map<String, Object> maxVersionData = sortedList.isEmpty() ? null : sortedList.get(sortedList.size() - 1);
            return checkDataIsChange(maxVersionData, data, tableType);
        } else {
            return true;
        }
    }

    /**
     * @apiNote 检查两行数据是否相同,相同则不进行拉链处理
     */
    private static boolean checkDataIsChange(Map<String, Object> beforeUpdateDataMap,
                                             Map<String, Object> afterUpdateDataMap, String tableType) {
        // Two passes. The first compares each key of the new row with the old row; the second
        // catches keys that appear only in the old row. Example: old {name:a, age:1} and new
        // {name:a} pass the first loop, but age then compares null with 1, so the result is true.
        Set<String> handledKeys = new HashSet<>();
        for (Map.Entry<String, Object> entry : afterUpdateDataMap.entrySet()) {
            handledKeys.add(entry.getKey());
            // Version and end-time keys are skipped, and so are system fields of the matching
            // table type. Keys are compared exactly, so a case difference counts as a different
            // field.
            if (HIS_TABLE_FIELD.contains(entry.getKey()) ||
                    (DCConst.TableType.FILETABLE.equals(tableType) && SysFieldHelper.fileSysFieldContains(entry.getKey())) ||
                    (DCConst.TableType.DATATABLE.equals(tableType) && SysFieldHelper.sysFieldContains(entry.getKey()))) {
                continue;
            }
            // Objects.equals compares by type as well as value. For example, an Integer 1 and a
            // Long 1 are treated as a change.
            if (!Objects.equals(entry.getValue(), beforeUpdateDataMap.get(entry.getKey()))) {
                return true;
            }
        }
        for (Map.Entry<String, Object> entry : beforeUpdateDataMap.entrySet()) {
            if (HIS_TABLE_FIELD.contains(entry.getKey()) || handledKeys.contains(entry.getKey()) ||
                    (DCConst.TableType.FILETABLE.equals(tableType) && SysFieldHelper.fileSysFieldContains(entry.getKey())) ||
                    (DCConst.TableType.DATATABLE.equals(tableType) && SysFieldHelper.sysFieldContains(entry.getKey()))) {
                continue;
            }
            if (!Objects.equals(entry.getValue(), afterUpdateDataMap.get(entry.getKey()))) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> prepareInsertParam(Map<String, Object> data, List<String> backupColumns,
                                                   int nextVersion, String tableType) throws ParseException {
        // All three system field names are picked by table type. Anything that is not a file table
        // uses the base names.
        String isDelFieldName = DCConst.TableType.FILETABLE.equalsIgnoreCase(tableType) ?
                SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE) :
                SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE);
        String lastModfyFieldName = DCConst.TableType.FILETABLE.equalsIgnoreCase(tableType) ?
                SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME) :
                SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME);
        String startTimeFieldName = DCConst.TableType.FILETABLE.equalsIgnoreCase(tableType) ?
                SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME) :
                SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME);
        // For data tables, a value is kept when its key is a backup column or a system field.
        // Version, delete flag, last-modify time, start time and null values are dropped. The null
        // filter comes first because Collectors.toMap throws NullPointerException on a null value.
        Map<String, Object> insertParam = data.entrySet().stream()
                .filter(item -> (backupColumns.contains(item.getKey().toLowerCase())
                        || SysFieldHelper.sysFieldContains(item.getKey())))
                .filter(item -> !LZDC_SYS_VERSION.equals(item.getKey().toLowerCase())
                        && !isDelFieldName.equalsIgnoreCase(item.getKey().toLowerCase())
                        && !lastModfyFieldName.equalsIgnoreCase(item.getKey().toLowerCase())
                        && !startTimeFieldName.equalsIgnoreCase(item.getKey().toLowerCase())
                        && item.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // File tables are selected again without the system-field allowance, so only backup
        // columns are kept.
        if (DCConst.TableType.FILETABLE.equalsIgnoreCase(tableType)) {
            //file表不需要系统字段
            insertParam = data.entrySet().stream()
                    .filter(item -> (backupColumns.contains(item.getKey().toLowerCase())))
                    .filter(item -> !LZDC_SYS_VERSION.equals(item.getKey().toLowerCase())
                            && !isDelFieldName.equalsIgnoreCase(item.getKey().toLowerCase())
                            && !lastModfyFieldName.equalsIgnoreCase(item.getKey().toLowerCase())
                            && !startTimeFieldName.equalsIgnoreCase(item.getKey().toLowerCase())
                            && item.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        // A row with nothing left to store is rejected as a CustomException.
        if (insertParam.isEmpty()) {
            throw new CustomException("字段值全部为空");
        }
        // The delete flag and version are set after filtering, so these values replace anything
        // the incoming data had under the same names.
        insertParam.put(isDelFieldName, DCConst.FALSE);
        insertParam.put(LZDC_SYS_VERSION, nextVersion);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // From version 2 on, the new version starts at the incoming last-modify time, the same
        // value updateEndTime writes as the previous version's end time, so the two periods meet.
        // Version 1 keeps the row's own start time.
        if (nextVersion > 1) {
            Object startTime = data.entrySet().stream()
                    .filter(item -> lastModfyFieldName.equalsIgnoreCase(item.getKey()))
                    .map(Map.Entry::getValue)
                    .findFirst().orElse(null);
            insertParam.put(startTimeFieldName, startTime);
        } else {
            Object updateTime = data.entrySet().stream()
                    .filter(item -> startTimeFieldName.equalsIgnoreCase(item.getKey()))
                    .map(Map.Entry::getValue)
                    .findFirst().orElse(null);
            insertParam.put(startTimeFieldName, updateTime);
        }
        // The newest version gets the far-future end time. SimpleDateFormat parses it in the JVM's
        // default time zone.
        insertParam.put(LZDC_SYS_END_TIME, dateFormat.parse(DEFAULT_END_TIME));
        // Returns a copy in a new HashMap.
        return new HashMap<>(insertParam);
    }

    /**
     * 针对非入档库专用拉链写入参数处理
     */
    private Map<String, Object> prepareInsertParamForFileTable(Map<String, Object> data, List<String> backupColumns,
                                                               int nextVersion) throws ParseException {
        //拉链表需要多保存的字段
        Map<String, Object> insertParam = data.entrySet().stream()
                .filter(item -> (backupColumns.contains(item.getKey().toLowerCase())
                        || SysFieldHelper.sysFieldContains(item.getKey())))
                .filter(item -> !LZDC_SYS_VERSION.equals(item.getKey().toLowerCase())
                        && !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE).equalsIgnoreCase(item.getKey().toLowerCase())
                        && !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(item.getKey().toLowerCase())
                        && !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME).equalsIgnoreCase(item.getKey().toLowerCase()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // An empty selection is rejected with the same message as in prepareInsertParam. After
        // that, the delete flag, version, start time and end time are added.
        if (insertParam.isEmpty()) {
            throw new CustomException("字段值全部为空");
        }
        insertParam.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE), DCConst.FALSE);
        insertParam.put(LZDC_SYS_VERSION, nextVersion);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Here the start and last-modify lookups use base system field names, while the delete
        // flag uses the file field name.
        if (nextVersion > 1) {
            Object startTime = data.entrySet().stream()
                    .filter(item -> SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME)
                            .equalsIgnoreCase(item.getKey()))
                    .map(Map.Entry::getValue)
                    .findFirst().orElse(null);
            insertParam.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), startTime);
        } else {
            Object updateTime = data.entrySet().stream()
                    .filter(item -> SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME)
                            .equalsIgnoreCase(item.getKey()))
                    .map(Map.Entry::getValue)
                    .findFirst().orElse(null);
            insertParam.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), updateTime);
        }
        insertParam.put(LZDC_SYS_END_TIME, dateFormat.parse(DEFAULT_END_TIME));
        return new HashMap<>(insertParam);
    }

    private void updateEndTime(DataStructProvider dataStructProvider, String historyTableName,
                               QueryCondition pkQueryCondition, int version, Map<String, Object> data,
                               String tableType) throws Exception {
        // Only the given version is closed. Example: key condition plus " and lzdc_sys_version =
        // 2" with version 2. The version number is written into the SQL, and the key values stay
        // bound parameters.
        String updateWhereSql = pkQueryCondition.getWhereSql() +
                AND_TAG + LZDC_SYS_VERSION + " = " + version;
        String sql = "update " + TypeConverter.getTableNameSqlStr(historyTableName,
                dataStructProvider.getDbType())
                + " set " + LZDC_SYS_END_TIME + " = " + PARAM_TAG_PRE + LZDC_SYS_END_TIME + "}"
                + " where " + updateWhereSql;
        // The key parameters are copied into a new map, so adding the end-time value does not
        // change the QueryCondition's own map.
        Map<String, Object> updateParam = new HashMap<>(pkQueryCondition.getParam());

        // The end time of the previous version is the incoming row's last-modify time, read by
        // base or file field name depending on the table type.
        if (DCConst.TableType.DATATABLE.equalsIgnoreCase(tableType)) {
            //获取本次修改时间放在上个版本号记录的结束时间字段中
            Object updateTime = data.entrySet().stream()
                    .filter(item -> SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME)
                            .equalsIgnoreCase(item.getKey()))
                    .map(Map.Entry::getValue)
                    .findFirst().orElse(null);
            updateParam.put(LZDC_SYS_END_TIME, updateTime);
        } else if (DCConst.TableType.FILETABLE.equalsIgnoreCase(tableType)) {
            Object updateTime = data.entrySet().stream()
                    .filter(item -> SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME)
                            .equalsIgnoreCase(item.getKey()))
                    .map(Map.Entry::getValue)
                    .findFirst().orElse(null);
            updateParam.put(LZDC_SYS_END_TIME, updateTime);
        }

        // Other table types add no end-time value to the parameters.
        dataStructProvider.execCustomSql(sql, updateParam);
    }

    /**
     * @param dataStructProvider
     * @param originTableName
     * @param historyTableName
     * @return 拉链表字段名list
     * @apiNote 获取拉链表可拉链的字段
     */
    private List<String> getBackupColumnsLowerCase(DataStructProvider dataStructProvider, String originTableName,
                                                   String historyTableName) {
        //原表字段
        Map<String, DBColumnDTO> originTableColumnMap = dataStructProvider
                .getEntityDbTableStruct(originTableName, null)
                .stream()
                .collect(Collectors.toMap(item -> item.getColumnName().toLowerCase(), Function.identity(), (k1, k2) -> k1));
        // A history column qualifies when it is DBID, version or end time, or when the origin
        // table has a column of the same lower-case name with an equal data type. Example: price
        // typed decimal in the origin but varchar in the history table is excluded, so its value
        // is not copied.
        return dataStructProvider
                .getEntityDbTableStruct(historyTableName, null)
                .stream()
                .filter(item -> {
                    if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equals(item.getColumnName().toLowerCase())
                            || LZDC_SYS_VERSION.equals(item.getColumnName().toLowerCase())
                            || LZDC_SYS_END_TIME.equals(item.getColumnName().toLowerCase())) {
                        return true;
                    }
                    DBColumnDTO originColumn = originTableColumnMap.get(item.getColumnName().toLowerCase());
                    return originColumn != null && Objects.equals(originColumn.getDataType(), item.getDataType());
                })
                .map(item -> item.getColumnName().toLowerCase())
                .collect(Collectors.toList());
    }

    /**
     * @param lowerCaseColumns
     * @return 是否满足备份条件
     * @apiNote 备份数据条件：1-版本号字段与结束时间字段都存在，2-存在dbid字段
     */
    private boolean isMeetBackupCondition(List<String> lowerCaseColumns) {
        // The input must already be lower case. The callers build it with toLowerCase.
        return lowerCaseColumns.contains(LZDC_SYS_VERSION.toLowerCase())
                && lowerCaseColumns.contains(LZDC_SYS_END_TIME.toLowerCase())
                && lowerCaseColumns.contains(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).toLowerCase());
    }

    /**
     * @apiNote 转义拼接到SQL字符串中的值的单引号
     */
    private static String escapeSqlValue(Object value) {
        // Doubling each single quote keeps an inlined literal closed. For example, it's becomes
        // it''s. A null value becomes the text null.
        return String.valueOf(value).replace("'", "''");
    }

    private QueryCondition getPkQueryCondition(String dbType, Map<String, Object> data,
                                               List<String> masterPrimaryKeyList) {
        // Key values are matched to data keys ignoring case but stored under the key list's
        // spelling, and null values are skipped. Example: key list [dbid] and data {DBID: 5} give
        // the parameter map {dbid: 5}.
        Map<String, Object> param = new HashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            //匹配主键
            for (String pkField : masterPrimaryKeyList) {
                if (pkField.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) {
                    param.put(pkField, entry.getValue());
                }
            }
        }

        QueryCondition queryCondition = new QueryCondition();
        // The clause starts with the base delete flag equal to 0 and adds one key=#{key} term for
        // every listed key, so only live rows match.
        StringBuilder whereSql = new StringBuilder()
                .append(TypeConverter.getColumnSqlStr(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE),
                        dbType) + "=0 ");
        for (String pkField : masterPrimaryKeyList) {
            whereSql.append(AND_TAG +
                    TypeConverter.getColumnSqlStr(pkField, dbType) + "=" + PARAM_TAG_PRE + pkField + "} ");
        }
        queryCondition.setWhereSql(whereSql.toString());
        queryCondition.setParam(param);
        return queryCondition;
    }

    private int getNextVersion(DataStructProvider dataStructProvider, String historyTableName,
                               QueryCondition queryCondition) {
        //查询拉链表版本数量
        String selectCountSql = "select count(1) " +
                " from " + TypeConverter.getTableNameSqlStr(historyTableName,
                dataStructProvider.getDbType()) +
                " where " + queryCondition.getWhereSql();
        // Counts live rows for the key and adds 1, with null treated as 0. Once deleteData has
        // flagged every live row, the next backup of that key starts again at version 1.
        Integer count = dataStructProvider.execCountSql(selectCountSql, queryCondition.getParam());
        return count == null ? 1 : count + 1;
    }

    /**
     * @param originTableName
     * @return 拉链表名
     */
    private String getHistoryTableName(String originTableName) {
        // Appends the suffix and keeps the case. For example, orders becomes orders_history.
        return originTableName + HISTORY_TABLE_SUFFIX;
    }

    /**
     * @param tableName
     * @param columnName
     * @param option
     * @return 字段拉链表操作失败信息
     */
    private String getColumnLogMsg(String tableName, String option, String columnName) {
        // Arguments fill the pattern in the order table, operation, column.
        String format = "物理表【%s】的拉链表%s字段【%s】失败";
        return String.format(format, tableName, option, columnName);
    }

    /**
     * @param dataStructProvider
     * @param historyTableName
     * @param dbColumnDTO
     * @apiNote 校验拉链表结束时间
     */
    private void checkEndTimeColumn(DataStructProvider dataStructProvider,
                                    String historyTableName, DBColumnDTO dbColumnDTO) {
        // A null column means there is nothing to check. Only MySQL, by full type, and SQL Server,
        // by data type, are altered, to datetime(3) and datetime2.
        if (dbColumnDTO != null) {
            try {
                if ("mysql".equals(dataStructProvider.getDbType())
                        && !"datetime(3)".equalsIgnoreCase(dbColumnDTO.getFullColumnType())) {
                    dataStructProvider.alterColumn(historyTableName, 3, 0,
                            "datetime", true,
                            LZDC_SYS_END_TIME, false);
                } else if ("sqlserver".equals(dataStructProvider.getDbType())
                        && !"datetime2".equalsIgnoreCase(dbColumnDTO.getDataType())) {
                    dataStructProvider.alterColumn(historyTableName, 3, 0,
                            "datetime2", true,
                            LZDC_SYS_END_TIME, false);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 错误信息发送消息管理中心收集
     *
     * @param stackInfo
     * @param msg
     * @param platCode
     * @param tokenId
     */
    private void logErrorInfo(String stackInfo, String msg, String platCode, String tokenId) {
        // Builds an error-level log entry carrying the platform, token and the module code of the
        // current request.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        // Published asynchronously to DC.Standard.log, so the callers continue right after this
        // call.
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * @param dbType   数据库类型
     * @param dataType 通用数据类型
     * @param tokenId
     * @return 各数据库的字段类型
     */
    public String getDBColumnType(String dbType, String dataType, String platCode, String tokenId) {
        // Looks up the metadata type by generic name, then picks the column type for the database,
        // ignoring case. An unlisted database type returns an empty string.
        MetadataTypeVO metadataTypeVO = dataStandardClient.getMetadataTypeByDataTypeName(dataType, platCode, tokenId)
                .getObj();
        String dbColumnType = "";
        if (dbType.equalsIgnoreCase("mysql")) {
            dbColumnType = metadataTypeVO.getMysqlDbType();
        } else if (dbType.equalsIgnoreCase("sqlserver")) {
            dbColumnType = metadataTypeVO.getSqlDbType();
        } else if (dbType.equalsIgnoreCase("oracle")) {
            dbColumnType = metadataTypeVO.getOracleDbType();
        } else if (dbType.equalsIgnoreCase("postgresql")) {
            dbColumnType = metadataTypeVO.getPgsqlDbType();
        } else if (dbType.equalsIgnoreCase("dm")) {
            dbColumnType = metadataTypeVO.getDm8DbType();
        } else if (dbType.equalsIgnoreCase("kingbase")) {
            dbColumnType = metadataTypeVO.getKingBaseDbType();
        }
        return dbColumnType;
    }

    private TableStructInfoDTO getTableStructInfo(DataStructProvider dataStructProvider,
                                                  String tableName) {
        // Returns empty collections, not null, when the table has no columns. The maps are keyed
        // by lower-case name, while the field and key lists keep the original spelling.
        TableStructInfoDTO tableStructInfoDTO = new TableStructInfoDTO();
        Map<String, String> tableStruct = new HashMap<>();
        Map<String, Integer> tableIsNull = new HashMap<>();
        List<String> fieldList = new ArrayList<>();
        List<String> pkFields = new ArrayList<>();
        List<DBColumnDTO> tableStructDt = dataStructProvider.getEntityDbTableStruct(tableName, null);
        if (tableStructDt != null && tableStructDt.size() > 0) {
            tableStructDt.forEach(item -> {
                tableStruct.put(item.getColumnName().toLowerCase(), item.getDataType());
                tableIsNull.put(item.getColumnName().toLowerCase(), item.getIsNullAble());
                fieldList.add(item.getColumnName());
                // A column is added to the key list only when its isPrimaryKey equals
                // DCConst.TRUE.
                if (Objects.equals(item.getIsPrimaryKey(), DCConst.TRUE)) {
                    pkFields.add(item.getColumnName());
                }
            });
        }
        tableStructInfoDTO.setFieldList(fieldList);
        tableStructInfoDTO.setPkFields(pkFields);
        tableStructInfoDTO.setTableIsNull(tableIsNull);
        tableStructInfoDTO.setTableStruct(tableStruct);
        return tableStructInfoDTO;
    }

    /**
     * Pairs a where fragment that uses #{name} placeholders with the map that binds them, so the
     * key condition can be reused for the count, end-time update and delete statements.
     */
    private static class QueryCondition {
        private String whereSql;
        private Map<String, Object> param;

        public QueryCondition() {
        }

        public String getWhereSql() {
            return whereSql;
        }

        public void setWhereSql(String whereSql) {
            this.whereSql = whereSql;
        }

        public Map<String, Object> getParam() {
            return param;
        }

        public void setParam(Map<String, Object> param) {
            this.param = param;
        }
    }

    /**
     * 创建系统字段
     *
     * @param syncInfoItems
     * @param dataItemMap
     * @param fieldName
     * @param dataTypeName  类似Long
     * @return
     */
    private Boolean createSysField(List<MetadataEntityInfoItemPO> syncInfoItems,
                                   Map<String, MetadataEntityDataItemVO> dataItemMap,
                                   String fieldName, String dataTypeName) {
        final int defaultLength = 50;
        final int longLength = 20;
        final int intLength = 4;
        MetadataEntityInfoItemPO infoItem = null;
        boolean isExist = false;
        // infoItem is set to null just above, so this branch runs and isExist stays false.
        if (infoItem == null) {
            //创建数据项和信息项
            int dataLength = 1;
            // Length by type name: String 50, Long 20, Int 4, and 1 for anything else. Scale is 0.
            if (Objects.equals("String", dataTypeName)) {
                dataLength = defaultLength;
            } else if (Objects.equals("Long", dataTypeName)) {
                dataLength = longLength;
            } else if (Objects.equals("Int", dataTypeName)) {
                dataLength = intLength;
            }
            createInfoItemAndDataItem(syncInfoItems, dataItemMap, fieldName, DCConst.FALSE, dataTypeName,
                    dataLength, 0);
        } else {
            isExist = true;
        }
        return isExist;
    }

    /**
     * 构造数据项，信息项（一对多，<br/>
     * 联合构造）
     *
     * @param syncInfoItems
     * @param dataItemMap
     * @param itemName
     * @param isPrimaryKey  是否主键，0否，1是
     * @param dbDataTypeName
     * @param length
     * @param scale
     */
    public void createInfoItemAndDataItem(List<MetadataEntityInfoItemPO> syncInfoItems,
                                          Map<String, MetadataEntityDataItemVO> dataItemMap,
                                          String itemName, int isPrimaryKey,
                                          String dbDataTypeName, int length, int scale) {
        // Builds a data item and an info item linked by a freshly generated data item id. Both
        // have the same shapes that saveHistoryTable reads from metadata.
        MetadataEntityDataItemVO tempDataItem = new MetadataEntityDataItemVO();
        tempDataItem.setDataItemId(WorkerId.getNextId(Long.class));
        tempDataItem.setDataType(dbDataTypeName);
        tempDataItem.setDataLength(length);
        tempDataItem.setDataScale(scale);
        tempDataItem.setDataScale(scale);
        tempDataItem.setDataItemName(itemName);
        tempDataItem.setDataRule("");
        tempDataItem.setDataRuleDescription("");
        tempDataItem.setDataItemType("0");
        tempDataItem.setIsDelete(DCConst.FALSE);
        tempDataItem.setCreateTime(new Date());

        MetadataEntityInfoItemPO tempInfoItem = new MetadataEntityInfoItemPO();
        tempInfoItem.setInfoItemId(WorkerId.getNextId(Long.class));
        tempInfoItem.setDataItemName(itemName);
        tempInfoItem.setInfoItemType(0);
        tempInfoItem.setIsPrimaryKey(isPrimaryKey);
        tempInfoItem.setInfoItemOrder(1);
        tempInfoItem.setDataItemId(tempDataItem.getDataItemId());
        tempInfoItem.setInfoItemName(itemName);
        tempInfoItem.setCreateTime(new Date());
        tempInfoItem.setIsDelete(DCConst.FALSE);
        // Required is set to 1 only when isPrimaryKey equals DCConst.TRUE.
        tempInfoItem.setIsRequired(DCConst.TRUE.equals(isPrimaryKey) ? 1 : 0);
        tempInfoItem.setDescription("");
        tempInfoItem.setInfoItemStatus(DCConst.InfoItemStatus.VERIFY);
        tempInfoItem.setIsReference(DCConst.FALSE);

        // Appends to the caller's list and stores the data item under the lower-case name. An
        // earlier entry with the same name is replaced.
        syncInfoItems.add(tempInfoItem);
        dataItemMap.put(itemName.toLowerCase(), tempDataItem);
    }

    /**
     * 非入档库创建拉链表时，将字段与信息项相对应，并放入syncInfoItems
     * @param fileInfoFieldList
     * @param syncInfoItems
     * @param dataItemMap
     */
    private void getFieldAndSysFieldsForFileTable(List<ResAndDataFileFieldDTO> fileInfoFieldList,
                                                  List<MetadataEntityInfoItemPO> syncInfoItems,
                                                  Map<String, MetadataEntityDataItemVO> dataItemMap) {
        // Fields whose status equals FALSE are skipped. A field with a null status is kept.
        for (FileInfoFieldPO fieldPO : fileInfoFieldList) {
            if( DCConst.FALSE.equals(fieldPO.getFieldStatus())){
                continue;
            }
            MetadataEntityDataItemVO dataItemVO = new MetadataEntityDataItemVO();
            dataItemVO.setDataItemName(fieldPO.getFieldName());
            dataItemVO.setDataLength(fieldPO.getFieldLength());
            dataItemVO.setDataScale(fieldPO.getFieldScale());
            dataItemVO.setDataType(fieldPO.getFieldType());
            // The data item keeps only name, length, scale and type, with no id, and is stored
            // under the lower-case field name for the column loops.
            dataItemMap.put(fieldPO.getFieldName().toLowerCase(), dataItemVO);
            MetadataEntityInfoItemPO infoItemPO = new MetadataEntityInfoItemPO();
            // BeanUtils copies the properties whose names match. Then the info item name is set to
            // the field's CN name, and the data item name to the field name.
            BeanUtils.copyProperties(fieldPO, infoItemPO);
            infoItemPO.setInfoItemName(fieldPO.getFieldCnName());
            infoItemPO.setDataItemName(fieldPO.getFieldName());
            syncInfoItems.add(infoItemPO);
        }
    }
}
