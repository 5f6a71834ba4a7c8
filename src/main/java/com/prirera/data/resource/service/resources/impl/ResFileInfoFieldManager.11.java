package com.prirera.data.resource.service.resources.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.resources.ResFileInfoFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.AddFileInfoFieldDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoFieldDTO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.resources.IResFileInfoField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Abstract base for file-table field operations. DAOs are looked up on each call by platform code,
 * which is getDefaultCode() in most methods. RefreshScope rebuilds the bean when configuration is
 * refreshed.
 */
@RefreshScope
public abstract class ResFileInfoFieldManager implements IResFileInfoField, IManage {
    @Autowired
    DataStandardClient dataStandardClient;

    private ResultEntity checkIsCanBindDataItemFileInfoField(MetadataEntityDataItemVO newMetadataEntityDataItemVO, ResFileInfoFieldPO fileInfoFieldPO, String tokenId) {

        // Only fields whose status is FALSE are checked against the physical table. Any other
        // status passes through to success.
        if (DCConst.FALSE.equals(fileInfoFieldPO.getFieldStatus())) {
            // 检验新数据项是否在MySQL库里存在
            ResultEntity checkExistMySql = checkExistMySql(newMetadataEntityDataItemVO.getDataItemName(), fileInfoFieldPO.getFileTableId(), tokenId);
            if (checkExistMySql.getCode() != 0) {
                return checkExistMySql;
            }
        }

        return ResultEntity.successMessage(null);
    }

    /**
     * Column names are matched without regard to case, so "name" clashes with an existing "NAME".
     * Success is also returned when the table has no data source, no provider can be built, or the
     * physical table does not exist yet.
     */
    public ResultEntity checkExistMySql(String dataItemName, Long fileTableId, String tokenId) {
        ResFileInfoTablePO fileInfoTablePO = ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class).selectFileInfoTable(fileTableId);
        if (fileInfoTablePO.getDataSourceId() != null) {
            DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), getDefaultCode(), tokenId).getObj();
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            // The provider factory takes a DataSourceDTO, so the fetched VO is copied over
            // property by property.
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
            DataStructProvider dataBaseProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
            if (dataBaseProvider != null) {
                boolean isExist = dataBaseProvider.isExistsTable(fileInfoTablePO.getFileTableName());
                if (isExist) {
                    // 表中已有同名列时返回错误
                    List<DBColumnDTO> dbColumns = dataBaseProvider.getEntityDbTableStruct(fileInfoTablePO.getFileTableName(), null);
                    for (DBColumnDTO dbColumnDTO : dbColumns) {
                        if (dataItemName.equalsIgnoreCase(dbColumnDTO.getColumnName())) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST_MY_SQL.getCode(),
                                    StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST_MY_SQL.getMessage());
                        }
                    }
                }
            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * Builds a metadata data item from the added field's type, length, scale, names, rule and
     * range. It is created through the data standard client without verification, and the object
     * carried by the client's result is returned.
     */
    private MetadataEntityDataItemVO addDataItemFromAddField(AddFileInfoFieldDTO fileInfoFieldDTO, String platCode, String tokenId) {
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        metadataEntityDataItemDTO.setDataType(fileInfoFieldDTO.getFieldType());
        metadataEntityDataItemDTO.setDataLength(fileInfoFieldDTO.getFieldLength());
        metadataEntityDataItemDTO.setDataItemName(fileInfoFieldDTO.getFieldName());
        metadataEntityDataItemDTO.setDataScale(fileInfoFieldDTO.getFieldScale());
        metadataEntityDataItemDTO.setDescription(fileInfoFieldDTO.getDescription());
        metadataEntityDataItemDTO.setUserId(fileInfoFieldDTO.getUserId());
        metadataEntityDataItemDTO.setOrganizationId(fileInfoFieldDTO.getOrganizationId());
        metadataEntityDataItemDTO.setDataItemCnName(fileInfoFieldDTO.getFieldCnName());
        metadataEntityDataItemDTO.setDataRule(fileInfoFieldDTO.getDataRule());
        metadataEntityDataItemDTO.setDataRuleDescription(fileInfoFieldDTO.getDataRuleDescription());
        metadataEntityDataItemDTO.setDataRange(fileInfoFieldDTO.getDataRange());
        // A missing data item type is stored as "0".
        metadataEntityDataItemDTO.setDataItemType(fileInfoFieldDTO.getDataItemType() == null ? "0" : fileInfoFieldDTO.getDataItemType());

        // This test reads the raw DTO value. A null type therefore still sets an instance count of
        // 1, even though the item is stored as type "0".
        if (!"0".equals(fileInfoFieldDTO.getDataItemType())) {
            metadataEntityDataItemDTO.setInstanceCount(1);
        }

        // 新增该字段对应的元数据项
        MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, platCode, tokenId).getObj();

        return metadataEntityDataItemVO;
    }

    /**
     * Uses the same mapping as the add path, but reads from the update DTO.
     */
    private MetadataEntityDataItemVO addDataItemFromUpdateField(UpdateFileInfoFieldDTO fileInfoFieldDTO, String platCode, String tokenId) {
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        metadataEntityDataItemDTO.setDataType(fileInfoFieldDTO.getFieldType());
        metadataEntityDataItemDTO.setDataLength(fileInfoFieldDTO.getFieldLength());
        metadataEntityDataItemDTO.setDataItemName(fileInfoFieldDTO.getFieldName());
        metadataEntityDataItemDTO.setDataScale(fileInfoFieldDTO.getFieldScale());
        metadataEntityDataItemDTO.setDescription(fileInfoFieldDTO.getDescription());
        metadataEntityDataItemDTO.setUserId(fileInfoFieldDTO.getUserId());
        metadataEntityDataItemDTO.setOrganizationId(fileInfoFieldDTO.getOrganizationId());
        metadataEntityDataItemDTO.setDataItemCnName(fileInfoFieldDTO.getFieldCnName());
        metadataEntityDataItemDTO.setDataRule(fileInfoFieldDTO.getDataRule());
        metadataEntityDataItemDTO.setDataRuleDescription(fileInfoFieldDTO.getDataRuleDescription());
        metadataEntityDataItemDTO.setDataRange(fileInfoFieldDTO.getDataRange());
        metadataEntityDataItemDTO.setDataItemType(fileInfoFieldDTO.getDataItemType() == null ? "0" : fileInfoFieldDTO.getDataItemType());

        if (!"0".equals(fileInfoFieldDTO.getDataItemType())) {
            metadataEntityDataItemDTO.setInstanceCount(1);
        }

        // 新增元数据数据项
        MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.addMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, platCode, tokenId).getObj();

        return metadataEntityDataItemVO;
    }

    /**
     * Ids are comma-separated, and any piece that is not a plain long is skipped. For example,
     * "1,x, 3" queries rule names for [1] only, because " 3" fails to parse.
     */
    private List<String> getDataRulesByStr(String idsStr, String platCode, String tokenId) {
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
        // A null result or a non-zero code gives an empty list.
        if (result != null && result.getCode() == 0) {
            return result.getObj();
        }
        return new ArrayList<>();
    }

    @Override
    public ResultEntity<Boolean> updateDataRangeByDataRange(Map<String, Object> params, String platCode) {
        // 1.根据多数据源获取相关字段表
        Boolean res = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).updateDataRangeByDataRange(params);
        return ResultEntity.successMessage(res);
    }

    @Override
    public List<ResFileInfoFieldPO> selectFileItemByDataRange(Long dataRange, String platCode) {
        // 1.根据多数据源获取相关字段表
        List<ResFileInfoFieldPO> list = ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class).selectFileItemByDataRange(dataRange);

        return list;
    }

    @Override
    public ResultEntity<List<ResFileInfoFieldVO>> getFileItemByDataRange(Long dataRange, String platCode) {
        List<ResFileInfoFieldVO> fileInfoFieldVOList = new ArrayList<>();
        List<ResFileInfoFieldPO> fileInfoFieldPOList = this.selectFileItemByDataRange(dataRange, platCode);
        // A null or empty lookup still returns success with an empty list. Each PO is copied to a
        // VO by matching property names.
        if (!CollectionUtils.isEmpty(fileInfoFieldPOList)) {
            for (ResFileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
                ResFileInfoFieldVO fileInfoFieldVO = new ResFileInfoFieldVO();
                BeanUtils.copyProperties(fileInfoFieldPO, fileInfoFieldVO);
                fileInfoFieldVOList.add(fileInfoFieldVO);
            }
        }
        return ResultEntity.successMessage(fileInfoFieldVOList);
    }

    @Override
    public Integer setDataRangeByFieldId(Map<String, Object> params, String platCode) {
        // 1.根据多数据源获取相关字段表
        Integer res = ServiceUtil.getResFileInfoFieldDao(platCode, IResourceFileInfoFieldDao.class).setDataRangeByFieldId(params);
        return res;
    }

    @Override
    public ResultEntity clearFileFieldAndRelation(Long fileTableId, String tokenId) {
        List<ResFileInfoFieldPO> fileInfoFieldList = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileTableId);
        if (fileInfoFieldList != null && fileInfoFieldList.size() != 0) {
            // 1.清除字段和实例库对应的 元数据项以及关联实例
            clearMetadataEntityDataItemAndDataRule(fileInfoFieldList, tokenId);
            // 2.删除文件字段引用的数据以及实例表关系
            ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).delFileFieldListByFileTableId(fileTableId);
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.successMessage(false);
        }
    }

    private void clearMetadataEntityDataItemAndDataRule(List<ResFileInfoFieldPO> fileInfoFieldPOList, String tokenId) {
        List<Long> delDataItemIds = new ArrayList<>();

        for (ResFileInfoFieldPO fileInfoFieldPO : fileInfoFieldPOList) {
            // Referenced data items belong to the data standard side and are never deleted here.
            // Only their instance count goes down, and their sync count too when the field status
            // is TRUE.
            if (DCConst.TRUE.equals(fileInfoFieldPO.getIsReference())) {
                //实例表 引用关联实例量,数据项:关联实例量
                dataStandardClient.updateInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), tokenId);
                if (DCConst.TRUE.equals(fileInfoFieldPO.getFieldStatus())) {
                    dataStandardClient.updateSyncInstanceCount(fileInfoFieldPO.getDataItemId(), false, getDefaultCode(), tokenId);
                }
            } else {
                //非引用的数据项直接删除
                delDataItemIds.add(fileInfoFieldPO.getDataItemId());

            }
            // Rule instances are removed for every field that has a data rule, whether or not its
            // item is referenced.
            if (!StringUtils.isEmpty(fileInfoFieldPO.getDataRule())) {
                //根据字段id删除规则实例
                dataStandardClient.deleteRuleInstanceByFieldId(fileInfoFieldPO.getFieldId(), getDefaultCode(), tokenId);
            }
        }

        // Items that are not referenced are deleted in one batch call, and the call is skipped
        // when none were collected.
        if (!delDataItemIds.isEmpty()) {
            dataStandardClient.deleteMetadataEntityDataItemByIds(delDataItemIds, getDefaultCode(), tokenId);
        }
    }

    @Override
    public ResultEntity<List<Integer>> getFileInfoFieldRangeConfigLevelList(Long fileInfoField, String tokenId) {
        List<Integer> levelList = new ArrayList<>();
        ResFileInfoFieldPO fileInfoFieldPO = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).selectFileInfoField(fileInfoField);
        //{"level":"1","name":"一般数据","selected":false,"shortName":"一般"},{"level":"2","name":"重要数据","selected":true,"shortName":"重要"},{"level":"3","name":"核心数据","selected":false,"shortName":"核心"}
        if (fileInfoFieldPO != null && fileInfoFieldPO.getDataRangeConfig() != null && !StringUtils.isEmpty(fileInfoFieldPO.getDataRangeConfig())) {
            JSONArray jsonArray = JSONArray.parseArray(fileInfoFieldPO.getDataRangeConfig());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Only entries that have a "selected" key set to true are used, and their "level"
                // string is parsed as an integer. With the sample above this gives [2].
                if (jsonObject.containsKey("selected") && (Boolean) jsonObject.get("selected")) {
                    levelList.add(Integer.valueOf(jsonObject.getString("level")));
                }
            }
        }
        return ResultEntity.successMessage(levelList);
    }

    @Override
    public ResultEntity<Integer> getMaxFileLength(Long fileTableId, String platCode, String tokenId) {
        Integer maxFileLength = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).getMaxFileLength(fileTableId);
        Integer systemFieldCount = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class).selectSystemFieldCountById(fileTableId);
        // Returns the highest stored length plus the number of system fields plus one. For
        // example, a maximum of 7 and 3 system fields gives 11.
        return ResultEntity.successMessage(maxFileLength + systemFieldCount + 1);
    }
}
