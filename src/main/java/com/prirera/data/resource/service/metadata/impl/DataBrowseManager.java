/*
 * Answers data-browse and file-browse requests over relational tables, and keeps file documents in
 * step with the structured state of the data record that owns them. A browse request goes from
 * directory to master entity to data source to a DataStructProvider, then builds a SELECT from
 * configured items that match real table columns, appends the where text produced by IQuery, runs
 * it, reworks each row (value types, tags, structured state, code-value ranges) and counts the
 * total with the same filters. File writes go through ResFileHelper, then recompute the owning
 * record's structured state from every file that shares its dbid and save it through
 * IResDataService. Most lookups are routed by the store code from getDefaultCode(), so one
 * concrete subclass serves each store such as "Collection" or "Manage".
 */
package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.prirera.core.client.MessageClient;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.dto.message.MessageEntity;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.res.ResFileDTO;
import com.prirera.data.center.entity.dto.resdata.ResDataDTO;
import com.prirera.data.center.entity.dto.resource.file.GetFileDataDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DataBrowseQueryDTO;
import com.prirera.data.center.entity.dto.resource.metadata.FileDataQueryDTO;
import com.prirera.data.center.entity.dto.standard.metadata.GetSysElementValueDTO;
import com.prirera.data.center.entity.dto.standard.tag.GetTagDataViewDataIdsQueyDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.po.resource.resfile.DcPlanPO;
import com.prirera.data.center.entity.vo.PageQueryResult;
import com.prirera.data.center.entity.vo.fieldrelationpage.SystemFieldRelationPageConfigVO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.GetSysElementValueVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.tag.TagDataViewVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileTableDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.metadata.IDataBrowse;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.resdata.IResDataService;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.databasestruct.TypeConverter;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.esfiledata.ElasticsearchDataHelp;
import com.prirera.dcbase.log.CommonLogHelper;
import com.prirera.dcbase.resdata.ResDataHelper;
import com.prirera.dcbase.resdata.ResDataPO;
import com.prirera.dcbase.resfile.ResFileDocument;
import com.prirera.dcbase.resfile.ResFileHelper;
import com.prirera.dcbase.sysfield.BaseFieldConfig;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.WorkerId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Holds no per-request state: every browse method builds its own SQL builder, column-info list and
 * provider, so calls only share the injected clients and the static mapper. The store a call works
 * against is picked through getDefaultCode() rather than fixed here.
 */
public abstract class DataBrowseManager implements IDataBrowse, IManage {

    /**
     * Keys of the per-column info maps collected in columnInfoList; the SQL builders write them,
     * and the row post-processing, the string-type check and handleSystemConfig read them back by
     * these exact keys.
     */
    private static final String  DATA_ITEM_NAME      = "dataItemName";
    private static final String  DATA_TYPE           = "dataType";
    /**
     * Key added to result rows for the joined tag names, and also the field name that
     * judgeIsTagQuery looks for in a filter.
     */
    private static final String  TAG_NAMES_STR       = "tagNames";
    /**
     * Name of the extra column that processRegularDataBrowseQuery adds to each regular-library row
     * and to columnInfoList, holding that row's structured state.
     */
    private static final String  STRUCTURED_STATE = "structured_state";
    private static final String    CHAPTER_INDEX_NAME = "dc_chapter";
    private static final String    OUT_LINE_INDEX_NAME = "dc_outline";
    /**
     * Elasticsearch index that getRecommendedFileData searches for recommended plans.
     */
    private static final String    PLAN_INDEX_NAME = "dc_plan";
    /**
     * One mapper shared by all calls; getRecommendedFileData switches it to snake_case naming
     * before parsing search hits, so DcPlanPO properties are read from snake_case JSON keys.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Compared with the GUID mode in getWhereSqlByStructuredStates to decide whether dbid values
     * in the generated IN list are quoted as strings or written as bare numbers.
     */
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;
    @Autowired
    private IQuery  query;
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    IDataSyncDao iDataSyncDao;
    @Resource
    private BaseFieldConfig baseFieldConfig;
    @Autowired
    private MessageClient messageClient;
    @Autowired
    private IResDataService resDataService;

    /**
     * Only the last call supplies the return value: the logged selectTwo result (made only when
     * this store is "Manage") and the Collection manager's selectInfo call run first for their
     * effects, and then selectOne of this store's DAO is returned.
     */
    @Override
    public Object selectOne(int directoryId) {
        if ("Manage".equals(getDefaultCode())) {
            LogHelper.info("经判断, 是管理库, 调用一下采集库Dao的selectTwo, 从数据库直接查询>>>>>>>");
            LogHelper.info("" + ((com.prirera.data.resource.dao.metadata.IMetadataDao) ServiceUtil.getMetadataDao("Collection", com.prirera.data.resource.dao.metadata.IMetadataDao.class)).selectTwo(directoryId));
        }
        LogHelper.info("调用采集库Service 的 selectInfo, 获取一系列业务信息>>>>>>>");
        ((IDataBrowse) ServiceUtil.getDataBrowseManager("Collection", IDataBrowse.class)).selectInfo(directoryId);
        return ((IMetadataDao) ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class)).selectOne(directoryId);
    }

    /**
     * Shortcut for the full overload with the DATA resource category and selectAll false, so the
     * sync-status and delete columns are hidden unless the directory type allows them.
     */
    @Override
    public ResultEntity<Map<String, Object>> getDataBrowseByDirectoryId(DataBrowseQueryDTO dataBrowseQueryDTO, boolean withAsCnName, String tokenId, String platCode) {
        return getDataBrowseByDirectoryId(dataBrowseQueryDTO, withAsCnName, tokenId, DCConst.DataResourceCategory.DATA, platCode, false);
    }

    /**
     * Checks each prerequisite in turn and returns a distinct StatusCodeEnum error at the first
     * that fails: master entity, directory, data source, then a non-empty list of entity info
     * items. It then narrows the items by listSource, resolves their data items, builds the
     * provider, and for COPY_TABLE directories that have a sync target config rebuilds the
     * provider against the target database. All of this is handed to executeDataBrowseQuery, which
     * does the querying.
     */
    @Override
    public ResultEntity<Map<String, Object>> getDataBrowseByDirectoryId(DataBrowseQueryDTO dataBrowseQueryDTO, boolean withAsCnName, String tokenId, Integer dataCategory, String platCode, Boolean selectAll) {

        //获取实体对象
        Long directoryId = dataBrowseQueryDTO.getDirectoryId();
        //get entity by directoryId
        ResAndDataEntityDTO entity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataCategory, getDefaultCode(), tokenId);

        if (entity == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_DATA_RESOURCE_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_DIRECTORY_DATA_RESOURCE_NO_EXISTS.getMessage(), null);
        }

        ResAndDataDirectoryDTO directory = MetadataManager.selectDirectoryByDirectoryId(directoryId, getDefaultCode(), dataCategory);
        if (directory == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_MANAGE_DIRECTORY_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_MANAGE_DIRECTORY_NO_EXISTS.getMessage(), null);
        }
        //获取数据源信息
        DataSourceVO dataSourceVO = null;
        // A directory without a data source id falls through to the same "no database configured"
        // error as an id that resolves to nothing.
        if (directory.getDataSourceId() != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(directory.getDataSourceId(), getDefaultCode(), tokenId).getObj();
        }

        if (dataSourceVO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_CONFIG_DB_NO_DATA.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_CONFIG_DB_NO_DATA.getMessage(), null);
        }

        //获取实体数据项信息
        List<MetadataEntityInfoItemPO> infoItems = ((IInfoItem) ServiceUtil.getInfoItemManager(getDefaultCode(), IInfoItem.class)).getEntityInfoItemsByEntityId(entity.getEntityId(), getDefaultCode(), dataCategory, tokenId);
        // The error code only tells which store the empty entity came from: Collection gets its
        // own code, and every other store shares the Manage code.
        if (CollectionUtils.isEmpty(infoItems)) {
            if ("Collection".equals(getDefaultCode())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ENTITY_INVALID_COLLECTION.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_ENTITY_INVALID_COLLECTION.getMessage(), null);
            }
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ENTITY_INVALID_MANAGE.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_ENTITY_INVALID_MANAGE.getMessage(), null);
        }

        // Stays null when listSource is neither FALSE nor TRUE; then every info item is kept and
        // handleSystemConfig falls back to the default system field names. In the two branches
        // only items whose flag equals FALSE are dropped, so a null showInBrowse or showInEdit
        // keeps the item.
        List<SystemFieldRelationPageConfigVO> fieldRelationPageConfig = null;
        //根据提交的参数 数据浏览显示什么字段
        if (DCConst.FALSE.equals(dataBrowseQueryDTO.getListSource())) {
            // 去除黑名单
            infoItems = infoItems.stream().filter(f -> !DCConst.FALSE.equals(f.getShowInBrowse())).collect(Collectors.toList());
            fieldRelationPageConfig = getFieldRelationPageConfig(dataBrowseQueryDTO, tokenId, platCode);
        } else if (DCConst.TRUE.equals(dataBrowseQueryDTO.getListSource())) {
            // 去除黑名单
            infoItems = infoItems.stream().filter(f -> !DCConst.FALSE.equals(f.getShowInEdit())).collect(Collectors.toList());
            fieldRelationPageConfig = getFieldRelationPageConfig(dataBrowseQueryDTO, tokenId, platCode);
        }

        //获取数据项信息
        List<MetadataEntityDataItemVO> dataItems = dataStandardClient.getMetadataEntityDataItemByIds(infoItems.stream().map(MetadataEntityInfoItemPO::getDataItemId).filter(Objects::nonNull).collect(Collectors.toList()), getDefaultCode(), tokenId).getObj();
        //获取数据项Map,实体数据项标识为key
        Map<Long, MetadataEntityDataItemVO> dataItemMap = Optional.ofNullable(dataItems).orElse(new ArrayList<MetadataEntityDataItemVO>()).stream().filter(Objects::nonNull).collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId, Function.identity(), (k1, k2) -> k2));

        // The map built above is keyed by dataItemId; a null client result gives an empty map, and
        // when two data items share an id the later one wins. The VO is copied into a DTO so that
        // the copy-table branch can change its db name and schema.
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        //create data structure provider (DataStructProvider)
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        // A provider result code other than 0 is a failure and is passed back to the caller with
        // its own message.
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        // Stays null unless the directory is a copy table with a sync target config; it is passed
        // down to the query as is.
        DataSyncTaskTablesPO dataSyncTaskTablesPO = null;
        //存在entity 并且directoryType为拷贝库, 且存在同步目标表配置则重新构建dataStructProvider
        if (!ObjectUtils.isEmpty(entity) && DCConst.MetadataDirectoryType.COPY_TABLE.equals(directory.getDirectoryType())) {
            //查同步目标表配置表信息
            dataSyncTaskTablesPO = iDataSyncDao.selectOneByTargetTableDirectoryId(entity.getDirectoryId());
            // Only with a sync target config is the provider rebuilt: db name from the target
            // database, schema from the entity. Without one, the provider built from the
            // directory's data source is kept.
            if (!ObjectUtils.isEmpty(dataSyncTaskTablesPO)) {
                dataSourceDTO.setDbName(dataSyncTaskTablesPO.getTargetDatabaseName());
                dataSourceDTO.setDbSchema(entity.getDataSchemaName());
                getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
                }
                dataStructProvider = getDataBaseProviderRet.getObj();
            }
        }
        //执行查询,返回结果集
        return executeDataBrowseQuery(dataBrowseQueryDTO, entity, dataSourceDTO, infoItems, dataItemMap, withAsCnName, directory.getDirectoryType(), dataStructProvider, tokenId, dataSyncTaskTablesPO, dataCategory, platCode, selectAll,fieldRelationPageConfig);

    }

    /**
     * Requests the page config for the single type equal to listSource and returns that type's
     * list, or null when the map or the entry is missing, which handleSystemConfig treats as no
     * config.
     */
    private List<SystemFieldRelationPageConfigVO> getFieldRelationPageConfig(DataBrowseQueryDTO dataBrowseQueryDTO, String tokenId, String platCode) {
        List<Integer> types =  new ArrayList<>();
        types.add(dataBrowseQueryDTO.getListSource());
        Map<Integer, List<SystemFieldRelationPageConfigVO>> fieldRelationPageConfigMap = dataStandardClient.getFieldRelationPageConfig(types, platCode, tokenId).getObj();
        if(fieldRelationPageConfigMap != null && fieldRelationPageConfigMap.get(dataBrowseQueryDTO.getListSource()) != null){
            return fieldRelationPageConfigMap.get(dataBrowseQueryDTO.getListSource());
        }
        return null;
    }

    /**
     * The order matters: the table structure is read first because both the SELECT builder and the
     * delete filter depend on its columns. Building the SELECT fills columnInfoList, which the
     * string-type check and row post-processing then need. The delete filter is added to the
     * caller's query DTO itself, so later count queries see it too. Rows are reworked before the
     * structured-state step, and the total is counted with the same filters as the page.
     */
    protected ResultEntity<Map<String, Object>> executeDataBrowseQuery(DataBrowseQueryDTO dataBrowseQueryDTO, ResAndDataEntityDTO entity, DataSourceDTO dataSourceDTO, List<MetadataEntityInfoItemPO> infoItems, Map<Long, MetadataEntityDataItemVO> dataItemMap, boolean withAsCnName, Integer directoryType, DataStructProvider dataStructProvider, String tokenId, DataSyncTaskTablesPO dataSyncTaskTablesPO, Integer dataCategory, String platCode, Boolean selectAll,List<SystemFieldRelationPageConfigVO> fieldRelationPageConfig) {

        //判断物理表是否存在,不存在则返回,存在则进行下一步
        if (!StringUtils.isEmpty(entity.getEntityTableName()) && dataStructProvider.isExistsTable(entity.getEntityTableName(), directoryType)) {
            String dbName = dataSourceDTO.getType().equalsIgnoreCase("dm") ? dataSourceDTO.getDbSchema() : dataSourceDTO.getDbName();
            //获取表结构
            List<DBColumnDTO> tableStructDt = dataStructProvider.getEntityDbTableStruct(entity.getEntityTableName(), null);
            //判断表结构字段是否为空,为空则返回,不为空则进行下一步
            if (tableStructDt == null || tableStructDt.size() == 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TABLE_NO_EXISTS_FIELD.getCode(), StatusCodeEnum.DATA_RESOURCE_TABLE_NO_EXISTS_FIELD.getMessage(), null);
            }

            // Filled by buildDataBrowseSql with one map per selected column; the regular path
            // appends structured_state to it, and handleSystemConfig adds isShow to every entry.
            List<Map<String, Object>> columnInfoList = new ArrayList<>();
            //生成前端显示字段
            StringBuilder sbSqlSelect = new StringBuilder();
            buildDataBrowseSql(entity, infoItems, dataItemMap, sbSqlSelect, withAsCnName, tableStructDt, columnInfoList, directoryType, dataSourceDTO.getType(), tokenId, selectAll);

            // Only postgresql and kingbase (any letter case) set the escape flag that IQuery uses
            // when it builds the where text; getDataBrowseCount applies the same rule.
            boolean isEscapeStr = false;
            if (dataSourceDTO.getType().equalsIgnoreCase("postgresql") || dataSourceDTO.getType().equalsIgnoreCase("kingbase")) {
                isEscapeStr = true;
            }

            //逻辑删除
            setDeleteFilterModel(tableStructDt, dataBrowseQueryDTO);

            //其它非常情况，处理成string类型查询
            checkOtherTypeHandAsString(dataBrowseQueryDTO, columnInfoList);
            //规整库中, 存在根据规整状态查询需求, 另外处理
            String appendWhereSql = null;
            // The structured-state condition is built only for regular-library requests with a
            // non-blank searchState; it may be null (no restriction), " 1=0" (no rows) or an IN /
            // NOT IN list of dbids.
            if (Objects.equals(dataBrowseQueryDTO.getIsRegular(), DCConst.TRUE) && StringUtils.hasText(dataBrowseQueryDTO.getSearchState())) {
                appendWhereSql = getWhereSqlByStructuredStates(dataBrowseQueryDTO, entity);
            }
            //通用查询条件
            ResultEntity<String> sql = query.getWhereSqlStr(dataBrowseQueryDTO, dataSourceDTO.getType(), false, isEscapeStr);
            // When getWhereSqlStr returns code 0, the SQL is put together as SELECT cols FROM
            // table, then " where 1=1 and ", then the structured-state condition with " and ",
            // then the IQuery text as returned. For example: SELECT a,b FROM t where 1=1 and
            // lzdc_sys_dbid in (5,7) and <IQuery text>.
            if (sql.getCode().intValue() == 0) {
                // setDeleteFilterModel creates a filter model for any table with a delete column,
                // so for such tables this prefix is always written.
                if (dataBrowseQueryDTO.getFilterModel() != null) {
                    sbSqlSelect.append(" where 1=1 and ");
                }
                if (StringUtils.hasText(appendWhereSql)) {
                    sbSqlSelect.append(appendWhereSql + " and ");
                }
                sbSqlSelect.append(sql.getObj());
                // A null result from the provider is treated as an empty page, so post-processing
                // and counting still run and total can be non-zero.
                List<Map> list = dataStructProvider.execRawCommonQuery(sbSqlSelect.toString());
                if (list == null) {
                    list = new ArrayList<>();
                }

                //dataCategory为1时需要查询数据相关的标签
                if (dataCategory == 1) {
                    // Tags are looked up only for data category 1, by the distinct dbids of the
                    // rows on this page; each row is expected to carry lzdc_sys_dbid because
                    // toString is called on every value.
                    List<String> sysDbIds = list.stream().map(map -> map.get("lzdc_sys_dbid")).map(Object::toString).distinct().collect(Collectors.toList());
                    GetTagDataViewDataIdsQueyDTO queryDTO = new GetTagDataViewDataIdsQueyDTO();
                    queryDTO.setDataIdList(sysDbIds);
                    List<TagDataViewVO> tagDataViewVOList = getTagDataView(queryDTO, platCode, tokenId);
                    list = handQueryResult(list, columnInfoList, dataSourceDTO.getType(), tagDataViewVOList);
                } else {
                    list = handQueryResult(list, columnInfoList, dataSourceDTO.getType());

                }

                // The regular branch passes the structured-state condition with a leading " and "
                // so that the total obeys the same dbid restriction as the page; the plain branch
                // counts with the IQuery filters only.
                Integer count = 0;
                if (Objects.equals(dataBrowseQueryDTO.getIsRegular(), DCConst.TRUE)) {
                    // Runs after handQueryResult, so the rows it matches have already had Long
                    // values turned into strings and dates formatted.
                    list = processRegularDataBrowseQuery(dataBrowseQueryDTO, list, entity, columnInfoList);
                    count = getDataBrowseCount(dataBrowseQueryDTO, entity.getEntityTableName(), dataStructProvider, dataSourceDTO.getType(), StringUtils.isEmpty(appendWhereSql) ? null : " and " + appendWhereSql);
                } else {
                    //查询条数
                    count = getDataBrowseCount(dataBrowseQueryDTO, entity.getEntityTableName(), dataStructProvider, dataSourceDTO.getType(), null);
                }

                //dataRange值域处理
                handleDataRangeData(dataBrowseQueryDTO, entity, infoItems, tokenId, platCode, list);

                // Each row is serialized with fastjson and parsed back as a Map, so the response
                // holds the JSON form of every value rather than the driver's row objects.
                Map<String, Object> map = new HashMap<>();
                map.put("dataList", JSON.parseArray(JSON.toJSONString(list), Map.class));
                map.put("total", count);
                // Adds columnInfoList and the system-field name map under their own keys, so this
                // must run after the regular step has appended the structured_state column.
                handleSystemConfig(fieldRelationPageConfig, columnInfoList, map);
                return ResultEntity.successMessage(map);
            } else {
                return ResultEntity.errorMessage(sql.getCode(), sql.getMsg());
            }
        } else {
            // Reached both when the entity has no table name and when the provider reports that
            // the table does not exist.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_TABLE_NO_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_PHYSICAL_TABLE_NO_EXIST.getMessage(), null);
        }
    }

    /**
     * Every column first gets isShow TRUE. With a non-empty page config, the default system-field
     * name map is replaced by a new map holding only the configured fields whose isShow is TRUE,
     * using the alias when present and otherwise the Chinese name. Each config entry also sets
     * isShow on the first column whose name matches it, ignoring case. Example: an entry for field
     * x with isShow FALSE marks column x hidden, and x is left out of sysFieldCnName.
     */
    private void handleSystemConfig(List<SystemFieldRelationPageConfigVO> fieldRelationPageConfig, List<Map<String, Object>> columnInfoList, Map<String, Object> map) {
        for (Map<String, Object> stringObjectMap : columnInfoList) {
            stringObjectMap.put("isShow",DCConst.TRUE);
        }
        Map<String, String> sysFieldCnNameMap = SysFieldHelper.getSysFieldCnNameMap();
        if(!CollectionUtils.isEmpty(fieldRelationPageConfig)){
            sysFieldCnNameMap = new HashMap<>();
            for (SystemFieldRelationPageConfigVO systemFieldRelationPageConfigVO : fieldRelationPageConfig) {
                for (Map<String, Object> stringObjectMap : columnInfoList) {
                    // Every column-info map must have a non-null dataItemName here, since toString
                    // is called on it for each config entry.
                    if(stringObjectMap.get(DATA_ITEM_NAME).toString().equalsIgnoreCase(systemFieldRelationPageConfigVO.getFieldName())){
                        stringObjectMap.put("isShow",systemFieldRelationPageConfigVO.getIsShow());
                        break;
                    }
                }
                if(DCConst.TRUE.equals(systemFieldRelationPageConfigVO.getIsShow())){
                    String aliasName = StringUtils.isEmpty(systemFieldRelationPageConfigVO.getFieldNameAlias())?systemFieldRelationPageConfigVO.getFieldNameCn():systemFieldRelationPageConfigVO.getFieldNameAlias();
                    sysFieldCnNameMap.put(systemFieldRelationPageConfigVO.getFieldName(), aliasName);
                }
            }
        }
        map.put("columnInfoList", columnInfoList);
        map.put("sysFieldCnName", sysFieldCnNameMap);
    }

    /**
     * Runs only when isHandleDataRange is TRUE. For each row and each info item that has a data
     * range and a non-null value in the row, getDataRangeShow returns a list of level lists. Each
     * inner list is joined with no separator and the results are joined with the code table's
     * split symbol; for example [["A","B"],["C"]] with "," gives "AB,C". A result with no text
     * leaves the original value.
     */
    private void handleDataRangeData(DataBrowseQueryDTO dataBrowseQueryDTO, ResAndDataEntityDTO entity, List<MetadataEntityInfoItemPO> infoItems, String tokenId, String platCode, List<Map> list) {
        try {
            if (DCConst.TRUE.equals(dataBrowseQueryDTO.getIsHandleDataRange())) {
                for (Map rowData : list) {
                    Map newData = new HashMap<>();
                    for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : infoItems) {
                        if (metadataEntityInfoItemPO.getDataRange() != null && rowData.get(metadataEntityInfoItemPO.getDataItemName()) != null) {
                            // The manual-collection manager is looked up by platCode, not by
                            // getDefaultCode(), and gets the whole row together with all info
                            // items.
                            List<List<String>> codeValues = ((IManuelCollection) ServiceUtil.getManuelCollectionManager(platCode, IManuelCollection.class)).getDataRangeShow(platCode, tokenId, rowData, entity.getEntityName(), null, null, infoItems, metadataEntityInfoItemPO, false, DCConst.TRUE);
                            String dataRangStr = null;
                            if (!CollectionUtils.isEmpty(codeValues)) {
                                List<String> sameLevelCodeVal = new ArrayList<>();
                                for (List<String> multipleLevelCodeVal : codeValues) {
                                    if (!CollectionUtils.isEmpty(multipleLevelCodeVal)) {
                                        String multipleLevelStr = String.join("", multipleLevelCodeVal);
                                        sameLevelCodeVal.add(multipleLevelStr);
                                    }
                                }
                                if (!CollectionUtils.isEmpty(sameLevelCodeVal)) {
                                    // The code table is fetched again for each row and item that
                                    // produced level values, because only it supplies the split
                                    // symbol.
                                    MetadataCommonCodeVO codeTable = dataStandardClient.getMetadataCommonCodeById(metadataEntityInfoItemPO.getDataRange(), platCode, tokenId).getObj();
                                    dataRangStr = String.join(codeTable.getDataRangeSplitSymbol(), sameLevelCodeVal);
                                }
                            }
                            if (StringUtils.hasText(dataRangStr)) {
                                newData.put(metadataEntityInfoItemPO.getDataItemName(), dataRangStr);
                            }
                        }
                    }
                    // New values are collected per row and merged after all items are done, so
                    // getDataRangeShow for later items still sees the row's original values.
                    if(!newData.isEmpty()){
                        for (Object o : newData.keySet()) {
                            rowData.put(o, newData.get(o));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the work for all remaining rows; rows already handled keep their
            // replaced values and the browse itself still succeeds.
            LogHelper.error("处理值域数据失败,具体原因:" + e.getMessage());
        }
    }

    /**
     * Takes the distinct dbids of the current page together with the parsed search states, loads
     * the matching resdata records of the entity's table, and lets handRegularResults tag or drop
     * rows. It then registers structured_state as a String column so the front end can show it.
     */
    private List<Map>  processRegularDataBrowseQuery(DataBrowseQueryDTO dataBrowseQueryDTO, List<Map> list, ResAndDataEntityDTO entity, List<Map<String, Object>> columnInfoList) {
        //构建dataId集合
        List<String> dataIdList = list.stream().map(map -> map.get("lzdc_sys_dbid")).map(Object::toString).distinct().collect(Collectors.toList());
        List<Integer> structuredStates = parseSearchState(dataBrowseQueryDTO.getSearchState());
        ResDataDTO resDataDTO = new ResDataDTO();
        resDataDTO.setDataIdList(dataIdList);
        resDataDTO.setStructuredStateList(structuredStates);
        resDataDTO.setEntityId(entity.getEntityId());
        //查询
        List<ResDataPO> resDataCondition = ResDataHelper.getResDataCondition(resDataDTO, entity.getEntityTableName());
        //装配结果集
        List<Map> result = handRegularResults(list, resDataCondition, structuredStates);
        //装配列元信息结果集
        Map<String, Object> params = new HashMap<>();
        params.put(DATA_ITEM_NAME, STRUCTURED_STATE);
        params.put(DATA_TYPE,"String");
        params.put("infoItemName", STRUCTURED_STATE);
        columnInfoList.add(params);
        return result;
    }

    /**
     * Blank input gives an empty list, which means no state filter; otherwise the text is split on
     * commas and parsed, so "1,3" gives [1, 3], while a value with spaces or letters makes
     * Integer.parseInt throw NumberFormatException.
     */
    private List<Integer> parseSearchState(String searchState) {
        if (StringUtils.isEmpty(searchState)) {
            return Collections.emptyList();
        }
        return Arrays.stream(searchState.split(",")).map(Integer::parseInt).collect(Collectors.toList());
    }

    /**
     * Relation records are indexed by dataId, the later record winning on duplicates, and matched
     * with each row's dbid value. With no state filter every row is kept and gets its recorded
     * state, or UNSTRUCTURED when no record exists.
     */
    private List<Map> handRegularResults(List<Map> list, List<ResDataPO> resDataPOList, List<Integer> structuredStates) {
        List<Map> resultList = new ArrayList<>();
        // 将查询出来的关系数据转成map
        Map<String, ResDataPO> dataStructuredRelation = resDataPOList.stream().collect(Collectors.toMap(ResDataPO::getDataId, resDataPO -> resDataPO, (k1, k2) -> k2));

        if(CollectionUtils.isEmpty(structuredStates)){
            for (Map map : list) {
                Object id = map.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID));
                ResDataPO resDataPO = dataStructuredRelation.get(id);
                map.put(STRUCTURED_STATE, resDataPO==null?DCConst.StructuredStatusConstants.UNSTRUCTURED:resDataPO.getStructuredState());
                resultList.add(map);
            }
        }else{
            // With a filter that is exactly [UNSTRUCTURED], only rows with no relation record are
            // kept (given state 0). With a filter that lacks UNSTRUCTURED, rows with no record are
            // dropped. All other rows are kept with their recorded state, or UNSTRUCTURED when
            // none exists; their dbids were already narrowed by the SQL condition.
            for (Map map : list) {
                Object id = map.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID));
                ResDataPO resDataPO = dataStructuredRelation.get(id);
                if (structuredStates.size() == 1 && structuredStates.contains(DCConst.StructuredStatusConstants.UNSTRUCTURED) && ObjectUtils.isEmpty(resDataPO)) {
                    map.put(STRUCTURED_STATE, 0);
                    resultList.add(map);
                } else if ((structuredStates.size() == 1 && structuredStates.contains(DCConst.StructuredStatusConstants.UNSTRUCTURED) && !ObjectUtils.isEmpty(resDataPO)) || (!structuredStates.contains(DCConst.StructuredStatusConstants.UNSTRUCTURED) && ObjectUtils.isEmpty(resDataPO))) {
                    continue;
                } else {
                    map.put(STRUCTURED_STATE, resDataPO==null?DCConst.StructuredStatusConstants.UNSTRUCTURED:resDataPO.getStructuredState());
                    resultList.add(map);
                }

            }
        }

        return resultList;
    }

    /**
     * @desc 获取对应dataId的标签
     * @params    queryDTO [查询条件]
     */
    private List<TagDataViewVO> getTagDataView(GetTagDataViewDataIdsQueyDTO queryDTO, String platCode, String tokenId) {
        // Tag view entries with a null tag id or a null tag name are removed, so a row whose only
        // entries lack either one ends up with an empty tagNames.
        List<TagDataViewVO> tagDataViewVOList = dataStandardClient.getTagDataViewDataIds(queryDTO, platCode, tokenId).getObj();
        tagDataViewVOList = tagDataViewVOList.stream().filter(item -> item.getTagId() != null).collect(Collectors.toList());
        tagDataViewVOList = tagDataViewVOList.stream().filter(item -> item.getTagName() != null).collect(Collectors.toList());
        return tagDataViewVOList;
    }

    /**
     * @desc:   判断查询条件中是否有标签字段
     * @params    dataBrowseQueryDTO [查询条件]
     */
    private boolean judgeIsTagQuery(DataBrowseQueryDTO dataBrowseQueryDTO) {
        if (dataBrowseQueryDTO == null || dataBrowseQueryDTO.getFilterModel() == null) {
            return false;
        }else {
            List<FilterGroupModelDTO> filterGroupModel = dataBrowseQueryDTO.getFilterModel().getFilterGroupModel();
            if (!CollectionUtils.isEmpty(filterGroupModel)) {
                for (FilterGroupModelDTO filterGroupModelDTO : filterGroupModel) {
                    List<FilterFieldDTO> filterFields = filterGroupModelDTO.getFilterFields();
                    if (!CollectionUtils.isEmpty(filterFields)) {
                        for (FilterFieldDTO filterFieldDTO : filterFields) {
                            if (filterFieldDTO.getFieldName().equals(TAG_NAMES_STR)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Fills the caller's DTO from the Collection store's plaintext data source, then clears the
     * schema and points the db name at the sync target database before building the provider. The
     * provider object from that result is returned as it is.
     */
    public DataStructProvider getDataStructProvider(DataSourceDTO dataSourceDTO, DataSyncTaskTablesPO dataSyncTaskTablesPO, Long dataSourceId, String tokenId) {
        ResultEntity<DataSourceVO> dataSourceResult = dataStandardClient.getPlaintextDataSourceById(dataSourceId, "Collection", tokenId);
        DataSourceVO dataSource = dataSourceResult.getObj();
        BeanUtils.copyProperties(dataSource, dataSourceDTO);
        dataSourceDTO.setDbSchema(null);
        dataSourceDTO.setDbName(dataSyncTaskTablesPO.getTargetDatabaseName());
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        return dataStructProvider;
    }

    /**
     * Shortcut for the full overload with the DATA resource category.
     */
    @Override
    public ResultEntity<Map<String, Object>> getFileDataListByPrimaryKey(FileDataQueryDTO fileDataQueryDTO, String tokenId, String platCode) {
        return getFileDataListByPrimaryKey(fileDataQueryDTO, tokenId, DCConst.DataResourceCategory.DATA, platCode);
    }

    /**
     * A directory with no file table gives an empty success result (empty dataList, total 0), not
     * an error. The listSource blacklist filter is applied only for the DATA category and only
     * when listSource is set. After that the flow follows the entity browse: data source,
     * provider, then executeQueryFileData.
     */
    @Override
    public ResultEntity<Map<String, Object>> getFileDataListByPrimaryKey(FileDataQueryDTO fileDataQueryDTO, String tokenId, Integer dataCategory, String platCode) {
        Map<String, Object> resultMap = new HashMap<>();
        ResAndDataFileTableDTO fileInfoTable = getFileTableByDirectoryId(fileDataQueryDTO.getDirectoryId(), dataCategory);
        if (fileInfoTable == null) {
            resultMap.put("dataList", new ArrayList<>());
            resultMap.put("total", 0);
            return ResultEntity.successMessage(resultMap);
        }
        //获取文件目录中的字段
        List<ResAndDataFileFieldDTO> fileInfoFieldList = FileInfoManager.selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId(), getDefaultCode(), dataCategory);

        //根据提交的参数 数据浏览显示什么字段
        if(DCConst.DataResourceCategory.DATA.equals(dataCategory) && fileDataQueryDTO.getListSource() != null){
            if (DCConst.FALSE.equals(fileDataQueryDTO.getListSource())) {
                // 去除黑名单
                fileInfoFieldList = fileInfoFieldList.stream().filter(f -> !DCConst.FALSE.equals(f.getShowInBrowse())).collect(Collectors.toList());
            } else if (DCConst.TRUE.equals(fileDataQueryDTO.getListSource())) {
                // 去除黑名单
                fileInfoFieldList = fileInfoFieldList.stream().filter(f -> !DCConst.FALSE.equals(f.getShowInEdit())).collect(Collectors.toList());
            }
        }

        DataSourceVO dataSourceVO = null;
        if (fileInfoTable.getDataSourceId() != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTable.getDataSourceId(), getDefaultCode(), tokenId).getObj();
        }
        if (dataSourceVO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_CONFIG_DB_NO_DATA.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_CONFIG_DB_NO_DATA.getMessage(), null);
        }

        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);

        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();

        //执行查询,返回结果集
        return executeQueryFileData(fileDataQueryDTO, fileInfoTable, fileInfoFieldList, dataSourceDTO, dataStructProvider, tokenId, dataCategory, platCode);

    }

    /*获取文件树*/
    @Override
    public ResultEntity getResourceFileTree(Long directoryId, Long entityId, Long fileTableId, String dbid, String platCode, String tokenId) {
        // The file table is resolved from the directory in the RES category only to decide whether
        // there is anything to show. The files themselves are read by the fileTableId and dbid
        // arguments, and their distinct paths are turned into a tree by ResFileHelper.parseTree.
        Map<String, Object> resultMap = new HashMap<>();
        //通过目录信息获取文件目录
        ResAndDataFileTableDTO fileInfoTable = getFileTableByDirectoryId(directoryId, DCConst.DataResourceCategory.RES);
        if (fileInfoTable == null) {
            resultMap.put("dataList", new ArrayList<>());
            resultMap.put("total", 0);
            return ResultEntity.successMessage(resultMap);
        }
        List<ResFileDocument> fileList = ResFileHelper.getAllFilePath(fileTableId, dbid.toString(), platCode, null);
        List<String> filePathList = fileList.stream().map(ResFileDocument::getSysFilePath).distinct().collect(Collectors.toList());
        return ResultEntity.successMessage(ResFileHelper.parseTree(filePathList));
    }

    //通过目录信息获取文件目录
    private ResAndDataFileTableDTO getFileTableByDirectoryId(Long directoryId, Integer dataCategory){
        // Returns null when the directory is missing or has no file table id; callers treat null
        // as "nothing to show".
        ResAndDataDirectoryDTO directory = MetadataManager.selectDirectoryByDirectoryId(directoryId, getDefaultCode(), dataCategory);
        ResAndDataFileTableDTO fileInfoTable = null;
        if(directory != null && directory.getFileTableId() != null){
            fileInfoTable = FileInfoManager.getFileTableById(directory.getFileTableId(), getDefaultCode(), dataCategory);
        }
        return fileInfoTable;
    }

    /**
     * Follows the same steps as executeDataBrowseQuery over a file table. It differs in that every
     * column is selected with column info, no regular or string-type handling is done, tags are
     * keyed by file id, and no system-field page config is added. Table existence is checked
     * without a directory type.
     */
    protected ResultEntity<Map<String, Object>> executeQueryFileData(FileDataQueryDTO fileDataQueryDTO, ResAndDataFileTableDTO fileInfoTable, List<ResAndDataFileFieldDTO> fileInfoFieldList, DataSourceDTO dataSourceDTO, DataStructProvider dataStructProvider, String tokenId, Integer dataCategory, String platCode) {
        //判断物理表是否存在,不存在则返回,存在则进行下一步
        if (!StringUtils.isEmpty(fileInfoTable.getFileTableName()) && dataStructProvider.isExistsTable(fileInfoTable.getFileTableName())) {
            //获取表结构
            List<DBColumnDTO> tableStructDt = dataStructProvider.getEntityDbTableStruct(fileInfoTable.getFileTableName(), null);

            //判断表结构字段是否为空,为空则返回,不为空则进行下一步
            if (tableStructDt == null || tableStructDt.size() == 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TABLE_NO_EXISTS_FIELD.getCode(), StatusCodeEnum.DATA_RESOURCE_TABLE_NO_EXISTS_FIELD.getMessage(), null);
            }

            List<Map<String, Object>> columnInfoList = new ArrayList<>();
            //生成前端显示字段
            StringBuilder sbSqlSelect = new StringBuilder();
            // withAsCnName is passed as true, so every selected file field also gets a column-info
            // entry.
            buildFileDataListSql(fileInfoTable, fileInfoFieldList, sbSqlSelect, true, tableStructDt, columnInfoList, dataSourceDTO.getType(), tokenId);

            boolean isEscapeStr = false;
            if (dataSourceDTO.getType().equalsIgnoreCase("postgresql") || dataSourceDTO.getType().equalsIgnoreCase("kingbase")) {
                isEscapeStr = true;
            }

            //逻辑删除
            setDeleteFilterModel(tableStructDt, fileDataQueryDTO);

            //通用查询条件
            ResultEntity<String> sql = query.getWhereSqlStr(fileDataQueryDTO, dataSourceDTO.getType(), false, isEscapeStr);
            if (sql.getCode().intValue() == 0) {
                if (fileDataQueryDTO.getFilterModel() != null) {
                    sbSqlSelect.append(" where 1=1 and ");
                }
                // When the IQuery text mentions lzdc_sys_file_name, it is replaced by a condition
                // built from the first filter group: field 0 is the file-name search value and
                // field 1 is the dbid. So that group must hold at least two fields in that order.
                // Example: "rep" and "42" give concat(lzdc_sys_file_name,'.',lzdc_sys_file_ext)
                // like '%rep%' AND LZDC_SYS_IS_DELETE=<FALSE> AND lzdc_sys_dbid='42'.
                if (!StringUtils.isEmpty(sql.getObj()) && ((String) sql.getObj()).contains("LZDC_SYS_FILE_NAME".toLowerCase())) {
                    // 反斜杠与单引号转义，防止拼接SQL被注入
                    String queryVal = escapeSqlLiteral(fileDataQueryDTO.getFilterModel().getFilterGroupModel().get(0).getFilterFields().get(0).getFieldValue().toString());
                    String dbId = escapeSqlLiteral(fileDataQueryDTO.getFilterModel().getFilterGroupModel().get(0).getFilterFields().get(1).getFieldValue().toString());
                    String querySql = "concat(" + "LZDC_SYS_FILE_NAME".toLowerCase() + ",'.'," + "LZDC_SYS_FILE_EXT".toLowerCase() + ") like '%" + queryVal + "%' AND " + "LZDC_SYS_IS_DELETE" + "=" + DCConst.FALSE + " AND " + "lzdc_sys_dbid" + "='" + dbId + "'";
                    sbSqlSelect.append(querySql);
                } else {
                    sbSqlSelect.append(sql.getObj());
                }

                List<Map> list = dataStructProvider.execRawCommonQuery(sbSqlSelect.toString());
                if (list == null) {
                    list = new ArrayList<>();
                }
                // Only for data category 1: tags are looked up by lzdc_sys_file_id values, which
                // are not de-duplicated here, and matched back in handFileQueryResult on the file
                // ID column.
                if (dataCategory == 1) {
                    List<String> sysDbIds = list.stream().map(map -> map.get("lzdc_sys_file_id")).map(Object::toString).collect(Collectors.toList());
                    GetTagDataViewDataIdsQueyDTO queryDTO = new GetTagDataViewDataIdsQueyDTO();
                    queryDTO.setDataIdList(sysDbIds);
                    List<TagDataViewVO> tagDataViewVOList = getTagDataView(queryDTO, platCode, tokenId);
                    list = handFileQueryResult(list, columnInfoList, dataSourceDTO.getType(), tagDataViewVOList);
                } else {
                    list = handFileQueryResult(list, columnInfoList, dataSourceDTO.getType());
                }
                //查询条数
                Integer count = getDataBrowseCount(fileDataQueryDTO, fileInfoTable.getFileTableName(), dataStructProvider, dataSourceDTO.getType(), null);

                handleFileTableDataRangeData(fileDataQueryDTO, fileInfoTable, fileInfoFieldList, tokenId, platCode, list);

                Map<String, Object> map = new HashMap<>();
                // Unlike the entity browse, columnInfoList is returned as built, with no isShow
                // flags and no sysFieldCnName entry.
                map.put("columnInfoList", columnInfoList);
                map.put("dataList", JSON.parseArray(JSON.toJSONString(list), Map.class));
                map.put("total", count);
                return ResultEntity.successMessage(map);
            } else {
                return ResultEntity.errorMessage(sql.getCode(), sql.getMsg());
            }
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_TABLE_NO_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_PHYSICAL_TABLE_NO_EXIST.getMessage(), null);
        }
    }

    /**
     * Backslashes are doubled first and then each single quote becomes two, so O'B\x becomes
     * O''B\\x and the value cannot end the quoted literal it is placed in.
     */
    private static String escapeSqlLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Same level-joining and deferred merge as handleDataRangeData, but keyed by file field names
     * and passing the file table name and file field list in the file-side argument slots, with
     * the file flag set to true. Any exception stops the remaining rows and is only logged.
     */
    private void handleFileTableDataRangeData(FileDataQueryDTO fileDataQueryDTO, ResAndDataFileTableDTO entity, List<ResAndDataFileFieldDTO> infoItems, String tokenId, String platCode, List<Map> list) {
        try {
            if (DCConst.TRUE.equals(fileDataQueryDTO.getIsHandleDataRange())) {
                for (Map rowData : list) {
                    Map newData = new HashMap<>();
                    for (ResAndDataFileFieldDTO metadataEntityInfoItemPO : infoItems) {
                        if (metadataEntityInfoItemPO.getDataRange() != null && rowData.get(metadataEntityInfoItemPO.getFieldName()) != null) {
                            List<List<String>> codeValues = ((IManuelCollection) ServiceUtil.getManuelCollectionManager(platCode, IManuelCollection.class)).getDataRangeShow(platCode, tokenId, rowData, entity.getFileTableName(), infoItems, metadataEntityInfoItemPO, null, null, true, DCConst.TRUE);
                            String dataRangStr = null;
                            if (!CollectionUtils.isEmpty(codeValues)) {
                                List<String> sameLevelCodeVal = new ArrayList<>();
                                for (List<String> multipleLevelCodeVal : codeValues) {
                                    if (!CollectionUtils.isEmpty(multipleLevelCodeVal)) {
                                        String multipleLevelStr = String.join("", multipleLevelCodeVal);
                                        sameLevelCodeVal.add(multipleLevelStr);
                                    }
                                }
                                if (!CollectionUtils.isEmpty(sameLevelCodeVal)) {
                                    MetadataCommonCodeVO codeTable = dataStandardClient.getMetadataCommonCodeById(metadataEntityInfoItemPO.getDataRange(), platCode, tokenId).getObj();
                                    dataRangStr = String.join(codeTable.getDataRangeSplitSymbol(), sameLevelCodeVal);
                                }
                            }
                            if (StringUtils.hasText(dataRangStr)) {
                                newData.put(metadataEntityInfoItemPO.getFieldName(), dataRangStr);
                            }
                        }
                    }
                    if(!newData.isEmpty()){
                        for (Object o : newData.keySet()) {
                            rowData.put(o, newData.get(o));
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogHelper.error("处理值域数据失败,具体原因:" + e.getMessage());
        }

    }

    /**
     * Entity and directory are read with the DTO's platCode and its isRes flag as the category,
     * while the data source is read through getDefaultCode(). Only the value-map entries whose
     * names were requested are filled; the returned VO always carries the entity id once the
     * checks pass.
     */
    @Override
    public ResultEntity<GetSysElementValueVO> getSysElementValue(GetSysElementValueDTO getSysElementValueDTO, String tokenId) {
        GetSysElementValueVO getSysElementValueVO = new GetSysElementValueVO();
        //获取实体信息
        MetadataEntityPO metadataEntityPO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(getSysElementValueDTO.getDirectoryId(), getSysElementValueDTO.getIsRes(), getSysElementValueDTO.getPlatCode(), tokenId);
        if (metadataEntityPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_DATA_RESOURCE_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_DIRECTORY_DATA_RESOURCE_NO_EXISTS.getMessage(), null);
        }
        getSysElementValueVO.setEntityId(metadataEntityPO.getEntityId());
        //获取目录信息
        MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(getSysElementValueDTO.getDirectoryId(), getSysElementValueDTO.getPlatCode(), getSysElementValueDTO.getIsRes());
        if (metadataDirectoryPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_MANAGE_DIRECTORY_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_MANAGE_DIRECTORY_NO_EXISTS.getMessage(), null);
        }
        //获取数据源信息
        DataSourceVO dataSourceVO = null;
        // Same data-source and provider checks as the browse, with the same error codes.
        if (metadataDirectoryPO.getDataSourceId() != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(metadataDirectoryPO.getDataSourceId(), getDefaultCode(), tokenId).getObj();
        }
        if (dataSourceVO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_CONFIG_DB_NO_DATA.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_CONFIG_DB_NO_DATA.getMessage(), null);
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        //create data structure provider (DataStructProvider)
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();

        //判断物理表是否存在,不存在则返回,存在则进行下一步
        if (!StringUtils.isEmpty(metadataEntityPO.getEntityTableName()) && dataStructProvider.isExistsTable(metadataEntityPO.getEntityTableName())) {
            //获取表结构
            List<DBColumnDTO> tableStructDt = dataStructProvider.getEntityDbTableStruct(metadataEntityPO.getEntityTableName(), null);
            //判断表结构字段是否为空,为空则返回,不为空则进行下一步
            if (tableStructDt == null || tableStructDt.size() == 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TABLE_NO_EXISTS_FIELD.getCode(), StatusCodeEnum.DATA_RESOURCE_TABLE_NO_EXISTS_FIELD.getMessage(), null);
            }
            // The delete-flag column is matched by name ignoring case; when present, the count and
            // the creation-time query leave out rows whose flag is not 0.
            boolean haveDelFlag = tableStructDt.stream().anyMatch(c -> c.getColumnName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)));
            // 获取更新时间和创建时间
            getSysTimeElementValue(haveDelFlag, getSysElementValueDTO, getSysElementValueVO, dataStructProvider, metadataEntityPO.getEntityTableName());
            // 获取总数量
            getSysDataCountElementValue(haveDelFlag, getSysElementValueDTO, getSysElementValueVO, dataStructProvider, metadataEntityPO.getEntityTableName());
        }else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_TABLE_NO_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_PHYSICAL_TABLE_NO_EXIST.getMessage(), null);

        }
        return ResultEntity.successMessage(getSysElementValueVO);
    }

    /**
     * Runs only when "lzdc_sys_data_count" is requested. The SQL has the form select count(1) as
     * "count" from "table", with the table and alias quoted by TypeConverter for the provider's
     * database type, plus where "<delete column>"=0 when the flag exists. The value is read back
     * under "count" and parsed as an int.
     */
    private void getSysDataCountElementValue(boolean haveDelFlag, GetSysElementValueDTO getSysElementValueDTO, GetSysElementValueVO getSysElementValueVO, DataStructProvider dataStructProvider, String tableName) {
        //表中查询获取结果
        if (getSysElementValueDTO.getSysElementNames().contains("lzdc_sys_data_count")) {
            StringBuilder selectCountSql = new StringBuilder();
            selectCountSql.append(" select count(1) as ").append(TypeConverter.getColumnSqlStr("count", dataStructProvider.getDbType())).append(" from ").append(TypeConverter.getColumnSqlStr(tableName, dataStructProvider.getDbType()));
            if (haveDelFlag) {
                selectCountSql.append(" where ").append(TypeConverter.getColumnSqlStr(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), dataStructProvider.getDbType())).append("=0 ");
            }
            Map map = dataStructProvider.selectOneQuery(selectCountSql.toString());
            if (map != null && !map.isEmpty()) {
                getSysElementValueVO.getValueMap().put("lzdc_sys_data_count", Integer.parseInt(map.get("count").toString()));
            }
        }
    }

    /**
     * Each time value is read from the first row under "time", cast to Date, and stored as its
     * millisecond timestamp written as a decimal string. A missing row or a null time leaves the
     * entry unset. Only the creation-time query is limited to undeleted rows when the flag exists.
     */
    private void getSysTimeElementValue(boolean haveDelFlag, GetSysElementValueDTO getSysElementValueDTO, GetSysElementValueVO getSysElementValueVO, DataStructProvider dp, String tableName) {
        if (getSysElementValueDTO.getSysElementNames().contains("lzdc_sys_update_time")) {
            StringBuilder selectUpdateTimeSql = new StringBuilder();
            selectUpdateTimeSql.append(" select max(").append(TypeConverter.getColumnSqlStr(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), dp.getDbType())).append(") as ").append(TypeConverter.getColumnSqlStr("time", dp.getDbType())).append(" from ").append(TypeConverter.getColumnSqlStr(tableName, dp.getDbType()));
            List<Map> list = dp.execRawCommonQuery(selectUpdateTimeSql.toString());
            if (!CollectionUtils.isEmpty(list) && list.get(0) != null && list.get(0).get("time") != null) {
                getSysElementValueVO.getValueMap().put("lzdc_sys_update_time", String.valueOf(((Date) list.get(0).get("time")).getTime()));
            }
        }
        if (getSysElementValueDTO.getSysElementNames().contains("lzdc_sys_create_time")) {
            StringBuilder selectCreateTimeSql = new StringBuilder();
            selectCreateTimeSql.append(" select min(").append(TypeConverter.getColumnSqlStr(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), dp.getDbType())).append(") as ").append(TypeConverter.getColumnSqlStr("time", dp.getDbType())).append(" from ").append(TypeConverter.getColumnSqlStr(tableName, dp.getDbType()));
            if (haveDelFlag) {
                selectCreateTimeSql.append(" where ").append(TypeConverter.getColumnSqlStr(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), dp.getDbType())).append("=0 ");
            }
            List<Map> list = dp.execRawCommonQuery(selectCreateTimeSql.toString());
            if (!CollectionUtils.isEmpty(list) && list.get(0) != null && list.get(0).get("time") != null) {
                getSysElementValueVO.getValueMap().put("lzdc_sys_create_time", String.valueOf(((Date) list.get(0).get("time")).getTime()));
            }
        }
    }

    /**
     * Changes the caller's filter fields in place. A field with operation type 10 is flagged to be
     * handled as a string when some column of the same name (ignoring case) has a known data type
     * other than "String". Fields with no matching column are left unflagged.
     */
    private void checkOtherTypeHandAsString(DataBrowseQueryDTO dataBrowseQueryDTO, List<Map<String, Object>> columnInfoList) {
        if (dataBrowseQueryDTO.getFilterModel() != null && (!CollectionUtils.isEmpty(dataBrowseQueryDTO.getFilterModel().getFilterGroupModel())) && (!CollectionUtils.isEmpty(columnInfoList))) {
            for (FilterGroupModelDTO filterGroupModel : dataBrowseQueryDTO.getFilterModel().getFilterGroupModel()) {
                if (!CollectionUtils.isEmpty(filterGroupModel.getFilterFields())) {
                    for (FilterFieldDTO filterField : filterGroupModel.getFilterFields()) {
                        if (filterField.getOperationType() != null && 10 == filterField.getOperationType().intValue()) {
                            //判断本字段元信息，是否不是字符串型
                            boolean isStringFieldType = columnInfoList.stream().anyMatch(c -> c.get(DATA_ITEM_NAME) != null && filterField.getFieldName().equalsIgnoreCase(c.get(DATA_ITEM_NAME).toString()) && c.get(DATA_TYPE) != null && !"String".equalsIgnoreCase(c.get(DATA_TYPE).toString()));
                            if (isStringFieldType) {
                                filterField.setOtherTypeHandAsString(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * For tables with the delete column, appends one more filter group holding a single field: the
     * delete column with operation type 20, field type 30 and value 0. It creates the filter model
     * or group list when missing. It changes the passed DTO itself, so calling it twice on the
     * same DTO adds the group twice.
     */
    private void setDeleteFilterModel(List<DBColumnDTO> tableStructDt, QueryModelDTO queryModelDTO) {
        boolean haveSysDeleteField = tableStructDt.stream().anyMatch( ts -> ts.getColumnName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)) );
        if(haveSysDeleteField){
            if(queryModelDTO.getFilterModel() == null){
                queryModelDTO.setFilterModel(new FilterModelDTO());
            }
            FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
            FilterFieldDTO filterFieldDTO = new FilterFieldDTO();
            filterFieldDTO.setOperationType(20);
            filterFieldDTO.setFieldType(30);
            filterFieldDTO.setFieldValue(0);
            filterFieldDTO.setFieldName(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE));
            filterGroupModelDTO.setFilterFields(new ArrayList<>());
            filterGroupModelDTO.getFilterFields().add(filterFieldDTO);
            if(queryModelDTO.getFilterModel().getFilterGroupModel() == null){
                queryModelDTO.getFilterModel().setFilterGroupModel(new ArrayList<>());
            }
            queryModelDTO.getFilterModel().getFilterGroupModel().add(filterGroupModelDTO);
        }
    }

    private boolean getIsDeleteFilter(FilterModelDTO filterModel) {
        boolean result = false;
        List<FilterGroupModelDTO> filterGroupModel = filterModel.getFilterGroupModel();
        if(!CollectionUtils.isEmpty(filterGroupModel)){
            for (FilterGroupModelDTO filterGroupModelDTO : filterGroupModel) {
                List<FilterFieldDTO> filterFields = filterGroupModelDTO.getFilterFields();
                if(!CollectionUtils.isEmpty(filterFields)){
                    for(FilterFieldDTO filterField :filterFields){
                        if("lzdc_sys_is_delete".equals(filterField.getFieldName())){
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes "SELECT <columns> FROM <quoted table>" into sbSqlSelect. The columns come from info
     * items that pass checkMetadataEntityInfoItemIsValid, and each selected column adds one
     * column-info map. The trailing comma is removed at the end; if no item passes, that deletion
     * removes the space after SELECT instead, leaving no column list.
     */
    private void buildDataBrowseSql(ResAndDataEntityDTO curEntity, List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList, Map<Long, MetadataEntityDataItemVO> dataItemMap, StringBuilder sbSqlSelect, boolean withAsCnName, List<DBColumnDTO> tableStructDt, List<Map<String, Object>> columnInfoList, Integer directoryType, String dbType, String tokenId, Boolean selectAll) {
        StringBuilder sbSqlFrom = new StringBuilder();
        sbSqlSelect.append("SELECT ");
        //目录类型不为2且非全部查询时，同步状态和删除字段不显示
        if(directoryType != 2 && !selectAll){
            // Unless selectAll is set or the directory type is 2, the sync-status and delete
            // columns are removed before both passes, so they are neither selected nor described.
            metadataEntityInfoItemPOList = metadataEntityInfoItemPOList.stream().filter( item ->
                    !item.getDataItemName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS)) &&
                            !item.getDataItemName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE))
            ).collect(Collectors.toList());
        }

        //true字段支持一定是中文时
        if (withAsCnName) {
            //首先处理用户自定义字段
            for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemPOList) {
                // The first pass skips these five system fields, matched ignoring case; the second
                // pass below re-adds those it supports with an explicit alias and a fixed type.
                if (metadataEntityInfoItem.getDataItemName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID))
                        || metadataEntityInfoItem.getDataItemName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME))
                        || metadataEntityInfoItem.getDataItemName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME))
                        || metadataEntityInfoItem.getDataItemName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME))
                        || metadataEntityInfoItem.getDataItemName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID))){
                    continue;
                }

                MetadataEntityDataItemVO metadataEntityDataItemVO = new MetadataEntityDataItemVO();
                if (!checkMetadataEntityInfoItemIsValid(metadataEntityInfoItem, tableStructDt, metadataEntityDataItemVO, dataItemMap, tokenId)) {
                    continue;
                }
                sbSqlSelect.append(TypeConverter.getColumnSqlStr(metadataEntityInfoItem.getDataItemName(), dbType)).append(",");
                addColumnInfoItem(columnInfoList, metadataEntityInfoItem.getInfoItemName(), metadataEntityInfoItem.getDataItemName(), metadataEntityDataItemVO.getDataItemCnName(), metadataEntityDataItemVO.getDataType(), metadataEntityInfoItem.getIsPrimaryKey());
            }
            //然后处理规整系统级字段字段
            for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemPOList) {
                // The second pass walks the items in their original order, so system columns
                // follow all user columns in the SELECT. Their type is fixed per field rather than
                // taken from the data item, and the two time fields are left out for COPY_TABLE
                // directories.
                MetadataEntityDataItemVO metadataEntityDataItemVO = new MetadataEntityDataItemVO();
                if (!checkMetadataEntityInfoItemIsValid(metadataEntityInfoItem, tableStructDt, metadataEntityDataItemVO, dataItemMap, tokenId)) {
                    continue;
                }

                String aliasName = null;
                if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID).equals(metadataEntityInfoItem.getDataItemName())) {
                    handSysField(sbSqlSelect, columnInfoList, dbType, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID), "Long", SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID));
                }else if(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME).equals(metadataEntityInfoItem.getDataItemName())){
                    handSysField(sbSqlSelect, columnInfoList, dbType, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME), "String", SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME));
                }else if(!DCConst.MetadataDirectoryType.COPY_TABLE.equals(directoryType) && SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).equals(metadataEntityInfoItem.getDataItemName())){
                    handSysField(sbSqlSelect, columnInfoList, dbType, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), "DateTime", SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME));
                }else if(!DCConst.MetadataDirectoryType.COPY_TABLE.equals(directoryType) && SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME).equals(metadataEntityInfoItem.getDataItemName())){
                    handSysField(sbSqlSelect, columnInfoList, dbType, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), "DateTime", SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME));
                }
            }
        } else {
            // Without withAsCnName the column names are written without TypeConverter quoting and
            // columnInfoList stays empty, so the row post-processing has no columns to convert.
            for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemPOList) {
                MetadataEntityDataItemVO metadataEntityDataItemVO = new MetadataEntityDataItemVO();
                if (!checkMetadataEntityInfoItemIsValid(metadataEntityInfoItem, tableStructDt, metadataEntityDataItemVO, dataItemMap, tokenId)) {
                    continue;
                }
                sbSqlSelect.append(metadataEntityInfoItem.getDataItemName()).append(",");
            }
        }
        sbSqlFrom.append(" FROM ");
        sbSqlFrom.append(TypeConverter.getColumnSqlStr(curEntity.getEntityTableName(), dbType));
        // Drops the comma after the last column before FROM is appended.
        sbSqlSelect.deleteCharAt(sbSqlSelect.length() - 1);

        sbSqlSelect.append(sbSqlFrom);
    }

    /**
     * Appends a quoted "column as alias" pair and a column-info map without a Chinese name or
     * primary-key flag, so consumers reading dataItemCnName for system fields get null.
     */
    protected void handSysField(StringBuilder sbSqlSelect, List<Map<String, Object>> columnInfoList, String databaseType, String dataItemName, String dataType, String aliasName) {
        sbSqlSelect.append(TypeConverter.getColumnSqlStr(dataItemName, databaseType)).append(" as ").append(TypeConverter.getColumnSqlStr(aliasName, databaseType)).append(",");
        Map<String, Object> fieldUserInfo = new HashMap<>();
        fieldUserInfo.put("infoItemName", dataItemName);
        fieldUserInfo.put(DATA_ITEM_NAME, dataItemName);
        fieldUserInfo.put(DATA_TYPE, dataType);
        columnInfoList.add(fieldUserInfo);
    }

    /**
     * File fields are selected when they are not the file delete column and exist in the table
     * (names compared ignoring case). Column info is added only when withAsCnName is true, and
     * never with a primary-key flag.
     */
    private void buildFileDataListSql(ResAndDataFileTableDTO fileInfoTable, List<ResAndDataFileFieldDTO> fileInfoFieldList, StringBuilder sbSqlSelect, boolean withAsCnName, List<DBColumnDTO> tableStructDt, List<Map<String, Object>> columnInfoList, String dbType, String tokenId) {
        sbSqlSelect.append("SELECT ");
        for (ResAndDataFileFieldDTO fileInfoField : fileInfoFieldList) {
            if(fileInfoField.getFieldName().equalsIgnoreCase(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE))){
                continue;
            }

            List<DBColumnDTO> tempTableStruct = tableStructDt.stream().filter(item -> item.getColumnName().equalsIgnoreCase(fileInfoField.getFieldName())).collect(Collectors.toList());
            if (tempTableStruct.size() <= 0) {
                continue;
            }
            sbSqlSelect.append(TypeConverter.getColumnSqlStr(fileInfoField.getFieldName(), dbType)).append(",");

            //true字段支持一定是中文时
            if (!withAsCnName) {
                continue;
            }
            addColumnInfoItem(columnInfoList, fileInfoField.getFieldName(), fileInfoField.getFieldName(), fileInfoField.getFieldCnName(), fileInfoField.getFieldType(), null);
        }

        sbSqlSelect.deleteCharAt(sbSqlSelect.length() - 1);
        sbSqlSelect.append(" FROM ");
        sbSqlSelect.append(TypeConverter.getColumnSqlStr(fileInfoTable.getFileTableName(), dbType));
    }

    /**
     * isPrimaryKey is left out rather than stored as null, so consumers can tell "not known" from
     * a real value by whether the key is present.
     */
    private void addColumnInfoItem(List<Map<String, Object>> columnInfoList, String infoItemName, String dataItemName, String dataItemCnName, String dataType, Integer isPrimaryKey) {
        Map<String, Object> fieldInfo = new HashMap<>();
        fieldInfo.put("infoItemName", infoItemName);
        fieldInfo.put(DATA_ITEM_NAME, dataItemName);
        fieldInfo.put("dataItemCnName", dataItemCnName);
        fieldInfo.put(DATA_TYPE, dataType);
        //是否为主键，为空时不设置
        if (isPrimaryKey != null) {
            fieldInfo.put("isPrimaryKey", isPrimaryKey);
        }
        columnInfoList.add(fieldInfo);
    }

    /**
     * Returns true only when the item exists, has a data item id, that id is in dataItemMap, the
     * item has a data item name, the data item has a data type, and the table has a column with
     * that name ignoring case. The data item is copied into the out parameter before the column
     * check, so it may already be filled when false is returned.
     */
    protected boolean checkMetadataEntityInfoItemIsValid(MetadataEntityInfoItemPO metadataEntityInfoItemPO, List<DBColumnDTO> tableStructDt, MetadataEntityDataItemVO metadataEntityDataItemVO, Map<Long, MetadataEntityDataItemVO> dataItemMap, String tokenId) {
        //判断实体数据项是否存在,不存在则跳过
        if (metadataEntityInfoItemPO == null) {
            return false;
        }
        //判断实体数据项的是数据项标识是否存在,不存在则跳过
        if (metadataEntityInfoItemPO.getDataItemId() == null) {
            return false;
        }
        //判断数据项是否存在,不存在则跳过
        MetadataEntityDataItemVO tempmetadataEntityDataItemVO = dataItemMap.get(metadataEntityInfoItemPO.getDataItemId());
        if (tempmetadataEntityDataItemVO == null || StringUtils.isEmpty(metadataEntityInfoItemPO.getDataItemName()) || StringUtils.isEmpty(tempmetadataEntityDataItemVO.getDataType())) {
            return false;
        }
        //复制数据项信息
        BeanUtils.copyProperties(tempmetadataEntityDataItemVO, metadataEntityDataItemVO);
        //判断表结构字段是否存在,不存在则跳过
        List<DBColumnDTO> tempTableStruct = tableStructDt.stream().filter(item -> item.getColumnName().equalsIgnoreCase(metadataEntityInfoItemPO.getDataItemName())).collect(Collectors.toList());
        if (tempTableStruct.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * An empty tag list turns tag handling off; rows still get an empty tagNames entry.
     */
    private List<Map> handQueryResult(List<Map> list, List<Map<String, Object>> columnInfoList, String dbType) {
        return handQueryResult(list, columnInfoList, dbType, new ArrayList<>());
    }

    /**
     * Returns a new list in the input order. A null row becomes a map with every described column
     * set to null. A non-null row is changed in place: tagNames is first set to "", then Numeric
     * values become strings and Binary values are decoded and trimmed. Afterwards every Long value
     * in the row, described or not, becomes its decimal string and every Date becomes yyyy-MM-dd
     * HH:mm:ss text.
     */
    private List<Map> handQueryResult(List<Map> list, List<Map<String, Object>> columnInfoList, String dbType, List<TagDataViewVO> tagDataViewVOList) {
        boolean isTag = false;
        if (!CollectionUtils.isEmpty(tagDataViewVOList)) {
            isTag = true;
        }
        List<Map> tempList = new ArrayList<>();
        for (Map map : list) {
            boolean isNull = false;
            Map tempMap = new HashMap<>();
            if (map == null) {
                isNull = true;
            } else {
                map.put(TAG_NAMES_STR, "");
            }

            //修正金仓
            if (!isNull && dbType.equalsIgnoreCase("kingbase")) {
                // Runs before the column loop because the loop below looks columns up by their
                // exact dataItemName; the kingbase fix adds those exact keys.
                handKingBaseColumn(map, columnInfoList);
            }

            for (Map<String, Object> columnInfo : columnInfoList) {
                Object value = columnInfo.get(DATA_ITEM_NAME);

                // 如果值为空或不包含该字段，直接赋值空
                if (isNull || value == null || !map.containsKey(value)) {
                    // A described column missing from a non-null row is skipped and not added,
                    // while for a null row every column key is added with null.
                    if (isNull) {
                        tempMap.put(value, null);
                        if (isTag && SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID).equals(value)) {
                            tempMap.put(TAG_NAMES_STR, "");
                        }
                    }
                    continue;
                }

                // 根据数据类型进行不同的处理
                switch (columnInfo.get(DATA_TYPE).toString()) {
                    // Every column that reaches this switch must have a non-null dataType, since
                    // toString is called on it; the browse builders always set one.
                    case "Numeric":
                        map.put(value, map.get(value) + "");
                        break;
                    case "Binary":
                        // Binary bytes are decoded with the platform default charset and then
                        // trimmed of surrounding whitespace.
                        map.put(value, new String((byte[]) map.get(value)).trim());
                        break;
                    default:
                        break;
                }

                // 处理标签
                if (isTag && SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID).equals(value)) {
                    // Tags are attached on the DBID column: the first tag view whose dataId text
                    // equals the row's dbid text supplies tagNames, and when none matches it stays
                    // "".
                    String tagNames = tagDataViewVOList.stream().filter(item1 -> item1.getDataId() != null && item1.getDataId().toString().equals(map.get(value).toString())).map(TagDataViewVO::getTagNames).findFirst().orElse("");
                    map.put(TAG_NAMES_STR, tagNames);
                }
            }

            if (isNull) {
                tempList.add(tempMap);
            } else {
                tempList.add(map);
            }

            //时间格式化
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Only rows that were non-null get the Long and Date conversion; the replacement map
            // for a null row holds nulls only.
            if (!isNull) {
                for (Object item : map.keySet()) {
                    Object val = map.get(item);
                    if(val != null){
                        if (val.getClass().equals(Long.class)) {
                            //长整型转为字符串返回
                            map.put(item, String.valueOf(val));
                        } else if (val instanceof Date) {
                            map.put(item, sdf.format((Date) val));
                        }
                    }
                }
            }
        }

        return tempList;
    }

    /**
     * Delegates to handQueryResult, not to the file variant, so rows on this path get an empty
     * tagNames entry and tags are never attached.
     */
    private List<Map> handFileQueryResult(List<Map> list, List<Map<String, Object>> columnInfoList, String dbType) {
        return handQueryResult(list, columnInfoList, dbType, new ArrayList<>());
    }

    /**
     * Differs from handQueryResult in two ways: a non-null row gets no default tagNames, and tags
     * are matched on the file ID column instead of DBID. Every tag view is expected to have a
     * non-null dataId, since it is compared through toString.
     */
    private List<Map> handFileQueryResult(List<Map> list, List<Map<String, Object>> columnInfoList, String dbType, List<TagDataViewVO> tagDataViewVOList) {
        boolean isTag = false;
        if (!CollectionUtils.isEmpty(tagDataViewVOList)) {
            isTag = true;
        }
        List<Map> tempList = new ArrayList<>();
        for (Map map : list) {
            boolean isNull = false;
            Map tempMap = new HashMap<>();
            if (map == null) {
                isNull = true;
            }

            //修正金仓
            if (!isNull && dbType.equalsIgnoreCase("kingbase")) {
                handKingBaseColumn(map, columnInfoList);
            }

            for (Map<String, Object> columnInfo : columnInfoList) {
                Object value = columnInfo.get(DATA_ITEM_NAME);

                // 如果值为空或不包含该字段，直接赋值空
                if (isNull || value == null || !map.containsKey(value)) {
                    if (isNull) {
                        tempMap.put(value, null);
                        if (isTag && SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID).equals(value)) {
                            tempMap.put(TAG_NAMES_STR, "");
                        }
                    }
                    continue;
                }

                // 根据数据类型进行不同的处理
                switch (columnInfo.get(DATA_TYPE).toString()) {
                    case "Numeric":
                        map.put(value, map.get(value) + "");
                        break;
                    case "Binary":
                        map.put(value, new String((byte[]) map.get(value)).trim());
                        break;
                    default:
                        break;
                }

                // 处理标签
                if (isTag && SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equals(value)) {
                    String tagNames = tagDataViewVOList.stream().filter(item1 -> item1.getDataId().toString().equals(map.get(value).toString())).map(TagDataViewVO::getTagNames).findFirst().orElse("");
                    map.put(TAG_NAMES_STR, tagNames);
                }
            }

            if (isNull) {
                tempList.add(tempMap);
            } else {
                tempList.add(map);
            }

            //时间格式化
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (!isNull) {
                for (Object item : map.keySet()) {
                    Object val = map.get(item);
                    if(val != null){
                        if (val.getClass().equals(Long.class)) {
                            //长整型转为字符串返回
                            map.put(item, String.valueOf(val));
                        } else if (val instanceof Date) {
                            map.put(item, sdf.format((Date) val));
                        }
                    }
                }
            }
        }

        return tempList;
    }

    /*特殊处理人大金仓数据库*/
    private void handKingBaseColumn(Map map, List<Map<String, Object>> columnInfoList) {
        // For each row key that matches a column name ignoring case, the value is copied under the
        // column's exact name; the original key stays. Example: row {NAME: "x"} with column "name"
        // gains "name": "x". The new keys are gathered in temp and merged after the loop, because
        // adding keys while iterating keySet would change the map during the iteration.
        Map temp = new HashMap<>();
        for (Object key : map.keySet()) {
            for (Map<String, Object> columnInfo : columnInfoList) {
                if (key.toString().equalsIgnoreCase(columnInfo.get(DATA_ITEM_NAME).toString())) {
                    temp.put(columnInfo.get(DATA_ITEM_NAME), map.get(key));
                    break;
                }
            }
        }
        map.putAll(temp);
    }

    /*获取到查询条件结构化/非结构化状态下的dbid的SQL条件 否则返回null*/
    private String getWhereSqlByStructuredStates(DataBrowseQueryDTO dataBrowseQueryDTO, ResAndDataEntityDTO entity) {
        // Loads the resdata records of the entity that are in the requested states and turns their
        // dataIds into a dbid condition for the page SQL. A filter that is exactly [UNSTRUCTURED]
        // turns the IN into NOT IN. With ids a and b, GUID mode gives " lzdc_sys_dbid in
        // ('a','b')", and the other mode gives " lzdc_sys_dbid in (a,b)", which needs numeric ids.
        List<String> dataIds = null;

        List<Integer> structuredStates = parseSearchState(dataBrowseQueryDTO.getSearchState());
        ResDataDTO resDataDTO = new ResDataDTO();
        //获取到结构化/非结构化状态下的dataID
        resDataDTO.setDataIdList(null);
        resDataDTO.setStructuredStateList(structuredStates);
        resDataDTO.setEntityId(entity.getEntityId());
        List<ResDataPO> resDataCondition = ResDataHelper.getResDataConditionByState(resDataDTO.getStructuredStateList(), entity.getEntityId(), entity.getEntityTableName());
        if (!CollectionUtils.isEmpty(resDataCondition)) {
            dataIds = resDataCondition.stream().map(ResDataPO::getDataId).collect(Collectors.toList());
        }
        //将查询出来的dataIds拼接成sql条件
        if (!CollectionUtils.isEmpty(dataIds)) {
            //guid模式下主键为字符串，需要加引号
            String appendWhereSql = null;
            if (DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode)) {
                appendWhereSql = " lzdc_sys_dbid in ('" + String.join("','", dataIds) + "')";
                if (resDataDTO.getStructuredStateList().size() == 1 && resDataDTO.getStructuredStateList().contains(DCConst.StructuredStatusConstants.UNSTRUCTURED)) {
                    appendWhereSql = " lzdc_sys_dbid not in ('" + String.join("','", dataIds) + "')";
                }
            } else {
                appendWhereSql = " lzdc_sys_dbid in (" + String.join(",", dataIds) + ")";
                if (resDataDTO.getStructuredStateList().size() == 1 && resDataDTO.getStructuredStateList().contains(DCConst.StructuredStatusConstants.UNSTRUCTURED)) {
                    appendWhereSql = " lzdc_sys_dbid not in (" + String.join(",", dataIds) + ")";
                }
            }
            return appendWhereSql;
        }else if (!structuredStates.contains(DCConst.StructuredStatusConstants.UNSTRUCTURED)) {
            return " 1=0";
        }else {
            return null;
        }
    }

    /**
     * Counts with the same filters as the page query. The query model is copied with pageSize 0
     * and no sort models before getWhereSqlStr, so the where text has no paging or ordering. The
     * copy is shallow, so the filter model (including the added delete group) is the same object.
     * The caller's structured-state condition is appended after the IQuery text and must already
     * start with " and ". Failures and empty results give 0.
     */
    private int getDataBrowseCount(QueryModelDTO queryModelDTO, String tableName, DataStructProvider dataStructProvider, String dbType, String appendWhereSql) {
        StringBuilder sqlCount = new StringBuilder();
        sqlCount.append("select count(*) as count from ").append(TypeConverter.getColumnSqlStr(tableName, dbType));
        //设置分页参数 为0不设置分页
        QueryModelDTO dataQueryCount = new QueryModelDTO();
        BeanUtils.copyProperties(queryModelDTO, dataQueryCount);
        dataQueryCount.setPageSize(0);
        dataQueryCount.setSortModels(null);

        boolean isEscapeStr = false;
        if (dbType.equalsIgnoreCase("postgresql") || dbType.equalsIgnoreCase("kingbase")) {
            isEscapeStr = true;
        }
        ResultEntity<String> sql = query.getWhereSqlStr(dataQueryCount, dataStructProvider.getDbType(), false, isEscapeStr);
        if (sql.getCode().intValue() == 0) {
            if (dataQueryCount.getFilterModel() != null) {
                sqlCount.append(" where 1=1 and");
            }
            sqlCount.append(sql.getObj());
            //追加规整库判断结构化状态的sql条件
            if (StringUtils.hasText(appendWhereSql)) {
                sqlCount.append(appendWhereSql);
            }
            Map map = dataStructProvider.selectOneQuery(sqlCount.toString());
            if (map == null || map.isEmpty()) {
                return 0;
            } else {
                // DM returns the alias upper-case, so the count is read under "COUNT" there and
                // under "count" for every other database.
                if (dbType.equalsIgnoreCase("dm")) {
                    return Integer.parseInt(map.get("COUNT").toString());
                } else {
                    return Integer.parseInt(map.get("count").toString());
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Assigns a fresh id, sets creation and update time to now, sets the visit count to 0, and
     * turns a null structured state into UNSTRUCTURED before inserting. It then recomputes the
     * owning record's state. Success is returned even if that recomputation fails, because its
     * errors are only logged.
     */
    @Override
    public ResultEntity<Boolean> insertResFileMongo(ResFileDocument resFileDocument, String platCode, String tokenId) {
        resFileDocument.setId((Long) WorkerId.getNextId(Long.class));
        resFileDocument.setCreateTime(new Date());
        resFileDocument.setUpdateTime(new Date());
        //未结构化
        if (Objects.equals(resFileDocument.getStructuredState(), DCConst.StructuredStatusConstants.UNSTRUCTURED) || resFileDocument.getStructuredState() == null) {
            resFileDocument.setStructuredState(DCConst.StructuredStatusConstants.UNSTRUCTURED);
        }
        resFileDocument.setSysFileVisitedCount(0);
        ResFileHelper.insert(resFileDocument);

        //同步更新数据资源的规整状态
        processFileDataSenMsg(resFileDocument, platCode, tokenId);
        return ResultEntity.successMessage(true);
    }

    /**
     * A null or empty id list is a success that does nothing and does not call ResFileHelper.
     */
    @Override
    public ResultEntity<Boolean> deleteBySysFileId(List<String> sysFileIdList,Long specialDatabaseId,String platCode,String tokenId) {
        if (CollectionUtils.isEmpty(sysFileIdList)) {
            return ResultEntity.successMessage(true);
        }
        ResFileHelper.deleteBySysFileId(sysFileIdList, platCode, specialDatabaseId);
        return ResultEntity.successMessage(true);
    }

    @Override
    public ResultEntity<Boolean> deleteBySysDbid(String sysDbid,Long specialDatabaseId,String platCode,String tokenId) {
        ResFileHelper.deleteBySysDbid(sysDbid, platCode, specialDatabaseId);
        return ResultEntity.successMessage(true);
    }

    /**
     * Stamps the platform code onto the caller's DTO before the lookup, so the DTO is changed.
     */
    @Override
    public ResultEntity<List<ResFileDocument>> getFileData(GetFileDataDTO getFileDataDTO, String platCode, String tokenId) {
        getFileDataDTO.setPlatCode(platCode);
        List<ResFileDocument> resFileDocumentList = ResFileHelper.getFileData(getFileDataDTO);
        return ResultEntity.successMessage(resFileDocumentList);
    }

    /**
     * The state is stored first, then the front-end message is sent, then the record state is
     * recomputed from the stored files, so the recomputation sees the update.
     */
    @Override
    public ResultEntity<Boolean> updateResFileMongo(ResFileDocument resFileDocument, String platCode, String tokenId) {
        resFileDocument.setPlatCode(platCode);
        ResFileHelper.updateFileState(resFileDocument);
        statusChangeSendMsg(resFileDocument, tokenId);
        // 同步更新数据资源的规整状态
        processFileDataSenMsg(resFileDocument, platCode, tokenId);
        return ResultEntity.successMessage(true);

    }

    /**
     * Finds the stored file by file table id, numeric file id and special database id, then loads
     * every file with the same dbid and the entity's table name in the RES category. If no resdata
     * record exists yet, one is created with the incoming document's state. Otherwise the state is
     * recalculated from all sibling files and saved. Any exception, including a file id that is
     * not numeric, is logged and swallowed.
     */
    public void processFileDataSenMsg(ResFileDocument resFileDocument, String platCode, String tokenId) {
        try {
            GetFileDataDTO getFileDataDTO = new GetFileDataDTO();
            getFileDataDTO.setFileTableId(resFileDocument.getFileTableId());
            getFileDataDTO.setFileId(Long.parseLong(resFileDocument.getSysFileId()));
            getFileDataDTO.setSpecialDatabaseId(resFileDocument.getSpecialDatabaseId());
            // 查询出对应的文件数据
            ResFileDocument singleRecordByQuery = ResFileHelper.getFileDataSingleRecordByQuery(getFileDataDTO, platCode, tokenId);
            if (singleRecordByQuery != null) {
                // 根据dbid查询出对应的所有的resfile数据
                List<ResFileDocument> resFileDocumentList = ResFileHelper.getFileByDBid(singleRecordByQuery.getSysDbid(), platCode, getFileDataDTO.getSpecialDatabaseId());
                ResDataPO resDataPO = new ResDataPO();
                resDataPO.setEntityId(singleRecordByQuery.getEntityId());
                resDataPO.setDataId(singleRecordByQuery.getSysDbid());
                // 根据实体 id， 查询出 entity 的表名称
                ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectEntityByEntityId(singleRecordByQuery.getEntityId(), DCConst.DataResourceCategory.RES, platCode, tokenId);
                // 根据resfile中的实体和dbid查询对应的resdata表是否有数据
                ResDataPO resDataPOByIdEntity = ResDataHelper.getResDataPOByIdEntity(resDataPO, resAndDataEntityDTO.getEntityTableName());
                if (ObjectUtils.isEmpty(resDataPOByIdEntity)) {
                    // 如果查询的没有对应的数据  直接新增一条对应的数据
                    ResDataDTO resDataDTO = new ResDataDTO();
                    resDataDTO.setStructuredState(resFileDocument.getStructuredState());
                    resDataDTO.setPlatCode(platCode);
                    resDataDTO.setEntityId(resAndDataEntityDTO.getEntityId());
                    // The dbid is taken from the first sibling file, and is null when the dbid
                    // lookup returned no files.
                    resDataDTO.setDataId(resFileDocumentList.stream().map(ResFileDocument::getSysDbid).findFirst().orElse(null));
                    resDataService.saveOrUpdateResData(resDataDTO, platCode, tokenId);
                } else {
                    // 如果查询的有数据，根据所有文件的规整状态计算并更新数据的规整状态
                    Integer regularState = calculateRegularState(resFileDocumentList);
                    Long firstEntityId = resFileDocumentList.stream().map(ResFileDocument::getEntityId).findFirst().orElse(null);
                    if (regularState != null) {
                        ResDataDTO resDataDTO = new ResDataDTO();
                        resDataDTO.setDataId(resFileDocumentList.stream().map(ResFileDocument::getSysDbid).findFirst().orElse(null));
                        resDataDTO.setStructuredState(regularState);
                        resDataDTO.setEntityId(firstEntityId);
                        resDataDTO.setPlatCode(singleRecordByQuery.getPlatCode());
                        resDataDTO.setTokenId(tokenId);
                        resDataService.saveOrUpdateResData(resDataDTO, platCode, tokenId);
                    }
                }
            }
        } catch (Exception e) {
            CommonLogHelper.consoleError(ExceptionUtil.getStackTraceMsg(e), "发送修改数据资源关系状态消息失败", DCConst.ServerClientType.RESOURCE);
        }
    }

    /**
     * The order of checks sets the priority: any in-progress file wins, then any failure, then a
     * mix of unstructured with success or not-supported files gives SECTION_SUPPORTING. If only
     * unstructured is left, the result is UNSTRUCTURED; everything else is STRUCTURED_SUCCESS.
     * Examples: [SUCCESS, UNSTRUCTURED] gives SECTION_SUPPORTING; [NOT_SUPPORTING] and an empty
     * list both give STRUCTURED_SUCCESS.
     */
    private Integer calculateRegularState(List<ResFileDocument> resFileDocumentList) {
        boolean hasInProgress = false;
        boolean hasFailed = false;
        boolean hasUnstructured = false;
        boolean hasNotSupport = false;
        boolean hasSuccess = false;

        for (ResFileDocument file : resFileDocumentList) {
            if (Objects.equals(file.getStructuredState(), DCConst.StructuredStatusConstants.STRUCTURING_IN_PROGRESS)) {
                hasInProgress = true;
            }
            if (Objects.equals(file.getStructuredState(), DCConst.StructuredStatusConstants.STRUCTURED_FAILURE)) {
                hasFailed = true;
            }
            if (Objects.equals(file.getStructuredState(), DCConst.StructuredStatusConstants.UNSTRUCTURED)) {
                hasUnstructured = true;
            }
            if (Objects.equals(file.getStructuredState(), DCConst.StructuredStatusConstants.NOT_SUPPORTING)) {
                hasNotSupport = true;
            }
            if (Objects.equals(file.getStructuredState(), DCConst.StructuredStatusConstants.STRUCTURED_SUCCESS)) {
                hasSuccess = true;
            }
        }

        if (hasInProgress) {
            return DCConst.StructuredStatusConstants.STRUCTURING_IN_PROGRESS;
        } else if (hasFailed) {
            return DCConst.StructuredStatusConstants.STRUCTURED_FAILURE;
        } else if ((hasSuccess || hasNotSupport) && hasUnstructured) {
            return DCConst.StructuredStatusConstants.SECTION_SUPPORTING;
        } else if (hasUnstructured) {
            return DCConst.StructuredStatusConstants.UNSTRUCTURED;
        } else {
            return DCConst.StructuredStatusConstants.STRUCTURED_SUCCESS;
        }
    }

    private boolean containsUnstructuredFiles(List<ResFileDocument> fileList) {
        for (ResFileDocument file : fileList) {
            if (Objects.equals(file.getStructuredState(), DCConst.StructuredStatusConstants.STRUCTURING_IN_PROGRESS)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsStructuredAndUnstructuredFiles(List<ResFileDocument> fileList) {
        boolean containsStructured = false;
        boolean containsUnstructured = false;

        for (ResFileDocument file : fileList) {
            if (Objects.equals(file.getStructuredState(), DCConst.StructuredStatusConstants.UNSTRUCTURED)) {
                containsStructured = true;
            } else if (Objects.equals(file.getStructuredState(), DCConst.StructuredStatusConstants.STRUCTURED_SUCCESS)) {
                containsUnstructured = true;
            } else {
                containsStructured = false;
            }
        }

        return containsStructured && containsUnstructured;
    }

    private boolean allFilesStructuredSuccessfullyOrNotSupported(List<ResFileDocument> fileList) {
        boolean containsStructured = false;
        boolean containsUnstructured = false;

        for (ResFileDocument file : fileList) {
            if (Objects.equals(file.getStructuredState(), DCConst.StructuredStatusConstants.STRUCTURED_SUCCESS)) {
                containsStructured = true;
            } else if (Objects.equals(file.getStructuredState(), DCConst.StructuredStatusConstants.NOT_SUPPORTING)) {
                containsUnstructured = true;
            } else {
                containsStructured = false;
            }
        }

        return containsStructured && containsUnstructured;
    }

    private boolean containsStructuredFailureFile(List<ResFileDocument> fileList) {
        for (ResFileDocument file : fileList) {
            if (Objects.equals(file.getStructuredState(), DCConst.StructuredStatusConstants.STRUCTURED_FAILURE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 向前端发送规整状态变化消息
     */
    public void statusChangeSendMsg(ResFileDocument resFile, String tokenId) {
        // Sends a topic message under application "dc_msg_update_structured_state" addressed to
        // the organization and user resolved from the token. The body is
        // {"msgCode":"res_file","obj":{entity_id, file_table_id, lzdc_sys_file_id,
        // structured_state}}, with the two ids written as strings. Any failure, including token
        // resolution, is only logged.
        try {
            UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(tokenId);
            MessageEntity msg = new MessageEntity();
            msg.setId(String.valueOf(WorkerId.getNextId(Long.class)));
            JSONObject body = new JSONObject();
            body.put("msgCode","res_file");

            JSONObject file = new JSONObject();
            file.put("entity_id", String.valueOf(resFile.getEntityId()));
            file.put("file_table_id",String.valueOf(resFile.getFileTableId()));
            file.put("lzdc_sys_file_id", resFile.getSysFileId());
            file.put("structured_state", resFile.getStructuredState());
            body.put("obj",file);

            msg.setBody(body.toJSONString());
            msg.setApplication("dc_msg_update_structured_state");
            msg.setOrganization(String.valueOf(userInfo.getOrganizationId()));
            msg.setUser(String.valueOf(userInfo.getUserId()));
            messageClient.sendTopicMessage(msg);
        } catch (Exception e) {
            LogHelper.error("规整状态变化推送前端消息异常", ExceptionUtil.getStackTraceMsg(e));
        }
    }

    /**
     * Unlike the SQL-based file browse, rows come from ResFileHelper and the total from a separate
     * count over the same DTO. Column info is built from the file fields minus the delete field,
     * with no check against a physical table. A missing file table gives an empty result that
     * still has all three keys.
     */
    @Override
    public ResultEntity<Map<String, Object>> getFileDataForStructured(GetFileDataDTO getFileDataDTO, String platCode, String tokenId, Integer dataCategory) {
        /*通过mongodb获取文件基本信息*/
        ResAndDataFileTableDTO fileInfoTable = getFileTableByDirectoryId(getFileDataDTO.getDirectoryId(), dataCategory);
        if (fileInfoTable == null) {
            return ResultEntity.successMessage(buildResultMap(new ArrayList<>(), new ArrayList<>(), 0));
        }
        //获取文件目录中的字段
        List<ResAndDataFileFieldDTO> fileInfoFieldList = FileInfoManager.selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId(), getDefaultCode(), dataCategory);
        //处理非结构化数据字段
        List<Map<String, Object>> columnInfoList = new ArrayList<>();
        for (ResAndDataFileFieldDTO fileInfoField : fileInfoFieldList) {
            if (fileInfoField.getFieldName().equalsIgnoreCase(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE))) {
                continue;
            }
            addColumnInfoItem(columnInfoList, fileInfoField.getFieldName(), fileInfoField.getFieldName(), fileInfoField.getFieldCnName(), fileInfoField.getFieldType(), null);
        }
        List<Map> fileData = ResFileHelper.getFileDataForMap(getFileDataDTO);
        // Each row's "tag" value is copied to tagNames, so the front end reads tags under the same
        // key as in the SQL browse; the value must be a String or null because of the cast.
        for (Map fileDatuMap : fileData) {
            String tag = (String) fileDatuMap.get("tag");
            fileDatuMap.put(TAG_NAMES_STR, tag);
        }
        int count = ResFileHelper.getFileDataCount(getFileDataDTO);

        Map<String, Object> map = buildResultMap(columnInfoList, fileData, count);
        return ResultEntity.successMessage(map);
    }

    /**
     * Puts together the three keys the browse front end reads: columnInfoList, dataList and total.
     */
    private Map<String, Object> buildResultMap(List<Map<String, Object>> columnInfoList, List<Map> fileData, Integer total) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("columnInfoList", columnInfoList);
        resultMap.put("dataList", fileData);
        resultMap.put("total", total);
        return resultMap;
    }

    @Override
    public ResultEntity<ResFileDocument> getFileDataSingleRecordByQuery(GetFileDataDTO getFileDataDTO, String platCode, String tokenId) {
        ResFileDocument resFileDocument =  ResFileHelper.getFileDataSingleRecordByQuery(getFileDataDTO, platCode, tokenId);
        return ResultEntity.successMessage(resFileDocument);
    }

    /**
     * Builds one search text from the simplified title, the simplified search value and each
     * non-empty tag, separated by spaces; when the title is empty the text starts with a space. It
     * searches the plan index through a single filter on recommend_search_txt with the caller's
     * paging. Each hit is mapped to a ResFileDTO, and hits that cannot be parsed are logged and
     * skipped.
     */
    @Override
    public ResultEntity<List<ResFileDTO>> getRecommendedFileData(GetFileDataDTO getFileDataDTO, String platCode, String tokenId) {
        LogHelper.info("【推荐方案接口参数】" + JSONObject.toJSONString(getFileDataDTO));

        getFileDataDTO.setPlatCode(platCode);
        //根据title、searchValue和标签拼接搜索文本
        StringBuilder searchTxtBuilder = new StringBuilder();
        if (!org.apache.commons.lang.StringUtils.isEmpty(getFileDataDTO.getTitle())) {
            searchTxtBuilder.append(ElasticsearchDataHelp.simplifySearchTxt(getFileDataDTO.getTitle()));
        }
        if (!org.apache.commons.lang.StringUtils.isEmpty(getFileDataDTO.getSearchValue())) {
            searchTxtBuilder.append(" ").append(ElasticsearchDataHelp.simplifySearchTxt(getFileDataDTO.getSearchValue()));
        }
        if (!CollectionUtils.isEmpty(getFileDataDTO.getTags())) {
            for (String item : getFileDataDTO.getTags()) {
                if(!org.apache.commons.lang.StringUtils.isEmpty(item)){
                    searchTxtBuilder.append(" ").append(item);
                }
            }
        }
        //搜索的
        DCQueryModelDTO  queryModelDTO = new DCQueryModelDTO();
        queryModelDTO.setFilterModel(new FilterModelDTO());
        queryModelDTO.getFilterModel().setFilterGroupModel(new ArrayList<>());
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        filterGroupModelDTO.setFilterFields(new ArrayList<>());
        FilterFieldDTO filterFieldDTO = new FilterFieldDTO();
        filterFieldDTO.setFieldType(10);
        filterFieldDTO.setFieldName("recommend_search_txt");
        filterFieldDTO.setFieldValue(searchTxtBuilder.toString());
        filterFieldDTO.setOperationType(10);
        filterGroupModelDTO.getFilterFields().add(filterFieldDTO);
        queryModelDTO.getFilterModel().getFilterGroupModel().add(filterGroupModelDTO);
        queryModelDTO.setPageSize(getFileDataDTO.getPageSize());
        queryModelDTO.setPageIndex(getFileDataDTO.getPageIndex());
        // Set on the shared static mapper on each call, which changes naming for every other user
        // of OBJECT_MAPPER.
        OBJECT_MAPPER.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        //decide index
        PageQueryResult<String> searchResult = ElasticsearchDataHelp.pageSearch(queryModelDTO, PLAN_INDEX_NAME);
        List<ResFileDTO> resFileDTOS = new ArrayList<>();
        //将结果转换为 ResFileDTO
        if(!CollectionUtils.isEmpty(searchResult.getList() )) {

            for (String str : searchResult.getList()) {
                DcPlanPO document = null;
                try {
                    document = OBJECT_MAPPER.readValue(str, DcPlanPO.class);
                } catch (JsonProcessingException e) {
                    LogHelper.error("解析文档对象失败，具体信息：" + ExceptionUtil.getStackTraceMsg(e));
                }
                if (document == null) {
                    continue;
                }
                ResFileDTO resFileDTO = new ResFileDTO();
                resFileDTO.setFileId(String.valueOf(document.getFileId()));
                resFileDTO.setFileName(document.getFileName());
                resFileDTO.setFileTableId(document.getFileTableId());
                // The suffix is the text after the last dot: "plan.v2.docx" gives "docx", and a
                // name with no dot gives the whole name because lastIndexOf returns -1.
                resFileDTO.setFileSuffix(document.getFileName().substring(document.getFileName().lastIndexOf(".")+1));
                // haveTags is true when the plan document's tags are neither null nor empty.
                resFileDTO.setHaveTags(!StringUtils.isEmpty(document.getTags()));
                resFileDTO.setPlatCode(document.getPlatCode());
                resFileDTO.setSpecialDatabaseId(document.getSpecialDatabaseId());
                resFileDTOS.add(resFileDTO);
            }
        }

        return ResultEntity.successMessage(resFileDTOS);
    }
}
