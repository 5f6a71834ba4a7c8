package com.prirera.data.resource.service.metadata.impl;

import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.log.LogDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO;
import com.prirera.data.center.entity.vo.specialdatabase.ResSpecialDatabasePurenessVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.ImportFieldLocalParamDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportInfoItemParamDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.TableInfoDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.specialdatabase.IResSpecialDatabase;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Under RefreshScope, the bean is rebuilt when the configuration is refreshed.
 */
@RefreshScope
public abstract class DataResourceManager implements IDataResource, IManage {

    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    IResSpecialDatabase resourceClass;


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
        for (DBColumnDTO dbColumn : entityDbTableStructs) {
            fieldInfo.add(dbColumn.getColumnName());
        }

        ImportInfoItemParamDTO importInfoItemParamDTO = new ImportInfoItemParamDTO();
        // Same-named properties are copied from the request first. The setters below then override
        // them.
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
        // This replaces the plat code set above, so the returned DTO carries the request's plat
        // code.
        importInfoItemParamDTO.setPlatCode(importMetadataEntityDTO.getPlatCode());

        // Every source column starts with the value 0. Duplicate column names collapse into one
        // key.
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
        // The increment happens before use, so the first table (i = 0) gets order
        // maxDirectoryOrder + 1. For example, maxDirectoryOrder 5 and i 2 give order 8. Note that
        // the signature takes maxDirectoryOrder before i, while the javadoc lists them the other
        // way round.
        ++i;
        MetadataDirectoryPO tempDirectory = new MetadataDirectoryPO();
        // The directory id and the directory code come from two separate WorkerId calls, so they
        // are generated independently.
        tempDirectory.setDirectoryId((Long) WorkerId.getNextId(Long.class));
        tempDirectory.setParentDirectoryId(importMetadataEntityDTO.getParentDirectoryId());
        // The new directory sits one level below the parent.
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
        DataSourceVO dataSource = null;
        ResAndDataDirectoryDTO parentDirectory = null;

            parentDirectory = MetadataManager.selectDirectoryByDirectoryId(importMetadataEntityDTO.getParentDirectoryId(),platCode,importMetadataEntityDTO.getDataResourceCategory());
            if (parentDirectory == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_PARENT_DIRECTORY_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_PARENT_DIRECTORY_FAILED.getMessage());
            }
            // parentDirectoryPO is an output parameter. It is filled as soon as the parent is
            // found, even if a later check in this method returns an error.
            BeanUtils.copyProperties(parentDirectory, parentDirectoryPO);
            // A parent of type ITEM_INFO cannot receive imported tables.
            if (parentDirectoryPO.getDirectoryType().equals(DCConst.MetadataDirectoryType.ITEM_INFO)) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_RESOURCE_DIRECTORY_NO_IMPORT_INFO_DIRECTORY.getCode(), StatusCodeEnum.DATA_RESOURCE_RESOURCE_DIRECTORY_NO_IMPORT_INFO_DIRECTORY.getMessage());
            }
            // A data source id on the request takes precedence. Otherwise the parent directory's
            // data source is used.
            if(importMetadataEntityDTO.getDataSourceId()!=null){
                dataSource = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(importMetadataEntityDTO.getDataSourceId(),platCode).getObj();
                // The data source is recorded in the shared map before the null check. A failed
                // lookup therefore leaves a null value under that id.
                importInfoItemLocalParamDTO.getDataSourceMap().put(importMetadataEntityDTO.getDataSourceId(), dataSource);
            }else{
                dataSource = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(parentDirectory.getDataSourceId(),platCode).getObj();
                importInfoItemLocalParamDTO.getDataSourceMap().put(parentDirectory.getDataSourceId(), dataSource);
            }
            if (dataSource == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_DB_INSTANCE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_DB_INSTANCE_FAILED.getMessage());
            }
            // dataSourceVO is filled only on the success path. Callers must check the result
            // before reading it.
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
        LogDTO logDTO = new LogDTO();
        // The view check comes first. A view is logged as a view even when the default code is
        // "Manage".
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
            // An empty list is rejected before any table is inspected.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_COLLECTION_IS_EMPTY.getCode(), StatusCodeEnum.DATA_RESOURCE_IMPORT_COLLECTION_IS_EMPTY.getMessage());
        } else {
            for (TableInfoDTO tableInfoDTO : tableInfoArr) {
                // The first table name containing a single quote or a backtick stops the whole
                // check. Tables after it are not examined.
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
                // copyProperties runs after the special database fields are set. Any same-named
                // property on the directory, including specialDatabaseId, replaces the value set
                // above.
                BeanUtils.copyProperties(metadataDirectory, metadataDirectoryVO);
                return ResultEntity.successMessage(metadataDirectoryVO);
            }
        // A directory that is not found is not an error. The caller gets success with a null
        // object.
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
        MetadataDirectoryVO metadataDirectoryVO = new MetadataDirectoryVO();
            MetadataDirectoryPO metadataDirectory = MetadataManager.selectDirectoryByDirectoryId(directoryId,platCode,isRes);
            if (metadataDirectory != null) {
                MetadataDirectoryPO parentDirectory = MetadataManager.selectDirectoryByDirectoryId(metadataDirectory.getParentDirectoryId(), platCode, isRes);
                if (parentDirectory != null) {
                    // Here the copy runs first, so the special database values set below are kept.
                    BeanUtils.copyProperties(parentDirectory, metadataDirectoryVO);
                    if (parentDirectory.getSpecialDatabaseId() != null && DCConst.DataResourceCategory.RES.equals(isRes)) {
                        ResSpecialDatabasePurenessVO resSpecialDatabaseVO = (ResSpecialDatabasePurenessVO) (resourceClass.getSpecialDatabaseById(parentDirectory.getSpecialDatabaseId().toString(), null).getObj());
                        if (resSpecialDatabaseVO != null) {
                            metadataDirectoryVO.setSpecialDatabaseId(resSpecialDatabaseVO.getSpecialDatabaseId());
                            metadataDirectoryVO.setSpecialDatabaseName(resSpecialDatabaseVO.getSpecialDatabaseName());
                        }
                    }
                }
                // If the directory exists but its parent does not, the result is success with an
                // empty VO. A missing directory gives success with null.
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
        // Only the ASCII space character counts. Tabs and other whitespace are not detected.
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
        // The String cast selects the three-argument overload with a null directoryId, so the
        // query runs by the DTO's fields.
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
        if (!CollectionUtils.isEmpty(targetDirectoryIdList)) {
            // This mutates the caller's DTO. A non-empty target list restricts the query to those
            // ids and switches the directory type to 4 as written.
            getDirectoryTreeDataDTO.setSelectIdList(targetDirectoryIdList);
            getDirectoryTreeDataDTO.setDirectoryType(4);
        } else {
            getDirectoryTreeDataDTO.setDirectoryType(DCConst.MetadataDirectoryType.DIRECTORY);
        }


        // The flat, one-level listing is used only when lazy loading is unset and no name filter
        // is given. Every other request falls through to the full tree build below.
        if (getDirectoryTreeDataDTO.getIsLazyLoading() == null && StringUtils.isEmpty(getDirectoryTreeDataDTO.getDirectoryName())) {
            List<DirectoryTreeVO> voList = new ArrayList<>();
            List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList = MetadataManager.selectDirectoryListByDirectoryId(getDirectoryTreeDataDTO.getDirectoryId(), getDirectoryTreeDataDTO.getDataCategory(), getDirectoryTreeDataDTO.getDirectoryType(), getDirectoryTreeDataDTO.getSelectIdList(), platCode);
            Map<Long, Map> spaceTableEntity = null;
            // Layer types are looked up only when the caller asks for them and there is at least
            // one row.
            if (!CollectionUtils.isEmpty(resAndDataDirectoryDTOList) && DCConst.TRUE.equals(getDirectoryTreeDataDTO.getIsReturnLayerType())) {
                List<Long> spaceTableDirIdList = resAndDataDirectoryDTOList.stream().filter(f -> DCConst.MetadataDirectoryType.SPATIAL_TABLE.equals(f.getDirectoryType())).map(ResAndDataDirectoryDTO::getDirectoryId).collect(Collectors.toList());
                spaceTableEntity = MetadataManager.getEntitysByDirectoryIds(spaceTableDirIdList, getDirectoryTreeDataDTO.getDataResourceCategory(), platCode, getDirectoryTreeDataDTO.getTokenId());
            }

            for (ResAndDataDirectoryDTO metadataDirectoryPO : resAndDataDirectoryDTOList) {
                DirectoryTreeVO metadataDirectoryVO = new DirectoryTreeVO();
                BeanUtils.copyProperties(metadataDirectoryPO, metadataDirectoryVO);
                metadataDirectoryVO.setPlatCode(platCode);
                this.assembleMetadataDirectoryVO(metadataDirectoryVO);
                // The layer type is read from the entity's "lzdc_sys_expand1" value. Rows without
                // a spatial entity, or without that key, keep no layer type.
                if (spaceTableEntity != null && spaceTableEntity.get(metadataDirectoryPO.getDirectoryId()) != null && spaceTableEntity.get(metadataDirectoryPO.getDirectoryId()).get("lzdc_sys_expand1") != null) {
                    metadataDirectoryVO.setLayerType(spaceTableEntity.get(metadataDirectoryPO.getDirectoryId()).get("lzdc_sys_expand1").toString());
                }
                voList.add(metadataDirectoryVO);
            }
            return ResultEntity.successMessage(voList);
        }
        // This overwrites the caller's DTO. The tree built here is always queried with the DATA
        // category, whatever was requested.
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
        List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList;

        // A non-null directoryId string takes precedence over the DTO's directory id and name
        // filter.
        if (directoryId != null) {
            resAndDataDirectoryDTOList = MetadataManager.selectAllDirectoryById(directoryId, getDirectoryTreeDataDTO.getDataResourceCategory(), platCode,getDirectoryTreeDataDTO.getSpecialDatabaseId());
        } else if (StringUtils.isEmpty(getDirectoryTreeDataDTO.getDirectoryName())) {
            resAndDataDirectoryDTOList = MetadataManager.selectAllDirectoryByDirectoryId(getDirectoryTreeDataDTO.getDirectoryId(), getDirectoryTreeDataDTO.getDataResourceCategory(), getDirectoryTreeDataDTO.getDirectoryType(), null, getDirectoryTreeDataDTO.getSelectIdList(), platCode,getDirectoryTreeDataDTO.getSpecialDatabaseId());
        } else {
            // The name filter goes through handleLikeSql before it is used in the LIKE query.
            String directoryName = this.handleLikeSql(getDirectoryTreeDataDTO.getDirectoryName());
            resAndDataDirectoryDTOList = MetadataManager.selectAllDirectoryByDirectoryId(getDirectoryTreeDataDTO.getDirectoryId(), getDirectoryTreeDataDTO.getDataResourceCategory(), getDirectoryTreeDataDTO.getDirectoryType(), directoryName, getDirectoryTreeDataDTO.getSelectIdList(), platCode,getDirectoryTreeDataDTO.getSpecialDatabaseId());
        }

        List<DirectoryTreeVO> directoryTreeList = new ArrayList<>();
        List<Long> spaceTableDirIdList = new ArrayList<>();
        for (ResAndDataDirectoryDTO resAndDataDirectoryDTO : resAndDataDirectoryDTOList) {
            DirectoryTreeVO directoryTree = new DirectoryTreeVO();
            BeanUtils.copyProperties(resAndDataDirectoryDTO, directoryTree);
            // The code generated here is created per request and is not written back. The same row
            // can show a different code on each call.
            if (resAndDataDirectoryDTO.getDirectoryCode() == null) {
                directoryTree.setDirectoryCode((String) WorkerId.getNextId(String.class));
            }
            directoryTreeList.add(directoryTree);
            // Only spatial table rows are collected, and only when the caller asked for layer
            // types.
            if (DCConst.TRUE.equals(getDirectoryTreeDataDTO.getIsReturnLayerType()) && Objects.equals(resAndDataDirectoryDTO.getDirectoryType(), DCConst.MetadataDirectoryType.SPATIAL_TABLE)) {
                spaceTableDirIdList.add(resAndDataDirectoryDTO.getDirectoryId());
            }
        }

        Map<Long, Map> spaceTableEntity = null;
        if (!CollectionUtils.isEmpty(spaceTableDirIdList)) {
            spaceTableEntity = MetadataManager.getEntitysByDirectoryIds(spaceTableDirIdList, getDirectoryTreeDataDTO.getDataResourceCategory(), platCode, getDirectoryTreeDataDTO.getTokenId());
        }

        Map<Long, Long> dirIdAndEntityIdMap = null;
        // Entity ids are fetched only for the RES category and only for ITEM_INFO rows. In all
        // other cases getTreeResult receives null.
        if (!CollectionUtils.isEmpty(directoryTreeList) && DCConst.DataResourceCategory.RES.equals(getDirectoryTreeDataDTO.getDataResourceCategory())) {
            List<Long> dirIds = directoryTreeList.stream().filter(s -> DCConst.MetadataDirectoryType.ITEM_INFO.equals(s.getDirectoryType())).map(s -> s.getDirectoryId()).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(dirIds)) {
                dirIdAndEntityIdMap = MetadataManager.getEntityIdsByDirectoryIds(dirIds, getDirectoryTreeDataDTO.getDataResourceCategory(), platCode, getDirectoryTreeDataDTO.getTokenId());
            }
        }

        List<DirectoryTreeVO> parentDirectoryTreeList;
        // With no directory id, the roots are rows without a parent. Otherwise they are the direct
        // children of the requested directory.
        if (getDirectoryTreeDataDTO.getDirectoryId() == null) {
            parentDirectoryTreeList = directoryTreeList.stream().filter((s) -> {
                return s.getParentDirectoryId() == null;
            }).collect(Collectors.toList());
        } else {
            parentDirectoryTreeList = directoryTreeList.stream().filter(s -> {
                return getDirectoryTreeDataDTO.getDirectoryId().equals(s.getParentDirectoryId());
            }).collect(Collectors.toList());
        }

        // getTreeResult receives the root list together with the full flat list. Only the roots
        // are returned.
        this.getTreeResult(parentDirectoryTreeList, directoryTreeList, platCode, getDirectoryTreeDataDTO.getDataResourceCategory(), dirIdAndEntityIdMap, spaceTableEntity);


        return ResultEntity.successMessage(parentDirectoryTreeList);
    }

}
