/*
 * Manages Excel collection templates: it stores templates and their sheet rows, checks each sheet
 * against metadata entities, live database tables and field definitions, builds workbooks for
 * blank-template download or data export, and summarizes import and deletion results. Most paths
 * run in one of two modes. With isUseCache false, sheets are read from and written to the
 * collection-tool DAO by template id. With it true, the id argument is a directory id, and sheets
 * are built into a map under the key "excelSheetPOList" and are not inserted.
 * getCacheByDirectoryId fills that map through saveExcelSheets before the check, download, export
 * and import paths read it. Sheet building walks each master entity and then, recursively, its
 * child relations, sharing one order counter; log messages are published to a message queue.
 */
package com.prirera.data.resource.service.collectiontool.impl;

import static com.prirera.dcbase.dcconst.DCConst.FALSE;
import static com.prirera.dcbase.dcconst.DCConst.TRUE;
import static com.prirera.dcbase.sysfield.SysFieldHelper.getBaseSysField;
import static com.prirera.dcbase.sysfield.SysFieldHelper.getBaseSysFieldName;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.core.service.file.impl.FileServiceImpl;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.core.service.login.impl.LoginImpl;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DataBrowseQueryDTO;
import com.prirera.data.center.entity.dto.standard.codetable.MetadataCommonCodeItemQueryDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.fieldrelationpage.SystemFieldRelationPageConfigVO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.ApplyEntityAndDirInfo;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.CoreClient;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.client.ResourceClient;
import com.prirera.data.resource.dao.collectiontool.ICollectionToolDao;
import com.prirera.data.resource.dao.specialdatabase.IResSpecialDatabaseDao;
import com.prirera.data.resource.entity.dto.collectiontool.AddExcelTemplateDTO;
import com.prirera.data.resource.entity.dto.collectiontool.ExcelTemplateDTO;
import com.prirera.data.resource.entity.dto.collectiontool.SaveExcelSheetParamDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataEntityDTO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelDetailsPO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelSheetPO;
import com.prirera.data.resource.entity.po.collectiontool.ExcelTemplatePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.po.specialdatabase.ResDirectoryPO;
import com.prirera.data.resource.entity.po.specialdatabase.ResSpecialDatabasePO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelDetailsVO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelSheetVO;
import com.prirera.data.resource.entity.vo.collectiontool.ExcelTemplateVO;
import com.prirera.data.resource.entity.vo.metadata.MetaEntityRelationsVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.collectiontool.IExcelCollection;
import com.prirera.data.resource.service.collectiontool.IExcelImport;
import com.prirera.data.resource.service.metadata.IDataBrowse;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.metadata.IResAndDataEntityRelation;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.dto.excel.ExcelFieldConfigDTO;
import com.prirera.framework.entity.dto.excel.ExcelSheetConfigDTO;
import com.prirera.framework.entity.dto.excel.ExcelWorkbookConfigDTO;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.entity.enums.ECControllerTypeMode;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.ExcelUtil;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@RefreshScope
@Service
public class ExcelCollectionImpl implements IExcelCollection, IManage {

    /**
     * Used only by checkTemplate, to load a template row by id before its sheets are rebuilt.
     */
    @Autowired
    BaseDaoImpl baseDao;
    @Autowired
    AuthorizeImpl authorize;
    @Autowired
    DataStandardClient dataStandardClient;
    @Autowired
    ResourceClient resourceClient;
    @Autowired
    CoreClient coreClient;
    @Autowired
    FileServiceImpl fileService;
    @Autowired
    LoginImpl loginImpl;
    /**
     * Supplies entity relations: checkTemplate asks for parents to tell master sheets from
     * children, and setExcelSheet asks for children to walk down from each master.
     */
    @Autowired
    IResAndDataEntityRelation iResAndDataEntityRelation;

    /**
     * Used only when naming a repeated sheet on the Apply platform in the resource category, to
     * look up the special database that owns the entity's directory.
     */
    @Autowired
    private IResSpecialDatabaseDao resSpecialDatabaseDao;

    /**
     * Used only when naming a repeated Apply sheet outside the resource category, to fetch the
     * special database name for the entity.
     */
    @Resource
    DataApplyClient dataApplyClient;

    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;
    /**
     * SQL dialect handed to ListDeleteUtil when the list-delete where clause is built; it falls
     * back to mysql when the property is absent.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * This platform code picks the DAO for sheet inserts in createExcelSheet and for max-order
     * lookups, picks the info-item sync manager in handleDataFiledName, and is the platform
     * recorded on error logs.
     */
    @Override
    public String getDefaultCode() {
        return "Collection";
    }

    /**
     * The DAO is chosen by the query's own platCode; each template row is copied property by
     * property into a view object, and no rows give an empty list with success.
     */
    @Override
    public ResultEntity<List<ExcelTemplateVO>> getCollectionTemplates(DCQueryModelDTO queryModelDTO) {
        List<ExcelTemplateVO> result = new ArrayList<>();
        List<ExcelTemplatePO> list = ServiceUtil.getCollectionToolDao(queryModelDTO.getPlatCode(), ICollectionToolDao.class)
                .getCollectionTemplates(queryModelDTO);
        for (int i = 0; i < list.size(); i++) {
            ExcelTemplatePO po = list.get(i);
            ExcelTemplateVO vo = new ExcelTemplateVO();
            BeanUtils.copyProperties(po, vo);
            result.add(vo);
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * Without the cache, the template row is loaded (a missing one is an error) and its sheet rows
     * are rebuilt before validation. Child sheets, and primary sheets whose entity has a parent,
     * are deleted. The remaining masters' directories go to saveExcelSheet, which adds back any
     * master or child sheet that has no row. With the cache, sheets come straight from the map and
     * only validation runs. Either way the first failing sheet's error is returned, else "ok".
     */
    @Override
    public ResultEntity<String> checkTemplate(Long id, String platCode, String tokenId, Map cache, Boolean isUseCache, Integer dataResourceCategory) {
        List<ExcelSheetPO> excelSheetPOS = new ArrayList<>();
        if (!isUseCache) {
            ExcelTemplatePO excelTemplatePO = baseDao.load(id, ExcelTemplatePO.class);
            if (excelTemplatePO == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_CHECK_TEMPLATE_EXIST.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_EXCEL_CHECK_TEMPLATE_EXIST.getMessage());
            } else {
                // The category stored on the template overrides the caller's value for every later
                // lookup in this call, including saveExcelSheet and validation.
                dataResourceCategory = excelTemplatePO.getDataCategory();
                excelSheetPOS = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getExcelSheetsByTempId(id);
            }
        } else {
            // The map must already hold the sheet list; getCacheByDirectoryId fills it. When the
            // key is absent the list is null, and checkEntityAndField then answers with the
            // template-config warning.
            excelSheetPOS = (List<ExcelSheetPO>) cache.get("excelSheetPOList");
        }
        if (!isUseCache) {
            Map<String, List<Long>> directoryIds = new HashMap<>(); // 没有使用缓存先装载目录ID
            List<Long> childTableSheetIds = new ArrayList<>();
            for (int i = 0; i < excelSheetPOS.size(); i++) {
                // A primary sheet whose entity has parent relations is handled like a child: it is
                // dropped here and only comes back if saveExcelSheet reaches it while walking down
                // from a master.
                if (TRUE.equals(excelSheetPOS.get(i).getIsPrimaryTable())) {
                    List<MetaEntityRelationsVO> metadataEntityRelationsPOList = iResAndDataEntityRelation.getParentRelationsByEntityId(excelSheetPOS.get(i).getEntityId(),
                            dataResourceCategory, platCode);
                    if (metadataEntityRelationsPOList != null && !metadataEntityRelationsPOList.isEmpty()) {
                        childTableSheetIds.add(excelSheetPOS.get(i).getSheetId());
                    } else {
                        // Directory ids are grouped by each sheet's own platCode, so masters from
                        // several platforms keep their platform; for example Collection sheets in
                        // directories 5 and 7 plus a Manage sheet in directory 9 give
                        // {Collection:[5,7], Manage:[9]}.
                        if (directoryIds.containsKey(excelSheetPOS.get(i).getPlatCode()) && directoryIds.get(excelSheetPOS.get(i).getPlatCode()) != null) {
                            directoryIds.get(excelSheetPOS.get(i).getPlatCode()).add(excelSheetPOS.get(i).getDirectoryId());
                        } else {
                            List<Long> dirIds = new ArrayList<>();
                            dirIds.add(excelSheetPOS.get(i).getDirectoryId());
                            directoryIds.put(excelSheetPOS.get(i).getPlatCode(), dirIds);
                        }
                    }
                } else {
                    // Non-primary sheets are always dropped, because saveExcelSheet re-creates
                    // children by following relations from their masters.
                    childTableSheetIds.add(excelSheetPOS.get(i).getSheetId());
                }
            }
            // Deletion must come before saveExcelSheet: setExcelSheet only inserts when no row
            // exists for this template and entity, so children are re-created while surviving
            // masters are found and not duplicated.
            if (!CollectionUtils.isEmpty(childTableSheetIds)) {
                ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).delExcelSheets(childTableSheetIds);
            }
            if (!directoryIds.isEmpty()) {
                SaveExcelSheetParamDTO saveExcelSheetParamDTO = new SaveExcelSheetParamDTO();
                // The token's user and organization are stamped on every sheet row that
                // saveExcelSheet inserts.
                UserInfoDTO userInfoDTO = TokenUtil.getUserInfoByTokenId(tokenId);
                saveExcelSheetParamDTO.setUserId(userInfoDTO.getUserId());
                saveExcelSheetParamDTO.setOrganizationId(userInfoDTO.getOrganizationId());
                saveExcelSheetParamDTO.setExcelTemplateId(id);
                saveExcelSheetParamDTO.setDirectoryIds(directoryIds);
                saveExcelSheetParamDTO.setTokenId(tokenId);
                saveExcelSheetParamDTO.setCache(cache);
                // isUseCache is false on this branch, so saveExcelSheet inserts rows through the
                // DAO instead of filling the map.
                saveExcelSheetParamDTO.setIsUseCache(isUseCache);
                saveExcelSheet(saveExcelSheetParamDTO, platCode, dataResourceCategory);
            }
            // Sheets are reloaded so that validation sees the re-created rows with their new ids
            // and order numbers.
            excelSheetPOS = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getExcelSheetsByTempId(id);
        }

        // Any code other than 0 counts as failure, and the error is passed back unchanged.
        ResultEntity errorMsg = checkEntityAndField(excelSheetPOS, platCode, tokenId, dataResourceCategory);
        if (!errorMsg.getCode().equals(0))
            return errorMsg;

        return ResultEntity.successMessage("ok");
    }

    /**
     * A fresh cache is built for this one directory, and the directory id is then checked in cache
     * mode in the template-id position, so no template row is loaded or rewritten.
     */
    @Override
    public ResultEntity<String> checkTemplateByDirectoryId(Long directoryId, String platCode, String tokenId, Integer dataResourceCategory) {

        Map cache = getCacheByDirectoryId(directoryId, tokenId, platCode, dataResourceCategory);
        return checkTemplate(directoryId, platCode, tokenId, cache, true, dataResourceCategory);
    }

    /**
     * Template names must be unique within a data category; a name already used there is rejected
     * before anything is written. The new row gets its id from WorkerId, a creation time and a
     * not-deleted flag. A missing order is taken from the DAO's max-order query for the category.
     * The log message is published before the insert, and the insert's result is the returned
     * value.
     */
    @Override
    public ResultEntity<Boolean> addTemplate(AddExcelTemplateDTO excelTemplateDTO, String platCode, String tokenId) {
        List<ExcelTemplatePO> list = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getCollectionTemplatesByName(excelTemplateDTO.getTemplateName(), excelTemplateDTO.getDataCategory());
        if (list != null && !list.isEmpty()) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_NAME_SAME.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_NAME_SAME.getMessage());
        }
        ExcelTemplatePO excelTemplatePO = new ExcelTemplatePO();
        BeanUtils.copyProperties(excelTemplateDTO, excelTemplatePO);

        excelTemplatePO.setCreateTime(new Date());
        excelTemplatePO.setIsDelete(FALSE);
        excelTemplatePO.setTemplateId(WorkerId.getNextId(Long.class));
        if (excelTemplatePO.getTemplateOrder() == null) {
            Integer order = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getExcelTemplateMaxOrder(excelTemplateDTO.getDataCategory());
            excelTemplatePO.setTemplateOrder(order);
        }
        String msg = "新增模板【" + excelTemplatePO.getTemplateName() + "】";
        logSystemInfo(msg, platCode, tokenId);
        return ResultEntity.successMessage(ServiceUtil.getCollectionToolDao(platCode
                , ICollectionToolDao.class).addEntity(excelTemplatePO));
    }

    /**
     * Every property of the DTO is copied over the stored row, and Spring's copyProperties copies
     * null values too, so a field left null in the DTO is written as null. A missing template
     * gives the template-exists error.
     */
    @Override
    public ResultEntity<Boolean> updateTemplate(ExcelTemplateDTO excelTemplateDTO, String platCode, String tokenId) {
        ExcelTemplatePO excelTemplatePO = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getCollectionTemplateById(excelTemplateDTO.getTemplateId());
        if (excelTemplatePO != null) {
            BeanUtils.copyProperties(excelTemplateDTO, excelTemplatePO);
            excelTemplatePO.setUpdateTime(new Date());
            excelTemplatePO.setUserId(excelTemplatePO.getUserId());
            excelTemplatePO.setOrganizationId(excelTemplatePO.getOrganizationId());
            return ResultEntity.successMessage(ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).updateEntity(excelTemplatePO));
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_CHECK_TEMPLATE_EXIST.getCode(),
                StatusCodeEnum.DATA_RESOURCE_EXCEL_CHECK_TEMPLATE_EXIST.getMessage());
    }

    /**
     * With selectAll, every detail record matching the list filter is deleted except the
     * deselected ids; otherwise only the selected keys are. If the filter cannot be built, a
     * select-all delete returns that error.
     */
    @Override
    public ResultEntity<Boolean> deleteExcelDetails(ListDeleteModelDTO listDeleteModelDTO, String platCode) {
        // The where clause is built for the configured dialect. If building fails, whereSql stays
        // empty; only the select-all branch refuses to go on in that case.
        ResultEntity whereSqlRet = ListDeleteUtil.getListDeleteWhere(listDeleteModelDTO, dbType);
        String whereSql = "";
        if (whereSqlRet.getCode().equals(0) && whereSqlRet.getObj() != null) {
            whereSql = whereSqlRet.getObj().toString();
        }
        if (listDeleteModelDTO.isSelectAll()) {
            if (!whereSqlRet.getCode().equals(0)) {
                return whereSqlRet;
            }
            // Every record matching the list filter is loaded, so that the deselected ids can be
            // removed in memory before the delete.
            List<ExcelDetailsPO> details = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getExcelDetailsByWhere(whereSql);
            if (!details.isEmpty()) {
                List<Long> delIds = new ArrayList<>();
                for (int i = 0; i < details.size(); i++) {
                    // A null or empty deselect list keeps every matched record; for example,
                    // records 1, 2 and 3 with deselect list [2] delete 1 and 3.
                    if (listDeleteModelDTO.getDeselectKeys() == null || (listDeleteModelDTO.getDeselectKeys() != null && listDeleteModelDTO.getDeselectKeys().isEmpty())
                            || !listDeleteModelDTO.getDeselectKeys().contains(details.get(i).getRecordId())) {
                        delIds.add(details.get(i).getRecordId());
                    }
                }
                ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).delExcelDetails(delIds);
            }
        } else {
            // Without select-all, the where clause is not used at all; only the explicit keys are
            // deleted, and an empty or null key list deletes nothing.
            if (listDeleteModelDTO.getSelectKeys() != null && !listDeleteModelDTO.getSelectKeys().isEmpty()) {
                ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).delExcelDetails(listDeleteModelDTO.getSelectKeys());
            }
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * In persistent mode every sheet row of the template is deleted first, so saveExcelSheet
     * rebuilds them from scratch; in cache mode nothing is deleted and rows only go into the map.
     * The user comes from the token, and the category is then written back to the template row.
     * When no template has this id, as with a directory id in cache mode, the category update is
     * skipped.
     */
    @Override
    public ResultEntity<Boolean> saveExcelSheets(SaveExcelSheetParamDTO saveExcelSheetParamDTO, String platCode, Integer dataResourceCategory) {
        if (!saveExcelSheetParamDTO.getIsUseCache()) {
            ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).delExcelSheetsByTemplateId(saveExcelSheetParamDTO.getExcelTemplateId());
        }
        UserInfoDTO userInfoDTO = TokenUtil.getUserInfoByTokenId(saveExcelSheetParamDTO.getTokenId());
        saveExcelSheetParamDTO.setUserId(userInfoDTO.getUserId());
        saveExcelSheetParamDTO.setOrganizationId(userInfoDTO.getOrganizationId());
        saveExcelSheet(saveExcelSheetParamDTO, platCode, dataResourceCategory);

        ExcelTemplatePO excelTemplatePO = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getCollectionTemplateById(saveExcelSheetParamDTO.getExcelTemplateId());
        if (excelTemplatePO != null) {
            excelTemplatePO.setDataCategory(dataResourceCategory);
            ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).updateEntity(excelTemplatePO);
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Same copy pattern as the template list, using the query's platCode to pick the DAO.
     */
    @Override
    public ResultEntity<List<ExcelDetailsVO>> getExcelDetailList(DCQueryModelDTO queryModelDTO) {
        List<ExcelDetailsVO> result = new ArrayList<>();
        List<ExcelDetailsPO> list = ServiceUtil.getCollectionToolDao(queryModelDTO.getPlatCode(), ICollectionToolDao.class).getExcelDetails(queryModelDTO);
        for (int i = 0; i < list.size(); i++) {
            ExcelDetailsPO po = list.get(i);
            ExcelDetailsVO vo = new ExcelDetailsVO();
            BeanUtils.copyProperties(po, vo);
            result.add(vo);
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * Sheet rows matching the query are copied to view objects one by one.
     */
    @Override
    public ResultEntity<List<ExcelSheetVO>> getExcelSheetList(DCQueryModelDTO dcQueryModelDTO) {
        List<ExcelSheetVO> result = new ArrayList<>();
        List<ExcelSheetPO> list = ServiceUtil.getCollectionToolDao(dcQueryModelDTO.getPlatCode(), ICollectionToolDao.class).selectExcelSheets(dcQueryModelDTO);
        for (int i = 0; i < list.size(); i++) {
            ExcelSheetPO po = list.get(i);
            ExcelSheetVO vo = new ExcelSheetVO();
            BeanUtils.copyProperties(po, vo);
            result.add(vo);
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * Each chosen template is removed together with its sheets and detail records through
     * deleteInfoByExcelTemplateId. The returned map lists the ids under successList and
     * failedList, and the message is formatted from both counts. Select-all works like detail
     * deletion: everything matching the filter except the deselected ids, or the filter's error
     * when the filter cannot be built.
     */
    @Override
    public ResultEntity<Map> deleteExcelTemplate(ListDeleteModelDTO listDeleteModelDTO, String platCode, String tokenId) {
        ResultEntity whereSqlRet = ListDeleteUtil.getListDeleteWhere(listDeleteModelDTO, dbType);
        String whereSql = "";
        if (whereSqlRet.getCode().equals(0) && whereSqlRet.getObj() != null) {
            whereSql = whereSqlRet.getObj().toString();
        }
        Map resultMap = new HashMap<>();
        List<Long> successList = new ArrayList<>();
        List<Long> failedList = new ArrayList<>();
        if (listDeleteModelDTO.isSelectAll()) {
            if (!whereSqlRet.getCode().equals(0)) {
                return whereSqlRet;
            }
            List<ExcelTemplatePO> templatePOS = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getCollectionTemplatesByWhere(whereSql);
            if (!templatePOS.isEmpty()) {
                for (int i = 0; i < templatePOS.size(); i++) {
                    if (listDeleteModelDTO.getDeselectKeys() == null || (listDeleteModelDTO.getDeselectKeys() != null && listDeleteModelDTO.getDeselectKeys().isEmpty())
                            || !listDeleteModelDTO.getDeselectKeys().contains(templatePOS.get(i).getTemplateId())) {
                        deleteInfoByExcelTemplateId(templatePOS.get(i), platCode, tokenId);
                        if (templatePOS.get(i) != null) {
                            successList.add(templatePOS.get(i).getTemplateId());
                        }
                    }
                }
            }
        } else {
            if (listDeleteModelDTO.getSelectKeys() != null && !listDeleteModelDTO.getSelectKeys().isEmpty()) {
                for (int i = 0; i < listDeleteModelDTO.getSelectKeys().size(); i++) {
                    // An unknown key loads null; deleteInfoByExcelTemplateId ignores null, and the
                    // key is not counted as a success.
                    ExcelTemplatePO excelTemplatePO = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getCollectionTemplateById(listDeleteModelDTO.getSelectKeys().get(i));
                    deleteInfoByExcelTemplateId(excelTemplatePO, platCode, tokenId);
                    if (excelTemplatePO != null) {
                        successList.add(excelTemplatePO.getTemplateId());
                    }
                }
            }
        }

        // distinct keeps a key repeated in the request from being counted twice in the success
        // count.
        successList = successList.stream().distinct().collect(Collectors.toList());
        failedList = failedList.stream().distinct().collect(Collectors.toList());

        resultMap.put("successList", successList);
        resultMap.put("failedList", failedList);
        // The message template takes two numbers, success count first and failed count second; for
        // example 3 and 0 give the message for three deleted and none failed.
        String delMsg = String.format(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getMessage(), successList.size(), failedList.size());
        if (failedList.isEmpty()) {
            return ResultEntity.successMessage(delMsg, resultMap);
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), delMsg, resultMap);

    }

    /**
     * The ids go to the DAO as given; its result becomes the returned flag.
     */
    @Override
    public ResultEntity<Boolean> deleteExcelSheets(List<Long> ids, String platCode) {
        return ResultEntity.successMessage(ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).delExcelSheets(ids));
    }

    /**
     * The steps must run in order. In persistent mode the template row is loaded first so its
     * category is used. checkTemplate then validates and, in that mode, rewrites the sheet rows.
     * Only afterwards are the sheets and workbook name read. The workbook is streamed as an xlsx
     * attachment, and null is returned because the body has already been written. A null response
     * gives download-failed, and no sheets give the set-template warning.
     */
    @Override
    public ResultEntity<String> downLoadExcelTemplate(HttpServletResponse response, Long templateId, String platCode, String tokenId, Map cache, Boolean isUseCache, Integer dataResourceCategory) {
        ExcelTemplatePO excelTemplatePO = null;
        if (!isUseCache) {
            excelTemplatePO = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getCollectionTemplateById(templateId);
            if (excelTemplatePO != null) {
                dataResourceCategory = excelTemplatePO.getDataCategory();
            }
        }
        // checkTemplate runs before the sheets are read because, without the cache, it deletes and
        // re-creates the sheet rows that are read next.
        ResultEntity checkTemplateRet = checkTemplate(templateId, platCode, tokenId, cache, isUseCache, dataResourceCategory);
        if (!checkTemplateRet.getCode().equals(0)) {
            return checkTemplateRet;
        }

        ExcelWorkbookConfigDTO excelWorkbook = new ExcelWorkbookConfigDTO();

        // Sets the workbook name on excelWorkbook as a side effect; the template reference it
        // assigns inside is local, so excelTemplatePO here keeps the value loaded above, null in
        // cache mode.
        List<ExcelSheetPO> excelSheetPOList = getExcelSheetPOListByDirId(templateId, platCode, tokenId, cache, isUseCache, dataResourceCategory, excelTemplatePO, excelWorkbook);
        if (excelSheetPOList != null && !excelSheetPOList.isEmpty()) {
            try {
                Workbook workbook = getExcelTemplate(templateId, platCode, tokenId, excelTemplatePO, excelSheetPOList, dataResourceCategory);
                if (response != null) {
                    response.setContentType("application/vnd.ms-excel;charset=utf-8");
                    // The file name's GB2312 bytes are re-read as ISO-8859-1, so the header
                    // carries the raw GB2312 bytes of the name; a client that decodes the header
                    // as GB2312 shows the original characters.
                    response.setHeader("Content-Disposition", "attachment;filename=\"" + new String((excelWorkbook.getWorkbookName() + ".xlsx").getBytes("gb2312"), "ISO8859-1") + "\"");
                    OutputStream out = response.getOutputStream();
                    workbook.write(out);
                    out.close();
                    // null tells the caller that the response body has already been written and
                    // nothing else should be sent.
                    return null;
                } else {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_FAILED.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_FAILED.getMessage());
                }
            } catch (Exception e) {
                // Any exception from building or writing the workbook is logged with its stack
                // trace under the "Collection" platform and reported as download-failed.
                logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "下载excel模板失败", getDefaultCode(), tokenId);
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_FAILED.getMessage());
            }
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_SET_TEMPLATE_WARN.getCode(),
                StatusCodeEnum.DATA_RESOURCE_EXCEL_SET_TEMPLATE_WARN.getMessage());
    }

    /**
     * In persistent mode the id is a template id, and the workbook takes the template's name. In
     * cache mode the id is a directory id, the workbook is named after that directory's master
     * entity, and the sheets come from the map built earlier.
     */
    private List<ExcelSheetPO> getExcelSheetPOListByDirId(Long templateId, String platCode, String tokenId, Map cache, Boolean isUseCache, Integer dataResourceCategory, ExcelTemplatePO excelTemplatePO, ExcelWorkbookConfigDTO excelWorkbook) {
        List<ExcelSheetPO> excelSheetPOList = new LinkedList<>();
        if (!isUseCache) {
            excelTemplatePO = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getCollectionTemplateById(templateId);
            excelSheetPOList = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getExcelSheetsByTempId(templateId);
            excelWorkbook.setWorkbookName(excelTemplatePO.getTemplateName());
        } else {
            MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(templateId, platCode, dataResourceCategory);
            MetadataEntityPO metadataEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(metadataDirectoryPO.getDirectoryId(), dataResourceCategory, platCode, tokenId);
            excelWorkbook.setWorkbookName(metadataEntity.getEntityName());
            excelSheetPOList = (List<ExcelSheetPO>) cache.get("excelSheetPOList");
        }
        return excelSheetPOList;
    }

    /**
     * Returns the downstream error when there is one; on a successful stream, or a null downstream
     * result, it returns null because the response already carries the file.
     */
    @Override
    public ResultEntity<String> downLoadExcelTemplateByDirectoryId(HttpServletResponse response, Long directoryId, String platCode, String tokenId, Integer dataResourceCategory) {
        Map cache = getCacheByDirectoryId(directoryId, tokenId, platCode, dataResourceCategory);
        ResultEntity downLoadExcelTemplateResultEntity = downLoadExcelTemplate(response, directoryId, platCode, tokenId, cache, true, dataResourceCategory);
        if (downLoadExcelTemplateResultEntity != null && !downLoadExcelTemplateResultEntity.getCode().equals(0)) {
            return downLoadExcelTemplateResultEntity;
        }
        cache = null;
        return null;
    }

    /**
     * Sheet definitions for the directory are built in cache mode and handed to the IExcelImport
     * manager for the platform. Its ExcelDetailsVO is then summarized. dataCount is the total,
     * needImportCount is successes plus failures, and errorRowCount is the failures. errorInfo
     * collects the messages. For example, a total of 10 with 7 successes and 2 failures gives
     * needImportCount 9 and isSuccess false.
     */
    @Override
    public ResultEntity importExcelByDirectoryId(HttpServletResponse response, MultipartFile file, Long directoryId, String platCode, String tokenId, Integer dataResourceCategory) {
        Map cache = getCacheByDirectoryId(directoryId, tokenId, platCode, dataResourceCategory);
        List<ExcelSheetPO> cacheExcelSheetPoList = (List<ExcelSheetPO>) cache.get("excelSheetPOList");
        ResultEntity importExcelResult = ServiceUtil.getExcelImportImplManager(platCode, IExcelImport.class).importExcel(response, file, directoryId, platCode, tokenId, true, cacheExcelSheetPoList, dataResourceCategory);
        // Any non-zero code from the importer is passed back as is, and no summary is built.
        if (importExcelResult.getCode() != 0) {
            return importExcelResult;
        }
        ExcelDetailsVO excelDetailsVO = (ExcelDetailsVO) importExcelResult.getObj();
        Map<String, Object> result = new HashMap<>();
        result.put("dataCount", excelDetailsVO.getTotalNumber());
        result.put("needImportCount", excelDetailsVO.getNumberOfSuccessful()+excelDetailsVO.getNumberOfFailures());
        result.put("errorRowCount", excelDetailsVO.getNumberOfFailures());
        List<String> errorInfo = new ArrayList<>();
        // The details field holds a JSON array of per-sheet entries, and each message list is
        // flattened into errorInfo.
        JSONArray details = JSONArray.parseArray(excelDetailsVO.getDetails());
        for (Object json : details) {
            Map jsonMap = (Map) json;
            // Only entries that carry both sheetName and operationMsg add messages, and
            // operationMsg must be a list of strings.
            if (jsonMap.containsKey("sheetName") && jsonMap.containsKey("operationMsg")) {
                List<String> msgList = (List<String>) jsonMap.get("operationMsg");
                for (String msg : msgList) {
                    errorInfo.add(msg);
                }
            }
        }
        result.put("errorInfo",errorInfo);
        result.put("isSuccess",true);
        // One failed row or a single message is enough to mark the import unsuccessful, although
        // the result itself is still a success.
        if(excelDetailsVO.getNumberOfFailures()>0 || !errorInfo.isEmpty()){
            result.put("isSuccess",false);
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * Builds a one-directory request, {platCode:[directoryId]}, with the directory id as the
     * template id and the cache flag set, and runs saveExcelSheets. The returned map then holds
     * "excelSheetPOList" with the master sheet followed by its child sheets. When the directory
     * has no master entity, no sheet is built and the map stays empty.
     */
    private Map getCacheByDirectoryId(Long directoryId, String tokenId, String platCode, Integer dataResourceCategory) {
        Map cache = new HashMap<>();
        SaveExcelSheetParamDTO saveExcelSheetParamDTO = new SaveExcelSheetParamDTO();
        saveExcelSheetParamDTO.setTokenId(tokenId);
        Map<String, List<Long>> directoryIds = new HashMap<>();
        List<Long> dirIds = new ArrayList<>();
        dirIds.add(directoryId);
        directoryIds.put(platCode, dirIds);
        saveExcelSheetParamDTO.setDirectoryIds(directoryIds);
        saveExcelSheetParamDTO.setExcelTemplateId(directoryId);
        saveExcelSheetParamDTO.setCache(cache);
        saveExcelSheetParamDTO.setIsUseCache(true);
        saveExcelSheets(saveExcelSheetParamDTO, platCode, dataResourceCategory);
        return cache;
    }

    /**
     * An unknown record id writes nothing and returns success with a null message; a non-blank
     * text from the log writer becomes the error message.
     */
    @Override
    public ResultEntity<String> downLoadDetails(HttpServletResponse response, Long recordId, String platCode, String tokenId) {
        String result = null;
        ExcelDetailsPO detailsPO = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getExcelDetailsById(recordId);
        if (detailsPO != null) {
            result = handleImportExcelRecordTxtLog(response, detailsPO);
        }
        if (StringUtils.hasText(result))
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_LOG_FAILED.getCode(), result);
        return ResultEntity.successMessage(result);
    }

    /**
     * Names the workbook from the template when one is given, and otherwise from the master entity
     * of the directory whose id is passed as templateId. It returns null when there are no sheets.
     */
    @Override
    public XSSFWorkbook getExcelTemplate(Long templateId, String platCode, String tokenId,
                                         ExcelTemplatePO template, List<ExcelSheetPO> excelSheetPOList, Integer isRes) throws Exception {
        XSSFWorkbook workbook = null;
        ExcelWorkbookConfigDTO excelWorkbook = new ExcelWorkbookConfigDTO();
        if (template != null) {
            excelWorkbook.setWorkbookName(template.getTemplateName());
        } else {
            MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(templateId, platCode, isRes, tokenId);
            MetadataEntityPO metadataEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(metadataDirectoryPO.getDirectoryId(), isRes, platCode, tokenId);
            excelWorkbook.setWorkbookName(metadataEntity.getEntityName());
        }

        if (excelSheetPOList != null && !excelSheetPOList.isEmpty()) {
            // The null argument fits only the ExcelImportContext overload, since null cannot
            // become a primitive boolean, so the template download builds columns without system
            // fields.
            List<ExcelSheetConfigDTO> excelSheetList = getExcelSheetConfig(excelSheetPOList, tokenId, platCode, isRes, null);
            excelWorkbook.setSheets(excelSheetList);
            workbook = ExcelUtil.createExcel(excelWorkbook);
        }
        return workbook;
    }

    @Override
    public List<ExcelSheetConfigDTO> getExcelSheetConfig(List<ExcelSheetPO> excelSheetPOList, String tokenId, String platCode, Integer isRes, ExcelImportContext excelImportContext) {
        // With an import context, entities are read through the context rather than
        // MetadataManager, and system fields are left out.
        return getExcelSheetConfig(excelSheetPOList, tokenId, platCode, isRes, excelImportContext, false);
    }

    @Override
    public List<ExcelSheetConfigDTO> getExcelSheetConfig(List<ExcelSheetPO> excelSheetPOList, String tokenId, String platCode, Integer isRes, boolean isWithSysField) {
        // Without an import context each entity is looked up through MetadataManager; the flag
        // decides whether system columns are included.
        return getExcelSheetConfig(excelSheetPOList, tokenId, platCode, isRes, null, isWithSysField);
    }

    /**
     * One sheet config per sheet row, in list order. A sheet is named after its entity, and a name
     * already used gets a prefix chosen by the sheet's platCode. Collection and Manage use fixed
     * prefixes. Apply uses the special database name, from the special-database DAO for the
     * resource category or from the apply client otherwise. For example, two entities both named
     * A, one under Collection and one under Manage, give sheets A and the Manage-prefixed A.
     */
    private List<ExcelSheetConfigDTO> getExcelSheetConfig(List<ExcelSheetPO> excelSheetPOList, String tokenId, String platCode, Integer isRes, ExcelImportContext excelImportContext, Boolean isWithSysField) {
        List<ExcelSheetConfigDTO> excelSheetList = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < excelSheetPOList.size(); i++) {
            ExcelSheetPO po = excelSheetPOList.get(i);
            ExcelSheetConfigDTO sheet = new ExcelSheetConfigDTO();
            MetadataEntityPO metadataEntity = null;
            if (excelImportContext != null) {
                metadataEntity = excelImportContext.selectEntityByEntityId(po.getEntityId(), isRes, po.getPlatCode(), tokenId);
            } else {
                metadataEntity = MetadataManager.selectEntityByEntityId(po.getEntityId(), isRes, po.getPlatCode(), tokenId);
            }
            // names records only the first, unprefixed use of each entity name.
            if (!names.contains(metadataEntity.getEntityName())) {
                names.add(metadataEntity.getEntityName());
                sheet.setSheetName(metadataEntity.getEntityName());
            } else {
                switch (po.getPlatCode()) {
                    case "Collection":
                        sheet.setSheetNamePrefix("(采集库)");
                        sheet.setSheetName(sheet.getSheetNamePrefix() + metadataEntity.getEntityName());
                        break;
                    case "Manage":
                        sheet.setSheetNamePrefix("(管理库)");
                        sheet.setSheetName(sheet.getSheetNamePrefix() + metadataEntity.getEntityName());
                        break;
                    case "Apply":
                        // For the resource category, the entity's directory leads to its special
                        // database, whose name forms the prefix.
                        if (DCConst.DataResourceCategory.RES.equals(isRes)) {
                            ResDirectoryPO resDirectoryPO = resSpecialDatabaseDao.selectResDirectoryById(metadataEntity.getDirectoryId().toString());
                            ResSpecialDatabasePO specialdatabasePO = resSpecialDatabaseDao.selectByPrimaryKey(resDirectoryPO.getSpecialDatabaseId());
                            sheet.setSheetNamePrefix("(" + specialdatabasePO.getSpecialDatabaseName() + "专题库)");
                            sheet.setSheetName(sheet.getSheetNamePrefix() + metadataEntity.getEntityName());
                        } else {
                            ApplyEntityAndDirInfo entityAndDirInfo = dataApplyClient.getEntityDirectoryInfo(metadataEntity.getEntityId(), tokenId).getObj();
                            // When the apply client gives no special database name, the repeated
                            // sheet is left with no name or prefix set.
                            if (entityAndDirInfo != null && StringUtils.hasText(entityAndDirInfo.getSpecialDatabaseName())) {
                                sheet.setSheetNamePrefix("(" + entityAndDirInfo.getSpecialDatabaseName() + "专题库)");
                                sheet.setSheetName(sheet.getSheetNamePrefix() + metadataEntity.getEntityName());
                            }
                        }
                        break;
                }
            }

            // Columns come from the entity's info items, filtered and typed by
            // getExcelCellsByEntityId.
            List<ExcelFieldConfigDTO> fields = getExcelCellsByEntityId(po.getEntityId(), po.getPlatCode(), tokenId, isRes, isWithSysField);
            sheet.setExcelFields(fields);
            excelSheetList.add(sheet);
        }
        return excelSheetList;
    }

    @Override
    public ResultEntity<Integer> getExcelTemplateMaxOrder(Integer dataCategory) {
        // Always reads through the default "Collection" DAO, whatever platform the caller is on.
        return ResultEntity.successMessage(ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class).getExcelTemplateMaxOrder(dataCategory));
    }

    /**
     * Returns true when another template in the same data category has this name; when templateId
     * is given, the template itself is excluded. Without a template (a new name) any template
     * with this name counts.
     */
    @Override
    public ResultEntity<Boolean> isSameTemplateName(String name, Long templateId, String platCode, String tokenId) {
        ExcelTemplatePO sameName = null;
        ExcelTemplatePO excelTemplate = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getCollectionTemplateById(templateId);
        // The category comes from the stored template; when templateId is null or unknown, the
        // name is looked up with a null category.
        List<ExcelTemplatePO> list = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getCollectionTemplatesByName(name, excelTemplate == null ? null : excelTemplate.getDataCategory());
        if (templateId != null) {
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    // For example, templates 7 and 9 share the name and templateId is 7: template
                    // 9 is found and the answer is true; if only 7 had the name, the answer would
                    // be false.
                    if (!list.get(i).getTemplateId().equals(templateId)) {
                        sameName = list.get(i);
                        break;
                    }
                }
            }
        } else {
            if (list != null && !list.isEmpty()) {
                sameName = list.get(0);
            }
        }
        return ResultEntity.successMessage(sameName != null);
    }

    @Override
    public ResultEntity<Boolean> checkDataSourceApplyExcelSheets(Long dataSourceId) {
        // True when at least one sheet row in the Collection DAO points at this data source; the
        // same query is issued twice, once for the null test and once for the size.
        return ResultEntity.successMessage(ServiceUtil.getCollectionToolDao("Collection", ICollectionToolDao.class).getExcelSheetsByDatasourceId(dataSourceId) != null
                && ServiceUtil.getCollectionToolDao("Collection", ICollectionToolDao.class).getExcelSheetsByDatasourceId(dataSourceId).size() > 0);
    }

    @Override
    public List<ExcelTemplateVO> getExcelTemplatesByEntityId(Long entityId, String platCode) {
        // Two steps: the template ids using the entity first, then those template rows; no ids
        // ends the call early with an empty list.
        ICollectionToolDao collectionToolDao = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class);
        List<Long> templateIds = collectionToolDao.getTemplateIdsByEntityId(entityId);
        if (CollectionUtils.isEmpty(templateIds)) {
            return new ArrayList<>();
        }
        List<ExcelTemplatePO> excelTemplates = collectionToolDao.getExcelTemplatesByIds(templateIds);
        List<ExcelTemplateVO> result = new ArrayList<>(excelTemplates.size());
        for (ExcelTemplatePO excelTemplate : excelTemplates) {
            ExcelTemplateVO vo = new ExcelTemplateVO();
            BeanUtils.copyProperties(excelTemplate, vo);
            result.add(vo);
        }
        return result;
    }

    /**
     * Exports the rows of a directory's master entity as a filled workbook. The passed cache is
     * replaced by a freshly built one. The template check runs in cache mode, and only the first
     * cached sheet, the master, is exported. Its columns include system fields, and its rows come
     * from the data-browse manager. The rows are re-keyed to display names, and the workbook is
     * streamed under the entity's name, with null returned after streaming.
     */
    @Override
    public ResultEntity<String> exportToExcelByDirId(DataBrowseQueryDTO dataBrowseQueryDTO, HttpServletResponse response, Long dirId, String platCode, String tokenId, Map cache, Integer dataResourceCategory) {
        cache = getCacheByDirectoryId(dirId, tokenId, platCode, dataResourceCategory);
        checkTemplate(dirId, platCode, tokenId, cache, true, dataResourceCategory);

        ExcelTemplatePO excelTemplatePO = null;
        ExcelWorkbookConfigDTO excelWorkbook = new ExcelWorkbookConfigDTO();
        List<ExcelSheetPO> excelSheetPOS = getExcelSheetPOListByDirId(dirId, platCode, tokenId, cache, true, dataResourceCategory, excelTemplatePO, excelWorkbook);
        if (excelSheetPOS != null && !excelSheetPOS.isEmpty()) {
            try {
                List<ExcelSheetPO> excelSheetPOList = new ArrayList<>();
                // setExcelSheet puts the master into the map before it visits any child, so the
                // first entry is the directory's master sheet; child sheets are not exported.
                excelSheetPOList.add(excelSheetPOS.get(0));
                XSSFWorkbook workbook = null;
                MetadataDirectoryPO metadataDirectoryPO = MetadataManager.selectDirectoryByDirectoryId(dirId, platCode, dataResourceCategory, tokenId);
                MetadataEntityPO metadataEntity = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(metadataDirectoryPO.getDirectoryId(), dataResourceCategory, platCode, tokenId);
                excelWorkbook.setWorkbookName(metadataEntity.getEntityName());

                if (excelSheetPOList != null && !excelSheetPOList.isEmpty()) {
                    // true picks the overload with system fields, so lzdc_sys_ columns follow the
                    // ordinary ones and the base system fields are kept.
                    List<ExcelSheetConfigDTO> excelSheetList = getExcelSheetConfig(excelSheetPOList, tokenId, platCode, dataResourceCategory, true);

                    //数据
                    ResultEntity getDataRet = ServiceUtil.getDataBrowseManager(platCode, IDataBrowse.class)
                            .getDataBrowseByDirectoryId(dataBrowseQueryDTO, false, tokenId, dataResourceCategory, platCode, true);
                    // A failed data query is returned as is, before any response header has been
                    // set.
                    if (!getDataRet.getCode().equals(0)) {
                        return getDataRet;
                    }
                    Map<String, Object> dataRet = (Map<String, Object>) getDataRet.getObj();
                    // Without a dataList the sheet is written with its header columns only.
                    if (dataRet.get("dataList") != null) {
                        List<Map<String, Object>> dataList = (List<Map<String, Object>>) dataRet.get("dataList");
                        // Rows arrive keyed by column (data item) names and are re-keyed to
                        // display names before they are placed in the sheet.
                        handleDataFiledName(platCode, tokenId, dataResourceCategory, metadataEntity, dataList,dataBrowseQueryDTO.getListSource());
                        excelSheetList.get(0).setData(dataList);
                    }
                    excelWorkbook.setSheets(excelSheetList);
                    workbook = ExcelUtil.createExcel(excelWorkbook);
                }

                if (response != null) {
                    response.setContentType("application/vnd.ms-excel;charset=utf-8");
                    response.setHeader("Content-Disposition", "attachment;filename=\"" + new String((metadataEntity.getEntityName() + ".xlsx").getBytes("gb2312"), "ISO8859-1") + "\"");
                    OutputStream out = response.getOutputStream();
                    workbook.write(out);
                    out.close();
                    return null;
                } else {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_FAILED.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_FAILED.getMessage());
                }
            } catch (Exception e) {
                logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "下载excel模板失败", getDefaultCode(), tokenId);
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_EXCEL_DOWN_LOAD_FAILED.getMessage());
            }
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_SET_TEMPLATE_WARN.getCode(),
                StatusCodeEnum.DATA_RESOURCE_EXCEL_SET_TEMPLATE_WARN.getMessage());
    }

    /**
     * Re-keys every row in place. For each info item, a system field, as judged by the info-item
     * sync manager, takes its name from SysFieldHelper's name map. If a page config exists for
     * this list source and matches the field, that config's alias or field name is used instead,
     * and a hidden one is removed from the row. Other items take their info item name. For
     * example, a row {name_col:"x"} with an info item Name over data item name_col becomes
     * {Name:"x"}.
     */
    private void handleDataFiledName(String platCode, String tokenId, Integer dataResourceCategory, MetadataEntityPO metadataEntity, List<Map<String, Object>> dataList,Integer sourceList) {
        if (!CollectionUtils.isEmpty(dataList)) {
            List<MetadataEntityInfoItemPO> metadataEntityInfoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(metadataEntity.getEntityId(), dataResourceCategory, platCode, tokenId);
            if (!CollectionUtils.isEmpty(metadataEntityInfoItemPOList)) {
                List<SystemFieldRelationPageConfigVO> systemFieldRelationPageConfigVOS = null;
                if (sourceList!=null) {
                    List<Integer> types =new ArrayList<>();
                    types.add(sourceList);
                    // Page configs are fetched once, for the single list-source type, and the
                    // returned map is read at that same type key.
                    systemFieldRelationPageConfigVOS =(List<SystemFieldRelationPageConfigVO>)dataStandardClient.getFieldRelationPageConfig(types, platCode, tokenId).getObj().get(sourceList);
                }
                for (Map<String, Object> row : dataList) {
                    for (MetadataEntityInfoItemPO infoItem : metadataEntityInfoItemPOList) {
                        if(((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class)).isSystemField(infoItem.getDataItemName())){
                            String systemFieldName =SysFieldHelper.getSysFieldCnNameMap().get(infoItem.getDataItemName());
                            if (!CollectionUtils.isEmpty(systemFieldRelationPageConfigVOS)){
                                // Matching against the data item name ignores case; the first
                                // matching config wins.
                                SystemFieldRelationPageConfigVO fieldRelationPageConfigVO=systemFieldRelationPageConfigVOS.stream().filter(f->f.getFieldName().equalsIgnoreCase(infoItem.getDataItemName())).findFirst().orElse(null);
                                if (fieldRelationPageConfigVO!=null){
                                    if (FALSE.equals(fieldRelationPageConfigVO.getIsShow())){
                                        // The hidden column is already gone, so continue skips
                                        // both the rename and the removal below.
                                        row.remove(infoItem.getDataItemName());
                                        continue;
                                    }
                                    systemFieldName = StringUtils.isEmpty(fieldRelationPageConfigVO.getFieldNameAlias())?fieldRelationPageConfigVO.getFieldName():fieldRelationPageConfigVO.getFieldNameAlias();
                                }
                            }
                            row.put(systemFieldName, row.get(infoItem.getDataItemName()));
                        } else {
                            row.put(infoItem.getInfoItemName(), row.get(infoItem.getDataItemName()));
                        }
                        // The raw column key is dropped unless the info item name equals it; in
                        // that case the non-system put above has already overwritten the same key.
                        if (!infoItem.getInfoItemName().equals(infoItem.getDataItemName())) {
                            row.remove(infoItem.getDataItemName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks each platform's directory list and starts a sheet chain at each directory's master
     * entity. Every directory and every recursive child call shares one AtomicInteger, so sheet
     * orders run 1, 2, 3 and so on in visit order across the whole request. Nothing happens for an
     * empty directory map.
     */
    private void saveExcelSheet(SaveExcelSheetParamDTO saveExcelSheetParamDTO, String platCode, Integer dataResourceCategory) {
        Map cache = saveExcelSheetParamDTO.getCache();
        Boolean isUseCache = saveExcelSheetParamDTO.getIsUseCache();

        //根据目录ID获取当前目录的表，和所有下级主表
        Map<String, List<Long>> directoryIds = saveExcelSheetParamDTO.getDirectoryIds();
        if (!directoryIds.isEmpty()) {
            // Starts at 0 because setExcelSheet increments before it uses the value, so the first
            // sheet gets order 1.
            AtomicInteger order = new AtomicInteger(0);
            for (String dirPlatCode : directoryIds.keySet()) {
                for (int i = 0; i < directoryIds.get(dirPlatCode).size(); i++) {
                    MetadataEntityPO entity = null;
                    // A directory whose master entity is gone gets no sheet. Every master sheet is
                    // created with isPrimaryTable TRUE; only its related children get FALSE.
                    ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectIsMasterMetadataEntityByDirectoryId(directoryIds.get(dirPlatCode).get(i), dataResourceCategory, dirPlatCode, saveExcelSheetParamDTO.getTokenId());
                    if (resAndDataEntityDTO != null) {
                        entity = new MetadataEntityPO();
                        BeanUtils.copyProperties(resAndDataEntityDTO, entity);
                    }
                    if (entity != null) {
                        setExcelSheet(entity, order, saveExcelSheetParamDTO.getExcelTemplateId(), platCode, saveExcelSheetParamDTO.getUserId(),
                                saveExcelSheetParamDTO.getOrganizationId(), TRUE, cache, isUseCache, dataResourceCategory, dirPlatCode, saveExcelSheetParamDTO.getTokenId());
                    }
                }
            }
        }
    }

    /**
     * Sheet building is depth-first: the entity's sheet is added, then each child relation is
     * followed with isPrimaryTable FALSE. In persistent mode a row is inserted only when none
     * exists for this template and entity. In cache mode createExcelSheet skips entities already
     * in the list. For example, master M with children C1 and C2 gives M=1, C1=2 and C2=3, with
     * any grandchild of C1 numbered before C2.
     */
    private void setExcelSheet(MetadataEntityPO metadataEntityPO, AtomicInteger order, Long templateId, String platCode, Long userId,
                               Long organizationId, int isPrimaryTable, Map cache, Boolean isUseCache, Integer dataResourceCategory, String dirPlatCode, String tokenId) {
        // The order number is advanced before the null check, so a child whose entity cannot be
        // found still uses a number; with M=1, a missing child takes 2 and the next child gets 3.
        order.set(order.incrementAndGet());
        if (metadataEntityPO != null) {
            List<ExcelSheetPO> excelSheetPOList = new ArrayList<>();
            if (!isUseCache) {
                excelSheetPOList = ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).getExcelSheetsByTempIdAndEntityId(templateId, metadataEntityPO.getEntityId());
                if (excelSheetPOList == null || excelSheetPOList.isEmpty()) {
                    createExcelSheet(metadataEntityPO, order.get(), templateId, dirPlatCode, userId, organizationId, isPrimaryTable, excelSheetPOList, isUseCache);
                }
            } else {
                // The first call creates the list and stores it under the key; every later call
                // reuses that same list, so all sheets of the request collect in one list.
                if (cache.containsKey("excelSheetPOList")) {
                    excelSheetPOList = (List<ExcelSheetPO>) cache.get("excelSheetPOList");
                }
                createExcelSheet(metadataEntityPO, order.get(), templateId, dirPlatCode, userId, organizationId, isPrimaryTable, excelSheetPOList, isUseCache);
                cache.put("excelSheetPOList", excelSheetPOList);
            }

            //表关联
            List<MetaEntityRelationsVO> metadataEntityRelationsPOList = iResAndDataEntityRelation.getChildRelationsByEntityId(metadataEntityPO.getEntityId(),
                    dataResourceCategory, dirPlatCode);
            if (metadataEntityRelationsPOList != null && !metadataEntityRelationsPOList.isEmpty()) {
                for (int j = 0; j < metadataEntityRelationsPOList.size(); j++) {
                    // Each child relation's foreign-key entity id names the child entity, which is
                    // loaded and copied before the recursive call.
                    Long childEntityId = metadataEntityRelationsPOList.get(j).getFkEntityId();
                    MetadataEntityPO childEntity = null;
                    ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectEntityByEntityId(childEntityId,
                            dataResourceCategory, dirPlatCode, tokenId);
                    if (resAndDataEntityDTO != null) {
                        childEntity = new MetadataEntityPO();
                        BeanUtils.copyProperties(resAndDataEntityDTO, childEntity);
                    }
                    setExcelSheet(childEntity, order, templateId, platCode, userId,
                            organizationId, FALSE, cache, isUseCache, dataResourceCategory, dirPlatCode, tokenId);
                }
            }
        }
    }

    /**
     * Builds a sheet row with a fresh WorkerId id, the entity's data source, directory and table,
     * and the given order and user. In cache mode the row joins the list only when no sheet for
     * the same entity is already there; otherwise it is inserted through the default "Collection"
     * DAO. The return value is always true.
     */
    private boolean createExcelSheet(MetadataEntityPO metadataEntityPO, Integer order, Long templateId, String platCode, Long userId,
                                     Long organizationId, int isPrimaryTable, List<ExcelSheetPO> excelSheetPOList, Boolean isUseCache) {
        ExcelSheetPO excelSheetPO = new ExcelSheetPO();
        excelSheetPO.setCreateTime(new Date());
        excelSheetPO.setDatasourceId(metadataEntityPO.getDataSourceId());
        excelSheetPO.setDirectoryId(metadataEntityPO.getDirectoryId());
        excelSheetPO.setEntityId(metadataEntityPO.getEntityId());
        excelSheetPO.setEntityTableName(metadataEntityPO.getEntityTableName());
        excelSheetPO.setIsDelete(0);
        excelSheetPO.setIsPrimaryTable(isPrimaryTable);
        excelSheetPO.setOrganizationId(organizationId);
        excelSheetPO.setUserId(userId);
        excelSheetPO.setSheetOrder(order);
        excelSheetPO.setSheetId(WorkerId.getNextId(Long.class));
        excelSheetPO.setUpdateTime(new Date());
        excelSheetPO.setTemplateId(templateId);
        // The platform stored here is the directory's platform; later it picks the MetadataManager
        // lookups, validation and the sheet-name prefix for this sheet.
        excelSheetPO.setPlatCode(platCode);
        if (isUseCache) {
            // When two masters reach the same entity, only the first sheet is kept with its order,
            // and the later order number goes unused.
            if (excelSheetPOList.stream().filter(s -> s.getEntityId().equals(metadataEntityPO.getEntityId())).collect(Collectors.toList()).size() == 0) {
                excelSheetPOList.add(excelSheetPO);
            }
        } else {
            ServiceUtil.getCollectionToolDao(getDefaultCode(), ICollectionToolDao.class).addEntity(excelSheetPO);
        }

        return true;
    }

    /**
     * Returns null on success or when there is no response to write to, and an error text on any
     * exception. Every detail entry must carry operationMsg. Messages are joined with no separator
     * and encoded as UTF-8.
     */
    private String handleImportExcelRecordTxtLog(HttpServletResponse response, ExcelDetailsPO details) {
        try {
            if (response == null) {
                return null;
            }
            // The details field holds a JSON array; each entry's operationMsg list is appended in
            // order, and an entry without operationMsg raises an exception, which turns into the
            // error text.
            JSONArray detailArr = JSON.parseArray(details.getDetails());
            StringBuilder msg = new StringBuilder();
            for (int i = 0; i < detailArr.size(); i++) {
                JSONObject json = detailArr.getJSONObject(i);
                List<String> operationMsg = (List) json.get("operationMsg");
                for (int j = 0; j < operationMsg.size(); j++) {
                    msg.append(operationMsg.get(j));
                }
            }

            byte[] result = msg.toString().getBytes(StandardCharsets.UTF_8);
            response.setContentType("application/vnd.ms-excel;charset=utf-8");
            // The file is named after the record id with a .txt suffix, and the name is encoded
            // the same way as the workbook downloads.
            response.setHeader("Content-Disposition", "attachment;filename=\"" + new String((details.getRecordId() + ".txt").getBytes("gb2312"), "ISO8859-1") + "\"");
            OutputStream out = response.getOutputStream();
            out.write(result);
            out.flush();
            out.close();
            return null;
        } catch (Exception e) {
            return "下载日志信息失败";
        }
    }

    /**
     * 获取数据项字段
     *
     * @param entityId
     * @return
     */
    private List<ExcelFieldConfigDTO> getExcelCellsByEntityId(Long entityId, String platCode, String tokenId, Integer isRes, Boolean isWithSysField) {
        // Every column config covers rows 1 through this end index.
        int endRowIndex = 10000;
        List<ExcelFieldConfigDTO> excelCellList = new ArrayList<>();

        List<MetadataEntityInfoItemPO> infoItemPOList = MetadataManager.getEntityInfoItemsByEntityId(entityId, isRes, platCode, tokenId);
        if (isWithSysField) {
            //系统字段放置在最后
            List<MetadataEntityInfoItemPO> systemFields = infoItemPOList.stream().filter(f -> f.getDataItemName().contains("lzdc_sys_")).sorted(Comparator.comparing(MetadataEntityInfoItemPO::getInfoItemOrder)).collect(Collectors.toList());
            List<MetadataEntityInfoItemPO> unSystemFields = infoItemPOList.stream().filter(f -> !f.getDataItemName().contains("lzdc_sys_")).sorted(Comparator.comparing(MetadataEntityInfoItemPO::getInfoItemOrder)).collect(Collectors.toList());
            infoItemPOList = unSystemFields;
            infoItemPOList.addAll(systemFields);
        }
        if (infoItemPOList != null && !infoItemPOList.isEmpty()) {
            List<Long> dataItemIds = new ArrayList<>();
            for (int j = 0; j < infoItemPOList.size(); j++) {
                dataItemIds.add(infoItemPOList.get(j).getDataItemId());
            }
            // Data types for all items are fetched in one batch; an empty or failed lookup yields
            // no columns at all.
            if (!dataItemIds.isEmpty()) {
                //获取字段对应的数据类型
                List<MetadataEntityDataItemVO> dataItemVOList = (List<MetadataEntityDataItemVO>) dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, platCode, tokenId).getObj();
                if (dataItemVOList != null && !dataItemVOList.isEmpty()) {
                    int order = 0;
                    for (int i = 0; i < infoItemPOList.size(); i++) {
                        MetadataEntityInfoItemPO infoItemPO = infoItemPOList.get(i);
                        // When system fields are not wanted, the eight base system fields are left
                        // out by case-insensitive name; with the flag every item passes this test.
                        if (!(!isWithSysField && (getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(infoItemPO.getDataItemName())
                                || getBaseSysFieldName(BaseSysFieldEnum.START_TIME).equalsIgnoreCase(infoItemPO.getDataItemName())
                                || getBaseSysFieldName(BaseSysFieldEnum.USER_NAME).equalsIgnoreCase(infoItemPO.getDataItemName())
                                || getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS).equalsIgnoreCase(infoItemPO.getDataItemName())
                                || getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID).equalsIgnoreCase(infoItemPO.getDataItemName())
                                || getBaseSysField(BaseSysFieldEnum.DBID).getFieldName().equalsIgnoreCase(infoItemPO.getDataItemName())
                                || getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).equalsIgnoreCase(infoItemPO.getDataItemName())
                                || getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID).equalsIgnoreCase(infoItemPO.getDataItemName())))) {
                            // Items hidden from editing are skipped before the counter moves, so
                            // cell indexes stay contiguous.
                            if (FALSE.equals(infoItemPO.getShowInEdit())) {
                                continue;
                            }
                            ExcelFieldConfigDTO cell = new ExcelFieldConfigDTO();
                            cell.setBeginRowIndex(1);
                            cell.setEndRowIndex(endRowIndex);
                            // A name found in the system-field map under the info item name
                            // replaces that name as the header.
                            if (SysFieldHelper.getSysFieldCnNameMap().containsKey(infoItemPO.getInfoItemName())) {
                                cell.setCellName(SysFieldHelper.getSysFieldCnNameMap().get(infoItemPO.getInfoItemName()));
                            } else {
                                cell.setCellName(infoItemPO.getInfoItemName());
                            }
                            // For example, items X, a hidden Y and Z give X index 0 and Z index 1.
                            cell.setCellIndex(order);
                            cell.setControllerType(ECControllerTypeMode.Text);
                            // Nulls are allowed only when isPrimaryKey equals FALSE; a primary
                            // key, or a null isPrimaryKey, makes the column required.
                            cell.setAllowNull(DCConst.FALSE.equals(infoItemPO.getIsPrimaryKey()));
                            for (MetadataEntityDataItemVO item : dataItemVOList) {
                                if (infoItemPO.getDataItemId().equals(item.getDataItemId())) {
                                    cell.setDataType(item.getDataType());
                                    break;
                                }
                            }
                            order++;
                            // A data range holds a code table id; its code names become a
                            // drop-down list, and when the table has no items the column stays a
                            // text field.
                            if (infoItemPO.getDataRange() != null) {
                                MetadataCommonCodeItemQueryDTO commonCodeItemQueryDTO = new MetadataCommonCodeItemQueryDTO();
                                commonCodeItemQueryDTO.setCodeTableId(infoItemPO.getDataRange());
                                commonCodeItemQueryDTO.setPageIndex(-1);
                                List<MetadataCommonCodeItemVO> commonCodeItemVOS = (List<MetadataCommonCodeItemVO>) dataStandardClient.getCommonCodeItemsByCodeTableId(commonCodeItemQueryDTO, platCode, tokenId).getObj();
                                List<String> dataRange = new ArrayList<>();
                                if (commonCodeItemVOS != null && !commonCodeItemVOS.isEmpty()) {
                                    for (int j = 0; j < commonCodeItemVOS.size(); j++) {
                                        dataRange.add(commonCodeItemVOS.get(j).getCodeName());
                                    }
                                }
                                if (!dataRange.isEmpty()) {
                                    cell.setDropDownList(dataRange);
                                    cell.setControllerType(ECControllerTypeMode.DropDownList);
                                }
                            }
                            excelCellList.add(cell);
                        }
                    }
                }
            }
        }
        return excelCellList;
    }

    /**
     * 检测数据表和数据项
     *
     * @param excelSheetPOS
     * @return
     */
    private ResultEntity checkEntityAndField(List<ExcelSheetPO> excelSheetPOS, String platCode, String tokenId, Integer isRes) {
        // Checks sheets in order and returns at the first failure. Each sheet's entity, directory,
        // data source, live table and info items are checked. No sheets, or a null list, give the
        // template-config warning.
        if (excelSheetPOS != null && !excelSheetPOS.isEmpty()) {
            StringBuilder errorStr = null;

            for (int i = 0; i < excelSheetPOS.size(); i++) {
                ExcelSheetPO sheet = excelSheetPOS.get(i);

                //判断数据源表是否存在
                DataSourceVO dataSourceVO = null;
                // The data source is loaded from the sheet's stored id, before validateEntity
                // rewrites that id from the entity.
                if (sheet.getDatasourceId() != null) {
                    dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(sheet.getDatasourceId(), platCode, tokenId).getObj();
                }

                // validateEntity also refreshes the sheet's directory, table and data source from
                // the entity and saves the row, so this check writes even in cache mode.
                ResultEntity<MetadataEntityPO> validateEntityRet = validateEntity(sheet, platCode, isRes, tokenId);
                if (!validateEntityRet.getCode().equals(0)) {
                    return validateEntityRet;
                }

                ResultEntity<MetadataDirectoryPO> validateDirectoryRet = validateDirectory(sheet, isRes, tokenId);
                if (!validateDirectoryRet.getCode().equals(0)) {
                    return validateDirectoryRet;
                }

                if (dataSourceVO == null) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_DB_IS_USE.getCode(),
                            "请检查数据表【" + validateEntityRet.getObj().getEntityName() + "】的数据库【" + sheet.getEntityTableName() + "】是否有效");
                }

                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);

                // A provider is opened from the data source's settings; when it cannot be opened,
                // the error names the schema for the dm type and the database name for any other
                // type.
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_CANNOT_OPEN_DB.getCode(),
                            "无法打开请求的数据库【" + (dataSourceDTO.getType().equals("dm") ? dataSourceDTO.getDbSchema() : dataSourceDTO.getDbName()) + "】");
                }

                DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();

                boolean isExistsTable = dataStructProvider.isExistsTable(sheet.getEntityTableName());

                if (!isExistsTable) {
                    String msg = "表【" + sheet.getEntityTableName() + "】在数据库【" + (dataSourceDTO.getType().equals("dm") ? dataSourceDTO.getDbSchema() : dataSourceDTO.getDbName()) + "】" + "中不存在，请确保数据表存在";
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_DB_NOT_EXIST_TABLE.getCode(), msg);
                }

                // Info items are looked up under the sheet's own platform, not the caller's.
                List<MetadataEntityInfoItemPO> metadataEntityItemInfoVOList = MetadataManager.getEntityInfoItemsByEntityId(sheet.getEntityId(), isRes, sheet.getPlatCode(), tokenId);
                if (metadataEntityItemInfoVOList == null || metadataEntityItemInfoVOList.isEmpty()) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_ENTITY_DATA_ITEM_NOT_EXIST_WARN.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_EXCEL_ENTITY_DATA_ITEM_NOT_EXIST_WARN.getMessage());
                }
                boolean isHavePk = false;
                List<Long> dataItemIds = new ArrayList<>();
                List<String> sameNames=new ArrayList<>();
                for (int j = 0; j < metadataEntityItemInfoVOList.size(); j++) {
                    // The base system fields take no part in the data-item, sync, primary-key or
                    // duplicate-name checks.
                    if (!isBaseSysFieldName(metadataEntityItemInfoVOList.get(j).getDataItemName())) {
                        if (metadataEntityItemInfoVOList.get(j).getDataItemId() != null) {
                            dataItemIds.add(metadataEntityItemInfoVOList.get(j).getDataItemId());
                        }
                        // Unsynced fields are gathered into one message across sheets; it is
                        // returned only once the current sheet's other checks pass, so later
                        // sheets are then not checked.
                        if (!TRUE.equals(metadataEntityItemInfoVOList.get(j).getInfoItemStatus())) {
                            if (errorStr == null) {
                                errorStr = new StringBuilder();
                                errorStr.append("数据表【" + sheet.getEntityTableName() + "】中的字段【");
                                errorStr.append(metadataEntityItemInfoVOList.get(j).getDataItemName());
                            } else
                                errorStr.append("、" + metadataEntityItemInfoVOList.get(j).getDataItemName());
                        }
                        if (metadataEntityItemInfoVOList.get(j).getIsPrimaryKey().equals(TRUE)) {
                            isHavePk = true;
                        }

                        //判断字段 名称是否重复
                        MetadataEntityInfoItemPO curItem=metadataEntityItemInfoVOList.get(j);
                        // Duplicates are matched ignoring case across all items, system fields
                        // included, but sameNames.contains is case-sensitive, so Name and name
                        // each get listed.
                        Boolean isExistSameName = metadataEntityItemInfoVOList.stream().filter(item->item.getInfoItemName().equalsIgnoreCase(curItem.getInfoItemName())&&!item.getInfoItemId().equals(curItem.getInfoItemId())).count()>0;
                        if(isExistSameName&&!sameNames.contains(curItem.getInfoItemName())){
                            sameNames.add(curItem.getInfoItemName());
                        }
                    }
                }

                // Errors come in a fixed order: no primary key, duplicate names, missing data
                // items, then unsynced fields.
                ResultEntity ret = handErrorRet(isHavePk, validateEntityRet, sameNames, dataItemIds, platCode, tokenId);
                if (ret != null) return ret;

                if (errorStr != null) {
                    errorStr.append("】未同步");
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_ENTITY_ITEM_NOT_SYNC_WARN.getCode(), errorStr.toString());
                }
            }
            return ResultEntity.successMessage(true);
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_SET_TEMPLATE_CONFIG_WARN.getCode(),
                StatusCodeEnum.DATA_RESOURCE_EXCEL_SET_TEMPLATE_CONFIG_WARN.getMessage());
    }

    /**
     * Returns null when the sheet passes. Otherwise it returns the first of three errors: no
     * primary key among the ordinary fields, duplicate field names joined with commas, or no
     * data-item definitions. The last also covers the case where every item was a base system
     * field, because the data-item id list is then empty and no lookup is made.
     */
    private ResultEntity handErrorRet(boolean isHavePk, ResultEntity<MetadataEntityPO> validateEntityRet, List<String> sameNames, List<Long> dataItemIds, String platCode, String tokenId) {
        List<MetadataEntityDataItemVO> dataItemVOS = null;
        if (!isHavePk) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_PRIMARY_KEY_CANNOT_SET_EXCEL_TEMPLATE.getCode(),
                    "数据表【" + ((MetadataEntityPO) validateEntityRet.getObj()).getEntityName() + "】中没有主键");
        }

        if(!sameNames.isEmpty()){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXIST_INFO_ITEM_SAME_NAME_FAILED.getCode(),
                    "数据表【" + ((MetadataEntityPO) validateEntityRet.getObj()).getEntityName() + "】存在重复字段名称【" + String.join(",", sameNames)+ "】");
        }

        if (!dataItemIds.isEmpty()) {
            dataItemVOS = (List<MetadataEntityDataItemVO>) dataStandardClient.getMetadataEntityDataItemByIds(dataItemIds, platCode, tokenId).getObj();
        }
        if (dataItemVOS == null || dataItemVOS.isEmpty()) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_ENTITY_DATA_ITEM_NOT_EXIST_WARN.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_EXCEL_ENTITY_DATA_ITEM_NOT_EXIST_WARN.getMessage());
        }
        return null;
    }

    /**
     * Matches, ignoring case, the same eight base system field entries that
     * getExcelCellsByEntityId leaves out when system fields are not wanted.
     */
    private boolean isBaseSysFieldName(String dataItemName) {
        if (getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(dataItemName) || getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS).equalsIgnoreCase(dataItemName)
                || getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(dataItemName) || getBaseSysFieldName(BaseSysFieldEnum.START_TIME).equalsIgnoreCase(dataItemName)) {
            return true;
        } else if (getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID).equalsIgnoreCase(dataItemName)
                || getBaseSysFieldName(BaseSysFieldEnum.USER_NAME).equalsIgnoreCase(dataItemName) || getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).equalsIgnoreCase(dataItemName)) {
            return true;
        } else if (getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_USER_ID).equalsIgnoreCase(dataItemName)) {
            return true;
        }
        return false;
    }

    /**
     * 验证表
     *
     * @param sheet
     * @param platCode
     * @param isRes
     * @param tokenId
     * @return
     */
    private ResultEntity<MetadataEntityPO> validateEntity(ExcelSheetPO sheet, String platCode, Integer isRes, String tokenId) {
        ResAndDataEntityDTO resAndDataEntityDTO = MetadataManager.selectEntityByEntityId(sheet.getEntityId(), isRes, sheet.getPlatCode(), tokenId);
        MetadataEntityPO metadataEntity = null;
        if (resAndDataEntityDTO != null) {
            metadataEntity = new MetadataEntityPO();
            BeanUtils.copyProperties(resAndDataEntityDTO, metadataEntity);
        }
        if (metadataEntity == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_CHECK_TABLE_NOT_EXIST_WARN.getCode(),
                    "模板选择的数据表【" + sheet.getEntityTableName() + "】已被删除，请重新编辑模板");
        }
        // The sheet's stored table name and data source are checked before the refresh below, so a
        // sheet missing either fails even when its entity has both.
        if (StringUtils.isEmpty(sheet.getEntityTableName()) || sheet.getDatasourceId() == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TEMPLATE_NO_DB_OR_TABLE.getCode(),
                    "请检查数据表【" + metadataEntity.getEntityName() + "】是否配置了库或表");
        }
        // The sheet is refreshed from the entity and saved through the caller's platform DAO;
        // checkEntityAndField then uses the refreshed directory id.
        sheet.setDirectoryId(metadataEntity.getDirectoryId());
        sheet.setEntityTableName(metadataEntity.getEntityTableName());
        sheet.setDatasourceId(metadataEntity.getDataSourceId());
        ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).updateEntity(sheet);
        return ResultEntity.successMessage(metadataEntity);
    }

    /**
     * A sheet with no directory id, or whose directory is no longer found, gets the same
     * deleted-table error as a missing entity.
     */
    private ResultEntity<MetadataDirectoryPO> validateDirectory(ExcelSheetPO sheet, Integer dataResourceCategory, String tokenId) {
        MetadataDirectoryPO metadataDirectoryPO = null;
        if (sheet.getDirectoryId() != null) {
            ResAndDataDirectoryDTO resAndDataDirectoryDTO = MetadataManager.selectDirectoryByDirectoryId(sheet.getDirectoryId(), sheet.getPlatCode(), dataResourceCategory, tokenId);
            if (resAndDataDirectoryDTO != null) {
                metadataDirectoryPO = new MetadataDirectoryPO();
                BeanUtils.copyProperties(resAndDataDirectoryDTO, metadataDirectoryPO);
            }
        }

        if (metadataDirectoryPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXCEL_TEMPLATE_CHECK_TABLE_NOT_EXIST_WARN.getCode(),
                    "模板选择的数据表【" + sheet.getEntityTableName() + "】已被删除，请重新编辑模板");
        }
        return ResultEntity.successMessage(metadataDirectoryPO);
    }

    /**
     * 删除excel模板ID关联的 excel模板信息 采集配置信息 详细日志信息
     *
     * @param excelTemplatePO
     * @param platCode
     * @return
     */
    private boolean deleteInfoByExcelTemplateId(ExcelTemplatePO excelTemplatePO, String platCode, String tokenId) {
        if (excelTemplatePO != null) {
            // Removes the template row, its sheet rows and its detail records, then logs the
            // deletion; a null template does nothing, and true is always returned.
            ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).delEntityById(excelTemplatePO.getTemplateId(), ExcelTemplatePO.class);
            ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).delExcelSheetsByTemplateId(excelTemplatePO.getTemplateId());
            ServiceUtil.getCollectionToolDao(platCode, ICollectionToolDao.class).delExcelDetailsByTemplateId(excelTemplatePO.getTemplateId());
            String msg = "删除模板【" + excelTemplatePO.getTemplateName() + "】以及相关采集配置和采集详情信息";
            logSystemInfo(msg, platCode, tokenId);
        }
        return true;
    }

    /**
     * Error logs carry the stack trace and error level and are published to the DC.Standard.log
     * queue with log type 0 and the request's module code.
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
     * Same queue and log type as error logs but at system level and without a stack trace; it
     * records template creation and deletion.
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
}
