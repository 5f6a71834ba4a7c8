/*
 * Declares the service contract for spreadsheet-based collection templates. It covers listing
 * templates, checking names, creating, updating and deleting templates and their sheet pages,
 * downloading blank or pre-filled templates, importing filled workbooks and exporting data. Most
 * methods wrap their answer in a ResultEntity. Download, import and export methods also receive
 * the HttpServletResponse, so the implementation writes the file into the response itself. Two
 * helper methods carry the shared workbook logic: getExcelTemplate builds an XSSFWorkbook from a
 * template record and its sheet records, and getExcelSheetConfig turns sheet records into
 * per-sheet configuration objects. An Integer type argument travels through most operations and
 * into these helpers.
 */
package com.prirera.data.resource.service.collectiontool;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DataBrowseQueryDTO;
import com.prirera.data.resource.entity.dto.collectiontool.AddExcelTemplateDTO;
import com.prirera.data.resource.entity.dto.collectiontool.ExcelTemplateDTO;
import com.prirera.data.resource.entity.dto.collectiontool.SaveExcelSheetParamDTO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelSheetPO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelTemplatePO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelDetailsVO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelSheetVO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelTemplateVO;
import com.prirera.data.resource.service.collectiontool.impl.ExcelImportContext;
import com.prirera.framework.entity.dto.excel.ExcelSheetConfigDTO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.web.multipart.MultipartFile;

public interface IExcelCollection {

    /**
     * 查询数据采集工具模板列表
     */
    ResultEntity<List<ExcelTemplateVO>> getCollectionTemplates(DCQueryModelDTO queryParam);

    /**
     * 校验excel模板名称是否重名 true:重名,false:不重名
     */
    ResultEntity<String> checkTemplate(Long directoryId, String userId, String templateName, Map lastRowItemMap, Boolean isFillData, Integer type);

    /**
     * 根据目录id和模板名称校验excel模板名称是否重名 true:重名,false:不重名
     */
    ResultEntity<String> checkTemplateByDirectoryId(Long directoryId, String userId, String templateName, Integer limit);

    /**
     * 增加模板
     */
    ResultEntity<Boolean> addTemplate(AddExcelTemplateDTO params,String userId, String userName);

    /**
     * 修改模板
     */
    ResultEntity<Boolean> updateTemplate(ExcelTemplateDTO params,String userId, String userName);

    /**
     * 根据模板id删除模板
     */
    ResultEntity<Map>  deleteExcelTemplate(ListDeleteModelDTO listDeleteModelParam,String userId, String userName);

    /**
     * 保存sheet页
     */
    ResultEntity<Boolean> saveExcelSheets(SaveExcelSheetParamDTO templateParam,String userId, Integer type);

    /**
     * 根据模板id展示模板列表
     * @param modelDTO
     * @return
     */
    ResultEntity<List<ExcelDetailsVO>> getExcelDetailList(DCQueryModelDTO modelDTO);

    /**
     * 查询模板的sheet页
     * @param excelTemplateDTO
     * @return
     */
    ResultEntity<List<ExcelSheetVO>> getExcelSheetList(DCQueryModelDTO excelTemplateDTO);

    /**
     * 删除excel详情
     *
     * @param listDeleteModelDTO
     * @return
     */
    ResultEntity<Boolean> deleteExcelDetails(ListDeleteModelDTO listDeleteModelDTO, String userId);

    /**
     * 删除excel sheet页
     *
     * @param sheetIds
     * @return
     */
    ResultEntity<Boolean> deleteExcelSheets(List<Long> sheetIds, String userId);

    /**
     * 根据模板id下载模板
     *
     * @param response
     * @param templateId
     * @return
     */
    ResultEntity<String> downLoadExcelTemplate(HttpServletResponse response, Long templateId, String userId, String userName, Map lastRowItemMap, Boolean isFillData, Integer type);

    /**
     * 根据目录id下载模板
     *
     * @param response
     * @param directoryId
     * @param templateName
     * @return
     */
    ResultEntity<String> downLoadExcelTemplateByDirectoryId(HttpServletResponse response, Long directoryId, String templateName, String userId, Integer type);

    /**
     * 保存excel详情
     *
     * @param multipartFile
     * @param directoryId
     * @return
     */
    ResultEntity importExcelByDirectoryId(HttpServletResponse response, MultipartFile multipartFile, Long directoryId, String templateName, String userId, Integer type);

    /**
     * 下载excel详情
     *
     * @param response
     * @param detailsId
     * @param name
     * @return
     */
    ResultEntity<String> downLoadDetails(HttpServletResponse response, Long detailsId, String name,String userId);

    /**
     * 组装sheet页 获取模板
     *
     * @param directoryId
     * @param templateName
     * @param userId
     * @param excelTemplate
     * @param excelSheets
     * @param type
     * @return
     * @throws Exception
     */
    XSSFWorkbook getExcelTemplate(Long directoryId, String templateName, String userId, ExcelTemplatePO excelTemplate, List<ExcelSheetPO> excelSheets, Integer type) throws Exception;

    /**
     * excel模板所有配置
     *
     * @param excelSheets
     * @param userId
     * @param authType
     * @param type
     * @param excelImportContext
     * @return
     */
    List<ExcelSheetConfigDTO> getExcelSheetConfig(List<ExcelSheetPO> excelSheets, String userId, String authType, Integer type, ExcelImportContext excelImportContext);

    /**
     * Overload of getExcelSheetConfig that takes a plain isUpdate flag in place of an
     * ExcelImportContext, for callers that build sheet configuration without an import context.
     * Both overloads take the same sheet records, userId, authType and type.
     */
    List<ExcelSheetConfigDTO> getExcelSheetConfig(List<ExcelSheetPO> excelSheets, String userId, String authType, Integer type, boolean isUpdate);

    /**
     * Returns the highest order value held by templates of the given type, inside a ResultEntity.
     */
    ResultEntity<Integer> getExcelTemplateMaxOrder(Integer type);

    /**
     * Duplicate-name check scoped by resourceId and a datasourcetype string. It answers with a
     * Boolean, whereas checkTemplate and checkTemplateByDirectoryId answer with a String.
     */
    ResultEntity<Boolean> isSameTemplateName(String templateName, Long resourceId, String datasourcetype, String userId);

    /**
     * Looks up templates by childId for the given userId. It returns the bare list with no
     * ResultEntity status around it, so it fits callers inside the service layer rather than
     * request handlers.
     */
    List<ExcelTemplateVO> getExcelTemplatesByEntityId(Long childId, String userId);

    /**
     * Answers a Boolean question about the sheet records tied to one dataSourceId; callers read
     * the value from inside the ResultEntity.
     */
    ResultEntity<Boolean> checkDataSourceApplyExcelSheets(Long dataSourceId);

    /**
     * Exports data selected by the DataBrowseQueryDTO into a workbook written to the response. It
     * is located by directoryId and templateName, and it takes the same lastRowItemMap and type as
     * the template download methods.
     */
    ResultEntity<String> exportToExcelByDirId(DataBrowseQueryDTO queryDTO, HttpServletResponse response, Long directoryId, String templateName, String userId, Map lastRowItemMap, Integer type);

}
