/*
 * Imports table field definitions from an uploaded Excel workbook into metadata entities, and
 * builds the matching download template. importInfoItemByExcel reads the workbook, and
 * getDirectoryWithSheet pairs each sheet with the directory of the same name.
 * convertToInfoItemList then checks every row through checkFieldError and checkAllField, and
 * handleResult passes the accepted rows to addInfoItemAndDataItemByImport, which saves them
 * through DataStandardClient. The checks share mutable state: row maps are rewritten, per-row
 * field and data element objects are filled column by column, and one sheetWithItems map lets
 * later rows and sheets see fields already accepted.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.vo.user.OrganizationVO;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataItemElementDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.OrgVO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.resource.client.CoreClient;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.entity.dto.metadata.AddItemInfoParamDTO;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckDataItemNameDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckInfoItemCodeIsExistsDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateFieldDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.metadata.IImportField;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.metadata.IMetadataField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.FieldValidateUtil;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.entity.dto.excel.ExcelFieldConfigDTO;
import com.prirera.framework.entity.dto.excel.ExcelSheetConfigDTO;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.entity.enums.ECControllerTypeMode;
import com.prirera.framework.entity.vo.ErrorCellInfo;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.ExcelUtil;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Declared abstract; getDefaultCode is not defined in this class. Its value selects the info item
 * manager, the platform code for most DataStandardClient calls, and the wording of code-exists
 * messages.
 */
public abstract class ImportFieldManager implements IImportField,IManage {

    private static final String IS_EXIST = "】已存在";
    private static final String DATA_ITEM_NAME = "物理字段名称【";
    /**
     * Tail of the message built in checkInfoItemNameIsFiledName when a primary-key field name
     * matches a built-in field of the file table.
     */
    private static final String CHECK_MSG = "】为主键时不能和文件表内置字段相同";
    /**
     * INFO_ITEM and FIELD_CODE are picked by getCodeExistResultEntity: FIELD_CODE when
     * getDefaultCode is "Collection", INFO_ITEM otherwise.
     */
    private static final String INFO_ITEM = "信息项编码【";
    private static final String FIELD_CODE = "字段编码【";
    private static final int STR_MAX_LENGTH = Integer.MAX_VALUE;
    /**
     * Header of the business primary key column. It is also a case label in checkAllField, so it
     * has to stay a compile-time constant for the String switch to compile.
     */
    private static final String BUNINESS_PK_FIELD_NAME = "业务主键";
    /**
     * Header of the order column. importInfoItemByExcel normalises its numeric text,
     * checkInfoItemOrder writes the chosen order back under it, and recurveOrderIsRepeat searches
     * it in every row.
     */
    private static final String ORDER_FIELD_NAME = "序号";
    /**
     * First column index for the extra fields added to each template sheet. COMMON_FIELD_NAMES has
     * 11 entries, so with zero-based indexes these columns start right after that many fixed
     * columns.
     */
    private static final Integer CELL_INDEX = 11;
    private static final Integer ROW_END = 8;
    private static final int FIELD_CN_NAME = 5;
    private static final int FIELD_NAME = 6;
    /**
     * Fixed columns that every import sheet is checked against. checkFieldError walks them in this
     * order with 1-based column numbers, so the order decides both the reported column and which
     * checks run first. For example, the physical name (4th) is set before the data element code
     * (8th) is checked, and the data type (5th) is set before the validation rule (10th) is
     * checked against rule scopes.
     */
    private static final List<String> COMMON_FIELD_NAMES = Arrays.asList("序号", "字段编码", "字段名称", "物理字段名", "数据类型", "业务主键", "必填", "数据元", "值域", "验证规则", "字段说明");
    private static final List<String> NEW_COMMON_FIELD_NAMES = Arrays.asList("序号", "字段编码", "字段名称", "物理字段名", "数据类型", "长度", "小数位数", "业务主键", "必填", "对应数据元", "数据元编码", "值域", "验证规则", "字段描述", "同步");
    /**
     * Last row index given to each column config in getFieldConfigsForTemplate, whose rows start
     * at 1.
     */
    public static final int ROW_COUNT = 500;
    /**
     * Accepted values for yes/no columns. getBoolFieldValue maps the first to 1 and the second to
     * 0, and the template config offers both as a dropdown.
     */
    public static final List<String> PRIMARY_KEY_VALUES = Arrays.asList("是", "否");
    public static final String IMPORT_EXCEL_NAME = "数据存储导入模板";
    @Autowired
    AuthorizeImpl authorize;
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    DataInterfaceClient dataInterfaceClient;
    @Autowired
    CoreClient coreClient;
    @Autowired
    IMetadataField metadataField;

    /**
     * Runs the whole import: it parses the upload, collects the sheets that match target
     * directories, normalises and checks their rows, and then saves. Each failing stage returns
     * its own status code instead of throwing, and exceptions are logged through logErrorInfo. A
     * sheet with a missing header column stops the import before any row is checked. On success
     * the object is the summary map from handleResult.
     */
    @Override
    public ResultEntity importInfoItemByExcel(HttpServletResponse response, MultipartFile file, Long directoryId, Integer nodeType, Integer dataCategory, String platCode, String tokenId) {
        // The workbook is opened here only to list sheet names. Row data is read again from the
        // upload by ExcelUtil.readExcel inside getDirectoryWithSheet.
        Workbook workbook = null;
        InputStream inputStream = null;
        try {
            inputStream = file.getInputStream();
            workbook = new XSSFWorkbook(inputStream);
        } catch (Exception ex) {
            // Only the stream needs closing here, because the workbook was never created.
            closeQuietly(inputStream);
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "从文件流中读取excel异常", platCode, tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_ERROR_FIELD.getCode(), StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_ERROR_FIELD.getMessage());
        }
        Map<MetadataDirectoryPO, List<Map<String, String>>> directoryWithSheet = new HashMap<>();
        try {
            ResultEntity getDirectoryWithSheetRet = getDirectoryWithSheet(workbook,file,directoryId,nodeType,dataCategory,platCode);
            // getDirectoryWithSheet signals header problems with code -1 and a map from sheet name
            // to missing-column text. Only the sheet names are shown, joined with a full-width
            // comma.
            if (getDirectoryWithSheetRet.getCode().equals(-1)) {
                Map<String, String> errorMap = (Map<String, String>) getDirectoryWithSheetRet.getObj();
                //如果存在表头字段错误的工作簿，提示返回
                Set<String> keys = errorMap.keySet();
                String errorSheets = String.join("，", keys);
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_DATA_GET_SHEET_FIELD_ERROR.getCode(), "导入失败，原因：获取需要导入的工作簿【" + errorSheets + "】字段信息缺失");
            }
            // A null object means no sheet name matched a target directory. An empty map, checked
            // next, means sheets matched but none had rows.
            if (getDirectoryWithSheetRet.getObj() == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_NO_SHEET_ERROR.getCode(), StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_NO_SHEET_ERROR.getMessage());
            }
            directoryWithSheet = (Map<MetadataDirectoryPO, List<Map<String, String>>>) getDirectoryWithSheetRet.getObj();
            if (directoryWithSheet.keySet().size() == 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_NO_DATA.getCode(), StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_NO_DATA.getMessage());
            }
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "读取excel工作簿数据异常", platCode, tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_DATA_GET_SHEET_ERROR.getCode(), StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_DATA_GET_SHEET_ERROR.getMessage());
        } finally {
            // The sheet rows are already held as maps at this point, so the workbook and stream
            // are closed whether or not the lookup succeeded.
            closeQuietly(workbook);
            closeQuietly(inputStream);
        }
        // allResult is keyed by directory name, with one check summary per sheet that has a master
        // entity. allDataCount counts non-empty rows across all sheets. tempDataList keeps every
        // row, including null and blank ones, in processing order.
        Map<String, Map<String, Object>> allResult = new HashMap<>();
        int allDataCount = 0;
        List<Map<String, String>> tempDataList = new ArrayList<>();
        //开始执行导入
        try {
            // Rule configs and the user are fetched once and reused for every row; allRules
            // resolves the rule names typed in the validation rule column.
            List<RuleConfigVO> allRules = (List<RuleConfigVO>) dataStandardClient.getAllRuleConfigNameAndScope(platCode, tokenId).getObj();
            UserInfoDTO userInfoDTO = authorize.getUserInfoByTokenId(tokenId);
            MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
            metadataEntityDataItemDTO.setUserId(userInfoDTO.getUserId());
            metadataEntityDataItemDTO.setOrganizationId(userInfoDTO.getOrganizationId());
            // Shared across sheets: convertToInfoItemList registers each sheet's accepted items
            // here so field codes can be compared across sheets. directoryWithSheet is a HashMap,
            // so sheets are visited in hash order, not workbook order, and that decides which
            // sheet sees another's items first.
            Map<String, List<SaveMetadataValueEntityFieldDTO>> sheetWithItems = new HashMap<>();
            for (MetadataDirectoryPO dir : directoryWithSheet.keySet()) {
                List<Map<String, String>> sheetData = directoryWithSheet.get(dir);
                List<Map<String, String>> tempSheetData = new ArrayList<>();
                for (Map<String, String> data : sheetData) {
                    // Rows are added before normalisation, but the same map objects are changed
                    // below, so tempDataList sees the normalised values.
                    tempDataList.add(data);
                    // Null and blank rows are kept as null placeholders instead of being dropped.
                    // This keeps each row's position in sheetData equal to its place in the sheet,
                    // which error row numbers and duplicate scans rely on.
                    if (data == null) {
                        tempSheetData.add(null);
                        continue;
                    }
                    // StringUtils.isEmpty only tests for null or zero length, so a cell holding
                    // just spaces counts as content.
                    boolean isEmpty = true;
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        if (!StringUtils.isEmpty(entry.getValue())) {
                            isEmpty = false;
                        }
                        // Excel numeric cells arrive as text such as "3.0". Going through Double
                        // and truncating turns that into "3", so the integer pattern in
                        // checkInfoItemOrder accepts it. "3.7" also becomes "3", while non-numeric
                        // text is left as typed for the later check to reject.
                        if (ORDER_FIELD_NAME.equalsIgnoreCase(entry.getKey())) {
                            if (!StringUtils.isEmpty(entry.getValue())) {
                                try {
                                    int num = Double.valueOf(entry.getValue()).intValue();
                                    entry.setValue(num + "");
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                    if (!isEmpty) {
                        tempSheetData.add(data);
                        ++allDataCount;
                    } else {
                        tempSheetData.add(null);
                    }
                }
                sheetData = tempSheetData;
                // Only directories with a master metadata entity are checked. A matching sheet
                // without one gets no summary, but its non-empty rows were already counted in
                // allDataCount.
                ResAndDataEntityDTO metadataEntityPO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(dir.getDirectoryId(), dataCategory,
                        platCode, tokenId);
                if (metadataEntityPO != null) {
                    Map<String, Object> convertResult = convertToInfoItemList(sheetData, metadataEntityPO, dir, tokenId, userInfoDTO,
                            allRules, dir.getDirectoryName(), sheetWithItems, dataCategory, platCode);
                    allResult.put(dir.getDirectoryName(), convertResult);
                }
            }
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "验证导入数据错误", platCode, tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_DATA_VALIDATE_SHEET_ERROR.getCode(), StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_DATA_VALIDATE_SHEET_ERROR.getMessage());
        }
        // Reached even when some sheets failed their checks; handleResult decides what is saved.
        return handleResult(allResult, platCode, tokenId, allDataCount, tempDataList,directoryId,dataCategory);
    }

    /**
     * Fills the uploaded workbook as a template, with one sheet per target directory named after
     * it and extra columns for the entity's visible non-common fields. It then streams the
     * workbook to the response as an attachment. Success returns null because the file itself is
     * the response, and a null response leaves the built workbook unwritten. The two error codes
     * tell a single table node apart from a directory with no tables.
     */
    @Override
    public ResultEntity<String> downLoadExcelTemplate(HttpServletResponse response, MultipartFile file, Long directoryId, Integer nodeType, Integer dataCategory, String platCode, String tokenId) {
        List<MetadataDirectoryPO> directoryPOList = getImportDirs(directoryId,nodeType,dataCategory,platCode);
        if (directoryPOList != null && !directoryPOList.isEmpty()) {
            XSSFWorkbook workbook = null;
            InputStream inputStream = null;
            OutputStream out = null;
            try {
                inputStream = file.getInputStream();
                workbook = new XSSFWorkbook(inputStream);
                // The uploaded file serves as the template, and its first sheet is cloned once per
                // extra directory before any sheet is filled. cloneSheet appends, so sheet i lines
                // up with directory i.
                for (int j = 1; j < directoryPOList.size(); j++) {
                    workbook.cloneSheet(0);
                }
                for (int i = 0; i < directoryPOList.size(); i++) {
                    // Every sheet is renamed before the checks below. Sheets whose directory has
                    // no master entity or no field structure therefore stay in the file as plain
                    // copies of the template sheet.
                    workbook.setSheetName(i, directoryPOList.get(i).getDirectoryName());
                    XSSFSheet sheet = workbook.getSheetAt(i);
                    ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryPOList.get(i).getDirectoryId(), dataCategory, platCode, tokenId);
                    if (resAndDataEntityDTO == null) {
                        continue;
                    }
                    MetadataItemAndValueVO metadataValueEntityField = (MetadataItemAndValueVO) dataStandardClient.getMetadataValueEntityField(MetadataManager.getDCQueryModelDTO(resAndDataEntityDTO.getEntityId()), resAndDataEntityDTO.getDirectoryId(), resAndDataEntityDTO.getEntityId(), dataCategory, platCode, tokenId).getObj();
                    if (metadataValueEntityField == null || metadataValueEntityField.getFieldStructure() == null) {
                        continue;
                    }

                    ExcelSheetConfigDTO sheetConfigDTO = new ExcelSheetConfigDTO();
                    sheetConfigDTO.setSheetName(directoryPOList.get(i).getDirectoryName());
                    List<ExcelFieldConfigDTO> excelFields = new ArrayList<>();
                    Integer cellIndex = CELL_INDEX;
                    for (MetadataItemVO metadataItemVO : metadataValueEntityField.getFieldStructure()) {
                        // Skips fields that are both system and common, and fields not marked to
                        // show. Every other field becomes an optional text column that carries the
                        // element's own data type.
                        if ((DCConst.TRUE.equals(metadataItemVO.getIsSystem()) && DCConst.TRUE.equals(metadataItemVO.getIsCommon()))
                        || !DCConst.TRUE.equals(metadataItemVO.getIsShow())) {
                            continue;
                        }
                        ExcelFieldConfigDTO excelFieldConfigDTO = new ExcelFieldConfigDTO();
                        excelFieldConfigDTO.setAllowNull(true);
                        excelFieldConfigDTO.setControllerType(ECControllerTypeMode.Text);
                        // Columns start at CELL_INDEX and advance by one per kept field; three
                        // kept fields land in columns 11, 12 and 13.
                        excelFieldConfigDTO.setCellIndex(cellIndex);
                        excelFieldConfigDTO.setCellName(metadataItemVO.getElementCnName());
                        excelFieldConfigDTO.setBeginRowIndex(0);
                        excelFieldConfigDTO.setDataType(metadataItemVO.getElementDataType());
                        excelFields.add(excelFieldConfigDTO);
                        cellIndex++;
                    }
                    if (excelFields.size() > 0) {
                        sheetConfigDTO.setExcelFields(excelFields);
                        // Styles are taken from column 0 of the header row and of the first body
                        // row, so the template sheet is expected to have both cells. The font name
                        // is then set to 等线 on the fonts these styles refer to.
                        XSSFRow row = sheet.getRow(0);
                        XSSFCellStyle headCellStyle = row.getCell(0).getCellStyle();
                        XSSFCellStyle bodyCellStyle = sheet.getRow(1).getCell(0).getCellStyle();
                        XSSFFont xssfFont = headCellStyle.getFont();
                        xssfFont.setFontName("等线");
                        headCellStyle.setFont(xssfFont);
                        xssfFont = bodyCellStyle.getFont();
                        xssfFont.setFontName("等线");
                        bodyCellStyle.setFont(xssfFont);
                        // createSheetColumns returns a workbook, and the variable is reassigned
                        // with it before the next sheet is filled.
                        workbook = ExcelUtil.createSheetColumns(workbook, i, 0, ROW_END, sheetConfigDTO,headCellStyle,bodyCellStyle);
                    }
                }
                if (response == null) {
                    return null;
                }
                // dataCategory 1 selects the resource-table file name; any other value selects the
                // data-table name.
                String fieldName = dataCategory.equals(1) ? "资源表导入模板.xlsx":"数据表导入模板.xlsx";
                response.setContentType("application/vnd.ms-excel;charset=utf-8");
                response.setHeader("Content-Disposition", "attachment;filename=\"" + fieldName + "\"");
                out = response.getOutputStream();
                workbook.write(out);
                out.close();
            } catch (Exception ex) {
                logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "从文件流中读取excel异常", platCode, tokenId);
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_ERROR_FIELD.getCode(), StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_ERROR_FIELD.getMessage());
            } finally {
                closeQuietly(out);
                closeQuietly(workbook);
                closeQuietly(inputStream);
            }
        } else {
            // The directory list is empty. nodeType 1 means a single table was asked for; other
            // values mean a directory whose tree held no table.
            if (nodeType.equals(1)){
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_NO_TABLE_FAILED.getCode(),StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_NO_TABLE_FAILED.getMessage());
            }else {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_NO_TABLES_FAILED.getCode(),StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_NO_TABLES_FAILED.getMessage());
            }
        }
        return null;
    }

    @Override
    public ResultEntity<List<MetadataDirectoryPO>> getMetadataFromDirectory(Long directoryId, Integer dataCategory, String platCode) {
        List<MetadataDirectoryPO> metadataEntityDirectoryList = new ArrayList<>();
        metadataEntityDirectoryList = getMetadataDirectoryPOByParentId(directoryId, dataCategory, metadataEntityDirectoryList, platCode);
        return ResultEntity.successMessage(metadataEntityDirectoryList);
    }

    /**
     * Merges the per-sheet summaries. Sheets with errors add their error row count and messages;
     * sheets without errors add their field items and new data elements to the save lists. The
     * summary is built only after the save succeeds, and a save exception turns the whole answer
     * into a write error. The reply is a success entity even when rows failed, with isSuccess
     * false whenever errorRowCount is above zero.
     */
    public ResultEntity handleResult(Map<String, Map<String, Object>> allResult, String platCode, String tokenId, int allDataCount, List<Map<String, String>> tempDataList,Long directoryId,Integer isResources) {
        Map<String, Object> result;
        List<String> errorMsgList = new ArrayList<>();
        List<SaveMetadataValueEntityFieldDTO> metadataEntityInfoItemPOList = new ArrayList<>();
        List<MetadataEntityDataItemDTO> metadataEntityDataItemDTOList = new ArrayList<>();
        // 错误数据
        int errorCount = 0;
        // 导入数据
        int needImportCount = 0;
        for (String key : allResult.keySet()) {
            //得到这个工作表数据的执行结果
            Map<String, Object> ret = allResult.get(key);
            Boolean isSuccess = (Boolean) ret.get("isSuccess");
            // needImportCount sums the valid rows of every sheet, including sheets whose items are
            // not saved because another of their rows failed.
            needImportCount += (Integer) ret.get("needImportCount");
            if (!isSuccess) {
                errorCount += (Integer) ret.get("errorRowCount");
                errorMsgList.addAll((List<String>) ret.get("errorInfo"));
            } else {
                List<SaveMetadataValueEntityFieldDTO> importInfoItems = (List<SaveMetadataValueEntityFieldDTO>) ret.get("importInfoItem");
                metadataEntityInfoItemPOList.addAll(importInfoItems);
                List<MetadataEntityDataItemDTO> importDataItems = (List<MetadataEntityDataItemDTO>) ret.get("importDataItem");
                metadataEntityDataItemDTOList.addAll(importDataItems);
            }
        }
        try {
            // Items of error-free sheets are saved even if another sheet failed.
            addInfoItemAndDataItemByImport(metadataEntityInfoItemPOList, metadataEntityDataItemDTOList, platCode, tokenId,tempDataList,directoryId,isResources,allResult);
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "通过excel导入字段失败", platCode, tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_WRITE_SHEET_ERROR.getCode(), StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_WRITE_SHEET_ERROR.getMessage());

        }
        result = new HashMap<>();
        // dataCount is the non-empty row total from importInfoItemByExcel, not the per-sheet
        // dataCount values, which include blank placeholders.
        result.put("dataCount", allDataCount);
        result.put("needImportCount", needImportCount);
        result.put("errorRowCount", errorCount);
        result.put("errorInfo", errorMsgList);
        result.put("isSuccess", true);
        if (errorCount > 0) {
            result.put("isSuccess", false);
        }
        return ResultEntity.successMessage(result);
    }
    /**
     * Saves an import in two steps: first the new data elements in one batch call, then each field
     * one at a time. Data elements go first because each field refers to one by id through its
     * lzdc_sys_data_item_id element. Any failure is reported by throwing, which handleResult turns
     * into a write error.
     */
    private void addInfoItemAndDataItemByImport(List<SaveMetadataValueEntityFieldDTO> metadataEntityInfoItemPOList, List<MetadataEntityDataItemDTO> metadataEntityDataItemDTOList, String platCode, String tokenId,List<Map<String, String>> tempDataList,Long directoryId,Integer isResources,Map<String, Map<String, Object>> allResult) throws Exception {
        List<Long> addInfoItemIds = new ArrayList<>();
        // A false result stops the save before any field is written.
        Boolean isAddDataItems = (Boolean) dataStandardClient.batchAddMetadataEntityDataItemList(metadataEntityDataItemDTOList, platCode, tokenId).getObj();
        if (!isAddDataItems) {
            throw new Exception("新增数据元失败");
        }
        for (int i = 0; i < metadataEntityInfoItemPOList.size(); i++) {
            SaveMetadataValueEntityFieldDTO saveDTO = metadataEntityInfoItemPOList.get(i);
            ResultEntity<Boolean> booleanResultEntity = dataStandardClient.saveMetadataValueEntityField(saveDTO, platCode, tokenId);
            // A result code other than DCConst.FALSE counts as failure. The save is sent once
            // more, the failing id is added, every field saved so far in this call is deleted by
            // id, and the exception skips the remaining items. With three items where the second
            // fails, the ids of the first and second reach deleteFieldByIds.
            if (!DCConst.FALSE.equals(booleanResultEntity.getCode())){
                dataStandardClient.saveMetadataValueEntityField(saveDTO, platCode, tokenId);
                addInfoItemIds.add(saveDTO.getMetadataValueEntityField().getLzdc_sys_id());
                dataStandardClient.deleteFieldByIds(addInfoItemIds,isResources,getDefaultCode(),tokenId);
                throw new Exception("新增信息项失败");
            }
            addInfoItemIds.add(saveDTO.getMetadataValueEntityField().getLzdc_sys_id());
            // The data element id stored in the item is used to raise that element's instance
            // count by one per saved field. If no such item exists, dataItemIdItem is null and the
            // next line throws out of the loop.
            MetadataItemDTO dataItemIdItem = saveDTO.getItems().stream().filter(f -> "lzdc_sys_data_item_id".equalsIgnoreCase(f.getElementName())).findFirst().orElse(null);
            dataStandardClient.updateInstanceCount(Long.parseLong(dataItemIdItem.getElementValue().toString()), true,getDefaultCode(),tokenId);
            // Audit logging runs only for the Standard platform code. The log reads positions 5
            // and 6 of the item list as field name and physical name, so it depends on the element
            // order produced for the save DTO. It names all sheets in allResult, not just the
            // field's own sheet.
            if ("Standard".equals(platCode)){
                logSystemInfo("新增字段 数据实体【" + allResult.keySet() + "】中新增字段名称:【" + saveDTO.getItems().get(5).getElementValue() + "】,物理字段名称:【" + saveDTO.getItems().get(6).getElementValue() + "】", getDefaultCode(), tokenId);
            }
        }
    }

    /**
     * Publishes a system-level message to the DC.Standard.log queue, tagged with the current
     * module code from HeaderInterceptor.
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
     * Copies the row's cell into every config item whose Chinese name is not one of the fixed
     * COMMON_FIELD_NAMES columns, so custom fields take their values from the sheet. Index i picks
     * the row from tempDataList, and that row is expected to be non-null.
     */
    private void getNotSysMetaData(List<MetadataItemVO> configList, List<Map<String, String>> tempDataList, int i) {
        List<String> fieldNames = new ArrayList<>(COMMON_FIELD_NAMES);
        for (MetadataItemVO itemVO:configList) {
            if (!fieldNames.contains(itemVO.getElementCnName())){
                Map<String, String> metadataMap = tempDataList.get(i);
                itemVO.setElementValue(metadataMap.get(itemVO.getElementCnName()));
            }
        }
    }

    /**
     * Builds save items by writing the info item's properties into the matching config entries by
     * element name, then copying each entry into a new MetadataItemDTO; the given config list is
     * changed in place. Empty primary-key and required flags become "0", while empty sync status,
     * length, data element code, scale and rule become null. The serial number comes from the
     * config entry's own elementOrder.
     */
    private SaveMetadataValueEntityFieldDTO getSaveMetadataValueEntityFieldDTO(MetadataEntityInfoItemPO metadataEntityInfoItem, List<MetadataItemVO> configList) {
        //信息项
        SaveMetadataValueEntityFieldDTO itemFiledDTO = new SaveMetadataValueEntityFieldDTO();
        List<MetadataItemDTO> items = new ArrayList<>();
        for (MetadataItemVO configPO : configList) {
            MetadataItemDTO tempItemKeyDTO = new MetadataItemDTO();
            if ("lzdc_sys_is_biz_primary_key".equals(configPO.getElementName())) {
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getIsPrimaryKey()) ? "0" : String.valueOf(metadataEntityInfoItem.getIsPrimaryKey()));
            } else if ("lzdc_sys_field_name".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getInfoItemName());
            } else if ("lzdc_sys_physical_field_name".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getDataItemName());
            } else if ("lzdc_sys_description".equals(configPO.getElementName())) {
                configPO.setElementValue(metadataEntityInfoItem.getDescription());
            } else if ("lzdc_sys_sync_status".equals(configPO.getElementName())) {
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getInfoItemStatus()) ? null : String.valueOf(metadataEntityInfoItem.getInfoItemStatus()));
            } else if ("lzdc_sys_is_required".equals(configPO.getElementName())) {
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getIsRequired()) ? "0" : String.valueOf(metadataEntityInfoItem.getIsRequired()));
            } else if ("lzdc_sys_data_type".equals(configPO.getElementName())) {
                // String.valueOf on an object turns null into the text "null", so data type, data
                // element id and value range are written that way when unset.
                configPO.setElementValue(String.valueOf(metadataEntityInfoItem.getInfoItemType()));
            } else if ("lzdc_sys_data_item_id".equals(configPO.getElementName())) {
                configPO.setElementValue(String.valueOf(metadataEntityInfoItem.getDataItemId()));
            } else if ("lzdc_sys_data_length".equals(configPO.getElementName())) {
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getDataLength()) ? null : String.valueOf(metadataEntityInfoItem.getDataLength()));
            } else if ("lzdc_sys_data_item_code".equals(configPO.getElementName())) {
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getDataItemCode()) ? null : String.valueOf(metadataEntityInfoItem.getDataItemCode()));
            } else if ("lzdc_sys_serial_number".equals(configPO.getElementName())) {
                configPO.setElementValue(StringUtils.isEmpty(configPO.getElementOrder()) ? null : String.valueOf(configPO.getElementOrder()));
            } else if ("lzdc_sys_data_scale".equals(configPO.getElementName())) {
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getDataScale()) ? null : String.valueOf(metadataEntityInfoItem.getDataScale()));
            } else if ("lzdc_sys_data_range".equals(configPO.getElementName())) {
                configPO.setElementValue(String.valueOf(metadataEntityInfoItem.getDataRange()));
            } else if ("lzdc_sys_data_rule".equals(configPO.getElementName())) {
                configPO.setElementValue(StringUtils.isEmpty(metadataEntityInfoItem.getDataRule()) ? null : String.valueOf(metadataEntityInfoItem.getDataRule()));
            }
            BeanUtils.copyProperties(configPO, tempItemKeyDTO);
            items.add(tempItemKeyDTO);
        }
        itemFiledDTO.setItems(items);
        return itemFiledDTO;
    }

    /**
     * Builds one required text column config per fixed column name, covering rows 1 to ROW_COUNT
     * at the name's position. The code cases have no break, so they set a String data type and
     * fall into the next group. The yes/no columns get a dropdown of PRIMARY_KEY_VALUES, and the
     * optional columns in the last cases are switched back to allowing null. Names that match no
     * case keep the defaults.
     */
    private List<ExcelFieldConfigDTO> getFieldConfigsForTemplate() {

        List<String> fieldNames = new ArrayList<>(COMMON_FIELD_NAMES);
        Collections.replaceAll(fieldNames, "对应数据元", "对应数据元物理字段名");
        List<ExcelFieldConfigDTO> excelFields = new ArrayList<>();
        for (int i = 0; i < fieldNames.size(); i++) {
            ExcelFieldConfigDTO dataItem = new ExcelFieldConfigDTO();
            dataItem.setBeginRowIndex(1);
            dataItem.setEndRowIndex(ROW_COUNT);
            dataItem.setAllowNull(false);
            dataItem.setCellIndex(i);
            dataItem.setControllerType(ECControllerTypeMode.Text);
            String name = fieldNames.get(i);
            dataItem.setCellName(name);
            switch (name) {
                case "信息项编码":
                case "字段编码":
                    dataItem.setDataType("String");
                case "字段名称":
                case "信息项名称":
                case "信息项说明":
                case "字段说明":
                case "物理字段名":
                    dataItem.setAllowNull(false);
                    break;
                case "数据类型":
                    dataItem.setAllowNull(false);
                    break;
                case "必填":
                case "业务主键":
                    dataItem.setAllowNull(false);
                    dataItem.setDropDownList(PRIMARY_KEY_VALUES);
                    dataItem.setControllerType(ECControllerTypeMode.DropDownList);
                    break;
                case "对应数据元物理字段名":
                    dataItem.setAllowNull(true);
                    break;
                case "值域":
                case "校验规则":
                case "数据元所属类型":
                    dataItem.setAllowNull(true);
                    break;
            }
            excelFields.add(dataItem);
        }
        return excelFields;
    }

    /**
     * Walks the workbook's sheets by index and keeps those whose name exactly equals a target
     * directory name. Each kept directory is mapped to its sheet's rows, read as header-keyed
     * maps, and sheets with no rows are left out. Sheets with missing header columns go into an
     * error map, and a non-empty error map wins over the data with code -1. The data map stays
     * null when no sheet matched.
     */
    public ResultEntity getDirectoryWithSheet(Workbook workbook, MultipartFile file, Long directoryId, Integer nodeType, Integer dataCategory,String platCode) throws Exception {
        Optional<MetadataDirectoryPO> optionalMetadataDirectoryPO;
        Map<String, String> errorMap = new HashMap<>();
        List<MetadataDirectoryPO> metadataEntityDirectoryList = getImportDirs(directoryId,nodeType,dataCategory,platCode);
        //需要导入的工作簿对象
        Map<MetadataDirectoryPO, List<LinkedHashMap<String, String>>> directoryWithSheet = null;
        boolean isHaveSheet = true;
        int sheetIndex = 0;
        while (isHaveSheet) {
            optionalMetadataDirectoryPO = null;
            //工作簿（sheet）的名称
            String sheetName = null;
            // The loop ends when getSheetAt returns null or throws, which Apache POI does for an
            // index past the last sheet. In that case optionalMetadataDirectoryPO stays null, the
            // index advances, and the loop condition is then false.
            try {
                Sheet sheet = workbook.getSheetAt(sheetIndex);
                if (sheet == null) {
                    isHaveSheet = false;
                    break;
                }
                sheetName = sheet.getSheetName();
                optionalMetadataDirectoryPO = metadataEntityDirectoryList.stream().filter(item -> item.getDirectoryName().equals(sheet.getSheetName())).findFirst();
            } catch (Exception ex) {
                isHaveSheet = false;
            }
            if (optionalMetadataDirectoryPO == null || !optionalMetadataDirectoryPO.isPresent() || optionalMetadataDirectoryPO.get() == null) {
                sheetIndex++;
                continue;
            }
            MetadataDirectoryPO metadataDirectoryPO = optionalMetadataDirectoryPO.get();
            if (directoryWithSheet == null) {
                directoryWithSheet = new HashMap<>();
            }
            // A fresh stream is opened from the upload for each matched sheet. LinkedHashMap rows
            // keep the sheet's column order.
            List<LinkedHashMap<String, String>> sheetData = ExcelUtil.readExcel(file.getInputStream(), sheetName);
            if (!sheetData.isEmpty()) {
                // A header problem does not remove the sheet from the data map; the error map
                // decides the outcome at the end.
                String sheetFieldValidateStr = validateSheetFields(sheetData,platCode);
                if (!StringUtils.isEmpty(sheetFieldValidateStr)) {
                    errorMap.put(sheetName, sheetFieldValidateStr);
                }
                directoryWithSheet.put(metadataDirectoryPO, sheetData);
            }
            sheetIndex++;
        }
        if (errorMap.isEmpty()) {
            return ResultEntity.successMessage(directoryWithSheet);
        } else {
            return ResultEntity.errorMessage(-1, "", errorMap);
        }
    }

    /**
     * nodeType 1 means directoryId is itself a table directory and yields a one-element list,
     * looked up with getDefaultCode rather than platCode. Any other value collects the table
     * directories beneath it recursively. If the single lookup finds nothing, the list holds one
     * null entry.
     */
    private List<MetadataDirectoryPO> getImportDirs(Long directoryId, Integer nodeType, Integer dataCategory, String platCode) {
        List<MetadataDirectoryPO> metadataEntityDirectoryList = new ArrayList<>();
        if (nodeType.equals(1)) {
            MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(directoryId, getDefaultCode(), dataCategory);
            metadataEntityDirectoryList.add(metadataDirectoryPO);
        } else {
            metadataEntityDirectoryList = getMetadataDirectoryPOByParentId(directoryId, dataCategory, metadataEntityDirectoryList, platCode);
        }
        return metadataEntityDirectoryList;
    }

    /**
     * Collects depth-first into the list it is given, and returns that list. Directories of type 1
     * are tables and are collected; other directories are only descended into. For
     * DCConst.DataResourceCategory.RES, table directories are descended into as well, so tables
     * nested under tables are found. Each level adds all of its own tables before recursing into
     * its children, in the order the manager returned them.
     */
    private List<MetadataDirectoryPO> getMetadataDirectoryPOByParentId(Long directoryId, Integer dataCategory, List<MetadataDirectoryPO> metadataEntityDirectoryList, String platCode) {
        List<ResAndDataDirectoryDTO> poList = MetadataManager.selectDirectoryListByDirectoryId(directoryId, dataCategory, null, null, platCode);
        List<Long> directoryIds = new ArrayList<>();
        for (MetadataDirectoryPO directory : poList) {
            if (directory.getDirectoryType().equals(1)) {
                metadataEntityDirectoryList.add(directory);
                if (DCConst.DataResourceCategory.RES.equals(dataCategory)) {
                    directoryIds.add(directory.getDirectoryId());
                }
            } else {
                directoryIds.add(directory.getDirectoryId());
            }
        }
        if (directoryIds.size() > 0) {
            for (Long id : directoryIds) {
                metadataEntityDirectoryList = getMetadataDirectoryPOByParentId(id, dataCategory, metadataEntityDirectoryList, platCode);
            }
        }
        return metadataEntityDirectoryList;
    }

    /**
     * Checks one sheet's rows against the entity and turns valid rows into save DTOs. The summary
     * holds dataCount (sheetData size, blank placeholders included), needImportCount and
     * errorRowCount. It then holds either isSuccess true with the importInfoItem and
     * importDataItem lists, or isSuccess false with formatted errorInfo messages. One bad row
     * leaves the whole sheet unsaved.
     */
    public Map<String, Object> convertToInfoItemList(List<Map<String, String>> sheetData, MetadataEntityPO metadataEntityPO, MetadataDirectoryPO dir, String tokenId, UserInfoDTO userInfoDTO, List<RuleConfigVO> allRules, String sheetName, Map<String, List<SaveMetadataValueEntityFieldDTO>> sheetWithItems, Integer isRes, String platCode) {
        Map<String, Object> result = new HashMap<>();
        Integer importCount = 0;
        Integer errorRowCount = 0;
        List<SaveMetadataValueEntityFieldDTO> infoItemPOList = new ArrayList<>();
        // Registered before the loop so that checkSameInfoItemCode sees this sheet's own accepted
        // rows as the list grows.
        sheetWithItems.put(sheetName, infoItemPOList);
        // Stored fields of the entity, used for name uniqueness and for picking free order
        // numbers.
        List<MetadataEntityInfoItemPO> infoItemPOListFromDb = ((IInfoItem) ServiceUtil.getInfoItemManager(getDefaultCode(), IInfoItem.class)).getEntityInfoItemsByEntityId(metadataEntityPO.getEntityId(), getDefaultCode(), isRes, tokenId);
        DCQueryModelDTO queryModel = getDCQueryModelByOneCondition(metadataEntityPO.getEntityId(), "lzdc_sys_entity_id");
        // The field structure lists every element of a field record, system and custom. It is
        // fetched once and copied per row.
        MetadataItemAndValueVO metadataItemAndValue = (MetadataItemAndValueVO) dataStandardClient.getMetadataValueEntityField(queryModel, metadataEntityPO.getDirectoryId(), metadataEntityPO.getEntityId(), isRes, getDefaultCode(), tokenId).getObj();
        List<MetadataEntityDataItemDTO> dataItemDTOList = new ArrayList<>();
        //错误行信息
        List<ErrorCellInfo> errorInfo = new ArrayList<>();
        for (int i = 0; i < sheetData.size(); i++) {
            // Each row gets its own shallow copies of the structure items, so values the per-row
            // steps set on them stay with that row; nested objects are still shared.
            List<MetadataItemVO> fieldStructure = new ArrayList<>();
            for (MetadataItemVO metadataItemVO : metadataItemAndValue.getFieldStructure()) {
                MetadataItemVO metadataItem = new MetadataItemVO();
                BeanUtils.copyProperties(metadataItemVO, metadataItem);
                fieldStructure.add(metadataItem);
            }
            Map<String, String> row = sheetData.get(i);
            if (row != null) {
                MetadataEntityInfoItemPO metadataEntityInfoItemPO = new MetadataEntityInfoItemPO();
                MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
                metadataEntityInfoItemPO.setIsReference(DCConst.FALSE);
                metadataEntityDataItemDTO.setDataItemType("0");
                //按行验证
                Boolean isHaveError = false;
                // rowIndex is passed as i + 1 and checkFieldError adds one more for the reported
                // row. The first data row (i = 0) is therefore reported as sheet row 2, below the
                // header.
                List<ErrorCellInfo> checkResult = checkFieldError(metadataEntityPO, metadataEntityInfoItemPO, metadataEntityDataItemDTO, infoItemPOList, i + 1, row, tokenId, allRules, sheetData, infoItemPOListFromDb, sheetWithItems, sheetName, isRes, fieldStructure,platCode);
                if (!checkResult.isEmpty()) {
                    ++errorRowCount;
                    isHaveError = true;
                    errorInfo.addAll(checkResult);
                }
                if (!isHaveError) {
                    ++importCount;
                    //添加到新增数据元
                    if (metadataEntityDataItemDTO.getDataItemId() == null) {
                        metadataEntityDataItemDTO.setDataItemId((Long) WorkerId.getNextId(Long.class));
                        dataItemDTOList.add(metadataEntityDataItemDTO);
                    }else {
                        metadataEntityInfoItemPO.setIsReference(DCConst.TRUE);
                        metadataEntityInfoItemPO.setDataType(metadataEntityDataItemDTO.getDataType());
                        metadataEntityInfoItemPO.setDataLength(metadataEntityDataItemDTO.getDataLength());
                        metadataEntityInfoItemPO.setDataScale(metadataEntityDataItemDTO.getDataScale());
                    }
                    //添加信息项
                    addMetadataEntityInfoItemPOValue(metadataEntityPO, userInfoDTO, isRes, infoItemPOList, fieldStructure, row, metadataEntityInfoItemPO, metadataEntityDataItemDTO);
                }
            }
        }
        result.put("dataCount", sheetData.size());
        result.put("needImportCount", importCount);
        result.put("errorRowCount", errorRowCount);
        if (!errorInfo.isEmpty()) {
            result.put("isSuccess", false);
            List<String> errorMsgList = new ArrayList<>();
            for (int i = 0; i < errorInfo.size(); i++) {
                // Each message names the sheet, row and column of the failed check. A name error
                // in the first data row therefore reads as row 2, column 3.
                errorMsgList.add("工作簿【" + dir.getDirectoryName() + "】，第" + errorInfo.get(i).getRowIndex() + "行，第" + errorInfo.get(i).getColumnIndex() + "列，" + errorInfo.get(i).getMsg());
            }
            result.put("errorInfo", errorMsgList);
        } else {
            result.put("isSuccess", true);
            result.put("importInfoItem", infoItemPOList);
            result.put("importDataItem", dataItemDTOList);
        }
        return result;
    }

    /**
     * Fills the fixed attributes of a new field and appends its save DTO to infoItemPOList. These
     * are a fresh WorkerId id, not deleted, shown in browse and edit, sync status NONE, the
     * entity's organization, the importing user, and a create time of now. That list is the one
     * registered in sheetWithItems, so later rows are checked against this field's code and
     * physical name.
     */
    private void addMetadataEntityInfoItemPOValue(MetadataEntityPO metadataEntityPO, UserInfoDTO userInfoDTO, Integer isRes, List<SaveMetadataValueEntityFieldDTO> infoItemPOList, List<MetadataItemVO> fieldStructure, Map<String, String> row, MetadataEntityInfoItemPO metadataEntityInfoItemPO, MetadataEntityDataItemDTO metadataEntityDataItemDTO) {
        metadataEntityInfoItemPO.setDataItemId(metadataEntityDataItemDTO.getDataItemId());
        metadataEntityInfoItemPO.setIsDelete(DCConst.FALSE);
        metadataEntityInfoItemPO.setOrganizationId(metadataEntityPO.getOrganizationId());
        metadataEntityInfoItemPO.setUserId(userInfoDTO.getUserId());
        metadataEntityInfoItemPO.setInfoItemId((Long) WorkerId.getNextId(Long.class));
        metadataEntityInfoItemPO.setInfoItemType(0);
        metadataEntityInfoItemPO.setInfoItemParentId(null);
        metadataEntityInfoItemPO.setInfoItemStatus(DCConst.InfoItemStatus.NONE);
        metadataEntityInfoItemPO.setEntityId(metadataEntityPO.getEntityId());
        metadataEntityInfoItemPO.setChildEntityId(null);
        metadataEntityInfoItemPO.setShowInBrowse(DCConst.TRUE);
        metadataEntityInfoItemPO.setShowInEdit(DCConst.TRUE);
        metadataEntityInfoItemPO.setCreateTime(new Date());
        SaveMetadataValueEntityFieldDTO metadataValueEntityFieldDTO = getSaveMetadataValueEntityFieldDTO(metadataEntityInfoItemPO, metadataEntityPO, fieldStructure, row, isRes);
        infoItemPOList.add(metadataValueEntityFieldDTO);
    }

    /**
     * Builds the save DTO. Record-level system columns come from the info item and entity, with
     * business id equal to the field id and update time equal to create time; element items come
     * from MetadataManager.processMetadataItems. Non-system elements whose Chinese name is a row
     * header then take the row's text, which may by now be JSON written by checkOptionField or
     * checkORGField.
     */
    private SaveMetadataValueEntityFieldDTO getSaveMetadataValueEntityFieldDTO(MetadataEntityInfoItemPO metadataEntityInfoItemPO, MetadataEntityPO metadataEntityPO, List<MetadataItemVO> fieldStructure, Map<String, String> row, Integer isRes) {
        SaveMetadataValueEntityFieldDTO saveMetadataValueEntityDTO = new SaveMetadataValueEntityFieldDTO();
        List<MetadataItemDTO> items = new ArrayList<>();
        saveMetadataValueEntityDTO.setIsResources(isRes);
        MetadataValueEntityFieldDTO metadataValueEntityFieldDTO = new MetadataValueEntityFieldDTO();
        metadataValueEntityFieldDTO.setLzdc_sys_id(metadataEntityInfoItemPO.getInfoItemId());
        metadataValueEntityFieldDTO.setLzdc_sys_user_id_record(metadataEntityInfoItemPO.getUserId());
        metadataValueEntityFieldDTO.setLzdc_sys_update_time(metadataEntityInfoItemPO.getCreateTime());
        metadataValueEntityFieldDTO.setLzdc_sys_create_time(metadataEntityInfoItemPO.getCreateTime());
        metadataValueEntityFieldDTO.setLzdc_sys_directory_id(metadataEntityPO.getDirectoryId());
        metadataValueEntityFieldDTO.setLzdc_sys_org_id_record(metadataEntityInfoItemPO.getOrganizationId());
        metadataValueEntityFieldDTO.setLzdc_sys_business_id(metadataEntityInfoItemPO.getInfoItemId());
        metadataValueEntityFieldDTO.setLzdc_sys_data_range_config(metadataEntityInfoItemPO.getData_range_config());
        metadataValueEntityFieldDTO.setLzdc_sys_entity_id(metadataEntityPO.getEntityId());
        metadataValueEntityFieldDTO.setLzdc_sys_show_in_browse(metadataEntityInfoItemPO.getShowInBrowse());
        metadataValueEntityFieldDTO.setLzdc_sys_show_in_edit(metadataEntityInfoItemPO.getShowInEdit());

        saveMetadataValueEntityDTO.setMetadataValueEntityField(metadataValueEntityFieldDTO);
        List<SaveMetadataItemElementDTO> saveMetadataItemElementDTOS = MetadataManager.processMetadataItems(fieldStructure, metadataEntityInfoItemPO, row, null);
        for (SaveMetadataItemElementDTO metadataItemElementDTO : saveMetadataItemElementDTOS) {
            MetadataItemDTO metadataItemDTO = new MetadataItemDTO();
            if (DCConst.FALSE.equals(metadataItemElementDTO.getIsSystem()) && row.containsKey(metadataItemElementDTO.getElementCnName())) {
                metadataItemElementDTO.setElementValue(row.get(metadataItemElementDTO.getElementCnName()));
            }
            BeanUtils.copyProperties(metadataItemElementDTO, metadataItemDTO);
            items.add(metadataItemDTO);
        }
        saveMetadataValueEntityDTO.setItems(items);
        return saveMetadataValueEntityDTO;
    }

    /**
     * Builds a query with one filter group holding one equality condition on colummName;
     * infoItemId is only the compared value, an entity id at the call in this class. Field type 40
     * is passed as given.
     */
    private DCQueryModelDTO getDCQueryModelByOneCondition(Object infoItemId, String colummName) {
        DCQueryModelDTO dcQueryModelDTO = new DCQueryModelDTO();
        FilterModelDTO filterModelDTO = new FilterModelDTO();
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        List<FilterFieldDTO> filterFields = new ArrayList<>();
        FilterFieldDTO filter = new FilterFieldDTO();
        filter.setFieldName(colummName);
        filter.setFieldValue(infoItemId);
        filter.setFieldType(40);
        filter.setOperationType(DCConst.MetadataInfoValue.EQUIVALENT);
        filterFields.add(filter);
        filterGroupModelDTO.setFilterFields(filterFields);
        filterGroupModelDTO.setLogicType(DCConst.MetadataInfoValue.EQUIVALENT);
        List<FilterGroupModelDTO> filterGroupModelDTOList = new ArrayList<>();
        filterGroupModelDTOList.add(filterGroupModelDTO);
        filterModelDTO.setFilterGroupModel(filterGroupModelDTOList);
        dcQueryModelDTO.setFilterModel(filterModelDTO);
        return dcQueryModelDTO;
    }

    //验证行数据，业务主键，字段名称，物理字段名称，字段编码，序号
    private List<ErrorCellInfo> checkFieldError(MetadataEntityPO metadataEntityPO, MetadataEntityInfoItemPO metadataEntityInfoItemPO, MetadataEntityDataItemDTO metadataEntityDataItemDTO, List<SaveMetadataValueEntityFieldDTO> infoItemPOList, int rowIndex, Map<String, String> row, String tokenId, List<RuleConfigVO> allRules, List<Map<String, String>> sheetData, List<MetadataEntityInfoItemPO> infoItemPOListFromDb, Map<String, List<SaveMetadataValueEntityFieldDTO>> sheetWithItems, String sheetName, Integer isRes, List<MetadataItemVO> fieldStructure,String platCode) {
        List<ErrorCellInfo> errorInfo = new ArrayList<>();
        int columnIndex = 1;
        List<String> fieldNames = new ArrayList<>(COMMON_FIELD_NAMES);
        Integer isPrimaryKey = getBoolFieldValue(BUNINESS_PK_FIELD_NAME, row);
        DataSourceVO dataSource = null;
        if (metadataEntityPO.getDataSourceId() != null) {
            dataSource = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(metadataEntityPO.getDataSourceId(), getDefaultCode(), tokenId).getObj();
        }
        MetadataEntityDataItemVO metadataEntityDataItemVO = getMetadataEntityDataItemByDataItemCode(row, tokenId);
        if (metadataEntityDataItemVO != null) {
            BeanUtils.copyProperties(metadataEntityDataItemVO, metadataEntityDataItemDTO);
        }
        // Column numbers count from 1 in COMMON_FIELD_NAMES order, so 序号 is 1 and 字段说明 is 11,
        // wherever those columns sit in the sheet.
        for (String name : fieldNames) {
            ErrorCellInfo errorCell = new ErrorCellInfo();
            errorCell.setColumnIndex(-1);
            errorCell.setRowIndex(rowIndex + 1);
            String value = row.get(name);
            errorCell = checkAllField(metadataEntityInfoItemPO, metadataEntityDataItemDTO, metadataEntityPO, value, errorCell, rowIndex, columnIndex, name, isPrimaryKey, dataSource, infoItemPOList, row, tokenId, allRules, sheetData, infoItemPOListFromDb, sheetWithItems, sheetName, isRes,platCode);
            if (errorCell.getColumnIndex() >= 0) {
                errorInfo.add(errorCell);
            }
            columnIndex++;
        }
        //校验非系统信息项
        errorInfo = checkErrorByFieldStructure(errorInfo,fieldStructure,row,columnIndex,rowIndex+1,tokenId);
        return errorInfo;
    }

    /**
     * Type-checks custom fields (not marked as system) that have text in the row, according to the
     * element data type; types not listed are not checked. The column number advances only for
     * fields actually checked, so it counts checked fields, not sheet columns. With two custom
     * fields where only the second has a value, that value is reported at 12. OPTION and ORG
     * values that pass are rewritten in the row map as JSON for saving.
     */
    public List<ErrorCellInfo> checkErrorByFieldStructure(List<ErrorCellInfo> errorInfo,List<MetadataItemVO> fieldStructure,Map<String, String> row,int columnIndex,Integer rowIndex,String tokenId){
        for (MetadataItemVO metadataItemVO:fieldStructure){
            String value = row.get(metadataItemVO.getElementCnName());
            if (!DCConst.TRUE.equals(metadataItemVO.getIsSystem()) && StringUtils.hasText(value)){
                ErrorCellInfo errorCell = new ErrorCellInfo();
                errorCell.setColumnIndex(-1);
                errorCell.setRowIndex(rowIndex);
                //数据类型
                switch (metadataItemVO.getElementDataType()){
                    case "String":
                        //长度
                        if (value.length() > metadataItemVO.getElementDataLength()){
                            errorCell.setColumnIndex(columnIndex);
                            errorCell.setMsg("长度超长");
                        }
                        break;
                    case "Int":
                        try {
                            // Int and Long must fit their Java ranges. For Int the length is
                            // measured on the parsed form, so "007" counts as 1 character, while
                            // Long measures the text as typed.
                            Integer intVal = Integer.parseInt(value);
                            checkCommon(intVal.toString(),metadataItemVO,errorCell,columnIndex);
                        }catch (Exception ex){
                            errorCell.setColumnIndex(columnIndex);
                            errorCell.setMsg("非整数类型数据");
                        }
                        break;
                    case "Long":
                        try {
                            Long.parseLong(value);
                            checkCommon(value,metadataItemVO,errorCell,columnIndex);
                        }catch (Exception ex){
                            errorCell.setColumnIndex(columnIndex);
                            errorCell.setMsg("非长整数类型数据");
                        }
                        break;
                    case "Numeric":
                        try {
                            // BigDecimal accepts forms such as "1.50" or "-2". Its string form is
                            // passed on, and checkCommon counts only the digits before the point.
                            BigDecimal bd = new BigDecimal(value);
                            checkCommon(bd.toString(),metadataItemVO,errorCell,columnIndex);
                        }catch (Exception ex){
                            errorCell.setColumnIndex(columnIndex);
                            errorCell.setMsg("非数值类型数据");
                        }
                        break;
                    case "DateTime":
                        try {
                            // A new SimpleDateFormat is made per value, and a value with no time
                            // part fails to parse and is reported.
                            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            dateFormat.parse(value);
                        }catch (Exception ex){
                            errorCell.setColumnIndex(columnIndex);
                            errorCell.setMsg("非时间类型数据");
                        }
                        break;
                    case "OPTION":
                        checkOptionField(row,metadataItemVO,errorCell,columnIndex);
                        break;
                    case "ORG":
                        checkORGField(row,metadataItemVO,errorCell,columnIndex,tokenId);
                        break;
                }
                if (errorCell.getColumnIndex() >= 0) {
                    errorInfo.add(errorCell);
                }
                columnIndex++;
            }

        }
        return errorInfo;
    }

    /**
     * Compares the text length, sign included, with the configured length; for Numeric only the
     * part before the decimal point counts. "12345.6" with length 4 fails because 5 digits precede
     * the point. "-123" with length 4 passes at exactly 4.
     */
    private void checkCommon(String value, MetadataItemVO metadataItemVO, ErrorCellInfo errorCell,int columnIndex) {
        //长度
        Integer length = metadataItemVO.getElementDataLength();
        Integer valLen = value.length();
        StringBuilder errMsg = new StringBuilder();
        if (metadataItemVO.getElementDataType().equals("Numeric") && value.contains(".")){
            //数值类型包含小数点时，长度从小数点前计算
            valLen = value.split("\\.")[0].length();
        }
        if (valLen > length ){
            if(StringUtils.hasText(errMsg.toString())) errMsg.append(",");
            errMsg.append("长度超长");
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(errMsg.toString());
        }
    }

    /**
     * Resolves comma-separated organization codes through CoreClient, splitting them as typed
     * without trimming spaces. If the number of returned organizations equals the number of codes,
     * the cell becomes a JSON array of id and name objects in the service's order. If the counts
     * differ, the codes without a match are listed in the error. A null or empty answer is also an
     * error.
     */
    private void checkORGField(Map<String, String> row, MetadataItemVO metadataItemVO, ErrorCellInfo errorCell,int columnIndex,String tokenId) {
        String value = row.get(metadataItemVO.getElementCnName());
        List<String> orgCodes = new ArrayList<>();
        if (value.contains(",")){
            orgCodes = Arrays.asList(value.split(","));
        }else {
            orgCodes.add(value);
        }
        ResultEntity<List<OrganizationVO>> resultEntity = coreClient.getOrganizationByCodes(orgCodes,tokenId);
        List<OrganizationVO> organizationVOList = resultEntity.getObj();
        List<String> orgIds = new ArrayList<>();
        if (organizationVOList != null && !organizationVOList.isEmpty()){
            if (organizationVOList.size() != orgCodes.size()){
                List<String> errorCodes = new ArrayList<>();
                for (String code : orgCodes){
                    OrganizationVO organizationVO = organizationVOList.stream().filter(f->f.getCode().equals(code)).findFirst().orElse(null);
                    if (organizationVO == null){
                        errorCodes.add(code);
                    }else {
                        orgIds.add(organizationVO.getId().toString());
                    }
                }
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg("未查找到对应编码（"+String.join(",",errorCodes)+"）的组织机构信息");
            }else {
                List<OrgVO> orgVOList = new ArrayList<>();
                for (OrganizationVO organizationVO : organizationVOList){
                    OrgVO orgVO = new OrgVO();
                    orgVO.setId(organizationVO.getId().toString());
                    orgVO.setName(organizationVO.getName());
                    orgVOList.add(orgVO);
                }
                // Replacing the cell text is how the resolved ids reach the saved field through
                // getSaveMetadataValueEntityFieldDTO.
                row.put(metadataItemVO.getElementCnName(), JSON.toJSONString(orgVOList));
            }
        }else {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg("组织机构信息不存在");
        }
    }

    /**
     * Maps option display values to their codes using the element's displayConfig JSON.
     * Comma-separated input is refused when configure.isMultipleChoice equals DCConst.FALSE. Each
     * matched value leaves the pending list; anything left is reported, otherwise the cell becomes
     * a JSON array of codes in config order. For input "A,B" with options B→2 then A→1, the cell
     * becomes ["2","1"]. Without displayConfig the value is neither checked nor rewritten.
     */
    private void checkOptionField(Map<String, String> row, MetadataItemVO metadataItemVO, ErrorCellInfo errorCell,int columnIndex){
        String value = row.get(metadataItemVO.getElementCnName());
        List<String> selectCodes = new ArrayList<>();
        List<String> selectOptions = new ArrayList<>();
        if (value.contains(",")){
            for (String val:value.split(",")){
                selectOptions.add(val);
            }
        }else {
            selectOptions.add(value);
        }
        if (StringUtils.hasText(metadataItemVO.getDisplayConfig())){
            JSONObject config = JSON.parseObject(metadataItemVO.getDisplayConfig());
            // Without a configure object nothing can match, so the pending list stays full and the
            // error below is reported.
            if (config.containsKey("configure")){
               JSONObject configure = config.getJSONObject("configure");
               //是否支持多选标记
                if (DCConst.FALSE.equals(configure.get("isMultipleChoice")) && value.contains(",")){
                    errorCell.setColumnIndex(columnIndex);
                    errorCell.setMsg(metadataItemVO.getElementCnName()+"：不支持多选");
                    return;
                }
               JSONArray optionValueList = configure.getJSONArray("optionValueList");
               for (int i=0;i<optionValueList.size();i++){
                   JSONObject opt = optionValueList.getJSONObject(i);
                   if (opt == null){
                       continue;
                   }
                    if (selectOptions.contains(opt.getString("optionValue"))){
                        selectCodes.add(opt.getString("optionCode"));
                        selectOptions.remove(opt.getString("optionValue"));
                        if (selectOptions.isEmpty()){
                            break;
                        }
                    }
               }
            }
            if (selectOptions.size() > 0){
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg("未查找到对应选项（"+String.join("、",selectOptions)+"）的配置信息");
            }else {
                row.put(metadataItemVO.getElementCnName(),JSON.toJSONString(selectCodes));
            }
        }
    }


    /**
     * Parses a yes/no cell. An empty cell gives 0, the first PRIMARY_KEY_VALUES entry gives 1 and
     * the second gives 0. Any other text, spaces included, gives null, which the callers report as
     * a wrong value.
     */
    private Integer getBoolFieldValue(String fieldName, Map<String, String> row) {
        Integer result = null;
        try {
            if (StringUtils.isEmpty(row.get(fieldName))){
                result = 0;
            }else if (!StringUtils.isEmpty(row.get(fieldName)) && PRIMARY_KEY_VALUES.indexOf(row.get(fieldName)) > -1){
                result = row.get(fieldName).equals("是") ? 1 : 0;
            }else if (!StringUtils.isEmpty(row.get(fieldName)) && !PRIMARY_KEY_VALUES.contains(row.get(fieldName))){
                result = null;
            }
        } catch (Exception ignored) {
            result = null;
        }
        return result;
    }

    /**
     * Sends one fixed column to its check by header name and returns the ErrorCellInfo to use,
     * which may be a different object. When the cell is empty, several cases fall back to the
     * matched data element: name, description, physical name, rule and range. The type is parsed
     * from the row only when no data element matched. The two labels per case let one switch serve
     * both field-style and info-item-style headers.
     */
    public ErrorCellInfo checkAllField(MetadataEntityInfoItemPO metadataEntityInfoItemPO, MetadataEntityDataItemDTO metadataEntityDataItemDTO, MetadataEntityPO metadataEntityPO, String value, ErrorCellInfo errorCell, int rowIndex, int columnIndex, String name, Integer isPrimaryKey, DataSourceVO dataSource, List<SaveMetadataValueEntityFieldDTO> infoItemPOList, Map<String, String> row, String tokenId, List<RuleConfigVO> allRules, List<Map<String, String>> sheetData, List<MetadataEntityInfoItemPO> infoItemPOListFromDb, Map<String, List<SaveMetadataValueEntityFieldDTO>> sheetWithItems, String sheetName, Integer isRes,String platCode) {
        switch (name) {
            case "字段编码":
            case "信息项编码":
                errorCell = checkInfoItemCode(metadataEntityInfoItemPO, metadataEntityPO, value, errorCell, rowIndex, columnIndex, name, sheetData, sheetWithItems, sheetName,platCode,tokenId,isRes);
                break;
            case "字段名称":
            case "信息项名称":
                if (StringUtils.isEmpty(value) && metadataEntityDataItemDTO.getDataItemId() != null) {
                    value = metadataEntityDataItemDTO.getDataItemCnName();
                }
                // Name uniqueness covers the entity's stored fields plus fields already accepted
                // from this sheet, converted back to info item form.
                List<MetadataEntityInfoItemPO> existItemList = new ArrayList<>();
                existItemList.addAll(infoItemPOListFromDb);
                existItemList.addAll(MetadataManager.metadataValueFieldDTOToInfoItemPOList(infoItemPOList));
                errorCell = checkExcelInfoItemName(metadataEntityInfoItemPO, value, isPrimaryKey, errorCell, columnIndex, name, existItemList);
                break;
            case "字段说明":
            case "信息项说明":
                if (StringUtils.isEmpty(value) && metadataEntityDataItemDTO.getDataItemId() != null) {
                    value = metadataEntityDataItemDTO.getDescription();
                }
                if (StringUtils.hasText(value)) {
                    String msg = FieldValidateUtil.checkFieldDescriptionLength(value, name);
                    if (StringUtils.hasText(msg)) {
                        errorCell.setColumnIndex(columnIndex);
                        errorCell.setMsg(msg);
                    } else {
                        metadataEntityInfoItemPO.setDescription(value);
                    }
                }
                break;
            case "物理字段名":
                if (StringUtils.isEmpty(value) && metadataEntityDataItemDTO.getDataItemId() != null) {
                    value = metadataEntityDataItemDTO.getDataItemName();
                }
                errorCell = checkDataItemName(metadataEntityInfoItemPO, metadataEntityDataItemDTO, metadataEntityPO, value, errorCell, columnIndex, name, isPrimaryKey, dataSource, infoItemPOList, isRes, tokenId);
                break;
            case "数据类型":
                // Only new data elements take their type from the row.
                // FieldValidateUtil.checkDataType fills type, length and scale on the data element
                // DTO, and these are then copied to the field.
                if (metadataEntityDataItemDTO.getDataItemId() == null){
                    errorCell = FieldValidateUtil.checkDataType(metadataEntityDataItemDTO, value, errorCell, columnIndex, name);
                    metadataEntityInfoItemPO.setDataType(metadataEntityDataItemDTO.getDataType());
                    metadataEntityInfoItemPO.setDataLength(metadataEntityDataItemDTO.getDataLength());
                    metadataEntityInfoItemPO.setDataScale(metadataEntityDataItemDTO.getDataScale());
                }
                break;
            case BUNINESS_PK_FIELD_NAME:
                // A primary key is forced to be required. The required column below also takes the
                // primary-key value when it equals DCConst.TRUE.
                if (isPrimaryKey == null || (isPrimaryKey != 0 && isPrimaryKey != 1)) {
                    errorCell.setColumnIndex(columnIndex);
                    errorCell.setMsg(name + "的值有误");
                } else {
                    metadataEntityInfoItemPO.setIsPrimaryKey(isPrimaryKey);
                    if (isPrimaryKey == 1){
                        metadataEntityInfoItemPO.setIsRequired(isPrimaryKey);
                    }
                }
                break;
            case "必填":
                Integer isRequired = DCConst.TRUE.equals(isPrimaryKey) ? isPrimaryKey : getBoolFieldValue("必填", row);
                if (isRequired == null || (isRequired != 0 && isRequired != 1)) {
                    errorCell.setColumnIndex(columnIndex);
                    errorCell.setMsg(name + "的值有误");
                } else {
                    metadataEntityInfoItemPO.setIsRequired(isRequired);
                }
                break;
            case "值域":
                errorCell = checkDataRange(metadataEntityInfoItemPO, metadataEntityDataItemDTO, value, errorCell, columnIndex, tokenId);
                break;
            case "验证规则":
                errorCell = checkDataRule(metadataEntityInfoItemPO, metadataEntityDataItemDTO, value, errorCell, columnIndex, name, allRules);
                break;
            case "数据元":
                errorCell = checkMetadataEntityDataItemCode(metadataEntityInfoItemPO, value, errorCell, columnIndex, name, metadataEntityDataItemDTO, row);
                break;
            case "序号":
                errorCell = checkInfoItemOrder(metadataEntityInfoItemPO, value, errorCell, columnIndex, name, row, sheetData, infoItemPOListFromDb);
                break;
            default:
                break;
        }
        return errorCell;
    }

    /**
     * value and order are the same cell here, because this check runs for the order column. A
     * typed order must be an integer with an optional minus sign, and an empty one gets the next
     * free number. Either way the chosen order is written back into the row so later searches see
     * it. A cell of only spaces passes neither branch and leaves the order unset.
     */
    private ErrorCellInfo checkInfoItemOrder(MetadataEntityInfoItemPO metadataEntityInfoItemPO, String value, ErrorCellInfo errorCell, int columnIndex, String name, Map<String, String> row, List<Map<String, String>> sheetData, List<MetadataEntityInfoItemPO> infoItemPOListFromDb) {
        //  先查数据库，再查Excel
        String order = row.get(ORDER_FIELD_NAME);
        if (StringUtils.hasText(value) && StringUtils.hasText(order)) {
            Pattern pattern = Pattern.compile("^-?\\d+$");
            if (!pattern.matcher(order).matches()) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg(name + "的值有误");
                return errorCell;
            }
            String reallyOrder = getNotRepeatOrder(sheetData, infoItemPOListFromDb, order);
            metadataEntityInfoItemPO.setInfoItemOrder(Integer.valueOf(reallyOrder));
            row.put(ORDER_FIELD_NAME, reallyOrder);
        } else if (StringUtils.isEmpty(order)) {
            String reallyOrder = getNotRepeatOrder(sheetData, infoItemPOListFromDb, order);
            metadataEntityInfoItemPO.setInfoItemOrder(Integer.valueOf(reallyOrder));
            row.put(ORDER_FIELD_NAME, reallyOrder);
        }
        return errorCell;
    }

    /**
     * A typed order is kept if no stored field of the entity uses it; other rows of the sheet are
     * not consulted in that case. Otherwise the next number after the highest order among stored
     * non-system fields is taken, or 1 when there are none, and moved past numbers already in the
     * sheet. Stored orders 1, 2 and 5 give 6, and if some row already says 6, the result is 7.
     */
    private String getNotRepeatOrder(List<Map<String, String>> sheetData, List<MetadataEntityInfoItemPO> infoItemPOListFromDb, String order) {
        if (!StringUtils.isEmpty(order) && !infoItemPOListFromDb.stream().anyMatch(item -> item.getInfoItemOrder() == (Integer.parseInt(order)))) {
            return order;
        } else {
            List<MetadataEntityInfoItemPO> infoItemPOList = new ArrayList<>();
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : infoItemPOListFromDb) {
                if (!((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).isSystemField(metadataEntityInfoItemPO.getInfoItemName())) {
                    infoItemPOList.add(metadataEntityInfoItemPO);
                }
            }
            Integer maxOrder = 1;
            if (!CollectionUtils.isEmpty(infoItemPOList)) {
                maxOrder = infoItemPOList.stream().map(MetadataEntityInfoItemPO::getInfoItemOrder).max(Integer::compareTo).get();
                if (maxOrder == null) {
                    maxOrder = 1;
                } else if (Integer.MAX_VALUE == maxOrder) {
                    maxOrder = Integer.MAX_VALUE;
                }
                else {
                    maxOrder += 1;
                }
            }
            return String.valueOf(recurveOrderIsRepeat(sheetData, maxOrder));
        }
    }

    /**
     * Returns the first number from order upward that no non-null row has as its order text. Each
     * step is one recursive call, so the depth grows with the run of consecutive taken numbers.
     * Integer.MAX_VALUE is returned as it is, which ends the search.
     */
    private int recurveOrderIsRepeat(List<Map<String, String>> sheetData, int order) {
        String orderStr = String.valueOf(order);
        if (Integer.MAX_VALUE == order) {
            return order;
        }
        if (!sheetData.stream().anyMatch(item -> item != null && item.get(ORDER_FIELD_NAME) != null && item.get(ORDER_FIELD_NAME).equalsIgnoreCase(orderStr))) {
            return order;
        } else {
            return recurveOrderIsRepeat(sheetData, order + 1);
        }
    }

    /**
     * Requires a scale when the data type is Numeric and the cell is empty; otherwise
     * FieldValidateUtil.getDataScale parses it onto the data element. Parser exceptions become the
     * cell message, prefixed with the column name.
     */
    private ErrorCellInfo checkDataScale(MetadataEntityDataItemDTO metadataEntityDataItemDTO, String value, ErrorCellInfo errorCell, int columnIndex, String name) {
        try {
            if (StringUtils.isEmpty(value) && "Numeric".equals(metadataEntityDataItemDTO.getDataType())) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg(name + "不能为空");
            } else if (StringUtils.hasText(value)) {
                metadataEntityDataItemDTO.setDataScale(FieldValidateUtil.getDataScale(metadataEntityDataItemDTO, value, name));
            }
        } catch (Exception ex) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(name + ex.getMessage());
        }
        return errorCell;
    }

    /**
     * Checks a length against the data element's type through FieldValidateUtil and stores it. On
     * failure the utility's exception message, prefixed with the column name, becomes the error.
     */
    private ErrorCellInfo checkDataLength(MetadataEntityDataItemDTO metadataEntityDataItemDTO, String value, ErrorCellInfo errorCell, int columnIndex, String name) {
        try {
            Integer length = FieldValidateUtil.getAndCheckDataLength(metadataEntityDataItemDTO.getDataType(), value);
            metadataEntityDataItemDTO.setDataLength(length);
        } catch (Exception ex) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(name + ex.getMessage());
        }
        return errorCell;
    }

    /**
     * Checks the format first and stops at a format error, then calls the overload below for
     * naming rules and uniqueness. The name is stored on the field even when the overload reports
     * an error, and on the data element only when the element is new. An empty name, after the
     * data element fallback in checkAllField, is an error.
     */
    private ErrorCellInfo checkDataItemName(MetadataEntityInfoItemPO metadataEntityInfoItemPO, MetadataEntityDataItemDTO metadataEntityDataItemDTO, MetadataEntityPO metadataEntityPO, String value, ErrorCellInfo errorCell, int columnIndex, String name, Integer isPrimaryKey, DataSourceVO dataSource, List<SaveMetadataValueEntityFieldDTO> infoItemPOList, Integer isRes, String tokenId) {
        if (StringUtils.hasText(value)) {
            String errorMsg = FieldValidateUtil.checkFormatDataItemName(value);
            if (errorMsg != null) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg(errorMsg);
                return errorCell;
            }
            String dbType = dataSource != null ? dataSource.getType() : null;
            errorCell = checkDataItemName(name, value, isPrimaryKey, metadataEntityPO.getEntityId(), dbType, infoItemPOList, errorCell, columnIndex, isRes,tokenId);
            if (metadataEntityDataItemDTO.getDataItemId() == null){
                metadataEntityDataItemDTO.setDataItemName(value);
            }
            metadataEntityInfoItemPO.setDataItemName(value);
        } else {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(name + "不能为空");
        }
        return errorCell;
    }

    /**
     * A blank code is accepted and leaves the field without a code. Otherwise three checks run in
     * order, and the first failure ends the method. The code must not already exist on the entity,
     * where any nonzero result code counts as existing. It must pass the length rule and must not
     * repeat in the sheet or in any sheet's accepted items. The existing-code message built here
     * replaces the one from batchCheckInfoItemCodeIsExist.
     */
    private ErrorCellInfo checkInfoItemCode(MetadataEntityInfoItemPO metadataEntityInfoItemPO, MetadataEntityPO metadataEntityPO, String value, ErrorCellInfo errorCell, int rowIndex, int columnIndex, String name, List<Map<String, String>> sheetData, Map<String, List<SaveMetadataValueEntityFieldDTO>> sheetWithItems, String sheetName, String platCode, String tokenId, Integer isRes) {
        if (StringUtils.hasText(value)) {
            List<String> infoItemCodes = new ArrayList<>();
            infoItemCodes.add(value);
            ResultEntity<Boolean> isCodeExist = batchCheckInfoItemCodeIsExist(infoItemCodes,isRes,platCode,tokenId,metadataEntityPO.getEntityId());
            if (isCodeExist.getCode() != 0){
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg("数据表中【"+metadataEntityPO.getEntityName()+"】"+name+"【"+value+"】已存在");
                return errorCell;
            }
            String errMsg = FieldValidateUtil.checkFieldCodeOrNameLength(value, name);
            if (StringUtils.hasText(errMsg)) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg(errMsg);
                return errorCell;
            }
            errMsg = checkSameInfoItemCode(name, value, sheetWithItems, sheetData, rowIndex, sheetName);
            if (StringUtils.hasText(errMsg)) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg(errMsg);
                return errorCell;
            }
            metadataEntityInfoItemPO.setInfoItemCode(value);
            return errorCell;
        }
        return errorCell;
    }

    /**
     * Collects the sheet names where the code repeats, comparing case-insensitively. The current
     * sheet is included if a later row has the code, and every sheet is included whose accepted
     * items carry it in the lzdc_sys_field_code element. Returns null when nothing matches, or
     * else one message naming those sheets.
     */
    private String checkSameInfoItemCode(String name, String value, Map<String, List<SaveMetadataValueEntityFieldDTO>> sheetWithItems, List<Map<String, String>> sheetData, Integer rowIndex, String curSheetName) {
        List<String> errorSheet = new ArrayList<>();
        boolean isSame = StringUtils.hasText(checkSame(value, name, sheetData, rowIndex));
        if (isSame) {
            errorSheet.add(curSheetName);
        }
        Set<String> sheetNames = sheetWithItems.keySet();
        for (String sheetName : sheetNames) {
            List<SaveMetadataValueEntityFieldDTO> metadataEntityInfoItemPOList = sheetWithItems.get(sheetName);
            if (metadataEntityInfoItemPOList != null && !metadataEntityInfoItemPOList.isEmpty()) {
                for (SaveMetadataValueEntityFieldDTO item : metadataEntityInfoItemPOList) {
                    MetadataItemDTO saveMetadataItemElementDTO = item.getItems().stream().filter(f -> f.getElementName().equals("lzdc_sys_field_code")).findFirst().orElse(null);
                    if (saveMetadataItemElementDTO != null && saveMetadataItemElementDTO.getElementValue() != null && value.equalsIgnoreCase(saveMetadataItemElementDTO.getElementValue().toString())) {
                        //工作表中的信息项编码相同
                        errorSheet.add(sheetName);
                    }
                }
            }
        }
        if (!errorSheet.isEmpty()) {
            return name + "【" + value + "】" + "在工作簿【" + String.join("、", errorSheet) + "】已存在";
        }
        return null;
    }

    /**
     * Compares case-insensitively with sheetData entries from index rowIndex + 1 onward, skipping
     * null rows.
     */
    private String checkSame(String value, String name, List<Map<String, String>> sheetData, int rowIndex) {
        for (int i = rowIndex + 1; i < sheetData.size(); i++) {
            if (sheetData.get(i) != null && StringUtils.hasText(value) && value.equalsIgnoreCase(sheetData.get(i).get(name))) {
                return name + "存在重复数据";
            }
        }
        return null;
    }

    /**
     * Runs the field name checks in order, stopping at the first error. The name must not be
     * empty, must pass the length rule, and must not be used by a stored or accepted field
     * (case-insensitive). For a primary key it also must not equal a built-in file-table field.
     * The name is set on the field only when every check passes.
     */
    private ErrorCellInfo checkExcelInfoItemName(MetadataEntityInfoItemPO metadataEntityInfoItemPO, String value, Integer isPrimaryKey, ErrorCellInfo errorCell, int columnIndex, String name, List<MetadataEntityInfoItemPO> infoItemPOList) {
        if (StringUtils.isEmpty(value)) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(name + "不能为空");
            return errorCell;
        }
        String errMsg = FieldValidateUtil.checkFieldCodeOrNameLength(value, name);
        if (StringUtils.hasText(errMsg)) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(errMsg);
            return errorCell;
        }
        ErrorCellInfo checkInfoItemNameRet = checkInfoItemName(value, infoItemPOList, errorCell, columnIndex);
        if (checkInfoItemNameRet != null) {
            return checkInfoItemNameRet;
        }
        AddItemInfoParamDTO addItemInfoParamDTO = new AddItemInfoParamDTO();
        addItemInfoParamDTO.setInfoItemName(value);
        addItemInfoParamDTO.setIsPrimaryKey(isPrimaryKey);
        List<AddItemInfoParamDTO> addItemInfoParamDTOs = new ArrayList<>();
        addItemInfoParamDTOs.add(addItemInfoParamDTO);
        //匹配物理字段名称
        ResultEntity<Boolean> checkInfoItemNameIsFiledName = checkInfoItemNameIsFiledName(addItemInfoParamDTOs);
        if (!DCConst.FALSE.equals(checkInfoItemNameIsFiledName.getCode())) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(name + "重复");
        } else {
            metadataEntityInfoItemPO.setInfoItemName(value);
        }
        return errorCell;
    }

    /**
     * Looks up the data element by the code in the 数据元 column. A blank code skips the remote call
     * and returns null.
     */
    private MetadataEntityDataItemVO getMetadataEntityDataItemByDataItemCode(Map<String, String> row, String tokenId) {
        String dataItemCode = row.get("数据元");
        if (!StringUtils.hasText(dataItemCode) || !StringUtils.hasText(dataItemCode)) {
            return null;
        }
        return (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemByDataItemCode(dataItemCode, getDefaultCode(), tokenId).getObj();
    }

    /**
     * value and dataItemCode are the same 数据元 cell. A code that found no element in
     * checkFieldError is an error. A found element is linked to the field, keeps any physical name
     * the earlier physical-name check already set, and marks the field as a reference.
     */
    private ErrorCellInfo checkMetadataEntityDataItemCode(MetadataEntityInfoItemPO metadataEntityInfoItemPO, String value, ErrorCellInfo errorCell, int columnIndex, String name, MetadataEntityDataItemDTO metadataEntityDataItemDTO, Map<String, String> row) {
        //数据元编码
        String dataItemCode = row.get("数据元");
        if (StringUtils.hasText(value) && StringUtils.hasText(dataItemCode)) {
            if (metadataEntityDataItemDTO == null || StringUtils.isEmpty(metadataEntityDataItemDTO.getDataItemId())) {
                //数据元编码不存在
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg("对应数据元不存在");
            } else {
                metadataEntityInfoItemPO.setDataItemId(metadataEntityDataItemDTO.getDataItemId());
                metadataEntityInfoItemPO.setDataItemCode(metadataEntityDataItemDTO.getDataItemCode());
                if (StringUtils.isEmpty(metadataEntityInfoItemPO.getDataItemName())){
                    metadataEntityInfoItemPO.setDataItemName(metadataEntityDataItemDTO.getDataItemName());
                }
                metadataEntityInfoItemPO.setIsReference(DCConst.TRUE);
            }
        }
        return errorCell;
    }

    /**
     * Links the field to a found data element when both the cell and the 数据元所属类型 column have text,
     * and reports a missing element as an error. An empty cell with that type column filled is
     * reported as required.
     */
    private ErrorCellInfo checkDataItem(MetadataEntityInfoItemPO metadataEntityInfoItemPO, String value, ErrorCellInfo errorCell, int columnIndex, String name, MetadataEntityDataItemDTO metadataEntityDataItemDTO, Map<String, String> row) {
        String dataItemTypeName = row.get("数据元所属类型");
        if (StringUtils.hasText(value) && StringUtils.hasText(dataItemTypeName)) {
            if (metadataEntityDataItemDTO == null || StringUtils.isEmpty(metadataEntityDataItemDTO.getDataItemId())) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg("对应数据元不存在");
            } else {
                metadataEntityInfoItemPO.setDataItemId(metadataEntityDataItemDTO.getDataItemId());
                if (StringUtils.isEmpty(metadataEntityDataItemDTO.getDataItemName())){
                    metadataEntityInfoItemPO.setDataItemName(metadataEntityDataItemDTO.getDataItemName());
                }
                metadataEntityInfoItemPO.setIsReference(DCConst.TRUE);
            }
        } else if (StringUtils.isEmpty(value) && StringUtils.hasText(dataItemTypeName)) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(name + "不能为空");
        }
        return errorCell;
    }

    /**
     * Requires this cell when the 对应数据元物理字段名 column has text; it only reports and changes nothing.
     */
    private ErrorCellInfo checkDataItemType(String value, ErrorCellInfo errorCell, int columnIndex, String name, String tokenId, Map<String, String> row) {
        String dataItemName = row.get("对应数据元物理字段名");
        if (StringUtils.hasText(dataItemName) && StringUtils.isEmpty(value)) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(name + "不能为空");
        }
        return errorCell;
    }

    /**
     * Applies only when the data element has a rule. The description comes from the cell or, when
     * that is empty, from the element, and it is required if both are empty. A description within
     * the length limit is stored on both the element and the field.
     */
    private ErrorCellInfo checkDataRuleDescription(MetadataEntityInfoItemPO metadataEntityInfoItemPO, MetadataEntityDataItemDTO metadataEntityDataItemPO, String value, ErrorCellInfo errorCell, int columnIndex, String name) {
        //标准数据元不为空时，验证规则描述不能为空
        if (metadataEntityDataItemPO.getDataRule() != null && StringUtils.hasText(metadataEntityDataItemPO.getDataRule())) {
            //数据元和Excel信息项都为空
            if (StringUtils.isEmpty(value) && StringUtils.isEmpty(metadataEntityDataItemPO.getDataRuleDescription())) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg(name + "不能为空");
            } else {
                value = StringUtils.isEmpty(value) ? metadataEntityDataItemPO.getDataRuleDescription() : value;
                //验证规则长度
                String msg = FieldValidateUtil.checkFieldDescriptionLength(value, name);
                if (StringUtils.hasText(msg)) {
                    errorCell.setColumnIndex(columnIndex);
                    errorCell.setMsg(msg);
                } else {
                    metadataEntityDataItemPO.setDataRuleDescription(value);
                    metadataEntityInfoItemPO.setDataRuleDescription(value);
                }
            }
        }
        return errorCell;
    }

    /**
     * An empty cell inherits the matched data element's rule. Otherwise FieldValidateUtil checks
     * the rule names, separated by 、, against allRules. Every rule whose scope lacks the data
     * element's type, set by the earlier data type column or the matched element, is then
     * collected into one error. When all pass, the rule ids are joined with commas. Names A、B with
     * ids 10 and 20 give "10,20" on both element and field.
     */
    private ErrorCellInfo checkDataRule(MetadataEntityInfoItemPO metadataEntityInfoItemPO, MetadataEntityDataItemDTO metadataEntityDataItemPO, String value, ErrorCellInfo errorCell, int columnIndex, String name, List<RuleConfigVO> allRules) {
        if (StringUtils.isEmpty(value) && metadataEntityDataItemPO.getDataItemId() != null) {
            metadataEntityInfoItemPO.setDataRule(metadataEntityDataItemPO.getDataRule());
        } else if (!StringUtils.isEmpty(value)) {
            String errMsg = FieldValidateUtil.checkDataRule(value, allRules);
            if (!StringUtils.isEmpty(errMsg)) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg(errMsg);
            } else {
                String[] ruleStrs = value.split("、");
                String dataRuleStr = "";
                List<String> errorRules = new ArrayList<>();
                boolean isHaveScope=false;
                for (int i = 0; i < ruleStrs.length; i++) {
                    String ruleName = ruleStrs[i];
                    RuleConfigVO ruleConfigVO = allRules.stream().filter(r -> r.getName().equals(ruleName)).findFirst().orElse(null);
                    if (ruleConfigVO!= null && ruleConfigVO.getScope() !=null&& !ruleConfigVO.getScope().contains(metadataEntityDataItemPO.getDataType())) {
                        errorRules.add(ruleName);
                        isHaveScope = true;
                    }
                }
                if (isHaveScope) {
                   String str = org.apache.commons.lang3.StringUtils.join(errorRules, "、");
                    errMsg = "验证规则【" + str + "】不适用对应字段";
                }
                if (!StringUtils.isEmpty(errMsg)) {
                    errorCell.setColumnIndex(columnIndex);
                    errorCell.setMsg(errMsg);
                } else {
                    for (int i = 0; i < ruleStrs.length; i++) {
                        String ruleStr = ruleStrs[i];
                        RuleConfigVO ruleConfigVO = allRules.stream().filter(r -> r.getName().equals(ruleStr)).findFirst().orElse(null);
                        if (i != 0) {
                            dataRuleStr += ",";
                        }
                        dataRuleStr += ruleConfigVO.getId();
                    }
                    metadataEntityDataItemPO.setDataRule(dataRuleStr);
                    metadataEntityInfoItemPO.setDataRule(dataRuleStr);
                }
            }
        }
        return errorCell;
    }

    /**
     * A range code in the cell is resolved to its code table, and an unknown code is an error. The
     * table id and a level config from getDataRangeConfig go on both element and field, with an
     * empty config stored as null. An empty cell copies range and config from the matched data
     * element.
     */
    private ErrorCellInfo checkDataRange(MetadataEntityInfoItemPO metadataEntityInfoItemPO, MetadataEntityDataItemDTO metadataEntityDataItemPO, String value, ErrorCellInfo errorCell, int columnIndex, String tokenId) {
        //初始化值域
        if (!StringUtils.isEmpty(value)) {
            MetadataCommonCodeVO metadataCommonCodePO = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeByTableCode(value, getDefaultCode(), tokenId).getObj();
            if (metadataCommonCodePO == null) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg("值域信息【" + value + "】不存在");
            } else {
                Long rangeId = metadataCommonCodePO.getCodeTableId();
                metadataEntityDataItemPO.setDataRange(rangeId);
                String dataRangeConfig = getDataRangeConfig(metadataCommonCodePO.getCodeTableId(),tokenId);
                metadataEntityDataItemPO.setData_range_config(StringUtils.isEmpty(dataRangeConfig) ? null : dataRangeConfig);
                metadataEntityInfoItemPO.setDataRange(rangeId);
                metadataEntityInfoItemPO.setData_range_config(StringUtils.isEmpty(dataRangeConfig) ? null : dataRangeConfig);
            }
        } else if (metadataEntityDataItemPO.getDataItemId() != null) {
            //数据元存在时，值域信息为数据元值域信息
            metadataEntityInfoItemPO.setDataRange(metadataEntityDataItemPO.getDataRange());
            metadataEntityInfoItemPO.setData_range_config(metadataEntityDataItemPO.getData_range_config());
        }
        return errorCell;
    }

    /**
     * Builds a JSON array with one object per code table level, numbered from 1. Each object is
     * marked selected and keeps a null linkFieldId in the output because of WriteMapNullValue. A
     * table with 2 levels gives two objects, for levels 1 and 2; zero levels give an empty string.
     * The level lookup uses the Standard platform code.
     */
    private String getDataRangeConfig(Long codeTableId,String tokenId) {
        int level = (int) dataStandardClient.getMaxLevelByCodeTableId(codeTableId.toString(),"Standard",tokenId).getObj();
        if (level > 0){
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < level; i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("level", i + 1);
                jsonObject.put("selected", true);
                jsonObject.put("linkFieldId", null);
                list.add(jsonObject);
            }
            return JSON.toJSONString(list, SerializerFeature.WriteMapNullValue);
        }
        return "";
    }

    /**
     * A naming-rule error is recorded but does not stop the method, so a later uniqueness result
     * can overwrite its message. The info item manager is asked whether the name is in use for the
     * entity and database type. When it says unused, the physical names of fields accepted so far
     * are also compared, case-insensitively. A null answer reports the manager's own message.
     */
    private ErrorCellInfo checkDataItemName(String fieldName, String dataItemName, Integer isPrimaryKey, Long entityId, String dbType, List<SaveMetadataValueEntityFieldDTO> infoItemPOList, ErrorCellInfo errorCell, int columnIndex, Integer isResources, String tokenId) {
        //excel名称验证
        String errMsg = FieldValidateUtil.checkDataItemName(dataItemName, fieldName);
        if (StringUtils.hasText(errMsg)) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(errMsg);
        }
        BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO = new BatchCheckDataItemNameParamDTO();
        List<CheckDataItemNameDTO> checkDataItemNameList = new ArrayList<>();
        CheckDataItemNameDTO checkDataItemNameDTO = new CheckDataItemNameDTO();
        checkDataItemNameDTO.setDataItemName(dataItemName);
        checkDataItemNameDTO.setIsPrimaryKey(isPrimaryKey);
        checkDataItemNameList.add(checkDataItemNameDTO);
        batchCheckDataItemNameParamDTO.setCheckDataItemNameList(checkDataItemNameList);
        batchCheckDataItemNameParamDTO.setDbType(dbType);
        batchCheckDataItemNameParamDTO.setEntityId(entityId);
        batchCheckDataItemNameParamDTO.setIsDataItemName(true);
        batchCheckDataItemNameParamDTO.setPlatCode(getDefaultCode());
        batchCheckDataItemNameParamDTO.setIsResources(isResources);
        batchCheckDataItemNameParamDTO.setTokenId(tokenId);
        ResultEntity<Boolean> isUseRet = ((IInfoItem) ServiceUtil.getInfoItemManager(getDefaultCode(), IInfoItem.class)).checkDataItemNameIsUse(batchCheckDataItemNameParamDTO);
        Boolean isUse = (Boolean) isUseRet.getObj();
        if (isUse != null && !isUse) {
            //验证是否在infoItem 集合中
            for (SaveMetadataValueEntityFieldDTO item : infoItemPOList) {
                MetadataItemDTO saveMetadataItemElementDTO = item.getItems().stream().filter(f -> f.getElementName().equals("lzdc_sys_physical_field_name")).findFirst().orElse(null);
                if (saveMetadataItemElementDTO != null && saveMetadataItemElementDTO.getElementValue() != null && dataItemName.equalsIgnoreCase(saveMetadataItemElementDTO.getElementValue().toString())) {
                    isUse = true;
                    break;
                }
            }
        }
        if (isUse != null && isUse) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg("物理字段名称已存在");
        } else if (isUse == null) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(isUseRet.getMsg());
        }
        return errorCell;
    }

    /**
     * Returns the filled error cell when the name is taken (case-insensitive), or null so the
     * caller goes on.
     */
    private ErrorCellInfo checkInfoItemName(String infoItemName, List<MetadataEntityInfoItemPO> infoItemPOList, ErrorCellInfo errorCell, int columnIndex) {
        //验证是否在infoItem 集合中
        Boolean isUse = infoItemPOList.stream().filter(item -> infoItemName.equalsIgnoreCase(item.getInfoItemName())).count() > 0;
        if (isUse != null && isUse) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg("字段名称已存在");
            return errorCell;
        }
        return null;
    }

    /**
     * Checks that the sheet has every fixed column header, using the keys of the last non-null
     * row, since rows are maps keyed by header text. Missing headers are listed in one message. A
     * sheet whose rows are all null gives an empty string, which counts as passing.
     */
    private String validateSheetFields(List<LinkedHashMap<String, String>> sheetData, String platCode) {
        Map<String, String> firstRow = null;
        for (Map<String, String> data : sheetData) {
            if (data != null) {
                firstRow = data;
            }
        }
        if (firstRow == null){
            return "";
        }
        Set<String> keys = firstRow.keySet();
        List<String> defectFields = new ArrayList<>();
        List<String> fieldNames = new ArrayList<>(COMMON_FIELD_NAMES);
        Collections.replaceAll(fieldNames, "对应数据元", "对应数据元物理字段名");
        for (String name : fieldNames) {
            if (!keys.contains(name)) {
                defectFields.add(name);
            }
        }
        if (!defectFields.isEmpty()) {
            return "【" + String.join("，", defectFields) + "】不存在";
        }
        return "";
    }

    /**
     * Only primary-key entries are checked. The first whose name is a built-in file-table field
     * ends the loop with an error entity.
     */
    private ResultEntity<Boolean> checkInfoItemNameIsFiledName(List<AddItemInfoParamDTO> params) {
        for (AddItemInfoParamDTO addItemInfoParam : params) {
            if (DCConst.TRUE.equals(addItemInfoParam.getIsPrimaryKey()) && checkInfoItemNameIsFiledName(addItemInfoParam.getInfoItemName())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), "物理字段名称【" + addItemInfoParam.getInfoItemName() + CHECK_MSG);
            }
        }
        return ResultEntity.successMessage(true);
    }

    private boolean checkInfoItemNameIsFiledName(String infoItemName) {
        return SysFieldHelper.fileSysFieldContains(infoItemName);
    }

    /**
     * Codes repeated within the list are marked as existing without a remote call. Each other code
     * is checked through the info item manager for platCode, reusing one DTO whose code is
     * replaced per call. An empty list or no hits return success; otherwise
     * getCodeExistResultEntity builds an error naming the codes joined by 、. checkInfoItemCode
     * passes one code at a time, so only the remote check applies there.
     */
    private ResultEntity<Boolean> batchCheckInfoItemCodeIsExist(List<String> infoItemCodes,Integer category,String platCode,String tokenId,Long entityId) {
        if (infoItemCodes.isEmpty()) {
            return ResultEntity.successMessage(true);
        }
        Set<String> exist = new LinkedHashSet<>();
        if (infoItemCodes.size() > 1) {
            // Counting with groupingBy finds codes listed more than once; for [x, y, x] only x is
            // marked, and x then skips the remote check.
            List<String> duplicate = infoItemCodes.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).entrySet().stream().filter(item -> item.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
            exist.addAll(duplicate);
        }
        CheckInfoItemCodeIsExistsDTO checkInfoItemCodeIsExistsDTO = new CheckInfoItemCodeIsExistsDTO();
        checkInfoItemCodeIsExistsDTO.setIsResources(category);
        checkInfoItemCodeIsExistsDTO.setEntityId(entityId);
        for (String infoItemCode : infoItemCodes) {
            checkInfoItemCodeIsExistsDTO.setInfoItemCode(infoItemCode);
            if (!exist.contains(infoItemCode) && (boolean) ((IInfoItem) ServiceUtil.getInfoItemManager(platCode, IInfoItem.class))
                    .checkInfoItemCodeIsExists(checkInfoItemCodeIsExistsDTO, platCode, tokenId).getObj()) {
                exist.add(infoItemCode);
            }
        }
        if (exist.isEmpty()) {
            return ResultEntity.successMessage(true);
        }
        return getCodeExistResultEntity(String.join("、", exist),null);
    }

    /**
     * getDefaultCode picks the wording and status code: Collection uses field-code wording with
     * DATA_RESOURCE_FIELD_CODE_EXIST, and other codes use info-item wording with
     * DATA_RESOURCE_INFO_ITEM_CODE_EXIST.
     */
    private ResultEntity<Boolean> getCodeExistResultEntity(String infoItemCode,String entityTableName) {
        if ("Collection".equals(getDefaultCode())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_CODE_EXIST.getCode(), "数据表【" + entityTableName + "】中" + FIELD_CODE + infoItemCode + "】已存在");
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_INFO_ITEM_CODE_EXIST.getCode(), "数据表【" + entityTableName + "】中" + INFO_ITEM + infoItemCode + "】已存在");
    }

    /**
     * Error-level counterpart of logSystemInfo, carrying the stack trace text alongside the
     * message on the same queue.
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
     * Closes while tolerating null and ignoring IOException, so cleanup in finally blocks cannot
     * replace the result being returned.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies kind, type, length, scale and id from an update request onto a data element DTO and
     * marks it not deleted; other properties are left as they are.
     */
    public void assignmentMetadataEntityDataItemDTO(MetadataEntityDataItemDTO metadataEntityDataItemDTO, UpdateFieldDTO updateFieldDTO) {
        metadataEntityDataItemDTO.setDataItemType(updateFieldDTO.getDataItemType());
        metadataEntityDataItemDTO.setDataType(updateFieldDTO.getDataType());
        metadataEntityDataItemDTO.setDataLength(updateFieldDTO.getDataLength());
        metadataEntityDataItemDTO.setDataScale(updateFieldDTO.getDataScale());
        metadataEntityDataItemDTO.setDataItemId(updateFieldDTO.getDataItemId());
        metadataEntityDataItemDTO.setIsDelete(DCConst.FALSE);
    }
}
