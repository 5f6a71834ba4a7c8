package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.LogDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteDirectoryDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.dto.standard.metadata.GetDirByUseTypeDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.datasync.FlinkTaskInfoDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * 数据资源管理
 **/
@RefreshScope
public abstract class DataResourceManager implements IDataResource, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    IDataSyncDao iDataSyncDao;

    @Autowired
    BaseDaoImpl baseDao;


    /**
     * @param save true 为修改或新增报错判断
     */
    private ResultEntity<String> checkApplyInterface(Long directoryId, String tokenId, MetadataDirectoryPO metadataDirectory, boolean save) {
        // Any interface names mean the item is in use. An empty list gives success with a null
        // payload.
        List<String> names = isDataCenterApplyDataTableApplyInterface(directoryId, tokenId, getDefaultCode());
        if (names.size() > 0) {
            //应用于接口名称
            String tip = "】、【";
            String tipEnd = "】，无法删除";
            // The save flag only changes the message ending, from "cannot delete" to "remove its
            // interface use first", worded for the item type and platform.
            if (save && DCConst.MetadataDirectoryType.DIRECTORY.equals(metadataDirectory.getDirectoryType()))
                tipEnd = "】，请先删除目录在接口中的应用";
            if (save && DCConst.MetadataDirectoryType.VIEW.equals(metadataDirectory.getDirectoryType()))
                tipEnd = "】，请先删除视图在接口中的应用";
            if (save && getDefaultCode().equals("Manage") && DCConst.MetadataDirectoryType.ITEM_INFO.equals(metadataDirectory.getDirectoryType()))
                tipEnd = "】，请先删数据资源在接口中的应用";
            if (save && getDefaultCode().equals("Collection") && DCConst.MetadataDirectoryType.ITEM_INFO.equals(metadataDirectory.getDirectoryType()))
                tipEnd = "】，请先删数数据表在接口中的应用";
            // Directory and view are matched first. Any other type is treated as a data resource
            // on Manage and as a data table otherwise.
            if (DCConst.MetadataDirectoryType.DIRECTORY.equals(metadataDirectory.getDirectoryType())) {
                if (save) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_APPLY_INTERFACE_SAVE_FAILED.getCode(), "此目录已经应用于接口【" + Joiner.on(tip).join(names) + tipEnd);
                } else {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_APPLY_INTERFACE.getCode(), "此目录已经应用于接口【" + Joiner.on(tip).join(names) + tipEnd);
                }
            }
            if (DCConst.MetadataDirectoryType.VIEW.equals(metadataDirectory.getDirectoryType())) {
                if (save) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_VIEW_INTERFACE_SAVE_FAILED.getCode(), "此视图已经应用于接口【" + Joiner.on(tip).join(names) + tipEnd);
                } else {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_VIEW_APPLY_INTERFACE.getCode(), "此视图已经应用于接口【" + Joiner.on(tip).join(names) + tipEnd);
                }
            }
            if (getDefaultCode().equals("Manage")) {
                if (save) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_MANAGE_APPLY_INTERFACE_SAVE_FAILED.getCode(), "此数据资源已经应用于接口【" + Joiner.on(tip).join(names) + tipEnd);
                } else {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_APPLY_INTERFACE.getCode(), "此数据资源已经应用于接口【" + Joiner.on(tip).join(names) + tipEnd);
                }
            }
            if (save) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_APPLY_INTERFACE_SAVE_FAILED.getCode(), "此数表已经应用于接口【" + Joiner.on(tip).join(names) + tipEnd);
            } else {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_APPLY_INTERFACE.getCode(), "此数据表已经应用于接口【" + Joiner.on(tip).join(names) + tipEnd);
            }
        }
        return ResultEntity.successMessage(null);
    }

    @Override
    public ResultEntity<Integer> getMaxDirectoryOrderByDirectoryId(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO) {
        // The next order is the current maximum plus one, e.g. a maximum of 4 gives 5. It is 1
        // when the parent has no children yet.
        ResAndDataDirectoryDTO metadataDirectory = MetadataManager.selectMaxDirectoryOrderByDirectoryId(getDirectoryTreeDataDTO.getDirectoryId(), getDirectoryTreeDataDTO.getDataResourceCategory(), getDirectoryTreeDataDTO.getPlatCode(),getDirectoryTreeDataDTO.getSpecialDatabaseId());
        if (metadataDirectory == null)
            return ResultEntity.successMessage(1);
        return ResultEntity.successMessage(metadataDirectory.getDirectoryOrder() + 1);

    }

    /**
     * Same rule as the public overload, returning the bare number.
     */
    private Integer getMaxDirectoryOrderByDirectoryId(Long directoryId, Long specialDatabaseId,Integer dataResourceCategory, String platCode) {
        ResAndDataDirectoryDTO metadataDirectory = new ResAndDataDirectoryDTO();
        metadataDirectory = MetadataManager.selectMaxDirectoryOrderByDirectoryId(directoryId,dataResourceCategory,platCode,specialDatabaseId);
        if (metadataDirectory == null)
            return 1;
        return metadataDirectory.getDirectoryOrder() + 1;
    }


    /**
     * 删除目录、视图、数据表、数据资源
     */
    @Override
    public ResultEntity<Boolean> deleteDirectoryByDirectoryId(DeleteDirectoryDTO deleteParam, String tokenId) {
        LogDTO logDTO = new LogDTO();
        logDTO.setPlatCode(deleteParam.getPlatCode());
        logDTO.setTokenId(tokenId);
        Long directoryId = deleteParam.getDirectoryId();
        // The delete check comes before the existence lookup, so it runs, with its side effects,
        // even for an id that is not found.
        ResultEntity<Boolean> checkDeleteDirectoryByDirectoryId = checkDeleteDirectoryByDirectoryId(deleteParam.getPlatCode(), tokenId, directoryId, deleteParam.getDataResourceCategory());
        if (checkDeleteDirectoryByDirectoryId.getCode() != 0)
            return checkDeleteDirectoryByDirectoryId;
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(directoryId, deleteParam.getPlatCode(), deleteParam.getDataResourceCategory());
        if (resAndDataDirectoryDTO == null)
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_NO_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_DIRECTORY_NO_EXIST.getMessage());
        // On the Standard platform, an entity that has a publish version cannot be deleted.
        if ("Standard".equals(deleteParam.getPlatCode())) {
            Boolean isPublished = isPublishedDataEntity(tokenId, deleteParam.getPlatCode(), directoryId, deleteParam.getDataResourceCategory());
            if (isPublished) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENTITY_ALREADY_PUBLISHED.getCode(), StatusCodeEnum.DATA_RESOURCE_ENTITY_ALREADY_PUBLISHED.getMessage());
            }
        }
        // The log text is built before the recursive delete, while the directory's name can still
        // be read. A directory or view is labelled by its type, and any other item by its resource
        // category.
        if (resAndDataDirectoryDTO.getDirectoryType().equals(DCConst.MetadataDirectoryType.DIRECTORY)) {
            logDTO.setMsg("删除目录 目录Id:【" + directoryId + "】,目录名称:【" + resAndDataDirectoryDTO.getDirectoryName() + "】");
        } else if (resAndDataDirectoryDTO.getDirectoryType().equals(DCConst.MetadataDirectoryType.VIEW)) {
            logDTO.setMsg("删除视图 视图Id:【" + directoryId + "】,视图名称:【" + resAndDataDirectoryDTO.getDirectoryName() + "】");
        } else if (deleteParam.getDataResourceCategory().equals(DCConst.DataResourceCategory.RES)) {
            logDTO.setMsg("删除数据资源 数据资源Id:【" + directoryId + "】,数据资源名称:【" + resAndDataDirectoryDTO.getDirectoryName() + "】");
        } else {
            logDTO.setMsg("删除数据表 数据表Id:【" + directoryId + "】,数据表名称:【" + resAndDataDirectoryDTO.getDirectoryName() + "】");
        }
        deleteDirectoryByDirectoryIdRecursion(directoryId, deleteParam.getEnableLzdp(), tokenId, deleteParam.getDataResourceCategory(), deleteParam.getPlatCode());
        //记录审计日志
        logSystemInfo(logDTO.getMsg(), deleteParam.getPlatCode(), tokenId);
        return ResultEntity.successMessage(true);
    }

    /**
     * Asks the standard service which of the given ids have a publish version. A non-empty answer
     * means this one is published.
     */
    private boolean isPublishedDataEntity(String tokenId, String platCode, Long directoryId, Integer dataResourceCategory) {
        GetDirByUseTypeDTO getDirByUseTypeDTO = new GetDirByUseTypeDTO();
        getDirByUseTypeDTO.setUseType(DCConst.VersionType.PUBLISH_VERSION);
        getDirByUseTypeDTO.setDataCategory(dataResourceCategory);
        getDirByUseTypeDTO.setDirIds(Collections.singletonList(directoryId));
        List<Long> publishedDirectoryIds = (List<Long>) dataStandardClient.getDirIdByUseType(platCode, tokenId, getDirByUseTypeDTO).getObj();
        return !CollectionUtils.isEmpty(publishedDirectoryIds);
    }

    @Override
    public ResultEntity<Boolean> checkDeleteDirectoryByDirectoryId(String platCode, String tokenId, Long directoryId, Integer dataResourceCategory) {
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(directoryId, platCode, dataResourceCategory);
        // Child entities block deletion. The error code depends on item type, resource category
        // and platform code, and the earlier branches take precedence.
        if ((Boolean) checkCurDirectoryIsExistsEntity(directoryId, dataResourceCategory, platCode).getObj()) {
            // The directory looked up above is only read when children exist.
            if (resAndDataDirectoryDTO.getDirectoryType().equals(DCConst.MetadataDirectoryType.ITEM_INFO) && DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_COLLECTION_RESOURCE_CHILD_ENTITY_EXIST.getCode(), StatusCodeEnum.DATA_COLLECTION_RESOURCE_CHILD_ENTITY_EXIST.getMessage());
            } else if (platCode.equals("Collection")) {
                if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_RES_SUBDIRECTORIES_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_RES_SUBDIRECTORIES_EXIST.getMessage());
                }
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_COLLECTION_SUBDIRECTORIES_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_COLLECTION_SUBDIRECTORIES_EXIST.getMessage());
            } else if (platCode.equals("Standard")) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENTITY_CHILD_DIRECTORY_AND_ENTITY_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_ENTITY_CHILD_DIRECTORY_AND_ENTITY_EXIST.getMessage());
            } else {
                if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_RES_SUBDIRECTORIES_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_RES_SUBDIRECTORIES_EXIST.getMessage());
                }
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_MANAGE_SUBDIRECTORIES_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_MANAGE_SUBDIRECTORIES_EXIST.getMessage());
            }
        }
        // After the child check, a directory that is a sync target table is blocked while its task
        // is in progress. Otherwise its sync records are cleaned up here.
        DataSyncTaskTablesPO taskTable = iDataSyncDao.selectOneByTargetTableDirectoryId(directoryId);
        if (!ObjectUtils.isEmpty(taskTable)) {
            //同步任务正在运行时不允许删除
            if (checkTaskTableIsRun(taskTable))
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_RUN_COPY_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_DELETE_RUN_COPY_TABLE_FAILED.getMessage());
            if (!checkDeleteTaskTable(taskTable, platCode, tokenId))
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_COPY_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_DELETE_COPY_TABLE_FAILED.getMessage());
        }
        return ResultEntity.successMessage(true);


    }
    /**
     * Despite its name this does more than check: it drops replication slots and deletes the sync
     * task records for the table, and it always returns true. It runs inside
     * checkDeleteDirectoryByDirectoryId, so those records are gone even if the caller later
     * refuses the delete.
     */
    private boolean checkDeleteTaskTable(DataSyncTaskTablesPO taskTable, String platCode, String tokenId) {
        Long dataSyncTaskId = taskTable.getDataSyncTaskId();
        DataSyncTaskPO task = iDataSyncDao.selectDataSyncTaskById(dataSyncTaskId);
        if (ObjectUtils.isEmpty(task))
            return true;
        List<DataSyncTaskTablesPO> dataSyncTaskTablesList = iDataSyncDao.selectDataSyncTableByTaskId(taskTable.getDataSyncTaskId());
        if (CollectionUtils.isEmpty(dataSyncTaskTablesList))
            return true;
        // 删除 postgresql 的逻辑复制槽
        dropReplicationSlot(platCode, dataSyncTaskTablesList, tokenId);
        // Other tables still use the task, so only this table's row is removed. When it is the
        // last table, the sync directory, the task and the table row are all removed.
        if (dataSyncTaskTablesList.size() > 1) {
            baseDao.delete(taskTable.getId(), DataSyncTaskTablesPO.class);
        } else {
            DataSyncTaskPO dataSyncTaskPO = iDataSyncDao.selectDataSyncTaskById(taskTable.getDataSyncTaskId());
            iDataSyncDao.deleteDataSyncDirectory(dataSyncTaskPO.getDataSyncDirId());
            baseDao.delete(taskTable.getDataSyncTaskId(), DataSyncTaskPO.class);
            baseDao.delete(taskTable.getId(), DataSyncTaskTablesPO.class);
        }
        return true;
    }

    /**
     * All rows in the list share one task, so the first row's task gives the source data source
     * for all of them. Slots are dropped only when that source type is "postgresql".
     */
    private void dropReplicationSlot(String platCode, List<DataSyncTaskTablesPO> dataSyncTaskTablesPOList, String tokenId) {
        DataSyncTaskTablesPO dataSyncTaskTablesPO = dataSyncTaskTablesPOList.get(0);
        DataSyncTaskPO dataSyncTaskPO = iDataSyncDao.selectDataSyncTaskById(dataSyncTaskTablesPO.getDataSyncTaskId());
        DataSourceVO dataSource = (DataSourceVO) dataStandardClient.getPlaintextDataSourceById(dataSyncTaskPO.getSourceDataSourceId(), platCode,
                tokenId).getObj();
        if ("postgresql".equals(dataSource.getType())) {
            for (DataSyncTaskTablesPO syncTaskTablesPO : dataSyncTaskTablesPOList) {
                FlinkTaskInfoDTO flinkTaskInfoDTO = JSON.parseObject(syncTaskTablesPO.getDataSyncTaskInfo(), FlinkTaskInfoDTO.class);
                // This skips rows whose task info parses to nothing and rows that have a current
                // job id.
                if (!ObjectUtils.isEmpty(flinkTaskInfoDTO) && ObjectUtils.isEmpty(flinkTaskInfoDTO.getCurrent_job_id())) {
                    DataSourceDTO dataSourceDTO = new DataSourceDTO();
                    BeanUtils.copyProperties(dataSource, dataSourceDTO);
                    dataSourceDTO.setDbName(dataSyncTaskTablesPO.getSourceDatabaseName());
                    dataSourceDTO.setDbName(dataSyncTaskTablesPO.getSourceDatabaseSchema());
                    DataStructProvider dataStructProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
                    // The slot name is "flink" plus the table row id, e.g. row 37 gives "flink37".
                    String slotName = "flink" + syncTaskTablesPO.getId();
                    dataStructProvider.pgDropReplicationSlot(slotName);
                }

            }
        }
    }

    /**
     * A task that cannot be found counts as not running.
     */
    private boolean checkTaskTableIsRun(DataSyncTaskTablesPO taskTable) {
        Long dataSyncTaskId = taskTable.getDataSyncTaskId();
        DataSyncTaskPO task = iDataSyncDao.selectDataSyncTaskById(dataSyncTaskId);
        if (!ObjectUtils.isEmpty(task) && DCConst.DataSyncTaskRunStatus.IN_PROGRESS.equals(task.getRunStatus()))
            return true;
        return false;
    }
}
