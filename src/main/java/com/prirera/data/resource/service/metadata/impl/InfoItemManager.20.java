package com.prirera.data.resource.service.metadata.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.common.utils.CollectionUtils;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.standard.metadata.BatchSaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.lzdp.DashBoardUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.ApplyPlatformUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.CommonUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryUsedInterfaceVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.DragSortMetaDataInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataEntityInfoItemDTO;
import com.prirera.data.resource.entity.po.collectiontool.FormTemplatePO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelTemplateVO;
import com.prirera.data.resource.entity.vo.metadata.InfoItemDataRangeVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract base: the code returned by getDefaultCode() picks the DAO, the data set the standard
 * service works on, and the wording of the code-exists error.
 */
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {
    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * 校验信息项编码是否已存在，存在时返回所在目录名称，否则返回空串
     */
    private String checkInfoItemCodeIsExist(String infoItemCode, Integer category, Long infoItemId, Long directoryId,
            Long entityId, String platCode, String tokenId) {
        // An empty or null code never counts as a clash, and the empty-string return means the
        // same as "no clash".
        if (StringUtils.isEmpty(infoItemCode)) {
            return "";
        }
        DCQueryModelDTO queryModelDTOByCode = getDCQueryModelDTOByCode(infoItemCode);
        ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(queryModelDTOByCode,
                directoryId, entityId, category, platCode, tokenId);
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataEntityInfoItemPOList(resultEntity);
        List<Long> infoItemIdsByCode = metadataEntityInfoItemPOList.stream()
                .map(MetadataEntityInfoItemPO::getInfoItemId).collect(Collectors.toList());
        if (infoItemId == null) {
            // When adding, any match on the code is a clash. The directory reported is the one
            // holding the entity of the first match.
            if (infoItemIdsByCode.size() > 0) {
                MetadataEntityInfoItemPO metadataEntityInfoItemPO = metadataEntityInfoItemPOList.get(0);
                MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(metadataEntityInfoItemPO.getEntityId(),
                        category, getDefaultCode(), tokenId);
                return MetadataManager.selectDirectoryByDirectoryId(metadataEntity.getDirectoryId(), getDefaultCode(),
                        category).getDirectoryName();
            }
        } else {
            /*修改时排除自身*/
            if (infoItemIdsByCode.contains(infoItemId)) {
                // infoItemId is a Long, so this calls remove(Object) and drops the matching id;
                // with an int it would remove by index instead.
                infoItemIdsByCode.remove(infoItemId);
            }
            if (infoItemIdsByCode.size() > 0) {
                MetadataEntityInfoItemPO metadataEntityInfoItemPO = metadataEntityInfoItemPOList.get(0);
                MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(metadataEntityInfoItemPO.getEntityId(),
                        category, platCode, tokenId);
                return MetadataManager.selectDirectoryByDirectoryId(metadataEntity.getDirectoryId(), getDefaultCode(),
                        category).getDirectoryName();
            }
        }
        return "";
    }

    /**
     * 按字段编码等值查询的查询模型
     */
    private DCQueryModelDTO getDCQueryModelDTOByCode(String infoItemCode) {
        DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
        FilterModelDTO filterModelDTO = new FilterModelDTO();
        List<FilterGroupModelDTO> filterGroupModelDTOList = new ArrayList<>();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        FilterFieldDTO tempField = new FilterFieldDTO();
        // One filter group with a single equality condition on lzdc_sys_field_code, so the query
        // returns every field whose code matches exactly.
        tempField.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
        tempField.setFieldType(10);
        tempField.setFieldName("lzdc_sys_field_code");
        tempField.setFieldValue(infoItemCode);
        filterFields.add(tempField);
        filterGroupModelDTO.setFilterFields(filterFields);
        filterGroupModelDTO.setLogicType(0);
        filterGroupModelDTOList.add(filterGroupModelDTO);
        filterModelDTO.setFilterGroupModel(filterGroupModelDTOList);
        dcQueryModelDTO.setFilterModel(filterModelDTO);
        return dcQueryModelDTO;
    }

    /**
     * 返回列表中第一个（忽略大小写）重复的值，没有重复时返回空串
     */
    public String compareListAndReturnSame(List<String> list) {
        // Returns list.get(i) for the first i that has a later case-insensitive match. For
        // example, ["A","b","B"] gives "b". Elements must be non-null, and the pairwise scan costs
        // O(n²) comparisons.
        for (int i = 0; i < list.size(); i++) {
            for (int j = i + 1; j < list.size(); j++) {
                if (list.get(i).equalsIgnoreCase(list.get(j))) {
                    return list.get(i);
                }
            }
        }
        return "";
    }

    private ResultEntity<Boolean> getCodeExistResultEntity(String infoItemCode, String entityTableName) {
        // The "Collection" default code reports a field-code status. Every other code reports an
        // info-item-code status. Both messages carry the table name and the code.
        if ("Collection".equals(getDefaultCode())) {
            return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_FIELD_CODE_EXIST.getCode()),
                    new StringBuilder().append("\u6570\u636e\u8868\u3010").append(entityTableName)
                    .append("\u3011\u4e2d").append("\u5b57\u6bb5\u7f16\u7801\u3010").append(infoItemCode)
                    .append("\u3011\u5df2\u5b58\u5728").toString());
        }
        return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode()),
                new StringBuilder().append("\u6570\u636e\u8868\u3010").append(entityTableName).append("\u3011\u4e2d")
                .append("\u4fe1\u606f\u9879\u7f16\u7801\u3010").append(infoItemCode).append("\u3011\u5df2\u5b58\u5728")
                .toString());
    }

    /**
     * Any non-empty template list or non-empty usage map counts as usage, and the checks stop at
     * the first one found.
     */
    private boolean hasUsage(List<ExcelTemplateVO> excelTemplates, List<FormTemplatePO> formTemplates,
            Map<Long, List<DirectoryUsedInterfaceVO>> usedInterface, Map<Long, List<DashBoardUsageVO>> lzdpUsedInfo,
            Map<Long, List<ApplyPlatformUsageVO>> applyUsedInfo) {
        if (!CollectionUtils.isEmpty(excelTemplates)) {
            return true;
        }
        if (!CollectionUtils.isEmpty(formTemplates)) {
            return true;
        }
        if (usedInterface != null && !usedInterface.isEmpty()) {
            return true;
        }
        if (lzdpUsedInfo != null && !lzdpUsedInfo.isEmpty()) {
            return true;
        }
        // Unlike the other maps, applyUsedInfo only counts as usage when at least one of its lists
        // is non-empty. A key that maps to an empty list does not count.
        return applyUsedInfo != null && !applyUsedInfo.isEmpty()
                && applyUsedInfo.values().stream().anyMatch(CollectionUtils::isNotEmpty);
    }

    private boolean hasUsage(Long infoItemId, Integer infoItemStatus, List<CommonUsageVO> excelCollection,
            List<CommonUsageVO> manualCollection, Map<Long, List<DirectoryUsedInterfaceVO>> usedInterface,
            Map<Long, List<DashBoardUsageVO>> lzdpUsedInfo, Map<Long, List<ApplyPlatformUsageVO>> applyUsedInfo) {
        // Excel and manual collection usage only count while the item's status is DCConst.TRUE.
        // The three maps count whenever they hold this item's id as a key.
        if (!CollectionUtils.isEmpty(excelCollection) && DCConst.TRUE.equals(infoItemStatus)) {
            return true;
        }
        if (!CollectionUtils.isEmpty(manualCollection) && DCConst.TRUE.equals(infoItemStatus)) {
            return true;
        }
        if (usedInterface != null && usedInterface.containsKey(infoItemId)) {
            return true;
        }
        if (lzdpUsedInfo != null && lzdpUsedInfo.containsKey(infoItemId)) {
            return true;
        }
        return applyUsedInfo != null && applyUsedInfo.containsKey(infoItemId);
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getInfoItemIsSyncByEntityId(Long entityId, String tokenId, String platCode, Integer isResources) {
        // For the Apply platform, anything not in the RES category returns success with a null
        // payload, not an empty list.
        if (Objects.equals(platCode, "Apply") && !(DCConst.DataResourceCategory.RES.equals(isResources))) {
            return ResultEntity.successMessage(null);
        }
        List<MetadataEntityInfoItemVO> metadataEntityInfoItemListVO = new ArrayList<>();
        /*通过数据目录寻找目录，即哪个库哪个表哪个字段*/
        Long directoryId = MetadataManager.selectEntityByEntityId(entityId, isResources, platCode, tokenId).getDirectoryId();
        DCQueryModelDTO dcQueryModelDTO = getDCQueryModelByOneCondition(entityId, "lzdc_sys_entity_id");
        /*得到表里的所有字段*/
        ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(dcQueryModelDTO, directoryId, entityId, isResources, platCode, tokenId);
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemListPO = getMetadataEntityInfoItemPOList(resultEntity);

        // System fields are removed by data item name, so callers only see user-defined fields.
        metadataEntityInfoItemListPO = metadataEntityInfoItemListPO.stream().filter(item -> !SysFieldHelper.sysFieldContains(item.getDataItemName())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(metadataEntityInfoItemListPO)) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemListPO) {
                MetadataEntityInfoItemVO metadataFieldVO = new MetadataEntityInfoItemVO();
                BeanUtils.copyProperties(metadataEntityInfoItemPO, metadataFieldVO);
                metadataEntityInfoItemListVO.add(metadataFieldVO);
            }
        }
        return ResultEntity.successMessage(metadataEntityInfoItemListVO);
    }

    @Override
    public ResultEntity<Boolean> updateDataRangeByDataRange(Map<String, Object> param, String platCode) {
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
        Boolean res = metadataDao.updateDataRangeByDataRange(param);
        return ResultEntity.successMessage(res);
    }

    @Override
    public List<MetadataEntityInfoItemPO> selectInfoItemByDataRange(Long dataRange, String platCode) {
        IMetadataDao dao = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class);
        return dao.selectInfoItemByDataRange(dataRange);
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getInfoItemByDataRange(Long dataRange, String platCode) {
        List<MetadataEntityInfoItemVO> metadataEntityInfoItemVOList = new ArrayList<>();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = selectInfoItemByDataRange(dataRange, platCode);
        if (!CollectionUtils.isEmpty(metadataEntityInfoItemPOList)) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
                MetadataEntityInfoItemVO metadataEntityInfoItemVO = new MetadataEntityInfoItemVO();
                BeanUtils.copyProperties(metadataEntityInfoItemPO, metadataEntityInfoItemVO);
                metadataEntityInfoItemVOList.add(metadataEntityInfoItemVO);
            }
        }
        return ResultEntity.successMessage(metadataEntityInfoItemVOList);
    }

    @Override
    public Integer setDataRange(Map<String, Object> param, String platCode) {
        IMetadataDao dao = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class);
        return dao.setDataRange(param);
    }

    @Override
    public List<MetadataEntityInfoItemPO> getEntityInfoItemsByEntityId(Long entityId, String platCode, Integer isResources, String tokenId) {
        return getMetadataFieldsByEntityId(entityId, platCode, isResources, tokenId);
    }

    @Override
    public ResultEntity<List<InfoItemDataRangeVO>> getInfoItemDataRangeInfo(Long entityId, String platCode, String tokenId, Integer isResources) {
        List<InfoItemDataRangeVO> infoItemDataRangeList = new ArrayList<>();
        // Avoids a remote code-table lookup for every item that shares a code table.
        Map<Long, MetadataCommonCodeVO> commonCodeCache = new HashMap<>();

        List<MetadataEntityInfoItemPO> metadataEntityInfoItemListPO = getMetadataFieldsByEntityId(entityId, platCode, isResources, tokenId);

        metadataEntityInfoItemListPO = metadataEntityInfoItemListPO.stream().filter(item -> !SysFieldHelper.sysFieldContains(item.getDataItemName())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(metadataEntityInfoItemListPO)) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemListPO) {
                // Only items bound to a code table (non-null data range) appear in the result.
                if (metadataEntityInfoItemPO.getDataRange() == null) {
                    continue;
                }
                /*获取信息项依赖的码表*/
                InfoItemDataRangeVO infoItemDataRange = new InfoItemDataRangeVO();
                infoItemDataRange.setInfoItemId(metadataEntityInfoItemPO.getInfoItemId());
                infoItemDataRange.setInfoItemName(metadataEntityInfoItemPO.getInfoItemName());
                infoItemDataRange.setDataRange(metadataEntityInfoItemPO.getDataRange());
                /*获取码表值域标示*/
                if (commonCodeCache.containsKey(metadataEntityInfoItemPO.getDataRange())) {
                    MetadataCommonCodeVO commonCode = commonCodeCache.get(metadataEntityInfoItemPO.getDataRange());
                    infoItemDataRange.setCodeTableIdentifier(commonCode.getCode_table_identifier());
                } else {
                    MetadataCommonCodeVO commonCode = dataStandardClient.getMetadataCommonCodeById(metadataEntityInfoItemPO.getDataRange(), platCode, tokenId).getObj();
                    // Items whose code table cannot be found are left out of the result, not
                    // returned without an identifier.
                    if (commonCode == null) {
                        continue;
                    }
                    // The cache is filled under the code table id but read under the item's data
                    // range, so a cached entry is only reused when the two values are equal.
                    commonCodeCache.put(commonCode.getCodeTableId(), commonCode);
                    infoItemDataRange.setCodeTableIdentifier(commonCode.getCode_table_identifier());
                }
                infoItemDataRangeList.add(infoItemDataRange);
            }
        }
        return ResultEntity.successMessage(infoItemDataRangeList);
    }

    /**
     * 获取信息项关联的级次列表
     */
    @Override
    public ResultEntity<List<Integer>> getLevelListByInfoItemId(Long infoItemId, String platCode, String tokenId, Integer isRes) {
        List<Integer> levelList = new ArrayList<>();

        /*从标准部分获取到字段有关联的属性表的类型等*/
        MetadataEntityInfoItemPO itemInfo = getItemInfoById(infoItemId, tokenId, isRes);

        // With no range config the level list is empty rather than null. itemInfo must not be
        // null.
        if (!StringUtils.isEmpty(itemInfo.getData_range_config())) {
            JSONArray jsonArray = JSONArray.parseArray(itemInfo.getData_range_config());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // "selected" must hold a JSON boolean and "level" a numeric string. For example,
                // [{"level":"2","selected":true},{"level":"3","selected":false}] gives [2].
                // Entries without "selected" are skipped.
                if (jsonObject.containsKey("selected") && (boolean) jsonObject.get("selected")) {
                    levelList.add(Integer.valueOf(jsonObject.getString("level")));
                }
            }
        }
        return ResultEntity.successMessage(levelList);
    }

    @Override
    public ResultEntity<Boolean> dragFieldSort(DragSortMetaDataInfoItemDTO dataInfoItemDTO, String platCode, String tokenId) {
        ResultEntity<Boolean> result = null;
        // getIsFileTable() is unboxed here, so a null value throws before either branch runs.
        if (dataInfoItemDTO.getIsFileTable()) {
            result = dragFileInfoItem(dataInfoItemDTO, platCode, tokenId);
        } else {
            result = dragMetadataInfoItem(dataInfoItemDTO, platCode, tokenId);
        }
        return result;
    }

    @Override
    public ResultEntity<Boolean> dragFieldSortForMetadata(DragSortMetaDataInfoItemDTO dataInfoItemDTO, String platCode, String tokenId) {
        // This sets the category on the caller's DTO itself, so the change is still there after
        // the call returns.
        dataInfoItemDTO.setIsResources(DCConst.FALSE);
        return dragFieldSort(dataInfoItemDTO, platCode, tokenId);
    }

    @Override
    public ResultEntity<Boolean> dragFieldSortForResources(DragSortMetaDataInfoItemDTO dataInfoItemDTO, String platCode, String tokenId) {
        dataInfoItemDTO.setIsResources(DCConst.TRUE);
        return dragFieldSort(dataInfoItemDTO, platCode, tokenId);
    }

    /**
     * 获取字段中系统字段数量
     */
    @Override
    public ResultEntity<Integer> getSystemFieldCount(Long fileTableId, String platCode, String tokenId) {
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        Integer systemFieldCount = fileInfoFieldDao.selectSystemFieldCountById(fileTableId);

        return ResultEntity.successMessage(systemFieldCount);
    }

    /**
     * 获取字段数量+1
     */
    @Override
    public ResultEntity<Integer> getMaxFieldCount(EntityItemInfoSearchDTO entityItemInfoSearchDTO, String platCode, String tokenId) {
        ResultEntity<List<MetadataFieldVO>> infoItemList = getInfoItemList(entityItemInfoSearchDTO, platCode, tokenId);
        // The result is the next free position. For example, 5 existing fields give 6. getObj()
        // must not be null.
        return ResultEntity.successMessage(infoItemList.getObj().size() + 1);
    }

    @Override
    public ResultEntity<Boolean> delInfoItem(List<Long> ids, String tokenId, Integer dataResourceCategory) {
        return dataStandardClient.deleteFieldByIds(ids, dataResourceCategory, getDefaultCode(), tokenId);

    }

    @Override
    public ResultEntity<MetadataEntityInfoItemVO> insertEntityInfoItem(MetadataEntityInfoItemDTO metadataEntityInfoItemDTO, String tokenId) {
        MetadataEntityInfoItemPO metadataEntityInfoItemPO = new MetadataEntityInfoItemPO();
        BeanUtils.copyProperties(metadataEntityInfoItemDTO, metadataEntityInfoItemPO);

        // The id is generated before the insert so the same row can be read back straight after.
        metadataEntityInfoItemPO.setInfoItemId(WorkerId.getNextId(Long.class));
        metadataEntityInfoItemPO.setCreateTime(new Date());
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
        metadataDao.insertEntityInfoItem(metadataEntityInfoItemPO);
        MetadataEntityInfoItemVO metadataEntityInfoItemVO = new MetadataEntityInfoItemVO();
        // The stored row is re-read in the DATA category. If nothing is found, an empty VO is
        // returned with success.
        metadataEntityInfoItemPO = getItemInfoById(metadataEntityInfoItemPO.getInfoItemId(), tokenId, DCConst.DataResourceCategory.DATA);
        if (metadataEntityInfoItemPO != null) {
            BeanUtils.copyProperties(metadataEntityInfoItemPO, metadataEntityInfoItemVO);
        }
        return ResultEntity.successMessage(metadataEntityInfoItemVO);
    }

    @Override
    public ResultEntity<Boolean> updateInfoItem(BatchSaveMetadataValueFieldDTO metadataEntityInfoItemDTO, String tokenId) {
        ResultEntity ret = dataStandardClient.saveFields(metadataEntityInfoItemDTO, getDefaultCode(), tokenId);
        // Any code other than DCConst.TRUE is passed back to the caller unchanged, message
        // included.
        if (!ret.getCode().equals(DCConst.TRUE)) {
            return ret;
        }
        return ResultEntity.successMessage(true);
    }


}
