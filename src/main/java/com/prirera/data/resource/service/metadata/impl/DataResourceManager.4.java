package com.prirera.data.resource.service.metadata.impl;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteMetadataEntityMsg;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoTableVO;
import com.prirera.data.center.entity.vo.resource.metadata.GetMetadataEntityInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.file.DelFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.resources.impl.ResFileInfoFieldManager;
import com.prirera.data.resource.service.resources.impl.ResFileInfoTableManager;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.SendMqMsgUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.RabbitMQUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@RefreshScope
public abstract class  DataResourceManager implements IDataResource, IManage {
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    AuthorizeImpl authorize;

    /**
     * The order is fixed. The master entity of this directory is handled first, then every child
     * directory recursively, and the directory itself last, so no directory row is removed while
     * its descendants still exist. Recursion depth equals the depth of the directory tree. An
     * unknown directoryId returns without doing anything.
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

        if(    resAndDataDirectoryDTO.getDirectoryType().equals(DCConst.MetadataDirectoryType.VIEW)
                || resAndDataDirectoryDTO.getDirectoryType().equals(DCConst.MetadataDirectoryType.ITEM_INFO)
                || resAndDataDirectoryDTO.getDirectoryType().equals(DCConst.MetadataDirectoryType.SPATIAL_TABLE)
         ){
            //找到当前目录下的模型实体
            ResAndDataEntityDTO resAndDataEntityDTO =  MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId,dataResourceCategory,platCode,tokenId);
            if (resAndDataEntityDTO!=null){
                //实体存在，判断当前目录下的表是否存在数据

                boolean isDeleteTable=  isDeleteTable(resAndDataEntityDTO,tokenId);
                //通知子系统、让其删除模型实体（不操作物理表）或者删除模型实体（操作物理表）
                if(!isDeleteTable){
                    DeleteMetadataEntityMsg msg=new DeleteMetadataEntityMsg(resAndDataEntityDTO.getEntityId(),directoryId,resAndDataDirectoryDTO.getFileTableId(),resAndDataEntityDTO.getEntityName(),platCode,tokenId,enableLzdp, dataResourceCategory);
                    msg.setDataSourceId(resAndDataEntityDTO.getDataSourceId());
                    msg.setEntityTableName(resAndDataEntityDTO.getEntityTableName());
                    // The physical table is dropped only when isDeleteTable returned false, which
                    // happens only when the table exists and holds no data. A missing data source,
                    // an unbuildable provider or an absent table all lead to the false branch
                    // below, which keeps the table.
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
        for (ResAndDataDirectoryDTO item:resAndDataDirectoryDTOList){
            deleteDirectoryByDirectoryIdRecursion(item.getDirectoryId(),enableLzdp,tokenId, dataResourceCategory, platCode);
        }

       // 最后删除当前目录
        MetadataManager.deleteDirectoryByDirectoryId(directoryId, dataResourceCategory, platCode);

    }

    /**
     * Fields are deleted before their file table. selectAll=true removes every field of that
     * table. Nothing is deleted when no file table is linked to the entity's directory or the
     * linked one has no fileTableId.
     */
    private static void deleteFileTableAndField(String tokenId, String platCode, ResAndDataEntityDTO resAndDataEntityDTO) {
        ResultEntity<FileInfoTableVO> fileDirectory = ((ResFileInfoTableManager)ServiceUtil.getResFileInfoTableManager(platCode,ResFileInfoTableManager.class)).getFileTableByDirId(resAndDataEntityDTO.getDirectoryId());
        FileInfoTableVO fileInfoTableVO = fileDirectory.getObj();
      //关联了文件表存在
        if(!ObjectUtils.isEmpty(fileInfoTableVO)&&null!=fileInfoTableVO.getFileTableId()) {
            DelFileInfoFieldDTO delFileInfoFieldDTO = null;
            // The reflective creation's checked exceptions are rethrown unchecked. The caller's
            // catch then turns them into a log entry.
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
        if(resAndDataEntityDTO.getDataSourceId()!=null){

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
        // Returns null when dataSourceId is null or the data source lookup yields no object.
        // Callers treat null as "keep the table".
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
        // Properties are copied by matching names only. Fields with other names stay unset on the
        // DTO.
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        DataStructProvider dataBaseProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
        return dataBaseProvider;
    }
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
        // This is an edit of an existing directory. The stored type and parent replace the request
        // values, and the DTO passed in is mutated, so the caller sees them afterwards.
        // handleParam runs again so parentDirectoryId in the query map reflects the stored parent.
        if(metadataDirectoryDTO.getDirectoryId()!=null){
            ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(metadataDirectoryDTO.getDirectoryId(), metadataDirectoryDTO.getPlatCode(), metadataDirectoryDTO.getDataResourceCategory());
            map.put("directoryType", resAndDataDirectoryDTO.getDirectoryType());
            metadataDirectoryDTO.setDirectoryType(resAndDataDirectoryDTO.getDirectoryType());
            metadataDirectoryDTO.setParentDirectoryId(resAndDataDirectoryDTO.getParentDirectoryId());

            handleParam(map, metadataDirectoryDTO);
            // Keeping the stored name is always allowed without querying, so a directory never
            // collides with itself.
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
        // true means the name may be used and false means a matching directory already exists.
        // checkExistsDirectoryCode uses the opposite sense.
        return ResultEntity.successMessage(result);

    }

    @Override
    public Boolean checkExistsDirectoryCode(MetadataDirectoryDTO metadataDirectoryDTO) {
        Map map=new HashMap();
        map.put("directoryId",metadataDirectoryDTO.getDirectoryId());
        map.put("directoryType",metadataDirectoryDTO.getDirectoryType());
        map.put("directoryCode",metadataDirectoryDTO.getDirectoryCode());
        map.put("specialDatabaseId",metadataDirectoryDTO.getSpecialDatabaseId());
        map.put("dataCategory",metadataDirectoryDTO.getDataResourceCategory());
        List<ResAndDataDirectoryDTO> resAndDataDirectoryDTOList = MetadataManager.checkExistsDirectoryCode(map, metadataDirectoryDTO.getPlatCode(), metadataDirectoryDTO.getDataResourceCategory());
        // true means at least one directory matched the code, i.e. the code is already taken.
        return !CollectionUtils.isEmpty(resAndDataDirectoryDTOList);
    }
    /**
     * The parent is added to the filter only when directoryType equals DCConst.FALSE. Only then is
     * name uniqueness checked per parent, with a null parent stored as DCConst.FALSE. For other
     * types no parent filter is added by this method.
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

    @Override
    public ResultEntity<MetadataEntityVO> getMetadataEntityByDirectoyId(Long directoryId, String tokenId, Integer dataResourceCategory, String platCode) {
        MetadataEntityPO metadataEntityPO=MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId,dataResourceCategory, platCode, tokenId);
        // This only reads. It reports DATA_RESOURCE_ENTITY_NOT_CREATED instead of creating the
        // entity, unlike getEntityInfoByDirectoryId.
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
        MetadataDirectoryPO directoryPO=MetadataManager.selectDirectoryByDirectoryId(directoryId,platCode,dataCategory);
        if(directoryPO==null){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_DIRECTORY_INFO_FAILED.getCode(),StatusCodeEnum.DATA_RESOURCE_GET_DIRECTORY_INFO_FAILED.getMessage());
        }

        UserInfoDTO userInfoDTO = authorize.getUserInfoByTokenId(tokenId);
        // When the token carries no user or organization, the directory's owner and organization
        // are used, so the entity can still be created or refreshed.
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
        if (resAndDataEntityDTO.getDataSourceId() != null) {
            // The schema name is only a fallback. It is overwritten by the data source's dbName
            // when the data source is found.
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
                // tableIsSync is set only when a provider was built with code 0. Otherwise it
                // keeps the VO's default value.
                if (getDataBaseProviderRet.getCode().equals(0)) {
                    DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
                    //检查表是否存在
                    entityInfo.setTableIsSync(dataStructProvider.isExistsTable(resAndDataEntityDTO.getEntityTableName()));
                }
            }
        }

        GetMetadataEntityInfoVO result = new GetMetadataEntityInfoVO();
        result.setEntityInfo(entityInfo);

        EntityItemInfoSearchDTO searchDTO = new EntityItemInfoSearchDTO();
        searchDTO.setEntityId(entityInfo.getEntityId());
        // Field lookup always uses getDefaultCode(), not the platCode argument.
        searchDTO.setPlatCode(getDefaultCode());
        searchDTO.setTokenId(tokenId);
        //处理当前目录是否是视图
        searchDTO.setIsView(DCConst.MetadataDirectoryType.VIEW.equals(directoryPO.getDirectoryType()) ? DCConst.TRUE :DCConst.FALSE);
        searchDTO.setIsResources(dataCategory);

        ResultEntity<List<MetadataFieldVO>> infoItemsResult =((IInfoItem)ServiceUtil.getInfoItemManager(getDefaultCode(), IInfoItem.class)).getMetadataFieldEntity(searchDTO);
        // A failed field lookup returns only its code and message. The entity info gathered above
        // is discarded.
        if (infoItemsResult.getCode().intValue() != 0) {
            return ResultEntity.errorMessage(infoItemsResult.getCode(), infoItemsResult.getMsg());
        }
        result.setFieldList(infoItemsResult.getObj());
        return ResultEntity.successMessage(result);
    }

}
