package com.prirera.data.resource.service.datasync.impl;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.datasync.GetDataSourceTableTreeDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataTableFilesDTO;
import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.DragDirectoryDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncDirPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.vo.datasync.DataSourceTableTreeVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskAndDirVO;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.data.resource.service.datasync.impl.handle.AbstrcatDataSyncDatabase;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 数据同步服务
 */
@Service
public class DataSyncServiceImpl implements IDataSyncService {


    @Autowired
    IDataSyncDao iDataSyncDao;


    @Autowired
    DataStandardClient dataStandardClient;


    @Autowired
    BaseDaoImpl baseDao;


    @Value("${data-center.data-mode:mysql}")
    private String dbType;


    @Autowired
    private IQuery query;


    /**
     * Routes on three inputs. With isLazyLoad unset and no directory name it returns the database
     * list. For sqlserver or postgresql with isLazyLoad unset and no schema name, it returns that
     * directory's schemas. Otherwise it returns tables, or the whole tree when isLazyLoad is set
     * and neither name is given.
     */
    @Override
    public ResultEntity<List<DataSourceTableTreeVO>> getDataSourceTableTree(GetDataSourceTableTreeDTO tableTreeDTO, String platCode) {
        try {
            {
                // This local shadows the injected dbType field: here it is the source database
                // type from the request, not the configured storage type.
                String dbType = tableTreeDTO.getDatabaseBaseType();
                AbstrcatDataSyncDatabase dataSyncDatabaseTree = getDatasyncDataBaseTreeMap().get(dbType);

                // 数据库类型是sqlServer和postgresql时有schema
                boolean isSqlServerOrPostgresql = "sqlserver".equals(dbType) || "postgresql".equals(dbType);

                boolean isLazyLoadNull = tableTreeDTO.getIsLazyLoad() == null;

                boolean isSchemaNameEmpty = ObjectUtils.isEmpty(tableTreeDTO.getSchemaName());

                boolean isDirectoryNameEmpty = ObjectUtils.isEmpty(tableTreeDTO.getDirectoryName());


                // Any exception from here on, including a tree lookup that found no handler for
                // the type, is reported as the cannot-connect status by the catch below.
                dataSyncDatabaseTree.initDataSource(tableTreeDTO.getDataSourceId(), platCode, tableTreeDTO.getTokenId());

                GetDataTableFilesDTO getDataTableFilesDTO = new GetDataTableFilesDTO();
                getDataTableFilesDTO.setDataSourceId(tableTreeDTO.getDataSourceId());

                // The provider is built for every request, even when the database-list branch ends
                // up not using it.
                DataStructProvider dataStructProvider = getDataStructProvider(getDataTableFilesDTO, tableTreeDTO.getDirectoryName(), tableTreeDTO.getSchemaName(), platCode);
                // 懒加载未传 libraryName传空   进入 查询数据库列表  （新增调用方）
                if (isLazyLoadNull && isDirectoryNameEmpty) {
                    return ResultEntity.successMessage(dataSyncDatabaseTree.getDataBaseList(tableTreeDTO));
                    // 懒加载未传 schemaName 传空   进入 查询模式列表   （懒加载调用方）
                } else if (isSqlServerOrPostgresql && isLazyLoadNull && isSchemaNameEmpty) {
                    return ResultEntity.successMessage(dataSyncDatabaseTree.getSchemaList(dataStructProvider, tableTreeDTO.getDataSourceId(), dataStructProvider.getDbType(), tableTreeDTO.getDirectoryName(), Boolean.FALSE));
                    //  锁定最底层则查询表 （懒加载调用方）
                } else if (isLazyLoadNull && !isDirectoryNameEmpty || !isSchemaNameEmpty) {
                    // For schema databases the table list is keyed by schema, so the schema name
                    // replaces the directory name on the request DTO itself.
                    if (isSqlServerOrPostgresql) tableTreeDTO.setDirectoryName(tableTreeDTO.getSchemaName());
                    return ResultEntity.successMessage(dataSyncDatabaseTree.getTableList(dataStructProvider, tableTreeDTO.getDirectoryName(), tableTreeDTO.getDataSourceId()));
                }
                // 默认通用操作（新增调用方）
                else {
                    return ResultEntity.successMessage(dataSyncDatabaseTree.getDataSourceTableTreeVO(tableTreeDTO.getDataSourceId(), platCode, "0"));
                }
            }
        } catch (Exception e) {
            LogHelper.error("获取数据库-模式-表目录结果异常，具体错误信息：" + ExceptionUtil.getStackTraceMsg(e));
            return ResultEntity.errorMessage(StatusCodeEnum.SQLEXCEPTION_CANNOT_CONNECT_DB.getCode(), StatusCodeEnum.SQLEXCEPTION_CANNOT_CONNECT_DB.getMessage());
        }
    }

    /**
     * Returns success even when the remote data-source lookup fails; the rows then come back
     * without type and name filled in. A null list from the DAO is returned as is.
     */
    @Override
    public ResultEntity<List<DataSyncTaskAndDirVO>> getDataSyncTaskAndDirList(DCQueryModelDTO queryModelDTO, String platCode) {
        List<DataSyncTaskAndDirVO> dataSyncTaskAndDirVOList = null;
        // 根据数据查询过滤 获取 sql
        String sql = getQueryModelSql(queryModelDTO);
        Map<String, Object> param = new HashMap<String, Object>();
        // The fragment from getQueryModelSql already carries its leading " and ", or is empty when
        // no filter applies.
        param.put("where", sql);
        dataSyncTaskAndDirVOList = iDataSyncDao.selectDataSyncTaskAndDirListBySql(param);
        if (!CollectionUtils.isEmpty(dataSyncTaskAndDirVOList)) {
            try {
                // Source and target ids are gathered separately and resolved in two remote calls.
                // Rows with a null id are left out of the request.
                List<Long> sourceDataSourceIdList = dataSyncTaskAndDirVOList.stream().filter(dataSyncTask -> dataSyncTask.getSourceDataSourceId() != null)
                        .map(DataSyncTaskAndDirVO::getSourceDataSourceId).collect(Collectors.toList());
                Map<Long, DataSourceVO> sourceDataSourceMap = this.getSourceDataSourceListByDataSourceId(sourceDataSourceIdList, platCode);
                List<Long> targetDataSourceIdList = dataSyncTaskAndDirVOList.stream().filter(dataSyncTask -> dataSyncTask.getTargetDataSourceId() != null)
                        .map(DataSyncTaskAndDirVO::getTargetDataSourceId).collect(Collectors.toList());
                Map<Long, DataSourceVO> targetDataSourceMap = this.getSourceDataSourceListByDataSourceId(targetDataSourceIdList, platCode);
                dataSyncTaskAndDirVOList.stream().forEach((dataSyncTask) -> {
                    buildDataTask(dataSyncTask, targetDataSourceMap, sourceDataSourceMap);
                });
            } catch (Exception e) {
                LogHelper.error("【远程调用根据数据源id获取数据源连接失败】，具体原因" + ExceptionUtil.getStackTraceMsg(e));
            }

        }
        return ResultEntity.successMessage(dataSyncTaskAndDirVOList);
    }

    /**
     * A task whose id has no match in the map keeps its type and name unset; no error is raised.
     */
    private void buildDataTask(DataSyncTaskAndDirVO dataSyncTask, Map<Long, DataSourceVO> targetDataSourceMap, Map<Long, DataSourceVO> sourceDataSourceMap) {
        DataSourceVO targetDataSourceVO = targetDataSourceMap.get(dataSyncTask.getTargetDataSourceId());
        if (!ObjectUtils.isEmpty(targetDataSourceVO)) {
            dataSyncTask.setTargetDataType(targetDataSourceVO.getType());
            dataSyncTask.setTargetDataSourceName(targetDataSourceVO.getName());
        }
        DataSourceVO sourceDataSourceVO = sourceDataSourceMap.get(dataSyncTask.getSourceDataSourceId());

        if (!ObjectUtils.isEmpty(sourceDataSourceVO)) {
            dataSyncTask.setSourceDataType(sourceDataSourceVO.getType());
            dataSyncTask.setSourceDataSourceName(sourceDataSourceVO.getName());
        }
    }

    /**
     * An empty or null id list returns an empty map without a remote call. On duplicate ids in the
     * response, the first entry wins.
     */
    public Map<Long, DataSourceVO> getSourceDataSourceListByDataSourceId(List<Long> dataSourceIds, String platCode) {
        if (CollectionUtils.isEmpty(dataSourceIds)) {
            return new HashMap<>();
        }
        List<DataSourceVO> dataSourceList = (List<DataSourceVO>) dataStandardClient.getDataSourceListByIds(dataSourceIds, platCode, "0").getObj();
        if (!CollectionUtils.isEmpty(dataSourceList)) {
            return dataSourceList.stream().collect(Collectors.toMap(DataSourceVO::getId, Function.identity(), (k1, k2) -> k1));
        }
        return new HashMap<>();
    }


    /**
     * A null query model yields "", meaning no extra condition. sqlserver is the only configured
     * type that turns on escaping.
     */
    private String getQueryModelSql(DCQueryModelDTO queryModelDTO) {
        String sql = "";
        if (queryModelDTO != null) {
            QueryModelDTO queryModel = new QueryModelDTO();
            BeanUtils.copyProperties(queryModelDTO, queryModel);
            boolean isEscapeStr = false;
            if (dbType.equalsIgnoreCase("sqlserver")) {
                isEscapeStr = true;
            }
            sql = (String) query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
            // The " and " prefix is added only when a filter model exists and the generated
            // fragment is non-empty.
            if (queryModelDTO.getFilterModel() != null && !StringUtils.isEmpty(sql)) {
                sql = " and " + sql;
            }
        }
        return sql;
    }


    /**
     * A null parentId means the root level. All checks run before any row is written, so a failed
     * check leaves the tree unchanged.
     */
    @Override
    public ResultEntity<Boolean> dragDirectory(DragDirectoryDTO dragDirectoryDTO) {

        List<Long> sortIds = dragDirectoryDTO.getSortIds();
        // 校验父id
        if (dragDirectoryDTO.getParentId() != null) {
            DataSyncDirPO parentDataSyncDir = iDataSyncDao.selectDataSyncDirectoryById(dragDirectoryDTO.getParentId());
            if (parentDataSyncDir == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getCode(), StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getMessage());
            }
        }

        // 校验拖拽id
        DataSyncDirPO dragDataSyncDir = iDataSyncDao.selectDataSyncDirectoryById(dragDirectoryDTO.getDragId());
        if (dragDataSyncDir == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.TREE_SORT_MODEL_DRAG_NODE_NOT_EXIST.getCode(), StatusCodeEnum.TREE_SORT_MODEL_DRAG_NODE_NOT_EXIST.getMessage());
        }

        // 校验拖拽目录在目标目录中是否存在
        ResultEntity<Boolean> checkDragDirectoryIsSame = checkDragDirectoryIsSame(dragDataSyncDir, dragDirectoryDTO.getParentId());
        // Any non-zero code from the name check is returned to the caller as is, and the move is
        // abandoned.
        if (checkDragDirectoryIsSame.getCode() != 0) {
            return checkDragDirectoryIsSame;
        }
        // 同层拖拽目录排序逻辑
        if (dragDirectoryDTO.isSameLevel()) {
            List<DataSyncDirPO> childDataSyncDirList = iDataSyncDao.selectDataSyncDirectoryListByDirectoryId(dragDirectoryDTO.getParentId());
            // 过滤查询出只包含目录的id
            childDataSyncDirList = childDataSyncDirList.stream().filter(s -> DCConst.DataSyncDirectoryType.DIRECTORY.equals(s.getType())).collect(Collectors.toList());
            sameLevelSortDirectory(childDataSyncDirList, sortIds, dragDirectoryDTO.getDragId(), dragDirectoryDTO.getParentId());
            // 不同层级并且未展开
        } else if (!dragDirectoryDTO.isSameLevel() && sortIds == null || (!dragDirectoryDTO.isSameLevel() && sortIds != null && sortIds.isEmpty())) {
            differentLevelNotExpandedDirectory(dragDirectoryDTO.getParentId(), dragDataSyncDir);
            // 不同层级并且已展开
        } else {
            List<DataSyncDirPO> childDataSyncDirList = iDataSyncDao.selectDataSyncDirectoryListByDirectoryId(dragDirectoryDTO.getParentId());
            // 过滤查询出只包含目录的id
            childDataSyncDirList = childDataSyncDirList.stream().filter(s -> DCConst.DataSyncDirectoryType.DIRECTORY.equals(s.getType())).collect(Collectors.toList());
            sameLevelSortDirectory(childDataSyncDirList, sortIds, dragDirectoryDTO.getDragId(), dragDirectoryDTO.getParentId());
        }

        return ResultEntity.successMessage(true);
    }


    /**
     * 校验拖拽目录在目标目录中是否存在
     *
     * @param dragDataSyncDir 拖拽目录
     * @param parentId        目录父id
     * @return 校验结果
     */
    private ResultEntity<Boolean> checkDragDirectoryIsSame(DataSyncDirPO dragDataSyncDir, Long parentId) {
        // 校验相同目录名称
        if (DCConst.DataSyncDirectoryType.DIRECTORY.equals(dragDataSyncDir.getType()) &&
                // 目录
                ((dragDataSyncDir.getParentId() == null && parentId != null) || (dragDataSyncDir.getParentId() != null && !dragDataSyncDir.getParentId().equals(parentId)))) {
            // Only directories moving to a different parent are checked. Moves within the same
            // parent, root to root, and non-directory nodes skip it. The id is cleared and the
            // parent replaced so the node is checked as a directory under the target parent.
            SaveDataSyncDirectoryDTO saveSyncDirectoryDTO = new SaveDataSyncDirectoryDTO();
            BeanUtils.copyProperties(dragDataSyncDir, saveSyncDirectoryDTO);
            saveSyncDirectoryDTO.setParentId(parentId);
            saveSyncDirectoryDTO.setId(null);
            if (checkDataSyncDirectory(saveSyncDirectoryDTO).getCode() != 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TARGET_DIRECTORY_EXIST_SAME_NAME_DIRECTORY.getCode(), StatusCodeEnum.DATA_RESOURCE_TARGET_DIRECTORY_EXIST_SAME_NAME_DIRECTORY.getMessage());
            }
        }
        return ResultEntity.successMessage(false);
    }

    /**
     * 同层拖拽目录排序逻辑
     *
     * @param dataSyncDirList 备选目录
     * @param sortIds         同层级目录排序id集合
     * @param dragId          拖拽目录id
     * @param parentId        目录父id
     */
    private void sameLevelSortDirectory(List<DataSyncDirPO> dataSyncDirList, List<Long> sortIds, Long dragId, Long parentId) {
        // Mutates the caller's sortIds. Ids that are not directory children of the parent are
        // dropped, except the dragged id, which keeps its position.
        List<Long> directoryIdList = new ArrayList<>();
        List<Long> delDirectoryIdList = new ArrayList<>();
        for (DataSyncDirPO dataSyncDirItem : dataSyncDirList) {
            directoryIdList.add(dataSyncDirItem.getId());
        }
        for (Long sortId : sortIds) {
            boolean isEquals = false;
            for (Long directoryId : directoryIdList) {
                if (sortId.equals(directoryId)) {
                    isEquals = true;
                    break;
                }
            }
            if (!isEquals) {
                delDirectoryIdList.add(sortId);
            }
        }

        // 保留拖拽id
        for (Long delId : delDirectoryIdList) {
            if (!delId.equals(dragId)) {
                // delId is a Long, so this is remove(Object) and not remove(int index). Only the
                // first occurrence is removed.
                sortIds.remove(delId);
            }
        }

        // Orders are 1-based positions in sortIds: [7, 3, 9] gives 7→1, 3→2, 9→3.
        for (int i = 0; i < sortIds.size(); i++) {
            DataSyncDirPO dataSyncDirItem = iDataSyncDao.selectDataSyncDirectoryById(sortIds.get(i));
            dataSyncDirItem.setOrder(i + 1);
            if (!(parentId == null)) {
                dataSyncDirItem.setParentId(parentId);
            }
            iDataSyncDao.updateDataSyncDirectory(dataSyncDirItem);
            // As in differentLevelNotExpandedDirectory, a root-level parent is cleared by a
            // separate call after the update.
            if (parentId == null) {
                iDataSyncDao.updateDataSyncDirectoryParentIdIsNull(dataSyncDirItem.getId());
            }
        }
    }

    /**
     * 不同层级并且未展开
     *
     * @param parentId          目录父id
     * @param dragDataSyncDir   拖拽目录
     */
    private void differentLevelNotExpandedDirectory(Long parentId, DataSyncDirPO dragDataSyncDir) {
        // 获取要拖拽目标层级最大排序号
        int maxOrder = getMaxOrder(parentId, dragDataSyncDir.getType());
        // The node takes whatever getMaxOrder returns for the target level and type.
        dragDataSyncDir.setOrder(maxOrder);
        dragDataSyncDir.setParentId(parentId);
        iDataSyncDao.updateDataSyncDirectory(dragDataSyncDir);
        // parentId 为空时需要单独将父id置空
        if (parentId == null) {
            iDataSyncDao.updateDataSyncDirectoryParentIdIsNull(dragDataSyncDir.getId());
        }
    }


    /**
     * Only directories that have a task are processed. A directory without a task is in neither
     * list and is not deleted. A task in progress puts its directory in failedList.
     */
    @Override
    public ResultEntity<Map<String, Object>> deleteDataSyncDirQuery(ListDeleteModelDTO listDeleteModelDTO, String tokenId, String platCode) {
        ResultEntity<String> result = ListDeleteUtil.getListDeleteWhere(listDeleteModelDTO, dbType);
        // Here the success code is DCConst.FALSE; any other code is passed straight back.
        if (!result.getCode().equals(DCConst.FALSE)) {
            return ResultEntity.errorMessage(result.getCode(), result.getMsg());
        }
        StringBuilder infoMsg = new StringBuilder();
        String sql = result.getObj();
        if (!"".equals(sql)) {
            sql = "and " + sql;
        }
        // 根据删除条件获取目录id
        List<Long> ids = iDataSyncDao.selectDataSyncDirectoryIds(sql);
        List<Long> delIds = new ArrayList<>();
        List<String> successList = new ArrayList<>();
        List<String> failedList = new ArrayList<>(ids.size());
        for (Long id : ids) {
            DataSyncDirPO dataSyncDirPO = iDataSyncDao.selectDataSyncDirectoryById(id);
            DataSyncTaskPO dataSyncTask = iDataSyncDao.selectDataSyncTaskByDirId(id);
            if (ObjectUtils.isEmpty(dataSyncTask)) {
                continue;
            }
            // 当目录下任务是执行状态则删除失败，否则删除成功
            if (DCConst.DataSyncTaskRunStatus.IN_PROGRESS.equals(dataSyncTask.getRunStatus())) {
                failedList.add(String.valueOf(id));
                continue;
            }
            if (infoMsg.length() == 0) {
                infoMsg.append("删除数据同步任务 删除的数据源id【").append(id).append("】,数据同步任务名称【").append(dataSyncDirPO.getName()).append("】");
            } else {
                infoMsg.append(";数据同步任务id【").append(id).append("】,数据同步任务名称【").append(dataSyncDirPO.getName()).append("】");
            }
            delIds.add(id);
            successList.add(String.valueOf(id));
        }
        // Nothing is deleted or logged unless at least one directory passed.
        if (infoMsg.length() != 0 && successList.size() > 0) {
            // The directory rows go first. deleteDataSyncInformation still finds each task by
            // directory id because the task rows are removed only there.
            iDataSyncDao.deleteDataSyncDirectoryByIds(delIds);
            // 删除同步任务、同步的表、复制槽及关联关系
            deleteDataSyncInformation(delIds, platCode);
            logSystemInfo(infoMsg.toString(), tokenId, platCode);
        }

        Map<String, Object> resultMap = new HashMap<>();
        // 成功和失败列表
        resultMap.put("successList", successList);
        resultMap.put("failedList", failedList);
        // The message is formatted with the success count first, then the failed count.
        String delMsg = String.format(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getMessage(), successList.size(), failedList.size());
        if (failedList.isEmpty()) {
            return ResultEntity.successMessage(delMsg, resultMap);
        } else {
            // Even with failures, the successful deletions have already been written, and both
            // lists are returned with the error code.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), delMsg, resultMap);
        }
    }

    // 删除同步任务、同步的表、复制槽及关联关系
    private void deleteDataSyncInformation(List<Long> delIds, String platCode) {
        // The task is looked up again per directory id. Ids without a task are skipped.
        for (Long delId : delIds) {
            DataSyncTaskPO dataSyncTask = iDataSyncDao.selectDataSyncTaskByDirId(delId);
            if (!ObjectUtils.isEmpty(dataSyncTask)) {
                baseDao.delete(dataSyncTask.getId(), DataSyncTaskPO.class);
                // 删除表及字段关联
                deleteTables(dataSyncTask.getId(), platCode, dataSyncTask);
            }
        }
    }


    /**
     * delId is the task id, not a directory id.
     */
    private void deleteTables(Long delId, String platCode, DataSyncTaskPO dataSyncTask) {
        // 删除数据同时也删除对应的表结构信息
        List<DataSyncTaskTablesPO> dataSyncTaskTablesPOList = iDataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(delId);
        if (!CollectionUtils.isEmpty(dataSyncTaskTablesPOList)) {
            // 删除复制槽
            dropReplicationSlot(platCode, dataSyncTaskTablesPOList, dataSyncTask);
            List<Long> deleteTableIds = dataSyncTaskTablesPOList.stream().map(DataSyncTaskTablesPO::getId).collect(Collectors.toList());
            iDataSyncDao.deleteDataSyncTaskTableByIds(deleteTableIds);
            // Fields are removed by table ids gathered before the table rows were deleted.
            deleteFields(deleteTableIds);
        }
    }

}
