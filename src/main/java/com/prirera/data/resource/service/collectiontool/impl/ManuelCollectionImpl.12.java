package com.prirera.data.resource.service.collectiontool.impl;

import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.entity.dto.collectiontool.BindMetadataEntityDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InformationItemTypeDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertChildTableDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertTableDataDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.collectiontool.FormTemplatePO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.collectiontool.FieldRelationshipVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.database.SessionFactoryManager;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.framework.entity.entity.ResultEntity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection,IManage {

    @Autowired
    BaseDaoImpl baseDao;

    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * 此方法在结果集中添加缺少的列
     * @param tableDataList
     * @param dbColumnList
     * @return void
     */
    private void handFieldColumn(List<Map<String, Object>> tableDataList,List<DBColumnDTO> dbColumnList){
        // A null or empty result set is left as it is. Only the first row gets the missing
        // columns, and dbColumnList must not be null.
        if(tableDataList==null || tableDataList.isEmpty() || tableDataList.size()<=0){
            return;
        }
        for (DBColumnDTO dbColumn : dbColumnList) {
            // DBID is never added as a column.
            if(dbColumn.getColumnName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID))){
                continue;
            }
            Map<String, Object> tableData = tableDataList.get(0);
            Set<String> keys = tableData.keySet();
            TreeMap treeMap = new TreeMap();
            treeMap.putAll(tableData);
            // Names are compared case-insensitively, so a column that is already present under
            // different casing is not added again. Added columns hold null.
            if(keys.stream().noneMatch(s -> s.equalsIgnoreCase(dbColumn.getColumnName()))){
                tableData.put(dbColumn.getColumnName(),null);
            }
        }
    }

    /**
     * 构建子表覆盖删除的where条件集合
     * @param tableData
     * @param childReferenceFieldList
     * @return
     */
    private Map insertChildCoverWhereData(Map tableData, List<String> childReferenceFieldList, List<String> childPrimaryKeyList) {
        Map insertChildCoverWhere = new HashMap();
        for (String childReferenceField : childReferenceFieldList) {
            // A reference field missing from the data is still put in the map with a null value,
            // so it takes part in the condition. Primary keys are added afterwards and replace a
            // reference field with the same name.
            if(!tableData.containsKey(childReferenceField)){
                //数据中没有该关联字段时按空值处理
                insertChildCoverWhere.put(childReferenceField,null);
                continue;
            }
            insertChildCoverWhere.put(childReferenceField,tableData.get(childReferenceField));
        }
        for (String childPrimaryKey : childPrimaryKeyList) {
            insertChildCoverWhere.put(childPrimaryKey,tableData.get(childPrimaryKey));
        }
        return insertChildCoverWhere;
    }

    /**
     * 根据主表信息和子表信息项ID获取关联字段信息
     *
     * @param masterInformationItemId 主表信息项id
     * @param childInformationItemId  子表信息项ID
     * @param tokenId                 用户token
     * @return FieldRelationshipVO
     */
    private FieldRelationshipVO getFieldRelationshipList( Long masterInformationItemId, Long childInformationItemId, String platCode, String tokenId,Integer dataResourceCategory) {
        // Returns null when either id is missing or either item cannot be found. Callers must
        // handle the null.
        if (childInformationItemId == null || masterInformationItemId == null) {
            return null;
        }
        FieldRelationshipVO fieldRelationshipVO = new FieldRelationshipVO();

        MetadataEntityInfoItemPO masterMetadataEntityInfoItem = getItemInfoById(masterInformationItemId,tokenId,dataResourceCategory,platCode);//关联的主表字段信息
        MetadataEntityInfoItemPO childMetadataEntityInfoItem = getItemInfoById(childInformationItemId,tokenId,dataResourceCategory,platCode);//子表穿梭条件的字段信息
        if(masterMetadataEntityInfoItem == null || childMetadataEntityInfoItem == null){
            return null;
        }
        fieldRelationshipVO.setChildFieldName(childMetadataEntityInfoItem.getDataItemName());//子表穿梭条件的字段名
        fieldRelationshipVO.setMasterFieldName(masterMetadataEntityInfoItem.getDataItemName());//关联主表的字段名
        // The entity id is taken from the child item, not the master item.
        fieldRelationshipVO.setChildEntityId(childMetadataEntityInfoItem.getEntityId());//子表实体ID
        return fieldRelationshipVO;
    }

    private String getWhereSql(List<String> primaryKeyList, Map tableData,boolean isSelect,String dbType) {
        StringBuilder whereSql = new StringBuilder("");
        // Same prefix rule as the map overload: " where 1=1" only when isSelect is false. Every
        // key in primaryKeyList becomes an equality condition on its value in tableData.
        if (!isSelect) {
            whereSql.append(" where 1=1 and ")
                    .append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=").append(DCConst.FALSE);
        } else {
            whereSql.append(" and ")
                    .append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=").append(DCConst.FALSE);
        }
        for (String key : primaryKeyList) {
            //值中的单引号转义为两个单引号
            whereSql.append(" and ").append(quoteColumn(key, dbType)).append("=").append(quoteValue(tableData.get(key), dbType));
        }
        return whereSql.toString();
    }

    private String quoteColumn(String key, String dbType) {
        if (dbType.equalsIgnoreCase("sqlserver")) {
            // Closing delimiters inside the name are doubled so the name cannot end the quoted
            // identifier early, e.g. a]b becomes [a]]b]. Unlisted database types fall through to
            // backtick quoting.
            return "[" + key.replace("]", "]]") + "]";
        } else if (dbType.equalsIgnoreCase("postgresql") || dbType.equalsIgnoreCase("dm")) {
            return "\"" + key.replace("\"", "\"\"") + "\"";
        } else if (dbType.equalsIgnoreCase("kingbase")) {
            // Kingbase names are lower-cased before quoting, because a quoted identifier is
            // matched case-sensitively there.
            return "\"" + key.toLowerCase().replace("\"", "\"\"") + "\"";
        }
        return "`" + key.replace("`", "``") + "`";
    }

    private String quoteValue(Object rawValue, String dbType) {
        String value = String.valueOf(rawValue).replace("'", "''");
        if (dbType.equalsIgnoreCase("sqlserver")) {
            // The N prefix makes SQL Server read the literal as Unicode text. Single quotes were
            // already doubled above for every database type.
            return "N'" + value + "'";
        } else if (dbType.equalsIgnoreCase("postgresql") || dbType.equalsIgnoreCase("dm") || dbType.equalsIgnoreCase("kingbase")) {
            return "'" + value + "'";
        }
        // Only the default branch also doubles backslashes, since backtick-style databases read a
        // backslash inside a string literal as an escape. For example, O'B\ becomes 'O''B\\'.
        return "'" + value.replace("\\", "\\\\") + "'";
    }

    private String getWhereSql(Map<String, Object> tableData,boolean isSelect, String dbType) {
        StringBuilder whereSql = new StringBuilder("");
        // When isSelect is false the fragment opens its own WHERE clause. Otherwise it starts with
        // " and ", so the caller's SQL must already contain a WHERE.
        if (!isSelect) {
            // Kingbase gets the lower-cased delete-flag column, the same way quoteColumn
            // lower-cases Kingbase names.
            if (dbType.equalsIgnoreCase("kingbase")) {
                whereSql.append(" where 1=1 and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).toLowerCase()).append("=").append(DCConst.FALSE);
            }else {
                whereSql.append(" where 1=1 and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=").append(DCConst.FALSE);
            }
        } else {
            if (dbType.equalsIgnoreCase("kingbase")) {
                whereSql.append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).toLowerCase()).append("=").append(DCConst.FALSE);
            }
            else {
                whereSql.append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=").append(DCConst.FALSE);
            }
        }
        for (Map.Entry<String, Object> m : tableData.entrySet()) {
            // A null value is written as "is null" because "= null" never matches a row in SQL.
            if (m.getValue() == null) {
                whereSql.append(" and ").append(quoteColumn(m.getKey(), dbType)).append(" is null");
            }else {
                //值中的单引号转义为两个单引号
                whereSql.append(" and ").append(quoteColumn(m.getKey(), dbType)).append("=").append(quoteValue(m.getValue(), dbType));
            }
        }
        return whereSql.toString();
    }


    /**
     * 过滤掉增加的字段
     * @param metadataEntityInfoItemList 信息项列表
     * @return List<MetadataEntityInfoItemPO>
     */
    private List<MetadataEntityInfoItemPO> filterInfoItemList(List<MetadataEntityInfoItemPO> metadataEntityInfoItemList) {
        // Only items whose status equals TRUE are kept. The system fields below are then removed
        // by case-insensitive name. The filters do not depend on each other, so their order does
        // not change the result.
        metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s-> DCConst.TRUE.equals(s.getInfoItemStatus())).collect(Collectors.toList());
        metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s-> !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(s.getDataItemName())).collect(Collectors.toList());
        metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s-> !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS).equalsIgnoreCase(s.getDataItemName())).collect(Collectors.toList());
        metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s-> !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME).equalsIgnoreCase(s.getDataItemName())).collect(Collectors.toList());
        metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s-> !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(s.getDataItemName())).collect(Collectors.toList());
        metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s-> !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME).equalsIgnoreCase(s.getDataItemName())).collect(Collectors.toList());
        metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s-> !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID).equalsIgnoreCase(s.getDataItemName())).collect(Collectors.toList());
        metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s-> !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).equalsIgnoreCase(s.getDataItemName())).collect(Collectors.toList());
        metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s-> !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID).equalsIgnoreCase(s.getDataItemName())).collect(Collectors.toList());
        return metadataEntityInfoItemList;
    }

    /**
     * 绑定元数据实体
     *
     * @return ResultEntity<Boolean>
     * @Param bindMetadataEntityDTO  绑定数据
     */
    @Override
    public ResultEntity<Boolean> bindMetadataEntity( BindMetadataEntityDTO bindMetadataEntityDTO,Integer dataResourceCategory, String tokenId) {

        FormTemplatePO formTemplate = ServiceUtil.getCollectionToolDao(getDefaultCode(),ICollectionToolDao.class).selectFormTemplateById(bindMetadataEntityDTO.getId());
        if (formTemplate == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FORM_TEMPLATE_NO_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_FORM_TEMPLATE_NO_EXIST.getMessage());
        }

        // The entity check runs only when a directory is given. Any non-zero result code is
        // returned unchanged, and nothing is saved.
        if (bindMetadataEntityDTO.getDirectoryId() != null) {
            ResultEntity checkMetadataEntityHaveInfo = checkMetadataEntityHaveInfo(bindMetadataEntityDTO.getDirectoryId(),dataResourceCategory,tokenId,bindMetadataEntityDTO.getDirPlatCode());
            if (checkMetadataEntityHaveInfo.getCode() != 0) {
                return checkMetadataEntityHaveInfo;
            }
        }
        formTemplate.setDirectoryId(bindMetadataEntityDTO.getDirectoryId());
        formTemplate.setUpdateTime(new Date());
        formTemplate.setUserId(bindMetadataEntityDTO.getUserId());
        formTemplate.setOrganizationId(bindMetadataEntityDTO.getOrganizationId());
        formTemplate.setPlatCode(bindMetadataEntityDTO.getDirPlatCode());
        formTemplate.setDataCategory(dataResourceCategory);
        baseDao.updateSelective(formTemplate, SessionFactoryManager.getSessionFactory(getDefaultCode()));
        // The selective update above does not clear the directory by itself, so a null directory
        // id is cleared in this separate step after the other fields are saved.
        if(bindMetadataEntityDTO.getDirectoryId() == null){
            //目录ID为空时单独将其置空
            ServiceUtil.getCollectionToolDao(getDefaultCode(),ICollectionToolDao.class).updateFormTemplateDirectoryIdNull(formTemplate.getId());
        }
        return ResultEntity.successMessage(true);
    }


    /**
     * 检查元数据实体中是否有过滤后的信息项
     *
     * @param directoryId 信息资源id
     * @return 是否绑定能绑定
     */
    private ResultEntity checkMetadataEntityHaveInfo(Long directoryId, Integer dataResourceCategory, String tokenId, String dirPlatCode) {
        // metadataEntity cannot be null once newInstance succeeds. A failure to create it is
        // rethrown unchecked.
        MetadataEntityPO metadataEntity = null;
        try {
            metadataEntity = MetadataEntityPO.class.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataResourceCategory,dirPlatCode,tokenId);

        if (metadataEntity == null || resAndDataEntityDTO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_NO_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_NO_EXIST.getMessage());
        }
        // The master entity found for the directory is copied into the PO so that its entity id
        // can be read.
        BeanUtils.copyProperties(resAndDataEntityDTO,metadataEntity);
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList= ServiceUtil.getInfoItemManager(dirPlatCode,IInfoItem.class).getEntityInfoItemsByEntityId(metadataEntity.getEntityId(), dirPlatCode, dataResourceCategory, tokenId);

        metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);
        // An entity with no usable fields left after filtering cannot be bound.
        if (metadataEntityInfoItemList.isEmpty()) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_SYNCHRONIZED_FIELDS.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_SYNCHRONIZED_FIELDS.getMessage());
        }
        return ResultEntity.successMessage(null);

    }

    private List<MetadataEntityInfoItemPO> getMetadataEntityInfoItemListByEntityId(Long entityId , String platCode, Integer dataResourceCategory, String tokenId) {
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(entityId, dataResourceCategory,platCode, tokenId);
        metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);

        return metadataEntityInfoItemList;
    }

    private List<InformationItemTypeDTO> getInformationItemTypeByEntityId(Long entityId,String platCode, String tokenId,Integer dataResourceCategory) {
        List<InformationItemTypeDTO> informationItemTypeList = new ArrayList<>();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = getMetadataEntityInfoItemListByEntityId(entityId,platCode,dataResourceCategory, tokenId);
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemList) {
            // Items without a data item id are skipped. Each remaining item makes one remote call
            // to fetch its data type.
            if (metadataEntityInfoItemPO.getDataItemId() != null) {
                InformationItemTypeDTO informationItemTypeDTO = new InformationItemTypeDTO();
                MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItemPO.getDataItemId(),platCode,tokenId).getObj();
                informationItemTypeDTO.setFieldType(metadataEntityDataItemVO.getDataType());
                informationItemTypeDTO.setFieldName(metadataEntityInfoItemPO.getDataItemName());
                informationItemTypeList.add(informationItemTypeDTO);
            }
        }
        return informationItemTypeList;
    }


    /**
     * Side effect: the primary-key names of the filtered items are appended to the list passed in,
     * even when the method then returns false. Pass an empty list.
     */
    private boolean checkFiledExist(InsertTableDataDTO insertTableDataDTO, List<String> metadataEntityInfoItemPrimaryKeyList, String platCode, String tokenId, Integer dataResourceCategory) {
        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(insertTableDataDTO.getEntityId(), dataResourceCategory,platCode, tokenId);
        // The primary-key list is left untouched when the entity does not exist.
        if (metadataEntity == null) {
            return false;
        }
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(), dataResourceCategory,platCode, tokenId);
        metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);

        List<String> infoItemCodeList = insertTableDataDTO.getInfoItemCodeList();
        List<String> oldInfoItemCodeList = new ArrayList<>();
        for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemList) {
            oldInfoItemCodeList.add(metadataEntityInfoItem.getDataItemName());
            if (DCConst.TRUE.equals(metadataEntityInfoItem.getIsPrimaryKey())) {
                metadataEntityInfoItemPrimaryKeyList.add(metadataEntityInfoItem.getDataItemName());
            }
        }

        // False when the code list is null. True when it is empty. The match is case-sensitive and
        // ignores duplicates.
        return infoItemCodeList != null && oldInfoItemCodeList.containsAll(infoItemCodeList);
    }

    /**
     * Returns only primary keys that survive filterInfoItemList, so system fields such as DBID
     * never appear here.
     */
    private List<String> getPkFieldListByEntityId(Long entityId, Integer dataResourceCategory, String tokenId,String platCode) {
        List<String> metadataEntityInfoItemPrimaryKeyList = new ArrayList<>();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(entityId,  dataResourceCategory,platCode, tokenId);
        metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);

        for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemList) {
            if (DCConst.TRUE.equals(metadataEntityInfoItem.getIsPrimaryKey())) {
                metadataEntityInfoItemPrimaryKeyList.add(metadataEntityInfoItem.getDataItemName());
            }
        }

        return metadataEntityInfoItemPrimaryKeyList;
    }

    /**
     * Same contract as checkFiledExist, but for a child-table request: fills the given primary-key
     * list and checks the submitted codes against the filtered items.
     */
    private boolean checkChildFiledExist(InsertChildTableDataDTO insertChildTableDataDTO, List<String> metadataEntityInfoItemPrimaryKeyList, String platCode, Integer dataResourceCategory, String tokenId) {

        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(insertChildTableDataDTO.getEntityId(), dataResourceCategory,platCode, tokenId);
        if (metadataEntity == null) {
            return false;
        }

        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(), dataResourceCategory,platCode, tokenId);
        metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);

        List<String> infoItemCodeList = insertChildTableDataDTO.getInfoItemCodeList();
        List<String> oldInfoItemCodeList = new ArrayList<>();
        for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemList) {
            oldInfoItemCodeList.add(metadataEntityInfoItem.getDataItemName());
            if (DCConst.TRUE.equals(metadataEntityInfoItem.getIsPrimaryKey())) {
                metadataEntityInfoItemPrimaryKeyList.add(metadataEntityInfoItem.getDataItemName());
            }
        }

        return infoItemCodeList != null && oldInfoItemCodeList.containsAll(infoItemCodeList);
    }

    private String formatData(Date date) {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe. The
        // pattern gives 24-hour time with seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    /**
     * 获取表单模板最大orderCode
     *
     * @param tokenId      凭证
     * @param dataCategory 数据资源类型
     * @return 表单模板最大orderCode
     */
    @Override
    public ResultEntity<Integer> getFormTemplateMaxOrder(String tokenId, Integer dataCategory) {
        return ResultEntity.successMessage(getMaxOrderFormTemplate(dataCategory));
    }
}
