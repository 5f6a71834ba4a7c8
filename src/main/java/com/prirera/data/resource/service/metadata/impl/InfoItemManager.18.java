package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.nacos.common.utils.CollectionUtils;
import com.google.common.base.Joiner;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteInfoItemDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetInfoItemsUsageDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.lzdp.DashBoardUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.ApplyPlatformUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.CommonUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryUsedInterfaceVO;
import com.prirera.data.center.entity.vo.resource.metadata.InfoItemUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.collectiontool.FormTemplatePO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelTemplateVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IExcelCollection;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.LzdpUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;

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

/**
 * Shared information-item logic: column descriptions, validation rules and usage lookups, with the
 * platform taken from getDefaultCode.
 */
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    DataInterfaceClient dataInterfaceClient;
    @Autowired
    DataApplyClient dataApplyClient;

    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * 设置字段的中文名称
     * @param tableStructInfoDTO  表结构信息DTO
     * @param tempInfoItemCol 信息项（列）
     * @param dataStructProvider 数据库信息
     * @param tableName 表名
     * @param platCode  平台编码
     * @return 设置结果是否成功
     */
    @Override
    public Boolean setDBFieldDesc(TableStructInfoDTO tableStructInfoDTO, List<MetadataEntityInfoItemPO> tempInfoItemCol, DataStructProvider dataStructProvider, String tableName, String platCode, String tokenId) {
        // Starts as true and becomes false only when a column description fails to save.
        Boolean result = true;
        try {
            Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
            for (MetadataEntityInfoItemPO item : tempInfoItemCol ) {
                // System fields are skipped before the data item lookup, so no remote call is made
                // for them.
                if (((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class)).isSystemField(item.getDataItemName())) {
                    continue;
                }
                // The standard lookup needs a data item id, so items without one keep their
                // current description.
                if (item.getDataItemId() == null) {
                    continue;
                }
                ResultEntity<MetadataEntityDataItemVO> itemResult = dataStandardClient.getMetadataEntityDataItemById(item.getDataItemId(), platCode, tokenId);
                MetadataEntityDataItemVO dataItemVO = itemResult.getObj();
                MetadataFieldVO itemInfoVO = new MetadataFieldVO();
                // Copying the item into both objects means the item's values override the standard
                // data item's values wherever property names match, and getColumnType below sees
                // the overridden values.
                BeanUtils.copyProperties(item, itemInfoVO);
                BeanUtils.copyProperties(item, dataItemVO);
                String columnType = getColumnType(tableStruct, dataItemVO, dataStructProvider.getDbType(), platCode, tokenId);
                // Only in GUID primary-key mode does the DBID column get a fixed 36-character
                // string type for each database. In other modes it keeps the type from
                // getColumnType.
                if (item.getDataItemName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID))) {
                    boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
                    if (isGuid) {
                        // Database names are matched case-sensitively. Any other value, mysql
                        // included, falls through to char(36).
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
                // A failing column only turns the result to false. The loop still goes on to the
                // remaining columns.
                if (!dataStructProvider.setColumnDescription(dataItemVO, itemInfoVO, dataStructProvider.currentDataSource.getDbSchema(), tableName, columnType)) {
                    result = false;
                }
            }
        } catch (Exception ex) {
            // An exception ends the loop. It is logged, and whatever result had been reached so
            // far is returned.
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "设置字段描述信息方法异常", platCode, tokenId);
        }
        return result;
    }

    /**
     * 设置字段的中文名称
     * @param tableStructInfoDTO  表结构信息DTO
     * @param tempInfoItem 信息项（列）
     * @param dataStructProvider 数据库信息
     * @param tableName 表名
     * @param platCode  平台编码
     * @return 设置结果是否成功
     */
    private Boolean setDBFieldDesc(TableStructInfoDTO tableStructInfoDTO, MetadataEntityInfoItemPO tempInfoItem, DataStructProvider dataStructProvider, String tableName, String platCode, String tokenId) {

        // Wraps the single item so the list version does the work.
        List<MetadataEntityInfoItemPO> currentInfoItem = new ArrayList<>();
        currentInfoItem.add(tempInfoItem);

        return setDBFieldDesc(tableStructInfoDTO, currentInfoItem, dataStructProvider, tableName, platCode, tokenId);
    }

    @Override
    public ResultEntity<Boolean> updateInfoItemRuleConfig(ChooseRuleConfigDTO param, String tokenId) {
        // An unknown field id stops here, before any remote call.
        MetadataEntityInfoItemPO oldInfoItem = getItemInfoById(param.getFieldId(), tokenId, param.getIsResource());
        if (oldInfoItem == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getMessage());
        }
        // The platform code is always overwritten from the default code mapping, whatever the
        // caller sent.
        param.setPlatCode(DCConst.PLAT_CODE_MAP.get(this.getDefaultCode()));
        List<Long> newRuleIds = new ArrayList<>();
        List<String> newRuleNames = new ArrayList<>();
        if (!CollectionUtils.isEmpty(param.getRuleIds())) {
            // Selects exactly the requested rule ids by the "id" field, with no select-all and
            // nothing deselected.
            ListDeleteModelDTO conditionParam = new ListDeleteModelDTO();
            conditionParam.setSelectAll(false);
            conditionParam.setSelectKeys(param.getRuleIds());
            conditionParam.setDeselectKeys(new ArrayList<>());
            conditionParam.setDeleteField("id");
            conditionParam.setFilterModel(param.getFilterModel());
            ResultEntity<List<RuleConfigVO>> ruleConfigsResult = dataStandardClient.getRuleConfigsByListCondition(conditionParam, this.getDefaultCode(), tokenId);
            // A non-zero code from the standard service is passed back unchanged.
            if (ruleConfigsResult.getCode().intValue() != 0) {
                return ResultEntity.errorMessage(ruleConfigsResult.getCode(), ruleConfigsResult.getMsg());
            }
            // The merge keeps the first entry when the service returns the same id twice, so toMap
            // does not throw on duplicate keys.
            Map<Long, RuleConfigVO> configs = ruleConfigsResult.getObj().stream().collect(
                    Collectors.toMap(RuleConfigVO::getId, Function.identity(), (k1, k2) -> k1));
            List<String> notConfigRules = new ArrayList<>();
            // Ids are walked in request order, so newRuleIds and newRuleNames stay aligned index
            // by index. Ids the service did not return are dropped without an error.
            for (Long ruleId : param.getRuleIds()) {
                RuleConfigVO ruleConfig = configs.get(ruleId);
                if (ruleConfig == null) {
                    continue;
                }
                newRuleIds.add(ruleId);
                newRuleNames.add(ruleConfig.getName());
                // A rule that needs configuration must have a non-empty entry keyed by its id.
                // Every missing rule name is collected first and reported in one message joined
                // with "、", and nothing is saved.
                if (ruleConfig.isNeedConfig() && (param.getRuleConfigs() == null
                        || StringUtil.isEmpty(param.getRuleConfigs().get(ruleConfig.getId())))) {
                    notConfigRules.add(ruleConfig.getName());
                }
            }
            if (!notConfigRules.isEmpty()) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_RULE_CONFIG_NO_INSTANCE.getCode(),
                        String.format(StatusCodeEnum.DATA_STANDARD_RULE_CONFIG_NO_INSTANCE.getMessage(), String.join("、", notConfigRules)));
            }
        }
        //保存规则实例
        ResultEntity<Boolean> saveInstanceResult = dataStandardClient.saveRuleInstance(param, this.getDefaultCode(), tokenId);
        // A null response and a non-zero code both end in the same field error.
        if (saveInstanceResult != null && saveInstanceResult.getCode() == 0) {
            // When neither the old nor the new rule list has anything, the rule fields are not
            // saved and no log is written. Joining an empty id list gives an empty string, so no
            // ids counts as empty.
            boolean oldIsEmpty = org.springframework.util.StringUtils.isEmpty(oldInfoItem.getDataRule());
            boolean newIsEmpty = org.springframework.util.StringUtils.isEmpty(Joiner.on(",").join(newRuleIds));
            if (oldIsEmpty && newIsEmpty) {
                return ResultEntity.successMessage(true);
            }
            // The entity is only loaded once a change or a re-save actually has to be recorded.
            ResAndDataEntityDTO metadataEntity = MetadataManager.selectEntityByEntityId(oldInfoItem.getEntityId(), param.getIsResource(), this.getDefaultCode(), tokenId);
            //保存字段验证规则
            saveFieldDataRule(metadataEntity, param, tokenId, oldInfoItem, newRuleIds, newRuleNames);
            // The log wording depends on whether the default code is "Manage".
            String itemLog = "Manage".equals(this.getDefaultCode()) ? "信息项" : "字段";
            String entityLog = "Manage".equals(this.getDefaultCode()) ? "数据资源" : "数据表";
            //添加操作日志
            String startText = "修改" + itemLog + " " + entityLog + "【" + metadataEntity.getEntityTableName() + "】中" + itemLog + "【" + oldInfoItem.getInfoItemName() + "】";
            String logMsg;
            if (oldIsEmpty) {
                logMsg = startText + "设置验证规则【" + Joiner.on("】、【").join(newRuleNames) + "】";
            } else if (newIsEmpty) {
                logMsg = startText + "取消所有验证规则";
            } else if (Objects.equals(oldInfoItem.getDataRule(), Joiner.on(",").join(newRuleIds))) {
                logMsg = startText + "重新保存规则实例";
            } else {
                // Old rule names are looked up only when the rule set actually changed.
                List<String> oldRuleNames = getDataRulesByStr(oldInfoItem.getDataRule(), this.getDefaultCode(), tokenId);
                logMsg = startText + "的验证规则由【" + Joiner.on("】、【").join(oldRuleNames) + "】修改为【" + Joiner.on("】、【").join(newRuleNames) + "】";
            }
            logSystemInfo(logMsg, this.getDefaultCode(), tokenId);
            return ResultEntity.successMessage(true);
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(),
                StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getMessage());
    }

    private void saveFieldDataRule(ResAndDataEntityDTO metadataEntity, ChooseRuleConfigDTO param,
                                   String tokenId, MetadataEntityInfoItemPO oldInfoItem,
                                   List<Long> newRuleIds, List<String> newRuleNames) {
        //保存字段中验证规则
        List<Long> itemIds = new ArrayList<>();
        itemIds.add(oldInfoItem.getInfoItemId());
        String value = null;
        // When the id list is null, the rule column is written as null instead of as an empty
        // string.
        if (newRuleIds != null) {
            value = Joiner.on(",").join(newRuleIds);
        }
        Map<String, String> valueMap = new HashMap<>();
        valueMap.put("lzdc_sys_data_rule", value);
        // Ids and names are joined the same way, for example ids [3,5] with names [A,B] give "3,5"
        // and "A,B".
        valueMap.put("lzdc_sys_data_rule_description", Joiner.on(",").join(newRuleNames));
        MetadataManager.saveFieldData(metadataEntity, tokenId, this.getDefaultCode(), valueMap,
                "lzdc_sys_data_rule", itemIds, param.getIsResource());
    }

    @Override
    public ResultEntity<Map<String, Object>> getInfoItemsUsage(Long entityId, DeleteInfoItemDTO deleteParam, String tokenId) {
        Map<String, Object> result = new HashMap<>();
        MetadataEntityPO entity = MetadataManager.selectEntityByEntityId(entityId, deleteParam.getIsResources(),
                this.getDefaultCode(), tokenId);
        // A missing entity is reported as unused with an empty usage list, not as an error.
        if (entity == null) {
            result.put("used", false);
            result.put("usage", new ArrayList<>());
            return ResultEntity.successMessage(result);
        }
        ResultEntity<String> sqlResult = ListDeleteUtil.getListDeleteWhere(deleteParam, dbType);
        // The where clause counts as accepted only when its code equals DCConst.FALSE. Any other
        // code is returned as the error.
        if (!sqlResult.getCode().equals(DCConst.FALSE)) {
            return ResultEntity.errorMessage(sqlResult.getCode(), sqlResult.getMsg());
        }
        List<Long> ids = new ArrayList<>();
        // 获取实体的字段列表
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataFieldsByEntityId(entityId, deleteParam.getPlatCode(), deleteParam.getIsResources(), tokenId);
        if (metadataEntityInfoItemPOList != null && !metadataEntityInfoItemPOList.isEmpty()) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
                ids.add(metadataEntityInfoItemPO.getInfoItemId());
            }
        }
        List<MetadataEntityInfoItemPO> infoItemPOList = new ArrayList<>();
        getMetadataEntityInfoItemList(infoItemPOList, ids, tokenId, deleteParam.getIsResources());

        GetInfoItemsUsageDTO queryParam = new GetInfoItemsUsageDTO();
        queryParam.setDirectoryId(entity.getDirectoryId());
        queryParam.setEnableLzdp(deleteParam.getEnableLzdp());
        List<GetInfoItemsUsageDTO.InfoItemInfo> infoItemInfoList = infoItemPOList.stream().map(
                (item) -> new GetInfoItemsUsageDTO.InfoItemInfo(item.getInfoItemId(),
                        item.getInfoItemName(), item.getDataItemName(), item.getInfoItemStatus())).collect(Collectors.toList());
        queryParam.setInfoItemList(infoItemInfoList);
        List<InfoItemUsageVO> usages = this.findInfoItemUsage(queryParam, entityId, this.getDefaultCode(), tokenId);
        // "used" is true as soon as any field reports any usage.
        result.put("used", !usages.isEmpty());
        result.put("usage", usages);
        return ResultEntity.successMessage(result);
    }

    @Override
    public ResultEntity<Map<String, Object>> queryInfoItemsUsage(GetInfoItemsUsageDTO queryParam, String platCode, String tokenId) {
        Map<String, Object> result = new HashMap<>();
        result.put("used", false);
        result.put("usage", new ArrayList<>());
        // An empty item list answers "not used" without looking up the entity.
        if (CollectionUtils.isEmpty(queryParam.getInfoItemList())) {
            return ResultEntity.successMessage(result);
        }
        Long entityId;
        // On Apply the directory id itself is used as the entity id. Elsewhere the first entity
        // found under the directory is used.
        if ("Apply".equals(platCode)) {
            entityId = queryParam.getDirectoryId();
        } else {
            List<MetadataEntityPO> metadataEntityList = ((IMetadataDao)ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class)).selectMetadataEntityByDirectoryId(queryParam.getDirectoryId());
            // A directory with no entity counts as unused rather than as an error.
            if (CollectionUtils.isEmpty(metadataEntityList)) {
                return ResultEntity.successMessage(result);
            }
            entityId = metadataEntityList.get(0).getEntityId();
        }
        List<InfoItemUsageVO> usages = this.findInfoItemUsage(queryParam, entityId, platCode, tokenId);
        result.put("used", !usages.isEmpty());
        result.put("usage", usages);
        return ResultEntity.successMessage(result);
    }

    private List<InfoItemUsageVO> findInfoItemUsage(GetInfoItemsUsageDTO queryParam, Long entityId, String platCode, String tokenId) {
        if (CollectionUtils.isEmpty(queryParam.getInfoItemList())) {
            return new ArrayList<>();
        }
        // 需要进一步判断的字段id列表
        List<Long> ids = queryParam.getInfoItemList().stream().filter((item) ->
                !SysFieldHelper.sysFieldContains(item.getDataItemName())
        ).map(GetInfoItemsUsageDTO.InfoItemInfo::getInfoItemId).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // Excel and form templates are looked up per entity and directory, not per field, so each
        // used field lists all of them.
        List<ExcelTemplateVO> excelTemplates = ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(this.getDefaultCode(), IExcelCollection.class)).getExcelTemplatesByEntityId(entityId, this.getDefaultCode());
        List<FormTemplatePO> formTemplates = ((ICollectionToolDao)ServiceUtil.getCollectionToolDao("Collection", ICollectionToolDao.class)).selectFormTemplatesByDirectoryId(queryParam.getDirectoryId());
        Map<Long, List<DirectoryUsedInterfaceVO>> usedInterface = dataInterfaceClient.getUsedInterfaceByInfoItemIds(entityId, "Collection", tokenId, ids).getObj();
        Map<Long, List<DashBoardUsageVO>> lzdpUsedInfo = null;
        if (Boolean.TRUE.equals(queryParam.getEnableLzdp())) {
            // LZDP receives every item, system fields included, keyed as field_id, field_name and
            // field_new_name.
            List<Map<String, Object>> params = queryParam.getInfoItemList().stream().map(item -> new HashMap<String, Object>() {{
                put("field_id", item.getInfoItemId());
                put("field_name", item.getDataItemName());
                put("field_new_name", item.getInfoItemName());
            }}).collect(Collectors.toList());
            try {
                String lzdpDirId;
                if ("Apply".equals(platCode)) {
                    // Apply addresses LZDP directories as special database id and directory id
                    // joined by an underscore, for example 7 and 42 give "7_42".
                    lzdpDirId = queryParam.getSpecialDataBaseId() + "_" + queryParam.getDirectoryId();
                } else {
                    lzdpDirId = queryParam.getDirectoryId().toString();
                }
                lzdpUsedInfo = LzdpUtil.getFieldUsedInfo(lzdpDirId, params, platCode, tokenId);
            } catch (Exception e) {
                LogHelper.error("获取字段LZDP应用情况失败：" + e.getMessage(), ExceptionUtil.getStackTraceMsg(e));
            }
        }
        Map<Long, List<ApplyPlatformUsageVO>> applyUsedInfo = null;
        // The apply platform's own usage is only queried from the other platforms. On failure it
        // stays null, like the LZDP result.
        if (!"Apply".equals(platCode)) {
            try {
                applyUsedInfo = dataApplyClient.getInfoItemsUseInfo(queryParam, tokenId).getObj();
            } catch (Exception e) {
                LogHelper.error("获取字段应用平台应用情况失败：" + e.getMessage(), ExceptionUtil.getStackTraceMsg(e));
            }
        }
        // Returns early when no source reports any usage, before the usage objects are built.
        if (!hasUsage(excelTemplates, formTemplates, usedInterface, lzdpUsedInfo, applyUsedInfo)) {
            return new ArrayList<>();
        }
        List<CommonUsageVO> excelCollection = new ArrayList<>();
        if (!CollectionUtils.isEmpty(excelTemplates)) {
            excelCollection = excelTemplates.stream().map((item) ->
                    new CommonUsageVO(item.getTemplateId(), item.getTemplateName(),
                            "excelCollection")).collect(Collectors.toList());
        }
        List<CommonUsageVO> manualCollection = new ArrayList<>();
        if (!CollectionUtils.isEmpty(formTemplates)) {
            manualCollection = formTemplates.stream().map((item) ->
                    new CommonUsageVO(item.getId(), item.getName(),
                            "manualCollection")).collect(Collectors.toList());
        }
        List<InfoItemUsageVO> usages = new ArrayList<>(queryParam.getInfoItemList().size());
        for (GetInfoItemsUsageDTO.InfoItemInfo infoItem : queryParam.getInfoItemList()) {
            if (!this.hasUsage(infoItem.getInfoItemId(), infoItem.getInfoItemStatus(), excelCollection, manualCollection, usedInterface, lzdpUsedInfo, applyUsedInfo)) {
                continue;
            }
            InfoItemUsageVO usage = new InfoItemUsageVO();
            usage.setFieldId(infoItem.getInfoItemId());
            usage.setFieldCnName(infoItem.getInfoItemName());
            usage.setFieldName(infoItem.getDataItemName());
            usage.getCollectionTool().addAll(excelCollection);
            usage.getCollectionTool().addAll(manualCollection);
            if (usedInterface.containsKey(infoItem.getInfoItemId())) {
                usage.setCollectionInterface(usedInterface.get(infoItem.getInfoItemId()));
            }
            // Both maps may be null because their sources can be skipped or fail.
            if (lzdpUsedInfo != null && lzdpUsedInfo.containsKey(infoItem.getInfoItemId())) {
                usage.setLzdp(lzdpUsedInfo.get(infoItem.getInfoItemId()));
            }
            if (applyUsedInfo != null && applyUsedInfo.containsKey(infoItem.getInfoItemId())) {
                usage.setApplyPlatform(applyUsedInfo.get(infoItem.getInfoItemId()));
            }
            usages.add(usage);
        }
        return usages;
    }
}
