package com.prirera.data.resource.service.resources.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.resources.ResFileInfoFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleInstanceVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.metadata.BindTheDataItemFileInfoFieldDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.resources.IResFileInfoField;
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
 * Abstract base for file-table field operations. Every DAO lookup and remote standard-service call
 * is keyed by getDefaultCode(), so one implementation serves one platform. RefreshScope rebuilds
 * the bean when configuration is refreshed.
 */
@RefreshScope
public abstract class ResFileInfoFieldManager implements IResFileInfoField, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * 将数据库列信息转换为文件表字段，同时记录各列的主键标识
     * @param dt
     * @param userId
     * @param organizationId
     */
    private Map<String, Object> getColumnsByDBColumns(List<DBColumnDTO> dt, Long userId, Long organizationId) {
        // The result map carries three entries: "columnPkMap" (column name to its primary-key
        // flag), "dtColumns" (the built fields) and "noPKCount".
        Map<String, Object> result = new HashMap<>();
        Map<String, Integer> columnPkMap = new HashMap<>();
        int noPKCount = 0;
        List<ResFileInfoFieldPO> dtFields = new ArrayList<>();
        if (dt != null && !dt.isEmpty()){
            for (int i = 0; i < dt.size(); i++) {
                DBColumnDTO column = dt.get(i);
                //跳过以空白字符开头的列名
                if (!Character.isWhitespace(column.getColumnName().charAt(0))){
                    if (Objects.equals(DCConst.TRUE, column.getIsPrimaryKey())){
                        // noPKCount counts the columns whose primary-key flag is TRUE.
                        noPKCount++;
                    }
                    // When a column has no description, its Chinese name falls back to the column
                    // name.
                    String dataItemCNName = StringUtil.isEmpty(column.getDescription()) ? column.getColumnName() : column.getDescription();
                    ResFileInfoFieldPO dtField = new ResFileInfoFieldPO();
                    dtField.setFieldName(column.getColumnName());
                    dtField.setFieldType(column.getDataType());
                    dtField.setFieldCnName(dataItemCNName);
                    dtField.setFieldScale(column.getScale());
                    dtField.setFieldLength(column.getDataLength());
                    dtField.setDescription(column.getDescription());
                    dtField.setUserIdRecord(userId);
                    dtField.setOrgIdRecord(organizationId);
                    // A nullable column is not required. Any other value, including null, makes
                    // the field required.
                    if (DCConst.TRUE.equals(column.getIsNullAble())){
                        dtField.setIsRequired(DCConst.FALSE);
                    }else {
                        dtField.setIsRequired(DCConst.TRUE);
                    }
                    columnPkMap.put(column.getColumnName(), column.getIsPrimaryKey());
                    dtFields.add(dtField);
                }
            }
        }
        result.put("columnPkMap", columnPkMap);
        result.put("dtColumns", dtFields);
        result.put("noPKCount", noPKCount);
        return result;
    }

    @Override
    public ResultEntity<Boolean> updateFileInfoFieldRuleConfig(ChooseRuleConfigDTO chooseRuleConfigDTO,String tokenId) {
        IResourceFileInfoFieldDao resourceDao  = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        ResFileInfoFieldPO oldFiled = resourceDao.selectFileInfoField(chooseRuleConfigDTO.getFieldId());
        if(oldFiled == null){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(),StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getMessage());
        }

        // The platform code comes from the same default code used for the DAOs, so rule instances
        // are saved against this platform.
        chooseRuleConfigDTO.setPlatCode(DCConst.PLAT_CODE_MAP.get(getDefaultCode()));

        /**
         * 获取新的最新的配置信息
         */

        //1.校验必传配置是否为空
        List<Long> newRuleIds = new ArrayList<>();
        List<String> newConfigNames = new ArrayList<>();
        if (!CollectionUtils.isEmpty(chooseRuleConfigDTO.getRuleIds())){
            ListDeleteModelDTO listDeleteModelDTO = new ListDeleteModelDTO();
            listDeleteModelDTO.setSelectAll(false);
            listDeleteModelDTO.setSelectKeys(chooseRuleConfigDTO.getRuleIds());
            listDeleteModelDTO.setDeselectKeys(new ArrayList());
            listDeleteModelDTO.setDeleteField("id");
            listDeleteModelDTO.setFilterModel(chooseRuleConfigDTO.getFilterModel());
            ResultEntity<List<RuleConfigVO>> resultEntity = dataStandardClient.getRuleConfigsByListCondition(listDeleteModelDTO,getDefaultCode(),tokenId);
            if (resultEntity.getCode().intValue()!=0){
                return ResultEntity.errorMessage(resultEntity.getCode(),resultEntity.getMsg());
            }
            // Duplicate ids returned by the service keep the first entry. Requested rule ids that
            // the service does not return are dropped without an error, so they never reach
            // dataRule or the log.
            Map<Long,RuleConfigVO> configVOMap = resultEntity.getObj().stream().collect(Collectors.toMap(RuleConfigVO::getId, Function.identity(),(k1,k2)->k1));
            List<String> needConfigRules = new ArrayList<>();
            for (Long chooseRuleId : chooseRuleConfigDTO.getRuleIds()) {
                RuleConfigVO ruleConfigVO = configVOMap.get(chooseRuleId);
                if (null==ruleConfigVO){
                    continue;
                }
                newRuleIds.add(chooseRuleId);
                newConfigNames.add(ruleConfigVO.getName());
                // A rule that needs configuration must have a non-empty config string keyed by its
                // id. All offending rule names are collected and reported together, joined with
                // "、".
                if (ruleConfigVO.isNeedConfig()
                        && (chooseRuleConfigDTO.getRuleConfigs()==null || StringUtil.isEmpty(chooseRuleConfigDTO.getRuleConfigs().get(ruleConfigVO.getId())))){
                    needConfigRules.add(ruleConfigVO.getName());
                }
            }
            if (!needConfigRules.isEmpty()){
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_RULE_CONFIG_NO_INSTANCE.getCode(),
                        String.format(StatusCodeEnum.DATA_STANDARD_RULE_CONFIG_NO_INSTANCE.getMessage(),String.join("、",needConfigRules)));
            }
        }

        /**
         * 保存新的配置信息
         */
        ResultEntity<Boolean> resultEntity = dataStandardClient.saveRuleInstance(chooseRuleConfigDTO,getDefaultCode(),tokenId);

        /**
         * 如果数据保存成功，则维护文件表字段的信息
         */
        if (resultEntity!=null && resultEntity.getCode().intValue()==0){
            ResFileInfoFieldPO save = new ResFileInfoFieldPO();
            // Matching properties of the DTO are copied onto the field, then the id is set
            // explicitly.
            BeanUtils.copyProperties(chooseRuleConfigDTO,save);
            save.setFieldId(chooseRuleConfigDTO.getFieldId());
            save.setUpdateTime(new Date());
            // dataRule holds only the rules that were found. For example, ids [3, 7] become "3,7",
            // and an empty list becomes "".
            save.setDataRule(Joiner.on(",").join(newRuleIds));
            //新旧规则均为空时无需更新
            boolean oldIsEmpty =StringUtils.isEmpty(oldFiled.getDataRule());
            boolean newIsEmpty =StringUtils.isEmpty(save.getDataRule());
            // When both the old and the new rule list are empty, there is nothing to persist or
            // log.
            if (oldIsEmpty&&newIsEmpty){
                return ResultEntity.successMessage(true);
            }
            resourceDao.updateFileInfoFieldSelective(save);
            IResourceFileInfoTableDao iResourceFileInfoTableDao = (IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
            ResFileInfoTablePO resFileInfoTablePO=iResourceFileInfoTableDao.selectFileInfoTable(oldFiled.getFileTableId());

            String startLog = "修改文件表字段 文件表【"+resFileInfoTablePO.getFileTableName()+"】中 字段【"+oldFiled.getFieldName()+"】";
            String logMsg;
            // The log text depends on the transition: rules added, all rules removed, the same
            // rule set saved again, or one set replaced by another.
            if (oldIsEmpty){
                logMsg = startLog + "设置验证规则【" + Joiner.on("】、【").join(newConfigNames) + "】";
            }else if(newIsEmpty){
                logMsg = startLog + "取消所有验证规则";
            }else if(Objects.equals(oldFiled.getDataRule(),save.getDataRule())){
                logMsg = startLog + "重新保存规则实例";
            }else{
                List<String> oldConfigNames = getDataRulesByStr(oldFiled.getDataRule(),getDefaultCode(),tokenId);
                logMsg = startLog + "的验证规则由【"+Joiner.on("】、【").join(oldConfigNames)+"】"+"修改为【"+Joiner.on("】、【").join(newConfigNames)+"】";
            }
            logSystemInfo(logMsg,getDefaultCode(),tokenId);
            return ResultEntity.successMessage(true);
        }else{
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(),StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getMessage());
        }
    }

    @Override
    public ResultEntity<List<ResFileInfoFieldVO>> getFileInfoFieldIsSyncByFileTableId(Long fileTableId, String tokenId, String platCode) {
        // The "Apply" platform gets a successful result with a null list, not an empty one.
        if (Objects.equals(platCode,"Apply")){
            return ResultEntity.successMessage(null);
        }

        IResourceFileInfoFieldDao fileInfoFieldDao = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        List<ResFileInfoFieldPO> allFileInfoFieldList  = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileTableId,null);
        List<ResFileInfoFieldVO> list = new ArrayList<>();
        // System fields are removed before mapping, so they never appear in the result.
        allFileInfoFieldList = allFileInfoFieldList.stream().filter(item->!SysFieldHelper.fileSysFieldContains(item.getFieldName())).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(allFileInfoFieldList)){
            for (ResFileInfoFieldPO resFileInfoFieldPO:allFileInfoFieldList){
                ResFileInfoFieldVO fileInfoFieldVO = new ResFileInfoFieldVO();
                BeanUtils.copyProperties(resFileInfoFieldPO,fileInfoFieldVO);
                list.add(fileInfoFieldVO);
            }
        }
        return ResultEntity.successMessage(list);
    }


    @Override
    public ResultEntity<Boolean> bindTheDataItemFileInfoField(BindTheDataItemFileInfoFieldDTO bindTheDataItemFileInfoFieldDTO) {
        String tokenId = bindTheDataItemFileInfoFieldDTO.getTokenId();
        IResourceFileInfoFieldDao fileInfoFieldDao  = (IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);

        // The old data item is fetched before anything changes, because its type and id are needed
        // afterwards to release it once the field points at the new item.
        MetadataEntityDataItemVO newMetadaEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(bindTheDataItemFileInfoFieldDTO.getDataItemId(),getDefaultCode(),tokenId).getObj();

        ResFileInfoFieldPO fileInfoFieldPO = fileInfoFieldDao.selectFileInfoField(bindTheDataItemFileInfoFieldDTO.getFieldId());
        MetadataEntityDataItemVO oldMetadaEntityDataItemVO = null;
        if (fileInfoFieldPO.getDataItemId() != null){
            oldMetadaEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(fileInfoFieldPO.getDataItemId(),getDefaultCode(),tokenId).getObj();
        }
        ResultEntity checkIsCanBindDataItem =  checkIsCanBindDataItemFileInfoField(newMetadaEntityDataItemVO,fileInfoFieldPO,bindTheDataItemFileInfoFieldDTO.getTokenId());

        if (checkIsCanBindDataItem.getCode().intValue() != 0){
            //直接返回异常/错误( return =不可以绑定)
            return checkIsCanBindDataItem;
        }

        // Fields that are already synced (fieldStatus TRUE) only have their empty values filled
        // and keep their rule instances. Other fields are fully overwritten by the data item and
        // get its rule instances copied.
        if( DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())){
            //若是已同步共享的，则走不覆盖逻辑
            this.bindSynchroFileInfoFieldHandle(fileInfoFieldPO,newMetadaEntityDataItemVO);
        }else {
            fileInfoFieldPO.setDataItemId(bindTheDataItemFileInfoFieldDTO.getDataItemId());
            publicPropertyUpdateInfoItem(newMetadaEntityDataItemVO,fileInfoFieldPO);
            fileInfoFieldPO.setIsReference(DCConst.TRUE);
            //复制规则实例
            copyDataItemDataRuleInstance(newMetadaEntityDataItemVO.getDataRule(),fileInfoFieldPO.getFieldId(),newMetadaEntityDataItemVO.getDataItemId(),tokenId );
        }

        IResourceFileInfoTableDao iResourceFileInfoTableDao = (IResourceFileInfoTableDao) ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        ResFileInfoTablePO resFileInfoTablePO=iResourceFileInfoTableDao.selectFileInfoTable(fileInfoFieldPO.getFileTableId());

        if(newMetadaEntityDataItemVO != null && fileInfoFieldPO != null){
            String dataItemName = newMetadaEntityDataItemVO.getDataItemCnName()==null? newMetadaEntityDataItemVO.getDataItemName() : newMetadaEntityDataItemVO.getDataItemCnName();
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("修改字段 ").append("修改文件表【").append(resFileInfoTablePO.getFileTableName()).append("】中字段【").append(fileInfoFieldPO.getFieldName());
            logMsg.append("】选择数据元【").append(dataItemName).append("】");
            logSystemInfo(logMsg.toString(),getDefaultCode(),tokenId);
        }

        //如果oldMetadaEntityDataItem不为空，说明之前已经绑定过数据元，此时需要判断其类型，如果是本地创建则要删除。如果为同源，则要减一个实例数
        if (oldMetadaEntityDataItemVO != null) {
            if ("0".equals(oldMetadaEntityDataItemVO.getDataItemType())) {     //本地
                List<Long> delIds = new ArrayList<>();
                delIds.add(oldMetadaEntityDataItemVO.getDataItemId());
                dataStandardClient.deleteMetadataEntityDataItemByIds(delIds,getDefaultCode(),tokenId);
            } else {    //同源
                dataStandardClient.updateInstanceCount(oldMetadaEntityDataItemVO.getDataItemId(),false,getDefaultCode(),tokenId);
                // 增加/减少标识是否同步过同步共享实例数量
                if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                    dataStandardClient.updateSyncInstanceCount(oldMetadaEntityDataItemVO.getDataItemId(),false,getDefaultCode(),tokenId);
                }
            }
        }

        //数据类型不为FALSE时，新数据元实例数加一
        if (!DCConst.FALSE.equals(newMetadaEntityDataItemVO.getDataType())) {
            dataStandardClient.updateInstanceCount(newMetadaEntityDataItemVO.getDataItemId(),true,getDefaultCode(),tokenId);
             //更新标识用于 是否同步过同步共享
            if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                dataStandardClient.updateSyncInstanceCount(newMetadaEntityDataItemVO.getDataItemId(), true,getDefaultCode(),tokenId);
            }
        }

        // The field row is written last, after all counts on the standard side have been adjusted.
        fileInfoFieldDao.updateFileInfoFieldSelective(fileInfoFieldPO);

        return ResultEntity.successMessage(true);
    }

    /**
     * 将数据元的实例规则实例复制到当前元
     * @param dataItemDataRule
     * @param fieldId
     * @param dataItemId
     * @param tokenId
     */
    private void copyDataItemDataRuleInstance(String dataItemDataRule, Long fieldId,Long dataItemId, String tokenId) {
        // A data item with no rules leaves the field's rule instances as they are.
        if (StringUtils.isEmpty(dataItemDataRule)){
            return;
        }
        // Instances are looked up under the data item's id on the "Standard" platform and re-saved
        // under the field's id on this platform.
        ResultEntity<List<RuleInstanceVO>> resultEntity = dataStandardClient.getRuleInstanceByFieldId(dataItemId,"Standard",tokenId);
        List<RuleInstanceVO> instanceVOList = resultEntity.getObj();
        ChooseRuleConfigDTO chooseRuleConfigDTO = new ChooseRuleConfigDTO();
        chooseRuleConfigDTO.setFieldId(fieldId);
        String[] strings = dataItemDataRule.split(",");
        List<Long> ruleIds = new ArrayList<>(strings.length);
        // Ids that cannot be parsed are skipped. For example, "3,x,7" yields [3, 7].
        for (String string : strings) {
            try{
                long v = Long.parseLong(string);
                ruleIds.add(v);
            }catch (Exception e){
                ;
            }

        }
        chooseRuleConfigDTO.setPlatCode(DCConst.PLAT_CODE_MAP.get(getDefaultCode()));
        chooseRuleConfigDTO.setRuleIds(ruleIds);
        chooseRuleConfigDTO.setRuleConfigs(new HashMap<>());
        for (RuleInstanceVO instanceVO : instanceVOList) {
            // Each instance's config is stored as JSON, keyed by its rule id.
            chooseRuleConfigDTO.getRuleConfigs().put(instanceVO.getRuleId(),JSON.toJSONString(instanceVO.getRuleConfig()));
        }
        dataStandardClient.saveRuleInstance(chooseRuleConfigDTO,getDefaultCode(),tokenId);
    }

    /**
     * 绑定同步共享项目, 如果有值就不覆盖, 没有值就覆盖
     * @param fileInfoFieldPO
     * @param newMetadaEntityDataItemVO
     */
    private void bindSynchroFileInfoFieldHandle(ResFileInfoFieldPO fileInfoFieldPO, MetadataEntityDataItemVO newMetadaEntityDataItemVO) {
        // Each value is taken from the data item only when the field's own value is empty.
        if (StringUtils.isEmpty(fileInfoFieldPO.getDataRule())){
            fileInfoFieldPO.setDataRule(newMetadaEntityDataItemVO.getDataRule());
        }
        // The range and its config are copied together, based only on whether the range is null.
        if (fileInfoFieldPO.getDataRange() == null){
            fileInfoFieldPO.setDataRange(newMetadaEntityDataItemVO.getDataRange());
            fileInfoFieldPO.setDataRangeConfig(newMetadaEntityDataItemVO.getData_range_config());
        }
        // 数据校验规则描述
        if (StringUtils.isEmpty(fileInfoFieldPO.getDataRuleDescription())) {
            fileInfoFieldPO.setDataRuleDescription(newMetadaEntityDataItemVO.getDataRuleDescription());
        }
        // 字段中文名
        if (StringUtils.isEmpty(fileInfoFieldPO.getFieldCnName())) {
            fileInfoFieldPO.setFieldCnName(newMetadaEntityDataItemVO.getDataItemCnName());
        }
        if (StringUtils.isEmpty(fileInfoFieldPO.getDescription())) {
            fileInfoFieldPO.setDescription(newMetadaEntityDataItemVO.getDescription());
        }
        // The binding itself is always replaced, even when no other value changed.
        fileInfoFieldPO.setDataItemId(newMetadaEntityDataItemVO.getDataItemId());
        fileInfoFieldPO.setIsReference(DCConst.TRUE);
    }

    /**
     * 封装更新数据元参数
     *
     * @param newMetadaEntityDataItemVO
     * @param fileInfoFieldPO
     */
    private void publicPropertyUpdateInfoItem(MetadataEntityDataItemVO newMetadaEntityDataItemVO, ResFileInfoFieldPO fileInfoFieldPO) {
        // Unlike the synced path, every property here is overwritten from the data item, including
        // the rule description and description even when they are empty.
        fileInfoFieldPO.setDataRule(newMetadaEntityDataItemVO.getDataRule());
        // 条件：若数据元没有配置范围，则才将范围置为空
        if (newMetadaEntityDataItemVO.getDataRange() == null) {
            fileInfoFieldPO.setDataRange(null);
            fileInfoFieldPO.setDataRangeConfig(null);
            ((IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)).setDataRangeNull(fileInfoFieldPO.getFieldId());
        } else {
            fileInfoFieldPO.setDataRange(newMetadaEntityDataItemVO.getDataRange());
            fileInfoFieldPO.setDataRangeConfig(newMetadaEntityDataItemVO.getData_range_config());
        }

        // 加入字段重名处理
        List<ResFileInfoFieldPO> fileInfoFieldPOList = ((IResourceFileInfoFieldDao) ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)).selectFileInfoFieldsByFileTableId(fileInfoFieldPO.getFileTableId());
        if (!StringUtils.isEmpty(newMetadaEntityDataItemVO.getDataItemCnName())) {
            List<String> cnNameList = fileInfoFieldPOList.stream().filter(f -> !fileInfoFieldPO.getFieldId().equals(f.getFieldId())).map(ResFileInfoFieldPO::getFieldCnName).collect(Collectors.toList());
            int duplicateCount = com.prirera.dcbase.util.StringUtil.getRepeatStrCount(cnNameList, newMetadaEntityDataItemVO.getDataItemCnName());
            String cnName = duplicateCount > 0 ? newMetadaEntityDataItemVO.getDataItemCnName() + "(" + duplicateCount + ")" : newMetadaEntityDataItemVO.getDataItemCnName();
            fileInfoFieldPO.setFieldCnName(cnName);
        } else {
            fileInfoFieldPO.setFieldCnName(newMetadaEntityDataItemVO.getDataItemCnName());
        }

        fileInfoFieldPO.setFieldName(newMetadaEntityDataItemVO.getDataItemName());
        fileInfoFieldPO.setFieldType(newMetadaEntityDataItemVO.getDataType());
        fileInfoFieldPO.setFieldLength(newMetadaEntityDataItemVO.getDataLength());
        fileInfoFieldPO.setFieldScale(newMetadaEntityDataItemVO.getDataScale());
        fileInfoFieldPO.setDataRuleDescription(newMetadaEntityDataItemVO.getDataRuleDescription());
        fileInfoFieldPO.setDescription(newMetadaEntityDataItemVO.getDescription());
    }


}
