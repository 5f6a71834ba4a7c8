package com.prirera.data.resource.service.datasync.impl;

import com.alibaba.fastjson.JSON;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.datasync.FlinkTaskInfoDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataTableFilesDTO;
import com.prirera.data.resource.entity.dto.datasync.MoveDataSyncDirDTO;
import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncDirectoryDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncDirPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskFieldsPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskFieldsVO;
import com.prirera.data.resource.entity.vo.datasync.TableColumnsVO;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.flink.util.DatabaseHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.RabbitMQUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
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

@Service
public class DataSyncServiceImpl implements IDataSyncService {


    @Autowired
    IDataSyncDao iDataSyncDao;

    @Autowired
    DataStandardClient dataStandardClient;



    /**
     * 删除逻辑复制槽
     * @param platCode
     */
    private void dropReplicationSlot(String platCode, List<DataSyncTaskTablesPO> dataSyncTaskTablesPOList, DataSyncTaskPO dataSyncTask) {
        // Only the first table supplies the database name and schema used for every slot drop
        // below. An empty list throws IndexOutOfBoundsException, so callers must pass at least one
        // table.
        DataSyncTaskTablesPO dataSyncTaskTablesPO = dataSyncTaskTablesPOList.get(0);
        DataSourceVO dataSource = dataStandardClient.getPlaintextDataSourceById(dataSyncTask.getSourceDataSourceId(), platCode, "0").getObj();
        // 源数据源如果是pg，删除各任务表的复制槽
        if("postgresql".equals(dataSource.getType())) {
            for (DataSyncTaskTablesPO syncTaskTablesPO : dataSyncTaskTablesPOList) {
                // 只处理已有flink任务的表
                FlinkTaskInfoDTO flinkTaskInfoDTO = JSON.parseObject(syncTaskTablesPO.getDataSyncTaskInfo(), FlinkTaskInfoDTO.class);
                // Tables whose stored task info parses to nothing or has no current job id are
                // skipped, so no drop is tried for them.
                if (ObjectUtils.isEmpty(flinkTaskInfoDTO) || ObjectUtils.isEmpty(flinkTaskInfoDTO.getCurrent_job_id())) {
                    continue;
                }
                // 源数据源
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                // A fresh DTO is filled on each pass, so the name and schema set below never carry
                // over from an earlier iteration.
                BeanUtils.copyProperties(dataSource, dataSourceDTO);
                dataSourceDTO.setDbName(dataSyncTaskTablesPO.getSourceDatabaseName());
                dataSourceDTO.setDbSchema(dataSyncTaskTablesPO.getSourceDatabaseSchema());
                DataStructProvider dataStructProvider = DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
                // The slot name is "flink" followed by the task table id, so id 42 gives
                // "flink42".
                String slotName = "flink" + syncTaskTablesPO.getId();
                dataStructProvider.pgDropReplicationSlot(slotName);
            }
        }
    }

    /**
     * 批量删除数据同步任务字段
     * @param deleteTableIds
     */
    private void deleteFields(List<Long> deleteTableIds) {
        // This makes one select and one delete per task table id. An empty id list does nothing,
        // and tables without fields are skipped.
        for (Long dataTableId: deleteTableIds) {
            List<DataSyncTaskFieldsPO> dataSyncTaskFieldsPOList = iDataSyncDao.selectDataTaskFieldListByTaskTableId(dataTableId);
            if (!CollectionUtils.isEmpty(dataSyncTaskFieldsPOList)) {
                List<Long> deleteFieldIds = dataSyncTaskFieldsPOList.stream().map(DataSyncTaskFieldsPO::getId).collect(Collectors.toList());
                iDataSyncDao.deleteDataSyncTaskFieldByIds(deleteFieldIds);
            }
        }
    }

    /**
     * 移动数据同步目录
     * @param moveDataSyncDirDTO
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<Boolean> moveDataSyncDir(MoveDataSyncDirDTO moveDataSyncDirDTO, String platCode) {
        // 查询被移动目录
        DataSyncDirPO moveDataSyncDirPO = iDataSyncDao.selectDataSyncDirectoryById(moveDataSyncDirDTO.getMoveDirId());
        // 查询目标目录
        DataSyncDirPO targetDataSyncDirPO = iDataSyncDao.selectDataSyncDirectoryById(moveDataSyncDirDTO.getTargetDirId());
        if (targetDataSyncDirPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getCode(), StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getMessage());
        }
        // 判断目录是否重复
        SaveDataSyncDirectoryDTO saveSyncDirectoryDTO = new SaveDataSyncDirectoryDTO();
        BeanUtils.copyProperties(moveDataSyncDirPO, saveSyncDirectoryDTO);
        saveSyncDirectoryDTO.setParentId(targetDataSyncDirPO.getParentId());
        // Any non-zero code from the duplicate check is returned to the caller as it is.
        ResultEntity checkDataSyncDirectoryResult = checkDataSyncDirectory(saveSyncDirectoryDTO);
        if (checkDataSyncDirectoryResult.getCode() != 0) {
            return checkDataSyncDirectoryResult;
        }
        // 如果移动的目录已在目标目录下，不做移动处理
        if (Objects.equals(moveDataSyncDirPO.getParentId(), targetDataSyncDirPO.getId())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_MOVE_DIR_FAILURE.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_MOVE_DIR_FAILURE.getMessage());
        }
        // 如果目标目录不存在则移动失败；如果目标目录类型不为文件夹，则移动失败
        if (targetDataSyncDirPO == null || !DCConst.DataSyncDirectoryType.DIRECTORY.equals(targetDataSyncDirPO.getType())) {
            return ResultEntity.errorMessage(StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getCode(), StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getMessage());
        }
        // The parent id is changed before the order is set, so the directory is saved with both
        // the new parent and its position under it.
        moveDataSyncDirPO.setParentId(targetDataSyncDirPO.getId());
        // 设置在目标目录下的顺序号
        moveDataSyncDirPO.setOrder(getMaxOrder(targetDataSyncDirPO.getId(), DCConst.DataSyncDirectoryType.TASK));
        iDataSyncDao.updateDataSyncDirectory(moveDataSyncDirPO);
        logSystemInfo("数据同步任务【" + moveDataSyncDirPO.getName() + "】移动至目录【" + targetDataSyncDirPO.getName() + "】", moveDataSyncDirDTO.getTokenId(), platCode);
        return ResultEntity.successMessage(true);
    }

    /**
     * 系统自动日志记录info
     * @param msg
     * @param tokenId
     * @param platCode
     */
    private void logSystemInfo(String msg, String tokenId, String platCode) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        // Only the info log carries the module code. The error log publishes without it.
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        logDTO.setLogType(0);
        // The log goes out through RabbitMQ on the DC.Standard.log queue and is not written
        // locally.
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 系统自动日志记录error
     * @param msg
     * @param tokenId
     * @param platCode
     */
    private void logSystemError(String msg, String tokenId, String platCode) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 获取刷新字段列表
     * @param getDataTableFilesDTO
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<DataSyncTaskFieldsVO> getDataTableFieldList(GetDataTableFilesDTO getDataTableFilesDTO, String platCode) {
        // The private overload reads platCode from the DTO, so it has to be set here. Any value
        // sent by the caller for platCode or isRes is overwritten.
        getDataTableFilesDTO.setPlatCode(platCode);
        getDataTableFilesDTO.setIsRes(DCConst.DataResourceCategory.DATA);
        return ResultEntity.successMessage(this.getDataTableFieldList(getDataTableFilesDTO));
    }

    /**
     * 获取字段列表
     * @param getDataTableFilesDTO
     * @return
     */
    private DataSyncTaskFieldsVO getDataTableFieldList(GetDataTableFilesDTO getDataTableFilesDTO) {
        ResultEntity<DataSourceVO> dataSourceResult = dataStandardClient.getPlaintextDataSourceById(getDataTableFilesDTO.getDataSourceId(), getDataTableFilesDTO.getPlatCode(), "0");
        DataSourceVO dataSource = dataSourceResult.getObj();
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSource, dataSourceDTO);
        DataSyncTaskFieldsVO dataSyncTaskFieldsVO = null;
        DataSyncTaskPO dataSyncTaskPO = iDataSyncDao.selectDataSyncTaskById(getDataTableFilesDTO.getTaskId());
        // A missing task gives an empty result, but only after the data source has already been
        // fetched.
        if(ObjectUtils.isEmpty(dataSyncTaskPO)) {
            return new DataSyncTaskFieldsVO();
        }
        DataStructProvider dataStructProvider = this.getDataStructProvider(getDataTableFilesDTO);

        // A task that has not run always reads the live table structure. A running task uses its
        // stored fields only when a task table id is given and the target database was not
        // switched. A null switch flag counts as not switched.
        if(dataSyncTaskPO.getRunStatus() == 0) {
             //未运行
            dataSyncTaskFieldsVO = buildTableColumns(getNewFieldList(dataStructProvider, getDataTableFilesDTO), getDataTableFilesDTO);
        }else if(getDataTableFilesDTO.getTaskTableId() != null && !Boolean.TRUE.equals(getDataTableFilesDTO.getIsSwitchDataBase())) { //已运行,且不是目标数据库切换的表
            dataSyncTaskFieldsVO = buildTableColumns(getDataTableFilesDTO, dataSyncTaskPO, dataStructProvider);
        } else { //已运行,且目标数据源切换或无任务表
            dataSyncTaskFieldsVO = buildTableColumns(getNewFieldList(dataStructProvider, getDataTableFilesDTO), getDataTableFilesDTO);
        }
        return dataSyncTaskFieldsVO;
    }

    /**
     * 获取最新字段列表
     * @param dataStructProvider
     * @param getDataTableFilesDTO
     * @return
     */
    private List<DBColumnDTO> getNewFieldList(DataStructProvider dataStructProvider, GetDataTableFilesDTO getDataTableFilesDTO) {
        if (Objects.equals("mysql", dataStructProvider.getDbType())) {
            // MySQL has no separate schema, so the database name is written into the schema slot.
            // This changes the caller's DTO, and later reads of the schema name see the database
            // name.
            getDataTableFilesDTO.getSourceTableInfo().setSchemaName(getDataTableFilesDTO.getSourceTableInfo().getDatabaseName());
        }
        return dataStructProvider.getEntityDbTableStruct(getDataTableFilesDTO.getSourceTableInfo().getTableName(), getDataTableFilesDTO.getSourceTableInfo().getSchemaName(), null);
    }

    /**
     * 封装运行方式的字段列表(新的表)
     * @param entityDbTableStruct
     * @param getDataTableFilesDTO
     * @return
     */
    private DataSyncTaskFieldsVO buildTableColumns(List<DBColumnDTO> entityDbTableStruct, GetDataTableFilesDTO getDataTableFilesDTO) {
        DataSyncTaskFieldsVO dataSyncTaskFieldsVO = new DataSyncTaskFieldsVO();
        List<DataSyncTaskFieldsPO> dataSyncTaskFieldsPOList = iDataSyncDao.selectDataTaskFieldListByTaskTableId(getDataTableFilesDTO.getTaskTableId());
        // Saved fields are keyed by source field name, and Collectors.toMap throws
        // IllegalStateException if two saved fields of one task table share a source field name.
        Map<String, DataSyncTaskFieldsPO> dataSyncTaskFieldsPOMap = dataSyncTaskFieldsPOList.stream()
                .collect(Collectors.toMap(DataSyncTaskFieldsPO::getSourceFieldName, Function.identity()));
        List<TableColumnsVO> sourceFieldsVOList = entityDbTableStruct.stream().map(dbColumnDTO -> {
            TableColumnsVO tableColumnsVO = new TableColumnsVO();
            tableColumnsVO.setFieldSize(dbColumnDTO.getDataLength());
            tableColumnsVO.setDialectTypeName(dbColumnDTO.getFullColumnType());
            tableColumnsVO.setFieldName(dbColumnDTO.getColumnName());
            // Live columns are matched to saved fields by name. A column added since the last save
            // gets no id, task field id or target field id.
            if(!ObjectUtils.isEmpty(dataSyncTaskFieldsPOMap.get(dbColumnDTO.getColumnName()))) {
                DataSyncTaskFieldsPO dataSyncTaskFieldsPO = dataSyncTaskFieldsPOMap.get(dbColumnDTO.getColumnName());
                tableColumnsVO.setId(dataSyncTaskFieldsPO.getId());
                tableColumnsVO.setTaskFieldsId(dataSyncTaskFieldsPO.getId());
                tableColumnsVO.setTargetFieldId(dataSyncTaskFieldsPO.getTargetFieldId());
            }
            // 如果源数据源为sql serve类型
            if("sqlserver".equals(getDataTableFilesDTO.getType())) {
                Integer dataLength = dbColumnDTO.getDataLength();
                Integer scale =dbColumnDTO.getScale();
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                if("datetime".equalsIgnoreCase(dbColumnDTO.getDataType()) || "datetime2".equalsIgnoreCase(dbColumnDTO.getDataType())) {
                    // For datetime and datetime2, the scale is the precision shown in the
                    // brackets, so it moves into the length slot and the scale is cleared.
                    dataLength = scale;
                    scale = 0;
                }
                if(Objects.isNull(dataLength)) {
                    dataLength = 0;
                }
                sb.append(dataLength);
                // Examples: decimal with length 18 and scale 2 gives "decimal(18,2)", and
                // datetime2 with scale 7 gives "datetime2(7)". A missing length becomes 0, so int
                // with no length gives "int(0)".
                if(scale > 0) {
                    sb.append("," + scale + ")");
                } else {
                    sb.append(")");
                }
                tableColumnsVO.setFieldType(dbColumnDTO.getDataType() + sb.toString());
            } else {
                tableColumnsVO.setFieldType(dbColumnDTO.getFullColumnType());
            }
            tableColumnsVO.setIsPrimaryKey(dbColumnDTO.getIsPrimaryKey());
            // Same rule as elsewhere: only DCConst.TRUE counts as nullable, and null means
            // required.
            if(DCConst.TRUE.equals(dbColumnDTO.getIsNullAble())) { //如果字段可以为空，则设置字段非必填
                tableColumnsVO.setFieldIsRequired(DCConst.FALSE);
            } else { //字段必填
                tableColumnsVO.setFieldIsRequired(DCConst.TRUE);
            }
            tableColumnsVO.setColumnsDelete(false);
            return tableColumnsVO;
        }).collect(Collectors.toList());

        dataSyncTaskFieldsVO.setSourceColumns(sourceFieldsVOList);
        // 目标表是否为已有表
        if (getDataTableFilesDTO.getCreateTableMode() != null && Objects.equals(DCConst.CreateTableModeType.EXISTINGTABLE, getDataTableFilesDTO.getCreateTableMode())) {
            if (Objects.isNull(getDataTableFilesDTO.getCopyTableId())){
                // 清空目标表字段
                dataSyncTaskFieldsVO.setTargetColumns(null);
            } else {
                //如果是复制表则返回目标表对应的字段
                List<TableColumnsVO> tableColumnsVOS = selectTargetColumnsList(getDataTableFilesDTO, "0");
                dataSyncTaskFieldsVO.setTargetColumns(tableColumnsVOS);
            }
        } else {
            // 目标表为新建表
            List<TableColumnsVO> targetTableFieldsList;
            if (Objects.equals(getDataTableFilesDTO.getTargetDbType(), getDataTableFilesDTO.getType())) {
                //源数据库和目标数据库一致
                targetTableFieldsList = new ArrayList<>(sourceFieldsVOList);
            } else {
                //源数据库和目标数据库不一致，对类型进行对应转换
                targetTableFieldsList = entityDbTableStruct.stream()
                        .map(item -> parseRawColumnToStandardTableColumn(item, getDataTableFilesDTO.getType(), getDataTableFilesDTO.getTargetDbType(), dataSyncTaskFieldsPOMap))
                        .collect(Collectors.toList());
            }
            //添加系统字段
            if(!ObjectUtils.isEmpty(getDataTableFilesDTO)) {
                buildSysFiled(getDataTableFilesDTO.getDeleteMode(), getDataTableFilesDTO.getSyncMarkTimestamp(), getDataTableFilesDTO.getType(), targetTableFieldsList);
            }
            dataSyncTaskFieldsVO.setTargetColumns(targetTableFieldsList);
        }
        // 目标表不可编辑
        dataSyncTaskFieldsVO.setTargetEditTable(false);



        return dataSyncTaskFieldsVO;
    }

    /**
     * 将数据库字段对象，根据源类型转换为标准类型，然后进行类型转换，封装成创建表的字段对象
     * @param column 源字段对象
     * @param sourceDbType 源库类型
     * @param targetDbType 目标库类型
     * @return 封装好的字段数据
     */
    private TableColumnsVO parseRawColumnToStandardTableColumn(DBColumnDTO column, String sourceDbType, String targetDbType, Map<String, DataSyncTaskFieldsPO> dataSyncTaskFieldsPOMap) {
        String standardType;

        if("mysql".equals(sourceDbType)) {
            standardType = DatabaseHelper.parseMysqlTypeToStandard(column.getDataType());
        } else if("sqlserver".equals(sourceDbType)) {
            standardType = DatabaseHelper.parseSqlServerTypeToStandard(column.getDataType());
        } else if("postgresql".equals(sourceDbType)) {
            standardType = DatabaseHelper.parsePostgreSqlTypeToStandard(column.getDataType());
        } else {
            return null;
        }
        // Only the value of the returned pair is used, as both the field type and the dialect type
        // name.
        AbstractMap.SimpleEntry<String, String> resultType = DatabaseHelper.parseToDatabaseColumnType(standardType, column.getDataLength(), column.getScale(), targetDbType);
        TableColumnsVO resultColumn = new TableColumnsVO();
        resultColumn.setFieldSize(column.getDataLength());
        resultColumn.setFieldName(column.getColumnName());
        resultColumn.setFieldType(resultType.getValue());
        resultColumn.setDialectTypeName(resultType.getValue());
        resultColumn.setIsPrimaryKey(column.getIsPrimaryKey());
        // Only an explicit DCConst.TRUE makes a field optional. Any other value, null included,
        // makes it required.
        resultColumn.setFieldIsRequired(DCConst.TRUE.equals(column.getIsNullAble()) ? DCConst.FALSE : DCConst.TRUE);
        resultColumn.setColumnsDelete(false);
        if(!ObjectUtils.isEmpty(dataSyncTaskFieldsPOMap.get(column.getColumnName()))) {
            DataSyncTaskFieldsPO dataSyncTaskFieldsPO = dataSyncTaskFieldsPOMap.get(column.getColumnName());
            resultColumn.setId(dataSyncTaskFieldsPO.getId());
            resultColumn.setTaskFieldsId(dataSyncTaskFieldsPO.getId());
            resultColumn.setTargetFieldId(dataSyncTaskFieldsPO.getTargetFieldId());
        }
        return resultColumn;
    }

    private String getSliceFieldType(String fullColumnType) {
        if (fullColumnType != null) {
            int index = fullColumnType.indexOf("(");
            if (index != -1) {
                // Strips the length part of a type, so "varchar(255)" gives "varchar". Null, or a
                // type without "(", is returned unchanged.
                return fullColumnType.substring(0, index);
            }
        }
        return fullColumnType;
    }

    /**
     * 添加系统字段
     * @param deleteMode
     * @param syncMarkTimestamp
     * @param type
     * @param targetTableFieldsList
     */
    private List<TableColumnsVO> buildSysFiled(Integer deleteMode, Integer syncMarkTimestamp, String type, List<TableColumnsVO> targetTableFieldsList) {
        // This changes the list passed in and returns that same list. The delete flag is always
        // added before the last-modify-time field.
        if(Objects.equals(deleteMode, DCConst.DataSyncField.START_SYNC_FIELD)) {
            TableColumnsVO tableColumnsVO = new TableColumnsVO();
            tableColumnsVO.setFieldSize(0);
            tableColumnsVO.setDialectTypeName("int");
            tableColumnsVO.setFieldName(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)) ;
            tableColumnsVO.setFieldType("int");
            tableColumnsVO.setIsPrimaryKey(0);
            tableColumnsVO.setColumnsDelete(false);
            targetTableFieldsList.add(tableColumnsVO);
        }
        if(Objects.equals(syncMarkTimestamp, DCConst.DataSyncField.START_SYNC_FIELD)) {
            TableColumnsVO tableColumnsVO = new TableColumnsVO();
            tableColumnsVO.setFieldSize(3);
            // The type here is the source database type, as passed by buildTableColumns. The
            // dialect name keeps a space after "(", giving for example "datetime2( " followed by
            // FILED_SIZE and ")".
            if ("sqlserver".equals(type)){
                tableColumnsVO.setDialectTypeName("datetime2" +"( " + DCConst.DataSyncField.FILED_SIZE + ")");
                tableColumnsVO.setFieldType("datetime2");
            } else {
                tableColumnsVO.setDialectTypeName("datetime"+"( " + DCConst.DataSyncField.FILED_SIZE + ")");
                tableColumnsVO.setFieldType("datetime");
            }
            tableColumnsVO.setFieldName(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME));
            tableColumnsVO.setIsPrimaryKey(0);
            tableColumnsVO.setColumnsDelete(false);
            targetTableFieldsList.add(tableColumnsVO);
        }
        return targetTableFieldsList;
    }


}
