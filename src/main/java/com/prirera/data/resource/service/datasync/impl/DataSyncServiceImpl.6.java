package com.prirera.data.resource.service.datasync.impl;

import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.datasync.DataSyncTableDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataSyncFieldMappingDTO;
import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncTaskDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.SaveMetadataEntityDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskFieldsPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.vo.datasync.TableColumnsVO;
import com.prirera.data.resource.entity.vo.metadata.SelectMetadataEntityVO;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.data.resource.service.datasync.impl.statistics.DataSyncStatisticsHandler;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.WorkerId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class DataSyncServiceImpl implements IDataSyncService {
    @Autowired
    IDataSyncDao iDataSyncDao;

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    BaseDaoImpl baseDao;

    @Autowired
    IResAndDataResource iResAndDataResource;

    /**
     * Target table create mode for an automatically built table. Modes are compared with equals on
     * this constant, so callers must supply a non-null mode.
     */
    private static final Integer AUTOMATIC_TABLE = 0;
    /**
     * Returns null when no metadata entity is given, otherwise true. The steps run in order: pair
     * the columns, collect the field ids to keep, save or update the table row, delete stale field
     * rows, write the fields, then create the physical table.
     */
    private Boolean saveDataSyncTaskDisposition(MetadataEntityVO metadataEntityVO, DataSyncTableDTO syncTableDTO, String tokenId, String platCode) {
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
        // With no source columns, no fields are written. deleteNotExist has already removed every
        // existing field row for this table.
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
        DataSyncTaskTablesPO tablePO;
        // A DTO id means the table row already exists and is updated; without one a new row is
        // inserted.
        if (syncTableDTO.getId() != null) {
            tablePO = iDataSyncDao.selectDataSyncTaskTableById(syncTableDTO.getId());
            tablePO.setTargetTableDirectoryId(metadataEntityVO.getDirectoryId());
            tablePO.setTargetDatabaseName(syncTableDTO.getTargetDatabaseName());
            tablePO.setUpdateTime(new Date());
            // An updated row is always marked not deleted again.
            tablePO.setIsDelete(DCConst.FALSE);
            tablePO.setTargetTableCreateMode(syncTableDTO.getTargetTableCreateMode());
            tablePO.setFieldMappingMode(syncTableDTO.getFieldMappingMode());
             logSystemInfo("修改数据同步任务，需要同步的表,数据同步任务id【"+syncTaskPO.getId()+"】，需要同步的表名称【"+syncTableDTO.getTargetTableName()+"】", tokenId, platCode);
            iDataSyncDao.updateDataSyncTableByTaskId(tablePO);
        } else {
            tablePO = new DataSyncTaskTablesPO();
            // Matching DTO properties are copied first. The setters below then override id,
            // timestamps and task id.
            BeanUtils.copyProperties(syncTableDTO, tablePO);
            tablePO.setId((Long)WorkerId.getNextId(Long.class));
            tablePO.setCreateTime(new Date());
            tablePO.setUpdateTime(new Date());
            tablePO.setDataSyncTaskId(syncTaskPO.getId());

            // The token may resolve to no user; the row is then saved without user and
            // organization ids.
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
            // Task info is not stored on the table row.
            tablePO.setDataSyncTaskInfo(null);

            // If the data source lookup fails, the error is only logged and the row is still saved
            // with the copied schema. For mysql sources the source schema is cleared.
            try {
                //  mysql  不要处理 源 schema
                DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getPlaintextDataSourceById(syncTaskPO.getSourceDataSourceId(), platCode, "0").getObj();
                if ("mysql".equals(dataSourceVO.getType())){
                    tablePO.setSourceDatabaseSchema(null);
                }
            } catch (Exception e) {
                LogHelper.error("远程获取数据源列表失败：具体原因" + ExceptionUtil.getStackTraceMsg(e));
            }
            // Saved after the schema adjustment, so mysql rows are stored with a null schema.
            baseDao.save(tablePO);

           logSystemInfo("保存数据同步任务，需要同步的表,数据同步任务id【"+syncTaskPO.getId()+"】，需要同步的表名称【"+syncTableDTO.getTargetTableName()+"】", tokenId, platCode);
        }
        // In automatic mode, the physical table is created when the target database name or schema
        // differs from the entity's schema name.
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
        // The target entity's data source type is passed to every info item save.
        DataSourceVO dataSource = (DataSourceVO) dataStandardClient.getPlaintextDataSourceById(metadataEntityVO.getDataSourceId(), platCode, tokenId).getObj();
        UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(tokenId);
        //get the current max field order
        int maxOrder = getTaskFieldMaxOrder(dataSyncTaskTablesPO.getId() + 1L);
        int count = 0;
        for (GetDataSyncFieldMappingDTO tableColumns : tableColumnsVOList) {
            DataSyncTaskFieldsPO dataSyncTaskFieldsPO = new DataSyncTaskFieldsPO();
            //Save entity information
            MetadataEntityInfoItemVO infoItem = saveMetadataEntityInfoItem(syncTableDTO, metadataEntityVO,
                    dataSource.getType(), tokenId, tableColumns.getTargetColumns(), platCode, count);
            // The target field id is set only when an info item comes back.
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

            // A column with a taskFieldsId updates its existing row through updateSelective. Table
            // id, order, owner and create time are not set on this path.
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
     * Deletes this table's field rows whose ids are not in paramList. An empty paramList deletes
     * every field row of the table. This has to run before saveAndUpdateFields, because freshly
     * inserted rows get new ids that are not in paramList.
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
     * Only columns that already carry a taskFieldsId are kept. A null or empty input gives an
     * empty list.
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
     * Pairs source and target columns by index. sourceColumns must be non-null, and targetColumns
     * needs at least as many entries; any extra target columns are ignored.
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
     * In automatic mode, a copy-table directory is created under the target directory and its
     * entity is saved. Otherwise the existing entity is looked up by the target directory id.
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
            // The directory is saved first because the entity lookup and the entity save both need
            // its id.
            directoryTreeVO = (DirectoryTreeVO) iResAndDataResource.saveMetadataDirectoryForMetadata(metadataDirectoryDTO, tokenId, platCode).getObj();
            // 通过目录id查询实体信息
            if (directoryTreeVO != null) {
                metadataEntityVO = (SelectMetadataEntityVO) iResAndDataResource.getMetadataEntityByDirectoryIdForMetadata(directoryTreeVO.getDirectoryId(), tokenId, platCode, null).getObj();
                if (metadataEntityVO != null) {
                    // Points the entity at the target data source before the save DTO is built
                    // from it.
                    metadataEntityVO.setDataSourceId(dataSyncTableDTO.getTargetDataSourceId());

                    // 保存实体信息
                    SaveMetadataEntityDTO saveMetadataEntityDTO = buildSaveMetadataEntityDTO(dataSyncTableDTO, platCode, tokenId, metadataEntityVO, directoryTreeVO);
                    saveMetadataEntityDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
                    saveMetadataEntityDTO.setPlatCode(platCode);

                    // The save result is not used. The returned VO is built from the entity read
                    // before the save.
                    iResAndDataResource.saveMetadataEntityForMetadata(saveMetadataEntityDTO, platCode).getObj();
                }
            }

        } else {
            // 通过目录id查询实体信息
            metadataEntityVO = (SelectMetadataEntityVO) iResAndDataResource.getMetadataEntityByDirectoryIdForMetadata(dataSyncTableDTO.getTargetTableDirectoryId(), tokenId, platCode, null).getObj();
        }
        return buildMetadataEntity(metadataEntityVO, directoryTreeVO);
    }

    /**
     * Dereferences both arguments, so both must be non-null.
     */
    private MetadataEntityVO buildMetadataEntity(SelectMetadataEntityVO metadataEntityVO, DirectoryTreeVO directoryTreeVO) {
        MetadataEntityVO entityVO = new MetadataEntityVO();
        entityVO.setDirectoryId(directoryTreeVO.getDirectoryId());
        entityVO.setDataSourceId(metadataEntityVO.getDataSourceId());
        entityVO.setEntityId(metadataEntityVO.getEntityId());
        // The entity name is taken from the table name.
        entityVO.setEntityName(metadataEntityVO.getEntityTableName());
        entityVO.setEntityTableName(metadataEntityVO.getEntityTableName());
        entityVO.setDatasetName(metadataEntityVO.getDatasetName());
        entityVO.setDataSchemaName(metadataEntityVO.getDataSchemaName());
        return entityVO;
    }

    private SaveMetadataEntityDTO buildSaveMetadataEntityDTO(DataSyncTableDTO dataSyncTableDTO, String platCode, String tokenId, SelectMetadataEntityVO entityVO, DirectoryTreeVO directoryTreeVO) {
        SaveMetadataEntityDTO saveMetadataEntityDTO = null;
        try {
            // Checked reflection exceptions are rethrown unchecked.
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
            // Unlike the table save path, a lookup failure here is rethrown and aborts the entity
            // save.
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
        MetadataDirectoryDTO metadataDirectoryDTO = new MetadataDirectoryDTO();
        // Copy-table directory; both code and name are the target table name.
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

    /**
     * Returns the largest child order under directoryId plus one, or 1 when there is none. A
     * maximum of 4 gives 5.
     */
    private Integer getDirectoryOrder(Long directoryId, String platCode) {
        // The metadata DAO is resolved per platCode.
        MetadataDirectoryPO metadataDirectory = ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).selectMaxDirectoryOrderByDirectoryId(directoryId, null);
        if (metadataDirectory == null) {
            return 1;
        } else {
            return metadataDirectory.getDirectoryOrder() + 1;
        }
    }

}
