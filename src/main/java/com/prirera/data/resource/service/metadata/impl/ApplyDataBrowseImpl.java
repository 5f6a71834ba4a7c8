/*
 * Serves data browsing for applied resources. It loads entity or file-table definitions and
 * connection details through DataApplyClient and converts them into the shapes the inherited
 * DataBrowseManager query executors take. getDataBrowseByDirectoryId and
 * getFileDataListByPrimaryKey follow the same order: load metadata, build a DataSourceDTO, obtain
 * a DataStructProvider, then call executeDataBrowseQuery or executeQueryFileData. Each step
 * returns early with an error result, except that a missing file table gives an empty page. The
 * loader methods fill lists supplied by the caller and return the converted header object.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.resource.apply.GetApplyEntityInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.GetDataTableConnectionInfoVO;
import com.prirera.data.center.entity.dto.resource.apply.GetFileTableInfoVO;
import com.prirera.data.center.entity.dto.resource.metadata.DataBrowseQueryDTO;
import com.prirera.data.center.entity.dto.resource.metadata.FileDataQueryDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileTableDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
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

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 申请资源管理实现
 *
 */
@Service
public class ApplyDataBrowseImpl extends DataBrowseManager {
    /**
     * Remote client behind every lookup in this class: entity info, file table info and both kinds
     * of connection info. Each call's getObj() payload is read directly, so a null payload is what
     * signals not found.
     */
    @Resource
    DataApplyClient dataApplyClient;

    @Override
    public Object selectInfo(int directoryId) {
        // Returns null for every directory id.
        return null;
    }

    /**
     * 获取编码
     *
     * @return 编码
     */
    @Override
    public String getDefaultCode() {
        // getDataBrowseByDirectoryId compares this code with "Collection" to choose which
        // empty-item error to return; both query methods below pass the same "Apply" literal to
        // the inherited executors.
        return "Apply";
    }

    /**
     * Browses the entity's table rows, with directoryId doubling as the entity id for the apply
     * client. platCode is not read here, and withAsCnName and selectAll pass straight through to
     * executeDataBrowseQuery.
     */
    public ResultEntity<Map<String, Object>> getDataBrowseByDirectoryId(DataBrowseQueryDTO dataBrowseQueryDTO, boolean withAsCnName,String tokenId, String platCode, Boolean selectAll) {
        // 1. 获取实体信息
        Long directoryId = dataBrowseQueryDTO.getDirectoryId();
        List<MetadataEntityInfoItemPO> infoItems = new ArrayList<>();
        List<MetadataEntityDataItemVO> dataItems = new ArrayList<>();
        // Fills infoItems and dataItems in parallel, one pair per entity field. The data items are
        // then keyed by dataItemId, with nulls dropped and, on a repeated id, the later item kept
        // (ids 5 and 5 mean the second wins).
        ResAndDataEntityDTO entity = getEntityAndInfoItemsByEntityId(infoItems, dataItems, directoryId, tokenId);
        if (entity == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DIRECTORY_DATA_RESOURCE_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_DIRECTORY_DATA_RESOURCE_NO_EXISTS.getMessage(), null);
        }
        // An entity with no fields can't be browsed. With getDefaultCode() returning "Apply" here,
        // this yields the INVALID_MANAGE error; the INVALID_COLLECTION error applies only when the
        // code is "Collection".
        if (CollectionUtils.isEmpty(infoItems)) {
            if ("Collection".equals(getDefaultCode())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ENTITY_INVALID_COLLECTION.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_ENTITY_INVALID_COLLECTION.getMessage(), null);
            } else {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ENTITY_INVALID_MANAGE.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_ENTITY_INVALID_MANAGE.getMessage(), null);
            }
        }
        //key值为infoID
        Map<Long, MetadataEntityDataItemVO> dataItemMap = dataItems.stream().filter(Objects::nonNull).collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId, Function.identity(),(k1,k2)->k2));
        //2. 获取数据库连接
        DataSourceDTO dataSourceDTO = getDataSourceDTO(directoryId, (false), tokenId);
        //若无数据库配置，则直接返回
        if (dataSourceDTO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_CONFIG_DB_NO_DATA.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_CONFIG_DB_NO_DATA.getMessage(), null);
        }
        //3. 获取数据库驱动类
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO, true, false);
        // A provider result with any code other than 0 counts as failure, and its code and message
        // are forwarded unchanged so the caller sees the driver-lookup reason.
        if(!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        //4. 执行数据浏览查询
        return executeDataBrowseQuery(dataBrowseQueryDTO, entity, dataSourceDTO, infoItems, dataItemMap, withAsCnName, 1, dataStructProvider, tokenId, null,
                0, "Apply", selectAll, null);
    }

    /**
     * Pages through document-table rows for the directory; unlike the entity browse, a missing
     * file table is not an error but an empty page.
     */
    @Override
    public ResultEntity<Map<String, Object>> getFileDataListByPrimaryKey(FileDataQueryDTO fileDataQueryDTO, String tokenId, String platCode) {
        // 1. 获取文档表信息
        Long directoryId = fileDataQueryDTO.getDirectoryId();
        Map<String, Object> resultMap = new HashMap<>();
        List<ResAndDataFileFieldDTO> fileInfoFieldList = new ArrayList<>();
        ResAndDataFileTableDTO fileInfoTable = getFileTableAndFieldByEntityId(fileInfoFieldList, directoryId, tokenId);
        // listSource picks which visibility flag filters the fields. FALSE keeps fields whose
        // showInBrowse is not FALSE, TRUE applies the same rule to showInEdit, and null or any
        // other value keeps every field; a field with a null flag is always kept.
        if (fileDataQueryDTO.getListSource() != null) {
            if (DCConst.FALSE.equals(fileDataQueryDTO.getListSource())) {
                fileInfoFieldList = fileInfoFieldList.stream().filter(f -> !DCConst.FALSE.equals(f.getShowInBrowse())).collect(Collectors.toList());
            } else if (DCConst.TRUE.equals(fileDataQueryDTO.getListSource())) {
                fileInfoFieldList = fileInfoFieldList.stream().filter(f -> !DCConst.FALSE.equals(f.getShowInEdit())).collect(Collectors.toList());
            }
        }
        // Success with dataList empty and total 0.
        if (fileInfoTable == null) {
            resultMap.put("dataList", new ArrayList<>());
            //获取总数
            resultMap.put("total", 0);
            return ResultEntity.successMessage(resultMap);
        }
        // 2. 获取数据库连接
        DataSourceDTO dataSourceDTO = getDataSourceDTO(fileInfoTable.getFileTableId(), true, tokenId);
        //若无数据库配置，则直接返回
        if (dataSourceDTO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_CONFIG_DB_NO_DATA.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_CONFIG_DB_NO_DATA.getMessage(), null);
        }
        // 3、确定库的具体类型，并获取对应的库表查询Provider
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO, true, false);

        // Same failure rule as the entity browse: a non-zero code is forwarded.
        if(!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }

        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();

        //4、查询关联的数据库分页信息
        return executeQueryFileData(fileDataQueryDTO, fileInfoTable, fileInfoFieldList, dataSourceDTO, dataStructProvider, tokenId, 0, "Apply");
    }

    /**
     * 获取文档表信息
     *
     * @param fieldList   文档表单信息
     * @param entityId    实体id，也是目录id
     * @param tokenId     token
     * @return 文档表信息
     */
    public ResAndDataFileTableDTO getFileTableAndFieldByEntityId(List<ResAndDataFileFieldDTO> fieldList, Long entityId, String tokenId) {
        // Appends to fieldList in the order the client returns the fields, so the caller should
        // pass an empty list. Returns null when the client has no file table info, leaving
        // fieldList untouched.
        GetFileTableInfoVO fileTableInfo = dataApplyClient.getFileTableInfoByEntityId(entityId, tokenId).getObj();
        if (fileTableInfo == null) {
            return null;
        }
        // A null or empty field list still yields the table header.
        if (!CollectionUtils.isEmpty(fileTableInfo.getFieldList())) {
            for (GetFileTableInfoVO.FieldInfo fieldInfo : fileTableInfo.getFieldList()) {
                ResAndDataFileFieldDTO fileInfoField = parseFileFieldInfo(fieldInfo);
                fieldList.add(fileInfoField);
            }
        }
        // Can still return null when the info carries no FileTableInfo, even though fields were
        // appended.
        return parseFileInfoTable(fileTableInfo.getFileTableInfo());
    }

    /**
     * 获取实体信息
     *
     * @param infoItemList 实体属性信息项
     * @param dataItemList 数据项
     * @param entityId     实体id，也是目录id
     * @param tokenId      token信息
     * @return 实体信息
     */
    public ResAndDataEntityDTO getEntityAndInfoItemsByEntityId(List<MetadataEntityInfoItemPO> infoItemList, List<MetadataEntityDataItemVO> dataItemList, Long entityId, String tokenId) {
        // Works like the file-table loader: it appends to both lists at matching indexes, one
        // entry per FieldListInfo, and returns null without touching them when the client has no
        // entity info.
        GetApplyEntityInfoVO applyEntityInfo = dataApplyClient.getEntityInfoByEntityId(entityId, tokenId).getObj();
        if (applyEntityInfo == null) {
            return null;
        }
        if (!CollectionUtils.isEmpty(applyEntityInfo.getFieldList())) {
            for (GetApplyEntityInfoVO.FieldListInfo item : applyEntityInfo.getFieldList()) {
                MetadataEntityInfoItemPO metadataEntityItemInfo = parseEntityFieldInfo(item);
                MetadataEntityDataItemVO dataItemInfo = parseEntityFieldInfoToDataItem(item);
                infoItemList.add(metadataEntityItemInfo);
                dataItemList.add(dataItemInfo);
            }
        }
        // The header is null if EntityInfo is absent, even when items were appended.
        return parseMetadataEntity(applyEntityInfo.getEntityInfo());
    }

    /**
     * 获取数据库连接信息
     *
     * @param entityId   entityId
     * @param isFileTable 是否是文档表
     * @param tokenId     login token
     * @return 连接信息
     */
    public DataSourceDTO getDataSourceDTO(Long entityId, Boolean isFileTable, String tokenId) {
        GetDataTableConnectionInfoVO connectionInfoVO;
        // isFileTable is unboxed here, so it must not be null; true asks for the document-table
        // connection and false for the entity data table.
        if (isFileTable) {
            connectionInfoVO = dataApplyClient.getFileTableConnectionInfo(entityId, tokenId).getObj();
        } else {
            connectionInfoVO = dataApplyClient.getDataTableConnectionInfo(entityId, tokenId).getObj();
        }
        if (connectionInfoVO == null) {
            return null;
        }
        // Type, user, schema, port, host and password come from the nested DataSourceInfo, while
        // the database name comes from the outer VO.
        GetDataTableConnectionInfoVO.DataSourceInfo dataSourceInfo = connectionInfoVO.getDataSourceInfo();
        DataSourceDTO dataSourceVO = new DataSourceDTO();
        dataSourceVO.setType(dataSourceInfo.getDbType());
        dataSourceVO.setUser(dataSourceInfo.getUsername());
        dataSourceVO.setDbSchema(dataSourceInfo.getDbSchema());
        dataSourceVO.setDbName(connectionInfoVO.getDbName());
        dataSourceVO.setPort(dataSourceInfo.getPort());
        // The data source URL field is stored as the IP or host name.
        dataSourceVO.setIpName(dataSourceInfo.getDataSourceUrl());
        dataSourceVO.setPassword(dataSourceInfo.getPassword());
        return dataSourceVO;
    }

    /**
     * fileInfoTable类型转换
     *
     */
    public ResAndDataFileTableDTO parseFileInfoTable(GetFileTableInfoVO.FileTableInfo fileTableInfo) {
        if (fileTableInfo == null) {
            return null;
        }
        ResAndDataFileTableDTO result = new ResAndDataFileTableDTO();
        // Each id is converted to Long, with null kept as null.
        result.setFileTableId(fileTableInfo.getFileTableId() == null ? null : Long.valueOf(fileTableInfo.getFileTableId()));
        result.setDataSourceId(fileTableInfo.getDataSourceId() == null ? null : Long.valueOf(fileTableInfo.getDataSourceId()));
        result.setFileTableCnName(fileTableInfo.getFileTableCnName());
        result.setFileTableName(fileTableInfo.getFileTableName());
        result.setFileRootPath(fileTableInfo.getFileRootPath());
        return result;
    }

    /**
     * MetadataEntity类型转换
     */
    public ResAndDataEntityDTO parseMetadataEntity(GetApplyEntityInfoVO.EntityInfo entityInfo) {
        if (entityInfo == null) {
            return null;
        }
        ResAndDataEntityDTO result = new ResAndDataEntityDTO();
        // The same id fills both directoryId and entityId, because apply entities are addressed by
        // their directory id.
        Long entityId = entityInfo.getEntityId() == null ? null : Long.valueOf(entityInfo.getEntityId());
        result.setDirectoryId(entityId);
        result.setEntityId(entityId);
        result.setDataSourceId(entityInfo.getDataSourceId() == null ? null : Long.valueOf(entityInfo.getDataSourceId()));
        result.setEntityTableName(entityInfo.getEntityTableName());
        result.setEntityName(entityInfo.getEntityName());
        return result;
    }

    /**
     * fileField类型转换
     * @param item fileField
     * @return ResAndDataFileFieldDTO
     */
    private ResAndDataFileFieldDTO parseFileFieldInfo(GetFileTableInfoVO.FieldInfo item) {
        // A null item becomes a null list entry, because getFileTableAndFieldByEntityId adds the
        // result without checking it.
        if (item == null) {
            return null;
        }
        ResAndDataFileFieldDTO result = new ResAndDataFileFieldDTO();
        result.setFileTableId(item.getFileTableId() == null ? null : Long.valueOf(item.getFileTableId()));
        result.setFieldId(item.getFieldId() == null ? null : Long.valueOf(item.getFieldId()));
        result.setFieldLength(item.getFieldLength());
        result.setFieldCnName(item.getFieldCnName());
        result.setFieldName(item.getFieldName());
        result.setFieldOrder(item.getFieldOrder());
        result.setFieldScale(item.getFieldScale());
        result.setFieldType(item.getFieldType());
        result.setIsRequired(item.getIsRequired());
        result.setIsSystem(item.getIsSystem());
        result.setIsPrimaryKey(item.getIsPrimaryKey());
        return result;
    }

    /**
     * 将fieldListInfo的参数转入dataItem
     *
     * @param field fieldListInfo
     * @return dataItem
     */
    public MetadataEntityDataItemVO parseEntityFieldInfoToDataItem(GetApplyEntityInfoVO.FieldListInfo field) {
        if (field == null) {
            return null;
        }
        MetadataEntityDataItemVO result = new MetadataEntityDataItemVO();
        result.setDataItemName(field.getDataItemName());
        result.setDataItemCnName(field.getDataItemCNName());
        result.setCodeTableName(field.getCodeTableName());
        result.setDataRange(field.getDataRange());
        result.setDataLength(field.getDataLength());
        result.setDataScale(field.getDataScale());
        result.setDataType(field.getDataType());
        // dataItemId is taken from infoItemId, so it equals the key used to build dataItemMap and
        // the dataItemId set on the paired info item.
        result.setDataItemId(field.getInfoItemId() == null ? null : Long.valueOf(field.getInfoItemId()));
        return result;
    }

    /**
     * 将fieldListInfo的参数转入Item
     *
     * @param field fieldListInfo
     * @return Item
     */
    private MetadataEntityInfoItemPO parseEntityFieldInfo(GetApplyEntityInfoVO.FieldListInfo field) {
        if (field == null) {
            return null;
        }
        MetadataEntityInfoItemPO result = new MetadataEntityInfoItemPO();
        result.setDataItemName(field.getDataItemName());
        result.setIsPrimaryKey(field.getIsPrimaryKey());
        result.setInfoItemName(field.getInfoItemName());
        result.setInfoItemId(field.getInfoItemId() == null ? null : Long.valueOf(field.getInfoItemId()));
        // Set from infoItemId rather than from a separate data item id, so each info item finds
        // its data item in dataItemMap by this value.
        result.setDataItemId(field.getInfoItemId() == null ? null : Long.valueOf(field.getInfoItemId()));
        // No hierarchy: every info item is top-level.
        result.setInfoItemParentId(null);
        result.setInfoItemType(field.getInfoItemType());
        result.setIsRequired(field.getIsRequired());
        // The field's order within the entity becomes the info item order.
        result.setInfoItemOrder(field.getInEntityOrder());
        result.setInfoItemStatus(field.getInfoItemStatus());
        result.setDataRange(field.getDataRange());
        result.setDataRule(field.getDataRule());
        result.setDataRuleDescription(field.getDataRuleDescription());
        return result;
    }

    /**
     * 校验实体类型和物理表的映射关系，申请资源不做校验
     *
     * @param metadataEntityInfoItemPO  MetadataEntityInfoItem实体
     * @param tableStructDt       对应的物理表结构
     * @return 始终为true
     */
    protected boolean checkMetadataEntityInfoItemIsValid(MetadataEntityInfoItemPO metadataEntityInfoItemPO, List<DBColumnDTO> tableStructDt, MetadataEntityDataItemVO metadataEntityDataItemVO, String tokenId) {
        // Returns true for every item, so this check passes all info items for apply resources.
        return true;
    }
}
