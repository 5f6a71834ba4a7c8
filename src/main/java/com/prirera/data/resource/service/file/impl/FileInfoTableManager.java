/*
 * Manages file-info tables: metadata records for database tables that hold file attributes, plus
 * the system field list and the physical table behind each record. Every DAO is looked up per call
 * from the platform code that getDefaultCode() returns, so one subclass serves one platform.
 * Creating a table validates the input, gives it an id and an order, writes its system field
 * definitions and the table row, then links the row to a metadata directory. Renames and
 * data-source moves are allowed only while the old physical table does not exist. Deletion drops
 * the physical table when it is empty, clears directory links, removes the record and publishes a
 * RabbitMQ message; every audit log entry is also published through RabbitMQ.
 */
package com.prirera.data.resource.service.file.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.databasestruct.ColumnParamDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.databasestruct.TableParamDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.file.DeleteFileTableDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteFileTableMsg;
import com.prirera.data.center.entity.dto.resource.metadata.FileTableUsedInfoDTO;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.dcinterface.InterfaceEntityRelationVO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoTableVO;
import com.prirera.data.center.entity.vo.resource.file.FileTableUsedInterfaceVO;
import com.prirera.data.center.entity.vo.resource.metadata.FileTableUsageVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.developconfig.impl.DevelopConfigDaoImpl;
import com.prirera.data.resource.dao.file.IFileInfoFieldDao;
import com.prirera.data.resource.dao.file.IFileInfoTableDao;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.file.AddFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.file.CheckFileInfoDTO;
import com.prirera.data.resource.entity.dto.file.QueryFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoTableDTO;
import com.prirera.data.resource.entity.po.developconfig.DevelopConfigPO;
import com.prirera.data.resource.entity.po.file.FileInfoFieldPO;
import com.prirera.data.resource.entity.po.file.FileInfoTablePO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.service.file.IFileInfoTable;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.utils.DBKeywordUtil;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Abstract and configuration-scoped: with RefreshScope, Spring Cloud can rebuild the bean so that
 * the injected settings below are read again after a context refresh. The platform code from
 * getDefaultCode() decides which DAO set is used, which authority setting applies, and which
 * platform each log entry is tagged with.
 */
@RefreshScope
public abstract class FileInfoTableManager implements IFileInfoTable, IManage {

    /**
     * Limits are checked with String.length(), so they count UTF-16 units rather than bytes. The
     * messages below embed the limit, so CODE_OVERLONG_MSG ends in "100".
     */
    private static final Integer CN_NAME_MAX_LENGTH = 100;
    private static final Integer CODE_MAX_LENGTH = 100;
    private static final Integer DESCRIPTION_MAX_LENGTH = 500;
    private static final String CN_NAME_OVERLONG_MSG = "文件表中文名长度超过" + CN_NAME_MAX_LENGTH;
    private static final String CODE_OVERLONG_MSG = "文件表编码长度超过" + CODE_MAX_LENGTH;
    private static final String DESCRIPTION_OVERLONG_MSG = "文件表备注长度超过" + DESCRIPTION_MAX_LENGTH;

    /**
     * Lengths written into the field metadata rows by addFileInfoField. They mirror the
     * COLUMN_LENGTH set, so changing a size in one set needs the same change in the other, or the
     * metadata and the physical column will disagree.
     */
    private static final Integer FIELD_LENGTH_10 = 10;
    private static final Integer FIELD_LENGTH_20 = 20;
    private static final Integer FIELD_LENGTH_36 = 36;
    private static final Integer FIELD_LENGTH_50 = 50;
    private static final Integer FIELD_LENGTH_500 = 500;
    private static final Integer FIELD_LENGTH_2000 = 2000;
    private static final Integer FIELD_LENGTH_4000 = 4000;

    /**
     * Lengths of the physical columns built in createFileInfoDbTable. They match the FIELD_LENGTH
     * values one for one.
     */
    private static final Integer COLUMN_LENGTH_10 = 10;
    private static final Integer COLUMN_LENGTH_20 = 20;
    private static final Integer COLUMN_LENGTH_36 = 36;
    private static final Integer COLUMN_LENGTH_50 = 50;
    private static final Integer COLUMN_LENGTH_500 = 500;
    private static final Integer COLUMN_LENGTH_2000 = 2000;
    private static final Integer COLUMN_LENGTH_4000 = 4000;

    /**
     * Remote client that resolves data sources without decrypting them and supplies the metadata
     * type list used to build physical columns.
     */
    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * Remote client asked which interfaces reference a data entity or a file table, and used to
     * remove those references.
     */
    @Autowired
    DataInterfaceClient dataInterfaceClient;

    /**
     * Used by handleOldDateForHistoryTable to build the history table of each live file table.
     */
    @Autowired
    private HistoryTableManager historyTableManager;

    /**
     * Read by insertFileInfoTable to find the configured file root path for this platform.
     */
    @Autowired
    private DevelopConfigDaoImpl developConfigDao;

    @Value("${data-center.run-mode}")
    private String runMode;

    /**
     * Authority modes compared against the literals "org" and "userorg" in
     * selectFileInfoTableList. The Collection platform uses the first setting and every other
     * platform uses the second.
     */
    @Value("${data-center.data-authority.collection}")
    private String collectionAuthority;

    @Value("${data-center.data-authority.manage}")
    private String manageAuthority;

    /**
     * Database dialect name, "mysql" when unset. A value of "sqlserver" (any case) switches on
     * string escaping when the WHERE fragment is built.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * When this equals the GUID mode, the DBID field is a 36-character string; in any other mode
     * it is a Long.
     */
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;

    /**
     * Turns the client query model into a SQL WHERE fragment for the list and count queries.
     */
    @Autowired
    private IQuery query;


    /**
     * Lists file tables for the caller's scope and filter. When a page size is set, it also
     * returns "total", the count with paging removed. The result map holds "list" (VOs copied from
     * the POs) and, only in the paged case, "total".
     */
    @Override
    public ResultEntity<Map> selectFileInfoTableList(QueryFileInfoTableDTO queryDataInterfaceDTO) {
        String authority = getDefaultCode().equals("Collection") ? collectionAuthority : manageAuthority;

        IFileInfoTableDao fileInfoTableDao = (IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);

        Map<String, Object> param = new HashMap<>();
        Map<String, Object> resultMap = new HashMap<>();
        // "org" limits rows to the caller's organization, and "userorg" to the caller's user and
        // organization. Any other authority value adds no scope key, so the query is not limited
        // by scope.
        if ("org".equals(authority)) {
            param.put("organizationId", queryDataInterfaceDTO.getOrganizationId());
        } else if ("userorg".equals(authority)) {
            param.put("userId", queryDataInterfaceDTO.getUserId());
            param.put("organizationId", queryDataInterfaceDTO.getOrganizationId());
        }

        //拼接SQL
        DCQueryModelDTO queryModel = queryDataInterfaceDTO.getQuery();
        String whereSql = null;
        if (queryModel != null) {
            // If any sort is on the "name" field, the needJoin flag goes to the DAO with the
            // query. The loop stops at the first match, so repeated name sorts set it only once.
            List<SortModelDTO> sortModels = queryModel.getSortModels();
            if (sortModels != null) {
                for (SortModelDTO sortModel : sortModels) {
                    if ("name".equals(sortModel.getFieldName())) {
                        param.put("needJoin", true);
                        break;
                    }
                }
            }
            boolean isEscapeStr = false;
            if (dbType.equalsIgnoreCase("sqlserver")) {
                isEscapeStr = true;
            }
            // The fragment is built from the model as it stands, paging and sorting included. The
            // count pass below rebuilds it after clearing those parts.
            whereSql = query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
            // The " and " prefix is added only when a filter model exists, so the fragment can
            // follow the DAO's own conditions. With sorting alone and no filter, the text is
            // passed on without it.
            if (!StringUtil.isEmpty(whereSql) && queryModel.getFilterModel() != null) {
                whereSql = " and " + whereSql;
            }
            param.put("query", whereSql);
        }

        //获取结果数据
        List<FileInfoTablePO> selectList = fileInfoTableDao.selectFileInfoTableList(param);
        List<FileInfoTableVO> list = new ArrayList<>();
        FileInfoTableVO fileInfoTableVO = null;
        if (!CollectionUtils.isEmpty(selectList)) {
            for (FileInfoTablePO item : selectList) {
                fileInfoTableVO = new FileInfoTableVO();
                BeanUtils.copyProperties(item, fileInfoTableVO);
                list.add(fileInfoTableVO);
            }
        }
        resultMap.put("list", list);

        //获取总数的sql
        if (queryDataInterfaceDTO.getQuery() != null && queryDataInterfaceDTO.getQuery().getPageSize() != null) {
            queryDataInterfaceDTO.getQuery().setPageSize(null);
            queryDataInterfaceDTO.getQuery().setPageIndex(null);
            queryDataInterfaceDTO.getQuery().setSortModels(null);

            boolean isEscapeStr = false;
            if (dbType.equalsIgnoreCase("sqlserver")) {
                isEscapeStr = true;
            }
            whereSql = query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
            if (!StringUtil.isEmpty(whereSql) && queryModel.getFilterModel() != null) {
                whereSql = " and " + whereSql;
            }
            param.put("query", whereSql);

            int total = fileInfoTableDao.selectFileInfoTableListCount(param);
            resultMap.put("total", total);
        }
        return ResultEntity.successMessage(resultMap);
    }


    /**
     * The next order is one more than the largest order in the category, and 1 when the category
     * is empty. At Integer.MAX_VALUE it stays there instead of wrapping: a max of 7 gives 8, none
     * gives 1, and MAX_VALUE gives MAX_VALUE.
     */
    @Override
    public ResultEntity<Integer> getNewTableOrder(Integer dataCategory) {
        IFileInfoTableDao fileInfoTableDao = (IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);
        Integer maxOrder = fileInfoTableDao.getFileTableOrderMax(dataCategory);

        return ResultEntity.successMessage(maxOrder == null ? 1 : maxOrder == Integer.MAX_VALUE ? Integer.MAX_VALUE : maxOrder + 1);
    }


    /**
     * Creates a file-info table record and its system field rows. The checks run in order: code
     * length, description length, empty code, then code uniqueness. An empty code skips the length
     * check and ends at the null-code error.
     */
    @Override
    public ResultEntity<Boolean> insertFileInfoTable(AddFileInfoTableDTO addFileInfoTableDTO, String tokenId) {
        // 校验文件表编码
        if (!StringUtils.isEmpty(addFileInfoTableDTO.getFileTableCode())
                && addFileInfoTableDTO.getFileTableCode().length() > CODE_MAX_LENGTH) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_EXCEEDS_HUNDRED.getCode(), CODE_OVERLONG_MSG);
        }

        // 校验备注是否超出长度
        if (!StringUtils.isEmpty(addFileInfoTableDTO.getDescription())
                && addFileInfoTableDTO.getDescription().length() > DESCRIPTION_MAX_LENGTH) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_REMARK_EXCEEDS_FIVE_HUNDRED.getCode(), DESCRIPTION_OVERLONG_MSG);
        }

        if (StringUtils.isEmpty(addFileInfoTableDTO.getFileTableCode())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_IS_NULL.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_IS_NULL.getMessage());
        }

        IFileInfoTableDao fileInfoTableDao = (IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);
        // The null second argument sets no table id aside, so any record with this code counts as
        // a clash. The update path passes the table's own id instead.
        List<FileInfoTablePO> fileTableList = fileInfoTableDao.getFileTableByCode(addFileInfoTableDTO.getFileTableCode(), null);

        if (fileTableList.size() > 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_EXIST.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_EXIST.getMessage());
        }

        // An order left out by the caller gets the same saturating max+1 rule as getNewTableOrder,
        // computed per data category.
        if (addFileInfoTableDTO.getFileTableOrder() == null) {
            Integer maxOrder = fileInfoTableDao.getFileTableOrderMax(addFileInfoTableDTO.getDataCategory());
            addFileInfoTableDTO.setFileTableOrder(maxOrder == null ? 1 : maxOrder == Integer.MAX_VALUE ? Integer.MAX_VALUE : maxOrder + 1);
        }

        FileInfoTablePO fileInfoTablePO = new FileInfoTablePO();
        // The id is generated before the DTO copy. The explicit setFileTableId after the copy
        // makes sure the generated id wins over any id in the DTO.
        Long fileTableId = (Long) WorkerId.getNextId(Long.class);
        BeanUtils.copyProperties(addFileInfoTableDTO, fileInfoTablePO);

        // The table row does not keep a directory. The directory link is written on the directory
        // record itself by relateFileTableToMetadataDirectory after the insert succeeds.
        fileInfoTablePO.setDirectoryId(null);
        fileInfoTablePO.setFileTableId(fileTableId);

        // 获取存储目录
        DevelopConfigPO developConfig = developConfigDao.getDevelopConfig(this.getDefaultCode());
        // The root path comes from the "fileRootPath" key of the platform's develop config JSON.
        // "DataCenter" is used when there is no config, the JSON is empty or unparseable to an
        // object, or the key is empty.
        if (developConfig != null) {
            JSONObject jsonObject = JSONObject.parseObject(developConfig.getConfigPlatJson());
            String fileRootPath = jsonObject != null && !StringUtils.isEmpty(jsonObject.getString("fileRootPath")) ?
                    jsonObject.getString("fileRootPath") : "DataCenter";
            fileInfoTablePO.setFileRootPath(fileRootPath);
        } else {
            fileInfoTablePO.setFileRootPath("DataCenter");
        }

        fileInfoTablePO.setCreateTime(new Date());
        fileInfoTablePO.setUpdateTime(new Date());
        fileInfoTablePO.setIsDelete(DCConst.FALSE);

        //新增附属字段
        if (!addFileInfoField(fileInfoTablePO.getFileTableId(), addFileInfoTableDTO.getUserId(), addFileInfoTableDTO.getOrganizationId())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CREATE_FILE_INFO_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_CREATE_FILE_INFO_TABLE_FAILED.getMessage());
        }

        if (fileInfoTableDao.insertFileInfoTable(fileInfoTablePO) > 0) {
            // The directory link result is not checked, so a missing or null directory still ends
            // in success. The audit entry uses the token carried in the DTO, not the tokenId
            // parameter.
            relateFileTableToMetadataDirectory(addFileInfoTableDTO.getDirectoryId(), fileInfoTablePO.getFileTableId());
            logSystemInfo("新增文件信息表 文件表编码:【" + addFileInfoTableDTO.getFileTableCode() + "】," +
                    "文件表英文名:【" + addFileInfoTableDTO.getFileTableName() + "】", this.getDefaultCode(), addFileInfoTableDTO.getTokenId());
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ADD_FILE_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_ADD_FILE_TABLE_FAILED.getMessage());
        }

    }

    /**
     * 关联文件表至元数据目录
     *
     * @param directoryId
     * @param fileTableId
     */
    private boolean relateFileTableToMetadataDirectory(Long directoryId, Long fileTableId) {
        // Gives false, without writing anything, when either id is null or the directory does not
        // exist. Otherwise it sets the directory's file table id and update time and reports
        // whether any row changed.
        if (directoryId == null || fileTableId == null) {
            return false;
        }
        IMetadataDao metadataDao = (IMetadataDao) ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class);
        MetadataDirectoryPO metadataDirectoryPO = metadataDao.selectDirectoryByDirectoryId(directoryId);
        if (metadataDirectoryPO == null) {
            return false;
        }
        metadataDirectoryPO.setFileTableId(fileTableId);
        metadataDirectoryPO.setUpdateTime(new Date());
        return metadataDao.updateMetadataDirectory(metadataDirectoryPO) > 0;
    }

    /**
     * Asks the physical database behind the provider whether a table with this name exists;
     * metadata records are not consulted.
     */
    public boolean checkHaveFileTableNameInDB(DataStructProvider dataStructProvider, String fileTableName) {
        return dataStructProvider.isExistsTable(fileTableName);
    }

    /**
     * Checks whether a proposed table name is free in the given data source. A free name gives
     * success with false. Taken names give an error built with a third argument of true, after a
     * keyword check, a metadata check that sets the table's own id aside, and a physical check.
     */
    @Override
    public ResultEntity<Boolean> checkFileTableNameIsExist(CheckFileInfoDTO checkFileInfoDTO, String tokenId) {
        IFileInfoTableDao fileInfoTableDao = (IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);

        DataSourceVO dataSourceVO = null;
        // A request with no data source id leaves dataSourceVO null and ends with the config-DB
        // error, so the id is required.
        if (checkFileInfoDTO.getDataSourceId() != null) {
            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(
                    checkFileInfoDTO.getDataSourceId(), this.getDefaultCode(), tokenId).getObj();
        }
        if (dataSourceVO == null) {
            logErrorInfo(null, "校验文件表英文名出错, 根据Id获取配置的数据库实例失败! 数据源id" + ":"
                    + checkFileInfoDTO.getDataSourceId(), this.getDefaultCode(), tokenId);

            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getMessage());
        }

        // 是否数据库关键字
        if (DBKeywordUtil.isDBKeyword(checkFileInfoDTO.getTableName(), dataSourceVO.getType())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_IS_KEYWORD.getCode(),
                    String.format(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_IS_KEYWORD.getMessage(), checkFileInfoDTO.getTableName()),
                    true);
        }

        //同一数据源下不能有同名文件表（排除自身）
        List<FileInfoTablePO> list = fileInfoTableDao.getTableByNameAndDataSourceId(checkFileInfoDTO.getDataSourceId(), checkFileInfoDTO.getTableName(), checkFileInfoDTO.getFileTableId());
        if (list != null && list.size() > 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_EXISTS.getCode(),
                    String.format(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_EXISTS.getMessage(), checkFileInfoDTO.getTableName()),
                    true);
        }

        // The provider is built from a DTO copy of the VO. A non-zero code from
        // getDataBaseProvider is passed back with its own message.
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }

        DataStructProvider dataStructProvider = (DataStructProvider) getDataBaseProviderRet.getObj();

        if (checkHaveFileTableNameInDB(dataStructProvider, checkFileInfoDTO.getTableName())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_EXISTS.getCode(),
                    String.format(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_EXISTS.getMessage(), checkFileInfoDTO.getTableName()),
                    true);
        }

        return ResultEntity.successMessage(false);
    }

    /**
     * Writes the system field definitions for a new file table: twenty-four fixed fields with
     * orders 1 to 24, then DBID at order 25. Each row gets its own WorkerId id. This list and the
     * column list in createFileInfoDbTable describe the same fields in the same order.
     */
    @Override
    public boolean addFileInfoField(Long fileTableId, Long userId, Long organizationId) {
        // Double-brace initialisation: an anonymous ArrayList subclass whose initializer runs the
        // adds. The local order counter rises by one per add, so ID gets 1 and SERVER_MODE gets
        // 24.
        List<FileInfoFieldPO> addFileInfoFields = new ArrayList<FileInfoFieldPO>() {{
            // 插入系统附属字段
            int order = 1;

            // Among the fixed fields, only this primary-key row passes 1 as its ninth constructor
            // argument; every other row passes 0.
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID),
                    "主键", "Long",
                    FIELD_LENGTH_20, 0, 1,
                    1, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.GROUP_ID),
                    "文件共享分组", "Long",
                    FIELD_LENGTH_20, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH),
                    "文件存储路径", "String",
                    FIELD_LENGTH_4000, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.RELATIVE_PATH),
                    "文件存储相对路径", "String",
                    FIELD_LENGTH_4000, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.NAME),
                    "文件名称不带扩展名", "String",
                    FIELD_LENGTH_500, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.EXT),
                    "文件扩展名", "String",
                    FIELD_LENGTH_50, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME),
                    "文件名称带扩展名", "String",
                    FIELD_LENGTH_500, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.STORAGE_NAME),
                    "文件磁盘存储名称", "String",
                    FIELD_LENGTH_500, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SIZE),
                    "文件大小", "Long",
                    FIELD_LENGTH_20, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SUMMARY),
                    "摘要", "String",
                    FIELD_LENGTH_4000, 0, 1,
                    0, order++, userId, organizationId));
            // DateTime fields pass a null length because a date type takes no size. The same holds
            // for LAST_MODIFY_TIME and ACCESS_DATE.
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME),
                    "创建日期", "DateTime",
                    null, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME),
                    "修改日期", "DateTime",
                    null, 0, 1,
                    0, order++, userId, organizationId));
            // Year stored as a four-character string. The literal 4 matches the physical column
            // length in createFileInfoDbTable.
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATE_YEAR),
                    "创建年", "String",
                    4, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_ID),
                    "创建者Id", "String",
                    FIELD_LENGTH_50, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_NAME),
                    "创建者名称", "String",
                    FIELD_LENGTH_50, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.VISITED_COUNT),
                    "访问次数", "Int",
                    FIELD_LENGTH_10, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CURRENT_DIR_PATH),
                    "当前所属逻辑目录路径", "String",
                    FIELD_LENGTH_2000, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.HISTORY_DIR_PATH),
                    "历史所属逻辑目录路径", "String",
                    FIELD_LENGTH_2000, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE),
                    "访问日期", "DateTime",
                    null, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_TYPE),
                    "访问类型", "Int",
                    FIELD_LENGTH_10, 0, 1,
                    0, order++, userId, organizationId));
            // The delete flag is the only fixed field whose fifth argument is 1; its length is a
            // literal 1.
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE),
                    "删除标识", "Int",
                    1, 1, 1, 0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.HASHCODE),
                    "文件hash码", "String",
                    FIELD_LENGTH_500, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SYNC_STATUS),
                    "数据同步状态", "Int",
                    1, 0, 1,
                    0, order++, userId, organizationId));
            add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SERVER_MODE),
                    "文件服务器存储模式", "Int",
                    1, 0, 1,
                    0, order++, userId, organizationId));
        }};

        // DBID is appended after the fixed list. Its order is size()+1, which is 25 after the
        // twenty-four fixed rows, so the sequence stays continuous. GUID mode gives a 36-character
        // String, and any other mode a Long of length 20.
        if (DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode)) {
            addFileInfoFields.add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID),
                    "数据表主键id", "String",
                    FIELD_LENGTH_36, 0, 1,
                    0, addFileInfoFields.size() + 1, userId, organizationId));
        } else {
            addFileInfoFields.add(new FileInfoFieldPO((Long) WorkerId.getNextId(Long.class), fileTableId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID),
                    "数据表主键id", "Long",
                    FIELD_LENGTH_20, 0, 1,
                    0, addFileInfoFields.size() + 1, userId, organizationId));
        }

        // Every field, DBID included, is marked visible in both the edit and the browse views.
        for (FileInfoFieldPO addFileInfoField : addFileInfoFields) {
            addFileInfoField.setShowInEdit(DCConst.TRUE);
            addFileInfoField.setShowInBrowse(DCConst.TRUE);
        }

        IFileInfoFieldDao fileInfoFieldDao = (IFileInfoFieldDao) ServiceUtil.getFileInfoFieldDao(getDefaultCode(), IFileInfoFieldDao.class);
        // A single batch insert. Success means any positive count, so a count lower than the list
        // size still returns true.
        int count = fileInfoFieldDao.insertFileInfoFieldList(addFileInfoFields);
        return count > 0;
    }

    /**
     * Updates a file table's code, order, names and description, and its data source. The English
     * name and the data source can change only when no physical table exists yet for the current
     * name, and the new name must be free in the target source.
     */
    @Override
    public ResultEntity<Boolean> updateFileInfoTable(UpdateFileInfoTableDTO updateFileInfoTableDTO, String tokenId) {
        // 校验文件表中文名是否超出长度
        if (!StringUtils.isEmpty(updateFileInfoTableDTO.getFileTableCnName()) && updateFileInfoTableDTO.getFileTableCnName().length() > CN_NAME_MAX_LENGTH) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CN_NAME_EXCEEDS_HUNDRED.getCode(), CN_NAME_OVERLONG_MSG);
        }

        // 校验备注是否超出长度
        if (!StringUtils.isEmpty(updateFileInfoTableDTO.getDescription())
                && updateFileInfoTableDTO.getDescription().length() > DESCRIPTION_MAX_LENGTH) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_REMARK_EXCEEDS_FIVE_HUNDRED.getCode(), DESCRIPTION_OVERLONG_MSG);
        }

        // 校验文件表编码
        if (StringUtils.isEmpty(updateFileInfoTableDTO.getFileTableCode())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_IS_NULL.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_IS_NULL.getMessage());
        }

        FileInfoTablePO updateFileInfoTablePO = new FileInfoTablePO();
        IFileInfoTableDao fileInfoTableDao = (IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);
        FileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(updateFileInfoTableDTO.getFileTableId());

        // The code clash check runs before the existence check. It returns false for a missing
        // record, so a missing table still falls through to the not-exists error below.
        if (checkFileTableCodeExist(fileInfoTablePO, updateFileInfoTableDTO)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_EXIST.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_EXIST.getMessage());
        }

        // 文件表不存在或已删除
        if (fileInfoTablePO == null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
        }

        // The effective data source is the new one when given, otherwise the stored one. If both
        // are null the update is refused, because the name checks below need a database.
        Long dataSourceId = updateFileInfoTableDTO.getDataSourceId() != null ? updateFileInfoTableDTO.getDataSourceId() : fileInfoTablePO.getDataSourceId();
        if (dataSourceId == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_IS_NULL.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_IS_NULL.getMessage());
        }

        // A change counts only when a non-empty value differs from the stored one. With a stored
        // name of "a", a DTO name of "b" is a change, while an empty or "a" name is not.
        boolean fileTableNameChange = !StringUtils.isEmpty(updateFileInfoTableDTO.getFileTableName()) &&
                !updateFileInfoTableDTO.getFileTableName().equals(fileInfoTablePO.getFileTableName());
        boolean dataSourceIdChange = updateFileInfoTableDTO.getDataSourceId() != null &&
                !updateFileInfoTableDTO.getDataSourceId().equals(fileInfoTablePO.getDataSourceId());

        if (fileTableNameChange || dataSourceIdChange) {
            // fileTableIsSync returns a non-zero code when the physical table for the current name
            // already exists or cannot be checked. That result is returned as-is, which blocks the
            // rename or move.
            ResultEntity<Boolean> resultEntity = fileTableIsSync(fileInfoTablePO, tokenId);
            if (resultEntity.getCode() != 0) {
                return resultEntity;
            }

            // An empty DTO name means the stored name is kept, so a data-source-only move checks
            // the existing name in the target source.
            String newFileTableName = !StringUtils.isEmpty(updateFileInfoTableDTO.getFileTableName()) ?
                    updateFileInfoTableDTO.getFileTableName() : fileInfoTablePO.getFileTableName();
            List<FileInfoTablePO> list = fileInfoTableDao.getTableByNameAndDataSourceId(dataSourceId,
                    newFileTableName, updateFileInfoTableDTO.getFileTableId());
            if (list.size() > 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NEW_FILE_TABLE_EN_NAME_EXISTS.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_NEW_FILE_TABLE_EN_NAME_EXISTS.getMessage());
            }

            DataSourceVO dataSourceVO = null;
            // dataSourceId cannot be null here because of the earlier return, so this lookup runs
            // every time this branch is reached.
            if (dataSourceId != null) {
                dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, this.getDefaultCode(), tokenId).getObj();
            }
            if (dataSourceVO == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getMessage());
            }

            // 是否数据库关键字
            if (DBKeywordUtil.isDBKeyword(newFileTableName, dataSourceVO.getType())) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EN_NAME_IS_KEYWORD.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EN_NAME_IS_KEYWORD.getMessage());
            }

            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
            ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
            if (!getDataBaseProviderRet.getCode().equals(0)) {
                return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
            }

            DataStructProvider dataStructProvider = (DataStructProvider) getDataBaseProviderRet.getObj();
            // The target database must not already hold a table with the new name, whether or not
            // that table was created through this service.
            if (checkHaveFileTableNameInDB(dataStructProvider, newFileTableName)) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EXISTS_IN_DATA_SOURCE.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EXISTS_IN_DATA_SOURCE.getMessage());
            }

            // Only the values that really changed are put on the update object, so an unchanged
            // name or data source is not written.
            if (fileTableNameChange) {
                updateFileInfoTablePO.setFileTableName(updateFileInfoTableDTO.getFileTableName());
            }

            if (dataSourceIdChange) {
                updateFileInfoTablePO.setDataSourceId(updateFileInfoTableDTO.getDataSourceId());
            }
        }

        // These six values are set from the DTO or the clock on every update, whatever the DTO
        // holds, before the selective update runs.
        updateFileInfoTablePO.setFileTableId(updateFileInfoTableDTO.getFileTableId());
        updateFileInfoTablePO.setFileTableCode(updateFileInfoTableDTO.getFileTableCode());
        updateFileInfoTablePO.setFileTableOrder(updateFileInfoTableDTO.getFileTableOrder());
        updateFileInfoTablePO.setFileTableCnName(updateFileInfoTableDTO.getFileTableCnName());
        updateFileInfoTablePO.setDescription(updateFileInfoTableDTO.getDescription());
        updateFileInfoTablePO.setUpdateTime(new Date());

        if (fileInfoTableDao.updateFileInfoTableSelective(updateFileInfoTablePO) > 0) {
            StringBuilder logInfo = new StringBuilder("修改文件信息表 ");

            if (!StringUtils.isEmpty(updateFileInfoTableDTO.getFileTableName()) &&
                    !updateFileInfoTableDTO.getFileTableName().equals(fileInfoTablePO.getFileTableName())) {
                logInfo.append("文件信息表英文名:【")
                        .append(fileInfoTablePO.getFileTableName())
                        .append("】修改为")
                        .append("【").append(updateFileInfoTableDTO.getFileTableName()).append("】;");
            }

            if (!StringUtils.isEmpty(updateFileInfoTableDTO.getFileTableCnName()) &&
                    !updateFileInfoTableDTO.getFileTableCnName().equals(fileInfoTablePO.getFileTableCnName())) {
                logInfo.append("文件信息表中文名:【")
                        .append(fileInfoTablePO.getFileTableCnName())
                        .append("】修改为")
                        .append("【").append(updateFileInfoTableDTO.getFileTableCnName()).append("】;");
            }

            // The last character is cut off. After a change entry that is the trailing ";". With
            // no name changes it is the space after the prefix, so "修改文件信息表 " is logged as
            // "修改文件信息表".
            logSystemInfo(logInfo.substring(0, logInfo.length() - 1),
                    this.getDefaultCode(), tokenId);
            return ResultEntity.successMessage(true);

        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_UPDATE_FILE_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_UPDATE_FILE_TABLE_FAILED.getMessage());
        }
    }

    /**
     * Returns true only when the code really changes and another record, not this one, already
     * uses the new code. A missing record or an unchanged code gives false without a query.
     */
    private boolean checkFileTableCodeExist(FileInfoTablePO fileInfoTablePO, UpdateFileInfoTableDTO updateFileInfoTableDTO) {
        if (fileInfoTablePO == null) {
            return false;
        }
        if (updateFileInfoTableDTO.getFileTableCode().equals(fileInfoTablePO.getFileTableCode())) {
            return false;
        }

        IFileInfoTableDao fileInfoTableDao = (IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(getDefaultCode(), IFileInfoTableDao.class);
        List<FileInfoTablePO> fileTableList = fileInfoTableDao.getFileTableByCode(updateFileInfoTableDTO.getFileTableCode(),
                fileInfoTablePO.getFileTableId());

        if (fileTableList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether the current table has already been created physically. Success with false
     * means no physical table exists, or there is no name or data source to check. The error codes
     * mean the table exists, the data source or provider failed, or the check threw.
     */
    private ResultEntity<Boolean> fileTableIsSync(FileInfoTablePO fileInfoTablePO, String tokenId) {
        if (fileInfoTablePO.getFileTableName() != null && fileInfoTablePO.getDataSourceId() != null) {
            try {
                DataSourceVO dataSourceVO = null;
                if (fileInfoTablePO.getDataSourceId() != null) {
                    dataSourceVO = (DataSourceVO) dataStandardClient
                            .getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), this.getDefaultCode(), tokenId).getObj();
                }
                if (dataSourceVO == null) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getMessage());
                }

                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
                }

                DataStructProvider dataStructProvider = (DataStructProvider) getDataBaseProviderRet.getObj();
                // isExistsTable returns a boxed Boolean, which is unboxed in the condition below.
                Boolean existsTable = dataStructProvider.isExistsTable(fileInfoTablePO.getFileTableName());

                if (existsTable) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_TABLE_HAS_SYNC_FAILED.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_TABLE_HAS_SYNC_FAILED.getMessage());

                }

                return ResultEntity.successMessage(false);

            } catch (Exception e) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CHECK_TABLE_SYNC_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_CHECK_TABLE_SYNC_FAILED.getMessage());
            }
        }

        return ResultEntity.successMessage(false);
    }

    @Override
    public ResultEntity<Object> delFileInfoTable(DeleteFileTableDTO deleteFileTableDTO, String tokenId) {
        // The request is refused when the delete field is not "fileTableId" or no keys are
        // given. Only the first selected key is deleted.
        if (!"fileTableId".equalsIgnoreCase(deleteFileTableDTO.getDeleteField())
                || CollectionUtils.isEmpty(deleteFileTableDTO.getSelectKeys())) {
            return ResultEntity.errorMessage(-1, "删除文件表参数不正确");
        }

        // The directory id is passed on so that it travels in the published delete message.
        return delFileInfoTable(deleteFileTableDTO.getDirectoryId(), (Long) deleteFileTableDTO.getSelectKeys().get(0), tokenId);
    }

    /**
     * Deletes one file table and, on success, publishes a message that carries the directory id.
     * The provider map and name list are new on each call. The audit entry is written only when a
     * record was actually removed, but the message is published even when the table was already
     * gone.
     */
    @Override
    public ResultEntity<Object> delFileInfoTable(Long directoryId, Long fileTableId, String tokenId) {
        List<String> deletedTableCnNames = new ArrayList<>();
        Map<Long, DataStructProvider> providerMap = new HashMap<>();

        boolean success = delFileInfoTable(fileTableId, providerMap, deletedTableCnNames, tokenId);
        if (success) {
            //记录操作日志
            if (!deletedTableCnNames.isEmpty()) {
                StringBuilder logInfo = new StringBuilder();
                logInfo.append("删除文件信息表 文件信息表【")
                        .append(deletedTableCnNames.get(0))
                        .append("】");
                logSystemInfo(logInfo.toString(), this.getDefaultCode(), tokenId);
            }

            DeleteFileTableMsg msg = new DeleteFileTableMsg();
            msg.setDirectoryId(directoryId);
            msg.setFileTableId(fileTableId);
            msg.setTokenId(tokenId);
            msg.setPlatCode(this.getDefaultCode());
            // Published after the metadata delete has committed through the DAO. This method does
            // not wait for the listeners on this topic.
            RabbitMQUtil.publish("DC.Resource.deleteFileTable", msg);
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.errorMessage(-1, "删除文件表失败");
        }
    }

    /**
     * Same flow as the directory variant, but the published message carries the entity id instead
     * of a directory id.
     */
    @Override
    public ResultEntity<Object> delFileInfoTableByEntityId(Long entityId, Long fileTableId, String tokenId) {
        List<String> deletedTableCnNames = new ArrayList<>();
        Map<Long, DataStructProvider> providerMap = new HashMap<>();

        boolean success = delFileInfoTable(fileTableId, providerMap, deletedTableCnNames, tokenId);
        if (success) {
            //记录操作日志
            if (!deletedTableCnNames.isEmpty()) {
                StringBuilder logInfo = new StringBuilder();
                logInfo.append("删除文件信息表 文件信息表【")
                        .append(deletedTableCnNames.get(0))
                        .append("】");
                logSystemInfo(logInfo.toString(), this.getDefaultCode(), tokenId);
            }

            DeleteFileTableMsg msg = new DeleteFileTableMsg();
            msg.setEntityId(entityId);
            msg.setFileTableId(fileTableId);
            msg.setTokenId(tokenId);
            msg.setPlatCode(this.getDefaultCode());
            RabbitMQUtil.publish("DC.Resource.deleteFileTable", msg);
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.errorMessage(-1, "删除文件表失败");
        }
    }

    /**
     * Returns true without changes when the record is missing or already soft-deleted, so repeated
     * deletes succeed. providerMap caches one provider per data source id across calls that share
     * the map. A false result means nothing on the metadata side was touched.
     */
    private boolean delFileInfoTable(Long fileTableId, Map<Long, DataStructProvider> providerMap, List<String> deletedTableCnNames, String tokenId) {
        IFileInfoTableDao fileInfoTableDao = (IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(this.getDefaultCode(), IFileInfoTableDao.class);
        FileInfoTablePO fileInfoTablePO = fileInfoTableDao.selectFileInfoTable(fileTableId);

        if (fileInfoTablePO == null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            return true;
        }

        if (fileInfoTablePO.getDataSourceId() != null) {
            DataStructProvider dataStructProvider;
            // The provider map is checked first, so a data source is resolved and connected at
            // most once per shared map.
            if (providerMap.containsKey(fileInfoTablePO.getDataSourceId())) {
                dataStructProvider = providerMap.get(fileInfoTablePO.getDataSourceId());
            } else {
                DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient
                        .getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(), this.getDefaultCode(), tokenId).getObj();
                if (dataSourceVO == null) {
                    logErrorInfo(null, "文件信息表【" + fileInfoTablePO.getFileTableName() + "】删除失败，" +
                            "根据Id获取配置的数据库实例失败，数据源id:【" + fileInfoTablePO.getDataSourceId() + "】", this.getDefaultCode(), tokenId);
                    return false;
                }

                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);

                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return false;
                }

                dataStructProvider = getDataBaseProviderRet.getObj();
                providerMap.put(fileInfoTablePO.getDataSourceId(), dataStructProvider);
            }

            boolean isExistsTable = dataStructProvider.isExistsTable(fileInfoTablePO.getFileTableName());
            // Rows are counted only when the table exists, because of short-circuit evaluation. A
            // table with rows is never dropped. For example, a table holding 3 rows stays in the
            // database while its metadata record below is still removed.
            boolean haveTableData = isExistsTable && dataStructProvider.getTableDataCount(fileInfoTablePO.getFileTableName()) > 0;
            if (isExistsTable && !haveTableData) {
                // A failed drop returns false before any directory link or metadata row changes,
                // so the record stays and the delete can be retried.
                boolean isSuccess = delFileInfoDbTable(dataStructProvider, fileInfoTablePO.getFileTableName());
                if (!isSuccess) {
                    logErrorInfo(null, "文件信息表【" + fileInfoTablePO.getFileTableName() + "】删除失败，" +
                            "删除物理表失败", this.getDefaultCode(), tokenId);
                    return false;
                }

                // The history table is dropped on a best-effort basis. Its boolean result is
                // ignored, and an exception is only logged, so the main delete still goes on.
                try {
                    String historyTableName = getHistoryTableName(fileInfoTablePO.getFileTableName());
                    delFileInfoDbTable(dataStructProvider, historyTableName);
                } catch (Exception e) {
                    logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "文件信息表【" + fileInfoTablePO.getFileTableName() + "】删除物理表成功, 但是删除历史表失败", this.getDefaultCode(), tokenId);
                }
            }
        }

        // 删除目录关联
        List<MetadataDirectoryPO> applyEntityListOfFileTable = getApplyEntityListOfFileTable(fileInfoTablePO.getFileTableId());
        if (applyEntityListOfFileTable.size() > 0) {
            IMetadataDao metadataDao = (IMetadataDao) ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class);
            for (MetadataDirectoryPO item : applyEntityListOfFileTable) {
                metadataDao.delFileTableId(item.getDirectoryId());
            }
        }

        //删除元数据
        fileInfoTableDao.deleteFileInfoTable(fileTableId);
        deletedTableCnNames.add(fileInfoTablePO.getFileTableCnName());
        return true;
    }

    /**
     * The history table name is the file table name plus a suffix, so "files" becomes
     * "files_history".
     */
    private String getHistoryTableName(String fileTableName) {
        return fileTableName + "_history";
    }

    /**
     * Looks up the table linked to a directory and copies it into a VO. No match gives the
     * no-file-info error instead of a null object.
     */
    @Override
    public ResultEntity<FileInfoTableVO> getFileTableByDirId(Long directoryId) {
        IFileInfoTableDao fileInfoTableDao = (IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(this.getDefaultCode(), IFileInfoTableDao.class);
        FileInfoTablePO fileInfoTable = fileInfoTableDao.getFileTableByDirId(directoryId);
        if (fileInfoTable != null) {
            FileInfoTableVO fileInfoTableVO = new FileInfoTableVO();
            BeanUtils.copyProperties(fileInfoTable, fileInfoTableVO);
            return ResultEntity.successMessage(fileInfoTableVO);
        } else
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_SEARCH_FILE_INFO.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_NO_SEARCH_FILE_INFO.getMessage());

    }

    /**
     * Same lookup and copy by table id, with the same error when nothing is found.
     */
    @Override
    public ResultEntity<FileInfoTableVO> getFileTableById(Long fileTableId) {
        IFileInfoTableDao fileInfoTableDao = (IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(this.getDefaultCode(), IFileInfoTableDao.class);
        FileInfoTablePO fileInfoTable = fileInfoTableDao.getFileTableById(fileTableId);
        if (fileInfoTable != null) {
            FileInfoTableVO fileInfoTableVO = new FileInfoTableVO();
            BeanUtils.copyProperties(fileInfoTable, fileInfoTableVO);
            return ResultEntity.successMessage(fileInfoTableVO);
        } else
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_SEARCH_FILE_INFO.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_NO_SEARCH_FILE_INFO.getMessage());

    }

    /**
     * Links a file table to a directory, or clears the link when fileTableId is null. The
     * directory must have at least one metadata entity, and only the first one is used. The change
     * is refused while any interface uses that entity.
     */
    @Override
    public ResultEntity<Boolean> saveFileTableId(Long directoryId, Long fileTableId, String tokenId) {
        IMetadataDao metadataDao = (IMetadataDao) ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class);
        IFileInfoTableDao fileInfoTableDao = (IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(this.getDefaultCode(), IFileInfoTableDao.class);

        // 选择或取消文件信息表前先查询是否存在接口应用
        List<MetadataEntityPO> metadataEntitys = metadataDao.selectMetadataEntityByDirectoryId(directoryId);
        if (metadataEntitys.size() > 0) {
            MetadataDirectoryPO metadataDirectoryPO = metadataDao.selectDirectoryByDirectoryId(directoryId);
            if (metadataDirectoryPO == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_DIRECTORY_NOT_EXISTS.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_DATA_DIRECTORY_NOT_EXISTS.getMessage());
            }

            // The link as it stood before this call. The clear path logs the name of this table,
            // because the new id is null.
            Long oldFileId = metadataDirectoryPO.getFileTableId();
            // 是否关联接口
            ResultEntity<List<InterfaceEntityRelationVO>> resultEntity = dataInterfaceClient.getInterfaceEntityRelation(metadataEntitys.get(0).getEntityId(),
                    this.getDefaultCode(), tokenId);

            // A failed relation lookup stops the change rather than being treated as no relations.
            if (resultEntity.getCode() != 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_INTERFACE_REFERENCE_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_GET_INTERFACE_REFERENCE_FAILED.getMessage());
            }

            if (resultEntity.getObj().size() > 0) {
                // The interface names are joined with "、", so relations named A and B give "A、B"
                // in the refusal message.
                List<String> relationNameList = resultEntity.getObj().stream().map(InterfaceEntityRelationVO::getInterfaceName).collect(Collectors.toList());
                String message = "此数据表应用于接口【" + Joiner.on("、").join(relationNameList) + "】，请先删除数据表在接口中的应用";

                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_APPLY_INTERFACE_FIRST_DELETE.getCode(), message);
            }

            // A non-null id overwrites the link on the directory row. A null id clears it through
            // delFileTableId, whose result is not checked.
            if (fileTableId != null) {
                metadataDirectoryPO.setFileTableId(fileTableId);
                metadataDirectoryPO.setUpdateTime(new Date());
                metadataDao.updateMetadataDirectory(metadataDirectoryPO);
            } else {
                metadataDao.delFileTableId(directoryId);
            }


            StringBuilder logInfo = new StringBuilder();
            if (null != fileTableId) {
                FileInfoTablePO fileTable = fileInfoTableDao.getFileTableById(fileTableId);
                if (fileTable != null) {
                    // The log prefers the Chinese name and falls back to the English name when it
                    // is null.
                    String fileName = fileTable.getFileTableCnName() != null ? fileTable.getFileTableCnName() : fileTable.getFileTableName();

                    // The Manage platform logs "数据资源"; every other platform logs "数据表".
                    if ("Manage".equals(this.getDefaultCode())) {
                        logInfo.append("选择文件信息表 数据资源【");
                    } else {
                        logInfo.append("选择文件信息表 数据表【");
                    }
                    logInfo
                            .append(metadataEntitys.get(0).getEntityName())
                            .append("】")
                            .append("选择文件信息表【")
                            .append(fileName)
                            .append("】");
                }

            } else {
                FileInfoTablePO fileTable = fileInfoTableDao.getFileTableById(oldFileId);
                if (fileTable != null) {
                    String fileName = fileTable.getFileTableCnName() != null ? fileTable.getFileTableCnName() : fileTable.getFileTableName();

                    if ("Manage".equals(this.getDefaultCode())) {
                        logInfo.append("取消文件信息表 数据资源【");
                    } else {
                        logInfo.append("取消文件信息表 数据表【");
                    }
                    logInfo
                            .append(metadataEntitys.get(0).getEntityName())
                            .append("】")
                            .append("取消文件信息表【")
                            .append(fileName)
                            .append("】");
                }
            }

            // When the chosen or previous table cannot be found, the text stays empty and no audit
            // entry is sent, but the call still succeeds.
            if (logInfo.length() > 0) {
                logSystemInfo(logInfo.toString(), this.getDefaultCode(), tokenId);
            }

            return ResultEntity.successMessage(true);

        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());

        }
    }

    /**
     * Drops the named table through the provider and returns its result as-is.
     */
    private boolean delFileInfoDbTable(DataStructProvider dataStructProvider, String fileTableName) {
        return dataStructProvider.dropTable(fileTableName);
    }

    /**
     * Renames a physical table through the provider and returns the provider's boolean.
     */
    public boolean renameFileInfoDbTable(DataStructProvider dataStructProvider, String oldFileTableName, String newFileTableName) {
        return dataStructProvider.renameTableName(oldFileTableName, newFileTableName);
    }

    /**
     * Creates the physical file table in the provider's current schema. It uses the same fields
     * and order as addFileInfoField, with column types taken from the metadata type list. If that
     * list cannot be fetched or is empty, an error is logged and returned before any DDL runs.
     */
    public ResultEntity<Boolean> createFileInfoDbTable(DataStructProvider dataStructProvider, String fileTableName, String tokenId) {
        ResultEntity<List<MetadataTypeVO>> result = dataStandardClient.getMetadataTypeList(this.getDefaultCode(), tokenId);

        if (result.getCode() != 0 || CollectionUtils.isEmpty(result.getObj())) {
            logErrorInfo(null, "创建 数据源 物理表失败! 获取全部数据元列表失败! 返回信息: " + JSON.toJSONString(result),
                    this.getDefaultCode(), tokenId);

            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CREATE_DATA_SOURCE_PHYSICAL_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_CREATE_DATA_SOURCE_PHYSICAL_TABLE_FAILED.getMessage());
        }

        Map<String, MetadataTypeVO> metaTypeMap = new HashMap<>();
        // Types are keyed by data type name, so a duplicate name keeps the last entry in the list.
        // Columns then look up "Long", "String", "DateTime" and "Int" by those exact keys.
        result.getObj().forEach(metadataTypeVO -> metaTypeMap.put(metadataTypeVO.getDataTypeName(), metadataTypeVO));

        // Only the ID column passes 1 as the last constructor argument, and ID, IS_DELETE and
        // SYNC_STATUS are the only columns with 0 as the fifth. The lengths match the FIELD_LENGTH
        // values in addFileInfoField, except that ID and a Long DBID pass 0 here.
        List<ColumnParamDTO> columns = new ArrayList<ColumnParamDTO>() {{
            // 插入系统附属字段
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID), metaTypeMap.get("Long"),
                    0, null, 0, 1));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.GROUP_ID), metaTypeMap.get("Long"),
                    0, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH), metaTypeMap.get("String"),
                    COLUMN_LENGTH_4000, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.RELATIVE_PATH), metaTypeMap.get("String"),
                    COLUMN_LENGTH_4000, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.NAME), metaTypeMap.get("String"),
                    COLUMN_LENGTH_500, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.EXT), metaTypeMap.get("String"),
                    COLUMN_LENGTH_50, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME), metaTypeMap.get("String"),
                    COLUMN_LENGTH_500, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.STORAGE_NAME), metaTypeMap.get("String"),
                    COLUMN_LENGTH_500, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SIZE), metaTypeMap.get("Long"),
                    COLUMN_LENGTH_20, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SUMMARY), metaTypeMap.get("String"),
                    COLUMN_LENGTH_4000, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME), metaTypeMap.get("DateTime"),
                    null, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME), metaTypeMap.get("DateTime"),
                    null, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATE_YEAR), metaTypeMap.get("String"),
                    4, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_ID), metaTypeMap.get("String"),
                    COLUMN_LENGTH_50, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_NAME), metaTypeMap.get("String"),
                    COLUMN_LENGTH_50, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.VISITED_COUNT), metaTypeMap.get("Int"),
                    COLUMN_LENGTH_10, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CURRENT_DIR_PATH), metaTypeMap.get("String"),
                    COLUMN_LENGTH_2000, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.HISTORY_DIR_PATH), metaTypeMap.get("String"),
                    COLUMN_LENGTH_2000, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE), metaTypeMap.get("DateTime"),
                    null, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_TYPE), metaTypeMap.get("Int"),
                    COLUMN_LENGTH_10, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE), metaTypeMap.get("Int"),
                    1, null, 0, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.HASHCODE), metaTypeMap.get("String"),
                    COLUMN_LENGTH_500, null, 1, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SYNC_STATUS), metaTypeMap.get("Int"),
                    1, null, 0, 0));
            add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SERVER_MODE), metaTypeMap.get("Int"),
                    1, null, 1, 0));
        }};

        //确定主键
        boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
        // DBID follows the same key-mode rule as its field definition: a 36-length String under
        // GUID, otherwise Long.
        if (isGuid) {
            columns.add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID), metaTypeMap.get("String"),
                    COLUMN_LENGTH_36, null, 1, 0));
        } else {
            columns.add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID), metaTypeMap.get("Long"),
                    0, null, 1, 0));
        }

        TableParamDTO table = new TableParamDTO();
        table.setTableName(fileTableName);
        table.setColumns(columns);
        // The schema comes from the provider's current data source. The second createTable
        // argument is passed as true.
        table.setSchemaName(dataStructProvider.currentDataSource.getDbSchema());
        return dataStructProvider.createTable(table, true);
    }

    /**
     * Builds history tables for every existing file table and returns successCount and failCount.
     * The empty parameter map applies no scope or query filter. Tables that are deleted, have no
     * live data source or fail provider creation are skipped and counted in neither total. For
     * example, 2 built, 1 deleted, 1 provider failure and 1 exception give 2 and 1.
     */
    @Override
    public ResultEntity<Map<String, Integer>> handleOldDateForHistoryTable(String platCode, String tokenId) {

        Map<String, Integer> result = new HashMap<>();

        IFileInfoTableDao fileInfoTableDao = (IFileInfoTableDao) ServiceUtil
                .getFileInfoTableDao(this.getDefaultCode(), IFileInfoTableDao.class);

        Map<String, Object> param = new HashMap<>();
        List<FileInfoTablePO> fileInfoTableVOList = fileInfoTableDao.selectFileInfoTableList(param);

        Integer successCount = 0;
        Integer failCount = 0;

        if (fileInfoTableVOList != null && !fileInfoTableVOList.isEmpty()) {
            for (FileInfoTablePO fileInfoTablePO : fileInfoTableVOList) {
                try {
                    if (fileInfoTablePO != null && !DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
                        DataSourceVO dataSourceVO = null;
                        if (fileInfoTablePO.getDataSourceId() != null) {
                            // Data sources are resolved with the platCode argument, while the DAO
                            // and the history call use getDefaultCode().
                            dataSourceVO = (DataSourceVO) dataStandardClient.getDataSourceInfoDoNotDecryptById(fileInfoTablePO.getDataSourceId(),
                                    platCode, tokenId).getObj();
                        }

                        if (dataSourceVO != null && !DCConst.TRUE.equals(dataSourceVO.getIsDelete())) {
                            DataStructProvider dataStructProvider = null;
                            DataSourceDTO dataSourceDTO = new DataSourceDTO();
                            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                            ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                            // continue here skips the table without counting it, unlike an
                            // exception, which is counted as a failure.
                            if (!getDataBaseProviderRet.getCode().equals(0)) {
                                continue;
                            }

                            dataStructProvider = getDataBaseProviderRet.getObj();
                            this.historyTableManager.saveHistoryTableForFileTable(dataStructProvider, fileInfoTablePO.getFileTableId(),
                                    fileInfoTablePO.getFileTableName(), this.getDefaultCode(), tokenId);

                            successCount++;
                        }
                    }
                } catch (Exception e) {
                    logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "同步文件信息表拉链表失败", this.getDefaultCode(), tokenId);
                    failCount++;
                }
            }
        }

        result.put("successCount", successCount);
        result.put("failCount", failCount);

        return ResultEntity.successMessage(result);
    }

    /**
     * True when any file table record references the data source.
     */
    @Override
    public ResultEntity<Boolean> checkDataSourceIdApplyFileInfoTable(Long dataSourceId) {
        return ResultEntity.successMessage(((IFileInfoTableDao) ServiceUtil.getFileInfoTableDao(this.getDefaultCode(), IFileInfoTableDao.class))
                .selectFileInfoTableListCountByDataSourceId(dataSourceId) > 0);
    }

    /**
     * Reports whether interfaces use a file table. On the Apply platform the directory id is used
     * as the entity id; on any other platform the first metadata entity of the directory is used.
     * With no entity, or no using interfaces, the result says unused.
     */
    public ResultEntity<FileTableUsageVO> getFileTableUsedInfo(FileTableUsedInfoDTO usedInfoDTO, String platCode, String tokenId) {
        FileTableUsageVO result = new FileTableUsageVO();
        result.setDirectoryId(usedInfoDTO.getDirectoryId());
        result.setUsed(false);

        Long entityId = null;
        if ("Apply".equals(platCode)) {
            entityId = usedInfoDTO.getDirectoryId();
        } else {
            List<MetadataEntityPO> metadataEntityList = ((IMetadataDao) ServiceUtil
                    .getMetadataDao(this.getDefaultCode(), IMetadataDao.class)).selectMetadataEntityByDirectoryId(usedInfoDTO.getDirectoryId());
            if (null != metadataEntityList && metadataEntityList.size() > 0) {
                entityId = metadataEntityList.get(0).getEntityId();
            }
        }

        if (null == entityId) {
            return ResultEntity.successMessage(result);
        }

        // The usage query is sent with DCConst.FALSE and the "Collection" platform, whatever the
        // caller's platform is.
        List<FileTableUsedInterfaceVO> fileTableUsedInterfaces =
                (List<FileTableUsedInterfaceVO>) dataInterfaceClient.fileTableUsedInterface(entityId, usedInfoDTO.getFileTableId(),
                        DCConst.FALSE, "Collection", tokenId).getObj();

        if (CollectionUtils.isEmpty(fileTableUsedInterfaces)) {
            return ResultEntity.successMessage(result);
        }

        result.setUsed(true);
        result.setCollectionInterface(fileTableUsedInterfaces);
        return ResultEntity.successMessage(result);
    }

    /**
     * Removes interface configs that use the file table, resolving the entity id the same way as
     * getFileTableUsedInfo but with the DAO for platCode. The entity id can stay null and is still
     * sent. The remote result is not checked, so the method returns true whatever the call
     * reports.
     */
    public ResultEntity<Boolean> deleteFileTableUsage(FileTableUsedInfoDTO usedInfoDTO, String platCode, String tokenId) {
        Long entityId = null;
        if ("Apply".equals(platCode)) {
            entityId = usedInfoDTO.getDirectoryId();
        } else {
            List<MetadataEntityPO> metadataEntityList = ((IMetadataDao) ServiceUtil
                    .getMetadataDao(platCode, IMetadataDao.class)).selectMetadataEntityByDirectoryId(usedInfoDTO.getDirectoryId());
            if (null != metadataEntityList && metadataEntityList.size() > 0) {
                entityId = metadataEntityList.get(0).getEntityId();
            }
        }

        //直接删除接口应用该文件表的应用配置
        dataInterfaceClient.removeInterfaceConfigByFileTableId(entityId, usedInfoDTO.getFileTableId(), "Collection", tokenId);
        return ResultEntity.successMessage(true);
    }

    /**
     * Directories whose file table id equals the given one. delFileInfoTable clears each of these
     * links.
     */
    private List<MetadataDirectoryPO> getApplyEntityListOfFileTable(Long fileTableId) {
        return ((IMetadataDao) ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class)).selectDirectoryListByFileTableId(fileTableId);
    }

    /**
     * Builds an error-level log entry with type 0 and the module code of the current request, then
     * publishes it to the "DC.Standard.log" topic instead of writing it locally.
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
     * Same as logErrorInfo but at system level and without stack text. Audit messages for create,
     * update, delete and link changes go through here.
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
