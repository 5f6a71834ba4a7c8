/*
 * Manages a tree of metadata directories and the master entity that each leaf directory owns. The
 * tree spans several platforms, chosen by a platform code, and two data categories, RES and DATA.
 * Saving a directory checks that its name and code are unique, then inserts or updates it, creates
 * or renames its master entity and its "_file" table, and publishes RabbitMQ messages so other
 * services follow renames, path changes and deletions. Entity saves and table imports check the
 * physical tables through DataStructProvider before writing metadata, and deletes walk the subtree
 * depth-first, telling consumers whether to keep each physical table. Tree reads load a flat
 * directory list and link children to parents in memory, drag operations rewrite order and level
 * values, and audit lines go to "DC.Standard.log" through logSystemInfo, with many lookups using
 * the code from getDefaultCode().
 */
package com.prirera.data.resource.service.metadata.impl;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.data.center.entity.dto.log.LogDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteMetadataEntityMsg;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateDirectoryPathDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.data.resource.service.metadata.IResAndDataDirEntity;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.data.resource.service.metadata.IResAndDataInfoItemManager;
import com.prirera.data.resource.service.specialdatabase.IResSpecialDatabase;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.SaveMetadataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.util.SendMqMsgUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.DBKeywordUtil;
import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteDirectoryDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.dto.standard.metadata.GetDirByUseTypeDTO;
import com.prirera.data.resource.entity.dto.datasync.FlinkTaskInfoDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import java.util.Collections;
import java.util.List;
import org.springframework.util.CollectionUtils;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoTableVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetMetadataEntityInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.resource.entity.dto.file.DelFileInfoFieldDTO;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.resources.impl.ResFileInfoFieldManager;
import com.prirera.data.resource.service.resources.impl.ResFileInfoTableManager;
import java.util.HashMap;
import java.util.Map;
import com.prirera.data.center.entity.vo.dcinterface.DataCollectionDirectoryVO;
import com.prirera.data.center.entity.vo.dcinterface.InterfaceEntityRelationVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryUsedInterfaceVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryUsageVO;
import com.prirera.data.resource.entity.dto.file.AddFileInfoTableDTO;
import com.prirera.data.resource.entity.vo.metadata.SelectMetadataEntityVO;
import java.util.ArrayList;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.resource.entity.dto.metadata.ImportFieldLocalParamDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportInfoItemParamDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.TableInfoDTO;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.resources.IResFileInfoTable;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import java.util.stream.Collectors;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO;
import com.prirera.data.center.entity.vo.specialdatabase.ResSpecialDatabasePurenessVO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetTableConnectionInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.TableConnectionInfoVO;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileTableDTO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.service.file.impl.FileInfoFieldManager;
import com.prirera.data.resource.entity.dto.metadata.DragDirectoryDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.metadata.DirectoryTreeContainEntityIdVO;
import com.prirera.core.service.encrypt.EncryptManagerFactory;
import com.prirera.data.center.entity.dto.resource.apply.GetApplyEntityInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.GetFileTableInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetFileTableAndChildVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityRelationsVO;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.entity.po.collectiontool.FormTemplatePO;
import com.prirera.dcbase.util.LzdpUtil;
import com.prirera.framework.exception.ExceptionUtil;
import java.util.HashSet;
import java.util.Set;
import lombok.SneakyThrows;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.resource.apply.QueryEntityApplyUsedDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetEntityByDataSourceIdDTO;
import com.prirera.data.center.entity.vo.resource.lzdp.DashBoardUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.ApplyPlatformUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.CommonUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityBasicInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.resources.ResAndDataEntityVO;
import com.prirera.data.center.entity.vo.resource.resources.ResFileInfoTableVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.resource.entity.dto.metadata.GetDirectoryTreeByEntityIdsDTO;
import com.prirera.data.resource.entity.dto.metadata.GetDirectoryTreeByPubStateDTO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelTemplateVO;
import com.prirera.data.resource.entity.vo.metadata.DirectoryTreeBaseVO;
import com.prirera.data.resource.service.collectiontool.IExcelCollection;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.fconst.FrameConst;

@RefreshScope
public abstract class DataResourceManager implements IDataResource, IManage {


    private static Long MANAGE_TABLE_PARENT = 210000000000000000L;
    private static Long MANAGE_VIEW_PARENT = 220000000000000000L;


    /**
     * Checks generated history table names during entity saves and imports, and creates the
     * history table after each import that is not a view import. Also answers getEnableHistory.
     */
    @Autowired
    HistoryTableManager historyTableManager;

    /**
     * Remote client for interface relations. Every call in this class passes the literal platform
     * "Collection", whichever platform is asking.
     */
    @Autowired
    DataInterfaceClient dataInterfaceClient;


    /**
     * Remote client for data source details, publish state, code tables and field definitions.
     * Some calls decrypt passwords and some do not, and some take no token.
     */
    @Autowired
    DataStandardClient dataStandardClient;


    /**
     * Remote client used for Apply platform child and file-table lookups, and for the application
     * usage shown before a delete.
     */
    @Autowired
    DataApplyClient dataApplyClient;


    /**
     * Finds the sync task table row that targets a directory. That row is checked and cleaned
     * before a delete, and it supplies the target database for copy tables.
     */
    @Autowired
    IDataSyncDao iDataSyncDao;


    @Autowired
    IMetadataField metadataField;

    /**
     * Generic DAO used only to delete sync task and sync task table rows by id and entity class in
     * checkDeleteTaskTable.
     */
    @Autowired
    BaseDaoImpl baseDao;

    /**
     * Compared with DCConst.PrimaryKeyMode.GUID in checkDBID. It decides whether the DBID column
     * must be a 36-character text key or a bigint.
     */
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;

    @Autowired
    AuthorizeImpl authorize;
    /**
     * Primary and foreign entity relations. They are read for tree completeness flags and child
     * lists, and removed in clearDataRelationByEntityId.
     */
    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;


    @Autowired
    IResAndDataDirEntity resAndDataDirEntity;

    /**
     * Resolves a special database id to its name for RES directories in getMetadataDirectoryById
     * and getParentDirectoryById.
     */
    @Autowired
    IResSpecialDatabase resourceClass;

    /**
     * Joins the old and new names in rename audit lines, producing text of the form
     * "...从【Old】修改为【New】".
     */
    private static final String LOG_TIP_MODIFY = "】修改为【";


    @Autowired
    private IResAndDataInfoItemManager resAndDataInfoItemManager;


    /**
     * Fallback schema for sqlserver and postgresql sources when the request gives none. In the
     * table-name overload of createOrRefreshMetadataEntity, a stored "dbo" counts as unset and may
     * be replaced.
     */
    private static String DEFAULT_SCHEMA = "dbo";


    /**
     * Appended to the name, code and table name of a directory's file table. A directory named
     * "Orders" with code "ord" yields "Orders_file" and "ord_file".
     */
    private static String FILE_SUFFIX = "_file";

    /**
     * Validates one directory node, then inserts or updates it. checkExistsDirectory returns true
     * when the name is free, so false means a clash. Both checks raise errors only for the types
     * they test; any other type, for example VIEW or SPATIAL_TABLE on the code check, passes
     * through to the save. On an update, checkExistsDirectory also overwrites the request's type
     * and parent with the stored ones, so every later type test sees the stored type.
     */
    @Override
    public ResultEntity<DirectoryTreeVO> saveMetadataDirectory(MetadataDirectoryDTO metadataDirectoryDTO, String tokenId, String platCode) {
        LogDTO logDTO = new LogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(metadataDirectoryDTO.getTokenId());
        boolean result = true;
        // platCode must be on the DTO before checkExistsDirectory runs, because that check takes
        // the platform for its queries from the DTO, not from an argument.
        metadataDirectoryDTO.setPlatCode(platCode);
        result = (Boolean) checkExistsDirectory(metadataDirectoryDTO).getObj();
        if (result == false) {
            if (DCConst.MetadataDirectoryType.DIRECTORY.equals(metadataDirectoryDTO.getDirectoryType())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_NAME_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_DIRECTORY_NAME_EXIST.getMessage());
            } else if (DCConst.MetadataDirectoryType.ITEM_INFO.equals(metadataDirectoryDTO.getDirectoryType()) || DCConst.MetadataDirectoryType.COPY_TABLE.equals(metadataDirectoryDTO.getDirectoryType())) {
                // The Standard platform reports entity-named status codes and every other platform
                // reports table-named ones. The code check below repeats the same split.
                if (!"Standard".equals(platCode)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TABLE_NAME_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_TABLE_NAME_EXISTS.getMessage());
                } else {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENTITY_NAME_ALREADY_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_ENTITY_NAME_ALREADY_EXISTS.getMessage());
                }
            }
        }
        // checkExistsDirectoryCode returns true when a matching directory was found, the opposite
        // sense of the name check above. COPY_TABLE is tested for names but not for codes.
        boolean isDirectoryCode = checkExistsDirectoryCode(metadataDirectoryDTO);
        if (isDirectoryCode) {
            if (DCConst.MetadataDirectoryType.DIRECTORY.equals(metadataDirectoryDTO.getDirectoryType())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXIST.getMessage());
            } else if (DCConst.MetadataDirectoryType.ITEM_INFO.equals(metadataDirectoryDTO.getDirectoryType())) {
                if (!"Standard".equals(platCode)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TABLE_CODE_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_TABLE_CODE_EXISTS.getMessage());
                } else {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENTITY_CODE_ALREADY_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_ENTITY_CODE_ALREADY_EXISTS.getMessage());
                }
            }
        }

        ResAndDataDirectoryDTO resAndDataDirectoryDTO = new ResAndDataDirectoryDTO();

        BeanUtils.copyProperties(metadataDirectoryDTO, resAndDataDirectoryDTO);

        resAndDataDirectoryDTO.setDirectoryCode(metadataDirectoryDTO.getDirectoryCode());

        resAndDataDirectoryDTO.setDescription(metadataDirectoryDTO.getDescription());

        // The level is derived from the parent. With no stored parent the node gets DCConst.TRUE,
        // otherwise the parent's level plus one, so a child of a level-2 directory becomes level
        // 3. On an update the parent id here is the stored one that checkExistsDirectory wrote
        // back.
        ResAndDataDirectoryDTO parentResAndDataDirectory = MetadataManager.selectDirectoryByDirectoryId(resAndDataDirectoryDTO.getParentDirectoryId(), metadataDirectoryDTO.getPlatCode(), metadataDirectoryDTO.getDataResourceCategory());
        if (parentResAndDataDirectory == null) {
            resAndDataDirectoryDTO.setDirectoryLevel(DCConst.TRUE);
        } else {
            resAndDataDirectoryDTO.setDirectoryLevel(parentResAndDataDirectory.getDirectoryLevel() + 1);
        }


        //  更新修改时间
        resAndDataDirectoryDTO.setUpdateTime(new Date());
        // getDirectoryTreeVO does the write, the logging and the messaging. The result wraps the
        // node as read back after the save.
        return ResultEntity.successMessage(getDirectoryTreeVO(resAndDataDirectoryDTO, metadataDirectoryDTO, tokenId, platCode, logDTO));
    }

    /**
     * Writes the directory and then runs the follow-up steps in a fixed order: insert or update,
     * file-table rename, read-back, master-entity sync, audit log, then the RES path message. A
     * non-null directoryId selects the update path; a null one gets a new WorkerId and is
     * inserted.
     */
    private DirectoryTreeVO getDirectoryTreeVO(ResAndDataDirectoryDTO resAndDataDirectoryDTO, MetadataDirectoryDTO metadataDirectoryDTO, String tokenId, String platCode, LogDTO logDTO) {
        if (resAndDataDirectoryDTO.getDirectoryId() != null) {
            // The stored record is read before the update so the rename messages can quote the old
            // name. The three branches only pick the wording by type, and a message is set only
            // when the stored name is non-null and differs from the new one.
            ResAndDataDirectoryDTO oldResAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(resAndDataDirectoryDTO.getDirectoryId(), platCode, metadataDirectoryDTO.getDataResourceCategory());
            if (Objects.equals(DCConst.MetadataDirectoryType.DIRECTORY, resAndDataDirectoryDTO.getDirectoryType())) {
                if (oldResAndDataDirectoryDTO.getDirectoryName() != null && !oldResAndDataDirectoryDTO.getDirectoryName().equals(resAndDataDirectoryDTO.getDirectoryName())) {
                    logDTO.setMsg("修改目录 目录名称从【" + oldResAndDataDirectoryDTO.getDirectoryName() + LOG_TIP_MODIFY + resAndDataDirectoryDTO.getDirectoryName() + "】");
                }
            } else if (Objects.equals(DCConst.MetadataDirectoryType.VIEW, resAndDataDirectoryDTO.getDirectoryType())) {
                if (oldResAndDataDirectoryDTO.getDirectoryName() != null && !oldResAndDataDirectoryDTO.getDirectoryName().equals(resAndDataDirectoryDTO.getDirectoryName())) {
                    logDTO.setMsg("修改视图 视图名称从【" + oldResAndDataDirectoryDTO.getDirectoryName() + LOG_TIP_MODIFY + resAndDataDirectoryDTO.getDirectoryName() + "】");
                }
            } else {
                if (oldResAndDataDirectoryDTO.getDirectoryName() != null && !oldResAndDataDirectoryDTO.getDirectoryName().equals(resAndDataDirectoryDTO.getDirectoryName())) {
                    logMsg(logDTO, resAndDataDirectoryDTO, oldResAndDataDirectoryDTO, metadataDirectoryDTO.getDataResourceCategory());
                }
            }


            // A null description is replaced with an empty string before the update call, so the
            // update always receives a non-null description.
            if (resAndDataDirectoryDTO.getDescription() == null) {
                resAndDataDirectoryDTO.setDescription("");
            }

            // 修改时，不更新用户id
            resAndDataDirectoryDTO.setUserId(null);
            MetadataManager.updateMetadataDirectory(resAndDataDirectoryDTO, platCode, metadataDirectoryDTO.getDataResourceCategory());

            // For ITEM_INFO the master entity must already exist, because its id and name go
            // straight into the message. The message carries getDefaultCode() as its platform
            // rather than the platCode argument.
            if (DCConst.MetadataDirectoryType.ITEM_INFO.equals(resAndDataDirectoryDTO.getDirectoryType())) {

                ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(resAndDataDirectoryDTO.getDirectoryId(), metadataDirectoryDTO.getDataResourceCategory(), platCode, tokenId);
                DeleteMetadataEntityMsg msg2 = new DeleteMetadataEntityMsg(resAndDataEntityDTO.getEntityId(), resAndDataDirectoryDTO.getDirectoryId(),
                        resAndDataEntityDTO.getEntityName(), getDefaultCode(), tokenId, false, metadataDirectoryDTO.getDataResourceCategory());
                RabbitMQUtil.publish("DC.Resource.updateMetadataEntity", msg2);
            }
        } else {
            // New nodes get their id before the insert, so the read-back and
            // createOrRefreshMetadataEntity below use that same id.
            resAndDataDirectoryDTO.setDirectoryId(WorkerId.getNextId(Long.class));
            resAndDataDirectoryDTO.setIsDelete(DCConst.FALSE);
            resAndDataDirectoryDTO.setCreateTime(new Date());
            MetadataManager.insertMetadataDirectory(resAndDataDirectoryDTO, platCode, metadataDirectoryDTO.getDataResourceCategory());

            if (Objects.equals(DCConst.MetadataDirectoryType.DIRECTORY, resAndDataDirectoryDTO.getDirectoryType())) {
                logDTO.setMsg("新增目录 目录Id:【" + resAndDataDirectoryDTO.getDirectoryId() + "】,目录名称:【" + resAndDataDirectoryDTO.getDirectoryName() + "】");
            } else if (Objects.equals(DCConst.MetadataDirectoryType.VIEW, resAndDataDirectoryDTO.getDirectoryType())) {
                logDTO.setMsg("新增视图 视图Id:【" + resAndDataDirectoryDTO.getDirectoryId() + "】,视图名称:【" + resAndDataDirectoryDTO.getDirectoryName() + "】");
            } else {
                // Types other than DIRECTORY and VIEW get a master entity at once.
                // createOrRefreshMetadataEntity writes its own audit line, so logDTO stays empty
                // on this path.
                createOrRefreshMetadataEntity(resAndDataDirectoryDTO.getDirectoryId(), metadataDirectoryDTO.getTokenId(), metadataDirectoryDTO.getUserId(), metadataDirectoryDTO.getOrganizationId(), metadataDirectoryDTO.getDataResourceCategory(), platCode, null);
            }
        }
        //更新文件表的信息
        updateFileTable(resAndDataDirectoryDTO, platCode, tokenId);

        //返回
        DirectoryTreeVO directoryTreeVO = new DirectoryTreeVO();
        // The read-back makes the returned VO and the entity sync below reflect what was stored
        // rather than the request.
        resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(resAndDataDirectoryDTO.getDirectoryId(), platCode, metadataDirectoryDTO.getDataResourceCategory());
        BeanUtils.copyProperties(resAndDataDirectoryDTO, directoryTreeVO);
        //判断该目录有无绑定表，有的话，同步表名，表code，描述
        ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(resAndDataDirectoryDTO.getDirectoryId(), metadataDirectoryDTO.getDataResourceCategory(), platCode, tokenId);
        // Keeps the master entity's name, code and description equal to the directory's, so
        // renaming a table directory also renames its entity. The same runs after inserts and
        // copies the values just written.
        if (resAndDataEntityDTO != null) {
            resAndDataEntityDTO.setEntityName(resAndDataDirectoryDTO.getDirectoryName());
            resAndDataEntityDTO.setEntityCode(resAndDataDirectoryDTO.getDirectoryCode());
            resAndDataEntityDTO.setDescription(resAndDataDirectoryDTO.getDescription());
            MetadataManager.saveCommonMetadataEntity(resAndDataEntityDTO, platCode, metadataDirectoryDTO.getDataResourceCategory(), tokenId);
        }
        // Only updates that changed the name, and inserts of DIRECTORY or VIEW, set a message.
        // Every other save writes no audit line here.
        if (logDTO != null && !StringUtils.isEmpty(logDTO.getMsg())) {
            logSystemInfo(logDTO.getMsg(), platCode, tokenId);
        }

        // 数据资源目录：发布目录路径更新消息
        if (DCConst.DataResourceCategory.RES.equals(metadataDirectoryDTO.getDataResourceCategory())) {
            RabbitMQUtil.publish("DC.Resource.updateDirectoryPath", new UpdateDirectoryPathDTO(resAndDataDirectoryDTO, platCode));
        }
        return directoryTreeVO;
    }


    /**
     * Renames the directory's file table, if there is one, to follow the directory: its Chinese
     * name and code get FILE_SUFFIX. The user and organisation from the token are recorded only
     * when the token resolves, otherwise the stored values stay. A missing file table ends the
     * call before the token is read.
     */
    private void updateFileTable(ResAndDataDirectoryDTO resAndDataDirectoryDTO, String platCode, String tokneId) {
        ResFileInfoTablePO updateFileInfoTablePO = ServiceUtil.getResFileInfoTableDao(platCode, IResourceFileInfoTableDao.class).selectFileInfoTableByDirectotyId(resAndDataDirectoryDTO.getDirectoryId());
        if (ObjectUtils.isEmpty(updateFileInfoTablePO) || ObjectUtils.isEmpty(resAndDataDirectoryDTO)) {
            return;
        }
        UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(tokneId);
        if (userInfo != null) {
            updateFileInfoTablePO.setUserIdRecord(userInfo.getUserId());
            updateFileInfoTablePO.setOrgIdRecord(userInfo.getOrganizationId());
        }
        updateFileInfoTablePO.setFileTableCnName(resAndDataDirectoryDTO.getDirectoryName() + FILE_SUFFIX);
        updateFileInfoTablePO.setFileTableCode(resAndDataDirectoryDTO.getDirectoryCode() + FILE_SUFFIX);
        updateFileInfoTablePO.setUpdateTime(new Date());
        ServiceUtil.getResFileInfoTableDao(platCode, IResourceFileInfoTableDao.class).updateFileInfoTableSelective(updateFileInfoTablePO);
    }

    /**
     * 修改目录日志
     */
    private static void logMsg(LogDTO logDTO, ResAndDataDirectoryDTO metadataDirectory, ResAndDataDirectoryDTO oldMetadataDirectory, Integer dataResourceCategory) {
        // The type checks come before the category check. A copy or spatial table in the RES
        // category therefore still gets its own wording, and only other types fall through to the
        // resource or data-table text.
        if (Objects.equals(metadataDirectory.getDirectoryType(), DCConst.MetadataDirectoryType.COPY_TABLE)) {
            logDTO.setMsg("修改副本表 副本表名称从【" + oldMetadataDirectory.getDirectoryName() + LOG_TIP_MODIFY + metadataDirectory.getDirectoryName() + "】");
        } else if (Objects.equals(metadataDirectory.getDirectoryType(), DCConst.MetadataDirectoryType.SPATIAL_TABLE)) {
            logDTO.setMsg("修改空间表 空间表名称从【" + oldMetadataDirectory.getDirectoryName() + LOG_TIP_MODIFY + metadataDirectory.getDirectoryName() + "】");
        } else if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
            logDTO.setMsg("修改数据资源 数据资源名称从【" + oldMetadataDirectory.getDirectoryName() + LOG_TIP_MODIFY + metadataDirectory.getDirectoryName() + "】");
        } else {
            logDTO.setMsg("修改数据表 数据表名称从【" + oldMetadataDirectory.getDirectoryName() + LOG_TIP_MODIFY + metadataDirectory.getDirectoryName() + "】");
        }
    }

    /**
     * Binds a directory's existing entity to a data source and a physical table name. When a data
     * source id is given, its details are fetched and the name is validated, unless tableIsSync is
     * TRUE, in which case checkSaveEntityTableName is told not to check. The directory's
     * dataSourceId is overwritten with the request's value even when that value is null. The
     * entity, if found, is rebuilt, saved, mirrored onto the directory and announced; a missing
     * entity still yields success, with only the directory changed.
     */
    @Override
    public ResultEntity<Boolean> saveMetadataEntity(SaveMetadataEntityDTO saveMetadataEntityDTO) {
        LogDTO logDTO = new LogDTO();
        Long oldDataSourceId = null;
        //获取目录
        ResAndDataDirectoryDTO metadataDirectory = MetadataManager.selectDirectoryByDirectoryId(
                saveMetadataEntityDTO.getDirectoryId(), saveMetadataEntityDTO.getPlatCode(), saveMetadataEntityDTO.getDataResourceCategory());
        //获取数据源信息
        DataSourceVO dataSource = new DataSourceVO();
        if (saveMetadataEntityDTO.getDataSourceId() != null) {
            // This lookup passes a fresh WorkerId value in the position where other lookups in
            // this class pass a token id.
            dataSource = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(saveMetadataEntityDTO.getDataSourceId(), saveMetadataEntityDTO.getPlatCode(), WorkerId.getNextId()).getObj();
            ResultEntity<Boolean> checkResult = checkSaveEntityTableName(saveMetadataEntityDTO, dataSource, !(saveMetadataEntityDTO.getTableIsSync() != null && saveMetadataEntityDTO.getTableIsSync()));
            if (checkResult != null) {
                return checkResult;
            }
            // The old binding is captured before the directory is overwritten. It stays null when
            // the request has no data source, which forces a log line further down. Reaching this
            // line requires the directory to exist.
            oldDataSourceId = metadataDirectory.getDataSourceId();
        }

        //保存数据源id到目录底表
        if (metadataDirectory != null) {
            metadataDirectory.setDataSourceId(saveMetadataEntityDTO.getDataSourceId());
            MetadataManager.updateMetadataDirectory(metadataDirectory, saveMetadataEntityDTO.getPlatCode(), saveMetadataEntityDTO.getDataResourceCategory());
        }

        ResAndDataEntityDTO metadataEntity = MetadataManager.selectEntityByEntityId(
                saveMetadataEntityDTO.getEntityId(), saveMetadataEntityDTO.getDataResourceCategory(),
                saveMetadataEntityDTO.getPlatCode(), saveMetadataEntityDTO.getTokenId());

        // Everything up to the save mutates the loaded entity in place: first the table name and
        // schema from the request, then the spatial extras for SPATIAL_TABLE directories. The
        // directory type is read here, so a found entity also needs a found directory.
        if (metadataEntity != null) {
            metadataEntity = getEntityBySaveMetadataEntity(dataSource, metadataDirectory, saveMetadataEntityDTO, metadataEntity);
            assembleMetadataEntity(metadataDirectory.getDirectoryType(), metadataEntity, saveMetadataEntityDTO);
            // The entity save passes getDataCategory(), while the directory update and the message
            // use getDataResourceCategory(). These are separate request fields.
            MetadataManager.saveCommonMetadataEntity(metadataEntity, saveMetadataEntityDTO.getPlatCode(), saveMetadataEntityDTO.getDataCategory(), saveMetadataEntityDTO.getTokenId());
            // Mirroring the entity onto the directory is best effort. Any exception is logged and
            // the save still counts as successful.
            try {
                updateSpatialTableDirectoryById(metadataDirectory, saveMetadataEntityDTO.getPlatCode(), metadataEntity, saveMetadataEntityDTO.getDataResourceCategory());
            } catch (Exception e) {
                LogHelper.error("更新目录名称失败");
            }

            // The entity's table name was overwritten above, so this compares the stored form with
            // the raw request; for non-spatial tables the stored form has any schema prefix
            // stripped. A log line is skipped only when both names match and the old data source
            // id is non-null and equal to the new one. For example, a request naming "dbo.orders"
            // is stored as "orders" and always logs.
            if (metadataEntity.getEntityTableName().equals(saveMetadataEntityDTO.getEntityTableName())
                    && (oldDataSourceId != null && oldDataSourceId.equals(saveMetadataEntityDTO.getDataSourceId()))) {

            } else {
                // The "Manage" platform always gets the resource wording. Without a data source
                // id, dataSource is an empty DataSourceVO, so the instance name prints as null.
                if (saveMetadataEntityDTO.getPlatCode().equals("Manage")){
                    logDTO.setMsg("保存数据资源 "+"数据资源id:【"+metadataEntity.getEntityId()+"】,数据资源名称:【"+metadataEntity.getEntityTableName()+"】,数据库实例:【"+dataSource.getName()+"】");
                } else if(Objects.equals(metadataDirectory.getDirectoryType(), DCConst.MetadataDirectoryType.COPY_TABLE)){
                    logDTO.setMsg("保存副本表 "+"副本表id:【"+metadataEntity.getEntityId()+"】,副本表名称:【"+metadataEntity.getEntityTableName()+"】,数据库实例:【"+dataSource.getName()+"】");
                } else if(Objects.equals(metadataDirectory.getDirectoryType(), DCConst.MetadataDirectoryType.SPATIAL_TABLE)){
                    logDTO.setMsg("保存空间表 "+"空间表id:【"+metadataEntity.getEntityId()+"】,空间表名称:【"+metadataEntity.getEntityTableName()+"】,数据库实例:【"+dataSource.getName()+"】");
                } else {
                    logDTO.setMsg("保存数据表 "+"数据表id:【"+metadataEntity.getEntityId()+"】,数据表名称:【"+metadataEntity.getEntityTableName()+"】,数据库实例:【"+dataSource.getName()+"】");
                }
            }
        }
        if (!StringUtils.isEmpty(logDTO.getMsg())){
            logSystemInfo(logDTO.getMsg(), saveMetadataEntityDTO.getPlatCode(), saveMetadataEntityDTO.getTokenId());
        }
        //发送实体更新消息
        if (metadataEntity != null) {
            DeleteMetadataEntityMsg msg = new DeleteMetadataEntityMsg(metadataEntity.getEntityId(), metadataDirectory.getDirectoryId(), metadataEntity.getEntityName(),saveMetadataEntityDTO.getPlatCode(),saveMetadataEntityDTO.getTokenId(), false, saveMetadataEntityDTO.getDataResourceCategory());
            // The update message is published and Spoon is notified on every save that finds the
            // entity, whether or not a log line was written.
            RabbitMQUtil.publish("DC.Resource.updateMetadataEntity", msg);
            SendMqMsgUtil.sendMsgToSpoon(metadataEntity.getEntityId(), metadataEntity.getDirectoryId(), metadataEntity.getEntityName(), saveMetadataEntityDTO.getPlatCode(),metadataEntity.getDataSourceId(), metadataEntity.getEntityTableName());
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Copies the request's table binding onto the loaded entity and returns that same object. The
     * schema follows the database type. mysql uses the request schema for COPY_TABLE and the
     * source's dbSchema otherwise. sqlserver and postgresql use the request schema, falling back
     * to "dbo". Any other type, including the null type of an empty DataSourceVO, uses the
     * source's dbSchema.
     */
    private ResAndDataEntityDTO getEntityBySaveMetadataEntity(DataSourceVO dataSource, ResAndDataDirectoryDTO metadataDirectory, SaveMetadataEntityDTO saveMetadataEntityDTO, ResAndDataEntityDTO metadataEntity) {
        String schemaName = DEFAULT_SCHEMA;
        if ("mysql".equals(dataSource.getType())) {
            if (DCConst.MetadataDirectoryType.COPY_TABLE.equals(metadataDirectory.getDirectoryType())) {
                schemaName = saveMetadataEntityDTO.getDataSchemaName();
            }else{
                schemaName = dataSource.getDbSchema();
            }
        } else if ("sqlserver".equals(dataSource.getType())||"postgresql".equals(dataSource.getType())) {
            if (!Objects.isNull(saveMetadataEntityDTO.getDataSchemaName())){
                schemaName = saveMetadataEntityDTO.getDataSchemaName();
            }
        } else {
            schemaName = dataSource.getDbSchema();
        }
        String[] tableInfo = new String[]{schemaName, saveMetadataEntityDTO.getEntityTableName()};
        // A dotted name overrides the computed schema. "sales.orders" gives schema "sales" and
        // table "orders", while ".orders" keeps the computed schema. Only the first two parts are
        // used, so "a.b.c" gives schema "a" and table "b".
        if (saveMetadataEntityDTO.getEntityTableName().contains(".")) {
            tableInfo = saveMetadataEntityDTO.getEntityTableName().split("\\.");
            if(StringUtils.isEmpty(tableInfo[0])){
                tableInfo[0] = schemaName;
            }
        }
        // Spatial tables keep the request's full name, prefix included, and a non-blank layer
        // alias replaces the entity name. The schema is still the one taken from the split.
        if (DCConst.MetadataDirectoryType.SPATIAL_TABLE.equals(metadataDirectory.getDirectoryType())) {
            metadataEntity.setEntityTableName(saveMetadataEntityDTO.getEntityTableName());
            if (StringUtils.hasText(saveMetadataEntityDTO.getLayerAliasName())) {
                metadataEntity.setEntityName(saveMetadataEntityDTO.getLayerAliasName());
            }
        } else {
            metadataEntity.setEntityTableName(tableInfo[1]);
        }
        metadataEntity.setDataSchemaName(tableInfo[0]);
        metadataEntity.setDataSourceId(saveMetadataEntityDTO.getDataSourceId());
        metadataEntity.setUserId(saveMetadataEntityDTO.getUserId());
        metadataEntity.setOrganizationId(saveMetadataEntityDTO.getOrganizationId());
        // A blank entity code in the request leaves the stored code unchanged. The owner,
        // organisation, data source and update time are always overwritten.
        if (!StringUtils.isEmpty(saveMetadataEntityDTO.getEntityCode())) {
            metadataEntity.setEntityCode(saveMetadataEntityDTO.getEntityCode());
        }
        metadataEntity.setUpdateTime(new Date());
        return metadataEntity;
    }

    /**
     * Pushes the entity's naming back onto the directory. Non-spatial directories take the
     * entity's name, code and description. For any type, a non-empty "layerAliasName" in the
     * entity's expand7 JSON then renames the directory again, so the alias wins. The caller wraps
     * this in a try block, so a malformed expand7 only produces a log line.
     */
    private void updateSpatialTableDirectoryById(ResAndDataDirectoryDTO metadataDirectoryPO,String platCode,MetadataEntityPO metadataEntity,Integer isRes) {
        if (!metadataDirectoryPO.getDirectoryType().equals(DCConst.MetadataDirectoryType.SPATIAL_TABLE)) {
            metadataDirectoryPO.setDirectoryName(metadataEntity.getEntityName());
            metadataDirectoryPO.setDirectoryCode(metadataEntity.getEntityCode());
            metadataDirectoryPO.setDescription(metadataEntity.getDescription());
            MetadataManager.updateMetadataDirectory(metadataDirectoryPO, platCode, isRes);
        }
        String json = metadataEntity.getExpand7();
        JSONObject jsonObject = JSONObject.parseObject(json);
        if (!ObjectUtils.isEmpty(jsonObject)){
            String directoryName = (String) jsonObject.get("layerAliasName");
            if (!StringUtils.isEmpty(directoryName)){
                metadataDirectoryPO.setDirectoryName(directoryName);
                MetadataManager.updateMetadataDirectory(metadataDirectoryPO, platCode, isRes);
            }
        }
        return;
    }

    /**
     * 空间类型所需数据组装
     */
    private void assembleMetadataEntity(Integer directoryType, MetadataEntityPO metadataEntity, SaveMetadataEntityDTO saveMetadataEntityDTO) {
        // Runs only for SPATIAL_TABLE. It merges request fields into the JSON kept in expand7 and
        // fills expand1 and expand8. Stored keys survive unless the request gives a non-empty
        // value for layerAliasName, datasetName or layerType. For example, stored
        // {"datasetName":"d1"} plus the alias "Roads" yields an object holding both keys.
        if (directoryType.equals(DCConst.MetadataDirectoryType.SPATIAL_TABLE) && !ObjectUtils.isEmpty(saveMetadataEntityDTO)) {
            // 解析重构json
            String json = metadataEntity.getExpand7();
            JSONObject newJsonObject = null;
            try {
                newJsonObject = (JSONObject) JSONObject.class.newInstance();
            } catch (Exception e){}
            JSONObject jsonObject = StringUtils.isEmpty(json) ? newJsonObject : JSONObject.parseObject(json);
            if (!StringUtils.isEmpty(saveMetadataEntityDTO.getLayerAliasName())) {
                jsonObject.put("layerAliasName",saveMetadataEntityDTO.getLayerAliasName());
            }
            if (!StringUtils.isEmpty(saveMetadataEntityDTO.getDatasetName())) {
                jsonObject.put("datasetName",saveMetadataEntityDTO.getDatasetName());
            }
            if (!StringUtils.isEmpty(saveMetadataEntityDTO.getLayerType())) {
                jsonObject.put("layerType", saveMetadataEntityDTO.getLayerType());
            }
            LogHelper.info("空间表：日志打印：Expand1"+saveMetadataEntityDTO.getExpand1()+"Expand7"+saveMetadataEntityDTO.getExpand7()+"Expand8"+saveMetadataEntityDTO.getExpand8()+"getSpatialCoordName"+saveMetadataEntityDTO.getSpatialCoordName());
            // toJSONString on a JSONObject yields at least "{}", so the merged JSON is written to
            // expand7 whenever this point is reached.
            if (!StringUtils.isEmpty(jsonObject.toJSONString())){
                metadataEntity.setExpand7(jsonObject.toJSONString());
            } else if (!StringUtils.isEmpty(saveMetadataEntityDTO.getExpand7())) {
                metadataEntity.setExpand7(saveMetadataEntityDTO.getExpand7());
            }
            // Explicit request fields take precedence: layerType over expand1, and
            // spatialCoordName over expand8. When both are blank the stored value stays.
            if (!StringUtils.isEmpty(saveMetadataEntityDTO.getLayerType())) {
                metadataEntity.setExpand1(saveMetadataEntityDTO.getLayerType());
            } else if (!StringUtils.isEmpty(saveMetadataEntityDTO.getExpand1())) {
                metadataEntity.setExpand1(saveMetadataEntityDTO.getExpand1());
            }
            if (!StringUtils.isEmpty(saveMetadataEntityDTO.getSpatialCoordName())){
                metadataEntity.setExpand8(saveMetadataEntityDTO.getSpatialCoordName());
            } else if (!StringUtils.isEmpty(saveMetadataEntityDTO.getExpand8())) {
                metadataEntity.setExpand8(saveMetadataEntityDTO.getExpand8());
            }

        }


    }

    /**
     * Returns null when the table name may be used and an error result otherwise, so callers test
     * for null rather than for a code. isCheck false skips every check. The checks run in this
     * order: database keyword, provider creation, another entity on the same data source using the
     * name, an existing physical table, then a clash with the generated history table name.
     */
    public ResultEntity<Boolean> checkSaveEntityTableName(SaveMetadataEntityDTO saveMetadataEntityDTO, DataSourceVO dataSource, Boolean isCheck) {
        if (!isCheck) {
            return null;
        }

        // The keyword test depends on the data source type, so a name can be a keyword on one
        // database and accepted on another.
        if (DBKeywordUtil.isDBKeyword(saveMetadataEntityDTO.getEntityTableName(), dataSource.getType())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IS_DB_KEYWORDS.getCode(), "【" + saveMetadataEntityDTO.getEntityTableName() + "】是数据库关键字");
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSource, dataSourceDTO);
        // A provider is needed for the physical checks. If it cannot be built, the provider's own
        // code and message are returned.
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();

        //判断同一数据源下是否已有数据资源使用该表名
        if (checkDataResourceTable(saveMetadataEntityDTO.getDataSourceId(), saveMetadataEntityDTO.getEntityTableName(), saveMetadataEntityDTO.getEntityId())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EXISTS.getMessage());
        }

        //检测目标数据表是否存在
        if (dataStructProvider.isExistsTable(saveMetadataEntityDTO.getEntityTableName())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DB_EXISTS_TABLE.getCode(), "数据库下已经存在表【" + saveMetadataEntityDTO.getEntityTableName() + "】");
        }
        //检测生成的历史表表名是否与其他表表名存在重复
        ResultEntity<Boolean> checkHistoryTableName = historyTableManager.checkHistoryTableName(dataStructProvider, saveMetadataEntityDTO.getEntityTableName(), getDefaultCode(), DCConst.TableType.DATATABLE);
        // Any non-zero code from the history-table check is returned unchanged, so the caller sees
        // that check's own message.
        if (!checkHistoryTableName.getCode().equals(0)) {
            return checkHistoryTableName;
        }
        return null;
    }

    /**
     * Counts entities on the data source that use this table name, with entityId passed along to
     * the query; any count above zero is a clash. The DAO is chosen by getDefaultCode(), not by
     * the request's platform.
     */
    private boolean checkDataResourceTable(Long dataSourceId, String entityTableName, Long entityId) {
        return ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectMetadataEntityByDataSourceIdAndTableName(dataSourceId, entityTableName, entityId) > 0;
    }


    /**
     * @param save true 为修改或新增报错判断
     */
    private ResultEntity<String> checkApplyInterface(Long directoryId, String tokenId, MetadataDirectoryPO metadataDirectory, boolean save) {
        // Builds the error shown when the directory's first entity is linked to interfaces; an
        // empty name list yields success with null. Names are joined as "【A】、【B】". The default
        // ending says the item cannot be deleted, and with save true the ending asks the caller to
        // remove the usage first, chosen by type and default platform. The metadataDirectory
        // argument is read only when names exist.
        List<String> names = isDataCenterApplyDataTableApplyInterface(directoryId, tokenId, getDefaultCode());
        if (names.size() > 0) {
            //应用于接口名称
            String tip = "】、【";
            String tipEnd = "】，无法删除";
            if (save && DCConst.MetadataDirectoryType.DIRECTORY.equals(metadataDirectory.getDirectoryType()))
                tipEnd = "】，请先删除目录在接口中的应用";
            if (save && DCConst.MetadataDirectoryType.VIEW.equals(metadataDirectory.getDirectoryType()))
                tipEnd = "】，请先删除视图在接口中的应用";
            if (save && getDefaultCode().equals("Manage") && DCConst.MetadataDirectoryType.ITEM_INFO.equals(metadataDirectory.getDirectoryType()))
                tipEnd = "】，请先删数据资源在接口中的应用";
            if (save && getDefaultCode().equals("Collection") && DCConst.MetadataDirectoryType.ITEM_INFO.equals(metadataDirectory.getDirectoryType()))
                tipEnd = "】，请先删数数据表在接口中的应用";
            // The status code is picked in this precedence: DIRECTORY, then VIEW, then the
            // "Manage" platform, then the data-table codes. Each level has a separate code for the
            // save and the delete cases.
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

    /**
     * Returns the next free order among a parent's children. The manager returns the child with
     * the highest order, so a maximum of 5 gives 6, and no children gives 1.
     */
    @Override
    public ResultEntity<Integer> getMaxDirectoryOrderByDirectoryId(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO) {
        ResAndDataDirectoryDTO metadataDirectory = MetadataManager.selectMaxDirectoryOrderByDirectoryId(getDirectoryTreeDataDTO.getDirectoryId(), getDirectoryTreeDataDTO.getDataResourceCategory(), getDirectoryTreeDataDTO.getPlatCode(),getDirectoryTreeDataDTO.getSpecialDatabaseId());
        if (metadataDirectory == null)
            return ResultEntity.successMessage(1);
        return ResultEntity.successMessage(metadataDirectory.getDirectoryOrder() + 1);

    }

    /**
     * Same computation for internal callers. The argument order here is directory, special
     * database, category, platform, while the manager call takes directory, category, platform,
     * special database.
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
        // Deletes a node and its whole subtree after guards. On Standard, a published entity
        // blocks the delete. checkDeleteDirectoryByDirectoryId then refuses nodes with children or
        // a running sync task, and it may already delete sync rows itself. The audit message is
        // built before the recursion, because the recursion removes the record it reads from.
        LogDTO logDTO = new LogDTO();
        logDTO.setPlatCode(deleteParam.getPlatCode());
        logDTO.setTokenId(tokenId);
        Long directoryId = deleteParam.getDirectoryId();
        if ("Standard".equals(deleteParam.getPlatCode())) {
            Boolean isPublished = isPublishedDataEntity(tokenId, deleteParam.getPlatCode(), directoryId, deleteParam.getDataResourceCategory());
            if (isPublished) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENTITY_ALREADY_PUBLISHED.getCode(), StatusCodeEnum.DATA_RESOURCE_ENTITY_ALREADY_PUBLISHED.getMessage());
            }
        }
        ResultEntity<Boolean> checkDeleteDirectoryByDirectoryId = checkDeleteDirectoryByDirectoryId(deleteParam.getPlatCode(), tokenId, directoryId, deleteParam.getDataResourceCategory());
        if (checkDeleteDirectoryByDirectoryId.getCode() != 0)
            return checkDeleteDirectoryByDirectoryId;
        // This existence check runs after checkDeleteDirectoryByDirectoryId, which reads the
        // stored type only when the node has children.
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(directoryId, deleteParam.getPlatCode(), deleteParam.getDataResourceCategory());
        if (resAndDataDirectoryDTO == null)
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_NO_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_DIRECTORY_NO_EXIST.getMessage());
        if (resAndDataDirectoryDTO.getDirectoryType().equals(DCConst.MetadataDirectoryType.DIRECTORY)) {
            logDTO.setMsg("删除目录 目录Id:【" + directoryId + "】,目录名称:【" + resAndDataDirectoryDTO.getDirectoryName() + "】");
        } else if (resAndDataDirectoryDTO.getDirectoryType().equals(DCConst.MetadataDirectoryType.VIEW)) {
            logDTO.setMsg("删除视图 视图Id:【" + directoryId + "】,视图名称:【" + resAndDataDirectoryDTO.getDirectoryName() + "】");
        } else if (deleteParam.getDataResourceCategory().equals(DCConst.DataResourceCategory.RES)) {
            logDTO.setMsg("删除数据资源 数据资源Id:【" + directoryId + "】,数据资源名称:【" + resAndDataDirectoryDTO.getDirectoryName() + "】");
        } else {
            logDTO.setMsg("删除数据表 数据表Id:【" + directoryId + "】,数据表名称:【" + resAndDataDirectoryDTO.getDirectoryName() + "】");
        }
        // Only the top node is logged. Nodes removed by the recursion get no audit line of their
        // own.
        deleteDirectoryByDirectoryIdRecursion(directoryId, deleteParam.getEnableLzdp(), tokenId, deleteParam.getDataResourceCategory(), deleteParam.getPlatCode());
        //记录审计日志
        logSystemInfo(logDTO.getMsg(), deleteParam.getPlatCode(), tokenId);
        return ResultEntity.successMessage(true);
    }

    /**
     * Asks the data standard service which of the given directory ids have a publish version. With
     * a single id, any non-empty answer means that directory is published.
     */
    private boolean isPublishedDataEntity(String tokenId, String platCode, Long directoryId, Integer dataResourceCategory) {
        GetDirByUseTypeDTO getDirByUseTypeDTO = new GetDirByUseTypeDTO();
        getDirByUseTypeDTO.setUseType(DCConst.VersionType.PUBLISH_VERSION);
        getDirByUseTypeDTO.setDataCategory(dataResourceCategory);
        getDirByUseTypeDTO.setDirIds(Collections.singletonList(directoryId));
        List<Long> publishedDirectoryIds = (List<Long>) dataStandardClient.getDirIdByUseType(platCode, tokenId, getDirByUseTypeDTO).getObj();
        return !CollectionUtils.isEmpty(publishedDirectoryIds);
    }

    /**
     * This is not a pure check. After the child test it may delete data-sync rows and drop
     * replication slots through checkDeleteTaskTable. The child test uses
     * checkCurDirectoryIsExistsEntity, which is true when the node has child directories; the
     * status code then depends on type, category and platform.
     */
    @Override
    public ResultEntity<Boolean> checkDeleteDirectoryByDirectoryId(String platCode, String tokenId, Long directoryId, Integer dataResourceCategory) {
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(directoryId, platCode, dataResourceCategory);
        if ((Boolean) checkCurDirectoryIsExistsEntity(directoryId, dataResourceCategory, platCode).getObj()) {
            // An ITEM_INFO node in RES gets the child-entity code on any platform. Otherwise
            // Collection and the final branch split by RES, and Standard has a single code.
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
        // A directory can be the target of one sync task table row. A running task blocks the
        // delete; otherwise checkDeleteTaskTable cleans the row up before success is returned.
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
     * Removes this target table from its sync task. A missing task or an empty table list counts
     * as nothing to clean. Replication slots are dropped first, while every table row of the task
     * still exists. A single-table task is then removed together with its sync directory and its
     * row. The method returns true on every path.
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
        // A task with several tables loses only this table's row; the task and its other tables
        // remain.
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
     * Drops the PostgreSQL logical replication slots of a task's tables. The list must be
     * non-empty, because its first row supplies the task and so the source data source, fetched
     * with a plaintext password. The database name and schema for every slot come from that first
     * row. Non-postgresql sources are left untouched.
     */
    private void dropReplicationSlot(String platCode, List<DataSyncTaskTablesPO> dataSyncTaskTablesPOList, String tokenId) {
        DataSyncTaskTablesPO dataSyncTaskTablesPO = dataSyncTaskTablesPOList.get(0);
        DataSyncTaskPO dataSyncTaskPO = iDataSyncDao.selectDataSyncTaskById(dataSyncTaskTablesPO.getDataSyncTaskId());
        DataSourceVO dataSource = (DataSourceVO) dataStandardClient.getPlaintextDataSourceById(dataSyncTaskPO.getSourceDataSourceId(), platCode,
                tokenId).getObj();
        if ("postgresql".equals(dataSource.getType())) {
            for (DataSyncTaskTablesPO syncTaskTablesPO : dataSyncTaskTablesPOList) {
                FlinkTaskInfoDTO flinkTaskInfoDTO = JSON.parseObject(syncTaskTablesPO.getDataSyncTaskInfo(), FlinkTaskInfoDTO.class);
                if (!ObjectUtils.isEmpty(flinkTaskInfoDTO) && ObjectUtils.isEmpty(flinkTaskInfoDTO.getCurrent_job_id())) {
                    DataSourceDTO dataSourceDTO = new DataSourceDTO();
                    BeanUtils.copyProperties(dataSource, dataSourceDTO);
                    dataSourceDTO.setDbName(dataSyncTaskTablesPO.getSourceDatabaseName());
                    dataSourceDTO.setDbSchema(dataSyncTaskTablesPO.getSourceDatabaseSchema());
                    DataStructProvider dataStructProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
                    // A slot is dropped only for rows whose task info parses and has no current
                    // job id. The slot name is "flink" plus the row id, so row 42 drops "flink42".
                    String slotName = "flink" + syncTaskTablesPO.getId();
                    dataStructProvider.pgDropReplicationSlot(slotName);
                }

            }
        }
    }

    /**
     * Running means the task exists and its runStatus equals IN_PROGRESS. A missing task counts as
     * not running.
     */
    private boolean checkTaskTableIsRun(DataSyncTaskTablesPO taskTable) {
        Long dataSyncTaskId = taskTable.getDataSyncTaskId();
        DataSyncTaskPO task = iDataSyncDao.selectDataSyncTaskById(dataSyncTaskId);
        if (!ObjectUtils.isEmpty(task) && DCConst.DataSyncTaskRunStatus.IN_PROGRESS.equals(task.getRunStatus()))
            return true;
        return false;
    }

    /**
     * Public recursive step that deleteDirectoryByDirectoryId calls after its guards; it applies
     * none of those guards itself. A missing node ends that branch silently.
     */
    public void deleteDirectoryByDirectoryIdRecursion(Long directoryId,Boolean enableLzdp,String tokenId, Integer dataResourceCategory, String platCode){
        //如果当前目录是“视图目录 项目报表目录 基本（空间）表目录
        // ”，找到当前目录下的模型实体
        //  通知子系统、通用接口 删除模型实体
        //  通知外挂程序，删除相关表
        //  最后删除当前目录
        // 删除当前目录下面的子目录

        ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(directoryId, platCode, dataResourceCategory);
        if (resAndDataDirectoryDTO==null){
            return;
        }

        // Only VIEW, ITEM_INFO and SPATIAL_TABLE nodes carry an entity to announce. Plain
        // directories and COPY_TABLE nodes are removed along with their subtree without any entity
        // message.
        if(    resAndDataDirectoryDTO.getDirectoryType().equals(DCConst.MetadataDirectoryType.VIEW)
                || resAndDataDirectoryDTO.getDirectoryType().equals(DCConst.MetadataDirectoryType.ITEM_INFO)
                || resAndDataDirectoryDTO.getDirectoryType().equals(DCConst.MetadataDirectoryType.SPATIAL_TABLE)
         ){
            //找到当前目录下的模型实体
            ResAndDataEntityDTO resAndDataEntityDTO =  MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId,dataResourceCategory,platCode,tokenId);
            // isDeleteTable returns true to keep the physical table, and delEntityTable is its
            // inverse. An existing empty table is therefore sent with delEntityTable true, while a
            // table with rows, a missing table or an unreachable source is sent with false. The
            // directory's fileTableId travels in the message.
            if (resAndDataEntityDTO!=null){
                //实体存在，判断当前目录下的表是否存在数据

                boolean isDeleteTable=  isDeleteTable(resAndDataEntityDTO,tokenId);
                //通知子系统、让其删除模型实体（不操作物理表）或者删除模型实体（操作物理表）
                if(!isDeleteTable){
                    DeleteMetadataEntityMsg msg=new DeleteMetadataEntityMsg(resAndDataEntityDTO.getEntityId(),directoryId,resAndDataDirectoryDTO.getFileTableId(),resAndDataEntityDTO.getEntityName(),platCode,tokenId,enableLzdp, dataResourceCategory);
                    msg.setDataSourceId(resAndDataEntityDTO.getDataSourceId());
                    msg.setEntityTableName(resAndDataEntityDTO.getEntityTableName());
                    msg.setDelEntityTable(true);
                    RabbitMQUtil.publish("DC.Resource.deleteMetadataEntity", msg);
                }else {
                    DeleteMetadataEntityMsg msg=new DeleteMetadataEntityMsg(resAndDataEntityDTO.getEntityId(),directoryId,resAndDataDirectoryDTO.getFileTableId(),resAndDataEntityDTO.getEntityName(),platCode,tokenId,enableLzdp, dataResourceCategory);
                    msg.setDataSourceId(resAndDataEntityDTO.getDataSourceId());
                    msg.setEntityTableName(resAndDataEntityDTO.getEntityTableName());
                    msg.setDelEntityTable(false);
                    RabbitMQUtil.publish("DC.Resource.deleteMetadataEntity", msg);
                }
                //删除关联的文件表及其字段
                try{
                    // A failure removing the file table is logged and does not stop the deletion
                    // of this node or its subtree.
                    deleteFileTableAndField(tokenId, platCode, resAndDataEntityDTO);
                }catch (Exception e){
                    LogHelper.error("删除文件表失败");
                }

                //通知外挂程序、模型实体的Id 目录的ID
                SendMqMsgUtil.sendMsgToSpoon(resAndDataEntityDTO.getEntityId(), resAndDataEntityDTO.getDirectoryId(), resAndDataEntityDTO.getEntityName(), getDefaultCode(), resAndDataEntityDTO.getDataSourceId(), resAndDataEntityDTO.getEntityTableName());
            }
        }

        //找到当前目录下的所有子目录，对子目录进行相同的操作，递规
        List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList = MetadataManager.selectDirectoryListByDirectoryId(directoryId, dataResourceCategory, null, null, platCode);
        // Children are handled before this node is deleted, so the subtree is removed bottom-up,
        // leaves first.
        for (ResAndDataDirectoryDTO item:resAndDataDirectoryDTOList){
            deleteDirectoryByDirectoryIdRecursion(item.getDirectoryId(),enableLzdp,tokenId, dataResourceCategory, platCode);
        }

       // 最后删除当前目录
        MetadataManager.deleteDirectoryByDirectoryId(directoryId, dataResourceCategory, platCode);

    }

    /**
     * Removes the file table linked to the entity's directory: all its fields first, through
     * selectAll true, then the table record. Nothing happens when no file table or no file table
     * id is found. Reflection errors creating the DTO are rethrown as RuntimeException.
     */
    private static void deleteFileTableAndField(String tokenId, String platCode, ResAndDataEntityDTO resAndDataEntityDTO) {
        ResultEntity<FileInfoTableVO> fileDirectory = ((ResFileInfoTableManager)ServiceUtil.getResFileInfoTableManager(platCode,ResFileInfoTableManager.class)).getFileTableByDirId(resAndDataEntityDTO.getDirectoryId());
        FileInfoTableVO fileInfoTableVO = fileDirectory.getObj();
      //关联了文件表存在
        if(!ObjectUtils.isEmpty(fileInfoTableVO)&&null!=fileInfoTableVO.getFileTableId()) {
            DelFileInfoFieldDTO delFileInfoFieldDTO = null;
            try {
                delFileInfoFieldDTO = DelFileInfoFieldDTO.class.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            delFileInfoFieldDTO.setFileTableId(fileInfoTableVO.getFileTableId());
            delFileInfoFieldDTO.setSelectAll(true);
            ((ResFileInfoFieldManager) ServiceUtil.getResFileInfoFieldManager(platCode, ResFileInfoFieldManager.class)).delFileInfoField(delFileInfoFieldDTO, tokenId);
            ((ResFileInfoTableManager) ServiceUtil.getResFileInfoTableManager(platCode, ResFileInfoTableManager.class)).delFileInfoTable(resAndDataEntityDTO.getDirectoryId(), fileInfoTableVO.getFileTableId(), tokenId);
        }
    }

    /***
     * 判断目录下的表是否存在数据
     * @param resAndDataEntityDTO
     * @param tokenId
     * @return true表示保留物理表 false表示删除物理表（表存在且没有数据）
     */
    private boolean isDeleteTable(ResAndDataEntityDTO resAndDataEntityDTO,String tokenId) {
        // Returns false, meaning drop the table, only when the entity has a data source, a
        // provider can be built, the table exists and isExistData reports no rows. Every other
        // case returns true and keeps the table.
        if(resAndDataEntityDTO.getDataSourceId()!=null){

            // A null provider means the data source could not be found, and the table is then
            // kept.
            DataStructProvider dataStructProvider= getDataBaseProviderByDataSourceId(resAndDataEntityDTO.getDataSourceId(),tokenId);
            if (dataStructProvider == null) return true;
            if (dataStructProvider.isExistsTable(resAndDataEntityDTO.getEntityTableName())){
                Boolean isExistData=dataStructProvider.isExistData(resAndDataEntityDTO.getEntityTableName());
                return isExistData;
            }
            return true;
        }else return true;
    }
    /**
     * 根据数据源Id获取访问数据库的DataBaseProvider
     *
     * @param dataSourceId  数据源编号
     * @param tokenId 令牌
     * @return 数据库访问对象，如果dataSourceId对应的数据源不存在，则返回DataBaseProvider为空
     */
    private DataStructProvider getDataBaseProviderByDataSourceId(Long dataSourceId, String tokenId) {
        // Returns null when no id is given or the data source is unknown. The lookup uses
        // getDefaultCode() as its platform, and a failed provider build yields the result's null
        // object.
        DataSourceVO dataSourceVO = null;
        //如果传了数据源编号,就根据数据源编号获取数据源信息
        if (dataSourceId != null) {
            //根据数据源Id获取数据库信息
            dataSourceVO = (DataSourceVO) this.dataStandardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, this.getDefaultCode(), tokenId).getObj();
    }

        //如果查询到的数据为空 返回数据库提供商为空
        if (dataSourceVO == null) {
            return null;
    }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        DataStructProvider dataBaseProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
        return dataBaseProvider;
    }
    /**
     * Returns true when the name may be used and false when it clashes. The map holds type, name,
     * special database and, through handleParam, a parent id. With a directoryId (a rename), the
     * stored type and parent replace the request's in both the map and the DTO; an unchanged name
     * passes without a query, and otherwise any match fails. Without a directoryId any match
     * fails: a new "Sales" beside an existing "Sales" of the same type gives false.
     */
    @Override
    public ResultEntity<Boolean> checkExistsDirectory(MetadataDirectoryDTO metadataDirectoryDTO) {


        Map map = new HashMap();
        boolean result=false;
        //目标目录类型
        map.put("directoryType", metadataDirectoryDTO.getDirectoryType());
        //目标目录名称
        map.put("directoryName", metadataDirectoryDTO.getDirectoryName());
        map.put("specialDatabaseId",metadataDirectoryDTO.getSpecialDatabaseId());

        handleParam(map, metadataDirectoryDTO);
        if(metadataDirectoryDTO.getDirectoryId()!=null){
            ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(metadataDirectoryDTO.getDirectoryId(), metadataDirectoryDTO.getPlatCode(), metadataDirectoryDTO.getDataResourceCategory());
            map.put("directoryType", resAndDataDirectoryDTO.getDirectoryType());
            metadataDirectoryDTO.setDirectoryType(resAndDataDirectoryDTO.getDirectoryType());
            metadataDirectoryDTO.setParentDirectoryId(resAndDataDirectoryDTO.getParentDirectoryId());

            // handleParam runs again because the stored type may now select the parent-id key that
            // the first call skipped.
            handleParam(map, metadataDirectoryDTO);
            if(resAndDataDirectoryDTO.getDirectoryName().equals(metadataDirectoryDTO.getDirectoryName())){
                //当前修改对象的名称和原来的名称一致,允许修改
                result=true;
            }else{
                //当前修改对象的名称和原来的名称一致不一致，按新建进行处理
                if (MetadataManager.checkExistsDirectory(map, metadataDirectoryDTO.getPlatCode(), metadataDirectoryDTO.getDataResourceCategory()) > 0) {
                    //目录存在，不允许存储
                    result=false;
                }else{
                    //目录不存在，允许存储
                    result=true;
                }
            }
        }else{
            Boolean isExist=false;
            isExist = (MetadataManager.checkExistsDirectory(map, metadataDirectoryDTO.getPlatCode(), metadataDirectoryDTO.getDataResourceCategory()) > 0);
            result=!isExist;
        }
        return ResultEntity.successMessage(result);

    }

    /**
     * Returns true when any directory matches the id, type, code, special database and category in
     * the map. True therefore means the code is taken, the opposite sense of checkExistsDirectory.
     */
    @Override
    public Boolean checkExistsDirectoryCode(MetadataDirectoryDTO metadataDirectoryDTO) {
        Map map=new HashMap();
        map.put("directoryId",metadataDirectoryDTO.getDirectoryId());
        map.put("directoryType",metadataDirectoryDTO.getDirectoryType());
        map.put("directoryCode",metadataDirectoryDTO.getDirectoryCode());
        map.put("specialDatabaseId",metadataDirectoryDTO.getSpecialDatabaseId());
        map.put("dataCategory",metadataDirectoryDTO.getDataResourceCategory());
        List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList = MetadataManager.checkExistsDirectoryCode(map, metadataDirectoryDTO.getPlatCode(), metadataDirectoryDTO.getDataResourceCategory());
        return !CollectionUtils.isEmpty(resAndDataDirectoryDTOList);
    }
    /**
     * Adds a parentDirectoryId key only when the type equals DCConst.FALSE, and sends a null
     * parent as DCConst.FALSE rather than null. A later call overwrites the key.
     */
    private void handleParam(Map map, MetadataDirectoryDTO metadataDirectoryDTO) {
        if(DCConst.FALSE.equals(metadataDirectoryDTO.getDirectoryType())){
            if(metadataDirectoryDTO.getParentDirectoryId()==null)
                //当前目录的上级目录不存在
                map.put("parentDirectoryId", DCConst.FALSE);
            else{
                map.put("parentDirectoryId", metadataDirectoryDTO.getParentDirectoryId());
            }
        }
    }

    /**
     * Read-only lookup. Unlike getEntityInfoByDirectoryId, it reports an error instead of creating
     * a missing master entity.
     */
    @Override
    public ResultEntity<MetadataEntityVO> getMetadataEntityByDirectoyId(Long directoryId, String tokenId, Integer dataResourceCategory, String platCode) {
        MetadataEntityPO metadataEntityPO=MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId,dataResourceCategory, platCode, tokenId);
        if(metadataEntityPO==null){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENTITY_NOT_CREATED.getCode(),StatusCodeEnum.DATA_RESOURCE_ENTITY_NOT_CREATED.getMessage());
        }else{
            MetadataEntityVO metadataEntityVO=new MetadataEntityVO();
            BeanUtils.copyProperties(metadataEntityPO,metadataEntityVO);
            return ResultEntity.successMessage(metadataEntityVO);
        }
    }
    /**
     * 根据目录Id 获取模型实体信息 并对模型实体进行修复操作
     * @param directoryId
     * @param tokenId
     * @param dataCategory
     * @param platCode
     * @return
     */

    @Override
    public ResultEntity<GetMetadataEntityInfoVO> getEntityInfoByDirectoryId(Long directoryId, String tokenId, Integer dataCategory, String platCode) {
        // Returns the master entity, creating it first if absent, together with its field list.
        // The user and organisation come from the token, with the directory's own values filling
        // any gaps; they are used only when an entity has to be created.
        MetadataDirectoryPO directoryPO=MetadataManager.selectDirectoryByDirectoryId(directoryId,platCode,dataCategory);
        if(directoryPO==null){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_DIRECTORY_INFO_FAILED.getCode(),StatusCodeEnum.DATA_RESOURCE_GET_DIRECTORY_INFO_FAILED.getMessage());
        }

        // A token that resolves to no user still works, because an empty UserInfoDTO takes the
        // place of a null one.
        UserInfoDTO userInfoDTO = Optional.ofNullable(authorize.getUserInfoByTokenId(tokenId)).orElse(new UserInfoDTO());
        if (userInfoDTO.getUserId()==null){
            userInfoDTO.setUserId(directoryPO.getUserId());
        }
        if (userInfoDTO.getOrganizationId()==null){
            userInfoDTO.setOrganizationId(directoryPO.getOrganizationId());
        }
        userInfoDTO.setTokenId(tokenId);
        //传入目录ID创造或刷新实体信息
        ResAndDataEntityDTO resAndDataEntityDTO =createOrRefreshMetadataEntity(directoryId, userInfoDTO.getTokenId(), userInfoDTO.getUserId(), userInfoDTO.getOrganizationId(), dataCategory, platCode,null);
        if(resAndDataEntityDTO==null){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENTITY_NOT_CREATED.getCode(),StatusCodeEnum.DATA_RESOURCE_ENTITY_NOT_CREATED.getMessage());
        }
        MetadataEntityInfoVO entityInfo = new MetadataEntityInfoVO();
        BeanUtils.copyProperties(resAndDataEntityDTO,entityInfo);
        // dbName starts as the entity's schema and is replaced by the data source's database name
        // when the source is found. tableIsSync stays unset if no provider can be built.
        if (resAndDataEntityDTO.getDataSourceId() != null) {
            entityInfo.setDbName(resAndDataEntityDTO.getDataSchemaName());
            //根据模型实体里面配置的数据源Id查找数据源
            DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(resAndDataEntityDTO.getDataSourceId(), getDefaultCode(), tokenId).getObj();
            if (dataSourceVO != null) {
                entityInfo.setDataSourceName(dataSourceVO.getName());
                entityInfo.setDbName(dataSourceVO.getDbName());
                entityInfo.setDbType(dataSourceVO.getType());


                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (getDataBaseProviderRet.getCode().equals(0)) {
                    DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
                    //检查表是否存在
                    entityInfo.setTableIsSync(dataStructProvider.isExistsTable(resAndDataEntityDTO.getEntityTableName()));
                }
            }
        }

        GetMetadataEntityInfoVO result = new GetMetadataEntityInfoVO();
        result.setEntityInfo(entityInfo);

        // Fields come through the default platform's IInfoItem. isView is TRUE for VIEW
        // directories, isResources carries the category, and a failed field lookup fails the whole
        // call.
        EntityItemInfoSearchDTO searchDTO = new EntityItemInfoSearchDTO();
        searchDTO.setEntityId(entityInfo.getEntityId());
        searchDTO.setPlatCode(getDefaultCode());
        searchDTO.setTokenId(tokenId);
        //处理当前目录是否是视图
        searchDTO.setIsView(DCConst.MetadataDirectoryType.VIEW.equals(directoryPO.getDirectoryType()) ? DCConst.TRUE :DCConst.FALSE);
        searchDTO.setIsResources(dataCategory);

        ResultEntity<List<MetadataFieldVO>> infoItemsResult =((IInfoItem)ServiceUtil.getInfoItemManager(getDefaultCode(), IInfoItem.class)).getMetadataFieldEntity(searchDTO);
        if (infoItemsResult.getCode().intValue() != 0) {
            return ResultEntity.errorMessage(infoItemsResult.getCode(), infoItemsResult.getMsg());
        }
        result.setFieldList(infoItemsResult.getObj());
        return ResultEntity.successMessage(result);
    }

    /**
     * 获取元实体信息
     *
     * @param directoryId
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<SelectMetadataEntityVO> getMetadataEntityByDirectoryId(Long directoryId, String tokenId, Integer categoryType, String platCode, Integer versionType) {
        // Builds the entity detail view. versionType selects which version's master entity
        // createOrRefreshMetadataEntity reads.
        SelectMetadataEntityVO matadataEntityVO = new SelectMetadataEntityVO();
        boolean tableIsSync = false;
        //先创建或者刷信息，然后查询展示
        UserInfoDTO userInfoDTO = Optional.ofNullable(authorize.getUserInfoByTokenId(tokenId)).orElse(new UserInfoDTO());
        // This runs before any read, so a directory with no master entity gets one created here.
        // Everything below can then rely on an entity existing. A token that names no user
        // creates it without user and organization.
        ResAndDataEntityDTO resAndDataEntityDTO = createOrRefreshMetadataEntity(directoryId, tokenId, userInfoDTO.getUserId(), userInfoDTO.getOrganizationId(), categoryType, platCode, versionType);
        MetadataDirectoryPO metadataDirectory = MetadataManager.selectDirectoryByDirectoryId(directoryId, platCode, categoryType);
        // A bound but unknown data source is an error. The table check and the data-source fields
        // are filled only when the directory itself also has a dataSourceId.
        if (resAndDataEntityDTO.getDataSourceId() != null) {
            DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(resAndDataEntityDTO.getDataSourceId(), platCode, WorkerId.getNextId()).getObj();
            if (dataSourceVO == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_BOUND_DATA_SOURCE_EXPIRED.getCode(), StatusCodeEnum.DATA_RESOURCE_BOUND_DATA_SOURCE_EXPIRED.getMessage());
            }
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            if (metadataDirectory != null && metadataDirectory.getDataSourceId() != null) {
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                //复制表使用同步任务的目标库和模式
                if (Objects.equals(metadataDirectory.getDirectoryType(), DCConst.MetadataDirectoryType.COPY_TABLE)) {
                    // Copy tables are looked up in the sync task's target database, with the
                    // entity's schema, instead of the data source's default database.
                    DataSyncTaskTablesPO dataSyncTaskTablesPO = iDataSyncDao.selectOneByTargetTableDirectoryId(directoryId);
                    if (!ObjectUtils.isEmpty(dataSyncTaskTablesPO)) {
                        dataSourceDTO.setDbName(dataSyncTaskTablesPO.getTargetDatabaseName());
                        dataSourceDTO.setDbSchema(resAndDataEntityDTO.getDataSchemaName());
                    }
                }
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (getDataBaseProviderRet.getCode().equals(0)) {
                    DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
                    tableIsSync = dataStructProvider.isExistsTable(resAndDataEntityDTO.getEntityTableName());
                }
                matadataEntityVO.setDataSourceName(dataSourceVO.getName());
                matadataEntityVO.setDbName(dataSourceVO.getDbName());
                matadataEntityVO.setDataSourceId(resAndDataEntityDTO.getDataSourceId());
                matadataEntityVO.setDbType(dataSourceVO.getType());
                matadataEntityVO.setDataBaseName(dataSourceVO.getName());
                matadataEntityVO.setIsReedit(resAndDataEntityDTO.getIsReedit());
                assembleMetadataEntityVO(metadataDirectory.getDirectoryType(), matadataEntityVO, resAndDataEntityDTO);
            }
        }
        // This copy runs after the data-source fields are set, so any property the entity DTO
        // shares with the VO takes the entity's value. tableIsSync and entityId are set after it.
        BeanUtils.copyProperties(resAndDataEntityDTO, matadataEntityVO);
        matadataEntityVO.setTableIsSync(tableIsSync);
        matadataEntityVO.setEntityId(resAndDataEntityDTO.getEntityId());
        matadataEntityVO.setIsPublic(DCConst.FALSE);
        
        //标准平台查询发布表
        if( "Standard".equals(platCode) && DCConst.VersionType.EDITABLE_VERSION.equals(versionType)  )
        {
            // isPublic becomes TRUE only on Standard, when the editable version is requested and a
            // publish-version master entity also exists.
            ResAndDataEntityDTO publicEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, categoryType, platCode, tokenId,DCConst.VersionType.PUBLISH_VERSION );
            if(publicEntity!=null){
            	matadataEntityVO.setIsPublic(DCConst.TRUE);
            }
        }

        return ResultEntity.successMessage(matadataEntityVO);
    }

    /**
     * 根据目录类型，封装不同类型数据详情补充信息，如:空间表详情信息
     * @param directoryType
     * @param metadataEntityVO
     * @param resAndDataEntityDTO
     */
    private void assembleMetadataEntityVO(Integer directoryType, SelectMetadataEntityVO metadataEntityVO, ResAndDataEntityDTO resAndDataEntityDTO) {
        // Runs only for SPATIAL_TABLE. The layer name is the table name and the layer code is the
        // entity code. layerType is first taken from expand1, then replaced by the JSON's
        // "layerType" whenever expand7 parses to a non-empty object, even if that key is absent,
        // in which case it becomes null.
        if (directoryType.equals(DCConst.MetadataDirectoryType.SPATIAL_TABLE)) {
            metadataEntityVO.setLayerName(resAndDataEntityDTO.getEntityTableName());
            String expand7 = resAndDataEntityDTO.getExpand7();
            JSONObject jsonObject = JSONObject.parseObject(expand7);
            metadataEntityVO.setLayerType(resAndDataEntityDTO.getExpand1());
            if (!CollectionUtils.isEmpty(jsonObject)) {
                metadataEntityVO.setLayerAliasName(((String) jsonObject.get("layerAliasName")));
                metadataEntityVO.setLayerType((String) jsonObject.get("layerType"));
                metadataEntityVO.setDatasetName((String) jsonObject.get("datasetName"));
            }
            metadataEntityVO.setLayerCode(resAndDataEntityDTO.getEntityCode());
            metadataEntityVO.setSpatialCoordName(resAndDataEntityDTO.getExpand8());
            metadataEntityVO.setBusinessId(resAndDataEntityDTO.getBusinessId());
        }
    }


    /**
     * 封装元实体信息
     *
     * @param metadataEntityVO
     * @param metadataEntity
     */
    private void assembleMetadataEntityVO(MetadataEntityVO metadataEntityVO, MetadataEntityPO metadataEntity, Integer dataResourceCategory) {
        // Adds the spatial display fields from expand8 and the expand7 JSON when the entity's
        // directory, read with the default platform, is SPATIAL_TABLE. That directory must exist.
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(metadataEntity.getDirectoryId(), getDefaultCode(), dataResourceCategory);
        //添加展示空间表图层别名、坐标系
        if (DCConst.MetadataDirectoryType.SPATIAL_TABLE.equals(resAndDataDirectoryDTO.getDirectoryType())) {
            metadataEntityVO.setSpatialCoord(metadataEntity.getExpand8());
            JSONObject jsonObject = JSONObject.parseObject(metadataEntity.getExpand7());
            if (!CollectionUtils.isEmpty(jsonObject)) {
                metadataEntityVO.setLayerType((String) jsonObject.get("layerType"));
                metadataEntityVO.setDatasetName((String) jsonObject.get("datasetName"));
                metadataEntityVO.setLayerAliasName((String) jsonObject.get("layerAliasName"));
            }
        }
    }

    /**
     * 获取元实体信息(服务使用,返回失败信息用不到,提供对外接口)
     *
     * @param directoryId
     * @return
     */
    @Override
    public SelectMetadataEntityVO getMetadataEntityByDirectoryId(Long directoryId) {
        // Token-free lookup for other services. It reads the directory and master entity straight
        // from the default platform's DAO, creates nothing, and returns an empty VO when the
        // master entity or the data source is missing.
        SelectMetadataEntityVO metadataEntityVO = new SelectMetadataEntityVO();
        MetadataDirectoryPO metadataDirectory = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectDirectoryByDirectoryId(directoryId);
        MetadataEntityPO metadataEntity = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectIsMasterMetadataEntityByDirectoryId(directoryId);
        if (metadataEntity == null) {
            return metadataEntityVO;
        }
        if (metadataEntity.getDataSourceId() != null && metadataDirectory != null) {
            // The data source is resolved from the directory's dataSourceId, not the entity's.
            // tableIsSync is later set true without querying the database.
            DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(metadataDirectory.getDataSourceId(),getDefaultCode()).getObj();
            if (dataSourceVO == null) {
                return metadataEntityVO;
            }
            if (metadataDirectory != null && metadataDirectory.getDataSourceId() != null) {
                metadataEntityVO.setDataSourceName(dataSourceVO.getName());
                metadataEntityVO.setDbName(dataSourceVO.getDbName());
                metadataEntityVO.setDataSourceId(metadataEntity.getDataSourceId());
                metadataEntityVO.setDbType(dataSourceVO.getType());
            }
        }
        BeanUtils.copyProperties(metadataEntity, metadataEntityVO);
        metadataEntityVO.setTableIsSync(true);
        metadataEntityVO.setEntityId(metadataEntity.getEntityId());
        return metadataEntityVO;
    }


    /**
     * 获取元实体信息列表
     *
     * @param directoryId
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataEntityVO>> getMetadataEntityListByDirectoryId(Long directoryId, String tokenId) {
        // Returns every entity of the directory, not only the master, without any data-source
        // enrichment.
        List<MetadataEntityVO> matadataEntityListVO = new ArrayList();
        List<MetadataEntityPO> metadataEntityList = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectMetadataEntityByDirectoryId(directoryId);

        for (MetadataEntityPO metadataEntity : metadataEntityList) {
            MetadataEntityVO matadataEntityVO = new MetadataEntityVO();
            BeanUtils.copyProperties(metadataEntity, matadataEntityVO);
            matadataEntityListVO.add(matadataEntityVO);
        }
        return ResultEntity.successMessage(matadataEntityListVO);
    }

    /**
     * 获取目录已经被接口使用的信息
     *
     * @param directoryId
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<DirectoryUsedInterfaceVO>> getDirectoryUsedInterfaces(Long directoryId, String platCode, String tokenId) {
        // On Apply the id argument is an entity id; elsewhere the directory's first entity stands
        // in for it. Relations are always read on the Collection platform.
        List<DirectoryUsedInterfaceVO> directoryUsedInterfaces = new ArrayList<DirectoryUsedInterfaceVO>();
        Long entityId = null;
        if ("Apply".equals(platCode)) {
            entityId = directoryId;//传入的是数据元实体id
        } else {
            //目前默认取第一个元实体id的,用不到元实体其他字段可以直接取
            List<MetadataEntityPO> metadataEntityList = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectMetadataEntityByDirectoryId(directoryId);
            if (null != metadataEntityList && metadataEntityList.size() > 0) {
                entityId = metadataEntityList.get(DCConst.FALSE).getEntityId();
            }
        }
        LogHelper.info("getDirectoryUsedInterfaces->entityId:" + entityId);
        if (null == entityId) {
            return ResultEntity.successMessage(directoryUsedInterfaces);
        }
        // Each interface is listed once even when it is related several times. Its collection
        // directory name is added only when that lookup succeeds with a non-null result.
        Map<Long, Long> usedInterfaceMap = new HashMap();// 已被添加的接口
        List<InterfaceEntityRelationVO> relations = dataInterfaceClient.getInterfaceEntityRelation(entityId, "Collection", tokenId).getObj();
        if (null != relations && relations.size() > 0) {
            for (InterfaceEntityRelationVO relation : relations) {
                Long interfaceId = relation.getInterfaceId();
                if (usedInterfaceMap.containsKey(interfaceId)) {
                    continue;
                }
                usedInterfaceMap.put(interfaceId, interfaceId);
                DirectoryUsedInterfaceVO directoryUsedInterface = new DirectoryUsedInterfaceVO();
                directoryUsedInterface.setInterfaceId(interfaceId);
                directoryUsedInterface.setInterfaceName(relation.getInterfaceName());
                directoryUsedInterface.setEntityId(relation.getEntityId());
                ResultEntity<DataCollectionDirectoryVO> result = dataInterfaceClient.getDataCollectionDirectory(interfaceId, "Collection", tokenId);
                if (result.getCode() == 0 && null != result.getObj()) {
                    DataCollectionDirectoryVO collDirectory = result.getObj();
                    directoryUsedInterface.setInterfaceDirectoryName(collDirectory.getDirectoryName());
                }
                directoryUsedInterfaces.add(directoryUsedInterface);
            }
        }
        return ResultEntity.successMessage(directoryUsedInterfaces);
    }

    /**
     * 获取目录被使用的信息
     *
     * @param deleteParam
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<MetadataDirectoryUsageVO> getDirectoryUsedInfo(DeleteDirectoryDTO deleteParam, String platCode, String tokenId, Integer dataCategory) {
        // Delete variant. Besides interfaces, Excel templates and LZDP, it also checks application
        // platform usage and manual-collection form templates.
        return getUsageInfo(deleteParam, platCode, tokenId, true, true, dataCategory);
    }

    /**
     * 获取目录被使用的信息（用于更新目录）
     *
     * @param deleteParam
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<MetadataDirectoryUsageVO> getDirectoryUsedInfoForUpdate(DeleteDirectoryDTO deleteParam, String platCode, String tokenId,  Integer dataCategory) {
        // Update variant. It skips the application platform check and the form template check.
        return getUsageInfo(deleteParam, platCode, tokenId, false, false, dataCategory);
    }

    /**
     * 创建或者更新元实体信息
     *
     * @param directoryId
     * @param tokenId
     * @param userId
     * @param organizationId
     * @return
     */
    @Override
    public ResAndDataEntityDTO createOrRefreshMetadataEntity(Long directoryId, String tokenId, Long userId, Long organizationId, Integer dataCategory, String platCode, Integer versionType) {
        // Despite its name, this overload only creates: an existing master entity for the version
        // is returned unchanged. A new entity copies its name, code, description, data source and
        // category from the directory, which must exist, and is saved through MetadataManager.
        LogDTO logDTO = new LogDTO();
        ResAndDataEntityDTO resAndDataEntityDTO = null;
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = null;
        resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataCategory, platCode, tokenId, versionType);

        resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(directoryId, platCode, dataCategory);

        if (resAndDataEntityDTO == null) {
            resAndDataEntityDTO = new ResAndDataEntityDTO();
            resAndDataEntityDTO.setEntityName(resAndDataDirectoryDTO.getDirectoryName());
            resAndDataEntityDTO.setIsMasterEntity(DCConst.TRUE);
            resAndDataEntityDTO.setDirectoryId(resAndDataDirectoryDTO.getDirectoryId());
            resAndDataEntityDTO.setDataSourceId(resAndDataDirectoryDTO.getDataSourceId());
            resAndDataEntityDTO.setIsDelete(DCConst.FALSE);
            resAndDataEntityDTO.setOrganizationId(organizationId);
            resAndDataEntityDTO.setUserId(userId);
            resAndDataEntityDTO.setCreateTime(new Date());
            resAndDataEntityDTO.setUpdateTime(new Date());
            //资源类型
            resAndDataEntityDTO.setDataCategory(resAndDataDirectoryDTO.getDataCategory());

            resAndDataEntityDTO.setEntityCode(resAndDataDirectoryDTO.getDirectoryCode());
            resAndDataEntityDTO.setDescription(resAndDataDirectoryDTO.getDescription());

            // The file table below is built from this DTO as it stands after the save.
            MetadataManager.saveCommonMetadataEntity(resAndDataEntityDTO, platCode, dataCategory, tokenId);

            // For RES, a file table is created and its id stored on the directory. A failure is
            // only logged, which leaves the directory's fileTableId unset.
            if(DCConst.DataResourceCategory.RES.equals(dataCategory)) {
                //写入文件表
                ResultEntity<Long> result = addFieldFileInfoTable(resAndDataEntityDTO, dataCategory, platCode, tokenId);
                if (result.getCode() != 0) {
                    LogHelper.error("新增资源实体表时，调用增加文件表报错addFieldFileInfoTable()");
                } else {
                    resAndDataDirectoryDTO.setFileTableId(result.getObj());
                    MetadataManager.updateMetadataDirectory(resAndDataDirectoryDTO, platCode, dataCategory);
                }
            }
            // The read-back supplies the entity id and stored fields for the audit message. It
            // omits versionType, unlike the first lookup.
            resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataCategory, platCode, tokenId);

            //记录日志
            if(DCConst.DataResourceCategory.RES.equals(dataCategory))
            {
                if (resAndDataEntityDTO.getDataSourceId() == null) {
                    logDTO.setMsg("添加数据资源 数据资源Id:【" + resAndDataEntityDTO.getEntityId() + "】" +
                            ",数据资源名称:【" + resAndDataEntityDTO.getEntityName() + "】");
                } else {
                    logDTO.setMsg("添加数据资源 数据资源Id:【" + resAndDataEntityDTO.getEntityId() + "】" +
                            ",数据资源名称:【" + resAndDataEntityDTO.getEntityName() + "】" +
                            ",数据库实例ID:【" + resAndDataEntityDTO.getDataSourceId() + "】");
                }

            }else
            {
                buildLogMsg(logDTO, resAndDataEntityDTO, resAndDataDirectoryDTO);
            }

            logSystemInfo(logDTO.getMsg(), platCode, tokenId);
        }
        return resAndDataEntityDTO;
    }


    /**
     * 写入文件表信息
     * @param resAndDataEntityDTO
     * @param platCode
     * @return
     */
    private ResultEntity<Long> addFieldFileInfoTable(ResAndDataEntityDTO resAndDataEntityDTO,Integer dataCategory, String platCode, String tokenId) {
        // Creates the file table record for an entity. The table name, code and display name are
        // the entity's values plus "_file", so table "orders" becomes "orders_file". The result
        // carries the new file table id for the directory.
        ResultEntity<Long> insertFileInfoTableResult = ((ResFileInfoTableManager)ServiceUtil.getResFileInfoTableManager(platCode,
                ResFileInfoTableManager.class)).insertFileInfoTable(new AddFileInfoTableDTO(resAndDataEntityDTO.getEntityTableName() + FILE_SUFFIX,
                dataCategory, resAndDataEntityDTO.getEntityCode() + FILE_SUFFIX, resAndDataEntityDTO.getEntityName() + FILE_SUFFIX, resAndDataEntityDTO.getDirectoryId(), resAndDataEntityDTO.getDataSourceId()), tokenId);
        return insertFileInfoTableResult;
    }

    private static void buildLogMsg(LogDTO logDTO, ResAndDataEntityDTO metadataEntity, ResAndDataDirectoryDTO metadataDirectory) {
        // Picks copy-table or data-table wording, and appends the data source id only when the
        // entity has one.
        if (Objects.equals(DCConst.MetadataDirectoryType.COPY_TABLE, metadataDirectory.getDirectoryType())) {

            if(metadataEntity.getDataSourceId()!=null){
                logDTO.setMsg("添加副本表"
                        + " 副本表Id:【" + metadataEntity.getEntityId() + "】"
                        + ",副本表名称:【" + metadataEntity.getEntityName() + "】"
                        + ",数据库实例ID:【"+metadataEntity.getDataSourceId()+"】");
            } else {

                logDTO.setMsg("添加副本表"
                        + " 副本表Id:【" + metadataEntity.getEntityId() + "】"
                        + ",副本表名称:【" + metadataEntity.getEntityName() + "】");
            }

        } else {

            if(metadataEntity.getDataSourceId()!=null){
                logDTO.setMsg("添加数据表"
                        + " 数据表Id:【" + metadataEntity.getEntityId() + "】"
                        + ",数据表名称:【" + metadataEntity.getEntityName() + "】"
                        + ",数据库实例ID:【"+metadataEntity.getDataSourceId()+"】");

            }else{

                logDTO.setMsg("添加数据表"
                        + " 数据表Id:【" + metadataEntity.getEntityId() + "】"
                        + ",数据表名称:【" + metadataEntity.getEntityName() + "】");
            }
        }
    }

    /**
     * Imports tables from one data source as new leaf directories under a parent. All names are
     * screened first, the parent and data source resolved, and a single provider built and cached
     * in the shared ImportFieldLocalParamDTO. Each table is then checked, given a directory,
     * imported through IInfoItemSync, logged, given a file table for RES, and given a history
     * table unless views are being imported. A failing table returns at once; tables from earlier
     * iterations stay imported, since nothing here undoes them.
     */
    @Override
    public ResultEntity<List<DirectoryTreeVO>> importMetadataEntity(ImportMetadataEntityDTO importMetadataEntityDTO, String platCode, String tokenId) {
        //成功后界面显示目录数据
        List<DirectoryTreeVO> directoryTreeListVO =new ArrayList<>();
        ImportFieldLocalParamDTO importInfoItemLocalParamDTO = new ImportFieldLocalParamDTO();
        //检查表是否一致，是否有相同表名的
        ResultEntity<String> checkMsg = checkTable(importMetadataEntityDTO.getTableInfos());
        if (!(0 == checkMsg.getCode())) {
            return ResultEntity.errorMessage(checkMsg.getCode(),checkMsg.getMsg());
        }
        DataSourceVO dataSourceVO =  new DataSourceVO();
        ResAndDataDirectoryDTO parentDirectory = new ResAndDataDirectoryDTO();
        // parentDirectory and dataSourceVO are empty objects that checkDirectoryAndDataSource
        // fills by bean copy, so they hold the real parent and source after a success.
        ResultEntity<String> msg = checkDirectoryAndDataSource(parentDirectory, dataSourceVO, importMetadataEntityDTO, importInfoItemLocalParamDTO, platCode);
        if (!(0 == msg.getCode())) {
            return ResultEntity.errorMessage(msg.getCode(),msg.getMsg());
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);


        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);

        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }

        DataStructProvider dataStructProvider = (DataStructProvider) getDataBaseProviderRet.getObj();

        // The provider is cached by data source id in the shared parameter object that each
        // table's import receives.
        importInfoItemLocalParamDTO.getProviderMap().put(dataSourceVO.getId(), dataStructProvider);
        // The next free order minus one is the current maximum, and assembleTempDirectory adds the
        // 1-based position. With a maximum of 3, three tables get orders 4, 5 and 6.
        int maxDirectoryOrder = getMaxDirectoryOrderByDirectoryId(importMetadataEntityDTO.getParentDirectoryId(), importMetadataEntityDTO.getSpecialDatabaseId(), importMetadataEntityDTO.getDataResourceCategory(), platCode) - 1;

        int i = 0;
        ImportInfoItemParamDTO importInfoItemParamDTO =null;
        for (TableInfoDTO tableInfo : importMetadataEntityDTO.getTableInfos()) {
            // For postgresql, each table's schema is replaced with the data source's configured
            // schema before its columns are read.
            if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("postgresql")) {
                tableInfo.setSchemaName(dataSourceDTO.getDbSchema());
            }

            List<DBColumnDTO> columnList = dataStructProvider.getEntityDbTableStruct(tableInfo.getTableName(), tableInfo.getSchemaName(),null);
            // Column lists are stored under the key "<dataSourceId>_<tableName>" in the same
            // shared parameter object.
            importInfoItemLocalParamDTO.getColumnListMap().put(dataSourceVO.getId() + "_" + tableInfo.getTableName(), columnList);
            ResultEntity<Boolean> isAllowImportRet = checkImport(dataStructProvider, importMetadataEntityDTO, dataSourceVO, columnList, tableInfo);
            if (isAllowImportRet.getCode() != 0) {
                return ResultEntity.errorMessage(isAllowImportRet.getCode(), isAllowImportRet.getMsg());
            }

            //组合 目录数据
            MetadataDirectoryPO tempDirectory = assembleTempDirectory(importMetadataEntityDTO, parentDirectory, tableInfo.getTableName(), maxDirectoryOrder, i++);
            // The directory is only assembled, not saved, at this point. It reaches the import
            // inside the parameter DTO, and the VO returned to the caller is copied from it.
            DirectoryTreeVO directoryTreeVO = new DirectoryTreeVO();
            BeanUtils.copyProperties(tempDirectory, directoryTreeVO);
            directoryTreeListVO.add(directoryTreeVO);

            //组合 根据表获取属性等数据 存储实例化数据
            importInfoItemParamDTO =
                    assembleImportInfoItemParam(importMetadataEntityDTO,
                            tableInfo, tempDirectory, columnList, importInfoItemLocalParamDTO);


            // 将目录添加到叶子目录信息
            ResultEntity importInfoItemRet
                    = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(importMetadataEntityDTO.getPlatCode(), IInfoItemSync.class))
                    .importInfoItem(importInfoItemParamDTO, importMetadataEntityDTO.getPlatCode(), tokenId);
            // A failed import returns its result unchanged, so the audit line, the file table and
            // the history table for this table are not produced.
            if (!importInfoItemRet.getCode().equals(0)) {
                return importInfoItemRet;
            }

            importMetadataEntityLog(importMetadataEntityDTO, tableInfo.getTableName(), tokenId);

            // 如果是数据资源，需要创建文件信息表的数据以及物理文件表
            if (DCConst.DataResourceCategory.RES.equals(importMetadataEntityDTO.getDataCategory())) {
                // For RES, the stored directory and master entity are read back. The entity code
                // is replaced in memory with a fresh WorkerId string, so the file table code
                // becomes that string plus "_file". The file table id is then written to the
                // directory, and the physical file table is created.
                ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(tempDirectory.getDirectoryId(), platCode, importMetadataEntityDTO.getDataCategory());
                ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(tempDirectory.getDirectoryId(),importMetadataEntityDTO.getDataCategory(),importMetadataEntityDTO.getPlatCode(),tokenId);
                resAndDataEntityDTO.setEntityCode((String)WorkerId.getNextId(String.class));
                ResultEntity<Long> addFieldFileInfoTable = addFieldFileInfoTable(resAndDataEntityDTO, importMetadataEntityDTO.getDataCategory(),platCode, tokenId);
                resAndDataDirectoryDTO.setFileTableId(addFieldFileInfoTable.getObj());
                MetadataManager.updateMetadataDirectory(resAndDataDirectoryDTO,platCode,DCConst.DataResourceCategory.RES);

                ((IResFileInfoTable) ServiceUtil.getResFileInfoTableManager(platCode,IResFileInfoTable.class)).createResTableToDb(addFieldFileInfoTable.getObj(),tokenId);
            }


            //导入视图不保存历史表
            if (!DCConst.MetadataDirectoryType.VIEW.equals(importMetadataEntityDTO.getImportType())) {
                historyTableManager.saveHistoryTable(dataStructProvider, (Long) importInfoItemRet.getObj(),
                        tableInfo.getTableName(), importMetadataEntityDTO.getPlatCode(), tokenId,importMetadataEntityDTO.getDataCategory());
            }

        }
        return ResultEntity.successMessage(directoryTreeListVO);
    }

    /**
     * Returns the first failing check as an error result, or success. The order is: primary key
     * and DBID checks (skipped for view imports), directory name clash, entity table name clash,
     * then history table name clash.
     */
    public ResultEntity<Boolean> checkImport(DataStructProvider dataStructProvider, ImportMetadataEntityDTO importMetadataEntityDTO, DataSourceVO dataSourceVO, List<DBColumnDTO> columnList, TableInfoDTO tableInfo) {

        // The primary key constraint columns are read once and shared by checkDBID and
        // isAllowImport.
        List<Map<String, Object>> pkDataList = dataStructProvider.getTableConstraintIndexName(tableInfo.getTableName(), "pk");

        boolean isPk = checkDBID(pkDataList, columnList, dataSourceVO.getType());
        if (!importMetadataEntityDTO.getImportType().equals(DCConst.MetadataDirectoryType.VIEW)) {
            ResultEntity<Boolean> isAllowImportRet = isAllowImport(columnList, dataStructProvider, tableInfo,isPk,pkDataList);
            if (isAllowImportRet != null) {
                return isAllowImportRet;
            }
        }
        ResultEntity<Boolean> checkExistsDirectory = checkExistsDirectory(tableInfo, importMetadataEntityDTO.getImportType(), importMetadataEntityDTO.getDataResourceCategory(), importMetadataEntityDTO.getSpecialDatabaseId(), importMetadataEntityDTO.getPlatCode());
        if (!(0 == checkExistsDirectory.getCode())) {
            return checkExistsDirectory;
        }
        ResultEntity<Boolean> checkEntityNameExist = checkEntityNameExist(tableInfo, importMetadataEntityDTO.getImportType(), importMetadataEntityDTO);
        if (!(0 == checkEntityNameExist.getCode())) {
            return checkEntityNameExist;
        }

        ResultEntity<Boolean> checkHistoryTableName = historyTableManager.checkHistoryTableName(dataStructProvider, tableInfo.getTableName(), true, getDefaultCode(), DCConst.TableType.DATATABLE);
        if (!(0 == checkHistoryTableName.getCode())) {
            return checkHistoryTableName;
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Returns null when the table may be imported. A table holding rows is accepted only if it has
     * the base DBID column and that column passed checkDBID. With the column but no valid key it
     * gets the DBID error; without the column it gets the has-data error.
     */
    private ResultEntity<Boolean> isAllowImport(List<DBColumnDTO> columnList, DataStructProvider dataStructProvider, TableInfoDTO tableInfo,boolean isPk, List<Map<String, Object>> pkDataList) {


        // An empty table skips the DBID requirement and goes straight to the later checks.
        Boolean isExistData = dataStructProvider.isExistData(tableInfo.getTableName());
        if (isExistData) {
            boolean isImport = false;
            for (DBColumnDTO dbColumn : columnList) {
                if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(dbColumn.getColumnName())) {
                    if (!isPk) {
                        String dbid = SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID);
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_HAS_DATA_DB_ID_NO_PRIMARY_KEY.getCode(),
                                String.format(StatusCodeEnum.DATA_RESOURCE_HAS_DATA_DB_ID_NO_PRIMARY_KEY.getMessage(), tableInfo.getTableName(), dbid, dbid));
                    } else {
                        isImport = true;
                        break;
                    }
                }
            }
            if (!isImport) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TABLE_HAS_DATA_NO_IMPORT.getCode(), "表【" + tableInfo.getTableName() + "】中有数据，无法导入");
            }
        }

        // The Collection platform also requires a primary key on every imported table, whether or
        // not it holds rows.
        if (getDefaultCode().equals("Collection")) {
            if (null == pkDataList || pkDataList.isEmpty()) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_PRIMARY_KEY_NO_IMPORT.getCode(), "表【" + tableInfo.getTableName() + "】中没有主键，不能导入");
            }
        }


        // Collects primary key columns whose lower-case name is a file-table system field, other
        // than the file DBID. Two such columns A and B give "【A、B】" in the error.
        StringBuilder errorFieldNames = new StringBuilder();
        for (DBColumnDTO col : columnList) {
            if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID).equalsIgnoreCase(col.getColumnName()) &&(DCConst.TRUE.equals(col.getIsPrimaryKey()) && SysFieldHelper.fileSysFieldContains(col.getColumnName().toLowerCase()))) {
                if (StringUtils.hasText(errorFieldNames.toString())) {
                    errorFieldNames.append("、");
                }
                errorFieldNames.append(col.getColumnName());
            }
        }
        if (StringUtils.hasText(errorFieldNames.toString())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), "物理字段名称【" + errorFieldNames.toString() + "】为主键时不能和文件表内置字段相同");
        }

        return null;
    }


    /**
     * Returns true when the base DBID column is in the primary key and has the type the key mode
     * expects; no DBID column gives false. The expected GUID types are: postgresql "character
     * varying(36)", kingbase "character(36)", dm "varchar(36)", sqlserver "nvarchar(36)", and
     * "char(36)" for any other database.
     */
    private boolean checkDBID(List<Map<String, Object>> pkDataList, List<DBColumnDTO> columnList, String dbType) {
        boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);//GUID
        columnList = columnList.stream().filter(s -> SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(s.getColumnName())).collect(Collectors.toList());
        if (null == columnList || columnList.isEmpty()) {
            return false;
        }
        DBColumnDTO columnDTO = columnList.get(0);
        StringBuilder columnType = new StringBuilder(columnDTO.getDataType());
        // In GUID mode the length is appended, so a postgresql column of type "character varying"
        // with length 36 reads "character varying(36)" and matches. In the other mode the bare
        // type must be "bigint".
        if (isGuid) {
            columnType.append("(").append(columnDTO.getDataLength()).append(")");
        }

        // Each primary key row must carry a "columnName" entry. Names are compared
        // case-insensitively, and the type must match on the first row naming DBID.
        for (Map map : pkDataList) {
            if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(map.get("columnName").toString())) {
                if (dbType.equals("postgresql")) {
                    if (isGuid && "character varying(36)".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    } else if (!isGuid && "bigint".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    }
                } else if (dbType.equals("kingbase")) {
                    if (isGuid && "character(36)".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    } else if (!isGuid && "bigint".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    }
                } else if (dbType.equals("dm")) {
                    if (isGuid && "varchar(36)".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    } else if (!isGuid && "bigint".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    }
                } else if (dbType.equals("sqlserver")) {
                    if (isGuid && "nvarchar(36)".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    } else if (!isGuid && "bigint".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    }
                } else {
                    if (isGuid && "char(36)".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    } else if (!isGuid && "bigint".equalsIgnoreCase(columnType.toString())) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * Fails when any entity on the request's platform and category already uses this table name.
     * The message depends on the import type.
     */
    private ResultEntity<Boolean> checkEntityNameExist(TableInfoDTO tableInfo, Integer type, ImportMetadataEntityDTO importMetadataEntityDTO) {
        if (MetadataManager.checkEntityTableNameExist(tableInfo.getTableName(),
                importMetadataEntityDTO.getPlatCode(),
                importMetadataEntityDTO.getDataResourceCategory(),
                importMetadataEntityDTO.getTokenId())) {
            return assembleResultEntity(tableInfo.getTableName(), type);
        }
        return ResultEntity.successMessage(null);
    }


    /**
     * The wording follows this precedence: view first, then the Manage platform for every non-view
     * type, then copy table, else data table. Copy tables and data tables share one status code.
     */
    private ResultEntity<Boolean> assembleResultEntity(String tableName, Integer type) {
        if (DCConst.MetadataDirectoryType.VIEW.equals(type)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_VIEW_EXISTS_NO_IMPORT.getCode(), "视图【" + tableName + "】已经存在，不能重复导入");
        }
        if ("Manage".equals(getDefaultCode())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_EXISTS_NO_IMPORT.getCode(), "数据资源【" + tableName + "】已经存在，不能重复导入");
        }
        if (DCConst.MetadataDirectoryType.COPY_TABLE.equals(type)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EXISTS_NO_IMPORT.getCode(), "副本表【" + tableName + "】已经存在，不能重复导入");
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EXISTS_NO_IMPORT.getCode(), "数据表【" + tableName + "】已经存在，不能重复导入");
    }


    /**
     * Runs the new-name path of checkExistsDirectory, with no directoryId, using the table name as
     * the directory name. False, meaning a clash, becomes the import-type error.
     */
    private ResultEntity<Boolean> checkExistsDirectory(TableInfoDTO tableInfo, Integer type, Integer dataResourceCategory, Long specialDatabaseId, String platCode) {
        MetadataDirectoryDTO metadataDirectoryDTO = new MetadataDirectoryDTO();
        metadataDirectoryDTO.setDirectoryType(type);
        metadataDirectoryDTO.setDirectoryName(tableInfo.getTableName());
        metadataDirectoryDTO.setDataResourceCategory(dataResourceCategory);
        metadataDirectoryDTO.setSpecialDatabaseId(specialDatabaseId);
        metadataDirectoryDTO.setPlatCode(platCode);
        boolean checkExistsDirectory = checkExistsDirectory(metadataDirectoryDTO).getObj();
        if (!checkExistsDirectory) {
            return assembleResultEntity(tableInfo.getTableName(), type);
        }
        return ResultEntity.successMessage(null);
    }


    /**
     * 组装ImportInfoItemParamDTO 单表数据导入所需参数
     *
     * @param importMetadataEntityDTO  导入表所需参数
     * @param tableInfo                导入表数据
     * @param tempDirectory            元数据目录对象
     * @param entityDbTableStructs     源表字段
     * @param importInfoItemLocalParamDTO 导入字段参数
     * @return 单表数据导入所需参数
     */
    private ImportInfoItemParamDTO assembleImportInfoItemParam(ImportMetadataEntityDTO importMetadataEntityDTO
            , TableInfoDTO tableInfo, MetadataDirectoryPO tempDirectory, List<DBColumnDTO> entityDbTableStructs, ImportFieldLocalParamDTO importInfoItemLocalParamDTO) {
        //field列表
        List<String> fieldInfo = new ArrayList<>();
        // Collects the source column names; each one maps to 0 in the import field map built
        // below.
        for (DBColumnDTO dbColumn : entityDbTableStructs) {
            fieldInfo.add(dbColumn.getColumnName());
        }

        // The bean copy runs first and the explicit setters override it. platCode is assigned
        // twice, and the request's value, set last, is the one kept.
        ImportInfoItemParamDTO importInfoItemParamDTO = new ImportInfoItemParamDTO();
        BeanUtils.copyProperties(importMetadataEntityDTO, importInfoItemParamDTO);
        importInfoItemParamDTO.setTempDirectory(tempDirectory);
        importInfoItemParamDTO.setSchemaName(tableInfo.getSchemaName());
        importInfoItemParamDTO.setTableName(tableInfo.getTableName());
        importInfoItemParamDTO.setPlatCode(getDefaultCode());
        importInfoItemParamDTO.setDataSourceId(importMetadataEntityDTO.getDataSourceId());
        importInfoItemParamDTO.setIsImportTable(DCConst.TRUE);
        importInfoItemParamDTO.setImportType(importMetadataEntityDTO.getImportType());
        importInfoItemParamDTO.setImportInfoItemLocalParamDTO(importInfoItemLocalParamDTO);
        importInfoItemParamDTO.setIsResources(importMetadataEntityDTO.getDataResourceCategory());
        importInfoItemParamDTO.setPlatCode(importMetadataEntityDTO.getPlatCode());

        Map<String, Integer> param = new HashMap<>();
        for (String filed : fieldInfo) {
            param.put(filed, 0);
        }
        importInfoItemParamDTO.setImportFieldList(param);
        return importInfoItemParamDTO;
    }

    /**
     * 添加临时目录
     *
     * @param importMetadataEntityDTO 导入元数据实体对象
     * @param parentDirectory         父级目录实体量对象
     * @param tableName               表名
     * @param i                       索引
     * @param maxDirectoryOrder       最大目录顺序
     * @return 元数据目录实体量对象
     */
    private MetadataDirectoryPO assembleTempDirectory(ImportMetadataEntityDTO importMetadataEntityDTO, ResAndDataDirectoryDTO parentDirectory, String tableName, int maxDirectoryOrder, int i) {
        // i arrives 0-based and is raised to 1-based before use, so the first table gets
        // maxDirectoryOrder plus 1. The level is the parent's plus one, the special database comes
        // from the parent, and the directory code is a fresh WorkerId string.
        ++i;
        MetadataDirectoryPO tempDirectory = new MetadataDirectoryPO();
        tempDirectory.setDirectoryId((Long) WorkerId.getNextId(Long.class));
        tempDirectory.setParentDirectoryId(importMetadataEntityDTO.getParentDirectoryId());
        tempDirectory.setDirectoryLevel(parentDirectory.getDirectoryLevel() + 1);
        tempDirectory.setDirectoryName(tableName);
        tempDirectory.setDirectoryOrder(maxDirectoryOrder + i);
        tempDirectory.setIsDelete(DCConst.FALSE);
        tempDirectory.setDataSourceId(importMetadataEntityDTO.getDataSourceId());
        tempDirectory.setDirectoryType(importMetadataEntityDTO.getImportType());
        tempDirectory.setDirectoryCategory(importMetadataEntityDTO.getDirCategory());
        tempDirectory.setDataCategory(importMetadataEntityDTO.getDataCategory());
        tempDirectory.setSpecialDatabaseId(parentDirectory.getSpecialDatabaseId());
        tempDirectory.setUserId(importMetadataEntityDTO.getUserId());
        tempDirectory.setOrganizationId(importMetadataEntityDTO.getOrganizationId());
        tempDirectory.setCreateTime(new Date());
        tempDirectory.setUpdateTime(new Date());
        tempDirectory.setDirectoryCode((String) WorkerId.getNextId(String.class));

        return tempDirectory;
    }

    /**
     * 校验目录和数据源
     *
     * @param parentDirectoryPO 在该对象中封装元数据目录实体对象
     * @param dataSourceVO      在该对象中封装数据源类
     * @return 校验结果
     */
    private ResultEntity<String> checkDirectoryAndDataSource(ResAndDataDirectoryDTO parentDirectoryPO,
                                                             DataSourceVO dataSourceVO,
                                                             ImportMetadataEntityDTO importMetadataEntityDTO,
                                                             ImportFieldLocalParamDTO importInfoItemLocalParamDTO,
                                                             String platCode) {
        // Fills the two out-parameters by bean copy, since Java cannot rebind the caller's
        // variables: parentDirectoryPO gets the parent and dataSourceVO gets the data source.
        DataSourceVO dataSource = null;
        ResAndDataDirectoryDTO parentDirectory = null;

            // The parent must exist and must not be an ITEM_INFO node. Only the non-leaf directory
            // types can receive imported tables.
            parentDirectory = MetadataManager.selectDirectoryByDirectoryId(importMetadataEntityDTO.getParentDirectoryId(),platCode,importMetadataEntityDTO.getDataResourceCategory());
            if (parentDirectory == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_PARENT_DIRECTORY_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_PARENT_DIRECTORY_FAILED.getMessage());
            }
            BeanUtils.copyProperties(parentDirectory, parentDirectoryPO);
            if (parentDirectoryPO.getDirectoryType().equals(DCConst.MetadataDirectoryType.ITEM_INFO)) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_RESOURCE_DIRECTORY_NO_IMPORT_INFO_DIRECTORY.getCode(), StatusCodeEnum.DATA_RESOURCE_RESOURCE_DIRECTORY_NO_IMPORT_INFO_DIRECTORY.getMessage());
            }
            // The request's data source wins; without one, the parent's is used. The source is
            // cached under whichever id was used, and a missing source is an error.
            if(importMetadataEntityDTO.getDataSourceId()!=null){
                dataSource = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(importMetadataEntityDTO.getDataSourceId(),platCode).getObj();
                importInfoItemLocalParamDTO.getDataSourceMap().put(importMetadataEntityDTO.getDataSourceId(), dataSource);
            }else{
                dataSource = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(parentDirectory.getDataSourceId(),platCode).getObj();
                importInfoItemLocalParamDTO.getDataSourceMap().put(parentDirectory.getDataSourceId(), dataSource);
            }
            if (dataSource == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_DB_INSTANCE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_DB_INSTANCE_FAILED.getMessage());
            }
            BeanUtils.copyProperties(dataSource, dataSourceVO);
        return ResultEntity.successMessage(null);
    }

    /**
     * 导入表对应的日志
     *
     * @param importMetadataEntityDTO 封装导入元数据实体对象
     * @param tableName               封装表名信息
     * @param tokenId                 TOKEN ID
     */
    private void importMetadataEntityLog(ImportMetadataEntityDTO importMetadataEntityDTO, String tableName, String tokenId) {
        // The wording is chosen in this order: view import, then the Manage platform, then data
        // table. The message is sent with the default platform code.
        LogDTO logDTO = new LogDTO();
        if (importMetadataEntityDTO.getImportType().equals(DCConst.MetadataDirectoryType.VIEW)) {
            logDTO.setMsg("导入视图 视图名称:【" + tableName + "】");
        } else if ("Manage".equals(getDefaultCode())) {
            logDTO.setMsg("导入数据资源 数据资源名称:【" + tableName + "】");
        } else {
            logDTO.setMsg("导入数据表 数据表名称:【" + tableName + "】");
        }

        logSystemInfo(logDTO.getMsg(), getDefaultCode(), tokenId);
    }


    /**
     * 校验表名是否包含特殊字符
     *
     * @param tableInfoArr 表列表
     * @return 校验结果
     */
    private ResultEntity<String> checkTable(List<TableInfoDTO> tableInfoArr) {

        //校验表名是否包含特殊字符
        if (tableInfoArr.isEmpty() || tableInfoArr.size() < 0) {
            // An empty table list is rejected before any name is inspected.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_COLLECTION_IS_EMPTY.getCode(), StatusCodeEnum.DATA_RESOURCE_IMPORT_COLLECTION_IS_EMPTY.getMessage());
        } else {
            // Names containing a single quote or a backtick are rejected. The first offending
            // table is named in the error, and the remaining tables are not checked.
            for (TableInfoDTO tableInfoDTO : tableInfoArr) {
                if (tableInfoDTO.getTableName().contains("'") || tableInfoDTO.getTableName().contains("`")) {
                    return ResultEntity.<String>errorMessage(StatusCodeEnum.DATA_RESOURCE_CONTAINS_SPECIAL_CHARACTERS_NO_IMPORT.getCode(), "表【" + tableInfoDTO.getTableName() + "】无法导入，表名中不能包含特殊字符 '`");
                }
            }
        }

        return ResultEntity.successMessage(null);
    }


    /**
     * 根据目录id查找目录
     *
     * @param directoryId
     * @param tokenId
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<MetadataDirectoryVO> getMetadataDirectoryById(Long directoryId, String tokenId,String platCode,Integer isRes) {
        // Returns success with null when the directory is missing. For RES directories with a
        // special database, its name is looked up.
        MetadataDirectoryVO metadataDirectoryVO = new MetadataDirectoryVO();
            MetadataDirectoryPO metadataDirectory = MetadataManager.selectDirectoryByDirectoryId(directoryId,platCode,isRes);
            if (metadataDirectory != null) {
                if (metadataDirectory.getSpecialDatabaseId() != null && DCConst.DataResourceCategory.RES.equals(isRes)) {
                    ResSpecialDatabasePurenessVO resSpecialDatabaseVO = (ResSpecialDatabasePurenessVO) (resourceClass.getSpecialDatabaseById(metadataDirectory.getSpecialDatabaseId().toString(), null).getObj());
                    if (resSpecialDatabaseVO != null) {
                        metadataDirectoryVO.setSpecialDatabaseId(resSpecialDatabaseVO.getSpecialDatabaseId());
                        metadataDirectoryVO.setSpecialDatabaseName(resSpecialDatabaseVO.getSpecialDatabaseName());
                    }
                }
                // The bean copy runs after the special database fields are set, so
                // specialDatabaseId ends up as the directory's own value.
                BeanUtils.copyProperties(metadataDirectory, metadataDirectoryVO);
                return ResultEntity.successMessage(metadataDirectoryVO);
            }
        return ResultEntity.successMessage(null);
    }

    /**
     * 根据目录id获得父目录信息
     *
     * @param directoryId
     * @param platCode
     * @return
     */
    @Override
    public ResultEntity<MetadataDirectoryVO> getParentDirectoryById(Long directoryId, String tokenId, String platCode,Integer isRes) {
        // Returns null when the directory is missing, and an empty VO when it has no stored
        // parent. Here the copy comes first, so the special database fields set for RES parents
        // are kept.
        MetadataDirectoryVO metadataDirectoryVO = new MetadataDirectoryVO();
            MetadataDirectoryPO metadataDirectory = MetadataManager.selectDirectoryByDirectoryId(directoryId,platCode,isRes);
            if (metadataDirectory != null) {
                MetadataDirectoryPO parentDirectory = MetadataManager.selectDirectoryByDirectoryId(metadataDirectory.getParentDirectoryId(), platCode, isRes);
                if (parentDirectory != null) {
                    BeanUtils.copyProperties(parentDirectory, metadataDirectoryVO);
                    if (parentDirectory.getSpecialDatabaseId() != null && DCConst.DataResourceCategory.RES.equals(isRes)) {
                        ResSpecialDatabasePurenessVO resSpecialDatabaseVO = (ResSpecialDatabasePurenessVO) (resourceClass.getSpecialDatabaseById(parentDirectory.getSpecialDatabaseId().toString(), null).getObj());
                        if (resSpecialDatabaseVO != null) {
                            metadataDirectoryVO.setSpecialDatabaseId(resSpecialDatabaseVO.getSpecialDatabaseId());
                            metadataDirectoryVO.setSpecialDatabaseName(resSpecialDatabaseVO.getSpecialDatabaseName());
                        }
                    }
                }
                return ResultEntity.successMessage(metadataDirectoryVO);
            }
        return ResultEntity.successMessage(null);
    }

    /**
     * 判断表名中是否包含空格
     *
     * @param tableName
     * @return
     */
    @Override
    public boolean tableNameIsContainsSpace(String tableName) {
        // Only the ASCII space counts; tabs and other whitespace do not.
        return tableName.indexOf(" ") >= 0 ? true : false;
    }

    /**
     * 获取目录树形信息
     *
     * @param platcode                  平台code
     * @param getDirectoryTreeDataDTO   封装获取树形目录数据参数信息
     * @return
     */
    @Override
    public ResultEntity<List<DirectoryTreeVO>> getDirectoryTreeData(String platcode, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO) {
        // Delegates with no directoryId, so the parent, name and type filters in the DTO drive the
        // query.
        return this.getDirectoryTreeData(platcode, getDirectoryTreeDataDTO, (String) null);
    }

    /**
     * 获取已复制的表树形结构
     *
     * @param platCode
     * @param getDirectoryTreeDataDTO
     * @param targetDirectoryIdList
     * @return
     */
    @Override
    public ResultEntity<List<DirectoryTreeVO>> getExistCopyTable(String platCode, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, List<Long> targetDirectoryIdList) {
        // With target ids, the query is limited to those ids and directory type 4; without them it
        // lists DIRECTORY nodes. The DTO passed in is modified.
        if (!CollectionUtils.isEmpty(targetDirectoryIdList)) {
            getDirectoryTreeDataDTO.setSelectIdList(targetDirectoryIdList);
            getDirectoryTreeDataDTO.setDirectoryType(4);
        } else {
            getDirectoryTreeDataDTO.setDirectoryType(DCConst.MetadataDirectoryType.DIRECTORY);
        }


        // A request with isLazyLoading unset and no name filter gets a flat list of the parent's
        // direct children, with no nesting. Other requests build the full tree with the category
        // forced to DATA.
        if (getDirectoryTreeDataDTO.getIsLazyLoading() == null && StringUtils.isEmpty(getDirectoryTreeDataDTO.getDirectoryName())) {
            List<DirectoryTreeVO> voList = new ArrayList<>();
            List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList = MetadataManager.selectDirectoryListByDirectoryId(getDirectoryTreeDataDTO.getDirectoryId(), getDirectoryTreeDataDTO.getDataCategory(), getDirectoryTreeDataDTO.getDirectoryType(), getDirectoryTreeDataDTO.getSelectIdList(), platCode);
            Map<Long, Map> spaceTableEntity = null;
            if (!CollectionUtils.isEmpty(resAndDataDirectoryDTOList) && DCConst.TRUE.equals(getDirectoryTreeDataDTO.getIsReturnLayerType())) {
                List<Long> spaceTableDirIdList = resAndDataDirectoryDTOList.stream().filter(f -> DCConst.MetadataDirectoryType.SPATIAL_TABLE.equals(f.getDirectoryType())).map(ResAndDataDirectoryDTO::getDirectoryId).collect(Collectors.toList());
                spaceTableEntity = MetadataManager.getEntitysByDirectoryIds(spaceTableDirIdList, getDirectoryTreeDataDTO.getDataResourceCategory(), platCode, getDirectoryTreeDataDTO.getTokenId());
            }

            for (ResAndDataDirectoryDTO metadataDirectoryPO : resAndDataDirectoryDTOList) {
                DirectoryTreeVO metadataDirectoryVO = new DirectoryTreeVO();
                BeanUtils.copyProperties(metadataDirectoryPO, metadataDirectoryVO);
                metadataDirectoryVO.setPlatCode(platCode);
                // assembleMetadataDirectoryVO queries each spatial node's entity one at a time.
                // The batch map, when present, then overrides the layer type from its
                // "lzdc_sys_expand1" entry.
                this.assembleMetadataDirectoryVO(metadataDirectoryVO);
                if (spaceTableEntity != null && spaceTableEntity.get(metadataDirectoryPO.getDirectoryId()) != null && spaceTableEntity.get(metadataDirectoryPO.getDirectoryId()).get("lzdc_sys_expand1") != null) {
                    metadataDirectoryVO.setLayerType(spaceTableEntity.get(metadataDirectoryPO.getDirectoryId()).get("lzdc_sys_expand1").toString());
                }
                voList.add(metadataDirectoryVO);
            }
            return ResultEntity.successMessage(voList);
        }
        getDirectoryTreeDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        return this.getDirectoryTreeData(platCode, getDirectoryTreeDataDTO, (String) null);
    }

    /**
     * 根据目录id获取目录树形信息
     *
     * @param platCode
     * @param getDirectoryTreeDataDTO
     * @param directoryId
     * @return
     */
    @Override
    public ResultEntity<List<DirectoryTreeVO>> getDirectoryTreeData(String platCode, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, String directoryId) {
        // Loads a flat directory list and turns it into a forest held by the returned roots. A
        // directoryId string selects selectAllDirectoryById; otherwise the DTO's parent, type and
        // selected ids drive the query.
        List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList;

        if (directoryId != null) {
            resAndDataDirectoryDTOList = MetadataManager.selectAllDirectoryById(directoryId, getDirectoryTreeDataDTO.getDataResourceCategory(), platCode,getDirectoryTreeDataDTO.getSpecialDatabaseId());
        } else if (StringUtils.isEmpty(getDirectoryTreeDataDTO.getDirectoryName())) {
            resAndDataDirectoryDTOList = MetadataManager.selectAllDirectoryByDirectoryId(getDirectoryTreeDataDTO.getDirectoryId(), getDirectoryTreeDataDTO.getDataResourceCategory(), getDirectoryTreeDataDTO.getDirectoryType(), null, getDirectoryTreeDataDTO.getSelectIdList(), platCode,getDirectoryTreeDataDTO.getSpecialDatabaseId());
        } else {
            // A name filter is escaped for LIKE by handleLikeSql, so "_" and "%" typed by the user
            // match literally.
            String directoryName = this.handleLikeSql(getDirectoryTreeDataDTO.getDirectoryName());
            resAndDataDirectoryDTOList = MetadataManager.selectAllDirectoryByDirectoryId(getDirectoryTreeDataDTO.getDirectoryId(), getDirectoryTreeDataDTO.getDataResourceCategory(), getDirectoryTreeDataDTO.getDirectoryType(), directoryName, getDirectoryTreeDataDTO.getSelectIdList(), platCode,getDirectoryTreeDataDTO.getSpecialDatabaseId());
        }

        List<DirectoryTreeVO> directoryTreeList = new ArrayList<>();
        List<Long> spaceTableDirIdList = new ArrayList<>();
        for (ResAndDataDirectoryDTO resAndDataDirectoryDTO : resAndDataDirectoryDTOList) {
            DirectoryTreeVO directoryTree = new DirectoryTreeVO();
            BeanUtils.copyProperties(resAndDataDirectoryDTO, directoryTree);
            // A missing code is filled with a fresh WorkerId string in the VO only. Nothing is
            // written back, so this value differs between calls.
            if (resAndDataDirectoryDTO.getDirectoryCode() == null) {
                directoryTree.setDirectoryCode((String) WorkerId.getNextId(String.class));
            }
            directoryTreeList.add(directoryTree);
            if (DCConst.TRUE.equals(getDirectoryTreeDataDTO.getIsReturnLayerType()) && Objects.equals(resAndDataDirectoryDTO.getDirectoryType(), DCConst.MetadataDirectoryType.SPATIAL_TABLE)) {
                spaceTableDirIdList.add(resAndDataDirectoryDTO.getDirectoryId());
            }
        }

        Map<Long, Map> spaceTableEntity = null;
        if (!CollectionUtils.isEmpty(spaceTableDirIdList)) {
            spaceTableEntity = MetadataManager.getEntitysByDirectoryIds(spaceTableDirIdList, getDirectoryTreeDataDTO.getDataResourceCategory(), platCode, getDirectoryTreeDataDTO.getTokenId());
        }

        Map<Long, Long> dirIdAndEntityIdMap = null;
        // For RES trees, ITEM_INFO directories are mapped to their entity ids so each node's
        // relationship completeness can be checked.
        if (!CollectionUtils.isEmpty(directoryTreeList) && DCConst.DataResourceCategory.RES.equals(getDirectoryTreeDataDTO.getDataResourceCategory())) {
            List<Long> dirIds = directoryTreeList.stream().filter(s -> DCConst.MetadataDirectoryType.ITEM_INFO.equals(s.getDirectoryType())).map(s -> s.getDirectoryId()).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(dirIds)) {
                dirIdAndEntityIdMap = MetadataManager.getEntityIdsByDirectoryIds(dirIds, getDirectoryTreeDataDTO.getDataResourceCategory(), platCode, getDirectoryTreeDataDTO.getTokenId());
            }
        }

        List<DirectoryTreeVO> parentDirectoryTreeList;
        // Roots are the nodes with no parent when no directory was requested, otherwise the direct
        // children of that directory. getTreeResult attaches descendants to these same objects.
        if (getDirectoryTreeDataDTO.getDirectoryId() == null) {
            parentDirectoryTreeList = directoryTreeList.stream().filter((s) -> {
                return s.getParentDirectoryId() == null;
            }).collect(Collectors.toList());
        } else {
            parentDirectoryTreeList = directoryTreeList.stream().filter(s -> {
                return getDirectoryTreeDataDTO.getDirectoryId().equals(s.getParentDirectoryId());
            }).collect(Collectors.toList());
        }

        // Nodes whose parent is absent from the flat list and that are not roots are left out of
        // the result.
        this.getTreeResult(parentDirectoryTreeList, directoryTreeList, platCode, getDirectoryTreeDataDTO.getDataResourceCategory(), dirIdAndEntityIdMap, spaceTableEntity);


        return ResultEntity.successMessage(parentDirectoryTreeList);
    }
    
    /**
     * 
     * Description:是否是空间表
     */
    private void assembleMetadataDirectoryVO(DirectoryTreeVO metadataDirectoryVO) {
        // Looks up a spatial node's master entity in the DATA category, with the default platform
        // and the token "0", and copies its expand1 into layerType.
        if (DCConst.MetadataDirectoryType.SPATIAL_TABLE.equals(metadataDirectoryVO.getDirectoryType())) {
            Long directoryId = metadataDirectoryVO.getDirectoryId();
            ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, DCConst.DataResourceCategory.DATA, getDefaultCode(), "0");
            if (!ObjectUtils.isEmpty(resAndDataEntityDTO)) {
                metadataDirectoryVO.setLayerType(resAndDataEntityDTO.getExpand1());
            }
        }
    }

    /**
     * 
     * Description: 判断数据资源与数据资源关系是否完整
     */
    private Integer checkRelationshipComplete(Long parentDirectoryId, Long curDirectoryId, String platCode, Map<Long, Long> dirIdAndEntityIdMap) {

        // A null map means no check was requested, and the node counts as complete.
        if (dirIdAndEntityIdMap == null) {
            return DCConst.TRUE;
        }
        // The relation between the parent's entity id and the child's entity id decides
        // completeness. Either id may be null when its directory was not mapped, and no relation
        // found gives FALSE.
        List<MetaEntityRelationsVO> metaEntityRelationsList = iResAndDataEntityRelation.getAllRelationsByPkAndFkEntityId(
                dirIdAndEntityIdMap.get(parentDirectoryId), dirIdAndEntityIdMap.get(curDirectoryId), DCConst.DataResourceCategory.RES, platCode);
        
        if (CollectionUtils.isEmpty(metaEntityRelationsList)) {
            return DCConst.FALSE;
        } else {
            return DCConst.TRUE;
        }
    }
    
    /**
     * 
     * Description:递归树形
     */
    public DirectoryTreeVO findChildren(DirectoryTreeVO directoryTreeVO, List<DirectoryTreeVO> metadataDirectoryList, String platCode, Integer dataResourceCategory,
            Map<Long, Long> dirIdAndEntityIdMap, Map<Long, Map> spaceTableEntity) {
        // Attaches to directoryTreeVO every node whose parent id equals its id, depth-first,
        // scanning the whole flat list for each node. The parent data must be acyclic, or the
        // recursion never ends.
        for (DirectoryTreeVO directoryTree : metadataDirectoryList) {

            // Completeness is checked only under an ITEM_INFO parent in a RES tree; all other
            // children are marked complete.
            if (directoryTreeVO.getDirectoryId().equals(directoryTree.getParentDirectoryId())) {
                if (directoryTreeVO.getChildren() == null) {
                    directoryTree.setPlatCode(platCode);
                    directoryTreeVO.setChildren(new ArrayList<>());
                }

                // 处理元数据节点和目录节点关联数据实体是否完整,当数据资源目录树结构,判断数据资源与数据资源关系
                if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory) && DCConst.MetadataDirectoryType.ITEM_INFO.equals(directoryTreeVO.getDirectoryType())) {
                    // 目前只处理条目信息的关系完整性
                    directoryTree.setIsRelationshipComplete(checkRelationshipComplete(directoryTree.getParentDirectoryId(), directoryTree.getDirectoryId(), platCode, dirIdAndEntityIdMap));
                } else {
                    directoryTree.setIsRelationshipComplete(DCConst.TRUE);
                }
                // 判断是普通表还是空间表
                if (spaceTableEntity != null && spaceTableEntity.get(directoryTree.getDirectoryId()) != null
                        && spaceTableEntity.get(directoryTree.getDirectoryId()).get("lzdc_sys_expand1") != null) {
                    directoryTree.setLayerType(spaceTableEntity.get(directoryTree.getDirectoryId()).get("lzdc_sys_expand1").toString());
                }
                directoryTree.setParentDirectoryName(directoryTreeVO.getDirectoryName());
                directoryTree.setPlatCode(platCode);
                
                // findChildren returns the node it was given, so the child itself is added, now
                // holding its own subtree.
                directoryTreeVO.add(findChildren(directoryTree, metadataDirectoryList, platCode, dataResourceCategory, dirIdAndEntityIdMap, spaceTableEntity));
            }
            // Every scanned node gets platCode, including nodes that are not attached here.
            directoryTree.setPlatCode(platCode);
        }
        return directoryTreeVO;
    }

    /**
     * 
     * Description:数据资源目录树
     */
    public void getTreeResult(List<DirectoryTreeVO> directoryList, List<DirectoryTreeVO> directoryDataList, String platCode,
            Integer dataResourceCategory, Map<Long, Long> dirIdAndEntityIdMap, Map<Long, Map> spaceTableEntity) {
        // Prepares each root, then fills its subtree through findChildren.
        for (DirectoryTreeVO directoryTreeVO : directoryList) {

            // 处理元数据节点和目录节点关联数据实体是否完整,当数据资源目录树结构触发,判断数据资源与数据资源关系
            if (directoryTreeVO.getParentDirectoryId() != null && DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                // A root with a parent in a RES tree needs that parent to exist in storage,
                // because its type and name are read. The name becomes the root's
                // parentDirectoryName.
                ResAndDataDirectoryDTO parentResAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(directoryTreeVO.getParentDirectoryId(), platCode, dataResourceCategory);
                if (DCConst.MetadataDirectoryType.ITEM_INFO.equals(parentResAndDataDirectoryDTO.getDirectoryType())) {
                    // 目前只处理条目信息的关系完整性
                    directoryTreeVO.setIsRelationshipComplete(checkRelationshipComplete(directoryTreeVO.getParentDirectoryId(), directoryTreeVO.getDirectoryId(), platCode, dirIdAndEntityIdMap));
                } else {
                    directoryTreeVO.setIsRelationshipComplete(DCConst.TRUE);
                }
                directoryTreeVO.setParentDirectoryName(parentResAndDataDirectoryDTO.getDirectoryName());
            } else {
                directoryTreeVO.setIsRelationshipComplete(DCConst.TRUE);
            }

            // 判断是普通表还是空间表
            if (spaceTableEntity != null && spaceTableEntity.get(directoryTreeVO.getDirectoryId()) != null && spaceTableEntity.get(directoryTreeVO.getDirectoryId()).get("lzdc_sys_expand1") != null) {
                directoryTreeVO.setLayerType(spaceTableEntity.get(directoryTreeVO.getDirectoryId()).get("lzdc_sys_expand1").toString());
            }
            findChildren(directoryTreeVO, directoryDataList, platCode, dataResourceCategory, dirIdAndEntityIdMap, spaceTableEntity);

        }
    }

    @Override
    public ResultEntity<Boolean> checkCurDirectoryIsExistsEntity(Long directoryId, Integer dataResourceCategory, String platCode) {
        // True when the directory has at least one child directory. Entities are not queried
        // directly.
        boolean result = false;
        List<ResAndDataDirectoryDTO> data = MetadataManager.selectDirectoryListByDirectoryId(directoryId, dataResourceCategory, null, null, platCode);
        if (data != null && data.size() > 0) {
            result = true;
        }
        return ResultEntity.successMessage(result);
    }

    @Override
    public List<String> isDataCenterApplyDataTableApplyInterface(Long directoryId, String tokenId, String platCode) {
        // Returns the names of interfaces linked to the directory's first entity on the Collection
        // platform. A missing directory or entity gives an empty list, and the DAO uses
        // getDefaultCode().
        List<String> iNames = new ArrayList<String>();
        MetadataDirectoryPO metadataDirectorydirectory = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectDirectoryByDirectoryId(directoryId);
        if (metadataDirectorydirectory != null) {
            List<MetadataEntityPO> metadataEntityList = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class)
                    .selectMetadataEntityByDirectoryId(directoryId);
            if (metadataEntityList != null && !metadataEntityList.isEmpty()) {
                List<InterfaceEntityRelationVO> relations = dataInterfaceClient
                        .getInterfaceEntityRelation(metadataEntityList.get(DCConst.FALSE).getEntityId(), "Collection", tokenId)
                        .getObj();
                if (relations != null && !relations.isEmpty()) {
                    for (InterfaceEntityRelationVO relation : relations) {
                        iNames.add(relation.getInterfaceName());
                    }
                }
            }
        }
        // Duplicate names are removed while keeping first-seen order.
        return iNames.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public void clearDataRelationByEntityId(Long entityId, Integer dataResourceCategory, String platCode) {
        // Removes relations in both directions: first those where the entity is the primary side,
        // then those where it is the foreign side. A null id does nothing.
        if (entityId == null) {
            return;
        }
        // 1、子关系（作为主）：查询entityId为主 解除关联然后删除数据
        List<MetaEntityRelationsVO> childMetadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(entityId, dataResourceCategory, platCode);
        if (!childMetadataEntityRelationsList.isEmpty()) {
            iResAndDataEntityRelation.deleteMetadataEntityRelationsByIds(childMetadataEntityRelationsList.stream().map(MetaEntityRelationsVO::getRelationId)
                    .collect(Collectors.toList()), dataResourceCategory, platCode);
        }

        // 2、父关系（作为备）：查询entityId为从 解除关联然后删除数据
        List<MetaEntityRelationsVO> parentMetadataEntityRelationsList = iResAndDataEntityRelation.getParentRelationsByEntityId(entityId, dataResourceCategory, platCode);
        // Each side is deleted with one batched call of relation ids; an empty side skips its
        // call.
        if (!parentMetadataEntityRelationsList.isEmpty()) {
            iResAndDataEntityRelation.deleteMetadataEntityRelationsByIds(parentMetadataEntityRelationsList.stream().map(MetaEntityRelationsVO::getRelationId)
                    .collect(Collectors.toList()), dataResourceCategory, platCode);
        }

    }


    @Override
    public ResultEntity<MetadataEntityVO> getMetadataEntityByEntityId(Long entityId, Integer dataResourceCategory, String tokenId) {
        // Returns success with null when the entity is unknown. tableIsSync is true only if the
        // data source is found, a provider is built and the table exists.
        ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectEntityByEntityId(entityId, dataResourceCategory, getDefaultCode(), tokenId);
        MetadataEntityVO metadataEntityVO = new MetadataEntityVO();
        boolean tableIsSync = false;
        if (resAndDataEntityDTO == null) {
            return ResultEntity.successMessage(null);
        }
        if (resAndDataEntityDTO.getDataSourceId() != null) {
            DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(resAndDataEntityDTO.getDataSourceId(),
                    getDefaultCode(), tokenId).getObj();
            if (dataSourceVO != null) {
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);

                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    tableIsSync = false;
                } else {
                    DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
                    tableIsSync = dataStructProvider.isExistsTable(resAndDataEntityDTO.getEntityTableName());
                }
                metadataEntityVO.setDataBaseName(dataSourceVO.getName());
            }
        }
        // Spatial extras are added afterwards from the entity's directory, read with the default
        // platform.
        BeanUtils.copyProperties(resAndDataEntityDTO, metadataEntityVO);
        metadataEntityVO.setTableIsSync(tableIsSync);
        assembleMetadataEntityVO(metadataEntityVO, resAndDataEntityDTO, dataResourceCategory);
        return ResultEntity.successMessage(metadataEntityVO);
    }

    @Override
    public ResultEntity<Object> getFileTableIdByDirectoryId(Long directoryId, String tokenId, Integer dataResourceCategory) {
        // Returns a plain map rather than a VO, with ids sent as strings. The result is null when
        // the directory has no file table id or the record is missing.
        ResAndDataDirectoryDTO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(directoryId, getDefaultCode(), dataResourceCategory);
        if (metadataDirectoryPO == null || metadataDirectoryPO.getFileTableId() == null) {
            return ResultEntity.successMessage(null);
        }
        Map<String, Object> returnMap = new HashMap<String, Object>();
        boolean tableIsSync = false;
        // 找文件记录表
        FileInfoTablePO fileInfoTable = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class)
                .getFileTableById(metadataDirectoryPO.getFileTableId());
        // A file table bound to an unknown data source is an error. Database details and
        // tableIsSync appear only when the file table has a data source.
        if (fileInfoTable != null) {
            returnMap.put("fileTableId", String.valueOf(metadataDirectoryPO.getFileTableId()));
            returnMap.put("fileTableName", fileInfoTable.getFileTableName());
            returnMap.put("fileTableCnName", fileInfoTable.getFileTableCnName());
            returnMap.put("dataSourceId", fileInfoTable.getDataSourceId() == null ? null : String.valueOf(fileInfoTable.getDataSourceId()));
            returnMap.put("fileTableCode", fileInfoTable.getFileTableCode());

            if (fileInfoTable.getDataSourceId() != null) {
                DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTable.getDataSourceId(),
                        getDefaultCode(), tokenId).getObj();
                if (dataSourceVO == null) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_BOUND_DATA_SOURCE_EXPIRED.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_BOUND_DATA_SOURCE_EXPIRED.getMessage());
                }
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (getDataBaseProviderRet.getCode().equals(0)) {
                    DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
                    tableIsSync = dataStructProvider.isExistsTable(fileInfoTable.getFileTableName());
                }
                returnMap.put("dataSourceName", dataSourceVO.getName());
                returnMap.put("dbName", dataSourceVO.getDbName());
                returnMap.put("dbType", dataSourceVO.getType());
                returnMap.put("tableIsSync", tableIsSync);
            }
            return ResultEntity.successMessage(returnMap);
        }
        return ResultEntity.successMessage(null);
    }

    @Override
    public ResultEntity<Map<String, Object>> getFileInfoByDirectoryId(Long directoryId, String tokenId) {
        // The result has two keys: "fileTableInfo", holding the id and table name, and
        // "fieldList", from FileInfoFieldManager. A failed field lookup fails the call.
        MetadataDirectoryPO metadataDirectoryPO = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectDirectoryByDirectoryId(directoryId);
        if (metadataDirectoryPO == null || metadataDirectoryPO.getFileTableId() == null) {
            return ResultEntity.successMessage(null);
        }
        FileInfoTablePO fileInfoTable = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).getFileTableById(metadataDirectoryPO.getFileTableId());
        if (fileInfoTable == null) {
            return ResultEntity.successMessage(null);
        }

        Map<String, String> fileTableInfo = new HashMap<String, String>();
        fileTableInfo.put("fileTableId", String.valueOf(metadataDirectoryPO.getFileTableId()));
        fileTableInfo.put("fileTableName", fileInfoTable.getFileTableName());

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("fileTableInfo", fileTableInfo);

        ResultEntity<List<FileInfoFieldVO>> fieldResult = ServiceUtil.getFileInfoFieldManager(getDefaultCode(), FileInfoFieldManager.class).selectFileInfoFieldList(metadataDirectoryPO.getFileTableId());
        if (fieldResult.getCode() != 0) {
            return ResultEntity.errorMessage(fieldResult.getCode(), fieldResult.getMsg());
        }

        result.put("fieldList", fieldResult.getObj());
        return ResultEntity.successMessage(result);
    }

    @Override
    public ResultEntity<GetTableConnectionInfoVO> getTableAndFileTableConnectionInfo(Long directoryId, String tokenId, Integer dataResourceCategory) {
        // Returns connection details for the master table and for the file table separately. A
        // missing directory gives an empty result.
        GetTableConnectionInfoVO result = new GetTableConnectionInfoVO();
        
        ResAndDataDirectoryDTO dir = MetadataManager.selectDirectoryByDirectoryId(directoryId, getDefaultCode(), dataResourceCategory);
        if (dir == null) {
            return ResultEntity.successMessage(result);
        }

        // metadata
        ResAndDataEntityDTO metadataEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataResourceCategory, getDefaultCode(), tokenId);
        // The master table part is filled only when the master entity exists and has a data
        // source. Database name, schema and credentials are added only when that source is found.
        if (metadataEntity != null  && metadataEntity.getDataSourceId() != null) {
            TableConnectionInfoVO tableConnectionInfo = new TableConnectionInfoVO();
            tableConnectionInfo.setTableName(metadataEntity.getEntityTableName());
            DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(metadataEntity.getDataSourceId(), getDefaultCode(), tokenId).getObj();
            if (dataSourceVO != null) {
                tableConnectionInfo.setDbName(dataSourceVO.getDbName());
                tableConnectionInfo.setSchema(dataSourceVO.getDbSchema());
                tableConnectionInfo.setDataSourceInfo(assembleDataSourceInfo(dataSourceVO));
            }
            result.setTableConnectionInfo(tableConnectionInfo);
        }

        // fileTable
        if (dir.getFileTableId() != null) {
            // The file table part needs the directory's fileTableId and a found record. Without a
            // data source it carries only the table name.
            ResAndDataFileTableDTO fileTable = FileInfoManager.getFileTableById(dir.getFileTableId(), getDefaultCode(), dataResourceCategory, tokenId);
            if(fileTable != null) {
                TableConnectionInfoVO fileTableConnectionInfo = new TableConnectionInfoVO();
                fileTableConnectionInfo.setTableName(fileTable.getFileTableName());
                DataSourceVO dataSourceVO = null;
                if (fileTable.getDataSourceId() != null) {
                    dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileTable.getDataSourceId(), getDefaultCode(), tokenId).getObj();
                }
                if (dataSourceVO != null) {
                    fileTableConnectionInfo.setDbName(dataSourceVO.getDbName());
                    fileTableConnectionInfo.setSchema(dataSourceVO.getDbSchema());
                    fileTableConnectionInfo.setDataSourceInfo(assembleDataSourceInfo(dataSourceVO));
                }
                result.setFileTableConnectionInfo(fileTableConnectionInfo);
            }
        }
        
        return ResultEntity.successMessage(result);
    }

    @Override
    public MetadataEntityPO createOrRefreshMetadataEntity(Long directoryId, String tableName, String schemaName, String platCode, MetadataDirectoryPO metadataDirectoryPO, MetadataEntityPO entity, String tokenId) {
        // Table-name overload that both creates and refreshes. When no entity is supplied or
        // found, one is built from the given or loaded directory, with entity name and table name
        // both set to tableName, or to the directory name if tableName is empty, and then
        // inserted.
        if (entity == null) {
            entity = thisDirectoryExistMasterEntity(directoryId, platCode);
        }
        if (entity == null) {
            MetadataDirectoryPO metadataDirectory = metadataDirectoryPO;
            if (metadataDirectory == null) {
                metadataDirectory = ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).selectDirectoryByDirectoryId(directoryId);
            }
            if (metadataDirectory == null) {
                logSystemInfo("根据目录ID获取目录信息失败", getDefaultCode(), tokenId);
                return null;
            }
            // A missing directory is logged and the method returns null.
            String name = StringUtils.isEmpty(tableName) ? metadataDirectory.getDirectoryName() : tableName;
            entity = new MetadataEntityPO();
            // The new entity carries no data source id, so the audit line prints null for it.
            entity.setIsMasterEntity(1);
            entity.setEntityId(WorkerId.getNextId(Long.class));
            entity.setEntityName(name);
            entity.setEntityTableName(name);
            entity.setDataSchemaName(schemaName);
            entity.setDirectoryId(directoryId);
            entity.setUserId(metadataDirectory.getUserId());
            entity.setOrganizationId(metadataDirectory.getOrganizationId());
            entity.setDataCategory(metadataDirectory.getDataCategory());
            ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).insertMetadataEntity(entity);
            logSystemInfo("添加数据资源 数据资源Id:【" + entity.getEntityId() + "】,数据资源名称:【" + entity.getEntityTableName() + "】,数据库实例id:【" + entity.getDataSourceId() + "】", getDefaultCode(), tokenId);
            return entity;
        } else {
            // Refresh only fills gaps. A table name is set when none is stored. A schema is set
            // when the stored one is empty or "dbo" and the new one is neither: stored "DBO" plus
            // "sales" updates, stored "sales" plus "hr" does not.
            Boolean needUpdateEntity = false;
            if (StringUtils.isEmpty(entity.getEntityTableName())) {
                if (!StringUtils.isEmpty(tableName)) {
                    entity.setEntityTableName(tableName);
                    needUpdateEntity = true;
                }
            }
            // The update runs only when one of the two fields changed.
            if (StringUtils.isEmpty(entity.getDataSchemaName()) || DEFAULT_SCHEMA.equalsIgnoreCase(entity.getDataSchemaName())) {
                if (!StringUtils.isEmpty(schemaName) && !DEFAULT_SCHEMA.equalsIgnoreCase(schemaName)) {
                    entity.setDataSchemaName(schemaName);
                    needUpdateEntity = true;
                }
            }
            if (needUpdateEntity) {
                ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).updateMetadataEntity(entity);
            }
            return entity;
        }
    }

    @Override
    public MetadataEntityPO thisDirectoryExistMasterEntity(Long directoryId, String platCode) {
        return ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).selectIsMasterMetadataEntityByDirectoryId(directoryId);
    }

    @Override
    public ResultEntity<MetadataEntityVO> getMasterEntityByDirectoryId(Long directoryId, String platCode) {
        // Returns an empty VO, not null, when the directory has no master entity.
        MetadataEntityPO metadataEntityPO = thisDirectoryExistMasterEntity(directoryId, platCode);
        MetadataEntityVO metadataEntityVO = new MetadataEntityVO();
        if (metadataEntityPO != null) {
            BeanUtils.copyProperties(metadataEntityPO, metadataEntityVO);
        }
        return ResultEntity.successMessage(metadataEntityVO);
    }

    @Override
    public ResultEntity<Map> getDirectoryTreeContainSelected(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO) {
        // Falls back to dataCategory when dataResourceCategory is empty, and builds the tree for
        // the default platform. The DTO is modified.
        Map data = new HashMap<>();
        if (ObjectUtils.isEmpty(getDirectoryTreeDataDTO.getDataResourceCategory())) {
            getDirectoryTreeDataDTO.setDataResourceCategory(getDirectoryTreeDataDTO.getDataCategory());
        }
        ResultEntity result = getDirectoryTreeData(getDefaultCode(), getDirectoryTreeDataDTO);
        if (result.getCode().intValue() != 0) {
            return result;
        }
        data.put("directoryTreeList", result.getObj());
        // The ancestor ids of the selected nodes are returned beside the tree, as strings.
        List<String> selectParentIdList = getSelectParentId(getDirectoryTreeDataDTO.getSelectIdList());
        data.put("selectParentIdList", selectParentIdList);
        return ResultEntity.successMessage(data);
    }

    private List<String> getSelectParentId(List<Long> selectDirectoryIdList) {
        // Null input gives null. For each selected id, the DAO's parent id list is turned into
        // strings.
        if (selectDirectoryIdList == null) {
            return null;
        }
        List<String> finalSelectParentIdList = new ArrayList<>();
        for (Long directoryId : selectDirectoryIdList) {
            List<String> selectParentIdList = (List) ((IMetadataDao) ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class)).selectParentDirectoryIdList(directoryId).stream().map(x -> x + "").collect(Collectors.toList());
            finalSelectParentIdList.addAll(selectParentIdList);
        }
        // Duplicates across selections are dropped in first-seen order.
        finalSelectParentIdList = finalSelectParentIdList.stream().distinct().collect(Collectors.toList());
        return finalSelectParentIdList;
    }

    public void getTreeContainEntityIdResult(List<DirectoryTreeContainEntityIdVO> directoryList, List<DirectoryTreeContainEntityIdVO> directoryDataList) {
        // Same linking as getTreeResult and findChildren, applied to
        // DirectoryTreeContainEntityIdVO, without platform, completeness or layer data.
        for (DirectoryTreeContainEntityIdVO directoryTreeContainEntityIdVO : directoryList) {
            findChildrenContainEntityId(directoryTreeContainEntityIdVO, directoryDataList);
        }
    }

    public DirectoryTreeContainEntityIdVO findChildrenContainEntityId(DirectoryTreeContainEntityIdVO directoryTreeContainEntityIdVO, List<DirectoryTreeContainEntityIdVO> metadataDirectoryList) {
        for (DirectoryTreeContainEntityIdVO directoryTree : metadataDirectoryList) {
            // Each child is found by scanning the whole list, and the parent data must be acyclic
            // for the recursion to end.
            if (directoryTreeContainEntityIdVO.getDirectoryId().equals(directoryTree.getParentDirectoryId())) {
                if (directoryTreeContainEntityIdVO.getChildren() == null) {
                    directoryTreeContainEntityIdVO.setChildren(new ArrayList<>());
                }
                directoryTreeContainEntityIdVO.add(findChildrenContainEntityId(directoryTree, metadataDirectoryList));
            }
        }
        return directoryTreeContainEntityIdVO;
    }

    @Override
    public ResultEntity<Map> getDirectoryTreeContainMasterTable(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO, String platCode) {
        // Builds a tree of only master-table ITEM_INFO directories, plus the ancestors that
        // selectRecursionParentDirectoryByNameAndDirIds returns for them, optionally filtered by
        // name.
        Map data = new HashMap<>();
        List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList = new ArrayList<>();
        List<DirectoryTreeVO> directoryTreeList = new ArrayList<>();
        //根据目录名称查询树列表
        resAndDataDirectoryDTOList = MetadataManager.selectRecursionParentDirectoryByNameAndDirIds(getDirectoryTreeDataDTO.getDirectoryName(), getMasterTableDirectoryIds(getDirectoryTreeDataDTO.getDataResourceCategory(), platCode, getDirectoryTreeDataDTO.getTokenId()), platCode, getDirectoryTreeDataDTO.getDataResourceCategory());
        // Roots are the nodes with no parent in that result.
        List<MetadataDirectoryPO> parentDirectoryPOList = resAndDataDirectoryDTOList.stream().filter(s -> s.getParentDirectoryId() == null).collect(Collectors.toList());
        List<DirectoryTreeVO> parentDirectoryTreeList = assignmentMetadataDirectoryList(parentDirectoryPOList, platCode, getDirectoryTreeDataDTO.getDataResourceCategory());
        directoryTreeList = assignmentResAndDataDirectoryList(resAndDataDirectoryDTOList);
        // Both maps are null, so every node is marked complete and no layer types are set.
        getTreeResult(parentDirectoryTreeList, directoryTreeList, platCode, getDirectoryTreeDataDTO.getDataResourceCategory(), null, null);
        List<String> selectParentIdList = getSelectParentId(getDirectoryTreeDataDTO.getSelectIdList());
        data.put("selectParentIdList", selectParentIdList);
        data.put("directoryTreeList", parentDirectoryTreeList);
        return ResultEntity.successMessage(data);
    }

    private List<Long> getMasterTableDirectoryIds(Integer dataResourceCategory, String platCode, String tokenId) {
        // Maps ITEM_INFO directories to entity ids, then drops every entry whose entity id is
        // among those returned by getChildTableEntityIds.
        List<ResAndDataDirectoryDTO> resAndDataDirectories = MetadataManager.selectDirectoryByType(DCConst.MetadataDirectoryType.ITEM_INFO, platCode, dataResourceCategory);
        List<Long> dirIds = resAndDataDirectories.stream().map(ResAndDataDirectoryDTO::getDirectoryId).collect(Collectors.toList());
        List<Long> childTableEntityIds = iResAndDataEntityRelation.getChildTableEntityIds(dataResourceCategory, platCode);
        Map<Long, Long> dirIdAndEntityIdMap = MetadataManager.getEntityIdsByDirectoryIds(dirIds, dataResourceCategory, platCode, tokenId);
        // Calling removeAll on values() removes whole map entries. Directories A→e1 and B→e2, with
        // e2 a child table, leave [A].
        dirIdAndEntityIdMap.values().removeAll(childTableEntityIds);
        List<Long> masterTableDirIds = new ArrayList<>(dirIdAndEntityIdMap.keySet());
        return masterTableDirIds;
    }

    private List<DirectoryTreeVO> assignmentMetadataDirectoryList(List<MetadataDirectoryPO> metadataDirectoryPOList, String platCode, Integer dataResourceCategory) {
        // Converts root candidates to VOs. RES entries with a parent get a completeness flag
        // computed from a null map, which is always TRUE. The elements passed by
        // getDirectoryTreeContainMasterTable all have a null parent, so they go straight to the
        // copy.
        List<DirectoryTreeVO> directoryList = new ArrayList<>();
        for (MetadataDirectoryPO metadataDirectory : metadataDirectoryPOList) {
            DirectoryTreeVO directoryTreeVO = new DirectoryTreeVO();
            if (metadataDirectory.getParentDirectoryId() != null) {
                if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                    ResAndDataDirectoryDTO parentResAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(metadataDirectory.getParentDirectoryId(), platCode, dataResourceCategory);
                    if (DCConst.MetadataDirectoryType.ITEM_INFO.equals(parentResAndDataDirectoryDTO.getDirectoryType())) {
                        directoryTreeVO.setIsRelationshipComplete(checkRelationshipComplete(metadataDirectory.getParentDirectoryId(), directoryTreeVO.getDirectoryId(), platCode, null));
                    } else {
                        directoryTreeVO.setIsRelationshipComplete(DCConst.TRUE);
                    }
                }
            }
            BeanUtils.copyProperties(metadataDirectory, directoryTreeVO);
            directoryList.add(directoryTreeVO);
        }
        return directoryList;
    }

    private List<DirectoryTreeVO> assignmentResAndDataDirectoryList(List<ResAndDataDirectoryDTO> metadataDirectoryPOList) {
        // Plain conversion with no extra lookups.
        List<DirectoryTreeVO> directoryList = new ArrayList<>();
        for (MetadataDirectoryPO metadataDirectory : metadataDirectoryPOList) {
            DirectoryTreeVO directoryTreeVO = new DirectoryTreeVO();
            BeanUtils.copyProperties(metadataDirectory, directoryTreeVO);
            directoryList.add(directoryTreeVO);
        }
        return directoryList;
    }

    @Override
    public Boolean checkIsValidEntity(MetadataEntityPO metadataEntityPO, String tokenId, Integer isRes) {
        // An entity is valid only if it exists, has a table name and has at least one info item.
        if (metadataEntityPO == null) {
            return false;
        }
        if (StringUtils.isEmpty(metadataEntityPO.getEntityTableName())) {
            return false;
        }
        // Info items are read through the default platform's IInfoItem.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = ((IInfoItem) ServiceUtil.getInfoItemManager(getDefaultCode(), IInfoItem.class)).getEntityInfoItemsByEntityId(metadataEntityPO.getEntityId(), getDefaultCode(), isRes,tokenId);
        if (metadataEntityInfoItemPOList == null || metadataEntityInfoItemPOList.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Escapes LIKE wildcards after trimming. The backslash is escaped first so the escapes added
     * for "_" and "%" are not doubled: "a_b%" becomes "a\_b\%". A null name throws
     * NullPointerException.
     */
    private String handleLikeSql(String param) {
        Objects.requireNonNull(param);
        String result = param.trim().replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%");
        return result;
    }

    @Override
    public ResultEntity<Boolean> dragDirectory(DragDirectoryDTO dragDirectoryDTO) {
        // Moves or reorders a node. A real parent, meaning not null and not one of the MANAGE or
        // VIEW tree constants, must exist, and the dragged node must exist. A DIRECTORY moving to
        // another parent must not clash by name there.
        List<Long> sortIds = dragDirectoryDTO.getSortIds();
        if (dragDirectoryDTO.getParentId() != null && !DCConst.TreeDirectType.MANAGE.equals(dragDirectoryDTO.getParentId()) && !DCConst.TreeDirectType.VIEW.equals(dragDirectoryDTO.getParentId())) {
            ResAndDataDirectoryDTO parentMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(dragDirectoryDTO.getParentId(), dragDirectoryDTO.getPlatCode(), dragDirectoryDTO.getDataResourceCategory());
            if (parentMetadataDirectory == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getCode(), StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getMessage());
            }
        }
        //拖拽目录验证
        ResAndDataDirectoryDTO dragMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(dragDirectoryDTO.getDragId(), dragDirectoryDTO.getPlatCode(), dragDirectoryDTO.getDataResourceCategory());
        if (dragMetadataDirectory == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.TREE_SORT_MODEL_DRAG_NODE_NOT_EXIST.getCode(), StatusCodeEnum.TREE_SORT_MODEL_DRAG_NODE_NOT_EXIST.getMessage());
        }
        ResultEntity<Boolean> checkDragDirectoryIsSame = checkDragDirectoryIsSame(dragDirectoryDTO.getDragId(), dragDirectoryDTO.getParentId(), dragDirectoryDTO.getPlatCode(), dragDirectoryDTO.getDataResourceCategory());
        if (checkDragDirectoryIsSame.getCode().intValue() != 0) {
            return checkDragDirectoryIsSame;
        }
        // Same-level drops, and cross-level drops with sort ids, both reorder by sortIds within
        // the parent's current children.
        if (dragDirectoryDTO.isSameLevel()) {
            List<ResAndDataDirectoryDTO> childMetadataDirectoryList = MetadataManager.selectDirectoryListByDirectoryId(dragDirectoryDTO.getParentId(), dragDirectoryDTO.getDataResourceCategory(), null, null, dragDirectoryDTO.getPlatCode());
            sameLevelSortDirectory(childMetadataDirectoryList, sortIds, dragDirectoryDTO.getDragId(), dragDirectoryDTO.getParentId(), dragDirectoryDTO.getPlatCode(), dragDirectoryDTO.getDataResourceCategory());
        } else if (!dragDirectoryDTO.isSameLevel() && sortIds == null
                || ((!dragDirectoryDTO.isSameLevel() && sortIds != null && sortIds.isEmpty()))) {
            // A cross-level drop with no sort ids appends the node after the new parent's last
            // child.
            differentLevelNotExpandedDirectory(dragDirectoryDTO.getParentId(), dragMetadataDirectory, dragDirectoryDTO.getPlatCode(), dragDirectoryDTO.getDataResourceCategory());
        } else {
            List<ResAndDataDirectoryDTO> childMetadataDirectoryList = MetadataManager.selectDirectoryListByDirectoryId(dragDirectoryDTO.getParentId(), dragDirectoryDTO.getDataResourceCategory(), null, null, dragDirectoryDTO.getPlatCode());
            sameLevelSortDirectory(childMetadataDirectoryList, sortIds, dragDirectoryDTO.getDragId(), dragDirectoryDTO.getParentId(), dragDirectoryDTO.getPlatCode(), dragDirectoryDTO.getDataResourceCategory());
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Only DIRECTORY nodes that change parent are checked, including moves to or from the top
     * level. The name is tested in the target parent through the new-name path of
     * checkExistsDirectory, with the directoryId cleared.
     */
    private ResultEntity<Boolean> checkDragDirectoryIsSame(Long dragId, Long parentId, String platCode, Integer dataResourceCategory) {
        boolean result = true;
        ResAndDataDirectoryDTO dragMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(dragId, platCode, dataResourceCategory);
        if (DCConst.MetadataDirectoryType.DIRECTORY.equals(dragMetadataDirectory.getDirectoryType())) {
            if ((dragMetadataDirectory.getParentDirectoryId() == null && parentId != null)
                    || (dragMetadataDirectory.getParentDirectoryId() != null
                    && !dragMetadataDirectory.getParentDirectoryId().equals(parentId))) {
                MetadataDirectoryDTO metadataDirectoryDTO = new MetadataDirectoryDTO();
                BeanUtils.copyProperties(dragMetadataDirectory, metadataDirectoryDTO);
                metadataDirectoryDTO.setParentDirectoryId(parentId);
                metadataDirectoryDTO.setDirectoryId(null);
                metadataDirectoryDTO.setPlatCode(platCode);
                metadataDirectoryDTO.setDataResourceCategory(dataResourceCategory);
                result = checkExistsDirectory(metadataDirectoryDTO).getObj();
                if (!result) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TARGET_DIRECTORY_EXIST_SAME_NAME_DIRECTORY.getCode(), StatusCodeEnum.DATA_RESOURCE_TARGET_DIRECTORY_EXIST_SAME_NAME_DIRECTORY.getMessage());
                }
            }
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * Rewrites orders 1 to n in sortIds order and sets every listed node's parent to parentId. The
     * caller's sortIds list is modified in place.
     */
    private void sameLevelSortDirectory(List<ResAndDataDirectoryDTO> metadataDirectoryList, List<Long> sortIds, Long dragId, Long parentId, String platCode, Integer dataResourceCategory) {
        List<Long> directoryIdList = new ArrayList<>();
        List<Long> delDirectoryIdList = new ArrayList<>();
        for (ResAndDataDirectoryDTO resAndDataDirectoryDTO : metadataDirectoryList) {
            directoryIdList.add(resAndDataDirectoryDTO.getDirectoryId());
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
        // Ids that are not current children of parentId are removed, except dragId, which may
        // still sit under its old parent. With children {3, 9}, sortIds [7, 3, 5, 9] and drag 7,
        // the id 5 is dropped, giving 7→1, 3→2, 9→3.
        for (Long delId : delDirectoryIdList) {
            if (!delId.equals(dragId)) {
                sortIds.remove(delId);
            }
        }
        // Each node is read afresh by id, so every id left in sortIds must exist.
        for (int i = 0; i < sortIds.size(); i++) {
            ResAndDataDirectoryDTO metadataDirectory = MetadataManager.selectDirectoryByDirectoryId(sortIds.get(i), platCode, dataResourceCategory);
            metadataDirectory.setParentDirectoryId(parentId);
            metadataDirectory.setDirectoryOrder(i + 1);
            MetadataManager.updateMetadataDirectory(metadataDirectory, platCode, dataResourceCategory);
            // A null parent is written with a separate updateParentDirectoryIdNull call after the
            // general update.
            if (parentId == null) {
                MetadataManager.updateParentDirectoryIdNull(metadataDirectory.getDirectoryId(), dataResourceCategory, platCode);
            }
            //异步更新数据资源目录树路径
            if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                RabbitMQUtil.publish("DC.Resource.updateDirectoryPath", new UpdateDirectoryPathDTO(metadataDirectory, platCode));
            }
        }
        // The dragged node is read again after the loop so levels are recomputed from its stored
        // state.
        ResAndDataDirectoryDTO dragMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(dragId, platCode, dataResourceCategory);
        updateChildMetadataDirectoryLevel(parentId, dragMetadataDirectory, platCode, dataResourceCategory);
    }


    /**
     * Appends the node after the new parent's last child: with children at orders 1 to 4 it
     * becomes 5. The parent update, the null-parent write, the RES path message and the level
     * update then follow as in a reorder.
     */
    private void differentLevelNotExpandedDirectory(Long parentId, ResAndDataDirectoryDTO dragMetadataDirectory, String platCode, Integer catagory) {

        int maxOrder = getMaxDirectoryOrderByDirectoryId(parentId, dragMetadataDirectory.getSpecialDatabaseId(), catagory, platCode);
        dragMetadataDirectory.setDirectoryOrder(maxOrder);
        dragMetadataDirectory.setParentDirectoryId(parentId);
        MetadataManager.updateMetadataDirectory(dragMetadataDirectory, platCode, catagory);
        if (parentId == null)
            MetadataManager.updateParentDirectoryIdNull(dragMetadataDirectory.getDirectoryId(), catagory, platCode);
        if (DCConst.DataResourceCategory.RES.equals(catagory)) {
            //修改目录url
            RabbitMQUtil.publish("DC.Resource.updateDirectoryPath", new UpdateDirectoryPathDTO(dragMetadataDirectory, platCode));
        }

        // 递归修改子目录的层级
        updateChildMetadataDirectoryLevel(parentId, dragMetadataDirectory, platCode, catagory);

    }
    /**
     * 递归修改子目录的层级
     *
     * @param parentId
     * @param dragMetadataDirectory
     */
    public void updateChildMetadataDirectoryLevel(Long parentId, ResAndDataDirectoryDTO dragMetadataDirectory, String platCode, Integer category) {

        // The level is 1 under no parent or under the MANAGE or VIEW tree constants, otherwise the
        // parent's level plus one.
        MetadataDirectoryPO parentMetadataDirectory;

        if (parentId == null || DCConst.TreeDirectType.MANAGE.equals(parentId) || DCConst.TreeDirectType.VIEW.equals(parentId)) {
            //父节点设为根节点时
            dragMetadataDirectory.setDirectoryLevel(1);
        } else {
            parentMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(parentId, platCode, category);
            dragMetadataDirectory.setDirectoryLevel(parentMetadataDirectory.getDirectoryLevel() + 1);
        }
        MetadataManager.updateMetadataDirectory(dragMetadataDirectory, platCode, category);
        // The node is saved, its direct children are bulk-set to its level plus one, then each
        // child recurses to set its own children. A node moved under a level-2 parent becomes 3,
        // its children 4 and its grandchildren 5.
        MetadataManager.updateChildMetadataDirectoryLevel(dragMetadataDirectory.getDirectoryId(), dragMetadataDirectory.getDirectoryLevel() + 1, category, platCode);

        // The recursion passes each child's stored parent id, so the child reads the level just
        // written for this node.
        List<ResAndDataDirectoryDTO> childMetadataDirectoryList = MetadataManager.selectDirectoryListByDirectoryId(dragMetadataDirectory.getDirectoryId(), category, null, null,platCode);
        for (ResAndDataDirectoryDTO metadataDirectoryPO : childMetadataDirectoryList) {
            updateChildMetadataDirectoryLevel(metadataDirectoryPO.getParentDirectoryId(), metadataDirectoryPO, platCode, category);
        }

    }



    /**
     * Maps data-source fields into connection info. The stored password is decrypted with the SM2
     * manager and the datacenter key group; if decryption throws, the stored value is used as is.
     */
    private TableConnectionInfoVO.DataSourceInfoVO assembleDataSourceInfo(DataSourceVO dataSourceVO) {
        if (dataSourceVO == null) {
            return null;
        }
        TableConnectionInfoVO.DataSourceInfoVO result = new TableConnectionInfoVO.DataSourceInfoVO();
        result.setDbType(dataSourceVO.getType());
        result.setDataSourceUrl(dataSourceVO.getIpName());
        result.setPort(dataSourceVO.getPort());
        result.setUsername(dataSourceVO.getUser());
        try {
            String decryptedPassword = EncryptManagerFactory.getEncrypt("SM2").decrypt(dataSourceVO.getPassword(), DCConst.GroupKeyType.DATACENTER);
            result.setPassword(decryptedPassword);
        } catch (Exception e) {
            result.setPassword(dataSourceVO.getPassword());
        }
        return result;
    }

    @Override
    public ResultEntity<List<Map<String, Object>>> getQueryByDirectoryIdAndSql(Long directoryId, String platCode,
                                                                               String sql, Boolean isHistory) {
        // Runs the given SQL against the directory's bound database after confirming the table
        // exists. Only the DATA category is looked up, and the entity lookup uses the token "0".
        List<Map<String, Object>> result = new ArrayList<>();

        ResAndDataDirectoryDTO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(directoryId, platCode, DCConst.DataResourceCategory.DATA);
        if (metadataDirectoryPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_DOES_NOT_EXIST.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_DIRECTORY_DOES_NOT_EXIST.getMessage());
        }

        ResAndDataEntityDTO metadataEntityPO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, DCConst.DataResourceCategory.DATA, platCode, "0");
        if (metadataEntityPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_METADATA_ENTITY_DOES_NOT_EXIST.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_METADATA_ENTITY_DOES_NOT_EXIST.getMessage());
        }

        if (metadataEntityPO.getDataSourceId() != null) {
            DataSourceVO dataSourceVO = (DataSourceVO) this.dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(metadataEntityPO.getDataSourceId(), getDefaultCode()).getObj();
            if (dataSourceVO == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_BOUND_DATA_SOURCE_EXPIRED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_BOUND_DATA_SOURCE_EXPIRED.getMessage());
            }
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            if (metadataDirectoryPO != null && metadataDirectoryPO.getDataSourceId() != null) {
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                // The result stays an empty list when the entity has no data source, the directory
                // has none, or no provider can be built.
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO, true);
                if (getDataBaseProviderRet.getCode().equals(0)){
                    DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
                    boolean tableIsExist = false;
                    // sqlserver checks the entity table with the directory type and ignores
                    // isHistory. Other databases check "<table>_history" when isHistory is true,
                    // for example "orders_history"; isHistory must be non-null there because it is
                    // unboxed.
                    if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("sqlserver")) {
                        tableIsExist = dataStructProvider.isExistsTable(metadataEntityPO.getEntityTableName(), metadataDirectoryPO.getDirectoryType());
                    } else {
                        if (isHistory) {
                            tableIsExist = dataStructProvider.isExistsTable(metadataEntityPO.getEntityTableName() + "_history");
                        } else {
                            tableIsExist = dataStructProvider.isExistsTable(metadataEntityPO.getEntityTableName());
                        }
                    }
                    if (!tableIsExist) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TABLE_DOES_NOT_EXIST.getCode(),
                                StatusCodeEnum.DATA_RESOURCE_TABLE_DOES_NOT_EXIST.getMessage());
                    }
                    // The query text is passed to the provider exactly as received.
                    result = dataStructProvider.execQuery(sql);
                }
            }
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * Apply with DATA is delegated to the application service, where the id argument is an entity
     * id. Otherwise the list starts with the directory's file table, if it has one, followed by
     * the directories of child entities related to each directory's master entity.
     */
    @Override
    @SneakyThrows
    public ResultEntity<List<GetFileTableAndChildVO>> getChildByDirectoryId(Long directoryId, String platCode, String tokenId, Integer dataResourceCategory) {
       if ("Apply".equals(platCode) && Objects.equals(DCConst.DataResourceCategory.DATA, dataResourceCategory)) {
            return getApplyChildByDirectoryId(directoryId, tokenId);
        }

        List<GetFileTableAndChildVO> result = new ArrayList<>();

        ResAndDataDirectoryDTO directoryPO = MetadataManager.selectDirectoryByDirectoryId(directoryId, platCode,dataResourceCategory);
        if (directoryPO!=null && directoryPO.getFileTableId() != null){
            FileInfoTablePO fileTablePO= null;
            // RES file tables are read by directory id from the resource DAO and copied into a
            // FileInfoTablePO; other categories are read by file table id. @SneakyThrows lets the
            // reflective newInstance exceptions propagate unchecked.
            if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                //资源
                ResFileInfoTablePO resFileInfoTablePO = ((IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class)).getFileTableByDirId(directoryId);
                fileTablePO = FileInfoTablePO.class.newInstance();
                BeanUtils.copyProperties(resFileInfoTablePO, fileTablePO);
            } else {
                fileTablePO = ((IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(platCode, IFileInfoTableDao.class)).getFileTableById(directoryPO.getFileTableId());
            }
            if (fileTablePO != null) {
                GetFileTableAndChildVO fileTable = new GetFileTableAndChildVO();
                fileTable.setDirectoryId(directoryId);
                fileTable.setDirectoryName(fileTablePO.getFileTableCnName());
                fileTable.setDataSourceId(fileTablePO.getDataSourceId());
                fileTable.setFileTableId(fileTablePO.getFileTableId());
                fileTable.setIsFileTable(true);
                result.add(fileTable);
            }
        }

        if (directoryPO == null) {
            return ResultEntity.successMessage(result);
        }
        // Entities are gathered for the directories that selectAllDirectoryById returns for this
        // id. Directories without a master entity are skipped.
        List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOS = MetadataManager.selectAllDirectoryById(String.valueOf(directoryId), dataResourceCategory, platCode, directoryPO.getSpecialDatabaseId());
        List<MetadataEntityVO> metadataEntityVOS = new ArrayList<>();
        for (ResAndDataDirectoryDTO resAndDataDirectoryDTO : resAndDataDirectoryDTOS) {
            MetadataEntityVO entityVO = getMetadataEntityByDirectoyId(resAndDataDirectoryDTO.getDirectoryId(), tokenId, dataResourceCategory, platCode).getObj();
            if(!ObjectUtils.isEmpty(entityVO)){
                metadataEntityVOS.add(entityVO);
            }
        }

        for (MetadataEntityVO metadataEntityVO : metadataEntityVOS) {
            List<MetaEntityRelationsVO> childRelations = iResAndDataEntityRelation.getChildRelationsByEntityId(metadataEntityVO.getEntityId(), dataResourceCategory, platCode);
            // Duplicates are dropped per parent entity only. The set is new for each entity, so a
            // child related to two parents appears twice.
            Set<Long> handledChildEntity = new HashSet<>();
            for (MetaEntityRelationsVO childRelation : childRelations) {
                Long fkEntityId = childRelation.getFkEntityId();
                if (handledChildEntity.contains(fkEntityId)) {
                    continue;
                }
                handledChildEntity.add(fkEntityId);
                //获取子表所在的目录信息
                ResAndDataEntityDTO childEntity =MetadataManager.selectEntityByEntityId(fkEntityId, dataResourceCategory, platCode, tokenId);
                if (childEntity == null) {
                    continue;
                }
                ResAndDataDirectoryDTO childDirectory = MetadataManager.selectDirectoryByDirectoryId(childEntity.getDirectoryId(), platCode, dataResourceCategory);
                if (childDirectory == null) {
                    continue;
                }
                GetFileTableAndChildVO resultVO = new GetFileTableAndChildVO();
                BeanUtils.copyProperties(childDirectory, resultVO);
                resultVO.setIsFileTable(false);
                result.add(resultVO);
            }

        }

        return ResultEntity.successMessage(result);
    }

    /**
     * Uses the application service only. The entity's file table comes first, then each distinct
     * child entity from its relations, with ids parsed from strings.
     */
    private ResultEntity<List<GetFileTableAndChildVO>> getApplyChildByDirectoryId(Long directoryId, String tokenId) {
        List<GetFileTableAndChildVO> result = new ArrayList<>();
        //获取文件表信息
        GetFileTableInfoVO applyFileTableInfo = (GetFileTableInfoVO) dataApplyClient.getFileTableInfoByEntityId(directoryId, tokenId).getObj();
        if (applyFileTableInfo !=null && applyFileTableInfo.getFileTableInfo() !=null) {
            GetFileTableInfoVO.FileTableInfo fileTableInfo = applyFileTableInfo.getFileTableInfo();
            GetFileTableAndChildVO fileTable = new GetFileTableAndChildVO();
            fileTable.setDirectoryId(directoryId);
            fileTable.setDirectoryName(fileTableInfo.getFileTableCnName());
            if (!StringUtils.isEmpty(fileTableInfo.getDataSourceId())) {
             fileTable.setDataSourceId(Long.valueOf(fileTableInfo.getDataSourceId()));
            }
            fileTable.setFileTableId(Long.valueOf(fileTableInfo.getFileTableId()));
            fileTable.setIsFileTable(true);
            result.add(fileTable);
        }
        //获取主表与子表的关系
        List<MetadataEntityRelationsVO> childRelations = (List<MetadataEntityRelationsVO>) dataApplyClient.getRelationsByPkEntityId(directoryId, tokenId).getObj();
        Set<Long> handledChildEntity = new HashSet<>();
        // A child whose entity info is missing is skipped, and a child without a file table gets a
        // null fileTableId.
        for (MetadataEntityRelationsVO childRelation : childRelations) {
            Long fkEntityId = childRelation.getFkEntityId();
            if (handledChildEntity.contains(fkEntityId)) {
                continue;
            }
            handledChildEntity.add(fkEntityId);
            //获取子表表的信息
            GetApplyEntityInfoVO childEntity = (GetApplyEntityInfoVO) dataApplyClient.getEntityInfoByEntityId(fkEntityId, tokenId).getObj();
            if (childEntity==null || childEntity.getEntityInfo()==null) {
                continue;
            }
            GetFileTableAndChildVO resultVO = new GetFileTableAndChildVO();
            GetApplyEntityInfoVO.EntityInfo entityInfo = childEntity.getEntityInfo();
            resultVO.setDataSourceId(entityInfo.getDataSourceId() == null ? null : Long.valueOf(entityInfo.getDataSourceId()));
            resultVO.setDirectoryId(fkEntityId);
            resultVO.setDirectoryName(entityInfo.getEntityName());
            GetFileTableInfoVO childFileTable = (GetFileTableInfoVO) dataApplyClient.getFileTableInfoByEntityId(fkEntityId, tokenId).getObj();
            resultVO.setFileTableId(childFileTable!=null && childFileTable.getFileTableInfo() != null ? Long.valueOf(childFileTable.getFileTableInfo().getFileTableId()) : null);
            resultVO.setIsFileTable(false);
            result.add(resultVO);
        }

        return  ResultEntity.successMessage(result);
    }

    /**
     * Removes what uses the entity, not the entity itself: interface relations and configs, Excel
     * sheets, links from manual-collection form templates, and, when enabled, the LZDP table.
     * Apply passes an entity id; elsewhere the directory's first entity is used, and with no
     * entity nothing is removed.
     */
    @Override
    public ResultEntity<Boolean> deleteDirectoryUsage(DeleteDirectoryDTO deleteParam, String platCode, String tokenId) {
        // 获取资源实体ID
        Long entityId = null;
        if ("Apply".equals(platCode)) {
            entityId = deleteParam.getDirectoryId();
        } else {
            List<MetadataEntityPO> metadataEntityList =
                    ((IMetadataDao) ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class)).selectMetadataEntityByDirectoryId(deleteParam.getDirectoryId());
            if (null != metadataEntityList && metadataEntityList.size() > 0) {
                entityId = metadataEntityList.get(0).getEntityId();
            }
        }

        if (entityId == null) {
            return ResultEntity.successMessage(true);
        }

        // 删除资源实体关联的接口配置（不删除资源实体）
        dataInterfaceClient.removeInterfaceRelationAndConfigByEntityId(entityId, "Collection", tokenId);

        // 删除资源实体关联的Excel导入配置、解除Excel导入模板关联
        ICollectionToolDao collectionToolDao = (ICollectionToolDao) ServiceUtil.getCollectionToolDao("Collection", ICollectionToolDao.class);
        // The collection tool DAO is always taken for the Collection platform. Form templates are
        // detached by setting their directory to null rather than deleted.
        collectionToolDao.delExcelSheetsByEntityId(entityId);
        List<FormTemplatePO> formTemplates = collectionToolDao.selectFormTemplatesByDirectoryId(deleteParam.getDirectoryId());
        if (!CollectionUtils.isEmpty(formTemplates)) {
            for (FormTemplatePO formTemplate : formTemplates) {
                collectionToolDao.updateFormTemplateDirectoryIdNull(formTemplate.getId());
            }
        }

        if (Boolean.TRUE.equals(deleteParam.getEnableLzdp())) {
            try {
                String lzdpDirId;
                if ("Apply".equals(platCode)) {
                    // 申请平台LZDP关联用{specialDataBaseId}_{directoryId}
                    lzdpDirId = deleteParam.getSpecialDataBaseId() + "_" + deleteParam.getDirectoryId();
                } else {
                    lzdpDirId = deleteParam.getDirectoryId().toString();
                }
                // LZDP failures are logged, and the call still reports success.
                LzdpUtil.deleteTable(lzdpDirId, platCode, tokenId);
            } catch (Exception e) {
                LogHelper.error("【删除资源实体】联动删除LZDP应用失败：" + e.getMessage(), ExceptionUtil.getStackTraceMsg(e));
            }
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 获取目录使用情况
     *
     * @param deleteParam
     * @param platCode
     * @param tokenId
     * @param validateApplyPlatformUsage
     * @return
     */
    private ResultEntity<MetadataDirectoryUsageVO> getUsageInfo(DeleteDirectoryDTO deleteParam, String platCode, String tokenId, boolean validateApplyPlatformUsage, boolean validateForm, Integer dataCategory) {
        // Collects every use of the directory's master entity and marks the result as used when
        // any list is non-empty. On Standard a published entity is an error, and a directory with
        // no master entity is reported as unused.
        if ("Standard".equals(platCode)) {
            // 判断实体是否已经发布
            Boolean isPublished = isPublishedDataEntity(tokenId, platCode, deleteParam.getDirectoryId(), dataCategory);
            if (isPublished) {
                return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_ENTITY_ALREADY_PUBLISHED.getCode()), StatusCodeEnum.DATA_RESOURCE_ENTITY_ALREADY_PUBLISHED.getMessage());
            }
        }
        MetadataDirectoryUsageVO result = new MetadataDirectoryUsageVO();
        result.setDirectoryId(deleteParam.getDirectoryId());
        result.setUsed(false);

        Long entityId = null;
        ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(deleteParam.getDirectoryId(), dataCategory, platCode, tokenId);
        if(resAndDataEntityDTO != null) {
            entityId = resAndDataEntityDTO.getEntityId();
        }
        LogHelper.info("getDirectoryUsedInterfaces->entityId:" + entityId);
        // 获取采集接口使用情况
        if (null == entityId) {
            return ResultEntity.successMessage(result);
        }
        List<DirectoryUsedInterfaceVO> directoryUsedInterfaces = new ArrayList<>();
        ResultEntity<List<InterfaceEntityRelationVO>> relationResult = dataInterfaceClient.getInterfaceEntityRelation(entityId, "Collection", tokenId);
        List<InterfaceEntityRelationVO> relations = relationResult.getObj();
        if (!CollectionUtils.isEmpty(relations)) {
            // Interfaces are keyed by id; when one id appears twice, the later name is kept.
            Map<Long, String> interfaces = relations.stream().collect(Collectors.toMap(InterfaceEntityRelationVO::getInterfaceId, InterfaceEntityRelationVO::getInterfaceName, (k1, k2) -> k2));
            for (Map.Entry<Long, String> entry : interfaces.entrySet()) {
                DirectoryUsedInterfaceVO directoryUsedInterface = new DirectoryUsedInterfaceVO();
                directoryUsedInterface.setInterfaceId(entry.getKey());
                directoryUsedInterface.setInterfaceName(entry.getValue());
                directoryUsedInterface.setEntityId(entityId);
                ResultEntity<DataCollectionDirectoryVO> interfaceDirectoryResult = dataInterfaceClient.getDataCollectionDirectory(entry.getKey(), "Collection", tokenId);
                if (interfaceDirectoryResult.getCode() == 0 && null != interfaceDirectoryResult.getObj()) {
                    DataCollectionDirectoryVO collDirectory = interfaceDirectoryResult.getObj();
                    directoryUsedInterface.setInterfaceDirectoryName(collDirectory.getDirectoryName());
                }
                directoryUsedInterfaces.add(directoryUsedInterface);
            }
        }
        // 获取使用中的应用平台
        List<ApplyPlatformUsageVO> applyUsedInfo = new ArrayList<>();
        // The application platform check runs only outside Apply and when requested. Any exception
        // leaves the list empty.
        if (!"Apply".equals(platCode) && validateApplyPlatformUsage) {
            try {
                ResultEntity<List<ApplyPlatformUsageVO>> applyUsedInfoResult = dataApplyClient.getDirectoryUseInfo(new QueryEntityApplyUsedDTO(deleteParam.getDirectoryId(), null, deleteParam.getEnableLzdp()), tokenId);
                List<ApplyPlatformUsageVO> applyUse = applyUsedInfoResult.getObj();
                if (applyUse != null) {
                    applyUsedInfo = applyUse;
                }
            } catch (Exception e) {
            }
        }
        // Excel templates are always checked, through the default platform's IExcelCollection.
        // Form templates are checked only when validateForm is true.
        List<ExcelTemplateVO> excelTemplates = ServiceUtil.getExcelCollectionImplManager(getDefaultCode(), IExcelCollection.class).getExcelTemplatesByEntityId(entityId, getDefaultCode());
        List<FormTemplatePO> formTemplates = new ArrayList<>();
        if (validateForm) {
            formTemplates = ServiceUtil.getCollectionToolDao("Collection", ICollectionToolDao.class).selectFormTemplatesByDirectoryId(deleteParam.getDirectoryId());
        }


        // LZDP表应用情况
        List<DashBoardUsageVO> lzdpUsedInfo = null;
        // Apply identifies LZDP tables as "<specialDataBaseId>_<directoryId>" and other platforms
        // by the directory id alone, the same rule as deleteDirectoryUsage.
        if(Boolean.TRUE.equals(deleteParam.getEnableLzdp())){
            try {
                String lzdpDirId = "Apply".equals(platCode) ? deleteParam.getSpecialDataBaseId()+"_"+deleteParam.getDirectoryId() : deleteParam.getDirectoryId().toString();
                lzdpUsedInfo = LzdpUtil.getTableUsedInfo(lzdpDirId,platCode,tokenId);
            } catch (Exception e) {
                // 异常时不影响删除，仅记录日志
                LogHelper.error("获取数据表LZDP应用情况失败：" + e.getMessage(), ExceptionUtil.getStackTraceMsg(e));
            }
        }

        // used stays false only when all five sources are empty. Otherwise Excel templates are
        // tagged "excelCollection" and form templates "manualCollection" in one collectionTool
        // list.
        if (CollectionUtils.isEmpty(directoryUsedInterfaces) && CollectionUtils.isEmpty(applyUsedInfo) && CollectionUtils.isEmpty(excelTemplates) && CollectionUtils.isEmpty(formTemplates) && (lzdpUsedInfo == null || lzdpUsedInfo.isEmpty())) {
            return ResultEntity.successMessage(result);
        }

        result.setUsed(true);
        result.setCollectionInterface(directoryUsedInterfaces);
        result.setApplyPlatform(applyUsedInfo);
        if (!CollectionUtils.isEmpty(excelTemplates)) {
            result.getCollectionTool().addAll(excelTemplates.stream().map(item -> new CommonUsageVO(item.getTemplateId(), item.getTemplateName(), "excelCollection")).collect(Collectors.toList()));
        }
        if (!CollectionUtils.isEmpty(formTemplates)) {
            result.getCollectionTool().addAll(formTemplates.stream().map(item -> new CommonUsageVO(item.getId(), item.getName(), "manualCollection")).collect(Collectors.toList()));
        }
        if (lzdpUsedInfo != null) {
            result.setLzdp(lzdpUsedInfo);
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * 记录异常日志至公共组件
     *
     * @param stackInfo       异常堆栈
     * @param loggerInfo      记录信息
     * @param platCode        平台类型        Collection/Standard/Res/Apply/Message
     * @param tokenId
     */
    private void logErrorInfo(String stackInfo, String loggerInfo, String platCode, String tokenId) {
        // Publishes an error-level CommonLogDTO carrying the stack text to "DC.Standard.log". The
        // module code comes from HeaderInterceptor.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(loggerInfo);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 仅记录信息至公共组件
     *
     * @param loggerInfo      记录信息
     * @param platCode        平台类型        Collection/Standard/Res/Apply/Message
     * @param tokenId
     */
    private void logSystemInfo(String loggerInfo, String platCode, String tokenId) {
        // The audit path used by every message in this class: system level, log type 0, and the
        // same queue as logErrorInfo.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(loggerInfo);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 将 List<MetadataEntityInfoItemPO> 数据转换为List<MetadataEntityInfoItemVO>，并填充CodeTableName
     *
     * @param metadataEntityInfoItemVOList  临时变量，转换后的结果存放至此数组中
     * @param metadataEntityInfoItemList    待转换的列表
     * @param tokenId
     */
    private void metadataEntityInfoItemPOListConvertVO(List<MetadataEntityInfoItemVO> metadataEntityInfoItemVOList, List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, String tokenId) {
        // Appends converted items to the caller's list.
        if(!CollectionUtils.isEmpty(metadataEntityInfoItemList)) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemList) {
                MetadataEntityInfoItemVO metadataEntityInfoItemVO = new MetadataEntityInfoItemVO();
                BeanUtils.copyProperties(metadataEntityInfoItemPO, metadataEntityInfoItemVO);

                List<Long> codeTableIds = new ArrayList<>();
                codeTableIds.add(metadataEntityInfoItemPO.getDataRange());
                // Each item makes one remote lookup, using its dataRange as a single code table
                // id. Matching code table names are joined with ",", and codeTableName stays unset
                // when none come back.
                ResultEntity<List<MetadataCommonCodeVO>> commonCodeRes = dataStandardClient.getMetadataCommonCodeByIds(codeTableIds, getDefaultCode(), tokenId);
                List<MetadataCommonCodeVO> commonCodeItemVOS = commonCodeRes.getObj();
                List<String> dataRange = new ArrayList<String>();
                if(commonCodeItemVOS != null && !commonCodeItemVOS.isEmpty()) {
                    for(int j=0;j<commonCodeItemVOS.size();j++) {
                        dataRange.add(commonCodeItemVOS.get(j).getCodeTableName());
                    }
                    metadataEntityInfoItemVO.setCodeTableName(String.join(",", dataRange));
                }
                metadataEntityInfoItemVOList.add(metadataEntityInfoItemVO);
            }
        }
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getMetadataEntityInfoItemListByIds(List<Long> ids, Integer dataCategory, String platCode, String tokenId) {
        // Fetches field definitions with their elements from the data standard service by id,
        // converts them to info items through metadataField, then to VOs with code table names.
        List<MetadataEntityInfoItemVO> metadataEntityInfoItemVOList = new ArrayList<>();

        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = dataStandardClient.getFieldWithElementByIds(ids, dataCategory, platCode, tokenId).getObj();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS);
        if(metadataFieldWithElementVOS!= null && !metadataFieldWithElementVOS.isEmpty()){
            for(MetadataFieldWithElementVO metadataFieldWithElementVO : metadataFieldWithElementVOS){
                if(metadataFieldWithElementVO.getMetadata() != null && !metadataFieldWithElementVO.getMetadata().isEmpty()){
                    String lzdcSysId = metadataFieldWithElementVO.getMetadata().stream().filter(f -> f.getElementName().equals("lzdc_sys_id")).findFirst().map(m -> m.getElementValue()).orElse(null);
                }
            }
        }

        metadataEntityInfoItemPOListConvertVO(metadataEntityInfoItemVOList, metadataEntityInfoItemList, tokenId);

        return ResultEntity.successMessage(metadataEntityInfoItemVOList);
    }

    /**
     * 根据实体ID，获取数据项列表
     *
     * @param entityId      实体ID
     * @param tokenId
     * @param isRes
     * @return
     */
    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getEntityInfoItemsByEntityId(Long entityId, String tokenId, Integer isRes) {
        // Reads info items through the default platform's IInfoItem and converts them the same way
        // as the id-based variant.
        List<MetadataEntityInfoItemVO> metadataEntityInfoItemVOList = new ArrayList<>();

        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = ServiceUtil.getInfoItemManager(getDefaultCode(), IInfoItem.class).getEntityInfoItemsByEntityId(entityId, getDefaultCode(), isRes, tokenId);

        metadataEntityInfoItemPOListConvertVO(metadataEntityInfoItemVOList, metadataEntityInfoItemList, tokenId);

        return ResultEntity.successMessage(metadataEntityInfoItemVOList);
    }

    @Override
    public ResultEntity<Boolean> checkDataSourceIdApplyDirectory(Long dataSourceId, Integer directoryType) {
        // Returns true when the data source has at least one directory counted with the given type.
        return ResultEntity.successMessage(ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectTotalDirectoryByDataSourceId(dataSourceId, directoryType) > 0);
    }

    @Override
    public ResultEntity<Boolean> getEnableHistory(String platCode, String tableType) {
        // Delegates to HistoryTableManager for the given platform and table type.
        return ResultEntity.successMessage(historyTableManager.getEnableHistory(platCode, tableType));
    }

    @Override
    public ResultEntity<ResFileInfoTableVO> getFileTableIdByDirectoryIdForRes(Long directoryId, String tokenId) {
        // Returns an empty VO, not null, when the directory has no resource file table. The DAO
        // uses getDefaultCode().
        ResFileInfoTablePO fileInfoTablePO = ServiceUtil.getResFileInfoTableDao(getDefaultCode(),IResourceFileInfoTableDao.class).selectFileInfoTableByDirectotyId(directoryId);
        ResFileInfoTableVO resFileInfoTableVO = null;
        try{
          resFileInfoTableVO = ResFileInfoTableVO.class.newInstance();
        }catch (Exception e){
            resFileInfoTableVO=null;
        }
        if(!ObjectUtils.isEmpty(fileInfoTablePO)){
            BeanUtils.copyProperties(fileInfoTablePO,resFileInfoTableVO);
        }
        return ResultEntity.successMessage(resFileInfoTableVO);
    }

    @Override
    public ResultEntity<List<DirectoryTreeVO>> getDirectoryTreeByPubState(GetDirectoryTreeByPubStateDTO getDirectoryTreeByPubStateDTO) {
        return null;
    }

    @Override
    public ResultEntity<List<DirectoryTreeBaseVO>> getDirectoryTreeByEntityIds(GetDirectoryTreeByEntityIdsDTO getDirectoryTreeByEntityIdsDTO) {
        return null;
    }

    @Override
    public ResultEntity<List<MetadataEntityBasicInfoVO>> getEntityBasicInfoListByPlatAndDataSourceId(GetEntityByDataSourceIdDTO param, Integer dataCategory, String tokenId) {
        // Forwards the request to the data standard service unchanged.
        return dataStandardClient.getEntityBasicInfoListByPlatAndDataSourceId(param, dataCategory, tokenId);
    }

    @Override
    public ResAndDataEntityVO getResAndDataEntityByResEntityId(Long entityId, String platCode, String tokenId) {
        // Reads in the RES category only, and returns null when the entity is unknown.
        ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectEntityByEntityId(entityId, DCConst.DataResourceCategory.RES, platCode, tokenId);
        if(resAndDataEntityDTO == null) {
            return null;
        }
        ResAndDataEntityVO result = new ResAndDataEntityVO();
        BeanUtils.copyProperties(resAndDataEntityDTO, result);
        return result;
    }
}
