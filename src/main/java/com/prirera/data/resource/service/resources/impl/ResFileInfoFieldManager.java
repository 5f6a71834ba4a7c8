/*
 * Keeps the field records of resource file tables in step with the physical tables of their data
 * sources, and with the data items, rules and instance counts held by the remote standard service.
 * DAOs are resolved through ServiceUtil, mostly with the platform code from getDefaultCode(), so
 * records are read and written per platform. Listing recomputes each field's sync status by
 * comparing it with the live column type and nullability, saves the statuses that changed, and
 * then reads the visible page. Adding, updating, binding and deleting change the records first,
 * then adjust data items, rule instances and instance counts. syncFileFieldsToDB pushes selected
 * fields into the physical table, and fromDbSyncFileField pulls columns back into records; both
 * save the history table and publish metadata sync. Audit logs, metadata sync and interface
 * clean-up are published as messages through RabbitMQUtil.
 */
package com.prirera.data.resource.service.resources.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.resources.ResFileInfoFieldVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.file.HandleFileFiledStatusDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.data.resource.service.resources.IResFileInfoField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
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
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.vo.desensitize.DataDesensitizeVO;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.framework.exception.ExceptionUtil;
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

@RefreshScope
public abstract class ResFileInfoFieldManager implements IResFileInfoField, IManage {
    private static final String HISTORY_TABLE_SUFFIX = "_history";
    private static final String DATA_ITEM_NAME = "\u7269\u7406\u5b57\u6bb5\u540d\u79f0\u3010";
    private static final String CHECK_MSG = "\u3011\u4e3a\u4e3b\u952e\u65f6\u4e0d\u80fd\u548c\u6587\u4ef6\u8868\u5185\u7f6e\u5b57\u6bb5\u76f8\u540c";
    private static final String FIELD_CODE = "\u5b57\u6bb5\u7f16\u7801\u3010";
    private static final String IS_EXIST = "\u3011\u5df2\u5b58\u5728";

    /**
     * Remote client for the standard side: data sources, metadata types, data items, rule configs
     * and rule instances, and the instance and sync-instance counts of data items.
     */
    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * Used in only two places: finding which collection interfaces use a file table's fields, and
     * removing deleted field ids from those interface configs.
     */
    @Autowired
    DataInterfaceClient dataInterfaceClient;

    /**
     * Decides whether history tables are enabled for file tables, checks a history table name
     * before a table is created, and saves the history table after fields are synced or deleted.
     */
    @Autowired
    private HistoryTableManager historyTableManager;

    /**
     * Converts the field-with-element VOs fetched by getItemInfoById into MetadataEntityInfoItemPO
     * records for the physical-name clash check.
     */
    @Autowired
    IMetadataField metadataField;

    /**
     * Turns a DCQueryModelDTO into a SQL where fragment in the dialect named by dbType. The
     * listing and query methods append that fragment to their DAO calls.
     */
    @Autowired
    private IQuery query;

    /**
     * Default length for Int and Float fields added without a length.
     */
    private static final Integer FIELD_LENGTH_10 = 10;
    /**
     * Default length for Guid fields added without a length.
     */
    private static final Integer FIELD_LENGTH_36 = 36;
    /**
     * Default length for String fields added without a length.
     */
    private static final Integer FIELD_LENGTH_50 = 50;
    /**
     * Length the hashcode system field is forced to before a sync to the database. Any other
     * stored length resets that field to unsynced.
     */
    private static final Integer FIELD_LENGTH_500 = 500;
    final int oracleMaxLength = 2000;

    /**
     * Store type of this service's own database, defaulting to "mysql". It picks the where-SQL
     * dialect, turns on escaping for "sqlserver" and decides how getWhereSql rewrites the column
     * name. In checkDataType and getDBColumnType a parameter with the same name shadows this field
     * and carries the data source type instead.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * Compared with DCConst.PrimaryKeyMode.GUID to choose a 36-character text type or bigint for
     * id columns. The placeholder has no default, so the property must be configured or the bean
     * cannot be created.
     */
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;

    /**
     * 查询资源文件表字段列表
     */
    @Override
    public ResultEntity<List<ResFileInfoFieldVO>> selectFileInfoFieldList(Long fileTableId) {
        // Reads every field of the table and copies each record into a VO, with no sync check,
        // enrichment or filtering. Fields come back in the order the DAO returns them.
        List<ResFileInfoFieldPO> fileInfoFieldList = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)
                .selectFileInfoFieldsByFileTableId(fileTableId);
        List<ResFileInfoFieldVO> list = new ArrayList<>();
        ResFileInfoFieldVO fileInfoFieldVO = null;
        for (ResFileInfoFieldPO item : fileInfoFieldList) {
            fileInfoFieldVO = new ResFileInfoFieldVO();
            BeanUtils.copyProperties(item, fileInfoFieldVO);
            list.add(fileInfoFieldVO);
        }
        return ResultEntity.successMessage(list);
    }

    /**
     * 获取资源文件表字段列表
     */
    @Override
    public ResultEntity<Map> selectFileInfoFieldList(GetFileInfoFieldListDTO getFileInfoFieldListDTO) {
        // The query model is optional: without it no filter is applied and no total is returned.
        // All fields are read first so their sync statuses can be recomputed and saved; only then
        // is the filtered page read, so statuses in the page are already current.
        DCQueryModelDTO queryModel = getFileInfoFieldListDTO.getQuery();
        //不入展示的字段ID列表
        List<Long> notInFieldId = new ArrayList<>();
        // Starts as null and is reset to "" below before any use, so the filter fragment is built
        // up from an empty string.
        String whereSql = null;
        // 获取文件表
        ResFileInfoTablePO fileInfoTablePO = ServiceUtil.getResFileInfoTableDao(
                getDefaultCode(), IResourceFileInfoTableDao.class).selectFileInfoTable(getFileInfoFieldListDTO.getFileTableId());
        // 获取文件表字段，从数据源
        DataSourceVO dataSourceVO = null;
        // A table with no data source id gets no DataSourceVO, so no provider and an empty column
        // list; every one of its fields is then judged unsynced.
        if (fileInfoTablePO.getDataSourceId() != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj();
        }
        // Builds the provider from the fetched data source. A null VO gives null, which the status
        // log later reports as a lost connection.
        DataStructProvider dataStructProvider = getDataBaseProviderByDataSource(dataSourceVO, fileInfoTablePO.getDataSourceId(), getFileInfoFieldListDTO.getTokenId());
        // 获取物理表字段
        List<DBColumnDTO> dbColumns = getFileDBFields(fileInfoTablePO, dataStructProvider);
        // Metadata types map each field type name to comma-separated database type names per
        // database; checkDataType walks them to match fields to columns.
        List<MetadataTypeVO> metadataTypeVOList = dataStandardClient.getMetadataTypeList(getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj();

        // The null where clause reads every field, including ones hidden from the page, so
        // statuses are recomputed for the whole table and not just the visible rows.
        List<ResFileInfoFieldPO> allFileInfoFieldList = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)
                .selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(), null);
        List<ResFileInfoFieldVO> list = new ArrayList<>();
        Map<Long, HandleFileFiledStatusDTO> handleFileFiledStatusMap = new HashMap<>();
        // The VO returned here is dropped; the call is made for its side effects. It sets each
        // record's status in memory, records the old and new status in handleFileFiledStatusMap,
        // and adds unsynced system fields to notInFieldId.
        for (ResFileInfoFieldPO item : allFileInfoFieldList) {
            getFileInfoFieldVO(item, dbColumns, metadataTypeVOList, dataSourceVO != null ? dataSourceVO.getType() : null, getFileInfoFieldListDTO.getTokenId(),
                    notInFieldId, dataStructProvider, fileInfoTablePO.getFileTableName(), handleFileFiledStatusMap);
        }
        //处理同步状态
        handleFileFiledStatus(allFileInfoFieldList, handleFileFiledStatusMap, getFileInfoFieldListDTO, fileInfoTablePO, dataStructProvider);
        // Joins the excluded ids with commas and no trailing comma. Ids 11 and 12 give "11,12"; an
        // empty list gives "", so no clause is added.
        StringBuilder notInFieldIdStr = new StringBuilder();
        for (int i = 0; i < notInFieldId.size(); i++) {
            Long fieldId = notInFieldId.get(i);
            if (i == notInFieldId.size() - 1) {
                notInFieldIdStr.append(fieldId);
            } else {
                notInFieldIdStr.append(fieldId).append(",");
            }
        }
        //查询字段信息及动态编辑操作数据SQL处理
        String notInSql = "";
        if (!StringUtils.isEmpty(notInFieldIdStr.toString())) {
            // The excluded ids are Long values, written as plain numbers into an in-list on the
            // fieldid column.
            notInSql = " and fieldid not in (" + notInFieldIdStr + ")";
        }
        whereSql = "";
        if (queryModel != null) {
            boolean isEscapeStr = false;
            // The escape flag is set only when the store type is "sqlserver", compared
            // case-insensitively.
            if (this.dbType.equalsIgnoreCase("sqlserver")) {
                isEscapeStr = true;
            }
            if (whereSql != null) {
                whereSql += (String) query.getWhereSqlStr(queryModel, this.dbType, true, isEscapeStr).getObj();
            } else {
                whereSql = (String) query.getWhereSqlStr(queryModel, this.dbType, true, isEscapeStr).getObj();
            }

            // The fragment is prefixed with " and " only when the model carries a filter model, so
            // it can follow the not-in clause. A model used only for paging or sorting leaves the
            // fragment unprefixed.
            if (!StringUtil.isEmpty(whereSql)) {
                if (queryModel.getFilterModel() != null) {
                    whereSql = " and " + whereSql;
                }
            }
            // Rewrites the fieldCode property name to the field_code column before the SQL reaches
            // the DAO.
            whereSql = getWhereSql(whereSql);
        }
        // The not-in clause comes first, then the filter. With excluded ids 11,12 and a code
        // filter the result reads like " and fieldid not in (11,12) and `field_code` ..."; with
        // neither it is "".
        whereSql = notInSql + whereSql;

        // Second read: only the rows that pass the exclusion and the filter. These become the
        // returned list.
        List<ResFileInfoFieldPO> fileInfoFieldList = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)
                .selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(), whereSql);
        // Rule configs keyed by id, used to name each field's rules. When an id appears twice, the
        // later entry wins.
        Map<Long, RuleConfigVO> allRuleConfigIdNames = dataStandardClient.getAllRuleConfigNameAndScope(getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(RuleConfigVO::getId, Function.identity(), (k1, k2) -> k2));
        Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap = new HashMap<>();
        // Distinct code table ids taken from the fields' data ranges, so code table names can be
        // fetched in one call. With no fields the list is empty and the call is skipped.
        List<Long> codeTableIds = fileInfoFieldList.stream().map(ResFileInfoFieldPO::getDataRange).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        if (codeTableIds!=null && !codeTableIds.isEmpty()) {
            allMetadataCommonCodeVOMap = dataStandardClient.getMetadataCommonCodeByIds(codeTableIds, getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(MetadataCommonCodeVO::getCodeTableId, Function.identity(), (k1, k2) -> k2));
        }
        // Data item ids of the page's fields, fetched in one remote call and then keyed by data
        // item id, with later entries winning on duplicates.
        List<Long> dataItemIds = fileInfoFieldList.stream().map(ResFileInfoFieldPO::getDataItemId).collect(Collectors.toList());
        List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj();
        Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList = metadataEntityDataItemVOList.stream().collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId, Function.identity(), (k1, k2) -> k2));
        // Distinct type codes of those data items. An empty list skips the remote call and leaves
        // an empty map, so no type names are set.
        List<String> codeList = metadataEntityDataItemVOList.stream().map(MetadataEntityDataItemVO::getDataItemType).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap = CollectionUtils.isEmpty(codeList) ? new HashMap<>() : dataStandardClient.getMetadataDataItemTypeByCodeList(codeList, getDefaultCode(), getFileInfoFieldListDTO.getTokenId())
                .getObj().stream().collect(Collectors.toMap(MetadataDataItemTypeVO::getTypeCode, Function.identity(), (k1, k2) -> k2));
        // Builds one enriched VO per page row, numbered from the page offset.
        buildFieldListDTO(getFileInfoFieldListDTO, ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class), list
                , fileInfoFieldList, allRuleConfigIdNames, allMetadataCommonCodeVOMap, allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap);
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("list", list);
        // A total is computed only when a page size was sent. Page size, index and sort models are
        // first cleared on the request's own query model, so the rebuilt where clause has no
        // paging or ordering and the count covers all matching rows.
        if (queryModel != null && getFileInfoFieldListDTO.getQuery().getPageSize() != null) {
            getFileInfoFieldListDTO.getQuery().setPageSize(null);
            getFileInfoFieldListDTO.getQuery().setPageIndex(null);
            getFileInfoFieldListDTO.getQuery().setSortModels(null);
            //查询字段信息及动态编辑操作数据SQL处理
            boolean isEscapeStr = false;
            if (this.dbType.equalsIgnoreCase("sqlserver")) {
                isEscapeStr = true;
            }
            // Rebuilt from the model, which is now unpaged. The first fragment cannot be reused
            // because whereSql already has the not-in clause in front of it.
            whereSql = (String) query.getWhereSqlStr(queryModel, this.dbType, true, isEscapeStr).getObj();
            if (!StringUtil.isEmpty(whereSql)) {
                if (queryModel.getFilterModel() != null) {
                    whereSql = " and " + whereSql;
                }
            }
            whereSql = getWhereSql(whereSql);
            Integer total = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)
                    .selectFileInfoFieldsCountByFileTableId(getFileInfoFieldListDTO.getFileTableId(), notInSql + whereSql);
            resultMap.put("total", total);
        }
        return ResultEntity.successMessage(resultMap);
    }

    /**
     * Outside postgresql only the backtick-quoted form is rewritten, so "`fieldCode` = 'A1'"
     * becomes "`field_code` = 'A1'". For postgresql every occurrence of fieldCode is replaced.
     * replaceAll reads its first argument as a regex, and this one has no special characters.
     */
    private String getWhereSql(String whereSql) {
        if (!Objects.equals(this.dbType, "postgresql")) {
            whereSql = whereSql.replaceAll("`fieldCode`", "`field_code`");
        } else {
            whereSql = whereSql.replaceAll("fieldCode", "field_code");
        }
        return whereSql;
    }

    /**
     * 处理文件域同步状态
     */
    private void handleFileFiledStatus(List<ResFileInfoFieldPO> allFileInfoFieldList,
                                       Map<Long, HandleFileFiledStatusDTO> handleFileFiledStatusMap,
                                       GetFileInfoFieldListDTO getFileInfoFieldListDTO, ResFileInfoTablePO fileInfoTablePO
            , DataStructProvider dataStructProvider) {
        //存在多个字段名称相同且同步状态都为true时，只保留第一个为同步
        Map<String, List<ResFileInfoFieldPO>> fileFiledMap = allFileInfoFieldList.stream().collect(Collectors.groupingBy(ResFileInfoFieldPO::getFieldName));
        // Records are grouped by exact field name, and within each group only synced records
        // count. When two or more are synced, the first in the DAO's order stays synced and the
        // rest are set unsynced. For example, fields 1 and 2, both named "age" and both synced,
        // end with 1 TRUE and 2 FALSE.
        for (Map.Entry<String, List<ResFileInfoFieldPO>> entry : fileFiledMap.entrySet()) {
            List<ResFileInfoFieldPO> sameFileInfoFieldPOList = entry.getValue();
            sameFileInfoFieldPOList = sameFileInfoFieldPOList.stream().filter(s -> DCConst.TRUE.equals(s.getFieldStatus())).collect(Collectors.toList());
            if (sameFileInfoFieldPOList.size() > 1) {
                for (int i = 0; i < sameFileInfoFieldPOList.size(); i++) {
                    // Every record has a map entry, because getFileInfoFieldVO added one for each
                    // field of allFileInfoFieldList before this method runs.
                    HandleFileFiledStatusDTO handleFileFiledStatusDTO = handleFileFiledStatusMap.get(sameFileInfoFieldPOList.get(i).getFieldId());
                    if (i == 0) {
                        handleFileFiledStatusDTO.setNewFiledStatus(DCConst.TRUE);
                    } else {
                        handleFileFiledStatusDTO.setNewFiledStatus(DCConst.FALSE);
                    }
                }

            }
        }
        //同步状态处理
        for (Map.Entry<Long, HandleFileFiledStatusDTO> entry : handleFileFiledStatusMap.entrySet()) {
            HandleFileFiledStatusDTO handleFileFiledStatusDTO = entry.getValue();
            // Only entries whose recomputed status differs from the stored one are written.
            // Unchanged fields cause no update, no count change and no log.
            if (!handleFileFiledStatusDTO.getNewFiledStatus().equals(handleFileFiledStatusDTO.getOldFiledStatus())) {
                // The record is found in the same list the map was built from, so get() always
                // finds it. Its in-memory status is updated before the selective write.
                ResFileInfoFieldPO fileInfoFieldPO = allFileInfoFieldList.stream().filter(s -> s.getFieldId().equals(handleFileFiledStatusDTO.getFiledId())).findFirst().get();
                fileInfoFieldPO.setFieldStatus(handleFileFiledStatusDTO.getNewFiledStatus());
                ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).updateFileInfoFieldSelective(fileInfoFieldPO);
                // Becoming synced raises the data item's sync instance count and logs the change.
                // Fields without a data item are only saved.
                if (DCConst.TRUE.equals(handleFileFiledStatusDTO.getNewFiledStatus())) {
                    if (fileInfoFieldPO.getDataItemId() != null) {
                        dataStandardClient.updateSyncInstanceCount(fileInfoFieldPO.getDataItemId(), true, getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                        logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】与实际物理字段作对比，符合规则，从【未同步】变为【同步】",
                                getDefaultCode(), getFileInfoFieldListDTO.getTokenId());

                    }
                } else {
                    // Losing sync lowers the sync instance count when a data item is bound. The
                    // logged reason depends on the provider: null means no connection, a missing
                    // physical table means the table is gone, and otherwise the table itself was
                    // changed.
                    if (fileInfoFieldPO.getDataItemId() != null) {
                        dataStandardClient.updateSyncInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                    }
                    if (dataStructProvider != null) {
                        if (!dataStructProvider.isExistsTable(fileInfoTablePO.getFileTableName())) {
                            logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】从【同步】变为【未同步】,因为该数据源下不存在物理表导致",
                                    getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                        } else {
                            logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】从【同步】变为【未同步】,因为人为修改了物理表导致"
                                    , getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                        }
                    } else {
                        logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】从【同步】变为【未同步】,因为数据库连接断开导致",
                                getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                    }

                }
            }
        }
    }

    /**
     * Numbering continues from the page offset, so the rows of page index 2 with size 10 get 21 to
     * 30 in sequentialField.
     */
    private void buildFieldListDTO(GetFileInfoFieldListDTO getFileInfoFieldListDTO, IResourceFileInfoFieldDao fileInfoFieldDao, List<ResFileInfoFieldVO> list
            , List<ResFileInfoFieldPO> fileInfoFieldList, Map<Long, RuleConfigVO> allRuleConfigIdNames, Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap
            , Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList, Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap) {
        //构建组装ResFileInfoFieldVO，规则配置，代码表，元数据明细，数据标准明细
        Integer count = getCurrentPage(getFileInfoFieldListDTO);
        for (ResFileInfoFieldPO fileInfoFieldPO : fileInfoFieldList) {
            ResFileInfoFieldVO fileInfoFieldVO = getFileInfoFieldVO(fileInfoFieldPO, allRuleConfigIdNames, allMetadataCommonCodeVOMap
                    , allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap);
            fileInfoFieldVO.setSequentialField(++count);
            list.add(fileInfoFieldVO);
        }

    }

    /**
     * The offset is pageIndex times pageSize, with the index treated as zero-based: index 0 gives
     * 0, so the first row is numbered 1. A missing request, query, index or size gives 0.
     */
    private Integer getCurrentPage(GetFileInfoFieldListDTO getFileInfoFieldListDTO) {
        int count = 0;
        if (getFileInfoFieldListDTO != null && getFileInfoFieldListDTO.getQuery() != null) {
            Integer pageIndex = getFileInfoFieldListDTO.getQuery().getPageIndex();
            Integer pageSize = getFileInfoFieldListDTO.getQuery().getPageSize();
            if (pageIndex != null && pageSize != null) {
                count = pageIndex * pageSize;
            }
        }
        return count;
    }

    /**
     * 功能描述：根据表字段记录获取字段vo
     *
     * @param fileInfoFieldPO 表字段记录
     * @return 表字段vo
     */
    private ResFileInfoFieldVO getFileInfoFieldVO(ResFileInfoFieldPO fileInfoFieldPO, Map<Long, RuleConfigVO> allRuleConfigIdNames,
                                                  Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap, Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList, Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap) {
        // Copies the stored record into a fresh VO and enriches it from the lookup maps. The maps
        // are built once per page, so this method makes no remote calls.
        ResFileInfoFieldVO fileInfoFieldVO = new ResFileInfoFieldVO();
        BeanUtils.copyProperties(fileInfoFieldPO, fileInfoFieldVO);

        // Fields without a data item keep only the copied values. Data item names, type name, rule
        // names and code table name are filled only for bound fields.
        if (fileInfoFieldPO.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = allMetadataEntityDataItemVOList.get(fileInfoFieldPO.getDataItemId());
            boolean isHasCreateTable = false;
            // A data item id that the standard service did not return leaves the data item names
            // and type unset on the VO.
            if (metadataEntityDataItemVO != null) {
                fileInfoFieldVO.setDataItemCNName(metadataEntityDataItemVO.getDataItemCnName());
                fileInfoFieldVO.setDataItemCode(metadataEntityDataItemVO.getDataItemCode());
                fileInfoFieldVO.setDataItemType(metadataEntityDataItemVO.getDataItemType());
                fileInfoFieldVO.setDataRange(fileInfoFieldPO.getDataRange());
                fileInfoFieldVO.setDataRangeConfig(fileInfoFieldPO.getDataRangeConfig());
                fileInfoFieldPO.setDataRule(fileInfoFieldPO.getDataRule());
                // The rule name is cleared first, so only setDataRuleName below can fill it.
                fileInfoFieldVO.setDataRuleName(null);
                fileInfoFieldVO.setDataRuleDescription(fileInfoFieldPO.getDataRuleDescription());
                MetadataDataItemTypeVO metadataDataItemTypeVO = allMetadataDataItemTypeMap.get(fileInfoFieldVO.getDataItemType());
                if (metadataDataItemTypeVO != null) {
                    fileInfoFieldVO.setDataItemTypeName(metadataDataItemTypeVO.getName());
                }
            }

            // System fields, looked up by their lower-cased name, get no rule names and no list of
            // unusable rules.
            if(!SysFieldHelper.fileSysFieldContains(fileInfoFieldVO.getFieldName().toLowerCase())){
                setDataRuleName(fileInfoFieldVO,allRuleConfigIdNames);
            }
            // A data range naming a code table the service did not return is cleared on the VO
            // together with its name, so a stale reference shows as no code table. The stored
            // record is left unchanged.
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

        // An unset data item type is shown as "0", the value the binding code treats as a locally
        // created data item.
        if (fileInfoFieldVO.getDataItemType() == null){
            fileInfoFieldVO.setDataItemType("0");
        }
        return fileInfoFieldVO;
    }

    /**
     * 功能描述：根据表字段记录获取字段vo(查询时查询是否存在数据库中)
     *
     * @param item      表字段记录
     * @param dbColumns 表字段结构
     * @return 表字段vo
     */
    private ResFileInfoFieldVO getFileInfoFieldVO(ResFileInfoFieldPO item, List<DBColumnDTO> dbColumns,
                                                  List<MetadataTypeVO> metadataTypeVOList, String dbType, String tokenId, List<Long> notInFieldId,
                                                  DataStructProvider dataStructProvider, String tableName, Map<Long, HandleFileFiledStatusDTO> handleFileFiledStatusMap) {
        // Records the stored status here and the recomputed one below, under the field id.
        // handleFileFiledStatus later writes only the entries that differ.
        HandleFileFiledStatusDTO handleFileFiledStatusDTO = new HandleFileFiledStatusDTO();
        handleFileFiledStatusDTO.setFiledId(item.getFieldId());
        int oldFiledStatus = item.getFieldStatus();
        handleFileFiledStatusDTO.setOldFiledStatus(oldFiledStatus);
        ResFileInfoFieldVO fileInfoFieldVO = new ResFileInfoFieldVO();

        BeanUtils.copyProperties(item, fileInfoFieldVO);
        boolean isHasCreateTable = false;

        // A field counts as synced when some column matches its name case-insensitively, its type
        // passes checkDataType including length and scale, and the column's not-null flag equals
        // the field's isRequired. With no provider the column list is empty, so the field is
        // unsynced.
        for (DBColumnDTO dbColumn : dbColumns) {
            if (dbColumn.getColumnName().equalsIgnoreCase(item.getFieldName()) && checkDataType(item, dbColumn, tokenId, metadataTypeVOList, dbType, true) && (checkFieldIsRequired(dbColumn.getColumnName(), dataStructProvider, tableName, item.getIsRequired()))) {
                isHasCreateTable = true;
                break;
            }
        }

        // The status is set on the record in memory only. It is saved later, after duplicate names
        // are resolved.
        if (!isHasCreateTable) {
            item.setFieldStatus(DCConst.FALSE);
        } else {
            item.setFieldStatus(DCConst.TRUE);
        }

        fileInfoFieldVO.setFieldStatus(item.getFieldStatus());
        //系统字段如果状态为否，记录其字段id
        if(DCConst.TRUE.equals(fileInfoFieldVO.getIsSystem())){
            // Unsynced system fields are collected so the page query can leave them out.
            if(DCConst.FALSE.equals(fileInfoFieldVO.getFieldStatus())){
                notInFieldId.add(fileInfoFieldVO.getFieldId());
            }
        }
        handleFileFiledStatusDTO.setNewFiledStatus(item.getFieldStatus());
        handleFileFiledStatusMap.put(handleFileFiledStatusDTO.getFiledId(), handleFileFiledStatusDTO);
        return fileInfoFieldVO;
    }

    /**
     * 功 能：检查非空的字段是否和数据库对应
     */
    private boolean checkFieldIsRequired(String fieldName, DataStructProvider dataStructProvider, String tableName, Integer fileInfoFieldIsRequired) {
        // Returns true only when the provider reports a non-null not-null flag for the column and
        // that flag equals the field's isRequired value. A null provider or a null flag gives
        // false, so the field then never counts as synced.
        boolean fieldIsRequired = false;
        if (dataStructProvider != null) {
            Integer isRequired = dataStructProvider.isColumnNotNull(tableName, fieldName);
            if (isRequired != null) {
                if (fileInfoFieldIsRequired.equals(isRequired)) {
                    fieldIsRequired = true;
                }
            }
        }
        return fieldIsRequired;
    }

    /**
     * 功能描述：处理文件数据项条目同步状态
     *
     * @param item      文件数据项条目
     */
    private void handleFileFieldSyncStatus(ResFileInfoFieldPO item, String tokenId,boolean haveDbColumn,boolean isAdd) {
        if(DCConst.FALSE.equals(item.getFieldStatus())){
            return;
        }
        //如果是关联库字段，并且是存在或者移除实例数量
        if (DCConst.TRUE.equals(item.getIsReference()) && DCConst.TRUE.equals(item.getFieldStatus()) && !haveDbColumn && item.getDataItemId()!=null) {
            //存在或者移除实例数量
            MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(item.getDataItemId(), this.getDefaultCode(), tokenId).getObj();
            dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(),isAdd, this.getDefaultCode(), tokenId);
        }

        Integer fieldStatus = haveDbColumn?DCConst.TRUE:DCConst.FALSE;
        if (item != null && !fieldStatus.equals(item.getFieldStatus())) {
            item.setFieldStatus(fieldStatus);
            ResFileInfoFieldPO updateFileInfoField = new ResFileInfoFieldPO();
            updateFileInfoField.setFieldId(item.getFieldId());
            updateFileInfoField.setFieldStatus(fieldStatus);
            //更新状态
            ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(),IResourceFileInfoFieldDao.class).updateFileInfoFieldSelective(updateFileInfoField);
        }
    }

    /**
     * 功能描述：获得文件数据库字段结构
     *
     * @return 数据库字段
     */
    private List<DBColumnDTO> getFileDBFields(ResFileInfoTablePO fileInfoTablePO, DataStructProvider dataStructProvider) {
        // A null provider or a null structure gives an empty list, so callers can loop without
        // null checks and every field ends up unsynced.
        if (dataStructProvider == null) {
            return new ArrayList<>();
        }

        // Columns of the physical table named by the file table; the second argument is passed as
        // null.
        List<DBColumnDTO> dbColumns = dataStructProvider.getEntityDbTableStruct(fileInfoTablePO.getFileTableName(), null);
        if (dbColumns == null) {
            dbColumns = new ArrayList<>();
        }

        return dbColumns;
    }

    /**
     * 功能描述：根据数据源vo获取表结构提供者
     *
     * @return 表结构提供者，数据源为空时返回null
     */
    private DataStructProvider getDataBaseProviderByDataSource(DataSourceVO dataSourceVO, Long dataSourceId, String tokenId) {
        // A null VO gives a null provider. Otherwise the VO is copied into a DataSourceDTO by
        // matching property names, and only the obj of the provider result is taken; callers check
        // that value for null.
        if (dataSourceVO == null) {
            return null;
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        DataStructProvider dataBaseProvider = DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
        return dataBaseProvider;
    }

    /**
     * 功能描述：设置表字段的数据规则名称
     */
    private void setDataRuleName(ResFileInfoFieldVO field, Map<Long, RuleConfigVO> dataRuleNames){
        // dataRule holds comma-separated rule ids. Each id is parsed and looked up; a blank piece
        // is skipped, and a piece that is not a number is dropped by the empty catch. A rule whose
        // scope is missing or does not contain the field type is still named, but is also listed
        // as not available. For "3,x,7" with rule 3 named "Length" and rule 7 unknown, the name is
        // "Length".
        if (!StringUtils.isEmpty(field.getDataRule())) {
            String dataRule = field.getDataRule();

            String[] split = dataRule.split(",");
            List<String> names = new ArrayList<>(split.length);
            List<RuleConfigVO> notAvailableRules = new ArrayList<>();
            for (String ruleIdStr : split) {
                if (!StringUtil.isEmpty(ruleIdStr)) {
                    try {
                        RuleConfigVO ruleConfig = dataRuleNames.get(Long.valueOf(ruleIdStr));
                        if(ruleConfig != null){
                            if(ruleConfig.getScope()==null || !ruleConfig.getScope().contains(field.getFieldType())){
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
                    } catch (Exception e) {
                    }
                }
            }
            // Names are joined with "、". A field whose ids all fail lookup gets an empty name
            // string and an empty list.
            field.setNotAvailableRules(notAvailableRules);
            field.setDataRuleName(String.join("、", names));
        }
    }

    /**
     * 功 能：检查数据项是否和数据库数据类型对应
     */
    private boolean checkDataType(ResFileInfoFieldPO fileInfoFieldPO, DBColumnDTO dbColumn, String tokenId, List<MetadataTypeVO> metadataTypeVOList, String dbType, boolean checkDataScale) {

        // Looks for a metadata type named like the field type and takes that type's mapping for
        // the given database. Each comma-separated mapping entry is trimmed and compared
        // case-insensitively with the column's data type. The parameter dbType here is the data
        // source type and shadows the field of the same name.
        String dataTypeName = fileInfoFieldPO.getFieldType();
        String[] dataMappingArr = null;
        String dbMapping = "";

        for (MetadataTypeVO metadataTypeVO : metadataTypeVOList) {
            if (metadataTypeVO.getDataTypeName().equals(dataTypeName)) {
                if ("mysql".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getMysqlDbMapping();
                } else if ("oracle".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getOracleDbMapping();
                } else if ("sqlserver".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getSqlDbMapping();
                } else if ("postgresql".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getPgsqlDbMapping();
                }else if ("dm".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getDm8DbMapping();
                }else if ("kingbase".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getKingBaseDbMapping();
                } else {
                    dbMapping = "";
                }
                // For field type "String" on "mysql" with mapping "varchar, char", a column of
                // type "CHAR" matches the second entry after trimming.
                dataMappingArr = dbMapping.split(",");
                for (String dataMapping : dataMappingArr) {
                    if (dataMapping.trim().equalsIgnoreCase(dbColumn.getDataType())) {
                        // With scale checking on, the result comes from
                        // InfoItemManager.checkDataItemFullColumnType, which receives the lengths
                        // and scales of both the field and the column. The first matching entry
                        // decides, and the search does not go on.
                        if (checkDataScale) {
                            return InfoItemManager.checkDataItemFullColumnType(dbType, dbColumn.getDataType(), dbColumn.getFullColumnType(),
                                    metadataTypeVO.getDataTypeName(),
                                    fileInfoFieldPO.getFieldScale(), fileInfoFieldPO.getFieldLength(),
                                    dbColumn.getScale(), dbColumn.getDataLength()
                            );
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when no metadata type name or no mapping entry matched. The miss is logged with
        // the whole type list and counts as a type mismatch.
        LogHelper.error(dbColumn.getDataType() + "没有找到[" + dbType + "]对应的类型： " + JSON.toJSONString(metadataTypeVOList));
        return false;
    }


    @Override
    public ResultEntity<List<ResFileInfoFieldVO>> queryFieldByFileTableId(GetFileInfoFieldListDTO getFileInfoFieldListDTO) {
        // Builds the filter the same way as the paged listing, but without getWhereSql's column
        // rewrite, without hiding system fields, and without sync checks or enrichment.
        IResourceFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class);
        // A missing table id answers success with a null list rather than an error.
        if (getFileInfoFieldListDTO.getFileTableId() == null) {
            return ResultEntity.successMessage(null);
        }
        DCQueryModelDTO queryModel = getFileInfoFieldListDTO.getQuery();
        String whereSql = null;
        if (queryModel != null) {
            boolean isEscapeStr = false;
            if (dbType.equalsIgnoreCase("sqlserver")){
                isEscapeStr = true;
            }
            // Without a query model whereSql stays null, and the DAO reads all fields of the
            // table.
            whereSql = (String) query.getWhereSqlStr(queryModel, dbType, true,isEscapeStr).getObj();
            if (!StringUtil.isEmpty(whereSql)) {
                if (queryModel.getFilterModel() != null) {
                    whereSql = " and " + whereSql;
                }
            }
        }
        List<ResFileInfoFieldPO> fileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(), whereSql);
        List<ResFileInfoFieldVO> list = new ArrayList<>();
        ResFileInfoFieldVO fileInfoFieldVO = null;
        for (ResFileInfoFieldPO item : fileInfoFieldList) {
            fileInfoFieldVO = new ResFileInfoFieldVO();
            BeanUtils.copyProperties(item, fileInfoFieldVO);
            list.add(fileInfoFieldVO);
        }
        return ResultEntity.successMessage(list);
    }

    @Override
    public ResultEntity<Integer> getNewFileInfoFieldOrder(Long fileTableId) {
        IResourceFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class);
        // The next order is one above the current maximum, or 1 for a table without fields, and
        // stays at Integer.MAX_VALUE once reached. A maximum of 7 gives 8.
        Integer fileInfoFieldOrderMax = fileInfoFieldDao.getFileInfoFieldOrderMax(fileTableId);
        if (fileInfoFieldOrderMax == null) {
            return ResultEntity.successMessage(1);
        }
        Integer nextOrder = fileInfoFieldOrderMax == Integer.MAX_VALUE ? Integer.MAX_VALUE : fileInfoFieldOrderMax + 1;//防止整数溢出
        return ResultEntity.successMessage(nextOrder);
    }

    @Override
    public ResultEntity<Boolean> addFileInfoField(AddFileInfoFieldDTO addFileInfoFieldDTO, String tokenId) {
        // Steps: check the table; check code, name and Chinese name uniqueness; check the data
        // source and physical column; reject database keywords; fill defaults; create a data item;
        // insert the record; then log and save desensitization. The physical column is not created
        // here, so the new field stays unsynced until a sync to the database.
        IResourceFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        IResourceFileInfoTableDao fileInfoTableDao = ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        ResFileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(addFileInfoFieldDTO.getFileTableId());

        // A missing or soft-deleted table is rejected before any other check.
        if (null == fileInfoTablePO || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
        }

        // Checks the field code across tables of the same data category, and the physical and
        // Chinese names within the table. oldFieldId is null because the field is new.
        ResultEntity<Boolean> resultEntity = checkFileInfoField(
                fileInfoTablePO.getFileTableId(),
                null,
                addFileInfoFieldDTO.getFieldCode(),
                addFileInfoFieldDTO.getFieldOrder(),
                addFileInfoFieldDTO.getFieldCnName(),
                addFileInfoFieldDTO.getFieldName(),
                getDefaultCode());
        // A non-zero code means a check failed, and its result is passed through unchanged.
        if (!resultEntity.getCode().equals(0)) {
            return resultEntity;
        }

        DataSourceVO dataSourceVO = null;
        if (fileInfoTablePO.getDataSourceId() != null) {
            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(),getDefaultCode(), tokenId).getObj();
        }
        if (fileInfoTablePO.getDataSourceId() != null) {
            // When a data source is configured, a missing or deleted one stops the add and is
            // logged.
            if (null == dataSourceVO || DCConst.TRUE.equals(dataSourceVO.getIsDelete())) {
                logErrorInfo(null, "添加文件信息字段出错, 根据Id获取配置的数据库实例失败! 文件表名称:" + fileInfoTablePO.getFileTableName() +
                        ", 字段名称:" + addFileInfoFieldDTO.getFieldName() + ", 数据源id:" + fileInfoTablePO.getDataSourceId(), getDefaultCode(), addFileInfoFieldDTO.getTokenId());
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getMessage());
            }
            DataStructProvider dataStructProvider = null;
            try {
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(),
                            getDataBaseProviderRet.getMsg());
                }
                dataStructProvider = getDataBaseProviderRet.getObj();
                //判断字段名称是否已经存在数据库
                List<ResFileInfoFieldPO> checkList = fileInfoFieldDao.getFieldByNameAndFileTableId(addFileInfoFieldDTO.getFieldName(), addFileInfoFieldDTO.getFileTableId(), null);
                // The name must be free both in the table's field records and as a column of the
                // physical table, so a column created outside this service also blocks the name.
                if (checkList.size() > 0 || dataStructProvider.isColumnExists(fileInfoTablePO.getFileTableName(), addFileInfoFieldDTO.getFieldName())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS.getCode(),
                            "物理字段名称【" + addFileInfoFieldDTO.getFieldName() + "】已存在");
                }
            } catch (Exception e) {
                logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "添加文件信息字段出错, 数据源操作失败！数据源名称：" + dataSourceVO.getName(), getDefaultCode(), addFileInfoFieldDTO.getTokenId());
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getMessage());
            }
        }

        // Keywords are checked against the data source's database type, or against "mysql" when
        // the table has no data source.
        if (DBKeywordUtil.isDBKeyword(addFileInfoFieldDTO.getFieldName(),dataSourceVO == null ? "mysql" : dataSourceVO.getType())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENGLISH_NAME_IS_KEYWORD.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_ENGLISH_NAME_IS_KEYWORD.getMessage());
        }


        // Fills a default length, scale 0 and the next order before the record is built, so the
        // data item below gets the same defaults.
        setDefaultFieldInfo(addFileInfoFieldDTO);
        ResFileInfoFieldPO fileInfoFieldPO = new ResFileInfoFieldPO();
        fileInfoFieldPO.setFieldId(WorkerId.getNextId(Long.class));
        fileInfoFieldPO.setFileTableId(addFileInfoFieldDTO.getFileTableId());
        fileInfoFieldPO.setFieldName(addFileInfoFieldDTO.getFieldName());
        fileInfoFieldPO.setFieldCnName(addFileInfoFieldDTO.getFieldCnName());
        fileInfoFieldPO.setFieldType(addFileInfoFieldDTO.getFieldType());
        fileInfoFieldPO.setFieldLength(addFileInfoFieldDTO.getFieldLength());
        fileInfoFieldPO.setFieldScale(addFileInfoFieldDTO.getFieldScale());
        fileInfoFieldPO.setDescription(addFileInfoFieldDTO.getDescription());
        // An explicit sequentialField in the request takes precedence over fieldOrder.
        fileInfoFieldPO.setFieldOrder(addFileInfoFieldDTO.getSequentialField() != null ? addFileInfoFieldDTO.getSequentialField() : addFileInfoFieldDTO.getFieldOrder());
        fileInfoFieldPO.setFieldCode(addFileInfoFieldDTO.getFieldCode());
        fileInfoFieldPO.setUserIdRecord(addFileInfoFieldDTO.getUserId());
        fileInfoFieldPO.setOrgIdRecord(addFileInfoFieldDTO.getOrganizationId());
        fileInfoFieldPO.setCreateTime(new Date());
        fileInfoFieldPO.setUpdateTime(fileInfoFieldPO.getCreateTime());
        fileInfoFieldPO.setIsPrimaryKey(addFileInfoFieldDTO.getIsPrimaryKey());
        fileInfoFieldPO.setIsSystem(DCConst.FALSE);//系统字段标识，默认非系统字段
        fileInfoFieldPO.setFieldStatus(DCConst.FALSE);//字段状态
        fileInfoFieldPO.setIsRequired(DCConst.TRUE.equals(addFileInfoFieldDTO.getIsRequired()) ? DCConst.TRUE : DCConst.FALSE);//是否必填

        // The data item is created remotely before the insert. Its type decides isReference: "0",
        // a locally created item, gives FALSE, and any other type gives TRUE. The field name is
        // then overwritten with the name the standard service returned.
        MetadataEntityDataItemVO dataItemVO = addDataItemFromAddField(addFileInfoFieldDTO, getDefaultCode(), tokenId);
        fileInfoFieldPO.setIsReference(!"0".equals(dataItemVO.getDataItemType()) ? DCConst.TRUE : DCConst.FALSE);//是否引标
        fileInfoFieldPO.setDataItemId(dataItemVO.getDataItemId());
        fileInfoFieldPO.setFieldName(dataItemVO.getDataItemName());//使用数据元返回的字段名覆盖
        fileInfoFieldPO.setDataRuleDescription(addFileInfoFieldDTO.getDataRuleDescription());
        fileInfoFieldPO.setDataRule(addFileInfoFieldDTO.getDataRule());
        fileInfoFieldPO.setDataRange(addFileInfoFieldDTO.getDataRange());
        fileInfoFieldPO.setDataRangeConfig(addFileInfoFieldDTO.getDataRangeConfig());
        fileInfoFieldPO.setIsDelete(DCConst.FALSE);

        // A positive row count means the record was inserted. Only then are the audit log and
        // desensitization written.
        int row = fileInfoFieldDao.insertFileInfoField(fileInfoFieldPO);
        if (row > 0) {
            addSyslog(fileInfoTablePO, addFileInfoFieldDTO);
            makeDesensitization(fileInfoFieldPO, tokenId, addFileInfoFieldDTO);
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ADD_FILE_INFO_FIELD_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_ADD_FILE_INFO_FIELD_TABLE_FAILED.getMessage());
        }
    }

    /**
     * @description 组装脱敏数据并保存
     **/
    private void makeDesensitization(ResFileInfoFieldPO fileInfoFieldPO, String tokenId, AddFileInfoFieldDTO addFileInfoFieldDTO) {
        // Runs only when the request flag equals 1. Any exception while building or saving is
        // logged and swallowed, so desensitization can fail while the add itself reports success.
        try {
            if (1 == addFileInfoFieldDTO.getIsDesensitization()) {
                //组装脱敏数据并插入
                DataDesensitizeVO desensitize = buildDesensitization(getDefaultCode(),fileInfoFieldPO, fileInfoFieldPO.getFileTableId(), addFileInfoFieldDTO.isRes);
                // The desensitization service is resolved per platform, like the DAOs.
                IDataDesensitizeService desensitizeService = ServiceUtil.getDesensitizeManager(getDefaultCode(), IDataDesensitizeService.class);
                desensitizeService.saveOrCancelDataDesensitize(desensitize,tokenId);
            }
        } catch (Exception e) {
            LogHelper.error("字段：【" + addFileInfoFieldDTO.getFieldName() + "】，脱敏失败，具体原因：" + e.getMessage());
        }
    }

    private void makeDesensitization(ResFileInfoFieldPO fileInfoFieldPO, String tokenId, UpdateFileInfoFieldDTO updateFileInfoFieldDTO) {
        try {
            // Same as the add variant, but the flag and resource category come from the update
            // request, and the message names the field from the record passed in.
            if (1 == updateFileInfoFieldDTO.getIsDesensitization()) {
                //组装脱敏数据并插入
                DataDesensitizeVO desensitize = buildDesensitization(getDefaultCode(), fileInfoFieldPO, fileInfoFieldPO.getFileTableId(), updateFileInfoFieldDTO.getIsRes());
                IDataDesensitizeService desensitizeService = ServiceUtil.getDesensitizeManager(getDefaultCode(), IDataDesensitizeService.class);
                desensitizeService.saveOrCancelDataDesensitize(desensitize, tokenId);
            }
        } catch (Exception e) {
            LogHelper.error("字段：【" + fileInfoFieldPO.getFieldName() + "】，脱敏失败，具体原因：" + e.getMessage());
        }
    }

    /**
     * @return DataDesensitizeVO
     * @description 组装脱敏数据
     **/
    private DataDesensitizeVO buildDesensitization(String platCode, ResFileInfoFieldPO fileInfoFieldPO, Long tableId, Integer isRes) {
        // The masking settings are fixed: cover text "******", cover length -1, offsets 0, table
        // type 1, type 1 and state 1. Only the table, field, platform number and resource flag
        // vary.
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
     * Maps platform names to numbers: "Collection" to 0, "Manage" to 1 and "Apply" to 2. Any other
     * name, including null, gives 0.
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

    private void addSyslog(ResFileInfoTablePO fileInfoTablePO, AddFileInfoFieldDTO addFileInfoFieldDTO) {
        // The log uses the table's Chinese name and the field names as requested, not the name the
        // data item may have put in their place.
        String logInfo = "新增文件信息表字段 文件信息表【" + fileInfoTablePO.getFileTableCnName() + "】中新增字段,物理字段名称:【" + addFileInfoFieldDTO.getFieldName() + "】,字段中文名:【" + addFileInfoFieldDTO.getFieldCnName() + "】";
        logSystemInfo(logInfo, getDefaultCode(), addFileInfoFieldDTO.getTokenId());
    }


    @Override
    public ResultEntity<Boolean> updateFileInfoField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, String tokenId) {
        IResourceFileInfoFieldDao fileInfoFieldDao = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        IResourceFileInfoTableDao fileInfoTableDao = (IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);

        // The field must exist and not be soft-deleted, and so must its table; otherwise the
        // matching not-exists error is returned.
        ResFileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(updateFileInfoFieldDTO.getFieldId());
        if (fileInfoFieldPO != null && !DCConst.TRUE.equals(fileInfoFieldPO.getIsDelete())) {
            ResFileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(fileInfoFieldPO.getFileTableId());
            if (fileInfoTablePO != null && !DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
                // A system field cannot be made a primary key
                if (DCConst.TRUE.equals(fileInfoFieldPO.getIsSystem()) && DCConst.TRUE.equals(updateFileInfoFieldDTO.getIsPrimaryKey())) {
                    return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_SYS_FIELD_DO_NOT_SET_PRIMARY_KEY.getCode()), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_SYS_FIELD_DO_NOT_SET_PRIMARY_KEY.getMessage());
                }

                // The last business primary key of the table cannot be unset
                if (DCConst.FALSE.equals(updateFileInfoFieldDTO.getIsPrimaryKey()) && !fileInfoFieldPO.getIsPrimaryKey().equals(updateFileInfoFieldDTO.getIsPrimaryKey())) {
                    // Reached only when the primary key flag goes from set to unset. If no other
                    // field of the table is a primary key, the change is refused: with field 5 as
                    // the only key, unsetting 5 fails.
                    List<ResFileInfoFieldPO> allFileInfoField = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileInfoFieldPO.getFileTableId());
                    if (allFileInfoField.stream().noneMatch(f -> DCConst.TRUE.equals(f.getIsPrimaryKey()) && !f.getFieldId().equals(updateFileInfoFieldDTO.getFieldId()))) {
                        return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_LAST_PRIMARY_KEY.getCode()), "\u5b57\u6bb5\u3010" + fileInfoFieldPO.getFieldName() + "\u3011\u5df2\u662f\u8868\u4e2d\u6700\u540e\u4e00\u4e2a\u4e1a\u52a1\u4e3b\u952e\uff0c\u4e0d\u80fd\u53d6\u6d88");
                    }
                }

                // The name check is turned off here because a rename is checked separately below,
                // by a DAO query that excludes this field. Code and Chinese name are still
                // checked.
                ResultEntity<Boolean> resultEntity = checkFileInfoField(fileInfoTablePO.getFileTableId(), fileInfoFieldPO.getFieldId(), updateFileInfoFieldDTO.getFieldCode(), updateFileInfoFieldDTO.getFieldOrder(), updateFileInfoFieldDTO.getFieldCnName(), updateFileInfoFieldDTO.getFieldName(), getDefaultCode(), false);

                if (!resultEntity.getCode().equals(0)) {
                    return resultEntity;
                }

                // A renamed field must not clash with another physical field name of the table
                if (!fileInfoFieldPO.getFieldName().equals(updateFileInfoFieldDTO.getFieldName())) {
                    // Runs only when the name changes. The comparison is exact, so a change of
                    // letter case is also queried.
                    List<ResFileInfoFieldPO> checkList = fileInfoFieldDao.getFieldByNameAndFileTableId(updateFileInfoFieldDTO.getFieldName(), fileInfoFieldPO.getFileTableId(), fileInfoFieldPO.getFieldId());
                    if (checkList.size() > 0) {
                        return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS.getCode()), "\u7269\u7406\u5b57\u6bb5\u540d\u79f0\u3010" + updateFileInfoFieldDTO.getFieldName() + "\u3011\u5df2\u5b58\u5728");

                    }
                }

                ResFileInfoFieldPO updateFileInfoFieldPO = new ResFileInfoFieldPO();
                // Gives true when the name changes ignoring case, or when length, scale or
                // isRequired is sent with a new value. The result only drives the unsynced status.
                resultEntity = needUpdateDBField(updateFileInfoFieldDTO, fileInfoFieldPO);
                if (resultEntity.getCode().intValue() != 0) {
                    return resultEntity;
                }
                // The database column has to be changed, so the field is marked as not yet synchronized
                if (Boolean.TRUE.equals(resultEntity.getObj())) {
                    updateFileInfoFieldPO.setFieldStatus(DCConst.FALSE);
                }
                // Copies every matching request property onto the update record; properties the
                // request leaves null stay null on it.
                BeanUtils.copyProperties(updateFileInfoFieldDTO, updateFileInfoFieldPO);
                updateFileInfoFieldPO.setUpdateTime(new Date());
                // A null data range would be left untouched by the selective update, so the range
                // is cleared with its own DAO call before the update.
                if (updateFileInfoFieldPO.getDataRange() == null) {
                    fileInfoFieldDao.setDataRangeNull(updateFileInfoFieldPO.getFieldId());
                }

                // Checks that a field becoming a reference does not clash with an existing data
                // item name, and creates a data item for a field that has none. A failure stops
                // the update before the row is written.
                resultEntity = handleDataItemInUpdateFileInfoField(updateFileInfoFieldDTO, fileInfoFieldPO,tokenId);
                if (resultEntity.getCode().intValue() != 0){
                    return resultEntity;
                }
                // The row takes the data item the handling may have added.
                updateFileInfoFieldPO.setDataItemId(updateFileInfoFieldDTO.getDataItemId());
                // A positive count means the row changed. The log compares the update record with
                // the record read before the change.
                int num = fileInfoFieldDao.updateFileInfoFieldSelective(updateFileInfoFieldPO);
                if (num > 0) {
                    updateFileInfoToRecordLog(fileInfoTablePO, updateFileInfoFieldPO, fileInfoFieldPO, updateFileInfoFieldDTO.getTokenId());

                    // A changed primary key flag is synchronized to the metadata
                    if (!fileInfoFieldPO.getIsPrimaryKey().equals(updateFileInfoFieldDTO.getIsPrimaryKey())) {
                        // The row is read again so the message carries the stored values.
                        // sendSyncInformationToDBMsg then sends it only if the field is synced.
                        ResFileInfoFieldPO updatedFileInfoField = fileInfoFieldDao.selectFileInfoField(updateFileInfoFieldPO.getFieldId());
                        sendSyncInformationToDBMsg(Arrays.asList(updatedFileInfoField), tokenId);
                    }

                    // Desensitization uses the record read before the update, which has the same
                    // field and table ids.
                    makeDesensitization(fileInfoFieldPO, tokenId, updateFileInfoFieldDTO);
                    return ResultEntity.successMessage(true);
                } else {
                    return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_MODIFY_FILE_INFO_FIELD_TABLE_FAILED.getCode()), StatusCodeEnum.DATA_RESOURCE_MODIFY_FILE_INFO_FIELD_TABLE_FAILED.getMessage());
                }
            } else {
                return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode()), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
            }
        } else {
            return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_FIELD_NO_EXISTS.getCode()), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_FIELD_NO_EXISTS.getMessage());
        }
    }


    private ResultEntity handleDataItemInUpdateFileInfoField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, ResFileInfoFieldPO oldFileInfoFieldPO,String tokenId) {
        // A clash means the new data item name already exists under the same data item type; the
        // message names the requested field.
        if (checkDataItemNameIsRepeat(updateFileInfoFieldDTO.getIsReference(), oldFileInfoFieldPO, tokenId,
                updateFileInfoFieldDTO.getDataItemId(), updateFileInfoFieldDTO.getFieldName(),
                updateFileInfoFieldDTO.getDataItemType())){
            return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_METADATA_PHYSICAL_FIELD_REPEAT.getCode()),"\u8be5\u6570\u636e\u5143\u7c7b\u578b\u4e0b\u5df2\u7ecf\u5b58\u5728\u7269\u7406\u5b57\u6bb5\u540d\u79f0\u4e3a\u3010" + updateFileInfoFieldDTO.getFieldName() + "\u3011\u7684\u6570\u636e\u5143");
        }
        // A field without a data item gets a new one, kept on the request
        if (oldFileInfoFieldPO.getDataItemId() == null) {
            // Only a field without a data item gets a new one, built from the request. Its id is
            // put on the request so the caller writes it to the row.
            updateFileInfoFieldDTO.setDataItemId(addDataItemFromUpdateField(updateFileInfoFieldDTO, getDefaultCode(),tokenId).getDataItemId());
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Returns true only when the field is becoming a reference and the name is taken. With no data
     * item id, the remote name check runs when the new flag is TRUE. With an id, it runs only when
     * the stored field was not a reference and the new flag is TRUE, and the id is sent along.
     * Every other case returns false without a remote call.
     */
    public boolean checkDataItemNameIsRepeat(Integer nowIsReference, ResFileInfoFieldPO fileInfoFieldPO
            , String tokenId,Long dataItemId, String dataItemName, String dataItemType) {
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        metadataEntityDataItemDTO.setDataItemName(dataItemName);
        metadataEntityDataItemDTO.setDataItemType(dataItemType);
        if (dataItemId == null) {
            if (nowIsReference.equals(DCConst.TRUE)) {
                boolean result = (boolean) dataStandardClient.checkDataItemNameIsExist(metadataEntityDataItemDTO, getDefaultCode(), tokenId).getObj();
                if (result) {
                    return true;
                }
            }
        } else {
            if (DCConst.FALSE.equals(fileInfoFieldPO.getIsReference()) && nowIsReference.equals(DCConst.TRUE)) {
                metadataEntityDataItemDTO.setDataItemId(dataItemId);
                boolean result = (boolean) dataStandardClient.checkDataItemNameIsExist(metadataEntityDataItemDTO, getDefaultCode(), tokenId).getObj();
                if (result) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Looks up the fields with the given ids in the file table and synchronizes them.
     * @param fileInfoFieldIdList ids of the fields to synchronize
     * @param tokenId
     * @param fileTableId id of the file table
     */
    private void sendSyncInformationToDBMsg(List<Long> fileInfoFieldIdList, String tokenId, Long fileTableId) {
        // The result keeps the DAO's order of the table's fields, not the order of the id list.
        // Ids not found in the table are ignored.
        List<ResFileInfoFieldPO> allFileInfoFieldList = ((IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)).selectFileInfoFieldsByFileTableId(fileTableId);
        List<ResFileInfoFieldPO> syncFileInfoFieldList = new ArrayList<>();
        for(ResFileInfoFieldPO item: allFileInfoFieldList){
            if(fileInfoFieldIdList.contains(item.getFieldId())){
                syncFileInfoFieldList.add(item);
            }
        }
        sendSyncInformationToDBMsg(syncFileInfoFieldList, tokenId);
    }
    @Override
    public void sendSyncInformationToDBMsg(List<ResFileInfoFieldPO> fileInfoFieldList, String tokenId) {
        // Nothing is sent when the list is empty, no field is synced, the table has no directory,
        // or the first directory has no entity.
        if (CollectionUtils.isEmpty(fileInfoFieldList)) return;

        // Only fields whose status is set are synchronized
        List<ResFileInfoFieldPO> syncFileInfoFieldList = fileInfoFieldList.stream().filter(f -> DCConst.TRUE.equals(f.getFieldStatus())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(syncFileInfoFieldList)) return;
        IMetadataDao metadataDao = (IMetadataDao) ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
        // The table of the first synced field stands for all of them, so callers pass fields of a
        // single table.
        List<MetadataDirectoryPO> metadataDirectoryList = metadataDao.selectDirectoryListByFileTableId(syncFileInfoFieldList.get(0).getFileTableId());
        if (CollectionUtils.isEmpty(metadataDirectoryList)) return;
        // Only the first directory and its first entity are used, and every item in the message is
        // attached to that entity.
        List<MetadataEntityPO> metadataEntityList = metadataDao.selectMetadataEntityByDirectoryId(metadataDirectoryList.get(0).getDirectoryId());
        if (CollectionUtils.isEmpty(metadataEntityList)) return;


        SyncInformationMsgDTO syncInformationMsgDTO = new SyncInformationMsgDTO();
        List<InfoItemPropertyDTO> informationMsgList = new ArrayList<>();
        for (ResFileInfoFieldPO item : syncFileInfoFieldList) {
            syncInformationMsgDTO.setPlatCode(getDefaultCode());
            syncInformationMsgDTO.setTokenId(tokenId);
            InfoItemPropertyDTO informationMsg = new InfoItemPropertyDTO();
            // The field id serves as the info item id; name, isRequired, primary key flag and type
            // are copied from the field.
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
        // One message is published for the whole list, not one per field.
        RabbitMQUtil.publish("DC.Resource.syncMetadataInfoItems", syncInformationMsgDTO);
    }

    /**
     * Imports the queried data items as fields of the file table.
     *
     * @param importDataItemDTO
     * @return
     */
    @Override
    public ResultEntity<Boolean> importDataItem(ImportDataItemDTO importDataItemDTO) {
        // The request's entity id is used as the file table id throughout.
        ResFileInfoTablePO fileInfoTablePO = ((IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class))
                .selectFileInfoTable(importDataItemDTO.getEntityId());
        DataSourceVO dataSourceVO = null;
        if (fileInfoTablePO.getDataSourceId() != null) {
            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(),
                    importDataItemDTO.getTokenId()).getObj();
        }
        // Data items are selected remotely by the request's filter models, and all are turned into
        // new field records before any check.
        List<MetadataEntityDataItemVO> metadataEntityDataItemList = (List<MetadataEntityDataItemVO>) dataStandardClient
                .getMetadataEntityDataItemListByQuery(importDataItemDTO.getFilterModelList(), getDefaultCode(), importDataItemDTO.getTokenId()).getObj();
        List<ResFileInfoFieldPO> fileInfoFieldPOList = new ArrayList<>();
        assembleFileInfoField(metadataEntityDataItemList, fileInfoFieldPOList, importDataItemDTO);
        // The keyword check covers all data items before any insert, so a single keyword name
        // rejects the whole import. Tables without a data source skip the check.
        for (MetadataEntityDataItemVO metadataEntityDataItemVO : metadataEntityDataItemList) {
            // Data item names must not be keywords of the data source's database
            String dbType = null;
            if (dataSourceVO != null) {
                dbType = dataSourceVO.getType();
                if (DBKeywordUtil.isDBKeyword(metadataEntityDataItemVO.getDataItemName(), dbType)) {
                    return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_DATABASE_KEY_WORD.getCode()), "\u7269\u7406\u5b57\u6bb5\u540d\u79f0\u3010" + metadataEntityDataItemVO.getDataItemName() + "\u3011\u662f\u6570\u636e\u5e93\u5173\u952e\u5b57");
                }
            }
        }
        // Each record is inserted on its own. Its data item's rule instances are copied when it
        // has rules, and the data item's instance count is raised. Sync counts are left alone
        // because imported fields start unsynced.
        for (ResFileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
            ((IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)).insertFileInfoField(fileInfoFieldPO);
            if (!StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {
                copyDataItemDataRuleInstance(fileInfoFieldPO.getDataRule(), fileInfoFieldPO.getFieldId(), fileInfoFieldPO.getDataItemId(), importDataItemDTO.getTokenId());
            }
            dataStandardClient.updateInstanceCount(fileInfoFieldPO.getDataItemId(), true, getDefaultCode(), importDataItemDTO.getTokenId());
        }
        return ResultEntity.successMessage(true);
    }

    @Override
    public ResultEntity<String> cancelDataItem(Long fileInfoField, String tokenId) {
        // Replaces a referenced data item with a new local one. The old item's instance count is
        // lowered, and a copy is made with type "0", no id, no code and zero counts. The field's
        // name, Chinese name, description, type, length and scale are written into the copy.
        IResourceFileInfoFieldDao fileInfoFieldDao = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        ResFileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(fileInfoField);
        dataStandardClient.updateInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), tokenId);
        // The field gets its own new data item built from the old one and the field's properties
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        MetadataEntityDataItemVO oldMetadataEntityDataItemVO = (MetadataEntityDataItemVO) (dataStandardClient.getMetadataEntityDataItemById(fileInfoFieldPO.getDataItemId(),
                getDefaultCode(), tokenId)).getObj();
        // Copying the old item first keeps its other properties, such as rules and ranges, on the
        // new local item.
        BeanUtils.copyProperties(oldMetadataEntityDataItemVO, metadataEntityDataItemDTO);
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
        // The new item is added without verification, and its id becomes the field's data item id.
        MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) (dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO,
                getDefaultCode(), tokenId)).getObj();
        fileInfoFieldPO.setDataItemId(metadataEntityDataItemVO.getDataItemId());
        // The field is marked unsynced and no longer a reference, then written with a selective
        // update.
        fileInfoFieldPO.setFieldStatus(DCConst.FALSE);
        fileInfoFieldPO.setIsReference(DCConst.FALSE);
        fileInfoFieldPO.setUpdateTime(new Date());
        fileInfoFieldDao.updateFileInfoFieldSelective(fileInfoFieldPO);
        ResFileInfoTablePO fileInfoTablePO = ((IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class)).selectFileInfoTable(fileInfoFieldPO.getFileTableId());
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("\u4fee\u6539\u5b57\u6bb5 \u4fee\u6539\u6587\u4ef6\u8868\u3010").append(fileInfoTablePO.getFileTableName()).append("\u3011\u4e2d\u5b57\u6bb5\u3010").append(fileInfoFieldPO.getFieldName());
        logMsg.append("\u3011\u53d6\u6d88\u6570\u636e\u5143\u3010").append(oldMetadataEntityDataItemVO.getDataItemName()).append("\u3011");
        logSystemInfo(logMsg.toString(), getDefaultCode(), tokenId);
        // The new data item id is returned as a string.
        return ResultEntity.successMessage(metadataEntityDataItemVO.getDataItemId().toString());
    }


    @Override
    public ResultEntity<Boolean> checkDataItemNameIsUse(BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO) {
        // A null entity id, or an id without a table, skips all checks and answers false, meaning
        // no conflict. Every conflict returns an error instead. getIsDataItemName says whether the
        // batch holds physical names or field codes; it changes the messages, and only names get
        // the keyword and physical-table checks.
        if (!StringUtils.isEmpty(batchCheckDataItemNameParamDTO.getEntityId())) {
            IResourceFileInfoTableDao resourceFileInfoTableDao = ServiceUtil.getResFileInfoTableDao(this.getDefaultCode(), IResourceFileInfoTableDao.class);
            ResFileInfoTablePO entity = resourceFileInfoTableDao.selectFileInfoTable(batchCheckDataItemNameParamDTO.getEntityId());
            if (entity != null) {

                IResourceFileInfoFieldDao resourceFileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class);
                List<ResFileInfoFieldPO> fileInfoFieldPOList = resourceFileInfoFieldDao.selectFileInfoFieldsByFileTableId(batchCheckDataItemNameParamDTO.getEntityId());

                List<CheckDataItemNameDTO> checkDataItemNameListDTO = batchCheckDataItemNameParamDTO.getCheckDataItemNameList();

                // A single name sent as a primary key may not equal a file system field name.
                if (checkDataItemNameListDTO.size() == 1 && batchCheckDataItemNameParamDTO.getIsDataItemName() && DCConst.TRUE.equals(checkDataItemNameListDTO.get(0).getIsPrimaryKey()) && checkFileInfoFieldNameIsFiledName(checkDataItemNameListDTO.get(0).getDataItemName()) && batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), "物理字段名称【" + checkDataItemNameListDTO.get(0).getDataItemName() + "】为主键时不能和文件表内置字段相同");

                }


                // Duplicates inside the batch are found first, ignoring case; for "Age" and "age"
                // the message names "Age".
                String dataItemName = checkFieldCode(checkDataItemNameListDTO);
                if (!"".equals(checkFieldCode(checkDataItemNameListDTO))) {
                    if (batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(), "物理字段名称【" + dataItemName + "】已存在");
                    } else {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(), "字段编码【" + dataItemName + "】已存在");
                    }
                }
                for (CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO) {
                    // A null entry is reported with the null written into the message.
                    if (checkDataItemNameDTO.getDataItemName() == null) {
                        if (batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_NULL.getCode(), "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "不能为空");
                        } else {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_IS_NULL.getCode(), "字段编码【" + checkDataItemNameDTO.getDataItemName() + "不能为空");
                        }
                    }
                    // Compares the name with the table's stored fields. A match with a different
                    // or a missing info item id is a conflict.
                    if (checkFieldCode(checkDataItemNameDTO.getInfoItemId(), checkDataItemNameDTO.getDataItemName(), fileInfoFieldPOList, batchCheckDataItemNameParamDTO.getTokenId(), batchCheckDataItemNameParamDTO.getIsDataItemName())) {
                        if (batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(), "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】已存在");
                        } else {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(), "字段编码【" + checkDataItemNameDTO.getDataItemName() + "】已存在");
                        }
                    }
                    // The database type defaults to "mysql", and the default is written back onto
                    // the request.
                    if (batchCheckDataItemNameParamDTO.getDbType() == null) {
                        batchCheckDataItemNameParamDTO.setDbType("mysql");
                    }
                    if (batchCheckDataItemNameParamDTO.getIsDataItemName() && DBKeywordUtil.isDBKeyword(checkDataItemNameDTO.getDataItemName(), batchCheckDataItemNameParamDTO.getDbType())) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_DATABASE_KEY_WORD.getCode(), "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】是数据库关键字");
                    }
                }
                // The physical table is checked only for names, and only when the table has a data
                // source.
                if (entity.getDataSourceId()!=null && batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                    String result = checkFieldIsExist(checkDataItemNameListDTO, entity, batchCheckDataItemNameParamDTO.getTokenId(), batchCheckDataItemNameParamDTO.getIsResources());
                    if (!"".equals(result)) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_EXIST_IN_DATABASE.getCode(), "物理字段名称【" + result + "】 在数据表中已存在");
                    }
                }
            }
        }
        return ResultEntity.successMessage(false);
    }

    @Override
    public ResultEntity<Boolean> checkFileInfoField(Long fileTableId, Long oldFieldId, String fieldCode, Integer fieldOrder, String fieldCnName, String fieldName, String platCode) {
        // The public form always checks the physical name too.
        return checkFileInfoField(fileTableId, oldFieldId, fieldCode, fieldOrder, fieldCnName, fieldName, platCode, true);
    }

    private ResultEntity<Boolean> checkFileInfoField(Long fileTableId, Long oldFieldId, String fieldCode, Integer fieldOrder, String fieldCnName, String fieldName, String platCode, Boolean checkFiledName) {
        // The code check runs only when a platform code is given and the table is found. It looks
        // across all tables of the same data category and reports the Chinese name of the table
        // that already holds the code.
        if (!StringUtil.isEmpty(platCode)) {
            IResourceFileInfoTableDao resourceFileInfoTableDao = ServiceUtil.getResFileInfoTableDao(platCode, IResourceFileInfoTableDao.class);
            ResFileInfoTablePO fileInfoTablePO = resourceFileInfoTableDao.selectFileInfoTable(fileTableId);
            if (fileInfoTablePO != null) {
                String isExistTable = checkInfoItemCodeIsExist(fieldCode, fileInfoTablePO.getDataCategory(), oldFieldId);
                if (!"".equals(isExistTable)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIL_FIELD_CODE_EXIST.getCode(), "文件表【" + isExistTable + "】中" + "字段编码【" + fieldCode + "】已存在");
                }
            }
        }
        IResourceFileInfoFieldDao resourceFileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class);
        List<ResFileInfoFieldPO> fileInfoFieldPOList = resourceFileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileTableId);
        // Physical names clash ignoring case; Chinese names clash only on an exact match. The
        // record being updated, identified by oldFieldId, is left out. Success carries false,
        // meaning no clash.
        if (checkFiledName && fieldName != null && !CollectionUtils.isEmpty(fileInfoFieldPOList) &&
                fileInfoFieldPOList.stream().anyMatch(fileInfoFieldPO -> fieldName.equalsIgnoreCase(fileInfoFieldPO.getFieldName()) && !fileInfoFieldPO.getFieldId().equals(oldFieldId))
        ) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_NAME_EXIST.getCode(), "物理字段名称【" + fieldName + "】已存在");
        }

        if (fieldCnName != null && !CollectionUtils.isEmpty(fileInfoFieldPOList) &&
                fileInfoFieldPOList.stream().anyMatch(fileInfoFieldPO -> fieldCnName.equals(fileInfoFieldPO.getFieldCnName()) && !fileInfoFieldPO.getFieldId().equals(oldFieldId))
        ) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_CN_NAME_EXIST.getCode(), "字段名称【" + fieldCnName + "】已存在");
        }

        return ResultEntity.successMessage(false);

    }

    private String checkInfoItemCodeIsExist(String fieldCode, Integer category, Long fieldId) {
        // An empty code never clashes.
        if (StringUtils.isEmpty(fieldCode)) {
            return "";
        }
        IResourceFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class);
        List<Long> fieldsByCode = fileInfoFieldDao.getFieldIdsByCodeAndCategory(fieldCode, category);
        // fieldId is a Long, so remove uses the object overload and deletes the value, not an
        // index. Dropping the field's own id lets a field be saved with its unchanged code.
        if (fieldId != null && fieldsByCode.contains(fieldId)) {
            fieldsByCode.remove(fieldId);
        }
        if (fieldsByCode.size() > 0) {
            // Only the first clashing id is resolved, to name one table in the message.
            ResFileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(fieldsByCode.get(0));
            IResourceFileInfoTableDao iResourceFileInfoTableDao = ServiceUtil.getResFileInfoTableDao(this.getDefaultCode(), IResourceFileInfoTableDao.class);
            ResFileInfoTablePO fileInfoTablePO = iResourceFileInfoTableDao.selectFileInfoTable(fileInfoFieldPO.getFileTableId());
            return fileInfoTablePO.getFileTableCnName();
        }
        return "";
    }

    //判断字段在数据表中是否存在
    private String checkFieldIsExist(List<CheckDataItemNameDTO> checkDataItemNameListDTO, ResFileInfoTablePO entity, String tokenId, Integer dataResourceCategory) {
        // Looks up the data source without a token. Each column of the physical table is compared
        // with each requested name, and the first requested name equal to a column, ignoring case,
        // is returned. A missing data source, provider or structure gives "".
        DataSourceVO dataSourceVO = null;
        if (entity.getDataSourceId() != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(entity.getDataSourceId(), this.getDefaultCode()).getObj();
        }

        if (dataSourceVO != null) {
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);

            DataStructProvider dataStructProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();

            if (dataStructProvider != null) {
                List<DBColumnDTO> list = dataStructProvider.getEntityDbTableStruct(entity.getFileTableName(), null);

                if (list != null && !list.isEmpty()) {
                    for (DBColumnDTO DBColumnDTO : list) {
                        for (CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO) {
                            // The lookup runs inside both loops, so N columns and M names cause N
                            // times M remote lookups.
                            MetadataEntityInfoItemPO itemInfo = getItemInfoById(checkDataItemNameDTO.getInfoItemId(), tokenId, dataResourceCategory);
                            //此处判断是否名称相同
                            //情况一：信息项已存在且名称未改变，则跳过
                            //情况二：信息项已存在且信息项状态为 TRUE，则跳过
                            //其余情况：数据表中存在同名字段，则返回该名称
                            if ((itemInfo != null && checkDataItemNameDTO.getDataItemName().equalsIgnoreCase(itemInfo.getDataItemName()))
                                    || (itemInfo != null && DCConst.TRUE.equals(itemInfo.getInfoItemStatus()))
                                    || !DBColumnDTO.getColumnName().equalsIgnoreCase(checkDataItemNameDTO.getDataItemName())) {
                                continue;
                            }
                            return checkDataItemNameDTO.getDataItemName();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * isRes carries the resource category from the request. Only the first converted item is used,
     * and an empty conversion gives null.
     */
    private MetadataEntityInfoItemPO getItemInfoById(Long infoItemId, String tokenId, Integer isRes) {
        // The single id is wrapped in a list for the batch lookup, and the resource category is
        // passed on to it.
        List<Long> ids = new ArrayList<>();
        ids.add(infoItemId);
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = dataStandardClient.getFieldWithElementByIds(ids, isRes, this.getDefaultCode(), tokenId).getObj();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItems = metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS);
        MetadataEntityInfoItemPO metadataEntityInfoItem = metadataEntityInfoItems.isEmpty() ? null : metadataEntityInfoItems.get(0);
        return metadataEntityInfoItem;

    }

    /**
     * The first stored field whose name matches, ignoring case, decides: the same id as infoItemId
     * gives false, and any other or a null infoItemId gives true. No match gives false. With
     * stored field 1 named "age", (1, "AGE") gives false, while (2, "age") and (null, "age") give
     * true.
     */
    private boolean checkFieldCode(Long infoItemId, String dataItemName, List<ResFileInfoFieldPO> fileInfoFieldPOList, String tokenId, boolean isDataItemName) {
        for (ResFileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
            if (fileInfoFieldPO.getFieldName().equalsIgnoreCase(dataItemName) && infoItemId != null && infoItemId.equals(fileInfoFieldPO.getFieldId())) {
                return false;
            } else if (fileInfoFieldPO.getFieldName().equalsIgnoreCase(dataItemName) && infoItemId == null) {
                return true;

            } else if (fileInfoFieldPO.getFieldName().equalsIgnoreCase(dataItemName) && infoItemId != null) {
                return true;
            }

        }
        return false;
    }

    /**
     * The name is passed as given, without lower-casing.
     */
    private boolean checkFileInfoFieldNameIsFiledName(String infoItemName) {
        return SysFieldHelper.fileSysFieldContains(infoItemName);
    }

    /**
     * Compares every entry with every other, ignoring case and skipping null names, and returns
     * the first name that has a twin; "" means none. For ["a", "B", "b"] it returns "B".
     */
    private String checkFieldCode(List<CheckDataItemNameDTO> checkDataItemNameDTOList) {
        String infoItemCode;
        for (int i = 0; i < checkDataItemNameDTOList.size(); i++) {
            infoItemCode = checkDataItemNameDTOList.get(i).getDataItemName();
            for (int j = 0; j < checkDataItemNameDTOList.size(); j++) {
                if (j != i && infoItemCode != null && infoItemCode.equalsIgnoreCase(checkDataItemNameDTOList.get(j).getDataItemName())) {
                    return infoItemCode;
                }
            }
        }
        return "";
    }

    private void assembleFileInfoField(List<MetadataEntityDataItemVO> metadataEntityDataItemList, List<ResFileInfoFieldPO> fileInfoFieldPOList, ImportDataItemDTO importDataItemDTO) {
        // Orders start at the table's next order and rise by one per item, stopping at
        // Integer.MAX_VALUE.
        Integer maxOrder = getNewFileInfoFieldOrder(importDataItemDTO.getEntityId()).getObj();
        List<ResFileInfoFieldPO> oldAllFileInfoFieldPOList = ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(importDataItemDTO.getEntityId());
        List<String> oldAllFileInfoFieldCnNames;
        // Chinese names already used in the table. Names given to earlier items of the batch are
        // added as the loop goes, so they count too.
        oldAllFileInfoFieldCnNames = oldAllFileInfoFieldPOList.stream().map(ResFileInfoFieldPO::getFieldCnName).collect(Collectors.toList());
        for (MetadataEntityDataItemVO metadataEntityDataItem : metadataEntityDataItemList) {
            ResFileInfoFieldPO fileInfoFieldPO = new ResFileInfoFieldPO();
            fileInfoFieldPO.setFieldId(WorkerId.getNextId(Long.class));
            fileInfoFieldPO.setIsPrimaryKey(DCConst.FALSE);
            fileInfoFieldPO.setFileTableId(importDataItemDTO.getEntityId());
            fileInfoFieldPO.setFieldOrder(maxOrder);
            fileInfoFieldPO.setDataItemId(metadataEntityDataItem.getDataItemId());
            fileInfoFieldPO.setFieldCnName(metadataEntityDataItem.getDataItemCnName());
            fileInfoFieldPO.setDescription(metadataEntityDataItem.getDescription());
            fileInfoFieldPO.setFieldStatus(DCConst.FileFieldStatus.VERIFY);
            fileInfoFieldPO.setUserIdRecord(importDataItemDTO.getUserId());
            fileInfoFieldPO.setOrgIdRecord(importDataItemDTO.getOrganizationId());
            // Imported fields are stored as references, never as primary keys, and as not
            // required.
            fileInfoFieldPO.setIsReference(DCConst.TRUE);
            fileInfoFieldPO.setFieldType(metadataEntityDataItem.getDataType());
            fileInfoFieldPO.setFieldLength(metadataEntityDataItem.getDataLength());
            fileInfoFieldPO.setFieldScale(metadataEntityDataItem.getDataScale());
            fileInfoFieldPO.setIsSystem(DCConst.FALSE);
            fileInfoFieldPO.setIsDelete(DCConst.FALSE);
            fileInfoFieldPO.setIsRequired(DCConst.FALSE);
            fileInfoFieldPO.setFieldName(metadataEntityDataItem.getDataItemName());
            fileInfoFieldPO.setCreateTime(new Date());
            fileInfoFieldPO.setUpdateTime(fileInfoFieldPO.getCreateTime());
            fileInfoFieldPO.setDataRange(metadataEntityDataItem.getDataRange());
            fileInfoFieldPO.setDataRangeConfig(metadataEntityDataItem.getData_range_config());
            fileInfoFieldPO.setDataRule(metadataEntityDataItem.getDataRule());
            fileInfoFieldPO.setDataRuleDescription(metadataEntityDataItem.getDataRuleDescription());
            // The final status is FALSE, so imported fields start unsynced and carry no sync
            // count.
            fileInfoFieldPO.setFieldStatus(DCConst.FALSE);
            if (Integer.MAX_VALUE != maxOrder) {
                maxOrder++;
            }
            if(!StringUtils.isEmpty(fileInfoFieldPO.getFieldCnName())) {
                // A Chinese name already present gets the repeat count appended, as in "Name(1)";
                // the new name is then recorded for later items.
                int repeatStrCount = com.prirera.dcbase.util.StringUtil.getRepeatStrCount(oldAllFileInfoFieldCnNames, fileInfoFieldPO.getFieldCnName());
                if (repeatStrCount > 0) {
                    fileInfoFieldPO.setFieldCnName(fileInfoFieldPO.getFieldCnName()+ "("+ repeatStrCount+")");
                }
                oldAllFileInfoFieldCnNames.add(fileInfoFieldPO.getFieldCnName());
            }
            fileInfoFieldPOList.add(fileInfoFieldPO);
        }
    }

    public ResultEntity<Map<String, Object>> getFileInfoFieldUsage(DelFileInfoFieldDTO delFileInfoFieldDTO, String tokenId) {
        // A missing or deleted table answers "not used" with an empty list, not an error.
        Map<String, Object> result = new HashMap<>();
        IResourceFileInfoFieldDao fileInfoFieldDao = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        IResourceFileInfoTableDao fileInfoTableDao = (IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        ResFileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(delFileInfoFieldDTO.getFileTableId());
        if (fileInfoTablePO == null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            result.put("used", false);
            result.put("usage", new ArrayList<>());
            return ResultEntity.successMessage(result);
        }

        // The where clause is built from the delete model with the configured store type; if it
        // cannot be built, that failure is returned as is.
        ResultEntity<String> listDeleteWhere = ListDeleteUtil.getListDeleteWhere(delFileInfoFieldDTO, dbType);
        // 语句生成失败，直接返回结果
        if (listDeleteWhere.getCode() != 0) {
            return ResultEntity.errorMessage(listDeleteWhere.getCode(), listDeleteWhere.getMsg());
        }
        String whereSql = listDeleteWhere.getObj();
        // Prefixes " and " unless the trimmed clause already starts with "and", in any letter
        // case.
        if (!StringUtil.isEmpty(whereSql) && !whereSql.trim().substring(0, 3).equalsIgnoreCase("and")) {
            whereSql = " and " + whereSql;
        }
        List<ResFileInfoFieldPO> delFileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(delFileInfoFieldDTO.getFileTableId(), whereSql);
        List<FileFieldUsageVO> usages = fileInfoFieldUsage(delFileInfoFieldList, delFileInfoFieldDTO.getFileTableId(), tokenId);
        // used is true when at least one field is referenced by an interface.
        result.put("used", !usages.isEmpty());
        result.put("usage", usages);
        return ResultEntity.successMessage(result);
    }

    public ResultEntity<Map<String, Object>> getFileInfoFieldUsage(GetFileFieldsUsageDTO param, String tokenId) {
        Map<String, Object> result = new HashMap<>();
        List<FileFieldUsageVO> usages = fileInfoFieldUsage(param, tokenId);
        result.put("used", !usages.isEmpty());
        result.put("usage", usages);
        return ResultEntity.successMessage(result);
    }

    public ResultEntity<Boolean> deleteFileFieldsUsage(GetFileFieldsUsageDTO usedInfoDTO, String tokenId) {
        // Removes the listed field ids from the collection interface configs of the entity and
        // file table. An empty list succeeds without a call.
        if (CollectionUtils.isEmpty(usedInfoDTO.getFileFieldList())) {
            return ResultEntity.successMessage(true);
        }
        List<Long> ids = usedInfoDTO.getFileFieldList().stream().map(GetFileFieldsUsageDTO.FileFieldInfo::getFieldId).collect(Collectors.toList());
        dataInterfaceClient.removeFileFieldsInInterfaceConfig(usedInfoDTO.getEntityId(), usedInfoDTO.getFileTableId(), "Collection", tokenId, ids);
        return ResultEntity.successMessage(true);
    }

    private List<FileFieldUsageVO> fileInfoFieldUsage(List<ResFileInfoFieldPO> delFileInfoFieldList, Long fileTableId, String tokenId) {

        // The file table is linked to an entity through its first metadata directory and that
        // directory's first entity. Without them no usage is reported.
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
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
        // Only the id, Chinese name, name and status of each field go into the request.
        param.setFileFieldList(delFileInfoFieldList.stream().map(item -> new GetFileFieldsUsageDTO.FileFieldInfo(item.getFieldId(), item.getFieldCnName(), item.getFieldName(), item.getFieldStatus())).collect(Collectors.toList()));
        return fileInfoFieldUsage(param, tokenId);
    }

    private List<FileFieldUsageVO> fileInfoFieldUsage(GetFileFieldsUsageDTO param, String tokenId) {
        List<FileFieldUsageVO> returnList = new ArrayList<>();
        // Asks for the collection interfaces that use the table; if there are none, no field is
        // used.
        List<FileTableUsedInterfaceVO> fileTableUsedInterfaceVOS = (List<FileTableUsedInterfaceVO>) dataInterfaceClient.fileTableUsedInterface(param.getEntityId(), param.getFileTableId(), DCConst.TRUE, "Collection", tokenId).getObj();
        if (CollectionUtils.isEmpty(fileTableUsedInterfaceVOS)) {
            return returnList;
        }
        for (GetFileFieldsUsageDTO.FileFieldInfo fileFieldInfo : param.getFileFieldList()) {
            FileFieldUsageVO fileFieldUsageVO = new FileFieldUsageVO();
            fileFieldUsageVO.setFieldId(fileFieldInfo.getFieldId());
            fileFieldUsageVO.setFieldName(fileFieldInfo.getFieldName());
            fileFieldUsageVO.setFieldCnName(fileFieldInfo.getFieldCnName());
            for (FileTableUsedInterfaceVO item : fileTableUsedInterfaceVOS) {
                // An interface uses a field when its property list holds the field id. A copy
                // without the property list is attached, which keeps the answer small.
                if (!CollectionUtils.isEmpty(item.getPropertyVOList()) && item.getPropertyVOList().stream().anyMatch(p -> fileFieldInfo.getFieldId().equals(p.getId()))) {
                    FileTableUsedInterfaceVO usedInterfaceVOTemp = new FileTableUsedInterfaceVO();
                    BeanUtils.copyProperties(item, usedInterfaceVOTemp);
                    usedInterfaceVOTemp.setPropertyVOList(null);
                    fileFieldUsageVO.getCollectionInterface().add(usedInterfaceVOTemp);
                }
            }
            // Fields that no interface uses are left out of the result.
            if (fileFieldUsageVO.getCollectionInterface().size() > 0) {
                returnList.add(fileFieldUsageVO);
            }
        }
        return returnList;
    }

    /**
     * 删除文件信息表字段，若是删除指定属性则需要传入tableId，根据tableName来删除表中相应的字段
     */
    @Override
    public ResultEntity<Map> delFileInfoField(DelFileInfoFieldDTO delFileInfoFieldDTO, String tokenId) {
        // Steps: check the table, turn the delete model into ids, get the provider when the table
        // has a data source, then delete the fields one by one, collecting successes and failures.
        // After the loop the history table is synced, logs are written and an interface clean-up
        // message is published.
        IResourceFileInfoFieldDao fileInfoFieldDao = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        IResourceFileInfoTableDao fileInfoTableDao = (IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        ResFileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(delFileInfoFieldDTO.getFileTableId());
        if (fileInfoTablePO == null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
        }

        StringBuilder logMsg = new StringBuilder();
        ResultEntity<String> listDeleteWhere = ListDeleteUtil.getListDeleteWhere(delFileInfoFieldDTO, dbType);
        // 语句生成失败，直接返回结果
        if (listDeleteWhere.getCode() != 0) {
            return ResultEntity.errorMessage(listDeleteWhere.getCode(), listDeleteWhere.getMsg());
        }
        // The ids come from the table's fields that match the delete model's where clause.
        List<Long> delIds = fileInfoFieldDao.getDelIds(delFileInfoFieldDTO.getFileTableId(), listDeleteWhere.getObj());
        List<String> successList = new ArrayList<>(delIds.size()), failedList = new ArrayList<>();
        StringBuilder deletePrimaryKeyLog = new StringBuilder();
        DeleteFileFieldsMsg deleteFileFieldsMsg = new DeleteFileFieldsMsg(delFileInfoFieldDTO.getFileTableId(), getDefaultCode(), tokenId);
        DataStructProvider dataStructProvider = null;
        DataSourceVO dataSourceVO = null;

        try {
            // 如果存在数据源
            if (fileInfoTablePO.getDataSourceId() != null) {
                dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), tokenId).getObj();
                // A configured data source that is missing or deleted stops the whole delete
                // before any row is touched.
                if (dataSourceVO == null || DCConst.TRUE.equals(dataSourceVO.getIsDelete())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getMessage());
                }
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
                }
                dataStructProvider = (DataStructProvider) getDataBaseProviderRet.getObj();
            }
            for (Long fieldId : delIds) {
                ResFileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(fieldId);
                // Missing, already deleted and system fields are skipped, counting as neither
                // success nor failure.
                if (fileInfoFieldPO == null || DCConst.TRUE.equals(fileInfoFieldPO.getIsDelete()) || DCConst.TRUE.equals(fileInfoFieldPO.getIsSystem())) {
                    continue;
                }
                // Primary key fields are never deleted here. They count as failures and are named
                // in a separate error log.
                if (DCConst.TRUE.equals(fileInfoFieldPO.getIsPrimaryKey())) {
                    joinLogStr(failedList, fileInfoFieldPO, logMsg, deletePrimaryKeyLog, fileInfoTablePO);
                    continue;
                }
                if (fileInfoFieldDao.deleteFileInfoField(fieldId) > 0) {
                    // The column is dropped from the physical table only when it holds no data; a
                    // column with data stays in place while its record is deleted. When history is
                    // enabled, the history table's column is dropped as well.
                    if (dataStructProvider != null && !checkInfoItemExistData(fileInfoFieldPO.getFieldName(), dataStructProvider, fileInfoTablePO.getFileTableName())) {
                        dataStructProvider.deleteField(fileInfoFieldPO.getFieldName(), fileInfoTablePO.getFileTableName());
                        if (historyTableManager.getEnableHistory(getDefaultCode(), DCConst.TableType.FILETABLE)) {
                            dataStructProvider.deleteField(fileInfoFieldPO.getFieldName(), fileInfoTablePO.getFileTableName() + "_history");
                        }
                    }
                    // Data item, instance count and rule instance clean-up runs for every deleted
                    // record, whether or not its column was dropped.
                    handleFileInfoFieldDeleteRelateOperation(fileInfoFieldPO, tokenId);
                    successList.add(String.valueOf(fieldId));
                    deleteFileFieldsMsg.getFileFieldMsgList().add(new DeleteFileFieldsMsg.FileFieldMsg(fieldId));
                    // The first name starts the log text, and later names are joined with "、".
                    if (logMsg.length() == 0) {
                        logMsg.append("删除文件信息表字段 ").append("文件信息表【").append(fileInfoTablePO.getFileTableCnName()).append("】中删除字段【").append(fileInfoFieldPO.getFieldCnName()).append("】");
                    } else {
                        logMsg.append("、【").append(fileInfoFieldPO.getFieldCnName()).append("】");
                    }
                } else {
                    failedList.add(String.valueOf(fieldId));
                }
            }

            //处理历史表
            if (dataStructProvider != null) {
                // The history table is synced once after all deletions, not once per field.
                syncHistoryTableForFileTable(dataStructProvider, fileInfoTablePO.getFileTableId(), fileInfoTablePO.getFileTableName(), getDefaultCode(), tokenId);
            }

        } catch (Exception e) {
            // An exception stops the loop. Fields deleted before it stay deleted, and no audit log
            // or interface message is sent.
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "删除文件信息字段出错, 数据源操作失败！文件表名称：" + fileInfoTablePO.getFileTableCnName(), getDefaultCode(), tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_OPERATION_FAILED.getMessage());
        }

        addLog(logMsg, deletePrimaryKeyLog, tokenId, dataSourceVO);
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("successList", successList);
        returnMap.put("failedList", failedList);

        // Published even when nothing was deleted, as long as the table has a directory and an
        // entity.
        deleteInterfaceConfig(deleteFileFieldsMsg);

        // The message is formatted with the success and failure counts. Any failure turns the
        // answer into an error, which still carries both id lists.
        String delMsg = String.format(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getMessage(), successList.size(), failedList.size());
        if (failedList.size() > 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), delMsg, returnMap);
        }
        return ResultEntity.successMessage(delMsg, returnMap);
    }

    /**
     * 处理删除文件信息表字段时，一些其他的关联操作
     */
    private void handleFileInfoFieldDeleteRelateOperation(ResFileInfoFieldPO fileInfoFieldPO, String tokenId) {
        //非空判断
        if (fileInfoFieldPO.getDataItemId() != null) {
            // A missing data item skips the count changes. A local, non-referenced item is deleted
            // outright. A referenced one has its instance count lowered, and its sync count too
            // when the field was synced.
            MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(fileInfoFieldPO.getDataItemId(), getDefaultCode(), tokenId).getObj();
            if (metadataEntityDataItemVO != null) {
                if (DCConst.FALSE.equals(fileInfoFieldPO.getIsReference())) {
                    //未引用标准，删除已存在的实体属性
                    List<Long> dataItemIds = new ArrayList<>();
                    dataItemIds.add(metadataEntityDataItemVO.getDataItemId());
                    dataStandardClient.deleteMetadataEntityDataItemByIds(dataItemIds, getDefaultCode(), tokenId);
                } else if (DCConst.TRUE.equals(fileInfoFieldPO.getIsReference())) {
                    //标准实例化数量（标准实例化数量-1）
                    dataStandardClient.updateInstanceCount(metadataEntityDataItemVO.getDataItemId(), false, getDefaultCode(), tokenId);
                    //标准同步实例化数量（标准同步实例化数量-1）
                    if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                        dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(), false, getDefaultCode(), tokenId);
                    }
                }

            }
        }


        //字典关联删除
        if (!StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {
            // Rule instances bound to the field id are deleted only when the field had rules.
            dataStandardClient.deleteRuleInstanceByFieldId(fileInfoFieldPO.getFieldId(), getDefaultCode(), tokenId);
        }
    }

    // 记录主键字段无法删除的日志
    private void joinLogStr(List<String> failedList, ResFileInfoFieldPO fileInfoFieldPO, StringBuilder logMsg, StringBuilder deletePrimaryKeyLog, ResFileInfoTablePO fileInfoTablePO) {
        // The id goes to the failures, and the name is added to the primary key log in the same
        // format as the success log.
        failedList.add(fileInfoFieldPO.getFieldId().toString());
        if (deletePrimaryKeyLog.length() == 0) {
            deletePrimaryKeyLog.append("删除文件信息表字段 ").append("文件信息表【").append(fileInfoTablePO.getFileTableCnName()).append("】中删除字段【").append(fileInfoFieldPO.getFieldCnName()).append("】");
        } else {
            deletePrimaryKeyLog.append("、【").append(fileInfoFieldPO.getFieldCnName()).append("】");
        }
    }

    /**
     * 检查当前字段是否存在数据
     */
    private boolean checkInfoItemExistData(String dataItemName, DataStructProvider dataBaseProvider, String tableName) {
        // Without a provider the column counts as holding no data.
        if (dataBaseProvider != null) {
            return dataBaseProvider.isExistDataColumn(tableName, dataItemName);
        }
        return false;
    }

    private void addLog(StringBuilder logMsg, StringBuilder deletePrimaryKeyLog, String tokenId, DataSourceVO dataSourceVO) {
        if (!StringUtils.isEmpty(logMsg.toString())) {
            logSystemInfo(logMsg.toString(), getDefaultCode(), tokenId);
        }
        if (!StringUtils.isEmpty(deletePrimaryKeyLog.toString())) {
            // The failure reason and the data source name are appended to the primary key log
            // before it is sent as an error.
            logErrorInfo(null, deletePrimaryKeyLog.append("删除失败，原因：字段是主键，无法删除") + (dataSourceVO == null ? "" : dataSourceVO.getName()), getDefaultCode(), tokenId);
        }
    }

    /**
     * 数据采集接口配置规则中，删除指定文件信息表字段
     */
    private void deleteInterfaceConfig(DeleteFileFieldsMsg deleteFileFieldsMsg) {
        // If the table has no directory or no entity, nothing is published. Otherwise the entity
        // id is filled in and the message goes to "DC.Resource.deleteFileFields".
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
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
     * 判断修改后的字段信息是否修改了物理表字段
     *
     * @param updateFileInfoFieldDTO 修改的字段信息
     * @param fileInfoFieldPO        修改前的字段信息
     */
    private ResultEntity needUpdateDBField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, ResFileInfoFieldPO fileInfoFieldPO)
    {
        // Null request values count as unchanged. A rename that only changes letter case does not
        // count, because names are compared ignoring case; scale, length and isRequired count when
        // sent with a different value. Length 50 to 100 gives true. The answer is always a success
        // carrying the flag.
        boolean needUpdateDBField = false;
        String oldFieldName = fileInfoFieldPO.getFieldName();
        String newFieldName = updateFileInfoFieldDTO.getFieldName()!=null?updateFileInfoFieldDTO.getFieldName():fileInfoFieldPO.getFieldName();
        if (!oldFieldName.equalsIgnoreCase(newFieldName))
        {
            needUpdateDBField = true;
        }
        if (updateFileInfoFieldDTO.getFieldScale() != null && !updateFileInfoFieldDTO.getFieldScale().equals(fileInfoFieldPO.getFieldScale()))
        {
            needUpdateDBField = true;
        }
        if (updateFileInfoFieldDTO.getFieldLength() != null && !updateFileInfoFieldDTO.getFieldLength().equals(fileInfoFieldPO.getFieldLength()))
        {
            needUpdateDBField = true;
        }
        if (updateFileInfoFieldDTO.getIsRequired() != null && !updateFileInfoFieldDTO.getIsRequired().equals(fileInfoFieldPO.getIsRequired()))
        {
            needUpdateDBField = true;
        }
        return ResultEntity.successMessage(needUpdateDBField);
    }

    /**
     * 设置字段非空
     *
     * @param dataStructProvider  数据库处理接口对象
     * @param isRequired          是否必填
     * @param tokenId             令牌ID
     * @param fileInfoTablePO     文件信息表
     * @param newFieldName        字段名称
     * @param filedType           字段类型
     */
    private boolean setIsNotNull(DataStructProvider dataStructProvider, Integer isRequired, String tokenId, ResFileInfoTablePO fileInfoTablePO, String newFieldName, String filedType)
    {
        boolean isSetIsNotNull = false;
        try
        {
            isSetIsNotNull = dataStructProvider.setColumnNotNullProperty(isRequired, fileInfoTablePO.getFileTableName(), newFieldName, filedType, true);
        } catch (Exception e)
        {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e),"修改文件信息表必填项出错",getDefaultCode(), tokenId);
        }
        return isSetIsNotNull;
    }

    /**
     * 更新表字段时记录日志
     *
     * @param fileInfoTablePO       文件信息表
     * @param updateFileInfoFieldPO 更新后的字段信息
     * @param fileInfoFieldPO       更新前的字段信息
     * @param tokenId               令牌ID
     */
    private void updateFileInfoToRecordLog(ResFileInfoTablePO fileInfoTablePO, ResFileInfoFieldPO updateFileInfoFieldPO, ResFileInfoFieldPO fileInfoFieldPO, String tokenId)
    {
        // Adds one entry per changed property, each ending in "】,". An entry is added only when
        // the new value is non-empty and differs from the old one.
        final String modifyInfo = "】修改为";
        final String modifyEnd = "】,";
        StringBuilder logInfo = new StringBuilder("修改文件信息字段表 文件信息表【");
        logInfo.append(fileInfoTablePO.getFileTableCnName()).append("】中 ");
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldName()) && !updateFileInfoFieldPO.getFieldName().equals(fileInfoFieldPO.getFieldName()))
        {
            logInfo.append("文件信息物理字段名称:").append("【").append(fileInfoFieldPO.getFieldName()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getFieldName()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldCnName()) && !updateFileInfoFieldPO.getFieldCnName().equals(fileInfoFieldPO.getFieldCnName()))
        {
            logInfo.append("文件信息字段中文名:").append("【").append(fileInfoFieldPO.getFieldCnName()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getFieldCnName()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldLength()) && !updateFileInfoFieldPO.getFieldLength().equals(fileInfoFieldPO.getFieldLength()))
        {
            logInfo.append("文件信息字段长度:").append("【").append(fileInfoFieldPO.getFieldLength()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getFieldLength()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldScale()) && !updateFileInfoFieldPO.getFieldScale().equals(fileInfoFieldPO.getFieldScale()))
        {
            logInfo.append("文件信息字段小数位数:").append("【").append(fileInfoFieldPO.getFieldScale()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getFieldScale()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getFieldOrder()) && !updateFileInfoFieldPO.getFieldOrder().equals(fileInfoFieldPO.getFieldOrder()))
        {
            logInfo.append("文件信息字段显示顺序:").append("【").append(fileInfoFieldPO.getFieldOrder()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getFieldOrder()).append(modifyEnd);
        }
        if (!StringUtils.isEmpty(updateFileInfoFieldPO.getDescription()) && !updateFileInfoFieldPO.getDescription().equals(fileInfoFieldPO.getDescription()))
        {
            logInfo.append("文件信息字段备注:").append("【").append(fileInfoFieldPO.getDescription()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getDescription()).append(modifyEnd);
        }
        if (updateFileInfoFieldPO.getIsPrimaryKey() != null && !updateFileInfoFieldPO.getIsPrimaryKey().equals(fileInfoFieldPO.getIsPrimaryKey()))
        {
            logInfo.append("是否是业务主键:").append("【").append(fileInfoFieldPO.getIsPrimaryKey()).append(modifyInfo).append("【").append(updateFileInfoFieldPO.getIsPrimaryKey()).append(modifyEnd);
        }
        // Cuts off the last character: the trailing comma of the last entry, or the space after
        // "】中" when nothing changed.
        logSystemInfo(logInfo.substring(0,logInfo.length()-1),getDefaultCode(), tokenId);
    }

    /**
     * 设置字段默认长度，显示顺序，小数位数
     *
     * @param addFileInfoFieldDTO 添加的字段信息对象
     */
    private void setDefaultFieldInfo(AddFileInfoFieldDTO addFileInfoFieldDTO)
    {
        // Defaults apply only to a missing length: Int and Float get 10, Guid 36, String 50, and
        // DateTime stays null. Other types keep a null length.
        if (addFileInfoFieldDTO.getFieldLength() == null)
        {
            switch (addFileInfoFieldDTO.getFieldType())
            {
                case "Int":
                    addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_10);
                    break;
                case "Guid":
                    addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_36);
                    break;
                case "DateTime":
                    addFileInfoFieldDTO.setFieldLength(null);
                    break;
                case "Float":
                    addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_10);
                    break;
                case "String":
                    addFileInfoFieldDTO.setFieldLength(FIELD_LENGTH_50);
                    break;
            }
        }
        if (addFileInfoFieldDTO.getFieldScale() == null)
        {
            // A missing scale becomes 0.
            addFileInfoFieldDTO.setFieldScale(0);
        }
        if (addFileInfoFieldDTO.getFieldOrder() == null)
        {
            // A missing order becomes the current maximum plus one, or 1 for an empty table, and
            // stays at Integer.MAX_VALUE once reached, matching getNewFileInfoFieldOrder.
            Integer maxOrder = ((IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(),IResourceFileInfoFieldDao.class)).getFileInfoFieldOrderMax(addFileInfoFieldDTO.getFileTableId());
            if (maxOrder == null)
            {
                addFileInfoFieldDTO.setFieldOrder(1);
            } else
            {
                addFileInfoFieldDTO.setFieldOrder(maxOrder == Integer.MAX_VALUE ? Integer.MAX_VALUE : maxOrder + 1);
            }
        }
    }

    /**
     * 添加字段到物理表中
     *
     * @param dataStructProvider  数据库接口对象
     * @param fileTableName       文件信息表名
     * @param addFileInfoFieldDTO 添加的字段对象
     */
    private boolean addFileInfoDBField(DataStructProvider dataStructProvider, String fileTableName, AddFileInfoFieldDTO addFileInfoFieldDTO)
    {
        String dbColumnType = getDBColumnType(dataStructProvider.getDbType(), addFileInfoFieldDTO.getFieldType(),addFileInfoFieldDTO.getTokenId());
        try
        {
            return dataStructProvider.addColumn(fileTableName, addFileInfoFieldDTO.getFieldName(), dbColumnType, 0, 1, addFileInfoFieldDTO.getFieldLength(), addFileInfoFieldDTO.getFieldScale());
        } catch (Exception e)
        {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e),"在物理表中创建列失败！",getDefaultCode(), addFileInfoFieldDTO.getTokenId());
            return false;
        }
    }

    /**
     * 更新表字段（可以修改字段名）
     *
     * @param dataStructProvider 数据库接口对象
     * @param fileTableName      文件信息表名
     * @param oldFieldName       旧字段名
     * @param newFieldName       新字段名
     * @param fieldType          字段类型
     * @param fieldLength        字段长度
     * @param fieldScale         字段小数位
     * @param tokenId            令牌ID
     */
    private boolean updateFileInfoDBField(DataStructProvider dataStructProvider, String fileTableName, String oldFieldName, String newFieldName, String fieldType, Integer fieldLength, int fieldScale,String tokenId)
    {
        String dbColumnType =  getDBColumnType(dataStructProvider.getDbType(),fieldType,tokenId);
        return dataStructProvider.renameField(oldFieldName, newFieldName, dbColumnType, fieldLength, fieldScale, fileTableName);
    }

    /**
     * 根据数据库类型和元数据类型获取字段类型
     * @param dbType 数据库类型
     * @param dataType 数据类型
     * @param tokenId 令牌ID
     * @return 字段类型
     */
    private String getDBColumnType(String dbType,String dataType,String tokenId){
        MetadataTypeVO metadataTypeVO = (MetadataTypeVO) dataStandardClient.getMetadataTypeByDataTypeName(dataType,getDefaultCode(),tokenId).getObj();
        String dbColumnType = "";
        if(dbType.equalsIgnoreCase("mysql"))
        {
            dbColumnType = metadataTypeVO.getMysqlDbType();
        }
        else if(dbType.equalsIgnoreCase("sqlserver"))
        {
            dbColumnType = metadataTypeVO.getSqlDbType();
        }
        else if(dbType.equalsIgnoreCase("oracle"))
        {
            dbColumnType = metadataTypeVO.getOracleDbType();
        }
        else if(dbType.equalsIgnoreCase("postgresql"))
        {
            dbColumnType = metadataTypeVO.getPgsqlDbType();
        }
        else if(dbType.equalsIgnoreCase("dm"))
        {
            dbColumnType = metadataTypeVO.getDm8DbType();
        }
        else if(dbType.equalsIgnoreCase("kingbase"))
        {
            dbColumnType = metadataTypeVO.getKingBaseDbType();
        }
        return dbColumnType;
    }

    /**
     * Error logs carry the stack text and go to the "DC.Standard.log" queue with log type 0 and
     * the module code from the request headers.
     */
    private void logErrorInfo(String stackInfo,String msg,String platCode,String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log",logDTO);
    }

    /**
     * System-level logs go to the same queue, without stack text.
     */
    private void logSystemInfo(String msg,String platCode,String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log",logDTO);
    }

    /**
     * 同步文件表历史数据
     * @param dataStructProvider 数据源对象
     * @param tableId 文件表ID
     * @param tableName 文件表名称
     * @param platCode 平台编码
     * @param tokenId 令牌
     */
    private void syncHistoryTableForFileTable(DataStructProvider dataStructProvider, Long tableId, String tableName,String platCode,String tokenId)
    {
        // The history table is saved only when history is enabled for file tables on this
        // platform.
        if(historyTableManager.getEnableHistory(platCode, DCConst.TableType.FILETABLE))
        {
            this.historyTableManager.saveHistoryTableForFileTable(dataStructProvider,tableId,tableName,platCode,tokenId, DCConst.DataResourceCategory.RES);
        }
    }

    /**
     * 一键同步文件表字段到数据库物理表
     *
     * @param syncFileFieldToDbDTO 同步到数据库对象
     * @param tokenId              令牌ID
     */
    public ResultEntity<Object> syncFileFieldsToDB(SyncFileFieldToDbDTO syncFileFieldToDbDTO, String tokenId)
    {

        // Steps: load the table and the selected fields, add the system fields that need syncing,
        // validate names, load the data source and provider, require a primary key, then either
        // create the physical table or create and alter its columns. On success every selected
        // field is marked synced, the history table is saved, a success log is written and
        // metadata sync is published.
        ResFileInfoTablePO fileInfoTablePO = ((IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(),IResourceFileInfoTableDao.class)).selectFileInfoTable(syncFileFieldToDbDTO.getFileTableId());
        IResourceFileInfoFieldDao fileInfoFieldDao = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(),IResourceFileInfoFieldDao.class);
        // A table without a physical name cannot be synced.
        if (StringUtil.isEmpty(fileInfoTablePO.getFileTableName()))
        {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
        }
        List<ResFileInfoFieldPO> fileInfoFieldList = null;
        // When the delete model cannot be turned into SQL, no fields are read, and the no-fields
        // error below is returned.
        ResultEntity<String> result = ListDeleteUtil.getListDeleteWhere(syncFileFieldToDbDTO.getFilterModel(),dbType);
        if (result.getCode() == 0)
        {
            String whereSql = result.getObj();
            if(!StringUtil.isEmpty(whereSql) && syncFileFieldToDbDTO.getFilterModel()!=null)
            {
                whereSql = " and "+ result.getObj();
            }
            fileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(syncFileFieldToDbDTO.getFileTableId(),whereSql);
        }
        if (CollectionUtils.isEmpty(fileInfoFieldList))
        {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_NULL_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_NULL_FAILED.getMessage(), false);
        }
        // All fields of the table, looked up by the first selected field's table id, feed the
        // system-field and duplicate checks.
        List<ResFileInfoFieldPO> allFileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileInfoFieldList.get(0).getFileTableId());
        // 检查隐藏字段状态
        checkHideFieldsStatus(fileInfoFieldList,allFileInfoFieldList);
        // Duplicate names in the selection, or a name already held by another synced field, stop
        // the sync before the database is touched.
        ResultEntity validateResult = handleValidate(fileInfoFieldList,allFileInfoFieldList);
        if (validateResult.getCode() != 0)
        {
            return validateResult;
        }
        // 获取数据源配置信息
        ResultEntity dataSourceResult = getDataSourcePO(getDefaultCode(), fileInfoTablePO.getDataSourceId(),tokenId);
        // A table with no data source id, or with a missing data source, cannot be synced.
        if (dataSourceResult.getCode() != 0)
        {
            return dataSourceResult;
        }
        DataSourceDTO dataSourceDTO = (DataSourceDTO) dataSourceResult.getObj();
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0))
        {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        try
        {
            String dataBaseType = dataSourceDTO.getType();
            // Counts primary key fields, other than the id system field, across the whole table;
            // zero keys stops the sync.
            ResultEntity validateColTypeRet = validateColType(allFileInfoFieldList,dataBaseType,getDefaultCode(),tokenId);
            if (!validateColTypeRet.getCode().equals(0))
            {
                return validateColTypeRet;
            }
            if (((Integer) validateColTypeRet.getObj()) == 0)
            {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_TABLE_NO_PK_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_TABLE_NO_PK_FAILED.getMessage());
            }
            // 判断物理表是否已存在
            Boolean tableIsExists = dataStructProvider.isExistsTable(fileInfoTablePO.getFileTableName());
            StringBuilder sbMsg = new StringBuilder();
            // Read before any table is created. For a new table it is empty, so setDBFieldDesc
            // falls back to each field's default column type.
            TableStructInfoDTO tableStructInfoDTO = getTableStructInfo(dataStructProvider, fileInfoTablePO, dataSourceDTO);
            // 表不存在，新建业务表
            if (!tableIsExists)
            {
                // The table is created from the selected fields plus any added system fields.
                ResultEntity createTableCheck = createTable(dataStructProvider, fileInfoTablePO, tokenId, fileInfoFieldList,dataBaseType,tableIsExists);
                if (!createTableCheck.getCode().equals(0))
                {
                    return createTableCheck;
                }
                // A failed column description after creation fails the sync; the new table is left
                // in place.
                if (!setDBFieldDesc(tableStructInfoDTO, fileInfoFieldList, dataStructProvider, fileInfoTablePO.getFileTableName(),getDefaultCode(), tokenId))
                {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getMessage(), false);
                }
            } else
            {
                //更新物理表字段信息
                Map<String, Object> updateInfoItemToDBRet = updateFileFieldToDB(fileInfoFieldList, tableStructInfoDTO, dataStructProvider, fileInfoTablePO, dataSourceDTO, getDefaultCode(), tokenId);
                // Failures of single fields are gathered into one message instead of stopping the
                // loop.
                sbMsg.append((StringBuilder) updateInfoItemToDBRet.get("sbMsg"));
            }
            if (sbMsg.length() > 0)
            {
                // Any field failure becomes an exception, so the catch below reports the whole
                // sync as failed and no status is marked synced. Columns already changed stay
                // changed.
                throw new Exception(sbMsg.toString());
            }
            //更新同步状态至资源目录中文件信息表字段
            for (ResFileInfoFieldPO item : fileInfoFieldList)
            {
                ResFileInfoFieldPO updateFileInfoFieldPO = new ResFileInfoFieldPO();
                updateFileInfoFieldPO.setFieldId(item.getFieldId());
                updateFileInfoFieldPO.setFieldStatus(DCConst.TRUE);
                fileInfoFieldDao.updateFileInfoFieldSelective(updateFileInfoFieldPO);
                // Also set in memory, because the metadata sync at the end sends only fields whose
                // status is TRUE.
                item.setFieldStatus(DCConst.TRUE);
            }
            // 同步创建表对应的历史数据表-文件表
            this.historyTableManager.saveHistoryTableForFileTable(dataStructProvider,fileInfoTablePO.getFileTableId(),fileInfoTablePO.getFileTableName(),getDefaultCode(),tokenId, DCConst.DataResourceCategory.RES);
        } catch (Exception ex)
        {
            // Any exception, including the gathered field failures, is logged and reported as a
            // single sync failure.
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex),"同步文件表字段到数据库方法异常",getDefaultCode(), tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_TO_DB_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_TO_DB_FAILED.getMessage(), false);
        }
        /*
         * 同步数据库成功之后，成功返回消息中记录返回成功的结果
         * */
        syncFileFieldSuccessMsg(fileInfoFieldList, fileInfoTablePO, getDefaultCode(),tokenId);
        //发送资源目录中文件信息表字段到数据库
        this.sendSyncInformationToDBMsg(fileInfoFieldList,tokenId);
        return ResultEntity.successMessage(true);
    }


    /**
     * 检查隐藏字段状态
     *
     * @param fileInfoFieldList    文件字段集合
     * @param allFileInfoFieldList 所有文件字段集合
     */
    private void checkHideFieldsStatus(List<ResFileInfoFieldPO> fileInfoFieldList, List<ResFileInfoFieldPO> allFileInfoFieldList) {
        // Before the sync, the hashcode field is forced to length 500 and marked unsynced, both in
        // memory and in its stored record. System fields are then added to the selection when they
        // are unsynced, or when they are the start, last-modify or access time field even if
        // synced.
        String hashCode = SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.HASHCODE);
        for (ResFileInfoFieldPO item : allFileInfoFieldList) {
            //hashcode字段长度不为500时修改为500
            if (hashCode.equalsIgnoreCase(item.getFieldName()) && !Objects.equals(item.getFieldLength(), FIELD_LENGTH_500)) {
                item.setFieldLength(FIELD_LENGTH_500);
                item.setFieldStatus(DCConst.FALSE);
                ResFileInfoFieldPO update = new ResFileInfoFieldPO();
                update.setFieldId(item.getFieldId());
                update.setFieldLength(FIELD_LENGTH_500);
                update.setFieldStatus(DCConst.FALSE);
                ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).updateFileInfoFieldSelective(update);
            }
            // 已启用的字段跳过，但开始时间、修改时间、访问时间字段除外
            if (DCConst.TRUE.equals(item.getFieldStatus()) &&
                    !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME).equalsIgnoreCase(item.getFieldName())
                    && !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(item.getFieldName())
                    && !SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE).equalsIgnoreCase(item.getFieldName())
            ) {
                // Synced fields other than the three time fields need no change and are skipped.
                continue;
            }
            if (!SysFieldHelper.fileSysFieldContains(item.getFieldName())) {
                // Non-system fields are never added; only the ones the user selected are synced.
                continue;
            }
            // 系统文件字段不在集合中时补入
            if (fileInfoFieldList.stream().allMatch(f -> !f.getFieldName().equals(item.getFieldName()))) {
                // Added only when no selected field has exactly the same name. A selection of
                // "age" thus gets unsynced system fields appended, and the table is created with
                // them.
                fileInfoFieldList.add(item);
            }
        }
    }

    /**
     * 处理验证
     *
     * @param fileInfoFieldList    文件字段
     * @param allFileInfoFieldList 所有文件字段
     * @return {@link ResultEntity}
     */
    private ResultEntity handleValidate(List<ResFileInfoFieldPO> fileInfoFieldList, List<ResFileInfoFieldPO> allFileInfoFieldList) {
        // First rejects exact-name duplicates within the selection, then rejects a selected field
        // whose name, ignoring case, already belongs to a different synced field. For a synced
        // "Age" and a selected "age" with another id, the second check fails.
        Set<String> fieldNames = new HashSet<>();
        for (ResFileInfoFieldPO item : fileInfoFieldList) {
            if (fieldNames.contains(item.getFieldName())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_FILE_FIELD_EXIST_ARE_MULTIPLE.getCode(),
                        String.format(StatusCodeEnum.DATA_RESOURCE_DATA_FILE_FIELD_EXIST_ARE_MULTIPLE.getMessage(),
                                item.getFieldName()));
            }
            fieldNames.add(item.getFieldName());
        }
        for (ResFileInfoFieldPO item : fileInfoFieldList) {
            ResFileInfoFieldPO checkFileInfoField = allFileInfoFieldList.stream()
                    .filter(af -> !af.getFieldId().equals(item.getFieldId()) &&
                            af.getFieldStatus().equals(DCConst.TRUE) &&
                            af.getFieldName().equalsIgnoreCase(item.getFieldName())).findFirst().orElse(null);
            if (checkFileInfoField != null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_FIELD_SYNCHRONIZED.getCode(),
                        String.format(StatusCodeEnum.DATA_RESOURCE_FILE_FIELD_SYNCHRONIZED.getMessage(), item.getFieldName()));
            }
        }

        return ResultEntity.successMessage(null);
    }


    /**
     * 获取数据源po
     *
     * @param platCode     平台cod
     * @param dataSourceId 数据来源id
     * @param tokenId      令牌id
     * @return {@link DataSourceDTO}
     */
    private ResultEntity<DataSourceDTO> getDataSourcePO(String platCode, Long dataSourceId, String tokenId) {
        // A null id or a missing data source gives the sync-specific error. Otherwise the VO is
        // copied into a DTO by matching property names.
        DataSourceVO dataSourceVO = null;
        if (dataSourceId != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, platCode, tokenId).getObj();
        }
        if (dataSourceVO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getMessage());
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        return ResultEntity.successMessage(dataSourceDTO);
    }

    /**
     * 获取TableStructInfoDTO表结构信息
     *
     * @param dataStructProvider 数据结构提供者
     * @param fileInfoTable     资源信息表
     * @param dataSourceDTO    数据源
     * @return {@link TableStructInfoDTO}
     */
    private TableStructInfoDTO getTableStructInfo(DataStructProvider dataStructProvider, ResFileInfoTablePO fileInfoTable, DataSourceDTO dataSourceDTO) {
        // Type and nullability maps are keyed by lower-cased column name, while fieldList keeps
        // the database's spelling; primary key columns are collected separately. A missing or
        // empty structure gives empty collections.
        TableStructInfoDTO tableStructInfoDTO = new TableStructInfoDTO();
        Map<String, String> tableStruct = new HashMap<>();
        Map<String, Integer> tableIsNull = new HashMap<>();
        List<String> fieldList = new ArrayList<>();
        List<String> pkFields = new ArrayList<>();
        List<DBColumnDTO> tableStructDt
        = dataStructProvider.getEntityDbTableStruct(fileInfoTable.getFileTableName(), null);
        if (tableStructDt != null && tableStructDt.size() > 0) {
            tableStructDt.stream().forEach(item -> {
                tableStruct.put(item.getColumnName().toLowerCase(), item.getDataType());
                tableIsNull.put(item.getColumnName().toLowerCase(), item.getIsNullAble());
                fieldList.add(item.getColumnName());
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
     * 创建表
     *
     * @param dataStructProvider 数据结构提供者
     * @param fileInfoTable     数据文件信息表
     * @param tokenId           令牌id
     * @param tableIsExists     表存在
     * @return {@link ResultEntity}
     */
    private ResultEntity createTable(DataStructProvider dataStructProvider, ResFileInfoTablePO fileInfoTable,
                                     String tokenId, List<ResFileInfoFieldPO> fileInfoFieldList, String dataBaseType, Boolean tableIsExists) {
        // The history table name is checked before the real table is created, so a name conflict
        // leaves no half-made table.
        ResultEntity<Boolean> checkResult = historyTableManager.checkHistoryTableName(dataStructProvider,
                fileInfoTable.getFileTableName(),
                getDefaultCode(),DCConst.TableType.FILETABLE);
        if (checkResult.getCode() != 0) {
            return checkResult;
        }

        ResultEntity<Boolean> createTableForSysToDbRet = createTableForSysToDb(fileInfoFieldList,
                getDefaultCode(), dataBaseType, dataStructProvider, fileInfoTable, tokenId);
        if (!createTableForSysToDbRet.getCode().equals(0)) {
            return createTableForSysToDbRet;
        }
        // The creation flag replaces the parameter value locally; false becomes the create-failed
        // error.
        tableIsExists = createTableForSysToDbRet.getObj();
        if (!tableIsExists) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getMessage(), false);
        }
        return ResultEntity.successMessage(null);
    }


    /**
     * 创建表系统到数据库
     *
     * @param fileInfoFieldCol 文件信息字段col
     * @param platCode         平台cod
     * @param dataBaseType     数据基库类型
     * @param dataStructProvider    数据结构提供者
     * @param entity           文件信息表
     * @return {@link Boolean}
     */
    private ResultEntity<Boolean> createTableForSysToDb(List<ResFileInfoFieldPO> fileInfoFieldCol, String platCode,
                                                        String dataBaseType, DataStructProvider dataStructProvider,
                                                        ResFileInfoTablePO entity, String tokenId) {
        // Builds one column per field, passing TRUE as the primary key flag only for the id system
        // field. Fields flagged as keys are checked against the database type and counted, unless
        // the name exactly equals the DBID base field.
        int noPKCount = 0;
        int longTypeColumnCount = 0;
        TableParamDTO table = new TableParamDTO();
        List<ColumnParamDTO> columns = new ArrayList<>();
        ResFileInfoFieldPO fieldItem;
        for (int i = 0; i < fileInfoFieldCol.size(); i++) {
            fieldItem = fileInfoFieldCol.get(i);
            columns.add(createColumnParamDTO(fieldItem, dataBaseType, platCode, tokenId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fieldItem.getFieldName())
                            ? DCConst.TRUE
                            : DCConst.FALSE, fieldItem.getIsRequired()));
            if (Objects.equals(DCConst.TRUE, fieldItem.getIsPrimaryKey())) {
                if ("sqlserver".equalsIgnoreCase(dataBaseType)) {
                    // On sqlserver a key with a negative length is refused, and the message shows
                    // the type with "(max)".
                    if (fieldItem.getFieldLength() != null && fieldItem.getFieldLength() < 0) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                        fieldItem.getFieldName(), fieldItem.getFieldType() + "(max)"));
                    }
                } else if ("oracle".equalsIgnoreCase(dataBaseType)) {
                    // On oracle a key of length 2000 or more is refused, and so is a key of type
                    // Long.
                    if (fieldItem.getFieldLength() != null && fieldItem.getFieldLength() >= 2000) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                        fieldItem.getFieldName(), fieldItem.getFieldType() + "(2000)"));
                    }
                    if ("Long".equalsIgnoreCase(fieldItem.getFieldType())) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_PK_FIELD_CANNOT_LONG_FAILED.getCode(),
                                String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                        fieldItem.getFieldName(), "long"));
                    }
                }
                if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equals(fieldItem.getFieldName())) {
                    noPKCount++;
                }
            }
            // On oracle at most one Long column is allowed in the table; two or more give an error
            // before creation.
            if ("oracle".equalsIgnoreCase(dataBaseType) && "Long".equalsIgnoreCase(fieldItem.getFieldType())) {
                longTypeColumnCount++;
            }
        }
        if (longTypeColumnCount > 1) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getMessage());
        }
        // At least one flagged key other than DBID is required.
        if (noPKCount == 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getMessage());
        }
        table.setTableName(entity.getFileTableName());
        table.setColumns(columns);
        // The schema comes from the provider's current data source, and the result of createTable
        // is returned as the success flag.
        table.setSchemaName(dataStructProvider.currentDataSource.getDbSchema());
        return ResultEntity.successMessage(dataStructProvider.createTable(table));
    }


    /**
     * 设置字段描述
     *
     * @param tableStructInfoDTO 表结构信息
     * @param fileInfoFieldPOList 实体类字段po名单
     * @param dataStructProvider 数据结构提供者
     * @param tableName          表名
     * @param platCode           平台cod
     * @param tokenId            令牌id
     * @return {@link Boolean}
     */
    public Boolean setDBFieldDesc(TableStructInfoDTO tableStructInfoDTO,
                                  List<ResFileInfoFieldPO> fileInfoFieldPOList,
                                  DataStructProvider dataStructProvider, String tableName, String platCode, String tokenId) {
        // Every field gets a description and type even after an earlier one failed. A false from
        // the provider or an exception makes the whole result false.
        Boolean result = true;
        try {
            Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
            String columnType;
            for (ResFileInfoFieldPO item : fileInfoFieldPOList) {
                columnType = getColumnType(tableStruct, item, dataStructProvider.getDbType(), platCode, tokenId);
                // In GUID mode the DBID system field gets a 36-character text type for the
                // database, replacing the mapped type; in other modes the mapped type stays.
                if (item.getFieldName().equalsIgnoreCase(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID))) {
                    boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
                    if (isGuid) {
                        if (dataStructProvider.getDbType().equals("postgresql")) {
                            columnType = "character varying(36)";
                        } else if (dataStructProvider.getDbType().equals("kingbase")) {
                            columnType = "character(36)";
                        } else if (dataStructProvider.getDbType().equals("dm")) {
                            columnType = "varchar(36)";
                        } else if (dataStructProvider.getDbType().equals("sqlserver")) {
                            columnType = "nvarchar(36)";
                        } else {
                            columnType = "char(36)";
                        }
                    }
                }
                if (!dataStructProvider.setColumnDescription(item.getFieldName(), item.getFieldType(),
                        item.getFieldLength(), item.getFieldScale(), item.getDescription(),
                        dataStructProvider.currentDataSource.getDbSchema(), tableName, columnType, item.getIsPrimaryKey(),
                        item.getIsRequired())) {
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
     * 创建columnParam对象
     */
    public ColumnParamDTO createColumnParamDTO(ResFileInfoFieldPO fileInfoFieldPO, String dbType, String platCode, String tokenId,
                                               Integer isPrimaryKey, Integer isRequired) {
        // isRequired FALSE makes the column nullable; TRUE or null makes it not null.
        ColumnParamDTO newColumn = new ColumnParamDTO();
        newColumn.setColumnName(fileInfoFieldPO.getFieldName());
        newColumn.setColumnScale(fileInfoFieldPO.getFieldScale());
        newColumn.setColumnLength(fileInfoFieldPO.getFieldLength());
        
        if (DCConst.FALSE.equals(isRequired)) {
            newColumn.setIsNull(DCConst.TRUE);
        } else {
            newColumn.setIsNull(DCConst.FALSE);
        }
        // The metadata type of the field type holds a type name per database. The column gets the
        // whole VO, and the provider picks the type for its own database.
        MetadataTypeVO metadataTypeVO
        = dataStandardClient.getMetadataTypeByDataTypeName(fileInfoFieldPO.getFieldType(), platCode, tokenId).getObj();
        // The DBID base field gets the primary key type of the current database: 36-character text
        // in GUID mode, bigint otherwise.
        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)
                .equalsIgnoreCase(fileInfoFieldPO.getFieldName())) {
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
        }
        // The three time fields get "datetime" with length 3 on "mysql" and "datetime2" with
        // length 3 on "sqlserver". These two comparisons are case-sensitive, and other databases
        // keep the mapped type.
        if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME).equalsIgnoreCase(newColumn.getColumnName())
                || SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(newColumn.getColumnName())
                || SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE).equalsIgnoreCase(newColumn.getColumnName())) {
            if ("mysql".equals(dbType)) {
                metadataTypeVO.setMysqlDbType("datetime");
                newColumn.setColumnLength(3);
            } else if ("sqlserver".equals(dbType)) {
                metadataTypeVO.setSqlDbType("datetime2");
                newColumn.setColumnLength(3);
            }
        }
        newColumn.setColumnType(metadataTypeVO);
        // Only the id system field becomes the table's key column. Any other field flagged as a
        // key is made not null but is not a key column.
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
     * The incoming columnType is replaced in every branch. GUID mode gives character varying(36),
     * character(36), varchar(36), nvarchar(36) or char(36), depending on the database; any other
     * mode gives bigint.
     */
    private String getPrimaryKeyType(String dbType, String columnType) {
        boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
        if (dbType.equals("postgresql")) {
            if (isGuid) {
                columnType = "character varying(36)";
            } else {
                columnType = "bigint";
            }
        } else if (dbType.equals("kingbase")) {
            if (isGuid) {
                columnType = "character(36)";
            } else {
                columnType = "bigint";
            }
        } else if (dbType.equals("dm")) {
            if (isGuid) {
                columnType = "varchar(36)";
            } else {
                columnType = "bigint";
            }
        } else if (dbType.equals("sqlserver")) {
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

    /**
     * Keeps the column's current type when it is one the field type allows on this database, and
     * otherwise uses the field type's default column type. A column now "text", whose field type
     * maps to [varchar, text], keeps "text"; a new column has no entry and gets the default.
     */
    private String getColumnType(Map<String, String> tableStruct, ResFileInfoFieldPO fileInfoField, String dbType, String platCode, String tokenId) {
        List<String> typeMapping =
        ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).
                        getDBColumnTypeMapping(dbType, fileInfoField.getFieldType(), platCode, tokenId);
        if (typeMapping != null && typeMapping.contains(tableStruct.get(fileInfoField.getFieldName().toLowerCase()))){
            return tableStruct.get(fileInfoField.getFieldName().toLowerCase());
        }
        return ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).
                        getDBColumnType(dbType, fileInfoField.getFieldType(), platCode, tokenId);
    }

    /**
     * Counts fields flagged as primary key, leaving out the id system field, and returns the count
     * as a success.
     */
    private ResultEntity validateColType(List<ResFileInfoFieldPO> fileInfoFieldPOList, String dataBaseType, String platCode, String tokenId) {
        int noPKCount = 0;
        
        for (ResFileInfoFieldPO fileInfoField : fileInfoFieldPOList) {
            if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)
                    .equalsIgnoreCase(fileInfoField.getFieldName())) {
                if (Objects.equals(fileInfoField.getIsPrimaryKey(), DCConst.TRUE)) {
                    noPKCount++;
                }
            }
        }
        return ResultEntity.successMessage(noPKCount);
    }

   /**
    * Returns the table's column list, extended with any created columns, under "fieldList", and
    * the gathered failure text under "sbMsg".
    */
   private Map<String, Object> updateFileFieldToDB(List<ResFileInfoFieldPO> fileInfoFieldPOList, TableStructInfoDTO tableStructInfoDTO, DataStructProvider dataStructProvider, ResFileInfoTablePO fileInfoTable, DataSourceDTO dataSourceDTO, String platCode, String tokenId){
      Map<String, Object> result = new HashMap<>();
      StringBuilder sbMsg = new StringBuilder();
      List<String> fieldList = tableStructInfoDTO.getFieldList();
      Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
      List<String> errorFields = new ArrayList<>();
      for (ResFileInfoFieldPO item : fileInfoFieldPOList) {
         try {
            String dataItemName = item.getFieldName();
            // A column missing from the physical table, matched by lower-cased name, is created
            // with the default type. It is nullable unless isRequired equals 1.
            if(!tableStructInfoDTO.getTableStruct().containsKey(dataItemName.toLowerCase())//不存在字段
            ){
               String columnType = ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class).getDBColumnType(dataSourceDTO.getType(), item.getFieldType(), platCode, tokenId);
               //创建字段
               Boolean isAdd = dataStructProvider.createColumn(fileInfoTable.getFileTableName(), dataItemName, columnType, item.getFieldLength(), item.getFieldScale(), item.getIsRequired() == 1);
               if (isAdd) {
                  fieldList.add(dataItemName);
               } else {
                  throw new Exception("创建列sql执行异常");
               }
            } else if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(dataItemName) &&
                    !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).equalsIgnoreCase(dataItemName)) {//存在字段,id 是主键字段,isdelete是系统字段
               // Existing columns other than the id system field and the is-delete base field are
               // altered to the field's type, length, scale and nullability.
               String dataType = getColumnType(tableStruct, item, dataSourceDTO.getType(), platCode, tokenId);
               MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
               metadataFieldVO.setDataItemName(item.getFieldName());
               metadataFieldVO.setIsPrimaryKey(item.getIsPrimaryKey());

               // 修改列，sqlserver 和 dm 使用 schema 而非库名
               String schemaName = dataStructProvider.currentDataSource.getDbName();

               // sqlserver and dm are addressed by schema, other databases by database name.
               if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("sqlserver") || dataStructProvider.currentDataSource.getType().equalsIgnoreCase("dm")) {
                  schemaName = dataStructProvider.currentDataSource.getDbSchema(); // 根据数据库类型获取到对应的dbschema
               }

               // Null length and scale are sent as 0. The nullability argument is 0 for required
               // fields and 1 otherwise.
               Boolean isAlter = dataStructProvider.alterColumn(schemaName,fileInfoTable.getFileTableName(), (item.getFieldLength() == null ? 0 : item.getFieldLength()), (item.getFieldScale() == null ? 0 : item.getFieldScale()), dataType, (item.getIsRequired() == 1 ? 0 : 1), metadataFieldVO);

               if (!isAlter) {
                  throw new Exception("修改列sql执行异常");
               }
            }
            // The id system field is set as the table's key, whether its column was just created
            // or already existed.
            if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(item.getFieldName())){//是主键
                  dataStructProvider.setTablePK(fileInfoTable.getFileTableName(), item.getFieldName());
            }
            // The description is set for each field right after its column change.
            if (!setDBFieldDesc(tableStructInfoDTO, Arrays.asList(item), dataStructProvider, fileInfoTable.getFileTableName(), platCode, tokenId)) {// 设置列备注失败
               throw new Exception("修改列sql备注执行异常");
            }
         } catch (Exception ex) {
            // A failure is logged with its reason, and the loop goes on with the next field.
            errorFields.add(item.getFieldName());
            String msg = "同步字段【" + item.getFieldName() +"】到数据库失败" + (StringUtils.hasText(ex.getMessage()) ? "，原因：" + ex.getMessage() : "同步到数据库失败");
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

   /**
    * 修改列
    * @param isNullType 0不能为空 1允许为空
    */
   public boolean alterColumn(ResFileInfoFieldPO fileInfoField, String dataType, int isNullType, DataStructProvider dataStructProvider, ResFileInfoTablePO fileInfoTable) throws Exception {
      // Null length and scale become 0. isNullType 0 asks for a not-null column, and the id system
      // field is flagged to the provider.
      int dataLength = fileInfoField.getFieldLength() != null ? fileInfoField.getFieldLength(): 0;
      int dataScale = fileInfoField.getFieldScale() != null ? fileInfoField.getFieldScale(): 0;
      return dataStructProvider.alterColumn(fileInfoTable.getFileTableName(), dataLength, dataScale, dataType, isNullType == 0, fileInfoField.getFieldName(), SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fileInfoField.getFieldName()));
   }

   private void syncFileFieldSuccessMsg(List<ResFileInfoFieldPO> fileInfoFieldPOList, ResFileInfoTablePO entity, String platCode, String tokenId) {
      List<String> infoItemNames = new ArrayList<>();
      for (ResFileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
         infoItemNames.add(fileInfoFieldPO.getFieldName());
      }
      // Names are joined with "、" for the success log.
      String joinedNames = org.apache.commons.lang3.StringUtils.join(infoItemNames, "、");
      logSystemInfo("同步文件表【" + entity.getFileTableName() + "】中的字段【" + joinedNames + "】到数据库成功", platCode, tokenId);
   }

   public ResultEntity<Boolean> fromDbSyncFileField(FromDbSyncFileFieldDTO fromDbSyncDTO, String platCode, String tokenId) {
      // The data source comes from the request, not from the table. Steps: read the columns,
      // create missing system columns, read again, turn columns into field records, require a
      // primary key, then create or update records and publish metadata sync. The history table is
      // saved at the end.
      Long userId = fromDbSyncDTO.getUserId();
      Long organizationId = fromDbSyncDTO.getOrganizationId();
      ResultEntity getDataSourcePORet = getDataSourcePO(platCode, fromDbSyncDTO.getDataSourceId(), tokenId);
      if (!getDataSourcePORet.getCode().equals(0)) {
         return getDataSourcePORet;
      }
      DataSourceDTO dataSourceDTO = (DataSourceDTO) getDataSourcePORet.getObj();

      List<DBColumnDTO> dt = null;
      String entityName = "";
      // 1,从文件系统表中查询出一级信息

      ResFileInfoTablePO fileInfoTable = (ServiceUtil.getResFileInfoTableDao(this.getDefaultCode(), IResourceFileInfoTableDao.class)).getFileTableById(fromDbSyncDTO.getFileTableId());
      // A missing table ends the sync with an error before any provider is built.
      if (fileInfoTable == null) {
         return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
      }

      // 2.1 先查出一级中下的二级字段
      List<ResFileInfoFieldPO> fileInfoFieldList = (ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class)).selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId());
      ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
      if (!getDataBaseProviderRet.getCode().equals(0)) {
         return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
      }

      DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
      entityName = fileInfoTable.getFileTableName();

      // 读取数据库表的列结构
      Map<String, Object> syncRet = getDBColumnListBySync(platCode, fileInfoTable, dataStructProvider, tokenId, fileInfoFieldList);
      dt = (List<DBColumnDTO>) syncRet.get("dt");

      // System fields without a column are created in the physical table first, so the second read
      // includes them.
      handleMissingSysField(fileInfoTable.getFileTableId(), dt, tokenId, dataStructProvider, fileInfoTable.getFileTableName());

      // 2.6 再次查库的时候，上一步补充字段已经将库中的字段进行补全了
      dt = (List<DBColumnDTO>) getDBColumnListBySync(platCode, fileInfoTable, dataStructProvider, tokenId, fileInfoFieldList).get("dt");

      Map<String, Object> getColumnsRet = getColumnsByDBColumns(dt, userId, organizationId);
      // Counts primary key columns; a table without one is not synced back.
      int noPKCount = (int) getColumnsRet.get("noPKCount");
      List<ResFileInfoFieldPO> dtColumns = (List<ResFileInfoFieldPO>) getColumnsRet.get("dtColumns");
      Map<String, Integer> columnPkMap = (Map<String, Integer>) getColumnsRet.get("columnPkMap");
      // 2.8 如果数据库表没有主键，则不同步.
      if (noPKCount == 0) {
         return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_PRIMARY_KEY_NO_SYNC.getCode(),
                 "【" + fileInfoTable.getFileTableName() + "】表中没有主键,不能同步.");
      }
      // Records are matched to columns by name: new columns become new records, and matched ones
      // are updated.
      handFileFieldBySync(dtColumns, fileInfoFieldList, dataSourceDTO, fileInfoTable, platCode, tokenId, columnPkMap);
      // The log is written only when the table has columns.
      if (dt != null && !dt.isEmpty()) {
         logSystemInfo("从数据库同步 文件表【" + entityName + "】从数据库同步", platCode, tokenId);
      }

      // 保存文件表的历史表
       historyTableManager.saveHistoryTableForFileTable(dataStructProvider, fileInfoTable.getFileTableId(),
                       fileInfoTable.getFileTableName(), getDefaultCode(), tokenId, DCConst.DataResourceCategory.RES);

      return ResultEntity.successMessage(true);
   }
   /**
    * Only fields flagged as system are considered, and a column counts as present when its name
    * matches ignoring case. Each missing one is created with its type's default column type.
    * Failures only go to the local error log, so the sync goes on.
    */
   private void handleMissingSysField(Long fileTableId, List<DBColumnDTO> dt, String tokenId, DataStructProvider dataStructProvider, String tableName) {

      List<ResFileInfoFieldPO>  fileInfoFieldList =  (ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class)).selectFileInfoFieldsByFileTableId(fileTableId);
      fileInfoFieldList = fileInfoFieldList.stream().filter(s ->  DCConst.TRUE.equals(s.getIsSystem())).collect(Collectors.toList());
      List<ResFileInfoFieldPO> missingFileInfoFieldList = new ArrayList<>();
      //过滤infoFieldList，列表中存在系统字段不存在于dt时，则添加到缺失列表中
      for (ResFileInfoFieldPO fileInfoField : fileInfoFieldList) {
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
      //在数据库表中补充缺失的字段
      for (ResFileInfoFieldPO fileInfoField : missingFileInfoFieldList) {
         try {
            String columnType = ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class).getDBColumnType(dataStructProvider.getDbType(), fileInfoField.getFieldType(), this.getDefaultCode(), tokenId);
            Boolean isAdd = dataStructProvider.createColumn(tableName, fileInfoField.getFieldName(), columnType, fileInfoField.getFieldLength(), fileInfoField.getFieldScale(), fileInfoField.getIsRequired() == 1);
            if (!isAdd) {
               LogHelper.error("文件信息表-同步到数据库，创建列失败表【" + tableName + "】字段【" + fileInfoField.getFieldName() + "】");
            }

         } catch (Exception e) {
            LogHelper.error("文件信息表-同步到数据库-内置字段失败：" + ExceptionUtil.getStackTraceMsg(e));
         }
      }
   }

   /**
    * For each column, the last stored field with the same name, ignoring case, is used, because
    * the search does not stop at the first match. The column's database type, length and scale are
    * mapped to a metadata type, then a record is created or updated. The ids of all touched fields
    * are published for metadata sync. Always returns null.
    */
   private String handFileFieldBySync(List<ResFileInfoFieldPO> dtColumns, List<ResFileInfoFieldPO> fileInfoFieldPOList, DataSourceDTO dataSourceDTO, ResFileInfoTablePO fileInfoTable, String platCode, String tokenId, Map<String, Integer> columnPkMap) {
      List<Long> sendFileFieldIdList = new ArrayList<>();
      // 2.2 遍历从实体表中查到的字段列，从中找出同名的字段，若有则更新，没有则添加
      if (!dtColumns.isEmpty()) {
         for (int x = 0; x < dtColumns.size(); x++) {
            ResFileInfoFieldPO dtColumn = dtColumns.get(x);
            ResFileInfoFieldPO curFileInfoField = null;
            if (!CollectionUtils.isEmpty(fileInfoFieldPOList)){
               for (ResFileInfoFieldPO item : fileInfoFieldPOList) {
                  if (item.getFieldName()!=null && item.getFieldName().equalsIgnoreCase(dtColumn.getFieldName())) {
                     curFileInfoField = item;
                  }
               }
            }
            /***********************获取数据类型对应的数据元***********************/
            MetadataTypeParamDTO metadataTypeParamDTO = new MetadataTypeParamDTO();
            metadataTypeParamDTO.setDbDataTypeName(dtColumn.getFieldType());
            metadataTypeParamDTO.setDbType(dataSourceDTO.getType());
            metadataTypeParamDTO.setLength(dtColumn.getFieldLength());
            metadataTypeParamDTO.setScale(dtColumn.getFieldScale());

            // Can be null when no metadata type fits; create and update then fall back to
            // "String".
            MetadataTypeVO metaDataType = (MetadataTypeVO) dataStandardClient.getMetadataTypeByDbDataTypeName(metadataTypeParamDTO , platCode, tokenId).getObj();

            if (curFileInfoField == null) {
               //创建字段
               createFileInfoFieldBySync(dtColumn, metaDataType,platCode, fileInfoTable, columnPkMap, sendFileFieldIdList);
            } else {
               //更新字段
               updateFileInfoFieldBySync(dtColumn, metaDataType, platCode,curFileInfoField, sendFileFieldIdList);
            }
         }
      }

      // 2.3 发送同步消息
      sendSyncInformationToDBMsg(sendFileFieldIdList, tokenId, fileInfoTable.getFileTableId());

      return null;

   }

   /**
    * Overwrites scale, length, description, type and isRequired from the column and marks the
    * field synced. A field that is not required also loses its primary key flag; the key flag is
    * never set from the column here.
    */
   private void updateFileInfoFieldBySync(ResFileInfoFieldPO dtColumn, MetadataTypeVO metaDataType, String platCode,ResFileInfoFieldPO curFileInfoField, List<Long> sendInfoItemIdList) {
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

      if (DCConst.FALSE.equals(curFileInfoField.getIsRequired())){
         curFileInfoField.setIsPrimaryKey(DCConst.FALSE);
      }
      (ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class)).updateFileInfoFieldSelective(curFileInfoField);
      sendInfoItemIdList.add(curFileInfoField.getFieldId());
   }

   /**
    * Copies the column's name, type, Chinese name, length, scale, description, isRequired and user
    * and org ids. It then sets a new id, the next order, the mapped type, the key flag from
    * columnPkMap by exact column name, and a synced status. No data item is bound.
    */
   private void createFileInfoFieldBySync(ResFileInfoFieldPO dtColumn, MetadataTypeVO metaDataType, String platCode, ResFileInfoTablePO fileInfoTable, Map<String, Integer> columnPkMap, List<Long> sendInfoItemIdList) {
      ResFileInfoFieldPO newFileInfoFieldPO = new ResFileInfoFieldPO();
      BeanUtils.copyProperties(dtColumn, newFileInfoFieldPO);
      newFileInfoFieldPO.setFieldId(WorkerId.getNextId(Long.class));
      newFileInfoFieldPO.setFileTableId(fileInfoTable.getFileTableId());
      Integer fileInfoFieldOrderMax = (ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class)).getFileInfoFieldOrderMax(fileInfoTable.getFileTableId());
      // The order is the table's current maximum plus one, or 1 for an empty table.
      newFileInfoFieldPO.setFieldOrder(fileInfoFieldOrderMax == null ? 1 : fileInfoFieldOrderMax + 1);

      newFileInfoFieldPO.setFieldType(metaDataType != null ? metaDataType.getDataTypeName() : "String");

      newFileInfoFieldPO.setIsPrimaryKey(columnPkMap.get(dtColumn.getFieldName()));

      // 时间
      newFileInfoFieldPO.setCreateTime(new Date());
      newFileInfoFieldPO.setUpdateTime(newFileInfoFieldPO.getCreateTime());
      // 非删除
      newFileInfoFieldPO.setIsDelete(DCConst.FALSE);
      newFileInfoFieldPO.setIsSystem(DCConst.FALSE);
      newFileInfoFieldPO.setFieldStatus(DCConst.TRUE);

      (ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class)).insertFileInfoField(newFileInfoFieldPO);

      sendInfoItemIdList.add(newFileInfoFieldPO.getFieldId());
   }

   // 从列表中移除状态为有效的字段
   private void removeNoNeedInfoItem(List<ResFileInfoFieldPO> fileInfoFieldList, String tokenId) {
      if (!CollectionUtils.isEmpty(fileInfoFieldList)) {
         for (int i = fileInfoFieldList.size() - 1; i >= 0; i--) {
            if (DCConst.TRUE.equals(fileInfoFieldList.get(i).getFieldStatus())) {
               fileInfoFieldList.remove(i);
            }
         }
      }
   }

   /**
    * 读取数据库表的列结构
    *
    * @return 键 dt 下为数据库表的列
    */
   private Map<String, Object> getDBColumnListBySync(String platCode, ResFileInfoTablePO fileInfoTable, DataStructProvider dataStructProvider, String tokenId, List<ResFileInfoFieldPO> fileInfoFieldList) {
      // Reads the physical table's columns and wraps them under the key "dt".
      Map<String, Object> result = new HashMap<>();
      List<DBColumnDTO> dt = dataStructProvider.getEntityDbTableStruct(fileInfoTable.getFileTableName(), null);

      result.put("dt", dt);
      return result;
   }

    /**
     * 将数据库列信息转换为文件表字段，同时记录各列的主键标识
     * @param dt
     * @param userId
     * @param organizationId
     */
    private Map<String, Object> getColumnsByDBColumns(List<DBColumnDTO> dt, Long userId, Long organizationId) {
        // Builds the field records, the map from column to key flag, and the key count from the
        // column list. A null or empty list gives empty results and a count of 0.
        Map<String, Object> result = new HashMap<>();
        Map<String, Integer> columnPkMap = new HashMap<>();
        int noPKCount = 0;
        List<ResFileInfoFieldPO> dtFields = new ArrayList<>();
        if (dt != null && !dt.isEmpty()){
            for (int i = 0; i < dt.size(); i++) {
                DBColumnDTO column = dt.get(i);
                //跳过以空白字符开头的列名
                if (!Character.isWhitespace(column.getColumnName().charAt(0))){
                    if (Objects.equals(DCConst.TRUE, column.getIsPrimaryKey())){
                        noPKCount++;
                    }
                    // The Chinese name is the column description, or the column name when the
                    // description is empty.
                    String dataItemCNName = StringUtil.isEmpty(column.getDescription()) ? column.getColumnName() : column.getDescription();
                    ResFileInfoFieldPO dtField = new ResFileInfoFieldPO();
                    dtField.setFieldName(column.getColumnName());
                    dtField.setFieldType(column.getDataType());
                    dtField.setFieldCnName(dataItemCNName);
                    dtField.setFieldScale(column.getScale());
                    dtField.setFieldLength(column.getDataLength());
                    dtField.setDescription(column.getDescription());
                    dtField.setUserIdRecord(userId);
                    dtField.setOrgIdRecord(organizationId);
                    // A nullable column gives a field that is not required; any other nullability
                    // value gives a required field.
                    if (DCConst.TRUE.equals(column.getIsNullAble())){
                        dtField.setIsRequired(DCConst.FALSE);
                    }else {
                        dtField.setIsRequired(DCConst.TRUE);
                    }
                    columnPkMap.put(column.getColumnName(), column.getIsPrimaryKey());
                    dtFields.add(dtField);
                }
            }
        }
        result.put("columnPkMap", columnPkMap);
        result.put("dtColumns", dtFields);
        result.put("noPKCount", noPKCount);
        return result;
    }

    @Override
    public ResultEntity<Boolean> updateFileInfoFieldRuleConfig(ChooseRuleConfigDTO chooseRuleConfigDTO,String tokenId) {
        // Checks the rules, saves the rule instances remotely, then writes the kept rule ids to
        // the field and logs what changed.
        IResourceFileInfoFieldDao resourceDao  = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        ResFileInfoFieldPO oldFiled = resourceDao.selectFileInfoField(chooseRuleConfigDTO.getFieldId());
        if(oldFiled == null){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(),StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getMessage());
        }

        // The platform code sent to the standard service is looked up from getDefaultCode().
        chooseRuleConfigDTO.setPlatCode(DCConst.PLAT_CODE_MAP.get(getDefaultCode()));

        /**
         * 获取新的最新的配置信息
         */

        //1.校验必传配置是否为空
        List<Long> newRuleIds = new ArrayList<>();
        List<String> newConfigNames = new ArrayList<>();
        // The chosen ids are resolved through a list-delete model that selects them by id, with
        // the request's filter, and ids not found are dropped. A rule that needs a config must
        // have a non-empty config under its id; if rule 7 needs one and the map lacks it, the
        // error names that rule.
        if (!CollectionUtils.isEmpty(chooseRuleConfigDTO.getRuleIds())){
            ListDeleteModelDTO listDeleteModelDTO = new ListDeleteModelDTO();
            listDeleteModelDTO.setSelectAll(false);
            listDeleteModelDTO.setSelectKeys(chooseRuleConfigDTO.getRuleIds());
            listDeleteModelDTO.setDeselectKeys(new ArrayList());
            listDeleteModelDTO.setDeleteField("id");
            listDeleteModelDTO.setFilterModel(chooseRuleConfigDTO.getFilterModel());
            ResultEntity<List<RuleConfigVO>> resultEntity = dataStandardClient.getRuleConfigsByListCondition(listDeleteModelDTO,getDefaultCode(),tokenId);
            if (resultEntity.getCode().intValue()!=0){
                return ResultEntity.errorMessage(resultEntity.getCode(),resultEntity.getMsg());
            }
            // When an id appears twice, the first config is kept.
            Map<Long,RuleConfigVO> configVOMap = resultEntity.getObj().stream().collect(Collectors.toMap(RuleConfigVO::getId, Function.identity(),(k1,k2)->k1));
            List<String> needConfigRules = new ArrayList<>();
            for (Long chooseRuleId : chooseRuleConfigDTO.getRuleIds()) {
                RuleConfigVO ruleConfigVO = configVOMap.get(chooseRuleId);
                if (null==ruleConfigVO){
                    continue;
                }
                // Kept ids follow the order of the request.
                newRuleIds.add(chooseRuleId);
                newConfigNames.add(ruleConfigVO.getName());
                if (ruleConfigVO.isNeedConfig()
                        && (chooseRuleConfigDTO.getRuleConfigs()==null || StringUtil.isEmpty(chooseRuleConfigDTO.getRuleConfigs().get(ruleConfigVO.getId())))){
                    needConfigRules.add(ruleConfigVO.getName());
                }
            }
            if (!needConfigRules.isEmpty()){
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_RULE_CONFIG_NO_INSTANCE.getCode(),
                        String.format(StatusCodeEnum.DATA_STANDARD_RULE_CONFIG_NO_INSTANCE.getMessage(),String.join("、",needConfigRules)));
            }
        }

        /**
         * 保存新的配置信息
         */
        ResultEntity<Boolean> resultEntity = dataStandardClient.saveRuleInstance(chooseRuleConfigDTO,getDefaultCode(),tokenId);

        /**
         * 如果数据保存成功，则维护文件表字段的信息
         */
        if (resultEntity!=null && resultEntity.getCode().intValue()==0){
            ResFileInfoFieldPO save = new ResFileInfoFieldPO();
            BeanUtils.copyProperties(chooseRuleConfigDTO,save);
            save.setFieldId(chooseRuleConfigDTO.getFieldId());
            save.setUpdateTime(new Date());
            // The field's rule list becomes the kept ids joined with commas: [3, 7] gives "3,7",
            // and an empty list gives "".
            save.setDataRule(Joiner.on(",").join(newRuleIds));
            //新旧规则均为空时无需更新
            boolean oldIsEmpty =StringUtils.isEmpty(oldFiled.getDataRule());
            boolean newIsEmpty =StringUtils.isEmpty(save.getDataRule());
            // No rules before and none now means there is nothing to store or log.
            if (oldIsEmpty&&newIsEmpty){
                return ResultEntity.successMessage(true);
            }
            resourceDao.updateFileInfoFieldSelective(save);
            IResourceFileInfoTableDao iResourceFileInfoTableDao = (IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
            ResFileInfoTablePO resFileInfoTablePO=iResourceFileInfoTableDao.selectFileInfoTable(oldFiled.getFileTableId());

            String startLog = "修改文件表字段 文件表【"+resFileInfoTablePO.getFileTableName()+"】中 字段【"+oldFiled.getFieldName()+"】";
            String logMsg;
            // The log states which case happened: rules set for the first time, all rules removed,
            // the same ids saved again, or a change from the old names to the new ones.
            if (oldIsEmpty){
                logMsg = startLog + "设置验证规则【" + Joiner.on("】、【").join(newConfigNames) + "】";
            }else if(newIsEmpty){
                logMsg = startLog + "取消所有验证规则";
            }else if(Objects.equals(oldFiled.getDataRule(),save.getDataRule())){
                logMsg = startLog + "重新保存规则实例";
            }else{
                List<String> oldConfigNames = getDataRulesByStr(oldFiled.getDataRule(),getDefaultCode(),tokenId);
                logMsg = startLog + "的验证规则由【"+Joiner.on("】、【").join(oldConfigNames)+"】"+"修改为【"+Joiner.on("】、【").join(newConfigNames)+"】";
            }
            logSystemInfo(logMsg,getDefaultCode(),tokenId);
            return ResultEntity.successMessage(true);
        }else{
            // A failed save is reported with the field lookup error code.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(),StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getMessage());
        }
    }

    @Override
    public ResultEntity<List<ResFileInfoFieldVO>> getFileInfoFieldIsSyncByFileTableId(Long fileTableId, String tokenId, String platCode) {
        // The "Apply" platform answers with a null list.
        if (Objects.equals(platCode,"Apply")){
            return ResultEntity.successMessage(null);
        }

        IResourceFileInfoFieldDao fileInfoFieldDao = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        List<ResFileInfoFieldPO> allFileInfoFieldList  = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileTableId,null);
        List<ResFileInfoFieldVO> list = new ArrayList<>();
        // System fields are left out by name; all other fields are returned whatever their status.
        allFileInfoFieldList = allFileInfoFieldList.stream().filter(item->!SysFieldHelper.fileSysFieldContains(item.getFieldName())).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(allFileInfoFieldList)){
            for (ResFileInfoFieldPO resFileInfoFieldPO:allFileInfoFieldList){
                ResFileInfoFieldVO fileInfoFieldVO = new ResFileInfoFieldVO();
                BeanUtils.copyProperties(resFileInfoFieldPO,fileInfoFieldVO);
                list.add(fileInfoFieldVO);
            }
        }
        return ResultEntity.successMessage(list);
    }


    @Override
    public ResultEntity<Boolean> bindTheDataItemFileInfoField(BindTheDataItemFileInfoFieldDTO bindTheDataItemFileInfoFieldDTO) {
        // Binds a field to a data item. It checks the name, copies values from the data item,
        // logs, moves instance counts from the old item to the new one, and writes the field last.
        String tokenId = bindTheDataItemFileInfoFieldDTO.getTokenId();
        IResourceFileInfoFieldDao fileInfoFieldDao  = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);

        MetadataEntityDataItemVO newMetadaEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(bindTheDataItemFileInfoFieldDTO.getDataItemId(),getDefaultCode(),tokenId).getObj();

        ResFileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(bindTheDataItemFileInfoFieldDTO.getFieldId());
        MetadataEntityDataItemVO oldMetadaEntityDataItemVO = null;
        if (fileInfoFieldPO.getDataItemId() != null){
            oldMetadaEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(fileInfoFieldPO.getDataItemId(),getDefaultCode(),tokenId).getObj();
        }
        // Only an unsynced field is checked, since only an unsynced field takes the data item's
        // name, and that name must not match a column already in the physical table.
        ResultEntity checkIsCanBindDataItem =  checkIsCanBindDataItemFileInfoField(newMetadaEntityDataItemVO,fileInfoFieldPO,bindTheDataItemFileInfoFieldDTO.getTokenId());

        if (checkIsCanBindDataItem.getCode().intValue() != 0){
            //直接返回异常/错误( return =不可以绑定)
            return checkIsCanBindDataItem;
        }

        // A synced field keeps its own values and only fills blanks from the data item. An
        // unsynced one takes the data item's name, type, length, scale, rules and range, and the
        // rule instances are copied.
        if( DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())){
            //若是已同步共享的，则走不覆盖逻辑
            this.bindSynchroFileInfoFieldHandle(fileInfoFieldPO,newMetadaEntityDataItemVO);
        }else {
            fileInfoFieldPO.setDataItemId(bindTheDataItemFileInfoFieldDTO.getDataItemId());
            publicPropertyUpdateInfoItem(newMetadaEntityDataItemVO,fileInfoFieldPO);
            fileInfoFieldPO.setIsReference(DCConst.TRUE);
            //复制规则实例
            copyDataItemDataRuleInstance(newMetadaEntityDataItemVO.getDataRule(),fileInfoFieldPO.getFieldId(),newMetadaEntityDataItemVO.getDataItemId(),tokenId );
        }

        IResourceFileInfoTableDao iResourceFileInfoTableDao = (IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        ResFileInfoTablePO resFileInfoTablePO=iResourceFileInfoTableDao.selectFileInfoTable(fileInfoFieldPO.getFileTableId());

        if(newMetadaEntityDataItemVO != null && fileInfoFieldPO != null){
            String dataItemName = newMetadaEntityDataItemVO.getDataItemCnName()==null? newMetadaEntityDataItemVO.getDataItemName() : newMetadaEntityDataItemVO.getDataItemCnName();
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("修改字段 ").append("修改文件表【").append(resFileInfoTablePO.getFileTableName()).append("】中字段【").append(fileInfoFieldPO.getFieldName());
            logMsg.append("】选择数据元【").append(dataItemName).append("】");
            logSystemInfo(logMsg.toString(),getDefaultCode(),tokenId);
        }

        //如果oldMetadaEntityDataItem不为空，说明之前已经绑定过数据元，此时需要判断其类型，如果是本地创建则要删除。如果为同源，则要减一个实例数
        if (oldMetadaEntityDataItemVO != null) {
            // An old local item, type "0", is deleted. An old standard item loses one instance,
            // and one sync instance too when the field is synced.
            if ("0".equals(oldMetadaEntityDataItemVO.getDataItemType())) {     //本地
                List<Long> delIds = new ArrayList<>();
                delIds.add(oldMetadaEntityDataItemVO.getDataItemId());
                dataStandardClient.deleteMetadataEntityDataItemByIds(delIds,getDefaultCode(),tokenId);
            } else {    //同源
                dataStandardClient.updateInstanceCount(oldMetadaEntityDataItemVO.getDataItemId(),false,getDefaultCode(),tokenId);
                // 增加/减少标识是否同步过同步共享实例数量
                if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                    dataStandardClient.updateSyncInstanceCount(oldMetadaEntityDataItemVO.getDataItemId(),false,getDefaultCode(),tokenId);
                }
            }
        }

        //数据元类型不为本地时，新数据元实例数加一
        if (!"0".equals(newMetadaEntityDataItemVO.getDataItemType())) {
            // A new non-local item gains one instance, and one sync instance when the field is
            // synced. The same status decides both the old and the new sync count.
            dataStandardClient.updateInstanceCount(newMetadaEntityDataItemVO.getDataItemId(),true,getDefaultCode(),tokenId);
             //更新标识用于 是否同步过同步共享
            if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                dataStandardClient.updateSyncInstanceCount(newMetadaEntityDataItemVO.getDataItemId(), true,getDefaultCode(),tokenId);
            }
        }

        // The field is written last, after all remote calls.
        fileInfoFieldDao.updateFileInfoFieldSelective(fileInfoFieldPO);

        return ResultEntity.successMessage(true);
    }

    /**
     * 将数据元的实例规则实例复制到当前元
     * @param dataItemDataRule
     * @param fieldId
     * @param dataItemId
     * @param tokenId
     */
    private void copyDataItemDataRuleInstance(String dataItemDataRule, Long fieldId,Long dataItemId, String tokenId) {
        // Without rules there is nothing to copy. The data item's rule instances are fetched under
        // the "Standard" scope, and their configs are saved as JSON for the field, under each rule
        // id. Ids that do not parse are dropped: "3,a,5" gives [3, 5].
        if (StringUtils.isEmpty(dataItemDataRule)){
            return;
        }
        ResultEntity<List<RuleInstanceVO>> resultEntity = dataStandardClient.getRuleInstanceByFieldId(dataItemId,"Standard",tokenId);
        List<RuleInstanceVO> instanceVOList = resultEntity.getObj();
        ChooseRuleConfigDTO chooseRuleConfigDTO = new ChooseRuleConfigDTO();
        chooseRuleConfigDTO.setFieldId(fieldId);
        String[] strings = dataItemDataRule.split(",");
        List<Long> ruleIds = new ArrayList<>(strings.length);
        for (String string : strings) {
            try{
                long v = Long.parseLong(string);
                ruleIds.add(v);
            }catch (Exception e){
                ;
            }

        }
        chooseRuleConfigDTO.setPlatCode(DCConst.PLAT_CODE_MAP.get(getDefaultCode()));
        chooseRuleConfigDTO.setRuleIds(ruleIds);
        chooseRuleConfigDTO.setRuleConfigs(new HashMap<>());
        for (RuleInstanceVO instanceVO : instanceVOList) {
            chooseRuleConfigDTO.getRuleConfigs().put(instanceVO.getRuleId(),JSON.toJSONString(instanceVO.getRuleConfig()));
        }
        dataStandardClient.saveRuleInstance(chooseRuleConfigDTO,getDefaultCode(),tokenId);
    }

    /**
     * 绑定同步共享项目, 如果有值就不覆盖, 没有值就覆盖
     * @param fileInfoFieldPO
     * @param newMetadaEntityDataItemVO
     */
    private void bindSynchroFileInfoFieldHandle(ResFileInfoFieldPO fileInfoFieldPO, MetadataEntityDataItemVO newMetadaEntityDataItemVO) {
        // Only blank values are filled from the data item, so a synced field keeps its name, type
        // and any values it already had. The data item id and the reference flag are always set.
        if (StringUtils.isEmpty(fileInfoFieldPO.getDataRule())){
            fileInfoFieldPO.setDataRule(newMetadaEntityDataItemVO.getDataRule());
        }
        if (fileInfoFieldPO.getDataRange() == null){
            // The range config is taken together with the range, and only when the field had no
            // range.
            fileInfoFieldPO.setDataRange(newMetadaEntityDataItemVO.getDataRange());
            fileInfoFieldPO.setDataRangeConfig(newMetadaEntityDataItemVO.getData_range_config());
        }
        // 数据校验规则描述
        if (StringUtils.isEmpty(fileInfoFieldPO.getDataRuleDescription())) {
            fileInfoFieldPO.setDataRuleDescription(newMetadaEntityDataItemVO.getDataRuleDescription());
        }
        // 字段中文名
        if (StringUtils.isEmpty(fileInfoFieldPO.getFieldCnName())) {
            fileInfoFieldPO.setFieldCnName(newMetadaEntityDataItemVO.getDataItemCnName());
        }
        if (StringUtils.isEmpty(fileInfoFieldPO.getDescription())) {
            fileInfoFieldPO.setDescription(newMetadaEntityDataItemVO.getDescription());
        }
        fileInfoFieldPO.setDataItemId(newMetadaEntityDataItemVO.getDataItemId());
        fileInfoFieldPO.setIsReference(DCConst.TRUE);
    }

    /**
     * 封装更新数据元参数
     *
     * @param newMetadaEntityDataItemVO
     * @param fileInfoFieldPO
     */
    private void publicPropertyUpdateInfoItem(MetadataEntityDataItemVO newMetadaEntityDataItemVO, ResFileInfoFieldPO fileInfoFieldPO) {
        // Values are overwritten from the data item. A data item without a range clears the
        // field's range in memory and, through the DAO, in the stored row.
        fileInfoFieldPO.setDataRule(newMetadaEntityDataItemVO.getDataRule());
        // 条件：若数据元没有配置范围，则才将范围置为空
        if (newMetadaEntityDataItemVO.getDataRange() == null) {
            fileInfoFieldPO.setDataRange(null);
            fileInfoFieldPO.setDataRangeConfig(null);
            ((IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)).setDataRangeNull(fileInfoFieldPO.getFieldId());
        } else {
            fileInfoFieldPO.setDataRange(newMetadaEntityDataItemVO.getDataRange());
            fileInfoFieldPO.setDataRangeConfig(newMetadaEntityDataItemVO.getData_range_config());
        }

        // 加入字段重名处理
        List<ResFileInfoFieldPO> fileInfoFieldPOList = ((IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)).selectFileInfoFieldsByFileTableId(fileInfoFieldPO.getFileTableId());
        // The Chinese name is checked against the table's other fields; a repeat gets the count
        // appended, as in "Name(1)".
        if (!StringUtils.isEmpty(newMetadaEntityDataItemVO.getDataItemCnName())) {
            List<String> cnNameList = fileInfoFieldPOList.stream().filter(f -> !fileInfoFieldPO.getFieldId().equals(f.getFieldId())).map(ResFileInfoFieldPO::getFieldCnName).collect(Collectors.toList());
            int duplicateCount = com.prirera.dcbase.util.StringUtil.getRepeatStrCount(cnNameList, newMetadaEntityDataItemVO.getDataItemCnName());
            String cnName = duplicateCount > 0 ? newMetadaEntityDataItemVO.getDataItemCnName() + "(" + duplicateCount + ")" : newMetadaEntityDataItemVO.getDataItemCnName();
            fileInfoFieldPO.setFieldCnName(cnName);
        } else {
            fileInfoFieldPO.setFieldCnName(newMetadaEntityDataItemVO.getDataItemCnName());
        }

        // The field takes the data item's physical name, which is why an unsynced field is first
        // checked for a clash with existing columns.
        fileInfoFieldPO.setFieldName(newMetadaEntityDataItemVO.getDataItemName());
        fileInfoFieldPO.setFieldType(newMetadaEntityDataItemVO.getDataType());
        fileInfoFieldPO.setFieldLength(newMetadaEntityDataItemVO.getDataLength());
        fileInfoFieldPO.setFieldScale(newMetadaEntityDataItemVO.getDataScale());
        fileInfoFieldPO.setDataRuleDescription(newMetadaEntityDataItemVO.getDataRuleDescription());
        fileInfoFieldPO.setDescription(newMetadaEntityDataItemVO.getDescription());
    }

    private ResultEntity checkIsCanBindDataItemFileInfoField(MetadataEntityDataItemVO newMetadataEntityDataItemVO, ResFileInfoFieldPO fileInfoFieldPO, String tokenId) {

        if (DCConst.FALSE.equals(fileInfoFieldPO.getFieldStatus())) {
            // 检验新数据项是否在MySQL库里存在
            ResultEntity checkExistMySql = checkExistMySql(newMetadataEntityDataItemVO.getDataItemName(), fileInfoFieldPO.getFileTableId(), tokenId);
            if (checkExistMySql.getCode() != 0) {
                return checkExistMySql;
            }
        }

        return ResultEntity.successMessage(null);
    }

    /**
     * Checks the physical table of any data source type: if the table exists and a column matches
     * the name, ignoring case, an error is returned. No data source, no provider or no table means
     * no clash.
     */
    public ResultEntity checkExistMySql(String dataItemName, Long fileTableId, String tokenId) {
        ResFileInfoTablePO fileInfoTablePO = ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class).selectFileInfoTable(fileTableId);
        if (fileInfoTablePO.getDataSourceId() != null) {
            DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), tokenId).getObj();
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
            DataStructProvider dataBaseProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
            if (dataBaseProvider != null) {
                boolean isExist = dataBaseProvider.isExistsTable(fileInfoTablePO.getFileTableName());
                if (isExist) {
                    // 表中已有同名列时返回错误
                    List<DBColumnDTO> dbColumns = dataBaseProvider.getEntityDbTableStruct(fileInfoTablePO.getFileTableName(), null);
                    for (DBColumnDTO dbColumnDTO : dbColumns) {
                        if (dataItemName.equalsIgnoreCase(dbColumnDTO.getColumnName())) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST_MY_SQL.getCode(),
                                    StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST_MY_SQL.getMessage());
                        }
                    }
                }
            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * Builds a data item from the new field's values, with the type defaulting to "0".
     * addFileInfoField uses the returned item's id, type and name.
     */
    private MetadataEntityDataItemVO addDataItemFromAddField(AddFileInfoFieldDTO fileInfoFieldDTO, String platCode, String tokenId) {
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        metadataEntityDataItemDTO.setDataType(fileInfoFieldDTO.getFieldType());
        metadataEntityDataItemDTO.setDataLength(fileInfoFieldDTO.getFieldLength());
        metadataEntityDataItemDTO.setDataItemName(fileInfoFieldDTO.getFieldName());
        metadataEntityDataItemDTO.setDataScale(fileInfoFieldDTO.getFieldScale());
        metadataEntityDataItemDTO.setDescription(fileInfoFieldDTO.getDescription());
        metadataEntityDataItemDTO.setUserId(fileInfoFieldDTO.getUserId());
        metadataEntityDataItemDTO.setOrganizationId(fileInfoFieldDTO.getOrganizationId());
        metadataEntityDataItemDTO.setDataItemCnName(fileInfoFieldDTO.getFieldCnName());
        metadataEntityDataItemDTO.setDataRule(fileInfoFieldDTO.getDataRule());
        metadataEntityDataItemDTO.setDataRuleDescription(fileInfoFieldDTO.getDataRuleDescription());
        metadataEntityDataItemDTO.setDataRange(fileInfoFieldDTO.getDataRange());
        metadataEntityDataItemDTO.setDataItemType(fileInfoFieldDTO.getDataItemType() == null ? "0" : fileInfoFieldDTO.getDataItemType());

        // A request type other than "0" starts with one instance.
        if (!"0".equals(fileInfoFieldDTO.getDataItemType())) {
            metadataEntityDataItemDTO.setInstanceCount(1);
        }

        // 新增该字段对应的元数据项
        MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, platCode, tokenId).getObj();

        return metadataEntityDataItemVO;
    }

    /**
     * Same as for an added field, but built from the update request.
     */
    private MetadataEntityDataItemVO addDataItemFromUpdateField(UpdateFileInfoFieldDTO fileInfoFieldDTO, String platCode, String tokenId) {
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        metadataEntityDataItemDTO.setDataType(fileInfoFieldDTO.getFieldType());
        metadataEntityDataItemDTO.setDataLength(fileInfoFieldDTO.getFieldLength());
        metadataEntityDataItemDTO.setDataItemName(fileInfoFieldDTO.getFieldName());
        metadataEntityDataItemDTO.setDataScale(fileInfoFieldDTO.getFieldScale());
        metadataEntityDataItemDTO.setDescription(fileInfoFieldDTO.getDescription());
        metadataEntityDataItemDTO.setUserId(fileInfoFieldDTO.getUserId());
        metadataEntityDataItemDTO.setOrganizationId(fileInfoFieldDTO.getOrganizationId());
        metadataEntityDataItemDTO.setDataItemCnName(fileInfoFieldDTO.getFieldCnName());
        metadataEntityDataItemDTO.setDataRule(fileInfoFieldDTO.getDataRule());
        metadataEntityDataItemDTO.setDataRuleDescription(fileInfoFieldDTO.getDataRuleDescription());
        metadataEntityDataItemDTO.setDataRange(fileInfoFieldDTO.getDataRange());
        metadataEntityDataItemDTO.setDataItemType(fileInfoFieldDTO.getDataItemType() == null ? "0" : fileInfoFieldDTO.getDataItemType());

        if (!"0".equals(fileInfoFieldDTO.getDataItemType())) {
            metadataEntityDataItemDTO.setInstanceCount(1);
        }

        // 新增元数据数据项
        MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, platCode, tokenId).getObj();

        return metadataEntityDataItemVO;
    }

    private List<String> getDataRulesByStr(String idsStr, String platCode, String tokenId) {
        // Ids that do not parse are skipped; a null or failed answer gives an empty list.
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
    public ResultEntity<Boolean> updateDataRangeByDataRange(Map<String, Object> params, String platCode) {
        // 1.根据多数据源获取相关字段表
        Boolean res = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).updateDataRangeByDataRange(params);
        // The DAO is chosen by getDefaultCode().
        return ResultEntity.successMessage(res);
    }

    @Override
    public List<ResFileInfoFieldPO> selectFileItemByDataRange(Long dataRange, String platCode) {
        // 1.根据多数据源获取相关字段表
        List<ResFileInfoFieldPO> list = ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class).selectFileItemByDataRange(dataRange);

        // Here the DAO is chosen by the platCode argument.
        return list;
    }

    @Override
    public ResultEntity<List<ResFileInfoFieldVO>> getFileItemByDataRange(Long dataRange, String platCode) {
        // Copies each record into a VO; an empty or null result gives an empty list.
        List<ResFileInfoFieldVO> fileInfoFieldVOList = new ArrayList<>();
        List<ResFileInfoFieldPO> fileInfoFieldPOList = this.selectFileItemByDataRange(dataRange, platCode);
        if (!CollectionUtils.isEmpty(fileInfoFieldPOList)) {
            for (ResFileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
                ResFileInfoFieldVO fileInfoFieldVO = new ResFileInfoFieldVO();
                BeanUtils.copyProperties(fileInfoFieldPO, fileInfoFieldVO);
                fileInfoFieldVOList.add(fileInfoFieldVO);
            }
        }
        return ResultEntity.successMessage(fileInfoFieldVOList);
    }

    @Override
    public Integer setDataRangeByFieldId(Map<String, Object> params, String platCode) {
        // 1.根据多数据源获取相关字段表
        Integer res = ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class).setDataRangeByFieldId(params);
        // Returns the DAO's row count.
        return res;
    }

    @Override
    public ResultEntity clearFileFieldAndRelation(Long fileTableId, String tokenId) {
        // Relations are cleared first, then the table's field rows are deleted. A table without
        // fields answers false.
        List<ResFileInfoFieldPO> fileInfoFieldList = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileTableId);
        if (fileInfoFieldList != null && fileInfoFieldList.size() != 0) {
            // 1.清除字段和实例库对应的 元数据项以及关联实例
            clearMetadataEntityDataItemAndDataRule(fileInfoFieldList, tokenId);
            // 2.删除文件字段引用的数据以及实例表关系
            ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).delFileFieldListByFileTableId(fileTableId);
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.successMessage(false);
        }
    }

    private void clearMetadataEntityDataItemAndDataRule(List<ResFileInfoFieldPO> fileInfoFieldPOList, String tokenId) {
        // Referenced items lose one instance, and one sync instance when synced. Local items are
        // collected and deleted in a single call at the end. Rule instances are deleted for each
        // field that had rules.
        List<Long> delDataItemIds = new ArrayList<>();

        for (ResFileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
            if (DCConst.TRUE.equals(fileInfoFieldPO.getIsReference())) {
                //实例表 引用关联实例量,数据项:关联实例量
                dataStandardClient.updateInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), tokenId);
                if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                    dataStandardClient.updateSyncInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), tokenId);
                }
            } else {
                //非引用的数据项直接删除
                delDataItemIds.add(fileInfoFieldPO.getDataItemId());

            }
            if (!StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {
                //根据字段id删除规则实例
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
        // Parses the range config as a JSON array and returns the level of each entry whose
        // selected flag is true; the sample config shown gives [2]. A missing field or an empty
        // config gives an empty list.
        ResFileInfoFieldPO fileInfoFieldPO = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).selectFileInfoField(fileInfoField);
        //{"level":"1","name":"一般数据","selected":false,"shortName":"一般"},{"level":"2","name":"重要数据","selected":true,"shortName":"重要"},{"level":"3","name":"核心数据","selected":false,"shortName":"核心"}
        if (fileInfoFieldPO != null && fileInfoFieldPO.getDataRangeConfig() != null && !StringUtils.isEmpty(fileInfoFieldPO.getDataRangeConfig())) {
            JSONArray jsonArray = JSONArray.parseArray(fileInfoFieldPO.getDataRangeConfig());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.containsKey("selected") && (Boolean) jsonObject.get("selected")) {
                    levelList.add(Integer.valueOf(jsonObject.getString("level")));
                }
            }
        }
        return ResultEntity.successMessage(levelList);
    }

    @Override
    public ResultEntity<Integer> getMaxFileLength(Long fileTableId, String platCode, String tokenId) {
        // The answer is the longest field length plus the number of system fields plus one, so 12
        // and 6 give 19.
        Integer maxFileLength = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).getMaxFileLength(fileTableId);
        Integer systemFieldCount = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).selectSystemFieldCountById(fileTableId);
        return ResultEntity.successMessage(maxFileLength + systemFieldCount + 1);
    }
}
