package com.prirera.data.resource.service.file.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleInstanceVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.entity.dto.metadata.BindTheDataItemFileInfoFieldDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.service.file.IFileInfoField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Abstract base for file-table field operations. Every DAO lookup and remote call here is keyed by
 * getDefaultCode(), so one subclass works against one data store.
 */
@RefreshScope
public abstract class FileInfoFieldManager implements IFileInfoField, IManage {


    @Autowired
    DataStandardClient dataStandardClient;


    /**
     * 根据数据库列信息生成文件表字段列表、列主键映射和主键列数量
     *
     * @param dt  数组字段
     * @param userId  用户id
     * @param organizationId  组织id
     * @return
     */
    private Map<String, Object> getColumnsByDBColumns(List<DBColumnDTO> dt, Long userId, Long organizationId) {
        Map<String, Object> result = new HashMap<>();

        Map<String, Integer> columnPkMap = new HashMap<>();
        int noPKCount = 0;
        List<FileInfoFieldPO> dtFields = new ArrayList<>();
        if (dt != null && !dt.isEmpty()) {
            for (int i = 0; i < dt.size(); i++) {
                DBColumnDTO e = dt.get(i);

                // A column whose name starts with whitespace is skipped entirely: it gets no
                // field, no columnPkMap entry and is not counted in noPKCount.
                if (Character.isWhitespace(e.getColumnName().charAt(0))) {
                    continue;
                }

                if (Objects.equals(DCConst.TRUE, e.getIsPrimaryKey())) {
                    // noPKCount counts the columns flagged as primary key.
                    noPKCount++;
                }

                String dataItemCNName = StringUtil.isEmpty(e.getDescription()) ? e.getColumnName() : e.getDescription();

                FileInfoFieldPO dtField = new FileInfoFieldPO();
                dtField.setFieldName(e.getColumnName());
                dtField.setFieldType(e.getDataType());
                dtField.setFieldCnName(dataItemCNName);
                dtField.setFieldScale(e.getScale());
                dtField.setFieldLength(e.getDataLength());
                dtField.setDescription(e.getDescription());
                dtField.setUserId(userId);
                dtField.setOrganizationId(organizationId);
                // Required is the inverse of nullable. Any value other than DCConst.TRUE,
                // including null, makes the field required.
                if (DCConst.TRUE.equals(e.getIsNullAble())) {
                    dtField.setIsRequired(DCConst.FALSE);
                } else {
                    dtField.setIsRequired(DCConst.TRUE);
                }

                // If two columns share a name, the later primary-key flag wins in the map, but
                // both fields are still added to the list.
                columnPkMap.put(e.getColumnName(), e.getIsPrimaryKey());
                dtFields.add(dtField);

            }
        }
        // Callers read the result by these three keys, so renaming a key breaks them.
        result.put("columnPkMap", columnPkMap);
        result.put("dtColumns", dtFields);
        result.put("noPKCount", noPKCount);
        return result;
    }

   

    /**
     * 根据字段ID更新字段的验证规则配置信息
     *
     * @param param   参数
     * @param tokenId 用户信息
     * @return msg
     */
    @Override
    public ResultEntity<Boolean> updateFileInfoFieldRuleConfig(ChooseRuleConfigDTO param, String tokenId) {

        //获取旧字段的信息
        FileInfoFieldPO oldFileInfoFieldPO = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).selectFileInfoField(param.getFieldId());
        if (oldFileInfoFieldPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getMessage());
        }
        // The platform code is derived from the default code before the DTO is passed to the
        // remote service.
        param.setPlatCode(DCConst.PLAT_CODE_MAP.get(getDefaultCode()));
        List<Long> newRuleIds = new ArrayList<>();
        List<String> newRuleNames = new ArrayList<>();
        if (!CollectionUtils.isEmpty(param.getRuleIds())){
            ListDeleteModelDTO conditionParam = new ListDeleteModelDTO();
            conditionParam.setSelectAll(false);
            conditionParam.setSelectKeys(param.getRuleIds());
            conditionParam.setDeselectKeys(new ArrayList<>());
            conditionParam.setDeleteField("id");
            conditionParam.setFilterModel(param.getFilterModel());
            ResultEntity<List<RuleConfigVO>> ruleConfigsResult = dataStandardClient.getRuleConfigsByListCondition(conditionParam, getDefaultCode(), tokenId);
            if (ruleConfigsResult.getCode() != 0) {
                return ResultEntity.errorMessage(ruleConfigsResult.getCode(), ruleConfigsResult.getMsg());
            }
            // If the service returns the same id twice, the first entry is kept.
            Map<Long, RuleConfigVO> configs = ruleConfigsResult.getObj().stream().collect(Collectors.toMap(RuleConfigVO::getId, Function.identity(), (k1, k2) -> k1));
            List<String> notConfigRules = new ArrayList<>();
            // The loop follows the request order, and ids the service did not return are dropped.
            // For example, request [3, 7, 9] with only 3 and 9 returned gives dataRule "3,9".
            for (Long ruleId : param.getRuleIds()) {
                RuleConfigVO ruleConfig = configs.get(ruleId);
                if (ruleConfig == null) {
                    continue;
                }
                newRuleIds.add(ruleId);
                newRuleNames.add(ruleConfig.getName());

                // A rule that needs configuration counts as missing when there is no config map,
                // or when its entry is absent or an empty string.
                if (ruleConfig.isNeedConfig() && (param.getRuleConfigs() == null || StringUtil.isEmpty(param.getRuleConfigs().get(ruleConfig.getId())))) {
                    notConfigRules.add(ruleConfig.getName());
                }
            }
            // All missing rules are reported together, joined by "、". Nothing is saved in that
            // case.
            if (!notConfigRules.isEmpty()) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_RULE_CONFIG_NO_INSTANCE.getCode(), String.format(StatusCodeEnum.DATA_STANDARD_RULE_CONFIG_NO_INSTANCE.getMessage(), String.join("、", notConfigRules)));
            }
        }

        // Instances are saved remotely before the local row is touched. The save also runs when no
        // rule ids were given.
        ResultEntity<Boolean> saveInstanceResult = dataStandardClient.saveRuleInstance(param, getDefaultCode(), tokenId);
        if (saveInstanceResult != null && saveInstanceResult.getCode() == 0) {
            FileInfoFieldPO save = new FileInfoFieldPO();
            // fieldId, updateTime and dataRule are set after the copy so they override whatever
            // the copy put there.
            BeanUtils.copyProperties(param, save);

            save.setFieldId(param.getFieldId());
            save.setUpdateTime(new Date());
            save.setDataRule(Joiner.on(",").join(newRuleIds));

            boolean oldIsEmpty = StringUtils.isEmpty(oldFileInfoFieldPO.getDataRule());
            boolean newIsEmpty = StringUtils.isEmpty(save.getDataRule());
            // When both old and new rules are empty, nothing is written and nothing is logged,
            // although the remote save above has already run.
            if (oldIsEmpty && newIsEmpty) {
                //既没有做过配置，又没有设置验证规则，不更新数据库
                return ResultEntity.successMessage(true);
            }
            ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).updateFileInfoFieldSelective(save);

            FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).selectFileInfoTable(oldFileInfoFieldPO.getFileTableId());
            String startText = "修改文件表字段 文件表【" + fileInfoTablePO.getFileTableName() + "】中 字段【" + oldFileInfoFieldPO.getFieldName() + "】";
            String logMsg;
            if (oldIsEmpty) {
                logMsg = startText + "设置验证规则【" + Joiner.on("】、【").join(newRuleNames) + "】";
            } else if (newIsEmpty) {
                logMsg = startText + "取消所有验证规则";
            } else {
                // The same id string before and after is logged as a re-save of the instances.
                if (Objects.equals(oldFileInfoFieldPO.getDataRule(), save.getDataRule())) {
                    logMsg = startText + "重新保存规则实例";
                } else {
                    // Old rule names are fetched remotely only when the rule set actually changed.
                    List<String> oldRuleNames = getDataRulesByStr(oldFileInfoFieldPO.getDataRule(), getDefaultCode(), tokenId);
                    logMsg = startText + "的验证规则由【" + Joiner.on("】、【").join(oldRuleNames) + "】修改为【" + Joiner.on("】、【").join(newRuleNames) + "】";
                }
            }
            // 记录日志
            logSystemInfo(logMsg, getDefaultCode(), tokenId);
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getMessage());
        }
    }


    
    /**
     * 通过文件表ID，查询除系统字段外的所有字段
     *
     * @param fileTableId 文件表ID
     * @param tokenId
     * @param platCode
     * @return ResultEntity<List<FileInfoFieldVO>>
     */
    @Override
    public ResultEntity<List<FileInfoFieldVO>> getFileInfoFieldIsSyncByFileTableId(Long fileTableId, String tokenId, String platCode) {
        // For "Apply", this returns success with a null object rather than an empty list.
        if (Objects.equals(platCode, "Apply")) {
            return ResultEntity.successMessage(null);
        } else {
            IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
            List<FileInfoFieldPO> allFileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileTableId, null);

            List<FileInfoFieldVO> list = new ArrayList<>();
            // System fields are removed before conversion, so they never reach the caller.
            allFileInfoFieldList = allFileInfoFieldList.stream().filter(item -> !SysFieldHelper.fileSysFieldContains(item.getFieldName())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(allFileInfoFieldList)) {
                FileInfoFieldVO fileInfoFieldVO;
                for (FileInfoFieldPO item : allFileInfoFieldList) {
                    fileInfoFieldVO = new FileInfoFieldVO();
                    BeanUtils.copyProperties(item, fileInfoFieldVO);
                    list.add(fileInfoFieldVO);
                }
            }
            return ResultEntity.successMessage(list);
        }
    }

    /**
     * 绑定文件表字段的数据元
     *
     * @param bindTheDataItemFileInfoFieldDTO 实体参数
     * @return
     */
    @Override
    public ResultEntity<Boolean> bindTheDataItemFileInfoField(BindTheDataItemFileInfoFieldDTO bindTheDataItemFileInfoFieldDTO) {
        String tokenId = bindTheDataItemFileInfoFieldDTO.getTokenId();
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        //新绑定的数据元
        MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(bindTheDataItemFileInfoFieldDTO.getDataItemId(),
                getDefaultCode(), tokenId).getObj();
        //需修改字段
        FileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(bindTheDataItemFileInfoFieldDTO.getFieldId());

        //原始绑定的数据元
        MetadataEntityDataItemVO oldMetadataEntityDataItem = null;
        // The old data item is read before either branch below overwrites the field's dataItemId.
        // Reading it afterwards would return the new item.
        if (fileInfoFieldPO.getDataItemId() != null) {
            oldMetadataEntityDataItem = dataStandardClient.getMetadataEntityDataItemById(fileInfoFieldPO.getDataItemId(),
                    getDefaultCode(), tokenId).getObj();
        }
        //检查字段是否可以绑定该数据元
        ResultEntity checkIsCanBindDataItem = checkIsCanBindDataItemFileInfoField(metadataEntityDataItemVO, fileInfoFieldPO, bindTheDataItemFileInfoFieldDTO.getTokenId());
        // If the check fails, the method returns before any field, count or instance is changed.
        if (checkIsCanBindDataItem.getCode() != 0) {
            return checkIsCanBindDataItem;
        }
        // A synced field (fieldStatus TRUE) only has its blanks filled. An unsynced field is
        // overwritten from the data item.
        if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
            //同步字段的处理
            bindSynchroFileInfoFieldHandle(fileInfoFieldPO, metadataEntityDataItemVO);
        } else {
            //非同步字段的处理
            fileInfoFieldPO.setDataItemId(bindTheDataItemFileInfoFieldDTO.getDataItemId());
            //非同步字段要修改的信息
            publicPropertyUpdateInfoItem(metadataEntityDataItemVO, fileInfoFieldPO);
            //标记是引用数据元资源的
            fileInfoFieldPO.setIsReference(DCConst.TRUE);
            //复制数据元的规则实例
            copyDataItemDataRuleInstance(metadataEntityDataItemVO.getDataRule(), fileInfoFieldPO.getFieldId(),
                    metadataEntityDataItemVO.getDataItemId(), tokenId);
        }

        FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).selectFileInfoTable(fileInfoFieldPO.getFileTableId());
        if(null!=metadataEntityDataItemVO && null!=fileInfoFieldPO){
            String dataItemName=metadataEntityDataItemVO.getDataItemCnName()==null?metadataEntityDataItemVO.getDataItemName():metadataEntityDataItemVO.getDataItemCnName();
            // 记录日志
            StringBuilder logMsg= new StringBuilder();
            logMsg.append("修改字段 修改文件表【").append(fileInfoTablePO.getFileTableName()).append("】中字段【").append(fileInfoFieldPO.getFieldName());
            logMsg.append("】选择数据元【").append(dataItemName).append("】");
            logSystemInfo(logMsg.toString(), getDefaultCode(), tokenId);
        }


        //原始数据元引用次数减一（类型为"0"的数据元直接删除）
        if (oldMetadataEntityDataItem != null) {
            // An old data item of type "0" is deleted outright instead of having its count
            // reduced.
            if ("0".equals(oldMetadataEntityDataItem.getDataItemType())) {
                List<Long> delIds = new ArrayList<>();
                delIds.add(oldMetadataEntityDataItem.getDataItemId());
                dataStandardClient.deleteMetadataEntityDataItemByIds(delIds, getDefaultCode(), tokenId);
            } else {
                dataStandardClient.updateInstanceCount(oldMetadataEntityDataItem.getDataItemId(), false, getDefaultCode(), tokenId);
                // Sync counts change only for synced fields. fieldStatus is not altered by
                // binding, so the decrement here matches the increment below.
                if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                    //同步字段对数据元的引用次数减一
                    dataStandardClient.updateSyncInstanceCount(oldMetadataEntityDataItem.getDataItemId(), false, getDefaultCode(), tokenId);
                }
            }


        }
        //数据元的引用次数加一
        if (!DCConst.FALSE.equals(metadataEntityDataItemVO.getDataType())) {
            // The count is increased unless the new item's dataType equals DCConst.FALSE. The
            // field row is written only after all count updates.
            dataStandardClient.updateInstanceCount(metadataEntityDataItemVO.getDataItemId(), true, getDefaultCode(), tokenId);
            if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                //同步字段对数据元的引用次数加一
                dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(), true, getDefaultCode(), tokenId);
            }
        }
        //更新字段信息到数据库
        ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).updateFileInfoFieldSelective(fileInfoFieldPO);
        return ResultEntity.successMessage(true);
    }

    /**
     * 复制数据元的规则实例数据
     *
     * @param dataRule      规则
     * @param fieldId       字段id
     * @param dataItemId    数据元id
     * @param tokenId
     */
    private void copyDataItemDataRuleInstance(String dataRule, Long fieldId, Long dataItemId, String tokenId) {
        // An empty rule string copies nothing and saves no instances.
        if (StringUtils.isEmpty(dataRule)) {
            return;
        }
        // Instances are read under the data item id, then saved under this field's id, so the
        // field gets its own copies.
        ResultEntity<List<RuleInstanceVO>> ruleInstancesResult = dataStandardClient.getRuleInstanceByFieldId(dataItemId, "Standard", tokenId);
        List<RuleInstanceVO> instances = ruleInstancesResult.getObj();
        ChooseRuleConfigDTO saveInstance = new ChooseRuleConfigDTO();
        saveInstance.setFieldId(fieldId);
        String[] split = dataRule.split(",");
        List<Long> ids = new ArrayList<>(split.length);
        for (String s : split) {
            // Segments that are not numbers are skipped silently. For example, "12,abc,15" gives
            // [12, 15].
            try {
                long l = Long.parseLong(s);
                ids.add(l);
            } catch (Exception e) {

            }
        }
        saveInstance.setPlatCode(DCConst.PLAT_CODE_MAP.get(getDefaultCode()));
        saveInstance.setRuleIds(ids);
        saveInstance.setRuleConfigs(new HashMap<>());
        // A config is stored for every fetched instance, including rules not present in ids.
        for (RuleInstanceVO instance : instances) {
            saveInstance.getRuleConfigs().put(instance.getRuleId(), JSON.toJSONString(instance.getRuleConfig()));
        }
        dataStandardClient.saveRuleInstance(saveInstance, getDefaultCode(), tokenId);
    }


    /**
     * 同步字段信息的处理
     *
     * @param fileInfoFieldPO             字段
     * @param newMetadataEntityDataItem   新绑定数据元
     */
    private void bindSynchroFileInfoFieldHandle(FileInfoFieldPO fileInfoFieldPO, MetadataEntityDataItemVO newMetadataEntityDataItem) {
        // Only empty values are taken from the data item. Values already on the field are kept.
        if (StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {
            fileInfoFieldPO.setDataRule(newMetadataEntityDataItem.getDataRule());
        }
        if (fileInfoFieldPO.getDataRange() == null) {
            fileInfoFieldPO.setDataRange(newMetadataEntityDataItem.getDataRange());
            fileInfoFieldPO.setDataRangeConfig(newMetadataEntityDataItem.getData_range_config());
        }
        if (StringUtils.isEmpty(fileInfoFieldPO.getDataRuleDescription())) {
            fileInfoFieldPO.setDataRuleDescription(newMetadataEntityDataItem.getDataRuleDescription());
        }
        if (StringUtils.isEmpty(fileInfoFieldPO.getFieldCnName())) {
            fileInfoFieldPO.setFieldCnName(newMetadataEntityDataItem.getDataItemCnName());
        }

        if (StringUtils.isEmpty(fileInfoFieldPO.getDescription())) {
            fileInfoFieldPO.setDescription(newMetadataEntityDataItem.getDescription());
        }
        // dataItemId is always replaced, unlike the fill-if-empty properties above.
        fileInfoFieldPO.setDataItemId(newMetadataEntityDataItem.getDataItemId());
        //标记是引用数据元资源的
        fileInfoFieldPO.setIsReference(DCConst.TRUE);
    }

    /**
     * 非同步字段信息的处理
     *
     * @param metadataEntityDataItemVO 数据元
     * @param fileInfoFieldPO          字段
     */
    private void publicPropertyUpdateInfoItem(MetadataEntityDataItemVO metadataEntityDataItemVO, FileInfoFieldPO fileInfoFieldPO) {
        fileInfoFieldPO.setDataRule(metadataEntityDataItemVO.getDataRule());

        //如果数据元取值范围为空，则清空字段的取值范围
        if (metadataEntityDataItemVO.getDataRange() == null) {
            fileInfoFieldPO.setDataRange(null);
            fileInfoFieldPO.setDataRangeConfig(null);
            // Besides nulling the object, the range is cleared in the table right away,
            // independent of the later update of this object.
            ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).setDataRangeNull(fileInfoFieldPO.getFieldId());
        } else {
            fileInfoFieldPO.setDataRange(metadataEntityDataItemVO.getDataRange());
            fileInfoFieldPO.setDataRangeConfig(metadataEntityDataItemVO.getData_range_config());
        }

        //如果中文字段名重复，自动加序号
        List<FileInfoFieldPO> fileInfoFieldPOList = ServiceUtil.getFileInfoFieldDao(getDefaultCode(),
                IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileInfoFieldPO.getFileTableId());
        if (!StringUtils.isEmpty(metadataEntityDataItemVO.getDataItemCnName())) {
            // The field itself is excluded, so rebinding keeps its own name from counting as a
            // duplicate.
            List<String> fieldNameList = fileInfoFieldPOList.stream().
                    filter(f -> !fileInfoFieldPO.getFieldId().equals(f.getFieldId())).
                    map(FileInfoFieldPO::getFieldCnName).collect(Collectors.toList());
            int repeatStrCount = com.prirera.dcbase.util.StringUtil.getRepeatStrCount(fieldNameList, metadataEntityDataItemVO.getDataItemCnName());
            // A positive count is appended in parentheses. For example, a count of 2 turns "X"
            // into "X(2)".
            fileInfoFieldPO.setFieldCnName(repeatStrCount > 0 ? metadataEntityDataItemVO.getDataItemCnName() + "(" + repeatStrCount + ")" : metadataEntityDataItemVO.getDataItemCnName());
        } else {
            fileInfoFieldPO.setFieldCnName(metadataEntityDataItemVO.getDataItemCnName());
        }

        // Name, type, length, scale, rule description and description are overwritten
        // unconditionally, even with null values from the data item.
        fileInfoFieldPO.setFieldName(metadataEntityDataItemVO.getDataItemName());
        fileInfoFieldPO.setFieldType(metadataEntityDataItemVO.getDataType());
        fileInfoFieldPO.setFieldLength(metadataEntityDataItemVO.getDataLength());
        fileInfoFieldPO.setFieldScale(metadataEntityDataItemVO.getDataScale());
        fileInfoFieldPO.setDataRuleDescription(metadataEntityDataItemVO.getDataRuleDescription());
        fileInfoFieldPO.setDescription(metadataEntityDataItemVO.getDescription());
    }
}
