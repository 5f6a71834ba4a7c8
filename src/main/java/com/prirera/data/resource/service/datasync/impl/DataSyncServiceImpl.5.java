package com.prirera.data.resource.service.datasync.impl;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.datasync.DataSyncTableDTO;
import com.prirera.data.resource.entity.dto.datasync.DataSyncTaskDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataTableFilesDTO;
import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncTaskDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskFieldsVO;
import com.prirera.data.resource.entity.vo.datasync.TableColumnsVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.data.resource.service.datasync.impl.flink.DataSyncExecutor;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.BusinessException;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.DBKeywordUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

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


    /**
     * 检查表字段是否为数据库关键字
     *
     * @param sourceTableColumns
     * @param syncTableDTO
     * @return
     */
    public Map<String, Object> checkIsDBKeyword(List<TableColumnsVO> sourceTableColumns, DataSyncTableDTO syncTableDTO, String platCode) {
        DataSourceVO dataSource = null;
        Map<String, Object> resultMap = new HashMap<>();
        Boolean result = false;
        String keyword = null;
        try {
            ResultEntity<DataSourceVO> dataSourceResult = dataStandardClient.getPlaintextDataSourceById(syncTableDTO.getTargetDataSourceId(), platCode, "0");
            dataSource = dataSourceResult.getObj();
        } catch (Exception e) {
            // The lookup failure is only logged. The empty VO has no type, so the check below
            // answers false for it.
            dataSource = new DataSourceVO();
            LogHelper.error("获取数据源连接信息失败，具体原因：" + ExceptionUtil.getStackTraceMsg(e));
        }
        // Only SQL Server targets are checked. Any other type yields isDBKeyword=false and no
        // "keyword" entry in the map.
        if (!Objects.equals("sqlserver", dataSource.getType())) {
            resultMap.put("isDBKeyword", result);
            return resultMap;
        }
        if (!CollectionUtils.isEmpty(sourceTableColumns)) {
            // Stops at the first keyword found, so "keyword" holds only that column name, or null
            // when none matches.
            for (TableColumnsVO sourceTableColumn : sourceTableColumns) {
                if (DBKeywordUtil.isDBKeyword(sourceTableColumn.getFieldName(), dataSource.getType())) {
                    result = true;
                    keyword = sourceTableColumn.getFieldName();
                    break;
                }
            }
        }
        resultMap.put("keyword", keyword);
        resultMap.put("isDBKeyword", result);
        return resultMap;
    }

    /**
     * 检查表主键数
     *
     * @param tableColumns
     * @return
     */
    private boolean checkPrimaryKey(List<TableColumnsVO> tableColumns) {
        // Returns true when no column is flagged as primary key. Counting stops at the first
        // column whose flag is empty, so flags [1, null, 1] give a count of 1 and false, while
        // [null, 1] give 0 and true.
        int count = 0;
        for (TableColumnsVO column : tableColumns) {
            if (ObjectUtils.isEmpty(column.getIsPrimaryKey())) {
                break;
            }
            if (column.getIsPrimaryKey() == 1) {
                count += 1;
            }
        }
        return count == 0 ? true : false;
    }

    /**
     * 是否可以跳转数据库
     *
     * @param syncTableDTO
     * @param platCode
     * @return
     */
    private boolean checkPhysicalTable(DataSyncTableDTO syncTableDTO, String platCode) {
        // The data source is fetched before the early returns below, so the remote lookup runs
        // even when the method then returns true at once.
        ResultEntity<DataSourceVO> dataSourceResult = dataStandardClient.getPlaintextDataSourceById(syncTableDTO.getTargetDataSourceId(), platCode, "0");
        DataSourceVO dataSource = dataSourceResult.getObj();
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSource,dataSourceDTO);
        dataSourceDTO.setDbSchema(syncTableDTO.getTargetDatabaseSchema());
        dataSourceDTO.setDbName(syncTableDTO.getTargetDatabaseName());
        //物理表是否存在
        Integer integer = null;
        DataSyncTaskTablesPO dataSyncTaskTablesPO = null;
        //选择已存在表时直接通过
        if (syncTableDTO.getTargetTableCreateMode().equals(DCConst.CreateTableModeType.EXISTINGTABLE)) {
            return true;
        }
        //已保存过的同步表直接通过
        if (syncTableDTO.getId() != null) {
            return true;
        }
        try {
            DataStructProvider dataStructProvider = getDataStructProvider(dataSourceDTO);
            //检查表名是否存在
            integer = dataStructProvider.checkTableExists(syncTableDTO.getTargetTableName());
            // Only a positive count from checkTableExists blocks the jump. A null count, or any
            // exception while probing, lets it through.
            if (integer == null) {
                return true;
            }
            return integer > 0 ? false : true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 判断同步任务拷贝的表名称是否重复
     *
     * @param dataSyncTableDTO
     * @param platCode
     * @param isSwitchDatabase
     * @return
     */
    private Boolean checkExistsCopyTableName(DataSyncTableDTO dataSyncTableDTO, String platCode, Boolean isSwitchDatabase) {
        Boolean result = false;
        // Create mode 1 returns true without any directory lookup.
        if (dataSyncTableDTO.getTargetTableCreateMode() == 1) {
            //可以跳转
            return true;
        }
        MetadataDirectoryDTO metadataDirectoryDTO = new MetadataDirectoryDTO();
        metadataDirectoryDTO.setDirectoryName(dataSyncTableDTO.getTargetTableName());
        metadataDirectoryDTO.setDirectoryType(DCConst.DirectoryType.DATASCHEMA);
        metadataDirectoryDTO.setDataCategory(0);
        metadataDirectoryDTO.setPlatCode(platCode);
        //是否需要跳转数据库
        if (dataSyncTableDTO.getCopyTableDirectoryId() != null && !isSwitchDatabase) {
            metadataDirectoryDTO.setDirectoryId(dataSyncTableDTO.getCopyTableDirectoryId());
        }
        metadataDirectoryDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        result = (Boolean) ((IDataResource) ServiceUtil.getDataResourceManager(platCode, IDataResource.class)).checkExistsDirectory(metadataDirectoryDTO).getObj();
        return result;
    }

    /**
     * 判断同字段名的目标表字段名称是否可以字段匹配 并检查长度符合
     *
     * @param targetTableColumns
     * @param sourceTableMap
     */
    private static ResultEntity<Boolean> checkSameNameTargetTableFiles(List<TableColumnsVO> targetTableColumns, Map<String, TableColumnsVO> sourceTableMap) {
        ResultEntity resultEntity = new ResultEntity();
        // Every target column name must be a key of sourceTableMap. A missing one gives a null
        // entry, and the next line throws NullPointerException.
        for (TableColumnsVO targetTableColumn : targetTableColumns) {
            TableColumnsVO tableColumnsVO = sourceTableMap.get(targetTableColumn.getFieldName());
            if (!tableColumnsVO.getFieldType().equals(targetTableColumn.getFieldType())) {
                resultEntity.setCode(StatusCodeEnum.DATA_SYNC_CHECK_IS_TYPE_MISMATCH.getCode());
                resultEntity.setMsg(StatusCodeEnum.DATA_SYNC_CHECK_IS_TYPE_MISMATCH.getMessage());
            }
            // Failures do not stop the loop. Each one overwrites the code and message, so the
            // result reports the last failing check, and within one column size wins over type. A
            // column fails on size when the target is longer than the source, e.g. target 50
            // against source 20.
            if (targetTableColumn.getFieldSize() > tableColumnsVO.getFieldSize()) {
                resultEntity.setCode(StatusCodeEnum.DATA_SYNC_CHECK_IS_SIZE_INCONFORMITY.getCode());
                resultEntity.setMsg(StatusCodeEnum.DATA_SYNC_CHECK_IS_SIZE_INCONFORMITY.getMessage());
            }
        }
        // When every column passes, the entity keeps its default code and message.
        return resultEntity;
    }

    /**
     * 判断同行字段目标表名称是否可以字段匹配并检查长度符合
     *
     * @param targetTableColumns
     * @param sourceTableMap
     */
    private static ResultEntity<Boolean> checkSameRowNameTargetTableFiles(List<TableColumnsVO> targetTableColumns, Map<Integer, TableColumnsVO> sourceTableMap) {
        ResultEntity resultEntity = new ResultEntity();
        // Columns are paired by position, so sourceTableMap must hold keys 0 to size-1 of
        // targetTableColumns.
        for (int i = 0; i < targetTableColumns.size(); i++) {
            TableColumnsVO targetTableColumn = sourceTableMap.get(i);
            if (!targetTableColumns.get(i).getFieldType().equals(targetTableColumn.getFieldType())) {
                resultEntity.setCode(StatusCodeEnum.DATA_SYNC_CHECK_IS_TYPE_MISMATCH.getCode());
                resultEntity.setMsg(StatusCodeEnum.DATA_SYNC_CHECK_IS_TYPE_MISMATCH.getMessage());
            }

            // Here the map entry is the one tested as larger. A column fails when the map entry's
            // size exceeds that of the list entry at the same index, which is the reverse
            // direction from checkSameNameTargetTableFiles.
            if (targetTableColumn.getFieldSize() > targetTableColumns.get(i).getFieldSize()) {
                resultEntity.setCode(StatusCodeEnum.DATA_SYNC_CHECK_IS_SIZE_INCONFORMITY.getCode());
                resultEntity.setMsg(StatusCodeEnum.DATA_SYNC_CHECK_IS_SIZE_INCONFORMITY.getMessage());
            }
        }
        return resultEntity;
    }


    /**
     * 重新获取数据表的字段信息
     *
     * @param getDataTableFilesDTO
     * @return
     */
    @Override
    public ResultEntity<DataSyncTaskFieldsVO> reacquireTaskFields(GetDataTableFilesDTO getDataTableFilesDTO, String tokenId) {
        //获取数据库元数据 返回数据库结构的供应者
        DataStructProvider dataStructProvider = getDataStructProvider(getDataTableFilesDTO);
        DataSyncTaskFieldsVO dataSyncTaskFieldsVO = null;
        //通过id获取同步任务信息
        DataSyncTaskPO dataSyncTaskPO = iDataSyncDao.selectDataSyncTaskById(getDataTableFilesDTO.getTaskId());
        if (ObjectUtils.isEmpty(dataSyncTaskPO)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_DATA_SYNC_TASK_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_DATA_SYNC_TASK_FAILED.getMessage());
        }
        //未配置或者未启动
        if (Objects.equals(DCConst.DataSyncTaskRunStatus.NOT_CONFIGURED, dataSyncTaskPO.getRunStatus()) || Objects.equals(DCConst.DataSyncTaskRunStatus.NOT_STARTED, dataSyncTaskPO.getRunStatus())) {
            dataSyncTaskFieldsVO = buildTableColumns(getNewFieldList(dataStructProvider, getDataTableFilesDTO), getDataTableFilesDTO);
        } else if (Objects.equals(DCConst.DataSyncTaskRunStatus.PAUSE_OPERATION, dataSyncTaskPO.getRunStatus()) || Objects.equals(DCConst.DataSyncTaskRunStatus.TERMINATION, dataSyncTaskPO.getRunStatus())) { //停止，暂停
            //获取单表新增的字段数据
            dataSyncTaskFieldsVO = buildTableColumns(getNewFieldList(dataStructProvider, getDataTableFilesDTO), getDataTableFilesDTO);
        }
        // For any run status not matched above, this returns success with a null object.
        return ResultEntity.successMessage(dataSyncTaskFieldsVO);
    }

    /**
     * 返回数据库结构的供应者
     *
     * @param getDataTableFilesDTO
     * @return
     */
    private DataStructProvider getDataStructProvider(GetDataTableFilesDTO getDataTableFilesDTO) {
        //通过获取数据库id获取数据库信息
        ResultEntity<DataSourceVO> dataSourceResult = dataStandardClient.getPlaintextDataSourceById(getDataTableFilesDTO.getDataSourceId(), getDataTableFilesDTO.getPlatCode(), "0");
        DataSourceVO dataSource = dataSourceResult.getObj();
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        // Copy first, then override: the database name and schema come from the source table info,
        // not from the stored data source.
        BeanUtils.copyProperties(dataSource, dataSourceDTO);
        dataSourceDTO.setDbName(getDataTableFilesDTO.getSourceTableInfo().getDatabaseName());
        dataSourceDTO.setDbSchema(getDataTableFilesDTO.getSourceTableInfo().getSchemaName());
        //获取数据库元数据
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        return dataStructProvider;
    }



    /**
     * 保存同步任务
     *
     * @param platCode
     * @param tokenId
     * @param saveDataSyncTaskDTO
     * @return
     */
    @Override
    public ResultEntity<Boolean> saveDataSyncTask(String platCode, String tokenId, SaveDataSyncTaskDTO saveDataSyncTaskDTO) {
        return saveDataSyncTask(platCode, tokenId, saveDataSyncTaskDTO, false);
    }

    /**
     * 保存同步任务
     *
     * @param platCode
     * @param tokenId
     * @param saveDataSyncTaskDTO
     * @param execute
     * @return
     */
    @Override
    public ResultEntity<Boolean> saveDataSyncTask(String platCode, String tokenId, SaveDataSyncTaskDTO saveDataSyncTaskDTO, boolean execute) {
        // A null or empty request is treated as nothing to save and reports success.
        if (ObjectUtils.isEmpty(saveDataSyncTaskDTO)) {
            return ResultEntity.successMessage(true);
        }
        try {
            DataSyncTaskPO syncTaskPO = iDataSyncDao.selectDataSyncTaskById(saveDataSyncTaskDTO.getTaskId());
            // An unknown task id also falls through to success without saving or starting
            // anything.
            if (!ObjectUtils.isEmpty(syncTaskPO)) {
                // Order matters: NOT_STARTED with a database switch must be tested before the
                // general NOT_STARTED branch, which would otherwise take it. getIsSwitchDatabase
                // is unboxed here, so a null value throws when the task is NOT_STARTED.
                if (syncTaskPO.getRunStatus().equals(DCConst.DataSyncTaskRunStatus.NOT_CONFIGURED)) {
                    saveTaskTable(platCode, tokenId, saveDataSyncTaskDTO);
                } else if (syncTaskPO.getRunStatus().equals(DCConst.DataSyncTaskRunStatus.NOT_STARTED) && saveDataSyncTaskDTO.getIsSwitchDatabase()) {
                    //部分字段清空（兼容切换数据库切换表的场景）
                    buildTargetFieldClearFieldId(saveDataSyncTaskDTO.getDataSyncTable());
                    // Field ids are cleared first, then the task's settings are updated, then
                    // every table is saved again as a new copy table.
                    performTableModifications(saveDataSyncTaskDTO,platCode,tokenId);
                    //数据同步任务保存调用
                    saveDataSyncTaskTable(saveDataSyncTaskDTO, platCode, tokenId);
                } else if (syncTaskPO.getRunStatus().equals(DCConst.DataSyncTaskRunStatus.NOT_STARTED) || syncTaskPO.getRunStatus().equals(DCConst.DataSyncTaskRunStatus.PAUSE_OPERATION) || syncTaskPO.getRunStatus().equals(DCConst.DataSyncTaskRunStatus.TERMINATION)) {
                    updateAndSaveTable(saveDataSyncTaskDTO, platCode, tokenId);
                }
                //执行启动方法
                if (execute) {
                    // Runs after any branch, including when the run status matched none of them.
                    dataSyncExecutor.startDataSync(syncTaskPO.getId(), tokenId, false);
                }
            }
        } catch (BusinessException e) {
            // Only BusinessException becomes an error result; other exceptions propagate to the
            // caller.
            return ResultEntity.errorMessage(e.getCode(), e.getMsg());
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 修改本次任务保存参数
     * 例：为了实现同步任务切换数据库
     */
    public Boolean performTableModifications(SaveDataSyncTaskDTO saveDataSyncTaskDTO,  String platCode, String tokenId) {
        // 更新数据同步任务基本信息
        Long taskId = saveDataSyncTaskDTO.getTaskId();
        // Assumes the task exists, as saveDataSyncTask has already found it by the same id.
        DataSyncTaskPO dataSyncTaskDb = (DataSyncTaskPO) baseDao.load(taskId, DataSyncTaskPO.class);
        DataSyncTaskDTO dataSyncTaskParam = saveDataSyncTaskDTO.getDataSyncTask();
        // Sets the target data source and leaves the source unchanged. updateAndSaveTable sets the
        // source and leaves the target.
        dataSyncTaskDb.setTargetDataSourceId(dataSyncTaskParam.getTargetDataSourceId());
        dataSyncTaskDb.setSyncTableStructureChange(dataSyncTaskParam.getSyncTableStructureChange());
        dataSyncTaskDb.setDirtyDataThresholdValue(dataSyncTaskParam.getDirtyDataThresholdValue());
        dataSyncTaskDb.setDeleteMode(dataSyncTaskParam.getDeleteMode());
        dataSyncTaskDb.setSyncMarkTimestamp(dataSyncTaskParam.getSyncMarkTimestamp());
        return baseDao.updateSelective(dataSyncTaskDb);
    }

    /**
     * 清空自动创建表的目标字段id
     */
    private void buildTargetFieldClearFieldId(List<DataSyncTableDTO> dataSyncTableList) {
        Optional.ofNullable(dataSyncTableList).ifPresent(list -> {
            list.forEach(dataSyncTable -> {
                // Only automatically created tables lose their target field ids; existing-table
                // mode keeps them.
                if (Objects.equals(DCConst.CreateTableModeType.AUTOMATICTABLE, dataSyncTable.getTargetTableCreateMode())) {
                    Optional.ofNullable(dataSyncTable.getTargetColumns()).ifPresent(columns -> {
                        columns.forEach(column -> {
                            column.setTargetFieldId(null);
                        });
                    });
                }
            });
        });
    }

    /**
     * 新建同步任务时配置保存参数调用
     *
     * @param platCode
     * @param tokenId
     * @param saveDataSyncTaskDTO
     */
    private void saveTaskTable(String platCode, String tokenId, SaveDataSyncTaskDTO saveDataSyncTaskDTO) {
        saveSyncTask(saveDataSyncTaskDTO, tokenId);
        //数据同步任务保存调用
        saveDataSyncTaskTable(saveDataSyncTaskDTO, platCode, tokenId);
    }

    /**
     * 修改同步任务中单元表配置参数及保存参数调用
     *
     * @param saveDataSyncTaskDTO
     */
    private Boolean updateAndSaveTable(SaveDataSyncTaskDTO saveDataSyncTaskDTO, String platCode, String tokenId) {
        Boolean result = false;
        List<DataSyncTableDTO> dataSyncTableList = saveDataSyncTaskDTO.getDataSyncTable();
        //如果为空，则将该任务将不生效
        if (CollectionUtils.isEmpty(dataSyncTableList)) {
            return result;
        }
        List<DataSyncTaskTablesPO> dbDataSyncTaskTablesList = iDataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(saveDataSyncTaskDTO.getTaskId());
        List<Long> parsLongList = dataSyncTableList.stream().filter(table -> table.getId() != null).map(DataSyncTableDTO::getId).collect(Collectors.toList());
        List<Long> dbLongList = dbDataSyncTaskTablesList.stream().filter(table -> table.getId() != null).map(DataSyncTaskTablesPO::getId).collect(Collectors.toList());
        //找出需要删除的同步表
        List<Long> deleteTable = dbLongList.stream().filter(id -> !parsLongList.contains(id)).collect(Collectors.toList());
        DataSyncTaskPO dataSyncTaskPO = iDataSyncDao.selectDataSyncTaskById(saveDataSyncTaskDTO.getTaskId());
        for (Long aLong : deleteTable) {
            //删除复制槽
            dropReplicationSlot(platCode, dbDataSyncTaskTablesList, dataSyncTaskPO);
            baseDao.delete(aLong, DataSyncTaskTablesPO.class);
            // The field rows of the deleted table are removed together with the table row.
            iDataSyncDao.deleteDataSyncFieldByTableId(aLong);
        }
        //找到老的同步任务表数据，修改其中部分参数
        if (!ObjectUtils.isEmpty(dataSyncTaskPO)) {
            dataSyncTaskPO.setDirtyDataThresholdValue(saveDataSyncTaskDTO.getDataSyncTask().getDirtyDataThresholdValue());
            dataSyncTaskPO.setSyncTableStructureChange(saveDataSyncTaskDTO.getDataSyncTask().getSyncTableStructureChange());
            dataSyncTaskPO.setDeleteMode(saveDataSyncTaskDTO.getDataSyncTask().getDeleteMode());
            dataSyncTaskPO.setSyncMarkTimestamp(saveDataSyncTaskDTO.getDataSyncTask().getSyncMarkTimestamp());
            dataSyncTaskPO.setSourceDataSourceId(saveDataSyncTaskDTO.getDataSyncTask().getSourceDataSourceId());
            baseDao.updateSelective(dataSyncTaskPO);
        }
        for (DataSyncTableDTO syncTableDTO : dataSyncTableList) {
            if (ObjectUtils.isEmpty(syncTableDTO.getDataSyncTaskId())) {
                syncTableDTO.setDataSyncTaskId(saveDataSyncTaskDTO.getTaskId());
            }
            //拷贝数据表
            if (ObjectUtils.isEmpty(syncTableDTO.getId())) {
                MetadataEntityVO metadataEntityVO = createCopyTable(syncTableDTO, saveDataSyncTaskDTO, platCode, tokenId);
                //保存同步表配置
                saveDataSyncTaskDisposition(metadataEntityVO, syncTableDTO, tokenId, platCode);
                // This break ends the whole loop, so entries after the first new table are not
                // processed in this call.
                break;
            }
            // 修改同步表 如果没有字段不改，没有增加表
            if (CollectionUtils.isEmpty(syncTableDTO.getTargetColumns())) {
                // Likewise, a table with no target columns stops processing of every later entry,
                // not just this one.
                break;
            }
            //确定修改的同步表
            MetadataEntityPO metadataEntityPO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(syncTableDTO.getCopyTableDirectoryId(), DCConst.DataResourceCategory.DATA, platCode, tokenId);
            MetadataEntityVO metadataEntityVO = new MetadataEntityVO();
            BeanUtils.copyProperties(metadataEntityPO, metadataEntityVO);
            updateSyncTable(saveDataSyncTaskDTO, metadataEntityVO, platCode, tokenId, syncTableDTO);
        }
        result = true;
        return result;
    }

    /**
     * 数据同步任务保存调用
     *
     * @param saveDataSyncTaskDTO
     * @param platCode
     * @param tokenId
     * @return
     */
    private Boolean saveDataSyncTaskTable(SaveDataSyncTaskDTO saveDataSyncTaskDTO, String platCode, String tokenId) {
        List<DataSyncTableDTO> dataSyncTableList = saveDataSyncTaskDTO.getDataSyncTable();
        if (!CollectionUtils.isEmpty(dataSyncTableList)) {
            // Every entry gets a new copy table, whether or not it already has an id.
            for (DataSyncTableDTO syncTableDTO : dataSyncTableList) {
                if (ObjectUtils.isEmpty(syncTableDTO.getDataSyncTaskId())) {
                    syncTableDTO.setDataSyncTaskId(saveDataSyncTaskDTO.getTaskId());
                }
                //拷贝数据表
                MetadataEntityVO metadataEntityVO = createCopyTable(syncTableDTO, saveDataSyncTaskDTO, platCode, tokenId);
                //保存同步表配置
                saveDataSyncTaskDisposition(metadataEntityVO, syncTableDTO, tokenId, platCode);
            }
        }
        // Always true; an empty list saves nothing.
        return true;
    }


}
