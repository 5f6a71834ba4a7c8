package com.prirera.dcbase.util.thumbnail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.thumbnail.ExcelThumbnailUtil: only the members
 * this service calls.
 * No office renderer runs here (the maker's went through the office-preview service with the token): the thumbnail is
 * a plain rendered first-page stand-in image, the file name and the first rows of the first sheet (.xls or .xlsx, read
 * with POI), cells separated by " | ".
 */
public class ExcelThumbnailUtil {

    private static final int MAX_ROWS = 40;

    public static void generateThumbnail(String sourcePath, String thumbnailPath, String tokenId) {
        File source = new File(sourcePath);
        List<String> lines = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(source, null, true)) {
            if (workbook.getNumberOfSheets() > 0) {
                Sheet sheet = workbook.getSheetAt(0);
                DataFormatter formatter = new DataFormatter();
                for (Row row : sheet) {
                    if (lines.size() >= MAX_ROWS) {
                        break;
                    }
                    List<String> cells = new ArrayList<>();
                    for (Cell cell : row) {
                        cells.add(formatter.formatCellValue(cell));
                    }
                    lines.add(String.join(" | ", cells));
                }
            }
            OfficePageImage.write(source.getName(), lines, thumbnailPath);
        } catch (IOException e) {
            throw new UncheckedIOException("生成Excel缩略图失败：" + sourcePath, e);
        }
    }
}
