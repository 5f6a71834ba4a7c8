package com.prirera.data.resource.service.metadata.impl;
import com.alibaba.fastjson.JSON;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.utils.DBKeywordUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Syncs metadata info items to physical table columns: checking them, creating or altering
 * columns, setting descriptions and rebuilding the primary key.
 */
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {

    @Autowired
    DataStandardClient dataStandardClient;

    //主键生成方式 guid:guid方式的id；其他：数据库主键id方式
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;

    @Override
    public ResultEntity<MetadataEntityInfoItemVO> getMetadataEntityInfoItemById(Long infoItemId,String platCode, String tokenId , Long entityId, Long directoryId,Integer dataCategory) {
        //根据信息项id生成DcQueryModeDTO
        DCQueryModelDTO queryModelDTO=getDCQueryModelByOneCondition(infoItemId,"lzdc_sys_id");
        //查询信息项字段数据
        ResultEntity<MetadataItemAndValueVO> resultEntity =dataStandardClient.getMetadataValueEntityField(queryModelDTO,directoryId,entityId,dataCategory,platCode,tokenId);
        JSON.toJSONString(queryModelDTO);
        //转化并处理rsultentiy的数据
        List<MetadataEntityInfoItemPO> itemInfo = getMetadataEntityInfoItemPOList(resultEntity);
        // If no item matches, a success result carrying null is returned, not an error.
        MetadataEntityInfoItemVO metadataEntityInfoItemVO =null;
        if(itemInfo!=null && itemInfo.size()!=0)
        {
            metadataEntityInfoItemVO=new MetadataEntityInfoItemVO();
            // Only the first match is used, even if several rows come back.
            BeanUtils.copyProperties(itemInfo.get(0),metadataEntityInfoItemVO);
        }

        return ResultEntity.successMessage(metadataEntityInfoItemVO);

    }

    /**
     * Builds a query with one filter group holding a single equality filter on colummName.
     */
    private DCQueryModelDTO getDCQueryModelByOneCondition( Object infoItemId,String colummName) {
        DCQueryModelDTO dcQueryModelDTO =new DCQueryModelDTO();
        FilterModelDTO filterModelDTO =new FilterModelDTO();
        FilterGroupModelDTO filterGroupModelDTO =new FilterGroupModelDTO();
        List<FilterFieldDTO> filterFields =new ArrayList<>();
        FilterFieldDTO filter = new FilterFieldDTO();
        filter.setFieldName(colummName);
        filter.setFieldValue(infoItemId);
        filter.setFieldType(40);
        filter.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
        filterFields.add(filter);
        filterGroupModelDTO.setFilterFields(filterFields);
        filterGroupModelDTO.setLogicType(DCConst.MetadataInfoValue.EQUIVALENT);
        List<FilterGroupModelDTO> filterGroupModelDTOList=new ArrayList<>();
        filterGroupModelDTOList.add(filterGroupModelDTO);
        filterModelDTO.setFilterGroupModel(filterGroupModelDTOList);
        dcQueryModelDTO.setFilterModel(filterModelDTO);
        return dcQueryModelDTO;
    }



    /**
     * 修改物理列信息
     * @param infoItem
     * @param dataItem
     * @param dataType  最终的数据类型
     * @param isNullType 是否为空 0为否  1为是
     * @param entityPO 实体
     */
    @Override
    public boolean alterColumn(MetadataEntityInfoItemPO infoItem, MetadataEntityDataItemVO dataItem, String dataType,int isNullType,DataStructProvider dataStructProvider,MetadataEntityPO entityPO,Integer isResource,String tokenId) throws Exception {
        boolean isAlter = false;
        // An invalid info item throws before any DDL runs, so the column is left untouched.
        if (!checkIsValidInfoItem(infoItem,isResource,tokenId)) {
            throw new Exception("无效的信息项实体，不能修改列！");
        }
        // A null length or scale is sent to the provider as 0.
        int dataLength=dataItem.getDataLength() != null ? dataItem.getDataLength() : 0;
        int dataScale=dataItem.getDataScale() != null ? dataItem.getDataScale() : 0;
        MetadataFieldVO metadataFieldVO=new MetadataFieldVO();
        BeanUtils.copyProperties(infoItem,metadataFieldVO);
        isAlter =dataStructProvider.alterColumn(entityPO.getDataSchemaName(),entityPO.getEntityTableName(),dataLength,dataScale,dataType,isNullType,metadataFieldVO);
        return isAlter;
    }

    /**
     * 检查待同步的信息项
     * @param infoItemIds
     * @param infoItemCol 数据库表中所有的字段
     * @param platCode
     * @param tokenId
     * @return
     */
    private ResultEntity<List<MetadataEntityInfoItemPO>> checkDataItemBySyncToDB(List<Long> infoItemIds, List<MetadataEntityInfoItemPO> infoItemCol, String platCode, String tokenId,String dbType) {
        //定义一个集合用来接收待同步的字段数据
        List<MetadataEntityInfoItemPO> tempInfoItemCol = new ArrayList<>();
        //1. 检查对应的信息项是否存在字段未绑定数据项的情况
        for (int i = 0; i < infoItemCol.size(); i++) {
            MetadataEntityInfoItemPO item = infoItemCol.get(i);
            // Items the caller selected are always kept. Unselected items are still kept when they
            // are one of the base system fields below, so system columns are synced with every
            // request.
            if (infoItemIds.contains(item.getInfoItemId())) {
                tempInfoItemCol.add(item);
            } else {
                //把默认字段全部加入到待同步的数据集合中
                if (Objects.equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS), item.getDataItemName()) ||
                        Objects.equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), item.getDataItemName()) ||
                        Objects.equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), item.getDataItemName()) ||
                        Objects.equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME), item.getDataItemName())) {
                    tempInfoItemCol.add(item);
                } else if (
                        Objects.equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), item.getDataItemName()) ||
                        Objects.equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID), item.getDataItemName()) ||
                        Objects.equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), item.getDataItemName()) ||
                        Objects.equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID), item.getDataItemName())) {
                    tempInfoItemCol.add(item);
                }
            }
        }
        //可同步的字段为空时，直接返回
        if (tempInfoItemCol.size() == 0) {
            // This is reached only when nothing was selected and no system field is present.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FAILED_NO_SYNC_FIELD.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_FAILED_NO_SYNC_FIELD.getMessage());
        }
        //2. 检查对应的待同步数据项是否存在无效的数据项绑定信息
        for (int i = 0; i < tempInfoItemCol.size(); i++) {
            // Validation stops at the first bad item and returns an error for the whole request.
            // No partial list is returned.
            if (tempInfoItemCol.get(i).getDataItemId() == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FAILED_TYPE_ERROR.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_FAILED_TYPE_ERROR.getMessage());
            } else {
                MetadataEntityDataItemVO dataItemVO = dataStandardClient.getMetadataEntityDataItemById(tempInfoItemCol.get(i).getDataItemId(),platCode,tokenId).getObj();
                if (dataItemVO == null || StringUtils.isEmpty(tempInfoItemCol.get(i).getDataItemName()) || StringUtils.isEmpty(dataItemVO.getDataType())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FAILED_TYPE_ERROR.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_FAILED_TYPE_ERROR.getMessage());
                }else {
                    // A name that is a reserved word for this dbType fails the whole check, with
                    // the name in the message.
                    if (DBKeywordUtil.isDBKeyword(tempInfoItemCol.get(i).getDataItemName(),dbType)) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FAILED_TYPE_ERROR.getCode(), "同步出错，原因："+tempInfoItemCol.get(i).getDataItemName() + "是数据库关键字" );
                    }
                }
            }
        }
        return ResultEntity.successMessage(tempInfoItemCol);
    }

    private TableStructInfoDTO getTableStructInfo( DataStructProvider dataStructProvider,MetadataEntityPO entity,DataSourceDTO dataSourceDTO,Integer isRes) {
        TableStructInfoDTO tableStructInfoDTO=new TableStructInfoDTO();
        //1. 获取数据库表对应的所有字段及主键信息、字段是否可为空
        Map<String, String> tableStruct =new HashMap<>();
        Map<String,Integer> tableIsNull=new HashMap<>();
        List<String> fieldList= new ArrayList<>();
        List<String> pkFields=new ArrayList<>();
        List<DBColumnDTO> tableStructDt = dataStructProvider.getEntityDbTableStruct(entity.getEntityTableName(), null);
        // A null or empty structure leaves all collections empty, so every info item will be
        // treated as a new column.
        if (tableStructDt != null && tableStructDt.size() > 0) {
            tableStructDt.stream().forEach(item -> {
                // Map keys are lower-cased for case-insensitive lookups, while fieldList keeps the
                // column names as the database returned them.
                tableStruct.put(item.getColumnName().toLowerCase(),item.getDataType());
                tableIsNull.put(item.getColumnName().toLowerCase(),item.getIsNullAble());
                fieldList.add(item.getColumnName());
                if(Objects.equals(item.getIsPrimaryKey(),DCConst.TRUE))
                    pkFields.add(item.getColumnName());
            });
        }
        tableStructInfoDTO.setFieldList(fieldList);
        tableStructInfoDTO.setPkFields(pkFields);
        tableStructInfoDTO.setTableIsNull(tableIsNull);
        tableStructInfoDTO.setTableStruct(tableStruct);
        tableStructInfoDTO.setIsResources(isRes);
        return tableStructInfoDTO;
    }

    private Map<String,Object> updateInfoItemToDB(List<MetadataEntityInfoItemPO> tempInfoItemCol, TableStructInfoDTO tableStructInfoDTO, DataStructProvider dataStructProvider,MetadataEntityPO entity,DataSourceDTO dataSourceDTO,String platCode,String tokenId,List<Long> sendInfoItemIdList,Integer isResource) {
        Map<String,Object> result=new HashMap<>();
        Boolean createPKDBID=false;
        StringBuilder sbMsg =new StringBuilder();
        List<String> fieldList = tableStructInfoDTO.getFieldList();
        Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
        List<String> errorFields = new ArrayList<>();
        //2. 获取待同步字段的数据项信息，并且检查数据项是否正确
        for (int i = 0; i < tempInfoItemCol.size(); i++) {
            MetadataEntityInfoItemPO infoItem = tempInfoItemCol.get(i);
            // Each item is synced on its own. Any exception, including a null getIsRequired()
            // unboxing, only adds the item to errorFields and logs it, and the loop goes on with
            // the next item.
            try {
                //3. 判断待同步的信息项是否有效
                if (!checkIsValidInfoItem(infoItem,isResource,tokenId)) {
                    throw new Exception("无效的字段，请检查是否配置数据类型和物理字段名称！");
                }
                // Items without a data item id are skipped silently. They are neither synced nor
                // reported as errors.
                if (infoItem.getDataItemId() != null) {
                    //4.1 根据数据项Id获取最新的数据项信息
                    MetadataEntityDataItemVO dataItemVO = dataStandardClient.getMetadataEntityDataItemById(infoItem.getDataItemId(),getDefaultCode(),tokenId).getObj();
                    String dataItemName = infoItem.getDataItemName();
                    // The physical name from the info item replaces the data item's own name, so
                    // column DDL uses the info item's name.
                    dataItemVO.setDataItemName(dataItemName);
                    //4.2 1.1判断新增的字段在数据库表中是否已经存在,dbid独有处理
                    if (!containsKeyIgnoreCase(tableStructInfoDTO.getTableStruct(),dataItemName)) {
                        boolean isDBID=false;
                        // A newly created DBID column sets createPKDBID, and its type is replaced
                        // by the primary key type for the data source.
                        if(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(infoItem.getDataItemName())) {
                            createPKDBID = true;
                            isDBID=true;
                        }
                        //向数据库中添加物理列，根据dbType和数据项类型获取对应的字段数据类型
                        String columnType=((IInfoItemSync)ServiceUtil.getInfoItemSyncManager(getDefaultCode(),IInfoItemSync.class)).getDBColumnType(dataSourceDTO.getType(),dataItemVO.getDataType(),platCode,tokenId);
                        if(isDBID) {
                            //dbid主键需指定类型
                            columnType= getPrimaryKeyType(dataSourceDTO.getType(), columnType);
                        }

                        Boolean isAdd= dataStructProvider.createColumn(entity.getEntityTableName(), dataItemName, columnType,dataItemVO.getDataLength(), dataItemVO.getDataScale(),infoItem.getIsRequired()==1);
                        if(!isAdd)
                        {
                            throw new Exception("创建列sql执行异常");
                        }
                        // This adds to the same list held by tableStructInfoDTO, so the caller's
                        // field list also gains the new column.
                        fieldList.add(dataItemName);
                    } else if(!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(infoItem.getDataItemName()) && !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).equalsIgnoreCase(infoItem.getDataItemName())){
                        //1.2 如果字段名称存在，修改物理列字段信息，数据库表结构中存在该字段的话
                        String dataType =getColumnType(tableStruct, dataItemVO,dataSourceDTO,entity,platCode,tokenId);
                        // Passes 0 (not nullable) when the item is required and 1 otherwise,
                        // matching the 0/1 rule of alterColumn.
                        Boolean isAlter=alterColumn(infoItem, dataItemVO, dataType, infoItem.getIsRequired()==1 ? 0 : 1, dataStructProvider, entity,isResource,tokenId);
                        if(!isAlter) {
                            throw new Exception("修改列sql执行异常");
                        }
                    }
                    //4.3 数据库字段同步成功后、更新数据标注的同步节点状态
                    addSyncInstanceCount(infoItem,tokenId);
                    //向集合中添加成功同步到数据库的字段--后期使用
                    sendInfoItemIdList.add(infoItem.getInfoItemId());
                    //5. 设置物理列描述
                    if (!setDBFieldDesc(tableStructInfoDTO,infoItem, dataStructProvider, entity.getEntityTableName(),platCode,tokenId)) {
                        throw new Exception("修改列sql备注执行异常");
                    }
                }
            } catch (Exception ex) {
                errorFields.add(infoItem.getInfoItemName());
                String msg = "同步字段【"+infoItem.getInfoItemName()+"】到数据库失败"+(org.springframework.util.StringUtils.hasText(ex.getMessage())?"，原因："+ex.getMessage():"同步到数据库失败");
                logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), msg, platCode, tokenId);
            }
        }
        if(!errorFields.isEmpty()) {
            // The label depends on platCode: "Manage", compared case-insensitively, says 信息项;
            // anything else says 字段.
            sbMsg.append("Manage".equalsIgnoreCase(platCode)?"信息项":"字段");
            sbMsg.append("【"+String.join(",",errorFields)+"】同步失败");
        }
        // The caller reads these three keys: fieldList, createPKDBID and sbMsg. sbMsg stays empty
        // when every item synced.
        result.put("fieldList",fieldList);
        result.put("createPKDBID",createPKDBID);
        result.put("sbMsg",sbMsg);
        return result;

    }

    /**
     * This is a linear scan over the keys. An empty map or a null keyToCheck gives false.
     */
    public boolean containsKeyIgnoreCase(Map<String,?> map,String keyToCheck) {
        for(String key:map.keySet()) {
            if(key.equalsIgnoreCase(keyToCheck)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The incoming columnType is always overwritten: every branch assigns a fixed type. For
     * example, "postgresql" in guid mode gives "character varying(36)", and any mode other than
     * guid gives "bigint". The dbType match is case-sensitive, unknown types fall to the last
     * branch, and a null dbType throws.
     */
    private String getPrimaryKeyType(String dbType, String columnType) {
        boolean isGuid= DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
        if (dbType.equals("postgresql")) {
            if(isGuid) {
                columnType= "character varying(36)";
            }else {
                columnType= "bigint";
            }
        }else if(dbType.equals("kingbase")) {
            if(isGuid) {
                columnType= "character(36)";
            }else {
                columnType= "bigint";
            }
        }else if(dbType.equals("dm")) {
            if(isGuid) {
                columnType= "varchar(36)";
            }else {
                columnType= "bigint";
            }
        }else if(dbType.equals("sqlserver")) {
            if(isGuid) {
                columnType= "nvarchar(36)";
            }else {
                columnType= "bigint";
            }
        }else {
            if(isGuid) {
                columnType= "char(36)";
            }else {
                columnType= "bigint";
            }
        }
        return columnType;
    }

    private void setInfoItemPKField(TableStructInfoDTO tableStructInfoDTO,List<String> fieldList,MetadataEntityPO entity, DataStructProvider dataStructProvider,String dataBaseType,String platCode,String tokenId){
        //6. 设置表的主键
        String pkColumns=SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID);
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemCol = getMetadataFieldsByEntityId(entity.getEntityId(),platCode,tableStructInfoDTO.getIsResources(),tokenId);
        List<MetadataEntityInfoItemPO> pkInfoItems=metadataEntityInfoItemCol.stream().filter(item1 -> Objects.equals(item1.getIsPrimaryKey(), DCConst.TRUE)).collect(Collectors.toList());
        for(int i=0;i<pkInfoItems.size();i++)
        {
            MetadataEntityInfoItemPO item=pkInfoItems.get(i);
            // Key items without a data item id are left out of the primary key.
            if(item.getDataItemId()!=null)
            {
                MetadataEntityDataItemVO dataItemVO = dataStandardClient.getMetadataEntityDataItemById(item.getDataItemId(),platCode,tokenId).getObj();
                String dataItemName=item.getDataItemName();
                // On kingbase the key column name is lower-cased before it is looked up and passed
                // on.
                if ("kingbase".equalsIgnoreCase(dataStructProvider.currentDataSource.getType())) {
                    dataItemName = item.getDataItemName();
                    dataItemName=dataItemName.toLowerCase();
                }
                // A missing length defaults to 1 here, unlike the 0 used in alterColumn.
                int dataLength=dataItemVO.getDataLength() != null ? dataItemVO.getDataLength() : 1;
                int dataScale=dataItemVO.getDataScale() != null ? dataItemVO.getDataScale() : 0;
                boolean isExistColumn=false;
                String finalDataItemName = dataItemName;
                Optional<String> optional=fieldList.stream().filter(f->(f.equalsIgnoreCase(finalDataItemName))).findFirst();
                // findFirst never returns null, so only isPresent decides the result.
                String fieldStr=optional!=null&& optional.isPresent() ? optional.get() : null;
                if(!org.springframework.util.StringUtils.isEmpty(fieldStr)) {
                    isExistColumn=true;
                }
                if(isExistColumn)
                {
                    // setColumnNull returns the updated key column list, so pkColumns builds up
                    // over the loop, starting from the DBID name. With no key items, the table key
                    // ends up as DBID alone.
                    pkColumns=setColumnNull(dataItemName,tableStructInfoDTO.getTableIsNull(),dataBaseType,dataStructProvider,entity, dataItemVO, dataLength, dataScale, pkColumns,SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID),platCode,tokenId);
                }
            }
        }
        //除去默认列、删除原有的主键，重新添加新的主键
        //1.首先查询约束名称
        List<Map<String,Object>> dataSet = dataStructProvider.getTableConstraintIndexName(entity.getEntityTableName(),"pk");
        if (dataSet != null && dataSet.size() > 0) {
            dataSet.forEach(item1 -> {
                //2.删除约束
                dataStructProvider.delTablePK(entity.getEntityTableName(), item1.get("columnName").toString());
            });
        }
        dataStructProvider.setTablePK(entity.getEntityTableName(), pkColumns);
    }



}
