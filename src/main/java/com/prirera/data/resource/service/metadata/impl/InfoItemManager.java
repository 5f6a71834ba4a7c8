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
import com.alibaba.fastjson.JSON;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleInstanceVO;
import com.prirera.data.resource.entity.dto.metadata.BindTheDataItemInfoItemDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import java.util.HashMap;
import java.util.Map;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckDataItemNameDTO;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.DBKeywordUtil;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.AddItemInfoParamDTO;
import com.prirera.data.resource.entity.dto.metadata.RecordLogOfAddOrUpdateInfoItemDTO;
import com.prirera.dcbase.util.SendMqMsgUtil;
import com.prirera.dcbase.util.metadata.TypeConversionUtil;
import com.prirera.framework.utils.WorkerId;
import java.util.Date;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.vo.resource.metadata.InfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.resource.metadata.ViewFieldVO;
import com.prirera.data.resource.entity.dto.metadata.CheckInfoItemCodeIsExistsDTO;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.resource.entity.dto.metadata.HandleInfoItemStatusDTO;
import com.prirera.dcbase.log.CommonLogHelper;
import java.util.Collections;
import java.util.Optional;
import org.springframework.util.ObjectUtils;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskTablesPO;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO;
import com.prirera.data.resource.entity.dto.metadata.SyncItemInfosToDbDTO;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.resources.IResFileInfoTable;
import com.prirera.data.resource.entity.dto.metadata.FromDbSychDTO;
import com.prirera.data.resource.entity.po.datasync.DataSyncTaskPO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskVO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataTypeParamDTO;
import com.prirera.data.resource.entity.dto.metadata.SuitUsePrimaryKeyDTO;
import com.alibaba.csp.sentinel.util.StringUtil;
import com.prirera.data.resource.entity.dto.metadata.UpdateInfoItemDTO;
import com.prirera.dcbase.util.DataCategoryUtil;
import com.prirera.data.center.entity.dto.databasestruct.ColumnParamDTO;
import com.prirera.data.center.entity.dto.databasestruct.TableParamDTO;
import com.google.common.base.Joiner;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteInfoItemDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetInfoItemsUsageDTO;
import com.prirera.data.center.entity.vo.resource.lzdp.DashBoardUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.ApplyPlatformUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.CommonUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryUsedInterfaceVO;
import com.prirera.data.center.entity.vo.resource.metadata.InfoItemUsageVO;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.entity.po.collectiontool.FormTemplatePO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelTemplateVO;
import com.prirera.data.resource.service.collectiontool.IExcelCollection;
import com.prirera.dcbase.util.LzdpUtil;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.RabbitMQUtil;
import java.util.LinkedHashSet;
import java.util.Set;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirera.data.center.entity.dto.standard.metadata.BatchSaveMetadataValueFieldDTO;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.entity.dto.metadata.DragSortMetaDataInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataEntityInfoItemDTO;
import com.prirera.data.resource.entity.vo.metadata.InfoItemDataRangeVO;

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

    /**
     * Returns true only when the field now references a data item and the remote check reports the
     * name as existing. A new field is checked only when it is a reference. An existing field is
     * checked only when it switches from not referenced to referenced, and its id is sent along
     * with the name. The cast unboxes the remote result, so a null result throws.
     */
    public boolean checkDataItemNameIsRepeat(Integer nowIsReference, MetadataEntityInfoItemPO metadataEntityInfoItem,
        String tokenId, Long dataItemId, String dataItemName, String dataItemType) {
        //非数据标准字段的数据元与之前重复名
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        metadataEntityDataItemDTO.setDataItemName(dataItemName);
        metadataEntityDataItemDTO.setDataItemType(dataItemType);
        if (dataItemId == null) {//新建数据元
            if (nowIsReference.equals(DCConst.TRUE)) {
                boolean result =
                    (boolean)dataStandardClient
                        .checkDataItemNameIsExist(metadataEntityDataItemDTO, getDefaultCode(), tokenId)
                        .getObj();
                if (result) {
                    return true;
                }
            }
        } else {
            if (metadataEntityInfoItem.getIsReference().equals(DCConst.FALSE)
                && nowIsReference.equals(DCConst.TRUE)) {//关联数据元
                metadataEntityDataItemDTO.setDataItemId(dataItemId);
                boolean result =
                    (boolean)dataStandardClient
                        .checkDataItemNameIsExist(metadataEntityDataItemDTO, getDefaultCode(), tokenId)
                        .getObj();
                if (result) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * 绑定数据元信息项
     * @param bindTheDataItemInfoItemDTO
     * @param platCode
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Boolean> bindTheDataItemInfoItem(BindTheDataItemInfoItemDTO
        bindTheDataItemInfoItemDTO, String platCode, String tokenId) {
        //数据元信息
        MetadataEntityDataItemVO
            metadataEntityDataItemVO =
            (MetadataEntityDataItemVO)dataStandardClient
                .getMetadataEntityDataItemById(bindTheDataItemInfoItemDTO.getDataItemId(), getDefaultCode(), tokenId)
                .getObj();
        //信息项
        List<Long>
            itemIds = new ArrayList<>();
        itemIds.add(bindTheDataItemInfoItemDTO.getInfoItemId());
        List<MetadataFieldWithElementVO>
            metadataFieldWithElementVOS =
            (List<MetadataFieldWithElementVO>)dataStandardClient.getFieldWithElementByIds(itemIds, bindTheDataItemInfoItemDTO.getIsResources(), platCode, tokenId)
                .getObj();
        // Only one id was requested, and the first element is assumed to be present. An empty
        // result throws.
        MetadataFieldWithElementVO metadataFieldWithElementVO = metadataFieldWithElementVOS.get(0);
        Long entityId = metadataFieldWithElementVO.getEntityId();
        MetadataEntityInfoItemPO
            metadataEntityInfoItem =
            (MetadataEntityInfoItemPO)metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS).get(0);
        // Read before any of the updates below, so it still holds the stored name that the rename
        // check compares against.
        MetadataEntityInfoItemPO
            oldMetadataEntityInfoItem =
            getItemInfoById(bindTheDataItemInfoItemDTO.getInfoItemId(), tokenId,
                bindTheDataItemInfoItemDTO.getIsResources());
        // Must be fetched while the info item still carries its current data item id, because both
        // bind paths overwrite that id before the instance counts are adjusted.
        MetadataEntityDataItemVO oldMetadataEntityDataItem = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItem.getDataItemId(),getDefaultCode(),tokenId).getObj();
        //判断配置的数据，在数据表中是否是唯一的(只针对未同步过来的字段)
        ResultEntity checkIsCanBindDataItemInfoItem =
            checkIsCanBindDataItemInfoItem(metadataEntityDataItemVO, metadataEntityInfoItem,
                oldMetadataEntityDataItem, tokenId,
                bindTheDataItemInfoItemDTO.getIsResources());
        // A non-zero code means the bind is refused. It is returned before anything is changed or
        // saved.
        if (checkIsCanBindDataItemInfoItem.getCode() != 0) {
            return checkIsCanBindDataItemInfoItem;
        }
        //判断是否为同步过来的数据
        if (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus())) {
            //穿透过来,只修改关联数据元id，和未配置时标准为空的数据库硬盘上字段
            bindSynchroInfoItemHandle(metadataEntityInfoItem, metadataEntityDataItemVO);
        } else {
            // Unsynchronized fields take the new data item id and then have their properties
            // overwritten unconditionally.
            metadataEntityInfoItem.setDataItemId(bindTheDataItemInfoItemDTO.getDataItemId());
            //选择的数据元，是未同步过来的
            //属性：数据库数据元中的属性信息，覆盖修改当前信息项的部分属性信息，数据库表修改相应的部分属性信息
            publicPropertyUpdateInfoItem(metadataEntityDataItemVO, metadataEntityInfoItem,
                bindTheDataItemInfoItemDTO.getIsResources(), platCode, tokenId);
            // Set after the property copy, so the field is marked as referencing the data item.
            metadataEntityInfoItem.setIsReference(DCConst.TRUE);
            //规则：数据库数据元中的规则信息，数据库表实例对应相应的部分规则信息
            copyDataItemDataRuleInstance(metadataEntityInfoItem, metadataEntityDataItemVO, tokenId);

        }

        // Supplies the entity name for the log and the directory id for the final save.
        ResAndDataEntityDTO metadataEntity =
            MetadataManager.selectEntityByEntityId(metadataEntityInfoItem.getEntityId(),
                bindTheDataItemInfoItemDTO.getIsResources(), getDefaultCode(),
                tokenId);
        if (metadataEntityDataItemVO != null && metadataEntityInfoItem != null) {
            // The log names the data item by its Chinese name, falling back to the physical name
            // when the Chinese name is null.
            String dataItemName ="";
            //数据项名称
            if (metadataEntityDataItemVO.getDataItemCnName()==null){
                dataItemName=metadataEntityDataItemVO.getDataItemName();
            }else {
                dataItemName=metadataEntityDataItemVO.getDataItemCnName();
            }
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("修改字段 修改数据表【");
            logMsg.append(metadataEntity.getEntityName()).append("】中字段【").append(metadataEntityInfoItem.getInfoItemName());
            logMsg.append("】选择数据元【").append(dataItemName).append("】");
            logSystemInfo(logMsg.toString(), getDefaultCode(), tokenId);
        }
        // 删除原数据元
        if ("0".equals(oldMetadataEntityDataItem.getDataItemType()) && "0".equals(metadataEntityDataItemVO.getDataItemType())) {
            // The four branches cover every combination of the old and the new data item's type
            // being "0" or not. An old item of type "0" is deleted, and only a new item whose type
            // is not "0" gains an instance. An old item of any other type loses an instance
            // instead of being deleted.
            List<Long> ids = new ArrayList<>();
            ids.add(oldMetadataEntityDataItem.getDataItemId());
            dataStandardClient.deleteMetadataEntityDataItemByIds(ids,getDefaultCode(),tokenId);
        }
        // 非local 变 local
        else if ("0".equals(oldMetadataEntityDataItem.getDataItemType()) && !"0".equals(metadataEntityDataItemVO.getDataItemType())) {
            // The old item is deleted as in the branch above, and the new item's instance count is
            // raised. The sync count is raised only for synchronized fields.
            List<Long> delIds = new ArrayList<>();
            delIds.add(oldMetadataEntityDataItem.getDataItemId());
            // 删除oldMetadataEntityDataItem
            dataStandardClient.deleteMetadataEntityDataItemByIds(delIds,getDefaultCode(),tokenId);
            // 关联实例数 +1
            dataStandardClient.updateInstanceCount(metadataEntityDataItemVO.getDataItemId(),true,getDefaultCode(),tokenId);
            // 如果信息项状态为同步过来，增加 + 1
            if (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus())) {
                dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(),true,getDefaultCode(),tokenId);
            }
        }
        // local 变 非local
        else if (!"0".equals(oldMetadataEntityDataItem.getDataItemType()) && "0".equals(metadataEntityDataItemVO.getDataItemType())) {
            // 关联实例数 -1
            dataStandardClient.updateInstanceCount(oldMetadataEntityDataItem.getDataItemId(),false,getDefaultCode(),tokenId);
            // 如果信息项状态为同步过来，增加 -1
            if (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus())) {
                // Only the old item is decremented here, and nothing is deleted.
                dataStandardClient.updateSyncInstanceCount(oldMetadataEntityDataItem.getDataItemId(),false,getDefaultCode(),tokenId);
            }
        }
        // local 变 local
        else if (!"0".equals(oldMetadataEntityDataItem.getDataItemType()) && !"0".equals(metadataEntityDataItemVO.getDataItemType())) {
            // 关联实例数先 -1
            dataStandardClient.updateInstanceCount(oldMetadataEntityDataItem.getDataItemId(),false,getDefaultCode(),tokenId);
            // 再 +1
            dataStandardClient.updateInstanceCount(metadataEntityDataItemVO.getDataItemId(),true,getDefaultCode(),tokenId);
            // 如果信息项状态为同步过来，同步实例数也 -1 +1
            if (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus())) {
                // -1 +1
                dataStandardClient.updateSyncInstanceCount(oldMetadataEntityDataItem.getDataItemId(),false,getDefaultCode(),tokenId);
                // The old and new items are decremented and then incremented separately, even when
                // both ids are the same.
                dataStandardClient.updateSyncInstanceCount(metadataEntityDataItemVO.getDataItemId(),true,getDefaultCode(),tokenId);
            }
        }
        // The name may have changed in publicPropertyUpdateInfoItem. Only a change beyond letter
        // case triggers the uniqueness lookup among the entity's fields, which may return a
        // renamed value.
        if (!oldMetadataEntityInfoItem.getInfoItemName()
            .equalsIgnoreCase(metadataEntityInfoItem.getInfoItemName())) {
            //修改的时候，如果之前命名的信息项名称改变：判断是否存在，存在的时候自动重命名信息项名称
            //判断信息项名称是否重复
            List<MetadataEntityInfoItemPO>
                metadataEntityInfoItemPOList =
                getMetadataFieldsByEntityId(entityId, platCode, bindTheDataItemInfoItemDTO.getIsResources(), tokenId);
            String
                infoItemName =
                ((IInfoItemSync)ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class))
                    .getInfoItemNameForImportDataItem(metadataEntityInfoItemPOList,
                        metadataEntityInfoItem.getInfoItemName(), 0);
            metadataEntityInfoItem.setInfoItemName(infoItemName);

        }
        //保存属性
        MetadataManager.saveCommonField(metadataEntityInfoItem, metadataEntity.getDirectoryId(),
            metadataEntity.getEntityId(), platCode, bindTheDataItemInfoItemDTO.getIsResources(),
            tokenId, bindTheDataItemInfoItemDTO.getBusinessId());

        // Reached only after the save, so the result is always true here.
        return ResultEntity.successMessage(true);
    }

    private void saveFieldDataItem(BindTheDataItemInfoItemDTO bindTheDataItemInfoItemDTO, String platCode,
        String tokenId, ResAndDataEntityDTO metadataEntity,MetadataEntityDataItemVO metadataEntityDataItemVO,
        MetadataEntityInfoItemPO metadataEntityInfoItem) {
        //绑定字段将字段和数据元同步过去
        //获取字段
        List<Long>
            itemIds = new ArrayList<>();
        itemIds.add(metadataEntityInfoItem.getInfoItemId());
        Map<String, String> value = new HashMap<>();
        // The data item id must be non-null here. Length and scale are added only when present, so
        // absent values produce no key.
        value.put("lzdc_sys_data_item_id",
            metadataEntityDataItemVO.getDataItemId().toString() );
        value.put("lzdc_sys_data_item_code", metadataEntityDataItemVO.getDataItemCode());
        value.put("lzdc_sys_physical_field_name", metadataEntityDataItemVO.getDataItemName());
        value.put("lzdc_sys_data_type", metadataEntityDataItemVO.getDataType());
        if (metadataEntityDataItemVO.getDataLength() != null) {
        value.put("lzdc_sys_data_length", metadataEntityDataItemVO.getDataLength().toString());
        }
        if (metadataEntityDataItemVO.getDataScale() != null) {
            value.put("lzdc_sys_data_scale", metadataEntityDataItemVO.getDataScale().toString());
        }
        MetadataManager
            .saveCommonField(metadataEntityInfoItem, metadataEntity.getDirectoryId(),
                metadataEntity.getEntityId(),
                platCode, bindTheDataItemInfoItemDTO.getIsResources(),
                tokenId, null);
    }

    /**
     * 复制数据元中的规则实例到字段下，加上类型一块复制
     * @param metadataEntityInfoItem: 字段
     * @param dataItem: 数据元
     * @param tokenId
     */

    private void copyDataItemDataRuleInstance(MetadataEntityInfoItemPO metadataEntityInfoItem,
        MetadataEntityDataItemVO dataItem, String tokenId) {
        // A data item without rules leaves the field's rule instances untouched.
        if (org.springframework.util.StringUtils.isEmpty(dataItem.getDataRule())) {
            return;
        }
        ResultEntity<List<RuleInstanceVO>>
            ruleInstancesResult =
            dataStandardClient.getRuleInstanceByFieldId(dataItem.getDataItemId(), "Standard", tokenId);
        List<RuleInstanceVO> instances = ruleInstancesResult.getObj();
        ChooseRuleConfigDTO saveInstance = new ChooseRuleConfigDTO();
        saveInstance.setFieldId(metadataEntityInfoItem.getInfoItemId());
        // The rule is a comma separated list of ids. Entries that are not plain numbers are
        // dropped without error, so "12,abc, 7" yields [12] because " 7" keeps its space.
        String[] split = dataItem.getDataRule().split(",");
        List<Long> ids = new ArrayList<>(split.length);
        for (String s : split) {
            try {
                long l = Long.parseLong(s);
                ids.add(l);
            } catch (Exception e) {
            }
        }
        // The plat code comes from the map entry for the default code.
        saveInstance.setPlatCode(DCConst.PLAT_CODE_MAP.get(getDefaultCode()));
        saveInstance.setRuleIds(ids);
        saveInstance.setRuleConfigs(new HashMap<>());
        for (RuleInstanceVO instance : instances) {
            // Configs are keyed by rule id, so if two instances share a rule id, the later one
            // wins.
            saveInstance.getRuleConfigs().put(instance.getRuleId(),
                JSON.toJSONString(instance.getRuleConfig()));
        }
        //保存字段的规则实例
        dataStandardClient.saveRuleInstance(saveInstance, getDefaultCode(), tokenId);

    }

    /**
     * 系统属性，字段名称、字段描述、字段类型、字段长度、字段精度的修改(当选择的数据元信息改变的时候)
     * @param metadataEntityDataItemVO ： 数据元
     * @param metadataEntityInfoItem ： 字段
     * @param isResources
     * @param platCode
     * @param tokenId
     */
    private void publicPropertyUpdateInfoItem(MetadataEntityDataItemVO metadataEntityDataItemVO,
        MetadataEntityInfoItemPO metadataEntityInfoItem, Integer isResources, String platCode,
        String tokenId) {
        //字段规则
        metadataEntityInfoItem.setDataRule(metadataEntityDataItemVO.getDataRule());
        //字段数据范围
        if(metadataEntityDataItemVO.getDataRange() == null) {
            // Clearing the range is also written straight to the field data with null values, in
            // addition to the info item save done later by the caller.
            metadataEntityInfoItem.setDataRange(null);
            metadataEntityInfoItem.setData_range_config(null);
            ResAndDataEntityDTO metadataEntity =
                    MetadataManager.selectEntityByEntityId(metadataEntityInfoItem.getEntityId(),
                            isResources, platCode, tokenId);
            //获取字段
            List<Long>
                    itemIds = new ArrayList<>();
            itemIds.add(metadataEntityInfoItem.getInfoItemId());
            Map<String, String> value = new HashMap<>();
            value.put("lzdc_sys_data_range", null);
            // Both range keys are cleared together, so a config never survives without its range.
            value.put("lzdc_sys_data_range_config", null);

            MetadataManager
                    .saveFieldData(metadataEntity, tokenId, platCode, value, "lzdc_sys_data_range",
                            itemIds, isResources);
        }else {
            metadataEntityInfoItem.setDataRange(metadataEntityDataItemVO.getDataRange());
            metadataEntityInfoItem.setData_range_config(metadataEntityDataItemVO.getData_range_config());
        }
        //物理字段名称
        metadataEntityInfoItem.setDataItemName(metadataEntityDataItemVO.getDataItemName());
        //规则描述
        metadataEntityInfoItem.setDataRuleDescription(metadataEntityDataItemVO.getDataRuleDescription());
        //字段名称
        metadataEntityInfoItem.setInfoItemName(metadataEntityDataItemVO.getDataItemCnName());
        //描述、注释、备注
        metadataEntityInfoItem.setDescription(metadataEntityDataItemVO.getDescription());
        //字段类型
        metadataEntityInfoItem.setDataType(metadataEntityDataItemVO.getDataType());
        //字段code
        metadataEntityInfoItem.setDataItemCode((metadataEntityDataItemVO.getDataItemCode()));
        //字段长度
        metadataEntityInfoItem.setDataLength(metadataEntityDataItemVO.getDataLength());
        //字段精度
        metadataEntityInfoItem.setDataScale(metadataEntityDataItemVO.getDataScale());
    }
    /**
     * 穿透同步冗余字段，需要修改的属性
     * @param metadataEntityInfoItem : 字段
     * @param newMetadataEntityDataItem ： 新数据元
     */
    private void bindSynchroInfoItemHandle(MetadataEntityInfoItemPO metadataEntityInfoItem,
        MetadataEntityDataItemVO newMetadataEntityDataItem) {
        //规则为空的时候修改信息项属性
        if (org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataRule())) {
            // For synchronized fields, only empty properties are filled from the data item, and
            // values already present are kept. The code, reference flag and data item id below are
            // always overwritten.
            metadataEntityInfoItem.setDataRule(newMetadataEntityDataItem.getDataRule());
        }

        // The range is tested for null only, while the text fields are tested with isEmpty, so an
        // empty range string is kept.
        if (metadataEntityInfoItem.getDataRange() == null) {
            metadataEntityInfoItem.setDataRange(newMetadataEntityDataItem.getDataRange());
            metadataEntityInfoItem.setData_range_config(newMetadataEntityDataItem.getData_range_config());
        }
        //规则描述为空的时候修改信息项属性
        if (org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataRuleDescription())) {
            metadataEntityInfoItem.setDataRuleDescription(newMetadataEntityDataItem.getDataRuleDescription());
        }
        //名称为空的时候修改信息项属性
        if (org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getInfoItemName())) {
            metadataEntityInfoItem.setInfoItemName(newMetadataEntityDataItem.getDataItemCnName());
        }
        //描述，注释，备注为空的时候修改信息项属性
        if (org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDescription())) {
            metadataEntityInfoItem.setDescription(newMetadataEntityDataItem.getDescription());
        }
        //额外字段（以下）也比较重要
        //字段code
        metadataEntityInfoItem.setDataItemCode(newMetadataEntityDataItem.getDataItemCode());
        metadataEntityInfoItem.setIsReference(DCConst.TRUE);

        metadataEntityInfoItem.setDataItemId(newMetadataEntityDataItem.getDataItemId());
    }

    /**
     * 关联数据元信息项时:判断该选择数据项是否已经存在过该数据库表下(只针对未同步过来的字段)
     * @param newMetadataEntityDataItemVO: 原始数据项
     * @param metadataEntityInfoItem : 认为是新的信息项(信息项是关联过数据元的完整数据，但是修改数据项后，还未提交修改的信息项)
     * @param oldMetadataEntityDataItem: 已绑定数据项
     * @param tokenId
     * @return
     */
    private ResultEntity checkIsCanBindDataItemInfoItem(MetadataEntityDataItemVO newMetadataEntityDataItemVO,
        MetadataEntityInfoItemPO metadataEntityInfoItem,
        MetadataEntityDataItemVO oldMetadataEntityDataItem,
        String tokenId, Integer isRes) {

        // Only fields not synchronized (status FALSE) are checked against the physical table, and
        // synchronized fields always pass.
        if (DCConst.FALSE.equals(metadataEntityInfoItem.getInfoItemStatus())) {

            ResultEntity checkExistMySql =
                    checkExistMySql(newMetadataEntityDataItemVO.getDataItemName(),
                            metadataEntityInfoItem.getEntityId(),
                            tokenId, isRes);
            if(checkExistMySql.getCode() != 0){
                return checkExistMySql;
            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * Fails only when the entity has a data source, a provider can be built for it, the table
     * exists, and one of its columns equals dataItemName ignoring case. Every other case succeeds.
     */
    public ResultEntity checkExistMySql(String dataItemName, Long entityId, String tokenId, Integer isRes) {
        boolean isExist = false;
        ResAndDataEntityDTO
                metadataEntityPO =
                MetadataManager.selectEntityByEntityId(entityId, isRes, getDefaultCode(), tokenId);
        if (metadataEntityPO.getDataSourceId() != null) {

            DataSourceVO
                    dataSourceVO =
                    (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(metadataEntityPO.getDataSourceId(), getDefaultCode(), tokenId).getObj();

            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
            //根据数据源生成数据库访问操作对象
            DataStructProvider
                    dataBaseProvider =
                    (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
            if (dataBaseProvider != null) {
                isExist = dataBaseProvider.isExistsTable(metadataEntityPO.getEntityTableName());
                if (isExist) {
                    List<DBColumnDTO>
                            dbColumns =
                            dataBaseProvider.getEntityDbTableStruct(metadataEntityPO.getEntityTableName(), null);
                    for (DBColumnDTO dbColumnDTO : dbColumns) {
                        if (dataItemName.equalsIgnoreCase(dbColumnDTO.getColumnName())) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST_MY_SQL.getCode(),StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST_MY_SQL.getMessage());
                        }
                    }

                }

            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * Fetches one field by id through the default code and converts it. The first element of the
     * result is assumed to exist.
     */
    private MetadataEntityInfoItemPO getItemInfoById(Long infoItemId, String tokenId, Integer isRes) {
        List<Long> ids = new ArrayList<>();
        ids.add(infoItemId);
        List<MetadataFieldWithElementVO>
            metadataFieldWithElementVOS =
            (List<MetadataFieldWithElementVO>)dataStandardClient.getFieldWithElementByIds(ids, isRes, getDefaultCode(), tokenId).getObj();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItems = metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS);
        return metadataEntityInfoItems.isEmpty() ? null : metadataEntityInfoItems.get(0);
    }

    /**
     * 检查信息项的类型是否和当前对应的表字段的类型一致。
     */
    public boolean thisInfoItemHasCreateTable(Long infoItemId, String tokenId, boolean checkDataScale, Integer isRes) {
        // This returns true only when the entity's table has a column with the item's name,
        // compared ignoring case, whose native type maps to the item's data type. Every missing
        // lookup result gives false rather than an error.
        MetadataEntityInfoItemPO metadataEntityInfoItem = getItemInfoById(infoItemId, tokenId, isRes);
        if (metadataEntityInfoItem == null || metadataEntityInfoItem.getDataItemId() == null) {
            return false;
        }
        MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItem.getDataItemId(), getDefaultCode(), tokenId).getObj();
        if (null == metadataEntityDataItemVO) {
            return false;
        } else {
            if (metadataEntityInfoItem.getDataItemName() == null || metadataEntityDataItemVO.getDataType() == null) {
                return false;
            } else {
                if (metadataEntityInfoItem.getEntityId() == null) {
                    return false;
                }
                // The entity lookup result is used without a null check, so the entity must exist
                // for this id.
                MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(metadataEntityInfoItem.getEntityId(), isRes, getDefaultCode(), tokenId);
                if (metadataEntity.getDataSourceId() == null) {
                    return false;
                }
                DataSourceVO dataSource = null;
                if (metadataEntity.getDataSourceId() != null) {
                    dataSource = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(metadataEntity.getDataSourceId(), getDefaultCode(), tokenId).getObj();
                }
                if (dataSource == null) {
                    return false;
                }
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSource, dataSourceDTO);
                // The provider is chosen from the copied data source settings. A null provider
                // means the type cannot be inspected, and the check gives false.
                DataStructProvider dataBaseProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
                if (dataBaseProvider == null) {
                    return false;
                }
                List<DBColumnDTO> dbColumns = new ArrayList<>();
                String dbName = dataSource.getType().equalsIgnoreCase("dm") ? dataSource.getDbSchema() : dataSource.getDbName();
                // Child info items are not checked against the table
                if (metadataEntityInfoItem.getInfoItemParentId() != null) {
                    return false;
                }
                if (metadataEntityInfoItem.getInfoItemParentId() != null) {
                    return false;
                }
                dbColumns = dataBaseProvider.getEntityDbTableStruct(metadataEntity.getEntityTableName(), null);

                if (dbColumns != null && dbColumns.size() != 0) {
                    // The type list is fetched once and reused for every column.
                    List<MetadataTypeVO> metadataTypeVOList = (List) dataStandardClient.getMetadataTypeList(getDefaultCode(), tokenId).getObj();
                    for (DBColumnDTO dbColumn : dbColumns) {
                        // The first column that matches both name and type ends the search with
                        // true.
                        if (dbColumn.getColumnName().equalsIgnoreCase(metadataEntityInfoItem.getDataItemName()) && checkDataType(metadataEntityDataItemVO, dbColumn, tokenId, metadataTypeVOList, dataSourceDTO.getType(), checkDataScale)) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * 验证数据类型
     */
    private static boolean checkDataType(MetadataEntityDataItemVO metadataEntityDataItemVO, DBColumnDTO dbColumn, String tokenId, List<MetadataTypeVO> metadataTypeVOList, String dbType, boolean checkDataScale) {
        String dataTypeName = metadataEntityDataItemVO.getDataType();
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
                } else if ("dm".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getDm8DbMapping();
                } else if ("kingbase".equalsIgnoreCase(dbType)) {
                    dbMapping = metadataTypeVO.getKingBaseDbMapping();
                } else {
                    // An unknown database type gets an empty mapping, which splits into one empty
                    // entry and matches no non-empty column type.
                    dbMapping = "";
                }

                // A mapping is a comma-separated list of native type names. Each entry is trimmed
                // and compared ignoring case, so "varchar, char" matches a column type "CHAR".
                dataMappingArr = dbMapping.split(",");

                for (String dataMapping : dataMappingArr) {
                    if (dataMapping.trim().equalsIgnoreCase(dbColumn.getDataType())) {
                        // The first mapping entry that matches decides the result. When the scale
                        // check is on, its outcome is returned at once, and no other metadata type
                        // is tried.
                        if (checkDataScale) {
                            return checkDataItemFullColumnType(dbType, dbColumn.getDataType(), dbColumn.getFullColumnType(), metadataTypeVO.getDataTypeName(), metadataEntityDataItemVO.getDataScale(), metadataEntityDataItemVO.getDataLength(), dbColumn.getScale(), dbColumn.getDataLength());
                        }

                        return true;
                    }
                }
            }
        }

        // This is reached when no metadata type with this name has a mapping entry for the column
        // type.
        LogHelper.error(dbColumn.getDataType() + "没有找到[" + dbType + "]对应的类型： " + JSON.toJSONString(metadataTypeVOList));
        return false;
    }

    public static boolean checkDataItemFullColumnType(String dbType, String dataType, String fullColumnType, String dataTypeName, Integer dataScale, Integer dataLength, Integer columnDataScale, Integer columnDataLength) {
        // DateTime, Long and Int items skip the length and scale check and always pass. The switch
        // is case-sensitive and only covers these lower-case names, so any other spelling, and
        // oracle, gives false. A null dbType throws NullPointerException here.
        if (!"DateTime".equals(dataTypeName) && !"Long".equals(dataTypeName) && !"Int".equals(dataTypeName)) {
            switch (dbType) {
                case "mysql":
                    return checkDataItemFullColumnTypeCommon(dataType, fullColumnType, dataScale, dataLength, columnDataScale, dataTypeName, columnDataLength);
                case "kingbase":
                    return checkDataLengthAndDataScaleForKingBase(dataType, fullColumnType, dataScale, dataLength, columnDataScale, dataTypeName, columnDataLength);
                case "dm":
                    return checkDataLengthAndDataScaleForDM(dataType, fullColumnType, dataScale, dataLength, columnDataScale, dataTypeName, columnDataLength);
                case "postgresql":
                    return checkDataLengthAndDataScaleForPgSql(dataType, fullColumnType, dataScale, dataLength, columnDataScale, dataTypeName, columnDataLength);
                case "sqlserver":
                    return checkDataLengthAndDataScaleForSqlServer(dataType, fullColumnType, dataScale, dataLength, columnDataScale, dataTypeName, columnDataLength);
                default:
                    return false;
            }
        } else {
            return true;
        }
    }

    private static boolean checkDataLengthAndDataScaleForKingBase(String dataType, String fullColumnType, Integer dataScale, Integer dataLength, Integer columnDataScale, String dataTypeName, Integer columnDataLength) {
        // Length and scale are compared only when the column reports a positive length; a null,
        // zero or negative length accepts the column as it is. With a positive length, only
        // Numeric and String items can pass, so any other item type gives false.
        if (null != columnDataLength && (columnDataLength == null || columnDataLength > 0)) {
            // Numeric passes when the lengths are equal and the column scale is null or equals the
            // item scale. For example, item 10/2 against column 10/2 passes, but against column
            // 10/0 it fails. A null item length never equals a column length.
            if ("Numeric".equals(dataTypeName) && columnDataLength.equals(dataLength)) {
                if (columnDataScale == null) {
                    return true;
                }

                if (columnDataScale.equals(dataScale)) {
                    return true;
                }
            }

            // String passes on equal length, or when the column is text whatever its length. For
            // example, item length 50 against varchar(100) fails.
            if ("String".equals(dataTypeName)) {
                if (columnDataLength.equals(dataLength)) {
                    return true;
                }

                if ("text".equals(dataType)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    private static boolean checkDataLengthAndDataScaleForSqlServer(String dataType, String fullColumnType, Integer dataScale, Integer dataLength, Integer columnDataScale, String dataTypeName, Integer columnDataLength) {
        if (null != columnDataLength && (columnDataLength == null || columnDataLength > 0)) {
            if ("Numeric".equals(dataTypeName) && columnDataLength.equals(dataLength)) {
                if (columnDataScale == null) {
                    return true;
                }

                if (columnDataScale.equals(dataScale)) {
                    return true;
                }
            }

            if ("String".equals(dataTypeName)) {
                if (columnDataLength.equals(dataLength)) {
                    return true;
                }

                // SQL Server accepts ntext for a String item regardless of length, where the other
                // databases accept text.
                if ("ntext".equals(dataType)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * PostgreSQL uses exactly the same length and scale rules as dm.
     */
    private static boolean checkDataLengthAndDataScaleForPgSql(String dataType, String fullColumnType, Integer dataScale, Integer dataLength, Integer columnDataScale, String dataTypeName, Integer columnDataLength) {
        return checkDataLengthAndDataScaleForDM(dataType, fullColumnType, dataScale, dataLength, columnDataScale, dataTypeName, columnDataLength);
    }

    private static boolean checkDataLengthAndDataScaleForDM(String dataType, String fullColumnType, Integer dataScale, Integer dataLength, Integer columnDataScale, String dataTypeName, Integer columnDataLength) {
        if (null != columnDataLength && (columnDataLength == null || columnDataLength > 0)) {
            if ("Numeric".equals(dataTypeName) && columnDataLength.equals(dataLength)) {
                if (columnDataScale == null) {
                    return true;
                }

                if (columnDataScale.equals(dataScale)) {
                    return true;
                }
            }

            if ("String".equals(dataTypeName)) {
                if (columnDataLength.equals(dataLength)) {
                    return true;
                }

                if ("text".equals(dataType)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    private static boolean checkDataItemFullColumnTypeCommon(String dataType, String fullColumnType, Integer dataScale, Integer dataLength, Integer columnDataScale, String dataTypeName, Integer columnDataLength) {
        if (null != columnDataLength && (columnDataLength == null || columnDataLength > 0)) {
            if ("Numeric".equals(dataTypeName) && columnDataLength.equals(dataLength)) {
                if (columnDataScale == null) {
                    return true;
                }

                if (columnDataScale.equals(dataScale)) {
                    return true;
                }
            }

            if ("String".equals(dataTypeName)) {
                if (columnDataLength.equals(dataLength)) {
                    return true;
                }

                if ("text".equals(dataType)) {
                    return true;
                }

                // MySQL also accepts longtext for a String item whatever its length.
                if ("longtext".equals(dataType)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public ResultEntity<Boolean> clearEntityInfoItemByParentId(Long entityId, Long parentInfoItemId, String tokenId) {
        return ResultEntity.successMessage(true);
    }

    /**
     * 批量校验编辑数据项
     */
    @Override
    @Deprecated
    public ResultEntity<Boolean> batchEditDataItemCheck(BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO) {
        if (!org.springframework.util.StringUtils.isEmpty(batchCheckDataItemNameParamDTO.getEntityId())) {
            MetadataEntityPO entity = MetadataManager.selectEntityByEntityId(batchCheckDataItemNameParamDTO.getEntityId(), batchCheckDataItemNameParamDTO.getIsResources(), getDefaultCode(), batchCheckDataItemNameParamDTO.getTokenId());
            List<CheckDataItemNameDTO> checkDataItemNameListDTO = batchCheckDataItemNameParamDTO.getCheckDataItemNameList();
            if (batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                ResultEntity<Boolean> checkEditInfoItemNameIsFiledName = this.checkEditInfoItemNameIsFiledName(checkDataItemNameListDTO);
                // Any non-zero code from the field-name check is returned to the caller unchanged,
                // before the other checks run.
                if (checkEditInfoItemNameIsFiledName.getCode() != 0) {
                    return checkEditInfoItemNameIsFiledName;
                }
            }

            int i;
            // This is a pairwise case-insensitive duplicate check inside the request, O(n²). The
            // name reported is that of the later entry, so "Name" and "NAME" give a conflict
            // naming "NAME".
            for (i = 0; i < checkDataItemNameListDTO.size() - 1; ++i) {
                for (int j = checkDataItemNameListDTO.size() - 1; j > i; --j) {
                    if (checkDataItemNameListDTO.get(j).getDataItemName().equalsIgnoreCase(checkDataItemNameListDTO.get(i).getDataItemName())) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS.getCode(), "物理字段名称【" + checkDataItemNameListDTO.get(j).getDataItemName() + "】已存在");
                    }
                }
            }

            // The keyword check falls back to mysql rules when no database type is given. This
            // writes the default into the caller's parameter object.
            if (batchCheckDataItemNameParamDTO.getDbType() == null) {
                batchCheckDataItemNameParamDTO.setDbType("mysql");
            }

            for (CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO) {
                if (DBKeywordUtil.isDBKeyword(checkDataItemNameDTO.getDataItemName(), batchCheckDataItemNameParamDTO.getDbType())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IS_DB_KEYWORDS.getCode(), "【" + checkDataItemNameDTO.getDataItemName() + "】是数据库关键字");
                }
            }

            if (entity != null) {
                List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = this.getMetadataFieldsByEntityId(batchCheckDataItemNameParamDTO.getEntityId(), getDefaultCode(), batchCheckDataItemNameParamDTO.getIsResources(), batchCheckDataItemNameParamDTO.getTokenId());
                // Only active items (status DCConst.TRUE) are compared against the new names. A
                // null status throws here.
                metadataEntityInfoItemPOList = metadataEntityInfoItemPOList.stream().filter((s) -> {
                    return s.getInfoItemStatus().equals(DCConst.TRUE);
                }).collect(Collectors.toList());
                List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = new ArrayList<>();

                // There is one remote lookup per active item, and the order of the results matches
                // the items.
                for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
                    MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItemPO.getDataItemId(), getDefaultCode(), batchCheckDataItemNameParamDTO.getTokenId()).getObj();
                    metadataEntityDataItemVOList.add(metadataEntityDataItemVO);
                }

                for (MetadataEntityDataItemVO metadataEntityDataItemVO : metadataEntityDataItemVOList) {
                    for (CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO) {
                        if (checkDataItemNameDTO.getDataItemName().equalsIgnoreCase(metadataEntityDataItemVO.getDataItemName())) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS.getCode(), "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】已存在");
                        }
                    }
                }

                if (entity.getDataSourceId() != null) {
                    String result = this.checkFieldIsExist(checkDataItemNameListDTO, entity, batchCheckDataItemNameParamDTO.getTokenId(), batchCheckDataItemNameParamDTO.getIsResources());
                    // An empty string means no requested name clashes with a table column.
                    if (!"".equals(result)) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PHYSICAL_FIELD_NAME_EXISTS_IN_TABLE.getCode(), "物理字段名称【" + result + "】 在数据表中已存在");
                    }
                }
            }
        }

        // false in a success result means no conflict was found. This is also the result when no
        // entity id is given, in which case nothing is checked.
        return ResultEntity.successMessage(false);
    }

    private String checkFieldIsExist(List<CheckDataItemNameDTO> checkDataItemNameListDTO, MetadataEntityPO entity, String tokenId, Integer isRes) {
        DataSourceVO dataSourceVO = null;
        if (entity.getDataSourceId() != null) {
            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(entity.getDataSourceId(), getDefaultCode()).getObj();
        }

        if (dataSourceVO != null) {
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
            DataStructProvider dataStructProvider = (DataStructProvider) DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
            if (dataStructProvider != null) {
                List<DBColumnDTO> list = dataStructProvider.getEntityDbTableStruct(entity.getEntityTableName(), null);
                if (list != null && !list.isEmpty()) {
                    for (DBColumnDTO columnDTO : list) {
                        for (CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO) {
                            MetadataEntityInfoItemPO metadataEntityInfoItemPO = null;
                            // For a Long id this is true only for null, so any present id leads to
                            // a lookup.
                            if (!org.springframework.util.StringUtils.isEmpty(checkDataItemNameDTO.getInfoItemId())) {
                                metadataEntityInfoItemPO = this.getItemInfoById(checkDataItemNameDTO.getInfoItemId(), tokenId, isRes);
                            }

                            // A requested name is compared with the table columns when it has no
                            // stored info item. If it has one, the name must differ from the
                            // stored name and the stored item must not be active. So renaming an
                            // inactive item to an existing column is reported, while an active
                            // item or an unchanged name is never reported.
                            if ((metadataEntityInfoItemPO == null || !checkDataItemNameDTO.getDataItemName().equalsIgnoreCase(metadataEntityInfoItemPO.getDataItemName())) && (metadataEntityInfoItemPO == null || !DCConst.TRUE.equals(metadataEntityInfoItemPO.getInfoItemStatus()))) {
                                if (columnDTO.getColumnName().equalsIgnoreCase(checkDataItemNameDTO.getDataItemName())) {
                                    return checkDataItemNameDTO.getDataItemName();
                                }
                            }
                        }
                    }
                }
            }
        }

        return "";
    }

    /**
     * 批量检测物理字段名称和信息项编码是否在元数据中已经存在
     *
     * @param batchCheckDataItemNameParamDTO 物理字段名称或者信息项编码集合: Key:
     *                                       实体id，value:物理字段名称和信息项编码集合
     */
    @Override
    public ResultEntity<Boolean> checkDataItemNameIsUse(BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO) {
        if (!org.springframework.util.StringUtils.isEmpty(batchCheckDataItemNameParamDTO.getEntityId())) {
          
            MetadataEntityPO entity = MetadataManager.selectEntityByEntityId(batchCheckDataItemNameParamDTO.getEntityId(),
                batchCheckDataItemNameParamDTO.getIsResources(), getDefaultCode(),
                    batchCheckDataItemNameParamDTO.getTokenId());
            if (entity != null) {

                List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataFieldsByEntityId(batchCheckDataItemNameParamDTO.getEntityId(), batchCheckDataItemNameParamDTO.getPlatCode(), batchCheckDataItemNameParamDTO.getIsResources(), batchCheckDataItemNameParamDTO.getTokenId());
                //检测在同一个数据项中，不能有相同的物理字段名称或者信息项编码
                List<CheckDataItemNameDTO> checkDataItemNameListDTO = batchCheckDataItemNameParamDTO.getCheckDataItemNameList();
                
                //主键的时候不能同文件表内置字段相同
                if (checkDataItemNameListDTO.size() == 1 && batchCheckDataItemNameParamDTO.getIsDataItemName() && DCConst.TRUE.equals(checkDataItemNameListDTO.get(0).getIsPrimaryKey())) {
                	// This applies only when exactly one field is submitted, it is in
                	// physical-name mode, and that field is flagged as a primary key.
                	if(checkInfoItemNameIsFiledName(checkDataItemNameListDTO.get(0).getDataItemName()) && batchCheckDataItemNameParamDTO.getIsDataItemName()){
                		return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(),
                                "物理字段名称【" + checkDataItemNameListDTO.get(0).getDataItemName() + "】为主键时不能和文件表内置字段相同");
                	}
                }
                
                // isDataItemName picks which wording is used for every error below: physical field
                // name, or information item code.
                String dataItemName = checkInfoItemCode(checkDataItemNameListDTO);
                if (!"".equals(checkInfoItemCode(checkDataItemNameListDTO))) {
                	if(batchCheckDataItemNameParamDTO.getIsDataItemName()){
                		return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(),
                                "物理字段名称【" + dataItemName + "】已存在");
                	}
                	return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(),
                            "信息项编码【" + dataItemName + "】已存在");
                }
                //检测在元数据中已经存在的物理字段名称和信息项编码以及名称是否重复
                for (CheckDataItemNameDTO checkDataItemNameDTO : checkDataItemNameListDTO) {
                    if (checkDataItemNameDTO.getDataItemName() == null) {
                    	if(batchCheckDataItemNameParamDTO.getIsDataItemName()){
                    		return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_NULL.getCode(),
                                    "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "不能为空");
                    	}
                    	return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_IS_NULL.getCode(),
                                "信息项编码【" + checkDataItemNameDTO.getDataItemName() + "不能为空");
                    }
                    // A field name is compared with existing metadata only when it has text, so
                    // blank names are never reported as duplicates.
                    if (org.springframework.util.StringUtils.hasText(checkDataItemNameDTO.getInfoItemName())) {
                        if (checkInfoItemName(checkDataItemNameDTO.getInfoItemId(), checkDataItemNameDTO.getInfoItemName(), metadataEntityInfoItemPOList)) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_CN_NAME_EXIST.getCode(),
                                    "字段名称【" + checkDataItemNameDTO.getInfoItemName() + "】已存在");
                        }
                    }
                    if (checkInfoItemCode(checkDataItemNameDTO.getInfoItemId(), checkDataItemNameDTO.getDataItemName(), metadataEntityInfoItemPOList, batchCheckDataItemNameParamDTO.getTokenId(),batchCheckDataItemNameParamDTO.getIsDataItemName())) {
                    	if(batchCheckDataItemNameParamDTO.getIsDataItemName()){
                    		return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_EXIST.getCode(),
                                    "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】已存在");
                    	}
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(),
                                "信息项编码【" + checkDataItemNameDTO.getDataItemName() + "】已存在");
                    } else {
                        //如果物理字段名称是数据库关键字,则不能导入
                        if(batchCheckDataItemNameParamDTO.getDbType() == null ){
                      	  // The default is written back onto the caller's parameter object, so
                      	  // later iterations and the caller see "mysql" as well.
                      	  batchCheckDataItemNameParamDTO.setDbType("mysql");
                        }
                        // The keyword check uses the submitted or defaulted database type. It runs
                        // only in physical-name mode and only after the name passed the metadata
                        // checks.
                        if(batchCheckDataItemNameParamDTO.getIsDataItemName() && DBKeywordUtil.isDBKeyword(checkDataItemNameDTO.getDataItemName(),batchCheckDataItemNameParamDTO.getDbType())){
                      	  return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_DATABASE_KEY_WORD.getCode(),"物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】是数据库关键字");
                        }
                    }
                }
                //如果该实体关联了物理表,则需要去匹配元数据文件
                if (entity.getDataSourceId() != null && batchCheckDataItemNameParamDTO.getIsDataItemName()) {
                    String result = checkFieldIsExist(checkDataItemNameListDTO, entity, batchCheckDataItemNameParamDTO.getTokenId(), batchCheckDataItemNameParamDTO.getIsResources());
                    // An empty string from checkFieldIsExist means none of the submitted names
                    // exist as columns.
                    if (!"".equals(result)) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_NAME_IS_EXIST_IN_DATABASE.getCode(),
                            "物理字段名称【" + result + "】 在数据表中已存在");
                    }
                }
            }
        }
        // false means no conflict was found. It is also returned when the entity id is empty or no
        // entity exists for it.
        return ResultEntity.successMessage(false);
    }

    /**
     * 根据实体id从数据库中查询出 所有元数据项
     */
    public List<MetadataEntityInfoItemPO> getMetadataFieldsByEntityId(Long entityId, String platCode, Integer isResources, String tokenId) {
        // Unlike the private overload, this reads items directly through MetadataManager and does
        // not build a filter query.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(entityId, isResources, platCode,tokenId);
        return metadataEntityInfoItemPOList;
    }

    /**
     * 根据实体id从元数据字段表中查询出 所有元数据项
     */
    private List<MetadataEntityInfoItemPO> getMetadataFieldsByEntityId(Long entityId, String platCode, Integer isResources, String tokenId, QueryModelDTO query) {
        EntityItemInfoSearchDTO entityItemInfoSearchDTO = new EntityItemInfoSearchDTO();
        entityItemInfoSearchDTO.setEntityId(entityId);
        entityItemInfoSearchDTO.setTokenId(tokenId);
        entityItemInfoSearchDTO.setIsResources(isResources);
        entityItemInfoSearchDTO.setPlatCode(platCode);
        entityItemInfoSearchDTO.setQuery(query);
        // When a query is passed in, that same object gets the entity filter group appended.
        // Reusing one query across calls adds another group on each call.
        QueryModelDTO queryModelDTO = entityItemInfoSearchDTO.getQuery() == null ? new QueryModelDTO() : entityItemInfoSearchDTO.getQuery();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterFieldDTO filterFieldDTO1 = new FilterFieldDTO();
        filterFieldDTO1.setFieldName("lzdc_sys_entity_id");
        filterFieldDTO1.setFieldType(40);
        filterFieldDTO1.setFieldValue(entityId);
        filterFieldDTO1.setOperationType(20);
        filterFields.add(filterFieldDTO1);

        FilterGroupModelDTO filterGroupModel1 = new FilterGroupModelDTO();
        filterGroupModel1.setFilterFields(filterFields);
        filterGroupModel1.setLogicType(0);
        FilterModelDTO filterModelDTO = queryModelDTO.getFilterModel();
        // A fresh filter model needs a mutable group list so the entity group can be added below.
        if (filterModelDTO == null) {
            filterModelDTO = new FilterModelDTO();
            filterModelDTO.setFilterGroupModel(new ArrayList<>());
        }
        List<FilterGroupModelDTO> filterGroupModel = filterModelDTO.getFilterGroupModel();
        filterGroupModel.add(filterGroupModel1);
        filterModelDTO.setFilterGroupModel(filterGroupModel);
        queryModelDTO.setFilterModel(filterModelDTO);
        entityItemInfoSearchDTO.setQuery(queryModelDTO);

        List<MetadataEntityInfoItemPO> infoItemPOList = new ArrayList<>();
        // The IInfoItem implementation is looked up by platCode, so the query can be served by a
        // different manager than this one.
        ResultEntity<MetadataItemAndValueVO> metadataItemAndValueVOResultEntity = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getInfoItems(entityItemInfoSearchDTO);
        if (metadataItemAndValueVOResultEntity != null && metadataItemAndValueVOResultEntity.getObj() != null && metadataItemAndValueVOResultEntity.getObj().getData() != null) {
            for (int i = 0; i < metadataItemAndValueVOResultEntity.getObj().getData().size(); i++) {
                Map<String, Object> infoItem = metadataItemAndValueVOResultEntity.getObj().getData().get(i);
                // Null rows in the result are skipped rather than converted.
                if (infoItem != null) {
                    infoItemPOList.add(metadataField.metadataFieldToInfoItem(infoItem));
                }
            }
        }
        return infoItemPOList;
    }

    /**
     * 信息项编码是否已存在
     */
    private boolean checkInfoItemCode(Long infoItemId, String dataItemName, List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, String tokenId, boolean isDataItemName) {
        // The first entry whose name matches, ignoring case, decides the result, so list order
        // matters. A match on the same infoItemId is the item being edited and counts as free; any
        // other match counts as taken.
        for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemList) {
            if (metadataEntityInfoItem.getDataItemName().equalsIgnoreCase(dataItemName) && infoItemId != null && infoItemId.equals(metadataEntityInfoItem.getInfoItemId())) {
                return false;
            } else if (metadataEntityInfoItem.getDataItemName().equalsIgnoreCase(dataItemName) && infoItemId == null) {
                return true;
            } else if (metadataEntityInfoItem.getDataItemName().equalsIgnoreCase(dataItemName) && infoItemId != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 信息项名称是否存在
     */
    private boolean checkInfoItemName(Long infoItemId, String itemName, List<MetadataEntityInfoItemPO> metadataEntityInfoItemList) {
    	// Items without a name are dropped before comparing. This builds a new list, so the
    	// caller's list is left unchanged.
    	metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s->s.getInfoItemName()!=null).collect(Collectors.toList());
        for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemList) {
            // Same first-match rule as the code check: a hit on the item's own id is allowed, and
            // a hit on any other item means the name is taken.
            if (metadataEntityInfoItem.getInfoItemName().equalsIgnoreCase(itemName) && infoItemId != null && infoItemId.equals(metadataEntityInfoItem.getInfoItemId())) {
                return false;
            } else if (metadataEntityInfoItem.getInfoItemName().equalsIgnoreCase(itemName) && infoItemId == null) {
                return true;
            } else if (metadataEntityInfoItem.getInfoItemName().equalsIgnoreCase(itemName) && infoItemId != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 在同一个数据项中，不能有相同的信息项编码
     */
    public String checkInfoItemCode(List<CheckDataItemNameDTO> checkDataItemNameDTOList) {
        // Returns the first name, in list order, that appears again elsewhere in the list,
        // ignoring case. For example, ["Age", "name", "AGE"] returns "Age". An empty string means
        // there are no duplicates. Null names never count as duplicates.
        for (int i = 0; i < checkDataItemNameDTOList.size(); i++) {
            String infoItemCode = checkDataItemNameDTOList.get(i).getDataItemName();
            for (int j = 0; j < checkDataItemNameDTOList.size(); j++) {
                if (j != i) {
                    if (infoItemCode != null && infoItemCode.equalsIgnoreCase(checkDataItemNameDTOList.get(j).getDataItemName())) {
                        return infoItemCode;
                    }
                }
            }
        }

        return "";
    }


    /**
     * 检测物理表中是否存在物理字段名称
     */
    @Override
    public Boolean checkPhysicsTableIsExistDataItemName(String dataItemName, String tableName, Long dataSourceId, String tokenId) {
        // A null dataSourceId makes this return false without any lookup.
        if (!org.springframework.util.StringUtils.isEmpty(dataItemName) && !org.springframework.util.StringUtils.isEmpty(dataSourceId)) {
            DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, getDefaultCode(), tokenId).getObj();
            if (dataSourceVO != null) {
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                // Properties are copied by matching name from the VO into the DTO the provider
                // expects.
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                DataStructProvider dataBaseProvider = DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
                if (dataBaseProvider != null) {
                    Boolean isExistsTable = dataBaseProvider.isExistsTable(tableName);
                    // Columns are checked only when the table exists; a missing table gives false.
                    if (isExistsTable) {
                        Boolean isExistsColumn = dataBaseProvider.isExistsColumn(tableName, dataItemName);
                        if (isExistsColumn) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Appends to the caller's list. Ids with no stored item and items whose name is a system field
     * are skipped.
     */
    private void getMetadataEntityInfoItemList(List<MetadataEntityInfoItemPO> infoItemPOList, List<Long> ids, String tokenId, Integer isRes) {
        for (int i = 0; i < ids.size(); i++) {
            MetadataEntityInfoItemPO infoItem = getItemInfoById(ids.get(i), tokenId, isRes);
            if (infoItem != null) {
                if(!ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).isSystemField(infoItem.getInfoItemName())){
                	infoItemPOList.add(infoItem);
                }
                
            }
        }
    }

    /**
     * 向信息项中添加实体信息项
     *
     * @param params                实体信息项参数
     * @param platCode              平台标识
     * @param userId                用户标识
     * @param organizationId        组织id
     * @param tokenId               token
     * @param dataResourceCategory  数据资源类别
     * @return 返回 MetadataEntityInfoItemPO
     */
    @Override
    public ResultEntity<MetadataEntityInfoItemPO> addMetadataEntityInfoItemsByDataSync(List<AddItemInfoParamDTO> params, String platCode, Long userId, Long organizationId,
                                                                                       String tokenId, Integer dataResourceCategory) {
        if(params==null){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ADD_METADATA_ENTITY_INFO_ITEM_FAILED.getCode(),StatusCodeEnum.DATA_RESOURCE_ADD_METADATA_ENTITY_INFO_ITEM_FAILED.getMessage());
        }
        /**
         * 1.检查重名
         */
        ResultEntity<Boolean> checkInfoItemNameIsFiledName = checkInfoItemNameIsFiledName(params);
        // Any result code other than DCConst.FALSE ends the call with null, not an error result,
        // so callers must handle a null return.
        if (!DCConst.FALSE.equals(checkInfoItemNameIsFiledName.getCode())) {
            return null;
        }
        /**
         * 根据enyityId 获取元数据实体信息
         */
        MetadataEntityPO entity = new MetadataEntityPO();
        // Only the first parameter's entityId is used to resolve the entity, so all parameters are
        // taken to belong to that one entity. The list must be non-empty, since get(0) on an empty
        // list throws. Without an entityId, entity stays an empty MetadataEntityPO and the code
        // check is skipped.
        if (params.get(0) != null && params.get(0).getEntityId() != null) {
            entity = MetadataManager.selectEntityByEntityId(params.get(0).getEntityId(), dataResourceCategory, getDefaultCode(), tokenId);
            if (entity != null) {
                ResultEntity<Boolean> isCodeExist = batchCheckInfoItemCodeIsExist(
                        params.stream().map(AddItemInfoParamDTO::getInfoItemCode).collect(Collectors.toList()),
                        entity.getDataCategory(), null, entity.getDirectoryId(),entity.getEntityId(),platCode, tokenId);
                // A non-zero code from the duplicate-code check also returns null. Nothing has
                // been inserted yet at this point.
                if (isCodeExist.getCode() != 0) {
                    return null;
                }
            }
        }
        // Holds the last inserted item and is the one returned. It stays null when every parameter
        // is skipped.
        MetadataEntityInfoItemPO infoItemPO = null;
        for (AddItemInfoParamDTO param : params) {
            if(org.springframework.util.StringUtils.isEmpty(param.getInfoItemName()) && (!org.springframework.util.StringUtils.isEmpty(param.getDataItemName()))){
                param.setInfoItemName(param.getDataItemName());
            }
            // Rows where all four of data item name, info item name, code and description are
            // empty are skipped, with no insert and no log.
            if((org.springframework.util.StringUtils.isEmpty(param.getDataItemName())) && (org.springframework.util.StringUtils.isEmpty(param.getInfoItemName()))&&
                    (org.springframework.util.StringUtils.isEmpty(param.getInfoItemCode())&&(org.springframework.util.StringUtils.isEmpty(param.getInfoItemDescription())))){
                continue;
            }
            RecordLogOfAddOrUpdateInfoItemDTO recordLogOfAddOrUpdateInfoItemDTO = new RecordLogOfAddOrUpdateInfoItemDTO();
            MetadataEntityDataItemVO dataItemVO = null;
            int isReference = DCConst.FALSE;

                /**
                 * 新增物理字段
                 */
                dataItemVO = addDataItemFromAddField(param, userId, organizationId, platCode, tokenId);
                // Any data item type other than the string "0", including null, marks the item as
                // a reference.
                if (!"0".equals(param.getDataItemType())) {
                    isReference = DCConst.TRUE;
                }

            infoItemPO = new MetadataEntityInfoItemPO();
            infoItemPO.setIsDelete(DCConst.FALSE);
            infoItemPO.setDataItemId(dataItemVO != null ? dataItemVO.getDataItemId() : null);
            infoItemPO.setOrganizationId(organizationId);
            infoItemPO.setUserId(userId);
            infoItemPO.setInfoItemId(WorkerId.getNextId(Long.class));
            infoItemPO.setInfoItemCode(param.getInfoItemCode());
            infoItemPO.setInfoItemName(param.getInfoItemName());
            infoItemPO.setDataItemName(param.getDataItemName());
            infoItemPO.setDataRuleDescription(param.getDataRuleDescription());
            infoItemPO.setDataRule(param.getDataRule());
            infoItemPO.setDescription(param.getInfoItemDescription());
            infoItemPO.setDataRange(param.getDataRange());
            infoItemPO.setIsReference(isReference);
            setValueInfoItem(infoItemPO, param);
            infoItemPO.setChildEntityId(null);
            infoItemPO.setCreateTime(new Date());

            // An explicit in-entity order wins. Otherwise the order is the current maximum plus
            // one: a max of 5 gives 6, and no existing fields gives 1. The maximum is queried
            // again for every parameter.
            if (param.getInEntityOrder() != null) {
                //已指定字段序号
                infoItemPO.setInfoItemOrder(param.getInEntityOrder());

            } else {
                //未指定字段序号 查找最后一个字段的顺序为顺序
                Integer order = (Integer) dataStandardClient.getFieldNameOrderMax(param.getEntityId(), dataResourceCategory,platCode,tokenId).getObj();
                infoItemPO.setInfoItemOrder(order == null ? 1 : order + 1);
            }

            //设置信息项是否必填，若为主键，则默认为必填
            infoItemPO.setIsRequired(1 == infoItemPO.getIsPrimaryKey() ? 1 : param.getIsRequired() == null ? 0 : param.getIsRequired());

            ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).insertEntityInfoItem(infoItemPO);

            // Set before makeDesensitization so that call sees the resource category.
            param.setIsRes(dataResourceCategory);
            //记录脱敏信息
            makeDesensitization(platCode, tokenId, param, infoItemPO);
            if ("Collection".equals(platCode)) {
                // On the Collection platform the change is written to the system log, except when
                // the token is "0".
                if (!Objects.equals(tokenId, "0")) {
                    logSystemInfo("新增字段 副本表【" + entity.getEntityName() + "】中新增字段名称:【" + infoItemPO.getInfoItemName() + "】,物理字段名称:【" + param.getDataItemName() + "】", getDefaultCode(), tokenId);
                }
            } else {
                // Clearing the id before the copy keeps it out of the log record. The same object
                // is returned at the end, so on non-Collection platforms the returned item carries
                // a null infoItemId even though the inserted row has one.
                infoItemPO.setInfoItemId(null);
                recordLogOfAddOrUpdateInfoItemDTO.setPlatCode(platCode);
                BeanUtils.copyProperties(infoItemPO, recordLogOfAddOrUpdateInfoItemDTO);
                recordLogOfAddOrUpdateInfoItemDTO.setInfoItemCode(infoItemPO.getInfoItemCode());
                recordLogOfAddOrUpdateInfoItemDTO.setpInfoItemId(infoItemPO.getInfoItemParentId());
                recordLogOfAddOrUpdateInfoItemDTO.setTokenId(tokenId);
                recordLogOfAddOrUpdateInfoItem(recordLogOfAddOrUpdateInfoItemDTO);
            }
        }
        //异步修改数据元数据抽取作业（初始化）
        SendMqMsgUtil.sendMsgToSpoon(entity.getEntityId(), entity.getDirectoryId(), entity.getEntityName(), getDefaultCode(), entity.getDataSourceId(), entity.getEntityTableName());
        return ResultEntity.successMessage(infoItemPO);

    }


    /**
     * 向信息项中添加实体信息项-标准化
     *
     * @param saveEntityDTO 信息项参数
     * @param platCode      平台标识
     * @param userId        用户标识
     * @param organizationId 组织单位标识
     * @param tokenId       token令牌
     * @return 返回 是否成功
     */
    @Override
    public ResultEntity<Boolean> addMetadataEntityInfoItems(SaveMetadataValueEntityFieldDTO saveEntityDTO, String platCode, Long userId, Long organizationId,
                                                                          String tokenId) {

        if (saveEntityDTO.getItems() == null || saveEntityDTO.getMetadataValueEntityField() == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ADD_METADATA_ENTITY_INFO_ITEM_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_ADD_METADATA_ENTITY_INFO_ITEM_FAILED.getMessage());
        }
        MetadataValueEntityFieldDTO tempField = saveEntityDTO.getMetadataValueEntityField();
        tempField.setPlat_code(TypeConversionUtil.getPlatCode(platCode));
        tempField.setLzdc_sys_business_id(WorkerId.getNextId(Long.class));
        // This list always holds exactly one element, so get(0) below cannot fail and the loop
        // runs at most once.
        List<AddItemInfoParamDTO> params = getAddItemInfoParamDTO(saveEntityDTO, tokenId);

        /**
         * 1.检查重名
         */
        ResultEntity<Boolean> checkInfoItemNameIsFiledName = checkInfoItemNameIsFiledName(params);
        // Unlike the sync variant, the failed check result itself is returned to the caller.
        if (!DCConst.FALSE.equals(checkInfoItemNameIsFiledName.getCode())) {
            return checkInfoItemNameIsFiledName;
        }

        /**
         * 根据enyityId 获取元数据实体信息
         */
        MetadataEntityPO entity = new MetadataEntityPO();
        if (params.get(0) != null && params.get(0).getEntityId() != null) {
            // The resource flag from the DTO is passed where the sync variant passes
            // dataResourceCategory.
            entity = MetadataManager.selectEntityByEntityId(params.get(0).getEntityId(), saveEntityDTO.getIsResources(), platCode, tokenId);
            if (entity != null) {
                ResultEntity<Boolean> isCodeExist = batchCheckInfoItemCodeIsExist(
                        params.stream().map(AddItemInfoParamDTO::getInfoItemCode).collect(Collectors.toList()),
                        saveEntityDTO.getIsResources(), null, entity.getDirectoryId(),entity.getEntityId(),platCode, tokenId);
                if (isCodeExist.getCode() != 0) {
                    return isCodeExist;
                }
            }
        }

        //是否存在发布版本
        boolean isExistPublish = isExistPublish(saveEntityDTO, platCode, tokenId);

        for (AddItemInfoParamDTO param : params) {
            if(org.springframework.util.StringUtils.isEmpty(param.getInfoItemName()) && (!org.springframework.util.StringUtils.isEmpty(param.getDataItemName()))){
                param.setInfoItemName(param.getDataItemName());
            }
            if((org.springframework.util.StringUtils.isEmpty(param.getDataItemName())) && (org.springframework.util.StringUtils.isEmpty(param.getInfoItemName()))&&
                    (org.springframework.util.StringUtils.isEmpty(param.getInfoItemCode())&&(org.springframework.util.StringUtils.isEmpty(param.getInfoItemDescription())))){
                continue;
            }
            RecordLogOfAddOrUpdateInfoItemDTO recordLogOfAddOrUpdateInfoItemDTO = new RecordLogOfAddOrUpdateInfoItemDTO();
            MetadataEntityDataItemVO dataItemVO = null;
            int isReference = DCConst.FALSE;

                /**
                 * 新增物理字段
                 */
                dataItemVO = addDataItemFromAddField(param, userId, organizationId, platCode, tokenId);
                if (!"0".equals(param.getDataItemType())) {
                    isReference = DCConst.TRUE;
                }
            MetadataEntityInfoItemPO infoItemPO = getInfoItemPO(dataItemVO, organizationId, userId, isReference, param,platCode,tokenId);

            // Fresh business id, system id and timestamps are stamped on the shared field DTO for
            // each item before it is saved.
            saveEntityDTO.getMetadataValueEntityField().setPlat_code(TypeConversionUtil.getPlatCode(platCode));
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_business_id(WorkerId.getNextId(Long.class));
            Date now = new Date();
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_create_time(now);
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_update_time(now);
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_org_id_record(organizationId);
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_user_id_record(userId);
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_is_delete(DCConst.FALSE);
            saveEntityDTO.getMetadataValueEntityField().setLzdc_sys_id(WorkerId.getNextId(Long.class));

            // The maximum serial number is passed through unchanged into the
            // lzdc_sys_serial_number element.
            Integer order = (Integer) getInfoItemMaxOrder(saveEntityDTO.getMetadataValueEntityField().getLzdc_sys_entity_id(), platCode, saveEntityDTO.getIsResources(), tokenId).getObj();
            updateMetadataItemData(saveEntityDTO, dataItemVO, isExistPublish, isReference, order);
            ResultEntity<Boolean> booleanResultEntity = dataStandardClient.saveMetadataValueEntityField(saveEntityDTO, platCode, tokenId);
            // A failed remote save is reported as success carrying false. The desensitization
            // record and logs are skipped for that item.
            if (booleanResultEntity.getCode() != 0) {
                return ResultEntity.successMessage(false);
            }
            //记录脱敏信息
            makeDesensitization(platCode, tokenId, param, infoItemPO);
            if ("Collection".equals(platCode)) {
                logSystemInfo("新增字段 数据表【" + entity.getEntityName() + "】中新增字段名称:【" + infoItemPO.getInfoItemName() + "】,物理字段名称:【" + param.getDataItemName() + "】", getDefaultCode(), tokenId);
            } else if ("Standard".equals(recordLogOfAddOrUpdateInfoItemDTO.getPlatCode())) {
                logSystemInfo("新增字段 数据实体【" + entity.getEntityName() + "】中新增字段名称:【" + infoItemPO.getInfoItemName() + "】,物理字段名称:【" + param.getDataItemName() + "】", getDefaultCode(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId());
            } else {
                infoItemPO.setInfoItemId(null);
                recordLogOfAddOrUpdateInfoItemDTO.setPlatCode(platCode);
                BeanUtils.copyProperties(infoItemPO, recordLogOfAddOrUpdateInfoItemDTO);
                recordLogOfAddOrUpdateInfoItemDTO.setInfoItemCode(infoItemPO.getInfoItemCode());
                recordLogOfAddOrUpdateInfoItemDTO.setpInfoItemId(infoItemPO.getInfoItemParentId());
                recordLogOfAddOrUpdateInfoItemDTO.setTokenId(tokenId);
                recordLogOfAddOrUpdateInfoItemDTO.setIsResource(saveEntityDTO.getIsResources());
                recordLogOfAddOrUpdateInfoItem(recordLogOfAddOrUpdateInfoItemDTO);
            }
        }
        //异步修改数据元数据抽取作业（初始化）
        SendMqMsgUtil.sendMsgToSpoon(entity.getEntityId(), entity.getDirectoryId(), entity.getEntityName(), getDefaultCode(), entity.getDataSourceId(), entity.getEntityTableName());
        return ResultEntity.successMessage(true);
    }


    /**
     * Fills the submitted element values by exact element name. dataItemVO must be non-null when
     * the data item id or code elements are present, and every element must have a name.
     */
    private void updateMetadataItemData(SaveMetadataValueEntityFieldDTO saveEntityDTO, MetadataEntityDataItemVO dataItemVO, boolean isExistPublish, int isReference, Integer order) {
        for (MetadataItemDTO metadataItemDTO : saveEntityDTO.getItems()) {
            if (metadataItemDTO.getElementName().equals("lzdc_sys_data_item_id")) {
                metadataItemDTO.setElementValue(dataItemVO.getDataItemId());
            } else if (metadataItemDTO.getElementName().equals("lzdc_sys_data_item_code")) {
                metadataItemDTO.setElementValue(dataItemVO.getDataItemCode());
            } else if (metadataItemDTO.getElementName().equals("lzdc_sys_is_reference")) {
                metadataItemDTO.setElementValue(isReference);
            } else if (metadataItemDTO.getElementName().equals("lzdc_sys_serial_number")) {
                metadataItemDTO.setElementValue(order);
            } else if (isExistPublish) {
                if (metadataItemDTO.getElementName().equals("lzdc_sys_is_reedit")) {
                    metadataItemDTO.setElementValue(DCConst.TRUE);
                }
            }
        }
    }

    /**
     * 标识是否存在发布版本
     *
     * @param saveEntityDTO 操作参数
     * @param platCode      平台标识
     * @param tokenId       token
     * @return 返回
     */
    private boolean isExistPublish(SaveMetadataValueEntityFieldDTO saveEntityDTO, String platCode, String tokenId) {
        boolean isExistPublish = false;
        // Only the Standard platform checks for a published master entity in the directory. Every
        // other platform reports false.
        if ("Standard".equals(platCode)) {
            ResAndDataEntityDTO publicEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(saveEntityDTO.getMetadataValueEntityField().getLzdc_sys_directory_id(), saveEntityDTO.getIsResources(), platCode, tokenId, DCConst.VersionType.PUBLISH_VERSION);
            if (publicEntity != null) {
                isExistPublish = true;
            }
        }
        return isExistPublish;
    }

    /**
     * 初始化infoitem
     * @param dataItemVO  物理字段
     * @param organizationId    组织id
     * @param userId    操作人id
     * @param isReference 引用表示
     * @param param 操作参数
     * @param platCode  平台标识
     * @param tokenId token令牌
     * @return 返回 MetadataEntityInfoItemPO
     */
    private MetadataEntityInfoItemPO getInfoItemPO(MetadataEntityDataItemVO dataItemVO, Long organizationId, Long userId, Integer isReference, AddItemInfoParamDTO param, String platCode, String tokenId) {
        MetadataEntityInfoItemPO infoItemPO;
        infoItemPO = new MetadataEntityInfoItemPO();
        infoItemPO.setIsDelete(DCConst.FALSE);
        infoItemPO.setDataItemId(dataItemVO != null ? dataItemVO.getDataItemId() : null);
        infoItemPO.setOrganizationId(organizationId);
        infoItemPO.setUserId(userId);
        infoItemPO.setInfoItemId(WorkerId.getNextId(Long.class));
        infoItemPO.setInfoItemCode(param.getInfoItemCode());
        infoItemPO.setInfoItemName(param.getInfoItemName());
        infoItemPO.setDataItemName(param.getDataItemName());
        infoItemPO.setDataRuleDescription(param.getDataRuleDescription());
        infoItemPO.setDataRule(param.getDataRule());
        infoItemPO.setDescription(param.getInfoItemDescription());
        infoItemPO.setDataRange(param.getDataRange());
        infoItemPO.setIsReference(isReference);
        setValueInfoItem(infoItemPO, param);
        infoItemPO.setChildEntityId(null);
        infoItemPO.setCreateTime(new Date());
        if (param.getInEntityOrder() != null) {
            //已指定字段序号
            infoItemPO.setInfoItemOrder(param.getInEntityOrder());

        } else {
            //未指定字段序号 查找最后一个字段的顺序为顺序
            Integer order = (Integer) dataStandardClient.getFieldNameOrderMax(param.getEntityId(), isReference,platCode,tokenId).getObj();
            // Unlike the sync path, the maximum is used as is, with no +1: a max of 5 gives order
            // 5. A null maximum gives 1.
            infoItemPO.setInfoItemOrder(order == null ? 1 : order);
        }
        // A null data length is stored as 0.
        infoItemPO.setDataLength(infoItemPO.getDataLength() == null ? 0 : infoItemPO.getDataLength());
        //设置信息项是否必填，若为主键，则默认为必填
        infoItemPO.setIsRequired(1 == infoItemPO.getIsPrimaryKey() ? 1 : param.getIsRequired() == null ? 0 : param.getIsRequired());
        return infoItemPO;
    }


    /**
     * Wraps the submitted element list into a single parameter whose entityId comes from the field
     * DTO's lzdc_sys_entity_id.
     */
    private List<AddItemInfoParamDTO> getAddItemInfoParamDTO(SaveMetadataValueEntityFieldDTO saveDTO, String tokenId) {
        List<AddItemInfoParamDTO> addItemInfoParamDTOList = new ArrayList<AddItemInfoParamDTO>();
        AddItemInfoParamDTO addItemInfoParamDTO = new AddItemInfoParamDTO();
        List<MetadataItemDTO> metadataItemList = saveDTO.getItems();
        addItemInfoParamDTO.setEntityId(saveDTO.getMetadataValueEntityField().getLzdc_sys_entity_id());
        addItemInfoParamDTO = getItemInfoParam(metadataItemList, addItemInfoParamDTO, tokenId);
        addItemInfoParamDTOList.add(addItemInfoParamDTO);
        return addItemInfoParamDTOList;
    }

    /**
     * Maps each metadata element onto the same DTO by element name and returns that DTO. Unknown
     * names are ignored, and a repeated name overwrites the earlier value. Empty values become
     * null, except for the three flag fields below. Non-numeric text in a numeric field throws
     * NumberFormatException out of this method.
     */
    private AddItemInfoParamDTO getItemInfoParam(List<MetadataItemDTO> metadataItemList, AddItemInfoParamDTO addItemInfoParamDTO, String tokenId) {
        for (MetadataItemDTO metadataItemDTO : metadataItemList) {
            switch (metadataItemDTO.getElementName()) {
                case "lzdc_sys_id":
                    addItemInfoParamDTO.setInfoItemId(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue()
                            .toString())));
                    break;
                case "lzdc_sys_field_name":
                    addItemInfoParamDTO.setInfoItemName(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                    break;
                case "lzdc_sys_field_code":
                    addItemInfoParamDTO.setInfoItemCode(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                    break;
                case "lzdc_sys_physical_field_name":
                    addItemInfoParamDTO.setDataItemName(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                    break;
                case "lzdc_sys_data_type":
                    // Only null is checked here, not emptiness, so an empty data type is kept as
                    // "" rather than turned into null like the other text fields.
                    addItemInfoParamDTO.setDataType(metadataItemDTO.getElementValue() != null ? metadataItemDTO.getElementValue().toString() : null);
                    break;
                case "lzdc_sys_data_length":
                    addItemInfoParamDTO.setDataLength(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                case "lzdc_sys_data_scale":
                    addItemInfoParamDTO.setDataScale(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                case "lzdc_sys_description":
                    addItemInfoParamDTO.setInfoItemDescription(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                    break;
                case "lzdc_sys_is_biz_primary_key":
                    // The primary key, required and reference flags fall back to 0 instead of
                    // null. After these cases run, the flags are never null.
                    addItemInfoParamDTO.setIsPrimaryKey(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? 0 : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                case "lzdc_sys_is_required":
                    addItemInfoParamDTO.setIsRequired(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? 0 : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                case "lzdc_sys_is_reference":
                    addItemInfoParamDTO.setIsReference(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? 0 : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                case "lzdc_sys_directory_id":
                    addItemInfoParamDTO.setDirectoryId(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue()
                            .toString())));
                    break;
                case "lzdc_sys_entity_id":
                    addItemInfoParamDTO.setEntityId(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue()
                            .toString())));
                    break;
                case "lzdc_sys_data_range":
                    addItemInfoParamDTO.setDataRange(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null
                            : Long.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                case "lzdc_sys_data_rule":
                    addItemInfoParamDTO.setDataRule(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                    break;
                case "lzdc_sys_data_range_config":
                    addItemInfoParamDTO.setData_range_config(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : String.valueOf(metadataItemDTO.getElementValue()));
                    break;
                case "lzdc_sys_business_id":
                    addItemInfoParamDTO.setBusinessId(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue()
                            .toString())));
                    break;
                case "lzdc_sys_serial_number":
                    addItemInfoParamDTO.setInEntityOrder(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                // Sync status is matched but not copied, so it never reaches the DTO.
                case "lzdc_sys_sync_status":
                    break;
                case "lzdc_sys_ref_field_id":
                    addItemInfoParamDTO.setRefFieldId(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue()
                            .toString())));
                    break;
                case "lzdc_sys_data_item_id":
                    // Each occurrence of this element makes a remote call to the data standard
                    // service to resolve the item type.
                    toDataItem(addItemInfoParamDTO, tokenId, metadataItemDTO);
                    break;
                case "lzdc_sys_ref_biz_field_id":
                    addItemInfoParamDTO.setRefBizFieldId(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue()
                            .toString())));
                    break;
                case "is_Desensitization":
                    addItemInfoParamDTO.setIsDesensitization(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Integer.valueOf(String.valueOf(metadataItemDTO.getElementValue())));
                    break;
                default:
                    break;
            }
        }
        return addItemInfoParamDTO;
    }

    /**
     * The data item type defaults to "0" (normal field). The standard's type replaces it only when
     * the id is set and the lookup returns an object. An empty id clears any earlier data item id
     * and leaves the type at "0".
     */
    private void toDataItem(AddItemInfoParamDTO addItemInfoParamDTO, String tokenId, MetadataItemDTO metadataItemDTO) {
        addItemInfoParamDTO.setDataItemId(org.springframework.util.StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? null : Long.valueOf(Long.parseLong(metadataItemDTO.getElementValue().toString())));
        // 设置字段类型为普通字段
        addItemInfoParamDTO.setDataItemType("0");
        if (addItemInfoParamDTO.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = dataStandardClient.getMetadataEntityDataItemById(addItemInfoParamDTO.getDataItemId(), getDefaultCode(), tokenId).getObj();
            if (metadataEntityDataItemVO != null) {
                addItemInfoParamDTO.setDataItemType(metadataEntityDataItemVO.getDataItemType());
            }
        }
    }

    /**
     * Desensitization runs only when the flag equals 1. Any exception is logged with the field
     * name and swallowed, including one from the flag or the service lookup, so a failure here
     * never reaches the caller.
     */
    private void makeDesensitization(String platCode, String tokenId, AddItemInfoParamDTO param, MetadataEntityInfoItemPO infoItemPO) {
        try {
            if (1 == param.getIsDesensitization().intValue()) {
                IDataDesensitizeService desensitizeManager = ServiceUtil.getDesensitizeManager(platCode, IDataDesensitizeService.class);
                // 脱敏处理
                desensitizeManager.saveOrCancelDataDesensitize(infoItemPO, platCode, param.getIsRes(), tokenId);
            }
        } catch (Exception e) {
            LogHelper.error("字段：【" + infoItemPO.getInfoItemName() + "】，脱敏失败，具体原因：" + e.getMessage());
        }
    }

    /**
     * Null primary key and item type flags are stored as 0. The parent id is always cleared and
     * the physical status reset to NONE, whatever the item held before.
     */
    private void setValueInfoItem(MetadataEntityInfoItemPO infoItem, AddItemInfoParamDTO param) {
        infoItem.setIsPrimaryKey(param.getIsPrimaryKey() == null ? 0 : param.getIsPrimaryKey());
        infoItem.setInfoItemType(param.getInfoItemType() == null ? 0 : param.getInfoItemType());
        infoItem.setInfoItemParentId(null);
        // 物理字段状态
        infoItem.setInfoItemStatus(DCConst.InfoItemStatus.NONE);
        // 信息元描述
        infoItem.setDescription(param.getInfoItemDescription());
        //所属实体
        infoItem.setEntityId(param.getEntityId());
    }

    /**
     * 校验物理字段信息项名称是否为内置字段名称
     *
     * @param params
     * @return
     */
    private ResultEntity<Boolean> checkInfoItemNameIsFiledName(List<AddItemInfoParamDTO> params) {
        for (AddItemInfoParamDTO addItemInfoParam : params) {
            // The DBID built-in name is exempt. Any other built-in file field name is rejected
            // only when the item is a primary key. The first offending item ends the loop with an
            // error.
            if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID).equalsIgnoreCase(addItemInfoParam.getDataItemName())) {
                // 检查主键是否和文件系统的主键相同
                if (DCConst.TRUE.equals(addItemInfoParam.getIsPrimaryKey())) {
                    if (checkInfoItemNameIsFiledName(addItemInfoParam.getDataItemName())) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), "物理字段名称【" + addItemInfoParam.getInfoItemName() + "】为主键时不能和文件表内置字段相同");
                    }
                }
            }
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 编辑物理字段信息项名称校验是否为内置字段名称
     *
     * @param params
     * @return
     */
    private ResultEntity<Boolean> checkEditInfoItemNameIsFiledName(List<CheckDataItemNameDTO> params) {
        // There is no DBID check at this level, but the single-name check below already exempts
        // DBID, so the outcome matches the add-time check.
        for (CheckDataItemNameDTO checkDataItemNameDTO : params) {
            if (DCConst.TRUE.equals(checkDataItemNameDTO.getIsPrimaryKey())) {
                if (checkInfoItemNameIsFiledName(checkDataItemNameDTO.getDataItemName())) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), "物理字段名称【" + checkDataItemNameDTO.getDataItemName() + "】为主键时不能和文件表内置字段相同");
                }
            }
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 校验信息项名称是否为内置字段名称
     *
     * @param infoItemName
     * @return true: 信息项名称为内置字段名称 fasle: 非内置字段名称
     */
    public boolean checkInfoItemNameIsFiledName(String infoItemName) {
        // DBID is compared without regard to case and is never reported as a built-in name, even
        // though it is one.
        if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID).equalsIgnoreCase(infoItemName)) {
            if (SysFieldHelper.fileSysFieldContains(infoItemName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Success(false) is returned both when the entity does not exist and when the code is unused.
     * A non-empty string from the lookup means the code is taken, and that string is passed into
     * the error result.
     */
    @Override
    public ResultEntity<Boolean> checkInfoItemCodeIsExists(CheckInfoItemCodeIsExistsDTO checkInfoItemCodeIsExistsDTO, String platCode, String tokenId) {
        // 判断实体是否存在
        MetadataEntityPO entity = MetadataManager.selectEntityByEntityId(checkInfoItemCodeIsExistsDTO.getEntityId(), checkInfoItemCodeIsExistsDTO.getIsResources(), platCode, tokenId);
        if (entity != null) {
            String isExist = checkInfoItemCodeIsExist(checkInfoItemCodeIsExistsDTO.getInfoItemCode(),
                    checkInfoItemCodeIsExistsDTO.getIsResources(),
                    checkInfoItemCodeIsExistsDTO.getInfoItemId(),
                    entity.getDirectoryId(),
                    entity.getEntityId(), platCode, tokenId);
            // An empty string is the "not found" marker from the lookup.
            if (!"".equals(isExist)) {
                return getCodeExistResultEntity(checkInfoItemCodeIsExistsDTO.getInfoItemCode(), isExist);
            }
        }
        return ResultEntity.successMessage(false);
    }

    /**
     * @description: 查询实体下的物理字段
     */
    @Override
    public ResultEntity<List<InfoItemVO>> getMetadataInfoItems(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        // The caller's search DTO is modified: its query is replaced by the system-field filter
        // unless it is a view request, and then adjusted by the entity filter.
        List<InfoItemVO> infoItemVOS = new ArrayList<>();
        // 设置不可以修改或删除的字段
        if (!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView())) {
            QueryModelDTO sysFieldQuery = getFilterSysFieldParam(entityItemInfoSearchDTO.getQuery());
            entityItemInfoSearchDTO.setQuery(sysFieldQuery);
        }
        // 过滤系统字段并按实体过滤
        handleQueryFilterSysAndByEntityId(entityItemInfoSearchDTO);
        // This stays null when no entity id is given or the entity is not found, so the result is
        // an empty list rather than an error.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = null;
        Long entityId = entityItemInfoSearchDTO.getEntityId();
        // 查询列表如果存在查询条件就根据条件查询返回列表数据
        if (!org.springframework.util.StringUtils.isEmpty(entityId)) {
            // 查询实体
            MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(entityId, entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
            if (metadataEntityPO != null) {
                DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
                // This copy runs after both filter steps, so the remote query includes the
                // system-field and entity conditions.
                BeanUtils.copyProperties(entityItemInfoSearchDTO.getQuery(), dcQueryModelDTO);
                ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(dcQueryModelDTO, metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityId(),
                        entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
                // 获取所有的实体字段
                metadataEntityInfoItemPOList = getMetadataEntityInfoItemPOList(resultEntity);
            }
        }
        if (metadataEntityInfoItemPOList != null && !metadataEntityInfoItemPOList.isEmpty()) {
            // Type, length and scale shown to the caller come from the data standard's data item,
            // not from the stored info item.
            List<Long> dataItemIds = metadataEntityInfoItemPOList.stream().map(MetadataEntityInfoItemPO::getDataItemId).collect(Collectors.toList());
            List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj();
            // When the standard returns the same data item id twice, the later entry wins.
            Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList = metadataEntityDataItemVOList.stream().collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId,
                    Function.identity(), (k1, k2) -> k2));
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
                InfoItemVO infoItemVO = new InfoItemVO();
                BeanUtils.copyProperties(metadataEntityInfoItemPO, infoItemVO);
                MetadataEntityDataItemVO metadataEntityDataItemVO = allMetadataEntityDataItemVOList.get(metadataEntityInfoItemPO.getDataItemId());
                infoItemVO.setDataLength(metadataEntityDataItemVO.getDataLength());
                infoItemVO.setDataScale(metadataEntityDataItemVO.getDataScale());
                infoItemVO.setDataType(metadataEntityDataItemVO.getDataType());
                infoItemVOS.add(infoItemVO);
            }
        }
        return ResultEntity.successMessage(infoItemVOS);
    }

    /**
     * @description: 查询实体下的物理字段
     */
    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> queryInfoItemByEntityId(EntityItemInfoSearchDTO entityItemInfoSearchDTO, Long directoryId) {
        // The directory id is taken from the caller as given. Unlike getMetadataInfoItems, the
        // entity is not looked up first.
        List<MetadataEntityInfoItemVO> infoItemVOS = new ArrayList<>();
        // 设置不可以修改或删除的字段
        if (!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView())) {
            // The caller's query is replaced here, as in getMetadataInfoItems, unless it is a view
            // request.
            QueryModelDTO sysFieldQuery = getFilterSysFieldParam(entityItemInfoSearchDTO.getQuery());
            entityItemInfoSearchDTO.setQuery(sysFieldQuery);
        }
        // 将查询条件转换为DCQueryModelDTO
        DCQueryModelDTO dcQueryModelDTO = getDCQueryModelDTOForInfoItem(entityItemInfoSearchDTO);
        ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(dcQueryModelDTO, directoryId, entityItemInfoSearchDTO.getEntityId(),
                entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataEntityInfoItemPOList(resultEntity);
        if (metadataEntityInfoItemPOList != null && !metadataEntityInfoItemPOList.isEmpty()) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
                MetadataEntityInfoItemVO infoItemVO = new MetadataEntityInfoItemVO();
                BeanUtils.copyProperties(metadataEntityInfoItemPO, infoItemVO);
                infoItemVOS.add(infoItemVO);
            }
        }
        return ResultEntity.successMessage(infoItemVOS);
    }

    /**
     * @description: 通过实体的entityId查询实体字段，whereSql不为空时按query条件查询
     */
    public List<MetadataEntityInfoItemPO> getMetadataEntityInfoItemPOListByWhere(String whereSql, EntityItemInfoSearchDTO entityItemInfoSearchDTO, MetadataEntityPO metadataEntityPO, QueryModelDTO query) {
        // 查询特殊查询条件的字段
        if (org.springframework.util.StringUtils.isEmpty(whereSql)) {
            // whereSql only decides which overload is used. Its text is not passed on. When it is
            // non-empty, the separate query argument supplies the conditions.
            return getMetadataFieldsByEntityId(metadataEntityPO.getEntityId(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getTokenId());
        } else {
            return getMetadataFieldsByEntityId(metadataEntityPO.getEntityId(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getTokenId(), query);
        }
    }

    /**
     * @description: 查询所有视图字段
     */
    @Override
    public ResultEntity<List<ViewFieldVO>> getViewFields(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        List<ViewFieldVO> result = new ArrayList<>();
        // The caller's DTO is marked as a view request before the lookup, and it stays marked
        // afterwards.
        entityItemInfoSearchDTO.setIsView(DCConst.TRUE);
        List<MetadataFieldVO> metadataFieldVOS = getMetadataFieldEntity(entityItemInfoSearchDTO).getObj();
        if (metadataFieldVOS != null && !metadataFieldVOS.isEmpty()) {
            for (MetadataFieldVO metadataFieldVO : metadataFieldVOS) {
                ViewFieldVO viewFieldVO = new ViewFieldVO();
                BeanUtils.copyProperties(metadataFieldVO, viewFieldVO);
                // This runs after the bean copy so the data item description always fills the info
                // item description, overriding any copied value.
                viewFieldVO.setInfoItemDescription(metadataFieldVO.getDataItemDescription());
                result.add(viewFieldVO);
            }
        }
        return ResultEntity.successMessage(result);
    }

    @Override
    public ResultEntity<MetadataItemAndValueVO> getInfoItems(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        MetadataItemAndValueVO result = null;

        if (!org.springframework.util.StringUtils.isEmpty(entityItemInfoSearchDTO.getEntityId())) {
            MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(entityItemInfoSearchDTO.getEntityId(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());

            if (metadataEntityPO == null) {
                return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode()), StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
            }
            // 是否查看
            if (!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView())) {
                QueryModelDTO sysFieldQuery = getFilterSysFieldParam(entityItemInfoSearchDTO.getQuery());
                entityItemInfoSearchDTO.setQuery(sysFieldQuery);
            }

            // 字段查询
            // 是否显示版本差异
            ResultEntity<MetadataItemAndValueVO> resultEntity = null;
            // The version-change query is used only on the "Standard" platform. Every other case
            // falls back to the plain field query.
            if (DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsShowVersionChange()) && "Standard".equals(entityItemInfoSearchDTO.getPlatCode())) {   //开启了版本差异
                resultEntity = dataStandardClient.getFieldsQueryWithVersionChange(getFieldDCQueryModelDTO(entityItemInfoSearchDTO), metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityId(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
            } else {
                resultEntity = dataStandardClient.getMetadataValueEntityField(getFieldDCQueryModelDTO(entityItemInfoSearchDTO), metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityId(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
            }

            result = resultEntity.getObj();
            // Empty data returns early on other platforms. On "Standard" it still goes through
            // handleInfoItemsData, so fieldStructure is sorted even when there are no rows.
            if (result == null || result.getData() == null || (result.getData().isEmpty() && !"Standard".equals(entityItemInfoSearchDTO.getPlatCode()))) {
                return ResultEntity.successMessage(result);
            }
            // 返回字段视图
            result = handleInfoItemsData(entityItemInfoSearchDTO, metadataEntityPO, resultEntity);
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * Loads every lookup table for the returned rows once, then decorates each row. Status sync
     * runs only outside "Standard" and only when isSyncFieldStatus is TRUE.
     */
    private MetadataItemAndValueVO handleInfoItemsData(EntityItemInfoSearchDTO entityItemInfoSearchDTO, MetadataEntityPO metadataEntityPO, ResultEntity<MetadataItemAndValueVO> resultEntity) {
        MetadataItemAndValueVO result = resultEntity.getObj();

        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataEntityInfoItemPOList(resultEntity);
        DataStructProvider dataStructProvider = getDataStructProvider(entityItemInfoSearchDTO, metadataEntityPO);
        List<DBColumnDTO> dbColumns = getDBColumns(dataStructProvider, entityItemInfoSearchDTO, metadataEntityPO.getEntityTableName());

        List<MetadataTypeVO> metadataTypeVOList = dataStandardClient.getMetadataTypeList(getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj();

        // 获取所有项数据项
        List<Long> dataItemIds = metadataEntityInfoItemPOList.stream().map(MetadataEntityInfoItemPO::getDataItemId).collect(Collectors.toList());
        List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj();
        // The merge function keeps the last entry for a duplicate dataItemId, so toMap does not
        // throw on repeated ids.
        Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList = metadataEntityDataItemVOList.stream().collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId, Function.identity(), (k1, k2) -> k2));
        // 获取所有数据项数据类型
        List<String> codeList = metadataEntityDataItemVOList.stream().map(MetadataEntityDataItemVO::getDataItemType).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap = dataStandardClient.getMetadataDataItemTypeByCodeList(codeList, getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(MetadataDataItemTypeVO::getTypeCode, Function.identity(), (k1, k2) -> k2));
        // 获取所有数据值域
        List<Long> codeTableIds = metadataEntityInfoItemPOList.stream().map(MetadataEntityInfoItemPO::getDataRange).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap = new HashMap<>();
        // The code-table lookup is skipped when no info item has a data range, leaving the map
        // empty.
        if (codeTableIds != null && !codeTableIds.isEmpty()) {
            allMetadataCommonCodeVOMap = dataStandardClient.getMetadataCommonCodeByIds(codeTableIds, getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(MetadataCommonCodeVO::getCodeTableId, Function.identity(), (k1, k2) -> k2));
        }
        // 获取所有数据规则
        Map<Long, RuleConfigVO> allRuleConfigIdNames = dataStandardClient.getAllRuleConfigNameAndScope(getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj().stream().collect(Collectors.toMap(RuleConfigVO::getId, Function.identity(), (k1, k2) -> k2));

        // 字段顺序
        int count = 0;
        // 分页起始序号
        try {
            if (entityItemInfoSearchDTO != null && entityItemInfoSearchDTO.getQuery() != null) {
                Integer pageIndex = entityItemInfoSearchDTO.getQuery().getPageIndex();
                Integer pageSize = entityItemInfoSearchDTO.getQuery().getPageSize();
                if (pageIndex != null && pageSize != null) {
                    count = pageIndex * pageSize;
                }
            }
        } catch (Exception e) {
            LogHelper.error("获取entityItemInfoSearchDTO分页参数失败, 具体错误信息：" + ExceptionUtil.getStackTraceMsg(e));
        }

        List<MetadataFieldVO> metadataFieldVOList = new ArrayList<>();
        Map<Long, HandleInfoItemStatusDTO> handleInfoItemStatusMap = new HashMap<>();
        // count is passed by value, so the per-row increments inside handleInfoItemData do not
        // change it here.
        List<Map<String, Object>> data = handleInfoItemData(entityItemInfoSearchDTO, metadataEntityPO, result, metadataEntityInfoItemPOList, metadataTypeVOList, allMetadataCommonCodeVOMap, allRuleConfigIdNames, codeTableIds, metadataEntityDataItemVOList, handleInfoItemStatusMap, count, dbColumns, dataStructProvider, allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap, metadataFieldVOList);
        result.setData(data);
        // handleInfoItemStatusMap and metadataFieldVOList are filled by handleInfoItemData and are
        // only read here.
        if (!"Standard".equals(entityItemInfoSearchDTO.getPlatCode())) {
            if(DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsSyncFieldStatus())){
                handleInfoItemStatus(metadataEntityInfoItemPOList, handleInfoItemStatusMap, metadataFieldVOList, entityItemInfoSearchDTO.getTokenId(), metadataEntityPO, dataStructProvider, entityItemInfoSearchDTO.getIsResources());
            }
        }

        List<MetadataItemVO> fieldStructure = result.getFieldStructure();
        if (CollectionUtils.isNotEmpty(fieldStructure)) {
            // Replaces fieldStructure with a new list ordered by elementOrder.
            result.setFieldStructure(fieldStructure.stream().sorted(Comparator.comparing(MetadataItemVO::getElementOrder)).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * Row i of result data is paired with info item i, so both lists must have the same order and
     * the row list must not be longer. Returns only the rows kept. The row maps are changed in
     * place.
     */
    private List<Map<String, Object>> handleInfoItemData(EntityItemInfoSearchDTO entityItemInfoSearchDTO, MetadataEntityPO metadataEntityPO, MetadataItemAndValueVO result, List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList, List<MetadataTypeVO> metadataTypeVOList, Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap, Map<Long, RuleConfigVO> allRuleConfigIdNames, List<Long> codeTableIds, List<MetadataEntityDataItemVO> metadataEntityDataItemVOList, Map<Long, HandleInfoItemStatusDTO> handleInfoItemStatusMap, int count, List<DBColumnDTO> dbColumns, DataStructProvider dataStructProvider, Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList, Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap, List<MetadataFieldVO> metadataFieldVOList) {
        List<Map<String, Object>> data = new ArrayList<>();

        for (int i = 0; i < result.getData().size(); i++) {
            // count is incremented for every row, including skipped system-field rows, so the
            // sequence numbers of kept rows can have gaps.
            count++;
            MetadataEntityInfoItemPO metadataEntityInfoItem = metadataEntityInfoItemPOList.get(i);
            Map<String, Object> fieldFinal = result.getData().get(i);
            // fieldFinal and field hold the same map, so puts through field also change the row
            // inside result.
            Map<String, Object> field = result.getData().get(i);
            // 获取数据项的最新名称
            Optional<MetadataEntityDataItemVO> metadataEntityDataItemVO = metadataEntityDataItemVOList.stream().filter(f -> f.getDataItemId().toString().equals(fieldFinal.get("lzdc_sys_data_item_id").toString())).findFirst();
            // The displayed name is replaced only when the matching data item has a non-blank
            // code.
            if (metadataEntityDataItemVO != null && metadataEntityDataItemVO.isPresent() && org.springframework.util.StringUtils.hasText(metadataEntityDataItemVO.get().getDataItemCode())) {
                field.put("dataItemCNName", metadataEntityDataItemVO.get().getDataItemCnName());
            }

            Boolean isSysField = ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).isSystemField(field.get("lzdc_sys_field_name").toString());

            if (DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView()) || !isSysField) {
                if (field.containsKey("lzdc_sys_data_range") && field.get("lzdc_sys_data_range") != null && !org.springframework.util.StringUtils.isEmpty(field.get("lzdc_sys_data_range").toString())) {
                    // This lookup uses the request platCode rather than getDefaultCode.
                    // codeTableName is set only when the lookup returns entries. Matched names are
                    // joined with commas in lookup order.
                    List<MetadataCommonCodeVO> commonCodeItemVOs = dataStandardClient.getMetadataCommonCodeByIds(codeTableIds, entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId()).getObj();
                    List<String> dataRange = new ArrayList<>();
                    if (commonCodeItemVOs != null && !commonCodeItemVOs.isEmpty()) {
                        for (int j = 0; j < commonCodeItemVOs.size(); j++) {
                            if (field.get("lzdc_sys_data_range").toString().contains(commonCodeItemVOs.get(j).getCodeTableId().toString())) {
                                dataRange.add(commonCodeItemVOs.get(j).getCodeTableName());
                            }
                        }
                        field.put("codeTableName", String.join(",", dataRange));
                    }
                }
                HandleInfoItemStatusDTO handleInfoItemStatusDTO = new HandleInfoItemStatusDTO();
                handleInfoItemStatusDTO.setInfoItemId(metadataEntityInfoItem.getInfoItemId());
                // A null stored status counts as 0 when compared with the newly computed status.
                int oldItemStatus = metadataEntityInfoItem.getInfoItemStatus() == null ? 0 : metadataEntityInfoItem.getInfoItemStatus();
                handleInfoItemStatusDTO.setOldItemStatus(oldItemStatus);
                // Entries are keyed by infoItemId, so a repeated id keeps only the last row's
                // old/new pair.
                handleInfoItemStatusMap.put(handleInfoItemStatusDTO.getInfoItemId(), handleInfoItemStatusDTO);

                // 集中查询，获取整体实体的数据项状态
                MetadataFieldVO vo = getMetadataFieldVOForStatus(metadataEntityInfoItem, dbColumns, metadataTypeVOList, dataStructProvider, entityItemInfoSearchDTO, metadataEntityPO, allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap, allMetadataCommonCodeVOMap, allRuleConfigIdNames, count);
                handleInfoItemStatusDTO.setNewItemStatus(vo.getInfoItemStatus());
                metadataFieldVOList.add(vo);

                field.put("lzdc_sys_data_type", vo.getDataType());
                field.put("lzdc_sys_data_item_code", vo.getDataItemCode());
                // 日期时间类型不返回长度
                field.put("lzdc_sys_data_length", vo.getDataType().equals("DateTime") ? null : vo.getDataLength());
                field.put("lzdc_sys_data_scale", vo.getDataScale());
                field.put("lzdc_sys_data_rule_description", vo.getDataRuleName());
                field.put("lzdc_sys_sync_status", vo.getInfoItemStatus());
                field.put("notAvailableRules", vo.getNotAvailableRules());
                field.put("sequentialField", vo.getSequentialField());
                // 判断是否封装
                Map<Long, MetadataCommonCodeVO> metadataCommonCodeVOMap = processCodeTableIds(entityItemInfoSearchDTO, codeTableIds);

                // 对MetadataCommonCode进行处理
                processMetadataCommonCode(metadataCommonCodeVOMap, vo, field);

                data.add(field);
            }
        }
        return data;
    }

    /**
     * isFieldEncapsulated is written only when the field's data range maps to a known code table.
     * Otherwise the key is left absent, not set to FALSE.
     */
    public void processMetadataCommonCode(Map<Long, MetadataCommonCodeVO> metadataCommonCodeVOMap, MetadataFieldVO vo, Map<String, Object> field) {
        if (!ObjectUtils.isEmpty(metadataCommonCodeVOMap)) {
            MetadataCommonCodeVO commonCodeVO = metadataCommonCodeVOMap.get(vo.getDataRange());
            if (commonCodeVO != null) {
                // 设置字段是否封装
                setFieldEncapsulation(field, Objects.equals(commonCodeVO.getCodeTableState(), DCConst.CodeTableState.HAVE_SEALED));
            }
        }
    }

    // 设置字段是否封装
    private void setFieldEncapsulation(Map<String, Object> field, boolean isEncapsulated) {
        field.put("isFieldEncapsulated", isEncapsulated ? DCConst.TRUE : DCConst.FALSE);
    }

    /**
     * Any failure falls back to an empty map after logging. That includes a remote error, a null
     * result, or a duplicate codeTableId that makes toMap throw. With an empty map no row gets an
     * encapsulation flag.
     */
    public Map<Long, MetadataCommonCodeVO> processCodeTableIds(EntityItemInfoSearchDTO entityItemInfoSearchDTO, List<Long> dataRanges) {
        try {
            // 调用远程接口获取结果, 进行异常处理
            List<MetadataCommonCodeVO> commonCodeVOs = getBatchMetadataCommonCode(entityItemInfoSearchDTO, dataRanges);
            // 将结果转为取得数据并转换为Map
            Map<Long, MetadataCommonCodeVO> commonCodeMap = commonCodeVOs.stream().collect(Collectors.toMap(MetadataCommonCodeVO::getCodeTableId, Function.identity()));
            return commonCodeMap;
        } catch (Exception e) {
            // 记录日志并返回空Map
            CommonLogHelper.consoleError(ExceptionUtil.getStackTraceMsg(e), "dataStandardClient远程连接错误", DCConst.ServerClientType.RESOURCE);
            return Collections.emptyMap();
        }
    }

    // 获取批量元数据公共代码
    private List<MetadataCommonCodeVO> getBatchMetadataCommonCode(EntityItemInfoSearchDTO entityItemInfoSearchDTO, List<Long> dataRanges) {
        return dataStandardClient.getMetadataCommonCodeByIds(dataRanges, entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId()).getObj();
    }

    /**
     * Copies the stored info item into a field VO, then lets getMetadataFieldVO fill type, length,
     * status and the other derived values. The last argument turns status computation on only when
     * isSyncFieldStatus is TRUE.
     */
    private MetadataFieldVO getMetadataFieldVOForStatus(MetadataEntityInfoItemPO metadataEntityInfoItem, List<DBColumnDTO> dbColumns, List<MetadataTypeVO> metadataTypeVOList, DataStructProvider dataStructProvider, EntityItemInfoSearchDTO entityItemInfoSearchDTO, MetadataEntityPO metadataEntityPO, Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList, Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap, Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap, Map<Long, RuleConfigVO> allRuleConfigIdNames, Integer count) {
        MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
        BeanUtils.copyProperties(metadataEntityInfoItem, metadataFieldVO);
        metadataFieldVO.setInEntityOrder(metadataEntityInfoItem.getInfoItemOrder());
        metadataFieldVO.setInfoItemDescription(metadataEntityInfoItem.getDescription());
        // A missing DataStructProvider passes a null database type.
        MetadataFieldVO vo = getMetadataFieldVO(metadataEntityInfoItem, metadataFieldVO, dbColumns, metadataTypeVOList, dataStructProvider != null ? dataStructProvider.getDbType() : null, getDefaultCode(), entityItemInfoSearchDTO.getTokenId(), metadataEntityPO.getEntityTableName(), allMetadataEntityDataItemVOList, allMetadataDataItemTypeMap, allMetadataCommonCodeVOMap, DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsSyncFieldStatus()));
        setDataRuleName(vo, allRuleConfigIdNames);
        vo.setInfoItemStatus(vo.getInfoItemStatus());
        vo.setIsRequired(metadataEntityInfoItem.getIsRequired());
        // count is the row's sequence number within the whole result, not within the page.
        vo.setSequentialField(count);
        return vo;
    }

    /**
     * Builds the remote query and adds a filter group that limits rows to the requested entityId.
     */
    public DCQueryModelDTO getFieldDCQueryModelDTO(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
        // The query is copied after the search DTO, so its values overwrite any same-named
        // properties.
        BeanUtils.copyProperties(entityItemInfoSearchDTO, dcQueryModelDTO);
        // getQuery() must not be null, because Spring's copyProperties rejects a null source.
        BeanUtils.copyProperties(entityItemInfoSearchDTO.getQuery(), dcQueryModelDTO);
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterFieldDTO filter = new FilterFieldDTO();
        filter.setFieldName("lzdc_sys_entity_id");
        filter.setFieldValue(entityItemInfoSearchDTO.getEntityId());
        filter.setFieldType(40);
        filter.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
        filterFields.add(filter);
        filterGroupModelDTO.setFilterFields(filterFields);
        filterGroupModelDTO.setLogicType(DCConst.MetadataInfoValue.EQUIVALENT);
        // With no incoming filter model, a new one with logicType 0 is created to hold the entity
        // filter group.
        if (dcQueryModelDTO.getFilterModel() == null) {
            FilterModelDTO filterModelDTO = new FilterModelDTO();
            List<FilterGroupModelDTO> filterGroupModel = new ArrayList<>();
            filterModelDTO.setFilterGroupModel(filterGroupModel);
            filterModelDTO.setLogicType(0);
            dcQueryModelDTO.setFilterModel(filterModelDTO);
        }
        // copyProperties is a shallow copy, so an existing filter model is shared with the
        // caller's query. Each call therefore appends one more entity filter group to that shared
        // list.
        dcQueryModelDTO.getFilterModel().getFilterGroupModel().add(filterGroupModelDTO);
        return dcQueryModelDTO;
    }

    private Map<String, MetadataDataItemTypeVO> getAllMetadataDataItemTypeMap(String tokenId, List<MetadataEntityDataItemVO> metadataEntityDataItemVOList) {
        // Type codes are made distinct. An empty list skips the remote call.
        List<String> codeList = metadataEntityDataItemVOList.stream().map(MetadataEntityDataItemVO::getDataItemType).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        //获取编码和描述信息映射
        List<MetadataDataItemTypeVO> metadataDataItemTypeVOList = codeList.isEmpty() ? null : dataStandardClient.getMetadataDataItemTypeByCodeList(codeList, getDefaultCode(), tokenId).getObj();

        // Returns null rather than an empty map when there are no codes or the service returns no
        // object. With duplicate type codes the later entry wins.
        return metadataDataItemTypeVOList != null ? metadataDataItemTypeVOList.stream().collect(Collectors.toMap(MetadataDataItemTypeVO::getTypeCode, Function.identity(), (k1, k2) -> k2) ) : null;
    }


    private List<Map<String, Object>> getNotSysData(ResultEntity<MetadataItemAndValueVO> resultEntity) {
        List<Map<String, Object>> resultMap = new ArrayList<>();

        // Any non-zero result code gives an empty list. On code 0, the result object is assumed to
        // be present.
        if(resultEntity.getCode() != 0) {
            return resultMap;
        }

        MetadataItemAndValueVO metadataVO = resultEntity.getObj();

        List<Map<String, Object>> data = metadataVO.getData();

        if(CollectionUtils.isEmpty(data)){
            return resultMap;
        }

        for (Map<String, Object> tempData : data){
            Map<String, Object> tempMap = new HashMap<>();

            // Keys in FIELD_NAME are dropped. Empty values become null and the rest are turned
            // into strings.
            for(String key:tempData.keySet()){
                if(!FIELD_NAME.contains(key))
                    tempMap.put(key, org.springframework.util.StringUtils.isEmpty(tempData.get(key)) ? null : String.valueOf(tempData.get(key)));
            }

            resultMap.add(tempMap);
        }

        return resultMap;
    }

    private List<MetadataEntityInfoItemPO> getMetadataEntityInfoItemPOList(ResultEntity<MetadataItemAndValueVO> resultEntity) {
        return MetadataManager.getMetadataEntityInfoItemPOList(resultEntity);
    }

    /**
     * 依据实体Id，获取查询模型DTO
     */
    private DCQueryModelDTO getDCQueryModelDTOForInfoItem(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
        FilterModelDTO filterModelDTO = new FilterModelDTO();
        List<FilterGroupModelDTO> filterGroupModelDTOList = new ArrayList<>();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        QueryModelDTO query = entityItemInfoSearchDTO.getQuery();
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        // With a query, paging and sorting are copied and one equality filter on
        // lzdc_sys_entity_id is placed in a single group. Without a query, only the entity id
        // condition is built.
        if (query != null) {
            dcQueryModelDTO.setPageIndex(query.getPageIndex());
            dcQueryModelDTO.setPageSize(query.getPageSize());
            dcQueryModelDTO.setSortModels(query.getSortModels());
            FilterFieldDTO tempField = new FilterFieldDTO();
            tempField.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
            tempField.setFieldType(40);
            tempField.setFieldName("lzdc_sys_entity_id");
            tempField.setFieldValue(entityItemInfoSearchDTO.getEntityId());
            filterFields.add(tempField);
            filterGroupModelDTO.setFilterFields(filterFields);
            filterGroupModelDTO.setLogicType(0);
            filterGroupModelDTOList.add(filterGroupModelDTO);
            filterModelDTO.setFilterGroupModel(filterGroupModelDTOList);
            dcQueryModelDTO.setFilterModel(filterModelDTO);
        } else {
            dcQueryModelDTO = getDCQueryModelByOneCondition(entityItemInfoSearchDTO.getEntityId(), "lzdc_sys_entity_id");
        }
        return dcQueryModelDTO;
    }

    /**
     * 构造DataStructProvider获取数据源连接
     */
    private DataStructProvider getDataStructProvider(EntityItemInfoSearchDTO entityItemInfoSearchDTO, MetadataEntityPO metadataEntityPO) {
        // Returns null when the connection can't be built, including when no sync task is found.
        // The exception is only logged, so callers must handle null.
        DataStructProvider dataStructProvider = null;

        // This lookup sits outside the try, so its failures reach the caller instead of giving a
        // null provider.
        MetadataDirectoryPO directory = MetadataManager.selectDirectoryByDirectoryId(metadataEntityPO.getDirectoryId(), getDefaultCode(), entityItemInfoSearchDTO.getIsResources());
        try {
            // For copy-table directories, the database name comes from the sync task's target
            // database rather than from the entity's data source alone.
            if (Objects.equals(DCConst.MetadataDirectoryType.COPY_TABLE, directory.getDirectoryType())) {
                DataSyncTaskTablesPO syncTaskTable = iDataSyncDao.selectOneByTargetTableDirectoryId(metadataEntityPO.getDirectoryId());

                DataSourceDTO datasource = getDataSourcePO(entityItemInfoSearchDTO.getPlatCode(),metadataEntityPO.getDataSourceId(), null, syncTaskTable.getTargetDatabaseName(), metadataEntityPO.getDataSchemaName()).getObj();
                dataStructProvider = DataStructProvider.getDataBaseProvider(datasource).getObj();
            }
            else {
                dataStructProvider = getDataBaseProviderByDataSourceId(metadataEntityPO.getDataSourceId());
            }
        }
        catch (Exception e) {
            LogHelper.error("获取数据源连接失败，具体原因：" + ExceptionUtil.getStackTraceMsg(e));
        }

        return dataStructProvider;
    }

    /**
     * 处理信息项同步状态
     */
    @Override
    public void handleInfoItemStatus(List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList, Map<Long, HandleInfoItemStatusDTO> handleInfoItemStatusMap, List<MetadataFieldVO> metadataFieldVOList, String tokenId, MetadataEntityPO metadataEntityPO, DataStructProvider dataStructProvider, Integer dataCategory) {
        //相同物理字段名，只能存在一个同步状态
        Map<String, List<MetadataEntityInfoItemPO>> metadataEntityInfoItemMap = metadataEntityInfoItemPOList.stream().collect(Collectors.groupingBy(MetadataEntityInfoItemPO::getDataItemName));

        for (Map.Entry<String, List<MetadataEntityInfoItemPO>> entry : metadataEntityInfoItemMap.entrySet()) {
            List<MetadataEntityInfoItemPO> sameDataItemNameInfoItemList = entry.getValue();

            // Only items already marked synced take part, so a name with one synced item and any
            // number of unsynced ones is left alone.
            sameDataItemNameInfoItemList = sameDataItemNameInfoItemList.stream().filter(s -> DCConst.TRUE.equals(s.getInfoItemStatus())).collect(Collectors.toList());

            if(sameDataItemNameInfoItemList.size() > 1) {
                LogHelper.info("【" + metadataEntityPO.getEntityTableName() + "】" + "存在相同物理字段名的信息项，" + JSON.toJSONString(sameDataItemNameInfoItemList));

                for (int i=0; i < sameDataItemNameInfoItemList.size(); i++) {
                    // Every synced item needs an entry in handleInfoItemStatusMap, or setting the
                    // new status fails on a null entry.
                    HandleInfoItemStatusDTO handleInfoItemStatusDTO = handleInfoItemStatusMap.get(sameDataItemNameInfoItemList.get(i).getInfoItemId());
                    //保留第一个已同步的信息项
                    if (i == 0) {
                        handleInfoItemStatusDTO.setNewItemStatus(DCConst.TRUE);
                    }
                    //其余全部变更为未同步状态
                    else {
                        // Lookup fails with an exception unless metadataFieldVOList holds a field
                        // with this info item id, so the field list must cover every synced
                        // duplicate.
                        metadataFieldVOList.stream().filter(s -> s.getInfoItemId().equals(handleInfoItemStatusDTO.getInfoItemId())).findFirst().get().setInfoItemStatus(DCConst.FALSE);
                        handleInfoItemStatusDTO.setNewItemStatus(DCConst.FALSE);
                    }
                }
            }
        }
        //同一字段名不允许有多个记录状态为已同步

        for (Map.Entry<Long, HandleInfoItemStatusDTO> entry : handleInfoItemStatusMap.entrySet()) {
            HandleInfoItemStatusDTO handleInfoItemStatusDTO = entry.getValue();

            //如果新同步状态与旧同步状态不同，则刷新
            if (!handleInfoItemStatusDTO.getNewItemStatus().equals(handleInfoItemStatusDTO.getOldItemStatus())) {
                // Every map key must match an item in metadataEntityInfoItemPOList, otherwise the
                // lookup throws.
                MetadataEntityInfoItemPO metadataEntityInfoItem = metadataEntityInfoItemPOList.stream().filter(s -> s.getInfoItemId().equals(handleInfoItemStatusDTO.getInfoItemId())).findFirst().get();
                metadataEntityInfoItem.setInfoItemStatus(handleInfoItemStatusDTO.getNewItemStatus());

                //将已变更同步状态的信息项以新增或者更新方式持久化
                LogHelper.info("开始更新【" + metadataEntityPO.getEntityTableName() + "】" + "-字段【" + metadataEntityInfoItem.getDataItemName() + "的同步状态为：" + (DCConst.TRUE.equals(handleInfoItemStatusDTO.getOldItemStatus()) ? "已同步" : "未同步"));
                MetadataManager.saveCommonField(metadataEntityInfoItem, metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityId(), getDefaultCode(), dataCategory, tokenId, null);
                LogHelper.info("结束更新【" + metadataEntityPO.getEntityTableName() + "】" + "-字段【" + metadataEntityInfoItem.getDataItemName() + "的同步状态为：" + (DCConst.TRUE.equals(handleInfoItemStatusDTO.getNewItemStatus()) ? "已同步" : "未同步"));


                // Promotion raises the data item's sync instance count by one and sends a sync
                // message for this single item.
                if (DCConst.TRUE.equals(handleInfoItemStatusDTO.getNewItemStatus())) {
                    //由未同步变为已同步，则将同步实例数+1
                    dataStandardClient.updateSyncInstanceCount(metadataEntityInfoItem.getDataItemId(), true, getDefaultCode(), tokenId);
                    logSystemInfo("【" + metadataEntityPO.getEntityTableName() + "】-字段【" + metadataEntityInfoItem.getDataItemName() + "】与实际物理字段作对比，符合规则，从【未同步】变为【同步】", getDefaultCode(), tokenId);

                    List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = new ArrayList<>();
                    metadataEntityInfoItemList.add(metadataEntityInfoItem);

                    ((IInfoItemSync)ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).sendSyncInformationToDBMsg(metadataEntityInfoItemList, tokenId);
                }
                else {
                    //若从已同步改为未同步时，判断目前物理表是否存在，若存在则说明物理表字段发生变更
                    dataStandardClient.updateSyncInstanceCount(metadataEntityInfoItem.getDataItemId(), false, getDefaultCode(), tokenId);

                    // The demotion reason depends on the connection: a null provider is reported
                    // as a lost connection, a missing table as a missing table, and anything else
                    // as a changed table.
                    if (dataStructProvider != null) {
                        if (!dataStructProvider.isExistsTable(metadataEntityPO.getEntityTableName())) {
                            logSystemInfo("【" + metadataEntityPO.getEntityTableName() + "】-字段【" + metadataEntityInfoItem.getDataItemName() + "】从【同步】变为【未同步】,因为该数据源下不存在物理表导致", getDefaultCode(), tokenId);
                        }
                        else {
                            logSystemInfo("【" + metadataEntityPO.getEntityTableName() + "】-字段【" + metadataEntityInfoItem.getDataItemName() + "】从【同步】变为【未同步】,因为物理表变更导致", getDefaultCode(), tokenId);
                        }
                    }
                    else {
                        logSystemInfo("【" + metadataEntityPO.getEntityTableName() + "】-字段【" + metadataEntityInfoItem.getDataItemName() + "】从【同步】变为【未同步】,因为数据库连接断开导致", getDefaultCode(), tokenId);
                    }
                }
            }
        }
    }

  /**
   * 按实体ID查询信息项(面向数据资源)
   */
	@Override
	public ResultEntity<List<MetadataFieldVO>> getMetadataFieldEntity(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
		List<MetadataFieldVO> metadataFieldVOList = new ArrayList<MetadataFieldVO>();
		// For a Long, isEmpty is true only for null. A missing entity id returns success with an
		// empty list.
		if (!org.springframework.util.StringUtils.isEmpty(entityItemInfoSearchDTO.getEntityId())) {
			MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(entityItemInfoSearchDTO.getEntityId(),
					entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
			// An unknown entity id gives an error result, not an empty list.
			if (metadataEntityPO == null) {
				return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode()),
						StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
			}
			ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(getDCQueryModelDTOForInfoItem(entityItemInfoSearchDTO),
					metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityId(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
			List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataEntityInfoItemPOList(resultEntity);
			// 查询物理表结构
			DataStructProvider dataStructProvider = getDataStructProvider(entityItemInfoSearchDTO, metadataEntityPO);
			List<DBColumnDTO> dbColumns = getDBColumns(dataStructProvider, entityItemInfoSearchDTO,
					metadataEntityPO.getEntityTableName());
			// 一次性处理数据信息
			List<MetadataTypeVO> metadataTypeVOList = (List<MetadataTypeVO>) dataStandardClient
					.getMetadataTypeList(getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj();

			if (CollectionUtils.isNotEmpty(metadataEntityInfoItemPOList)) {
				// 查询每个信息项对应的数据项，使用信息项外键Id
				List<Long> dataItemIds = metadataEntityInfoItemPOList.stream()
						.map(MetadataEntityInfoItemPO::getDataItemId).collect(Collectors.toList());
				List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = (List<MetadataEntityDataItemVO>) dataStandardClient
						.getMetadataEntityDataItemByIds(dataItemIds, getDefaultCode(), entityItemInfoSearchDTO.getTokenId()).getObj();
				// Duplicate data item ids keep the last VO, so toMap does not throw on repeats.
				// The same rule holds for the code table and rule maps below.
				Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList = metadataEntityDataItemVOList.stream()
						.collect(Collectors.toMap(MetadataEntityDataItemVO::getDataItemId, Function.identity(),
								(k1, k2) -> k2));
				// 提前加载数据项类型
				Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap = getAllMetadataDataItemTypeMap(entityItemInfoSearchDTO.getTokenId(),
						metadataEntityDataItemVOList);
				// 面向信息项数据范围批量查询接口
				List<Long> codeTableIds = metadataEntityInfoItemPOList.stream()
						.map(MetadataEntityInfoItemPO::getDataRange).collect(Collectors.toList()).stream().distinct()
						.collect(Collectors.toList());
				Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap = new HashMap<>();
				// The code table lookup runs only when there are ids. Otherwise the map stays
				// empty, and getMetadataFieldVO still receives a non-null map.
				if (codeTableIds != null && !codeTableIds.isEmpty()) {
					allMetadataCommonCodeVOMap = ((List<MetadataCommonCodeVO>) dataStandardClient
							.getMetadataCommonCodeByIds(codeTableIds, getDefaultCode(), entityItemInfoSearchDTO.getTokenId())
							.getObj())
							.stream().collect(Collectors.toMap(MetadataCommonCodeVO::getCodeTableId,
									Function.identity(), (k1, k2) -> k2));
				}
				//数据标准一次性获取所有数据标准规则并生成Map
				Map<Long, RuleConfigVO> allRuleConfigIdNames = ((List<RuleConfigVO>) dataStandardClient.getAllRuleConfigNameAndScope(getDefaultCode(),
						entityItemInfoSearchDTO.getTokenId()).getObj())
						.stream()
						.collect(Collectors.toMap(RuleConfigVO::getId, Function.identity(), (k1, k2) -> k2));

				int count = 0;
				// 第二间页的数值将不以0开始
				try {
					// Row numbers continue across pages: with pageIndex 2 and pageSize 10, count
					// starts at 20 and the first row on the page is numbered 21. If either value
					// is null, numbering starts at 1.
					if (entityItemInfoSearchDTO != null && entityItemInfoSearchDTO.getQuery() != null) {
						Integer pageIndex = entityItemInfoSearchDTO.getQuery().getPageIndex();
						Integer pageSize = entityItemInfoSearchDTO.getQuery().getPageSize();
						if (pageIndex != null && pageSize != null) {
							count = pageIndex * pageSize;
						}
					}
				} catch (Exception e) {
					LogHelper.error("获取entityItemInfoSearchDTO分页参数失败, 具体错误信息：" + ExceptionUtil.getStackTraceMsg(e));
				}
				//记录信息项状态修改前后对象
                Map<Long, HandleInfoItemStatusDTO> handleInfoItemStatusMap = new HashMap<>();
				int countNum = 0;
				for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemPOList) {
					//判断系统字段处理
                    Boolean isSysField = ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).isSystemField(metadataEntityInfoItem.getInfoItemName());
					// System fields are left out unless the request is a view request.
					if (!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView()) && isSysField) {
						continue;
					}
					// 修改信息时记录信息项原状态和新状态，后续更新时用到
                    HandleInfoItemStatusDTO handleInfoItemStatusDTO = null;
                    try {
                        handleInfoItemStatusDTO = HandleInfoItemStatusDTO.class.newInstance();
                    } catch (Exception e) {
                    }
                    handleInfoItemStatusDTO.setInfoItemId(metadataEntityInfoItem.getInfoItemId());
                    int oldItemStatus = metadataEntityInfoItem.getInfoItemStatus();
                    handleInfoItemStatusDTO.setOldItemStatus(oldItemStatus);
					// Entries are keyed by info item id; if an id repeats, the later item's entry
					// replaces the earlier one.
					handleInfoItemStatusMap.put(handleInfoItemStatusDTO.getInfoItemId(), handleInfoItemStatusDTO);//保存信息项状态对象

                    MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
					BeanUtils.copyProperties(metadataEntityInfoItem, metadataFieldVO);
					metadataFieldVO.setInEntityOrder(metadataEntityInfoItem.getInfoItemOrder());
					metadataFieldVO.setInfoItemDescription(metadataEntityInfoItem.getDescription());
					// The database type is null when no data structure provider exists.
					MetadataFieldVO vo = getMetadataFieldVO(metadataEntityInfoItem, metadataFieldVO, dbColumns,
							metadataTypeVOList, dataStructProvider!=null?dataStructProvider.getDbType():null, entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId(),
							metadataEntityPO.getEntityTableName(), allMetadataEntityDataItemVOList,
							allMetadataDataItemTypeMap, allMetadataCommonCodeVOMap,DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsSyncFieldStatus()));
					//设置规则名称
					setDataRuleName(vo, allRuleConfigIdNames);

					// Status and required flag are set from the PO after getMetadataFieldVO and
					// setDataRuleName ran, so they override whatever those calls put on vo.
					vo.setInfoItemStatus(metadataEntityInfoItem.getInfoItemStatus());
					vo.setIsRequired(metadataEntityInfoItem.getIsRequired());
					//序列
					count++;
					// The number is raised only for rows that are kept, so skipped system fields
					// leave no gaps in the sequence.
					vo.setSequentialField(count);
					metadataFieldVOList.add(vo);
					//记录修改后状态
                    handleInfoItemStatusDTO.setNewItemStatus(vo.getInfoItemStatus());
				}

				// Status syncing against physical fields runs only when sync was requested and the
				// platform is not "Standard". It uses the old and new statuses recorded in the
				// loop.
				if (!"Standard".equals(entityItemInfoSearchDTO.getPlatCode()) && DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsSyncFieldStatus())) {
					//同步信息项状态，与对应的物理字段状态进行对比
					handleInfoItemStatus(metadataEntityInfoItemPOList, handleInfoItemStatusMap,
							metadataFieldVOList, entityItemInfoSearchDTO.getTokenId(), metadataEntityPO,
							dataStructProvider, entityItemInfoSearchDTO.getIsResources());
				}
			}
		}

		// This is also success when there are no info items or no entity id; the list is then
		// empty.
		return ResultEntity.successMessage(metadataFieldVOList);
	}

    /**
     * 查询物理表字段结构
     */
	private List<DBColumnDTO> getDBColumns(DataStructProvider dataStructProvider,
			EntityItemInfoSearchDTO entityItemInfoSearchDTO, String entityTableName) {
		List<DBColumnDTO> dbColumns = null;
		if (dataStructProvider != null) {
			dbColumns = dataStructProvider.getEntityDbTableStruct(entityTableName, null);
			// The data source and whether columns were found are logged only when a status sync is
			// requested.
			if (DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsSyncFieldStatus())) {//同步状态时，记录物理结构字段
				DataSourceDTO dataSourceDTO = dataStructProvider.currentDataSource;
				String infoMsg = "查询物理<" + entityTableName + ">字段信息,数据源信息:"
						+ JSON.toJSONString(dataSourceDTO);
				infoMsg = infoMsg+ "查询物理字段列为：" + ((dbColumns != null && !dbColumns.isEmpty()) ? "有值" : "无值");
				LogHelper.info(infoMsg);
			}
		}

		// The result is never null, so callers can iterate it without a check. With no provider or
		// no table structure, it is empty.
		if(dbColumns == null) {
        	dbColumns = new ArrayList();
        }

		return dbColumns;

	}

	/**
     * 按实体ID查询信息项(面向统一管理——信息项接口)
     */
	@Override
	public ResultEntity<List<MetadataFieldVO>> getInfoItemListForLZDP(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
		List<MetadataFieldVO> metadataFieldVOList = new ArrayList<>();//用于返回值
		// For non-view requests, system fields are filtered in the query and again in the loop at
		// 230.
		if(!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView())){
			//设置查询条件——过滤系统字段
			QueryModelDTO sysFieldQuery = getFilterSysFieldParam(entityItemInfoSearchDTO.getQuery());
			entityItemInfoSearchDTO.setQuery(sysFieldQuery);
		}
		Long parentInfoItemId = entityItemInfoSearchDTO.getParentInfoItemId();//父信息项外键
		// The platform code must be non-null here, since equalsIgnoreCase is called on it.
		Boolean isVerifyparentInfoItem = entityItemInfoSearchDTO.getPlatCode().equalsIgnoreCase("Manage"); //是否需要检验父子信息项
		//父子信息项查询相关参数的设置
		entityItemInfoSearchDTO = handleEntityItemInfoSearchDTO(isVerifyparentInfoItem,entityItemInfoSearchDTO,parentInfoItemId);

		Long entityId = entityItemInfoSearchDTO.getEntityId();
		if (!org.springframework.util.StringUtils.isEmpty(entityId)) {
			MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(entityId,
					entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
			if (metadataEntityPO == null) {
				return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode()),
						StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
			}
			DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
			BeanUtils.copyProperties(entityItemInfoSearchDTO.getQuery(), dcQueryModelDTO);

			List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(
					getDCQueryModelDTOForInfoItem(entityItemInfoSearchDTO),
					metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityId(), entityItemInfoSearchDTO.getIsResources(), entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId());
			//过滤创建状态为1的信息项
			metadataEntityInfoItemPOList = metadataEntityInfoItemPOList.stream().filter(item->item.getInfoItemStatus().intValue()==1).collect(Collectors.toList());

			if (CollectionUtils.isNotEmpty(metadataEntityInfoItemPOList)) {
				for (int j = 0; j < metadataEntityInfoItemPOList.size(); j++) {
					MetadataEntityInfoItemPO metadataEntityInfoItem = metadataEntityInfoItemPOList.get(j);
					//判断系统字段处理
					Boolean isSysField = ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).isSystemField(metadataEntityInfoItem.getInfoItemName());
					if (!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView()) && isSysField) {
						continue;
					}

					Long infoItemParentId = metadataEntityInfoItem.getInfoItemParentId();
					// An item is dropped only when the platform code is "Manage", a parent id was
					// requested, and the item's parent differs from it. In every other case it is
					// kept.
					if (!(isVerifyparentInfoItem && parentInfoItemId != null && !parentInfoItemId.equals(infoItemParentId))) { //如果父信息项不相同则不添加
						MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
						BeanUtils.copyProperties(metadataEntityInfoItem, metadataFieldVO);
						metadataFieldVO.setInEntityOrder(metadataEntityInfoItem.getInfoItemOrder());
						metadataFieldVO.setInfoItemDescription(metadataEntityInfoItem.getDescription());
						metadataFieldVO.setInfoItemStatus(metadataEntityInfoItem.getInfoItemStatus());
						metadataFieldVOList.add(getFieldInfo(metadataEntityInfoItem, metadataFieldVO, entityItemInfoSearchDTO.getPlatCode(), entityItemInfoSearchDTO.getTokenId()));
					}
				}
			}

		}
		return ResultEntity.successMessage(metadataFieldVOList);
	}


    /**
     * 给MetadataFieldVO赋值
     * @param metadataEntityInfoItem
     * @param metadataFieldVO
     * @param platCode
     * @param tokenId
     */
    @Override
    public MetadataFieldVO getMetadataFieldVO(
        MetadataEntityInfoItemPO metadataEntityInfoItem,
        MetadataFieldVO metadataFieldVO,
        List<DBColumnDTO> dbColumns,
        List<MetadataTypeVO> metadataTypeVOList,
        String dbType,
        String platCode,
        String tokenId,
        String tableName,
        Map<Long, MetadataEntityDataItemVO> allMetadataEntityDataItemVOList,
        Map<String, MetadataDataItemTypeVO> allMetadataDataItemTypeMap,
        Map<Long, MetadataCommonCodeVO> allMetadataCommonCodeVOMap,
        boolean isSyncFieldState
    ) {
        if (metadataEntityInfoItem.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = allMetadataEntityDataItemVOList.get(metadataEntityInfoItem.getDataItemId());
            // Starts from the stored status. It is replaced only when syncing and a same-named
            // physical column is found, so with no columns or no matching column the stored status
            // is kept, even though a "not synced" entry is logged.
            boolean isHasCreateTable = DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus());
            if (metadataEntityDataItemVO != null) {
                if (isSyncFieldState) {
                    DBColumnDTO sameNameField = null;
                    if (dbColumns != null && !dbColumns.isEmpty()) {
                        // Column names match the data item name ignoring case, and the first match
                        // wins when several differ only by case.
                        sameNameField = dbColumns.stream().filter(f -> f.getColumnName().equalsIgnoreCase(metadataEntityInfoItem.getDataItemName())).findFirst().orElse(null);
                        if (sameNameField != null) {
                            boolean checkDataTypeRet = checkDataType(metadataEntityDataItemVO, sameNameField, tokenId, metadataTypeVOList, dbType, true);
                            // 库表中是否必填
                            Integer dbFiledIsRequired = DCConst.TRUE.equals(sameNameField.getIsNullAble()) ? DCConst.FALSE : DCConst.TRUE;
                            // 目录表中的是否必填
                            Integer infoItemIsRequired = metadataEntityInfoItem.getIsRequired() != null ? metadataEntityInfoItem.getIsRequired() : DCConst.FALSE;
                            // Both sides are Integer, so equals compares values rather than boxed
                            // identity.
                            boolean checkFieldIsRequiredRet = dbFiledIsRequired.equals(infoItemIsRequired);
                            // Synced only when both the type check and the required check pass;
                            // either mismatch marks the item unsynced.
                            if (checkDataTypeRet && checkFieldIsRequiredRet) {
                                isHasCreateTable = true;
                            } else {
                                isHasCreateTable = false;
                            }
                            // Each failed check is logged separately, so one column can produce
                            // two entries.
                            if (!checkDataTypeRet) {
                                String infoItemMsg = "信息项 (类型：" + metadataEntityDataItemVO.getDataType() + ",长度：" + metadataEntityDataItemVO.getDataLength() +
                                    "小数位数：" + metadataEntityDataItemVO.getDataScale() + ")";
                                String dbFieldMsg = "物理字段 (类型：" + sameNameField.getDataType() + ",长度：" + sameNameField.getDataLength() +
                                    "小数位数：" + sameNameField.getScale() + ")";
                                logSystemInfo(
                                    "判断表【" + tableName + "】字段<" + metadataEntityInfoItem.getDataItemName() + ">是否同步结果为未同步，原因：字段类型、长度或者精度不同；" + infoItemMsg + " , " + dbFieldMsg + ")",
                                    platCode,
                                    tokenId
                                );
                            }
                            if (!checkFieldIsRequiredRet) {
                                String infoItemMsg = "信息项 (必填：" + metadataEntityInfoItem.getIsRequired() + ")";
                                logSystemInfo(
                                    "判断表【" + tableName + "】字段<" + metadataEntityInfoItem.getDataItemName() + ">是否同步结果为未同步，原因：是否必填不一致，" + infoItemMsg + ",",
                                    platCode,
                                    tokenId
                                );
                            }
                        } else {
                            logSystemInfo(
                                "判断表【" + tableName + "】字段<" + metadataEntityInfoItem.getDataItemName() + ">是否同步结果为未同步，原因：物理表中未找到对应字段，",
                                platCode,
                                tokenId
                            );
                        }
                    } else {
                        logSystemInfo(
                            "判断表【" + tableName + "】字段<" + metadataEntityInfoItem.getDataItemName() + ">是否同步结果为未同步，原因：无法连接到数据库或者未查询到物理库的字段信息，",
                            platCode,
                            tokenId
                        );

                    }
                    LogHelper.info("表【" + tableName + "】字段<" + metadataEntityInfoItem.getDataItemName() + ">旧的同步状态：" + (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus()) ? "已同步" : "未同步") + ",");
                    // Status is normalized to 1 or 0 here and set again after the copy below to
                    // the same value.
                    metadataEntityInfoItem.setInfoItemStatus(isHasCreateTable ? 1 : 0);
                    LogHelper.info("表【" + tableName + "】字段<" + metadataEntityInfoItem.getDataItemName() + ">新的同步状态：" + (DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus()) ? "已同步" : "未同步") + ",");
                }
                //获取信息项相关信息
                BeanUtils.copyProperties(metadataEntityDataItemVO, metadataFieldVO);
                metadataFieldVO.setDataItemCNName(metadataEntityDataItemVO.getDataItemCnName());
                metadataFieldVO.setDataRange(metadataEntityInfoItem.getDataRange());
                metadataFieldVO.setData_range_config(metadataEntityInfoItem.getData_range_config());
                metadataFieldVO.setDataRule(metadataEntityInfoItem.getDataRule());
                metadataFieldVO.setDataRuleName(null);
                metadataFieldVO.setDataItemName(metadataEntityInfoItem.getDataItemName());
                metadataFieldVO.setDataRuleDescription(metadataEntityInfoItem.getDataRuleDescription());
                metadataFieldVO.setInfoItemName(metadataEntityInfoItem.getInfoItemName());
                // Without syncing this still rewrites the stored status as 1 or 0, taken from the
                // TRUE check above.
                metadataEntityInfoItem.setInfoItemStatus(isHasCreateTable ? 1 : 0);
                if (metadataEntityInfoItem.getDataRange() != null) {
                    // If the range id has no code table entry, the range is cleared as well, so
                    // the VO never holds a range without a table name.
                    MetadataCommonCodeVO metadataCommonCodeVO = allMetadataCommonCodeVOMap.get(metadataEntityInfoItem.getDataRange());
                    if (metadataCommonCodeVO != null) {
                        metadataFieldVO.setCodeTableName(metadataCommonCodeVO.getCodeTableName());
                    }else {
                        metadataFieldVO.setCodeTableName(null);
                        metadataFieldVO.setDataRange(null);
                    }
                } else {
                    metadataFieldVO.setCodeTableName(null);
                }
                // A missing type defaults to "0" before the lookup below, which reads the type
                // from the field VO rather than the data item.
                if (metadataEntityDataItemVO.getDataItemType() == null) {
                    metadataFieldVO.setDataItemType("0");
                }
                MetadataDataItemTypeVO metadataDataItemTypeVO =  allMetadataDataItemTypeMap.get(metadataFieldVO.getDataItemType());
                if (metadataDataItemTypeVO != null) {
                    metadataFieldVO.setDataItemTypeName(metadataDataItemTypeVO.getName());
                }
            }
        }
        // Runs on every path, so even an info item with no data item id, or one not found in the
        // map, returns its status.
        metadataFieldVO.setInfoItemStatus(metadataEntityInfoItem.getInfoItemStatus());
        return metadataFieldVO;
    }


    /**
     * 给MetadataFieldVO赋值
     * @param metadataEntityInfoItem
     * @param metadataFieldVO
     * @param platCode
     * @param tokenId
     */
    private MetadataFieldVO getFieldInfo(MetadataEntityInfoItemPO metadataEntityInfoItem, MetadataFieldVO metadataFieldVO, String platCode, String tokenId) {

        // Same mapping as getMetadataFieldVO, but it makes a remote call per lookup instead of
        // using preloaded maps, and it does no sync check. An unmatched range leaves the copied
        // table name in place.
        if (metadataEntityInfoItem.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.
                getMetadataEntityDataItemById(metadataEntityInfoItem.getDataItemId(), platCode, tokenId).getObj();
            if (metadataEntityDataItemVO != null) {
                //获取信息项相关信息
                BeanUtils.copyProperties(metadataEntityDataItemVO, metadataFieldVO);
                metadataFieldVO.setDataItemCNName(metadataEntityDataItemVO.getDataItemCnName());
                metadataFieldVO.setInfoItemStatus(metadataEntityInfoItem.getInfoItemStatus());
                metadataFieldVO.setDataRange(metadataEntityInfoItem.getDataRange());
                metadataFieldVO.setDataRule(metadataEntityInfoItem.getDataRule());
                metadataFieldVO.setDataItemName(metadataEntityInfoItem.getDataItemName());
                metadataFieldVO.setDataRuleDescription(metadataEntityInfoItem.getDataRuleDescription());
                metadataFieldVO.setInfoItemName(metadataEntityInfoItem.getInfoItemName());

                if (metadataEntityInfoItem.getDataRange() != null) {
                    MetadataCommonCodeVO metadataCommonCodeVO = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(metadataEntityInfoItem.getDataRange(), platCode, tokenId).getObj();
                    if (metadataCommonCodeVO != null) {
                        metadataFieldVO.setCodeTableName(metadataCommonCodeVO.getCodeTableName());
                    }
                } else {
                    metadataFieldVO.setCodeTableName(null);
                }


                if (metadataEntityDataItemVO.getDataItemType() == null) {
                    metadataFieldVO.setDataItemType("0");
                }
                MetadataDataItemTypeVO metadataDataItemTypeVO = (MetadataDataItemTypeVO) dataStandardClient.getMetadataDataItemTypeByCode(metadataFieldVO.getDataItemType(), 1, platCode, tokenId).getObj();
                if (metadataDataItemTypeVO != null) {
                    metadataFieldVO.setDataItemTypeName(metadataDataItemTypeVO.getName());
                }
            }
        } else {
            // An info item without a data item id gets a null data item id on the VO.
            metadataFieldVO.setDataItemId(null);
        }

        return metadataFieldVO;
    }

    /**
     * 处理信息项列表查询
     *
     * @param isVerifyparentInfoItem 是否校验父ID
     * @param entityItemInfoSearchDTO 查询dto
     * @param parentInfoItemId 复合信息项ID
     * @return 组装后的查询对象
     */
    private  EntityItemInfoSearchDTO handleEntityItemInfoSearchDTO( Boolean isVerifyparentInfoItem, EntityItemInfoSearchDTO entityItemInfoSearchDTO, Long parentInfoItemId){

        // Unboxed directly, so the flag must not be null.
        if (isVerifyparentInfoItem) {
            QueryModelDTO queryModelDTO = entityItemInfoSearchDTO.getQuery() == null ? new QueryModelDTO() : entityItemInfoSearchDTO.getQuery();
            List<FilterFieldDTO> filterFields = new ArrayList<>();
            FilterFieldDTO filterFieldDTO1 = new FilterFieldDTO();
            filterFieldDTO1.setFieldName("infoitemparentid");
            filterFieldDTO1.setFieldType(40);
            filterFieldDTO1.setFieldValue(parentInfoItemId);
            // A null parent id still adds a filter, with operation type 100 instead of 20, so
            // callers always get a parent-id condition when verification is on.
            filterFieldDTO1.setOperationType(parentInfoItemId != null ? 20 : 100);
            filterFields.add(filterFieldDTO1);

            FilterGroupModelDTO filterGroupModel1 = new FilterGroupModelDTO();
            filterGroupModel1.setFilterFields(filterFields);
            filterGroupModel1.setLogicType(0);

            FilterModelDTO filterModelDTO = queryModelDTO.getFilterModel();
            if (filterModelDTO == null) {
                filterModelDTO = new FilterModelDTO();
                filterModelDTO.setFilterGroupModel(new ArrayList<>());
            }
            List<FilterGroupModelDTO> filterGroupModel = filterModelDTO.getFilterGroupModel();
            // Appends to any existing groups rather than replacing them. The caller's DTO and
            // query are modified in place.
            filterGroupModel.add(filterGroupModel1);
            filterModelDTO.setFilterGroupModel(filterGroupModel);
            queryModelDTO.setFilterModel(filterModelDTO);
            entityItemInfoSearchDTO.setQuery(queryModelDTO);
        }
        return entityItemInfoSearchDTO;
    }


    /**
     * 记录新增或修改信息项日志
     *
     * @param recordLogOfAddOrUpdateInfoItemDTO 对象
     * @return
     */
    @Override
    public ResultEntity<Boolean> recordLogOfAddOrUpdateInfoItem(RecordLogOfAddOrUpdateInfoItemDTO recordLogOfAddOrUpdateInfoItemDTO) {

        //获取数据资源及信息项详情
        MetadataEntityPO entity = MetadataManager.selectEntityByEntityId(recordLogOfAddOrUpdateInfoItemDTO.getEntityId(), recordLogOfAddOrUpdateInfoItemDTO.getIsResource(),recordLogOfAddOrUpdateInfoItemDTO.getPlatCode(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId());
        // Treated as a new item both when no id is given and when the lookup finds nothing.
        MetadataEntityInfoItemPO infoItem = null;
        if (recordLogOfAddOrUpdateInfoItemDTO.getInfoItemId() != null) {
            infoItem = getItemInfoById(recordLogOfAddOrUpdateInfoItemDTO.getInfoItemId(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId(), recordLogOfAddOrUpdateInfoItemDTO.getIsResource());
        }
        //获取父信息项详情
        MetadataEntityInfoItemPO pInfoItem = null;
        if (!org.springframework.util.StringUtils.isEmpty(recordLogOfAddOrUpdateInfoItemDTO.getpInfoItemId())) {
            pInfoItem = getItemInfoById(recordLogOfAddOrUpdateInfoItemDTO.getInfoItemId(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId(), recordLogOfAddOrUpdateInfoItemDTO.getIsResource());
        }
        //新增信息项
        if (infoItem == null) {
            // A compound type always gets the compound message, whether or not a parent was found.
            if (Objects.equals(recordLogOfAddOrUpdateInfoItemDTO.getInfoItemType(), DCConst.InfoItemType.COMPOUND)) {
                // New-item entries use getDefaultCode() as the platform code, while update entries
                // use the DTO's platform code.
                logSystemInfo("新增信息项 数据资源【" + entity.getEntityName() + "】中新增复合信息项【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemName() + "】", getDefaultCode(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId());
            } else {
                if (pInfoItem != null) {
                    logSystemInfo("新增信息项 数据资源【" + entity.getEntityName() + "】中复合信息项【" + pInfoItem.getInfoItemName() + "】下新增普通信息项【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemName() + "】", getDefaultCode(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId());
                } else {
                    logSystemInfo("新增信息项 数据资源【" + entity.getEntityName() + "】中新增普通信息项【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemName() + "】", getDefaultCode(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId());
                }
            }
        } else {
            //修改信息项
            String oldInfoName = org.springframework.util.StringUtils.hasText(infoItem.getInfoItemName()) ? infoItem.getInfoItemName() : "";
            // Null or blank old values become "", so a null new value still counts as a change and
            // is logged.
            String oldInfoCode = org.springframework.util.StringUtils.hasText(infoItem.getInfoItemCode()) ? infoItem.getInfoItemCode() : "";
            StringBuilder logInfo = new StringBuilder();
            if (!oldInfoName.equals(recordLogOfAddOrUpdateInfoItemDTO.getInfoItemName())) {
                if (pInfoItem != null) {
                    logInfo.append("修改信息项  数据资源【" + entity.getEntityName() + "】中复合信息项【" + pInfoItem.getInfoItemName() + "】下信息项名称从【" + oldInfoName + "】修改为【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemName() + "】");
                } else {
                    logInfo.append("修改信息项  数据资源【" + entity.getEntityName() + "】中信息项名称从【" + oldInfoName + "】修改为【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemName() + "】");
                }
            }
            if (!oldInfoCode.equals(recordLogOfAddOrUpdateInfoItemDTO.getInfoItemCode())) {
                // The code change gets the full prefix only when the name did not change.
                // Otherwise it is appended to the name message after a comma.
                if (logInfo.length() == 0) {
                    if (pInfoItem != null) {
                        logInfo.append("修改信息项 数据资源【" + entity.getEntityName() + "】中复合信息项【" + pInfoItem.getInfoItemName() + "】下信息项编码从【" + oldInfoCode + "】修改为【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemCode() + "】");
                    } else {
                        logInfo.append("修改信息项 数据资源【" + entity.getEntityName() + "】中信息项编码从【" + oldInfoCode + "】修改为【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemCode() + "】");
                    }
                } else {
                    logInfo.append(",信息项编码从【" + oldInfoCode + "】修改为【" + recordLogOfAddOrUpdateInfoItemDTO.getInfoItemCode() + "】");
                }
            }
            // An update that changes neither name nor code writes no log entry.
            if (logInfo.length() > 0) {
                logSystemInfo(logInfo.toString(), recordLogOfAddOrUpdateInfoItemDTO.getPlatCode(), recordLogOfAddOrUpdateInfoItemDTO.getTokenId());
            }

        }
        // Always reports success. No branch here returns a failure result.
        return ResultEntity.successMessage(true);
    }

    /**
     * Returns an empty list when building the where clause fails, and callers treat that as "no
     * items". An empty where clause selects every info item of the entity. Otherwise the ids come
     * from the data standard service rows, and each row must hold a numeric lzdc_sys_id, or the
     * parse throws.
     */
    private List<Long> getItemInfoIdsByQuery(ListDeleteModelDTO filterModel, Long entityId, String platCode,
                                             Integer isResources, String tokenId) {
        List<Long> ids = new ArrayList<>();
        ResultEntity<String> result = ListDeleteUtil.getListDeleteWhere(filterModel, dbType);
        if (result.getCode() == 0) {
            if (org.springframework.util.StringUtils.isEmpty(result.getObj())) {
                List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(entityId,isResources,platCode, tokenId);
                ids = metadataEntityInfoItemPOList.stream().map(MetadataEntityInfoItemPO::getInfoItemId).collect(Collectors.toList());
            } else {
                MetadataItemAndValueVO metadataItemAndValueVO = (MetadataItemAndValueVO) dataStandardClient.getFieldWithElementBySelect(filterModel, entityId, isResources, platCode, tokenId).getObj();
                if (metadataItemAndValueVO != null && metadataItemAndValueVO.getData() != null && !metadataItemAndValueVO.getData().isEmpty()) {
                    for (Map<String, Object> data : metadataItemAndValueVO.getData()) {
                        ids.add(Long.valueOf(data.get("lzdc_sys_id").toString()));
                    }
                }
            }
        }
        return ids;
    }

    @Override
    public ResultEntity<Boolean> syncItemInfosToDB(SyncItemInfosToDbDTO syncItemInfosToDbDTO, String platCode, String tokenId, String dbName, String dbSchema, String taskId) {
        //需要发送给数据搜索的实体ID
        List<Long> sendInfoItemIdList = new ArrayList<>();
        //获取更新前数据ID
        List<Long> itemInfoIds = getItemInfoIdsByQuery(syncItemInfosToDbDTO.getFilterModel(),
                syncItemInfosToDbDTO.getEntityId(), platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        // Stops before any remote field lookup or table work when the filter matched nothing.
        if (null == itemInfoIds || 0 == itemInfoIds.size()) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_ITEMS_NULL_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_ITEMS_NULL_FAILED.getMessage(), false);
        }
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = (List<MetadataFieldWithElementVO>)
                dataStandardClient.getFieldWithElementByIds(itemInfoIds, syncItemInfosToDbDTO.getIsRes(), platCode, tokenId).getObj();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS);
        //检验前置条件字段信息表数据类型
        ResultEntity handleValidate = handleValidate(metadataEntityInfoItemList, platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        if (handleValidate.getCode() != 0) {
            return handleValidate;
        }
        //获取数据库配置
        ResultEntity getDataSourcePORet = getDataSourcePO(platCode, syncItemInfosToDbDTO.getDataSourceId(), tokenId, dbName, dbSchema);
        if (!getDataSourcePORet.getCode().equals(0)) {
            return getDataSourcePORet;
        }
        DataSourceDTO dataSourceDTO = (DataSourceDTO) getDataSourcePORet.getObj();
        //根据数据源配置获取数据库提供者
        ResultEntity<DataStructProvider> getDataBaseProviderRet =
                DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        //查询实体信息
        MetadataEntityPO entity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(syncItemInfosToDbDTO.getDirectoryId(), syncItemInfosToDbDTO.getIsRes(), platCode, tokenId);
        // Must run before entity.getEntityTableName() below, since the entity lookup can fail to
        // yield a usable entity.
        if (!((IDataResource) ServiceUtil.getDataResourceManager(getDefaultCode(), IDataResource.class)).checkIsValidEntity(entity, tokenId, syncItemInfosToDbDTO.getIsRes())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
        }
        //查询数据表是否存在
        Boolean tableIsExists = dataStructProvider.isExistsTable(entity.getEntityTableName());
        //查询实体信息字段
        List<MetadataEntityInfoItemPO> infoItemCol = getMetadataFieldsByEntityId(entity.getEntityId(), platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        // 获取目录信息，用于判断是否为复制表
        MetadataDirectoryVO directoryVO = (MetadataDirectoryVO) ((IDataResource) ServiceUtil.getDataResourceManager(getDefaultCode(), IDataResource.class)).getMetadataDirectoryById(entity.getDirectoryId(), tokenId, platCode, syncItemInfosToDbDTO.getIsRes()).getObj();
        // 创建相应表同步状态
        createStatus(platCode, tokenId, taskId, entity, infoItemCol, directoryVO, syncItemInfosToDbDTO.getIsRes());
        // 重新查询实体信息
        MetadataEntityPO entityNew = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(syncItemInfosToDbDTO.getDirectoryId(), syncItemInfosToDbDTO.getIsRes(), platCode, tokenId);
        //查询实体信息字段
        infoItemCol = getMetadataFieldsByEntityId(entityNew.getEntityId(), platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        //校验信息表对应关系
        List<MetadataEntityInfoItemPO> tempInfoItemCol = null;
        try {
            ResultEntity<List<MetadataEntityInfoItemPO>> checkDataItemBySyncToDBRet =
                    checkDataItemBySyncToDB(itemInfoIds, infoItemCol, platCode, tokenId, dataSourceDTO.getType());
            if (!checkDataItemBySyncToDBRet.getCode().equals(0)) {
                return ResultEntity.errorMessage(checkDataItemBySyncToDBRet.getCode(), checkDataItemBySyncToDBRet.getMsg());
            }
            tempInfoItemCol = checkDataItemBySyncToDBRet.getObj();
            //字段信息与数据库列对应关系错误
            StringBuilder sbMsg = new StringBuilder();
            String dataBaseType = dataSourceDTO.getType();
            // noPKCount is passed in as 0 and replaced by the count validateColType returns.
            // longTypeColumnCount stays 0 in this method.
            int noPKCount = 0;
            int longTypeColumnCount = 0;
            //获取表结构信息
            TableStructInfoDTO tableStructInfoDTO = getTableStructInfo(dataStructProvider, entity, dataSourceDTO, syncItemInfosToDbDTO.getIsRes());
            if (!tableIsExists) {//表不存在时，创建新表
                // Set on the earlier entity copy before createTable, which receives both copies.
                // tableIsExists is always false on this branch.
                entity.setDataCategory(syncItemInfosToDbDTO.getIsRes());
                //创建表
                ResultEntity createTableCheck = createTable(dataStructProvider, entityNew, tokenId, tempInfoItemCol, dataBaseType, entity, tableIsExists);
                if (!createTableCheck.getCode().equals(0)) {
                    return createTableCheck;
                }
                //设置列备注信息
                ResultEntity<Boolean> result = getBooleanResultEntity(platCode, tokenId, dataStructProvider, entity, tempInfoItemCol, tableStructInfoDTO);
                // A null result means the comments were written or skipped for a copy table.
                // Anything else is the error to return.
                if (result != null) return result;
            } else {
                //校验数据库列类型是否符合要求
                ResultEntity validateColTypeRet = validateColType(infoItemCol, dataBaseType, noPKCount, longTypeColumnCount, platCode, tokenId);
                if (!validateColTypeRet.getCode().equals(0)) {
                    return validateColTypeRet;
                }
                noPKCount = (int) validateColTypeRet.getObj();
                // A returned count of 0 means the existing table has no primary-key column, and
                // the sync is refused.
                if (noPKCount == 0) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getMessage());
                }
                //更新新字段
                Map<String, Object> updateInfoItemToDBRet =
                        updateInfoItemToDB(tempInfoItemCol, tableStructInfoDTO, dataStructProvider,
                                entity, dataSourceDTO, platCode, tokenId, sendInfoItemIdList, syncItemInfosToDbDTO.getIsRes());
                sbMsg.append((StringBuilder) updateInfoItemToDBRet.get("sbMsg"));
                setInfoItemPKField(tableStructInfoDTO, (List<String>) updateInfoItemToDBRet.get("fieldList"), entity, dataStructProvider, dataBaseType, platCode, tokenId);
            }
            // Column-mapping problems collected by updateInfoItemToDB are turned into an exception
            // so they take the catch path. The caller only gets the generic sync error, not this
            // text.
            if (sbMsg.length() > 0) {
                throw new Exception(sbMsg.toString());
            }
            //保存历史表记录
            if (!directoryVO.getDirectoryType().equals(DCConst.MetadataDirectoryType.COPY_TABLE)) {
                historyTableManager.saveHistoryTable(dataStructProvider, entityNew.getEntityId(), itemInfoIds, entityNew.getEntityTableName(), getDefaultCode(), tokenId, DCConst.TableType.DATATABLE, syncItemInfosToDbDTO.getIsRes());
            }
        } catch (Exception ex) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getMessage(), false);
        }
        // Reached only when the try block finished without returning. It uses the item list
        // checked by checkDataItemBySyncToDB.
        syncItemInfoSuccessMsg(tempInfoItemCol, entity, platCode, tokenId);
        return ResultEntity.successMessage(true);
    }

    /**
     * Copy tables get a copy-specific status that carries taskId. For other tables taskId is not
     * used.
     */
    private void createStatus(String platCode, String tokenId, String taskId, MetadataEntityPO entity, List<MetadataEntityInfoItemPO> infoItemCol, MetadataDirectoryVO directoryVO, Integer isRes) {
        if (!directoryVO.getDirectoryType().equals(DCConst.MetadataDirectoryType.COPY_TABLE)) {
            //创建表同步状态
            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).createSyncStatus(platCode, entity, infoItemCol, null, tokenId, isRes);
        } else {//复制表创建时填写状态表
            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).createCopySyncStatus(platCode, entity, infoItemCol, null, tokenId, taskId, isRes);
        }
    }

    /**
     * Writes column comments after a table is created. It returns null on success, so callers test
     * for non-null. The directory is read with getDefaultCode() and the resource flag from
     * tableStructInfoDTO, not with platCode.
     */
    private ResultEntity<Boolean> getBooleanResultEntity(String platCode, String tokenId, DataStructProvider dataStructProvider,
                                                         MetadataEntityPO entity, List<MetadataEntityInfoItemPO> tempInfoItemCol, TableStructInfoDTO tableStructInfoDTO) {
        Long directoryId = entity.getDirectoryId();
        //获取目录信息表
        MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(directoryId
                , getDefaultCode(), tableStructInfoDTO.getIsResources());
        //复制表同步到数据库时不需要生成注释
        if (!Objects.equals(DCConst.MetadataDirectoryType.COPY_TABLE, metadataDirectoryPO.getDirectoryType())) {
            if (!setDBFieldDesc(tableStructInfoDTO, tempInfoItemCol,
                    dataStructProvider, entity.getEntityTableName(), platCode, tokenId)) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getMessage(), false);
            }
        }
        return null;
    }

    /**
     * Variant without dbName/dbSchema, which passes nulls to getDataSourcePO. Fields come from
     * metadataField rather than the data standard service, and the table work is delegated to
     * handleTable.
     */
    @Override
    public ResultEntity<Boolean> syncItemInfosToDB(SyncItemInfosToDbDTO syncItemInfosToDbDTO, String platCode, String tokenId) {
        //需要发送给数据搜索的实体ID
        List<Long> sendInfoItemIdList = new ArrayList<>();
        //获取更新前数据ID
        List<Long> itemInfoIds = getItemInfoIdsByQuery(syncItemInfosToDbDTO.getFilterModel(),
                syncItemInfosToDbDTO.getEntityId(), platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        List<MetadataFieldVO> metadataFieldVOList = (List<MetadataFieldVO>) metadataField.getFieldListByIds(itemInfoIds, tokenId, syncItemInfosToDbDTO.getIsRes(), platCode).getObj();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = new ArrayList<>();
        for (MetadataFieldVO metadataFieldVO : metadataFieldVOList) {
            MetadataEntityInfoItemPO infoItemPO = new MetadataEntityInfoItemPO();
            // Copies properties by matching names, so PO fields without a counterpart in
            // MetadataFieldVO keep their defaults.
            BeanUtils.copyProperties(metadataFieldVO, infoItemPO);
            metadataEntityInfoItemList.add(infoItemPO);
        }
        // The list is empty when the filter matched no ids, so this overload also stops before any
        // table work.
        if (null == metadataEntityInfoItemList || 0 == metadataEntityInfoItemList.size()) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_ITEMS_NULL_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_ITEMS_NULL_FAILED.getMessage(), false);
        }
        //检验前置条件字段信息表数据类型
        ResultEntity handleValidate = handleValidate(metadataEntityInfoItemList, platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        if (handleValidate.getCode() != 0) {
            return handleValidate;
        }
        //获取数据库配置
        ResultEntity getDataSourcePORet = getDataSourcePO(platCode, syncItemInfosToDbDTO.getDataSourceId(), tokenId, null, null);
        if (!getDataSourcePORet.getCode().equals(0)) {
            return getDataSourcePORet;
        }
        DataSourceDTO dataSourceDTO = (DataSourceDTO) getDataSourcePORet.getObj();
        //根据数据源配置获取数据库提供者
        ResultEntity<DataStructProvider> getDataBaseProviderRet =
                DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        //查询实体信息
        MetadataEntityPO entity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(syncItemInfosToDbDTO.getDirectoryId(), syncItemInfosToDbDTO.getIsRes(), platCode, tokenId);
        if (!((IDataResource) ServiceUtil.getDataResourceManager(getDefaultCode(), IDataResource.class)).checkIsValidEntity(entity, tokenId, syncItemInfosToDbDTO.getIsRes())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
        }
        //查询实体信息字段
        List<MetadataEntityInfoItemPO> infoItemCol = MetadataManager.getEntityInfoItemsByEntityId(entity.getEntityId(), syncItemInfosToDbDTO.getIsRes(), platCode, tokenId);
        // 创建相应表同步状态
        ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).createSyncStatus(platCode, entity, infoItemCol, null, tokenId, syncItemInfosToDbDTO.getIsRes());
        // 重新查询实体信息
        MetadataEntityPO entityNew = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(syncItemInfosToDbDTO.getDirectoryId(), syncItemInfosToDbDTO.getIsRes(), platCode, tokenId);
        //查询实体信息字段
        infoItemCol = getMetadataFieldsByEntityId(entityNew.getEntityId(), platCode, syncItemInfosToDbDTO.getIsRes(), tokenId);
        // Both entity copies get the data source schema, because handleTable receives both.
        entityNew.setDataSchemaName(dataSourceDTO.getDbSchema());
        entity.setDataSchemaName(dataSourceDTO.getDbSchema());
        ResultEntity resultEntity = handleTable(syncItemInfosToDbDTO, itemInfoIds, infoItemCol, platCode, tokenId, dataSourceDTO, dataStructProvider, entity, entityNew, sendInfoItemIdList);
        // Processing continues only when the code equals DCConst.FALSE. Any other code is returned
        // to the caller unchanged.
        if (!resultEntity.getCode().equals(DCConst.FALSE)) {
            return resultEntity;
        }
        // On the continuing path, handleTable's payload is the checked info item list.
        List<MetadataEntityInfoItemPO> tempInfoItemCol = (List<MetadataEntityInfoItemPO>) resultEntity.getObj();

        syncItemInfoSuccessMsg(tempInfoItemCol, entity, platCode, tokenId);
        //发送同步信息给元数据
        ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).sendSyncInformationToDBMsg(tempInfoItemCol, tokenId);
        return ResultEntity.successMessage(true);
    }

    private ResultEntity handleTable (SyncItemInfosToDbDTO syncItemInfosToDbDTO, List<Long> itemInfoIds, List<MetadataEntityInfoItemPO> infoItemCol, String platCode, String tokenId, DataSourceDTO dataSourceDTO, DataStructProvider dataStructProvider, MetadataEntityPO entity, MetadataEntityPO entityNew, List<Long> sendInfoItemIdList) {
        Boolean tableIsExists = dataStructProvider.isExistsTable(entity.getEntityTableName());
        List<MetadataEntityInfoItemPO> tempInfoItemCol = null;
        try {
            ResultEntity<List<MetadataEntityInfoItemPO>> checkDataItemBySyncToDBRet = checkDataItemBySyncToDB(itemInfoIds, infoItemCol, platCode, tokenId, dataSourceDTO.getType());
            if (!checkDataItemBySyncToDBRet.getCode().equals(0)) {
                return ResultEntity.errorMessage(checkDataItemBySyncToDBRet.getCode(), checkDataItemBySyncToDBRet.getMsg());
            }
            // 根据前端传递的信息项id取出来的最新的待同步到数据库的信息项列表
            tempInfoItemCol = checkDataItemBySyncToDBRet.getObj();
            // 异常信息
            StringBuilder sbMsg = new StringBuilder();
            // 数据库类型
            String dataBaseType = dataSourceDTO.getType();
            // 是否有主键，默认无主键
            int noPKCount = 0;
            // 长文本类型的字段数
            int longTypeColumnCount = 0;
            // Read before any table is created, so for a new table this reflects the state before
            // creation.
            TableStructInfoDTO tableStructInfoDTO = getTableStructInfo(dataStructProvider, entity, dataSourceDTO, syncItemInfosToDbDTO.getIsRes());
            if (!tableIsExists) {
                // 设置资源标识
                entity.setDataCategory(syncItemInfosToDbDTO.getIsRes());
                ResultEntity createTableCheck = createTable(dataStructProvider, entityNew, tokenId, tempInfoItemCol, dataBaseType, entity, tableIsExists);
                if (!createTableCheck.getCode().equals(0)) {
                    return createTableCheck;
                }
                // 保存字段备注
                if (!setDBFieldDesc(tableStructInfoDTO, tempInfoItemCol, dataStructProvider, entity.getEntityTableName(), platCode, tokenId)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getMessage(), false);
                }
            } else {
                // 验证字段是否有主键，是否有长文本类型的字段
                ResultEntity validateColTypeRet = validateColType(infoItemCol, dataBaseType, noPKCount, longTypeColumnCount, platCode, tokenId);
                if (!validateColTypeRet.getCode().equals(0)) {
                    return validateColTypeRet;
                }
                // The count is passed in as 0 and replaced by the value validateColType returns; 0
                // here is treated as "no primary key".
                noPKCount = (Integer) validateColTypeRet.getObj();
                // 若无主键，则返回错误
                if (noPKCount == 0) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getMessage());
                }
                // 修改库表-待同步到数据库的信息项列表
                Map<String, Object> updateInfoItemToDBRet = updateInfoItemToDB(tempInfoItemCol, tableStructInfoDTO, dataStructProvider, entity, dataSourceDTO, platCode, tokenId, sendInfoItemIdList, syncItemInfosToDbDTO.getIsRes());
                // Per-field failures come back as text in "sbMsg" rather than as an exception, so
                // this append is the only way they reach the throw below.
                sbMsg.append((StringBuilder) updateInfoItemToDBRet.get("sbMsg"));
                // 设置主键
                setInfoItemPKField(tableStructInfoDTO, (List<String>) updateInfoItemToDBRet.get("fieldList"), entity, dataStructProvider, dataBaseType, platCode, tokenId);
            }
            // Never fails the sync: createResTableToDb logs its own exceptions and returns
            // normally.
            createResTableToDb(syncItemInfosToDbDTO.getIsRes(), entityNew.getDirectoryId(), platCode, tokenId);
            // 如果存在异常信息，则抛出错误
            if (sbMsg.length() > 0) {
                // Thrown only after createResTableToDb has run, so the resource table can be
                // created even when some fields failed; the history table is then not saved.
                throw new Exception(sbMsg.toString());
            }
            // 保存历史表
            historyTableManager.saveHistoryTable(dataStructProvider, entityNew.getEntityId(), itemInfoIds, entityNew.getEntityTableName(), getDefaultCode(), tokenId, DCConst.TableType.DATATABLE, syncItemInfosToDbDTO.getIsRes());
        } catch (Exception ex) {
            // Every failure, including the collected field errors, maps to the one generic
            // sync-failure code; the detailed text is only in the log.
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "同步信息项到数据库方法异常", platCode, tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ITEMS_TO_DB_ERROR_FAILED.getMessage(), false);
        }
        // The list returned is the one checkDataItemBySyncToDB produced, not the list passed in.
        return ResultEntity.successMessage(tempInfoItemCol);
    }

    private void createResTableToDb (Integer isRes, Long directoryId, String platCode, String tokenId) {
        try {
            // 如果数据同步至数据库进行添加操作时，如果为资源表，则需要创建资源表
            if (DCConst.TRUE.equals(isRes)) {
                IResourceFileInfoTableDao iResourceFileInfoTableDao = ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
                ResFileInfoTablePO fileInfoTable = iResourceFileInfoTableDao.getFileTableByDirId(directoryId);
                // A missing file table or missing file table id both abort resource table
                // creation, which is only logged.
                if (fileInfoTable == null || fileInfoTable.getFileTableId() == null) {
                    throw new Exception("创建资源表失败，根据目录id：" + directoryId + "未查询到文件信息表");
                }
                IResFileInfoTable resFileInfoTableManager = ServiceUtil.getResFileInfoTableManager(platCode, IResFileInfoTable.class);
                // A null result object fails on unboxing in the check below, and that exception is
                // only logged.
                Boolean isCreateResTableToDb = (Boolean) resFileInfoTableManager.createResTableToDb(fileInfoTable.getFileTableId(), tokenId).getObj();
                // 创建资源文件表的结构
                if (!isCreateResTableToDb) {
                    throw new Exception("创建资源表失败，根据文件信息表id：" + fileInfoTable.getFileTableId() + "创建资源文件表失败");
                }
            }
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "创建资源表失败", platCode, tokenId);
        }
    }

    /**
     * All conditions go into one filter group on lzdc_sys_entity_id: one with operation type 20
     * for the entity id, then one with type 10 for each selected key. For entity 5 with keys 7 and
     * 8 that gives three filter fields.
     */
    private DCQueryModelDTO getSyncItemInfosToDbDTO (SyncItemInfosToDbDTO syncItemInfosToDbDTO) {
        DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
        FilterModelDTO filterModelDTO = new FilterModelDTO();
        List<FilterGroupModelDTO> filterGroupModelDTOList = new ArrayList<>();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        FilterFieldDTO tempField = new FilterFieldDTO();
        tempField.setOperationType(20);
        tempField.setFieldType(40);
        tempField.setFieldName("lzdc_sys_entity_id");
        tempField.setFieldValue(syncItemInfosToDbDTO.getEntityId());
        filterFields.add(tempField);
        ListDeleteModelDTO filterModel = syncItemInfosToDbDTO.getFilterModel();
        if (filterModel != null && !CollectionUtils.isEmpty(filterModel.getSelectKeys())) {
            List<Long> selectKeys = filterModel.getSelectKeys();
            for (Long id : selectKeys) {
                FilterFieldDTO tempFieldId = new FilterFieldDTO();
                tempFieldId.setOperationType(10);
                tempFieldId.setFieldType(40);
                tempFieldId.setFieldName("lzdc_sys_entity_id");
                tempFieldId.setFieldValue(id);
                filterFields.add(tempFieldId);
            }
        }
        filterGroupModelDTO.setFilterFields(filterFields);
        filterGroupModelDTO.setLogicType(0);
        filterGroupModelDTOList.add(filterGroupModelDTO);
        filterModelDTO.setFilterGroupModel(filterGroupModelDTOList);
        dcQueryModelDTO.setFilterModel(filterModelDTO);
        return dcQueryModelDTO;
    }

    private ResultEntity handleValidate (List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, String platCode, Integer isRes, String tokenId) {
        // Only the first item's entity id is used, so all items are assumed to belong to one
        // entity; an empty list throws here.
        List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList = getMetadataFieldsByEntityId(metadataEntityInfoItemList.get(0).getEntityId(), platCode, isRes, tokenId);
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemList) {
            // 检查是否有同步到数据库的信息项
            ResultEntity checkIsHaveSynchroInfoItem = checkIsHaveSynchroInfoItem(allMetadataEntityInfoItemList, metadataEntityInfoItemPO);
            if (checkIsHaveSynchroInfoItem.getCode() != 0) {
                return checkIsHaveSynchroInfoItem;
            }
        }
        // 检查待同步的信息项
        ResultEntity checkSyncInfoItem = checkSyncInfoItem(metadataEntityInfoItemList);
        if (checkSyncInfoItem.getCode() != 0) {
            return checkSyncInfoItem;
        }
        return ResultEntity.successMessage(null);
    }

    private ResultEntity createTable (DataStructProvider dataStructProvider, MetadataEntityPO entityNew, String tokenId, List<MetadataEntityInfoItemPO> tempInfoItemCol, String dataBaseType, MetadataEntityPO entity, Boolean tableIsExists) {
        IDataResource dataResourceManager = ServiceUtil.getDataResourceManager(getDefaultCode(), IDataResource.class);
        // A missing directory makes the next line throw, which ends in the catch of handleTable.
        MetadataDirectoryVO directoryVO = (MetadataDirectoryVO) dataResourceManager.getMetadataDirectoryById(entity.getDirectoryId(), tokenId, getDefaultCode(), entity.getDataCategory()).getObj();
        // 拷贝表不用去校验是否存在命名类似的表
        if (!DCConst.MetadataDirectoryType.COPY_TABLE.equals(directoryVO.getDirectoryType())) {
            // 是否存在命名类似的表
            ResultEntity<Boolean> checkResult = historyTableManager.checkHistoryTableName(dataStructProvider, entityNew.getEntityTableName(), getDefaultCode(), DCConst.TableType.DATATABLE);
            if (checkResult.getCode() != 0) {
                return checkResult;
            }
        }
        // 根据目录类型判断是拷贝表还是数据表
        ResultEntity<Boolean> createTableForSysToDbRet = null;
        // Copy-table directories pass their directory id to the table creation; all others pass
        // null.
        if (directoryVO.getDirectoryType().equals(DCConst.MetadataDirectoryType.COPY_TABLE)) {
            createTableForSysToDbRet = createTableForSysToDb(tempInfoItemCol, getDefaultCode(), dataBaseType, dataStructProvider, entity, tokenId, directoryVO.getDirectoryId());
        } else {
            createTableForSysToDbRet = createTableForSysToDb(tempInfoItemCol, getDefaultCode(), dataBaseType, dataStructProvider, entity, tokenId, null);
        }
        if (!createTableForSysToDbRet.getCode().equals(0)) {
            // 返回创建数据库表的错误code与message
            return createTableForSysToDbRet;
        }
        // Reassigning the parameter does not change the caller's variable; the value only decides
        // the return below.
        tableIsExists = createTableForSysToDbRet.getObj();
        // 若创建数据库表失败，则直接返回
        if (!tableIsExists) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getMessage(), false);
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * 修改表行列操作
     *
     * @param tempInfoItemCol     待同步的信息项项列表
     * @param tableStructInfoDTO  表结构及字段列表信息
     * @param dataStructProvider  数据源提供者
     * @param entity              实体信息
     * @param dataSourceDTO       数据源信息
     * @param platCode            平台类型
     * @param tokenId             用户tokenId
     * @param sendInfoItemIdList  发送信息项id列表
     * @param isResource          是否资源
     * @return ResultEntity<Map < String, Object>> statusCode=0: {
     * <p>
     * fieldList：List<String>,  添加新列后的字段列表
     * <p>
     * createPKDBID：Boolean,  是否创建了主键
     * <p>
     * sbMsg：StringBuilder  异常信息
     * <p>
     * }
     */
    @Override
    public ResultEntity<Map<String, Object>> updateDataSyncTable (List<MetadataEntityInfoItemPO> tempInfoItemCol, TableStructInfoDTO tableStructInfoDTO, DataStructProvider dataStructProvider, MetadataEntityPO entity, DataSourceDTO dataSourceDTO, String platCode, String tokenId, List<Long> sendInfoItemIdList, Integer isResource) {
        Map<String, Object> result = new HashMap<>();
        Boolean createPKDBID = false;
        // 操作字段异常信息
        StringBuilder sbMsg = new StringBuilder();
        // 表字段列表
        List<String> fieldList = tableStructInfoDTO.getFieldList();
        // 获取表的列和字段类型键值对
        Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
        List<String> errorFields = new ArrayList<>();
        // Each item runs in its own try, so one bad field does not stop the rest; the method still
        // returns success, and callers must check "sbMsg" for failures.
        for (int i = 0; i < tempInfoItemCol.size(); i++) {
            // 当前信息项
            MetadataEntityInfoItemPO infoItem = tempInfoItemCol.get(i);
            try {
                // 验证字段是否有效
                if (!checkIsValidInfoItem(infoItem, isResource, tokenId)) {
                    throw new Exception("无效的字段，请检查是否配置数据类型和物理字段名称！");
                }
                // Items without a data item id are skipped silently: no column work, no sync
                // count, and they are not added to sendInfoItemIdList.
                if (infoItem.getDataItemId() != null) {
                    // 根据数据项id查询数据项信息
                    MetadataEntityDataItemVO dataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(infoItem.getDataItemId(), getDefaultCode(), tokenId).getObj();
                    // 使用信息项设置的物理字段名称
                    String dataItemName = infoItem.getDataItemName();

                    // The data item takes the info item's physical column name, so the column is
                    // named after the info item. A null lookup result throws here and counts as
                    // this field's failure.
                    dataItemVO.setDataItemName(dataItemName);
                    // 新增字段
                    if (!tableStructInfoDTO.getTableStruct().containsKey(dataItemName.toLowerCase())) {
                        // 判断当前字段是否为DBID
                        boolean isDBID = false;
                        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(infoItem.getDataItemName())) {
                            // Set only when DBID is newly added as a column; an existing DBID
                            // column leaves it false.
                            createPKDBID = true;
                            isDBID = true;
                        }
                        IInfoItemSync infoItemSyncManager = ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class);
                        String columnType = infoItemSyncManager.getDBColumnType(dataSourceDTO.getType(),
                                dataItemVO.getDataType(), platCode, tokenId);
                        if (isDBID) {
                            columnType = getPrimaryKeyType(dataSourceDTO.getType(), columnType);
                        }
                        // 创建列
                        Boolean isAdd = dataStructProvider.createColumn(entity.getEntityTableName(),
                                dataItemName,
                                columnType, dataItemVO.getDataLength(), dataItemVO.getDataScale(),
                                infoItem.getIsRequired() == 1);
                        if (!isAdd) {
                            throw new Exception("创建列sql执行异常");
                        }
                        // This is the list held by tableStructInfoDTO, so adding here also grows
                        // the DTO's field list.
                        fieldList.add(dataItemName);
                    } else {
                        // 修改列
                        // 如果字段名称不等于DBID、删除标识，则修改列
                        if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(infoItem.getDataItemName()) &&
                                !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).equalsIgnoreCase(infoItem.getDataItemName())) {
                            String dataType = getColumnType(tableStruct, dataItemVO, dataSourceDTO, entity, platCode, tokenId);
                            // The nullability argument is the inverse of the required flag: 0 when
                            // required, 1 otherwise.
                            Boolean isAlter = alterColumn(infoItem, dataItemVO, dataType, infoItem.getIsRequired() == 1 ? 0 : 1, dataStructProvider, entity, isResource, tokenId);
                            if (!isAlter) {
                                throw new Exception("修改列sql执行异常");
                            }
                        }
                    }
                    // 记录信息项同步次数
                    addSyncInstanceCount(infoItem, tokenId);
                    // 添加信息项同步到数据库的列表
                    sendInfoItemIdList.add(infoItem.getInfoItemId());
                    // 修改信息项备注
                    if (!setDBFieldDesc(tableStructInfoDTO, infoItem, dataStructProvider, entity.getEntityTableName(), platCode, tokenId)) {
                        throw new Exception("修改列sql备注执行异常");
                    }
                }
            } catch (Exception ex) {
                errorFields.add(infoItem.getInfoItemName());
                String msg = "同步字段【" + infoItem.getInfoItemName() + "】到数据库失败" +
                        (org.springframework.util.StringUtils.hasText(ex.getMessage()) ? "，原因：" + ex.getMessage() : "同步到数据库失败");
                logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), msg, platCode, tokenId);
            }
        }

        if (!errorFields.isEmpty()) {
            // A "Manage" platform code, in any case, labels the failures as info items; any other
            // code labels them as fields.
            sbMsg.append("Manage".equalsIgnoreCase(platCode) ? "信息项" : "字段");
            sbMsg.append("【" + String.join(",", errorFields) + "】同步失败");
        }
        result.put("fieldList", fieldList);
        result.put("createPKDBID", createPKDBID);
        result.put("sbMsg", sbMsg);
        return ResultEntity.successMessage(result);
    }



    /**
     * Creates the entity's physical table in the given database and schema, but only when it is
     * absent. A missing master entity gives success(false), not an error; an existing table gives
     * success(true) without creating anything.
     */
    @Override
    public ResultEntity<Boolean> createDataSyncTable(String platCode,SyncItemInfosToDbDTO syncItemInfosToDbDTO,String tokenId,
                                                     String dbName, String dbSchema,Long taskId) {
        ResultEntity getDataSourcePORet = getDataSourcePO(platCode, syncItemInfosToDbDTO.getDataSourceId(), tokenId,dbName,dbSchema);
        // A code of 0 means success; any other data-source result is handed back unchanged.
        if (!getDataSourcePORet.getCode().equals(0)) {
            return getDataSourcePORet;
        }
        DataSourceDTO dataSourceDTO = (DataSourceDTO) getDataSourcePORet.getObj();

        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();

        MetadataEntityPO entity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(syncItemInfosToDbDTO.getDirectoryId(),syncItemInfosToDbDTO.getIsRes(),platCode,tokenId);
        if(ObjectUtils.isEmpty(entity)){
            return ResultEntity.successMessage(false);
        }
        // Set before isExistsTable so the existence check and the later create use this database
        // and schema, not the data source's defaults.
        dataStructProvider.currentDataSource.setDbName(dbName);
        dataStructProvider.currentDataSource.setDbSchema(dbSchema);
        //判断库中的表
        Boolean tableIsExists = dataStructProvider.isExistsTable(entity.getEntityTableName());

        if (!((IDataResource) ServiceUtil.getDataResourceManager(getDefaultCode(), IDataResource.class)).checkIsValidEntity(entity,
                tokenId,syncItemInfosToDbDTO.getIsRes())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
        }

        //查询表的字段
        List<MetadataEntityInfoItemPO> infoItemCol = getMetadataFieldsByEntityId(entity.getEntityId(),platCode,syncItemInfosToDbDTO.getIsRes(),tokenId);
       //跟新同步状态
        //查询同步任务的同步方式
        DataSyncTaskPO dataSyncTaskPO = (DataSyncTaskPO) baseDao.load(taskId, DataSyncTaskPO.class);
        // With no task row, no sync status is recorded, yet the table is still created from the
        // current info items.
        if(!ObjectUtils.isEmpty(dataSyncTaskPO)){
            DataSyncTaskVO dataSyncTaskVO = null;
            try {
                // Any reflection failure is rethrown unchecked and aborts the whole call.
                dataSyncTaskVO = DataSyncTaskVO.class.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            BeanUtils.copyProperties(dataSyncTaskPO,dataSyncTaskVO);
            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).
                    createSyncStatusByDataSync(platCode,entity,infoItemCol,null,tokenId,dataSyncTaskVO,syncItemInfosToDbDTO.getIsRes());
        }
        //获取同步后的同步状态
        infoItemCol = getMetadataFieldsByEntityId(entity.getEntityId(),platCode,syncItemInfosToDbDTO.getIsRes(),tokenId);
        //不存在表
        if(!tableIsExists){
            //创建表
           ResultEntity<Boolean> tableForSysToDb =  createTableForSysToDb(infoItemCol,platCode,dataSourceDTO.getType(),dataStructProvider,entity,tokenId,taskId);
            // The create result is returned as-is, including its failure codes.
            return tableForSysToDb;
        }
        return ResultEntity.successMessage(true);
    }




    /**
     * 获取元数据实体信息项如果存在同步物理字段 则给使用者提示该物理字段已经同步过
     * @param metadataEntityInfoItemList 信息项列表
     * @param metadataEntityInfoItemPO 待检查的信息项
     * @return 已同步过时返回错误结果，否则返回成功结果
     */
    private ResultEntity checkIsHaveSynchroInfoItem(List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, MetadataEntityInfoItemPO metadataEntityInfoItemPO) {
        // A null or empty list passes. Otherwise only synced items with the same data item name
        // (ignoring case) and a different id count, so the item never conflicts with itself.
        if (!(metadataEntityInfoItemList == null || metadataEntityInfoItemList.isEmpty())) {
            metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s -> DCConst.TRUE.equals(s.getInfoItemStatus())
                    && metadataEntityInfoItemPO.getDataItemName().equalsIgnoreCase(s.getDataItemName())
                    && !metadataEntityInfoItemPO.getInfoItemId().equals(s.getInfoItemId())).collect(Collectors.toList());
            if (!metadataEntityInfoItemList.isEmpty()) {
                // Only the first conflicting name is reported.
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_SYNCHRONIZED.getCode(), "物理字段名【" + metadataEntityInfoItemList.get(0).getDataItemName() + "】已经同步过了");
            }
        }

        return ResultEntity.successMessage(null);
    }

    /**
     * 信息项同步到数据库成功消息
     *
     * @param tempInfoItemCol
     * @param entity
     * @param platCode
     * @param tokenId
     */
    private void syncItemInfoSuccessMsg(List<MetadataEntityInfoItemPO> tempInfoItemCol, MetadataEntityPO entity, String platCode, String tokenId) {
        // System fields are left out of the message; if every item is one, the joined name list is
        // empty.
        List<String> infoItemNames = new ArrayList<>();
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : tempInfoItemCol) {
            //过滤掉系统字段
            Boolean isSysField = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).isSystemField(metadataEntityInfoItemPO.getInfoItemName());
            if(!isSysField){
                infoItemNames.add(metadataEntityInfoItemPO.getInfoItemName());
            }
        }
        String str = StringUtils.join(infoItemNames, "、");
        // platCode must not be null here; "Manage" selects the wording for data resources.
        if (platCode.equals("Manage")) {
            logSystemInfo("同步数据资源【" + entity.getEntityName() + "】中的信息项【" + str + "】到数据库成功", platCode, tokenId);
        } else {
            logSystemInfo("同步数据表中【" + entity.getEntityName() + "】中的字段【" + str + "】到数据库成功", platCode, tokenId);
        }

    }


    @Override
    public ResultEntity<Boolean> fromDbSych(FromDbSychDTO fromDbSychDTO, String platCode, String tokenId) {
        Long userId = fromDbSychDTO.getUserId();
        Long organizationId = fromDbSychDTO.getOrganizationId();
        // No database or schema override here, unlike createDataSyncTable.
        ResultEntity getDataSourcePORet = getDataSourcePO(platCode, fromDbSychDTO.getDataSourceId(), tokenId,null,null);
        if (!getDataSourcePORet.getCode().equals(0)) {
            return getDataSourcePORet;
        }
        DataSourceDTO dataSourceDTO = (DataSourceDTO) getDataSourcePORet.getObj();
        // Passed in as null; the child entity is read back from the returned map.
        MetadataEntityPO subEntity = null;
        List<MetadataEntityDataItemVO> entityDataItemCol = null;
        List<DBColumnDTO> dt = null;
        List<MetadataEntityInfoItemPO> masterEntityInfoItems = null;
        String entityName = "";
        Long parentInfoItemId = fromDbSychDTO.getParentInfoItemId();
        Long directoryId = fromDbSychDTO.getDirectoryId();
        MetadataEntityPO masterEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, fromDbSychDTO.getIsResources(),platCode,tokenId);
        if (masterEntity == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
        }
        //查询全部主实体的信息项
        List<MetadataEntityInfoItemPO> infoItemPOS = getMetadataFieldsByEntityId(masterEntity.getEntityId(),platCode,fromDbSychDTO.getIsResources(),tokenId);

        //构建 dataStructProvider
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();

        // With no parent info item the master table is synced; otherwise the child entity under
        // that parent.
        if (parentInfoItemId == null) {
            entityName =  masterEntity.getEntityName();
            Map<String, Object> syncRet = getDBColumnListBySync(platCode, masterEntity, dataStructProvider, tokenId,infoItemPOS);
            entityDataItemCol = (List<MetadataEntityDataItemVO>) syncRet.get("entityDataItemCol");
            dt = (List<DBColumnDTO>) syncRet.get("dt");
        } else {
            Map<String, Object> syncChildRet = getDBColumnListBySyncChild(platCode, parentInfoItemId, subEntity, dataStructProvider, tokenId,fromDbSychDTO.getIsResources());
            subEntity = (MetadataEntityPO) syncChildRet.get("subEntity");
            if (subEntity == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ENTITY_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ENTITY_FAILED.getMessage());
            }
            entityDataItemCol = (List<MetadataEntityDataItemVO>) syncChildRet.get("entityDataItemCol");
            dt = (List<DBColumnDTO>) syncChildRet.get("dt");
            entityName = subEntity.getEntityName();
        }

        // Only top-level info items take part in duplicate removal and matching.
        masterEntityInfoItems = infoItemPOS.stream().filter(e -> e.getInfoItemParentId() == null).collect(Collectors.toList());

        //移除数据项名称重复、不需要同步的信息项
        removeNoNeedInfoItem(masterEntityInfoItems,tokenId,fromDbSychDTO.getIsResources());

        Map<String, Object> getColumnsRet = getColumnsByDBColumns(dt, userId, organizationId);
        int noPKCount = (int) getColumnsRet.get("noPKCount");
        List<MetadataEntityDataItemDTO> dtColumns = (List<MetadataEntityDataItemDTO>) getColumnsRet.get("dtColumns");
        //column 主键值
        Map<String, Integer> columnPkMap = (Map<String, Integer>) getColumnsRet.get("columnPkMap");
        //表中没有主键，提示失败
        if (noPKCount == 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_PRIMARY_KEY_NO_SYNC.getCode(), "【" + masterEntity.getEntityTableName() + "】表中没有主键,不能同步.");
        }
        /**
         主键不能和文件表内置字段相同
         **/
        if (org.springframework.util.StringUtils.isEmpty(parentInfoItemId)) {
            // This check runs only for a master sync. DBID may be a key; any other file-table
            // built-in field flagged as a key is rejected.
            StringBuilder errorFieldNames = new StringBuilder();
            for (String pkFieldName : columnPkMap.keySet()) {
                if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID).equalsIgnoreCase(pkFieldName) && SysFieldHelper.fileSysFieldContains(pkFieldName.toLowerCase())
                        && DCConst.TRUE.equals(columnPkMap.get(pkFieldName))) {
                    // The separator goes in only after a first name, e.g. "id、name".
                    if (org.springframework.util.StringUtils.hasText(errorFieldNames.toString())) {
                        errorFieldNames.append("、");
                    }
                    errorFieldNames.append(pkFieldName);
                }
            }
            if (org.springframework.util.StringUtils.hasText(errorFieldNames.toString())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), "物理字段名称【" + errorFieldNames + "】为主键时不能和文件表内置字段相同");
            }
        }
        //获取同步的 信息项和数据项
        String errorMsg = handInfoItemsAndDataItemsBySync(dtColumns, parentInfoItemId, masterEntityInfoItems, entityDataItemCol, dataSourceDTO, masterEntity, platCode, tokenId, userId, organizationId, columnPkMap,fromDbSychDTO.getIsResources());
        // Logged whenever columns were read, even if errorMsg then fails the call.
        if (dt != null && !dt.isEmpty()) {
            logSystemInfo("从数据库同步 数据表【" + entityName + "】从数据库同步", platCode, tokenId);
        }
        if (org.springframework.util.StringUtils.hasText(errorMsg)) {
            // The error code is chosen by whether the message mentions an info item or a field.
            Integer errorCode = errorMsg.contains("信息项【") ? StatusCodeEnum.DATA_RESOURCE_ITEM_REFERENCE_METADATA_NO_SYNC.getCode() : StatusCodeEnum.DATA_RESOURCE_FIELD_REFERENCE_METADATA_NO_SYNC.getCode();
            return ResultEntity.errorMessage(errorCode, errorMsg);
        }
        //保存历史版本
        historyTableManager.saveHistoryTable(dataStructProvider, masterEntity.getEntityId(), masterEntity.getEntityTableName(), getDefaultCode(), tokenId,fromDbSychDTO.getIsResources());
        //同步完成之后 发送到mq 给 spoon 推送消息
        SendMqMsgUtil.sendMsgToSpoon(masterEntity.getEntityId(), masterEntity.getDirectoryId(), masterEntity.getEntityName(), getDefaultCode(), masterEntity.getDataSourceId(), masterEntity.getEntityTableName());
        return ResultEntity.successMessage(true);
    }


    /**
     * Removes, in place, info items whose data item name (ignoring case) duplicates another's,
     * keeping one survivor per pair.
     */
    private void removeNoNeedInfoItem(List<MetadataEntityInfoItemPO> infoItemList, String tokenId,Integer isResource) {
        List<MetadataEntityInfoItemPO> removeMetadataEntityInfoItemList = new ArrayList<>();
        HashMap<Long, List<MetadataEntityInfoItemPO>> sameDataItemNameInfoItemMap = new HashMap<>();

        //查找数据项名称相同的信息项，两两组成一个新的list
        for (int i = 0; i < infoItemList.size(); i++) {
            // j starts after i, so each unordered pair is seen once. Three items with one name
            // give three pairs: (a,b), (a,c), (b,c).
            for (int j = i + 1; j < infoItemList.size(); j++) {
                if (infoItemList.get(i).getDataItemName().equalsIgnoreCase(infoItemList.get(j).getDataItemName())) {
                    List<MetadataEntityInfoItemPO> groupList = new ArrayList<>();
                    groupList.add(infoItemList.get(i));
                    groupList.add(infoItemList.get(j));
                    // The generated id only keeps the groups apart; the key is never read.
                    sameDataItemNameInfoItemMap.put(WorkerId.getNextId(Long.class), groupList);
                }
            }
        }

        for (Map.Entry<Long, List<MetadataEntityInfoItemPO>> entry : sameDataItemNameInfoItemMap.entrySet()) {
            List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = entry.getValue();
            // Every member is marked for removal first; the survivor is then taken off the list.
            removeMetadataEntityInfoItemList.addAll(metadataEntityInfoItemList);
            List<MetadataEntityInfoItemPO> privateInfoItemList = new ArrayList<>();
            boolean isHaveSynchro = false;
            // The first member that is already synced, or already has a table, is kept and ends
            // the scan of this pair.
            for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemList) {
                //过滤掉同步过的
                if(DCConst.TRUE.equals(metadataEntityInfoItem.getInfoItemStatus())){
                    // List.remove drops one occurrence. An item added again by a later pair stays
                    // marked unless that pair keeps it too.
                    removeMetadataEntityInfoItemList.remove(metadataEntityInfoItem);
                    isHaveSynchro = true;
                    break;
                }
                //过滤掉同步过到数据库中的
                if (thisInfoItemHasCreateTable(metadataEntityInfoItem.getInfoItemId(),tokenId,true,isResource)){
                    removeMetadataEntityInfoItemList.remove(metadataEntityInfoItem);
                    isHaveSynchro = true;
                    break;
                }

                // One remote lookup per member. The result's object is used without a null check.
                MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItem.getDataItemId(), getDefaultCode(), tokenId).getObj();

                // Members whose data item type is "0" are collected as private and preferred as
                // the survivor.
                if ("0".equalsIgnoreCase(metadataEntityDataItemVO.getDataItemType())) {
                    privateInfoItemList.add(metadataEntityInfoItem);
                }
            }
            if (!isHaveSynchro) {
                if (privateInfoItemList.isEmpty()) {
                    // With no private member, the earlier item of the pair survives.
                    MetadataEntityInfoItemPO publicMetadataEntityInfoItem = metadataEntityInfoItemList.get(0);
                    removeMetadataEntityInfoItemList.remove(publicMetadataEntityInfoItem);
                } else {
                    MetadataEntityInfoItemPO privateMetadataEntityInfoItem = privateInfoItemList.get(0);
                    removeMetadataEntityInfoItemList.remove(privateMetadataEntityInfoItem);
                }
            }
            // Runs after every pair with the list built so far. An item removed for one pair stays
            // gone even if a later pair, in HashMap order, keeps it.
            infoItemList.removeAll(removeMetadataEntityInfoItemList);
        }
    }

    /**
     * 判断该字段是否适合做主键的使用
     */
    @Override
    public ResultEntity<Boolean> isSuitUsePrimaryKey(SuitUsePrimaryKeyDTO suitUsePrimaryKeyDTO, String platCode, String tokenId) {
        /** 查询实体信息*/
        MetadataEntityPO entityPO = MetadataManager.selectEntityByEntityId(suitUsePrimaryKeyDTO.getEntityId(), suitUsePrimaryKeyDTO.getIsResource()
                , platCode, tokenId);
        // These stay null when no infoItemId is given or the item has no data item. The name and
        // column checks are then skipped, and the method returns true.
        MetadataEntityDataItemVO dataItemVO = null;
        Integer isPrimaryKey = null;
        MetadataEntityInfoItemPO infoItemPO = null;
        String dataItemName = null;
        if (suitUsePrimaryKeyDTO.getInfoItemId() != null) {
            infoItemPO = getItemInfoById(suitUsePrimaryKeyDTO.getInfoItemId(), tokenId, suitUsePrimaryKeyDTO.getIsResource());
            if (infoItemPO != null && infoItemPO.getDataItemId() != null) {
                dataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(infoItemPO.getDataItemId()
                        , platCode, tokenId).getObj();
                dataItemName = infoItemPO.getDataItemName();
                isPrimaryKey = infoItemPO.getIsPrimaryKey();
            }
        }
        // 1、当改信息项作为主键的时候，不能和基础字段重名。避免同步的时候出错
        if (isPrimaryKey != null && DCConst.TRUE.equals(isPrimaryKey) && checkInfoItemNameIsFiledName(dataItemName)) {
            // This applies only to an item already marked as primary key whose physical name
            // matches a built-in field name.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), "物理字段名称【" + dataItemName + "】为主键时不能和文件表内置字段相同");
        }
        if (entityPO != null && entityPO.getDataSourceId() != null) {
            DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(entityPO.getDataSourceId()
                    , platCode, tokenId).getObj();
            // If the data source cannot be loaded, this stays false, and every column check below
            // is skipped.
            Boolean isExistsTable = false;
            DataStructProvider dataStructProvider = null;
            if (dataSourceVO != null) {
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                // Any non-zero code is a failure. The provider's code and message are passed back
                // unchanged.
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
                }
                dataStructProvider = (DataStructProvider) getDataBaseProviderRet.getObj();
                isExistsTable = dataStructProvider.isExistsTable(entityPO.getEntityTableName());
            }
            // 2、验证表格是否存在，如果表格不存在那么就不做任何操作
            if (isExistsTable) {
                Boolean columnNameIsExist = false;
                if (dataItemVO != null) {
                    // The column lookup runs only when the data item was found in the standard.
                    // Otherwise no column check happens.
                    columnNameIsExist = dataStructProvider.isColumnExists(entityPO.getEntityTableName(), dataItemName);
                }
                if (columnNameIsExist) {
                    // The whole table structure is scanned and names are compared ignoring case.
                    // The loop does not stop at the first match.
                    List<DBColumnDTO> columnDTOList = dataStructProvider.getEntityDbTableStruct(entityPO.getEntityTableName(), null);
                    for (int i = 0; i < columnDTOList.size(); i++) {
                        if (columnDTOList.get(i).getColumnName().equalsIgnoreCase(dataItemName)) {
                            // 3、当该字段为主键时，如果该字段在数据表中的类型为(max)的时候不能为主键。
                            if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("sqlserver")) {
                                // A null length skips the check. Any negative length is rejected
                                // and reported as "(max)".
                                if (columnDTOList.get(i).getDataLength() != null && columnDTOList.get(i).getDataLength() < 0) {
                                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                            String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                                    dataItemName, columnDTOList.get(i).getDataType() + "(max)"));
                                }
                            } else if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("oracle")) {
                                // 4、oracle 中长度超过2000或类型为long的字段不能设置为主键
                                if (columnDTOList.get(i).getDataLength() > 2000) {
                                    // A length such as 4000 is rejected. The message names the
                                    // type with "(2000)" as the limit.
                                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                            String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                                    dataItemName, columnDTOList.get(i).getDataType() + "(2000)"));
                                }
                                // The Long check runs even when the length check passed.
                                if (columnDTOList.get(i).getDataType().equalsIgnoreCase("Long")) {
                                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                            String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                                    dataItemName, "long"));
                                }
                            }
                        }
                    }
                }
            }
        }
        // True is also returned when the entity, the data source or the table could not be found.
        return ResultEntity.successMessage(true);
    }

    /**
     * Returns true only when the column info holds its dialect's nullability key set to "not
     * null". postgresql and kingbase use "is_nullable"="NO", mysql and sqlserver use
     * "IS_NULLABLE"="NO", and dm uses "NULLABLE"="N". Keys and values are compared
     * case-sensitively. Other database types, or a null map, give false.
     */
    private boolean checkFieldIsSetNotNull(DataStructProvider dataStructProvider, String tableName, String columnName) {
        Map<String, Object> dbColumnStruct = dataStructProvider.selectColumnInfo(tableName, columnName);
        if (dbColumnStruct != null) {
            for (Map.Entry<String, Object> column : dbColumnStruct.entrySet()) {
                if ("postgresql".equals(dataStructProvider.getDbType()) || "kingbase".equals(dataStructProvider.getDbType())) {
                    if ("is_nullable".equals(column.getKey()) && "NO".equals(column.getValue())) {
                        return true;
                    }
                } else if ("mysql".equals(dataStructProvider.getDbType()) || "sqlserver".equals(dataStructProvider.getDbType())) {
                    if ("IS_NULLABLE".equals(column.getKey()) && "NO".equals(column.getValue())) {
                        return true;
                    }
                } else if ("dm".equals(dataStructProvider.getDbType())) {
                    if ("NULLABLE".equals(column.getKey()) && "N".equals(column.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Loads the data source without a token and copies it into a DTO. A null id or a missing
     * source gives an error.
     */
    private ResultEntity<DataSourceDTO> getDataSourcePO(String platCode, Long dataSourceId, String tokenId, String dbName, String dbSchema) {
        //获取数据源信息
        DataSourceVO dataSourceVO = null;
        if (dataSourceId != null) {
            dataSourceVO = (DataSourceVO) this.dataStandardClient.getDataSourceInfoDoNotDecryptByIdNotTokenId(dataSourceId, platCode).getObj();
        }
        if (dataSourceVO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getMessage());
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        // The schema override applies only to sqlserver and postgresql. The dbName override
        // applies to every type.
        if (("sqlserver".equals(dataSourceVO.getType()) || "postgresql".equals(dataSourceVO.getType())) && dbSchema != null) {
            dataSourceDTO.setDbSchema(dbSchema);
        }
        if (dbName != null) {
            dataSourceDTO.setDbName(dbName);
        }
        return ResultEntity.successMessage(dataSourceDTO);
    }

    /**
     * Skips the DBID system field and columns without a data item. noPKCount is increased for each
     * primary-key column whose data item exists, and the final value is returned as the success
     * object. On oracle, a primary key may not be Long, and at most one Long column is allowed.
     */
    private ResultEntity validateColType(List<MetadataEntityInfoItemPO> infoItemCol, String dataBaseType, int noPKCount, int longTypeColumnCount, String platCode, String tokenId) {
        for (int i = 0; i < infoItemCol.size(); i++) {
            //判断当前字段是否是系统字段
            if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(infoItemCol.get(i).getInfoItemName())
                    && infoItemCol.get(i).getDataItemId() != null) {
                MetadataEntityDataItemVO dataItemVO = (MetadataEntityDataItemVO) this.dataStandardClient.getMetadataEntityDataItemById(infoItemCol.get(i).getDataItemId(), platCode, tokenId).getObj();
                if (Objects.equals(infoItemCol.get(i).getIsPrimaryKey(), DCConst.TRUE) && dataItemVO != null) {
                    noPKCount++;
                    if ("oracle".equalsIgnoreCase(dataBaseType) && "Long".equalsIgnoreCase(dataItemVO.getDataType()))
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_PK_FIELD_CANNOT_LONG_FAILED
                                .getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_PK_FIELD_CANNOT_LONG_FAILED.getMessage());
                }
                if ("oracle".equalsIgnoreCase(dataBaseType) && dataItemVO != null && "Long".equalsIgnoreCase(dataItemVO.getDataType())) {
                    longTypeColumnCount++;
                    // The counter starts from the caller's value. Passing 1 makes the first Long
                    // column fail as the second.
                    if (longTypeColumnCount > 1)
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED
                                .getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getMessage());
                }
            }
        }

        return ResultEntity.successMessage(Integer.valueOf(noPKCount));
    }

    /**
     * Creates or updates an info item and data item for each database column. Returns a message
     * naming the fields that reference standard data elements, or null when there are none.
     */
    private String handInfoItemsAndDataItemsBySync(List<MetadataEntityDataItemDTO> dtColumns, Long parentInfoItemId, List<MetadataEntityInfoItemPO> masterEntityInfoItems, List<MetadataEntityDataItemVO> entityDataItemCol, DataSourceDTO dataSourceDTO, MetadataEntityPO masterEntity, String platCode, String tokenId, Long userId, Long organizationId, Map<String, Integer> columnPkMap, Integer isRes) {
        List<Long> sendInfoItemIdList = new ArrayList<>();
        List<String> errorFields = new ArrayList<>();
        if (!dtColumns.isEmpty()) {
            List<MetadataEntityInfoItemPO> sycItems = null;
            if (parentInfoItemId != null) {
                // With a parent item, the error lookup uses that parent's child items. Otherwise
                // it uses the master entity's items.
                sycItems = ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).getEntityChildInfoItems(parentInfoItemId);
            } else {
                sycItems = masterEntityInfoItems;
            }

            //处理信息项
            for (int x = 0; x < dtColumns.size(); x++) {
                MetadataEntityDataItemDTO dtDataItem = dtColumns.get(x);
                // Lengths are normalized before extracted copies them into the type lookup
                // parameters.
                handleFieldLen(dtDataItem, dataSourceDTO);
                // For a Long, this is true only when it is non-null. In a child sync, a column is
                // skipped when it has the same name, ignoring case, as a master primary-key item
                // whose data item exists in the standard.
                if (!org.springframework.util.StringUtils.isEmpty(parentInfoItemId)) {
                    boolean isMayAdd = true;


                    if (masterEntityInfoItems != null && !masterEntityInfoItems.isEmpty()) {

                        List<MetadataEntityInfoItemPO> masterPKEntityInfoItems = masterEntityInfoItems.stream().filter(item1 -> Objects.equals(item1.getIsPrimaryKey(), DCConst.TRUE)).collect(Collectors.toList());
                        if (masterPKEntityInfoItems != null && !masterPKEntityInfoItems.isEmpty()) {
                            for (int i = 0; i < masterPKEntityInfoItems.size(); i++) {
                                MetadataEntityInfoItemPO item = masterPKEntityInfoItems.get(i);
                                if (item.getDataItemId() != null) {
                                    MetadataEntityDataItemVO pkDataItem = (MetadataEntityDataItemVO) this.dataStandardClient.getMetadataEntityDataItemById(item.getDataItemId(), platCode, tokenId).getObj();
                                    if (pkDataItem != null && item.getDataItemName().equalsIgnoreCase(dtDataItem.getDataItemName())) {

                                        isMayAdd = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (!isMayAdd) continue;
                }

                MetadataEntityDataItemVO curDataItem = null;

                // Names match ignoring case. Without a break, the last matching master item wins.
                if (masterEntityInfoItems != null && !masterEntityInfoItems.isEmpty()) {
                    for (MetadataEntityInfoItemPO metadataEntityInfoItem : masterEntityInfoItems) {
                        if (metadataEntityInfoItem.getDataItemName() != null && metadataEntityInfoItem.getDataItemName().equalsIgnoreCase(dtDataItem.getDataItemName())) {
                            // The matched item's data item must be in entityDataItemCol, or get()
                            // throws NoSuchElementException.
                            curDataItem = entityDataItemCol.stream().filter(s -> s.getDataItemId().equals(metadataEntityInfoItem.getDataItemId()))
                                    .findFirst().get();
                        }
                    }
                }

                //根据数据库字段类型获得数据标准类型
                MetadataTypeParamDTO metadataTypeParamDTO = null;
                try {
                    metadataTypeParamDTO = (MetadataTypeParamDTO) MetadataTypeParamDTO.class.newInstance();
                } catch (Exception e) {

                }
                extracted(dataSourceDTO, dtDataItem, metadataTypeParamDTO);

                MetadataTypeVO metaDataType = (MetadataTypeVO) dataStandardClient.getMetadataTypeByDbDataTypeName(metadataTypeParamDTO,
                        platCode, tokenId).getObj();

                // A column with no matching master item gets a new info item and data item.
                if (curDataItem == null) {
                    createInfoItemAndDataItem(dtDataItem, metaDataType, userId, organizationId, platCode, tokenId, masterEntity, columnPkMap, parentInfoItemId, sendInfoItemIdList, isRes);
                    continue;
                }
                // Data item type "0" or null means both the info item and the data item are
                // updated from the column.
                if (Objects.equals("0", curDataItem.getDataItemType()) || curDataItem.getDataItemType() == null) {
                    updateInfoItemAndDataItem(dtDataItem, metaDataType, platCode, tokenId, curDataItem, masterEntityInfoItems, sendInfoItemIdList, masterEntity, isRes);
                    continue;
                }
                if (Objects.equals("0", curDataItem.getDataItemType()))
                    continue;
                // Every other data item type goes through updateEntityInfoItem, which may report
                // the field instead of updating it.
                updateEntityInfoItem(dtDataItem, metaDataType, curDataItem, errorFields, sendInfoItemIdList, sycItems, masterEntityInfoItems, masterEntity, platCode, tokenId, isRes);
            }
        }

        // The notification covers every info item of the entity, read again after the loop. Ids
        // collected inside the loop are discarded.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(masterEntity.getEntityId(), isRes, platCode, tokenId);
        sendInfoItemIdList = new ArrayList<>();
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
            sendInfoItemIdList.add(metadataEntityInfoItemPO.getInfoItemId());
        }


        ((IInfoItemSync)ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).sendSyncInformationMsg(sendInfoItemIdList, tokenId, getDefaultCode(), isRes);
        if (!errorFields.isEmpty()) {
            // For example, two fields a and b are joined as "a、b". The wording depends on whether
            // platCode is "Collection".
            String str = StringUtils.join(errorFields, "、");
            if ("Collection".equals(platCode)) {
                return "字段【" + str + "】引用标准数据元不允许从数据库同步";
            }
            return "信息项【" + str + "】引用标准数据元不允许从数据库同步";
        }
        return null;
    }

    /**
     * A missing or -1 length defaults to 4 for Int and 20 for Long/bigint, with types compared
     * ignoring case.
     */
    private void handleFieldLen(MetadataEntityDataItemDTO dtDataItem, DataSourceDTO dataSourceDTO) {
        if ((dtDataItem.getDataLength() == null || dtDataItem.getDataLength() == -1) && "Int".equalsIgnoreCase(dtDataItem.getDataType()))
            dtDataItem.setDataLength(INT_TYPE_LEN);
        else if ((dtDataItem.getDataLength() == null || dtDataItem.getDataLength() == -1) && (
                "Long".equalsIgnoreCase(dtDataItem.getDataType()) || "bigint".equalsIgnoreCase(dtDataItem.getDataType())))
            dtDataItem.setDataLength(LONG_TYPE_LEN);
        // On sqlserver, these lengths are forced even when one is given, so an int reported as
        // length 10 becomes 4. The type name "sqlserver" is matched case-sensitively here.
        if (dataSourceDTO.getType().equals("sqlserver") && "Int".equalsIgnoreCase(dtDataItem.getDataType())) {
            //处理当databaseType为sqlserver且字段为int类型时默认数据长度为4
            dtDataItem.setDataLength(INT_TYPE_LEN);
        } else if (dataSourceDTO.getType().equals("sqlserver") && ("Long".equalsIgnoreCase(dtDataItem.getDataType()) || "bigint".equalsIgnoreCase(dtDataItem.getDataType()))) {
            dtDataItem.setDataLength(LONG_TYPE_LEN);
        }
    }

    private void updateEntityInfoItem(MetadataEntityDataItemDTO dtDataItem, MetadataTypeVO metaDataType, MetadataEntityDataItemVO curDataItem, List<String> errorFields, List<Long> sendInfoItemIdList, List<MetadataEntityInfoItemPO> sycItems, List<MetadataEntityInfoItemPO> masterEntityInfoItems, MetadataEntityPO masterEntity, String platCode, String tokenId, Integer isRes) {
        String dataTypeName = metaDataType.getDataTypeName();
        // This is worked out before line 302 replaces the column's database type with the standard
        // type name, so it still sees the original database type.
        boolean isNeedUpdate = isUpdateDataItemDBInfo(dtDataItem, curDataItem, dataTypeName);

        if (metaDataType != null && metaDataType.getDataTypeName() != null) {
            dtDataItem.setDataType(metaDataType.getDataTypeName());
        }

        // When the database info differs and the data item has an id, the field is only recorded
        // as an error. Otherwise only the info item's required flag and description are updated.
        if (isNeedUpdate && curDataItem.getDataItemId() != null) {
            handleErrorFields(sycItems, errorFields, curDataItem);
        } else {
            updateMetadataEntityInfoItem(masterEntityInfoItems, dtDataItem, sendInfoItemIdList, masterEntity, platCode, tokenId, isRes);
        }
    }

    /**
     * Fills the lookup parameters that map a database column type, with its length and scale, to a
     * standard type.
     */
    private static void extracted(DataSourceDTO dataSourceDTO, MetadataEntityDataItemDTO dtDataItem, MetadataTypeParamDTO metadataTypeParamDTO) {
        metadataTypeParamDTO.setDbDataTypeName(dtDataItem.getDataType());
        metadataTypeParamDTO.setDbType(dataSourceDTO.getType());
        metadataTypeParamDTO.setLength(dtDataItem.getDataLength());
        metadataTypeParamDTO.setScale(dtDataItem.getDataScale());
    }

    private void updateMetadataEntityInfoItem(List<MetadataEntityInfoItemPO> masterEntityInfoItems, MetadataEntityDataItemDTO dtDataItem, List<Long> sendInfoItemIdList, MetadataEntityPO masterEntity, String platCode, String tokenId, Integer isRes) {
        for (MetadataEntityInfoItemPO metadataEntityInfoItem : masterEntityInfoItems) {
            // Names match case-sensitively here, unlike the ignore-case match used to pick
            // curDataItem. Every matching item is saved and its id is added.
            if (metadataEntityInfoItem.getDataItemName() != null && Objects.equals(metadataEntityInfoItem.getDataItemName(), dtDataItem.getDataItemName())) {
                metadataEntityInfoItem.setUpdateTime(new Date());
                metadataEntityInfoItem.setInfoItemStatus(DCConst.TRUE);

                //更新是否必填和备注
                metadataEntityInfoItem.setIsRequired(dtDataItem.getIsRequired());
                metadataEntityInfoItem.setDescription(dtDataItem.getDescription());
                MetadataManager.saveCommonField(metadataEntityInfoItem, masterEntity.getDirectoryId(), masterEntity
                        .getEntityId(), platCode, isRes, tokenId, null);
                sendInfoItemIdList.add(metadataEntityInfoItem.getInfoItemId());
            }
        }
    }

    private void handleErrorFields(List<MetadataEntityInfoItemPO> sycItems, List<String> errorFields, MetadataEntityDataItemVO curDataItem) {
        // Only the first sync item with the same data item id is reported. If none matches,
        // nothing is added.
        for (int i = 0; i < sycItems.size(); i++) {
            if (curDataItem.getDataItemId().equals(sycItems.get(i).getDataItemId())) {
                errorFields.add(sycItems.get(i).getInfoItemName());
                break;
            }
        }
    }

    /**
     * 比较字段的数据库属性是否改变
     * @param newDataItem
     * @param oldDataItem
     * @param dataTypeName
     * @return Boolean
     */
    private boolean isUpdateDataItemDBInfo(MetadataEntityDataItemDTO newDataItem,
                                           MetadataEntityDataItemVO oldDataItem,
                                           String dataTypeName) {
        // A changed mapped type always counts as a change, before length or scale are looked at. A
        // null dataTypeName skips this check and falls through to the length and scale checks.
        if (dataTypeName != null && !dataTypeName.equals(oldDataItem.getDataType())) {
            return true;
        }
        // Fixed-size types ignore length and scale, so an Int column going from length 10 to 11
        // returns false.
        if ("DateTime".equals(dataTypeName) || "Long".equals(dataTypeName) || "Int".equals(dataTypeName)) {
            return false;
        }
        // This checks the raw column type of the new item, not the old one. For example, a "text"
        // column mapped to String never reports a length change.
        if ("String".equals(dataTypeName) && STRING_TYPE_LIST.contains(newDataItem.getDataType())) {
            return false;
        }
        // Null length and scale are written back as 0 on both objects, so null against 0 is no
        // change. Callers see the replaced values afterwards.
        if (newDataItem.getDataLength() == null) {
            newDataItem.setDataLength(0);
        }

        if (oldDataItem.getDataLength() == null) {
            oldDataItem.setDataLength(0);
        }
        if (!newDataItem.getDataLength().equals(oldDataItem.getDataLength())) {
            return true;
        }

        if (oldDataItem.getDescription() == null) {
            oldDataItem.setDescription("");
        }
        if (newDataItem.getDescription() == null) {
            newDataItem.setDescription("");
        }

        if (newDataItem.getDataScale() == null) {
            newDataItem.setDataScale(0);
        }
        if (oldDataItem.getDataScale() == null) {
            oldDataItem.setDataScale(0);
        }
        if (!newDataItem.getDataScale().equals(oldDataItem.getDataScale())) {
            return true;
        }

        return false;
    }

    private void updateInfoItemAndDataItem(MetadataEntityDataItemDTO dtDataItem,
                                           MetadataTypeVO metaDataType,
                                           String platCode,
                                           String tokenId,
                                           MetadataEntityDataItemVO curDataItem,
                                           List<MetadataEntityInfoItemPO> masterEntityInfoItems,
                                           List<Long> sendInfoItemIdList,
                                           MetadataEntityPO masterEntity,
                                           Integer isRes) {

        // The current data item takes its length, scale and description from the table column. The
        // type falls back to "String" when no mapped type was found.
        curDataItem.setDataScale(dtDataItem.getDataScale());
        curDataItem.setDataLength(dtDataItem.getDataLength());
        curDataItem.setDescription(dtDataItem.getDescription());
        curDataItem.setDataType("String");
        if (metaDataType != null) {
            curDataItem.setDataType(metaDataType.getDataTypeName());
        }

        //更新数据项元数据相关的信息
        MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
        BeanUtils.copyProperties(curDataItem, metadataEntityDataItemDTO);
        // The copy is always sent as not deleted, so the update also restores a data item flagged
        // as deleted.
        metadataEntityDataItemDTO.setIsDelete(DCConst.FALSE);

        //获取数据资源数据项元数据相关的配置信息
        List<MetadataItemVO> configListInfo = dataStandardClient.getCommonElementConfig(DataCategoryUtil.getCategoryCode(isRes, DCConst.DataResourceUseType.FIELD), platCode, tokenId).getObj();
        List<MetadataItemVO> configList = new ArrayList<>();
        // Only system config elements are kept. Only they are filled and saved for the info item
        // below.
        for(MetadataItemVO metadataItemVO : configListInfo) {
            if(DCConst.TRUE.equals(metadataItemVO.getIsSystem())){
                configList.add(metadataItemVO);
            }
        }
        //更新数据项元数据
        curDataItem = dataStandardClient.updateMetadataEntityDataItemNotVerify(metadataEntityDataItemDTO, platCode, tokenId).getObj();
        curDataItem.setIsRequired(dtDataItem.getIsRequired());

        //更新信息项相关的数据
        MetadataValueEntityFieldDTO metadataValueEntityField = new MetadataValueEntityFieldDTO();
        metadataValueEntityField.setLzdc_sys_entity_id(masterEntity.getEntityId());
        metadataValueEntityField.setLzdc_sys_directory_id(masterEntity.getDirectoryId());
        metadataValueEntityField.setPlat_code(TypeConversionUtil.getPlatCode(platCode));
        for (MetadataEntityInfoItemPO item : masterEntityInfoItems) {
            // An info item matches when its physical name equals the column name. Only the first
            // match is updated because of the break.
            if (dtDataItem.getDataItemName().equals(item.getDataItemName())) {
                item.setDataType(curDataItem.getDataType());
                item.setDataScale(curDataItem.getDataScale());
                item.setDataLength(curDataItem.getDataLength());
                item.setDescription(curDataItem.getDescription());
                item.setUpdateTime(new Date());
                item.setInfoItemStatus(DCConst.TRUE);
                item.setDescription(curDataItem.getDescription());
                // A field that is not required cannot stay a business primary key, so the key flag
                // is cleared first.
                if (DCConst.FALSE.equals(curDataItem.getIsRequired())) {
                    item.setIsPrimaryKey(DCConst.FALSE);
                }
                item.setIsRequired(curDataItem.getIsRequired());
                item.setDataType(curDataItem.getDataType());

                // The item's own order is passed as the serial number, so saving keeps its
                // position.
                SaveMetadataValueEntityFieldDTO saveDTO = this.getSaveMetadataValueEntityFieldDTO(item, configList, item.getInfoItemOrder());

                // The same value object is reused; only the id and update time are set for the
                // matched item.
                metadataValueEntityField.setLzdc_sys_id(item.getInfoItemId());
                metadataValueEntityField.setLzdc_sys_update_time(new Date());
                saveDTO.setMetadataValueEntityField(metadataValueEntityField);
                dataStandardClient.saveMetadataValueEntityField(saveDTO, platCode, tokenId);
                break;
            }
        }

    }

    /**
     * Builds one MetadataItemDTO per config element. The elements in configList are changed in
     * place, so a reused list carries the values of the last item. Elements not named below keep
     * whatever value they already had. Spring's isEmpty(Object) is true for null or "". Primary
     * key and required fall back to "0", browse and edit visibility to DCConst.TRUE, and the rest
     * to null.
     */
    private SaveMetadataValueEntityFieldDTO getSaveMetadataValueEntityFieldDTO(MetadataEntityInfoItemPO metadataEntityInfoItem, List<MetadataItemVO> configList, Integer orderMax) {
        SaveMetadataValueEntityFieldDTO itemFiledDTO = null;
        try {
            // Reflective creation failures are rethrown unchecked, so the whole save fails rather
            // than sending a partial item list.
            itemFiledDTO = SaveMetadataValueEntityFieldDTO.class.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        List<MetadataItemDTO> items = new ArrayList<>();
        for (MetadataItemVO configPO : configList) {

            MetadataItemDTO tempItemKeyDTO = null;
            try {
                tempItemKeyDTO = MetadataItemDTO.class.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if ("lzdc_sys_is_biz_primary_key".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getIsPrimaryKey()) ? "0" : String.valueOf(metadataEntityInfoItem.getIsPrimaryKey()));
            } else if ("lzdc_sys_field_name".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getInfoItemName());
            } else if ("lzdc_sys_physical_field_name".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getDataItemName());
            } else if ("lzdc_sys_description".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getDescription());
            } else if ("lzdc_sys_sync_status".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getInfoItemStatus()) ? null : String.valueOf(metadataEntityInfoItem.getInfoItemStatus()));
            } else if ("lzdc_sys_is_required".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getIsRequired()) ? "0" : String.valueOf(metadataEntityInfoItem.getIsRequired()));
            } else if ("lzdc_sys_data_type".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getDataType());
            } else if ("lzdc_sys_data_item_id".equals(configPO.getElementName())) {
                configPO.setElementValue(String.valueOf(metadataEntityInfoItem.getDataItemId()));
            } else if ("lzdc_sys_data_length".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataLength()) ? null : String.valueOf(metadataEntityInfoItem.getDataLength()));
            } else if ("lzdc_sys_data_item_code".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataItemCode()) ? null : String.valueOf(metadataEntityInfoItem.getDataItemCode()));
            } else if ("lzdc_sys_serial_number".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(orderMax) ? null : String.valueOf(orderMax));
            } else if ("lzdc_sys_data_scale".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataScale()) ? null : String.valueOf(metadataEntityInfoItem.getDataScale()));
            } else if ("lzdc_sys_data_range".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataRange()) ? null : metadataEntityInfoItem.getDataRange().toString());
            } else if ("lzdc_sys_data_range_config".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getData_range_config());
            } else if ("lzdc_sys_data_rule".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getDataRule()) ? null : String.valueOf(metadataEntityInfoItem.getDataRule()));
            } else if ("lzdc_sys_show_in_browse".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getShowInBrowse()) ? DCConst.TRUE.toString() : String.valueOf(metadataEntityInfoItem.getShowInBrowse()));
            } else if ("lzdc_sys_show_in_edit".equals(configPO.getElementName())) {
                configPO.setElementValue(org.springframework.util.StringUtils.isEmpty(metadataEntityInfoItem.getShowInEdit()) ? DCConst.TRUE.toString() : String.valueOf(metadataEntityInfoItem.getShowInEdit()));
            }
            // Copies by matching property names, including the element value just set.
            BeanUtils.copyProperties(configPO, tempItemKeyDTO);
            items.add(tempItemKeyDTO);
        }
        itemFiledDTO.setItems(items);
        return itemFiledDTO;
    }


    /**
     * 将数据库表字段转成表字段与其元数据对象列表
     * @param dt
     * @return 包括：表字段与其元数据对象列表（dtColumns）、表字段是否为主键（columnPkMap）
     */
    private Map<String, Object> getColumnsByDBColumns(List<DBColumnDTO> dt, Long userId, Long organizationId) {
        Map<String, Object> result = new HashMap<>();
        Map<String, Integer> columnPkMap = new HashMap<>();
        int noPKCount = 0;
        List<MetadataEntityDataItemDTO> dtColumns = new ArrayList<>();

        if (dt != null && !dt.isEmpty()) {
            for (int i = 0; i < dt.size(); i++) {
                DBColumnDTO e = dt.get(i);
                // Columns whose name starts with whitespace are skipped. An empty name throws
                // StringIndexOutOfBoundsException and a null name a NullPointerException.
                if (Character.isWhitespace(e.getColumnName().charAt(0)))
                    continue;

                // This counts the columns that are primary keys.
                if (Objects.equals(DCConst.TRUE, e.getIsPrimaryKey()))
                    noPKCount++;
                String dataItemCNName = StringUtil.isEmpty(e.getDescription()) ? "" : e.getDescription();
                MetadataEntityDataItemDTO dtColumn = new MetadataEntityDataItemDTO();

                dtColumn.setDataItemName(e.getColumnName());
                dtColumn.setDataType(e.getDataType());
                dtColumn.setDataItemCnName(dataItemCNName);
                dtColumn.setDataScale(e.getScale());
                dtColumn.setDataLength(e.getDataLength());
                dtColumn.setDescription(e.getDescription());
                dtColumn.setUserId(userId);
                dtColumn.setOrganizationId(organizationId);

                //数据库表的字段只要可为空，则认为该字段不是必填项
                if (DCConst.TRUE.equals(e.getIsNullAble())) {
                    dtColumn.setIsRequired(DCConst.FALSE);
                } else {
                    dtColumn.setIsRequired(DCConst.TRUE);
                }

                // Keyed by column name, so a repeated name keeps the flag of the last column.
                columnPkMap.put(e.getColumnName(), e.getIsPrimaryKey());
                dtColumns.add(dtColumn);
            }
        }
        result.put("columnPkMap", columnPkMap);
        result.put("dtColumns", dtColumns);
        result.put("noPKCount", noPKCount);
        return result;
    }


    /**
     * Returns "dt", the live table columns, and "entityDataItemCol", the data items behind the
     * given info items. The data items are null when there are no info items.
     */
    private Map<String, Object> getDBColumnListBySync(String platCode,
                                                      MetadataEntityPO masterEntity,
                                                      DataStructProvider dataStructProvider,
                                                      String tokenId,
                                                      List<MetadataEntityInfoItemPO> infoItemPOS) {
        List<MetadataEntityDataItemVO> entityDataItemCol = null;
        Map<String, Object> result = new HashMap<>();

        if (infoItemPOS != null && !infoItemPOS.isEmpty()) {
            List<Long> infoItemIds = new ArrayList<>();
            infoItemPOS.forEach(e -> infoItemIds.add(e.getDataItemId()));
            if (!infoItemIds.isEmpty()) {
                entityDataItemCol = dataStandardClient.getMetadataEntityDataItemByIds(infoItemIds, platCode, tokenId).getObj();
                for (MetadataEntityDataItemVO metadataEntityDataItemVO : entityDataItemCol) {
                    // Empty range configs become null so they compare equal to items that never
                    // had one.
                    if (org.springframework.util.StringUtils.isEmpty(metadataEntityDataItemVO.getData_range_config())) {
                        metadataEntityDataItemVO.setData_range_config(null);
                    }
                }
            }
        }
        String dbName = dataStructProvider.currentDataSource.getType().equalsIgnoreCase("dm") ? dataStructProvider.currentDataSource.getDbSchema() : dataStructProvider.currentDataSource.getDbName();

        // The structure is read from the database each call.
        List<DBColumnDTO> dt = dataStructProvider.getEntityDbTableStruct(masterEntity.getEntityTableName(), null);
        result.put("dt", dt);
        result.put("entityDataItemCol", entityDataItemCol);

        return result;
    }

    /**
     * When the parent info item points to a child entity, that entity replaces the passed
     * subEntity. If none is left, the map holds only "subEntity", so callers must check for a
     * missing "dt".
     */
    private Map<String, Object> getDBColumnListBySyncChild(String platCode,
                                                           Long parentInfoItemId,
                                                           MetadataEntityPO subEntity,
                                                           DataStructProvider dataStructProvider,
                                                           String tokenId,
                                                           Integer isResource) {
        Map<String, Object> result = new HashMap<>();
        List<MetadataEntityDataItemVO> entityDataItemCol = null;
        MetadataEntityInfoItemPO parentInfoItems = this.getItemInfoById(parentInfoItemId, tokenId, isResource);
        if (parentInfoItems != null) {
            if (parentInfoItems.getChildEntityId() != null) {
                subEntity = MetadataManager.selectEntityByEntityId(parentInfoItems.getChildEntityId(), isResource, platCode, tokenId);
            }
        }
        result.put("subEntity", subEntity);
        if (subEntity == null) {
            return result;
        }
        List<MetadataEntityInfoItemPO> childInfoItems = ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).selectEntityInfoItemsByParentId(parentInfoItemId);
        List<Long> childDataIntemIds = new ArrayList<>();
        if (childInfoItems != null && !childInfoItems.isEmpty()) {
            childInfoItems.forEach(e -> childDataIntemIds.add(e.getDataItemId()));
        }
        // entityDataItemCol stays null when the parent has no child info items.
        if (!childDataIntemIds.isEmpty()) {
            entityDataItemCol = dataStandardClient.getMetadataEntityDataItemByIds(childDataIntemIds, platCode, tokenId).getObj();
        }
        List<DBColumnDTO> dt = dataStructProvider.getEntityDbTableStruct(subEntity.getEntityTableName(), null);
        result.put("entityDataItemCol", entityDataItemCol);
        result.put("dt", dt);
        return result;
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getEntityInfoItemListByEntityId(Long entityId, String tokenId, String platCode, Long directoryId, Integer dataCategory) {

        // Lists every info item whose lzdc_sys_entity_id equals entityId.
        DCQueryModelDTO queryModel = getDCQueryModelByOneCondition(entityId, "lzdc_sys_entity_id");

        ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(queryModel, directoryId, entityId, dataCategory, platCode, tokenId);
        String jsonString = JSON.toJSONString(queryModel);
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemListPO = getMetadataEntityInfoItemPOList(resultEntity);

        List<MetadataEntityInfoItemVO> metadataEntityInfoItemListVO = new ArrayList<>();

        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemListPO) {
            MetadataEntityInfoItemVO metadataFieldVO = new MetadataEntityInfoItemVO();

            // One remote call per info item, plus one more per item with a data range. Both use
            // the default code rather than platCode.
            MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO)dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItemPO.getDataItemId(), getDefaultCode(), tokenId).getObj();
            if (metadataEntityDataItemVO != null) {
                metadataFieldVO.setDataLength(metadataEntityDataItemVO.getDataLength());
                metadataFieldVO.setDataScale(metadataEntityDataItemVO.getDataScale());
                if(metadataEntityInfoItemPO.getDataRange() != null) {
                    MetadataCommonCodeVO metadataCommonCodeVO = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(metadataEntityInfoItemPO.getDataRange(), getDefaultCode(), tokenId).getObj();
                    if (metadataCommonCodeVO != null) {
                        metadataFieldVO.setCodeTableName(metadataCommonCodeVO.getCodeTableName());
                    }
                }
            }

            // This copy runs last, so values the info item holds under the same property names
            // overwrite those set above from the data item, nulls included.
            BeanUtils.copyProperties(metadataEntityInfoItemPO, metadataFieldVO);
            metadataEntityInfoItemListVO.add(metadataFieldVO);
        }
        return ResultEntity.successMessage(metadataEntityInfoItemListVO);
    }

    @Override
    public ResultEntity<Boolean> updateDataModelInfoItem(UpdateInfoItemDTO updateInfoItemDTO) {
        // Only name, code, order, description and entity are taken from the request. Other fields
        // keep their stored values.
        MetadataEntityInfoItemPO metadataEntityInfoItemPO = this.getItemInfoById(updateInfoItemDTO.getInfoItemId(), updateInfoItemDTO.getTokenId(), updateInfoItemDTO.getIsRes());
        if (metadataEntityInfoItemPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CANNOT_FIND_ITEM_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_CANNOT_FIND_ITEM_FAILED.getMessage());

        }
        metadataEntityInfoItemPO.setEntityId(updateInfoItemDTO.getEntityId());
        metadataEntityInfoItemPO.setInfoItemName(updateInfoItemDTO.getInfoItemName());
        metadataEntityInfoItemPO.setInfoItemCode(updateInfoItemDTO.getInfoItemCode());
        metadataEntityInfoItemPO.setInfoItemOrder(updateInfoItemDTO.getInfoItemOrder());
        metadataEntityInfoItemPO.setDescription(updateInfoItemDTO.getDescription());
        metadataEntityInfoItemPO.setUpdateTime(new Date());
        // A failure while recording the change log is swallowed, so the stored update still
        // happens.
        try {
            RecordLogOfAddOrUpdateInfoItemDTO recordLogOfAddOrUpdateInfoItemDTO = new RecordLogOfAddOrUpdateInfoItemDTO();
            recordLogOfAddOrUpdateInfoItemDTO.setPlatCode(updateInfoItemDTO.getPlatCode());
            BeanUtils.copyProperties(metadataEntityInfoItemPO, recordLogOfAddOrUpdateInfoItemDTO);
            // Set explicitly after the copy. The parent id is held under a different property name
            // and would not be copied by name.
            recordLogOfAddOrUpdateInfoItemDTO.setInfoItemCode(metadataEntityInfoItemPO.getInfoItemCode());
            recordLogOfAddOrUpdateInfoItemDTO.setpInfoItemId(metadataEntityInfoItemPO.getInfoItemParentId());
            recordLogOfAddOrUpdateInfoItemDTO.setTokenId(updateInfoItemDTO.getTokenId());
            recordLogOfAddOrUpdateInfoItem(recordLogOfAddOrUpdateInfoItemDTO);
        } catch (Exception e) {

        }
        ((IMetadataDao) ServiceUtil.getMetadataDao(updateInfoItemDTO.getPlatCode(), IMetadataDao.class)).updateInfoItem(metadataEntityInfoItemPO);
        return ResultEntity.successMessage(true);
    }

    @Override
    public ResultEntity<Integer> getInfoItemMaxOrder(Long entityId, String platCode, Integer isRes, String tokenId) {
        // The client takes isRes before platCode, the reverse of this method's parameter order.
        return dataStandardClient.getFieldNameOrderMax(entityId, isRes, platCode, tokenId);
    }

    /**
     * Appends one new filter group rather than replacing the existing ones. The group holds a
     * physical-field-name condition over the system field list and an equality on the entity id.
     * The same queryModelDTO is changed in place and returned.
     */
    private QueryModelDTO getFilterSysFieldParam(QueryModelDTO queryModelDTO, Long entityId) {
        List<String> sysFields = new ArrayList<>();
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID));

        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterFieldDTO filterFieldDTO1 = new FilterFieldDTO();
        filterFieldDTO1.setFieldName("lzdc_sys_physical_field_name");
        filterFieldDTO1.setFieldType(10);
        filterFieldDTO1.setFieldValue(sysFields);
        filterFieldDTO1.setOperationType(90);
        filterFields.add(filterFieldDTO1);
        FilterFieldDTO tempField = new FilterFieldDTO();
        tempField.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
        tempField.setFieldType(40);
        tempField.setFieldName("lzdc_sys_entity_id");
        tempField.setFieldValue(entityId);
        filterFields.add(tempField);

        FilterGroupModelDTO filterGroupModel1 = new FilterGroupModelDTO();
        filterGroupModel1.setFilterFields(filterFields);
        // Logic type 0 is set on the group holding both conditions. The same value is used in the
        // overload below.
        filterGroupModel1.setLogicType(0);

        FilterModelDTO filterModelDTO = queryModelDTO.getFilterModel();
        List<FilterGroupModelDTO> filterGroupModel;
        if (filterModelDTO == null) {
            filterModelDTO = new FilterModelDTO();
            filterGroupModel = new ArrayList<>();
        } else {
            // An existing filter model must already hold a non-null group list, since the new
            // group is added to it directly.
            filterGroupModel = filterModelDTO.getFilterGroupModel();
        }
        filterGroupModel.add(filterGroupModel1);
        filterModelDTO.setFilterGroupModel(filterGroupModel);
        queryModelDTO.setFilterModel(filterModelDTO);
        return queryModelDTO;
    }

    /**
     * Same as the overload above but without the entity id condition, so the system-field
     * condition applies across all entities.
     */
    private QueryModelDTO getFilterSysFieldParam(QueryModelDTO queryModelDTO) {
        List<String> sysFields = new ArrayList<>();
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE));
        sysFields.add(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID));

        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterFieldDTO filterFieldDTO1 = new FilterFieldDTO();
        filterFieldDTO1.setFieldName("lzdc_sys_physical_field_name");
        filterFieldDTO1.setFieldType(10);
        filterFieldDTO1.setFieldValue(sysFields);
        filterFieldDTO1.setOperationType(90);
        filterFields.add(filterFieldDTO1);

        FilterGroupModelDTO filterGroupModel1 = new FilterGroupModelDTO();
        filterGroupModel1.setFilterFields(filterFields);
        filterGroupModel1.setLogicType(0);

        FilterModelDTO filterModelDTO = queryModelDTO.getFilterModel();
        List<FilterGroupModelDTO> filterGroupModel;
        if (filterModelDTO == null) {
            filterModelDTO = new FilterModelDTO();
            filterGroupModel = new ArrayList<>();
        } else {
            filterGroupModel = filterModelDTO.getFilterGroupModel();
        }
        filterGroupModel.add(filterGroupModel1);
        filterModelDTO.setFilterGroupModel(filterGroupModel);
        queryModelDTO.setFilterModel(filterModelDTO);
        return queryModelDTO;
    }

    /**
     * Every valid item needs an existing entity. Compound items are valid without a data item. All
     * other items need a data item whose data type and name are non-empty.
     */
    @Override
    public boolean checkIsValidInfoItem(MetadataEntityInfoItemPO infoItem, Integer isResource, String tokenId) {
        if (infoItem == null) {
            return false;
        }
        //region 验证下 实体是否正常
        MetadataEntityPO entityPO = MetadataManager.selectEntityByEntityId(infoItem.getEntityId(), isResource, getDefaultCode(), tokenId);
        if (entityPO == null) {
            return false;
        }
        //endregion
        if (Objects.equals(DCConst.InfoItemType.COMPOUND, infoItem.getInfoItemType())) {
            return true;//复合信息项肯定是正确的
        }
        //region 系统信息项
        if (infoItem.getDataItemId() == null) {
            return false;//数据项表id必要
        }
        MetadataEntityDataItemVO dataItemVO = dataStandardClient.getMetadataEntityDataItemById(infoItem.getDataItemId(), getDefaultCode(), "111").getObj();
        if (dataItemVO == null || org.springframework.util.StringUtils.isEmpty(dataItemVO.getDataType()) || org.springframework.util.StringUtils.isEmpty(dataItemVO.getDataItemName())) {
            return false;//数据项dataType、name必要
        }
        //endregion

        return true;
    }

    // 设置指定字段的是否为空
    private String setColumnNull(String columnName, Map<String, Integer> tableIsNull
            , String dataBaseType, DataStructProvider dataStructProvider, MetadataEntityPO entity, MetadataEntityDataItemVO dataItem
            , int dataLength, int dataScale, String pkColumns, String pkColumnName, String platCode, String tokenId) {
        int oracleIntLength = 10;
        // The key column named by pkColumnName is skipped entirely, so pkColumns comes back
        // unchanged for it.
        if (!columnName.equalsIgnoreCase(pkColumnName)) {
            try {
                // Columns missing from tableIsNull, or mapped to DCConst.TRUE, get the NOT NULL
                // change. Columns mapped to any other value are left as they are.
                if (!tableIsNull.containsKey(columnName) || Objects.equals(tableIsNull.get(columnName), DCConst.TRUE)) {
                    String dataTypeName = dataItem.getDataType();
                    MetadataTypeVO metadataTypeVO = dataStandardClient.getMetadataTypeByDataTypeName(dataTypeName, platCode, tokenId).getObj();
                    // For Oracle Int items the length is forced to 10 regardless of the data
                    // item's length.
                    if (("oracle").equalsIgnoreCase(dataBaseType) && "Int".equalsIgnoreCase(dataTypeName)) {
                        dataLength = 10;
                    }

                    // The branch follows the provider's own database type, not dataBaseType. A
                    // type matching none of these branches leaves the column unaltered.
                    if (dataStructProvider.getDbType().equalsIgnoreCase("mysql")) {
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), columnName, metadataTypeVO.getMysqlDbType(), dataLength, dataScale);
                    } else if (dataStructProvider.getDbType().equalsIgnoreCase("oracle")) {
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), columnName, metadataTypeVO.getOracleDbType(), dataLength, dataScale);
                    } else if (dataStructProvider.getDbType().equalsIgnoreCase("sqlserver")) {
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), columnName, metadataTypeVO.getSqlDbType(), dataLength, dataScale);
                    } else if (dataStructProvider.getDbType().equalsIgnoreCase("postgresql")) {
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), columnName, metadataTypeVO.getPgsqlDbType(), dataLength, dataScale);
                    } else if (dataStructProvider.getDbType().equalsIgnoreCase("dm")) {
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), columnName, metadataTypeVO.getDm8DbType(), dataLength, dataScale);
                    } else if (dataStructProvider.getDbType().equalsIgnoreCase("kingbase")) {
                        dataStructProvider.setColumnIsNotNull(entity.getEntityTableName(), columnName, metadataTypeVO.getKingBaseDbType(), dataLength, dataScale);
                    }
                }
                // 这一步是获取多主键，方便之后执行设置非空操作
                if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(pkColumnName)) {
                    if (org.springframework.util.StringUtils.isEmpty(pkColumns)) {
                        pkColumns = columnName;
                    } else {
                        pkColumns += "," + columnName;
                    }
                }
            } catch (Exception e) {
                throw e;
            }
        }
        return pkColumns;
    }

    // 创建建表所需参数
    private ResultEntity<Boolean> createTableForSysToDb(List<MetadataEntityInfoItemPO> tempInfoItemCol
            , String platCode, String dataBaseType, DataStructProvider dataStructProvider
            , MetadataEntityPO entity, String tokenId, Long taskId) {
        // noPKCount and longTypeColumnCount are checked only after the loop, so per-item errors
        // are returned first.
        int noPKCount = 0;
        int longTypeColumnCount = 0;
        TableParamDTO table = null;
        try {
            table = TableParamDTO.class.newInstance();
        } catch (Exception e) {
        }
        List<ColumnParamDTO> columns = new ArrayList<>();
        for (int i = 0; i < tempInfoItemCol.size(); i++) {
            MetadataEntityInfoItemPO infoItem = tempInfoItemCol.get(i);
            // Items without a data item id add no column, never count as a primary key and are not
            // passed to addSyncInstanceCount.
            if (infoItem.getDataItemId() != null) {
                MetadataEntityDataItemVO metadataEntityDataItem = dataStandardClient.getMetadataEntityDataItemById(infoItem.getDataItemId(), platCode, tokenId).getObj();
                // The column name comes from the info item, replacing the name stored on the data
                // item.
                metadataEntityDataItem.setDataItemName(infoItem.getDataItemName());
                DataSyncTaskVO dataSyncTaskVO = null;
                try {
                    dataSyncTaskVO = DataSyncTaskVO.class.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // ObjectUtils.isEmpty is true only for a null taskId. Without a task, the
                // six-argument overload runs, which honours isRequired and types DBID as the key.
                // With any task id, the seven-argument overload runs.
                if (ObjectUtils.isEmpty(taskId)) {
                    columns.add(createColumnParamDTO(metadataEntityDataItem, dataBaseType, platCode, tokenId, infoItem.getIsPrimaryKey(), infoItem.getIsRequired()));
                } else {
                    columns.add(createColumnParamDTO(metadataEntityDataItem, dataBaseType, platCode, tokenId, infoItem.getIsPrimaryKey(), infoItem.getIsRequired(), dataSyncTaskVO));
                }
                if (Objects.equals(DCConst.TRUE, infoItem.getIsPrimaryKey())) {
                    if ("sqlserver".equalsIgnoreCase(dataBaseType)) {
                        // On SQL Server a negative data length is reported as "<type>(max)", and
                        // such an item cannot be a primary key.
                        if (metadataEntityDataItem.getDataLength() != null && metadataEntityDataItem.getDataLength() < 0) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(), infoItem.getDataItemName(), metadataEntityDataItem.getDataType() + "(max)"));
                        }
                    } else if ("oracle".equalsIgnoreCase(dataBaseType)) {
                        // Oracle rejects a primary-key item whose data length is 2000 or more. For
                        // example, length 1999 passes and 2000 is refused. A Long-typed primary
                        // key is refused as well.
                        if (metadataEntityDataItem.getDataLength() != null && metadataEntityDataItem.getDataLength() >= 2000) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(), infoItem.getDataItemName(), metadataEntityDataItem.getDataType() + "(2000)"));
                        }
                        if ("Long".equalsIgnoreCase(metadataEntityDataItem.getDataType())) {
                            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_PK_FIELD_CANNOT_LONG_FAILED.getCode(), String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(), infoItem.getDataItemName(), "long"));
                        }
                    }
                    // Only primary-key items other than DBID are counted. An entity whose sole
                    // primary key is DBID therefore ends with noPKCount 0 and fails the
                    // no-primary-key check below.
                    if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equals(infoItem.getDataItemName())) {
                        noPKCount++;
                    }
                }
                // Long columns are counted over every item, not just primary keys, because an
                // Oracle table may hold only one LONG column.
                if ("oracle".equalsIgnoreCase(dataBaseType) && "Long".equalsIgnoreCase(metadataEntityDataItem.getDataType())) {
                    longTypeColumnCount++;
                }
                // This runs per item before the table-level Long and primary-key checks. Items
                // handled before an error return have therefore already been counted.
                addSyncInstanceCount(infoItem, tokenId);
            }
        }
        if (longTypeColumnCount > 1) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getMessage());
        }
        // 判断主键的个数，若无主键则设定失败
        if (noPKCount == 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getMessage());
        }
        table.setTableName(entity.getEntityTableName());
        table.setColumns(columns);
        // The schema is taken from the provider's current data source, not from the entity.
        table.setSchemaName(dataStructProvider.currentDataSource.getDbSchema());
        // The table is created only after every item passed the per-item checks, at most one
        // Oracle Long column exists and at least one non-DBID primary key exists.
        return ResultEntity.successMessage(dataStructProvider.createTable(table));
    }

    // 字段始终允许为空，主键标记直接取自 isPrimaryKey
    @Override
    public ColumnParamDTO createColumnParamDTO(MetadataEntityDataItemVO metadataEntityDataItem, String dbType, String platCode, String tokenId, Integer isPrimaryKey, Integer isRequired, DataSyncTaskVO dataSyncTaskVO) {
        ColumnParamDTO newColumn = new ColumnParamDTO();
        newColumn.setColumnName(metadataEntityDataItem.getDataItemName());
        newColumn.setColumnScale(metadataEntityDataItem.getDataScale());
        newColumn.setColumnLength(metadataEntityDataItem.getDataLength());
        // Columns from this overload are always nullable, and isRequired is not read.
        newColumn.setIsNull(DCConst.TRUE);
        MetadataTypeVO metadataTypeVO = dataStandardClient.getMetadataTypeByDataTypeName(metadataEntityDataItem.getDataType(), platCode, tokenId).getObj();
        // Same time-column override as the six-argument overload, with the same case-sensitive
        // database match.
        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME).equalsIgnoreCase(metadataEntityDataItem.getDataItemName()) || SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(metadataEntityDataItem.getDataItemName())) {
            if ("mysql".equals(dbType)) {
                metadataTypeVO.setMysqlDbType("datetime");
                newColumn.setColumnLength(3);
            } else if ("sqlserver".equals(dbType)) {
                metadataTypeVO.setSqlDbType("datetime2");
                newColumn.setColumnLength(3);
            }
        }

        newColumn.setColumnType(metadataTypeVO);

        if (Objects.equals(DCConst.TRUE, isPrimaryKey)) {
            newColumn.setIsPrimaryKey(DCConst.TRUE);
        } else {
            newColumn.setIsPrimaryKey(DCConst.FALSE);
        }
        return newColumn;
    }

    @Override
    public ColumnParamDTO createColumnParamDTO(MetadataEntityDataItemVO metadataEntityDataItem, String dbType, String platCode, String tokenId, Integer isPrimaryKey, Integer isRequired) {
        ColumnParamDTO newColumn = new ColumnParamDTO();
        newColumn.setColumnName(metadataEntityDataItem.getDataItemName());
        newColumn.setColumnScale(metadataEntityDataItem.getDataScale());
        newColumn.setColumnLength(metadataEntityDataItem.getDataLength());
        // A column is nullable only when isRequired is exactly DCConst.FALSE. A null isRequired
        // gives a NOT NULL column.
        if (DCConst.FALSE.equals(isRequired)) {
            newColumn.setIsNull(DCConst.TRUE);
        } else {
            newColumn.setIsNull(DCConst.FALSE);
        }
        MetadataTypeVO metadataTypeVO = dataStandardClient.getMetadataTypeByDataTypeName(metadataEntityDataItem.getDataType(), platCode, tokenId).getObj();
        // Only the type for the current database is passed through getPrimaryKeyType. An
        // unrecognised dbType leaves the DBID type unchanged.
        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(metadataEntityDataItem.getDataItemName())) {
            if (dbType.equalsIgnoreCase("postgresql")) {
                metadataTypeVO.setPgsqlDbType(getPrimaryKeyType(dbType, metadataTypeVO.getPgsqlDbType()));
            } else if (dbType.equalsIgnoreCase("dm")) {
                metadataTypeVO.setDm8DbType(getPrimaryKeyType(dbType, metadataTypeVO.getDm8DbType()));
            } else if (dbType.equalsIgnoreCase("kingbase")) {
                metadataTypeVO.setKingBaseDbType(getPrimaryKeyType(dbType, metadataTypeVO.getKingBaseDbType()));
            } else if (dbType.equalsIgnoreCase("mysql")) {
                metadataTypeVO.setMysqlDbType(getPrimaryKeyType(dbType, metadataTypeVO.getMysqlDbType()));
            } else if (dbType.equalsIgnoreCase("sqlserver")) {
                metadataTypeVO.setSqlDbType(getPrimaryKeyType(dbType, metadataTypeVO.getSqlDbType()));
            } else if (dbType.equalsIgnoreCase("oracle")) {
                metadataTypeVO.setOracleDbType(getPrimaryKeyType(dbType, metadataTypeVO.getOracleDbType()));
            }
        }
        // Start and last-modify time columns become datetime on MySQL and datetime2 on SQL Server,
        // with length 3 as the fractional-second precision. The database match here is
        // case-sensitive, unlike the DBID branch above. So "MySQL" keeps the standard type.
        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME).equalsIgnoreCase(metadataEntityDataItem.getDataItemName()) || SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(metadataEntityDataItem.getDataItemName())) {
            if ("mysql".equals(dbType)) {
                metadataTypeVO.setMysqlDbType("datetime");
                newColumn.setColumnLength(3);
            } else if ("sqlserver".equals(dbType)) {
                metadataTypeVO.setSqlDbType("datetime2");
                newColumn.setColumnLength(3);
            }
        }

        newColumn.setColumnType(metadataTypeVO);

        if (Objects.equals(DCConst.TRUE, isPrimaryKey)) {
            // In this overload only the DBID column becomes the table's primary key. Any other
            // item flagged as a primary key is made NOT NULL but keeps isPrimaryKey FALSE. For
            // example, an item "code" with isPrimaryKey TRUE gives isNull FALSE and isPrimaryKey
            // FALSE.
            if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(metadataEntityDataItem.getDataItemName())) {
                newColumn.setIsPrimaryKey(DCConst.TRUE);
            } else {
                newColumn.setIsNull(DCConst.FALSE);
                newColumn.setIsPrimaryKey(DCConst.FALSE);
            }
        } else {
            newColumn.setIsPrimaryKey(DCConst.FALSE);
        }

        return newColumn;
    }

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

    /**
     * 设置字段的中文名称
     * @param tableStructInfoDTO  表结构信息DTO
     * @param tempInfoItemCol 信息项（列）
     * @param dataStructProvider 数据库信息
     * @param tableName 表名
     * @param platCode  平台编码
     * @return 设置结果是否成功
     */
    @Override
    public Boolean setDBFieldDesc(TableStructInfoDTO tableStructInfoDTO, List<MetadataEntityInfoItemPO> tempInfoItemCol, DataStructProvider dataStructProvider, String tableName, String platCode, String tokenId) {
        // Starts as true and becomes false only when a column description fails to save.
        Boolean result = true;
        try {
            Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
            for (MetadataEntityInfoItemPO item : tempInfoItemCol ) {
                // System fields are skipped before the data item lookup, so no remote call is made
                // for them.
                if (((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class)).isSystemField(item.getDataItemName())) {
                    continue;
                }
                // The standard lookup needs a data item id, so items without one keep their
                // current description.
                if (item.getDataItemId() == null) {
                    continue;
                }
                ResultEntity<MetadataEntityDataItemVO> itemResult = dataStandardClient.getMetadataEntityDataItemById(item.getDataItemId(), platCode, tokenId);
                MetadataEntityDataItemVO dataItemVO = itemResult.getObj();
                MetadataFieldVO itemInfoVO = new MetadataFieldVO();
                // Copying the item into both objects means the item's values override the standard
                // data item's values wherever property names match, and getColumnType below sees
                // the overridden values.
                BeanUtils.copyProperties(item, itemInfoVO);
                BeanUtils.copyProperties(item, dataItemVO);
                String columnType = getColumnType(tableStruct, dataItemVO, dataStructProvider.getDbType(), platCode, tokenId);
                // Only in GUID primary-key mode does the DBID column get a fixed 36-character
                // string type for each database. In other modes it keeps the type from
                // getColumnType.
                if (item.getDataItemName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID))) {
                    boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
                    if (isGuid) {
                        // Database names are matched case-sensitively. Any other value, mysql
                        // included, falls through to char(36).
                        if (dataStructProvider.getDbType().equals("postgresql")) {
                            columnType = "character varying(36)";
                        } else if (dataStructProvider.getDbType().equals("kingbase")) {
                            columnType = "character(36)";
                        } else if (dataStructProvider.getDbType().equals("dm")) {
                            columnType = "varchar(36)";
                        } else if (dataStructProvider.getDbType().equals("sqlserver")) {
                            columnType = "nvarchar(36)";
                        } else {
                            columnType = "char(36)";
                        }
                    }
                }
                // A failing column only turns the result to false. The loop still goes on to the
                // remaining columns.
                if (!dataStructProvider.setColumnDescription(dataItemVO, itemInfoVO, dataStructProvider.currentDataSource.getDbSchema(), tableName, columnType)) {
                    result = false;
                }
            }
        } catch (Exception ex) {
            // An exception ends the loop. It is logged, and whatever result had been reached so
            // far is returned.
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "设置字段描述信息方法异常", platCode, tokenId);
        }
        return result;
    }

    /**
     * 设置字段的中文名称
     * @param tableStructInfoDTO  表结构信息DTO
     * @param tempInfoItem 信息项（列）
     * @param dataStructProvider 数据库信息
     * @param tableName 表名
     * @param platCode  平台编码
     * @return 设置结果是否成功
     */
    private Boolean setDBFieldDesc(TableStructInfoDTO tableStructInfoDTO, MetadataEntityInfoItemPO tempInfoItem, DataStructProvider dataStructProvider, String tableName, String platCode, String tokenId) {

        // Wraps the single item so the list version does the work.
        List<MetadataEntityInfoItemPO> currentInfoItem = new ArrayList<>();
        currentInfoItem.add(tempInfoItem);

        return setDBFieldDesc(tableStructInfoDTO, currentInfoItem, dataStructProvider, tableName, platCode, tokenId);
    }

    @Override
    public ResultEntity<Boolean> updateInfoItemRuleConfig(ChooseRuleConfigDTO param, String tokenId) {
        // An unknown field id stops here, before any remote call.
        MetadataEntityInfoItemPO oldInfoItem = getItemInfoById(param.getFieldId(), tokenId, param.getIsResource());
        if (oldInfoItem == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getMessage());
        }
        // The platform code is always overwritten from the default code mapping, whatever the
        // caller sent.
        param.setPlatCode(DCConst.PLAT_CODE_MAP.get(this.getDefaultCode()));
        List<Long> newRuleIds = new ArrayList<>();
        List<String> newRuleNames = new ArrayList<>();
        if (!CollectionUtils.isEmpty(param.getRuleIds())) {
            // Selects exactly the requested rule ids by the "id" field, with no select-all and
            // nothing deselected.
            ListDeleteModelDTO conditionParam = new ListDeleteModelDTO();
            conditionParam.setSelectAll(false);
            conditionParam.setSelectKeys(param.getRuleIds());
            conditionParam.setDeselectKeys(new ArrayList<>());
            conditionParam.setDeleteField("id");
            conditionParam.setFilterModel(param.getFilterModel());
            ResultEntity<List<RuleConfigVO>> ruleConfigsResult = dataStandardClient.getRuleConfigsByListCondition(conditionParam, this.getDefaultCode(), tokenId);
            // A non-zero code from the standard service is passed back unchanged.
            if (ruleConfigsResult.getCode().intValue() != 0) {
                return ResultEntity.errorMessage(ruleConfigsResult.getCode(), ruleConfigsResult.getMsg());
            }
            // The merge keeps the first entry when the service returns the same id twice, so toMap
            // does not throw on duplicate keys.
            Map<Long, RuleConfigVO> configs = ruleConfigsResult.getObj().stream().collect(
                    Collectors.toMap(RuleConfigVO::getId, Function.identity(), (k1, k2) -> k1));
            List<String> notConfigRules = new ArrayList<>();
            // Ids are walked in request order, so newRuleIds and newRuleNames stay aligned index
            // by index. Ids the service did not return are dropped without an error.
            for (Long ruleId : param.getRuleIds()) {
                RuleConfigVO ruleConfig = configs.get(ruleId);
                if (ruleConfig == null) {
                    continue;
                }
                newRuleIds.add(ruleId);
                newRuleNames.add(ruleConfig.getName());
                // A rule that needs configuration must have a non-empty entry keyed by its id.
                // Every missing rule name is collected first and reported in one message joined
                // with "、", and nothing is saved.
                if (ruleConfig.isNeedConfig() && (param.getRuleConfigs() == null
                        || StringUtil.isEmpty(param.getRuleConfigs().get(ruleConfig.getId())))) {
                    notConfigRules.add(ruleConfig.getName());
                }
            }
            if (!notConfigRules.isEmpty()) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_RULE_CONFIG_NO_INSTANCE.getCode(),
                        String.format(StatusCodeEnum.DATA_STANDARD_RULE_CONFIG_NO_INSTANCE.getMessage(), String.join("、", notConfigRules)));
            }
        }
        //保存规则实例
        ResultEntity<Boolean> saveInstanceResult = dataStandardClient.saveRuleInstance(param, this.getDefaultCode(), tokenId);
        // A null response and a non-zero code both end in the same field error.
        if (saveInstanceResult != null && saveInstanceResult.getCode() == 0) {
            // When neither the old nor the new rule list has anything, the rule fields are not
            // saved and no log is written. Joining an empty id list gives an empty string, so no
            // ids counts as empty.
            boolean oldIsEmpty = org.springframework.util.StringUtils.isEmpty(oldInfoItem.getDataRule());
            boolean newIsEmpty = org.springframework.util.StringUtils.isEmpty(Joiner.on(",").join(newRuleIds));
            if (oldIsEmpty && newIsEmpty) {
                return ResultEntity.successMessage(true);
            }
            // The entity is only loaded once a change or a re-save actually has to be recorded.
            ResAndDataEntityDTO metadataEntity = MetadataManager.selectEntityByEntityId(oldInfoItem.getEntityId(), param.getIsResource(), this.getDefaultCode(), tokenId);
            //保存字段验证规则
            saveFieldDataRule(metadataEntity, param, tokenId, oldInfoItem, newRuleIds, newRuleNames);
            // The log wording depends on whether the default code is "Manage".
            String itemLog = "Manage".equals(this.getDefaultCode()) ? "信息项" : "字段";
            String entityLog = "Manage".equals(this.getDefaultCode()) ? "数据资源" : "数据表";
            //添加操作日志
            String startText = "修改" + itemLog + " " + entityLog + "【" + metadataEntity.getEntityTableName() + "】中" + itemLog + "【" + oldInfoItem.getInfoItemName() + "】";
            String logMsg;
            if (oldIsEmpty) {
                logMsg = startText + "设置验证规则【" + Joiner.on("】、【").join(newRuleNames) + "】";
            } else if (newIsEmpty) {
                logMsg = startText + "取消所有验证规则";
            } else if (Objects.equals(oldInfoItem.getDataRule(), Joiner.on(",").join(newRuleIds))) {
                logMsg = startText + "重新保存规则实例";
            } else {
                // Old rule names are looked up only when the rule set actually changed.
                List<String> oldRuleNames = getDataRulesByStr(oldInfoItem.getDataRule(), this.getDefaultCode(), tokenId);
                logMsg = startText + "的验证规则由【" + Joiner.on("】、【").join(oldRuleNames) + "】修改为【" + Joiner.on("】、【").join(newRuleNames) + "】";
            }
            logSystemInfo(logMsg, this.getDefaultCode(), tokenId);
            return ResultEntity.successMessage(true);
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getCode(),
                StatusCodeEnum.DATA_RESOURCE_GET_METADATA_ENTITY_FIELD_FAILED.getMessage());
    }

    private void saveFieldDataRule(ResAndDataEntityDTO metadataEntity, ChooseRuleConfigDTO param,
                                   String tokenId, MetadataEntityInfoItemPO oldInfoItem,
                                   List<Long> newRuleIds, List<String> newRuleNames) {
        //保存字段中验证规则
        List<Long> itemIds = new ArrayList<>();
        itemIds.add(oldInfoItem.getInfoItemId());
        String value = null;
        // When the id list is null, the rule column is written as null instead of as an empty
        // string.
        if (newRuleIds != null) {
            value = Joiner.on(",").join(newRuleIds);
        }
        Map<String, String> valueMap = new HashMap<>();
        valueMap.put("lzdc_sys_data_rule", value);
        // Ids and names are joined the same way, for example ids [3,5] with names [A,B] give "3,5"
        // and "A,B".
        valueMap.put("lzdc_sys_data_rule_description", Joiner.on(",").join(newRuleNames));
        MetadataManager.saveFieldData(metadataEntity, tokenId, this.getDefaultCode(), valueMap,
                "lzdc_sys_data_rule", itemIds, param.getIsResource());
    }

    @Override
    public ResultEntity<Map<String, Object>> getInfoItemsUsage(Long entityId, DeleteInfoItemDTO deleteParam, String tokenId) {
        Map<String, Object> result = new HashMap<>();
        MetadataEntityPO entity = MetadataManager.selectEntityByEntityId(entityId, deleteParam.getIsResources(),
                this.getDefaultCode(), tokenId);
        // A missing entity is reported as unused with an empty usage list, not as an error.
        if (entity == null) {
            result.put("used", false);
            result.put("usage", new ArrayList<>());
            return ResultEntity.successMessage(result);
        }
        ResultEntity<String> sqlResult = ListDeleteUtil.getListDeleteWhere(deleteParam, dbType);
        // The where clause counts as accepted only when its code equals DCConst.FALSE. Any other
        // code is returned as the error.
        if (!sqlResult.getCode().equals(DCConst.FALSE)) {
            return ResultEntity.errorMessage(sqlResult.getCode(), sqlResult.getMsg());
        }
        List<Long> ids = new ArrayList<>();
        // 获取实体的字段列表
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataFieldsByEntityId(entityId, deleteParam.getPlatCode(), deleteParam.getIsResources(), tokenId);
        if (metadataEntityInfoItemPOList != null && !metadataEntityInfoItemPOList.isEmpty()) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
                ids.add(metadataEntityInfoItemPO.getInfoItemId());
            }
        }
        List<MetadataEntityInfoItemPO> infoItemPOList = new ArrayList<>();
        getMetadataEntityInfoItemList(infoItemPOList, ids, tokenId, deleteParam.getIsResources());

        GetInfoItemsUsageDTO queryParam = new GetInfoItemsUsageDTO();
        queryParam.setDirectoryId(entity.getDirectoryId());
        queryParam.setEnableLzdp(deleteParam.getEnableLzdp());
        List<GetInfoItemsUsageDTO.InfoItemInfo> infoItemInfoList = infoItemPOList.stream().map(
                (item) -> new GetInfoItemsUsageDTO.InfoItemInfo(item.getInfoItemId(),
                        item.getInfoItemName(), item.getDataItemName(), item.getInfoItemStatus())).collect(Collectors.toList());
        queryParam.setInfoItemList(infoItemInfoList);
        List<InfoItemUsageVO> usages = this.findInfoItemUsage(queryParam, entityId, this.getDefaultCode(), tokenId);
        // "used" is true as soon as any field reports any usage.
        result.put("used", !usages.isEmpty());
        result.put("usage", usages);
        return ResultEntity.successMessage(result);
    }

    @Override
    public ResultEntity<Map<String, Object>> queryInfoItemsUsage(GetInfoItemsUsageDTO queryParam, String platCode, String tokenId) {
        Map<String, Object> result = new HashMap<>();
        result.put("used", false);
        result.put("usage", new ArrayList<>());
        // An empty item list answers "not used" without looking up the entity.
        if (CollectionUtils.isEmpty(queryParam.getInfoItemList())) {
            return ResultEntity.successMessage(result);
        }
        Long entityId;
        // On Apply the directory id itself is used as the entity id. Elsewhere the first entity
        // found under the directory is used.
        if ("Apply".equals(platCode)) {
            entityId = queryParam.getDirectoryId();
        } else {
            List<MetadataEntityPO> metadataEntityList = ((IMetadataDao)ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class)).selectMetadataEntityByDirectoryId(queryParam.getDirectoryId());
            // A directory with no entity counts as unused rather than as an error.
            if (CollectionUtils.isEmpty(metadataEntityList)) {
                return ResultEntity.successMessage(result);
            }
            entityId = metadataEntityList.get(0).getEntityId();
        }
        List<InfoItemUsageVO> usages = this.findInfoItemUsage(queryParam, entityId, platCode, tokenId);
        result.put("used", !usages.isEmpty());
        result.put("usage", usages);
        return ResultEntity.successMessage(result);
    }

    private List<InfoItemUsageVO> findInfoItemUsage(GetInfoItemsUsageDTO queryParam, Long entityId, String platCode, String tokenId) {
        if (CollectionUtils.isEmpty(queryParam.getInfoItemList())) {
            return new ArrayList<>();
        }
        // 需要进一步判断的字段id列表
        List<Long> ids = queryParam.getInfoItemList().stream().filter((item) ->
                !SysFieldHelper.sysFieldContains(item.getDataItemName())
        ).map(GetInfoItemsUsageDTO.InfoItemInfo::getInfoItemId).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // Excel and form templates are looked up per entity and directory, not per field, so each
        // used field lists all of them.
        List<ExcelTemplateVO> excelTemplates = ((IExcelCollection)ServiceUtil.getExcelCollectionImplManager(this.getDefaultCode(), IExcelCollection.class)).getExcelTemplatesByEntityId(entityId, this.getDefaultCode());
        List<FormTemplatePO> formTemplates = ((ICollectionToolDao)ServiceUtil.getCollectionToolDao("Collection", ICollectionToolDao.class)).selectFormTemplatesByDirectoryId(queryParam.getDirectoryId());
        Map<Long, List<DirectoryUsedInterfaceVO>> usedInterface = dataInterfaceClient.getUsedInterfaceByInfoItemIds(entityId, "Collection", tokenId, ids).getObj();
        Map<Long, List<DashBoardUsageVO>> lzdpUsedInfo = null;
        if (Boolean.TRUE.equals(queryParam.getEnableLzdp())) {
            // LZDP receives every item, system fields included, keyed as field_id, field_name and
            // field_new_name.
            List<Map<String, Object>> params = queryParam.getInfoItemList().stream().map(item -> new HashMap<String, Object>() {{
                put("field_id", item.getInfoItemId());
                put("field_name", item.getDataItemName());
                put("field_new_name", item.getInfoItemName());
            }}).collect(Collectors.toList());
            try {
                String lzdpDirId;
                if ("Apply".equals(platCode)) {
                    // Apply addresses LZDP directories as special database id and directory id
                    // joined by an underscore, for example 7 and 42 give "7_42".
                    lzdpDirId = queryParam.getSpecialDataBaseId() + "_" + queryParam.getDirectoryId();
                } else {
                    lzdpDirId = queryParam.getDirectoryId().toString();
                }
                lzdpUsedInfo = LzdpUtil.getFieldUsedInfo(lzdpDirId, params, platCode, tokenId);
            } catch (Exception e) {
                LogHelper.error("获取字段LZDP应用情况失败：" + e.getMessage(), ExceptionUtil.getStackTraceMsg(e));
            }
        }
        Map<Long, List<ApplyPlatformUsageVO>> applyUsedInfo = null;
        // The apply platform's own usage is only queried from the other platforms. On failure it
        // stays null, like the LZDP result.
        if (!"Apply".equals(platCode)) {
            try {
                applyUsedInfo = dataApplyClient.getInfoItemsUseInfo(queryParam, tokenId).getObj();
            } catch (Exception e) {
                LogHelper.error("获取字段应用平台应用情况失败：" + e.getMessage(), ExceptionUtil.getStackTraceMsg(e));
            }
        }
        // Returns early when no source reports any usage, before the usage objects are built.
        if (!hasUsage(excelTemplates, formTemplates, usedInterface, lzdpUsedInfo, applyUsedInfo)) {
            return new ArrayList<>();
        }
        List<CommonUsageVO> excelCollection = new ArrayList<>();
        if (!CollectionUtils.isEmpty(excelTemplates)) {
            excelCollection = excelTemplates.stream().map((item) ->
                    new CommonUsageVO(item.getTemplateId(), item.getTemplateName(),
                            "excelCollection")).collect(Collectors.toList());
        }
        List<CommonUsageVO> manualCollection = new ArrayList<>();
        if (!CollectionUtils.isEmpty(formTemplates)) {
            manualCollection = formTemplates.stream().map((item) ->
                    new CommonUsageVO(item.getId(), item.getName(),
                            "manualCollection")).collect(Collectors.toList());
        }
        List<InfoItemUsageVO> usages = new ArrayList<>(queryParam.getInfoItemList().size());
        for (GetInfoItemsUsageDTO.InfoItemInfo infoItem : queryParam.getInfoItemList()) {
            if (!this.hasUsage(infoItem.getInfoItemId(), infoItem.getInfoItemStatus(), excelCollection, manualCollection, usedInterface, lzdpUsedInfo, applyUsedInfo)) {
                continue;
            }
            InfoItemUsageVO usage = new InfoItemUsageVO();
            usage.setFieldId(infoItem.getInfoItemId());
            usage.setFieldCnName(infoItem.getInfoItemName());
            usage.setFieldName(infoItem.getDataItemName());
            usage.getCollectionTool().addAll(excelCollection);
            usage.getCollectionTool().addAll(manualCollection);
            if (usedInterface.containsKey(infoItem.getInfoItemId())) {
                usage.setCollectionInterface(usedInterface.get(infoItem.getInfoItemId()));
            }
            // Both maps may be null because their sources can be skipped or fail.
            if (lzdpUsedInfo != null && lzdpUsedInfo.containsKey(infoItem.getInfoItemId())) {
                usage.setLzdp(lzdpUsedInfo.get(infoItem.getInfoItemId()));
            }
            if (applyUsedInfo != null && applyUsedInfo.containsKey(infoItem.getInfoItemId())) {
                usage.setApplyPlatform(applyUsedInfo.get(infoItem.getInfoItemId()));
            }
            usages.add(usage);
        }
        return usages;
    }


    @Override
    public ResultEntity<Boolean> deleteInfoItemsUsage(GetInfoItemsUsageDTO deleteParam, String platCode, String tokenId) {
        Long entityId = null;
        // On the Apply platform the directory id is used directly as the entity id. Elsewhere the
        // first entity found in the directory is used.
        if ("Apply".equals(platCode)) {
            entityId = deleteParam.getDirectoryId();
        } else {
            List<MetadataEntityPO> metadataEntityList = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectMetadataEntityByDirectoryId(deleteParam.getDirectoryId());
            if (null != metadataEntityList && metadataEntityList.size() > 0) {
                entityId = metadataEntityList.get(0).getEntityId();
            }
        }
        // No entity means nothing to unlink. The call still reports success.
        if (entityId == null) {
            return ResultEntity.successMessage(true);
        }
        // System fields are left out of the interface-config removal. The LZDP list below is built
        // from every item, system fields included.
        List<Long> ids = deleteParam.getInfoItemList().stream().filter(o -> !SysFieldHelper.sysFieldContains(o.getDataItemName())).map(GetInfoItemsUsageDTO.InfoItemInfo::getInfoItemId).collect(Collectors.toList());
        dataInterfaceClient.removeFieldsInInterfaceConfig(entityId, "Collection", tokenId, ids);
        if (Boolean.TRUE.equals(deleteParam.getEnableLzdp())) {
            try {
                List<Map<String, Object>> params = deleteParam.getInfoItemList().stream().map(m -> new HashMap<String, Object>() {{
                    put("field_id", m.getInfoItemId());
                    put("field_name", m.getDataItemName());
                    put("field_new_name", m.getInfoItemName());
                }}).collect(Collectors.toList());
                String lzdpDirId;
                if ("Apply".equals(platCode)) {
                    // Apply directories are addressed in LZDP as
                    // "<specialDataBaseId>_<directoryId>", for example 12 and 34 give "12_34".
                    lzdpDirId = deleteParam.getSpecialDataBaseId() + "_" + deleteParam.getDirectoryId();
                } else {
                    lzdpDirId = deleteParam.getDirectoryId().toString();
                }
                LzdpUtil.deleteFields(lzdpDirId, params, platCode, tokenId);
            } catch (Exception e) {
                LogHelper.error("【删除信息项】联动删除LZDP应用失败：" + e.getMessage(),
                        ExceptionUtil.getStackTraceMsg(e));
            }
        }
        return ResultEntity.successMessage(true);
    }

    private List<String> getDataRulesByStr(String idsStr, String platCode, String tokenId) {
        // Entries that are not numbers are dropped, so "1,a,3" queries ids [1,3]. A non-zero or
        // missing result gives an empty list rather than an error.
        String[] split = idsStr.split(",");
        List<Long> ids = new ArrayList<>(split.length);
        for (String s : split) {
            try {
                long l = Long.parseLong(s);
                ids.add(l);
            } catch (Exception e) {
                //非数字的编码跳过
            }
        }
        ResultEntity<List<String>> result = dataStandardClient.getRuleConfigNames(ids, platCode, tokenId);
        if (result != null && result.getCode() == 0) {
            return result.getObj();
        }
        return new ArrayList<>();
    }

    /**
     * 获取数据规则名称，并同时获取不可用的数据规则ID和名称。
     *
     * @param field         包含数据规则ID的字段对象
     * @param dataRuleNames 数据规则ID和名称的映射
     */
    private void setDataRuleName(MetadataFieldVO field, Map<Long, RuleConfigVO> dataRuleNames) {
        // An empty rule string leaves the rule name and the unavailable list untouched on the
        // field.
        if (!org.springframework.util.StringUtils.isEmpty(field.getDataRule())) {
            // 字段中存储的是逗号分隔的数据规则ID字符串
            String dataRule = field.getDataRule();
            String[] split = dataRule.split(",");

            List<String> names = new ArrayList<>(split.length);
            List<RuleConfigVO> notAvailableRules = new ArrayList<>();

            for (String ruleIdStr : split) {
                if (!StringUtil.isEmpty(ruleIdStr)) {
                    try {
                        // Ids with no matching rule, and ids that are not numbers, are skipped
                        // silently.
                        RuleConfigVO ruleConfig = dataRuleNames.get(Long.valueOf(ruleIdStr));
                        if (ruleConfig != null) {
                            // 检查规则是否不可用
                            if (ruleConfig.getScope() == null || !ruleConfig.getScope().contains(field.getDataType())) {
                                // Only id and name are copied into the unavailable entry.
                                RuleConfigVO notAvailable = RuleConfigVO.class.newInstance();
                                notAvailable.setId(ruleConfig.getId());
                                notAvailable.setName(ruleConfig.getName());
                                notAvailableRules.add(notAvailable);
                            }
                            // 添加规则名称到列表
                            String ruleName = ruleConfig.getName();
                            if (ruleName != null) {
                                names.add(ruleName);
                            }
                        }
                    } catch (Exception e) {
                        //非数字的规则ID跳过
                    }
                }
            }
            // 设置不可用的数据规则ID和名称
            field.setNotAvailableRules(notAvailableRules);
            // Names are joined with "、" in the order the ids appear in the field.
            field.setDataRuleName(String.join("、", names));
        }
    }

    private String getColumnType(Map<String, String> tStruct, MetadataEntityDataItemVO dataItemVO, DataSourceDTO dsInfo, MetadataEntityPO metadataEntity, String platCode, String tokenId) {
        // Only the data source's type is used. The entity, platform and token values are not read
        // here.
        return getColumnType(tStruct, dataItemVO, dsInfo.getType(), platCode, tokenId);
    }

    private String getColumnType(Map<String, String> tStruct, MetadataEntityDataItemVO dataItemVO, String dbType, String platCode, String tokenId) {
        List<String> typeMapping = ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).getDBColumnTypeMapping(dbType, dataItemVO.getDataType(), platCode, tokenId);
        // The existing column type is kept when it is one of the types mapped for the item's data
        // type. Otherwise, and when there is no mapping, the default column type for that data
        // type is used.
        if (typeMapping != null && typeMapping.contains(tStruct.get(dataItemVO.getDataItemName()))) {
            //类型一致则使用表结构中的值
            return tStruct.get(dataItemVO.getDataItemName());
        } else {
            return ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class).getDBColumnType(dbType, dataItemVO.getDataType(), platCode, tokenId);
        }
    }

    private void addSyncInstanceCount(MetadataEntityInfoItemPO infoItem, String tokenId) {
        // The instance count is increased only for referenced items whose status is FALSE.
        if (DCConst.TRUE.equals(infoItem.getIsReference()) && DCConst.FALSE.equals(infoItem.getInfoItemStatus())) {
            dataStandardClient.updateSyncInstanceCount(infoItem.getDataItemId(), true, getDefaultCode(), tokenId);
        }
    }

    private MetadataEntityDataItemVO addDataItemFromAddField(AddItemInfoParamDTO param, Long userId, Long organizationId, String platCode, String tokenId) {
        MetadataEntityDataItemDTO dataItemDTO = new MetadataEntityDataItemDTO();
        dataItemDTO.setDataType(param.getDataType());
        dataItemDTO.setDataLength(param.getDataLength());
        dataItemDTO.setDataItemName(param.getDataItemName());
        dataItemDTO.setDataScale(param.getDataScale());
        dataItemDTO.setDescription(param.getInfoItemDescription());

        dataItemDTO.setUserId(userId);
        dataItemDTO.setOrganizationId(organizationId);

        dataItemDTO.setDataItemCnName(param.getInfoItemName());

        dataItemDTO.setDataRule(param.getDataRule());
        dataItemDTO.setDataRuleDescription(param.getDataRuleDescription());
        dataItemDTO.setDataRange(param.getDataRange());
        dataItemDTO.setDataItemType(param.getDataItemType() == null ? "0" : param.getDataItemType());
        // This reads the raw parameter, not the defaulted value above. Only an explicit "0" skips
        // setting the instance count to 1.
        if (!"0".equals(param.getDataItemType())) {
            dataItemDTO.setInstanceCount(1);
        }

        MetadataEntityDataItemVO dataItemVO = dataStandardClient.addMetadataEntityDataItemDataSync(dataItemDTO, platCode, tokenId).getObj();
        return dataItemVO;
    }

    /**
     * 查询条件处理，查询结果对系统字段 leftouterjoin 查询条件处理。
     */
    public String getWhereSqlByEntityItemInfoSearchDTO(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        // 获取queryModel
        QueryModelDTO queryModel = entityItemInfoSearchDTO.getQuery();
        if (queryModel == null) {
            queryModel = new QueryModelDTO();
        }
        // View queries keep conditions on system fields, because their results include system
        // field data.
        if (!DCConst.TRUE.equals(entityItemInfoSearchDTO.getIsView())) {
            //当前视图查询，需要查询系统字段的数据，所以不需要过滤系统字段条件。
            queryModel = getFilterSysFieldParam(queryModel);
        }

        boolean isEscapeStr = false;
        // Case-insensitive, so "SqlServer" also turns on escaping.
        if (dbType.equalsIgnoreCase("sqlserver")) {
            isEscapeStr = true;
        }
        // 根据前端传入的条件sql模型queryModel拼接成where后的sql
        String whereSql = query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();

        // The " and " prefix is added only when there is a filter model, so the result can be
        // appended after an existing WHERE condition.
        if (!StringUtil.isEmpty(whereSql) && queryModel.getFilterModel() != null) {
            whereSql = " and " + whereSql;
        }
        return whereSql;
    }

    /**
     * 查询条件处理，查询结果对系统字段 leftouterjoin 查询条件处理。
     */
    public void handleQueryFilterSysAndByEntityId(EntityItemInfoSearchDTO entityItemInfoSearchDTO) {
        // 获取queryModel
        QueryModelDTO queryModel = entityItemInfoSearchDTO.getQuery();
        if (queryModel == null) {
            queryModel = new QueryModelDTO();
        }
        queryModel = getFilterSysFieldParam(queryModel, entityItemInfoSearchDTO.getEntityId());
        entityItemInfoSearchDTO.setQuery(queryModel);
    }

    /**
     * 创建数据项及对应的信息项，并保存元数据值
     */
    private void createInfoItemAndDataItem(MetadataEntityDataItemDTO dtDataItem, MetadataTypeVO metaDataType, Long userId, Long organizationId, String platCode, String tokenId, MetadataEntityPO masterEntity, Map<String, Integer> columnPkMap, Long parentInfoItemId, List<Long> sendInfoItemIdList, Integer isRes) {
        // Existing items are read before the new data item is created. The name resolution below
        // therefore sees only items that existed before this call.
        List<MetadataEntityInfoItemPO> existItems = getMetadataFieldsByEntityId(masterEntity.getEntityId(), platCode, isRes, tokenId);
        MetadataEntityDataItemDTO newDataItem = new MetadataEntityDataItemDTO();
        newDataItem.setDataItemName(dtDataItem.getDataItemName());
        // Defaults to "String" when no metadata type matches the column.
        newDataItem.setDataType("String");
        if (metaDataType != null) {
            newDataItem.setDataType(metaDataType.getDataTypeName());
        }
        newDataItem.setDataItemCnName(dtDataItem.getDataItemCnName());
        newDataItem.setDataScale(dtDataItem.getDataScale());
        newDataItem.setDataLength(dtDataItem.getDataLength());
        newDataItem.setUserId(userId);
        newDataItem.setOrganizationId(organizationId);
        newDataItem.setDataItemType("0");
        newDataItem.setIsDelete(DCConst.FALSE);
        newDataItem.setDescription(dtDataItem.getDescription());
        newDataItem.setIsRequired(dtDataItem.getIsRequired());
        //创建数据项内部调用，不需要验证
        MetadataEntityDataItemVO newDataItemVO = dataStandardClient.addMetadataEntityDataItemNotVerify(newDataItem, platCode, tokenId).getObj();

        MetadataEntityInfoItemPO newInfoItem = new MetadataEntityInfoItemPO();
        newInfoItem.setInfoItemId(WorkerId.getNextId(Long.class));
        newInfoItem.setEntityId(masterEntity.getEntityId());
        // The description is preferred as the display name. The physical name is used only when
        // the description is empty.
        String infoItemName = org.springframework.util.StringUtils.isEmpty(dtDataItem.getDescription()) ? dtDataItem.getDataItemName() : dtDataItem.getDescription();
        infoItemName = ServiceUtil.getInfoItemSyncManager(platCode, IInfoItemSync.class).getInfoItemNameForImportDataItem(existItems, infoItemName, 0);
        newInfoItem.setInfoItemName(infoItemName);
        Integer maxOrder = 0;
        if (parentInfoItemId == null) {
            maxOrder = dataStandardClient.getFieldNameOrderMax(masterEntity.getEntityId(), isRes, platCode, tokenId).getObj();
        } else {
            maxOrder = dataStandardClient.getFieldNameOrderMax(parentInfoItemId, isRes, platCode, tokenId).getObj();
        }
        // New items go after the current maximum order, or first when none is returned. For
        // example, a max of 7 gives order 8, and null gives 1.
        int order = (maxOrder != null && maxOrder != null) ? (maxOrder + 1) : 1;
        newInfoItem.setInfoItemOrder(order);
        newInfoItem.setDataItemId(newDataItemVO.getDataItemId());
        newInfoItem.setIsPrimaryKey(columnPkMap.get(dtDataItem.getDataItemName()));
        newInfoItem.setUserId(userId);
        newInfoItem.setOrganizationId(organizationId);
        newInfoItem.setIsDelete(DCConst.FALSE);
        newInfoItem.setInfoItemType(0);
        newInfoItem.setInfoItemStatus(DCConst.TRUE);
        newInfoItem.setCreateTime(new Date());
        newInfoItem.setIsReference(DCConst.FALSE);
        // copyProperties overwrites any same-named property set above with the data item's value.
        // That is why isRequired and description are set again after this line. Any field that
        // must win over the VO has to be set below it.
        BeanUtils.copyProperties(newDataItemVO, newInfoItem);
        newInfoItem.setIsRequired(newDataItem.getIsRequired());
        newInfoItem.setDescription(dtDataItem.getDescription());
        if (!org.springframework.util.StringUtils.isEmpty(parentInfoItemId)) {
            newInfoItem.setInfoItemParentId(parentInfoItemId);
        }
        // This maximum is always read at entity level, even when the item has a parent. The order
        // above used the parent's maximum.
        Integer orderMax = dataStandardClient.getFieldNameOrderMax(masterEntity.getEntityId(), isRes, platCode, tokenId).getObj();
        List<MetadataItemVO> configList = dataStandardClient.getMetadataValueEntityFieldPropertyList(masterEntity.getDirectoryId(), masterEntity.getEntityId(), isRes, platCode, tokenId).getObj();
        // 添加元数据值实体对象
        MetadataValueEntityFieldDTO metadataValueEntityField = new MetadataValueEntityFieldDTO();
        metadataValueEntityField.setLzdc_sys_entity_id(masterEntity.getEntityId());
        metadataValueEntityField.setLzdc_sys_directory_id(masterEntity.getDirectoryId());
        metadataValueEntityField.setPlat_code(TypeConversionUtil.getPlatCode(platCode));
        metadataValueEntityField.setLzdc_sys_business_id(WorkerId.getNextId(Long.class));
        Date now = new Date();
        metadataValueEntityField.setLzdc_sys_create_time(now);
        metadataValueEntityField.setLzdc_sys_update_time(now);
        metadataValueEntityField.setLzdc_sys_org_id_record(organizationId);
        metadataValueEntityField.setLzdc_sys_user_id_record(userId);
        metadataValueEntityField.setLzdc_sys_is_delete(DCConst.FALSE);
        SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO = getSaveMetadataValueEntityFieldDTO(newInfoItem, configList, orderMax);
        saveMetadataValueEntityFieldDTO.setMetadataValueEntityField(metadataValueEntityField);
        dataStandardClient.saveMetadataValueEntityField(saveMetadataValueEntityFieldDTO, platCode, tokenId);
        // The id is appended to the caller's list so the caller can act on every item created in
        // this batch.
        sendInfoItemIdList.add(newInfoItem.getInfoItemId());
    }

    /**
     * 日志-错误
     */
    private void logErrorInfo(String stackInfo, String msg, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 日志-系统
     */
    private void logSystemInfo(String msg, String platCode, String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }


    /**
     * 检查同步信息项,物理字段名称不能相同
     */
    private ResultEntity checkSyncInfoItem(List<MetadataEntityInfoItemPO> metadataEntityInfoItemList) {
        // A null or empty list passes. An empty string from compareListAndReturnSame means no
        // physical name repeats.
        if (metadataEntityInfoItemList != null && !metadataEntityInfoItemList.isEmpty()) {
            List<String> dataItemNameList = metadataEntityInfoItemList.stream().map(MetadataEntityInfoItemPO::getDataItemName).collect(Collectors.toList());
            String sameDataItemName = compareListAndReturnSame(dataItemNameList);
            if (!"".equals(sameDataItemName)) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_ITEM_EXIST_ARE_MULTIPLE.getCode(), "物理字段名称【" + sameDataItemName + "】存在多个");
            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * 判定信息项编码是否存在，列表内重复的编码同样视为已存在
     */
    private ResultEntity<Boolean> batchCheckInfoItemCodeIsExist(List<String> infoItemCodes, Integer category, Long infoItemId, Long directoryId, Long entityId, String platCode, String tokenId) {
        // An empty list is treated as "nothing exists" and succeeds without any lookup.
        if (infoItemCodes.isEmpty()) {
            return ResultEntity.successMessage(true);
        }
        String entityTableName = null;
        Set<String> exist = new LinkedHashSet<>();
        if (infoItemCodes.size() > 1) {
            // Codes repeated inside the request count as already existing even if no table holds
            // them. For example, ["a","b","a"] puts "a" into exist before any lookup. The
            // LinkedHashSet keeps first-seen order for the message.
            List<String> duplicate = infoItemCodes.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).entrySet().stream().filter(m -> m.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
            exist.addAll(duplicate);
        }
        for (String infoItemCode : infoItemCodes) {
            // An empty table name means the code was not found. A code already marked as a
            // duplicate is not added again. The table name passed to the error is the one from the
            // last code checked, not necessarily from a code that exists.
            entityTableName = checkInfoItemCodeIsExist(infoItemCode, category, infoItemId, directoryId, entityId, platCode, tokenId);
            if (!exist.contains(infoItemCode) && !"".equals(entityTableName)) {
                exist.add(infoItemCode);
            }
        }
        if (exist.isEmpty()) {
            return ResultEntity.successMessage(true);
        } else {
            return getCodeExistResultEntity(String.join("、", exist), entityTableName);
        }
    }

    /**
     * 校验信息项编码是否已存在，存在时返回所在目录名称，否则返回空串
     */
    private String checkInfoItemCodeIsExist(String infoItemCode, Integer category, Long infoItemId, Long directoryId,
            Long entityId, String platCode, String tokenId) {
        // An empty or null code never counts as a clash, and the empty-string return means the
        // same as "no clash".
        if (StringUtils.isEmpty(infoItemCode)) {
            return "";
        }
        DCQueryModelDTO queryModelDTOByCode = getDCQueryModelDTOByCode(infoItemCode);
        ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(queryModelDTOByCode,
                directoryId, entityId, category, platCode, tokenId);
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = getMetadataEntityInfoItemPOList(resultEntity);
        List<Long> infoItemIdsByCode = metadataEntityInfoItemPOList.stream()
                .map(MetadataEntityInfoItemPO::getInfoItemId).collect(Collectors.toList());
        if (infoItemId == null) {
            // When adding, any match on the code is a clash. The directory reported is the one
            // holding the entity of the first match.
            if (infoItemIdsByCode.size() > 0) {
                MetadataEntityInfoItemPO metadataEntityInfoItemPO = metadataEntityInfoItemPOList.get(0);
                MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(metadataEntityInfoItemPO.getEntityId(),
                        category, getDefaultCode(), tokenId);
                return MetadataManager.selectDirectoryByDirectoryId(metadataEntity.getDirectoryId(), getDefaultCode(),
                        category).getDirectoryName();
            }
        } else {
            /*修改时排除自身*/
            if (infoItemIdsByCode.contains(infoItemId)) {
                // infoItemId is a Long, so this calls remove(Object) and drops the matching id;
                // with an int it would remove by index instead.
                infoItemIdsByCode.remove(infoItemId);
            }
            if (infoItemIdsByCode.size() > 0) {
                MetadataEntityInfoItemPO metadataEntityInfoItemPO = metadataEntityInfoItemPOList.get(0);
                MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(metadataEntityInfoItemPO.getEntityId(),
                        category, platCode, tokenId);
                return MetadataManager.selectDirectoryByDirectoryId(metadataEntity.getDirectoryId(), getDefaultCode(),
                        category).getDirectoryName();
            }
        }
        return "";
    }

    /**
     * 按字段编码等值查询的查询模型
     */
    private DCQueryModelDTO getDCQueryModelDTOByCode(String infoItemCode) {
        DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
        FilterModelDTO filterModelDTO = new FilterModelDTO();
        List<FilterGroupModelDTO> filterGroupModelDTOList = new ArrayList<>();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        FilterFieldDTO tempField = new FilterFieldDTO();
        // One filter group with a single equality condition on lzdc_sys_field_code, so the query
        // returns every field whose code matches exactly.
        tempField.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
        tempField.setFieldType(10);
        tempField.setFieldName("lzdc_sys_field_code");
        tempField.setFieldValue(infoItemCode);
        filterFields.add(tempField);
        filterGroupModelDTO.setFilterFields(filterFields);
        filterGroupModelDTO.setLogicType(0);
        filterGroupModelDTOList.add(filterGroupModelDTO);
        filterModelDTO.setFilterGroupModel(filterGroupModelDTOList);
        dcQueryModelDTO.setFilterModel(filterModelDTO);
        return dcQueryModelDTO;
    }

    /**
     * 返回列表中第一个（忽略大小写）重复的值，没有重复时返回空串
     */
    public String compareListAndReturnSame(List<String> list) {
        // Returns list.get(i) for the first i that has a later case-insensitive match. For
        // example, ["A","b","B"] gives "b". Elements must be non-null, and the pairwise scan costs
        // O(n²) comparisons.
        for (int i = 0; i < list.size(); i++) {
            for (int j = i + 1; j < list.size(); j++) {
                if (list.get(i).equalsIgnoreCase(list.get(j))) {
                    return list.get(i);
                }
            }
        }
        return "";
    }

    private ResultEntity<Boolean> getCodeExistResultEntity(String infoItemCode, String entityTableName) {
        // The "Collection" default code reports a field-code status. Every other code reports an
        // info-item-code status. Both messages carry the table name and the code.
        if ("Collection".equals(getDefaultCode())) {
            return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_FIELD_CODE_EXIST.getCode()),
                    new StringBuilder().append("\u6570\u636e\u8868\u3010").append(entityTableName)
                    .append("\u3011\u4e2d").append("\u5b57\u6bb5\u7f16\u7801\u3010").append(infoItemCode)
                    .append("\u3011\u5df2\u5b58\u5728").toString());
        }
        return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode()),
                new StringBuilder().append("\u6570\u636e\u8868\u3010").append(entityTableName).append("\u3011\u4e2d")
                .append("\u4fe1\u606f\u9879\u7f16\u7801\u3010").append(infoItemCode).append("\u3011\u5df2\u5b58\u5728")
                .toString());
    }

    /**
     * Any non-empty template list or non-empty usage map counts as usage, and the checks stop at
     * the first one found.
     */
    private boolean hasUsage(List<ExcelTemplateVO> excelTemplates, List<FormTemplatePO> formTemplates,
            Map<Long, List<DirectoryUsedInterfaceVO>> usedInterface, Map<Long, List<DashBoardUsageVO>> lzdpUsedInfo,
            Map<Long, List<ApplyPlatformUsageVO>> applyUsedInfo) {
        if (!CollectionUtils.isEmpty(excelTemplates)) {
            return true;
        }
        if (!CollectionUtils.isEmpty(formTemplates)) {
            return true;
        }
        if (usedInterface != null && !usedInterface.isEmpty()) {
            return true;
        }
        if (lzdpUsedInfo != null && !lzdpUsedInfo.isEmpty()) {
            return true;
        }
        // Unlike the other maps, applyUsedInfo only counts as usage when at least one of its lists
        // is non-empty. A key that maps to an empty list does not count.
        return applyUsedInfo != null && !applyUsedInfo.isEmpty()
                && applyUsedInfo.values().stream().anyMatch(CollectionUtils::isNotEmpty);
    }

    private boolean hasUsage(Long infoItemId, Integer infoItemStatus, List<CommonUsageVO> excelCollection,
            List<CommonUsageVO> manualCollection, Map<Long, List<DirectoryUsedInterfaceVO>> usedInterface,
            Map<Long, List<DashBoardUsageVO>> lzdpUsedInfo, Map<Long, List<ApplyPlatformUsageVO>> applyUsedInfo) {
        // Excel and manual collection usage only count while the item's status is DCConst.TRUE.
        // The three maps count whenever they hold this item's id as a key.
        if (!CollectionUtils.isEmpty(excelCollection) && DCConst.TRUE.equals(infoItemStatus)) {
            return true;
        }
        if (!CollectionUtils.isEmpty(manualCollection) && DCConst.TRUE.equals(infoItemStatus)) {
            return true;
        }
        if (usedInterface != null && usedInterface.containsKey(infoItemId)) {
            return true;
        }
        if (lzdpUsedInfo != null && lzdpUsedInfo.containsKey(infoItemId)) {
            return true;
        }
        return applyUsedInfo != null && applyUsedInfo.containsKey(infoItemId);
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getInfoItemIsSyncByEntityId(Long entityId, String tokenId, String platCode, Integer isResources) {
        // For the Apply platform, anything not in the RES category returns success with a null
        // payload, not an empty list.
        if (Objects.equals(platCode, "Apply") && !(DCConst.DataResourceCategory.RES.equals(isResources))) {
            return ResultEntity.successMessage(null);
        }
        List<MetadataEntityInfoItemVO> metadataEntityInfoItemListVO = new ArrayList<>();
        /*通过数据目录寻找目录，即哪个库哪个表哪个字段*/
        Long directoryId = MetadataManager.selectEntityByEntityId(entityId, isResources, platCode, tokenId).getDirectoryId();
        DCQueryModelDTO dcQueryModelDTO = getDCQueryModelByOneCondition(entityId, "lzdc_sys_entity_id");
        /*得到表里的所有字段*/
        ResultEntity<MetadataItemAndValueVO> resultEntity = dataStandardClient.getMetadataValueEntityField(dcQueryModelDTO, directoryId, entityId, isResources, platCode, tokenId);
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemListPO = getMetadataEntityInfoItemPOList(resultEntity);

        // System fields are removed by data item name, so callers only see user-defined fields.
        metadataEntityInfoItemListPO = metadataEntityInfoItemListPO.stream().filter(item -> !SysFieldHelper.sysFieldContains(item.getDataItemName())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(metadataEntityInfoItemListPO)) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemListPO) {
                MetadataEntityInfoItemVO metadataFieldVO = new MetadataEntityInfoItemVO();
                BeanUtils.copyProperties(metadataEntityInfoItemPO, metadataFieldVO);
                metadataEntityInfoItemListVO.add(metadataFieldVO);
            }
        }
        return ResultEntity.successMessage(metadataEntityInfoItemListVO);
    }

    @Override
    public ResultEntity<Boolean> updateDataRangeByDataRange(Map<String, Object> param, String platCode) {
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
        Boolean res = metadataDao.updateDataRangeByDataRange(param);
        return ResultEntity.successMessage(res);
    }

    @Override
    public List<MetadataEntityInfoItemPO> selectInfoItemByDataRange(Long dataRange, String platCode) {
        IMetadataDao dao = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class);
        return dao.selectInfoItemByDataRange(dataRange);
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getInfoItemByDataRange(Long dataRange, String platCode) {
        List<MetadataEntityInfoItemVO> metadataEntityInfoItemVOList = new ArrayList<>();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = selectInfoItemByDataRange(dataRange, platCode);
        if (!CollectionUtils.isEmpty(metadataEntityInfoItemPOList)) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
                MetadataEntityInfoItemVO metadataEntityInfoItemVO = new MetadataEntityInfoItemVO();
                BeanUtils.copyProperties(metadataEntityInfoItemPO, metadataEntityInfoItemVO);
                metadataEntityInfoItemVOList.add(metadataEntityInfoItemVO);
            }
        }
        return ResultEntity.successMessage(metadataEntityInfoItemVOList);
    }

    @Override
    public Integer setDataRange(Map<String, Object> param, String platCode) {
        IMetadataDao dao = ServiceUtil.getMetadataDao(platCode, IMetadataDao.class);
        return dao.setDataRange(param);
    }

    @Override
    public List<MetadataEntityInfoItemPO> getEntityInfoItemsByEntityId(Long entityId, String platCode, Integer isResources, String tokenId) {
        return getMetadataFieldsByEntityId(entityId, platCode, isResources, tokenId);
    }

    @Override
    public ResultEntity<List<InfoItemDataRangeVO>> getInfoItemDataRangeInfo(Long entityId, String platCode, String tokenId, Integer isResources) {
        List<InfoItemDataRangeVO> infoItemDataRangeList = new ArrayList<>();
        // Avoids a remote code-table lookup for every item that shares a code table.
        Map<Long, MetadataCommonCodeVO> commonCodeCache = new HashMap<>();

        List<MetadataEntityInfoItemPO> metadataEntityInfoItemListPO = getMetadataFieldsByEntityId(entityId, platCode, isResources, tokenId);

        metadataEntityInfoItemListPO = metadataEntityInfoItemListPO.stream().filter(item -> !SysFieldHelper.sysFieldContains(item.getDataItemName())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(metadataEntityInfoItemListPO)) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemListPO) {
                // Only items bound to a code table (non-null data range) appear in the result.
                if (metadataEntityInfoItemPO.getDataRange() == null) {
                    continue;
                }
                /*获取信息项依赖的码表*/
                InfoItemDataRangeVO infoItemDataRange = new InfoItemDataRangeVO();
                infoItemDataRange.setInfoItemId(metadataEntityInfoItemPO.getInfoItemId());
                infoItemDataRange.setInfoItemName(metadataEntityInfoItemPO.getInfoItemName());
                infoItemDataRange.setDataRange(metadataEntityInfoItemPO.getDataRange());
                /*获取码表值域标示*/
                if (commonCodeCache.containsKey(metadataEntityInfoItemPO.getDataRange())) {
                    MetadataCommonCodeVO commonCode = commonCodeCache.get(metadataEntityInfoItemPO.getDataRange());
                    infoItemDataRange.setCodeTableIdentifier(commonCode.getCode_table_identifier());
                } else {
                    MetadataCommonCodeVO commonCode = dataStandardClient.getMetadataCommonCodeById(metadataEntityInfoItemPO.getDataRange(), platCode, tokenId).getObj();
                    // Items whose code table cannot be found are left out of the result, not
                    // returned without an identifier.
                    if (commonCode == null) {
                        continue;
                    }
                    // The cache is filled under the code table id but read under the item's data
                    // range, so a cached entry is only reused when the two values are equal.
                    commonCodeCache.put(commonCode.getCodeTableId(), commonCode);
                    infoItemDataRange.setCodeTableIdentifier(commonCode.getCode_table_identifier());
                }
                infoItemDataRangeList.add(infoItemDataRange);
            }
        }
        return ResultEntity.successMessage(infoItemDataRangeList);
    }

    /**
     * 获取信息项关联的级次列表
     */
    @Override
    public ResultEntity<List<Integer>> getLevelListByInfoItemId(Long infoItemId, String platCode, String tokenId, Integer isRes) {
        List<Integer> levelList = new ArrayList<>();

        /*从标准部分获取到字段有关联的属性表的类型等*/
        MetadataEntityInfoItemPO itemInfo = getItemInfoById(infoItemId, tokenId, isRes);

        // With no range config the level list is empty rather than null. itemInfo must not be
        // null.
        if (!StringUtils.isEmpty(itemInfo.getData_range_config())) {
            JSONArray jsonArray = JSONArray.parseArray(itemInfo.getData_range_config());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // "selected" must hold a JSON boolean and "level" a numeric string. For example,
                // [{"level":"2","selected":true},{"level":"3","selected":false}] gives [2].
                // Entries without "selected" are skipped.
                if (jsonObject.containsKey("selected") && (boolean) jsonObject.get("selected")) {
                    levelList.add(Integer.valueOf(jsonObject.getString("level")));
                }
            }
        }
        return ResultEntity.successMessage(levelList);
    }

    @Override
    public ResultEntity<Boolean> dragFieldSort(DragSortMetaDataInfoItemDTO dataInfoItemDTO, String platCode, String tokenId) {
        ResultEntity<Boolean> result = null;
        // getIsFileTable() is unboxed here, so a null value throws before either branch runs.
        if (dataInfoItemDTO.getIsFileTable()) {
            result = dragFileInfoItem(dataInfoItemDTO, platCode, tokenId);
        } else {
            result = dragMetadataInfoItem(dataInfoItemDTO, platCode, tokenId);
        }
        return result;
    }

    @Override
    public ResultEntity<Boolean> dragFieldSortForMetadata(DragSortMetaDataInfoItemDTO dataInfoItemDTO, String platCode, String tokenId) {
        // This sets the category on the caller's DTO itself, so the change is still there after
        // the call returns.
        dataInfoItemDTO.setIsResources(DCConst.FALSE);
        return dragFieldSort(dataInfoItemDTO, platCode, tokenId);
    }

    @Override
    public ResultEntity<Boolean> dragFieldSortForResources(DragSortMetaDataInfoItemDTO dataInfoItemDTO, String platCode, String tokenId) {
        dataInfoItemDTO.setIsResources(DCConst.TRUE);
        return dragFieldSort(dataInfoItemDTO, platCode, tokenId);
    }

    /**
     * 获取字段中系统字段数量
     */
    @Override
    public ResultEntity<Integer> getSystemFieldCount(Long fileTableId, String platCode, String tokenId) {
        IFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        Integer systemFieldCount = fileInfoFieldDao.selectSystemFieldCountById(fileTableId);

        return ResultEntity.successMessage(systemFieldCount);
    }

    /**
     * 获取字段数量+1
     */
    @Override
    public ResultEntity<Integer> getMaxFieldCount(EntityItemInfoSearchDTO entityItemInfoSearchDTO, String platCode, String tokenId) {
        ResultEntity<List<MetadataFieldVO>> infoItemList = getInfoItemList(entityItemInfoSearchDTO, platCode, tokenId);
        // The result is the next free position. For example, 5 existing fields give 6. getObj()
        // must not be null.
        return ResultEntity.successMessage(infoItemList.getObj().size() + 1);
    }

    @Override
    public ResultEntity<Boolean> delInfoItem(List<Long> ids, String tokenId, Integer dataResourceCategory) {
        return dataStandardClient.deleteFieldByIds(ids, dataResourceCategory, getDefaultCode(), tokenId);

    }

    @Override
    public ResultEntity<MetadataEntityInfoItemVO> insertEntityInfoItem(MetadataEntityInfoItemDTO metadataEntityInfoItemDTO, String tokenId) {
        MetadataEntityInfoItemPO metadataEntityInfoItemPO = new MetadataEntityInfoItemPO();
        BeanUtils.copyProperties(metadataEntityInfoItemDTO, metadataEntityInfoItemPO);

        // The id is generated before the insert so the same row can be read back straight after.
        metadataEntityInfoItemPO.setInfoItemId(WorkerId.getNextId(Long.class));
        metadataEntityInfoItemPO.setCreateTime(new Date());
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
        metadataDao.insertEntityInfoItem(metadataEntityInfoItemPO);
        MetadataEntityInfoItemVO metadataEntityInfoItemVO = new MetadataEntityInfoItemVO();
        // The stored row is re-read in the DATA category. If nothing is found, an empty VO is
        // returned with success.
        metadataEntityInfoItemPO = getItemInfoById(metadataEntityInfoItemPO.getInfoItemId(), tokenId, DCConst.DataResourceCategory.DATA);
        if (metadataEntityInfoItemPO != null) {
            BeanUtils.copyProperties(metadataEntityInfoItemPO, metadataEntityInfoItemVO);
        }
        return ResultEntity.successMessage(metadataEntityInfoItemVO);
    }

    @Override
    public ResultEntity<Boolean> updateInfoItem(BatchSaveMetadataValueFieldDTO metadataEntityInfoItemDTO, String tokenId) {
        ResultEntity ret = dataStandardClient.saveFields(metadataEntityInfoItemDTO, getDefaultCode(), tokenId);
        if (!ret.getCode().equals(DCConst.FALSE)) {
            return ret;
        }
        return ResultEntity.successMessage(true);
    }
}
