package com.prirera.data.resource.service.collectiontool.impl;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeItemVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.collectiontool.ChildDetailShowVO;
import com.prirera.data.resource.entity.vo.collectiontool.ChildDetailVO;
import com.prirera.data.resource.entity.vo.collectiontool.ChildMetadataEntityVO;
import com.prirera.data.resource.entity.vo.collectiontool.ColumnVO;
import com.prirera.data.resource.entity.vo.collectiontool.DataFillingFieldTableVO;
import com.prirera.data.resource.entity.vo.collectiontool.DataFillingInformationItemVO;
import com.prirera.data.resource.entity.vo.collectiontool.FieldRelationshipVO;
import com.prirera.data.resource.entity.vo.collectiontool.FillInTheDataVO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection, IManage {
    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;

    /**
     * 组装主表字段
     *
     * @param dataFillingInformationItemVOList 前端页面需要主实体的字段，dataFillingInformationItemVOList包含主实体字段需要填充的responseData数据
     */
    private Map<String, Object> assembleMasterTable(String tokenId, Long datasourceId, String tableName, Object id
            , List<DataFillingInformationItemVO> dataFillingInformationItemVOList, String platCode, Long entityId) {
        DataStructProvider masterTableDataStructProvider = this.getDataStructProvider(tokenId, datasourceId, platCode);

        Map<String, Object> tableData = new HashMap<>();
        tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), id);
        List<Map<String, Object>> masterDataList = masterTableDataStructProvider.selectData(tableName, getWhereSql(tableData, true, masterTableDataStructProvider.currentDataSource.getType()));
        masterDataList = handleReturnData(masterDataList, null);
        Map<String, Object> masterData = null;
        if (!CollectionUtils.isEmpty(masterDataList)) {
            if (!CollectionUtils.isEmpty(dataFillingInformationItemVOList)) {
                List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = convertToMetadataEntityInfoItemList(dataFillingInformationItemVOList);
                masterData = masterDataList.get(0);
                for (DataFillingInformationItemVO dataFillingInformationItem : dataFillingInformationItemVOList) {//指标项
                    MetadataEntityInfoItemPO curMetadataEntityInfoItemPO = metadataEntityInfoItemList.stream().filter(s -> s.getInfoItemId().equals(dataFillingInformationItem.getId())).findFirst().orElse(null);

                    if (dataFillingInformationItem.getDataRange() != null) {//指标项下拉赋值
                        Map dataRangeValueMap = getInfoItemDataRangeValueShow(metadataEntityInfoItemList, curMetadataEntityInfoItemPO, platCode, tokenId, masterData, tableName);
                        List<List<String>> codeValues = null;
                        if (dataRangeValueMap != null) {
                            codeValues = (List<List<String>>) dataRangeValueMap.get("codeItemListList");
                        }

                        if (CollectionUtils.isEmpty(codeValues)) {//值域绑定失败显示列表原有值
                            for (Map.Entry<String, Object> entry : masterData.entrySet()) {
                                if (entry.getKey().equalsIgnoreCase(dataFillingInformationItem.getInfoItemCode())) {
                                    dataFillingInformationItem.setInformationItemValue(entry.getValue());//字段值
                                    break;
                                }
                            }
                        } else { //多级联动
                            dataFillingInformationItem.setInformationItemValue(codeValues);
                        }

                    } else {
                        for (Map.Entry<String, Object> entry : masterData.entrySet()) {
                            if (entry.getKey().equalsIgnoreCase(dataFillingInformationItem.getInfoItemCode())) {
                                dataFillingInformationItem.setInformationItemValue(entry.getValue());//字段值
                                break;
                            }
                        }
                    }

                }
            }
        }
        return masterData;
    }

    private List<MetadataEntityInfoItemPO> convertToMetadataEntityInfoItemList(List<DataFillingInformationItemVO> dataFillingInformationItemVOList) {
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = new ArrayList<>();
        for (DataFillingInformationItemVO dataFillingInformationItemVO : dataFillingInformationItemVOList) {
            MetadataEntityInfoItemPO metadataEntityInfoItemPO = new MetadataEntityInfoItemPO();
            BeanUtils.copyProperties(dataFillingInformationItemVO, metadataEntityInfoItemPO);
            metadataEntityInfoItemPO.setInfoItemId(dataFillingInformationItemVO.getId());
            metadataEntityInfoItemPO.setData_range_config(dataFillingInformationItemVO.getDataRangeConfig());
            metadataEntityInfoItemPO.setDataItemName(dataFillingInformationItemVO.getInfoItemCode());
            metadataEntityInfoItemList.add(metadataEntityInfoItemPO);
        }
        return metadataEntityInfoItemList;
    }

    private List<ResAndDataFileFieldDTO> convertToFileInfoFieldList(List<DataFillingInformationItemVO> dataFillingInformationItemVOList) {
        List<ResAndDataFileFieldDTO> fileInfoFieldList = new ArrayList<>();
        for (DataFillingInformationItemVO dataFillingInformationItemVO : dataFillingInformationItemVOList) {
            ResAndDataFileFieldDTO fileInfoFieldPO = new ResAndDataFileFieldDTO();
            BeanUtils.copyProperties(dataFillingInformationItemVO, fileInfoFieldPO);
            fileInfoFieldPO.setFieldId(dataFillingInformationItemVO.getId());
            fileInfoFieldPO.setFieldName(dataFillingInformationItemVO.getInfoItemCode());
            fileInfoFieldList.add(fileInfoFieldPO);
        }
        return fileInfoFieldList;
    }

    private String handleField(String dataType, String field) {
        String handleField = field;
        if ("sqlserver".equals(dataType)) {
            //[field]
            handleField = "[" + handleField + "]";
        } else if ("mysql".equals(dataType)) {
            //`field`
            handleField = "`" + handleField + "`";
        } else {
            handleField = "\"" + handleField + "\"";
        }
        return handleField;
    }

    /**
     * 组装子表字段
     */
    private void assembleChildTable(List<ChildMetadataEntityVO> childMetadataEntityList
            , Long entityId
            , String platCode, Map masterData, String tokenId, List<FieldRelationshipVO> fieldRelationshipList, Integer dataResourceCategory) {
        if (!CollectionUtils.isEmpty(childMetadataEntityList)) {
            List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(entityId, dataResourceCategory, platCode);

            if (fieldRelationshipList == null) {
                fieldRelationshipList = new ArrayList<>();
                for (MetaEntityRelationsVO metadataEntityRelations : metadataEntityRelationsList) {
                    FieldRelationshipVO fieldRelationship = getFieldRelationshipList(metadataEntityRelations.getPkInfoItemId(), metadataEntityRelations.getFkInfoItemId(), platCode, tokenId, dataResourceCategory);
                    if (fieldRelationship != null) {
                        fieldRelationshipList.add(fieldRelationship);
                    }
                }
            }

            for (ChildMetadataEntityVO childMetadataEntityVO : childMetadataEntityList) {
                MetadataDirectoryPO childMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(childMetadataEntityVO.getDirectoryId(), platCode, dataResourceCategory, tokenId);
                FileInfoTablePO childFileInfoTable = FileInfoManager.getFileTableById(childMetadataDirectory.getFileTableId(), platCode, dataResourceCategory, tokenId);
                List<String> fileFieldNameList = new ArrayList<>();
                if (childFileInfoTable != null) {
                    List<ResAndDataFileFieldDTO> fileInfoFields = FileInfoManager.selectFileInfoFieldsByFileTableId(childFileInfoTable.getFileTableId(), platCode, dataResourceCategory, tokenId);
                    fileFieldNameList = fileInfoFields.stream().map(FileInfoFieldPO::getFieldName).collect(Collectors.toList());
                }
                DataStructProvider dataStructProvider = this.getDataStructProvider(tokenId, childMetadataEntityVO.getDataSourceId(), platCode);

                List<FieldRelationshipVO> curMetadataEntityFieldRelationshipList = fieldRelationshipList.stream().filter(s -> childMetadataEntityVO.getEntityId().equals(s.getChildEntityId())).collect(Collectors.toList());
                String whereSql = buildWhereSql(curMetadataEntityFieldRelationshipList, masterData, dataStructProvider.currentDataSource.getType());

                StringBuilder sbWhereSql = new StringBuilder();
                sbWhereSql.append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=0").append(whereSql);
                List<Map<String, Object>> childData = dataStructProvider.selectData(childMetadataEntityVO.getTableName(), sbWhereSql.toString());

                ChildDetailShowVO childDetailShowVO = new ChildDetailShowVO();
                childDetailShowVO.setData(this.handleReturnData(childData, childMetadataEntityVO.getColumnVOList().stream().map(ColumnVO::getInfoItemCode).collect(Collectors.toList())));

                ChildDetailVO childDetailVO = getChildDetail(entityId, childMetadataEntityVO.getEntityId(), tokenId, platCode, dataResourceCategory).getObj();
                BeanUtils.copyProperties(childDetailVO, childDetailShowVO);
                childDetailShowVO.setInInformationItemList(childDetailVO.getChildInformationItemList());//把属性名重新起一下

                if (childDetailShowVO.getData() == null) {
                    childDetailShowVO.setData(new ArrayList<>());
                }

                if (!CollectionUtils.isEmpty(childDetailShowVO.getData())) {
                    //处理值域
                    List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList = this.convertToMetadataEntityInfoItemList(childDetailShowVO.getInInformationItemList());
                    List<DataFillingInformationItemVO> fileInInformationItemList;
                    for (Map data : childDetailShowVO.getData()) {
                        hanldChildDataRange(platCode, tokenId, childMetadataEntityVO, allMetadataEntityInfoItemList, data);
                        if (childFileInfoTable != null) {
                            fileInInformationItemList = selectUploadFile(childMetadataDirectory.getDirectoryId(), tokenId, platCode, dataResourceCategory).getObj();
                            childDetailShowVO.setFileInInformationItemList(fileInInformationItemList);
                            DataStructProvider fileDataStructProvider = this.getDataStructProvider(tokenId, childFileInfoTable.getDataSourceId(), platCode);
                            Map<String, Object> tableData = new HashMap<>();
                            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE), DCConst.FALSE);
                            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID), data.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)));//子表id
                            List<Map<String, Object>> fileDataList = fileDataStructProvider.selectData(childFileInfoTable.getFileTableName(), getWhereSql(tableData, true, fileDataStructProvider.currentDataSource.getType()));
                            List<ResAndDataFileFieldDTO> allFileInfoFieldList = convertToFileInfoFieldList(fileInInformationItemList);
                            //子表附件表值域信息添加
                            addFileDataRange(fileDataList, childFileInfoTable.getFileTableName(), platCode, tokenId,allFileInfoFieldList);
                            data.put("fileDataList", handleReturnData(fileDataList, fileFieldNameList));
                        } else {
                            data.put("fileDataList", null);
                        }
                    }
                }
                childMetadataEntityVO.setChildDetailShowVO(childDetailShowVO);
            }

        }
    }

    /**
     * 处理子表值域信息
     */
    private void hanldChildDataRange(String platCode, String tokenId, ChildMetadataEntityVO childMetadataEntityVO, List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList, Map data) {
        if (data != null && !data.isEmpty()) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : allMetadataEntityInfoItemList) {
                if (metadataEntityInfoItemPO.getDataRange() != null && data.get(metadataEntityInfoItemPO.getDataItemName()) != null) {
                    List<List<String>> codeValues = null;
                    String bindCodeItemNamestr = null;
                    Map<Integer, List<MetadataCommonCodeItemVO>> metadataCommonCodeItemListMap = getCodeItemByDataRange(platCode, tokenId, data, childMetadataEntityVO.getTableName(), null, null, allMetadataEntityInfoItemList, metadataEntityInfoItemPO, false);

                    if (metadataCommonCodeItemListMap != null) {
                        //获取值域显示名称
                        List<List<String>> bindCodeItemNames = getCodeItemListList(metadataCommonCodeItemListMap, DCConst.TRUE);
                        if (!org.springframework.util.CollectionUtils.isEmpty(bindCodeItemNames)) {
                            List<String> sameLevelCodeVal = new ArrayList<>();
                            for (List<String> multipleLevelCodeVal : bindCodeItemNames) {
                                if (!org.springframework.util.CollectionUtils.isEmpty(multipleLevelCodeVal)) {
                                    String multipleLevelStr = String.join("", multipleLevelCodeVal);
                                    sameLevelCodeVal.add(multipleLevelStr);
                                }
                            }
                            if (!org.springframework.util.CollectionUtils.isEmpty(sameLevelCodeVal)) {
                                MetadataCommonCodeVO codeTable = dataStandardClient.getMetadataCommonCodeById(metadataEntityInfoItemPO.getDataRange(), platCode, tokenId).getObj();
                                bindCodeItemNamestr = String.join(codeTable.getDataRangeSplitSymbol(), sameLevelCodeVal);
                            }
                        }
                        codeValues = getCodeItemListList(metadataCommonCodeItemListMap, DCConst.FALSE);
                    }

                    if (StringUtils.isNotEmpty(bindCodeItemNamestr)) {
                        data.put(metadataEntityInfoItemPO.getInfoItemCode() + "-dataRangName", bindCodeItemNamestr);//数据展示名
                    } else {
                        data.put(metadataEntityInfoItemPO.getInfoItemCode() + "-dataRangName", data.get(metadataEntityInfoItemPO.getDataItemName()));
                    }

                    data.put(metadataEntityInfoItemPO.getDataItemName(), codeValues);
                }
            }
        }
    }


    /**
     * 子表附件添加值域信息
     */
    private void addFileDataRange(List<Map<String, Object>> fileDataList, String fileTableName, String platCode, String tokenId, List<ResAndDataFileFieldDTO> allFileInfoFieldList) {
        if (!CollectionUtils.isEmpty(fileDataList)) {
            for (Map rowData : fileDataList) {
                if (rowData != null && !rowData.isEmpty()) {
                    for (FileInfoFieldPO fileInfoField : allFileInfoFieldList) {// 填充列表，获取值域
                        if (fileInfoField.getDataRange() != null && rowData.get(fileInfoField.getFieldName()) != null) {
                            Map result = getFileInfoFieldDataRangeValueShow(allFileInfoFieldList, fileInfoField, platCode, tokenId, rowData, fileTableName);
                            rowData.put(fileInfoField.getFieldName(), result.get("codeItemListList"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 返回的data数据处理
     */
    private List<Map<String, Object>> handleReturnData(List<Map<String, Object>> data, List<String> filedNameList) {
        if (!CollectionUtils.isEmpty(data)) {
            for (Map<String, Object> map : data) {
                if (!CollectionUtils.isEmpty(filedNameList)) {
                    for (String filedName : filedNameList) {
                        if (!map.containsKey(filedName) && map.containsKey(filedName.toLowerCase())) {
                            map.put(filedName, map.get(filedName.toLowerCase()));
                        }
                    }
                }
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    if (entry.getValue() instanceof Long) {
                        Long value = (Long) entry.getValue();
                        String stringValue = String.valueOf(value);
                        entry.setValue(stringValue);
                    }
                }
            }
        }
        return data;
    }

    /**
     * 组装附件表字段
     */
    private void assembleFileTable(Long directoryId, String tokenId, String platCode, Long fileTableId, Map masterData, FillInTheDataVO fillInTheDataVO, Integer dataResourceCategory) {
        List<DataFillingInformationItemVO> fileFieldList = selectUploadFile(directoryId, tokenId, platCode, dataResourceCategory).getObj();
        DataFillingFieldTableVO fileTable = new DataFillingFieldTableVO();
        fileTable.setFieldList(fileFieldList);

        FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(fileTableId, platCode, dataResourceCategory, tokenId);
        if (fileInfoTable != null && fileInfoTable.getDataSourceId() != null) {
            List<ResAndDataFileFieldDTO> fileInfoFields = FileInfoManager.selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId(), platCode, dataResourceCategory, tokenId);
            List<String> fileFieldNameList = fileInfoFields.stream().map(FileInfoFieldPO::getFieldName).collect(Collectors.toList());

            DataStructProvider dataStructProvider = this.getDataStructProvider(tokenId, fileInfoTable.getDataSourceId(), platCode);
            StringBuilder whereSql = new StringBuilder();
            if (dataStructProvider.isExistsTable(fileInfoTable.getFileTableName())) {
                whereSql.append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=0").append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).append("=").append(handleData(masterData.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)), dataStructProvider.currentDataSource.getType()));
                List<Map<String, Object>> data = dataStructProvider.selectData(fileInfoTable.getFileTableName(), whereSql.toString());

                if (!CollectionUtils.isEmpty(data)) {
                    fileTable.setData(this.handleReturnData(data, fileFieldNameList));
                    //附件表值域信息添加
                    addFileDataRange(data, fileInfoTable.getFileTableName(), platCode, tokenId,fileInfoFields);
                }
            }
        }

        fillInTheDataVO.setFileTable(fileTable);
    }

    // 根据字段类型处理对应单引号格式
    private Object handleData(Object obj, String dbType) {
        if (obj instanceof Date) {
            Date date = (Date) obj;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String result = dateFormat.format(date);
            return "'" + result + "'";
        } else if (obj instanceof String) {
            // 转义单引号（MySQL 下同时转义反斜杠），防止拼接SQL时被截断
            String escaped = (String) obj;
            if ("mysql".equalsIgnoreCase(dbType)) {
                escaped = escaped.replace("\\", "\\\\");
            }
            escaped = escaped.replace("'", "''");
            if ("sqlserver".equalsIgnoreCase(dbType)) {
                return "N'" + escaped + "'";
            }
            return "'" + escaped + "'";

        } else {
            return obj;
        }

    }


}
