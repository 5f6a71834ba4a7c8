package com.prirera.data.resource.service.file.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.service.file.IFileInfoField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@RefreshScope
public abstract class FileInfoFieldManager implements IFileInfoField, IManage {


    @Autowired
     DataStandardClient dataStandardClient;



    private ResultEntity checkIsCanBindDataItemFileInfoField(MetadataEntityDataItemVO newMetadataEntityDataItemVO, FileInfoFieldPO fileInfoFieldPO, String tokenId) {
        // Only fields whose status equals DCConst.FALSE are checked for a clashing column in the
        // physical table. All others pass straight through.
        if (DCConst.FALSE.equals(fileInfoFieldPO.getFieldStatus())) {
            ResultEntity checkExistMySql = checkExistMySql(newMetadataEntityDataItemVO.getDataItemName(), fileInfoFieldPO.getFileTableId(), tokenId);
            // Any code other than 0 means a clash, and that error is returned unchanged.
            if (checkExistMySql.getCode() != 0) {
                return checkExistMySql;
            }
        }
        return ResultEntity.successMessage(null);
    }

    public ResultEntity checkExistMySql(String dataItemName, Long fileTableId, String tokenId) {
        IFileInfoTableDao fileInfoTableDao = ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);

        FileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(fileTableId);

        // A table with no data source, no provider, or no physical table yet is treated as having
        // no clashing column.
        if (fileInfoTablePO.getDataSourceId() != null) {
            ResultEntity resultEntity = dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), tokenId);

            DataSourceVO dataSourceVO = (DataSourceVO) resultEntity.getObj();

            //转化为数据库池DTO
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);


            DataStructProvider dataBaseProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();

            if (dataBaseProvider != null) {

                boolean isExist = dataBaseProvider.isExistsTable(fileInfoTablePO.getFileTableName());
                if (isExist) {
                    List<DBColumnDTO> dbColumns = dataBaseProvider.getEntityDbTableStruct(fileInfoTablePO.getFileTableName(), null);
                    for (DBColumnDTO dbColumnDTO : dbColumns) {
                        // Column names are compared ignoring case, so "Name" clashes with an
                        // existing "NAME".
                        if (dataItemName.equalsIgnoreCase(dbColumnDTO.getColumnName())) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST_MY_SQL.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST_MY_SQL.getMessage());
                        }
                    }
                }
            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * This builds a data item from the new field's settings and registers it through the
     * non-verifying client call. The data item type defaults to "0" when absent.
     */
    private MetadataEntityDataItemVO addDataItemFromAddField(AddFileInfoFieldDTO param, String platCode, String tokenId) {
        MetadataEntityDataItemDTO dataItemDTO = new MetadataEntityDataItemDTO();
        dataItemDTO.setDataType(param.getFieldType());
        dataItemDTO.setDataLength(param.getFieldLength());
        dataItemDTO.setDataItemName(param.getFieldName());
        dataItemDTO.setDataScale(param.getFieldScale());
        dataItemDTO.setDescription(param.getDescription());
        dataItemDTO.setUserId(param.getUserId());
        dataItemDTO.setOrganizationId(param.getOrganizationId()  );
        dataItemDTO.setDataItemCnName(param.getFieldCnName());
        dataItemDTO.setDataRule(param.getDataRule());
        dataItemDTO.setDataRuleDescription(param.getDataRuleDescription());
        dataItemDTO.setDataRange(param.getDataRange());
        dataItemDTO.setDataItemType(param.getDataItemType() == null ? "0" : param.getDataItemType());
        // The check reads the raw parameter, not the defaulted value set just above. Any type
        // other than the literal "0" makes the new data item start with an instance count of 1.
        if (!"0".equals(param.getDataItemType())) {
            dataItemDTO.setInstanceCount(1);
        }

        ResultEntity<MetadataEntityDataItemVO> dataItemResultEntity = dataStandardClient.addMetadataEntityDataItemNotVerify(dataItemDTO, platCode, tokenId);
        MetadataEntityDataItemVO dataItemVO = dataItemResultEntity.getObj();
        return dataItemVO;
    }

    /**
     * This takes the same steps as the add variant, but reads from an update request.
     */
    private MetadataEntityDataItemVO addDataItemFromUpdateField(UpdateFileInfoFieldDTO param, String platCode, String tokenId) {

        MetadataEntityDataItemDTO dataItemDTO = new MetadataEntityDataItemDTO();
        dataItemDTO.setDataType(param.getFieldType());
        dataItemDTO.setDataLength(param.getFieldLength());
        dataItemDTO.setDataItemName(param.getFieldName());
        dataItemDTO.setDataScale(param.getFieldScale());
        dataItemDTO.setDescription(param.getDescription());
        dataItemDTO.setUserId(param.getUserId());
        dataItemDTO.setOrganizationId(param.getOrganizationId()  );
        dataItemDTO.setDataItemCnName(param.getFieldCnName());
        dataItemDTO.setDataRule(param.getDataRule());
        dataItemDTO.setDataRuleDescription(param.getDataRuleDescription());
        dataItemDTO.setDataRange(param.getDataRange());
        dataItemDTO.setDataItemType(param.getDataItemType() == null ? "0" : param.getDataItemType());
        if (!"0".equals(param.getDataItemType())) {
            dataItemDTO.setInstanceCount(1);
        }

        ResultEntity<MetadataEntityDataItemVO> dataItemResultEntity = dataStandardClient.addMetadataEntityDataItemNotVerify(dataItemDTO, platCode, tokenId);
        MetadataEntityDataItemVO dataItemVO = dataItemResultEntity.getObj();
        return dataItemVO;
    }

    private List<String> getDataRulesByStr(String idsStr, String platCode, String tokenId) {
        // Tokens that are not plain longs are dropped without error. For example, "12,abc, 7"
        // yields [12] because " 7" fails to parse with its space. A null or unsuccessful result
        // gives an empty list.
        String[] split = idsStr.split(",");
        List<Long> ids = new ArrayList<>(split.length);
        for (String s : split) {
            try {
                long l = Long.parseLong(s);
                ids.add(l);
            } catch (Exception e) {
                continue;
            }
        }
        ResultEntity<List<String>> result = dataStandardClient.getRuleConfigNames(ids, platCode, tokenId);
        if (result != null && result.getCode() == 0) {
            return result.getObj();
        }
        return new ArrayList<>();
    }

    @Override
    public ResultEntity<Boolean> updateDataRangeByDataRange(Map<String, Object> param, String platCode) {
        Boolean res = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).updateDataRangeByDataRange((Map<String, Object>) param);
        return ResultEntity.successMessage(res);
    }

    @Override
    public List<FileInfoFieldPO> selectFileItemByDataRange(Long dataRange, String platCode) {
        return ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class)).selectFileItemByDataRange(dataRange);
    }

    @Override
    public ResultEntity<List<FileInfoFieldVO>> getFileItemByDataRange(Long dataRange, String platCode) {
        List<FileInfoFieldVO> fileInfoFieldVOList = new ArrayList<>();
        List<FileInfoFieldPO> fileInfoFieldPOList = selectFileItemByDataRange(dataRange, platCode);
        // Returns an empty list, never null, when no fields use this data range.
        if (!CollectionUtils.isEmpty(fileInfoFieldPOList)) {
            for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
                FileInfoFieldVO fileInfoFieldVO = new FileInfoFieldVO();
                BeanUtils.copyProperties(fileInfoFieldPO, fileInfoFieldVO);
                fileInfoFieldVOList.add(fileInfoFieldVO);
            }
        }
        return ResultEntity.successMessage(fileInfoFieldVOList);
    }

    @Override
    public Integer setDataRangeByFieldId(Map<String, Object> param, String platCode) {
        return ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class)).setDataRangeByFieldId(param);
    }

    @Override
    public ResultEntity clearFileFieldAndRelation(Long fileTableId, String tokenId) {
        List<FileInfoFieldPO> fileInfoFieldList = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).selectFileInfoFieldsByFileTableId(fileTableId);
        // With no fields, nothing is touched and the result is false. True means fields were found
        // and removed.
        if (fileInfoFieldList == null || fileInfoFieldList.size() == 0) {
            return ResultEntity.successMessage(false);
        }
        // Remote cleanup uses the field rows loaded above and runs before the local rows are
        // removed. If cleanup throws, the field rows stay in place and the clear can run again.
        clearMetadataEntityDataItemAndDataRule(fileInfoFieldList, tokenId);
        ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).delFileFieldListByFileTableId(fileTableId);
        return ResultEntity.successMessage(true);
    }

    //删除引用需要维护引用次数
    private void clearMetadataEntityDataItemAndDataRule(List<FileInfoFieldPO> fileInfoFieldPOList, String tokenId) {

        //删除标准元数据
        List<Long> delDataItemIds = new ArrayList<>();
        for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {

            // A referenced data item is shared with other fields, so only its instance counts are
            // decremented. The synced count also drops when the field's status is TRUE. Items that
            // are not referenced belong to this field and are collected for deletion.
            if (DCConst.TRUE.equals(fileInfoFieldPO.getIsReference())) {
                dataStandardClient.updateInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), tokenId);
                if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                    dataStandardClient.updateSyncInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), tokenId);
                }
            } else {
                delDataItemIds.add(fileInfoFieldPO.getDataItemId());
            }
            if (!StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {

                //删除规则引用
                dataStandardClient.deleteRuleInstanceByFieldId(fileInfoFieldPO.getFieldId(), getDefaultCode(), tokenId);
            }
        }
        // Owned data items are deleted in one batch call. The call is skipped when every field was
        // a reference.
        if (!delDataItemIds.isEmpty()) {
            dataStandardClient.deleteMetadataEntityDataItemByIds(delDataItemIds, getDefaultCode(), tokenId);
        }
    }

    @Override
    public ResultEntity<List<Integer>> getFileInfoFieldRangeConfigLevelList(Long fileInfoField, String tokenId) {
        List<Integer> levelList = new ArrayList<>();
        FileInfoFieldPO fileInfoFieldPO = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).selectFileInfoField(fileInfoField);
        if (fileInfoFieldPO != null && fileInfoFieldPO.getDataRangeConfig() != null && !StringUtils.isEmpty(fileInfoFieldPO.getDataRangeConfig())) {

            // The config is a JSON array of objects. Only entries with selected true add their
            // level. For example, [{"level":"2","selected":true},{"level":"3","selected":false}]
            // gives [2].
            JSONArray jsonArray = JSONArray.parseArray(fileInfoFieldPO.getDataRangeConfig());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.containsKey("selected") && (boolean) jsonObject.get("selected")) {
                    levelList.add(Integer.valueOf(jsonObject.getString("level")));
                }
            }
        }
        return ResultEntity.successMessage(levelList);
    }

    @Override
    public ResultEntity<Integer> getMaxFileLength(Long fileTableId, String platCode, String tokenId) {
        // The result is the largest stored value plus the built-in field count plus 1. For
        // example, a max of 5 with 3 built-in fields gives 9.
        Integer maxFileLength = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).getMaxFileLength(fileTableId);

        // 获取文件表的内置字段数量
        Integer systemFieldCount = ((IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class)).selectSystemFieldCountById(fileTableId);

        // 返回 最大值 + 内置字段数 + 1
        return ResultEntity.successMessage(maxFileLength + systemFieldCount + 1);
    }

    /**
     * 补全缺失的内置字段（服务器存储模式字段），新增的字段同时追加到传入的列表中。
     *
     * @param fileInfoFieldList 当前字段列表（方法内可能追加新字段）
     * @param fileTableId       文件表ID
     * @param tokenId           令牌ID
     */
    protected void addMissingSysFields(List<FileInfoFieldPO> fileInfoFieldList, Long fileTableId, String tokenId) {
        // Any failure here, including a failed insert, is only logged and never reaches the
        // caller. The field is appended to the list only after its insert returns, so the list
        // never holds a field the insert did not finish.
        try {
            Set<String> fieldNames = fileInfoFieldList.stream()
                    .map(FileInfoFieldPO::getFieldName)
                    .collect(Collectors.toSet());

            // When the list is empty or every order is null, this falls back to 1, so the first
            // added field gets order 2. Otherwise it goes after the current maximum, e.g. max 7
            // gives 8.
            int maxOrder = fileInfoFieldList.stream()
                    .map(FileInfoFieldPO::getFieldOrder)
                    .filter(Objects::nonNull)
                    .max(Integer::compareTo)
                    .orElse(1);

            UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(tokenId);
            IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);

            // 补充服务器模式字段
            if (!fieldNames.contains(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SERVER_MODE))) {
                FileInfoFieldPO serverMode = new FileInfoFieldPO(
                        WorkerId.getNextId(Long.class),
                        fileTableId,
                        SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SERVER_MODE),
                        "文件服务器存储模式",
                        "Int",
                        1, 0, 1, 0, ++maxOrder,
                        userInfo.getUserId(),
                        userInfo.getOrganizationId()
                );
                fileInfoFieldDao.insertFileInfoField(serverMode);
                fileInfoFieldList.add(serverMode);
            }
        } catch (Exception e) {
            LogHelper.error("补充缺失内置字段异常", ExceptionUtil.getStackTraceMsg(e));
        }
    }
}
