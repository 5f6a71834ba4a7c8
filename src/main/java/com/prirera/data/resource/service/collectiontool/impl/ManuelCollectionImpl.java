package com.prirera.data.resource.service.collectiontool.impl;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.core.service.file.IFileChunkUploadService;
import com.prirera.core.service.file.config.FileServerConfig;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.core.service.login.impl.LoginImpl;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.resource.client.CoreClient;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.client.OfficeOnlineClient;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.entity.dto.collectiontool.FormTemplateDTO;
import com.prirera.data.resource.entity.dto.collectiontool.GetDataEditingDetailsDTO;
import com.prirera.data.resource.entity.po.collectiontool.FormTemplatePO;
import com.prirera.data.resource.entity.vo.collectiontool.FieldRelationshipVO;
import com.prirera.data.resource.entity.vo.collectiontool.FillInTheDataVO;
import com.prirera.data.resource.entity.vo.collectiontool.FormTemplateVO;
import com.prirera.data.resource.service.collectiontool.IManuelCollection;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.data.resource.service.resstructured.IResStructuredService;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.database.SessionFactoryManager;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection, IManage {
    private static final String FILE_PATH = System.getProperty("catalina.home") + "/webapps/file/resource";
    private static final String AND_CHARACTER = " and ";
    private static final String ESCAPE_IDENTIFIER = "\"";
    private static final String SINGLE_QUOTATION_MARK = "'";
    private static final Map<String, String> DOC_TYPE_MAP = new HashMap<>();

    @Autowired
    private HistoryTableManager historyTableManager;
    @Autowired
    private OfficeOnlineClient officeonlineclient;
    @Autowired
    IMetadataField metadataField;
    @Autowired
    BaseDaoImpl baseDao;
    @Autowired
    AuthorizeImpl authorize;
    @Autowired
    CoreClient coreClient;
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    LoginImpl loginImpl;
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;
    @Autowired
    FileServerConfig fileServerConfig;
    @Autowired
    IFileChunkUploadService chunkUploadService;
    @Autowired
    IResStructuredService resStructuredService;
    @Resource
    DataApplyClient dataApplyClient;
    static {
        DOC_TYPE_MAP.put("Word", "docx");
        DOC_TYPE_MAP.put("PPT", "pptx");
        DOC_TYPE_MAP.put("PDF", "pdf");
        DOC_TYPE_MAP.put("Excel", "xlsx");
    }

    private void writeSysLog(String tokenId, String msg, String platCode) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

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


    @Override
    public String getDefaultCode() {
        return "Collection";
    }

    @Override
    public ResultEntity<List<FormTemplateVO>> getFormTemplateList(DCQueryModelDTO queryModelDTO, String platCode) {
        // 获取表单模板列表
        List<FormTemplateVO> formTemplateVOList = new ArrayList<FormTemplateVO>();
        List<FormTemplatePO> formTemplatePOList = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class)).selectFormTemplates(queryModelDTO);
        if (formTemplatePOList != null) {
            for (FormTemplatePO formTemplatePO : formTemplatePOList) {
                FormTemplateVO formTemplateVO = new FormTemplateVO();
                BeanUtils.copyProperties(formTemplatePO, formTemplateVO);
                formTemplateVO.setDirPlatCode(formTemplatePO.getPlatCode());
                formTemplateVO.setDataCategory(formTemplatePO.getDataCategory());
                formTemplateVOList.add(formTemplateVO);
            }
        }
        return ResultEntity.successMessage(formTemplateVOList);
    }

    @Override
    public ResultEntity<FormTemplateVO> saveOrUpdateFormTemplate(FormTemplateDTO formTemplateDTO, String platCode) {
        //表单模板名称不能重复
        if (checkFormTemplateName(formTemplateDTO.getName(), formTemplateDTO.getId(), formTemplateDTO.getDataCategory())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TEMPLATE_NAME_EXISTS.getCode(), "模板名称【" + formTemplateDTO.getName() + "】重复");
        }
        FormTemplatePO formTemplatePO = new FormTemplatePO();
        FormTemplateVO formTemplateVO = new FormTemplateVO();
        BeanUtils.copyProperties(formTemplateDTO, formTemplatePO);
        formTemplatePO.setIsDelete(DCConst.FALSE);
        formTemplatePO.setUpdateTime(new Date());
        formTemplatePO.setUserId(formTemplateDTO.getUserId());
        formTemplatePO.setOrganizationId(formTemplateDTO.getOrganizationId());
        formTemplatePO.setPlatCode(formTemplateDTO.getDirPlatCode());
        if (formTemplatePO.getId() != null) {
            // 修改表单模板
            FormTemplatePO oldFormTemplate=((ICollectionToolDao) ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class)).selectFormTemplateById(formTemplatePO.getId());
            recordSaveFormTemplate(formTemplateDTO.getTokenId(), false, formTemplateDTO.getName(), oldFormTemplate.getName(), platCode);
            baseDao.update(formTemplatePO, SessionFactoryManager.getSessionFactory(getDefaultCode()));
        } else {
            // 新增表单模板
            formTemplatePO.setId(WorkerId.getNextId(Long.class));
            formTemplatePO.setCreateTime(new Date());
            formTemplatePO.setPlatCode(formTemplateDTO.getDirPlatCode());
            if (formTemplateDTO.getOrder() == null) {
                formTemplatePO.setOrder(getMaxOrderFormTemplate(formTemplatePO.getDataCategory()));
            }
            baseDao.save(formTemplatePO, SessionFactoryManager.getSessionFactory(getDefaultCode()));
            recordSaveFormTemplate(formTemplateDTO.getTokenId(), true, formTemplateDTO.getName(), null, platCode);
        }
        formTemplatePO = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class)).selectFormTemplateById(formTemplatePO.getId());
        BeanUtils.copyProperties(formTemplatePO, formTemplateVO);
        return ResultEntity.successMessage(formTemplateVO);
    }

    /**
     * 检验表单名称是否重复(true:重复  false:不重复)
     *
     * @param name         表单名称
     * @param id           表单Id
     * @param dataCategory 资源类型
     * @return
     */
    private boolean checkFormTemplateName(String name, Long id, Integer dataCategory) {
        // 修改表单名称
        if (id != null) {
            FormTemplatePO formTemplate = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class)).selectFormTemplateById(id);
            if (name.equals(formTemplate.getName())) {
                return false;
            } else {
                return ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class)).checkFormTemplateName(null, name, dataCategory) > 0;
            }
        } else {
            // 新增表单
            return ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class)).checkFormTemplateName(null, name, dataCategory) > 0;
        }
    }

    /**
     * 检验表单名称是否重复(true:重复  false:不重复)
     *
     * @param formTemplateDTO 表单
     * @return
     */
    @Override
    public ResultEntity<Boolean> checkFormTemplateName(FormTemplateDTO formTemplateDTO) {
        boolean result = checkFormTemplateName(formTemplateDTO.getName(), formTemplateDTO.getId(), formTemplateDTO.getDataCategory());
        return ResultEntity.successMessage(result);
    }

    /**
     * 记录表单模板新增和修改  @param tokenId  请求Id
     *
     * @param isAdd   是否为新增
     * @param newName 新表单名称
     * @param oldName 老表单名称
     * @param platCode
     */
    private void recordSaveFormTemplate(String tokenId, boolean isAdd, String newName, String oldName, String platCode) {
        if (isAdd) {
            writeSysLog(tokenId, "新增模板，模板名称为：【" + newName + "】", platCode);
        } else {
            if (oldName != null && !oldName.equals(newName)) {
                writeSysLog(tokenId, "修改模板，模板名称从【" + oldName + "】改为【" + newName + "】", platCode);
            }
        }
    }

    @Override
    public ResultEntity<Map> delFormTemplateByIds(ListDeleteModelDTO listDeleteModelDTO, String platCode, String tokenId) {
        Map resultMap = new HashMap();
        List<String> successList = new ArrayList<>();
        List<String> failedList = new ArrayList<>();
        ResultEntity<String> result = ListDeleteUtil.getListDeleteWhere(listDeleteModelDTO, dbType);
        if (!result.getCode().equals(DCConst.FALSE)) {
            return ResultEntity.errorMessage(result.getCode(), result.getMsg());
        }
        List<Long> ids = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class)).selectFormTemplateByCondition(result.getObj());
        for (Long id : ids) {
            successList.add(id.toString());
            FormTemplatePO formTemplatePO = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class)).selectFormTemplateById(id);
            String msg = "删除表单模板【" + formTemplatePO.getName() + "】";
            writeSysLog(tokenId, msg, platCode);
        }
        ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class)).delFormTemplateByIds(result.getObj());
        resultMap.put("successList", successList);
        resultMap.put("failedList", failedList);
        String delMsg = String.format(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getMessage(), successList.size(), failedList.size());
        if (failedList.isEmpty()) {
            return ResultEntity.successMessage(delMsg, resultMap);
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), delMsg, resultMap);
        }
    }


    @Override
    public ResultEntity<FormTemplateVO> getFormTemplateById(Long id, String platCode, String tokenId) {
        FormTemplatePO formTemplatePO = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class)).selectFormTemplateById(id);
        FormTemplateVO formTemplateVO = new FormTemplateVO();
        if (formTemplatePO != null) {
            BeanUtils.copyProperties(formTemplatePO, formTemplateVO);
        }
        return ResultEntity.successMessage(formTemplateVO);
    }

    private int getMaxOrderFormTemplate(Integer dataCategory) {
        FormTemplatePO formTemplatePO = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class)).selectMaxOrderFormTemplat(dataCategory);
        if (formTemplatePO != null && formTemplatePO.getOrder() != null) {
            if (formTemplatePO.getOrder() == Integer.MAX_VALUE) {
                return formTemplatePO.getOrder();
            } else {
                return DCConst.TRUE + formTemplatePO.getOrder();
            }
        }
        return DCConst.TRUE;
    }

    @Override
    public ResultEntity<FillInTheDataVO> selectFillInTheData(Long id, String tokenId, String dirPlatCode) {
        // 获取模板信息
        FormTemplatePO formTemplate = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class)).selectFormTemplateById(id);
        if (formTemplate == null || formTemplate != null && formTemplate.getDirectoryId() == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_NO_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_NO_EXIST.getMessage());
        }
        return selectFillInTheDataByDirectoryId(formTemplate.getDirectoryId(), tokenId, true, dirPlatCode, formTemplate.getDataCategory(), dirPlatCode);
    }

    @Override
    public ResultEntity<FillInTheDataVO> getDataEditingDetails(GetDataEditingDetailsDTO getDataEditingDetailsDTO, String platCode) {
        ResultEntity resultEntity = selectFillInTheDataByDirectoryId(getDataEditingDetailsDTO.getDirectoryId(), getDataEditingDetailsDTO.getTokenId(), false, platCode, getDataEditingDetailsDTO.getDataResourceCategory(), getDataEditingDetailsDTO.getDirPlatCode());
        FillInTheDataVO fillInTheDataVO = null;
        if (resultEntity.getCode() != 0) {
            return resultEntity;
        }
        fillInTheDataVO = (FillInTheDataVO) resultEntity.getObj();
        Map<String, Object> masterData = assembleMasterTable(getDataEditingDetailsDTO.getTokenId(), fillInTheDataVO.getMasterDatasourceId(), fillInTheDataVO.getEntityTableName(), getDataEditingDetailsDTO.getId(), fillInTheDataVO.getDataFillingInformationItemVOList(), platCode, fillInTheDataVO.getEntityId());
        assembleChildTable(fillInTheDataVO.getChildMetadataEntityList(), fillInTheDataVO.getEntityId(), platCode, masterData, getDataEditingDetailsDTO.getTokenId(), null, getDataEditingDetailsDTO.getDataResourceCategory());
        if (fillInTheDataVO.getFileTableId() != null) {
            assembleFileTable(getDataEditingDetailsDTO.getDirectoryId(), getDataEditingDetailsDTO.getTokenId(), platCode, fillInTheDataVO.getFileTableId(), masterData, fillInTheDataVO, getDataEditingDetailsDTO.getDataResourceCategory());
        }
        return ResultEntity.successMessage(fillInTheDataVO);
    }

    /**
     * 构建where sql
     *
     * @param fieldRelationshipVOList
     * @param masterData
     * @return
     */
    private String buildWhereSql(List<FieldRelationshipVO> fieldRelationshipVOList, Map masterData, String dataType) {
        StringBuilder sql = new StringBuilder();
        for (FieldRelationshipVO fieldRelationship : fieldRelationshipVOList) {
            if ("kingbase".equals(dataType)) {
                if (masterData.containsKey(fieldRelationship.getMasterFieldName().toLowerCase())) {
                    sql.append(AND_CHARACTER).append(handleField(dataType, fieldRelationship.getChildFieldName())).append("=").append(handleData(masterData.get(fieldRelationship.getMasterFieldName().toLowerCase()), dataType));
                }
            } else {
                if (masterData.containsKey(fieldRelationship.getMasterFieldName())) {
                    sql.append(AND_CHARACTER).append(handleField(dataType, fieldRelationship.getChildFieldName())).append("=").append(handleData(masterData.get(fieldRelationship.getMasterFieldName()), dataType));
                }
            }
        }
        return sql.toString();
    }


    private DataStructProvider getDataStructProvider(String tokenId, Long dataSourceId, String platCod) {
        DataSourceVO dataSourceVO = null;
        if (dataSourceId != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, platCod, tokenId).getObj();
        }
        DataStructProvider dataStructProvider;
        if (dataSourceVO == null) {
            return null;
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        dataStructProvider = DataStructProvider.getDataBaseProvider(dataSourceDTO).getObj();
        return dataStructProvider;
    }

}
