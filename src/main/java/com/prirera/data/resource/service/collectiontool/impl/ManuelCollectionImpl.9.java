package com.prirera.data.resource.service.collectiontool.impl;

import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.service.file.FileOperationClient;
import com.prirera.core.service.file.IFileChunkUploadService;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.entity.dto.collectiontool.InsertFileTableDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.po.collectiontool.TempFilePO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IDataBrowse;
import com.prirera.data.resource.service.resstructured.IResStructuredService;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.AsyncExecuteUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

/**
 * Spring service, rebuilt on configuration refresh because of RefreshScope.
 */
@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection, IManage {

    @Autowired
    private HistoryTableManager historyTableManager;
    @Autowired
    BaseDaoImpl baseDao;
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    IFileChunkUploadService chunkUploadService;
    @Autowired
    IResStructuredService resStructuredService;

    private void deleteFileTableData(String tokenId, String platCode, Long fileTableId, List<String> deleteFileIdList,
                                     Integer dataResourceCategory, Long specialDatabaseId) {
        // A null table id or an empty id list means there is nothing to delete.
        if (fileTableId == null || CollectionUtils.isEmpty(deleteFileIdList)) {
            return;
        }
        FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(fileTableId, platCode, dataResourceCategory, tokenId);
        DataStructProvider dataStructProvider = this.getDataStructProvider(tokenId, fileInfoTable.getDataSourceId(), platCode);
        StringBuilder updateSql = new StringBuilder();
        StringBuilder whereSql = new StringBuilder();
        whereSql.append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=0").append(" and ")
                .append(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)).append(" in ").append(toIdInList(deleteFileIdList));
        // 生成更新SQL
        String fileTableName = this.handleField(dataStructProvider.getDbType(), fileInfoTable.getFileTableName());
        updateSql.append("UPDATE ").append(fileTableName).append(" set ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=1").
                append(" where 1=1 and ").append(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)).append(" in ").
                append(toIdInList(deleteFileIdList));
        // This select must run before the update below, because its filter keeps only rows with
        // the delete flag at 0. Once those rows are flagged they would no longer be found, and the
        // file and history cleanup would get nothing.
        List<Map<String, Object>> fileDataList = dataStructProvider.selectData(fileInfoTable.getFileTableName(), whereSql.toString());
        dataStructProvider.execQuery(updateSql.toString());
        // Flags the fetched copies as deleted so the history and log calls below see the same
        // state the update just wrote.
        handleFileData(fileDataList);
        if (!CollectionUtils.isEmpty(fileDataList)) {
            // One client serves every row and is closed after the loop. An exception on any row
            // ends the loop, so the remaining files are not removed. It is only logged, and the
            // delete log below still runs.
            try (
                    FileOperationClient client = chunkUploadService.getDCFileOperationClient();
            ) {
                for (Map fileTableData : fileDataList) {
                    client.deleteFile(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH).toLowerCase()).toString(), fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME).toLowerCase()).toString());
                    // History cleanup is started per row on the common pool and not awaited. Its
                    // failures never reach this method.
                    CompletableFuture.runAsync(() -> historyTableManager.batchDeleteData(dataStructProvider, fileInfoTable.getFileTableName(),
                            Collections.singletonList(fileTableData), platCode, tokenId, DCConst.TableType.FILETABLE, getFileTablePKFieldList(fileInfoTable, platCode)));
                }
            } catch (Exception e) {
                LogHelper.error("文件删除发生异常", ExceptionUtil.getStackTraceMsg(e));
            }
            sysDeleteBaseLog(fileDataList, fileInfoTable.getFileTableName(), null, tokenId, true, platCode);
        }
        // For the RES category, browse data is removed by the requested ids even when no matching
        // rows were found above.
        if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
            IDataBrowse dataBrowse = ServiceUtil.getDataBrowseManager(platCode, IDataBrowse.class);
            dataBrowse.deleteBySysFileId(deleteFileIdList, specialDatabaseId, platCode, tokenId);
        }
    }

    /**
     * Each id is parsed as a Long and written back as text, so only plain numbers reach the SQL.
     * For example, [" 7", "12"] becomes "(7, 12)". A non-numeric id throws NumberFormatException.
     * An empty list gives "()", which is why callers return early on empty input.
     */
    private static String toIdInList(List<?> idList) {
        return idList.stream()
                .map(id -> String.valueOf(Long.parseLong(String.valueOf(id).trim())))
                .collect(Collectors.joining(", ", "(", ")"));
    }

    private void handleFileData(List<Map<String, Object>> fileDataList) {
        for (Map<String, Object> map : fileDataList) {
            map.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), 1);
        }
    }

    /**
     * Returns null rather than an empty list when no ids are given. Rows are matched on the file
     * dbid field and must not be flagged deleted.
     */
    private List<Map<String, Object>> getTableDataByIdList(String tableName, List<String> deleteIdList, String tokenId, Long datasourceId, String platCode) {
        if (CollectionUtils.isEmpty(deleteIdList)) {
            return null;
        }
        DataStructProvider dataStructProvider = this.getDataStructProvider(tokenId, datasourceId, platCode);
        StringBuilder whereSql = new StringBuilder();
        whereSql.append(" and ").
                append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=0 and ").
                append(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID)).
                append(" in ").append(toIdInList(deleteIdList));
        List<Map<String, Object>> dataList = dataStructProvider.selectData(tableName, whereSql.toString());
        return dataList;
    }

    private ResultEntity conductFileTable(List<ResAndDataFileFieldDTO> fileInfoFieldList, List<String> primaryKeyList,
                                          FileInfoTablePO fileInfoTable, List<InsertFileTableDTO> fileTableDTOList, Integer mode,
                                          String userName, String tokenId, Map<String, Object> filedPrimaryKeyData, Long userId,
                                          Map idMap, Map<Object, List<Map<String, Object>>> lzdcSysDbidAndDataMap, String platCode,
                                          Integer dataResourceCategory, ResAndDataDirectoryDTO resAndDataDirectoryDTO, Long entityId,
                                          Long formTemplateId, String sourceType, UserInfoDTO userInfo, List<String> delFileIds) {
        try {
            DataSourceVO dataSourceVO = null;
            if (fileInfoTable.getDataSourceId() != null) {
                dataSourceVO = (DataSourceVO) (this.dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTable.getDataSourceId(), platCode, tokenId).getObj());
            }
            // When the file table has no data source id, dataSourceVO stays null and Spring's
            // copyProperties throws. The catch below then reports it as a failed save.
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
            ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
            // A non-zero code means no provider could be built. That result is returned as it is.
            if (!getDataBaseProviderRet.getCode().equals(0)) {
                return getDataBaseProviderRet;
            }
            DataStructProvider dataStructProvider = (DataStructProvider) getDataBaseProviderRet.getObj();
            // Requested deletions run before any insert. They happen only if at least one of the
            // ids still exists in the file table.
            if (!CollectionUtils.isEmpty(delFileIds)) {
                List<Map<String, Object>> delFileTableDataData = this.getFileListByFileIds(fileInfoTable.getFileTableName(), dataStructProvider, delFileIds);
                if (!CollectionUtils.isEmpty(delFileTableDataData)) {
                    //删除文件表数据
                    this.deleteFileByFileIds(fileInfoTable.getFileTableName(), delFileIds, dataStructProvider, entityId, tokenId, platCode, dataResourceCategory);
                    if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                        IDataBrowse dataBrowse = ServiceUtil.getDataBrowseManager(platCode, IDataBrowse.class);
                        dataBrowse.deleteBySysFileId(delFileIds, resAndDataDirectoryDTO.getSpecialDatabaseId(), platCode, tokenId);
                        // 删除文件结构化数据
                        this.delFileResStructuredData(delFileTableDataData, fileInfoTable, platCode, tokenId);
                    }
                    //删除文件
                    if (!CollectionUtils.isEmpty(delFileTableDataData)) {
                        // Stored files are removed on another thread after the table rows are
                        // gone. Any failure there is only logged.
                        AsyncExecuteUtil.submit(() -> delFtpFiles(sourceType, dataStructProvider, delFileTableDataData));
                    }
                }
            }
            // Stops at the first failed insert. Rows saved before it are not undone here.
            for (InsertFileTableDTO insertFileTableDTO : fileTableDTOList) {
                boolean result = insertFileTableAndSaveFile(fileInfoFieldList, primaryKeyList, insertFileTableDTO,
                        userName, fileInfoTable, dataStructProvider, tokenId, filedPrimaryKeyData, userId, idMap,
                        lzdcSysDbidAndDataMap, platCode, dataResourceCategory, resAndDataDirectoryDTO, entityId, formTemplateId,
                        sourceType, userInfo);
                if (!result) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INSERT_DATA_FILE_TABLE_FAILED.getCode(), "文件信息表【" + fileInfoTable.getFileTableName() + "】保存失败");
                }
            }
        } catch (Exception e) {
            LogHelper.error(ExceptionUtil.getStackTraceMsg(e));
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SAVE_THE_DATA_FILLING_FILE_TABLE_FAILED.getCode(), String.format("数据填报文件表%s保存失败", fileInfoTable.getFileTableName()));
        }
        return ResultEntity.successMessage(null);
    }

    private void delFtpFiles(String sourceType, DataStructProvider dataStructProvider, List<Map<String, Object>> delFileTableDataData) {
        try {
            try (
                    FileOperationClient client = chunkUploadService.getDCFileOperationClient();
            ) {
                for (Map oldDataMap : delFileTableDataData) {
                    // For a kingbase source the row keys are read in lower case. Other types use
                    // the field names exactly as SysFieldHelper returns them.
                    if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("kingbase")) {//人大金仓
                        client.deleteFile(oldDataMap.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH).toLowerCase()).toString(),
                                oldDataMap.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME).toLowerCase()).toString());
                        // For intelligent creation, the temp file record matching the deleted
                        // file's full name is updated through the default code's DAO.
                        if (DCConst.SourceType.INTELLIGENT_CREATION.equals(sourceType)) {
                            ICollectionToolDao collectionToolDao = ServiceUtil.getCollectionToolDao(this.getDefaultCode(), ICollectionToolDao.class);
                            collectionToolDao.updateTempFileState(oldDataMap.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME).toLowerCase()).toString());
                        }
                    } else {
                        client.deleteFile(oldDataMap.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH)).toString(),
                                oldDataMap.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME)).toString());
                        if (DCConst.SourceType.INTELLIGENT_CREATION.equals(sourceType)) {
                            ICollectionToolDao collectionToolDao = ServiceUtil.getCollectionToolDao(this.getDefaultCode(), ICollectionToolDao.class);
                            collectionToolDao.updateTempFileState(oldDataMap.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME)).toString());
                        }
                    }
                }
            } catch (Exception e) {
                LogHelper.error("文件删除发生异常", ExceptionUtil.getStackTraceMsg(e));
            }
        } catch (Exception e) {
            LogHelper.error("文件删除发生异常", ExceptionUtil.getStackTraceMsg(e));
        }
    }

    private void delFileResStructuredData(List<Map<String, Object>> delFileTableDataData, FileInfoTablePO fileInfoTable, String platCode, String tokenId) {
        // Reads the lower-case file id key directly. A row without it throws NullPointerException,
        // and a non-numeric value fails in Long.valueOf below.
        List<String> fileIdList = delFileTableDataData.stream().map(s -> (s.get("lzdc_sys_file_id").toString())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(fileIdList)) {
            FileOperationClient dcFileOperationClient = chunkUploadService.getDCFileOperationClient();
            for (String fileId : fileIdList) {
                resStructuredService.delFileResStructuredData(dcFileOperationClient, Long.valueOf(fileId), fileInfoTable.getFileTableId(), platCode, tokenId);
            }
        }
    }

    /**
     * Selects the file table rows whose dbid equals the given value.
     */
    private List<Map<String, Object>> getFileTableDataByDbid(DataStructProvider dataStructProvider, Object lzdc_sys_dbid, String fileTableName) {
        Map<String, Object> tableData = new HashMap<>();
        tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID), lzdc_sys_dbid);
        return dataStructProvider.selectData(fileTableName, getWhereSql(tableData, true, dataStructProvider.currentDataSource.getType()));
    }

    private boolean insertFileTableAndSaveFile(List<ResAndDataFileFieldDTO> fileInfoFieldList, List<String> primaryKeyList,
                                               InsertFileTableDTO insertFileTableDTO, String userName, FileInfoTablePO fileInfoTable,
                                               DataStructProvider dataStructProvider, String tokenId, Map<String, Object> filedPrimaryKeyData,
                                               Long userId, Map idMap, Map<Object, List<Map<String, Object>>> lzdcSysDbidAndDataMap,
                                               String platCode, Integer dataResourceCategory, ResAndDataDirectoryDTO resAndDataDirectoryDTO,
                                               Long entityId, Long formTemplateId, String sourceType, UserInfoDTO userInfo) {
        boolean result = true;
        //通过fileId查询之前的关联数据
        Map<String, Object> curDetailData = null;
        // The existing row is looked up only when both file id and dbid are present. Reassigning
        // primaryKeyList stays local, but filedPrimaryKeyData is the caller's map and keeps the
        // file id entry afterwards.
        if (insertFileTableDTO.getLzdc_sys_file_id() != null && insertFileTableDTO.getLzdc_sys_dbid() != null) {
            primaryKeyList = new ArrayList<>();
            primaryKeyList.add("LZDC_SYS_FILE_ID".toLowerCase());
            filedPrimaryKeyData.put("LZDC_SYS_FILE_ID".toLowerCase(), insertFileTableDTO.getLzdc_sys_file_id());
            String whereSql = getWhereSql(primaryKeyList, filedPrimaryKeyData, true, dataStructProvider.currentDataSource.getType());
            List<Map<String, Object>> files = dataStructProvider.selectData(fileInfoTable.getFileTableName(), whereSql);
            // If several rows match, only the first is taken as the existing detail.
            if (!CollectionUtils.isEmpty(files)) {
                curDetailData = files.get(0);
            }
        }
        result = insertBaseFileTableAndSaveFile(fileInfoFieldList, insertFileTableDTO, userName, fileInfoTable,
                dataStructProvider, tokenId,
                filedPrimaryKeyData, userId, idMap, curDetailData, platCode, dataResourceCategory, entityId, resAndDataDirectoryDTO, formTemplateId, sourceType, userInfo);
        return result;
    }

    /**
     * Outside RES the old rows are queried every time. For RES they are cached per dbid, keyed by
     * the dbid's string form, so later rows sharing a dbid reuse one query. A null query result is
     * cached as well and is not queried again.
     */
    private List<Map<String, Object>> getOldFileTableData(Integer dataResourceCategory, List<String> primaryKeyList, Map<String,
            Object> filedPrimaryKeyData, String fileTableName, DataStructProvider dataStructProvider, Map idMap,
                                                          Map<Object, List<Map<String, Object>>> lzdcSysDbidAndDataMap) {
        if (!DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
            String whereSql = getWhereSql(primaryKeyList, filedPrimaryKeyData, true, dataStructProvider.currentDataSource.getType());
            return dataStructProvider.selectData(fileTableName, whereSql);
        }
        if (lzdcSysDbidAndDataMap.containsKey(idMap.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).toString())) {
            return lzdcSysDbidAndDataMap.get(idMap.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).toString());
        } else {
            lzdcSysDbidAndDataMap.put(idMap.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).toString(),
                    this.getFileTableDataByDbid(dataStructProvider, idMap.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)), fileTableName));
            return lzdcSysDbidAndDataMap.get(idMap.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).toString());

        }

    }

    private Map checkFileDataIsCanDelete(List<Map<String, Object>> detailData, Object lzdc_sys_file_id) {
        if (!CollectionUtils.isEmpty(detailData)) {
            for (Map<String, Object> data : detailData) {
                // Ids are compared as text, so a Long 5 matches "5". Returns null when the list is
                // empty or nothing matches. A null file id throws once the list is non-empty.
                if (data.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)).toString().equals(lzdc_sys_file_id.toString())) {
                    return data;
                }
            }
        }
        return null;
    }

    private boolean insertBaseFileTableAndSaveFile(List<ResAndDataFileFieldDTO> fileInfoFieldList,
                                                   InsertFileTableDTO insertFileTableDTO, String userName,
                                                   FileInfoTablePO fileInfoTable, DataStructProvider dataStructProvider,
                                                   String tokenId, Map<String, Object> filedPrimaryKeyData, Long userId, Map idMap,
                                                   Map curDetailData, String platCode, Integer dataResourceCategory, Long entityId,
                                                   ResAndDataDirectoryDTO resAndDataDirectoryDTO, Long formTemplateId, String sourceType,
                                                   UserInfoDTO userInfo) {
        // Converts field types in both the row data and the shared key map before saving. The key
        // map is changed in place and reused across rows.
        processFiledType(fileInfoFieldList, insertFileTableDTO.getInsertFileTableData());
        processFiledType(fileInfoFieldList, filedPrimaryKeyData);
        // For intelligent creation, true is always returned, whatever the save reports.
        if (DCConst.SourceType.INTELLIGENT_CREATION.equals(sourceType)) {
            this.saveFileTableDate(insertFileTableDTO.getInsertFileTableData(), dataStructProvider, userName, fileInfoTable, tokenId,
                    platCode, null, filedPrimaryKeyData, userId, idMap, null, dataResourceCategory, entityId, resAndDataDirectoryDTO,
                    formTemplateId, sourceType, insertFileTableDTO.getFileId(), userInfo);
            return true;
        }
        // A new upload has a temp file id and no existing row. The temp record is updated only
        // after the save succeeds, and a failed save returns false first.
        if (insertFileTableDTO.getFileId() != null && curDetailData == null) {
            TempFilePO tempFile = baseDao.load(insertFileTableDTO.getFileId(), TempFilePO.class);
            boolean result = this.saveFileTableDate(insertFileTableDTO.getInsertFileTableData(), dataStructProvider, userName,
                    fileInfoTable, tokenId, platCode, tempFile,
                    filedPrimaryKeyData, userId, idMap, null, dataResourceCategory, entityId, resAndDataDirectoryDTO, formTemplateId, null, null, null);
            if (!result) {
                return false;
            }
            tempFile.setIsTempFile(DCConst.TRUE);
            baseDao.updateSelective(tempFile);
        } else {
            // Updates an existing row. The save result is not checked, so this branch always
            // reports success.
            this.saveFileTableDate(insertFileTableDTO.getInsertFileTableData(), dataStructProvider, userName, fileInfoTable,
                    tokenId, platCode, null, filedPrimaryKeyData, userId, idMap, curDetailData, dataResourceCategory, entityId,
                    resAndDataDirectoryDTO, formTemplateId, null, null, null);
        }
        return true;
    }
}
