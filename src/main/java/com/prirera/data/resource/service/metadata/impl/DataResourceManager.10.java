package com.prirera.data.resource.service.metadata.impl;

import com.prirera.core.service.encrypt.EncryptManagerFactory;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.resource.apply.GetApplyEntityInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.GetFileTableInfoVO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteDirectoryDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetFileTableAndChildVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityRelationsVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.center.entity.vo.resource.metadata.TableConnectionInfoVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.metadata.UpdateDirectoryPathDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.collectiontool.FormTemplatePO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.LzdpUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.RabbitMQUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@RefreshScope
public abstract class DataResourceManager implements IDataResource, IManage {
    @Autowired
    DataInterfaceClient dataInterfaceClient;
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    DataApplyClient dataApplyClient;

    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;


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

        MetadataDirectoryPO parentMetadataDirectory;

        if (parentId == null || DCConst.TreeDirectType.MANAGE.equals(parentId) || DCConst.TreeDirectType.VIEW.equals(parentId)) {
            //父节点设为根节点时
            dragMetadataDirectory.setDirectoryLevel(1);
        } else {
            parentMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(parentId, platCode, category);
            dragMetadataDirectory.setDirectoryLevel(parentMetadataDirectory.getDirectoryLevel() + 1);
        }
        MetadataManager.updateMetadataDirectory(dragMetadataDirectory, platCode, category);
        MetadataManager.updateChildMetadataDirectoryLevel(dragMetadataDirectory.getDirectoryId(), dragMetadataDirectory.getDirectoryLevel() + 1, category, platCode);

        List<ResAndDataDirectoryDTO> childMetadataDirectoryList = MetadataManager.selectDirectoryListByDirectoryId(dragMetadataDirectory.getDirectoryId(), category, null, null,platCode);
        for (ResAndDataDirectoryDTO metadataDirectoryPO : childMetadataDirectoryList) {
            updateChildMetadataDirectoryLevel(metadataDirectoryPO.getParentDirectoryId(), metadataDirectoryPO, platCode, category);
        }

    }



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
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO, true);
                if (getDataBaseProviderRet.getCode().equals(0)){
                    DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
                    boolean tableIsExist = false;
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
                    result = dataStructProvider.execQuery(sql);
                }
            }
        }
        return ResultEntity.successMessage(result);
    }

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
                LzdpUtil.deleteTable(lzdpDirId, platCode, tokenId);
            } catch (Exception e) {
                LogHelper.error("【删除资源实体】联动删除LZDP应用失败：" + e.getMessage(), ExceptionUtil.getStackTraceMsg(e));
            }
        }
        return ResultEntity.successMessage(true);
    }
}
