package com.prirera.data.resource.service.file;

import com.prirera.framework.entity.entity.ResultEntity;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * Excel import of file information fields. Both methods take the upload, the rows, cols and type
 * values, and the servlet response.
 */
public interface IImportFileInfoField {

    /**
     * 放校验过的文件并插入数据
     *
     * @param response
     * @param file
     * @param tableId
     * @return
     */
    ResultEntity importFileInfoFieldByExcel(HttpServletResponse response, MultipartFile file, Long tableId, Integer rows,
                                                                Integer cols, String type, String loginName);

    /**
     * 下载导入的模板
     *
     * @param response
     * @param file
     * @param tableId
     * @param rows
     * @param cols
     * @param type
     * @param dataSourceCode
     * @return ResultEntity<String>
     */
    ResultEntity<String> downLoadExcelTemplate(HttpServletResponse response, MultipartFile file,
                                               Long tableId, Integer rows,
                                               Integer cols, String type, String dataSourceCode);
}
