package com.prirera.data.resource.service.collectiontool.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.prirera.data.center.entity.dto.standard.codetable.MetadataCommonCodeItemQueryDTO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeItemVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.collectiontool.DataRangeConfigDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.collectiontool.ChildMetadataEntityVO;
import com.prirera.data.resource.entity.vo.collectiontool.ColumnVO;
import com.prirera.data.resource.entity.vo.collectiontool.DataRangeValueShowVO;
import com.prirera.data.resource.entity.vo.collectiontool.FieldRelationshipVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

/**
 * Spring service that builds data-range (code table) displays for manual collection, for both
 * metadata info items and file fields. Both sources share one code path, chosen by isFile, and the
 * arguments of the other source are passed as null.
 */
@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection, IManage {
    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * 评估对外服务超链数据列数据
     */
    private List<ChildMetadataEntityVO> evaluationChildMetadataEntityVO(List<MetadataEntityPO> childMetadataEntityList, List<FieldRelationshipVO> fieldRelationshipVOList,
                                                                        String platCode, Integer dataResourceCategory, String tokenId) {
        List<ChildMetadataEntityVO> childMetadataEntityVOList = new ArrayList<>();

        for (MetadataEntityPO metadataEntityPO : childMetadataEntityList) {
            ChildMetadataEntityVO childMetadataEntityVO = new ChildMetadataEntityVO();
            childMetadataEntityVO.setTableName(metadataEntityPO.getEntityTableName());
            childMetadataEntityVO.setEntityId(metadataEntityPO.getEntityId());
            childMetadataEntityVO.setDataSourceId(metadataEntityPO.getDataSourceId());
            childMetadataEntityVO.setDirectoryId(metadataEntityPO.getDirectoryId());
            childMetadataEntityVO.setShowTableName(metadataEntityPO.getEntityName());

            List<MetadataEntityInfoItemPO> childMetadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(metadataEntityPO.getEntityId(), dataResourceCategory, platCode, tokenId);

            childMetadataEntityInfoItemList = filterInfoItemList(childMetadataEntityInfoItemList);

            List<ColumnVO> columnVOList = new ArrayList<>();
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : childMetadataEntityInfoItemList) {
                // Only an explicit FALSE excludes the item, so a null showInEdit still produces a
                // column.
                if (DCConst.FALSE.equals(metadataEntityInfoItemPO.getShowInEdit())) {
                    continue;
                }
                ColumnVO columnVO = new ColumnVO();
                columnVO.setIsShow(true);

                // No break: any one matching relationship is enough to hide the column, and later
                // matches cannot show it again.
                for (FieldRelationshipVO fieldRelationshipVO : fieldRelationshipVOList) {
                    if (metadataEntityInfoItemPO.getEntityId().equals(fieldRelationshipVO.getChildEntityId()) &&
                            Objects.equals(metadataEntityInfoItemPO.getDataItemName(), fieldRelationshipVO.getChildFieldName())) {
                        columnVO.setIsShow(false);
                    }
                }

                // The display name goes into dataItemName and the column code into infoItemCode.
                columnVO.setDataItemName(metadataEntityInfoItemPO.getInfoItemName());
                columnVO.setInfoItemCode(metadataEntityInfoItemPO.getDataItemName());
                columnVO.setDataRange(metadataEntityInfoItemPO.getDataRange());

                columnVOList.add(columnVO);
            }
            childMetadataEntityVO.setColumnVOList(columnVOList);
            childMetadataEntityVOList.add(childMetadataEntityVO);
        }

        return childMetadataEntityVOList;
    }

    /**
     * 根据infoItem获取取值范围
     */
    @Override
    public Map getInfoItemDataRangeValueShow(List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList, MetadataEntityInfoItemPO curMetadataEntityInfoItem,
                                             String platCode, String tokenId, Map rowData, String entityName) {
        // Metadata-side entry: the file arguments are null and isFile is false.
        return getDataRangeValueShow(curMetadataEntityInfoItem.getDataRange(), platCode, tokenId, curMetadataEntityInfoItem.getData_range_config(),
                rowData, entityName, null, null, allMetadataEntityInfoItemList, curMetadataEntityInfoItem, false);
    }

    /**
     * 根据FileInfoField获取取值范围
     */
    @Override
    public Map getFileInfoFieldDataRangeValueShow(List<ResAndDataFileFieldDTO> allFileInfoFieldList, FileInfoFieldPO curFileInfoField,
                                                  String platCode, String tokenId, Map rowData, String entityName) {
        // File-side entry: the metadata arguments are null and isFile is true.
        return getDataRangeValueShow(curFileInfoField.getDataRange(), platCode, tokenId, curFileInfoField.getDataRangeConfig(),
                rowData, entityName, allFileInfoFieldList, curFileInfoField, null, null, true);
    }

    /**
     * 获取取值范围
     */
    private Map getDataRangeValueShow(Long dataRange, String platCode, String tokenId, String dataRangeConfig,
                                      Map rowData, String entityName, List<ResAndDataFileFieldDTO> allFileInfoFieldList, FileInfoFieldPO curFileInfoField,
                                      List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList, MetadataEntityInfoItemPO curMetadataEntityInfoItem, Boolean isFile
    ) {
        Map result = new HashMap();
        if (dataRange != null) {
            MetadataCommonCodeVO codeTable = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(dataRange, platCode, tokenId).getObj();
            if (codeTable != null) {
                MetadataCommonCodeItemQueryDTO metadataCommonCodeItemQueryDTO = new MetadataCommonCodeItemQueryDTO();
                // Page index -1 with isQueryAll asks for the whole code table rather than one
                // page. The root and sibling lookups below need every item.
                metadataCommonCodeItemQueryDTO.setPageIndex(-1);
                metadataCommonCodeItemQueryDTO.setCodeTableId(dataRange);
                metadataCommonCodeItemQueryDTO.setIsQueryAll(DCConst.TRUE);

                List<MetadataCommonCodeItemVO> allCommonCodeItems = (List<MetadataCommonCodeItemVO>) dataStandardClient.getCommonCodeItemsByCodeTableId(metadataCommonCodeItemQueryDTO, platCode, tokenId).getObj();
                if (StringUtils.isNotEmpty(dataRangeConfig)) {
                    List<DataRangeConfigDTO> dataRangeConfigList = JSON.parseObject(dataRangeConfig, new TypeReference<List<DataRangeConfigDTO>>() {
                    });
                    // Sorting before filtering keeps levelList ascending, so get(0) is the
                    // shallowest selected level and the last element is the deepest.
                    dataRangeConfigList = dataRangeConfigList.stream().sorted(Comparator.comparingInt(DataRangeConfigDTO::getLevel)).collect(Collectors.toList());
                    List<Integer> levelList = dataRangeConfigList.stream().filter(s -> s.getSelected()).map(DataRangeConfigDTO::getLevel).collect(Collectors.toList());
                    Map resultMap = null;
                    if (!isFile) {
                        resultMap = CollectionToolHelper.checkAndGetDataRange(curMetadataEntityInfoItem, allMetadataEntityInfoItemList, entityName, platCode, tokenId, false, rowData);
                    } else {
                        resultMap = CollectionToolHelper.checkAndGetDataRange(allFileInfoFieldList, curFileInfoField, entityName, platCode, tokenId, false, rowData);
                        resultMap = CollectionToolHelper.checkAndGetDataRange(allFileInfoFieldList, curFileInfoField, entityName, platCode, tokenId, false, rowData);
                    }

                    // The helper found no matching values, so the caller gets an empty map with no
                    // tree.
                    if (resultMap == null || resultMap.isEmpty()) {
                        return result;
                    }

                    Map<Integer, List<MetadataCommonCodeItemVO>> metadataCommonCodeItemListMap = (Map<Integer, List<MetadataCommonCodeItemVO>>) resultMap.get("metadataCommonCodeItemListMap");
                    List<MetadataCommonCodeItemVO> matchedItems = (List<MetadataCommonCodeItemVO>) resultMap.get("matchedItems");

                    // Ids of every item already chosen, across all rows and deduplicated. Items in
                    // this list are never added again as extra options.
                    List<Long> selectMetadataCommonCodeItemList = metadataCommonCodeItemListMap.values().stream().flatMap(Collection::stream).distinct().map(MetadataCommonCodeItemVO::getCodeItemId).collect(Collectors.toList());
                    List<DataRangeValueShowVO> allDataRangeValueShowList = new ArrayList<>();
                    List<MetadataCommonCodeItemVO> addMetadataCommonCodeItemList = new ArrayList<>();
                    // If level 1 is selected, every root item (no parent) that is not yet chosen
                    // is offered. Otherwise only unchosen siblings of the matched items, sharing
                    // the same parent, are offered.
                    if (levelList.get(0).equals(1)) {
                        addMetadataCommonCodeItemList = allCommonCodeItems.stream().filter(s -> s.getCode_parent_id() == null && !selectMetadataCommonCodeItemList.contains(s.getCodeItemId())).collect(Collectors.toList());

                    } else {
                        List<Long> parentId = matchedItems.stream().filter(s -> s.getCode_parent_id() != null).map(MetadataCommonCodeItemVO::getCode_parent_id).distinct().collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(parentId)) {
                            addMetadataCommonCodeItemList = allCommonCodeItems.stream().filter(s -> parentId.contains(s.getCode_parent_id()) && !selectMetadataCommonCodeItemList.contains(s.getCodeItemId())).collect(Collectors.toList());
                        }
                    }
                    // This appends to the list held in resultMap, so the extra options become part
                    // of matchedItems from here on.
                    matchedItems.addAll(addMetadataCommonCodeItemList);

                    // Items at the deepest selected level become leaves, except the extra options
                    // just added, which are always marked non-leaf.
                    convertToDataRangeValueShow(allDataRangeValueShowList, matchedItems, levelList.get(levelList.size() - 1), addMetadataCommonCodeItemList);

                    // Only level-1 entries start the tree. An entry whose level-1 ancestor is not
                    // in the list cannot be reached from these roots.
                    List<DataRangeValueShowVO> topDataRangeValueShowVOList = allDataRangeValueShowList.stream().filter(s -> Objects.equals(s.getLevel(), 1)).collect(Collectors.toList());
                    assembleTree(topDataRangeValueShowVOList, allDataRangeValueShowList);
                    // Levels outside levelList are collapsed here, so the tree shows only the
                    // selected levels.
                    reAssembleDataRangeValueShowTreeByLevelList(topDataRangeValueShowVOList, levelList);
                    reAssembleDataRangeValueShowTreeBySelected(topDataRangeValueShowVOList, selectMetadataCommonCodeItemList);

                    result.put("dataRangeValueShowList", topDataRangeValueShowVOList);
                    // A null isReturnName yields code values, not names.
                    result.put("codeItemListList", getCodeItemListList(metadataCommonCodeItemListMap, null));
                    result.put("dataRange", dataRange.toString());
                } else {
                    // Without a config, the selection is read straight from the row value of this
                    // field.
                    String dateItemName = isFile ? curFileInfoField.getFieldName() : curMetadataEntityInfoItem.getDataItemName();
                    List<MetadataCommonCodeItemVO> metadataCommonCodeItemVOList = getSelectCommonCodeItemVOS(rowData, dateItemName, codeTable, allCommonCodeItems);
                    if (!CollectionUtils.isEmpty(metadataCommonCodeItemVOList)) {
                        // Each matched item becomes its own one-element row, keyed by its
                        // position. Three selected codes give three rows of length one.
                        Map<Integer, List<MetadataCommonCodeItemVO>> metadataCommonCodeItemListMap = new HashMap<>();
                        for (int i = 0; i < metadataCommonCodeItemVOList.size(); i++) {
                            List<MetadataCommonCodeItemVO> metadataCommonCodeItemVOS = new ArrayList<>();
                            metadataCommonCodeItemVOS.add(metadataCommonCodeItemVOList.get(i));
                            metadataCommonCodeItemListMap.put(i, metadataCommonCodeItemVOS);
                        }
                        result.put("codeItemListList", getCodeItemListList(metadataCommonCodeItemListMap, null));
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取rowData与dateItemName对应的已选择的代码表代码值VO
     */
    private List<MetadataCommonCodeItemVO> getSelectCommonCodeItemVOS(Map rowData, String dateItemName, MetadataCommonCodeVO codeTable, List<MetadataCommonCodeItemVO> allCommonCodeItems) {
        List<MetadataCommonCodeItemVO> metadataCommonCodeItemVOList = null;
        if (!StringUtils.isEmpty(dateItemName) && rowData.get(dateItemName) != null && !StringUtils.isEmpty(rowData.get(dateItemName).toString())) {
            String selectCodeStr = rowData.get(dateItemName).toString();
            if (selectCodeStr.contains(codeTable.getDataRangeSplitSymbol())) {
                List<String> selectCodes = Arrays.asList(selectCodeStr.split(codeTable.getDataRangeSplitSymbol()).clone());
                metadataCommonCodeItemVOList = new ArrayList<>();
                for (String selectCode : selectCodes) {
                    metadataCommonCodeItemVOList.addAll(allCommonCodeItems.stream().filter(f -> f.getCodeValue().equals(selectCode)).collect(Collectors.toList()));
                }
            } else {
                metadataCommonCodeItemVOList = allCommonCodeItems.stream().filter(f -> f.getCodeValue().equals(selectCodeStr)).collect(Collectors.toList());
            }
            return metadataCommonCodeItemVOList;
        }
        return null;
    }

    /**
     * 根据字段获取选择层级的已选取值范围数据
     */
    @Override
    public List<List<String>> getDataRangeShow(String platCode, String tokenId, Map rowData, String entityName, List<ResAndDataFileFieldDTO> allFileInfoFieldList, FileInfoFieldPO curFileInfoField,
                                               List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList, MetadataEntityInfoItemPO curMetadataEntityInfoItem, Boolean isFile, Integer isReturnName) {
        List<List<String>> result = null;
        Map<Integer, List<MetadataCommonCodeItemVO>> metadataCommonCodeItemListMap = getCodeItemByDataRange(platCode, tokenId, rowData, entityName, allFileInfoFieldList, curFileInfoField,
                allMetadataEntityInfoItemList, curMetadataEntityInfoItem, isFile);
        if (metadataCommonCodeItemListMap != null) {
            result = getCodeItemListList(metadataCommonCodeItemListMap, isReturnName);
        }
        return result;
    }

    /**
     * 根据字段获取取值范围生成的代码值
     */
    private Map<Integer, List<MetadataCommonCodeItemVO>> getCodeItemByDataRange(String platCode, String tokenId, Map rowData, String entityName, List<ResAndDataFileFieldDTO> allFileInfoFieldList, FileInfoFieldPO curFileInfoField,
                                                                                List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList, MetadataEntityInfoItemPO curMetadataEntityInfoItem, Boolean isFile) {
        List<List<String>> result = null;
        Long dataRange = null;
        String dataRangeConfig = null;
        if (isFile) {
            dataRange = curFileInfoField.getDataRange();
            dataRangeConfig = curFileInfoField.getDataRangeConfig();
        } else {
            dataRange = curMetadataEntityInfoItem.getDataRange();
            dataRangeConfig = curMetadataEntityInfoItem.getData_range_config();
        }
        if (dataRange != null) {
            MetadataCommonCodeVO codeTable = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(dataRange, platCode, tokenId).getObj();
            if (codeTable != null) {
                if (StringUtils.isNotEmpty(dataRangeConfig)) {
                    Map resultMap = null;
                    if (!isFile) {
                        resultMap = CollectionToolHelper.checkAndGetDataRange(curMetadataEntityInfoItem, allMetadataEntityInfoItemList, entityName, platCode, tokenId, false, rowData);
                    } else {
                        resultMap = CollectionToolHelper.checkAndGetDataRange(allFileInfoFieldList, curFileInfoField, entityName, platCode, tokenId, false, rowData);
                    }

                    // Either no match or the helper rejected the value; callers treat null as "no
                    // data range shown".
                    if (resultMap == null || resultMap.isEmpty()) {
                        return null;
                    }
                    return (Map<Integer, List<MetadataCommonCodeItemVO>>) resultMap.get("metadataCommonCodeItemListMap");
                } else {
                    MetadataCommonCodeItemQueryDTO metadataCommonCodeItemQueryDTO = new MetadataCommonCodeItemQueryDTO();
                    metadataCommonCodeItemQueryDTO.setPageIndex(-1);
                    metadataCommonCodeItemQueryDTO.setCodeTableId(dataRange);
                    metadataCommonCodeItemQueryDTO.setIsQueryAll(DCConst.TRUE);

                    List<MetadataCommonCodeItemVO> allCommonCodeItems = (List<MetadataCommonCodeItemVO>) dataStandardClient.getCommonCodeItemsByCodeTableId(metadataCommonCodeItemQueryDTO, platCode, tokenId).getObj();
                    String dateItemName = isFile ? curFileInfoField.getFieldName() : curMetadataEntityInfoItem.getDataItemName();
                    List<MetadataCommonCodeItemVO> metadataCommonCodeItemVOList = getSelectCommonCodeItemVOS(rowData, dateItemName, codeTable, allCommonCodeItems);
                    if (!CollectionUtils.isEmpty(metadataCommonCodeItemVOList)) {
                        Map<Integer, List<MetadataCommonCodeItemVO>> ret = new HashMap<>();
                        for (int i = 0; i < metadataCommonCodeItemVOList.size(); i++) {
                            List<MetadataCommonCodeItemVO> metadataCommonCodeItemVOS = new ArrayList<>();
                            metadataCommonCodeItemVOS.add(metadataCommonCodeItemVOList.get(i));
                            ret.put(i, metadataCommonCodeItemVOS);
                        }
                        return ret;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return 转换为DataRangeValueShowVO
     */
    private List<DataRangeValueShowVO> convertToDataRangeValueShow(List<DataRangeValueShowVO> allDataRangeValueShowList, List<MetadataCommonCodeItemVO> matchedItems, Integer maxLevel, List<MetadataCommonCodeItemVO> leafIsFalseMetadataCommonCodeItemList) {
        for (MetadataCommonCodeItemVO metadataCommonCodeItemVO : matchedItems) {
            DataRangeValueShowVO dataRangeValueShowVO = new DataRangeValueShowVO();
            // Copying the properties first lets the explicit value and label set below take
            // precedence over any copied value.
            BeanUtils.copyProperties(metadataCommonCodeItemVO, dataRangeValueShowVO);
            dataRangeValueShowVO.setValue(metadataCommonCodeItemVO.getCodeValue());
            dataRangeValueShowVO.setLabel(metadataCommonCodeItemVO.getCodeName());

            allDataRangeValueShowList.add(dataRangeValueShowVO);
            if (metadataCommonCodeItemVO.getLevel().equals(maxLevel) && !leafIsFalseMetadataCommonCodeItemList.contains(metadataCommonCodeItemVO)) {
                dataRangeValueShowVO.setLeaf(true);
            } else {
                dataRangeValueShowVO.setLeaf(false);
            }
        }
        return allDataRangeValueShowList;
    }

    /**
     * @param metadataCommonCodeItemListMap 取值范围匹配对象
     * @return {@link List} 取值范围列表
     */
    private List<List<String>> getCodeItemListList(Map<Integer, List<MetadataCommonCodeItemVO>> metadataCommonCodeItemListMap, Integer isReturnName) {
        List<List<String>> codeItemListList = new ArrayList<>();
        for (Map.Entry<Integer, List<MetadataCommonCodeItemVO>> entry : metadataCommonCodeItemListMap.entrySet()) {
            List<String> subList = new ArrayList<>();
            List<MetadataCommonCodeItemVO> codeItemList = entry.getValue();
            // Sorting by level makes each row read as a path from the shallowest level to the
            // deepest.
            codeItemList = codeItemList.stream().sorted(Comparator.comparingInt(MetadataCommonCodeItemVO::getLevel)).collect(Collectors.toList());
            for (MetadataCommonCodeItemVO codeItem : codeItemList) {
                String propertyValue;
                if (DCConst.TRUE.equals(isReturnName)) {
                    propertyValue = codeItem.getCodeName();
                    subList.add(propertyValue);
                } else {
                    propertyValue = codeItem.getCodeValue();
                    subList.add(propertyValue);
                }
            }
            codeItemListList.add(subList);
        }
        return codeItemListList;
    }


    /**
     * 按父级ID递归组装取值范围树
     */
    private void assembleTree(List<DataRangeValueShowVO> dataRangeValueShowVOList, List<DataRangeValueShowVO> allDataRangeValueShowList) {
        if (CollectionUtils.isEmpty(dataRangeValueShowVOList)) {
            return;
        }
        for (DataRangeValueShowVO dataRangeValueShowVO : dataRangeValueShowVOList) {
            List<DataRangeValueShowVO> nextDataRangeValueShowList = allDataRangeValueShowList.stream().filter(s -> Objects.equals(s.getCode_parent_id(), dataRangeValueShowVO.getCodeItemId())).collect(Collectors.toList());

            // Every node reached gets a non-null child list, possibly empty. The collapse step
            // below relies on this.
            dataRangeValueShowVO.setChild(nextDataRangeValueShowList);
            assembleTree(nextDataRangeValueShowList, allDataRangeValueShowList);
        }
    }

    /**
     * @param levelList                层级
     */
    private void reAssembleDataRangeValueShowTreeByLevelList(List<DataRangeValueShowVO> dataRangeValueShowVOList, List<Integer> levelList) {
        if (org.springframework.util.CollectionUtils.isEmpty(dataRangeValueShowVOList)) return;
        List<DataRangeValueShowVO> removeList = new ArrayList<>();
        // An index loop is used because addAll grows the list during iteration, which would break
        // an iterator. The appended children are then checked in the same pass, so several
        // unselected levels in a row collapse together.
        for (int i = 0; i < dataRangeValueShowVOList.size(); i++) {
            DataRangeValueShowVO next = dataRangeValueShowVOList.get(i);
            if (!levelList.contains(next.getLevel())) {
                dataRangeValueShowVOList.addAll(next.getChild());
                removeList.add(next);
            } else {
                reAssembleDataRangeValueShowTreeByLevelList(next.getChild(), levelList);
            }
        }
        // Removal is deferred until after the loop so the indices stay valid while the list is
        // being scanned.
        dataRangeValueShowVOList.removeAll(removeList);
    }
}
