/*
 * Imports the field definitions of one file table from an uploaded Excel workbook, and serves a
 * download template whose first sheet is renamed to that table. importFileInfoFieldByExcel finds
 * the sheet named after the table, blanks out empty rows, and hands each sheet to
 * convertToFileInfoFieldList. That method validates every row through checkFieldError, which runs
 * checkAllField once per column in COMMON_FIELD_NAMES order. handleResult then gathers the
 * per-sheet results and calls addFileInfoFieldAndDataItemByImport, which creates new data items
 * remotely before inserting fields. Across the sheets of one import the code shares a map from
 * sheet name to the fields accepted so far, and every failure is published as a log message
 * through logErrorInfo.
 */
package com.prirera.data.resource.service.file.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.rule.RuleConfigVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckDataItemNameDTO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.service.file.IImportFileInfoField;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.FieldValidateUtil;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.entity.vo.ErrorCellInfo;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.ExcelUtil;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Abstract base whose DAO lookups all go through ServiceUtil keyed by getDefaultCode(), so the
 * concrete subclass decides which data store is used; remote standard and interface services are
 * reached through the injected clients.
 */
public abstract class ImportFileInfoFieldManager implements IImportFileInfoField, IManage {

    /**
     * Fragments of the duplicate-field-code message assembled in
     * batchCheckFileInfoFieldCodeIsExist, for example 字段编码【a、b】已存在.
     */
    private static final String IS_EXIST = "】已存在";

    /**
     * Prefix and suffix around the physical name in the error returned when a business-primary-key
     * field reuses a built-in file-table field name.
     */
    private static final String DATA_ITEM_NAME = "物理字段名称【";

    private static final String CHECK_MSG = "】为主键时不能和文件表内置字段相同";

    private static final String FIELD_CODE = "字段编码【";

    /**
     * Column header of the business-primary-key column; it is also a switch label in
     * checkAllField, so renaming it changes both lookup and dispatch.
     */
    private static final String BUNINESS_PK_FIELD_NAME = "业务主键";

    /**
     * Column header of the order column; its cell values are normalised to integers before
     * validation and rewritten in place while orders are assigned.
     */
    private static final String ORDER_FIELD_NAME = "序号";

    /**
     * Required column headers, in order. validateSheetFields rejects a sheet missing any of them,
     * and checkFieldError checks them in this order, so a column's position in this list is the
     * column number reported in error messages. The order also matters because later checks read
     * values set by earlier ones, for example data type before validation rules.
     */
    private static final List<String> COMMON_FIELD_NAMES = Arrays.asList("序号", "字段编码", "字段名称",
            "物理字段名", "数据类型", "业务主键", "必填", "数据元", "值域", "验证规则", "字段说明");

    //一次导入数据的最大条数
    public static final int ROW_COUNT = 500;

    //业务主键可选值
    public static final List<String> PRIMARY_KEY_VALUES = Arrays.asList("是", "否");

    //excel名称
    public static final String IMPORT_EXCEL_NAME = "数据存储导入模板";

    /**
     * Resolves the importing user from the token; the user id is stamped on every created field.
     */
    @Autowired
    AuthorizeImpl authorize;

    /**
     * Remote standard service used for rules, code tables, data sources, data-item lookups, batch
     * data-item creation and instance counts.
     */
    @Autowired
    DataStandardClient dataStandardClient;

    @Autowired
    DataInterfaceClient dataInterfaceClient;

    /**
     * 通过excel导入文件表字段
     *
     * @param response    返回
     * @param file        文件流
     * @param fileTableId 文件表id
     * @param dataCategory      数据类别
     */
    @Override
    public ResultEntity importFileInfoFieldByExcel(HttpServletResponse response, MultipartFile file, Long fileTableId, Integer nodeType, Integer dataCategory, String platCode, String tokenId) {
        Workbook workbook = null;
        try {
            // This workbook is opened only to list sheet names; the rows of the matching sheet are
            // read again from a fresh input stream by ExcelUtil.readExcel.
            workbook = new XSSFWorkbook(file.getInputStream());
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "从文件流中读取excel异常", platCode, tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_ERROR_FIELD.getCode(), StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_ERROR_FIELD.getMessage());
        }

        // May be null when the id matches no table; in that case no sheet matches, the helper
        // returns a null map, and the no-sheet error below is returned.
        FileInfoTablePO fileInfoTablePO = ServiceUtil.getFileInfoTableDao(this.getDefaultCode(), IFileInfoTableDao.class).selectFileInfoTable(fileTableId);
        //存放文件表与对应excel表数据字段
        Map<FileInfoTablePO, List<Map<String, String>>> fileInfoTableWithSheet = new HashMap<>();
        try {
            ResultEntity getFileInfoTableWithSheetRet = getFileInfoTableWithSheet(workbook, file, fileInfoTablePO, platCode);
            // A non-zero code carries the helper's own message, such as the list of sheets with
            // missing columns.
            if (!getFileInfoTableWithSheetRet.getCode().equals(0)) return getFileInfoTableWithSheetRet;

            if (getFileInfoTableWithSheetRet.getObj() == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_NO_SHEET_ERROR.getCode(), StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_NO_SHEET_ERROR.getMessage());
            }

            // The map is keyed by the single looked-up table, so it holds at most one entry; an
            // empty map means the matching sheet had no rows at all.
            fileInfoTableWithSheet = (Map<FileInfoTablePO, List<Map<String, String>>>) getFileInfoTableWithSheetRet.getObj();
            if (fileInfoTableWithSheet.keySet().size() == 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_NO_DATA.getCode(), StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_NO_DATA.getMessage());
            }
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "读取excel工作簿数据异常", platCode, tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_DATA_GET_SHEET_ERROR.getCode(), StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_DATA_GET_SHEET_ERROR.getMessage());
        } finally {
            try {
                // The workbook is closed in every path once sheet discovery ends, because the rest
                // of the import works only on the row maps already read.
                workbook.close();
            } catch (Exception e) {
            }
        }
        //返回结果
        Map<String, Map<String, Object>> allResult = new HashMap<>();
        // Counts non-blank rows across all sheets; it becomes dataCount in the final result, while
        // each sheet's own dataCount includes the blank placeholders.
        int allDataCount = 0;

        try {
            // The full rule list is fetched once per import and reused for every row's
            // validation-rule check.
            List<RuleConfigVO> allRules = (List<RuleConfigVO>) dataStandardClient.getAllRuleConfigNameAndScope(platCode, tokenId).getObj();
            //userInfo
            UserInfoDTO userInfoDTO = authorize.getUserInfoByTokenId(tokenId);
            MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();
            //设置用户id和组织id
            metadataEntityDataItemDTO.setUserId(userInfoDTO.getUserId());
            metadataEntityDataItemDTO.setOrganizationId(userInfoDTO.getOrganizationId());
            //当前读取的工作簿之前的其他工作簿的字段集合
            Map<String, List<FileInfoFieldPO>> sheetWithFields = new HashMap<>();
            //遍历工作簿
            for (FileInfoTablePO fileTable : fileInfoTableWithSheet.keySet()) {
                // Blank rows are replaced by null rather than dropped, so list index i still maps
                // to the same spreadsheet row in error messages and in the later-row duplicate
                // scan of checkSame.
                List<Map<String, String>> sheetData = fileInfoTableWithSheet.get(fileTable);
                List<Map<String, String>> tempSheetData = new ArrayList<>();

                //除去空行的数据
                for (Map<String, String> data : sheetData) {
                    // Rows that are already null are kept as null placeholders.
                    if (data == null) {
                        tempSheetData.add(null);
                        continue;
                    }
                    Boolean isEmpty = true;
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        if (!StringUtils.isEmpty(entry.getValue())) {
                            isEmpty = false;
                        }
                        if (ORDER_FIELD_NAME.equalsIgnoreCase(entry.getKey())) {
                            if (!StringUtils.isEmpty(entry.getValue())) {
                                try {
                                    // Excel numeric cells can arrive as text such as 3.0; this
                                    // turns that into 3 so the integer pattern in
                                    // checkFileInfoFieldOrder accepts it. Text that does not parse
                                    // is left as it is and rejected there.
                                    int num = Double.valueOf(entry.getValue()).intValue();
                                    entry.setValue(num + "");
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    // A row counts as non-empty when any of its cells has text.
                    if (!isEmpty) {
                        tempSheetData.add(data);
                        allDataCount++;
                    } else {
                        tempSheetData.add(null);
                    }
                }
                sheetData = tempSheetData;

                // Non-null here whenever the loop runs, since the sheet map is only filled for a
                // non-null table.
                if (fileInfoTablePO != null) {
                    //处理数据
                    Map<String, Object> convertResult = convertToFileInfoFieldList(sheetData, fileTable, tokenId, userInfoDTO, allRules, fileTable.getFileTableCnName(), sheetWithFields);
                    allResult.put(fileTable.getFileTableCnName(), convertResult);
                }
            }
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "验证导入数据错误", platCode, tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_DATA_VALIDATE_SHEET_ERROR.getCode(), StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_DATA_VALIDATE_SHEET_ERROR.getMessage());
        }

        // Persistence and result assembly happen outside the try block, so failures there are
        // reported through handleResult's own error path.
        return handleResult(allResult, platCode, tokenId, allDataCount);

    }

    /**
     * 处理返回结果
     */
    private ResultEntity handleResult(Map<String, Map<String, Object>> allResult, String platCode, String tokenId, int allDataCount) {

        List<String> errorMsgList = new ArrayList<>();
        List<FileInfoFieldPO> fileInfoFieldPOList = new ArrayList<>();
        List<MetadataEntityDataItemDTO> metadataEntityDataItemDTOList = new ArrayList<>();

        int errorCount = 0;
        int needImportCount = 0;
        for (String key : allResult.keySet()) {
            Map<String, Object> ret = allResult.get(key);
            Boolean isSuccess = (Boolean) ret.get("isSuccess");
            // needImportCount adds up the rows that passed validation, including those in sheets
            // that failed because of other rows.
            needImportCount += (int) ret.get("needImportCount");

            // A sheet with any error contributes only its error rows and messages; none of its
            // fields or data items are persisted.
            if (!isSuccess) {
                errorCount += (int) ret.get("errorRowCount");
                errorMsgList.addAll((List<String>) ret.get("errorInfo"));
            } else {
                //存储文件表字段信息
                List<FileInfoFieldPO> importFileInfoFields = (List<FileInfoFieldPO>) ret.get("importFileInfoField");
                fileInfoFieldPOList.addAll(importFileInfoFields);

                //新增的数据元信息
                List<MetadataEntityDataItemDTO> importDataItems = (List<MetadataEntityDataItemDTO>) ret.get("importDataItem");
                metadataEntityDataItemDTOList.addAll(importDataItems);
            }

        }

        // Called even when some sheets failed, with only the fields and data items of the sheets
        // that fully passed.
        try {
            addFileInfoFieldAndDataItemByImport(fileInfoFieldPOList, metadataEntityDataItemDTOList, platCode, tokenId);
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "通过excel导入字段失败", platCode, tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_WRITE_SHEET_ERROR.getCode(), StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_WRITE_SHEET_ERROR.getMessage());

        }
        Map<String, Object> result = new HashMap<>();
        result.put("dataCount", allDataCount);
        result.put("needImportCount", needImportCount);
        result.put("errorRowCount", errorCount);
        result.put("errorInfo", errorMsgList);
        result.put("isSuccess", true);
        // isSuccess is false whenever any row in any sheet failed, even though the fields of
        // successful sheets were already written.
        if (errorCount > 0) {
            result.put("isSuccess", false);
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * 处理数据
     *
     * @param fileInfoFieldPOList           文件表字段
     * @param metadataEntityDataItemDTOList 新增的数据元
     */
    private void addFileInfoFieldAndDataItemByImport(List<FileInfoFieldPO> fileInfoFieldPOList, List<MetadataEntityDataItemDTO> metadataEntityDataItemDTOList, String platCode, String tokenId) throws Exception {

        // Tracks ids inserted in this call so a later failed insert can delete them again.
        List<Long> addFileInfoFieldIds = new ArrayList<>();
        // New data items are created first because the fields inserted below carry their
        // dataItemId.
        Boolean isAddDataItems = (Boolean) dataStandardClient.batchAddMetadataEntityDataItemList(metadataEntityDataItemDTOList, platCode, tokenId).getObj();
        if (!isAddDataItems) {
            //新增数据元错误
            throw new Exception("新增数据元失败");
        }

        // Inserts one field at a time. A returned count of 0 deletes the fields inserted earlier
        // in this call and throws; data items already created and instance counts already raised
        // are not undone by this loop.
        for (int i = 0; i < fileInfoFieldPOList.size(); i++) {
            //新增
            int num = ServiceUtil.getFileInfoFieldDao(this.getDefaultCode(), IFileInfoFieldDao.class).insertFileInfoField(fileInfoFieldPOList.get(i));
            if (num > 0) {
                addFileInfoFieldIds.add(fileInfoFieldPOList.get(i).getFieldId());

                //新增的子项需要同步更新数据元的被实例化计数
                dataStandardClient.updateInstanceCount(fileInfoFieldPOList.get(i).getDataItemId(), true, this.getDefaultCode(), tokenId);

            } else {
                // Compensating deletes for this batch only; fields that existed before the import
                // are untouched.
                for (Long item : addFileInfoFieldIds) {
                    //回滚
                    ServiceUtil.getFileInfoFieldDao(this.getDefaultCode(), IFileInfoFieldDao.class).deleteFileInfoField(item);
                }
                throw new Exception("新增文件表字段失败");
            }
        }
    }

    /**
     * 将数据转换成文件表字段信息
     *
     * @param sheetData            excel表中数据
     * @param fileInfoTablePO      需要对应的文件表
     * @param tokenId              tokenId
     * @param userInfoDTO          用户信息
     * @param allRules             所有规则信息
     * @param sheetName            工作簿名称
     * @param sheetWithFields      其他工作簿的字段（在前面循环的工作簿数据）
     *
     * @return 返回导入结果
     */
    private Map<String, Object> convertToFileInfoFieldList(List<Map<String, String>> sheetData, FileInfoTablePO fileInfoTablePO, String tokenId, UserInfoDTO userInfoDTO, List<RuleConfigVO> allRules, String sheetName, Map<String, List<FileInfoFieldPO>> sheetWithFields) {
        //返回结果
        Map<String, Object> result = new HashMap<>();

        //导入成功数量
        Integer importCount = 0;
        //导入失败数量
        Integer errorRowCount = 0;

        //文件表字段数据
        List<FileInfoFieldPO> insertFileInfoFieldPOS = new ArrayList<>();

        // Registers this sheet's accepted-fields list before any row is checked, so field-code
        // duplicate checks also see rows accepted earlier in the same sheet.
        sheetWithFields.put(sheetName, insertFileInfoFieldPOS);

        //获取文件表字段信息
        List<FileInfoFieldPO> infoFieldPOListFromDb =
                ServiceUtil.getFileInfoFieldDao(this.getDefaultCode(), IFileInfoFieldDao.class).selectFileInfoFieldsByFileTableId(fileInfoTablePO.getFileTableId());
        //新增的数据元
        List<MetadataEntityDataItemDTO> dataItemDTOList = new ArrayList<>();

        //错误信息
        List<ErrorCellInfo> errorInfo = new ArrayList<>();
        //遍历数据
        for (int i = 0; i < sheetData.size(); i++) {
            Map<String, String> row = sheetData.get(i);
            // Null placeholders are blank rows; they are skipped but still advance i, keeping row
            // numbers aligned.
            if (row == null) continue;
            FileInfoFieldPO fileInfoFieldPO = new FileInfoFieldPO();
            MetadataEntityDataItemDTO metadataEntityDataItemDTO = new MetadataEntityDataItemDTO();

            //默认不是引用数据元
            fileInfoFieldPO.setIsReference(DCConst.FALSE);
            //数据元类型为原始
            metadataEntityDataItemDTO.setDataItemType("0");

            Boolean isHaveError = false;

            // rowIndex is passed as i + 1, and checkFieldError reports rowIndex + 1. For example,
            // i = 0 is reported as row 2, which accounts for a single header row above the data.
            List<ErrorCellInfo> checkResult = checkFieldError(fileInfoTablePO, fileInfoFieldPO, metadataEntityDataItemDTO, insertFileInfoFieldPOS, i + 1, row, tokenId, allRules, sheetData, infoFieldPOListFromDb, sheetWithFields, sheetName);
            if (!checkResult.isEmpty()) {
                errorRowCount++;
                isHaveError = true;
                errorInfo.addAll(checkResult);
            }

            if (!isHaveError) {
                importCount++;
                // No id means no existing data item was referenced, so a new one is created with a
                // generated id and queued for batch creation. Otherwise the field only references
                // the existing item.
                if (metadataEntityDataItemDTO.getDataItemId() == null) {
                    metadataEntityDataItemDTO.setDataItemId((Long) WorkerId.getNextId(Long.class));
                    dataItemDTOList.add(metadataEntityDataItemDTO);
                } else {
                    fileInfoFieldPO.setIsReference(DCConst.TRUE);
                }

                fileInfoFieldPO.setDataItemId(metadataEntityDataItemDTO.getDataItemId());
                fileInfoFieldPO.setIsDelete(DCConst.FALSE);
                fileInfoFieldPO.setOrganizationId(fileInfoTablePO.getOrganizationId());
                fileInfoFieldPO.setUserId(userInfoDTO.getUserId());
                fileInfoFieldPO.setFieldId((Long) WorkerId.getNextId(Long.class));
                fileInfoFieldPO.setFieldStatus(DCConst.FileFieldStatus.NONE);
                fileInfoFieldPO.setFileTableId(fileInfoTablePO.getFileTableId());
                //不是系统字段
                fileInfoFieldPO.setIsSystem(DCConst.FALSE);
                fileInfoFieldPO.setCreateTime(new Date());
                insertFileInfoFieldPOS.add(fileInfoFieldPO);
            }
        }

        // dataCount here is the sheet's list size, including the null placeholders for blank rows.
        result.put("dataCount", sheetData.size());
        result.put("needImportCount", importCount);
        result.put("errorRowCount", errorRowCount);

        // Any cell error fails the whole sheet; in that case only messages are returned and the
        // accepted fields of this sheet are discarded.
        if (!errorInfo.isEmpty()) {
            //导入失败
            result.put("isSuccess", false);
            List<String> errorMsgList = new ArrayList<>();
            for (int i = 0; i < errorInfo.size(); i++) {
                // Builds messages such as 工作簿【T】，第5行，第3列，msg, with the column number taken from
                // COMMON_FIELD_NAMES order.
                errorMsgList.add("工作簿【" + fileInfoTablePO.getFileTableCnName() + "】" + "，第" + errorInfo.get(i).getRowIndex() + "行，" + "第" + errorInfo.get(i).getColumnIndex() + "列，" + errorInfo.get(i).getMsg());
            }
            result.put("errorInfo", errorMsgList);
            return result;
        }

        //导入成功
        result.put("isSuccess", true);

        //文件表字段数据
        result.put("importFileInfoField", insertFileInfoFieldPOS);

        //新增的数据元列表
        result.put("importDataItem", dataItemDTOList);
        return result;
    }

    /**
     * 字段验证
     *
     * @param fileInfoTablePO      文件表信息
     * @param fileInfoFieldPO      文件表字段
     * @param row        excel中一行数据
     * @param rowIndex   行索引
     * @param tokenId    tokenId
     *
     * @return 返回错误信息
     */
    private List<ErrorCellInfo> checkFieldError(FileInfoTablePO fileInfoTablePO, FileInfoFieldPO fileInfoFieldPO, MetadataEntityDataItemDTO metadataEntityDataItemDTO, List<FileInfoFieldPO> insertFileInfoFieldPOS, int rowIndex, Map<String, String> row, String tokenId, List<RuleConfigVO> allRules, List<Map<String, String>> sheetData, List<FileInfoFieldPO> infoFieldPOListFromDb, Map<String, List<FileInfoFieldPO>> sheetWithItems, String sheetName) {

        List<ErrorCellInfo> errorInfo = new ArrayList<>();
        // Column numbers start at 1 and advance with each entry of COMMON_FIELD_NAMES, not with
        // the actual spreadsheet column position.
        int columnIndex = 1;

        List<String> fieldNames = new ArrayList<>(COMMON_FIELD_NAMES);
        // Read once per row and shared by the name, primary-key and required checks. Blank gives
        // 0, 是 gives 1, 否 gives 0, and any other text gives null.
        Integer isPrimaryKey = getBoolFieldValue(BUNINESS_PK_FIELD_NAME, row);

        //数据源信息
        DataSourceVO dataSourceVO = null;

        // The data source is fetched remotely for every row; only its database type is used, in
        // the physical-name uniqueness check.
        if (fileInfoTablePO.getDataSourceId() != null) {
            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), this.getDefaultCode(), tokenId).getObj();
        }

        // When the row names an existing data item, its properties are copied into the DTO. A
        // non-null dataItemId then makes blank cells inherit the item's values and skips data-type
        // validation.
        MetadataEntityDataItemVO metadataEntityDataItemVO = getMetadataEntityDataItemByDataItemCode(row, tokenId);
        if (metadataEntityDataItemVO != null) {
            BeanUtils.copyProperties(metadataEntityDataItemVO, metadataEntityDataItemDTO);
        }
        for (String name : fieldNames) {
            ErrorCellInfo errorCell = new ErrorCellInfo();
            errorCell.setColumnIndex(-1);
            // A column index of -1 marks no error; each check sets a real column index only on
            // failure, and only those cells are collected.
            errorCell.setRowIndex(rowIndex + 1);
            String value = row.get(name);

            errorCell = checkAllField(fileInfoFieldPO, metadataEntityDataItemDTO, fileInfoTablePO, value, errorCell, rowIndex, columnIndex, name, isPrimaryKey, dataSourceVO, insertFileInfoFieldPOS, row, tokenId, allRules, sheetData, infoFieldPOListFromDb, sheetWithItems, sheetName);

            // At most one message is kept per cell; when several sub-checks fail in one cell, the
            // later message overwrites the earlier one.
            if (errorCell.getColumnIndex() >= 0) errorInfo.add(errorCell);
            columnIndex++;
        }

        return errorInfo;

    }

    /**
     * 检查所有字段
     *
     * @param fileInfoFieldPO           文件表字段属性
     * @param metadataEntityDataItemDTO 对应数据元
     * @param value                     文件表字段中的字段值
     * @param errorCell                 错误信息
     * @param rowIndex                  行号
     * @param columnIndex               列号
     * @param name                      字段名称
     * @param isPrimaryKey              是否业务主键
     * @param dataSource                数据源
     * @return 错误提示信息
     */
    private ErrorCellInfo checkAllField(FileInfoFieldPO fileInfoFieldPO, MetadataEntityDataItemDTO metadataEntityDataItemDTO, FileInfoTablePO fileInfoTablePO, String value, ErrorCellInfo errorCell, int rowIndex, int columnIndex, String name, Integer isPrimaryKey, DataSourceVO dataSource, List<FileInfoFieldPO> fileInfoFieldPOList, Map<String, String> row, String tokenId, List<RuleConfigVO> allRules, List<Map<String, String>> sheetData, List<FileInfoFieldPO> infoFieldPOListFromDb, Map<String, List<FileInfoFieldPO>> sheetWithItems, String sheetName) {
        // Dispatches on the column header; headers outside these labels fall through without a
        // check.
        switch (name) {
            case "字段编码":
                errorCell = checkFieldCode(fileInfoFieldPO, fileInfoTablePO, value, errorCell, rowIndex, columnIndex, name, sheetData, sheetWithItems, sheetName);
                break;
            case "字段名称":
                // A blank name is filled from the referenced data item before validation, so such
                // rows still pass the non-empty check.
                if (StringUtils.isEmpty(value) && metadataEntityDataItemDTO.getDataItemId() != null)
                    value = metadataEntityDataItemDTO.getDataItemCnName();
                // Argument order: the current sheet's accepted fields are checked as in-sheet
                // duplicates, and the table's stored fields as already existing.
                errorCell = checkExcelFileInfoFieldName(fileInfoFieldPO, value, isPrimaryKey, errorCell, columnIndex, name, fileInfoFieldPOList, infoFieldPOListFromDb);
                break;
            case "字段说明":
                if (StringUtils.isEmpty(value) && metadataEntityDataItemDTO.getDataItemId() != null)
                    value = metadataEntityDataItemDTO.getDescription();
                if (StringUtils.hasText(value)) {
                    String msg = FieldValidateUtil.checkFieldDescriptionLength(value, name);
                    if (StringUtils.hasText(msg)) {
                        errorCell.setColumnIndex(columnIndex);
                        errorCell.setMsg(msg);
                    } else {
                        fileInfoFieldPO.setDescription(value);
                    }
                }
                break;
            case "物理字段名":
                if (StringUtils.isEmpty(value) && metadataEntityDataItemDTO.getDataItemId() != null)
                    value = metadataEntityDataItemDTO.getDataItemName();
                errorCell = checkDataItemName(fileInfoFieldPO, metadataEntityDataItemDTO, fileInfoTablePO, value, errorCell, columnIndex, name, isPrimaryKey, dataSource, fileInfoFieldPOList);
                break;
            case "数据类型":
                // Only new data items have their type cell validated; a referenced item keeps its
                // own type, length and scale, and the type cell is ignored.
                if (metadataEntityDataItemDTO.getDataItemId() == null) {
                    errorCell = FieldValidateUtil.checkDataType(metadataEntityDataItemDTO, value, errorCell, columnIndex, name);
                }
                // The field always takes type, length and scale from the DTO, whether they were
                // copied from the referenced item or left there by checkDataType.
                fileInfoFieldPO.setFieldType(metadataEntityDataItemDTO.getDataType());

                fileInfoFieldPO.setFieldLength(metadataEntityDataItemDTO.getDataLength());

                fileInfoFieldPO.setFieldScale(metadataEntityDataItemDTO.getDataScale());
                break;
            case BUNINESS_PK_FIELD_NAME:
                // Rejects only text other than 是 or 否, because blank already became 0. A primary
                // key is also marked required here.
                if (isPrimaryKey == null || (isPrimaryKey != 0 && isPrimaryKey != 1)) {
                    errorCell.setColumnIndex(columnIndex);
                    errorCell.setMsg(name + "的值有误");
                } else {
                    fileInfoFieldPO.setIsPrimaryKey(isPrimaryKey);
                    fileInfoFieldPO.setIsRequired(isPrimaryKey);
                }
                break;
            case "必填":
                Integer isRequired = null;
                // A business primary key forces required to 1 whatever the required cell says,
                // overriding the flag set in the previous column.
                if (isPrimaryKey != null && isPrimaryKey == 1) {
                    isRequired = isPrimaryKey;
                } else {
                    isRequired = getBoolFieldValue("必填", row);
                }
                if (isRequired == null || (isRequired != 0 && isRequired != 1)) {
                    errorCell.setColumnIndex(columnIndex);
                    errorCell.setMsg(name + "的值有误");
                } else {
                    fileInfoFieldPO.setIsRequired(isRequired);
                }
                break;
            case "值域":
                // Runs after the data-type column, so a new item already has its type when the
                // range is stored.
                errorCell = checkDataRange(fileInfoFieldPO, metadataEntityDataItemDTO, value, errorCell, columnIndex, tokenId);
                break;
            case "验证规则":
                errorCell = checkDataRule(fileInfoFieldPO, metadataEntityDataItemDTO, value, errorCell, columnIndex, allRules);
                break;
            case "数据元":
                errorCell = checkMetadataEntityDataItemCode(fileInfoFieldPO, value, errorCell, columnIndex, metadataEntityDataItemDTO, row);
                break;
            case ORDER_FIELD_NAME:
                errorCell = checkFileInfoFieldOrder(fileInfoFieldPO, value, errorCell, columnIndex, name, row, sheetData, infoFieldPOListFromDb);
                break;
            default:
                break;
        }
        return errorCell;
    }

    /**
     * Resolves the 、-separated rule names into a comma-separated id list, after checking that each
     * rule applies to the field's data type. Because this column is checked after the data-type
     * column, the type has already been set.
     */
    private ErrorCellInfo checkDataRule(FileInfoFieldPO fileInfoFieldPO, MetadataEntityDataItemDTO metadataEntityDataItemPO, String value, ErrorCellInfo errorCell, int columnIndex, List<RuleConfigVO> allRules) {
        // A blank cell inherits the referenced item's rule; a blank cell with a new item leaves no
        // rule.
        if (StringUtils.isEmpty(value) && metadataEntityDataItemPO.getDataItemId() != null) {
            fileInfoFieldPO.setDataRule(metadataEntityDataItemPO.getDataRule());
        } else if (!StringUtils.isEmpty(value)) {
            String errMsg = FieldValidateUtil.checkDataRule(value, allRules);
            if (!StringUtils.isEmpty(errMsg)) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg(errMsg);
            } else {
                // Example: 非空、长度 splits into two names, which are looked up by exact name in
                // allRules.
                String[] ruleStrs = value.split("、");
                String dataRuleStr = "";
                List<String> errorRules = new ArrayList<>();
                boolean isHaveScope = false;
                for (int i = 0; i < ruleStrs.length; i++) {
                    String ruleName = ruleStrs[i];
                    RuleConfigVO ruleConfigVO = allRules.stream().filter(r -> r.getName().equals(ruleName)).findFirst().orElse(null);
                    if (ruleConfigVO != null && ruleConfigVO.getScope() != null) {
                        // A rule with a non-null scope that lacks the field's type is collected. A
                        // rule with a null scope applies to every type.
                        if (!ruleConfigVO.getScope().contains(metadataEntityDataItemPO.getDataType())) {
                            errorRules.add(ruleName);
                            isHaveScope = true;
                        }
                    }
                }

                // Lists every non-applicable rule at once, for example 验证规则【长度】不适用对应字段.
                if(isHaveScope){
                    String str = org.apache.commons.lang3.StringUtils.join(errorRules,"、");
                    errMsg = "验证规则【" + str + "】不适用对应字段";
                }
                if (!StringUtils.isEmpty(errMsg)) {
                    errorCell.setColumnIndex(columnIndex);
                    errorCell.setMsg(errMsg);
                }else {
                    // Builds the id list in cell order; ids 11 and 12 become 11,12, stored on both
                    // the new data item and the field.
                    for (int i = 0; i < ruleStrs.length; i++) {
                        String ruleStr = ruleStrs[i];
                        RuleConfigVO ruleConfigVO = allRules.stream().filter(r -> r.getName().equals(ruleStr)).findFirst().orElse(null);
                        if (i != 0) dataRuleStr += ",";
                        dataRuleStr += ruleConfigVO.getId();
                    }
                    metadataEntityDataItemPO.setDataRule(dataRuleStr);
                    fileInfoFieldPO.setDataRule(dataRuleStr);
                }
            }
        }
        return errorCell;
    }

    /**
     * value and order both come from the order column, so the first branch needs a non-blank cell
     * and the second a blank one.
     */
    private ErrorCellInfo checkFileInfoFieldOrder(FileInfoFieldPO fileInfoFieldPO, String value, ErrorCellInfo errorCell, int columnIndex, String name, Map<String, String> row, List<Map<String, String>> sheetData, List<FileInfoFieldPO> fileInfoFieldPOListFromDb) {
        String order = row.get("序号");
        if (StringUtils.hasText(value) && StringUtils.hasText(order)) {
            Pattern pattern = Pattern.compile("^-?\\d+$");

            // Accepts optional minus and digits only; 3.0 would fail, but it was already
            // normalised to 3 during import.
            if (!pattern.matcher(order).matches()) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg(name + "的值有误");
            } else {
                // The stored order is offset by SYSTEM_FILE_SIZE, so a user's 1 becomes
                // SYSTEM_FILE_SIZE + 1.
                Integer reallyOrder = getReallyOrder(order);
                fileInfoFieldPO.setFieldOrder(reallyOrder);
                // Writes the stored value back into the row so later rows choosing an automatic
                // order see it as taken.
                row.put("序号", String.valueOf(reallyOrder));
            }
        } else if (StringUtils.isEmpty(order)) {
            String reallyOrder = getNotRepeatOrder(sheetData, fileInfoFieldPOListFromDb, order);
            fileInfoFieldPO.setFieldOrder(Integer.parseInt(reallyOrder));
            row.put("序号", reallyOrder);
        }
        return errorCell;
    }

    /**
     * Shifts a user order by a fixed constant. A non-numeric string throws, so callers validate it
     * with the integer pattern first.
     */
    private Integer getReallyOrder(String order) {
        return DCConst.MetadataDirectoryType.SYSTEM_FILE_SIZE + Integer.parseInt(order);
    }

    /**
     * value and dataItemCode are both the data-item cell. A code that resolved to nothing leaves
     * the DTO without an id, which is reported here.
     */
    private ErrorCellInfo checkMetadataEntityDataItemCode(FileInfoFieldPO fileInfoFieldPO, String value, ErrorCellInfo errorCell, int columnIndex, MetadataEntityDataItemDTO metadataEntityDataItemDTO, Map<String, String> row) {
        String dataItemCode = row.get("数据元");
        if (StringUtils.hasText(value) && StringUtils.hasText(dataItemCode)) {
            if (metadataEntityDataItemDTO == null || StringUtils.isEmpty(metadataEntityDataItemDTO.getDataItemId())) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg("对应数据元不存在");
            } else {
                fileInfoFieldPO.setDataItemId(metadataEntityDataItemDTO.getDataItemId());
                // The physical-name column is checked earlier and usually sets the field name, so
                // this only fills a name that is still empty.
                if (StringUtils.isEmpty(fileInfoFieldPO.getFieldName())) {
                    fileInfoFieldPO.setFieldName(metadataEntityDataItemDTO.getDataItemName());
                }
                fileInfoFieldPO.setIsReference(DCConst.TRUE);
            }
        }
        return errorCell;
    }

    /**
     * With an order that no stored field uses, that order is returned unchanged. Otherwise the
     * search starts at the stored maximum plus 1, or at 1 for a table with no fields.
     */
    private String getNotRepeatOrder(List<Map<String, String>> sheetData, List<FileInfoFieldPO> infoItemPOListFromDb, String order) {
        if (!StringUtils.isEmpty(order) && !infoItemPOListFromDb.stream().anyMatch(item -> item.getFieldOrder() == Integer.parseInt(order))) {
            return order;
        } else {
            Integer maxOrder = 1;
            if (!CollectionUtils.isEmpty(infoItemPOListFromDb)) {
                maxOrder = infoItemPOListFromDb.stream().map(FileInfoFieldPO::getFieldOrder).max(Integer::compareTo).get();
                maxOrder = maxOrder == null ? 1 : maxOrder + 1;
            }
            // Example: a largest stored order of 12 starts the search at 13; if some row's order
            // cell holds 13, the result is 14.
            return String.valueOf(recurveOrderIsRepeat(sheetData, maxOrder));
        }
    }

    /**
     * Returns the first value from order upward that no row's order cell equals. Recursion depth
     * grows with the run of taken consecutive values, which is bounded by the row count.
     */
    private int recurveOrderIsRepeat(List<Map<String, String>> sheetData, int order) {
        String orderStr = String.valueOf(order);
        // Null placeholders and rows without an order are ignored.
        if (!sheetData.stream().anyMatch(item -> (item != null && item.get("序号") != null && item.get("序号").equalsIgnoreCase(orderStr)))) {
            return order;
        } else {
            return recurveOrderIsRepeat(sheetData, order + 1);
        }
    }

    /**
     * A non-blank cell must be a known code-table code. Its id and level config go to both the
     * data item and the field, while a blank cell inherits from a referenced item.
     */
    private ErrorCellInfo checkDataRange(FileInfoFieldPO fileInfoFieldPO, MetadataEntityDataItemDTO metadataEntityDataItemPO, String value, ErrorCellInfo errorCell, int columnIndex, String tokenId) {
        if (!StringUtils.isEmpty(value)) {
            // Looks up the code table by its code as typed, exactly as given.
            MetadataCommonCodeVO metadataCommonCodePO = (MetadataCommonCodeVO) dataStandardClient.getMetadataCommonCodeByTableCode(value, this.getDefaultCode(), tokenId).getObj();
            if (metadataCommonCodePO != null) {
                Long rangeId = metadataCommonCodePO.getCodeTableId();
                metadataEntityDataItemPO.setDataRange(rangeId);

                String dataRangeConfig = getDataRangeConfig(metadataCommonCodePO.getCodeTableId(), tokenId);
                // An empty config string from getDataRangeConfig is stored as null.
                metadataEntityDataItemPO.setData_range_config(StringUtils.isEmpty(dataRangeConfig) ? null : dataRangeConfig);

                fileInfoFieldPO.setDataRange(rangeId);
                fileInfoFieldPO.setDataRangeConfig(StringUtils.isEmpty(dataRangeConfig) ? null : dataRangeConfig);

            } else {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg("值域信息【" + value + "】不存在");
            }
        } else if (metadataEntityDataItemPO.getDataItemId() != null) {
            fileInfoFieldPO.setDataRange(metadataEntityDataItemPO.getDataRange());
            fileInfoFieldPO.setDataRangeConfig(metadataEntityDataItemPO.getData_range_config());

        }
        return errorCell;
    }

    /**
     * Builds one JSON object per code-table level. For example, level 2 gives two objects for
     * levels 1 and 2, each with selected true and a null linkFieldId, which is written out because
     * of WriteMapNullValue. Zero levels give an empty string.
     */
    private String getDataRangeConfig(Long codeTableId, String tokenId) {
        // Unboxes the remote result directly, so the call must return an Integer.
        int level = (Integer) dataStandardClient.getMaxLevelByCodeTableId(codeTableId.toString(), "Standard", tokenId).getObj();
        if (level > 0) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = 0; i < level; i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("level", i + 1);
                jsonObject.put("selected", true);
                jsonObject.put("linkFieldId", null);
                list.add(jsonObject);
            }
            return JSON.toJSONString(list, SerializerFeature.WriteMapNullValue);
        } else {
            return "";
        }
    }

    /**
     * 验证物理字段名
     *
     * @param fileInfoFieldPO           文件表字段信息
     * @param metadataEntityDataItemDTO 数据元信息
     * @param fileTablePO               文件表信息
     * @param value                     字段值
     * @param errorCell                 错误信息
     * @param columnIndex               列号
     * @param name                      字段名称
     * @param isPrimaryKey              是否业务主键
     * @param dataSource                数据源
     * @param fileInfoFieldPOList       已有的所有字段
     */
    private ErrorCellInfo checkDataItemName(FileInfoFieldPO fileInfoFieldPO, MetadataEntityDataItemDTO metadataEntityDataItemDTO, FileInfoTablePO fileTablePO, String value, ErrorCellInfo errorCell, int columnIndex, String name, Integer isPrimaryKey, DataSourceVO dataSource, List<FileInfoFieldPO> fileInfoFieldPOList) {

        // Checks run in order: format, then the built-in-name check for primary keys, then
        // uniqueness. The first two return early, so only one message is produced.
        if (StringUtils.hasText(value)) {
            String errorMsg = FieldValidateUtil.checkFormatDataItemName(value);
            if (errorMsg != null) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg(errorMsg);
                return errorCell;
            }
            //检测物理字段名称是否可以为主键
            ResultEntity<Boolean> checkInfoItemNameIsSysField = checkFileInfoFieldNameIsSysFieldName(value, isPrimaryKey);
            // A result code equal to DCConst.FALSE is treated as success.
            if(!DCConst.FALSE.equals(checkInfoItemNameIsSysField.getCode())){
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg(checkInfoItemNameIsSysField.getMsg());
                return errorCell;
            }

            //数据源数据库类型
            String dbType = dataSource != null ? dataSource.getType() : null;
            // Uniqueness is checked against the table's stored fields through the remote check,
            // and against fields already accepted in this sheet.
            errorCell = checkDataItemName(name, value, isPrimaryKey, fileTablePO.getFileTableId(), dbType, fileInfoFieldPOList, errorCell, columnIndex);

            // The field name is set even when uniqueness failed; that row is then rejected, so the
            // value is never persisted. A referenced data item keeps its own physical name.
            if (metadataEntityDataItemDTO.getDataItemId() == null) {
                metadataEntityDataItemDTO.setDataItemName(value);
            }
            fileInfoFieldPO.setFieldName(value);

        } else {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(name + "不能为空");
        }
        return errorCell;
    }

    /**
     * fieldName receives the column header, used as the label in messages, and dataItemName the
     * physical name being checked.
     */
    private ErrorCellInfo checkDataItemName(String fieldName, String dataItemName, Integer isPrimaryKey, Long entityId, String dbType, List<FileInfoFieldPO> fileInfoFieldPOList, ErrorCellInfo errorCell, int columnIndex) {

        // A format message here can be overwritten by the in-use result below, since both write
        // the same cell.
        String errMsg = FieldValidateUtil.checkDataItemName(dataItemName, fieldName);
        if (StringUtils.hasText(errMsg)) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg(errMsg);
        }
        // Sends a one-element batch scoped to this table, its database type and the primary-key
        // flag; the result says whether the name is already in use.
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
        batchCheckDataItemNameParamDTO.setIsResources(DCConst.FALSE);
        ResultEntity<Boolean> isUseRet = ServiceUtil.getFileInfoFieldManager(this.getDefaultCode(), FileInfoFieldManager.class).checkDataItemNameIsUse(batchCheckDataItemNameParamDTO);
        Boolean isUse = (Boolean) isUseRet.getObj();
        // Only when the remote check says the name is free is it compared case-insensitively with
        // names accepted earlier in this sheet, so NAME and name collide.
        if (isUse != null && !isUse) {
            isUse = fileInfoFieldPOList.stream().filter(item -> dataItemName.equalsIgnoreCase(item.getFieldName())).count() > 0;
        }
        // A null answer is treated as a failed check and shows the remote message.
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
     * 验证字段名称
     *
     * @param fileInfoFieldPO     文件表字段信息
     * @param value               字段值
     * @param isPrimaryKey        是否业务主键
     * @param errorCell           错误信息
     * @param columnIndex         列号
     * @param name                字段名称
     * @param infoFieldPOList     已有字段名
     * @param fileInfoFieldPOList 已有文件表字段名
     */
    private ErrorCellInfo checkExcelFileInfoFieldName(FileInfoFieldPO fileInfoFieldPO, String value, Integer isPrimaryKey, ErrorCellInfo errorCell, int columnIndex, String name, List<FileInfoFieldPO> infoFieldPOList, List<FileInfoFieldPO> fileInfoFieldPOList) {

        // Checks run in order: non-empty, then length, then duplicates. The first failure returns,
        // so only one message is produced.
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

        // Case-insensitive match against fields already accepted in this sheet.
        if (infoFieldPOList.stream().anyMatch(item -> value.equalsIgnoreCase(item.getFieldCnName()))) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg("字段名称存在重复值");
        } else if (fileInfoFieldPOList.stream().anyMatch(item -> value.equalsIgnoreCase(item.getFieldCnName()))) {
            errorCell.setColumnIndex(columnIndex);
            errorCell.setMsg("字段名称【" + value + "】已存在");
        } else {
            fileInfoFieldPO.setFieldCnName(value);
        }

        return errorCell;
    }

    /**
     * 验证物理字段名称是等于文件表内置字段
     * @param fieldName    物理字段名称
     * @param isPrimaryKey 业务主键标识
     */
    private ResultEntity<Boolean> checkFileInfoFieldNameIsSysFieldName(String fieldName, Integer isPrimaryKey){
        // Only a business primary key is checked; a non-key field may share a built-in file-table
        // field name.
        if(DCConst.TRUE.equals(isPrimaryKey) && checkFileInfoFieldNameIsSysFieldName(fieldName)){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SAME_NAME_FILE_TABLE_SYNC.getCode(), DATA_ITEM_NAME + fieldName + CHECK_MSG);
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 物理字段名称是否等于文件表内置字段
     */
    private boolean checkFileInfoFieldNameIsSysFieldName(String infoItemName){
        return SysFieldHelper.fileSysFieldContains(infoItemName);
    }

    /**
     * 验证字段编码
     *
     * @param fileTablePO 文件表信息
     * @param value       字段值
     * @param errorCell   错误信息
     * @param rowIndex    行号
     * @param columnIndex 列号
     * @param name        字段名称
     * @return 错误提示信息
     */
    private ErrorCellInfo checkFieldCode(FileInfoFieldPO fileInfoFieldPO, FileInfoTablePO fileTablePO,
                                         String value, ErrorCellInfo errorCell, int rowIndex, int columnIndex,
                                         String name, List<Map<String, String>> sheetData,
                                         Map<String, List<FileInfoFieldPO>> sheetWithItems, String sheetName) {
        // The field code is optional; a blank code passes with no code set.
        if (StringUtils.hasText(value)) {

            List<String> fieldCodes = new ArrayList<>();
            fieldCodes.add(value);
            // Checks this one code against stored fields of the table's data category across all
            // tables in it, not only this table.
            ResultEntity<Boolean> isCodeExist = batchCheckFileInfoFieldCodeIsExist(fieldCodes, fileTablePO.getDataCategory(), fileTablePO.getFileTableName());
            // The helper's message is replaced with one naming this table.
            if (isCodeExist.getCode() != 0) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg("文件表中【" + fileTablePO.getFileTableCnName() + "】" + name + "【" + value + "】" + "已存在");
                return errorCell;
            }

            String errMsg = FieldValidateUtil.checkFieldCodeOrNameLength(value, name);
            if (StringUtils.hasText(errMsg)) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg(errMsg);
                return errorCell;
            }

            // After the store and length checks, looks for the same code in later rows of this
            // sheet and in fields accepted from sheets handled so far.
            errMsg = checkSameFileInfoFieldCode(name, value, sheetWithItems, sheetData, rowIndex, sheetName);

            if (StringUtils.hasText(errMsg)) {
                errorCell.setColumnIndex(columnIndex);
                errorCell.setMsg(errMsg);
            } else {
                fileInfoFieldPO.setFieldCode(value);
            }
        }
        return errorCell;
    }

    /**
     * Collects every sheet where the code clashes, for example 字段编码【a】在工作簿【S1、S2】已存在.
     */
    private String checkSameFileInfoFieldCode(String name, String value, Map<String, List<FileInfoFieldPO>> sheetWithItems, List<Map<String, String>> sheetData, Integer rowIndex, String curSheetName) {
        List<String> errorSheet = new ArrayList<>();
        // rowIndex arrives as i + 1 for list index i, so checkSame scans from index i + 2. An
        // equal code at i + 1 is caught when that row is checked against this sheet's accepted
        // fields.
        boolean isSame = StringUtils.hasText(checkSame(value, name, sheetData, rowIndex));
        if (isSame) errorSheet.add(curSheetName);
        Set<String> sheetNames = sheetWithItems.keySet();
        // The current sheet's accepted list is in this map as well, so a code accepted in an
        // earlier row of the same sheet also matches.
        for (String sheetName : sheetNames) {
            List<FileInfoFieldPO> fileInfoFieldPOList = sheetWithItems.get(sheetName);
            if (fileInfoFieldPOList == null || fileInfoFieldPOList.isEmpty()) continue;
            //字段编码可以为空，已加入的字段不一定有编码
            Boolean isExist = fileInfoFieldPOList.stream().filter(item -> value.equalsIgnoreCase(item.getFieldCode())).count() > 0;
            if (isExist) {
                errorSheet.add(sheetName);
            }
        }

        if (!errorSheet.isEmpty()) {
            return name + "【" + value + "】" + "在工作簿【" + String.join("、", errorSheet) + "】已存在";
        } else {
            return null;
        }
    }

    /**
     * Returns a duplicate message if a later non-null row has the same cell value, ignoring case.
     */
    private String checkSame(String value, String name, List<Map<String, String>> sheetData, int rowIndex) {

        // Only rows after rowIndex are scanned, so each pair is reported once, at the earlier row.
        for (int i = rowIndex + 1; i < sheetData.size(); i++) {
            if (sheetData.get(i) == null) continue;

            if (StringUtils.hasText(value) && value.equalsIgnoreCase(sheetData.get(i).get(name))) {
                return name + "存在重复数据";
            }
        }

        return null;
    }

    /**
     * 批量验证字段编码
     *
     * @param fieldCodes    字段编码
     * @param category      数据类别
     * @param fileTableName 文件表名
     */
    private ResultEntity<Boolean> batchCheckFileInfoFieldCodeIsExist(List<String> fieldCodes, Integer category, String fileTableName) {
        // An empty list counts as no conflict.
        if (fieldCodes.isEmpty()) {
            return ResultEntity.successMessage(true);
        }

        // Insertion order is kept so codes appear in the message in input order.
        Set<String> exist = new LinkedHashSet<>();
        // Duplicates within the given list are flagged without a database lookup. For example, [a,
        // a, b] flags a and queries only b; the comparison is case-sensitive.
        if (fieldCodes.size() > 1) {
            List<String> duplicate = fieldCodes.stream()
                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                    .entrySet()
                    .stream()
                    .filter(item -> item.getValue() > 1)
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            exist.addAll(duplicate);
        }

        // Each code not already flagged costs one database query.
        for (String fieldCode : fieldCodes) {
            if (!exist.contains(fieldCode) && checkFileInfoFieldCodeIsExist(fieldCode, category, null)) {
                exist.add(fieldCode);
            }
        }

        if (exist.isEmpty()) {
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_CODE_EXIST.getCode(),
                    "文件表【" + fileTableName + "】中" + FIELD_CODE + String.join("、", exist) + IS_EXIST);
        }
    }

    /**
     * 判断字段编码是否存在
     *
     * @param fieldCode  字段编码
     * @param category 数据类别
     * @param infoItemId 字段id
     */
    private boolean checkFileInfoFieldCodeIsExist(String fieldCode, Integer category, Long infoItemId) {
        // Blank codes never count as existing.
        if (StringUtils.isEmpty(fieldCode)) return false;

        List<Long> fieldIdsByCode = ServiceUtil.getFileInfoFieldDao(this.getDefaultCode(), IFileInfoFieldDao.class).getFieldIdsByCodeAndCategory(fieldCode, category);
        // With no field id, any stored field with the code in that category counts as a conflict.
        if (infoItemId == null) {
            return fieldIdsByCode.size() > 0;
        }

        // With a field id, that field's own row is excluded, so a field does not clash with
        // itself.
        return fieldIdsByCode.stream().anyMatch(item -> !infoItemId.equals(item));
    }

    /**
     * A blank data-item cell returns null, which makes the row create a new data item.
     */
    private MetadataEntityDataItemVO getMetadataEntityDataItemByDataItemCode(Map<String, String> row, String tokenId) {
        String dataItemCode = row.get("数据元");
        if (StringUtils.hasText(dataItemCode) && StringUtils.hasText(dataItemCode)) {
            return (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemByDataItemCode(dataItemCode, this.getDefaultCode(), tokenId).getObj();
        }
        return null;
    }

    /**
     * Maps the cell to 0 or 1, or null for invalid text; values must match 是 or 否 exactly, so
     * surrounding spaces make them invalid.
     */
    private Integer getBoolFieldValue(String fieldName, Map<String, String> row) {
        Integer result = null;
        try {
            // Blank means 否, so both the primary-key and required flags default to 0.
            if (StringUtils.isEmpty(row.get(fieldName))) {
                result = 0;
            } else if (!StringUtils.isEmpty(row.get(fieldName)) && PRIMARY_KEY_VALUES.indexOf(row.get(fieldName)) > -1) {
                result = (row.get(fieldName).equals("是") ? 1 : 0);
            } else if (!StringUtils.isEmpty(row.get(fieldName)) && !PRIMARY_KEY_VALUES.contains(row.get(fieldName))) {
                result = null;
            }
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    /**
     * 获取工作簿
     *
     * @param workbook       工作簿
     * @param file           excel流
     * @param fileInfoTablePO 文件表信息
     * @param platCode       平台编码
     * @return 返回信息
     */
    private ResultEntity getFileInfoTableWithSheet(Workbook workbook, MultipartFile file, FileInfoTablePO fileInfoTablePO, String platCode) throws Exception {
        // Sheet validation errors are collected per sheet name; the data map stays null until a
        // matching sheet is found.
        Map<String, String> errorMap = new HashMap<>();
        Map<FileInfoTablePO, List<LinkedHashMap<String, String>>> fileInfoTableWithSheet = null;

        boolean isHaveSheet = true;
        int sheetIndex = 0;
        // Walks sheets by index until getSheetAt fails or returns null; out-of-range indexes end
        // the loop through the catch.
        while (isHaveSheet) {
            String sheetName = null;
            try {
                Sheet sheet = workbook.getSheetAt(sheetIndex);
                if (sheet == null) {
                    isHaveSheet = false;
                    break;
                } else {
                    sheetName = sheet.getSheetName();
                }
            } catch (Exception ex) {
                isHaveSheet = false;
            }
            // Only a sheet whose name equals the table's Chinese name is read; other sheets are
            // ignored.
            if (fileInfoTablePO != null && isHaveSheet && !StringUtils.isEmpty(sheetName) && sheetName.equals(fileInfoTablePO.getFileTableCnName())) {
                if (fileInfoTableWithSheet == null) {
                    fileInfoTableWithSheet = new HashMap<>();
                }
                // Re-reads the uploaded file's stream for this sheet; rows come back as maps keyed
                // by column header.
                List<LinkedHashMap<String, String>> sheetData = ExcelUtil.readExcel(file.getInputStream(), sheetName);

                //检查工作簿字段的完整性
                if (!sheetData.isEmpty()) {
                    //验证表内字段
                    String sheetFieldValidateStr = validateSheetFields(sheetData, platCode);
                    if (!StringUtils.isEmpty(sheetFieldValidateStr)) {
                        errorMap.put(sheetName, sheetFieldValidateStr);
                    }
                    // The sheet is stored even when its columns failed validation, but the error
                    // return below then takes precedence.
                    fileInfoTableWithSheet.put(fileInfoTablePO, sheetData);
                }
            }
            sheetIndex++;
        }
        // Only the failing sheet names reach this message; the column list stored per sheet is not
        // included.
        if (!errorMap.isEmpty()) {
            Set<String> keys = errorMap.keySet();
            String errorSheets = String.join("，", keys);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IMPORT_EXCEL_DATA_GET_SHEET_FIELD_ERROR.getCode(),
                    "导入失败，原因：获取需要导入的工作簿【" + errorSheets + "】字段信息缺失");
        }
        // A null map means no sheet matched; the caller turns that into the no-sheet error.
        return ResultEntity.successMessage(fileInfoTableWithSheet);
    }

    /**
     * 判断是否有重复的值
     *
     * @param sheetData 工作簿数据
     * @param platCode       平台编码
     */
    private String checkHaveRepeatValue(List<Map<String, String>> sheetData, String platCode) {

        // Reports 字段名称 values that occur more than once, with exact, case-sensitive matching; a
        // missing name counts as the value null.
        Set<String> repeatFieldCnNameValues = new HashSet<>();
        Set<String> fieldCnNameValues = new HashSet<>();
        for (Map<String, String> data : sheetData) {
            if (data == null) continue;
            String fieldCnName = data.get("字段名称");
            if (fieldCnNameValues.contains(fieldCnName)) {
                repeatFieldCnNameValues.add(fieldCnName);
            } else {
                fieldCnNameValues.add(fieldCnName);
            }
        }

        if (repeatFieldCnNameValues.size() > 0) {
            return "【字段名称】【" + String.join("，", repeatFieldCnNameValues) + "】存在重复值";
        }
        return "";
    }

    /**
     * 验证工作簿中的字段的完整性
     *
     * @param sheetData 工作簿数据
     * @param platCode       平台编码
     * @return 返回信息
     */
    private String validateSheetFields(List<LinkedHashMap<String, String>> sheetData, String platCode) {


        // The header set is taken from the last non-null row, as all rows of a sheet share the
        // header keys.
        Map<String, String> firstRow = null;

        //取最后一个非空行的列头
        for (Map<String, String> data : sheetData) {
            if (data == null) continue;
            firstRow = data;
        }

        // A sheet with no usable rows passes this check.
        if (firstRow == null) return "";

        Set<String> keys = firstRow.keySet();

        List<String> fieldNames = new ArrayList<>();
        List<String> defectFields = new ArrayList<>();
        fieldNames.addAll(COMMON_FIELD_NAMES);

        Collections.replaceAll(fieldNames, "对应数据元", "对应数据元物理字段名");

        // Every entry of COMMON_FIELD_NAMES must be a header; missing ones are listed, for example
        // 【必填，值域】不存在.
        for (String name : fieldNames) {
            if (!keys.contains(name)) {
                defectFields.add(name);
            }
        }

        if (!defectFields.isEmpty()) {
            return "【" + String.join("，", defectFields) + "】" + "不存在";
        }

        return "";
    }

    /**
     * excel下载模板
     *
     * @param response    响应流
     * @param file        文件流
     * @param fileTableId 文件表id
     * @return 返回信息
     */
    @Override
    public ResultEntity<String> downLoadExcelTemplate(HttpServletResponse response, MultipartFile file, Long fileTableId, Integer nodeType, Integer dataCategory, String platCode, String tokenId) {

        // The uploaded file acts as the template; it is written back with its first sheet renamed
        // after the table, so a later import finds the sheet by name.
        FileInfoTablePO fileInfoTable = ServiceUtil.getFileInfoTableDao(this.getDefaultCode(), IFileInfoTableDao.class).selectFileInfoTable(fileTableId);
        if (fileInfoTable != null) {
            XSSFWorkbook workbook = null;
            try {
                workbook = new XSSFWorkbook(file.getInputStream());
                workbook.setSheetName(0, fileInfoTable.getFileTableCnName());

                // Without a response nothing is written, and the workbook is still closed in
                // finally.
                if (response == null) return null;
                response.setContentType("application/vnd.ms-excel;charset=utf-8");
                // The file name's GB2312 bytes are carried as ISO-8859-1 characters so the header
                // passes them through byte for byte.
                response.setHeader("Content-Disposition", "attachment;filename=\""
                        + new String((file.getOriginalFilename()).getBytes("gb2312"), "ISO8859-1") + "\"");
                try (OutputStream out = response.getOutputStream()) {
                    workbook.write(out);
                }
                // Returns null because the body has already been written to the response stream.
                return null;
            } catch (Exception ex) {
                logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "从文件流中读取excel异常", platCode, tokenId);
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_ERROR_FIELD.getCode(), StatusCodeEnum.DATA_STANDARD_IMPORT_EXCEL_DATA_ERROR_FIELD.getMessage());
            } finally {
                if (workbook != null) {
                    try {
                        workbook.close();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            // A missing table picks one of two messages by node type, 1 versus any other value.
            if (nodeType.equals(1)) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_NO_TABLE_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_NO_TABLE_FAILED.getMessage());
            } else {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_NO_TABLES_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_NO_TABLES_FAILED.getMessage());
            }
        }
    }

    /**
     * Errors are not written locally; they are sent as a message carrying the stack trace, the
     * text, the platform code, the token and the current module code.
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
        // Publishes through RabbitMQUtil under the name DC.Standard.log; delivery depends on the
        // broker and is not confirmed here.
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }
}
