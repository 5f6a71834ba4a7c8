/*
 * Builds the table-picker tree for the collection, manage, apply and indicator platforms, returns
 * a table's structure and rows from a prefixed table id, masks sensitive values, and relays
 * requests to an external HTTP API. Tree requests enter getTableTree, which reads platform
 * switches through getLzdpTableSelectConfig and then returns root placeholders, one lazily loaded
 * level, or whole directory trees converted by getRecurveTable. The lazy and whole-tree results
 * also pass an authorization filter on apply nodes. Node ids take the form
 * "<plat>[-History]_<directoryId>", and getTableStruct and getData split that same form back
 * apart, so the two sides must stay in step. Many helpers write into the caller's GetTableTreeDTO
 * (parent id, directory type, spatial flag), so later steps see those changes.
 */
package com.prirera.data.resource.service.lzdpdevelop.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.nacos.client.naming.utils.CollectionUtils;
import com.prirera.core.entity.coreconst.CoreConst;
import com.prirera.core.entity.dto.authorize.GetDataAuthorizeInfoDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.core.entity.vo.authorize.DataAuthorizeItemFunInfoVO;
import com.prirera.core.entity.vo.authorize.GetDataAuthorizeInfoVO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.DataDesensitizeDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetDataDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetLZDPDataDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.GetTableTreeDTO;
import com.prirera.data.center.entity.dto.resource.lzdpdevelop.OperateLogDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetDirectoryTreeDataDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.desensitse.DesensitseRule;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.FieldVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO;
import com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableVO;
import com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataDirectoryVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.resource.client.CoreClient;
import com.prirera.data.resource.client.DataApplyClient;
import com.prirera.data.resource.client.IndicatorClient;
import com.prirera.data.resource.dao.desensitize.IDataDesensitizeDao;
import com.prirera.data.resource.entity.dto.resanddata.ResAndDataDirectoryDTO;
import com.prirera.data.resource.entity.po.desensitize.DataDesensitizePO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.metadata.SelectMetadataEntityVO;
import com.prirera.data.resource.manager.metadata.MetadataManager;
import com.prirera.data.resource.service.desensitize.IDataDesensitizeService;
import com.prirera.data.resource.service.lzdpdevelop.ILZDPApi;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.historytable.HistoryTableConfig;
import com.prirera.dcbase.log.CommonLogHelper;
import com.prirera.dcbase.util.DesensitizeUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.HttpClientUtil;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * As a Spring singleton, the injected clients and the supplier map are shared by all requests; the
 * request data lives in the DTOs passed to each method.
 */
@Service
public class LZDPApiImpl implements ILZDPApi {

    @Autowired
    private DataApplyClient dataApplyClient;

    @Autowired
    private CoreClient coreClient;

    /**
     * Returns the masking rules for a list of numeric field ids; both masking paths reach it
     * through getDataDesensitizePOFromFields.
     */
    @Autowired
    IDataDesensitizeDao iDataDesensitizeDao;

    /**
     * Global history-table switches; isPlatHistoryEnabled consults them as a second gate after the
     * lzdp flag for collection and manage.
     */
    @Autowired
    private HistoryTableConfig historyTableConfig;

    /**
     * Platform switches for the table picker; helpers read this field directly even when
     * getTableTree was handed another config object as a parameter.
     */
    @Autowired
    private LzdpConfig lzdpConfig;

    /**
     * Remote source for indicator-library tables, structures and rows; callers here log its
     * failures and turn them into empty or error results.
     */
    @Autowired
    private IndicatorClient indicatorClient;

    /**
     * Base URL prefix for getLZDPApiData; when the property is missing, Spring injects the literal
     * text null as the default, not a Java null.
     */
    @Value("${data-center.site-request-url.lzdp-api:null}")
    private String lzdpApi;

    /**
     * Splits a node id into platform prefix and directory id, e.g. "Manage-History_42" gives
     * "Manage-History" and "42"; only the first two pieces are read.
     */
    public static final String SEPARATOR = "_";
    /**
     * Suffix on a platform prefix that selects history (zipper) tables; "Collection-History" is
     * reduced to "Collection" before the platform is dispatched.
     */
    public static final String PLAT_HISTORY_MARK = "-History";
    public static final String DATABASE_ID = "100000000000000000";
    public static final String MANAGE_ROOT_TABLE_ID = "210000000000000000";
    /**
     * These ids are fixed synthetic node ids: getLazyLoadTableTree matches several of them exactly
     * in its switch and the supplier map uses them as keys, so changing a value changes which
     * branch a request takes.
     */
    public static final String COLLECTION_DATABASE_ID = "Collection_100000000000000000";
    public static final String COLLECTION_DATABASE_HISTORY_ID = "Collection-History_100000000000000000";
    public static final String INDICATOR_DATABASE_ID = "Indicator_100000000000000000";
    public static final String MANAGE_DATABASE_ID = "Manage_100000000000000000";
    public static final String MANAGE_DATABASE_HISTORY_ID = "Manage-History_100000000000000000";
    public static final String MANAGE_TABLE_ID = "Manage_210000000000000000";
    public static final String MANAGE_TABLE_HISTORY_ID = "Manage-History_210000000000000000";
    public static final String MANAGE_VIEW_ID = "Manage_220000000000000000";

    /**
     * Maps a fixed parent id to a supplier of its single fixed child; getTableTree swaps such a
     * parent id for the child's id before loading, e.g. "Manage" becomes MANAGE_DATABASE_ID. Each
     * supplier builds a new node on every call, so no node object is shared between requests.
     */
    private final Map<String, Supplier<List<TableTreeVO>>> fixedLazyLoadTreeSupplier = initFixedChildrenLazyLoadTreeSupplier();

    /**
     * Recorded in the apply database name list when the indicator library is switched on.
     */
    private static final String INDEX_ANALYSIS = "index_analysis";

    /**
     * Recorded in the apply database name list when the apply special database has tables enabled.
     */
    private static final String SPECIAL_DATABASE = "special_database";

    /**
     * Matched with contains, so any parent id or platform prefix holding this text, such as
     * INDICATOR_DATABASE_ID, is routed to the indicator library.
     */
    private static final String INDICATOR = "Indicator";
    /**
     * 指标分析库
     */
    private static final String INDICATOR_CODE = "indicator";

    /**
     * Delegates with the injected configuration; the monitor-tree entry below does the same, so
     * both return identical trees for the same request.
     */
    @Override
    public List<TableTreeVO> getTableTree(GetTableTreeDTO getTableTreeDTO) {

        return getTableTree(getTableTreeDTO, lzdpConfig);
    }

    @Override
    public List<TableTreeVO> getMonitorDataTableTree(GetTableTreeDTO getTableTreeDTO) {

        return getTableTree(getTableTreeDTO, lzdpConfig);
    }

    /**
     * Has three outcomes. With neither parent id nor query it returns root placeholders. With a
     * parent id and lazy loading it returns one level. Otherwise it builds whole platform trees:
     * every enabled platform when there is no parent, or the one platform named by the parent
     * prefix. The lzdpConfig parameter shadows the field only inside this method.
     */
    public List<TableTreeVO> getTableTree(GetTableTreeDTO getTableTreeDTO, LzdpConfig lzdpConfig) {
        CommonLogHelper.consoleInfo("文本过滤组件中按数据表选择没有显示相应的数据表和字段:" + JSON.toJSONString(getTableTreeDTO), DCConst.ServerClientType.RESOURCE);
        // 1、参数检查与处理
        if (getTableTreeDTO.getInclude_field_info() == null) {
            // getRecurveTable unboxes this flag in a boolean test, so leaving it null would throw
            // a NullPointerException deep in tree conversion.
            getTableTreeDTO.setInclude_field_info(false);
        }

        if (getTableTreeDTO.getQuery() != null && !StringUtils.isEmpty(getTableTreeDTO.getQuery().getQuery_value())) {
            // A non-empty search value forces a full load, because matches can lie anywhere in the
            // tree and a single lazy level would miss them.
            getTableTreeDTO.setLazy_load(false);
        }

        // 2、读取lzdp配置，没有配置则返回空
        LzdpConfigResult lzdpTableSelectConfig = getLzdpTableSelectConfig();
        // Null only when the lzdp section is absent; the caller then gets an empty list rather
        // than an error.
        if (lzdpTableSelectConfig == null) {
            CommonLogHelper.consoleError(null, "没有读取到lzdp数据库配置信息", DCConst.ServerClientType.RESOURCE);
            return new ArrayList<>();
        }
        CommonLogHelper.consoleInfo("lzdp数据库配置信息:" + JSON.toJSONString(lzdpTableSelectConfig), DCConst.ServerClientType.RESOURCE);

        // 3、查询数据表
        if (getTableTreeDTO.getParent_id() == null && getTableTreeDTO.getQuery() == null) {
            // Root level: returns placeholder platform nodes plus the apply and indicator trees,
            // without going through the authorization filter applied further down.
            return getPlatTree(getTableTreeDTO, lzdpTableSelectConfig);
        }

        if (getTableTreeDTO.getQuery() == null) {
            // 接口重叠处理
            Supplier<List<TableTreeVO>> treeSupplier = fixedLazyLoadTreeSupplier.get(getTableTreeDTO.getParent_id());
            if (treeSupplier != null) {
                getTableTreeDTO.setParent_id(treeSupplier.get().get(0).getId());
            }
        }


        // 懒加载
        if (getTableTreeDTO.getParent_id() != null && getTableTreeDTO.getLazy_load()) {
            // Lazy path: one level under the (possibly swapped) parent, then the same
            // authorization filter as the full-tree path.
            List<TableTreeVO> tableTreeList = getLazyLoadTableTree(getTableTreeDTO, lzdpTableSelectConfig);
            // 添加鉴权逻辑，只返回经过授权或者没有标记为applyDatabaseTable表的信息
            tableTreeList = handAuthorizeTableTree(getTableTreeDTO, lzdpTableSelectConfig, tableTreeList);
            return tableTreeList;
        }

        List<TableTreeVO> tableTreeList = new LinkedList<>();
        // Reached with no parent only when a query object is present, so this branch rebuilds
        // whole trees for a search across every enabled platform.
        if (getTableTreeDTO.getParent_id() == null) {
            // 3.1、获取采集平台数据库树
            if (lzdpTableSelectConfig.getEnabledPlat().contains("Collection") || lzdpTableSelectConfig.getSpatialEnabledPlat().contains("Collection")) {
                // A platform is included when it is enabled for plain tables or for spatial
                // tables; either list is enough.
                tableTreeList.add(getCollectionTableTree(getTableTreeDTO, lzdpTableSelectConfig.getEnabledPlat(), false, false, lzdpTableSelectConfig.getSpatialEnabledPlat()));
                // The history tree is added right after the current tree, and only when both the
                // lzdp flag and the global history switch are on.
                if (isPlatHistoryEnabled(lzdpConfig.getLzdp().getTableSelectPlatCollection().getDataTable().getAuth().isEnableHistory(), "Collection")) {
                    tableTreeList.add(getCollectionTableTree(getTableTreeDTO, lzdpTableSelectConfig.getEnabledPlat(), true, false, lzdpTableSelectConfig.getSpatialEnabledPlat()));
                }
            }


            // 3.2、获取管理平台数据库树
            if (lzdpTableSelectConfig.getEnabledPlat().contains("Manage") || lzdpTableSelectConfig.getSpatialEnabledPlat().contains("Manage")) {
                tableTreeList.add(getManageTableTree(getTableTreeDTO, lzdpTableSelectConfig.getEnabledPlat(), false, false, lzdpTableSelectConfig.getSpatialEnabledPlat()));
                if (isPlatHistoryEnabled(lzdpConfig.getLzdp().getTableSelectPlatManage().getDataTable().getAuth().isEnableHistory(), "Manage")) {
                    tableTreeList.add(getManageTableTree(getTableTreeDTO, lzdpTableSelectConfig.getEnabledPlat(), true, false, lzdpTableSelectConfig.getSpatialEnabledPlat()));
                }
            }

            // 3.3、获取应用平台数据库树
            if ((lzdpTableSelectConfig.getEnabledPlat().contains("Apply")
                    || lzdpTableSelectConfig.getSpatialEnabledPlat().contains("Apply"))
                    && lzdpConfig.getLzdp().getTableSelectPlatApply().getSpecialDatabase() != null) {
                // The apply special database's enable-history flag is passed as the history
                // argument, so the directory type follows that flag rather than which tree is
                // being fetched.
                getTableTreeDTO.setDirectoryType(getDirectoryType(lzdpConfig.getLzdp().getTableSelectPlatApply().getSpecialDatabase().getDataTable().getAuth().isEnableHistory(), false, "Apply", lzdpTableSelectConfig.getEnabledPlat(), lzdpTableSelectConfig.getSpatialEnabledPlat()));
                ResultEntity<List<TableTreeVO>> applyResult = getApplyListResultEntity(getTableTreeDTO, new ResultEntity<>());
                // A failed apply call (non-zero code) adds nothing; with history enabled, the
                // current and history lists are interleaved instead of appended.
                if (applyResult.getCode() == 0 && !lzdpConfig.getLzdp().getTableSelectPlatApply().getSpecialDatabase().getDataTable().getAuth().isEnableHistory()) {
                    tableTreeList.addAll(applyResult.getObj());
                } else if (applyResult.getCode() == 0 && lzdpConfig.getLzdp().getTableSelectPlatApply().getSpecialDatabase().getDataTable().getAuth().isEnableHistory()) {
                    getApplyPlatData(getTableTreeDTO, lzdpConfig, lzdpTableSelectConfig, tableTreeList, applyResult);
                }
            }
        } else {//处理第一层的采集库、管理库、应用库
            // Parses the parent id prefix, e.g. "Manage-History_123" gives platParam
            // "Manage-History", isHistory true and platCode "Manage"; "Collection_5" gives
            // "Collection" with isHistory false.
            String platParam = getTableTreeDTO.getParent_id().split(SEPARATOR)[0];
            boolean isHistory = platParam.contains(PLAT_HISTORY_MARK);
            String platCode = isHistory ? platParam.split(PLAT_HISTORY_MARK)[0] : platParam;
            //  判断是采集、管理、应用、指标中的哪一个库
            if ("Collection".equals(platCode)) {
                // lazy_load is false on this path, so the builder ignores the numeric part of the
                // parent id and loads the whole platform tree.
                tableTreeList.add(getCollectionTableTree(getTableTreeDTO, lzdpTableSelectConfig.getEnabledPlat(), isHistory, false, lzdpTableSelectConfig.getSpatialEnabledPlat()));
            } else if ("Manage".equals(platCode)) {
                tableTreeList.add(getManageTableTree(getTableTreeDTO, lzdpTableSelectConfig.getEnabledPlat(), isHistory, false, lzdpTableSelectConfig.getSpatialEnabledPlat()));
            } else if ("Apply".equals(platCode)) {
                if (lzdpConfig.getLzdp().getTableSelectPlatApply() != null) {
                    // Apply nodes come from the remote apply service and are added as a flat list,
                    // not wrapped in a platform node.
                    getApplyPlatTree(getTableTreeDTO, lzdpTableSelectConfig, tableTreeList, isHistory);
                }
            } else if (platCode.contains(INDICATOR)) {
                // Indicator tables are appended only when index analysis is switched on in the
                // apply section.
                if (lzdpConfig.getLzdp().getTableSelectPlatApply().isIndexAnalysis()) {
                    getIndexAnalysisTableTree(getTableTreeDTO, tableTreeList);
                }
            } else {
                // Unknown prefixes return an empty list directly, skipping the authorization step.
                return new ArrayList<>();
            }
        }

        // 添加鉴权逻辑，只返回经过授权或者没有标记为applyDatabaseTable表的信息
        tableTreeList = handAuthorizeTableTree(getTableTreeDTO, lzdpTableSelectConfig, tableTreeList);
        // The authorization filter runs only when Apply is enabled in either list, and it looks
        // only at top-level nodes of the list, not their children.
        return tableTreeList;
    }

    /**
     * Pairs current and history apply nodes: element i of the current list is followed by element
     * i of the history list, e.g. [A,B,C] and [Ah,Bh] give A,Ah,B,Bh,C. History entries beyond the
     * current list's length are dropped. If the history call fails, nothing is added at all, not
     * even the current list.
     */
    private void getApplyPlatData(GetTableTreeDTO getTableTreeDTO, LzdpConfig lzdpConfig, LzdpConfigResult lzdpTableSelectConfig, List<TableTreeVO> tableTreeList, ResultEntity<List<TableTreeVO>> applyResult) {
        getTableTreeDTO.setDirectoryType(getDirectoryType(lzdpConfig.getLzdp().getTableSelectPlatApply().getSpecialDatabase().getDataTable().getAuth().isEnableHistory(), false, "Apply", lzdpTableSelectConfig.getEnabledPlat(), lzdpTableSelectConfig.getSpatialEnabledPlat()));
        ResultEntity<List<TableTreeVO>> applyHistoryResult = getApplyHistoryListResultEntity(getTableTreeDTO, new ResultEntity<>());
        if (applyHistoryResult.getCode() == 0) {
            for (int i = 0; i < applyResult.getObj().size(); i++) {
                tableTreeList.add(applyResult.getObj().get(i));
                if (i < applyHistoryResult.getObj().size()) {
                    tableTreeList.add(applyHistoryResult.getObj().get(i));
                }
            }
        }
    }

    /**
     * Fetches either the history or the current apply tree depending on isHistory. Both branches
     * set the same directory type, derived from the special database's history flag rather than
     * from isHistory. Nothing is added when no special database is configured or the call returns
     * a non-zero code.
     */
    private void getApplyPlatTree(GetTableTreeDTO getTableTreeDTO, LzdpConfigResult lzdpTableSelectConfig, List<TableTreeVO> tableTreeList, boolean isHistory) {

        List<String> spatialTableSelectablePlat = lzdpTableSelectConfig.getSpatialEnabledPlat();
        boolean tableIsHistoryApply = lzdpConfig.getLzdp().getTableSelectPlatApply().getSpecialDatabase() != null
                && lzdpConfig.getLzdp().getTableSelectPlatApply().getSpecialDatabase().getDataTable().getAuth().isEnableHistory();

        /*
        * 1、历史表时获取历史申请表
        * 2、否则获取申请表
        * */
        if (lzdpConfig.getLzdp().getTableSelectPlatApply().getSpecialDatabase() != null) {

            if (isHistory) {
                getTableTreeDTO.setDirectoryType(getDirectoryType(tableIsHistoryApply, false, "Apply", lzdpTableSelectConfig.getEnabledPlat(),spatialTableSelectablePlat));
                ResultEntity<List<TableTreeVO>> applyResult = getApplyHistoryListResultEntity(getTableTreeDTO, new ResultEntity<>());
                if (applyResult.getCode() == 0) {
                    tableTreeList.addAll(applyResult.getObj());
                }
            } else {
                getTableTreeDTO.setDirectoryType(getDirectoryType(tableIsHistoryApply, false, "Apply", lzdpTableSelectConfig.getEnabledPlat(),spatialTableSelectablePlat));
                ResultEntity<List<TableTreeVO>> applyResult = getApplyListResultEntity(getTableTreeDTO, new ResultEntity<>());
                if (applyResult.getCode() == 0) {
                    tableTreeList.addAll(applyResult.getObj());
                }
            }
        }
    }

    /**
     * @description: 设置lzdp的配置信息
     * @return: com.prirera.data.resource.service.lzdpdevelop.impl.LzdpConfigResult
     */
    private LzdpConfigResult getLzdpTableSelectConfig() {
        LzdpConfigResult lzdpConfigResult = null;
        List<String> enabledPlat = new ArrayList<>();
        // spatialTable=true
        List<String> spatialEnabledPlat = new ArrayList<>();
        List<String> applyPlatDatabaseName = new ArrayList<>();

        // 1、获取lzdp配置信息
        LzdpConfig.PlatformConfig lzdp = lzdpConfig.getLzdp();
        if (lzdp != null) {
            lzdpConfigResult = new LzdpConfigResult();
            // 2、判断lzdp 表浏览框平台表 平台配置
            if (lzdp.getTableSelectPlatManage() != null) {
                // Each helper call returns the same result object it was given, so the
                // reassignment keeps pointing at one instance.
                lzdpConfigResult = getLzdpTableSelectConfigByPlatform(lzdpConfigResult, lzdp, "Manage", enabledPlat, spatialEnabledPlat, applyPlatDatabaseName);
            }
            if (lzdp.getTableSelectPlatCollection() != null) {
                lzdpConfigResult = getLzdpTableSelectConfigByPlatform(lzdpConfigResult, lzdp, "Collection", enabledPlat, spatialEnabledPlat, applyPlatDatabaseName);
            }
            if (lzdp.getTableSelectPlatApply() != null) {
                lzdpConfigResult = getLzdpTableSelectConfigByPlatform(lzdpConfigResult, lzdp, "Apply", enabledPlat, spatialEnabledPlat, applyPlatDatabaseName);
            }

        }
        return lzdpConfigResult;
    }

    /**
     * @param lzdpConfigResult:
     * @param lzdp:
     * @param platCode:
     * @param enabledPlat:
     * @param spatialEnabledPlat:
     * @description: 判断平台配置使用
     * @return: com.prirera.data.resource.service.lzdpdevelop.impl.LzdpConfigResult
     */
    private LzdpConfigResult getLzdpTableSelectConfigByPlatform(LzdpConfigResult lzdpConfigResult, LzdpConfig.PlatformConfig lzdp, String platCode, List<String> enabledPlat, List<String> spatialEnabledPlat, List<String> applyPlatDatabaseName) {
        // Unknown platform codes fall to default and only reassign the current lists onto the
        // result.
        switch (platCode) {
            case "Manage":
                // 管理平台配置
                LzdpConfig.PlatformConfig.AuthConfig manageAuthConfig = lzdpConfig.getLzdp().getTableSelectPlatManage().getDataTable().getAuth();
                getDatabaseAuth(manageAuthConfig, enabledPlat, "Manage", lzdp.getTableSelectPlatManage(), spatialEnabledPlat, applyPlatDatabaseName, lzdpConfigResult);
                break;
            case "Collection":
                // 采集平台配置
                LzdpConfig.PlatformConfig.AuthConfig collectionAuthConfig = lzdp.getTableSelectPlatCollection().getDataTable().getAuth();
                getDatabaseAuth(collectionAuthConfig, enabledPlat, "Collection", lzdp.getTableSelectPlatCollection(), spatialEnabledPlat, applyPlatDatabaseName, lzdpConfigResult);
                break;
            case "Apply":
                // 应用平台配置
                if (lzdp.getTableSelectPlatApply().getSpecialDatabase() != null) {
                    LzdpConfig.PlatformConfig.AuthConfig aapplyAthConfig = lzdp.getTableSelectPlatApply().getSpecialDatabase().getDataTable().getAuth();
                    getDatabaseAuth(aapplyAthConfig, enabledPlat, "Apply", lzdp.getTableSelectPlatApply().getSpecialDatabase(), spatialEnabledPlat, applyPlatDatabaseName, lzdpConfigResult);
                }
                // 启用指标分析库时，应用平台也视为可用
                if (lzdp.getTableSelectPlatApply().isIndexAnalysis()) {
                    // Index analysis alone is enough to count Apply as enabled, which makes the
                    // apply branches and the authorization filter run. The contains check keeps
                    // "Apply" from being listed twice when the special database already added it.
                    if (!enabledPlat.contains("Apply")) {
                        enabledPlat.add("Apply");
                    }
                    applyPlatDatabaseName.add(INDEX_ANALYSIS);
                }
                break;
            default:
                break;
        }
        // Setting the lists after every platform has no extra effect because they are the same
        // instances each time.
        lzdpConfigResult.setEnabledPlat(enabledPlat);
        lzdpConfigResult.setSpatialEnabledPlat(spatialEnabledPlat);
        return lzdpConfigResult;
    }

    /**
     * Adds the platform to the table list when tables are enabled and, independently, to the
     * spatial list when spatial tables are on; e.g. Manage with tables on and spatial off lands
     * only in enabledPlat. Apply with tables on also records SPECIAL_DATABASE.
     */
    private static void getDatabaseAuth(LzdpConfig.PlatformConfig.AuthConfig platAuthConfig, List<String> enabledPlat, String platCode, LzdpConfig.PlatformConfig.TableConfig lzdp, List<String> spatialEnabledPlat, List<String> applyPlatDatabaseName, LzdpConfigResult lzdpConfigResult) {
        if (platAuthConfig.isEnableTable()) {
            enabledPlat.add(platCode);
            if ("Apply".equals(platCode)) {
                applyPlatDatabaseName.add(SPECIAL_DATABASE);
            }
        }
        if (lzdp.isSpatialTable()) {
            spatialEnabledPlat.add(platCode);
        }
    }

    /**
     * @param getTableTreeDTO:
     * @param tableTreeList:
     * @description: 获取指标库树
     * @return: java.util.List<com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO>
     */
    private List<TableTreeVO> getIndexAnalysisTableTree(GetTableTreeDTO getTableTreeDTO,
                                                        List<TableTreeVO> tableTreeList) {
        ResultEntity<List<TableTreeVO>> applyHistoryResult = null;
        try {
            applyHistoryResult = indicatorClient.getTables(getTableTreeDTO);
            CommonLogHelper.consoleInfo("调用参数：" + JSON.toJSONString(getTableTreeDTO) + "; 返回值：" + applyHistoryResult.getObj() + " ;", DCConst.ServerClientType.RESOURCE);
        } catch (Exception e) {
            CommonLogHelper.systemError(ExceptionUtil.getStackTraceMsg(e), "远程调用查询应用平台指标分析库信息接口失败:" + getTableTreeDTO, null, null);
        }

        if (applyHistoryResult != null && applyHistoryResult.getCode().equals(DCConst.FALSE)) {
            for (int i = 0; i < applyHistoryResult.getObj().size(); i++) {
                tableTreeList.add(applyHistoryResult.getObj().get(i));
            }
        }
        return tableTreeList;
    }


    /**
     * @param tableTreeList：
     * @description: 对应用平台数据库树进行鉴权过滤
     * @return: java.util.List<com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO>
     */
    private List<TableTreeVO> handAuthorizeTableTree(GetTableTreeDTO getTableTreeDTO,
                                                     LzdpConfigResult lzdpTableSelectConfig, List<TableTreeVO> tableTreeList) {

        List<String> spatialTableSelectablePlat = lzdpTableSelectConfig.getSpatialEnabledPlat();
        // 有申请库的时候，才会获取相应的节点
        if (lzdpTableSelectConfig.getEnabledPlat().contains("Apply")
                || spatialTableSelectablePlat.contains("Apply")) {
            // Without Apply enabled anywhere the list passes through untouched, so collection and
            // manage nodes are never filtered.
            tableTreeList = handAuthorizeData(getTableTreeDTO, tableTreeList);
        }
        return tableTreeList;
    }

    /**
     * Asks the core service for the caller's static special authorizations. On a zero code it
     * keeps every node whose id lacks "Apply", and keeps an apply node only when its id contains
     * an authorized item id; with no authorizations, all apply nodes are removed. On a non-zero
     * code the list is returned unfiltered.
     */
    private List<TableTreeVO> handAuthorizeData(
            GetTableTreeDTO getTableTreeDTO, List<TableTreeVO> tableTreeList) {
        GetDataAuthorizeInfoDTO dataAuthorizeInfoDTO = new GetDataAuthorizeInfoDTO();
        dataAuthorizeInfoDTO.setSystemCode("DataCenter");
        dataAuthorizeInfoDTO.setAuthType("special");
        dataAuthorizeInfoDTO.setIsDynamicAuth(0); // 动态授权的枚举类中标志位为1，静态为0
        // 添加用户和组织的信息，前端传递的信息为string类型
        dataAuthorizeInfoDTO.setUserId(Long.parseLong(getTableTreeDTO.getUser_id()));
        dataAuthorizeInfoDTO.setOrganizationId(Long.parseLong(getTableTreeDTO.getOrganization_id()));

        ResultEntity<GetDataAuthorizeInfoVO> dataAuthorizeResult = coreClient.getDataAuthorizeInfo(dataAuthorizeInfoDTO, WorkerId.getNextId(String.class));
        List<TableTreeVO> newTableTreeList = new ArrayList<>();
        if (dataAuthorizeResult.getCode() == 0) {
            List<DataAuthorizeItemFunInfoVO> authorizeDataInfoList = dataAuthorizeResult.getObj().getAuthorizeDataInfoList();
            // An empty authorization list removes every node whose id contains "Apply", including
            // "Apply-History" nodes.
            if (CollectionUtils.isEmpty(authorizeDataInfoList)) {

                // 除了有应用平台数据，其他平台数据都放进去
                for (TableTreeVO item : tableTreeList) {
                    if (!item.getId().contains("Apply")) {
                        newTableTreeList.add(item);
                    }
                }
                return newTableTreeList;
            }
            // Matching is by substring: with authorized ids ["123"], nodes "Manage_9", "Apply_123"
            // and "Apply_456" reduce to the first two. The break keeps a node from being added
            // once per matching id.
            List<String> authItemIdList = authorizeDataInfoList.stream().map(DataAuthorizeItemFunInfoVO::getAuthItemId).collect(Collectors.toList());
            // 采集和管理平台数据没鉴权,申请库只放当前鉴权的数据
            for (TableTreeVO item : tableTreeList) {
                if (!item.getId().contains("Apply")) {
                    newTableTreeList.add(item);
                } else {
                    for (String authItemId : authItemIdList) {
                        if (item.getId().contains(authItemId)) {
                            newTableTreeList.add(item);
                            break;
                        }
                    }
                }
            }
            return newTableTreeList;
        }
        // Reached when the authorization call returns a non-zero code.
        return tableTreeList;
    }

    /**
     * @params [getTableTreeDTO, applyHistoryResult]
     * @Description 获取申请历史表树
     */
    private ResultEntity<List<TableTreeVO>> getApplyHistoryListResultEntity(
            GetTableTreeDTO getTableTreeDTO, ResultEntity<List<TableTreeVO>> applyHistoryResult) {
        ResultEntity resultEntity = new ResultEntity();
        try {
            applyHistoryResult = dataApplyClient.getDirectoryTreeHistoryData(getTableTreeDTO, WorkerId.getNextId());
        } catch (Exception e) {
            resultEntity.setCode(StatusCodeEnum.DATA_RESOURCE_GET_APPLY_HISTORY_TABLE_TREE_FAILED.getCode());
            resultEntity.setMsg(StatusCodeEnum.DATA_RESOURCE_GET_APPLY_HISTORY_TABLE_TREE_FAILED.getMessage());
            LogHelper.error("远程调用dataApplyClient服务失败，具体信息：" + ExceptionUtil.getStackTraceMsg(e));
            return resultEntity;
        }

        return applyHistoryResult;
    }

    /**
     * @params [getTableTreeDTO, applyHistoryResult]
     * @Description 获取申请库树
     */

    private ResultEntity<List<TableTreeVO>> getApplyListResultEntity(
            GetTableTreeDTO getTableTreeDTO, ResultEntity<List<TableTreeVO>> applyHistoryResult) {
        ResultEntity resultEntity = new ResultEntity();
        try {
            applyHistoryResult = dataApplyClient.getDirectoryTreeData(getTableTreeDTO, WorkerId.getNextId());
        } catch (Exception e) {
            resultEntity.setCode(StatusCodeEnum.DATA_RESOURCE_GET_APPLY_TABLE_TREE_FAILED.getCode());
            resultEntity.setMsg(StatusCodeEnum.DATA_RESOURCE_GET_APPLY_TABLE_TREE_FAILED.getMessage());
            LogHelper.error("远程调用dataApplyClient服务失败，具体信息：" + ExceptionUtil.getStackTraceMsg(e));
            return resultEntity;
        }

        return applyHistoryResult;
    }


    /**
     * Parses the id prefix as getData does: "Manage-History_42" dispatches to Manage with history
     * set and directory "42". Collection and manage structures are built locally; apply and
     * indicator structures come wholly from the remote services.
     */
    @Override
    public ResultEntity<TableVO> getTableStruct(GetTableDTO getTableDTO) {
        // 定义输出实例
        TableVO tableVO = new TableVO();
        // 获取版本id
        String tableId = getTableDTO.getTable_id();
        // 按规则截取除版本标识外的id

        String[] array = tableId.split(SEPARATOR);
        // An id without a separator, such as "Manage", yields one piece and is rejected with code
        // -1.
        if (array == null || array.length < 2) {
            return ResultEntity.errorMessage(-1, "表id【" + tableId + "】格式错误！");
        }
        String platCode = array[0];
        boolean isHistory = platCode.contains(PLAT_HISTORY_MARK);
        if (isHistory) {
            // Strips from the last "-History", so "Apply-History" becomes "Apply".
            platCode = platCode.substring(0, platCode.lastIndexOf(PLAT_HISTORY_MARK));
        }
        if (platCode.equalsIgnoreCase("Collection") ||
                platCode.equalsIgnoreCase("Manage")) {
            // 采集和管理平台
            String directoryId = array[1];
            // If the directory or its entity is not found, tableVO stays empty and is still
            // returned as success.
            getTableStructByPlatCode(tableVO, tableId, directoryId, platCode);
            if (isHistory) {
                // History tables share metadata with the current table, so here the English name
                // is told apart only by this suffix.
                tableVO.setTable_en_name(tableVO.getTable_en_name() + "_" + "history");
            }
        } else if (platCode.equalsIgnoreCase("Apply")) {
            // 应用平台
            if (isHistory) {
                return dataApplyClient.getHistoryTableStructure(getTableDTO, WorkerId.getNextId());
            } else {
                return dataApplyClient.getTableStructure(getTableDTO, WorkerId.getNextId());
            }
        } else if (platCode.equalsIgnoreCase("Indicator")) {
            // 指标库
            ResultEntity<TableVO> tableInfo = null;
            // Remote exceptions become error -1; a reply with a non-zero code is passed back as
            // received.
            try {
                tableInfo = indicatorClient.getTableInfo(getTableDTO);
                CommonLogHelper.consoleInfo("远程调用指标分析库根据tableId获取表结构,入参：" + JSON.toJSONString(getTableDTO) + ",返回值：" + JSON.toJSONString(tableInfo.getObj()), DCConst.ServerClientType.RESOURCE);
            } catch (Exception e) {
                CommonLogHelper.systemError(ExceptionUtil.getStackTraceMsg(e), "远程调用获取应用平台指标分析库表信息接口失败:" + tableInfo, null, null);
                return ResultEntity.errorMessage(-1, "远程调用获取应用平台指标分析库表信息接口失败");
            }
            CommonLogHelper.consoleInfo("临时记录日志文件:" + JSON.toJSONString(tableInfo.getObj()), DCConst.ServerClientType.RESOURCE);

            return tableInfo;
        }

        // Also reached for an unrecognised platform prefix, which yields an empty TableVO with
        // success.
        return ResultEntity.successMessage(tableVO);
    }

    /**
     * Dispatches on the id prefix like getTableStruct. Collection and manage rows come from
     * running execute_sql against the directory; apply and indicator rows come from remote
     * services. Any non-zero code or null payload is returned unchanged without masking. An
     * unknown prefix leaves the list empty, and masking then runs on that empty list.
     */
    @Override
    public ResultEntity<List<Map<String, Object>>> getData(GetDataDTO dataDTO) {

        // 定义实例
        List<Map<String, Object>> dataList = new ArrayList<>();
        // 获取版本id
        String tableId = dataDTO.getTable_id();
        // 按规则截取除版本标识外的id

        String[] array = tableId.split(SEPARATOR);
        if (array == null || array.length < 2) {
            return ResultEntity.errorMessage(-1, "表id【" + tableId + "】格式错误！");
        }
        String platCode = array[0];
        boolean isHistory = platCode.contains(PLAT_HISTORY_MARK);
        if (isHistory) {
            platCode = platCode.substring(0, platCode.lastIndexOf(PLAT_HISTORY_MARK));
        }
        if (platCode.equalsIgnoreCase("Collection") ||
                platCode.equalsIgnoreCase("Manage")) {
            // 采集和管理平台
            String directoryId = array[1];
            // directoryId must be numeric; the history flag is forwarded so the manager reads the
            // history table.
            ResultEntity<List<Map<String, Object>>> result = ServiceUtil.getDataResourceManager(platCode, IDataResource.class)
                    .getQueryByDirectoryIdAndSql(Long.parseLong(directoryId),
                            platCode,
                            dataDTO.getExecute_sql(),
                            isHistory);
            if (!result.getCode().equals(0) || result.getObj() == null) {
                return result;
            }
            dataList = result.getObj();
        } else if (platCode.equalsIgnoreCase("Apply")) {
            // 应用平台
            ResultEntity<List<Map<String, Object>>> result = new ResultEntity<>();
            if (!isHistory) {
                result = dataApplyClient.getTableData(dataDTO, WorkerId.getNextId());
            } else {
                result = dataApplyClient.getHistoryTableData(dataDTO, WorkerId.getNextId());
            }
            if (!result.getCode().equals(0) || result.getObj() == null) {
                return result;
            }
            dataList = result.getObj();
        } else if (platCode.equalsIgnoreCase("Indicator")) {
            // 指标库表数据
            ResultEntity<List<Map<String, Object>>> result = null;
            try {
                result = indicatorClient.getData(dataDTO);
                CommonLogHelper.consoleInfo("查询指标分析表数据，参数" + JSON.toJSONString(dataDTO) + ",返回值：" + result.getObj(), DCConst.ServerClientType.RESOURCE);
            } catch (Exception e) {
                CommonLogHelper.systemError(ExceptionUtil.getStackTraceMsg(e), "远程调用获取应用平台指标分析库表数据接口失败:" + dataDTO, null, null);
                return ResultEntity.errorMessage(-1, "远程调用获取应用平台指标分析库表数据接口失败");
            }

            if (!result.getCode().equals(0) || result.getObj() == null) {
                return result;
            }
            dataList = result.getObj();
        }

        // 进行脱敏
        dataList = handDataDesensitize(dataList, dataDTO, dataDTO.getTokenId());

        return ResultEntity.successMessage(dataList);
    }

    @Override
    public ResultEntity<Boolean> operateLog(OperateLogDTO operateLogDTO) {
        // Forwards the log request with a fresh request id and returns the apply service's reply
        // unchanged.
        return dataApplyClient.writeOperateLog(operateLogDTO, WorkerId.getNextId());
    }


    /**
     * Masks a row-major grid by column position. Rules are fetched for all given fields, and each
     * rule's column is the index of its field id within fields; e.g. field ids ["11","12","13"]
     * with a rule for 13 give {2: rule}, so row ["a","b","c"] becomes ["a","b", masked "c"]. A
     * rule whose field id is not in fields is keyed -1 and never applies.
     */
    @Override
    public ResultEntity<List<List<Object>>> dataDesensitize(DataDesensitizeDTO dataDesensitizeDTO) {
        List<List<Object>> data = dataDesensitizeDTO.getData();
        List<FieldVO> fields = dataDesensitizeDTO.getFields();
        List<DataDesensitizePO> desensitizePOS = this.getDataDesensitizePOFromFields(fields);
        //  Integer 是 col_num 根据列数做的脱敏
        Map<Integer, DesensitseRule> desensitseRuleMap = new HashMap<>();
        for (int i = 0; i < desensitizePOS.size(); i++) {
            // 获取脱敏规则类
            DesensitseRule desensitseRule = new DesensitseRule();
            // Rule properties are copied by name from the stored rule. The next step keys the rule
            // by column, turning its Long field id into a string so it can match the string ids in
            // fields, and rebuilds that id list once per rule.
            BeanUtils.copyProperties(desensitizePOS.get(i), desensitseRule);
            // 根据列数，获取脱敏规则（规则所属字段在fields中的列号）
            desensitseRuleMap.put(fields.stream().map(FieldVO::getField_id).collect(Collectors.toList()).indexOf(String.valueOf(desensitizePOS.get(i).getFieldId())), desensitseRule);
        }

        // 按列数进行数据脱敏
        List<List<Object>> result = new ArrayList<>();
        // 循环每行的数据
        for (List<Object> row : data) {
            List<Object> newRow = new ArrayList<>();
            // 循环每行的单个数据，并根据列数判断是否进行脱敏
            for (int i = 0; i < row.size(); i++) {
                // 如果该列进行脱敏的话，则进行脱敏，否则直接返回
                if (row.get(i) != null && desensitseRuleMap.get(i) != null) {
                    // Only non-null cells in ruled columns reach here and come out as strings;
                    // null cells and unruled columns take the else branch unchanged.
                    String val = DesensitizeUtil.commonDisplay(row.get(i).toString(), desensitseRuleMap.get(i));
                    newRow.add(val);
                } else {
                    newRow.add(row.get(i));
                }
            }
            result.add(newRow);
        }
        return ResultEntity.successMessage(result);
    }

    /**
     * Builds the URL from the base property plus the path registered for the request code, then
     * replaces "{key}" placeholders and sends GET or POST with identifying headers. The reply text
     * is parsed into a ResultEntity. A request type other than GET or POST leaves the text null
     * before parsing.
     */
    @Override
    public ResultEntity<String> getLZDPApiData(GetLZDPDataDTO lzdpDataDTO, String tokenId) {
        String result = null;
        String api = DCConst.LZDP_API.get(lzdpDataDTO.getCode());
        String url = lzdpApi + "/" + api;
        if (CoreConst.RequestType.GET_REQUEST.equalsIgnoreCase(lzdpDataDTO.getRequestType())) {
            if (lzdpDataDTO.getPathParam() != null) {
                // pathParam must be a Map at runtime; anything else throws ClassCastException
                // here.
                Map<String, Object> getPathParam = (Map<String, Object>) lzdpDataDTO.getPathParam();
                if (!getPathParam.isEmpty()) {
                    for (String key : getPathParam.keySet()) {
                        // Each "{key}" is replaced by the value's string form, e.g.
                        // ".../table/{id}" with id 5 becomes ".../table/5"; a null value is
                        // inserted as the text null.
                        url = url.replace("{" + key + "}", getPathParam.get(key) + "");
                    }
                }
            }
            // Headers carry a fixed mcode, the caller's session id and the token with the current
            // time in milliseconds appended, e.g. "abc" at 1000 ms becomes "abc#1000", so each
            // request sends a different token string.
            Map<String, Object> headers = new HashMap<>();
            headers.put("mcode", "DataCenter");
            headers.put("sessionId", lzdpDataDTO.getSessionId());
            // token后追加时间戳（ms）
            headers.put("token", tokenId + "#" + System.currentTimeMillis());
            result = HttpClientUtil.get(url, headers);

        } else if (CoreConst.RequestType.POST_REQUEST.equalsIgnoreCase(lzdpDataDTO.getRequestType())) {
            if (lzdpDataDTO.getPathParam() != null) {
                Map<String, Object> getPathParam = (Map<String, Object>) lzdpDataDTO.getPathParam();
                if (!getPathParam.isEmpty()) {
                    for (String key : getPathParam.keySet()) {
                        url = url.replace("{" + key + "}", getPathParam.get(key) + "");
                    }
                }
            }
            Object postParam;
            if (lzdpDataDTO.getRequestParam() != null) {
                postParam = lzdpDataDTO.getRequestParam();
            } else {
                // A missing body is sent as an empty JSON object instead of null.
                postParam = new HashMap<String, Object>();
            }
            Map<String, Object> headers = new HashMap<>();
            headers.put("mcode", "DataCenter");
            headers.put("sessionId", lzdpDataDTO.getSessionId());
            headers.put("token", tokenId + "#" + System.currentTimeMillis());
            result = HttpClientUtil.post(url, JSON.toJSONString(postParam), headers).toString();
        }
        return JSON.parseObject(result, ResultEntity.class);
    }

    /**
     * @param dataList:  待脱敏数据
     * @param dataDTO:   构造脱敏配置的所需参数的提供物
     * @param tokenId:   token令牌
     * @description: 根据请求参数，获取脱敏配置，再返回脱敏后的数据
     * @return: java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     */

    private List<Map<String, Object>> handDataDesensitize(
            List<Map<String, Object>> dataList,
            GetDataDTO dataDTO, String tokenId) {
        if (dataDTO.getDesensitse_field() != null && !dataDTO.getDesensitse_field().isEmpty()) {
            List<DataDesensitizePO> desensitizePOS = this.getDataDesensitizePOFromFields(dataDTO.getDesensitse_field());
            if (CollectionUtils.isEmpty(desensitizePOS)) {
                return dataList;
            }
            List<MetadataEntityInfoItemPO> infoItemsByEntity = null;
            // Platform codes 0 to 3 select Collection, Manage, Apply and Standard; any other code
            // leaves the info item list null.
            switch (desensitizePOS.get(0).getPlatCode()) {
                case 0://采集库
                    infoItemsByEntity = ServiceUtil.getInfoItemManager("Collection", IInfoItem.class).getEntityInfoItemsByEntityId(desensitizePOS.get(0).getTableId(), "Collection", dataDTO.getIsResources(), tokenId);
                    break;
                case 1://管理库
                    infoItemsByEntity = ServiceUtil.getInfoItemManager("Manage", IInfoItem.class).getEntityInfoItemsByEntityId(desensitizePOS.get(0).getTableId(), "Manage", dataDTO.getIsResources(), tokenId);
                    break;
                case 2://APPLY
                    infoItemsByEntity = ServiceUtil.getInfoItemManager("Apply", IInfoItem.class).getEntityInfoItemsByEntityId(desensitizePOS.get(0).getTableId(), "Apply", dataDTO.getIsResources(), tokenId);
                    break;
                case 3://标准库
                    infoItemsByEntity = ServiceUtil.getInfoItemManager("Standard", IInfoItem.class).getEntityInfoItemsByEntityId(desensitizePOS.get(0).getTableId(), "Standard", dataDTO.getIsResources(), tokenId);
                    break;
                default:
                    break;
            }

            List<DesensitseRule> desensitseRuleList = new ArrayList<>();
            for (int i = 0; i < desensitizePOS.size(); i++) {
                // 获取脱敏规则类
                DesensitseRule desensitseRule = new DesensitseRule();
                BeanUtils.copyProperties(desensitizePOS.get(i), desensitseRule);
                desensitseRule.setFileldName(getFiledName(infoItemsByEntity, desensitizePOS.get(i).getFieldId()));
                desensitseRuleList.add(desensitseRule);
            }
            dataList = DesensitizeUtil.commonDesensitse(desensitseRuleList, dataList);
        }
        return dataList;
    }

    /**
     * Linear search by info item id; returns the data item name, or null when no item matches,
     * which leaves that rule without a column name.
     */
    public String getFiledName(List<MetadataEntityInfoItemPO> infoItemsByEntity, Long filedId) {
        for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : infoItemsByEntity) {
            if (metadataEntityInfoItemPO.getInfoItemId().equals(filedId)) {
                return metadataEntityInfoItemPO.getDataItemName();
            }
        }
        return null;
    }

    /**
     * @param fields:
     * @description: 遍历获取字段的dataInfoId合集，再调接口提取脱敏规则表的相应脱敏规则
     * @return: java.util.List<com.prirera.data.resource.entity.po.desensitize.DataDesensitizePO>
     */
    private List<DataDesensitizePO> getDataDesensitizePOFromFields(List<FieldVO> fields) {
        List<Long> fieldIds = new ArrayList<>();
        for (FieldVO fieldVO : fields) {
            fieldIds.add(Long.valueOf(fieldVO.getField_id()));
        }

        return iDataDesensitizeDao.checkDataDesensitize(fieldIds);
    }

    /**
     * Returns one tree level. Exact fixed ids clear the parent so the builder loads the top
     * directories, and indicator and apply ids go to their remote services. Any other id is split
     * and its numeric part becomes the parent directory, e.g. "Collection-History_88" loads the
     * children of directory 88 from the collection history tree. The DTO's parent id is
     * overwritten in every branch except indicator and apply.
     */
    private List<TableTreeVO> getLazyLoadTableTree(GetTableTreeDTO getTableTreeDTO, LzdpConfigResult lzdpTableSelectConfig) {
        String platParam = getTableTreeDTO.getParent_id().split(SEPARATOR)[0];
        boolean isHistory = platParam.contains(PLAT_HISTORY_MARK);
        String platCode = isHistory ? platParam.split(PLAT_HISTORY_MARK)[0] : platParam;
        switch (getTableTreeDTO.getParent_id()) {
            case COLLECTION_DATABASE_ID:
                // Clearing the parent makes the step builder send a null directory id, which
                // requests the top directories.
                getTableTreeDTO.setParent_id(null);
                if (lzdpConfig.getLzdp().getTableSelectPlatCollection() != null) {
                    return getCollectionStepByStepTableTree(getTableTreeDTO, false, false, "Collection", lzdpTableSelectConfig);
                }
                // 未配置采集平台时按采集库拉链表继续处理
            case COLLECTION_DATABASE_HISTORY_ID:
                getTableTreeDTO.setParent_id(null);
                return getCollectionStepByStepTableTree(getTableTreeDTO, true, false, "Collection", lzdpTableSelectConfig);
            case MANAGE_DATABASE_ID:
                getTableTreeDTO.setParent_id(null);
                return getManageStepByStepTableTree(getTableTreeDTO, false, false, "Manage", lzdpTableSelectConfig);
            case MANAGE_DATABASE_HISTORY_ID:
                getTableTreeDTO.setParent_id(null);
                return getManageStepByStepTableTree(getTableTreeDTO, true, false, "Manage", lzdpTableSelectConfig);
            default:
                if (getTableTreeDTO.getParent_id().contains(INDICATOR)) {
                    List<TableTreeVO> tableTreeList = new ArrayList<>();
                    return getIndexAnalysisTableTree(getTableTreeDTO, tableTreeList);
                } else if (getTableTreeDTO.getParent_id().contains("Apply")) {
                    return getSpecialDatabaseTree(getTableTreeDTO, lzdpTableSelectConfig
                            , lzdpTableSelectConfig.getSpatialEnabledPlat(), lzdpTableSelectConfig.getEnabledPlat(), isHistory);
                } else {
                    String parentId = getTableTreeDTO.getParent_id();
                    String[] array = parentId.split(SEPARATOR);
                    // Assumes the id has a numeric second piece; "Manage_210000000000000000"
                    // yields directory 210000000000000000 here.
                    String id = array[1];
                    getTableTreeDTO.setParent_id(id);
                    if (platCode.equals("Collection")) {
                        return getCollectionStepByStepTableTree(getTableTreeDTO, isHistory, false, platCode, lzdpTableSelectConfig);
                    } else if (platCode.equals("Manage")) {
                        return getManageStepByStepTableTree(getTableTreeDTO, isHistory, false, platCode, lzdpTableSelectConfig);
                    } else if (platCode.equals("Apply")) {
                        return null;
                    } else {
                        return new ArrayList<>();
                    }
                }
        }
    }

    /**
     * Sets the DTO's directory type from isHistory and fetches the current or history apply tree;
     * remote exceptions and non-zero codes both yield an empty list.
     */
    private List<TableTreeVO> getSpecialDatabaseTree(GetTableTreeDTO getTableTreeDTO,
                                                     LzdpConfigResult lzdpTableSelectConfig,
                                                     List<String> spatialTableSelectablePlat,
                                                     List<String> enabledPlat,
                                                     boolean isHistory) {

        ResultEntity<List<TableTreeVO>> applyResult;
        Integer directoryType = getDirectoryType(isHistory, false, "Apply", enabledPlat, spatialTableSelectablePlat);

        getTableTreeDTO.setDirectoryType(directoryType);

        // 根据是否历史表获取应用平台目录树
        try {
            if (!isHistory) {
                applyResult = dataApplyClient.getDirectoryTreeData(getTableTreeDTO, WorkerId.getNextId());
            } else {
                applyResult = dataApplyClient.getDirectoryTreeHistoryData(getTableTreeDTO, WorkerId.getNextId());
            }
        } catch (Exception e) {
            LogHelper.error("远程调用dataApplyClient服务失败，具体信息：" + ExceptionUtil.getStackTraceMsg(e));
            return new ArrayList<>();
        }
        return applyResult.getCode() == 0 ? applyResult.getObj() : new ArrayList<>();
    }


    /**
     * Root nodes: empty placeholders for collection and manage (current and history, each under
     * its own switch), followed by the apply special database tree and the indicator tables
     * fetched remotely. The history placeholder does not depend on enableTable, so a history root
     * can appear without its current root.
     */
    private List<TableTreeVO> getPlatTree(GetTableTreeDTO getTableTreeDTO, LzdpConfigResult lzdpTableSelectConfig) {
        List<TableTreeVO> tableTreeList = new LinkedList<>();
        if (lzdpConfig.getLzdp().getTableSelectPlatCollection() != null) {
            if (lzdpConfig.getLzdp().getTableSelectPlatCollection().getDataTable().getAuth().isEnableTable()) {
                tableTreeList.add(collectionPlatTree());
            }
            if (isPlatHistoryEnabled(lzdpConfig.getLzdp().getTableSelectPlatCollection().getDataTable().getAuth().isEnableHistory(), "Collection")) {
                tableTreeList.add(collectionPlatHistoryTree());
            }
        }

        if (lzdpConfig.getLzdp().getTableSelectPlatManage() != null) {
            if (lzdpConfig.getLzdp().getTableSelectPlatManage().getDataTable().getAuth().isEnableTable()) {
                tableTreeList.add(managePlatTree());
            }
            if (isPlatHistoryEnabled(lzdpConfig.getLzdp().getTableSelectPlatManage().getDataTable().getAuth().isEnableHistory(), "Manage")) {
                tableTreeList.add(managePlatHistoryTree());
            }
        }
        if (lzdpConfig.getLzdp().getTableSelectPlatApply() != null) {
            if (lzdpConfig.getLzdp().getTableSelectPlatApply().getSpecialDatabase() != null) {
                getApplyPlatformSpecialDatabaseTree(getTableTreeDTO, tableTreeList);
            }
            if (lzdpConfig.getLzdp().getTableSelectPlatApply().isIndexAnalysis()) {
                getIndexAnalysisTableTree(getTableTreeDTO, tableTreeList);
            }
        }
        return tableTreeList;
    }

    /**
     * Fetches the current apply tree. With history disabled it is appended as is; otherwise it is
     * interleaved with the history tree the same way getApplyPlatData does. Remote exceptions are
     * not caught here and propagate to getTableTree.
     */
    private void getApplyPlatformSpecialDatabaseTree(GetTableTreeDTO getTableTreeDTO, List<TableTreeVO> tableTreeList) {
        getTableTreeDTO.setEnableSpatialTable(lzdpConfig.getLzdp().getTableSelectPlatApply().getSpecialDatabase().isSpatialTable() );
        ResultEntity<List<TableTreeVO>> applyResult = dataApplyClient.getDirectoryTreeData(getTableTreeDTO, WorkerId.getNextId());
        // 表没有启用历史功能，直接返回申请表
        if (applyResult.getCode() == 0 && !lzdpConfig.getLzdp().getTableSelectPlatApply().getSpecialDatabase().getDataTable().getAuth().isEnableHistory()) {
            tableTreeList.addAll(applyResult.getObj());
        }
        // 启用了历史功能，再获取历史申请表
        else if (applyResult.getCode() == 0 ) {
            getTableTreeDTO.setEnableSpatialTable(lzdpConfig.getLzdp().getTableSelectPlatApply().getSpecialDatabase().isSpatialTable());
            ResultEntity<List<TableTreeVO>> applyHistoryResult = dataApplyClient.getDirectoryTreeHistoryData(getTableTreeDTO, WorkerId.getNextId());
            // 历史申请表获取成功，交替输出申请表和历史申请表
            if (applyHistoryResult.getCode() == 0) {
                for (int i = 0; i < applyResult.getObj().size(); i++) {
                    tableTreeList.add(applyResult.getObj().get(i));
                    if (i < applyHistoryResult.getObj().size()) {
                        tableTreeList.add(applyHistoryResult.getObj().get(i));
                    }
                }
            }
        }
    }

    /**
     * Root placeholder; its id "Collection" is a key in the supplier map, so lazily opening it is
     * redirected to COLLECTION_DATABASE_ID.
     */
    private TableTreeVO collectionPlatTree() {
        TableTreeVO tableTreeVO = new TableTreeVO();
        tableTreeVO.setId("Collection");
        tableTreeVO.setParent_id(null);
        tableTreeVO.setName("采集库");
        tableTreeVO.setType(0);
        tableTreeVO.setChildren(new ArrayList<TableTreeVO>());
        return tableTreeVO;
    }

    /**
     * History root; its id "Collection-History" maps to COLLECTION_DATABASE_HISTORY_ID in the
     * supplier map.
     */
    private TableTreeVO collectionPlatHistoryTree() {
        TableTreeVO tableTreeVO = new TableTreeVO();
        tableTreeVO.setId("Collection" + PLAT_HISTORY_MARK);
        tableTreeVO.setParent_id(null);
        tableTreeVO.setName("采集库_拉链表");
        tableTreeVO.setType(0);
        tableTreeVO.setChildren(new ArrayList<TableTreeVO>());
        return tableTreeVO;
    }


    /**
     * Child of the collection root; its id is an exact case in the lazy switch, which loads the
     * top collection directories.
     */
    private TableTreeVO collectionDBTableTree() {
        TableTreeVO tableTreeVO = new TableTreeVO();
        tableTreeVO.setId(COLLECTION_DATABASE_ID);
        tableTreeVO.setParent_id("Collection");
        tableTreeVO.setName("采集数据库");
        tableTreeVO.setType(0);
        tableTreeVO.setChildren(new ArrayList<TableTreeVO>());
        return tableTreeVO;
    }

    /**
     * History counterpart; its parent id matches the history root's id.
     */
    private TableTreeVO collectionDBHistoryTableTree() {
        TableTreeVO tableTreeVO = new TableTreeVO();
        tableTreeVO.setId(COLLECTION_DATABASE_HISTORY_ID);
        tableTreeVO.setParent_id("Collection" + PLAT_HISTORY_MARK);
        tableTreeVO.setName("采集数据库");
        tableTreeVO.setType(0);
        tableTreeVO.setChildren(new ArrayList<TableTreeVO>());
        return tableTreeVO;
    }

    /**
     * Root placeholder whose id "Manage" maps to MANAGE_DATABASE_ID in the supplier map.
     */
    private TableTreeVO managePlatTree() {
        TableTreeVO tableTreeVO = new TableTreeVO();
        tableTreeVO.setId("Manage");
        tableTreeVO.setParent_id(null);
        tableTreeVO.setName("管理库");
        tableTreeVO.setType(0);
        tableTreeVO.setChildren(new ArrayList<TableTreeVO>());
        return tableTreeVO;
    }

    /**
     * Manage history root; its id maps to MANAGE_DATABASE_HISTORY_ID.
     */
    private TableTreeVO managePlatHistoryTree() {
        TableTreeVO tableTreeVO = new TableTreeVO();
        tableTreeVO.setId("Manage" + PLAT_HISTORY_MARK);
        tableTreeVO.setParent_id(null);
        tableTreeVO.setName("管理库_拉链表");
        tableTreeVO.setType(0);
        tableTreeVO.setChildren(new ArrayList<TableTreeVO>());
        return tableTreeVO;
    }


    /**
     * Its id is both a lazy switch case and a supplier map key. getTableTree checks the map first,
     * so a request under this node is redirected to MANAGE_TABLE_ID.
     */
    private TableTreeVO manageDBTableTree() {
        TableTreeVO tableTreeVO = new TableTreeVO();
        tableTreeVO.setId(MANAGE_DATABASE_ID);
        tableTreeVO.setParent_id("Manage");
        tableTreeVO.setName("数据管理目录");
        tableTreeVO.setType(0);
        tableTreeVO.setChildren(new ArrayList<TableTreeVO>());
        return tableTreeVO;
    }

    /**
     * Supplied for parent id "Indicator"; its id contains "Indicator", so the lazy path sends it
     * to the indicator service.
     */
    private TableTreeVO indicatorDBTableTree() {
        TableTreeVO tableTreeVO = new TableTreeVO();
        tableTreeVO.setId(INDICATOR_DATABASE_ID);
        tableTreeVO.setParent_id(INDICATOR);
        tableTreeVO.setName("指标分析库");
        tableTreeVO.setType(0);
        tableTreeVO.setChildren(new ArrayList<TableTreeVO>());
        return tableTreeVO;
    }

    /**
     * History counterpart, mapped in the supplier map to MANAGE_TABLE_HISTORY_ID.
     */
    private TableTreeVO manageDBHistoryTableTree() {
        TableTreeVO tableTreeVO = new TableTreeVO();
        tableTreeVO.setId(MANAGE_DATABASE_HISTORY_ID);
        tableTreeVO.setParent_id("Manage" + PLAT_HISTORY_MARK);
        tableTreeVO.setName("数据管理目录");
        tableTreeVO.setType(0);
        tableTreeVO.setChildren(new ArrayList<TableTreeVO>());
        return tableTreeVO;
    }

    /**
     * Has no exact lazy case, so its id falls to the default branch and loads the children of
     * manage directory 210000000000000000.
     */
    private TableTreeVO manageTableTableTree() {
        TableTreeVO tableTreeVO = new TableTreeVO();
        tableTreeVO.setId(MANAGE_TABLE_ID);
        tableTreeVO.setParent_id(MANAGE_DATABASE_ID);
        tableTreeVO.setName("数据表管理");
        tableTreeVO.setType(0);
        tableTreeVO.setChildren(new ArrayList<TableTreeVO>());
        return tableTreeVO;
    }

    /**
     * Same as the current node for history: its id falls to the default branch and loads history
     * directory 210000000000000000.
     */
    private TableTreeVO manageTableHistoryTableTree() {
        TableTreeVO tableTreeVO = new TableTreeVO();
        tableTreeVO.setId(MANAGE_TABLE_HISTORY_ID);
        tableTreeVO.setParent_id(MANAGE_DATABASE_HISTORY_ID);
        tableTreeVO.setName("数据表管理");
        tableTreeVO.setType(0);
        tableTreeVO.setChildren(new ArrayList<TableTreeVO>());
        return tableTreeVO;
    }

    /**
     * Sits under MANAGE_DATABASE_ID; its id has no entry in the supplier map.
     */
    private TableTreeVO manageViewTableTree() {
        TableTreeVO tableTreeVO = new TableTreeVO();
        tableTreeVO.setId(MANAGE_VIEW_ID);
        tableTreeVO.setParent_id(MANAGE_DATABASE_ID);
        tableTreeVO.setName("视图管理");
        tableTreeVO.setType(0);
        tableTreeVO.setChildren(new ArrayList<TableTreeVO>());
        return tableTreeVO;
    }

    /**
     * Builds the collection platform tree and returns one node. In lazy mode the parent id must be
     * a bare number; otherwise the whole tree is requested. On a non-zero code or empty result the
     * empty placeholder is returned. Otherwise only the first converted root replaces it, and
     * further roots are not returned.
     */
    private TableTreeVO getCollectionTableTree(GetTableTreeDTO getTableTreeDTO,
                                               List<String> enabledPlat,
                                               boolean isHistory,
                                               boolean spatialTableIsHistory,
                                               List<String> spatialTableSelectablePlat) {
        TableTreeVO tableTreeVO = isHistory ? collectionPlatHistoryTree() : collectionPlatTree();
        List<TableTreeVO> tableTreeList = new ArrayList<>();
        GetDirectoryTreeDataDTO getDirectoryTreeDataDTO = new GetDirectoryTreeDataDTO();
        if (getTableTreeDTO.getLazy_load()) {
            getDirectoryTreeDataDTO.setDirectoryId(Long.parseLong(getTableTreeDTO.getParent_id()));
            getDirectoryTreeDataDTO.setIsLazyLoading(null);
        } else {
            getDirectoryTreeDataDTO.setDirectoryId(null);
            getDirectoryTreeDataDTO.setIsLazyLoading(0);
        }
        // Every caller in this class passes spatialTableIsHistory as false.
        getDirectoryTreeDataDTO.setDirectoryType(getDirectoryType(isHistory, spatialTableIsHistory, "Collection", enabledPlat, spatialTableSelectablePlat));
        getDirectoryTreeDataDTO.setDataCategory(0);
        getDirectoryTreeDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);

        ResultEntity<List<DirectoryTreeVO>> resultEntity = new ResultEntity<>();
        if (getTableTreeDTO.getQuery() != null && !StringUtils.isEmpty(getTableTreeDTO.getQuery().getQuery_value())) {
            // 根据 id查询 表信息，name 查询 不做区分
            if (getTableTreeDTO.getQuery().getQuery_name().equals("id")) {
                // An id search keeps the directory id only when its platform prefix is enabled:
                // "Collection-History_15" reduces to "Collection", and if that is enabled
                // directoryId becomes "15", else the search runs with a null id. A query name
                // other than id or name leaves the empty ResultEntity created above.
                String[] array = getTableTreeDTO.getQuery().getQuery_value().split(SEPARATOR);
                String directoryId = null;
                if (enabledPlat.contains(array[0].split(PLAT_HISTORY_MARK)[0])) {
                    directoryId = array[1];
                }
                resultEntity = ServiceUtil.getDataResourceManager("Collection", IDataResource.class).getDirectoryTreeData("Collection", getDirectoryTreeDataDTO, directoryId);
            } else if (getTableTreeDTO.getQuery().getQuery_name().equals("name")) {
                getDirectoryTreeDataDTO.setDirectoryName(getTableTreeDTO.getQuery().getQuery_value());
                resultEntity = ServiceUtil.getDataResourceManager("Collection", IDataResource.class).getDirectoryTreeData("Collection", getDirectoryTreeDataDTO);
            }
        } else {
            resultEntity = ServiceUtil.getDataResourceManager("Collection", IDataResource.class).getDirectoryTreeData("Collection", getDirectoryTreeDataDTO);
        }

        if (resultEntity.getCode() != 0) {
            return tableTreeVO;
        }
        List<DirectoryTreeVO> directoryTreeVOList = resultEntity.getObj();

        if (!CollectionUtils.isEmpty(directoryTreeVOList)) {
            if (isHistory) {
                tableTreeList = getRecurveTable("Collection" + PLAT_HISTORY_MARK,
                        new ArrayList<>(),
                        directoryTreeVOList,
                        COLLECTION_DATABASE_HISTORY_ID,
                        getTableTreeDTO.getInclude_field_info());
            } else {
                tableTreeList = getRecurveTable("Collection",
                        new ArrayList<>(),
                        directoryTreeVOList,
                        COLLECTION_DATABASE_ID,
                        getTableTreeDTO.getInclude_field_info());
            }
            tableTreeVO = tableTreeList.get(0);
        }
        return tableTreeVO;
    }

    /**
     * Loads one level of the collection tree. In lazy mode a null parent requests the top
     * directories and a numeric parent requests its children. All converted nodes are returned, or
     * an empty list when the call fails or finds nothing.
     */
    private List<TableTreeVO> getCollectionStepByStepTableTree(GetTableTreeDTO getTableTreeDTO, boolean isHistory, boolean spatialTableIsHistory, String platCode, LzdpConfigResult lzdpTableSelectConfig) {
        List<TableTreeVO> tableTreeVOList = getTableTreeVOS();
        GetDirectoryTreeDataDTO getDirectoryTreeDataDTO = new GetDirectoryTreeDataDTO();
        if (getTableTreeDTO.getLazy_load()) {
            getDirectoryTreeDataDTO.setDirectoryId(getTableTreeDTO.getParent_id() == null ? null : Long.valueOf(Long.parseLong(getTableTreeDTO.getParent_id())));
            getDirectoryTreeDataDTO.setIsLazyLoading(null);
        } else {
            getDirectoryTreeDataDTO.setDirectoryId(null);
            getDirectoryTreeDataDTO.setIsLazyLoading(0);
        }
        getDirectoryTreeDataDTO.setDirectoryType(getDirectoryType(isHistory, spatialTableIsHistory, platCode, lzdpTableSelectConfig.getEnabledPlat(), lzdpTableSelectConfig.getSpatialEnabledPlat()));
        getDirectoryTreeDataDTO.setDataCategory(0);
        getDirectoryTreeDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);

        ResultEntity<List<DirectoryTreeVO>> resultEntity = ServiceUtil.getDataResourceManager("Collection", IDataResource.class).getDirectoryTreeData("Collection", getDirectoryTreeDataDTO);
        if (resultEntity.getCode() != 0) {
            return tableTreeVOList;
        }
        List<DirectoryTreeVO> directoryTreeVOList = resultEntity.getObj();
        if (!CollectionUtils.isEmpty(directoryTreeVOList)) {
            if (isHistory) {
                tableTreeVOList = getRecurveTable("Collection" + PLAT_HISTORY_MARK,
                        new ArrayList<TableTreeVO>(),
                        directoryTreeVOList,
                        COLLECTION_DATABASE_HISTORY_ID,
                        getTableTreeDTO.getInclude_field_info());
            } else {
                tableTreeVOList = getRecurveTable("Collection",
                        new ArrayList<TableTreeVO>(),
                        directoryTreeVOList,
                        COLLECTION_DATABASE_ID,
                        getTableTreeDTO.getInclude_field_info());
            }
            CommonLogHelper.consoleInfo("逐级获取采集平台数据表树，入参" + JSON.toJSONString(getDirectoryTreeDataDTO) + "; 返回值：" + JSON.toJSONString(tableTreeVOList) + " ;", DCConst.ServerClientType.RESOURCE);
        }
        return tableTreeVOList;
    }

    /**
     * Returns a fresh mutable list so callers can add to it.
     */
    private static List<TableTreeVO> getTableTreeVOS() {
        List<TableTreeVO> tableTreeVOList = new ArrayList<>();
        return tableTreeVOList;
    }

    /**
     * Chooses the directory type filter. For the first three flag combinations the rule is the
     * same: a platform in both lists gives null, only in the table list gives 1, only in the
     * spatial list gives 3, and in neither gives null. With history on and spatialTableIsHistory
     * off, only the table list counts, e.g. a spatial-only Collection gives null instead of 3.
     * Example: enabled ["Manage"], spatial [], plat "Manage", both flags off gives 1.
     */
    private Integer getDirectoryType(boolean isHistory,
                                     boolean spatialTableIsHistory,
                                     String platCode,
                                     List<String> tableSelectablePlat,
                                     List<String> enabledSpatialTablePlat) {
        Integer directoryType = null;
        if (!isHistory && spatialTableIsHistory) {
            if (tableSelectablePlat.contains(platCode) && enabledSpatialTablePlat.contains(platCode)) {
                directoryType = null;
            } else if (tableSelectablePlat.contains(platCode)) {
                directoryType = 1;
            } else if (enabledSpatialTablePlat.contains(platCode)) {
                directoryType = 3;
            }
        } else if (!isHistory && !spatialTableIsHistory) {
            if (tableSelectablePlat.contains(platCode) && enabledSpatialTablePlat.contains(platCode)) {
                directoryType = null;
            } else if (tableSelectablePlat.contains(platCode)) {
                directoryType = 1;
            } else if (enabledSpatialTablePlat.contains(platCode)) {
                directoryType = 3;
            }
        } else if (isHistory && spatialTableIsHistory) {
            if (tableSelectablePlat.contains(platCode) && enabledSpatialTablePlat.contains(platCode)) {
                directoryType = null;
            } else if (tableSelectablePlat.contains(platCode)) {
                directoryType = 1;
            } else if (enabledSpatialTablePlat.contains(platCode)) {
                directoryType = 3;
            }
        } else if (isHistory && !spatialTableIsHistory) {
            if (tableSelectablePlat.contains(platCode)) {
                directoryType = 1;
            }
        } else if (!isHistory && spatialTableIsHistory) {
            if (enabledSpatialTablePlat.contains(platCode)) {
                directoryType = 3;
            }
        }
        return directoryType;
    }

    /**
     * Works like the collection builder but always requests the full manage tree, ignoring
     * lazy_load and the parent id, and reads the payload without checking the response code. Only
     * the first converted root is returned; an empty result leaves the placeholder.
     */
    private TableTreeVO getManageTableTree(GetTableTreeDTO getTableTreeDTO, List<String> enabledPlat, boolean isHistory,
                                           boolean spatialTableIsHistory, List<String> spatialTableSelectablePlat) {
        TableTreeVO tableTreeVO = isHistory ? managePlatHistoryTree() : managePlatTree();
        List<TableTreeVO> tableTreeList = new ArrayList<>();
        GetDirectoryTreeDataDTO getDirectoryTreeDataDTO = new GetDirectoryTreeDataDTO();
        getDirectoryTreeDataDTO.setDirectoryType(getDirectoryType(isHistory, spatialTableIsHistory, "Manage", enabledPlat, spatialTableSelectablePlat));
        getDirectoryTreeDataDTO.setDirectoryId(null);
        getDirectoryTreeDataDTO.setIsLazyLoading(0);
        getDirectoryTreeDataDTO.setDataCategory(0);
        getDirectoryTreeDataDTO.setDataResourceCategory(DCConst.DataResourceCategory.DATA);
        List<String> tableSelectablePlat = enabledPlat;
        List<DirectoryTreeVO> tableDirectoryTreeVOList = new ArrayList<>();

        if (getTableTreeDTO.getQuery() != null && !StringUtils.isEmpty(getTableTreeDTO.getQuery().getQuery_value())) {
            if (getTableTreeDTO.getQuery() != null && !StringUtils.isEmpty(getTableTreeDTO.getQuery().getQuery_value())) {
                if (getTableTreeDTO.getQuery().getQuery_name().equals("id")) {
                    // Same prefix rule as the collection search: "Manage_7" with Manage enabled
                    // searches directory "7", otherwise the search runs with a null id.
                    String[] array = getTableTreeDTO.getQuery().getQuery_value().split(SEPARATOR);
                    String directoryId = null;
                    // 平台已启用时才按目录id查询
                    if (enabledPlat.contains(array[0].split(PLAT_HISTORY_MARK)[0])) {
                        directoryId = array[1];
                    }
                    // 查询管理库的metadata
                    tableDirectoryTreeVOList = ServiceUtil.getDataResourceManager("Manage", IDataResource.class).getDirectoryTreeData("Manage", getDirectoryTreeDataDTO, directoryId).getObj();
                    CommonLogHelper.consoleInfo("根据id查询指定管理库目录结构，入参：" + JSON.toJSONString(getDirectoryTreeDataDTO) + ",返回值《" + tableDirectoryTreeVOList + "》", DCConst.ServerClientType.RESOURCE);
                } else if (getTableTreeDTO.getQuery().getQuery_name().equals("name")) {
                    getDirectoryTreeDataDTO.setDirectoryName(getTableTreeDTO.getQuery().getQuery_value());
                    tableDirectoryTreeVOList = ServiceUtil.getDataResourceManager("Manage", IDataResource.class).getDirectoryTreeData("Manage", getDirectoryTreeDataDTO).getObj();
                    CommonLogHelper.consoleInfo("根据name查询指定管理库目录结构，入参：" + JSON.toJSONString(getDirectoryTreeDataDTO) + ",返回值《" + tableDirectoryTreeVOList + "》", DCConst.ServerClientType.RESOURCE);
                }
            }
        } else {
            tableDirectoryTreeVOList = ServiceUtil.getDataResourceManager("Manage", IDataResource.class).getDirectoryTreeData("Manage", getDirectoryTreeDataDTO).getObj();
            CommonLogHelper.consoleInfo("查询管理库目录结构，入参：" + JSON.toJSONString(getDirectoryTreeDataDTO) + ",返回值《" + tableDirectoryTreeVOList + "》", DCConst.ServerClientType.RESOURCE);
        }

        if (!CollectionUtils.isEmpty(tableDirectoryTreeVOList)) {
            if (isHistory) {
                tableTreeList = getRecurveTable("Manage" + PLAT_HISTORY_MARK,
                        new ArrayList<>(),
                        tableDirectoryTreeVOList,
                        MANAGE_DATABASE_HISTORY_ID,
                        getTableTreeDTO.getInclude_field_info());
            } else {
                tableTreeList = getRecurveTable("Manage",
                        new ArrayList<>(),
                        tableDirectoryTreeVOList,
                        MANAGE_DATABASE_ID,
                        getTableTreeDTO.getInclude_field_info());
            }
            tableTreeVO = tableTreeList.get(0);
        }
        CommonLogHelper.consoleInfo("获取管理平台数据表树，返回值《" + tableDirectoryTreeVOList + "》", DCConst.ServerClientType.RESOURCE);
        return tableTreeVO;
    }

    /**
     * Manage counterpart of the collection step builder; it sends no resource category and reads
     * the payload without a code check. spatialTableIsHistory is unboxed, so it must not be null.
     */
    private List<TableTreeVO> getManageStepByStepTableTree(GetTableTreeDTO getTableTreeDTO, boolean isHistory, Boolean spatialTableIsHistory, String platCode, LzdpConfigResult lzdpTableSelectConfig) {
        List<TableTreeVO> tableTreeList = new ArrayList<>();
        GetDirectoryTreeDataDTO getDirectoryTreeDataDTO = new GetDirectoryTreeDataDTO();
        if (getTableTreeDTO.getLazy_load()) {
            getDirectoryTreeDataDTO.setDirectoryId(getTableTreeDTO.getParent_id() == null ? null : Long.valueOf(Long.parseLong(getTableTreeDTO.getParent_id())));
            getDirectoryTreeDataDTO.setIsLazyLoading(null);
        } else {
            getDirectoryTreeDataDTO.setDirectoryId(null);
            getDirectoryTreeDataDTO.setIsLazyLoading(0);
        }

        getDirectoryTreeDataDTO.setDirectoryType(getDirectoryType(isHistory, spatialTableIsHistory, platCode, lzdpTableSelectConfig.getEnabledPlat(), lzdpTableSelectConfig.getSpatialEnabledPlat()));
        getDirectoryTreeDataDTO.setDataCategory(0);
        List<DirectoryTreeVO> tableDirectoryTreeVOList = ServiceUtil.getDataResourceManager("Manage", IDataResource.class).getDirectoryTreeData("Manage", getDirectoryTreeDataDTO).getObj();
        if (!CollectionUtils.isEmpty(tableDirectoryTreeVOList)) {
            if (isHistory) {
                tableTreeList = getRecurveTable("Manage" + PLAT_HISTORY_MARK,
                        new ArrayList<>(),
                        tableDirectoryTreeVOList,
                        MANAGE_DATABASE_HISTORY_ID,
                        getTableTreeDTO.getInclude_field_info());
            } else {
                tableTreeList = getRecurveTable("Manage",
                        new ArrayList<>(),
                        tableDirectoryTreeVOList,
                        MANAGE_DATABASE_ID,
                        getTableTreeDTO.getInclude_field_info());
            }
            CommonLogHelper.consoleInfo("逐级获取管理平台数据表树：" + JSON.toJSONString(getDirectoryTreeDataDTO) + "; 返回值：" + JSON.toJSONString(tableDirectoryTreeVOList) + " ;", DCConst.ServerClientType.RESOURCE);
        }
        return tableTreeList;
    }

    /**
     * Recursively converts directory nodes into tree nodes, prefixing ids with the platform code.
     * For example, platCode "Manage-History" with directory 42 under parent 7 gives id
     * "Manage-History_42" and parent "Manage-History_7", and a top directory gets a null parent
     * id. The prefixed id is the table id later parsed by getTableStruct and getData. parentId is
     * passed down unchanged.
     */
    private List<TableTreeVO> getRecurveTable(String platCode, List<TableTreeVO> tableTreeList, List<DirectoryTreeVO> directoryTreeList, String parentId, Boolean includeFieldInfo) {
        if (!CollectionUtils.isEmpty(directoryTreeList)) {
            for (DirectoryTreeVO directoryTreeVO : directoryTreeList) {
                TableTreeVO dcTableTree = new TableTreeVO();
                // 采集库目录的标识在采集库和采集库拉链表里，需要区分
                dcTableTree.setId(platCode + SEPARATOR + directoryTreeVO.getDirectoryId().toString());
                dcTableTree.setParent_id(directoryTreeVO.getParentDirectoryId() == null ? null : platCode + SEPARATOR + directoryTreeVO.getParentDirectoryId().toString());
                dcTableTree.setType(directoryTreeVO.getDirectoryType());
                dcTableTree.setName(directoryTreeVO.getDirectoryName());
                // Directory types 1 and 2 trigger one structure lookup per node through
                // getTableStruct, which re-parses the prefixed id. includeFieldInfo is unboxed and
                // must not be null.
                if (includeFieldInfo && (directoryTreeVO.getDirectoryType() == 1 || directoryTreeVO.getDirectoryType() == 2)) {
                    GetTableDTO tableDTO = new GetTableDTO();
                    tableDTO.setTable_id(dcTableTree.getId());
                    // 获取表属性和字段属性
                    TableVO tableVO = this.getTableStruct(tableDTO).getObj();
                    // 如果是拉链表，拉链表与其库表的命名区分，增加history为后缀
                    if (platCode.contains(PLAT_HISTORY_MARK)) {
                        tableVO.setTable_en_name(tableVO.getTable_en_name() + "_history");
                    }
                    if (tableVO == null || CollectionUtils.isEmpty(tableVO.getField_info())) {
                        dcTableTree.setField_info(new ArrayList<>());
                    } else {
                        dcTableTree.setField_info(tableVO.getField_info());
                    }
                } else {
                    dcTableTree.setField_info(new ArrayList<>());
                }
                // Children are set only when the directory has any, each converted with the same
                // platform prefix.
                if (!CollectionUtils.isEmpty(directoryTreeVO.getChildren())) {
                    dcTableTree.setChildren(getRecurveTable(platCode, new ArrayList<TableTreeVO>(), directoryTreeVO.getChildren(), parentId, includeFieldInfo));
                }
                tableTreeList.add(dcTableTree);
            }
        }
        return tableTreeList;
    }

    /**
     * Reinterprets the list elements as MetadataDirectoryVO through a raw cast, so each element
     * must actually be one at runtime or a ClassCastException is thrown. Properties are copied by
     * matching names into new DirectoryTreeVO objects.
     */
    private List<DirectoryTreeVO> transformDirectoryTreeEntity(List<DirectoryTreeVO> metadataDirectoryVOList) {
        List<DirectoryTreeVO> directoryTreeList = new ArrayList<>();
        for (MetadataDirectoryVO metadataDirectoryVO : (List<MetadataDirectoryVO>) (List) metadataDirectoryVOList) {
            DirectoryTreeVO directoryTree = new DirectoryTreeVO();
            BeanUtils.copyProperties(metadataDirectoryVO, directoryTree);
            directoryTreeList.add(directoryTree);
        }
        return directoryTreeList;
    }

    /**
     * Fills tableVO from the directory's metadata only when both the directory and its entity
     * exist. Field info is added only for synced tables. It lists the entity's info items in one
     * request sorted on lzdc_sys_serial_number, keeps items with status 1, maps their data types,
     * and marks those that have a masking rule.
     */
    private void getTableStructByPlatCode(TableVO tableVO, String tableId, String directoryId, String platCode) {
        IDataResource dataResource = ServiceUtil.getDataResourceManager(platCode, IDataResource.class);
        ResAndDataDirectoryDTO metadataDirectory = MetadataManager.selectDirectoryByDirectoryId(Long.valueOf(Long.parseLong(directoryId)), platCode, DCConst.DataResourceCategory.DATA);
        SelectMetadataEntityVO metadataEntity = dataResource.getMetadataEntityByDirectoryId(Long.valueOf(Long.parseLong(directoryId)), WorkerId.getNextId(), DCConst.DataResourceCategory.DATA, platCode, null).getObj();
        if (metadataDirectory != null && metadataEntity != null) {
            tableVO.setTable_id(tableId);
            tableVO.setTable_cn_name(metadataDirectory.getDirectoryName());
            tableVO.setTable_en_name(metadataEntity.getEntityTableName());
            tableVO.setData_source_type(metadataEntity.getDbType());

            if (metadataEntity.isTableIsSync()) {
                EntityItemInfoSearchDTO entityItemInfoSearchDTO = new EntityItemInfoSearchDTO();
                entityItemInfoSearchDTO.setEntityId(metadataEntity.getEntityId());
                entityItemInfoSearchDTO.setParentInfoItemId(null);
                entityItemInfoSearchDTO.setPlatCode(platCode);
                entityItemInfoSearchDTO.setTokenId(WorkerId.getNextId());
                entityItemInfoSearchDTO.setIsResources(DCConst.DataResourceCategory.DATA);
                QueryModelDTO query = new QueryModelDTO();
                query.setPageIndex(0);
                query.setPageSize(-1);
                entityItemInfoSearchDTO.setQuery(query);
                List<SortModelDTO> sortModels = new ArrayList<>();
                SortModelDTO sortModelDTO = new SortModelDTO();
                sortModelDTO.setFieldName("lzdc_sys_serial_number");
                sortModelDTO.setSortType(0);
                sortModels.add(sortModelDTO);
                entityItemInfoSearchDTO.getQuery().setSortModels(sortModels);
                List<MetadataFieldVO> metadataFieldList = ServiceUtil.getInfoItemManager(platCode, IInfoItem.class).getInfoItemListForLZDP(entityItemInfoSearchDTO).getObj();

                if (!CollectionUtils.isEmpty(metadataFieldList)) {
                    // 获取字段的id合集
                    List<Long> fieldIds = metadataFieldList.stream()
                            .map(MetadataFieldVO::getInfoItemId)
                            .collect(Collectors.toList());
                    List<DataDesensitizePO> desensitizePOS =
                            ServiceUtil.getDesensitizeManager(platCode, IDataDesensitizeService.class).checkDataDesensitize(fieldIds);
                    List<FieldVO> fieldList = new ArrayList<>();
                    for (MetadataFieldVO metadataField : metadataFieldList) {
                        // 只符合已启用状态的
                        if (metadataField.getInfoItemStatus() == 1) {
                            // Items with any other status are left out, so field_info can be
                            // shorter than the entity's item list.
                            FieldVO fieldVO = new FieldVO();
                            fieldVO.setField_id(metadataField.getInfoItemId().toString());
                            fieldVO.setField_name(metadataField.getDataItemName());
                            fieldVO.setField_new_name(metadataField.getInfoItemName());
                            fieldVO.setField_order(metadataField.getInEntityOrder());
                            fieldVO.setField_type(transformLZDPDataType(metadataField.getDataType()));
                            // A field is marked 1 when any masking rule carries its info item id;
                            // unmarked fields are left unset.
                            if (desensitizePOS != null && desensitizePOS.stream().filter(d -> d.getFieldId().equals(metadataField.getInfoItemId())).count() > 0) {
                                fieldVO.setIs_desensitization(1);
                            }
                            fieldList.add(fieldVO);
                        }

                    }
                    tableVO.setField_info(fieldList);
                }
            }
        }
    }

    /**
     * History trees need both switches for collection and manage, while apply needs only the lzdp
     * flag; any other platform code gives false. Boolean.TRUE.equals treats a null flag as off,
     * e.g. lzdp true with a null global manage flag gives false.
     */
    private boolean isPlatHistoryEnabled(Boolean enableHistory, String platCode) {
        if (!Boolean.TRUE.equals(enableHistory)) {
            return false;
        }
        if ("Collection".equals(platCode)) {
            return Boolean.TRUE.equals(historyTableConfig.getCollection().getDataTable().getEnableHistory());
        }
        if ("Manage".equals(platCode)) {
            return Boolean.TRUE.equals(historyTableConfig.getManage().getDataTable().getEnableHistory());
        }
        if ("Apply".equals(platCode)) {
            return true;
        }
        return false;
    }

    /**
     * Unknown and empty types fall back to 1. Matching is exact and case-sensitive, so "Long"
     * gives 2 and "DateTime" gives 3, while "long" or "Boolean" give 1.
     */
    public Integer transformLZDPDataType(String dataType) {
        // lzdp的字段数据类型；1-字符；2-数值；3-日期；
        Integer lzdpFieldType = 1;
        if (StringUtils.isEmpty(dataType)) {
            return lzdpFieldType;
        }
        switch (dataType) {
            case "String":
                lzdpFieldType = 1;
                break;
            case "Int":
            case "Long":
            case "Numeric":
                lzdpFieldType = 2;
                break;
            case "DateTime":
                lzdpFieldType = 3;
                break;
        }

        return lzdpFieldType;
    }

    /**
     * Called from the field initializer during construction; the lambdas only call node builders,
     * which need no injected fields. Keys are parent ids: "Collection", "Manage" and their history
     * ids, MANAGE_DATABASE_ID and its history id, and "Indicator". putIfAbsent acts like put here
     * because the map starts empty.
     */
    private Map<String, Supplier<List<TableTreeVO>>> initFixedChildrenLazyLoadTreeSupplier(){
        Map<String, Supplier<List<TableTreeVO>>> result = new HashMap<>();
        result.put("Collection", () -> Collections.singletonList(collectionDBTableTree()));
        result.putIfAbsent("Collection" + PLAT_HISTORY_MARK, () -> Collections.singletonList(collectionDBHistoryTableTree()));
        result.put("Manage", () -> Collections.singletonList(manageDBTableTree()));
        result.put("Manage" + PLAT_HISTORY_MARK, () -> Collections.singletonList(manageDBHistoryTableTree()));
        result.put(MANAGE_DATABASE_ID, () -> Collections.singletonList(manageTableTableTree()));
        result.put(MANAGE_DATABASE_HISTORY_ID, () -> Collections.singletonList(manageTableHistoryTableTree()));
        result.put(INDICATOR, () -> Collections.singletonList(indicatorDBTableTree()));
        return result;
    }
}
