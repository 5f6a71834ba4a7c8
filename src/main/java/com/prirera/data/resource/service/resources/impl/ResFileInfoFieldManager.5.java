package com.prirera.data.resource.service.resources.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckDataItemNameDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportDataItemDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.file.impl.FileInfoFieldManager;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.data.resource.service.resources.IResFileInfoField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.DBKeywordUtil;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@RefreshScope
public abstract class ResFileInfoFieldManager implements IResFileInfoField, IManage{
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    IMetadataField metadataField;


    /**
     * Checks a batch of physical names (isDataItemName true) or field codes (false) against one
     * file table and returns the first error found.
     */
    @Override
    public ResultEntity<Boolean> checkDataItemNameIsUse(BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO) {
        if (!StringUtils.isEmpty(batchCheckDataItemNameParamDTO.getEntityId())) {
            IResourceFileInfoTableDao resourceFileInfoTableDao = ServiceUtil.getResFileInfoTableDao(this.getDefaultCode(), IResourceFileInfoTableDao.class);
            ResFileInfoTablePO entity = resourceFileInfoTableDao.selectFileInfoTable(batchCheckDataItemNameParamDTO.getEntityId());
            if (entity != null) {

                IResourceFileInfoFieldDao resourceFileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class);
                List<ResFileInfoFieldPO> fileInfoFieldPOList = resourceFileInfoFieldDao.selectFileInfoFieldsByFileTableId(batchCheckDataItemNameParamDTO.getEntityId());

                List<CheckDataItemNameDTO> checkDataItemNameListDTO = batchCheckDataItemNameParamDTO.getCheckDataItemNameList();

                // The built-in field check applies only when a single item is sent and it is
                // marked as primary key.
                if (checkDataItemNameListDTO.size() == 1 && batchCheckDataItemNameParamDTO.getIsDataItemName() && DCConst.TRUE.equals(checkDataItemNameListDTO.get(0).getIsPrimaryKey()) && checkFileInfoFieldNameIsFiledName(checkDataItemNameListDTO.get(0).getDataItemName()) && batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), "物理字段名称【" + checkDataItemNameListDTO.get(0).getDataItemName() + "】为主键时不能和文件表内置字段相同");

                }


                // Repeats within the batch are reported before anything is compared with the
                // stored fields.
                String dataItemName = checkFieldCode(checkDataItemNameListDTO);
                if (!"".equals(checkFieldCode(checkDataItemNameListDTO))) {
                    if (batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(), "物理字段名称【" + dataItemName + "】已存在");
                    } else {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(), "字段编码【" + dataItemName + "】已存在");
                    }
                }
                // Stops at the first failing item; for each item the order is null name, clash
                // with a stored field, then database keyword.
                for (CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO) {
                    if (checkDataItemNameDTO.getDataItemName() == null) {
                        if (batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_NULL.getCode(), "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "不能为空");
                        } else {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_IS_NULL.getCode(), "字段编码【" + checkDataItemNameDTO.getDataItemName() + "不能为空");
                        }
                    }
                    if (checkFieldCode(checkDataItemNameDTO.getInfoItemId(), checkDataItemNameDTO.getDataItemName(), fileInfoFieldPOList, batchCheckDataItemNameParamDTO.getTokenId(), batchCheckDataItemNameParamDTO.getIsDataItemName())) {
                        if (batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(), "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】已存在");
                        } else {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(), "字段编码【" + checkDataItemNameDTO.getDataItemName() + "】已存在");
                        }
                    }
                    // The default is written back onto the request, so the keyword check and any
                    // later reader of the request see the mysql dialect.
                    if (batchCheckDataItemNameParamDTO.getDbType() == null) {
                        batchCheckDataItemNameParamDTO.setDbType("mysql");
                    }
                    if (batchCheckDataItemNameParamDTO.getIsDataItemName() && DBKeywordUtil.isDBKeyword(checkDataItemNameDTO.getDataItemName(), batchCheckDataItemNameParamDTO.getDbType())) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_DATABASE_KEY_WORD.getCode(), "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】是数据库关键字");
                    }
                }
                // The live table is checked only for physical names and only when the file table
                // is bound to a data source.
                if (entity.getDataSourceId()!=null && batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                    String result = checkFieldIsExist(checkDataItemNameListDTO, entity, batchCheckDataItemNameParamDTO.getTokenId(), batchCheckDataItemNameParamDTO.getIsResources());
                    if (!"".equals(result)) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_EXIST_IN_DATABASE.getCode(), "物理字段名称【" + result + "】 在数据表中已存在");
                    }
                }
            }
        }
        // false means the names are not in use. It is also returned when entityId is empty or the
        // file table is not found, in which case nothing is checked.
        return ResultEntity.successMessage(false);
    }

    @Override
    public ResultEntity<Boolean> checkFileInfoField(Long fileTableId, Long oldFieldId, String fieldCode, Integer fieldOrder, String fieldCnName, String fieldName, String platCode) {
        return checkFileInfoField(fileTableId, oldFieldId, fieldCode, fieldOrder, fieldCnName, fieldName, platCode, true);
    }

    /**
     * The public overload always passes true for checkFiledName. With an empty platCode the field
     * code check across file tables is skipped, and only the names within this table are checked.
     */
    private ResultEntity<Boolean> checkFileInfoField(Long fileTableId, Long oldFieldId, String fieldCode, Integer fieldOrder, String fieldCnName, String fieldName, String platCode, Boolean checkFiledName) {
        if (!StringUtil.isEmpty(platCode)) {
            IResourceFileInfoTableDao resourceFileInfoTableDao = ServiceUtil.getResFileInfoTableDao(platCode, IResourceFileInfoTableDao.class);
            ResFileInfoTablePO fileInfoTablePO = resourceFileInfoTableDao.selectFileInfoTable(fileTableId);
            if (fileInfoTablePO != null) {
                String isExistTable = checkInfoItemCodeIsExist(fieldCode, fileInfoTablePO.getDataCategory(), oldFieldId);
                if (!"".equals(isExistTable)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIL_FIELD_CODE_EXIST.getCode(), "文件表【" + isExistTable + "】中" + "字段编码【" + fieldCode + "】已存在");
                }
            }
        }
        IResourceFileInfoFieldDao resourceFileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class);
        List<ResFileInfoFieldPO> fileInfoFieldPOList = resourceFileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileTableId);
        // Physical names are compared ignoring case, while the Chinese names below must match
        // exactly. Excluding oldFieldId lets an edited field keep its own name; with a null
        // oldFieldId every match counts.
        if (checkFiledName && fieldName != null && !CollectionUtils.isEmpty(fileInfoFieldPOList) &&
                fileInfoFieldPOList.stream().anyMatch(fileInfoFieldPO -> fieldName.equalsIgnoreCase(fileInfoFieldPO.getFieldName()) && !fileInfoFieldPO.getFieldId().equals(oldFieldId))
        ) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_NAME_EXIST.getCode(), "物理字段名称【" + fieldName + "】已存在");
        }

        if (fieldCnName != null && !CollectionUtils.isEmpty(fileInfoFieldPOList) &&
                fileInfoFieldPOList.stream().anyMatch(fileInfoFieldPO -> fieldCnName.equals(fileInfoFieldPO.getFieldCnName()) && !fileInfoFieldPO.getFieldId().equals(oldFieldId))
        ) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_CN_NAME_EXIST.getCode(), "字段名称【" + fieldCnName + "】已存在");
        }

        return ResultEntity.successMessage(false);

    }

    /**
     * Returns the Chinese name of the file table that owns another field with this code in the
     * same data category, or "" when the code is empty or only the edited field has it.
     */
    private String checkInfoItemCodeIsExist(String fieldCode, Integer category, Long fieldId) {
        if (StringUtils.isEmpty(fieldCode)) {
            return "";
        }
        IResourceFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class);
        List<Long> fieldsByCode = fileInfoFieldDao.getFieldIdsByCodeAndCategory(fieldCode, category);
        // fieldId is a Long, so this is remove(Object), which drops the edited field's own id; it
        // does not remove by index.
        if (fieldId != null && fieldsByCode.contains(fieldId)) {
            fieldsByCode.remove(fieldId);
        }
        if (fieldsByCode.size() > 0) {
            ResFileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(fieldsByCode.get(0));
            IResourceFileInfoTableDao iResourceFileInfoTableDao = ServiceUtil.getResFileInfoTableDao(this.getDefaultCode(), IResourceFileInfoTableDao.class);
            ResFileInfoTablePO fileInfoTablePO = iResourceFileInfoTableDao.selectFileInfoTable(fileInfoFieldPO.getFileTableId());
            return fileInfoTablePO.getFileTableCnName();
        }
        return "";
    }

    //判断字段在数据表中是否存在
    private String checkFieldIsExist(List<CheckDataItemNameDTO> checkDataItemNameListDTO, ResFileInfoTablePO entity, String tokenId, Integer dataResourceCategory) {
        DataSourceVO dataSourceVO = null;
        if (entity.getDataSourceId() != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(entity.getDataSourceId(), this.getDefaultCode()).getObj();
        }

        if (dataSourceVO != null) {
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);

            DataStructProvider dataStructProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();

            if (dataStructProvider != null) {
                List<DBColumnDTO> list = dataStructProvider.getEntityDbTableStruct(entity.getFileTableName(), null);

                if (list != null && !list.isEmpty()) {
                    for (DBColumnDTO DBColumnDTO : list) {
                        for (CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO) {
                            // The lookup sits inside the column loop, so it runs once per column
                            // and item pair: 20 columns and 3 items give 60 remote calls.
                            MetadataEntityInfoItemPO itemInfo = getItemInfoById(checkDataItemNameDTO.getInfoItemId(), tokenId, dataResourceCategory);
                            //此处判断是否名称相同
                            //情况一：信息项已存在且名称未改变，则跳过
                            //情况二：信息项已存在且信息项状态为 TRUE，则跳过
                            //其余情况：数据表中存在同名字段，则返回该名称
                            if ((itemInfo != null && checkDataItemNameDTO.getDataItemName().equalsIgnoreCase(itemInfo.getDataItemName()))
                                    || (itemInfo != null && DCConst.TRUE.equals(itemInfo.getInfoItemStatus()))
                                    || !DBColumnDTO.getColumnName().equalsIgnoreCase(checkDataItemNameDTO.getDataItemName())) {
                                continue;
                            }
                            return checkDataItemNameDTO.getDataItemName();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * isRes carries the resource category from the request. Only the first converted item is used,
     * and get(0) throws if the conversion returns an empty list.
     */
    private MetadataEntityInfoItemPO getItemInfoById(Long infoItemId, String tokenId, Integer isRes) {
        List<Long> ids = new ArrayList<>();
        ids.add(infoItemId);
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = dataStandardClient.getFieldWithElementByIds(ids, isRes, this.getDefaultCode(), tokenId).getObj();
        MetadataEntityInfoItemPO metadataEntityInfoItem = metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS).get(0);
        return metadataEntityInfoItem;

    }

    /**
     * The first existing field whose name matches, ignoring case, decides the result: the same id
     * as infoItemId means the item is being edited under its own name, so false; a null or
     * different id means a clash, so true. Later fields with the same name are never looked at.
     */
    private boolean checkFieldCode(Long infoItemId, String dataItemName, List<ResFileInfoFieldPO> fileInfoFieldPOList, String tokenId, boolean isDataItemName) {
        for (ResFileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
            if (fileInfoFieldPO.getFieldName().equalsIgnoreCase(dataItemName) && infoItemId != null && infoItemId.equals(fileInfoFieldPO.getFieldId())) {
                return false;
            } else if (fileInfoFieldPO.getFieldName().equalsIgnoreCase(dataItemName) && infoItemId == null) {
                return true;

            } else if (fileInfoFieldPO.getFieldName().equalsIgnoreCase(dataItemName) && infoItemId != null) {
                return true;
            }

        }
        return false;
    }

    private boolean checkFileInfoFieldNameIsFiledName(String infoItemName) {
        return SysFieldHelper.fileSysFieldContains(infoItemName);
    }

    /**
     * Finds names repeated inside the request itself, comparing every pair and ignoring case; null
     * names are skipped. For the names ID, name and id it returns "ID"; "" means no repeats.
     */
    private String checkFieldCode(List<CheckDataItemNameDTO> checkDataItemNameDTOList) {
        String infoItemCode;
        for (int i = 0; i < checkDataItemNameDTOList.size(); i++) {
            infoItemCode = checkDataItemNameDTOList.get(i).getDataItemName();
            for (int j = 0; j < checkDataItemNameDTOList.size(); j++) {
                if (j != i && infoItemCode != null && infoItemCode.equalsIgnoreCase(checkDataItemNameDTOList.get(j).getDataItemName())) {
                    return infoItemCode;
                }
            }
        }
        return "";
    }

    /**
     * Builds one field per metadata item and appends it to the fileInfoFieldPOList passed in;
     * nothing is saved here.
     */
    private void assembleFileInfoField(List<MetadataEntityDataItemVO> metadataEntityDataItemList, List<ResFileInfoFieldPO> fileInfoFieldPOList, ImportDataItemDTO importDataItemDTO) {
        Integer maxOrder = ServiceUtil.getFileInfoFieldManager(this.getDefaultCode(), FileInfoFieldManager.class).getNewFileInfoFieldOrder(importDataItemDTO.getEntityId()).getObj();
        List<ResFileInfoFieldPO> oldAllFileInfoFieldPOList = ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(importDataItemDTO.getEntityId());
        List<String> oldAllFileInfoFieldCnNames;
        oldAllFileInfoFieldCnNames = oldAllFileInfoFieldPOList.stream().map(ResFileInfoFieldPO::getFieldCnName).collect(Collectors.toList());
        for (MetadataEntityDataItemVO metadataEntityDataItem : metadataEntityDataItemList) {
            ResFileInfoFieldPO fileInfoFieldPO = new ResFileInfoFieldPO();
            fileInfoFieldPO.setFieldId(WorkerId.getNextId(Long.class));
            fileInfoFieldPO.setIsPrimaryKey(DCConst.FALSE);
            fileInfoFieldPO.setFileTableId(importDataItemDTO.getEntityId());
            fileInfoFieldPO.setFieldOrder(maxOrder);
            fileInfoFieldPO.setDataItemId(metadataEntityDataItem.getDataItemId());
            fileInfoFieldPO.setFieldCnName(metadataEntityDataItem.getDataItemCnName());
            fileInfoFieldPO.setDescription(metadataEntityDataItem.getDescription());
            fileInfoFieldPO.setFieldStatus(DCConst.FileFieldStatus.VERIFY);
            fileInfoFieldPO.setUserIdRecord(importDataItemDTO.getUserId());
            fileInfoFieldPO.setOrgIdRecord(importDataItemDTO.getOrganizationId());
            fileInfoFieldPO.setIsReference(DCConst.TRUE);
            fileInfoFieldPO.setFieldType(metadataEntityDataItem.getDataType());
            fileInfoFieldPO.setFieldLength(metadataEntityDataItem.getDataLength());
            fileInfoFieldPO.setFieldScale(metadataEntityDataItem.getDataScale());
            fileInfoFieldPO.setIsSystem(DCConst.FALSE);
            fileInfoFieldPO.setIsDelete(DCConst.FALSE);
            fileInfoFieldPO.setIsRequired(DCConst.FALSE);
            fileInfoFieldPO.setFieldName(metadataEntityDataItem.getDataItemName());
            fileInfoFieldPO.setCreateTime(new Date());
            // Both timestamps come from the same instant.
            fileInfoFieldPO.setUpdateTime(fileInfoFieldPO.getCreateTime());
            fileInfoFieldPO.setDataRange(metadataEntityDataItem.getDataRange());
            fileInfoFieldPO.setDataRangeConfig(metadataEntityDataItem.getData_range_config());
            fileInfoFieldPO.setDataRule(metadataEntityDataItem.getDataRule());
            fileInfoFieldPO.setDataRuleDescription(metadataEntityDataItem.getDataRuleDescription());
            fileInfoFieldPO.setFieldStatus(DCConst.FALSE);
            // Orders run on from maxOrder one per item, but they stop at Integer.MAX_VALUE instead
            // of wrapping to a negative number, so any items past that point share it.
            if (Integer.MAX_VALUE != maxOrder) {
                maxOrder++;
            }
            if(!StringUtils.isEmpty(fileInfoFieldPO.getFieldCnName())) {
                // The names seen so far include the ones added earlier in this batch, so two
                // imported items with the same Chinese name don't end up identical. A count of 2
                // for "Name" stores "Name(2)".
                int repeatStrCount = com.prirera.dcbase.util.StringUtil.getRepeatStrCount(oldAllFileInfoFieldCnNames, fileInfoFieldPO.getFieldCnName());
                if (repeatStrCount > 0) {
                    fileInfoFieldPO.setFieldCnName(fileInfoFieldPO.getFieldCnName()+ "("+ repeatStrCount+")");
                }
                // The suffixed name is recorded so later items are counted against it too.
                oldAllFileInfoFieldCnNames.add(fileInfoFieldPO.getFieldCnName());
            }
            fileInfoFieldPOList.add(fileInfoFieldPO);
        }
    }

}
