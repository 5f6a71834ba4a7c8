package com.prirera.data.resource.service.collectiontool.impl;

import com.alibaba.fastjson.JSON;
import com.prirera.data.center.entity.dto.rule.DataRuleValidateField;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.collectiontool.InsertChildTableDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertFileTableDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertTableDataDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.collectiontool.ChildMetadataEntityVO;
import com.prirera.data.resource.entity.vo.collectiontool.FieldRelationshipVO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection, IManage {
    //数据填报记录历史表数据
    @Autowired
    private HistoryTableManager historyTableManager;

    //数据标准客户端
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;

    /**
     * 检查数据是否存在
     *
     * @param masterTable   主表数据
     * @param childTable    子表数据
     * @param isAdd         是否新增
     * @param platCode      平台编码
     * @param tokenId       请求头token
     * @param id            数据id，为空时校验子表数据是否存在
     * @return ResultEntity
     */
    private ResultEntity checkDataIsExist(InsertTableDataDTO masterTable, List<InsertChildTableDataDTO> childTable, Boolean isAdd, String platCode, String tokenId, Long id, Integer dataResourceCategory) {
        if (isAdd != null && isAdd) {
            //获取主表主键字段
            Map<String, Object> masterTablePKData = addFiledPrimaryKey(masterTable, platCode, tokenId, dataResourceCategory);
            DataStructProvider dataStructProvider = getDataStructProvider(tokenId, masterTable.getDataSourceId(), platCode);
            List<Map<String, Object>> dataList = dataStructProvider.selectData(masterTable.getTableName(), getWhereSql(masterTablePKData, true, dataStructProvider.currentDataSource.getType()));
            if (!CollectionUtils.isEmpty(dataList)) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_FILLING_ALREADY_EXISTS.getCode(), String.format("数据表【%s】中，已经存在【%s】的数据", masterTable.getTableName(), JSON.toJSONString(masterTablePKData)));
            }
            if (!CollectionUtils.isEmpty(childTable)) {
                for (int i = 0; i < childTable.size(); i++) {
                    ResultEntity checkDataIsExist = checkPkDataExist(platCode, childTable.get(i), tokenId, dataResourceCategory);
                    if (checkDataIsExist.getCode() != 0) {
                        return checkDataIsExist;
                    }
                }
            }
        } else if (id == null) {
            if (!CollectionUtils.isEmpty(childTable)) {
                for (int i = 0; i < childTable.size(); i++) {
                    ResultEntity checkDataIsExist = checkPkDataExist(platCode, childTable.get(i), tokenId, dataResourceCategory);
                    if (checkDataIsExist.getCode() != 0) {
                        return checkDataIsExist;
                    }
                }
            }
        }
        ResultEntity checkDataIsExist = ResultEntity.successMessage(null);
        return checkDataIsExist;
    }

    /**
     * 将MetadataEntityInfoItemPO转换为DataRuleValidateField
     *
     * @param metadataEntityInfoItemPO 数据元信息项
     * @param data                     数据
     * @param platCode                 平台编码
     * @param tokenId                  请求头token
     * @return DataRuleValidateField
     */
    private DataRuleValidateField convertToDataRuleValidateField(MetadataEntityInfoItemPO metadataEntityInfoItemPO,
                                                                 Map<String, Object> data, String platCode, String tokenId) {
        DataRuleValidateField dataRuleValidateField = new DataRuleValidateField();
        dataRuleValidateField.setFieldId(metadataEntityInfoItemPO.getInfoItemId());
        dataRuleValidateField.setFieldName(metadataEntityInfoItemPO.getDataItemName());
        dataRuleValidateField.setDataRule(metadataEntityInfoItemPO.getDataRule());
        dataRuleValidateField.setValue(data.get(metadataEntityInfoItemPO.getDataItemName()).toString());

        if (metadataEntityInfoItemPO.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient
                    .getMetadataEntityDataItemById(metadataEntityInfoItemPO.getDataItemId(), platCode, tokenId).getObj();
            dataRuleValidateField.setDataType(metadataEntityDataItemVO.getDataType());
            dataRuleValidateField.setDataLength(metadataEntityDataItemVO.getDataLength());
            dataRuleValidateField.setDataScale(metadataEntityDataItemVO.getDataScale());
        }

        //属性赋值
        BeanUtils.copyProperties(metadataEntityInfoItemPO, dataRuleValidateField);
        return dataRuleValidateField;
    }

    /**
     * 将FileInfoField转换为DataRuleValidateField
     *
     * @param fileInfoField 文件字段
     * @param data         数据
     * @param platCode     平台编码
     * @param tokenId      请求头token
     * @return DataRuleValidateField
     */
    private DataRuleValidateField convertToDataRuleValidateField(FileInfoFieldPO fileInfoField,
                                                                 Map<String, Object> data, String platCode, String tokenId) {
        DataRuleValidateField dataRuleValidateField = new DataRuleValidateField();
        dataRuleValidateField.setFieldId(fileInfoField.getFieldId());
        dataRuleValidateField.setFieldName(fileInfoField.getFieldName());
        dataRuleValidateField.setDataRule(fileInfoField.getDataRule());
        dataRuleValidateField.setValue(data.get(fileInfoField.getFieldName()).toString());

        if (fileInfoField.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient
                    .getMetadataEntityDataItemById(fileInfoField.getDataItemId(), platCode, tokenId).getObj();
            dataRuleValidateField.setDataType(metadataEntityDataItemVO.getDataType());
            dataRuleValidateField.setDataLength(metadataEntityDataItemVO.getDataLength());
            dataRuleValidateField.setDataScale(metadataEntityDataItemVO.getDataScale());
        }
        return dataRuleValidateField;
    }

    /**
     * 获取并过滤实体信息项列表
     *
     * @param platCode             平台编码
     * @param metadataEntity       元数据实体
     * @param dataResourceCategory 数据资源类别
     * @param tokenId              请求头token
     * @return 过滤后的实体信息项列表
     */
    private List<MetadataEntityInfoItemPO> getFilteredEntityInfoItems(String platCode, MetadataEntityPO metadataEntity,
                                                                      Integer dataResourceCategory, String tokenId) {
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList =
                MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(), dataResourceCategory, platCode, tokenId);
        return filterInfoItemList(metadataEntityInfoItemList);
    }

    /**
     * 主/子表数据规则校验
     *
     * @param metadataEntityInfoItemList 主/子表的数据元对象列表
     * @param dataList                   主/子表的数据列表
     * @param platCode                   平台编码
     * @param tokenId                    请求头token
     * @return 主/子表的数据规则检查结果
     */
    private ResultEntity checkTableDataRule(List<MetadataEntityInfoItemPO> metadataEntityInfoItemList,
                                            List<Map<String, Object>> dataList, String platCode, String tokenId, String entityTableName) {
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemList) {
            for (Map<String, Object> data : dataList) {
                for (String key : data.keySet()) {
                    if (key.equalsIgnoreCase(metadataEntityInfoItemPO.getDataItemName()) && (data.get(key) != null)) {
                        DataRuleValidateField dataRuleValidateField = convertToDataRuleValidateField(metadataEntityInfoItemPO, data, platCode, tokenId);
                        ResultEntity checkFileTableDataRule = checkFieldTableDataRule(dataRuleValidateField, platCode, tokenId, false, entityTableName, metadataEntityInfoItemPO.getInfoItemName());
                        if (checkFileTableDataRule.getCode() != 0) {
                            return checkFileTableDataRule;
                        }
                    }
                }
            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * 校验文件表数据规则和数据范围
     *
     * @param fileTableDTOList     附件表数据列表
     * @param platCode             平台编码
     * @param tokenId              请求头token
     * @param metadataEntity       元数据实体
     * @param dataResourceCategory 数据资源类别
     * @return 文件表数据规则和数据范围检查结果
     */
    private ResultEntity checkFileTableDataRuleAndDataRange(List<InsertFileTableDTO> fileTableDTOList, String platCode, String tokenId,
                                                            MetadataEntityPO metadataEntity, Integer dataResourceCategory) throws Exception {
        MetadataDirectoryPO metadataDirectory = MetadataManager.selectDirectoryByDirectoryId(metadataEntity.getDirectoryId(), platCode, dataResourceCategory, tokenId);
        if (!CollectionUtils.isEmpty(fileTableDTOList) && metadataDirectory.getFileTableId() != null) {
            FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(metadataDirectory.getFileTableId(), platCode, dataResourceCategory, tokenId);
            if (fileInfoTable != null && fileInfoTable.getDataSourceId() != null) {
                List<ResAndDataFileFieldDTO> fileInfoFields = FileInfoManager.selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId(), platCode, dataResourceCategory, tokenId);
                for (FileInfoFieldPO fileInfoField : fileInfoFields) {
                    for (InsertFileTableDTO insertFileTableDTO : fileTableDTOList) {
                        for (Object key : insertFileTableDTO.getInsertFileTableData().keySet()) {
                            if (key.toString().equalsIgnoreCase(fileInfoField.getFieldName()) && (insertFileTableDTO.getInsertFileTableData().get(key) != null)) {
                                DataRuleValidateField dataRuleValidateField = convertToDataRuleValidateField(fileInfoField, insertFileTableDTO.getInsertFileTableData(), platCode, tokenId);
                                ResultEntity checkFileTableDataRule = checkFieldTableDataRule(dataRuleValidateField, platCode, tokenId, true, fileInfoTable.getFileTableName(), fileInfoField.getFieldCnName());
                                if (checkFileTableDataRule.getCode() != 0) {
                                    return checkFileTableDataRule;
                                }
                            }
                        }
                    }
                }

                for (InsertFileTableDTO insertFileTableDTO : fileTableDTOList) {
                    ResultEntity checkFileFieldTableDataRange = CollectionToolHelper.batchCheckFileFieldTableDataRange(fileInfoFields, Collections.singletonList(insertFileTableDTO.getInsertFileTableData()), fileInfoTable.getFileTableName(), platCode, tokenId);
                    if (checkFileFieldTableDataRange.getCode() != 0) {
                        return checkFileFieldTableDataRange;
                    }
                }

            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * 系统日志更新对比记录
     *
     * @param oldData 原始数据
     * @param newData 修改数据
     * @param tableName 表名
     * @param pkData   主键字段数据
     * @param tokenId  请求头token
     * @param platCode 平台编码
     * @return 日志内容
     */
    private String sysUpdateBaseLog(Map<String, Object> oldData, Map<String, Object> newData, String tableName, Map pkData, String tokenId, String platCode) {
        StringBuilder logMsg = new StringBuilder();
        String tableMsg = String.format("数据编辑/数据填报---表名【%s】", tableName);
        Boolean isJoinTableMsg = false;
        for (String key : newData.keySet()) {
            if (!Objects.equals(oldData.get(key), newData.get(key))) {
                if (!isJoinTableMsg) {
                    logMsg.append(tableMsg);
                    isJoinTableMsg = true;
                }
                logMsg.append(String.format("主键字段值为【%s】的数据，字段【%s】的值，从【%s】,改为【%s】", JSON.toJSONString(pkData), key, oldData.get(key), newData.get(key)));
            }
        }
        if (logMsg.length() > 0) {
            //写入系统日志
            writeSysLog(tokenId, logMsg.toString(), platCode);
        }
        return logMsg.toString();
    }

    /**
     * 系统日志新增记录
     *
     * @param newData 新增数据
     * @param tableName 表名
     * @param tokenId  请求头token
     * @param platCode 平台编码
     * @return 日志内容
     */
    private String sysAddBaseLog(Map<String, Object> newData, String tableName,  String tokenId, String platCode) {
        StringBuilder logMsg = new StringBuilder();
        String tableMsg = String.format("数据编辑/数据填报---表名【%s】", tableName);
        logMsg.append(tableMsg);
        logMsg.append(String.format("新增数据：【%s】", JSON.toJSONString(newData)));
        if (logMsg.length() > 0) {
            //写入系统日志
            writeSysLog(tokenId, logMsg.toString(), platCode);
        }
        return logMsg.toString();
    }

    /**
     * 记录系统删除日志
     *
     * @param deleteData 删除数据
     * @param tableName 表名
     * @param pkData 主键数据
     * @param tokenId  请求头token
     * @param isFileTable  是否为附件表
     * @param platCode 平台编码
     * @return 日志内容
     */
    private String sysDeleteBaseLog(List<Map<String, Object>> deleteData, String tableName, Map pkData, String tokenId, Boolean isFileTable, String platCode) {
        StringBuilder logMsg = new StringBuilder();
        String tableMsg = String.format("数据编辑/数据填报---表名【%s】", tableName);
        logMsg.append(tableMsg);
        if (isFileTable) {
            logMsg.append(String.format("删除文件表数据：【%s】", JSON.toJSONString(deleteData)));
        } else {
            logMsg.append(String.format("删除主键字段值为【%s】数据：【%s】", JSON.toJSONString(pkData), JSON.toJSONString(deleteData)));
        }

        if (logMsg.length() > 0) {
            //写入系统日志
            writeSysLog(tokenId, logMsg.toString(), platCode);
        }
        return logMsg.toString();
    }

    /**
     * 逻辑删除数据（置删除标记），并且记录系统删除日志
     *
     * @param tableName    表名
     * @param data         待删除的数据列表
     * @param dSProvider   数据结构提供者
     * @param entityId     实体ID
     * @param tokenId      请求头token
     * @param platCode     平台编码
     * @param dataResourceCategory 数据资源类别
     */
    private void execQueryDeleteSql(String tableName, List<Map<String, Object>> data, DataStructProvider dSProvider, Long entityId, String tokenId, String platCode, Integer dataResourceCategory) {
        if (!CollectionUtils.isEmpty(data)) {
            StringBuilder updateChildSql = new StringBuilder();
            // 使用StringBuilder构建更新子表的SQL语句
            updateChildSql.append("UPDATE ").append(handleField(dSProvider.getDbType(), tableName)).append(" set ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=1 where ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).append(" in (");
            List<String> dbidDataList = data.stream()
                    .map(s -> s.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).toString())
                    .collect(Collectors.toList());
            dbidDataList = dbidDataList.stream()
                    .map(value -> "'" + String.valueOf(value).replace("'", "''") + "'")
                    .collect(Collectors.toList());
            // 使用逗号分隔的字符串连接DBID数据列表
            updateChildSql.append(String.join(", ", dbidDataList)).append(")");
            if (!CollectionUtils.isEmpty(dbidDataList)) {
                dSProvider.execQuery(updateChildSql.toString());
            }

            if (entityId != null) {
                List<String> primaryKeyList = getPkFieldListByEntityId(entityId, dataResourceCategory, tokenId, platCode);
                // 如果主键列表不为空
                if (!CollectionUtils.isEmpty(primaryKeyList)) {
                    // 系统基础日志记录
                    sysDeleteBaseLog(data, tableName, getPkData(data.get(0), primaryKeyList), tokenId, false, platCode);

                    //待删除文件表数据处理
                    handleFileData(data);

                    // 使用异步方式批量删除历史数据
                    CompletableFuture.runAsync(
                            () -> historyTableManager.batchDeleteData(dSProvider, tableName, data, platCode, tokenId, DCConst.TableType.DATATABLE, primaryKeyList));
                }
            }
        }
    }

    /**
     * 根据文件ID逻辑删除文件表数据
     *
     * @param fileTableName 文件表名
     * @param delFileIds 待删除的文件ID列表
     * @param dSProvider 数据结构提供者
     * @param fileEntityId 实体ID
     * @param tokenId 请求头token
     * @param platCode 平台编码
     * @param dataResourceCategory 数据资源类别
     */
    private void deleteFileByFileIds(String fileTableName, List<String> delFileIds, DataStructProvider dSProvider, Long fileEntityId, String tokenId, String platCode, Integer dataResourceCategory) {
        if (!CollectionUtils.isEmpty(delFileIds)) {
            StringBuilder updateChildSql = new StringBuilder();
            updateChildSql.append("UPDATE ").append(handleField(dSProvider.getDbType(), fileTableName)).append(" set ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=1 where ").append("LZDC_SYS_FILE_ID".toLowerCase()).append(" in (");
            // 单引号转义，避免SQL注入
            delFileIds = delFileIds.stream()
                    .map(value -> "'" + String.valueOf(value).replace("'", "''") + "'")
                    .collect(Collectors.toList());
            updateChildSql.append(String.join(", ", delFileIds)).append(")");
            // 文件ID列表不为空时，执行更新SQL语句
            if (!CollectionUtils.isEmpty(delFileIds)) {
                dSProvider.execQuery(updateChildSql.toString());
            }
        }
    }

    /**
     * 根据文件ID获取文件列表
     *
     * @param fileTableName 文件表名
     * @param dSProvider 数据结构提供者
     * @param fileIds 文件ID列表
     * @return 文件列表
     */
    private List<Map<String, Object>> getFileListByFileIds(String fileTableName, DataStructProvider dSProvider, List<String> fileIds) {
        StringBuilder selectsql = new StringBuilder();
        selectsql.append("select * from ").append(handleField(dSProvider.getDbType(), fileTableName)).append(" where ").append("LZDC_SYS_FILE_ID").append(" in (");
        // 单引号转义，避免SQL注入
        fileIds = fileIds.stream()
                .map(value -> "'" + String.valueOf(value).replace("'", "''") + "'")
                .collect(Collectors.toList());
        selectsql.append(String.join(", ", fileIds)).append(")");
        return dSProvider.execQuery(selectsql.toString());
    }


    /**
     * 获取子元数据实体VO列表
     *
     * @param platCode                主表平台编码
     * @param entityId                主表实体id
     * @param fieldRelationshipVOList 主子表关联关系列表
     * @param dataResourceCategory    数据资源类别
     * @return 子元数据实体VO列表
     */
    private List<ChildMetadataEntityVO> getChildMetadataEntityVOList(String platCode, Long entityId, List<FieldRelationshipVO> fieldRelationshipVOList, Integer dataResourceCategory, String tokenId) {
        List<ChildMetadataEntityVO> childMetadataEntityVOList = new ArrayList<ChildMetadataEntityVO>();
        //获取该实体的子表关联关系
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(entityId, dataResourceCategory, platCode);
        if (!CollectionUtils.isEmpty(metadataEntityRelationsList)) {
            List<FieldRelationshipVO> fieldRelationshipList = new ArrayList<FieldRelationshipVO>();
            for (MetaEntityRelationsVO metadataEntityRelations: metadataEntityRelationsList) {
                FieldRelationshipVO fieldRelationship = getFieldRelationshipList(metadataEntityRelations.getPkInfoItemId(), metadataEntityRelations.getFkInfoItemId(),
                        platCode, tokenId, dataResourceCategory);
                if (fieldRelationship != null) {
                    fieldRelationshipList.add(fieldRelationship);
                }
            }
            List<MetadataEntityPO> childMetadataEntityList = new ArrayList<MetadataEntityPO>();
            if (metadataEntityRelationsList != null) {
                for (MetaEntityRelationsVO metadataEntityRelations: metadataEntityRelationsList) {
                    //获取子主体
                    MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(metadataEntityRelations.getFkEntityId(), dataResourceCategory, platCode, tokenId);
                    childMetadataEntityList.add(metadataEntityPO);
                }
            }
            //去重
            childMetadataEntityList = childMetadataEntityList.stream().collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(MetadataEntityPO::getEntityId))), ArrayList::new
            ));
            childMetadataEntityVOList = evaluationChildMetadataEntityVO(childMetadataEntityList, fieldRelationshipVOList, platCode, dataResourceCategory, tokenId);
            return childMetadataEntityVOList;
        }

        return childMetadataEntityVOList;
    }

}
