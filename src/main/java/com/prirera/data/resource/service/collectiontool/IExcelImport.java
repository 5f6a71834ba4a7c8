/*
 * Declares three entry points that read an uploaded workbook against a directory and a template
 * name and return the resulting ExcelDetailsVO in a ResultEntity. Each receives the sheet records
 * to match against and an isUpdate flag. The first also takes an Integer type, while the other two
 * are fixed variants whose names mark a data or a resource target.
 */
package com.prirera.data.resource.service.collectiontool;

import com.prirera.data.resource.entity.po.collectiontool.ExcelSheetPO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelDetailsVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface IExcelImport {

    ResultEntity<ExcelDetailsVO> importExcel(HttpServletResponse response, MultipartFile multipartFile, Long directoryId, String templateName, String userId, Boolean isUpdate, List<ExcelSheetPO> excelSheetPOS, Integer type);

    ResultEntity<ExcelDetailsVO> importExcelForData(HttpServletResponse response, MultipartFile multipartFile, Long directoryId, String templateName, String userId, Boolean isUpdate, List<ExcelSheetPO> excelSheetPOS);

    ResultEntity<ExcelDetailsVO> importExcelForRes(HttpServletResponse response, MultipartFile multipartFile, Long directoryId, String templateName, String userId, Boolean isUpdate, List<ExcelSheetPO> excelSheetPOS);
}
