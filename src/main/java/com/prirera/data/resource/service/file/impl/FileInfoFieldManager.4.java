package com.prirera.data.resource.service.file.impl;
import com.prirera.data.center.entity.dto.resource.metadata.InfoItemPropertyDTO;
import com.prirera.data.center.entity.dto.resource.metadata.SyncInformationMsgDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportDataItemDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.service.file.IFileInfoField;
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

@RefreshScope
public abstract class FileInfoFieldManager implements IFileInfoField, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * The default is mysql when the property is absent. The class is refresh scoped, so a changed
     * value is read when the bean is rebuilt.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    @Override
    public ResultEntity<Boolean> updateFileInfoField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, String tokenId) {
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        IFileInfoTableDao fileInfoTableDao = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);
        FileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(updateFileInfoFieldDTO.getFieldId());
        // A soft-deleted field counts as missing, and so does a soft-deleted table below.
        if (fileInfoFieldPO == null || DCConst.TRUE.equals(fileInfoFieldPO.getIsDelete())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_FIELD_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_FIELD_NO_EXISTS.getMessage());
        }
        FileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(fileInfoFieldPO.getFileTableId());
        if (fileInfoTablePO == null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
        }
        // A system field may never become a primary key. This check comes before any other rule is
        // evaluated.
        if (DCConst.TRUE.equals(fileInfoFieldPO.getIsSystem()) && DCConst.TRUE.equals(updateFileInfoFieldDTO.getIsPrimaryKey())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_SYS_FIELD_DO_NOT_SET_PRIMARY_KEY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_INFO_SYS_FIELD_DO_NOT_SET_PRIMARY_KEY.getMessage());
        }
        // 取消主键时，需要判断文件资源表内是否还有其他业务主键
        if (DCConst.FALSE.equals(updateFileInfoFieldDTO.getIsPrimaryKey()) && !fileInfoFieldPO.getIsPrimaryKey().equals(updateFileInfoFieldDTO.getIsPrimaryKey())) {
            // Runs only when the flag really changes to FALSE. If no field other than this one in
            // the same table is still a business primary key, the change is refused, so a table
            // always keeps at least one.
            List<FileInfoFieldPO> allFileInfoField = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileInfoFieldPO.getFileTableId());
            // 去除需要更新的记录之后，如果没有剩余的业务主键，则提示错误不进行更新。
            if (!allFileInfoField.stream().anyMatch(f -> DCConst.TRUE.equals(f.getIsPrimaryKey()) && !f.getFieldId().equals(updateFileInfoFieldDTO.getFieldId()))) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_LAST_PRIMARY_KEY.getCode(),
                        "字段【" + fileInfoFieldPO.getFieldName() + "】已是表中最后一个业务主键，不能取消");
            }
        }
        ResultEntity<Boolean> resultEntity = checkFileInfoField(fileInfoTablePO.getFileTableId(), fileInfoFieldPO.getFieldId(),
                updateFileInfoFieldDTO.getFieldCode(), updateFileInfoFieldDTO.getFieldOrder(),
                updateFileInfoFieldDTO.getFieldCnName(), updateFileInfoFieldDTO.getFieldName(), getDefaultCode(), false);
        // Any non-zero code from the common field checks is returned to the caller unchanged.
        if (!resultEntity.getCode().equals(0)) {
            return resultEntity;
        }
        // Runs only when the name actually changes. The query excludes this field's own id, so
        // keeping the same name never matches itself.
        if (!fileInfoFieldPO.getFieldName().equals(updateFileInfoFieldDTO.getFieldName())) {
            List<FileInfoFieldPO> checkList = fileInfoFieldDao.getFieldByNameAndFileTableId(updateFileInfoFieldDTO.getFieldName(), fileInfoFieldPO.getFileTableId(), fileInfoFieldPO.getFieldId());
            if (checkList.size() > 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS.getCode(),
                        "物理字段名称【" + updateFileInfoFieldDTO.getFieldName() + "】已存在");
            }
        }
        FileInfoFieldPO updateFileInfoFieldPO = new FileInfoFieldPO();
        resultEntity = needUpdateDBField(updateFileInfoFieldDTO, fileInfoFieldPO);
        if (resultEntity.getCode().intValue() != 0) {
            return resultEntity;
        }
        // Boolean.TRUE.equals also treats a null result object as "no physical change". A FALSE
        // fieldStatus keeps the field out of the sync message below.
        if (Boolean.TRUE.equals(resultEntity.getObj())) {
            // 需要修改数据库物理表字段
            updateFileInfoFieldPO.setFieldStatus(DCConst.FALSE);
        }
        // 数据处理
        BeanUtils.copyProperties(updateFileInfoFieldDTO, updateFileInfoFieldPO);
        updateFileInfoFieldPO.setUpdateTime(new Date());

        // 脱敏范围为空时，先将库中该字段的脱敏范围置空
        if(updateFileInfoFieldPO.getDataRange() == null){
            // Clears the stored range before the selective update. This step runs even when the
            // data item step below returns an error.
            fileInfoFieldDao.setDataRangeNull(updateFileInfoFieldPO.getFieldId());
        }

        resultEntity = handleDataItemInUpdateFileInfoField(updateFileInfoFieldDTO, fileInfoFieldPO, tokenId);
        if (resultEntity.getCode().intValue() != 0) {
            return resultEntity;
        }
        int num = fileInfoFieldDao.updateFileInfoFieldSelective(updateFileInfoFieldPO);
        // Zero updated rows is reported as a modify failure. The log, sync message and
        // desensitization follow only a successful update.
        if (num > 0) {
            // 文件资源表字段信息修改成功
            updateFileInfoToRecordLog(fileInfoTablePO, updateFileInfoFieldPO, fileInfoFieldPO, updateFileInfoFieldDTO.getTokenId());
            // 主键标识发生变化时，发送字段同步消息
            if (!fileInfoFieldPO.getIsPrimaryKey().equals(updateFileInfoFieldDTO.getIsPrimaryKey())) {
                // Reads the row again after the update so the message carries the stored values
                // rather than the request values. It is sent only when the primary key flag
                // changed.
                FileInfoFieldPO updatedFileInfoField = fileInfoFieldDao.selectFileInfoField(updateFileInfoFieldPO.getFieldId());
                sendSyncInformationToDBMsg(Arrays.asList(updatedFileInfoField), tokenId);
            }
            // 处理字段脱敏
            this.makeDesensitization(fileInfoFieldPO, tokenId, updateFileInfoFieldDTO);
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_MODIFY_FILE_INFO_FIELD_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_MODIFY_FILE_INFO_FIELD_TABLE_FAILED.getMessage());
        }
    }

    private ResultEntity handleDataItemInUpdateFileInfoField(UpdateFileInfoFieldDTO updateFileInfoFieldDTO, FileInfoFieldPO oldFileInfoFieldPO, String tokenId) {
        // 检查数据元名称是否重复
        if (checkDataItemNameIsRepeat(updateFileInfoFieldDTO.getIsReference(), oldFileInfoFieldPO, tokenId, updateFileInfoFieldDTO.getDataItemId(), updateFileInfoFieldDTO.getFieldName(), updateFileInfoFieldDTO.getDataItemType())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_METADATA_PHYSICAL_FIELD_REPEAT.getCode(), "该数据元类型下已经存在物理字段名称为【" + updateFileInfoFieldDTO.getFieldName() + "】的数据元");
        }
        // 字段原先没有数据元时，根据修改内容创建数据元
        if (oldFileInfoFieldPO.getDataItemId() == null) {
            // 创建新的数据元
            addDataItemFromUpdateField(updateFileInfoFieldDTO, getDefaultCode(), tokenId);
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 检查数据元名称是否重复
     *
     * @return 重复时返回true
     */
    public boolean checkDataItemNameIsRepeat(Integer nowIsReference, FileInfoFieldPO fileInfoFieldPO, String tokenId, Long dataItemId, String dataItemName, String dataItemType) {
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        metadataEntityDataItemDTO.setDataItemName(dataItemName);
        metadataEntityDataItemDTO.setDataItemType(dataItemType);
        // Without a data item id, the name is checked only when the field now references a data
        // item. With an id, it is checked only on a switch from not referencing to referencing.
        // nowIsReference must be non-null on those paths, and the client must return a Boolean in
        // obj, because a null fails unboxing.
        if (dataItemId == null) {
            if (nowIsReference.equals(DCConst.TRUE)) {
                // 没有数据元ID时，检查重复不传dataItemId
                boolean result = (boolean) dataStandardClient.checkDataItemNameIsExist(metadataEntityDataItemDTO, getDefaultCode(), tokenId).getObj();
                if (result) {
                    return true;
                }
            }
        } else {
            // 原来不引用数据元、现在改为引用时，需要检查数据元的重复性
            if (DCConst.FALSE.equals(fileInfoFieldPO.getIsReference())) {
                if (nowIsReference.equals(DCConst.TRUE)) {
                    // 检查数据元是否在数据元库中重复的时候需要校验dataItemId
                    metadataEntityDataItemDTO.setDataItemId(dataItemId);
                    boolean result = (boolean) dataStandardClient.checkDataItemNameIsExist(metadataEntityDataItemDTO, getDefaultCode(), tokenId).getObj();
                    if (result) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 从文件资源表的字段中选出指定ID的字段，发送字段同步消息
     */
    private void sendSyncInformationToDBMsg(List<Long> fileInfoFieldIdList, String tokenId, Long fileTableId) {
        List<FileInfoFieldPO> allFileInfoFieldList = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileTableId);
        List<FileInfoFieldPO> syncFileInfoFieldList = new ArrayList<>();
        for (FileInfoFieldPO item : allFileInfoFieldList) {
            if (fileInfoFieldIdList.contains(item.getFieldId())) {
                syncFileInfoFieldList.add(item);
            }
        }
        sendSyncInformationToDBMsg(syncFileInfoFieldList, tokenId);
    }

    /**
     * 通过消息队列发送字段同步消息
     */
    @Override
    public void sendSyncInformationToDBMsg(List<FileInfoFieldPO> fileInfoFieldList, String tokenId) {
        if (!CollectionUtils.isEmpty(fileInfoFieldList)) {
            // Only fields whose fieldStatus is TRUE are published. Fields set to FALSE in the
            // update path or by cancelDataItem are left out of the message until their status is
            // TRUE again.
            List<FileInfoFieldPO> syncFileInfoFieldList = fileInfoFieldList.stream().filter(f -> DCConst.TRUE.equals(f.getFieldStatus())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(syncFileInfoFieldList)) {
                return;
            }
            // 查询文件资源表对应的元数据目录和实体
            IMetadataDao metadataDao = (IMetadataDao) ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
            // All fields are assumed to belong to one table. The table id of the first field
            // selects the directory, and every message item gets the first entity of the first
            // directory.
            List<MetadataDirectoryPO> metadataDirectoryList = metadataDao.selectDirectoryListByFileTableId(syncFileInfoFieldList.get(0).getFileTableId());
            if (CollectionUtils.isEmpty(metadataDirectoryList)) {
                return;
            }
            List<MetadataEntityPO> metadataEntityList = metadataDao.selectMetadataEntityByDirectoryId(metadataDirectoryList.get(0).getDirectoryId());
            if (CollectionUtils.isEmpty(metadataEntityList)) {
                return;
            }
            SyncInformationMsgDTO syncInformationMsgDTO = new SyncInformationMsgDTO();
            List<InfoItemPropertyDTO> informationMsgList = new ArrayList<>();
            for (FileInfoFieldPO item : syncFileInfoFieldList) {
                // These values are the same on every pass, so setting them once per item gives the
                // same result.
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
            // All selected fields go out in one message on this routing name.
            RabbitMQUtil.publish("DC.Resource.syncMetadataInfoItems", syncInformationMsgDTO);
        }
    }

    /**
     * 导入文件资源表字段。
     */
    @Override
    public ResultEntity<Boolean> importDataItem(ImportDataItemDTO importDataItemDTO) {
        // The entity id of the import is used as the file table id. The table must exist.
        FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).selectFileInfoTable(importDataItemDTO.getEntityId());
        DataSourceVO dataSourceVO = null;
        if (fileInfoTablePO.getDataSourceId() != null) {
            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), importDataItemDTO.getTokenId()).getObj();
        }
        // 获取数据元数据
        List<MetadataEntityDataItemVO> metadataEntityDataItemList = (List<MetadataEntityDataItemVO>) dataStandardClient.getMetadataEntityDataItemListByQuery(importDataItemDTO.getFilterModelList(), getDefaultCode(), importDataItemDTO.getTokenId()).getObj();
        List<FileInfoFieldPO> fileInfoFieldPOList = new ArrayList<>();
        assembleFileInfoField(metadataEntityDataItemList, fileInfoFieldPOList, importDataItemDTO);
        // 校验物理字段名称是否为数据库关键字
        String dbType = null;
        // Names are checked only when the table has a data source, using that source's type rather
        // than the configured dbType. One keyword name rejects the whole import before any field
        // is inserted.
        for (MetadataEntityDataItemVO metadataEntityDataItemVO : metadataEntityDataItemList) {
            if (dataSourceVO != null) {
                dbType = dataSourceVO.getType();
                if (DBKeywordUtil.isDBKeyword(metadataEntityDataItemVO.getDataItemName(), dbType)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_DATABASE_KEY_WORD.getCode(),
                            "物理字段名称【" + metadataEntityDataItemVO.getDataItemName() + "】是数据库关键字");
                }
            }
        }
        for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
            // The rule copy and the count update use the field id and data item id as held after
            // the insert.
            ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).insertFileInfoField(fileInfoFieldPO);
            // 有数据规则时复制数据规则实例
            if (!StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {
                copyDataItemDataRuleInstance(fileInfoFieldPO.getDataRule(), fileInfoFieldPO.getFieldId(), fileInfoFieldPO.getDataItemId(), importDataItemDTO.getTokenId());
            }
            // 更新数据元引用次数
            dataStandardClient.updateInstanceCount(fileInfoFieldPO.getDataItemId(), true, getDefaultCode(), importDataItemDTO.getTokenId());
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 取消字段引用的数据元，并为字段新建一个数据元。
     *
     * @return 新数据元的ID
     */
    @Override
    public ResultEntity<String> cancelDataItem(Long fileInfoField, String tokenId) {
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        FileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(fileInfoField);
        // 更新原来的数据元应用次数-1
        dataStandardClient.updateInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), tokenId);
        // 以原数据元为基础构造新的数据元，引用次数为0
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        MetadataEntityDataItemVO oldMetadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(fileInfoFieldPO.getDataItemId(), getDefaultCode(), tokenId).getObj();
        BeanUtils.copyProperties(oldMetadataEntityDataItemVO, metadataEntityDataItemDTO);
        // 名称、类型、长度、精度等属性取自当前字段
        metadataEntityDataItemDTO.setDataItemType("0");
        // Clearing the id and code makes the add call create a separate data item instead of
        // touching the old one.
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
        // 新增数据元（不做校验）
        MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO)dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, getDefaultCode(), tokenId).getObj();
        // 字段改为指向新数据元，并取消引用
        fileInfoFieldPO.setDataItemId(metadataEntityDataItemVO.getDataItemId());
        // A FALSE status keeps the field out of sync messages. With a FALSE reference flag, later
        // updates go through the non-referenced duplicate checks.
        fileInfoFieldPO.setFieldStatus(DCConst.FALSE);
        fileInfoFieldPO.setIsReference(DCConst.FALSE);
        fileInfoFieldPO.setUpdateTime(new Date());
        fileInfoFieldDao.updateFileInfoFieldSelective(fileInfoFieldPO);
        // 记录取消数据元的日志
        FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).selectFileInfoTable(fileInfoFieldPO.getFileTableId());
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("修改字段 修改文件表【").append(fileInfoTablePO.getFileTableName()).append("】中字段【").append(fileInfoFieldPO.getFieldName());
        // Uses the name of the old data item, read before the field was repointed.
        logMsg.append("】取消数据元【").append(oldMetadataEntityDataItemVO.getDataItemName()).append("】");
        logSystemInfo(logMsg.toString(), getDefaultCode(), tokenId);

        // Returns the id of the newly created data item as text.
        return ResultEntity.successMessage(metadataEntityDataItemVO.getDataItemId().toString());
    }
}
