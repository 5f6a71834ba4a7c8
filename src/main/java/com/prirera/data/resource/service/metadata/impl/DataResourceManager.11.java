package com.prirera.data.resource.service.metadata.impl;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.resource.apply.QueryEntityApplyUsedDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteDirectoryDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetEntityByDataSourceIdDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.dcinterface.DataCollectionDirectoryVO;
import com.prirera.data.center.entity.vo.dcinterface.InterfaceEntityRelationVO;
import com.prirera.data.center.entity.vo.resource.lzdp.DashBoardUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.ApplyPlatformUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.CommonUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryUsedInterfaceVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityBasicInfoVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.resources.ResAndDataEntityVO;
import com.prirera.data.center.entity.vo.resource.resources.ResFileInfoTableVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.metadata.GetDirectoryTreeByEntityIdsDTO;
import com.prirera.data.resource.entity.dto.metadata.GetDirectoryTreeByPubStateDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.collectiontool.FormTemplatePO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelTemplateVO;
import com.prirera.data.resource.entity.vo.metadata.DirectoryTreeBaseVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IExcelCollection;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.dcbase.util.LzdpUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.RabbitMQUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Subclasses supply getDefaultCode, which selects the DAO and manager implementations used here.
 * RefreshScope lets the bean be rebuilt when the configuration is refreshed.
 */
@RefreshScope
public abstract class DataResourceManager implements IDataResource, IManage
{
    @Autowired
    HistoryTableManager historyTableManager;
    @Autowired
    DataInterfaceClient dataInterfaceClient;
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    DataApplyClient dataApplyClient;
    @Autowired
    IMetadataField metadataField;

    /**
     * 获取目录使用情况
     *
     * @param deleteParam
     * @param platCode
     * @param tokenId
     * @param validateApplyPlatformUsage
     * @return
     */
    private ResultEntity<MetadataDirectoryUsageVO> getUsageInfo(DeleteDirectoryDTO deleteParam, String platCode, String tokenId, boolean validateApplyPlatformUsage, boolean validateForm, Integer dataCategory) {
        // On the Standard platform a published entity ends the check with an error before any
        // usage lookup is made.
        if ("Standard".equals(platCode)) {
            // 判断实体是否已经发布
            Boolean isPublished = isPublishedDataEntity(tokenId, platCode, deleteParam.getDirectoryId(), dataCategory);
            if (isPublished) {
                return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_ENTITY_ALREADY_PUBLISHED.getCode()), StatusCodeEnum.DATA_RESOURCE_ENTITY_ALREADY_PUBLISHED.getMessage());
            }
        }
        MetadataDirectoryUsageVO result = new MetadataDirectoryUsageVO();
        result.setDirectoryId(deleteParam.getDirectoryId());
        result.setUsed(false);

        Long entityId = null;
        // Only the master entity of the directory is looked up. Without one the directory is
        // reported unused at once, and no interface, apply, template or LZDP lookup is made.
        ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(deleteParam.getDirectoryId(), dataCategory, platCode, tokenId);
        if(resAndDataEntityDTO != null) {
            entityId = resAndDataEntityDTO.getEntityId();
        }
        LogHelper.info("getDirectoryUsedInterfaces->entityId:" + entityId);
        // 获取采集接口使用情况
        if (null == entityId) {
            return ResultEntity.successMessage(result);
        }
        List<DirectoryUsedInterfaceVO> directoryUsedInterfaces = new ArrayList<>();
        ResultEntity<List<InterfaceEntityRelationVO>> relationResult = dataInterfaceClient.getInterfaceEntityRelation(entityId, "Collection", tokenId);
        List<InterfaceEntityRelationVO> relations = relationResult.getObj();
        if (!CollectionUtils.isEmpty(relations)) {
            // Several relations can name the same interface, so they are merged by interface id
            // and the name seen last is kept. Each interface then appears once in the result.
            Map<Long, String> interfaces = relations.stream().collect(Collectors.toMap(InterfaceEntityRelationVO::getInterfaceId, InterfaceEntityRelationVO::getInterfaceName, (k1, k2) -> k2));
            for (Map.Entry<Long, String> entry : interfaces.entrySet()) {
                DirectoryUsedInterfaceVO directoryUsedInterface = new DirectoryUsedInterfaceVO();
                directoryUsedInterface.setInterfaceId(entry.getKey());
                directoryUsedInterface.setInterfaceName(entry.getValue());
                directoryUsedInterface.setEntityId(entityId);
                ResultEntity<DataCollectionDirectoryVO> interfaceDirectoryResult = dataInterfaceClient.getDataCollectionDirectory(entry.getKey(), "Collection", tokenId);
                // The directory name is filled only when the call returns code 0 and an object.
                // Otherwise the entry is still added, without a directory name.
                if (interfaceDirectoryResult.getCode() == 0 && null != interfaceDirectoryResult.getObj()) {
                    DataCollectionDirectoryVO collDirectory = interfaceDirectoryResult.getObj();
                    directoryUsedInterface.setInterfaceDirectoryName(collDirectory.getDirectoryName());
                }
                directoryUsedInterfaces.add(directoryUsedInterface);
            }
        }
        // 获取使用中的应用平台
        List<ApplyPlatformUsageVO> applyUsedInfo = new ArrayList<>();
        // The Apply platform does not query its own usage. Other platforms query it only when the
        // caller asks for it.
        if (!"Apply".equals(platCode) && validateApplyPlatformUsage) {
            try {
                ResultEntity<List<ApplyPlatformUsageVO>> applyUsedInfoResult = dataApplyClient.getDirectoryUseInfo(new QueryEntityApplyUsedDTO(deleteParam.getDirectoryId(), null, deleteParam.getEnableLzdp()), tokenId);
                List<ApplyPlatformUsageVO> applyUse = applyUsedInfoResult.getObj();
                if (applyUse != null) {
                    applyUsedInfo = applyUse;
                }
            } catch (Exception e) {
            }
        }
        // Excel templates are always checked. Form templates are checked only when validateForm is
        // set.
        List<ExcelTemplateVO> excelTemplates = ServiceUtil.getExcelCollectionImplManager(getDefaultCode(), IExcelCollection.class).getExcelTemplatesByEntityId(entityId, getDefaultCode());
        List<FormTemplatePO> formTemplates = new ArrayList<>();
        if (validateForm) {
            formTemplates = ServiceUtil.getCollectionToolDao("Collection", ICollectionToolDao.class).selectFormTemplatesByDirectoryId(deleteParam.getDirectoryId());
        }


        // LZDP表应用情况
        List<DashBoardUsageVO> lzdpUsedInfo = null;
        // LZDP usage is checked only when the caller sets enableLzdp to true. A null value counts
        // as off.
        if(Boolean.TRUE.equals(deleteParam.getEnableLzdp())){
            try {
                // The LZDP key depends on the platform: on Apply it is the special database id and
                // the directory id joined by an underscore (database 7, directory 42 gives
                // "7_42"); on any other platform it is just "42".
                String lzdpDirId = "Apply".equals(platCode) ? deleteParam.getSpecialDataBaseId()+"_"+deleteParam.getDirectoryId() : deleteParam.getDirectoryId().toString();
                lzdpUsedInfo = LzdpUtil.getTableUsedInfo(lzdpDirId,platCode,tokenId);
            } catch (Exception e) {
                // 异常时不影响删除，仅记录日志
                LogHelper.error("获取数据表LZDP应用情况失败：" + e.getMessage(), ExceptionUtil.getStackTraceMsg(e));
            }
        }

        // The directory counts as used if any one source is non-empty. A null LZDP result counts
        // the same as an empty one.
        if (CollectionUtils.isEmpty(directoryUsedInterfaces) && CollectionUtils.isEmpty(applyUsedInfo) && CollectionUtils.isEmpty(excelTemplates) && CollectionUtils.isEmpty(formTemplates) && (lzdpUsedInfo == null || lzdpUsedInfo.isEmpty())) {
            return ResultEntity.successMessage(result);
        }

        result.setUsed(true);
        result.setCollectionInterface(directoryUsedInterfaces);
        result.setApplyPlatform(applyUsedInfo);
        if (!CollectionUtils.isEmpty(excelTemplates)) {
            // Excel and form templates share one collection-tool list and are told apart by the
            // type tag "excelCollection" or "manualCollection".
            result.getCollectionTool().addAll(excelTemplates.stream().map(item -> new CommonUsageVO(item.getTemplateId(), item.getTemplateName(), "excelCollection")).collect(Collectors.toList()));
        }
        if (!CollectionUtils.isEmpty(formTemplates)) {
            result.getCollectionTool().addAll(formTemplates.stream().map(item -> new CommonUsageVO(item.getId(), item.getName(), "manualCollection")).collect(Collectors.toList()));
        }
        // LZDP usage is set only when a lookup ran and returned a list.
        if (lzdpUsedInfo != null) {
            result.setLzdp(lzdpUsedInfo);
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * 记录异常日志至公共组件
     *
     * @param stackInfo       异常堆栈
     * @param loggerInfo      记录信息
     * @param platCode        平台类型        Collection/Standard/Res/Apply/Message
     * @param tokenId
     */
    private void logErrorInfo(String stackInfo, String loggerInfo, String platCode, String tokenId) {
        // Sends an error-level entry with the stack trace to the shared log component through
        // RabbitMQ. The module code comes from the current request header.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(loggerInfo);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        // Every platform publishes to the same "DC.Standard.log" queue. The platform is carried
        // inside the message, not in the queue name.
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 仅记录信息至公共组件
     *
     * @param loggerInfo      记录信息
     * @param platCode        平台类型        Collection/Standard/Res/Apply/Message
     * @param tokenId
     */
    private void logSystemInfo(String loggerInfo, String platCode, String tokenId) {
        // Same as the error log, but at system level and without a stack trace.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(loggerInfo);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 将 List<MetadataEntityInfoItemPO> 数据转换为List<MetadataEntityInfoItemVO>，并填充CodeTableName
     *
     * @param metadataEntityInfoItemVOList  临时变量，转换后的结果存放至此数组中
     * @param metadataEntityInfoItemList    待转换的列表
     * @param tokenId
     */
    private void metadataEntityInfoItemPOListConvertVO(List<MetadataEntityInfoItemVO> metadataEntityInfoItemVOList, List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, String tokenId) {
        // A null or empty input adds nothing. Converted items are appended to the caller's list in
        // input order.
        if(!CollectionUtils.isEmpty(metadataEntityInfoItemList)) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemList) {
                MetadataEntityInfoItemVO metadataEntityInfoItemVO = new MetadataEntityInfoItemVO();
                // Only properties whose names and types match are copied. The code table name is
                // filled separately below.
                BeanUtils.copyProperties(metadataEntityInfoItemPO, metadataEntityInfoItemVO);

                List<Long> codeTableIds = new ArrayList<>();
                // Each item makes its own remote call, passing a one-element id list taken from
                // its data range.
                codeTableIds.add(metadataEntityInfoItemPO.getDataRange());
                ResultEntity<List<MetadataCommonCodeVO>> commonCodeRes = dataStandardClient.getMetadataCommonCodeByIds(codeTableIds, getDefaultCode(), tokenId);
                List<MetadataCommonCodeVO> commonCodeItemVOS = commonCodeRes.getObj();
                List<String> dataRange = new ArrayList<String>();
                if(commonCodeItemVOS != null && !commonCodeItemVOS.isEmpty()) {
                    for(int j=0;j<commonCodeItemVOS.size();j++) {
                        dataRange.add(commonCodeItemVOS.get(j).getCodeTableName());
                    }
                    // All returned code table names are joined with commas, so names A and B give
                    // "A,B". When none come back, the code table name stays as the property copy
                    // left it.
                    metadataEntityInfoItemVO.setCodeTableName(String.join(",", dataRange));
                }
                metadataEntityInfoItemVOList.add(metadataEntityInfoItemVO);
            }
        }
    }

    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getMetadataEntityInfoItemListByIds(List<Long> ids, Integer dataCategory, String platCode, String tokenId) {
        List<MetadataEntityInfoItemVO> metadataEntityInfoItemVOList = new ArrayList<>();

        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = dataStandardClient.getFieldWithElementByIds(ids, dataCategory, platCode, tokenId).getObj();
        // The fields are converted to info items before the loop below. The conversion output does
        // not depend on that loop.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS);
        if(metadataFieldWithElementVOS!= null && !metadataFieldWithElementVOS.isEmpty()){
            for(MetadataFieldWithElementVO metadataFieldWithElementVO : metadataFieldWithElementVOS){
                if(metadataFieldWithElementVO.getMetadata() != null && !metadataFieldWithElementVO.getMetadata().isEmpty()){
                    String lzdcSysId = metadataFieldWithElementVO.getMetadata().stream().filter(f -> f.getElementName().equals("lzdc_sys_id")).findFirst().get().getElementValue();
                }
            }
        }

        // Code table names are filled in here, making one standard-service call per item.
        metadataEntityInfoItemPOListConvertVO(metadataEntityInfoItemVOList, metadataEntityInfoItemList, tokenId);

        return ResultEntity.successMessage(metadataEntityInfoItemVOList);
    }

    /**
     * 根据实体ID，获取数据项列表
     *
     * @param entityId      实体ID
     * @param tokenId
     * @param isRes
     * @return
     */
    @Override
    public ResultEntity<List<MetadataEntityInfoItemVO>> getEntityInfoItemsByEntityId(Long entityId, String tokenId, Integer isRes) {
        List<MetadataEntityInfoItemVO> metadataEntityInfoItemVOList = new ArrayList<>();

        // The info item implementation is chosen by this manager's default code, and isRes is
        // passed through unchanged.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = ServiceUtil.getInfoItemManager(getDefaultCode(), IInfoItem.class).getEntityInfoItemsByEntityId(entityId, getDefaultCode(), isRes, tokenId);

        metadataEntityInfoItemPOListConvertVO(metadataEntityInfoItemVOList, metadataEntityInfoItemList, tokenId);

        return ResultEntity.successMessage(metadataEntityInfoItemVOList);
    }

    @Override
    public ResultEntity<Boolean> checkDataSourceIdApplyDirectory(Long dataSourceId, Integer directoryType) {
        // Returns true when the data source has at least one directory counted with type 1.
        return ResultEntity.successMessage(ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class).selectTotalDirectoryByDataSourceId(dataSourceId, 1) > 0);
    }

    @Override
    public ResultEntity<Boolean> getEnableHistory(String platCode, String tableType) {
        return ResultEntity.successMessage(historyTableManager.getEnableHistory(platCode, DCConst.TableType.FILETABLE));
    }

    @Override
    public ResultEntity<ResFileInfoTableVO> getFileTableIdByDirectoryIdForRes(Long directoryId, String tokenId) {
        ResFileInfoTablePO fileInfoTablePO = ServiceUtil.getResFileInfoTableDao(getDefaultCode(),IResourceFileInfoTableDao.class).selectFileInfoTableByDirectotyId(directoryId);
        ResFileInfoTableVO resFileInfoTableVO = null;
        try{
          resFileInfoTableVO = ResFileInfoTableVO.class.newInstance();
        }catch (Exception e){
            resFileInfoTableVO=null;
        }
        if(!ObjectUtils.isEmpty(fileInfoTablePO)){
            BeanUtils.copyProperties(fileInfoTablePO,resFileInfoTableVO);
        }
        return ResultEntity.successMessage(resFileInfoTableVO);
    }

    @Override
    public ResultEntity<List<DirectoryTreeVO>> getDirectoryTreeByPubState(GetDirectoryTreeByPubStateDTO getDirectoryTreeByPubStateDTO) {
        return null;
    }

    @Override
    public ResultEntity<List<DirectoryTreeBaseVO>> getDirectoryTreeByEntityIds(GetDirectoryTreeByEntityIdsDTO getDirectoryTreeByEntityIdsDTO) {
        return null;
    }

    @Override
    public ResultEntity<List<MetadataEntityBasicInfoVO>> getEntityBasicInfoListByPlatAndDataSourceId(GetEntityByDataSourceIdDTO param, Integer dataCategory, String tokenId) {
        // Passes straight through to the standard service and returns its result unchanged.
        return dataStandardClient.getEntityBasicInfoListByPlatAndDataSourceId(param, dataCategory, tokenId);
    }

    @Override
    public ResAndDataEntityVO getResAndDataEntityByResEntityId(Long entityId, String platCode, String tokenId) {
        // The entity is looked up only in the RES category. The method returns null when no such
        // entity exists.
        ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectEntityByEntityId(entityId, DCConst.DataResourceCategory.RES, platCode, tokenId);
        if(resAndDataEntityDTO == null) {
            return null;
        }
        ResAndDataEntityVO result = new ResAndDataEntityVO();
        BeanUtils.copyProperties(resAndDataEntityDTO, result);
        return result;
    }
}
