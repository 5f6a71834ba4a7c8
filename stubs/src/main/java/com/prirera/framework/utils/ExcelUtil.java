package com.prirera.framework.utils;

import com.prirera.framework.entity.dto.excel.ExcelFieldConfigDTO;
import com.prirera.framework.entity.dto.excel.ExcelSheetConfigDTO;
import com.prirera.framework.entity.dto.excel.ExcelWorkbookConfigDTO;
import com.prirera.framework.entity.enums.ECControllerTypeMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Replacement of the maker's library class com.prirera.framework.utils.ExcelUtil: only the members this service calls.
 */
public class ExcelUtil {

    /**
     * Longest value list Excel accepts written directly into a list validation; longer lists are put on
     * a hidden sheet.
     */
    private static final int MAX_EXPLICIT_LIST_LENGTH = 255;

    private static final String LIST_SHEET_NAME = "_dropdown";

    /**
     * A workbook with one sheet per sheet config: the header row (row 0) holds each column's name at its
     * index, drop-down columns get a list validation over their rows, and the sheet's data rows (keyed by
     * column name) follow from row 1.
     */
    public static XSSFWorkbook createExcel(ExcelWorkbookConfigDTO workbookConfig) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFCellStyle headStyle = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        font.setBold(true);
        headStyle.setFont(font);
        if (workbookConfig.getSheets() == null) {
            return workbook;
        }
        for (ExcelSheetConfigDTO sheetConfig : workbookConfig.getSheets()) {
            XSSFSheet sheet = sheetConfig.getSheetName() == null ? workbook.createSheet() : workbook.createSheet(sheetConfig.getSheetName());
            int sheetIndex = workbook.getSheetIndex(sheet);
            createSheetColumns(workbook, sheetIndex, 0, null, sheetConfig, headStyle, null);
            List<ExcelFieldConfigDTO> fields = sheetConfig.getExcelFields() == null ? new ArrayList<>() : sheetConfig.getExcelFields();
            if (sheetConfig.getData() != null) {
                int rowIndex = 1;
                for (Map<String, Object> data : sheetConfig.getData()) {
                    Row row = getOrCreateRow(sheet, rowIndex++);
                    for (ExcelFieldConfigDTO field : fields) {
                        setCellValue(row.createCell(field.getCellIndex()), data.get(field.getCellName()));
                    }
                }
            }
            for (ExcelFieldConfigDTO field : fields) {
                sheet.setColumnWidth(field.getCellIndex(), 20 * 256);
            }
        }
        // the hidden list sheet, when made, must not be the active one
        if (workbook.getNumberOfSheets() > 0) {
            workbook.setActiveSheet(0);
        }
        return workbook;
    }

    /**
     * Writes the columns of the sheet config into the existing sheet at sheetIndex: the header cell of each
     * column in row beginRow with headStyle, empty body cells with bodyStyle in the rows after it up to
     * endRow (none when endRow is null), and the drop-down validations.
     */
    public static XSSFWorkbook createSheetColumns(XSSFWorkbook workbook, int sheetIndex, int beginRow, Integer endRow,
                                                  ExcelSheetConfigDTO sheetConfig, XSSFCellStyle headStyle, XSSFCellStyle bodyStyle) {
        XSSFSheet sheet = workbook.getSheetAt(sheetIndex);
        if (sheetConfig.getExcelFields() == null) {
            return workbook;
        }
        Row headRow = getOrCreateRow(sheet, beginRow);
        for (ExcelFieldConfigDTO field : sheetConfig.getExcelFields()) {
            Cell headCell = headRow.createCell(field.getCellIndex());
            headCell.setCellValue(field.getCellName());
            if (headStyle != null) {
                headCell.setCellStyle(headStyle);
            }
            if (endRow != null) {
                for (int i = beginRow + 1; i <= endRow; i++) {
                    Cell cell = getOrCreateRow(sheet, i).createCell(field.getCellIndex());
                    if (bodyStyle != null) {
                        cell.setCellStyle(bodyStyle);
                    }
                }
            }
            if (ECControllerTypeMode.DropDownList.equals(field.getControllerType())
                    && field.getDropDownList() != null && !field.getDropDownList().isEmpty()) {
                addDropDownList(workbook, sheet, field);
            }
        }
        return workbook;
    }

    /**
     * The rows of the named sheet after its header row (row 0), each as header name -> cell text, every
     * header present. Blank rows between data rows are kept (with empty texts) so that list index i is
     * sheet row i + 1; blank rows after the last data row are left out.
     */
    public static List<LinkedHashMap<String, String>> readExcel(InputStream inputStream, String sheetName) throws IOException {
        List<LinkedHashMap<String, String>> result = new ArrayList<>();
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {
            Sheet sheet = workbook.getSheet(sheetName);
            if (sheet == null) {
                return result;
            }
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            DataFormatter formatter = new DataFormatter();
            Row headRow = sheet.getRow(0);
            if (headRow == null) {
                return result;
            }
            List<String> headers = new ArrayList<>();
            for (int i = 0; i < headRow.getLastCellNum(); i++) {
                headers.add(getCellText(headRow.getCell(i), formatter, evaluator).trim());
            }
            int lastDataRow = 0;
            List<LinkedHashMap<String, String>> rows = new ArrayList<>();
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                LinkedHashMap<String, String> rowData = new LinkedHashMap<>();
                boolean blank = true;
                for (int i = 0; i < headers.size(); i++) {
                    if (headers.get(i).isEmpty()) {
                        continue;
                    }
                    String text = row == null ? "" : getCellText(row.getCell(i), formatter, evaluator);
                    if (!text.trim().isEmpty()) {
                        blank = false;
                    }
                    rowData.put(headers.get(i), text);
                }
                rows.add(rowData);
                if (!blank) {
                    lastDataRow = r;
                }
            }
            result.addAll(rows.subList(0, lastDataRow));
        }
        return result;
    }

    /**
     * Whether the workbook in the stream has a sheet of that name.
     */
    public static boolean isExistSheet(InputStream inputStream, String sheetName) throws IOException {
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {
            return workbook.getSheet(sheetName) != null;
        }
    }

    /**
     * Puts the text as the comment of the cell (rowIndex, columnIndex), creating the row and cell if
     * needed and replacing an earlier comment.
     */
    public static void setCellComment(Sheet sheet, int rowIndex, int columnIndex, String commentText) {
        Cell cell = getOrCreateRow(sheet, rowIndex).getCell(columnIndex);
        if (cell == null) {
            cell = sheet.getRow(rowIndex).createCell(columnIndex);
        }
        if (cell.getCellComment() != null) {
            cell.removeCellComment();
        }
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        ClientAnchor anchor = sheet.getWorkbook().getCreationHelper().createClientAnchor();
        anchor.setCol1(columnIndex);
        anchor.setCol2(columnIndex + 3);
        anchor.setRow1(rowIndex);
        anchor.setRow2(rowIndex + 3);
        Comment comment = drawing.createCellComment(anchor);
        comment.setString(sheet.getWorkbook().getCreationHelper().createRichTextString(commentText));
        cell.setCellComment(comment);
    }

    /**
     * The workbook as .xlsx bytes.
     */
    public static byte[] toByteArray(XSSFWorkbook workbook) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return out.toByteArray();
    }

    private static Row getOrCreateRow(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    private static void addDropDownList(XSSFWorkbook workbook, XSSFSheet sheet, ExcelFieldConfigDTO field) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        List<String> values = field.getDropDownList();
        DataValidationConstraint constraint;
        if (String.join(",", values).length() <= MAX_EXPLICIT_LIST_LENGTH) {
            constraint = helper.createExplicitListConstraint(values.toArray(new String[0]));
        } else {
            XSSFSheet listSheet = workbook.getSheet(LIST_SHEET_NAME);
            if (listSheet == null) {
                listSheet = workbook.createSheet(LIST_SHEET_NAME);
                workbook.setSheetHidden(workbook.getSheetIndex(listSheet), true);
            }
            // one column of the list sheet per list
            int column = listSheet.getRow(0) == null ? 0 : listSheet.getRow(0).getLastCellNum();
            for (int i = 0; i < values.size(); i++) {
                getOrCreateRow(listSheet, i).createCell(column).setCellValue(values.get(i));
            }
            String letter = org.apache.poi.ss.util.CellReference.convertNumToColString(column);
            constraint = helper.createFormulaListConstraint("'" + LIST_SHEET_NAME + "'!$" + letter + "$1:$" + letter + "$" + values.size());
        }
        int first = field.getBeginRowIndex() == null ? 1 : field.getBeginRowIndex();
        int last = field.getEndRowIndex() == null ? first : field.getEndRowIndex();
        CellRangeAddressList range = new CellRangeAddressList(first, last, field.getCellIndex(), field.getCellIndex());
        DataValidation validation = helper.createValidation(constraint, range);
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }

    private static void setCellValue(Cell cell, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Number && value.toString().replaceAll("[-.]", "").length() <= 15) {
            // longer numbers (e.g. generated ids) would lose digits as a double, so they are written as text
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
        } else {
            cell.setCellValue(value.toString());
        }
    }

    private static String getCellText(Cell cell, DataFormatter formatter, FormulaEvaluator evaluator) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        if (type == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            Date date = cell.getDateCellValue();
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return formatter.formatCellValue(cell, evaluator);
    }
}
