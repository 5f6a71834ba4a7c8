package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.nacos.common.utils.CollectionUtils;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataPropertyDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataElementConfigVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataPropertyVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.datasync.IDataSyncDao;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.data.resource.service.metadata.IResAndDataDirEntity;
import com.prirera.data.resource.service.metadata.IResAndDataInfoItemManager;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Shared info item logic for metadata entities; remote standard data counts are kept in step with
 * each item's reference state.
 */
public abstract class InfoItemManager extends ImportFieldManager implements IInfoItem, IManage {

    /**
     * 日志提示：修改为
     */
    private static final String LOG_TIP_MODIFY = "】修改为【";
    /**
     * 日志提示：已存在
     */
    private static final String IS_EXIST = "】已存在";
    /**
     * 日志提示：物理字段名称
     */
    private static final String DATA_ITEM_NAME = "物理字段名称【";
    /**
     * 日志提示：为主键时不能和文件表内置字段相同
     */
    private static final String CHECK_MSG = "】为主键时不能和文件表内置字段相同";
    /**
     * 日志提示：信息项编码
     */
    private static final String INFO_ITEM = "信息项编码【";
    /**
     * 日志提示：字段编码
     */
    private static final String FIELD_CODE = "字段编码【";
    /**
     * 数据库类型
     */
    private static final String TEXT = "text";
    private static final String LONG_TEXT = "longtext";
    private static final String N_TEXT = "ntext";
    /**
     * 日志提示 】-字段【
     */
    private static final String FIELD_LOG_PART = "】-字段【";
    /**
     * 日志提示 】字段<
     */
    private static final String FIELD_LOG_PART_T = "】字段<";

    /**
     * 信息项同步状态字段名
     */
    private static final String LZDC_SYS_SYNC_STATUS = "lzdc_sys_sync_status";

    /**
     * System column names, the last one being the sync status column.
     */
    private static final List<String> FIELD_NAME = Arrays.asList("lzdc_sys_serial_number", "lzdc_sys_field_code", "lzdc_sys_field_name", "lzdc_sys_physical_field_name", "lzdc_sys_data_type", "lzdc_sys_data_length", "lzdc_sys_data_scale", "lzdc_sys_is_biz_primary_key", "lzdc_sys_is_required", "lzdc_sys_data_item_id", "lzdc_sys_data_item_code", "lzdc_sys_data_range", "lzdc_sys_data_rule", "lzdc_sys_description", LZDC_SYS_SYNC_STATUS);

    private static final List<String> STRING_TYPE_LIST = Arrays.asList("text", "ntext", "json");

    final int oracleMaxLength = 2000;

    private static final Integer LONG_TYPE_LEN = 20;
    private static final Integer INT_TYPE_LEN = 4;

    @Autowired
    private HistoryTableManager historyTableManager;

    @Autowired
    private IQuery query;

    @Autowired
    AuthorizeImpl authorize;

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    DataInterfaceClient dataInterfaceClient;

    @Autowired
    DataApplyClient dataApplyClient;

    @Autowired
    IDataSyncDao iDataSyncDao;

    @Autowired
    BaseDaoImpl baseDao;

    @Autowired
    IResAndDataInfoItemManager resAndDataInfoItemManager;

    @Autowired
    IResAndDataDirEntity resAndDataDirEntity;

    @Autowired
    IMetadataField metadataField;

    /**
     * No default, so startup fails if the property is missing.
     */
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;

    /**
     * Falls back to mysql when the property is not set.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    @Override
    public ResultEntity<Boolean> clearEntityInfoItem(Long entityId, String tokenId, Integer dataResourceCategory, String platCode) {
        // The entity must exist; its id and name drive the clearing and the log text.
        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(entityId, dataResourceCategory, platCode, tokenId);
        //清空数据实体所有关联的信息项
        ResultEntity<Boolean> clearTheInfoItemByEntityRet = clearInfoItemAndRelationByEntity(metadataEntity.getEntityId(), metadataEntity.getEntityName(), tokenId, dataResourceCategory, platCode);
        // Any non-zero code is passed back unchanged and no log is written.
        if (!clearTheInfoItemByEntityRet.getCode().equals(0)) {
            return clearTheInfoItemByEntityRet;
        }
        //记录日志
        logSystemInfo("清空信息项  清空数据资源【" + metadataEntity.getEntityName() + "】所有信息项", platCode, tokenId);
        return ResultEntity.successMessage(true);
    }

    @Override
    public ResultEntity<Boolean> clearInfoItemAndRelationByEntity(Long entityId, String entityName, String tokenId, Integer dataResourceCategory, String platCode) {
        // The info item list is read once up front and reused by each step, since the relation
        // rows are removed only at the end.
        List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(entityId, dataResourceCategory, platCode, tokenId);
        // With no info items this returns success with false, meaning nothing was cleared, and no
        // remote call is made.
        if (allMetadataEntityInfoItemPOList == null || allMetadataEntityInfoItemPOList.size() == 0) {
            return ResultEntity.successMessage(false);
        }
        List<String> errorEntityNames = new ArrayList<>();
        List<Long> delInfoItemIds = new ArrayList<>();
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : allMetadataEntityInfoItemPOList) {
            delInfoItemIds.add(metadataEntityInfoItemPO.getInfoItemId());
        }
        //清除引用的标准数据项
        clearMetadataEntityDataItemAndDataRule(allMetadataEntityInfoItemPOList, tokenId);
        //删除信息项字段编码标准字段
        if (!delInfoItemIds.isEmpty()) {
            dataStandardClient.deleteFieldByIds(delInfoItemIds, dataResourceCategory, platCode, tokenId);
        }
        //删除数据资源&数据资源实体信息项,关联关系表
        IDataResource dataResourceManager = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        dataResourceManager.clearDataRelationByEntityId(entityId, dataResourceCategory, platCode);
        if (!errorEntityNames.isEmpty()) {
            String str = StringUtils.join(errorEntityNames, "、");
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_EXIST_DATA_CANNOT_CLEAR_PRIMARY.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_EXIST_DATA_CANNOT_CLEAR_PRIMARY.getMessage(), str));
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 删除引用的标准数据
     *
     * @param metadataEntityInfoItemPOList
     * @param tokenId
     */
    private void clearMetadataEntityDataItemAndDataRule(List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList, String tokenId) {

        List<Long> delDataItemIds = new ArrayList<>();

        for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemPOList) {
            if (DCConst.TRUE.equals(metadataEntityInfoItem.getIsReference())) {
                dataStandardClient.updateInstanceCount(metadataEntityInfoItem.getDataItemId(), false, getDefaultCode(), tokenId);
                if (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus())) {
                    //更新同步标准数据数量
                    dataStandardClient.updateSyncInstanceCount(metadataEntityInfoItem.getDataItemId(), false, getDefaultCode(), tokenId);
                }
            } else {
                //待删除的标准数据项
                delDataItemIds.add(metadataEntityInfoItem.getDataItemId());
            }
            //删除规则实例
            if (!org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataRule())) {
                dataStandardClient.deleteRuleInstanceByFieldId(metadataEntityInfoItem.getInfoItemId(), getDefaultCode(), tokenId);
            }
        }
        if (!delDataItemIds.isEmpty()) {
            //批量删除标准数据项
            dataStandardClient.deleteMetadataEntityDataItemByIds(delDataItemIds, getDefaultCode(), tokenId);
        }
    }

    /**
     * True when another non-system item of the entity already uses this order. On edit the item's
     * own row is skipped by id. A null list means no conflict; a null order on the checked item
     * throws.
     */
    private boolean checkInfoItemOrderExist(MetadataEntityInfoItemPO metadataEntityInfoItem, boolean isAdd, Integer dataResourceCategory, String tokenId) {
        List<MetadataEntityInfoItemPO> infoItemList = getMetadataFieldsByEntityId(metadataEntityInfoItem.getEntityId(), getDefaultCode(), dataResourceCategory, tokenId);
        if (infoItemList != null) {
            List<MetadataEntityInfoItemPO> removeMetadataEntityInfoItemList = new ArrayList<>();
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : infoItemList) {
                IInfoItemSync infoItemSyncManager = ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class);
                // System fields are left out, so their order never blocks a user field.
                if (infoItemSyncManager.isSystemField(metadataEntityInfoItemPO.getDataItemName())) {
                    removeMetadataEntityInfoItemList.add(metadataEntityInfoItemPO);
                }
            }
            if (!removeMetadataEntityInfoItemList.isEmpty()) {
                infoItemList.removeAll(removeMetadataEntityInfoItemList);
            }
            if (isAdd) {
                infoItemList = infoItemList.stream().filter(s -> metadataEntityInfoItem.getInfoItemOrder().equals(s.getInfoItemOrder())).collect(Collectors.toList());
            } else {
                infoItemList = infoItemList.stream().filter(s -> metadataEntityInfoItem.getInfoItemOrder().equals(s.getInfoItemOrder()) && !metadataEntityInfoItem.getInfoItemId().equals(s.getInfoItemId())).collect(Collectors.toList());
            }
            return infoItemList.size() >= 1;
        }
        return false;
    }

    /**
     * Returns false without a provider. Copy-table directories always count as required; otherwise
     * true only when the column's not-null flag from the database equals the item's isRequired
     * value, which must be non-null.
     */
    private boolean checkFieldIsRequired(String fieldName, DataStructProvider dataStructProvider, String tableName, MetadataEntityInfoItemPO metadataEntityInfoItem, MetadataDirectoryPO metadataDirectoryPO) {
        boolean fieldIsRequired = false;
        if (dataStructProvider != null) {
            //复制表数据资源固定必填
            if (Objects.equals(metadataDirectoryPO.getDirectoryType(), DCConst.MetadataDirectoryType.COPY_TABLE)) {
                fieldIsRequired = true;
            } else {
                Integer isRequired = dataStructProvider.isColumnNotNull(tableName, fieldName);
                if (isRequired != null && metadataEntityInfoItem.getIsRequired().equals(isRequired)) {
                    fieldIsRequired = true;
                }
            }
        }
        return fieldIsRequired;
    }

    /**
     * A null id or unknown data source gives null instead of a provider; matching properties of
     * the VO are copied into the DTO the provider factory takes.
     */
    private DataStructProvider getDataBaseProviderByDataSourceId(Long dataSourceId) {
        if (dataSourceId == null) {
            return null;
        }
        DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(dataSourceId, getDefaultCode()).getObj();
        if (dataSourceVO == null) {
            return null;
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        DataStructProvider dataBaseProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
        return dataBaseProvider;
    }

    @Override
    public ResultEntity getNotCommonMetadataByApplicationScope(QueryModelDTO queryModelDTO, String entityId, String platCode, String tokenId) {
        ResultEntity<List<MetadataElementConfigVO>> metadataElementConfigList = null;
        ResultEntity<List<MetadataPropertyVO>> metadataPropertyList = null;
        try {
            // Changes the caller's query model; each call appends one more is_show filter to it.
            addQueryModelValue(queryModelDTO);
            metadataElementConfigList = dataStandardClient.getMetadataElementConfigList(queryModelDTO, platCode, tokenId);
            metadataPropertyList = dataStandardClient.getMetadataPropertyByEntityId(entityId, platCode, tokenId);
        } catch (Exception e) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "远程调用接口失败", platCode, tokenId);
            throw new RuntimeException(e);
        }
        // DCConst.FALSE is the success code of the remote results; any other code becomes a local
        // error and the payload is ignored.
        if (!DCConst.FALSE.equals(metadataElementConfigList.getCode())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_METADATA_FAILED.getMessage());
        }
        if (!DCConst.FALSE.equals(metadataPropertyList.getCode())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_PROPERTY_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_METADATA_PROPERTY_FAILED.getMessage());
        }
        List<MetadataElementConfigVO> metadataElementConfigVOS = (List) metadataElementConfigList.getObj();
        List<MetadataPropertyVO> metadataPropertyVOS = (List) metadataPropertyList.getObj();
        //标记实体已引用的元数据
        if (CollectionUtils.isNotEmpty(metadataElementConfigVOS) && CollectionUtils.isNotEmpty(metadataPropertyVOS)) {
            for (MetadataElementConfigVO configVO : metadataElementConfigVOS) {
                for (MetadataPropertyVO propertyVO : metadataPropertyVOS) {
                    // An entry counts as referenced when any property of the entity shares its
                    // element id; the first match is enough.
                    if (configVO.getElementId().equals(propertyVO.getElementId())) {
                        configVO.setIsReference(1);
                        break;
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(metadataElementConfigVOS)) {
            //剔除不显示且未引用的元数据
            Iterator<MetadataElementConfigVO> iterator = metadataElementConfigVOS.iterator();
            while (iterator.hasNext()) {
                MetadataElementConfigVO next = iterator.next();
                // isShow must be non-null; isReference is unboxed only for hidden entries, which
                // survive only when the entity already references them.
                if (next.getIsShow() == 0 && next.getIsReference() != 1) {
                    iterator.remove();
                }
            }
            //已引用在前，再按元素顺序排序
            metadataElementConfigVOS = metadataElementConfigVOS.stream().sorted(Comparator.comparing(MetadataElementConfigVO::getIsReference).reversed().thenComparing((Function<MetadataElementConfigVO, Integer>) MetadataElementConfigVO::getElementOrder)).collect(Collectors.toList());
        }
        return ResultEntity.successMessage(metadataElementConfigVOS);
    }

    private void addQueryModelValue(QueryModelDTO queryModelDTO) {
        List<FilterGroupModelDTO> filterGroupModel = queryModelDTO.getFilterModel().getFilterGroupModel();
        // The filter model must hold at least one group; the filter goes into the first group
        // only, and an empty group list throws.
        FilterGroupModelDTO filterGroupModelDTO = filterGroupModel.get(0);
        List<FilterFieldDTO> filterFields = filterGroupModelDTO.getFilterFields();
        //追加is_show过滤条件
        FilterFieldDTO filterFieldDTO = new FilterFieldDTO();
        filterFieldDTO.setOperationType(30);
        filterFieldDTO.setFieldType(10);
        filterFieldDTO.setFieldName("is_show");
        filterFieldDTO.setFieldValue(3);
        filterFields.add(filterFieldDTO);
    }

    @Override
    public ResultEntity addMetadataItems(List<SaveMetadataPropertyDTO> saveMetadataPropertyList, String platCode, String tokenId) {
        ResultEntity<List<MetadataPropertyVO>> listResultEntity = dataStandardClient.saveDataFieldMetadataProperty(saveMetadataPropertyList, platCode, tokenId);
        // Any code other than DCConst.FALSE becomes a save error; the saved property list is not
        // returned.
        if (!DCConst.FALSE.equals(listResultEntity.getCode())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SAVE_DATA_FIELD_METADATA.getCode(), StatusCodeEnum.DATA_RESOURCE_SAVE_DATA_FIELD_METADATA.getMessage());
        }
        return ResultEntity.successMessage(true);
    }

    private EntityItemInfoSearchDTO getEntityItemInfoSearchDTOByEntityId(Long entityId) {
        EntityItemInfoSearchDTO entityItemInfoSearchDTO = new EntityItemInfoSearchDTO();
        entityItemInfoSearchDTO.setEntityId(entityId);
        QueryModelDTO queryModelDTO = new QueryModelDTO();
        entityItemInfoSearchDTO.setQuery(queryModelDTO);
        return entityItemInfoSearchDTO;
    }

    /**
     * Keeps the standard data item instance counts in step when an item's reference state or data
     * item changes. Null reference flags count as not referenced. Only the passed item object is
     * changed here; the counts are changed remotely.
     */
    @Override
    public void metadataEntityDataItemCount(Integer nowIsReference, MetadataEntityInfoItemPO metadataEntityInfoItem, String tokenId, Long dataItemId, Integer isRes) {
        metadataEntityInfoItem.setIsReference(metadataEntityInfoItem.getIsReference() == null ? DCConst.FALSE : metadataEntityInfoItem.getIsReference());
        nowIsReference = nowIsReference == null ? DCConst.FALSE : nowIsReference;
        // A null data item id detaches the item and leaves every count untouched.
        if (dataItemId == null) {
            metadataEntityInfoItem.setDataItemId(null);
        } else if (metadataEntityInfoItem.getIsReference().equals(DCConst.FALSE) && DCConst.TRUE.equals(nowIsReference)) {
            //未引用改为引用
            if (metadataEntityInfoItem.getDataItemId() == null) {
                // An item with no data item yet only takes the new id; no count changes in this
                // case.
                metadataEntityInfoItem.setDataItemId(dataItemId);
            } else if (dataItemId.equals(metadataEntityInfoItem.getDataItemId())) {
                metadataEntityInfoItem.setDataItemId(metadataEntityInfoItem.getDataItemId());
                dataStandardClient.updateInstanceCount(metadataEntityInfoItem.getDataItemId(), true, getDefaultCode(), tokenId);
                if (thisInfoItemHasCreateTable(metadataEntityInfoItem.getInfoItemId(), tokenId, true, isRes)) {
                    dataStandardClient.updateSyncInstanceCount(dataItemId, true, getDefaultCode(), tokenId);
                }
            } else {
                // The item's own unreferenced data item is deleted before the new one's instance
                // count is raised and the item points to it.
                List<Long> dataItemIds = new ArrayList<>();
                dataItemIds.add(metadataEntityInfoItem.getDataItemId());
                dataStandardClient.deleteMetadataEntityDataItemByIds(dataItemIds, getDefaultCode(), tokenId);
                dataStandardClient.updateInstanceCount(dataItemId, true, getDefaultCode(), tokenId);
                metadataEntityInfoItem.setDataItemId(dataItemId);
            }
        } else if (metadataEntityInfoItem.getIsReference().equals(DCConst.TRUE) && nowIsReference.equals(DCConst.TRUE)) {
            //引用改为引用其他数据项
            dataStandardClient.updateInstanceCount(dataItemId, true, getDefaultCode(), tokenId);
            dataStandardClient.updateInstanceCount(metadataEntityInfoItem.getDataItemId(), false, getDefaultCode(), tokenId);
            if (thisInfoItemHasCreateTable(metadataEntityInfoItem.getInfoItemId(), tokenId, true, isRes)) {
                dataStandardClient.updateSyncInstanceCount(dataItemId, true, getDefaultCode(), tokenId);
                dataStandardClient.updateSyncInstanceCount(metadataEntityInfoItem.getDataItemId(), false, getDefaultCode(), tokenId);
            }
            // Set last, because the decrements above read the old id from this same item.
            metadataEntityInfoItem.setDataItemId(dataItemId);
        } else if (metadataEntityInfoItem.getIsReference().equals(DCConst.TRUE) && nowIsReference.equals(DCConst.FALSE)) {
            //引用改为未引用
            dataStandardClient.updateInstanceCount(metadataEntityInfoItem.getDataItemId(), false, getDefaultCode(), tokenId);
            metadataEntityInfoItem.setDataItemId(null);
        }
    }

}
