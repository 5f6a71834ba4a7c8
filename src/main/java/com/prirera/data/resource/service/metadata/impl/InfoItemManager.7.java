package com.prirera.data.resource.service.metadata.impl;
import com.alibaba.nacos.common.utils.CollectionUtils;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.HandleInfoItemStatusDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.log.CommonLogHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;

/**
 * Builds the field list of a metadata entity from remote standard-service results, adding data
 * type, rule, code table and sync status to each returned row.
 */
public abstract class InfoItemManager  extends ImportFieldManager implements IInfoItem, IManage {


    @Autowired
    DataStandardClient dataStandardClient;

    @Override
    public ResultEntity<MetadataItemAndValueVO> getInfoItems(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        MetadataItemAndValueVO result = null;

        if (!org.springframework.util.StringUtils.isEmpty(entityItemInfoSearchDTO.getEntityId())) {
            MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(entityItemInfoSearchDTO.getEntityId(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());

            if (metadataEntityPO == null) {
                return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode()), StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
            }
            // 是否查看
            if (!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView())) {
                QueryModelDTO sysFieldQuery = getFilterSysFieldParam(entityItemInfoSearchDTO.getQuery());
                entityItemInfoSearchDTO.setQuery(sysFieldQuery);
            }

            // 字段查询
            // 是否显示版本差异
            ResultEntity<MetadataItemAndValueVO> resultEntity = null;
            // The version-change query is used only on the "Standard" platform. Every other case
            // falls back to the plain field query.
            if (DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsShowVersionChange()) && "Standard".equals(entityItemInfoSearchDTO.getPlatCode())) {   //开启了版本差异
                resultEntity = dataStandardClient.getFieldsQueryWithVersionChange(getFieldDCQueryModelDTO(entityItemInfoSearchDTO), metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityId(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
            } else {
                resultEntity = dataStandardClient.getMetadataValueEntityField(getFieldDCQueryModelDTO(entityItemInfoSearchDTO), metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityId(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
            }

            result = resultEntity.getObj();
            // Empty data returns early on other platforms. On "Standard" it still goes through
            // handleInfoItemsData, so fieldStructure is sorted even when there are no rows.
            if (result == null || result.getData() == null || (result.getData().isEmpty() && !"Standard".equals(entityItemInfoSearchDTO.getPlatCode()))) {
                return ResultEntity.successMessage(result);
            }
            // 返回字段视图
            result = handleInfoItemsData(entityItemInfoSearchDTO, metadataEntityPO, resultEntity);
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * Loads every lookup table for the returned rows once, then decorates each row. Status sync
     * runs only outside "Standard" and only when isSyncFieldStatus is TRUE.
     */
    private MetadataItemAndValueVO handleInfoItemsData(EntityItemInfoSearchDTO entityItemInfoSearchDTO, MetadataEntityPO metadataEntityPO, ResultEntity<MetadataItemAndValueVO> resultEntity) {
        MetadataItemAndValueVO result = resultEntity.getObj();

        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataEntityInfoItemPOList(resultEntity);
        DataStructProvider dataStructProvider = getDataStructProvider(entityItemInfoSearchDTO, metadataEntityPO);
        List<DBColumnDTO> dbColumns = getDBColumns(dataStructProvider, entityItemInfoSearchDTO, metadataEntityPO.getEntityTableName());

        List<MetadataTypeVO> metadataTypeVOList = dataStandardClient.getMetadataTypeList(getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj();

        // 获取所有项数据项
        List<Long> dataItemIds = metadataEntityInfoItemPOList.stream().map(MetadataEntityInfoItemPO::getDataItemId).collect(Collectors.toList());
        List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj();
        // The merge function keeps the last entry for a duplicate dataItemId, so toMap does not
        // throw on repeated ids.
        Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList = metadataEntityDataItemVOList.stream().collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId, Function.identity(), (k1, k2) -> k2));
        // 获取所有数据项数据类型
        List<String> codeList = metadataEntityDataItemVOList.stream().map(MetadataEntityDataItemVO::getDataItemType).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap = dataStandardClient.getMetadataDataItemTypeByCodeList(codeList, getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(MetadataDataItemTypeVO::getTypeCode, Function.identity(), (k1, k2) -> k2));
        // 获取所有数据值域
        List<Long> codeTableIds = metadataEntityInfoItemPOList.stream().map(MetadataEntityInfoItemPO::getDataRange).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap = new HashMap<>();
        // The code-table lookup is skipped when no info item has a data range, leaving the map
        // empty.
        if (codeTableIds != null && !codeTableIds.isEmpty()) {
            allMetadataCommonCodeVOMap = dataStandardClient.getMetadataCommonCodeByIds(codeTableIds, getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(MetadataCommonCodeVO::getCodeTableId, Function.identity(), (k1, k2) -> k2));
        }
        // 获取所有数据规则
        Map<Long, RuleConfigVO> allRuleConfigIdNames = dataStandardClient.getAllRuleConfigNameAndScope(getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(RuleConfigVO::getId, Function.identity(), (k1, k2) -> k2));

        // 字段顺序
        int count = 0;
        // 分页起始序号
        try {
            if (entityItemInfoSearchDTO != null && entityItemInfoSearchDTO.getQuery() != null) {
                Integer pageIndex = entityItemInfoSearchDTO.getQuery().getPageIndex();
                Integer pageSize = entityItemInfoSearchDTO.getQuery().getPageSize();
                if (pageIndex != null && pageSize != null) {
                    count = pageIndex * pageSize;
                }
            }
        } catch (Exception e) {
            LogHelper.error("获取entityItemInfoSearchDTO分页参数失败, 具体错误信息：" + ExceptionUtil.getStackTraceMsg(e));
        }

        List<MetadataFieldVO> metadataFieldVOList = new ArrayList<>();
        Map<Long, HandleInfoItemStatusDTO> handleInfoItemStatusMap = new HashMap<>();
        // count is passed by value, so the per-row increments inside handleInfoItemData do not
        // change it here.
        List<Map<String, Object>> data = handleInfoItemData(entityItemInfoSearchDTO, metadataEntityPO, result, metadataEntityInfoItemPOList, metadataTypeVOList, allMetadataCommonCodeVOMap, allRuleConfigIdNames, codeTableIds, metadataEntityDataItemVOList, handleInfoItemStatusMap, count, dbColumns, dataStructProvider, allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap, metadataFieldVOList);
        result.setData(data);
        // handleInfoItemStatusMap and metadataFieldVOList are filled by handleInfoItemData and are
        // only read here.
        if (!"Standard".equals(entityItemInfoSearchDTO.getPlatCode())) {
            if(DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsSyncFieldStatus())){
                handleInfoItemStatus(metadataEntityInfoItemPOList, handleInfoItemStatusMap, metadataFieldVOList, entityItemInfoSearchDTO.getTokenId(), metadataEntityPO, dataStructProvider, entityItemInfoSearchDTO.getIsResources());
            }
        }

        List<MetadataItemVO> fieldStructure = result.getFieldStructure();
        if (CollectionUtils.isNotEmpty(fieldStructure)) {
            // Replaces fieldStructure with a new list ordered by elementOrder.
            result.setFieldStructure(fieldStructure.stream().sorted(Comparator.comparing(MetadataItemVO::getElementOrder)).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * Row i of result data is paired with info item i, so both lists must have the same order and
     * the row list must not be longer. Returns only the rows kept. The row maps are changed in
     * place.
     */
    private List<Map<String, Object>> handleInfoItemData(EntityItemInfoSearchDTO entityItemInfoSearchDTO, MetadataEntityPO metadataEntityPO, MetadataItemAndValueVO result, List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList, List<MetadataTypeVO> metadataTypeVOList, Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap, Map<Long, RuleConfigVO> allRuleConfigIdNames, List<Long> codeTableIds, List<MetadataEntityDataItemVO> metadataEntityDataItemVOList, Map<Long, HandleInfoItemStatusDTO> handleInfoItemStatusMap, int count, List<DBColumnDTO> dbColumns, DataStructProvider dataStructProvider, Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList, Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap, List<MetadataFieldVO> metadataFieldVOList) {
        List<Map<String, Object>> data = new ArrayList<>();

        for (int i = 0; i < result.getData().size(); i++) {
            // count is incremented for every row, including skipped system-field rows, so the
            // sequence numbers of kept rows can have gaps.
            count++;
            MetadataEntityInfoItemPO metadataEntityInfoItem = metadataEntityInfoItemPOList.get(i);
            Map<String, Object> fieldFinal = result.getData().get(i);
            // fieldFinal and field hold the same map, so puts through field also change the row
            // inside result.
            Map<String, Object> field = result.getData().get(i);
            // 获取数据项的最新名称
            Optional<MetadataEntityDataItemVO> metadataEntityDataItemVO = metadataEntityDataItemVOList.stream().filter(f -> f.getDataItemId().toString().equals(fieldFinal.get("lzdc_sys_data_item_id").toString())).findFirst();
            // The displayed name is replaced only when the matching data item has a non-blank
            // code.
            if (metadataEntityDataItemVO != null && metadataEntityDataItemVO.isPresent() && org.springframework.util.StringUtils.hasText(metadataEntityDataItemVO.get().getDataItemCode())) {
                field.put("dataItemCNName", metadataEntityDataItemVO.get().getDataItemCnName());
            }

            Boolean isSysField = ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).isSystemField(field.get("lzdc_sys_field_name").toString());

            if (DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView()) || !isSysField) {
                if (field.containsKey("lzdc_sys_data_range") && field.get("lzdc_sys_data_range") != null && !org.springframework.util.StringUtils.isEmpty(field.get("lzdc_sys_data_range").toString())) {
                    // This lookup uses the request platCode rather than getDefaultCode.
                    // codeTableName is set only when the lookup returns entries. Matched names are
                    // joined with commas in lookup order.
                    List<MetadataCommonCodeVO> commonCodeItemVOs = dataStandardClient.getMetadataCommonCodeByIds(codeTableIds, entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId()).getObj();
                    List<String> dataRange = new ArrayList<>();
                    if (commonCodeItemVOs != null && !commonCodeItemVOs.isEmpty()) {
                        for (int j = 0; j < commonCodeItemVOs.size(); j++) {
                            if (field.get("lzdc_sys_data_range").toString().contains(commonCodeItemVOs.get(j).getCodeTableId().toString())) {
                                dataRange.add(commonCodeItemVOs.get(j).getCodeTableName());
                            }
                        }
                        field.put("codeTableName", String.join(",", dataRange));
                    }
                }
                HandleInfoItemStatusDTO handleInfoItemStatusDTO = new HandleInfoItemStatusDTO();
                handleInfoItemStatusDTO.setInfoItemId(metadataEntityInfoItem.getInfoItemId());
                // A null stored status counts as 0 when compared with the newly computed status.
                int oldItemStatus = metadataEntityInfoItem.getInfoItemStatus() == null ? 0 : metadataEntityInfoItem.getInfoItemStatus();
                handleInfoItemStatusDTO.setOldItemStatus(oldItemStatus);
                // Entries are keyed by infoItemId, so a repeated id keeps only the last row's
                // old/new pair.
                handleInfoItemStatusMap.put(handleInfoItemStatusDTO.getInfoItemId(), handleInfoItemStatusDTO);

                // 集中查询，获取整体实体的数据项状态
                MetadataFieldVO vo = getMetadataFieldVOForStatus(metadataEntityInfoItem, dbColumns, metadataTypeVOList, dataStructProvider, entityItemInfoSearchDTO, metadataEntityPO, allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap, allMetadataCommonCodeVOMap, allRuleConfigIdNames, count);
                handleInfoItemStatusDTO.setNewItemStatus(vo.getInfoItemStatus());
                metadataFieldVOList.add(vo);

                field.put("lzdc_sys_data_type", vo.getDataType());
                field.put("lzdc_sys_data_item_code", vo.getDataItemCode());
                // 日期时间类型不返回长度
                field.put("lzdc_sys_data_length", vo.getDataType().equals("DateTime") ? null : vo.getDataLength());
                field.put("lzdc_sys_data_scale", vo.getDataScale());
                field.put("lzdc_sys_data_rule_description", vo.getDataRuleName());
                field.put("lzdc_sys_sync_status", vo.getInfoItemStatus());
                field.put("notAvailableRules", vo.getNotAvailableRules());
                field.put("sequentialField", vo.getSequentialField());
                // 判断是否封装
                Map<Long, MetadataCommonCodeVO> metadataCommonCodeVOMap = processCodeTableIds(entityItemInfoSearchDTO, codeTableIds);

                // 对MetadataCommonCode进行处理
                processMetadataCommonCode(metadataCommonCodeVOMap, vo, field);

                data.add(field);
            }
        }
        return data;
    }

    /**
     * isFieldEncapsulated is written only when the field's data range maps to a known code table.
     * Otherwise the key is left absent, not set to FALSE.
     */
    public void processMetadataCommonCode(Map<Long, MetadataCommonCodeVO> metadataCommonCodeVOMap, MetadataFieldVO vo, Map<String, Object> field) {
        if (!ObjectUtils.isEmpty(metadataCommonCodeVOMap)) {
            MetadataCommonCodeVO commonCodeVO = metadataCommonCodeVOMap.get(vo.getDataRange());
            if (commonCodeVO != null) {
                // 设置字段是否封装
                setFieldEncapsulation(field, Objects.equals(commonCodeVO.getCodeTableState(), DCConst.CodeTableState.HAVE_SEALED));
            }
        }
    }

    // 设置字段是否封装
    private void setFieldEncapsulation(Map<String, Object> field, boolean isEncapsulated) {
        field.put("isFieldEncapsulated", isEncapsulated ? DCConst.TRUE : DCConst.FALSE);
    }

    /**
     * Any failure falls back to an empty map after logging. That includes a remote error, a null
     * result, or a duplicate codeTableId that makes toMap throw. With an empty map no row gets an
     * encapsulation flag.
     */
    public Map<Long, MetadataCommonCodeVO> processCodeTableIds(EntityItemInfoSearchDTO entityItemInfoSearchDTO, List<Long> dataRanges) {
        try {
            // 调用远程接口获取结果, 进行异常处理
            List<MetadataCommonCodeVO> commonCodeVOs = getBatchMetadataCommonCode(entityItemInfoSearchDTO, dataRanges);
            // 将结果转为取得数据并转换为Map
            Map<Long, MetadataCommonCodeVO> commonCodeMap = commonCodeVOs.stream().collect(Collectors.toMap(MetadataCommonCodeVO::getCodeTableId, Function.identity()));
            return commonCodeMap;
        } catch (Exception e) {
            // 记录日志并返回空Map
            CommonLogHelper.consoleError(ExceptionUtil.getStackTraceMsg(e), "dataStandardClient远程连接错误", DCConst.ServerClientType.RESOURCE);
            return Collections.emptyMap();
        }
    }

    // 获取批量元数据公共代码
    private List<MetadataCommonCodeVO> getBatchMetadataCommonCode(EntityItemInfoSearchDTO entityItemInfoSearchDTO, List<Long> dataRanges) {
        return dataStandardClient.getMetadataCommonCodeByIds(dataRanges, entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId()).getObj();
    }

    /**
     * Copies the stored info item into a field VO, then lets getMetadataFieldVO fill type, length,
     * status and the other derived values. The last argument turns status computation on only when
     * isSyncFieldStatus is TRUE.
     */
    private MetadataFieldVO getMetadataFieldVOForStatus(MetadataEntityInfoItemPO metadataEntityInfoItem, List<DBColumnDTO> dbColumns, List<MetadataTypeVO> metadataTypeVOList, DataStructProvider dataStructProvider, EntityItemInfoSearchDTO entityItemInfoSearchDTO, MetadataEntityPO metadataEntityPO, Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList, Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap, Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap, Map<Long, RuleConfigVO> allRuleConfigIdNames, Integer count) {
        MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
        BeanUtils.copyProperties(metadataEntityInfoItem, metadataFieldVO);
        metadataFieldVO.setInEntityOrder(metadataEntityInfoItem.getInfoItemOrder());
        metadataFieldVO.setInfoItemDescription(metadataEntityInfoItem.getDescription());
        // A missing DataStructProvider passes a null database type.
        MetadataFieldVO vo = getMetadataFieldVO(metadataEntityInfoItem, metadataFieldVO, dbColumns, metadataTypeVOList, dataStructProvider != null ? dataStructProvider.getDbType() : null, getDefaultCode(), entityItemInfoSearchDTO.getTokenId(), metadataEntityPO.getEntityTableName(), allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap, allMetadataCommonCodeVOMap, DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsSyncFieldStatus()));
        setDataRuleName(vo, allRuleConfigIdNames);
        vo.setInfoItemStatus(vo.getInfoItemStatus());
        vo.setIsRequired(metadataEntityInfoItem.getIsRequired());
        // count is the row's sequence number within the whole result, not within the page.
        vo.setSequentialField(count);
        return vo;
    }

    /**
     * Builds the remote query and adds a filter group that limits rows to the requested entityId.
     */
    public DCQueryModelDTO getFieldDCQueryModelDTO(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
        // The query is copied after the search DTO, so its values overwrite any same-named
        // properties.
        BeanUtils.copyProperties(entityItemInfoSearchDTO, dcQueryModelDTO);
        // getQuery() must not be null, because Spring's copyProperties rejects a null source.
        BeanUtils.copyProperties(entityItemInfoSearchDTO.getQuery(), dcQueryModelDTO);
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterFieldDTO filter = new FilterFieldDTO();
        filter.setFieldName("lzdc_sys_entity_id");
        filter.setFieldValue(entityItemInfoSearchDTO.getEntityId());
        filter.setFieldType(40);
        filter.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
        filterFields.add(filter);
        filterGroupModelDTO.setFilterFields(filterFields);
        filterGroupModelDTO.setLogicType(DCConst.MetadataInfoValue.EQUIVALENT);
        // With no incoming filter model, a new one with logicType 0 is created to hold the entity
        // filter group.
        if (dcQueryModelDTO.getFilterModel() == null) {
            FilterModelDTO filterModelDTO = new FilterModelDTO();
            List<FilterGroupModelDTO> filterGroupModel = new ArrayList<>();
            filterModelDTO.setFilterGroupModel(filterGroupModel);
            filterModelDTO.setLogicType(0);
            dcQueryModelDTO.setFilterModel(filterModelDTO);
        }
        // copyProperties is a shallow copy, so an existing filter model is shared with the
        // caller's query. Each call therefore appends one more entity filter group to that shared
        // list.
        dcQueryModelDTO.getFilterModel().getFilterGroupModel().add(filterGroupModelDTO);
        return dcQueryModelDTO;
    }

}
