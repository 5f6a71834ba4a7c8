package com.prirera.data.resource.service.resources.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.resources.ResFileInfoFieldVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.file.HandleFileFiledStatusDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.data.resource.service.resources.IResFileInfoField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@RefreshScope
public abstract class ResFileInfoFieldManager implements IResFileInfoField, IManage {
    private static final String HISTORY_TABLE_SUFFIX = "_history";
    private static final String DATA_ITEM_NAME = "\u7269\u7406\u5b57\u6bb5\u540d\u79f0\u3010";
    private static final String CHECK_MSG = "\u3011\u4e3a\u4e3b\u952e\u65f6\u4e0d\u80fd\u548c\u6587\u4ef6\u8868\u5185\u7f6e\u5b57\u6bb5\u76f8\u540c";
    private static final String FIELD_CODE = "\u5b57\u6bb5\u7f16\u7801\u3010";
    private static final String IS_EXIST = "\u3011\u5df2\u5b58\u5728";

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    DataInterfaceClient dataInterfaceClient;

    @Autowired
    private HistoryTableManager historyTableManager;

    @Autowired
    IMetadataField metadataField;

    @Autowired
    private IQuery query;

    private static final Integer FIELD_LENGTH_10 = 10;
    private static final Integer FIELD_LENGTH_36 = 36;
    private static final Integer FIELD_LENGTH_50 = 50;
    private static final Integer FIELD_LENGTH_500 = 500;
    final int oracleMaxLength = 2000;

    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;

    /**
     * 查询资源文件表字段列表
     */
    @Override
    public ResultEntity<List<ResFileInfoFieldVO>> selectFileInfoFieldList(Long fileTableId) {
        List<ResFileInfoFieldPO> fileInfoFieldList = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)
                .selectFileInfoFieldsByFileTableId(fileTableId);
        List<ResFileInfoFieldVO> list = new ArrayList<>();
        ResFileInfoFieldVO fileInfoFieldVO = null;
        for (ResFileInfoFieldPO item : fileInfoFieldList) {
            fileInfoFieldVO = new ResFileInfoFieldVO();
            BeanUtils.copyProperties(item, fileInfoFieldVO);
            list.add(fileInfoFieldVO);
        }
        return ResultEntity.successMessage(list);
    }

    /**
     * 获取资源文件表字段列表
     */
    @Override
    public ResultEntity<Map> selectFileInfoFieldList(GetFileInfoFieldListDTO getFileInfoFieldListDTO) {
        DCQueryModelDTO queryModel = getFileInfoFieldListDTO.getQuery();
        //不入展示的字段ID列表
        List<Long> notInFieldId = new ArrayList<>();
        String whereSql = null;
        // 获取文件表
        ResFileInfoTablePO fileInfoTablePO = ServiceUtil.getResFileInfoTableDao(
                getDefaultCode(), IResourceFileInfoTableDao.class).selectFileInfoTable(getFileInfoFieldListDTO.getFileTableId());
        // 获取文件表字段，从数据源
        DataSourceVO dataSourceVO = null;
        if (fileInfoTablePO.getDataSourceId() != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj();
        }
        DataStructProvider dataStructProvider = getDataBaseProviderByDataSource(dataSourceVO, fileInfoTablePO.getDataSourceId(), getFileInfoFieldListDTO.getTokenId());
        // 获取物理表字段
        List<DBColumnDTO> dbColumns = getFileDBFields(fileInfoTablePO, dataStructProvider);
        List<MetadataTypeVO> metadataTypeVOList = dataStandardClient.getMetadataTypeList(getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj();

        List<ResFileInfoFieldPO> allFileInfoFieldList = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)
                .selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(), null);
        List<ResFileInfoFieldVO> list = new ArrayList<>();
        Map<Long, HandleFileFiledStatusDTO> handleFileFiledStatusMap = new HashMap<>();
        for (ResFileInfoFieldPO item : allFileInfoFieldList) {
            getFileInfoFieldVO(item, dbColumns, metadataTypeVOList, dataSourceVO != null ? dataSourceVO.getType() : null, getFileInfoFieldListDTO.getTokenId(),
                    notInFieldId, dataStructProvider, fileInfoTablePO.getFileTableName(), handleFileFiledStatusMap);
        }
        //处理同步状态
        handleFileFiledStatus(allFileInfoFieldList, handleFileFiledStatusMap, getFileInfoFieldListDTO, fileInfoTablePO, dataStructProvider);
        StringBuilder notInFieldIdStr = new StringBuilder();
        for (int i = 0; i < notInFieldId.size(); i++) {
            Long fieldId = notInFieldId.get(i);
            if (i == notInFieldId.size() - 1) {
                notInFieldIdStr.append(fieldId);
            } else {
                notInFieldIdStr.append(fieldId).append(",");
            }
        }
        //查询字段信息及动态编辑操作数据SQL处理
        if (!StringUtils.isEmpty(notInFieldIdStr.toString())) {
            whereSql = "and fieldid not in (" + notInFieldIdStr + ")";
        } else {
            whereSql = "";
        }
        if (queryModel != null) {
            boolean isEscapeStr = false;
            if (this.dbType.equalsIgnoreCase("sqlserver")) {
                isEscapeStr = true;
            }
            if (whereSql != null) {
                whereSql += (String) query.getWhereSqlStr(queryModel, this.dbType, true, isEscapeStr).getObj();
            } else {
                whereSql = (String) query.getWhereSqlStr(queryModel, this.dbType, true, isEscapeStr).getObj();
            }

            if (!StringUtil.isEmpty(whereSql)) {
                if (queryModel.getFilterModel() != null) {
                    whereSql = " and " + whereSql;
                }
            }
            whereSql = getWhereSql(whereSql);
        }

        List<ResFileInfoFieldPO> fileInfoFieldList = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)
                .selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(), whereSql);
        Map<Long, RuleConfigVO> allRuleConfigIdNames = dataStandardClient.getAllRuleConfigNameAndScope(getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(RuleConfigVO::getId, Function.identity(), (k1, k2) -> k2));
        Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap = new HashMap<>();
        List<Long> codeTableIds = fileInfoFieldList.stream().map(ResFileInfoFieldPO::getDataRange).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        if (codeTableIds!=null && !codeTableIds.isEmpty()) {
            allMetadataCommonCodeVOMap = dataStandardClient.getMetadataCommonCodeByIds(codeTableIds, getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(MetadataCommonCodeVO::getCodeTableId, Function.identity(), (k1, k2) -> k2));
        }
        List<Long> dataItemIds = fileInfoFieldList.stream().map(ResFileInfoFieldPO::getDataItemId).collect(Collectors.toList());
        List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj();
        Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList = metadataEntityDataItemVOList.stream().collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId, Function.identity(), (k1, k2) -> k2));
        List<String> codeList = metadataEntityDataItemVOList.stream().map(MetadataEntityDataItemVO::getDataItemType).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap = CollectionUtils.isEmpty(codeList) ? new HashMap<>() : dataStandardClient.getMetadataDataItemTypeByCodeList(codeList, getDefaultCode(), getFileInfoFieldListDTO.getTokenId())
                .getObj().stream().collect(Collectors.toMap(MetadataDataItemTypeVO::getTypeCode, Function.identity(), (k1, k2) -> k2));
        buildFieldListDTO(getFileInfoFieldListDTO, ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class), list
                , fileInfoFieldList, allRuleConfigIdNames, allMetadataCommonCodeVOMap, allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap);
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("list", list);
        if (queryModel != null && getFileInfoFieldListDTO.getQuery().getPageSize() != null) {
            getFileInfoFieldListDTO.getQuery().setPageSize(null);
            getFileInfoFieldListDTO.getQuery().setPageIndex(null);
            getFileInfoFieldListDTO.getQuery().setSortModels(null);
            //查询字段信息及动态编辑操作数据SQL处理
            boolean isEscapeStr = false;
            if (this.dbType.equalsIgnoreCase("sqlserver")) {
                isEscapeStr = true;
            }
            whereSql = (String) query.getWhereSqlStr(queryModel, this.dbType, true, isEscapeStr).getObj();
            if (!StringUtil.isEmpty(whereSql)) {
                if (queryModel.getFilterModel() != null) {
                    whereSql = " and " + whereSql;
                }
            }
            Integer total = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)
                    .selectFileInfoFieldsCountByFileTableId(getFileInfoFieldListDTO.getFileTableId(), whereSql);
            resultMap.put("total", total - notInFieldId.size());
        }
        return ResultEntity.successMessage(resultMap);
    }

    private String getWhereSql(String whereSql) {
        if (!Objects.equals(this.dbType, "postgresql")) {
            whereSql = whereSql.replaceAll("`fieldCode`", "`field_code`");
        } else {
            whereSql = whereSql.replaceAll("fieldCode", "field_code");
        }
        return whereSql;
    }

    /**
     * 处理文件域同步状态
     */
    private void handleFileFiledStatus(List<ResFileInfoFieldPO> allFileInfoFieldList,
                                       Map<Long, HandleFileFiledStatusDTO> handleFileFiledStatusMap,
                                       GetFileInfoFieldListDTO getFileInfoFieldListDTO, ResFileInfoTablePO fileInfoTablePO
            , DataStructProvider dataStructProvider) {
        //存在多个字段名称相同且同步状态都为true时，只保留第一个为同步
        Map<String, List<ResFileInfoFieldPO>> fileFiledMap = allFileInfoFieldList.stream().collect(Collectors.groupingBy(ResFileInfoFieldPO::getFieldName));
        for (Map.Entry<String, List<ResFileInfoFieldPO>> entry : fileFiledMap.entrySet()) {
            List<ResFileInfoFieldPO> sameFileInfoFieldPOList = entry.getValue();
            sameFileInfoFieldPOList = sameFileInfoFieldPOList.stream().filter(s -> DCConst.TRUE.equals(s.getFieldStatus())).collect(Collectors.toList());
            if (sameFileInfoFieldPOList.size() > 1) {
                for (int i = 0; i < sameFileInfoFieldPOList.size(); i++) {
                    HandleFileFiledStatusDTO handleFileFiledStatusDTO = handleFileFiledStatusMap.get(sameFileInfoFieldPOList.get(i).getFieldId());
                    if (i == 0) {
                        handleFileFiledStatusDTO.setNewFiledStatus(DCConst.TRUE);
                    } else {
                        handleFileFiledStatusDTO.setNewFiledStatus(DCConst.FALSE);
                    }
                }

            }
        }
        //同步状态处理
        for (Map.Entry<Long, HandleFileFiledStatusDTO> entry : handleFileFiledStatusMap.entrySet()) {
            HandleFileFiledStatusDTO handleFileFiledStatusDTO = entry.getValue();
            if (!handleFileFiledStatusDTO.getNewFiledStatus().equals(handleFileFiledStatusDTO.getOldFiledStatus())) {
                ResFileInfoFieldPO fileInfoFieldPO = allFileInfoFieldList.stream().filter(s -> s.getFieldId().equals(handleFileFiledStatusDTO.getFiledId())).findFirst().get();
                fileInfoFieldPO.setFieldStatus(handleFileFiledStatusDTO.getNewFiledStatus());
                ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).updateFileInfoFieldSelective(fileInfoFieldPO);
                if (DCConst.TRUE.equals(handleFileFiledStatusDTO.getNewFiledStatus())) {
                    if (fileInfoFieldPO.getDataItemId() != null) {
                        dataStandardClient.updateSyncInstanceCount(fileInfoFieldPO.getDataItemId(), true, getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                        logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】与实际物理字段作对比，符合规则，从【未同步】变为【同步】",
                                getDefaultCode(), getFileInfoFieldListDTO.getTokenId());

                    }
                } else {
                    if (fileInfoFieldPO.getDataItemId() != null) {
                        dataStandardClient.updateSyncInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                    }
                    if (dataStructProvider != null) {
                        if (!dataStructProvider.isExistsTable(fileInfoTablePO.getFileTableName())) {
                            logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】从【同步】变为【未同步】,因为该数据源下不存在物理表导致",
                                    getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                        } else {
                            logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】从【同步】变为【未同步】,因为人为修改了物理表导致"
                                    , getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                        }
                    } else {
                        logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】从【同步】变为【未同步】,因为数据库连接断开导致",
                                getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                    }

                }
            }
        }
    }

    private void buildFieldListDTO(GetFileInfoFieldListDTO getFileInfoFieldListDTO, IResourceFileInfoFieldDao fileInfoFieldDao, List<ResFileInfoFieldVO> list
            , List<ResFileInfoFieldPO> fileInfoFieldList, Map<Long, RuleConfigVO> allRuleConfigIdNames, Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap
            , Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList, Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap) {
        //构建组装ResFileInfoFieldVO，规则配置，代码表，元数据明细，数据标准明细
        Integer count = getCurrentPage(getFileInfoFieldListDTO);
        for (ResFileInfoFieldPO fileInfoFieldPO : fileInfoFieldList) {
            ResFileInfoFieldVO fileInfoFieldVO = getFileInfoFieldVO(fileInfoFieldPO, allRuleConfigIdNames, allMetadataCommonCodeVOMap
                    , allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap);
            fileInfoFieldVO.setSequentialField(++count);
            list.add(fileInfoFieldVO);
        }

    }

    private Integer getCurrentPage(GetFileInfoFieldListDTO getFileInfoFieldListDTO) {
        int count = 0;
        if (getFileInfoFieldListDTO != null && getFileInfoFieldListDTO.getQuery() != null) {
            Integer pageIndex = getFileInfoFieldListDTO.getQuery().getPageIndex();
            Integer pageSize = getFileInfoFieldListDTO.getQuery().getPageSize();
            if (pageIndex != null && pageSize != null) {
                count = pageIndex * pageSize;
            }
        }
        return count;
    }

}
