/*
 * Implements create, rename, soft delete and lookup of special-database records, plus a listing
 * that merges the current user's own records with those granted through the core authorization
 * service. The configured data-authority mode picks which DAO query scopes each name or list
 * lookup: all rows, by organization, or by user and organization. Add and update both reuse that
 * scope for their duplicate-name check. Creating a record also creates its single root directory,
 * and deletion is refused once more than one directory exists. Renames are published over
 * RabbitMQ, and other lookups map records by id, by owning entity, or into directory trees for GIS
 * callers.
 */
package com.prirera.data.resource.service.specialdatabase.impl;

import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.vo.authorize.DataAuthorizeFunVO;
import com.prirera.core.entity.vo.authorize.DataAuthorizeItemFunInfoVO;
import com.prirera.core.entity.vo.authorize.GetDataAuthorizeInfoVO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.dto.standard.tag.UpdateTagMsg;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.specialdatabase.ResSpecialDatabasePurenessVO;
import com.prirera.data.resource.client.CoreClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.specialdatabase.IResSpecialDatabaseDao;
import com.prirera.data.resource.entity.dto.metadata.MetadataDirectoryDTO;
import com.prirera.data.resource.entity.dto.specialdatabase.ResSpecialDatabaseDTO;
import com.prirera.data.resource.entity.dto.specialdatabase.SpecialDataBaseGetListBody;
import com.prirera.data.resource.entity.dto.specialdatabase.SpecialDataBaseListByAuthority;
import com.prirera.data.resource.entity.po.specialdatabase.ResDirectoryPO;
import com.prirera.data.resource.entity.po.specialdatabase.ResSpecialDatabasePO;
import com.prirera.data.resource.entity.vo.specialdatabase.ResSpecialDatabaseAuthVO;
import com.prirera.data.resource.entity.vo.specialdatabase.ResSpecialDatabaseVO;
import com.prirera.data.resource.service.metadata.IApplyService;
import com.prirera.data.resource.service.metadata.IResAndDataResource;
import com.prirera.data.resource.service.specialdatabase.IResSpecialDatabase;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * @Description： 专题库管理
 **/
@Service
public class ResSpecialDatabaseImpl implements IResSpecialDatabase {

    @Autowired
    private IResSpecialDatabaseDao resSpecialDatabaseDao;

    /**
     * Selects the lookup scope in getResSpecialDatabaseListNoLike and getResSpecialDatabaseList:
     * "default", "userorg" or "org". It falls back to "default" when the property is absent. Any
     * other value makes both helpers return an empty list, so add and update then find no
     * duplicate names and the listing starts with no rows.
     */
    @Value("${data-center.data-authority.apply:default}")
    private String applyDataAuthority;
    /**
     * Source of the per-user authorization items that getResSpecialDatabase turns into add, edit,
     * delete and read-only flags.
     */
    @Autowired
    private CoreClient coreInterfaceClient;
    /**
     * Resolves entity ids to directory ids for getResSpecialDatabaseByEntityIds; failures there
     * are logged, not rethrown.
     */
    @Autowired
    private DataStandardClient dataStandardClient;
    /**
     * Builds the full directory tree returned for non-lazy GIS requests.
     */
    @Autowired
    private IApplyService applyService;
    public final static String THEMATIC_LIBRARY = "专题库_";
    /**
     * Creates the root directory for each new special database in addResSpecialDatabase.
     */
    @Autowired
    IResAndDataResource iResAndDataResource;

    /**
     * 资源中心-新建专题库
     *
     * @param specialdatabaseDTO 专题库对象
     * @param userInfoDTO        用户信息
     * @return Dc资源专题库
     */
    @Override
    public ResultEntity addResSpecialDatabase(ResSpecialDatabaseDTO specialdatabaseDTO, UserInfoDTO userInfoDTO) {
        // 如果专题库名称重复
        ResSpecialDatabasePO specialdatabasePO = new ResSpecialDatabasePO();
        // The probe carries only the name, so the scoped lookup matches on name plus whatever
        // organization or user fields the authority mode adds.
        specialdatabasePO.setSpecialDatabaseName(specialdatabaseDTO.getSpecialDatabaseName());

        //判断专题库名称是否重复
        List<ResSpecialDatabasePO> resSpecialDatabaseList = getResSpecialDatabaseListNoLike(userInfoDTO, specialdatabasePO);

        // Any returned row means the name is already taken in the current scope, and the method
        // stops before generating an id or touching the order counter.
        if (!CollectionUtils.isEmpty(resSpecialDatabaseList)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SPECIALDATABASE_INSERT_NAME_ERROR.getCode(), StatusCodeEnum.DATA_RESOURCE_SPECIALDATABASE_INSERT_NAME_ERROR.getMessage());
        }

        // The generated id becomes the primary key and is reused below to re-read the stored row
        // and to attach the root directory.
        Long key = WorkerId.getNextId(Long.class);
        ResSpecialDatabasePO dcSpecialdatabasePO = new ResSpecialDatabasePO();
        dcSpecialdatabasePO.setSpecialDatabaseName(specialdatabaseDTO.getSpecialDatabaseName());
        dcSpecialdatabasePO.setDescription(specialdatabaseDTO.getDescription());
        dcSpecialdatabasePO.setApplyId(specialdatabaseDTO.getApplyId());
        dcSpecialdatabasePO.setSpecialDatabaseId(key);
        dcSpecialdatabasePO.setUserIdRecord(userInfoDTO.getUserId());
        // New records start not deleted; deleteResSpecialDatabaseByPrimaryKey later sets this flag
        // to DCConst.TRUE instead of removing the row.
        dcSpecialdatabasePO.setIsDelete(DCConst.FALSE);
        dcSpecialdatabasePO.setCreateTime(new Date());
        dcSpecialdatabasePO.setUpdateTime(new Date());
        dcSpecialdatabasePO.setOrgIdRecord(userInfoDTO.getOrganizationId());
        // Places the new record after all existing ones. For example, a current maximum order of 7
        // gives the new record order 8, which getResSpecialDatabase later uses for its ascending
        // sort.
        int orderMax = resSpecialDatabaseDao.getOrderMax() + 1;
        dcSpecialdatabasePO.setOrder(orderMax);
        int count = resSpecialDatabaseDao.insert(dcSpecialdatabasePO);
        if (count != 0) {
            // Re-reading the row lets the returned VO carry the values as stored rather than the
            // in-memory copy.
            ResSpecialDatabasePO resSpecialDatabasePO = resSpecialDatabaseDao.selectByPrimaryKey(key);
            ResSpecialDatabaseVO databaseVO = new ResSpecialDatabaseVO();
            getDcResSpecialDatabaseVO(resSpecialDatabasePO, databaseVO);
            // 默认当前用户具有所有权限
            databaseVO.setUpdateAuthority(1);
            // Fixed at 1 here because the creator owns the record. This matches the full rights
            // getResSpecialDatabase grants to rows whose userIdRecord equals the caller.
            databaseVO.setDeleteAuthority(1);
            //新建目录(无子目录)
            MetadataDirectoryDTO metadataDirectoryDTO = new MetadataDirectoryDTO();
            // Every special database gets exactly this one root directory, type 0 and order 1,
            // under the RES category. deleteResSpecialDatabaseByPrimaryKey tolerates only this
            // single directory.
            metadataDirectoryDTO.setDirectoryName("资源应用库");
            metadataDirectoryDTO.setDirectoryType(0);
            metadataDirectoryDTO.setSpecialDatabaseId(databaseVO.getSpecialDatabaseId());
            metadataDirectoryDTO.setDataCategory(DCConst.DataResourceCategory.RES);
            metadataDirectoryDTO.setDirectoryOrder(1);
            metadataDirectoryDTO.setDirectoryCode("资源应用库");
            // The "Apply" platform code and the caller's token are passed to the resource service
            // that persists the directory. The success result is returned without checking this
            // call's outcome.
            iResAndDataResource.saveMetadataDirectoryForResources(metadataDirectoryDTO,userInfoDTO.getTokenId(),"Apply");
            return ResultEntity.successMessage(databaseVO);

        }
        // Reached only when the insert reports zero affected rows; no directory is created in that
        // case.
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_SPECIALDATABASE_INSERT_DATA_ERROR.getCode(), StatusCodeEnum.DATA_STANDARD_SPECIALDATABASE_INSERT_DATA_ERROR.getMessage());
    }

    /**
     * 获取DC应用专题库列表
     *
     * @param userInfoDTO       当前用户信息
     * @param specialdatabasePO 专题库实体对象
     * @return resultList
     */
    private List<ResSpecialDatabasePO> getResSpecialDatabaseListNoLike(UserInfoDTO userInfoDTO, ResSpecialDatabasePO specialdatabasePO) {
        // Starts empty so an unrecognised authority mode returns an empty list instead of null,
        // which the callers' CollectionUtils.isEmpty checks rely on.
        List<ResSpecialDatabasePO> specialDataBaseInfoList = new ArrayList<>();
        switch (applyDataAuthority) {
            case "default":
                specialDataBaseInfoList = resSpecialDatabaseDao.selectResSpecialDatabaseAllNoLike(specialdatabasePO);
                break;
            case "userorg":
                // Mutates the caller's probe object. updateResSpecialDatabase clears these two
                // fields again before reusing the same object for its update.
                specialdatabasePO.setOrgIdRecord(userInfoDTO.getOrganizationId());
                specialdatabasePO.setUserIdRecord(userInfoDTO.getUserId());
                specialDataBaseInfoList = resSpecialDatabaseDao.selectResSpecialDatabaseAllByUserAndOrgNoLike(specialdatabasePO);
                break;
            case "org":
                specialdatabasePO.setOrgIdRecord(userInfoDTO.getOrganizationId());
                specialDataBaseInfoList = resSpecialDatabaseDao.selectResSpecialDatabaseAllByOrgNoLike(specialdatabasePO);
                break;
            default:
                break;
        }
        return specialDataBaseInfoList;
    }

    /**
     * DC专题库PO转专题库VO
     *
     * @param resSpecialDatabasePO 专题库po
     * @param resSpecialDatabaseVO 专题库vo参数
     * @return 专题库vo
     */
    private ResSpecialDatabaseVO getDcResSpecialDatabaseVO(ResSpecialDatabasePO resSpecialDatabasePO, ResSpecialDatabaseVO resSpecialDatabaseVO) {
        // Copies properties whose names and types match; VO-only fields such as the authority
        // flags stay unset for the caller to fill.
        BeanUtils.copyProperties(resSpecialDatabasePO, resSpecialDatabaseVO);
        return resSpecialDatabaseVO;
    }

    /**
     * 专题库管理-删除专题库
     *
     * @param primaryKey 主键
     * @return true成功
     */
    @Override
    public ResultEntity deleteResSpecialDatabaseByPrimaryKey(long primaryKey) {
        //校验专题库下面的应用目录是否只有一个根目录,如果有大于一个子目录，不允许删除
        List<ResDirectoryPO> resDirectoryList = resSpecialDatabaseDao.selectDirectoryBySpecialDatabaseId(primaryKey);
        //如果目录下面有大于等于两条，不允许删除
        if (!CollectionUtils.isEmpty(resDirectoryList) && resDirectoryList.size() > 1) {
            // The directory check runs before the existence check, so an id with no record and no
            // directories falls through to the not-found error below.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_DELETE_SPECIAL_DATABASE.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_DELETE_SPECIAL_DATABASE.getMessage());
        }
        //根据id查询专题库是否存在
        ResSpecialDatabasePO resSpecialDatabasePO = resSpecialDatabaseDao.selectByPrimaryKey(primaryKey);
        if (resSpecialDatabasePO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_SPECIALDATABASE_QUERY_DATA_ERROR.getCode(), StatusCodeEnum.DATA_STANDARD_SPECIALDATABASE_QUERY_DATA_ERROR.getMessage());
        }
        // A fresh object with only the id and delete flag set keeps the update from writing any
        // other column.
        ResSpecialDatabasePO dcSpecialdatabasePO = new ResSpecialDatabasePO();
        dcSpecialdatabasePO.setSpecialDatabaseId(primaryKey);
        // Soft delete: the row stays and is only flagged, and its directories are left untouched.
        dcSpecialdatabasePO.setIsDelete(DCConst.TRUE);
        int count = resSpecialDatabaseDao.updateByPrimaryKeySelective(dcSpecialdatabasePO);
        if (count != 0) {
            return ResultEntity.successMessage(true);
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_SPECIALDATABASE_DELETE_DATA_ERROR.getCode(), StatusCodeEnum.DATA_STANDARD_SPECIALDATABASE_DELETE_DATA_ERROR.getMessage());
    }

    /**
     * 专题库管理-修改专题库
     *
     * @param dcSpecialdatabaseDTO 专题库对象
     * @param userInfoDTO          用户信息
     * @return 修改后的专题库
     */
    @Override
    public ResultEntity updateResSpecialDatabase(ResSpecialDatabaseDTO dcSpecialdatabaseDTO, UserInfoDTO userInfoDTO) {
        //修改专题库名称
        ResSpecialDatabasePO dcSpecialdatabasePO = new ResSpecialDatabasePO();
        // Name, description and apply id come from the request; the id selects the row to update.
        dcSpecialdatabasePO.setSpecialDatabaseName(dcSpecialdatabaseDTO.getSpecialDatabaseName());
        dcSpecialdatabasePO.setSpecialDatabaseId(dcSpecialdatabaseDTO.getSpecialDatabaseId());
        dcSpecialdatabasePO.setDescription(dcSpecialdatabaseDTO.getDescription());
        dcSpecialdatabasePO.setApplyId(dcSpecialdatabaseDTO.getApplyId());
        dcSpecialdatabasePO.setUpdateTime(new Date());
        //判断专题库名称只有一个
        List<ResSpecialDatabasePO> resSpecialDatabaseList = getResSpecialDatabaseListNoLike(userInfoDTO, dcSpecialdatabasePO);
        // The lookup may have set organization and user on this object for the "userorg" or "org"
        // modes. Clearing them keeps those lookup-only values out of the update that follows.
        dcSpecialdatabasePO.setOrgIdRecord(null);
        dcSpecialdatabasePO.setUserIdRecord(null);
        if (!CollectionUtils.isEmpty(resSpecialDatabaseList)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SPECIALDATABASE_INSERT_NAME_ERROR.getCode(), StatusCodeEnum.DATA_RESOURCE_SPECIALDATABASE_INSERT_NAME_ERROR.getMessage());
        }
        int count = resSpecialDatabaseDao.updateByPrimaryKeySelective(dcSpecialdatabasePO);
        if (count != 0) {
            // Re-read by id so the returned VO reflects the full stored record, not just the
            // updated fields.
            ResSpecialDatabasePO resSpecialDatabasePO = resSpecialDatabaseDao.selectByPrimaryKey(dcSpecialdatabaseDTO.getSpecialDatabaseId());
            ResSpecialDatabaseVO databaseVO = new ResSpecialDatabaseVO();
            getDcResSpecialDatabaseVO(resSpecialDatabasePO, databaseVO);
            databaseVO.setUpdateAuthority(1);
            databaseVO.setDeleteAuthority(1);
            //修改成功后修改标签中专题库名称
            UpdateTagMsg updateTagMsg = new UpdateTagMsg();
            updateTagMsg.setSpecialDatabaseId(dcSpecialdatabasePO.getSpecialDatabaseId());
            updateTagMsg.setSpecialDatabaseName(dcSpecialdatabasePO.getSpecialDatabaseName());
            // Publishes the id and new name under this routing key only after the update has
            // changed a row.
            RabbitMQUtil.publish("DC.Resource.updateResSpecialSataBaseName", updateTagMsg);
            return ResultEntity.successMessage(databaseVO);
        }
        // Reached when the update affects no rows, for example when the id does not exist; no
        // message is published then.
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_SPECIALDATABASE_UPDATE_DATA_ERROR.getCode(), StatusCodeEnum.DATA_STANDARD_SPECIALDATABASE_UPDATE_DATA_ERROR.getMessage());
    }

    /**
     * 获取资源专题库列表(资源应用-左侧表格专题库列表)
     *
     * @param body         搜索字段
     * @param userInfoDTO  用户信息
     * @return 专题库列表
     */
    @Override
    public ResultEntity getResSpecialDatabase(SpecialDataBaseGetListBody body, UserInfoDTO userInfoDTO) {
        // Collects both the list of visible databases and the caller's add right. The add right is
        // set only while scanning authorization items and normalised to 0 or 1 at the end.
        SpecialDataBaseListByAuthority resultDataBase = new SpecialDataBaseListByAuthority();
        List<ResSpecialDatabaseVO> data = new ArrayList<>();
        ResSpecialDatabasePO specialdatabasePO = new ResSpecialDatabasePO();
        specialdatabasePO.setSpecialDatabaseName(body.getSearchFieldValue());
        // Uses the non-NoLike scoped query with the search text as name, in contrast to the exact
        // duplicate checks in add and update.
        List<ResSpecialDatabasePO> specialDataBaseInfoList = getResSpecialDatabaseList(userInfoDTO, specialdatabasePO);
        // 当前用户创建的数据中专题库时，默认拥有编辑和删除权限
        if (!CollectionUtils.isEmpty(specialDataBaseInfoList)) {
            for (ResSpecialDatabasePO resSpecialDatabasePO : specialDataBaseInfoList) {
                // Owners are added first with both rights set. The second loop skips rows whose
                // userIdRecord equals the caller, so an owned row appears only once.
                if (resSpecialDatabasePO.getUserIdRecord() != null && resSpecialDatabasePO.getUserIdRecord().equals(userInfoDTO.getUserId())) {
                    resSpecialDatabasePO.setUpdateAuthority(DCConst.TRUE);
                    resSpecialDatabasePO.setDeleteAuthority(DCConst.TRUE);
                    addSpecialDataBase(resultDataBase, data, resSpecialDatabasePO);
                }
            }
        }
        // Requests the caller's authorization items from the core service using the DTO carried in
        // the request body; the result object is cast directly to GetDataAuthorizeInfoVO.
        GetDataAuthorizeInfoVO getDataAuthorizeInfoVO = (GetDataAuthorizeInfoVO) coreInterfaceClient.getDataAuthorizeInfo(body.getGetDataAuthorizeInfoDTO(), userInfoDTO.getTokenId()).getObj();
        // Groups the items by authorization item id. Each key is then either the fixed root id
        // checked for "add" or a special database id checked for edit, delete and read-only
        // rights.
        List<DataAuthorizeItemFunInfoVO> authorizeDataInfoList = getDataAuthorizeInfoVO.getAuthorizeDataInfoList();
        // 按授权项id对数据授权信息分组
        Map<String, List<DataAuthorizeItemFunInfoVO>> dataAuthorizeItemFunInfoVOMapper = authorizeDataInfoList
                .stream()
                .collect(Collectors.groupingBy(DataAuthorizeItemFunInfoVO::getAuthItemId));

        for(Map.Entry<String, List<DataAuthorizeItemFunInfoVO>> stringListEntry : dataAuthorizeItemFunInfoVOMapper.entrySet()){
            List<DataAuthorizeItemFunInfoVO> dataAuthorizeItemFunInfoVOList = stringListEntry.getValue();
            for(DataAuthorizeItemFunInfoVO dataAuthorizeItemFunInfoVO : dataAuthorizeItemFunInfoVOList){
                List<DataAuthorizeFunVO> functions = dataAuthorizeItemFunInfoVO.getFunctions();
                for (DataAuthorizeFunVO function : functions){
                    // This literal is the same id getResSpecialDatabaseAuthData gives its root
                    // node. An "add" function under that item grants the right to create special
                    // databases.
                    if ("100000000000000000005".equals(stringListEntry.getKey()) && function.getCode().equals("add")) {
                        resultDataBase.setAddAuthority(DCConst.TRUE);
                    }
                }
            }

            // Iterates the scoped list fetched above. Databases outside the current authority
            // scope are never returned here, even when an authorization item exists for them.
            for (ResSpecialDatabasePO resSpecialDatabasePO : specialDataBaseInfoList) {
                // The item key is compared with the database id as a string. Objects.equals also
                // covers rows whose userIdRecord is null, which the owner loop skipped.
                if (stringListEntry.getKey().equals(String.valueOf(resSpecialDatabasePO.getSpecialDatabaseId())) && !Objects.equals(resSpecialDatabasePO.getUserIdRecord(), userInfoDTO.getUserId())) {
                    boolean isResultData = false;
                    // Tracks whether an "edit" function has already been seen, so a later
                    // "read_only" does not revoke it.
                    boolean editAuthority = false;
                    for(DataAuthorizeItemFunInfoVO dataAuthorizeItemFunInfoVO : dataAuthorizeItemFunInfoVOList){
                        List<DataAuthorizeFunVO> functions = dataAuthorizeItemFunInfoVO.getFunctions();
                        for (DataAuthorizeFunVO function : functions){
                            if (function.getCode().equals("edit")) {
                                resSpecialDatabasePO.setUpdateAuthority(DCConst.TRUE);
                                editAuthority = true;
                                isResultData = true;
                            }
                            if (function.getCode().equals("delete")) {
                                resSpecialDatabasePO.setDeleteAuthority(DCConst.TRUE);
                                isResultData = true;
                            }
                            // 只拥有查看权限的返回但不可编辑
                            if (function.getCode().equals("read_only")) {
                                // Function order matters only in one direction. With read_only
                                // then edit, the flag is set to 0 and then to 1. With edit then
                                // read_only, editAuthority keeps the 1. Either way the row is
                                // shown as editable.
                                if (!editAuthority) {
                                    resSpecialDatabasePO.setUpdateAuthority(DCConst.FALSE);
                                }
                                isResultData = true;
                            }
                        }
                    }
                    // 经过权限鉴定如果存在编辑、删除或查看功能则返回此专题库数据
                    if (isResultData) {
                        addSpecialDataBase(resultDataBase, data, resSpecialDatabasePO);
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(data)) {
            // Sorts owned and granted rows together in ascending order value, the value assigned
            // at creation as the previous maximum plus one.
            data = data.stream().sorted(Comparator.comparing(ResSpecialDatabaseVO::getOrder)).collect(Collectors.toList());
        }
        // The add flag stays null unless an "add" function was found. Null becomes 0 and any set
        // value becomes 1, so callers always receive 0 or 1.
        resultDataBase.setAddAuthority(StringUtils.isEmpty(resultDataBase.getAddAuthority())?0:1);
        resultDataBase.setData(data);
        return ResultEntity.successMessage(resultDataBase);
    }

    /**
     * 用以DC-Apply的查询专题库字段转换
     *
     * @param resultDataBase 专题库查询结果集合
     * @param data           专题库查询结果集合
     * @param resSpecialDatabasePO  专题库对象
     */
    private static void addSpecialDataBase(SpecialDataBaseListByAuthority resultDataBase,
                                           List<ResSpecialDatabaseVO> data,
                                           ResSpecialDatabasePO resSpecialDatabasePO) {
        // Builds the VO from the PO by property copy, then overwrites the two authority flags.
        ResSpecialDatabaseVO resSpecialDatabaseVO = new ResSpecialDatabaseVO();
        BeanUtils.copyProperties(resSpecialDatabasePO, resSpecialDatabaseVO);
        // A null authority flag becomes 0 so the response never carries null. A value already set,
        // such as DCConst.TRUE from the loops above, passes through unchanged.
        resSpecialDatabaseVO.setUpdateAuthority(StringUtils.isEmpty(resSpecialDatabasePO.getUpdateAuthority()) ? 0 : resSpecialDatabasePO.getUpdateAuthority());
        resSpecialDatabaseVO.setDeleteAuthority(StringUtils.isEmpty(resSpecialDatabasePO.getDeleteAuthority()) ? 0 : resSpecialDatabasePO.getDeleteAuthority());
        // Appends to the caller's list; sorting happens later in getResSpecialDatabase.
        data.add(resSpecialDatabaseVO);
    }

    /**
     * 获取DC专题库列表
     *
     * @param userInfoDTO       用户信息
     * @param specialdatabasePO 专题库对象
     * @return resultList
     */
    private List<ResSpecialDatabasePO> getResSpecialDatabaseList(UserInfoDTO userInfoDTO, ResSpecialDatabasePO specialdatabasePO) {
        // Same authority switch as getResSpecialDatabaseListNoLike, but it calls the query
        // variants without the NoLike suffix and is used for the search listing.
        List<ResSpecialDatabasePO> specialDataBaseInfoList = new ArrayList<>();
        switch (applyDataAuthority) {
            case "default":
                specialDataBaseInfoList = resSpecialDatabaseDao.selectResSpecialDatabaseAll(specialdatabasePO);
                break;
            case "userorg":
                // These assignments also stay on the caller's probe object after the call returns.
                specialdatabasePO.setOrgIdRecord(userInfoDTO.getOrganizationId());
                specialdatabasePO.setUserIdRecord(userInfoDTO.getUserId());
                specialDataBaseInfoList = resSpecialDatabaseDao.selectResSpecialDatabaseAllByUserAndOrg(specialdatabasePO);
                break;
            case "org":
                specialdatabasePO.setOrgIdRecord(userInfoDTO.getOrganizationId());
                specialDataBaseInfoList = resSpecialDatabaseDao.selectResSpecialDatabaseAllByOrg(specialdatabasePO);
                break;
            default:
                break;
        }
        return specialDataBaseInfoList;
    }

    /**
     * 系统信息记录
     *
     * @param msg      日志信息
     * @param platCode 调用系统
     * @param tokenId  token
     */
    private void logSystemInfo(String msg, String platCode, String tokenId) {
        // Publishes a system-level log entry to the "DC.Standard.log" key. The entry carries the
        // platform code, the token and the module code taken from HeaderInterceptor for the
        // current request.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 错误日志记录
     *
     * @param msg      日志信息
     * @param tokenId  token
     * @param platCode 调用系统
     */
    private void logSystemError(String msg, String tokenId, String platCode) {
        // Same message shape and routing key as logSystemInfo, but at error level and without a
        // module code. getResSpecialDatabaseByEntityIds uses it for its remote-call failures.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 校验：获取资源专题库数据(数据授权)
     *
     * @param params 搜索字段
     * @return 数据权限
     */
    @Override
    public ResultEntity getResSpecialDatabaseAuthData(Map<String, Map<String, String>> params) {
        // Only the "query" entry of the parameter map is forwarded to the DAO; other entries are
        // ignored.
        Map<String, String> queryParams = params.get("query");
        List<ResSpecialDatabaseAuthVO> resList = new ArrayList<>();
        ResSpecialDatabaseAuthVO res = new ResSpecialDatabaseAuthVO();
        // The fixed root id matches the key getResSpecialDatabase checks for the "add" right, so
        // authorization items attached to this node control creation.
        res.setId("100000000000000000005");
        res.setName("资源专题库");
        res.setParent_id(null);
        res.setIs_match_query(0);
        res.setType(0);
        // Children default to an empty list and are replaced below by the DAO rows.
        res.setChildren(new ArrayList<>());
        List<ResSpecialDatabaseAuthVO> resSpecialDatabaseList = resSpecialDatabaseDao.getResSpecialDatabaseAuthData(queryParams);

        // Only a null DAO result is treated as an error; an empty list still returns the root node
        // with no children.
        if (resSpecialDatabaseList != null) {
            res.setChildren(resSpecialDatabaseList);
            resList.add(res);
            return ResultEntity.successMessage(resList);
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_SPECIALDATABASE_GET_DATA_ERROR.getCode(), StatusCodeEnum.DATA_STANDARD_SPECIALDATABASE_GET_DATA_ERROR.getMessage());
    }

    /**
     * 根据专题库id获取专题库信息
     *
     * @param primaryKey 专题库id
     * @param userInfoDTO  用户信息
     * @return 指定专题库
     */
    @Override
    public ResultEntity<ResSpecialDatabasePurenessVO> getSpecialDatabaseById(String primaryKey, UserInfoDTO userInfoDTO) {
        // A missing id still yields success, with an empty VO rather than an error.
        ResSpecialDatabasePurenessVO resSpecialDatabaseVO = new ResSpecialDatabasePurenessVO();
        //根据id查询实体
        ResSpecialDatabasePO specialdatabasePO = resSpecialDatabaseDao.selectResourceClassById(primaryKey);
        //实体转换
        if (specialdatabasePO != null) {
            BeanUtils.copyProperties(specialdatabasePO, resSpecialDatabaseVO);
        }
        return ResultEntity.successMessage(resSpecialDatabaseVO);
    }

    /**
     * 根据专题库id获取专题库信息
     *
     * @param primaryKey 专题库id
     * @param userInfoDTO  用户信息
     * @return 专题库信息
     */
    @Override
    public ResultEntity getResourceClassById(String primaryKey, UserInfoDTO userInfoDTO) {
        //根据id查询实体
        ResSpecialDatabasePO specialdatabasePO = resSpecialDatabaseDao.selectResourceClassById(primaryKey);
        // Behaves exactly like getSpecialDatabaseById: same DAO query, and an empty VO on a miss.
        ResSpecialDatabasePurenessVO resSpecialDatabaseVO = new ResSpecialDatabasePurenessVO();
        //实体转换
        if (specialdatabasePO != null) {
            BeanUtils.copyProperties(specialdatabasePO, resSpecialDatabaseVO);
        }
        return ResultEntity.successMessage(resSpecialDatabaseVO);
    }

    /**
     * 根据实体id获取所隶属的专题库信息
     *
     * @param entityIds 实体id
     * @return 专题库信息
     */
    @Override
    public ResultEntity<Map<Long, ResSpecialDatabasePurenessVO>> getResSpecialDatabaseByEntityIds(List<String> entityIds, String platCode, String tokenId) {
        // Maps each entity id to its owning special database, or to null when the entity has no
        // directory.
        Map<Long, ResSpecialDatabasePurenessVO> resultMap = new HashMap<>();
        //根据资源id获取目录id
        ResultEntity<Map<Long, String>> applyDirectoryIds = null;
        try {
            // A remote failure leaves applyDirectoryIds null; it is logged here and then falls
            // through to the directory error below.
            applyDirectoryIds = dataStandardClient.getApplyDirectoryIds(entityIds, platCode, tokenId);
        } catch (Exception e) {
            logSystemError("根据entityId获取目录id远程调用失败：参数：" + entityIds, tokenId, platCode);
        }

        // Continues only when the response code equals DCConst.FALSE and the payload map is
        // non-null and non-empty. Anything else is logged and answered with the directory error.
        if (applyDirectoryIds != null && applyDirectoryIds.getCode().equals(DCConst.FALSE) && !StringUtils.isEmpty(applyDirectoryIds.getObj())) {
            Map<Long, String> entityMap = applyDirectoryIds.getObj();
            for (Long entityId : entityMap.keySet()) {
                String directoryId = entityMap.get(entityId);
                if (!StringUtils.isEmpty(directoryId)) {
                    //根据目录id获取所隶属专题库
                    ResDirectoryPO resDirectoryPO = resSpecialDatabaseDao.selectResDirectoryById(directoryId);
                    // One directory that cannot be resolved to a special database aborts the whole
                    // call, and the entries already collected are discarded.
                    if (resDirectoryPO == null || StringUtils.isEmpty(resDirectoryPO.getSpecialDatabaseId())) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_SPECIALDATABASE_ID_ERROR.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_SPECIALDATABASE_ID_ERROR.getMessage());
                    }
                    // The directory's special database id selects the record to copy into the
                    // result.
                    ResSpecialDatabasePO specialdatabasePO = resSpecialDatabaseDao.selectByPrimaryKey(resDirectoryPO.getSpecialDatabaseId());
                    ResSpecialDatabasePurenessVO resSpecialDatabaseVO = new ResSpecialDatabasePurenessVO();
                    BeanUtils.copyProperties(specialdatabasePO, resSpecialDatabaseVO);
                    resultMap.put(entityId, resSpecialDatabaseVO);
                } else {
                    // Entities whose directory id is empty are kept in the map with a null value,
                    // so callers can tell they were looked up.
                    resultMap.put(entityId, null);
                }
            }
            return ResultEntity.successMessage(resultMap);
        }
        // The whole remote result, or null, is concatenated into the error log text.
        logSystemError("根据实体id获取目录id失败,值：" + applyDirectoryIds, tokenId, platCode);
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_DIRECTORY_ERROR.getCode(), StatusCodeEnum.DATA_RESOURCE_GET_DIRECTORY_ERROR.getMessage());
    }

    /**
     * 获取专题库全部信息
     *
     * @return 全部专题库
     */
    @Override
    public ResultEntity<List<ResSpecialDatabasePurenessVO>> getResSpecialDatabaseAll() {
        //要返回的结果
        List<ResSpecialDatabasePurenessVO> result = new ArrayList<>();
        // An empty probe object, so the unscoped query runs with no name or owner filter.
        ResSpecialDatabasePO tempResSpecialDatabasePO = new ResSpecialDatabasePO();
        List<ResSpecialDatabasePO> resSpecialDatabasePOS = resSpecialDatabaseDao.selectResSpecialDatabaseAll(tempResSpecialDatabasePO);
        if (!CollectionUtils.isEmpty(resSpecialDatabasePOS)) {
            for (ResSpecialDatabasePO resSpecialDatabasePO : resSpecialDatabasePOS) {
                ResSpecialDatabasePurenessVO tempResSpecialDatabasePurenessVO = new ResSpecialDatabasePurenessVO();
                BeanUtils.copyProperties(resSpecialDatabasePO, tempResSpecialDatabasePurenessVO);
                result.add(tempResSpecialDatabasePurenessVO);
            }
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * 地理信息系统：专题库获取树形目录信息
     *
     * @return 专题库树形目录信息
     */
    @Override
    public ResultEntity getDirectoryTreeDataForGIS(String platCode, GetDirectoryTreeDataDTO getDirectoryTreeDataDTO) {
        //点击时按需加载
        if (Objects.equals(getDirectoryTreeDataDTO.getIsLazyLoading(), DCConst.TRUE)) {
            // Lazy mode returns one level of the tree per request, chosen by getListResultEntity
            // from the special database and directory ids.
            return getListResultEntity(getDirectoryTreeDataDTO);
        }else {
            // Overwrites the DTO's platform code with "Apply" before delegating, while the
            // caller's platCode is still passed as the separate argument.
            getDirectoryTreeDataDTO.setPlatCode("Apply");
            ResultEntity<Map> directoryTreeTableForRes = applyService.getDirectoryTreeTableForRes(getDirectoryTreeDataDTO, platCode);
            // Unwraps only the "directoryTreeList" entry of the delegate's map result.
            return ResultEntity.successMessage(directoryTreeTableForRes.getObj().get("directoryTreeList"));
        }


    }

    /**
     * Chooses one tree level. No special database id returns every special database as a top-level
     * node. A special database id without a directory id returns its root directories. A directory
     * id returns that directory's children. For example, {specialDatabaseId: 5, directoryId: null}
     * returns the parentless directories of database 5.
     */
    private ResultEntity<List<DirectoryTreeVO>> getListResultEntity(GetDirectoryTreeDataDTO getDirectoryTreeDataDTO) {
        //请求参数中没有专题库id
        if (getDirectoryTreeDataDTO.getSpecialDatabaseId() == null){
            //获取全部专题库
            List<ResSpecialDatabasePurenessVO> databasePurenessList = (List<ResSpecialDatabasePurenessVO>) getResSpecialDatabaseAll().getObj();
            if (CollectionUtils.isEmpty(databasePurenessList)){
                return ResultEntity.successMessage(new ArrayList<>());
            }

            List<DirectoryTreeVO> voList = new ArrayList<>();
            for (ResSpecialDatabasePurenessVO resSpecialDatabasePO : databasePurenessList) {
                DirectoryTreeVO directoryTree = new DirectoryTreeVO();
                // Each database stands in as a tree node whose directory id equals its own special
                // database id, so a later lazy request can carry that id.
                directoryTree.setDirectoryName(resSpecialDatabasePO.getSpecialDatabaseName());
                directoryTree.setParentDirectoryId(null);
                directoryTree.setDirectoryId(resSpecialDatabasePO.getSpecialDatabaseId());
                directoryTree.setSpecialDatabaseId(resSpecialDatabasePO.getSpecialDatabaseId());
                voList.add(directoryTree);
            }
            return ResultEntity.successMessage(voList);

        }
        List<ResDirectoryPO> resDirectoryPOList = null;
        // The special database id is known to be non-null here, so this branch is taken whenever
        // no directory id was given, and it queries with a null parent.
        if (getDirectoryTreeDataDTO.getDirectoryId()==null && getDirectoryTreeDataDTO.getSpecialDatabaseId() != null) {
            resDirectoryPOList = resSpecialDatabaseDao.selectResDirectoryByParentId(null, getDirectoryTreeDataDTO.getSpecialDatabaseId());
        } else {
            resDirectoryPOList = resSpecialDatabaseDao.selectResDirectoryByParentId(getDirectoryTreeDataDTO.getDirectoryId(), getDirectoryTreeDataDTO.getSpecialDatabaseId());
        }
        List<DirectoryTreeVO> directoryTreeVOS = assembleMetadataDirectoryVO(resDirectoryPOList);
        return ResultEntity.successMessage(directoryTreeVOS);
    }

    /**
     * 工具：组装目录参数
     *
     * @param resDirectoryPOList 数据目录po列表
     * @return 组装目录参数
     */
    private List<DirectoryTreeVO> assembleMetadataDirectoryVO(List<ResDirectoryPO> resDirectoryPOList) {
        // Copies matching properties of each directory into a tree node and keeps the DAO's order.
        List<DirectoryTreeVO> voList = new ArrayList<>();
        for (ResDirectoryPO resDirectoryPO : resDirectoryPOList) {
            DirectoryTreeVO directoryTree = new DirectoryTreeVO();
            BeanUtils.copyProperties(resDirectoryPO, directoryTree);
            voList.add(directoryTree);
        }
        return voList;
    }


}
