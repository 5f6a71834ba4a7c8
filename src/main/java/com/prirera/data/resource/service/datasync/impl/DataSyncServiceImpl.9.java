package com.prirera.data.resource.service.datasync.impl;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.datasync.GetDataTableFilesDTO;
import com.prirera.data.resource.entity.dto.metadata.AddItemInfoParamDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateFieldDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskFieldsPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.datasync.DataSourceTableTreeVO;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.data.resource.service.datasync.impl.handle.AbstrcatDataSyncDatabase;
import com.prirera.data.resource.service.datasync.impl.handle.FieldTypeValidatorHandler;
import com.prirera.data.resource.service.datasync.impl.handle.MysqlDataSyncDatabaseHandler;
import com.prirera.data.resource.service.datasync.impl.handle.PgsqlDataSyncDataBaseHandler;
import com.prirera.data.resource.service.datasync.impl.handle.SqlServerDataSyncDataBaseHandler;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.data.resource.service.metadata.IResAndDataDirEntity;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.flink.entity.cdc.StructChangeMsg;
import com.prirera.flink.util.DatabaseHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.WorkerId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class DataSyncServiceImpl implements IDataSyncService {
    @Autowired
    IDataSyncDao iDataSyncDao;
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    BaseDaoImpl baseDao;
    @Autowired
    IMetadataField metadataField;
    @Autowired
    MysqlDataSyncDatabaseHandler mysqlDataSyncDatabaseHandler;
    @Autowired
    SqlServerDataSyncDataBaseHandler sqlServerDataSyncDataBaseHandler;
    @Autowired
    PgsqlDataSyncDataBaseHandler pgsqlDataSyncDataBaseHandler;
    @Autowired
    IResAndDataDirEntity iResAndDataDirEntity;


    /**
     * Fixed user and org ids passed when metadata items are created from a captured field
     * addition.
     */
    private static final Long DEFAULT_USERID = 1000000000L;
    private static final Long DEFAULT_ORGID = 1000000000L;

    /**
     * 更新表字段数据
     *
     * @param structChangeMsg
     * @param platCode
     */
    private void updateFieldStruct(StructChangeMsg structChangeMsg, String platCode) {
        // The mapping id identifies the task table row, and fields are looked up by source name
        // within it.
        DataSyncTaskFieldsPO syncTaskField = iDataSyncDao.selectDataSyncField(structChangeMsg.getSourceFieldName(), structChangeMsg.getMappingId());
        DataSyncTaskTablesPO dataSyncTaskTablesPO = iDataSyncDao.selectDataSyncTaskTableById(structChangeMsg.getMappingId());
        // Both types are written from the source full type, so the target column type follows the
        // source exactly. The field row must exist for this source name under the mapping; a null
        // result throws a NullPointerException at this line.
        syncTaskField.setSourceFieldType(structChangeMsg.getSourceFieldFullType());
        syncTaskField.setTargetFieldType(structChangeMsg.getSourceFieldFullType());
        //更新 目标字段类型、源字段类型
        iDataSyncDao.updateDataSyncTaskFieldById(syncTaskField);
        baseDao.updateSelective(syncTaskField);
        // The master metadata entity of the target directory in the DATA category. Its entityId is
        // needed to look up the metadata field below.
        MetadataEntityPO metadataEntityPO = iResAndDataDirEntity.selectIsMasterMetadataEntityByDirectoryId(dataSyncTaskTablesPO.getTargetTableDirectoryId(), DCConst.DataResourceCategory.DATA, platCode);
        //获取到元数据字段数据
        MetadataEntityInfoItemVO metadataEntityInfoItemVO = ((IInfoItem) ServiceUtil.getInfoItemManager(platCode, IInfoItem.class)).getMetadataEntityInfoItemById(syncTaskField.getTargetFieldId(), platCode, platCode, metadataEntityPO.getEntityId(), dataSyncTaskTablesPO.getTargetTableDirectoryId(), DCConst.DataResourceCategory.DATA).getObj();
        //构建更新对象
        UpdateFieldDTO updateFieldDTO = buildUpdateFieldDTO(structChangeMsg, syncTaskField, metadataEntityInfoItemVO, platCode);
        updateFieldDTO.setPlatCode(platCode);
        SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO = null;
        try {
            // Checked reflection exceptions are rethrown unchecked, so callers need no throws
            // clause.
            saveMetadataValueEntityFieldDTO = SaveMetadataValueEntityFieldDTO.class.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        List<MetadataItemDTO> items = new ArrayList<>();
        MetadataItemDTO metadataItemDTO = new MetadataItemDTO();
        metadataItemDTO.setDirectoryId(updateFieldDTO.getDirectoryId());
        metadataItemDTO.setElementDataLength(updateFieldDTO.getDataLength());
        metadataItemDTO.setElementCnName(updateFieldDTO.getDataItemCNName());
        metadataItemDTO.setElementName(updateFieldDTO.getDataItemName());
        metadataItemDTO.setIsRequired(updateFieldDTO.getIsRequired());
        metadataItemDTO.setIsPrimaryKey(updateFieldDTO.getIsPrimaryKey());
        metadataItemDTO.setDirectoryId(updateFieldDTO.getDirectoryId());
        metadataItemDTO.setElementDataType(updateFieldDTO.getDataType());
        metadataItemDTO.setElementId(updateFieldDTO.getInfoItemId());
        items.add(metadataItemDTO);
        saveMetadataValueEntityFieldDTO.setItems(items);
        saveMetadataValueEntityFieldDTO.setIsResources(DCConst.DataResourceCategory.DATA);
        //调用更新字段数据的方法
        metadataField.updateField(saveMetadataValueEntityFieldDTO, "0", platCode);
    }

    /**
     * 新增字段
     *
     * @param structChangeMsg
     * @param platCode
     */
    private void addFieldStruct(StructChangeMsg structChangeMsg, String platCode) {
        //先将源字段表名和元数据字段表名对一下
        MetadataEntityInfoItemPO entityInfoItemPO = getMetadataEntityInfoItemPO(structChangeMsg, platCode);
        //将参数写入到同步任务表字段表中
        saveSyncTaskFieldsMsg(structChangeMsg, entityInfoItemPO);
    }

    /**
     * 将源字段表的字段名和元数据字段名对应
     *
     * @param structChangeMsg
     * @param platCode
     * @return
     */
    private MetadataEntityInfoItemPO getMetadataEntityInfoItemPO(StructChangeMsg structChangeMsg, String
            platCode) {
        //获取同步任务表数据
        DataSyncTaskTablesPO dataSyncTaskTablesPO = iDataSyncDao.selectDataSyncTaskTableById(structChangeMsg.getMappingId());
        //根据数据集目录id和资源分类（数据）获取元数据实体
        MetadataEntityPO metadataEntityPO = iResAndDataDirEntity.selectIsMasterMetadataEntityByDirectoryId(dataSyncTaskTablesPO.getTargetTableDirectoryId(), DCConst.DataResourceCategory.DATA, platCode);
        // 获取源头表的数据库类型
        MetadataEntityVO entityVO = new MetadataEntityVO();
        // BeanUtils copies properties by matching name and type. The entityId and dataSourceId
        // read below come from this copy, so the entity must be non-null.
        BeanUtils.copyProperties(metadataEntityPO, entityVO);
        DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getPlaintextDataSourceById(entityVO.getDataSourceId(), platCode, "0").getObj();
        List<AddItemInfoParamDTO> param = new ArrayList<>();
        //构造元数据参数
        Map<String, Object> paramsMap = FieldTypeValidatorHandler.parseFieldType(structChangeMsg.getSourceFieldFullType());
        AddItemInfoParamDTO addItemInfoParamDTO = new AddItemInfoParamDTO();
        // The parsed values are cast, not converted, so parseFieldType must put an Integer or null
        // under "length" and "dataScale". Any other type throws a ClassCastException.
        addItemInfoParamDTO.setDataLength((Integer) paramsMap.get("length"));
        addItemInfoParamDTO.setIsRequired(DCConst.FALSE);
        addItemInfoParamDTO.setIsPrimaryKey(DCConst.FALSE);
        addItemInfoParamDTO.setInfoItemName(structChangeMsg.getSourceFieldName());
        addItemInfoParamDTO.setDataItemName(structChangeMsg.getSourceFieldName());
        addItemInfoParamDTO.setEntityId(entityVO != null ? entityVO.getEntityId() : null);
        addItemInfoParamDTO.setDataScale((Integer) paramsMap.get("dataScale"));
        String type = (String) paramsMap.get("type");
        //根据源头表的数据库类型解析字段类型
        if ("mysql".equals(dataSourceVO.getType())) {
            addItemInfoParamDTO.setDataType(DatabaseHelper.parseMysqlTypeToStandard(type));
        } else if ("sqlserver".equals(dataSourceVO.getType())) {
            addItemInfoParamDTO.setDataType(DatabaseHelper.parseSqlServerTypeToStandard(type));
        } else if ("postgresql".equals(dataSourceVO.getType())) {
            addItemInfoParamDTO.setDataType(DatabaseHelper.parsePostgreSqlTypeToStandard(type));
        }
        param.add(addItemInfoParamDTO);

        //保存并获取到元数据字段信息
        MetadataEntityInfoItemPO entityInfoItemPO = ((IInfoItem) ServiceUtil.getInfoItemManager(platCode, IInfoItem.class)).addMetadataEntityInfoItemsByDataSync(param, platCode, DEFAULT_USERID, DEFAULT_ORGID, "0", DCConst.DataResourceCategory.DATA).getObj();
        return entityInfoItemPO;
    }

    /**
     * 保存同步任务字段数据
     *
     * @param structChangeMsg
     * @param entityInfoItemPO
     */
    private void saveSyncTaskFieldsMsg(StructChangeMsg structChangeMsg, MetadataEntityInfoItemPO entityInfoItemPO) {
        DataSyncTaskFieldsPO dataSyncTaskFieldsPO = new DataSyncTaskFieldsPO();
        dataSyncTaskFieldsPO.setId(WorkerId.getNextId(Long.class));
        dataSyncTaskFieldsPO.setSourceFieldIsRequired(DCConst.FALSE);
        dataSyncTaskFieldsPO.setSourceFieldName(structChangeMsg.getSourceFieldName());
        dataSyncTaskFieldsPO.setSourceFieldType(structChangeMsg.getSourceFieldFullType());
        dataSyncTaskFieldsPO.setSourceIsPrimaryKey(DCConst.FALSE);
        // If the metadata add returned no item, the sync field row is still saved, with a null
        // target field id.
        dataSyncTaskFieldsPO.setTargetFieldId(entityInfoItemPO != null ? entityInfoItemPO.getInfoItemId() : null);
        dataSyncTaskFieldsPO.setTargetFieldType(structChangeMsg.getSourceFieldFullType());
        dataSyncTaskFieldsPO.setDataSyncTaskTableId(structChangeMsg.getMappingId());
        dataSyncTaskFieldsPO.setUpdateTime(new Date());
        dataSyncTaskFieldsPO.setCreateTime(new Date());
        dataSyncTaskFieldsPO.setIsDelete(DCConst.FALSE);
        Integer maxOrder = getTaskFieldMaxOrder(structChangeMsg.getMappingId());
        // The new field goes after the existing ones. For example, with 5 field rows under the
        // mapping, the order is 6. The count must not be null, because unboxing null here throws a
        // NullPointerException.
        dataSyncTaskFieldsPO.setOrder(maxOrder + 1);
        baseDao.save(dataSyncTaskFieldsPO);
    }

    /**
     * 获取排序值
     *
     * @param mappingId
     * @return
     */
    private Integer getTaskFieldMaxOrder(Long mappingId) {
        // Returns the number of field rows for the task table, not a stored maximum order. The
        // caller treats this count as the current highest order.
        return iDataSyncDao.countDataTaskFieldsByTaskTableId(mappingId);
    }


    /**
     * Shared by all instances and filled in init. Keys are the lower-case type strings compared
     * throughout this class, and one handler is registered per key.
     */
    private static final Map<String, AbstrcatDataSyncDatabase> DATASYNC_DATA_BASE_TREE_MAP = new ConcurrentHashMap<>();



    /**
     * 依据传递进来的id构建DataStructProvider
     * @param dataSourceId
     * @param dbName
     * @param schemaName
     * @param tokenId
     * @param platCode
     * @return
     */
    private DataStructProvider createProvider(Long dataSourceId, String dbName, String schemaName, String tokenId, String platCode) {
        //根据数据源id获取数据源详情
        DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getPlaintextDataSourceById(dataSourceId, platCode, tokenId).getObj();
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        if (dbName != null) {
            dataSourceDTO.setDbName(dbName);
        }
        // A schema override applies only to sqlserver and postgresql, matching the types that have
        // a schema level in the tree. A null dbName or schemaName keeps the data source's own
        // value.
        if (("sqlserver".equals(dataSourceVO.getType()) || "postgresql".equals(dataSourceVO.getType())) && schemaName != null) {
            dataSourceDTO.setDbSchema(schemaName);
        }
        return (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
    }

     /**
     * 从远程服务获取 DataStructProvider
     *
     * @param getDataTableFilesDTO
     * @param dbName
     * @param dbSchema
     * @param platCode
     * @return
     */
    private DataStructProvider getDataStructProvider(GetDataTableFilesDTO getDataTableFilesDTO, String dbName, String dbSchema, String platCode) {
        ResultEntity<DataSourceVO> dataSourceResult = dataStandardClient.getPlaintextDataSourceById(getDataTableFilesDTO.getDataSourceId(), platCode, "0");
        DataSourceVO dataSource = dataSourceResult.getObj();
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSource, dataSourceDTO);
        if (!StringUtils.isEmpty(dbName)) {
            dataSourceDTO.setDbName(dbName);
        }
        // Set unconditionally, so a null dbSchema clears any schema copied from the data source.
        dataSourceDTO.setDbSchema(dbSchema);
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        // This runs after the provider is built and without the emptiness check above, so a null
        // or empty dbName overrides the provider's current database name here even though the DTO
        // kept the data source's own name.
        dataStructProvider.currentDataSource.setDbName(dbName);
        return dataStructProvider;
    }

    /**
     * 构建已存在的树形结构
     *
     * @param dataSyncTaskTablesPOList
     * @param type
     * @param getDataTableFilesDTO
     * @return
     */
    private List<DataSourceTableTreeVO> buildExistTree(List<DataSyncTaskTablesPO> dataSyncTaskTablesPOList, String type, GetDataTableFilesDTO getDataTableFilesDTO) {
        // Collectors.groupingBy rejects null keys, so a task table with no source database name
        // throws a NullPointerException here. The same applies to a null schema in
        // buildSchemaTree. Grouping into a HashMap leaves the order of database nodes unspecified.
        Map<String, List<DataSyncTaskTablesPO>> mapDataBaseCache = dataSyncTaskTablesPOList.stream()
                .collect(Collectors.groupingBy(DataSyncTaskTablesPO::getSourceDatabaseName));
        return buildTree(mapDataBaseCache, type, getDataTableFilesDTO);
    }

    /**
     * 构建树形结构
     *
     * @param mapDataBaseCache
     * @param type
     * @param getDataTableFilesDTO
     * @return
     */
    private List<DataSourceTableTreeVO> buildTree(Map<String, List<DataSyncTaskTablesPO>> mapDataBaseCache, String type, GetDataTableFilesDTO getDataTableFilesDTO) {
        List<DataSourceTableTreeVO> dataSourceTableTreeVOList = new ArrayList<>();
        for (Map.Entry<String, List<DataSyncTaskTablesPO>> entry : mapDataBaseCache.entrySet()) {
            DataSourceTableTreeVO dataSourceTableTreeVO = new DataSourceTableTreeVO();
            dataSourceTableTreeVO.setDatabaseBaseType(type);
            // 设置目录类型为数据库目录
            dataSourceTableTreeVO.setDirectoryType(DCConst.DirectoryType.DATABASE);
            // 设置目录名为键，即数据库名
            dataSourceTableTreeVO.setDirectoryName(entry.getKey());
            // 设置表ID为键，与目录名相同
            dataSourceTableTreeVO.setTableId(entry.getKey());
            // 设置父ID为null，表示这是顶级目录
            dataSourceTableTreeVO.setParentId(null);
            // This changes the caller's DTO. buildTableTree reads the type back from it to choose
            // the id format, so it must be set before the child nodes are built.
            getDataTableFilesDTO.setType(type);
            // Only sqlserver and postgresql get a schema level between database and table. Every
            // other type, including an unknown one, puts tables directly under the database node.
            if (!"sqlserver".equals(type) && !"postgresql".equals(type)) {
                // 构建表树
                dataSourceTableTreeVO.setChildNodes(buildTableTree(entry.getValue(), entry.getKey(), getDataTableFilesDTO));
            } else {
                // 构建模式树
                dataSourceTableTreeVO.setChildNodes(buildSchemaTree(entry.getValue(), getDataTableFilesDTO, entry.getKey()));
            }
            dataSourceTableTreeVOList.add(dataSourceTableTreeVO);
        }
        return dataSourceTableTreeVOList;
    }

    /**
     * 构建模式树
     *
     * @param schemaDataTables
     * @param getDataTableFilesDTO
     * @param dataBaseName
     * @return
     */
    private List<DataSourceTableTreeVO> buildSchemaTree(List<DataSyncTaskTablesPO> schemaDataTables, GetDataTableFilesDTO getDataTableFilesDTO, String dataBaseName) {
        // 根据源数据库模式名分组
        Map<String, List<DataSyncTaskTablesPO>> schemaMapCache = schemaDataTables.stream()
                .collect(Collectors.groupingBy(DataSyncTaskTablesPO::getSourceDatabaseSchema));

        // 遍历分组，构建模式树
        return schemaMapCache.entrySet().stream().map(schemaEntry -> {
            DataSourceTableTreeVO schemaDataSourceTableTreeVO = new DataSourceTableTreeVO();

            // 设置源数据库模式名
            schemaDataSourceTableTreeVO.setSourceDatabaseSchema(schemaEntry.getKey());

            // 设置目录名（使用源数据库模式名）
            schemaDataSourceTableTreeVO.setDirectoryName(schemaEntry.getKey());

            // 设置目录类型（数据模式）
            schemaDataSourceTableTreeVO.setDirectoryType(DCConst.DirectoryType.DATASCHEMA);

            // 设置源表名（使用源数据库模式名）
            schemaDataSourceTableTreeVO.setSourceTableName(schemaEntry.getKey());

            // 设置父级ID（数据库名）
            schemaDataSourceTableTreeVO.setParentId(dataBaseName);

            // 设置表ID（数据库名+源数据库模式名）
            schemaDataSourceTableTreeVO.setTableId(dataBaseName + "." + schemaEntry.getKey());

            // 构建表树
            schemaDataSourceTableTreeVO.setChildNodes(buildTableTree(schemaEntry.getValue(), schemaEntry.getKey(), getDataTableFilesDTO));

            return schemaDataSourceTableTreeVO;
        }).collect(Collectors.toList());
    }

    /**
     * 构建表树
     *
     * @param tableDataTables
     * @param sourceDatabaseSchema
     * @param getDataTableFilesDTO
     * @return
     */
    private List<DataSourceTableTreeVO> buildTableTree(List<DataSyncTaskTablesPO> tableDataTables, String
            sourceDatabaseSchema, GetDataTableFilesDTO getDataTableFilesDTO) {
        // The ids chain parent to child. For database "sales", schema "dbo" and table "orders",
        // the schema node id is "sales.dbo", the table id is "dbo.orders" and its parentId is
        // "sales.dbo". Without a schema level, the table id is "sales.orders" with parentId
        // "sales".
        return tableDataTables.stream().map(dataSyncTaskTablesPO -> {
            DataSourceTableTreeVO dataSourceTableTreeVO = new DataSourceTableTreeVO();
            // 设置目录类型为数据表目录
            dataSourceTableTreeVO.setDirectoryType(DCConst.DirectoryType.DATATABLE);
            // 设置数据源ID
            dataSourceTableTreeVO.setDataSourceId(getDataTableFilesDTO.getDataSourceId());
            // 设置目录名为源表的数据库表名
            dataSourceTableTreeVO.setDirectoryName(dataSyncTaskTablesPO.getSourceTableName());
            // 设置源数据库模式号
            dataSourceTableTreeVO.setSourceDatabaseSchema(sourceDatabaseSchema);
            // 设置源数据库名
            dataSourceTableTreeVO.setSourceDatabaseName(dataSyncTaskTablesPO.getSourceDatabaseName());
            // 设置源表名
            dataSourceTableTreeVO.setSourceTableName(dataSyncTaskTablesPO.getSourceTableName());

            // 判断数据库类型，对不同类型的数据库进行特定处理
            if (!"sqlserver".equals(getDataTableFilesDTO.getType()) && !"postgresql".equals(getDataTableFilesDTO.getType())) {
                // 对非Sqlserver及PostgreSQL数据库，设置表ID
                dataSourceTableTreeVO.setTableId(dataSyncTaskTablesPO.getSourceDatabaseName() + "." + dataSyncTaskTablesPO.getSourceTableName());
                // 对非Sqlserver及PostgreSQL数据库，设置父ID为源数据库名
                dataSourceTableTreeVO.setParentId(dataSyncTaskTablesPO.getSourceDatabaseName());
                // 设置目标表源ID
                dataSourceTableTreeVO.setTargetTableId(dataSyncTaskTablesPO.getId());
            } else {
                // 对Sqlserver及PostgreSQL数据库，设置表ID
                dataSourceTableTreeVO.setTableId(dataSyncTaskTablesPO.getSourceDatabaseSchema() + "." + dataSyncTaskTablesPO.getSourceTableName());
                // 对Sqlserver及PostgreSQL数据库，设置父ID为源数据库名和源数据库模式号
                dataSourceTableTreeVO.setParentId(dataSyncTaskTablesPO.getSourceDatabaseName() + "." + dataSyncTaskTablesPO.getSourceDatabaseSchema());
                // 设置目标表源ID
                dataSourceTableTreeVO.setTargetTableId(dataSyncTaskTablesPO.getId());
            }
            // Each table triggers its own data source lookup and provider creation. If any step
            // throws, the error is logged and isTableDelete is left unset, but the node is still
            // returned.
            Integer result = 1;
            try {
                //判断表是否被删除
                DataStructProvider dataStructProvider = getDataStructProvider(getDataTableFilesDTO, dataSyncTaskTablesPO.getSourceDatabaseName(), dataSyncTaskTablesPO.getSourceDatabaseSchema(), getDataTableFilesDTO.getPlatCode());
                //检查表是否存在
                result = dataStructProvider.checkTableExists(dataSyncTaskTablesPO.getSourceTableName());
                // A count of zero or less from checkTableExists marks the table as deleted at the
                // source.
                dataSourceTableTreeVO.setIsTableDelete(result <= 0);
            } catch (Exception e) {
                LogHelper.error("检查表是否存在失败，具体错误信息：" + ExceptionUtil.getStackTraceMsg(e));
            }
            return dataSourceTableTreeVO;
        }).collect(Collectors.toList());
    }

    /**
     * 创建数据库结构的提供者实例
     * @param dataSourceDTO 数据源信息，包含数据库连接等信息
     * @return 返回一个DataStructProvider的实例，该实例用于获取数据库结构信息
     */
    public DataStructProvider getDataStructProvider(DataSourceDTO dataSourceDTO) {
        // 根据提供的数据源信息，获取对应的数据库结构提供者实例
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        // 返回实例
        return getDataBaseProviderRet.getObj();
    }


    /**
     * 根据父节点ID和类型获取目录中的最大序号。
     *
     * @param parentId 父节点ID，用于查询目录信息。
     * @param type     目录类型，指定需要查询的目录的类型。
     * @return 返回查询到的最大序号加一，如果没有查询到则返回1，如果达到最大值则返回Integer.MAX_VALUE。
     */
    private Integer getMaxOrder(Long parentId, Integer type) {
        // 创建一个查询参数Map，用于传入父节点ID和目录类型
        Map<String, Object> map = new HashMap<>(2);
        map.put("parentId", parentId);
        map.put("type", type);

        // 调用数据操作Dao来获取指定目录的最大序号
        Integer maxOrder = iDataSyncDao.getDataSyncDirectoryMaxOrder(map);

        // 检查序号是否为null或达到最大值
        if (maxOrder == null) {
            return 1;
        }

        // Saturates instead of adding one, because Integer.MAX_VALUE + 1 wraps to
        // Integer.MIN_VALUE. For example, null gives 1, 7 gives 8, and Integer.MAX_VALUE stays
        // Integer.MAX_VALUE on every call.
        if (maxOrder.equals(Integer.MAX_VALUE)) {
            return Integer.MAX_VALUE;
        }

        // 序号加一后返回
        maxOrder = maxOrder + 1;
        return maxOrder;
    }


    /**
     * 初始化方法，用于初始化DataSync数据库树映射。
     * 该方法在Bean初始化之后自动调用。
     *
     * @PostConstruct 注解表示该方法在依赖注入完成后自动执行。
     */
    @PostConstruct
    public void init() {
        // The handlers are injected before a @PostConstruct method runs, so none of these values
        // is null at this point. Because the map is static, another initialisation overwrites the
        // same three keys.
        DATASYNC_DATA_BASE_TREE_MAP.put("mysql", mysqlDataSyncDatabaseHandler);
        DATASYNC_DATA_BASE_TREE_MAP.put("sqlserver", sqlServerDataSyncDataBaseHandler);
        DATASYNC_DATA_BASE_TREE_MAP.put("postgresql", pgsqlDataSyncDataBaseHandler);
    }

    /**
     * 获取数据同步数据库树形图。
     *
     * 本方法返回一个不可修改的数据同步数据库树形图，用于存储和管理数据同步相关的数据库信息。
     * 由于使用了Collections.unmodifiableMap，该树形图的内容在外部不能被修改。
     *
     * @return Map<String, AbstrcatDataSyncDatabase> 返回一个不可修改的数据同步数据库树形图，键为字符串类型，值为AbstrcatDataSyncDatabase类型。
     */
    public Map<String, AbstrcatDataSyncDatabase> getDatasyncDataBaseTreeMap() {
        // This is a read-only view backed by the live map, not a copy, so later puts into
        // DATASYNC_DATA_BASE_TREE_MAP are visible through it.
        return Collections.unmodifiableMap(DATASYNC_DATA_BASE_TREE_MAP);
    }

}
