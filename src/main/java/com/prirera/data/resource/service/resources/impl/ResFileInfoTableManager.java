/*
 * Keeps file-info table definitions: one record per table, its list of built-in field rows, and
 * the matching physical table in a configured data source. DAOs are resolved through ServiceUtil
 * by platform code, mostly getDefaultCode(), while data source details, metadata types and
 * interface references come from the two remote clients. Physical work goes through a
 * DataStructProvider built from a DataSourceDTO copied from the fetched DataSourceVO. Syncing
 * compares stored field rows with the live column structure, creates or alters columns, then marks
 * fields synced and saves the history table. Audit entries, error entries and table-deletion
 * notices are published to RabbitMQ topics.
 */
package com.prirera.data.resource.service.resources.impl;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.dto.querymodel.SortModelDTO;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.databasestruct.ColumnParamDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.databasestruct.TableParamDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.dto.resource.file.DeleteFileTableDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteFileTableMsg;
import com.prirera.data.center.entity.dto.resource.metadata.FileTableUsedInfoDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.FileSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.dcinterface.InterfaceEntityRelationVO;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoTableVO;
import com.prirera.data.center.entity.vo.resource.file.FileTableUsedInterfaceVO;
import com.prirera.data.center.entity.vo.resource.metadata.FileTableUsageVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.resource.resources.ResFileInfoTableVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataInterfaceClient;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.developconfig.impl.DevelopConfigDaoImpl;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoFieldDao;
import com.prirera.data.resource.dao.resources.IResourceFileInfoTableDao;
import com.prirera.data.resource.entity.dto.file.AddFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.file.CheckFileInfoDTO;
import com.prirera.data.resource.entity.dto.file.QueryFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.file.UpdateFileInfoTableDTO;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.data.resource.entity.po.developconfig.DevelopConfigPO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoFieldPO;
import com.prirera.data.resource.entity.po.resources.ResFileInfoTablePO;
import com.prirera.data.resource.service.history.HistoryTableManager;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
import com.prirera.data.resource.service.resources.IResFileInfoTable;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.sysfield.SysFieldHelper;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.DBKeywordUtil;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * <p>
 * 文件信息表 服务组件实现类
 * </p>
 *
 */
@RefreshScope
public abstract class ResFileInfoTableManager implements IResFileInfoTable, IManage {
    /**
     * Limits are compared with String.length(), so they count UTF-16 units, not bytes: a
     * 100-character Chinese name passes. CN_NAME applies only in updateFileInfoTable and CODE only
     * in insertFileInfoTable. The messages below append the number by string concatenation, so
     * changing a limit also changes its message text.
     */
    private static final Integer CN_NAME_MAX_LENGTH = 100;
    private static final Integer CODE_MAX_LENGTH = 100;
    private static final Integer DESCRIPTION_MAX_LENGTH = 500;
    private static final String CN_NAME_OVERLONG_MSG = "文件表中文名长度超过"+CN_NAME_MAX_LENGTH;
    private static final String CODE_OVERLONG_MSG = "文件表编码长度超过"+CODE_MAX_LENGTH;
    private static final String DESCRIPTION_OVERLONG_MSG = "文件表备注长度超过"+DESCRIPTION_MAX_LENGTH;
    /**
     * Lengths written into the built-in field rows by addFileInfoField. The COLUMN_LENGTH set
     * below holds the same numbers for the physical columns in createFileInfoDbTable, so stored
     * field metadata and created columns agree only while both sets match.
     */
    private final static Integer FIELD_LENGTH_10 = 10;
    private final static Integer FIELD_LENGTH_20 = 20;
    private final static Integer FIELD_LENGTH_36 = 36;
    private final static Integer FIELD_LENGTH_50 = 50;
    private final static Integer FIELD_LENGTH_500 = 500;
    private final static Integer FIELD_LENGTH_2000 = 2000;
    private final static Integer FIELD_LENGTH_4000 = 4000;

    /**
     * Column lengths for createFileInfoDbTable; each equals the FIELD_LENGTH constant with the
     * same suffix.
     */
    private final static Integer COLUMN_LENGTH_10 = 10;
    private final static Integer COLUMN_LENGTH_20 = 20;
    private final static Integer COLUMN_LENGTH_36 = 36;
    private final static Integer COLUMN_LENGTH_50 = 50;
    private final static Integer COLUMN_LENGTH_500 = 500;
    private final static Integer COLUMN_LENGTH_2000 = 2000;
    private final static Integer COLUMN_LENGTH_4000 = 4000;

    /**
     * In createTableForSysToDb an Oracle primary-key field of length 2000 or more is rejected. The
     * error text prints the literal 2000, not this field, so both have to change together.
     */
    final int oracleMaxLength = 2000;
    /**
     * Remote client for data source details (fetched without decryption), the metadata type list
     * and single type lookups. Its ResultEntity is read through getObj() directly, so a null obj
     * is treated as not found.
     */
    @Autowired
    DataStandardClient dataStandardClient;
    /**
     * Remote client that lists interfaces referencing an entity or a file table and removes that
     * configuration; saveFileTableId blocks a binding change while such references exist.
     */
    @Autowired
    DataInterfaceClient dataInterfaceClient;
    /**
     * Checks history table names before a physical table is created, and saves the history table
     * for a file table after sync or during the bulk backfill.
     */
    @Autowired
    private HistoryTableManager historyTableManager;
    /**
     * Read only in insertFileInfoTable, to take fileRootPath from the platform's config JSON.
     */
    @Autowired
    private DevelopConfigDaoImpl developConfigDao;
    /**
     * Authority modes. selectFileInfoTableList picks collectionAuthority when getDefaultCode() is
     * "Collection" and manageAuthority otherwise; only "org" and "userorg" add filters, and any
     * other value adds none.
     */
    @Value("${data-center.data-authority.collection}")
    private String collectionAuthority;
    @Value("${data-center.data-authority.manage}")
    private String manageAuthority;
    /**
     * Database kind for list-query SQL, defaulting to mysql; only "sqlserver" (any case) turns on
     * escaping in the where-string builder. createColumnParamDTO has a parameter of the same name
     * that hides this field.
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * When equal to DCConst.PrimaryKeyMode.GUID, the DBID field is a String of 36 and its column a
     * 36-character type; any other value makes it Long/bigint. Read in addFileInfoField,
     * createFileInfoDbTable, getPrimaryKeyType and setDBFieldDesc, so all four follow one setting.
     */
    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;

    /**
     * Turns a DCQueryModelDTO into a where-clause string for the list and count queries.
     */
    @Autowired
    private IQuery query;

    /**
     * 查询实体文件表列表
     *
     * @param queryDataInterfaceDTO 查询文件条件
     * @return ResultEntity<Map>
     */
    @Override
    public ResultEntity<Map> selectFileInfoTableList(QueryFileInfoTableDTO queryDataInterfaceDTO) {
        // Authority is chosen before the DAO is resolved. userorg adds both userId and
        // organizationId, org adds only organizationId. Example: with getDefaultCode() "Manage"
        // and manageAuthority "org", param holds organizationId only.
        String authority = getDefaultCode().equals("Collection") ? collectionAuthority : manageAuthority;
        IResourceFileInfoTableDao resFileInfoTableDao = ServiceUtil
                .getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        Map<String, Object> param = new HashMap<>();
        Map<String, Object> resultMap = new HashMap<>();
        if ("org".equals(authority)) {
            param.put("organizationId", queryDataInterfaceDTO.getOrganizationId());
        } else if ("userorg".equals(authority)) {
            param.put("userId", queryDataInterfaceDTO.getUserId());
            param.put("organizationId", queryDataInterfaceDTO.getOrganizationId());
        }
        DCQueryModelDTO queryModel = queryDataInterfaceDTO.getQuery();
        String whereSql = null;
        if (queryModel != null) {
            // A sort on field "name" puts needJoin=true for the DAO. The loop breaks on the first
            // such sort, sorts on other fields add nothing, and a null sort list skips this step.
            List<SortModelDTO> sortModels = queryModel.getSortModels();
            if (sortModels != null) {
                for (SortModelDTO sortModel : sortModels) {
                    if ("name".equals(sortModel.getFieldName())) {
                        param.put("needJoin", true);
                        break;
                    }
                }
            }
            // The escape flag for the where builder is true only for sqlserver. The same decision
            // is made again for the count query below.
            boolean isEscapeStr = false;
            if (dbType.equalsIgnoreCase("sqlserver"))
                isEscapeStr = true;
            whereSql = (String) query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
            // The fragment gets a leading " and " only when it is non-empty and a filter model
            // exists, so it can follow a condition already in the DAO's SQL. Otherwise the raw
            // value, possibly null or empty, is stored under "query".
            if (!StringUtil.isEmpty(whereSql) && queryModel.getFilterModel() != null) {
                whereSql = " and " + whereSql;
            }
            param.put("query", whereSql);
        }
        // Runs with the full param map. PO rows are copied into VOs by matching property names,
        // and a null or empty result gives an empty "list".
        List<ResFileInfoTablePO> selectList = resFileInfoTableDao.selectFileInfoTableList(param);
        List<ResFileInfoTableVO> list = new ArrayList<>();
        ResFileInfoTableVO fileInfoTableVO = null;
        if (!CollectionUtils.isEmpty(selectList)) {
            for (ResFileInfoTablePO item : selectList) {
                fileInfoTableVO = new ResFileInfoTableVO();
                BeanUtils.copyProperties(item, fileInfoTableVO);
                list.add(fileInfoTableVO);
            }
        }
        resultMap.put("list", list);
        // total is added only when a page size was requested. Page size, page index and sort
        // models are cleared on the caller's query model, which stays cleared after return, and
        // the where string is rebuilt so the count gets no paging or ordering terms. needJoin and
        // the authority filters stay in param, so the count sees the same filters as the list.
        if (queryModel != null && queryDataInterfaceDTO.getQuery().getPageSize() != null) {
            queryDataInterfaceDTO.getQuery().setPageSize(null);
            queryDataInterfaceDTO.getQuery().setPageIndex(null);
            queryDataInterfaceDTO.getQuery().setSortModels(null);
            boolean isEscapeStr = false;
            if (dbType.equalsIgnoreCase("sqlserver"))
                isEscapeStr = true;
            whereSql = (String) query.getWhereSqlStr(queryModel, dbType, true, isEscapeStr).getObj();
            if (!StringUtil.isEmpty(whereSql) && queryModel.getFilterModel() != null) {
                whereSql = " and " + whereSql;
            }
            param.put("query", whereSql);
            int total = resFileInfoTableDao.selectFileInfoTableListCount(param);
            resultMap.put("total", total);
        }
        return ResultEntity.successMessage(resultMap);
    }

    /**
     * 获取数据文件新建表排序号
     *
     * @param dataCategory 数据类别
     * @return 排序号
     */
    @Override
    public ResultEntity<Integer> getNewTableOrder(Integer dataCategory) {
        // The new order is one past the category's current maximum: no rows gives 1, a maximum of
        // 7 gives 8, and Integer.MAX_VALUE stays Integer.MAX_VALUE instead of wrapping to a
        // negative value. insertFileInfoTable applies the same rule when no order is given.
        IResourceFileInfoTableDao resFileInfoTableDao =
                ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        Integer maxOrder = resFileInfoTableDao.getFileTableOrderMax(dataCategory);
        return ResultEntity
                .successMessage(
                        maxOrder == null ? 1 : maxOrder == Integer.MAX_VALUE ? Integer.MAX_VALUE : maxOrder + 1);
    }

    /**
     * 新建文件表
     *
     * @param addFileInfoTableDTO 新建文件表信息
     * @return ResultEntity
     */
    @Override
    public ResultEntity<Long> insertFileInfoTable(AddFileInfoTableDTO addFileInfoTableDTO, String tokenId) {
        // Checks run in order: code length, description length, then code presence. A null or
        // empty code skips the length test and fails with CODE_IS_NULL.
        if (!StringUtils.isEmpty(addFileInfoTableDTO.getFileTableCode()) &&
                addFileInfoTableDTO.getFileTableCode().length() > CODE_MAX_LENGTH) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_EXCEEDS_HUNDRED.getCode(),
                    CODE_OVERLONG_MSG);
        }
        if (!StringUtils.isEmpty(addFileInfoTableDTO.getDescription()) &&
                addFileInfoTableDTO.getDescription().length() > DESCRIPTION_MAX_LENGTH) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_REMARK_EXCEEDS_FIVE_HUNDRED.getCode(),
                    DESCRIPTION_OVERLONG_MSG);
        }
        if (StringUtils.isEmpty(addFileInfoTableDTO.getFileTableCode())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_IS_NULL.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_IS_NULL.getMessage());
        }
        IResourceFileInfoTableDao resFileInfoTableDao = ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        //检查编码是否已存在
        List<ResFileInfoTablePO> fileTableList = resFileInfoTableDao.getFileTableByCode(addFileInfoTableDTO.getFileTableCode(), null);
        // The code must be unique among existing rows. A null exclusion id is passed, so any match
        // is rejected; the DAO result is used without a null check.
        if (fileTableList.size() > 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_EXIST.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_EXIST.getMessage());
        }

        // The order is filled only when the caller gave none, using the same max-plus-one rule as
        // getNewTableOrder within the DTO's data category.
        if (addFileInfoTableDTO.getFileTableOrder() == null) {
            Integer maxOrder = resFileInfoTableDao.getFileTableOrderMax(addFileInfoTableDTO.getDataCategory());
            addFileInfoTableDTO
                    .setFileTableOrder(maxOrder == null ? 1 : maxOrder == Integer.MAX_VALUE ? Integer.MAX_VALUE : maxOrder + 1);
        }

        ResFileInfoTablePO fileInfoTablePO = new ResFileInfoTablePO();
        // The id is set after copyProperties, so the generated id is the one stored even if the
        // DTO carries a fileTableId property of the same name.
        Long fileTableId = WorkerId.getNextId(Long.class);
        BeanUtils.copyProperties(addFileInfoTableDTO, fileInfoTablePO);
        fileInfoTablePO.setFileTableId(fileTableId);

        // fileRootPath comes from the "fileRootPath" key of the platform's config JSON. A missing
        // config, JSON text that parses to null, or an empty value all fall back to "DataCenter".
        DevelopConfigPO developConfig = developConfigDao.getDevelopConfig(getDefaultCode());
        if (developConfig != null) {
            JSONObject jsonObject = JSONObject.parseObject(developConfig.getConfigPlatJson());
            String fileRootPath = jsonObject != null && !StringUtils.isEmpty(jsonObject.getString("fileRootPath")) ?
                    jsonObject.getString("fileRootPath") : "DataCenter";
            fileInfoTablePO.setFileRootPath(fileRootPath);
        } else {
            fileInfoTablePO.setFileRootPath("DataCenter");
        }
        // Creator user and organization come from the DTO; create and update times come from two
        // separate new Date() calls; the row starts flagged not deleted.
        fileInfoTablePO.setUserIdRecord(addFileInfoTableDTO.getUserId());
        fileInfoTablePO.setOrgIdRecord(addFileInfoTableDTO.getOrganizationId());
        fileInfoTablePO.setCreateTime(new Date());
        fileInfoTablePO.setUpdateTime(new Date());
        fileInfoTablePO.setIsDelete(DCConst.FALSE);
        //新增文件字段
        if (!addFileInfoField(fileInfoTablePO.getFileTableId(), addFileInfoTableDTO.getUserId(), addFileInfoTableDTO.getOrganizationId())) {
            // A false from addFileInfoField stops the insert before the table row is written.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CREATE_FILE_INFO_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_CREATE_FILE_INFO_TABLE_FAILED.getMessage());
        }
        // Field rows were written first under the same generated id. A positive insert count
        // publishes an audit entry with the code and Chinese name and returns the new id; a zero
        // count returns ADD_FILE_TABLE_FAILED.
        if (resFileInfoTableDao.insertFileInfoTable(fileInfoTablePO) > 0) {
            logSystemInfo("新增文件信息表 文件表编码:【" + addFileInfoTableDTO.getFileTableCode() + "】," +
                    "文件表中文名:【" + addFileInfoTableDTO.getFileTableName() + "】", getDefaultCode(), tokenId);
            return ResultEntity.successMessage(fileInfoTablePO.getFileTableId());
        }

        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_ADD_FILE_TABLE_FAILED.getCode(),
                StatusCodeEnum.DATA_RESOURCE_ADD_FILE_TABLE_FAILED.getMessage());
    }

    /**
     * Public wrapper over DataStructProvider.isExistsTable, used by the name check and by the
     * update path to test the live database.
     */
    public boolean checkHaveFileTableNameInDB(DataStructProvider dataStructProvider, String fileTableName) {
        return dataStructProvider.isExistsTable(fileTableName);
    }

    /**
     * 检查文件表英文名是否已存在
     *
     * @param checkFileInfoDTO 文件表信息
     * @param tokenId Token ID
     * @return ResultEntity<Boolean>
     */
    @Override
    public ResultEntity<Boolean> checkFileTableNameIsExist(CheckFileInfoDTO checkFileInfoDTO, String tokenId) {
        // Returns success with false when the name is free; each conflict returns an error whose
        // data is true. Checks run in order: data source lookup, reserved-word test for that
        // database type, record clash inside the same data source excluding this table's own id,
        // then a live table of that name.
        IResourceFileInfoTableDao resFileInfoTableDao = ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        DataSourceVO dataSourceVO = null;
        if (checkFileInfoDTO.getDataSourceId() != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(checkFileInfoDTO.getDataSourceId(),
                    getDefaultCode(), tokenId).getObj();
        }
        // A null data source id skips the remote call and also lands here. The failure is logged
        // with the id and returned as GET_CONFIG_DB_FAILED.
        if (dataSourceVO == null) {
            logErrorInfo(null, "校验文件表英文名出错, 根据Id获取配置的数据库实例失败! 数据源id:" + checkFileInfoDTO.getDataSourceId(),
                    getDefaultCode(), tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getMessage());
        }
        if (DBKeywordUtil.isDBKeyword(checkFileInfoDTO.getTableName(), dataSourceVO.getType())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_IS_KEYWORD.getCode(),
                    String.format(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_IS_KEYWORD.getMessage(),
                            checkFileInfoDTO.getTableName()), true);
        }
        //检查是否已存在
        List<ResFileInfoTablePO> list = resFileInfoTableDao.getTableByNameAndDataSourceId(
                checkFileInfoDTO.getDataSourceId(), checkFileInfoDTO.getTableName(), checkFileInfoDTO.getFileTableId());
        if (list != null && list.size() > 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_EXISTS.getCode(),
                    String.format(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_EXISTS.getMessage(),
                            checkFileInfoDTO.getTableName()), true);
        }
        // 检查数据库表是否已存在
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        // DataStructProvider.getDataBaseProvider takes a DTO, so the VO is copied by property
        // name. A non-zero code from it is returned unchanged with its message.
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        // The live-table test comes last because it needs a database connection; a table found
        // there returns the same NAME_EXISTS error as a record clash.
        if (checkHaveFileTableNameInDB(dataStructProvider, checkFileInfoDTO.getTableName())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_EXISTS.getCode(),
                    String.format(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_NAME_EXISTS.getMessage(),
                            checkFileInfoDTO.getTableName()), true);
        }
        // Reaching here means no clash was found, so the result is success with false.
        return ResultEntity.successMessage(false);
    }

    /**
     * 新增文件字段
     *
     * @param userId         用户id
     * @param organizationId 组织机构id
     * @return 是否成功
     */
    @Override
    public boolean addFileInfoField(Long fileTableId, Long userId, Long organizationId) {
        // Double-brace list: an anonymous ArrayList subclass whose initializer adds the built-in
        // fields in a fixed sequence, with order running 1 to 24 through the local counter.
        // fileTableId, userId and organizationId are captured from the method, and each row gets
        // its own WorkerId id. The ID row is the only one built with the longer constructor.
        List<ResFileInfoFieldPO> addFileInfoFields = new ArrayList<ResFileInfoFieldPO>() {
            {
                int order = 1;
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID),
                        "主键", "Long", FIELD_LENGTH_20, 0, 1, 1, 1, order++,
                        "", userId, organizationId));//主键，系统内置
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.GROUP_ID),
                        "文件共享分组", "Long", FIELD_LENGTH_20, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH),
                        "文件存储路径", "String", FIELD_LENGTH_4000, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.RELATIVE_PATH),
                        "文件存储相对路径", "String", FIELD_LENGTH_4000, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.NAME),
                        "文件名称不带扩展名", "String", FIELD_LENGTH_500, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.EXT),
                        "文件扩展名", "String", FIELD_LENGTH_50, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME),
                        "文件名称带扩展名", "String", FIELD_LENGTH_500, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.STORAGE_NAME),
                        "文件磁盘存储名称", "String", FIELD_LENGTH_500, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SIZE),
                        "文件大小", "Long", FIELD_LENGTH_20, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SUMMARY),
                        "摘要", "String", FIELD_LENGTH_4000, 0, 1, 0, order++, userId, organizationId));
                // Date-time fields carry a null length here and in createFileInfoDbTable, leaving
                // the size to the database type.
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME),
                        "创建日期", "DateTime", null, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME),
                        "修改日期", "DateTime", null, 0, 1, 0, order++, userId, organizationId));
                // The creation year is stored as a 4-character string.
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATE_YEAR),
                        "创建年", "String", 4, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_ID),
                        "创建者Id", "String", FIELD_LENGTH_50, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_NAME),
                        "创建者名称", "String", FIELD_LENGTH_50, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.VISITED_COUNT),
                        "访问次数", "Int", FIELD_LENGTH_10, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CURRENT_DIR_PATH),
                        "当前所属逻辑目录路径", "String", FIELD_LENGTH_2000, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.HISTORY_DIR_PATH),
                        "历史所属逻辑目录路径", "String", FIELD_LENGTH_2000, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE),
                        "访问日期", "DateTime", null, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_TYPE),
                        "访问类型", "Int", FIELD_LENGTH_10, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE),
                        "删除标识", "Int", 1, 1, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.HASHCODE),
                        "文件hash码", "String", FIELD_LENGTH_500, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SYNC_STATUS),
                        "数据同步状态", "Int", 1, 0, 1, 0, order++, userId, organizationId));
                add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SERVER_MODE),
                        "文件服务器存储模式", "Int", 1, 0, 1, 0, order++, userId, organizationId));
            }
        };
        // 添加数据表主键id
        if (DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode)) {
            // DBID is appended after the 24 built-in rows, so its order is size()+1 = 25. In GUID
            // mode it is a String of 36, otherwise a Long of 20, matching the column built in
            // createFileInfoDbTable.
            addFileInfoFields.add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID),
                    "数据表主键id", "String", FIELD_LENGTH_36, 0, 1, 0, addFileInfoFields.size() + 1, userId, organizationId));

        } else {
            addFileInfoFields.add(new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId, SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID),
                    "数据表主键id", "Long", FIELD_LENGTH_20, 0, 1, 0, addFileInfoFields.size() + 1, userId, organizationId));
        }
        // All 25 rows go in one batch insert, and success is any positive count returned by it.
        int count = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class)
                .insertFileInfoFieldList(addFileInfoFields);
        return count > 0 ? true : false;
    }

    /**
     * 编辑文件表信息
     *
     * @param updateFileInfoTableDTO 编辑文件表参数
     * @return ResultEntity
     */
    @Override
    public ResultEntity<Boolean> updateFileInfoTable(UpdateFileInfoTableDTO updateFileInfoTableDTO, String tokenId) {
        // Checks run in order: Chinese name length, description length, then code presence. The
        // code must be non-empty even when unchanged, because checkFileTableCodeExist compares it
        // with equals.
        if (!StringUtils.isEmpty(updateFileInfoTableDTO.getFileTableCnName()) &&
                updateFileInfoTableDTO.getFileTableCnName().length() > CN_NAME_MAX_LENGTH) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CN_NAME_EXCEEDS_HUNDRED.getCode(),
                    CN_NAME_OVERLONG_MSG);
        }
        if (!StringUtils.isEmpty(updateFileInfoTableDTO.getDescription()) &&
                updateFileInfoTableDTO.getDescription().length() > DESCRIPTION_MAX_LENGTH) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_REMARK_EXCEEDS_FIVE_HUNDRED.getCode(),
                    DESCRIPTION_OVERLONG_MSG);
        }
        if (StringUtils.isEmpty(updateFileInfoTableDTO.getFileTableCode())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_IS_NULL.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_IS_NULL.getMessage());
        }
        // A fresh PO, so only the fields set below are non-null on the update object; table name
        // and data source are set on it only when they change.
        ResFileInfoTablePO updateFileInfoTablePO = new ResFileInfoTablePO();
        ResFileInfoTablePO resFileInfoTablePO = ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class)
                .selectFileInfoTable(updateFileInfoTableDTO.getFileTableId());
        //检查编码是否存在
        if (checkFileTableCodeExist(resFileInfoTablePO, updateFileInfoTableDTO)) {
            // The code check runs before the existence test. checkFileTableCodeExist returns false
            // for a null row, so an unknown id falls through to NO_EXISTS at the end.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_EXIST.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_TABLE_CODE_EXIST.getMessage());
        }

        // A missing row or one flagged deleted gets FILE_INFO_TABLE_NO_EXISTS. The effective data
        // source is the requested one, else the stored one; both null returns DATA_SOURCE_IS_NULL.
        if (resFileInfoTablePO != null && !DCConst.TRUE.equals(resFileInfoTablePO.getIsDelete())) {
            Long dataSourceId = updateFileInfoTableDTO.getDataSourceId() != null ? updateFileInfoTableDTO.getDataSourceId()
                    : resFileInfoTablePO.getDataSourceId();
            if (dataSourceId == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_IS_NULL.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_DATA_SOURCE_IS_NULL.getMessage());
            }
            // A change needs a non-empty new name that differs, or a non-null data source id that
            // differs; an empty name or a null id keeps the current value.
            boolean fileTableNameChange = !StringUtils.isEmpty(updateFileInfoTableDTO.getFileTableName())
                    && !updateFileInfoTableDTO.getFileTableName().equals(resFileInfoTablePO.getFileTableName());
            boolean dataSourceIdChange = updateFileInfoTableDTO.getDataSourceId() != null
                    && !updateFileInfoTableDTO.getDataSourceId().equals(resFileInfoTablePO.getDataSourceId());
            if (fileTableNameChange || dataSourceIdChange) {
                // 检查是否已同步数据库
                ResultEntity<Boolean> resultEntity = fileTableIsSync(resFileInfoTablePO, tokenId);
                // Renaming or moving is only allowed before the physical table exists.
                // fileTableIsSync receives the stored row, so it looks for the old name under the
                // old data source and returns an error code when that table is there.
                if (resultEntity.getCode() != 0) {
                    return resultEntity;
                }

                //检查英文名是否已存在
                String newFileTableName = !StringUtils.isEmpty(updateFileInfoTableDTO.getFileTableName()) ?
                        updateFileInfoTableDTO.getFileTableName() : resFileInfoTablePO.getFileTableName();
                // Uniqueness is checked for the effective name in the effective data source,
                // excluding this table's id. Example: moving table "t1" to data source 5 with no
                // new name checks "t1" under 5.
                List<ResFileInfoTablePO> list = ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class)
                        .getTableByNameAndDataSourceId(dataSourceId, newFileTableName, updateFileInfoTableDTO.getFileTableId());
                if (list.size() > 0) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_NEW_FILE_TABLE_EN_NAME_EXISTS.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_NEW_FILE_TABLE_EN_NAME_EXISTS.getMessage());
                }

                // 检查数据库实例是否合法
                DataSourceVO dataSourceVO = null;
                if (dataSourceId != null) {
                    // dataSourceId is non-null here because of the earlier check, so the remote
                    // lookup always runs; a null result gives GET_CONFIG_DB_FAILED.
                    dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, getDefaultCode(), tokenId).getObj();
                }
                if (dataSourceVO == null) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_FAILED.getMessage());
                }
                // 校验是否数据库关键字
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
                //校验需要新建的表名在数据源实例下是否存在
                DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
                // The target database must not already hold a table of the new name. Only after
                // every check passes are the changed name and data source copied onto the update
                // object.
                if (checkHaveFileTableNameInDB(dataStructProvider, newFileTableName)) {
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EXISTS_IN_DATA_SOURCE.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EXISTS_IN_DATA_SOURCE.getMessage());
                }
                if (fileTableNameChange) updateFileInfoTablePO.setFileTableName(updateFileInfoTableDTO.getFileTableName());
                if (dataSourceIdChange) updateFileInfoTablePO.setDataSourceId(updateFileInfoTableDTO.getDataSourceId());
            }

            // These fields are set from the DTO as given on every update, whether or not they
            // changed.
            updateFileInfoTablePO.setFileTableId(updateFileInfoTableDTO.getFileTableId());
            updateFileInfoTablePO.setFileTableCode(updateFileInfoTableDTO.getFileTableCode());
            updateFileInfoTablePO.setFileTableOrder(updateFileInfoTableDTO.getFileTableOrder());
            updateFileInfoTablePO.setFileTableCnName(updateFileInfoTableDTO.getFileTableCnName());
            updateFileInfoTablePO.setDescription(updateFileInfoTableDTO.getDescription());
            updateFileInfoTablePO.setUpdateTime(new Date());
            if (ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class)
                    .updateFileInfoTableSelective(updateFileInfoTablePO) > 0) {
                // The audit text is built against the pre-update row and lists only a changed
                // English name and a changed Chinese name, each ending with ";".
                StringBuilder logInfo = new StringBuilder("修改文件信息表 ");
                if (!StringUtils.isEmpty(updateFileInfoTableDTO.getFileTableName()) &&
                        !updateFileInfoTableDTO.getFileTableName().equals(resFileInfoTablePO.getFileTableName())) {
                    logInfo.append("文件信息表英文名:【").append(resFileInfoTablePO.getFileTableName()).append("】" +
                            "修改为").append("【").append(updateFileInfoTableDTO.getFileTableName()).append("】;");
                }
                if (!StringUtils.isEmpty(updateFileInfoTableDTO.getFileTableCnName()) &&
                        !updateFileInfoTableDTO.getFileTableCnName().equals(resFileInfoTablePO.getFileTableCnName())) {
                    logInfo.append("文件信息表中文名:【").append(resFileInfoTablePO.getFileTableCnName()).append("】" +
                            "修改为").append("【").append(updateFileInfoTableDTO.getFileTableCnName()).append("】;");
                }
                // Dropping the last character removes the final ";" when a change was listed, or
                // the trailing space of the prefix when none was. Example: with no name change,
                // "修改文件信息表 " becomes "修改文件信息表".
                logSystemInfo(logInfo.substring(0, logInfo.length() - 1), getDefaultCode(), tokenId);
                return ResultEntity.successMessage(true);
            }
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_UPDATE_FILE_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_UPDATE_FILE_TABLE_FAILED.getMessage());
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(),
                StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage());
    }

    /**
     * True when another table already uses the new code. An unknown table or an unchanged code
     * returns false without a query, and the table's own id is passed so the table is not matched
     * against itself.
     */
    private boolean checkFileTableCodeExist(ResFileInfoTablePO fileInfoTablePO, UpdateFileInfoTableDTO updateFileInfoTableDTO) {
        if (fileInfoTablePO == null) {
            return false;
        }
        //编码无修改，则不用查询
        if (updateFileInfoTableDTO.getFileTableCode().equals(fileInfoTablePO.getFileTableCode())) {
            // getFileTableCode() is non-null here because updateFileInfoTable returns early on an
            // empty code.
            return false;
        }
        List<ResFileInfoTablePO> fileTableList = ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class)
                .getFileTableByCode(updateFileInfoTableDTO.getFileTableCode(), fileInfoTablePO.getFileTableId());
        if (fileTableList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Success means not synced; its data is always false, and callers read only the code. A record
     * without a name or data source counts as not synced with no remote call. A missing data
     * source, a provider failure or an existing table each return an error, and any exception
     * becomes CHECK_TABLE_SYNC_FAILED.
     */
    private ResultEntity<Boolean> fileTableIsSync(ResFileInfoTablePO fileInfoTablePO, String tokenId) {
        if (fileInfoTablePO.getFileTableName() == null || fileInfoTablePO.getDataSourceId() == null) {
            return ResultEntity.successMessage(false);
        }
        try {
            // 如果数据库表不存在，说明没有同步
            DataSourceVO dataSourceVO = null;
            if (fileInfoTablePO.getDataSourceId() != null) {
                dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(
                        fileInfoTablePO.getDataSourceId(), getDefaultCode(), tokenId).getObj();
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
            DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
            // The Boolean is unboxed by the if below, so a null from the provider throws and is
            // caught as CHECK_TABLE_SYNC_FAILED.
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

    /**
     * 删除文件信息表
     *
     * @param deleteFileTableDTO 删除参数
     * @param tokenId Token ID
     * @return ResultEntity
     */
    @Override
    public ResultEntity<Object> delFileInfoTable(DeleteFileTableDTO deleteFileTableDTO, String tokenId) {
        // The request is rejected when the delete field is not fileTableId or no keys are
        // given. Only the first key is deleted, any others are ignored, and that key must hold a
        // Long for the cast.
        if (!"fileTableId".equalsIgnoreCase(deleteFileTableDTO.getDeleteField())
                || CollectionUtils.isEmpty(deleteFileTableDTO.getSelectKeys())) {
            return ResultEntity.errorMessage(-1, "删除文件表参数不正确");
        }
        return delFileInfoTable(deleteFileTableDTO.getDirectoryId(), (Long) deleteFileTableDTO.getSelectKeys().get(0), tokenId);
    }

    /**
     * 删除文件信息表
     *
     * @param directoryId 目录Id
     * @param fileTableId 文件表Id
     * @param tokenId Token ID
     * @return ResultEntity
     */
    @Override
    public ResultEntity<Object> delFileInfoTable(Long directoryId, Long fileTableId, String tokenId) {
        // The provider cache and the name list are new for each call and are filled by the private
        // delete. The audit entry is written only when a name was recorded, which does not happen
        // for a table already missing or flagged deleted, yet the delete message is still
        // published in that case.
        List<String> deletedTableCnNames = new ArrayList<>();
        Map<Long, DataStructProvider> providerMap = new HashMap<>();
        boolean success = delFileInfoTable(fileTableId, providerMap, deletedTableCnNames, tokenId);
        if (success) {
            if (!deletedTableCnNames.isEmpty()) {
                StringBuilder logInfo = new StringBuilder();
                logInfo.append("删除文件信息表 文件信息表【").append(deletedTableCnNames.get(0)).append("】");
                logSystemInfo(logInfo.toString(), getDefaultCode(), tokenId);
            }
            DeleteFileTableMsg msg = new DeleteFileTableMsg();
            msg.setDirectoryId(directoryId);
            msg.setFileTableId(fileTableId);
            msg.setTokenId(tokenId);
            msg.setPlatCode(getDefaultCode());
            // The DC.Resource.deleteFileTable message carries the directory id here; the entity
            // variant below sends the same topic with an entity id instead.
            RabbitMQUtil.publish("DC.Resource.deleteFileTable", msg);
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.errorMessage(-1, "删除文件表失败");
        }
    }

    /**
     * 删除文件信息表
     *
     * @param entityId 实体Id(管理)
     * @param fileTableId 文件表Id
     * @param tokenId Token ID
     * @return ResultEntity
     */
    @Override
    public ResultEntity<Object> delFileInfoTableByEntityId(Long entityId, Long fileTableId, String tokenId) {
        // Same flow as the directory-based delete, differing only in the id put on the published
        // message.
        List<String> deletedTableCnNames = new ArrayList<>();
        Map<Long, DataStructProvider> providerMap = new HashMap<>();
        boolean success = delFileInfoTable(fileTableId, providerMap, deletedTableCnNames, tokenId);
        if (success) {
            if (!deletedTableCnNames.isEmpty()) {
                StringBuilder logInfo = new StringBuilder();
                logInfo.append("删除文件信息表 文件信息表【").append(deletedTableCnNames.get(0)).append("】");
                logSystemInfo(logInfo.toString(), getDefaultCode(), tokenId);
            }
            DeleteFileTableMsg msg = new DeleteFileTableMsg();
            msg.setEntityId(entityId);
            msg.setFileTableId(fileTableId);
            msg.setTokenId(tokenId);
            msg.setPlatCode(getDefaultCode());
            RabbitMQUtil.publish("DC.Resource.deleteFileTable", msg);
            return ResultEntity.successMessage(true);
        } else {
            return ResultEntity.errorMessage(-1, "删除文件表失败");
        }
    }

    /**
     * Returns true when the table is missing or already flagged deleted, so repeated deletes
     * succeed. Returns false, with no record changed, when the data source cannot be fetched, the
     * provider cannot be built or the physical drop fails.
     */
    private boolean delFileInfoTable(Long fileTableId, Map<Long, DataStructProvider> providerMap, List<String> deletedTableCnNames, String tokenId) {
        ResFileInfoTablePO fileInfoTablePO = ServiceUtil
                .getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class)
                .selectFileInfoTable(fileTableId);
        if (fileInfoTablePO == null || DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {
            return true;
        }

        //删除数据库表
        if (fileInfoTablePO.getDataSourceId() != null) {
            // 获取已创建的数据库实例
            DataStructProvider dataStructProvider;
            // Providers are cached by data source id in the caller's map, so several deletes
            // sharing one map build each provider once; the public callers pass a new map per
            // call.
            if (providerMap.containsKey(fileInfoTablePO.getDataSourceId())) {
                dataStructProvider = providerMap.get(fileInfoTablePO.getDataSourceId());
            } else {
                DataSourceVO dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(
                        fileInfoTablePO.getDataSourceId(), getDefaultCode(), tokenId).getObj();
                if (dataSourceVO == null) {
                    logErrorInfo(null, "文件信息表【" + fileInfoTablePO.getFileTableName() +
                                    "】删除失败，根据Id获取配置的数据库实例失败，数据源id:【" + fileInfoTablePO.getDataSourceId() + "】",
                            getDefaultCode(), tokenId);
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
            // The physical table is dropped only when it exists and holds no rows. Example: a
            // table with 3 rows stays in the database, while the directory links and the record
            // are still removed and true is returned. Row counting is skipped when the table is
            // absent.
            boolean isExistsTable = dataStructProvider.isExistsTable(fileInfoTablePO.getFileTableName());
            boolean haveTableData = isExistsTable && dataStructProvider.getTableDataCount(fileInfoTablePO.getFileTableName()) > 0;
            if (isExistsTable && !haveTableData) {
                //先删除文件信息表数据库表，成功后再更新数据库状态。
                boolean isSuccess = delFileInfoDbTable(dataStructProvider, fileInfoTablePO.getFileTableName());
                // The drop runs before any record change, so a failed drop leaves the record and
                // its links untouched.
                if (!isSuccess) {
                    logErrorInfo(null, "文件信息表【" + fileInfoTablePO.getFileTableName() + "】删除失败，删除物理表失败",
                            getDefaultCode(), tokenId);
                    return false;
                } else {
                    try {
                        // The history table uses the "_history" suffix. Its drop result is ignored
                        // and any exception is only logged, so a leftover history table does not
                        // fail the delete.
                        String historyTableName = getHistoryTableName(fileInfoTablePO.getFileTableName());
                        delFileInfoDbTable(dataStructProvider, historyTableName);
                    } catch (Exception e) {
                        logErrorInfo(ExceptionUtil.getStackTraceMsg(e),
                                "文件信息表【" + fileInfoTablePO.getFileTableName() + "】删除物理表成功, 但是删除历史表失败",
                                getDefaultCode(), tokenId);
                    }
                }
            }
        }
        //更新指向文件表id数据库
        List<MetadataDirectoryPO> applyEntityListOfFileTable = getApplyEntityListOfFileTable(fileInfoTablePO.getFileTableId());
        // Every directory pointing at this table has its link cleared, one DAO call per directory,
        // before the record is deleted.
        if (applyEntityListOfFileTable.size() > 0) {
            IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
            for (MetadataDirectoryPO item : applyEntityListOfFileTable) {
                metadataDao.delFileTableId(item.getDirectoryId());
            }
        }
        ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class)
                .deleteFileInfoTable(fileTableId);
        // The Chinese name is recorded only after the delete call, for the caller's audit entry.
        deletedTableCnNames.add(fileInfoTablePO.getFileTableCnName());
        return true;
    }

    /**
     * Example: "file_doc" gives "file_doc_history".
     */
    private String getHistoryTableName(String fileTableName) {
        return fileTableName + "_history";
    }

    /**
     * 根据目录Id获取文件信息表
     *
     * @param directoryId 目录Id
     * @return ResultEntity<ResFileInfoTableVO>
     */
    @Override
    public ResultEntity<FileInfoTableVO> getFileTableByDirId(Long directoryId) {
        // A match is copied into a FileInfoTableVO by property name; no match returns
        // NO_SEARCH_FILE_INFO.
        ResFileInfoTablePO fileInfoTable = ServiceUtil
                .getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class)
                .getFileTableByDirId(directoryId);
        if (fileInfoTable != null) {
            FileInfoTableVO fileInfoTableVO = new FileInfoTableVO();
            BeanUtils.copyProperties(fileInfoTable, fileInfoTableVO);
            return ResultEntity.successMessage(fileInfoTableVO);
        }
        return ResultEntity
                .errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_SEARCH_FILE_INFO.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_NO_SEARCH_FILE_INFO.getMessage());
    }

    /**
     * 根据文件表Id获取文件信息表
     *
     * @param fileTableId 文件表Id
     * @return ResultEntity<ResFileInfoTableVO>
     */
    @Override
    public ResultEntity<FileInfoTableVO> getFileTableById(Long fileTableId) {
        // Same as the directory lookup, but keyed by table id.
        ResFileInfoTablePO fileInfoTable = ServiceUtil
                .getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class)
                .getFileTableById(fileTableId);
        if (fileInfoTable != null) {
            FileInfoTableVO fileInfoTableVO = new FileInfoTableVO();
            BeanUtils.copyProperties(fileInfoTable, fileInfoTableVO);
            return ResultEntity.successMessage(fileInfoTableVO);
        }
        return ResultEntity
                .errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_SEARCH_FILE_INFO.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_NO_SEARCH_FILE_INFO.getMessage());
    }

    /**
     * 保存文件表Id
     *
     * @param directoryId 目录Id
     * @param fileTableId 文件表Id
     * @return ResultEntity
     */
    @Override
    public ResultEntity<Boolean> saveFileTableId(Long directoryId, Long fileTableId, String tokenId) {
        // Binds a file table to a directory when fileTableId is given, or clears the binding when
        // it is null. The directory must hold at least one metadata entity; only the first one is
        // used for the interface check and the audit text.
        IMetadataDao metadataDao = ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class);
        IResourceFileInfoTableDao resFileInfoTableDao =
                ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        // 业务目录id对应的表
        List<MetadataEntityPO> metadataEntitys = metadataDao.selectMetadataEntityByDirectoryId(directoryId);
        if (metadataEntitys.size() > 0) {
            // 业务目录
            MetadataDirectoryPO metadataDirectoryPO = metadataDao.selectDirectoryByDirectoryId(directoryId);
            // A directory row that is missing while entities exist returns
            // DATA_DIRECTORY_NOT_EXISTS.
            if (metadataDirectoryPO == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_DIRECTORY_NOT_EXISTS.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_DATA_DIRECTORY_NOT_EXISTS.getMessage());
            }
            // The previous table id is kept before any update, so the unbind audit can name the
            // table that was detached.
            Long oldFileId = metadataDirectoryPO.getFileTableId();
            // Any interface referencing the first entity blocks both binding and unbinding.
            // Example: references from interfaces named A and B give a message naming 【A、B】.
            ResultEntity<List<InterfaceEntityRelationVO>> resultEntity = dataInterfaceClient
                    .getInterfaceEntityRelation(metadataEntitys.get(0).getEntityId(), getDefaultCode(), tokenId);
            if (resultEntity.getCode() != 0) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_INTERFACE_REFERENCE_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_GET_INTERFACE_REFERENCE_FAILED.getMessage());
            }
            if (resultEntity.getObj().size() > 0) {
                List<String> relationNameList = resultEntity.getObj().stream().map(InterfaceEntityRelationVO::getInterfaceName).collect(Collectors.toList());
                String message = "此数据表应用于接口【" + Joiner.on("、").join(relationNameList) + "】，请先删除数据表在接口中的应用";
                return ResultEntity.errorMessage(
                        StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_APPLY_INTERFACE_FIRST_DELETE.getCode(), message);
            }
            //更新文件表Id数据库
            if (fileTableId != null) {
                // Binding writes the new id and update time to the directory row; unbinding uses
                // delFileTableId instead.
                metadataDirectoryPO.setFileTableId(fileTableId);
                metadataDirectoryPO.setUpdateTime(new Date());
                metadataDao.updateMetadataDirectory(metadataDirectoryPO);
            } else {
                metadataDao.delFileTableId(directoryId);
            }
            StringBuilder logInfo = new StringBuilder();
            if (null != fileTableId) {
                // The audit names the table by Chinese name, falling back to the English name when
                // the Chinese name is null. The wording says 数据资源 on the "Manage" platform and 数据表
                // elsewhere, and no entry is written when the table row is not found.
                ResFileInfoTablePO fileTable = resFileInfoTableDao.getFileTableById(fileTableId);
                if (fileTable != null) {
                    String fileName =
                            fileTable.getFileTableCnName() != null ? fileTable.getFileTableCnName() : fileTable.getFileTableName();
                    if ("Manage".equals(getDefaultCode())) {
                        logInfo.append("选择文件信息表 数据资源【");
                    } else {
                        logInfo.append("选择文件信息表 数据表【");
                    }
                    logInfo.append(metadataEntitys.get(0).getEntityName()).append("】")
                            .append("选择文件信息表【").append(fileName).append("】");
                }
            } else {
                ResFileInfoTablePO fileTable = resFileInfoTableDao.getFileTableById(oldFileId);
                if (fileTable != null) {
                    String fileName =
                            fileTable.getFileTableCnName() != null ? fileTable.getFileTableCnName() : fileTable.getFileTableName();
                    if ("Manage".equals(getDefaultCode())) {
                        logInfo.append("取消文件信息表 数据资源【");
                    } else {
                        logInfo.append("取消文件信息表 数据表【");
                    }
                    logInfo.append(metadataEntitys.get(0).getEntityName()).append("】")
                            .append("取消文件信息表【").append(fileName).append("】");
                }
            }
            if (logInfo.length() > 0) {
                logSystemInfo(logInfo.toString(), getDefaultCode(), tokenId);
            }
            return ResultEntity.successMessage(true);
        }
        return ResultEntity
                .errorMessage(StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_NO_FOUND_DATA_RESOURCE_ENTITY.getMessage());
    }

    /**
     * Thin wrappers over the provider's drop and rename; each returns the provider's boolean
     * unchanged.
     */
    private boolean delFileInfoDbTable(DataStructProvider dataStructProvider, String fileTableName) {
        return dataStructProvider.dropTable(fileTableName);
    }

    public boolean renameFileInfoDbTable(DataStructProvider dataStructProvider, String oldFileTableName, String newFileTableName) {
        return dataStructProvider.renameTableName(oldFileTableName, newFileTableName);
    }

    /**
     * Builds the physical table from the fixed built-in column list without reading stored field
     * rows. Column types come from one remote metadata-type list; when that call fails or is
     * empty, the whole result is logged as JSON and CREATE_DATA_SOURCE_PHYSICAL_TABLE_FAILED is
     * returned.
     */
    public ResultEntity<Boolean> createFileInfoDbTable(DataStructProvider dataStructProvider, String fileTableName, String tokenId) {
        // 初始化创建数据表时的系统字段
        ResultEntity<List<MetadataTypeVO>> result = dataStandardClient.getMetadataTypeList(getDefaultCode(), tokenId);
        if (result.getCode() == 0 && !CollectionUtils.isEmpty(result.getObj())) {
            Map<String, MetadataTypeVO> metaTypeMap = new HashMap<>();
            // Types are keyed by data type name, and a duplicate name keeps the last entry. A name
            // absent from the list makes metaTypeMap.get return null for that column's type.
            result.getObj().forEach(metadataTypeVO -> metaTypeMap.put(metadataTypeVO.getDataTypeName(), metadataTypeVO));
            // Columns follow the same sequence and lengths as addFileInfoField. ID, and DBID in
            // Long mode, use length 0 while SIZE uses 20. ID is the only column whose last
            // argument is 1; IS_DELETE and SYNC_STATUS are the only ones with 0 in the argument
            // before it.
            List<ColumnParamDTO> columns = new ArrayList<ColumnParamDTO>() {
                {
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID),
                            metaTypeMap.get("Long"), 0, null, 0, 1));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.GROUP_ID),
                            metaTypeMap.get("Long"), 0, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.PATH),
                            metaTypeMap.get("String"), COLUMN_LENGTH_4000, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.RELATIVE_PATH),
                            metaTypeMap.get("String"), COLUMN_LENGTH_4000, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.NAME),
                            metaTypeMap.get("String"), COLUMN_LENGTH_500, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.EXT),
                            metaTypeMap.get("String"), COLUMN_LENGTH_50, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.FULL_NAME),
                            metaTypeMap.get("String"), COLUMN_LENGTH_500, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.STORAGE_NAME),
                            metaTypeMap.get("String"), COLUMN_LENGTH_500, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SIZE),
                            metaTypeMap.get("Long"), COLUMN_LENGTH_20, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SUMMARY),
                            metaTypeMap.get("String"), COLUMN_LENGTH_4000, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME),
                            metaTypeMap.get("DateTime"), null, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME),
                            metaTypeMap.get("DateTime"), null, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATE_YEAR),
                            metaTypeMap.get("String"), 4, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_ID),
                            metaTypeMap.get("String"), COLUMN_LENGTH_50, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CREATER_NAME),
                            metaTypeMap.get("String"), COLUMN_LENGTH_50, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.VISITED_COUNT),
                            metaTypeMap.get("Int"), COLUMN_LENGTH_10, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.CURRENT_DIR_PATH),
                            metaTypeMap.get("String"), COLUMN_LENGTH_2000, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.HISTORY_DIR_PATH),
                            metaTypeMap.get("String"), COLUMN_LENGTH_2000, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE),
                            metaTypeMap.get("DateTime"), null, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_TYPE),
                            metaTypeMap.get("Int"), COLUMN_LENGTH_10, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.IS_DELETE),
                            metaTypeMap.get("Int"), 1, null, 0, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.HASHCODE),
                            metaTypeMap.get("String"), COLUMN_LENGTH_500, null, 1, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SYNC_STATUS),
                            metaTypeMap.get("Int"), 1, null, 0, 0));
                    add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SERVER_MODE),
                            metaTypeMap.get("Int"), 1, null, 1, 0));
                }
            };
            // DBID follows primaryKeyMode as in addFileInfoField: a String of 36 in GUID mode, a
            // Long with length 0 otherwise.
            boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
            if (isGuid) {
                // 添加数据表主键id
                columns.add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID),
                        metaTypeMap.get("String"), COLUMN_LENGTH_36,
                        null, 1, 0));
            } else {
                // 添加数据表主键id
                columns.add(new ColumnParamDTO(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID),
                        metaTypeMap.get("Long"), 0,
                        null, 1, 0));
            }
            // 创建表
            TableParamDTO table = new TableParamDTO();
            // The schema comes from the provider's current data source, and the provider's
            // createTable result is returned as is.
            table.setTableName(fileTableName);
            table.setColumns(columns);
            table.setSchemaName(dataStructProvider.currentDataSource.getDbSchema());
            return dataStructProvider.createTable(table, true);
        }
        logErrorInfo(null, "创建 数据源 物理表失败! 获取全部数据元列表失败! 返回信息: " + JSON.toJSONString(result), getDefaultCode(), tokenId);
        return ResultEntity.errorMessage(
                StatusCodeEnum.DATA_RESOURCE_CREATE_DATA_SOURCE_PHYSICAL_TABLE_FAILED.getCode(),
                StatusCodeEnum.DATA_RESOURCE_CREATE_DATA_SOURCE_PHYSICAL_TABLE_FAILED.getMessage());
    }


    /**
     * Backfills history tables for every file table; the DAO gets an empty param map, so no
     * authority or query filter applies. Rows flagged deleted, rows without a data source, rows
     * whose data source is missing or flagged deleted, and provider failures (through continue)
     * are skipped uncounted. Exceptions are logged and counted as failures. Example: five rows
     * with three saved, one deleted and one throwing give successCount 3 and failCount 1.
     */
    @Override
    public ResultEntity<Map<String, Integer>> handleOldDateForHistoryTable(String platCode, String tokenId) {
        Map<String, Integer> result = new HashMap<>();
        IResourceFileInfoTableDao resFileInfoTableDao = ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class);
        Map<String, Object> param = new HashMap<>();
        List<ResFileInfoTablePO> fileInfoTableVOList = resFileInfoTableDao.selectFileInfoTableList(param);
        Integer successCount = 0;
        Integer failCount = 0;
        if (fileInfoTableVOList != null && !fileInfoTableVOList.isEmpty()) {
            for (ResFileInfoTablePO fileInfoTablePO : fileInfoTableVOList) {
                try {
                    if (fileInfoTablePO != null && !DCConst.TRUE.equals(fileInfoTablePO.getIsDelete())) {

                        DataSourceVO dataSourceVO = null;
                        if (fileInfoTablePO.getDataSourceId() != null) {
                            // The data source lookup uses the platCode argument, while the DAO and
                            // the history save use getDefaultCode().
                            dataSourceVO =
                                    dataStandardClient.getDataSourceInfoDoNotDecryptById(
                                            fileInfoTablePO.getDataSourceId(), platCode, tokenId).getObj();
                        }

                        if (dataSourceVO != null && !DCConst.TRUE.equals(dataSourceVO.getIsDelete())) {
                            DataStructProvider dataStructProvider = null;
                            DataSourceDTO dataSourceDTO = new DataSourceDTO();
                            BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                            ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                            if (!getDataBaseProviderRet.getCode().equals(0)) {
                                continue;
                            }
                            dataStructProvider = getDataBaseProviderRet.getObj();
                            historyTableManager.saveHistoryTableForFileTable(dataStructProvider,
                                    fileInfoTablePO.getFileTableId(), fileInfoTablePO.getFileTableName(),
                                    getDefaultCode(), tokenId,
                                    DCConst.DataResourceCategory.RES);
                            successCount++;
                        }
                    }
                } catch (Exception e) {
                    logErrorInfo(ExceptionUtil.getStackTraceMsg(e), "同步文件信息表拉链表失败",
                            getDefaultCode(), tokenId);
                    failCount++;
                }
            }
        }
        result.put("successCount", successCount);
        result.put("failCount", failCount);
        return ResultEntity.successMessage(result);
    }

    /**
     * True when at least one file table record uses the data source.
     */
    @Override
    public ResultEntity<Boolean> checkDataSourceIdApplyFileInfoTable(Long dataSourceId) {
        return ResultEntity.successMessage(
                ServiceUtil.getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class).selectFileInfoTableListCountByDataSourceId(dataSourceId) > 0
        );
    }

    /**
     * used starts false and turns true only when the interface service returns a non-empty list.
     * On the "Apply" platform the directory id is taken as the entity id; elsewhere the first
     * metadata entity of the directory supplies it, and a directory with none returns unused. The
     * interface query always passes DCConst.FALSE and the "Collection" platform code.
     */
    public ResultEntity<FileTableUsageVO> getFileTableUsedInfo(FileTableUsedInfoDTO usedInfoDTO, String platCode, String tokenId) {
        FileTableUsageVO result = new FileTableUsageVO();
        result.setDirectoryId(usedInfoDTO.getDirectoryId());
        result.setUsed(false);
        Long entityId = null;
        if ("Apply".equals(platCode)) {
            entityId = usedInfoDTO.getDirectoryId();
        } else {
            List<MetadataEntityPO> metadataEntityList = ServiceUtil
                    .getMetadataDao(getDefaultCode(), IMetadataDao.class)
                    .selectMetadataEntityByDirectoryId(usedInfoDTO.getDirectoryId());
            if (null != metadataEntityList && metadataEntityList.size() > 0) {
                entityId = metadataEntityList.get(0).getEntityId();
            }
        }
        if (null == entityId) {
            return ResultEntity.successMessage(result);
        }

        List<FileTableUsedInterfaceVO> fileTableUsedInterfaces =
                dataInterfaceClient.fileTableUsedInterface(entityId,
                        usedInfoDTO.getFileTableId(), DCConst.FALSE,
                        "Collection", tokenId).getObj();
        if (CollectionUtils.isEmpty(fileTableUsedInterfaces)) {
            return ResultEntity.successMessage(result);
        }
        result.setUsed(true);
        result.setCollectionInterface(fileTableUsedInterfaces);
        return ResultEntity.successMessage(result);
    }

    /**
     * Resolves the entity as getFileTableUsedInfo does, except that the metadata DAO is chosen by
     * platCode rather than getDefaultCode(). entityId may stay null and is still passed on, and
     * the removal result is not read, so this returns true unless a call throws.
     */
    public ResultEntity<Boolean> deleteFileTableUsage(FileTableUsedInfoDTO usedInfoDTO, String platCode, String tokenId) {
        Long entityId = null;
        if ("Apply".equals(platCode)) {
            entityId = usedInfoDTO.getDirectoryId();
        } else {
            List<MetadataEntityPO> metadataEntityList = ServiceUtil
                    .getMetadataDao(platCode, IMetadataDao.class)
                    .selectMetadataEntityByDirectoryId(usedInfoDTO.getDirectoryId());
            if (null != metadataEntityList && metadataEntityList.size() > 0) {
                entityId = metadataEntityList.get(0).getEntityId();
            }
        }

        dataInterfaceClient.removeInterfaceConfigByFileTableId(entityId, usedInfoDTO.getFileTableId(),
                "Collection", tokenId);
        return ResultEntity.successMessage(true);
    }

    /**
     * Directories whose metadata row points at the file table; delete uses this list to clear
     * those links.
     */
    private List<MetadataDirectoryPO> getApplyEntityListOfFileTable(Long fileTableId) {
        return ServiceUtil.getMetadataDao(getDefaultCode(), IMetadataDao.class)
                .selectDirectoryListByFileTableId(fileTableId);
    }

    /**
     * A null id or a missing data source returns the sync-specific
     * GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED code; otherwise the VO is copied into a DTO for
     * DataStructProvider.
     */
    private ResultEntity<DataSourceDTO> getDataSourcePO(String platCode, Long dataSourceId, String tokenId) {
        DataSourceVO dataSourceVO = null;
        if (dataSourceId != null) {
            dataSourceVO = dataStandardClient.getDataSourceInfoDoNotDecryptById(dataSourceId, platCode, tokenId)
                    .getObj();
        }
        if (dataSourceVO == null) {
            return ResultEntity.errorMessage(
                    StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getMessage());
        }
        DataSourceDTO dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        return ResultEntity.successMessage(dataSourceDTO);
    }

    /**
     * Error entries carry the stack text (which may be null), level LOG_LEVEL_ERROR, log type 0
     * and the module code from HeaderInterceptor, and are published to DC.Standard.log.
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
     * Audit entries use the same topic and fields as error entries, but with level
     * LOG_LEVEL_SYSTEM and no stack text.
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

    /**
     * 同步文件表物理表到数据源方法
     *
     * @param fileTableId 文件表ID
     * @param tokenId     jwt
     * @return 是否成功
     */
    @Override
    public ResultEntity<Boolean> createResTableToDb(Long fileTableId, String tokenId) {
        // Sync order: load the record, require a table name and at least one field row, add
        // missing built-in fields, fetch the data source and provider, then create the table or
        // align its columns. Field statuses and the history table are written only when that step
        // reports no errors.
        ResFileInfoTablePO fileInfoTablePO = ServiceUtil
                .getResFileInfoTableDao(getDefaultCode(), IResourceFileInfoTableDao.class)
                .selectFileInfoTable(fileTableId);
        if (fileInfoTablePO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_FILE_INFO_TABLE_NO_EXISTS.getMessage(), false);
        }
        // An empty English name stops the sync, since every physical operation is keyed by that
        // name.
        if (StringUtil.isEmpty(fileInfoTablePO.getFileTableName())) {
            // 数据项目数据物理表名为空，无法执行同步操作
            return ResultEntity.errorMessage(
                    StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_NO_TABLE_FAILED.getMessage(), false);
        }
        // 获取文件数据项参数
        IResourceFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
        // Field rows are read by table id, and an empty list stops the sync with
        // SYNC_FILE_FIELD_NULL_FAILED.
        List<ResFileInfoFieldPO> fileInfoFieldList = fileInfoFieldDao.selectFileInfoFieldsByFileTableId(fileTableId);
        if (CollectionUtils.isEmpty(fileInfoFieldList)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_NULL_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_NULL_FAILED.getMessage(), false);
        }
        // Runs before the table work, so a field added here is part of the create or alter pass
        // and gets its status set.
        addMissingSysFields(fileInfoFieldList, fileTableId, tokenId);

        // 获取实体数据源信息
        ResultEntity dataSourceResult = getDataSourcePO(getDefaultCode(), fileInfoTablePO.getDataSourceId(), tokenId);
        // A non-zero result is returned as is, carrying the data source error code.
        if (dataSourceResult.getCode() != 0) {
            return dataSourceResult;
        }
        DataSourceDTO dataSourcePO = (DataSourceDTO)dataSourceResult.getObj();
        // 实例化目标数据库
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourcePO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        try {
            String dataBaseType = dataSourcePO.getType();
            // 先判断数据库中物理表是否存在
            Boolean tableIsExists = dataStructProvider.isExistsTable(fileInfoTablePO.getFileTableName());
            StringBuilder sbMsg = new StringBuilder();
            // 目标数据库中物理表字段信息
            TableStructInfoDTO tableStructInfoDTO = getTableStructInfo(dataStructProvider, fileInfoTablePO, dataSourcePO);
            // The live structure is read even when the table is absent, which gives empty maps;
            // the create path does not use it.
            if (!tableIsExists) {
                // 当目标数据源无物理表
                ResultEntity createTableCheck = createTable(dataStructProvider, fileInfoTablePO, tokenId, fileInfoFieldList, dataBaseType, tableIsExists);
                // A missing table is created from the stored field rows; any error code from the
                // history-name check or the creation is returned directly.
                if (!createTableCheck.getCode().equals(0)) {
                    return createTableCheck;
                }
            } else {
                // 当数据库中物理表存在,同步字段
                Map<String, Object> updateInfoItemToDBRet = updateFileFieldToDB(fileInfoFieldList, tableStructInfoDTO, dataStructProvider, fileInfoTablePO, dataSourcePO, getDefaultCode(), tokenId);
                // Per-field failures do not stop the other fields; their names are gathered in
                // sbMsg, the only entry of the returned map read here.
                sbMsg.append(((StringBuilder)updateInfoItemToDBRet.get("sbMsg")));
            }
            // Any failed field becomes an exception, so the status update and the history save are
            // skipped; the catch logs it and returns SYNC_FILE_FIELD_TO_DB_FAILED.
            if (sbMsg.length() > 0) {
                throw new Exception(sbMsg.toString());
            }
            // 修改表字段中同步状态
            for (ResFileInfoFieldPO item : fileInfoFieldList) {
                // Each field is marked synced both in the database, through a PO with only id and
                // status set, and in the in-memory list.
                ResFileInfoFieldPO updateFileInfoFieldPO = new ResFileInfoFieldPO();
                updateFileInfoFieldPO.setFieldId(item.getFieldId());
                updateFileInfoFieldPO.setFieldStatus(DCConst.TRUE);
                fileInfoFieldDao.updateFileInfoFieldSelective(updateFileInfoFieldPO);
                item.setFieldStatus(DCConst.TRUE);
            }
            // The history table is saved after all fields are marked, with the RES data resource
            // category.
            historyTableManager.saveHistoryTableForFileTable(dataStructProvider, fileInfoTablePO.getFileTableId(),
                    fileInfoTablePO.getFileTableName(), getDefaultCode(), tokenId, DCConst.DataResourceCategory.RES);
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "同步文件表字段到数据库方法异常", getDefaultCode(), tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_TO_DB_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_FILE_FIELD_TO_DB_FAILED.getMessage(), false);
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Adds SERVER_MODE when the list lacks it, inserting the row and appending it to the given
     * list. Its order is one past the largest non-null order, or 2 when no row has an order;
     * example: orders 1 to 25 give 26. User and organization come from the token, and any
     * exception is logged and swallowed, so the sync goes on without the field.
     */
    protected void addMissingSysFields(List<ResFileInfoFieldPO> fileInfoFieldList, Long fileTableId, String tokenId) {
        try {
            Set<String> fieldNames = fileInfoFieldList.stream().map(ResFileInfoFieldPO::getFieldName).collect(Collectors.toSet());
            int maxOrder = fileInfoFieldList.stream().map(ResFileInfoFieldPO::getFieldOrder).filter(Objects::nonNull)
                    .max(Integer::compareTo).orElse(1);
            UserInfoDTO userInfo = TokenUtil.getUserInfoByTokenId(tokenId);
            IResourceFileInfoFieldDao fileInfoFieldDao = ServiceUtil.getResFileInfoFieldDao(getDefaultCode(), IResourceFileInfoFieldDao.class);
            if (!fieldNames.contains(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SERVER_MODE))) {
                ResFileInfoFieldPO serverMode = new ResFileInfoFieldPO(WorkerId.getNextId(Long.class), fileTableId,
                        SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.SERVER_MODE),
                        "文件服务器存储模式", "Int", 1, 0, 1, 0, ++maxOrder, userInfo.getUserId(), userInfo.getOrganizationId());
                fileInfoFieldDao.insertFileInfoField(serverMode);
                fileInfoFieldList.add(serverMode);
            }
        } catch (Exception e) {
            LogHelper.error("补充缺失内置字段异常", ExceptionUtil.getStackTraceMsg(e));
        }
    }

    /**
     * Column names are lower-cased as map keys so later lookups ignore case, while fieldList keeps
     * the database spelling. A column counts as primary key when its flag equals DCConst.TRUE, and
     * a null or empty structure gives empty collections, not nulls.
     */
    private TableStructInfoDTO getTableStructInfo(DataStructProvider dataStructProvider, ResFileInfoTablePO fileInfoTable, DataSourceDTO dataSourceDTO) {
        TableStructInfoDTO tableStructInfoDTO = new TableStructInfoDTO();
        Map<String, String> tableStruct = new HashMap<>();
        Map<String, Integer> tableIsNull = new HashMap<>();
        List<String> fieldList = new ArrayList<>();
        List<String> pkFields = new ArrayList<>();
        List<DBColumnDTO> tableStructDt = dataStructProvider.getEntityDbTableStruct(fileInfoTable.getFileTableName(), null);
        if (tableStructDt != null && tableStructDt.size() > 0) {
            tableStructDt.stream().forEach(item -> {
                tableStruct.put(item.getColumnName().toLowerCase(), item.getDataType());
                tableIsNull.put(item.getColumnName().toLowerCase(), item.getIsNullAble());
                fieldList.add(item.getColumnName());
                if (Objects.equals(item.getIsPrimaryKey(), DCConst.TRUE)) {
                    pkFields.add(item.getColumnName());
                }
            });
        }
        tableStructInfoDTO.setFieldList(fieldList);
        tableStructInfoDTO.setPkFields(pkFields);
        tableStructInfoDTO.setTableIsNull(tableIsNull);
        tableStructInfoDTO.setTableStruct(tableStruct);
        return tableStructInfoDTO;
    }

    /**
     * The history table name is checked first, so a name clash blocks creation. tableIsExists is
     * overwritten with the creation result, a false becomes CREATE_DB_TABLE_FAILED, and success
     * carries null data.
     */
    private ResultEntity createTable(DataStructProvider dataStructProvider, ResFileInfoTablePO fileInfoTable,
                                     String tokenId, List<ResFileInfoFieldPO> fileInfoFieldList, String dataBaseType,
                                     Boolean tableIsExists) {
        // 检查历史表是否存在
        ResultEntity<Boolean> checkResult = historyTableManager.checkHistoryTableName(dataStructProvider,
                fileInfoTable.getFileTableName(),
                getDefaultCode(), DCConst.TableType.FILETABLE);
        if (checkResult.getCode() != 0) {
            return checkResult;
        }
        ResultEntity<Boolean> createTableForSysToDbRet = createTableForSysToDb(fileInfoFieldList,
                getDefaultCode(), dataBaseType, dataStructProvider, fileInfoTable, tokenId);
        if (!createTableForSysToDbRet.getCode().equals(0)) {
            return createTableForSysToDbRet;
        }
        tableIsExists = createTableForSysToDbRet.getObj();
        // 当表创建失败时，返回
        if (!tableIsExists) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getMessage(), false);
        }
        return ResultEntity
                .successMessage(null);
    }

    private ResultEntity<Boolean> createTableForSysToDb(List<ResFileInfoFieldPO> fileInfoFieldCol,
                                                        String platCode, String dataBaseType,
                                                        DataStructProvider dataStructProvider,
                                                        ResFileInfoTablePO entity, String tokenId) {
        // noPKCount counts fields flagged primary key other than DBID; longTypeColumnCount counts
        // Long fields, on Oracle only. Every early return comes before createTable, so nothing is
        // created when a rule fails.
        int noPKCount = 0;
        int longTypeColumnCount = 0;
        TableParamDTO table = new TableParamDTO();
        List<ColumnParamDTO> columns = new ArrayList<>();
        // 构造表DTO
        for (int i = 0; i < fileInfoFieldCol.size(); i++) {
            // Only a field named as the ID system field (any case) is passed as primary key to
            // createColumnParamDTO; the field's own primary-key flag feeds only the checks below.
            ResFileInfoFieldPO fieldItem = fileInfoFieldCol.get(i);
            columns.add(createColumnParamDTO(fieldItem, dataBaseType, platCode, tokenId,
                    SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fieldItem.getFieldName()) ? DCConst.TRUE : DCConst.FALSE,
                    fieldItem.getIsRequired()));
            // 判断是否存在主键
            if (Objects.equals(DCConst.TRUE, fieldItem.getIsPrimaryKey())) {
                // For fields flagged primary key: on SQL Server a negative length, shown as (max),
                // is refused; on Oracle a length of 2000 or more, or a Long type, is refused.
                // Example: an Oracle key of length 2000 fails, 1999 passes the length test.
                if ("sqlserver".equalsIgnoreCase(dataBaseType)) {
                    if (fieldItem.getFieldLength() != null && fieldItem.getFieldLength() < 0) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                        fieldItem.getFieldName(), fieldItem.getFieldType() + "(max)"));
                    }
                } else if ("oracle".equalsIgnoreCase(dataBaseType)) {
                    if (fieldItem.getFieldLength() != null && fieldItem.getFieldLength() >= oracleMaxLength) {
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getCode(),
                                String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                        fieldItem.getFieldName(), fieldItem.getFieldType() + "(" + 2000 + ")"));
                    } else if ("Long".equalsIgnoreCase(fieldItem.getFieldType())){
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_PK_FIELD_CANNOT_LONG_FAILED.getCode(),
                                String.format(StatusCodeEnum.DATA_RESOURCE_FIELD_TYPE_CANNOT_SET_PRIMARY.getMessage(),
                                        fieldItem.getFieldName(), "long"));
                    }
                }
                // 主键不为默认主键，则主键个数加1
                if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equals(fieldItem.getFieldName())) {
                    // The base DBID name is compared case-sensitively here, so only an exact match
                    // is left out of the count.
                    noPKCount++;
                }
            }
            //判断是否存在一个及以上大字段类型字段
            if ("oracle".equalsIgnoreCase(dataBaseType) &&
                    "Long".equalsIgnoreCase(fieldItem.getFieldType())) {
                // Example: on Oracle, two Long fields give a count of 2 and fail below; one
                // passes.
                ++longTypeColumnCount;
            }
        }
        //oracle判断是否存在一个及以上大字段类型字段
        if (longTypeColumnCount > 1) {
            return ResultEntity.errorMessage(StatusCodeEnum
                    .DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ONLY_ONE_LONG_TYPE_FIELD_FAILED.getMessage());
        }
        // 若除了默认添加的几个字段，无主键，则同步任务失败
        if (noPKCount == 0) {
            // At least one primary-key field other than DBID is required, or the table is not
            // created.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_PK_FAILED.getMessage());
        }
        // 创建表
        table.setTableName(entity.getFileTableName());
        table.setColumns(columns);
        // 数据库模式名称设置
        table.setSchemaName(dataStructProvider.currentDataSource.getDbSchema());

        return ResultEntity.successMessage(dataStructProvider.createTable(table));
    }

    /**
     * Builds a column from a field row. An isRequired equal to DCConst.FALSE makes the column
     * nullable; any other value, null included, makes it not null. The type is fetched remotely
     * per column by the field's type name, then adjusted for DBID and date fields. Only
     * isPrimaryKey TRUE on the ID field name yields a primary-key column; TRUE on another name
     * only makes it not null.
     */
    public ColumnParamDTO createColumnParamDTO(ResFileInfoFieldPO fileInfoFieldPO, String dbType,
                                               String platCode, String tokenId, Integer isPrimaryKey, Integer isRequired) {
        ColumnParamDTO newColumn = new ColumnParamDTO();
        newColumn.setColumnName(fileInfoFieldPO.getFieldName());
        newColumn.setColumnScale(fileInfoFieldPO.getFieldScale());
        newColumn.setColumnLength(fileInfoFieldPO.getFieldLength());
        // 是否必填
        if (DCConst.FALSE.equals(isRequired)) {
            newColumn.setIsNull(DCConst.TRUE);
        } else {
            newColumn.setIsNull(DCConst.FALSE);
        }
        MetadataTypeVO metadataTypeVO = dataStandardClient.getMetadataTypeByDataTypeName(fileInfoFieldPO.getFieldType(),
                platCode, tokenId).getObj();
        // For DBID, only the type of the matching database kind is replaced with the key type from
        // getPrimaryKeyType; the database kind is matched ignoring case here.
        if (SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(fileInfoFieldPO.getFieldName())) {
            if (dbType.equalsIgnoreCase("postgresql")) {
                metadataTypeVO.setPgsqlDbType(getPrimaryKeyType(dbType, metadataTypeVO.getPgsqlDbType()));
            } else if (dbType.equalsIgnoreCase("dm")) {
                metadataTypeVO.setDm8DbType(getPrimaryKeyType(dbType, metadataTypeVO.getDm8DbType()));
            } else if (dbType.equalsIgnoreCase("kingbase")) {
                metadataTypeVO.setKingBaseDbType(getPrimaryKeyType(dbType, metadataTypeVO.getKingBaseDbType()));
            } else if (dbType.equalsIgnoreCase("mysql")) {
                metadataTypeVO.setMysqlDbType(getPrimaryKeyType(dbType, metadataTypeVO.getMysqlDbType()));
            } else if (dbType.equalsIgnoreCase("sqlserver")) {
                metadataTypeVO.setSqlDbType(getPrimaryKeyType(dbType, metadataTypeVO.getSqlDbType()));
            } else if (dbType.equalsIgnoreCase("oracle")) {
                metadataTypeVO.setOracleDbType(getPrimaryKeyType(dbType, metadataTypeVO.getOracleDbType()));
            }
        }
        // The three date fields get datetime on MySQL and datetime2 on SQL Server, both with
        // length 3. These comparisons are case-sensitive, so "MySQL" keeps the type from the
        // metadata service.
        if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.START_TIME).equalsIgnoreCase(newColumn.getColumnName())
                || SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.LAST_MODIFY_TIME).equalsIgnoreCase(newColumn.getColumnName())
                || SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ACCESS_DATE).equalsIgnoreCase(newColumn.getColumnName())) {
            if ("mysql".equals(dbType)) {
                metadataTypeVO.setMysqlDbType("datetime");
                newColumn.setColumnLength(3);
            } else if ("sqlserver".equals(dbType)) {
                metadataTypeVO.setSqlDbType("datetime2");
                newColumn.setColumnLength(3);
            }
        }
        newColumn.setColumnType(metadataTypeVO);

        if (Objects.equals(DCConst.TRUE, isPrimaryKey)) {
            if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(fileInfoFieldPO.getFieldName())) {
                newColumn.setIsPrimaryKey(DCConst.TRUE);
            } else {
                newColumn.setIsNull(DCConst.FALSE);
                newColumn.setIsPrimaryKey(DCConst.FALSE);
            }
        } else {
            newColumn.setIsPrimaryKey(DCConst.FALSE);
        }
        return newColumn;
    }

    /**
     * The incoming columnType is ignored; the result depends only on dbType and primaryKeyMode.
     * GUID mode gives character varying(36) for postgresql, character(36) for kingbase,
     * varchar(36) for dm, nvarchar(36) for sqlserver and char(36) otherwise; other modes give
     * bigint for every kind. Matching is case-sensitive, so "PostgreSQL" takes the last branch.
     */
    private String getPrimaryKeyType(String dbType, String columnType) {
        boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
        if (dbType.equals("postgresql")) {
            if (isGuid) {
                columnType = "character varying(36)";
            } else {
                columnType = "bigint";
            }
        } else if (dbType.equals("kingbase")) {
            if (isGuid) {
                columnType = "character(36)";
            } else {
                columnType = "bigint";
            }
        } else if (dbType.equals("dm")) {
            if (isGuid) {
                columnType = "varchar(36)";
            } else {
                columnType = "bigint";
            }
        } else if (dbType.equals("sqlserver")) {
            if (isGuid) {
                columnType = "nvarchar(36)";
            } else {
                columnType = "bigint";
            }
        } else {
            if (isGuid) {
                columnType = "char(36)";
            } else {
                columnType = "bigint";
            }
        }
        return columnType;
    }

    /**
     * Sets each field's column description through the provider. The type starts from
     * getColumnType, and in GUID mode DBID is forced to the same 36-character types that
     * getPrimaryKeyType uses; in other modes DBID keeps the mapped type. A false from the provider
     * marks the result false while the loop goes on, and an exception stops the loop, is logged
     * and returns false.
     */
    public Boolean setDBFieldDesc(TableStructInfoDTO tableStructInfoDTO, List<ResFileInfoFieldPO> fileInfoFieldPOList,
                                  DataStructProvider dataStructProvider, String tableName, String platCode, String tokenId) {
        Boolean result = true;
        try {
            // 字段/数据项类型信息
            Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
            for (ResFileInfoFieldPO item : fileInfoFieldPOList) {
                String columnType = getColumnType(tableStruct, item, dataStructProvider.getDbType(), platCode, tokenId);
                if (item.getFieldName().equalsIgnoreCase(SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.DBID))) {
                    boolean isGuid = DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode);
                    if (isGuid) {
                        if (dataStructProvider.getDbType().equals("postgresql")) {
                            columnType = "character varying(36)";
                        } else if (dataStructProvider.getDbType().equals("kingbase")) {
                            columnType = "character(36)";
                        } else if (dataStructProvider.getDbType().equals("dm")) {
                            columnType = "varchar(36)";
                        } else if (dataStructProvider.getDbType().equals("sqlserver")) {
                            columnType = "nvarchar(36)";
                        } else {
                            columnType = "char(36)";
                        }
                    }
                }
                if (!dataStructProvider
                        .setColumnDescription(item.getFieldName(), item.getFieldType(), item.getFieldLength(),
                                item.getFieldScale(), item.getDescription(), dataStructProvider.currentDataSource.getDbSchema(),
                                tableName, columnType, item.getIsPrimaryKey(), item.getIsRequired())) {
                    result = false;
                }
            }
        } catch (Exception ex) {
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), "设置字段描述信息方法异常", platCode, tokenId);
            result = false;
        }
        return result;
    }

    /**
     * Aligns an existing table with the field rows one field at a time, each in its own try. A
     * column missing from the live structure is created; an existing one, except ID and IS_DELETE,
     * is altered; ID then gets the table key set; every field finally gets its description. Failed
     * names are joined into sbMsg; example: failures on a and b give 文件表字段【a,b】同步失败.
     */
    private Map<String, Object> updateFileFieldToDB(List<ResFileInfoFieldPO> fileInfoFieldPOList, TableStructInfoDTO tableStructInfoDTO,
                                                    DataStructProvider dataStructProvider, ResFileInfoTablePO dataEntity,
                                                    DataSourceDTO dataSourceDTO, String platCode, String tokenId) {
        Map<String, Object> result = new HashMap<>();
        StringBuilder sbMsg = new StringBuilder();
        List<String> fieldList = tableStructInfoDTO.getFieldList();
        // 字段/数据项类型信息
        Map<String, String> tableStruct = tableStructInfoDTO.getTableStruct();
        List<String> errorFields = new ArrayList<>();
        for (ResFileInfoFieldPO item : fileInfoFieldPOList) {
            try {
                String dataItemName = item.getFieldName();
                // 当数据库中物理表不存在此字段
                if (!tableStructInfoDTO.getTableStruct().containsKey(dataItemName.toLowerCase())) {
                    // 创建字段
                    String columnType = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class))
                            .getDBColumnType(dataSourceDTO.getType(), item.getFieldType(), platCode, tokenId);
                    // The new column is nullable unless isRequired is 1; a null isRequired throws
                    // on unboxing and the field counts as failed. The type is the default mapping
                    // for the field type and database kind.
                    Boolean isAdd = dataStructProvider.createColumn(dataEntity.getFileTableName(), dataItemName,
                            columnType, item.getFieldLength(), item.getFieldScale(), item.getIsRequired() == 1);
                    if (!isAdd) {
                        throw new Exception("创建列sql执行异常");
                    }
                    // The name is added to the shared fieldList, but the type map is not updated,
                    // so getColumnType later finds no live type for this field and falls back to
                    // the default mapping.
                    fieldList.add(dataItemName);
                } else {
                    // 当数据库中物理表存在此字段，且不是主键ID或删除标识
                    if (!SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(dataItemName) &&
                            !SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.IS_DELETE).equalsIgnoreCase(dataItemName)) {
                        // Uses the live type when it is acceptable for the field type, so a
                        // compatible column keeps its type. Nullability is passed as 0 when
                        // isRequired is 1 and 1 otherwise.
                        String dataType = getColumnType(tableStruct, item, dataSourceDTO.getType(), platCode, tokenId);
                        MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
                        metadataFieldVO.setDataItemName(item.getFieldName());
                        metadataFieldVO.setIsPrimaryKey(item.getIsPrimaryKey());
                        // The alter receives the database name as schema, except on SQL Server and
                        // DM, where the schema name is used.
                        String schemaName = dataStructProvider.currentDataSource.getDbName();
                        if (dataStructProvider.currentDataSource.getType().equalsIgnoreCase("sqlserver") ||
                                dataStructProvider.currentDataSource.getType().equalsIgnoreCase("dm")) {
                            schemaName = dataStructProvider.currentDataSource.getDbSchema();
                        }
                        // 修改字段
                        Boolean isAlter = dataStructProvider.alterColumn(
                                schemaName, dataEntity.getFileTableName(),
                                item.getFieldLength() == null ? 0 : item.getFieldLength(), item.getFieldScale() == null ? 0 : item.getFieldScale(), dataType,
                                item.getIsRequired() == 1 ? 0 : 1, metadataFieldVO);

                        if (!isAlter) {
                            throw new Exception("修改列sql执行异常");
                        }
                    }
                }
                if (SysFieldHelper.getFileSysFieldName(FileSysFieldEnum.ID).equalsIgnoreCase(item.getFieldName())) {
                    // The table key is set to ID on each sync where the ID field is present, and
                    // the provider's result is not checked.
                    dataStructProvider.setTablePK(dataEntity.getFileTableName(), item.getFieldName());
                }
                // Descriptions are set one field at a time, so a failure is tied to this field.
                if (!setDBFieldDesc(tableStructInfoDTO, Arrays.asList(item), dataStructProvider, dataEntity.getFileTableName(), platCode, tokenId)) {
                    throw new Exception("修改列sql备注执行异常");
                }
            } catch (Exception ex) {
                // 若是此字段同步失败，则不添加至字段列表中
                errorFields.add(item.getFieldName());
                // When the exception has no message text, the suffix 同步到数据库失败 is appended in place
                // of the reason part.
                String msg = "同步字段【" + item.getFieldName() + "】到数据库失败" +
                        (StringUtils.hasText((ex.getMessage())) ? "，原因：" + ex.getMessage() : "同步到数据库失败");
                logErrorInfo(ExceptionUtil.getStackTraceMsg(ex), msg, platCode, tokenId);
            }
        }
        if(!errorFields.isEmpty()){
            sbMsg.append("文件表字段【" + String.join(",", errorFields) + "】同步失败");
        }
        // fieldList is the same list held by the structure DTO, now including the created columns;
        // the caller reads only sbMsg.
        result.put("fieldList", fieldList);
        result.put("sbMsg", sbMsg);
        return result;
    }

    /**
     * Returns the live column type when the type mapping for this database kind and field type
     * lists it, otherwise the default mapped type. Lookups use the lower-cased field name to match
     * the keys from getTableStructInfo; a column absent from the map looks up null, and unless the
     * mapping contains null the default type is returned.
     */
    private String getColumnType(Map<String, String> tableStruct, ResFileInfoFieldPO fileInfoField, String dbType, String platCode, String tokenId) {
        List<String> typeMapping = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class))
                .getDBColumnTypeMapping(dbType, fileInfoField.getFieldType(), platCode, tokenId);
        if (typeMapping != null && typeMapping.contains(tableStruct.get(fileInfoField.getFieldName().toLowerCase()))) {
            return tableStruct.get(fileInfoField.getFieldName().toLowerCase());
        }
        return ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(getDefaultCode(), IInfoItemSync.class))
                .getDBColumnType(dbType, fileInfoField.getFieldType(), platCode, tokenId);
    }
}
