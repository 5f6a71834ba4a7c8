package com.prirera.data.resource.service.datasync.impl;

import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.dto.datasync.DataSyncTableDTO;
import com.prirera.data.resource.entity.dto.datasync.SaveDataSyncTaskDTO;
import com.prirera.data.resource.entity.dto.metadata.AddItemInfoParamDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateFieldDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskFieldsPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.datasync.TableColumnsVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.datasync.IDataSyncService;
import com.prirera.data.resource.service.datasync.impl.handle.FieldTypeValidatorHandler;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IResAndDataDirEntity;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.flink.entity.cdc.StructChangeMsg;
import com.prirera.flink.util.DatabaseHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * Service that turns sync-task table and column settings into metadata entities, info items, data
 * items and directories, using the data standard client and the per-platform managers.
 */
@Service
public class DataSyncServiceImpl implements IDataSyncService {

    @Autowired
    IDataSyncDao iDataSyncDao;

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    IResAndDataDirEntity iResAndDataDirEntity;

    /**
     * 单表配置类型——已存在表
     */
    private static final Integer EXIST_TABLE = 0x1;

    private static final Integer DEFAULT_LENGTH = -10;

    /**
     * Has three paths. For an existing target table (EXIST_TABLE) it only looks up the mapped
     * target field and returns it, without writing anything. For other modes with a target field
     * id, it rewrites that item from the source column and returns it read back. Otherwise it
     * creates a data item and an info item and returns a VO copied from the saved PO. The count
     * argument is not read.
     */
    private MetadataEntityInfoItemVO saveMetadataEntityInfoItem(DataSyncTableDTO dataSyncTableDTO, MetadataEntityVO metadataEntityVO, String dbType, String tokenId, TableColumnsVO tableColumnsVO, String platCode, int count) {
        SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO =null;
        // Parsed once here. The keys "type", "length" and "dataScale" are read further down.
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
            IInfoItem iInfoItem = (IInfoItem) ServiceUtil.getInfoItemManager(((String) platCode), IInfoItem.class);
            // Only this lookup passes isRes through; the other paths always use the DATA category.
            ResultEntity<?> metadataEntityInfoItemById = iInfoItem.getMetadataEntityInfoItemById(tableColumnsVO.getTargetFieldId(), platCode, tokenId, metadataEntityVO.getEntityId(), metadataEntityVO.getDirectoryId(), dataSyncTableDTO.getIsRes());

            return (MetadataEntityInfoItemVO)metadataEntityInfoItemById.getObj();
        }
        /**
         * 目标表非已存在表
         */
        else {
            // With no target field id, control leaves the if/else and falls through to the
            // creation path below.
            if (tableColumnsVO.getTargetFieldId() != null) {
                IInfoItem iInfoItem = (IInfoItem) ServiceUtil.getInfoItemManager(((String) platCode), IInfoItem.class);
                ResultEntity<?> metadataEntityInfoItemById = iInfoItem.getMetadataEntityInfoItemById(tableColumnsVO.getTargetFieldId(), platCode, tokenId, metadataEntityVO.getEntityId(), metadataEntityVO.getDirectoryId(), DCConst.DataResourceCategory.DATA);
                MetadataEntityInfoItemVO metadataEntityInfoItemVO = (MetadataEntityInfoItemVO)metadataEntityInfoItemById.getObj();
                /**
                 * 构建更新字段DTO
                 */
                UpdateFieldDTO updateFieldDTO = buildUpdateFieldDTO(dataSyncTableDTO, tableColumnsVO, metadataEntityInfoItemVO);
                // Set here because buildUpdateFieldDTO leaves isResources and platCode unset.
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

                // These two lines decide the final names. Both take the source column name and
                // replace the data item name copied from the DTO just above.
                metadataEntityInfoItemPO.setInfoItemName(tableColumnsVO.getFieldName());
                metadataEntityInfoItemPO.setDataItemName(tableColumnsVO.getFieldName());
                //设置实体id
                metadataEntityInfoItemPO.setEntityId(metadataEntityVO.getEntityId());
                //设置启用状态
                metadataEntityInfoItemPO.setInfoItemStatus(0x1);
                // This replaces the data type copied from the DTO, but only for mysql, sqlserver
                // and postgresql. Any other dbType keeps the DTO's value, which
                // buildUpdateFieldDTO always maps with the MySQL parser.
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
                MetadataManager.saveCommonField(metadataEntityInfoItemPO, metadataEntityVO.getDirectoryId(), metadataEntityVO.getEntityId(),platCode, DCConst.DataResourceCategory.DATA, tokenId, null);
                // Reads the item back after saving so the caller gets the stored values. This
                // lookup is keyed by the task's target table directory id, not the entity's
                // directory id used for the first lookup.
                ResultEntity<?> metadataEntityInfoItemVOSync = ((IInfoItem) ServiceUtil.getInfoItemManager(((String) platCode), IInfoItem.class)).getMetadataEntityInfoItemById(metadataEntityInfoItemVO.getInfoItemId(), platCode,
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
        // The order comes straight from the standard service's current maximum. A null result
        // becomes 1.
        ResultEntity<?> fieldNameOrderMax = dataStandardClient.getFieldNameOrderMax(metadataEntityVO.getEntityId(), DCConst.DataResourceCategory.DATA,platCode, tokenId);
        Integer order = (Integer) fieldNameOrderMax.getObj();
        //设置实体排序值
        metadataEntityInfoItemPO.setInfoItemOrder(order==null?1:order);
        //设置实体id
        metadataEntityInfoItemPO.setEntityId(metadataEntityVO.getEntityId());
        //设置启用状态
        metadataEntityInfoItemPO.setInfoItemStatus(0x1);
        //获取小数长度
        metadataEntityInfoItemPO.setDataScale((Integer) paramsMap.get("dataScale"));
        // A data type is set only for mysql, sqlserver and postgresql. Any other dbType leaves it
        // null.
        String type = (String)paramsMap.get("type");
        if ("mysql".equals(dbType)) {
            metadataEntityInfoItemPO.setDataType(DatabaseHelper.parseMysqlTypeToStandard(type));

        } else if("sqlserver".equals(dbType)){
            metadataEntityInfoItemPO.setDataType(DatabaseHelper.parseSqlServerTypeToStandard(type));
        }
        else if("postgresql".equals(dbType)){
            metadataEntityInfoItemPO.setDataType(DatabaseHelper.parsePostgreSqlTypeToStandard(type));
        }
        // addItemInfoParamDTO is freshly built, so its data type is null when getDataLength reads
        // it.
        metadataEntityInfoItemPO.setDataLength(getDataLength(tableColumnsVO.getFieldSize(), paramsMap, addItemInfoParamDTO));

        // The data item is created before the info item is saved so that its id can be linked. A
        // null result leaves dataItemId null.
        MetadataEntityDataItemVO itemVO = addDataItemFromAddField(metadataEntityInfoItemPO,platCode, tokenId);
        metadataEntityInfoItemPO.setDataItemId(itemVO==null?null:itemVO.getDataItemId());
        MetadataManager.saveCommonField(metadataEntityInfoItemPO, metadataEntityVO.getDirectoryId(), metadataEntityVO.getEntityId(),platCode, DCConst.DataResourceCategory.DATA, tokenId, null);
        MetadataEntityInfoItemVO entityInfoItemVO =null;
        try {
            entityInfoItemVO = MetadataEntityInfoItemVO.class.newInstance();
        } catch (Exception e) {

        }
        // The returned VO is a property copy of the PO, not a read back from storage.
        BeanUtils.copyProperties(metadataEntityInfoItemPO,entityInfoItemVO);

        return entityInfoItemVO;
    }
    /**
     * Builds a standard data item from the PO's type, length, scale, rule and range. The Chinese
     * name comes from the info item name, which the caller sets to the column name. Returns null
     * when the client result carries no object.
     */
    private MetadataEntityDataItemVO addDataItemFromAddField(MetadataEntityInfoItemPO param,String platCode,String tokenId) {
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
     * A missing parsed "length" returns null at once, and fieldSize is ignored. Otherwise a
     * non-null fieldSize wins over the parsed length, and -1 from either source becomes
     * DEFAULT_LENGTH. For example: length 20 with fieldSize null gives 20; length 20 with
     * fieldSize 50 gives 50; length -1 with fieldSize null gives -10.
     */
    private Integer getDataLength(Integer fieldSize, Map<String, Object> paramsMap, AddItemInfoParamDTO addItemInfoParamDTO) {
        Integer length = (Integer) paramsMap.get("length");
        if (ObjectUtils.isEmpty(length)) {
            return length;
        }
        // Data type "DateTime" yields no length.
        if (Objects.equals(addItemInfoParamDTO.getDataType(), "DateTime")) {
            return null;
        }
        if (ObjectUtils.isEmpty(fieldSize)) {
            return length == -0x1 ? DEFAULT_LENGTH : length;
        }
        return fieldSize == -0x1 ? DEFAULT_LENGTH : fieldSize;
    }

    /**
     * Builds the update from the task column. The type always goes through the MySQL mapping
     * whatever the source database is, and the directory is the copy table directory. isResources
     * and platCode are left for the caller to set.
     */
    private UpdateFieldDTO buildUpdateFieldDTO(DataSyncTableDTO dataSyncTableDTO, TableColumnsVO tableColumnsVO, MetadataEntityInfoItemVO metadataEntityInfoItemVO) {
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
     * Builds the update from a structure-change message. It loads the mapping row and its task to
     * find the source data source, then picks the type parser by that source's type. Primary key
     * and required are reset to 0, and the status is kept from the existing item. A null mapping
     * row, task or data source result ends in NullPointerException.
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
            // saveMetadaEntity returns a success result only when the directory name already
            // matches. After it saves a directory it returns null, which falls through to the same
            // success below.
            ResultEntity<Boolean> successMessage = saveMetadaEntity(metadataEntityVO, tokenId, syncTableDTO,platCode);
            if (successMessage != null ) {
                return successMessage;
            }
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Saves an item-info directory named and coded after the target table. Its parent is the copy
     * table directory's parent, and it takes the entity's directory id. Spring's copyProperties
     * throws IllegalArgumentException if the directory lookup returns null.
     */
    private ResultEntity<Boolean> saveMetadaEntity(MetadataEntityVO metadataEntityVO, String tokenId, DataSyncTableDTO syncTableDTO,String platCode) {
        MetadataDirectoryPO metadataDirectoryPO = iResAndDataDirEntity.selectDirectoryByDirectoryId(syncTableDTO.getCopyTableDirectoryId(), DCConst.DataResourceCategory.DATA,platCode);
        MetadataDirectoryVO metadataDirectoryVO = new MetadataDirectoryVO();
        BeanUtils.copyProperties(metadataDirectoryPO, metadataDirectoryVO);
        if (!Objects.isNull(metadataDirectoryVO)) {
            // A copy directory already named after the target table counts as done, so nothing is
            // saved.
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

}
