package com.prirera.data.resource.service.collectiontool.impl;

import com.alibaba.fastjson.JSON;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.data.center.entity.dto.resource.file.GenerateThumbnailMsg;
import com.prirera.data.center.entity.dto.resstructured.AiAnalysisDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.vo.resource.resources.AiAnalysisConfigDTO;
import com.prirera.data.resource.entity.dto.collectiontool.ChildDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertChildTableDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertTableDataDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.po.collectiontool.TempFilePO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.vo.collectiontool.FieldRelationshipVO;
import com.prirera.data.resource.entity.vo.collectiontool.FtpVO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IDataBrowse;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.data.resource.service.resstructured.IResStructuredService;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.resfile.ResFileDocument;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection, IManage {
    /**
     * Resolved once when the class loads from catalina.home; if that property is unset the path
     * begins with "null".
     */
    private static final String FILE_PATH = System.getProperty("catalina.home") + "/webapps/file/resource";
    @Autowired
    private HistoryTableManager historyTableManager;

    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;

    @Autowired
    IResStructuredService resStructuredService;

    /**
     * 按字段类型转换表数据中的值
     */
    private void processFiledType(List<ResAndDataFileFieldDTO> fileInfoFieldList, Map<String, Object> tableData) {
        if (tableData != null && !tableData.isEmpty()) {
            for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldList) {
                // Putting a value under a key that already exists is not a structural change, so
                // the entry set can be iterated while values are replaced.
                for (Map.Entry<String, Object> entry : tableData.entrySet()) {
                    if (entry.getKey().equals(fileInfoFieldPO.getFieldName()) && entry.getValue() != null) {
                        if ("Int".equals(fileInfoFieldPO.getFieldType())) {
                            tableData.put(entry.getKey(), Integer.valueOf(entry.getValue().toString()));
                            continue;
                        }
                        if (!"Long".equals(fileInfoFieldPO.getFieldType())
                                && !"Numeric".equals(fileInfoFieldPO.getFieldType())) {
                            if ("DateTime".equals(fileInfoFieldPO.getFieldType())) {
                                try {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = sdf.parse(entry.getValue().toString());
                                    tableData.put(entry.getKey(), date);
                                } catch (Exception e) {
                                    LogHelper.error("\u8f6c\u6362\u7c7b\u578b\u5931\u8d25");
                                }
                            }
                            continue;
                        }
                        // Long and Numeric both become Long, so "42" becomes 42L. A value that
                        // does not parse as a whole number throws NumberFormatException, which is
                        // not caught here.
                        tableData.put(entry.getKey(), Long.valueOf(entry.getValue().toString()));
                    }
                }
            }
        }
    }

    /**
     * 保存文件表数据，无当前数据时新增，否则按文件ID更新
     */
    private boolean saveFileTableDate(Map tableData, DataStructProvider dataStructProvider, String userName,
            FileInfoTablePO fileInfoTable, String tokenId, String platCode, TempFilePO tempFile,
            Map<String, Object> filedPrimaryKeyData, Long userId, Map idMap, Map curDetailData, Integer isRes,
            Long entityId, ResAndDataDirectoryDTO resAndDataDirectoryDTO, Long formTemplateId, String sourceType,
            Long fileId, UserInfoDTO userInfo) {
        // For intelligent creation the file is fetched by fileId and pushed to FTP, replacing any
        // tempFile passed in; fileId must then be non-null.
        if (DCConst.SourceType.INTELLIGENT_CREATION.equals(sourceType)) {
            FtpVO ftpPathVO = getFtpPath(null, fileInfoTable.getFileTableId(), platCode,
                    DCConst.DataResourceCategory.RES, tokenId);
            tempFile = downloadFileAndUploadToFtp(fileId.toString(), tokenId, ftpPathVO.getFtpPathSave(), FILE_PATH,
                    userInfo);
        }
        // A null or empty map is replaced by a fresh one, so in that case the caller's map never
        // sees the system fields written below.
        if (tableData == null || tableData != null && tableData.isEmpty()) {
            tableData = new HashMap<>();
        }
        Date now = new Date(System.currentTimeMillis());
        // A null curDetailData means a new row: the id, start time, DBID, creation year and
        // creator are set only here and never overwritten on update.
        if (curDetailData == null) {
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID), WorkerId.getNextId(Long.class));
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME), now);
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID),
                    idMap.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)));
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATE_YEAR),
                    String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_ID), userId);
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_NAME), userName);
        }
        tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME), now);
        if (tempFile != null) {
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME), tempFile.getFileName());
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.NAME), tempFile.getOriginalFileName());
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.STORAGE_NAME), tempFile.getFileName());
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.EXT), tempFile.getFileExt());
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SIZE), tempFile.getFileSize());
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH), tempFile.getFtpPath());
            // Relative path is the text after the last "/", so "/res/2/a.pdf" gives "a.pdf"; a
            // path with no "/" has lastIndexOf -1 and is kept whole.
            if (tempFile.getFtpPath() != null) {
                // 相对路径取FTP路径最后一个"/"之后的部分
                tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.RELATIVE_PATH),
                        tempFile.getFtpPath()
                        .substring(tempFile.getFtpPath().lastIndexOf("/") + 1, tempFile.getFtpPath().length()));
            }
        }
        try {
            ResultEntity saveResult = null;
            if (curDetailData == null) {
                saveResult = dataStructProvider.executeInsertSql(fileInfoTable.getFileTableName(), tableData);
                // On insert the thumbnail and record messages are sent before saveResult is
                // checked, so they go out even when the insert reports a non-zero code.
                newUploadFileSendMsg(fileInfoTable.getFileTableId(), isRes,
                        Long.valueOf(tableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)).toString()),
                        tokenId);
                // The record message marks the data as form-based only when a form template id was
                // given.
                insertDataSendRecordMsg(formTemplateId != null ? DCConst.TRUE : DCConst.FALSE, true,
                        fileInfoTable.getFileTableId(), platCode, isRes);
            } else {
                // Updates are keyed only on lzdc_sys_file_id taken from curDetailData. The key is
                // written into the caller's filedPrimaryKeyData map.
                List<String> primaryKeyList = new ArrayList<>();
                // The key is "lzdc_sys_file_id", so curDetailData must use lowercase column names
                // for the lookup to find a value.
                primaryKeyList.add("LZDC_SYS_FILE_ID".toLowerCase());
                filedPrimaryKeyData.put("LZDC_SYS_FILE_ID".toLowerCase(),
                        curDetailData.get("LZDC_SYS_FILE_ID".toLowerCase()));
                String whereSql = getWhereSql(primaryKeyList, filedPrimaryKeyData, false,
                        dataStructProvider.currentDataSource.getType());
                saveResult = dataStructProvider.executeUpdateSql(fileInfoTable.getFileTableName(), tableData, whereSql);
            }
            Map finalTableData = tableData;
            // The history backup runs asynchronously and is started whatever the save result, and
            // before it is checked. finalTableData exists because tableData is reassigned above
            // and a lambda needs an effectively final variable.
            CompletableFuture.runAsync(() -> historyTableManager.batchBackup(dataStructProvider,
                    fileInfoTable.getFileTableName(), Collections.singletonList(finalTableData), platCode, tokenId,
                    DCConst.TableType.FILETABLE, getFileTablePKFieldList(fileInfoTable, platCode),
                    fileInfoTable.getFileTableId(), true, isRes));
            sysAddBaseLog(tableData, fileInfoTable.getFileTableName(), tokenId, platCode);
            if (saveResult.getCode().intValue() != 0) {
                return false;
            }
            // The Mongo document and AI analysis are written only for resource data and only after
            // the row saved with code 0.
            if (DCConst.DataResourceCategory.RES.equals(isRes)) {
                insertResFileMongo(platCode, tokenId, tableData, resAndDataDirectoryDTO, entityId);
            }
            return true;
        } catch (Exception e) {
            LogHelper.error(ExceptionUtil.getStackTraceMsg(e));
            return false;
        }
    }

    /**
     * 新上传文件后发送生成缩略图消息
     */
    private void newUploadFileSendMsg(Long fileTableId, Integer dataResourceCategory, Long fileId, String tokenId) {
        // A failure to build or publish the message is logged and swallowed, so it never fails the
        // file save.
        try {
            GenerateThumbnailMsg msg = GenerateThumbnailMsg.class.newInstance();
            GenerateThumbnailMsg.GenerateThumbnailEntity generateThumbnailEntity = GenerateThumbnailMsg.GenerateThumbnailEntity.class
                    .newInstance();
            generateThumbnailEntity.setFileTableId(fileTableId);
            generateThumbnailEntity.setDataResourceCategory(dataResourceCategory);
            // Each message carries one entity with a single file id.
            generateThumbnailEntity.setFileIdList(Collections.singletonList(fileId));
            msg.setGenerateThumbnailEntityList(Collections.singletonList(generateThumbnailEntity));
            RabbitMQUtil.publish("DC.Resource.generateThumbnail", msg);
        } catch (Exception e) {
            LogHelper.error("\u65b0\u4e0a\u4f20\u6587\u4ef6\u65f6 \u53d1\u9001\u6d88\u606f\u5904\u7406\u62a5\u9519",
                    ExceptionUtil.getStackTraceMsg(e));
        }
    }

    /**
     * 将资源文件信息写入Mongo并触发AI分析
     */
    private void insertResFileMongo(String platCode, String tokenId, Map fileTableData,
            ResAndDataDirectoryDTO resAndDataDirectoryDTO, Long entityId) {
        ResFileDocument resFileDocument = new ResFileDocument();
        resFileDocument.setDirectoryId(resAndDataDirectoryDTO.getDirectoryId());
        resFileDocument.setEntityId(entityId);
        resFileDocument.setFileTableId(resAndDataDirectoryDTO.getFileTableId());
        resFileDocument.setResourcePath(resAndDataDirectoryDTO.getDirectoryPath());
        resFileDocument.setPlatCode(platCode);
        resFileDocument.setSpecialDatabaseId(resAndDataDirectoryDTO.getSpecialDatabaseId());
        // Every field read through toString must be present in the map; a missing one throws
        // NullPointerException, which saveFileTableDate catches and turns into false after the row
        // is already saved.
        resFileDocument.setSysDbid(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID))
                .toString());
        resFileDocument.setSysFileFullName(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME))
                .toString());
        resFileDocument.setSysFileExt(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.EXT))
                .toString());
        resFileDocument.setSysFileRelativePath(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.RELATIVE_PATH))
                .toString());
        resFileDocument.setSysFileCreateYear(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATE_YEAR))
                .toString());
        resFileDocument.setSysFileCreaterName(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_NAME))
                .toString());
        resFileDocument.setSysStartTime((Date) fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME)));
        resFileDocument.setSysFileCreaterId(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_ID))
                .toString());
        Object value = fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SIZE));
        // Size may arrive as Integer or Long and is widened to long; any other type leaves the
        // size unset.
        if (value instanceof Integer) {
            resFileDocument.setSysFileSize(((Integer) value).longValue());
        } else if (value instanceof Long) {
            resFileDocument.setSysFileSize((Long) value);
        }
        resFileDocument.setSysFileStorageName(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.STORAGE_NAME))
                .toString());
        resFileDocument.setSysFileName(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.NAME))
                .toString());
        resFileDocument.setSysFileId(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID))
                .toString());
        resFileDocument.setSysFilePath(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH))
                .toString());
        ((IDataBrowse) ServiceUtil.getDataBrowseManager(platCode, IDataBrowse.class))
                .insertResFileMongo(resFileDocument, platCode, tokenId);
        aiAnalysis(resFileDocument,
                MetadataManager.selectEntityByEntityId(entityId, DCConst.DataResourceCategory.RES, platCode, tokenId),
                platCode, tokenId);
    }

    /**
     * 按实体的AI分析配置对文件发起分析
     */
    private void aiAnalysis(ResFileDocument resFileDocument, ResAndDataEntityDTO entity, String platCode,
            String tokenId) {
        // Nothing happens when the entity is missing or has no AI analysis configuration.
        if (entity != null && !StringUtils.isEmpty(entity.getEntityAiAnalysis())) {
            try {
                AiAnalysisConfigDTO config = JSON.parseObject(entity.getEntityAiAnalysis(),
                        AiAnalysisConfigDTO.class);
                AiAnalysisDTO param = new AiAnalysisDTO();
                // The file id must be numeric; ids produced by WorkerId satisfy this.
                param.setFileId(Long.valueOf(resFileDocument.getSysFileId()));
                param.setFileTableId(resFileDocument.getFileTableId());
                param.setEntityId(entity.getEntityId());
                param.setEntityName(entity.getEntityName());
                param.setDataSysDbid(resFileDocument.getSysDbid());
                param.setSpecialDatabaseId(resFileDocument.getSpecialDatabaseId());
                param.setDataResourceCategory(DCConst.DataResourceCategory.RES);
                param.setCollectMode(resFileDocument.getCollectMode());
                param.setPlatCode(platCode);
                param.setTokenId(tokenId);
                if (Boolean.TRUE.equals(config.getIsOpen()) && !CollectionUtils.isEmpty(config.getAiAnalysisValue())) {
                    List<String> modelCodes = config.getAiAnalysisValue().stream()
                            .map(AiAnalysisConfigDTO.AiAnalysisModel::getModelCode).collect(Collectors.toList());
                    // Analysis starts only when chapter splitting or outline extraction is among
                    // the models, and then every configured model code is passed on.
                    if (modelCodes.contains(DCConst.AIAnalysisModel.CHAPTER_SPLITTING)
                            || modelCodes.contains(DCConst.AIAnalysisModel.EXTRACT_OUTLINE)) {
                        param.setAiAnalysisModel(modelCodes);
                        resStructuredService.aiAnalysisAsynch(param, platCode, tokenId);
                    }
                }
                // The file plan is saved whenever the configuration parses, even if analysis is
                // switched off.
                resStructuredService.saveFilePlanAsynch(param, platCode, tokenId);
            } catch (Exception e) {
                LogHelper.error("AI\u667a\u80fd\u5206\u6790\u5f02\u5e38", ExceptionUtil.getStackTraceMsg(e));
            }
        }
    }

    /**
     * 根据主子表字段关系，将主表关联字段的值写入子表数据
     */
    private void addValueChildTableField(InsertTableDataDTO masterTable, List<InsertChildTableDataDTO> childTableList,
            List<String> childReferenceFieldList, String platCode, Integer dataResourceCategory, String tokenId) {
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(masterTable.getEntityId(),
                dataResourceCategory, platCode);
        //获取字段关系
        List<FieldRelationshipVO> fieldRelationshipList = new ArrayList<>();
        for (MetaEntityRelationsVO metadataEntityRelations : metadataEntityRelationsList) {
            FieldRelationshipVO fieldRelationship = getFieldRelationshipList(metadataEntityRelations.getPkInfoItemId(),
                    metadataEntityRelations.getFkInfoItemId(), platCode, tokenId, dataResourceCategory);
            if (fieldRelationship != null) {
                fieldRelationshipList.add(fieldRelationship);
            }
        }
        for (FieldRelationshipVO fieldRelationshipVO : fieldRelationshipList) {
            for (InsertChildTableDataDTO childTable : childTableList) {
                if (childTable.getEntityId().equals(fieldRelationshipVO.getChildEntityId())) {
                    if (childTable.getChildReferenceFieldList() != null) {
                        // Child field names are appended; calling this twice on the same child
                        // tables adds the same names again.
                        childTable.getChildReferenceFieldList().add(fieldRelationshipVO.getChildFieldName());
                        continue;
                    }
                    childTable.setChildReferenceFieldList(new ArrayList<>());
                    childTable.getChildReferenceFieldList().add(fieldRelationshipVO.getChildFieldName());
                }
            }
        }
        for (InsertChildTableDataDTO childTable : childTableList) {
            for (FieldRelationshipVO fieldRelationship : fieldRelationshipList) {
                if (fieldRelationship.getChildEntityId().equals(childTable.getEntityId())) {
                    Object filedValue = null;
                    // If several master rows hold the master field, the last row wins: rows with 5
                    // then 7 give 7 to every child row.
                    for (Map map : masterTable.getTableDataList()) {
                        for (Object key : map.keySet()) {
                            if (key.equals(fieldRelationship.getMasterFieldName())) {
                                filedValue = map.get(key);
                            }
                        }
                    }
                    // The child table's data list must not be null. Rows with no data, or a master
                    // value that is null or absent, are left unchanged.
                    if (!childTable.getTableDataList().isEmpty()) {
                        for (ChildDataDTO childDataDTO : childTable.getTableDataList()) {
                            if (childDataDTO.getTableData() != null && filedValue != null) {
                                childDataDTO.getTableData().put(fieldRelationship.getChildFieldName(), filedValue);
                            }
                        }
                    }
                }
            }
        }
    }

}
