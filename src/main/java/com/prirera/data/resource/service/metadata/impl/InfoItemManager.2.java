package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.fastjson.JSON;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleInstanceVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.BindTheDataItemInfoItemDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Binds data table fields (info items) to data standard data items through the data standard
 * client, keeping properties, rule instances and instance counts in step.
 */
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    IMetadataField metadataField;

    /**
     * Returns true only when the field now references a data item and the remote check reports the
     * name as existing. A new field is checked only when it is a reference. An existing field is
     * checked only when it switches from not referenced to referenced, and its id is sent along
     * with the name. The cast unboxes the remote result, so a null result throws.
     */
    public boolean checkDataItemNameIsRepeat(Integer nowIsReference, MetadataEntityInfoItemPO metadataEntityInfoItem,
        String tokenId, Long dataItemId, String dataItemName, String dataItemType) {
        //非数据标准字段的数据元与之前重复名
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        metadataEntityDataItemDTO.setDataItemName(dataItemName);
        metadataEntityDataItemDTO.setDataItemType(dataItemType);
        if (dataItemId == null) {//新建数据元
            if (nowIsReference.equals(DCConst.TRUE)) {
                boolean result =
                    (boolean)dataStandardClient
                        .checkDataItemNameIsExist(metadataEntityDataItemDTO, getDefaultCode(), tokenId)
                        .getObj();
                if (result) {
                    return true;
                }
            }
        } else {
            if (metadataEntityInfoItem.getIsReference().equals(DCConst.FALSE)
                && nowIsReference.equals(DCConst.TRUE)) {//关联数据元
                metadataEntityDataItemDTO.setDataItemId(dataItemId);
                boolean result =
                    (boolean)dataStandardClient
                        .checkDataItemNameIsExist(metadataEntityDataItemDTO, getDefaultCode(), tokenId)
                        .getObj();
                if (result) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * 绑定数据元信息项
     * @param bindTheDataItemInfoItemDTO
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Boolean> bindTheDataItemInfoItem(BindTheDataItemInfoItemDTO
        bindTheDataItemInfoItemDTO, String platCode, String tokenId) {
        //数据元信息
        MetadataEntityDataItemVO
            metadataEntityDataItemVO =
            (MetadataEntityDataItemVO)dataStandardClient
                .getMetadataEntityDataItemById(bindTheDataItemInfoItemDTO.getDataItemId(), getDefaultCode(), tokenId)
                .getObj();
        //信息项
        List<Long>
            itemIds = new ArrayList<>();
        itemIds.add(bindTheDataItemInfoItemDTO.getInfoItemId());
        List<MetadataFieldWithElementVO>
            metadataFieldWithElementVOS =
            (List<MetadataFieldWithElementVO>)dataStandardClient.getFieldWithElementByIds(itemIds, bindTheDataItemInfoItemDTO.getIsResources(), platCode, tokenId)
                .getObj();
        // Only one id was requested, and the first element is assumed to be present. An empty
        // result throws.
        MetadataFieldWithElementVO metadataFieldWithElementVO = metadataFieldWithElementVOS.get(0);
        Long entityId = metadataFieldWithElementVO.getEntityId();
        MetadataEntityInfoItemPO
            metadataEntityInfoItem =
            (MetadataEntityInfoItemPO)metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS).get(0);
        // Read before any of the updates below, so it still holds the stored name that the rename
        // check compares against.
        MetadataEntityInfoItemPO
            oldMetadataEntityInfoItem =
            getItemInfoById(bindTheDataItemInfoItemDTO.getInfoItemId(), tokenId,
                bindTheDataItemInfoItemDTO.getIsResources());
        // Must be fetched while the info item still carries its current data item id, because both
        // bind paths overwrite that id before the instance counts are adjusted.
        MetadataEntityDataItemVO oldMetadataEntityDataItem = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItem.getDataItemId(),getDefaultCode(),tokenId).getObj();
        //判断配置的数据，在数据表中是否是唯一的(只针对未同步过来的字段)
        ResultEntity checkIsCanBindDataItemInfoItem =
            checkIsCanBindDataItemInfoItem(metadataEntityDataItemVO, metadataEntityInfoItem,
                oldMetadataEntityDataItem, bindTheDataItemInfoItemDTO.getTokenId(),
                bindTheDataItemInfoItemDTO.getIsResources());
        // A non-zero code means the bind is refused. It is returned before anything is changed or
        // saved.
        if (checkIsCanBindDataItemInfoItem.getCode() != 0) {
            return checkIsCanBindDataItemInfoItem;
        }
        //判断是否为同步过来的数据
        if (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus())) {
            //穿透过来,只修改关联数据元id，和未配置时标准为空的数据库硬盘上字段
            bindSynchroInfoItemHandle(metadataEntityInfoItem, metadataEntityDataItemVO);
        } else {
            // Unsynchronized fields take the new data item id and then have their properties
            // overwritten unconditionally.
            metadataEntityInfoItem.setDataItemId(bindTheDataItemInfoItemDTO.getDataItemId());
            //选择的数据元，是未同步过来的
            //属性：数据库数据元中的属性信息，覆盖修改当前信息项的部分属性信息，数据库表修改相应的部分属性信息
            publicPropertyUpdateInfoItem(metadataEntityDataItemVO, metadataEntityInfoItem,
                bindTheDataItemInfoItemDTO.getIsResources(), platCode, tokenId);
            // Set after the property copy, so the field is marked as referencing the data item.
            metadataEntityInfoItem.setIsReference(DCConst.TRUE);
            //规则：数据库数据元中的规则信息，数据库表实例对应相应的部分规则信息
            copyDataItemDataRuleInstance(metadataEntityInfoItem, metadataEntityDataItemVO, tokenId);

        }

        // Supplies the entity name for the log and the directory id for the final save.
        ResAndDataEntityDTO metadataEntity =
            MetadataManager.selectEntityByEntityId(metadataEntityInfoItem.getEntityId(),
                bindTheDataItemInfoItemDTO.getIsResources(), getDefaultCode(),
                tokenId);
        if (metadataEntityDataItemVO != null && metadataEntityInfoItem != null) {
            // The log names the data item by its Chinese name, falling back to the physical name
            // when the Chinese name is null.
            String dataItemName ="";
            //数据项名称
            if (metadataEntityDataItemVO.getDataItemCnName()==null){
                dataItemName=metadataEntityDataItemVO.getDataItemName();
            }else {
                dataItemName=metadataEntityDataItemVO.getDataItemCnName();
            }
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("修改字段 修改数据表【");
            logMsg.append(metadataEntity.getEntityName()).append("】中字段【").append(metadataEntityInfoItem.getInfoItemName());
            logMsg.append("】选择数据元【").append(dataItemName).append("】");
            logSystemInfo(logMsg.toString(), getDefaultCode(), tokenId);
        }
        // 删除原数据元
        if ("0".equals(oldMetadataEntityDataItem.getDataItemType()) && (DCConst.FALSE.equals(metadataEntityDataItemVO.getDataType()))) {
            // The four branches cover every combination of the old data item's type being "0" or
            // not and the new data item's data type being FALSE or not. An old item of type "0" is
            // deleted, and only a new item whose data type is not FALSE gains an instance. An old
            // item of any other type loses an instance instead of being deleted.
            List<Long> ids = new ArrayList<>();
            ids.add(oldMetadataEntityDataItem.getDataItemId());
            dataStandardClient.deleteMetadataEntityDataItemByIds(ids,getDefaultCode(),tokenId);
        }
        // 非local 变 local
        else if ("0".equals(oldMetadataEntityDataItem.getDataItemType()) && (!DCConst.FALSE.equals(metadataEntityDataItemVO.getDataType()))) {
            // The old item is deleted as in the branch above, and the new item's instance count is
            // raised. The sync count is raised only for synchronized fields.
            List<Long> delIds = new ArrayList<>();
            delIds.add(oldMetadataEntityDataItem.getDataItemId());
            // 删除oldMetadataEntityDataItem
            dataStandardClient.deleteMetadataEntityDataItemByIds(delIds,getDefaultCode(),tokenId);
            // 关联实例数 +1
            dataStandardClient.updateInstanceCount(metadataEntityDataItemVO.getDataItemId(),true,getDefaultCode(),tokenId);
            // 如果信息项状态为同步过来，增加 + 1
            if (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus())) {
                dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(),true,getDefaultCode(),tokenId);
            }
        }
        // local 变 非local
        else if (!"0".equals(oldMetadataEntityDataItem.getDataItemType()) && (DCConst.FALSE.equals(metadataEntityDataItemVO.getDataType()))) {
            // 关联实例数 -1
            dataStandardClient.updateInstanceCount(oldMetadataEntityDataItem.getDataItemId(),false,getDefaultCode(),tokenId);
            // 如果信息项状态为同步过来，增加 -1
            if (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus())) {
                // Only the old item is decremented here, and nothing is deleted.
                dataStandardClient.updateSyncInstanceCount(oldMetadataEntityDataItem.getDataItemId(),false,getDefaultCode(),tokenId);
            }
        }
        // local 变 local
        else if (!"0".equals(oldMetadataEntityDataItem.getDataItemType()) && (!DCConst.FALSE.equals(metadataEntityDataItemVO.getDataType()))) {
            // 关联实例数先 -1
            dataStandardClient.updateInstanceCount(oldMetadataEntityDataItem.getDataItemId(),false,getDefaultCode(),tokenId);
            // 再 +1
            dataStandardClient.updateInstanceCount(metadataEntityDataItemVO.getDataItemId(),true,getDefaultCode(),tokenId);
            // 如果信息项状态为同步过来，同步实例数也 -1 +1
            if (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus())) {
                // -1 +1
                dataStandardClient.updateSyncInstanceCount(oldMetadataEntityDataItem.getDataItemId(),false,getDefaultCode(),tokenId);
                // The old and new items are decremented and then incremented separately, even when
                // both ids are the same.
                dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(),true,getDefaultCode(),tokenId);
            }
        }
        // The name may have changed in publicPropertyUpdateInfoItem. Only a change beyond letter
        // case triggers the uniqueness lookup among the entity's fields, which may return a
        // renamed value.
        if (!oldMetadataEntityInfoItem.getInfoItemName()
            .equalsIgnoreCase(metadataEntityInfoItem.getInfoItemName())) {
            //修改的时候，如果之前命名的信息项名称改变：判断是否存在，存在的时候自动重命名信息项名称
            //判断信息项名称是否重复
            List<MetadataEntityInfoItemPO>
                metadataEntityInfoItemPOList =
                getMetadataFieldsByEntityId(entityId, platCode, bindTheDataItemInfoItemDTO.getIsResources(), tokenId);
            String
                infoItemName =
                ((IInfoItemSync)ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class))
                    .getInfoItemNameForImportDataItem(metadataEntityInfoItemPOList,
                        metadataEntityInfoItem.getInfoItemName(), 0);
            metadataEntityInfoItem.setInfoItemName(infoItemName);

        }
        //保存属性
        MetadataManager.saveCommonField(metadataEntityInfoItem, metadataEntity.getDirectoryId(),
            metadataEntity.getEntityId(), platCode, bindTheDataItemInfoItemDTO.getIsResources(),
            tokenId, bindTheDataItemInfoItemDTO.getBusinessId());

        // Reached only after the save, so the result is always true here.
        return ResultEntity.successMessage(true);
    }

    private void saveFieldDataItem(BindTheDataItemInfoItemDTO bindTheDataItemInfoItemDTO, String platCode,
        String tokenId, ResAndDataEntityDTO metadataEntity,MetadataEntityDataItemVO metadataEntityDataItemVO,
        MetadataEntityInfoItemPO metadataEntityInfoItem) {
        //绑定字段将字段和数据元同步过去
        //获取字段
        List<Long>
            itemIds = new ArrayList<>();
        itemIds.add(metadataEntityInfoItem.getInfoItemId());
        Map<String, String> value = new HashMap<>();
        // The data item id must be non-null here. Length and scale are added only when present, so
        // absent values produce no key.
        value.put("lzdc_sys_data_item_id",
            metadataEntityDataItemVO.getDataItemId().toString() );
        value.put("lzdc_sys_data_item_code", metadataEntityDataItemVO.getDataItemCode());
        value.put("lzdc_sys_physical_field_name", metadataEntityDataItemVO.getDataItemName());
        value.put("lzdc_sys_data_type", metadataEntityDataItemVO.getDataType());
        if (metadataEntityDataItemVO.getDataLength() != null) {
        value.put("lzdc_sys_data_length", metadataEntityDataItemVO.getDataLength().toString());
        }
        if (metadataEntityDataItemVO.getDataScale() != null) {
            value.put("lzdc_sys_data_scale", metadataEntityDataItemVO.getDataScale().toString());
        }
        MetadataManager
            .saveCommonField(metadataEntityInfoItem, metadataEntity.getDirectoryId(),
                metadataEntity.getEntityId(),
                platCode, bindTheDataItemInfoItemDTO.getIsResources(),
                tokenId, null);
    }

    /**
     * 复制数据元中的规则实例到字段下，加上类型一块复制
     * @param metadataEntityInfoItem: 字段
     * @param dataItem: 数据元
     * @param tokenId
     */

    private void copyDataItemDataRuleInstance(MetadataEntityInfoItemPO metadataEntityInfoItem,
        MetadataEntityDataItemVO dataItem, String tokenId) {
        // A data item without rules leaves the field's rule instances untouched.
        if (org.springframework.util.StringUtils.isEmpty(dataItem.getDataRule())) {
            return;
        }
        ResultEntity<List<RuleInstanceVO>>
            ruleInstancesResult =
            dataStandardClient.getRuleInstanceByFieldId(dataItem.getDataItemId(), "Standard", tokenId);
        List<RuleInstanceVO> instances = ruleInstancesResult.getObj();
        ChooseRuleConfigDTO saveInstance = new ChooseRuleConfigDTO();
        saveInstance.setFieldId(metadataEntityInfoItem.getInfoItemId());
        // The rule is a comma separated list of ids. Entries that are not plain numbers are
        // dropped without error, so "12,abc, 7" yields [12] because " 7" keeps its space.
        String[] split = dataItem.getDataRule().split(",");
        List<Long> ids = new ArrayList<>(split.length);
        for (String s : split) {
            try {
                long l = Long.parseLong(s);
                ids.add(l);
            } catch (Exception e) {
            }
        }
        // The plat code comes from the map entry for the default code.
        saveInstance.setPlatCode(DCConst.PLAT_CODE_MAP.get(getDefaultCode()));
        saveInstance.setRuleIds(ids);
        saveInstance.setRuleConfigs(new HashMap<>());
        for (RuleInstanceVO instance : instances) {
            // Configs are keyed by rule id, so if two instances share a rule id, the later one
            // wins.
            saveInstance.getRuleConfigs().put(instance.getRuleId(),
                JSON.toJSONString(instance.getRuleConfig()));
        }
        //保存字段的规则实例
        dataStandardClient.saveRuleInstance(saveInstance, getDefaultCode(), tokenId);

    }

    /**
     * 系统属性，字段名称、字段描述、字段类型、字段长度、字段精度的修改(当选择的数据元信息改变的时候)
     * @param metadataEntityDataItemVO ： 数据元
     * @param metadataEntityInfoItem ： 字段
     * @param isResources
     * @param platCode
     * @param tokenId
     */
    private void publicPropertyUpdateInfoItem(MetadataEntityDataItemVO metadataEntityDataItemVO,
        MetadataEntityInfoItemPO metadataEntityInfoItem, Integer isResources, String platCode,
        String tokenId) {
        //字段规则
        metadataEntityInfoItem.setDataRule(metadataEntityDataItemVO.getDataRule());
        //字段数据范围
        if(metadataEntityDataItemVO.getDataRange() == null) {
            // Clearing the range is also written straight to the field data with null values, in
            // addition to the info item save done later by the caller.
            metadataEntityInfoItem.setDataRange(null);
            metadataEntityInfoItem.setData_range_config(null);
            ResAndDataEntityDTO metadataEntity =
                    MetadataManager.selectEntityByEntityId(metadataEntityInfoItem.getEntityId(),
                            isResources, platCode, tokenId);
            //获取字段
            List<Long>
                    itemIds = new ArrayList<>();
            itemIds.add(metadataEntityInfoItem.getInfoItemId());
            Map<String, String> value = new HashMap<>();
            value.put("lzdc_sys_data_range", null);
            // Both range keys are cleared together, so a config never survives without its range.
            value.put("lzdc_sys_data_range_config", null);

            MetadataManager
                    .saveFieldData(metadataEntity, tokenId, platCode, value, "lzdc_sys_data_range",
                            itemIds, isResources);
        }else {
            metadataEntityInfoItem.setDataRange(metadataEntityDataItemVO.getDataRange());
            metadataEntityInfoItem.setData_range_config(metadataEntityDataItemVO.getData_range_config());
        }
        //物理字段名称
        metadataEntityInfoItem.setDataItemName(metadataEntityDataItemVO.getDataItemName());
        //规则描述
        metadataEntityInfoItem.setDataRuleDescription(metadataEntityDataItemVO.getDataRuleDescription());
        //字段名称
        metadataEntityInfoItem.setInfoItemName(metadataEntityDataItemVO.getDataItemCnName());
        //描述、注释、备注
        metadataEntityInfoItem.setDescription(metadataEntityDataItemVO.getDescription());
        //字段类型
        metadataEntityInfoItem.setDataType(metadataEntityDataItemVO.getDataType());
        //字段code
        metadataEntityInfoItem.setDataItemCode((metadataEntityDataItemVO.getDataItemCode()));
        //字段长度
        metadataEntityInfoItem.setDataLength(metadataEntityDataItemVO.getDataLength());
        //字段精度
        metadataEntityInfoItem.setDataScale(metadataEntityDataItemVO.getDataScale());
    }
    /**
     * 穿透同步冗余字段，需要修改的属性
     * @param metadataEntityInfoItem : 字段
     * @param newMetadataEntityDataItem ： 新数据元
     */
    private void bindSynchroInfoItemHandle(MetadataEntityInfoItemPO metadataEntityInfoItem,
        MetadataEntityDataItemVO newMetadataEntityDataItem) {
        //规则为空的时候修改信息项属性
        if (org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataRule())) {
            // For synchronized fields, only empty properties are filled from the data item, and
            // values already present are kept. The code, reference flag and data item id below are
            // always overwritten.
            metadataEntityInfoItem.setDataRule(newMetadataEntityDataItem.getDataRule());
        }

        // The range is tested for null only, while the text fields are tested with isEmpty, so an
        // empty range string is kept.
        if (metadataEntityInfoItem.getDataRange() == null) {
            metadataEntityInfoItem.setDataRange(newMetadataEntityDataItem.getDataRange());
            metadataEntityInfoItem.setData_range_config(newMetadataEntityDataItem.getData_range_config());
        }
        //规则描述为空的时候修改信息项属性
        if (org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataRuleDescription())) {
            metadataEntityInfoItem.setDataRuleDescription(newMetadataEntityDataItem.getDataRuleDescription());
        }
        //名称为空的时候修改信息项属性
        if (org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getInfoItemName())) {
            metadataEntityInfoItem.setInfoItemName(newMetadataEntityDataItem.getDataItemCnName());
        }
        //描述，注释，备注为空的时候修改信息项属性
        if (org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDescription())) {
            metadataEntityInfoItem.setDescription(newMetadataEntityDataItem.getDescription());
        }
        //额外字段（以下）也比较重要
        //字段code
        metadataEntityInfoItem.setDataItemCode(newMetadataEntityDataItem.getDataItemCode());
        metadataEntityInfoItem.setIsReference(DCConst.TRUE);

        metadataEntityInfoItem.setDataItemId(newMetadataEntityDataItem.getDataItemId());
    }

    /**
     * 关联数据元信息项时:判断该选择数据项是否已经存在过该数据库表下(只针对未同步过来的字段)
     * @param newMetadataEntityDataItemVO: 原始数据项
     * @param metadataEntityInfoItem : 认为是新的信息项(信息项是关联过数据元的完整数据，但是修改数据项后，还未提交修改的信息项)
     * @param oldMetadataEntityDataItem: 已绑定数据项
     * @param tokenId
     * @return
     */
    private ResultEntity checkIsCanBindDataItemInfoItem(MetadataEntityDataItemVO newMetadataEntityDataItemVO,
        MetadataEntityInfoItemPO metadataEntityInfoItem,
        MetadataEntityDataItemVO oldMetadataEntityDataItem,
        String tokenId, Integer isRes) {

        // Only fields not synchronized (status FALSE) are checked against the physical table, and
        // synchronized fields always pass.
        if (DCConst.FALSE.equals(metadataEntityInfoItem.getInfoItemStatus())) {

            ResultEntity checkExistMySql =
                    checkExistMySql(newMetadataEntityDataItemVO.getDataItemName(),
                            metadataEntityInfoItem.getEntityId(),
                            tokenId, isRes);
            if(checkExistMySql.getCode() != 0){
                return checkExistMySql;
            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * Fails only when the entity has a data source, a provider can be built for it, the table
     * exists, and one of its columns equals dataItemName ignoring case. Every other case succeeds.
     */
    public ResultEntity checkExistMySql(String dataItemName, Long entityId, String tokenId, Integer isRes) {
        boolean isExist = false;
        ResAndDataEntityDTO
                metadataEntityPO =
                MetadataManager.selectEntityByEntityId(entityId, isRes, getDefaultCode(), tokenId);
        if (metadataEntityPO.getDataSourceId() != null) {

            DataSourceVO
                    dataSourceVO =
                    (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(metadataEntityPO.getDataSourceId(), getDefaultCode(), tokenId).getObj();

            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
            //根据数据源生成数据库访问操作对象
            DataStructProvider
                    dataBaseProvider =
                    (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
            if (dataBaseProvider != null) {
                isExist = dataBaseProvider.isExistsTable(metadataEntityPO.getEntityTableName());
                if (isExist) {
                    List<DBColumnDTO>
                            dbColumns =
                            dataBaseProvider.getEntityDbTableStruct(metadataEntityPO.getEntityTableName(), null);
                    for (DBColumnDTO dbColumnDTO : dbColumns) {
                        if (dataItemName.equalsIgnoreCase(dbColumnDTO.getColumnName())) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST_MY_SQL.getCode(),StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST_MY_SQL.getMessage());
                        }
                    }

                }

            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * Fetches one field by id through the default code and converts it. The first element of the
     * result is assumed to exist.
     */
    private MetadataEntityInfoItemPO getItemInfoById(Long infoItemId, String tokenId, Integer isRes) {
        List<Long> ids = new ArrayList<>();
        ids.add(infoItemId);
        List<MetadataFieldWithElementVO>
            metadataFieldWithElementVOS =
            (List<MetadataFieldWithElementVO>)dataStandardClient.getFieldWithElementByIds(ids, isRes, getDefaultCode(), tokenId).getObj();
        MetadataEntityInfoItemPO
            metadataEntityInfoItem =
            (MetadataEntityInfoItemPO)metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS).get(0);
        return metadataEntityInfoItem;
    }
}
