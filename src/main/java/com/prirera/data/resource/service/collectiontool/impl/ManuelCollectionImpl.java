/*
 * Serves manual data collection. Form templates are stored and listed through the collection DAO,
 * bound to a metadata directory, and then used to build fill-in forms, to load an existing record
 * with its child and file rows, to save submitted rows and to soft-delete them. Every read and
 * write goes through a DataStructProvider built for the entity's data source, using SQL fragments
 * from handleField, handleData, quoteColumn, quoteValue and the two getWhereSql overloads. A save
 * runs in a set order: template values replace the caller's directory, verification checks rules,
 * ranges, parents and duplicates, removed rows are deleted, then the master row, master files and
 * each child row with its files are written. Code-table values become level trees and value paths
 * for display and cascading pickers, and uploads move through a local folder to FTP as temp file
 * records. Statistics, system logs and thumbnail requests go to RabbitMQ queues, while history
 * backups and some cleanups run on other threads.
 */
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
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeItemVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataFileFieldDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.collectiontool.ChildDetailShowVO;
import com.prirera.data.resource.entity.vo.collectiontool.ChildDetailVO;
import com.prirera.data.resource.entity.vo.collectiontool.ChildMetadataEntityVO;
import com.prirera.data.resource.entity.vo.collectiontool.ColumnVO;
import com.prirera.data.resource.entity.vo.collectiontool.DataFillingFieldTableVO;
import com.prirera.data.resource.entity.vo.collectiontool.DataFillingInformationItemVO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.manager.file.FileInfoManager;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import java.text.SimpleDateFormat;
import java.util.stream.Collectors;
import java.util.regex.Pattern;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.resource.entity.dto.collectiontool.ChildDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.DeleteDataEditingDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertChildTableDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertTableDataDTO;
import com.prirera.data.resource.entity.dto.collectiontool.SaveFillInTheDataDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.dcbase.util.AsyncExecuteUtil;
import java.util.Collections;
import java.util.Set;
import com.alibaba.fastjson.JSON;
import com.prirera.data.center.entity.dto.rule.DataRuleValidateField;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.entity.dto.collectiontool.InsertFileTableDTO;
import java.util.Comparator;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import com.prirera.core.service.file.FileOperationClient;
import com.prirera.data.resource.entity.dto.collectiontool.HaveFileTableDTO;
import com.prirera.data.resource.service.metadata.IDataBrowse;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.alibaba.fastjson.TypeReference;
import com.prirera.data.center.entity.dto.standard.codetable.MetadataCommonCodeItemQueryDTO;
import com.prirera.data.resource.entity.dto.collectiontool.DataRangeConfigDTO;
import com.prirera.data.resource.entity.vo.collectiontool.DataRangeValueShowVO;
import java.util.Arrays;
import java.util.Collection;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.vo.collectiontool.SaveFillInTheDataBaseVO;
import java.util.LinkedList;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.vo.login.LoginVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleInstanceVO;
import com.prirera.dcbase.util.RuleUtil;
import java.util.HashSet;
import com.prirera.data.resource.entity.po.collectiontool.TempFilePO;
import com.prirera.data.center.entity.dto.resource.file.GenerateThumbnailMsg;
import com.prirera.data.center.entity.dto.resstructured.AiAnalysisDTO;
import com.prirera.data.center.entity.vo.resource.resources.AiAnalysisConfigDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.vo.collectiontool.FtpVO;
import com.prirera.dcbase.resfile.ResFileDocument;
import java.util.Calendar;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.monitor.CollectionDetailDTO;
import com.prirera.data.center.entity.dto.monitor.RecordInterfaceInvokeMsg;
import com.prirera.data.resource.entity.dto.collectiontool.InformationItemTypeDTO;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.UUID;
import com.prirera.data.resource.entity.dto.collectiontool.BindMetadataEntityDTO;
import com.prirera.data.resource.service.metadata.IInfoItem;
import java.util.TreeMap;
import com.prirera.data.center.entity.dto.resource.apply.GetFileTableInfoVO;
import com.prirera.data.resource.entity.dto.collectiontool.GetNextDataRangeValueDTO;
import com.prirera.data.resource.entity.dto.collectiontool.OverwriteFileTableDTO;
import com.prirera.data.resource.entity.dto.collectiontool.OverwriteTableDTO;
import com.prirera.data.resource.entity.dto.collectiontool.OverwriteTableDataDTO;
import com.prirera.data.resource.entity.vo.collectiontool.TempFileVO;
import com.prirera.dcbase.databasestruct.TypeConverter;
import com.prirera.framework.ftp.FTPUtil;
import java.io.File;
import java.io.IOException;
import org.springframework.web.multipart.MultipartFile;
import com.prirera.data.center.entity.vo.standard.codetable.DataRangeConfigEntity;
import com.prirera.data.center.entity.vo.standard.codetable.DataRangeValidateEntity;
import com.prirera.data.resource.entity.dto.collectiontool.CheckLinkageFieldValueDTO;
import com.prirera.data.resource.entity.vo.collectiontool.GetNextDataRangeValueVO;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.springframework.http.ResponseEntity;

@Service
@RefreshScope
public class ManuelCollectionImpl implements IManuelCollection, IManage {
    /**
     * Computed once at class load from the catalina.home system property. If that property is
     * absent, string concatenation puts the text null at the start of the path. Used as the local
     * staging folder for FTP uploads and for documents downloaded during intelligent creation.
     */
    private static final String FILE_PATH = System.getProperty("catalina.home") + "/webapps/file/resource";
    /**
     * Prefix for every condition that buildWhereSql appends, so its fragment can follow an
     * existing WHERE clause built by the provider.
     */
    private static final String AND_CHARACTER = " and ";
    private static final String ESCAPE_IDENTIFIER = "\"";
    private static final String SINGLE_QUOTATION_MARK = "'";
    /**
     * Maps the document type reported by the office service to the extension used in the stored
     * file name. It is filled once in the static block and only read afterwards, and a type
     * missing from it gives null on lookup.
     */
    private static final Map<String, String> DOC_TYPE_MAP = new HashMap<>();

    /**
     * Writes history backups and history deletions for data and file tables. Most calls start on
     * the common fork-join pool and are not awaited.
     */
    @Autowired
    private HistoryTableManager historyTableManager;
    /**
     * Downloads office documents and their name, type and size during intelligent creation.
     */
    @Autowired
    private OfficeOnlineClient officeonlineclient;
    /**
     * Converts fields fetched from the data standard service into info item POs for
     * getItemInfoById.
     */
    @Autowired
    IMetadataField metadataField;
    /**
     * Writes form templates and temp file records directly through the default session factory.
     */
    @Autowired
    BaseDaoImpl baseDao;
    /**
     * Resolves user info from a token, used to own temp files and to find a user's uploads.
     */
    @Autowired
    AuthorizeImpl authorize;
    @Autowired
    CoreClient coreClient;
    /**
     * Remote source of data sources, code tables, code items, rules and data items. Many form and
     * save steps make one call per item through it.
     */
    @Autowired
    DataStandardClient dataStandardClient;
    /**
     * Supplies the login info whose user name is stamped on saved rows.
     */
    @Autowired
    LoginImpl loginImpl;
    /**
     * Has no default, so the property must be configured. When it equals
     * DCConst.PrimaryKeyMode.GUID, new DBIDs are UUID strings and id lists are written as quoted
     * UUIDs. Any other value gives numeric ids from WorkerId.
     */
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;
    /**
     * Database type used only when building the delete condition for form templates, with mysql as
     * the default. Record deletes take the type from the entity's data source instead.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * Supplies parent and child relations between entities. Nearly every load, save and delete
     * path walks these relations.
     */
    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;
    /**
     * Holds the FTP host, port and credentials used for uploads.
     */
    @Autowired
    FileServerConfig fileServerConfig;
    /**
     * Hands out FileOperationClient instances for removing stored files. Most callers close them
     * with try-with-resources.
     */
    @Autowired
    IFileChunkUploadService chunkUploadService;
    /**
     * Removes structured data derived from a file and starts AI analysis and file plans for
     * resource files.
     */
    @Autowired
    IResStructuredService resStructuredService;
    /**
     * Used only for the Apply platform with the DATA category, to find a file table by entity.
     */
    @Resource
    DataApplyClient dataApplyClient;
    static {
        // The static block runs once when the class is loaded, before any instance method can read
        // DOC_TYPE_MAP.
        DOC_TYPE_MAP.put("Word", "docx");
        DOC_TYPE_MAP.put("PPT", "pptx");
        DOC_TYPE_MAP.put("PDF", "pdf");
        DOC_TYPE_MAP.put("Excel", "xlsx");
    }

    /**
     * Builds a system-level log entry for the module named in the current request header and
     * publishes it to the DC.Standard.log queue. Nothing is written locally, and the call does not
     * wait for a consumer.
     */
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

    /**
     * Publishes to the same queue as writeSysLog, but at error level and with the stack text
     * attached.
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
     * This code is the key for both the collection DAO lookup and the session factory. Template
     * saves, temp file records and most template reads therefore hit the same store.
     */
    @Override
    public String getDefaultCode() {
        return "Collection";
    }

    /**
     * Lists templates through the DAO of the given platform, and a null DAO result gives an empty
     * list. Each VO takes dirPlatCode from the template's own platCode, and the category is set
     * again after the bean copy.
     */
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

    /**
     * Saves a template and returns it as reloaded from the store, so the caller sees values the
     * store filled in. A duplicate name in the same category stops the save with an error before
     * anything is written.
     */
    @Override
    public ResultEntity<FormTemplateVO> saveOrUpdateFormTemplate(FormTemplateDTO formTemplateDTO, String platCode) {
        //表单模板名称不能重复
        if (checkFormTemplateName(formTemplateDTO.getName(), formTemplateDTO.getId(), formTemplateDTO.getDataCategory())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TEMPLATE_NAME_EXISTS.getCode(), "模板名称【" + formTemplateDTO.getName() + "】重复");
        }
        FormTemplatePO formTemplatePO = new FormTemplatePO();
        FormTemplateVO formTemplateVO = new FormTemplateVO();
        BeanUtils.copyProperties(formTemplateDTO, formTemplatePO);
        // Every save clears the delete flag and stamps the update time, so updating a template
        // also writes its delete flag as DCConst.FALSE.
        formTemplatePO.setIsDelete(DCConst.FALSE);
        formTemplatePO.setUpdateTime(new Date());
        formTemplatePO.setUserId(formTemplateDTO.getUserId());
        formTemplatePO.setOrganizationId(formTemplateDTO.getOrganizationId());
        // The DTO's dirPlatCode becomes the template's platCode. The template records the platform
        // of the directory it serves, not the caller's platform.
        formTemplatePO.setPlatCode(formTemplateDTO.getDirPlatCode());
        if (formTemplatePO.getId() != null) {
            // 修改表单模板
            FormTemplatePO oldFormTemplate=((ICollectionToolDao) ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class)).selectFormTemplateById(formTemplatePO.getId());
            // The old name is read before the update so the log can show the rename. The template
            // must already exist for its name to be read.
            recordSaveFormTemplate(formTemplateDTO.getTokenId(), false, formTemplateDTO.getName(), oldFormTemplate.getName(), platCode);
            baseDao.update(formTemplatePO, SessionFactoryManager.getSessionFactory(getDefaultCode()));
        } else {
            // 新增表单模板
            formTemplatePO.setId(WorkerId.getNextId(Long.class));
            // A new template gets its id from WorkerId and a creation time, and platCode is set
            // again from dirPlatCode, the same value as above.
            formTemplatePO.setCreateTime(new Date());
            formTemplatePO.setPlatCode(formTemplateDTO.getDirPlatCode());
            // Only a missing order is filled in, with the next value after the category's current
            // maximum. An order sent by the caller is kept as is.
            if (formTemplateDTO.getOrder() == null) {
                formTemplatePO.setOrder(getMaxOrderFormTemplate(formTemplatePO.getDataCategory()));
            }
            baseDao.save(formTemplatePO, SessionFactoryManager.getSessionFactory(getDefaultCode()));
            // The add log is published only after the save call returns, while the rename log
            // above is published before the update.
            recordSaveFormTemplate(formTemplateDTO.getTokenId(), true, formTemplateDTO.getName(), null, platCode);
        }
        // Reloads through the platform DAO instead of returning the PO built here, so values set
        // by the store are included in the response.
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
            // On edit, keeping the template's current name is never a duplicate. This read assumes
            // the id exists.
            FormTemplatePO formTemplate = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class)).selectFormTemplateById(id);
            if (name.equals(formTemplate.getName())) {
                return false;
            } else {
                // A changed name is counted against the whole category. This template still holds
                // its old name, so it cannot match. For example, renaming template 5 from A to B
                // fails only if another template in the category is already named B.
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
        // Exposes the duplicate rule to the client: true means the name is already taken.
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
        // Adds are always logged. Edits are logged only when the name actually changed, so saving
        // other fields leaves no log entry.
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
        // Untyped map that carries the successList and failedList id strings back to the caller.
        Map resultMap = new HashMap();
        List<String> successList = new ArrayList<>();
        List<String> failedList = new ArrayList<>();
        // Turns the list-delete model into a WHERE fragment for the configured dbType. A result
        // code other than DCConst.FALSE means the model was rejected, and that result is passed
        // back unchanged.
        ResultEntity<String> result = ListDeleteUtil.getListDeleteWhere(listDeleteModelDTO, dbType);
        if (!result.getCode().equals(DCConst.FALSE)) {
            return ResultEntity.errorMessage(result.getCode(), result.getMsg());
        }
        // Ids are selected with the same condition the delete below uses, so the log lines and the
        // success list match the templates removed.
        List<Long> ids = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class)).selectFormTemplateByCondition(result.getObj());
        for (Long id : ids) {
            successList.add(id.toString());
            // Each template is loaded again, through the default DAO, only to put its name in the
            // log.
            FormTemplatePO formTemplatePO = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class)).selectFormTemplateById(id);
            String msg = "删除表单模板【" + formTemplatePO.getName() + "】";
            writeSysLog(tokenId, msg, platCode);
        }
        ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class)).delFormTemplateByIds(result.getObj());
        resultMap.put("successList", successList);
        resultMap.put("failedList", failedList);
        // The status message template receives the success and failure counts. For three deleted
        // templates it is formatted with 3 and 0.
        String delMsg = String.format(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getMessage(), successList.size(), failedList.size());
        // Nothing in this method adds to failedList, so the success branch is the one taken.
        if (failedList.isEmpty()) {
            return ResultEntity.successMessage(delMsg, resultMap);
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), delMsg, resultMap);
        }
    }


    @Override
    public ResultEntity<FormTemplateVO> getFormTemplateById(Long id, String platCode, String tokenId) {
        // Reads through the platform DAO. A missing template gives an empty VO with success rather
        // than an error, so the caller must check its id.
        FormTemplatePO formTemplatePO = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class)).selectFormTemplateById(id);
        FormTemplateVO formTemplateVO = new FormTemplateVO();
        if (formTemplatePO != null) {
            BeanUtils.copyProperties(formTemplatePO, formTemplateVO);
        }
        return ResultEntity.successMessage(formTemplateVO);
    }

    /**
     * Returns the next order number for a category. That is the current maximum plus DCConst.TRUE,
     * or DCConst.TRUE alone when the category has no template or its top template has no order.
     */
    private int getMaxOrderFormTemplate(Integer dataCategory) {
        FormTemplatePO formTemplatePO = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class)).selectMaxOrderFormTemplat(dataCategory);
        if (formTemplatePO != null && formTemplatePO.getOrder() != null) {
            // At Integer.MAX_VALUE the maximum itself is returned, so the addition below cannot
            // overflow. A new template then shares that order with the top one.
            if (formTemplatePO.getOrder() == Integer.MAX_VALUE) {
                return formTemplatePO.getOrder();
            } else {
                return DCConst.TRUE + formTemplatePO.getOrder();
            }
        }
        return DCConst.TRUE;
    }

    /**
     * Opens a template for filling. The template must exist and be bound to a directory, and its
     * bound entity must not be a child table, because the check flag passed below is true.
     */
    @Override
    public ResultEntity<FillInTheDataVO> selectFillInTheData(Long id, String tokenId, String dirPlatCode) {
        // 获取模板信息
        FormTemplatePO formTemplate = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class)).selectFormTemplateById(id);
        // A template that is missing and one not yet bound to a directory both get the same
        // not-exist error.
        if (formTemplate == null || formTemplate != null && formTemplate.getDirectoryId() == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_NO_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_NO_EXIST.getMessage());
        }
        // dirPlatCode is passed as both platform codes, so the structure and data range lookups
        // use the directory's platform.
        return selectFillInTheDataByDirectoryId(formTemplate.getDirectoryId(), tokenId, true, dirPlatCode, formTemplate.getDataCategory(), dirPlatCode);
    }

    @Override
    public ResultEntity<FillInTheDataVO> getDataEditingDetails(GetDataEditingDetailsDTO getDataEditingDetailsDTO, String platCode) {
        // Loads one record for editing: the form structure first, then the master row by id, then
        // the child rows joined on relation fields and the master's file rows. The structure comes
        // from dirPlatCode, while row reads use platCode.
        ResultEntity resultEntity = selectFillInTheDataByDirectoryId(getDataEditingDetailsDTO.getDirectoryId(), getDataEditingDetailsDTO.getTokenId(), false, platCode, getDataEditingDetailsDTO.getDataResourceCategory(), getDataEditingDetailsDTO.getDirPlatCode());
        FillInTheDataVO fillInTheDataVO = null;
        // Any non-zero code from the structure load is returned before any row is read.
        if (resultEntity.getCode() != 0) {
            return resultEntity;
        }
        fillInTheDataVO = (FillInTheDataVO) resultEntity.getObj();
        // The returned map is the master row as read from the table, and its relation field values
        // drive the child queries below.
        Map<String, Object> masterData = assembleMasterTable(getDataEditingDetailsDTO.getTokenId(), fillInTheDataVO.getMasterDatasourceId(), fillInTheDataVO.getEntityTableName(), getDataEditingDetailsDTO.getId(), fillInTheDataVO.getDataFillingInformationItemVOList(), platCode, fillInTheDataVO.getEntityId());
        assembleChildTable(fillInTheDataVO.getChildMetadataEntityList(), fillInTheDataVO.getEntityId(), platCode, masterData, getDataEditingDetailsDTO.getTokenId(), null, getDataEditingDetailsDTO.getDataResourceCategory());
        // File rows are loaded only when the directory has a file table id.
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
        // Builds " and child=value" conditions that restrict child rows to those referencing the
        // master row. For mysql, a relation from master CODE to child PARENT_CODE with masterData
        // {CODE: A1} gives " and `PARENT_CODE`='A1'". A relation whose master field is missing
        // from the row adds nothing, so with no usable relation the fragment is empty and every
        // non-deleted child row matches.
        StringBuilder sql = new StringBuilder();
        for (FieldRelationshipVO fieldRelationship : fieldRelationshipVOList) {
            // The type is compared with exact case. Kingbase rows come back with lower-case keys,
            // so there the master field is looked up in lower case. Other types use the name as
            // stored in metadata.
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


    /**
     * Returns null when the id is null or the data standard service returns no source for it, and
     * callers use the result directly. The source is fetched without decrypting its settings and
     * copied into a DTO before a provider is built.
     */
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

    /**
     * 组装主表字段
     *
     * @param dataFillingInformationItemVOList 前端页面需要主实体的字段，dataFillingInformationItemVOList包含主实体字段需要填充的responseData数据
     */
    private Map<String, Object> assembleMasterTable(String tokenId, Long datasourceId, String tableName, Object id
            , List<DataFillingInformationItemVO> dataFillingInformationItemVOList, String platCode, Long entityId) {
        // The master row is read from the entity's own data source. The provider must exist, since
        // its current data source type is read next.
        DataStructProvider masterTableDataStructProvider = this.getDataStructProvider(tokenId, datasourceId, platCode);

        Map<String, Object> tableData = new HashMap<>();
        // The row is found by DBID only. With isSelect true, getWhereSql also adds the not-deleted
        // condition, so a deleted record yields no row.
        tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), id);
        List<Map<String, Object>> masterDataList = masterTableDataStructProvider.selectData(tableName, getWhereSql(tableData, true, masterTableDataStructProvider.currentDataSource.getType()));
        // Long values become strings here, so a DBID such as 1234567890123 reaches the form as the
        // text "1234567890123".
        masterDataList = handleReturnData(masterDataList, null);
        Map<String, Object> masterData = null;
        // masterData stays null when no row is found or when the item list is empty, and null is
        // then what the caller receives.
        if (!CollectionUtils.isEmpty(masterDataList)) {
            if (!CollectionUtils.isEmpty(dataFillingInformationItemVOList)) {
                List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = convertToMetadataEntityInfoItemList(dataFillingInformationItemVOList);
                masterData = masterDataList.get(0);
                for (DataFillingInformationItemVO dataFillingInformationItem : dataFillingInformationItemVOList) {//指标项
                    // Finds the PO copy of this item by id. It carries the data range fields that
                    // the range lookup reads.
                    MetadataEntityInfoItemPO curMetadataEntityInfoItemPO = metadataEntityInfoItemList.stream().filter(s -> s.getInfoItemId().equals(dataFillingInformationItem.getId())).findFirst().orElse(null);

                    // Items bound to a code table show code value paths instead of the raw column
                    // text when the lookup finds matches.
                    if (dataFillingInformationItem.getDataRange() != null) {//指标项下拉赋值
                        Map dataRangeValueMap = getInfoItemDataRangeValueShow(metadataEntityInfoItemList, curMetadataEntityInfoItemPO, platCode, tokenId, masterData, tableName);
                        List<List<String>> codeValues = null;
                        if (dataRangeValueMap != null) {
                            codeValues = (List<List<String>>) dataRangeValueMap.get("codeItemListList");
                        }

                        if (CollectionUtils.isEmpty(codeValues)) {//值域绑定失败显示列表原有值
                            for (Map.Entry<String, Object> entry : masterData.entrySet()) {
                                // Column names are matched ignoring case, so item code Name finds
                                // a NAME or name key. The first match wins and ends the scan.
                                if (entry.getKey().equalsIgnoreCase(dataFillingInformationItem.getInfoItemCode())) {
                                    dataFillingInformationItem.setInformationItemValue(entry.getValue());//字段值
                                    break;
                                }
                            }
                        } else { //多级联动
                            dataFillingInformationItem.setInformationItemValue(codeValues);
                        }

                    } else {
                        for (Map.Entry<String, Object> entry : masterData.entrySet()) {
                            if (entry.getKey().equalsIgnoreCase(dataFillingInformationItem.getInfoItemCode())) {
                                dataFillingInformationItem.setInformationItemValue(entry.getValue());//字段值
                                break;
                            }
                        }
                    }

                }
            }
        }
        return masterData;
    }

    /**
     * Rebuilds metadata POs from form VOs so the range helpers, which read PO fields, can work on
     * the form's list. The id becomes infoItemId, dataRangeConfig becomes data_range_config and
     * infoItemCode becomes dataItemName, on top of the same-named properties copied first.
     */
    private List<MetadataEntityInfoItemPO> convertToMetadataEntityInfoItemList(List<DataFillingInformationItemVO> dataFillingInformationItemVOList) {
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = new ArrayList<>();
        for (DataFillingInformationItemVO dataFillingInformationItemVO : dataFillingInformationItemVOList) {
            MetadataEntityInfoItemPO metadataEntityInfoItemPO = new MetadataEntityInfoItemPO();
            BeanUtils.copyProperties(dataFillingInformationItemVO, metadataEntityInfoItemPO);
            metadataEntityInfoItemPO.setInfoItemId(dataFillingInformationItemVO.getId());
            metadataEntityInfoItemPO.setData_range_config(dataFillingInformationItemVO.getDataRangeConfig());
            metadataEntityInfoItemPO.setDataItemName(dataFillingInformationItemVO.getInfoItemCode());
            metadataEntityInfoItemList.add(metadataEntityInfoItemPO);
        }
        return metadataEntityInfoItemList;
    }

    /**
     * Same idea for file fields: the id becomes fieldId and infoItemCode becomes fieldName, after
     * BeanUtils copies the same-named properties.
     */
    private List<ResAndDataFileFieldDTO> convertToFileInfoFieldList(List<DataFillingInformationItemVO> dataFillingInformationItemVOList) {
        List<ResAndDataFileFieldDTO> fileInfoFieldList = new ArrayList<>();
        for (DataFillingInformationItemVO dataFillingInformationItemVO : dataFillingInformationItemVOList) {
            ResAndDataFileFieldDTO fileInfoFieldPO = new ResAndDataFileFieldDTO();
            BeanUtils.copyProperties(dataFillingInformationItemVO, fileInfoFieldPO);
            fileInfoFieldPO.setFieldId(dataFillingInformationItemVO.getId());
            fileInfoFieldPO.setFieldName(dataFillingInformationItemVO.getInfoItemCode());
            fileInfoFieldList.add(fileInfoFieldPO);
        }
        return fileInfoFieldList;
    }

    /**
     * Quotes an identifier by database type, with a case-sensitive type match. sqlserver gives
     * [name], mysql gives `name`, and every other type, kingbase included, gives "name". The name
     * itself is not escaped, unlike in quoteColumn.
     */
    private String handleField(String dataType, String field) {
        String handleField = field;
        if ("sqlserver".equals(dataType)) {
            //[field]
            handleField = "[" + handleField + "]";
        } else if ("mysql".equals(dataType)) {
            //`field`
            handleField = "`" + handleField + "`";
        } else {
            handleField = "\"" + handleField + "\"";
        }
        return handleField;
    }

    /**
     * 组装子表字段
     */
    private void assembleChildTable(List<ChildMetadataEntityVO> childMetadataEntityList
            , Long entityId
            , String platCode, Map masterData, String tokenId, List<FieldRelationshipVO> fieldRelationshipList, Integer dataResourceCategory) {
        // For each child entity, loads the rows that reference masterData, their file rows and
        // their data range display, and stores the result on the child VO. A null
        // fieldRelationshipList is rebuilt from the entity's child relations, while deletion
        // passes a cached list instead.
        if (!CollectionUtils.isEmpty(childMetadataEntityList)) {
            List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(entityId, dataResourceCategory, platCode);

            // Relations whose items cannot be resolved are dropped, so their child entities are
            // queried without that join condition.
            if (fieldRelationshipList == null) {
                fieldRelationshipList = new ArrayList<>();
                for (MetaEntityRelationsVO metadataEntityRelations : metadataEntityRelationsList) {
                    FieldRelationshipVO fieldRelationship = getFieldRelationshipList(metadataEntityRelations.getPkInfoItemId(), metadataEntityRelations.getFkInfoItemId(), platCode, tokenId, dataResourceCategory);
                    if (fieldRelationship != null) {
                        fieldRelationshipList.add(fieldRelationship);
                    }
                }
            }

            for (ChildMetadataEntityVO childMetadataEntityVO : childMetadataEntityList) {
                // Each child's own directory decides whether it has a file table. Its file field
                // names are needed to restore the spelling of file columns.
                MetadataDirectoryPO childMetadataDirectory = MetadataManager.selectDirectoryByDirectoryId(childMetadataEntityVO.getDirectoryId(), platCode, dataResourceCategory, tokenId);
                FileInfoTablePO childFileInfoTable = FileInfoManager.getFileTableById(childMetadataDirectory.getFileTableId(), platCode, dataResourceCategory, tokenId);
                List<String> fileFieldNameList = new ArrayList<>();
                if (childFileInfoTable != null) {
                    List<ResAndDataFileFieldDTO> fileInfoFields = FileInfoManager.selectFileInfoFieldsByFileTableId(childFileInfoTable.getFileTableId(), platCode, dataResourceCategory, tokenId);
                    fileFieldNameList = fileInfoFields.stream().map(FileInfoFieldPO::getFieldName).collect(Collectors.toList());
                }
                // Each child entity may live in its own data source, so a provider is built per
                // child.
                DataStructProvider dataStructProvider = this.getDataStructProvider(tokenId, childMetadataEntityVO.getDataSourceId(), platCode);

                // Only the relations pointing at this child entity take part in its join
                // condition.
                List<FieldRelationshipVO> curMetadataEntityFieldRelationshipList = fieldRelationshipList.stream().filter(s -> childMetadataEntityVO.getEntityId().equals(s.getChildEntityId())).collect(Collectors.toList());
                String whereSql = buildWhereSql(curMetadataEntityFieldRelationshipList, masterData, dataStructProvider.currentDataSource.getType());

                StringBuilder sbWhereSql = new StringBuilder();
                // Deleted child rows are excluded before the join conditions are appended.
                sbWhereSql.append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=0").append(whereSql);
                List<Map<String, Object>> childData = dataStructProvider.selectData(childMetadataEntityVO.getTableName(), sbWhereSql.toString());

                ChildDetailShowVO childDetailShowVO = new ChildDetailShowVO();
                // The grid's column codes are passed so that values returned under lower-case keys
                // are also copied to the spelling the form uses.
                childDetailShowVO.setData(this.handleReturnData(childData, childMetadataEntityVO.getColumnVOList().stream().map(ColumnVO::getInfoItemCode).collect(Collectors.toList())));

                // The child detail is requested with the master entity id, which lets it drop the
                // child's foreign key fields from the item list.
                ChildDetailVO childDetailVO = getChildDetail(entityId, childMetadataEntityVO.getEntityId(), tokenId, platCode, dataResourceCategory).getObj();
                BeanUtils.copyProperties(childDetailVO, childDetailShowVO);
                childDetailShowVO.setInInformationItemList(childDetailVO.getChildInformationItemList());//把属性名重新起一下

                // The client always receives a list, empty when the child has no matching rows.
                if (childDetailShowVO.getData() == null) {
                    childDetailShowVO.setData(new ArrayList<>());
                }

                if (!CollectionUtils.isEmpty(childDetailShowVO.getData())) {
                    //处理值域
                    List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList = this.convertToMetadataEntityInfoItemList(childDetailShowVO.getInInformationItemList());
                    List<DataFillingInformationItemVO> fileInInformationItemList;
                    for (Map data : childDetailShowVO.getData()) {
                        // Display names and code paths are computed row by row, because each row
                        // holds its own selected codes.
                        hanldChildDataRange(platCode, tokenId, childMetadataEntityVO, allMetadataEntityInfoItemList, data);
                        if (childFileInfoTable != null) {
                            // The file field list comes from the child's directory, and it is set
                            // on the shared detail VO while each row is processed.
                            fileInInformationItemList = selectUploadFile(childMetadataDirectory.getDirectoryId(), tokenId, platCode, dataResourceCategory).getObj();
                            childDetailShowVO.setFileInInformationItemList(fileInInformationItemList);
                            DataStructProvider fileDataStructProvider = this.getDataStructProvider(tokenId, childFileInfoTable.getDataSourceId(), platCode);
                            Map<String, Object> tableData = new HashMap<>();
                            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE), DCConst.FALSE);
                            // A child row's file rows carry the child row's DBID in the file DBID
                            // column.
                            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID), data.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)));//子表id
                            List<Map<String, Object>> fileDataList = fileDataStructProvider.selectData(childFileInfoTable.getFileTableName(), getWhereSql(tableData, true, fileDataStructProvider.currentDataSource.getType()));
                            List<ResAndDataFileFieldDTO> allFileInfoFieldList = convertToFileInfoFieldList(fileInInformationItemList);
                            //子表附件表值域信息添加
                            addFileDataRange(fileDataList, childFileInfoTable.getFileTableName(), platCode, tokenId,allFileInfoFieldList);
                            // File rows are stored in each child row under the fileDataList key.
                            // Rows of a child without a file table get null there.
                            data.put("fileDataList", handleReturnData(fileDataList, fileFieldNameList));
                        } else {
                            data.put("fileDataList", null);
                        }
                    }
                }
                childMetadataEntityVO.setChildDetailShowVO(childDetailShowVO);
            }

        }
    }

    /**
     * 处理子表值域信息
     */
    private void hanldChildDataRange(String platCode, String tokenId, ChildMetadataEntityVO childMetadataEntityVO, List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList, Map data) {
        // Only fields with a code table and a non-null row value are processed. Each one gets two
        // entries: "<code>-dataRangName" holding the display text, and the field itself replaced
        // by code value paths.
        if (data != null && !data.isEmpty()) {
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : allMetadataEntityInfoItemList) {
                if (metadataEntityInfoItemPO.getDataRange() != null && data.get(metadataEntityInfoItemPO.getDataItemName()) != null) {
                    List<List<String>> codeValues = null;
                    String bindCodeItemNamestr = null;
                    // isFile false makes the lookup read the metadata item and never the file
                    // arguments, which are null here.
                    Map<Integer, List<MetadataCommonCodeItemVO>> metadataCommonCodeItemListMap = getCodeItemByDataRange(platCode, tokenId, data, childMetadataEntityVO.getTableName(), null, null, allMetadataEntityInfoItemList, metadataEntityInfoItemPO, false);

                    if (metadataCommonCodeItemListMap != null) {
                        //获取值域显示名称
                        List<List<String>> bindCodeItemNames = getCodeItemListList(metadataCommonCodeItemListMap, DCConst.TRUE);
                        if (!org.springframework.util.CollectionUtils.isEmpty(bindCodeItemNames)) {
                            List<String> sameLevelCodeVal = new ArrayList<>();
                            for (List<String> multipleLevelCodeVal : bindCodeItemNames) {
                                if (!org.springframework.util.CollectionUtils.isEmpty(multipleLevelCodeVal)) {
                                    // Levels within one path are joined with no separator, so the
                                    // path [Zhejiang, Hangzhou] becomes ZhejiangHangzhou.
                                    String multipleLevelStr = String.join("", multipleLevelCodeVal);
                                    sameLevelCodeVal.add(multipleLevelStr);
                                }
                            }
                            if (!org.springframework.util.CollectionUtils.isEmpty(sameLevelCodeVal)) {
                                MetadataCommonCodeVO codeTable = dataStandardClient.getMetadataCommonCodeById(metadataEntityInfoItemPO.getDataRange(), platCode, tokenId).getObj();
                                // Paths are joined with the code table's own split symbol. With a
                                // comma, two paths become ZhejiangHangzhou,JiangsuNanjing.
                                bindCodeItemNamestr = String.join(codeTable.getDataRangeSplitSymbol(), sameLevelCodeVal);
                            }
                        }
                        // The same map is read again for code values, which replace the raw value
                        // so the form can preselect them.
                        codeValues = getCodeItemListList(metadataCommonCodeItemListMap, DCConst.FALSE);
                    }

                    if (StringUtils.isNotEmpty(bindCodeItemNamestr)) {
                        data.put(metadataEntityInfoItemPO.getInfoItemCode() + "-dataRangName", bindCodeItemNamestr);//数据展示名
                    } else {
                        // Without a display name, the raw stored value is shown as the display
                        // text.
                        data.put(metadataEntityInfoItemPO.getInfoItemCode() + "-dataRangName", data.get(metadataEntityInfoItemPO.getDataItemName()));
                    }

                    data.put(metadataEntityInfoItemPO.getDataItemName(), codeValues);
                }
            }
        }
    }


    /**
     * 子表附件添加值域信息
     */
    private void addFileDataRange(List<Map<String, Object>> fileDataList, String fileTableName, String platCode, String tokenId, List<ResAndDataFileFieldDTO> allFileInfoFieldList) {
        // Replaces each file field that has a code table and a value with the code paths from the
        // range lookup. When the lookup returns an empty map, the field becomes null.
        if (!CollectionUtils.isEmpty(fileDataList)) {
            for (Map rowData : fileDataList) {
                if (rowData != null && !rowData.isEmpty()) {
                    for (FileInfoFieldPO fileInfoField : allFileInfoFieldList) {// 填充列表，获取值域
                        if (fileInfoField.getDataRange() != null && rowData.get(fileInfoField.getFieldName()) != null) {
                            Map result = getFileInfoFieldDataRangeValueShow(allFileInfoFieldList, fileInfoField, platCode, tokenId, rowData, fileTableName);
                            rowData.put(fileInfoField.getFieldName(), result.get("codeItemListList"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 返回的data数据处理
     */
    private List<Map<String, Object>> handleReturnData(List<Map<String, Object>> data, List<String> filedNameList) {
        // Changes the rows in place and returns the same list, so callers holding the list see the
        // changes.
        if (!CollectionUtils.isEmpty(data)) {
            for (Map<String, Object> map : data) {
                if (!CollectionUtils.isEmpty(filedNameList)) {
                    for (String filedName : filedNameList) {
                        // Copies the lower-case value to the requested spelling when only the
                        // lower-case key exists, so both keys are then present. For example,
                        // {code: 5} with names [CODE] ends as {code: "5", CODE: "5"} once the next
                        // loop has run.
                        if (!map.containsKey(filedName) && map.containsKey(filedName.toLowerCase())) {
                            map.put(filedName, map.get(filedName.toLowerCase()));
                        }
                    }
                }
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // Every Long, DBIDs included, is replaced with its decimal text. Other numeric
                    // types are left as they are.
                    if (entry.getValue() instanceof Long) {
                        Long value = (Long) entry.getValue();
                        String stringValue = String.valueOf(value);
                        entry.setValue(stringValue);
                    }
                }
            }
        }
        return data;
    }

    /**
     * 组装附件表字段
     */
    private void assembleFileTable(Long directoryId, String tokenId, String platCode, Long fileTableId, Map masterData, FillInTheDataVO fillInTheDataVO, Integer dataResourceCategory) {
        // File field definitions for the form come from the directory and are set even when no
        // file rows exist.
        List<DataFillingInformationItemVO> fileFieldList = selectUploadFile(directoryId, tokenId, platCode, dataResourceCategory).getObj();
        DataFillingFieldTableVO fileTable = new DataFillingFieldTableVO();
        fileTable.setFieldList(fileFieldList);

        FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(fileTableId, platCode, dataResourceCategory, tokenId);
        // Rows are read only when the file table has its own data source.
        if (fileInfoTable != null && fileInfoTable.getDataSourceId() != null) {
            List<ResAndDataFileFieldDTO> fileInfoFields = FileInfoManager.selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId(), platCode, dataResourceCategory, tokenId);
            List<String> fileFieldNameList = fileInfoFields.stream().map(FileInfoFieldPO::getFieldName).collect(Collectors.toList());

            DataStructProvider dataStructProvider = this.getDataStructProvider(tokenId, fileInfoTable.getDataSourceId(), platCode);
            StringBuilder whereSql = new StringBuilder();
            // A file table not yet created in the database gives no rows and no error.
            if (dataStructProvider.isExistsTable(fileInfoTable.getFileTableName())) {
                // File rows are matched on the master row's DBID and must not be flagged deleted.
                // masterData must therefore be the loaded master row.
                whereSql.append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=0").append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).append("=").append(handleData(masterData.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)), dataStructProvider.currentDataSource.getType()));
                List<Map<String, Object>> data = dataStructProvider.selectData(fileInfoTable.getFileTableName(), whereSql.toString());

                if (!CollectionUtils.isEmpty(data)) {
                    // handleReturnData returns the same list it changes, so the range values added
                    // next also appear in the data set on the file table.
                    fileTable.setData(this.handleReturnData(data, fileFieldNameList));
                    //附件表值域信息添加
                    addFileDataRange(data, fileInfoTable.getFileTableName(), platCode, tokenId,fileInfoFields);
                }
            }
        }

        // The file table VO is always set, even when it carries only the field list.
        fillInTheDataVO.setFileTable(fileTable);
    }

    // 根据字段类型处理对应单引号格式
    private Object handleData(Object obj, String dbType) {
        // Dates are written as quoted text in the pattern yyyy-MM-dd HH:mm:ss.SSS. A new formatter
        // is built per call, so nothing is shared between threads.
        if (obj instanceof Date) {
            Date date = (Date) obj;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String result = dateFormat.format(date);
            return "'" + result + "'";
        } else if (obj instanceof String) {
            // 转义单引号（MySQL 下同时转义反斜杠），防止拼接SQL时被截断
            String escaped = (String) obj;
            // The type is compared ignoring case here, unlike in handleField.
            if ("mysql".equalsIgnoreCase(dbType)) {
                escaped = escaped.replace("\\", "\\\\");
            }
            // For example, O'Brien becomes 'O''Brien', and on sqlserver N'O''Brien'.
            escaped = escaped.replace("'", "''");
            if ("sqlserver".equalsIgnoreCase(dbType)) {
                return "N'" + escaped + "'";
            }
            return "'" + escaped + "'";

        } else {
            // Numbers and null are returned unchanged. When appended to SQL text, a null becomes
            // the word null.
            return obj;
        }

    }

    @Override
    public ResultEntity<Map> deleteDataEditing(DeleteDataEditingDTO deleteDataEditingDTO) {
        // Soft-deletes the master rows chosen by the list-delete model after cascading through
        // every level of child rows. The result reports how many master rows matched.
        Map result = new HashMap();
        // Everything below uses this entity's table and data source, so the entity must exist.
        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(deleteDataEditingDTO.getEntityId(), deleteDataEditingDTO.getDataResourceCategory(), deleteDataEditingDTO.getPlatCode(), deleteDataEditingDTO.getTokenId());
        // 数据源提供程序
        DataStructProvider dataStructProvider = getDataStructProvider(deleteDataEditingDTO.getTokenId(),
                metadataEntity.getDataSourceId(), deleteDataEditingDTO.getPlatCode());

        // 删除条件sql
        // 组装条件sql
        ResultEntity<String> getListDeleteWhereResult = ListDeleteUtil.getListDeleteWhere(deleteDataEditingDTO.getListDeleteModelDTO(), dataStructProvider.currentDataSource.getType());
        // Follows the same success convention as template deletion: a code other than
        // DCConst.FALSE is returned unchanged.
        if (!getListDeleteWhereResult.getCode().equals(DCConst.FALSE)) {
            return ResultEntity.errorMessage(getListDeleteWhereResult.getCode(), getListDeleteWhereResult.getMsg());
        }
        String whereSql = (String) getListDeleteWhereResult.getObj();
        StringBuilder selectWhereSql = new StringBuilder();
        // An empty condition stays empty, so the select below then matches every non-deleted row
        // of the table.
        if (!("".equals(whereSql))) {
            whereSql = " and " + whereSql;
        }
        selectWhereSql.append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=0 ").append(whereSql);
        // Rows are read before anything changes. Their DBIDs drive the soft delete, and their
        // field values drive the child lookups.
        List<Map<String, Object>> masterDataList = dataStructProvider.selectData(metadataEntity.getEntityTableName(), selectWhereSql.toString());

        // 删除子级数据
        Map<Long, Map> childMetadataEntityMap = new HashMap<>();
        // The map above caches, per entity id, the child entities and relations found while
        // walking the tree, so rows sharing an entity do not repeat the metadata lookups.
        for (Map masterData : masterDataList) {
            recursionDeleteChildData(deleteDataEditingDTO.getPlatCode(), metadataEntity, deleteDataEditingDTO.getTokenId(), masterData, childMetadataEntityMap, deleteDataEditingDTO.getDataResourceCategory());
        }

        // 删除主表文件表数据
        AsyncExecuteUtil.submit(() -> deleteFileTableData(metadataEntity, deleteDataEditingDTO.getPlatCode(), masterDataList, deleteDataEditingDTO.getTokenId(), deleteDataEditingDTO.getDataResourceCategory()));

        // 删除主表数据
        execQueryDeleteSql(metadataEntity.getEntityTableName(), masterDataList, dataStructProvider, deleteDataEditingDTO.getEntityId(), deleteDataEditingDTO.getTokenId(), deleteDataEditingDTO.getPlatCode(), deleteDataEditingDTO.getDataResourceCategory());
        // Master file rows are cleaned up by the task submitted above on another thread, so that
        // work may still be running when this method returns. Master rows are flagged only after
        // all their children. The statistics message reports the number of master rows.
        deleteDataSendRecordMsg(masterDataList.size(), metadataEntity.getEntityId(), deleteDataEditingDTO.getPlatCode(), deleteDataEditingDTO.getDataResourceCategory());
        result.put("successList", masterDataList.size());
        return ResultEntity.successMessage(result);
    }

    /**
     * Walks one row's subtree depth first. For each child row it removes the child's file rows,
     * recurses into the child's own children, then flags the child row and reports one deletion.
     */
    private void recursionDeleteChildData(String platCode, MetadataEntityPO currentMetadataEntity, String tokenId, Map data, Map<Long, Map> childMetadataEntityMap, Integer dataResourceCategory) {
        // Relations come from the shared cache when this entity was seen before.
        Map result = getChildMetadataEntityVOListAndFieldRelationshipList(platCode, currentMetadataEntity, childMetadataEntityMap, dataResourceCategory, tokenId);
        List<ChildMetadataEntityVO> childMetadataEntityVOList = (List) result.get("childMetadataEntityVOList");
        List<FieldRelationshipVO> fieldRelationshipList = (List) result.get("fieldRelationshipList");
        // Nothing happens for a null row, a null entity, or an entity without child entities.
        if (!CollectionUtils.isEmpty(childMetadataEntityVOList) && (data != null && currentMetadataEntity != null)) {
            // 组装子表
            assembleChildTable(childMetadataEntityVOList, currentMetadataEntity.getEntityId(), platCode, data, tokenId, fieldRelationshipList, dataResourceCategory);
            for (ChildMetadataEntityVO childMetadataEntityVO : childMetadataEntityVOList) {
                // The child entity is loaded in full because its directory, data source and table
                // name are needed.
                MetadataEntityPO childMetadataEntity = MetadataManager.selectEntityByEntityId(childMetadataEntityVO.getEntityId(), dataResourceCategory, platCode, tokenId);
                // 子级数据源提供程序
                DataStructProvider childDataStructProvider = getDataStructProvider(tokenId, childMetadataEntity.getDataSourceId(), platCode);

                // Each child row is handled as a one-element list, so file cleanup, deletion and
                // the statistics message stay per row.
                for (Map childData : childMetadataEntityVO.getChildDetailShowVO().getData()) {
                    List<Map<String, Object>> childDataList = new ArrayList<>();
                    childDataList.add(childData);
                    // 删除子级文件表数据
                    deleteFileTableData(childMetadataEntity, platCode, childDataList, tokenId, dataResourceCategory);
                    // 继续递归子表
                    recursionDeleteChildData(platCode, childMetadataEntity, tokenId, childData, childMetadataEntityMap, dataResourceCategory);
                    // 删除子数据
                    execQueryDeleteSql(childMetadataEntity.getEntityTableName(), childDataList, childDataStructProvider, childMetadataEntity.getEntityId(), tokenId, platCode, dataResourceCategory);
                    deleteDataSendRecordMsg(childDataList.size(), childMetadataEntity.getEntityId(), platCode, dataResourceCategory);
                }
            }
        }
    }

    /**
     * Returns a map with childMetadataEntityVOList and fieldRelationshipList for an entity, taken
     * from the cache when present.
     */
    private Map getChildMetadataEntityVOListAndFieldRelationshipList(String platCode, MetadataEntityPO currentMetadataEntity, Map<Long, Map> childMetadataEntityMap, Integer dataResourceCategory, String tokenId) {
        Map result = new HashMap();
        List<ChildMetadataEntityVO> childMetadataEntityVOList = new ArrayList<>();
        List<FieldRelationshipVO> fieldRelationshipList = new ArrayList<>();
        // Only entities with at least one child relation are cached. An entity without children is
        // queried again each time.
        if (childMetadataEntityMap.containsKey(currentMetadataEntity.getEntityId())) {
            result = childMetadataEntityMap.get(currentMetadataEntity.getEntityId());
            return result;
        }
        // 查询子表关系
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(currentMetadataEntity.getEntityId(), dataResourceCategory, platCode);
        if (!CollectionUtils.isEmpty(metadataEntityRelationsList)) {
            for (MetaEntityRelationsVO metadataEntityRelations : metadataEntityRelationsList) {
                // 查询字段关系
                FieldRelationshipVO fieldRelationship = getFieldRelationshipList(metadataEntityRelations.getPkInfoItemId(), metadataEntityRelations.getFkInfoItemId(), platCode, tokenId, dataResourceCategory);
                if (fieldRelationship != null) {
                    fieldRelationshipList.add(fieldRelationship);
                }
            }
            List<FieldRelationshipVO> fieldRelationshipVOList = new ArrayList<>();
            if (metadataEntityRelationsList != null) {
                for (MetaEntityRelationsVO metadataEntityRelations : metadataEntityRelationsList) {
                    FieldRelationshipVO fieldRelationship = getFieldRelationshipList(metadataEntityRelations.getPkInfoItemId(), metadataEntityRelations.getFkInfoItemId(), platCode, tokenId, dataResourceCategory);
                    if (fieldRelationship != null) {
                        fieldRelationshipVOList.add(fieldRelationship);
                    }
                }
            }
            // 获取并给子表VO赋值
            childMetadataEntityVOList = getChildMetadataEntityVOList(platCode, currentMetadataEntity.getEntityId(), fieldRelationshipVOList, dataResourceCategory, tokenId);
            // The map is cached before its two entries are put. The cache holds the same instance,
            // so the entries set below are still seen on later hits.
            childMetadataEntityMap.put(currentMetadataEntity.getEntityId(), result);
        }
        result.put("childMetadataEntityVOList", childMetadataEntityVOList);
        result.put("fieldRelationshipList", fieldRelationshipList);
        return result;
    }

    /**
     * Checks that every parent row referenced by data exists. For each parent entity it requires
     * natural keys, requires the relations to cover all of them, pairs parent keys with child
     * values and selects the parent. The first failure is returned.
     */
    private ResultEntity checkRelateParentData(MetadataEntityPO currentMetadataEntity, String platCode, Map data, String tokenId, Long noChekEntityId, Integer dataResourceCategory) {
        // 查询父表关系
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getParentRelationsByEntityId(currentMetadataEntity.getEntityId(), dataResourceCategory, platCode);
        // Primary key items reached by any relation, gathered across all parents. Each parent's
        // own keys must all be in this list.
        List<Long> allInfoItemIdList = metadataEntityRelationsList.stream().map(MetaEntityRelationsVO::getPkInfoItemId).collect(Collectors.toList());
        Map<MetadataEntityPO, Map> relateMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(metadataEntityRelationsList)) {
            // 查询父实体id
            Set<Long> pkEntityIdSet = metadataEntityRelationsList.stream().map(MetaEntityRelationsVO::getPkEntityId).collect(Collectors.toSet());
            for (Long pkEntityId : pkEntityIdSet) {
                Map dataMap = new HashMap();
                MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(pkEntityId, dataResourceCategory, platCode, tokenId);
                List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(), dataResourceCategory, platCode, tokenId);
                // Natural keys are primary key items that are not system fields.
                metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s -> DCConst.TRUE.equals(s.getIsPrimaryKey()) && !SysFieldHelper.sysFieldContains(s.getDataItemName())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(metadataEntityInfoItemList)) {
                    return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_THE_PARENT_ENTITY_HAS_NO_NATURAL_KEY_SET.getCode()), String.format("父实体【%s】未设置业务主键", metadataEntity.getEntityTableName()));
                }
                List<Long> pkInfoItemIdList = metadataEntityInfoItemList.stream().map(MetadataEntityInfoItemPO::getInfoItemId).collect(Collectors.toList());
                if (!allInfoItemIdList.containsAll(pkInfoItemIdList)) {
                    return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_INCLUDE_NATURAL_KEY_FIELDS_OF_ALL_PARENT_ENTITIES.getCode()), String.format("与父实体【%s】的数据关系中未包含所有父实体的业务主键字段", metadataEntity.getEntityTableName()));
                }
                for (MetadataEntityInfoItemPO pkInfoItem : metadataEntityInfoItemList) {
                    // get() cannot fail here, because the containsAll check above ensured a
                    // relation exists for every key.
                    MetaEntityRelationsVO metadataEntityRelationsPO = metadataEntityRelationsList.stream().filter(s -> s.getPkInfoItemId().equals(pkInfoItem.getInfoItemId())).findFirst().get();
                    MetadataEntityInfoItemPO metadataEntityInfoItemPO = getItemInfoById(metadataEntityRelationsPO.getFkInfoItemId(), tokenId, dataResourceCategory, platCode);
                    // The parent key is paired with the child's value of the related foreign key
                    // item, read by its exact name. For example, parent key CODE related to child
                    // PARENT_CODE, with child value A1, yields {CODE: A1}.
                    dataMap.put(pkInfoItem.getDataItemName(), data.get(metadataEntityInfoItemPO.getDataItemName()));
                }
                relateMap.put(metadataEntity, dataMap);
            }
            // The entity given as noChekEntityId is not queried. Verification passes the master
            // entity there for child rows, and the master row is written later in the same save.
            for (MetadataEntityPO metadataEntityPO : relateMap.keySet()) {
                // 跳过无需检查的实体
                if (noChekEntityId != null && noChekEntityId.equals(metadataEntityPO.getEntityId())) {
                    continue;
                }
                DataStructProvider dataStructProvider = getDataStructProvider(tokenId, metadataEntityPO.getDataSourceId(), platCode);
                Map<String, Object> dataMap = relateMap.get(metadataEntityPO);
                // isSelect true excludes deleted parents, so a flagged parent row counts as
                // missing.
                List<Map<String, Object>> parentData = dataStructProvider.selectData(metadataEntityPO.getEntityTableName(), getWhereSql(dataMap, true, dataStructProvider.currentDataSource.getType()));
                if (CollectionUtils.isEmpty(parentData)) {
                    return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_ASSOCIATION_FOUND_IN_PARENT_ENTITY.getCode()), String.format("在父实体【%s】中未查询到关联数据", metadataEntityPO.getEntityTableName()));
                }
            }
        }


        return ResultEntity.successMessage(null);
    }

    /**
     * Fetches one metadata field by id from the data standard service and converts it, or returns
     * null when the service returns nothing. isRes carries the data resource category.
     */
    private MetadataEntityInfoItemPO getItemInfoById(Long infoItemId, String tokenId, Integer isRes, String platCode) {
        List<Long> ids = new ArrayList<>();
        ids.add(infoItemId);
        List<MetadataFieldWithElementVO> metadataFieldWithElementVOS = (List) dataStandardClient.getFieldWithElementByIds(ids, isRes, platCode, tokenId).getObj();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItems = metadataField.metadataFieldToInfoItem(metadataFieldWithElementVOS);
        MetadataEntityInfoItemPO metadataEntityInfoItem = metadataEntityInfoItems.isEmpty() ? null : metadataEntityInfoItems.get(0);
        return metadataEntityInfoItem;
    }

    /**
     * @description: 校验填报信息
     */
    private ResultEntity verification(SaveFillInTheDataDTO saveFillInTheDataDTO) throws Exception {
        // 定义统一返回结果
        ResultEntity verification = null;
        // 定义一个主表DTO对象
        InsertTableDataDTO masterTable = new InsertTableDataDTO();
        // 赋值
        masterTable = saveFillInTheDataDTO.getMasterTable();
        // 定义一个子表集合对象
        List<InsertChildTableDataDTO> childTable = new ArrayList<>();
        // 赋值
        childTable = saveFillInTheDataDTO.getChildTable();
        // 根据主表实体Id查询主表实体信息
        MetadataEntityPO currentMetadataEntity = MetadataManager.selectEntityByEntityId(masterTable.getEntityId(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId());
        // 保存和删除都使用实体的表名
        masterTable.setTableName(currentMetadataEntity.getEntityTableName());

        // 获取过滤后的实体信息项
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = getFilteredEntityInfoItems(saveFillInTheDataDTO.getDirPlatCode(), currentMetadataEntity, saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
        // 判断实体信息项是否存在主键
        boolean hasPkInfoItems = getFilteredEntityInfoItems(saveFillInTheDataDTO.getDirPlatCode(), currentMetadataEntity, saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId()).stream().anyMatch(s -> DCConst.TRUE.equals(s.getIsPrimaryKey()));
        // A master entity with no primary key item is rejected before any row is checked.
        if (!hasPkInfoItems) {
            return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_NO_SYNCHRONIZED_PRIMARY_KEYS.getCode()), StatusCodeEnum.DATA_RESOURCE_NO_SYNCHRONIZED_PRIMARY_KEYS.getMessage());
        }
        // 校验表数据规则
        verification = this.checkTableDataRule(metadataEntityInfoItemList, masterTable.getTableDataList(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), currentMetadataEntity.getEntityTableName());
        // Each check returns its first failure, so their order decides which error the user sees
        // when several apply.
        if (verification.getCode() != 0) {
            return verification;
        }
        // 批量校验元数据实体数据范围
        verification = CollectionToolHelper.batchCheckMetadataEntityDataRange(metadataEntityInfoItemList, masterTable.getTableDataList(), currentMetadataEntity.getEntityName(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), false);
        // Every master row's values are checked against the code tables of the entity's items.
        if (verification.getCode() != 0) {
            return verification;
        }
        // 校验父级表数据是否存在
        verification = checkRelateParentData(currentMetadataEntity, saveFillInTheDataDTO.getDirPlatCode(), masterTable.getTableDataList().get(0), saveFillInTheDataDTO.getTokenId(), null, saveFillInTheDataDTO.getDataResourceCategory());
        // Only the first master row is checked against its parents, and no parent entity is
        // skipped here.
        if (verification.getCode() != 0) {
            return verification;
        }

        // 校验表文件数据规则
        verification = checkFileTableDataRuleAndDataRange(saveFillInTheDataDTO.getFileTableDTOList(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), currentMetadataEntity, saveFillInTheDataDTO.getDataResourceCategory());
        // Master file rows are checked against the file table of the master entity's directory.
        if (verification.getCode() != 0) {
            return verification;
        }
        // 给子表字段赋值
        addValueChildTableField(masterTable, childTable, null, saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
        // 子表校验,遍历子表实体DTO
        for (InsertChildTableDataDTO insertChildTableDataDTO : childTable) {
            // 根据子表实体Id查询子表实体信息
            MetadataEntityPO childMetadataEntity = MetadataManager.selectEntityByEntityId(insertChildTableDataDTO.getEntityId(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId());
            // The child table name is taken from the entity, replacing whatever the request sent.
            // The later save reads this name.
            insertChildTableDataDTO.setTableName(childMetadataEntity.getEntityTableName());
            if (!CollectionUtils.isEmpty(insertChildTableDataDTO.getTableDataList())) {
                for (ChildDataDTO childData : insertChildTableDataDTO.getTableDataList()) {
                    // Child rows without data are left out of every check.
                    if (childData.getTableData() != null && !childData.getTableData().isEmpty()) {
                        // 获取子表实体信息项列表
                        List<MetadataEntityInfoItemPO> childMetadataEntityInfoItemList = getFilteredEntityInfoItems(saveFillInTheDataDTO.getDirPlatCode(), childMetadataEntity, saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
                        // 校验子表实体的表数据规则，该方法的主要目的是确保保存到子表实体表中的数据满足预定义的规则
                        verification = this.checkTableDataRule(childMetadataEntityInfoItemList, Collections.singletonList(childData.getTableData()), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), childMetadataEntity.getEntityTableName());
                        if (verification.getCode() != 0) {
                            return verification;
                        }
                        // 批量校验元数据实体数据范围
                        verification = CollectionToolHelper.batchCheckMetadataEntityDataRange(childMetadataEntityInfoItemList, Collections.singletonList(childData.getTableData()), childMetadataEntity.getEntityName(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), false);
                        if (verification.getCode() != 0) {
                            return verification;
                        }
                        // 校验表文件数据规则
                        verification = checkFileTableDataRuleAndDataRange(childData.getFileTableDTOList(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), childMetadataEntity, saveFillInTheDataDTO.getDataResourceCategory());
                        if (verification.getCode() != 0) {
                            return verification;
                        }
                        // 校验父级表数据是否存在
                        verification = checkRelateParentData(childMetadataEntity, saveFillInTheDataDTO.getDirPlatCode(), childData.getTableData(), saveFillInTheDataDTO.getTokenId(), masterTable.getEntityId(), saveFillInTheDataDTO.getDataResourceCategory());
                        if (verification.getCode() != 0) {
                            return verification;
                        }
                    }
                }
            }
        }
        // 填报数据校验是否重复
        verification = checkDataIsExist(masterTable, childTable, saveFillInTheDataDTO.getIsAdd(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getId(), saveFillInTheDataDTO.getDataResourceCategory());
        // Duplicate checks run last, after the child reference values were filled in above.
        if (verification.getCode() != 0) {
            return verification;
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * 检查数据是否存在
     *
     * @param masterTable   主表数据
     * @param childTable    子表数据
     * @param isAdd         是否新增
     * @param platCode      平台编码
     * @param tokenId       请求头token
     * @param id            数据id，为空时校验子表数据是否存在
     * @return ResultEntity
     */
    private ResultEntity checkDataIsExist(InsertTableDataDTO masterTable, List<InsertChildTableDataDTO> childTable, Boolean isAdd, String platCode, String tokenId, Long id, Integer dataResourceCategory) {
        // isAdd must be TRUE for the master check, and null counts as not adding.
        if (isAdd != null && isAdd) {
            //获取主表主键字段
            Map<String, Object> masterTablePKData = addFiledPrimaryKey(masterTable, platCode, tokenId, dataResourceCategory);
            DataStructProvider dataStructProvider = getDataStructProvider(tokenId, masterTable.getDataSourceId(), platCode);
            // The master's primary key values come from its first row. A key missing from the row
            // is matched with is null, and flagged rows do not count as existing.
            List<Map<String, Object>> dataList = dataStructProvider.selectData(masterTable.getTableName(), getWhereSql(masterTablePKData, true, dataStructProvider.currentDataSource.getType()));
            if (!CollectionUtils.isEmpty(dataList)) {
                // The message shows the key values as JSON, for example {"CODE":"A1"}.
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_FILLING_ALREADY_EXISTS.getCode(), String.format("数据表【%s】中，已经存在【%s】的数据", masterTable.getTableName(), JSON.toJSONString(masterTablePKData)));
            }
            if (!CollectionUtils.isEmpty(childTable)) {
                for (int i = 0; i < childTable.size(); i++) {
                    ResultEntity checkDataIsExist = checkPkDataExist(platCode, childTable.get(i), tokenId, dataResourceCategory);
                    if (checkDataIsExist.getCode() != 0) {
                        return checkDataIsExist;
                    }
                }
            }
        } else if (id == null) {
            // When not adding, only child rows are checked, and only if the request has no id. The
            // id here is the request's getId(), the same value saveFillInTheData treats as the
            // form template id.
            if (!CollectionUtils.isEmpty(childTable)) {
                for (int i = 0; i < childTable.size(); i++) {
                    ResultEntity checkDataIsExist = checkPkDataExist(platCode, childTable.get(i), tokenId, dataResourceCategory);
                    if (checkDataIsExist.getCode() != 0) {
                        return checkDataIsExist;
                    }
                }
            }
        }
        ResultEntity checkDataIsExist = ResultEntity.successMessage(null);
        return checkDataIsExist;
    }

    /**
     * 将MetadataEntityInfoItemPO转换为DataRuleValidateField
     *
     * @param metadataEntityInfoItemPO 数据元信息项
     * @param data                     数据
     * @param platCode                 平台编码
     * @param tokenId                  请求头token
     * @return DataRuleValidateField
     */
    private DataRuleValidateField convertToDataRuleValidateField(MetadataEntityInfoItemPO metadataEntityInfoItemPO,
                                                                 Map<String, Object> data, String platCode, String tokenId) {
        // Builds the input for one rule check from an item and its row value. The value is read by
        // the exact item name and turned into text, so it must be present under that spelling.
        DataRuleValidateField dataRuleValidateField = new DataRuleValidateField();
        dataRuleValidateField.setFieldId(metadataEntityInfoItemPO.getInfoItemId());
        dataRuleValidateField.setFieldName(metadataEntityInfoItemPO.getDataItemName());
        dataRuleValidateField.setDataRule(metadataEntityInfoItemPO.getDataRule());
        dataRuleValidateField.setValue(data.get(metadataEntityInfoItemPO.getDataItemName()).toString());

        // Type, length and scale come from the data item and are fetched remotely only when the
        // item has one.
        if (metadataEntityInfoItemPO.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient
                    .getMetadataEntityDataItemById(metadataEntityInfoItemPO.getDataItemId(), platCode, tokenId).getObj();
            dataRuleValidateField.setDataType(metadataEntityDataItemVO.getDataType());
            dataRuleValidateField.setDataLength(metadataEntityDataItemVO.getDataLength());
            dataRuleValidateField.setDataScale(metadataEntityDataItemVO.getDataScale());
        }

        //属性赋值
        BeanUtils.copyProperties(metadataEntityInfoItemPO, dataRuleValidateField);
        return dataRuleValidateField;
    }

    /**
     * 将FileInfoField转换为DataRuleValidateField
     *
     * @param fileInfoField 文件字段
     * @param data         数据
     * @param platCode     平台编码
     * @param tokenId      请求头token
     * @return DataRuleValidateField
     */
    private DataRuleValidateField convertToDataRuleValidateField(FileInfoFieldPO fileInfoField,
                                                                 Map<String, Object> data, String platCode, String tokenId) {
        // Same as the item version but for a file field, and without the final property copy.
        DataRuleValidateField dataRuleValidateField = new DataRuleValidateField();
        dataRuleValidateField.setFieldId(fileInfoField.getFieldId());
        dataRuleValidateField.setFieldName(fileInfoField.getFieldName());
        dataRuleValidateField.setDataRule(fileInfoField.getDataRule());
        dataRuleValidateField.setValue(data.get(fileInfoField.getFieldName()).toString());

        if (fileInfoField.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient
                    .getMetadataEntityDataItemById(fileInfoField.getDataItemId(), platCode, tokenId).getObj();
            dataRuleValidateField.setDataType(metadataEntityDataItemVO.getDataType());
            dataRuleValidateField.setDataLength(metadataEntityDataItemVO.getDataLength());
            dataRuleValidateField.setDataScale(metadataEntityDataItemVO.getDataScale());
        }
        return dataRuleValidateField;
    }

    /**
     * 获取并过滤实体信息项列表
     *
     * @param platCode             平台编码
     * @param metadataEntity       元数据实体
     * @param dataResourceCategory 数据资源类别
     * @param tokenId              请求头token
     * @return 过滤后的实体信息项列表
     */
    private List<MetadataEntityInfoItemPO> getFilteredEntityInfoItems(String platCode, MetadataEntityPO metadataEntity,
                                                                      Integer dataResourceCategory, String tokenId) {
        // Loads the entity's items and keeps only active items that are not system fields.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList =
                MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(), dataResourceCategory, platCode, tokenId);
        return filterInfoItemList(metadataEntityInfoItemList);
    }

    /**
     * 主/子表数据规则校验
     *
     * @param metadataEntityInfoItemList 主/子表的数据元对象列表
     * @param dataList                   主/子表的数据列表
     * @param platCode                   平台编码
     * @param tokenId                    请求头token
     * @return 主/子表的数据规则检查结果
     */
    private ResultEntity checkTableDataRule(List<MetadataEntityInfoItemPO> metadataEntityInfoItemList,
                                            List<Map<String, Object>> dataList, String platCode, String tokenId, String entityTableName) {
        // Each item is matched to row keys ignoring case, and only non-null values are checked.
        // The first failing rule ends the whole check, and the work grows with items times rows
        // times keys.
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemList) {
            for (Map<String, Object> data : dataList) {
                for (String key : data.keySet()) {
                    if (key.equalsIgnoreCase(metadataEntityInfoItemPO.getDataItemName()) && (data.get(key) != null)) {
                        DataRuleValidateField dataRuleValidateField = convertToDataRuleValidateField(metadataEntityInfoItemPO, data, platCode, tokenId);
                        ResultEntity checkFileTableDataRule = checkFieldTableDataRule(dataRuleValidateField, platCode, tokenId, false, entityTableName, metadataEntityInfoItemPO.getInfoItemName());
                        if (checkFileTableDataRule.getCode() != 0) {
                            return checkFileTableDataRule;
                        }
                    }
                }
            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * 校验文件表数据规则和数据范围
     *
     * @param fileTableDTOList     附件表数据列表
     * @param platCode             平台编码
     * @param tokenId              请求头token
     * @param metadataEntity       元数据实体
     * @param dataResourceCategory 数据资源类别
     * @return 文件表数据规则和数据范围检查结果
     */
    private ResultEntity checkFileTableDataRuleAndDataRange(List<InsertFileTableDTO> fileTableDTOList, String platCode, String tokenId,
                                                            MetadataEntityPO metadataEntity, Integer dataResourceCategory) throws Exception {
        // The entity's own directory decides the file table. File rows are checked only when rows
        // are present and the directory has a file table id.
        MetadataDirectoryPO metadataDirectory = MetadataManager.selectDirectoryByDirectoryId(metadataEntity.getDirectoryId(), platCode, dataResourceCategory, tokenId);
        if (!CollectionUtils.isEmpty(fileTableDTOList) && metadataDirectory.getFileTableId() != null) {
            FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(metadataDirectory.getFileTableId(), platCode, dataResourceCategory, tokenId);
            if (fileInfoTable != null && fileInfoTable.getDataSourceId() != null) {
                List<ResAndDataFileFieldDTO> fileInfoFields = FileInfoManager.selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId(), platCode, dataResourceCategory, tokenId);
                // Rule checks run for all fields and rows first, and data ranges are then checked
                // row by row.
                for (FileInfoFieldPO fileInfoField : fileInfoFields) {
                    for (InsertFileTableDTO insertFileTableDTO : fileTableDTOList) {
                        for (Object key : insertFileTableDTO.getInsertFileTableData().keySet()) {
                            if (key.toString().equalsIgnoreCase(fileInfoField.getFieldName()) && (insertFileTableDTO.getInsertFileTableData().get(key) != null)) {
                                DataRuleValidateField dataRuleValidateField = convertToDataRuleValidateField(fileInfoField, insertFileTableDTO.getInsertFileTableData(), platCode, tokenId);
                                ResultEntity checkFileTableDataRule = checkFieldTableDataRule(dataRuleValidateField, platCode, tokenId, true, fileInfoTable.getFileTableName(), fileInfoField.getFieldCnName());
                                if (checkFileTableDataRule.getCode() != 0) {
                                    return checkFileTableDataRule;
                                }
                            }
                        }
                    }
                }

                for (InsertFileTableDTO insertFileTableDTO : fileTableDTOList) {
                    ResultEntity checkFileFieldTableDataRange = CollectionToolHelper.batchCheckFileFieldTableDataRange(fileInfoFields, Collections.singletonList(insertFileTableDTO.getInsertFileTableData()), fileInfoTable.getFileTableName(), platCode, tokenId);
                    if (checkFileFieldTableDataRange.getCode() != 0) {
                        return checkFileFieldTableDataRange;
                    }
                }

            }
        }
        return ResultEntity.successMessage(null);
    }

    /**
     * 系统日志更新对比记录
     *
     * @param oldData 原始数据
     * @param newData 修改数据
     * @param tableName 表名
     * @param pkData   主键字段数据
     * @param tokenId  请求头token
     * @param platCode 平台编码
     * @return 日志内容
     */
    private String sysUpdateBaseLog(Map<String, Object> oldData, Map<String, Object> newData, String tableName, Map pkData, String tokenId, String platCode) {
        // Only keys present in newData are compared, using Objects.equals, so a value that changes
        // type counts as changed. An old Long 5 and a new text "5" are logged. The table header is
        // added once, before the first difference.
        StringBuilder logMsg = new StringBuilder();
        String tableMsg = String.format("数据编辑/数据填报---表名【%s】", tableName);
        Boolean isJoinTableMsg = false;
        for (String key : newData.keySet()) {
            if (!Objects.equals(oldData.get(key), newData.get(key))) {
                if (!isJoinTableMsg) {
                    logMsg.append(tableMsg);
                    isJoinTableMsg = true;
                }
                logMsg.append(String.format("主键字段值为【%s】的数据，字段【%s】的值，从【%s】,改为【%s】", JSON.toJSONString(pkData), key, oldData.get(key), newData.get(key)));
            }
        }
        // Nothing is published when no field changed, and an empty string is returned.
        if (logMsg.length() > 0) {
            //写入系统日志
            writeSysLog(tokenId, logMsg.toString(), platCode);
        }
        return logMsg.toString();
    }

    /**
     * 系统日志新增记录
     *
     * @param newData 新增数据
     * @param tableName 表名
     * @param tokenId  请求头token
     * @param platCode 平台编码
     * @return 日志内容
     */
    private String sysAddBaseLog(Map<String, Object> newData, String tableName,  String tokenId, String platCode) {
        // The header is always present, so every call publishes an add log holding the full row as
        // JSON.
        StringBuilder logMsg = new StringBuilder();
        String tableMsg = String.format("数据编辑/数据填报---表名【%s】", tableName);
        logMsg.append(tableMsg);
        logMsg.append(String.format("新增数据：【%s】", JSON.toJSONString(newData)));
        if (logMsg.length() > 0) {
            //写入系统日志
            writeSysLog(tokenId, logMsg.toString(), platCode);
        }
        return logMsg.toString();
    }

    /**
     * 记录系统删除日志
     *
     * @param deleteData 删除数据
     * @param tableName 表名
     * @param pkData 主键数据
     * @param tokenId  请求头token
     * @param isFileTable  是否为附件表
     * @param platCode 平台编码
     * @return 日志内容
     */
    private String sysDeleteBaseLog(List<Map<String, Object>> deleteData, String tableName, Map pkData, String tokenId, Boolean isFileTable, String platCode) {
        // isFileTable is unboxed, so callers must pass a non-null value. File deletions log only
        // the rows, while data deletions also log the key values.
        StringBuilder logMsg = new StringBuilder();
        String tableMsg = String.format("数据编辑/数据填报---表名【%s】", tableName);
        logMsg.append(tableMsg);
        if (isFileTable) {
            logMsg.append(String.format("删除文件表数据：【%s】", JSON.toJSONString(deleteData)));
        } else {
            logMsg.append(String.format("删除主键字段值为【%s】数据：【%s】", JSON.toJSONString(pkData), JSON.toJSONString(deleteData)));
        }

        if (logMsg.length() > 0) {
            //写入系统日志
            writeSysLog(tokenId, logMsg.toString(), platCode);
        }
        return logMsg.toString();
    }

    /**
     * 逻辑删除数据（置删除标记），并且记录系统删除日志
     *
     * @param tableName    表名
     * @param data         待删除的数据列表
     * @param dSProvider   数据结构提供者
     * @param entityId     实体ID
     * @param tokenId      请求头token
     * @param platCode     平台编码
     * @param dataResourceCategory 数据资源类别
     */
    private void execQueryDeleteSql(String tableName, List<Map<String, Object>> data, DataStructProvider dSProvider, Long entityId, String tokenId, String platCode, Integer dataResourceCategory) {
        if (!CollectionUtils.isEmpty(data)) {
            // Produces one statement for all rows, for example UPDATE `t` set <delete flag>=1
            // where <dbid> in ('11', '12'). Every DBID is quoted as text with single quotes
            // doubled, and each row must carry a DBID.
            StringBuilder updateChildSql = new StringBuilder();
            // 使用StringBuilder构建更新子表的SQL语句
            updateChildSql.append("UPDATE ").append(handleField(dSProvider.getDbType(), tableName)).append(" set ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=1 where ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).append(" in (");
            List<String> dbidDataList = data.stream()
                    .map(s -> s.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).toString())
                    .collect(Collectors.toList());
            dbidDataList = dbidDataList.stream()
                    .map(value -> "'" + String.valueOf(value).replace("'", "''") + "'")
                    .collect(Collectors.toList());
            // 使用逗号分隔的字符串连接DBID数据列表
            updateChildSql.append(String.join(", ", dbidDataList)).append(")");
            if (!CollectionUtils.isEmpty(dbidDataList)) {
                dSProvider.execQuery(updateChildSql.toString());
            }

            // Logging, marking the copies deleted and history cleanup happen only when an entity
            // id is given and the entity has primary keys.
            if (entityId != null) {
                List<String> primaryKeyList = getPkFieldListByEntityId(entityId, dataResourceCategory, tokenId, platCode);
                // 如果主键列表不为空
                if (!CollectionUtils.isEmpty(primaryKeyList)) {
                    // 系统基础日志记录
                    sysDeleteBaseLog(data, tableName, getPkData(data.get(0), primaryKeyList), tokenId, false, platCode);

                    //待删除文件表数据处理
                    handleFileData(data);

                    // 使用异步方式批量删除历史数据
                    CompletableFuture.runAsync(
                            () -> historyTableManager.batchDeleteData(dSProvider, tableName, data, platCode, tokenId, DCConst.TableType.DATATABLE, primaryKeyList));
                }
            }
        }
    }

    /**
     * 根据文件ID逻辑删除文件表数据
     *
     * @param fileTableName 文件表名
     * @param delFileIds 待删除的文件ID列表
     * @param dSProvider 数据结构提供者
     * @param fileEntityId 实体ID
     * @param tokenId 请求头token
     * @param platCode 平台编码
     * @param dataResourceCategory 数据资源类别
     */
    private void deleteFileByFileIds(String fileTableName, List<String> delFileIds, DataStructProvider dSProvider, Long fileEntityId, String tokenId, String platCode, Integer dataResourceCategory) {
        // Flags file rows by file id. The file id column is written in lower case and unquoted,
        // while the table name is quoted for the provider's type.
        if (!CollectionUtils.isEmpty(delFileIds)) {
            StringBuilder updateChildSql = new StringBuilder();
            updateChildSql.append("UPDATE ").append(handleField(dSProvider.getDbType(), fileTableName)).append(" set ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=1 where ").append("LZDC_SYS_FILE_ID".toLowerCase()).append(" in (");
            // 单引号转义，避免SQL注入
            delFileIds = delFileIds.stream()
                    .map(value -> "'" + String.valueOf(value).replace("'", "''") + "'")
                    .collect(Collectors.toList());
            updateChildSql.append(String.join(", ", delFileIds)).append(")");
            // 文件ID列表不为空时，执行更新SQL语句
            if (!CollectionUtils.isEmpty(delFileIds)) {
                dSProvider.execQuery(updateChildSql.toString());
            }
        }
    }

    /**
     * 根据文件ID获取文件列表
     *
     * @param fileTableName 文件表名
     * @param dSProvider 数据结构提供者
     * @param fileIds 文件ID列表
     * @return 文件列表
     */
    private List<Map<String, Object>> getFileListByFileIds(String fileTableName, DataStructProvider dSProvider, List<String> fileIds) {
        // Reads file rows by file id with no delete-flag condition, so rows already flagged are
        // returned too. The column name is written in upper case here.
        StringBuilder selectsql = new StringBuilder();
        selectsql.append("select * from ").append(handleField(dSProvider.getDbType(), fileTableName)).append(" where ").append("LZDC_SYS_FILE_ID").append(" in (");
        // 单引号转义，避免SQL注入
        fileIds = fileIds.stream()
                .map(value -> "'" + String.valueOf(value).replace("'", "''") + "'")
                .collect(Collectors.toList());
        selectsql.append(String.join(", ", fileIds)).append(")");
        return dSProvider.execQuery(selectsql.toString());
    }


    /**
     * 获取子元数据实体VO列表
     *
     * @param platCode                主表平台编码
     * @param entityId                主表实体id
     * @param fieldRelationshipVOList 主子表关联关系列表
     * @param dataResourceCategory    数据资源类别
     * @return 子元数据实体VO列表
     */
    private List<ChildMetadataEntityVO> getChildMetadataEntityVOList(String platCode, Long entityId, List<FieldRelationshipVO> fieldRelationshipVOList, Integer dataResourceCategory, String tokenId) {
        // Builds the child VO list for an entity: children reached through its relations,
        // deduplicated by entity id, with columns from evaluationChildMetadataEntityVO. Column
        // visibility uses the caller's relation list.
        List<ChildMetadataEntityVO> childMetadataEntityVOList = new ArrayList<ChildMetadataEntityVO>();
        //获取该实体的子表关联关系
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(entityId, dataResourceCategory, platCode);
        if (!CollectionUtils.isEmpty(metadataEntityRelationsList)) {
            List<FieldRelationshipVO> fieldRelationshipList = new ArrayList<FieldRelationshipVO>();
            for (MetaEntityRelationsVO metadataEntityRelations: metadataEntityRelationsList) {
                FieldRelationshipVO fieldRelationship = getFieldRelationshipList(metadataEntityRelations.getPkInfoItemId(), metadataEntityRelations.getFkInfoItemId(),
                        platCode, tokenId, dataResourceCategory);
                if (fieldRelationship != null) {
                    fieldRelationshipList.add(fieldRelationship);
                }
            }
            // Two relations to the same child, for example on two key fields, add that child
            // twice. The TreeSet below keeps one, ordered by entity id.
            List<MetadataEntityPO> childMetadataEntityList = new ArrayList<MetadataEntityPO>();
            if (metadataEntityRelationsList != null) {
                for (MetaEntityRelationsVO metadataEntityRelations: metadataEntityRelationsList) {
                    //获取子主体
                    MetadataEntityPO metadataEntityPO = MetadataManager.selectEntityByEntityId(metadataEntityRelations.getFkEntityId(), dataResourceCategory, platCode, tokenId);
                    childMetadataEntityList.add(metadataEntityPO);
                }
            }
            //去重
            childMetadataEntityList = childMetadataEntityList.stream().collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(MetadataEntityPO::getEntityId))), ArrayList::new
            ));
            childMetadataEntityVOList = evaluationChildMetadataEntityVO(childMetadataEntityList, fieldRelationshipVOList, platCode, dataResourceCategory, tokenId);
            return childMetadataEntityVOList;
        }

        return childMetadataEntityVOList;
    }

    /**
     * 删除文件表数据
     *
     * @param metadataEntityPO    元数据实体
     * @param platCode            平台编码
     * @param dataList            数据
     * @param tokenId             tokenId
     * @param dataResourceCategory 数据资源目录或资源目录
     * @return 文件表名与被删除文件ID的对应关系
     */
    private Map<String, List<String>> deleteFileTableData(MetadataEntityPO metadataEntityPO, String platCode, List<Map<String, Object>> dataList, String tokenId, Integer dataResourceCategory) {
        // Maps the file table name to the file ids removed. Each data row with files puts a new
        // list under the same name, so the map ends with the ids of the last such row.
        Map<String, List<String>> tableNameAndFileIdData = new HashMap<>();
        MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(metadataEntityPO.getDirectoryId(), platCode, dataResourceCategory, tokenId);
        //查询出文件表信息
        if (metadataDirectoryPO.getFileTableId() != null) {
            // Entities whose directory has no file table skip everything and return an empty map.
            FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(metadataDirectoryPO.getFileTableId(), platCode, dataResourceCategory, tokenId);
            DataStructProvider dataStructProvider = getDataStructProvider(tokenId, fileInfoTable.getDataSourceId(), platCode);
            // One client serves every row and is closed when the block ends. Any exception, a
            // failed file delete included, is logged and ends the loop for the remaining rows.
            try (FileOperationClient client = chunkUploadService.getDCFileOperationClient()) {
                for (Map<String, Object> data : dataList) {
                    StringBuilder updateSql = new StringBuilder();
                    updateSql.append("UPDATE ").append(handleField(dataStructProvider.getDbType(), fileInfoTable.getFileTableName())).append(" set ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=1 where 1=1");
                    // The update and the select both match file rows on the file DBID value read
                    // from the data row.
                    updateSql.append(" and ").append(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID)).append("=").append(handleData(data.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID)), dataStructProvider.getDbType()));
                    StringBuilder whereSql = new StringBuilder();
                    whereSql.append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE))
                            .append("=0 ")
                            .append(" and ")
                            .append(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID)).append("=")
                            .append(handleData(data.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID)),dataStructProvider.getDbType()));
                    //获取到需要删除的数据
                    List<Map<String, Object>> fileTableDataList = dataStructProvider.selectData(fileInfoTable.getFileTableName(), whereSql.toString());
                    // The update runs only when non-deleted file rows exist, and the rows read
                    // first are the ones cleaned up.
                    if (!CollectionUtils.isEmpty(fileTableDataList)) {
                        List<String> fileTableIdList = new ArrayList<>();
                        tableNameAndFileIdData.put(fileInfoTable.getFileTableName(), fileTableIdList);
                        dataStructProvider.execQuery(updateSql.toString());
                        handleFileData(fileTableDataList);
                        for (Map<String, Object> fileTableData : fileTableDataList) {
                            fileTableIdList.add(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)).toString());
                            // The stored file's location is read from the lower-case path and
                            // full-name keys.
                            client.deleteFile(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH).toLowerCase()).toString(),
                                    fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME).toLowerCase()).toString());
                            // Structured data derived from the file is removed through the same
                            // client.
                            resStructuredService.delFileResStructuredData(client, Long.valueOf(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)).toString()), metadataDirectoryPO.getFileTableId(), platCode, tokenId);
                            //添加历史
                            CompletableFuture.runAsync(() -> {
                                historyTableManager.batchDeleteData(dataStructProvider, fileInfoTable.getFileTableName(), Collections.singletonList(fileTableData), platCode, tokenId, DCConst.TableType.FILETABLE,
                                        getFileTablePKFieldList(fileInfoTable, platCode));
                            });
                        }
                        // Browse data exists only for the RES category.
                        if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                            //删除数据浏览中的文件数据
                            ((IDataBrowse) ServiceUtil.getDataBrowseManager(platCode, IDataBrowse.class))
                                    .deleteBySysFileId(fileTableIdList, metadataDirectoryPO.getSpecialDatabaseId(), platCode, tokenId);
                        }
                        sysDeleteBaseLog(fileTableDataList, fileInfoTable.getFileTableName(), null, tokenId, true, platCode);
                    }
                    //标签删除中间表数据
                    String dataId = String.valueOf(metadataDirectoryPO.getFileTableId());
                    // Tag relations are removed by file table id once per data row, whether or not
                    // that row had files.
                    dataStandardClient.deleteTagDataRelationByDataId(dataId, platCode, tokenId);
                }
            } catch (Exception e) {
                LogHelper.error("\u6587\u4ef6\u5220\u9664\u53d1\u751f\u5f02\u5e38",ExceptionUtil.getStackTraceMsg(e));
            }
        }
        return tableNameAndFileIdData;
    }

    /**
     * Keeps the public signature, and the call below also loads child entities.
     */
    @Override
    public ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryId(Long directoryId,String tokenId,Boolean isCheckIsMaster,String platCode, Integer dataResourceCategory,String dirPlatCode) {
        return selectFillInTheDataByDirectoryId(directoryId, tokenId, isCheckIsMaster, platCode, dataResourceCategory, false, dirPlatCode);
    }


    public ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryId(Long directoryId,String tokenId,Boolean isCheckIsMaster,String platCode, Integer dataResourceCategory, Boolean isOnlyCurEntity, String dirPlatCode){
        // Builds the form structure for a directory: the master entity's visible items, the file
        // table flags and, unless isOnlyCurEntity, the child entity VOs. No record data is read.
        FillInTheDataVO fillInTheDataVO = new FillInTheDataVO();
        // The directory's master entity and every lookup below use dirPlatCode.
        MetadataEntityPO metadataEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataResourceCategory, dirPlatCode, tokenId);
        if (metadataEntity == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_NO_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_DATA_RESOURCE_NO_EXIST.getMessage());
        }
        // Forms opened from a template must not be bound to a child entity. Editing passes false
        // and skips this check.
        if (isCheckIsMaster){
            ResultEntity checkIsMaster = checkIsMaster(metadataEntity, dataResourceCategory, dirPlatCode);
            if (checkIsMaster.getCode() != 0){
                return checkIsMaster;
            }
        }
        fillInTheDataVO.setMasterDatasourceId(metadataEntity.getDataSourceId());
        fillInTheDataVO.setEntityTableName(metadataEntity.getEntityTableName());
        fillInTheDataVO.setEntityId(metadataEntity.getEntityId());
        fillInTheDataVO.setShowTableName(metadataEntity.getEntityName());
        List<DataFillingInformationItemVO> dataFillingInformationItemVOList = new ArrayList<>();
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(),dataResourceCategory,dirPlatCode,tokenId);
        // Inactive items and system fields are dropped, and an entity left with none cannot be
        // filled in.
        metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);
        if (metadataEntityInfoItemList.isEmpty()){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_SYNCHRONIZED_FIELDS.getCode(), StatusCodeEnum.DATA_RESOURCE_NO_SYNCHRONIZED_FIELDS.getMessage());
        }
        convertInfoItemToDataFillingInformationItemList(dirPlatCode,tokenId,metadataEntityInfoItemList,dataFillingInformationItemVOList);
        fillInTheDataVO.setDataFillingInformationItemVOList(dataFillingInformationItemVOList);
        // The file table flags, its id and the natural keys missing from the file table come from
        // haveFileTable.
        HaveFileTableDTO haveFileTableDTO = haveFileTable(directoryId,dirPlatCode,dataResourceCategory,tokenId);
        fillInTheDataVO.setIsHaveFileInfoTable(haveFileTableDTO.getIsHaveFileInfoTable());
        fillInTheDataVO.setIsHaveExtendedField(haveFileTableDTO.getIsHaveExtendedField());
        fillInTheDataVO.setNaturalKeyList(haveFileTableDTO.getNaturalKeyList());
        fillInTheDataVO.setFileTableId(haveFileTableDTO.getFileTableId());
        if (!isOnlyCurEntity){
            List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(metadataEntity.getEntityId(),dataResourceCategory,dirPlatCode);
            List<MetadataEntityPO> childMetadataEntityList = new ArrayList<>();
            List<FieldRelationshipVO> fieldRelationshipVOList = new ArrayList<>();
            // Each relation adds its child, even when repeated. The dedupe below keeps one per
            // entity id.
            if (metadataEntityRelationsList!=null){
                for (MetaEntityRelationsVO metadataEntityRelations : metadataEntityRelationsList) {
                    MetadataEntityPO metadataEntityPO =  MetadataManager.selectEntityByEntityId(metadataEntityRelations.getFkEntityId(),dataResourceCategory,dirPlatCode,tokenId);
                    // A relation that cannot be resolved adds no field relation but still adds its
                    // child entity.
                    FieldRelationshipVO fieldRelationship =  getFieldRelationshipList(metadataEntityRelations.getPkInfoItemId(),metadataEntityRelations.getFkInfoItemId(),dirPlatCode,tokenId,dataResourceCategory);
                    if (fieldRelationship!=null){
                        fieldRelationshipVOList.add(fieldRelationship);
                    }
                    childMetadataEntityList.add(metadataEntityPO);
                }
            }
            childMetadataEntityList = childMetadataEntityList.stream().collect(
                Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(MetadataEntityPO::getEntityId))), ArrayList::new
                )
            );
            fillInTheDataVO.setChildMetadataEntityList(evaluationChildMetadataEntityVO(childMetadataEntityList,fieldRelationshipVOList,dirPlatCode,dataResourceCategory,tokenId));
        }
        return ResultEntity.successMessage(fillInTheDataVO);
    }

    @Override
    public ResultEntity<FillInTheDataVO> selectFillInTheDataByDirectoryIdOnlyCurEntity(Long directoryId, String tokenId, String platCode, Integer dataResourceCategory, String dirPlatCode){
        // Loads only the master structure, without child entities and without the child-table
        // check.
        return selectFillInTheDataByDirectoryId(directoryId, tokenId, false, platCode, dataResourceCategory, true, dirPlatCode);
    }

    /**
     * 转化信息项为填写数据
     *
     * @param metadataEntityInfoItemList            元数据实体信息项
     * @param dataFillingInformationItemVOList      数据填充信息项
     */
    private void convertInfoItemToDataFillingInformationItemList(String platCode,String tokenId,List<MetadataEntityInfoItemPO> metadataEntityInfoItemList, List<DataFillingInformationItemVO> dataFillingInformationItemVOList) {
        // Items flagged DCConst.FALSE for edit are left out of the form, and the others keep the
        // metadata order.
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemList) {
            if(DCConst.FALSE.equals(metadataEntityInfoItemPO.getShowInEdit())){
                continue;
            }
            DataFillingInformationItemVO dataFillingInformationItemVO = new DataFillingInformationItemVO();
            convertInfoItemToDataFillingInformationItem(dataFillingInformationItemVO, metadataEntityInfoItemPO,platCode,tokenId);
            dataFillingInformationItemVOList.add(dataFillingInformationItemVO);
        }
    }

    /**
     * 转化信息项为填写数据
     *
     * @param dataFillingInformationItemVO      数据填充信息项
     * @param metadataEntityInfoItemPO          元数据实体信息项
     */
    private void convertInfoItemToDataFillingInformationItem(DataFillingInformationItemVO dataFillingInformationItemVO, MetadataEntityInfoItemPO metadataEntityInfoItemPO, String platCode, String tokenId) {
        // Copies the item's form fields one by one. The column name goes to infoItemCode and the
        // display name to infoItemName.
        dataFillingInformationItemVO.setInfoItemCode(metadataEntityInfoItemPO.getDataItemName());
        dataFillingInformationItemVO.setInfoItemName(metadataEntityInfoItemPO.getInfoItemName());
        dataFillingInformationItemVO.setIsRequired(metadataEntityInfoItemPO.getIsRequired());
        dataFillingInformationItemVO.setIsPrimaryKey(metadataEntityInfoItemPO.getIsPrimaryKey());
        dataFillingInformationItemVO.setDatarule(metadataEntityInfoItemPO.getDataRule());
        dataFillingInformationItemVO.setDataRange(metadataEntityInfoItemPO.getDataRange());
        dataFillingInformationItemVO.setDataRuleDescription(metadataEntityInfoItemPO.getDataRuleDescription());
        dataFillingInformationItemVO.setDataRangeConfig(metadataEntityInfoItemPO.getData_range_config());
        dataFillingInformationItemVO.setId(metadataEntityInfoItemPO.getInfoItemId());
        // Type, length and scale need one remote call per item that has a data item.
        if (metadataEntityInfoItemPO.getDataItemId() != null) {
            MetadataEntityDataItemVO metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItemPO.getDataItemId(),platCode,tokenId).getObj();
            dataFillingInformationItemVO.setDataLength(metadataEntityDataItemVO.getDataLength());
            dataFillingInformationItemVO.setDataScale(metadataEntityDataItemVO.getDataScale());
            dataFillingInformationItemVO.setDataType(metadataEntityDataItemVO.getDataType());
        }
        // Code-table items also get the split symbol used to join several selected codes in one
        // value.
        if (metadataEntityInfoItemPO.getDataRange()!=null){
            // 字典
            MetadataCommonCodeVO metadataCommonCodeVO = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(metadataEntityInfoItemPO.getDataRange(),platCode,tokenId).getObj();
            dataFillingInformationItemVO.setDataRangeSplitSymbol(metadataCommonCodeVO.getDataRangeSplitSymbol());
        }
    }

    /**
     * 检查ismaster
     *
     * @param metadataEntity            元数据实体
     * @param dataResourceCategory      数据资源目录或资源目录
     * @return {@link ResultEntity}
     */
    private ResultEntity checkIsMaster(MetadataEntityPO metadataEntity,Integer dataResourceCategory,String platCode) {
        //检查是否为子表（判断该表绑定的表是否为绑定的表的子表）
        List<MetaEntityRelationsVO> parentMetadataEntityRelationsList = iResAndDataEntityRelation.getParentRelationsByEntityId(metadataEntity.getEntityId(), dataResourceCategory, platCode);
        // Any parent relation makes this entity a child table, which is rejected. An entity with
        // no parents passes.
        if (parentMetadataEntityRelationsList != null && !parentMetadataEntityRelationsList.isEmpty()) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_THE_BOUND_TABLE_SET_CHILD_TABLE.getCode(), StatusCodeEnum.DATA_RESOURCE_THE_BOUND_TABLE_SET_CHILD_TABLE.getMessage());

        }
        return ResultEntity.successMessage(null);
    }


    /**
     * 文件上传
     *
     * @param directoryId
     * @param tokenId
     * @param platCode
     * @param dataResourceCategory
     * @return {@link ResultEntity}{@link List}{@link DataFillingInformationItemVO}
     */
    @Override
    public ResultEntity<List<DataFillingInformationItemVO>> selectUploadFile(Long directoryId, String tokenId, String platCode, Integer dataResourceCategory) {
        // Lists the file fields shown on the edit form for a directory's file table. With no file
        // table or no fields it returns an empty list with success.
        List<DataFillingInformationItemVO> dataFillingInformationItemVOList = new ArrayList<>();
        // The directory must exist, since its file table id is read directly.
        MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(directoryId, platCode, dataResourceCategory, tokenId);
        FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(metadataDirectoryPO.getFileTableId(), platCode, dataResourceCategory, tokenId);
        if(fileInfoTable == null){
            return ResultEntity.successMessage(dataFillingInformationItemVOList);
        }
        List<ResAndDataFileFieldDTO> tempFileInfoFieldList = FileInfoManager.selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId(), platCode, dataResourceCategory, tokenId);
        if (tempFileInfoFieldList == null) {
            return ResultEntity.successMessage(dataFillingInformationItemVOList);
        }
        MetadataEntityPO metadataEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataResourceCategory, platCode, tokenId);
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(),dataResourceCategory,platCode,tokenId);
        metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);
        // Keeps only active fields that are not system fields.
        tempFileInfoFieldList = tempFileInfoFieldList.stream().filter(s-> DCConst.FALSE.equals(s.getIsSystem())&&DCConst.TRUE.equals(s.getFieldStatus())).collect(Collectors.toList());

        metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s->DCConst.TRUE.equals(s.getIsPrimaryKey())).collect(Collectors.toList());
        for (FileInfoFieldPO fileInfoFieldPO :tempFileInfoFieldList){
            //跳过不在编辑中显示的字段和系统字段
            if (!DCConst.FALSE.equals(fileInfoFieldPO.getShowInEdit())&&!DCConst.TRUE.equals(fileInfoFieldPO.getIsSystem())){
                boolean result = true;
                if (result){
                    // Each field becomes a form item, with fieldCnName as its display name and
                    // fieldName as its column code.
                    DataFillingInformationItemVO dataFillingInformationItemVO = new DataFillingInformationItemVO();
                    dataFillingInformationItemVO.setInfoItemName(fileInfoFieldPO.getFieldCnName());
                    dataFillingInformationItemVO.setIsRequired(fileInfoFieldPO.getIsRequired());
                    dataFillingInformationItemVO.setIsPrimaryKey(fileInfoFieldPO.getIsPrimaryKey());
                    dataFillingInformationItemVO.setInfoItemCode(fileInfoFieldPO.getFieldName());
                    dataFillingInformationItemVO.setDataLength(fileInfoFieldPO.getFieldLength());
                    dataFillingInformationItemVO.setDataScale(fileInfoFieldPO.getFieldScale());
                    dataFillingInformationItemVO.setDataType(fileInfoFieldPO.getFieldType());
                    dataFillingInformationItemVO.setDataRangeConfig(fileInfoFieldPO.getDataRangeConfig());
                    dataFillingInformationItemVO.setDataRange(fileInfoFieldPO.getDataRange());
                    dataFillingInformationItemVO.setId(fileInfoFieldPO.getFieldId());

                    // Fields bound to a code table also carry its split symbol, fetched remotely
                    // per field.
                    if (fileInfoFieldPO.getDataRange()!=null){
                        // 字典
                        MetadataCommonCodeVO metadataCommonCodeVO = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(fileInfoFieldPO.getDataRange(),platCode,tokenId).getObj();
                        dataFillingInformationItemVO.setDataRangeSplitSymbol(metadataCommonCodeVO.getDataRangeSplitSymbol());
                    }

                    dataFillingInformationItemVOList.add(dataFillingInformationItemVO);
                }
            }
        }
        return ResultEntity.successMessage(dataFillingInformationItemVOList);
    }

    /**
     * 评估对外服务超链数据列数据
     */
    private List<ChildMetadataEntityVO> evaluationChildMetadataEntityVO(List<MetadataEntityPO> childMetadataEntityList, List<FieldRelationshipVO> fieldRelationshipVOList,
                                                                        String platCode, Integer dataResourceCategory, String tokenId) {
        // Builds one VO per child entity with its table, source, directory and the columns shown
        // in the child grid.
        List<ChildMetadataEntityVO> childMetadataEntityVOList = new ArrayList<>();

        for (MetadataEntityPO metadataEntityPO : childMetadataEntityList) {
            ChildMetadataEntityVO childMetadataEntityVO = new ChildMetadataEntityVO();
            childMetadataEntityVO.setTableName(metadataEntityPO.getEntityTableName());
            childMetadataEntityVO.setEntityId(metadataEntityPO.getEntityId());
            childMetadataEntityVO.setDataSourceId(metadataEntityPO.getDataSourceId());
            childMetadataEntityVO.setDirectoryId(metadataEntityPO.getDirectoryId());
            childMetadataEntityVO.setShowTableName(metadataEntityPO.getEntityName());

            // Inactive items and system fields are removed before the columns are built.
            List<MetadataEntityInfoItemPO> childMetadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(metadataEntityPO.getEntityId(), dataResourceCategory, platCode, tokenId);

            childMetadataEntityInfoItemList = filterInfoItemList(childMetadataEntityInfoItemList);

            List<ColumnVO> columnVOList = new ArrayList<>();
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : childMetadataEntityInfoItemList) {
                // Only an explicit FALSE excludes the item, so a null showInEdit still produces a
                // column.
                if (DCConst.FALSE.equals(metadataEntityInfoItemPO.getShowInEdit())) {
                    continue;
                }
                ColumnVO columnVO = new ColumnVO();
                columnVO.setIsShow(true);

                // No break: any one matching relationship is enough to hide the column, and later
                // matches cannot show it again.
                for (FieldRelationshipVO fieldRelationshipVO : fieldRelationshipVOList) {
                    if (metadataEntityInfoItemPO.getEntityId().equals(fieldRelationshipVO.getChildEntityId()) &&
                            Objects.equals(metadataEntityInfoItemPO.getDataItemName(), fieldRelationshipVO.getChildFieldName())) {
                        columnVO.setIsShow(false);
                    }
                }

                // The display name goes into dataItemName and the column code into infoItemCode.
                columnVO.setDataItemName(metadataEntityInfoItemPO.getInfoItemName());
                columnVO.setInfoItemCode(metadataEntityInfoItemPO.getDataItemName());
                columnVO.setDataRange(metadataEntityInfoItemPO.getDataRange());

                columnVOList.add(columnVO);
            }
            childMetadataEntityVO.setColumnVOList(columnVOList);
            childMetadataEntityVOList.add(childMetadataEntityVO);
        }

        return childMetadataEntityVOList;
    }

    /**
     * 根据infoItem获取取值范围
     */
    @Override
    public Map getInfoItemDataRangeValueShow(List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList, MetadataEntityInfoItemPO curMetadataEntityInfoItem,
                                             String platCode, String tokenId, Map rowData, String entityName) {
        // Metadata-side entry: the file arguments are null and isFile is false.
        return getDataRangeValueShow(curMetadataEntityInfoItem.getDataRange(), platCode, tokenId, curMetadataEntityInfoItem.getData_range_config(),
                rowData, entityName, null, null, allMetadataEntityInfoItemList, curMetadataEntityInfoItem, false);
    }

    /**
     * 根据FileInfoField获取取值范围
     */
    @Override
    public Map getFileInfoFieldDataRangeValueShow(List<ResAndDataFileFieldDTO> allFileInfoFieldList, FileInfoFieldPO curFileInfoField,
                                                  String platCode, String tokenId, Map rowData, String entityName) {
        // File-side entry: the metadata arguments are null and isFile is true.
        return getDataRangeValueShow(curFileInfoField.getDataRange(), platCode, tokenId, curFileInfoField.getDataRangeConfig(),
                rowData, entityName, allFileInfoFieldList, curFileInfoField, null, null, true);
    }

    /**
     * 获取取值范围
     */
    private Map getDataRangeValueShow(Long dataRange, String platCode, String tokenId, String dataRangeConfig,
                                      Map rowData, String entityName, List<ResAndDataFileFieldDTO> allFileInfoFieldList, FileInfoFieldPO curFileInfoField,
                                      List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList, MetadataEntityInfoItemPO curMetadataEntityInfoItem, Boolean isFile
    ) {
        // Result keys: with a config, dataRangeValueShowList, codeItemListList and dataRange.
        // Without one, only codeItemListList. An empty map is returned when nothing applies.
        Map result = new HashMap();
        if (dataRange != null) {
            // A missing code table also gives the empty map.
            MetadataCommonCodeVO codeTable = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(dataRange, platCode, tokenId).getObj();
            if (codeTable != null) {
                MetadataCommonCodeItemQueryDTO metadataCommonCodeItemQueryDTO = new MetadataCommonCodeItemQueryDTO();
                // Page index -1 with isQueryAll asks for the whole code table rather than one
                // page. The root and sibling lookups below need every item.
                metadataCommonCodeItemQueryDTO.setPageIndex(-1);
                metadataCommonCodeItemQueryDTO.setCodeTableId(dataRange);
                metadataCommonCodeItemQueryDTO.setIsQueryAll(DCConst.TRUE);

                List<MetadataCommonCodeItemVO> allCommonCodeItems = (List<MetadataCommonCodeItemVO>) dataStandardClient.getCommonCodeItemsByCodeTableId(metadataCommonCodeItemQueryDTO, platCode, tokenId).getObj();
                if (StringUtils.isNotEmpty(dataRangeConfig)) {
                    // The config is a JSON list of level settings. At least one must be selected,
                    // because levelList.get(0) is read below.
                    List<DataRangeConfigDTO> dataRangeConfigList = JSON.parseObject(dataRangeConfig, new TypeReference<List<DataRangeConfigDTO>>() {
                    });
                    // Sorting before filtering keeps levelList ascending, so get(0) is the
                    // shallowest selected level and the last element is the deepest.
                    dataRangeConfigList = dataRangeConfigList.stream().sorted(Comparator.comparingInt(DataRangeConfigDTO::getLevel)).collect(Collectors.toList());
                    List<Integer> levelList = dataRangeConfigList.stream().filter(s -> s.getSelected()).map(DataRangeConfigDTO::getLevel).collect(Collectors.toList());
                    Map resultMap = null;
                    if (!isFile) {
                        // The helper checks the row's value against the code table and returns the
                        // matches grouped per selected value.
                        resultMap = CollectionToolHelper.checkAndGetDataRange(curMetadataEntityInfoItem, allMetadataEntityInfoItemList, entityName, platCode, tokenId, false, rowData);
                    } else {
                        resultMap = CollectionToolHelper.checkAndGetDataRange(allFileInfoFieldList, curFileInfoField, entityName, platCode, tokenId, false, rowData);
                        resultMap = CollectionToolHelper.checkAndGetDataRange(allFileInfoFieldList, curFileInfoField, entityName, platCode, tokenId, false, rowData);
                    }

                    // The helper found no matching values, so the caller gets an empty map with no
                    // tree.
                    if (resultMap == null || resultMap.isEmpty()) {
                        return result;
                    }

                    Map<Integer, List<MetadataCommonCodeItemVO>> metadataCommonCodeItemListMap = (Map<Integer, List<MetadataCommonCodeItemVO>>) resultMap.get("metadataCommonCodeItemListMap");
                    List<MetadataCommonCodeItemVO> matchedItems = (List<MetadataCommonCodeItemVO>) resultMap.get("matchedItems");

                    // Ids of every item already chosen, across all rows and deduplicated. Items in
                    // this list are never added again as extra options.
                    List<Long> selectMetadataCommonCodeItemList = metadataCommonCodeItemListMap.values().stream().flatMap(Collection::stream).distinct().map(MetadataCommonCodeItemVO::getCodeItemId).collect(Collectors.toList());
                    List<DataRangeValueShowVO> allDataRangeValueShowList = new ArrayList<>();
                    List<MetadataCommonCodeItemVO> addMetadataCommonCodeItemList = new ArrayList<>();
                    // If level 1 is selected, every root item (no parent) that is not yet chosen
                    // is offered. Otherwise only unchosen siblings of the matched items, sharing
                    // the same parent, are offered.
                    if (levelList.get(0).equals(1)) {
                        addMetadataCommonCodeItemList = allCommonCodeItems.stream().filter(s -> s.getCode_parent_id() == null && !selectMetadataCommonCodeItemList.contains(s.getCodeItemId())).collect(Collectors.toList());

                    } else {
                        List<Long> parentId = matchedItems.stream().filter(s -> s.getCode_parent_id() != null).map(MetadataCommonCodeItemVO::getCode_parent_id).distinct().collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(parentId)) {
                            addMetadataCommonCodeItemList = allCommonCodeItems.stream().filter(s -> parentId.contains(s.getCode_parent_id()) && !selectMetadataCommonCodeItemList.contains(s.getCodeItemId())).collect(Collectors.toList());
                        }
                    }
                    // This appends to the list held in resultMap, so the extra options become part
                    // of matchedItems from here on.
                    matchedItems.addAll(addMetadataCommonCodeItemList);

                    // Items at the deepest selected level become leaves, except the extra options
                    // just added, which are always marked non-leaf.
                    convertToDataRangeValueShow(allDataRangeValueShowList, matchedItems, levelList.get(levelList.size() - 1), addMetadataCommonCodeItemList);

                    // Only level-1 entries start the tree. An entry whose level-1 ancestor is not
                    // in the list cannot be reached from these roots.
                    List<DataRangeValueShowVO> topDataRangeValueShowVOList = allDataRangeValueShowList.stream().filter(s -> Objects.equals(s.getLevel(), 1)).collect(Collectors.toList());
                    assembleTree(topDataRangeValueShowVOList, allDataRangeValueShowList);
                    // Levels outside levelList are collapsed here, so the tree shows only the
                    // selected levels.
                    reAssembleDataRangeValueShowTreeByLevelList(topDataRangeValueShowVOList, levelList);
                    // Only chosen items keep their subtrees, so the tree opens along the current
                    // selection.
                    reAssembleDataRangeValueShowTreeBySelected(topDataRangeValueShowVOList, selectMetadataCommonCodeItemList);

                    result.put("dataRangeValueShowList", topDataRangeValueShowVOList);
                    // A null isReturnName yields code values, not names.
                    result.put("codeItemListList", getCodeItemListList(metadataCommonCodeItemListMap, null));
                    result.put("dataRange", dataRange.toString());
                } else {
                    // Without a config, the selection is read straight from the row value of this
                    // field.
                    String dateItemName = isFile ? curFileInfoField.getFieldName() : curMetadataEntityInfoItem.getDataItemName();
                    // Values are split by the code table's split symbol and matched to items by
                    // exact code value.
                    List<MetadataCommonCodeItemVO> metadataCommonCodeItemVOList = getSelectCommonCodeItemVOS(rowData, dateItemName, codeTable, allCommonCodeItems);
                    if (!CollectionUtils.isEmpty(metadataCommonCodeItemVOList)) {
                        // Each matched item becomes its own one-element row, keyed by its
                        // position. Three selected codes give three rows of length one.
                        Map<Integer, List<MetadataCommonCodeItemVO>> metadataCommonCodeItemListMap = new HashMap<>();
                        for (int i = 0; i < metadataCommonCodeItemVOList.size(); i++) {
                            List<MetadataCommonCodeItemVO> metadataCommonCodeItemVOS = new ArrayList<>();
                            metadataCommonCodeItemVOS.add(metadataCommonCodeItemVOList.get(i));
                            metadataCommonCodeItemListMap.put(i, metadataCommonCodeItemVOS);
                        }
                        result.put("codeItemListList", getCodeItemListList(metadataCommonCodeItemListMap, null));
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取rowData与dateItemName对应的已选择的代码表代码值VO
     */
    private List<MetadataCommonCodeItemVO> getSelectCommonCodeItemVOS(Map rowData, String dateItemName, MetadataCommonCodeVO codeTable, List<MetadataCommonCodeItemVO> allCommonCodeItems) {
        // Returns null when the field name is empty or the row value is null or empty. Otherwise
        // it returns a new list, which is empty when no code matches.
        List<MetadataCommonCodeItemVO> metadataCommonCodeItemVOList = null;
        if (!StringUtils.isEmpty(dateItemName) && rowData.get(dateItemName) != null && !StringUtils.isEmpty(rowData.get(dateItemName).toString())) {
            String selectCodeStr = rowData.get(dateItemName).toString();
            if (selectCodeStr.contains(codeTable.getDataRangeSplitSymbol())) {
                // The symbol is quoted, so a symbol such as | or . is split literally. For "01|02"
                // with |, codes 01 and 02 are matched, and a code that matches several items adds
                // each of them.
                List<String> selectCodes = Arrays.asList(selectCodeStr.split(Pattern.quote(codeTable.getDataRangeSplitSymbol())).clone());
                metadataCommonCodeItemVOList = new ArrayList<>();
                for (String selectCode : selectCodes) {
                    metadataCommonCodeItemVOList.addAll(allCommonCodeItems.stream().filter(f -> f.getCodeValue().equals(selectCode)).collect(Collectors.toList()));
                }
            } else {
                // A value without the symbol is matched as a single code.
                metadataCommonCodeItemVOList = allCommonCodeItems.stream().filter(f -> f.getCodeValue().equals(selectCodeStr)).collect(Collectors.toList());
            }
            return metadataCommonCodeItemVOList;
        }
        return null;
    }

    /**
     * 根据字段获取选择层级的已选取值范围数据
     */
    @Override
    public List<List<String>> getDataRangeShow(String platCode, String tokenId, Map rowData, String entityName, List<ResAndDataFileFieldDTO> allFileInfoFieldList, FileInfoFieldPO curFileInfoField,
                                               List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList, MetadataEntityInfoItemPO curMetadataEntityInfoItem, Boolean isFile, Integer isReturnName) {
        // Returns the code paths for a field's selected value, as names when isReturnName equals
        // DCConst.TRUE and as values otherwise. It returns null when nothing matches.
        List<List<String>> result = null;
        Map<Integer, List<MetadataCommonCodeItemVO>> metadataCommonCodeItemListMap = getCodeItemByDataRange(platCode, tokenId, rowData, entityName, allFileInfoFieldList, curFileInfoField,
                allMetadataEntityInfoItemList, curMetadataEntityInfoItem, isFile);
        if (metadataCommonCodeItemListMap != null) {
            result = getCodeItemListList(metadataCommonCodeItemListMap, isReturnName);
        }
        return result;
    }

    /**
     * 根据字段获取取值范围生成的代码值
     */
    private Map<Integer, List<MetadataCommonCodeItemVO>> getCodeItemByDataRange(String platCode, String tokenId, Map rowData, String entityName, List<ResAndDataFileFieldDTO> allFileInfoFieldList, FileInfoFieldPO curFileInfoField,
                                                                                List<MetadataEntityInfoItemPO> allMetadataEntityInfoItemList, MetadataEntityInfoItemPO curMetadataEntityInfoItem, Boolean isFile) {
        List<List<String>> result = null;
        Long dataRange = null;
        String dataRangeConfig = null;
        // The file pair or the metadata pair of arguments is read according to isFile, and the
        // other pair may be null.
        if (isFile) {
            dataRange = curFileInfoField.getDataRange();
            dataRangeConfig = curFileInfoField.getDataRangeConfig();
        } else {
            dataRange = curMetadataEntityInfoItem.getDataRange();
            dataRangeConfig = curMetadataEntityInfoItem.getData_range_config();
        }
        if (dataRange != null) {
            MetadataCommonCodeVO codeTable = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(dataRange, platCode, tokenId).getObj();
            if (codeTable != null) {
                if (StringUtils.isNotEmpty(dataRangeConfig)) {
                    Map resultMap = null;
                    if (!isFile) {
                        resultMap = CollectionToolHelper.checkAndGetDataRange(curMetadataEntityInfoItem, allMetadataEntityInfoItemList, entityName, platCode, tokenId, false, rowData);
                    } else {
                        resultMap = CollectionToolHelper.checkAndGetDataRange(allFileInfoFieldList, curFileInfoField, entityName, platCode, tokenId, false, rowData);
                    }

                    // Either no match or the helper rejected the value; callers treat null as "no
                    // data range shown".
                    if (resultMap == null || resultMap.isEmpty()) {
                        return null;
                    }
                    return (Map<Integer, List<MetadataCommonCodeItemVO>>) resultMap.get("metadataCommonCodeItemListMap");
                } else {
                    // Without a config, the whole code table is fetched and the row value is split
                    // and matched directly.
                    MetadataCommonCodeItemQueryDTO metadataCommonCodeItemQueryDTO = new MetadataCommonCodeItemQueryDTO();
                    metadataCommonCodeItemQueryDTO.setPageIndex(-1);
                    metadataCommonCodeItemQueryDTO.setCodeTableId(dataRange);
                    metadataCommonCodeItemQueryDTO.setIsQueryAll(DCConst.TRUE);

                    List<MetadataCommonCodeItemVO> allCommonCodeItems = (List<MetadataCommonCodeItemVO>) dataStandardClient.getCommonCodeItemsByCodeTableId(metadataCommonCodeItemQueryDTO, platCode, tokenId).getObj();
                    String dateItemName = isFile ? curFileInfoField.getFieldName() : curMetadataEntityInfoItem.getDataItemName();
                    List<MetadataCommonCodeItemVO> metadataCommonCodeItemVOList = getSelectCommonCodeItemVOS(rowData, dateItemName, codeTable, allCommonCodeItems);
                    if (!CollectionUtils.isEmpty(metadataCommonCodeItemVOList)) {
                        // Each match becomes its own one-element path, keyed by its position.
                        Map<Integer, List<MetadataCommonCodeItemVO>> ret = new HashMap<>();
                        for (int i = 0; i < metadataCommonCodeItemVOList.size(); i++) {
                            List<MetadataCommonCodeItemVO> metadataCommonCodeItemVOS = new ArrayList<>();
                            metadataCommonCodeItemVOS.add(metadataCommonCodeItemVOList.get(i));
                            ret.put(i, metadataCommonCodeItemVOS);
                        }
                        return ret;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return 转换为DataRangeValueShowVO
     */
    private List<DataRangeValueShowVO> convertToDataRangeValueShow(List<DataRangeValueShowVO> allDataRangeValueShowList, List<MetadataCommonCodeItemVO> matchedItems, Integer maxLevel, List<MetadataCommonCodeItemVO> leafIsFalseMetadataCommonCodeItemList) {
        // Builds one display node per item. The list passed in is filled and also returned.
        for (MetadataCommonCodeItemVO metadataCommonCodeItemVO : matchedItems) {
            DataRangeValueShowVO dataRangeValueShowVO = new DataRangeValueShowVO();
            // Copying the properties first lets the explicit value and label set below take
            // precedence over any copied value.
            BeanUtils.copyProperties(metadataCommonCodeItemVO, dataRangeValueShowVO);
            dataRangeValueShowVO.setValue(metadataCommonCodeItemVO.getCodeValue());
            dataRangeValueShowVO.setLabel(metadataCommonCodeItemVO.getCodeName());

            allDataRangeValueShowList.add(dataRangeValueShowVO);
            // The extra options are the same objects that were appended to matchedItems, so
            // contains finds them. For maxLevel 3, a matched item on level 3 becomes a leaf, and
            // any other item becomes a branch.
            if (metadataCommonCodeItemVO.getLevel().equals(maxLevel) && !leafIsFalseMetadataCommonCodeItemList.contains(metadataCommonCodeItemVO)) {
                dataRangeValueShowVO.setLeaf(true);
            } else {
                dataRangeValueShowVO.setLeaf(false);
            }
        }
        return allDataRangeValueShowList;
    }

    /**
     * @param metadataCommonCodeItemListMap 取值范围匹配对象
     * @return {@link List} 取值范围列表
     */
    private List<List<String>> getCodeItemListList(Map<Integer, List<MetadataCommonCodeItemVO>> metadataCommonCodeItemListMap, Integer isReturnName) {
        // Produces one path per map entry, in the map's iteration order.
        List<List<String>> codeItemListList = new ArrayList<>();
        for (Map.Entry<Integer, List<MetadataCommonCodeItemVO>> entry : metadataCommonCodeItemListMap.entrySet()) {
            List<String> subList = new ArrayList<>();
            List<MetadataCommonCodeItemVO> codeItemList = entry.getValue();
            // Sorting by level makes each row read as a path from the shallowest level to the
            // deepest.
            codeItemList = codeItemList.stream().sorted(Comparator.comparingInt(MetadataCommonCodeItemVO::getLevel)).collect(Collectors.toList());
            for (MetadataCommonCodeItemVO codeItem : codeItemList) {
                String propertyValue;
                // DCConst.TRUE gives names, and any other value, null included, gives code values.
                if (DCConst.TRUE.equals(isReturnName)) {
                    propertyValue = codeItem.getCodeName();
                    subList.add(propertyValue);
                } else {
                    propertyValue = codeItem.getCodeValue();
                    subList.add(propertyValue);
                }
            }
            codeItemListList.add(subList);
        }
        return codeItemListList;
    }


    /**
     * 按父级ID递归组装取值范围树
     */
    private void assembleTree(List<DataRangeValueShowVO> dataRangeValueShowVOList, List<DataRangeValueShowVO> allDataRangeValueShowList) {
        // Links nodes to their children by matching code_parent_id to codeItemId across the whole
        // list, recursively from the given roots. Each node scans the full list, so the cost grows
        // with the square of the number of items.
        if (CollectionUtils.isEmpty(dataRangeValueShowVOList)) {
            return;
        }
        for (DataRangeValueShowVO dataRangeValueShowVO : dataRangeValueShowVOList) {
            List<DataRangeValueShowVO> nextDataRangeValueShowList = allDataRangeValueShowList.stream().filter(s -> Objects.equals(s.getCode_parent_id(), dataRangeValueShowVO.getCodeItemId())).collect(Collectors.toList());

            // Every node reached gets a non-null child list, possibly empty. The collapse step
            // below relies on this.
            dataRangeValueShowVO.setChild(nextDataRangeValueShowList);
            assembleTree(nextDataRangeValueShowList, allDataRangeValueShowList);
        }
    }

    /**
     * @param levelList                层级
     */
    private void reAssembleDataRangeValueShowTreeByLevelList(List<DataRangeValueShowVO> dataRangeValueShowVOList, List<Integer> levelList) {
        // Example with levels [1, 3]: a level-1 node stays and is recursed into, and its level-2
        // children are replaced by their level-3 children, which then sit directly under it.
        if (org.springframework.util.CollectionUtils.isEmpty(dataRangeValueShowVOList)) return;
        List<DataRangeValueShowVO> removeList = new ArrayList<>();
        // An index loop is used because addAll grows the list during iteration, which would break
        // an iterator. The appended children are then checked in the same pass, so several
        // unselected levels in a row collapse together.
        for (int i = 0; i < dataRangeValueShowVOList.size(); i++) {
            DataRangeValueShowVO next = dataRangeValueShowVOList.get(i);
            if (!levelList.contains(next.getLevel())) {
                dataRangeValueShowVOList.addAll(next.getChild());
                removeList.add(next);
            } else {
                reAssembleDataRangeValueShowTreeByLevelList(next.getChild(), levelList);
            }
        }
        // Removal is deferred until after the loop so the indices stay valid while the list is
        // being scanned.
        dataRangeValueShowVOList.removeAll(removeList);
    }
    /**
     * 根据已经选中的码值项重新组装码值树
     * @param dataRangeValueShowVOList 码值树
     * @param selectMetadataCommonCodeItemList 已经选中的码值项
     */
    private void reAssembleDataRangeValueShowTreeBySelected(List<DataRangeValueShowVO> dataRangeValueShowVOList,
                                                            List<Long> selectMetadataCommonCodeItemList) {
        // Prunes the code-value tree in place. A selected node keeps its children and is pruned
        // recursively. An unselected node stays in the list but loses its whole subtree. A null or
        // empty list ends the recursion, and the selected list must be non-null whenever the tree
        // is not empty.
        if (!CollectionUtils.isEmpty(dataRangeValueShowVOList)) {
            for (int i = 0; i < dataRangeValueShowVOList.size(); i++) {
                DataRangeValueShowVO next = dataRangeValueShowVOList.get(i);
                // Membership is decided by code item id.
                if (!selectMetadataCommonCodeItemList.contains(next.getCodeItemId())) {
                    next.setChild(null);
                } else {
                    reAssembleDataRangeValueShowTreeBySelected(next.getChild(), selectMetadataCommonCodeItemList);
                }
            }
        }
    }
    @Override
    public ResultEntity<ChildDetailVO> getChildDetail(Long masterEntityId, Long entityId,
                                                      String tokenId, String platCode, Integer dataResourceCategory) {
        // Builds the child form for one child entity: its visible items without the foreign keys
        // to the master, plus file table flags from the child's own directory.
        ChildDetailVO childDetailVO = new ChildDetailVO();
        // 查询实体
        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(entityId, dataResourceCategory, platCode, tokenId);

        // 根据关联关系的外键值获取子表实体信息
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(
                masterEntityId, dataResourceCategory, platCode);
        // Keeps only the relations whose foreign-key entity is the requested child entity.
        // getFkEntityId() must be non-null for every relation.
        metadataEntityRelationsList = metadataEntityRelationsList.stream()
                .filter(s -> s.getFkEntityId().equals(entityId)).collect(Collectors.toList());
        // 子表信息项填报集合
        List<DataFillingInformationItemVO> dataFillingInformationItemVOList = new ArrayList<>();
        // 查询实体下信息项
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(entityId,
                dataResourceCategory, platCode, tokenId);
        metadataEntityInfoItemPOList = filterInfoItemList(metadataEntityInfoItemPOList);

        // 判断是否有关联的动模元数据以及动模元数据扩展字段
        HaveFileTableDTO haveFileTableDTO = haveFileTable(metadataEntity.getDirectoryId(),platCode, dataResourceCategory, tokenId);

        // 遍历信息项
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
            // A null showInEdit counts as shown. Only an explicit FALSE hides the item.
            if (DCConst.FALSE.equals(metadataEntityInfoItemPO.getShowInEdit())) {
                continue;
            }
            DataFillingInformationItemVO dataFillingInformationItemVO = new DataFillingInformationItemVO();
            //信息项信息
            convertInfoItemToDataFillingInformationItem(dataFillingInformationItemVO, metadataEntityInfoItemPO, platCode,  tokenId);
            // 判断是否是外键
            boolean result = false;
            // Information items that serve as the foreign key to the master are left out of the
            // fill-in list.
            for (MetaEntityRelationsVO metadataEntityRelationsPO: metadataEntityRelationsList) {
                if (metadataEntityRelationsPO.getFkInfoItemId().equals(metadataEntityInfoItemPO.getInfoItemId())) {
                    result = true;
                    break;
                }
            }
            if (!result) {
                dataFillingInformationItemVOList.add(dataFillingInformationItemVO);
            }
        }
        // The flags, file table id and natural keys all come from the child directory's
        // haveFileTable result.
        childDetailVO.setIsHaveFileInfoTable(haveFileTableDTO.getIsHaveFileInfoTable());
        childDetailVO.setIsHaveExtendedField(haveFileTableDTO.getIsHaveExtendedField());
        childDetailVO.setChildInformationItemList(dataFillingInformationItemVOList);
        childDetailVO.setFileTableId(haveFileTableDTO.getFileTableId());
        childDetailVO.setNaturalKeyList(haveFileTableDTO.getNaturalKeyList());
        return ResultEntity.successMessage(childDetailVO);
    }
    @Override
    public ResultEntity<Boolean> checkIsHaveChildTableOrHaveFileTable(Long entityId,
                                                                      String platCode,
                                                                      Integer dataResourceCategory,
                                                                      String tokenId) {
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(
                entityId, dataResourceCategory, platCode);

        // Any child relation is enough. In that case the entity and directory are not looked up.
        if (!CollectionUtils.isEmpty(metadataEntityRelationsList)) {
            return ResultEntity.successMessage(true);
        }
        // 查询实体
        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(entityId, dataResourceCategory, platCode, tokenId);

        // 查询目录
        MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(metadataEntity.getDirectoryId(), platCode, dataResourceCategory, tokenId);

        // 判断有没有文件表
        if (metadataDirectoryPO.getFileTableId() != null) {
            FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(metadataDirectoryPO.getFileTableId(), platCode, dataResourceCategory, tokenId);
            // A file table id on the directory whose table cannot be found falls through to false.
            if (fileInfoTable != null) {
                return ResultEntity.successMessage(true);
            }
        }
        return ResultEntity.successMessage(false);
    }
    @Override
    public ResultEntity<Boolean> saveFillInTheData(SaveFillInTheDataDTO saveFillInTheDataDTO) throws Exception {
        // When a template id is given, the template's platform code and directory replace the
        // values sent by the caller. This must run before verification so the checks see the
        // template values.
        if (saveFillInTheDataDTO.getId() != null) {
            // 根据id查询模板
            ICollectionToolDao collectionToolDao = ServiceUtil.getCollectionToolDao(this.getDefaultCode(),
                    ICollectionToolDao.class);
            // The template must exist, because its platform and directory are read directly.
            FormTemplatePO formTemplate = collectionToolDao.selectFormTemplateById(saveFillInTheDataDTO.getId());
            // 使用模板所属的平台编码和目录
            saveFillInTheDataDTO.setDirPlatCode(formTemplate.getPlatCode());
            saveFillInTheDataDTO.setDirectoryId(formTemplate.getDirectoryId());
        }
        //参数判断
        ResultEntity verification = verification(saveFillInTheDataDTO);
        // Any non-zero code is a failure and is returned to the caller as-is.
        if (verification.getCode() != 0) return verification;
        //目录服务基础数据查询
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = getResAndDataDirectoryDTO(saveFillInTheDataDTO);
        //删除文件及其子表数据
        deleteFileAndChildTableData(saveFillInTheDataDTO, resAndDataDirectoryDTO);
        //组装主要存储所需的信息
        List<String> masterPrimaryKeyList = new ArrayList<>();
        // Runs parallel to getChildTable(). Entry i holds the primary key fields of child table i,
        // and saveFillInTheDataForChildTable reads it by the same index, so the two lists must
        // keep the same order and size.
        List<List<String>> childPrimaryKeyList = new ArrayList<>();
        // By this point, verification has set child table names and reference fields on the DTO,
        // and the user's removed rows and files are already deleted. Later failures do not undo
        // those deletions.
        List<String> childReferenceFieldList = new ArrayList<>();
        // Shared by the master file save and every child file save, so entries added for the
        // master are still present when child files are processed.
        Map<Object, List<Map<String, Object>>> lzdcSysDbidAndDataMap = new HashMap<>();
        // 判断主表中字段是否都存在
        if (checkFiledExist(saveFillInTheDataDTO.getMasterTable(), masterPrimaryKeyList,
                saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getDataResourceCategory())) {
            // checkFiledExist returns true when a field no longer exists, which makes true the
            // error case. On success it also fills masterPrimaryKeyList for the save below.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_MODIFY_NO_SAVE.getCode(), "表【"+ saveFillInTheDataDTO.getMasterTable().getTableName() + "】信息项字段已经被修改，无法保存");
        }
        // 判断子表中字段是否都存在
        for (InsertChildTableDataDTO insertChildTableDataDTO : saveFillInTheDataDTO.getChildTable()) {
            // One key list per child table is added in request order, and the child save reads it
            // by the same index.
            List<String> childPrimaryKey = new ArrayList<>();
            if (checkChildFiledExist(insertChildTableDataDTO, childPrimaryKey, saveFillInTheDataDTO.getDirPlatCode(),
                    saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_MODIFY_NO_SAVE.getCode(),  "表【"+ insertChildTableDataDTO.getTableName() + "】信息项字段已经被修改，无法保存");
            }
            childPrimaryKeyList.add(childPrimaryKey);
        }
        //主要存储所需的基础信息
        SaveFillInTheDataBaseVO baseData = getBaseData(saveFillInTheDataDTO, resAndDataDirectoryDTO);

        // 查询动模是否存在
        FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(baseData.getMetadataDirectoryPO().getFileTableId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(),saveFillInTheDataDTO.getTokenId());
        // The helper fills the child relation fields from master values and appends the relation
        // field names to each child DTO.
        List<ResAndDataFileFieldDTO> masterFileInfoFields = null;
        // masterFileInfoFields stays null unless the file table exists and has an id.
        if (fileInfoTable != null) {
            if (fileInfoTable.getFileTableId() != null) {
                // 查询主表的文件字段
                masterFileInfoFields = FileInfoManager.selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
            }
        }
        //增加子表与主表的关联字段值
        addValueChildTableField(saveFillInTheDataDTO.getMasterTable(), saveFillInTheDataDTO.getChildTable(), childReferenceFieldList,
                saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
        // 添加主表数据
        ResultEntity result = saveData(saveFillInTheDataDTO.getMasterTable(), baseData.getMode(), masterPrimaryKeyList,
                baseData.getUserName(), saveFillInTheDataDTO.getTokenId(), false, childReferenceFieldList,
                saveFillInTheDataDTO.getId(), saveFillInTheDataDTO.getDirPlatCode(),
                saveFillInTheDataDTO.getFileTableDTOList(),saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getUserId());
        // On success, the result object is the idMap holding the DBID of the master row.
        if (result.getCode() != 0) return result;
        // The master save's result object is passed on as a map of the saved data. File rows use
        // it to link to the master record.
        if (fileInfoTable != null) {
            //主表文件数据入库
            result = conductFileTable(masterFileInfoFields, masterPrimaryKeyList, fileInfoTable,
                    saveFillInTheDataDTO.getFileTableDTOList(), baseData.getMode(), baseData.getUserName(),
                    saveFillInTheDataDTO.getTokenId(), baseData.getFiledPrimaryKeyData(), baseData.getUserInfoDTO().getUserId(),
                    (Map) result.getObj(), lzdcSysDbidAndDataMap, saveFillInTheDataDTO.getDirPlatCode(),
                    saveFillInTheDataDTO.getDataResourceCategory(), baseData.getMetadataDirectoryPO(),
                    saveFillInTheDataDTO.getMasterTable().getEntityId(), saveFillInTheDataDTO.getId(),
                    saveFillInTheDataDTO.getSourceType(), baseData.getUserInfoDTO(), saveFillInTheDataDTO.getMasterTable().getDeleteFileIdList());
            // Master file rows are saved before any child row is written.
            if (result.getCode() != 0) return result;
        }
        //子表数据及文件信息数据入库
        result = saveFillInTheDataForChildTable(saveFillInTheDataDTO, baseData, childPrimaryKeyList, lzdcSysDbidAndDataMap, result);
        // Any child failure is returned as is. The master row and the rows saved before it stay in
        // place.
        if (result.getCode() != 0) return result;
        // 异步删除ftp文件
        AsyncExecuteUtil.submit(()->deleteFtpByUserId(saveFillInTheDataDTO.getTokenId()));
        // The temp-file cleanup for the user was submitted just above and may still be running.
        return ResultEntity.successMessage(true);
    }

    // 子表保存数据和文件信息数据
    private ResultEntity saveFillInTheDataForChildTable(SaveFillInTheDataDTO saveFillInTheDataDTO, SaveFillInTheDataBaseVO baseData,
                                                        List<List<String>> childPrimaryKeyList, Map<Object, List<Map<String, Object>>> lzdcSysDbidAndDataMap,
                                                        ResultEntity result) {
        // 添加子表数据
        for (int i = 0; i < saveFillInTheDataDTO.getChildTable().size(); i++) {
            // One DTO per child table, reused for each of its rows.
            InsertTableDataDTO insertTableDataDTO = new InsertTableDataDTO();
            // Data source, entity and table name come from the child DTO. The table name was set
            // from the entity during verification.
            this.assembleInsertTableDataDTO(insertTableDataDTO,
                    saveFillInTheDataDTO.getChildTable().get(i).getDataSourceId(),
                    saveFillInTheDataDTO.getChildTable().get(i).getEntityId(),
                    saveFillInTheDataDTO.getChildTable().get(i).getTableName());
            // Each child row's data and file list are read from this list in order.
            List<ChildDataDTO> tableDataList = saveFillInTheDataDTO.getChildTable().get(i).getTableDataList();
            //组装信息项类型
            insertTableDataDTO.setInformationItemList(getInformationItemTypeByEntityId(
                    saveFillInTheDataDTO.getChildTable().get(i).getEntityId(), saveFillInTheDataDTO.getDirPlatCode(),
                    saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getDataResourceCategory()));
            // Each child row is saved on its own. The shared insertTableDataDTO gets a one-element
            // data list per row.
            for (ChildDataDTO childDataDTO : tableDataList) {
                if (childDataDTO.getTableData() != null) {
                    List<Map<String, Object>> dataList = new LinkedList<>();
                    dataList.add(childDataDTO.getTableData());
                    insertTableDataDTO.setTableDataList(dataList);
                    // A null file list is passed here because child files are handled per row
                    // below.
                    result = saveData(insertTableDataDTO, baseData.getMode(), childPrimaryKeyList.get(i),
                            baseData.getUserName(), saveFillInTheDataDTO.getTokenId(), true,
                            saveFillInTheDataDTO.getChildTable().get(i).getChildReferenceFieldList(), saveFillInTheDataDTO.getId(),
                            saveFillInTheDataDTO.getDirPlatCode(), null, saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getUserId());
                    if (result.getCode() != 0) return result;
                }
                // result.getObj() below comes from the latest successful save. That is this row's
                // save when it had table data, otherwise the previous row's or the master's.
                if (childDataDTO.getFileTableId() != null) {
                    // 查询动模存不存在
                    FileInfoTablePO childFileInfoTable = FileInfoManager.getFileTableById(childDataDTO.getFileTableId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
                    List<ResAndDataFileFieldDTO> childFileInfoFields = null;
                    if (childFileInfoTable != null) {
                        if (childFileInfoTable.getFileTableId() != null) {
                            // 查询子表的文件字段
                            childFileInfoFields = FileInfoManager.selectFileInfoFieldsByFileTableId(childFileInfoTable.getFileTableId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
                        }
                    }
                    // Key values for the file rows come from the row just saved, the only element
                    // in the DTO's data list.
                    Map<String, Object> addFiledPrimaryKey = this.addFiledPrimaryKey(insertTableDataDTO, saveFillInTheDataDTO.getDirPlatCode(),
                            saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getDataResourceCategory());
                    // The child's own directory is passed so that resource file documents record
                    // it.
                    ResAndDataDirectoryDTO childResAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(saveFillInTheDataDTO.getChildTable().get(i).getDirectoryId(),
                            saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getTokenId());
                    //添加文件信息
                    ResultEntity conductFileTable = conductFileTable(childFileInfoFields, childPrimaryKeyList.get(i), childFileInfoTable,
                            childDataDTO.getFileTableDTOList(), baseData.getMode(), baseData.getUserName(),
                            saveFillInTheDataDTO.getTokenId(), addFiledPrimaryKey, baseData.getUserInfoDTO().getUserId(),
                            (Map) result.getObj(), lzdcSysDbidAndDataMap,
                            saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory(),
                            childResAndDataDirectoryDTO, insertTableDataDTO.getEntityId(),
                            saveFillInTheDataDTO.getId(), saveFillInTheDataDTO.getSourceType(), baseData.getUserInfoDTO(),
                            saveFillInTheDataDTO.getChildTable().get(i).getDeleteFileIdList());
                    if (conductFileTable.getCode() != 0) return conductFileTable;
                }
            }
        }
        return result;
    }

    /**
     * 组装 InsertTableDataDTO 的数据
     *
     * @param insertTableDataDTO 待组装的对象
     * @param dataSourceId 数据源id
     * @param entityId     实体id
     * @param tableName    表名
     */
    private void assembleInsertTableDataDTO(InsertTableDataDTO insertTableDataDTO,
                                            Long dataSourceId, Long entityId, String tableName) {
        insertTableDataDTO.setDataSourceId(dataSourceId);
        insertTableDataDTO.setEntityId(entityId);
        insertTableDataDTO.setTableName(tableName);
    }

    /**
     * 根据文件表信息获取文件表的字段名称
     *
     * @param fileInfoTable 文件表
     * @param platCode 平台编码
     */
    private List<String> getFileTablePKFieldList(FileInfoTablePO fileInfoTable, String platCode) {
        // Returns an empty list, never null, when the table or its id is absent.
        List<String> fileInfoFieldNames = new ArrayList<>();
        // Every field name of the file table is returned, key or not, and these names are passed
        // to history as its key list.
        List<FileInfoFieldPO> fileInfoFields = null;
        if (fileInfoTable != null) {
            if (fileInfoTable.getFileTableId() != null) {
                fileInfoFields = ServiceUtil.getFileInfoFieldDao(platCode, IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId());
                fileInfoFieldNames = fileInfoFields.stream().map(FileInfoFieldPO::getFieldName).collect(Collectors.toList());
            }
        }
        return fileInfoFieldNames;
    }

    private ResultEntity checkFieldTableDataRule(DataRuleValidateField dataRuleValidateField,String platCode,String tokenId,Boolean isFileTable,String tableName,String showFieldName){
        // A field without rules or without a value passes without any remote call.
        if(StringUtils.isEmpty(dataRuleValidateField.getDataRule())||StringUtils.isEmpty(dataRuleValidateField.getValue())){
            return ResultEntity.successMessage(null);
        }
        // Rule ids are a comma-separated list, so "3,7" becomes [3, 7]. A non-numeric id throws
        // NumberFormatException.
        List<String> dataRuleIdStrList =  Arrays.asList(dataRuleValidateField.getDataRule().split(","));
        List<Long> dataRuleIdList = new ArrayList<>();
        for(String id:dataRuleIdStrList){
            dataRuleIdList.add(Long.valueOf(id));
        }
        List<RuleConfigVO> ruleConfigs =(List<RuleConfigVO>) dataStandardClient.getRuleConfigByIds(dataRuleIdList,platCode,tokenId).getObj();
        List<RuleInstanceVO> ruleInstances =(List<RuleInstanceVO>) dataStandardClient.getRuleInstanceByFieldId(dataRuleValidateField.getFieldId(),platCode,tokenId).getObj();
        if(!CollectionUtils.isEmpty(ruleConfigs)) {
            for(RuleConfigVO ruleConfig:ruleConfigs){
                RuleInstanceVO ruleInstance = null;
                // A rule instance is looked up only for rules of type 0 whose code needs
                // configuration. Other rules are checked with a null instance.
                if (
                        Objects.equals(0, ruleConfig.getType())
                                && DCConst.RuleConfigSystemCode.NEED_CONFIG_RULES.contains(ruleConfig.getCode())
                                && ruleInstances != null
                ) {
                    ruleInstance = ruleInstances.stream().filter(item -> Objects.equals(ruleConfig.getId(), item.getRuleId())).findFirst().orElse(null);
                }
                boolean pass = RuleUtil.checkSingleRuleIsPass(ruleConfig, ruleInstance, dataRuleValidateField, null);
                if (!pass) {
                    // The error carries the failing value as its object, and the message names the
                    // table, the field's display name and the rule.
                    return ResultEntity.errorMessage(
                            StatusCodeEnum.DATA_RESOURCE_CHECK_FILE_TABLE_DATA_RULE.getCode(),
                            String.format("%s实体【%s】下的字段【%s】验证规则【%s】未通过",  Boolean.TRUE.equals(isFileTable) ? "文件" : "",  tableName,  showFieldName, ruleConfig.getName()),
                            dataRuleValidateField.getValue()
                    );
                }
            }
        }
        return ResultEntity.successMessage(null);
    }

    private SaveFillInTheDataBaseVO getBaseData(SaveFillInTheDataDTO saveFillInTheDataDTO, ResAndDataDirectoryDTO resAndDataDirectoryDTO){
        SaveFillInTheDataBaseVO saveFillInTheDataBaseVO = new SaveFillInTheDataBaseVO();
        // The login info for the token must exist, since its user name is read directly.
        String userName = ((LoginVO) loginImpl.getLoginInfo(saveFillInTheDataDTO.getTokenId()).getObj()).getUserName();
        UserInfoDTO userInfoDTO = authorize.getUserInfoByTokenId(saveFillInTheDataDTO.getTokenId());
        //获取主键字段数据信息
        Map filedPrimaryKeyData = addFiledPrimaryKey(saveFillInTheDataDTO.getMasterTable(),saveFillInTheDataDTO.getDirPlatCode(),saveFillInTheDataDTO.getTokenId(),saveFillInTheDataDTO.getDataResourceCategory());
        // Defaults to DCConst.TRUE, which saveData treats as cover mode. Only a template can
        // switch the save to append.
        Integer mode = DCConst.TRUE;
        if(saveFillInTheDataDTO.getId()!=null){
            FormTemplatePO formTemplate = ((ICollectionToolDao)ServiceUtil.getCollectionToolDao(getDefaultCode(),ICollectionToolDao.class)).selectFormTemplateById(saveFillInTheDataDTO.getId());
            mode = formTemplate.getMode();
        }
        saveFillInTheDataBaseVO.setUserName(userName);
        saveFillInTheDataBaseVO.setFiledPrimaryKeyData(filedPrimaryKeyData);
        saveFillInTheDataBaseVO.setMode(mode);
        saveFillInTheDataBaseVO.setMetadataDirectoryPO(resAndDataDirectoryDTO);
        saveFillInTheDataBaseVO.setUserInfoDTO(userInfoDTO);
        return saveFillInTheDataBaseVO;
    }

    private ResAndDataDirectoryDTO getResAndDataDirectoryDTO(SaveFillInTheDataDTO saveFillInTheDataDTO) {
        ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(
                saveFillInTheDataDTO.getDirectoryId(),
                saveFillInTheDataDTO.getDirPlatCode(),
                saveFillInTheDataDTO.getDataResourceCategory(),
                saveFillInTheDataDTO.getTokenId()
        );
        return resAndDataDirectoryDTO;
    }

    private Map<String,Object> addFiledPrimaryKey(InsertTableDataDTO insertTableDataDTO,String platCode,String tokenId, Integer dataResourceCategory){
        // Only the first row's key values are collected, and a key missing from the row maps to
        // null.
        Map<String, Object> tableData = insertTableDataDTO.getTableDataList().get(0);
        // 根据实体id获取实体信息
        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(
                insertTableDataDTO.getEntityId(),dataResourceCategory,platCode,tokenId
        );
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(
                metadataEntity.getEntityId(),dataResourceCategory,platCode,tokenId
        );
        //找出主键信息
        metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);
        // Primary keys are taken after filterInfoItemList, so system fields never count as keys.
        metadataEntityInfoItemList = metadataEntityInfoItemList.stream()
                .filter(s -> Objects.equals(s.getIsPrimaryKey(), DCConst.TRUE))
                .collect(Collectors.toList());
        Map<String,Object> data = new HashMap<>();
        for(MetadataEntityInfoItemPO metadataEntityInfoItemPO:metadataEntityInfoItemList){
            data.put(metadataEntityInfoItemPO.getDataItemName(),tableData.get(metadataEntityInfoItemPO.getDataItemName()));
        }
        return data;
    }

    private ResultEntity checkPkDataExist(String platCode,InsertChildTableDataDTO insertChildTableDataDTO,String tokenId, Integer dataResourceCategory){
        //根据实体id获取实体信息
        MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(
                insertChildTableDataDTO.getEntityId(),dataResourceCategory,platCode,tokenId
        );
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(
                metadataEntity.getEntityId(),dataResourceCategory,platCode,tokenId
        );
        //找出主键信息
        metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);
        metadataEntityInfoItemList = metadataEntityInfoItemList.stream()
                .filter(s -> Objects.equals(s.getIsPrimaryKey(), DCConst.TRUE))
                .collect(Collectors.toList());
        // set and mapList receive the same key maps, so a smaller set afterwards means two new
        // rows had equal keys. With rows {ID:1}, {ID:1} and {ID:2}, mapList has 3 entries and set
        // 2, so the duplicate error is returned.
        Set<Map<String,Object>> set = new HashSet<>();
        List<Map> mapList = new ArrayList<>();
        //本次要删除的数据的id
        List<String> deleteTableDataIdList = insertChildTableDataDTO.getDeleteTableDataIdList();
        if (!CollectionUtils.isEmpty(insertChildTableDataDTO.getTableDataList())){
            // The provider is built only when there are rows to check.
            DataStructProvider dataStructProvider = getDataStructProvider(tokenId,insertChildTableDataDTO.getDataSourceId(),platCode);
            for (ChildDataDTO childDataDTO : insertChildTableDataDTO.getTableDataList()){
                //标识是旧数据,跳过检查
                if (childDataDTO.getIsOldData() != null && childDataDTO.getIsOldData()){
                    continue;
                }
                Map pkDataMap = new HashMap<>();
                for (MetadataEntityInfoItemPO metadataEntityInfoItem :metadataEntityInfoItemList){
                    for (String key : childDataDTO.getTableData().keySet()){
                        // The key is stored with the row's own spelling, so getWhereSql quotes it
                        // as sent.
                        if (key.equalsIgnoreCase(metadataEntityInfoItem.getDataItemName())){
                            pkDataMap.put(key,childDataDTO.getTableData().get(key));
                        }
                    }
                }
                if (!pkDataMap.isEmpty()){
                    set.add(pkDataMap);
                    mapList.add(pkDataMap);
                } else {
                    // no business key value: nothing to look up
                    continue;
                }
                List<Map<String, Object>> dataList = dataStructProvider.selectData(metadataEntity.getEntityTableName(), getWhereSql(pkDataMap,true,dataStructProvider.currentDataSource.getType()));
                if (!CollectionUtils.isEmpty(dataList)) {
                    // An existing row only counts when it is not among the rows this request
                    // deletes.
                    List<String> idList = getIdList(dataList, deleteTableDataIdList);
                    if (!CollectionUtils.isEmpty(idList)) {
                        return ResultEntity.errorMessage(
                                StatusCodeEnum.DATA_RESOURCE_DATA_FILLING_ALREADY_EXISTS.getCode(),
                                String.format("数据表【%s】中，已经存在【%s】的数据",metadataEntity.getEntityTableName(), JSON.toJSONString(pkDataMap))
                        );
                    }
                }
            }
        }
        // The duplicate check runs only after every row passed the database check.
        if (set.size()!=mapList.size()){
            return ResultEntity.errorMessage(
                    StatusCodeEnum.DATA_RESOURCE_DATA_FILLING_DUPLICATE_DATA.getCode(),
                    String.format("数据表【%s】中，填写了多条业务主键相同的数据",metadataEntity.getEntityTableName())
            );
        }
        return ResultEntity.successMessage(null);
    }
    /**
     * 获取数据列表的id
     */
    private List<String> getIdList (List<Map<String, Object>> dataList,List<String> deleteTableDataIdList){
        // Collects DBIDs as text, reading the exact key first and the lower-case key second, then
        // drops the ids listed for deletion. For DBIDs 5 and 6 with a delete list ["5"], the
        // result is ["6"]. The delete list must not be null, because ArrayList.removeAll rejects
        // null.
        List<String> idList = new ArrayList<>();
        for (Map<String,Object> map : dataList) {
            Object id;
            if (map.containsKey(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID))){
                id = map.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
            }else {
                id = map.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).toLowerCase());
            }
            if (id!=null){
                idList.add(id.toString());
            }
        }
        idList.removeAll(deleteTableDataIdList);
        return idList;
    }

    /**
     * 递归更新子表数据
     */
    private void recursionUpdateChildData(Map oldData, Map currData, MetadataEntityPO currentMetadataEntity, String platCode, String tokenId, Integer dataResourceCategory) {
        // Carries a change in a parent's key values into the child foreign key columns, then
        // repeats for the grandchildren of each updated row. For example, if parent CODE changes
        // from A to B, child rows with PARENT_CODE A are set to B.
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(
                currentMetadataEntity.getEntityId(),dataResourceCategory,platCode
        );
        if (CollectionUtils.isEmpty(metadataEntityRelationsList)){
            return;
        }
        // Relations are grouped by child entity, so one statement per child entity sets all its
        // linked columns together.
        Map<Long,List<MetaEntityRelationsVO>> entityIdAndMetadataEntityRelations = metadataEntityRelationsList.stream().collect(Collectors.groupingBy( MetaEntityRelationsVO::getFkEntityId));
        Map<MetadataEntityPO, Map<String,Object>> metadataEntityAndUpdateData = new HashMap<>();
        Map<MetadataEntityPO, Map<String,Object>> metadataEntityAndWhereData = new HashMap<>();
        for (Long entityId : entityIdAndMetadataEntityRelations.keySet()){
            Map updateData =new HashMap<>();
            Map whereData =new HashMap<>();
            MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(entityId,dataResourceCategory,platCode,tokenId);
            List<MetaEntityRelationsVO> curMetadataEntityRelationsList = entityIdAndMetadataEntityRelations.get(entityId);
            for (MetaEntityRelationsVO metadataEntityRelations : curMetadataEntityRelationsList) {
                MetadataEntityInfoItemPO parentMetadataEntityInfoItem = getItemInfoById(metadataEntityRelations.getPkInfoItemId(),tokenId,dataResourceCategory,platCode);
                MetadataEntityInfoItemPO childMetadataEntityInfoItem = getItemInfoById(metadataEntityRelations.getFkInfoItemId(),tokenId,dataResourceCategory,platCode);
                // 子表关联字段
                updateData.put(childMetadataEntityInfoItem.getDataItemName(),currData.get(parentMetadataEntityInfoItem.getDataItemName()));
                //原始数据
                whereData.put(childMetadataEntityInfoItem.getDataItemName(),oldData.get(parentMetadataEntityInfoItem.getDataItemName()));
            }
            metadataEntityAndUpdateData.put(metadataEntity,updateData);
            metadataEntityAndWhereData.put(metadataEntity,whereData);

        }
        for (MetadataEntityPO metadataEntityPO : metadataEntityAndUpdateData.keySet()){
            DataStructProvider dataStructProvider = getDataStructProvider(tokenId,metadataEntityPO.getDataSourceId(),platCode);
            Map<String,Object> updateData = new HashMap<>();
            Map<String,Object> whereData = new HashMap<>();
            whereData.putAll(metadataEntityAndWhereData.get(metadataEntityPO));
            updateData.putAll(metadataEntityAndUpdateData.get(metadataEntityPO));
            //查询原始数据
            List<Map<String, Object>> oldDataList = dataStructProvider.selectData(metadataEntityPO.getEntityTableName(),getWhereSql(whereData,true,dataStructProvider.currentDataSource.getType()));
            // Existing child rows were found with the old parent values, and deleted child rows
            // were not selected.
            if (!CollectionUtils.isEmpty(oldDataList)){
                for (Map dataMap : oldDataList) {
                    // The update is keyed by the old values in whereData, not by the row's DBID.
                    updateByWhereData(dataStructProvider,updateData,whereData,metadataEntityPO.getEntityTableName());
                    Map<String,Object> updateDataMap = new HashMap<>();
                    // The merged map holds the row's old values overlaid with the new link values,
                    // and it becomes currData for the next level.
                    updateDataMap.putAll(dataMap);
                    updateDataMap.putAll(updateData);
                    recursionUpdateChildData (dataMap, updateDataMap, metadataEntityPO,  platCode,  tokenId, dataResourceCategory);
                }
            }
        }

    }

    /**
     * 根据where数据更新表数据
     */
    private void updateByWhereData(DataStructProvider dataStructProvider,Map<String,Object> updateData,Map<String,Object> whereData,String tableName){
        StringBuilder updateSql = new StringBuilder();
        // Builds UPDATE <table> set a=1,b='x' where 1=1 and k = 'v'. The table is quoted using
        // getDbType and the columns using the data source type. The counter leaves the comma off
        // the last assignment, and updateData must not be empty or the statement has no SET list.
        updateSql.append("UPDATE ")
                .append(handleField(dataStructProvider.getDbType(), tableName))
                .append(" set ");
        int i =0;
        for(String key:updateData.keySet()){
            if(i==updateData.size()-1){
                updateSql.append(handleField(dataStructProvider.currentDataSource.getType(), key)).append("=").append(handleData(updateData.get(key), dataStructProvider.currentDataSource.getType()));
            }else {
                updateSql.append(handleField(dataStructProvider.currentDataSource.getType(), key)).append("=").append(handleData(updateData.get(key), dataStructProvider.currentDataSource.getType())).append(",");
            }
            i++;
        }
        updateSql.append(" where 1=1 ");
        for (String key : whereData.keySet()){
            updateSql.append(" and ").append(handleField(dataStructProvider.currentDataSource.getType(), key)).append(handleNull(whereData.get(key), dataStructProvider.currentDataSource.getType()));
        }
        dataStructProvider.execQuery(updateSql.toString());
    }
    private Object handleNull(Object value, String dbType){
        // A null old value becomes " is null", so rows whose link column is empty are matched.
        if(value==null){
            return " is null";
        }
        return " = " + handleData(value, dbType);
    }

    /**
     * 删除文件表和子表子表相关信息
     */
    private void deleteFileAndChildTableData(SaveFillInTheDataDTO saveFillInTheDataDTO, ResAndDataDirectoryDTO resAndDataDirectoryDTO) {
        // One relation cache is shared across all child tables of the request.
        Map<Long, Map> childMetadataEntityMap = new HashMap<>();
        //删除主表的文件数据
        if (!CollectionUtils.isEmpty(saveFillInTheDataDTO.getMasterTable().getDeleteFileIdList())) {
            // Master file ids are deleted through the file table id that the master DTO carries.
            deleteFileTableData(saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getMasterTable().getFileTableId(), saveFillInTheDataDTO.getMasterTable().getDeleteFileIdList(), saveFillInTheDataDTO.getDataResourceCategory(), resAndDataDirectoryDTO.getSpecialDatabaseId());
        }
        //删除子表数据
        if (!CollectionUtils.isEmpty(saveFillInTheDataDTO.getChildTable())) {
            for (InsertChildTableDataDTO insertChildTableDataDTO : saveFillInTheDataDTO.getChildTable()) {
                //获取子表本次要删除的 旧的 数据
                List<Map<String, Object>> masterDataList = getTableDataByIdList(insertChildTableDataDTO.getTableName(), insertChildTableDataDTO.getDeleteTableDataIdList(), saveFillInTheDataDTO.getTokenId(), insertChildTableDataDTO.getDataSourceId(), saveFillInTheDataDTO.getDirPlatCode());
                // The entity is loaded even when no child rows are listed for deletion, and the
                // file ids below are handled in either case.
                MetadataEntityPO metadataEntity = MetadataManager.selectEntityByEntityId(insertChildTableDataDTO.getEntityId(), saveFillInTheDataDTO.getDataResourceCategory(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getTokenId());
                //子子表级联删除
                if (!CollectionUtils.isEmpty(masterDataList)) {
                    for (Map masterData : masterDataList) {
                        //递归删除子表数据
                        recursionDeleteChildData(saveFillInTheDataDTO.getDirPlatCode(), metadataEntity, saveFillInTheDataDTO.getTokenId(), masterData, childMetadataEntityMap, saveFillInTheDataDTO.getDataResourceCategory());
                    }
                    //删除文件表文件
                    deleteFileTableData(metadataEntity, saveFillInTheDataDTO.getDirPlatCode(), masterDataList, saveFillInTheDataDTO.getTokenId(),saveFillInTheDataDTO.getDataResourceCategory());
                    //删除子表记录
                    DataStructProvider dataStructProvider = getDataStructProvider(saveFillInTheDataDTO.getTokenId(), insertChildTableDataDTO.getDataSourceId(), saveFillInTheDataDTO.getDirPlatCode());
                    execQueryDeleteSql(insertChildTableDataDTO.getTableName(), masterDataList, dataStructProvider, metadataEntity.getEntityId(), saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory());
                    //发送删除记录消息
                    deleteDataSendRecordMsg(masterDataList.size(), metadataEntity.getEntityId(), saveFillInTheDataDTO.getDirPlatCode(), saveFillInTheDataDTO.getDataResourceCategory());
                }
                // Child file rows the user removed are deleted last, even when no child rows were
                // deleted.
                deleteFileTableData(saveFillInTheDataDTO.getTokenId(), saveFillInTheDataDTO.getDirPlatCode(), insertChildTableDataDTO.getFileTableId(), insertChildTableDataDTO.getDeleteFileIdList(), saveFillInTheDataDTO.getDataResourceCategory(), resAndDataDirectoryDTO.getSpecialDatabaseId());
            }
        }
    }

    private void deleteFileTableData(String tokenId, String platCode, Long fileTableId, List<String> deleteFileIdList,
                                     Integer dataResourceCategory, Long specialDatabaseId) {
        // A null table id or an empty id list means there is nothing to delete.
        if (fileTableId == null || CollectionUtils.isEmpty(deleteFileIdList)) {
            return;
        }
        // The file table must exist, since its data source and name are read directly.
        FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(fileTableId, platCode, dataResourceCategory, tokenId);
        DataStructProvider dataStructProvider = this.getDataStructProvider(tokenId, fileInfoTable.getDataSourceId(), platCode);
        StringBuilder updateSql = new StringBuilder();
        StringBuilder whereSql = new StringBuilder();
        whereSql.append(" and ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=0").append(" and ")
                .append(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)).append(" in ").append(toIdInList(deleteFileIdList));
        // 生成更新SQL
        String fileTableName = this.handleField(dataStructProvider.getDbType(), fileInfoTable.getFileTableName());
        updateSql.append("UPDATE ").append(fileTableName).append(" set ").append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=1").
                append(" where 1=1 and ").append(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)).append(" in ").
                append(toIdInList(deleteFileIdList));
        // This select must run before the update below, because its filter keeps only rows with
        // the delete flag at 0. Once those rows are flagged they would no longer be found, and the
        // file and history cleanup would get nothing.
        List<Map<String, Object>> fileDataList = dataStructProvider.selectData(fileInfoTable.getFileTableName(), whereSql.toString());
        dataStructProvider.execQuery(updateSql.toString());
        // Flags the fetched copies as deleted so the history and log calls below see the same
        // state the update just wrote.
        handleFileData(fileDataList);
        if (!CollectionUtils.isEmpty(fileDataList)) {
            // One client serves every row and is closed after the loop. An exception on any row
            // ends the loop, so the remaining files are not removed. It is only logged, and the
            // delete log below still runs.
            try (
                    FileOperationClient client = chunkUploadService.getDCFileOperationClient();
            ) {
                for (Map fileTableData : fileDataList) {
                    client.deleteFile(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH).toLowerCase()).toString(), fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME).toLowerCase()).toString());
                    // History cleanup is started per row on the common pool and not awaited. Its
                    // failures never reach this method.
                    CompletableFuture.runAsync(() -> historyTableManager.batchDeleteData(dataStructProvider, fileInfoTable.getFileTableName(),
                            Collections.singletonList(fileTableData), platCode, tokenId, DCConst.TableType.FILETABLE, getFileTablePKFieldList(fileInfoTable, platCode)));
                }
            } catch (Exception e) {
                LogHelper.error("文件删除发生异常", ExceptionUtil.getStackTraceMsg(e));
            }
            sysDeleteBaseLog(fileDataList, fileInfoTable.getFileTableName(), null, tokenId, true, platCode);
        }
        // For the RES category, browse data is removed by the requested ids even when no matching
        // rows were found above.
        if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
            IDataBrowse dataBrowse = ServiceUtil.getDataBrowseManager(platCode, IDataBrowse.class);
            dataBrowse.deleteBySysFileId(deleteFileIdList, specialDatabaseId, platCode, tokenId);
        }
    }

    /**
     * Each id is parsed as a Long and written back as text, so only plain numbers reach the SQL.
     * For example, [" 7", "12"] becomes "(7, 12)". A non-numeric id throws NumberFormatException.
     * An empty list gives "()", which is why callers return early on empty input.
     */
    private static String toIdInList(List<?> idList) {
        return idList.stream()
                .map(id -> String.valueOf(Long.parseLong(String.valueOf(id).trim())))
                .collect(Collectors.joining(", ", "(", ")"));
    }

    private void handleFileData(List<Map<String, Object>> fileDataList) {
        // Marks each copied row with the delete flag set to 1 under the base delete-flag name. The
        // database is not touched.
        for (Map<String, Object> map : fileDataList) {
            map.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), 1);
        }
    }

    /**
     * Returns null rather than an empty list when no ids are given. Rows are matched on the file
     * dbid field and must not be flagged deleted. In GUID mode the ids are UUIDs, written as text.
     */
    private List<Map<String, Object>> getTableDataByIdList(String tableName, List<String> deleteIdList, String tokenId, Long datasourceId, String platCode) {
        if (CollectionUtils.isEmpty(deleteIdList)) {
            return null;
        }
        DataStructProvider dataStructProvider = this.getDataStructProvider(tokenId, datasourceId, platCode);
        StringBuilder whereSql = new StringBuilder();
        // The ids are matched on the file DBID column of the given table, and flagged rows are
        // excluded.
        whereSql.append(" and ").
                append(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE)).append("=0 and ").
                append(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID)).
                append(" in ").append(DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode) ? deleteIdList.stream()
                        .map(id -> "'" + UUID.fromString(String.valueOf(id).trim()) + "'").collect(Collectors.joining(", ", "(", ")")) : toIdInList(deleteIdList));
        List<Map<String, Object>> dataList = dataStructProvider.selectData(tableName, whereSql.toString());
        return dataList;
    }

    private ResultEntity conductFileTable(List<ResAndDataFileFieldDTO> fileInfoFieldList, List<String> primaryKeyList,
                                          FileInfoTablePO fileInfoTable, List<InsertFileTableDTO> fileTableDTOList, Integer mode,
                                          String userName, String tokenId, Map<String, Object> filedPrimaryKeyData, Long userId,
                                          Map idMap, Map<Object, List<Map<String, Object>>> lzdcSysDbidAndDataMap, String platCode,
                                          Integer dataResourceCategory, ResAndDataDirectoryDTO resAndDataDirectoryDTO, Long entityId,
                                          Long formTemplateId, String sourceType, UserInfoDTO userInfo, List<String> delFileIds) {
        try {
            // Saves a directory's file rows: it builds a provider for the file table, applies the
            // requested deletions, then inserts or updates each submitted file row.
            DataSourceVO dataSourceVO = null;
            if (fileInfoTable.getDataSourceId() != null) {
                dataSourceVO = (DataSourceVO) (this.dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTable.getDataSourceId(), platCode, tokenId).getObj());
            }
            // When the file table has no data source id, dataSourceVO stays null and Spring's
            // copyProperties throws. The catch below then reports it as a failed save.
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
            ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
            // A non-zero code means no provider could be built. That result is returned as it is.
            if (!getDataBaseProviderRet.getCode().equals(0)) {
                return getDataBaseProviderRet;
            }
            // The provider built here is passed to every insert and deletion below.
            DataStructProvider dataStructProvider = (DataStructProvider) getDataBaseProviderRet.getObj();
            // Requested deletions run before any insert. They happen only if at least one of the
            // ids still exists in the file table.
            if (!CollectionUtils.isEmpty(delFileIds)) {
                List<Map<String, Object>> delFileTableDataData = this.getFileListByFileIds(fileInfoTable.getFileTableName(), dataStructProvider, delFileIds);
                if (!CollectionUtils.isEmpty(delFileTableDataData)) {
                    //删除文件表数据
                    this.deleteFileByFileIds(fileInfoTable.getFileTableName(), delFileIds, dataStructProvider, entityId, tokenId, platCode, dataResourceCategory);
                    // Browse data and structured data are removed only for the RES category.
                    if (DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
                        IDataBrowse dataBrowse = ServiceUtil.getDataBrowseManager(platCode, IDataBrowse.class);
                        dataBrowse.deleteBySysFileId(delFileIds, resAndDataDirectoryDTO.getSpecialDatabaseId(), platCode, tokenId);
                        // 删除文件结构化数据
                        this.delFileResStructuredData(delFileTableDataData, fileInfoTable, platCode, tokenId);
                    }
                    //删除文件
                    if (!CollectionUtils.isEmpty(delFileTableDataData)) {
                        // Stored files are removed on another thread after the table rows are
                        // gone. Any failure there is only logged.
                        AsyncExecuteUtil.submit(() -> delFtpFiles(sourceType, dataStructProvider, delFileTableDataData));
                    }
                }
            }
            // Stops at the first failed insert. Rows saved before it are not undone here.
            for (InsertFileTableDTO insertFileTableDTO : fileTableDTOList) {
                // Each row is inserted or updated according to whether a stored row with its file
                // id exists.
                boolean result = insertFileTableAndSaveFile(fileInfoFieldList, primaryKeyList, insertFileTableDTO,
                        userName, fileInfoTable, dataStructProvider, tokenId, filedPrimaryKeyData, userId, idMap,
                        lzdcSysDbidAndDataMap, platCode, dataResourceCategory, resAndDataDirectoryDTO, entityId, formTemplateId,
                        sourceType, userInfo);
                if (!result) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INSERT_DATA_FILE_TABLE_FAILED.getCode(), "文件信息表【" + fileInfoTable.getFileTableName() + "】保存失败");
                }
            }
        } catch (Exception e) {
            LogHelper.error(ExceptionUtil.getStackTraceMsg(e));
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SAVE_THE_DATA_FILLING_FILE_TABLE_FAILED.getCode(), String.format("数据填报文件表%s保存失败", fileInfoTable.getFileTableName()));
        }
        return ResultEntity.successMessage(null);
    }

    private void delFtpFiles(String sourceType, DataStructProvider dataStructProvider, List<Map<String, Object>> delFileTableDataData) {
        // The outer catch only covers failures outside the inner try.
        try {
            try (
                    FileOperationClient client = chunkUploadService.getDCFileOperationClient();
            ) {
                for (Map oldDataMap : delFileTableDataData) {
                    // For a kingbase source the row keys are read in lower case. Other types use
                    // the field names exactly as SysFieldHelper returns them.
                    if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("kingbase")) {//人大金仓
                        client.deleteFile(oldDataMap.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH).toLowerCase()).toString(),
                                oldDataMap.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME).toLowerCase()).toString());
                        // For intelligent creation, the temp file record matching the deleted
                        // file's full name is updated through the default code's DAO.
                        if (DCConst.SourceType.INTELLIGENT_CREATION.equals(sourceType)) {
                            ICollectionToolDao collectionToolDao = ServiceUtil.getCollectionToolDao(this.getDefaultCode(), ICollectionToolDao.class);
                            collectionToolDao.updateTempFileState(oldDataMap.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME).toLowerCase()).toString());
                        }
                    } else {
                        client.deleteFile(oldDataMap.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH)).toString(),
                                oldDataMap.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME)).toString());
                        if (DCConst.SourceType.INTELLIGENT_CREATION.equals(sourceType)) {
                            ICollectionToolDao collectionToolDao = ServiceUtil.getCollectionToolDao(this.getDefaultCode(), ICollectionToolDao.class);
                            collectionToolDao.updateTempFileState(oldDataMap.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME)).toString());
                        }
                    }
                }
            } catch (Exception e) {
                LogHelper.error("文件删除发生异常", ExceptionUtil.getStackTraceMsg(e));
            }
        } catch (Exception e) {
            LogHelper.error("文件删除发生异常", ExceptionUtil.getStackTraceMsg(e));
        }
    }

    private void delFileResStructuredData(List<Map<String, Object>> delFileTableDataData, FileInfoTablePO fileInfoTable, String platCode, String tokenId) {
        // Reads the lower-case file id key directly. A row without it throws NullPointerException,
        // and a non-numeric value fails in Long.valueOf below.
        List<String> fileIdList = delFileTableDataData.stream().map(s -> (s.get("lzdc_sys_file_id").toString())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(fileIdList)) {
            FileOperationClient dcFileOperationClient = chunkUploadService.getDCFileOperationClient();
            for (String fileId : fileIdList) {
                resStructuredService.delFileResStructuredData(dcFileOperationClient, Long.valueOf(fileId), fileInfoTable.getFileTableId(), platCode, tokenId);
            }
        }
    }

    /**
     * Selects the file table rows whose dbid equals the given value.
     */
    private List<Map<String, Object>> getFileTableDataByDbid(DataStructProvider dataStructProvider, Object lzdc_sys_dbid, String fileTableName) {
        // Built with isSelect true, so only rows not flagged deleted are returned.
        Map<String, Object> tableData = new HashMap<>();
        tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID), lzdc_sys_dbid);
        return dataStructProvider.selectData(fileTableName, getWhereSql(tableData, true, dataStructProvider.currentDataSource.getType()));
    }

    private boolean insertFileTableAndSaveFile(List<ResAndDataFileFieldDTO> fileInfoFieldList, List<String> primaryKeyList,
                                               InsertFileTableDTO insertFileTableDTO, String userName, FileInfoTablePO fileInfoTable,
                                               DataStructProvider dataStructProvider, String tokenId, Map<String, Object> filedPrimaryKeyData,
                                               Long userId, Map idMap, Map<Object, List<Map<String, Object>>> lzdcSysDbidAndDataMap,
                                               String platCode, Integer dataResourceCategory, ResAndDataDirectoryDTO resAndDataDirectoryDTO,
                                               Long entityId, Long formTemplateId, String sourceType, UserInfoDTO userInfo) {
        boolean result = true;
        //通过fileId查询之前的关联数据
        Map<String, Object> curDetailData = null;
        // The existing row is looked up only when both file id and dbid are present. Reassigning
        // primaryKeyList stays local, but filedPrimaryKeyData is the caller's map and keeps the
        // file id entry afterwards.
        if (insertFileTableDTO.getLzdc_sys_file_id() != null && insertFileTableDTO.getLzdc_sys_dbid() != null) {
            primaryKeyList = new ArrayList<>();
            primaryKeyList.add("LZDC_SYS_FILE_ID".toLowerCase());
            filedPrimaryKeyData.put("LZDC_SYS_FILE_ID".toLowerCase(), insertFileTableDTO.getLzdc_sys_file_id());
            String whereSql = getWhereSql(primaryKeyList, filedPrimaryKeyData, true, dataStructProvider.currentDataSource.getType());
            List<Map<String, Object>> files = dataStructProvider.selectData(fileInfoTable.getFileTableName(), whereSql);
            // If several rows match, only the first is taken as the existing detail.
            if (!CollectionUtils.isEmpty(files)) {
                curDetailData = files.get(0);
            }
        }
        // The current detail decides between insert and update in the next step.
        result = insertBaseFileTableAndSaveFile(fileInfoFieldList, insertFileTableDTO, userName, fileInfoTable,
                dataStructProvider, tokenId,
                filedPrimaryKeyData, userId, idMap, curDetailData, platCode, dataResourceCategory, entityId, resAndDataDirectoryDTO, formTemplateId, sourceType, userInfo);
        return result;
    }

    /**
     * Outside RES the old rows are queried every time. For RES they are cached per dbid, keyed by
     * the dbid's string form, so later rows sharing a dbid reuse one query. A null query result is
     * cached as well and is not queried again.
     */
    private List<Map<String, Object>> getOldFileTableData(Integer dataResourceCategory, List<String> primaryKeyList, Map<String,
            Object> filedPrimaryKeyData, String fileTableName, DataStructProvider dataStructProvider, Map idMap,
                                                          Map<Object, List<Map<String, Object>>> lzdcSysDbidAndDataMap) {
        // For two file rows under master DBID 42, the first call stores the query result under
        // "42" and the second reads it back.
        if (!DCConst.DataResourceCategory.RES.equals(dataResourceCategory)) {
            String whereSql = getWhereSql(primaryKeyList, filedPrimaryKeyData, true, dataStructProvider.currentDataSource.getType());
            return dataStructProvider.selectData(fileTableName, whereSql);
        }
        if (lzdcSysDbidAndDataMap.containsKey(idMap.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).toString())) {
            return lzdcSysDbidAndDataMap.get(idMap.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).toString());
        } else {
            lzdcSysDbidAndDataMap.put(idMap.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).toString(),
                    this.getFileTableDataByDbid(dataStructProvider, idMap.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)), fileTableName));
            return lzdcSysDbidAndDataMap.get(idMap.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)).toString());

        }

    }

    private Map checkFileDataIsCanDelete(List<Map<String, Object>> detailData, Object lzdc_sys_file_id) {
        if (!CollectionUtils.isEmpty(detailData)) {
            for (Map<String, Object> data : detailData) {
                // Ids are compared as text, so a Long 5 matches "5". Returns null when the list is
                // empty or nothing matches. A null file id throws once the list is non-empty.
                if (data.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)).toString().equals(lzdc_sys_file_id.toString())) {
                    return data;
                }
            }
        }
        return null;
    }

    private boolean insertBaseFileTableAndSaveFile(List<ResAndDataFileFieldDTO> fileInfoFieldList,
                                                   InsertFileTableDTO insertFileTableDTO, String userName,
                                                   FileInfoTablePO fileInfoTable, DataStructProvider dataStructProvider,
                                                   String tokenId, Map<String, Object> filedPrimaryKeyData, Long userId, Map idMap,
                                                   Map curDetailData, String platCode, Integer dataResourceCategory, Long entityId,
                                                   ResAndDataDirectoryDTO resAndDataDirectoryDTO, Long formTemplateId, String sourceType,
                                                   UserInfoDTO userInfo) {
        // Converts field types in both the row data and the shared key map before saving. The key
        // map is changed in place and reused across rows.
        processFiledType(fileInfoFieldList, insertFileTableDTO.getInsertFileTableData());
        processFiledType(fileInfoFieldList, filedPrimaryKeyData);
        // For intelligent creation, true is always returned, whatever the save reports.
        if (DCConst.SourceType.INTELLIGENT_CREATION.equals(sourceType)) {
            this.saveFileTableDate(insertFileTableDTO.getInsertFileTableData(), dataStructProvider, userName, fileInfoTable, tokenId,
                    platCode, null, filedPrimaryKeyData, userId, idMap, null, dataResourceCategory, entityId, resAndDataDirectoryDTO,
                    formTemplateId, sourceType, insertFileTableDTO.getFileId(), userInfo);
            return true;
        }
        // A new upload has a temp file id and no existing row. The temp record is updated only
        // after the save succeeds, and a failed save returns false first.
        if (insertFileTableDTO.getFileId() != null && curDetailData == null) {
            // The temp record must exist, since it supplies name, size and path for the new row.
            TempFilePO tempFile = baseDao.load(insertFileTableDTO.getFileId(), TempFilePO.class);
            boolean result = this.saveFileTableDate(insertFileTableDTO.getInsertFileTableData(), dataStructProvider, userName,
                    fileInfoTable, tokenId, platCode, tempFile,
                    filedPrimaryKeyData, userId, idMap, null, dataResourceCategory, entityId, resAndDataDirectoryDTO, formTemplateId, null, null, null);
            if (!result) {
                return false;
            }
            tempFile.setIsTempFile(DCConst.TRUE);
            baseDao.updateSelective(tempFile);
        } else {
            // Updates an existing row; a failed save returns false.
            return this.saveFileTableDate(insertFileTableDTO.getInsertFileTableData(), dataStructProvider, userName, fileInfoTable,
                    tokenId, platCode, null, filedPrimaryKeyData, userId, idMap, curDetailData, dataResourceCategory, entityId,
                    resAndDataDirectoryDTO, formTemplateId, null, null, null);
        }
        return true;
    }

    /**
     * 按字段类型转换表数据中的值
     */
    private void processFiledType(List<ResAndDataFileFieldDTO> fileInfoFieldList, Map<String, Object> tableData) {
        if (tableData != null && !tableData.isEmpty()) {
            for (FileInfoFieldPO fileInfoFieldPO : fileInfoFieldList) {
                // Putting a value under a key that already exists is not a structural change, so
                // the entry set can be iterated while values are replaced.
                for (Map.Entry<String, Object> entry : tableData.entrySet()) {
                    if (entry.getKey().equals(fileInfoFieldPO.getFieldName()) && entry.getValue() != null) {
                        // Int values are parsed with Integer.valueOf, so "12" becomes 12 and
                        // "12.5" throws.
                        if ("Int".equals(fileInfoFieldPO.getFieldType())) {
                            tableData.put(entry.getKey(), Integer.valueOf(entry.getValue().toString()));
                            continue;
                        }
                        if (!"Long".equals(fileInfoFieldPO.getFieldType())
                                && !"Numeric".equals(fileInfoFieldPO.getFieldType())) {
                            // A DateTime that does not match yyyy-MM-dd HH:mm:ss is logged and
                            // left as text. Types other than these four are left as they are.
                            if ("DateTime".equals(fileInfoFieldPO.getFieldType())) {
                                try {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = sdf.parse(entry.getValue().toString());
                                    tableData.put(entry.getKey(), date);
                                } catch (Exception e) {
                                    LogHelper.error("\u8f6c\u6362\u7c7b\u578b\u5931\u8d25");
                                }
                            }
                            continue;
                        }
                        // Long becomes Long, so "42" becomes 42L, and Numeric a BigDecimal, so
                        // "9.50" keeps its decimals. A value that does not parse throws
                        // NumberFormatException, which is not caught here.
                        tableData.put(entry.getKey(), "Numeric".equals(fileInfoFieldPO.getFieldType())
                                ? new BigDecimal(entry.getValue().toString()) : Long.valueOf(entry.getValue().toString()));
                    }
                }
            }
        }
    }

    /**
     * 保存文件表数据，无当前数据时新增，否则按文件ID更新
     */
    private boolean saveFileTableDate(Map tableData, DataStructProvider dataStructProvider, String userName,
            FileInfoTablePO fileInfoTable, String tokenId, String platCode, TempFilePO tempFile,
            Map<String, Object> filedPrimaryKeyData, Long userId, Map idMap, Map curDetailData, Integer isRes,
            Long entityId, ResAndDataDirectoryDTO resAndDataDirectoryDTO, Long formTemplateId, String sourceType,
            Long fileId, UserInfoDTO userInfo) {
        // For intelligent creation the file is fetched by fileId and pushed to FTP, replacing any
        // tempFile passed in; fileId must then be non-null.
        if (DCConst.SourceType.INTELLIGENT_CREATION.equals(sourceType)) {
            // The FTP path comes from the file table alone, since no template id is passed.
            FtpVO ftpPathVO = getFtpPath(null, fileInfoTable.getFileTableId(), platCode,
                    isRes, tokenId);
            tempFile = downloadFileAndUploadToFtp(fileId.toString(), tokenId, ftpPathVO.getFtpPathSave(), FILE_PATH,
                    userInfo);
        }
        // A null or empty map is replaced by a fresh one, so in that case the caller's map never
        // sees the system fields written below.
        if (tableData == null || tableData != null && tableData.isEmpty()) {
            tableData = new HashMap<>();
        }
        Date now = new Date(System.currentTimeMillis());
        // A null curDetailData means a new row: the id, start time, DBID, creation year and
        // creator are set only here and never overwritten on update.
        if (curDetailData == null) {
            // New file ids come from WorkerId as Long values.
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID), WorkerId.getNextId(Long.class));
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME), now);
            // The file row is linked to its data row through the DBID held in idMap.
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID),
                    idMap.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)));
            // The creation year is stored as text, taken from the current calendar year.
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATE_YEAR),
                    String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_ID), userId);
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_NAME), userName);
        }
        // The modify time is refreshed on both insert and update.
        tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME), now);
        if (tempFile != null) {
            // Full name and storage name both get the generated file name, and the name field gets
            // the temp record's OriginalFileName.
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME), tempFile.getFileName());
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.NAME), tempFile.getOriginalFileName());
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.STORAGE_NAME), tempFile.getFileName());
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.EXT), tempFile.getFileExt());
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SIZE), tempFile.getFileSize());
            tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH), tempFile.getFtpPath());
            // Relative path is the text after the last "/", so "/res/2/a.pdf" gives "a.pdf"; a
            // path with no "/" has lastIndexOf -1 and is kept whole.
            if (tempFile.getFtpPath() != null) {
                // 相对路径取FTP路径最后一个"/"之后的部分
                tableData.put(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.RELATIVE_PATH),
                        tempFile.getFtpPath()
                        .substring(tempFile.getFtpPath().lastIndexOf("/") + 1, tempFile.getFtpPath().length()));
            }
        }
        try {
            ResultEntity saveResult = null;
            if (curDetailData == null) {
                saveResult = dataStructProvider.executeInsertSql(fileInfoTable.getFileTableName(), tableData);
                // On insert the thumbnail and record messages are sent before saveResult is
                // checked, so they go out even when the insert reports a non-zero code.
                newUploadFileSendMsg(fileInfoTable.getFileTableId(), isRes,
                        Long.valueOf(tableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID)).toString()),
                        tokenId);
                // The record message marks the data as form-based only when a form template id was
                // given.
                insertDataSendRecordMsg(formTemplateId != null ? DCConst.TRUE : DCConst.FALSE, true,
                        fileInfoTable.getFileTableId(), platCode, isRes);
            } else {
                // Updates are keyed only on lzdc_sys_file_id taken from curDetailData. The key is
                // written into the caller's filedPrimaryKeyData map.
                List<String> primaryKeyList = new ArrayList<>();
                // The key is "lzdc_sys_file_id", so curDetailData must use lowercase column names
                // for the lookup to find a value.
                primaryKeyList.add("LZDC_SYS_FILE_ID".toLowerCase());
                filedPrimaryKeyData.put("LZDC_SYS_FILE_ID".toLowerCase(),
                        curDetailData.get("LZDC_SYS_FILE_ID".toLowerCase()));
                String whereSql = getWhereSql(primaryKeyList, filedPrimaryKeyData, false,
                        dataStructProvider.currentDataSource.getType());
                saveResult = dataStructProvider.executeUpdateSql(fileInfoTable.getFileTableName(), tableData, whereSql);
            }
            Map finalTableData = tableData;
            // The history backup runs asynchronously and is started whatever the save result, and
            // before it is checked. finalTableData exists because tableData is reassigned above
            // and a lambda needs an effectively final variable.
            CompletableFuture.runAsync(() -> historyTableManager.batchBackup(dataStructProvider,
                    fileInfoTable.getFileTableName(), Collections.singletonList(finalTableData), platCode, tokenId,
                    DCConst.TableType.FILETABLE, getFileTablePKFieldList(fileInfoTable, platCode),
                    fileInfoTable.getFileTableId(), true, isRes));
            // The add log is published on both the insert and the update path.
            sysAddBaseLog(tableData, fileInfoTable.getFileTableName(), tokenId, platCode);
            // A non-zero code reports failure after the backup and the log were already started.
            if (saveResult.getCode().intValue() != 0) {
                return false;
            }
            // The Mongo document and AI analysis are written only for resource data and only after
            // the row saved with code 0.
            if (DCConst.DataResourceCategory.RES.equals(isRes)) {
                insertResFileMongo(platCode, tokenId, tableData, resAndDataDirectoryDTO, entityId);
            }
            return true;
        } catch (Exception e) {
            LogHelper.error(ExceptionUtil.getStackTraceMsg(e));
            return false;
        }
    }

    /**
     * 新上传文件后发送生成缩略图消息
     */
    private void newUploadFileSendMsg(Long fileTableId, Integer dataResourceCategory, Long fileId, String tokenId) {
        // A failure to build or publish the message is logged and swallowed, so it never fails the
        // file save.
        try {
            // Reflection creates the message objects, and any failure falls into the catch below.
            GenerateThumbnailMsg msg = GenerateThumbnailMsg.class.newInstance();
            GenerateThumbnailMsg.GenerateThumbnailEntity generateThumbnailEntity = GenerateThumbnailMsg.GenerateThumbnailEntity.class
                    .newInstance();
            generateThumbnailEntity.setFileTableId(fileTableId);
            generateThumbnailEntity.setDataResourceCategory(dataResourceCategory);
            // Each message carries one entity with a single file id.
            generateThumbnailEntity.setFileIdList(Collections.singletonList(fileId));
            msg.setGenerateThumbnailEntityList(Collections.singletonList(generateThumbnailEntity));
            RabbitMQUtil.publish("DC.Resource.generateThumbnail", msg);
        } catch (Exception e) {
            LogHelper.error("\u65b0\u4e0a\u4f20\u6587\u4ef6\u65f6 \u53d1\u9001\u6d88\u606f\u5904\u7406\u62a5\u9519",
                    ExceptionUtil.getStackTraceMsg(e));
        }
    }

    /**
     * 将资源文件信息写入Mongo并触发AI分析
     */
    private void insertResFileMongo(String platCode, String tokenId, Map fileTableData,
            ResAndDataDirectoryDTO resAndDataDirectoryDTO, Long entityId) {
        ResFileDocument resFileDocument = new ResFileDocument();
        resFileDocument.setDirectoryId(resAndDataDirectoryDTO.getDirectoryId());
        resFileDocument.setEntityId(entityId);
        resFileDocument.setFileTableId(resAndDataDirectoryDTO.getFileTableId());
        resFileDocument.setResourcePath(resAndDataDirectoryDTO.getDirectoryPath());
        resFileDocument.setPlatCode(platCode);
        resFileDocument.setSpecialDatabaseId(resAndDataDirectoryDTO.getSpecialDatabaseId());
        // Every field read through toString must be present in the map; a missing one throws
        // NullPointerException, which saveFileTableDate catches and turns into false after the row
        // is already saved.
        resFileDocument.setSysDbid(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID))
                .toString());
        resFileDocument.setSysFileFullName(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME))
                .toString());
        resFileDocument.setSysFileExt(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.EXT))
                .toString());
        resFileDocument.setSysFileRelativePath(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.RELATIVE_PATH))
                .toString());
        resFileDocument.setSysFileCreateYear(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATE_YEAR))
                .toString());
        resFileDocument.setSysFileCreaterName(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_NAME))
                .toString());
        resFileDocument.setSysStartTime((Date) fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME)));
        resFileDocument.setSysFileCreaterId(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_ID))
                .toString());
        Object value = fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SIZE));
        // Size may arrive as Integer or Long and is widened to long; any other type leaves the
        // size unset.
        if (value instanceof Integer) {
            resFileDocument.setSysFileSize(((Integer) value).longValue());
        } else if (value instanceof Long) {
            resFileDocument.setSysFileSize((Long) value);
        }
        resFileDocument.setSysFileStorageName(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.STORAGE_NAME))
                .toString());
        resFileDocument.setSysFileName(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.NAME))
                .toString());
        resFileDocument.setSysFileId(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID))
                .toString());
        resFileDocument.setSysFilePath(fileTableData.get(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH))
                .toString());
        ((IDataBrowse) ServiceUtil.getDataBrowseManager(platCode, IDataBrowse.class))
                .insertResFileMongo(resFileDocument, platCode, tokenId);
        // The entity is reloaded as a RES entity to read its AI analysis settings, after the
        // document was stored through the data browse manager.
        aiAnalysis(resFileDocument,
                MetadataManager.selectEntityByEntityId(entityId, DCConst.DataResourceCategory.RES, platCode, tokenId),
                platCode, tokenId);
    }

    /**
     * 按实体的AI分析配置对文件发起分析
     */
    private void aiAnalysis(ResFileDocument resFileDocument, ResAndDataEntityDTO entity, String platCode,
            String tokenId) {
        // Nothing happens when the entity is missing or has no AI analysis configuration.
        if (entity != null && !StringUtils.isEmpty(entity.getEntityAiAnalysis())) {
            try {
                // A malformed configuration throws and is logged, and the file save is not
                // affected.
                AiAnalysisConfigDTO config = JSON.parseObject(entity.getEntityAiAnalysis(),
                        AiAnalysisConfigDTO.class);
                AiAnalysisDTO param = new AiAnalysisDTO();
                // The file id must be numeric; ids produced by WorkerId satisfy this.
                param.setFileId(Long.valueOf(resFileDocument.getSysFileId()));
                param.setFileTableId(resFileDocument.getFileTableId());
                param.setEntityId(entity.getEntityId());
                param.setEntityName(entity.getEntityName());
                param.setDataSysDbid(resFileDocument.getSysDbid());
                param.setSpecialDatabaseId(resFileDocument.getSpecialDatabaseId());
                param.setDataResourceCategory(DCConst.DataResourceCategory.RES);
                param.setCollectMode(resFileDocument.getCollectMode());
                param.setPlatCode(platCode);
                param.setTokenId(tokenId);
                if (Boolean.TRUE.equals(config.getIsOpen()) && !CollectionUtils.isEmpty(config.getAiAnalysisValue())) {
                    List<String> modelCodes = config.getAiAnalysisValue().stream()
                            .map(AiAnalysisConfigDTO.AiAnalysisModel::getModelCode).collect(Collectors.toList());
                    // Analysis starts only when chapter splitting or outline extraction is among
                    // the models, and then every configured model code is passed on.
                    if (modelCodes.contains(DCConst.AIAnalysisModel.CHAPTER_SPLITTING)
                            || modelCodes.contains(DCConst.AIAnalysisModel.EXTRACT_OUTLINE)) {
                        param.setAiAnalysisModel(modelCodes);
                        resStructuredService.aiAnalysisAsynch(param, platCode, tokenId);
                    }
                }
                // The file plan is saved whenever the configuration parses, even if analysis is
                // switched off.
                resStructuredService.saveFilePlanAsynch(param, platCode, tokenId);
            } catch (Exception e) {
                LogHelper.error("AI\u667a\u80fd\u5206\u6790\u5f02\u5e38", ExceptionUtil.getStackTraceMsg(e));
            }
        }
    }

    /**
     * 根据主子表字段关系，将主表关联字段的值写入子表数据
     */
    private void addValueChildTableField(InsertTableDataDTO masterTable, List<InsertChildTableDataDTO> childTableList,
            List<String> childReferenceFieldList, String platCode, Integer dataResourceCategory, String tokenId) {
        // Relations are resolved from the master entity on each call, and unresolvable ones are
        // skipped.
        List<MetaEntityRelationsVO> metadataEntityRelationsList = iResAndDataEntityRelation.getChildRelationsByEntityId(masterTable.getEntityId(),
                dataResourceCategory, platCode);
        //获取字段关系
        List<FieldRelationshipVO> fieldRelationshipList = new ArrayList<>();
        for (MetaEntityRelationsVO metadataEntityRelations : metadataEntityRelationsList) {
            FieldRelationshipVO fieldRelationship = getFieldRelationshipList(metadataEntityRelations.getPkInfoItemId(),
                    metadataEntityRelations.getFkInfoItemId(), platCode, tokenId, dataResourceCategory);
            if (fieldRelationship != null) {
                fieldRelationshipList.add(fieldRelationship);
            }
        }
        for (FieldRelationshipVO fieldRelationshipVO : fieldRelationshipList) {
            for (InsertChildTableDataDTO childTable : childTableList) {
                if (childTable.getEntityId().equals(fieldRelationshipVO.getChildEntityId())) {
                    if (childTable.getChildReferenceFieldList() != null) {
                        // Child field names are appended; calling this twice on the same child
                        // tables adds the same names again.
                        childTable.getChildReferenceFieldList().add(fieldRelationshipVO.getChildFieldName());
                        continue;
                    }
                    childTable.setChildReferenceFieldList(new ArrayList<>());
                    childTable.getChildReferenceFieldList().add(fieldRelationshipVO.getChildFieldName());
                }
            }
        }
        for (InsertChildTableDataDTO childTable : childTableList) {
            for (FieldRelationshipVO fieldRelationship : fieldRelationshipList) {
                if (fieldRelationship.getChildEntityId().equals(childTable.getEntityId())) {
                    Object filedValue = null;
                    // If several master rows hold the master field, the last row wins: rows with 5
                    // then 7 give 7 to every child row.
                    for (Map map : masterTable.getTableDataList()) {
                        // Keys are compared with equals, so the master field name must match the
                        // row key exactly, case included.
                        for (Object key : map.keySet()) {
                            if (key.equals(fieldRelationship.getMasterFieldName())) {
                                filedValue = map.get(key);
                            }
                        }
                    }
                    // The child table's data list must not be null. Rows with no data, or a master
                    // value that is null or absent, are left unchanged.
                    if (!childTable.getTableDataList().isEmpty()) {
                        for (ChildDataDTO childDataDTO : childTable.getTableDataList()) {
                            if (childDataDTO.getTableData() != null && filedValue != null) {
                                childDataDTO.getTableData().put(fieldRelationship.getChildFieldName(), filedValue);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 保存数据
     *
     * @param mode               0 追加 1 覆盖
     */
    private ResultEntity saveData(InsertTableDataDTO insertTableDataDTO, Integer mode, List<String> primaryKeyList,
                                  String userName, String tokenId, boolean isChild, List<String> childReferenceFieldList,
                                  Long formTemplateId, String platCode, List<InsertFileTableDTO> fileTableDTOList,
                                  Integer dataResourceCategory, Long userId) {
        // Holds a single DBID key that each saved row overwrites, so after a batch it holds the
        // last row's id.
        Map idMap = new HashMap<>();
        // The entity is read outside the try, so a failure here propagates to the caller instead
        // of becoming an error result.
        MetadataEntityPO currentMetadataEntity = MetadataManager.selectEntityByEntityId(insertTableDataDTO.getEntityId(),
                dataResourceCategory, platCode, tokenId);
        try {
            DataStructProvider dataStructProvider = getDataStructProvider(tokenId, insertTableDataDTO.getDataSourceId(), platCode);
            // The table's real columns let handFieldColumn add the missing ones as null.
            List<DBColumnDTO> columnList = dataStructProvider.getEntityDbTableStruct(insertTableDataDTO.getTableName(), null);
            // Decides for the whole batch whether new DBIDs are UUID strings or numeric ids.
            boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
            // A null or empty data list writes nothing and returns success with an empty idMap.
            if (insertTableDataDTO.getTableDataList() != null && insertTableDataDTO.getTableDataList().isEmpty() != true) {
                // Only a mode equal to DCConst.FALSE appends. Any other value, including null,
                // takes the cover path.
                if (DCConst.FALSE.equals(mode)) {
                    appendModeInsertData(insertTableDataDTO, columnList, dataStructProvider, isGuid, idMap, userName,
                            formTemplateId, tokenId, platCode, primaryKeyList, dataResourceCategory, userId);
                } else {
                    coverModeSaveData(insertTableDataDTO, primaryKeyList, userName, tokenId, isChild, childReferenceFieldList,
                            formTemplateId, platCode, dataResourceCategory, userId, idMap, currentMetadataEntity, dataStructProvider, columnList, isGuid);
                }
            }
        } catch (Exception e) {
            // Any exception from either mode ends up here and becomes an error result. Child
            // tables get their own status code.
            LogHelper.error(String.format("数据填报表【%s】报错", currentMetadataEntity.getEntityTableName()), ExceptionUtil.getStackTraceMsg(e));
            if (isChild) {
                return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_SAVE_THE_DATA_FILLING_CHILD_TABLE_FAILED.getCode()),
                        String.format("数据填报子表【%s】报错", currentMetadataEntity.getEntityTableName()));
            } else {
                return ResultEntity.errorMessage(Integer.valueOf(StatusCodeEnum.DATA_RESOURCE_SAVE_THE_DATA_FILLING_TABLE_FAILED.getCode()),
                        String.format("数据填报表【%s】报错", currentMetadataEntity.getEntityTableName()));
            }
        }
        return ResultEntity.successMessage(idMap);
    }

    private void coverModeSaveData(InsertTableDataDTO insertTableDataDTO, List<String> primaryKeyList, String userName,
                                   String tokenId, boolean isChild, List<String> childReferenceFieldList,
                                   Long formTemplateId, String platCode, Integer dataResourceCategory, Long userId,
                                   Map idMap, MetadataEntityPO currentMetadataEntity, DataStructProvider dataStructProvider,
                                   List<DBColumnDTO> columnList, boolean isGuid) throws Exception{
        //完成字段的添加
        handFieldColumn(insertTableDataDTO.getTableDataList(), columnList);
        // Cover mode treats each row as an upsert keyed by primaryKeyList: it updates when a match
        // exists and inserts otherwise.
        for (Map tableData : insertTableDataDTO.getTableDataList()) {
            //非mysql数据类型转换
            if (dataStructProvider.currentDataSource.getType().equals("mysql") == false) {
                // Non-mysql sources get typed values in the row itself before the where clause and
                // the insert are built.
                processingType(tableData, insertTableDataDTO.getInformationItemList());
            }
            Map updateChildCoverWhereData = null;
            // For a child table, childReferenceFieldList must not be null, and an empty list skips
            // the parent reference step.
            if (isChild && childReferenceFieldList.isEmpty() == false) {
                //获取子表data中的主表关联字段参数
                updateChildCoverWhereData = insertChildCoverWhereData(tableData, childReferenceFieldList, primaryKeyList);
            }
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), new Date(System.currentTimeMillis()));
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), DCConst.FALSE);
            // With isAdd false, the modify time, sync status, user name, delete flag and interface
            // id are set. removeNotUpdate then strips the user name again, along with the start
            // time and interface user id, when they sit under the base names.
            basePutValue(tableData, userName, false, formTemplateId, dataStructProvider.currentDataSource.getType(), userId);
            // Runs after basePutValue(isAdd=false) so the update never overwrites the creation
            // time, creator id or user name. The insert branch below restores them with
            // isAdd=true.
            removeNotUpdate(tableData);
            // The update uses this converted copy. When the source is mysql, tableData itself
            // keeps the values as sent.
            Map tableExecuteData = new HashMap<>();
            tableExecuteData.putAll(tableData);
            processingType(tableExecuteData, insertTableDataDTO.getInformationItemList());
            // The lookup uses tableData and the update uses the converted copy, and both use
            // primaryKeyList as the WHERE keys.
            List<Map<String, Object>> oldDataList = getOldDataListAndUpdate(isChild, insertTableDataDTO.getTableName(), dataStructProvider,
                    tableExecuteData, primaryKeyList, tableData);
            if (CollectionUtils.isEmpty(oldDataList) == true) {
                // On the insert path, missing columns are added again and a new DBID is generated.
                handFieldColumn(insertTableDataDTO.getTableDataList(), columnList);
                setDbId(isGuid, tableData, idMap);
                basePutValue(tableData, userName, true, formTemplateId, dataStructProvider.currentDataSource.getType(), userId);
                if (isChild) {
                    //子表源数据与需要外边传入的关联字段值的修复
                    processingType(updateChildCoverWhereData, insertTableDataDTO.getInformationItemList());
                    // Parent reference values are applied last, so they overwrite whatever the
                    // child row carried for those fields.
                    tableData.putAll(updateChildCoverWhereData);
                }
                ResultEntity resultEntity = dataStructProvider.executeInsertSql(insertTableDataDTO.getTableName(), tableData);
                // A null result object counts as a failed insert and is turned into an error
                // result by saveData.
                if (resultEntity.getObj() == null) {
                    throw new Exception();
                }
                insertDataSendRecordMsg(formTemplateId != null ? DCConst.TRUE : DCConst.FALSE, false, currentMetadataEntity.getEntityId(), platCode, dataResourceCategory);
                sysAddBaseLog(tableData, insertTableDataDTO.getTableName(), tokenId, platCode);
            } else {
                // Key values for the update log come from the row just sent.
                Map pkData = getPkData(tableData, primaryKeyList);
                for (Map<String, Object> oldData : oldDataList) {
                    sysUpdateBaseLog(oldData, tableData, insertTableDataDTO.getTableName(), pkData, tokenId, platCode);
                    recursionUpdateChildData(oldData, tableData, currentMetadataEntity, platCode, tokenId, dataResourceCategory);
                    // Every pass writes the first matched row's DBID, so the id returned to the
                    // caller is always that of oldDataList's first entry.
                    tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), oldDataList.get(0).get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)));
                }
                // idMap receives the first matched row's DBID, which later links file rows.
                idMap.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), oldDataList.get(0).get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)));
            }
            // The history backup runs on the common pool. A failure there never reaches the catch
            // in saveData, and the lambda captures this row's map.
            CompletableFuture.runAsync(() -> historyTableManager.batchBackup(dataStructProvider, insertTableDataDTO.getTableName(),
                    Collections.singletonList(tableData), platCode, tokenId, DCConst.TableType.DATATABLE, primaryKeyList,
                    insertTableDataDTO.getEntityId(), true, dataResourceCategory));
        }
    }

    /**
     * 发送新增数据的统计消息
     */
    private void insertDataSendRecordMsg(Integer isFormFilling, Boolean isFileTable, Long entityId, String platCode, Integer dataCategory) {
        // The message reports one inserted row for the given entity and category.
        RecordInterfaceInvokeMsg msg = null;
        try {
            msg = RecordInterfaceInvokeMsg.class.newInstance();
        } catch (Exception e) {
        }
        // Form filling is reported when a template id was given, and data editing otherwise.
        if (DCConst.TRUE.equals(isFormFilling)) {
            msg.setCollectionSource(DCConst.CollectionSource.FORM_FILLING);
        } else {
            msg.setCollectionSource(DCConst.CollectionSource.DATA_EDITING);
        }
        msg.setInsertCount(1);
        List<CollectionDetailDTO> collectionDetails = new ArrayList<>();
        CollectionDetailDTO collectionDetailDTO = new CollectionDetailDTO();
        collectionDetailDTO.setEntityId(entityId);
        collectionDetailDTO.setPlatCode(platCode);
        collectionDetailDTO.setDataCategory(dataCategory);
        collectionDetailDTO.setAddCount(msg.getInsertCount());
        collectionDetails.add(collectionDetailDTO);
        msg.setCollectionDetails(collectionDetails);
        // File tables report to a separate statistics queue. Each call counts exactly one inserted
        // row.
        if (isFileTable) {
            RabbitMQUtil.publish("DC.Statistics.recordFileInvoke", msg);
        } else {
            RabbitMQUtil.publish("DC.Statistics.recordInterfaceInvoke", msg);
        }
    }

    /**
     * Deletions are always reported as data editing, never as form filling.
     */
    private void deleteDataSendRecordMsg(Integer deleteCount, Long entityId, String platCode, Integer dataCategory) {
        RecordInterfaceInvokeMsg msg = null;
        try {
            msg = RecordInterfaceInvokeMsg.class.newInstance();
        } catch (Exception e) {
        }
        msg.setCollectionSource(DCConst.CollectionSource.DATA_EDITING);
        msg.setDeleteCount(deleteCount);
        List<CollectionDetailDTO> collectionDetails = new ArrayList<>();
        CollectionDetailDTO collectionDetailDTO = new CollectionDetailDTO();
        collectionDetailDTO.setEntityId(entityId);
        collectionDetailDTO.setPlatCode(platCode);
        collectionDetailDTO.setDataCategory(dataCategory);
        collectionDetailDTO.setDelCount(msg.getDeleteCount());
        collectionDetails.add(collectionDetailDTO);
        msg.setCollectionDetails(collectionDetails);
        RabbitMQUtil.publish("DC.Statistics.recordInterfaceInvoke", msg);
    }


    /**
     * Strips the fields that record who created a row and when, so an update leaves them as
     * stored.
     */
    private void removeNotUpdate(Map tableData) {
        if (tableData.containsKey(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME))) {
            tableData.remove(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME));
        }
        if (tableData.containsKey(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID))) {
            tableData.remove(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID));
        }
        if (tableData.containsKey(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME))) {
            tableData.remove(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME));
        }
    }

    private void appendModeInsertData(InsertTableDataDTO insertTableDataDTO, List<DBColumnDTO> columnList, DataStructProvider dataStructProvider, Boolean isGuid, Map idMap, String userName, Long formTemplateId, String tokenId, String platCode, List<String> primaryKeyList, Integer dataResourceCategory, Long userId) throws Exception {
        // Inserts every row as new, so after the loop idMap holds the DBID of the last row.
        for (Map tableData : insertTableDataDTO.getTableDataList()) {
            //完成字段的添加
            handFieldColumn(insertTableDataDTO.getTableDataList(), columnList);
            //非mysql数据类型转换
            if (dataStructProvider.currentDataSource.getType().equals("mysql") == false) {
                processingType(tableData, insertTableDataDTO.getInformationItemList());
            }
            // Each row gets a fresh DBID, so append mode never matches or updates existing rows.
            setDbId(isGuid, tableData, idMap);
            basePutValue(tableData, userName, true, formTemplateId, dataStructProvider.currentDataSource.getType(), userId);
            ResultEntity resultEntity = dataStructProvider.executeInsertSql(insertTableDataDTO.getTableName(), tableData);
            // A null result object aborts the batch with the provider's message, and rows inserted
            // before it remain.
            if (resultEntity.getObj() == null) {
                throw new Exception(resultEntity.getMsg());
            }
            // Append mode sends one statistics message per row, with a count of 1.
            insertDataSendRecordMsg(formTemplateId != null ? DCConst.TRUE : DCConst.FALSE, false, insertTableDataDTO.getEntityId(), platCode, dataResourceCategory);
            // Unlike cover mode, the backup here is synchronous, so a failure stops the remaining
            // rows.
            historyTableManager.batchBackup(dataStructProvider, insertTableDataDTO.getTableName(),
                    Collections.singletonList(tableData), platCode, tokenId, DCConst.TableType.DATATABLE, primaryKeyList,
                    insertTableDataDTO.getEntityId(), true, dataResourceCategory);
            // The add log is published only after the synchronous backup succeeded.
            sysAddBaseLog(tableData, insertTableDataDTO.getTableName(), tokenId, platCode);
        }
    }

    /**
     * A primary key missing from the row maps to null.
     */
    private Map getPkData(Map<String, Object> tableData, List<String> primaryKeyList) {
        Map pkData = new HashMap<>();
        for (String key : primaryKeyList) {
            pkData.put(key, tableData.get(key));
        }
        return pkData;
    }

    /**
     * Looks up rows by primary key and updates them only if any exist. It returns the rows as they
     * were before the update, so callers can log the differences and cascade to child rows.
     */
    private List<Map<String, Object>> getOldDataListAndUpdate(Boolean isChild, String tableName, DataStructProvider dataStructProvider, Map tableExecuteData, List<String> primaryKeyList, Map<String, Object> tableData) throws Exception {
        List<Map<String, Object>> oldDataList = new ArrayList<>();
        // The select uses the values as sent, while the update's WHERE is built from the converted
        // copy.
        oldDataList = dataStructProvider.selectData(tableName, getWhereSql(primaryKeyList, tableData, true, dataStructProvider.currentDataSource.getType()));
        if (!CollectionUtils.isEmpty(oldDataList)) {
            ResultEntity result = dataStructProvider.executeUpdateSql(tableName, tableExecuteData,
                    getWhereSql(primaryKeyList, tableExecuteData, false, dataStructProvider.currentDataSource.getType()));
            if (result.getObj() == null) {
                throw new Exception();
            }
        }
        return oldDataList;
    }

    /**
     * GUID mode stores a random UUID string. Any other configured mode stores a numeric id from
     * WorkerId.
     */
    private void setDbId(boolean isGuid, Map tableData, Map idMap) {
        if (isGuid) {
            // A GUID DBID is a 36-character UUID string. The same value is copied into idMap.
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), UUID.randomUUID().toString());
        } else {
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), WorkerId.getNextId(Long.class));
        }
        idMap.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), tableData.get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)));
    }

    /**
     * For kingbase every system field key is lower-cased. For other sources the name is used as
     * returned, except IS_DELETE, which reuses an existing key and otherwise falls back to the
     * lower-case form. INTERFACE_ID is null when no form template is given.
     */
    private void basePutValue(Map tableData, String userName, boolean isAdd, Long formTemplateId, String dbType, Long userId) {
        if ("kingbase".equals(dbType)) {
            if (isAdd) {
                tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME).toLowerCase(), new Date(System.currentTimeMillis()));
                tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID).toLowerCase(), userId);
            }
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).toLowerCase(), new Date(System.currentTimeMillis()));
            // Every save resets the sync status to DCConst.FALSE, on kingbase and otherwise.
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS).toLowerCase(), DCConst.FALSE);
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME).toLowerCase(), userName);
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).toLowerCase(), 0);
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID).toLowerCase(), formTemplateId);
        } else {
            if (isAdd) {
                tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME), new Date(System.currentTimeMillis()));
                tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID), userId);
            }
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME), new Date(System.currentTimeMillis()));
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS), DCConst.FALSE);
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME), userName);
            if (tableData.containsKey(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE))) {
                tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), 0);
            } else {
                tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).toLowerCase(), 0);
            }
            tableData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID), formTemplateId);
        }
    }

    /**
     * Fields are grouped by declared type and converted in the order Int, Long, Numeric, DateTime.
     * Types outside these four are left untouched. A field listed under two types is converted by
     * each in turn.
     */
    private void processingType(Map<String, Object> tableData, List<InformationItemTypeDTO> informationItemList) {
        if (informationItemList == null || informationItemList.isEmpty()) {
            return;
        }
        List<InformationItemTypeDTO> intInformationItemList = informationItemList.stream().filter((c -> "Int".equals(c.getFieldType()))).collect(Collectors.toList());
        List<InformationItemTypeDTO> longInformationItemList = informationItemList.stream().filter((c -> "Long".equals(c.getFieldType()))).collect(Collectors.toList());
        List<InformationItemTypeDTO> numericInformationItemList = informationItemList.stream().filter((c -> "Numeric".equals(c.getFieldType()))).collect(Collectors.toList());
        List<InformationItemTypeDTO> datetimeInformationItemList = informationItemList.stream().filter((c -> "DateTime".equals(c.getFieldType()))).collect(Collectors.toList());
        // Each type group is converted by the three-argument overload, which receives that group's
        // type name.
        if (intInformationItemList != null && !intInformationItemList.isEmpty()) {
            processingType(tableData, intInformationItemList, intInformationItemList.get(0).getFieldType());
        }
        if (longInformationItemList != null && !longInformationItemList.isEmpty()) {
            processingType(tableData, longInformationItemList, longInformationItemList.get(0).getFieldType());
        }
        if (numericInformationItemList != null && !numericInformationItemList.isEmpty()) {
            processingType(tableData, numericInformationItemList, numericInformationItemList.get(0).getFieldType());
        }
        if (datetimeInformationItemList != null && !datetimeInformationItemList.isEmpty()) {
            processingType(tableData, datetimeInformationItemList, datetimeInformationItemList.get(0).getFieldType());
        }
    }

    /**
     * Converts each listed field from its string form. Int and Long use valueOf, so "42" becomes
     * 42, but "42.0" or an empty string throws NumberFormatException and aborts the whole save.
     * Numeric keeps the written scale, so "3.50" becomes a BigDecimal with scale 2. Null values
     * are skipped.
     */
    private void processingType(Map<String, Object> tableData, List<InformationItemTypeDTO> informationItemList, String type) {

        for (InformationItemTypeDTO informationItemTypeDTO : informationItemList) {
            if ("Int".equals(type)) {
                // Replacing the value of a key that already exists is not a structural change to
                // the map, so calling put inside this entrySet loop does not throw
                // ConcurrentModificationException.
                for (Map.Entry<String, Object> m : tableData.entrySet()) {
                    // For example, {AGE: "42"} with AGE typed Int becomes {AGE: 42}.
                    if (m.getKey().equals(informationItemTypeDTO.getFieldName()) && m.getValue() != null) {
                        tableData.put(m.getKey(), Integer.valueOf(m.getValue().toString()));
                    }
                }
            } else if ("Long".equals(type)) {
                for (Map.Entry<String, Object> m : tableData.entrySet()) {
                    if (m.getKey().equals(informationItemTypeDTO.getFieldName()) && m.getValue() != null) {
                        tableData.put(m.getKey(), Long.valueOf(m.getValue().toString()));
                    }
                }
            } else if ("DateTime".equals(type)) {
                for (Map.Entry<String, Object> m : tableData.entrySet()) {
                    if (m.getKey().equals(informationItemTypeDTO.getFieldName()) && m.getValue() != null) {
                        try {
                            // A new formatter is built per value because SimpleDateFormat keeps
                            // parse state and cannot be shared across threads. The text must match
                            // "yyyy-MM-dd HH:mm:ss".
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = sdf.parse(m.getValue().toString());
                            Timestamp timestamp = new Timestamp(date.getTime());
                            tableData.put(m.getKey(), timestamp);
                        } catch (Exception e) {
                            LogHelper.error("转换类型失败");
                        }
                    }
                }
            } else if ("Numeric".equals(type)) {
                for (Map.Entry<String, Object> m : tableData.entrySet()) {
                    if (m.getKey().equals(informationItemTypeDTO.getFieldName()) && m.getValue() != null) {
                        // An empty or non-numeric Numeric value throws NumberFormatException,
                        // which is not caught here.
                        BigDecimal bd = new BigDecimal(m.getValue().toString());
                        tableData.put(m.getKey(), bd);
                    }
                }
            }
        }
    }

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
        // With reference fields [PARENT_CODE], keys [ID] and the row {ID: 7}, the result is
        // {PARENT_CODE: null, ID: 7}.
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
        // For mysql, keys [CODE] and data {CODE: A'1} add " and `CODE`='A''1'".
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
            // For postgresql and dm, a"b becomes "a""b".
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
        // For mysql, {CODE: A1, NOTE: null} adds " and `CODE`='A1' and `NOTE` is null", in the
        // map's iteration order.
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

        // Templates are read through the default code's DAO.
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
        // The platform, category, user and organization written here come from the bind request.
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
        // Items are read through the platform's info item manager, which takes the platform code
        // before the category.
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

        // For submitted codes [NAME, AGE] and current items [NAME], AGE is no longer a field and
        // the check reports true.
        List<String> infoItemCodeList = insertTableDataDTO.getInfoItemCodeList();
        List<String> oldInfoItemCodeList = new ArrayList<>();
        for (MetadataEntityInfoItemPO metadataEntityInfoItem : metadataEntityInfoItemList) {
            oldInfoItemCodeList.add(metadataEntityInfoItem.getDataItemName());
            if (DCConst.TRUE.equals(metadataEntityInfoItem.getIsPrimaryKey())) {
                metadataEntityInfoItemPrimaryKeyList.add(metadataEntityInfoItem.getDataItemName());
            }
        }

        // True when a submitted code is not a field (any more). False when the code list is null. The
        // match is case-sensitive and ignores duplicates.
        return infoItemCodeList != null && !oldInfoItemCodeList.containsAll(infoItemCodeList);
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

        return infoItemCodeList != null && !oldInfoItemCodeList.containsAll(infoItemCodeList);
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
        // Returns the order a new template in this category would receive.
        return ResultEntity.successMessage(getMaxOrderFormTemplate(dataCategory));
    }


    private HaveFileTableDTO haveFileTable(Long directoryId, String platCode, Integer dataResourceCategory, String tokenId) {

        // naturalKey collects the primary key items that have no same-named file field, compared
        // ignoring case.
        List<String> naturalKey = new ArrayList<>();
        HaveFileTableDTO haveFileTableDTO = new HaveFileTableDTO();
        MetadataEntityPO metadataEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryId, dataResourceCategory, platCode, tokenId);
        Long fileTableId = null;
        // For the Apply platform with the DATA category, the file table is found through the apply
        // service by master entity. Otherwise it comes from the directory.
        if ("Apply".equals(platCode) && DCConst.DataResourceCategory.DATA.equals(dataResourceCategory)) {
            GetFileTableInfoVO fileTableInfoVO = dataApplyClient.getFileTableInfoByEntityId(metadataEntity.getEntityId(), tokenId).getObj();
            if (fileTableInfoVO != null && fileTableInfoVO.getFileTableInfo() != null && StringUtils.isNotEmpty(fileTableInfoVO.getFileTableInfo().getFileTableId())) {
                fileTableId = Long.valueOf(fileTableInfoVO.getFileTableInfo().getFileTableId());
            }
        } else {
            MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(directoryId, platCode, dataResourceCategory, tokenId);
            fileTableId = metadataDirectoryPO.getFileTableId();
        }

        if (fileTableId != null) {
            List<MetadataEntityInfoItemPO> metadataEntityInfoItemList = MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(), dataResourceCategory, platCode, tokenId);
            metadataEntityInfoItemList = filterInfoItemList(metadataEntityInfoItemList);
            FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(fileTableId, platCode,dataResourceCategory, tokenId);
            // When a file table is found, IsHaveFileInfoTable is set to DCConst.FALSE. When none
            // is found, both flags are set to DCConst.TRUE below.
            haveFileTableDTO.setIsHaveFileInfoTable(DCConst.FALSE);
            haveFileTableDTO.setIsHaveExtendedField(DCConst.FALSE);
            List<ResAndDataFileFieldDTO> fileInfoFields = FileInfoManager.selectFileInfoFieldsByFileTableId(fileInfoTable.getFileTableId(), platCode, dataResourceCategory, tokenId);
            metadataEntityInfoItemList = metadataEntityInfoItemList.stream().filter(s -> DCConst.TRUE.equals(s.getIsPrimaryKey())).collect(Collectors.toList());
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemList) {
                boolean result = false;
                for (FileInfoFieldPO fileInfoFieldPO : fileInfoFields) {
                    if (fileInfoFieldPO.getFieldName().equalsIgnoreCase(metadataEntityInfoItemPO.getDataItemName())) {
                        result = true;
                        break;
                    }
                }
                if (!result) {
                    naturalKey.add(metadataEntityInfoItemPO.getDataItemName());
                }
            }

            // 一个字段都没有时，需要扩展字段
            if (fileInfoFields == null) {
                haveFileTableDTO.setIsHaveExtendedField(DCConst.TRUE);
            }
            fileInfoFields = fileInfoFields.stream().filter(s -> DCConst.FALSE.equals(s.getIsSystem())).collect(Collectors.toList());
            // 没有非系统字段，或者非系统字段数加上自然键个数不超过主键数据项个数时，需要扩展字段
            if (naturalKey != null && ((fileInfoFields.isEmpty()) || ((fileInfoFields.size() + naturalKey.size()) <= metadataEntityInfoItemList.size()))) {
                haveFileTableDTO.setIsHaveExtendedField(DCConst.TRUE);
            }
        } else {
            haveFileTableDTO.setIsHaveFileInfoTable(DCConst.TRUE);
            haveFileTableDTO.setIsHaveExtendedField(DCConst.TRUE);
        }
        haveFileTableDTO.setFileTableId(fileTableId);
        haveFileTableDTO.setNaturalKeyList(naturalKey);

        return haveFileTableDTO;

    }

    /**
     * 更新数据回滚
     *
     * @param overwriteTableList 需要回滚的所有更新数据
     * @param tokenId            tokenId
     */
    private void overwriteRollback(List<OverwriteTableDTO> overwriteTableList, String tokenId) {
        // Restores each table's rows in list order.
        for (OverwriteTableDTO overwriteRollbackDTO : overwriteTableList) {
            baseOverwriteRollback(overwriteRollbackDTO, tokenId);
        }
    }

    /**
     * 单个表的更新数据回滚
     *
     * @param overwriteTableDTO 单个表的更新数据回滚
     * @param tokenId           tokenId
     */
    private void baseOverwriteRollback(OverwriteTableDTO overwriteTableDTO, String tokenId) {
        // Tables with no saved rows are skipped.
        if (overwriteTableDTO.getBeforeOverwriteData() == null || overwriteTableDTO.getBeforeOverwriteData().isEmpty()) {
            return;
        }

        DataStructProvider dataStructProvider = overwriteTableDTO.getDataStructProvider();

        for (OverwriteTableDataDTO overwriteTableDataDTO : overwriteTableDTO.getBeforeOverwriteData()) {
            // The WHERE clause uses the column text from TypeConverter and the stored DBID
            // appended as is. The DBID is then removed from the map so it is not part of the SET
            // list.
            String whereSql = "where " + TypeConverter.getColumnSqlStr(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), dataStructProvider.getDbType()) + " =" + overwriteTableDataDTO.getDataMap().get(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
            overwriteTableDataDTO.getDataMap().remove(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
            try {
                dataStructProvider.executeUpdateSql(overwriteTableDTO.getTableName(), overwriteTableDataDTO.getDataMap(), whereSql);
                OverwriteFileTableDTO overwriteFileTableDTO = overwriteTableDataDTO.getFileData();
                if (overwriteFileTableDTO != null) {
                    String fileWhereSql = "where FileId =" + overwriteTableDataDTO.getDataMap().get("FileId");
                    overwriteFileTableDTO.getFileDataMap().remove("FileId");
                    DataStructProvider fileDataStructProvider = overwriteFileTableDTO.getDataStructProvider();
                    fileDataStructProvider.executeUpdateSql(overwriteFileTableDTO.getTableName(), overwriteTableDataDTO.getFileData().getFileDataMap(), fileWhereSql);
                    coreClient.deleteFile(overwriteFileTableDTO.getLocalFileId(), tokenId);
                }
            } catch (Exception e) {
                // A failure for one row is logged, and the next row is still restored.
                LogHelper.error("覆盖回滚：更新出错");
            }

        }
    }


    @Override
    public ResultEntity uploadToFtp(List<MultipartFile> multipartFileList, String platCode, String tokenId, Long id, Long fileInfoTableId, Integer dataResourceCategory) {

        // Uploads each file through local staging to FTP and records a temp file row for it. The
        // returned VOs carry the new file ids used by the later save.
        UserInfoDTO userInfo = authorize.getUserInfoByTokenId(tokenId);
        List<TempFileVO> tempFileList = new ArrayList<>();

        FtpVO ftpPathVO = getFtpPath(id, fileInfoTableId, platCode, dataResourceCategory, tokenId);
        for (MultipartFile multipartFile : multipartFileList) {
            if (multipartFile != null) {

                // Directory parts of the client file name are dropped. For C:\docs\report.v2.pdf,
                // the base is report.v2.pdf, the suffix pdf and the stem report.v2.
                String oldFileNameAndSuffix = getBaseFileName(multipartFile.getOriginalFilename());
                String suffix = oldFileNameAndSuffix.contains(".") ? oldFileNameAndSuffix.substring(oldFileNameAndSuffix.lastIndexOf(".") + 1, oldFileNameAndSuffix.length()) : "";
                String oldFileName = oldFileNameAndSuffix.contains(".") ? oldFileNameAndSuffix.substring(0, oldFileNameAndSuffix.length() - suffix.length() - 1) : oldFileNameAndSuffix;
                // The stored name adds a WorkerId to the stem, giving report.v2_<id>.pdf. A name
                // without a dot gets an empty suffix and ends with a dot.
                String fileName = oldFileName + "_" + WorkerId.getNextId() + "." + suffix;

                // FILE_PATH has no trailing separator, so this file's parent is the webapps/file
                // folder under catalina.home.
                File dest = new File(FILE_PATH + oldFileNameAndSuffix);
                String localFilePath = "";
                Long fileSize = multipartFile.getSize();
                File parentFile = dest.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                boolean isUpload = false;
                try {
                    // The local copy's name repeats the suffix, for example
                    // report.v2_<id>.pdf.pdf, while only fileName is used on FTP.
                    localFilePath = parentFile + File.separator + fileName + "." + suffix;
                    multipartFile.transferTo(new File(localFilePath));
                    isUpload = FTPUtil.uploadFile(fileServerConfig.getFtp().getHost(), fileServerConfig.getFtp().getPort(), fileServerConfig.getFtp().getUsername(), fileServerConfig.getFtp().getPassword(), ftpPathVO.getFtpPath(), fileName, localFilePath);
                    if (!isUpload) {
                        LogHelper.error("上传文件到ftp出错");

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    LogHelper.error("上传文件出错");
                } finally {
                    // The local copy is deleted whether or not the upload worked.
                    File file = new File(localFilePath);
                    file.delete();
                }
                // A failed upload returns an error at once. Files processed earlier keep their FTP
                // copies and temp records.
                if (!isUpload) {
                    return ResultEntity.errorMessage(-1, "上传文件出错");
                }

                TempFilePO tempFile = new TempFilePO();
                tempFile.setFileId(WorkerId.getNextId(Long.class));
                tempFile.setCreateTime(new Date());
                tempFile.setUpdateTime(new Date());
                tempFile.setFtpPath(ftpPathVO.getFtpPathSave());
                tempFile.setFileName(fileName);
                tempFile.setFileExt(suffix);
                tempFile.setFileSize(fileSize);
                // New records start with IsTempFile set to DCConst.FALSE, and the file save later
                // sets it to DCConst.TRUE.
                tempFile.setIsTempFile(DCConst.FALSE);
                tempFile.setOrganizationId(userInfo.getOrganizationId());
                tempFile.setUserId(userInfo.getUserId());
                tempFile.setOriginalFileName(oldFileName);
                tempFile.setIsDelete(DCConst.FALSE);
                ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class).addEntity(tempFile);
                TempFileVO tempFileVO = new TempFileVO();
                BeanUtils.copyProperties(tempFile, tempFileVO);
                tempFileVO.setShowFileName(oldFileNameAndSuffix);
                tempFileList.add(tempFileVO);

            }
        }

        return ResultEntity.successMessage(tempFileList);
    }

    private static String getBaseFileName(String fileName) {
        // Returns the part after the last / or \, so a/b\c.txt gives c.txt.
        if (fileName == null) {
            return null;
        }
        int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return fileName.substring(index + 1);
    }


    private FtpVO getFtpPath(Long id, Long fileInfoTableId, String platCode, Integer dataResourceCategory, String tokenId) {

        FtpVO ftpVO = new FtpVO();
        FormTemplatePO formTemplate = null;
        if (id != null) {
            // The template is read through the platform's DAO, unlike most template reads in this
            // class.
            formTemplate = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).selectFormTemplateById(id);

        }
        FileInfoTablePO fileInfoTable = FileInfoManager.getFileTableById(fileInfoTableId,platCode, dataResourceCategory, tokenId);

        String ftpPath;
        String ftpPathSave;
        // The file table's root path is used for both paths when set, and DataCenter otherwise.
        if (fileInfoTable.getFileRootPath() != null && !StringUtils.isEmpty(fileInfoTable.getFileRootPath())) {
            ftpPath = fileInfoTable.getFileRootPath();
            ftpPathSave = fileInfoTable.getFileRootPath();
        } else {
            ftpPath = "DataCenter";
            ftpPathSave = "DataCenter";
        }

        if (formTemplate != null && !StringUtils.isEmpty(formTemplate.getFilePath())) {
            String templatePath = formTemplate.getFilePath();
            if (!templatePath.startsWith("/")) {
                templatePath = "/" + templatePath;
            }

            // The FTP path is joined with the platform separator and the saved path with /. With
            // root DataCenter and template path forms on a Unix host, both become
            // DataCenter//forms, because the template path was given a leading slash.
            ftpPath += File.separator + templatePath;
            ftpPathSave += "/" + templatePath;
        }

        ftpVO.setFtpPath(ftpPath);
        ftpVO.setFtpPathSave(ftpPathSave);

        return ftpVO;

    }

    @Override
    public ResultEntity deleteFtpFile(String platCode, String tokenId, List<Long> fileIdList) {

        // Each temp file is removed from storage and flagged deleted. An error on any file becomes
        // a RuntimeException, after the files before it were already handled.
        try (FileOperationClient client = chunkUploadService.getDCFileOperationClient()) {

            for (Long fileId : fileIdList) {
                TempFilePO tempFile = baseDao.load(fileId, TempFilePO.class);
                client.deleteFile(tempFile.getFtpPath(), tempFile.getFileName());
                tempFile.setIsDelete(DCConst.TRUE);
                tempFile.setIsTempFile(DCConst.FALSE);
                baseDao.updateSelective(tempFile);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return ResultEntity.successMessage(true);
    }


    private boolean deleteFtpByUserId(String tokenId) {
        // Removes every file returned by the user's not-deleted temp file query and flags each
        // record deleted. Any error is rethrown unchecked.
        UserInfoDTO userInfo = authorize.getUserInfoByTokenId(tokenId);
        List<TempFilePO> tempFileList = ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class).selectNotDeletedTempFileList(userInfo.getUserId());

        try (FileOperationClient client = chunkUploadService.getDCFileOperationClient()) {

            for (TempFilePO tempFile : tempFileList) {

                client.deleteFile(tempFile.getFtpPath(), tempFile.getFileName());
                tempFile.setIsDelete(DCConst.TRUE);
                baseDao.updateSelective(tempFile);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    public ResultEntity<Boolean> deleteFtpByUserId(String tokenId, String platCode) {

        // Wraps the private method and always reports success when it returns.
        return ResultEntity.successMessage(deleteFtpByUserId(tokenId));
    }

    @Override
    public ResultEntity<Map> getNextDataRangeValue(GetNextDataRangeValueDTO getNextDataRangeValueDTO) {

        // Returns the options for the next cascading picker level, with isLastLevel telling
        // whether that level is the last selected one.
        MetadataCommonCodeItemQueryDTO metadataCommonCodeItemQueryDTO = new MetadataCommonCodeItemQueryDTO();
        metadataCommonCodeItemQueryDTO.setCodeTableId(getNextDataRangeValueDTO.getDataRange());
        metadataCommonCodeItemQueryDTO.setPageIndex(-1);

        List<MetadataCommonCodeItemVO> metadataCommonCodeItemList = dataStandardClient.getCommonCodeItemsByCodeTableId(metadataCommonCodeItemQueryDTO, getNextDataRangeValueDTO.getPlatCode(), getNextDataRangeValueDTO.getTokenId()).getObj();
        MetadataCommonCodeVO codeTable = dataStandardClient.getMetadataCommonCodeById(getNextDataRangeValueDTO.getDataRange(), getNextDataRangeValueDTO.getPlatCode(), getNextDataRangeValueDTO.getTokenId()).getObj();
        // Without configs, every code item is returned and isLastLevel is false.
        if (CollectionUtils.isEmpty(getNextDataRangeValueDTO.getDataRangeConfigList())) {
            return ResultEntity.successMessage(convertGetNextDataRangeValueVO(metadataCommonCodeItemList, 0, 0));
        }

        List<DataRangeConfigDTO> dataRangeConfigList = getNextDataRangeValueDTO.getDataRangeConfigList();
        // Configs are sorted in place by level, so the caller's list is reordered.
        Collections.sort(dataRangeConfigList, Comparator.comparingInt(DataRangeConfigDTO::getLevel));

        Integer curLevel = getNextDataRangeValueDTO.getCurLevel();

        // i counts the selected configs seen so far, starting at -1, so the first selected config
        // has index 0.
        Integer i = -1;
        Integer isSelectLevelCount = (int) dataRangeConfigList.stream().filter(s -> s.getSelected()).count();
        for (int j = 0; j < dataRangeConfigList.size(); j++) {

            DataRangeConfigDTO dataRangeConfigDTO = dataRangeConfigList.get(j);
            if (dataRangeConfigDTO.getSelected()) {
                i++;
            }
            // Example: configs for levels 1 and 2, both selected, level 1 with value 11, level 2
            // with none, and curLevel 1. At j 1, i is 1, and the nearest config with a value is
            // level 1, so the level-2 children of item 11 are returned with isLastLevel true.
            if (i.equals(curLevel)) {
                if (!CollectionUtils.isEmpty(metadataCommonCodeItemList)) {
                    DataRangeConfigDTO upOneLevelHaveValue = getUpOneLevelHaveValue(dataRangeConfigDTO, j, dataRangeConfigList);
                    if (j == 0) {
                        if (upOneLevelHaveValue.getValue() == null) {
                            metadataCommonCodeItemList = metadataCommonCodeItemList.stream().filter(s -> s.getLevel().equals(upOneLevelHaveValue.getLevel())).collect(Collectors.toList());
                            return ResultEntity.successMessage(convertGetNextDataRangeValueVO(metadataCommonCodeItemList, i, isSelectLevelCount));
                        }

                        metadataCommonCodeItemList = getMetadataCommonCodeItemList(metadataCommonCodeItemList, upOneLevelHaveValue, dataRangeConfigDTO.getLevel(), codeTable.getDataRangeSplitSymbol());
                        return ResultEntity.successMessage(convertGetNextDataRangeValueVO(metadataCommonCodeItemList, i, isSelectLevelCount));
                    }
                    metadataCommonCodeItemList = getMetadataCommonCodeItemList(metadataCommonCodeItemList, upOneLevelHaveValue, dataRangeConfigDTO.getLevel(), codeTable.getDataRangeSplitSymbol());
                    return ResultEntity.successMessage(convertGetNextDataRangeValueVO(metadataCommonCodeItemList, i, isSelectLevelCount));
                }

            }
        }

        // An empty code table, or a curLevel that no config reaches, gives success with a null
        // object.
        return ResultEntity.successMessage(null);

    }

    /**
     * The level is stepped one down before being compared with isSelectLevelCount, so curLevel 1
     * with isSelectLevelCount 2 gives isLastLevel true. The caller's Integer keeps its value. A
     * null or empty item list yields an empty "nextDataRangeValueVOList".
     */
    private Map convertGetNextDataRangeValueVO(List<MetadataCommonCodeItemVO> metadataCommonCodeItemList, Integer curLevel,
                                               Integer isSelectLevelCount){
        Integer prevLevel = curLevel;
        curLevel++;
        Map map = new HashMap();
        List<GetNextDataRangeValueVO> nextDataRangeValueVOList = new ArrayList<>();
        Boolean isLastLevel = false;
        if (curLevel.equals(isSelectLevelCount)){
            isLastLevel = true;
        }
        if (!CollectionUtils.isEmpty(metadataCommonCodeItemList)){
            for (MetadataCommonCodeItemVO metadataCommonCodeItemVO: metadataCommonCodeItemList) {
                GetNextDataRangeValueVO getNextDataRangeValueVO = new GetNextDataRangeValueVO(metadataCommonCodeItemVO.getCodeValue(), metadataCommonCodeItemVO.getCodeName());
                nextDataRangeValueVOList.add(getNextDataRangeValueVO);
            }
        }
        map.put("isLastLevel",isLastLevel);
        map.put("nextDataRangeValueVOList",nextDataRangeValueVOList);
        return map;
    }

    /**
     * <p>
     * 查找上一层中有值的那一层
     * </p>
     */
    private DataRangeConfigDTO getUpOneLevelHaveValue(DataRangeConfigDTO curDataRangeConfig, int curIndex, List<DataRangeConfigDTO> dataRangeConfigList) {
        // Walks back toward index 0 until a config has a value, so values [A, null, null] from
        // index 2 return index 0. Index 0 is returned even when its own value is null.
        if (curIndex != 0 && curDataRangeConfig.getValue() == null) {
            return getUpOneLevelHaveValue(dataRangeConfigList.get(curIndex - 1), curIndex - 1, dataRangeConfigList);
        } else {
            return curDataRangeConfig;
        }
    }

    private List<MetadataCommonCodeItemVO> getMetadataCommonCodeItemList(List<MetadataCommonCodeItemVO> allMetadataCommonCodeItemList
            , DataRangeConfigDTO topDataRangeConfig, Integer level, String dataRangeSplitSymbol) {
        // Example with a comma as split symbol: value "11,12" matches items 11 and 12 on the top
        // config's level and collects their direct children, which are then followed down to the
        // target level.
        if (topDataRangeConfig.getValue() != null) {
            String[] values = topDataRangeConfig.getValue().split(Pattern.quote(dataRangeSplitSymbol));
            List<String> valueList = Arrays.asList(values);
            // An empty array comes only from a value made up entirely of separators, such as ",,"
            // split by ",". No value is then selected, so every item at the target level is
            // offered.
            if (values.length == 0) {
                List<MetadataCommonCodeItemVO> curMatchMetadataCommonCodeItemVOList = allMetadataCommonCodeItemList.stream().filter(s -> s.getLevel().equals(level)).collect(Collectors.toList());
                return curMatchMetadataCommonCodeItemVOList;
            }
            // 查找出满足条件的那部分
            List<MetadataCommonCodeItemVO> topMetadataCommonCodeItemList
                    = allMetadataCommonCodeItemList.stream().filter(s -> s.getLevel().equals(topDataRangeConfig.getLevel()) && valueList.contains(s.getCodeValue())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(topMetadataCommonCodeItemList)){
                // 上层选择的值在码表中没有匹配项
                return topMetadataCommonCodeItemList;
            }
            //查询所有子集
            List<MetadataCommonCodeItemVO> matchMetadataCommonCodeItemVOList = new ArrayList<>();
            for (MetadataCommonCodeItemVO metadataCommonCodeItemVO : topMetadataCommonCodeItemList) {
                // Gathers direct children by code_parent_id; findNextMetadataCommonCodeItemList
                // then descends the rest of the way to the target level.
                List<MetadataCommonCodeItemVO> childItems = allMetadataCommonCodeItemList.stream().filter(s -> Objects.equals(s.getCode_parent_id(), metadataCommonCodeItemVO.getCodeItemId())).collect(Collectors.toList());
                matchMetadataCommonCodeItemVOList.addAll(childItems);
            }
            List<MetadataCommonCodeItemVO> curList = findNextMetadataCommonCodeItemList(allMetadataCommonCodeItemList, matchMetadataCommonCodeItemVOList, level);
            return curList;
        } else {
            List<MetadataCommonCodeItemVO> curMatchMetadataCommonCodeItemVOList = allMetadataCommonCodeItemList.stream().filter(s -> s.getLevel().equals(level)).collect(Collectors.toList());
            return curMatchMetadataCommonCodeItemVOList;
        }
    }

    /**
     * Depth-first. An item already on the target level is kept, and any other item is replaced by
     * its descendants on that level. A branch that ends above the level contributes nothing. The
     * result keeps the input order.
     */
    private List<MetadataCommonCodeItemVO> findNextMetadataCommonCodeItemList(List<MetadataCommonCodeItemVO> allMetadataCommonCodeItemList, List<MetadataCommonCodeItemVO> matchMetadataCommonCodeItemList, Integer level){
        if (CollectionUtils.isEmpty(matchMetadataCommonCodeItemList)) {
            return new ArrayList<>();
        }
        List<MetadataCommonCodeItemVO> nextLevelItems = new ArrayList<>();
        for (MetadataCommonCodeItemVO metadataCommonCodeItem : matchMetadataCommonCodeItemList) {
            if (metadataCommonCodeItem.getLevel().equals(level)) {
                nextLevelItems.add(metadataCommonCodeItem);
            } else {
                List<MetadataCommonCodeItemVO> childItems = allMetadataCommonCodeItemList.stream().filter(s -> Objects.equals(s.getCode_parent_id(), metadataCommonCodeItem.getCodeItemId())).collect(Collectors.toList());
                nextLevelItems.addAll(findNextMetadataCommonCodeItemList(allMetadataCommonCodeItemList, childItems, level));
            }
        }
        return nextLevelItems;
    }

    @Override
    public ResultEntity checkLinkageFieldValue(CheckLinkageFieldValueDTO checkLinkageFieldValue) {
        //1、校验当前字段是否作为其他字段的联动字段
        Map<Long, List<DataRangeConfigEntity>> allDataRangeAndConfig = new HashMap<>();
        DataRangeValidateEntity curDataRangeValidateEntity = checkLinkageFieldValue.getCurDataRangeValidate();
        List<DataRangeValidateEntity> allDataRangeValidateList = checkLinkageFieldValue.getAllDataRangeValidateList();
        // Fields with no code table, no configs or no value take no part in the check.
        for (DataRangeValidateEntity field : allDataRangeValidateList) {
            if (field.getCodeTableId() == null || field.getConfigs() == null || field.getValue() == null) {
                continue;
            }
            // A field is recorded only when none of its unselected configs links to the current
            // field. The map is keyed by code table, so a later field with the same table replaces
            // an earlier one.
            List<DataRangeConfigEntity> linkageFieldDataRangeConfigs = field.getConfigs().stream().filter(s -> !s.getSelected() && Objects.equals(curDataRangeValidateEntity.getFieldId(), s.getLinkFieldId())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(linkageFieldDataRangeConfigs)) {
                allDataRangeAndConfig.put(field.getCodeTableId(), field.getConfigs());
            }
        }

        if (!allDataRangeAndConfig.isEmpty()) {
            List<List<MetadataCommonCodeItemVO>> matchItems = new ArrayList<>();
            // Each code table is fetched once, together with all of its items.
            for (Long codeTableId : allDataRangeAndConfig.keySet()) {
                MetadataCommonCodeVO codeTable = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeById(codeTableId, checkLinkageFieldValue.getPlatCode(), checkLinkageFieldValue.getTokenId()).getObj();
                List<MetadataCommonCodeItemVO> allMetadataCommonCodeItem = CollectionToolHelper.getCommonCodeItems(codeTableId, checkLinkageFieldValue.getPlatCode(), checkLinkageFieldValue.getTokenId());
                List<MetadataCommonCodeItemVO> curMatchItems = new ArrayList<>();
                // The list is registered before it is filled, and later additions show up through
                // the same reference.
                matchItems.add(curMatchItems);
                List<DataRangeConfigEntity> configs = allDataRangeAndConfig.get(codeTableId);
                // 配置排序
                configs = configs.stream().sorted(Comparator.comparing(DataRangeConfigEntity::getLevel)).collect(Collectors.toList());
                // Configs are walked from the lowest level up.
                for (int i = 0; i < configs.size(); i++) {
                    DataRangeConfigEntity curDataRangeConfig = configs.get(i);

                    if (!curDataRangeConfig.getSelected() && curDataRangeConfig.getLinkFieldId().equals(curDataRangeValidateEntity.getFieldId())) {
                        // 联动选项值
                    } else {
                        // 不是联动的值
                        if (!curDataRangeConfig.getSelected()) {
                            DataRangeValidateEntity dataRangeValidateEntity = allDataRangeValidateList.stream().filter(s -> s.getFieldId().equals(curDataRangeConfig.getLinkFieldId())).findFirst().orElse(null);
                            if (dataRangeValidateEntity != null && dataRangeValidateEntity.getValue() != null) {
                                String[] values = dataRangeValidateEntity.getValue().split("");

                            } else {
                                // When the linked field has no value, every item on this config's
                                // level is a candidate.
                                List<MetadataCommonCodeItemVO> curMetadataCommonCodeItems = allMetadataCommonCodeItem.stream().filter(s -> Objects.equals(s.getLevel(), curDataRangeConfig.getLevel())).collect(Collectors.toList());
                                curMatchItems.addAll(curMetadataCommonCodeItems);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * On a non-2xx response, or when writing the local file fails, an empty TempFilePO is returned
     * with no fields set.
     */
    private TempFilePO downloadFileAndUploadToFtp(String fileId, String tokenId,  String saveFtpPath, String localTempPath, UserInfoDTO userInfo){
        ResponseEntity<byte[]> response = officeonlineclient.downloadFile(fileId, tokenId);
        TempFilePO tempFile = new TempFilePO();
        if (response.getStatusCode().is2xxSuccessful()) {
            // The document info supplies the name, type and size used below.
            Map docInfoMap =  (Map)officeonlineclient.getDocInfo(fileId, tokenId).getObj();
            String oldFileName = docInfoMap.get("name").toString();
            // The file name becomes name + "_" + the next WorkerId + "." + the extension that
            // DOC_TYPE_MAP gives for the document type.
            String newFileName = docInfoMap.get("name") + "_" + WorkerId.getNextId() + "." + DOC_TYPE_MAP.get(docInfoMap.get("type"));
            try {
                // Java nio 写入文件
                Path path = Paths.get(localTempPath);
                // A failure to create the directory is only logged. The write below then fails and
                // ends in the IOException handler.
                if (!Files.exists(path)){
                    try {
                        Files.createDirectories(path);
                    } catch (IOException e) {
                        LogHelper.error("文件夹创建失败:" + e.getMessage());
                    }
                }
                Path filePath = Paths.get(localTempPath , newFileName);
                // Files.write with no options creates the file or truncates an existing one.
                Files.write( filePath , (byte[])response.getBody());
                File file =  filePath.toFile();
                // The local copy is uploaded under its generated name to the save path.
                FTPUtil.uploadFile(fileServerConfig.getFtp().getHost(),
                        fileServerConfig.getFtp().getPort(),fileServerConfig.getFtp().getUsername(),
                        fileServerConfig.getFtp().getPassword(),saveFtpPath, file.getName(), file.getPath());
                String suffix = DOC_TYPE_MAP.get(docInfoMap.get("type"));
                tempFile.setCreateTime(new Date());
                tempFile.setUpdateTime(new Date());
                tempFile.setFileName(newFileName);
                tempFile.setFileExt(suffix);
                // The size is parsed as a double and rounded, so both "1024" and "1024.0" give
                // 1024. A non-numeric size throws NumberFormatException, which is not caught here.
                tempFile.setFileSize(Math.round(Double.parseDouble(docInfoMap.get("size").toString())));
                tempFile.setOrganizationId(userInfo.getOrganizationId());
                tempFile.setUserId(userInfo.getUserId());
                tempFile.setOriginalFileName(oldFileName);
                tempFile.setFtpPath(saveFtpPath);

                // The local copy is removed after the upload, so the record refers only to the FTP
                // path.
                file.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            LogHelper.error("文件下载失败，状态码："+ response.getStatusCodeValue());
        }
        return tempFile;
    }

    public void deleteFolder(File folder) {
        // A path that is missing or is a plain file is only logged, and nothing is deleted.
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                // Children go first because a directory can only be deleted once it is empty.
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteFolder(file);
                    } else {
                        file.delete();
                    }
                }
            }
            folder.delete();
            LogHelper.info(String.format("文件夹【%s】删除成功", folder.getAbsolutePath()));
        } else {
            LogHelper.error(String.format("文件夹【%s】不存在或不是一个文件夹", folder.getAbsolutePath()));
        }
    }
}
