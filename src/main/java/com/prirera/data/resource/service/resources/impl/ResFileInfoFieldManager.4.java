package com.prirera.data.resource.service.resources.impl;
import com.prirera.data.center.entity.dto.resource.metadata.InfoItemPropertyDTO;
import com.prirera.data.center.entity.dto.resource.metadata.SyncInformationMsgDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportDataItemDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.resources.IResFileInfoField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.DBKeywordUtil;
import com.prirera.framework.utils.RabbitMQUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Abstract base for file-table field operations. Every DAO is resolved through getDefaultCode(),
 * so a subclass decides which platform's tables these methods touch.
 */
@RefreshScope
public abstract class ResFileInfoFieldManager implements IResFileInfoField, IManage {
    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * Defaults to "mysql" when the property is absent. importDataItem does not read it, because a
     * local variable of the same name hides it there.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;


    @Override
    public ResultEntity<Boolean> updateFileInfoField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, String tokenId) {
        IResourceFileInfoFieldDao fileInfoFieldDao = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        IResourceFileInfoTableDao fileInfoTableDao = (IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);

        ResFileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(updateFileInfoFieldDTO.getFieldId());
        // A soft-deleted field is reported the same way as a missing one. The table check below
        // follows the same rule.
        if (fileInfoFieldPO != null && !DCConst.TRUE.equals(fileInfoFieldPO.getIsDelete())) {
            ResFileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(fileInfoFieldPO.getFileTableId());
            if (fileInfoTablePO != null && !DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
                // A system field cannot be made a primary key
                if (DCConst.TRUE.equals(fileInfoFieldPO.getIsSystem()) && DCConst.TRUE.equals(updateFileInfoFieldDTO.getIsPrimaryKey())) {
                    return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_SYS_FIELD_DO_NOT_SET_PRIMARY_KEY.getCode()), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_SYS_FIELD_DO_NOT_SET_PRIMARY_KEY.getMessage());
                }

                // The last business primary key of the table cannot be unset
                if (DCConst.FALSE.equals(updateFileInfoFieldDTO.getIsPrimaryKey()) && !fileInfoFieldPO.getIsPrimaryKey().equals(updateFileInfoFieldDTO.getIsPrimaryKey())) {
                    List<ResFileInfoFieldPO> allFileInfoField = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileInfoFieldPO.getFileTableId());
                    // The check passes only if some other field of the table is a primary key. For
                    // example, with fields A (key) and B, unsetting A is rejected, while unsetting
                    // A when B is also a key is allowed.
                    if (allFileInfoField.stream().noneMatch(f -> DCConst.TRUE.equals(f.getIsPrimaryKey()) && !f.getFieldId().equals(updateFileInfoFieldDTO.getFieldId()))) {
                        return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_LAST_PRIMARY_KEY.getCode()), "\u5b57\u6bb5\u3010" + fileInfoFieldPO.getFieldName() + "\u3011\u5df2\u662f\u8868\u4e2d\u6700\u540e\u4e00\u4e2a\u4e1a\u52a1\u4e3b\u952e\uff0c\u4e0d\u80fd\u53d6\u6d88");
                    }
                }

                ResultEntity<Boolean> resultEntity = checkFileInfoField(fileInfoTablePO.getFileTableId(), fileInfoFieldPO.getFieldId(), updateFileInfoFieldDTO.getFieldCode(), updateFileInfoFieldDTO.getFieldOrder(), updateFileInfoFieldDTO.getFieldCnName(), updateFileInfoFieldDTO.getFieldName(), getDefaultCode(), false);

                // A code of 0 means the checks passed. Any other result is returned to the caller
                // unchanged.
                if (!resultEntity.getCode().equals(0)) {
                    return resultEntity;
                }

                // A renamed field must not clash with another physical field name of the table
                if (!fileInfoFieldPO.getFieldName().equals(updateFileInfoFieldDTO.getFieldName())) {
                    List<ResFileInfoFieldPO> checkList = fileInfoFieldDao.getFieldByNameAndFileTableId(updateFileInfoFieldDTO.getFieldName(), fileInfoFieldPO.getFileTableId(), fileInfoFieldPO.getFieldId());
                    if (checkList.size() > 0) {
                        return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS.getCode()), "\u7269\u7406\u5b57\u6bb5\u540d\u79f0\u3010" + updateFileInfoFieldDTO.getFieldName() + "\u3011\u5df2\u5b58\u5728");

                    }
                }

                ResFileInfoFieldPO updateFileInfoFieldPO = new ResFileInfoFieldPO();
                resultEntity = needUpdateDBField(updateFileInfoFieldDTO, fileInfoFieldPO);
                if (resultEntity.getCode().intValue() != 0) {
                    return resultEntity;
                }
                // The database column has to be changed, so the field is marked as not yet synchronized
                if (Boolean.TRUE.equals(resultEntity.getObj())) {
                    // Set before the copy below. Spring's copyProperties writes every DTO property
                    // that the PO also has, null values included.
                    updateFileInfoFieldPO.setFieldStatus(DCConst.FALSE);
                }
                BeanUtils.copyProperties(updateFileInfoFieldDTO, updateFileInfoFieldPO);
                updateFileInfoFieldPO.setUpdateTime(new Date());
                // A null data range is cleared through its own DAO call. This happens before the
                // data item handling, so it has already run even if that handling fails.
                if (updateFileInfoFieldPO.getDataRange() == null) {
                    fileInfoFieldDao.setDataRangeNull(updateFileInfoFieldPO.getFieldId());
                }

                // Runs before the field row is written, so a repeated data item name stops the
                // update itself.
                resultEntity = handleDataItemInUpdateFileInfoField(updateFileInfoFieldDTO, fileInfoFieldPO,tokenId);
                if (resultEntity.getCode().intValue() != 0){
                    return resultEntity;
                }
                int num = fileInfoFieldDao.updateFileInfoFieldSelective(updateFileInfoFieldPO);
                if (num > 0) {
                    updateFileInfoToRecordLog(fileInfoTablePO, updateFileInfoFieldPO, fileInfoFieldPO, updateFileInfoFieldDTO.getTokenId());

                    // A changed primary key flag is synchronized to the metadata
                    if (!fileInfoFieldPO.getIsPrimaryKey().equals(updateFileInfoFieldDTO.getIsPrimaryKey())) {
                        ResFileInfoFieldPO updatedFileInfoField = fileInfoFieldDao.selectFileInfoField(updateFileInfoFieldPO.getFieldId());
                        sendSyncInformationToDBMsg(Arrays.asList(updatedFileInfoField), tokenId);
                    }

                    // Receives the field as it was before the update, together with the requested
                    // values.
                    makeDesensitization(fileInfoFieldPO, tokenId, updateFileInfoFieldDTO);
                    return ResultEntity.successMessage(true);
                } else {
                    return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_MODIFY_FILE_INFO_FIELD_TABLE_FAILED.getCode()), StatusCodeEnum.DATA_RESOURCE_MODIFY_FILE_INFO_FIELD_TABLE_FAILED.getMessage());
                }
            } else {
                return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode()), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
            }
        } else {
            return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_FIELD_NO_EXISTS.getCode()), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_FIELD_NO_EXISTS.getMessage());
        }
    }


    private ResultEntity handleDataItemInUpdateFileInfoField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, ResFileInfoFieldPO oldFileInfoFieldPO,String tokenId) {
        if (checkDataItemNameIsRepeat(updateFileInfoFieldDTO.getIsReference(), oldFileInfoFieldPO, tokenId,
                updateFileInfoFieldDTO.getDataItemId(), updateFileInfoFieldDTO.getFieldName(),
                updateFileInfoFieldDTO.getDataItemType())){
            return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_METADATA_PHYSICAL_FIELD_REPEAT.getCode()),"\u8be5\u6570\u636e\u5143\u7c7b\u578b\u4e0b\u5df2\u7ecf\u5b58\u5728\u7269\u7406\u5b57\u6bb5\u540d\u79f0\u4e3a\u3010" + updateFileInfoFieldDTO.getFieldName() + "\u3011\u7684\u6570\u636e\u5143");
        }
        // A field without a data item gets a new one
        if (oldFileInfoFieldPO.getDataItemId() == null) {
            addDataItemFromUpdateField(updateFileInfoFieldDTO, getDefaultCode(),tokenId);
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Returns true only when the field becomes referenced and the standard service reports the
     * name as existing for that type. With no data item id, this applies whenever nowIsReference
     * is TRUE. With an id, it applies only on a change from unreferenced to referenced, and the id
     * is passed along to the check. nowIsReference must not be null, and a null result object from
     * the client cannot be unboxed.
     */
    public boolean checkDataItemNameIsRepeat(Integer nowIsReference, ResFileInfoFieldPO fileInfoFieldPO
            , String tokenId,Long dataItemId, String dataItemName, String dataItemType) {
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        metadataEntityDataItemDTO.setDataItemName(dataItemName);
        metadataEntityDataItemDTO.setDataItemType(dataItemType);
        if (dataItemId == null) {
            if (nowIsReference.equals(DCConst.TRUE)) {
                boolean result = (boolean) dataStandardClient.checkDataItemNameIsExist(metadataEntityDataItemDTO, getDefaultCode(), tokenId).getObj();
                if (result) {
                    return true;
                }
            }
        } else {
            if (DCConst.FALSE.equals(fileInfoFieldPO.getIsReference()) && nowIsReference.equals(DCConst.TRUE)) {
                metadataEntityDataItemDTO.setDataItemId(dataItemId);
                boolean result = (boolean) dataStandardClient.checkDataItemNameIsExist(metadataEntityDataItemDTO, getDefaultCode(), tokenId).getObj();
                if (result) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Looks up the fields with the given ids in the file table and synchronizes them.
     * @param fileInfoFieldIdList ids of the fields to synchronize
     * @param tokenId
     * @param fileTableId id of the file table
     */
    private void sendSyncInformationToDBMsg(List<Long> fileInfoFieldIdList, String tokenId, Long fileTableId) {
        List<ResFileInfoFieldPO> allFileInfoFieldList = ((IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)).selectFileInfoFieldsByFileTableId(fileTableId);
        List<ResFileInfoFieldPO> syncFileInfoFieldList = new ArrayList<>();
        for(ResFileInfoFieldPO item: allFileInfoFieldList){
            if(fileInfoFieldIdList.contains(item.getFieldId())){
                syncFileInfoFieldList.add(item);
            }
        }
        sendSyncInformationToDBMsg(syncFileInfoFieldList, tokenId);
    }
    @Override
    public void sendSyncInformationToDBMsg(List<ResFileInfoFieldPO> fileInfoFieldList, String tokenId) {
        // All fields are treated as belonging to one table. The table id comes from the first
        // synchronized field, and only the first directory and first entity are used for every
        // item.
        if (CollectionUtils.isEmpty(fileInfoFieldList)) return;

        // Only fields whose status is set are synchronized
        List<ResFileInfoFieldPO> syncFileInfoFieldList = fileInfoFieldList.stream().filter(f -> DCConst.TRUE.equals(f.getFieldStatus())).collect(Collectors.toList());
        // Returns without publishing when nothing qualifies or no directory or entity exists.
        if (CollectionUtils.isEmpty(syncFileInfoFieldList)) return;
        IMetadataDao metadataDao = (IMetadataDao) ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
        List<MetadataDirectoryPO> metadataDirectoryList = metadataDao.selectDirectoryListByFileTableId(syncFileInfoFieldList.get(0).getFileTableId());
        if (CollectionUtils.isEmpty(metadataDirectoryList)) return;
        List<MetadataEntityPO> metadataEntityList = metadataDao.selectMetadataEntityByDirectoryId(metadataDirectoryList.get(0).getDirectoryId());
        if (CollectionUtils.isEmpty(metadataEntityList)) return;


        SyncInformationMsgDTO syncInformationMsgDTO = new SyncInformationMsgDTO();
        List<InfoItemPropertyDTO> informationMsgList = new ArrayList<>();
        for (ResFileInfoFieldPO item : syncFileInfoFieldList) {
            // Platform code and token are the same on every pass. Only one message is built per
            // call.
            syncInformationMsgDTO.setPlatCode(getDefaultCode());
            syncInformationMsgDTO.setTokenId(tokenId);
            InfoItemPropertyDTO informationMsg = new InfoItemPropertyDTO();
            informationMsg.setInfoItemId(item.getFieldId());
            informationMsg.setEntityId(metadataEntityList.get(0).getEntityId());
            informationMsg.setFileTableId(item.getFileTableId());
            informationMsg.setDataItemName(item.getFieldName());
            informationMsg.setIsRequired(item.getIsRequired());
            informationMsg.setIsPrimaryKey(item.getIsPrimaryKey());
            informationMsg.setDataType(item.getFieldType());
            informationMsgList.add(informationMsg);
        }
        syncInformationMsgDTO.setInformationMsgList(informationMsgList);
        // All items go out as one message with this routing name.
        RabbitMQUtil.publish("DC.Resource.syncMetadataInfoItems", syncInformationMsgDTO);
    }

    /**
     * Imports the queried data items as fields of the file table.
     *
     * @param importDataItemDTO
     * @return
     */
    @Override
    public ResultEntity<Boolean> importDataItem(ImportDataItemDTO importDataItemDTO) {
        // The entity id is used as the file table id. A missing table is not checked, so an absent
        // id fails here.
        ResFileInfoTablePO fileInfoTablePO = ((IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class))
                .selectFileInfoTable(importDataItemDTO.getEntityId());
        DataSourceVO dataSourceVO = null;
        if (fileInfoTablePO.getDataSourceId() != null) {
            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(),
                    importDataItemDTO.getTokenId()).getObj();
        }
        List<MetadataEntityDataItemVO> metadataEntityDataItemList = (List<MetadataEntityDataItemVO>) dataStandardClient
                .getMetadataEntityDataItemListByQuery(importDataItemDTO.getFilterModelList(), getDefaultCode(), importDataItemDTO.getTokenId()).getObj();
        List<ResFileInfoFieldPO> fileInfoFieldPOList = new ArrayList<>();
        // Fields are assembled before the keyword check. The check returns on the first keyword,
        // before any insert, so nothing is written in that case.
        assembleFileInfoField(metadataEntityDataItemList, fileInfoFieldPOList, importDataItemDTO);
        for (MetadataEntityDataItemVO metadataEntityDataItemVO : metadataEntityDataItemList) {
            // Data item names must not be keywords of the data source's database
            String dbType = null;
            // Without a data source there is no database type, and names are not checked against
            // keywords.
            if (dataSourceVO != null) {
                dbType = dataSourceVO.getType();
                if (DBKeywordUtil.isDBKeyword(metadataEntityDataItemVO.getDataItemName(), dbType)) {
                    return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_DATABASE_KEY_WORD.getCode()), "\u7269\u7406\u5b57\u6bb5\u540d\u79f0\u3010" + metadataEntityDataItemVO.getDataItemName() + "\u3011\u662f\u6570\u636e\u5e93\u5173\u952e\u5b57");
                }
            }
        }
        for (ResFileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
            ((IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)).insertFileInfoField(fileInfoFieldPO);
            // The rule copy needs the field's id, so it runs after the insert.
            if (!StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {
                copyDataItemDataRuleInstance(fileInfoFieldPO.getDataRule(), fileInfoFieldPO.getFieldId(), fileInfoFieldPO.getDataItemId(), importDataItemDTO.getTokenId());
            }
            // Each inserted field raises its data item's instance count by one.
            dataStandardClient.updateInstanceCount(fileInfoFieldPO.getDataItemId(), true, getDefaultCode(), importDataItemDTO.getTokenId());
        }
        return ResultEntity.successMessage(true);
    }

    @Override
    public ResultEntity<String> cancelDataItem(Long fileInfoField, String tokenId) {
        IResourceFileInfoFieldDao fileInfoFieldDao = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        ResFileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(fileInfoField);
        // The old data item's instance count is lowered before the replacement is built.
        dataStandardClient.updateInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), tokenId);
        // The field gets its own new data item built from the old one and the field's properties
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        MetadataEntityDataItemVO oldMetadataEntityDataItemVO = (MetadataEntityDataItemVO) (dataStandardClient.getMetadataEntityDataItemById(fileInfoFieldPO.getDataItemId(),
                getDefaultCode(), tokenId)).getObj();
        // Copies all values of the old item. The lines below then reset identity, counters and
        // deletion state, and take name, type and size from the field.
        BeanUtils.copyProperties(oldMetadataEntityDataItemVO, metadataEntityDataItemDTO);
        metadataEntityDataItemDTO.setDataItemType("0");
        metadataEntityDataItemDTO.setDataItemId(null);
        metadataEntityDataItemDTO.setInstanceCount(0);
        metadataEntityDataItemDTO.setSyncInstanceCount(0);
        metadataEntityDataItemDTO.setIsDelete(DCConst.FALSE);
        metadataEntityDataItemDTO.setDataItemCode(null);
        metadataEntityDataItemDTO.setDataItemName(fileInfoFieldPO.getFieldName());
        metadataEntityDataItemDTO.setDataItemCnName(fileInfoFieldPO.getFieldCnName());
        metadataEntityDataItemDTO.setDescription(fileInfoFieldPO.getDescription());
        metadataEntityDataItemDTO.setDataType(fileInfoFieldPO.getFieldType());
        metadataEntityDataItemDTO.setDataLength(fileInfoFieldPO.getFieldLength());
        metadataEntityDataItemDTO.setDataScale(fileInfoFieldPO.getFieldScale());
        metadataEntityDataItemDTO.setDataItemId(null);
        MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) (dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO,
                getDefaultCode(), tokenId)).getObj();
        // The field now points at its own new item. It is marked unreferenced and unsynchronized,
        // so sendSyncInformationToDBMsg skips it until its status is set again.
        fileInfoFieldPO.setDataItemId(metadataEntityDataItemVO.getDataItemId());
        fileInfoFieldPO.setFieldStatus(DCConst.FALSE);
        fileInfoFieldPO.setIsReference(DCConst.FALSE);
        fileInfoFieldPO.setUpdateTime(new Date());
        fileInfoFieldDao.updateFileInfoFieldSelective(fileInfoFieldPO);
        ResFileInfoTablePO fileInfoTablePO = ((IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class)).selectFileInfoTable(fileInfoFieldPO.getFileTableId());
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("\u4fee\u6539\u5b57\u6bb5 \u4fee\u6539\u6587\u4ef6\u8868\u3010").append(fileInfoTablePO.getFileTableName()).append("\u3011\u4e2d\u5b57\u6bb5\u3010").append(fileInfoFieldPO.getFieldName());
        logMsg.append("\u3011\u53d6\u6d88\u6570\u636e\u5143\u3010").append(oldMetadataEntityDataItemVO.getDataItemName()).append("\u3011");
        logSystemInfo(logMsg.toString(), getDefaultCode(), tokenId);
        // The caller receives the new data item id as text.
        return ResultEntity.successMessage(metadataEntityDataItemVO.getDataItemId().toString());
    }

}
