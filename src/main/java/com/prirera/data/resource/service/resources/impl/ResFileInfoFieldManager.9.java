package com.prirera.data.resource.service.resources.impl;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataTypeParamDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.FromDbSyncFileFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.resources.IResFileInfoField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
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
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@RefreshScope
public abstract class ResFileInfoFieldManager implements IResFileInfoField, IManage {
   @Autowired
   DataStandardClient dataStandardClient;

    @Autowired
   private HistoryTableManager historyTableManager;

   /**
    * Pushes each field definition onto the physical table: adds the column if missing, otherwise
    * alters it. Each field runs in its own try block, so one failure is logged and collected while
    * the rest still sync. Returns "fieldList" (the same list from tableStructInfoDTO, with created
    * columns appended) and "sbMsg" (empty unless some field failed).
    */
   private Map<String, Object> updateFileFieldToDB(List<ResFileInfoFieldPO> fileInfoFieldPOList, TableStructInfoDTO tableStructInfoDTO, DataStructProvider dataStructProvider, ResFileInfoTablePO fileInfoTable, DataSourceDTO dataSourceDTO, String platCode, String tokenId){
      Map<String, Object> result = new HashMap<>();
      StringBuilder sbMsg = new StringBuilder();
      List<String> fieldList = tableStructInfoDTO.getFieldList();
      Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
      List<String> errorFields = new ArrayList<>();
      for (ResFileInfoFieldPO item : fileInfoFieldPOList) {
         try {
            String dataItemName = item.getFieldName();
            // The table structure is looked up by the lower-cased field name, so its keys are
            // expected in lower case; a differently cased key would send an existing column down
            // the create path.
            if(!tableStructInfoDTO.getTableStruct().containsKey(dataItemName.toLowerCase())//不存在字段
            ){
               String columnType = ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class).getDBColumnType(dataSourceDTO.getType(), item.getFieldType(), platCode, tokenId);
               //创建字段
               Boolean isAdd = dataStructProvider.createColumn(fileInfoTable.getFileTableName(), dataItemName, columnType, item.getFieldLength(), item.getFieldScale(), item.getIsRequired() == 1);
               // Only a column that was actually created joins fieldList, so the caller's list
               // matches the table.
               if (isAdd) {
                  fieldList.add(dataItemName);
               } else {
                  throw new Exception("创建列sql执行异常");
               }
            } else if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(dataItemName) &&
                    !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).equalsIgnoreCase(dataItemName)) {//存在字段,id 是主键字段,isdelete是系统字段
               String dataType = getColumnType(tableStruct, item, dataSourceDTO.getType(), platCode, tokenId);
               MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
               metadataFieldVO.setDataItemName(item.getFieldName());
               metadataFieldVO.setIsPrimaryKey(item.getIsPrimaryKey());

               // 修改列，sqlserver 和 dm 使用 schema 而非库名
               String schemaName = dataStructProvider.currentDataSource.getDbName();

               // For sqlserver and dm the alter targets the schema rather than the database name;
               // every other type keeps the database name.
               if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("sqlserver") || dataStructProvider.currentDataSource.getType().equalsIgnoreCase("dm")) {
                  schemaName = dataStructProvider.currentDataSource.getDbSchema(); // 根据数据库类型获取到对应的dbschema
               }

               // A null length or scale becomes 0. The nullability flag flips isRequired: required
               // (1) gives 0, not nullable; anything else gives 1, nullable.
               Boolean isAlter = dataStructProvider.alterColumn(schemaName,fileInfoTable.getFileTableName(), (item.getFieldLength() == null ? 0 : item.getFieldLength()), (item.getFieldScale() == null ? 0 : item.getFieldScale()), dataType, (item.getIsRequired() == 1 ? 0 : 1), metadataFieldVO);

               if (!isAlter) {
                  throw new Exception("修改列sql执行异常");
               }
            }
            // Runs after either branch, so the id field gets its primary key set whether the
            // column was just created or already existed.
            if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(item.getFieldName())){//是主键
                  dataStructProvider.setTablePK(fileInfoTable.getFileTableName(), item.getFieldName());
            }
            // Descriptions are written one field at a time so a failure is charged to this field
            // alone.
            if (!setDBFieldDesc(tableStructInfoDTO, Arrays.asList(item), dataStructProvider, fileInfoTable.getFileTableName(), platCode, tokenId)) {// 设置列备注失败
               throw new Exception("修改列sql备注执行异常");
            }
         } catch (Exception ex) {
            errorFields.add(item.getFieldName());
            // With no exception message the text ends in a generic failure note in place of a
            // reason.
            String msg = "同步字段【" + item.getFieldName() +"】到数据库失败" + (StringUtils.hasText(ex.getMessage()) ? "，原因：" + ex.getMessage() : "同步到数据库失败");
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), msg, platCode, tokenId);
         }
      }
      // Failed names are joined with commas into a single summary; sbMsg stays empty when every
      // field succeeded.
      if (!errorFields.isEmpty()) {
         sbMsg.append("文件表字段【" + String.join(",", errorFields) + "】同步失败");
      }
      result.put("fieldList", fieldList);
      result.put("sbMsg", sbMsg);
      return result;
   }

   /**
    * 修改列
    * @param isNullType 0不能为空 1允许为空
    */
   public boolean alterColumn(ResFileInfoFieldPO fileInfoField, String dataType, int isNullType, DataStructProvider dataStructProvider, ResFileInfoTablePO fileInfoTable) throws Exception {
      int dataLength = fileInfoField.getFieldLength() != null ? fileInfoField.getFieldLength(): 0;
      int dataScale = fileInfoField.getFieldScale() != null ? fileInfoField.getFieldScale(): 0;
      return dataStructProvider.alterColumn(fileInfoTable.getFileTableName(), dataLength, dataScale, dataType, isNullType == 0, fileInfoField.getFieldName(), SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fileInfoField.getFieldName()));
   }

   private void syncFileFieldSuccessMsg(List<ResFileInfoFieldPO> fileInfoFieldPOList, ResFileInfoTablePO entity, String platCode, String tokenId) {
      List<String> infoItemNames = new ArrayList<>();
      for (ResFileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
         infoItemNames.add(fileInfoFieldPO.getFieldName());
      }
      // Names are joined with "、", e.g. "a、b、c", to match the message text.
      String joinedNames = org.apache.commons.lang3.StringUtils.join(infoItemNames, "、");
      logSystemInfo("同步文件表【" + entity.getFileTableName() + "】中的字段【" + joinedNames + "】到数据库成功", platCode, tokenId);
   }

   /**
    * Syncs field records from the physical table. Order matters: system columns missing from the
    * table are created first, the table is read again, and field records are updated or inserted
    * only if that read shows a primary key. The history table is saved last.
    */
   public ResultEntity<Boolean> fromDbSyncFileField(FromDbSyncFileFieldDTO fromDbSyncDTO, String platCode, String tokenId) {
      Long userId = fromDbSyncDTO.getUserId();
      Long organizationId = fromDbSyncDTO.getOrganizationId();
      ResultEntity getDataSourcePORet = getDataSourcePO(platCode, fromDbSyncDTO.getDataSourceId(), tokenId);
      // A failed data source lookup is returned unchanged to the caller.
      if (!getDataSourcePORet.getCode().equals(0)) {
         return getDataSourcePORet;
      }
      DataSourceDTO dataSourceDTO = (DataSourceDTO) getDataSourcePORet.getObj();

      List<DBColumnDTO> dt = null;
      String entityName = "";
      // 1,从文件系统表中查询出一级信息

      ResFileInfoTablePO fileInfoTable = (ServiceUtil.getResFileInfoTableDao(this.getDefaultCode(), IResourceFileInfoTableDao.class)).getFileTableById(fromDbSyncDTO.getFileTableId());
      if (fileInfoTable == null) {
         return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
      }

      // 2.1 先查出一级中下的二级字段
      List<ResFileInfoFieldPO> fileInfoFieldList = (ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class)).selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId());
      ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
      if (!getDataBaseProviderRet.getCode().equals(0)) {
         return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
      }

      DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
      entityName = fileInfoTable.getFileTableName();

      // 读取数据库表的列结构
      Map<String, Object> syncRet = getDBColumnListBySync(platCode, fileInfoTable, dataStructProvider, tokenId, fileInfoFieldList);
      dt = (List<DBColumnDTO>) syncRet.get("dt");

      handleMissingSysField(fileInfoTable.getFileTableId(), dt, tokenId, dataStructProvider, fileInfoTable.getFileTableName());

      // 2.6 再次查库的时候，上一步补充字段已经将库中的字段进行补全了
      dt = (List<DBColumnDTO>) getDBColumnListBySync(platCode, fileInfoTable, dataStructProvider, tokenId, fileInfoFieldList).get("dt");

      Map<String, Object> getColumnsRet = getColumnsByDBColumns(dt, userId, organizationId);
      int noPKCount = (int) getColumnsRet.get("noPKCount");
      List<ResFileInfoFieldPO> dtColumns = (List<ResFileInfoFieldPO>) getColumnsRet.get("dtColumns");
      Map<String, Integer> columnPkMap = (Map<String, Integer>) getColumnsRet.get("columnPkMap");
      // 2.8 如果数据库表没有主键，则不同步.
      if (noPKCount == 0) {
         return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_PRIMARY_KEY_NO_SYNC.getCode(),
                 "【" + fileInfoTable.getFileTableName() + "】表中没有主键,不能同步.");
      }
      handFileFieldBySync(dtColumns, fileInfoFieldList, dataSourceDTO, fileInfoTable, platCode, tokenId, columnPkMap);
      // The success log is only written when the table returned columns.
      if (dt != null && !dt.isEmpty()) {
         logSystemInfo("从数据库同步 文件表【" + entityName + "】从数据库同步", platCode, tokenId);
      }

      // 保存文件表的历史表
       historyTableManager.saveHistoryTableForFileTable(dataStructProvider, fileInfoTable.getFileTableId(),
                       fileInfoTable.getFileTableName(), getDefaultCode(), tokenId, DCConst.DataResourceCategory.RES);

      return ResultEntity.successMessage(true);
   }
   /**
    * Creates only the columns of records flagged as system fields whose names are absent from dt,
    * compared case-insensitively. Failures are only logged and never stop the sync, so the second
    * read shows what was really created.
    */
   private void handleMissingSysField(Long fileTableId, List<DBColumnDTO> dt, String tokenId, DataStructProvider dataStructProvider, String tableName) {

      List<ResFileInfoFieldPO>  fileInfoFieldList =  (ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class)).selectFileInfoFieldsByFileTableId(fileTableId);
      fileInfoFieldList = fileInfoFieldList.stream().filter(s ->  DCConst.TRUE.equals(s.getIsSystem())).collect(Collectors.toList());
      List<ResFileInfoFieldPO> missingFileInfoFieldList = new ArrayList<>();
      //过滤infoFieldList，列表中存在系统字段不存在于dt时，则添加到缺失列表中
      for (ResFileInfoFieldPO fileInfoField : fileInfoFieldList) {
         boolean isExist = false;
         for (DBColumnDTO column : dt) {
            if (column.getColumnName().equalsIgnoreCase(fileInfoField.getFieldName())) {
               isExist = true;
               break;
            }
         }
         if (!isExist) {
            missingFileInfoFieldList.add(fileInfoField);
         }
      }
      //在数据库表中补充缺失的字段
      for (ResFileInfoFieldPO fileInfoField : missingFileInfoFieldList) {
         try {
            // The platform code passed here is the manager's own default code, not the caller's.
            String columnType = ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class).getDBColumnType(dataStructProvider.getDbType(), fileInfoField.getFieldType(), this.getDefaultCode(), tokenId);
            Boolean isAdd = dataStructProvider.createColumn(tableName, fileInfoField.getFieldName(), columnType, fileInfoField.getFieldLength(), fileInfoField.getFieldScale(), fileInfoField.getIsRequired() == 1);
            if (!isAdd) {
               LogHelper.error("文件信息表-同步到数据库，创建列失败表【" + tableName + "】字段【" + fileInfoField.getFieldName() + "】");
            }

         } catch (Exception e) {
            LogHelper.error("文件信息表-同步到数据库-内置字段失败：" + ExceptionUtil.getStackTraceMsg(e));
         }
      }
   }

   /**
    * Matches every database column to an existing record by name, ignoring case. A match is
    * updated and an unmatched column gets a new record. Every touched record id is sent in one
    * message afterwards, and that message is sent even when no columns were found. Always returns
    * null.
    */
   private String handFileFieldBySync(List<ResFileInfoFieldPO> dtColumns, List<ResFileInfoFieldPO> fileInfoFieldPOList, DataSourceDTO dataSourceDTO, ResFileInfoTablePO fileInfoTable, String platCode, String tokenId, Map<String, Integer> columnPkMap) {
      List<Long> sendFileFieldIdList = new ArrayList<>();
      // 2.2 遍历从实体表中查到的字段列，从中找出同名的字段，若有则更新，没有则添加
      if (!dtColumns.isEmpty()) {
         for (int x = 0; x < dtColumns.size(); x++) {
            ResFileInfoFieldPO dtColumn = dtColumns.get(x);
            ResFileInfoFieldPO curFileInfoField = null;
            if (!CollectionUtils.isEmpty(fileInfoFieldPOList)){
               // The loop does not break, so if two records share a name the last one wins.
               // Records with a null name are skipped.
               for (ResFileInfoFieldPO item : fileInfoFieldPOList) {
                  if (item.getFieldName()!=null && item.getFieldName().equalsIgnoreCase(dtColumn.getFieldName())) {
                     curFileInfoField = item;
                  }
               }
            }
            /***********************获取数据类型对应的数据元***********************/
            MetadataTypeParamDTO metadataTypeParamDTO = new MetadataTypeParamDTO();
            metadataTypeParamDTO.setDbDataTypeName(dtColumn.getFieldType());
            metadataTypeParamDTO.setDbType(dataSourceDTO.getType());
            metadataTypeParamDTO.setLength(dtColumn.getFieldLength());
            metadataTypeParamDTO.setScale(dtColumn.getFieldScale());

            // The metadata type is looked up per column from its database type, length and scale.
            // A null result makes the record type fall back to "String".
            MetadataTypeVO metaDataType = (MetadataTypeVO) dataStandardClient.getMetadataTypeByDbDataTypeName(metadataTypeParamDTO , platCode, tokenId).getObj();

            if (curFileInfoField == null) {
               //创建字段
               createFileInfoFieldBySync(dtColumn, metaDataType,platCode, fileInfoTable, columnPkMap, sendFileFieldIdList);
            } else {
               //更新字段
               updateFileInfoFieldBySync(dtColumn, metaDataType, platCode,curFileInfoField, sendFileFieldIdList);
            }
         }
      }

      // 2.3 发送同步消息
      sendSyncInformationToDBMsg(sendFileFieldIdList, tokenId, fileInfoTable.getFileTableId());

      return null;

   }

   /**
    * Length, scale, description and required flag are taken from the database column, overwriting
    * what the record held.
    */
   private void updateFileInfoFieldBySync(ResFileInfoFieldPO dtColumn, MetadataTypeVO metaDataType, String platCode,ResFileInfoFieldPO curFileInfoField, List<Long> sendInfoItemIdList) {
      curFileInfoField.setFieldScale(dtColumn.getFieldScale());
      curFileInfoField.setFieldLength(dtColumn.getFieldLength());
      curFileInfoField.setDescription(dtColumn.getDescription());
      if (metaDataType != null) {
         curFileInfoField.setFieldType(metaDataType.getDataTypeName());
      } else {
         curFileInfoField.setFieldType("String");
      }
      curFileInfoField.setIsRequired(dtColumn.getIsRequired());
      curFileInfoField.setFieldStatus(DCConst.TRUE);
      curFileInfoField.setUpdateTime(new Date());

      // A column that is not required cannot stay a primary key, so the flag is cleared.
      if (DCConst.FALSE.equals(curFileInfoField.getIsRequired())){
         curFileInfoField.setIsPrimaryKey(DCConst.FALSE);
      }
      (ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class)).updateFileInfoFieldSelective(curFileInfoField);
      sendInfoItemIdList.add(curFileInfoField.getFieldId());
   }

   private void createFileInfoFieldBySync(ResFileInfoFieldPO dtColumn, MetadataTypeVO metaDataType, String platCode, ResFileInfoTablePO fileInfoTable, Map<String, Integer> columnPkMap, List<Long> sendInfoItemIdList) {
      ResFileInfoFieldPO newFileInfoFieldPO = new ResFileInfoFieldPO();
      // Copies the column's values first; the id, table, order, type and flags set below overwrite
      // the copy.
      BeanUtils.copyProperties(dtColumn, newFileInfoFieldPO);
      newFileInfoFieldPO.setFieldId(WorkerId.getNextId(Long.class));
      newFileInfoFieldPO.setFileTableId(fileInfoTable.getFileTableId());
      Integer fileInfoFieldOrderMax = (ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class)).getFileInfoFieldOrderMax(fileInfoTable.getFileTableId());
      // Appends after the current highest order, e.g. a max of 7 gives 8.
      newFileInfoFieldPO.setFieldOrder(fileInfoFieldOrderMax + 1);

      newFileInfoFieldPO.setFieldType(metaDataType != null ? metaDataType.getDataTypeName() : "String");

      // Looked up by the exact column name; a column missing from the map leaves the flag null.
      newFileInfoFieldPO.setIsPrimaryKey(columnPkMap.get(dtColumn.getFieldName()));

      // 时间
      newFileInfoFieldPO.setCreateTime(new Date());
      // Update time is set to the same instant as create time.
      newFileInfoFieldPO.setUpdateTime(newFileInfoFieldPO.getCreateTime());
      // 非删除
      newFileInfoFieldPO.setIsDelete(DCConst.FALSE);
      // Columns found in the database are recorded as user fields, never as system fields.
      newFileInfoFieldPO.setIsSystem(DCConst.FALSE);
      newFileInfoFieldPO.setFieldStatus(DCConst.TRUE);

      (ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class)).insertFileInfoField(newFileInfoFieldPO);

      sendInfoItemIdList.add(newFileInfoFieldPO.getFieldId());
   }

   // 从列表中移除状态为有效的字段
   private void removeNoNeedInfoItem(List<ResFileInfoFieldPO> fileInfoFieldList, String tokenId) {
      if (!CollectionUtils.isEmpty(fileInfoFieldList)) {
         // Walks backwards so removing an element does not shift the indexes still to be visited.
         for (int i = fileInfoFieldList.size() - 1; i >= 0; i--) {
            if (DCConst.TRUE.equals(fileInfoFieldList.get(i).getFieldStatus())) {
               fileInfoFieldList.remove(i);
            }
         }
      }
   }

   /**
    * 读取数据库表的列结构
    *
    * @return 键 dt 下为数据库表的列
    */
   private Map<String, Object> getDBColumnListBySync(String platCode, ResFileInfoTablePO fileInfoTable, DataStructProvider dataStructProvider, String tokenId, List<ResFileInfoFieldPO> fileInfoFieldList) {
      Map<String, Object> result = new HashMap<>();
      // Only the table name is used to read the structure; the other parameters do not affect the
      // result.
      List<DBColumnDTO> dt = dataStructProvider.getEntityDbTableStruct(fileInfoTable.getFileTableName(), null);

      result.put("dt", dt);
      return result;
   }
}
