package com.prirera.data.resource.service.file.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.file.HandleFileFiledStatusDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.service.file.IFileInfoField;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.log.CommonLogHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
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
public abstract class FileInfoFieldManager implements IFileInfoField, IManage {

    /*** 表后缀 */
    private static final String HISTORY_TABLE_SUFFIX = "_history";
    /**
     * 物理字段名称
     */
    private static final String DATA_ITEM_NAME = "物理字段名称【";
    /**
     * 为主键时不能和文件表内置字段相同
     */
    private static final String CHECK_MSG = "】为主键时不能和文件表内置字段相同";
    /**
     * 字段编码
     */
    private static final String FIELD_CODE = "字段编码【";
    private static final String IS_EXIST = "】已存在";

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


    @Override
    public ResultEntity<List<FileInfoFieldVO>> selectFileInfoFieldList(Long fileTableId) {
        List<FileInfoFieldPO> fileInfoFieldList = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileTableId);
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
     * 获取文件列的具体信息
     */
    @Override
    public ResultEntity<Map> selectFileInfoFieldList(GetFileInfoFieldListDTO getFileInfoFieldListDTO) {
        DCQueryModelDTO queryModel = getFileInfoFieldListDTO.getQuery();
        List<Long> notInFieldId = new ArrayList<>();
        String whereSql = null;
        FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class).selectFileInfoTable(getFileInfoFieldListDTO.getFileTableId());
        //获取dataSource信息
        DataSourceVO dataSourceVO = null;
        if (fileInfoTablePO.getDataSourceId() != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj();
        }

        DataStructProvider dataStructProvider = getDataBaseProviderByDataSource(dataSourceVO, fileInfoTablePO.getDataSourceId(), getFileInfoFieldListDTO.getTokenId());
        List<DBColumnDTO> dbColumns = getFileDBFields(fileInfoTablePO, dataStructProvider);
        //获取字段类型
        List<MetadataTypeVO> metadataTypeVOList = dataStandardClient.getMetadataTypeList(getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj();
        List<FileInfoFieldPO> allFileInfoFieldList = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(), null);
        List<FileInfoFieldVO> list = new ArrayList<>();
        Map<Long, HandleFileFiledStatusDTO> handleFileFiledStatusMap = new HashMap<>();
        for (FileInfoFieldPO item : allFileInfoFieldList) {
            /*构建文件列的具体信息*/
            getFileInfoFieldVO(item, dbColumns, metadataTypeVOList, dataSourceVO != null ? dataSourceVO.getType() : null,
                    getFileInfoFieldListDTO.getTokenId(), notInFieldId, dataStructProvider, fileInfoTablePO.getFileTableName(), handleFileFiledStatusMap);

        }
        /*处理文件字段的状态*/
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
        if (!StringUtils.isEmpty(notInFieldIdStr.toString())) {
            whereSql = "and fieldid not in (" + notInFieldIdStr + ")";
        } else {
            whereSql = "";
        }
        if (queryModel != null) {
            boolean isEscapeStr = false;
            if (dbType.equalsIgnoreCase("sqlserver")) {
                isEscapeStr = true;
            }

            if (whereSql != null) {
                whereSql = whereSql + query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
            } else {
                whereSql = query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
            }
            if (!StringUtil.isEmpty(whereSql) && queryModel.getFilterModel() != null) {
                whereSql = " and " + whereSql;
            }
            whereSql = getWhereSql(whereSql);
        }
        /*已存在的文件列信息*/
        List<FileInfoFieldPO> fileInfoFieldList = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(getFileInfoFieldListDTO.getFileTableId(), whereSql);
        Map<Long, RuleConfigVO> allRuleConfigIdNames = dataStandardClient.getAllRuleConfigNameAndScope(getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(RuleConfigVO::getId, Function.identity(), (k1, k2) -> k2));
        Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap = new HashMap<>();
        List<Long> codeTableIds = fileInfoFieldList.stream().map(FileInfoFieldPO::getDataRange).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        if (codeTableIds != null && !codeTableIds.isEmpty()) {
            allMetadataCommonCodeVOMap = dataStandardClient.getMetadataCommonCodeByIds(codeTableIds, getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(MetadataCommonCodeVO::getCodeTableId, Function.identity(), (k1, k2) -> k2));
        }
        //获取要用的物理字段信息
        List<Long> dataItemIds = fileInfoFieldList.stream().map(FileInfoFieldPO::getDataItemId).collect(Collectors.toList());
        List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj();
        Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList = metadataEntityDataItemVOList.stream().collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId, Function.identity(), (k1, k2) -> k2));
        List<String> codeList = metadataEntityDataItemVOList.stream().map(MetadataEntityDataItemVO::getDataItemType).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap = CollectionUtils.isEmpty(codeList) ?
                new HashMap<>(0) : dataStandardClient.getMetadataDataItemTypeByCodeList(codeList,
                getDefaultCode(), getFileInfoFieldListDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(MetadataDataItemTypeVO::getTypeCode, Function.identity(), (k1, k2) -> k2));
        /*构建List<FileInfoFieldVO>*/
        buildFieldListDTO(getFileInfoFieldListDTO,
                ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class), list, fileInfoFieldList, allRuleConfigIdNames, allMetadataCommonCodeVOMap, allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap);
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("list", list);
        if (queryModel != null && getFileInfoFieldListDTO.getQuery().getPageSize() != null) {
            getFileInfoFieldListDTO.getQuery().setPageSize(null);
            getFileInfoFieldListDTO.getQuery().setPageIndex(null);
            getFileInfoFieldListDTO.getQuery().setSortModels(null);
            boolean isEscapeStr = false;
            if (dbType.equalsIgnoreCase("sqlserver")) {
                isEscapeStr = true;
            }
            whereSql = query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
            if (!StringUtil.isEmpty(whereSql) && queryModel.getFilterModel() != null) {
                whereSql = " and " + whereSql;
            }
            Integer total = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).selectFileInfoFieldsCountByFileTableId(getFileInfoFieldListDTO.getFileTableId(), whereSql);
            resultMap.put("total", total - notInFieldId.size());
        }
        return ResultEntity.successMessage(resultMap);
    }

    /**
     * 获取key为CodeTableId的Map集合
     */
    public Map<Long, MetadataCommonCodeVO> processCodeTableIds(String platCode, String tokenId, List<Long> dataRanges) {
        try {
            List<MetadataCommonCodeVO> commonCodeVOs = getBatchMetadataCommonCode(platCode, tokenId, dataRanges);

            Map<Long, MetadataCommonCodeVO> commonCodeMap = commonCodeVOs.stream()
                    .collect(Collectors.toMap(MetadataCommonCodeVO::getCodeTableId, Function.identity()));

            return commonCodeMap;
        } catch (Exception e) {
            // 记录异常信息
            CommonLogHelper.consoleError(ExceptionUtil.getStackTraceMsg(e), "dataStandardClient远程连接错误", DCConst.ServerClientType.RESOURCE);
            return Collections.emptyMap();
        }
    }


    private List<MetadataCommonCodeVO> getBatchMetadataCommonCode(String platCode, String tokenId, List<Long> dataRanges) {

        return dataStandardClient.getMetadataCommonCodeByIds(dataRanges, platCode, tokenId).getObj();


    }


    private String getWhereSql(String whereSql) {
        if (!Objects.equals(dbType, "postgresql")) {
            whereSql = whereSql.replaceAll("`fieldCode`", "`field_code`");
        } else {
            whereSql = whereSql.replaceAll("fieldCode", "field_code");
        }
        return whereSql;
    }

    /**
     * 处理文件字段的状态
     */
    private void handleFileFiledStatus(List<FileInfoFieldPO> allFileInfoFieldList, Map<Long, HandleFileFiledStatusDTO> handleFileFiledStatusMap, GetFileInfoFieldListDTO getFileInfoFieldListDTO,
                                       FileInfoTablePO fileInfoTablePO, DataStructProvider dataStructProvider) {

        Map<String, List<FileInfoFieldPO>> fileFiledMap = allFileInfoFieldList.stream().collect(Collectors.groupingBy(FileInfoFieldPO::getFieldName));
        for (Map.Entry<String, List<FileInfoFieldPO>> entry : fileFiledMap.entrySet()) {

            List<FileInfoFieldPO> sameFileInfoFieldPOList = entry.getValue();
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

        for (Map.Entry<Long, HandleFileFiledStatusDTO> entry : handleFileFiledStatusMap.entrySet()) {
            HandleFileFiledStatusDTO handleFileFiledStatusDTO = entry.getValue();
            if (!handleFileFiledStatusDTO.getNewFiledStatus().equals(handleFileFiledStatusDTO.getOldFiledStatus())) {
                FileInfoFieldPO fileInfoFieldPO = allFileInfoFieldList.stream().filter(s -> s.getFieldId().equals(handleFileFiledStatusDTO.getFiledId())).findFirst().get();
                fileInfoFieldPO.setFieldStatus(handleFileFiledStatusDTO.getNewFiledStatus());
                ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class).updateFileInfoFieldSelective(fileInfoFieldPO);
                if (DCConst.TRUE.equals(handleFileFiledStatusDTO.getNewFiledStatus())) {
                    //只有关联了主数据字段才会增加
                    if (fileInfoFieldPO.getDataItemId() != null) {
                        dataStandardClient.updateSyncInstanceCount(fileInfoFieldPO.getDataItemId(), true, getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                        logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】与实际物理字段作对比，符合规则，从【未同步】变为【同步】", getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                    }
                } else {
                    if (fileInfoFieldPO.getDataItemId() != null) {
                        dataStandardClient.updateSyncInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                    }
                    if (dataStructProvider != null) {
                        if (!dataStructProvider.isExistsTable(fileInfoTablePO.getFileTableName())) {
                            logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】从【同步】变为【未同步】,因为该数据源下不存在物理表导致", getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                        } else {
                            logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】从【同步】变为【未同步】,因为人为修改了物理表导致", getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                        }
                    } else {
                        logSystemInfo("【" + fileInfoTablePO.getFileTableName() + "】-字段【" + fileInfoFieldPO.getFieldName() + "】从【同步】变为【未同步】,因为数据库连接断开导致", getDefaultCode(), getFileInfoFieldListDTO.getTokenId());
                    }
                }
            }
        }
    }


    private void buildFieldListDTO(GetFileInfoFieldListDTO getFileInfoFieldListDTO,
                                   IFileInfoFieldDao fileInfoFieldDao,
                                   List<FileInfoFieldVO> list,
                                   List<FileInfoFieldPO> fileInfoFieldList,
                                   Map<Long, RuleConfigVO> allRuleConfigIdNames,
                                   Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap,
                                   Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList,
                                   Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap) {
        List<Long> dataRangeList = fileInfoFieldList.stream()
                .map(FileInfoFieldPO::getDataRange).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        Integer count = getCurrentPage(getFileInfoFieldListDTO);
        Map<Long, MetadataCommonCodeVO> longMetadataCommonCodeVOMap = processCodeTableIds(getDefaultCode(), getFileInfoFieldListDTO.getTokenId(), dataRangeList);
        for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldList) {
            FileInfoFieldVO fileInfoFieldVO = getFileInfoFieldVO(fileInfoFieldPO, allRuleConfigIdNames, allMetadataCommonCodeVOMap, allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap);
            fileInfoFieldVO.setSequentialField(++count);
            updateIsFieldEncapsulated(fileInfoFieldVO, longMetadataCommonCodeVOMap);

            if (fileInfoFieldVO.getShowInBrowse() == null) {
                fileInfoFieldVO.setShowInBrowse(DCConst.TRUE);
            }

            if (fileInfoFieldVO.getShowInEdit() == null) {
                fileInfoFieldVO.setShowInEdit(DCConst.TRUE);
            }

            list.add(fileInfoFieldVO);
        }
    }


}
