/*
 * Lombok @Data state of an Excel read: parsed rows per sheet, sheet configs, the error file as
 * bytes or as a stream, success and error counts, the error list, and the failing and succeeding
 * row numbers per sheet config.
 */
package com.prirera.data.resource.entity.dto.collectiontool;

import com.prirera.data.resource.entity.po.collectiontool.ExcelSheetPO;
import com.prirera.framework.entity.dto.excel.ExcelSheetConfigDTO;
import lombok.Data;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

@Data
public class ExcelReaderParameter {
    // sheet name -> rows
    private Map<String, List<Map<String, Object>>> dataSouce;
    /**
     * Keyed by ExcelSheetPO, so lookups depend on that class's equals and hashCode.
     */
    private Map<ExcelSheetPO, ExcelSheetConfigDTO> validColumn;
    private byte[] errorFileBytes;
    private InputStream errorFileStream;
    private Integer successRowCount;
    private Integer errorRowCount;
    private List<ErrorModel> errorMessages;
    /**
     * Keyed by ExcelSheetConfigDTO; successRowNum works the same way, so both maps rely on that
     * type's equals and hashCode.
     */
    private Map<ExcelSheetConfigDTO, List<Integer>> failRowNum;
    private Map<ExcelSheetConfigDTO, List<Integer>> successRowNum;
}
