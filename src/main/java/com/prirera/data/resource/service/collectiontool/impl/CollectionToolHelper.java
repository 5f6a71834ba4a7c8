/*
 * Checks row values against hierarchical code tables fetched through the injected data standard
 * client, and rewrites each checked value into its code values. Public entry points turn metadata
 * entity items or file table fields, together with one row map, into DataRangeValidateEntity
 * objects. checkDataRange then walks those entities. Fields without a code table or a value are
 * skipped, fields without level configs are matched by code name, and the rest go through
 * checkMultistageDataRange, which narrows the code items by linked fields and then matches each
 * value segment level by level. The static client is the only shared state, so methods that reach
 * it need the Spring bean created first. Results come back as ResultEntity: an error code and
 * formatted message at the first failure, or a map from field name to converted value.
 */
package com.prirera.data.resource.service.collectiontool.impl;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirera.data.center.entity.dto.standard.codetable.MetadataCommonCodeItemQueryDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.codetable.DataRangeConfigEntity;
import com.prirera.data.center.entity.vo.standard.codetable.DataRangeValidateEntity;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeItemVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jodd.util.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 采集工具帮助类
 */
@Service
public class CollectionToolHelper {
    /**
     * Static so that the static helpers can reach the remote client. It stays null until Spring
     * has built this bean and run the setter below, so any check that reaches a code table lookup
     * before then fails with a NullPointerException.
     */
    private static DataStandardClient DATA_STANDARD_CLIENT;

    /**
     * Spring calls this instance setter when it creates the bean, and the setter copies the
     * injected client into the static field.
     */
    @Autowired
    public void setDataStandardClient(DataStandardClient dataStandardClient) {
        DATA_STANDARD_CLIENT = dataStandardClient;
    }

    /**
     * 检查属性值域是否合法 元数据
     *
     * @param metadataEntityInfoItemList 实体信息项列表
     * @param data                       实体数据
     * @param valueIsCodeName            值是否为代码名称
     * @param platCode
     * @param tokenId
     * @return 检查后的map
     */
    public static ResultEntity checkMetadataEntityDataRange(List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, Map data,
                                                            String entityName, String platCode, String tokenId, Boolean valueIsCodeName) throws Exception {
        // Each info item is paired with its value from the row, which is matched by data item name
        // without regard to case.
        List<DataRangeValidateEntity> fields = convertInfoItemToDataRangeValidateEntityList(metadataEntityInfoItemList, data);
        // No separate all-fields list is passed, so linked-field lookups only see the items given
        // here.
        return checkDataRange(fields, entityName, platCode, tokenId, valueIsCodeName);
    }

    /**
     * 检查属性值域是否合法 业务表字段
     *
     * @param fileInfoFields 实体信息项列表
     * @param data           实体数据
     * @return 检查后的map
     */
    public static ResultEntity checkFileFieldTableDataRange(List<ResAndDataFileFieldDTO> fileInfoFields, Map data,
                                                            String entityName, String platCode, String tokenId) {
        // Follows the same flow as the metadata variant, but values are looked up by field name.
        List<DataRangeValidateEntity> fields = convertFileFieldToDataRangeValidateEntityList(fileInfoFields, data);
        // valueIsCodeName is fixed to false, so both linked values and field segments are compared
        // with code values, not code names.
        return checkDataRange(fields, entityName, platCode, tokenId, false);
    }

    /**
     * 批量检查属性值域是否合法
     *
     * @param metadataEntityInfoItemList 实体信息项列表
     * @param dataList                   实体数据列表
     * @param entityName                 实体名称
     * @param valueIsCodeName            值是否为代码名称
     * @return 检查后的map
     */
    public static ResultEntity batchCheckMetadataEntityDataRange(List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, List<Map<String, Object>> dataList,
                                                                 String entityName, String platCode, String tokenId, Boolean valueIsCodeName) throws Exception {

        // Rows are checked in order, and an empty list skips the loop and reports success.
        for (Map data : dataList) {
            ResultEntity resultEntity = checkMetadataEntityDataRange(metadataEntityInfoItemList, data, entityName, platCode, tokenId, valueIsCodeName);
            // The first row with a non-zero code stops the batch, and its error result is returned
            // unchanged; later rows are not checked.
            if (resultEntity.getCode() != 0) {
                return resultEntity;
            }
        }

        // The converted values of the rows are not collected, so success carries a null object.
        return ResultEntity.successMessage(null);
    }


    /**
     * 检查属性值域是否合法
     *
     * @param fileInfoFields  文件字段
     * @param dataList        数据列表
     * @param entityName      实体名称
     * @return 检查后的map
     */
    public static ResultEntity batchCheckFileFieldTableDataRange(List<ResAndDataFileFieldDTO> fileInfoFields, List<Map<String, Object>> dataList,
                                                                 String entityName, String platCode, String tokenId) throws Exception {

        // Mirrors the metadata batch: rows are checked in order, the first failure is returned,
        // and an empty list succeeds.
        for (Map data : dataList) {
            ResultEntity resultEntity = checkFileFieldTableDataRange(fileInfoFields, data, entityName, platCode, tokenId);
            if (resultEntity.getCode() != 0) {
                return resultEntity;
            }
        }

        // Success carries no data; only the pass or fail outcome over all rows is reported.
        return ResultEntity.successMessage(null);
    }

    /**
     * 检查属性值域是否合法
     *
     * @param fields               需要检查数据的字段
     * @param allFields            所有字段
     * @param entityName           实体名称
     * @param platCode
     * @param tokenId
     * @param valueIsCodeName      值是否为代码名称
     * @return 检查后的map
     */
    public static ResultEntity checkDataRange(List<DataRangeValidateEntity> fields, List<DataRangeValidateEntity> allFields, String entityName, String platCode, String tokenId, Boolean valueIsCodeName) {
        // 判断字段数据域是否为空,如果为空直接返回
        if (fields == null || fields.isEmpty()) {
            // A null or empty field list succeeds with a null object rather than an empty map.
            return ResultEntity.successMessage(null);
        }
        // 未传入所有字段时，以需要检查的字段作为所有字段
        if (allFields == null) {
            // allFields feeds the id-to-field map built next, which resolves linkFieldId in the
            // multistage check. Collectors.toMap throws IllegalStateException if two fields share
            // an id.
            allFields = fields;
        }
        // 字段id和字段对象的map
        Map<Long, DataRangeValidateEntity> fieldMap = allFields.stream()
                .collect(Collectors.toMap(DataRangeValidateEntity::getFieldId, Function.identity()));
        // 返回结果
        Map<String, Object> resultMap = new HashMap<>();
        // 遍历字段
        for (DataRangeValidateEntity field : fields) {
            // 没有关联代码表的字段不需要校验
            if (field.getCodeTableId() == null) {
                continue;
            }
            // 字段值为null的也不需要校验
            if (field.getValue() == null) {
                // A null value means the row had no such key or held null. An empty string is not
                // skipped here; it is reported as an error further down.
                continue;
            }
            // 获取代码表
            MetadataCommonCodeVO codeTable = DATA_STANDARD_CLIENT.getMetadataCommonCodeById(field.getCodeTableId(), platCode, tokenId).getObj();
            // 代码表为空则跳过
            if (codeTable == null) {
                // Only a null code table is skipped; the next call fetches items by the table's
                // own codeTableId.
                continue;
            }
            // Items of all levels are fetched with one non-paged remote query for each checked
            // field, so several fields on one table repeat the call.
            List<MetadataCommonCodeItemVO> commonCodeItems = getCommonCodeItems(codeTable.getCodeTableId(), platCode, tokenId);
            // 代码项为空返回错误
            if (commonCodeItems == null || commonCodeItems.isEmpty()) {
                // A code table without items fails the whole check, whereas a missing table was
                // only skipped above.
                return errorResult(StatusCodeEnum.DATA_RESOURCE_CODE_ITEM_NOT_SET,
                        String.format("\u5b9e\u4f53\u3010%s\u3011\u5b57\u6bb5\u3010%s\u3011\u7684\u503c\u57df\u9a8c\u8bc1\u4e0d\u901a\u8fc7\uff0c\u914d\u7f6e\u7684\u4ee3\u7801\u8868\u4e0d\u5b58\u5728\u6216\u672a\u8bbe\u7f6e\u4ee3\u7801\u9879", entityName, field.getFieldName()));
            }
            // 字段值为空返回错误
            if (field.getValue().isEmpty()) {
                // A value reaching this point is an empty string, since null was skipped earlier,
                // and it is reported as a value mismatch.
                return errorResult(StatusCodeEnum.DATA_RESOURCE_VALUE_DOES_NOT_MATCH_VALUE_DOMAIN_CONFIGURATION,
                        String.format("\u5b9e\u4f53\u3010%s\u3011\u5b57\u6bb5\u3010%s\u3011\u7684\u503c\u57df\u9a8c\u8bc1\u4e0d\u901a\u8fc7\uff0c\u5b57\u6bb5\u503c\u4e0e\u503c\u57df\u914d\u7f6e\u4e0d\u5339\u914d", entityName, field.getFieldName()));
            }

            // Per-field record of matched items, keyed 0 in the name branch and by value segment
            // index in the multistage branch.
            Map<Integer, List<MetadataCommonCodeItemVO>> metadataCommonCodeItemListMap = new HashMap<>();
            // 没有值域配置时，按代码名称匹配代码项
            if (field.getConfigs() == null && !StringUtil.isEmpty(field.getValue())) {
                // Name matching is exact and case-sensitive and compares the whole value, so no
                // splitting by the separator happens in this branch.
                List<MetadataCommonCodeItemVO> metadataCommonCodeItemVOList = commonCodeItems.stream().filter(f -> f.getCodeName().equals(field.getValue()))
                        .collect(Collectors.toList());
                metadataCommonCodeItemListMap.put(0, metadataCommonCodeItemVOList);
                // An unmatched name is not an error; the field just gets no entry in the result
                // map. With a match, the first matching item's code value replaces the name, so a
                // value equal to an item's codeName yields that item's codeValue.
                if(!CollectionUtils.isEmpty(metadataCommonCodeItemVOList)){
                    resultMap.put(field.getFieldName(), metadataCommonCodeItemVOList.get(0).getCodeValue());
                }

                continue;
            }
            // Configs are non-null from here on, and the same resultMap object is handed to the
            // helper to be filled.
            ResultEntity<Map<String, Object>> resultEntity = checkMultistageDataRange(entityName, valueIsCodeName, fieldMap, resultMap, field, codeTable, commonCodeItems, metadataCommonCodeItemListMap);
            // Any code other than DCConst.FALSE ends the whole check with that result.
            if (!resultEntity.getCode().equals(DCConst.FALSE)) {
                return resultEntity;
            }
            // Keeps the map returned by the helper as the accumulator for the remaining fields.
            resultMap = resultEntity.getObj();
        }
        // The success map holds each converted field value under its field name. It also holds the
        // matchedItems and metadataCommonCodeItemListMap entries; because their keys are fixed,
        // with several multistage fields the later field's entries replace the earlier ones.
        return ResultEntity.successMessage(resultMap);
    }

    /**
     * 多级校验
     */
    private static ResultEntity<Map<String, Object>> checkMultistageDataRange(String entityName, Boolean valueIsCodeName,
                                                                              Map<Long, DataRangeValidateEntity> fieldMap, Map<String, Object> resultMap,
                                                                              DataRangeValidateEntity field, MetadataCommonCodeVO codeTable,
                                                                              List<MetadataCommonCodeItemVO> commonCodeItems,
                                                                              Map<Integer, List<MetadataCommonCodeItemVO>> metadataCommonCodeItemListMap) {
        // 未勾选的层级配置，按层级排序，用于根据关联字段过滤代码项
        List<DataRangeConfigEntity> configs = field.getConfigs();
        // Works on a copy, so pruning by linked fields does not alter the list fetched for this
        // field.
        List<MetadataCommonCodeItemVO> matchedItems = new ArrayList<>(commonCodeItems);
        // Levels not marked as selected are the ones described by other fields. Sorting by level
        // applies the linked filters from the top of the hierarchy down. getLevel must not be null
        // here, because comparingInt unboxes it.
        List<DataRangeConfigEntity> notSelects = configs.stream().filter(item -> !Boolean.TRUE.equals(item.getSelected()))
                .sorted(Comparator.comparingInt(DataRangeConfigEntity::getLevel))
                .collect(Collectors.toList());
        // Each unselected level with a linked field narrows matchedItems in place, so later levels
        // and the final match see the narrowed list.
        for (DataRangeConfigEntity notSelect : notSelects) {
            // 没有关联字段则跳过
            if (notSelect.getLinkFieldId() == null) {
                continue;
            }
            // 取出关联的字段
            DataRangeValidateEntity relateField = fieldMap.get(notSelect.getLinkFieldId());
            // 如果没有该字段或者该字段的值为null，则跳过
            if (relateField == null || relateField.getValue() == null) {
                // A linked field that is absent from fieldMap, or null in this row, leaves the
                // items unfiltered for this level.
                continue;
            }
            // 如果关联字段的值为空，则返回错误
            if (relateField.getValue().isEmpty()) {
                // A linked value that is an empty string is rejected with the same not-in-level
                // error used below.
                return errorResult(StatusCodeEnum.DATA_RESOURCE_THE_ASSOCIATED_FIELD_IS_NOT_IN_THE_CORRESPONDING_LEVEL,
                        String.format("\u5b9e\u4f53\u3010%s\u3011\u5b57\u6bb5\u3010%s\u3011\u7684\u503c\u57df\u9a8c\u8bc1\u4e0d\u901a\u8fc7\uff0c\u5173\u8054\u5b57\u6bb5\u3010%s\u3011\u7684\u503c\u4e0d\u5728\u5bf9\u5e94\u5c42\u7ea7\u4ee3\u7801\u9879\u4e2d", entityName, field.getFieldName(), relateField.getFieldName()));
            }
            // 从代码项中筛选出关联字段的值在对应层级的代码项，如果找不到则返回错误
            List<MetadataCommonCodeItemVO> relateCodeItems = new ArrayList<>();
            // Brackets are stripped before splitting, so "[A,B]" with "," as the symbol gives "A"
            // and "B".
            String[] values = relateField.getValue().replace("[", "").replace("]", "").split(Pattern.quote(codeTable.getDataRangeSplitSymbol()));
            // Each segment of the linked value must match an item at this level; for example, with
            // ',' as the separator, "A,B" needs one item for A and one for B. Matching ignores
            // case and uses codeName or codeValue according to valueIsCodeName, which must be
            // non-null because the ternary unboxes it.
            for (String value : values) {
                // 关联字段值在对应层级的代码项
                MetadataCommonCodeItemVO relateCodeItem = matchedItems.stream()
                        .filter(item -> Objects.equals(item.getLevel(), notSelect.getLevel()) && (valueIsCodeName ? value.equalsIgnoreCase(item.getCodeName()) : value.equalsIgnoreCase(item.getCodeValue())))
                        .findFirst()
                        .orElse(null);
                // A single unmatched segment fails the whole check.
                if (relateCodeItem == null) {
                    return errorResult(StatusCodeEnum.DATA_RESOURCE_THE_ASSOCIATED_FIELD_IS_NOT_IN_THE_CORRESPONDING_LEVEL,
                            String.format("\u5b9e\u4f53\u3010%s\u3011\u5b57\u6bb5\u3010%s\u3011\u7684\u503c\u57df\u9a8c\u8bc1\u4e0d\u901a\u8fc7\uff0c\u5173\u8054\u5b57\u6bb5\u3010%s\u3011\u7684\u503c\u4e0d\u5728\u5bf9\u5e94\u5c42\u7ea7\u4ee3\u7801\u9879\u4e2d", entityName, field.getFieldName(), relateField.getFieldName()));
                }
                // Two segments can hit the same item, and the id set built next absorbs such
                // duplicates.
                relateCodeItems.add(relateCodeItem);
            }
            // 被过滤后的代码项ID集合
            Set<Long> relateCodeItemIds = relateCodeItems.stream().map(MetadataCommonCodeItemVO::getCodeItemId).collect(Collectors.toSet());
            // Drops every item on this level except the matched ones, then prunes the hierarchy so
            // that only their ancestors and descendants remain on the neighbouring levels. For
            // example, if level 1 holds items 1 and 2 and the linked value matches item 1, then
            // item 2 goes, along with the level 2 items under it and the deeper items under those.
            matchedItems.removeIf(item -> Objects.equals(item.getLevel(), notSelect.getLevel()) && !relateCodeItemIds.contains(item.getCodeItemId()));
            // 递归向上过滤掉没有被匹配到的关联字段代码项的父级
            removeNotMatchedCodeItemUpward(matchedItems, relateCodeItems, notSelect.getLevel());
            // 递归向下过滤掉没有被匹配到的关联字段代码项的子级
            removeNotMatchedCodeItemDownward(matchedItems, relateCodeItems, notSelect.getLevel());
        }
        // 字段的代码项层级
        Set<Integer> selectedLevel = getSelectedLevel(configs);
        // Matching walks from the lowest to the highest selected level, starting at minLevel and
        // ending at maxLevel; with no selected level both are null.
        Integer maxLevel = selectedLevel.stream().max(Comparator.comparingInt(item -> item)).orElse(null);
        Integer minLevel = selectedLevel.stream().min(Comparator.comparingInt(item -> item)).orElse(null);

        // 按照数据域分隔符分割字段值，并循环验证
        String[] values = field.getValue().split(Pattern.quote(codeTable.getDataRangeSplitSymbol()));
        // The field value is split on the code table's separator, taken literally through
        // Pattern.quote. Each segment is matched on its own, and the converted segments are
        // collected in the same order.
        List<String> resultList = new ArrayList<>(values.length);
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            List<MetadataCommonCodeItemVO> metadataCommonCodeItemVOList = new ArrayList<>();
            Map<Integer, String> map = new HashMap<>();
            // The segment is lower-cased, and the walk starts at minLevel with no parent, so any
            // remaining item at that level may begin a match. map receives one code value per
            // matched selected level, and metadataCommonCodeItemVOList receives the matched items,
            // deepest first.
            boolean result = recursiveCheckDataRangeIsMatch(matchedItems, null, selectedLevel, minLevel, maxLevel, value.toLowerCase(), valueIsCodeName, map, metadataCommonCodeItemVOList);
            // A single failing segment fails the whole field.
            if (!result) {
                return errorResult(StatusCodeEnum.DATA_RESOURCE_VALUE_DOES_NOT_MATCH_VALUE_DOMAIN_CONFIGURATION,
                        String.format("\u5b9e\u4f53\u3010%s\u3011\u5b57\u6bb5\u3010%s\u3011\u7684\u503c\u57df\u9a8c\u8bc1\u4e0d\u901a\u8fc7\uff0c\u5b57\u6bb5\u503c\u4e0e\u503c\u57df\u914d\u7f6e\u4e0d\u5339\u914d", entityName, field.getFieldName()));
            }
            StringBuilder sb = new StringBuilder();
            // Concatenates the matched code values in ascending level order; for example, {1:
            // "11", 2: "01"} becomes "1101".
            map.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey)).forEach(entry -> sb.append(entry.getValue()));
            resultList.add(sb.toString());
            // Matched items are recorded by the segment's position in the split value.
            metadataCommonCodeItemListMap.put(i, metadataCommonCodeItemVOList);
        }
        // The converted segments are rejoined with the same separator, so each segment of "a,b" is
        // replaced by its code string and the commas are kept.
        resultMap.put(field.getFieldName(), joinStrings(resultList, codeTable.getDataRangeSplitSymbol()));
        // 一并返回筛选后的代码项和每个值匹配到的代码项
        resultMap.put("matchedItems", matchedItems);
        // Callers also receive the narrowed item list and the per-segment matches under these
        // fixed keys, next to the field names.
        resultMap.put("metadataCommonCodeItemListMap", metadataCommonCodeItemListMap);
        return ResultEntity.successMessage(resultMap);
    }

    /**
     * 检查属性值域是否合法
     *
     * @param fields          需要检查数据的字段
     * @param entityName      实体名称
     * @param valueIsCodeName 值是否为代码名称
     * @return 检查后的map
     */
    public static ResultEntity checkDataRange(List<DataRangeValidateEntity> fields, String entityName, String platCode, String tokenId, Boolean valueIsCodeName) {
        // Convenience overload in which the checked fields also serve as the lookup set for linked
        // fields.
        return checkDataRange(fields, null, entityName, platCode, tokenId, valueIsCodeName);
    }

    /**
     * 获取代码项
     *
     * @param codeTableId
     * @param platCode
     * @param tokenId
     * @return
     */
    public static List<MetadataCommonCodeItemVO> getCommonCodeItems(Long codeTableId, String platCode, String tokenId) {
        MetadataCommonCodeItemQueryDTO metadataCommonCodeItemQueryDTO = new MetadataCommonCodeItemQueryDTO();
        //是否分页查询(参数pageIndex必传，0:分页，-1:不分页)
        metadataCommonCodeItemQueryDTO.setPageIndex(-1);
        //根据代码表ID批量查询代码项
        metadataCommonCodeItemQueryDTO.setCodeTableId(codeTableId);
        //是否查询所有代码项(参数不传即false,true:查询所有层级代码项， false：查询第一层代码项)
        metadataCommonCodeItemQueryDTO.setIsQueryAll(DCConst.TRUE);
        // The result object is cast to a list without a check. A null result is treated by
        // checkDataRange as a code table without items.
        return (List<MetadataCommonCodeItemVO>) DATA_STANDARD_CLIENT.getCommonCodeItemsByCodeTableId(metadataCommonCodeItemQueryDTO, platCode, tokenId).getObj();
    }

    /**
     * 根据数据范围配置，获取被选中的层级
     *
     * @param configs 配置
     * @return 被选中的层级
     */
    private static Set<Integer> getSelectedLevel(List<DataRangeConfigEntity> configs) {
        // Levels are collected as a set, so duplicate levels count once, and a config whose
        // selected flag is null or false is left out.
        return configs.stream().filter(item -> Boolean.TRUE.equals(item.getSelected()))
                .map(DataRangeConfigEntity::getLevel).collect(Collectors.toSet());
    }

    /**
     * 检索实体信息项，并返回处理后的实体信息项
     *
     * @param metadataEntityInfoItemPO
     * @param allMetadataEntityInfoItem
     * @param entityName
     * @param valueIsCodeName
     * @return 处理后的字段属性第数据
     */
    public static Map<String, Object> checkAndGetDataRange(MetadataEntityInfoItemPO metadataEntityInfoItemPO, List<MetadataEntityInfoItemPO> allMetadataEntityInfoItem, String entityName, String platCode, String tokenId, Boolean valueIsCodeName, Map rowData){
        // 将字段转换为属性值域校验实体
        DataRangeValidateEntity field = convertToDataRangeValidateEntity(metadataEntityInfoItemPO, rowData);
        // 将所有字段转换为属性值域校验实体
        List<DataRangeValidateEntity> allFields = convertInfoItemToDataRangeValidateEntityList(allMetadataEntityInfoItem, rowData);
        // 内部检查并获取数据范围
        return checkAndGetDataRangeInternal(field, allFields, entityName, platCode, tokenId, valueIsCodeName);
    }

    /**
     * 检索表字段，并返回处理后的表字段
     *
     * @param allFileInfoFieldList
     * @param entityName
     * @param valueIsCodeName
     * @return 处理后的字段数据
     */
    public static Map<String, Object> checkAndGetDataRange(List<ResAndDataFileFieldDTO> allFileInfoFieldList, FileInfoFieldPO curFileInfoField, String entityName, String platCode, String tokenId, Boolean valueIsCodeName, Map rowData) {
        // 将表字段转换为属性值域校验实体
        DataRangeValidateEntity field = convertToDataRangeValidateEntity(curFileInfoField, rowData);
        // 将所有表字段转换为属性值域校验实体
        List<DataRangeValidateEntity> allFields = convertFileFieldToDataRangeValidateEntityList(allFileInfoFieldList, rowData);
        // 内部检查并获取数据范围
        return checkAndGetDataRangeInternal(field, allFields, entityName, platCode, tokenId, valueIsCodeName);
    }

    /**
     * 内部检查并获取数据范围
     *
     * @param field
     * @param allFields
     * @param entityName
     * @param valueIsCodeName
     * @return 处理后的数据
     */
    private static Map<String, Object> checkAndGetDataRangeInternal(DataRangeValidateEntity field, List<DataRangeValidateEntity> allFields, String entityName, String platCode, String tokenId, Boolean valueIsCodeName) {
        // The single field is checked, while allFields supplies the values of linked fields from
        // the same row.
        ResultEntity result = checkDataRange(Collections.singletonList(field), allFields, entityName, platCode, tokenId, valueIsCodeName);
        // Returns the success map, or null when the check fails. A field that needs no check still
        // yields the success map, just without an entry for that field.
        if (result != null && result.getCode() == 0 && result.getObj() != null) {
            Map<String, Object> resultMap = (Map<String, Object>) result.getObj();
            return resultMap;
        }
        return null;
    }

    /**
     * 错误结果
     *
     * @param statusCode
     * @param message
     * @return
     */
    private static ResultEntity errorResult(StatusCodeEnum statusCode, String message) {
        // Wraps the enum's numeric code and the message into a failed ResultEntity.
        return ResultEntity.errorMessage(statusCode.getCode(), message);
    }

    /**
     * 拼接字符串
     *
     * @param list
     * @return
     */
    public static String joinStrings(List<String> list, String delimiter) {
        // Places the delimiter only between elements, none at the ends. An empty list gives "",
        // and ["a","b"] with "|" gives "a|b".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (i < list.size() - 1) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * 递归向上过滤掉没有被匹配到的关联字段代码项的父级
     *
     * @param matchedItems
     * @param relateCodeItems
     * @param currentLevel
     */
    private static void removeNotMatchedCodeItemUpward(List<MetadataCommonCodeItemVO> matchedItems, List<MetadataCommonCodeItemVO> relateCodeItems, int currentLevel) {
        // 参数为空则直接返回
        if (CollectionUtils.isEmpty(matchedItems) || CollectionUtils.isEmpty(relateCodeItems)) {
            // This check also stops the recursion once a level yields no parent items.
            return;
        }
        // Parents are taken to sit exactly one level above their children. On parentLevel, only
        // the parents of relateCodeItems are kept, then the step repeats one level higher with
        // those parents. For example, a kept level 3 item whose parent is level 2 item 7 leaves
        // only item 7 on level 2, and then only item 7's parent on level 1.
        int parentLevel = currentLevel - 1;
        // 查询父级ID集合
        List<Long> parentIds = relateCodeItems.stream().map(MetadataCommonCodeItemVO::getCode_parent_id).filter(Objects::nonNull).collect(Collectors.toList());
        // 查询父级集合
        List<MetadataCommonCodeItemVO> parentItems = matchedItems.stream()
                .filter(item -> parentIds.contains(item.getCodeItemId()) && Objects.equals(item.getLevel(), parentLevel))
                .collect(Collectors.toList());
        // 过滤掉没有被匹配到的父级
        matchedItems.removeIf(item -> Objects.equals(item.getLevel(), parentLevel) && !parentIds.contains(item.getCodeItemId()));
        // 递归向上过滤
        removeNotMatchedCodeItemUpward(matchedItems, parentItems, parentLevel);
    }


    /**
     * 递归检查数据范围是否匹配
     *
     * @param matchedItems 匹配的集合
     * @param parentId     父级id
     * @param selectedLevel 被选择的层级
     * @param currentLevel 当前层级
     * @param value        值
     * @param map          递归时保存到解析结果信息
     * @return 是否匹配
     */
    public static boolean recursiveCheckDataRangeIsMatch(List<MetadataCommonCodeItemVO> matchedItems, Long parentId, Set<Integer> selectedLevel, Integer currentLevel, Integer maxLevel, String value, Boolean valueIsCodeName,Map<Integer,String> map,List<MetadataCommonCodeItemVO> selectItems) {
        // An empty segment never matches, such as the middle one in "a,,b". Deeper calls are only
        // made with a non-empty remainder.
        if (StringUtil.isEmpty(value)) {
            return false;
        }
        Stream<MetadataCommonCodeItemVO> stream = matchedItems.stream();
        // Below the starting level, only children of the item chosen one level up are candidates.
        if (parentId != null) {
            stream = stream.filter(item -> Objects.equals(parentId, item.getCode_parent_id()));
        }
        List<MetadataCommonCodeItemVO> currentLevelItems = stream.filter(item -> Objects.equals(item.getLevel(), currentLevel)).collect(Collectors.toList());
        for (MetadataCommonCodeItemVO currentLevelItem : currentLevelItems) {
            // 如果当前层级没有被选中，递归检查下一层级
            if (!selectedLevel.contains(currentLevel)) {
                boolean matched = recursiveCheckDataRangeIsMatch(matchedItems, currentLevelItem.getCodeItemId(), selectedLevel, currentLevel + 1, maxLevel, value, valueIsCodeName, map, selectItems);
                if (matched) {
                    return true;
                }
            } else {
                // 如果当前层级被选中，并且当前层级不是最大层级，则递归检查下一层级
                if (!maxLevel.equals(currentLevel)) {
                    // On a selected level above the last one, the item's code value, or its name
                    // when valueIsCodeName is true, must be a prefix of the remaining value.
                    String itemValue = currentLevelItem.getCodeValue().toLowerCase();
                    if (valueIsCodeName) {
                        itemValue = currentLevelItem.getCodeName().toLowerCase();
                    }
                    if (value.startsWith(itemValue)) {
                        // 去掉前缀后没有剩余的值，则当前代码项即为匹配项
                        if (StringUtil.isEmpty(StringUtil.replaceFirst(value, itemValue, ""))) {
                            map.put(currentLevelItem.getLevel(), currentLevelItem.getCodeValue());
                            selectItems.add(currentLevelItem);
                            return true;
                        } else {
                            // The rest is matched against this item's children on the next level,
                            // trying items in list order and falling through to the next candidate
                            // on failure. Results are only recorded on the way back, so failed
                            // branches leave map and selectItems untouched. For example, with
                            // levels {1,2} and value "1101", item "11" leaves "01", which equals
                            // the child "01" on level 2.
                            boolean matched = recursiveCheckDataRangeIsMatch(matchedItems, currentLevelItem.getCodeItemId(), selectedLevel, currentLevel + 1, maxLevel, StringUtil.replaceFirst(value, itemValue, ""), valueIsCodeName, map, selectItems);
                            if (matched) {
                                map.put(currentLevelItem.getLevel(), currentLevelItem.getCodeValue());
                                selectItems.add(currentLevelItem);
                                return true;
                            }
                        }
                    }
                } else {
                    // 如果当前层级被选中，并且当前层级是最大层级，则检查值是否与当前层级的值相等
                    String itemValue = currentLevelItem.getCodeValue().toLowerCase();
                    if (valueIsCodeName) {
                        itemValue = currentLevelItem.getCodeName().toLowerCase();
                    }
                    if (value.equalsIgnoreCase(itemValue.toLowerCase())) {
                        map.put(currentLevelItem.getLevel(), currentLevelItem.getCodeValue());
                        selectItems.add(currentLevelItem);
                        // Every branch stores the code value, so values given as names are
                        // translated into codes.
                        return true;
                    }
                }
            }
        }
        // No candidate at this level led to a match.
        return false;
    }

    /**
     * 递归向下过滤掉没有被匹配到的关联字段代码项的子级
     *
     * @param matchedItems
     * @param relateCodeItems
     * @param currentLevel
     */

    private static void removeNotMatchedCodeItemDownward(List<MetadataCommonCodeItemVO> matchedItems, List<MetadataCommonCodeItemVO> relateCodeItems, int currentLevel) {
        // 参数为空则直接返回
        if (CollectionUtils.isEmpty(matchedItems) || CollectionUtils.isEmpty(relateCodeItems)) {
            // This check also stops the recursion once a level has no child items.
            return;
        }
        // Keeps on childLevel only the children of relateCodeItems and continues down with them.
        // When they have no children, every item on that level is removed before the recursion
        // stops.
        int childLevel = currentLevel + 1;
        // 查询当前层级的ID集合
        List<Long> currentIds = relateCodeItems.stream().map(MetadataCommonCodeItemVO::getCodeItemId).collect(Collectors.toList());
        // 查询子级集合
        List<MetadataCommonCodeItemVO> childItems = matchedItems.stream()
                .filter(item -> currentIds.contains(item.getCode_parent_id()) && Objects.equals(item.getLevel(), childLevel))
                .collect(Collectors.toList());
        // 子级代码项ID集合
        List<Long> childIds = childItems.stream().map(MetadataCommonCodeItemVO::getCodeItemId).collect(Collectors.toList());
        // 过滤掉没有被匹配到的子级
        matchedItems.removeIf(item -> Objects.equals(item.getLevel(), childLevel) && !childIds.contains(item.getCodeItemId()));
        // 递归向下过滤
        removeNotMatchedCodeItemDownward(matchedItems, childItems, childLevel);
    }

    /**
     * 将MetadataEntityInfoItemPO转换为DataRangeValidateEntity
     *
     * @param metadataEntityInfoItemPO 实体信息项
     * @return 数据范围验证实体
     */
    public static DataRangeValidateEntity convertToDataRangeValidateEntity(MetadataEntityInfoItemPO metadataEntityInfoItemPO, Map<String, Object> data) {
        // Field id and name come from the info item, and the value is read from the row by data
        // item name without regard to case.
        DataRangeValidateEntity dataRangeValidateEntity = new DataRangeValidateEntity();
        dataRangeValidateEntity.setFieldId(metadataEntityInfoItemPO.getInfoItemId());
        dataRangeValidateEntity.setFieldName(metadataEntityInfoItemPO.getDataItemName());
        dataRangeValidateEntity.setValue(getValue(data, metadataEntityInfoItemPO.getDataItemName()));

        // 处理dataRangeConfig字段
        if (metadataEntityInfoItemPO.getDataRange() != null) {
            // Configs are parsed only when a code table is set. A table without configs leads to
            // plain code-name matching in checkDataRange.
            if (metadataEntityInfoItemPO.getData_range_config() != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    List<DataRangeConfigEntity> dataRangeList = objectMapper.readValue(metadataEntityInfoItemPO.getData_range_config(), new TypeReference<List<DataRangeConfigEntity>>() {
                    });
                    dataRangeValidateEntity.setConfigs(dataRangeList);
                } catch (Exception e) {
                    // Malformed config JSON stops the conversion with an unchecked exception that
                    // wraps the parser error.
                    throw new RuntimeException("\u89e3\u6790\u6570\u636e\u8303\u56f4\u914d\u7f6e\u65f6\u51fa\u9519", e);
                }
            }
            dataRangeValidateEntity.setCodeTableId(metadataEntityInfoItemPO.getDataRange());
        }
        return dataRangeValidateEntity;
    }


    /**
     * 将MetadataEntityInfoItemPO转换为DataRangeValidateEntity
     *
     * @param metadataEntityInfoItemList 实体信息项
     * @return 数据范围验证实体
     */
    private static List<DataRangeValidateEntity> convertInfoItemToDataRangeValidateEntityList(List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, Map data) {
        // The output keeps the input order, with one entity per item.
        List<DataRangeValidateEntity> dataRangeValidateEntityList = new ArrayList<>();
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemList) {
            DataRangeValidateEntity dataRangeValidateEntity = convertToDataRangeValidateEntity(metadataEntityInfoItemPO, data);
            dataRangeValidateEntityList.add(dataRangeValidateEntity);
        }
        return dataRangeValidateEntityList;
    }

    /**
     * 将FileInfoFieldPO 转换为DataRangeValidateEntity
     *
     * @param fileInfoFieldPO 实体信息项
     * @return 数据范围验证实体
     */
    private static DataRangeValidateEntity convertToDataRangeValidateEntity(FileInfoFieldPO fileInfoFieldPO, Map<String, Object> data) {
        // Uses the same mapping as the metadata variant, reading id, name and range settings from
        // the file field.
        DataRangeValidateEntity dataRangeValidateEntity = new DataRangeValidateEntity();
        dataRangeValidateEntity.setFieldId(fileInfoFieldPO.getFieldId());
        dataRangeValidateEntity.setFieldName(fileInfoFieldPO.getFieldName());
        dataRangeValidateEntity.setValue(getValue(data, fileInfoFieldPO.getFieldName()));

        // 处理dataRangeConfig字段
        if (fileInfoFieldPO.getDataRange() != null) {
            if (fileInfoFieldPO.getDataRangeConfig() != null) {
                // Parsed with fastjson here, so a parse error propagates as fastjson's own
                // exception instead of being wrapped.
                List<DataRangeConfigEntity> dataRangeList = JSON.parseObject(fileInfoFieldPO.getDataRangeConfig(), new com.alibaba.fastjson.TypeReference<List<DataRangeConfigEntity>>() {
                });
                dataRangeValidateEntity.setConfigs(dataRangeList);
            }
            dataRangeValidateEntity.setCodeTableId(fileInfoFieldPO.getDataRange());
        }
        return dataRangeValidateEntity;
    }

    /**
     * 将FileInfoFieldPO 转换为DataRangeValidateEntity
     *
     * @param fileInfoFieldList 实体信息项
     * @return 数据范围验证实体
     */
    private static List<DataRangeValidateEntity> convertFileFieldToDataRangeValidateEntityList(List<ResAndDataFileFieldDTO> fileInfoFieldList, Map data) {
        List<DataRangeValidateEntity> dataRangeValidateEntityList = new ArrayList<>();
        // The loop's element type requires each ResAndDataFileFieldDTO to be usable as a
        // FileInfoFieldPO, and each one is converted in list order.
        for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldList) {
            DataRangeValidateEntity dataRangeValidateEntity = convertToDataRangeValidateEntity(fileInfoFieldPO, data);
            dataRangeValidateEntityList.add(dataRangeValidateEntity);
        }
        return dataRangeValidateEntityList;
    }

    /**
     * 从数据中获取对应字段的值。
     *
     * @param data      数据Map，其中键是字段名，值是对应的字段值。
     * @param fieldName 字段名，用于在data中查找对应的字段值。
     * @return 返回字段对应的值，如果值为数组则返回拼接后的数组元素，如果字段不存在则返回null。
     */
    public static String getValue(Map<String, Object> data, String fieldName) {
        // 遍历数据Map中的所有条目
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Keys are compared ignoring case, and the first matching entry wins. If the map holds
            // keys that differ only in case, which one is found depends on the map's iteration
            // order.
            String currentKey = entry.getKey(); // 获取当前条目的键（字段名）
            // 判断当前键是否与传入的字段名相匹配（忽略大小写）
            if (currentKey.equalsIgnoreCase(fieldName)) {
                Object value = entry.getValue(); // 获取当前键对应的值
                if (value != null) {
                    // 如果值是数组或list，则拼接其中的子列表
                    if (value instanceof Object[] || value instanceof ArrayList) {
                        // Only Object[] and ArrayList take this path; other List types fall
                        // through to toString below. Only nested arrays or lists contribute: their
                        // elements are concatenated directly, and the groups are separated by ','.
                        // For example, [["11","01"],["12"]] gives "1101,12", while plain scalar
                        // elements of the outer list add nothing.
                        StringBuilder ret = new StringBuilder();
                        List<Object> list = value instanceof Object[] ? Arrays.asList((Object[]) value) : (List<Object>) value;
                        for (Object o : list) {
                            // 如果值是Object[]或ArrayList的实例，则进行类型转换并处理
                            if (o instanceof Object[] || o instanceof ArrayList) {
                                List<String> childValue = o instanceof Object[] ? (List) Arrays.asList((Object[]) o) : (List) o;
                                // The comma is added only between non-empty groups, after
                                // something has already been written.
                                if (!StringUtil.isEmpty(ret.toString()) && !CollectionUtils.isEmpty(childValue)) {
                                    ret.append(",");
                                }
                                for (String s : childValue) {
                                    ret.append(s);
                                }
                            }
                        }
                        return ret.toString();
                    } else {
                        // Scalars and other objects use toString, so the number 5 becomes "5".
                        return value.toString();
                    }
                } else {
                    // 如果值为null，返回null
                    return null;
                }
            }
        }
        // 如果遍历完所有条目都没有找到字段名相匹配的键，返回null
        return null;
    }


}
