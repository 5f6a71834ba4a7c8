/*
 * Manages a tree of data-sync directories and task nodes and the tables and field mappings each
 * task copies from a source database to a target. Directory operations (save, drag, move, delete)
 * go through IDataSyncDao, use getMaxOrder for sibling order numbers and checkDataSyncDirectory
 * for name clashes. Saving a task branches on its stored run status. New tables pass through
 * createCopyTable, which makes or finds the target metadata entity, and then through
 * saveDataSyncTaskDisposition, which writes the table row, deletes dropped field rows, saves field
 * rows and info items, and in automatic mode creates or alters the physical table. Per-database
 * browsing is delegated to handlers that init registers in a static map after injection.
 * Structure-change messages (ADD, CHANGE, DELETE) update field rows and metadata, and audit
 * messages are published to RabbitMQ through logSystemInfo.
 */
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
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.resource.entity.dto.datasync.GetDataSourceTableTreeDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataTableFilesDTO;
import com.prirera.data.resource.entity.dto.metadata.DragDirectoryDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.vo.datasync.DataSourceTableTreeVO;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import java.util.HashMap;
import java.util.function.Function;
import com.alibaba.fastjson.JSON;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.resource.entity.dto.datasync.FlinkTaskInfoDTO;
import com.prirera.data.resource.entity.dto.datasync.MoveDataSyncDirDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskFieldsPO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskFieldsVO;
import com.prirera.data.resource.entity.vo.datasync.TableColumnsVO;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.flink.util.DatabaseHelper;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.RabbitMQUtil;
import java.util.AbstractMap;
import java.util.Objects;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.entity.dto.datasync.CheckTableInfoDTO;
import com.prirera.data.resource.entity.dto.datasync.DataSyncTableDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.metadata.SelectMetadataEntityVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.ServiceUtil;
import java.util.HashSet;
import java.util.Set;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.entity.dto.datasync.DataSyncTaskDTO;
import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncTaskDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.framework.exception.BusinessException;
import com.prirera.framework.utils.DBKeywordUtil;
import java.util.Optional;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.datasync.GetDataSyncFieldMappingDTO;
import com.prirera.data.resource.entity.dto.metadata.SaveMetadataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.service.datasync.impl.statistics.DataSyncStatisticsHandler;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO;
import com.prirera.data.resource.entity.dto.metadata.AddItemInfoParamDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateFieldDTO;
import com.prirera.data.resource.service.datasync.impl.handle.FieldTypeValidatorHandler;
import com.prirera.flink.entity.cdc.StructChangeMsg;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.resource.entity.dto.metadata.SyncItemInfosToDbDTO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskVO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataValueEntityFieldDTO;
import java.util.Collections;
import javax.annotation.PostConstruct;

/**
 * Spring singleton service. The static handler map below is shared by every instance and is filled
 * only after injection, so getDataSourceTableTree relies on init having run before any request
 * reaches it.
 */
@Service
public class DataSyncServiceImpl implements IDataSyncService {

    /**
     * Persistence for directory nodes, task rows, task table rows and task field rows, including
     * the raw-where list query and the order and count helpers.
     */
    @Autowired
    IDataSyncDao iDataSyncDao;

    /**
     * Remote client used for plaintext data source lookups, data items, field order maxima and
     * database name lists; most calls here pass the literal token "0" and read getObj() without
     * checking the result code.
     */
    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    HistoryTableManager historyTableManager;

    /**
     * Generic load, save, update, updateSelective and delete by id and entity class, used
     * alongside the DAO's specific statements.
     */
    @Autowired
    BaseDaoImpl baseDao;

    /**
     * Read only in creatNotConfiguredTask, to fetch the cached TokenInfoPO keyed by the token id
     * and copy the user name onto a new task row.
     */
    @Autowired
    JedisUtil jedisUtil;

    /**
     * Starts a sync task after saving and creates the physical target table when
     * createPhysicalTable finds none.
     */
    @Autowired
    DataSyncExecutor dataSyncExecutor;

    /**
     * Its updateField applies a metadata field change in updateFieldStruct.
     */
    @Autowired
    IMetadataField metadataField;

    /**
     * Handler for "mysql"; init registers it in DATASYNC_DATA_BASE_TREE_MAP under that key.
     */
    @Autowired
    MysqlDataSyncDatabaseHandler mysqlDataSyncDatabaseHandler;

    /**
     * Handler for "sqlserver", registered by init.
     */
    @Autowired
    SqlServerDataSyncDataBaseHandler sqlServerDataSyncDataBaseHandler;

    /**
     * Handler for "postgresql", registered by init.
     */
    @Autowired
    PgsqlDataSyncDataBaseHandler pgsqlDataSyncDataBaseHandler;

    /**
     * Saves copy-table directories and metadata entities and looks entities up by directory id.
     */
    @Autowired
    IResAndDataResource iResAndDataResource;

    @Autowired
    IResAndDataInfoItemManager iResAndDataInfoItemManager;

    /**
     * Reads a metadata directory or a directory's master entity by directory id and resource
     * category.
     */
    @Autowired
    IResAndDataDirEntity iResAndDataDirEntity;

    @Autowired
    IMetadataField iMetadataField;

    /**
     * Keyed by the same database type strings compared throughout this class ("mysql",
     * "sqlserver", "postgresql"); being static, it is shared across instances, and a type with no
     * key yields null from get.
     */
    private static final Map<String, AbstrcatDataSyncDatabase> DATASYNC_DATA_BASE_TREE_MAP = new ConcurrentHashMap<>();

    private static final String DEFAULT_TOKEN = "0";

    /**
     * Passed as the user id, with DEFAULT_ORGID as the org id, when getMetadataEntityInfoItemPO
     * adds an info item for a structure-change message, which carries no token.
     */
    private static final Long DEFAULT_USERID = 1000000000L;

    private static final Long DEFAULT_ORGID = 1000000000L;
    private static final String INT_FIELD_TYPE = "int";
    private static final String DATA_MYSQL_FIELD_TYPE = "datetime";
    private static final String DATA_SQL_SERVER_FIELD_TYPE = "datetime2";

    /**
     * Compared against a sync table's targetTableCreateMode; 1 selects an existing target table
     * whose info items are only read, never written.
     */
    private static final Integer EXIST_TABLE = 1;
    /**
     * Create-mode value 0: the target table's directory, entity and physical table are created, or
     * altered if the table already exists.
     */
    private static final Integer AUTOMATIC_TABLE = 0;

    /**
     * Returned by getDataLength in place of a length of -1, either parsed from the type or given
     * as the column size.
     */
    private static final Integer DEFAULT_LENGTH = -10;

    /**
     * Configured database type of this service's own store, defaulting to mysql; it drives
     * where-clause building in getQueryModelSql and deleteDataSyncDirQuery. getDataSourceTableTree
     * declares a local of the same name that hides it.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * Builds the where-clause text from a query model in getQueryModelSql.
     */
    @Autowired
    private IQuery query;

    @Autowired
    LoginImpl loginImpl;

    /**
     * Two modes. With the lazy-loading flag set to any non-null value, or with a name to search,
     * the whole directory tree is built and, for a search, pruned; otherwise only the direct
     * children of parentId are returned as a flat list. Task nodes are filtered out in both modes.
     */
    @Override
    public ResultEntity<List<DataSyncDirVO>> getDataSyncDirectoryTreeData(GetDataSyncTreeDataDTO getDataSyncTreeDataDTO, String tokenId) {

        // 开启懒加载或进行搜索时返回树
        if (getDataSyncTreeDataDTO.getIsLazyLoading() != null || !StringUtils.isEmpty(getDataSyncTreeDataDTO.getDirectoryName())){
            // Loads every directory and task node; the filter below keeps only directory-type
            // rows, so the tree never contains tasks.
            List<DataSyncDirPO> dataSyncDirPOList = iDataSyncDao.selectDataSyncDirectoryListAll();
            // 树
            List<DataSyncDirVO> dataSyncDirTree = null;
            // Starts empty so that, with no directories at all, buildDirectoryTree still receives
            // a list rather than null.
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
            // Nests the flat list by parent id; the result is what treeMatch prunes in place for a
            // search.
            dataSyncDirTree = DirectoryTreeSearcherHandler.buildDirectoryTree(datasyncDirVOList);
            // 开启模糊查询的情况
            if (!StringUtils.isEmpty(getDataSyncTreeDataDTO.getDirectoryName())) {
                // The name is trimmed first, so "  sales " searches for "sales".
                String directoryName = getDataSyncTreeDataDTO.getDirectoryName().trim();
                // Prunes dataSyncDirTree in place; the same list object is returned, possibly with
                // fewer roots.
                treeMatch(dataSyncDirTree, directoryName);
                return ResultEntity.successMessage(dataSyncDirTree);
            }
            return ResultEntity.successMessage(dataSyncDirTree);
        }
        // Flat mode: only the direct children of parentId are read, and no tree is built.
        List<DataSyncDirPO> dataSyncDirVOList = iDataSyncDao.selectDataSyncDirectoryListByDirectoryId(getDataSyncTreeDataDTO.getParentId());
        //不返回任务
        dataSyncDirVOList = dataSyncDirVOList.stream().filter(s -> DCConst.DataSyncDirectoryType.DIRECTORY.equals(s.getType())).collect(Collectors.toList());
        // 不存在目录 也不报错
        if (CollectionUtils.isEmpty(dataSyncDirVOList)) {
            // No child directory is a success carrying a null object, not an empty list.
            return ResultEntity.successMessage(null);
        }
        //未进行懒加载 和 直接查询 返回列表
        if (!CollectionUtils.isEmpty(dataSyncDirVOList)) {
            // Each child is copied field by field into a VO with its own nested children left
            // unset, since flat mode returns a single level.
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
        // Depth-first prune. Children are filtered before their parent is judged, and a parent is
        // removed only if its own name misses the keyword and no child survived. Example with tree
        // A{B{C}}: keyword "c" keeps C, then B and A because each still has a child; keyword "x"
        // removes C, then B, whose child list is now empty, then A. The removal happens on the
        // same child list object, so the later emptiness check sees it.
        Iterator<DataSyncDirVO> iter = treeList.iterator();
        while (iter.hasNext()) {
            DataSyncDirVO directory = iter.next();
            // Case-insensitive substring match, so "Sales" matches the keyword "sal".
            boolean isDirectoryMatched = DirectoryTreeSearcherHandler.containsIgnoreCase(directory.getName(), keyword);
            List<DataSyncDirVO> childrenCategoryList = directory.getChildrenDataSyncDir();
            if (!CollectionUtils.isEmpty(childrenCategoryList)) {
                // 进行递归操作
                treeMatch(childrenCategoryList, keyword);
            }
            // Checked after the recursive call, so a parent with no matching descendant is dropped
            // even if it had children before pruning.
            if(isDirectoryMatched==false&&CollectionUtils.isEmpty(childrenCategoryList)) {
                iter.remove();
            }
        }
    }

    @Override
    public ResultEntity<DataSyncDirBaseVO> saveDataSyncDirectory(SaveDataSyncDirectoryDTO saveSyncDirectoryDTO, String tokenId, String platCode) {
        DataSyncDirBaseVO dataSyncDirBaseVO = new DataSyncDirBaseVO();

        // The insert path dereferences this user info, so the token must resolve to a user.
        UserInfoDTO userInfoDTO = TokenUtil.getUserInfoByTokenId(tokenId);

        // 先检查名称是否存在
        ResultEntity checkDataSyncDirectoryResult = checkDataSyncDirectory(saveSyncDirectoryDTO);
        // Any non-zero code is a name clash and is handed back unchanged, before anything is
        // written.
        if(checkDataSyncDirectoryResult.getCode()!=0){
            return checkDataSyncDirectoryResult;
        }
        if(saveSyncDirectoryDTO.getId()==null) {
            DataSyncDirPO dataSyncDirPO = new DataSyncDirPO();
            BeanUtils.copyProperties(saveSyncDirectoryDTO, dataSyncDirPO);
            dataSyncDirPO.setId((Long) WorkerId.getNextId(Long.class));
            dataSyncDirPO.setCreateTime(new Date());
            dataSyncDirPO.setUpdateTime(new Date());
            dataSyncDirPO.setIsDelete(DCConst.FALSE);
            dataSyncDirPO.setOrgIdRecord(userInfoDTO.getOrganizationId());
            dataSyncDirPO.setUserIdRecord(userInfoDTO.getUserId());

            // 获取最大 order
            dataSyncDirPO.setOrder(getMaxOrder(saveSyncDirectoryDTO.getParentId(), saveSyncDirectoryDTO.getType()));

            iDataSyncDao.saveDataSyncDirectory(dataSyncDirPO);
            BeanUtils.copyProperties(dataSyncDirPO, dataSyncDirBaseVO);

            // 如果是任务再给个任务占位
            if(DCConst.DataSyncDirectoryType.TASK.equals(saveSyncDirectoryDTO.getType())){
                this.creatNotConfiguredTask(userInfoDTO, dataSyncDirPO);
            }

            saveDataSyncDirectoryAddLog(dataSyncDirPO, tokenId, null, platCode);
        }else{
            // The stored row is copied before the DTO is applied, so the log step can compare the
            // old name with the new one.
            DataSyncDirPO dataSyncDirPO = iDataSyncDao.selectDataSyncDirectoryById(saveSyncDirectoryDTO.getId());
            DataSyncDirPO oldDataSyncDir = new DataSyncDirPO();
            BeanUtils.copyProperties(dataSyncDirPO,oldDataSyncDir);
            // 保留原有顺序
            saveSyncDirectoryDTO.setOrder(dataSyncDirPO.getOrder());
            // 改的时候只有顺序不映射
            BeanUtils.copyProperties(saveSyncDirectoryDTO, dataSyncDirPO);
            dataSyncDirPO.setUpdateTime(new Date());
            iDataSyncDao.updateDataSyncDirectory(dataSyncDirPO);
            BeanUtils.copyProperties(dataSyncDirPO, dataSyncDirBaseVO);
            saveDataSyncDirectoryAddLog(dataSyncDirPO, tokenId, oldDataSyncDir, platCode);
        }
        return ResultEntity.successMessage(dataSyncDirBaseVO);
    }

    private void creatNotConfiguredTask(UserInfoDTO userInfoDTO, DataSyncDirPO dataSyncDirPO) {
        // Placeholder task tied to the new node. It starts NOT_CONFIGURED, which is the status
        // saveDataSyncTask checks to run the first full configuration.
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
        try {
            // The user name comes from the cached token entry; a missing entry leaves the name
            // unset, and any read failure is logged while the task row is still saved.
            TokenInfoPO tokenInfoPO = jedisUtil.getObject(userInfoDTO.getTokenId(), TokenInfoPO.class);
            if (!ObjectUtils.isEmpty(tokenInfoPO)) {
                dataSyncTask.setUserNameRecord(tokenInfoPO.getUserName());
            }
        } catch (Exception e) {
            LogHelper.error("查询用户名称失败，具体原因：" + ExceptionUtil.getStackTraceMsg(e));
        }
        iDataSyncDao.saveDataSyncTask(dataSyncTask);
    }

    private void saveDataSyncDirectoryAddLog(DataSyncDirPO dataSyncDirPO, String tokenId, DataSyncDirPO oldDataSyncDirPO, String platCode) {
        // A new node is always logged, worded for a directory or a task. An update is logged only
        // when the new name is non-null and differs from the old one, so saving with an unchanged
        // name writes no audit entry.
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


        // Does the clash check and the save; any error result is returned unchanged before the
        // combined VO is built.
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
        // Only task nodes have a task row, so a plain directory leaves run status and task id null
        // in the result.
        DataSyncTaskPO dataSyncTask = iDataSyncDao.selectDataSyncTaskByDirId(dataSyncDirBaseVO.getId());
        if(dataSyncTask!=null){
            dataSyncTaskAndDirVO.setRunStatus(dataSyncTask.getRunStatus());
            dataSyncTaskAndDirVO.setTaskId(dataSyncTask.getId());
        }
        // The user name shown is the one carried on the directory VO, not the task row's recorded
        // name.
        dataSyncTaskAndDirVO.setUserNameRecord(dataSyncDirBaseVO.getUserName());
        return ResultEntity.successMessage(dataSyncTaskAndDirVO);
    }

    private ResultEntity checkDataSyncDirectory(SaveDataSyncDirectoryDTO saveSyncDirectoryDTO) {
        // The DAO returns a count of clashing rows for the DTO's name, parent and type; any count
        // above zero fails with a message worded for directories or tasks. Success carries false,
        // and callers rely only on the code being 0.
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
            // True only if the DAO reports at least one row affected.
            return ResultEntity.successMessage(result>0);
        } else {
            // 目录中有目录和任务时提示不允许删除，
            List<DataSyncDirPO> typeChildDataSyncDirList = childDataSyncDirList.stream().filter(s -> DCConst.DataSyncDirectoryType.DIRECTORY.equals(s.getType())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(typeChildDataSyncDirList)) {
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


    @Override
    public ResultEntity<List<DataSourceTableTreeVO>> getDataSourceTableTree(GetDataSourceTableTreeDTO tableTreeDTO, String platCode) {
        // Any exception in the block below is logged and reported as the cannot-connect error,
        // with no partial tree returned.
        try {
            {
                // This local hides the configured field of the same name; the handler is picked by
                // the requested data source type, not by the service's own store type.
                String dbType = tableTreeDTO.getDatabaseBaseType();
                AbstrcatDataSyncDatabase dataSyncDatabaseTree = getDatasyncDataBaseTreeMap().get(dbType);

                // 数据库类型是sqlServer和postgresql时有schema
                boolean isSqlServerOrPostgresql = "sqlserver".equals(dbType) || "postgresql".equals(dbType);

                boolean isLazyLoadNull = tableTreeDTO.getIsLazyLoad() == null;

                boolean isSchemaNameEmpty = ObjectUtils.isEmpty(tableTreeDTO.getSchemaName());

                boolean isDirectoryNameEmpty = ObjectUtils.isEmpty(tableTreeDTO.getDirectoryName());


                // The handler is pointed at the chosen data source before any of its list methods
                // run.
                dataSyncDatabaseTree.initDataSource(tableTreeDTO.getDataSourceId(), platCode, tableTreeDTO.getTokenId());

                GetDataTableFilesDTO getDataTableFilesDTO = new GetDataTableFilesDTO();
                getDataTableFilesDTO.setDataSourceId(tableTreeDTO.getDataSourceId());

                // Built with directoryName as the database name and schemaName as the schema, so
                // the schema and table branches below inspect that database.
                DataStructProvider dataStructProvider = getDataStructProvider(getDataTableFilesDTO, tableTreeDTO.getDirectoryName(), tableTreeDTO.getSchemaName(), platCode);
                // 懒加载未传 libraryName传空   进入 查询数据库列表  （新增调用方）
                if (isLazyLoadNull && isDirectoryNameEmpty) {
                    // First call: no lazy flag and no database chosen yields the database list.
                    return ResultEntity.successMessage(dataSyncDatabaseTree.getDataBaseList(tableTreeDTO));
                    // 懒加载未传 schemaName 传空   进入 查询模式列表   （懒加载调用方）
                } else if (isSqlServerOrPostgresql && isLazyLoadNull && isSchemaNameEmpty) {
                    // Only sqlserver and postgresql have a schema level; with a database chosen
                    // but no schema, the schemas of directoryName are listed.
                    return ResultEntity.successMessage(dataSyncDatabaseTree.getSchemaList(dataStructProvider, tableTreeDTO.getDataSourceId(), dataStructProvider.getDbType(), tableTreeDTO.getDirectoryName(), Boolean.FALSE));
                    //  锁定最底层则查询表 （懒加载调用方）
                } else if (isLazyLoadNull && !isDirectoryNameEmpty || !isSchemaNameEmpty) {
                    // For schema-based databases the handler's table lookup takes the schema as
                    // its directory name, so the schema replaces the database name on the DTO.
                    if (isSqlServerOrPostgresql) tableTreeDTO.setDirectoryName(tableTreeDTO.getSchemaName());
                    return ResultEntity.successMessage(dataSyncDatabaseTree.getTableList(dataStructProvider, tableTreeDTO.getDirectoryName(), tableTreeDTO.getDataSourceId()));
                }
                // 默认通用操作（新增调用方）
                else {
                    // Any other combination, such as a lazy flag set with no schema, returns the
                    // handler's full tree for the data source.
                    return ResultEntity.successMessage(dataSyncDatabaseTree.getDataSourceTableTreeVO(tableTreeDTO.getDataSourceId(), platCode, "0"));
                }
            }
        } catch (Exception e) {
            LogHelper.error("获取数据库-模式-表目录结果异常，具体错误信息：" + ExceptionUtil.getStackTraceMsg(e));
            return ResultEntity.errorMessage(StatusCodeEnum.SQLEXCEPTION_CANNOT_CONNECT_DB.getCode(), StatusCodeEnum.SQLEXCEPTION_CANNOT_CONNECT_DB.getMessage());
        }
    }

    @Override
    public ResultEntity<List<DataSyncTaskAndDirVO>> getDataSyncTaskAndDirList(DCQueryModelDTO queryModelDTO, String platCode) {
        List<DataSyncTaskAndDirVO> dataSyncTaskAndDirVOList = null;
        // 根据数据查询过滤 获取 sql
        String sql = getQueryModelSql(queryModelDTO);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("where", sql);
        dataSyncTaskAndDirVOList = iDataSyncDao.selectDataSyncTaskAndDirListBySql(param);
        if (!CollectionUtils.isEmpty(dataSyncTaskAndDirVOList)) {
            // If a remote lookup fails, the list is still returned, just without data source names
            // and types.
            try {
                // Null ids are dropped before the lookup; duplicates are passed as they are.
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

    private void buildDataTask(DataSyncTaskAndDirVO dataSyncTask, Map<Long, DataSourceVO> targetDataSourceMap, Map<Long, DataSourceVO> sourceDataSourceMap) {
        // A task whose data source is missing from the map keeps its type and name fields null.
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

    public Map<Long, DataSourceVO> getSourceDataSourceListByDataSourceId(List<Long> dataSourceIds, String platCode) {
        // Shared by the source and target lookups. An empty id list makes no remote call. If the
        // remote result holds the same id twice, the first entry is kept.
        if (CollectionUtils.isEmpty(dataSourceIds)) {
            return new HashMap<>();
        }
        List<DataSourceVO> dataSourceList = (List<DataSourceVO>) dataStandardClient.getDataSourceListByIds(dataSourceIds, platCode, "0").getObj();
        if (!CollectionUtils.isEmpty(dataSourceList)) {
            // The merge function keeps the first of two entries with the same id instead of
            // throwing.
            return dataSourceList.stream().collect(Collectors.toMap(DataSourceVO::getId, Function.identity(), (k1, k2) -> k1));
        }
        return new HashMap<>();
    }


    private String getQueryModelSql(DCQueryModelDTO queryModelDTO) {
        // A null query model gives an empty string, so the DAO query runs without extra
        // conditions.
        String sql = "";
        if (queryModelDTO != null) {
            // The data-center DTO is copied into the core query model type that
            // query.getWhereSqlStr accepts.
            QueryModelDTO queryModel = new QueryModelDTO();
            BeanUtils.copyProperties(queryModelDTO, queryModel);
            boolean isEscapeStr = false;
            // Escaping is turned on only when this service's own store is sqlserver.
            if (dbType.equalsIgnoreCase("sqlserver")) {
                isEscapeStr = true;
            }
            sql = (String) query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
            // The " and " prefix is added only when a filter model was given and text came back,
            // so the fragment can follow the DAO's own conditions.
            if (queryModelDTO.getFilterModel() != null && !StringUtils.isEmpty(sql)) {
                sql = " and " + sql;
            }
        }
        return sql;
    }


    @Override
    public ResultEntity<Boolean> dragDirectory(DragDirectoryDTO dragDirectoryDTO) {

        List<Long> sortIds = dragDirectoryDTO.getSortIds();
        // 校验父id
        if (dragDirectoryDTO.getParentId() != null) {
            // A null parent means the root level and skips this check.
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
        // The dragged directory must not share its name with a directory already under the new
        // parent.
        if (checkDragDirectoryIsSame.getCode() != 0) {
            return checkDragDirectoryIsSame;
        }
        // 同层拖拽目录排序逻辑
        if (dragDirectoryDTO.isSameLevel()) {
            // Same level: the listed sibling ids are renumbered 1..n in the given order.
            List<DataSyncDirPO> childDataSyncDirList = iDataSyncDao.selectDataSyncDirectoryListByDirectoryId(dragDirectoryDTO.getParentId());
            // 过滤查询出只包含目录的id
            childDataSyncDirList = childDataSyncDirList.stream().filter(s -> DCConst.DataSyncDirectoryType.DIRECTORY.equals(s.getType())).collect(Collectors.toList());
            sameLevelSortDirectory(childDataSyncDirList, sortIds, dragDirectoryDTO.getDragId(), dragDirectoryDTO.getParentId());
            // 不同层级并且未展开
        } else if (!dragDirectoryDTO.isSameLevel() && sortIds == null || (!dragDirectoryDTO.isSameLevel() && sortIds != null && sortIds.isEmpty())) {
            differentLevelNotExpandedDirectory(dragDirectoryDTO.getParentId(), dragDataSyncDir);
            // 不同层级并且已展开
        } else {
            // Other level with the target expanded: the sort list already includes the dragged
            // node among its new siblings, so the same renumbering also moves it.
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
            // Reached only for a directory-type node whose parent changes, from root to a parent,
            // from a parent to another, or to root. The DTO gets the new parent and a cleared id,
            // as for a new entry, so checkDataSyncDirectory looks for a clash among the target's
            // children.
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
        // Ids in sortIds that are not among the current directory children are removed, except the
        // dragged id; the rest get orders 1..n by position. Example: children [10, 11], sortIds
        // [11, 99, 7, 10], dragId 7 leaves [11, 7, 10], so 11 gets 1, 7 gets 2 and 10 gets 3. The
        // caller's sortIds list is changed in place.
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
                // delId is a Long, so remove(Object) runs and drops that value, not the element at
                // that index.
                sortIds.remove(delId);
            }
        }

        for (int i = 0; i < sortIds.size(); i++) {
            // Each id is reloaded and saved separately, one DAO read and one update per entry.
            DataSyncDirPO dataSyncDirItem = iDataSyncDao.selectDataSyncDirectoryById(sortIds.get(i));
            dataSyncDirItem.setOrder(i + 1);
            if (!(parentId == null)) {
                // A non-null parent is written onto every listed node, which also moves the
                // dragged one under it.
                dataSyncDirItem.setParentId(parentId);
            }
            iDataSyncDao.updateDataSyncDirectory(dataSyncDirItem);
            if (parentId == null) {
                // For the root level the parent is cleared by a dedicated call rather than through
                // the general update, as in differentLevelNotExpandedDirectory.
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
        // Takes the next order after the target level's highest among same-type nodes, so the
        // moved node lands last.
        dragDataSyncDir.setOrder(maxOrder);
        dragDataSyncDir.setParentId(parentId);
        iDataSyncDao.updateDataSyncDirectory(dragDataSyncDir);
        // parentId 为空时需要单独将父id置空
        if (parentId == null) {
            iDataSyncDao.updateDataSyncDirectoryParentIdIsNull(dragDataSyncDir.getId());
        }
    }


    @Override
    public ResultEntity<Map<String, Object>> deleteDataSyncDirQuery(ListDeleteModelDTO listDeleteModelDTO, String tokenId, String platCode) {
        // The list-delete model becomes a where fragment for the configured store type; a code
        // other than DCConst.FALSE is passed back as an error.
        ResultEntity<String> result = ListDeleteUtil.getListDeleteWhere(listDeleteModelDTO, dbType);
        if (!result.getCode().equals(DCConst.FALSE)) {
            return ResultEntity.errorMessage(result.getCode(), result.getMsg());
        }
        StringBuilder infoMsg = new StringBuilder();
        String sql = result.getObj();
        // A non-empty fragment gets an "and " prefix so the DAO can append it to its own
        // conditions.
        if (!"".equals(sql)) {
            sql = "and " + sql;
        }
        // 根据删除条件获取目录id
        List<Long> ids = iDataSyncDao.selectDataSyncDirectoryIds(sql);
        List<Long> delIds = new ArrayList<>();
        List<String> successList = new ArrayList<>();
        List<String> failedList = new ArrayList<>(ids.size());
        // Each selected node goes into one of three groups: no task row means it is skipped
        // without being reported, an IN_PROGRESS task goes to the failed list, and anything else
        // is deleted. Example: ids [1, 2, 3] where 1 is a plain directory, 2 is running and 3 is
        // stopped gives success [3] and failed [2].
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
            // The first entry starts the message and later ones are appended after ";", so one
            // audit entry covers the whole batch.
            if (infoMsg.length() == 0) {
                infoMsg.append("删除数据同步任务 删除的数据源id【").append(id).append("】,数据同步任务名称【").append(dataSyncDirPO.getName()).append("】");
            } else {
                infoMsg.append(";数据同步任务id【").append(id).append("】,数据同步任务名称【").append(dataSyncDirPO.getName()).append("】");
            }
            delIds.add(id);
            successList.add(String.valueOf(id));
        }
        // Nothing is deleted or logged unless at least one node qualified.
        if (infoMsg.length() != 0 && successList.size() > 0) {
            // Node rows go first; deleteDataSyncInformation then looks tasks up by the same
            // directory ids.
            iDataSyncDao.deleteDataSyncDirectoryByIds(delIds);
            // 删除同步任务、同步的表、复制槽及关联关系
            deleteDataSyncInformation(delIds, platCode);
            logSystemInfo(infoMsg.toString(), tokenId, platCode);
        }

        Map<String, Object> resultMap = new HashMap<>();
        // 成功和失败列表
        resultMap.put("successList", successList);
        resultMap.put("failedList", failedList);
        // The message template is filled with the success count, then the failure count.
        String delMsg = String.format(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getMessage(), successList.size(), failedList.size());
        if (failedList.isEmpty()) {
            // Any failure turns the whole result into an error code, though the map still lists
            // what was deleted.
            return ResultEntity.successMessage(delMsg, resultMap);
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), delMsg, resultMap);
        }
    }

    // 删除同步任务、同步的表、复制槽及关联关系
    private void deleteDataSyncInformation(List<Long> delIds, String platCode) {
        // For each deleted node: its task row is removed, then its tables, replication slots and
        // field rows. Nodes with no task row are passed over.
        for (Long delId : delIds) {
            DataSyncTaskPO dataSyncTask = iDataSyncDao.selectDataSyncTaskByDirId(delId);
            if (!ObjectUtils.isEmpty(dataSyncTask)) {
                baseDao.delete(dataSyncTask.getId(), DataSyncTaskPO.class);
                // 删除表及字段关联
                deleteTables(dataSyncTask.getId(), platCode, dataSyncTask);
            }
        }
    }


    private void deleteTables(Long delId, String platCode, DataSyncTaskPO dataSyncTask) {
        // 删除数据同时也删除对应的表结构信息
        List<DataSyncTaskTablesPO> dataSyncTaskTablesPOList = iDataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(delId);
        if (!CollectionUtils.isEmpty(dataSyncTaskTablesPOList)) {
            // 删除复制槽
            dropReplicationSlot(platCode, dataSyncTaskTablesPOList, dataSyncTask);
            List<Long> deleteTableIds = dataSyncTaskTablesPOList.stream().map(DataSyncTaskTablesPO::getId).collect(Collectors.toList());
            iDataSyncDao.deleteDataSyncTaskTableByIds(deleteTableIds);
            // Field rows are removed after their table rows, using the collected table ids.
            deleteFields(deleteTableIds);
        }
    }



    /**
     * 删除逻辑复制槽
     * @param platCode
     */
    private void dropReplicationSlot(String platCode, List<DataSyncTaskTablesPO> dataSyncTaskTablesPOList, DataSyncTaskPO dataSyncTask) {
        // Each slot is dropped in the database and schema of its own table.
        DataSourceVO dataSource = dataStandardClient.getPlaintextDataSourceById(dataSyncTask.getSourceDataSourceId(), platCode, "0").getObj();
        // 源数据源如果是pg，删除各任务表的复制槽
        if("postgresql".equals(dataSource.getType())) {
            // Only for a postgresql source. Tables whose stored task info is missing or has no
            // current job id are skipped. The slot name is "flink" followed by the table row id,
            // so table id 42 drops "flink42". The data source is fetched once for the task, with
            // each table's database and schema set on a copy.
            for (DataSyncTaskTablesPO syncTaskTablesPO : dataSyncTaskTablesPOList) {
                // 只处理已有flink任务的表
                FlinkTaskInfoDTO flinkTaskInfoDTO = JSON.parseObject(syncTaskTablesPO.getDataSyncTaskInfo(), FlinkTaskInfoDTO.class);
                if (ObjectUtils.isEmpty(flinkTaskInfoDTO) || ObjectUtils.isEmpty(flinkTaskInfoDTO.getCurrent_job_id())) {
                    continue;
                }
                // 源数据源
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSource, dataSourceDTO);
                dataSourceDTO.setDbName(syncTaskTablesPO.getSourceDatabaseName());
                dataSourceDTO.setDbSchema(syncTaskTablesPO.getSourceDatabaseSchema());
                DataStructProvider dataStructProvider = DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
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
        // One select and one batch delete per table; a table with no field rows issues no delete.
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
        // A missing target fails before anything else is read from it.
        if (targetDataSyncDirPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getCode(), StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getMessage());
        }
        // 判断目录是否重复
        SaveDataSyncDirectoryDTO saveSyncDirectoryDTO = new SaveDataSyncDirectoryDTO();
        // All matching properties of the moved node, including its id and type, go into the DTO,
        // so the clash check looks for its name under the target.
        BeanUtils.copyProperties(moveDataSyncDirPO, saveSyncDirectoryDTO);
        saveSyncDirectoryDTO.setParentId(targetDataSyncDirPO.getId());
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
        moveDataSyncDirPO.setParentId(targetDataSyncDirPO.getId());
        // 设置在目标目录下的顺序号
        moveDataSyncDirPO.setOrder(getMaxOrder(targetDataSyncDirPO.getId(), DCConst.DataSyncDirectoryType.TASK));
        iDataSyncDao.updateDataSyncDirectory(moveDataSyncDirPO);
        // The audit token comes from the DTO, since this method takes no token parameter.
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
        // Audit logging is sent to RabbitMQ and not written here. System level, log type 0, the
        // module code from HeaderInterceptor, published to "DC.Standard.log"; nothing is returned
        // to the caller.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        logDTO.setLogType(0);
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 系统自动日志记录error
     * @param msg
     * @param tokenId
     * @param platCode
     */
    private void logSystemError(String msg, String tokenId, String platCode) {
        // Same as logSystemInfo but at error level and without a module code; used when physical
        // table creation fails.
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
        // Fills in the plat code and the DATA resource category on the DTO, since later metadata
        // lookups read both from it, then delegates.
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
        // The task row decides which column builder runs: a task that does not exist gives an
        // empty VO, a run status of 0 or a switch to another target database reads the live source
        // table, and a started task with a saved table rebuilds its saved mapping.
        ResultEntity<DataSourceVO> dataSourceResult = dataStandardClient.getPlaintextDataSourceById(getDataTableFilesDTO.getDataSourceId(), getDataTableFilesDTO.getPlatCode(), "0");
        DataSourceVO dataSource = dataSourceResult.getObj();
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSource, dataSourceDTO);
        DataSyncTaskFieldsVO dataSyncTaskFieldsVO = null;
        DataSyncTaskPO dataSyncTaskPO = iDataSyncDao.selectDataSyncTaskById(getDataTableFilesDTO.getTaskId());
        if(ObjectUtils.isEmpty(dataSyncTaskPO)) {
            return new DataSyncTaskFieldsVO();
        }
        // The provider points at the source table's database and schema from the DTO, so the live
        // column reads below use the source, not the target.
        DataStructProvider dataStructProvider = this.getDataStructProvider(getDataTableFilesDTO);

        // Unboxes the stored status, so the task row must have a run status.
        if(dataSyncTaskPO.getRunStatus() == 0) {
             //未运行
            dataSyncTaskFieldsVO = buildTableColumns(getNewFieldList(dataStructProvider, getDataTableFilesDTO), getDataTableFilesDTO);
        }else if(getDataTableFilesDTO.getTaskTableId() != null && !Boolean.TRUE.equals(getDataTableFilesDTO.getIsSwitchDataBase())) { //已运行,且不是目标数据库切换的表
            // The saved-mapping path needs a task table id and a request that is not switching the
            // target database.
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
        // For mysql the schema is set to the database name, since the struct lookup is keyed by
        // schema. This changes the caller's sourceTableInfo: database "shop" with schema null
        // becomes schema "shop".
        if (Objects.equals("mysql", dataStructProvider.getDbType())) {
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
        // Builds source columns from the live table structure and attaches saved field ids where
        // the source name matches a saved row; the target side then depends on the create mode.
        // Saved rows are keyed by source field name with no merge function, so two saved rows with
        // the same name throw IllegalStateException.
        DataSyncTaskFieldsVO dataSyncTaskFieldsVO = new DataSyncTaskFieldsVO();
        List<DataSyncTaskFieldsPO> dataSyncTaskFieldsPOList = iDataSyncDao.selectDataTaskFieldListByTaskTableId(getDataTableFilesDTO.getTaskTableId());
        Map<String, DataSyncTaskFieldsPO> dataSyncTaskFieldsPOMap = dataSyncTaskFieldsPOList.stream()
                .collect(Collectors.toMap(DataSyncTaskFieldsPO::getSourceFieldName, Function.identity()));
        List<TableColumnsVO> sourceFieldsVOList = entityDbTableStruct.stream().map(dbColumnDTO -> {
            TableColumnsVO tableColumnsVO = new TableColumnsVO();
            tableColumnsVO.setFieldSize(dbColumnDTO.getDataLength());
            tableColumnsVO.setDialectTypeName(dbColumnDTO.getFullColumnType());
            tableColumnsVO.setFieldName(dbColumnDTO.getColumnName());
            // A column with no saved row gets no ids, so saving creates a new field row for it.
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
                    dataLength = scale;
                    scale = 0;
                }
                if(Objects.isNull(dataLength)) {
                    dataLength = 0;
                }
                sb.append(dataLength);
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
            // Required is the inverse of nullable, so only a column reported nullable is optional.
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
                // System columns are appended after the mapped columns; the source type, not the
                // target type, decides the timestamp column's type.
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
        // Two steps: the source type is mapped to a standard type by the source database's parser,
        // then to a concrete column type for the target database; both the field type and the
        // dialect name take that converted value. Unknown source types give null.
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
        AbstractMap.SimpleEntry<String, String> resultType = DatabaseHelper.parseToDatabaseColumnType(standardType, column.getDataLength(), column.getScale(), targetDbType);
        TableColumnsVO resultColumn = new TableColumnsVO();
        resultColumn.setFieldSize(column.getDataLength());
        resultColumn.setFieldName(column.getColumnName());
        resultColumn.setFieldType(resultType.getValue());
        resultColumn.setDialectTypeName(resultType.getValue());
        resultColumn.setIsPrimaryKey(column.getIsPrimaryKey());
        // Same required rule as the source side: required is the inverse of nullable.
        resultColumn.setFieldIsRequired(DCConst.TRUE.equals(column.getIsNullAble()) ? DCConst.FALSE : DCConst.TRUE);
        resultColumn.setColumnsDelete(false);
        // Saved ids are attached by source column name, so an already-mapped field keeps its task
        // field id and target field id after conversion.
        if(!ObjectUtils.isEmpty(dataSyncTaskFieldsPOMap.get(column.getColumnName()))) {
            DataSyncTaskFieldsPO dataSyncTaskFieldsPO = dataSyncTaskFieldsPOMap.get(column.getColumnName());
            resultColumn.setId(dataSyncTaskFieldsPO.getId());
            resultColumn.setTaskFieldsId(dataSyncTaskFieldsPO.getId());
            resultColumn.setTargetFieldId(dataSyncTaskFieldsPO.getTargetFieldId());
        }
        return resultColumn;
    }

    private String getSliceFieldType(String fullColumnType) {
        // Strips a bracketed suffix: "varchar(255)" becomes "varchar"; a type with no "(" or a
        // null value is returned unchanged.
        if (fullColumnType != null) {
            int index = fullColumnType.indexOf("(");
            if (index != -1) {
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
        // Appends up to two system columns to the given list and returns the same list. The
        // delete-flag column is an int; the last-modify timestamp is datetime2 when the type is
        // "sqlserver", datetime otherwise, with size 3 and a dialect name built from FILED_SIZE.
        // The delete-flag column comes first when both are enabled.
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

    /**
     * 构建源表与目标表字段映射
     */
    private DataSyncTaskFieldsVO buildTableColumns(GetDataTableFilesDTO getDataTableFilesDTO,
                                                   DataSyncTaskPO dataSyncTaskPO,
                                                   DataStructProvider dataStructProvider){
        // Rebuilds the saved mapping of a started task. Source columns come from saved field rows
        // rather than the live table. Each target column comes from the mapped info item of the
        // target directory's master entity, with its data item supplying the size.
        DataSyncTaskFieldsVO dataSyncTaskFieldsVO = new DataSyncTaskFieldsVO();
        //获取本地已经保存的数据
        DataSyncTaskTablesPO taskTablesPO = iDataSyncDao.selectDataSyncTaskTableById(getDataTableFilesDTO.getTaskTableId());
        // The table row must exist, since its id and directory are read without a check.
        List<DataSyncTaskFieldsPO> syncTaskFieldsPOS=iDataSyncDao.selectDataTaskFieldListByTaskTableId(taskTablesPO.getId());
        List<TableColumnsVO> sourceColumnsList = new ArrayList<>();
        List<TableColumnsVO> targetColumnsList = new ArrayList<>();
        //获取新增字段
        List<DBColumnDTO> newFieldList = getNewFieldList(dataStructProvider, getDataTableFilesDTO);
        Map<String, DBColumnDTO> dbColumnDTOMap = newFieldList.stream().collect(Collectors.toMap(DBColumnDTO::getColumnName, dbColumnDTO -> dbColumnDTO));

        // With no saved field rows, both column lists stay empty and no metadata calls are made.
        if (!CollectionUtils.isEmpty(syncTaskFieldsPOS)){
            ResAndDataEntityDTO resAndDataEntityDTO =
                    MetadataManager.selectIsMasterMetadataEntityByDirectoryId(taskTablesPO.getTargetTableDirectoryId(),
                            getDataTableFilesDTO.getIsRes(), getDataTableFilesDTO.getPlatCode(), "0");
            //目标表字段：通过实体id查询属性项id，数据项id
            Map<Long, MetadataEntityInfoItemPO> infoItemMap = MetadataManager.getEntityInfoItemsByEntityId(resAndDataEntityDTO.getEntityId(),
                            getDataTableFilesDTO.getIsRes(), getDataTableFilesDTO.getPlatCode(), getDataTableFilesDTO.getTokenId())
                    .stream().collect(Collectors.toMap(MetadataEntityInfoItemPO::getInfoItemId, v -> v, (k1, k2) -> k1));
            //通过数据项id获取数据项
            List<Long> dataItemIds = infoItemMap.values().stream().map(MetadataEntityInfoItemPO::getDataItemId).distinct().collect(Collectors.toList());
            // Data items are fetched in one remote call for the distinct ids and keyed by data
            // item id.
            Map<Long, MetadataEntityDataItemVO> dataItemMap = dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, getDataTableFilesDTO.getPlatCode(), "0").getObj()
                    .stream().collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId,v -> v, (k1, k2) -> k1));
            for (DataSyncTaskFieldsPO syncTaskFieldsPO : syncTaskFieldsPOS) {
                //获取dbColumnDTO
                DBColumnDTO dbColumnDTO = dbColumnDTOMap.get(syncTaskFieldsPO.getSourceFieldName());
                //获取源表字段
                TableColumnsVO sourceColumns = new TableColumnsVO();
                sourceColumns.setFieldIsRequired(syncTaskFieldsPO.getSourceFieldIsRequired());
                sourceColumns.setIsPrimaryKey(syncTaskFieldsPO.getSourceIsPrimaryKey());
                sourceColumns.setFieldType(syncTaskFieldsPO.getSourceFieldType());
                sourceColumns.setFieldName(syncTaskFieldsPO.getSourceFieldName());
                sourceColumns.setTaskFieldsId(syncTaskFieldsPO.getId());
                sourceColumns.setId(syncTaskFieldsPO.getId());
                sourceColumnsList.add(sourceColumns);

                //获取目标表字段
                TableColumnsVO targetColumns = null;
                // A target id that is null or 0, or that names no info item, means no target info
                // item is mapped. The target column then mirrors the source column's name, type and
                // primary-key flag, with no size, required flag or target id.
                if (syncTaskFieldsPO.getTargetFieldId()!=null &&!Objects.equals(syncTaskFieldsPO.getTargetFieldId(), Long.valueOf(0L)) && infoItemMap.get(syncTaskFieldsPO.getTargetFieldId()) != null){
                    MetadataEntityInfoItemPO infoItem = infoItemMap.get(syncTaskFieldsPO.getTargetFieldId());
                    targetColumns = assembleTargetTableColumns(syncTaskFieldsPO, infoItem, dataItemMap.get(infoItem.getDataItemId()));
                }else {
                    targetColumns=new TableColumnsVO();
                    targetColumns.setIsPrimaryKey(syncTaskFieldsPO.getSourceIsPrimaryKey());
                    targetColumns.setFieldType(syncTaskFieldsPO.getSourceFieldType());
                    targetColumns.setFieldName(syncTaskFieldsPO.getSourceFieldName());
                }
                //若任务状态为暂停状态，且同步表结构变更为“更新已有表”时，源表字段没有对应的目标表字段时，标注为删除字段
                if(Objects.equals(DCConst.DataSyncTaskRunStatus.PAUSE_OPERATION,dataSyncTaskPO.getRunStatus())
                    && Objects.equals(DCConst.CreateTableModeType.EXISTINGTABLE, dataSyncTaskPO.getSyncTableStructureChange())
                    && ObjectUtils.isEmpty(syncTaskFieldsPO.getTargetFieldId())){
                    sourceColumns.setColumnsDelete(true);
                    targetColumns.setColumnsDelete(true);
                }
                targetColumnsList.add(targetColumns);
            }
        }

        dataSyncTaskFieldsVO.setTargetColumns(targetColumnsList);
        dataSyncTaskFieldsVO.setSourceColumns(sourceColumnsList);
        dataSyncTaskFieldsVO.setSourceTableName(taskTablesPO.getSourceTableName());
        dataSyncTaskFieldsVO.setTargetTableCreateMode(taskTablesPO.getTargetTableCreateMode());
        dataSyncTaskFieldsVO.setCopyTableDirectoryId(taskTablesPO.getTargetTableDirectoryId());
        // The copy-table directory gives the target table name, and its parent gives the
        // containing directory name.
        ResAndDataDirectoryDTO metadataDirectory = MetadataManager.selectDirectoryByDirectoryId(taskTablesPO.getTargetTableDirectoryId(),
                getDataTableFilesDTO.getPlatCode(), DCConst.DataResourceCategory.DATA);
        ResAndDataDirectoryDTO parentMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(metadataDirectory.getParentDirectoryId(),
                getDataTableFilesDTO.getPlatCode(), DCConst.DataResourceCategory.DATA);
        dataSyncTaskFieldsVO.setTargetEditTable(true);
        // An automatic table's directory was created under the directory the user chose (see
        // buildMetadataDirectoryDTO), so its parent is reported as the target directory; for an
        // existing table the saved directory itself is reported.
        if (Objects.equals(DCConst.CreateTableModeType.AUTOMATICTABLE,taskTablesPO.getTargetTableCreateMode())){
            dataSyncTaskFieldsVO.setTargetTableDirectoryId(metadataDirectory.getParentDirectoryId());
        }else {
            dataSyncTaskFieldsVO.setTargetTableDirectoryId(taskTablesPO.getTargetTableDirectoryId());
        }
        dataSyncTaskFieldsVO.setDataSyncTaskTableId(taskTablesPO.getId());
        dataSyncTaskFieldsVO.setFieldMappingMode(taskTablesPO.getFieldMappingMode());
        dataSyncTaskFieldsVO.setTargetTableName(metadataDirectory.getDirectoryName());
        dataSyncTaskFieldsVO.setId(taskTablesPO.getId());
        dataSyncTaskFieldsVO.setDirectoryName(parentMetadataDirectory.getDirectoryName());
        return dataSyncTaskFieldsVO;
    }


    /**
     * 获取表字段
     */
    private TableColumnsVO getTableColumns(DataSyncTaskFieldsPO syncTaskFieldsPO) {
        // Builds a source column from a saved field row, with the row id as both id and task field
        // id and the delete mark cleared.
        TableColumnsVO sourceColumns = new TableColumnsVO();
        sourceColumns.setIsPrimaryKey(syncTaskFieldsPO.getSourceIsPrimaryKey());
        sourceColumns.setFieldIsRequired(syncTaskFieldsPO.getSourceFieldIsRequired());
        sourceColumns.setFieldType(syncTaskFieldsPO.getSourceFieldType());
        sourceColumns.setFieldName(syncTaskFieldsPO.getSourceFieldName());
        sourceColumns.setColumnsDelete(false);
        sourceColumns.setTaskFieldsId(syncTaskFieldsPO.getId());
        sourceColumns.setId(syncTaskFieldsPO.getId());
        return sourceColumns;
    }

    /**
     * 目标表字段
     */
    private TableColumnsVO assembleTargetTableColumns(DataSyncTaskFieldsPO field, MetadataEntityInfoItemPO infoItem, MetadataEntityDataItemVO dataItem) {
        // Combines three sources: the size comes from the data item (null when it is missing), the
        // name, required flag, primary key and target id from the info item, and the target type
        // and id from the saved field row.
        TableColumnsVO targetColumns = new TableColumnsVO();
        if (ObjectUtils.isEmpty(dataItem)){
            targetColumns.setFieldSize(null);
        }else {
            targetColumns.setFieldSize(dataItem.getDataLength());
        }
        targetColumns.setFieldName(infoItem.getInfoItemName() == null ? null : infoItem.getInfoItemName());
        targetColumns.setFieldIsRequired(infoItem.getIsRequired() == null ? null : infoItem.getIsRequired());
        targetColumns.setIsPrimaryKey(infoItem.getIsPrimaryKey() == null ? null : infoItem.getIsPrimaryKey());
        targetColumns.setFieldType(field.getTargetFieldType() == null ? null : field.getTargetFieldType());
        targetColumns.setColumnsDelete(false);
        targetColumns.setTargetFieldId(infoItem.getInfoItemId() == null ? null : infoItem.getInfoItemId());
        targetColumns.setId(field.getId());
        return targetColumns;
    }

    /**
     * 根据复制表id获取目标表字段（不含同步系统字段）
     */
    private List<TableColumnsVO> selectTargetColumnsList(GetDataTableFilesDTO getDataTableFilesDTO,String tokenId) {
        //根据复制表ID，查找复制表属性项
        Long copyTableId = getDataTableFilesDTO.getCopyTableId();
        // The copy table id is used as a directory id to find the entity; a null id or a directory
        // with no entity gives an empty list.
        if(copyTableId==null){
            return new ArrayList<>();
        }
        EntityItemInfoSearchDTO entityItemInfoSearchDTO = new EntityItemInfoSearchDTO();
        entityItemInfoSearchDTO.setTokenId(tokenId);
        entityItemInfoSearchDTO.setEntityId(copyTableId);
        entityItemInfoSearchDTO.setPlatCode(getDataTableFilesDTO.getPlatCode());
        //先查找根据目录id查找实体
        SelectMetadataEntityVO entityByDirectoryId = iResAndDataResource.getMetadataEntityByDirectoryIdForMetadata(
              copyTableId, tokenId, getDataTableFilesDTO.getPlatCode(),null).getObj();
        if(ObjectUtils.isEmpty(entityByDirectoryId)){
            return new ArrayList<>();
        }
        List<MetadataEntityInfoItemVO> entityInfoItemVOList= ServiceUtil.getInfoItemManager(getDataTableFilesDTO.getPlatCode(),IInfoItem.class)
                .getEntityInfoItemListByEntityId(entityByDirectoryId.getEntityId(),tokenId,getDataTableFilesDTO.getPlatCode(),null,DCConst.DataResourceCategory.DATA)
                .getObj();
        // Each info item becomes a target column named after its data item; its type comes from a
        // saved task field that maps to the same info item, if one exists, so an unmapped item has
        // no type.
        List<TableColumnsVO> tableColumnsVOS = entityInfoItemVOList.stream().map(entityInfoItemVO -> {
            DataSyncTaskFieldsPO taskField = iDataSyncDao.selectDataSyncTableFieldByInfoItemId(entityInfoItemVO.getInfoItemId(), null);
            TableColumnsVO targetColumns = new TableColumnsVO();
            targetColumns.setFieldSize(entityInfoItemVO.getDataLength());
            targetColumns.setFieldName(entityInfoItemVO.getDataItemName());
            targetColumns.setFieldIsRequired(entityInfoItemVO.getIsRequired());
            targetColumns.setIsPrimaryKey(entityInfoItemVO.getIsPrimaryKey());
            if (!ObjectUtils.isEmpty(taskField)) {
                targetColumns.setFieldType(taskField.getTargetFieldType());
            }
            targetColumns.setColumnsDelete(false);
            targetColumns.setInfoItemStatus(DCConst.TRUE);
            targetColumns.setTargetFieldId(entityInfoItemVO.getInfoItemId());
            return targetColumns;
        }).collect(Collectors.toList());
        // System columns added by sync are removed, so the copy table's own fields are all that
        // remain.
        tableColumnsVOS=tableColumnsVOS.stream().filter(s->!isSyncSystemField(s.getFieldName())).collect(Collectors.toList());
        return tableColumnsVOS;
    }

    public Boolean isSyncSystemField(String fieldName) {
        // Case-insensitive check against the four sync system field names: sync status, start
        // time, last modify time and delete flag. A null name never matches.
        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS).equalsIgnoreCase(fieldName)
                || SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME).equalsIgnoreCase(fieldName)
                || SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(fieldName)
                || SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).equalsIgnoreCase(fieldName)){
            return true;
        }
        return false;
    }

    @Override
    public ResultEntity<List<DataSourceTableTreeVO>> getExistDataSourceTableTree(GetDataSourceTableTreeDTO getDataSourceTableTreeDTO,String platCode) {
        // The plat code is stored on the nested DTO because the tree builders pass that DTO to
        // their data source lookups.
        getDataSourceTableTreeDTO.getGetDataTableFilesDTO().setPlatCode(platCode);

        // The tree holds only tables already saved for the task, grouped by source database and,
        // for schema-based types, by schema.
        List<DataSourceTableTreeVO> dataSourceTableTreeVOList = buildExistTree(iDataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(getDataSourceTableTreeDTO.getSyncTaskId()),
                getDataSourceTableTreeDTO.getDatabaseBaseType(), getDataSourceTableTreeDTO.getGetDataTableFilesDTO());
        return ResultEntity.successMessage(dataSourceTableTreeVOList);
    }

    @Override
    public ResultEntity<Boolean> checkFieldMapping(String platCode, CheckTableInfoDTO checkTableInfoDTO) {
        // Runs the checks for each table in order and returns the first failure: a source primary
        // key, a target primary key, non-empty source names, unique target names, a free
        // copy-table name, a free physical table name, no sqlserver keyword, no built-in field. A
        // null or empty table list passes.
        List<DataSyncTableDTO> dataSyncTableList = checkTableInfoDTO.getDataSyncDirIdTable();
        if (!CollectionUtils.isEmpty(dataSyncTableList)){
            for (DataSyncTableDTO syncTableDTO : dataSyncTableList) {
                //判断目标字段是否不为空
                List<TableColumnsVO> targetTableColumns = syncTableDTO.getTargetColumns();
                List<TableColumnsVO> sourceTableColumns = syncTableDTO.getSourceColumns();

                // checkPrimaryKey returns true when no column is flagged, so each side needs at
                // least one primary key.
                if (checkPrimaryKey(sourceTableColumns)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_SOURCE_TABLE_FIELD_PRIMARY_KEY_IS_NOT_NULL.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_SOURCE_TABLE_FIELD_PRIMARY_KEY_IS_NOT_NULL.getMessage());
                }

                if (checkPrimaryKey(targetTableColumns)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TARGET_TABLE_FIELD_PRIMARY_KEY_IS_NOT_NULL.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TARGET_TABLE_FIELD_PRIMARY_KEY_IS_NOT_NULL.getMessage());
                }

                if (sourceTableColumns != null && sourceTableColumns.stream().anyMatch(tableColumn -> tableColumn.getFieldName() == null || tableColumn.getFieldName().isEmpty())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TARGET_TABLE_FIELD_IS_NOT_NULL.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TARGET_TABLE_FIELD_IS_NOT_NULL.getMessage());
                }

                //判断目标字段名称是否重复
                Set<String> columnNames = new HashSet<>();
                // HashSet.add returns false for a name already seen, so ["id", "name", "id"] fails
                // on the third column. The comparison is case-sensitive, so "ID" and "id" pass,
                // and two null names count as a repeat.
                if (targetTableColumns!=null &&(targetTableColumns.stream().anyMatch(tableColumn -> !columnNames.add(tableColumn.getFieldName())))) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TARGET_TABLE_FIELD_NON_REPEATABILITY.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TARGET_TABLE_FIELD_NON_REPEATABILITY.getMessage());
                }

                //判断复制表名称是否存在
                if (!checkExistsCopyTableName(syncTableDTO, platCode,checkTableInfoDTO.getIsSwitchDatabase())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TARGET_TABLE_NAME_EXIST.getCode(),
                            "目标表名称【" + syncTableDTO.getTargetTableName() + "】已存在");
                }

                if (!checkPhysicalTable(syncTableDTO,platCode)){
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CHECK_PHYSICAL_TABLE_IS_EXIST.getCode(),
                            "物理表名称【" + syncTableDTO.getTargetTableName() + "】已存在");
                }

                Map<String,Object> resultMap = checkIsDBKeyword(targetTableColumns,syncTableDTO,platCode);
                if ((boolean) resultMap.get("isDBKeyword")){
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESURCE_CHECK_FILE_NAME_IS_SYSTEM_FIELD.getCode(),
                            "目标表【" + syncTableDTO.getTargetTableName() + "】的字段【" + (String) resultMap.get("keyword") + "】是数据库关键字");
                }
                if (validateContainsBuiltInField(targetTableColumns)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TABLE_CONTAIN_BUILT_IN_FIELD.getCode(),
                            String.format("目标表【%s】, 包含内置了字段，请修改", syncTableDTO.getTargetTableName()));

                }
            }
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 校验是否包含内置字段
     */
    public boolean validateContainsBuiltInField(List<TableColumnsVO> targetTableColumns) {
        // Exact, case-sensitive match against only the start time and sync status names, narrower
        // than isSyncSystemField, which ignores case and also covers the delete and last-modify
        // fields. A null or empty list passes.
        if (CollectionUtils.isEmpty(targetTableColumns)) {
            return false;
        }
        for (TableColumnsVO targetTableColumn : targetTableColumns) {
            if (isBuiltInField(targetTableColumn.getFieldName())) {
                return true;
            }
        }
        return false;
    }

    private boolean isBuiltInField(String fieldName) {
        return Objects.equals(fieldName, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME)) ||
                Objects.equals(fieldName, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS));
    }


    /**
     * 检查表字段是否为数据库关键字
     *
     * @param sourceTableColumns
     * @param syncTableDTO
     * @return
     */
    public Map<String, Object> checkIsDBKeyword(List<TableColumnsVO> sourceTableColumns, DataSyncTableDTO syncTableDTO, String platCode) {
        // Only a sqlserver target is checked, stopping at the first keyword. "isDBKeyword" is
        // always set, and "keyword" only on the sqlserver path, where it stays null if nothing
        // matched.
        DataSourceVO dataSource = null;
        Map<String, Object> resultMap = new HashMap<>();
        Boolean result = false;
        String keyword = null;
        try {
            ResultEntity<DataSourceVO> dataSourceResult = dataStandardClient.getPlaintextDataSourceById(syncTableDTO.getTargetDataSourceId(), platCode, "0");
            dataSource = dataSourceResult.getObj();
        } catch (Exception e) {
            // If the lookup fails, an empty VO with a null type takes the non-sqlserver path, so
            // the check passes.
            dataSource = new DataSourceVO();
            LogHelper.error("获取数据源连接信息失败，具体原因：" + ExceptionUtil.getStackTraceMsg(e));
        }
        if (!Objects.equals("sqlserver", dataSource.getType())) {
            resultMap.put("isDBKeyword", result);
            return resultMap;
        }
        if (!CollectionUtils.isEmpty(sourceTableColumns)) {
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
        // Returns true when no column is flagged as primary key. Columns whose flag is empty are
        // skipped, so flags [1, null, 1] give a count of 2 and false, and [null, 1] give 1 and
        // false.
        int count = 0;
        for (TableColumnsVO column : tableColumns) {
            if (ObjectUtils.isEmpty(column.getIsPrimaryKey())) {
                continue;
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
        // The target data source is fetched before the early returns, so the remote call happens
        // even for existing tables and saved rows.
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
            // A null count or any exception while checking is treated as not existing, so the
            // check passes.
            if (integer == null) {
                return true;
            }
            // Any count above zero means a table of that name exists in the target database and
            // schema, which fails the check.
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
        // Mode 1 (existing table) skips the check because no new directory is created.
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
        // Compares each target column with the source column of the same name; a type difference
        // sets the mismatch code, and a target size larger than the source sets the size code.
        // Later columns overwrite an earlier failure, so only the last one found is reported, and
        // with none the result keeps its default code.
        ResultEntity resultEntity = new ResultEntity();
        for (TableColumnsVO targetTableColumn : targetTableColumns) {
            TableColumnsVO tableColumnsVO = sourceTableMap.get(targetTableColumn.getFieldName());
            if (!tableColumnsVO.getFieldType().equals(targetTableColumn.getFieldType())) {
                resultEntity.setCode(StatusCodeEnum.DATA_SYNC_CHECK_IS_TYPE_MISMATCH.getCode());
                resultEntity.setMsg(StatusCodeEnum.DATA_SYNC_CHECK_IS_TYPE_MISMATCH.getMessage());
            }
            if (targetTableColumn.getFieldSize() > tableColumnsVO.getFieldSize()) {
                resultEntity.setCode(StatusCodeEnum.DATA_SYNC_CHECK_IS_SIZE_INCONFORMITY.getCode());
                resultEntity.setMsg(StatusCodeEnum.DATA_SYNC_CHECK_IS_SIZE_INCONFORMITY.getMessage());
            }
        }
        return resultEntity;
    }

    /**
     * 判断同行字段目标表名称是否可以字段匹配并检查长度符合
     *
     * @param targetTableColumns
     * @param sourceTableMap
     */
    private static ResultEntity<Boolean> checkSameRowNameTargetTableFiles(List<TableColumnsVO> targetTableColumns, Map<Integer, TableColumnsVO> sourceTableMap) {
        // Same idea matched by position: entry i of the map is the source column in row i. Here
        // the size failure is a source size larger than the target's in the same row.
        ResultEntity resultEntity = new ResultEntity();
        for (int i = 0; i < targetTableColumns.size(); i++) {
            TableColumnsVO targetTableColumn = sourceTableMap.get(i);
            if (!targetTableColumns.get(i).getFieldType().equals(targetTableColumn.getFieldType())) {
                resultEntity.setCode(StatusCodeEnum.DATA_SYNC_CHECK_IS_TYPE_MISMATCH.getCode());
                resultEntity.setMsg(StatusCodeEnum.DATA_SYNC_CHECK_IS_TYPE_MISMATCH.getMessage());
            }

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
        // The provider is built before the task is checked, so the remote data source lookup
        // happens even for a missing task.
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
        // Points the provider at the source table's database and schema from the request's
        // sourceTableInfo.
        DataSourceVO dataSource = dataSourceResult.getObj();
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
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
        // Saves without starting the task.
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
        // An empty request, or a task id with no row, returns success without writing anything.
        if (ObjectUtils.isEmpty(saveDataSyncTaskDTO)) {
            return ResultEntity.successMessage(true);
        }
        try {
            DataSyncTaskPO syncTaskPO = iDataSyncDao.selectDataSyncTaskById(saveDataSyncTaskDTO.getTaskId());
            if (!ObjectUtils.isEmpty(syncTaskPO)) {
                // NOT_CONFIGURED is tested first: the task row gets its settings and status
                // NOT_STARTED, and every table is created as new.
                if (syncTaskPO.getRunStatus().equals(DCConst.DataSyncTaskRunStatus.NOT_CONFIGURED)) {
                    saveTaskTable(platCode, tokenId, saveDataSyncTaskDTO);
                } else if (syncTaskPO.getRunStatus().equals(DCConst.DataSyncTaskRunStatus.NOT_STARTED) && saveDataSyncTaskDTO.getIsSwitchDatabase()) {
                    //部分字段清空（兼容切换数据库切换表的场景）
                    buildTargetFieldClearFieldId(saveDataSyncTaskDTO.getDataSyncTable());
                    performTableModifications(saveDataSyncTaskDTO,platCode,tokenId);
                    //数据同步任务保存调用
                    saveDataSyncTaskTable(saveDataSyncTaskDTO, platCode, tokenId);
                } else if (syncTaskPO.getRunStatus().equals(DCConst.DataSyncTaskRunStatus.NOT_STARTED) || syncTaskPO.getRunStatus().equals(DCConst.DataSyncTaskRunStatus.PAUSE_OPERATION) || syncTaskPO.getRunStatus().equals(DCConst.DataSyncTaskRunStatus.TERMINATION)) {
                    // Other NOT_STARTED requests, and paused or terminated tasks, reconcile
                    // against saved tables: removed ones are deleted, new ones created, and
                    // existing ones updated.
                    updateAndSaveTable(saveDataSyncTaskDTO, platCode, tokenId);
                }
                //执行启动方法
                if (execute) {
                    // The start request uses the stored task id and runs even when the status
                    // matched no save branch.
                    dataSyncExecutor.startDataSync(syncTaskPO.getId(), tokenId, false);
                }
            }
        } catch (BusinessException e) {
            // Only BusinessException, thrown for example when a physical table cannot be created,
            // becomes an error result; other exceptions propagate.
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
        // Copies the target data source, structure-change mode, dirty-data threshold, delete mode
        // and timestamp flag onto the stored task and saves only non-null fields; the source data
        // source is not changed here.
        DataSyncTaskPO dataSyncTaskDb = (DataSyncTaskPO) baseDao.load(taskId, DataSyncTaskPO.class);
        DataSyncTaskDTO dataSyncTaskParam = saveDataSyncTaskDTO.getDataSyncTask();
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
        // For automatic tables each target column's field id is cleared, so
        // saveMetadataEntityInfoItem creates new info items for the new target instead of updating
        // those of the old one.
        Optional.ofNullable(dataSyncTableList).ifPresent(list -> {
            list.forEach(dataSyncTable -> {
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
        // The task row is updated first so that saveAndUpdateTables can read its source data
        // source id when it saves each table.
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
        // An empty table list returns false and changes nothing, not even removals. Example: saved
        // tables [5, 6, 7] and requested ids [5, none, 7] delete 6, create the new one, and update
        // 5 and 7.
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
            dropReplicationSlot(platCode, dbDataSyncTaskTablesList.stream().filter(table -> aLong.equals(table.getId())).collect(Collectors.toList()), dataSyncTaskPO);
            baseDao.delete(aLong, DataSyncTaskTablesPO.class);
            iDataSyncDao.deleteDataSyncFieldByTableId(aLong);
        }
        //找到老的同步任务表数据，修改其中部分参数
        if (!ObjectUtils.isEmpty(dataSyncTaskPO)) {
            // Five task settings, including the source data source, are refreshed before tables
            // are processed.
            dataSyncTaskPO.setDirtyDataThresholdValue(saveDataSyncTaskDTO.getDataSyncTask().getDirtyDataThresholdValue());
            dataSyncTaskPO.setSyncTableStructureChange(saveDataSyncTaskDTO.getDataSyncTask().getSyncTableStructureChange());
            dataSyncTaskPO.setDeleteMode(saveDataSyncTaskDTO.getDataSyncTask().getDeleteMode());
            dataSyncTaskPO.setSyncMarkTimestamp(saveDataSyncTaskDTO.getDataSyncTask().getSyncMarkTimestamp());
            dataSyncTaskPO.setSourceDataSourceId(saveDataSyncTaskDTO.getDataSyncTask().getSourceDataSourceId());
            baseDao.updateSelective(dataSyncTaskPO);
        }
        for (DataSyncTableDTO syncTableDTO : dataSyncTableList) {
            // A missing task id is filled in so saveDataSyncTaskDisposition loads this task's row.
            if (ObjectUtils.isEmpty(syncTableDTO.getDataSyncTaskId())) {
                syncTableDTO.setDataSyncTaskId(saveDataSyncTaskDTO.getTaskId());
            }
            //拷贝数据表
            if (ObjectUtils.isEmpty(syncTableDTO.getId())) {
                MetadataEntityVO metadataEntityVO = createCopyTable(syncTableDTO, saveDataSyncTaskDTO, platCode, tokenId);
                //保存同步表配置
                saveDataSyncTaskDisposition(metadataEntityVO, syncTableDTO, tokenId, platCode);
                // A new table needs no update below, so processing moves on to the next entry.
                continue;
            }
            // 修改同步表 如果没有字段不改，没有增加表
            if (CollectionUtils.isEmpty(syncTableDTO.getTargetColumns())) {
                // A table with no target columns is skipped; later entries are still processed.
                continue;
            }
            //确定修改的同步表
            MetadataEntityPO metadataEntityPO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(syncTableDTO.getCopyTableDirectoryId(), DCConst.DataResourceCategory.DATA, platCode, tokenId);
            // An existing table's target entity is the master entity of its copy directory.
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
        // Every table is handled as new: createCopyTable runs for each, and then
        // saveDataSyncTaskDisposition.
        List<DataSyncTableDTO> dataSyncTableList = saveDataSyncTaskDTO.getDataSyncTable();
        if (!CollectionUtils.isEmpty(dataSyncTableList)) {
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
        return true;
    }
    private Boolean saveDataSyncTaskDisposition(MetadataEntityVO metadataEntityVO, DataSyncTableDTO syncTableDTO, String tokenId, String platCode) {
        // Null when no target entity was resolved; callers ignore the return value.
        if (ObjectUtils.isEmpty(metadataEntityVO)) {
            return null;
        }

        List<TableColumnsVO> sourceColumns = syncTableDTO.getSourceColumns();
        List<TableColumnsVO> targetColumns = syncTableDTO.getTargetColumns();

        //merging sourceColumns and targetColumns
        List<GetDataSyncFieldMappingDTO> tableColumnsVOList = mergeColumns(sourceColumns, targetColumns);

        //get the taskFieldId that exists in the parameter sourceColumns
        List<Long> paramList = getParamList(sourceColumns);

        //get task by task id
        DataSyncTaskPO dataSyncTaskPO = iDataSyncDao.selectDataSyncTaskById(syncTableDTO.getDataSyncTaskId());

        //table information
        DataSyncTaskTablesPO dataSyncTaskTablesPO = saveAndUpdateTables(metadataEntityVO, dataSyncTaskPO, syncTableDTO, tokenId, platCode);

        //field information
        deleteNotExist(paramList, dataSyncTaskTablesPO);
        // Fields are saved only when source columns exist.
        if (!CollectionUtils.isEmpty(sourceColumns)) {
            saveAndUpdateFields(metadataEntityVO, syncTableDTO, tokenId, tableColumnsVOList, dataSyncTaskTablesPO, platCode);
        }

        // 自动建表时创建物理表
        if (syncTableDTO.getTargetTableCreateMode().equals(AUTOMATIC_TABLE)) {
            createPhysicalTable(dataSyncTaskPO, platCode, tokenId, metadataEntityVO, syncTableDTO);
        }

        return true;
    }

    /**
     * save and update tables
     *
     * @param metadataEntityVO entity information
     * @param syncTaskPO       object to be synchronized
     * @param syncTableDTO     data synchronization table information
     * @param tokenId          sid
     * @return return the DataSyncTaskTablesPO
     */
    private DataSyncTaskTablesPO saveAndUpdateTables(MetadataEntityVO metadataEntityVO, DataSyncTaskPO syncTaskPO, DataSyncTableDTO syncTableDTO, String tokenId, String platCode) {
        // Updates the saved table row when the DTO has an id, otherwise inserts a new one.
        // Afterwards, an automatic table whose target database or schema differs from the entity's
        // gets its physical table created there.
        DataSyncTaskTablesPO tablePO;
        if (syncTableDTO.getId() != null) {
            // The update path reloads the row and overwrites only the directory, target database,
            // create mode, mapping mode, delete flag and update time.
            tablePO = iDataSyncDao.selectDataSyncTaskTableById(syncTableDTO.getId());
            tablePO.setTargetTableDirectoryId(metadataEntityVO.getDirectoryId());
            tablePO.setTargetDatabaseName(syncTableDTO.getTargetDatabaseName());
            tablePO.setUpdateTime(new Date());
            tablePO.setIsDelete(DCConst.FALSE);
            tablePO.setTargetTableCreateMode(syncTableDTO.getTargetTableCreateMode());
            tablePO.setFieldMappingMode(syncTableDTO.getFieldMappingMode());
             logSystemInfo("修改数据同步任务，需要同步的表,数据同步任务id【"+syncTaskPO.getId()+"】，需要同步的表名称【"+syncTableDTO.getTargetTableName()+"】", tokenId, platCode);
            iDataSyncDao.updateDataSyncTableByTaskId(tablePO);
        } else {
            tablePO = new DataSyncTaskTablesPO();
            // The insert copies every matching DTO property, then sets ids, audit fields, the
            // initial statistics and empty task info.
            BeanUtils.copyProperties(syncTableDTO, tablePO);
            tablePO.setId((Long)WorkerId.getNextId(Long.class));
            tablePO.setCreateTime(new Date());
            tablePO.setUpdateTime(new Date());
            tablePO.setDataSyncTaskId(syncTaskPO.getId());
            tablePO.setPlatCode(platCode);

            UserInfoDTO userInfoDTO = TokenUtil.getUserInfoByTokenId(tokenId);
            if (!ObjectUtils.isEmpty(userInfoDTO)) {
                tablePO.setUserIdRecord(userInfoDTO.getUserId());
                tablePO.setOrgIdRecord(userInfoDTO.getOrganizationId());
            }

            tablePO.setIsDelete(DCConst.FALSE);
            tablePO.setTargetTableDirectoryId(metadataEntityVO.getDirectoryId());
            tablePO.setTargetDatabaseName(syncTableDTO.getTargetDatabaseName());
            tablePO.setDataSyncTaskId(syncTaskPO.getId());

            // 初始化读写统计
            tablePO.setReadWriteStatistics(DataSyncStatisticsHandler.TABLE_STATISTICS_INIT);
            tablePO.setDataSyncTaskInfo(null);

            try {
                //  mysql  不要处理 源 schema
                DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getPlaintextDataSourceById(syncTaskPO.getSourceDataSourceId(), platCode, "0").getObj();
                // A mysql source keeps no schema on the row; if the lookup fails, it is logged and
                // the row keeps the DTO's schema.
                if ("mysql".equals(dataSourceVO.getType())){
                    tablePO.setSourceDatabaseSchema(null);
                }
            } catch (Exception e) {
                LogHelper.error("远程获取数据源列表失败：具体原因" + ExceptionUtil.getStackTraceMsg(e));
            }
            baseDao.save(tablePO);

           logSystemInfo("保存数据同步任务，需要同步的表,数据同步任务id【"+syncTaskPO.getId()+"】，需要同步的表名称【"+syncTableDTO.getTargetTableName()+"】", tokenId, platCode);
        }
        // For an insert the target database was just copied from the DTO, so only a schema
        // mismatch with the entity can trigger this call.
        if ((!Objects.equals(syncTableDTO.getTargetDatabaseName(), tablePO.getTargetDatabaseName())
                || !Objects.equals(syncTableDTO.getTargetDatabaseSchema(), metadataEntityVO.getDataSchemaName()))
                && syncTableDTO.getTargetTableCreateMode().equals(AUTOMATIC_TABLE)) {
            createPhysicalTable(syncTaskPO, platCode, tokenId, metadataEntityVO, syncTableDTO);
        }
        return tablePO;
    }

    /**
     * save and update fields
     *
     * @param metadataEntityVO        entity information
     * @param syncTableDTO            data synchronization table information
     * @param tokenId                 sid
     * @param tableColumnsVOList      merged list
     * @param dataSyncTaskTablesPO    DataSyncTaskTablesPO
     */
    private void saveAndUpdateFields(MetadataEntityVO metadataEntityVO, DataSyncTableDTO syncTableDTO, String tokenId,
                                     List<GetDataSyncFieldMappingDTO> tableColumnsVOList, DataSyncTaskTablesPO dataSyncTaskTablesPO, String platCode) {
        // The entity's data source (the target) supplies the database type used to parse each
        // target column type.
        DataSourceVO dataSource = (DataSourceVO) dataStandardClient.getPlaintextDataSourceById(metadataEntityVO.getDataSourceId(), platCode, tokenId).getObj();
        UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(tokenId);
        //get the current max field order
        int maxOrder = getTaskFieldMaxOrder(dataSyncTaskTablesPO.getId());
        int count = 0;
        for (GetDataSyncFieldMappingDTO tableColumns : tableColumnsVOList) {
            DataSyncTaskFieldsPO dataSyncTaskFieldsPO = new DataSyncTaskFieldsPO();
            //Save entity information
            MetadataEntityInfoItemVO infoItem = saveMetadataEntityInfoItem(syncTableDTO, metadataEntityVO,
                    dataSource.getType(), tokenId, tableColumns.getTargetColumns(), platCode, count);
            if (!ObjectUtils.isEmpty(infoItem)) {
                dataSyncTaskFieldsPO.setTargetFieldId(infoItem.getInfoItemId());
                dataSyncTaskFieldsPO.setTargetFieldType(tableColumns.getTargetColumns().getFieldType());
            }
            dataSyncTaskFieldsPO.setUpdateTime(new Date());
            dataSyncTaskFieldsPO.setSourceFieldType(tableColumns.getSourceColumns().getFieldType());
            dataSyncTaskFieldsPO.setSourceFieldName(tableColumns.getSourceColumns().getFieldName());
            dataSyncTaskFieldsPO.setSourceFieldIsRequired(tableColumns.getSourceColumns().getFieldIsRequired());
            dataSyncTaskFieldsPO.setSourceIsPrimaryKey(tableColumns.getSourceColumns().getIsPrimaryKey());
            dataSyncTaskFieldsPO.setTargetFieldType(tableColumns.getTargetColumns().getFieldType());

            // A source column carrying a task field id updates that row in place and keeps its
            // order; the others are inserted as new rows.
            if (tableColumns.getSourceColumns().getTaskFieldsId() != null) {
                dataSyncTaskFieldsPO.setId(tableColumns.getSourceColumns().getTaskFieldsId());
                baseDao.updateSelective(dataSyncTaskFieldsPO);
                continue;
            }
            dataSyncTaskFieldsPO.setId((Long)WorkerId.getNextId(Long.class));
            dataSyncTaskFieldsPO.setDataSyncTaskTableId(dataSyncTaskTablesPO.getId());
            dataSyncTaskFieldsPO.setIsDelete(DCConst.FALSE);
            dataSyncTaskFieldsPO.setUserIdRecord(userInfo.getUserId());
            dataSyncTaskFieldsPO.setOrgIdRecord(userInfo.getOrganizationId());
            dataSyncTaskFieldsPO.setCreateTime(new Date());
            dataSyncTaskFieldsPO.setOrder(maxOrder++);
            baseDao.save(dataSyncTaskFieldsPO);
        }
    }

    /**
     * Deletes the table's field rows whose ids are absent from paramList. An empty paramList
     * deletes every row, the same outcome filtering would give.
     */
    private void deleteNotExist(List<Long> paramList, DataSyncTaskTablesPO dataSyncTaskTablesPO) {
        //delete the database fields whose ids are not in the parameters
        if (dataSyncTaskTablesPO.getId() != null) {
            List<DataSyncTaskFieldsPO> dataSyncTaskFieldsPOList = iDataSyncDao.selectDataTaskFieldListByTaskTableId(dataSyncTaskTablesPO.getId());
            if (!CollectionUtils.isEmpty(dataSyncTaskFieldsPOList)) {
                List<Long> dbLongList = dataSyncTaskFieldsPOList.stream()
                        .filter(dataSyncTaskFieldsPO -> dataSyncTaskFieldsPO.getId() != null)
                        .map(DataSyncTaskFieldsPO::getId)
                        .collect(Collectors.toList());
                if (paramList.size() <= 0) {
                    for (Long aLong : dbLongList) {
                        baseDao.delete(aLong, DataSyncTaskFieldsPO.class);
                    }
                } else {
                    List<Long> deleteTable = dbLongList.stream().filter(id -> !paramList.contains(id)).collect(Collectors.toList());
                    for (Long aLong : deleteTable) {
                        baseDao.delete(aLong, DataSyncTaskFieldsPO.class);
                    }
                }
            }
        }
    }

    /**
     * Collects the saved task field ids present in the request, skipping columns without one;
     * these are the rows deleteNotExist keeps.
     */
    private List<Long> getParamList(List<TableColumnsVO> sourceColumns) {
        List<Long> paramsList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(sourceColumns)) {
            for (TableColumnsVO sourceColumn : sourceColumns) {
                if (sourceColumn.getTaskFieldsId() != null) {
                    paramsList.add(sourceColumn.getTaskFieldsId());
                }
            }
        }
        return paramsList;
    }

    /**
     * Pairs source and target columns by position, with the source count driving; the target list
     * must be at least as long as the source list.
     */
    private List<GetDataSyncFieldMappingDTO> mergeColumns(List<TableColumnsVO> sourceColumns, List<TableColumnsVO> targetColumns) {
        List<GetDataSyncFieldMappingDTO> tableColumnsVOList = new ArrayList<>();
        for (int i = 0; i < sourceColumns.size(); i++) {
            GetDataSyncFieldMappingDTO dataSyncFieldMapping = new GetDataSyncFieldMappingDTO();
            dataSyncFieldMapping.setSourceColumns(sourceColumns.get(i));
            dataSyncFieldMapping.setTargetColumns(targetColumns.get(i));
            tableColumnsVOList.add(dataSyncFieldMapping);
        }
        return tableColumnsVOList;
    }

    /**
     * Resolves the target entity for a sync table. In automatic mode, a copy-table directory is
     * created under the chosen directory and its entity is saved with the target table name and
     * schema. Otherwise the existing entity of the chosen directory is looked up. In both cases
     * the result goes through buildMetadataEntity.
     */
    public MetadataEntityVO createCopyTable(DataSyncTableDTO dataSyncTableDTO, SaveDataSyncTaskDTO saveDataSyncTaskDTO, String platCode, String tokenId) {
        SelectMetadataEntityVO metadataEntityVO = null;
        DirectoryTreeVO directoryTreeVO = null;
        // 如果是目标自动建表
        if (dataSyncTableDTO.getTargetTableCreateMode().equals(AUTOMATIC_TABLE)) {
            // 保存复制表结构
            MetadataDirectoryDTO metadataDirectoryDTO = buildMetadataDirectoryDTO(dataSyncTableDTO, platCode);
            metadataDirectoryDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
            metadataDirectoryDTO.setTokenId(tokenId);
            directoryTreeVO = (DirectoryTreeVO) iResAndDataResource.saveMetadataDirectoryForMetadata(metadataDirectoryDTO, tokenId, platCode).getObj();
            // 通过目录id查询实体信息
            if (directoryTreeVO != null) {
                metadataEntityVO = (SelectMetadataEntityVO) iResAndDataResource.getMetadataEntityByDirectoryIdForMetadata(directoryTreeVO.getDirectoryId(), tokenId, platCode, null).getObj();
                if (metadataEntityVO != null) {
                    // The entity is tied to the target data source before the entity DTO is built
                    // from it.
                    metadataEntityVO.setDataSourceId(dataSyncTableDTO.getTargetDataSourceId());

                    // 保存实体信息
                    SaveMetadataEntityDTO saveMetadataEntityDTO = buildSaveMetadataEntityDTO(dataSyncTableDTO, platCode, tokenId, metadataEntityVO, directoryTreeVO);
                    saveMetadataEntityDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
                    saveMetadataEntityDTO.setPlatCode(platCode);

                    // The save result is not used. The returned VO is built from the entity read
                    // before the save, with the table name just saved.
                    iResAndDataResource.saveMetadataEntityForMetadata(saveMetadataEntityDTO, platCode).getObj();
                    metadataEntityVO.setEntityTableName(saveMetadataEntityDTO.getEntityTableName());
                }
            }

        } else {
            // 通过目录id查询实体信息
            metadataEntityVO = (SelectMetadataEntityVO) iResAndDataResource.getMetadataEntityByDirectoryIdForMetadata(dataSyncTableDTO.getTargetTableDirectoryId(), tokenId, platCode, null).getObj();
            // For an existing table the chosen directory itself is the entity's directory.
            directoryTreeVO = new DirectoryTreeVO();
            directoryTreeVO.setDirectoryId(dataSyncTableDTO.getTargetTableDirectoryId());
        }
        return buildMetadataEntity(metadataEntityVO, directoryTreeVO);
    }

    /**
     * Copies the entity into the VO used downstream; the table name doubles as the entity name,
     * and the directory id comes from the directory VO.
     */
    private MetadataEntityVO buildMetadataEntity(SelectMetadataEntityVO metadataEntityVO, DirectoryTreeVO directoryTreeVO) {
        MetadataEntityVO entityVO = new MetadataEntityVO();
        entityVO.setDirectoryId(directoryTreeVO.getDirectoryId());
        entityVO.setDataSourceId(metadataEntityVO.getDataSourceId());
        entityVO.setEntityId(metadataEntityVO.getEntityId());
        entityVO.setEntityName(metadataEntityVO.getEntityTableName());
        entityVO.setEntityTableName(metadataEntityVO.getEntityTableName());
        entityVO.setDatasetName(metadataEntityVO.getDatasetName());
        entityVO.setDataSchemaName(metadataEntityVO.getDataSchemaName());
        return entityVO;
    }

    /**
     * The schema field of the entity DTO takes the target schema for sqlserver and postgresql and
     * the target database name for any other type, such as mysql. A failed data source lookup is
     * rethrown as an unchecked exception.
     */
    private SaveMetadataEntityDTO buildSaveMetadataEntityDTO(DataSyncTableDTO dataSyncTableDTO, String platCode, String tokenId, SelectMetadataEntityVO entityVO, DirectoryTreeVO directoryTreeVO) {
        SaveMetadataEntityDTO saveMetadataEntityDTO = null;
        try {
            saveMetadataEntityDTO = SaveMetadataEntityDTO.class.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        saveMetadataEntityDTO.setEntityTableName(dataSyncTableDTO.getTargetTableName());
        saveMetadataEntityDTO.setDataSourceId(dataSyncTableDTO.getTargetDataSourceId());
        saveMetadataEntityDTO.setDataCategory(0);
        saveMetadataEntityDTO.setDirectoryId(directoryTreeVO.getDirectoryId());
        saveMetadataEntityDTO.setTokenId(tokenId);
        saveMetadataEntityDTO.setEntityId(entityVO.getEntityId());
        // 获取类型
        DataSourceVO dataSourceVO = null;
        try {
            dataSourceVO = (DataSourceVO) dataStandardClient.getPlaintextDataSourceById(dataSyncTableDTO.getTargetDataSourceId(), platCode, tokenId).getObj();
        } catch (Exception e) {

            throw new RuntimeException(e);
        }
        // sql server postgresql模式schema
        if (dataSourceVO != null && ("sqlserver".equals(dataSourceVO.getType()) || "postgresql".equals(dataSourceVO.getType()))) {
            saveMetadataEntityDTO.setDataSchemaName(dataSyncTableDTO.getTargetDatabaseSchema());
        } else {
            // 其他数据库数据库名称
            saveMetadataEntityDTO.setDataSchemaName(dataSyncTableDTO.getTargetDatabaseName());
        }
        return saveMetadataEntityDTO;
    }

    private MetadataDirectoryDTO buildMetadataDirectoryDTO(DataSyncTableDTO dataSyncTableDTO, String platCode) {
        // The copy-table directory is named and coded after the target table and placed under the
        // chosen target directory, after its last child.
        MetadataDirectoryDTO metadataDirectoryDTO = new MetadataDirectoryDTO();
        metadataDirectoryDTO.setDirectoryType(DCConst.MetadataDirectoryType.COPY_TABLE);
        metadataDirectoryDTO.setDataCategory(0);
        metadataDirectoryDTO.setDirectoryCode(dataSyncTableDTO.getTargetTableName());
        metadataDirectoryDTO.setParentDirectoryId(dataSyncTableDTO.getTargetTableDirectoryId());
        metadataDirectoryDTO.setDirectoryName(dataSyncTableDTO.getTargetTableName());
        Integer directoryOrder = getDirectoryOrder(dataSyncTableDTO.getTargetTableDirectoryId(), platCode);
        metadataDirectoryDTO.setDirectoryOrder(directoryOrder);
        metadataDirectoryDTO.setDataSourceId(dataSyncTableDTO.getTargetDataSourceId());
        return metadataDirectoryDTO;
    }

    private Integer getDirectoryOrder(Long directoryId, String platCode) {
        // Next order under the directory: none gives 1, a highest order of 4 gives 5.
        MetadataDirectoryPO metadataDirectory = ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).selectMaxDirectoryOrderByDirectoryId(directoryId, null);
        if (metadataDirectory == null) {
            return 1;
        } else {
            return metadataDirectory.getDirectoryOrder() + 1;
        }
    }

    /**
     * Three paths. An existing table only reads the mapped info item back. For other modes, a
     * column with a target id updates that info item and rereads it. A column without one gets a
     * new data item and a new info item, and the result is copied from the saved object.
     */
    private MetadataEntityInfoItemVO saveMetadataEntityInfoItem(DataSyncTableDTO dataSyncTableDTO, MetadataEntityVO metadataEntityVO, String dbType, String tokenId, TableColumnsVO tableColumnsVO, String platCode, int count) {
        SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO =null;
        // The parsed map supplies "type", "length" and "dataScale" for the paths below.
        Map<String, Object> paramsMap = FieldTypeValidatorHandler.parseFieldType(tableColumnsVO.getFieldType());
        try {
            saveMetadataValueEntityFieldDTO =  SaveMetadataValueEntityFieldDTO.class.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        /**
         * 目标表为已存在表：直接查询目标字段
         */
        if(dataSyncTableDTO.getTargetTableCreateMode().equals(EXIST_TABLE)){
            IInfoItem iInfoItem = (IInfoItem) ServiceUtil.getInfoItemManager(platCode, IInfoItem.class);
            ResultEntity<?> metadataEntityInfoItemById = iInfoItem.getMetadataEntityInfoItemById(tableColumnsVO.getTargetFieldId(), platCode, tokenId, metadataEntityVO.getEntityId(), metadataEntityVO.getDirectoryId(), dataSyncTableDTO.getIsRes());

            return (MetadataEntityInfoItemVO)metadataEntityInfoItemById.getObj();
        }
        /**
         * 目标表非已存在表
         */
        else {
            if (tableColumnsVO.getTargetFieldId() != null) {
                IInfoItem iInfoItem = (IInfoItem) ServiceUtil.getInfoItemManager(platCode, IInfoItem.class);
                ResultEntity<?> metadataEntityInfoItemById = iInfoItem.getMetadataEntityInfoItemById(tableColumnsVO.getTargetFieldId(), platCode, tokenId, metadataEntityVO.getEntityId(), metadataEntityVO.getDirectoryId(), DCConst.DataResourceCategory.DATA);
                MetadataEntityInfoItemVO metadataEntityInfoItemVO = (MetadataEntityInfoItemVO)metadataEntityInfoItemById.getObj();
                /**
                 * 构建更新字段DTO
                 */
                UpdateFieldDTO updateFieldDTO = buildUpdateFieldDTO(dataSyncTableDTO, tableColumnsVO, metadataEntityInfoItemVO);
                updateFieldDTO.setIsResources(dataSyncTableDTO.getIsRes());
                updateFieldDTO.setPlatCode(platCode);
                MetadataEntityInfoItemPO metadataEntityInfoItemPO = new MetadataEntityInfoItemPO();
                metadataEntityInfoItemPO.setDataLength(updateFieldDTO.getDataLength());//列长度
                metadataEntityInfoItemPO.setDataItemName(updateFieldDTO.getDataItemCNName());
                metadataEntityInfoItemPO.setDataItemName(updateFieldDTO.getDataItemName());
                metadataEntityInfoItemPO.setIsRequired(updateFieldDTO.getIsRequired());
                metadataEntityInfoItemPO.setIsPrimaryKey(updateFieldDTO.getIsPrimaryKey());
                metadataEntityInfoItemPO.setDataType(updateFieldDTO.getDataType());
                metadataEntityInfoItemPO.setInfoItemId(updateFieldDTO.getInfoItemId());

                metadataEntityInfoItemPO.setInfoItemName(tableColumnsVO.getFieldName());
                metadataEntityInfoItemPO.setDataItemName(tableColumnsVO.getFieldName());
                //设置实体id
                metadataEntityInfoItemPO.setEntityId(metadataEntityVO.getEntityId());
                //设置启用状态
                metadataEntityInfoItemPO.setInfoItemStatus(DCConst.TRUE);
                // The standard type follows the target database type passed in; another type keeps
                // the value taken from the update DTO.
                String type = (String)paramsMap.get("type");
                if ("mysql".equals(dbType)) {
                    metadataEntityInfoItemPO.setDataType(DatabaseHelper.parseMysqlTypeToStandard(type));

                } else if("sqlserver".equals(dbType)){
                    metadataEntityInfoItemPO.setDataType(DatabaseHelper.parseSqlServerTypeToStandard(type));
                }else if("postgresql".equals(dbType)){
                    metadataEntityInfoItemPO.setDataType(DatabaseHelper.parsePostgreSqlTypeToStandard(type));
                }
                ResultEntity<?> fieldNameOrderMax = dataStandardClient.getFieldNameOrderMax(metadataEntityVO.getEntityId(), DCConst.DataResourceCategory.DATA,platCode, tokenId);
                Integer obj = (Integer) fieldNameOrderMax.getObj();
                //设置实体排序值
                metadataEntityInfoItemPO.setInfoItemOrder(metadataEntityInfoItemVO.getInfoItemOrder());
                metadataEntityInfoItemPO.setDataItemId(metadataEntityInfoItemVO.getDataItemId());
                MetadataManager.saveCommonField(metadataEntityInfoItemPO, metadataEntityVO.getDirectoryId(), metadataEntityVO.getEntityId(),platCode, DCConst.DataResourceCategory.DATA, tokenId, null);
                ResultEntity<?> metadataEntityInfoItemVOSync = ((IInfoItem) ServiceUtil.getInfoItemManager(platCode, IInfoItem.class)).getMetadataEntityInfoItemById(metadataEntityInfoItemVO.getInfoItemId(), platCode,
                        tokenId, metadataEntityVO.getEntityId(), dataSyncTableDTO.getTargetTableDirectoryId(), DCConst.DataResourceCategory.DATA);
                MetadataEntityInfoItemVO obj1 = (MetadataEntityInfoItemVO) metadataEntityInfoItemVOSync.getObj();
                return obj1;
            }
        }
        MetadataEntityInfoItemPO metadataEntityInfoItemPO = null;
        try {
            metadataEntityInfoItemPO = MetadataEntityInfoItemPO.class.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        AddItemInfoParamDTO addItemInfoParamDTO = new AddItemInfoParamDTO();
        metadataEntityInfoItemPO.setIsRequired(tableColumnsVO.getFieldIsRequired());//列必填
        //设置主键
        metadataEntityInfoItemPO.setIsPrimaryKey(tableColumnsVO.getIsPrimaryKey());
        metadataEntityInfoItemPO.setInfoItemName(tableColumnsVO.getFieldName());
        metadataEntityInfoItemPO.setDataItemName(tableColumnsVO.getFieldName());
        ResultEntity<?> fieldNameOrderMax = dataStandardClient.getFieldNameOrderMax(metadataEntityVO.getEntityId(), DCConst.DataResourceCategory.DATA,platCode, tokenId);
        Integer order = (Integer) fieldNameOrderMax.getObj();
        //设置实体排序值
        metadataEntityInfoItemPO.setInfoItemOrder(order==null?1:order);
        //设置实体id
        metadataEntityInfoItemPO.setEntityId(metadataEntityVO.getEntityId());
        //设置启用状态
        metadataEntityInfoItemPO.setInfoItemStatus(DCConst.TRUE);
        //获取小数长度
        metadataEntityInfoItemPO.setDataScale((Integer) paramsMap.get("dataScale"));
        String type = (String)paramsMap.get("type");
        if ("mysql".equals(dbType)) {
            metadataEntityInfoItemPO.setDataType(DatabaseHelper.parseMysqlTypeToStandard(type));

        } else if("sqlserver".equals(dbType)){
            metadataEntityInfoItemPO.setDataType(DatabaseHelper.parseSqlServerTypeToStandard(type));
        }
        else if("postgresql".equals(dbType)){
            metadataEntityInfoItemPO.setDataType(DatabaseHelper.parsePostgreSqlTypeToStandard(type));
        }
        // addItemInfoParamDTO carries the data type resolved above, which getDataLength reads.
        addItemInfoParamDTO.setDataType(metadataEntityInfoItemPO.getDataType());
        // The length also depends on the parsed type and the column size; see getDataLength.
        metadataEntityInfoItemPO.setDataLength(getDataLength(tableColumnsVO.getFieldSize(), paramsMap, addItemInfoParamDTO));

        // The data item is created first so that the new info item can refer to it; a null result
        // leaves the link empty.
        MetadataEntityDataItemVO itemVO = addDataItemFromAddField(metadataEntityInfoItemPO,platCode, tokenId);
        metadataEntityInfoItemPO.setDataItemId(itemVO==null?null:itemVO.getDataItemId());
        MetadataManager.saveCommonField(metadataEntityInfoItemPO, metadataEntityVO.getDirectoryId(), metadataEntityVO.getEntityId(),platCode, DCConst.DataResourceCategory.DATA, tokenId, null);
        MetadataEntityInfoItemVO entityInfoItemVO =null;
        try {
            entityInfoItemVO = MetadataEntityInfoItemVO.class.newInstance();
        } catch (Exception e) {

        }
        // The returned VO is copied from the saved object, so the caller gets the new info item
        // id.
        BeanUtils.copyProperties(metadataEntityInfoItemPO,entityInfoItemVO);

        return entityInfoItemVO;
    }
    private MetadataEntityDataItemVO addDataItemFromAddField(MetadataEntityInfoItemPO param,String platCode,String tokenId) {
        // Builds the data item from the info item being added: the info item name becomes the
        // Chinese name, the item type is "0", and the remote result object is returned, or null if
        // absent.
        MetadataEntityDataItemDTO dataItemDTO = new MetadataEntityDataItemDTO();
        dataItemDTO.setDataType(param.getDataType());
        dataItemDTO.setDataLength(param.getDataLength());
        dataItemDTO.setDataItemName(param.getDataItemName());
        dataItemDTO.setDataScale(param.getDataScale());
        dataItemDTO.setDescription(null);
        dataItemDTO.setDataItemCnName(param.getInfoItemName());
        dataItemDTO.setDataRule(param.getDataRule());
        dataItemDTO.setDataRuleDescription(param.getDataRuleDescription());
        dataItemDTO.setDataRange(param.getDataRange());
        dataItemDTO.setDataItemType("0");
        ResultEntity<?> resultEntity = dataStandardClient.addMetadataEntityDataItemDataSync(dataItemDTO, platCode, tokenId);
        MetadataEntityDataItemVO dataItemVO = (MetadataEntityDataItemVO) resultEntity.getObj();
        return dataItemVO;
    }

    /**
     * Rules in order: no parsed length gives null, a standard type of "DateTime" gives null, no
     * column size uses the parsed length, and otherwise the column size wins. In both of the last
     * two, -1 becomes DEFAULT_LENGTH. Example: parsed length 50 with size 30 gives 30; parsed -1
     * with no size gives -10.
     */
    private Integer getDataLength(Integer fieldSize, Map<String, Object> paramsMap, AddItemInfoParamDTO addItemInfoParamDTO) {
        Integer length = (Integer) paramsMap.get("length");
        if (ObjectUtils.isEmpty(length)) {
            return length;
        }
        if (Objects.equals(addItemInfoParamDTO.getDataType(), "DateTime")) {
            return null;
        }
        if (ObjectUtils.isEmpty(fieldSize)) {
            return length == -1 ? DEFAULT_LENGTH : length;
        }
        return fieldSize == -1 ? DEFAULT_LENGTH : fieldSize;
    }

    private UpdateFieldDTO buildUpdateFieldDTO(DataSyncTableDTO dataSyncTableDTO, TableColumnsVO tableColumnsVO, MetadataEntityInfoItemVO metadataEntityInfoItemVO) {
        // The data type always goes through the MySQL parser here. The directory is the copy-table
        // directory, the desensitization and reference flags are 0, and both names take the column
        // name.
        Map<String, Object> paramsMap = FieldTypeValidatorHandler.parseFieldType(tableColumnsVO.getFieldType());
        UpdateFieldDTO updateFieldDTO = new UpdateFieldDTO();
        updateFieldDTO.setDataType(DatabaseHelper.parseMysqlTypeToStandard((String) paramsMap.get("type")));
        updateFieldDTO.setDataLength((Integer) paramsMap.get("length"));
        updateFieldDTO.setDataScale((Integer) paramsMap.get("dataScale"));
        updateFieldDTO.setDataItemType(String.valueOf(DCConst.InfoItemType.NORMAL));
        updateFieldDTO.setDirectoryId(dataSyncTableDTO.getCopyTableDirectoryId());
        updateFieldDTO.setIsDesensitization(0);
        updateFieldDTO.setIsPrimaryKey(tableColumnsVO.getIsPrimaryKey());
        updateFieldDTO.setIsRequired(tableColumnsVO.getFieldIsRequired());
        updateFieldDTO.setInfoItemId(metadataEntityInfoItemVO.getInfoItemId());
        updateFieldDTO.setIsReference(0);
        updateFieldDTO.setInfoItemName(tableColumnsVO.getFieldName());
        updateFieldDTO.setDataItemName(tableColumnsVO.getFieldName());
        return updateFieldDTO;
    }

    /**
     * Builds the metadata update for a changed source column. It loads the mapping's table row and
     * its task to find the source data source type; mysql and postgresql sources are parsed with
     * the MySQL parser and sqlserver with its own. The required and primary key flags are set to
     * 0.
     */
    private UpdateFieldDTO buildUpdateFieldDTO(StructChangeMsg structChangeMsg, DataSyncTaskFieldsPO dataSyncTaskFieldsPO, MetadataEntityInfoItemVO metadataEntityInfoItemVO,String platCode) {
        SaveMetadataValueEntityFieldDTO metadataValueEntityField =null;
        try {
            metadataValueEntityField = SaveMetadataValueEntityFieldDTO.class.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        Map<String, Object> paramsMap = FieldTypeValidatorHandler.parseFieldType(structChangeMsg.getSourceFieldFullType());
        DataSyncTaskTablesPO dataSyncTaskTablesPO = iDataSyncDao.selectDataSyncTaskTableById(structChangeMsg.getMappingId());
        UpdateFieldDTO updateFieldDTO = new UpdateFieldDTO();
        DataSyncTaskPO dataSyncTaskPO = iDataSyncDao.selectDataSyncTaskById(dataSyncTaskTablesPO.getDataSyncTaskId());
        ResultEntity<?> plaintextDataSourceById = dataStandardClient.getPlaintextDataSourceById(dataSyncTaskPO.getSourceDataSourceId(), "Collection", "0");
        DataSourceVO dataSourceVO = (DataSourceVO) plaintextDataSourceById.getObj();
        if (Objects.equals("mysql", dataSourceVO.getType())) {
            updateFieldDTO.setDataType(DatabaseHelper.parseMysqlTypeToStandard((String) paramsMap.get("type")));
        }else if(Objects.equals("sqlserver", dataSourceVO.getType())){
            updateFieldDTO.setDataType(DatabaseHelper.parseSqlServerTypeToStandard((String) paramsMap.get("type")));
        }
        else if(Objects.equals("postgresql", dataSourceVO.getType())){
            updateFieldDTO.setDataType(DatabaseHelper.parseMysqlTypeToStandard((String) paramsMap.get("type")));
        }
        updateFieldDTO.setDataLength((Integer) paramsMap.get("length"));
        updateFieldDTO.setDataScale((Integer) paramsMap.get("dataScale"));
        updateFieldDTO.setDataItemType(String.valueOf(DCConst.InfoItemType.NORMAL));
        updateFieldDTO.setDirectoryId(dataSyncTaskTablesPO.getTargetTableDirectoryId());
        updateFieldDTO.setInfoItemStatus(metadataEntityInfoItemVO.getInfoItemStatus());
        updateFieldDTO.setIsDesensitization(0);
        updateFieldDTO.setIsPrimaryKey(0);
        updateFieldDTO.setIsRequired(0);
        updateFieldDTO.setInfoItemId(metadataEntityInfoItemVO.getInfoItemId());
        updateFieldDTO.setIsReference(0);
        updateFieldDTO.setInfoItemName(structChangeMsg.getSourceFieldName());
        updateFieldDTO.setDataItemName(structChangeMsg.getSourceFieldName());
        metadataValueEntityField.setIsResources(DCConst.FALSE);
        updateFieldDTO.setPlatCode(platCode);
        return updateFieldDTO;
    }

    /**
     * 更新配置表
     */
    private ResultEntity<Boolean> updateSyncTable(SaveDataSyncTaskDTO saveDataSyncTaskDTO, MetadataEntityVO metadataEntityVO, String platCode, String tokenId, DataSyncTableDTO syncTableDTO) {
        /**
         * 不管新建、还是已存在表、都要执行同步策略透傳
         */
        Boolean aBoolean = saveDataSyncTaskDisposition(metadataEntityVO, syncTableDTO, tokenId,platCode);
        /**
         * 如果配置了目录进行落库操作
         */
        if(!Objects.isNull(syncTableDTO.getCopyTableDirectoryId())){
            // Runs only when a copy directory is set, after the disposition has been saved. A
            // rename or a missing directory returns null, and the method then falls through to a
            // plain success, so both outcomes report true.
            ResultEntity<Boolean> successMessage = saveMetadaEntity(metadataEntityVO, tokenId, syncTableDTO,platCode);
            if (successMessage != null ) {
                return successMessage;
            }
        }
        return ResultEntity.successMessage(true);
    }

    private ResultEntity<Boolean> saveMetadaEntity(MetadataEntityVO metadataEntityVO, String tokenId, DataSyncTableDTO syncTableDTO,String platCode) {
        // Renames the copy-table directory when its name differs from the requested target table
        // name. It saves the directory again under the same parent, using the entity's directory
        // id, with the new name and code. A matching name returns success without saving;
        // otherwise null is returned.
        MetadataDirectoryPO metadataDirectoryPO = iResAndDataDirEntity.selectDirectoryByDirectoryId(syncTableDTO.getCopyTableDirectoryId(), DCConst.DataResourceCategory.DATA,platCode);
        MetadataDirectoryVO metadataDirectoryVO = new MetadataDirectoryVO();
        BeanUtils.copyProperties(metadataDirectoryPO, metadataDirectoryVO);
        if (!Objects.isNull(metadataDirectoryVO)) {
            if (Objects.equals(metadataDirectoryVO.getDirectoryName(), syncTableDTO.getTargetTableName())) {
                return ResultEntity.successMessage(true);
            }
            MetadataDirectoryDTO metadataDirectoryDTO = new MetadataDirectoryDTO();
            metadataDirectoryDTO.setDirectoryType(DCConst.MetadataDirectoryType.ITEM_INFO);
            metadataDirectoryDTO.setDataCategory(0);
            metadataDirectoryDTO.setDirectoryCode(syncTableDTO.getTargetTableName());
            metadataDirectoryDTO.setParentDirectoryId(metadataDirectoryVO.getParentDirectoryId());

            metadataDirectoryDTO.setDirectoryName(syncTableDTO.getTargetTableName());
            metadataDirectoryDTO.setDirectoryId(metadataEntityVO.getDirectoryId());
            metadataDirectoryDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
            metadataDirectoryDTO.setTokenId(tokenId);
            ResultEntity<?> directoryTreeVOResultEntity = ((IDataResource) ServiceUtil.getDataResourceManager((String) platCode, IDataResource.class)).saveMetadataDirectory(metadataDirectoryDTO, tokenId, platCode);
            DirectoryTreeVO obj = (DirectoryTreeVO) directoryTreeVOResultEntity.getObj();
        }
        return null;
    }
    /**
     * 创建物理表
     */
    private Boolean createPhysicalTable(DataSyncTaskPO saveDataSyncTaskDTO, String platCode, String tokenId, MetadataEntityVO metadataEntityVO,DataSyncTableDTO syncTableDTO) {
        // A null table DTO returns false. Otherwise a provider is opened on the entity's data
        // source with the target database and schema. An existing table has its columns added or
        // altered, and a missing one is created by the executor. Any exception is logged, an error
        // audit message is published, and a BusinessException is thrown, which saveDataSyncTask
        // turns into an error result.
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
            Boolean existsTable = provider.isExistsTable(metadataEntityVO.getEntityTableName());
            // Column sizes are reset from each parsed type before either path, so both use the
            // parsed length.
            buildTargetField(syncTableDTO.getTargetColumns());
            if(Boolean.TRUE.equals(existsTable)){
                List<DBColumnDTO> tableStruct = provider.getEntityDbTableStruct(metadataEntityVO.getEntityTableName(), null);
                // A failed column change returns false rather than throwing, so callers that
                // ignore the result continue.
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

    private List<TableColumnsVO> buildTargetField(List<TableColumnsVO> targetColumns){
        // Replaces each target column's size with the length parsed from its type, or null when
        // none is parsed; returns the same list.
        if(!CollectionUtils.isEmpty(targetColumns)){
            targetColumns.forEach(tableColumnsVO -> {
                Map<String, Object> paramsMap = FieldTypeValidatorHandler.parseFieldType(tableColumnsVO.getFieldType());
                tableColumnsVO.setFieldSize((Integer) paramsMap.get("length"));
            });
         }
        return targetColumns;
    }

    private Boolean alterCopyTableColumns(DataStructProvider provider, MetadataEntityVO entity, List<DBColumnDTO> tableStruct, List<TableColumnsVO> targetColumns) {
        // Existing columns are keyed by lower-case name, and on duplicates the last one wins.
        // Columns present in the table but missing from the target list are left untouched.
        Map<String, DBColumnDTO> lowerCaseTableColumnMap = tableStruct.stream().collect(Collectors.toMap(item -> item.getColumnName().toLowerCase(), Function.identity(), (k1, k2) -> k2));
        for (TableColumnsVO targetColumn : targetColumns) {
            String fieldName = targetColumn.getFieldName();
            // Columns without a name are skipped.
            if (StringUtils.isEmpty(fieldName)) {
                continue;
            }
            DBColumnDTO tableColumn = lowerCaseTableColumnMap.get(fieldName.toLowerCase());
            Map<String, Object> map = FieldTypeValidatorHandler.parseFieldType(targetColumn.getFieldType());
            String type = (String) map.get("type");
            // A set size is preferred over the parsed length; nullability is the inverse of the
            // primary key flag.
            Integer length = targetColumn.getFieldSize() == null? (Integer) map.get("length"):targetColumn.getFieldSize();
            Integer scale = (Integer) map.get("dataScale");
            boolean isPrimary = DCConst.TRUE.equals(targetColumn.getIsPrimaryKey());
            try {
                // A missing column is added. An existing one is altered only when its type,
                // length, scale or nullability differs, so an unchanged column issues no
                // statement.
                if (tableColumn == null){
                    // 新增字段
                    provider.addColumn(entity.getEntityTableName(), targetColumn.getFieldName(), type, targetColumn.getIsPrimaryKey(), isPrimary ? DCConst.FALSE : DCConst.TRUE, length, scale);
                }else if(!(Objects.equals(tableColumn.getDataType(), type) && Objects.equals(tableColumn.getDataLength(), length) && Objects.equals(tableColumn.getScale(), scale) && Objects.equals(tableColumn.getIsNullAble(), isPrimary ? DCConst.FALSE : DCConst.TRUE))){
                    // 修改字段
                    provider.alterColumn(entity.getEntityTableName(), length, scale, type, !isPrimary, targetColumn.getFieldName(), isPrimary);
                }
            } catch (Exception e) {
                LogHelper.error("创建或修改副本表字段失败,tableName:" + entity.getEntityTableName() + ",type:" + targetColumn.getFieldType(), ExceptionUtil.getStackTraceMsg(e));
                // The first failure stops the loop, so later columns and the primary key step are
                // skipped.
                return false;
            }
        }
        Map<String, TableColumnsVO> afterPK = targetColumns.stream().filter(item -> DCConst.TRUE.equals(item.getIsPrimaryKey())).collect(Collectors.toMap(item -> item.getFieldName().toLowerCase(), Function.identity(), (k1, k2) -> k2));
        Map<String, DBColumnDTO> beforePK = tableStruct.stream().filter(item -> DCConst.TRUE.equals(item.getIsPrimaryKey())).collect(Collectors.toMap(item -> item.getColumnName().toLowerCase(), Function.identity(), (k1, k2) -> k2));
        // The primary key is rebuilt only when the lower-case key name sets differ. Example: keys
        // {id} before and {id, code} after drops the old key and sets both names, in the map's
        // iteration order.
        if(!Objects.equals(new HashSet(beforePK.keySet()),new HashSet(afterPK.keySet()))){
            provider.delTablePK(entity.getEntityTableName(), null);
            provider.setTablePKs(entity.getEntityTableName(), new ArrayList<>(afterPK.keySet()));
        }
        return true;
    }

    /**
     * Copies the request's task settings over the stored row, nulls included, then sets the user
     * from the token, status NOT_STARTED and initial statistics, and performs a full update.
     */
    public DataSyncTaskPO saveSyncTask(SaveDataSyncTaskDTO saveDataSyncTaskDTO, String tokenId) {
        DataSyncTaskDTO dataSyncTaskDTO = saveDataSyncTaskDTO.getDataSyncTask();

        DataSyncTaskPO dataSyncTaskPO = iDataSyncDao.selectDataSyncTaskById(saveDataSyncTaskDTO.getTaskId());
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
        // The target data source type decides how saved sync tables are matched: mysql by database
        // name, sqlserver by database and schema and then by each entity's schema. Any other type
        // leaves the list null and falls to the general copy-table query.
        List<DataSyncTaskTablesPO> dataSyncTaskTablesPOList = null;
        ResultEntity<DataSourceVO> dataSourceResult = dataStandardClient.getPlaintextDataSourceById(getDirectoryTreeDataDTO.getTargetDataSourceId(),platCode,"0");
        DataSourceVO dataSource = dataSourceResult.getObj();
        if(Objects.equals("mysql",dataSource.getType())){
            dataSyncTaskTablesPOList = iDataSyncDao.selectDataSyncTableByDataBaseNameMysql(getDirectoryTreeDataDTO.getTargetDataBaseName());
        } else if (Objects.equals("sqlserver",dataSource.getType())) {
            dataSyncTaskTablesPOList = iDataSyncDao.selectDataSyncTableByDataBaseNameSqlServer(getDirectoryTreeDataDTO.getTargetDataBaseName(), getDirectoryTreeDataDTO.getTargetDataSchemaName());
            dataSyncTaskTablesPOList = buildDataSyncTaskTablesPOList(dataSyncTaskTablesPOList, getDirectoryTreeDataDTO, platCode, getDirectoryTreeDataDTO.getDataResourceCategory());
        }
        // 一个没有这样的表
        if(CollectionUtils.isEmpty(dataSyncTaskTablesPOList)){
            // With no saved sync tables, the general copy-table query runs with a null list of
            // existing copy tables.
            return ServiceUtil.getDataResourceManager(platCode,IDataResource.class).getExistCopyTable(platCode,getDirectoryTreeDataDTO,null);
        }
        // The distinct target directory ids of the matched tables are passed to the copy-table
        // query as the existing copy tables.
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

    private List<DataSyncTaskTablesPO> buildDataSyncTaskTablesPOList(List<DataSyncTaskTablesPO> dataSyncTaskTablesPOList, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, String platCode, Integer dataResourceCategory) {
        // One remote entity lookup per row; a row is kept only when its entity's schema equals the
        // requested schema.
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
        // Assembles the task detail view. Data source types come from remote lookups; the target
        // database and schema come from the task's first table row; the source tree comes from the
        // saved tables. A failure inside the lookups is logged, and the partly filled VO is still
        // returned.
        DataSyncTaskPO dataSyncTaskById = iDataSyncDao.selectDataSyncTaskById(taskId);
        // One table row stands for the whole task; the target database name shown is taken from
        // it.
        DataSyncTaskTablesPO taskTables = iDataSyncDao.selectDataSyncTaskTableOne(taskId);
        DataSyncTaskVO dataSyncTaskVO = new DataSyncTaskVO();
        if(!ObjectUtils.isEmpty(dataSyncTaskById)){
            BeanUtils.copyProperties(dataSyncTaskById,dataSyncTaskVO);
            try {
                DataSourceVO sourceDataSource = dataStandardClient.getPlaintextDataSourceById(dataSyncTaskVO.getSourceDataSourceId(), platCode, tokenId).getObj();
                DataSourceVO targetDataSource = dataStandardClient.getPlaintextDataSourceById(dataSyncTaskVO.getTargetDataSourceId(), platCode, tokenId).getObj();
                dataSyncTaskVO.setSourceDbType(sourceDataSource.getType());
                dataSyncTaskVO.setTargetDbType(targetDataSource.getType());
                dataSyncTaskVO.setTargetDataBaseName(taskTables.getTargetDatabaseName());
                if("sqlserver".equals(targetDataSource.getType()) || "postgresql".equals(targetDataSource.getType())){
                    MetadataManager.selectIsMasterMetadataEntityByDirectoryId(taskTables.getTargetTableDirectoryId(), DCConst.DataResourceCategory.DATA, platCode, tokenId);
                    // For a schema-based target, the schema shown is the table row's source
                    // schema.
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
        // Returns the copy table's own columns, without sync system fields, using the caller's
        // token.
        getDataTableFilesDTO.setPlatCode(platCode);
        DataSyncTaskFieldsVO dataSyncTaskFieldsVO = new DataSyncTaskFieldsVO();
        List<TableColumnsVO> tableColumnsVOS = this.selectTargetColumnsList(getDataTableFilesDTO,tokenId);
        dataSyncTaskFieldsVO.setTargetColumns(tableColumnsVOS);
        return ResultEntity.successMessage(dataSyncTaskFieldsVO);
    }

    @Override
    public void changeStruct(StructChangeMsg structChangeMsg, String platCode) {
        // Dispatches on the message's op; any op other than ADD, CHANGE or DELETE is ignored.
        if("ADD".equals(structChangeMsg.getOp())){//新增
            this.addFieldStruct(structChangeMsg,platCode);
        }else if("CHANGE".equals(structChangeMsg.getOp())){//变更
            this.updateFieldStruct(structChangeMsg,platCode);
        }else if("DELETE".equals(structChangeMsg.getOp())){//删除
            this.deleteFieldStruct(structChangeMsg);
        }
    }

    private void deleteFieldStruct(StructChangeMsg structChangeMsg) {
        // A single DAO update keyed by the mapping id and the source field name; metadata and the
        // physical table are not touched on this path.
        iDataSyncDao.updateDataSyncTaskField(structChangeMsg.getMappingId(),structChangeMsg.getSourceFieldName());
    }

    /**
     * 更新表字段数据
     *
     * @param structChangeMsg
     * @param platCode
     */
    private void updateFieldStruct(StructChangeMsg structChangeMsg, String platCode) {
        // Both the source type and target type of the field row are set to the message's full
        // type. The row is written through the DAO and then again through updateSelective before
        // the metadata item of the target entity is updated.
        DataSyncTaskFieldsPO syncTaskField = iDataSyncDao.selectDataSyncField(structChangeMsg.getSourceFieldName(), structChangeMsg.getMappingId());
        DataSyncTaskTablesPO dataSyncTaskTablesPO = iDataSyncDao.selectDataSyncTaskTableById(structChangeMsg.getMappingId());
        syncTaskField.setSourceFieldType(structChangeMsg.getSourceFieldFullType());
        syncTaskField.setTargetFieldType(structChangeMsg.getSourceFieldFullType());
        //更新 目标字段类型、源字段类型
        iDataSyncDao.updateDataSyncTaskFieldById(syncTaskField);
        baseDao.updateSelective(syncTaskField);
        MetadataEntityPO metadataEntityPO = iResAndDataDirEntity.selectIsMasterMetadataEntityByDirectoryId(dataSyncTaskTablesPO.getTargetTableDirectoryId(), DCConst.DataResourceCategory.DATA, platCode);
        //获取到元数据字段数据
        MetadataEntityInfoItemVO metadataEntityInfoItemVO = ((IInfoItem) ServiceUtil.getInfoItemManager(platCode, IInfoItem.class)).getMetadataEntityInfoItemById(syncTaskField.getTargetFieldId(), platCode, platCode, metadataEntityPO.getEntityId(), dataSyncTaskTablesPO.getTargetTableDirectoryId(), DCConst.DataResourceCategory.DATA).getObj();
        //构建更新对象
        UpdateFieldDTO updateFieldDTO = buildUpdateFieldDTO(structChangeMsg, syncTaskField, metadataEntityInfoItemVO, platCode);
        updateFieldDTO.setPlatCode(platCode);
        SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO = null;
        try {
            saveMetadataValueEntityFieldDTO = SaveMetadataValueEntityFieldDTO.class.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        List<MetadataItemDTO> items = new ArrayList<>();
        MetadataItemDTO metadataItemDTO = new MetadataItemDTO();
        // The update is sent as a one-item list built from the update DTO; updateField is called
        // with the token "0".
        metadataItemDTO.setDirectoryId(updateFieldDTO.getDirectoryId());
        metadataItemDTO.setElementDataLength(updateFieldDTO.getDataLength());
        metadataItemDTO.setElementCnName(updateFieldDTO.getDataItemCNName());
        metadataItemDTO.setElementName(updateFieldDTO.getDataItemName());
        metadataItemDTO.setIsRequired(updateFieldDTO.getIsRequired());
        metadataItemDTO.setIsPrimaryKey(updateFieldDTO.getIsPrimaryKey());
        metadataItemDTO.setDirectoryId(updateFieldDTO.getDirectoryId());
        metadataItemDTO.setElementDataType(updateFieldDTO.getDataType());
        metadataItemDTO.setElementId(updateFieldDTO.getInfoItemId());
        items.add(metadataItemDTO);
        saveMetadataValueEntityFieldDTO.setItems(items);
        saveMetadataValueEntityFieldDTO.setIsResources(DCConst.DataResourceCategory.DATA);
        // The field to update: the target table's directory, entity and field, as updateField reads them.
        MetadataValueEntityFieldDTO metadataValueEntityField = new MetadataValueEntityFieldDTO();
        metadataValueEntityField.setLzdc_sys_directory_id(dataSyncTaskTablesPO.getTargetTableDirectoryId());
        metadataValueEntityField.setLzdc_sys_entity_id(metadataEntityPO.getEntityId());
        metadataValueEntityField.setLzdc_sys_id(syncTaskField.getTargetFieldId());
        saveMetadataValueEntityFieldDTO.setMetadataValueEntityField(metadataValueEntityField);
        //调用更新字段数据的方法
        metadataField.updateField(saveMetadataValueEntityFieldDTO, "0", platCode);
    }

    /**
     * 新增字段
     *
     * @param structChangeMsg
     * @param platCode
     */
    private void addFieldStruct(StructChangeMsg structChangeMsg, String platCode) {
        //先将源字段表名和元数据字段表名对一下
        MetadataEntityInfoItemPO entityInfoItemPO = getMetadataEntityInfoItemPO(structChangeMsg, platCode);
        //将参数写入到同步任务表字段表中
        saveSyncTaskFieldsMsg(structChangeMsg, entityInfoItemPO);
    }

    /**
     * 将源字段表的字段名和元数据字段名对应
     *
     * @param structChangeMsg
     * @param platCode
     * @return
     */
    private MetadataEntityInfoItemPO getMetadataEntityInfoItemPO(StructChangeMsg structChangeMsg, String
            platCode) {
        //获取同步任务表数据
        DataSyncTaskTablesPO dataSyncTaskTablesPO = iDataSyncDao.selectDataSyncTaskTableById(structChangeMsg.getMappingId());
        //根据数据集目录id和资源分类（数据）获取元数据实体
        MetadataEntityPO metadataEntityPO = iResAndDataDirEntity.selectIsMasterMetadataEntityByDirectoryId(dataSyncTaskTablesPO.getTargetTableDirectoryId(), DCConst.DataResourceCategory.DATA, platCode);
        // 获取源头表的数据库类型
        MetadataEntityVO entityVO = new MetadataEntityVO();
        // Adds an info item for a column that appeared in a source table. The mapping's table row
        // gives the target directory and its master entity; the entity's data source type picks
        // the type parser. The new column is neither required nor a primary key.
        BeanUtils.copyProperties(metadataEntityPO, entityVO);
        DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getPlaintextDataSourceById(entityVO.getDataSourceId(), platCode, "0").getObj();
        List<AddItemInfoParamDTO> param = new ArrayList<>();
        //构造元数据参数
        Map<String, Object> paramsMap = FieldTypeValidatorHandler.parseFieldType(structChangeMsg.getSourceFieldFullType());
        AddItemInfoParamDTO addItemInfoParamDTO = new AddItemInfoParamDTO();
        addItemInfoParamDTO.setDataLength((Integer) paramsMap.get("length"));
        addItemInfoParamDTO.setIsRequired(DCConst.FALSE);
        addItemInfoParamDTO.setIsPrimaryKey(DCConst.FALSE);
        addItemInfoParamDTO.setInfoItemName(structChangeMsg.getSourceFieldName());
        addItemInfoParamDTO.setDataItemName(structChangeMsg.getSourceFieldName());
        addItemInfoParamDTO.setEntityId(entityVO != null ? entityVO.getEntityId() : null);
        addItemInfoParamDTO.setDataScale((Integer) paramsMap.get("dataScale"));
        String type = (String) paramsMap.get("type");
        //根据源头表的数据库类型解析字段类型
        if ("mysql".equals(dataSourceVO.getType())) {
            addItemInfoParamDTO.setDataType(DatabaseHelper.parseMysqlTypeToStandard(type));
        } else if ("sqlserver".equals(dataSourceVO.getType())) {
            addItemInfoParamDTO.setDataType(DatabaseHelper.parseSqlServerTypeToStandard(type));
        } else if ("postgresql".equals(dataSourceVO.getType())) {
            addItemInfoParamDTO.setDataType(DatabaseHelper.parsePostgreSqlTypeToStandard(type));
        }
        param.add(addItemInfoParamDTO);

        //保存并获取到元数据字段信息
        MetadataEntityInfoItemPO entityInfoItemPO = ((IInfoItem) ServiceUtil.getInfoItemManager(platCode, IInfoItem.class)).addMetadataEntityInfoItemsByDataSync(param, platCode, DEFAULT_USERID, DEFAULT_ORGID, "0", DCConst.DataResourceCategory.DATA).getObj();
        return entityInfoItemPO;
    }

    /**
     * 保存同步任务字段数据
     *
     * @param structChangeMsg
     * @param entityInfoItemPO
     */
    private void saveSyncTaskFieldsMsg(StructChangeMsg structChangeMsg, MetadataEntityInfoItemPO entityInfoItemPO) {
        // The new field row maps to the info item just created, or to no target if none was
        // returned, and is neither required nor a primary key.
        DataSyncTaskFieldsPO dataSyncTaskFieldsPO = new DataSyncTaskFieldsPO();
        dataSyncTaskFieldsPO.setId(WorkerId.getNextId(Long.class));
        dataSyncTaskFieldsPO.setSourceFieldIsRequired(DCConst.FALSE);
        dataSyncTaskFieldsPO.setSourceFieldName(structChangeMsg.getSourceFieldName());
        dataSyncTaskFieldsPO.setSourceFieldType(structChangeMsg.getSourceFieldFullType());
        dataSyncTaskFieldsPO.setSourceIsPrimaryKey(DCConst.FALSE);
        dataSyncTaskFieldsPO.setTargetFieldId(entityInfoItemPO != null ? entityInfoItemPO.getInfoItemId() : null);
        dataSyncTaskFieldsPO.setTargetFieldType(structChangeMsg.getSourceFieldFullType());
        dataSyncTaskFieldsPO.setDataSyncTaskTableId(structChangeMsg.getMappingId());
        dataSyncTaskFieldsPO.setUpdateTime(new Date());
        dataSyncTaskFieldsPO.setCreateTime(new Date());
        dataSyncTaskFieldsPO.setIsDelete(DCConst.FALSE);
        // The order is the field row count plus one: 3 rows give 4. saveAndUpdateFields instead
        // uses the count itself, so 3 rows there give 3.
        Integer maxOrder = getTaskFieldMaxOrder(structChangeMsg.getMappingId());
        dataSyncTaskFieldsPO.setOrder(maxOrder + 1);
        baseDao.save(dataSyncTaskFieldsPO);
    }

    /**
     * 获取排序值
     *
     * @param mappingId
     * @return
     */
    private Integer getTaskFieldMaxOrder(Long mappingId) {
        // The value comes from countDataTaskFieldsByTaskTableId for the table, and callers use it
        // as the order base.
        return iDataSyncDao.countDataTaskFieldsByTaskTableId(mappingId);
    }



    /**
     * 依据传递进来的id构建DataStructProvider
     * @param dataSourceId
     * @param dbName
     * @param schemaName
     * @param tokenId
     * @param platCode
     * @return
     */
    private DataStructProvider createProvider(Long dataSourceId, String dbName, String schemaName, String tokenId, String platCode) {
        //根据数据源id获取数据源详情
        DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getPlaintextDataSourceById(dataSourceId, platCode, tokenId).getObj();
        // The database name is overridden only when one is given, and the schema only for
        // sqlserver or postgresql with a non-null schema.
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        if (dbName != null) {
            dataSourceDTO.setDbName(dbName);
        }
        if (("sqlserver".equals(dataSourceVO.getType()) || "postgresql".equals(dataSourceVO.getType())) && schemaName != null) {
            dataSourceDTO.setDbSchema(schemaName);
        }
        return (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
    }

     /**
     * 从远程服务获取 DataStructProvider
     *
     * @param getDataTableFilesDTO
     * @param dbName
     * @param dbSchema
     * @param platCode
     * @return
     */
    private DataStructProvider getDataStructProvider(GetDataTableFilesDTO getDataTableFilesDTO, String dbName, String dbSchema, String platCode) {
        // The database name is set on the DTO only when non-empty, but the schema is always set,
        // so a null schema clears it.
        ResultEntity<DataSourceVO> dataSourceResult = dataStandardClient.getPlaintextDataSourceById(getDataTableFilesDTO.getDataSourceId(), platCode, "0");
        DataSourceVO dataSource = dataSourceResult.getObj();
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSource, dataSourceDTO);
        if (!StringUtils.isEmpty(dbName)) {
            dataSourceDTO.setDbName(dbName);
        }
        dataSourceDTO.setDbSchema(dbSchema);
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        // The provider's current data source name is set to dbName after creation, even when
        // dbName is empty or null.
        dataStructProvider.currentDataSource.setDbName(dbName);
        return dataStructProvider;
    }

    /**
     * 构建已存在的树形结构
     *
     * @param dataSyncTaskTablesPOList
     * @param type
     * @param getDataTableFilesDTO
     * @return
     */
    private List<DataSourceTableTreeVO> buildExistTree(List<DataSyncTaskTablesPO> dataSyncTaskTablesPOList, String type, GetDataTableFilesDTO getDataTableFilesDTO) {
        // Groups saved tables by source database name; groupingBy rejects null keys, so each row
        // needs a database name.
        Map<String, List<DataSyncTaskTablesPO>> mapDataBaseCache = dataSyncTaskTablesPOList.stream()
                .collect(Collectors.groupingBy(DataSyncTaskTablesPO::getSourceDatabaseName));
        return buildTree(mapDataBaseCache, type, getDataTableFilesDTO);
    }

    /**
     * 构建树形结构
     *
     * @param mapDataBaseCache
     * @param type
     * @param getDataTableFilesDTO
     * @return
     */
    private List<DataSourceTableTreeVO> buildTree(Map<String, List<DataSyncTaskTablesPO>> mapDataBaseCache, String type, GetDataTableFilesDTO getDataTableFilesDTO) {
        // One root node per database; the nodes come out in the HashMap's iteration order.
        List<DataSourceTableTreeVO> dataSourceTableTreeVOList = new ArrayList<>();
        for (Map.Entry<String, List<DataSyncTaskTablesPO>> entry : mapDataBaseCache.entrySet()) {
            DataSourceTableTreeVO dataSourceTableTreeVO = new DataSourceTableTreeVO();
            dataSourceTableTreeVO.setDatabaseBaseType(type);
            // 设置目录类型为数据库目录
            dataSourceTableTreeVO.setDirectoryType(DCConst.DirectoryType.DATABASE);
            // 设置目录名为键，即数据库名
            dataSourceTableTreeVO.setDirectoryName(entry.getKey());
            // 设置表ID为键，与目录名相同
            dataSourceTableTreeVO.setTableId(entry.getKey());
            // 设置父ID为null，表示这是顶级目录
            dataSourceTableTreeVO.setParentId(null);
            // The shared DTO's type is set here because buildTableTree reads it to choose the id
            // format.
            getDataTableFilesDTO.setType(type);
            if (!"sqlserver".equals(type) && !"postgresql".equals(type)) {
                // 构建表树
                dataSourceTableTreeVO.setChildNodes(buildTableTree(entry.getValue(), entry.getKey(), getDataTableFilesDTO));
            } else {
                // 构建模式树
                dataSourceTableTreeVO.setChildNodes(buildSchemaTree(entry.getValue(), getDataTableFilesDTO, entry.getKey()));
            }
            dataSourceTableTreeVOList.add(dataSourceTableTreeVO);
        }
        return dataSourceTableTreeVOList;
    }

    /**
     * 构建模式树
     *
     * @param schemaDataTables
     * @param getDataTableFilesDTO
     * @param dataBaseName
     * @return
     */
    private List<DataSourceTableTreeVO> buildSchemaTree(List<DataSyncTaskTablesPO> schemaDataTables, GetDataTableFilesDTO getDataTableFilesDTO, String dataBaseName) {
        // 根据源数据库模式名分组
        Map<String, List<DataSyncTaskTablesPO>> schemaMapCache = schemaDataTables.stream()
                .collect(Collectors.groupingBy(DataSyncTaskTablesPO::getSourceDatabaseSchema));

        // 遍历分组，构建模式树
        return schemaMapCache.entrySet().stream().map(schemaEntry -> {
            // One node per schema under the database. Its table id is the database name, a dot and
            // the schema, so database "sales" with schema "dbo" gives "sales.dbo".
            DataSourceTableTreeVO schemaDataSourceTableTreeVO = new DataSourceTableTreeVO();

            // 设置源数据库模式名
            schemaDataSourceTableTreeVO.setSourceDatabaseSchema(schemaEntry.getKey());

            // 设置目录名（使用源数据库模式名）
            schemaDataSourceTableTreeVO.setDirectoryName(schemaEntry.getKey());

            // 设置目录类型（数据模式）
            schemaDataSourceTableTreeVO.setDirectoryType(DCConst.DirectoryType.DATASCHEMA);

            // 设置源表名（使用源数据库模式名）
            schemaDataSourceTableTreeVO.setSourceTableName(schemaEntry.getKey());

            // 设置父级ID（数据库名）
            schemaDataSourceTableTreeVO.setParentId(dataBaseName);

            // 设置表ID（数据库名+源数据库模式名）
            schemaDataSourceTableTreeVO.setTableId(dataBaseName + "." + schemaEntry.getKey());

            // 构建表树
            schemaDataSourceTableTreeVO.setChildNodes(buildTableTree(schemaEntry.getValue(), schemaEntry.getKey(), getDataTableFilesDTO));

            return schemaDataSourceTableTreeVO;
        }).collect(Collectors.toList());
    }

    /**
     * 构建表树
     *
     * @param tableDataTables
     * @param sourceDatabaseSchema
     * @param getDataTableFilesDTO
     * @return
     */
    private List<DataSourceTableTreeVO> buildTableTree(List<DataSyncTaskTablesPO> tableDataTables, String
            sourceDatabaseSchema, GetDataTableFilesDTO getDataTableFilesDTO) {
        // One node per saved table. For schema-less types the table id is "db.table" with the
        // database as parent. For sqlserver and postgresql the id is "schema.table" with parent
        // "db.schema": database "sales", schema "dbo" and table "orders" give id "dbo.orders" and
        // parent "sales.dbo".
        return tableDataTables.stream().map(dataSyncTaskTablesPO -> {
            DataSourceTableTreeVO dataSourceTableTreeVO = new DataSourceTableTreeVO();
            // 设置目录类型为数据表目录
            dataSourceTableTreeVO.setDirectoryType(DCConst.DirectoryType.DATATABLE);
            // 设置数据源ID
            dataSourceTableTreeVO.setDataSourceId(getDataTableFilesDTO.getDataSourceId());
            // 设置目录名为源表的数据库表名
            dataSourceTableTreeVO.setDirectoryName(dataSyncTaskTablesPO.getSourceTableName());
            // 设置源数据库模式号
            dataSourceTableTreeVO.setSourceDatabaseSchema(sourceDatabaseSchema);
            // 设置源数据库名
            dataSourceTableTreeVO.setSourceDatabaseName(dataSyncTaskTablesPO.getSourceDatabaseName());
            // 设置源表名
            dataSourceTableTreeVO.setSourceTableName(dataSyncTaskTablesPO.getSourceTableName());

            // 判断数据库类型，对不同类型的数据库进行特定处理
            if (!"sqlserver".equals(getDataTableFilesDTO.getType()) && !"postgresql".equals(getDataTableFilesDTO.getType())) {
                // 对非Sqlserver及PostgreSQL数据库，设置表ID
                dataSourceTableTreeVO.setTableId(dataSyncTaskTablesPO.getSourceDatabaseName() + "." + dataSyncTaskTablesPO.getSourceTableName());
                // 对非Sqlserver及PostgreSQL数据库，设置父ID为源数据库名
                dataSourceTableTreeVO.setParentId(dataSyncTaskTablesPO.getSourceDatabaseName());
                // 设置目标表源ID
                dataSourceTableTreeVO.setTargetTableId(dataSyncTaskTablesPO.getId());
            } else {
                // 对Sqlserver及PostgreSQL数据库，设置表ID
                dataSourceTableTreeVO.setTableId(dataSyncTaskTablesPO.getSourceDatabaseSchema() + "." + dataSyncTaskTablesPO.getSourceTableName());
                // 对Sqlserver及PostgreSQL数据库，设置父ID为源数据库名和源数据库模式号
                dataSourceTableTreeVO.setParentId(dataSyncTaskTablesPO.getSourceDatabaseName() + "." + dataSyncTaskTablesPO.getSourceDatabaseSchema());
                // 设置目标表源ID
                dataSourceTableTreeVO.setTargetTableId(dataSyncTaskTablesPO.getId());
            }
            Integer result = 1;
            // A count of 0 or less marks the source table as deleted; a failure while checking is
            // logged and leaves the flag unset.
            try {
                //判断表是否被删除
                DataStructProvider dataStructProvider = getDataStructProvider(getDataTableFilesDTO, dataSyncTaskTablesPO.getSourceDatabaseName(), dataSyncTaskTablesPO.getSourceDatabaseSchema(), getDataTableFilesDTO.getPlatCode());
                //检查表是否存在
                result = dataStructProvider.checkTableExists(dataSyncTaskTablesPO.getSourceTableName());
                dataSourceTableTreeVO.setIsTableDelete(result <= 0);
            } catch (Exception e) {
                LogHelper.error("检查表是否存在失败，具体错误信息：" + ExceptionUtil.getStackTraceMsg(e));
            }
            return dataSourceTableTreeVO;
        }).collect(Collectors.toList());
    }

    /**
     * 创建数据库结构的提供者实例
     * @param dataSourceDTO 数据源信息，包含数据库连接等信息
     * @return 返回一个DataStructProvider的实例，该实例用于获取数据库结构信息
     */
    public DataStructProvider getDataStructProvider(DataSourceDTO dataSourceDTO) {
        // 根据提供的数据源信息，获取对应的数据库结构提供者实例
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        // 返回实例
        return getDataBaseProviderRet.getObj();
    }


    /**
     * 根据父节点ID和类型获取目录中的最大序号。
     *
     * @param parentId 父节点ID，用于查询目录信息。
     * @param type     目录类型，指定需要查询的目录的类型。
     * @return 返回查询到的最大序号加一，如果没有查询到则返回1，如果达到最大值则返回Integer.MAX_VALUE。
     */
    private Integer getMaxOrder(Long parentId, Integer type) {
        // 创建一个查询参数Map，用于传入父节点ID和目录类型
        Map<String, Object> map = new HashMap<>(2);
        // A null parent id is passed through as a null map value; the DAO query decides how it
        // matches root nodes.
        map.put("parentId", parentId);
        map.put("type", type);

        // 调用数据操作Dao来获取指定目录的最大序号
        Integer maxOrder = iDataSyncDao.getDataSyncDirectoryMaxOrder(map);

        // 检查序号是否为null或达到最大值
        if (maxOrder == null) {
            return 1;
        }

        // Without this guard, adding 1 would wrap to Integer.MIN_VALUE; at the limit, new nodes
        // share the top order.
        if (maxOrder.equals(Integer.MAX_VALUE)) {
            return Integer.MAX_VALUE;
        }

        // 序号加一后返回
        maxOrder = maxOrder + 1;
        return maxOrder;
    }


    /**
     * 初始化方法，用于初始化DataSync数据库树映射。
     * 该方法在Bean初始化之后自动调用。
     *
     * @PostConstruct 注解表示该方法在依赖注入完成后自动执行。
     */
    @PostConstruct
    public void init() {
        // Runs after injection, so the map holds the injected handlers; the keys are the type
        // strings matched throughout this class.
        DATASYNC_DATA_BASE_TREE_MAP.put("mysql", mysqlDataSyncDatabaseHandler);
        DATASYNC_DATA_BASE_TREE_MAP.put("sqlserver", sqlServerDataSyncDataBaseHandler);
        DATASYNC_DATA_BASE_TREE_MAP.put("postgresql", pgsqlDataSyncDataBaseHandler);
    }

    /**
     * 获取数据同步数据库树形图。
     *
     * 本方法返回一个不可修改的数据同步数据库树形图，用于存储和管理数据同步相关的数据库信息。
     * 由于使用了Collections.unmodifiableMap，该树形图的内容在外部不能被修改。
     *
     * @return Map<String, AbstrcatDataSyncDatabase> 返回一个不可修改的数据同步数据库树形图，键为字符串类型，值为AbstrcatDataSyncDatabase类型。
     */
    public Map<String, AbstrcatDataSyncDatabase> getDatasyncDataBaseTreeMap() {
        // A read-only view, not a copy, so entries put by init are visible through it; a type with
        // no handler returns null.
        return Collections.unmodifiableMap(DATASYNC_DATA_BASE_TREE_MAP);
    }
}
