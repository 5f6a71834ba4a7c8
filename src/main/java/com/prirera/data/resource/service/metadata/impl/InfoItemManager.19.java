package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetInfoItemsUsageDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.AddItemInfoParamDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.dcbase.util.LzdpUtil;
import com.prirera.dcbase.util.metadata.TypeConversionUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * Abstract base for information-item operations; subclasses supply getDefaultCode() and the
 * remaining IInfoItem methods. The database type used for WHERE clauses comes from configuration
 * and falls back to mysql when the property is unset.
 */
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {

    @Autowired
    private IQuery query;
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    DataInterfaceClient dataInterfaceClient;

    @Value("${data-center.data-mode:mysql}")
    private String dbType;


    @Override
    public ResultEntity<Boolean> deleteInfoItemsUsage(GetInfoItemsUsageDTO deleteParam, String platCode, String tokenId) {
        Long entityId = null;
        // On the Apply platform the directory id is used directly as the entity id. Elsewhere the
        // first entity found in the directory is used.
        if ("Apply".equals(platCode)) {
            entityId = deleteParam.getDirectoryId();
        } else {
            List<MetadataEntityPO> metadataEntityList = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectMetadataEntityByDirectoryId(deleteParam.getDirectoryId());
            if (null != metadataEntityList && metadataEntityList.size() > 0) {
                entityId = metadataEntityList.get(0).getEntityId();
            }
        }
        // No entity means nothing to unlink. The call still reports success.
        if (entityId == null) {
            return ResultEntity.successMessage(true);
        }
        // System fields are left out of the interface-config removal. The LZDP list below is built
        // from every item, system fields included.
        List<Long> ids = deleteParam.getInfoItemList().stream().filter(o -> !SysFieldHelper.sysFieldContains(o.getDataItemName())).map(GetInfoItemsUsageDTO.InfoItemInfo::getInfoItemId).collect(Collectors.toList());
        dataInterfaceClient.removeFieldsInInterfaceConfig(entityId, "Collection", tokenId, ids);
        if (Boolean.TRUE.equals(deleteParam.getEnableLzdp())) {
            try {
                List<Map<String, Object>> params = deleteParam.getInfoItemList().stream().map(m -> new HashMap<String, Object>() {{
                    put("field_id", m.getInfoItemId());
                    put("field_name", m.getDataItemName());
                    put("field_new_name", m.getInfoItemName());
                }}).collect(Collectors.toList());
                String lzdpDirId;
                if ("Apply".equals(platCode)) {
                    // Apply directories are addressed in LZDP as
                    // "<specialDataBaseId>_<directoryId>", for example 12 and 34 give "12_34".
                    lzdpDirId = deleteParam.getSpecialDataBaseId() + "_" + deleteParam.getDirectoryId();
                } else {
                    lzdpDirId = deleteParam.getDirectoryId().toString();
                }
                LzdpUtil.deleteFields(lzdpDirId, params, platCode, tokenId);
            } catch (Exception e) {
                LogHelper.error("【删除信息项】联动删除LZDP应用失败：" + e.getMessage(),
                        ExceptionUtil.getStackTraceMsg(e));
            }
        }
        return ResultEntity.successMessage(true);
    }

    private List<String> getDataRulesByStr(String idsStr, String platCode, String tokenId) {
        // Entries that are not numbers are dropped, so "1,a,3" queries ids [1,3]. A non-zero or
        // missing result gives an empty list rather than an error.
        String[] split = idsStr.split(",");
        List<Long> ids = new ArrayList<>(split.length);
        for (String s : split) {
            try {
                long l = Long.parseLong(s);
                ids.add(l);
            } catch (Exception e) {
                //非数字的编码跳过
            }
        }
        ResultEntity<List<String>> result = dataStandardClient.getRuleConfigNames(ids, platCode, tokenId);
        if (result != null && result.getCode() == 0) {
            return result.getObj();
        }
        return new ArrayList<>();
    }

    /**
     * 获取数据规则名称，并同时获取不可用的数据规则ID和名称。
     *
     * @param field         包含数据规则ID的字段对象
     * @param dataRuleNames 数据规则ID和名称的映射
     */
    private void setDataRuleName(MetadataFieldVO field, Map<Long, RuleConfigVO> dataRuleNames) {
        // An empty rule string leaves the rule name and the unavailable list untouched on the
        // field.
        if (!StringUtils.isEmpty(field.getDataRule())) {
            // 字段中存储的是逗号分隔的数据规则ID字符串
            String dataRule = field.getDataRule();
            String[] split = dataRule.split(",");

            List<String> names = new ArrayList<>(split.length);
            List<RuleConfigVO> notAvailableRules = new ArrayList<>();

            for (String ruleIdStr : split) {
                if (!StringUtil.isEmpty(ruleIdStr)) {
                    try {
                        // Ids with no matching rule, and ids that are not numbers, are skipped
                        // silently.
                        RuleConfigVO ruleConfig = dataRuleNames.get(Long.valueOf(ruleIdStr));
                        if (ruleConfig != null) {
                            // 检查规则是否不可用
                            if (ruleConfig.getScope() == null || !ruleConfig.getScope().contains(field.getDataType())) {
                                // Only id and name are copied into the unavailable entry.
                                RuleConfigVO notAvailable = RuleConfigVO.class.newInstance();
                                notAvailable.setId(ruleConfig.getId());
                                notAvailable.setName(ruleConfig.getName());
                                notAvailableRules.add(notAvailable);
                            }
                            // 添加规则名称到列表
                            String ruleName = ruleConfig.getName();
                            if (ruleName != null) {
                                names.add(ruleName);
                            }
                        }
                    } catch (Exception e) {
                        //非数字的规则ID跳过
                    }
                }
            }
            // 设置不可用的数据规则ID和名称
            field.setNotAvailableRules(notAvailableRules);
            // Names are joined with "、" in the order the ids appear in the field.
            field.setDataRuleName(String.join("、", names));
        }
    }

    private String getColumnType(Map<String, String> tStruct, MetadataEntityDataItemVO dataItemVO, DataSourceDTO dsInfo, MetadataEntityPO metadataEntity, String platCode, String tokenId) {
        // Only the data source's type is used. The entity, platform and token values are not read
        // here.
        return getColumnType(tStruct, dataItemVO, dsInfo.getType(), platCode, tokenId);
    }

    private String getColumnType(Map<String, String> tStruct, MetadataEntityDataItemVO dataItemVO, String dbType, String platCode, String tokenId) {
        List<String> typeMapping = ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).getDBColumnTypeMapping(dbType, dataItemVO.getDataType(), platCode, tokenId);
        // The existing column type is kept when it is one of the types mapped for the item's data
        // type. Otherwise, and when there is no mapping, the default column type for that data
        // type is used.
        if (typeMapping != null && typeMapping.contains(tStruct.get(dataItemVO.getDataItemName()))) {
            //类型一致则使用表结构中的值
            return tStruct.get(dataItemVO.getDataItemName());
        } else {
            return ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).getDBColumnType(dbType, dataItemVO.getDataType(), platCode, tokenId);
        }
    }

    private void addSyncInstanceCount(MetadataEntityInfoItemPO infoItem, String tokenId) {
        // The instance count is increased only for referenced items whose status is FALSE.
        if (DCConst.TRUE.equals(infoItem.getIsReference()) && DCConst.FALSE.equals(infoItem.getInfoItemStatus())) {
            dataStandardClient.updateSyncInstanceCount(infoItem.getDataItemId(), true, getDefaultCode(), tokenId);
        }
    }

    private MetadataEntityDataItemVO addDataItemFromAddField(AddItemInfoParamDTO param, Long userId, Long organizationId, String platCode, String tokenId) {
        MetadataEntityDataItemDTO dataItemDTO = new MetadataEntityDataItemDTO();
        dataItemDTO.setDataType(param.getDataType());
        dataItemDTO.setDataLength(param.getDataLength());
        dataItemDTO.setDataItemName(param.getDataItemName());
        dataItemDTO.setDataScale(param.getDataScale());
        dataItemDTO.setDescription(param.getInfoItemDescription());

        dataItemDTO.setUserId(userId);
        dataItemDTO.setOrganizationId(organizationId);

        dataItemDTO.setDataItemCnName(param.getInfoItemName());

        dataItemDTO.setDataRule(param.getDataRule());
        dataItemDTO.setDataRuleDescription(param.getDataRuleDescription());
        dataItemDTO.setDataRange(param.getDataRange());
        dataItemDTO.setDataItemType(param.getDataItemType() == null ? "0" : param.getDataItemType());
        // This reads the raw parameter, not the defaulted value above. Only an explicit "0" skips
        // setting the instance count to 1.
        if (!"0".equals(param.getDataItemType())) {
            dataItemDTO.setInstanceCount(1);
        }

        MetadataEntityDataItemVO dataItemVO = dataStandardClient.addMetadataEntityDataItemDataSync(dataItemDTO, platCode, tokenId).getObj();
        return dataItemVO;
    }

    /**
     * 查询条件处理，查询结果对系统字段 leftouterjoin 查询条件处理。
     */
    public String getWhereSqlByEntityItemInfoSearchDTO(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        // 获取queryModel
        QueryModelDTO queryModel = entityItemInfoSearchDTO.getQuery();
        if (queryModel == null) {
            queryModel = new QueryModelDTO();
        }
        // View queries keep conditions on system fields, because their results include system
        // field data.
        if (!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView())) {
            //当前视图查询，需要查询系统字段的数据，所以不需要过滤系统字段条件。
            queryModel = getFilterSysFieldParam(queryModel);
        }

        boolean isEscapeStr = false;
        // Case-insensitive, so "SqlServer" also turns on escaping.
        if (dbType.equalsIgnoreCase("sqlserver")) {
            isEscapeStr = true;
        }
        // 根据前端传入的条件sql模型queryModel拼接成where后的sql
        String whereSql = query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();

        // The " and " prefix is added only when there is a filter model, so the result can be
        // appended after an existing WHERE condition.
        if (!StringUtil.isEmpty(whereSql) && queryModel.getFilterModel() != null) {
            whereSql = " and " + whereSql;
        }
        return whereSql;
    }

    /**
     * 查询条件处理，查询结果对系统字段 leftouterjoin 查询条件处理。
     */
    public void handleQueryFilterSysAndByEntityId(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        // 获取queryModel
        QueryModelDTO queryModel = entityItemInfoSearchDTO.getQuery();
        if (queryModel == null) {
            queryModel = new QueryModelDTO();
        }
        queryModel = getFilterSysFieldParam(queryModel, entityItemInfoSearchDTO.getEntityId());
    }

    /**
     * 创建数据项及对应的信息项，并保存元数据值
     */
    private void createInfoItemAndDataItem(MetadataEntityDataItemDTO dtDataItem, MetadataTypeVO metaDataType, Long userId, Long organizationId, String platCode, String tokenId, MetadataEntityPO masterEntity, Map<String, Integer> columnPkMap, Long parentInfoItemId, List<Long> sendInfoItemIdList, Integer isRes) {
        // Existing items are read before the new data item is created. The name resolution below
        // therefore sees only items that existed before this call.
        List<MetadataEntityInfoItemPO> existItems = getMetadataFieldsByEntityId(masterEntity.getEntityId(), platCode, isRes, tokenId);
        MetadataEntityDataItemDTO newDataItem = new MetadataEntityDataItemDTO();
        newDataItem.setDataItemName(dtDataItem.getDataItemName());
        // Defaults to "String" when no metadata type matches the column.
        newDataItem.setDataType("String");
        if (metaDataType != null) {
            newDataItem.setDataType(metaDataType.getDataTypeName());
        }
        newDataItem.setDataItemCnName(dtDataItem.getDataItemCnName());
        newDataItem.setDataScale(dtDataItem.getDataScale());
        newDataItem.setDataLength(dtDataItem.getDataLength());
        newDataItem.setUserId(userId);
        newDataItem.setOrganizationId(organizationId);
        newDataItem.setDataItemType("0");
        newDataItem.setIsDelete(DCConst.FALSE);
        newDataItem.setDescription(dtDataItem.getDescription());
        newDataItem.setIsRequired(dtDataItem.getIsRequired());
        //创建数据项内部调用，不需要验证
        MetadataEntityDataItemVO newDataItemVO = dataStandardClient.addMetadataEntityDataItemNotVerify(newDataItem, platCode, tokenId).getObj();

        MetadataEntityInfoItemPO newInfoItem = new MetadataEntityInfoItemPO();
        newInfoItem.setInfoItemId(WorkerId.getNextId(Long.class));
        newInfoItem.setEntityId(masterEntity.getEntityId());
        // The description is preferred as the display name. The physical name is used only when
        // the description is empty.
        String infoItemName = StringUtils.isEmpty(dtDataItem.getDescription()) ? dtDataItem.getDataItemName() : dtDataItem.getDescription();
        infoItemName = ServiceUtil.getInfoItemSyncManager(platCode, IInfoItemSync.class).getInfoItemNameForImportDataItem(existItems, infoItemName, 0);
        newInfoItem.setInfoItemName(infoItemName);
        Integer maxOrder = 0;
        if (parentInfoItemId == null) {
            maxOrder = dataStandardClient.getFieldNameOrderMax(masterEntity.getEntityId(), isRes, platCode, tokenId).getObj();
        } else {
            maxOrder = dataStandardClient.getFieldNameOrderMax(parentInfoItemId, isRes, platCode, tokenId).getObj();
        }
        // New items go after the current maximum order, or first when none is returned. For
        // example, a max of 7 gives order 8, and null gives 1.
        int order = (maxOrder != null && maxOrder != null) ? (maxOrder + 1) : 1;
        newInfoItem.setInfoItemOrder(order);
        newInfoItem.setDataItemId(newDataItemVO.getDataItemId());
        newInfoItem.setIsPrimaryKey(columnPkMap.get(dtDataItem.getDataItemName()));
        newInfoItem.setUserId(userId);
        newInfoItem.setOrganizationId(organizationId);
        newInfoItem.setIsDelete(DCConst.FALSE);
        newInfoItem.setInfoItemType(0);
        newInfoItem.setInfoItemStatus(DCConst.TRUE);
        newInfoItem.setCreateTime(new Date());
        newInfoItem.setIsReference(DCConst.FALSE);
        // copyProperties overwrites any same-named property set above with the data item's value.
        // That is why isRequired and description are set again after this line. Any field that
        // must win over the VO has to be set below it.
        BeanUtils.copyProperties(newDataItemVO, newInfoItem);
        newInfoItem.setIsRequired(newDataItem.getIsRequired());
        newInfoItem.setDescription(dtDataItem.getDescription());
        if (!StringUtils.isEmpty(parentInfoItemId)) {
            newInfoItem.setInfoItemParentId(parentInfoItemId);
        }
        // This maximum is always read at entity level, even when the item has a parent. The order
        // above used the parent's maximum.
        Integer orderMax = dataStandardClient.getFieldNameOrderMax(masterEntity.getEntityId(), isRes, platCode, tokenId).getObj();
        List<MetadataItemVO> configList = dataStandardClient.getMetadataValueEntityFieldPropertyList(masterEntity.getDirectoryId(), masterEntity.getEntityId(), isRes, platCode, tokenId).getObj();
        // 添加元数据值实体对象
        MetadataValueEntityFieldDTO metadataValueEntityField = new MetadataValueEntityFieldDTO();
        metadataValueEntityField.setLzdc_sys_entity_id(masterEntity.getEntityId());
        metadataValueEntityField.setLzdc_sys_directory_id(masterEntity.getDirectoryId());
        metadataValueEntityField.setPlat_code(TypeConversionUtil.getPlatCode(platCode));
        metadataValueEntityField.setLzdc_sys_business_id(WorkerId.getNextId(Long.class));
        Date now = new Date();
        metadataValueEntityField.setLzdc_sys_create_time(now);
        metadataValueEntityField.setLzdc_sys_update_time(now);
        metadataValueEntityField.setLzdc_sys_org_id_record(organizationId);
        metadataValueEntityField.setLzdc_sys_user_id_record(userId);
        metadataValueEntityField.setLzdc_sys_is_delete(DCConst.FALSE);
        SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO = getSaveMetadataValueEntityFieldDTO(newInfoItem, configList, orderMax);
        saveMetadataValueEntityFieldDTO.setMetadataValueEntityField(metadataValueEntityField);
        dataStandardClient.saveMetadataValueEntityField(saveMetadataValueEntityFieldDTO, platCode, tokenId);
        // The id is appended to the caller's list so the caller can act on every item created in
        // this batch.
        sendInfoItemIdList.add(newInfoItem.getInfoItemId());
    }

    /**
     * 日志-错误
     */
    private void logErrorInfo(String stackInfo, String msg, String platCode, String tokenId) {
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
     * 日志-系统
     */
    private void logSystemInfo(String msg, String platCode, String tokenId) {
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
     * 检查同步信息项,物理字段名称不能相同
     */
    private ResultEntity checkSyncInfoItem(List<MetadataEntityInfoItemPO> metadataEntityInfoItemList) {
        // A null or empty list passes. An empty string from compareListAndReturnSame means no
        // physical name repeats.
        if (metadataEntityInfoItemList != null && !metadataEntityInfoItemList.isEmpty()) {
            List<String> dataItemNameList = metadataEntityInfoItemList.stream().map(MetadataEntityInfoItemPO::getDataItemName).collect(Collectors.toList());
            String sameDataItemName = compareListAndReturnSame(dataItemNameList);
            if (!"".equals(sameDataItemName)) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_EXIST_ARE_MULTIPLE.getCode(), "物理字段名称【" + sameDataItemName + "】存在多个");
            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * 判定信息项编码是否存在，列表内重复的编码同样视为已存在
     */
    private ResultEntity<Boolean> batchCheckInfoItemCodeIsExist(List<String> infoItemCodes, Integer category, Long infoItemId, Long directoryId, Long entityId, String platCode, String tokenId) {
        // An empty list is treated as "nothing exists" and succeeds without any lookup.
        if (infoItemCodes.isEmpty()) {
            return ResultEntity.successMessage(true);
        }
        String entityTableName = null;
        Set<String> exist = new LinkedHashSet<>();
        if (infoItemCodes.size() > 1) {
            // Codes repeated inside the request count as already existing even if no table holds
            // them. For example, ["a","b","a"] puts "a" into exist before any lookup. The
            // LinkedHashSet keeps first-seen order for the message.
            List<String> duplicate = infoItemCodes.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).entrySet().stream().filter(m -> m.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
            exist.addAll(duplicate);
        }
        for (String infoItemCode : infoItemCodes) {
            // An empty table name means the code was not found. A code already marked as a
            // duplicate is not added again. The table name passed to the error is the one from the
            // last code checked, not necessarily from a code that exists.
            entityTableName = checkInfoItemCodeIsExist(infoItemCode, category, infoItemId, directoryId, entityId, platCode, tokenId);
            if (!exist.contains(infoItemCode) && !"".equals(entityTableName)) {
                exist.add(infoItemCode);
            }
        }
        if (exist.isEmpty()) {
            return ResultEntity.successMessage(true);
        } else {
            return getCodeExistResultEntity(String.join("、", exist), entityTableName);
        }
    }

}
