/*
 * Manages a tree of report directories and reports stored as ReportPO rows; report rows are also
 * mirrored in an external report engine reached through ReportClient and linked by uId. Most write
 * methods follow the same order: load the stored row and fail if it is absent, check for a sibling
 * name clash with isNameDuplicate, place new or moved items after their siblings with
 * getNextOrder, write through the DAOs, then reload and build a ReportVO whose creator name comes
 * from CoreClient. Tree reads fetch flat row lists and nest them by parent id in
 * recursiveBuildReportTree.
 */
package com.prirera.data.resource.service.report.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.prirera.core.dao.database.impl.BaseDaoImpl;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.vo.user.UserVO;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.resource.report.ListDeleteReportDTO;
import com.prirera.data.center.entity.dto.resource.report.QueryReportListDTO;
import com.prirera.data.center.entity.dto.resource.report.QueryReportTreeDTO;
import com.prirera.data.center.entity.dto.resource.report.ReportConfigDTO;
import com.prirera.data.center.entity.dto.resource.report.SaveReportDTO;
import com.prirera.data.center.entity.dto.resource.report.UReportDTO;
import com.prirera.data.center.entity.dto.treesortmodel.DCTreeSortModelDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.report.ReportTreeVO;
import com.prirera.data.center.entity.vo.resource.report.ReportVO;
import com.prirera.data.resource.client.CoreClient;
import com.prirera.data.resource.client.ReportClient;
import com.prirera.data.resource.dao.report.IReportDao;
import com.prirera.data.resource.entity.po.report.ReportPO;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.data.resource.service.metadata.impl.ApplyDataBrowseImpl;
import com.prirera.data.resource.service.report.IReportService;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.SimpleCacheUtil;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@RefreshScope
public class ReportServiceImpl implements IReportService {

    private static Long MANAGE_TABLE_PARENT = 210000000000000000L;

    /**
     * SQL dialect name passed to the filter builders; a case-insensitive match on "sqlserver"
     * switches on string escaping in getReportList, and the default is mysql.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    @Autowired
    private CoreClient coreClient;

    @Autowired
    private ReportClient reportClient;

    @Autowired
    private IReportDao reportDao;

    @Autowired
    private BaseDaoImpl baseDao;

    @Autowired
    private IQuery query;

    @Autowired
    private IDataDesensitizeService dataDesensitizeService;

    @Autowired
    private ApplyDataBrowseImpl applyDataBrowse;

    /**
     * Picks one of three fetches: with lazy loading, only the direct child directories of
     * parentId, name-filtered in memory; without lazy loading, a recursive fetch by name if a name
     * is given, otherwise by parentId. The flat list is then nested starting at parentId, so only
     * rows reachable through parent links from parentId appear in the result.
     */
    @Override
    public ResultEntity<List<ReportTreeVO>> getReportDirectoryTree(QueryReportTreeDTO param, String tokenId) {
        List<ReportPO> childReportDirList;
        if (DCConst.TRUE.equals(param.getIsLazyLoading())) {
            childReportDirList = this.reportDao.selectReportDirByParentId(param.getParentId());
            if (!StringUtil.isEmpty(param.getName())) {
                // Case-insensitive substring match, so a search for "sal" keeps "Sales Q1"; rows
                // with a null name are dropped rather than throwing.
                childReportDirList = childReportDirList.stream().filter(item -> item.getName() != null && item.getName().toLowerCase().contains(param.getName().toLowerCase())).collect(Collectors.toList());
            }
        } else if (!StringUtil.isEmpty(param.getName())) {
            childReportDirList = this.reportDao.recursiveSelectReportDirTreeByName(param.getName());
        } else {
            childReportDirList = this.reportDao.recursiveSelectReportDirTreeByParentId(param.getParentId());
        }
        List<ReportTreeVO> resultTree = new ArrayList<>();
        this.recursiveBuildReportTree(param.getParentId(), childReportDirList, resultTree);
        return ResultEntity.successMessage(resultTree);
    }

    /**
     * Lists rows under parentId, narrowed by the SQL fragment built from the request's filter
     * model, and converts each one to a ReportVO with its creator name.
     */
    @Override
    public ResultEntity<List<ReportVO>> getReportList(QueryReportListDTO param, String tokenId) {

        boolean isEscapeStr = false;
        if (this.dbType.equalsIgnoreCase("sqlserver")) {
            // sqlserver 特殊处理
            isEscapeStr = true;
        }
        String whereSql = (String) this.query.getWhereSqlStr(param, this.dbType, true, isEscapeStr).getObj();
        // A non-empty fragment gets a leading " and " only when a filter model is present;
        // otherwise the fragment is passed on exactly as returned.
        if (!StringUtil.isEmpty(whereSql) && param.getFilterModel() != null) {
            whereSql = " and " + whereSql;
        }
        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put("parentId", param.getParentId());
        queryParam.put("sql", whereSql);

        List<ReportPO> reportList = this.reportDao.selectReportList(queryParam);

        List<ReportVO> result = new ArrayList<>(reportList.size());
        // Lives for this request only, so each distinct creator id can be looked up once across
        // the whole list instead of once per row.
        Map<Long, UserVO> userCache = new HashMap<>();
        for (ReportPO reportPO : reportList) {
            result.add(this.getReportResultByPO(reportPO, userCache, tokenId));
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * A clash is reported as an error result, so a success result always carries false, meaning no
     * clash was found.
     */
    @Override
    public ResultEntity<Boolean> checkReportDuplicate(SaveReportDTO param, String tokenId) {
        if (this.isNameDuplicate(param)) {
            // The error code depends on the requested type: a directory clash and a report clash
            // give different codes.
            StatusCodeEnum nameExist = DCConst.ReportType.DIRECTORY.equals(param.getType()) ? StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NAME_EXIST : StatusCodeEnum.DATA_RESOURCE_REPORT_NAME_EXIST;
            return ResultEntity.errorMessage(nameExist.getCode(), nameExist.getMessage());
        }
        return ResultEntity.successMessage(false);
    }

    @Override
    public ResultEntity<ReportVO> addReport(SaveReportDTO param, String tokenId) {
        if (this.isNameDuplicate(param)) {
            StatusCodeEnum nameExist = DCConst.ReportType.DIRECTORY.equals(param.getType()) ? StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NAME_EXIST : StatusCodeEnum.DATA_RESOURCE_REPORT_NAME_EXIST;
            return ResultEntity.errorMessage(nameExist.getCode(), nameExist.getMessage());
        }
        ReportPO insert = new ReportPO();
        UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(tokenId);

        BeanUtils.copyProperties(param, insert);
        insert.setUserIdRecord(userInfo.getUserId());
        insert.setOrgIdRecord(userInfo.getOrganizationId());
        insert.setId(WorkerId.getNextId(Long.class));
        // Uses the request's parentId and type, so the new item is placed after its existing
        // siblings of the same type.
        insert.setOrder(this.getNextOrder(param));
        insert.setCreateTime(new Date());
        insert.setUpdateTime(new Date());
        insert.setIsDelete(DCConst.FALSE);
        if (DCConst.ReportType.REPORT.equals(insert.getType())) {
            // The remote result object is dereferenced directly, so a failed insert without a
            // payload ends in an exception here. A report-type request must also carry a
            // reportConfig.
            @SuppressWarnings("ConstantConditions")
            UReportDTO uReport = this.reportClient.insertReport(this.buildUReport(insert, param.getReportConfig()), tokenId).getObj();
            insert.setUId(uReport.getId());
            param.getReportConfig().setTitle(insert.getName());
            param.getReportConfig().setApplyAddress(uReport.getCode());
            insert.setConfig(JSON.toJSONString(param.getReportConfig()));
        }
        this.baseDao.save(insert);
        ReportVO result = this.getReportResultByPO(insert, tokenId);
        return ResultEntity.successMessage(result);
    }

    /**
     * Only the uId and the owner ids are sent. In addReport the uId is still null at this point,
     * because it is set only from the returned result.
     */
    private UReportDTO buildUReport(ReportPO reportPO, ReportConfigDTO config) {
        UReportDTO uReport = new UReportDTO();
        uReport.setId(reportPO.getUId());
        uReport.setUserIdRecord(reportPO.getUserIdRecord());
        uReport.setOrgIdRecord(reportPO.getOrgIdRecord());
        return uReport;
    }

    @Override
    public ResultEntity<ReportVO> renameReport(SaveReportDTO param, String tokenId) {
        ReportPO beforeUpdate = this.baseDao.load(param.getId(), ReportPO.class);
        if (beforeUpdate == null) {
            StatusCodeEnum notExist = DCConst.ReportType.DIRECTORY.equals(param.getType()) ? StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NOT_EXIST : StatusCodeEnum.DATA_RESOURCE_REPORT_NOT_EXIST;
            return ResultEntity.errorMessage(notExist.getCode(), notExist.getMessage());
        }
        param.setParentId(beforeUpdate.getParentId());
        param.setType(beforeUpdate.getType());
        if (this.isNameDuplicate(param)) {
            StatusCodeEnum nameExist = DCConst.ReportType.DIRECTORY.equals(param.getType()) ? StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NAME_EXIST : StatusCodeEnum.DATA_RESOURCE_REPORT_NAME_EXIST;
            return ResultEntity.errorMessage(nameExist.getCode(), nameExist.getMessage());
        }
        ReportPO update = new ReportPO();
        update.setId(param.getId());
        update.setName(param.getName());
        update.setUpdateTime(new Date());
        // A report's stored config repeats the name as its title, so the title is rewritten to
        // keep the two in step; directories have no config to update.
        if (DCConst.ReportType.REPORT.equals(beforeUpdate.getType())) {
            ReportConfigDTO configDTO = JSON.parseObject(beforeUpdate.getConfig(), ReportConfigDTO.class);
            configDTO.setTitle(update.getName());
            update.setConfig(JSON.toJSONString(configDTO));
        }
        this.baseDao.updateSelective(update);
        ReportPO afterUpdate = this.baseDao.load(param.getId(), ReportPO.class);
        ReportVO result = this.getReportResultByPO(afterUpdate, tokenId);
        return ResultEntity.successMessage(result);
    }

    @Override
    public ResultEntity<ReportVO> saveConfig(SaveReportDTO param, String tokenId) {
        ReportPO beforeUpdate = this.baseDao.load(param.getId(), ReportPO.class);
        if (beforeUpdate == null) {
            StatusCodeEnum notExist = DCConst.ReportType.DIRECTORY.equals(param.getType()) ? StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NOT_EXIST : StatusCodeEnum.DATA_RESOURCE_REPORT_NOT_EXIST;
            return ResultEntity.errorMessage(notExist.getCode(), notExist.getMessage());
        }
        ReportPO update = new ReportPO();
        update.setId(param.getId());
        param.getReportConfig().setTitle(beforeUpdate.getName());
        update.setConfig(JSON.toJSONString(param.getReportConfig()));
        update.setUpdateTime(new Date());
        this.baseDao.updateSelective(update);
        ReportPO afterUpdate = this.baseDao.load(param.getId(), ReportPO.class);
        ReportVO result = this.getReportResultByPO(afterUpdate, tokenId);
        return ResultEntity.successMessage(result);
    }

    @Override
    public ResultEntity<ReportVO> moveReport(SaveReportDTO param, String tokenId) {
        ReportPO beforeUpdate = this.baseDao.load(param.getId(), ReportPO.class);
        if (beforeUpdate == null) {
            StatusCodeEnum notExist = DCConst.ReportType.DIRECTORY.equals(param.getType()) ? StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NOT_EXIST : StatusCodeEnum.DATA_RESOURCE_REPORT_NOT_EXIST;
            return ResultEntity.errorMessage(notExist.getCode(), notExist.getMessage());
        }
        param.setType(beforeUpdate.getType());
        param.setName(beforeUpdate.getName());
        if (this.isNameDuplicate(param)) {
            StatusCodeEnum nameExist = DCConst.ReportType.DIRECTORY.equals(param.getType()) ? StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NAME_EXIST : StatusCodeEnum.DATA_RESOURCE_REPORT_NAME_EXIST;
            return ResultEntity.errorMessage(nameExist.getCode(), nameExist.getMessage());
        }
        // Moving to the same parent changes nothing and returns a plain copy of the stored row, so
        // the creator field is not filled on this path. The clash check above still passes here,
        // because the only match is the item itself, which is excluded by id.
        if (Objects.equals(param.getParentId(), beforeUpdate.getParentId())) {
            ReportVO result = new ReportVO();
            BeanUtils.copyProperties(beforeUpdate, result);
            return ResultEntity.successMessage(result);
        }
        ReportPO update = new ReportPO();
        update.setId(param.getId());
        update.setParentId(param.getParentId());
        // The moved item goes after the existing siblings in its new parent.
        update.setOrder(this.getNextOrder(param));
        update.setUpdateTime(new Date());
        this.reportDao.moveReport(update);
        ReportPO afterUpdate = this.baseDao.load(param.getId(), ReportPO.class);
        ReportVO result = this.getReportResultByPO(afterUpdate, tokenId);
        return ResultEntity.successMessage(result);
    }

    @Override
    public ResultEntity<Boolean> moveReportDir(DCTreeSortModelDTO dragDTO, String tokenId) {
        ReportPO dragPO = this.baseDao.load(dragDTO.getDragId(), ReportPO.class);
        if (dragPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NOT_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NOT_EXIST.getMessage());
        }
        if (!dragDTO.getSameLevel()) {
            SaveReportDTO checkName = new SaveReportDTO();
            checkName.setId(dragPO.getId());
            checkName.setName(dragPO.getName());
            checkName.setType(dragPO.getType());
            // The dragged row's own id is used, so it is not counted as a clash with itself.
            checkName.setParentId(dragDTO.getParentId());
            if (this.isNameDuplicate(checkName)) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NAME_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NAME_EXIST.getMessage());
            }
            if (dragDTO.getParentId() != null) {
                ReportPO parentPO = this.baseDao.load(dragDTO.getParentId(), ReportPO.class);
                if (parentPO == null) {
                    return ResultEntity.errorMessage(StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getCode(), StatusCodeEnum.TREE_SORT_MODEL_TARGET_NODE_NOT_EXIST.getMessage());
                }
            }
        }
        if (CollectionUtils.isEmpty(dragDTO.getSortIds())) {
            return this.dragNotExpanded(dragDTO);
        }
        return this.dragExpanded(dragDTO, dragPO);
    }

    @Override
    public ResultEntity<ReportVO> copyReport(SaveReportDTO param, String tokenId) {
        ReportPO originReport = this.baseDao.load(param.getId(), ReportPO.class);
        if (originReport == null) {
            StatusCodeEnum notExist = DCConst.ReportType.DIRECTORY.equals(param.getType()) ? StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NOT_EXIST : StatusCodeEnum.DATA_RESOURCE_REPORT_NOT_EXIST;
            return ResultEntity.errorMessage(notExist.getCode(), notExist.getMessage());
        }
        // With a null id, any existing sibling of the same type and name counts as a clash,
        // including the original itself when it is copied into the same parent under its unchanged
        // name.
        param.setId(null);
        param.setType(originReport.getType());
        if (this.isNameDuplicate(param)) {
            StatusCodeEnum nameExist = DCConst.ReportType.DIRECTORY.equals(param.getType()) ? StatusCodeEnum.DATA_RESOURCE_REPORT_DIR_NAME_EXIST : StatusCodeEnum.DATA_RESOURCE_REPORT_NAME_EXIST;
            return ResultEntity.errorMessage(nameExist.getCode(), nameExist.getMessage());
        }
        ReportPO copy = new ReportPO();
        BeanUtils.copyProperties(param, copy);
        UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(tokenId);

        copy.setUserIdRecord(userInfo.getUserId());
        copy.setOrgIdRecord(userInfo.getOrganizationId());
        // Starts from the original's uId so that buildUReport tells the remote side which report
        // to copy; for reports it is overwritten with the new remote id just below.
        copy.setUId(originReport.getUId());

        if (DCConst.ReportType.REPORT.equals(copy.getType())) {
            ReportConfigDTO configDTO = JSON.parseObject(originReport.getConfig(), ReportConfigDTO.class);
            configDTO.setTitle(copy.getName());
            UReportDTO uReport = this.reportClient.copyReport(this.buildUReport(copy, configDTO), tokenId).getObj();
            copy.setUId(uReport.getId());
            configDTO.setApplyAddress(uReport.getCode());
            copy.setConfig(JSON.toJSONString(configDTO));
        }

        // The new id is assigned after the bean copy, because that copy carried over the null id
        // set earlier.
        copy.setId(WorkerId.getNextId(Long.class));
        copy.setOrder(this.getNextOrder(param));
        copy.setCreateTime(new Date());
        copy.setUpdateTime(new Date());
        copy.setIsDelete(DCConst.FALSE);
        this.baseDao.save(copy);
        ReportVO result = this.getReportResultByPO(copy, tokenId);
        return ResultEntity.successMessage(result);
    }

    @Override
    public ResultEntity<Boolean> deleteReport(Long reportId, String tokenId) {
        ReportPO beforeDelete = this.baseDao.load(reportId, ReportPO.class);
        if (beforeDelete == null) {
            return ResultEntity.successMessage(true);
        }
        if (DCConst.ReportType.REPORT.equals(beforeDelete.getType())) {
            this.baseDao.delete(reportId, ReportPO.class);
            this.reportClient.deleteBatch(Collections.singletonList(beforeDelete.getUId()), tokenId);
            return ResultEntity.successMessage(true);
        }
        List<ReportPO> childReportDirList = this.reportDao.selectReportDirByParentId(reportId);
        if (!CollectionUtils.isEmpty(childReportDirList)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_REPORT_EXIST_CHILD_DIR.getCode(), StatusCodeEnum.DATA_RESOURCE_REPORT_EXIST_CHILD_DIR.getMessage());
        }
        List<ReportPO> childReportList = this.reportDao.selectReportByParentId(reportId);
        if (!CollectionUtils.isEmpty(childReportList)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_REPORT_EXIST_CHILD_REPORT.getCode(), StatusCodeEnum.DATA_RESOURCE_REPORT_EXIST_CHILD_REPORT.getMessage());
        }
        this.baseDao.delete(reportId, ReportPO.class);
        return ResultEntity.successMessage(true);
    }

    @Override
    public ResultEntity<Map<String, List<String>>> listDeleteReport(ListDeleteReportDTO param, String tokenId) {
        ResultEntity<String> whereSqlRet = ListDeleteUtil.getListDeleteWhere(param, this.dbType);
        // A code of 0 from the builder means success; any other code is returned as an error.
        if (!whereSqlRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(whereSqlRet.getCode(), whereSqlRet.getMsg());
        }
        String whereSql = whereSqlRet.getObj();
        if (!StringUtil.isEmpty(whereSql)) {
            whereSql = " and " + whereSql;
        }
        Map<String, Object> listDeleteParam = new HashMap<>();
        listDeleteParam.put("parentId", param.getParentId());
        listDeleteParam.put("condition", whereSql);
        List<ReportPO> reportPOList = this.reportDao.selectReportListByCondition(listDeleteParam);
        Map<String, List<String>> result = new HashMap<>();
        List<String> successList = new ArrayList<>();
        for (ReportPO reportPO : reportPOList) {
            this.baseDao.delete(reportPO.getId(), ReportPO.class);
            successList.add(String.valueOf(reportPO.getId()));
        }
        // Rows without a uId have nothing on the remote side and are left out; the remote call is
        // skipped entirely when no ids remain.
        List<Long> uIds = reportPOList.stream().map(ReportPO::getUId).filter(Objects::nonNull).collect(Collectors.toList());
        if (!uIds.isEmpty()) {
            this.reportClient.deleteBatch(uIds, tokenId);
        }
        result.put("successList", successList);
        // Every selected row is counted as deleted, so the failed list is always empty and the
        // message is formatted with the success count and 0.
        result.put("failedList", new ArrayList<>());
        return ResultEntity.successMessage(String.format(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getMessage(), successList.size(), 0), result);
    }

    @Override
    public ResultEntity<ReportConfigDTO> getReportConfig(Long uid) {
        ReportPO reportPO = this.reportDao.selectReportByUid(uid);
        if (reportPO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_REPORT_NOT_EXIST.getCode(), StatusCodeEnum.DATA_RESOURCE_REPORT_NOT_EXIST.getMessage());
        }
        return ResultEntity.successMessage(JSON.parseObject(reportPO.getConfig(), ReportConfigDTO.class));
    }

    /**
     * For each level, the whole flat list is scanned for rows whose parent equals parentId; each
     * match becomes a node, and its children list is filled by a recursive call. Objects.equals
     * lets a null parentId select root rows. For example, A with parent p and B with parent A,
     * built from p, gives [A{children:[B]}].
     */
    private void recursiveBuildReportTree(Long parentId, List<ReportPO> allReportDirList, List<ReportTreeVO> resultTree) {
        List<ReportPO> directChild = allReportDirList.stream().filter(item -> Objects.equals(item.getParentId(), parentId)).collect(Collectors.toList());
        for (ReportPO reportPO : directChild) {
            ReportTreeVO reportTreeVO = new ReportTreeVO();
            BeanUtils.copyProperties(reportPO, reportTreeVO);
            reportTreeVO.setChildren(new ArrayList<>());
            resultTree.add(reportTreeVO);
            this.recursiveBuildReportTree(reportPO.getId(), allReportDirList, reportTreeVO.getChildren());
        }
    }

    /**
     * Builds a single result; each call makes its own CoreClient request when the row has a
     * creator id. It is used after single-row writes.
     */
    private ReportVO getReportResultByPO(ReportPO reportPO, String tokenId) {
        ReportVO result = new ReportVO();
        BeanUtils.copyProperties(reportPO, result);
        if (reportPO.getUserIdRecord() != null) {
            UserVO userVO = this.coreClient.getUserVOById(reportPO.getUserIdRecord(), tokenId).getObj();
            Optional.ofNullable(userVO).ifPresent(item -> result.setCreator(item.getUserName()));
        }
        return result;
    }

    /**
     * Same conversion as above, but the creator lookup goes through SimpleCacheUtil with the
     * caller's map, so repeated creator ids in one list can share a fetched user.
     */
    private ReportVO getReportResultByPO(ReportPO reportPO, Map<Long, UserVO> userCache, String tokenId) {
        ReportVO result = new ReportVO();
        BeanUtils.copyProperties(reportPO, result);
        if (reportPO.getUserIdRecord() != null) {
            UserVO userVO = SimpleCacheUtil.cacheGet(userCache, reportPO.getUserIdRecord(), () -> this.coreClient.getUserVOById(reportPO.getUserIdRecord(), tokenId).getObj());
            Optional.ofNullable(userVO).ifPresent(item -> result.setCreator(item.getUserName()));
        }
        return result;
    }

    /**
     * With no sort order supplied, the dragged directory is moved under the new parent after its
     * existing directory siblings. The type is fixed to DIRECTORY because the next order number is
     * counted per type.
     */
    private ResultEntity<Boolean> dragNotExpanded(DCTreeSortModelDTO dragDTO) {
        SaveReportDTO getOrder = new SaveReportDTO();
        getOrder.setType(DCConst.ReportType.DIRECTORY);
        getOrder.setParentId(dragDTO.getParentId());

        ReportPO update = new ReportPO();
        update.setId(dragDTO.getDragId());
        update.setParentId(dragDTO.getParentId());
        update.setOrder(this.getNextOrder(getOrder));
        update.setUpdateTime(new Date());
        this.reportDao.moveReport(update);
        return ResultEntity.successMessage(true);
    }

    /**
     * sortIds gives the full new order of the target level. Matching rows are renumbered from 1,
     * and the dragged row also takes the new parent. Ids that are neither the dragged row nor a
     * current child directory are skipped and use up no number. For example, sortIds [5, 9, 7]
     * with 9 dragged and children {5, 7} give 5→1, 9→2 and 7→3, while [5, 42, 7] with 42 unknown
     * gives 5→1 and 7→2.
     */
    private ResultEntity<Boolean> dragExpanded(DCTreeSortModelDTO dragDTO, ReportPO dragPO) {
        List<ReportPO> children = this.reportDao.selectReportDirByParentId(dragDTO.getParentId());
        Map<Long, ReportPO> childrenMap = children.stream().collect(Collectors.toMap(ReportPO::getId, Function.identity()));

        dragPO.setParentId(dragDTO.getParentId());
        int order = 1;
        for (Long id : dragDTO.getSortIds()) {
            ReportPO updatePO;
            if (id.equals(dragDTO.getDragId())) {
                updatePO = dragPO;
            } else if (childrenMap.containsKey(id)) {
                updatePO = childrenMap.get(id);
            } else {
                continue;
            }
            updatePO.setOrder(order++);
            updatePO.setUpdateTime(new Date());
            this.reportDao.moveReport(updatePO);
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * A row found with the same parent, type and name counts as a clash only if its id differs
     * from the request id, so an update can keep its own name, and a request with a null id
     * clashes with any match.
     */
    private boolean isNameDuplicate(SaveReportDTO param) {
        ReportPO report = this.reportDao.selectReportByParentIdAndTypeAndName(param);
        return report != null && !Objects.equals(report.getId(), param.getId());
    }

    /**
     * The next order number is the highest existing order among matching siblings plus one: a
     * maximum of 4 gives 5, and no siblings (a null maximum) gives 1.
     */
    private Integer getNextOrder(SaveReportDTO param) {
        Integer maxOrder = this.reportDao.getMaxOrder(param);
        return maxOrder == null ? 1 : maxOrder + 1;
    }

}
