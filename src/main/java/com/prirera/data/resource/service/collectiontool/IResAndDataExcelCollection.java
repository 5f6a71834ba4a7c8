/*
 * Declares paired operations, one suffixed ForRes and one ForData, with matching parameter lists.
 * The pairs cover name checks, template download by template or by directory and name, import,
 * sheet saving and export. Unlike IExcelCollection, none of these take an Integer type; the suffix
 * chooses the target instead. Methods producing files receive the HttpServletResponse and write
 * the workbook into it. Check, download and import all locate the template by directoryId and
 * templateName, so one pair of values links those steps.
 */
package com.prirera.data.resource.service.collectiontool;

import com.prirera.data.center.entity.dto.resource.metadata.DataBrowseQueryDTO;
import com.prirera.data.resource.entity.dto.collectiontool.SaveExcelSheetParamDTO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface IResAndDataExcelCollection {

    /**
     * 校验excel模板名称是否重名
     *
     * @param directoryId
     * @param templateName
     * @param userId
     * @return true:重名  false:不重名
     */
    ResultEntity<String> checkTemplateForRes(Long directoryId, String templateName, String userId, Map lastRowItemMap, Boolean isFillData);


    /**
     * Data counterpart of checkTemplateForRes, with the same parameters and the same true/false
     * reading of the returned String.
     */
    ResultEntity<String> checkTemplateForData(Long directoryId, String templateName, String userId, Map lastRowItemMap, Boolean isFillData);

    /**
     * 根据目录id和模板名称校验excel模板名称是否重名
     *
     * @param directoryId
     * @param userId
     * @param templateName
     * @return true:重名  false:不重名
     */
    ResultEntity<String> checkTemplateByDirectoryIdForRes(Long directoryId, String userId, String templateName);

    /**
     * Data counterpart of checkTemplateByDirectoryIdForRes; only directoryId, userId and
     * templateName are used to find the template.
     */
    ResultEntity<String> checkTemplateByDirectoryIdForData(Long directoryId, String userId, String templateName);

    /**
     * 根据目录id模板id下载模板
     *
     * @param response
     * @param directoryId
     * @param templateName
     * @param userId
     * @param lastRowItemMap
     * @param isFillData
     * @return
     */
    ResultEntity<String> downLoadExcelTemplateForRes(HttpServletResponse response, Long directoryId, String templateName, String userId, Map lastRowItemMap, Boolean isFillData);

    /**
     * Data counterpart of downLoadExcelTemplateForRes; lastRowItemMap and isFillData are passed
     * through unchanged in the signature.
     */
    ResultEntity<String> downLoadExcelTemplateForData(HttpServletResponse response, Long directoryId, String templateName, String userId, Map lastRowItemMap, Boolean isFillData);

    /**
     * 根据目录id和模板名称下载模板
     *
     * @param response
     * @param directoryId
     * @param templateName
     * @param userId
     * @return
     */
    ResultEntity<String> downLoadExcelTemplateByDirectoryIdForRes(HttpServletResponse response, Long directoryId, String templateName, String userId);

    /**
     * Data counterpart of downLoadExcelTemplateByDirectoryIdForRes, without the lastRowItemMap and
     * isFillData inputs that the other download pair takes.
     */
    ResultEntity<String> downLoadExcelTemplateByDirectoryIdForData(HttpServletResponse response, Long directoryId, String templateName, String userId);


    /**
     * Reads the uploaded workbook against the template named by directoryId and templateName. It
     * returns a raw ResultEntity, so callers cannot rely on a declared payload type.
     */
    ResultEntity importExcelByDirectoryIdForRes(HttpServletResponse response, MultipartFile multipartFile, Long directoryId, String templateName, String userId);

    /**
     * Data counterpart of importExcelByDirectoryIdForRes, with identical parameters and the same
     * raw ResultEntity return.
     */
    ResultEntity importExcelByDirectoryIdForData(HttpServletResponse response, MultipartFile multipartFile, Long directoryId, String templateName, String userId);

    /**
     * 保存sheet页
     */
    ResultEntity<Boolean> saveExcelSheetsForRes(SaveExcelSheetParamDTO templateParam,String userId);

    /**
     * 保存sheet页
     */
    ResultEntity<Boolean> saveExcelSheetsForData(SaveExcelSheetParamDTO templateParam,String userId);


    /**
     * Exports data chosen by the DataBrowseQueryDTO into a workbook written to the response,
     * located by directoryId and templateName.
     */
    ResultEntity<String> exportToExcelByDirectoryIdForData(DataBrowseQueryDTO queryDTO, HttpServletResponse response, Long directoryId, String templateName, String userId);
    /**
     * Resource counterpart of exportToExcelByDirectoryIdForData, with identical parameters.
     */
    ResultEntity<String> exportToExcelByDirectoryIdForRes(DataBrowseQueryDTO queryDTO, HttpServletResponse response, Long directoryId, String templateName, String userId);



}
