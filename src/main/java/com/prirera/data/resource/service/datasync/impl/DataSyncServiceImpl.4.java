package com.prirera.data.resource.service.datasync.impl;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.datasync.CheckTableInfoDTO;
import com.prirera.data.resource.entity.dto.datasync.DataSyncTableDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataSourceTableTreeDTO;
import com.prirera.data.resource.entity.dto.datasync.GetDataTableFilesDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskFieldsPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.datasync.DataSourceTableTreeVO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskFieldsVO;
import com.prirera.data.resource.entity.vo.datasync.TableColumnsVO;
import com.prirera.data.resource.entity.vo.metadata.SelectMetadataEntityVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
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
    IResAndDataResource iResAndDataResource;

    /**
     * 构建源表与目标表字段映射
     */
    private DataSyncTaskFieldsVO buildTableColumns(GetDataTableFilesDTO getDataTableFilesDTO,
                                                   DataSyncTaskPO dataSyncTaskPO,
                                                   DataStructProvider dataStructProvider){
        DataSyncTaskFieldsVO dataSyncTaskFieldsVO = new DataSyncTaskFieldsVO();
        //获取本地已经保存的数据
        DataSyncTaskTablesPO taskTablesPO = iDataSyncDao.selectDataSyncTaskTableById(getDataTableFilesDTO.getTaskTableId());
        // The task table row must exist. Its id drives every later lookup, and its directory id is
        // read again below.
        List<DataSyncTaskFieldsPO> syncTaskFieldsPOS=iDataSyncDao.selectDataTaskFieldListByTaskTableId(taskTablesPO.getId());
        List<TableColumnsVO> sourceColumnsList = new ArrayList<>();
        List<TableColumnsVO> targetColumnsList = new ArrayList<>();
        //获取新增字段
        List<DBColumnDTO> newFieldList = getNewFieldList(dataStructProvider, getDataTableFilesDTO);
        // toMap has no merge function here, so two new fields with the same column name throw
        // IllegalStateException.
        Map<String, DBColumnDTO> dbColumnDTOMap = newFieldList.stream().collect(Collectors.toMap(DBColumnDTO::getColumnName, dbColumnDTO -> dbColumnDTO));

        // With no saved field mappings, both column lists stay empty and the entity and data item
        // lookups are skipped entirely.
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
                // A target id that is null or 0 means no target info item is mapped. The target
                // column then mirrors the source column's name, type and primary-key flag, with no
                // size, required flag or target id.
                if (syncTaskFieldsPO.getTargetFieldId()!=null &&!Objects.equals(syncTaskFieldsPO.getTargetFieldId(), Long.valueOf(0L))){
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
                // One target entry is added for every source entry, including fallbacks. The two
                // lists therefore stay the same length and index-aligned, so pair i in one list
                // matches pair i in the other.
                targetColumnsList.add(targetColumns);
            }
        }

        dataSyncTaskFieldsVO.setTargetColumns(targetColumnsList);
        dataSyncTaskFieldsVO.setSourceColumns(sourceColumnsList);
        dataSyncTaskFieldsVO.setSourceTableName(taskTablesPO.getSourceTableName());
        dataSyncTaskFieldsVO.setTargetTableCreateMode(taskTablesPO.getTargetTableCreateMode());
        dataSyncTaskFieldsVO.setCopyTableDirectoryId(taskTablesPO.getTargetTableDirectoryId());
        ResAndDataDirectoryDTO metadataDirectory = MetadataManager.selectDirectoryByDirectoryId(taskTablesPO.getTargetTableDirectoryId(),
                getDataTableFilesDTO.getPlatCode(), DCConst.DataResourceCategory.DATA);
        ResAndDataDirectoryDTO parentMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(metadataDirectory.getParentDirectoryId(),
                getDataTableFilesDTO.getPlatCode(), DCConst.DataResourceCategory.DATA);
        dataSyncTaskFieldsVO.setTargetEditTable(true);
        // In automatic-table mode the stored directory belongs to the generated table itself, so
        // its parent is reported as the target directory. Other modes report the stored directory
        // unchanged.
        if (Objects.equals(DCConst.CreateTableModeType.AUTOMATICTABLE,taskTablesPO.getTargetTableCreateMode())){
            dataSyncTaskFieldsVO.setTargetTableDirectoryId(metadataDirectory.getParentDirectoryId());
        }else {
            dataSyncTaskFieldsVO.setTargetTableDirectoryId(taskTablesPO.getTargetTableDirectoryId());
        }
        dataSyncTaskFieldsVO.setDataSyncTaskTableId(taskTablesPO.getId());
        dataSyncTaskFieldsVO.setFieldMappingMode(taskTablesPO.getFieldMappingMode());
        // The target table name is the directory's name, while directoryName below comes from the
        // parent directory.
        dataSyncTaskFieldsVO.setTargetTableName(metadataDirectory.getDirectoryName());
        dataSyncTaskFieldsVO.setId(taskTablesPO.getId());
        dataSyncTaskFieldsVO.setDirectoryName(parentMetadataDirectory.getDirectoryName());
        return dataSyncTaskFieldsVO;
    }


    /**
     * 获取表字段
     */
    private TableColumnsVO getTableColumns(DataSyncTaskFieldsPO syncTaskFieldsPO) {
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
        TableColumnsVO targetColumns = new TableColumnsVO();
        // A missing data item leaves the field size null; every other attribute comes from the
        // info item and the saved mapping.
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
        // Without a copy table id there is nothing to look up, so an empty list is returned rather
        // than null.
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
        List<TableColumnsVO> tableColumnsVOS = entityInfoItemVOList.stream().map(entityInfoItemVO -> {
            // This is one DAO query per info item, so the cost grows with the column count of the
            // copied table.
            DataSyncTaskFieldsPO taskField = iDataSyncDao.selectDataSyncTableFieldByInfoItemId(entityInfoItemVO.getInfoItemId(), null);
            TableColumnsVO targetColumns = new TableColumnsVO();
            targetColumns.setFieldSize(entityInfoItemVO.getDataLength());
            // The name comes from the data item name, whereas assembleTargetTableColumns uses the
            // info item name.
            targetColumns.setFieldName(entityInfoItemVO.getDataItemName());
            targetColumns.setFieldIsRequired(entityInfoItemVO.getIsRequired());
            targetColumns.setIsPrimaryKey(entityInfoItemVO.getIsPrimaryKey());
            // A field type is set only when some saved task field points at this info item.
            // Otherwise it stays unset.
            if (!ObjectUtils.isEmpty(taskField)) {
                targetColumns.setFieldType(taskField.getTargetFieldType());
            }
            targetColumns.setColumnsDelete(false);
            targetColumns.setInfoItemStatus(DCConst.TRUE);
            targetColumns.setTargetFieldId(entityInfoItemVO.getInfoItemId());
            return targetColumns;
        }).collect(Collectors.toList());
        // Sync system fields are removed after mapping, so the queries above still run for them.
        tableColumnsVOS=tableColumnsVOS.stream().filter(s->!isSyncSystemField(s.getFieldName())).collect(Collectors.toList());
        return tableColumnsVOS;
    }

    /**
     * The comparison ignores case and covers four sync fields. A null name matches none and yields
     * false.
     */
    public Boolean isSyncSystemField(String fieldName) {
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
        // The platform code is written into the nested files DTO before the tree is built, so that
        // DTO must not be null.
        getDataSourceTableTreeDTO.getGetDataTableFilesDTO().setPlatCode(platCode);

        List<DataSourceTableTreeVO> dataSourceTableTreeVOList = buildExistTree(iDataSyncDao.selectSyncTaskDataBaseNameAndDataTableByTaskId(getDataSourceTableTreeDTO.getSyncTaskId()),
                getDataSourceTableTreeDTO.getDatabaseBaseType(), getDataSourceTableTreeDTO.getGetDataTableFilesDTO());
        return ResultEntity.successMessage(dataSourceTableTreeVOList);
    }

    @Override
    public ResultEntity<Boolean> checkFieldMapping(String platCode, CheckTableInfoDTO checkTableInfoDTO) {
        // The checks run in a fixed order for each table, and the first failure on any table ends
        // the whole check. Reordering them changes which error the caller sees.
        List<DataSyncTableDTO> dataSyncTableList = checkTableInfoDTO.getDataSyncDirIdTable();
        if (!CollectionUtils.isEmpty(dataSyncTableList)){
            for (DataSyncTableDTO syncTableDTO : dataSyncTableList) {
                //判断目标字段是否不为空
                List<TableColumnsVO> targetTableColumns = syncTableDTO.getTargetColumns();
                List<TableColumnsVO> sourceTableColumns = syncTableDTO.getSourceColumns();

                if (checkPrimaryKey(sourceTableColumns)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TARGET_TABLE_FIELD_PRIMARY_KEY_IS_NOT_NULL.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TARGET_TABLE_FIELD_PRIMARY_KEY_IS_NOT_NULL.getMessage());
                }

                if (checkPrimaryKey(targetTableColumns)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_SOURCE_TABLE_FIELD_PRIMARY_KEY_IS_NOT_NULL.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_SOURCE_TABLE_FIELD_PRIMARY_KEY_IS_NOT_NULL.getMessage());
                }

                // Only source columns are checked for a null or empty name. A null list skips the
                // check.
                if (sourceTableColumns != null && sourceTableColumns.stream().anyMatch(tableColumn -> tableColumn.getFieldName() == null || tableColumn.getFieldName().isEmpty())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TARGET_TABLE_FIELD_IS_NOT_NULL.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_DATA_SYNC_TARGET_TABLE_FIELD_IS_NOT_NULL.getMessage());
                }

                //判断目标字段名称是否重复
                Set<String> columnNames = new HashSet<>();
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
                // The result map must hold a Boolean under "isDBKeyword". A missing key fails on
                // unboxing rather than passing.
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
        // A null or empty table list is reported as a successful check.
        return ResultEntity.successMessage(true);
    }

    /**
     * 校验是否包含内置字段
     */
    public boolean validateContainsBuiltInField(List<TableColumnsVO> targetTableColumns) {
        // A null or empty column list contains no built-in field.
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

    /**
     * Unlike isSyncSystemField, this match is case-sensitive and covers only the start-time and
     * sync-status fields. A name differing only in case is not caught here.
     */
    private boolean isBuiltInField(String fieldName) {
        return Objects.equals(fieldName, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME)) ||
                Objects.equals(fieldName, SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS));
    }
}
