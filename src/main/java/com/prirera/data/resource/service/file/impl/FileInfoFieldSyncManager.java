/*
 * Imports the columns of a database table as fields of a file table, creating or updating one
 * field and one metadata data item per column, and undoes those writes when columns fail.
 * importFileInfoField resolves the file table, data source and structure provider, checks that the
 * file table exists, and hands the per-column work to importFileInfoFields. That loop records
 * every inserted or updated object in lists returned through a string-keyed map, and the caller
 * rolls them back. Lookups such as data sources, providers, column lists, metadata types and a
 * pool of pre-fetched ids are cached on the ImportFieldLocalParamDTO of the parameter. Calls that
 * reuse one parameter object therefore share that cache.
 */
package com.prirera.data.resource.service.file.impl;

import com.alibaba.fastjson.JSON;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.ErrorLogDTO;
import com.prirera.data.center.entity.dto.log.LogDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataTypeParamDTO;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.ImportFileInfoFieldParamDTO;
import com.prirera.data.resource.entity.dto.file.ImportFileInfoFieldToEntityParamDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.service.file.IFileInfoFieldSync;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.log.DCLogHelper;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.StringUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Abstract import service. DAOs are fetched through ServiceUtil, sometimes with getDefaultCode()
 * and sometimes with the request's platCode, so the two may address different stores.
 */
public abstract class FileInfoFieldSyncManager implements IFileInfoFieldSync, IManage
{
    private static String DEFAULT_SCHEMA = "dbo"; // 默认数据库模式
    /**
     * A column description longer than this many characters is not used as the Chinese name; the
     * column name is used instead. For example, a 12-character description gives way to the column
     * name, and an 8-character one is kept.
     */
    private static int NAME_MAX_LENGTH = 10;//名称最大长度
    private static final int GUID_LENGTH = 36; //Guid长度
    private static final int SNOWFLAKE_LENGTH = 20; //雪花Id长度
    /**
     * Remote client used for metadata data items, metadata types, data source lookups and the pool
     * of pre-generated ids.
     */
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    DataInterfaceClient dataInterfaceClient;
  

    /**
     * Runs a single-table field import, then writes a system log listing the requested columns and
     * sends the matching field records onward. It returns the import's error result unchanged when
     * the import reports a non-zero code.
     */
    @Override
    public ResultEntity<String> importFileInfoFieldToFileTable(ImportFileInfoFieldToEntityParamDTO fileInfoFieldToEntityParamDTO, String tokenId)
    {
        ResultEntity result = null;
        ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO = new ImportFileInfoFieldParamDTO();
        // Copies the matching properties, such as platCode, entityId, tableName and
        // importFieldList, into the parameter object that importFileInfoField expects.
        BeanUtils.copyProperties(fileInfoFieldToEntityParamDTO, importFileInfoFieldParamDTO);
        // importFileInfoField compares this flag with DCConst.TRUE. The result decides whether a
        // failure rolls back everything touched or only the failing columns.
        importFileInfoFieldParamDTO.setIsImportTable(0);
        // The file table is loaded here through the request's platCode DAO. It is stored on the
        // parameter, and the field query further down uses its id.
        FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao(importFileInfoFieldParamDTO.getPlatCode(),
                        IFileInfoTableDao.class)
                .selectFileInfoTable(importFileInfoFieldParamDTO.getEntityId());
        importFileInfoFieldParamDTO.setTempFileInfoTable(fileInfoTablePO);
        // The import runs before the log and send steps, so the field query below sees the rows it
        // has just inserted or updated.
        result = importFileInfoField(importFileInfoFieldParamDTO, tokenId);
        StringBuilder logBuilder = new StringBuilder();
        List<FileInfoFieldPO> fileInfoFieldSendList = new ArrayList<>();
        // Falls back to an empty list when the file table is missing, so the matching loop below
        // finds nothing.
        List<FileInfoFieldPO> fileInfoFieldPOS = fileInfoTablePO == null ? new ArrayList<>()
                : ServiceUtil.getFileInfoFieldDao(fileInfoFieldToEntityParamDTO.getPlatCode(), IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileInfoTablePO.getFileTableId());
        if (fileInfoTablePO != null) {
            String entityName = fileInfoTablePO.getFileTableName();
            // The keys are the requested column names. The Integer values are not read in this
            // method.
            Map<String, Integer> fields = fileInfoFieldToEntityParamDTO.getImportFieldList();
            Set<String> keys = fields.keySet();
            for (String key : keys) {
                // The first key opens the message with the file table and source table names, and
                // later keys are appended after a comma. For keys a and b the message ends with
                // "【a,b】".
                if (logBuilder.length() == 0) {
                    logBuilder.append("导入字段"+"  文件表【" + entityName + "】从数据表" + "【" + fileInfoFieldToEntityParamDTO.getTableName() + "】中导入字段" + " 【" + key);
                } else {
                    logBuilder.append("," + key);
                }
                // Matching is case-insensitive, so a requested key "ID" selects a stored field
                // named "id".
                for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOS) {
                    if (fileInfoFieldPO.getFieldName().equalsIgnoreCase(key)) {
                        fileInfoFieldSendList.add(fileInfoFieldPO);
                    }
                }
            }
            logBuilder.append("】");
            LogDTO logDTO = new LogDTO();
            logDTO.setMsg(logBuilder.toString());
            logDTO.setPlatCode(fileInfoFieldToEntityParamDTO.getPlatCode());
            logDTO.setTokenId(tokenId);
            // The log is written before the result is checked, so a failed import still produces
            // this message.
            DCLogHelper.system(logDTO);
        }
        // A null result is treated like success here and falls through to the send step.
        if (result != null && !result.getCode().equals(0))
        {
            return result;
        }
        // This is reached only when the import succeeded. It sends the imported fields.
        ServiceUtil.getFileInfoFieldManager(getDefaultCode(), FileInfoFieldManager.class)
                .sendSyncInformationToDBMsg(fileInfoFieldSendList, fileInfoFieldToEntityParamDTO.getTokenId());
        // Success carries no payload here, although importFileInfoField returns the file table id.
        return ResultEntity.successMessage(null);
    }


    /**
     * Imports the requested columns and returns the file table id on success. Errors can come from
     * lookups, from per-column failures listed by name, or from an exception. In every failure
     * case after the existence checks, the recorded inserts and updates are rolled back before the
     * method returns.
     */
    @Override
    public ResultEntity importFileInfoField(ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO, String tokenId)
    {
        StringBuilder errorSbStr = new StringBuilder();
        // The four plain lists receive entries only when a column throws, and they drive the
        // partial rollback. The four "All" lists collect every column touched and drive the full
        // rollback.
        List<FileInfoFieldPO> insertFileInfoFieldPOList = new ArrayList<>();//添加字段列表
        List<FileInfoFieldPO> updateFileInfoFieldPOList = new ArrayList<>();//更新字段列表
        List<MetadataEntityDataItemVO> insertMetadataEntityDataItemList = new ArrayList<>();//添加数据项列表
        List<MetadataEntityDataItemVO> updateMetadataEntityDataItemList = new ArrayList<>();//更新数据项列表
        List<FileInfoFieldPO> insertAllFileInfoFieldList = new ArrayList<>();//添加字段总列表，用于回滚
        List<FileInfoFieldPO> updateAllFileInfoFieldList = new ArrayList<>();//更新字段总列表，用于回滚
        List<MetadataEntityDataItemVO> insertAllMetadataEntityDataItemList = new ArrayList<>();//添加数据项总列表，用于回滚
        List<MetadataEntityDataItemVO> updateAllMetadataEntityDataItemList = new ArrayList<>();//更新数据项总列表，用于回滚

        // Declared outside the try so the catch block can pass it to the rollback. It can still be
        // null there.
        FileInfoTablePO masterFileInfoTablePO = null;
        // Helper methods read the token from the parameter object rather than from their
        // arguments, so it must be set before any of them run.
        importFileInfoFieldParamDTO.setTokenId(tokenId);
        try
        {
            // The DAO is chosen by getDefaultCode(), not by the request's platCode.
            IFileInfoTableDao fileInfoTableDao = ServiceUtil.getFileInfoTableDao(getDefaultCode(),
                    IFileInfoTableDao.class);
            masterFileInfoTablePO = fileInfoTableDao.selectFileInfoTable(
                    importFileInfoFieldParamDTO.getEntityId());
            //查询导入文件表信息
            if (masterFileInfoTablePO == null)
            {
                // Returning here, before any write, means nothing needs to be rolled back.
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
            }
            //获取数据库连接配置信息
            DataSourceVO dataSourceVO = getDataSourcePO(importFileInfoFieldParamDTO);
            // A null result covers both a null dataSourceId and a failed remote lookup.
            if (dataSourceVO == null)
            {

                return ResultEntity.errorMessage(StatusCodeEnum.DATA_SOURCE_GET_DATASOURCE_BY_ID_FAILED.getCode(),
                        StatusCodeEnum.DATA_SOURCE_GET_DATASOURCE_BY_ID_FAILED.getMessage());
            }
            //获取数据库连接提供器
            ResultEntity<DataStructProvider> getDataBaseProviderRet = getDataStructProvider(dataSourceVO, importFileInfoFieldParamDTO);
            // The provider error's code and message are passed through unchanged.
            if (!getDataBaseProviderRet.getCode().equals(0))
            {
                return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
            }
            // isExistTable returns null when the file table exists or when the check is skipped.
            // Any non-null value is the error to return.
            ResultEntity isExistTable = isExistTable(getDataBaseProviderRet.getObj(), dataSourceVO, masterFileInfoTablePO.getFileTableName());
            //查询文件表是否存在
            if (isExistTable != null)
            {
                return isExistTable;
            }

            //导入文件表字段
            ResultEntity<Map<String, Object>> importInfoItemsRet = importFileInfoFields(masterFileInfoTablePO, importFileInfoFieldParamDTO, getDataBaseProviderRet.getObj(), dataSourceVO, errorSbStr);
            // A non-zero code here can come from a missing source table, an unreadable structure,
            // or a failed batch add of data items. In the batch-add case, importFileInfoFields has
            // already rolled everything back.
            if (!importInfoItemsRet.getCode().equals(0))
            {
                return importInfoItemsRet;
            }
            // The keys read here must match, character for character, the keys put into the map by
            // importFileInfoFields. A mismatched key yields a null list.
            Map<String, Object> resultMap = importInfoItemsRet.getObj();
            insertFileInfoFieldPOList = (List<FileInfoFieldPO>) resultMap.get("insertFileInfoFieldList");
            updateFileInfoFieldPOList = (List<FileInfoFieldPO>) resultMap.get("updateFileInfoFieldList");
            insertMetadataEntityDataItemList = (List<MetadataEntityDataItemVO>) resultMap.get("insertMetadataEntityDataItemList");
            updateMetadataEntityDataItemList = (List<MetadataEntityDataItemVO>) resultMap.get("updateMetadataEntityDataItemList");
            insertAllFileInfoFieldList = (List<FileInfoFieldPO>) resultMap.get("insertAllFileInfoFieldList");
            updateAllFileInfoFieldList = (List<FileInfoFieldPO>) resultMap.get("updateAllFileInfoFieldList");
            insertAllMetadataEntityDataItemList = (List<MetadataEntityDataItemVO>) resultMap.get("insertAllMetadataEntityDataItemList");
            updateAllMetadataEntityDataItemList = (List<MetadataEntityDataItemVO>) resultMap.get("updateAllMetadataEntityDataItemList");
            // This is the same builder that was passed in, now holding the joined names of the
            // columns that failed.
            errorSbStr = (StringBuilder) resultMap.get("errorSbStr");


            // Per-column errors do not abort the loop, so the successful columns were saved and
            // must be undone here according to isImportTable.
            if (!StringUtils.isEmpty(errorSbStr.toString()))
            {
                //整表导入时回滚所有新增和修改的数据，否则只回滚出错字段的数据
                if (Objects.equals(DCConst.TRUE, importFileInfoFieldParamDTO.getIsImportTable()))
                {
                    //回滚整个事务操作的所有新增和修改的数据
                    recoverAllErrorData(importFileInfoFieldParamDTO, insertAllFileInfoFieldList, updateAllFileInfoFieldList, insertAllMetadataEntityDataItemList, updateAllMetadataEntityDataItemList, masterFileInfoTablePO, tokenId);
                } else
                {
                    //回滚本次导入字段事务操作的新增和修改数据
                    recoverFileInfoFieldAndDataItemErrorData(insertFileInfoFieldPOList, updateFileInfoFieldPOList, insertMetadataEntityDataItemList, updateMetadataEntityDataItemList, importFileInfoFieldParamDTO, masterFileInfoTablePO, tokenId);
                }

            }
        } catch (Exception ex)
        {
            //回滚整个事务操作的所有新增和修改数据
            recoverAllErrorData(importFileInfoFieldParamDTO, insertAllFileInfoFieldList, updateAllFileInfoFieldList, insertAllMetadataEntityDataItemList, updateAllMetadataEntityDataItemList, masterFileInfoTablePO, tokenId);
            // An exception anywhere in the try rolls back whatever the lists hold at that point,
            // logs the stack trace, and returns the generic import-failure code.
            return importFileInfoFieldException(importFileInfoFieldParamDTO, tokenId, ExceptionUtil.getStackTraceMsg(ex));
        }

        // The rollback above has already run, so this only reports the failed column names to the
        // caller.
        if (StringUtils.hasText(errorSbStr.toString()))
        {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_FILE_INFO_FIELD_BY_COL_FAILED.getCode(), errorSbStr.toString());
        }
        // Reached only when no column failed. The payload is the file table id.
        return ResultEntity.successMessage(masterFileInfoTablePO.getFileTableId());
    }

    /**
     * Walks the source table's columns in order and saves each one that should be imported. New
     * data items are queued and added in one batch after the loop. A failing column is logged and
     * recorded for rollback, and the loop moves on. The collected lists and the error builder go
     * back in a map.
     */
    private ResultEntity<Map<String, Object>> importFileInfoFields(
            FileInfoTablePO masterEntity, ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO,
            DataStructProvider dataStructProvider, DataSourceVO dataSourceVO, StringBuilder errorSbStr)
    {
        Map<String, Object> resultMap = new HashMap<>();
        List<FileInfoFieldPO> insertFileInfoFieldList = new ArrayList<>();//添加字段列表
        List<FileInfoFieldPO> updateFileInfoFieldList = new ArrayList<>();//更新字段列表
        List<MetadataEntityDataItemVO> insertMetadataEntityDataItemList = new ArrayList<>();//添加数据项列表
        List<MetadataEntityDataItemVO> updateMetadataEntityDataItemList = new ArrayList<>();//更新数据项列表
        List<FileInfoFieldPO> insertAllFileInfoFieldList = new ArrayList<>();//添加字段总列表，用于回滚
        List<FileInfoFieldPO> updateAllFileInfoFieldList = new ArrayList<>();//更新字段总列表，用于回滚
        List<MetadataEntityDataItemVO> insertAllMetadataEntityDataItemList = new ArrayList<>();//添加数据项总列表，用于回滚
        List<MetadataEntityDataItemVO> updateAllMetadataEntityDataItemList = new ArrayList<>();//更新数据项总列表，用于回滚

        FileInfoFieldPO tempFileInfoField = null;
        MetadataEntityDataItemVO tempDataItem = null;
        // The order code of the first new field. It advances by one for each inserted field and
        // moves back when a column fails after advancing it.
        int inEntityOrder = ServiceUtil.getFileInfoFieldManager(getDefaultCode(), FileInfoFieldManager.class).getNewFileInfoFieldOrder(masterEntity.getFileTableId()).getObj();//获取字段起始顺序码
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(),
                IFileInfoFieldDao.class);
        //获取已存在的字段列表
        List<FileInfoFieldPO> fileInfoFieldPOList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(
                masterEntity.getFileTableId());

        //获取已有数据项列表
        List<Long> dataItemIds = fileInfoFieldPOList.stream().map(m -> m.getDataItemId()).collect(Collectors.toList());
        // The remote lookup is skipped when the table has no fields, which avoids a call with an
        // empty id list.
        List<MetadataEntityDataItemVO> metadataEntityDataItemPOList = CollectionUtils.isEmpty(dataItemIds)
                ? new ArrayList<>()
                : dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, importFileInfoFieldParamDTO.getPlatCode(),
                importFileInfoFieldParamDTO.getTokenId()).getObj();


        //获取表结构
        ResultEntity<List<DBColumnDTO>> getColumnDTOListRet = getColumnDTOList(importFileInfoFieldParamDTO, dataStructProvider, dataSourceVO);
        // Returning before the loop means no field or data item has been written yet.
        if (!getColumnDTOListRet.getCode().equals(0))
        {
            return ResultEntity.errorMessage(getColumnDTOListRet.getCode(), getColumnDTOListRet.getMsg());
        }
        List<DBColumnDTO> dbColumnDTOList = getColumnDTOListRet.getObj();

        // Names of the columns whose processing threw an exception.
        List<String> errorFields = new ArrayList<>(); //记录表字段错误名称列表
        // Starts with every requested name, and each column met in the table removes its own name.
        // For a request of {id, name, age} against a table with only id and name, "age" is left
        // and later reported as failed.
        List<String> failFields = new ArrayList<>(importFileInfoFieldParamDTO.getImportFieldList().keySet()); //记录没有回刷到的字段列表
        List<MetadataEntityDataItemDTO> addMetadataEntityDataItemDTOList = new ArrayList<>();

        //初始化雪花Id池
        initStandardClientWorkerIdList(importFileInfoFieldParamDTO, dbColumnDTOList.size());



        ResultEntity<Map<String, Object>> addInfoItemAndDataItemRet = null;
        // The loop index follows the column order returned for the table, and that order decides
        // the field order codes of new fields.
        for (int i = 0; i < dbColumnDTOList.size(); i++)
        {
            //判断当前字段是否被创建
            Boolean isAddFileInfoField = true;
            // Both flags are reset to true for each column, so the catch block never sees values
            // left over from the previous column.
            Boolean isAddDataItem = true;
            tempFileInfoField = null;
            tempDataItem = null;
            // Remembers the order code before this column, so the catch block undoes only an
            // increment made for this column.
            int columnStartOrder = inEntityOrder;
            DBColumnDTO dbColumnDTO = dbColumnDTOList.get(i);
            try
            {
                //判断当前字段是否需要导入
                if (!isNeedImport(importFileInfoFieldParamDTO, dbColumnDTO))
                {//不需要导入

                    // isNeedImport can also throw, for a blank or whitespace-led name or a primary
                    // key that clashes with a built-in field. Such a column lands in the catch
                    // block as a failed column.
                    continue;
                }
                // Uses exact-case key matching, unlike the case-insensitive match against stored
                // fields.
                if (!failFields.isEmpty() &&
                        importFileInfoFieldParamDTO.getImportFieldList().containsKey(dbColumnDTO.getColumnName()))
                {//删除匹配到的需要回刷列表
                    failFields.remove(dbColumnDTO.getColumnName());
                }
                // Builds a candidate data item from the column and looks up an existing field with
                // the same name, ignoring case.
                addInfoItemAndDataItemRet = getAddFileInfoFieldAndDataItem(dbColumnDTO, importFileInfoFieldParamDTO, dataSourceVO, fileInfoFieldPOList, metadataEntityDataItemPOList);
                if (addInfoItemAndDataItemRet.getCode().equals(0))
                {//获取新增和修改数据项、字段成功
                    Map<String, Object> retMap = addInfoItemAndDataItemRet.getObj();

                    tempFileInfoField = (FileInfoFieldPO) retMap.get("tempFileInfoField");
                    tempDataItem = (MetadataEntityDataItemVO) retMap.get("tempDataItem");
                    // Setting the flags here means that, if the save below throws, the catch block
                    // still knows whether the field and the data item were new or existing.
                    isAddFileInfoField = tempFileInfoField == null;
                    isAddDataItem = isAddFileInfoField || tempFileInfoField.getDataItemId() == null;
                } else
                {//获取新增和修改数据项、字段失败
                    return addInfoItemAndDataItemRet;
                }
                // Inserts or updates the field in the database. Any new data item is only queued
                // in addMetadataEntityDataItemDTOList and is added after the loop.
                Map<String, Object> result = saveFileInfoFieldFromImport(tempFileInfoField, dbColumnDTO, inEntityOrder, importFileInfoFieldParamDTO, masterEntity, tempDataItem, addMetadataEntityDataItemDTOList);
                tempFileInfoField = (FileInfoFieldPO) result.get("tempFileInfoField");
                isAddFileInfoField = (Boolean) result.get("isAddFileInfoField");
                isAddDataItem = (Boolean) result.get("isAddDataItem");
                // The order code comes back advanced by one only when a new field was inserted.
                inEntityOrder = (Integer) result.get("inEntityOrder");

                //记录新增和修改的数据项和字段，用于回滚
                recordRollBackItems(tempFileInfoField, tempDataItem, isAddFileInfoField,
                        isAddDataItem, insertAllFileInfoFieldList, updateAllFileInfoFieldList, insertAllMetadataEntityDataItemList, updateAllMetadataEntityDataItemList);
            } catch (Exception ex)
            {
                // The failure is logged per column, and the loop then continues with the next
                // column.
                addImportInfoItemErrorLogDTO(dbColumnDTO, importFileInfoFieldParamDTO, ex);
                // 根据列名导入文件表字段失败
                errorFields.add(dbColumnDTO.getColumnName());
                //顺序码前移
                if (inEntityOrder > columnStartOrder)
                {
                    // For example, if the column moved the order code from 5 to 6 before failing,
                    // it goes back to 5 so the next new field reuses it.
                    inEntityOrder--;
                }
                //记录新增和修改的数据项和字段，用于回滚
                recordRollBackItemsByException(tempFileInfoField, tempDataItem, isAddFileInfoField,
                        isAddDataItem, insertFileInfoFieldList, updateFileInfoFieldList, insertMetadataEntityDataItemList, updateMetadataEntityDataItemList
                        , insertAllFileInfoFieldList, updateAllFileInfoFieldList, insertAllMetadataEntityDataItemList, updateAllMetadataEntityDataItemList);
            }

        }//end for
        // Every queued data item is added in one call. The new fields already point at these ids,
        // which were chosen when the items were queued.
        if (!CollectionUtils.isEmpty(addMetadataEntityDataItemDTOList))
        {//有新增数据项
            ResultEntity addDataItemRet = dataStandardClient.batchAddMetadataEntityDataItemList(addMetadataEntityDataItemDTOList, importFileInfoFieldParamDTO.getPlatCode(), importFileInfoFieldParamDTO.getTokenId());
            // A null or non-zero result undoes every insert and update of this import, including
            // the columns that succeeded.
            if (addDataItemRet == null || !Objects.equals(addDataItemRet.getCode(), 0))
            {
                recoverAllErrorData(importFileInfoFieldParamDTO, insertAllFileInfoFieldList, updateAllFileInfoFieldList, insertAllMetadataEntityDataItemList, updateAllMetadataEntityDataItemList, masterEntity, importFileInfoFieldParamDTO.getTokenId());
                // A null response maps to the generic import-failure status; otherwise the remote
                // code and message are returned.
                return addDataItemRet == null
                        ? ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_FILE_INFO_FIELD_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_IMPORT_FILE_INFO_FIELD_FAILED.getMessage())
                        : ResultEntity.errorMessage(addDataItemRet.getCode(), addDataItemRet.getMsg());
            }
        }

        // 获取本次导入文件表字段错误信息
        getErrorStr(failFields, errorFields, errorSbStr);
        // These keys are read back by name in importFileInfoField and must stay identical in both
        // places.
        resultMap.put("insertFileInfoFieldList", insertFileInfoFieldList);
        resultMap.put("updateFileInfoFieldList", updateFileInfoFieldList);
        resultMap.put("insertMetadataEntityDataItemList", insertMetadataEntityDataItemList);
        resultMap.put("updateMetadataEntityDataItemList", updateMetadataEntityDataItemList);
        resultMap.put("insertAllFileInfoFieldList", insertAllFileInfoFieldList);
        resultMap.put("updateAllFileInfoFieldList", updateAllFileInfoFieldList);
        resultMap.put("insertAllMetadataEntityDataItemList", insertAllMetadataEntityDataItemList);
        resultMap.put("updateAllMetadataEntityDataItemList", updateAllMetadataEntityDataItemList);
        resultMap.put("errorSbStr", errorSbStr);
        return ResultEntity.successMessage(resultMap);
    }

    /**
     * 回滚所有新增和修改的文件表字段及数据项
     *
     * @param importParam   文件数据表字段刷新参数
     * @param insertFileInfoFieldList  新增文件表字段
     * @param updateFileInfoFieldList  更新文件表字段
     * @param insertMetadataEntityDataItemList 新增数据项
     * @param updateMetadataEntityDataItemList 更新数据项
     * @param entity        文件表主数据
     * @param tokenId       令牌
     */
    private void recoverAllErrorData(
            ImportFileInfoFieldParamDTO importParam,
            List<FileInfoFieldPO> insertFileInfoFieldList,
            List<FileInfoFieldPO> updateFileInfoFieldList, List<MetadataEntityDataItemVO> insertMetadataEntityDataItemList,
            List<MetadataEntityDataItemVO> updateMetadataEntityDataItemList,
            FileInfoTablePO entity, String tokenId)
    {

        // Delegates with the "All" lists, so it undoes every column touched by the import, not
        // only the failing ones.
        recoverFileInfoFieldAndDataItemErrorData(insertFileInfoFieldList, updateFileInfoFieldList, insertMetadataEntityDataItemList, updateMetadataEntityDataItemList, importParam, entity, tokenId);
    }

    /**
     * 根据回滚字段，获取回滚实体集合，并进行回滚操作
     *
     * @param insertFileInfoFieldList     新增字段集合
     * @param updateFileInfoFieldList     更新字段集合
     * @param insertMetadataEntityDataItemList 新增数据项集合
     * @param updateMetadataEntityDataItemList 更新数据项集合
     * @param importParam      导入文件数据表字段刷新参数
     * @param entity           主数据
     * @param tokenId          令牌
     */
    private void recoverFileInfoFieldAndDataItemErrorData(
            List<FileInfoFieldPO> insertFileInfoFieldList,
            List<FileInfoFieldPO> updateFileInfoFieldList, List<MetadataEntityDataItemVO> insertMetadataEntityDataItemList,
            List<MetadataEntityDataItemVO> updateMetadataEntityDataItemList,
            ImportFileInfoFieldParamDTO importParam,
            FileInfoTablePO entity, String tokenId
    )
    {
        // The rollback DAO is resolved through the request's platCode.
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(importParam.getPlatCode(), IFileInfoFieldDao.class);

        // 删除新增的字段，并收集对应的数据项Id
        List<Long> delDataItemIds = new ArrayList<>();
        List<String> errorFieldNames = new ArrayList<>();
        // The data item Id of each inserted field is taken from the field itself, which holds the
        // Id used when the data item was queued.
        for (int i = 0; i < insertFileInfoFieldList.size(); i++)
        {
            // Each inserted field row is deleted by its id, and its data item id is collected for
            // a single batch delete.
            ServiceUtil.getFileInfoFieldDao(importParam.getPlatCode(), IFileInfoFieldDao.class)
                    .deleteFileInfoField(insertFileInfoFieldList.get(i).getFieldId());
            delDataItemIds.add(insertFileInfoFieldList.get(i).getDataItemId());
        }
        if (!delDataItemIds.isEmpty())
        {//删除本次新增数据项
            // The result of the remote delete is not checked.
            dataStandardClient.deleteMetadataEntityDataItemByIds(delDataItemIds, importParam.getPlatCode(), tokenId);
        }
        // The updated field objects are written back selectively, one call per field.
        for (int i = 0; i < updateFileInfoFieldList.size(); i++)
        {
            fileInfoFieldDao.updateFileInfoFieldSelective(updateFileInfoFieldList.get(i));
        }
        // Each updated data item is sent again with isDelete set to FALSE, one remote call per
        // item and without verification.
        for (int i = 0; i < updateMetadataEntityDataItemList.size(); i++)
        {
            MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
            BeanUtils.copyProperties(updateMetadataEntityDataItemList.get(i), metadataEntityDataItemDTO);
            metadataEntityDataItemDTO.setIsDelete(DCConst.FALSE);
            dataStandardClient.updateMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, importParam.getPlatCode(), tokenId);
        }
    }


    /**
     * 保存数据项和字段
     *
     * @param tempFileInfoField              文件表字段信息
     * @param dbColumnDTO                   表结构
     * @param inEntityOrder                 顺序
     * @param importFileInfoFieldParamDTO   文件数据表字段刷新参数
     * @param masterEntity                  主数据
     * @param tempDataItem                  数据项
     * @param addMetadataEntityDataItemDTOList 新增数据项列表
     * @return Map<String, Object>
     */
    private Map<String, Object> saveFileInfoFieldFromImport(
            FileInfoFieldPO tempFileInfoField,
            DBColumnDTO dbColumnDTO, Integer inEntityOrder, ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO, FileInfoTablePO masterEntity, MetadataEntityDataItemVO tempDataItem, List<MetadataEntityDataItemDTO> addMetadataEntityDataItemDTOList)
    {
        // A null primary-key flag counts as 0, which means not a primary key.
        int isPrimaryKey = dbColumnDTO.getIsPrimaryKey() == null ? 0 : dbColumnDTO.getIsPrimaryKey();
        // The description becomes the Chinese name unless it is longer than NAME_MAX_LENGTH. A
        // null description gives a null name here, which the insert branch replaces with the
        // column name.
        String fieldCNName = dbColumnDTO.getDescription() != null && dbColumnDTO.getDescription().length() > NAME_MAX_LENGTH ?
                dbColumnDTO.getColumnName() : dbColumnDTO.getDescription();
        Boolean isAddFileInfoField = true;
        Boolean isAddDataItem = true;
        Map<String, Object> result = new HashMap<>();
        Date curDate = new Date();
        // The pool filled by initStandardClientWorkerIdList. Ids are taken from its front and
        // removed, so each id is handed out at most once.
        List<Long> standardWorkerIdList = importFileInfoFieldParamDTO.getImportFieldLocalParamDTO().getWorkerIdList();
        // No existing field with this name means insert a new field. Otherwise the existing field
        // is updated in place.
        if (tempFileInfoField == null)
        {
            // 原字段不存在，则新增字段
            String infoItemValue = StringUtils.isEmpty(fieldCNName) ? dbColumnDTO.getColumnName() : fieldCNName;
            tempFileInfoField = new FileInfoFieldPO();
            // The field id is generated locally, unlike the data item id, which prefers the pool.
            tempFileInfoField.setFieldId(WorkerId.getNextId(Long.class));
            tempFileInfoField.setIsPrimaryKey(isPrimaryKey);
            tempFileInfoField.setFileTableId(masterEntity.getFileTableId());
            tempFileInfoField.setFieldOrder(inEntityOrder);
            tempFileInfoField.setDataItemId(tempDataItem.getDataItemId());
            tempFileInfoField.setFieldCnName(infoItemValue);
            tempFileInfoField.setDescription(dbColumnDTO.getDescription());
            tempFileInfoField.setFieldStatus(DCConst.FileFieldStatus.VERIFY);
            tempFileInfoField.setUserId(importFileInfoFieldParamDTO.getUserId());
            tempFileInfoField.setOrganizationId(importFileInfoFieldParamDTO.getOrganizationId());
            tempFileInfoField.setIsReference(DCConst.FALSE);
            tempFileInfoField.setUpdateTime(curDate);
            // The type, length and scale come from the candidate data item, whose type was mapped
            // from the database column type.
            tempFileInfoField.setFieldType(tempDataItem.getDataType());
            tempFileInfoField.setFieldLength(tempDataItem.getDataLength());
            tempFileInfoField.setFieldScale(tempDataItem.getDataScale());
            tempFileInfoField.setIsSystem(DCConst.FALSE);
            tempFileInfoField.setIsDelete(DCConst.FALSE);
            tempFileInfoField.setFieldName(dbColumnDTO.getColumnName());
            tempFileInfoField.setCreateTime(curDate);
            // Only a value equal to DCConst.TRUE counts as nullable. A null or any other value
            // marks the field as required.
            if (DCConst.TRUE.equals(dbColumnDTO.getIsNullAble()))
            {//允许为空
                tempFileInfoField.setIsRequired(DCConst.FALSE);
            } else
            {
                tempFileInfoField.setIsRequired(DCConst.TRUE);
            }

            MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
            BeanUtils.copyProperties(tempDataItem, metadataEntityDataItemDTO);
            //优先使用预取的雪花Id，不足时再本地生成
            metadataEntityDataItemDTO.setDataItemId(standardWorkerIdList.size() > 0 ? standardWorkerIdList.remove(0) : WorkerId.getNextId(Long.class));
            addMetadataEntityDataItemDTOList.add(metadataEntityDataItemDTO);
            // The field must carry the same id as the queued data item, so that the batch add
            // after the loop links the two.
            tempFileInfoField.setDataItemId(metadataEntityDataItemDTO.getDataItemId());
            // Runs before the insert, so the stored name already carries the duplicate suffix when
            // needed.
            changeRepeatFieldCnName(tempFileInfoField);
            ServiceUtil.getFileInfoFieldDao(importFileInfoFieldParamDTO.getPlatCode(), IFileInfoFieldDao.class)
                    .insertFileInfoField(tempFileInfoField);

            // Only inserts advance the order code. Updated fields keep their existing order.
            inEntityOrder++;//顺序码加1，作下一个字段插入的顺序码
        } else
        {
            // Existing-field branch. The field's own Chinese name and description win, and the
            // candidate item only fills them when they are empty.
            isAddFileInfoField = false;
            tempFileInfoField.setIsPrimaryKey(isPrimaryKey);
            tempFileInfoField.setFieldCnName(StringUtils.isEmpty(tempFileInfoField.getFieldCnName()) ?
                    tempDataItem.getDataItemCnName() : tempFileInfoField.getFieldCnName());
            tempFileInfoField.setDescription(StringUtils.isEmpty(tempFileInfoField.getDescription()) ?
                    tempDataItem.getDescription() : tempFileInfoField.getDescription());
            tempFileInfoField.setFieldStatus(DCConst.FileFieldStatus.VERIFY);
            // In this branch the required flag follows the primary-key flag, not the column's
            // nullability.
            tempFileInfoField.setIsRequired(isPrimaryKey);
            // An existing field without a data item gets a new one queued, exactly as in the
            // insert branch, and isAddDataItem stays true.
            if (tempFileInfoField.getDataItemId() == null)
            {
                //字段未关联数据项时，新增数据项并关联
                MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
                BeanUtils.copyProperties(tempDataItem, metadataEntityDataItemDTO);
                metadataEntityDataItemDTO.setDataItemId(standardWorkerIdList.size() > 0 ? standardWorkerIdList.remove(0) : WorkerId.getNextId(Long.class));
                addMetadataEntityDataItemDTOList.add(metadataEntityDataItemDTO);
                tempFileInfoField.setDataItemId(metadataEntityDataItemDTO.getDataItemId());

            } else
            {
                isAddDataItem = false;
                // A field that references a data item leaves that item untouched. Otherwise the
                // linked item is overwritten right away with the column's values under its
                // existing id.
                if (!DCConst.TRUE.equals(tempFileInfoField.getIsReference())) {
                    MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
                    BeanUtils.copyProperties(tempDataItem, metadataEntityDataItemDTO);
                    metadataEntityDataItemDTO.setDataItemId(tempFileInfoField.getDataItemId());
                    dataStandardClient.updateMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, importFileInfoFieldParamDTO.getPlatCode(), importFileInfoFieldParamDTO.getTokenId());
                }
            }
            // This later assignment, from InfoItemStatus, is the status value that gets saved.
            tempFileInfoField.setFieldStatus(DCConst.InfoItemStatus.VERIFY);
            tempFileInfoField.setUpdateTime(curDate);
            changeRepeatFieldCnName(tempFileInfoField);
            // The rename runs first, and the selective update then writes the fields that were
            // set.
            ServiceUtil.getFileInfoFieldDao(importFileInfoFieldParamDTO.getPlatCode(), IFileInfoFieldDao.class)
                    .updateFileInfoFieldSelective(tempFileInfoField);
        }

        // The caller reads these four keys by name. inEntityOrder is boxed here and unboxed by the
        // caller.
        result.put("isAddFileInfoField", isAddFileInfoField);
        result.put("isAddDataItem", isAddDataItem);
        result.put("tempFileInfoField", tempFileInfoField);
        result.put("inEntityOrder", inEntityOrder);
        return result;
    }

    /**
     * 如果字段中文名称重复，给重复的字段增加序号
     * @param fileInfoFieldPO  字段
     */
    private void changeRepeatFieldCnName(FileInfoFieldPO fileInfoFieldPO){
        //获取文件表下所有的字段
        List<FileInfoFieldPO> fileInfoFieldPOList = ServiceUtil.getFileInfoFieldDao(getDefaultCode(),
                IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileInfoFieldPO.getFileTableId());
        // Compares the name against every other field of the same file table. The field's own row
        // is excluded by id, so an update does not count itself. If the helper reports 2 matches
        // for "名称", the name becomes "名称(2)".
        if(!CollectionUtils.isEmpty(fileInfoFieldPOList) && !StringUtils.isEmpty(fileInfoFieldPO.getFieldCnName())){
            List<String> fieldNameList = fileInfoFieldPOList.stream().filter(f -> !f.getFieldId().equals(fileInfoFieldPO.getFieldId())).map(FileInfoFieldPO::getFieldCnName).collect(Collectors.toList());
            //判断是否有重复的字段
            int repeatStrCount = StringUtil.getRepeatStrCount(fieldNameList, fileInfoFieldPO.getFieldCnName());
            if(repeatStrCount > 0){
                fileInfoFieldPO.setFieldCnName(fileInfoFieldPO.getFieldCnName() + "(" + repeatStrCount +")");
            }
        }
    }

    /**
     * Records a column that threw. It goes into both the per-error lists and the "All" lists,
     * using the flags as they stood when the exception occurred. Null objects are skipped.
     */
    private void recordRollBackItemsByException(
            FileInfoFieldPO tempFileInfoField, MetadataEntityDataItemVO tempDataItem, Boolean isAddFileInfoField,
            Boolean isAddDataItem, List<FileInfoFieldPO> insertFileInfoFieldList,
            List<FileInfoFieldPO> updateFileInfoFieldList, List<MetadataEntityDataItemVO> insertMetadataEntityDataItemList,
            List<MetadataEntityDataItemVO> updateMetadataEntityDataItemList, List<FileInfoFieldPO> insertAllFileInfoFieldList,
            List<FileInfoFieldPO> updateAllFileInfoFieldList, List<MetadataEntityDataItemVO> insertAllMetadataEntityDataItemList,
            List<MetadataEntityDataItemVO> updateAllMetadataEntityDataItemList)
    {
        // The flag decides whether a rollback deletes the field or writes it back as an update.
        if (tempFileInfoField != null)
        {
            if (isAddFileInfoField)
            {
                insertFileInfoFieldList.add(tempFileInfoField);
                insertAllFileInfoFieldList.add(tempFileInfoField);
            } else
            {
                updateFileInfoFieldList.add(tempFileInfoField);
                updateAllFileInfoFieldList.add(tempFileInfoField);
            }
        }
        if (tempDataItem != null)
        {
            if (isAddDataItem)
            {
                insertMetadataEntityDataItemList.add(tempDataItem);
                insertAllMetadataEntityDataItemList.add(tempDataItem);
            } else
            {
                updateMetadataEntityDataItemList.add(tempDataItem);
                updateAllMetadataEntityDataItemList.add(tempDataItem);
            }
        }
    }

    /**
     * Records a successfully saved column only in the "All" lists. Only a full rollback can
     * therefore undo it.
     */
    private void recordRollBackItems(
            FileInfoFieldPO tempInfoItem, MetadataEntityDataItemVO tempDataItem, Boolean isAddInfoItem, Boolean isAddDataItem,
            List<FileInfoFieldPO> insertAllFileInfoFieldList, List<FileInfoFieldPO> updateAllFileInfoFieldList,
            List<MetadataEntityDataItemVO> insertAllMetadataEntityDataItemList, List<MetadataEntityDataItemVO> updateAllMetadataEntityDataItemList)
    {
        if (tempInfoItem != null)
        {
            if (isAddInfoItem)
            {
                insertAllFileInfoFieldList.add(tempInfoItem);
            } else
            {
                updateAllFileInfoFieldList.add(tempInfoItem);
            }
        }
        if (tempDataItem != null)
        {
            if (isAddDataItem)
            {
                insertAllMetadataEntityDataItemList.add(tempDataItem);
            } else
            {
                updateAllMetadataEntityDataItemList.add(tempDataItem);
            }
        }
    }



    /**
     * Writes one error log per failed column, including the stack trace, under the request's
     * platform and token.
     */
    private void addImportInfoItemErrorLogDTO(DBColumnDTO dbColumnDTO, ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO, Exception ex)
    {
        ErrorLogDTO logDTO = new ErrorLogDTO();
        logDTO.setMsg("根据列'{" + dbColumnDTO.getColumnName() + "}'导入文件表字段失败");
        logDTO.setPlatCode(importFileInfoFieldParamDTO.getPlatCode());
        logDTO.setTokenId(importFileInfoFieldParamDTO.getTokenId());
        logDTO.setStackInfo(ExceptionUtil.getStackTraceMsg(ex));
        DCLogHelper.error(logDTO);
    }

    /**
     * Merges the requested names never found in the table into errorFields without duplicates,
     * then appends one message listing them. With errorFields [name] and failFields [age], it
     * appends "根据列【name、age】导入文件表字段失败". Nothing is appended when both lists are empty.
     */
    private void getErrorStr(List<String> failFields, List<String> errorFields, StringBuilder errorSbStr)
    {
        if (!failFields.isEmpty())
        {
            for (int i = 0; i < failFields.size(); i++)
            {
                if (!errorFields.contains(failFields.get(i)))
                {
                    errorFields.add(failFields.get(i));
                }
            }
        }
        if (!errorFields.isEmpty())
        {
            String str = org.apache.commons.lang3.StringUtils.join(errorFields, "、");
            errorSbStr.append("根据列【" + str + "】导入文件表字段失败");
        }
    }

    /**
     * Builds a candidate data item from the column's type, length, scale and description, and
     * finds the existing field with the same name. It returns both in a map. A null field in the
     * map means a new field must be created.
     */
    private ResultEntity<Map<String, Object>> getAddFileInfoFieldAndDataItem(DBColumnDTO dbColumnDTO, ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO, DataSourceVO dataSourceVO,
                                                                             List<FileInfoFieldPO> fileInfoFieldPOList, List<MetadataEntityDataItemVO> metadataEntityDataItemPOList) throws Exception
    {
        Map<String, Object> result = new HashMap<>();
        FileInfoFieldPO tempFileInfoField = null;
        MetadataEntityDataItemVO tempDataItem = null;
        MetadataTypeVO tempMetadataType;
        String fieldName = dbColumnDTO.getColumnName();
        String dataTypeName = dbColumnDTO.getDataType();
        String fieldComment = dbColumnDTO.getDescription();
        Integer dataLength = dbColumnDTO.getDataLength();
        Integer dataScale = dbColumnDTO.getScale();
        // Uses the same 10-character rule as saveFileInfoFieldFromImport for the Chinese name.
        String fieldCNName = fieldComment != null && fieldComment.length() > NAME_MAX_LENGTH ?
                fieldName : fieldComment;

        Integer maxNvarcharLength = 4000;
        Integer defaultBigintLength = 20;

        // A length of -1 on nvarchar is stored as 4000.
        if ("nvarchar".equals(dataTypeName) && dataLength == -1)
        {
            dataLength = maxNvarcharLength;
        }
        // A bigint without a reported length gets a length of 20.
        if ("bigint".equals(dataTypeName) && dataLength == null)
        {
            dataLength = defaultBigintLength;
        }

        //组装数据项
        tempDataItem = new MetadataEntityDataItemVO();
        // New data items are queued by saveFileInfoFieldFromImport under a pooled or freshly
        // generated id, so this id does not become theirs.
        tempDataItem.setDataItemId(WorkerId.getNextId(Long.class));
        tempDataItem.setDataLength(dataLength);
        tempDataItem.setDataScale(dataScale);
        tempDataItem.setDescription(fieldComment);
        tempDataItem.setDataItemCnName(fieldCNName);
        tempDataItem.setDataItemName(fieldName);
        // Stays "String" when no metadata type matches the column's database type.
        tempDataItem.setDataType("String");//默认为String
        tempDataItem.setUserId(importFileInfoFieldParamDTO.getUserId());
        tempDataItem.setOrganizationId(importFileInfoFieldParamDTO.getOrganizationId());
        tempDataItem.setDataItemType("0");
        tempDataItem.setIsDelete(0);
        if (DCConst.TRUE.equals(dbColumnDTO.getIsNullAble()))
        {//允许为空
            tempDataItem.setIsRequired(DCConst.FALSE);
        } else
        {
            tempDataItem.setIsRequired(DCConst.TRUE);
        }
        //获取数据项数据类型
        MetadataTypeParamDTO metadataTypeParamDTO = new MetadataTypeParamDTO();
        metadataTypeParamDTO.setScale(dataScale);
        metadataTypeParamDTO.setLength(dataLength);
        metadataTypeParamDTO.setDbDataTypeName(dataTypeName);
        metadataTypeParamDTO.setDbType(dataSourceVO.getType());
        // Maps the database type name to a metadata type, using the mapping for this data source's
        // database type.
        tempMetadataType = getMetadataTypeByDbDataTypeName(metadataTypeParamDTO, importFileInfoFieldParamDTO);
        if (tempMetadataType != null)
        {
            tempDataItem.setDataType(tempMetadataType.getDataTypeName());
        }
        // Always a success result. The field it holds is null when no stored field has this name.
        ResultEntity getInfoItemRet = getInfoItemPOFromPlat(fileInfoFieldPOList, fieldName);
        if (Objects.equals(getInfoItemRet.getCode(), 0) && getInfoItemRet.getObj() != null)
        {//已存在同名字段
            tempFileInfoField = (FileInfoFieldPO) getInfoItemRet.getObj();
        } else if (!Objects.equals(getInfoItemRet.getCode(), 0))
        {//获取已有字段失败
            return getInfoItemRet;
        }


        result.put("tempFileInfoField", tempFileInfoField);
        result.put("tempDataItem", tempDataItem);

        return ResultEntity.successMessage(result);
    }

    /**
     * Finds a stored field whose name equals fieldName, ignoring case. There is no break, so the
     * last match wins. A blank name is turned into "" before the comparison.
     */
    private ResultEntity getInfoItemPOFromPlat(
            List<FileInfoFieldPO> fileInfoFieldPOList, String fieldName)
    {
        FileInfoFieldPO tempFileInfoField = null;
        fieldName = StringUtils.hasText(fieldName) ? fieldName : "";
        //按字段名（忽略大小写）查找已存在的字段
        for (int j = 0; j < fileInfoFieldPOList.size(); j++)
        {
            FileInfoFieldPO fileInfoField = fileInfoFieldPOList.get(j);
            if (fieldName.equalsIgnoreCase(fileInfoField.getFieldName()))
            {
                tempFileInfoField = fileInfoField;
            }

        }
        ResultEntity result = ResultEntity.successMessage(tempFileInfoField);
        return result;
    }

    /**
     * 根据数据库类型名称，获取对应的元数据类型
     *
     * @param metadataTypeParamDTO
     * @param importFileInfoFieldParamDTO
     */
    private MetadataTypeVO getMetadataTypeByDbDataTypeName(MetadataTypeParamDTO metadataTypeParamDTO, ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO)
    {

        // The type list is fetched once and cached on the parameter. A failed fetch is not cached,
        // so the next column tries again.
        List<MetadataTypeVO> metadataTypeList = importFileInfoFieldParamDTO.getImportFieldLocalParamDTO().getMetadataTypeList();
        if (metadataTypeList == null)
        {
            ResultEntity<List<MetadataTypeVO>> metadataTypeListRt = dataStandardClient.getMetadataTypeList(importFileInfoFieldParamDTO.getPlatCode(), importFileInfoFieldParamDTO.getTokenId());
            if (metadataTypeListRt.getCode() != 0 || metadataTypeListRt.getObj() == null)
            {
                return null;
            }
            metadataTypeList = metadataTypeListRt.getObj();
            importFileInfoFieldParamDTO.getImportFieldLocalParamDTO().setMetadataTypeList(metadataTypeList);
        }

        List<MetadataTypeVO> tempMetadataTypePOList = new ArrayList<>();
        //获取数据元类型平台库所对应的数据类型
        for (MetadataTypeVO metadataType : metadataTypeList)
        {
            // An unrecognised database type leaves this empty, so no metadata type can match.
            String[] mapping = new String[0];
            switch (metadataTypeParamDTO.getDbType())
            {
                case "mysql":
                    // Each mapping is a comma-separated list of database type names compared
                    // case-insensitively. For example, "int,integer" matches a column type of
                    // "INT".
                    mapping = metadataType.getMysqlDbMapping().split(",");
                    break;
                case "sqlserver":
                    mapping = metadataType.getSqlDbMapping().split(",");
                    break;
                case "oracle":
                    mapping = metadataType.getOracleDbMapping().split(",");
                    break;
                case "postgresql":
                    mapping = metadataType.getPgsqlDbMapping().split(",");
                    break;
                case "dm":
                    mapping = metadataType.getDm8DbMapping().split(",");
                    break;
                case "kingbase":
                    mapping = metadataType.getKingBaseDbMapping().split(",");
                    break;
            }
            if (Arrays.stream(mapping).anyMatch(item -> item.equalsIgnoreCase(metadataTypeParamDTO.getDbDataTypeName())))
            {
                tempMetadataTypePOList.add(metadataType);
            }
        }

        MetadataTypeVO metadataTypeVO = null;
        // A length of 10, like a length of 0, steers an ambiguous match toward Int.
        int length = 10;
        //根据匹配到的元数据类型数量确定结果
        if (CollectionUtils.isEmpty(tempMetadataTypePOList))
        {
            // No match is logged with the full type list, and null is returned, so the caller
            // keeps the "String" default.
            LogHelper.error(metadataTypeParamDTO.getDbDataTypeName()
                    + "没有找到[" + metadataTypeParamDTO.getDbType() + "]对应的类型： "
                    + JSON.toJSONString(metadataTypeList));
            return null;
        } else if (tempMetadataTypePOList.size() == 1)
        {
            return tempMetadataTypePOList.get(0);
        } else if (tempMetadataTypePOList.size() > 1)
        {
            // Several matches are resolved by length and scale. numeric(18,0) has scale 0 and
            // gives Int, while numeric(18,2) gives Numeric. The result is null when no candidate
            // is named Int or Numeric.
            if ((metadataTypeParamDTO.getLength() != null && (metadataTypeParamDTO.getLength() == 0 || metadataTypeParamDTO.getLength() == length)) || (metadataTypeParamDTO.getScale() != null && metadataTypeParamDTO.getScale() == 0))
            {//长度为0 或者 10 ，或者小数位为0
                metadataTypeVO = tempMetadataTypePOList.stream().filter(item -> item.getDataTypeName().equalsIgnoreCase("Int")).findFirst()
                        .orElse(null);
            } else
            {
                metadataTypeVO = tempMetadataTypePOList.stream().filter(item -> item.getDataTypeName().equalsIgnoreCase("Numeric")).findFirst()
                        .orElse(null);
            }
        }
        return metadataTypeVO;
    }

    /**
     * Logs the stack trace of an exception raised by importFileInfoField and returns the generic
     * import-failure code.
     */
    private ResultEntity importFileInfoFieldException(ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO, String tokenId, String stackTraceMsg)
    {
        // 添加系统错误日志
        ErrorLogDTO logDTO = new ErrorLogDTO();
        logDTO.setMsg("导入文件表方法importFileInfoField失败");
        logDTO.setPlatCode(importFileInfoFieldParamDTO.getPlatCode());
        logDTO.setTokenId(tokenId);
        logDTO.setStackInfo(stackTraceMsg);
        DCLogHelper.error(logDTO);
        // 返回错误信息
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_FILE_INFO_FIELD_FAILED.getCode(),
                StatusCodeEnum.DATA_RESOURCE_IMPORT_FILE_INFO_FIELD_FAILED.getMessage());
    }

    /**
     * Returns null when the file table exists, or when the check is skipped because the data
     * source is null or the name is empty. Otherwise it returns an error naming the missing table.
     */
    private ResultEntity isExistTable(DataStructProvider dataStructProvider, DataSourceVO dataSourceVO, String fileInfoTableName)
    {
        if (dataSourceVO != null && !com.alibaba.csp.sentinel.util.StringUtil.isEmpty(fileInfoTableName))
        {
            //查询文件表是否存在
            Boolean isExistsTable = dataStructProvider
                    .isExistsTable(fileInfoTableName);
            if (!isExistsTable)
            {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ROLL_BACK_ITEMS_BY_IMPORT_FAILED.getCode(), "导入文件表字段失败,原因: 文件表【" + fileInfoTableName + "】不存在");
            }
        }
        return null;
    }

    /**
     * Fetches count pre-generated ids from the standard service into the pool. A count of 0 skips
     * the call, and a non-zero result code leaves the pool as it was.
     */
    private void initStandardClientWorkerIdList(ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO, int count)
    {

        if (count == 0)
        {
            return;
        }
        ResultEntity<List<Long>> workerIdListRt = dataStandardClient.getWorkerIdList(count);
        if (workerIdListRt.getCode() == 0)
        {
            importFileInfoFieldParamDTO.getImportFieldLocalParamDTO().setWorkerIdList(workerIdListRt.getObj());
        }
    }

    /**
     * 判断表结构是否需要导入
     *
     * @param importFileInfoFieldParamDTO 导入文件表字段参数信息集合(用作导入和刷新字段操作)
     */
    private boolean isNeedImport(ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO, DBColumnDTO dbColumnDTO) throws Exception
    {
        //判断是否首字符为空字符
        if (Character.isWhitespace(dbColumnDTO.getColumnName().charAt(0)))
        {
            // An empty column name also throws here, from charAt(0). Either way the loop records
            // the column as failed.
            throw new Exception("字段名称不能以空字符串开头");
        }
        // The dbid column is exempt from the built-in-field primary-key check below.
        boolean isDbID = SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID).equalsIgnoreCase(dbColumnDTO.getColumnName());
        //不是dbid、在导入字段列表中
        if (!isDbID && importFileInfoFieldParamDTO.getImportFieldList()
                .containsKey(dbColumnDTO.getColumnName()) && SysFieldHelper
                .fileSysFieldContains(dbColumnDTO.getColumnName().toLowerCase()) && DCConst.TRUE.equals(dbColumnDTO.getIsPrimaryKey())
        )
        {//是文件表内置字段，并且设置为主键时
            // A requested column that matches a built-in file field (compared in lower case) and
            // is a primary key is refused.
            throw new Exception("物理字段名称【" + dbColumnDTO.getColumnName() + "】为主键时不能和文件表内置字段相同");
        }
        // On the "Manage" and "Collection" platforms only the requested columns are imported. Any
        // other platCode imports every column of the table.
        if (Objects.equals(importFileInfoFieldParamDTO.getPlatCode(), "Manage")
                && !importFileInfoFieldParamDTO.getImportFieldList().containsKey(dbColumnDTO.getColumnName()))
        {//管理平台操作时，只导入指定的字段
            return false;
        }
        if (Objects.equals(importFileInfoFieldParamDTO.getPlatCode(), "Collection")
                && !importFileInfoFieldParamDTO.getImportFieldList().containsKey(dbColumnDTO.getColumnName()))
        {//采集平台操作时，只导入指定的字段
            return false;
        }
        return true;
    }

    /**
     * 获取表结构
     *
     * @param importFileInfoFieldParamDTO 导入文件表字段参数信息集合(用作导入和刷新字段操作)
     * @param dataStructProvider
     * @param dataSourceVO
     */
    private ResultEntity<List<DBColumnDTO>> getColumnDTOList(ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO, DataStructProvider dataStructProvider, DataSourceVO dataSourceVO)
    {
        // The source table is checked first, so a missing table returns a clear message instead of
        // an empty structure.
        String importTableName = importFileInfoFieldParamDTO.getTableName();
        //查询表是否存在
        Boolean isExistTable = dataStructProvider
                .isExistsTable(importTableName);
        if (!isExistTable)
        {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ROLL_BACK_ITEMS_BY_IMPORT_FAILED.getCode(), "导入文件表字段失败,原因:【" + importTableName + "】表不存在");
        }
        // Cached column lists are keyed by data source id and table name, for example "12_orders".
        // This method reads the cache but does not fill it.
        List<DBColumnDTO> dbColumnDTOList = importFileInfoFieldParamDTO.getImportFieldLocalParamDTO().getColumnListMap().get(dataSourceVO.getId() + "_" + importTableName);
        if (dbColumnDTOList == null)
        {
            dbColumnDTOList = dataStructProvider.getEntityDbTableStruct(importTableName, null);
        }
        // An empty structure is treated as a failure, the same as a null one.
        if (dbColumnDTOList == null || dbColumnDTOList.isEmpty())
        {
            // 获取表结构失败
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_TABLE_STRUCTURE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_TABLE_STRUCTURE_FAILED.getMessage());
        }
        return ResultEntity.successMessage(dbColumnDTOList);
    }

    /**
     * 获取数据库连接配置信息
     *
     * @param importFileInfoFieldParamDTO 导入文件表字段参数信息集合(用作导入和刷新字段操作)
     */
    private DataSourceVO getDataSourcePO(ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO)
    {
        // The data source cache is keyed by data source id.
        Map<Long, DataSourceVO> dataSourceMap = importFileInfoFieldParamDTO.getImportFieldLocalParamDTO().getDataSourceMap();
        DataSourceVO dataSourceVO = null;
        // On a cache miss with a null id, the method returns null without any remote call.
        if (dataSourceMap.containsKey(importFileInfoFieldParamDTO.getDataSourceId()))
        {//本地集合已有的库连接
            dataSourceVO = dataSourceMap.get(importFileInfoFieldParamDTO.getDataSourceId());

        } else if (importFileInfoFieldParamDTO.getDataSourceId() != null)
        {
            //获取数据库连接配置信息
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(importFileInfoFieldParamDTO.getDataSourceId(), importFileInfoFieldParamDTO.getPlatCode(), importFileInfoFieldParamDTO.getTokenId()).getObj();
            // Only a non-null data source is cached, so a failed lookup is retried on the next
            // call.
            if (dataSourceVO != null)
            {
                dataSourceMap.put(importFileInfoFieldParamDTO.getDataSourceId(), dataSourceVO);
            }

        }
        return dataSourceVO;
    }

    /**
     * 获取数据库连接提供器
     *
     * @param dataSourceVO
     * @param importFileInfoFieldParamDTO 导入文件表字段参数信息集合(用作导入和刷新字段操作)
     */
    private ResultEntity<DataStructProvider> getDataStructProvider(DataSourceVO dataSourceVO, ImportFileInfoFieldParamDTO importFileInfoFieldParamDTO)
    {
        // Providers are cached per data source id, so repeated imports against one source reuse
        // the same cached entry.
        Map<Long, DataStructProvider> providerMap = importFileInfoFieldParamDTO.getImportFieldLocalParamDTO().getProviderMap();
        if (providerMap.containsKey(importFileInfoFieldParamDTO.getDataSourceId()))
        {//本地集合已有的库连接
            return ResultEntity.successMessage(providerMap.get(importFileInfoFieldParamDTO.getDataSourceId()));
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);

        ResultEntity<DataStructProvider> dataBaseProviderRt = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        // Only a successful provider is cached. A failed result is returned to the caller without
        // being stored.
        if (dataBaseProviderRt.getCode() == 0)
        {

            providerMap.put(importFileInfoFieldParamDTO.getDataSourceId(), DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj());
        }
        return dataBaseProviderRt;
    }

}
