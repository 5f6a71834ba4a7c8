package com.prirera.data.resource.service.metadata.impl;
import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.LogDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteDirectoryDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.dcinterface.DataCollectionDirectoryVO;
import com.prirera.data.center.entity.vo.dcinterface.InterfaceEntityRelationVO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryUsedInterfaceVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.file.AddFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.metadata.SelectMetadataEntityVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.resources.impl.ResFileInfoTableManager;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * With RefreshScope, Spring Cloud rebuilds subclasses of this bean when configuration is
 * refreshed.
 */
@RefreshScope
public abstract class DataResourceManager implements IDataResource, IManage {

    /**
     * The same suffix is appended to the table name, the code and the display name of the file
     * table.
     */
    private static String FILE_SUFFIX = "_file";

    @Autowired
    DataInterfaceClient dataInterfaceClient;
    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    IDataSyncDao iDataSyncDao;

    @Autowired
    AuthorizeImpl authorize;

    /**
     * 获取元实体信息
     *
     * @param directoryId
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<SelectMetadataEntityVO> getMetadataEntityByDirectoryId(Long directoryId, String tokenId, Integer categoryType, String platCode, Integer versionType) {
        SelectMetadataEntityVO matadataEntityVO = new SelectMetadataEntityVO();
        boolean tableIsSync = false;
        //先创建或者刷信息，然后查询展示
        UserInfoDTO userInfoDTO = authorize.getUserInfoByTokenId(tokenId);
        // This runs before any read, so a directory with no master entity gets one created here.
        // Everything below can then rely on an entity existing. It needs a valid token, because
        // userInfoDTO is dereferenced without a check.
        ResAndDataEntityDTO resAndDataEntityDTO = createOrRefreshMetadataEntity(directoryId, tokenId, userInfoDTO.getUserId(), userInfoDTO.getOrganizationId(), categoryType, platCode, versionType);
        MetadataDirectoryPO metadataDirectory = MetadataManager.selectDirectoryByDirectoryId(directoryId, platCode, categoryType);
        if (resAndDataEntityDTO.getDataSourceId() != null) {
            DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(resAndDataEntityDTO.getDataSourceId(), platCode, WorkerId.getNextId()).getObj();
            if (dataSourceVO == null) {
                // A data source id that no longer resolves to a data source ends the call with an
                // error instead of a partial result.
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_BOUND_DATA_SOURCE_EXPIRED.getCode(), StatusCodeEnum.DATA_RESOURCE_BOUND_DATA_SOURCE_EXPIRED.getMessage());
            }
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            // The DTO is filled only when the directory itself has a data source. Otherwise table
            // existence is never checked and tableIsSync stays false.
            if (metadataDirectory != null && metadataDirectory.getDataSourceId() != null) {
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                //复制表使用同步任务的目标库和模式
                if (Objects.equals(metadataDirectory.getDirectoryType(), DCConst.MetadataDirectoryType.COPY_TABLE)) {
                    DataSyncTaskTablesPO dataSyncTaskTablesPO = iDataSyncDao.selectOneByTargetTableDirectoryId(directoryId);
                    if (!ObjectUtils.isEmpty(dataSyncTaskTablesPO)) {
                        dataSourceDTO.setDbName(dataSyncTaskTablesPO.getTargetDatabaseName());
                        dataSourceDTO.setDbSchema(resAndDataEntityDTO.getDataSchemaName());
                    }
                }
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                // Code 0 means a provider was obtained. On any other code, tableIsSync stays false
                // and the method still succeeds.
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
        // Spring's BeanUtils copies every property the two types share, nulls included, so any
        // shared field set in the data-source block above is overwritten here. Fields that must
        // win are set after this copy.
        BeanUtils.copyProperties(resAndDataEntityDTO, matadataEntityVO);
        matadataEntityVO.setTableIsSync(tableIsSync);
        matadataEntityVO.setEntityId(resAndDataEntityDTO.getEntityId());
        matadataEntityVO.setIsPublic(DCConst.FALSE);
        
        //标准平台查询发布表
        if( "Standard".equals(platCode) && DCConst.VersionType.EDITABLE_VERSION.equals(versionType)  )
        {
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
        // directoryType must not be null. Only spatial tables get extra fields, and other types
        // leave the VO as it is.
        if (directoryType.equals(DCConst.MetadataDirectoryType.SPATIAL_TABLE)) {
            metadataEntityVO.setLayerName(resAndDataEntityDTO.getEntityTableName());
            String expand7 = resAndDataEntityDTO.getExpand7();
            JSONObject jsonObject = JSONObject.parseObject(expand7);
            // The layer type from expand1 is a fallback. When expand7 parses to a non-empty
            // object, the layerType in that object replaces it.
            metadataEntityVO.setLayerType(resAndDataEntityDTO.getExpand1());
            // A null or empty parse result skips the JSON fields. Keys that are absent from the
            // object set those fields to null.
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
        // The directory is looked up with the default platform code, not a caller-supplied one.
        // The directory must exist, because its type is read without a null check.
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
        SelectMetadataEntityVO metadataEntityVO = new SelectMetadataEntityVO();
        MetadataDirectoryPO metadataDirectory = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectDirectoryByDirectoryId(directoryId);
        MetadataEntityPO metadataEntity = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectIsMasterMetadataEntityByDirectoryId(directoryId);
        if (metadataEntity.getDataSourceId() != null) {
            DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(metadataDirectory.getDataSourceId(),getDefaultCode()).getObj();
            if (dataSourceVO == null) {
                // A data source that cannot be found returns an empty VO rather than an error, as
                // this variant does not report failures.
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
        // Table sync is always reported as true here, without checking the database.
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
        List<MetadataEntityVO> matadataEntityListVO = new ArrayList();
        List<MetadataEntityPO> metadataEntityList = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectMetadataEntityByDirectoryId(directoryId);

        // An empty entity list gives an empty successful result.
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
        List<DirectoryUsedInterfaceVO> directoryUsedInterfaces = new ArrayList<DirectoryUsedInterfaceVO>();
        Long entityId = null;
        // On the Apply platform, the id passed in is already an entity id, so no directory lookup
        // is done.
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
        // A directory with no entity has no usages, so an empty success is returned rather than an
        // error.
        if (null == entityId) {
            return ResultEntity.successMessage(directoryUsedInterfaces);
        }
        // The map serves as a set. Each interface appears once, carrying the entity id of its
        // first relation.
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
                // This makes one remote call per distinct interface. If the call fails or returns
                // nothing, the entry is still added, just without a directory name.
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
        // This is the same lookup as getDirectoryUsedInfo, except both flags are false.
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
        // The log entry is written only when a new entity is created.
        LogDTO logDTO = new LogDTO();
        ResAndDataEntityDTO resAndDataEntityDTO = null;
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = null;
        resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataCategory, platCode, tokenId, versionType);

        resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(directoryId, platCode, dataCategory);

        // An existing master entity is returned unchanged, with nothing refreshed. Only a missing
        // one is built from the directory, saved, given a file table and logged.
        if (resAndDataEntityDTO == null) {
            resAndDataEntityDTO = new ResAndDataEntityDTO();
            // When no entity exists, the directory lookup must find the directory. Its name, code,
            // description, category and data source seed the new entity.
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

            MetadataManager.saveCommonMetadataEntity(resAndDataEntityDTO, platCode, dataCategory, tokenId);

            // Only the RES category gets a file table. If that insert fails, the failure is only
            // logged and the entity stays created. The directory's fileTableId is updated only
            // when the insert succeeds.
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
            // The saved entity is read back so the caller and the log message see the stored row
            // with its entity id. This lookup passes no versionType, unlike the one above.
            resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataCategory, platCode, tokenId);

            //记录日志
            if(DCConst.DataResourceCategory.RES.equals(dataCategory))
            {
                // The data source id is added to the log message only when the new entity has one.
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
        // The file table reuses the entity's table name, code and name, each with FILE_SUFFIX
        // appended. For example, a table name T_ROAD becomes T_ROAD_file.
        ResultEntity<Long> insertFileInfoTableResult = ((ResFileInfoTableManager)ServiceUtil.getResFileInfoTableManager(platCode,
                ResFileInfoTableManager.class)).insertFileInfoTable(new AddFileInfoTableDTO(resAndDataEntityDTO.getEntityTableName() + FILE_SUFFIX,
                dataCategory, resAndDataEntityDTO.getEntityCode() + FILE_SUFFIX, resAndDataEntityDTO.getEntityName() + FILE_SUFFIX, resAndDataEntityDTO.getDirectoryId(), resAndDataEntityDTO.getDataSourceId()), tokenId);
        return insertFileInfoTableResult;
    }


}
