/*
 * Imports database columns and standard data items into an entity's metadata as info items
 * (fields), and publishes queue messages so other services pick up the changes.
 * importInfoItemToEntity and importInfoItem are the main entry points. importInfoItem finds or
 * creates the master entity in handleEntityByImport, resolves the data source and structure
 * provider, then imports each column through importInfoItems, getAddInfoItemAndDataItem and
 * saveItemInfoFromImport. Every column it touches is recorded in insert and update lists, which
 * drive the recovery methods when a column or the whole import fails. A per-request
 * ImportInfoItemLocalParamDTO caches providers, data sources, column lists, metadata types and
 * prefetched ids across these calls. Later steps add system fields and the DBID key column, both
 * as metadata and as physical columns.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.resource.metadata.InfoItemPropertyDTO;
import com.prirera.data.center.entity.dto.resource.metadata.SyncInformationMsgDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataTypeParamDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleInstanceVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.ImportDataItemDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportInfoItemParamDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportInfoItemToEntityParamDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateDirectoryPathDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.databasestruct.TypeConverter;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.dcbase.util.SendMqMsgUtil;
import com.prirera.dcbase.util.metadata.TypeConversionUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.DBKeywordUtil;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Abstract base for the platform-specific sync managers. RefreshScope makes Spring Cloud rebuild
 * the bean when configuration is refreshed, so primaryKeyMode picks up a changed value.
 */
@RefreshScope
public abstract class InfoItemSyncManager implements IInfoItemSync, IManage {


    //数据库默认schema
    private static String DEFAULT_SCHEMA = "dbo";
    //创建字段名过长，需使用字段描述,字段描述的长度
    private static int NAME_MAX_LENGTH = 10;
    /**
     * Data length given to a DBID data item when the primary key mode is GUID; it matches the
     * 36-character column types chosen for that mode.
     */
    private static final int GUID_LENGTH = 36;
    /**
     * Data length given to a DBID data item in the non-GUID mode, where the key is a Long produced
     * by WorkerId.
     */
    private static final int SNOWFLAKE_LENGTH = 20;
    /**
     * Resolves the current user from a token in createInfoItemAndDataItem, so new system items are
     * owned by that user rather than the entity's owner.
     */
    @Autowired
    AuthorizeImpl authorize;

    /**
     * Loads the DataSyncTaskPO that decides which optional system fields createCopySyncStatus
     * adds.
     */
    @Autowired
    BaseDaoImpl baseDao;

    /**
     * Remote client behind nearly every read and write of data items, field property values, rule
     * instances, metadata types and data sources in this class.
     */
    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    DataInterfaceClient dataInterfaceClient;

    /**
     * Converts field rows returned by the standard service, as maps or as field-with-element
     * views, into MetadataEntityInfoItemPO objects.
     */
    @Autowired
    IMetadataField metadataField;

    /**
     * Primary key mode from configuration. Only equality with DCConst.PrimaryKeyMode.GUID is
     * tested; any other value selects Long/bigint DBID columns and lengths.
     */
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;

    /**
     * Imports the chosen columns of a table into an existing entity, then logs and syncs the
     * result. The system log is published before the import result is checked, so a failed import
     * is logged too. The sync message and the spoon notification go out only when importInfoItem
     * returned code 0 or null.
     */
    @Override
    public ResultEntity<String> importInfoItemToEntity(ImportInfoItemToEntityParamDTO importInfoItemToEntityParamDTO, String platCode, String tokenId) {
        ResultEntity result = null;
        // The field-import request is copied into the general import DTO so that the same
        // importInfoItem path serves both table imports and field imports.
        ImportInfoItemParamDTO importInfoItemParamDTO = new ImportInfoItemParamDTO();
        BeanUtils.copyProperties(importInfoItemToEntityParamDTO, importInfoItemParamDTO);
        // 0 marks a field import rather than a whole-table import. On errors, importInfoItem
        // therefore recovers only the failed columns, and rollBackItemsByImport skips the default
        // data and system columns, which run only when this flag equals DCConst.TRUE.
        importInfoItemParamDTO.setIsImportTable(0); // 导入字段
        // The directory becomes the temp directory. handleEntityByImport, isExistTable and
        // getColumnDTOList read its type and data category, so the directory id must resolve for
        // those steps to work.
        MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(importInfoItemParamDTO.getDirectoryId(), platCode, importInfoItemParamDTO.getIsResources());
        importInfoItemParamDTO.setTempDirectory(metadataDirectoryPO);
        result = importInfoItem(importInfoItemParamDTO, platCode, tokenId);

        StringBuilder logBuilder = new StringBuilder();
        //保存系统日志
        MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(importInfoItemToEntityParamDTO.getEntityId(), importInfoItemParamDTO.getIsResources(), platCode, tokenId);
        //生成同步
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemSendList = new ArrayList<>();

        // The entity is read again after the import, so its info item list includes the fields
        // just created. With no entity, the list stays empty and nothing is synced.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = metadataEntityPO == null ? new ArrayList<>() : ((IInfoItem) ServiceUtil.getInfoItemManager(getDefaultCode(), IInfoItem.class)).getEntityInfoItemsByEntityId(metadataEntityPO.getEntityId(), getDefaultCode(), importInfoItemToEntityParamDTO.getIsResources(), tokenId);
        if (metadataEntityPO != null) {
            String entityName = metadataEntityPO.getEntityTableName();
            Map<String, Integer> fields = importInfoItemToEntityParamDTO.getImportFieldList();
            Set<String> keys = fields.keySet();
            // The first key opens the log text with the entity and source table names, and each
            // later key is appended after a comma. For keys a and b the text ends "【a,b" and the
            // closing bracket is added after the loop.
            for (String key : keys) {
                if (logBuilder.length() == 0) {
                    logBuilder.append("导入字段  数据表" + "【" + entityName + "】" + "从数据表" + "【" + importInfoItemToEntityParamDTO.getTableName() + "】" + "中导入字段" + " 【" + key);
                } else {
                    logBuilder.append("," + key);
                }

                // Matches imported keys to the entity's items by data item name, ignoring case. A
                // key may match several items; sendSyncInformationToDBMsg removes repeated objects
                // later.
                for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemList) {
                    if (metadataEntityInfoItemPO.getDataItemName().equalsIgnoreCase(key)) {
                        metadataEntityInfoItemSendList.add(metadataEntityInfoItemPO);
                    }
                }
            }
            // Closes the bracketed key list opened by the first key.
            logBuilder.append("】");
            CommonLogDTO logDTO = new CommonLogDTO();
            logDTO.setLoggerInformation(logBuilder.toString());
            logDTO.setPlatCode(importInfoItemToEntityParamDTO.getPlatCode());
            logDTO.setTokenId(tokenId);
            logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
            logDTO.setLogType(0);
            logDTO.setModule_code(HeaderInterceptor.getModuleCode());
            // The system-level log goes to the shared log queue asynchronously; this method does
            // not wait for it.
            RabbitMQUtil.publish("DC.Standard.log", logDTO);
        }

        // A non-zero code from importInfoItem is returned as is, so no sync message or spoon
        // notification is sent for a failed import.
        if (result != null && !result.getCode().equals(0)) {
            return result;
        }
        //生成同步 发同步消息，需要将资源表的数据保存至元数据相关的表中
        sendSyncInformationToDBMsg(metadataEntityInfoItemSendList, importInfoItemToEntityParamDTO.getTokenId());
        //发送mq消息给spoon服务--增加、修改扩展表接口
        if (metadataEntityPO != null) {
            // Tells the spoon service about the entity and its table so it can add or change its
            // extension table.
            SendMqMsgUtil.sendMsgToSpoon(metadataEntityPO.getEntityId(), metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityName(), this.getDefaultCode(), importInfoItemToEntityParamDTO.getDataSourceId(), metadataEntityPO.getEntityTableName());
        }
        // Success carries a null payload; the entity id returned by importInfoItem is not passed
        // to the caller.
        return ResultEntity.successMessage(null);
    }

    /**
     * Publishes one sync message covering the given info items, enriched with the data type of
     * each item's data item. An empty input list publishes nothing.
     */
    @Override
    public void sendSyncInformationToDBMsg(List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, String tokenId) {
        // Repeated items are removed with distinct, which relies on the PO's equals. Only items
        // whose status equals DCConst.TRUE are kept, so draft items are never synced.
        if (!metadataEntityInfoItemList.isEmpty()) {
            // 去重
            metadataEntityInfoItemList = metadataEntityInfoItemList.stream().distinct().collect(Collectors.toList());
            // 过滤掉草稿
            metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s -> DCConst.TRUE.equals(s.getInfoItemStatus())).collect(Collectors.toList());

            List<InfoItemPropertyDTO> informationMsgList = new ArrayList<>();
            SyncInformationMsgDTO syncInformationMsgDTO = new SyncInformationMsgDTO();
            syncInformationMsgDTO.setPlatCode(getDefaultCode());
            syncInformationMsgDTO.setTokenId(tokenId);

            for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemList) {
                InfoItemPropertyDTO informationMsg = new InfoItemPropertyDTO();
                BeanUtils.copyProperties(metadataEntityInfoItem, informationMsg);
                // Each item costs one remote lookup. If the data item is not found, the data type
                // copied from the PO is kept.
                MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItem.getDataItemId(), getDefaultCode(), tokenId).getObj();
                if (metadataEntityDataItemVO != null) {
                    informationMsg.setDataType(metadataEntityDataItemVO.getDataType());
                }
                informationMsgList.add(informationMsg);
            }

            // Filtering can empty the list even though the input was not empty, so the message is
            // published only when items remain.
            if (!metadataEntityInfoItemList.isEmpty()) {
                syncInformationMsgDTO.setInformationMsgList(informationMsgList);
                RabbitMQUtil.publish("DC.Resource.syncMetadataInfoItems", syncInformationMsgDTO);
            }
        }
    }

    /**
     * Same message as sendSyncInformationToDBMsg, but built from field ids: the fields are fetched
     * remotely and converted first. No status filter is applied. The message is published whenever
     * the id list is not empty, even if the conversion yields no items.
     */
    @Override
    public void sendSyncInformationMsg(List<Long> infoItemIdList, String tokenId, String platCode, Integer isRes) {
        if (!infoItemIdList.isEmpty()) {
            // 去重
            infoItemIdList = infoItemIdList.stream().distinct().collect(Collectors.toList());

            List<InfoItemPropertyDTO> informationMsgList = new ArrayList<>();
            SyncInformationMsgDTO syncInformationMsgDTO = new SyncInformationMsgDTO();
            syncInformationMsgDTO.setPlatCode(getDefaultCode());
            syncInformationMsgDTO.setTokenId(tokenId);

            // The field lookup uses the caller's platCode and isRes, while the message itself is
            // tagged with the default platform code.
            List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = (List<MetadataFieldWithElementVO>) dataStandardClient.getFieldWithElementByIds(infoItemIdList, isRes, platCode, tokenId).getObj();
            List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS);
            for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemList) {
                InfoItemPropertyDTO informationMsg = new InfoItemPropertyDTO();
                BeanUtils.copyProperties(metadataEntityInfoItem, informationMsg);
                MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItem.getDataItemId(), getDefaultCode(), tokenId).getObj();
                if (metadataEntityDataItemVO != null) {
                    informationMsg.setDataType(metadataEntityDataItemVO.getDataType());
                }
                informationMsgList.add(informationMsg);
            }

            // The list is published even when it is empty, because only the input id list was
            // checked.
            syncInformationMsgDTO.setInformationMsgList(informationMsgList);
            RabbitMQUtil.publish("DC.Resource.syncMetadataInfoItems", syncInformationMsgDTO);
        }
    }

    /**
     * Adds standard data items, chosen by the request's filter, to an entity as referencing
     * fields. The steps are: build the candidates, reject physical names that are database
     * keywords, save each field in order, copy its rule instances, raise the standard's instance
     * count, then notify spoon. The entity must exist, because it is dereferenced at once.
     */
    @Override
    public ResultEntity<Boolean> importDataItem(ImportDataItemDTO importDataItemDTO, String platCode, String tokenId) {
        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(importDataItemDTO.getEntityId(), importDataItemDTO.getIsResources(), platCode, tokenId);
        DataSourceVO dataSourceVO = null;

        if (metadataEntity.getDataSourceId() != null) {
            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(metadataEntity.getDataSourceId(), this.getDefaultCode(), importDataItemDTO.getTokenId()).getObj();
        }
        // The data source lookup above still used the token the request carried. From here on, the
        // request's token is the caller's tokenId.
        importDataItemDTO.setTokenId(tokenId);
        List<MetadataEntityDataItemVO> metadataEntityDataItemList = (List<MetadataEntityDataItemVO>) dataStandardClient.getMetadataEntityDataItemListByQuery(importDataItemDTO.getFilterModelList(),
                this.getDefaultCode(), importDataItemDTO.getTokenId()).getObj();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = new ArrayList<>();
        EntityItemInfoSearchDTO entityItemInfoSearchDTO = new EntityItemInfoSearchDTO();
        entityItemInfoSearchDTO.setEntityId(importDataItemDTO.getEntityId());
        entityItemInfoSearchDTO.setTokenId(tokenId);
        entityItemInfoSearchDTO.setIsResources(importDataItemDTO.getIsResources());
        entityItemInfoSearchDTO.setPlatCode(platCode);

        // Reads the entity's existing field rows. importDataItem sets no query on its search DTO,
        // so the filter is the single entity-id condition from getDCQueryModelByOneCondition.
        ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(getDCQueryModelDTO(entityItemInfoSearchDTO), metadataEntity.getDirectoryId(), importDataItemDTO.getEntityId(), importDataItemDTO.getIsResources()
                , entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
        List<MetadataEntityInfoItemPO> existInfoItems = new ArrayList<>();
        // Existing names are collected only when the payload has data rows; otherwise new names
        // are checked against an empty list.
        if (resultEntity.getObj() != null && ((MetadataItemAndValueVO) resultEntity.getObj()).getData() != null && !((MetadataItemAndValueVO) resultEntity.getObj()).getData().isEmpty()) {
            existInfoItems = getExistInfoItems(resultEntity);
        }
        //初始化需要保存的元数据项目信息
        assembleMetadataEntityInfoItem(metadataEntityDataItemList, metadataEntityInfoItemList, importDataItemDTO, existInfoItems);

        // The keyword check runs after the candidates are built, but those exist only in memory,
        // so a keyword failure leaves nothing saved.
        for (MetadataEntityDataItemVO metadataEntityDataItemVO : metadataEntityDataItemList) {
            // The "mysql" default is never used for the check: without a data source the keyword
            // test is skipped entirely.
            String dbType = "mysql";
            if (dataSourceVO != null) {
                dbType = dataSourceVO.getType();
                if (DBKeywordUtil.isDBKeyword(metadataEntityDataItemVO.getDataItemName(), dbType)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_DATABASE_KEY_WORD.getCode(), "物理字段名称【" + metadataEntityDataItemVO.getDataItemName() + "】是数据库关键字");
                }
            }

        }

        // Saved fields take their order from this value, overriding the order
        // assembleMetadataEntityInfoItem set. If it returns 7, three items get 7, 8 and 9.
        Integer orderMax = (Integer) dataStandardClient.getFieldNameOrderMax(importDataItemDTO.getEntityId(), importDataItemDTO.getIsResources(), platCode, importDataItemDTO.getTokenId()).getObj();
        // 获取信息项的属性列表
        List<MetadataItemVO> configList = (List<MetadataItemVO>) dataStandardClient.getMetadataValueEntityFieldPropertyList(metadataEntity.getDirectoryId(), importDataItemDTO.getEntityId(), importDataItemDTO.getIsResources(), platCode, importDataItemDTO.getTokenId()).getObj();
        MetadataValueEntityFieldDTO metadataValueEntityField = new MetadataValueEntityFieldDTO();
        metadataValueEntityField.setLzdc_sys_entity_id(metadataEntity.getEntityId());
        metadataValueEntityField.setPlat_code(TypeConversionUtil.getPlatCode(platCode));
        Date now = new Date();
        metadataValueEntityField.setLzdc_sys_create_time(now);
        metadataValueEntityField.setLzdc_sys_update_time(now);
        metadataValueEntityField.setLzdc_sys_org_id_record(importDataItemDTO.getOrganizationId());
        metadataValueEntityField.setLzdc_sys_user_id_record(importDataItemDTO.getUserId());
        metadataValueEntityField.setLzdc_sys_is_delete(DCConst.FALSE);

        for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemList) {
            metadataEntityInfoItem.setInfoItemOrder(orderMax);
            // A fresh business id for each field's property row, passed to saveCommonField so each
            // field's property values are stored under their own id.
            metadataValueEntityField.setLzdc_sys_business_id((Long) WorkerId.getNextId(Long.class));
            Boolean booleanResultEntity = MetadataManager.saveCommonField(metadataEntityInfoItem,metadataEntity.getDirectoryId(), metadataEntity.getEntityId(),  platCode,importDataItemDTO.getIsResources(), tokenId, metadataValueEntityField.getLzdc_sys_business_id());

            // When a save fails, the method stops with a success wrapper holding false. Fields
            // saved earlier remain, and spoon is not notified.
            if (!booleanResultEntity){
                return ResultEntity.successMessage(false);
            }

            // Rule instances are copied only for items that reference rules; the comma-separated
            // rule ids are parsed in copyDataItemDataRuleInstance.
            if (!StringUtils.isEmpty(metadataEntityInfoItem.getDataRule())) {
                copyDataItemDataRuleInstance(metadataEntityInfoItem, importDataItemDTO.getTokenId());
            }
            //数据标准实例数
            dataStandardClient.updateInstanceCount(metadataEntityInfoItem.getDataItemId(), true, this.getDefaultCode(), importDataItemDTO.getTokenId());
            // Advances the order for the next saved item.
            orderMax++;
        }
        //发送mq消息给spoon服务
        SendMqMsgUtil.sendMsgToSpoon(metadataEntity.getEntityId(), metadataEntity.getDirectoryId(), metadataEntity.getEntityName(), this.getDefaultCode(), metadataEntity.getDataSourceId(), metadataEntity.getEntityTableName());
        // true means every candidate was saved and counted.
        return ResultEntity.successMessage(true);
    }

    /**
     * Turns each data row of the field-value result into an info item through metadataField.
     * Callers check first that the data list is present and not empty.
     */
    private List<MetadataEntityInfoItemPO> getExistInfoItems(ResultEntity<MetadataItemAndValueVO> resultEntity) {
        List<MetadataEntityInfoItemPO> existInfoItems = new ArrayList<>();
        for (Map<String, Object> map : ((MetadataItemAndValueVO) resultEntity.getObj()).getData()) {
            MetadataEntityInfoItemPO metadataEntityInfoItemPO = metadataField.metadataFieldToInfoItem(map);
            existInfoItems.add(metadataEntityInfoItemPO);
        }
        return existInfoItems;
    }

    /**
     * Builds a query filtering field rows by lzdc_sys_entity_id. With a query, its paging and sort
     * are kept and one filter group with logic type 0 is added. Without one, the fixed
     * single-condition model is used.
     */
    private DCQueryModelDTO getDCQueryModelDTO(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
        FilterModelDTO filterModelDTO = new FilterModelDTO();
        List<FilterGroupModelDTO> filterGroupModelDTOList = new ArrayList<>();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        QueryModelDTO query = entityItemInfoSearchDTO.getQuery();
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        // The entity id filter uses the EQUIVALENT operation with the FUZZY_QUERY field type,
        // while the no-query branch uses a different field type constant.
        if (query != null) {
            dcQueryModelDTO.setPageIndex(query.getPageIndex());
            dcQueryModelDTO.setPageSize(query.getPageSize());
            dcQueryModelDTO.setSortModels(query.getSortModels());

            FilterFieldDTO tempField = new FilterFieldDTO();
            tempField.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
            tempField.setFieldType(DCConst.MetadataInfoValue.FUZZY_QUERY);
            tempField.setFieldName("lzdc_sys_entity_id");
            tempField.setFieldValue(entityItemInfoSearchDTO.getEntityId());
            filterFields.add(tempField);
            filterGroupModelDTO.setFilterFields(filterFields);
            filterGroupModelDTO.setLogicType(0);
            filterGroupModelDTOList.add(filterGroupModelDTO);
            filterModelDTO.setFilterGroupModel(filterGroupModelDTOList);
            dcQueryModelDTO.setFilterModel(filterModelDTO);
        } else {
            // No paging or sorting is set in this branch.
            dcQueryModelDTO = getDCQueryModelByOneCondition(entityItemInfoSearchDTO.getEntityId(), "lzdc_sys_entity_id");
        }
        return dcQueryModelDTO;
    }

    /**
     * Builds a query model holding one group with one equality condition on the named column.
     * colummName is passed through as given.
     */
    private DCQueryModelDTO getDCQueryModelByOneCondition(Object infoItemId, String colummName) {
        DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
        FilterModelDTO filterModelDTO = new FilterModelDTO();
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterFieldDTO filter = new FilterFieldDTO();
        filter.setFieldName(colummName);
        filter.setFieldValue(infoItemId);
        // Field type 40 is passed through unchanged to the standard service's query model.
        filter.setFieldType(40);
        filter.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
        filterFields.add(filter);
        filterGroupModelDTO.setFilterFields(filterFields);
        filterGroupModelDTO.setLogicType(DCConst.MetadataInfoValue.EQUIVALENT);
        List<FilterGroupModelDTO> filterGroupModelDTOList = new ArrayList<>();
        filterGroupModelDTOList.add(filterGroupModelDTO);
        filterModelDTO.setFilterGroupModel(filterGroupModelDTOList);
        dcQueryModelDTO.setFilterModel(filterModelDTO);
        return dcQueryModelDTO;
    }

    /**
     * Fills the directory's field property list from an info item. Each config's element name
     * picks the item attribute written into its value, and names not listed keep whatever value
     * they already had. The config objects are changed in place before being copied into
     * MetadataItemDTOs, so callers' lists are mutated.
     */
    private SaveMetadataValueEntityFieldDTO getSaveMetadataValueEntityFieldDTO(MetadataEntityInfoItemPO metadataEntityInfoItem, List<MetadataItemVO> configList, Integer orderMax) {
        SaveMetadataValueEntityFieldDTO itemFiledDTO = new SaveMetadataValueEntityFieldDTO();
        List<MetadataItemDTO> items = new ArrayList<>();

        for (MetadataItemVO configPO : configList) {
            MetadataItemDTO tempItemKeyDTO = new MetadataItemDTO();
            if ("lzdc_sys_is_biz_primary_key".equals(configPO.getElementName())) {
                // Spring's isEmpty is true only for null on non-String values, so a null primary
                // key flag becomes "0", while 1 becomes "1".
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getIsPrimaryKey()) ? "0" : String.valueOf(metadataEntityInfoItem.getIsPrimaryKey()));
            } else if ("lzdc_sys_field_name".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getInfoItemName());
            } else if ("lzdc_sys_physical_field_name".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getDataItemName());
            } else if ("lzdc_sys_description".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getDescription());
            } else if ("lzdc_sys_sync_status".equals(configPO.getElementName())) {
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getInfoItemStatus()) ? null : String.valueOf(metadataEntityInfoItem.getInfoItemStatus()));
            } else if ("lzdc_sys_is_required".equals(configPO.getElementName())) {
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getIsRequired()) ? "0" : String.valueOf(metadataEntityInfoItem.getIsRequired()));
            } else if ("lzdc_sys_data_type".equals(configPO.getElementName())) {
                // String.valueOf turns a null data type or data item id into the text "null"
                // rather than an empty value.
                configPO.setElementValue(String.valueOf(metadataEntityInfoItem.getDataType()));
            } else if ("lzdc_sys_data_item_id".equals(configPO.getElementName())) {
                configPO.setElementValue(String.valueOf(metadataEntityInfoItem.getDataItemId()));
            } else if ("lzdc_sys_data_length".equals(configPO.getElementName())) {
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getDataLength()) ? null : String.valueOf(metadataEntityInfoItem.getDataLength()));
            } else if ("lzdc_sys_data_item_code".equals(configPO.getElementName())) {
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getDataItemCode()) ? null : String.valueOf(metadataEntityInfoItem.getDataItemCode()));
            } else if ("lzdc_sys_serial_number".equals(configPO.getElementName())) {
                // The serial number comes from the orderMax argument, not from the item's own
                // infoItemOrder.
                configPO.setElementValue(StringUtils.isEmpty(orderMax) ? null : String.valueOf(orderMax));
            } else if ("lzdc_sys_data_scale".equals(configPO.getElementName())) { // 数据精度
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getDataScale()) ? null : String.valueOf(metadataEntityInfoItem.getDataScale()));
            } else if ("lzdc_sys_data_range".equals(configPO.getElementName())) {
                //数据范围
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getDataRange()) ? null : String.valueOf(metadataEntityInfoItem.getDataRange()));
            } else if ("lzdc_sys_data_rule".equals(configPO.getElementName())) {
                //引用规则
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getDataRule()) ? null : String.valueOf(metadataEntityInfoItem.getDataRule()));
            } else if ("lzdc_sys_is_reference".equals(configPO.getElementName())) {
                //是否引用
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getIsReference()) ? null : String.valueOf(metadataEntityInfoItem.getIsReference()));
            }
            // Copies the possibly rewritten config, including its new element value, into the DTO
            // sent to the standard service.
            BeanUtils.copyProperties(configPO, tempItemKeyDTO);
            items.add(tempItemKeyDTO);
        }
        itemFiledDTO.setItems(items);
        return itemFiledDTO;
    }


    /**
     * Builds one unsaved info item per standard data item: a new id, a reference to the standard
     * (isReference TRUE), status FALSE, and neither primary key nor required. Names are made
     * unique against existInfoItems, and each new item is appended to that list, so later items in
     * the same batch avoid it too. For an existing "Name" and two data items named "Name", the
     * results are "Name（1）" then "Name（2）".
     */
    private void assembleMetadataEntityInfoItem(List<MetadataEntityDataItemVO> metadataEntityDataItemList, List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, ImportDataItemDTO importDataItemDTO, List<MetadataEntityInfoItemPO> existInfoItems) {
        // 获取最大顺序号
        Integer maxOrder = (Integer) dataStandardClient.getFieldNameOrderMax(importDataItemDTO.getEntityId(), importDataItemDTO.getIsResources(), getDefaultCode(), importDataItemDTO.getTokenId()).getObj();
        // Orders start from the remote maximum and rise by one per item, but importDataItem sets
        // them again before saving.
        for (MetadataEntityDataItemVO metadataEntityDataItem : metadataEntityDataItemList) {

            MetadataEntityInfoItemPO metadataEntityInfoItem = new MetadataEntityInfoItemPO();
            metadataEntityInfoItem.setEntityId(importDataItemDTO.getEntityId());
            // The id is assigned locally with WorkerId before anything is saved, so rule instances
            // can be attached to it later.
            metadataEntityInfoItem.setInfoItemId((Long) WorkerId.getNextId(Long.class));

            //保存信息项的创建时间和更新时间
            metadataEntityInfoItem.setCreateTime(new Date());
            metadataEntityInfoItem.setUpdateTime(new Date());
            metadataEntityInfoItem.setInfoItemType(DCConst.FALSE);
            metadataEntityInfoItem.setDataItemCode(metadataEntityDataItem.getDataItemCode());
            metadataEntityInfoItem.setDataType(metadataEntityDataItem.getDataType());
            metadataEntityInfoItem.setDataLength(metadataEntityDataItem.getDataLength());
            metadataEntityInfoItem.setIsPrimaryKey(DCConst.FALSE);
            metadataEntityInfoItem.setDataItemId(metadataEntityDataItem.getDataItemId());
            metadataEntityInfoItem.setIsDelete(DCConst.FALSE);
            metadataEntityInfoItem.setUserId(importDataItemDTO.getUserId());
            metadataEntityInfoItem.setOrganizationId(importDataItemDTO.getOrganizationId());
            metadataEntityInfoItem.setInfoItemOrder(maxOrder);
            // Dedupes against the existing fields plus those already built in this loop, ignoring
            // case.
            metadataEntityInfoItem.setInfoItemName(getInfoItemNameForImportDataItem(existInfoItems, metadataEntityDataItem.getDataItemCnName(), 0));
            metadataEntityInfoItem.setInfoItemStatus(DCConst.FALSE);
            metadataEntityInfoItem.setIsReference(DCConst.TRUE);
            metadataEntityInfoItem.setDataItemName(metadataEntityDataItem.getDataItemName());
            metadataEntityInfoItem.setDataRuleDescription(metadataEntityDataItem.getDataRuleDescription());
            metadataEntityInfoItem.setDataRule(metadataEntityDataItem.getDataRule());
            metadataEntityInfoItem.setDescription(metadataEntityDataItem.getDescription());
            metadataEntityInfoItem.setDataRange(metadataEntityDataItem.getDataRange());
            metadataEntityInfoItem.setData_range_config(metadataEntityDataItem.getData_range_config());
            // A missing scale is stored as 0.
            metadataEntityInfoItem.setDataScale(metadataEntityDataItem.getDataScale() == null ? 0 : metadataEntityDataItem.getDataScale());
            // Stops at Integer.MAX_VALUE so the order cannot overflow to a negative number.
            if (Integer.MAX_VALUE != maxOrder)
                maxOrder++;

            metadataEntityInfoItem.setIsRequired(DCConst.FALSE);

            metadataEntityInfoItemList.add(metadataEntityInfoItem);
            // Feeds this item's name into the clash check for the rest of the batch.
            existInfoItems.add(metadataEntityInfoItem);
        }
    }

    /**
     * Returns itemCnName when no item has that name, ignoring case. Otherwise it recurses with a
     * full-width bracket suffix: index 1 gives "X（1）", then "X（2）", and so on until a free name is
     * found. A null list returns the name unchanged, and recursion depth equals the number of
     * clashes.
     */
    @Override
    public String getInfoItemNameForImportDataItem(List<MetadataEntityInfoItemPO> existInfoItems, String itemCnName, Integer index) {

        // Index 0 means the bare name; the suffix is added only for higher indexes.
        String name = index > 0 ? itemCnName + "（" + index + "）" : itemCnName;
        // Items with a null name are ignored; the stream is scanned again on every recursion.
        if (existInfoItems != null && existInfoItems.stream().filter(item -> item.getInfoItemName() != null && item.getInfoItemName().equalsIgnoreCase(name)).count() > 0) {
            return this.getInfoItemNameForImportDataItem(existInfoItems, itemCnName, index + 1);
        }
        return name;

    }

    /***
     * @Description 复制数据项标准规则实例
     *
     * @param metadataEntityInfoItem
     * @param tokenId
     * @return void
     */
    private void copyDataItemDataRuleInstance(MetadataEntityInfoItemPO metadataEntityInfoItem, String tokenId) {
        // A null item is a no-op. Otherwise the source data item's Standard rule instances are
        // fetched, and their configs are saved again against this item's id with the rule ids
        // parsed from dataRule.
        if (metadataEntityInfoItem == null)
            return;
        // 从源标准实例 复制到 新的标准接口
        // 先获取源数据项的标准实例 id  [1,2,3]
        ResultEntity<List<RuleInstanceVO>> ruleInstancesResult = dataStandardClient.getRuleInstanceByFieldId(metadataEntityInfoItem.getDataItemId(), "Standard", tokenId);
        // These instances supply the configs; the rule id list comes from dataRule, not from them.
        List<RuleInstanceVO> instances = ruleInstancesResult.getObj();
        //然后获取源数据项的标准实例详细信息规则配置
        ChooseRuleConfigDTO saveInstance = new ChooseRuleConfigDTO();
        saveInstance.setFieldId(metadataEntityInfoItem.getInfoItemId());
        // Parts that are not numbers are skipped. "12,abc,7" yields rule ids 12 and 7.
        String[] split = metadataEntityInfoItem.getDataRule().split(",");
        List<Long> ids = new ArrayList<>(split.length);
        for (String s : split) {
            try {
                long l = Long.parseLong(s);
                ids.add(l);
            } catch (Exception e) {
                //ignore just skip
            }
        }
        // The save takes the platform code mapped from the default code through PLAT_CODE_MAP.
        saveInstance.setPlatCode(DCConst.PLAT_CODE_MAP.get(this.getDefaultCode()));
        saveInstance.setRuleIds(ids);
        saveInstance.setRuleConfigs(new HashMap<>());
        // Each config is stored as JSON text under its rule id. Instances whose rule ids are
        // absent from dataRule still add their config.
        for (RuleInstanceVO instance : instances) {
            saveInstance.getRuleConfigs().put(instance.getRuleId(), JSON.toJSONString(instance.getRuleConfig()));
        }
        //再保存信息项的数据规则实例
        dataStandardClient.saveRuleInstance(saveInstance, this.getDefaultCode(), tokenId);
    }

    /**
     * 导入信息项  如果传入了directoryId ,直接取目录信息的directoryName
     */
    @Override
    public ResultEntity importInfoItem(ImportInfoItemParamDTO importInfoItemParamDTO, String platCode, String tokenId) {

        //失败的字段及异常原因
        StringBuilder errorSbStr = new StringBuilder();
        // The plain lists receive only columns that failed; the All lists receive every column
        // processed. Field imports recover from the plain lists, while table imports and
        // exceptions recover from the All lists.
        Boolean isAddEntity = true;
        MetadataEntityPO oldEntity = null;
        MetadataDirectoryPO directory = null;

        //需要新增或更新的信息项、数据项列表
        List<MetadataEntityInfoItemPO> insertMetadataEntityInfoItemList = new ArrayList<>();
        List<MetadataEntityInfoItemPO> updateMetadataEntityInfoItemList = new ArrayList<>();
        List<MetadataEntityDataItemVO> insertMetadataEntityDataItemList = new ArrayList<>();
        List<MetadataEntityDataItemVO> updateMetadataEntityDataItemList = new ArrayList<>();
        //exception需要回滚的信息项、数据项列表
        List<MetadataEntityInfoItemPO> insertAllMetadataEntityInfoItemList = new ArrayList<>();
        List<MetadataEntityInfoItemPO> updateAllMetadataEntityInfoItemList = new ArrayList<>();
        List<MetadataEntityDataItemVO> insertAllMetadataEntityDataItemList = new ArrayList<>();
        List<MetadataEntityDataItemVO> updateAllMetadataEntityDataItemList = new ArrayList<>();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList =null;
        MetadataEntityPO masterEntity = null;

        // The caller's token replaces the request's, so every helper reading it from the DTO uses
        // the same token.
        importInfoItemParamDTO.setTokenId(tokenId);
        try {
            // A -1 code from entity handling, such as an unresolved directory, ends the import
            // before any column is touched.
            ResultEntity<Map<String, Object>> handleEntityByImportRet = handleEntityByImport(importInfoItemParamDTO);
            if (handleEntityByImportRet.getCode().equals(-1)) {
                return handleEntityByImportRet;
            }
            // The map keys are fixed by handleEntityByImport: isAddEntity, oldEntity, masterEntity
            // and directory.
            Map<String, Object> mapRet = handleEntityByImportRet.getObj();
            isAddEntity = (Boolean) mapRet.get("isAddEntity");
            oldEntity = (MetadataEntityPO) mapRet.get("oldEntity");
            masterEntity = (MetadataEntityPO) mapRet.get("masterEntity");
            directory = (MetadataDirectoryPO) mapRet.get("directory");
            // Cached per data source id in the local parameter DTO. A null means the lookup failed
            // and ends the import.
            DataSourceVO dataSourceVO = this.getDataSourcePO(importInfoItemParamDTO);
            if (dataSourceVO == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_SOURCE_GET_DATASOURCE_BY_ID_FAILED.getCode(), StatusCodeEnum.DATA_SOURCE_GET_DATASOURCE_BY_ID_FAILED.getMessage());
            }
            //根据数据源获取provider
            ResultEntity<DataStructProvider> getDataBaseProviderRet = getDataStructProvider(dataSourceVO, importInfoItemParamDTO);
            // The provider is cached only on success, so a failed creation is returned here and
            // retried on the next request.
            if (!getDataBaseProviderRet.getCode().equals(0)) {
                return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
            }

            // Spatial-table directories and imports without a resolved directory skip this check.
            // When the check runs, the rollback lists are still empty, so only the entity itself
            // is rolled back.
            if (null != directory && !Objects.equals(directory.getDirectoryType(), DCConst.MetadataDirectoryType.SPATIAL_TABLE)) {
                ResultEntity isExistTable = isExistTable(importInfoItemParamDTO, getDataBaseProviderRet.getObj(), dataSourceVO, masterEntity, isAddEntity, oldEntity, directory, insertAllMetadataEntityInfoItemList, updateAllMetadataEntityInfoItemList, insertAllMetadataEntityDataItemList,
                        updateAllMetadataEntityDataItemList);
                if (isExistTable != null) return isExistTable;
            }

            //导入字段  需要区分新增或修改
            ResultEntity<Map<String, Object>> importInfoItemsRet = importInfoItems(masterEntity, importInfoItemParamDTO, getDataBaseProviderRet.getObj(), dataSourceVO, errorSbStr, tokenId, platCode);
            // A failure before the column loop, such as a missing table or an empty structure, is
            // returned without recovery, since no columns were touched.
            if (!importInfoItemsRet.getCode().equals(0)) {
                return importInfoItemsRet;
            } else {
                Map<String, Object> resultMap = importInfoItemsRet.getObj();
                insertMetadataEntityInfoItemList = (List<MetadataEntityInfoItemPO>) resultMap.get("insertMetadataEntityInfoItemList");
                updateMetadataEntityInfoItemList = (List<MetadataEntityInfoItemPO>) resultMap.get("updateMetadataEntityInfoItemList");
                insertMetadataEntityDataItemList = (List<MetadataEntityDataItemVO>) resultMap.get("insertMetadataEntityDataItemList");
                updateMetadataEntityDataItemList = (List<MetadataEntityDataItemVO>) resultMap.get("updateMetadataEntityDataItemList");
                insertAllMetadataEntityInfoItemList = (List<MetadataEntityInfoItemPO>) resultMap.get("insertAllMetadataEntityInfoItemList");
                updateAllMetadataEntityInfoItemList = (List<MetadataEntityInfoItemPO>) resultMap.get("updateAllMetadataEntityInfoItemList");
                insertAllMetadataEntityDataItemList = (List<MetadataEntityDataItemVO>) resultMap.get("insertAllMetadataEntityDataItemList");
                updateAllMetadataEntityDataItemList = (List<MetadataEntityDataItemVO>) resultMap.get("updateAllMetadataEntityDataItemList");
                errorSbStr = (StringBuilder) resultMap.get("errorSbStr");
                //刷新信息项列表
                metadataEntityInfoItemPOList = (List<MetadataEntityInfoItemPO>) resultMap.get("metadataEntityInfoItemPOList");
                //判断是否抛了异常
                if (!StringUtils.isEmpty(errorSbStr.toString())) {
                    // A table import with any failed column is rolled back entirely. A field
                    // import undoes only the failed columns and keeps the ones that succeeded.
                    if (Objects.equals(DCConst.TRUE, importInfoItemParamDTO.getIsImportTable())) {
                        recoverAllErrorData(importInfoItemParamDTO, isAddEntity, oldEntity, insertAllMetadataEntityInfoItemList, updateAllMetadataEntityInfoItemList, insertAllMetadataEntityDataItemList, updateAllMetadataEntityDataItemList, directory, masterEntity, tokenId, platCode);
                    } else {
                        recoverInfoItemAndDataItemErrorData(insertMetadataEntityInfoItemList, updateMetadataEntityInfoItemList,
                                insertMetadataEntityDataItemList, updateMetadataEntityDataItemList, importInfoItemParamDTO, masterEntity, tokenId, importInfoItemParamDTO.getIsResources(), platCode);
                    }
                }
            }
            // Post-processing for Collection and Manage. A failure here is returned only when the
            // result is non-null with a non-zero code.
            ResultEntity rollBackItemsByImportRet = rollBackItemsByImport(importInfoItemParamDTO, masterEntity, dataSourceVO, getDataBaseProviderRet.getObj(), isAddEntity, oldEntity, directory, insertAllMetadataEntityInfoItemList, updateAllMetadataEntityDataItemList,
                    updateAllMetadataEntityInfoItemList, insertAllMetadataEntityDataItemList, metadataEntityInfoItemPOList);
            if (rollBackItemsByImportRet != null && !rollBackItemsByImportRet.getCode().equals(0)) {
                return rollBackItemsByImportRet;
            }
        } catch (Exception ex) {
            // Any exception from the steps above rolls back everything recorded so far, then logs
            // the stack trace and returns a platform-specific error.
            recoverAllErrorData(importInfoItemParamDTO, isAddEntity, oldEntity, insertAllMetadataEntityInfoItemList, updateAllMetadataEntityInfoItemList, insertAllMetadataEntityDataItemList, updateAllMetadataEntityDataItemList, directory, masterEntity, tokenId, platCode);
            return importInfoItemException(importInfoItemParamDTO, tokenId, ExceptionUtil.getStackTraceMsg(ex));
        }
        // Column errors that were recovered still fail the call. The code depends on whether the
        // request's platform code is "Manage", and the message lists the failed columns.
        if (StringUtils.hasText(errorSbStr.toString())) {
            Integer code = Objects.equals(importInfoItemParamDTO.getPlatCode(), "Manage") ? StatusCodeEnum.DATA_RESOURCE_IMPORT_FIELDS_BY_COL_FAILED.getCode() : StatusCodeEnum.DATA_RESOURCE_IMPORT_ITEMS_BY_COL_FAILED.getCode();
            return ResultEntity.errorMessage(code, errorSbStr.toString());
        }
        // On success, the id of the master entity that received the fields.
        return ResultEntity.successMessage(masterEntity.getEntityId());
    }

    /**
     * Returns null when the check does not apply or the table exists. If the master entity's table
     * is missing, everything is rolled back and an error naming that table is returned. View
     * directories, a null data source and an entity without a table name skip the check.
     */
    private ResultEntity isExistTable(ImportInfoItemParamDTO importInfoItemParamDTO, DataStructProvider dataStructProvider, DataSourceVO dataSourceVO, MetadataEntityPO masterEntity, Boolean isAddEntity, MetadataEntityPO oldEntity, MetadataDirectoryPO directory, List<MetadataEntityInfoItemPO> insertAllMetadataEntityInfoItemList, List<MetadataEntityInfoItemPO> updateAllMetadataEntityInfoItemList, List<MetadataEntityDataItemVO> insertAllMetadataEntityDataItemList, List<MetadataEntityDataItemVO> updateAllMetadataEntityDataItemList) {
        //在这里需要检查table是否存在，如果不存在直接回滚，提示不存在
        if (!Objects.equals(importInfoItemParamDTO.getTempDirectory().getDirectoryType(), DCConst.MetadataDirectoryType.VIEW)) {
            // Checks the master entity's table name, which may differ from the request's table
            // when an existing entity already had one.
            if (dataSourceVO != null && !StringUtil.isEmpty(masterEntity.getEntityTableName())) {
                Boolean isExistsTable = dataStructProvider.isExistsTable(masterEntity.getEntityTableName());
                if (!isExistsTable) {
                    //回滚数据
                    recoverAllErrorData(importInfoItemParamDTO, isAddEntity, oldEntity, insertAllMetadataEntityInfoItemList, updateAllMetadataEntityInfoItemList, insertAllMetadataEntityDataItemList, updateAllMetadataEntityDataItemList, directory, masterEntity, importInfoItemParamDTO.getTokenId(), importInfoItemParamDTO.getPlatCode());
                    // The message wording depends on the request's platform code, not on the
                    // default code.
                    if (Objects.equals(importInfoItemParamDTO.getPlatCode(), "Manage")) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ROLL_BACK_ITEMS_BY_IMPORT_FAILED.getCode(), "导入信息项失败,原因:【" + masterEntity.getEntityTableName() + "】表不存在");
                    }
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ROLL_BACK_FIELDS_BY_IMPORT_FAILED.getCode(), "导入字段失败,原因:【" + masterEntity.getEntityTableName() + "】表不存在");
                }
            }
        }
        return null;
    }

    /***
     * @Description 根据数据源获取provider
     *
     * @param dataSourceVO
     * @param importInfoItemParamDTO
     * @return ResultEntity<DataStructProvider>
     */
    private ResultEntity<DataStructProvider> getDataStructProvider(DataSourceVO dataSourceVO, ImportInfoItemParamDTO importInfoItemParamDTO) {
        // Providers are cached per data source id within one import request, so repeated calls
        // reuse one provider.
        Map<Long, DataStructProvider> providerMap = importInfoItemParamDTO.getImportInfoItemLocalParamDTO().getProviderMap();
        if (providerMap.containsKey(importInfoItemParamDTO.getDataSourceId()))
            return ResultEntity.successMessage(providerMap.get(importInfoItemParamDTO.getDataSourceId()));
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        ResultEntity<DataStructProvider> dataBaseProviderRt = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        // Only a successful provider is cached; failures are returned as they are.
        if (dataBaseProviderRt.getCode() == 0) {
            providerMap.put(importInfoItemParamDTO.getDataSourceId(), DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj());
        }
        return dataBaseProviderRt;
    }

    /***
     * @Description 获取数据源
     *
     * @param importInfoItemParamDTO
     * @return DataSourceVO
     */
    private DataSourceVO getDataSourcePO(ImportInfoItemParamDTO importInfoItemParamDTO) {
        // Data sources are cached per id within one request. A failed lookup caches null, so later
        // calls in the same request return null without asking again.
        Map<Long, DataSourceVO> dataSourceMap = importInfoItemParamDTO.getImportInfoItemLocalParamDTO().getDataSourceMap();
        DataSourceVO dataSourceVO = null;
        if (dataSourceMap.containsKey(importInfoItemParamDTO.getDataSourceId())) {
            dataSourceVO = dataSourceMap.get(importInfoItemParamDTO.getDataSourceId());
        } else {
            dataSourceVO = (DataSourceVO) dataStandardClient.
                    getDataSourceInfoDoNotDecryptById(importInfoItemParamDTO.getDataSourceId(), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId()).getObj();
            // containsKey is true even for a cached null, which is why a failed lookup is not
            // retried.
            dataSourceMap.put(importInfoItemParamDTO.getDataSourceId(), dataSourceVO);
        }
        return dataSourceVO;
    }

    /**
     * 判断是否是系统字段
     */
    @Override
    public Boolean isSystemField(String fieldName) {
        // True when the name matches one of the eight base system fields, including DBID, ignoring
        // case. A null name matches none and gives false.
        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS).equalsIgnoreCase(fieldName) ||
                SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(fieldName) ||
                SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME).equalsIgnoreCase(fieldName) ||
                SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(fieldName) ||
                SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME).equalsIgnoreCase(fieldName) ||
                SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID).equalsIgnoreCase(fieldName) ||
                SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).equalsIgnoreCase(fieldName) ||
                SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID).equalsIgnoreCase(fieldName)
        ) {
            return true;
        }

        return false;
    }

    /***
     * @Description 根据数据库类型、数据类型获取标准类型的数据库对应类型
     *
     * @param dbType
     * @param dataType
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public String getDBColumnType(String dbType, String dataType, String platCode, String tokenId) {
        // 调用标准获取 对应数据类型的数据库
        MetadataTypeVO metadataTypeVO = (MetadataTypeVO) dataStandardClient.getMetadataTypeByDataTypeName(dataType, platCode, tokenId).getObj();

        // Returns the column type for mysql, sqlserver, oracle, postgresql, dm or kingbase,
        // matched ignoring case. Any other type yields an empty string. The standard service is
        // called once per call, so each system column added elsewhere costs one lookup.
        String dbColumnType = "";
        if (dbType.equalsIgnoreCase("mysql")) {
            dbColumnType = metadataTypeVO.getMysqlDbType();
        } else if (dbType.equalsIgnoreCase("sqlserver")) {
            dbColumnType = metadataTypeVO.getSqlDbType();
        } else if (dbType.equalsIgnoreCase("oracle")) {
            dbColumnType = metadataTypeVO.getOracleDbType();
        }else if (dbType.equalsIgnoreCase("postgresql")) {
            dbColumnType = metadataTypeVO.getPgsqlDbType();
        }else if (dbType.equalsIgnoreCase("dm")) {
            dbColumnType = metadataTypeVO.getDm8DbType();
        }else if (dbType.equalsIgnoreCase("kingbase")){
            dbColumnType = metadataTypeVO.getKingBaseDbType();
        }

        return dbColumnType;
    }

    /**
     * 数据标准类型对应多个数据库类型
     */
    @Override
    public List<String> getDBColumnTypeMapping(String dbType, String dataType, String platCode, String tokenId) {
        // 调用标准获取 对应数据类型的数据库
        MetadataTypeVO metadataTypeVO = (MetadataTypeVO) dataStandardClient.getMetadataTypeByDataTypeName(dataType, platCode, tokenId).getObj();
        // Reads the same metadata type as getDBColumnType, but returns the database's mapping
        // names instead of a single column type.
        String dbmapping = "";
        if (dbType.equalsIgnoreCase("mysql")) {
            dbmapping = metadataTypeVO.getMysqlDbMapping();
        } else if (dbType.equalsIgnoreCase("sqlserver")) {
            dbmapping = metadataTypeVO.getSqlDbMapping();
        } else if (dbType.equalsIgnoreCase("oracle")) {
            dbmapping = metadataTypeVO.getOracleDbMapping();
        }else if (dbType.equalsIgnoreCase("postgresql")) {
            dbmapping = metadataTypeVO.getPgsqlDbMapping();
        } else if (dbType.equalsIgnoreCase("kingbase")){
            dbmapping = metadataTypeVO.getKingBaseDbMapping();
        }else if (dbType.equalsIgnoreCase("dm")) {
            dbmapping = metadataTypeVO.getDm8DbMapping();
        }

        // "int,integer" becomes [int, integer], a fixed-size list from Arrays.asList. Parts are
        // not trimmed, so "int, integer" keeps the leading space.
        String splitChar = ",";
        // A mapping with no comma becomes a one-element list that can be changed.
        if (StringUtils.hasText(dbmapping) && dbmapping.contains(splitChar)) {
            List<String> result = Arrays.asList(dbmapping.split(splitChar));
            return result;
        }else if (StringUtils.hasText(dbmapping) && !dbmapping.contains(splitChar)){
            List<String> result = new ArrayList<>();
            result.add(dbmapping);
            return result;
        }
        // An empty or missing mapping, or an unknown database type, yields null rather than an
        // empty list.
        return null;
    }

    /**
     * 信息项异常化处理
     *
     * @param importInfoItemParamDTO
     * @param tokenId
     * @param stackTraceMsg
     * @return
     */
    private ResultEntity importInfoItemException(ImportInfoItemParamDTO importInfoItemParamDTO, String tokenId, String stackTraceMsg) {
        // Sends the stack trace to the error log queue, then picks the error code by whether the
        // request's platform code is "Manage". The token passed in is not used; the log takes the
        // request's token.
        writeErrorLog(stackTraceMsg, "导入信息项importInfoItem失败", importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId());
        if (Objects.equals(importInfoItemParamDTO.getPlatCode(), "Manage")) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_ITEMS_ERROR_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_IMPORT_ITEMS_ERROR_FAILED.getMessage());
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_FIELDS_ERROR_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_IMPORT_FIELDS_ERROR_FAILED.getMessage());
    }


    /**
     * 处理 MetadataEntityPO,并根据原元数据实体是否存在来判断是更新元数据信息项,还是新增元数据信息项
     *
     * @param importInfoItemParamDTO
     * @return
     */
    private ResultEntity<Map<String, Object>> handleEntityByImport(ImportInfoItemParamDTO importInfoItemParamDTO) {

        // Finds the master entity for the directory or creates one. The returned map keys
        // (isAddEntity, oldEntity, masterEntity, directory) are read by importInfoItem and passed
        // to the recovery methods.
        Map<String, Object> result = new HashMap<>();
        ResAndDataEntityDTO masterEntity = null;
        MetadataDirectoryPO directory = null;
        // Without a directory id, no lookup is made, and a new master entity is always built.
        if (importInfoItemParamDTO.getDirectoryId() != null) {
            masterEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(importInfoItemParamDTO.getDirectoryId(), importInfoItemParamDTO.getIsResources(), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId());
        }
        Boolean isAddEntity = false;
        ResAndDataEntityDTO oldEntity = null;
        // No master entity yet: the directory is resolved first, then a new master entity is built
        // from the request.
        if (masterEntity == null) {
            // A temp directory is inserted as a directory record before use, and for the resource
            // category a path-update message is also queued.
            if (importInfoItemParamDTO.getTempDirectory() != null) {
                //数据资源接口 需添加至资源目录表中
                ResAndDataDirectoryDTO resAndDataDirectoryDTO = new ResAndDataDirectoryDTO();
                // The temp directory's fields are copied into the resource directory DTO that is
                // inserted.
                BeanUtils.copyProperties(importInfoItemParamDTO.getTempDirectory(),resAndDataDirectoryDTO );

                MetadataManager.insertMetadataDirectory(resAndDataDirectoryDTO,importInfoItemParamDTO.getPlatCode(),importInfoItemParamDTO.getIsResources());
                if (DCConst.DataResourceCategory.RES.equals(importInfoItemParamDTO.getIsResources())) {
                    RabbitMQUtil.publish("DC.Resource.updateDirectoryPath", new UpdateDirectoryPathDTO(resAndDataDirectoryDTO, importInfoItemParamDTO.getPlatCode()));
                }
                directory = importInfoItemParamDTO.getTempDirectory();
            } else {
                directory = MetadataManager.selectDirectoryByDirectoryId(importInfoItemParamDTO.getDirectoryId(), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getIsResources());
            }
            // No directory means no entity can be created, so -1 is returned and importInfoItem
            // stops.
            if (directory == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_DIRECTORY_INFO_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_DIRECTORY_INFO_FAILED.getMessage());
            }
            // New master entity: its name comes from the directory, its description is the table
            // name, and its entity id comes from the request.
            masterEntity = new ResAndDataEntityDTO();
            masterEntity.setIsMasterEntity(1);
            masterEntity.setDataSchemaName(importInfoItemParamDTO.getSchemaName());
            masterEntity.setEntityTableName(importInfoItemParamDTO.getTableName());
            masterEntity.setDirectoryId(directory.getDirectoryId());
            masterEntity.setEntityName(directory.getDirectoryName());
            masterEntity.setEntityId(importInfoItemParamDTO.getEntityId());
            masterEntity.setCreateTime(new Date());
            masterEntity.setIsDelete(0);
            masterEntity.setDataSourceId(importInfoItemParamDTO.getDataSourceId());
            masterEntity.setDescription(importInfoItemParamDTO.getTableName());
            masterEntity.setUserId(importInfoItemParamDTO.getUserId());
            masterEntity.setOrganizationId(importInfoItemParamDTO.getOrganizationId());
            masterEntity.setUpdateTime(new Date());
            masterEntity.setDataCategory(importInfoItemParamDTO.getTempDirectory().getDataCategory());
            // The saved entity replaces the local one, so callers see whatever the save returned.
            masterEntity = MetadataManager.saveCommonMetadataEntity(masterEntity, importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getIsResources(), importInfoItemParamDTO.getTokenId());
        } else {
            // Only the Manage platform loads the directory here. For other platforms it stays
            // null, so importInfoItem skips the table check for an existing entity.
            if ("Manage".equals(importInfoItemParamDTO.getPlatCode())) {
                directory = MetadataManager.selectDirectoryByDirectoryId(importInfoItemParamDTO.getDirectoryId(), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getIsResources());
            }
            isAddEntity = false;
            // A copy taken before any change; recoverAllErrorData writes it back on failure.
            oldEntity = new ResAndDataEntityDTO();
            BeanUtils.copyProperties(masterEntity, oldEntity);
            //更新schemaName
            Boolean needUpdateEntity = false;
            // An existing table name is never replaced; only an empty one is filled from the
            // request.
            if (StringUtils.isEmpty(masterEntity.getEntityTableName())) {
                masterEntity.setEntityTableName(importInfoItemParamDTO.getTableName());
                needUpdateEntity = true;
            }
            // A schema equal to the default "dbo" counts as unset and is overwritten, so an import
            // from another schema replaces it.
            if (StringUtils.isEmpty(masterEntity.getDataSchemaName()) || Objects.equals(masterEntity.getDataSchemaName(), DEFAULT_SCHEMA)) {
                masterEntity.setDataSchemaName(importInfoItemParamDTO.getSchemaName());
                needUpdateEntity = true;
            }
            // Saves only when the table name or schema changed, avoiding a write on repeat
            // imports.
            if (needUpdateEntity) {
                masterEntity.setUpdateTime(new Date());
                MetadataManager.saveCommonMetadataEntity(masterEntity, importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getIsResources(), importInfoItemParamDTO.getTokenId());
            }
        }
        // oldEntity is null when a new entity was created.
        result.put("isAddEntity", isAddEntity);
        result.put("oldEntity", oldEntity);
        result.put("masterEntity", masterEntity);
        result.put("directory", directory);
        return ResultEntity.successMessage(result);
    }

    /**
     * 导入信息项
     *
     * @param masterEntity
     * @param importInfoItemParamDTO
     * @param dataStructProvider
     * @param dataSourceVO
     * @param errorSbStr
     * @param tokenId
     * @param platCode
     * @return
     */
    private ResultEntity<Map<String, Object>> importInfoItems(MetadataEntityPO masterEntity, ImportInfoItemParamDTO importInfoItemParamDTO, DataStructProvider dataStructProvider, DataSourceVO dataSourceVO, StringBuilder errorSbStr, String tokenId, String platCode) {
        Map<String, Object> resultMap = new HashMap<>();
        List<MetadataEntityInfoItemPO> insertMetadataEntityInfoItemList = new ArrayList<>();
        List<MetadataEntityInfoItemPO> updateMetadataEntityInfoItemList = new ArrayList<>();
        List<MetadataEntityDataItemVO> insertMetadataEntityDataItemList = new ArrayList<>();
        List<MetadataEntityDataItemVO> updateMetadataEntityDataItemList = new ArrayList<>();
        //exception需要回滚的信息项、数据项列表
        List<MetadataEntityInfoItemPO> insertAllMetadataEntityInfoItemList = new ArrayList<>();
        List<MetadataEntityInfoItemPO> updateAllMetadataEntityInfoItemList = new ArrayList<>();
        List<MetadataEntityDataItemVO> insertAllMetadataEntityDataItemList = new ArrayList<>();
        List<MetadataEntityDataItemVO> updateAllMetadataEntityDataItemList = new ArrayList<>();
        MetadataEntityInfoItemPO tempInfoItem = null;
        MetadataEntityDataItemVO tempDataItem = null;

        // The starting order for new fields. getColumnDTOList later reassigns only its own copy of
        // the parameter, so this local value is the one used.
        int inEntityOrder = (Integer) ((InfoItemManager) ServiceUtil.getInfoItemManager(this.getDefaultCode(), InfoItemManager.class)).getInfoItemMaxOrder(masterEntity.getEntityId(), platCode, importInfoItemParamDTO.getIsResources(), importInfoItemParamDTO.getTokenId()).getObj();

        IMetadataDao metadataDao = (IMetadataDao) ServiceUtil.getMetadataDao(importInfoItemParamDTO.getPlatCode(), IMetadataDao.class);
        //获取存量信息项列表
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(masterEntity.getEntityId(), importInfoItemParamDTO.getIsResources(), platCode, tokenId);
        //获取物理字段
        List<Long> dataItemIds = metadataEntityInfoItemPOList.stream().map(m -> m.getDataItemId()).collect(Collectors.toList());
        // Existing data items are fetched only when the current fields reference any; otherwise
        // the remote call is skipped.
        List<MetadataEntityDataItemVO> metadataEntityDataItemPOList = CollectionUtils.isEmpty(dataItemIds) ? new ArrayList<>() : (List<MetadataEntityDataItemVO>) dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, platCode, importInfoItemParamDTO.getTokenId()).getObj();
        //此处需要判断表是否存在
        ResultEntity<List<DBColumnDTO>> getColumnDTOListRet = getColumnDTOList(importInfoItemParamDTO, masterEntity, dataStructProvider, inEntityOrder, dataSourceVO, metadataEntityInfoItemPOList);
        // A missing table or empty structure ends the import before any column is saved.
        if (!getColumnDTOListRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getColumnDTOListRet.getCode(), getColumnDTOListRet.getMsg());
        }
        List<DBColumnDTO> dbColumnDTOList = getColumnDTOListRet.getObj();
        // Selects the wording of the error log and messages only.
        boolean isManager = Objects.equals(platCode, "Manage");
        List<String> errorFields = new ArrayList<>();
        // Starts as every requested column name. Each column found in the table removes itself, so
        // what remains lists requested columns the table lacks.
        List<String> failFields = new ArrayList<>(importInfoItemParamDTO.getImportFieldList().keySet());

        List<MetadataEntityDataItemDTO> addMetadataEntityDataItemDTOList = new ArrayList<>();
        // Prefetches as many ids as there are table columns, including columns that are not
        // imported; unused ids are left in the list.
        initStandardClientWorkerIdList(importInfoItemParamDTO, dbColumnDTOList.size());
        ResultEntity<Map<String, Object>> addInfoItemAndDataItemRet = null;
        for (int i = 0; i < dbColumnDTOList.size(); i++) {
            Boolean isAddInfoItem = true;
            Boolean isAddDataItem = true;
            tempInfoItem = null;
            tempDataItem = null;
            // Snapshot used to undo the order advance if this column fails.
            int columnStartOrder = inEntityOrder;
            DBColumnDTO dbColumnDTO = dbColumnDTOList.get(i);
            try {
                // Columns not in the import list are skipped. Bad names throw here and are handled
                // in the catch as failed columns.
                if (!isNeedImport(importInfoItemParamDTO, dbColumnDTO)) continue;
                // The removal is skipped once failFields is empty. With {a,b,c} requested and a
                // table holding a and b, only c remains and is reported as failed.
                if (!failFields.isEmpty() && importInfoItemParamDTO.getImportFieldList().containsKey(dbColumnDTO.getColumnName())) {
                    failFields.remove(dbColumnDTO.getColumnName());
                }
                addInfoItemAndDataItemRet = this.getAddInfoItemAndDataItem(dbColumnDTO, importInfoItemParamDTO, dataSourceVO, metadataEntityInfoItemPOList, metadataEntityDataItemPOList, platCode);
                if (addInfoItemAndDataItemRet.getCode().equals(0)) {
                    Map<String, Object> retMap = addInfoItemAndDataItemRet.getObj();
                    tempInfoItem = (MetadataEntityInfoItemPO) retMap.get("tempInfoItem");
                    tempDataItem = (MetadataEntityDataItemVO) retMap.get("tempDataItem");
                    // An existing item matched by name is updated, and a new one is created when
                    // there is no match.
                    isAddInfoItem = tempInfoItem == null;
                    // A data item is added when the info item is new or when the existing item has
                    // no data item.
                    isAddDataItem = isAddInfoItem || tempInfoItem.getDataItemId() == null;
                } else {
                    return addInfoItemAndDataItemRet;
                }
                //tempInfoItem为null时新建信息项，否则更新已有信息项
                Map<String, Object> result = this.saveItemInfoFromImport(tempInfoItem, dbColumnDTO, inEntityOrder, importInfoItemParamDTO, DCConst.FALSE, masterEntity, tempDataItem, addMetadataEntityDataItemDTOList, tokenId, platCode);
                // The save step returns the final flags and the advanced order.
                isAddInfoItem = (Boolean) result.get("isAddInfoItem");
                isAddDataItem = (Boolean) result.get("isAddDataItem");
                // Until this line runs, inEntityOrder still equals columnStartOrder, so a failure
                // inside the save leaves nothing to undo.
                inEntityOrder = (Integer) result.get("inEntityOrder");
                // Records the processed column in the All lists only.
                recordRollBackItems(tempInfoItem, tempDataItem, isAddInfoItem, isAddDataItem, insertAllMetadataEntityInfoItemList, updateAllMetadataEntityInfoItemList, insertAllMetadataEntityDataItemList, updateAllMetadataEntityDataItemList);
            } catch (Exception ex) {
                // Per-column failures are logged and collected, and the loop goes on to the next
                // column.
                addImportInfoItemErrorLogDTO(isManager, dbColumnDTO, importInfoItemParamDTO, ex);
                errorFields.add(dbColumnDTO.getColumnName());
                //回退一位
                if (inEntityOrder > columnStartOrder) {
                    inEntityOrder--;
                }
                // Failed columns go into both the plain and the All lists. tempInfoItem is null
                // when the failure came before the lookup, and then nothing is recorded for the
                // info item.
                recordRollBackItemsByException(tempInfoItem, tempDataItem, isAddInfoItem, isAddDataItem, insertMetadataEntityInfoItemList, updateMetadataEntityInfoItemList, insertMetadataEntityDataItemList, updateMetadataEntityDataItemList, insertAllMetadataEntityInfoItemList,  updateAllMetadataEntityInfoItemList,  insertAllMetadataEntityDataItemList,  updateAllMetadataEntityDataItemList);
            }
        }
        //批量添加dataItem
        if (!CollectionUtils.isEmpty(addMetadataEntityDataItemDTOList)) {
            // New data items are created in one batch after the loop. Info items saved in the loop
            // already refer to their pre-assigned ids.
            dataStandardClient.batchAddMetadataEntityDataItemList(addMetadataEntityDataItemDTOList, importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId());
        }
        // Merges missing and failed columns into one message appended to errorSbStr.
        getErrorStr(failFields, errorFields, isManager, errorSbStr);
        resultMap.put("insertMetadataEntityInfoItemList", insertMetadataEntityInfoItemList);
        resultMap.put("updateMetadataEntityInfoItemList", updateMetadataEntityInfoItemList);
        resultMap.put("insertMetadataEntityDataItemList", insertMetadataEntityDataItemList);
        resultMap.put("updateMetadataEntityDataItemList", updateMetadataEntityDataItemList);
        resultMap.put("insertAllMetadataEntityInfoItemList", insertAllMetadataEntityInfoItemList);
        resultMap.put("updateAllMetadataEntityInfoItemList", updateAllMetadataEntityInfoItemList);
        resultMap.put("insertAllMetadataEntityDataItemList", insertAllMetadataEntityDataItemList);
        resultMap.put("updateAllMetadataEntityDataItemList", updateAllMetadataEntityDataItemList);
        resultMap.put("errorSbStr", errorSbStr);
        // Fields are reloaded after the saves, so rollBackItemsByImport works with the current
        // list.
        metadataEntityInfoItemPOList=((IInfoItem)ServiceUtil.getInfoItemManager(this.getDefaultCode(), IInfoItem.class)).getEntityInfoItemsByEntityId(masterEntity.getEntityId(), this.getDefaultCode(), importInfoItemParamDTO.getIsResources(), tokenId);
             resultMap.put("metadataEntityInfoItemPOList", metadataEntityInfoItemPOList);
        return ResultEntity.successMessage(resultMap);
    }

    /**
     * The log message names the failed column and says info item or field depending on isManager.
     */
    private void addImportInfoItemErrorLogDTO(Boolean isManager, DBColumnDTO dbColumnDTO, ImportInfoItemParamDTO importInfoItemParamDTO, Exception ex) {
        writeErrorLog(ExceptionUtil.getStackTraceMsg(ex), "根据列'{" + dbColumnDTO.getColumnName() + "}'导入" + (isManager ? "信息项" : "字段") + "失败", importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId());
    }

    /**
     * Publishes an error-level entry with the stack trace to the shared log queue.
     */
    private void writeErrorLog(String stackTraceMsg, String msg, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackTraceMsg);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /***
     * @Description 预取标准服务的主键列表
     *
     * @param importInfoItemParamDTO
     * @param count
     * @return void
     */
    private void initStandardClientWorkerIdList(ImportInfoItemParamDTO importInfoItemParamDTO, int count) {
        // A count of 0 is a no-op. On failure the previous list is kept, and
        // saveItemInfoFromImport falls back to local WorkerId ids once the list runs out.
        if (count == 0) return;
        ResultEntity<List<Long>> workerIdListRt = dataStandardClient.getWorkerIdList(count);
        if (workerIdListRt.getCode() == 0) {
            importInfoItemParamDTO.getImportInfoItemLocalParamDTO().setWorkerIdList(workerIdListRt.getObj());
        }
    }

    private void getErrorStr(List<String> failFields, List<String> errorFields, boolean isManager, StringBuilder errorSbStr) {
        // Requested columns missing from the table are added to the failed list, skipping names
        // already there.
        if (!failFields.isEmpty()) {
            // 表中未找到的字段也记为失败
            for (int i = 0; i < failFields.size(); i++) {
                if (!errorFields.contains(failFields.get(i))) errorFields.add(failFields.get(i));
            }
        }
        // For failed a and b, the message lists "a、b" in one bracket.
        if (!errorFields.isEmpty()) {
            String str = org.apache.commons.lang3.StringUtils.join(errorFields, "、");
            errorSbStr.append("根据列【" + str + "】导入" + (isManager ? "信息项" : "字段") + "失败");
        }
    }

    /***
     * @Description获取列信息DTO
     *
     * @param importInfoItemParamDTO
     * @param masterEntity
     * @param dataStructProvider
     * @param inEntityOrder
     * @param dataSourceVO
     * @param metadataEntityInfoItemPOList
     * @return ResultEntity<List < DBColumnDTO>>
     */
    private ResultEntity<List<DBColumnDTO>> getColumnDTOList(ImportInfoItemParamDTO importInfoItemParamDTO, MetadataEntityPO masterEntity, DataStructProvider dataStructProvider, Integer inEntityOrder, DataSourceVO dataSourceVO, List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList) {
        // This assignment changes only the local parameter; importInfoItems keeps its own order
        // value.
        inEntityOrder = getMaxOrder(metadataEntityInfoItemPOList); // 获取ITEM最大的顺序值(不包含系统字段)
        // 非视图，再调用
        if (!Objects.equals(importInfoItemParamDTO.getTempDirectory().getDirectoryType(), DCConst.MetadataDirectoryType.VIEW)) {
            // Views skip the check. Here the request's table name is checked, while isExistTable
            // checks the entity's table.
            Boolean isExistTable = dataStructProvider.isExistsTable(importInfoItemParamDTO.getTableName());
            if (!isExistTable) {
                // The message wording follows this manager's default code rather than the
                // request's platform code.
                if (this.getDefaultCode().equals("Manage")) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ROLL_BACK_ITEMS_BY_IMPORT_FAILED.getCode(), "导入信息项失败,原因:【" + importInfoItemParamDTO.getTableName() + "】表不存在");
                }
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ROLL_BACK_FIELDS_BY_IMPORT_FAILED.getCode(), "导入字段失败,原因:【" + importInfoItemParamDTO.getTableName() + "】表不存在");
            }
        }
        // Reads the column cache keyed "<dataSourceId>_<table>", for example "5_orders". On a miss
        // the structure is fetched from the database.
        List<DBColumnDTO> dbColumnDTOList = (List<DBColumnDTO>) importInfoItemParamDTO.getImportInfoItemLocalParamDTO().getColumnListMap().get(dataSourceVO.getId() + "_" + importInfoItemParamDTO.getTableName());
        if (dbColumnDTOList == null) {
            dbColumnDTOList = dataStructProvider.getEntityDbTableStruct(importInfoItemParamDTO.getTableName(), null);
        }
        // A table with no readable columns is treated as a structure read failure.
        if (dbColumnDTOList == null || dbColumnDTOList.isEmpty()) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_TABLE_STRUCTURE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_TABLE_STRUCTURE_FAILED.getMessage());
        }
        return ResultEntity.successMessage(dbColumnDTOList);
    }

    /**
     * Returns one past the order of the last non-system, named item in list order. For [a(1),
     * b(2), SYNC_STATUS(3)] it skips the system field and returns 3. An empty or null list returns
     * 1.
     */
    private int getMaxOrder(List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList) {
        if (metadataEntityInfoItemPOList != null && !metadataEntityInfoItemPOList.isEmpty()) {
            for (int i = metadataEntityInfoItemPOList.size() - 1; i > -1; i--) {
                MetadataEntityInfoItemPO item = metadataEntityInfoItemPOList.get(i);
                Boolean isSysField = isSystemField(item.getInfoItemName());
                if (StringUtils.hasText(item.getInfoItemName()) && !isSysField) {
                    // Uses list position, not the maximum order: the first qualifying item from
                    // the end wins.
                    return item.getInfoItemOrder() + 1;
                }
            }
        }
        return 1;
    }

    /**
     * @param importInfoItemParamDTO
     * @param masterEntity
     * @param dataSourceVO
     * @param dataStructProvider
     * @param isAddEntity
     * @param oldEntity
     * @param directory
     * @param insertAllMetadataEntityInfoItemList
     * @param updateAllMetadataEntityDataItemList
     * @param updateAllMetadataEntityInfoItemList
     * @param insertAllMetadataEntityDataItemList
     * @return
     * @throws Exception
     * @Description 信息项或者字段导入结束后, 回滚操作
     */
    private ResultEntity rollBackItemsByImport(ImportInfoItemParamDTO importInfoItemParamDTO, MetadataEntityPO masterEntity, DataSourceVO dataSourceVO, DataStructProvider dataStructProvider,
                                               Boolean isAddEntity, MetadataEntityPO oldEntity, MetadataDirectoryPO directory, List<MetadataEntityInfoItemPO> insertAllMetadataEntityInfoItemList, List<MetadataEntityDataItemVO> updateAllMetadataEntityDataItemList,
                                               List<MetadataEntityInfoItemPO> updateAllMetadataEntityInfoItemList, List<MetadataEntityDataItemVO> insertAllMetadataEntityDataItemList, List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList) throws Exception {
       // Only Collection table imports create default collection data. A failure there rolls
       // everything back and is returned.
       if (Objects.equals(importInfoItemParamDTO.getPlatCode(), "Collection")) {
            ResultEntity strNew = null;
            // strNew stays null for field imports, so the check below passes.
            if (Objects.equals(DCConst.TRUE, importInfoItemParamDTO.getIsImportTable())){
                strNew = this.createDataCollectionDefaultData(importInfoItemParamDTO.getTempDirectory().getDirectoryId(), importInfoItemParamDTO.getTempDirectory(),  masterEntity,  metadataEntityInfoItemPOList, importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId(), importInfoItemParamDTO.getIsResources());
            }

            if (strNew != null && !strNew.getCode().equals(0)) {
                recoverAllErrorData(importInfoItemParamDTO, isAddEntity, oldEntity, insertAllMetadataEntityInfoItemList, updateAllMetadataEntityInfoItemList, insertAllMetadataEntityDataItemList, updateAllMetadataEntityDataItemList, directory, masterEntity, importInfoItemParamDTO.getTokenId(), importInfoItemParamDTO.getPlatCode());
                return strNew;
            }
         }
        //仅管理平台导入表时处理系统字段
        if (importInfoItemParamDTO.getPlatCode().equals("Manage")
                && !directory.getDirectoryType().equals(DCConst.MetadataDirectoryType.VIEW) && Objects.equals(importInfoItemParamDTO.getIsImportTable(), DCConst.TRUE)) {
            // Reached only for Manage table imports of non-view directories. The directory must be
            // non-null on this path.
            handleManagerSysFieldByImport(importInfoItemParamDTO, masterEntity, metadataEntityInfoItemPOList, dataStructProvider); // 检查DBID, 添加管理平台专有的系统字段
        }
        // Exceptions from the steps above are not caught here; they reach importInfoItem's catch.
        return ResultEntity.successMessage(true);
    }

    /***
     * @Description 处理管理平台系统字段
     *
     * @param importInfoItemParamDTO
     * @param masterEntity
     * @param metadataEntityInfoItemPOList
     * @param dataStructProvider
     * @return void
     */
    private void handleManagerSysFieldByImport(ImportInfoItemParamDTO importInfoItemParamDTO, MetadataEntityPO masterEntity, List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList, DataStructProvider dataStructProvider) throws Exception {
        // Registers DBID and the system fields in metadata first, then changes the physical table.
        // The DBID column and primary key changes happen only when the table is empty, while the
        // other system columns are added either way.
        int defaultLength = 50;
        Boolean isExistData = dataStructProvider.isExistData(masterEntity.getEntityTableName());
        // Creates any missing DBID and system info items before the physical columns are touched.
        createSyncStatus(importInfoItemParamDTO.getPlatCode(), masterEntity, metadataEntityInfoItemPOList, null, importInfoItemParamDTO.getTokenId(), importInfoItemParamDTO.getIsResources());

        // 如果表不存在数据 , 需要检查是否存在主键, 存在先删除, 再新增DBID列
        if (!isExistData) {
            // 检查DBID相关的性质
            List<Map<String, Object>> pkField = dataStructProvider.getTableConstraintIndexName(masterEntity.getEntityTableName(), "pk");
            // An existing primary key is dropped so that DBID can be added on an empty table.
            if (pkField != null && !pkField.isEmpty()) {
                String dbName = dataStructProvider.currentDataSource.getType().equalsIgnoreCase("dm") ? dataStructProvider.currentDataSource.getDbSchema() : dataStructProvider.currentDataSource.getDbName();
                List<DBColumnDTO> dtStruct = dataStructProvider.getEntityDbTableStruct(masterEntity.getEntityTableName(), null) ;
                // Primary key columns are read before the drop, while the structure still flags
                // them.
                List<DBColumnDTO> primaryKeyList  = getPrimaryKeyColumn(dtStruct);

                // Dropping the key clears NOT NULL on dm, so the former key columns are set back
                // to NOT NULL below.
                dataStructProvider.delTablePK(masterEntity.getEntityTableName(), null);
                if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("dm") && primaryKeyList!=null && primaryKeyList.size() > 0) {
                    for (DBColumnDTO dbColumnDTO : primaryKeyList) {
                        dataStructProvider.setColumnIsNotNull(masterEntity.getEntityTableName(), dbColumnDTO.getColumnName(), dbColumnDTO.getDataType(), dbColumnDTO.getDataLength(), dbColumnDTO.getScale());
                    }
                }
            }

            // Same mapping as getModeColumnType: 36-character text types in GUID mode, otherwise
            // bigint; unlisted database types get char(36) or bigint.
            String columnType = "";
            boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
            if (dataStructProvider.currentDataSource.getType().equals("postgresql")) {
                if (isGuid) {
                    columnType = "character varying(36)";
                } else {
                    columnType = "bigint";
                }
            } else if (dataStructProvider.currentDataSource.getType().equals("kingbase")) {
                if (isGuid) {
                    columnType ="character(36)";
                } else {
                    columnType ="bigint";
                }
            }else if (dataStructProvider.currentDataSource.getType().equals("dm")) {
                if (isGuid) {
                    columnType = "varchar(36)";
                } else {
                    columnType = "bigint";
                }
            }else if (dataStructProvider.currentDataSource.getType().equals("sqlserver")) {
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
            // Length 36 is passed except for kingbase in GUID mode, where null is passed.
            dataStructProvider.addColumn(masterEntity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), columnType, DCConst.TRUE, DCConst.FALSE, isGuid&&dataStructProvider.currentDataSource.getType().equals("kingbase")?null:36, null); // 关键DBID

        }
        // Each remaining system column gets its type from getDBColumnType, one remote lookup per
        // column.
        dataStructProvider.addColumn(masterEntity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.START_TIME), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId()), DCConst.FALSE, DCConst.TRUE, null, null);
        dataStructProvider.addColumn(masterEntity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.SYNC_STATUS), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId()), DCConst.FALSE, DCConst.TRUE, 1, 0);
        dataStructProvider.addColumn(masterEntity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.LAST_MODIFY_TIME), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId()), DCConst.FALSE, DCConst.TRUE, 1, 0);
        dataStructProvider.addColumn(masterEntity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.USER_NAME), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId()), DCConst.FALSE, DCConst.TRUE, defaultLength, 0);
        dataStructProvider.addColumn(masterEntity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.INTERFACE_ID), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId()), DCConst.FALSE, DCConst.TRUE, defaultLength, 0);
        dataStructProvider.addColumn(masterEntity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.IS_DELETE), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId()), DCConst.FALSE, DCConst.TRUE, 1, 0);
        dataStructProvider.addColumn(masterEntity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.INTERFACE_USER_ID), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId()), DCConst.FALSE, DCConst.TRUE, defaultLength, 0);
    }

    /**
     * @param importParam
     * @param isAddEntity
     * @param oldEntity
     * @param insertMetadataEntityInfoItemList
     * @param updateMetadataEntityInfoItemList
     * @param insertMetadataEntityDataItemList
     * @param updateMetadataEntityDataItemList
     * @param entity
     * @return
     * @Description 信息项或者字段或者表导入失败时,所有数据回滚操作(通常是抛出异常或者非正常退出)
     */
    private void recoverAllErrorData(ImportInfoItemParamDTO importParam, Boolean isAddEntity, MetadataEntityPO oldEntity, List<MetadataEntityInfoItemPO> insertMetadataEntityInfoItemList, List<MetadataEntityInfoItemPO> updateMetadataEntityInfoItemList,
                                     List<MetadataEntityDataItemVO> insertMetadataEntityDataItemList, List<MetadataEntityDataItemVO> updateMetadataEntityDataItemList, MetadataDirectoryPO directory, MetadataEntityPO entity, String tokenId, String platCode) {
        // A newly added entity has its directory and entity rows deleted. Otherwise oldEntity is
        // written back. In handleEntityByImport, oldEntity is a copy of masterEntity taken before any change.
        if (isAddEntity) {
            if (directory != null)
                ((IMetadataDao) ServiceUtil.getMetadataDao(importParam.getPlatCode(), IMetadataDao.class)).deleteDirectoryByDirectoryId(directory.getDirectoryId()); // 删除目录
            if (entity != null)
                ((IMetadataDao) ServiceUtil.getMetadataDao(importParam.getPlatCode(), IMetadataDao.class)).deleteMetadataEntityByEntityId(entity.getEntityId()); // 删除表
        } else if (oldEntity != null) {
            ((IMetadataDao) ServiceUtil.getMetadataDao(importParam.getPlatCode(), IMetadataDao.class)).updateMetadataEntity(oldEntity);
        }
        // After the entity is restored, the item-level recovery runs in every case.
        this.recoverInfoItemAndDataItemErrorData(insertMetadataEntityInfoItemList, updateMetadataEntityInfoItemList, insertMetadataEntityDataItemList, updateMetadataEntityDataItemList, importParam, entity, tokenId, importParam.getIsResources(), platCode);
    }

    /**
     * @param insertMetadataEntityInfoItemList
     * @param updateMetadataEntityInfoItemList
     * @param insertMetadataEntityDataItemList
     * @param updateMetadataEntityDataItemList
     * @param importParam
     * @param entity
     * @return
     * @Description 信息项、数据项列表更新失败的处理办法
     */
    private void recoverInfoItemAndDataItemErrorData(List<MetadataEntityInfoItemPO> insertMetadataEntityInfoItemList, List<MetadataEntityInfoItemPO> updateMetadataEntityInfoItemList,
                                                     List<MetadataEntityDataItemVO> insertMetadataEntityDataItemList, List<MetadataEntityDataItemVO> updateMetadataEntityDataItemList, ImportInfoItemParamDTO importParam, MetadataEntityPO entity, String tokenId, Integer dataResourceCategory, String platCode) {
        // A table import deletes the entity's top-level info items, those whose parent is null,
        // and all their data items. A field import deletes only the info items and data items
        // inserted by this import. Both paths then restore the updated items.
        List<Long> delDataItemIds = new ArrayList<>();
        // Table import: the entity's fields are reloaded so that every current data item id is
        // collected.
        if (Objects.equals(DCConst.TRUE, importParam.getIsImportTable())){
           //批量删除
            List<MetadataEntityInfoItemPO> metadataEntityDataItemCol = ((IInfoItem)ServiceUtil.getInfoItemManager(this.getDefaultCode(), IInfoItem.class)).getEntityInfoItemsByEntityId(entity.getEntityId(), this.getDefaultCode(), importParam.getIsResources(), tokenId);
           //获取需要删除的标准实例字段
            for(int i=0;i<metadataEntityDataItemCol.size();i++){
                // Collects data item ids before the info items are deleted, since the ids are read
                // from those items.
                delDataItemIds.add(metadataEntityDataItemCol.get(i).getDataItemId());
            }
            //批量删除信息项
            ((IMetadataDao) ServiceUtil.getMetadataDao(importParam.getPlatCode(), IMetadataDao.class)).deleteEntityInfoItemParentIdIsNull(entity.getEntityId());
        }else {
            // Field import: only the inserted fields are removed, through the standard service.
            List<Long> itemInfoIds = new ArrayList<>();
            for(int i=0;i<insertMetadataEntityInfoItemList.size();i++){
                itemInfoIds.add(insertMetadataEntityInfoItemList.get(i).getInfoItemId());
                // Pairs the info and data lists by position, so the data list must be at least as
                // long as the info list.
                delDataItemIds.add(insertMetadataEntityDataItemList.get(i).getDataItemId());
            }
            // The remote delete is skipped when nothing was inserted.
            if (!itemInfoIds.isEmpty()) {
             //还原操作
                dataStandardClient.deleteFieldByIds(itemInfoIds, dataResourceCategory, this.getDefaultCode(), tokenId);
            }
        }
        //删除标准实例字段
        if (!delDataItemIds.isEmpty()) {
            // Data items are deleted after their info items in both paths.
            dataStandardClient.deleteMetadataEntityDataItemByIds(delDataItemIds, importParam.getPlatCode(), tokenId);
        }
        //更新信息项
        for (int i = 0; i < updateMetadataEntityInfoItemList.size(); i++) {
            ((IMetadataDao) ServiceUtil.getMetadataDao(importParam.getPlatCode(), IMetadataDao.class)).updateInfoItem(updateMetadataEntityInfoItemList.get(i));
            // Updated items are written back through the DAO and their property values saved
            // again, restoring the recorded state.
            MetadataManager.saveCommonField(updateMetadataEntityInfoItemList.get(i),entity.getDirectoryId(), entity.getEntityId(), platCode, dataResourceCategory, tokenId, null);
        }
        //标准实例字段不校验
        for (int i = 0; i < updateMetadataEntityDataItemList.size(); i++) {
            // Each updated data item is written back with isDelete FALSE and without validation.
            MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
            BeanUtils.copyProperties(updateMetadataEntityDataItemList.get(i), metadataEntityDataItemDTO);
            // Forces the record visible in case the failed step had marked it deleted.
            metadataEntityDataItemDTO.setIsDelete(DCConst.FALSE);
            dataStandardClient.updateMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, importParam.getPlatCode(), tokenId);
        }
    }


    /**
     * 数据采集同步创建默认数据
     */

    public ResultEntity createDataCollectionDefaultData(Long directoryId, MetadataDirectoryPO tempDirectory, MetadataEntityPO entity, List<MetadataEntityInfoItemPO> infoItemCol, String platCode, String tokenId, Integer isRes) throws Exception {

        //临时目录及实体存在时，获取重新刷新的实体及目录信息
        if (tempDirectory != null && entity != null) {
            //刷新时，获取实体的新目录id 及重新创建实体
            entity = ((IDataResource)ServiceUtil.getDataResourceManager(this.getDefaultCode(), IDataResource.class)).createOrRefreshMetadataEntity(directoryId, "", "", platCode, tempDirectory, entity, tokenId);

        } else {
            // Without both a temp directory and an entity, the entity is created or refreshed from
            // the directory id alone. The result replaces entity for the steps below.
            entity = ((IDataResource)ServiceUtil.getDataResourceManager(this.getDefaultCode(), IDataResource.class)).createOrRefreshMetadataEntity(directoryId, "", "", platCode, null, null, tokenId);
        }
        // System info items are registered against the refreshed entity before the physical table
        // is changed.
        this.createSyncStatus(platCode, entity, infoItemCol, null, tokenId, isRes);
        // The temp directory decides which data source createTableDefaultFieldData uses.
        if (tempDirectory != null) {
            return this.createTableDefaultFieldData(entity, tempDirectory, tokenId);
        }
        return this.createTableDefaultFieldData(entity, null, tokenId);
    }


    /**
     * @param importInfoItemParamDTO
     * @param dbColumnDTO
     * @return
     * @throws Exception
     * @Description 判断是否需要导入
     */
    private boolean isNeedImport(ImportInfoItemParamDTO importInfoItemParamDTO, DBColumnDTO dbColumnDTO) throws Exception {
        //字段名称，不能以空字符串开头
        if(Character.isWhitespace(dbColumnDTO.getColumnName().charAt(0))) {
             // An empty name fails even earlier, at charAt(0). Either exception is caught in
             // importInfoItems and the column is reported as failed.
             throw new Exception("字段名称不能以空字符串开头");
        }
        //不是dbId才会抛出异常
        if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID).equalsIgnoreCase(dbColumnDTO.getColumnName())
                && importInfoItemParamDTO.getImportFieldList().containsKey(dbColumnDTO.getColumnName())
                && SysFieldHelper.fileSysFieldContains(dbColumnDTO.getColumnName().toLowerCase()) && DCConst.TRUE.equals(dbColumnDTO.getIsPrimaryKey())) {
            // A requested key column whose lowercase name is a file-table built-in field is
            // rejected, unless it is the file DBID itself.
            throw new Exception("物理字段名称【" + dbColumnDTO.getColumnName() + "】为主键时不能和文件表内置字段相同");
        }
        //判断是否需要导入
        if (!importInfoItemParamDTO.getImportFieldList().containsKey(dbColumnDTO.getColumnName())) return false;
        // true only for columns named in the request's import field list, matched with case.
        return true;
    }

    /**
     * Records a processed column in the All lists only, as insert or update according to the
     * flags.
     */
    private void recordRollBackItems(MetadataEntityInfoItemPO tempInfoItem, MetadataEntityDataItemVO tempDataItem, Boolean isAddInfoItem, Boolean isAddDataItem, List<MetadataEntityInfoItemPO> insertAllMetadataEntityInfoItemList, List<MetadataEntityInfoItemPO> updateAllMetadataEntityInfoItemList, List<MetadataEntityDataItemVO> insertAllMetadataEntityDataItemList, List<MetadataEntityDataItemVO> updateAllMetadataEntityDataItemList) {
        // 记录: 需要删除或更新的数据
        if (tempInfoItem != null) {
            if (isAddInfoItem)
                insertAllMetadataEntityInfoItemList.add(tempInfoItem);
            else
                updateAllMetadataEntityInfoItemList.add(tempInfoItem);
        }
        if (tempDataItem != null) {
            if (isAddDataItem)
                insertAllMetadataEntityDataItemList.add(tempDataItem);
            else
                updateAllMetadataEntityDataItemList.add(tempDataItem);
        }
    }


    /**
     * @param dbColumnDTO
     * @param importInfoItemParamDTO
     * @param dataSourceVO
     * @param metadataEntityInfoItemPOList
     * @param metadataEntityDataItemPOList
     * @param platCode
     * @return
     * @Description 获取信息项和数据项
     */
    private ResultEntity<Map<String, Object>> getAddInfoItemAndDataItem(DBColumnDTO dbColumnDTO, ImportInfoItemParamDTO importInfoItemParamDTO, DataSourceVO dataSourceVO, List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList, List<MetadataEntityDataItemVO> metadataEntityDataItemPOList, String platCode) throws Exception {
        // Builds a fresh data item from the column and looks for an existing info item with the
        // same physical name. A match is returned as tempInfoItem, and null means a new field. An
        // error from the platform lookup is returned unchanged.
        Map<String, Object> result = new HashMap<>();
        MetadataEntityInfoItemPO tempInfoItem = null;
        MetadataEntityDataItemVO tempDataItem = null;
        MetadataTypeVO tempMetadataType = null;
        //获取字段信息
        String fieldName = dbColumnDTO.getColumnName();
        String dataTypeName = dbColumnDTO.getDataType();
        String fieldComment = dbColumnDTO.getDescription();
        Integer dataLength = dbColumnDTO.getDataLength();
        Integer dataScale = dbColumnDTO.getScale();
        //字段描述字符过长导入需要考虑使用物理字段名代替
        String fieldCNName = fieldComment != null && fieldComment.length() > NAME_MAX_LENGTH ? fieldName : fieldComment;
        // A description longer than 10 characters, such as one of 12, is replaced by the column
        // name; shorter descriptions and nulls are kept.
        Integer maxNvarcharLength = 4000;
        Integer defaultBigintLength = 20;
        // 如果是sql-server nvarchar(max),此种方式获取的Length属性为-1
        if ("nvarchar".equals(dataTypeName) && dataLength == -1) {
            // sqlserver reports nvarchar(max) with length -1; it is stored as 4000. The type name
            // is matched with case.
            dataLength = maxNvarcharLength;
        }
        // 如果是bigint类型并且长度为为空时，需要设置数据长度为20
        if ("bigint".equals(dataTypeName) && dataLength == null) {
            // bigint columns with no reported length are stored as length 20.
            dataLength = defaultBigintLength;
        }
        // This id is temporary: a new item's data item gets a prefetched or fresh id in
        // saveItemInfoFromImport.
        tempDataItem = new MetadataEntityDataItemVO();
        tempDataItem.setDataItemId((Long) WorkerId.getNextId(Long.class));
        tempDataItem.setDataLength(dataLength);
        tempDataItem.setDataScale(dataScale);
        tempDataItem.setDescription(fieldComment);
        tempDataItem.setDataItemCnName(fieldCNName);
        tempDataItem.setDataItemName(fieldName);
        // "String" stays whenever no standard type maps to the column's database type.
        tempDataItem.setDataType("String"); //默认是String
        tempDataItem.setUserId(importInfoItemParamDTO.getUserId());
        tempDataItem.setOrganizationId(importInfoItemParamDTO.getOrganizationId());
        tempDataItem.setDataItemType("0");
        tempDataItem.setIsDelete(0);
        //可为空的字段设为非必填
        if (DCConst.TRUE.equals(dbColumnDTO.getIsNullAble())) {
            // Nullable columns become optional and all others required.
            tempDataItem.setIsRequired(DCConst.FALSE);
        } else {
            tempDataItem.setIsRequired(DCConst.TRUE);
        }
        //获取数据库字段类型对应的标准类型
        MetadataTypeParamDTO metadataTypeParamDTO = new MetadataTypeParamDTO();
        metadataTypeParamDTO.setScale(dataScale);
        metadataTypeParamDTO.setLength(dataLength);
        metadataTypeParamDTO.setDbDataTypeName(dataTypeName);
        metadataTypeParamDTO.setDbType(dataSourceVO.getType());
        // Resolved from the cached type list; see getMetadataTypeByDbDataTypeName for how several
        // matches are narrowed.
        tempMetadataType = getMetadataTypeByDbDataTypeName(metadataTypeParamDTO, importInfoItemParamDTO);
        // A null result keeps the "String" default.
        if (tempMetadataType != null) tempDataItem.setDataType(tempMetadataType.getDataTypeName());
        //根据管理平台or总对总查询
        ResultEntity getInfoItemRet = getInfoItemPOFromPlat(metadataEntityDataItemPOList, metadataEntityInfoItemPOList, platCode, importInfoItemParamDTO.getInfoItemId(), fieldName);
        // Code 0 with null payload means no existing field, so tempInfoItem stays null.
        if (Objects.equals(getInfoItemRet.getCode(), 0) && getInfoItemRet.getObj() != null) {
            tempInfoItem = (MetadataEntityInfoItemPO) getInfoItemRet.getObj();
        } else if (!Objects.equals(getInfoItemRet.getCode(), 0)) {
            // A parent conflict on Manage stops the whole import with this error.
            return getInfoItemRet;
        }
        result.put("tempInfoItem", tempInfoItem);
        result.put("tempDataItem", tempDataItem);
        return ResultEntity.successMessage(result);
    }

    /***
     * @Description 根据数据库字段类型获取对应的标准字段类型
     *
     * @param metadataTypeParamDTO
     * @param importInfoItemParamDTO
     * @return MetadataTypeVO
     */
    private MetadataTypeVO getMetadataTypeByDbDataTypeName(MetadataTypeParamDTO metadataTypeParamDTO, ImportInfoItemParamDTO importInfoItemParamDTO) {
        //1.从缓存中获取是否有，没有，则从标准中获取
        List<MetadataTypeVO> metadataTypeList = importInfoItemParamDTO.getImportInfoItemLocalParamDTO().getMetadataTypeList();
        // The type list is fetched once per request and cached. A failed fetch returns null,
        // leaving the caller's "String" default.
        if (metadataTypeList == null) {
            // Failures are not cached, so the next column tries again.
            ResultEntity<List<MetadataTypeVO>> metadataTypeListRt = dataStandardClient.getMetadataTypeList(importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId());
            if (metadataTypeListRt.getCode() == 0 && metadataTypeListRt.getObj() != null) {
                metadataTypeList = metadataTypeListRt.getObj();
                importInfoItemParamDTO.getImportInfoItemLocalParamDTO().setMetadataTypeList(metadataTypeList);
            } else return null;
        }
        // Collects every standard type whose mapping for this database lists the column's type
        // name.
        List<MetadataTypeVO> tempMetadataTypePOList = new ArrayList<>();
        //2.根据db获取对应的数组
        for (MetadataTypeVO metadataType : metadataTypeList) {
            // An unknown database type keeps the empty array, so nothing matches and null is
            // returned.
            String[] mapping = new String[0];
            // The database type switch is case-sensitive, unlike getDBColumnType.
            switch (metadataTypeParamDTO.getDbType()) {
                case "mysql":
                    mapping = metadataType.getMysqlDbMapping().split(",");
                    break;
                case "sqlserver":
                    mapping = metadataType.getSqlDbMapping().split(",");
                    break;
                case "oracle":
                    mapping = metadataType.getOracleDbMapping().split(",");
                    break;
                case "postgresql":
                    mapping = metadataType.getPgsqlDbMapping().split(",");
                    break;
                case "dm":
                    mapping = metadataType.getDm8DbMapping().split(",");
                    break;
                case "kingbase":
                    mapping = metadataType.getKingBaseDbMapping().split(",");
                    break;
                default:
                    break;
            }
            //3.判断是否有符合的dataName,如果有，则添加至tempMetadataTypePOList
            if (Arrays.stream(mapping).anyMatch(item -> item.equalsIgnoreCase(metadataTypeParamDTO.getDbDataTypeName()))) {
                // Matching ignores case, so NUMBER matches a mapping entry written number.
                tempMetadataTypePOList.add(metadataType);
            }
        }
        //判断tempMetadataTypePOList是否有数据
        MetadataTypeVO metadataTypeVO = null;
        // A length of 10 is one of the values that select Int below.
        int length = 10;

        // No match is logged with the whole type list as JSON, and null is returned.
        if (CollectionUtils.isEmpty(tempMetadataTypePOList)) {
            LogHelper.error(metadataTypeParamDTO.getDbDataTypeName() + "没有找到[" + metadataTypeParamDTO.getDbType() + "]对应的类型： " + JSON.toJSONString(metadataTypeList));
            return null;
        }

        //判断是否只有一条数据。如果是一条数据，则直接用
        if (tempMetadataTypePOList.size() == 1) metadataTypeVO = tempMetadataTypePOList.get(0);

        //如果是多条，则最大限度解决达梦数据类型问题
        else if (tempMetadataTypePOList.size() > 1) {
            // Several matches: length 0 or 10, or scale 0, selects Int; anything else, such as
            // length 18 with scale 2, selects Numeric.
            if ((metadataTypeParamDTO.getLength() != null &&
                    (metadataTypeParamDTO.getLength() == 0 || metadataTypeParamDTO.getLength() == length))
                    || (metadataTypeParamDTO.getScale() != null && metadataTypeParamDTO.getScale() == 0)) {
                // Null if no candidate is named Int; the caller then keeps "String".
                metadataTypeVO = tempMetadataTypePOList.stream().filter(item -> item.getDataTypeName().equalsIgnoreCase("Int")).findFirst().orElse(null);
            } else
                metadataTypeVO = tempMetadataTypePOList.stream().filter(item -> item.getDataTypeName().equalsIgnoreCase("Numeric")).findFirst().orElse(null);
        }
        // Null also when neither Int nor Numeric is among several candidates.
        return metadataTypeVO;
    }


    /**
     * 导入信息项
     */
    private Map<String, Object> saveItemInfoFromImport(MetadataEntityInfoItemPO tempInfoItem, DBColumnDTO dbColumnDTO, Integer inEntityOrder, ImportInfoItemParamDTO importInfoItemParamDTO, Integer infoItemTypeValue, MetadataEntityPO masterEntity, MetadataEntityDataItemVO tempDataItem,
                                                       List<MetadataEntityDataItemDTO> addMetadataEntityDataItemDTOList,String tokenId,String platCode) {
        // A null primary key flag counts as 0. The value is later used as the field's key flag
        // and, on update, as its required flag.
        int isPrimaryKey = dbColumnDTO.getIsPrimaryKey() == null ? 0 : dbColumnDTO.getIsPrimaryKey();
        // Same rule as getAddInfoItemAndDataItem: a description over 10 characters gives way to
        // the column name.
        String fieldCNName = dbColumnDTO.getDescription() != null && dbColumnDTO.getDescription().length() > NAME_MAX_LENGTH ? dbColumnDTO.getColumnName() : dbColumnDTO.getDescription();
        Boolean isAddInfoItem = true;
        Boolean isAddDataItem = true;

        Map<String, Object> result = new HashMap<>();
        Date curDate = new Date();
        // 预取的标准服务主键列表
        List<Long> standardWorkerIdList = importInfoItemParamDTO.getImportInfoItemLocalParamDTO().getWorkerIdList();
        //获取最大顺序号
        Integer orderMax = (Integer) dataStandardClient.getFieldNameOrderMax(masterEntity.getEntityId(), importInfoItemParamDTO.getIsResources(), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId()).getObj();
        // 获取信息项的属性列表
        List<MetadataItemVO> configList = new ArrayList<>();
        // Without a directory id, the property list stays empty, so an update saves no property
        // values.
        if (importInfoItemParamDTO.getDirectoryId() != null) {
            configList = (List<MetadataItemVO>) dataStandardClient.getMetadataValueEntityFieldPropertyList(importInfoItemParamDTO.getDirectoryId(), masterEntity.getEntityId(), importInfoItemParamDTO.getIsResources(), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId()).getObj();
        }
        // Used only on the update path, where it is attached to the property save.
        MetadataValueEntityFieldDTO metadataValueEntityField = new MetadataValueEntityFieldDTO();
        metadataValueEntityField.setLzdc_sys_entity_id(masterEntity.getEntityId());
        metadataValueEntityField.setPlat_code(TypeConversionUtil.getPlatCode(importInfoItemParamDTO.getPlatCode()));
        //新建字段属性id，并赋值
        metadataValueEntityField.setLzdc_sys_business_id((Long) WorkerId.getNextId(Long.class));
        Date now = new Date();
        metadataValueEntityField.setLzdc_sys_create_time(now);
        metadataValueEntityField.setLzdc_sys_update_time(now);
        metadataValueEntityField.setLzdc_sys_org_id_record(importInfoItemParamDTO.getOrganizationId());
        metadataValueEntityField.setLzdc_sys_user_id_record(importInfoItemParamDTO.getUserId());
        metadataValueEntityField.setLzdc_sys_is_delete(DCConst.FALSE);

        // No existing field: create one. The data item is queued for the batch add rather than
        // saved here.
        if (tempInfoItem == null) {
            // An empty description falls back to the column name.
            String infoItemValue = StringUtils.isEmpty(fieldCNName) ? dbColumnDTO.getColumnName() : fieldCNName;
            tempInfoItem = new MetadataEntityInfoItemPO();
            // Returns the same object, filled, with a name made unique against the entity's
            // current fields.
            tempInfoItem = this.createInfoItem(infoItemTypeValue, isPrimaryKey, inEntityOrder, importInfoItemParamDTO, masterEntity, tempDataItem, dbColumnDTO, infoItemValue, curDate, tempInfoItem,tokenId,platCode);
            MetadataEntityDataItemDTO  metadataEntityDataItemDTO=new MetadataEntityDataItemDTO();
            BeanUtils.copyProperties(tempDataItem,metadataEntityDataItemDTO);
            // Uses the next prefetched standard id when one is left, otherwise a local WorkerId.
            metadataEntityDataItemDTO.setDataItemId(standardWorkerIdList.size()>0?standardWorkerIdList.remove(0):(Long) WorkerId.getNextId(Long.class));
            // The local data item takes the final id, so rollback lists record the id actually
            // saved.
            tempDataItem.setDataItemId(metadataEntityDataItemDTO.getDataItemId());
            // Saved later in one batch by importInfoItems.
            addMetadataEntityDataItemDTOList.add(metadataEntityDataItemDTO);
            tempInfoItem.setDataItemId(metadataEntityDataItemDTO.getDataItemId());
            tempInfoItem.setDataType(metadataEntityDataItemDTO.getDataType());
            // Saved now, so the next column's name check in createInfoItem sees this field.
            MetadataManager.saveCommonField(tempInfoItem, masterEntity.getDirectoryId(), masterEntity.getEntityId(), importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getIsResources(), importInfoItemParamDTO.getTokenId(),null);

            // View imports advance the order for every column. Other imports skip system-field
            // names, so those do not take an order slot.
            if (DCConst.MetadataDirectoryType.VIEW.equals(importInfoItemParamDTO.getImportType())){
                inEntityOrder++;
            }else if (!DCConst.MetadataDirectoryType.VIEW.equals(importInfoItemParamDTO.getImportType()))
            {
                if (!isSystemField(tempInfoItem.getInfoItemName())) {
                    inEntityOrder++;
                }
            }

        } else {
            // Existing field: refresh it from the column and save its property values.
            isAddInfoItem = false;
            tempInfoItem.setIsPrimaryKey(isPrimaryKey);
            //更新数据项的长度和数据精度
            tempInfoItem.setDataLength(dbColumnDTO.getDataLength());
            tempInfoItem.setDataScale(dbColumnDTO.getScale());
            // Name and description are filled only when empty; user edits are kept.
            tempInfoItem.setInfoItemName(StringUtils.isEmpty(tempInfoItem.getInfoItemName()) ? tempDataItem.getDataItemCnName() : tempInfoItem.getInfoItemName());
            tempInfoItem.setDescription(StringUtils.isEmpty(tempInfoItem.getDescription()) ? tempDataItem.getDescription() : tempInfoItem.getDescription());
            // Any updated field returns to the VERIFY status.
            tempInfoItem.setInfoItemStatus(DCConst.InfoItemStatus.VERIFY); // 信息项更新后->审核状态
            //更新信息项是否必须键
            tempInfoItem.setIsRequired(isPrimaryKey);
            // 判断是否有数据项, 若无, 则需要添加数据项并赋值返回的数据项id
            if (tempInfoItem.getDataItemId() == null) {
                // The existing field had no data item: one is queued with a prefetched id and
                // linked.
                MetadataEntityDataItemDTO  metadataEntityDataItemDTO=new MetadataEntityDataItemDTO();
                BeanUtils.copyProperties(tempDataItem,metadataEntityDataItemDTO);
                metadataEntityDataItemDTO.setDataItemId(standardWorkerIdList.size()>0?standardWorkerIdList.remove(0):(Long) WorkerId.getNextId(Long.class));
                addMetadataEntityDataItemDTOList.add(metadataEntityDataItemDTO);
                tempInfoItem.setDataItemId(metadataEntityDataItemDTO.getDataItemId());
            } else { // 更新DataItem
                // The data item exists, so it is not recorded as an insert.
                isAddDataItem = false;
                // Data items that reference the standard are left as they are; only the field's
                // own data items are overwritten.
                if (!DCConst.TRUE.equals(tempInfoItem.getIsReference())) {
                    MetadataEntityDataItemDTO  metadataEntityDataItemDTO=new MetadataEntityDataItemDTO();
                    BeanUtils.copyProperties(tempDataItem,metadataEntityDataItemDTO);
                    metadataEntityDataItemDTO.setDataItemId(tempInfoItem.getDataItemId());
                    dataStandardClient.updateMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId());
                }
            }

            // Set again after the data item branch; the status is VERIFY either way.
            tempInfoItem.setInfoItemStatus(DCConst.InfoItemStatus.VERIFY);
            tempInfoItem.setUpdateTime(curDate); // 更新时间
            // Serial number comes from orderMax, the remote maximum read for this column.
            SaveMetadataValueEntityFieldDTO saveDTO = getSaveMetadataValueEntityFieldDTO(tempInfoItem, configList, orderMax);
            saveDTO.setMetadataValueEntityField(metadataValueEntityField);
            dataStandardClient.saveMetadataValueEntityField(saveDTO, importInfoItemParamDTO.getPlatCode(), importInfoItemParamDTO.getTokenId());
        }
        // inEntityOrder is the advanced value for a new field, and unchanged on update.
        result.put("isAddInfoItem", isAddInfoItem);
        result.put("isAddDataItem", isAddDataItem);
        result.put("inEntityOrder", inEntityOrder);
        return result;
    }

    private MetadataEntityInfoItemPO createInfoItem(Integer infoItemTypeValue, Integer isPrimaryKey, Integer inEntityOrder, ImportInfoItemParamDTO importInfoItemParamDTO, MetadataEntityPO masterEntity, MetadataEntityDataItemVO tempDataItem, DBColumnDTO dbColumnDTO, String infoItemValue, Date curDate, MetadataEntityInfoItemPO tempInfoItem, String tokenId, String platCode) {

        // Reloads the entity's fields for each new column, so names saved earlier in this import
        // count as clashes.
        List<MetadataEntityInfoItemPO> existItems = MetadataManager.getEntityInfoItemsByEntityId(masterEntity.getEntityId(), importInfoItemParamDTO.getIsResources(), platCode, tokenId);
        // A new local id; the object passed in is filled and returned.
        tempInfoItem.setInfoItemId((Long) WorkerId.getNextId(Long.class));
        tempInfoItem.setInfoItemType(infoItemTypeValue);
        tempInfoItem.setIsPrimaryKey(isPrimaryKey);
        tempInfoItem.setEntityId(masterEntity.getEntityId());
        // The running order from importInfoItems.
        tempInfoItem.setInfoItemOrder(inEntityOrder);
        tempInfoItem.setDataItemId(tempDataItem.getDataItemId());
        // A clash yields a suffix, for example "X（1）".
        infoItemValue = getInfoItemNameForImportDataItem(existItems, infoItemValue, 0);
        tempInfoItem.setInfoItemName(infoItemValue);
        tempInfoItem.setDataLength(dbColumnDTO.getDataLength());
        tempInfoItem.setDataScale(dbColumnDTO.getScale());
        tempInfoItem.setDescription(dbColumnDTO.getDescription());
        tempInfoItem.setInfoItemStatus(DCConst.InfoItemStatus.VERIFY);
        tempInfoItem.setUserId(importInfoItemParamDTO.getUserId());
        tempInfoItem.setOrganizationId(importInfoItemParamDTO.getOrganizationId());
        tempInfoItem.setIsReference(DCConst.FALSE);
        tempInfoItem.setUpdateTime(curDate); // 更新时间
        tempInfoItem.setDataItemName(dbColumnDTO.getColumnName());
        if (DCConst.TRUE.equals(dbColumnDTO.getIsNullAble())) {
            //可为空的字段设为非必填
            tempInfoItem.setIsRequired(DCConst.FALSE);
        } else {
            tempInfoItem.setIsRequired(DCConst.TRUE);
        }
        tempInfoItem.setCreateTime(new Date()); // 创建时间
        // On Manage, the request's infoItemId becomes the parent of every imported field.
        if (importInfoItemParamDTO.getPlatCode().equals("Manage"))
            tempInfoItem.setInfoItemParentId(importInfoItemParamDTO.getInfoItemId());
        return tempInfoItem;
    }


    /**
     * Records a failed column in both the plain lists, used for field-import recovery, and the All
     * lists, used for full recovery.
     */
    private void recordRollBackItemsByException(MetadataEntityInfoItemPO tempInfoItem, MetadataEntityDataItemVO tempDataItem, Boolean isAddInfoItem, Boolean isAddDataItem, List<MetadataEntityInfoItemPO> insertMetadataEntityInfoItemList, List<MetadataEntityInfoItemPO> updateMetadataEntityInfoItemList, List<MetadataEntityDataItemVO> insertMetadataEntityDataItemList, List<MetadataEntityDataItemVO> updateMetadataEntityDataItemList, List<MetadataEntityInfoItemPO> insertAllMetadataEntityInfoItemList, List<MetadataEntityInfoItemPO> updateAllMetadataEntityInfoItemList, List<MetadataEntityDataItemVO> insertAllMetadataEntityDataItemList, List<MetadataEntityDataItemVO> updateAllMetadataEntityDataItemList) {
        // 记录: 需要删除或更新的数据
        if (tempInfoItem != null) {
            if (isAddInfoItem) {
                insertMetadataEntityInfoItemList.add(tempInfoItem);
                insertAllMetadataEntityInfoItemList.add(tempInfoItem);
            } else {
                updateMetadataEntityInfoItemList.add(tempInfoItem);
                updateAllMetadataEntityInfoItemList.add(tempInfoItem);
            }
        }
        if (tempDataItem != null) {
            if (isAddDataItem) {
                insertMetadataEntityDataItemList.add(tempDataItem);
                insertAllMetadataEntityDataItemList.add(tempDataItem);
            } else {
                updateMetadataEntityDataItemList.add(tempDataItem);
                updateAllMetadataEntityDataItemList.add(tempDataItem);
            }
        }
    }


    /**
     * @param platCode
     * @param entity
     * @param infoItemCol
     * @param pInfoItemId
     * @return
     * @Description 如果DBID信息项不存在则创建, 存在则确保其为主键; 并补齐系统字段
     */
    @Override
    public Boolean createSyncStatus(String platCode, MetadataEntityPO entity, List<MetadataEntityInfoItemPO> infoItemCol, Long pInfoItemId, String tokenId, Integer isRes) {
        // Flags start false; each becomes true only when createSysField finds the field already
        // present.
        Boolean isExistField = false;
        Boolean isExistSyncStatus = false;
        Boolean isExistCreateTime = false;
        Boolean isExistLastModifyTime = false;
        Boolean isExistUserName = false;
        Boolean isExistInterfaceId = false;
        Boolean isExistIsDelete = false;
        Boolean isExistInterfaceUserId = false;
        MetadataEntityInfoItemPO infoItem = null;
        // 优先查同父信息项的DBID
        for (int i = 0; i < infoItemCol.size(); i++) {
            // The search compares data item names ignoring case, and the first match wins.
            MetadataEntityInfoItemPO metadataEntityInfoItemPO = infoItemCol.get(i);
            // With a parent id, only a DBID under that parent counts; another parent's DBID is
            // ignored.
            if (pInfoItemId != null) {
                if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(metadataEntityInfoItemPO.getDataItemName())&&pInfoItemId.equals(metadataEntityInfoItemPO.getInfoItemParentId())) {
                    infoItem = metadataEntityInfoItemPO;
                    break;
                }
            } else {
                if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(metadataEntityInfoItemPO.getDataItemName())) {
                    infoItem = metadataEntityInfoItemPO;
                    break;
                }
            }
        }
        // No DBID yet: create it as primary key, a String of length 36 in GUID mode or a Long of
        // length 20 otherwise.
        if (infoItem == null) {
            if (DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode)) {
                this.createInfoItemAndDataItem(entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), 1, "String", GUID_LENGTH, 0,platCode,pInfoItemId, tokenId, isRes); // guid-> char36
            } else {
                this.createInfoItemAndDataItem(entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), 1, "Long", SNOWFLAKE_LENGTH, 0,platCode, pInfoItemId, tokenId, isRes); // 雪花主键
            }
        } else {
            // An existing DBID that is not a key is turned into one and saved.
            if (Objects.equals(DCConst.FALSE, infoItem.getIsPrimaryKey())) {
                infoItem.setIsPrimaryKey(DCConst.TRUE);
                MetadataManager.saveCommonField(infoItem, entity.getDirectoryId(), entity.getEntityId(),platCode,isRes,tokenId,null);
            }
            // Only a DBID whose data item is Long is re-saved, with isDelete FALSE, without
            // validation.
            if (infoItem.getDataItemId() != null) {
                MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(infoItem.getDataItemId(), platCode, tokenId).getObj();
                if (metadataEntityDataItemVO != null && Objects.equals(metadataEntityDataItemVO.getDataType(), "Long")) {
                    metadataEntityDataItemVO.setDataType("Long");
                    MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
                    BeanUtils.copyProperties(metadataEntityDataItemVO, metadataEntityDataItemDTO);
                    metadataEntityDataItemDTO.setIsDelete(DCConst.FALSE);
                    dataStandardClient.updateMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, platCode, tokenId);
                }
            }
        }
        // All seven system fields are checked; each missing one is created as a non-key field.
        isExistSyncStatus = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.SYNC_STATUS), tokenId, isRes);
        isExistCreateTime = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.START_TIME), tokenId, isRes);
        isExistLastModifyTime = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.LAST_MODIFY_TIME), tokenId, isRes);
        isExistUserName = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.USER_NAME), tokenId, isRes);
        isExistInterfaceId = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.INTERFACE_ID), tokenId, isRes);
        isExistIsDelete = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.IS_DELETE), tokenId, isRes);
        isExistInterfaceUserId = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.INTERFACE_USER_ID), tokenId, isRes);
        // True when the first four fields or the last three all existed before the call. Fields
        // created during this call do not count, so a fresh entity returns false.
        if (isExistSyncStatus && isExistCreateTime && isExistLastModifyTime && isExistUserName) {
            isExistField = true;
        }
        if (isExistInterfaceId && isExistIsDelete && isExistInterfaceUserId) {
            isExistField = true;
        }
        return isExistField;
    }


    @Override
    public Boolean createCopySyncStatus(String platCode, MetadataEntityPO entity, List<MetadataEntityInfoItemPO> infoItemCol, Long pInfoItemId, String tokenId,String taskId, Integer isRes) {
        // Always ensures sync status and start time. The other two fields depend on the sync
        // task's settings.
        Boolean isExistField = false;
        Boolean isExistSyncStatus = false;
        Boolean isExistCreateTime = false;
        Boolean isExistLastModifyTime = false;
        Boolean isExistUserName = false;
        Boolean isExistInterfaceId = false;
        Boolean isExistIsDelete = false;
        Boolean isExistInterfaceUserId = false;
        isExistSyncStatus = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.SYNC_STATUS), tokenId, isRes);
        isExistCreateTime = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.START_TIME), tokenId, isRes);
        // taskId must parse as a long, or NumberFormatException is thrown before the task is read.
        DataSyncTaskPO dataSyncTaskPO  = (DataSyncTaskPO) baseDao.load(Long.parseLong(taskId), DataSyncTaskPO.class);
        // Without the task, only the two unconditional fields are handled.
        if(!ObjectUtils.isEmpty(dataSyncTaskPO)){
            // A timestamp sync mark of 1 adds the last-modify field.
            if(dataSyncTaskPO.getSyncMarkTimestamp()!=null && dataSyncTaskPO.getSyncMarkTimestamp().equals(1) ){
                isExistLastModifyTime = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.LAST_MODIFY_TIME), tokenId, isRes);
            }
            // Delete mode 1 adds the delete flag field.
            if(dataSyncTaskPO.getDeleteMode()!=null && dataSyncTaskPO.getDeleteMode().equals(1)){
                isExistIsDelete = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.IS_DELETE), tokenId, isRes);
            }
        }
        //只处理如下字段 同步状态(syncStatus)、开始时间(startTime) 最后修改时间(lastModifyTime)、删除标记(isDelete)
        if (isExistSyncStatus && isExistCreateTime && isExistLastModifyTime && isExistIsDelete) {
            // true only if all four fields existed before the call; fields skipped or created here
            // count as false.
            isExistField = true;
        }
        return isExistField;
    }

    @Override
    public Boolean createSyncStatusByDataSync(String platCode, MetadataEntityPO entity, List<MetadataEntityInfoItemPO> infoItemCol, Long pInfoItemId, String tokenId, DataSyncTaskVO dataSyncTaskVO, Integer isRes) {
        // Same rules as createCopySyncStatus, but the task comes in as a view instead of being
        // loaded by id.
        Boolean isExistField = false;
        Boolean isExistSyncStatus = false;
        Boolean isExistCreateTime = false;
        Boolean isExistLastModifyTime = false;
        Boolean isExistUserName = false;
        Boolean isExistInterfaceId = false;
        Boolean isExistIsDelete = false;
        Boolean isExistInterfaceUserId = false;
        // Sync status and start time are ensured for every task.
        isExistSyncStatus = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.SYNC_STATUS), tokenId, isRes);
        isExistCreateTime = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.START_TIME), tokenId, isRes);
        // A timestamp sync mark of 1 adds last-modify.
        if(dataSyncTaskVO.getSyncMarkTimestamp()!=null && dataSyncTaskVO.getSyncMarkTimestamp().equals(1) ){
            isExistLastModifyTime = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.LAST_MODIFY_TIME), tokenId, isRes);
        }
        // Delete mode 1 adds the delete flag.
        if(dataSyncTaskVO.getDeleteMode()!=null && dataSyncTaskVO.getDeleteMode().equals(1)){
            isExistIsDelete = createSysField(infoItemCol, platCode, pInfoItemId, entity, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.IS_DELETE), tokenId, isRes);
        }

        return isExistField;
    }

    /**
     * @param entity
     * @param tempDirectory
     * @return
     * @throws Exception
     * @Description 创建表默认字段数据
     */
    private ResultEntity createTableDefaultFieldData(MetadataEntityPO entity, MetadataDirectoryPO tempDirectory, String tokenId) throws Exception {
        // Makes DBID the table's primary key and adds the system columns to the physical table. If
        // the table name or data source id is missing, nothing is done and success is returned.
        Long dataSourceId = null;
        // No temp directory: use the entity's data source.
        if (tempDirectory == null) {
            dataSourceId = entity.getDataSourceId();
        } else if (entity.getDirectoryId() != null) {
            // With a temp directory, its data source is used, but only when the entity has a
            // directory id.
            dataSourceId = tempDirectory.getDataSourceId();
        }

        if (!StringUtils.isEmpty(entity.getEntityTableName()) && !StringUtils.isEmpty(dataSourceId)) {
            DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, this.getDefaultCode(), tokenId).getObj();
            if (dataSourceVO == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_SOURCE_GET_DATASOURCE_BY_ID_FAILED.getCode(), StatusCodeEnum.DATA_SOURCE_GET_DATASOURCE_BY_ID_FAILED.getMessage());
            }
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);

            // A fresh provider is built here; this path does not use the import cache.
            ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
            if (!getDataBaseProviderRet.getCode().equals(0)) {
                return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
            }
            DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
            // 1. 判断表是否存在
            // 2. 判断DBID列的属性
            // 3. 判断是否有主键, 有主键就删除
            // 4. 设置成主键
            List<Map<String, Object>> pkFields = dataStructProvider.getTableConstraintIndexName(entity.getEntityTableName(), "pk");
            // A missing table is not an error; the method then returns success untouched.
            if (dataStructProvider.isExistsTable(entity.getEntityTableName())) {
                Boolean isExistData = dataStructProvider.isExistData(entity.getEntityTableName());
                Boolean isExist = dataStructProvider.isColumnExists(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
                boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
                // Same type mapping as handleManagerSysFieldByImport.
                String columnType = this.getModeColumnType(isGuid, dataSourceDTO.getType());
                // Tables without a primary key are refused: rows could not be addressed to fill
                // DBID.
                if (pkFields == null || pkFields.isEmpty()) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_PRIMARY_KEY_NO_IMPORT.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_PRIMARY_KEY_NO_IMPORT.getMessage());
                } else {
                    // Existing rows and no DBID: add the column as nullable, fill each row by its
                    // old key, then make it NOT NULL.
                    if (isExistData && !isExist) {
                        //表中有数据且无DBID列
                        dataStructProvider.createColumn(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), columnType, dataSourceDTO.getType().equalsIgnoreCase("kingbase")?null:1, 0);
                        // Key columns come from the structure read now, while the old primary key
                        // is still in place.
                        fillDbidByRow(dataStructProvider, entity.getEntityTableName(), getPrimaryKeyColumn(dataStructProvider.getEntityDbTableStruct(entity.getEntityTableName(), null)), isGuid, null);
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), columnType,dataSourceDTO.getType().equalsIgnoreCase("kingbase")?null: 1, 0);
                    } else if (!isExistData) {
                        // Empty table: add DBID, or on dm remove the index on an existing DBID.
                        if (!isExist) {
                            dataStructProvider.createColumn(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), columnType, dataSourceDTO.getType().equalsIgnoreCase("kingbase")?null:1, 0); // 关键DBID
                        } else if (dataSourceVO.getType().equalsIgnoreCase("dm")) {
                            // This drop is undone below by setDmColumnIndex.
                            dataStructProvider.deleteDmIndex(dataSourceDTO.getDbSchema(), entity.getEntityTableName());
                        }

                        // An empty table can take NOT NULL at once, since there are no rows to
                        // fill.
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), columnType, dataSourceDTO.getType().equalsIgnoreCase("kingbase")?null:1, 0);
                    }
                    // dm always gets its DBID index set, whichever branch ran.
                    if (dataSourceVO.getType().equalsIgnoreCase("dm")) {
                        dataStructProvider.setDmColumnIndex(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
                    }
                }
                int defaultLength = 50;
                // Only sync status is checked for existence here; the others go through addColumn.
                if (!dataStructProvider.isColumnExists(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS))) {
                    dataStructProvider.createColumn(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.SYNC_STATUS), "Collection", tokenId), 1, 0);
                }

                // Types come from the standard service under the Collection platform code, one
                // lookup per column.
                dataStructProvider.addColumn(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.START_TIME), "Collection", tokenId), DCConst.FALSE, DCConst.TRUE, 0, 0);
                dataStructProvider.addColumn(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.LAST_MODIFY_TIME), "Collection", tokenId), DCConst.FALSE, DCConst.TRUE, 0, 0);
                dataStructProvider.addColumn(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.USER_NAME), "Collection", tokenId), DCConst.FALSE, DCConst.TRUE, defaultLength, 0);
                dataStructProvider.addColumn(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.INTERFACE_ID), "Collection", tokenId), DCConst.FALSE, DCConst.TRUE, defaultLength, 0);
                dataStructProvider.addColumn(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.IS_DELETE), "Collection", tokenId), DCConst.FALSE, DCConst.TRUE, 1, 0);
                dataStructProvider.addColumn(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID), this.getDBColumnType(dataStructProvider.getDbType(), SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.INTERFACE_USER_ID), "Collection", tokenId), DCConst.FALSE, DCConst.TRUE, defaultLength, 0);

                // Read after DBID and the system columns were added, so the old key columns are
                // still flagged.
                List<DBColumnDTO> dtStruct = dataStructProvider.getEntityDbTableStruct(entity.getEntityTableName(), null);
               List<DBColumnDTO> primaryKeyList  = getPrimaryKeyColumn(dtStruct);

                // Always true here, since an empty key list already returned above.
                if (pkFields != null && !pkFields.isEmpty()) {
                    // On dm, dropping the key clears NOT NULL, so the former key columns are
                    // restored below.
                    dataStructProvider.delTablePK(entity.getEntityTableName(), "");
                    if (dataSourceVO.getType().equalsIgnoreCase("dm") && primaryKeyList!=null && primaryKeyList.size() > 0) {
                        for (DBColumnDTO dbColumnDTO : primaryKeyList) {
                            dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), dbColumnDTO.getColumnName(), dbColumnDTO.getDataType(), dbColumnDTO.getDataLength(), dbColumnDTO.getScale());
                        }
                    }
                }
                if (dtStruct != null) {
                    for (int i = 0; i < dtStruct.size(); i++) {
                        DBColumnDTO dbColumnDTO = dtStruct.get(i);
                        // A nullable DBID has its empty values filled and is made NOT NULL before
                        // it becomes the primary key. A non-null DBID becomes the key directly.
                        if (Objects.equals(dbColumnDTO.getIsNullAble(), DCConst.TRUE) && SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(dbColumnDTO.getColumnName())) {
                            fillDbidByRow(dataStructProvider, entity.getEntityTableName(), primaryKeyList, isGuid, " and " + SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID) + " is null");
                            dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), dbColumnDTO.getDataType(), dbColumnDTO.getDataLength(), dbColumnDTO.getScale());
                            dataStructProvider.setTablePK(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
                        } else if (Objects.equals(DCConst.FALSE, dbColumnDTO.getIsNullAble()) && SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(dbColumnDTO.getColumnName())) {
                            dataStructProvider.setTablePK(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
                        }
                    }
                }
            }
        }
        return ResultEntity.successMessage(true);
    }


    /**
     * Gives each row that whereSql picks (" and ..." conditions, or null for every row) its own DBID, the row
     * matched by the key columns, so that DBID can become the primary key.
     */
    private void fillDbidByRow(DataStructProvider dataStructProvider, String tableName, List<DBColumnDTO> keyColumns, boolean isGuid, String whereSql) {
        // Reads every row whatever picks, gives each a new DBID, and writes it back row by row
        // through a parameterised update.
        String dbType = dataStructProvider.getDbType();
        String dbid = SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID);
        // For key columns id and code this yields: update T set <dbid> = #{<dbid>} where id =
        // #{id} and code = #{code}, quoted per database type.
        String updateSql = "update " + TypeConverter.getTableNameSqlStr(tableName, dbType) + " set " + TypeConverter.getColumnSqlStr(dbid, dbType)
                + " = #{" + dbid + "} where " + keyColumns.stream().map(c -> TypeConverter.getColumnSqlStr(c.getColumnName(), dbType)
                + " = #{" + c.getColumnName() + "}").collect(Collectors.joining(" and "));
        // A null whereSql selects every row; the caller passes " and <dbid> is null" to fill only
        // empty ones.
        for (Map<String, Object> row : dataStructProvider.selectData(tableName, whereSql)) {
            // GUID mode uses WorkerId.getNextId(); otherwise the Long id is stored as text.
            row.put(dbid, isGuid ? WorkerId.getNextId() : ((Long) WorkerId.getNextId(Long.class)).toString());
            // The row map supplies both the new DBID and the key values for the where clause.
            dataStructProvider.execCustomSql(updateSql, row);
        }
    }

    /**
     * 获取主键列
     * @param dtStruct
     * @return
     */
    private List<DBColumnDTO> getPrimaryKeyColumn(List<DBColumnDTO> dtStruct) {
        List<DBColumnDTO> dbColumnDTOList =new ArrayList<>();
        // Keeps only columns whose key flag is 1, in table order.
        for (int i = 0; i < dtStruct.size(); i++) {
           if(Objects.equals(dtStruct.get(i).getIsPrimaryKey(), 1)){
               dbColumnDTOList.add(dtStruct.get(i));
           }
        }
        return dbColumnDTOList;
    }

    /**
     * @param isGuid
     * @param dbType
     * @return
     * @Description 根据主键模式获取对应的字段类型 ,当数据库更新表结构时,使用
     */
    private String getModeColumnType(boolean isGuid, String dbType) {
        // Exact, case-sensitive names. Any other type, mysql and oracle included, gets char(36) or
        // bigint.
        if (dbType.equals("postgresql")) {
            if (isGuid) {
                return "character varying(36)";
            } else {
                return "bigint";
            }
        } else if (dbType.equals("kingbase")) {
            if (isGuid) {
                return "character(36)";
            } else {
                return "bigint";
            }
        }else if (dbType.equals("dm")) {
            if (isGuid) {
                return "varchar(36)";
            } else {
                return "bigint";
            }
        } else if (dbType.equals("sqlserver")) {
            if (isGuid) {
                return "nvarchar(36)";
            } else {
                return "bigint";
            }
        } else {
            if (isGuid) {
                return "char(36)";
            } else {
                return "bigint";
            }
        }
    }


    private ResultEntity getInfoItemPOFromPlat(List<MetadataEntityDataItemVO> metadataEntityDataItemPOList, List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList, String platCode, Long infoItemId, String fieldName) {
        // Finds the existing field for a column, by platform. Manage matches only when no parent
        // id is requested, and rejects a match that already has a parent in this entity.
        // Collection always matches. Other platforms return null, so every column creates a new
        // field.
        MetadataEntityInfoItemPO tempInfoItem = null;//查找信息项信息
        // With a parent id on Manage, the lookup is skipped and a new child field is always
        // created.
        if (Objects.equals(platCode, "Manage")) {
            if (infoItemId == null) {
                // Matches the physical name, ignoring case.
                tempInfoItem = getInfoItemPOByfieldNameAndId(metadataEntityDataItemPOList, metadataEntityInfoItemPOList, fieldName);//参照标准
                // A parent id not found in this entity's list lets the match through.
                if (tempInfoItem != null && tempInfoItem.getInfoItemParentId() != null) {
                    for (int j = 0; j < metadataEntityInfoItemPOList.size(); j++) {
                        if (metadataEntityInfoItemPOList.get(j).getInfoItemId().equals(tempInfoItem.getInfoItemParentId())) {
                            MetadataEntityInfoItemPO parentTempInfoItem = metadataEntityInfoItemPOList.get(j);
                            if (parentTempInfoItem != null) {
                                // The error names the field and its parent, and stops the whole
                                // import.
                                ResultEntity result = ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_INFO_ITEM_FROM_PLAT_FAILED.getCode(), "信息项【" + fieldName + "】已属于【" + parentTempInfoItem.getInfoItemName() + "】的子信息项，请重新导入");
                                return result;
                            }
                        }
                    }
                }
            }
        } else if (Objects.equals(platCode, "Collection")) {
            // Collection matches by name with no parent rule.
            tempInfoItem = getInfoItemPOByfieldNameAndId(metadataEntityDataItemPOList, metadataEntityInfoItemPOList, fieldName);
        }
        // A null payload means no existing field.
        ResultEntity result = ResultEntity.successMessage(tempInfoItem);
        return result;
    }


    private Boolean createSysField(List<MetadataEntityInfoItemPO> infoItemCol, String platCode, Long pInfoItemId, MetadataEntityPO entity, String fieldName, String dataTypeName, String tokenId, Integer isRes) {
        // Returns true only if the field already exists. Otherwise it creates a non-key field, and
        // the result stays false.
        int defaultLength = 50;
        int longLength = 20;
        int intLength = 4;
        // The search ignores case and skips items with blank names.
        Optional<MetadataEntityInfoItemPO> optional = infoItemCol.stream().filter(item -> StringUtils.hasText(item.getDataItemName()) && item.getDataItemName().equalsIgnoreCase(fieldName)).findFirst();
        // The field created below is not added to infoItemCol, so later checks in the same call do
        // not see it.
        MetadataEntityInfoItemPO infoItem = optional != null && optional.isPresent() ? optional.get() : null;
        boolean isExist = false;
        // Length by type: String 50, Long 20, Int 4, any other type 1.
        if (infoItem == null) {
            int dataLength = 1;
            if (Objects.equals("String", dataTypeName)) {
                dataLength = defaultLength;
            } else if (Objects.equals("Long", dataTypeName)) {
                dataLength = longLength;
            } else if (Objects.equals("Int", dataTypeName)) {
                dataLength = intLength;
            }
            // Created under the same parent as the DBID search used.
            this.createInfoItemAndDataItem(entity, fieldName, DCConst.FALSE, dataTypeName, dataLength, 0,platCode,pInfoItemId,  tokenId, isRes);
        } else {
            isExist = true;
        }
        return isExist;
    }


    /**
     * 创建信息项和数据项
     */
    @Override
    public Boolean createInfoItemAndDataItem(MetadataEntityPO entity, String itemName, int isPrimaryKey, String dbDataTypeName, int length, int scale,String platCode,Long pInfoItemId, String tokenId, Integer isRes) {
        // Creates a data item through the standard service, then an info item linked to it. The
        // token's user, when found, owns both; otherwise the entity's owner does.
        UserInfoDTO user = authorize.getUserInfoByTokenId(tokenId);
        // The local id is replaced by the id the standard service returns.
        MetadataEntityDataItemVO tempDataItem = new MetadataEntityDataItemVO();
        tempDataItem.setDataItemId((Long) WorkerId.getNextId(Long.class));
        tempDataItem.setDataType(dbDataTypeName);
        tempDataItem.setDataLength(length);
        tempDataItem.setDataScale(scale);
        tempDataItem.setDataScale(scale);
        tempDataItem.setDataItemName(itemName);
        tempDataItem.setDataRule("");
        tempDataItem.setDataRuleDescription("");
        tempDataItem.setUserId(entity.getUserId());
        tempDataItem.setOrganizationId(entity.getOrganizationId());
        tempDataItem.setDataItemType("0");
        tempDataItem.setIsDelete(DCConst.FALSE);
        tempDataItem.setCreateTime(new Date());//创建时间
        // Overrides the entity's owner copied above.
        if (user != null) {
            tempDataItem.setUserId(user.getUserId());
            tempDataItem.setOrganizationId(user.getOrganizationId());
        }
        //创建信息项
        MetadataEntityInfoItemPO tempInfoItem = new MetadataEntityInfoItemPO();
        // Always starts at order 1; the property save uses orderMax for the serial number.
        tempInfoItem.setInfoItemId((Long) WorkerId.getNextId(Long.class));
        tempInfoItem.setDataItemName(itemName);
        tempInfoItem.setInfoItemType(0);
        tempInfoItem.setIsPrimaryKey(isPrimaryKey);
        tempInfoItem.setEntityId(entity.getEntityId());
        tempInfoItem.setInfoItemOrder(1);
        tempInfoItem.setDataItemId(tempDataItem.getDataItemId());
        tempInfoItem.setInfoItemName(itemName);
        tempInfoItem.setCreateTime(new Date()); // 创建时间
        tempInfoItem.setIsDelete(DCConst.FALSE);
        // isPrimaryKey is boxed for the comparison, so a key field is required and any other field
        // is optional.
        tempInfoItem.setIsRequired(DCConst.TRUE.equals(isPrimaryKey) ? 1 : 0);
        tempInfoItem.setDescription("");
        tempInfoItem.setInfoItemStatus(DCConst.InfoItemStatus.VERIFY);
        tempInfoItem.setUserId(entity.getUserId());
        tempInfoItem.setOrganizationId(entity.getOrganizationId());
        tempInfoItem.setDataType(tempDataItem.getDataType());
        // Spring's isEmpty is true only for null here, so any non-null parent id, including 0, is
        // kept.
        if (StringUtils.isEmpty(pInfoItemId)){
            tempInfoItem.setInfoItemParentId(null); // 信息项父ID
        }else{
            tempInfoItem.setInfoItemParentId(pInfoItemId); // 信息项父ID
        }

        // Same owner override as the data item.
        if (user != null) {
            tempInfoItem.setUserId(user.getUserId());
            tempInfoItem.setOrganizationId(user.getOrganizationId());
        }
        tempInfoItem.setIsReference(DCConst.FALSE);

        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        BeanUtils.copyProperties(tempDataItem, metadataEntityDataItemDTO);
        // Saved without validation; the returned view carries the saved id.
        MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, platCode, tokenId).getObj();
        // Links the info item to the id the standard service saved.
        tempInfoItem.setDataItemId(metadataEntityDataItemVO.getDataItemId());

        //获取最大顺序号
        Integer orderMax = (Integer) dataStandardClient.getFieldNameOrderMax(entity.getEntityId(), isRes, platCode, tokenId).getObj();
        // 获取信息项的属性列表
        List<MetadataItemVO> configList = MetadataManager.infoItemToMetadataItemVO(tempInfoItem, entity.getDirectoryId(), entity.getEntityId(), isRes,  platCode,tokenId);

        // Serial number comes from the remote maximum order.
        SaveMetadataValueEntityFieldDTO saveEntityDTO = this.getSaveMetadataValueEntityFieldDTO(tempInfoItem, configList, orderMax);
        // Property row stamped with the item's owner and creation time.
        MetadataValueEntityFieldDTO metadataValueEntityField = new MetadataValueEntityFieldDTO();
        metadataValueEntityField.setLzdc_sys_entity_id(entity.getEntityId());
        metadataValueEntityField.setPlat_code(TypeConversionUtil.getPlatCode(platCode));
        //新建字段属性id，并赋值
        metadataValueEntityField.setLzdc_sys_business_id((Long) WorkerId.getNextId(Long.class));
        Date now = new Date();
        metadataValueEntityField.setLzdc_sys_create_time(now);
        metadataValueEntityField.setLzdc_sys_update_time(now);
        metadataValueEntityField.setLzdc_sys_org_id_record(tempInfoItem.getOrganizationId());
        metadataValueEntityField.setLzdc_sys_user_id_record(tempInfoItem.getUserId());
        metadataValueEntityField.setLzdc_sys_is_delete(DCConst.FALSE);

        // Ties the property values to the entity, owner, token and resource category.
        saveEntityDTO.setMetadataValueEntityField(metadataValueEntityField);
        saveEntityDTO.setOrganizationId(tempInfoItem.getOrganizationId());
        saveEntityDTO.setUserId(tempInfoItem.getUserId());
        saveEntityDTO.setTokenId(tokenId);
        saveEntityDTO.setIsResources(isRes);
        // The method returns this save flag. The parent-id update below does not change it.
        Boolean saved = (Boolean) dataStandardClient.saveMetadataValueEntityField(saveEntityDTO, platCode, tokenId).getObj();
        // The parent link has no element: it is set on the platform's row of the new item.
        if (tempInfoItem.getInfoItemParentId() != null) {
            IMetadataDao metadataDao = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class);
            MetadataEntityInfoItemPO savedItem = metadataDao.getItemInfoById(tempInfoItem.getInfoItemId());
            savedItem.setInfoItemParentId(tempInfoItem.getInfoItemParentId());
            metadataDao.updateInfoItem(savedItem);
        }
        return saved;
    }



    private MetadataEntityInfoItemPO getInfoItemPOByfieldNameAndId(List<MetadataEntityDataItemVO> metadataEntityDataItemPOList, List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList, String fieldName) {
        // A null or blank name becomes "", which matches only items whose data item name is also
        // "". The first match in list order wins.
        fieldName = StringUtils.hasText(fieldName) ? fieldName : "";
        // The data item list parameter is not consulted; only the info items are searched.
        for (int j = 0; j < metadataEntityInfoItemPOList.size(); j++) {
            MetadataEntityInfoItemPO infoItem = metadataEntityInfoItemPOList.get(j);
            if (fieldName.equalsIgnoreCase(infoItem.getDataItemName()))
                return infoItem;
        }
        return null;
    }

}
