package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.LogDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteMetadataEntityMsg;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.SaveMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.SendMqMsgUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.DBKeywordUtil;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;
import java.util.Date;
import java.util.Objects;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@RefreshScope
public abstract class DataResourceManager implements IDataResource, IManage {

    /**
     * Used for SQL Server and PostgreSQL when the request carries no schema.
     */
    private static String DEFAULT_SCHEMA = "dbo";

    @Autowired
    HistoryTableManager historyTableManager;

    @Autowired
    DataStandardClient dataStandardClient;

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
            dataSource = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(saveMetadataEntityDTO.getDataSourceId(), saveMetadataEntityDTO.getPlatCode(), WorkerId.getNextId()).getObj();
            // Checks run unless tableIsSync is explicitly TRUE; a null flag counts as not synced,
            // so the table name is still validated.
            ResultEntity<Boolean> checkResult = checkSaveEntityTableName(saveMetadataEntityDTO, dataSource, !(saveMetadataEntityDTO.getTableIsSync() != null && saveMetadataEntityDTO.getTableIsSync()));
            // A non-null result means a check failed, and it is returned before the directory or
            // entity is touched.
            if (checkResult != null) {
                return checkResult;
            }
            // This must be read before the directory's data source id is overwritten below,
            // because the log decision compares the old id with the new one.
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

        if (metadataEntity != null) {
            metadataEntity = getEntityBySaveMetadataEntity(dataSource, metadataDirectory, saveMetadataEntityDTO, metadataEntity);
            assembleMetadataEntity(metadataDirectory.getDirectoryType(), metadataEntity, saveMetadataEntityDTO);
            MetadataManager.saveCommonMetadataEntity(metadataEntity, saveMetadataEntityDTO.getPlatCode(), saveMetadataEntityDTO.getDataCategory(), saveMetadataEntityDTO.getTokenId());
            // A failed directory rename is only logged; the entity has already been saved and the
            // call still succeeds.
            try {
                updateSpatialTableDirectoryById(metadataDirectory, saveMetadataEntityDTO.getPlatCode(), metadataEntity, saveMetadataEntityDTO.getDataResourceCategory());
            } catch (Exception e) {
                LogHelper.error("更新目录名称失败");
            }

            // A log entry is written only when the table name or the data source changed. The
            // entity name here was already rewritten above, so input "sales.orders" becomes
            // "orders", differs from the input, and is logged. Without a data source id,
            // oldDataSourceId stays null, so this branch always logs.
            if (metadataEntity.getEntityTableName().equals(saveMetadataEntityDTO.getEntityTableName())
                    && (oldDataSourceId != null && oldDataSourceId.equals(saveMetadataEntityDTO.getDataSourceId()))) {

            } else {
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
        // The message stays empty when no entity was found or nothing relevant changed, and then
        // no system log is written.
        if (!StringUtils.isEmpty(logDTO.getMsg())){
            logSystemInfo(logDTO.getMsg(), saveMetadataEntityDTO.getPlatCode(), saveMetadataEntityDTO.getTokenId());
        }
        //发送实体更新消息
        DeleteMetadataEntityMsg msg = new DeleteMetadataEntityMsg(metadataEntity.getEntityId(), metadataDirectory.getDirectoryId(), metadataEntity.getEntityName(),saveMetadataEntityDTO.getPlatCode(),saveMetadataEntityDTO.getTokenId(), false, saveMetadataEntityDTO.getDataResourceCategory());
        // The update message is published and Spoon is notified on every save, whether or not a
        // log line was written.
        RabbitMQUtil.publish("DC.Resource.updateMetadataEntity", msg);
        SendMqMsgUtil.sendMsgToSpoon(metadataEntity.getEntityId(), metadataEntity.getDirectoryId(), metadataEntity.getEntityName(), saveMetadataEntityDTO.getPlatCode(),metadataEntity.getDataSourceId(), metadataEntity.getEntityTableName());
        return ResultEntity.successMessage(true);
    }

    private ResAndDataEntityDTO getEntityBySaveMetadataEntity(DataSourceVO dataSource, ResAndDataDirectoryDTO metadataDirectory, SaveMetadataEntityDTO saveMetadataEntityDTO, ResAndDataEntityDTO metadataEntity) {
        // Schema choice by source type. MySQL copy tables use the schema from the request, and
        // other MySQL tables use the source's dbSchema. SQL Server and PostgreSQL use the request
        // schema if it is non-null, else "dbo". All other types use the source's dbSchema.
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
        // "sales.orders" gives ["sales","orders"], and ".orders" gives ["","orders"], whose empty
        // schema is then filled in. With "a.b.c" only the first two parts are used.
        if (saveMetadataEntityDTO.getEntityTableName().contains(".")) {
            tableInfo = saveMetadataEntityDTO.getEntityTableName().split("\\.");
            if(StringUtils.isEmpty(tableInfo[0])){
                tableInfo[0] = schemaName;
            }
        }
        // Spatial tables keep the full name as entered, dots included, while other types store
        // only the part after the schema.
        if (DCConst.MetadataDirectoryType.SPATIAL_TABLE.equals(metadataDirectory.getDirectoryType())) {
            metadataEntity.setEntityTableName(saveMetadataEntityDTO.getEntityTableName());
            // The layer alias replaces the entity name only for spatial tables and only when it
            // has text.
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
        // An existing entity code is kept when the request gives none.
        if (!StringUtils.isEmpty(saveMetadataEntityDTO.getEntityCode())) {
            metadataEntity.setEntityCode(saveMetadataEntityDTO.getEntityCode());
        }
        metadataEntity.setUpdateTime(new Date());
        return metadataEntity;
    }

    private void updateSpatialTableDirectoryById(ResAndDataDirectoryDTO metadataDirectoryPO,String platCode,MetadataEntityPO metadataEntity,Integer isRes) {
        // For non-spatial directories, the directory's name, code and description follow the
        // entity.
        if (!metadataDirectoryPO.getDirectoryType().equals(DCConst.MetadataDirectoryType.SPATIAL_TABLE)) {
            metadataDirectoryPO.setDirectoryName(metadataEntity.getEntityName());
            metadataDirectoryPO.setDirectoryCode(metadataEntity.getEntityCode());
            metadataDirectoryPO.setDescription(metadataEntity.getDescription());
            MetadataManager.updateMetadataDirectory(metadataDirectoryPO, platCode, isRes);
        }
        // For every type, a layerAliasName stored in expand7 then overrides the directory name and
        // saves the directory again.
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
        // Spatial tables only. Keys already in expand7 are kept, and only the three layer keys are
        // overwritten when the request supplies them.
        if (directoryType.equals(DCConst.MetadataDirectoryType.SPATIAL_TABLE) && !ObjectUtils.isEmpty(saveMetadataEntityDTO)) {
            // 解析重构json
            String json = metadataEntity.getExpand7();
            JSONObject newJsonObject = null;
            try {
                newJsonObject = (JSONObject) JSONObject.class.newInstance();
            } catch (Exception e){}
            // An empty expand7 starts from a fresh JSON object instead of parsing.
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
            if (!StringUtils.isEmpty(jsonObject.toJSONString())){
                metadataEntity.setExpand7(jsonObject.toJSONString());
            } else if (!StringUtils.isEmpty(saveMetadataEntityDTO.getExpand7())) {
                metadataEntity.setExpand7(saveMetadataEntityDTO.getExpand7());
            }
            // An explicit layerType wins over a raw expand1, and spatialCoordName wins over
            // expand8. If neither is given, the stored value stays.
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
     * Returns null when validation is skipped or every check passes, otherwise the first failing
     * result. The order is keyword, database provider, duplicate in metadata, physical table, then
     * history table name.
     */
    public ResultEntity<Boolean> checkSaveEntityTableName(SaveMetadataEntityDTO saveMetadataEntityDTO, DataSourceVO dataSource, Boolean isCheck) {
        if (!isCheck) {
            return null;
        }

        if (DBKeywordUtil.isDBKeyword(saveMetadataEntityDTO.getEntityTableName(), dataSource.getType())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IS_DB_KEYWORDS.getCode(), "【" + saveMetadataEntityDTO.getEntityTableName() + "】是数据库关键字");
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSource, dataSourceDTO);
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        // A code of 0 means the provider was built; any other code is passed back as it came.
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
        if (!checkHistoryTableName.getCode().equals(0)) {
            return checkHistoryTableName;
        }
        return null;
    }

    private boolean checkDataResourceTable(Long dataSourceId, String entityTableName, Long entityId) {
        // Any matching metadata row counts as a clash.
        return ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectMetadataEntityByDataSourceIdAndTableName(dataSourceId, entityTableName, entityId) > 0;
    }
}
