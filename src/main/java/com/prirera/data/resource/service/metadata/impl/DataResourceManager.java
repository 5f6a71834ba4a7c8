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

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@RefreshScope
public abstract class DataResourceManager implements IDataResource, IManage {


    private static Long MANAGE_TABLE_PARENT = 210000000000000000L;
    private static Long MANAGE_VIEW_PARENT = 220000000000000000L;


    @Autowired
    HistoryTableManager historyTableManager;

    @Autowired
    DataInterfaceClient dataInterfaceClient;


    @Autowired
    DataStandardClient dataStandardClient;


    @Autowired
    DataApplyClient dataApplyClient;


    @Autowired
    IDataSyncDao iDataSyncDao;


    @Autowired
    IMetadataField metadataField;

    @Autowired
    BaseDaoImpl baseDao;

    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;

    @Autowired
    AuthorizeImpl authorize;
    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;


    @Autowired
    IResAndDataDirEntity resAndDataDirEntity;

    @Autowired
    IResSpecialDatabase resourceClass;

    private static final String LOG_TIP_MODIFY = "】修改为【";


    @Autowired
    private IResAndDataInfoItemManager resAndDataInfoItemManager;


    private static String DEFAULT_SCHEMA = "dbo";


    private static String FILE_SUFFIX = "_file";

    @Override
    public ResultEntity<DirectoryTreeVO> saveMetadataDirectory(MetadataDirectoryDTO metadataDirectoryDTO, String tokenId, String platCode) {
        LogDTO logDTO = new LogDTO();
        logDTO.setPlatCode(platCode);
        // The log token comes from the DTO, while the later calls use the tokenId argument.
        logDTO.setTokenId(metadataDirectoryDTO.getTokenId());
        boolean result = true;
        metadataDirectoryDTO.setPlatCode(platCode);
        result = (Boolean) checkExistsDirectory(metadataDirectoryDTO).getObj();
        // A false result means the name is taken. Only DIRECTORY, ITEM_INFO and COPY_TABLE are
        // rejected for it; other directory types carry on to the code check.
        if (result == false) {
            if (DCConst.MetadataDirectoryType.DIRECTORY.equals(metadataDirectoryDTO.getDirectoryType())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_NAME_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_DIRECTORY_NAME_EXIST.getMessage());
            } else if (DCConst.MetadataDirectoryType.ITEM_INFO.equals(metadataDirectoryDTO.getDirectoryType()) || DCConst.MetadataDirectoryType.COPY_TABLE.equals(metadataDirectoryDTO.getDirectoryType())) {
                // The "Standard" platform reports the clash as an entity name, and every other
                // platform reports it as a table name.
                if (!"Standard".equals(platCode)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TABLE_NAME_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_TABLE_NAME_EXISTS.getMessage());
                } else {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ENTITY_NAME_ALREADY_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_ENTITY_NAME_ALREADY_EXISTS.getMessage());
                }
            }
        }
        // A duplicate code rejects only DIRECTORY and ITEM_INFO, so a COPY_TABLE whose name is
        // free is saved even when its code is already used.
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

        ResAndDataDirectoryDTO parentResAndDataDirectory = MetadataManager.selectDirectoryByDirectoryId(resAndDataDirectoryDTO.getParentDirectoryId(), metadataDirectoryDTO.getPlatCode(), metadataDirectoryDTO.getDataResourceCategory());
        if (parentResAndDataDirectory == null) {
            // A directory with no parent found is stored at the top level, with DCConst.TRUE as
            // its level.
            resAndDataDirectoryDTO.setDirectoryLevel(DCConst.TRUE);
        } else {
            // The level is one below the parent, so a parent at level 2 gives a new child level 3.
            resAndDataDirectoryDTO.setDirectoryLevel(parentResAndDataDirectory.getDirectoryLevel() + 1);
        }


        //  更新修改时间
        resAndDataDirectoryDTO.setUpdateTime(new Date());
        return ResultEntity.successMessage(getDirectoryTreeVO(resAndDataDirectoryDTO, metadataDirectoryDTO, tokenId, platCode, logDTO));
    }

    /**
     * This saves the directory, refreshes its file table and master entity, writes the log and
     * publishes messages, then returns the stored directory as a tree node.
     */
    private DirectoryTreeVO getDirectoryTreeVO(ResAndDataDirectoryDTO resAndDataDirectoryDTO, MetadataDirectoryDTO metadataDirectoryDTO, String tokenId, String platCode, LogDTO logDTO) {
        // A non-null directory id means update; a null id means insert under a newly generated id.
        if (resAndDataDirectoryDTO.getDirectoryId() != null) {
            // On update the id must refer to an existing directory, because the old record is
            // dereferenced without a null check.
            ResAndDataDirectoryDTO oldResAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(resAndDataDirectoryDTO.getDirectoryId(), platCode, metadataDirectoryDTO.getDataResourceCategory());
            if (Objects.equals(DCConst.MetadataDirectoryType.DIRECTORY, resAndDataDirectoryDTO.getDirectoryType())) {
                // A log message is set only when a stored name exists and differs from the new
                // one. Otherwise the message stays empty and the system log is skipped.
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


            // A missing description is stored as an empty string, not null.
            if (resAndDataDirectoryDTO.getDescription() == null) {
                resAndDataDirectoryDTO.setDescription("");
            }

            // 修改时，不更新用户id
            resAndDataDirectoryDTO.setUserId(null);
            MetadataManager.updateMetadataDirectory(resAndDataDirectoryDTO, platCode, metadataDirectoryDTO.getDataResourceCategory());

            if (DCConst.MetadataDirectoryType.ITEM_INFO.equals(resAndDataDirectoryDTO.getDirectoryType())) {

                ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(resAndDataDirectoryDTO.getDirectoryId(), metadataDirectoryDTO.getDataResourceCategory(), platCode, tokenId);
                // The item-info directory must already have a master entity here, because the
                // result is dereferenced without a check.
                DeleteMetadataEntityMsg msg2 = new DeleteMetadataEntityMsg(resAndDataEntityDTO.getEntityId(), resAndDataDirectoryDTO.getDirectoryId(),
                        resAndDataEntityDTO.getEntityName(), getDefaultCode(), tokenId, false, metadataDirectoryDTO.getDataResourceCategory());
                // This message carries the entity name as stored before the sync further down,
                // which copies the new directory name onto the master entity.
                RabbitMQUtil.publish("DC.Resource.updateMetadataEntity", msg2);
            }
        } else {
            resAndDataDirectoryDTO.setDirectoryId(WorkerId.getNextId(Long.class));
            resAndDataDirectoryDTO.setIsDelete(DCConst.FALSE);
            resAndDataDirectoryDTO.setCreateTime(new Date());
            MetadataManager.insertMetadataDirectory(resAndDataDirectoryDTO, platCode, metadataDirectoryDTO.getDataResourceCategory());

            if (Objects.equals(DCConst.MetadataDirectoryType.DIRECTORY, resAndDataDirectoryDTO.getDirectoryType())) {
                logDTO.setMsg("新增目录 目录Id:【" + resAndDataDirectoryDTO.getDirectoryId() + "】,目录名称:【" + resAndDataDirectoryDTO.getDirectoryName() + "】");
            } else if (Objects.equals(DCConst.MetadataDirectoryType.VIEW, resAndDataDirectoryDTO.getDirectoryType())) {
                logDTO.setMsg("新增视图 视图Id:【" + resAndDataDirectoryDTO.getDirectoryId() + "】,视图名称:【" + resAndDataDirectoryDTO.getDirectoryName() + "】");
            } else {
                // Any type other than a directory or a view gets its metadata entity created on
                // insert and sets no log message, so nothing is logged for it.
                createOrRefreshMetadataEntity(resAndDataDirectoryDTO.getDirectoryId(), metadataDirectoryDTO.getTokenId(), metadataDirectoryDTO.getUserId(), metadataDirectoryDTO.getOrganizationId(), metadataDirectoryDTO.getDataResourceCategory(), platCode, null);
            }
        }
        //更新文件表的信息
        updateFileTable(resAndDataDirectoryDTO, platCode, tokenId);

        //返回
        DirectoryTreeVO directoryTreeVO = new DirectoryTreeVO();
        // The directory is reloaded so the returned tree node and the path message reflect what
        // was stored, including fields set during insert.
        resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(resAndDataDirectoryDTO.getDirectoryId(), platCode, metadataDirectoryDTO.getDataResourceCategory());
        BeanUtils.copyProperties(resAndDataDirectoryDTO, directoryTreeVO);
        //判断该目录有无绑定表，有的话，同步表名，表code，描述
        ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(resAndDataDirectoryDTO.getDirectoryId(), metadataDirectoryDTO.getDataResourceCategory(), platCode, tokenId);
        // The master entity, if one exists, takes its name, code and description from the
        // directory so the two stay in line.
        if (resAndDataEntityDTO != null) {
            resAndDataEntityDTO.setEntityName(resAndDataDirectoryDTO.getDirectoryName());
            resAndDataEntityDTO.setEntityCode(resAndDataDirectoryDTO.getDirectoryCode());
            resAndDataEntityDTO.setDescription(resAndDataDirectoryDTO.getDescription());
            MetadataManager.saveCommonMetadataEntity(resAndDataEntityDTO, platCode, metadataDirectoryDTO.getDataResourceCategory(), tokenId);
        }
        // System logging happens only when one of the branches above set a message.
        if (logDTO != null && !StringUtils.isEmpty(logDTO.getMsg())) {
            logSystemInfo(logDTO.getMsg(), platCode, tokenId);
        }

        // 数据资源目录：发布目录路径更新消息
        if (DCConst.DataResourceCategory.RES.equals(metadataDirectoryDTO.getDataResourceCategory())) {
            // The path update message goes out only for the RES category, and only after the
            // directory and its entity are saved.
            RabbitMQUtil.publish("DC.Resource.updateDirectoryPath", new UpdateDirectoryPathDTO(resAndDataDirectoryDTO, platCode));
        }
        return directoryTreeVO;
    }


    /**
     * This keeps the directory's file table named after it. For example, directory code "orders"
     * gives file table code "orders_file". It does nothing when the directory has no file table.
     */
    private void updateFileTable(ResAndDataDirectoryDTO resAndDataDirectoryDTO, String platCode, String tokneId) {
        ResFileInfoTablePO updateFileInfoTablePO = ServiceUtil.getResFileInfoTableDao(platCode, IResourceFileInfoTableDao.class).selectFileInfoTableByDirectotyId(resAndDataDirectoryDTO.getDirectoryId());
        if (ObjectUtils.isEmpty(updateFileInfoTablePO) || ObjectUtils.isEmpty(resAndDataDirectoryDTO)) {
            return;
        }
        UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(tokneId);
        // The record user and org are changed only when the token resolves to a user; otherwise
        // they keep their stored values.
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
        // Copy and spatial tables are matched before the category, so in the RES category they
        // still get their own wording.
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

}
