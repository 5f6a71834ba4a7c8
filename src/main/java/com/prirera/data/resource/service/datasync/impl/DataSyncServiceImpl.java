package com.prirera.data.resource.service.datasync.impl;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.po.authorize.TokenInfoPO;
import com.prirera.core.service.login.impl.LoginImpl;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.datasync.GetDataSyncTreeDataDTO;
import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncDirectoryDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncDirPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncDirBaseVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncDirVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskAndDirVO;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.data.resource.service.datasync.impl.flink.DataSyncExecutor;
import com.prirera.data.resource.service.datasync.impl.handle.AbstrcatDataSyncDatabase;
import com.prirera.data.resource.service.datasync.impl.handle.DirectoryTreeSearcherHandler;
import com.prirera.data.resource.service.datasync.impl.handle.MysqlDataSyncDatabaseHandler;
import com.prirera.data.resource.service.datasync.impl.handle.PgsqlDataSyncDataBaseHandler;
import com.prirera.data.resource.service.datasync.impl.handle.SqlServerDataSyncDataBaseHandler;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.data.resource.service.metadata.IResAndDataDirEntity;
import com.prirera.data.resource.service.metadata.IResAndDataInfoItemManager;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.JedisUtil;
import com.prirera.framework.utils.WorkerId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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
    HistoryTableManager historyTableManager;

    @Autowired
    BaseDaoImpl baseDao;

    @Autowired
    JedisUtil jedisUtil;

    @Autowired
    DataSyncExecutor dataSyncExecutor;

    @Autowired
    IMetadataField metadataField;

    @Autowired
    MysqlDataSyncDatabaseHandler mysqlDataSyncDatabaseHandler;

    @Autowired
    SqlServerDataSyncDataBaseHandler sqlServerDataSyncDataBaseHandler;

    @Autowired
    PgsqlDataSyncDataBaseHandler pgsqlDataSyncDataBaseHandler;

    @Autowired
    IResAndDataResource iResAndDataResource;

    @Autowired
    IResAndDataInfoItemManager iResAndDataInfoItemManager;

    @Autowired
    IResAndDataDirEntity iResAndDataDirEntity;

    @Autowired
    IMetadataField iMetadataField;

    private static final Map<String, AbstrcatDataSyncDatabase> DATASYNC_DATA_BASE_TREE_MAP = new ConcurrentHashMap<>();

    private static final String DEFAULT_TOKEN = "0";

    private static final Long DEFAULT_USERID = 1000000000L;

    private static final Long DEFAULT_ORGID = 1000000000L;
    private static final String INT_FIELD_TYPE = "int";
    private static final String DATA_MYSQL_FIELD_TYPE = "datetime";
    private static final String DATA_SQL_SERVER_FIELD_TYPE = "datetime2";

    private static final Integer EXIST_TABLE = 1;
    private static final Integer AUTOMATIC_TABLE = 0;

    private static final Integer DEFAULT_LENGTH = -10;

    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    @Autowired
    private IQuery query;

    @Autowired
    LoginImpl loginImpl;

    @Override
    public ResultEntity<List<DataSyncDirVO>> getDataSyncDirectoryTreeData(GetDataSyncTreeDataDTO getDataSyncTreeDataDTO, String tokenId) {

        // 开启懒加载或进行搜索时返回树
        if (getDataSyncTreeDataDTO.getIsLazyLoading() != null || !StringUtils.isEmpty(getDataSyncTreeDataDTO.getDirectoryName())){
            List<DataSyncDirPO> dataSyncDirPOList = iDataSyncDao.selectDataSyncDirectoryListAll();
            // 树
            List<DataSyncDirVO> dataSyncDirTree = null;
            List<DataSyncDirVO> datasyncDirVOList = new ArrayList<>();
            //不返回任务
            dataSyncDirPOList = dataSyncDirPOList.stream().filter(s -> DCConst.DataSyncDirectoryType.DIRECTORY.equals(s.getType())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(dataSyncDirPOList)) {
                datasyncDirVOList = dataSyncDirPOList.stream().map(dataSyncDirPO -> {
                    DataSyncDirVO dataSyncDirVO = new DataSyncDirVO();
                    BeanUtils.copyProperties(dataSyncDirPO, dataSyncDirVO);
                    return dataSyncDirVO;
                }).collect(Collectors.toList());
            }
            dataSyncDirTree = DirectoryTreeSearcherHandler.buildDirectoryTree(datasyncDirVOList);
            // 开启模糊查询的情况
            if (!StringUtils.isEmpty(getDataSyncTreeDataDTO.getDirectoryName())) {
                String directoryName = DirectoryTreeSearcherHandler.handleLikeSql(getDataSyncTreeDataDTO.getDirectoryName());
                // The tree built above is pruned in place and then returned. Matching nodes keep
                // their ancestors as the path to them.
                treeMatch(dataSyncDirTree, directoryName);
                return ResultEntity.successMessage(dataSyncDirTree);
            }
            return ResultEntity.successMessage(dataSyncDirTree);
        }
        List<DataSyncDirPO> dataSyncDirVOList = iDataSyncDao.selectDataSyncDirectoryListByDirectoryId(getDataSyncTreeDataDTO.getParentId());
        //不返回任务
        dataSyncDirVOList = dataSyncDirVOList.stream().filter(s -> DCConst.DataSyncDirectoryType.DIRECTORY.equals(s.getType())).collect(Collectors.toList());
        // 不存在目录 也不报错
        if (CollectionUtils.isEmpty(dataSyncDirVOList)) {
            // An empty level is a success whose payload is null, not an empty list.
            return ResultEntity.successMessage(null);
        }
        //未进行懒加载 和 直接查询 返回列表
        if (!CollectionUtils.isEmpty(dataSyncDirVOList)) {
            List<DataSyncDirVO> syncDirVOList = dataSyncDirVOList.stream().map(dataSyncDirPO -> {
                DataSyncDirVO dataSyncDirVO = new DataSyncDirVO();
                BeanUtils.copyProperties(dataSyncDirPO, dataSyncDirVO);
                return dataSyncDirVO;
            }).collect(Collectors.toList());
            return ResultEntity.successMessage(syncDirVOList);
        }
        return ResultEntity.successMessage(null);
    }

    // 移除名称不匹配且没有子目录的节点
    public void treeMatch(List<DataSyncDirVO> treeList, String keyword) {
        Iterator<DataSyncDirVO> iter = treeList.iterator();
        while (iter.hasNext()) {
            DataSyncDirVO directory = iter.next();
            boolean isDirectoryMatched = DirectoryTreeSearcherHandler.containsIgnoreCase(directory.getName(), keyword);
            List<DataSyncDirVO> childrenCategoryList = directory.getChildrenDataSyncDir();
            if (!CollectionUtils.isEmpty(childrenCategoryList)) {
                // 进行递归操作
                treeMatch(childrenCategoryList, keyword);
            }
            // The child list was read before the recursive call, and that call prunes the same
            // list in place. A parent whose children were all removed is therefore dropped too,
            // unless its own name matches.
            if(isDirectoryMatched==false&&CollectionUtils.isEmpty(childrenCategoryList)) {
                iter.remove();
            }
        }
    }

    @Override
    public ResultEntity<DataSyncDirBaseVO> saveDataSyncDirectory(SaveDataSyncDirectoryDTO saveSyncDirectoryDTO, String tokenId, String platCode) {
        DataSyncDirBaseVO dataSyncDirBaseVO = new DataSyncDirBaseVO();

        UserInfoDTO userInfoDTO = TokenUtil.getUserInfoByTokenId(tokenId);

        // 先检查名称是否存在
        ResultEntity checkDataSyncDirectoryResult = checkDataSyncDirectory(saveSyncDirectoryDTO);
        // Callers treat code 0 as success. Any other code is a duplicate-name error and is
        // returned unchanged before anything is written.
        if(checkDataSyncDirectoryResult.getCode()!=0){
            return checkDataSyncDirectoryResult;
        }
        if(saveSyncDirectoryDTO.getId()==null) {
            DataSyncDirPO dataSyncDirPO = new DataSyncDirPO();
            BeanUtils.copyProperties(saveSyncDirectoryDTO, dataSyncDirPO);
            // New rows get their id from WorkerId and an order after the existing siblings of the
            // same parent and type.
            dataSyncDirPO.setId((Long) WorkerId.getNextId(Long.class));
            dataSyncDirPO.setCreateTime(new Date());
            dataSyncDirPO.setUpdateTime(new Date());
            dataSyncDirPO.setIsDelete(DCConst.FALSE);
            dataSyncDirPO.setOrgIdRecord(userInfoDTO.getOrganizationId());
            dataSyncDirPO.setUserIdRecord(userInfoDTO.getUserId());

            // 获取最大 order
            dataSyncDirPO.setOrder(getMaxOrder(saveSyncDirectoryDTO.getParentId(), saveSyncDirectoryDTO.getType()));

            // The directory row is saved before the placeholder task, which stores this row's id
            // as its dataSyncDirId.
            iDataSyncDao.saveDataSyncDirectory(dataSyncDirPO);
            BeanUtils.copyProperties(dataSyncDirPO, dataSyncDirBaseVO);

            // 如果是任务再给个任务占位
            if(DCConst.DataSyncDirectoryType.TASK.equals(saveSyncDirectoryDTO.getType())){
                // Task-type entries get a companion task row in NOT_CONFIGURED state.
                // saveDataSyncTaskAndDir later looks that row up by directory id.
                this.creatNotConfiguredTask(userInfoDTO, dataSyncDirPO);
            }

            saveDataSyncDirectoryAddLog(dataSyncDirPO, tokenId, null, platCode);
        }else{
            DataSyncDirPO dataSyncDirPO = iDataSyncDao.selectDataSyncDirectoryById(saveSyncDirectoryDTO.getId());
            DataSyncDirPO oldDataSyncDir = new DataSyncDirPO();
            // Snapshot taken before the DTO is copied over the row, so the log step can compare
            // the old name with the new one.
            BeanUtils.copyProperties(dataSyncDirPO,oldDataSyncDir);
            // 保留原有顺序
            saveSyncDirectoryDTO.setOrder(dataSyncDirPO.getOrder());
            // 改的时候只有顺序不映射
            BeanUtils.copyProperties(saveSyncDirectoryDTO, dataSyncDirPO);
            dataSyncDirPO.setUpdateTime(new Date());
            iDataSyncDao.updateDataSyncDirectory(dataSyncDirPO);
            saveDataSyncDirectoryAddLog(dataSyncDirPO, tokenId, oldDataSyncDir, platCode);
        }
        return ResultEntity.successMessage(dataSyncDirBaseVO);
    }

    private void creatNotConfiguredTask(UserInfoDTO userInfoDTO, DataSyncDirPO dataSyncDirPO) {
        DataSyncTaskPO dataSyncTask = new DataSyncTaskPO();
        dataSyncTask.setDataSyncDirId(dataSyncDirPO.getId());
        dataSyncTask.setId((Long) WorkerId.getNextId(Long.class));
        // 初始化为未配置
        dataSyncTask.setRunStatus(DCConst.DataSyncTaskRunStatus.NOT_CONFIGURED);
        dataSyncTask.setIsDelete(DCConst.FALSE);
        dataSyncTask.setCreateTime(new Date());
        dataSyncTask.setUpdateTime(new Date());
        dataSyncTask.setUserIdRecord(userInfoDTO.getUserId());
        dataSyncTask.setOrgIdRecord(userInfoDTO.getOrganizationId());
        // The user-name lookup is best effort. If Redis fails, the error is logged and the task is
        // still saved without a user name.
        try {
            TokenInfoPO tokenInfoPO = jedisUtil.getObject(userInfoDTO.getTokenId(), TokenInfoPO.class);
            if (!ObjectUtils.isEmpty(tokenInfoPO)) {
                dataSyncTask.setUserNameRecord(tokenInfoPO.getUserName());
            }
        } catch (Exception e) {
            LogHelper.error("查询用户名称失败，具体原因：" + ExceptionUtil.getStackTraceMsg(e));
        }
        iDataSyncDao.saveDataSyncTask(dataSyncTask);
    }

    /**
     * A null old row means a create, which is always logged. An update is logged only when the new
     * name is non-null and differs from the old one. Type selects directory or task wording.
     */
    private void saveDataSyncDirectoryAddLog(DataSyncDirPO dataSyncDirPO, String tokenId, DataSyncDirPO oldDataSyncDirPO, String platCode) {
        if (oldDataSyncDirPO == null) {
            if (DCConst.DataSyncDirectoryType.DIRECTORY.equals(dataSyncDirPO.getType())) {
                logSystemInfo("新增数据同步目录 目录id为【" + dataSyncDirPO.getId() + "】，目录名称为 【" + dataSyncDirPO.getName() + "】",
                        tokenId, platCode);
            } else {
                logSystemInfo("新增数据同步任务 任务id为【" + dataSyncDirPO.getId() + "】，任务名称为【" + dataSyncDirPO.getName() + "】",
                        tokenId, platCode);
            }
        } else {
            // 检查名称是否改变
            if (dataSyncDirPO.getName() != null && !dataSyncDirPO.getName().equals(oldDataSyncDirPO.getName())) {
                if (DCConst.DataSyncDirectoryType.DIRECTORY.equals(dataSyncDirPO.getType())) {
                    logSystemInfo("修改数据同步目录 目录id为【" + dataSyncDirPO.getId() + "】，目录名称为 【" + dataSyncDirPO.getName() + "】",
                            tokenId, platCode);
                } else {
                    logSystemInfo("修改数据同步任务 任务id为【" + dataSyncDirPO.getId() + "】，任务名称为【" + dataSyncDirPO.getName() + "】",
                            tokenId, platCode);
                }
            }
        }
    }

    @Override
    public ResultEntity<DataSyncTaskAndDirVO> saveDataSyncTaskAndDir(SaveDataSyncDirectoryDTO saveSyncDirectoryDTO, String tokenId, String platCode) {


        // Errors from the save, such as a duplicate name, are returned as they are.
        ResultEntity saveDataSyncDirectoryResultEntity = saveDataSyncDirectory(saveSyncDirectoryDTO,tokenId,platCode);

        if(saveDataSyncDirectoryResultEntity.getCode()!=0){
            return saveDataSyncDirectoryResultEntity;
        }

        DataSyncDirBaseVO dataSyncDirBaseVO = (DataSyncDirBaseVO) saveDataSyncDirectoryResultEntity.getObj();

        DataSyncTaskAndDirVO dataSyncTaskAndDirVO = new DataSyncTaskAndDirVO();
        dataSyncTaskAndDirVO.setDirId(dataSyncDirBaseVO.getId());
        dataSyncTaskAndDirVO.setName(dataSyncDirBaseVO.getName());
        dataSyncTaskAndDirVO.setOrder(dataSyncDirBaseVO.getOrder());
        dataSyncTaskAndDirVO.setUserIdRecord(dataSyncDirBaseVO.getUserIdRecord());
        dataSyncTaskAndDirVO.setCreateTime(dataSyncDirBaseVO.getCreateTime());
        // Directory-type entries have no task row, so runStatus and taskId stay null for them.
        DataSyncTaskPO dataSyncTask = iDataSyncDao.selectDataSyncTaskByDirId(dataSyncDirBaseVO.getId());
        if(dataSyncTask!=null){
            dataSyncTaskAndDirVO.setRunStatus(dataSyncTask.getRunStatus());
            dataSyncTaskAndDirVO.setTaskId(dataSyncTask.getId());
        }
        dataSyncTaskAndDirVO.setUserNameRecord(dataSyncDirBaseVO.getUserName());
        return ResultEntity.successMessage(dataSyncTaskAndDirVO);
    }

    /**
     * A count above zero means the name is taken. The error code depends on whether the entry is a
     * directory or a task. Success carries false as its payload.
     */
    private ResultEntity checkDataSyncDirectory(SaveDataSyncDirectoryDTO saveSyncDirectoryDTO) {
        Integer result = iDataSyncDao.checkDataSyncDirectory(saveSyncDirectoryDTO);
        if(result>0){
            if(DCConst.DataSyncDirectoryType.DIRECTORY.equals(saveSyncDirectoryDTO.getType())){
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_SYNC_DIRECTORY_NAME_ALREADY_EXISTS.getCode(),StatusCodeEnum.DATA_SYNC_DIRECTORY_NAME_ALREADY_EXISTS.getMessage());
            } else {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_SYNC_TASK_NAME_ALREADY_EXISTS.getCode(),"任务名【"+saveSyncDirectoryDTO.getName()+"】已存在");
            }
        }
        return ResultEntity.successMessage(false);
    }

    @Override
    public ResultEntity<Boolean> deleteDataSyncDirectory(Long id, String platCode, String tokenId) {
        // 存在子目录或任务时报错，否则直接删除
        List<DataSyncDirPO> childDataSyncDirList = iDataSyncDao.selectDataSyncDirectoryListByDirectoryId(id);
        if (CollectionUtils.isEmpty(childDataSyncDirList)) {
            // 先查一下目录信息用于记录日志
            DataSyncDirPO dataSyncDir =  baseDao.load(id,DataSyncDirPO.class);

            Integer result = iDataSyncDao.deleteDataSyncDirectory(id);
            if(!ObjectUtils.isEmpty(dataSyncDir)) {
                logSystemInfo("删除目录 目录Id:【" + dataSyncDir.getId() + "】,目录名称:【" + dataSyncDir.getName() + "】", tokenId, platCode);
            }
            // True only when at least one row was affected.
            return ResultEntity.successMessage(result>0);
        } else {
            // 目录中有目录和任务时提示不允许删除，
            List<DataSyncDirPO> typeChildDataSyncDirList = childDataSyncDirList.stream().filter(s -> DCConst.DataSyncDirectoryType.DIRECTORY.equals(s.getType())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(typeChildDataSyncDirList)) {
                // If every child is a directory, the error is child-directory. A mix of
                // directories and tasks gives the combined error. Tasks alone give the task error.
                if (typeChildDataSyncDirList.size() == childDataSyncDirList.size()) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_SYNC_EXISTS_CHILD_DIRECTORY.getCode(),StatusCodeEnum.DATA_SYNC_EXISTS_CHILD_DIRECTORY.getMessage());
                } else {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_SYNC_EXISTS_TASK_AND_CHILD_DIRECTORY.getCode(),StatusCodeEnum.DATA_SYNC_EXISTS_TASK_AND_CHILD_DIRECTORY.getMessage());
                }
            } else {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_SYNC_EXISTS_TASK.getCode(),StatusCodeEnum.DATA_SYNC_EXISTS_TASK.getMessage());
            }
        }
    }
}
