/*
 * Keeps catalog rows for the columns of a file table in step with two other sources: the physical
 * table behind the file table's data source, and the data items held by the remote data-standard
 * service. Listing loads the rows, checks each one against the live column list to recompute a
 * synced or unsynced status, writes changed statuses back, and then enriches one filtered page
 * with rule, code-table and data-item details. Add, update, bind, cancel, import and delete change
 * catalog rows and adjust the reference and sync counts of remote data items. syncFileFieldsToDB
 * creates or alters physical columns, and fromDbSyncFileField copies physical columns back into
 * rows. Progress and failures are published as log messages and field messages through
 * RabbitMQUtil, and DAOs and managers are looked up through ServiceUtil by platform code, mostly
 * getDefaultCode().
 */
package com.prirera.data.resource.service.file.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.file.HandleFileFiledStatusDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.service.file.IFileInfoField;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.log.CommonLogHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.resource.service.metadata.impl.InfoItemManager;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.log.LogHelper;
import org.springframework.util.ObjectUtils;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.vo.desensitize.DataDesensitizeVO;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.framework.utils.DBKeywordUtil;
import com.prirera.framework.utils.WorkerId;
import java.util.Date;
import com.prirera.data.center.entity.dto.resource.metadata.InfoItemPropertyDTO;
import com.prirera.data.center.entity.dto.resource.metadata.SyncInformationMsgDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.ImportDataItemDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.framework.utils.RabbitMQUtil;
import java.util.Arrays;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckDataItemNameDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.data.center.entity.dto.resource.file.GetFileFieldsUsageDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteFileFieldsMsg;
import com.prirera.data.center.entity.vo.resource.file.FileFieldUsageVO;
import com.prirera.data.center.entity.vo.resource.file.FileTableUsedInterfaceVO;
import com.prirera.data.resource.entity.dto.file.DelFileInfoFieldDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.resource.entity.dto.file.SyncFileFieldToDbDTO;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.data.center.entity.dto.databasestruct.ColumnParamDTO;
import com.prirera.data.center.entity.dto.databasestruct.TableParamDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import java.util.HashSet;
import java.util.Set;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataTypeParamDTO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.resource.entity.dto.file.FromDbSyncFileFieldDTO;
import com.google.common.base.Joiner;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.vo.standard.rule.RuleInstanceVO;
import com.prirera.data.resource.entity.dto.metadata.BindTheDataItemFileInfoFieldDTO;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.dcbase.util.TokenUtil;

/**
 * Abstract, so only subclasses are instantiated, and their getDefaultCode value picks the platform
 * whose DAOs are used. Refresh scope lets the two injected properties below be re-read at runtime.
 */
@RefreshScope
public abstract class FileInfoFieldManager implements IFileInfoField, IManage {

    /*** 表后缀 */
    private static final String HISTORY_TABLE_SUFFIX = "_history";
    /**
     * 物理字段名称
     */
    private static final String DATA_ITEM_NAME = "物理字段名称【";
    /**
     * 为主键时不能和文件表内置字段相同
     */
    private static final String CHECK_MSG = "】为主键时不能和文件表内置字段相同";
    /**
     * 字段编码
     */
    private static final String FIELD_CODE = "字段编码【";
    private static final String IS_EXIST = "】已存在";

    /**
     * Remote data-standard client. Data sources, metadata types, data items and their counts, code
     * tables, rule configs and rule instances all come from it, and its results are read through
     * getObj().
     */
    @Autowired
    DataStandardClient dataStandardClient;


    /**
     * Remote interface-service client. It finds which collection interfaces use a file table's
     * fields and strips deleted field ids from their configs.
     */
    @Autowired
    DataInterfaceClient dataInterfaceClient;

    /**
     * Decides whether history tables are enabled for file tables, and rebuilds the history table
     * after structural changes.
     */
    @Autowired
    private HistoryTableManager historyTableManager;

    @Autowired
    IMetadataField metadataField;

    /**
     * Turns the filter, paging and sort parts of a DCQueryModelDTO into a SQL fragment for the
     * catalog store's dialect.
     */
    @Autowired
    private IQuery query;


    /**
     * Default length for new Int and Float fields when the request gives none (see
     * setDefaultFieldInfo).
     */
    private static final Integer FIELD_LENGTH_10 = 10;

    /**
     * Default length for new Guid fields when the request gives none.
     */
    private static final Integer FIELD_LENGTH_36 = 36;

    /**
     * Default length for new String fields when the request gives none.
     */
    private static final Integer FIELD_LENGTH_50 = 50;

    /**
     * Length forced onto the hash-code system field before a sync (see checkHideFieldsStatus),
     * which also marks that field unsynced.
     */
    private static final Integer FIELD_LENGTH_500 = 500;

    final int oracleMaxLength = 2000;

    /**
     * Dialect of the database that holds the catalog rows, defaulting to mysql. It drives WHERE
     * building, the sqlserver escape flag and the fieldCode rewrite. It is not the dialect of a
     * file table's data source, which several methods read from DataSourceVO.getType instead.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * Compared with DCConst.PrimaryKeyMode.GUID to choose 36-character string key columns over
     * bigint. No default is given, so Spring cannot create the bean when the property is absent.
     */
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;


    /**
     * Plain listing that copies the rows returned for the table into view objects. It does not
     * recompute sync status or look up rules, code tables or data items.
     */
    @Override
    public ResultEntity<List<FileInfoFieldVO>> selectFileInfoFieldList(Long fileTableId) {
        List<FileInfoFieldPO> fileInfoFieldList = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileTableId);
        List<FileInfoFieldVO> list = new ArrayList<>();
        FileInfoFieldVO fileInfoFieldVO = null;
        for (FileInfoFieldPO item : fileInfoFieldList) {
            fileInfoFieldVO = new FileInfoFieldVO();
            BeanUtils.copyProperties(item, fileInfoFieldVO);
            list.add(fileInfoFieldVO);
        }
        return ResultEntity.successMessage(list);
    }


    /**
     * 获取文件列的具体信息
     */
    @Override
    public ResultEntity<Map> selectFileInfoFieldList(GetFileInfoFieldListDTO getFileInfoFieldListDTO) {
        // May be null. The page then holds every visible row and no total is returned.
        DCQueryModelDTO queryModel = getFileInfoFieldListDTO.getQuery();
        List<Long> notInFieldId = new ArrayList<>();
        String whereSql = null;
        // The table row must exist. Its data source id decides whether the live table can be read
        // at all.
        FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).selectFileInfoTable(getFileInfoFieldListDTO.getFileTableId());
        //获取dataSource信息
        DataSourceVO dataSourceVO = null;
        // With no data source, dataSourceVO stays null and so does the provider built below. The
        // live column list is then empty and every field is judged unsynced.
        if (fileInfoTablePO.getDataSourceId() != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj();
        }

        DataStructProvider dataStructProvider = getDataBaseProviderByDataSource(dataSourceVO, fileInfoTablePO.getDataSourceId(), getFileInfoFieldListDTO.getTokenId());
        // Gives an empty list, not null, when there is no provider or the physical table cannot be
        // read.
        List<DBColumnDTO> dbColumns = getFileDBFields(fileInfoTablePO, dataStructProvider);
        //获取字段类型
        List<MetadataTypeVO> metadataTypeVOList = dataStandardClient.getMetadataTypeList(getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj();
        // Status is recomputed over all rows the DAO returns for the table, not just the requested
        // page. The duplicate-name pass in handleFileFiledStatus needs that full list, hence the
        // null WHERE.
        List<FileInfoFieldPO> allFileInfoFieldList = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(), null);
        List<FileInfoFieldVO> list = new ArrayList<>();
        Map<Long, HandleFileFiledStatusDTO> handleFileFiledStatusMap = new HashMap<>();
        // Each call sets item.fieldStatus in memory, records the old and new status in
        // handleFileFiledStatusMap, and adds unsynced system fields to notInFieldId. The returned
        // view object is discarded here.
        for (FileInfoFieldPO item : allFileInfoFieldList) {
            /*构建文件列的具体信息*/
            getFileInfoFieldVO(item, dbColumns, metadataTypeVOList, dataSourceVO != null ? dataSourceVO.getType() : null,
                    getFileInfoFieldListDTO.getTokenId(), notInFieldId, dataStructProvider, fileInfoTablePO.getFileTableName(), handleFileFiledStatusMap);

        }
        /*处理文件字段的状态*/
        handleFileFiledStatus(allFileInfoFieldList, handleFileFiledStatusMap, getFileInfoFieldListDTO, fileInfoTablePO, dataStructProvider);
        // Joins the hidden ids with commas, so [11, 12] gives "11,12" and an empty list gives an
        // empty string.
        StringBuilder notInFieldIdStr = new StringBuilder();
        for (int i = 0; i < notInFieldId.size(); i++) {
            Long fieldId = notInFieldId.get(i);
            if (i == notInFieldId.size() - 1) {
                notInFieldIdStr.append(fieldId);
            } else {
                notInFieldIdStr.append(fieldId).append(",");
            }
        }
        // Unsynced system fields are hidden from the page through a NOT IN condition on fieldid.
        // Without any, the prefix is empty.
        if (!StringUtils.isEmpty(notInFieldIdStr.toString())) {
            whereSql = "and fieldid not in (" + notInFieldIdStr + ")";
        } else {
            whereSql = "";
        }
        if (queryModel != null) {
            boolean isEscapeStr = false;
            // Escaping follows the catalog store dialect, not the data source's, and only
            // sqlserver turns it on.
            if (dbType.equalsIgnoreCase("sqlserver")) {
                isEscapeStr = true;
            }

            String queryWhereSql = query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
            // " and " is prepended only when a filter model exists, because the fragment follows
            // the hidden-field condition inside one WHERE string.
            if (!StringUtil.isEmpty(queryWhereSql) && queryModel.getFilterModel() != null) {
                queryWhereSql = " and " + queryWhereSql;
            }
            // getWhereSql rewrites the camelCase fieldCode column to field_code before the DAO
            // runs the SQL.
            whereSql = getWhereSql(whereSql + " " + queryWhereSql);
        }
        // Kept apart from whereSql because whereSql is rebuilt below for the count, and the count
        // still has to exclude the hidden system fields.
        String hiddenWhereSql = notInFieldId.isEmpty() ? "" : "and fieldid not in (" + notInFieldIdStr + ")";
        /*已存在的文件列信息*/
        List<FileInfoFieldPO> fileInfoFieldList = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(), whereSql);
        // Every rule config of the platform, keyed by id. On a duplicate id the later entry wins.
        Map<Long, RuleConfigVO> allRuleConfigIdNames = dataStandardClient.getAllRuleConfigNameAndScope(getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(RuleConfigVO::getId, Function.identity(), (k1, k2) -> k2));
        Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap = new HashMap<>();
        // Distinct code-table ids referenced by the page's rows. With an empty page the map stays
        // empty and no remote call is made.
        List<Long> codeTableIds = fileInfoFieldList.stream().map(FileInfoFieldPO::getDataRange).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        if (codeTableIds != null && !codeTableIds.isEmpty()) {
            allMetadataCommonCodeVOMap = dataStandardClient.getMetadataCommonCodeByIds(codeTableIds, getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(MetadataCommonCodeVO::getCodeTableId, Function.identity(), (k1, k2) -> k2));
        }
        //获取要用的物理字段信息
        List<Long> dataItemIds = fileInfoFieldList.stream().map(FileInfoFieldPO::getDataItemId).collect(Collectors.toList());
        // One remote call covers every data item the page's rows reference. The map below keeps
        // the later entry on a duplicate id.
        List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj();
        Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList = metadataEntityDataItemVOList.stream().collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId, Function.identity(), (k1, k2) -> k2));
        // Distinct type codes of those data items. The type lookup is skipped when this list is
        // empty.
        List<String> codeList = metadataEntityDataItemVOList.stream().map(MetadataEntityDataItemVO::getDataItemType).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap = CollectionUtils.isEmpty(codeList) ?
                new HashMap<>(0) : dataStandardClient.getMetadataDataItemTypeByCodeList(codeList,
                getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(MetadataDataItemTypeVO::getTypeCode, Function.identity(), (k1, k2) -> k2));
        /*构建List<FileInfoFieldVO>*/
        buildFieldListDTO(getFileInfoFieldListDTO,
                ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class), list, fileInfoFieldList, allRuleConfigIdNames, allMetadataCommonCodeVOMap, allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap);
        // The response always holds "list"; it holds "total" only when a page size was sent.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("list", list);
        // Page size, index and sort are cleared on the caller's query model, so the second WHERE
        // build yields only the filter. The count then combines the hidden-field condition with
        // that filter. The caller's DTO is left changed.
        if (queryModel != null && getFileInfoFieldListDTO.getQuery().getPageSize() != null) {
            getFileInfoFieldListDTO.getQuery().setPageSize(null);
            getFileInfoFieldListDTO.getQuery().setPageIndex(null);
            getFileInfoFieldListDTO.getQuery().setSortModels(null);
            boolean isEscapeStr = false;
            if (dbType.equalsIgnoreCase("sqlserver")) {
                isEscapeStr = true;
            }
            whereSql = query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
            if (!StringUtil.isEmpty(whereSql) && queryModel.getFilterModel() != null) {
                whereSql = " and " + whereSql;
            }
            // Counts matching rows across the whole table, not just the returned page.
            Integer total = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).selectFileInfoFieldsCountByFileTableId(getFileInfoFieldListDTO.getFileTableId(), getWhereSql(hiddenWhereSql + " " + whereSql));
            resultMap.put("total", total);
        }
        return ResultEntity.successMessage(resultMap);
    }

    /**
     * 获取key为CodeTableId的Map集合
     */
    public Map<Long, MetadataCommonCodeVO> processCodeTableIds(String platCode, String tokenId, List<Long> dataRanges) {
        try {
            List<MetadataCommonCodeVO> commonCodeVOs = getBatchMetadataCommonCode(platCode, tokenId, dataRanges);

            Map<Long, MetadataCommonCodeVO> commonCodeMap = commonCodeVOs.stream()
                    .collect(Collectors.toMap(MetadataCommonCodeVO::getCodeTableId, Function.identity()));

            return commonCodeMap;
        } catch (Exception e) {
            // 记录异常信息
            CommonLogHelper.consoleError(ExceptionUtil.getStackTraceMsg(e), "dataStandardClient远程连接错误", DCConst.ServerClientType.RESOURCE);
            return Collections.emptyMap();
        }
    }


    /**
     * A single remote call; the list is taken from getObj() of the result.
     */
    private List<MetadataCommonCodeVO> getBatchMetadataCommonCode(String platCode, String tokenId, List<Long> dataRanges) {

        return dataStandardClient.getMetadataCommonCodeByIds(dataRanges, platCode, tokenId).getObj();


    }


    /**
     * Outside postgresql only the backtick-quoted form is rewritten, so "`fieldCode` like 'a%'"
     * becomes "`field_code` like 'a%'". Under postgresql every bare fieldCode is rewritten.
     * replaceAll takes a regex, but neither pattern contains special characters.
     */
    private String getWhereSql(String whereSql) {
        if (!Objects.equals(dbType, "postgresql")) {
            whereSql = whereSql.replaceAll("`fieldCode`", "`field_code`");
        } else {
            whereSql = whereSql.replaceAll("fieldCode", "field_code");
        }
        return whereSql;
    }

    /**
     * 处理文件字段的状态
     */
    private void handleFileFiledStatus(List<FileInfoFieldPO> allFileInfoFieldList, Map<Long, HandleFileFiledStatusDTO> handleFileFiledStatusMap, GetFileInfoFieldListDTO getFileInfoFieldListDTO,
                                       FileInfoTablePO fileInfoTablePO, DataStructProvider dataStructProvider) {

        // Rows are grouped by exact field name. When more than one row of a name was judged
        // synced, the first keeps TRUE and the rest become FALSE. For example, two rows named
        // "age" that both match column age end with one synced and one unsynced.
        Map<String, List<FileInfoFieldPO>> fileFiledMap = allFileInfoFieldList.stream().collect(Collectors.groupingBy(FileInfoFieldPO::getFieldName));
        for (Map.Entry<String, List<FileInfoFieldPO>> entry : fileFiledMap.entrySet()) {

            List<FileInfoFieldPO> sameFileInfoFieldPOList = entry.getValue();
            sameFileInfoFieldPOList = sameFileInfoFieldPOList.stream().filter(s -> DCConst.TRUE.equals(s.getFieldStatus())).collect(Collectors.toList());
            if (sameFileInfoFieldPOList.size() > 1) {
                for (int i = 0; i < sameFileInfoFieldPOList.size(); i++) {
                    // Every field id has an entry because the listing loop filled the map for each
                    // row, so this method must run after that loop.
                    HandleFileFiledStatusDTO handleFileFiledStatusDTO = handleFileFiledStatusMap.get(sameFileInfoFieldPOList.get(i).getFieldId());
                    if (i == 0) {
                        handleFileFiledStatusDTO.setNewFiledStatus(DCConst.TRUE);
                    } else {
                        handleFileFiledStatusDTO.setNewFiledStatus(DCConst.FALSE);
                    }
                }
            }
        }

        // Second pass. Only rows whose new status differs from the stored one are written, so an
        // unchanged table causes no writes, count changes or log messages.
        for (Map.Entry<Long, HandleFileFiledStatusDTO> entry : handleFileFiledStatusMap.entrySet()) {
            HandleFileFiledStatusDTO handleFileFiledStatusDTO = entry.getValue();
            if (!handleFileFiledStatusDTO.getNewFiledStatus().equals(handleFileFiledStatusDTO.getOldFiledStatus())) {
                // The row is found by id in the full list. get() relies on every map key having
                // come from that same list.
                FileInfoFieldPO fileInfoFieldPO = allFileInfoFieldList.stream().filter(s -> s.getFieldId().equals(handleFileFiledStatusDTO.getFiledId())).findFirst().get();
                fileInfoFieldPO.setFieldStatus(handleFileFiledStatusDTO.getNewFiledStatus());
                ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).updateFileInfoFieldSelective(fileInfoFieldPO);
                // Becoming synced adds one to the data item's sync count and logs the change, both
                // only when the field is linked to a data item.
                if (DCConst.TRUE.equals(handleFileFiledStatusDTO.getNewFiledStatus())) {
                    //只有关联了主数据字段才会增加
                    if (fileInfoFieldPO.getDataItemId() != null) {
                        dataStandardClient.updateSyncInstanceCount(fileInfoFieldPO.getDataItemId(), true, getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                        logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】与实际物理字段作对比，符合规则，从【未同步】变为【同步】", getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                    }
                } else {
                    // Becoming unsynced subtracts one from a linked data item's sync count. The
                    // log then names the cause: no provider (connection lost), no physical table,
                    // or a table changed by hand.
                    if (fileInfoFieldPO.getDataItemId() != null) {
                        dataStandardClient.updateSyncInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                    }
                    if (dataStructProvider != null) {
                        if (!dataStructProvider.isExistsTable(fileInfoTablePO.getFileTableName())) {
                            logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】从【同步】变为【未同步】,因为该数据源下不存在物理表导致", getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                        } else {
                            logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】从【同步】变为【未同步】,因为人为修改了物理表导致", getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                        }
                    } else {
                        logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】从【同步】变为【未同步】,因为数据库连接断开导致", getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                    }
                }
            }
        }
    }


    /**
     * Turns the page's rows into view objects numbered from the page offset; pageIndex 2 and
     * pageSize 20 number the first row 41. The code-table map fetched here holds only non-null
     * ranges and feeds the sealed flag. allMetadataCommonCodeVOMap feeds the code-table name.
     */
    private void buildFieldListDTO(GetFileInfoFieldListDTO getFileInfoFieldListDTO,
                                   IFileInfoFieldDao fileInfoFieldDao,
                                   List<FileInfoFieldVO> list,
                                   List<FileInfoFieldPO> fileInfoFieldList,
                                   Map<Long, RuleConfigVO> allRuleConfigIdNames,
                                   Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap,
                                   Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList,
                                   Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap) {
        List<Long> dataRangeList = fileInfoFieldList.stream()
                .map(FileInfoFieldPO::getDataRange).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        Integer count = getCurrentPage(getFileInfoFieldListDTO);
        // A failure inside processCodeTableIds yields an empty map, which marks every field as not
        // encapsulated rather than failing the listing.
        Map<Long, MetadataCommonCodeVO> longMetadataCommonCodeVOMap = processCodeTableIds(getDefaultCode(), getFileInfoFieldListDTO.getTokenId(), dataRangeList);
        for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldList) {
            FileInfoFieldVO fileInfoFieldVO = getFileInfoFieldVO(fileInfoFieldPO, allRuleConfigIdNames, allMetadataCommonCodeVOMap, allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap);
            fileInfoFieldVO.setSequentialField(++count);
            // Runs after getFileInfoFieldVO, which may already have cleared dataRange for an
            // unknown code table. Such a field then reads as not encapsulated.
            updateIsFieldEncapsulated(fileInfoFieldVO, longMetadataCommonCodeVOMap);

            // Missing display flags are shown as TRUE, for browse here and for edit just below.
            if (fileInfoFieldVO.getShowInBrowse() == null) {
                fileInfoFieldVO.setShowInBrowse(DCConst.TRUE);
            }

            if (fileInfoFieldVO.getShowInEdit() == null) {
                fileInfoFieldVO.setShowInEdit(DCConst.TRUE);
            }

            list.add(fileInfoFieldVO);
        }
    }

    /**
     * Sets FALSE when there is no map or no code table for the field's range, and TRUE when the
     * code table's state equals HAVE_SEALED. Any other state leaves the flag as it was. A null
     * dataRange finds no code table.
     */
    public void updateIsFieldEncapsulated(FileInfoFieldVO fileInfoFieldVO, Map<Long, MetadataCommonCodeVO> longMetadataCommonCodeVOMap) {
        MetadataCommonCodeVO commonCodeVO = longMetadataCommonCodeVOMap.get(fileInfoFieldVO.getDataRange());
        if (ObjectUtils.isEmpty(longMetadataCommonCodeVOMap) || ObjectUtils.isEmpty(commonCodeVO)) {
            fileInfoFieldVO.setIsFieldEncapsulated(DCConst.FALSE);
        } else {
            if(Objects.equals(DCConst.CodeTableState.HAVE_SEALED, commonCodeVO.getCodeTableState())) {
                fileInfoFieldVO.setIsFieldEncapsulated(DCConst.TRUE);
            }
        }
    }


    /**
     * Returns pageIndex * pageSize, or 0 when either value or the query itself is missing.
     * buildFieldListDTO pre-increments from this value.
     */
    private Integer getCurrentPage(GetFileInfoFieldListDTO getFileInfoFieldListDTO) {
        int count=0;
        if(getFileInfoFieldListDTO!=null && getFileInfoFieldListDTO.getQuery()!=null) {
            Integer pageIndex=getFileInfoFieldListDTO.getQuery().getPageIndex();
            Integer pageSize=getFileInfoFieldListDTO.getQuery().getPageSize();
            if(pageIndex!=null && pageSize!=null) {
                count=pageIndex*pageSize;
            }
        }
        return count;
    }

    /**
     * Fills a view object for one stored row from the prefetched maps, with no remote calls.
     * Linked fields get the data item's CN name, code, type and type name. Non-system linked
     * fields also get rule names. A range whose code table is missing from the map is cleared.
     * Fields without a data item skip all of this and get type "0".
     */
    private FileInfoFieldVO getFileInfoFieldVO(FileInfoFieldPO fileInfoFieldPO,
                                               Map<Long, RuleConfigVO> allRuleConfigIdNames,
                                               Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap,
                                               Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList,
                                               Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap) {
        FileInfoFieldVO fileInfoFieldVO = new FileInfoFieldVO();
        BeanUtils.copyProperties(fileInfoFieldPO,fileInfoFieldVO);
        if (fileInfoFieldPO.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = allMetadataEntityDataItemVOList.get(fileInfoFieldPO.getDataItemId());
            boolean isHasCreateTable = false;
            if (metadataEntityDataItemVO != null) {
                fileInfoFieldVO.setDataItemCNName(metadataEntityDataItemVO.getDataItemCnName());
                fileInfoFieldVO.setDataItemCode(metadataEntityDataItemVO.getDataItemCode());
                fileInfoFieldVO.setDataItemType(metadataEntityDataItemVO.getDataItemType());
                fileInfoFieldVO.setDataRange(fileInfoFieldPO.getDataRange());
                fileInfoFieldVO.setDataRangeConfig(fileInfoFieldPO.getDataRangeConfig());
                fileInfoFieldPO.setDataRule(fileInfoFieldPO.getDataRule());
                // Reset here, then filled by setDataRuleName below unless the field is a file
                // system field.
                fileInfoFieldVO.setDataRuleName(null);
                fileInfoFieldVO.setDataRuleDescription(fileInfoFieldPO.getDataRuleDescription());
                MetadataDataItemTypeVO metadataDataItemTypeVO = allMetadataDataItemTypeMap.get(fileInfoFieldVO.getDataItemType());
                if (metadataDataItemTypeVO != null) {
                    fileInfoFieldVO.setDataItemTypeName(metadataDataItemTypeVO.getName());
                }
            }
            // System fields are matched on the lower-cased name and get neither rule names nor an
            // unavailable-rule list.
            if (!SysFieldHelper.fileSysFieldContains(fileInfoFieldVO.getFieldName().toLowerCase())) {
                setDataRuleName(fileInfoFieldVO, allRuleConfigIdNames);
            }
            // A range that points at a code table the batch lookup did not return is dropped
            // together with its name, so the view shows no dangling range.
            if (fileInfoFieldVO.getDataRange() != null) {
                MetadataCommonCodeVO metadataCommonCodeVO = allMetadataCommonCodeVOMap.get(fileInfoFieldVO.getDataRange());
                if (metadataCommonCodeVO != null) {
                    fileInfoFieldVO.setCodeTableName(metadataCommonCodeVO.getCodeTableName());
                } else {
                    fileInfoFieldVO.setCodeTableName(null);
                    fileInfoFieldVO.setDataRange(null);
                }
            } else {
                fileInfoFieldVO.setCodeTableName(null);
            }
        }

        // "0" is the same data item type that addFileInfoField treats as a non-referencing data
        // item.
        if (fileInfoFieldVO.getDataItemType() == null) {
            fileInfoFieldVO.setDataItemType("0");
        }
        return fileInfoFieldVO;
    }


    /**
     * A field counts as synced only when a live column has the same name ignoring case, passes
     * checkDataType including the length and scale check, and has nullability equal to the field's
     * isRequired. The dbType parameter here is the data source's dialect and shadows the field of
     * the same name. The new status is set on the row in memory; handleFileFiledStatus saves it
     * later.
     */
    private FileInfoFieldVO getFileInfoFieldVO(FileInfoFieldPO item
            , List<DBColumnDTO> dbColumns
            , List<MetadataTypeVO> metadataTypeVOList
            , String dbType
            , String tokenId
            , List<Long> notInFieldId
            , DataStructProvider dataStructProvider
            , String tableName
            ,Map<Long, HandleFileFiledStatusDTO> handleFileFiledStatusMap) {
        HandleFileFiledStatusDTO handleFileFiledStatusDTO = new HandleFileFiledStatusDTO();
        handleFileFiledStatusDTO.setFiledId(item.getFieldId());
        // Unboxed, so the stored status must not be null.
        int oldFiledStatus = item.getFieldStatus();
        handleFileFiledStatusDTO.setOldFiledStatus(oldFiledStatus);

        FileInfoFieldVO fileInfoFieldVO = new FileInfoFieldVO();
        BeanUtils.copyProperties(item, fileInfoFieldVO);

        boolean isHasCreateTable = false;
        // Stops at the first column that passes both checks. A same-named column that fails a
        // check lets the loop continue.
        for (DBColumnDTO dbColumn : dbColumns) {

            if (dbColumn.getColumnName().equalsIgnoreCase(item.getFieldName())) {
                if (checkDataType(item, dbColumn, tokenId, metadataTypeVOList, dbType, true) && checkFieldIsRequired(dbColumn.getColumnName(), dataStructProvider, tableName, item.getIsRequired())) {
                    isHasCreateTable = true;
                    break;
                }
            }

        }
        // In memory only. handleFileFiledStatus compares this value with the old status and
        // persists the changes.
        if (!isHasCreateTable) {
            item.setFieldStatus(DCConst.FALSE);
        } else {
            item.setFieldStatus(DCConst.TRUE);
        }
        fileInfoFieldVO.setFieldStatus(item.getFieldStatus());

        // Unsynced system fields go into notInFieldId and are hidden from both the page and the
        // total.
        if (DCConst.TRUE.equals(fileInfoFieldVO.getIsSystem())) {
            if (DCConst.FALSE.equals(fileInfoFieldVO.getFieldStatus())) {
                notInFieldId.add(fileInfoFieldVO.getFieldId());
            }
        }
        handleFileFiledStatusDTO.setNewFiledStatus(item.getFieldStatus());
        handleFileFiledStatusMap.put(handleFileFiledStatusDTO.getFiledId(), handleFileFiledStatusDTO);
        return fileInfoFieldVO;
    }

    /**
     * Returns false when there is no provider or the provider cannot tell the nullability.
     * Otherwise it returns true only when the provider's value equals the field's isRequired, so
     * both sides must use the same coding.
     */
    private boolean checkFieldIsRequired(String fieldName, DataStructProvider dataStructProvider, String tableName, Integer fileInfoFieldIsRequired) {
        boolean fieldIsRequired = false;
        if (dataStructProvider!=null) {
            Integer isRequired = dataStructProvider.isColumnNotNull(tableName, fieldName);
            if (isRequired != null && fileInfoFieldIsRequired.equals(isRequired)) {
                fieldIsRequired = true;
            }
        }
        return fieldIsRequired;
    }

    private void handleFileFieldSyncStatus(FileInfoFieldPO item, String tokenId, boolean haveDbColumn, boolean isAdd) {
        if (DCConst.FALSE.equals(item.getFieldStatus())) {
            return;
        }
        /** 引用字段、默认有字段、且存储表结构发生变更时、同步关联实体数量进行变更 */
        if (DCConst.TRUE.equals(item.getIsReference()) && DCConst.TRUE.equals(item.getFieldStatus()) && !haveDbColumn && item.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(item.getDataItemId(), getDefaultCode(), tokenId).getObj();
            dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(), isAdd, getDefaultCode(), tokenId);
        }
        Integer fieldStatus = haveDbColumn ? DCConst.TRUE : DCConst.FALSE;
        /** 字段存在、且状态一致时、校验通过，反之调整状态*/
        if (item != null && !fieldStatus.equals(item.getFieldStatus())) {
            item.setFieldStatus(fieldStatus);
            FileInfoFieldPO updateFileInfoField = new FileInfoFieldPO();
            updateFileInfoField.setFieldId(item.getFieldId());
            updateFileInfoField.setFieldStatus(fieldStatus);
            IFileInfoFieldDao iFileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
            iFileInfoFieldDao.updateFileInfoFieldSelective(updateFileInfoField);
        }
    }

    /**
     * Gives an empty list rather than null, both without a provider and when the table struct
     * comes back null, so callers can loop without checks.
     */
    private List<DBColumnDTO> getFileDBFields(FileInfoTablePO fileInfoTablePO, DataStructProvider dataStructProvider){
        if(dataStructProvider==null) return new ArrayList<>();
        List<DBColumnDTO> dbColumns = dataStructProvider.getEntityDbTableStruct(fileInfoTablePO.getFileTableName(),null);
        if (dbColumns == null) {
            dbColumns = new ArrayList<>();
        }
        return dbColumns;
    }

    /**
     * Returns null when the table has no data source. Otherwise the VO is copied into a
     * DataSourceDTO and the provider built from it is returned.
     */
    private DataStructProvider getDataBaseProviderByDataSource(DataSourceVO dataSourceVO, Long dataSourceId, String tokenId) {
        if(dataSourceVO==null) return null;
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        ResultEntity<DataStructProvider> re = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        DataStructProvider dataBaseProvider = re.getObj();
        return dataBaseProvider;
    }



    /**
     * dataRule holds comma-separated rule ids. For "3,7,x", 3 and 7 are looked up and x is skipped
     * silently because Long.valueOf fails. Ids missing from the map are also skipped. A known rule
     * whose scope is null or does not contain the field type goes into notAvailableRules but is
     * still named. Names are joined with "、".
     */
    private void setDataRuleName(FileInfoFieldVO field, Map<Long, RuleConfigVO> dataRuleNames){
        if(!StringUtils.isEmpty(field.getDataRule())){
            String dataRule = field.getDataRule();
            String[] split = dataRule.split(",");
            List<String> names = new ArrayList<>(split.length);
            List<RuleConfigVO> notAvailableRules =  new ArrayList<>();
            for (String ruleIdStr : split) {
                if(!StringUtil.isEmpty(ruleIdStr)) {
                    try {
                        RuleConfigVO ruleConfig = dataRuleNames.get(Long.valueOf(ruleIdStr));
                        if (ruleConfig != null) {
                            if(ruleConfig.getScope() == null || !ruleConfig.getScope().contains(field.getFieldType())) {
                                RuleConfigVO notAvailable = new RuleConfigVO();
                                notAvailable.setId(ruleConfig.getId());
                                notAvailable.setName(ruleConfig.getName());
                                notAvailableRules.add(notAvailable);
                            }
                            String ruleName = ruleConfig.getName();
                            if (ruleName != null) {
                                names.add(ruleName);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            field.setNotAvailableRules(notAvailableRules);
            field.setDataRuleName(String.join("、",names));
        }
    }

    /**
     * Finds the metadata type whose name equals the field type, takes its comma-separated mapping
     * for the dialect, and compares each trimmed entry with the column's data type ignoring case.
     * With a mapping of "varchar,text", a varchar column matches. With checkDataScale,
     * InfoItemManager.checkDataItemFullColumnType then gives the answer, which also weighs length
     * and scale. An unknown dialect maps to "" and cannot match.
     */
    private boolean checkDataType(FileInfoFieldPO fileInfoFieldPO, DBColumnDTO dbColumn, String tokenId, List<MetadataTypeVO> metadataTypeVOList, String dbType, boolean checkDataScale) {
        String dataTypeName = fileInfoFieldPO.getFieldType();
        String dataMappingList = null;
        String[] dataMappingArr = null;
        String dbMapping = "";
        for (MetadataTypeVO metadataTypeVO : metadataTypeVOList) {
            if(metadataTypeVO.getDataTypeName().equals(dataTypeName)) {
                if("mysql".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getMysqlDbMapping();
                } else if("oracle".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getOracleDbMapping();
                } else if("sqlserver".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getSqlDbMapping();
                } else if("postgresql".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getPgsqlDbMapping();
                } else if("dm".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getDm8DbMapping();
                } else if("kingbase".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getKingBaseDbMapping();
                } else {
                    dbMapping = "";
                }
                dataMappingList = dbMapping;
                dataMappingArr = dataMappingList.split(",");
                for (String dataMapping : dataMappingArr) {
                    if(dataMapping.trim().equalsIgnoreCase(dbColumn.getDataType())) {
                        if(checkDataScale) {
                            return InfoItemManager.checkDataItemFullColumnType(dbType, dbColumn.getDataType(),
                                    dbColumn.getFullColumnType(), metadataTypeVO.getDataTypeName(),
                                    fileInfoFieldPO.getFieldScale(), fileInfoFieldPO.getFieldLength(),
                                    dbColumn.getScale(), dbColumn.getDataLength());
                        }
                        return true;
                    }
                }
            }
        }
        // Reached when no mapping matched, including when the field's type name is not among the
        // metadata types. The whole type list is logged as JSON.
        LogHelper.error(dbColumn.getDataType() + "没有找到[" + dbType + "]对应的类型： " + JSON.toJSONString(metadataTypeVOList));
        return false;
    }

    /**
     * Filtered listing without status recomputation or enrichment. A missing table id returns
     * success with a null list.
     */
    @Override
    public ResultEntity<List<FileInfoFieldVO>> queryFieldByFileTableId(GetFileInfoFieldListDTO getFileInfoFieldListDTO) {
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        if(getFileInfoFieldListDTO.getFileTableId() == null){
            return ResultEntity.successMessage(null);
        }
        DCQueryModelDTO queryModel = getFileInfoFieldListDTO.getQuery();
        String whereSql = null;
        if(queryModel != null) {
            boolean isEscapeStr = false;
            if(dbType.equalsIgnoreCase("sqlserver")){
                isEscapeStr = true;
            }
            whereSql = query.getWhereSqlStr(queryModel, dbType,true,isEscapeStr).getObj();
            if(!StringUtil.isEmpty(whereSql) && queryModel.getFilterModel() != null) {
                whereSql = " and " + whereSql;
            }
        }
        List<FileInfoFieldPO> fileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(),whereSql);
        List<FileInfoFieldVO> list = new ArrayList<>();
        FileInfoFieldVO fileInfoFieldVO = null;
        for (FileInfoFieldPO item : fileInfoFieldList) {
            fileInfoFieldVO = new FileInfoFieldVO();
            BeanUtils.copyProperties(item, fileInfoFieldVO);
            list.add(fileInfoFieldVO);
        }
        return ResultEntity.successMessage(list);
    }

    /**
     * 获取文件信息项下一个序号
     *
     * @return 序号
     */
    @Override
    public ResultEntity<Integer> getNewFileInfoFieldOrder(Long fileTableId) {
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        // The next order is the stored maximum plus one, so 7 gives 8; a table without fields
        // gives 1. Integer.MAX_VALUE is returned unchanged instead of wrapping to a negative
        // number.
        Integer fileInfoFieldOrderMax = fileInfoFieldDao.getFileInfoFieldOrderMax(fileTableId);
        if (fileInfoFieldOrderMax == null) {
            return ResultEntity.successMessage(1);
        }
        Integer nextOrder = fileInfoFieldOrderMax == Integer.MAX_VALUE ? Integer.MAX_VALUE : ++fileInfoFieldOrderMax;
        return ResultEntity.successMessage(nextOrder);
    }
    /**===============================================数据标准相关请求客户端 结束===============================================**/

    @Override
    public ResultEntity<Boolean> addFileInfoField(AddFileInfoFieldDTO addFileInfoFieldDTO, String tokenId) {
        // Checks run in this order: the table is present; the code, CN name and name are unique;
        // the data source is usable and the name is free in both the catalog and the physical
        // table; the name is not a keyword. Only then are defaults filled and the row inserted
        // with status FALSE. No physical column is created here; that happens in
        // syncFileFieldsToDB.
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        IFileInfoTableDao fileInfoTableDao = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);

        FileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(addFileInfoFieldDTO.getFileTableId());

        //文件信息表不存在或已删除, 返回错误
        if (fileInfoTablePO == null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
        }

        // No field id is excluded, and the physical-name check is on.
        ResultEntity<Boolean> resultEntity = checkFileInfoField(fileInfoTablePO.getFileTableId(), null,
                addFileInfoFieldDTO.getFieldCode(), addFileInfoFieldDTO.getFieldOrder(),
                addFileInfoFieldDTO.getFieldCnName(), addFileInfoFieldDTO.getFieldName(), getDefaultCode());
        if (!resultEntity.getCode().equals(0)) {
            return resultEntity;
        }

        DataSourceVO dataSourceVO = null;

        //如果关联数据源id，查询数据源是否存在
        if (fileInfoTablePO.getDataSourceId() != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), tokenId).getObj();
        }

        // A table that names a data source which is missing or deleted stops the add with an error
        // log.
        if (fileInfoTablePO.getDataSourceId() != null) {
            //根据ID获取配置的数据库实例失败 (该文件表关联数据源的id，未查询到数据源)
            if (dataSourceVO == null || DCConst.TRUE.equals(dataSourceVO.getIsDelete())) {
                logErrorInfo(null, "添加文件信息字段出错, 根据Id获取配置的数据库实例失败! " +
                                "文件表名称:" + fileInfoTablePO.getFileTableName() +
                                ", 字段名称:" + addFileInfoFieldDTO.getFieldName() +
                                ", 数据源id:" + fileInfoTablePO.getDataSourceId(),
                        getDefaultCode(), addFileInfoFieldDTO.getTokenId());
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getMessage());
            }

            DataStructProvider dataStructProvider = null;
            // Any exception while reaching the data source, including one from the column check,
            // ends the add with DATA_SOURCE_OPERATION_FAILED.
            try {
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
                }
                dataStructProvider = getDataBaseProviderRet.getObj();
                //判断已有字段或DB的表中是否存在字段
                List<FileInfoFieldPO> checkList = fileInfoFieldDao.getFieldByNameAndFileTableId(addFileInfoFieldDTO.getFieldName(),
                        addFileInfoFieldDTO.getFileTableId(), null);
                // The null third argument excludes no row, so any catalog row with the name blocks
                // the add. An existing physical column of that name blocks it too.
                if (checkList.size() > 0 || dataStructProvider.isColumnExists(fileInfoTablePO.getFileTableName(), addFileInfoFieldDTO.getFieldName())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS.getCode()
                            , "物理字段名称【" + addFileInfoFieldDTO.getFieldName() + "】已存在");
                }
            } catch (Exception e) {
                logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "添加文件信息字段出错, 数据源操作失败！" + "数据源名称：" + dataSourceVO.getName(), getDefaultCode(), addFileInfoFieldDTO.getTokenId());
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getMessage());
            }
        }


        //如果字段英文名为数据库关键字时, 提示用户！
        if (DBKeywordUtil.isDBKeyword(addFileInfoFieldDTO.getFieldName(), dataSourceVO == null ? "mysql" : dataSourceVO.getType())) {
            // The keyword list used is the data source's dialect, or mysql when the table has no
            // data source.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENGLISH_NAME_IS_KEYWORD.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_ENGLISH_NAME_IS_KEYWORD.getMessage());
        }

        //设置默认值
        setDefaultFieldInfo(addFileInfoFieldDTO);

        // setDefaultFieldInfo ran just before, so the row and the data item created below both get
        // the defaulted length, scale and order.
        FileInfoFieldPO fileInfoFieldPO = new FileInfoFieldPO();
        fileInfoFieldPO.setFieldId(WorkerId.getNextId(Long.class));
        fileInfoFieldPO.setFileTableId(addFileInfoFieldDTO.getFileTableId());
        fileInfoFieldPO.setFieldName(addFileInfoFieldDTO.getFieldName());
        fileInfoFieldPO.setFieldCnName(addFileInfoFieldDTO.getFieldCnName());
        fileInfoFieldPO.setFieldType(addFileInfoFieldDTO.getFieldType());
        fileInfoFieldPO.setFieldLength(addFileInfoFieldDTO.getFieldLength());
        fileInfoFieldPO.setFieldScale(addFileInfoFieldDTO.getFieldScale());
        fileInfoFieldPO.setDescription(addFileInfoFieldDTO.getDescription());
        // A sequentialField from the request wins over fieldOrder.
        fileInfoFieldPO.setFieldOrder(addFileInfoFieldDTO.getSequentialField() != null ? addFileInfoFieldDTO.getSequentialField() : addFileInfoFieldDTO.getFieldOrder());
        fileInfoFieldPO.setFieldCode(addFileInfoFieldDTO.getFieldCode());
        fileInfoFieldPO.setUserId(addFileInfoFieldDTO.getUserId());
        fileInfoFieldPO.setOrganizationId(addFileInfoFieldDTO.getOrganizationId());
        fileInfoFieldPO.setCreateTime(new Date());
        fileInfoFieldPO.setUpdateTime(fileInfoFieldPO.getCreateTime());
        fileInfoFieldPO.setIsPrimaryKey(addFileInfoFieldDTO.getIsPrimaryKey());
        fileInfoFieldPO.setIsSystem(DCConst.FALSE);
        fileInfoFieldPO.setFieldStatus(DCConst.FALSE);
        // Anything other than TRUE, including null, is stored as not required. The next step
        // creates a new data item for the field. isReference becomes TRUE unless that item's type
        // is "0", and fieldName is replaced by the data item's name.
        fileInfoFieldPO.setIsRequired(DCConst.TRUE.equals(addFileInfoFieldDTO.getIsRequired()) ? DCConst.TRUE : DCConst.FALSE);

        //查询添加数据项关系
        MetadataEntityDataItemVO dataItemVO = addDataItemFromAddField(addFileInfoFieldDTO, getDefaultCode(), tokenId);

        //设置数据项标识
        fileInfoFieldPO.setIsReference(!"0".equals(dataItemVO.getDataItemType()) ? DCConst.TRUE : DCConst.FALSE);
        //数据项id
        fileInfoFieldPO.setDataItemId(dataItemVO.getDataItemId());
        //数据项名称
        fileInfoFieldPO.setFieldName(dataItemVO.getDataItemName());
        //数据细则
        fileInfoFieldPO.setDataRuleDescription(addFileInfoFieldDTO.getDataRuleDescription());
        // Rules, rule description, code-table range and display flags are taken from the request
        // unchanged.
        fileInfoFieldPO.setDataRule(addFileInfoFieldDTO.getDataRule());
        fileInfoFieldPO.setDataRange(addFileInfoFieldDTO.getDataRange());
        fileInfoFieldPO.setDataRangeConfig(addFileInfoFieldDTO.getDataRangeConfig());
        fileInfoFieldPO.setShowInEdit(addFileInfoFieldDTO.getShowInEdit());
        fileInfoFieldPO.setShowInBrowse(addFileInfoFieldDTO.getShowInBrowse());
        fileInfoFieldPO.setIsDelete(DCConst.FALSE);

        // The log and desensitization run only after a successful insert. A desensitization
        // failure is logged and does not change the successful result.
        if (fileInfoFieldDao.insertFileInfoField(fileInfoFieldPO) > 0) {
            //添加日志
            addSyslog(fileInfoTablePO, addFileInfoFieldDTO);
            makeDesensitization(fileInfoFieldPO, tokenId, addFileInfoFieldDTO);
            return ResultEntity.successMessage(true);
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ADD_FILE_INFO_FIELD_TABLE_FAILED.getCode(),
                StatusCodeEnum.DATA_RESOURCE_ADD_FILE_INFO_FIELD_TABLE_FAILED.getMessage());
    }
    /**
     * Acts only when the request's desensitization flag is 1. Any exception is caught and logged,
     * so the calling save still counts as successful.
     */
    private void makeDesensitization(FileInfoFieldPO fileInfoFieldPO, String tokenId, AddFileInfoFieldDTO addFileInfoFieldDTO) {
        try {

            if (1 == addFileInfoFieldDTO.getIsDesensitization()) {
                DataDesensitizeVO desensitize = buildDesensitization(getDefaultCode(), fileInfoFieldPO,
                        fileInfoFieldPO.getFileTableId(),addFileInfoFieldDTO.isRes);
                ServiceUtil.getDesensitizeManager(getDefaultCode(), IDataDesensitizeService.class).saveOrCancelDataDesensitize(desensitize,tokenId);
            }
        } catch (Exception e) {
            LogHelper.error("字段：【" + addFileInfoFieldDTO.getFieldName() + "】，脱敏失败，具体原因：" + e.getMessage());
        }

    }

    /**
     * Same as the add variant, but reads the resource flag through getIsRes and logs the stored
     * field name.
     */
    private void makeDesensitization(FileInfoFieldPO fileInfoFieldPO, String tokenId, UpdateFileInfoFieldDTO updateFileInfoFieldDTO) {
        try {

            if (1 == updateFileInfoFieldDTO.getIsDesensitization()) {
                DataDesensitizeVO desensitize = buildDesensitization(getDefaultCode(), fileInfoFieldPO,
                        fileInfoFieldPO.getFileTableId(),updateFileInfoFieldDTO.getIsRes());
                ServiceUtil.getDesensitizeManager(getDefaultCode(), IDataDesensitizeService.class).saveOrCancelDataDesensitize(desensitize,tokenId);
            }
        } catch (Exception e) {
            LogHelper.error("字段：【" + fileInfoFieldPO.getFieldName() + "】，脱敏失败，具体原因：" + e.getMessage());
        }

    }

    /**
     * Builds a desensitization record with fixed settings: cover string "******", cover length -1,
     * offset 0, direction 0, table type 1, type 1 and state 1. Only the table id, field id,
     * platform number and resource flag vary.
     */
    private DataDesensitizeVO buildDesensitization(String platCode, FileInfoFieldPO fileInfoFieldPO, Long tableId,Integer isRes) {
        DataDesensitizeVO dataDesensitize = new DataDesensitizeVO();
        dataDesensitize.setTableId(tableId);
        dataDesensitize.setFieldId(fileInfoFieldPO.getFieldId());
        dataDesensitize.setCoverValue("******");
        dataDesensitize.setCoverLength(-1);
        dataDesensitize.setOffset(0);
        dataDesensitize.setOffsetDirection(0);
        Integer code = getPlatCode(platCode);
        dataDesensitize.setPlatCode(code);
        dataDesensitize.setTableType(1);
        dataDesensitize.setType(1L);
        dataDesensitize.setState(1);
        dataDesensitize.setIsResources(isRes);
        return dataDesensitize;
    }

    /**
     * Maps a platform name to a number: "Collection" gives 0, "Manage" 1, "Apply" 2, and any other
     * value 0.
     */
    private Integer getPlatCode(String platCode) {
        if ("Collection".equals(platCode)) {
            return 0;
        }
        if ("Manage".equals(platCode)) {
            return 1;
        }
        if ("Apply".equals(platCode)) {
            return 2;
        }
        if ("Manage".equals(platCode)) {
            return 3;
        }
        return 0;
    }

    /**
     * Logs, at system level, the table's CN name with the new field's name and CN name.
     */
    private void addSyslog(FileInfoTablePO fileInfoTablePO, AddFileInfoFieldDTO addFileInfoFieldDTO) {
        String logInfo = "新增文件信息表字段 " +
                "文件信息表【" + fileInfoTablePO.getFileTableCnName() + "】中新增字段,物理字段名称:【" + addFileInfoFieldDTO.getFieldName() + "】,字段中文名:【" + addFileInfoFieldDTO.getFieldCnName() + "】";
        logSystemInfo(logInfo, getDefaultCode(), addFileInfoFieldDTO.getTokenId());
    }

    /**
     * Checks run in order: the field and table are present and not deleted; a system field cannot
     * become a primary key; the last primary key cannot be unset; the code and CN name are unique;
     * a changed name is unused. Then the update row is built, the data item handled, the row
     * written and the change logged. If the primary-key flag changed, a sync message is also sent.
     */
    @Override
    public ResultEntity<Boolean> updateFileInfoField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, String tokenId) {
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        IFileInfoTableDao fileInfoTableDao = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);
        FileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(updateFileInfoFieldDTO.getFieldId());
        if (fileInfoFieldPO == null || DCConst.TRUE.equals(fileInfoFieldPO.getIsDelete())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_FIELD_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_FIELD_NO_EXISTS.getMessage());
        }
        FileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(fileInfoFieldPO.getFileTableId());
        if (fileInfoTablePO == null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
        }
        if (DCConst.TRUE.equals(fileInfoFieldPO.getIsSystem()) && DCConst.TRUE.equals(updateFileInfoFieldDTO.getIsPrimaryKey())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_SYS_FIELD_DO_NOT_SET_PRIMARY_KEY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_INFO_SYS_FIELD_DO_NOT_SET_PRIMARY_KEY.getMessage());
        }
        // 取消主键时，需要判断文件资源表内是否还有其他业务主键
        if (DCConst.FALSE.equals(updateFileInfoFieldDTO.getIsPrimaryKey()) && !fileInfoFieldPO.getIsPrimaryKey().equals(updateFileInfoFieldDTO.getIsPrimaryKey())) {
            // Reached only for a TRUE→FALSE change of the flag. With primary keys A and B,
            // unsetting A passes because B remains, but unsetting B afterwards is refused.
            List<FileInfoFieldPO> allFileInfoField = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileInfoFieldPO.getFileTableId());
            // 去除需要更新的记录之后，如果没有剩余的业务主键，则提示错误不进行更新。
            if (!allFileInfoField.stream().anyMatch(f -> DCConst.TRUE.equals(f.getIsPrimaryKey()) && !f.getFieldId().equals(updateFileInfoFieldDTO.getFieldId()))) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_LAST_PRIMARY_KEY.getCode(),
                        "字段【" + fileInfoFieldPO.getFieldName() + "】已是表中最后一个业务主键，不能取消");
            }
        }
        // false skips the physical-name check here, because the name is checked below only when it
        // actually changes.
        ResultEntity<Boolean> resultEntity = checkFileInfoField(fileInfoTablePO.getFileTableId(), fileInfoFieldPO.getFieldId(),
                updateFileInfoFieldDTO.getFieldCode(), updateFileInfoFieldDTO.getFieldOrder(),
                updateFileInfoFieldDTO.getFieldCnName(), updateFileInfoFieldDTO.getFieldName(), getDefaultCode(), false);
        if (!resultEntity.getCode().equals(0)) {
            return resultEntity;
        }
        if (!fileInfoFieldPO.getFieldName().equals(updateFileInfoFieldDTO.getFieldName())) {
            // The field's own id is excluded from this lookup.
            List<FileInfoFieldPO> checkList = fileInfoFieldDao.getFieldByNameAndFileTableId(updateFileInfoFieldDTO.getFieldName(), fileInfoFieldPO.getFileTableId(), fileInfoFieldPO.getFieldId());
            if (checkList.size() > 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS.getCode(),
                        "物理字段名称【" + updateFileInfoFieldDTO.getFieldName() + "】已存在");
            }
        }
        FileInfoFieldPO updateFileInfoFieldPO = new FileInfoFieldPO();
        // Returns TRUE when the name changes ignoring case, or when length, scale or isRequired
        // differ. The update row is then given status FALSE before the DTO is copied onto it.
        // needUpdateDBField returns success in every path.
        resultEntity = needUpdateDBField(updateFileInfoFieldDTO, fileInfoFieldPO);
        if (resultEntity.getCode().intValue() != 0) {
            return resultEntity;
        }
        if (Boolean.TRUE.equals(resultEntity.getObj())) {
            // 需要修改数据库物理表字段
            updateFileInfoFieldPO.setFieldStatus(DCConst.FALSE);
        }
        // 数据处理
        BeanUtils.copyProperties(updateFileInfoFieldDTO, updateFileInfoFieldPO);
        updateFileInfoFieldPO.setUpdateTime(new Date());

        // 脱敏范围为空时，先将库中该字段的脱敏范围置空
        if(updateFileInfoFieldPO.getDataRange() == null){
            // A null range is written by its own DAO call before the main update, which is how a
            // range the request dropped gets cleared in storage.
            fileInfoFieldDao.setDataRangeNull(updateFileInfoFieldPO.getFieldId());
        }

        // May create a new data item and store its id on the DTO, which is why the row's
        // dataItemId is set only after this call.
        resultEntity = handleDataItemInUpdateFileInfoField(updateFileInfoFieldDTO, fileInfoFieldPO, tokenId);
        if (resultEntity.getCode().intValue() != 0) {
            return resultEntity;
        }
        // The row takes the data item the handling may have added.
        updateFileInfoFieldPO.setDataItemId(updateFileInfoFieldDTO.getDataItemId());
        int num = fileInfoFieldDao.updateFileInfoFieldSelective(updateFileInfoFieldPO);
        if (num > 0) {
            // 文件资源表字段信息修改成功
            updateFileInfoToRecordLog(fileInfoTablePO, updateFileInfoFieldPO, fileInfoFieldPO, updateFileInfoFieldDTO.getTokenId());
            // 主键标识发生变化时，发送字段同步消息
            if (!fileInfoFieldPO.getIsPrimaryKey().equals(updateFileInfoFieldDTO.getIsPrimaryKey())) {
                // Reloaded so the message carries the stored values. sendSyncInformationToDBMsg
                // sends only rows whose stored status is TRUE, so an update that left the field
                // unsynced sends nothing.
                FileInfoFieldPO updatedFileInfoField = fileInfoFieldDao.selectFileInfoField(updateFileInfoFieldPO.getFieldId());
                sendSyncInformationToDBMsg(Arrays.asList(updatedFileInfoField), tokenId);
            }
            // 处理字段脱敏
            this.makeDesensitization(fileInfoFieldPO, tokenId, updateFileInfoFieldDTO);
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_MODIFY_FILE_INFO_FIELD_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_MODIFY_FILE_INFO_FIELD_TABLE_FAILED.getMessage());
        }
    }

    /**
     * Rejects a data item name already used within its type. Then, for a field that had no data
     * item, creates one and writes its id into the DTO.
     */
    private ResultEntity handleDataItemInUpdateFileInfoField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, FileInfoFieldPO oldFileInfoFieldPO, String tokenId) {
        // 检查数据元名称是否重复
        if (checkDataItemNameIsRepeat(updateFileInfoFieldDTO.getIsReference(), oldFileInfoFieldPO, tokenId, updateFileInfoFieldDTO.getDataItemId(), updateFileInfoFieldDTO.getFieldName(), updateFileInfoFieldDTO.getDataItemType())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_METADATA_PHYSICAL_FIELD_REPEAT.getCode(), "该数据元类型下已经存在物理字段名称为【" + updateFileInfoFieldDTO.getFieldName() + "】的数据元");
        }
        // 字段原先没有数据元时，根据修改内容创建数据元
        if (oldFileInfoFieldPO.getDataItemId() == null) {
            // 创建新的数据元
            updateFileInfoFieldDTO.setDataItemId(addDataItemFromUpdateField(updateFileInfoFieldDTO, getDefaultCode(), tokenId).getDataItemId());
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 检查数据元名称是否重复
     *
     * @return 重复时返回true
     */
    public boolean checkDataItemNameIsRepeat(Integer nowIsReference, FileInfoFieldPO fileInfoFieldPO, String tokenId, Long dataItemId, String dataItemName, String dataItemType) {
        // The remote check runs in two cases only. With no data item id and the field now
        // referencing, it checks without an id. With a data item id, when the field previously did
        // not reference and now does, it checks with the id. Every other combination returns false
        // without a call.
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        metadataEntityDataItemDTO.setDataItemName(dataItemName);
        metadataEntityDataItemDTO.setDataItemType(dataItemType);
        if (dataItemId == null) {
            if (nowIsReference.equals(DCConst.TRUE)) {
                // 没有数据元ID时，检查重复不传dataItemId
                boolean result = (boolean) dataStandardClient.checkDataItemNameIsExist(metadataEntityDataItemDTO, getDefaultCode(), tokenId).getObj();
                if (result) {
                    return true;
                }
            }
        } else {
            // 原来不引用数据元、现在改为引用时，需要检查数据元的重复性
            if (DCConst.FALSE.equals(fileInfoFieldPO.getIsReference())) {
                if (nowIsReference.equals(DCConst.TRUE)) {
                    // 检查数据元是否在数据元库中重复的时候需要校验dataItemId
                    metadataEntityDataItemDTO.setDataItemId(dataItemId);
                    boolean result = (boolean) dataStandardClient.checkDataItemNameIsExist(metadataEntityDataItemDTO, getDefaultCode(), tokenId).getObj();
                    if (result) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 从文件资源表的字段中选出指定ID的字段，发送字段同步消息
     */
    private void sendSyncInformationToDBMsg(List<Long> fileInfoFieldIdList, String tokenId, Long fileTableId) {
        // Reloads the rows of the table and keeps those whose id is in the list, so the messages
        // carry freshly stored values.
        List<FileInfoFieldPO> allFileInfoFieldList = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileTableId);
        List<FileInfoFieldPO> syncFileInfoFieldList = new ArrayList<>();
        for (FileInfoFieldPO item : allFileInfoFieldList) {
            if (fileInfoFieldIdList.contains(item.getFieldId())) {
                syncFileInfoFieldList.add(item);
            }
        }
        sendSyncInformationToDBMsg(syncFileInfoFieldList, tokenId);
    }

    /**
     * 通过消息队列发送字段同步消息
     */
    @Override
    public void sendSyncInformationToDBMsg(List<FileInfoFieldPO> fileInfoFieldList, String tokenId) {
        // Only synced rows are sent. The entity is the first entity of the first metadata
        // directory of the first row's table, so all rows in the list are taken to belong to one
        // table. Nothing is sent when no row is synced or when no directory or entity exists.
        if (!CollectionUtils.isEmpty(fileInfoFieldList)) {
            List<FileInfoFieldPO> syncFileInfoFieldList = fileInfoFieldList.stream().filter(f -> DCConst.TRUE.equals(f.getFieldStatus())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(syncFileInfoFieldList)) {
                return;
            }
            // 查询文件资源表对应的元数据目录和实体
            IMetadataDao metadataDao = (IMetadataDao) ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
            List<MetadataDirectoryPO> metadataDirectoryList = metadataDao.selectDirectoryListByFileTableId(syncFileInfoFieldList.get(0).getFileTableId());
            if (CollectionUtils.isEmpty(metadataDirectoryList)) {
                return;
            }
            List<MetadataEntityPO> metadataEntityList = metadataDao.selectMetadataEntityByDirectoryId(metadataDirectoryList.get(0).getDirectoryId());
            if (CollectionUtils.isEmpty(metadataEntityList)) {
                return;
            }
            SyncInformationMsgDTO syncInformationMsgDTO = new SyncInformationMsgDTO();
            List<InfoItemPropertyDTO> informationMsgList = new ArrayList<>();
            for (FileInfoFieldPO item : syncFileInfoFieldList) {
                // The same values are set on each pass. One message holding all rows goes to
                // "DC.Resource.syncMetadataInfoItems".
                syncInformationMsgDTO.setPlatCode(getDefaultCode());
                syncInformationMsgDTO.setTokenId(tokenId);
                InfoItemPropertyDTO informationMsg = new InfoItemPropertyDTO();
                informationMsg.setInfoItemId(item.getFieldId());
                informationMsg.setEntityId(metadataEntityList.get(0).getEntityId());
                informationMsg.setFileTableId(item.getFileTableId());
                informationMsg.setDataItemName(item.getFieldName());
                informationMsg.setIsRequired(item.getIsRequired());
                informationMsg.setIsPrimaryKey(item.getIsPrimaryKey());
                informationMsg.setDataType(item.getFieldType());
                informationMsgList.add(informationMsg);
            }
            syncInformationMsgDTO.setInformationMsgList(informationMsgList);
            RabbitMQUtil.publish("DC.Resource.syncMetadataInfoItems", syncInformationMsgDTO);
        }
    }

    /**
     * 导入文件资源表字段。
     */
    @Override
    public ResultEntity<Boolean> importDataItem(ImportDataItemDTO importDataItemDTO) {
        // The import request's entityId is the file table id. Rows are first assembled from the
        // selected data items and then checked for keywords. They are inserted one by one only if
        // all pass, so a keyword rejects the whole batch before any insert.
        FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).selectFileInfoTable(importDataItemDTO.getEntityId());
        DataSourceVO dataSourceVO = null;
        if (fileInfoTablePO.getDataSourceId() != null) {
            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), importDataItemDTO.getTokenId()).getObj();
        }
        // 获取数据元数据
        List<MetadataEntityDataItemVO> metadataEntityDataItemList = (List<MetadataEntityDataItemVO>) dataStandardClient.getMetadataEntityDataItemListByQuery(importDataItemDTO.getFilterModelList(), getDefaultCode(), importDataItemDTO.getTokenId()).getObj();
        List<FileInfoFieldPO> fileInfoFieldPOList = new ArrayList<>();
        assembleFileInfoField(metadataEntityDataItemList, fileInfoFieldPOList, importDataItemDTO);
        // 校验物理字段名称是否为数据库关键字
        String dbType = null;
        // Without a data source, the keyword check is skipped.
        for (MetadataEntityDataItemVO metadataEntityDataItemVO : metadataEntityDataItemList) {
            if (dataSourceVO != null) {
                dbType = dataSourceVO.getType();
                if (DBKeywordUtil.isDBKeyword(metadataEntityDataItemVO.getDataItemName(), dbType)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_DATABASE_KEY_WORD.getCode(),
                            "物理字段名称【" + metadataEntityDataItemVO.getDataItemName() + "】是数据库关键字");
                }
            }
        }
        // For each row: insert it, copy the data item's rule instances when it has rules, and add
        // one to the data item's reference count.
        for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
            ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).insertFileInfoField(fileInfoFieldPO);
            // 有数据规则时复制数据规则实例
            if (!StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {
                copyDataItemDataRuleInstance(fileInfoFieldPO.getDataRule(), fileInfoFieldPO.getFieldId(), fileInfoFieldPO.getDataItemId(), importDataItemDTO.getTokenId());
            }
            // 更新数据元引用次数
            dataStandardClient.updateInstanceCount(fileInfoFieldPO.getDataItemId(), true, getDefaultCode(), importDataItemDTO.getTokenId());
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 取消字段引用的数据元，并为字段新建一个数据元。
     *
     * @return 新数据元的ID
     */
    @Override
    public ResultEntity<String> cancelDataItem(Long fileInfoField, String tokenId) {
        // Detaches the field from its referenced data item. The old item's reference count drops
        // by one. A new type "0" item is built from a copy of the old one, with zero counts, no
        // code, and the field's own name, CN name, description, type, length and scale. The field
        // then points to the new item and is marked unsynced and non-referencing. The new id is
        // returned as a string.
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        FileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(fileInfoField);
        // 更新原来的数据元应用次数-1
        dataStandardClient.updateInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), tokenId);
        // 以原数据元为基础构造新的数据元，引用次数为0
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        // The old item serves as the base, so properties not overwritten below carry over to the
        // new item.
        MetadataEntityDataItemVO oldMetadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(fileInfoFieldPO.getDataItemId(), getDefaultCode(), tokenId).getObj();
        BeanUtils.copyProperties(oldMetadataEntityDataItemVO, metadataEntityDataItemDTO);
        // 名称、类型、长度、精度等属性取自当前字段
        metadataEntityDataItemDTO.setDataItemType("0");
        metadataEntityDataItemDTO.setDataItemId(null);
        metadataEntityDataItemDTO.setInstanceCount(0);
        metadataEntityDataItemDTO.setSyncInstanceCount(0);
        metadataEntityDataItemDTO.setIsDelete(DCConst.FALSE);
        metadataEntityDataItemDTO.setDataItemCode(null);
        metadataEntityDataItemDTO.setDataItemName(fileInfoFieldPO.getFieldName());
        metadataEntityDataItemDTO.setDataItemCnName(fileInfoFieldPO.getFieldCnName());
        metadataEntityDataItemDTO.setDescription(fileInfoFieldPO.getDescription());
        metadataEntityDataItemDTO.setDataType(fileInfoFieldPO.getFieldType());
        metadataEntityDataItemDTO.setDataLength(fileInfoFieldPO.getFieldLength());
        metadataEntityDataItemDTO.setDataScale(fileInfoFieldPO.getFieldScale());
        metadataEntityDataItemDTO.setDataItemId(null);
        // 新增数据元（不做校验）
        MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO)dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, getDefaultCode(), tokenId).getObj();
        // 字段改为指向新数据元，并取消引用
        fileInfoFieldPO.setDataItemId(metadataEntityDataItemVO.getDataItemId());
        // The field is unsynced after the switch, even when its physical column exists.
        fileInfoFieldPO.setFieldStatus(DCConst.FALSE);
        fileInfoFieldPO.setIsReference(DCConst.FALSE);
        fileInfoFieldPO.setUpdateTime(new Date());
        fileInfoFieldDao.updateFileInfoFieldSelective(fileInfoFieldPO);
        // 记录取消数据元的日志
        FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).selectFileInfoTable(fileInfoFieldPO.getFileTableId());
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("修改字段 修改文件表【").append(fileInfoTablePO.getFileTableName()).append("】中字段【").append(fileInfoFieldPO.getFieldName());
        logMsg.append("】取消数据元【").append(oldMetadataEntityDataItemVO.getDataItemName()).append("】");
        logSystemInfo(logMsg.toString(), getDefaultCode(), tokenId);

        return ResultEntity.successMessage(metadataEntityDataItemVO.getDataItemId().toString());
    }

    /**
     * Validates a batch of proposed names for the file table entityId: as physical names when
     * isDataItemName is true, as field codes otherwise. Returns success(false) when every check
     * passes, when entityId is empty, or when the table is missing. Checks run in this order: a
     * lone primary key against system names, duplicates in the batch, null names, clashes with
     * stored rows, keywords, and existing physical columns.
     */
    @Override
    public ResultEntity<Boolean> checkDataItemNameIsUse( BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO ) {

        // 如果存在选择表 则进行同名校验
        if ( !StringUtils.isEmpty( batchCheckDataItemNameParamDTO.getEntityId() ) ) {
            // 获取操作的文件表
            FileInfoTablePO entity = ServiceUtil.getFileInfoTableDao( this.getDefaultCode(), IFileInfoTableDao.class )
                    .selectFileInfoTable( batchCheckDataItemNameParamDTO.getEntityId() );

            if ( entity != null ) {

                // 获取当前数据表的所有字段
                List<FileInfoFieldPO> fileInfoFieldPOList = ServiceUtil
                        .getFileInfoFieldDao( this.getDefaultCode(), IFileInfoFieldDao.class )
                        .selectFileInfoFieldsByFileTableId( batchCheckDataItemNameParamDTO.getEntityId() );

                // 校验参数的元素是否在表中存在
                List<CheckDataItemNameDTO> checkDataItemNameListDTO = batchCheckDataItemNameParamDTO.getCheckDataItemNameList();

                //判断是否为数据更新,若只有一条数据，并且是主键则判断主键和文件表系统内置字段是否同名
                if ( 1 == checkDataItemNameListDTO.size()
                        && batchCheckDataItemNameParamDTO.getIsDataItemName()
                        && DCConst.TRUE.equals( checkDataItemNameListDTO.get( 0 ).getIsPrimaryKey() )
                        && checkFileInfoFieldNameIsFiledName( checkDataItemNameListDTO.get( 0 ).getDataItemName() )
                        && batchCheckDataItemNameParamDTO.getIsDataItemName() ) {
                    // Only a single-item batch marked as primary key is compared with the file
                    // table's system field names.
                    return ResultEntity.
                            errorMessage( StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(),
                                    "物理字段名称【" + checkDataItemNameListDTO.get( 0 ).getDataItemName() + "】为主键时不能和文件表内置字段相同" );
                }

                // 1、校验元素名称是否相同
                String dataItemName = checkFieldCode( checkDataItemNameListDTO );
                // checkFieldCode on the list returns the first name that occurs twice ignoring
                // case, so ["Age", "age"] gives "Age"; it returns "" when all differ. It skips
                // null names, which the loop below catches.
                if ( !"".equals( checkFieldCode( checkDataItemNameListDTO ) ) ) {
                    if ( batchCheckDataItemNameParamDTO.getIsDataItemName() ) {
                        return ResultEntity
                                .errorMessage( StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(),
                                        "物理字段名称【" + dataItemName + "】已存在" );
                    } else {
                        return ResultEntity
                                .errorMessage( StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(),
                                        "字段编码【" + dataItemName + "】已存在" );
                    }
                }

                // 2、校验元素名称是否和系统一致
                for ( CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO ) {
                    // A null name is rejected, and the message prints "null" in its place.
                    if ( null == checkDataItemNameDTO.getDataItemName() ) {
                        if ( batchCheckDataItemNameParamDTO.getIsDataItemName() ) {
                            return ResultEntity.errorMessage(
                                    StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_NULL.getCode(),
                                    "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "不能为空" );
                        } else {
                            return ResultEntity.errorMessage(
                                    StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_IS_NULL.getCode(),
                                    "字段编码【" + checkDataItemNameDTO.getDataItemName() + "不能为空" );
                        }
                    }
                    // Compares with each stored row's fieldName in both modes; only the message
                    // wording follows isDataItemName.
                    if ( checkFieldCode( checkDataItemNameDTO.getInfoItemId(),
                            checkDataItemNameDTO.getDataItemName(), fileInfoFieldPOList, batchCheckDataItemNameParamDTO.getTokenId(), batchCheckDataItemNameParamDTO.getIsDataItemName() ) ) {
                        if ( batchCheckDataItemNameParamDTO.getIsDataItemName() ) {
                            return ResultEntity
                                    .errorMessage( StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(),
                                            "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】已存在" );
                        } else {
                            return ResultEntity
                                    .errorMessage( StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(),
                                            "字段编码【" + checkDataItemNameDTO.getDataItemName() + "】已存在" );
                        }
                    }
                    // The default dialect is written back onto the request and reused for the
                    // remaining items.
                    if ( null == batchCheckDataItemNameParamDTO.getDbType() ) {
                        batchCheckDataItemNameParamDTO.setDbType( "mysql" );
                    }
                    if ( batchCheckDataItemNameParamDTO.getIsDataItemName() && DBKeywordUtil.isDBKeyword( checkDataItemNameDTO.getDataItemName(),
                            batchCheckDataItemNameParamDTO.getDbType() ) ) {
                        return ResultEntity.errorMessage( StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_DATABASE_KEY_WORD.getCode(),
                                "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】是数据库关键字" );
                    }
                }
                // Physical columns are checked only for physical names, and only for a table with
                // a data source.
                if ( entity.getDataSourceId() != null && batchCheckDataItemNameParamDTO.getIsDataItemName() ) {
                    // 3、 在选择的文件中是否在原表中已存在
                    String result = checkFieldIsExist( checkDataItemNameListDTO, entity, batchCheckDataItemNameParamDTO.getTokenId(), batchCheckDataItemNameParamDTO.getIsResources() );
                    if ( !"".equals( result ) ) {
                        return ResultEntity
                                .errorMessage( StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_EXIST_IN_DATABASE.getCode(),
                                        "物理字段名称【" + result + "】 在数据表中已存在" );
                    }
                }

            }
        }

        return ResultEntity.successMessage( false );
    }

    /**
     * The public form checks the physical name. updateFileInfoField calls the private form with
     * false instead.
     */
    @Override
    public ResultEntity<Boolean> checkFileInfoField( Long fileTableId, Long oldFieldId, String fieldCode, Integer fieldOrder, String fieldCnName, String fieldName, String platCode ) {
        //默认校验字段名称
        return checkFileInfoField( fileTableId, oldFieldId, fieldCode, fieldOrder, fieldCnName, fieldName, platCode, true );
    }

    /**
     * 校验字段编码是否在表中存在
     *
     * @param fileTableId  文件表ID
     * @param oldFieldId   字段ID
     * @param fieldCode    字段编码
     * @param fieldOrder   字段顺序
     * @param fieldCnName  字段中文名
     * @param fieldName    字段名称
     * @param platCode     平台编码
     * @param checkByFieldName 是否按字段名称校验
     * @return 校验结果 true 数据存在 false 数据不存在
     */
    private ResultEntity<Boolean> checkFileInfoField(Long fileTableId, Long oldFieldId, String fieldCode, Integer fieldOrder, String fieldCnName, String fieldName, String platCode, Boolean checkByFieldName) {
        // Code uniqueness spans the table's whole data category. It runs only when platCode is
        // non-empty and the table exists, and the error names the table that already holds the
        // code.
        if ( !StringUtil.isEmpty( platCode ) ) {
            FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao( platCode, IFileInfoTableDao.class )
                    .selectFileInfoTable( fileTableId );
            if ( fileInfoTablePO != null ) {
                String isExistTable = checkInfoItemCodeIsExist( fieldCode, fileInfoTablePO.getDataCategory(), oldFieldId );
                if ( !"".equals( isExistTable ) ) {
                    return ResultEntity.errorMessage( StatusCodeEnum.DATA_RESOURCE_FIL_FIELD_CODE_EXIST.getCode(), "文件表【" + isExistTable + "】中" + "字段编码【" + fieldCode + "】已存在" );
                }


            }
        }

        // 获取当前数据表的所有字段
        List<FileInfoFieldPO> fileInfoFieldPOList = ServiceUtil.getFileInfoFieldDao( platCode, IFileInfoFieldDao.class ).selectFileInfoFieldsByFileTableId( fileTableId );
        // Case-insensitive name clash. For an add, oldFieldId is null, so no row is excluded.
        if ( checkByFieldName && fieldName != null && !CollectionUtils.isEmpty( fileInfoFieldPOList ) && fileInfoFieldPOList.stream().anyMatch( f -> fieldName.equalsIgnoreCase( f.getFieldName() ) && !f.getFieldId().equals( oldFieldId ) ) ) {
            return ResultEntity.errorMessage( StatusCodeEnum.DATA_RESOURCE_FIELD_NAME_EXIST.getCode(), "物理字段名称【" + fieldName + "】已存在" );

        }
        // CN names compare case-sensitively, excluding the field being updated.
        if ( fieldCnName != null && !CollectionUtils.isEmpty( fileInfoFieldPOList ) && fileInfoFieldPOList.stream().anyMatch( f -> fieldCnName.equals( f.getFieldCnName() ) && !f.getFieldId().equals( oldFieldId ) ) ) {
            return ResultEntity.errorMessage( StatusCodeEnum.DATA_RESOURCE_FIELD_CN_NAME_EXIST.getCode(), "字段名称【" + fieldCnName + "】已存在" );

        }
        return ResultEntity.successMessage( false );
    }

    /**
     * 校验同一分类下是否存在编码重复
     *
     * @param fieldCode        字段编码
     * @param dataCategory     数据分类
     * @param updateByFieldId 更新的字段ID，校验时排除此ID
     * @return 存在时返回所在文件表的中文名称, 不存在时返回空字符串
     */
    private String checkInfoItemCodeIsExist( String fieldCode, Integer dataCategory, Long updateByFieldId ) {
        // An empty code skips the check. The field's own id is removed from the matches, and the
        // table CN name of the first remaining id is returned.
        if ( StringUtils.isEmpty( fieldCode ) ) {
            return "";
        }
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao( this.getDefaultCode(), IFileInfoFieldDao.class );
        List<Long> fieldsByCode = fileInfoFieldDao.getFieldIdsByCodeAndCategory( fieldCode, dataCategory );
        if ( updateByFieldId != null && fieldsByCode.contains( updateByFieldId ) ) {
            // updateByFieldId is a Long, so this resolves to List.remove(Object) and removes that
            // value, not the element at that index.
            fieldsByCode.remove( updateByFieldId );
        }
        if ( fieldsByCode.size() > 0 ) {
            FileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField( fieldsByCode.get( 0 ) );
            FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao( this.getDefaultCode(),
                    IFileInfoTableDao.class ).selectFileInfoTable( fileInfoFieldPO.getFileTableId() );
            return fileInfoTablePO.getFileTableCnName();

        }
        return "";
    }

    /**
     * 校验字段是否在表中存在
     *
     * @param checkDataItemNameListDTO 校验字段
     * @param entity                   文件表格
     * @return 存在时返回该字段名称, 不存在时返回空字符串
     */
    private String checkFieldIsExist( List<CheckDataItemNameDTO> checkDataItemNameListDTO, FileInfoTablePO entity, String tokenId, Integer dataResourceCategory ) {
        //数据源信息
        DataSourceVO dataSourceVO = null;
        // Uses the token-free data source lookup. Returns the first proposed name that equals a
        // live column ignoring case, skipping items whose bound info item has the same name or is
        // already synced. Returns "" when nothing matches or when there is no data source or
        // provider.
        if ( entity.getDataSourceId() != null ) {
            ResultEntity<DataSourceVO> dataSourceInfoById = dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId( entity.getDataSourceId(), this.getDefaultCode() );
            dataSourceVO = dataSourceInfoById.getObj();
        }

        if ( dataSourceVO != null ) {
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties( dataSourceVO, dataSourceDTO );
            DataStructProvider dataBaseProvider = DataStructProvider.getDataBaseProvider( dataSourceDTO ).getObj();
            if ( dataBaseProvider != null ) {
                List<DBColumnDTO> columnDTOList = dataBaseProvider.getEntityDbTableStruct( entity.getFileTableName(), null );
                if ( null != columnDTOList && !columnDTOList.isEmpty() ) {
                    for ( DBColumnDTO columnDTO : columnDTOList ) {
                        //将数据表中真实存在的字段与传入字段对比
                        for ( CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO ) {
                            //根据主键查询主数据绑定信息
                            MetadataEntityInfoItemPO metadataEntityInfoItemPO = ServiceUtil.getMetadataDao( this.getDefaultCode(), IMetadataDao.class ).getItemInfoById( checkDataItemNameDTO.getInfoItemId() );
                            // The info item is looked up again for every column and item pair. An
                            // item that keeps its bound name, or whose bound item is synced, is
                            // not reported against its own column.
                            if ( ( metadataEntityInfoItemPO != null && checkDataItemNameDTO.getDataItemName().equalsIgnoreCase( metadataEntityInfoItemPO.getDataItemName() ) ) || (metadataEntityInfoItemPO != null && DCConst.TRUE.equals(metadataEntityInfoItemPO.getInfoItemStatus()))) {
                                continue;
                            }
                            if ( columnDTO.getColumnName().equalsIgnoreCase( checkDataItemNameDTO.getDataItemName() ) ) {
                                return checkDataItemNameDTO.getDataItemName();
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * 根据ID查询存储项下的字段
     *
     * @param infoItemId 存储项ID
     * @param tokenId tokenId
     * @param isRes 主数据/资源目录
     * @return MetadataEntityInfoItemPO 存储项下的字段
     */
    private MetadataEntityInfoItemPO getItemInfoById( Long infoItemId, String tokenId, Integer isRes ) {
        List<Long> ids = new ArrayList<>();
        ids.add( infoItemId );
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = dataStandardClient.getFieldWithElementByIds( ids,isRes, this.getDefaultCode(), tokenId ).getObj();
        MetadataEntityInfoItemPO metadataEntityInfoItem = metadataField.metadataFieldToInfoItem( metadataFieldWithElementVOS ).get( 0 );
        return metadataEntityInfoItem;
    }

    /**
     * 校验字段是否在表中存在
     *
     * @param infoItemId           字段ID
     * @param dataItemName         符编码
     * @param fileInfoFieldPOList  文件表格字段信息
     * @param isDataItemName FALSE判断字段编码  TRUE判断物理字段名称
     * @return 校验结果 true 数据存在 false 数据不存在
     */
    private boolean checkFieldCode( Long infoItemId, String dataItemName, List<FileInfoFieldPO> fileInfoFieldPOList, String tokenId, boolean isDataItemName ) {
        // Decides on the first row whose name equals dataItemName ignoring case: false if that
        // row's id is infoItemId, true otherwise. For a row (5, "age") and the name "AGE",
        // infoItemId 5 gives false, while 9 or null gives true. No matching row gives false.
        for ( FileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList ) {
            //文件表和主数据存在相同字段,并且关联相同主数据字段
            if ( fileInfoFieldPO.getFieldName().equalsIgnoreCase( dataItemName ) && infoItemId != null && infoItemId.equals( fileInfoFieldPO.getFieldId() ) ) {
                return false;
            }
            if ( fileInfoFieldPO.getFieldName().equalsIgnoreCase( dataItemName ) && infoItemId == null ) {
                return true;
            }
            if ( fileInfoFieldPO.getFieldName().equalsIgnoreCase( dataItemName ) && infoItemId != null ) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验字段是否是系统已存在字段
     *
     * @param infoItemName 存储项字段
     * @return 校验结果 true 数据存在 false 数据不存在
     */
    private boolean checkFileInfoFieldNameIsFiledName( String infoItemName ) {
        // Passes the name as given, whereas getFileInfoFieldVO lower-cases it before calling the
        // same helper.
        return SysFieldHelper.fileSysFieldContains( infoItemName );
    }

    /**
     * 校验前端传的数组中的字段是否重复
     *
     * @param checkDataItemNameDTOList 存储项字段
     * @return 重复时返回重复的字段名称, 不重复时返回空字符串
     */
    private String checkFieldCode( List<CheckDataItemNameDTO> checkDataItemNameDTOList ) {
        // Pairwise check over all i ≠ j. The first i that has a duplicate anywhere else in the
        // list returns its own spelling.
        for ( int i = 0; i < checkDataItemNameDTOList.size(); i++ ) {
            String infoItemCode = checkDataItemNameDTOList.get( i ).getDataItemName();
            // 空名称由调用方单独校验
            if ( infoItemCode == null ) {
                continue;
            }
            //判断集合中是否存在相同编码
            for ( int j = 0; j < checkDataItemNameDTOList.size(); j++ ) {
                if ( j == i ) {
                    continue;
                }
                if ( infoItemCode.equalsIgnoreCase( checkDataItemNameDTOList.get( j ).getDataItemName() ) ) {
                    return infoItemCode;
                }
            }
        }
        return "";
    }

    /**
     * 数据元转换为文件表字段
     * @param metadataEntityDataItemList 实体数据项
     * @param fileInfoFieldPOList 源表字段
     * @param importDataItemDTO 基本信息
     */
    private void assembleFileInfoField( List<MetadataEntityDataItemVO> metadataEntityDataItemList, List<FileInfoFieldPO> fileInfoFieldPOList, ImportDataItemDTO importDataItemDTO ) {
        // The next free order comes from the manager that ServiceUtil registers for this platform.
        // Imported rows then take consecutive orders, so a stored maximum of 7 gives 8, 9, 10.
        Integer maxOrder=((FileInfoFieldManager)ServiceUtil.getFileInfoFieldManager(this.getDefaultCode(), FileInfoFieldManager.class)).getNewFileInfoFieldOrder( importDataItemDTO.getEntityId()).getObj();
        //获取该文件表已存在的字段中文名称
        List<FileInfoFieldPO> oldAllFileInfoFieldPOList = ServiceUtil.getFileInfoFieldDao( this.getDefaultCode(), IFileInfoFieldDao.class ).selectFileInfoFieldsByFileTableId( importDataItemDTO.getEntityId() );
        // Starts with the stored CN names and grows with each imported name, so two imports
        // sharing a CN name are numbered against each other as well.
        List<String> oldAllFileInfoFieldCnNames=oldAllFileInfoFieldPOList.stream().map( FileInfoFieldPO::getFieldCnName ).collect( Collectors.toList());

        for ( MetadataEntityDataItemVO metadataEntityDataItem : metadataEntityDataItemList ) {
            FileInfoFieldPO fileInfoFieldPO = new FileInfoFieldPO();
            fileInfoFieldPO.setFieldId( (Long) WorkerId.getNextId( Long.class ) );
            fileInfoFieldPO.setIsPrimaryKey( DCConst.FALSE );
            fileInfoFieldPO.setFileTableId( importDataItemDTO.getEntityId() );
            fileInfoFieldPO.setFieldOrder( maxOrder );
            fileInfoFieldPO.setDataItemId( metadataEntityDataItem.getDataItemId() );
            fileInfoFieldPO.setFieldCnName( metadataEntityDataItem.getDataItemCnName() );
            fileInfoFieldPO.setDescription( metadataEntityDataItem.getDescription() );
            fileInfoFieldPO.setFieldStatus( DCConst.FileFieldStatus.VERIFY );
            fileInfoFieldPO.setUserId( importDataItemDTO.getUserId() );
            fileInfoFieldPO.setOrganizationId( importDataItemDTO.getOrganizationId() );
            fileInfoFieldPO.setIsReference( DCConst.TRUE );
            fileInfoFieldPO.setFieldType( metadataEntityDataItem.getDataType() );
            fileInfoFieldPO.setFieldLength(metadataEntityDataItem.getDataLength());
            fileInfoFieldPO.setFieldScale(metadataEntityDataItem.getDataScale());
            fileInfoFieldPO.setIsSystem( DCConst.FALSE );
            fileInfoFieldPO.setIsDelete( DCConst.FALSE );
            fileInfoFieldPO.setIsRequired( DCConst.FALSE );
            fileInfoFieldPO.setShowInBrowse( DCConst.TRUE );
            fileInfoFieldPO.setShowInEdit( DCConst.TRUE );
            fileInfoFieldPO.setFieldName( metadataEntityDataItem.getDataItemName() );
            fileInfoFieldPO.setCreateTime( new Date() );
            fileInfoFieldPO.setUpdateTime( fileInfoFieldPO.getCreateTime() );
            fileInfoFieldPO.setDataRange( metadataEntityDataItem.getDataRange() );
            fileInfoFieldPO.setDataRangeConfig( metadataEntityDataItem.getData_range_config() );
            fileInfoFieldPO.setDataRule( metadataEntityDataItem.getDataRule() );
            fileInfoFieldPO.setDataRuleDescription( metadataEntityDataItem.getDataRuleDescription() );
            // Imported rows are stored unsynced, whatever status was set above.
            fileInfoFieldPO.setFieldStatus(DCConst.FALSE );
            // Saturates at Integer.MAX_VALUE instead of overflowing.
            maxOrder=maxOrder==Integer.MAX_VALUE?maxOrder:maxOrder+1;
            //文件表字段中文名称不为空
            if ( !StringUtils.isEmpty( fileInfoFieldPO.getFieldCnName() ) ) {
                //字段中文名称重复个数
                int repeatStrCount = com.prirera.dcbase.util.StringUtil.getRepeatStrCount( oldAllFileInfoFieldCnNames, fileInfoFieldPO.getFieldCnName() );
                // A positive repeat count n turns the name into name(n). The suffixed name is what
                // gets added to the list for later items.
                if ( repeatStrCount > 0 ) {
                    fileInfoFieldPO.setFieldCnName( fileInfoFieldPO.getFieldCnName() + "(" + repeatStrCount + ")" );
                }
                //用于本次的字段中文名叠加
                oldAllFileInfoFieldCnNames.add( fileInfoFieldPO.getFieldCnName() );
            }
            fileInfoFieldPOList.add( fileInfoFieldPO );
        }
    }

    /**
     * 查询是否已被使用
     *
     * @param delFileInfoFieldDTO
     * @param tokenId
     * @return
     */
    public ResultEntity<Map<String, Object>> getFileInfoFieldUsage(DelFileInfoFieldDTO delFileInfoFieldDTO, String tokenId) {

        // A missing or deleted table reports "used" false with an empty usage list rather than an
        // error.
        Map<String, Object> result = new HashMap<>();

        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(this.getDefaultCode(), IFileInfoFieldDao.class);
        IFileInfoTableDao fileInfoTableDao = ServiceUtil.getFileInfoTableDao(this.getDefaultCode(), IFileInfoTableDao.class);
        FileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(delFileInfoFieldDTO.getFileTableId());
        if (fileInfoTablePO == null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            result.put("used", false);
            result.put("usage", new ArrayList<FileFieldUsageVO>());
            return ResultEntity.successMessage(result);
        }

        ResultEntity<String> listDeleteWhere = ListDeleteUtil.getListDeleteWhere(delFileInfoFieldDTO, this.dbType);
        if (listDeleteWhere.getCode() != 0) {
            return ResultEntity.errorMessage(listDeleteWhere.getCode(), listDeleteWhere.getMsg());
        }
        String whereSql = listDeleteWhere.getObj();
        // Adds " and " unless the trimmed fragment already starts with "and". "fieldid in (1)"
        // becomes " and fieldid in (1)", while " and fieldid in (1)" is kept as is.
        if (!StringUtil.isEmpty(whereSql) && !whereSql.trim().substring(0, 3).equalsIgnoreCase("and")) {
            whereSql = " and " + whereSql;
        }
        List<FileInfoFieldPO> delFileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(delFileInfoFieldDTO.getFileTableId(), whereSql);
        List<FileFieldUsageVO> usages = fileInfoFieldUsage(delFileInfoFieldList, delFileInfoFieldDTO.getFileTableId(), tokenId);

        result.put("used", !usages.isEmpty());
        result.put("usage", usages);
        return ResultEntity.successMessage(result);
    }

    /**
     * Same result shape as the other overload, but for a caller-supplied entity and field list.
     */
    public ResultEntity<Map<String, Object>> getFileInfoFieldUsage(GetFileFieldsUsageDTO param, String tokenId) {
        Map<String, Object> result = new HashMap<>();
        List<FileFieldUsageVO> usages = fileInfoFieldUsage(param, tokenId);
        result.put("used", !usages.isEmpty());
        result.put("usage", usages);
        return ResultEntity.successMessage(result);
    }

    /**
     * An empty list succeeds without a remote call. Otherwise the listed field ids are removed
     * from the "Collection" interface configs of the entity and table.
     */
    public ResultEntity<Boolean> deleteFileFieldsUsage(GetFileFieldsUsageDTO usedInfoDTO, String tokenId) {
        if (CollectionUtils.isEmpty(usedInfoDTO.getFileFieldList())) {
            return ResultEntity.successMessage(true);
        }

        List<Long> ids = usedInfoDTO.getFileFieldList().stream().map(GetFileFieldsUsageDTO.FileFieldInfo::getFieldId).collect(Collectors.toList());

        dataInterfaceClient.removeFileFieldsInInterfaceConfig(usedInfoDTO.getEntityId(), usedInfoDTO.getFileTableId(), "Collection", tokenId, ids);
        return ResultEntity.successMessage(true);
    }

    /**
     * Resolves the entity as the first entity of the table's first metadata directory. If there is
     * none, no usage is reported.
     */
    private List<FileFieldUsageVO> fileInfoFieldUsage(List<FileInfoFieldPO> delFileInfoFieldList, Long fileTableId, String tokenId) {
        // 先获取到实体id
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class);
        List<MetadataDirectoryPO> metadataDirectoryPOS = metadataDao.selectDirectoryListByFileTableId(fileTableId);
        if (CollectionUtils.isEmpty(metadataDirectoryPOS)) {
            return new ArrayList<>();
        }
        List<MetadataEntityPO> metadataEntityList = metadataDao.selectMetadataEntityByDirectoryId(metadataDirectoryPOS.get(0).getDirectoryId());
        if (CollectionUtils.isEmpty(metadataEntityList)) {
            return new ArrayList<>();
        }
        Long entityId = metadataEntityList.get(0).getEntityId();
        GetFileFieldsUsageDTO param = new GetFileFieldsUsageDTO();
        param.setEntityId(entityId);
        param.setFileTableId(fileTableId);
        param.setFileFieldList(delFileInfoFieldList.stream()
                .map(item -> new GetFileFieldsUsageDTO.FileFieldInfo(item.getFieldId(), item.getFieldCnName(), item.getFieldName(), item.getFieldStatus()))
                .collect(Collectors.toList()));
        return fileInfoFieldUsage(param, tokenId);
    }

    /**
     * Loads the interfaces using the table once. For each field it collects copies of the
     * interfaces whose property list contains the field id, with the property list set to null in
     * each copy. Fields used by no interface are left out, so an empty result means nothing is
     * used.
     */
    private List<FileFieldUsageVO> fileInfoFieldUsage(GetFileFieldsUsageDTO param, String tokenId) {
        List<FileFieldUsageVO> returnList = new ArrayList<>();

        List<FileTableUsedInterfaceVO> fileTableUsedInterfaceVOS = dataInterfaceClient.fileTableUsedInterface(param.getEntityId(), param.getFileTableId(),
                DCConst.TRUE, "Collection", tokenId).getObj();

        if (CollectionUtils.isEmpty(fileTableUsedInterfaceVOS)) {
            return returnList;
        }

        for (GetFileFieldsUsageDTO.FileFieldInfo fileFieldInfo : param.getFileFieldList()) {
            FileFieldUsageVO fileFieldUsageVO = new FileFieldUsageVO();
            fileFieldUsageVO.setFieldId(fileFieldInfo.getFieldId());
            fileFieldUsageVO.setFieldName(fileFieldInfo.getFieldName());
            fileFieldUsageVO.setFieldCnName(fileFieldInfo.getFieldCnName());

            for (FileTableUsedInterfaceVO item : fileTableUsedInterfaceVOS) {
                if (!CollectionUtils.isEmpty(item.getPropertyVOList()) && item.getPropertyVOList().stream().anyMatch(p -> fileFieldInfo.getFieldId().equals(p.getId()))) {
                    FileTableUsedInterfaceVO usedInterfaceVOTemp = new FileTableUsedInterfaceVO();
                    BeanUtils.copyProperties(item, usedInterfaceVOTemp);
                    usedInterfaceVOTemp.setPropertyVOList(null);
                    fileFieldUsageVO.getCollectionInterface().add(usedInterfaceVOTemp);
                }
            }

            if (fileFieldUsageVO.getCollectionInterface().size() > 0) {
                returnList.add(fileFieldUsageVO);
            }
        }

        return returnList;
    }

    /**
     * 文件信息表字段删除接口
     *
     * @param delFileInfoFieldDTO
     * @param tokenId
     */
    @Override
    public ResultEntity<Map> delFileInfoField(DelFileInfoFieldDTO delFileInfoFieldDTO, String tokenId) {
        // Resolves the selection to ids and connects to the data source if there is one. For each
        // id: missing, deleted and system fields are skipped silently; primary keys are counted as
        // failures; the rest are deleted from the catalog together with their physical column and
        // remote relations. The history table is rebuilt once after the loop, followed by the
        // logs, the deleted-fields message and a success/failure summary.
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(this.getDefaultCode(), IFileInfoFieldDao.class);
        IFileInfoTableDao fileInfoTableDao = ServiceUtil.getFileInfoTableDao(this.getDefaultCode(), IFileInfoTableDao.class);
        FileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(delFileInfoFieldDTO.getFileTableId());
        if (fileInfoTablePO != null && !DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            StringBuilder logMsg = new StringBuilder();

            ResultEntity<String> listDeleteWhere = ListDeleteUtil.getListDeleteWhere(delFileInfoFieldDTO, this.dbType);
            if (listDeleteWhere.getCode() != 0) {
                return ResultEntity.errorMessage(listDeleteWhere.getCode(), listDeleteWhere.getMsg());
            }

            List<Long> delIds = fileInfoFieldDao.getDelIds(delFileInfoFieldDTO.getFileTableId(), listDeleteWhere.getObj());
            List<String> successList = new ArrayList<>(delIds.size());
            List<String> failedList = new ArrayList<>();

            StringBuilder deletePrimaryKeyLog = new StringBuilder();
            DeleteFileFieldsMsg deleteFileFieldsMsg = new DeleteFileFieldsMsg(delFileInfoFieldDTO.getFileTableId(), this.getDefaultCode(), tokenId);
            DataSourceVO dataSourceVO = null;
            DataStructProvider dataStructProvider = null;
            // Any exception ends the call with DATA_SOURCE_OPERATION_FAILED. It skips the log, the
            // deleted-fields message and the summary.
            try {
                // 有数据源时，才需要连接数据源删除字段
                if (fileInfoTablePO.getDataSourceId() != null) {
                    dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), this.getDefaultCode(), tokenId).getObj();
                    if (dataSourceVO == null || DCConst.TRUE.equals(dataSourceVO.getIsDelete())) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getMessage());
                    }
                    DataSourceDTO dataSourceDTO = new DataSourceDTO();
                    BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                    ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                    if (!getDataBaseProviderRet.getCode().equals(0)) {
                        return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
                    }
                    dataStructProvider = getDataBaseProviderRet.getObj();
                }

                for (Long fieldId : delIds) {
                    FileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(fieldId);
                    // Skipped ids go into neither successList nor failedList.
                    if (fileInfoFieldPO == null || DCConst.TRUE.equals(fileInfoFieldPO.getIsDelete()) || DCConst.TRUE.equals(fileInfoFieldPO.getIsSystem())) {
                        continue;
                    }

                    if (DCConst.TRUE.equals(fileInfoFieldPO.getIsPrimaryKey())) {
                        joinLogStr(failedList, fileInfoFieldPO, logMsg, deletePrimaryKeyLog, fileInfoTablePO);
                        continue;
                    }
                    if (fileInfoFieldDao.deleteFileInfoField(fieldId) > 0) {
                        // 有数据源时，操作数据库表字段删除
                        if (dataStructProvider != null && !this.checkInfoItemExistData(fileInfoFieldPO.getFieldName(), dataStructProvider, fileInfoTablePO.getFileTableName())) {
                            // Reached only when checkInfoItemExistData returned false. When
                            // history is enabled, the same column in the "_history" table is
                            // dropped too. Otherwise the physical column stays while the catalog
                            // row is gone.
                            dataStructProvider.deleteField(fileInfoFieldPO.getFieldName(), fileInfoTablePO.getFileTableName());
                            if (this.historyTableManager.getEnableHistory(this.getDefaultCode(), DCConst.TableType.FILETABLE)) {
                                dataStructProvider.deleteField(fileInfoFieldPO.getFieldName(), fileInfoTablePO.getFileTableName() + "_history");
                            }
                        }
                        // Remote clean-up runs whether or not a physical column was dropped.
                        this.handleFileInfoFieldDeleteRelateOperation(fileInfoFieldPO, tokenId);

                        successList.add(String.valueOf(fieldId));
                        deleteFileFieldsMsg.getFileFieldMsgList().add(new DeleteFileFieldsMsg.FileFieldMsg(fieldId));
                        // The first deleted field opens the message, and later ones are appended
                        // after "、".
                        if (logMsg.length() == 0) {
                            logMsg.append("删除文件信息表字段 文件信息表【").append(fileInfoTablePO.getFileTableCnName()).append("】中删除字段【").append(fileInfoFieldPO.getFieldCnName()).append("】");
                        } else {
                            logMsg.append("、【").append(fileInfoFieldPO.getFieldCnName()).append("】");
                        }
                    } else {
                        failedList.add(String.valueOf(fieldId));
                    }
                }
                // 有数据源时，同步历史表字段
                if (dataStructProvider != null) {
                    // Runs once per call, after all column changes.
                    this.syncHistoryTableForFileTable(dataStructProvider, fileInfoTablePO.getFileTableId(), fileInfoTablePO.getFileTableName(), this.getDefaultCode(), tokenId);
                }
            } catch (Exception e) {
                this.logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "删除文件信息字段出错, 数据源操作失败！文件表名称：" + fileInfoTablePO.getFileTableCnName(), this.getDefaultCode(), tokenId);
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getMessage());
            }

            this.addLog(logMsg, deletePrimaryKeyLog, tokenId, dataSourceVO);

            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("successList", successList);
            returnMap.put("failedList", failedList);
            // Runs after logging and before the result is built, including on partial failures.
            this.deleteInterfaceConfig(deleteFileFieldsMsg);
            // The message template takes the two counts, for example 3 deleted and 1 failed.
            String delMsg = String.format(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getMessage(), successList.size(), failedList.size());
            // Any failure, including a refused primary key, turns the result into an error that
            // still carries both lists.
            if (failedList.size() > 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), delMsg, returnMap);
            }
            return ResultEntity.successMessage(delMsg, returnMap);
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
    }

    /**
     * A non-referencing field owns its data item, which is deleted. A referencing field gives back
     * one reference, plus one sync reference when it was synced. Rule instances are removed
     * whenever the field had rules.
     */
    private void handleFileInfoFieldDeleteRelateOperation(FileInfoFieldPO fileInfoFieldPO, String tokenId) {
        // 删除关联的元数据项
        if (fileInfoFieldPO.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(fileInfoFieldPO.getDataItemId(), this.getDefaultCode(), tokenId).getObj();
            if (metadataEntityDataItemVO != null) {
                if (DCConst.FALSE.equals(fileInfoFieldPO.getIsReference())) {
                    List<Long> dataItemIds = new ArrayList<>();
                    dataItemIds.add(metadataEntityDataItemVO.getDataItemId());
                    dataStandardClient.deleteMetadataEntityDataItemByIds(dataItemIds, this.getDefaultCode(), tokenId);
                } else if (DCConst.TRUE.equals(fileInfoFieldPO.getIsReference())) {
                    dataStandardClient.updateInstanceCount(metadataEntityDataItemVO.getDataItemId(), false, this.getDefaultCode(), tokenId);
                    if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                        dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(), false, this.getDefaultCode(), tokenId);
                    }
                }
            }
        }
        // 删除关联的规则实例
        if (!StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {
            dataStandardClient.deleteRuleInstanceByFieldId(fileInfoFieldPO.getFieldId(), this.getDefaultCode(), tokenId);
        }
    }

    private void joinLogStr(List<String> failedList, FileInfoFieldPO fileInfoFieldPO, StringBuilder logMsg, StringBuilder deletePrimaryKeyLog, FileInfoTablePO fileInfoTablePO) {
        // Primary keys are counted as failures, and their log text is collected apart from the
        // success message.
        failedList.add(fileInfoFieldPO.getFieldId().toString());

        if (deletePrimaryKeyLog.length() == 0) {
            deletePrimaryKeyLog.append("删除文件信息表字段 文件信息表【").append(fileInfoTablePO.getFileTableCnName()).append("】中删除字段【").append(fileInfoFieldPO.getFieldCnName()).append("】");
        } else {
            deletePrimaryKeyLog.append("、【").append(fileInfoFieldPO.getFieldCnName()).append("】");
        }
    }

    /**
     * 检查表中该字段下是否有数据
     */
    private boolean checkInfoItemExistData(String dataItemName, DataStructProvider dataBaseProvider, String tableName) {

        // Returns false without a provider; otherwise it returns the provider's answer for the
        // column.
        if (dataBaseProvider != null) {
            return dataBaseProvider.isExistDataColumn(tableName, dataItemName);
        }
        return false;
    }

    /**
     * The success message is logged at system level. Refused primary keys are logged at error
     * level, with the reason and the data source name appended.
     */
    private void addLog(StringBuilder logMsg, StringBuilder deletePrimaryKeyLog, String tokenId, DataSourceVO dataSourceVO) {
        if (!StringUtils.isEmpty(logMsg.toString())) {
            this.logSystemInfo(logMsg.toString(), this.getDefaultCode(), tokenId);
        }
        if (!StringUtils.isEmpty(deletePrimaryKeyLog.toString())) {
            this.logErrorInfo(null, deletePrimaryKeyLog.append("删除失败，原因：字段是主键，无法删除") + (dataSourceVO == null ? "" : dataSourceVO.getName()), this.getDefaultCode(), tokenId);
        }
    }

    /**
     * Publishes to "DC.Resource.deleteFileFields" once the entity resolves, even when the message
     * holds no field. Without a directory or entity, nothing is sent.
     */
    private void deleteInterfaceConfig(DeleteFileFieldsMsg deleteFileFieldsMsg) {
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class);
        List<MetadataDirectoryPO> metadataDirectoryList = metadataDao.selectDirectoryListByFileTableId(deleteFileFieldsMsg.getFileTableId());
        if (CollectionUtils.isEmpty(metadataDirectoryList)) {
            return;
        }

        List<MetadataEntityPO> metadataEntityList = metadataDao.selectMetadataEntityByDirectoryId(metadataDirectoryList.get(0).getDirectoryId());
        if (CollectionUtils.isEmpty(metadataEntityList)) {
            return;
        }

        deleteFileFieldsMsg.setEntityId(metadataEntityList.get(0).getEntityId());
        RabbitMQUtil.publish("DC.Resource.deleteFileFields", deleteFileFieldsMsg);
    }

    /**
     * 判断是否需要更新数据库字段
     *
     * @param updateFileInfoFieldDTO
     * @param fileInfoFieldPO
     */
    private ResultEntity needUpdateDBField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, FileInfoFieldPO fileInfoFieldPO) {
        // A null value in the request counts as unchanged. "Age" to "age" is no change, while a
        // length going from 50 to 100 returns TRUE.
        boolean needUpdateDBField = false;

        String oldFieldName = fileInfoFieldPO.getFieldName();
        String newFieldName = updateFileInfoFieldDTO.getFieldName() != null ? updateFileInfoFieldDTO.getFieldName() : fileInfoFieldPO.getFieldName();
        if (!oldFieldName.equalsIgnoreCase(newFieldName)) {
            needUpdateDBField = true;
        }

        if (updateFileInfoFieldDTO.getFieldScale() != null && !updateFileInfoFieldDTO.getFieldScale().equals(fileInfoFieldPO.getFieldScale())) {
            needUpdateDBField = true;
        }

        if (updateFileInfoFieldDTO.getFieldLength() != null && !updateFileInfoFieldDTO.getFieldLength().equals(fileInfoFieldPO.getFieldLength())) {
            needUpdateDBField = true;
        }

        if (updateFileInfoFieldDTO.getIsRequired() != null && !updateFileInfoFieldDTO.getIsRequired().equals(fileInfoFieldPO.getIsRequired())) {
            needUpdateDBField = true;
        }
        return ResultEntity.successMessage(needUpdateDBField);
    }

    /**
     * 修改字段是否必填
     *
     * @param dataStructProvider 物理表操作组件实例
     * @param isRequired         是否必填
     * @param tokenId            tokenId
     * @param fileInfoTablePO    需要修改的文件信息表
     * @param newFieldName       新字段名称
     * @param filedType          字段类型
     * @return true:成功
     */
    private boolean setIsNotNull(DataStructProvider dataStructProvider, Integer isRequired, String tokenId, FileInfoTablePO fileInfoTablePO, String newFieldName, String filedType) {
        boolean isSetIsNotNull = false;
        try {
            isSetIsNotNull = dataStructProvider.setColumnNotNullProperty(isRequired, fileInfoTablePO.getFileTableName(), newFieldName, filedType, true);
        } catch (Exception e) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "修改文件信息表必填项出错", getDefaultCode(), tokenId);
        }
        return isSetIsNotNull;
    }

    /**
     * 修改文件信息字段，记录日志到文件夹操作日志
     *
     * @param fileInfoTablePO      待修改字段所在的表对象
     * @param updateFileInfoFieldPO 待修改的字段信息对象
     * @param fileInfoFieldPO       修改前的字段信息对象
     * @param tokenId              tokenId
     */
    private void updateFileInfoToRecordLog(FileInfoTablePO fileInfoTablePO, FileInfoFieldPO updateFileInfoFieldPO, FileInfoFieldPO fileInfoFieldPO, String tokenId) {
        // Each changed, non-empty property adds "old】修改为【new】,". The final substring drops the
        // last character: the trailing comma, or the trailing space when nothing changed.
        String modifyInfo = "】修改为";
        String modifyEnd = "】,";
        StringBuilder logInfo = new StringBuilder("修改文件信息字段表 文件信息表【")
                .append(fileInfoTablePO.getFileTableCnName())
                .append("】中 ");
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldName()) && !updateFileInfoFieldPO.getFieldName().equals(fileInfoFieldPO.getFieldName())) {
            logInfo.append("文件信息物理字段名称:【")
                    .append(fileInfoFieldPO.getFieldName())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getFieldName()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldCnName()) && !updateFileInfoFieldPO.getFieldCnName().equals(fileInfoFieldPO.getFieldCnName())) {
            logInfo.append("文件信息字段中文名:【")
                    .append(fileInfoFieldPO.getFieldCnName())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getFieldCnName()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldLength()) && !updateFileInfoFieldPO.getFieldLength().equals(fileInfoFieldPO.getFieldLength())) {
            logInfo.append("文件信息字段长度:【")
                    .append(fileInfoFieldPO.getFieldLength())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getFieldLength()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldScale()) && !updateFileInfoFieldPO.getFieldScale().equals(fileInfoFieldPO.getFieldScale())) {
            logInfo.append("文件信息字段小数位数:【")
                    .append(fileInfoFieldPO.getFieldScale())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getFieldScale()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldOrder()) && !updateFileInfoFieldPO.getFieldOrder().equals(fileInfoFieldPO.getFieldOrder())) {
            logInfo.append("文件信息字段显示顺序:【")
                    .append(fileInfoFieldPO.getFieldOrder())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getFieldOrder()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getDescription()) && !updateFileInfoFieldPO.getDescription().equals(fileInfoFieldPO.getDescription())) {
            logInfo.append("文件信息字段备注:【")
                    .append(fileInfoFieldPO.getDescription())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getDescription()).append(modifyEnd);
        }

        if (updateFileInfoFieldPO.getIsPrimaryKey() != null && !updateFileInfoFieldPO.getIsPrimaryKey().equals(fileInfoFieldPO.getIsPrimaryKey())) {
            logInfo.append("是否是业务主键:【")
                    .append(fileInfoFieldPO.getIsPrimaryKey())
                    .append(modifyInfo)
                    .append("【").append(updateFileInfoFieldPO.getIsPrimaryKey()).append(modifyEnd);
        }
        logSystemInfo(logInfo.substring(0, logInfo.length() - 1), getDefaultCode(), tokenId);
    }

    private void setDefaultFieldInfo(AddFileInfoFieldDTO addFileInfoFieldDTO) {
        // Only a missing length is filled: Int and Float get 10, Guid 36 and String 50. DateTime
        // and any other type keep null.
        if(addFileInfoFieldDTO.getFieldLength()==null){
            switch (addFileInfoFieldDTO.getFieldType()) {
                case "Int":addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_10);break;
                case "Guid":addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_36);break;
                case "DateTime":addFileInfoFieldDTO.setFieldLength(null);break;
                case "Float":addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_10);break;
                case "String":addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_50);break;
                default:
            }
        }
        // A missing scale becomes 0.
        if (addFileInfoFieldDTO.getFieldScale() == null) {
            addFileInfoFieldDTO.setFieldScale(0);
        }

        // A missing order becomes the stored maximum plus one, or 1 for an empty table, saturating
        // at Integer.MAX_VALUE.
        if (addFileInfoFieldDTO.getFieldOrder() == null) {
            Integer maxOrder =
                    ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).getFileInfoFieldOrderMax(addFileInfoFieldDTO.getFileTableId());
            // 偏移量加1
            if (maxOrder == null) {
                addFileInfoFieldDTO.setFieldOrder(1);
            } else {
                addFileInfoFieldDTO.setFieldOrder(maxOrder.intValue() == Integer.MAX_VALUE ? Integer.MAX_VALUE : maxOrder + 1);
            }
        }
    }

    /**
     * 创建列
     */
    private boolean addFileInfoDBField(DataStructProvider dataStructProvider, String fileTableName, AddFileInfoFieldDTO addFileInfoFieldDTO) {
        String dbColumnType = this.getDBColumnType(dataStructProvider.getDbType(), addFileInfoFieldDTO.getFieldType(), addFileInfoFieldDTO.getTokenId());
        try {
            return dataStructProvider.addColumn(fileTableName, addFileInfoFieldDTO.getFieldName(), dbColumnType, 0, 1, addFileInfoFieldDTO.getFieldLength(), addFileInfoFieldDTO.getFieldScale());
        } catch (Exception e) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "在物理表中创建列失败！", getDefaultCode(), addFileInfoFieldDTO.getTokenId());
        }
        return false;
    }

    /**
     * 修改物理表列
     */
    private boolean updateFileInfoDBField(DataStructProvider dataStructProvider, String fileTableName, String oldFieldName, String newFieldName, String fieldType, Integer fieldLength, int fieldScale, String tokenId) {
        String dbColumnType = getDBColumnType(dataStructProvider.getDbType(), fieldType, tokenId);
        return dataStructProvider.renameField(oldFieldName, newFieldName, dbColumnType, fieldLength, fieldScale, fileTableName);
    }

    /**
     * 将数据元标准类型名称转化为对应数据库类型
     *
     * @param dbType   数据库类型
     * @param dataType 数据类型（数据元数据类型）
     * @param tokenId  tokenid
     * @return 转换后的数据库类型
     */
    private String getDBColumnType(String dbType, String dataType, String tokenId) {
        MetadataTypeVO metadataTypeVO = (MetadataTypeVO) dataStandardClient.getMetadataTypeByDataTypeName(dataType, getDefaultCode(), tokenId).getObj();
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

    /**
     * 日志记录异常信息
     *
     * @param stackInfo 栈异常信息
     * @param msg       自定义描述
     */
    private void logErrorInfo(String stackInfo, String msg, String platCode, String tokenId) {
        // Publishes an error-level log to "DC.Standard.log" carrying the stack text, platform,
        // token, and the module code taken from HeaderInterceptor.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }


    /**
     * 日志记录文件信息
     * @param msg       自定义描述
     */
    private void logSystemInfo( String msg, String platCode, String tokenId) {
        // Same route as logErrorInfo, but at system level and without stack text.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 同步(生成)文件信息TABLE历史记录
     *
     * @param fileTableId   同步的文件表ID
     * @param tableName     文件表名称
     * @param tokenId       令牌ID
     * @param dataStructProvider 数据库结构操作
     */
    private void syncHistoryTableForFileTable(DataStructProvider dataStructProvider, Long fileTableId, String tableName, String platCode, String tokenId) {
        // Does nothing when history is disabled for file tables.
        if (historyTableManager.getEnableHistory(platCode, DCConst.TableType.FILETABLE)) {
            historyTableManager.saveHistoryTableForFileTable(dataStructProvider,fileTableId, tableName, platCode, tokenId);
        }
    }

    /**
     * Syncs the selected fields to the physical table. The selection comes from the filter, hidden
     * system fields are added, duplicates are rejected, the server-mode field is added, and at
     * least one business primary key is required. Then the table is created, or its columns are
     * altered. On success every selected row is marked synced, the history table is rebuilt, and a
     * log and a sync message are sent.
     */
    public ResultEntity<Object> syncFileFieldsToDB(SyncFileFieldToDbDTO syncFileFieldToDbDTO, String tokenId) {
        // 同步到数据库
        FileInfoTablePO fileInfoTablePO = ((IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class)).selectFileInfoTable(syncFileFieldToDbDTO.getFileTableId());
        IFileInfoFieldDao fileInfoFieldDao = (IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        // The table row must exist, and a row without a table name is rejected.
        if (StringUtil.isEmpty(fileInfoTablePO.getFileTableName())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
        }
        List<FileInfoFieldPO> fileInfoFieldList = null;
        // A failed WHERE build leaves the list null, which is reported as no fields to sync.
        ResultEntity<String> result = ListDeleteUtil.getListDeleteWhere(syncFileFieldToDbDTO.getFilterModel(), dbType);
        if (result.getCode() == 0) {
            String whereSql = result.getObj();
            if (!StringUtil.isEmpty(whereSql) && syncFileFieldToDbDTO.getFilterModel() != null) {
                whereSql = " and " + result.getObj();
            }

            fileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(syncFileFieldToDbDTO.getFileTableId(), whereSql);
        }
        if (CollectionUtils.isEmpty(fileInfoFieldList)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_NULL_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_NULL_FAILED.getMessage(), false);
        }

        // 判断同步字段前先检查隐藏字段
        List<FileInfoFieldPO> allFileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileInfoFieldList.get(0).getFileTableId());
        // Must run before validation, so the system fields it pulls into the selection are
        // validated too. It also fixes the hash-code field's length in storage.
        checkHideFieldsStatus(fileInfoFieldList, allFileInfoFieldList);

        // 判断字段是否符合同步条件
        ResultEntity validateResult = handleValidate(fileInfoFieldList, allFileInfoFieldList);
        // Duplicate names in the selection, or a name already held by another synced row, stop the
        // sync here.
        if (validateResult.getCode() != 0) {
            return validateResult;
        }

        // The data source comes from the table row. A missing one gives an error before any schema
        // work.
        ResultEntity dataSourceResult = getDataSourcePO(getDefaultCode(), fileInfoTablePO.getDataSourceId(), tokenId);
        if (dataSourceResult.getCode() != 0) {
            return dataSourceResult;
        }

        // 0.确保系统字段存在并构建系统字段
        addMissingSysFields(allFileInfoFieldList, syncFileFieldToDbDTO.getFileTableId(), tokenId);

        // addMissingSysFields appended the server-mode row to allFileInfoFieldList, which feeds
        // only the key count below. The physical work uses the selection.
        DataSourceDTO dataSourceDTO = (DataSourceDTO) dataSourceResult.getObj();
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if(!getDataBaseProviderRet.getCode().equals(0)){
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        try {
            String dataBaseType = dataSourceDTO.getType();
            // Counts business primary keys over all rows except the ID system field, and reports
            // success in every path.
            ResultEntity validateColTypeRet = validateColType(allFileInfoFieldList, dataBaseType, getDefaultCode(),tokenId);
            if(!validateColTypeRet.getCode().equals(0)){
                return validateColTypeRet;
            }

            // 主键字段数量为0时不允许同步
            int keyCount = (int) validateColTypeRet.getObj();
            // No key other than the ID system field blocks the sync.
            if (keyCount == 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_TABLE_NO_PK_FAILED.getCode(),StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_TABLE_NO_PK_FAILED.getMessage());
            }

            Boolean tableIsExists = dataStructProvider.isExistsTable(fileInfoTablePO.getFileTableName());
            StringBuilder sbMsg = new StringBuilder();
            // Read before any creation. For a new table the struct is empty, so getColumnType
            // falls back to default mappings.
            TableStructInfoDTO tableStructInfoDTO = getTableStructInfo(dataStructProvider,fileInfoTablePO, dataSourceDTO);

            if (!tableIsExists) {
                // Creates the table from the selection, then sets descriptions on those columns.
                // Either failure ends the sync.
                ResultEntity createTableCheck = createTable(dataStructProvider, fileInfoTablePO, tokenId, fileInfoFieldList,
                        dataBaseType, tableIsExists);
                if(!createTableCheck.getCode().equals(0)){
                    return createTableCheck;
                }
                if (!setDBFieldDesc(tableStructInfoDTO, fileInfoFieldList, dataStructProvider, fileInfoTablePO.getFileTableName(), getDefaultCode(), tokenId)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getMessage(), false);
                }
            } else {
                // 更新字段描述信息和字段是否必填
                Map<String, Object> updateInfoItemToDBRet = updateFileFieldToDB(fileInfoFieldList, tableStructInfoDTO, dataStructProvider, fileInfoTablePO, dataSourceDTO, getDefaultCode(), tokenId);
                // For an existing table, each selected field is added or altered on its own, and
                // the names of failed fields come back in sbMsg.
                sbMsg.append((StringBuilder) updateInfoItemToDBRet.get("sbMsg"));
            }
            // A failure on any field fails the whole call through the catch below, so this call
            // marks no row as synced.
            if (sbMsg.length() > 0) {
                throw new Exception(sbMsg.toString());
            }
            // Status TRUE is written to storage and to the in-memory rows alike, because
            // sendSyncInformationToDBMsg below sends only rows with TRUE.
            for (FileInfoFieldPO item : fileInfoFieldList) {
                //修改字段状态
                FileInfoFieldPO updateFileInfoFieldPO = new FileInfoFieldPO();
                updateFileInfoFieldPO.setFieldId(item.getFieldId());
                updateFileInfoFieldPO.setFieldStatus(DCConst.TRUE);
                fileInfoFieldDao.updateFileInfoFieldSelective(updateFileInfoFieldPO);
                item.setFieldStatus(DCConst.TRUE);
            }

            //同步修改历史表结构
            historyTableManager.saveHistoryTableForFileTable(dataStructProvider,fileInfoTablePO.getFileTableId(), fileInfoTablePO.getFileTableName(), getDefaultCode(), tokenId);

        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "同步文件表字段到数据库方法异常", getDefaultCode(), tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_TO_DB_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_TO_DB_FAILED.getMessage(), false);
        }
        // The log and messages go out only after the try block completed.
        syncFileFieldSuccessMsg(fileInfoFieldList, fileInfoTablePO, getDefaultCode(), tokenId);
        sendSyncInformationToDBMsg(fileInfoFieldList, tokenId);
        return ResultEntity.successMessage(true);
    }

    /**
     * The hash-code system field is forced to length 500 and marked unsynced, both in memory and
     * in storage. Then a row joins the selection when it is a system field and is either unsynced
     * or one of the start, last-modify and access time fields. It is not added when a row of the
     * exact same name is already selected.
     */
    private void checkHideFieldsStatus(List<FileInfoFieldPO> fileInfoFieldList, List<FileInfoFieldPO> allFileInfoFieldList) {
        String hashCode = SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.HASHCODE);
        for (FileInfoFieldPO item : allFileInfoFieldList) {
            if(hashCode.equalsIgnoreCase(item.getFieldName()) && !Objects.equals(item.getFieldLength(), FIELD_LENGTH_500)){
                item.setFieldLength(FIELD_LENGTH_500);
                item.setFieldStatus(DCConst.FALSE);
                FileInfoFieldPO update = new FileInfoFieldPO();
                update.setFieldId(item.getFieldId());
                update.setFieldLength(FIELD_LENGTH_500);
                update.setFieldStatus(DCConst.FALSE);
                ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).updateFileInfoFieldSelective(update);
            }
            // Skips rows that are not system fields, and synced system fields other than the three
            // time fields.
            if((DCConst.TRUE.equals(item.getFieldStatus())
                    && !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME).equalsIgnoreCase(item.getFieldName())
                    && !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(item.getFieldName())
                    && !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE).equalsIgnoreCase(item.getFieldName())) ||
            !SysFieldHelper.fileSysFieldContains(item.getFieldName())){
                continue;
            }
            if(fileInfoFieldList.stream().noneMatch(f->f.getFieldName().equals(item.getFieldName()))){
                fileInfoFieldList.add(item);
            }
        }
    }

    /**
     * Duplicate names in the selection, by exact match, fail first. Then a selected field fails
     * when another row with its name, ignoring case, is synced, for example selecting "Age" while
     * a different "age" row is synced.
     */
    private ResultEntity handleValidate(List<FileInfoFieldPO> fileInfoFieldList, List<FileInfoFieldPO> allFileInfoFieldList) {
        Set<String> fieldNames = new HashSet<>();
        for (FileInfoFieldPO item : fileInfoFieldList) {
            if(fieldNames.contains(item.getFieldName())){
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_FILE_FIELD_EXIST_ARE_MULTIPLE.getCode(),String.format(StatusCodeEnum.DATA_RESOURCE_DATA_FILE_FIELD_EXIST_ARE_MULTIPLE.getMessage(),item.getFieldName()));
            }
            fieldNames.add(item.getFieldName());
        }
        for (FileInfoFieldPO item : fileInfoFieldList) {
            FileInfoFieldPO checkFileInfoField = allFileInfoFieldList.stream().filter(af -> !af.getFieldId().equals(item.getFieldId()) &&
                    af.getFieldStatus().equals(DCConst.TRUE) && af.getFieldName().equalsIgnoreCase(item.getFieldName())).findFirst().orElse(null);
            if (checkFileInfoField != null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_FIELD_SYNCHRONIZED.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_FILE_FIELD_SYNCHRONIZED.getMessage(), item.getFieldName()));
            }
        }
        return ResultEntity.successMessage(null);
    }


    /**
     * A null id and a missing data source both give the same error. On success the VO is copied
     * into a DataSourceDTO.
     */
    private ResultEntity<DataSourceDTO> getDataSourcePO(String platCode, Long dataSourceId, String tokenId) {
        DataSourceVO dataSourceVO = null;
        if (dataSourceId != null) {
            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, platCode, tokenId).getObj();
        }
        if (dataSourceVO == null)
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getMessage());
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        return ResultEntity.successMessage(dataSourceDTO);
    }

    /**
     * Column types and nullability are keyed by lower-cased column name. fieldList keeps the
     * database spelling, and pkFields lists the columns the provider marks as primary keys.
     */
    private TableStructInfoDTO getTableStructInfo(DataStructProvider dataStructProvider, FileInfoTablePO fileInfoTable, DataSourceDTO dataSourceDTO) {
        TableStructInfoDTO tableStructInfoDTO = new TableStructInfoDTO();
        Map<String, String> tableStruct = new HashMap<>();
        Map<String, Integer> tableIsNull = new HashMap<>();
        List<String> fieldList = new ArrayList<>();
        List<String> pkFields = new ArrayList<>();
        List<DBColumnDTO> tableStructDt = dataStructProvider.getEntityDbTableStruct(fileInfoTable.getFileTableName(), null);
        if (null != tableStructDt && tableStructDt.size() > 0) {
            tableStructDt.stream().forEach((item -> {
                tableStruct.put(item.getColumnName().toLowerCase(), item.getDataType());
                tableIsNull.put(item.getColumnName().toLowerCase(), item.getIsNullAble());
                fieldList.add(item.getColumnName());
                if (Objects.equals(item.getIsPrimaryKey(), DCConst.TRUE)) {
                    pkFields.add(item.getColumnName());
                }
            }));
        }
        tableStructInfoDTO.setFieldList(fieldList);
        tableStructInfoDTO.setPkFields(pkFields);
        tableStructInfoDTO.setTableIsNull(tableIsNull);
        tableStructInfoDTO.setTableStruct(tableStruct);
        return tableStructInfoDTO;
    }

    /**
     * The history table name is checked, with the DATATABLE type, before anything is created. The
     * tableIsExists argument is replaced by the creation result, and false gives
     * CREATE_DB_TABLE_FAILED.
     */
    private ResultEntity createTable(DataStructProvider dataStructProvider,
                                     FileInfoTablePO fileInfoTable, String tokenId,
                                     List<FileInfoFieldPO> fileInfoFieldList, String dataBaseType, Boolean tableIsExists) {
        ResultEntity<Boolean> checkResult = historyTableManager.checkHistoryTableName(dataStructProvider,
                fileInfoTable.getFileTableName(), getDefaultCode(), DCConst.TableType.DATATABLE);
        if (checkResult.getCode() != 0) return checkResult;
        ResultEntity<Boolean> createTableForSysToDbRet = this.createTableForSysToDb(fileInfoFieldList,
                getDefaultCode(), dataBaseType, dataStructProvider, fileInfoTable, tokenId);
        if (!createTableForSysToDbRet.getCode().equals(0)) {
            return createTableForSysToDbRet;
        }
        tableIsExists = createTableForSysToDbRet.getObj();
        if (!tableIsExists)
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getMessage(), false);
        return ResultEntity.successMessage(null);
    }

    /**
     * Builds one column per field, and only the ID system field is passed as primary key. On
     * sqlserver a key with negative length is refused as "(max)". On oracle a key of length 2000
     * or more, or of type Long, is refused, and a table may hold at most one Long column. At least
     * one key other than the DBID base field must exist.
     */
    private ResultEntity<Boolean> createTableForSysToDb(List<FileInfoFieldPO> fileInfoFieldCol,
                                                        String platCode, String dataBaseType,
                                                        DataStructProvider dataStructProvider,
                                                        FileInfoTablePO entity, String tokenId) {
        int noPKCount = 0;
        int longTypeColumnCount = 0;
        TableParamDTO table = new TableParamDTO();
        List<ColumnParamDTO> columns = new ArrayList<>();
        for (int i = 0; i < fileInfoFieldCol.size(); i++) {
            FileInfoFieldPO fieldItem = fileInfoFieldCol.get(i);
            //字段类型映射
            columns.add(createColumnParamDTO(fieldItem, dataBaseType, platCode, tokenId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fieldItem.getFieldName()) ? DCConst.TRUE : DCConst.FALSE, fieldItem.getIsRequired()));
            if (Objects.equals(DCConst.TRUE, fieldItem.getIsPrimaryKey())) {
                //sqlserver的max类型字段不能作为主键
                if ("sqlserver".equalsIgnoreCase(dataBaseType)) {
                    // A negative length is what the message reports as the type with "(max)".
                    if (fieldItem.getFieldLength() != null && fieldItem.getFieldLength() < 0) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                        fieldItem.getFieldName(), fieldItem.getFieldType()+"(max)"));
                    }
                } else if ("oracle".equalsIgnoreCase(dataBaseType)) {
                    //oracle里长度达到2000的字段不能作为主键
                    if (fieldItem.getFieldLength() != null && fieldItem.getFieldLength() >= 2000) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(), fieldItem.getFieldName(), fieldItem.getFieldType()+"(2000)"));
                    }
                    //oracle里不支持long类型的字段作为主键
                    else if ("Long".equalsIgnoreCase(fieldItem.getFieldType())) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_PK_FIELD_CANNOT_LONG_FAILED.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(), fieldItem.getFieldName(),"long"));
                    }
                }
                // DBID is not counted, so a table whose only flagged key is DBID gives noPKCount 0
                // and is refused.
                if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equals(fieldItem.getFieldName())) {
                    noPKCount++;
                }
            }
            if ("oracle".equalsIgnoreCase(dataBaseType) && "Long".equalsIgnoreCase(fieldItem.getFieldType())) {
                longTypeColumnCount++;
            }
        }
        if (longTypeColumnCount > 1) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getMessage());
        }
        if (noPKCount == 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getMessage());
        }
        table.setTableName(entity.getFileTableName());
        table.setColumns(columns);
        // Uses the schema of the provider's current data source.
        table.setSchemaName(dataStructProvider.currentDataSource.getDbSchema());
        return ResultEntity.successMessage(dataStructProvider.createTable(table));
    }

    /**
     * Sets each field's column description through the provider, taking the column type from
     * getColumnType. In GUID mode the DBID file system field instead gets a 36-character type for
     * its dialect: character varying(36) on postgresql, character(36) on kingbase, varchar(36) on
     * dm, nvarchar(36) on sqlserver, and char(36) elsewhere.
     */
    public Boolean setDBFieldDesc(TableStructInfoDTO tableStructInfoDTO, List<FileInfoFieldPO> fileInfoFieldPOList,
                                  DataStructProvider dataStructProvider, String tableName, String platCode, String tokenId) {
        Boolean result = true;
        try {
            Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
            for (FileInfoFieldPO item : fileInfoFieldPOList) {
                String columnType = getColumnType(tableStruct, item, dataStructProvider.getDbType(), platCode, tokenId);
                //主键模式为GUID时按数据库类型调整主键字段类型为36位字符类型
                if (item.getFieldName().equalsIgnoreCase(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID))) {
                    boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
                    if (isGuid) {
                        if (dataStructProvider.getDbType().equals("postgresql")) {
                             columnType = "character varying(36)";
                        } else if(dataStructProvider.getDbType().equals("kingbase")){
                             columnType = "character(36)";
                        } else if(dataStructProvider.getDbType().equals("dm")){
                             columnType = "varchar(36)";
                        } else if (dataStructProvider.getDbType().equals("sqlserver")) {
                            columnType = "nvarchar(36)";
                        } else {
                            columnType = "char(36)";
                        }

                    }
                }
                // A failed column does not stop the loop, and the remaining fields are still
                // described. An exception is logged and makes the result false.
                if (!dataStructProvider.setColumnDescription(item.getFieldName(), item.getFieldType(), item.getFieldLength(),
                        item.getFieldScale(), item.getDescription(), dataStructProvider.currentDataSource.getDbSchema(), tableName, columnType, item.getIsPrimaryKey(), item.getIsRequired())) {
                    result = false;
                }
            }
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "设置字段描述信息方法异常", platCode, tokenId);
            result = false;
        }
        return result;
    }

    /**
     * Nullability is the inverse of isRequired: FALSE makes the column nullable, and anything
     * else, null included, makes it NOT NULL. The type object comes from the metadata type of the
     * field's type name and is adjusted below for DBID and the time fields.
     */
    public ColumnParamDTO createColumnParamDTO(FileInfoFieldPO fileInfoFieldPO, String dbType, String platCode, String tokenId, Integer isPrimaryKey, Integer isRequired) {
        ColumnParamDTO newColumn = new ColumnParamDTO();
        newColumn.setColumnName(fileInfoFieldPO.getFieldName());
        newColumn.setColumnScale(fileInfoFieldPO.getFieldScale());
        newColumn.setColumnLength(fileInfoFieldPO.getFieldLength());
        if (DCConst.FALSE.equals(isRequired)) {
            newColumn.setIsNull(DCConst.TRUE);
        } else {
            newColumn.setIsNull(DCConst.FALSE);
        }
        MetadataTypeVO metadataTypeVO = (MetadataTypeVO) dataStandardClient.getMetadataTypeByDataTypeName(fileInfoFieldPO.getFieldType(), platCode, tokenId).getObj();
        // This if has no braces, so it governs the whole else-if chain that follows. Only the DBID
        // base field gets the key type from getPrimaryKeyType.
        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(fileInfoFieldPO.getFieldName()))
            if (dbType.equalsIgnoreCase("postgresql")) {
                metadataTypeVO.setPgsqlDbType(getPrimaryKeyType(dbType, metadataTypeVO.getPgsqlDbType()));
            } else if (dbType.equalsIgnoreCase("dm")) {
                metadataTypeVO.setDm8DbType(getPrimaryKeyType(dbType, metadataTypeVO.getDm8DbType()));
            } else if (dbType.equalsIgnoreCase("kingbase")) {
                metadataTypeVO.setKingBaseDbType(getPrimaryKeyType(dbType, metadataTypeVO.getKingBaseDbType()));
            } else if (dbType.equalsIgnoreCase("mysql")) {
                metadataTypeVO.setMysqlDbType(getPrimaryKeyType(dbType, metadataTypeVO.getMysqlDbType()));
            } else if (dbType.equalsIgnoreCase("sqlserver")) {
                metadataTypeVO.setSqlDbType(getPrimaryKeyType(dbType, metadataTypeVO.getSqlDbType()));
            } else if (dbType.equalsIgnoreCase("oracle")) {
                metadataTypeVO.setOracleDbType(getPrimaryKeyType(dbType, metadataTypeVO.getOracleDbType()));
            }
        // On mysql and sqlserver the three time fields get precision 3 with datetime and datetime2
        // respectively; other dialects keep the mapped type.
        if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME).equalsIgnoreCase(newColumn.getColumnName()) || SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(newColumn.getColumnName()) || SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE).equalsIgnoreCase(newColumn.getColumnName())) {
            if ("mysql".equals(dbType)) {
                metadataTypeVO.setMysqlDbType("datetime");
                newColumn.setColumnLength(3);
            } else if ("sqlserver".equals(dbType)) {
                metadataTypeVO.setSqlDbType("datetime2");
                newColumn.setColumnLength(3);
            }
        }
        newColumn.setColumnType(metadataTypeVO);
        // Only the ID file system field becomes the key column. Any other field flagged as key is
        // made NOT NULL but not a key.
        if (Objects.equals(DCConst.TRUE, isPrimaryKey)) {
            if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fileInfoFieldPO.getFieldName())) {
                newColumn.setIsPrimaryKey(DCConst.TRUE);
            } else {
                newColumn.setIsNull(DCConst.FALSE);
                newColumn.setIsPrimaryKey(DCConst.FALSE);
            }
        } else {
            newColumn.setIsPrimaryKey(DCConst.FALSE);
        }
        return newColumn;
    }

    /**
     * The incoming columnType is overwritten in every branch, so the result depends only on
     * dialect and mode. It is bigint when not in GUID mode, otherwise the dialect's 36-character
     * string type, with mysql, oracle and any other dialect getting char(36).
     */
    private String getPrimaryKeyType(String dbType, String columnType) {
        boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
        if (dbType.equals("postgresql")) {
            if (isGuid) {
                columnType = "character varying(36)";
            } else {
                columnType = "bigint";
            }
        } else if(dbType.equals("kingbase")){
            if (isGuid) {
                columnType = "character(36)";
            } else {
                columnType = "bigint";
            }
        } else if(dbType.equals("dm")){
            if (isGuid) {
                columnType = "varchar(36)";
            } else {
                columnType = "bigint";
            }
        }else if (dbType.equals("sqlserver")) {
            if (isGuid) {
                columnType = "nvarchar(36)";
            } else {
                columnType = "bigint";
            }
        } else {
            if (isGuid) {
                columnType = "char(36)";
            } else {
                columnType = "bigint";
            }
        }
        return columnType;
    }

    private String getColumnType(Map<String, String> tableStruct, FileInfoFieldPO fileInfoField,  String dbType, String platCode, String tokenId) {
        List<String> typeMapping = ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).getDBColumnTypeMapping(dbType, fileInfoField.getFieldType(), platCode, tokenId);
        // The tableStruct keys are lower-case, so the field name is looked up in lower case. The
        // existing column type is kept when it is among the accepted mappings. Otherwise the
        // default mapped type is used.
        if (typeMapping != null && typeMapping.contains(tableStruct.get(fileInfoField.getFieldName().toLowerCase()))) {
            return tableStruct.get(fileInfoField.getFieldName().toLowerCase());
        }
        return ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).getDBColumnType(dbType, fileInfoField.getFieldType(), platCode, tokenId);
    }

    private ResultEntity validateColType(List<FileInfoFieldPO> fileInfoFieldPOList, String dataBaseType, String platCode, String tokenId) {
        int noPKCount = 0;
        for (FileInfoFieldPO fileInfoField : fileInfoFieldPOList) {
            if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fileInfoField.getFieldName()) && Objects.equals(fileInfoField.getIsPrimaryKey(), DCConst.TRUE)) {
                noPKCount++;
            }
        }
        return ResultEntity.successMessage(noPKCount);
    }

    /**
     * Each field runs in its own try. A missing column is created, and an existing one other than
     * the ID and IS_DELETE system fields is altered. The ID field is set as table key, then the
     * description is set. Failures are logged and collected while the remaining fields still run,
     * and the caller gets the failed names in sbMsg.
     */
    private Map<String, Object> updateFileFieldToDB(List<FileInfoFieldPO> fileInfoFieldPOList,
                                                   TableStructInfoDTO tableStructInfoDTO,
                                                   DataStructProvider dataStructProvider,
                                                   FileInfoTablePO fileInfoTable,
                                                   DataSourceDTO dataSourceDTO, String platCode, String tokenId) {
        Map<String, Object> result = new HashMap<>();
        StringBuilder sbMsg = new StringBuilder();
        List<String> fieldList = tableStructInfoDTO.getFieldList();
        /* 数据库表结构 */
        Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
        List<String> errorFields = new ArrayList<>();
        for (FileInfoFieldPO item : fileInfoFieldPOList) {
            try {
                String dataItemName = item.getFieldName();
                // The tableStruct keys are lower-case, so the name is lower-cased for the lookup.
                if (!tableStructInfoDTO.getTableStruct().containsKey(dataItemName.toLowerCase())) {
                    /* 表中不存在，增加 */
                    String columnType = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).getDBColumnType(dataSourceDTO.getType(), item.getFieldType(), platCode,
                            tokenId);
                    // isRequired == 1 unboxes, so the stored flag must not be null; a stored 1
                    // passes true.
                    Boolean isAdd = dataStructProvider.createColumn(fileInfoTable.getFileTableName(), dataItemName,
                            columnType, item.getFieldLength(), item.getFieldScale(),
                            item.getIsRequired() == 1);
                    if (!isAdd) {
                        throw new Exception("创建列sql执行异常");
                    }
                    /* 同步到数据库结构 */
                    fieldList.add(dataItemName);
                } else if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(dataItemName) &&
                        !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).equalsIgnoreCase(dataItemName)) {
                    /* 已经存在表中的字段修改 */
                    String dataType = getColumnType(tableStruct, item, dataSourceDTO.getType(), platCode, tokenId);
                    MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
                    metadataFieldVO.setDataItemName(item.getFieldName());
                    metadataFieldVO.setIsPrimaryKey(item.getIsPrimaryKey());
                    // The database name is the schema by default; sqlserver and dm use the data
                    // source's schema instead.
                    String schemaName = dataStructProvider.currentDataSource.getDbName();
                    if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("sqlserver")
                            || dataStructProvider.currentDataSource.getType().equalsIgnoreCase("dm"))
                        schemaName = dataStructProvider.currentDataSource.getDbSchema();
                    // Null length and scale are passed as 0. A required field passes 0 as the null
                    // mode and any other field passes 1.
                    Boolean isAlter = dataStructProvider.alterColumn(schemaName
                            , fileInfoTable.getFileTableName(), item.getFieldLength() == null ? 0 : item.getFieldLength(),
                            item.getFieldScale() == null ? 0 : item.getFieldScale(),
                            dataType, item.getIsRequired() == 1 ? 0 : 1, metadataFieldVO);
                    if (!isAlter) {
                        throw new Exception("修改列sql执行异常");
                    }
                }
                // Runs for new and existing ID columns alike.
                if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(item.getFieldName())) {
                    dataStructProvider.setTablePK(fileInfoTable.getFileTableName(), item.getFieldName());
                }
                // Describing one field at a time keeps a description failure tied to that field's
                // name in errorFields.
                if (!setDBFieldDesc(tableStructInfoDTO, Arrays.asList(item), dataStructProvider, fileInfoTable.getFileTableName(), platCode, tokenId)) {
                    throw new Exception("修改列sql备注执行异常");
                }
            } catch (Exception ex) {
                errorFields.add(item.getFieldName());
                // The exception text is appended when present; otherwise a generic suffix is used.
                String msg = "同步字段【" + item.getFieldName() + "】到数据库失败" + (StringUtils.hasText(ex.getMessage()) ? "，原因：" + ex.getMessage() : "同步到数据库失败");
                logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), msg, platCode, tokenId);
            }
        }

        if (!errorFields.isEmpty()) {
            sbMsg.append("文件表字段【" + String.join(",", errorFields) + "】同步失败");
        }

        result.put("fieldList", fieldList);
        result.put("sbMsg", sbMsg);

        return result;
    }


    /***
     * 更新表字段
     * @param fileInfoField
     * @param dataType 数据类型
     * @param isNullType 操作类型 0 不为空 1 为空
     * @param dataStructProvider
     * @param fileInfoTable
     */
    public boolean alterColumn(FileInfoFieldPO fileInfoField, String dataType, int isNullType, DataStructProvider dataStructProvider,
                               FileInfoTablePO fileInfoTable) throws Exception {
        int dataLength = fileInfoField.getFieldLength() != null ? fileInfoField.getFieldLength() : 0;
        int dataScale = fileInfoField.getFieldScale() != null ? fileInfoField.getFieldScale() : 0;
        return dataStructProvider.alterColumn(fileInfoTable.getFileTableName(), dataLength, dataScale, dataType, isNullType == 0,
                fileInfoField.getFieldName(), SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fileInfoField.getFieldName()));
    }


    /**
     * 文件信息项成功消息
     *
     * @param fileInfoFieldPOList
     * @param entity
     * @param platCode
     * @param tokenId
     */
    private void syncFileFieldSuccessMsg(List<FileInfoFieldPO> fileInfoFieldPOList, FileInfoTablePO entity,
                                         String platCode, String tokenId) {
        // The field names are joined with "、" into a single system log.
        List<String> infoItemNames = new ArrayList<>();

        for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
            infoItemNames.add(fileInfoFieldPO.getFieldName());
        }

        String str = org.apache.commons.lang3.StringUtils.join(infoItemNames, "、");
        logSystemInfo("同步文件表【" + entity.getFileTableName() + "】中的字段【" + str + "】到数据库成功", platCode,
                tokenId);
    }

    /**
     * The data source comes from the request, not from the table row. Reads the live columns,
     * creates missing system columns, and reads again. It then turns the columns into rows,
     * requires at least one key column, inserts or updates catalog rows, and rebuilds the history
     * table.
     */
    public ResultEntity<Boolean> fromDbSyncFileField(FromDbSyncFileFieldDTO fromDbSyncDTO, String platCode, String tokenId) {
        Long userId = fromDbSyncDTO.getUserId();
        Long organizationId = fromDbSyncDTO.getOrganizationId();
        ResultEntity getDataSourcePORet = getDataSourcePO(platCode, fromDbSyncDTO.getDataSourceId(), tokenId);
        if (!getDataSourcePORet.getCode().equals(0)) {
            return getDataSourcePORet;
        }
        DataSourceDTO dataSourceDTO = (DataSourceDTO) getDataSourcePORet.getObj();
        List<DBColumnDTO> dt = null;
        String entityName = "";
        FileInfoTablePO fileInfoTable = ((IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class))
                .getFileTableById(fromDbSyncDTO.getFileTableId());

        if (fileInfoTable == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);

        }

        List<FileInfoFieldPO> fileInfoFieldList = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class))
                .selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId());
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider
                .getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        entityName = fileInfoTable.getFileTableName();
        // getDBColumnListBySync only wraps the live column list in a map. The list is read twice,
        // the second time after missing system columns were added, so those columns are included.
        Map<String, Object> syncRet = getDBColumnListBySync(platCode, fileInfoTable, dataStructProvider, tokenId, fileInfoFieldList);
        dt = (List<DBColumnDTO>) syncRet.get("dt");

        handleMissingSysField(fileInfoTable.getFileTableId(), dt, tokenId, dataStructProvider, fileInfoTable.getFileTableName());

        dt = (List<DBColumnDTO>) getDBColumnListBySync(platCode, fileInfoTable, dataStructProvider, tokenId, fileInfoFieldList).get("dt");

        Map<String, Object> getColumnsRet = getColumnsByDBColumns(dt, userId, organizationId);
        int noPKCount = (Integer) getColumnsRet.get("noPKCount");
        List<FileInfoFieldPO> dtColumns = (List<FileInfoFieldPO>) getColumnsRet.get("dtColumns");
        Map<String, Integer> columnPkMap = (Map<String, Integer>) getColumnsRet.get("columnPkMap");

        // Counts columns the database marks as primary key. If there are none, the sync stops
        // before any row is written.
        if (noPKCount == 0) {
            /* 表中没有主键 */
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_PRIMARY_KEY_NO_SYNC.getCode(),
                    "【" + fileInfoTable.getFileTableName() + "】表中没有主键,不能同步.");
        }
        handFileFieldBySync(dtColumns, fileInfoFieldList, dataSourceDTO, fileInfoTable, platCode, tokenId, columnPkMap);
        // Logged only when the table has columns.
        if (dt != null && !dt.isEmpty()) {
            logSystemInfo("从数据库同步 文件表【" + entityName + "】从数据库同步", platCode,
                    tokenId);
        }
        /*向文件表历史表插入数据*/
        historyTableManager.saveHistoryTableForFileTable(dataStructProvider, fileInfoTable.getFileTableId(), fileInfoTable.getFileTableName(), getDefaultCode(), tokenId);

        return ResultEntity.successMessage(true);
    }

    /**
     * Looks for system rows with no live column of the same name, ignoring case, and creates each
     * such column with the mapped type. A failed creation is only logged, so the other columns are
     * still tried.
     */
    private void handleMissingSysField(Long fileTableId, List<DBColumnDTO> dt, String tokenId, DataStructProvider dataStructProvider, String tableName) {
        List<FileInfoFieldPO> fileInfoFieldList = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class))
                .selectFileInfoFieldsByFileTableId(fileTableId);

        fileInfoFieldList = fileInfoFieldList.stream().filter(s -> DCConst.TRUE.equals(s.getIsSystem())).collect(Collectors.toList());
        /* 缺失的文件系统字段集合 */
        List<FileInfoFieldPO> missingFileInfoFieldList = new ArrayList<>();
        for (FileInfoFieldPO fileInfoField : fileInfoFieldList) {
            boolean isExist = false;
            for (DBColumnDTO column : dt) {
                if (column.getColumnName().equalsIgnoreCase(fileInfoField.getFieldName())) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                missingFileInfoFieldList.add(fileInfoField);
            }
        }

        for (FileInfoFieldPO fileInfoField : missingFileInfoFieldList) {
            try {
                String columnType = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class))
                        .getDBColumnType(dataStructProvider.getDbType(), fileInfoField.getFieldType(), getDefaultCode(), tokenId);

                Boolean isAdd = dataStructProvider.createColumn(tableName, fileInfoField.getFieldName(),
                        columnType, fileInfoField.getFieldLength(), fileInfoField.getFieldScale(),
                        fileInfoField.getIsRequired() == 1);
                if (!isAdd) {
                    LogHelper.error("文件信息表-同步到数据库，创建列失败表【" + tableName + "】字段【" + fileInfoField.getFieldName() + "】");
                }
            } catch (Exception e) {
                LogHelper.error("文件信息表-同步到数据库-内置字段失败：" + ExceptionUtil.getStackTraceMsg(e));
            }
        }
    }

    /**
     * For each live column, finds the catalog row with the same name ignoring case and maps the
     * database type to a standard type through the remote service. It then updates or inserts the
     * row. All touched ids are sent in one sync message at the end, and the return value is null.
     */
    private String handFileFieldBySync(List<FileInfoFieldPO> dtColumns,
                                       List<FileInfoFieldPO> fileInfoFieldPOList,
                                       DataSourceDTO dataSourceDTO,
                                       FileInfoTablePO fileInfoTable, String platCode, String tokenId, Map<String, Integer> columnPkMap) {

        List<Long> sendFileFieldIdList = new ArrayList<>();
        if (!dtColumns.isEmpty()) {
            for (int x = 0; x < dtColumns.size(); x++) {
                FileInfoFieldPO dtColumn = dtColumns.get(x);

                FileInfoFieldPO curFileInfoField = null;
                if (!CollectionUtils.isEmpty(fileInfoFieldPOList)) {
                    for (FileInfoFieldPO item : fileInfoFieldPOList) {
                        // There is no break, so when two rows match, the last one wins.
                        if (item.getFieldName() != null && item.getFieldName().equalsIgnoreCase(dtColumn.getFieldName())) {
                            curFileInfoField = item;
                        }
                    }
                }
                MetadataTypeParamDTO metadataTypeParamDTO = new MetadataTypeParamDTO();
                metadataTypeParamDTO.setDbDataTypeName(dtColumn.getFieldType());
                metadataTypeParamDTO.setDbType(dataSourceDTO.getType());
                metadataTypeParamDTO.setLength(dtColumn.getFieldLength());
                metadataTypeParamDTO.setScale(dtColumn.getFieldScale());
                MetadataTypeVO metaDataType = (MetadataTypeVO) dataStandardClient
                        .getMetadataTypeByDbDataTypeName(metadataTypeParamDTO, platCode, tokenId).getObj();

                if (curFileInfoField == null) {
                    /* 本地无此字段 新增 */
                    createFileInfoFieldBySync(dtColumn, metaDataType, platCode,
                            fileInfoTable, columnPkMap, sendFileFieldIdList);
                } else {
                    /* 有，更新 */
                    updateFileInfoFieldBySync(dtColumn, metaDataType, platCode, curFileInfoField
                            , sendFileFieldIdList);
                }
            }
        }
        sendSyncInformationToDBMsg(sendFileFieldIdList, tokenId, fileInfoTable.getFileTableId());
        return null;
    }

    /**
     * Overwrites scale, length, description, type and isRequired from the column, using String as
     * the type when no standard type matched, and marks the row synced. A nullable column cannot
     * stay a key, so its key flag is cleared.
     */
    private void updateFileInfoFieldBySync(FileInfoFieldPO dtColumn, MetadataTypeVO metaDataType, String platCode,
                                           FileInfoFieldPO curFileInfoField, List<Long> sendInfoItemIdList) {
        curFileInfoField.setFieldScale(dtColumn.getFieldScale());
        curFileInfoField.setFieldLength(dtColumn.getFieldLength());
        curFileInfoField.setDescription(dtColumn.getDescription());
        if (metaDataType != null) {
            curFileInfoField.setFieldType(metaDataType.getDataTypeName());
        } else {
            curFileInfoField.setFieldType("String");
        }
        curFileInfoField.setIsRequired(dtColumn.getIsRequired());
        curFileInfoField.setFieldStatus(DCConst.TRUE);
        curFileInfoField.setUpdateTime(new Date());
        if (DCConst.FALSE.equals(curFileInfoField.getIsRequired())) {
            curFileInfoField.setIsPrimaryKey(DCConst.FALSE);
        }

        ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class))
                .updateFileInfoFieldSelective(curFileInfoField);

        sendInfoItemIdList.add(curFileInfoField.getFieldId());
    }


    /**
     * Copies the column-derived values, gives the row a new id and the next order, and takes the
     * key flag from the column map. The order is read from storage for each insert, so new rows
     * get consecutive orders. No data item is created here.
     */
    private void createFileInfoFieldBySync(FileInfoFieldPO dtColumn, MetadataTypeVO metaDataType, String platCode,
                                           FileInfoTablePO fileInfoTable, Map<String, Integer> columnPkMap,
                                           List<Long> sendInfoItemIdList) {
        FileInfoFieldPO newFileInfoFieldPO = new FileInfoFieldPO();
        BeanUtils.copyProperties(dtColumn, newFileInfoFieldPO);
        newFileInfoFieldPO.setFieldId(WorkerId.getNextId(Long.class));
        newFileInfoFieldPO.setFileTableId(fileInfoTable.getFileTableId());
        Integer fileInfoFieldOrderMax = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class))
                .getFileInfoFieldOrderMax(fileInfoTable.getFileTableId());
        newFileInfoFieldPO.setFieldOrder(fileInfoFieldOrderMax == null ? 1 : fileInfoFieldOrderMax + 1);
        newFileInfoFieldPO.setFieldType(metaDataType != null ? metaDataType.getDataTypeName() : "String");
        newFileInfoFieldPO.setIsPrimaryKey(columnPkMap.get(dtColumn.getFieldName()));
        newFileInfoFieldPO.setCreateTime(new Date());
        newFileInfoFieldPO.setUpdateTime(newFileInfoFieldPO.getCreateTime());
        newFileInfoFieldPO.setIsDelete(DCConst.FALSE);
        newFileInfoFieldPO.setIsSystem(DCConst.FALSE);
        newFileInfoFieldPO.setFieldStatus(DCConst.TRUE);

        ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class)).insertFileInfoField(newFileInfoFieldPO);

        sendInfoItemIdList.add(newFileInfoFieldPO.getFieldId());
    }

    private void removeNoNeedInfoItem(List<FileInfoFieldPO> fileInfoFieldList, String tokenId) {
        if (!CollectionUtils.isEmpty(fileInfoFieldList)) {
            for (int i = fileInfoFieldList.size() - 1; i >= 0; i--) {
                if (DCConst.TRUE.equals(fileInfoFieldList.get(i).getFieldStatus())) {
                    fileInfoFieldList.remove(i);
                }
            }
        }
    }

    /**
     * Only the live table struct is read, and the result map carries it under "dt".
     */
    private Map<String, Object> getDBColumnListBySync(String platCode, FileInfoTablePO fileInfoTable,
                                                      DataStructProvider dataStructProvider, String tokenId,
                                                      List<FileInfoFieldPO> fileInfoFieldList) {
        Map<String, Object> result = new HashMap<>();
        List<DBColumnDTO> dt = dataStructProvider.getEntityDbTableStruct(fileInfoTable.getFileTableName(), null);
        result.put("dt", dt);

        return result;
    }


    /**
     * 根据数据库列信息生成文件表字段列表、列主键映射和主键列数量
     *
     * @param dt  数组字段
     * @param userId  用户id
     * @param organizationId  组织id
     * @return
     */
    private Map<String, Object> getColumnsByDBColumns(List<DBColumnDTO> dt, Long userId, Long organizationId) {
        // Skips columns whose name starts with whitespace. The CN name is the column's
        // description, or its name when the description is empty. isRequired is FALSE for nullable
        // columns and TRUE otherwise. The key map is keyed by exact column name.
        Map<String, Object> result = new HashMap<>();

        Map<String, Integer> columnPkMap = new HashMap<>();
        int noPKCount = 0;
        List<FileInfoFieldPO> dtFields = new ArrayList<>();
        if (dt != null && !dt.isEmpty()) {
            for (int i = 0; i < dt.size(); i++) {
                DBColumnDTO e = dt.get(i);

                if (Character.isWhitespace(e.getColumnName().charAt(0))) {
                    continue;
                }

                if (Objects.equals(DCConst.TRUE, e.getIsPrimaryKey())) {
                    noPKCount++;
                }

                String dataItemCNName = StringUtil.isEmpty(e.getDescription()) ? e.getColumnName() : e.getDescription();

                FileInfoFieldPO dtField = new FileInfoFieldPO();
                dtField.setFieldName(e.getColumnName());
                dtField.setFieldType(e.getDataType());
                dtField.setFieldCnName(dataItemCNName);
                dtField.setFieldScale(e.getScale());
                dtField.setFieldLength(e.getDataLength());
                dtField.setDescription(e.getDescription());
                dtField.setUserId(userId);
                dtField.setOrganizationId(organizationId);
                if (DCConst.TRUE.equals(e.getIsNullAble())) {
                    dtField.setIsRequired(DCConst.FALSE);
                } else {
                    dtField.setIsRequired(DCConst.TRUE);
                }

                columnPkMap.put(e.getColumnName(), e.getIsPrimaryKey());
                dtFields.add(dtField);

            }
        }
        result.put("columnPkMap", columnPkMap);
        result.put("dtColumns", dtFields);
        result.put("noPKCount", noPKCount);
        return result;
    }

   

    /**
     * 根据字段ID更新字段的验证规则配置信息
     *
     * @param param   参数
     * @param tokenId 用户信息
     * @return msg
     */
    @Override
    public ResultEntity<Boolean> updateFileInfoFieldRuleConfig(ChooseRuleConfigDTO param, String tokenId) {

        //获取旧字段的信息
        FileInfoFieldPO oldFileInfoFieldPO = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).selectFileInfoField(param.getFieldId());
        // A missing field gives an error before any remote call. Rule ids are resolved through the
        // list condition, and unknown ids are dropped. A rule that needs configuration but has no
        // config string fails the call, naming all such rules. Instances are saved remotely first;
        // then the field's dataRule is rewritten and the change logged.
        if (oldFileInfoFieldPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getMessage());
        }
        // The numeric platform code taken from DCConst.PLAT_CODE_MAP.
        param.setPlatCode(DCConst.PLAT_CODE_MAP.get(getDefaultCode()));
        List<Long> newRuleIds = new ArrayList<>();
        List<String> newRuleNames = new ArrayList<>();
        if (!CollectionUtils.isEmpty(param.getRuleIds())){
            ListDeleteModelDTO conditionParam = new ListDeleteModelDTO();
            conditionParam.setSelectAll(false);
            conditionParam.setSelectKeys(param.getRuleIds());
            conditionParam.setDeselectKeys(new ArrayList<>());
            conditionParam.setDeleteField("id");
            conditionParam.setFilterModel(param.getFilterModel());
            ResultEntity<List<RuleConfigVO>> ruleConfigsResult = dataStandardClient.getRuleConfigsByListCondition(conditionParam, getDefaultCode(), tokenId);
            if (ruleConfigsResult.getCode() != 0) {
                return ResultEntity.errorMessage(ruleConfigsResult.getCode(), ruleConfigsResult.getMsg());
            }
            // On a duplicate id the first entry wins.
            Map<Long, RuleConfigVO> configs = ruleConfigsResult.getObj().stream().collect(Collectors.toMap(RuleConfigVO::getId, Function.identity(), (k1, k2) -> k1));
            List<String> notConfigRules = new ArrayList<>();
            for (Long ruleId : param.getRuleIds()) {
                RuleConfigVO ruleConfig = configs.get(ruleId);
                if (ruleConfig == null) {
                    continue;
                }
                newRuleIds.add(ruleId);
                newRuleNames.add(ruleConfig.getName());

                // Rules marked isNeedConfig need a non-empty config for their id in
                // getRuleConfigs.
                if (ruleConfig.isNeedConfig() && (param.getRuleConfigs() == null || StringUtil.isEmpty(param.getRuleConfigs().get(ruleConfig.getId())))) {
                    notConfigRules.add(ruleConfig.getName());
                }
            }
            if (!notConfigRules.isEmpty()) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_RULE_CONFIG_NO_INSTANCE.getCode(), String.format(StatusCodeEnum.DATA_STANDARD_RULE_CONFIG_NO_INSTANCE.getMessage(), String.join("、", notConfigRules)));
            }
        }

        // Also runs when no rule ids were sent.
        ResultEntity<Boolean> saveInstanceResult = dataStandardClient.saveRuleInstance(param, getDefaultCode(), tokenId);
        if (saveInstanceResult != null && saveInstanceResult.getCode() == 0) {
            FileInfoFieldPO save = new FileInfoFieldPO();
            BeanUtils.copyProperties(param, save);

            save.setFieldId(param.getFieldId());
            save.setUpdateTime(new Date());
            // The kept ids joined by commas: [3, 7] gives "3,7", and an empty list gives "".
            save.setDataRule(Joiner.on(",").join(newRuleIds));

            boolean oldIsEmpty = StringUtils.isEmpty(oldFileInfoFieldPO.getDataRule());
            boolean newIsEmpty = StringUtils.isEmpty(save.getDataRule());
            // Nothing is written when the field had no rules before and still has none.
            if (oldIsEmpty && newIsEmpty) {
                //既没有做过配置，又没有设置验证规则，不更新数据库
                return ResultEntity.successMessage(true);
            }
            ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).updateFileInfoFieldSelective(save);

            FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).selectFileInfoTable(oldFileInfoFieldPO.getFileTableId());
            String startText = "修改文件表字段 文件表【" + fileInfoTablePO.getFileTableName() + "】中 字段【" + oldFileInfoFieldPO.getFieldName() + "】";
            String logMsg;
            // The log text covers four cases: setting rules for the first time, removing all of
            // them, re-saving the same set, or changing one set to another with both sets of names
            // listed.
            if (oldIsEmpty) {
                logMsg = startText + "设置验证规则【" + Joiner.on("】、【").join(newRuleNames) + "】";
            } else if (newIsEmpty) {
                logMsg = startText + "取消所有验证规则";
            } else {
                if (Objects.equals(oldFileInfoFieldPO.getDataRule(), save.getDataRule())) {
                    logMsg = startText + "重新保存规则实例";
                } else {
                    List<String> oldRuleNames = getDataRulesByStr(oldFileInfoFieldPO.getDataRule(), getDefaultCode(), tokenId);
                    logMsg = startText + "的验证规则由【" + Joiner.on("】、【").join(oldRuleNames) + "】修改为【" + Joiner.on("】、【").join(newRuleNames) + "】";
                }
            }
            // 记录日志
            logSystemInfo(logMsg, getDefaultCode(), tokenId);
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getMessage());
        }
    }


    
    /**
     * 通过文件表ID，查询除系统字段外的所有字段
     *
     * @param fileTableId 文件表ID
     * @param tokenId
     * @param platCode
     * @return ResultEntity<List<FileInfoFieldVO>>
     */
    @Override
    public ResultEntity<List<FileInfoFieldVO>> getFileInfoFieldIsSyncByFileTableId(Long fileTableId, String tokenId, String platCode) {
        // "Apply" gets a null list. Otherwise it returns the rows the DAO gives for the table
        // minus file system fields, whatever their status.
        if (Objects.equals(platCode, "Apply")) {
            return ResultEntity.successMessage(null);
        } else {
            IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
            List<FileInfoFieldPO> allFileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileTableId, null);

            List<FileInfoFieldVO> list = new ArrayList<>();
            allFileInfoFieldList = allFileInfoFieldList.stream().filter(item -> !SysFieldHelper.fileSysFieldContains(item.getFieldName())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(allFileInfoFieldList)) {
                FileInfoFieldVO fileInfoFieldVO;
                for (FileInfoFieldPO item : allFileInfoFieldList) {
                    fileInfoFieldVO = new FileInfoFieldVO();
                    BeanUtils.copyProperties(item, fileInfoFieldVO);
                    list.add(fileInfoFieldVO);
                }
            }
            return ResultEntity.successMessage(list);
        }
    }

    /**
     * 绑定文件表字段的数据元
     *
     * @param bindTheDataItemFileInfoFieldDTO 实体参数
     * @return
     */
    @Override
    public ResultEntity<Boolean> bindTheDataItemFileInfoField(BindTheDataItemFileInfoFieldDTO bindTheDataItemFileInfoFieldDTO) {
        // An unsynced field must not already have a live column named like the new data item. A
        // synced field keeps its name, type and length and only fills empty properties; an
        // unsynced one takes all properties from the item and copies its rule instances. The old
        // item is deleted if its type is "0", or else given back its reference. The new item gains
        // a reference unless its type is "0", and the row is written last.
        String tokenId = bindTheDataItemFileInfoFieldDTO.getTokenId();
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        //新绑定的数据元
        MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(bindTheDataItemFileInfoFieldDTO.getDataItemId(),
                getDefaultCode(), tokenId).getObj();
        //需修改字段
        FileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(bindTheDataItemFileInfoFieldDTO.getFieldId());

        //原始绑定的数据元
        MetadataEntityDataItemVO oldMetadataEntityDataItem = null;
        if (fileInfoFieldPO.getDataItemId() != null) {
            oldMetadataEntityDataItem = dataStandardClient.getMetadataEntityDataItemById(fileInfoFieldPO.getDataItemId(),
                    getDefaultCode(), tokenId).getObj();
        }
        //检查字段是否可以绑定该数据元
        ResultEntity checkIsCanBindDataItem = checkIsCanBindDataItemFileInfoField(metadataEntityDataItemVO, fileInfoFieldPO, bindTheDataItemFileInfoFieldDTO.getTokenId());
        if (checkIsCanBindDataItem.getCode() != 0) {
            return checkIsCanBindDataItem;
        }
        // The field's stored status picks the branch, and the bind itself does not change that
        // status.
        if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
            //同步字段的处理
            bindSynchroFileInfoFieldHandle(fileInfoFieldPO, metadataEntityDataItemVO);
        } else {
            //非同步字段的处理
            fileInfoFieldPO.setDataItemId(bindTheDataItemFileInfoFieldDTO.getDataItemId());
            //非同步字段要修改的信息
            publicPropertyUpdateInfoItem(metadataEntityDataItemVO, fileInfoFieldPO);
            //标记是引用数据元资源的
            fileInfoFieldPO.setIsReference(DCConst.TRUE);
            //复制数据元的规则实例
            copyDataItemDataRuleInstance(metadataEntityDataItemVO.getDataRule(), fileInfoFieldPO.getFieldId(),
                    metadataEntityDataItemVO.getDataItemId(), tokenId);
        }

        FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).selectFileInfoTable(fileInfoFieldPO.getFileTableId());
        if(null!=metadataEntityDataItemVO && null!=fileInfoFieldPO){
            // The log shows the data item's CN name, or its name when the CN name is null.
            String dataItemName=metadataEntityDataItemVO.getDataItemCnName()==null?metadataEntityDataItemVO.getDataItemName():metadataEntityDataItemVO.getDataItemCnName();
            // 记录日志
            StringBuilder logMsg= new StringBuilder();
            logMsg.append("修改字段 修改文件表【").append(fileInfoTablePO.getFileTableName()).append("】中字段【").append(fileInfoFieldPO.getFieldName());
            logMsg.append("】选择数据元【").append(dataItemName).append("】");
            logSystemInfo(logMsg.toString(), getDefaultCode(), tokenId);
        }


        //原始数据元引用次数减一（类型为"0"的数据元直接删除）
        if (oldMetadataEntityDataItem != null) {
            // Type "0" items are deleted rather than decremented.
            if ("0".equals(oldMetadataEntityDataItem.getDataItemType())) {
                List<Long> delIds = new ArrayList<>();
                delIds.add(oldMetadataEntityDataItem.getDataItemId());
                dataStandardClient.deleteMetadataEntityDataItemByIds(delIds, getDefaultCode(), tokenId);
            } else {
                dataStandardClient.updateInstanceCount(oldMetadataEntityDataItem.getDataItemId(), false, getDefaultCode(), tokenId);
                // The sync count moves only for a synced field, matching the increment below.
                if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                    //同步字段对数据元的引用次数减一
                    dataStandardClient.updateSyncInstanceCount(oldMetadataEntityDataItem.getDataItemId(), false, getDefaultCode(), tokenId);
                }
            }


        }
        //数据元的引用次数加一
        if (!"0".equals(metadataEntityDataItemVO.getDataItemType())) {
            // The count is increased unless the new item's data item type is "0". The
            // field row is written only after all count updates.
            dataStandardClient.updateInstanceCount(metadataEntityDataItemVO.getDataItemId(), true, getDefaultCode(), tokenId);
            if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                //同步字段对数据元的引用次数加一
                dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(), true, getDefaultCode(), tokenId);
            }
        }
        //更新字段信息到数据库
        ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).updateFileInfoFieldSelective(fileInfoFieldPO);
        return ResultEntity.successMessage(true);
    }

    /**
     * 复制数据元的规则实例数据
     *
     * @param dataRule      规则
     * @param fieldId       字段id
     * @param dataItemId    数据元id
     * @param tokenId
     */
    private void copyDataItemDataRuleInstance(String dataRule, Long fieldId, Long dataItemId, String tokenId) {
        // Loads the data item's rule instances from the "Standard" platform and saves them for the
        // field under this platform's code. Non-numeric parts of dataRule are dropped, so "3,,7"
        // keeps 3 and 7. Each config is stored as the JSON string of the instance's config, keyed
        // by rule id.
        if (StringUtils.isEmpty(dataRule)) {
            return;
        }
        ResultEntity<List<RuleInstanceVO>> ruleInstancesResult = dataStandardClient.getRuleInstanceByFieldId(dataItemId, "Standard", tokenId);
        List<RuleInstanceVO> instances = ruleInstancesResult.getObj();
        ChooseRuleConfigDTO saveInstance = new ChooseRuleConfigDTO();
        saveInstance.setFieldId(fieldId);
        String[] split = dataRule.split(",");
        List<Long> ids = new ArrayList<>(split.length);
        for (String s : split) {
            try {
                long l = Long.parseLong(s);
                ids.add(l);
            } catch (Exception e) {

            }
        }
        saveInstance.setPlatCode(DCConst.PLAT_CODE_MAP.get(getDefaultCode()));
        saveInstance.setRuleIds(ids);
        saveInstance.setRuleConfigs(new HashMap<>());
        for (RuleInstanceVO instance : instances) {
            saveInstance.getRuleConfigs().put(instance.getRuleId(), JSON.toJSONString(instance.getRuleConfig()));
        }
        dataStandardClient.saveRuleInstance(saveInstance, getDefaultCode(), tokenId);
    }


    /**
     * 同步字段信息的处理
     *
     * @param fileInfoFieldPO             字段
     * @param newMetadataEntityDataItem   新绑定数据元
     */
    private void bindSynchroFileInfoFieldHandle(FileInfoFieldPO fileInfoFieldPO, MetadataEntityDataItemVO newMetadataEntityDataItem) {
        // A synced field already has its physical column, so only an empty rule, range, rule
        // description, CN name and description are filled from the item. The name and type stay as
        // they are.
        if (StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {
            fileInfoFieldPO.setDataRule(newMetadataEntityDataItem.getDataRule());
        }
        if (fileInfoFieldPO.getDataRange() == null) {
            fileInfoFieldPO.setDataRange(newMetadataEntityDataItem.getDataRange());
            fileInfoFieldPO.setDataRangeConfig(newMetadataEntityDataItem.getData_range_config());
        }
        if (StringUtils.isEmpty(fileInfoFieldPO.getDataRuleDescription())) {
            fileInfoFieldPO.setDataRuleDescription(newMetadataEntityDataItem.getDataRuleDescription());
        }
        if (StringUtils.isEmpty(fileInfoFieldPO.getFieldCnName())) {
            fileInfoFieldPO.setFieldCnName(newMetadataEntityDataItem.getDataItemCnName());
        }

        if (StringUtils.isEmpty(fileInfoFieldPO.getDescription())) {
            fileInfoFieldPO.setDescription(newMetadataEntityDataItem.getDescription());
        }
        fileInfoFieldPO.setDataItemId(newMetadataEntityDataItem.getDataItemId());
        //标记是引用数据元资源的
        fileInfoFieldPO.setIsReference(DCConst.TRUE);
    }

    /**
     * 非同步字段信息的处理
     *
     * @param metadataEntityDataItemVO 数据元
     * @param fileInfoFieldPO          字段
     */
    private void publicPropertyUpdateInfoItem(MetadataEntityDataItemVO metadataEntityDataItemVO, FileInfoFieldPO fileInfoFieldPO) {
        // Overwrites every copied property from the data item. A null range is also cleared in
        // storage by a direct DAO call.
        fileInfoFieldPO.setDataRule(metadataEntityDataItemVO.getDataRule());

        //如果数据元取值范围为空，则清空字段的取值范围
        if (metadataEntityDataItemVO.getDataRange() == null) {
            fileInfoFieldPO.setDataRange(null);
            fileInfoFieldPO.setDataRangeConfig(null);
            ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).setDataRangeNull(fileInfoFieldPO.getFieldId());
        } else {
            fileInfoFieldPO.setDataRange(metadataEntityDataItemVO.getDataRange());
            fileInfoFieldPO.setDataRangeConfig(metadataEntityDataItemVO.getData_range_config());
        }

        //如果中文字段名重复，自动加序号
        List<FileInfoFieldPO> fileInfoFieldPOList = ServiceUtil.getFileInfoFieldDao(getDefaultCode(),
                IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileInfoFieldPO.getFileTableId());
        if (!StringUtils.isEmpty(metadataEntityDataItemVO.getDataItemCnName())) {
            List<String> fieldNameList = fileInfoFieldPOList.stream().
                    filter(f -> !fileInfoFieldPO.getFieldId().equals(f.getFieldId())).
                    map(FileInfoFieldPO::getFieldCnName).collect(Collectors.toList());
            // The CN name is compared only with the table's other rows, so rebinding the same
            // field does not count itself. A positive count n appends "(n)".
            int repeatStrCount = com.prirera.dcbase.util.StringUtil.getRepeatStrCount(fieldNameList, metadataEntityDataItemVO.getDataItemCnName());
            fileInfoFieldPO.setFieldCnName(repeatStrCount > 0 ? metadataEntityDataItemVO.getDataItemCnName() + "(" + repeatStrCount + ")" : metadataEntityDataItemVO.getDataItemCnName());
        } else {
            fileInfoFieldPO.setFieldCnName(metadataEntityDataItemVO.getDataItemCnName());
        }

        fileInfoFieldPO.setFieldName(metadataEntityDataItemVO.getDataItemName());
        fileInfoFieldPO.setFieldType(metadataEntityDataItemVO.getDataType());
        fileInfoFieldPO.setFieldLength(metadataEntityDataItemVO.getDataLength());
        fileInfoFieldPO.setFieldScale(metadataEntityDataItemVO.getDataScale());
        fileInfoFieldPO.setDataRuleDescription(metadataEntityDataItemVO.getDataRuleDescription());
        fileInfoFieldPO.setDescription(metadataEntityDataItemVO.getDescription());
    }



    /**
     * Only unsynced fields are checked, since a synced field keeps its name when bound.
     */
    private ResultEntity checkIsCanBindDataItemFileInfoField(MetadataEntityDataItemVO newMetadataEntityDataItemVO, FileInfoFieldPO fileInfoFieldPO, String tokenId) {
        if (DCConst.FALSE.equals(fileInfoFieldPO.getFieldStatus())) {
            ResultEntity checkExistMySql = checkExistMySql(newMetadataEntityDataItemVO.getDataItemName(), fileInfoFieldPO.getFileTableId(), tokenId);
            if (checkExistMySql.getCode() != 0) {
                return checkExistMySql;
            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * Fails when the table's data source has a physical table with a column named like
     * dataItemName, ignoring case, whatever the dialect. It passes for a table without a data
     * source id, and also when the provider or the physical table is missing.
     */
    public ResultEntity checkExistMySql(String dataItemName, Long fileTableId, String tokenId) {
        IFileInfoTableDao fileInfoTableDao = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);

        FileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(fileTableId);

        if (fileInfoTablePO.getDataSourceId() != null) {
            ResultEntity resultEntity = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), tokenId);

            DataSourceVO dataSourceVO = (DataSourceVO) resultEntity.getObj();

            //转化为数据库池DTO
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);


            DataStructProvider dataBaseProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();

            if (dataBaseProvider != null) {

                boolean isExist = dataBaseProvider.isExistsTable(fileInfoTablePO.getFileTableName());
                if (isExist) {
                    List<DBColumnDTO> dbColumns = dataBaseProvider.getEntityDbTableStruct(fileInfoTablePO.getFileTableName(), null);
                    for (DBColumnDTO dbColumnDTO : dbColumns) {
                        if (dataItemName.equalsIgnoreCase(dbColumnDTO.getColumnName())) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST_MY_SQL.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST_MY_SQL.getMessage());
                        }
                    }
                }
            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * Builds a data item from the defaulted request. A null type is stored as "0", and instance
     * count 1 is set unless the request type is the string "0".
     */
    private MetadataEntityDataItemVO addDataItemFromAddField(AddFileInfoFieldDTO param, String platCode, String tokenId) {
        MetadataEntityDataItemDTO dataItemDTO = new MetadataEntityDataItemDTO();
        dataItemDTO.setDataType(param.getFieldType());
        dataItemDTO.setDataLength(param.getFieldLength());
        dataItemDTO.setDataItemName(param.getFieldName());
        dataItemDTO.setDataScale(param.getFieldScale());
        dataItemDTO.setDescription(param.getDescription());
        dataItemDTO.setUserId(param.getUserId());
        dataItemDTO.setOrganizationId(param.getOrganizationId()  );
        dataItemDTO.setDataItemCnName(param.getFieldCnName());
        dataItemDTO.setDataRule(param.getDataRule());
        dataItemDTO.setDataRuleDescription(param.getDataRuleDescription());
        dataItemDTO.setDataRange(param.getDataRange());
        dataItemDTO.setDataItemType(param.getDataItemType() == null ? "0" : param.getDataItemType());
        if (!"0".equals(param.getDataItemType())) {
            dataItemDTO.setInstanceCount(1);
        }

        ResultEntity<MetadataEntityDataItemVO> dataItemResultEntity = dataStandardClient.addMetadataEntityDataItemNotVerify(dataItemDTO, platCode, tokenId);
        MetadataEntityDataItemVO dataItemVO = dataItemResultEntity.getObj();
        return dataItemVO;
    }

    /**
     * Same mapping as addDataItemFromAddField, but from the update request.
     */
    private MetadataEntityDataItemVO addDataItemFromUpdateField(UpdateFileInfoFieldDTO param, String platCode, String tokenId) {

        MetadataEntityDataItemDTO dataItemDTO = new MetadataEntityDataItemDTO();
        dataItemDTO.setDataType(param.getFieldType());
        dataItemDTO.setDataLength(param.getFieldLength());
        dataItemDTO.setDataItemName(param.getFieldName());
        dataItemDTO.setDataScale(param.getFieldScale());
        dataItemDTO.setDescription(param.getDescription());
        dataItemDTO.setUserId(param.getUserId());
        dataItemDTO.setOrganizationId(param.getOrganizationId()  );
        dataItemDTO.setDataItemCnName(param.getFieldCnName());
        dataItemDTO.setDataRule(param.getDataRule());
        dataItemDTO.setDataRuleDescription(param.getDataRuleDescription());
        dataItemDTO.setDataRange(param.getDataRange());
        dataItemDTO.setDataItemType(param.getDataItemType() == null ? "0" : param.getDataItemType());
        if (!"0".equals(param.getDataItemType())) {
            dataItemDTO.setInstanceCount(1);
        }

        ResultEntity<MetadataEntityDataItemVO> dataItemResultEntity = dataStandardClient.addMetadataEntityDataItemNotVerify(dataItemDTO, platCode, tokenId);
        MetadataEntityDataItemVO dataItemVO = dataItemResultEntity.getObj();
        return dataItemVO;
    }

    /**
     * Non-numeric parts are dropped. A null result or a non-zero code gives an empty list, so the
     * log then shows empty old names.
     */
    private List<String> getDataRulesByStr(String idsStr, String platCode, String tokenId) {
        String[] split = idsStr.split(",");
        List<Long> ids = new ArrayList<>(split.length);
        for (String s : split) {
            try {
                long l = Long.parseLong(s);
                ids.add(l);
            } catch (Exception e) {
                continue;
            }
        }
        ResultEntity<List<String>> result = dataStandardClient.getRuleConfigNames(ids, platCode, tokenId);
        if (result != null && result.getCode() == 0) {
            return result.getObj();
        }
        return new ArrayList<>();
    }

    @Override
    public ResultEntity<Boolean> updateDataRangeByDataRange(Map<String, Object> param, String platCode) {
        Boolean res = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).updateDataRangeByDataRange((Map<String, Object>) param);
        return ResultEntity.successMessage(res);
    }

    @Override
    public List<FileInfoFieldPO> selectFileItemByDataRange(Long dataRange, String platCode) {
        return ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class)).selectFileItemByDataRange(dataRange);
    }

    /**
     * Copies the rows that share the code-table range into view objects, giving an empty list when
     * there are none.
     */
    @Override
    public ResultEntity<List<FileInfoFieldVO>> getFileItemByDataRange(Long dataRange, String platCode) {
        List<FileInfoFieldVO> fileInfoFieldVOList = new ArrayList<>();
        List<FileInfoFieldPO> fileInfoFieldPOList = selectFileItemByDataRange(dataRange, platCode);
        if (!CollectionUtils.isEmpty(fileInfoFieldPOList)) {
            for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
                FileInfoFieldVO fileInfoFieldVO = new FileInfoFieldVO();
                BeanUtils.copyProperties(fileInfoFieldPO, fileInfoFieldVO);
                fileInfoFieldVOList.add(fileInfoFieldVO);
            }
        }
        return ResultEntity.successMessage(fileInfoFieldVOList);
    }

    @Override
    public Integer setDataRangeByFieldId(Map<String, Object> param, String platCode) {
        return ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class)).setDataRangeByFieldId(param);
    }

    @Override
    public ResultEntity clearFileFieldAndRelation(Long fileTableId, String tokenId) {
        // A table without rows returns false and touches nothing. Otherwise remote relations are
        // cleared first, then the table's rows are deleted.
        List<FileInfoFieldPO> fileInfoFieldList = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).selectFileInfoFieldsByFileTableId(fileTableId);
        if (fileInfoFieldList == null || fileInfoFieldList.size() == 0) {
            return ResultEntity.successMessage(false);
        }
        clearMetadataEntityDataItemAndDataRule(fileInfoFieldList, tokenId);
        ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).delFileFieldListByFileTableId(fileTableId);
        return ResultEntity.successMessage(true);
    }

    //删除引用需要维护引用次数
    private void clearMetadataEntityDataItemAndDataRule(List<FileInfoFieldPO> fileInfoFieldPOList, String tokenId) {

        //删除标准元数据
        List<Long> delDataItemIds = new ArrayList<>();
        // Referencing fields give back their reference, plus their sync reference when synced.
        // Owned items are collected and deleted together after the loop. Rule instances are
        // removed whenever the field had rules.
        for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {

            if (DCConst.TRUE.equals(fileInfoFieldPO.getIsReference())) {
                dataStandardClient.updateInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), tokenId);
                if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                    dataStandardClient.updateSyncInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), tokenId);
                }
            } else {
                delDataItemIds.add(fileInfoFieldPO.getDataItemId());
            }
            if (!StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {

                //删除规则引用
                dataStandardClient.deleteRuleInstanceByFieldId(fileInfoFieldPO.getFieldId(), getDefaultCode(), tokenId);
            }
        }
        if (!delDataItemIds.isEmpty()) {
            dataStandardClient.deleteMetadataEntityDataItemByIds(delDataItemIds, getDefaultCode(), tokenId);
        }
    }

    @Override
    public ResultEntity<List<Integer>> getFileInfoFieldRangeConfigLevelList(Long fileInfoField, String tokenId) {
        List<Integer> levelList = new ArrayList<>();
        FileInfoFieldPO fileInfoFieldPO = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).selectFileInfoField(fileInfoField);
        // dataRangeConfig is a JSON array, and each object with "selected" true contributes its
        // "level" as an Integer. [{"level":"1","selected":true},{"level":"2","selected":false}]
        // gives [1].
        if (fileInfoFieldPO != null && fileInfoFieldPO.getDataRangeConfig() != null && !StringUtils.isEmpty(fileInfoFieldPO.getDataRangeConfig())) {

            JSONArray jsonArray = JSONArray.parseArray(fileInfoFieldPO.getDataRangeConfig());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.containsKey("selected") && (boolean) jsonObject.get("selected")) {
                    levelList.add(Integer.valueOf(jsonObject.getString("level")));
                }
            }
        }
        return ResultEntity.successMessage(levelList);
    }

    @Override
    public ResultEntity<Integer> getMaxFileLength(Long fileTableId, String platCode, String tokenId) {
        // The result is the maximum plus the system field count plus 1, for example 5 + 3 + 1 = 9.
        Integer maxFileLength = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).getMaxFileLength(fileTableId);

        // 获取文件表的内置字段数量
        Integer systemFieldCount = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).selectSystemFieldCountById(fileTableId);

        // 返回 最大值 + 内置字段数 + 1
        return ResultEntity.successMessage(maxFileLength + systemFieldCount + 1);
    }

    /**
     * 补全缺失的内置字段（服务器存储模式字段），新增的字段同时追加到传入的列表中。
     *
     * @param fileInfoFieldList 当前字段列表（方法内可能追加新字段）
     * @param fileTableId       文件表ID
     * @param tokenId           令牌ID
     */
    protected void addMissingSysFields(List<FileInfoFieldPO> fileInfoFieldList, Long fileTableId, String tokenId) {
        // Names compare exactly. The new order is one more than the highest order present, or 2
        // when no row has an order. Any exception, including a failed token lookup, is logged and
        // swallowed, so the sync goes on.
        try {
            Set<String> fieldNames = fileInfoFieldList.stream()
                    .map(FileInfoFieldPO::getFieldName)
                    .collect(Collectors.toSet());

            int maxOrder = fileInfoFieldList.stream()
                    .map(FileInfoFieldPO::getFieldOrder)
                    .filter(Objects::nonNull)
                    .max(Integer::compareTo)
                    .orElse(1);

            UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(tokenId);
            IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);

            // 补充服务器模式字段
            if (!fieldNames.contains(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SERVER_MODE))) {
                // The new row is inserted in storage and appended to the caller's list, which is
                // how syncFileFieldsToDB sees it without a reload.
                FileInfoFieldPO serverMode = new FileInfoFieldPO(
                        WorkerId.getNextId(Long.class),
                        fileTableId,
                        SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SERVER_MODE),
                        "文件服务器存储模式",
                        "Int",
                        1, 0, 1, 0, ++maxOrder,
                        userInfo.getUserId(),
                        userInfo.getOrganizationId()
                );
                fileInfoFieldDao.insertFileInfoField(serverMode);
                fileInfoFieldList.add(serverMode);
            }
        } catch (Exception e) {
            LogHelper.error("补充缺失内置字段异常", ExceptionUtil.getStackTraceMsg(e));
        }
    }
}
