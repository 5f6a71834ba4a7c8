package com.prirera.data.resource.service.file.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.file.HandleFileFiledStatusDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.service.file.IFileInfoField;
import com.prirera.data.resource.service.metadata.impl.InfoItemManager;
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
import java.util.Objects;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Handles file field records: status synchronisation against database columns,
 * data type and rule-name resolution, and field queries.
 */
@RefreshScope
public abstract class FileInfoFieldManager implements IFileInfoField, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    private IQuery query;

    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    public void updateIsFieldEncapsulated(FileInfoFieldVO fileInfoFieldVO, Map<Long, MetadataCommonCodeVO> longMetadataCommonCodeVOMap) {
        MetadataCommonCodeVO commonCodeVO = longMetadataCommonCodeVOMap.get(fileInfoFieldVO.getDataRange());
        if (ObjectUtils.isEmpty(longMetadataCommonCodeVOMap) || ObjectUtils.isEmpty(commonCodeVO)) {
            fileInfoFieldVO.setIsFieldEncapsulated(DCConst.FALSE);
        } else {
            if(Objects.equals(DCConst.CodeTableState.HAVE_SEALED, commonCodeVO.getCodeTableState())) {
                fileInfoFieldVO.setIsFieldEncapsulated(DCConst.TRUE);
            }
        }
    }


    private Integer getCurrentPage(GetFileInfoFieldListDTO getFileInfoFieldListDTO) {
        int count=0;
        if(getFileInfoFieldListDTO!=null && getFileInfoFieldListDTO.getQuery()!=null) {
            Integer pageIndex=getFileInfoFieldListDTO.getQuery().getPageIndex();
            Integer pageSize=getFileInfoFieldListDTO.getQuery().getPageSize();
            if(pageIndex!=null && pageSize!=null) {
                count=pageIndex*pageSize;
            }
        }
        return count;
    }

    private FileInfoFieldVO getFileInfoFieldVO(FileInfoFieldPO fileInfoFieldPO,
                                               Map<Long, RuleConfigVO> allRuleConfigIdNames,
                                               Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap,
                                               Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList,
                                               Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap) {
        FileInfoFieldVO fileInfoFieldVO = new FileInfoFieldVO();
        BeanUtils.copyProperties(fileInfoFieldPO,fileInfoFieldVO);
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
            if (!SysFieldHelper.fileSysFieldContains(fileInfoFieldVO.getFieldName().toLowerCase())) {
                setDataRuleName(fileInfoFieldVO, allRuleConfigIdNames);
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

        if (fileInfoFieldVO.getDataItemType() == null) {
            fileInfoFieldVO.setDataItemType("0");
        }
        return fileInfoFieldVO;
    }


    private FileInfoFieldVO getFileInfoFieldVO(FileInfoFieldPO item
            , List<DBColumnDTO> dbColumns
            , List<MetadataTypeVO> metadataTypeVOList
            , String dbType
            , String tokenId
            , List<Long> notInFieldId
            , DataStructProvider dataStructProvider
            , String tableName
            ,Map<Long, HandleFileFiledStatusDTO> handleFileFiledStatusMap) {
        HandleFileFiledStatusDTO handleFileFiledStatusDTO = new HandleFileFiledStatusDTO();
        handleFileFiledStatusDTO.setFiledId(item.getFieldId());
        int oldFiledStatus = item.getFieldStatus();
        handleFileFiledStatusDTO.setOldFiledStatus(oldFiledStatus);

        FileInfoFieldVO fileInfoFieldVO = new FileInfoFieldVO();
        BeanUtils.copyProperties(item, fileInfoFieldVO);

        boolean isHasCreateTable = false;
        for (DBColumnDTO dbColumn : dbColumns) {

            if (dbColumn.getColumnName().equalsIgnoreCase(item.getFieldName())) {
                if (checkDataType(item, dbColumn, tokenId, metadataTypeVOList, dbType, true) && checkFieldIsRequired(dbColumn.getColumnName(), dataStructProvider, tableName, item.getIsRequired())) {
                    isHasCreateTable = true;
                    break;
                }
            }

        }
        if (!isHasCreateTable) {
            item.setFieldStatus(DCConst.FALSE);
        } else {
            item.setFieldStatus(DCConst.TRUE);
        }
        fileInfoFieldVO.setFieldStatus(item.getFieldStatus());

        if (DCConst.TRUE.equals(fileInfoFieldVO.getIsSystem())) {
            if (DCConst.FALSE.equals(fileInfoFieldVO.getFieldStatus())) {
                notInFieldId.add(fileInfoFieldVO.getFieldId());
            }
        }
        handleFileFiledStatusDTO.setNewFiledStatus(item.getFieldStatus());
        handleFileFiledStatusMap.put(handleFileFiledStatusDTO.getFiledId(), handleFileFiledStatusDTO);
        return fileInfoFieldVO;
    }

    private boolean checkFieldIsRequired(String fieldName, DataStructProvider dataStructProvider, String tableName, Integer fileInfoFieldIsRequired) {
        boolean fieldIsRequired = false;
        if (dataStructProvider!=null) {
            Integer isRequired = dataStructProvider.isColumnNotNull(tableName, fieldName);
            if (isRequired != null && fileInfoFieldIsRequired.equals(isRequired)) {
                fieldIsRequired = true;
            }
        }
        return fieldIsRequired;
    }

    private void handleFileFieldSyncStatus(FileInfoFieldPO item, String tokenId, boolean haveDbColumn, boolean isAdd) {
        if (DCConst.FALSE.equals(item.getFieldStatus())) {
            return;
        }
        /** 引用字段、默认有字段、且存储表结构发生变更时、同步关联实体数量进行变更 */
        if (DCConst.TRUE.equals(item.getIsReference()) && DCConst.TRUE.equals(item.getFieldStatus()) && !haveDbColumn && item.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(item.getDataItemId(), getDefaultCode(), tokenId).getObj();
            dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(), isAdd, getDefaultCode(), tokenId);
        }
        Integer fieldStatus = haveDbColumn ? DCConst.TRUE : DCConst.FALSE;
        /** 字段存在、且状态一致时、校验通过，反之调整状态*/
        if (item != null && !fieldStatus.equals(item.getFieldStatus())) {
            item.setFieldStatus(fieldStatus);
            FileInfoFieldPO updateFileInfoField = new FileInfoFieldPO();
            updateFileInfoField.setFieldId(item.getFieldId());
            updateFileInfoField.setFieldStatus(fieldStatus);
            IFileInfoFieldDao iFileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
            iFileInfoFieldDao.updateFileInfoFieldSelective(updateFileInfoField);
        }
    }

    private List<DBColumnDTO> getFileDBFields(FileInfoTablePO fileInfoTablePO, DataStructProvider dataStructProvider){
        if(dataStructProvider==null) return new ArrayList<>();
        List<DBColumnDTO> dbColumns = dataStructProvider.getEntityDbTableStruct(fileInfoTablePO.getFileTableName(),null);
        if (dbColumns == null) {
            dbColumns = new ArrayList<>();
        }
        return dbColumns;
    }

    private DataStructProvider getDataBaseProviderByDataSource(DataSourceVO dataSourceVO, Long dataSourceId, String tokenId) {
        if(dataSourceVO==null) return null;
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        ResultEntity<DataStructProvider> re = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        DataStructProvider dataBaseProvider = re.getObj();
        return dataBaseProvider;
    }



    private void setDataRuleName(FileInfoFieldVO field, Map<Long, RuleConfigVO> dataRuleNames){
        if(!StringUtils.isEmpty(field.getDataRule())){
            String dataRule = field.getDataRule();
            String[] split = dataRule.split(",");
            List<String> names = new ArrayList<>(split.length);
            List<RuleConfigVO> notAvailableRules =  new ArrayList<>();
            for (String ruleIdStr : split) {
                if(!StringUtil.isEmpty(ruleIdStr)) {
                    try {
                        RuleConfigVO ruleConfig = dataRuleNames.get(Long.valueOf(ruleIdStr));
                        if (ruleConfig != null) {
                            if(ruleConfig.getScope() == null || !ruleConfig.getScope().contains(field.getFieldType())) {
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
                    } catch (Exception ignored) {
                    }
                }
            }
            field.setNotAvailableRules(notAvailableRules);
            field.setDataRuleName(String.join("、",names));
        }
    }

    private boolean checkDataType(FileInfoFieldPO fileInfoFieldPO, DBColumnDTO dbColumn, String tokenId, List<MetadataTypeVO> metadataTypeVOList, String dbType, boolean checkDataScale) {
        String dataTypeName = fileInfoFieldPO.getFieldType();
        String dataMappingList = null;
        String[] dataMappingArr = null;
        String dbMapping = "";
        for (MetadataTypeVO metadataTypeVO : metadataTypeVOList) {
            if(metadataTypeVO.getDataTypeName().equals(dataTypeName)) {
                if("mysql".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getMysqlDbMapping();
                } else if("oracle".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getOracleDbMapping();
                } else if("sqlserver".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getSqlDbMapping();
                } else if("postgresql".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getPgsqlDbMapping();
                } else if("dm".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getDm8DbMapping();
                } else if("kingbase".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getKingBaseDbMapping();
                } else {
                    dbMapping = "";
                }
                dataMappingList = dbMapping;
                dataMappingArr = dataMappingList.split(",");
                for (String dataMapping : dataMappingArr) {
                    if(dataMapping.trim().equalsIgnoreCase(dbColumn.getDataType())) {
                        if(checkDataScale) {
                            return InfoItemManager.checkDataItemFullColumnType(dbType, dbColumn.getDataType(),
                                    dbColumn.getFullColumnType(), metadataTypeVO.getDataTypeName(),
                                    fileInfoFieldPO.getFieldScale(), fileInfoFieldPO.getFieldLength(),
                                    dbColumn.getScale(), dbColumn.getDataLength());
                        }
                        return true;
                    }
                }
            }
        }
        LogHelper.error(dbColumn.getDataType() + "没有找到[" + dbType + "]对应的类型： " + JSON.toJSONString(metadataTypeVOList));
        return false;
    }

    @Override
    public ResultEntity<List<FileInfoFieldVO>> queryFieldByFileTableId(GetFileInfoFieldListDTO getFileInfoFieldListDTO) {
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        if(getFileInfoFieldListDTO.getFileTableId() == null){
            return ResultEntity.successMessage(null);
        }
        DCQueryModelDTO queryModel = getFileInfoFieldListDTO.getQuery();
        String whereSql = null;
        if(queryModel != null) {
            boolean isEscapeStr = false;
            if(dbType.equalsIgnoreCase("sqlserver")){
                isEscapeStr = true;
            }
            whereSql = query.getWhereSqlStr(queryModel, dbType,true,isEscapeStr).getObj();
            if(!StringUtil.isEmpty(whereSql) && queryModel.getFilterModel() != null) {
                whereSql = " and " + whereSql;
            }
        }
        List<FileInfoFieldPO> fileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(),whereSql);
        List<FileInfoFieldVO> list = new ArrayList<>();
        FileInfoFieldVO fileInfoFieldVO = null;
        for (FileInfoFieldPO item : fileInfoFieldList) {
            fileInfoFieldVO = new FileInfoFieldVO();
            BeanUtils.copyProperties(item, fileInfoFieldVO);
            list.add(fileInfoFieldVO);
        }
        return ResultEntity.successMessage(list);
    }

    /**
     * 获取文件信息项下一个序号
     *
     * @return 序号
     */
    @Override
    public ResultEntity<Integer> getNewFileInfoFieldOrder(Long fileTableId) {
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        Integer fileInfoFieldOrderMax = fileInfoFieldDao.getFileInfoFieldOrderMax(fileTableId);
        if (fileInfoFieldOrderMax == null) {
            return ResultEntity.successMessage(1);
        }
        Integer nextOrder = fileInfoFieldOrderMax == Integer.MAX_VALUE ? Integer.MAX_VALUE : ++fileInfoFieldOrderMax;
        return ResultEntity.successMessage(nextOrder);
    }

}
