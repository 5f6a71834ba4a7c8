package com.prirera.data.resource.service.datasync.impl;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.datasync.DataSyncTableDTO;
import com.prirera.data.resource.entity.dto.datasync.DataSyncTaskDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataSourceTableTreeDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataTableFilesDTO;
import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncTaskDTO;
import com.prirera.data.resource.entity.dto.metadata.SyncItemInfosToDbDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.vo.datasync.DataSourceTableTreeVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskFieldsVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskVO;
import com.prirera.data.resource.entity.vo.datasync.TableColumnsVO;
import com.prirera.data.resource.entity.vo.metadata.SelectMetadataEntityVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.data.resource.service.datasync.impl.flink.DataSyncExecutor;
import com.prirera.data.resource.service.datasync.impl.handle.FieldTypeValidatorHandler;
import com.prirera.data.resource.service.datasync.impl.statistics.DataSyncStatisticsHandler;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.flink.entity.cdc.StructChangeMsg;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.BusinessException;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Service
public class DataSyncServiceImpl implements IDataSyncService {
    @Autowired
    IDataSyncDao iDataSyncDao;
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    BaseDaoImpl baseDao;
    @Autowired
    DataSyncExecutor dataSyncExecutor;
    @Autowired
    IResAndDataResource iResAndDataResource;
    /**
     * 创建物理表
     */
    private Boolean createPhysicalTable(DataSyncTaskPO saveDataSyncTaskDTO, String platCode, String tokenId, MetadataEntityVO metadataEntityVO,DataSyncTableDTO syncTableDTO) {
        if(ObjectUtils.isEmpty(syncTableDTO)){ return false;}
        try {
            SyncItemInfosToDbDTO syncItemInfosToDbDTO = SyncItemInfosToDbDTO.class.newInstance();
            syncItemInfosToDbDTO.setDataSourceId(syncTableDTO.getTargetDataSourceId());
            syncItemInfosToDbDTO.setDirectoryId(metadataEntityVO.getDirectoryId());
            syncItemInfosToDbDTO.setEntityId(metadataEntityVO.getEntityId());
            ListDeleteModelDTO listDeleteModelDTO = new ListDeleteModelDTO();
            listDeleteModelDTO.setSelectAll(true);
            syncItemInfosToDbDTO.setFilterModel(listDeleteModelDTO);
            DataStructProvider provider = createProvider(metadataEntityVO.getDataSourceId(), syncTableDTO.getTargetDatabaseName(), syncTableDTO.getTargetDatabaseSchema(), tokenId, platCode);
            // Whether the table exists is checked by the metadata entity's table name in the
            // database and schema given for the target.
            Boolean existsTable = provider.isExistsTable(metadataEntityVO.getEntityTableName());
            // Runs before either branch so that every target column carries the length parsed from
            // its field type.
            buildTargetField(syncTableDTO.getTargetColumns());
            if(Boolean.TRUE.equals(existsTable)){
                List<DBColumnDTO> tableStruct = provider.getEntityDbTableStruct(metadataEntityVO.getEntityTableName(), null);
                return alterCopyTableColumns(provider, metadataEntityVO, tableStruct,syncTableDTO.getTargetColumns());
            }else{
                return dataSyncExecutor.createTargetTable(saveDataSyncTaskDTO, metadataEntityVO, syncTableDTO.getTargetColumns(), provider, platCode, tokenId);
            }
        }catch (Exception e){
            LogHelper.error("创建物理表失败，具体信息："+ExceptionUtil.getStackTraceMsg(e));
            logSystemError("数据同步创建物理表【"+metadataEntityVO.getEntityTableName()+"】失败，具体原因："+ExceptionUtil.getStackTraceMsg(e),tokenId,platCode);
            throw new BusinessException(StatusCodeEnum.DATA_RESOURCE_CREATE_PHYSICAL_TABLE_FAILED.getCode(), ExceptionUtil.getStackTraceMsg(e));
        }
    }

    /**
     * Changes the given columns in place and returns the same list. An empty or null list is left
     * as is.
     */
    private List<TableColumnsVO> buildTargetField(List<TableColumnsVO> targetColumns){
        if(!CollectionUtils.isEmpty(targetColumns)){
            targetColumns.forEach(tableColumnsVO -> {
                Map<String, Object> paramsMap = FieldTypeValidatorHandler.parseFieldType(tableColumnsVO.getFieldType());
                tableColumnsVO.setFieldSize((Integer) paramsMap.get("length"));
            });
         }
        return targetColumns;
    }

    /**
     * Syncs an existing target table to the target columns. Returns false on the first column that
     * fails; columns already added or altered stay changed. Existing columns are matched
     * case-insensitively, and the later of two same-named columns wins.
     */
    private Boolean alterCopyTableColumns(DataStructProvider provider, MetadataEntityVO entity, List<DBColumnDTO> tableStruct, List<TableColumnsVO> targetColumns) {
        Map<String, DBColumnDTO> lowerCaseTableColumnMap = tableStruct.stream().collect(Collectors.toMap(item -> item.getColumnName().toLowerCase(), Function.identity(), (k1, k2) -> k2));
        for (TableColumnsVO targetColumn : targetColumns) {
            String fieldName = targetColumn.getFieldName();
            if (StringUtils.isEmpty(fieldName)) {
                continue;
            }
            DBColumnDTO tableColumn = lowerCaseTableColumnMap.get(fieldName.toLowerCase());
            Map<String, Object> map = FieldTypeValidatorHandler.parseFieldType(targetColumn.getFieldType());
            String type = (String) map.get("type");
            // A size already set on the column takes precedence over the length parsed from the
            // field type.
            Integer length = targetColumn.getFieldSize() == null? (Integer) map.get("length"):targetColumn.getFieldSize();
            Integer scale = (Integer) map.get("dataScale");
            boolean isPrimary = DCConst.TRUE.equals(targetColumn.getIsPrimaryKey());
            try {
                if (tableColumn == null){
                    // 新增字段
                    provider.addColumn(entity.getEntityTableName(), targetColumn.getFieldName(), type, targetColumn.getIsPrimaryKey(), isPrimary ? DCConst.FALSE : DCConst.TRUE, length, scale);
                }else if(!(Objects.equals(tableColumn.getDataType(), type) && Objects.equals(tableColumn.getDataLength(), length) && Objects.equals(tableColumn.getScale(), scale) && Objects.equals(tableColumn.getIsNullAble(), targetColumn.getIsPrimaryKey()))){
                    // 修改字段
                    provider.alterColumn(entity.getEntityTableName(), length, scale, type, !isPrimary, targetColumn.getFieldName(), isPrimary);
                }
            } catch (Exception e) {
                LogHelper.error("创建或修改副本表字段失败,tableName:" + entity.getEntityTableName() + ",type:" + targetColumn.getFieldType(), ExceptionUtil.getStackTraceMsg(e));
                return false;
            }
        }
        // Keys are compared as sets of lower-cased names, so a change in key order alone does not
        // rebuild the key. Example: before {id}, after {ID, code} differ, so the key is dropped
        // and set again as id, code.
        Map<String, TableColumnsVO> afterPK = targetColumns.stream().filter(item -> DCConst.TRUE.equals(item.getIsPrimaryKey())).collect(Collectors.toMap(item -> item.getFieldName().toLowerCase(), Function.identity(), (k1, k2) -> k2));
        Map<String, DBColumnDTO> beforePK = tableStruct.stream().filter(item -> DCConst.TRUE.equals(item.getIsPrimaryKey())).collect(Collectors.toMap(item -> item.getColumnName().toLowerCase(), Function.identity(), (k1, k2) -> k2));
        if(!Objects.equals(new HashSet(beforePK.keySet()),new HashSet(afterPK.keySet()))){
            // The old key is dropped before the new one is set, so that both are never defined at
            // once.
            provider.delTablePK(entity.getEntityTableName(), null);
            provider.setTablePKs(entity.getEntityTableName(), new ArrayList<>(afterPK.keySet()));
        }
        return true;
    }

    /**
     * Requires an existing task for taskId, because Spring's copyProperties rejects a null target.
     * Fields set after the copy override the copied values, so a saved task always restarts as not
     * started, not deleted and with fresh statistics.
     */
    public DataSyncTaskPO saveSyncTask(SaveDataSyncTaskDTO saveDataSyncTaskDTO, String tokenId) {
        DataSyncTaskDTO dataSyncTaskDTO = saveDataSyncTaskDTO.getDataSyncTask();

        DataSyncTaskPO dataSyncTaskPO = iDataSyncDao.selectDataSyncTaskById(saveDataSyncTaskDTO.getTaskId());
        // Copies every readable property of the request onto the stored record, including null
        // values.
        BeanUtils.copyProperties(dataSyncTaskDTO,dataSyncTaskPO);
        dataSyncTaskPO.setUpdateTime(new Date());
        UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(tokenId);
        dataSyncTaskPO.setOrgIdRecord(userInfo.getOrganizationId());
        dataSyncTaskPO.setUserIdRecord(userInfo.getUserId());
        dataSyncTaskPO.setRunStatus(DCConst.DataSyncTaskRunStatus.NOT_STARTED);
        dataSyncTaskPO.setId(saveDataSyncTaskDTO.getTaskId());
        dataSyncTaskPO.setDataSyncDirId(saveDataSyncTaskDTO.getDataSyncTask().getDataSyncDirId());
        dataSyncTaskPO.setIsDelete(0);
        dataSyncTaskPO.setReadWriteStatistics(DataSyncStatisticsHandler.TASK_STATISTICS_INIT);
        dataSyncTaskPO.setDirtyDataThresholdValue(saveDataSyncTaskDTO.getDataSyncTask().getDirtyDataThresholdValue());
        dataSyncTaskPO.setUserNameRecord(dataSyncTaskPO.getUserNameRecord());
        baseDao.update(dataSyncTaskPO);
        return dataSyncTaskPO;
    }

    @Override
    public ResultEntity<List<DirectoryTreeVO>> getExistingCopyTableDirectory(String platCode, String tokenId, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO) {
        List<DataSyncTaskTablesPO> dataSyncTaskTablesPOList = null;
        ResultEntity<DataSourceVO> dataSourceResult = dataStandardClient.getPlaintextDataSourceById(getDirectoryTreeDataDTO.getTargetDataSourceId(),platCode,"0");
        DataSourceVO dataSource = dataSourceResult.getObj();
        if(Objects.equals("mysql",dataSource.getType())){
            dataSyncTaskTablesPOList = iDataSyncDao.selectDataSyncTableByDataBaseNameMysql(getDirectoryTreeDataDTO.getTargetDataBaseName());
        } else if (Objects.equals("sqlserver",dataSource.getType())) {
            dataSyncTaskTablesPOList = iDataSyncDao.selectDataSyncTableByDataBaseNameSqlServer(getDirectoryTreeDataDTO.getTargetDataBaseName(), getDirectoryTreeDataDTO.getTargetDataSchemaName());
            // For sqlserver, the database query is further narrowed to tables whose metadata
            // schema matches the requested schema.
            dataSyncTaskTablesPOList = buildDataSyncTaskTablesPOList(dataSyncTaskTablesPOList, getDirectoryTreeDataDTO, platCode, getDirectoryTreeDataDTO.getDataResourceCategory());
        }
        // 一个没有这样的表
        if(CollectionUtils.isEmpty(dataSyncTaskTablesPOList)){
            return ServiceUtil.getDataResourceManager(platCode,IDataResource.class).getExistCopyTable(platCode,getDirectoryTreeDataDTO,null);
        }
        // One table may appear in several tasks, so directory ids are de-duplicated.
        List<Long> existingCopyTable = dataSyncTaskTablesPOList.stream().map(DataSyncTaskTablesPO::getTargetTableDirectoryId).distinct().collect(Collectors.toList());
        // 获取已关联的目录列表
        getDirectoryTreeDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        List<DirectoryTreeVO> directoryTreeVOList = ServiceUtil.getDataResourceManager(platCode,IDataResource.class).getExistCopyTable(platCode,getDirectoryTreeDataDTO,existingCopyTable).getObj();
        Long targetDataSourceId = getDirectoryTreeDataDTO.getTargetDataSourceId();
        DataSourceVO dataSourceVO = dataStandardClient.getPlaintextDataSourceById(targetDataSourceId, platCode, tokenId).getObj();
        if(!ObjectUtils.isEmpty(dataSourceVO)){
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO,dataSourceDTO);
            dataSourceDTO.setDbName(getDirectoryTreeDataDTO.getTargetDataBaseName());
            if("sqlserver".equals(dataSourceVO.getType())){
                dataSourceDTO.setDbSchema(getDirectoryTreeDataDTO.getTargetDataSchemaName());
            }
            ResultEntity<List<String>> dataBaseNameListResult = dataStandardClient.getDataBaseNameList(dataSourceDTO, platCode, "0");
            List<String> obj = dataBaseNameListResult.getObj();
        }
        return  ResultEntity.successMessage(directoryTreeVOList);
    }

    /**
     * Makes one remote metadata call per row. Rows with no metadata entity are dropped.
     */
    private List<DataSyncTaskTablesPO> buildDataSyncTaskTablesPOList(List<DataSyncTaskTablesPO> dataSyncTaskTablesPOList, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, String platCode, Integer dataResourceCategory) {
        List<DataSyncTaskTablesPO> dataSyncTaskTablesPOS = new ArrayList<>();
        for (DataSyncTaskTablesPO dataSyncTaskTablesPO : dataSyncTaskTablesPOList) {
            Long targetTableDirectoryId = dataSyncTaskTablesPO.getTargetTableDirectoryId();
            SelectMetadataEntityVO metadataEntity = iResAndDataResource.getMetadataEntityByDirectoryIdForMetadata(targetTableDirectoryId, "0", platCode, null).getObj();
            if(!ObjectUtils.isEmpty(metadataEntity) && Objects.equals(metadataEntity.getDataSchemaName(),getDirectoryTreeDataDTO.getTargetDataSchemaName())){
                dataSyncTaskTablesPOS.add(dataSyncTaskTablesPO);
            }
        }
        return dataSyncTaskTablesPOS;
    }

    @Override
    public ResultEntity<DataSyncTaskVO> getDataSyncTaskDetails(Long taskId, String platCode, String tokenId) {
        DataSyncTaskPO dataSyncTaskById = iDataSyncDao.selectDataSyncTaskById(taskId);
        DataSyncTaskTablesPO taskTables = iDataSyncDao.selectDataSyncTaskTableOne(taskId);
        DataSyncTaskVO dataSyncTaskVO = new DataSyncTaskVO();
        if(!ObjectUtils.isEmpty(dataSyncTaskById)){
            BeanUtils.copyProperties(dataSyncTaskById,dataSyncTaskVO);
            try {
                DataSourceVO sourceDataSource = dataStandardClient.getPlaintextDataSourceById(dataSyncTaskVO.getSourceDataSourceId(), platCode, tokenId).getObj();
                DataSourceVO targetDataSource = dataStandardClient.getPlaintextDataSourceById(dataSyncTaskVO.getTargetDataSourceId(), platCode, tokenId).getObj();
                dataSyncTaskVO.setSourceDbType(sourceDataSource.getType());
                dataSyncTaskVO.setTargetDbType(targetDataSource.getType());
                // taskTables may be null when the task has no tables. The resulting exception is
                // caught below.
                dataSyncTaskVO.setTargetDataBaseName(taskTables.getTargetDatabaseName());
                if("sqlserver".equals(targetDataSource.getType()) || "postgresql".equals(targetDataSource.getType())){
                    MetadataManager.selectIsMasterMetadataEntityByDirectoryId(taskTables.getTargetTableDirectoryId(), DCConst.DataResourceCategory.DATA, platCode, tokenId);
                    // The target schema is taken from the task table's source schema.
                    dataSyncTaskVO.setTargetDatabaseSchema(taskTables.getSourceDatabaseSchema());
                }
                GetDataSourceTableTreeDTO getDataSourceTableTreeDTO = new GetDataSourceTableTreeDTO();
                getDataSourceTableTreeDTO.setSyncTaskId(taskId);
                getDataSourceTableTreeDTO.setDatabaseBaseType(sourceDataSource.getType());
                GetDataTableFilesDTO getDataTableFilesDTO = new GetDataTableFilesDTO();
                getDataTableFilesDTO.setDataSourceId(dataSyncTaskVO.getSourceDataSourceId());
                getDataTableFilesDTO.setType(sourceDataSource.getType());
                getDataSourceTableTreeDTO.setGetDataTableFilesDTO(getDataTableFilesDTO);
                getDataSourceTableTreeDTO.getGetDataTableFilesDTO().setPlatCode(platCode);
                List<DataSourceTableTreeVO> dataSourceTableTreeVOList = buildExistTree(iDataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(getDataSourceTableTreeDTO.getSyncTaskId()),sourceDataSource.getType(),getDataSourceTableTreeDTO.getGetDataTableFilesDTO());
                dataSyncTaskVO.setDataSourceTableTreeVOList(dataSourceTableTreeVOList);
            }catch (Exception e){
                LogHelper.error("【远程调用获取数据源信息失败, 具体信息，"+ ExceptionUtil.getStackTraceMsg(e));
            }
        }
        return ResultEntity.successMessage(dataSyncTaskVO);
    }
    @Override
    public ResultEntity<DataSyncTaskFieldsVO> getSelectedTableFields(String platCode, String tokenId, GetDataTableFilesDTO getDataTableFilesDTO) {
        // The platform code must be on the request before the columns are selected.
        getDataTableFilesDTO.setPlatCode(platCode);
        DataSyncTaskFieldsVO dataSyncTaskFieldsVO = new DataSyncTaskFieldsVO();
        List<TableColumnsVO> tableColumnsVOS = this.selectTargetColumnsList(getDataTableFilesDTO,tokenId);
        dataSyncTaskFieldsVO.setTargetColumns(tableColumnsVOS);
        return ResultEntity.successMessage(dataSyncTaskFieldsVO);
    }

    @Override
    public void changeStruct(StructChangeMsg structChangeMsg, String platCode) {
        if("ADD".equals(structChangeMsg.getOp())){//新增
            this.addFieldStruct(structChangeMsg,platCode);
        }else if("CHANGE".equals(structChangeMsg.getOp())){//变更
            this.updateFieldStruct(structChangeMsg,platCode);
        }else if("DELETE".equals(structChangeMsg.getOp())){//删除
            this.deleteFieldStruct(structChangeMsg);
        }
    }

    /**
     * Updates the task field matched by the mapping id and the source field name. No platform code
     * is needed for this.
     */
    private void deleteFieldStruct(StructChangeMsg structChangeMsg) {
        iDataSyncDao.updateDataSyncTaskField(structChangeMsg.getMappingId(),structChangeMsg.getSourceFieldName());
    }

}
