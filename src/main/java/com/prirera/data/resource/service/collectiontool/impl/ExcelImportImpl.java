/*
 * Imports an uploaded .xlsx workbook into database tables described by metadata entities, with one
 * configured sheet per entity, and records how many rows succeeded and failed. importExcel drives
 * the run: it creates the import record, loads sheet configs into an ExcelImportContext, has
 * excelReader parse each sheet into row maps while copying unparseable rows into an error
 * workbook, checks that the target tables exist, and then saveSheetData validates each row and
 * inserts or updates it. Counters such as errorOrder, numErrorRecord and errorNum are passed to
 * helpers by value and come back in string-keyed maps, so each caller must read them back. At the
 * end the record is saved, statistics may be published, and the error workbook is uploaded when
 * any row failed.
 */
package com.prirera.data.resource.service.collectiontool.impl;

import com.alibaba.fastjson.JSON;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.coreconst.CoreConst;
import com.prirera.core.entity.dto.file.ByteArrayUploadDTO;
import com.prirera.core.entity.vo.file.FileVO;
import com.prirera.core.entity.vo.login.LoginVO;
import com.prirera.core.service.authorize.IAuthorize;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.core.service.file.impl.FileServiceImpl;
import com.prirera.core.service.login.impl.LoginImpl;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.databasestruct.SysFieldDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.monitor.CollectionDetailDTO;
import com.prirera.data.center.entity.dto.monitor.RecordInterfaceInvokeMsg;
import com.prirera.data.center.entity.dto.rule.DataRuleValidateField;
import com.prirera.data.center.entity.dto.standard.codetable.MetadataCommonCodeItemQueryDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.SheetDetails;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleInstanceVO;
import com.prirera.data.resource.client.CoreClient;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.dao.specialdatabase.IResSpecialDatabaseDao;
import com.prirera.data.resource.entity.dto.collectiontool.CollectionEntity;
import com.prirera.data.resource.entity.dto.collectiontool.CollectionProperty;
import com.prirera.data.resource.entity.dto.collectiontool.ErrorModel;
import com.prirera.data.resource.entity.dto.collectiontool.ExcelProperty;
import com.prirera.data.resource.entity.dto.collectiontool.ExcelReaderParameter;
import com.prirera.data.resource.entity.dto.collectiontool.ExcelResult;
import com.prirera.data.resource.entity.po.collectiontool.ExcelDetailsPO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelSheetPO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelTemplatePO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelDetailsVO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.service.collectiontool.IExcelImport;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.databasestruct.TypeConverter;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.dcbase.util.RuleUtil;
import com.prirera.framework.entity.dto.excel.ExcelFieldConfigDTO;
import com.prirera.framework.entity.dto.excel.ExcelSheetConfigDTO;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.entity.enums.ECControllerTypeMode;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.ExcelUtil;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.Tools;
import com.prirera.framework.utils.WorkerId;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Refresh-scoped Spring bean, so Spring Cloud recreates it on a configuration refresh and re-reads
 * primaryKeyMode. As an IManage it reports getDefaultCode, which also picks the DAO used to save
 * and update import records.
 */
@Service
@RefreshScope
public class ExcelImportImpl implements IExcelImport, IManage {

    @Autowired
    BaseDaoImpl baseDao;

    @Autowired
    AuthorizeImpl authorize;

    @Autowired
    LoginImpl loginImpl;

    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    CoreClient coreClient;

    @Autowired
    FileServiceImpl fileService;

    @Autowired
    ExcelCollectionImpl excelCollection;

    @Autowired
    IAuthorize iAuthorize;

    @Autowired
    private HistoryTableManager historyTableManager;

    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;

    @Autowired
    private IResSpecialDatabaseDao resSpecialDatabaseDao;

    @Resource
    DataApplyClient dataApplyClient;

    /**
     * Compared with DCConst.PrimaryKeyMode.GUID. When equal, new row ids are random UUID strings
     * and the id system field is written as a String. Otherwise ids come from WorkerId and the id
     * field is parsed as a Long in setSystemFieldValue.
     */
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;


    /**
     * 空值
     */
    private final String nullText = "NULL";
    /**
     * 数据表【
     */
    private final String dataTableText = "数据表【";
    /**
     * 的字段【
     */
    private final String fieldText = "的字段【";
    /**
     * 错误顺序
     */
    private final String errorOrderStr = "errorOrder";
    /**
     * 值的引号
     */
    private final String valStrSuffix = "'";
    /**
     * 错误
     */
    private static final String FAILURE = "Failure";

    /**
     * SQL Server字段的最小值
     */
    private final Date startTime = TypeConverter.tryParseDate("1753/01/01 00:00:00");

    /**
     * SQL Server字段的最大值
     */
    private final Date endTime = TypeConverter.tryParseDate("9999/12/31 23:59:59");

    /**
     * This code also serves as the platform code passed to ServiceUtil when saving and updating
     * import records, when looking up the info-item sync manager and the file-table DAOs, and in
     * upload log entries. Changing it moves all of those lookups together.
     */
    @Override
    public String getDefaultCode() {
        return "Collection";
    }

    // region 接口

    /**
     * Excel导入
     *
     * @param response                   response
     * @param file                       文件
     * @param templateId                 模板id
     * @param platCode                   平台服务code
     * @param tokenId                    令牌Id
     * @param isByDirectoryIdImport      是否通过目录id导入
     * @param cacheExcelSheetPoList      缓存模板工作簿信息
     * @param dataResourceCategory       数据资源类型
     * @return 有错误模板
     */
    @Override
    public ResultEntity<ExcelDetailsVO> importExcel(HttpServletResponse response
            , MultipartFile file, Long templateId
            , String platCode, String tokenId, Boolean isByDirectoryIdImport
            ,List<ExcelSheetPO> cacheExcelSheetPoList,Integer dataResourceCategory) {
        // errorOrder is the one-based number printed before each message ("第N条"). numErrorRecord
        // also starts at 1 and only ever grows. errorNum starts at zero and is later replaced by
        // the reader's count of rows that failed to parse.
        int numErrorRecord = 1;//有错误数据的行数
        int errorOrder = 1;//错误信息的展示顺序
        int errorNum = 0;//EXCEL总共错误行数
        // Number of rows of the current sheet that already failed during parsing.
        // saveSheetDataRecordInfo uses it as the offset below which database-stage failures are
        // written in the error sheet.
        int errorExcelFirstCount = 0;//错误数据行的下标
        // Maps each saved sheet to the number of its rows that ended with status Success. It is
        // read only by saveDetails, to report per-entity statistics.
        Map<ExcelSheetPO, Integer> entityInsertMap = new HashMap<>();
        ExcelDetailsPO details;
        // The record is created before anything else so that a run which later fails still ends
        // with a saved record. A failed login lookup is the exception: its ResultEntity is
        // returned at once and nothing is saved.
        ResultEntity initExcelDetailsRet = initExcelDetailsPO(tokenId);
        if (!initExcelDetailsRet.getCode().equals(0)) {
            return initExcelDetailsRet;
        }
        details = (ExcelDetailsPO) initExcelDetailsRet.getObj();
        List<SheetDetails> sheetDetailList=new ArrayList<>();
        ExcelReaderParameter readerPms = null;
        try {
            List<ExcelSheetPO> excelSheetPoList = new LinkedList<>();
            ExcelTemplatePO excelTemplatePo = null;
            // Template import loads the template and its sheets from the collection-tool DAO for
            // platCode. Directory import uses the caller's cached sheet list and has no template,
            // so excelTemplatePo stays null for the rest of the run.
            if (!isByDirectoryIdImport) {
                excelTemplatePo = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(platCode,
                        ICollectionToolDao.class)).getCollectionTemplateById(templateId);
                // A template's own data category overrides the argument. When the template is
                // missing, the argument is kept and getExcelTemplateConfig reports the missing
                // template below.
                dataResourceCategory = excelTemplatePo != null ? excelTemplatePo.getDataCategory() : dataResourceCategory;
                excelSheetPoList = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(platCode,
                        ICollectionToolDao.class)).getExcelSheetsByTempId(templateId);
            }
            else{
                excelSheetPoList = cacheExcelSheetPoList;
            }
            List<Integer> rightExcelSecondList = new ArrayList<>();
            // The context carries the template, the sheets, the login and the user id. Later steps
            // read the sheet configs, the reader results and cached entity lookups from it instead
            // of taking them as separate arguments.
            ExcelImportContext context = new ExcelImportContext(excelTemplatePo, excelSheetPoList, isByDirectoryIdImport,
                    platCode, tokenId, (LoginVO) loginImpl.getLoginInfo(tokenId).getObj(), dataResourceCategory, this.iAuthorize.getUserInfoByTokenId(tokenId).getUserId());
            // Any non-zero code, whether for a missing template or a null sheet list, is mapped to
            // the one "template config not found" error. No import record is saved on this path.
            ResultEntity<Boolean> resultEntity = this.getExcelTemplateConfig(context, dataResourceCategory);
            if (!resultEntity.getCode().equals(0)) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_TOOL_CANNOT_FIND_TEMPLATE_FAILED.getCode(),
                        "未查询到模板配置信息");
            }
            // Parsing has to follow getExcelTemplateConfig because excelReader iterates the
            // configSource map filled there. A null result means the upload or the error template
            // could not be read, or the error workbook could not be serialized.
            readerPms = excelReader(file, templateId, context,dataResourceCategory);//excelReader
            // 将读取结果保存到上下文
            context.setExcelReaderParams(readerPms);
            // No parsed sheets: the record is reset to zero counts with one message saying that no
            // sheet matched the template, and it is then saved as usual below.
            if (readerPms == null || readerPms.getValidColumn() == null || readerPms.getValidColumn().isEmpty()) {
                handleImportExcelSetErrorInfo(details, sheetDetailList, null, platCode, tokenId);
            } else {
                // Rows that failed parsing count as failures from the start. Database-stage
                // failures are added to this total later, inside saveSheetData.
                errorNum = readerPms.getErrorRowCount();
                // Validation runs only after parsing because checkDBInfoFromImportExcel checks
                // just the sheets present in the reader's validColumn map. A failure is returned
                // as-is, and no import record is saved.
                ResultEntity validateTemplateConfigRet = validateTemplateConfig(context);
                if (validateTemplateConfigRet != null) {
                    return validateTemplateConfigRet;
                }

                List<SheetDetails> verifySheetDetailList=new ArrayList<>();
                // Sheets are handled in template order, and each sheet's messages collect in
                // detailsPart, which becomes its SheetDetails. A sheet missing from the uploaded
                // file only records the missing-sheet message and skips every counter update.
                for (ExcelSheetPO excelSheetPO : excelSheetPoList) {
                    List<String> detailsPart = new ArrayList<>();
                    SheetDetails sheetDetails = new SheetDetails();
                    sheetDetails.setSheetName(context.getConfigSource().get(excelSheetPO).getSheetName());
                    if (!verifySheet(file, excelSheetPO, detailsPart, context)) {
                        verifySheetDetailList=getVerifySheetDetailList(detailsPart,
                                context.getConfigSource().get(excelSheetPO).getSheetName(),verifySheetDetailList);
                        continue;
                    }
                    // Looks up the parsed success and failure row lists for this sheet's entity.
                    // When no config matches, the values from the previous sheet carry over
                    // unchanged.
                    Map<String, Object> handleImportExcelErrorCountRet = handleImportExcelErrorCount(excelSheetPO,
                            rightExcelSecondList, errorExcelFirstCount, context);
                    rightExcelSecondList = (List<Integer>) handleImportExcelErrorCountRet.get("rightExcelSecondList");
                    errorExcelFirstCount = (int) handleImportExcelErrorCountRet.get("errorExcelFirstCount");

                    // Adds this sheet's parse-stage messages to detailsPart and advances the
                    // display numbering and the distinct error-row count.
                    Map<String, Integer> handleImportExcelErrorInfoRet = handleImportExcelErrorInfo(excelSheetPO,
                            numErrorRecord, detailsPart, errorOrder, context);
                    numErrorRecord = handleImportExcelErrorInfoRet.get("numErrorRecord");
                    errorOrder = handleImportExcelErrorInfoRet.get("errorOrder");

                    Map<String, Object> result = handleImportExcelSetObj(excelSheetPO, numErrorRecord, detailsPart,
                            errorExcelFirstCount, details, rightExcelSecondList, errorNum, sheetDetailList, sheetDetails,
                            verifySheetDetailList, errorOrder, context, dataResourceCategory);

                    // The entity-id string key holds this sheet's success count only when the
                    // sheet had parsed rows to save.
                    if (result.get(excelSheetPO.getEntityId().toString()) != null) {
                        entityInsertMap.put(excelSheetPO, (int) result.get(excelSheetPO.getEntityId().toString()));
                    }

                    // Counters are taken back only when the sheet had parsed rows. Otherwise the
                    // values from before this sheet remain in force.
                    if ((boolean) result.get("isContinueSetValue")) {
                        errorNum = (int) result.get("errorNum");
                        errorExcelFirstCount = (int) result.get("errorExcelFirstCount");
                        numErrorRecord = (int) result.get("numErrorRecord");
                        errorOrder = (int) result.get("errorOrder");
                    }
                }

                // Sheet-level verification messages, such as missing sheets or broken parent
                // relations, are appended after all the per-sheet details.
                if(!verifySheetDetailList.isEmpty()) {
                    sheetDetailList.addAll(verifySheetDetailList);
                }

                // 填充ExcelDetailsPO属性
                assembleExcelDetailsPO(errorNum, sheetDetailList, details);
            }
        } catch (Exception ex) {
            // Any exception thrown while reading or saving becomes a single message in the record
            // instead of propagating. The record is still saved below.
            handleImportExcelSetErrorInfo(details, sheetDetailList, ex, platCode, tokenId);
        }

        // 保存ExcelDetailsPO
        details = saveDetails(details, templateId, sheetDetailList, entityInsertMap,dataResourceCategory);

        // The error workbook is uploaded only when at least one row failed. Its bytes are the ones
        // last rewritten by saveSheetDataFromImportExcel, or the reader's original copy if no
        // sheet was saved.
        if (details.getNumberOfFailures() > 0) {
            uploadErrorExcel(readerPms.getErrorFileBytes(), details, tokenId);
        }

        return ResultEntity.successMessage(getExcelDetailsVO(details, sheetDetailList));
    }

    /**
     * Excel导入
     * 数据资源
     * @param response                   response
     * @param file                       文件
     * @param templateId                 模板id
     * @param platCode                   平台服务code
     * @param tokenId                    令牌Id
     * @param isByDirectoryIdImport      是否通过目录id导入
     * @param cacheExcelSheetPoList      缓存模板工作簿信息
     * @return 有错误模板
     */
    @Override
    public ResultEntity<ExcelDetailsVO> importExcelForData(HttpServletResponse response
            , MultipartFile file, Long templateId
            , String platCode, String tokenId, Boolean isByDirectoryIdImport
            ,List<ExcelSheetPO> cacheExcelSheetPoList) {
        // Same as importExcel with the category fixed to DATA. For template imports, the
        // template's own category still overrides it.
        return importExcel(response, file,
                templateId, platCode, tokenId, isByDirectoryIdImport,
                cacheExcelSheetPoList,DCConst.DataResourceCategory.DATA);
    }

    /**
     * Excel导入
     * 资源
     * @param response                   response
     * @param file                       文件
     * @param templateId                 模板id
     * @param platCode                   平台服务code
     * @param tokenId                    令牌Id
     * @param isByDirectoryIdImport      是否通过目录id导入
     * @param cacheExcelSheetPoList      缓存模板工作簿信息
     * @return 有错误模板
     */
    @Override
    public ResultEntity<ExcelDetailsVO> importExcelForRes(HttpServletResponse response
            , MultipartFile file, Long templateId
            , String platCode, String tokenId, Boolean isByDirectoryIdImport
            ,List<ExcelSheetPO> cacheExcelSheetPoList) {
        // Same as importExcel with the category fixed to RES. For template imports, the template's
        // own category still overrides it.
        return importExcel(response, file,
                templateId, platCode, tokenId, isByDirectoryIdImport,
                cacheExcelSheetPoList,DCConst.DataResourceCategory.RES);
    }



            // endregion 接口

            // region 私有方法

    /**
     * 组装错误数据视图列表
     * @param errorNum 错误数量
     * @param sheetDetailList 错误数据视图列表
     * @param details 执行结果
     */
    private void assembleExcelDetailsPO(int errorNum, List<SheetDetails> sheetDetailList, ExcelDetailsPO details) {
        // errorNum already includes both parse and database failures, and the total is recomputed
        // as successes plus failures. Example: 8 successes and errorNum 2 give a total of 10,
        // overwriting the row count set in saveSheetData.
        details.setNumberOfFailures(errorNum);
        details.setTotalNumber(details.getNumberOfSuccessful() + details.getNumberOfFailures());
        //准备写入excel的错误详情信息details
        details.setDetails(JSON.toJSONString(sheetDetailList));
    }

    /**
     * 获取数据合法性视图
     * @param detailsPart 记录详情
     * @param sheetName 表名
     * @param verifySheetDetailList 数据合法性错误视图列表
     * @return 数据合法性错误视图列表
     */
    private List<SheetDetails> getVerifySheetDetailList(List<String> detailsPart,String sheetName,List<SheetDetails> verifySheetDetailList) {
        //EXCEL错误信息保存值：
        if (!detailsPart.isEmpty()) {
            // Adds an entry only when there are messages, so a sheet without problems contributes
            // nothing. The same list is returned for reassignment by the caller.
            SheetDetails verifySheetDetails = new SheetDetails();
            verifySheetDetails.setSheetName(sheetName);
            verifySheetDetails.setOperationMsg(detailsPart);
            verifySheetDetailList.add(verifySheetDetails);
        }
        return verifySheetDetailList;
    }

    /**
     * Returns null when every check passes and the failing ResultEntity otherwise. importExcel
     * returns that failure to its caller without saving a record.
     */
    private ResultEntity validateTemplateConfig(ExcelImportContext context) {
        ResultEntity checkDBInfoFromImportExcelRet = checkDBInfoFromImportExcel(context);
        if (!checkDBInfoFromImportExcelRet.getCode().equals(0)) {
            return checkDBInfoFromImportExcelRet;
        }

        // Import type is checked only for template imports. Directory imports have no template,
        // and handleImportExcelSetObj always treats them as cover.
        if (!Boolean.TRUE.equals(context.getByDirectoryIdImport())) {
            ExcelTemplatePO excelTemplatePo = context.getExcelTemplatePo();
            // Because && binds tighter than ||, this fails when the type is null or is neither
            // APPEND nor COVER.
            if (excelTemplatePo.getImportType() == null ||
                    !DCConst.ImportType.APPEND.equals(excelTemplatePo.getImportType()) &&
                            !DCConst.ImportType.COVER.equals(excelTemplatePo.getImportType())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_IMPORT_TYPE_ERROR_FAILED.getCode(),
                        "导入模式有误");
            }
        }

        return null;
    }

    /**
     * Copies the record's properties into the view by matching names through Spring BeanUtils.
     */
    private ExcelDetailsVO getExcelDetailsVO(ExcelDetailsPO details, List<SheetDetails> sheetDetailList) {
        ExcelDetailsVO excelDetailsVO = new ExcelDetailsVO();
        BeanUtils.copyProperties(details, excelDetailsVO);
        return excelDetailsVO;
    }

    /**
     * Stamps the template id and time, adds a success summary and publishes statistics when every
     * row succeeded, and then stores the record through the DAO for getDefaultCode.
     */
    private ExcelDetailsPO saveDetails(ExcelDetailsPO details, Long templateId,
                                       List<SheetDetails> sheetDetailList, Map<ExcelSheetPO, Integer> entityInsertRet,Integer dataResourceCategory) {
        //存入参数
        details.setTemplateId(templateId);
        // The record time is set here at save time, after all rows have been processed.
        details.setRecordDateTime(new Date());
        //全部导入成功时记录成功信息
        if (details.getTotalNumber().equals(details.getNumberOfSuccessful()) && details.getTotalNumber() != 0 &&
                !details.getDetails().contains("★")) {
            // The success summary is added only when every row succeeded, at least one row
            // existed, and no ★ marker (used for sheet-level problems) appears in details.
            // Example: total 5 and successful 5 with no marker adds a line reporting 5 rows
            // imported.
            SheetDetails sheetDetail = new SheetDetails();
            List<String> msg = new ArrayList<>();
            msg.add(" 成功导入" + details.getTotalNumber() + "条数据。");
            sheetDetail.setOperationMsg(msg);

            sheetDetailList.add(sheetDetail);
            // Re-serializes the list, now ending with the summary entry, and strips any ★ marker
            // from the JSON.
            details.setDetails(JSON.toJSONString(sheetDetailList).replace("★", ""));
            //上报采集统计
            if(details.getTotalNumber()!=null && details.getTotalNumber()>0){
                // Statistics are published only on full success. insertCount is the total, and
                // each saved sheet contributes its entity, platform code and success count from
                // entityInsertRet.
                RecordInterfaceInvokeMsg recordInterfaceInvokeMsg = new RecordInterfaceInvokeMsg();
                recordInterfaceInvokeMsg.setInsertCount(details.getTotalNumber());
                recordInterfaceInvokeMsg.setCollectionSource(DCConst.CollectionSource.EXCEL_COLLECTION);
                List<CollectionDetailDTO> collectionDetails = new ArrayList<>();
                for (ExcelSheetPO excelSheetPO : entityInsertRet.keySet()) {
                    CollectionDetailDTO collectionDetailDTO = new CollectionDetailDTO();
                    collectionDetailDTO.setEntityId(excelSheetPO.getEntityId());
                    collectionDetailDTO.setPlatCode(excelSheetPO.getPlatCode());
                    collectionDetailDTO.setDataCategory(dataResourceCategory);
                    collectionDetailDTO.setAddCount(entityInsertRet.get(excelSheetPO));
                    collectionDetails.add(collectionDetailDTO);
                }
                recordInterfaceInvokeMsg.setCollectionDetails(collectionDetails);

                // Sent to the statistics topic on the message queue; the message carries the
                // collection source constant for Excel collection.
                RabbitMQUtil.publish("DC.Statistics.recordInterfaceInvoke",
                        recordInterfaceInvokeMsg);
            }
        }

        //保存上传模板记录
        ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(getDefaultCode(),
                ICollectionToolDao.class)).addEntity(details);
        return details;
    }

    /**
     * Uploads the error workbook under the record id plus ".xlsx" and, on success, stores the
     * returned file id on the already saved record through updateEntity. Failures are only
     * published as log messages and never change the import result.
     */
    private void uploadErrorExcel(byte[] errorExcel, ExcelDetailsPO details, String tokenId) {
        try {
            // A new id from WorkerId names the uploaded file in the core file service.
            Long fileId = (Long) WorkerId.getNextId(Long.class);
            ByteArrayUploadDTO fileUploadDTO = new ByteArrayUploadDTO();
            fileUploadDTO.setFile(errorExcel);
            fileUploadDTO.setFileId(fileId);
            fileUploadDTO.setFileName(details.getRecordId().toString()+".xlsx");
            fileUploadDTO.setModuleCode(CoreConst.FileModule.RESOURCE.getCode());
            ResultEntity<FileVO> uploadByteArrayRet = coreClient.uploadByteArray(fileUploadDTO,tokenId);
            // Only a zero code counts as a successful upload. Any other code leaves the record
            // without a file id.
            if (uploadByteArrayRet.getCode().equals(0)) {
                FileVO fileVO = uploadByteArrayRet.getObj();
                details.setFileId(fileVO.getFileId());
                ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(getDefaultCode(),
                        ICollectionToolDao.class)).updateEntity(details);
            } else {
                // Upload rejected: logged at system level together with the message the file
                // service returned.
                CommonLogDTO errorLog = new CommonLogDTO();
                errorLog.setLoggerInformation("上传错误数据失败,"+uploadByteArrayRet.getMsg());
                errorLog.setPlatCode(getDefaultCode());
                errorLog.setTokenId(tokenId);
                errorLog.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
                errorLog.setLogType(0);
                errorLog.setModule_code(HeaderInterceptor.getModuleCode());
                RabbitMQUtil.publish("DC.Standard.log", errorLog);
            }
        } catch (Exception ex) {
            // An exception during upload or update is logged at error level with its stack trace.
            CommonLogDTO errorLog = new CommonLogDTO();
            errorLog.setStackInformation(ExceptionUtil.getStackTraceMsg(ex));
            errorLog.setLoggerInformation("上传excel错误数据异常");
            errorLog.setPlatCode(getDefaultCode());
            errorLog.setTokenId(tokenId);
            errorLog.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
            errorLog.setLogType(0);
            errorLog.setModule_code(HeaderInterceptor.getModuleCode());
            RabbitMQUtil.publish("DC.Standard.log", errorLog);
        }
    }

    /**
     * Starts with zero counts and empty details so that the arithmetic and the string checks in
     * assembleExcelDetailsPO and saveDetails never meet nulls.
     */
    private ResultEntity initExcelDetailsPO(String tokenId) {
        ExcelDetailsPO details = new ExcelDetailsPO();
        details.setRecordId((Long) WorkerId.getNextId(Long.class));
        details.setNumberOfSuccessful(0);
        details.setNumberOfFailures(0);
        details.setTotalNumber(0);
        details.setDetails("");
        details.setIsDelete(0);
        // User fields come from the login. When the lookup returns a non-zero code, that
        // ResultEntity is returned unchanged, and importExcel hands it straight back.
        ResultEntity<LoginVO> loginVORet = loginImpl.getLoginInfo(tokenId);
        if (loginVORet.getCode().equals(0)) {
            LoginVO userInfo = loginVORet.getObj();
            details.setOrganizationId(userInfo.getOrganizationId());
            details.setUserId(userInfo.getUserId());
            details.setUserName(userInfo.getUserName());
        } else {
            return loginVORet;
        }
        return ResultEntity.successMessage(details);
    }

    /**
     * Fills context.getConfigSource() with one sheet config per sheet. The result carries only a
     * code, and callers read nothing from obj.
     */
    private ResultEntity<Boolean> getExcelTemplateConfig(ExcelImportContext context, Integer dataResourceCategory) {
        // Template import needs a template, while directory import does not.
        if (!Boolean.TRUE.equals(context.getByDirectoryIdImport()) && context.getExcelTemplatePo() == null) {
            return ResultEntity.errorMessage(
                    StatusCodeEnum.DATA_RESOURCE_EXCEL_CHECK_TEMPLATE_EXIST.getCode(),
                    "该模板已不存在，请检查是否被删除");
        }

        List<ExcelSheetPO> sheets = context.getExcelSheetPoList();

        // Only null fails here. An empty list passes and leads to a run with no parsed sheets.
        if (sheets == null) {
            return ResultEntity.errorMessage(
                    StatusCodeEnum.DATA_RESOURCE_EXCEL_CHECK_TEMPLATE_CONFIG_EXIST.getCode(),
                    "该模板的配置已不存在，请检查是否被删除");
        }

        //获取工作簿配置并存入字典
        List<ExcelSheetConfigDTO> excelSheetConfigDTOList = excelCollection.getExcelSheetConfig(
                sheets, context.getTokenId(), context.getPlatCode(), dataResourceCategory,context
        );

        // Relies on getExcelSheetConfig returning configs in the same order and number as sheets.
        // Each ExcelSheetPO instance becomes the key for its config, so later lookups must use
        // those same instances.
        for (int i = 0; i < sheets.size(); i++) {
            context.getConfigSource().put(sheets.get(i), excelSheetConfigDTOList.get(i));
        }

        return ResultEntity.successMessage(false);
    }

    /**
     * Returns true when the uploaded workbook has a sheet with the configured name. Otherwise it
     * adds a ★ message, which later suppresses the success summary.
     */
    private boolean verifySheet(MultipartFile file, ExcelSheetPO excelSheetPo, List<String> detailsPart,
                                ExcelImportContext context) {
        boolean isContainSheet = false;
        try {
            ExcelSheetConfigDTO excelSheetConfigDTO = context.getConfigSource().get(excelSheetPo);
            // Opens a new stream from the upload for each check, since earlier reads may already
            // have used up another stream.
            isContainSheet = ExcelUtil.isExistSheet(file.getInputStream(), excelSheetConfigDTO.getSheetName());
            if (!isContainSheet) {
                // The ★ marker flags the message as sheet-level. saveDetails looks for it before
                // adding the success summary.
                detailsPart.add("★上传的Excel文件中缺少工作簿【"+ excelSheetConfigDTO.getSheetName() + "】！\r\n");
            }
        } catch (Exception e) {
            // An exception leaves isContainSheet false with no message, so the sheet is skipped
            // without an entry in the details.
            e.printStackTrace();
        }
        return isContainSheet;
    }

    /**
     * Picks this sheet's parsed row lists by comparing the entity name with each config's sheet
     * name minus its prefix. It returns both values in a map because both are reassigned here.
     */
    private Map<String, Object> handleImportExcelErrorCount(ExcelSheetPO excelSheetPo,
                                                            List<Integer> rightExcelSecondList,
                                                            int errorExcelFirstCount,
                                                            ExcelImportContext context) {
        Map<ExcelSheetConfigDTO, List<Integer>> successRowNum = context.getExcelReaderParams().getSuccessRowNum();
        Set<ExcelSheetConfigDTO> successRowNumKeys = successRowNum.keySet();
        MetadataEntityPO metadataEntity = context.selectEntityByEntityId(excelSheetPo.getEntityId()
                , context.getDataResourceCategory(), excelSheetPo.getPlatCode(), context.getTokenId());
        for (ExcelSheetConfigDTO excelSheetConfigDTO : successRowNumKeys) {
            // Strips an optional sheet-name prefix to get the entity name. Example: prefix "T_"
            // with sheet "T_Orders" gives "Orders". String.replace removes every occurrence of the
            // prefix, not only the leading one.
            String realTableName = StringUtils.hasText(excelSheetConfigDTO.getSheetNamePrefix()) ?
                    excelSheetConfigDTO.getSheetName().replace(excelSheetConfigDTO.getSheetNamePrefix(), ""):
                    excelSheetConfigDTO.getSheetName();
            // The first matching config wins. Its success list, holding the one-based data-row
            // numbers, becomes rightExcelSecondList, which saveSheetDataRecordInfo reads by row
            // index.
            if (metadataEntity.getEntityName().equals(realTableName)) {
                rightExcelSecondList = successRowNum.get(excelSheetConfigDTO);
                break;
            }
        }

        Map<ExcelSheetConfigDTO, List<Integer>> failRowNum = context.getExcelReaderParams().getFailRowNum();
        Set<ExcelSheetConfigDTO> failRowNumKeys = failRowNum.keySet();
        for (ExcelSheetConfigDTO excelSheetConfigDTO : failRowNumKeys) {
            String realTableName = StringUtils.hasText(excelSheetConfigDTO.getSheetNamePrefix()) ?
                    excelSheetConfigDTO.getSheetName().replace(excelSheetConfigDTO.getSheetNamePrefix(), ""):
                    excelSheetConfigDTO.getSheetName();
            if (metadataEntity.getEntityName().equals(realTableName)) {
                // Only the count of failed parse rows is kept. It offsets where database failures
                // are written in the error sheet.
                errorExcelFirstCount = failRowNum.get(excelSheetConfigDTO).size();
                break;
            }
        }

        // Returned in a map because Java passes the list reference and the int by value, and the
        // caller needs both new values.
        Map<String, Object> result = new HashMap<>();
        result.put("rightExcelSecondList", rightExcelSecondList);
        result.put("errorExcelFirstCount", errorExcelFirstCount);
        return result;
    }

    /**
     * Turns the reader's parse messages for this sheet into display lines in detailsPart. It adds
     * the number of distinct failing rows to numErrorRecord and returns the advanced errorOrder.
     */
    private Map<String, Integer> handleImportExcelErrorInfo(ExcelSheetPO excelSheetPo, int numErrorRecord,
                                                            List<String> detailsPart, int errorOrder, ExcelImportContext context) {
        boolean isAddError = false;

        //错误信息收集
        ExcelReaderParameter readerPms = context.getExcelReaderParams();
        // errorRowCount covers all sheets, so a parse failure in any sheet makes every sheet scan
        // the message list. Only messages whose sheet name matches are used.
        isAddError = readerPms.getErrorRowCount() > 0;

        // 添加错误信息
        String ofText = "】的【";
        String rowText = "】行";
        String columnText = "，【%s】列：";
        String enterText = " \r\n";
        List<Integer> errorRowNum = new ArrayList<>();

        if (isAddError || readerPms.getErrorMessages().size() != 0) {
            ExcelSheetConfigDTO excelSheetConfigDTO = context.getConfigSource().get(excelSheetPo);
            // Messages are matched against the prefix-stripped name, which is the same name
            // handleImportExcelErrorCount uses.
            String realTableName = StringUtils.hasText(excelSheetConfigDTO.getSheetNamePrefix()) ?
                    excelSheetConfigDTO.getSheetName().replace(excelSheetConfigDTO.getSheetNamePrefix(), ""):
                    excelSheetConfigDTO.getSheetName();
            // 错误信息输出一
            for (ErrorModel item : readerPms.getErrorMessages()) {
                // 如果找到与SpaseName一致的配置，则进行下面的操作
                if (realTableName.equals(item.getSpaseName())) {
                    // Messages that have a row get a numbered line with the sheet, the row and an
                    // optional column. Row-less messages, such as unknown header columns, are
                    // appended without a number. Example: errorOrder 3, row 5, column 2 gives a
                    // line starting "第3条" that names row 5 and column 2.
                    if (item.getRow() != null) {
                        String columnTextVal = "";
                        if (item.getColumn() != null)
                            columnTextVal = String.format(columnText, item.getColumn().toString());

                        detailsPart.add("第" + errorOrder + "条：工作簿【" + excelSheetConfigDTO.getSheetName() + ofText +
                                item.getRow() + rowText + columnTextVal + item.getMessage() + enterText);
                        errorOrder++;
                    } else
                        detailsPart.add(item.getMessage() + enterText);

                    //错误数据行数
                    if (!errorRowNum.contains(item.getRow())) {
                        // Rows are counted only once each, so several messages on one row add one
                        // to numErrorRecord. All row-less messages together add one null entry.
                        errorRowNum.add(item.getRow());
                    }
                }
            }
        }

        // Adds this sheet's distinct failing rows to the running total, which is returned with the
        // new errorOrder.
        numErrorRecord += errorRowNum.size();
        Map<String, Integer> result = new HashMap<>(2);
        result.put("numErrorRecord", numErrorRecord);
        result.put("errorOrder", errorOrder);
        return result;
    }

    /**
     * Saves the sheet's parsed rows when there are any, then attaches detailsPart to sheetDetails
     * and adds it to sheetDetailList. The returned map says through isContinueSetValue whether
     * importExcel should take back the counters.
     */
    private HashMap<String, Object> handleImportExcelSetObj(ExcelSheetPO excelSheetPo, int numErrorRecord,
                                                            List<String> detailsPart, int errorExcelFirstCount
            , ExcelDetailsPO details, List<Integer> rightExcelSecondList
            , int errorNum, List<SheetDetails> sheetDetailList, SheetDetails sheetDetails
            , List<SheetDetails> verifySheetDetailList
            , Integer errorOrder
            , ExcelImportContext context
            ,Integer dataResourceCategory) {
        HashMap<String, Object> result = new HashMap<>();

        ExcelReaderParameter readerPms = context.getExcelReaderParams();
        ExcelTemplatePO excelTemplatePo = context.getExcelTemplatePo();
        Map<String, List<Map<String, Object>>> dataSourceMap = readerPms.getDataSouce();
        ExcelSheetConfigDTO excelSheetConfigDTO = context.getConfigSource().get(excelSheetPo);
        // Only sheets with at least one parsed row are saved. Others still get a SheetDetails
        // entry with the parse messages collected so far.
        if (dataSourceMap.containsKey(excelSheetConfigDTO.getSheetName())
                && dataSourceMap.get(excelSheetConfigDTO.getSheetName()) != null
                && !dataSourceMap.get(excelSheetConfigDTO.getSheetName()).isEmpty()) {
            // isCover stays true for directory imports, so the cover branch in saveSheetDataInsert
            // applies to them.
            Boolean isCover = true;

            // 导入方式仅采集工具使用
            if (!Boolean.TRUE.equals(context.getByDirectoryIdImport())) {
                // Template imports append unless the template's import type is exactly COVER.
                isCover = DCConst.ImportType.COVER.equals(excelTemplatePo.getImportType());
            }

            Map<String, Object> saveSheetDataResult = saveSheetDataFromImportExcel(excelSheetPo, isCover, details,
                    numErrorRecord, rightExcelSecondList, errorNum, errorExcelFirstCount, verifySheetDetailList,
                    errorOrder, context,dataResourceCategory);

            details = (ExcelDetailsPO) saveSheetDataResult.get("details");
            rightExcelSecondList = (List<Integer>) saveSheetDataResult.get("rightExcelSecondList");
            errorNum = (int) saveSheetDataResult.get("errorNum");
            numErrorRecord = (int) saveSheetDataResult.get("numErrorRecord");
            errorOrder = (int) saveSheetDataResult.get("errorOrder");
            // Row-level database messages from saveSheetData follow the parse messages already in
            // detailsPart for this sheet.
            detailsPart.addAll((List<String>) saveSheetDataResult.get("detailsPart"));
            result.put("isContinueSetValue", true);
            result.put("errorNum", errorNum);
            result.put("numErrorRecord", numErrorRecord);
            result.put("errorExcelFirstCount", errorExcelFirstCount);
            result.put("errorOrder", errorOrder);
            result.put(excelSheetPo.getEntityId().toString(), saveSheetDataResult.get(excelSheetPo.getEntityId().toString()));
        } else {
            // Tells importExcel to keep its own counters, because nothing was saved for this
            // sheet.
            result.put("isContinueSetValue", false);
        }

        // The sheet entry is added in both branches, so every sheet found in the file appears
        // exactly once in the details.
        sheetDetails.setOperationMsg(detailsPart);
        sheetDetailList.add(sheetDetails);
        return result;
    }

    /**
     * Used both when no sheet parsed (ex is null) and when importExcel caught an exception. It
     * resets all counts to zero and replaces details with the list serialized after adding one
     * message.
     */
    private void handleImportExcelSetErrorInfo(ExcelDetailsPO details, List<SheetDetails> sheetDetailList, Exception ex, String platCode, String tokenId) {
        //准备写入excel的错误详情信息details
        details.setNumberOfSuccessful(0);
        details.setNumberOfFailures(0);
        details.setTotalNumber(0);

        SheetDetails sheetDetail = new SheetDetails();
        List<String> msg = new ArrayList<>();
        // The null case carries the ★ marker. An exception's own message is shown as-is, or a
        // generic message when it has none, and in both exception cases the stack trace is
        // published as a log.
        if (ex == null) {
            msg.add("★您选择的Excel文件没有一个工作簿符合模板！");
        } else if (StringUtils.hasText(ex.getMessage())) {
            msg.add(ex.getMessage());
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "上传excel数据异常", platCode, tokenId);
        } else {
            msg.add("上传数据发生未知异常,请查看错误日志");
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "上传excel数据异常", platCode, tokenId);
        }
        sheetDetail.setOperationMsg(msg);
        sheetDetailList.add(sheetDetail);
        details.setDetails(JSON.toJSONString(sheetDetailList));
    }

    /**
     * 校验Excel导入数据库的信息
     *
     * @param context 上下文
     * @return 校验结果
     */
    private ResultEntity checkDBInfoFromImportExcel(ExcelImportContext context) {
        // 循环校验每个工作簿
        for (ExcelSheetPO sheetPO : context.getExcelSheetPoList()) {
            // Sheets that were not parsed, meaning absent from validColumn by sheet id, are
            // skipped. The first failing check for any parsed sheet ends validation with that
            // error.
            boolean isContainSheet = false;
            for (ExcelSheetPO item : context.getExcelReaderParams().getValidColumn().keySet()) {
                if (item.getSheetId().equals(sheetPO.getSheetId())) {
                    isContainSheet = true;
                    break;
                }
            }

            if (isContainSheet) {
                // The entity is looked up through the context, and a missing entity stops the
                // import.
                MetadataEntityPO metadataEntityPO = context.selectEntityByEntityId(sheetPO.getEntityId()
                        , context.getDataResourceCategory(), sheetPO.getPlatCode(), context.getTokenId());
                if (metadataEntityPO == null) {
                    return ResultEntity.errorMessage(
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_DIR_ENTITY_NOT_EXIST_WARN.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_DIR_ENTITY_NOT_EXIST_WARN.getMessage());
                }

                List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = context
                        .getEntityInfoItemsByEntityId(sheetPO.getEntityId(), context.getDataResourceCategory(), sheetPO.getPlatCode(), context.getTokenId());
                if (metadataEntityInfoItemPOList == null || metadataEntityInfoItemPOList.isEmpty()) {
                    return ResultEntity.errorMessage(
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_DIR_ENTITY_FIELD_NOT_EXIST_WARN.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_DIR_ENTITY_FIELD_NOT_EXIST_WARN.getMessage());
                }

                // Collects the data item ids and skips nulls. An entity whose info items all lack
                // a data item is rejected the same way as one with no info items.
                List<Long> dataItemIds = new ArrayList<>();

                for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemPOList) {
                    if (metadataEntityInfoItemPO.getDataItemId() != null) {
                        dataItemIds.add(metadataEntityInfoItemPO.getDataItemId());
                    }
                }

                if (dataItemIds.isEmpty()) {
                    return ResultEntity.errorMessage(
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_DIR_ENTITY_FIELD_NOT_EXIST_WARN.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_DIR_ENTITY_FIELD_NOT_EXIST_WARN.getMessage());
                }

                // Fetches the data items from the data standard service. An empty or null answer
                // is treated like missing fields.
                List<MetadataEntityDataItemVO> metadataEntityDataItemVOList = dataStandardClient
                        .getMetadataEntityDataItemByIds(dataItemIds, sheetPO.getPlatCode(), context.getTokenId()).getObj();
                if (metadataEntityDataItemVOList == null || metadataEntityDataItemVOList.isEmpty()) {
                    return ResultEntity.errorMessage(
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_DIR_ENTITY_FIELD_NOT_EXIST_WARN.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_DIR_ENTITY_FIELD_NOT_EXIST_WARN.getMessage());
                }

                // The sheet's configured table name must be set, although the existence check
                // below uses the entity's table name.
                if (!StringUtils.hasText(sheetPO.getEntityTableName())) {
                    return ResultEntity.errorMessage(
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_ENTITY_TABLE_NOT_EXIST_WARN.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_ENTITY_TABLE_NOT_EXIST_WARN.getMessage());
                }

                if (metadataEntityPO.getDataSourceId() == null) {
                    return ResultEntity.errorMessage(
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_ENTITY_DB_NOT_EXIST_WARN.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_ENTITY_DB_NOT_EXIST_WARN.getMessage());
                }

                DataSourceVO dataSourceVO = null;
                if (metadataEntityPO.getDataSourceId() != null) {
                    // Fetches the data source without decrypting it. Its fields are then copied
                    // into a DTO for DataStructProvider.
                    dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(
                            metadataEntityPO.getDataSourceId(), sheetPO.getPlatCode(), context.getTokenId())
                            .getObj();
                }

                if (dataSourceVO == null) {
                    return ResultEntity.errorMessage(
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_ENTITY_DB_NOT_EXIST_WARN.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_ENTITY_DB_NOT_EXIST_WARN.getMessage());
                }

                //检查数据表在数据库中是否存在
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                ResultEntity<DataStructProvider> getDataBaseProviderRet
                        = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                // A provider failure is returned with the provider's own code and message.
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
                }

                DataStructProvider dataBaseProvider = getDataBaseProviderRet.getObj();
                // The table must already exist in the data source, because this step never creates
                // it.
                Boolean isExistTable = dataBaseProvider.isExistsTable(metadataEntityPO.getEntityTableName());
                if (!isExistTable) {
                    return ResultEntity.errorMessage(
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_ENTITY_DB_NOT_EXIST_TABLE_WARN.getCode(),
                            "表【" + sheetPO.getEntityTableName() + "】在数据库【" +
                                    dataSourceDTO.getDbName() + "】中不存在，请确保数据表存在后，再进行导入"
                    );
                }
            }
        }

        return ResultEntity.successMessage(true);
    }

    /**
     * 保存工作簿返回数据
     */
    private Map<String, Object> saveSheetDataFromImportExcel(ExcelSheetPO excelSheetPO, Boolean isCover,
                                                             ExcelDetailsPO details, int numErrorRecord,
                                                             List<Integer> rightExcelSecondList,
                                                             int errorNum, int errorExcelFirstCount,
                                                             List<SheetDetails> verifySheetDetailList,
                                                             Integer errorOrder,
                                                             ExcelImportContext context,Integer dataResourceCategory) {

        // Wraps saveSheetData. It reopens the running error workbook before the sheet and
        // serializes it again afterwards, then repacks the counters, the detail lines and the
        // success count into one map.
        Map<String, Object> saveSheetDataResult = new HashMap<>();
        List<String> detailsPart = new ArrayList<>();

        Workbook workBook = null;
        ExcelReaderParameter readerPms = context.getExcelReaderParams();
        try {
            // Reopens the error workbook from the current stream so this sheet's failures are
            // added on top of earlier sheets'. An unreadable stream leaves workBook null and is
            // only logged.
            if (readerPms.getErrorFileStream() != null) {
                workBook = new XSSFWorkbook(readerPms.getErrorFileStream());
            }
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "上传excel错误数据:获取错误数据失败", context.getPlatCode(), context.getTokenId());
        }

        // saveSheetData writes database failures into workBook and appends its messages to the
        // local detailsPart, which is returned to the caller.
        HashMap<String, Integer> dataRe = saveSheetData(excelSheetPO, isCover, details, numErrorRecord, detailsPart,
                errorNum, workBook, rightExcelSecondList, errorExcelFirstCount, verifySheetDetailList, errorOrder, context,dataResourceCategory);

        try {
            // After the sheet is saved, the workbook is serialized again and a fresh stream is
            // created, so the next sheet and the final upload see the latest content.
            if (workBook != null) {
                readerPms.setErrorFileBytes(ExcelUtil.toByteArray((XSSFWorkbook) workBook));
                readerPms.setErrorFileStream(new ByteArrayInputStream(readerPms.getErrorFileBytes()));
            }
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "excel错误数据转文件流失败", context.getPlatCode(), context.getTokenId());
        }

        numErrorRecord = dataRe.get("numErrorRecord");
        errorNum = dataRe.get("errorNum");

        saveSheetDataResult.put("details", details);
        saveSheetDataResult.put("numErrorRecord", numErrorRecord);
        saveSheetDataResult.put("rightExcelSecondList", rightExcelSecondList);
        saveSheetDataResult.put("errorNum", errorNum);
        saveSheetDataResult.put("detailsPart", detailsPart);
        saveSheetDataResult.put("errorOrder", dataRe.get("errorOrder"));
        saveSheetDataResult.put(excelSheetPO.getEntityId().toString(), dataRe.get(excelSheetPO.getEntityId().toString()));

        return saveSheetDataResult;
    }

    /**
     * Reads the upload sheet by sheet into row maps, builds the error workbook, and returns the
     * rows, per-sheet success and failure row numbers, parse messages and counts. It returns null
     * on any read or serialization failure.
     */
    private ExcelReaderParameter excelReader(MultipartFile file, Long templateId, ExcelImportContext context,Integer dataResourceCategory) {
        ExcelReaderParameter excelParameter = new ExcelReaderParameter();
        int successRowCount = 0;    //成功行数
        int errorRowCount = 0;      //错误行数
        int errorRowNum = 1;        //当前错误行数

        //错误记录信息
        List<ErrorModel> errorMessages = new ArrayList<ErrorModel>();
        String errorNote;           //错误信息

        // 有效配置信息字典
        Map<ExcelSheetPO, ExcelSheetConfigDTO> validColumnConfig = new HashMap<>();

        Workbook workbook = null; //原始文件对象
        XSSFWorkbook errorWorkBook = null; //错误数据对象

        // 记录工作簿错误行号
        Map<ExcelSheetConfigDTO, List<Integer>> failRow = new HashMap<>();
        Map<ExcelSheetConfigDTO, List<Integer>> successRow = new HashMap<>();

        // Passing workbook and errorWorkBook here does not assign them, because Java passes
        // references by value. The opened objects come back in the returned map.
        Map<String, Object> excelReaderReadFileStreamRet = excelReaderReadFileStream(file, templateId, workbook,
                errorWorkBook,  context,dataResourceCategory);
        boolean readFileStreamRe = (boolean) excelReaderReadFileStreamRet.get("isSuccess");
        // null tells importExcel that the upload or the error template could not be opened.
        if (!readFileStreamRe) {
            return null;
        }

        workbook = (Workbook) excelReaderReadFileStreamRet.get("workbook");
        errorWorkBook = (XSSFWorkbook) excelReaderReadFileStreamRet.get("errorWorkBook");

        errorNote = "";             //错误信息
        /*读取配置*/
        Map<String, List<Map<String, Object>>> dataSource = null;
        // Parses every configured sheet, filling errorMessages, failRow, successRow and
        // validColumnConfig in place and returning the counters and the per-sheet rows.
        HashMap<String, Object> parseDataRe = excelReaderParseExcelData(workbook, successRowCount, errorRowCount,
                errorRowNum, errorMessages, errorWorkBook, file, errorNote, failRow, successRow, validColumnConfig,context);
        try {
            // The upload workbook is no longer needed once parsing ends, and any error while
            // closing it is ignored.
            workbook.close();
        } catch (Exception ignored) {
        }

        boolean execRe = (boolean) parseDataRe.get("execRe");
        if (!execRe) {
            return null;
        }

        dataSource = (Map<String, List<Map<String, Object>>>) parseDataRe.get("dataSource");
        errorRowNum=(int)parseDataRe.get("errorRowNum");
        successRowCount=(int)parseDataRe.get("successRowCount");
        errorRowCount=(int)parseDataRe.get("errorRowCount");

        excelParameter.setDataSouce(dataSource);
        excelParameter.setValidColumn(validColumnConfig);

        try {
            // The error workbook is serialized once here. Its bytes back both errorFileBytes and a
            // stream that saveSheetDataFromImportExcel reopens for each sheet.
            excelParameter.setErrorFileBytes(ExcelUtil.toByteArray(errorWorkBook));
            excelParameter.setErrorFileStream(new ByteArrayInputStream(excelParameter.getErrorFileBytes()));
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "excel错误数据转文件流失败", context.getPlatCode(), context.getTokenId());
            return null;
        }

        excelParameter.setSuccessRowCount(successRowCount);
        excelParameter.setErrorMessages(errorMessages);
        excelParameter.setErrorRowCount(errorRowCount);
        excelParameter.setFailRowNum(failRow);
        excelParameter.setSuccessRowNum(successRow);

        return excelParameter;
    }

    /**
     * Opens the upload as an XSSF workbook and obtains the error workbook from
     * excelCollection.getExcelTemplate. isSuccess is false, with the failure logged, if either
     * step throws.
     */
    private Map<String, Object> excelReaderReadFileStream(
            MultipartFile file, Long templateId, Workbook workbook, XSSFWorkbook errorWorkBook,
            ExcelImportContext context,Integer dataResourceCategory) {

        Map<String, Object> result = new HashMap<>();
        try {
            // XSSFWorkbook reads only the .xlsx format, so any other format ends the import here.
            workbook = new XSSFWorkbook(file.getInputStream()); //读取上传文件
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "从文件流中读取excel异常", context.getPlatCode(), context.getTokenId());
            result.put("isSuccess", false);
            return result;
        }
        try {
            // Failed rows are later written into this workbook under sheets with the configured
            // sheet names.
            errorWorkBook = excelCollection.getExcelTemplate(templateId
                    , context.getPlatCode(), context.getTokenId(), context.getExcelTemplatePo(), context.getExcelSheetPoList(), dataResourceCategory);
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "创建错误数据模板异常", context.getPlatCode(), context.getTokenId());
            result.put("isSuccess", false);
            return result;
        }
        result.put("isSuccess", true);
        result.put("workbook", workbook);
        result.put("errorWorkBook", errorWorkBook);
        return result;
    }

    /**
     * For each configured sheet, reads its rows and hands them to
     * parseExcelDataSetObjFromSheetData. It registers the rows, row numbers and config of each
     * sheet found in the workbook.
     */
    private HashMap<String, Object> excelReaderParseExcelData(Workbook workbook, int successRowCount, int errorRowCount,
                                                              int errorRowNum, List<ErrorModel> errorMessages, XSSFWorkbook errorWorkBook,
                                                              MultipartFile file, String errorNote,
                                                              Map<ExcelSheetConfigDTO, List<Integer>> failRow,
                                                              Map<ExcelSheetConfigDTO, List<Integer>> successRow,
                                                              Map<ExcelSheetPO, ExcelSheetConfigDTO> validColumnConfig,
                                                              ExcelImportContext context) {

        HashMap<String, Object> result = new HashMap<>();

        Map<ExcelSheetPO, ExcelSheetConfigDTO> configSource = context.getConfigSource();
        Set<ExcelSheetPO> sheetKeys = configSource.keySet();

        // 解析出的Excel内容
        Map<String, List<Map<String, Object>>> dataSource = new HashMap<>();

        //逐个工作簿解析
        for (ExcelSheetPO kvp : sheetKeys) {
            ExcelSheetConfigDTO excelSheetConfigDTO = configSource.get(kvp);
            MetadataEntityPO metadataEntity = null;
            ExcelSheetPO excelSheetPO = null;
            // Template imports reload the sheet row by id from the DAO, while directory imports
            // use the map key as it is.
            if (Boolean.TRUE.equals(context.getByDirectoryIdImport())) {
                excelSheetPO = kvp;
            } else {
                // 实例中查询工作簿表名配置
                excelSheetPO = ((ICollectionToolDao) ServiceUtil.getCollectionToolDao(kvp.getPlatCode(),
                        ICollectionToolDao.class)).selectExcelSheetsById(kvp.getSheetId());
            }
            //Sheet
            Sheet worksheet = workbook.getSheet(excelSheetConfigDTO.getSheetName());
            // errorRowNum restarts at 1 for each sheet, so each sheet's parse failures fill its
            // error sheet from row index 1 downward.
            errorRowNum = 1;//重置错误行号
            // A sheet missing from the upload gets one message at row 1, column 1, and no
            // dataSource, failRow, successRow or validColumn entry.
            if (null == worksheet) {
                ErrorModel errorModel = new ErrorModel();
                errorModel.setSpaseName(excelSheetConfigDTO.getSheetName());
                errorModel.setRow(1);
                errorModel.setColumn(1);
                errorModel.setMessage("未找到与Excel配置实例ECId为【" +
                        kvp.getTemplateId() + "】工作簿配置名称为【{" +
                        excelSheetConfigDTO.getSheetName() + "】ESId为【" +
                        kvp.getSheetId() + "】的工作簿！");

                errorMessages.add(errorModel);
                continue;
            }
            // The row list is registered before parsing, so a sheet whose rows all fail still maps
            // to an empty list.
            List<Map<String, Object>> dt = new ArrayList<>();
            dataSource.put(excelSheetConfigDTO.getSheetName(), dt);
            List<ExcelFieldConfigDTO> importColumn = configSource.get(kvp).getExcelFields();//导入列自定义 配置

            Integer sheetErrorRow = 0;

            List<Integer> listFailRowNum = new ArrayList<>();
            List<Integer> listSuccessRowNum = new ArrayList<>();
            List<ExcelFieldConfigDTO> listColumn = new ArrayList<>();
            // 读取excel数据到内存
            XSSFSheet sheet = errorWorkBook.getSheet(excelSheetConfigDTO.getSheetName());
            List<LinkedHashMap<String, String>> sheetData = null;
            try {
                // ExcelUtil reads a fresh stream of the upload as one LinkedHashMap per row. Its
                // keys are later matched to field configs by header name.
                sheetData = ExcelUtil.readExcel(file.getInputStream(), excelSheetConfigDTO.getSheetName());
            } catch (Exception ex) {
                logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "读取excel数据异常", context.getPlatCode(), context.getTokenId());
                // A read failure aborts the whole parse, not just this sheet, and excelReader then
                // returns null.
                result.put("execRe",false);
                return result;
            }

            HashMap<String, Integer> setObjRe = parseExcelDataSetObjFromSheetData(sheetData, importColumn, listColumn, kvp,
                    errorMessages, worksheet, errorNote, sheet, errorRowNum, sheetErrorRow, dt,
                    successRowCount, errorRowCount, listFailRowNum, listSuccessRowNum,context);
            errorRowNum = setObjRe.get("errorRowNum");
            successRowCount = setObjRe.get("successRowCount");
            errorRowCount = setObjRe.get("errorRowCount");

            // The row-number lists are keyed by the sheet config. The validColumnConfig entry
            // marks the sheet as parsed for later checks.
            failRow.put(configSource.get(kvp), listFailRowNum);
            successRow.put(configSource.get(kvp), listSuccessRowNum);
            validColumnConfig.put(kvp, configSource.get(kvp));

        }
        result.put("errorRowNum",errorRowNum);
        result.put("successRowCount",successRowCount);
        result.put("errorRowCount",errorRowCount);
        result.put("execRe",true);
        result.put("dataSource", dataSource);
        return result;
    }

    /**
     * Returns the field configs of the parsed sheet with the same sheet id, or an empty list when
     * that sheet was not parsed.
     */
    private List<ExcelFieldConfigDTO> getSheetColumns(ExcelSheetPO sheet, ExcelImportContext context) {
        Map<ExcelSheetPO, ExcelSheetConfigDTO> dir = context.getExcelReaderParams().getValidColumn();
        Set<ExcelSheetPO> sheetKeys = dir.keySet();
        for (ExcelSheetPO sheetPO : sheetKeys) {
            if (sheetPO.getSheetId().equals(sheet.getSheetId())) {
                return dir.get(sheetPO).getExcelFields();
            }
        }

        return new ArrayList<>();
    }

    /**
     * 将工作簿数据逐行入库并记录错误信息
     */
    private HashMap<String, Integer> saveSheetData(ExcelSheetPO sheet, Boolean isCover, ExcelDetailsPO details, int numErrorRecord,
                                                   List<String> detailsPart, int errorNum, Workbook workBook,
                                                   List<Integer> rightExcelSecondList, int errorExcelFirstCount,
                                                   List<SheetDetails> verifySheetDetailList, Integer errorOrder
            , ExcelImportContext context,Integer dataResourceCategory) {

        // Writes one sheet's parsed rows to the database row by row and records each result. It
        // returns the success count under the entity-id key along with the updated counters.
        HashMap<String, Integer> result = new HashMap<>();

        ExcelSheetConfigDTO excelSheetConfigDTO = context.getConfigSource().get(sheet);
        ExcelReaderParameter readerPms = context.getExcelReaderParams();
        List<Map<String, Object>> sheetData = readerPms.getDataSouce().get(excelSheetConfigDTO.getSheetName());
        // One-based offset of the next database failure below this sheet's parse failures in the
        // error sheet.
        int errorNumNew = 0;
        boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
        List<ExcelResult> listResult = new ArrayList<>();
        if (sheetData != null && !sheetData.isEmpty()) {
            // Parent-relation integrity is checked once per sheet, against the keys of the first
            // parsed row.
            List<String> errorMsg = checkTableIntegrity(sheet, sheetData.get(0), context);
            if (!errorMsg.isEmpty()) {
                SheetDetails verifySheetDetails = new SheetDetails();
                verifySheetDetails.setSheetName(excelSheetConfigDTO.getSheetName());
                verifySheetDetails.setOperationMsg(errorMsg);
                verifySheetDetailList.add(verifySheetDetails);
                // A broken relation fails the whole sheet: every parsed row is added to errorNum
                // and nothing is written. totalNumber is then set to zero, because no row results
                // were collected.
                errorNum += sheetData.size();
            } else {
                // 循环数据逐行入库
                DataSourceVO dataSourceVO = null;
                // Rows are inserted into the sheet's own data source. The provider built from it
                // is reused for every row of the sheet.
                if (sheet.getDatasourceId() != null) {
                    dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(
                            sheet.getDatasourceId(), sheet.getPlatCode(), context.getTokenId()).getObj();
                }
                DataSourceDTO insertDataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, insertDataSourceDTO);
                DataStructProvider dataStructProvider = DataStructProvider.getDataBaseProvider(insertDataSourceDTO).getObj();

                List<MetadataEntityInfoItemPO> infoItems = context.getEntityInfoItemsByEntityId(sheet.getEntityId(), context.getDataResourceCategory(), sheet.getPlatCode(), context.getTokenId());

                // Distinct, non-null data item ids. The service is not called when there are none.
                List<Long> dataItemIds = infoItems.stream()
                        .map(MetadataEntityInfoItemPO::getDataItemId)
                        .filter(Objects::nonNull)
                        .distinct()
                        .collect(Collectors.toList());

                List<MetadataEntityDataItemVO> dataItems = dataItemIds.isEmpty() ? new ArrayList<>()
                        : dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, sheet.getPlatCode(),
                        context.getTokenId()).getObj();

                for (int i = 0; i < sheetData.size(); i++) {
                    Map<String, Object> rowData = sheetData.get(i);
                    // Each row gets a CollectionEntity for validation and a parallel ExcelProperty
                    // list for writing. Both are filled from the same mapped columns.
                    CollectionEntity collectionDataEntity = new CollectionEntity();

                    List<CollectionProperty> collectionProperties = new ArrayList<>();
                    collectionDataEntity.setPropertys(collectionProperties);
                    collectionDataEntity.setTableName(excelSheetConfigDTO.getSheetName());
                    //列属性
                    List<ExcelProperty> postPropertyCol = new ArrayList<>();
                    //业务主键
                    List<ExcelProperty> businessKeys = new ArrayList<>();

                    List<ExcelFieldConfigDTO> columns = getSheetColumns(sheet, context);
                    addColumnsDataProperties(columns, rowData, postPropertyCol, businessKeys, collectionProperties,
                            infoItems, sheet.getPlatCode(), context.getTokenId());

                    // System fields are added after the mapped columns: a new id (a UUID in GUID
                    // mode, otherwise from WorkerId), sync status "0", the user name, and start
                    // and last-modify times set to the same timestamp string.
                    UUID uuid = UUID.randomUUID();
                    saveSheetDataGenerateDefaultProperty(postPropertyCol,
                            SysFieldHelper.getBaseSysField(BaseSysFieldEnum.DBID), i,
                            isGuid ? uuid.toString() : ((Long) WorkerId.getNextId(Long.class)).toString());

                    saveSheetDataGenerateDefaultProperty(postPropertyCol,
                            SysFieldHelper.getBaseSysField(BaseSysFieldEnum.SYNC_STATUS), i, "0");

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    String createTime = dateFormat.format(new Timestamp(System.currentTimeMillis()));
                    LoginVO userInfo = context.getLoginInfo();
                    saveSheetDataGenerateDefaultProperty(postPropertyCol,
                            SysFieldHelper.getBaseSysField(BaseSysFieldEnum.USER_NAME), i, userInfo.getUserName());

                    saveSheetDataGenerateDefaultProperty(postPropertyCol,
                            SysFieldHelper.getBaseSysField(BaseSysFieldEnum.START_TIME), i, createTime);

                    saveSheetDataGenerateDefaultProperty(postPropertyCol,
                            SysFieldHelper.getBaseSysField(BaseSysFieldEnum.LAST_MODIFY_TIME), i, createTime);

                    // Directory imports have no template, so the interface id field is added only
                    // for template imports.
                    if (!context.getByDirectoryIdImport()) {
                        saveSheetDataGenerateDefaultProperty(postPropertyCol,
                                SysFieldHelper.getBaseSysField(BaseSysFieldEnum.INTERFACE_ID), i, sheet.getTemplateId().toString());
                    }

                    // The update list leaves out the id field, so a cover-mode update never
                    // changes a row's id.
                    List<ExcelProperty> postPropertyUpdate = postPropertyCol.stream()
                            .filter(excelProperty -> !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)
                                    .equalsIgnoreCase(excelProperty.getPropertyName()))
                            .collect(Collectors.toList());

                    ExcelResult excelResult = new ExcelResult();

                    // Validates, range-checks and writes the row. It fills excelResult and returns
                    // the validation map, which is used for error-sheet comments.
                    Map<Boolean, Map<String, String>> validatorMap = saveSheetDataInsert(collectionDataEntity,
                            sheet, postPropertyCol, isCover, businessKeys, postPropertyUpdate, excelResult, dataItems,
                            dataStructProvider, infoItems, context,dataResourceCategory);

                    // Every row adds one result, so the totalNumber set below equals the parsed
                    // row count.
                    listResult.add(excelResult);
                    // sheetFKColumnName is passed empty, so for a reason that mentions a
                    // foreign-key column the comment lands at the index just after the last mapped
                    // column.
                    HashMap<String, Integer> recordInfoRe = saveSheetDataRecordInfo(excelResult, details, numErrorRecord, detailsPart,
                            sheet, errorNum, workBook, rightExcelSecondList, i, columns, errorExcelFirstCount, errorNumNew,
                            rowData, validatorMap, errorOrder, new ArrayList<>(), context);

                    errorNumNew = recordInfoRe.get("errorNumNew");
                    numErrorRecord = recordInfoRe.get("numErrorRecord");
                    errorNum = recordInfoRe.get("errorNum");
                    errorOrder = (Integer) recordInfoRe.get("errorOrder");
                }
            }

            //返回工作簿有效数据总数
            details.setTotalNumber(listResult.size());
        }

        // Counts rows whose status is Success, ignoring case. The count is this sheet's insert
        // figure for statistics.
        Long rightExcelSecondCount = listResult.stream().filter(excelResult -> excelResult.getStatus().equalsIgnoreCase("success")).count();
        result.put(sheet.getEntityId().toString(), rightExcelSecondCount.intValue());
        result.put("numErrorRecord", numErrorRecord);
        result.put("errorNum", errorNum);
        result.put("errorOrder", errorOrder);
        return result;
    }

    /**
     * Builds the business-key list and the row's ExcelProperty and CollectionProperty lists from
     * the mapped columns that match an info item by name.
     */
    private void addColumnsDataProperties(List<ExcelFieldConfigDTO> columns, Map<String, Object> rowData,
                                          List<ExcelProperty> postPropertyCol, List<ExcelProperty> businessKeys,
                                          List<CollectionProperty> collectionProperties,
                                          List<MetadataEntityInfoItemPO> infoItemPOList, String platCode, String tokenId) {
        // Business keys are the entity's primary-key info items other than the id field. Each is
        // typed from its data item, with one service call per key, and its value is filled in by
        // the loop below.
        infoItemPOList.stream()
                .filter(item -> DCConst.TRUE.equals(item.getIsPrimaryKey())
                        && !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(item.getDataItemName()))
                .map(item -> new ExcelProperty(item.getInfoItemName(), null,
                        dataStandardClient.getMetadataEntityDataItemById(item.getDataItemId(),
                                platCode, tokenId).getObj().getDataType()))
                .forEach(businessKeys::add);

        // Keyed by info item name; on duplicate names the first item is kept.
        Map<String, MetadataEntityInfoItemPO> infoItemMap
                = infoItemPOList.stream().collect(Collectors.toMap(MetadataEntityInfoItemPO::getInfoItemName,
                Function.identity(), (k1, k2) -> k1));

        for (ExcelFieldConfigDTO excelFieldConfigDTO : columns) {
            // Columns whose header matches no info item name are left out of the row entirely.
            MetadataEntityInfoItemPO curItem = infoItemMap.get(excelFieldConfigDTO.getCellName());
            if (curItem == null) {
                continue;
            }

            // A missing cell becomes an empty string, not null, so later checks see an empty
            // value.
            String propertyVal = rowData.get(excelFieldConfigDTO.getCellName()) != null
                    ? rowData.get(excelFieldConfigDTO.getCellName()).toString() : "";

            ExcelProperty property = new ExcelProperty(curItem.getInfoItemName(),
                    propertyVal,
                    excelFieldConfigDTO.getDataType()
            );
            postPropertyCol.add(property);

            // A column fills a business key when its header equals that key's info item name.
            ExcelProperty businessKey = businessKeys
                    .stream().filter(item -> Objects.equals(item.getPropertyName(), excelFieldConfigDTO.getCellName()))
                    .findFirst()
                    .orElse(null);
            if (businessKey != null) {
                businessKey.setPropertyValue(propertyVal);
            }

            CollectionProperty collectionProperty = new CollectionProperty(curItem.getInfoItemName(),
                    propertyVal,
                    excelFieldConfigDTO.getDataType());
            collectionProperties.add(collectionProperty);
        }
    }


    /**
     * Excel导入中生成默认的系统字段值
     *
     * @param sheetPostPropertyCol 取excel数据
     * @param field                字段
     * @param index                行数索引
     * @param propertyVal          默认值
     */
    private void saveSheetDataGenerateDefaultProperty(List<ExcelProperty> sheetPostPropertyCol, SysFieldDTO field,
                                                      int index, String propertyVal) {
        // Name and type are both set to the field name. The value stays the raw string, which
        // getImportRowData converts through setSystemFieldValue when the name is a system field.
        ExcelProperty property = new ExcelProperty();
        property.setPropertyName(field.getFieldName());
        property.setPropertyType(field.getFieldName());
        property.setPropertyValue(propertyVal);

        sheetPostPropertyCol.add(property);
    }

    /**
     * 转义SQL字符串值中的单引号，mysql中的反斜杠也转义
     */
    private String escapeSqlValue(String value, String dbType) {
        // Doubles each single quote, and for dbType "mysql" then doubles backslashes too; null
        // stays null. Example: it's becomes it''s.
        String escaped = value == null ? null : value.replace("'", "''");
        return escaped != null && "mysql".equals(dbType) ? escaped.replace("\\", "\\\\") : escaped;
    }

    /**
     * Runs one row through validation, the value-range check and, in directory imports, a
     * duplicate check. It then runs the parent check and the insert or update, and archives the
     * row. excelResult gets the status and reason, and the validation map is returned.
     */
    private Map<Boolean, Map<String, String>> saveSheetDataInsert(CollectionEntity collectionDataEntity,
                                                                  ExcelSheetPO sheet, List<ExcelProperty> postPropertyCol,
                                                                  Boolean isCover, List<ExcelProperty> pkPropertyList,
                                                                  List<ExcelProperty> postPropertyUpdate, ExcelResult excelResult,
                                                                  List<MetadataEntityDataItemVO> dataItemCol,
                                                                  DataStructProvider dataStructProvider,
                                                                  List<MetadataEntityInfoItemPO> infoItemPOList,
                                                                  ExcelImportContext context,Integer dataResourceCategory) {
        Map<Boolean, Map<String, String>> validatorMap = null;

        try {
            // The validation map uses key true for a pass and key false for per-column messages. A
            // validation exception is logged and treated as a failure with no messages.
            validatorMap = validatorCollectionDataAll(collectionDataEntity
                    , sheet.getEntityId(), false, dataItemCol, infoItemPOList, context
                    , sheet.getPlatCode());
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "验证数据validatorCollectionDataAll异常",
                    context.getPlatCode(), context.getTokenId());
            validatorMap = new HashMap<>();
            validatorMap.put(false, new HashMap<>());
        }

        // Converts the row to typed database values keyed by column name, before the range check
        // reads it.
        Map<String, Object> rowData = getImportRowData(postPropertyCol, infoItemPOList, context, dataStructProvider);

        try {
            // A non-zero code fails the row with the helper's message. Otherwise any returned map
            // overrides row values, minus its two bookkeeping keys.
            ResultEntity checkMetadataEntityDataRange = CollectionToolHelper.checkMetadataEntityDataRange(
                    infoItemPOList, rowData, sheet.getEntityTableName(), sheet.getPlatCode(),
                    context.getTokenId(), true);
            if (checkMetadataEntityDataRange.getCode() != 0) {
                assembleExcelDataRangeResult(excelResult, checkMetadataEntityDataRange);
                return validatorMap;
            }

            if (checkMetadataEntityDataRange.getObj() != null) {
                Map rowDataRangeData = (Map<String, Object>) checkMetadataEntityDataRange.getObj();
                rowDataRangeData.remove("matchedItems");
                rowDataRangeData.remove("metadataCommonCodeItemListMap");
                rowData.putAll(rowDataRangeData);
            }

            // In directory imports, a row whose business key already exists is rejected before any
            // write.
            if (Boolean.TRUE.equals(context.getByDirectoryIdImport())
                    && checkDataIsExist(sheet, postPropertyCol, excelResult, context)) {
                return validatorMap;
            }
        } catch (Exception e) {
            // An exception in these checks is only logged. The row still goes on to the write step
            // when validation passed.
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "校验值域checkMetadataEntityDataRange异常",
                    context.getPlatCode(), context.getTokenId());
        }

        // Writing happens only when validation passed, and the parent rows referenced by foreign
        // keys must exist first.
        if (validatorMap != null && validatorMap.containsKey(true)) {
            boolean pass = checkDataIntegrity(sheet, postPropertyCol, excelResult, context);
            if (!pass) {
                return validatorMap;
            }

            //导入到数据库中
            String errorMsg = "导入失败：sql执行异常";

            // Cover mode counts live rows with the same business-key values, updating on a match
            // and inserting otherwise. Append mode always inserts.
            if (isCover) {
                //判断当前数据库是否有记录
                StringBuilder checkSql = new StringBuilder();
                StringBuilder whereSql = new StringBuilder();
                // Both the count query and the update condition filter on the is-delete column
                // being 0, so soft-deleted rows are ignored.
                String isDeleteSql = TypeConverter.getColumnSqlStr(
                        SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE),
                        dataStructProvider.getDbType()) + " = 0 ";
                whereSql.append(" where ").append(isDeleteSql);
                checkSql.append("select count(*) NUM from ")
                        .append(TypeConverter
                                .getTableNameSqlStr(sheet.getEntityTableName(),
                                        dataStructProvider.getDbType())).append(" where ").append(isDeleteSql);
                // Each business key adds an equality on its column with an escaped literal, and
                // SQL Server literals get the N prefix. Example: key value A1 on sqlserver adds a
                // condition ending in = N'A1'.
                for (ExcelProperty item : pkPropertyList) {
                    // get() expects each key's info item to be in infoItemPOList; the keys were
                    // built from that same list.
                    MetadataEntityInfoItemPO infoItemPO = infoItemPOList.stream()
                            .filter(i -> i.getInfoItemName().equals(item.getPropertyName()))
                            .findFirst().get();

                    String valStr = "sqlserver".equals(dataStructProvider.getDbType()) ?
                            "N'" + escapeSqlValue(item.getPropertyValue(), dataStructProvider.getDbType()) + "'" :
                            "'" + escapeSqlValue(item.getPropertyValue(), dataStructProvider.getDbType()) + "'";
                    whereSql.append(" and " +
                            TypeConverter
                                    .getColumnSqlStr(infoItemPO.getDataItemName()
                                            , dataStructProvider.getDbType()) + " = " + valStr);

                    checkSql.append(" " +
                            "and "
                            + TypeConverter
                            .getColumnSqlStr(infoItemPO.getDataItemName()
                                    , dataStructProvider.getDbType()) + " = " + valStr);
                }

                // The count column may come back as NUM or num depending on the database, so both
                // spellings are checked.
                Map<String, Object> checkSqlRet = dataStructProvider.selectOneQuery(checkSql.toString());
                if (checkSqlRet != null &&
                        ((checkSqlRet.get("NUM") != null && Long.parseLong(checkSqlRet.get("NUM").toString()) > 0)
                                || checkSqlRet.get("num") != null && Long.parseLong(checkSqlRet.get("num").toString()) > 0)) {
                    // On a match, the fields that must not change (id, start time, user name,
                    // interface user id) are removed, and the row is updated with whereSql.
                    if (!isOnlyPrimaryPro(postPropertyUpdate)) {
                        // 移除不用Update的字段
                        removeNotUpdate(rowData);
                        boolean execSqlRet = importRowDataToDB(
                                false, dataStructProvider, rowData
                                , sheet.getEntityTableName(), whereSql.toString(), context);
                        excelResult = executeSqlByImport(excelResult, execSqlRet, pkPropertyList,
                                postPropertyCol, errorMsg);
                    }
                } else if (!isOnlyPrimaryPro(postPropertyCol)) {
                    // 添加当前用户
                    rowData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID)
                            .toLowerCase(), context.getUserId());
                    // Inserts also store the importing user's id under the lower-cased
                    // interface-user-id field name.
                    boolean execSqlRet = importRowDataToDB(
                            true, dataStructProvider, rowData,
                            sheet.getEntityTableName(), null, context);
                    excelResult = executeSqlByImport(excelResult, execSqlRet, pkPropertyList,
                            postPropertyCol, errorMsg);
                }

            } else if (!isOnlyPrimaryPro(postPropertyCol)) {
                //添加当前用户
                rowData.put(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID)
                        .toLowerCase(), context.getUserId());
                boolean execSqlRet = importRowDataToDB(
                        true, dataStructProvider, rowData,
                        sheet.getEntityTableName(), null, context);
                // After the write step, the row is backed up through historyTableManager as a data
                // table, with the business-key names as its keys.
                excelResult = executeSqlByImport(excelResult, execSqlRet, pkPropertyList,
                        postPropertyCol, errorMsg);
            }

            // 归档
            historyTableManager.batchBackup(dataStructProvider, sheet.getEntityTableName(),
                    Collections.singletonList(rowData),
                    sheet.getPlatCode(), context.getTokenId(),
                    DCConst.TableType.DATATABLE,
                    pkPropertyList.stream().map(CollectionProperty::getPropertyName).collect(Collectors.toList()),
                    sheet.getEntityId(), true,dataResourceCategory);
        } else {
            // Failed validation: the reason lists each message followed by "、", and the last
            // separator is then replaced with "！".
            excelResult.setStatus(FAILURE);
            excelResult.setReason("该行数据信息验证失败，所以不插入该行：");
            Map<String, String> dic = validatorMap.get(false);
            Set<String> keys = dic.keySet();
            for (String k : keys) {
                excelResult.setReason(excelResult.getReason() + dic.get(k) + "、");
            }
            // Drops the trailing separator. Example: messages A and B give a reason ending "A、B！".
            String resultMsg = excelResult.getReason().substring(0, excelResult.getReason().length() - 1);
            excelResult.setReason(resultMsg + "！");
        }
        return validatorMap;
    }

    /**
     * Removes the fields that an update must keep as they are, using the exact system field names
     * that SysFieldHelper returns.
     */
    private void removeNotUpdate(Map<String, Object> rowData) {
        rowData.remove(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
        rowData.remove(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME));
        rowData.remove(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME));
        rowData.remove(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID));
    }

    /**
     * Replaces the last character of the helper's message with "！".
     */
    private void assembleExcelDataRangeResult(ExcelResult excelResult, ResultEntity checkMetadataEntityDataRange) {
        excelResult.setStatus(FAILURE);
        excelResult.setReason(checkMetadataEntityDataRange.getMsg());
        String resultMsg = excelResult.getReason().substring(0, excelResult.getReason().length() - 1);
        excelResult.setReason(resultMsg + "！");
    }

    /**
     * Checks, once per sheet, that every parent entity has business keys, that the relations cover
     * all of them, and that each mapped foreign-key column appears in the given row. It returns
     * one ★ message, or an empty list.
     */
    private List<String> checkTableIntegrity(ExcelSheetPO sheet, Map<String, Object> data, ExcelImportContext context) {
        List<String> operationMsg = new ArrayList<>();
        ExcelSheetConfigDTO excelSheetConfigDTO = context.getConfigSource().get(sheet);
        List<MetaEntityRelationsVO> entityRelations = iResAndDataEntityRelation.getParentRelationsByEntityId(sheet.getEntityId(), context.getDataResourceCategory(), sheet.getPlatCode());

        // An entity with no parent relation passes at once.
        if (entityRelations.isEmpty()) {
            return operationMsg;
        }

        Map<Long, MetadataEntityInfoItemPO> infoIteMap = context
                .getEntityInfoItemsByEntityId(sheet.getEntityId(), context.getDataResourceCategory(), sheet.getPlatCode(), context.getTokenId()).stream()
                .collect(Collectors.toMap(MetadataEntityInfoItemPO::getInfoItemId, Function.identity(), (k1, k2) -> k1));


        // Each parent is checked once, even when several relation rows point to it.
        Set<Long> pkEntityIds = entityRelations.stream()
                .map(MetaEntityRelationsVO::getPkEntityId)
                .collect(Collectors.toSet());

        Set<String> notSetPkParentNames = new HashSet<>();

        Set<String> notContainAllPkParentNames = new HashSet<>();
        Set<String> notGivenFk = new HashSet<>();

        for (Long pkEntityId : pkEntityIds) {
            MetadataEntityPO parentEntity = context.selectEntityByEntityId(pkEntityId, context.getDataResourceCategory(), sheet.getPlatCode(), context.getTokenId());
            List<MetadataEntityInfoItemPO> parentInfoItems = context.getEntityInfoItemsByEntityId(parentEntity.getEntityId(), context.getDataResourceCategory(), sheet.getPlatCode(), context.getTokenId());
            // A parent's business keys are its primary-key info items that are not system fields.
            List<MetadataEntityInfoItemPO> parentPkInfoItems = parentInfoItems.stream()
                    .filter(item -> DCConst.TRUE.equals(item.getIsPrimaryKey())
                            && !SysFieldHelper.sysFieldContains(item.getDataItemName()))
                    .collect(Collectors.toList());

            if (parentPkInfoItems.isEmpty()) {
                notSetPkParentNames.add(parentEntity.getEntityTableName());
                continue;
            }

            Map<Long, MetadataEntityInfoItemPO> parentPkInfoItemMap = parentPkInfoItems.stream()
                    .collect(Collectors.toMap(MetadataEntityInfoItemPO::getInfoItemId, Function.identity(), (k1, k2) -> k2));
            List<MetaEntityRelationsVO> parentPkRelations = entityRelations.stream()
                    .filter(item -> parentEntity.getEntityId().equals(item.getPkEntityId())
                            && parentPkInfoItemMap.containsKey(item.getPkInfoItemId()))
                    .collect(Collectors.toList());

            // Fewer relations than parent keys means the relation does not cover the whole key.
            // Example: a parent key (a, b) with a relation only to a is reported.
            if (parentPkRelations.size() < parentPkInfoItemMap.keySet().size()) {
                notContainAllPkParentNames.add(parentEntity.getEntityTableName());
                continue;
            }

            // The foreign-key info item's name must be a key of the row map.
            parentPkRelations.stream()
                    .map(item -> infoIteMap.get(item.getFkInfoItemId()).getInfoItemName())
                    .filter(item -> !data.containsKey(item))
                    .forEach(notGivenFk::add);
        }

        boolean hasError = false;
        StringBuilder errorMsg
                = new StringBuilder("★表【" + excelSheetConfigDTO.getSheetName() + "】为子表");
        // Each problem found adds its own clause to the one message, in this order.
        if (!notSetPkParentNames.isEmpty()) {
            hasError = true;
            errorMsg.append("，").append("父实体【").append(String.join("、", notSetPkParentNames)).append("】未设置业务主键");
        }

        if (!notContainAllPkParentNames.isEmpty()) {
            hasError = true;
            errorMsg.append("，").append("与父实体【").append(String.join("、", notContainAllPkParentNames)).append("】的实体关系中未包含所有父实体的业务主键字段");
        }

        if (!notGivenFk.isEmpty()) {
            hasError = true;
            errorMsg.append("，").append("外键列【").append(String.join("、", notGivenFk)).append("】在工作簿中不存在");
        }

        if (hasError) {
            operationMsg.add(errorMsg.toString());
        }

        return operationMsg;
    }


    /**
     * Used only in directory imports. It queries the sheet's own table for a live row with the
     * same business-key values and, when one is found, fails the row and lists the key values in
     * the reason.
     */
    private boolean checkDataIsExist(ExcelSheetPO sheet, List<ExcelProperty> postPropertyCol, ExcelResult excelResult, ExcelImportContext context) {
        // Null values become empty strings; when names repeat, the first value is kept.
        Map<String, String> dataMap = postPropertyCol.stream()
                .collect(Collectors
                        .toMap(CollectionProperty::getPropertyName,
                                item -> item.getPropertyValue() == null ? "" : item.getPropertyValue(),
                                (k1, k2) -> k1));

        List<MetadataEntityInfoItemPO> infoItems = context.getEntityInfoItemsByEntityId(sheet.getEntityId(), context.getDataResourceCategory(), sheet.getPlatCode(), context.getTokenId());
        List<MetadataEntityInfoItemPO> pkInfoItems = infoItems.stream()
                .filter(item -> DCConst.TRUE.equals(item.getIsPrimaryKey())
                        && !SysFieldHelper.sysFieldContains(item.getDataItemName()))
                .collect(Collectors.toList());

        Map<String, String> queryParam = new HashMap<>();
        Map<String, String> msgParam = new HashMap<>();
        for(MetadataEntityInfoItemPO metadataEntityInfoItemPO : pkInfoItems) {
            String val = dataMap.get(metadataEntityInfoItemPO.getInfoItemName());
            queryParam.put(metadataEntityInfoItemPO.getDataItemName(), val);
            msgParam.put(metadataEntityInfoItemPO.getInfoItemName(), val);
        }
        // The entity's own table is queried through existRelateParentEntityData, which accepts any
        // entity.
        boolean exist = existRelateParentEntityData(context.selectEntityByEntityId(sheet.getEntityId(), context.getDataResourceCategory(), sheet.getPlatCode(), context.getTokenId()), queryParam, context, sheet.getPlatCode());
        if (exist) {
            excelResult.setStatus(FAILURE);
            StringBuilder reasonStr = new StringBuilder();
            StringBuilder result = new StringBuilder("{");
            for (Map.Entry<String, String> entry : msgParam.entrySet()) {
                result.append(entry.getKey()).append(":").append(entry.getValue()).append(",");
            }
            // Remove the last comma
            if (result.length() > 1) {
                // Drops the trailing comma before the closing brace. Example: "{code:A1,name:x,"
                // becomes "{code:A1,name:x}".
                result.setLength(result.length() - 1);
            }
            result.append("}");
            // Append the result to reasonStr
            reasonStr.append(result.toString()).append("在数据库中存在,所以不插入该行！");
            excelResult.setReason(reasonStr.toString());
        }
        return exist;
    }

    /**
     * Returns false, after filling the failure reason, when a row's foreign-key values match no
     * live row in some parent table. Entities without parent relations always pass.
     */
    private boolean checkDataIntegrity(ExcelSheetPO sheet, List<ExcelProperty> postPropertyCol, ExcelResult excelResult, ExcelImportContext context) {
        List<MetaEntityRelationsVO> entityRelations = iResAndDataEntityRelation.getParentRelationsByEntityId(sheet.getEntityId(), context.getDataResourceCategory(), sheet.getPlatCode());

        if (entityRelations.isEmpty()) {
            return true;
        }

        Map<String, String> dataMap = postPropertyCol.stream()
                .collect(Collectors
                        .toMap(CollectionProperty::getPropertyName,
                                item -> item.getPropertyValue() == null ? "" : item.getPropertyValue(),
                                (k1, k2) -> k1));

        Map<Long, MetadataEntityInfoItemPO> infoIteMap = context
                .getEntityInfoItemsByEntityId(sheet.getEntityId(), context.getDataResourceCategory(), sheet.getPlatCode(), context.getTokenId()).stream()
                .collect(Collectors.toMap(MetadataEntityInfoItemPO::getInfoItemId, Function.identity()
                        , (k1, k2) -> k1));


        Set<Long> pkEntityIds = entityRelations.stream()
                .map(MetaEntityRelationsVO::getPkEntityId)
                .collect(Collectors.toSet());

        // For each parent, the parent's key columns are queried with the child's foreign-key
        // values. The first parent with no live match fails the row.
        for (Long pkEntityId : pkEntityIds) {
            MetadataEntityPO parentEntity = context.selectEntityByEntityId(pkEntityId, context.getDataResourceCategory(), sheet.getPlatCode(), context.getTokenId());
            List<MetadataEntityInfoItemPO> parentInfoItems = context.getEntityInfoItemsByEntityId(pkEntityId, context.getDataResourceCategory(), sheet.getPlatCode(), context.getTokenId());
            List<MetadataEntityInfoItemPO> parentPkInfoItems = parentInfoItems.stream()
                    .filter(item -> DCConst.TRUE.equals(item.getIsPrimaryKey())
                            && !SysFieldHelper.sysFieldContains(item.getDataItemName()))
                    .collect(Collectors.toList());

            Map<Long, MetadataEntityInfoItemPO> parentPkInfoItemMap = parentPkInfoItems.stream()
                    .collect(Collectors.toMap(MetadataEntityInfoItemPO::getInfoItemId, Function.identity(), (k1, k2) -> k2));
            List<MetaEntityRelationsVO> parentPkRelations = entityRelations.stream()
                    .filter(item -> pkEntityId.equals(item.getPkEntityId())
                            && parentPkInfoItemMap.containsKey(item.getPkInfoItemId()))
                    .collect(Collectors.toList());

            // queryParam is keyed by the parent's column name for the query, and recordMsgMap by
            // the child's info item name for the message.
            Map<String, String> queryParam = new HashMap<>();
            Map<String, String> recordMsgMap = new HashMap<>();
            for (MetaEntityRelationsVO parentPkRelation : parentPkRelations) {
                MetadataEntityInfoItemPO fkInfoItem = infoIteMap.get(parentPkRelation.getFkInfoItemId());
                MetadataEntityInfoItemPO pkInfoItem = parentPkInfoItemMap.get(parentPkRelation.getPkInfoItemId());
                String val = dataMap.get(fkInfoItem.getInfoItemName());
                recordMsgMap.put(fkInfoItem.getInfoItemName(), val);
                queryParam.put(pkInfoItem.getDataItemName(), val);
            }

            boolean exist = existRelateParentEntityData(parentEntity, queryParam, context, sheet.getPlatCode());
            if (!exist) {
                excelResult.setStatus(FAILURE);
                StringBuilder reasonStr
                        = new StringBuilder().append("表【").append(sheet.getEntityTableName()).append("】为子表");

                // Empty values are reported as empty rather than printed.
                recordMsgMap.forEach((key, val) -> {
                    if (StringUtils.isEmpty(val)) {
                        reasonStr.append("，外键列【" + key + "】的值为空");
                    } else {
                        reasonStr.append("，外键列【" + key + "】的值为【" + val + "】");
                    }
                });

                reasonStr.append("的数据在主表【").append(parentEntity.getEntityTableName()).append("】中不存在,所以不插入该行！");
                excelResult.setReason(reasonStr.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Counts live rows in the parent's table that match every queryParam column. It returns true
     * when the count is above zero.
     */
    private boolean existRelateParentEntityData(MetadataEntityPO parentEntity, Map<String, String> queryParam,
                                                ExcelImportContext context, String platCode) {
        DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(
                parentEntity.getDataSourceId(), platCode, context.getTokenId()).getObj();

        DataSourceDTO insertDataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, insertDataSourceDTO);
        DataStructProvider provider = DataStructProvider.getDataBaseProvider(insertDataSourceDTO).getObj();

        String dbType = provider.getDbType();

        String checkSql;
        // For dbType "dm", the table name is qualified with the data source's schema.
        if ("dm".equalsIgnoreCase(dbType)) {
            checkSql = "select count(*) NUM from " + provider.currentDataSource.getDbSchema() + "." +
                    TypeConverter.getTableNameSqlStr(parentEntity.getEntityTableName(), dbType) + " where ";
        } else {
            checkSql = "select count(*) NUM from " +
                    TypeConverter.getTableNameSqlStr(parentEntity.getEntityTableName(), dbType) + " where ";
        }

        // Builds equality terms joined with "and". Example: {code: A1} on mysql gives "where <code
        // column> = 'A1' and <is-delete column> = 0".
        checkSql += queryParam.entrySet().stream()
                .map(entry -> {
                    String valStr
                            = "sqlserver".equals(
                            dbType) ? "N'" + escapeSqlValue(entry.getValue(), dbType) + "'" : "'" + escapeSqlValue(entry.getValue(), dbType) + "'";
                    return TypeConverter.getColumnSqlStr(entry.getKey(), dbType) + " = " + valStr;
                })
                .collect(Collectors.joining(" and "));

        // Soft-deleted parent rows never count as matches.
        checkSql += " and " + TypeConverter.getColumnSqlStr(SysFieldHelper
                .getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE), dbType) + " = 0 ";

        Map<String, Object> checkRet = provider.selectOneQuery(checkSql);
        // Accepts the count under NUM or num, as in the cover-mode check.
        return checkRet != null
                && ((checkRet.get("NUM") != null
                && Long.parseLong(checkRet.get("NUM").toString()) > 0)
                || checkRet.get("num") != null && Long.parseLong(checkRet.get("num").toString()) > 0);
    }

    /**
     * Returns true only when the provider reports success with more than zero affected rows.
     * Failures are logged and returned as false, never thrown.
     */
    private boolean importRowDataToDB(Boolean isInsert, DataStructProvider dataStructProvider,
                                      Map<String, Object> rowData
            , String tableName, String whereSql, ExcelImportContext context) {
        try {
            ResultEntity<Integer> sqlResult = null;
            if (isInsert) {
                sqlResult = dataStructProvider.executeInsertSql(tableName, rowData);
            } else {
                sqlResult = dataStructProvider.executeUpdateSql(tableName, rowData, whereSql);
            }

            if (sqlResult.getCode().equals(0)) {
                return sqlResult.getObj() != null && (sqlResult.getObj()) > 0;
            } else {
                logErrorInfo(null, "上传excel数据异常", context.getPlatCode(), context.getTokenId());
                return false;
            }
        } catch (Exception e) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "上传excel数据异常", context.getPlatCode(), context.getTokenId());
            return false;
        }
    }

    /**
     * Counts the row's outcome on the record. For a failure, it adds a numbered line to
     * detailsPart and copies the row with cell comments into the error sheet, returning the
     * advanced counters.
     */
    private HashMap<String, Integer> saveSheetDataRecordInfo(
            ExcelResult excelResult, ExcelDetailsPO details, int numErrorRecord, List<String> detailsPart, ExcelSheetPO sheet,
            int errorNum, Workbook workBook, List<Integer> rightExcelSecondList, int index,
            List<ExcelFieldConfigDTO> columnsList, int errorExcelFirstCount,
            int errorNumNew, Map<String, Object> rowData, Map<Boolean, Map<String, String>> validatorMap,
            Integer errorOrder, List<String> sheetFKColumnName, ExcelImportContext context) {

        HashMap<String, Integer> result = new HashMap<>();

        ExcelSheetConfigDTO excelSheetConfigDTO = context.getConfigSource().get(sheet);
        // Status strings are compared with exact case. Any other status, or none, changes no
        // counter.
        if ("Success".equals(excelResult.getStatus())) {
            details.setNumberOfSuccessful(details.getNumberOfSuccessful() + 1);
        } else if ("Failure".equals(excelResult.getStatus())) {

            // 添加错误信息
            details.setNumberOfFailures(details.getNumberOfFailures() + 1);

            // Double quotes in the reason are escaped, and single quotes are also turned into an
            // escaped double quote.
            String reasonStr = excelResult.getReason() != null ?
                    excelResult.getReason().replace("\"", "\\\"").replace("'", "\\\"") : "";

            // The row shown is the parsed row number plus one. Example: index 0 with
            // rightExcelSecondList [1, 3] prints row 2.
            detailsPart.add("第" + errorOrder + "条：工作簿【" + excelSheetConfigDTO.getSheetName() + "】的【" +
                    (rightExcelSecondList.get(index) + 1) + "】行," + reasonStr + " \r\n");
            errorOrder++;

            numErrorRecord++;
            errorNum++;

            // 错误数据入Excel
            Sheet errorSheet = workBook.getSheet(excelSheetConfigDTO.getSheetName());
            // after the rows that failed to parse
            if (errorNumNew == 0) {
                // Database failures start one row below the last parse failure. Example: with 2
                // parse failures, the first database failure goes to row index 3 and the next to
                // 4.
                errorNumNew = 1;
            }
            int rowIndex = errorExcelFirstCount + errorNumNew;
            Row errorRow = errorSheet.getRow(rowIndex);
            if (errorRow == null) {
                errorRow = errorSheet.createRow(rowIndex);
            }

            // 向该行写入内容值
            for (int sheetI = 0; sheetI < columnsList.size(); sheetI++) {

                // Writes each mapped column's parsed value in column order, creating cells that do
                // not exist yet.
                Cell errorCell = errorRow.getCell(sheetI);
                if (errorCell == null) {
                    errorCell = errorRow.createCell(sheetI);
                }

                Object cellVal = rowData.get(columnsList.get(sheetI).getCellName());
                String cellValStr = cellVal == null ? null : cellVal.toString();
                errorCell.setCellValue(cellValStr);

                //存入错误列信息
                String commentStr = "";
                // Comments come from the validation map. On failure the column's own message is
                // used, or else the row-wide NULL message; on a pass, only a message keyed by the
                // column.
                if (validatorMap.containsKey(false)) {
                    if (validatorMap.get(false).containsKey(columnsList.get(sheetI).getCellName())) {
                        commentStr = validatorMap.get(false).get(columnsList.get(sheetI).getCellName());
                    } else {
                        if (validatorMap.get(false).containsKey(nullText)) {
                            commentStr = validatorMap.get(false).get(nullText);
                        }
                    }
                } else {
                    if (validatorMap.containsKey(true)
                            && validatorMap.get(true).containsKey(columnsList.get(sheetI).getCellName())) {
                        commentStr = validatorMap.get(true).get(columnsList.get(sheetI).getCellName());
                    }
                }

                if (!StringUtils.isEmpty(commentStr)) {
                    ExcelUtil.setCellComment(errorSheet, rowIndex, sheetI, commentStr);
                }
            }

            // When validation passed, the failure came from the database stage, and its reason
            // goes into a comment at column 0. For reasons mentioning a foreign-key column, the
            // index counts columns before the first one named in sheetFKColumnName.
            if (validatorMap.containsKey(true)) {
                int columnIndex = 0;
                if (excelResult.getReason().contains("外键列")) {
                    for (ExcelFieldConfigDTO field : columnsList) {
                        if (!sheetFKColumnName.contains(field.getCellName())) {
                            columnIndex++;
                        } else {
                            break;
                        }
                    }
                }
                ExcelUtil.setCellComment(errorSheet, rowIndex, columnIndex, "导入数据库报错:" + excelResult.getReason());
            }

            // Advances only on failure, so the next failed row lands below this one.
            errorNumNew++;
        }
        result.put("errorNumNew", errorNumNew);
        result.put("numErrorRecord", numErrorRecord);
        result.put("errorNum", errorNum);
        result.put("errorOrder", errorOrder);
        return result;
    }

    /**
     * Converts the string values of recognised system fields to typed values. The id becomes a
     * String or a Long by primaryKeyMode. The times are parsed or set to now when empty, the
     * interface id becomes a Long, and the sync status an Integer. Any other name leaves rowData
     * unchanged.
     */
    private Map<String, Object> setSystemFieldValue(
            ExcelProperty postProperty, Map<String, Object> rowData) throws Exception {
        if (postProperty.getPropertyName().equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID))) {
            if (DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode)) {
                rowData.put(postProperty.getPropertyName(),
                        !StringUtils.isEmpty(postProperty.getPropertyValue()) ?
                                String.valueOf(postProperty.getPropertyValue()) : null);
            } else {
                rowData.put(postProperty.getPropertyName(),
                        !StringUtils.isEmpty(postProperty.getPropertyValue()) ?
                                Long.valueOf(postProperty.getPropertyValue()) : null);
            }
        } else if (postProperty.getPropertyName().equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME))) {
            if (!StringUtils.isEmpty(postProperty.getPropertyValue())) {
                // Parses the same pattern saveSheetData used to format the timestamp string.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                rowData.put(postProperty.getPropertyName(), dateFormat.parse(postProperty.getPropertyValue()));
            } else {
                rowData.put(postProperty.getPropertyName(), new Timestamp(System.currentTimeMillis()));
            }
        } else if (postProperty.getPropertyName().equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID))) {
            rowData.put(postProperty.getPropertyName(), !StringUtils.isEmpty(postProperty.getPropertyValue()) ?
                    Long.valueOf(postProperty.getPropertyValue()) : null);
        } else if (postProperty.getPropertyName().equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS))) {
            // Integer.valueOf needs numeric text; saveSheetData sets this field only to "0".
            rowData.put(postProperty.getPropertyName(), Integer.valueOf(postProperty.getPropertyValue()));
        } else if (postProperty.getPropertyName().equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME))) {
            if (!StringUtils.isEmpty(postProperty.getPropertyValue())) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                rowData.put(postProperty.getPropertyName(), dateFormat.parse(postProperty.getPropertyValue()));
            } else {
                rowData.put(postProperty.getPropertyName(), new Timestamp(System.currentTimeMillis()));
            }
        } else if (postProperty.getPropertyName().equals(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME))) {
            rowData.put(postProperty.getPropertyName(), postProperty.getPropertyValue());
        }

        return rowData;
    }

    /**
     * Builds the column-to-value map that is written to the database from the row's properties.
     */
    private Map<String, Object> getImportRowData(List<ExcelProperty> postPropertys
            , List<MetadataEntityInfoItemPO> infoItemPOList, ExcelImportContext context, DataStructProvider dataStructProvider) {
        Map<String, Object> rowData = new HashMap<>();

        for (ExcelProperty postProperty : postPropertys) {
            try {
                // System fields keep their field name as the key, while other columns are keyed by
                // the info item's column name.
                Boolean isSysField = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(),
                        IInfoItemSync.class)).isSystemField(postProperty.getPropertyName());
                if (isSysField) {
                    rowData = setSystemFieldValue(postProperty, rowData);
                    continue;
                }

                MetadataEntityInfoItemPO infoItemPO = infoItemPOList.stream().filter(
                        i -> i.getInfoItemName().equals(postProperty.getPropertyName())).findFirst().get();
                // An empty value becomes SQL null for that column.
                if (StringUtils.isEmpty(postProperty.getPropertyValue())) {
                    rowData.put(infoItemPO.getDataItemName(), null);
                } else {
                    // The column's configured data type picks the Java type, and unlisted types
                    // stay strings. Example: "Numeric" with 12.50 becomes BigDecimal 12.50.
                    String dbType = postProperty.getPropertyType();
                    switch (dbType) {
                        case "DateTime":
                            rowData.put(infoItemPO.getDataItemName(), TypeConverter.tryParseDate(postProperty.getPropertyValue()));
                            break;
                        case "Int":
                            rowData.put(infoItemPO.getDataItemName(), Integer.parseInt(postProperty.getPropertyValue()));
                            break;
                        case "Binary":
                            rowData.put(infoItemPO.getDataItemName(), postProperty.getPropertyValue().getBytes(StandardCharsets.UTF_8));
                            break;
                        case "Numeric":
                            rowData.put(infoItemPO.getDataItemName(), new BigDecimal(postProperty.getPropertyValue()));
                            break;
                        case "Long":
                            rowData.put(infoItemPO.getDataItemName(), Long.valueOf(postProperty.getPropertyValue()));
                            break;
                        default:
                            rowData.put(infoItemPO.getDataItemName(), postProperty.getPropertyValue());
                            break;
                    }
                }
            } catch (Exception ex) {
                // A conversion failure only logs, and that column is left out of the row.
                logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "getImportRowData异常",
                        context.getPlatCode(), context.getTokenId());
            }
        }

        return rowData;
    }

    /**
     * Publishes an error-level log entry with the given stack text and message to the shared log
     * topic on the message queue.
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
     * Returns true when the list is null or empty, or holds only sync-status or OperationTime
     * properties. Any other property name makes it false.
     */
    private boolean isOnlyPrimaryPro(List<ExcelProperty> postPropertys) {
        boolean isOnlyPrimaryPro = true;

        if (postPropertys == null || postPropertys.isEmpty()) {
            return isOnlyPrimaryPro;
        }

        for (ExcelProperty postPro : postPropertys) {
            if (postPropertys.stream()
                    .filter(p -> p.getPropertyName().equalsIgnoreCase(postPro.getPropertyName())
                            && !postPro.getPropertyName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS))
                            && !"OperationTime".equalsIgnoreCase(postPro.getPropertyName()))
                    .count() > 0) {
                isOnlyPrimaryPro = false;
                break;
            }
        }

        return isOnlyPrimaryPro;
    }

    /**
     * Sets the status from the write result. On success, outParameter collects the business-key
     * values joined by commas, falling back to the posted property with the same name when a key
     * has no value.
     */
    private ExcelResult executeSqlByImport(
            ExcelResult excelResult, boolean execSqlRet, List<ExcelProperty> primaryPropertys,
            List<ExcelProperty> postPropertys, String errorMsg) {
        excelResult.setStatus(execSqlRet ? "Success" : "Failure");

        if (execSqlRet) {
            for (ExcelProperty primaryKeyProperty : primaryPropertys) {
                if (StringUtils.hasText(primaryKeyProperty.getPropertyValue())) {
                    if (StringUtils.isEmpty(excelResult.getOutParameter())) {
                        excelResult.setOutParameter(primaryKeyProperty.getPropertyValue());
                    } else {
                        excelResult.setOutParameter(
                                excelResult.getOutParameter() + "," + primaryKeyProperty.getPropertyValue());
                    }
                } else {
                    // Case-insensitive name match against the row's posted properties.
                    Optional<ExcelProperty> optionalExcelProperty = postPropertys.stream()
                            .filter(p -> p.getPropertyName().equalsIgnoreCase(primaryKeyProperty.getPropertyName()))
                            .findFirst();

                    //获取当前主键的值
                    ExcelProperty postPro = (optionalExcelProperty != null && optionalExcelProperty.isPresent())
                            ? optionalExcelProperty.get() : null;
                    if (postPro != null) {
                        if (StringUtils.isEmpty(excelResult.getOutParameter())) {
                            excelResult.setOutParameter(postPro.getPropertyValue());
                        } else {
                            excelResult.setOutParameter(
                                    excelResult.getOutParameter() + "," + postPro.getPropertyValue());
                        }
                    }
                }
            }
        } else {
            excelResult.setReason(errorMsg);
        }
        return excelResult;
    }

    /**
     * 校验数据库的所有信息
     *
     * @param collectionDataEntity 采集实体
     * @param entityId             设计实体Id
     * @param isHasFaultReturn     是否有错误数据信息
     * @param dataItemCol          数据项列表
     * @param infoItemPOList       数据配置列表
     * @param context              上下文
     * @param platCode             平台服务code
     * @return 校验数据库的所有信息
     * @throws Exception
     */
    private Map<Boolean, Map<String, String>> validatorCollectionDataAll(CollectionEntity collectionDataEntity
            , Long entityId, Boolean isHasFaultReturn
            , List<MetadataEntityDataItemVO> dataItemCol, List<MetadataEntityInfoItemPO> infoItemPOList,
                                                                         ExcelImportContext context, String platCode) throws Exception {
        // Validates a row in stages: the entity exists, the primary keys, then each property. Any
        // stage that stores a false entry returns at once, and a clean pass stores a "validation
        // passed" message under NULL with key true.
        Map<Boolean, Map<String, String>> reDic = new HashMap<>();
        Map<String, String> faultStrings = new HashMap<>();
        // Spring's StringUtils.isEmpty on a Long is true only for null.
        if (collectionDataEntity == null || StringUtils.isEmpty(entityId)) {
            throw new Exception("采集实体参数【collectionDataEntity】" +
                    "不能为null或设计时实体Id【entityId】为空。");
        }
        //获取该数据表
        MetadataEntityPO entity = context.selectEntityByEntityId(entityId, context.getDataResourceCategory(), platCode, context.getTokenId());
        if (entity == null) {
            faultStrings.put(nullText, dataTableText + collectionDataEntity.getTableName() + "】不存在。");
            reDic.put(false, faultStrings);
            return reDic;
        }
        List<CollectionProperty> properties = collectionDataEntity.getPropertys();
        List<CollectionProperty> primaryProperties = new ArrayList<>();
        reDic = validatorDataPk(collectionDataEntity, entityId, faultStrings, reDic, primaryProperties
                , context, platCode);
        if (reDic.containsKey(false)) {
            return reDic;
        }

        // With isHasFaultReturn false, as saveSheetDataInsert passes, messages accumulate across
        // all properties and are judged together below.
        for (CollectionProperty property : properties) {
            reDic = validatorProperty(property, dataItemCol, faultStrings, collectionDataEntity.getTableName()
                    , isHasFaultReturn, reDic, primaryProperties, context.getTokenId(), infoItemPOList, platCode);
            if (reDic.containsKey(false)) {
                return reDic;
            }
        }
        // Any collected message fails the row, and all messages go under key false.
        if (!faultStrings.isEmpty()) {
            reDic.put(false, faultStrings);
            return reDic;
        } else {
            faultStrings.put(nullText, "验证通过。");
            reDic.put(true, faultStrings);
            return reDic;
        }
    }

    /**
     * Finds the entity's business keys and checks that the data items and the row's properties
     * exist. Every property for a key must be present, and any failure puts faultStrings under key
     * false.
     */
    private Map<Boolean, Map<String, String>> validatorDataPk(CollectionEntity collectionDataEntity
            , Long entityId, Map<String, String> faultStrings, Map<Boolean, Map<String, String>> reDic
            , List<CollectionProperty> primaryProperties, ExcelImportContext context, String platCode) throws Exception {
        //获取该数据表设计类
        String dataTableName = collectionDataEntity.getTableName();
        //以下获取主键
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemCol = context.getEntityInfoItemsByEntityId(entityId, context.getDataResourceCategory(), platCode, context.getTokenId());
        List<Long> dataItemIds = new ArrayList<>();
        // Every data item id is gathered, nulls included. Primary keys are the non-id primary-key
        // info items whose data item lookup returns a value.
        for (MetadataEntityInfoItemPO pkPropertyInfoItem : metadataEntityInfoItemCol) {
            dataItemIds.add(pkPropertyInfoItem.getDataItemId());
            if (pkPropertyInfoItem.getIsPrimaryKey().equals(DCConst.TRUE)
                    && !pkPropertyInfoItem.getInfoItemName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID))) {
                MetadataEntityDataItemVO pkDataItem = dataStandardClient.getMetadataEntityDataItemById(
                        pkPropertyInfoItem.getDataItemId(), platCode, context.getTokenId()).getObj();
                if (pkDataItem != null) {
                    CollectionProperty pkProperty = new CollectionProperty(pkPropertyInfoItem.getInfoItemName(), "");
                    primaryProperties.add(pkProperty);
                }
            }
        }

        // An entity without a business key fails every row.
        if (primaryProperties.isEmpty()) {
            faultStrings.put(nullText, "数据表【" + dataTableName + "】未设置主键。");
            reDic.put(false, faultStrings);
            return reDic;
        }

        List<MetadataEntityDataItemVO> dataItemCol = dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds,
                        platCode, context.getTokenId())
                .getObj();
        if (dataItemCol == null || dataItemCol.isEmpty()) {
            faultStrings.put(nullText, "数据表【" + dataTableName + "】没有数据项。");
            reDic.put(false, faultStrings);
            return reDic;
        }

        List<CollectionProperty> properties = collectionDataEntity.getPropertys();
        if (properties == null || properties.isEmpty()) {
            faultStrings.put(nullText, "数据表【" + dataTableName + "】没有属性。");
            reDic.put(false, faultStrings);
            return reDic;
        }

        // Each key must appear among the row's properties by name, ignoring case, and the first
        // one missing fails the row.
        for (CollectionProperty primaryProperty : primaryProperties) {
            List<CollectionProperty> propertyList = properties.stream().filter(
                    p -> p.getPropertyName().equalsIgnoreCase(primaryProperty.getPropertyName())).collect(Collectors.toList());
            if (propertyList == null || propertyList.isEmpty()) {
                Map<String, String> newDir = new HashMap<>();
                newDir.put(primaryProperty.getPropertyName(), "数据表【" + dataTableName + "】未传入主键【" + primaryProperty.getPropertyName() + "】。");
                handleMap(faultStrings, newDir);
                reDic.put(false, faultStrings);
                return reDic;
            }
        }
        return reDic;
    }

    /**
     * Checks one property's data item, required flag and key value, then its type, length,
     * precision and rule. Messages are merged into faultStrings, and the method returns early only
     * when isHasFaultReturn is true.
     */
    private Map<Boolean, Map<String, String>> validatorProperty(CollectionProperty property
            , List<MetadataEntityDataItemVO> dataItemCol, Map<String, String> faultStrings
            , String dataTableName, Boolean isHasFaultReturn, Map<Boolean, Map<String, String>> reDic
            , List<CollectionProperty> primaryProperties, String tokenId
            , List<MetadataEntityInfoItemPO> infoItemCol, String platCode) throws Exception {
        String postPropertyName = property.getPropertyName();
        String postPropertyValue = property.getPropertyValue();

        Optional<MetadataEntityInfoItemPO> optionalInfo = infoItemCol.stream().filter(
                item -> item.getInfoItemName().equalsIgnoreCase(property.getPropertyName())).findFirst();
        MetadataEntityInfoItemPO infoItem = (optionalInfo != null && optionalInfo.isPresent()) ? optionalInfo.get() : null;

        // The data item is matched by the info item's data item id within the prefetched list.
        Optional<MetadataEntityDataItemVO> optional = dataItemCol.stream().filter(
                item -> item.getDataItemId().equals(infoItem.getDataItemId())).findFirst();
        MetadataEntityDataItemVO dataItem = (optional != null && optional.isPresent()) ? optional.get() : null;

        if (dataItem == null) {
            Map<String, String> newDir = new HashMap<>();
            newDir.put(property.getPropertyName(), "数据表【" + dataTableName + "】未传入主键【" + property.getPropertyName() + "】。");
            handleMap(faultStrings, newDir);
            if (isHasFaultReturn) {
                reDic.put(false, faultStrings);
                return reDic;
            }
        }

        // Required items must have a value; the message is stored under the property name.
        if (DCConst.TRUE.equals(infoItem.getIsRequired())) {
            if (StringUtils.isEmpty(postPropertyValue)) {
                Map<String, String> newDir = new HashMap<>();
                newDir.put(postPropertyName, "数据表【" + dataTableName + "】字段【" + postPropertyName + "】为必填项，不能为空。");
                handleMap(faultStrings, newDir);
                if (isHasFaultReturn) {
                    reDic.put(false, faultStrings);
                    return reDic;
                }
            }
        }

        //主键值为空
        if (StringUtils.isEmpty(postPropertyValue) &&
                primaryProperties.stream().filter(p -> p.getPropertyName().equalsIgnoreCase(postPropertyName)).count() > 0) {
            // An empty value on a primary-key property adds its own message, merged after any
            // required-field message for the same name.
            Map<String, String> newDir = new HashMap<>();
            newDir.put(postPropertyName, "数据表【" + dataTableName + "】主键【" + postPropertyName + "】未赋值。");
            handleMap(faultStrings, newDir);
            if (isHasFaultReturn) {
                reDic.put(false, faultStrings);
                return reDic;
            }
        }


        // Type, length, precision and rule checks run only for non-empty values with a known data
        // item.
        if (!StringUtils.isEmpty(postPropertyValue) && dataItem != null) //该字段没有传来值 也就没有对接下去 觉得无须再判断
        {
            String dataType = dataItem.getDataType(); //数据类型
            List<MetadataCommonCodeItemVO> metadataCommonCodeItemList = null;
            String realValue = property.getPropertyValue();
            if (!TypeConverter.tryParseType(dataType, realValue)) {
                Map<String, String> newDir = new HashMap<>();
                newDir.put(property.getPropertyName(), new StringBuilder().append(dataTableText).append(dataTableName).append("】")
                        .append(fieldText).append(property.getPropertyName()).append("】传入值与配置的数据类型不一致！").toString());
                handleMap(faultStrings, newDir);

                if (isHasFaultReturn) {
                    reDic.put(false, faultStrings);
                    return reDic;
                }
            }
            // The overload below performs the length, precision and rule checks.
            reDic = validatorProperty(dataType, dataItem, property, dataTableName, faultStrings,
                    tokenId, isHasFaultReturn, reDic, infoItem, platCode, infoItemCol);
        }
        return reDic;
    }

    /**
     * Checks length, precision and the data rule for one non-empty value, merging messages into
     * faultStrings.
     */
    private Map<Boolean, Map<String, String>> validatorProperty(String dataType, MetadataEntityDataItemVO dataItem, CollectionProperty property
            , String dataTableName, Map<String, String> faultStrings, String tokenId, Boolean isHasFaultReturn
            , Map<Boolean, Map<String, String>> reDic, MetadataEntityInfoItemPO infoItem, String platCode
            , List<MetadataEntityInfoItemPO> infoItemCol) throws Exception {
        //1、验证长度
        if (dataType.equalsIgnoreCase("String") || dataType.equalsIgnoreCase("Binary")
                || dataType.equalsIgnoreCase("Numeric") || dataType.equalsIgnoreCase("Long")
                || dataType.equalsIgnoreCase("Int")) {
            // The length limit applies only when it is set and is not 0 or -1, and for Numeric the
            // decimal point is not counted. Example: 123.45 against length 5 counts 5 and passes.
            Integer dataLength = dataItem.getDataLength();
            if (dataLength != null && dataLength != 0 && dataLength != -1) {
                int postLength = dataType.equalsIgnoreCase("Numeric") ?
                        property.getPropertyValue().replace(".", "").length() : property.getPropertyValue().length();
                if (postLength > dataLength) {
                    Map<String, String> newDir = new HashMap<String, String>();
                    newDir.put(property.getPropertyName(), new StringBuilder().append(dataTableText).append(dataTableName).append("】")
                            .append(fieldText).append(property.getPropertyName()).append("】传入值的长度与配置的数据类型长度不符,长度最大为").append(dataLength).append("。").toString());
                    handleMap(faultStrings, newDir);
                    if (isHasFaultReturn) {
                        reDic.put(false, faultStrings);
                        return reDic;
                    }
                }
            }
        }

        //2、验证精度
        if (dataType.equalsIgnoreCase("Numeric")) {
            // The digits after the point must not exceed dataScale. Example: 1.234 with scale 2
            // fails.
            int indexOfPoint = property.getPropertyValue().indexOf('.');
            if (indexOfPoint != -1) {
                Integer dataScale = dataItem.getDataScale();
                if (dataScale != null && property.getPropertyValue().substring(indexOfPoint + 1).length() > dataScale) {
                    Map<String, String> newDir = new HashMap<String, String>();
                    newDir.put(property.getPropertyName(), new StringBuilder().append(dataTableText).append(dataTableName).append("】")
                            .append(fieldText).append(property.getPropertyName()).append("】传入值的精度与配置的数据类型精度不符,精度最多为").append(dataScale).append("位。").toString());
                    handleMap(faultStrings, newDir);
                    if (isHasFaultReturn) {
                        reDic.put(false, faultStrings);
                        return reDic;
                    }
                }
            }
        }

        //3、规则校验
        if (!StringUtils.isEmpty(infoItem.getDataRule()) && property.getPropertyValue() != null) {
            // The rule check needs a rule on the info item and a non-null value. A null
            // conversion, which happens on a name mismatch, skips it.
            DataRuleValidateField dataRuleValidateField = convertToDataRuleValidateField(infoItem, property, platCode, tokenId);
            if (dataRuleValidateField != null) {
                boolean checkFileTableDataRule = checkFileTableDataRule(dataRuleValidateField, platCode, tokenId);

                if (!checkFileTableDataRule) {
                    Map<String, String> newDir = new HashMap<>();
                    newDir.put(property.getPropertyName(), new StringBuilder().append(dataTableText).append(dataTableName).append("】")
                            .append(fieldText).append(property.getPropertyName()).append("】传入值与配置的规则不符").toString());
                    handleMap(faultStrings, newDir);
                    if (isHasFaultReturn) {
                        reDic.put(false, faultStrings);
                        return reDic;
                    }
                }
            }

        }
        return reDic;
    }

    /**
     * 校验字段数据规则，仅校验第一个规则
     */
    private Boolean checkFileTableDataRule(
            DataRuleValidateField dataRuleValidateField, String platCode, String tokenId) {
        // dataRule is a comma-separated list of rule ids, each of which must parse as a Long. Only
        // the first config returned is evaluated.
        if (!org.apache.commons.lang.StringUtils.isEmpty(dataRuleValidateField.getDataRule())) {
            List<String> dataRuleIdStrList = Arrays.asList(dataRuleValidateField.getDataRule().split(","));
            List<Long> dataRuleIdList = new ArrayList<>();
            for (String id : dataRuleIdStrList) {
                dataRuleIdList.add(Long.valueOf(id));
            }
            List<RuleConfigVO> ruleConfigs = dataStandardClient.getRuleConfigByIds(dataRuleIdList, platCode, tokenId).getObj();
            List<RuleInstanceVO> ruleInstances = dataStandardClient.getRuleInstanceByFieldId(dataRuleValidateField.getFieldId(), platCode, tokenId).getObj();
            if (!CollectionUtils.isEmpty(ruleConfigs)) {
                for (RuleConfigVO ruleConfig : ruleConfigs) {
                    RuleInstanceVO ruleInstance = null;
                    // System rules (type 0) whose code needs configuration are checked with this
                    // field's rule instance for that rule id; other rules get null.
                    if (Objects.equals(0, ruleConfig.getType()) && DCConst.RuleConfigSystemCode.NEED_CONFIG_RULES.contains(ruleConfig.getCode())
                            && ruleInstances != null) {
                        ruleInstance = ruleInstances.stream().filter(item -> Objects.equals(ruleConfig.getId(),
                                item.getRuleId())).findFirst().orElse(null);
                    }
                    boolean pass = RuleUtil.checkSingleRuleIsPass(ruleConfig, ruleInstance, dataRuleValidateField, null);
                    return pass;
                }
            }
        }
        // No rule ids, or no configs returned, count as passing.
        return true;
    }

    /**
     * 将信息项和属性值转换为规则校验字段
     *
     * @param metadataEntityInfoItemPO 信息项
     * @param property                 属性
     * @param platCode                 平台服务code
     * @param tokenId                  令牌Id
     * @return 规则校验字段，属性与信息项不匹配时为null
     */
    private DataRuleValidateField convertToDataRuleValidateField(MetadataEntityInfoItemPO metadataEntityInfoItemPO, CollectionProperty property, String platCode, String tokenId) {
        // Builds the rule-check field only when the property name matches the info item's name,
        // ignoring case.
        if (property.getPropertyName().equalsIgnoreCase(metadataEntityInfoItemPO.getInfoItemName())) {
            DataRuleValidateField dataRuleValidateField = new DataRuleValidateField();
            dataRuleValidateField.setFieldId(metadataEntityInfoItemPO.getInfoItemId());
            dataRuleValidateField.setFieldName(metadataEntityInfoItemPO.getDataItemName());
            dataRuleValidateField.setDataRule(metadataEntityInfoItemPO.getDataRule());
            dataRuleValidateField.setValue(property.getPropertyValue());

            if (metadataEntityInfoItemPO.getDataItemId() != null) {
                MetadataEntityDataItemVO metadataEntityDataItemVO =
                        (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(metadataEntityInfoItemPO.getDataItemId(), platCode, tokenId).getObj();
                dataRuleValidateField.setDataType(metadataEntityDataItemVO.getDataType());
                dataRuleValidateField.setDataLength(metadataEntityDataItemVO.getDataLength());
                dataRuleValidateField.setDataScale(metadataEntityDataItemVO.getDataScale());
            }
            // BeanUtils then copies every same-named property from the info item, which can
            // overwrite the values set above.
            BeanUtils.copyProperties(metadataEntityInfoItemPO, dataRuleValidateField);
            return dataRuleValidateField;
        }
        return null;
    }

    /**
     * Checks a file-table entity: the table exists, it has fields, and the entity has properties.
     * Each property then goes through validatorFileProperty, with the same true/false map
     * convention.
     */
    private Map<Boolean, Map<String, String>> validatorFileTable(
            CollectionEntity collectionFileEntity, Long fileTableId
            , Map<Boolean, Map<String, String>> reDic, Map<String, String> faultStrings, Boolean isHasFaultReturn)
            throws Exception {
        if (collectionFileEntity != null && StringUtils.isEmpty(fileTableId)) {

            //获取该数据表
            FileInfoTablePO designFileTable = ((IFileInfoTableDao)ServiceUtil.getFileInfoTableManager(getDefaultCode(),
                    IFileInfoTableDao.class)).selectFileInfoTable(fileTableId);
            String fileTableName = collectionFileEntity.getTableName();
            if (designFileTable == null) {
                faultStrings.put(nullText, "数据表【" + fileTableName + "】不存在。");
                reDic.put(false, faultStrings);
                return reDic;
            }

            //获取该数据表所有的列
            List<FileInfoFieldPO> fileTableFields = ((IFileInfoFieldDao)ServiceUtil.getFileInfoTableManager(getDefaultCode(),
                    IFileInfoFieldDao.class)).selectFileInfoFieldsByFileTableId(fileTableId);

            if (fileTableFields == null || fileTableFields.isEmpty()) {
                faultStrings.put(nullText, "数据表【" + fileTableName + "】没有列属性。");
                reDic.put(false, faultStrings);
                return reDic;
            }

            //获取当前台传过来的实体所有属性列
            List<CollectionProperty> filePropertys = collectionFileEntity.getPropertys();
            if (filePropertys == null || filePropertys.isEmpty()) {
                faultStrings.put(nullText, "数据表【" + fileTableName + "】没有列属性。");
                reDic.put(false, faultStrings);
                return reDic;
            }

            //校验属性
            for (CollectionProperty property : filePropertys) {
                // Each property is checked in turn; reDic carries a false entry only when
                // isHasFaultReturn is true.
                reDic = validatorFileProperty(property, fileTableName
                        , faultStrings, reDic, isHasFaultReturn, fileTableFields);
            }
        }
        return reDic;
    }

    /**
     * Checks one file-table property's name, its field match, and the type, length and precision
     * of its value, merging messages into faultStrings.
     */
    private Map<Boolean, Map<String, String>> validatorFileProperty(CollectionProperty property
            , String fileTableName, Map<String, String> faultStrings, Map<Boolean, Map<String, String>> reDic
            , Boolean isHasFaultReturn, List<FileInfoFieldPO> fileTableFields) throws Exception {
        String postPropertyName = property.getPropertyName();
        String postPropertyValue = property.getPropertyValue();

        if (StringUtils.isEmpty(postPropertyName)) {
            Map<String, String> newDir = new HashMap<String, String>();
            newDir.put(postPropertyName, "数据表【" + fileTableName + "】中有列属性(Name)为空的项。");
            handleMap(faultStrings, newDir);
            if (isHasFaultReturn) {
                reDic.put(false, faultStrings);
                return reDic;
            }
        }

        // The field is matched by name, ignoring case.
        Optional<FileInfoFieldPO> fileInfoFieldOptional = fileTableFields.stream().filter(
                f -> f.getFieldName().equalsIgnoreCase(property.getPropertyName())).findFirst();
        FileInfoFieldPO fileTableField = (fileInfoFieldOptional != null && fileInfoFieldOptional.isPresent())
                ? fileInfoFieldOptional.get() : null;

        if (fileTableField == null) {
            Map<String, String> newDir = new HashMap<String, String>();
            newDir.put(property.getPropertyName(), "数据表【" + fileTableName + "】不包含属性【" + property.getPropertyName() + "】。");
            handleMap(faultStrings, newDir);
            if (isHasFaultReturn) {
                reDic.put(false, faultStrings);
                return reDic;
            }
        }

        if (!StringUtils.isEmpty(postPropertyValue)) {
            String dataType = fileTableField.getFieldType(); //数据类型

            if (!TypeConverter.tryParseType(dataType, property.getPropertyValue())) {
                Map<String, String> newDir = new HashMap<String, String>();
                newDir.put(property.getPropertyName(), new StringBuilder().append(dataTableText).append(fileTableName).append("】")
                        .append(fieldText).append(property.getPropertyName()).append("】传入值与配置的数据类型错误。").toString());
                handleMap(faultStrings, newDir);
                if (isHasFaultReturn) {
                    reDic.put(false, faultStrings);
                    return reDic;
                }
            }

            //1、验证长度
            if (dataType.equalsIgnoreCase("String") || dataType.equalsIgnoreCase("Binary")
                    || dataType.equalsIgnoreCase("Numeric")) {
                // Unlike the entity check, Numeric length here counts the decimal point. Example:
                // 123.45 counts 6.
                Integer dataLength = fileTableField.getFieldLength();
                if (dataLength != null && dataLength != 0 && dataLength != -1) {
                    int postLength = property.getPropertyValue().length();
                    if (postLength > dataLength) {
                        Map<String, String> newDir = new HashMap<String, String>();
                        newDir.put(property.getPropertyName(), new StringBuilder().append(dataTableText).append(fileTableName).append("】")
                                .append(fieldText).append(property.getPropertyName()).append("】传入值的长度与配置的数据类型长度不符,长度最大为").append(dataLength).append("。").toString());
                        handleMap(faultStrings, newDir);
                        if (isHasFaultReturn) {
                            reDic.put(false, faultStrings);
                            return reDic;
                        }
                    }
                }
            }

            //2、验证精度
            if (dataType.equalsIgnoreCase("Numeric")) {
                // The same scale rule as for entities. Example: 1.234 with scale 2 fails.
                int indexOfPoint = property.getPropertyValue().indexOf('.');
                if (indexOfPoint != -1) {
                    Integer dataScale = fileTableField.getFieldScale();
                    if (dataScale != null && property.getPropertyValue().substring(indexOfPoint + 1).length() > dataScale) {
                        Map<String, String> newDir = new HashMap<String, String>();
                        newDir.put(property.getPropertyName(), new StringBuilder().append(dataTableText).append(fileTableName).append("】")
                                .append(fieldText).append(property.getPropertyName()).append("】传入值的精度与配置的数据类型精度不符,精度最多为").append(dataScale).append("位。").toString());
                        handleMap(faultStrings, newDir);
                        if (isHasFaultReturn) {
                            reDic.put(false, faultStrings);
                            return reDic;
                        }
                    }
                }
            }
        }
        return reDic;
    }

    /**
     * 往原来的字典中添加新的字典 只是添加key-value 并不是添加Map
     *
     * @param reDic    原来的字典
     * @param newDic   新的字典
     */
    private void handleMap(Map<String, String> reDic, Map<String, String> newDic) throws Exception {
        // Merges newDic into reDic in place, appending text when a key already exists. Example: an
        // existing "A" plus a new "B" for the same key gives "AB". A null map or an empty newDic
        // throws.
        if (reDic == null || newDic == null || newDic.isEmpty()) {
            throw new Exception("字典不能为null");
        }
        Set<String> keys = newDic.keySet();
        for (String k : keys) {
            if (reDic.containsKey(k)) {
                reDic.put(k, reDic.get(k) + newDic.get(k));
            } else {
                reDic.put(k, newDic.get(k));
            }
        }
    }

    /**
     * 解析sheet的数据并添加进dt
     */
    private HashMap<String, Integer> parseExcelDataSetObjFromSheetData(
            List<LinkedHashMap<String, String>> sheetData, List<ExcelFieldConfigDTO> importColumn,
            List<ExcelFieldConfigDTO> listColumn, ExcelSheetPO kvp, List<ErrorModel> errorMessages, Sheet worksheet,
            String errorNote, Sheet errorWorkSheet, int errorRowNum, Integer sheetErrorRow, List<Map<String, Object>> dt,
            int successRowCount, int errorRowCount, List<Integer> listFailRowNum, List<Integer> listSuccessRowNum, ExcelImportContext context) {

        // Turns one sheet's row maps into typed rows in dt. It records one-based success and
        // failure row numbers, copies failed rows to the error sheet, and returns the counters.
        HashMap<String, Integer> result = new HashMap<>();

        // The header mapping is built from the first non-null row map and reused for every later
        // row.
        Map<Integer, ExcelFieldConfigDTO> dicColumn = null; //表头标题栏配置集合, 有效数据而已
        // 循环读取数据到dt
        for (int row = 0; row < sheetData.size(); row++) {

            Map<String, String> rowData = sheetData.get(row);
            if (rowData == null) {
                continue;
            }

            //获取表头标题栏配置
            dicColumn = parseExcelHandleFileColumnTitle(row, rowData, importColumn, listColumn,
                    dicColumn, errorMessages, kvp, context);

            // A row is skipped when a required configured column is missing from the headers, or
            // when no header matched. Because the mapping never changes, every row of such a sheet
            // is skipped.
            if (!parseExcelHandleRequireColumn(importColumn, dicColumn, worksheet, kvp, errorMessages, context)
                    || dicColumn.isEmpty()) {
                continue;
            }

            // 判断空行
            int nullCells = 0;
            // A row whose mapped cells are all blank is skipped and counted as neither success nor
            // failure.
            Set<Integer> keys = dicColumn.keySet();
            for (Integer k : keys) {
                if (!StringUtils.hasText(rowData.get(dicColumn.get(k).getCellName()))) {
                    nullCells++;
                }
            }

            //整行数据为空则跳过
            if (keys.size() == nullCells) {
                continue;
            }

            //解析字段
            boolean notError = true;    //错误标记
            Map<String, Object> dr = new HashMap<>();
            HashMap<String, Object> handleFieldRe = parseExcelHandleField(keys, rowData, dicColumn,
                    errorNote, worksheet, dr, kvp, row, errorWorkSheet, errorRowNum, sheetErrorRow,
                    errorMessages, context);

            notError = (boolean)handleFieldRe.get("notError");
            errorRowNum = (int) handleFieldRe.get("errorRowNum");
            sheetErrorRow = (int) handleFieldRe.get("sheetErrorRow");

            // The recorded row number is the data-row index plus one. Example: the third data row,
            // index 2, is recorded as 3.
            if (notError) {
                dt.add(dr);
                successRowCount++;
                listSuccessRowNum.add(row + 1);
            } else {
                // A failed row advances errorRowNum, so the next failed row is written one row
                // lower in the error sheet.
                errorRowCount++;
                sheetErrorRow++;
                errorRowNum++;
                // 记录读取失败的行号
                listFailRowNum.add(row + 1);
            }
        }
        result.put("errorRowNum",errorRowNum);
        result.put("sheetErrorRow",sheetErrorRow);
        result.put("successRowCount",successRowCount);
        result.put("errorRowCount",errorRowCount);
        return result;
    }

    /**
     * 获取表头标题栏配置
     */
    private Map<Integer, ExcelFieldConfigDTO> parseExcelHandleFileColumnTitle(
            int row, Map<String, String> rowData, List<ExcelFieldConfigDTO> importColumn,
            List<ExcelFieldConfigDTO> listColumn, Map<Integer, ExcelFieldConfigDTO> dicColumn,
            List<ErrorModel> errorMessages, ExcelSheetPO kvp, ExcelImportContext context) {
        // Runs only while dicColumn is null, that is on the first non-null row. Row keys are
        // matched to field configs by cellName, ignoring case, and placed by the config's
        // cellIndex, while unknown headers add a row-less message.
        if (dicColumn == null) {
            dicColumn = new HashMap<>(); // 表头标题栏配置集合, 有效数据而已
            Set<String> keys = rowData.keySet();

            // 找出各列对应字段的配置，并记录列位置
            ExcelSheetConfigDTO excelSheetConfigDTO = context.getConfigSource().get(kvp);
            for (String k : keys) {
                // 查找标题对应的字段配置
                Optional<ExcelFieldConfigDTO> optionalExcelFieldConfigDTO
                        = importColumn.stream().filter(c -> k.equalsIgnoreCase(c.getCellName())).findFirst();
                ExcelFieldConfigDTO tempColumn
                        = (optionalExcelFieldConfigDTO != null
                        && optionalExcelFieldConfigDTO.isPresent()) ? optionalExcelFieldConfigDTO.get() : null;
                if (null != tempColumn) {
                    // When two headers match configs with the same cellIndex, the later one is
                    // kept.
                    dicColumn.put(tempColumn.getCellIndex(), tempColumn);
                    listColumn.add(tempColumn);
                } else {
                    ErrorModel errorModel = new ErrorModel();
                    errorModel.setSpaseName(excelSheetConfigDTO.getSheetName());
                    errorModel.setRow(null);
                    errorModel.setMessage(
                            "【" + excelSheetConfigDTO.getSheetName() + "】工作簿的字段配置中不存在标题列【" + k + "】！");
                    errorModel.setColumn(null);
                    errorMessages.add(errorModel);
                }
            }
        }
        return dicColumn;
    }

    private boolean parseExcelHandleRequireColumn(List<ExcelFieldConfigDTO> importColumn,
                                                          Map<Integer, ExcelFieldConfigDTO> dicColumn, Sheet worksheet,
                                                          ExcelSheetPO kvp, List<ErrorModel> errorMessages, ExcelImportContext context) {
        // 处理字段的必填项
        List<ExcelFieldConfigDTO> requiredList = importColumn.stream().filter(c -> c.getAllowNull() != null && !c.getAllowNull()).collect(Collectors.toList());
        // A column counts as required only when allowNull is explicitly false. Each missing
        // required column adds one line to the message.
        StringBuilder exceptionStr = new StringBuilder();
        if (requiredList != null && !requiredList.isEmpty()) {
            // 判断字段的必填项是否存在于配置字段中
            for (ExcelFieldConfigDTO item : requiredList) {
                Set<Integer> keys = dicColumn.keySet();
                boolean isExist = false;
                for (Integer k : keys) {
                    // Presence is tested by config object equality within the header mapping.
                    if (dicColumn.get(k).equals(item)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    exceptionStr.append(kvp.getPlatCode() + "Excel文件【" + worksheet.getSheetName() + "】工作簿中必填配置字段【" + item.getCellName() + "】不存在！\n");
                }
            }
        }

        if (StringUtils.hasText(exceptionStr.toString())) {
            // 添加错误信息
            ExcelSheetConfigDTO excelSheetConfigDTO = context.getConfigSource().get(kvp);
            ErrorModel errorMg = new ErrorModel();
            errorMg.setSpaseName(excelSheetConfigDTO.getSheetName());
            errorMg.setRow(null);
            errorMg.setMessage(exceptionStr.toString());
            errorMg.setColumn(null);
            // The named flag is true when no identical message for this sheet exists yet. So the
            // message is added once, although this check runs for every row.
            boolean isHaveErrorMsg = errorMessages != null && errorMessages.stream().filter(m ->
                    errorMg.getMessage().equals(m.getMessage())
                            && errorMg.getSpaseName().equals(m.getSpaseName())).count() == 0;

            if (isHaveErrorMsg) {
                errorMessages.add(errorMg);
            }
            return false;
        }

        return true;
    }

    /**
     * Converts and checks each mapped cell of one row into dr. A failing cell is written to the
     * error sheet and gets a message, and notError turns false for the row.
     */
    private HashMap<String, Object> parseExcelHandleField(Set<Integer> keys, Map<String, String> rowData, Map<Integer, ExcelFieldConfigDTO> dicColumn, String errorNote, Sheet worksheet, Map<String, Object> dr, ExcelSheetPO kvp, int row, Sheet errorWorkSheet, int errorRowNum, Integer sheetErrorRow, List<ErrorModel> errorMessages, ExcelImportContext context) {
        HashMap<String, Object> result=new HashMap<>();

        boolean notError = true;

        // The data source is fetched for each row and used only for the SQL Server date range
        // check.
        DataSourceVO dataSourceVO = null;
        if (kvp.getDatasourceId() != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(
                    kvp.getDatasourceId(), kvp.getPlatCode(),context.getTokenId()).getObj();
        }

        for (Integer k : keys) {
            String thisCellValue = rowData.get(dicColumn.get(k).getCellName());

            // 判断是否数值型数据类型
            List<String> numList = new ArrayList<>();
            try {
                // When numeric normalisation throws, the value is blanked and then treated as
                // empty.
                thisCellValue = parseExcelHandleNumField(dicColumn.get(k).getDataType(), thisCellValue);
            } catch (Exception ex) {
                thisCellValue = ""; //当前值不是数值类型
            }

            // 重新赋值
            thisCellValue = StringUtils.hasText(thisCellValue) ? thisCellValue : null;
            try {

                // A missing allowNull is set to true on the shared config, so the column counts as
                // optional from then on.
                if (dicColumn.get(k).getAllowNull() == null) dicColumn.get(k).setAllowNull(true);

                // An empty required cell fails with the "cannot be empty" note.
                if (!dicColumn.get(k).getAllowNull() && StringUtils.isEmpty(thisCellValue)) {
                    errorNote = StringUtils.isEmpty(errorNote) ? "不能为空！" : "不能为空，且" + errorNote;
                    throw new Exception("Excel工作簿【" + worksheet.getSheetName() + "】的配置字段“" + dicColumn.get(k).getCellName() + "【" + dicColumn.get(k).getCellName() + "】”为必填值！");
                }
                if (StringUtils.isEmpty(thisCellValue) && !dicColumn.get(k).getAllowNull()) {
                    dr.put(dicColumn.get(k).getCellName(), null);
                } else if (ECControllerTypeMode.DropDownList.equals(dicColumn.get(k).getControllerType())) {
                    // Drop-down values are stored as strings without checks. Text columns are
                    // type-checked below, and other controller types add nothing to the row.
                    dr.put(dicColumn.get(k).getCellName(), thisCellValue);
                } else if (ECControllerTypeMode.Text.equals(dicColumn.get(k).getControllerType())) {
                    // 文本数据类型检测
                    errorNote = parseExcelHandleTextField(dicColumn, k, dr, thisCellValue, errorNote, rowData, dataSourceVO);

                    // 校验失败
                    if (StringUtils.hasText(errorNote)) {
                        // A non-empty note returned by the text check fails this cell.
                        throw new Exception(errorNote);
                    }
                }
            } catch (Exception ex) {
                // 添加错误信息
                HashMap<String, Integer> fieldExceptionRe = parseExcelHandleFieldException(kvp, row, dicColumn,
                        rowData, errorWorkSheet, errorRowNum, thisCellValue, errorNote, k, errorMessages, context);
                // Each failing cell adds its own message, but the caller counts the whole row as
                // one failure.
                errorRowNum = fieldExceptionRe.get("errorRowNum");
                notError = false;
            }

            // 重置默认值
            errorNote = "";

            result.put("errorRowNum",errorRowNum);
            result.put("sheetErrorRow",sheetErrorRow);
            result.put("notError",notError);
        }
        return result;
    }

    /**
     * Returns null when the value fits the column's data type, storing it in dr, or the error note
     * when any check throws. The note is set before each check, so an exception from a library
     * call reports the right message.
     */
    private String parseExcelHandleTextField(Map<Integer, ExcelFieldConfigDTO> dicColumn, Integer k,
                                                     Map<String, Object> dr, String thisCellValue,
                                                     String errorNote, Map<String, String> rowData,
                                                     DataSourceVO dataSourceVO) {
        try {
            BigDecimal bd = null; //值
            // 文本数据类型检测
            switch (dicColumn.get(k).getDataType().toLowerCase()) {
                case "binary":
                    errorNote = "当前值不是二进制类型！";

                    dr = validateBinary(thisCellValue, dicColumn.get(k).getCellName(), errorNote, dr);
                    break;
                case "guid":
                    errorNote = "当前值不是Guid类型！";
                    // UUID.fromString throws on malformed input, which comes back as the Guid
                    // note.
                    UUID.fromString(thisCellValue);
                    dr.put(dicColumn.get(k).getCellName(), thisCellValue);
                    break;
                case "int":
                    errorNote = "当前值不是整数！";
                    dr = validateInt(thisCellValue, dicColumn.get(k).getCellName(), errorNote, dr);
                    break;
                case "long":
                    errorNote = "当前值不是长整型！";
                    if (StringUtils.hasText(thisCellValue) && Tools.isNumeric(thisCellValue)) {
                        bd = new BigDecimal(thisCellValue);
                        // The range check goes through double. Example: 9300000000000000000 is
                        // above the Long bound and fails with the range note.
                        if (bd.doubleValue() > 9223372036854775807d ||
                                bd.doubleValue() < (-9223372036854775807d)) {
                            errorNote = "当前值超出长整数的值域范围！";
                            throw new Exception(errorNote);
                        } else {
                            dr.put(dicColumn.get(k).getCellName(), Long.valueOf(bd.toString()));
                        }
                    } else if (StringUtils.hasText(thisCellValue)) {
                        // Non-numeric text goes to Long.valueOf, which throws and yields the "not
                        // a long" note.
                        dr.put(dicColumn.get(k).getCellName(), Long.valueOf(thisCellValue));
                    } else {
                        dr.put(dicColumn.get(k).getCellName(), null);
                    }
                    break;
                case "float":
                    errorNote = "当前值不是浮点值！";
                    bd = StringUtils.hasText(thisCellValue) ? new BigDecimal(thisCellValue) : null;
                    dr.put(dicColumn.get(k).getCellName(), bd == null ? null : Float.parseFloat(bd.toString()));
                    break;
                case "numeric":
                    errorNote = "当前值不是数值！";
                    if (StringUtils.hasText(thisCellValue)) {
                        bd = new BigDecimal(thisCellValue);
                        if (bd == null) throw new Exception(errorNote);
                    }
                    dr.put(dicColumn.get(k).getCellName(), bd);
                    break;
                case "double":
                    errorNote = "当前值不是浮点值！";
                    bd = StringUtils.hasText(thisCellValue) ? new BigDecimal(thisCellValue) : null;
                    dr.put(dicColumn.get(k).getCellName(), bd == null ? null : Double.parseDouble(bd.toString()));
                    break;
                case "datetime":
                    errorNote = "当前值不是时间类型！";
                    if (StringUtils.hasText(thisCellValue)) {
                        // Dates are checked against the SQL Server datetime range, from 1753-01-01
                        // to 9999-12-31, only when the data source type is sqlserver. Valid dates
                        // are stored as the original string.
                        if (TypeConverter.tryParseType("DateTime", thisCellValue)) {
                            // 若是sqlserver则需要判断时间范围
                            if (TypeConverter.tryParseDate(thisCellValue) != null &&
                                    dataSourceVO.getType().equals("sqlserver") &&
                                    (TypeConverter.tryParseDate(thisCellValue).compareTo(startTime) < 0
                                            || TypeConverter.tryParseDate(thisCellValue).compareTo(endTime) > 0)) {
                                errorNote = "当前值不在有效时间范围内！";
                                throw new Exception(errorNote);
                            }
                            dr.put(dicColumn.get(k).getCellName(), thisCellValue);
                        } else {
                            throw new Exception(errorNote);
                        }
                    } else {
                        dr.put(dicColumn.get(k).getCellName(), null);
                    }
                    break;
                default:
                    dr.put(dicColumn.get(k).getCellName(), thisCellValue);
                    break;
            }
        } catch (Exception e) {
            return errorNote;
        }
        return null;
    }

    private Map<String, Object> validateBinary(String thisCellValue, String cellName
            , String errorNote, Map<String, Object> dr) throws Exception {
        // Tools.isBinary decides. A non-empty value that fails throws the note, and an empty value
        // stores null.
        if (StringUtils.hasText(thisCellValue) && Tools.isBinary(thisCellValue)) {
            dr.put(cellName, thisCellValue);
        } else if (StringUtils.hasText(thisCellValue)) {
            throw new Exception(errorNote);
        } else {
            dr.put(cellName, null);
        }
        return dr;
    }

    private Map<String, Object> validateInt(String thisCellValue, String cellName, String errorNote,
                                                    Map<String, Object> dr) throws Exception {
        // Numeric text is normalised through BigDecimal and must fit in Int32. Example: 3000000000
        // is above 2147483647 and throws the range note.
        if (StringUtils.hasText(thisCellValue) && Tools.isNumeric(thisCellValue)) {

            BigDecimal bd = new BigDecimal(thisCellValue);
            thisCellValue = bd.toString();
            if (Double.parseDouble(thisCellValue) > 2147483647 ||
                    Double.parseDouble(thisCellValue) < (-2147483648)) {
                errorNote = "当前值超出Int32值域范围！";
                throw new Exception(errorNote);
            } else {
                dr.put(cellName, Integer.parseInt(thisCellValue));
            }
        } else if (StringUtils.hasText(thisCellValue)) {
            throw new Exception(errorNote);
        } else {
            dr.put(cellName, null);
        }
        return dr;
    }

    /**
     * Type names are matched with exact case. For Int, a whole number written with a fraction part
     * is reduced, so 12.0 becomes 12. For Long, the text is rewritten through BigDecimal.toString,
     * and other types pass through unchanged.
     */
    private String parseExcelHandleNumField(String dataType, String thisCellValue) {
        Double f;
        BigDecimal bd;
        switch (dataType) {
            case "Int":
                if (Tools.isNumeric(thisCellValue)) {
                    f = Double.valueOf(thisCellValue);
                    thisCellValue = f % 1 == 0 ? Integer.toString(f.intValue()) : thisCellValue;
                }
                break;
            case "Long":
                if (Tools.isNumeric(thisCellValue)) {
                    //处理科学计数法BigDecimal
                    bd = new BigDecimal(thisCellValue);
                    thisCellValue = bd.toString();
                }
                break;
            case "Float":
                Tools.isNumeric(thisCellValue);
                break;
            case "Numeric":
                Tools.isNumeric(thisCellValue);
                break;
            case "Double":
                Tools.isNumeric(thisCellValue);
                break;
            default:
                break;
        }
        return thisCellValue;
    }

    /**
     * Copies the failed row into the error sheet at errorRowNum, attaches the reason as a cell
     * comment, and adds a message with the sheet-relative row and column.
     */
    private HashMap<String, Integer> parseExcelHandleFieldException(ExcelSheetPO kvp, int row, Map<Integer,
            ExcelFieldConfigDTO> dicColumn, Map<String, String> rowData, Sheet errorWorkSheet,
                                                        int errorRowNum, String thisCellValue, String errorNote,
                                                        int k, List<ErrorModel> errorMessages, ExcelImportContext context) {
        HashMap<String, Integer> result=new HashMap<>();

        List<ExcelFieldConfigDTO> nowConfig = context.getConfigSource().get(kvp).getExcelFields();

        // 错误数据值写入工作簿: once per failed row, at the next error row (errorRowNum, counted by the caller per row)
        Set<Integer> keys = dicColumn.keySet();

        // The row is copied only if it does not exist yet, so a second failing cell in the same
        // row adds only its comment. Columns are placed by each config's position in the sheet's
        // field list.
        if (errorWorkSheet.getRow(errorRowNum) == null) {
            errorWorkSheet.createRow(errorRowNum);
            for (Integer dicColumnKey : keys) {
                String cellVal = rowData.get(dicColumn.get(dicColumnKey).getCellName());
                errorWorkSheet.getRow(errorRowNum).createCell(nowConfig.indexOf(dicColumn.get(dicColumnKey)))
                        .setCellValue(cellVal);
            }
        }

        // 错误的原因，写入错误单元格备注
        String commentStr = StringUtils.hasText(thisCellValue) ? errorNote :
                (!dicColumn.get(k).getAllowNull() ? "值不能为空！" : errorNote);
        // The comment is the error note for a non-empty value, "value cannot be empty" for an
        // empty required cell, and the note otherwise.
        if(StringUtils.hasText(commentStr)) {
            int colIndex=dicColumn.get(k).getCellIndex();
            ExcelUtil.setCellComment(errorWorkSheet, errorRowNum, colIndex, commentStr);
        }

        // 添加错误信息
        ExcelSheetConfigDTO excelSheetConfigDTO = context.getConfigSource().get(kvp);
        ErrorModel errorModel = new ErrorModel();
        errorModel.setSpaseName(excelSheetConfigDTO.getSheetName());
        // The message row is the data index plus 2 and the column is the mapped index plus 1.
        // Example: index 0 and cellIndex 3 report row 2, column 4.
        errorModel.setRow(row + 2);
        errorModel.setMessage("对应字段为【" + dicColumn.get(k).getCellName() + "】，解析失败，原因：" + errorNote);
        errorModel.setColumn(k + 1);
        errorMessages.add(errorModel);

        result.put("errorRowNum",errorRowNum);
        return result;
    }

    // 是否在数据范围内
    private boolean isInDataRange(String dataItemName, List<MetadataEntityInfoItemPO> infoItemVOList, String value, String tokenId) {
        // True when the info item with this name has a code table and the value equals one of its
        // code names. The table is fetched with page index -1 for each matching item.
        for (MetadataEntityInfoItemPO infoItem : infoItemVOList) {
            if (dataItemName.equals(infoItem.getInfoItemName()) && infoItem.getDataRange() != null) {
                MetadataCommonCodeItemQueryDTO metadataCommonCodeItemQueryDTO = new MetadataCommonCodeItemQueryDTO();
                metadataCommonCodeItemQueryDTO.setCodeTableId(infoItem.getDataRange());
                metadataCommonCodeItemQueryDTO.setPageIndex(-1);
                List<MetadataCommonCodeItemVO> codeItemVOS = dataStandardClient.getCommonCodeItemsByCodeTableId(
                        metadataCommonCodeItemQueryDTO, getDefaultCode(), tokenId)
                        .getObj();
                if (codeItemVOS != null && !codeItemVOS.isEmpty()) {
                    for (MetadataCommonCodeItemVO codeItemVO : codeItemVOS) {
                        if (value.equals(codeItemVO.getCodeName())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

            // endregion 私有方法
}
