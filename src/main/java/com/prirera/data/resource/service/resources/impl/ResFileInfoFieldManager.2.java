package com.prirera.data.resource.service.resources.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.resources.ResFileInfoFieldVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.file.HandleFileFiledStatusDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.metadata.impl.InfoItemManager;
import com.prirera.data.resource.service.resources.IResFileInfoField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.log.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.StringUtils;

@RefreshScope
public abstract class ResFileInfoFieldManager implements IResFileInfoField, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    private IQuery query;

    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * 功能描述：根据表字段记录获取字段vo
     *
     * @param fileInfoFieldPO 表字段记录
     * @return 表字段vo
     */
    private ResFileInfoFieldVO getFileInfoFieldVO(ResFileInfoFieldPO fileInfoFieldPO, Map<Long, RuleConfigVO> allRuleConfigIdNames,
                                                  Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap, Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList, Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap) {
        ResFileInfoFieldVO fileInfoFieldVO = new ResFileInfoFieldVO();
        BeanUtils.copyProperties(fileInfoFieldPO, fileInfoFieldVO);

        if (fileInfoFieldPO.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = allMetadataEntityDataItemVOList.get(fileInfoFieldPO.getDataItemId());
            boolean isHasCreateTable = false;
            if (metadataEntityDataItemVO != null) {
                fileInfoFieldVO.setDataItemCNName(metadataEntityDataItemVO.getDataItemCnName());
                fileInfoFieldVO.setDataItemCode(metadataEntityDataItemVO.getDataItemCode());
                fileInfoFieldVO.setDataItemType(metadataEntityDataItemVO.getDataItemType());
                fileInfoFieldVO.setDataRange(fileInfoFieldPO.getDataRange());
                fileInfoFieldVO.setDataRangeConfig(fileInfoFieldPO.getDataRangeConfig());
                fileInfoFieldPO.setDataRule(fileInfoFieldPO.getDataRule());
                fileInfoFieldVO.setDataRuleName(null);
                fileInfoFieldVO.setDataRuleDescription(fileInfoFieldPO.getDataRuleDescription());
                MetadataDataItemTypeVO metadataDataItemTypeVO = allMetadataDataItemTypeMap.get(fileInfoFieldVO.getDataItemType());
                if (metadataDataItemTypeVO != null) {
                    fileInfoFieldVO.setDataItemTypeName(metadataDataItemTypeVO.getName());
                }
            }

            if(!SysFieldHelper.fileSysFieldContains(fileInfoFieldVO.getFieldName().toLowerCase())){
                setDataRuleName(fileInfoFieldVO,allRuleConfigIdNames);
            }
            if (fileInfoFieldVO.getDataRange() != null) {
                MetadataCommonCodeVO metadataCommonCodeVO = allMetadataCommonCodeVOMap.get(fileInfoFieldVO.getDataRange());
                if (metadataCommonCodeVO != null) {
                    fileInfoFieldVO.setCodeTableName(metadataCommonCodeVO.getCodeTableName());
                } else {
                    fileInfoFieldVO.setCodeTableName(null);
                    fileInfoFieldVO.setDataRange(null);
                }
            } else {
                fileInfoFieldVO.setCodeTableName(null);
            }
        }

        if (fileInfoFieldVO.getDataItemType() == null){
            fileInfoFieldVO.setDataItemType("0");
        }
        return fileInfoFieldVO;
    }

    /**
     * 功能描述：根据表字段记录获取字段vo(查询时查询是否存在数据库中)
     *
     * @param item      表字段记录
     * @param dbColumns 表字段结构
     * @return 表字段vo
     */
    private ResFileInfoFieldVO getFileInfoFieldVO(ResFileInfoFieldPO item, List<DBColumnDTO> dbColumns,
                                                  List<MetadataTypeVO> metadataTypeVOList, String dbType, String tokenId, List<Long> notInFieldId,
                                                  DataStructProvider dataStructProvider, String tableName, Map<Long, HandleFileFiledStatusDTO> handleFileFiledStatusMap) {
        HandleFileFiledStatusDTO handleFileFiledStatusDTO = new HandleFileFiledStatusDTO();
        handleFileFiledStatusDTO.setFiledId(item.getFieldId());
        int oldFiledStatus = item.getFieldStatus();
        handleFileFiledStatusDTO.setOldFiledStatus(oldFiledStatus);
        ResFileInfoFieldVO fileInfoFieldVO = new ResFileInfoFieldVO();

        BeanUtils.copyProperties(item, fileInfoFieldVO);
        boolean isHasCreateTable = false;

        for (DBColumnDTO dbColumn : dbColumns) {
            if (dbColumn.getColumnName().equalsIgnoreCase(item.getFieldName()) && checkDataType(item, dbColumn, tokenId, metadataTypeVOList, dbType, true) && (checkFieldIsRequired(dbColumn.getColumnName(), dataStructProvider, tableName, item.getIsRequired()))) {
                isHasCreateTable = true;
                break;
            }
        }

        if (!isHasCreateTable) {
            item.setFieldStatus(DCConst.FALSE);
        } else {
            item.setFieldStatus(DCConst.TRUE);
        }

        fileInfoFieldVO.setFieldStatus(item.getFieldStatus());
        //系统字段如果状态为否，记录其字段id
        if(DCConst.TRUE.equals(fileInfoFieldVO.getIsSystem())){
            if(DCConst.FALSE.equals(fileInfoFieldVO.getFieldStatus())){
                notInFieldId.add(fileInfoFieldVO.getFieldId());
            }
        }
        handleFileFiledStatusDTO.setNewFiledStatus(item.getFieldStatus());
        handleFileFiledStatusMap.put(handleFileFiledStatusDTO.getFiledId(), handleFileFiledStatusDTO);
        return fileInfoFieldVO;
    }

    /**
     * 功 能：检查非空的字段是否和数据库对应
     */
    private boolean checkFieldIsRequired(String fieldName, DataStructProvider dataStructProvider, String tableName, Integer fileInfoFieldIsRequired) {
        boolean fieldIsRequired = false;
        if (dataStructProvider != null) {
            Integer isRequired = dataStructProvider.isColumnNotNull(tableName, fieldName);
            if (isRequired != null) {
                if (fileInfoFieldIsRequired.equals(isRequired)) {
                    fieldIsRequired = true;
                }
            }
        }
        return fieldIsRequired;
    }

    /**
     * 功能描述：处理文件数据项条目同步状态
     *
     * @param item      文件数据项条目
     */
    private void handleFileFieldSyncStatus(ResFileInfoFieldPO item, String tokenId,boolean haveDbColumn,boolean isAdd) {
        if(DCConst.FALSE.equals(item.getFieldStatus())){
            return;
        }
        //如果是关联库字段，并且是存在或者移除实例数量
        if (DCConst.TRUE.equals(item.getIsReference()) && DCConst.TRUE.equals(item.getFieldStatus()) && !haveDbColumn && item.getDataItemId()!=null) {
            //存在或者移除实例数量
            MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(item.getDataItemId(), this.getDefaultCode(), tokenId).getObj();
            dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(),isAdd, this.getDefaultCode(), tokenId);
        }

        Integer fieldStatus = haveDbColumn?DCConst.TRUE:DCConst.FALSE;
        if (item != null && !fieldStatus.equals(item.getFieldStatus())) {
            item.setFieldStatus(fieldStatus);
            ResFileInfoFieldPO updateFileInfoField = new ResFileInfoFieldPO();
            updateFileInfoField.setFieldId(item.getFieldId());
            updateFileInfoField.setFieldStatus(fieldStatus);
            //更新状态
            ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(),IResourceFileInfoFieldDao.class).updateFileInfoFieldSelective(updateFileInfoField);
        }
    }

    /**
     * 功能描述：获得文件数据库字段结构
     *
     * @return 数据库字段
     */
    private List<DBColumnDTO> getFileDBFields(ResFileInfoTablePO fileInfoTablePO, DataStructProvider dataStructProvider) {
        if (dataStructProvider == null) {
            return new ArrayList<>();
        }

        List<DBColumnDTO> dbColumns = dataStructProvider.getEntityDbTableStruct(fileInfoTablePO.getFileTableName(), null);
        if (dbColumns == null) {
            dbColumns = new ArrayList<>();
        }

        return dbColumns;
    }

    /**
     * 功能描述：根据数据源vo获取表结构提供者
     *
     * @return 表结构提供者，数据源为空时返回null
     */
    private DataStructProvider getDataBaseProviderByDataSource(DataSourceVO dataSourceVO, Long dataSourceId, String tokenId) {
        if (dataSourceVO == null) {
            return null;
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        DataStructProvider dataBaseProvider = DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
        return dataBaseProvider;
    }

    /**
     * 功能描述：设置表字段的数据规则名称
     */
    private void setDataRuleName(ResFileInfoFieldVO field, Map<Long, RuleConfigVO> dataRuleNames){
        if (!StringUtils.isEmpty(field.getDataRule())) {
            String dataRule = field.getDataRule();

            String[] split = dataRule.split(",");
            List<String> names = new ArrayList<>(split.length);
            List<RuleConfigVO> notAvailableRules = new ArrayList<>();
            for (String ruleIdStr : split) {
                if (!StringUtil.isEmpty(ruleIdStr)) {
                    try {
                        RuleConfigVO ruleConfig = dataRuleNames.get(Long.valueOf(ruleIdStr));
                        if(ruleConfig != null){
                            if(ruleConfig.getScope()==null || !ruleConfig.getScope().contains(field.getFieldType())){
                                RuleConfigVO notAvailable = new RuleConfigVO();
                                notAvailable.setId(ruleConfig.getId());
                                notAvailable.setName(ruleConfig.getName());
                                notAvailableRules.add(notAvailable);
                            }
                            String ruleName = ruleConfig.getName();
                            if (ruleName != null) {
                                names.add(ruleName);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            field.setNotAvailableRules(notAvailableRules);
            field.setDataRuleName(String.join("、", names));
        }
    }

    /**
     * 功 能：检查数据项是否和数据库数据类型对应
     */
    private boolean checkDataType(ResFileInfoFieldPO fileInfoFieldPO, DBColumnDTO dbColumn, String tokenId, List<MetadataTypeVO> metadataTypeVOList, String dbType, boolean checkDataScale) {

        String dataTypeName = fileInfoFieldPO.getFieldType();
        String[] dataMappingArr = null;
        String dbMapping = "";

        for (MetadataTypeVO metadataTypeVO : metadataTypeVOList) {
            if (metadataTypeVO.getDataTypeName().equals(dataTypeName)) {
                if ("mysql".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getMysqlDbMapping();
                } else if ("oracle".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getOracleDbMapping();
                } else if ("sqlserver".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getSqlDbMapping();
                } else if ("postgresql".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getPgsqlDbMapping();
                }else if ("dm".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getDm8DbMapping();
                }else if ("kingbase".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getKingBaseDbMapping();
                } else {
                    dbMapping = "";
                }
                dataMappingArr = dbMapping.split(",");
                for (String dataMapping : dataMappingArr) {
                    if (dataMapping.trim().equalsIgnoreCase(dbColumn.getDataType())) {
                        if (checkDataScale) {
                            return InfoItemManager.checkDataItemFullColumnType(dbType, dbColumn.getDataType(), dbColumn.getFullColumnType(),
                                    metadataTypeVO.getDataTypeName(),
                                    fileInfoFieldPO.getFieldScale(), fileInfoFieldPO.getFieldLength(),
                                    dbColumn.getScale(), dbColumn.getDataLength()
                            );
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
        LogHelper.error(dbColumn.getDataType() + "没有找到[" + dbType + "]对应的类型： " + JSON.toJSONString(metadataTypeVOList));
        return false;
    }


    @Override
    public ResultEntity<List<ResFileInfoFieldVO>> queryFieldByFileTableId(GetFileInfoFieldListDTO getFileInfoFieldListDTO) {
        IResourceFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class);
        if (getFileInfoFieldListDTO.getFileTableId() == null) {
            return ResultEntity.successMessage(null);
        }
        DCQueryModelDTO queryModel = getFileInfoFieldListDTO.getQuery();
        String whereSql = null;
        if (queryModel != null) {
            boolean isEscapeStr = false;
            if (dbType.equalsIgnoreCase("sqlserver")){
                isEscapeStr = true;
            }
            whereSql = (String) query.getWhereSqlStr(queryModel, dbType, true,isEscapeStr).getObj();
            if (!StringUtil.isEmpty(whereSql)) {
                if (queryModel.getFilterModel() != null) {
                    whereSql = " and " + whereSql;
                }
            }
        }
        List<ResFileInfoFieldPO> fileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(), whereSql);
        List<ResFileInfoFieldVO> list = new ArrayList<>();
        ResFileInfoFieldVO fileInfoFieldVO = null;
        for (ResFileInfoFieldPO item : fileInfoFieldList) {
            fileInfoFieldVO = new ResFileInfoFieldVO();
            BeanUtils.copyProperties(item, fileInfoFieldVO);
            list.add(fileInfoFieldVO);
        }
        return ResultEntity.successMessage(list);
    }

    @Override
    public ResultEntity<Integer> getNewFileInfoFieldOrder(Long fileTableId) {
        IResourceFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(this.getDefaultCode(), IResourceFileInfoFieldDao.class);
        Integer fileInfoFieldOrderMax = fileInfoFieldDao.getFileInfoFieldOrderMax(fileTableId);
        if (fileInfoFieldOrderMax == null) {
            return ResultEntity.successMessage(1);
        }
        Integer nextOrder = fileInfoFieldOrderMax == Integer.MAX_VALUE ? Integer.MAX_VALUE : fileInfoFieldOrderMax + 1;//防止整数溢出
        return ResultEntity.successMessage(nextOrder);
    }

}
