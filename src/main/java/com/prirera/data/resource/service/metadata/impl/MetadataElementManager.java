/*
 * Keeps configurable metadata elements in step with columns of the shared table
 * dc_metadatapublicelement, and stores and reads per-directory values in that table. Adding,
 * renaming, retyping or deleting an element changes the table's structure and then its config row.
 * For an add, the column is created before the config row is inserted; for an update, the column
 * is renamed, then altered, and the rename is reversed if the alter fails. Column SQL types come
 * from the data standard service, picked by the configured database type; the DAO and structure
 * provider come from the code returned by getDefaultCode(). Saved values are validated per data
 * type, written as one row per directory id, and each change is described in a system log message
 * published over RabbitMQ.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterFieldDTO;
import com.prirera.core.entity.dto.querymodel.FilterGroupModelDTO;
import com.prirera.core.entity.dto.querymodel.FilterModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.core.service.query.IQuery;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.MetadataElementConfigDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataItemDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataDirectoryPO;
import com.prirera.data.resource.entity.po.metadata.MetadataElementConfigPO;
import com.prirera.data.resource.entity.vo.metadata.MetadataElementConfigVO;
import com.prirera.data.resource.entity.vo.metadata.MetadataItemVO;
import com.prirera.data.resource.service.metadata.IMetadataElement;
import com.prirera.dcbase.ServiceUtil;
import com.prirera.dcbase.database.IManage;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.databasestruct.TypeConverter;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.exception.ExceptionUtil;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.log.LogHelper;
import com.prirera.framework.utils.RabbitMQUtil;
import com.prirera.framework.utils.WorkerId;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * 核心元数据管理实现
 */
public abstract class MetadataElementManager implements IMetadataElement, IManage {

    /**
     * 数据类型
     */
    private static final String DATA_TYPE = "dataType";

    /**
     * 字符串类型元数据默认字符串长度
     */
    private static final Integer ELEMENT_DATA_LENGTH = 50;

    /**
     * 日志中提示 被修改的元数据信息
     */
    private static final String LOG_TIP_MODIFY = "】修改为【";

    /**
     * SQL 动态参数
     */
    private static final String PARAM_TAG_PRE = "#{";

    /**
     * Builds where-clause SQL text from query models; used only when listing element configs.
     */
    @Autowired
    private IQuery query;

    /**
     * 数据标准服务客户端
     */
    @Autowired
    DataStandardClient dataStandardClient;

    /**
     * 数据权限设置
     * 如果为userorg，则通过userId和组织Id两个条件查询数据
     * 如果为org，则只通过组织Id查询数据
     * 其他情况就为所有人的数据都可看
     */
    @Value("${data-center.data-authority.manage}")
    private String manageDataAuthority;

    /**
     * 数据库类型
     * 支持：mysql、sqlserver、postgresql、oracle、dm、kingbase
     */
    @Value("${data-center.data-mode:mysql}")
    private String dbType;

    /**
     * 检查数据库表的列名是否存在
     *
     * @param elementId       核心元数据Id
     * @param fieldName       字段名
     * @param isAdd           是否是新增参数
     * @return 新增或名称未改变时返回true，否则返回新名称是否已存在
     */
    @Override
    public Boolean checkColumnIsExist(Long elementId, String fieldName, boolean isAdd) {
        // An add returns true at once, with no database lookup.
        if(isAdd){
            return true;
        } else {
            //检测数据库字段是否重复
            MetadataElementConfigPO metadataElementConfigPOFromDb = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).getMetadataElementConfigById(elementId);
            // A missing row gives true, as does a name that differs from the stored one only in
            // letter case, since the test ignores case.
            if(metadataElementConfigPOFromDb != null) {
                if (!metadataElementConfigPOFromDb.getElementName().equalsIgnoreCase(fieldName)) {
                    // A probe holding the id and the new name goes to the non-add check, so the
                    // element's own row is not counted as a clash; true then means another element
                    // already uses the name.
                    MetadataElementConfigPO metadataElementConfigPO = new MetadataElementConfigPO();
                    metadataElementConfigPO.setElementId(elementId);
                    metadataElementConfigPO.setElementName(fieldName);
                    return checkElementNameIsExist(metadataElementConfigPO, false);
                }
            }
            return true;
        }
    }

    /**
     * 核心元数据表是否有数据
     *
     * @return
     */
    @Override
    public Boolean isMetadataPublicElementHasData() {
        // True when the DAO count is above zero.
        return ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).isMetadataPublicElementHasData() > 0;
    }

    /**
     * 核心元数据表新增列用于维护核心元数据表
     *
     * @param metadataElementConfigPO
     * @return
     */
    @Override
    public ResultEntity<Boolean> addMetadataPublicElementColumn(MetadataElementConfigPO metadataElementConfigPO) {

        // The name becomes a column name in the DDL, so it must be one or more ASCII letters or
        // digits; for example "code_1" fails on the underscore, and an empty name fails too.
        if (!metadataElementConfigPO.getElementName().matches("^[a-zA-Z0-9]+$"))
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_COLUMN_NAME_NO_CONFORMITY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_COLUMN_NAME_NO_CONFORMITY.getMessage(),
                    false);

        // A String element with no length, or with length 0, gets 50; this changes the caller's
        // PO, so a config row saved from it afterwards also records 50.
        if ("String".equals(metadataElementConfigPO.getElementDataType()) &&
                (metadataElementConfigPO.getElementDataLength() == null || metadataElementConfigPO.getElementDataLength() == 0))
            metadataElementConfigPO.setElementDataLength(ELEMENT_DATA_LENGTH);

        if ("Binary".equals(metadataElementConfigPO.getElementDataType()) &&
                (metadataElementConfigPO.getElementDataLength() == null || metadataElementConfigPO.getElementDataLength() == 0))
            metadataElementConfigPO.setElementDataLength(ELEMENT_DATA_LENGTH);

        // Computed after the length defaults above, because String, Guid, Binary and Numeric types
        // embed the length, for example the mapped String type followed by "(50)".
        String dataType = getDbFieldType(metadataElementConfigPO);

        // Any exception from opening the provider or creating the column is logged and reported as
        // success with false, not as an error code.
        try {
            //打开数据库连接
            ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(this.getDefaultCode());
            // A non-zero provider code is passed back as an error result, and callers test
            // getCode() before reading getObj().
            if (!getDataBaseProviderRet.getCode().equals(0)) {
                return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
            }
            DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();

            //添加字段
            if (!dataStructProvider.createColumn("dc_metadatapublicelement",
                    metadataElementConfigPO.getElementName(),
                    dataType,
                    metadataElementConfigPO.getElementDataLength(),
                    0)) {
                // A refused column still gives success code 0, with false as the value;
                // addMetadataElementConfig checks that value separately.
                return ResultEntity.successMessage(false);
            }
        } catch (Exception e) {
            LogHelper.error("addMetadataPublicElementColumn失败", ExceptionUtil.getStackTraceMsg(e));
            return ResultEntity.successMessage(false);
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 核心元数据表修改列用于维护核心元数据表
     *
     * @param oldColumnName           旧列名(与实际数据库字段一致)
     * @param metadataElementConfigPO 元数据配置信息
     * @return
     */
    @Override
    public ResultEntity<Boolean> updateMetadataPublicElementColumn(String oldColumnName, MetadataElementConfigPO metadataElementConfigPO) {

        // The old name is also placed in the DAO parameters as a column name, so it must pass the
        // same letters-and-digits rule as the new one.
        if (!oldColumnName.matches("^[a-zA-Z0-9]+$"))
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_COLUMN_NAME_NO_CONFORMITY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_COLUMN_NAME_NO_CONFORMITY.getMessage(),
                    false);
        if (!metadataElementConfigPO.getElementName().matches("^[a-zA-Z0-9]+$"))
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_COLUMN_NAME_NO_CONFORMITY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_COLUMN_NAME_NO_CONFORMITY.getMessage(),
                    false);

        // The type is sent with both names, so the DAO statement gets the target column type along
        // with the rename.
        String dataType = getDbFieldType(metadataElementConfigPO);

        //修改字段
        Map<String, String> param = new HashMap<>();
        // Keys fieldNameFromDb, fieldName and dataType are the parameter names the DAO statement
        // reads.
        param.put("fieldNameFromDb", oldColumnName);
        param.put("fieldName", metadataElementConfigPO.getElementName());
        param.put(DATA_TYPE, dataType);
        // Nothing is caught here: a DAO exception goes up to the caller, and any call that returns
        // gives success with true.
        ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).updateMetadataPublicElementColumn(param);

        return ResultEntity.successMessage(true);
    }

    /**
     * 核心元数据表删除列用于维护核心元数据表
     *
     * @param columnName
     * @return
     */
    @Override
    public Boolean deleteMetadataPublicElementColumn(String columnName) {
        // A failed drop is logged and reported as false rather than thrown.
        try {
            ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).deleteMetadataPublicElementColumn(columnName);
            return true;
        } catch (Exception e) {
            LogHelper.error("dc_metadatapublicelement表删除列名失败", ExceptionUtil.getStackTraceMsg(e));
            return false;
        }
    }

    /**
     * 检查元数据名称是否重复
     *
     * @param metadataElementConfigPO
     * @return
     */
    @Override
    public Boolean checkElementNameIsExist(MetadataElementConfigPO metadataElementConfigPO, boolean isAdd) {
        // An add searches every config row for the name; an edit uses the query that excludes the
        // PO's elementId, so the PO must carry the id in that mode.
        List<MetadataElementConfigPO> metadataElementConfigPOList;
        if (isAdd)
            metadataElementConfigPOList = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).getMetadataElementConfigByElementName(metadataElementConfigPO);
        else
            metadataElementConfigPOList = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).getMetadataElementConfigByElementNameExceptId(metadataElementConfigPO);
        // True means at least one matching row exists; a null or empty result means the name is
        // free.
        return !(metadataElementConfigPOList == null || metadataElementConfigPOList.size() == 0);
    }

    /**
     * 获取新元数据的顺序号
     *
     * @return
     */
    @Override
    public ResultEntity<Integer> getNewElementOrder() {
        // One more than the current highest order, or 1 when no order is stored.
        return ResultEntity.successMessage(getMaxOrder());
    }

    /**
     * 添加核心元数据配置
     *
     * @param metadataElementConfigDTO
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<MetadataElementConfigVO> addMetadataElementConfig(MetadataElementConfigDTO metadataElementConfigDTO, String tokenId) {
        // Fills in id, length, order, timestamps and the delete flag; rejects a duplicate name;
        // creates the column; then inserts the config row and logs the add.
        MetadataElementConfigVO metadataElementConfigVO = new MetadataElementConfigVO();
        MetadataElementConfigPO metadataElementConfigPO = new MetadataElementConfigPO();

        // An explicit order is kept; a null order puts the element after the current highest one.
        int newOrder = metadataElementConfigDTO.getElementOrder() == null ? getMaxOrder() : metadataElementConfigDTO.getElementOrder();

        // Length is carried as text so the type switch can set null to mean "no length"; 50 is the
        // default when none is given.
        String elementDataLength = metadataElementConfigDTO.getElementDataLength() == null ? "50" : metadataElementConfigDTO.getElementDataLength().toString();

        // elementDataType must be non-null, since a Java switch on a null String throws. Guid
        // always becomes 36 and Int 4, whatever was sent; Float and DateTime become null; Numeric
        // keeps the given length or uses 19; String, Long, Double, Binary and any other type keep
        // the input length or 50.
        switch (metadataElementConfigDTO.getElementDataType()) {
            case "Guid":
                elementDataLength = "36";
                break;
            case "Int":
                elementDataLength = "4";
                break;
            case "Float":
            case "DateTime":
                elementDataLength = null;
                break;
            case "Numeric":
                elementDataLength = metadataElementConfigDTO.getElementDataLength() == null ? "19" : metadataElementConfigDTO.getElementDataLength().toString();
                break;
        }

        // The id is set on the DTO before copying, so the returned VO and the inserted PO share
        // it.
        metadataElementConfigDTO.setElementId(WorkerId.getNextId(Long.class));
        // A null length is stored as 0; for example DateTime ends with length 0.
        if (elementDataLength == null) {
            metadataElementConfigDTO.setElementDataLength(0);
        } else {
            metadataElementConfigDTO.setElementDataLength(Integer.parseInt(elementDataLength));
        }
        metadataElementConfigDTO.setElementOrder(newOrder);
        metadataElementConfigDTO.setCreateTime(new Date());
        metadataElementConfigDTO.setUpdateTime(new Date());
        metadataElementConfigDTO.setIsDelete(DCConst.FALSE);
        // Both copies are made after every field is set, so the returned VO shows the generated
        // id, order and timestamps.
        BeanUtils.copyProperties(metadataElementConfigDTO, metadataElementConfigVO);
        BeanUtils.copyProperties(metadataElementConfigDTO, metadataElementConfigPO);

        //检测元数据名称是否重复
        Boolean isExistElementName = this.checkElementNameIsExist(metadataElementConfigPO, true);
        if(isExistElementName){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_METADATA_NAME_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_METADATA_NAME_EXISTS.getMessage());
        }

        // The column is created before the config row is inserted; a refused column stops the add.
        ResultEntity<Boolean> addColumnRet = this.addMetadataPublicElementColumn(metadataElementConfigPO);
        // An error code from opening the structure provider is passed through unchanged.
        if (!addColumnRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(addColumnRet.getCode(), addColumnRet.getMsg());
        }
        // Success code with a false value means createColumn refused or threw; that becomes the
        // save-failed status.
        if (!Boolean.TRUE.equals(addColumnRet.getObj())) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SAVE_METADATA_PUBLIC_ELEMENT_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SAVE_METADATA_PUBLIC_ELEMENT_FAILED.getMessage());
        }

        // For ORG the length is cleared only on the config row, after the column exists;
        // getDbFieldType has no ORG case and gives an empty type string.
        if ("ORG".equals(metadataElementConfigPO.getElementDataType())) {
            metadataElementConfigPO.setElementDataLength(null);
        }
        // The config row is written only once the column exists.
        ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).addMetadataElementConfig(metadataElementConfigPO);

        String name;

        // The log uses the Chinese name when present, else the element name.
        if (StringUtils.isEmpty(metadataElementConfigDTO.getElementCnName())) {
            name = metadataElementConfigDTO.getElementName();
        } else {
            name = metadataElementConfigDTO.getElementCnName();
        }
        writeSystemLog("新增元数据 新增元数据【" + name + "】", tokenId);

        return ResultEntity.successMessage(metadataElementConfigVO);
    }

    /**
     * 编辑修改核心元数据配置
     *
     * @param metadataElementConfigDTO
     * @return
     */
    @Override
    public ResultEntity<MetadataElementConfigVO> updateMetadataElementConfig(MetadataElementConfigDTO metadataElementConfigDTO, String tokenId) {
        // Checks that the element exists, renames its column when the name changed, alters the
        // column type, saves the config and logs the differences.
        MetadataElementConfigVO metadataElementConfigVO = new MetadataElementConfigVO();
        MetadataElementConfigPO metadataElementConfigPO = new MetadataElementConfigPO();
        // A null order is replaced by the next highest order, which moves the element to the end.
        int newOrder = metadataElementConfigDTO.getElementOrder() == null ? getMaxOrder() : metadataElementConfigDTO.getElementOrder();

        metadataElementConfigDTO.setElementOrder(newOrder);

        // Empty text here means no length was sent.
        String elementDataLength = metadataElementConfigDTO.getElementDataLength() == null ? "" : metadataElementConfigDTO.getElementDataLength().toString();

        //从数据库中获得修改前的元数据字段名，操作数据库，修改相应字段名
        MetadataElementConfigPO metadataElementConfigPOFromDb = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).getMetadataElementConfigById(metadataElementConfigDTO.getElementId());
        // An unknown elementId stops the update before any structure change.
        if(metadataElementConfigPOFromDb == null){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CORE_METADATA_NO_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_CORE_METADATA_NO_EXISTS.getMessage());
        }
        // The stored name drives both the rename test and the rollback below.
        String elementNameFromDb = metadataElementConfigPOFromDb.getElementName();
        Integer elementDataLenthFromDb = metadataElementConfigPOFromDb.getElementDataLength();

        // The update time is set before copying so both the VO and the PO carry it.
        metadataElementConfigDTO.setUpdateTime(new Date());
        BeanUtils.copyProperties(metadataElementConfigDTO, metadataElementConfigVO);
        BeanUtils.copyProperties(metadataElementConfigDTO, metadataElementConfigPO);

        // The test ignores case, so a case-only change such as "Code" to "code" skips both the
        // duplicate check and the rename.
        if (!elementNameFromDb.equalsIgnoreCase(metadataElementConfigDTO.getElementName())) {
            BeanUtils.copyProperties(metadataElementConfigDTO, metadataElementConfigPO);
            //检测元数据名称是否重复
            Boolean isExistElementName = this.checkElementNameIsExist(metadataElementConfigPO, false);
            if (isExistElementName) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_METADATA_NAME_EXISTS.getCode(), StatusCodeEnum.DATA_RESOURCE_METADATA_NAME_EXISTS.getMessage());
            }

            // The rename runs before the type change below, so alterColumn is addressed by the new
            // column name. A refused rename stops the update.
            ResultEntity<Boolean> renameColumnRet = this.updateMetadataPublicElementColumn(elementNameFromDb, metadataElementConfigPO);
            // updateMetadataPublicElementColumn gives an error code only when a name fails its
            // letters-and-digits rule; DAO failures throw out of this method instead.
            if (!renameColumnRet.getCode().equals(0)) {
                return ResultEntity.errorMessage(renameColumnRet.getCode(), renameColumnRet.getMsg());
            }
        }

        //打开数据库连接
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(this.getDefaultCode());
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();

        // Starts true, so a type the data standard service does not return (null VO) skips the
        // alter and counts as success.
        boolean alterSuccess = true;
        try {
            MetadataTypeVO metadataTypeVO = dataStandardClient.getMetadataTypeByDataTypeName(metadataElementConfigPO.getElementDataType(), this.getDefaultCode(), tokenId).getObj();
            // The column is addressed by the new name and altered with the PO's length and the
            // type string from getDbFieldType.
            if (metadataTypeVO != null) {
                //修改字段类型
                String dbFieldType = getDbFieldType(metadataElementConfigPO);
                //执行更新该列的SQL语句
                alterSuccess = dataStructProvider.alterColumn("dc_metadatapublicelement", metadataElementConfigPO.getElementDataLength(),
                        0, dbFieldType, true, metadataElementConfigPO.getElementName(), false, false);
            }
        } catch (Exception e) {
            LogHelper.error("更新字段信息失败", ExceptionUtil.getStackTraceMsg(e));
            alterSuccess = false;
        }
        // An alter that returns false or throws undoes any rename made above. The PO name is set
        // back to the old name first because updateMetadataPublicElementColumn reads the target
        // name from the PO, so the column goes from nowName back to elementNameFromDb.
        if (!alterSuccess) {
            // 检测元数据名称是否改动 如果改变了，操作数据库，修改相应字段名
            if (!elementNameFromDb.equalsIgnoreCase(metadataElementConfigDTO.getElementName())) {
                // nowName is the column's current name after the rename, which becomes the source
                // of the reverse rename.
                String nowName = metadataElementConfigPO.getElementName();
                metadataElementConfigPO.setElementName(elementNameFromDb);
                this.updateMetadataPublicElementColumn(nowName, metadataElementConfigPO);
            }
            // After a rollback, or when there was no rename, the caller gets the update-failed
            // status.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_UPDATE_METADATA_ELEMENT_CONFIG_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_UPDATE_METADATA_ELEMENT_CONFIG_FAILED.getMessage());
        }
        if (!StringUtils.isEmpty(elementDataLength)) {
            metadataElementConfigDTO.setElementDataLength(Integer.parseInt(elementDataLength));
        }
        // The config row is updated only after the column change succeeded.
        ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).updateMetadataElementConfig(metadataElementConfigPO);

        // The log compares the incoming DTO with the row read before any change.
        updateMetadataElementConfigLog(metadataElementConfigDTO, metadataElementConfigPOFromDb, tokenId);

        return ResultEntity.successMessage(metadataElementConfigVO);
    }

    /**
     * 删除核心元数据配置
     *
     * @param elementId
     * @return
     */
    @Override
    public Boolean deleteMetadataElementConfigById(Long elementId) {
        // True when at least one row was affected.
        return ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).deleteMetadataElementConfigById(elementId) > 0;
    }

    /**
     * 删除核心元数据配置
     *
     * @param listDeleteModelDTO
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Boolean> deleteMetadataElementConfigByIds(ListDeleteModelDTO listDeleteModelDTO, String tokenId) {

        // The where text is built from the list-delete model for the configured database type; a
        // non-zero code stops the delete.
        ResultEntity<String> result = ListDeleteUtil.getListDeleteWhere(listDeleteModelDTO, this.dbType);
        if (result.getCode() != 0) {
            //生成where失败
            return ResultEntity.errorMessage(result.getCode(), result.getMsg());
        }

        String sql;
        // An empty where text falls back to all rows not flagged deleted; otherwise the delete
        // filter is appended to the generated text.
        if (StringUtils.isEmpty(result.getObj()))
            sql = "isdelete =0";
        else
            sql = result.getObj() + "and isdelete =0";

        // Loads the matching configs first, so each element's column name is known before its row
        // is removed.
        List<MetadataElementConfigPO> metadataElementConfigList = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class)
                .getMetadataElementConfig(sql);

        StringBuilder logInfo = new StringBuilder();

        // For two rows named A and B the log reads "删除元数据 删除元数据【A】、【B】". Each column drop runs
        // before its config row delete, and the drop's boolean is not checked.
        for (MetadataElementConfigPO metadataElementConfigPO : metadataElementConfigList) {
            String name;
            if (StringUtils.isEmpty(metadataElementConfigPO.getElementCnName())) {
                name = metadataElementConfigPO.getElementName();
            } else {
                name = metadataElementConfigPO.getElementCnName();
            }
            if (logInfo.length() == 0) {
                logInfo.append("删除元数据").append(" 删除元数据【").append(name).append("】");
            } else {
                logInfo.append("、【").append(name).append("】");
            }
            this.deleteMetadataPublicElementColumn(metadataElementConfigPO.getElementName());
            this.deleteMetadataElementConfigById(metadataElementConfigPO.getElementId());
        }

        // No matching rows means no log entry; the result is still success with true.
        if (logInfo.length() != 0) {
            writeSystemLog(logInfo.toString(), tokenId);
        }

        return ResultEntity.successMessage(true);
    }

    /**
     * 根据id获取核心元数据配置
     *
     * @param elementId
     * @return
     */
    @Override
    public MetadataElementConfigVO getMetadataElementConfigById(Long elementId) {
        // A missing id gives an empty VO, not null.
        MetadataElementConfigVO metadataElementConfigVO = new MetadataElementConfigVO();
        MetadataElementConfigPO metadataElementConfigPO = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).getMetadataElementConfigById(elementId);
        if (metadataElementConfigPO != null) {
            BeanUtils.copyProperties(metadataElementConfigPO, metadataElementConfigVO);
        }
        return metadataElementConfigVO;
    }

    /**
     * 获取核心元数据配置列表
     * @param queryModelDTO
     * @param userId
     * @param organizationId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataElementConfigVO>> getMetadataElementConfigList(QueryModelDTO queryModelDTO, Long userId, Long organizationId) {
        // Adds the non-deleted and data-authority conditions to the caller's filter and returns
        // the matching configs as VOs.
        List<MetadataElementConfigVO> metadataElementConfigVOList = new ArrayList<>();

        // A null query model gives an empty success list without querying.
        if (queryModelDTO == null) {
            return ResultEntity.successMessage(metadataElementConfigVOList);
        }

        // This makes sure a filter model exists, so that the caller's part of the where clause is
        // never empty ahead of its sorting and paging.
        if (queryModelDTO.getFilterModel() == null) {
            // Logic type 0 is applied to the new filter model.
            FilterModelDTO filterModelDTO = new FilterModelDTO();
            filterModelDTO.setLogicType(0);
            queryModelDTO.setFilterModel(filterModelDTO);
            List<FilterGroupModelDTO> filterGroupModelDTOList = new ArrayList<>();
            filterModelDTO.setFilterGroupModel(filterGroupModelDTOList);
        }

        // The restriction group always holds isdelete = 0, written with the same field codes as
        // the authority fields below.
        List<FilterGroupModelDTO> filterGroupModelDTOList = new ArrayList<>();
        FilterGroupModelDTO filterGroupModelDTO = new FilterGroupModelDTO();
        filterGroupModelDTO.setLogicType(0);
        List<FilterFieldDTO> filterFieldDTOList = new ArrayList<>();
        FilterFieldDTO filterFieldDTO = new FilterFieldDTO();
        filterFieldDTO.setFieldName("isdelete");
        filterFieldDTO.setOperationType(20);
        filterFieldDTO.setFieldType(30);
        filterFieldDTO.setFieldValue(0);
        filterFieldDTOList.add(filterFieldDTO);
        // "userorg" adds userid and organizationid conditions; "org" adds organizationid only; any
        // other value adds none, so every non-deleted row is visible.
        switch (manageDataAuthority) {
            case "userorg":
                FilterFieldDTO user = new FilterFieldDTO();
                user.setFieldName("userid");
                user.setOperationType(20);
                user.setFieldType(40);
                user.setFieldValue(userId);
                FilterFieldDTO org = new FilterFieldDTO();
                org.setFieldName("organizationid");
                org.setOperationType(20);
                org.setFieldType(40);
                org.setFieldValue(organizationId);

                filterFieldDTOList.add(user);
                filterFieldDTOList.add(org);
                break;
            case "org":
                FilterFieldDTO org1 = new FilterFieldDTO();
                org1.setFieldName("organizationid");
                org1.setOperationType(20);
                org1.setFieldType(40);
                org1.setFieldValue(organizationId);

                filterFieldDTOList.add(org1);
                break;
        }

        // All restriction fields sit in one group with logic type 0.
        filterGroupModelDTO.setFilterFields(filterFieldDTOList);
        filterGroupModelDTOList.add(filterGroupModelDTO);
        // The restriction is built on its own and joined by "and" to the caller's conditions,
        // whatever logic joins the caller's groups.
        QueryModelDTO restrictionQueryModel = new QueryModelDTO();
        // Logic type 0 is used for the separate restriction model.
        restrictionQueryModel.setFilterModel(new FilterModelDTO());
        restrictionQueryModel.getFilterModel().setLogicType(0);
        restrictionQueryModel.getFilterModel().setFilterGroupModel(filterGroupModelDTOList);

        // The escape flag is passed to getWhereSqlStr only for SQL Server, matched ignoring case.
        boolean isEscapeStr = false;
        if(dbType.equalsIgnoreCase("sqlserver")) {
            isEscapeStr = true;
        }
        // Both where texts are built with the same database type and flags.
        ResultEntity<String> sql = query.getWhereSqlStr(queryModelDTO,this.dbType, true,isEscapeStr);
        ResultEntity<String> restrictionSql = query.getWhereSqlStr(restrictionQueryModel, this.dbType, true, isEscapeStr);
        // If either where text fails, the generic where-query failure status is returned and the
        // specific codes are dropped.
        if (sql.getCode() == 0 && restrictionSql.getCode() == 0) {
            // The restriction text comes first, joined by " and " to the caller's text.
            List<MetadataElementConfigPO> metadataElementConfigPOList = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).getMetadataElementConfig(restrictionSql.getObj() + " and " + sql.getObj());
            // A null or empty DAO result leaves the list empty.
            if (metadataElementConfigPOList != null && metadataElementConfigPOList.size() > 0) {
                for (MetadataElementConfigPO metadataElementConfigPO : metadataElementConfigPOList) {
                    MetadataElementConfigVO metadataElementConfigVO = new MetadataElementConfigVO();
                    BeanUtils.copyProperties(metadataElementConfigPO, metadataElementConfigVO);
                    metadataElementConfigVOList.add(metadataElementConfigVO);
                }
            }
            return ResultEntity.successMessage(metadataElementConfigVOList);
        } else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_STANDARD_GET_WHERE_QUERY_FAIL.getCode(),
                    StatusCodeEnum.DATA_STANDARD_GET_WHERE_QUERY_FAIL.getMessage());
        }
    }

    /**
     *  验证value的数据类型是否符合定义的类型
     */
    @Override
    public String validateValueIsFitFieldType(MetadataItemDTO metadataItemDTO){
        //返回检验不通过的提示信息
        String checkFailPrompt = "";
        // Concatenation turns a null value into the text "null", so a null Int value fails the
        // pattern and a null String value is measured as 4 characters.
        String elementValue = metadataItemDTO.getElementValue()+"";
        //字符串元数据类型提示用字符串
        String  metadataTipStart= "元数据【";
        // elementDataType must be non-null. Types without a case, such as Binary or ORG, pass with
        // no message.
        switch (metadataItemDTO.getElementDataType()) {
            case "String":
                try {
                    // A null length throws on unboxing, and the catch then reports a type mismatch
                    // rather than a length problem.
                    if(elementValue.length() > metadataItemDTO.getElementDataLength()){
                        checkFailPrompt += "输入的内容的长度超过了元数据【"+metadataItemDTO.getElementCnName()+"】所允许的长度！";
                    }
                }catch (Exception e){
                    checkFailPrompt += metadataTipStart+metadataItemDTO.getElementCnName()+"】的数据类型为:" + "字符串,输入的值与其数据类型不符！";
                }
                break;
            case "Float":
                try {
                    // parseFloat accepts forms such as "1e3" and "NaN".
                    Float.parseFloat(elementValue);
                }catch (Exception e){
                    checkFailPrompt += metadataTipStart+metadataItemDTO.getElementCnName()+"】的数据类型为:" + "浮点数,您所输入的值与其数据类型不符！";
                }
                break;
            case "Double":
                try {
                    Double.parseDouble(elementValue);
                }catch (Exception e){
                    checkFailPrompt += metadataTipStart+metadataItemDTO.getElementCnName()+"】的数据类型为:" + "双精度类型,输入的值与其数据类型不符，请重新输入！";
                }
                break;
            case "Int":
                // Optional minus sign then digits, with no range check, so "99999999999" passes as
                // Int.
                Pattern pattern = Pattern.compile("^-?\\d+$");
                if (!pattern.matcher(elementValue).matches()) {
                    checkFailPrompt += metadataTipStart+metadataItemDTO.getElementCnName() + "】的数据类型为:" + "整数,输入的值与其数据类型不符！";
                }
                break;
            case "Long":
                // The length check runs first and counts a minus sign; a null length throws out of
                // the method, since this case has no catch.
                if (elementValue.length() > metadataItemDTO.getElementDataLength()) {
                    checkFailPrompt += "输入的内容的长度超过了元数据【" + metadataItemDTO.getElementCnName() + "】所允许的长度！";
                }else {
                    try {
                        // Long.valueOf also rejects digit strings beyond the long range that pass
                        // the length check.
                        Long.valueOf(elementValue);
                    } catch (Exception e) {
                        checkFailPrompt += metadataTipStart + metadataItemDTO.getElementCnName() + "】的数据类型为:" + "长整数,输入的值与其数据类型不符！";
                    }
                }
                break;
            case "DateTime":
                try {
                    // The format is lenient by default and parse(String) needs only a leading
                    // match, so trailing text after the date is accepted and out-of-range month or
                    // day values roll over.
                    SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd");
                    formatDateTime.parse(elementValue);
                }catch (Exception e){
                    checkFailPrompt += metadataTipStart+metadataItemDTO.getElementCnName() + "】的数据类型为:" + "日期,输入的值与其数据类型不符";
                }
                break;
            case "Guid":
                try {
                    // UUID.fromString needs the hyphenated five-part form; the message shows the
                    // raw type name.
                    UUID.fromString(elementValue);
                }catch (Exception e){
                    checkFailPrompt += metadataTipStart+metadataItemDTO.getElementCnName() + "】的数据类型为:" + metadataItemDTO.getElementDataType() + ",输入的值与其数据类型不符";
                }
                break;
            case "Numeric":
                // BigDecimal accepts exponent forms such as "1E+3" and rejects surrounding spaces.
                try {
                    //Numeric的底层实现用的是BigDecimal
                    new BigDecimal(elementValue);
                }catch (Exception e){
                    checkFailPrompt += metadataTipStart+metadataItemDTO.getElementCnName() + "】的数据类型为:" + "数值类型,输入的值与其数据类型不符！";
                }
                break;
        }
        // Only one case runs, so at most one message is returned; an empty string means the value
        // fits.
        return checkFailPrompt;
    }

    /**
     * 保存核心元数据
     *
     * @param metadataItemDTOList
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Boolean> saveMetadataPublicElement(List<MetadataItemDTO> metadataItemDTOList, String tokenId) {
        // A null or empty list is rejected with the save-failed status and false.
        if (metadataItemDTOList == null || metadataItemDTOList.size() == 0) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SAVE_METADATA_PUBLIC_ELEMENT_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_SAVE_METADATA_PUBLIC_ELEMENT_FAILED.getMessage(), false);
        }

        int requiredFieldCount = 0;
        int realityRequiredFieldCount = 0;
        StringBuilder requiredFieldPrompt = new StringBuilder();
        //返回检验不通过的提示信息
        StringBuilder checkFailPrompt = new StringBuilder();

        // getIsRequired() is unboxed in the comparison, so every item needs a non-null required
        // flag.
        for(MetadataItemDTO metadataItemDTO : metadataItemDTOList){
            if (metadataItemDTO.getIsRequired() == 1) {
                requiredFieldCount = requiredFieldCount + 1;
            }
        }
        // The flag ends false exactly when any required item is empty: with 3 required items and
        // the second empty, the filled count reaches only 2, never 3, so it is never set back to
        // true.
        boolean validateRequiredFlag = true;
        for (MetadataItemDTO metadataItemDTO : metadataItemDTOList) {
            if (metadataItemDTO.getIsRequired() == 1) {
                // Null, or a value whose text is empty, counts as missing; a value of spaces
                // counts as present.
                if (metadataItemDTO.getElementValue() == null || StringUtils.isEmpty(metadataItemDTO.getElementValue().toString())) {
                    validateRequiredFlag = false;
                    requiredFieldPrompt.append("【").append(metadataItemDTO.getElementCnName()).append("】");
                } else {
                    // Type checks run only on filled values, and all messages are joined into one
                    // text.
                    checkFailPrompt.append(validateValueIsFitFieldType(metadataItemDTO));
                    realityRequiredFieldCount = realityRequiredFieldCount + 1;
                    if(requiredFieldCount == realityRequiredFieldCount)
                        validateRequiredFlag = true;
                }
            }else{
                if(metadataItemDTO.getElementValue() != null && !StringUtils.isEmpty(metadataItemDTO.getElementValue().toString())){
                    checkFailPrompt.append(validateValueIsFitFieldType(metadataItemDTO));
                } else{
                    // An empty optional value becomes null, so an empty string is stored as NULL.
                    metadataItemDTO.setElementValue(null);
                }
            }
        }

        // Missing required fields are reported before type errors, for example "【A】【B】是必填字段，不能为空";
        // type errors use code -1.
        if(!validateRequiredFlag){
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_MANDATORY_FIELD_NO_EMPTY.getCode(), requiredFieldPrompt + "是必填字段，不能为空",false);
        }
        if(checkFailPrompt.length()!= 0){
            return ResultEntity.errorMessage(-1, checkFailPrompt.toString(), false);
        }
        // A false from the write is returned inside a success code.
        boolean res = updateMetadataItems(metadataItemDTOList, tokenId);
        return ResultEntity.successMessage(res);
    }

    /**
     * 修改或者新增核心元数据
     *
     * @param metadataItemDTOList
     * @return
     */
    @Override
    public Boolean updateMetadataItems(List<MetadataItemDTO> metadataItemDTOList, String tokenId) {
        //查询核心元数据表的列名
        List<String> metadataPublicElementColumnNames = getMetadataPublicElementColumnNames();
        // With no columns found nothing can be matched, so false is returned.
        if (metadataPublicElementColumnNames == null || metadataPublicElementColumnNames.size() == 0) {
            return false;
        }
        List<MetadataItemDTO> metadataItemList = new ArrayList<>();
        // Only items whose name matches an existing column, compared with case, are kept; on
        // Kingbase names with no lowercase letters are lowercased first.
        for (MetadataItemDTO metadataItemDTO : metadataItemDTOList) {
            if(dbType.equalsIgnoreCase("kingbase")){
                metadataItemDTO.setElementName(handKingBaseFieldName(metadataItemDTO.getElementName()));
            }
            if (metadataPublicElementColumnNames.contains(metadataItemDTO.getElementName())) {
                // Binary values are stored as UTF-8 bytes; a null or empty value becomes null.
                if ("Binary".equalsIgnoreCase(metadataItemDTO.getElementDataType())) {
                    metadataItemDTO.setElementValue(!StringUtils.isEmpty(metadataItemDTO.getElementValue()) ? String.valueOf(metadataItemDTO.getElementValue()).getBytes(StandardCharsets.UTF_8) : null);
                }
                metadataItemList.add(metadataItemDTO);
            }
        }

        // With no matching items nothing is written or logged, and true is still returned.
        if (metadataItemList.size() > 0) {
            // Appends directoryid and entityid items taken from the first item, so all items must
            // share one directory and entity.
            addSysField(metadataItemList);
            // A non-empty row for the directory means update; a null or empty map means insert.
            Map metadataPublicElement = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).getMetadataPublicElementById(metadataItemList.get(0).getDirectoryId());
            //需要更新
            if (metadataPublicElement != null && metadataPublicElement.size() != 0) {
                // The update parameters hold directoryId and a name-to-value map that includes the
                // system items; a repeated name keeps its last value.
                Map<String, Object> param = new HashMap<>();
                param.put("directoryId", metadataItemList.get(0).getDirectoryId());

                Map<String, Object> fieldList = new HashMap<>();
                for (MetadataItemDTO metadataItemDTO : metadataItemList) {
                    fieldList.put(metadataItemDTO.getElementName(), metadataItemDTO.getElementValue());
                }
                param.put("fieldList", fieldList);

                ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).dynamicUpdateMetadataPublicElement(param);
            } else {

                // Both system keys are put again by the loop from the appended items, with the
                // same values.
                Map<String, Object> fieldList = new HashMap<>();
                fieldList.put("directoryid", metadataItemList.get(0).getDirectoryId());
                fieldList.put("entityid", metadataItemList.get(0).getEntityId());

                //构建参数
                for (MetadataItemDTO metadataItemDTO : metadataItemList) {
                    fieldList.put(metadataItemDTO.getElementName(), metadataItemDTO.getElementValue());
                }
                DataStructProvider dataStructProvider = DataStructProvider.getDataBaseProvider(this.getDefaultCode()).getObj();
                try {
                    // Each #{name} placeholder names a key of fieldList, which goes to
                    // execCustomSql with the SQL.
                    String insertSql = buildInsertSql("dc_metadatapublicelement", metadataItemList);
                    dataStructProvider.execCustomSql(insertSql, fieldList);
                } catch (Exception e) {
                    LogHelper.error("保存核心元数据失败", ExceptionUtil.getStackTraceMsg(e));
                    return false;
                }
            }

            // A logging failure is only recorded and does not change the result; the row read
            // before the save is the basis for comparison.
            try {
                recordSaveLog(metadataPublicElement, metadataItemList, tokenId);
            } catch (Exception e) {
                LogHelper.error("保存核心数据元记录日志失败", ExceptionUtil.getStackTraceMsg(e));
            }
        }

        return true;
    }

    //添加系统属性
    private void addSysField(List<MetadataItemDTO> metadataItemList) {
        // Changes the caller's list in place and reads index 0, so the list must not be empty.
        MetadataItemDTO directoryIdItem = new MetadataItemDTO();
        directoryIdItem.setDirectoryId(metadataItemList.get(0).getDirectoryId());
        directoryIdItem.setEntityId(metadataItemList.get(0).getEntityId());
        directoryIdItem.setElementName("directoryid");
        directoryIdItem.setElementCnName("directoryid");
        directoryIdItem.setElementValue(metadataItemList.get(0).getDirectoryId());
        directoryIdItem.setElementDataType("Long");
        metadataItemList.add(directoryIdItem);

        // Both system items use type Long, so getStringValue writes them with String.valueOf in
        // save logs.
        MetadataItemDTO entityIdItem = new MetadataItemDTO();
        entityIdItem.setDirectoryId(metadataItemList.get(0).getEntityId());
        entityIdItem.setEntityId(metadataItemList.get(0).getEntityId());
        entityIdItem.setElementName("entityid");
        entityIdItem.setElementCnName("entityid");
        entityIdItem.setElementValue(metadataItemList.get(0).getEntityId());
        entityIdItem.setElementDataType("Long");
        metadataItemList.add(entityIdItem);
    }

    //构建插入SQL
    private String buildInsertSql(String tableName, List<MetadataItemDTO> metadataItemList) {

        //构建插入字段字符串
        StringBuilder insertColumnNameSql = new StringBuilder();
        //构建值字符串
        StringBuilder insertColumnValueSql = new StringBuilder();

        // Items code and directoryid give "insert into dc_metadatapublicelement (c1,c2)  values
        // (#{code},#{directoryid})", where c1 and c2 are the names rendered by
        // TypeConverter.getColumnSqlStr for the database type; placeholders keep the raw names.
        for (MetadataItemDTO metadataItemDTO : metadataItemList) {
            if (insertColumnNameSql.length() == 0) {
                insertColumnNameSql.append(TypeConverter.getColumnSqlStr(metadataItemDTO.getElementName(),this.dbType));
            } else {
                insertColumnNameSql.append(",").append(TypeConverter.getColumnSqlStr(metadataItemDTO.getElementName(),this.dbType));
            }
            if (insertColumnValueSql.length() == 0) {
                insertColumnValueSql.append(PARAM_TAG_PRE).append(metadataItemDTO.getElementName()).append("}");
            } else {
                insertColumnValueSql.append(",").append(PARAM_TAG_PRE).append(metadataItemDTO.getElementName()).append("}");
            }
        }

        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(tableName).append(" (").append(insertColumnNameSql).append(") ")
                .append(" values (").append(insertColumnValueSql).append(")");

        return sql.toString();
    }

    /**
     * True when no character is lowercase: "ABC_1" and the empty string give true, "AbC" gives
     * false.
     */
    public boolean isAcronym(String word) {
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (Character.isLowerCase(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 处理人大金仓数据库字段小写的问题
     * 字段名中不包含小写字母时转化成小写字母
     *
     * @param fieldName
     * @return
     */
    private String handKingBaseFieldName(String fieldName){
        // Only on Kingbase, and only for non-null names with no lowercase letters: "CODE" becomes
        // "code", while "Code" is unchanged.
        if(dbType.equalsIgnoreCase("kingbase") && fieldName != null ){
            if(isAcronym(fieldName)) {
                fieldName = fieldName.toLowerCase();
            }
        }
        return fieldName;
    }

    /**
     * 删除核心元数据表数据
     *
     * @param directoryId
     * @return
     */
    @Override
    public Boolean deleteMetadataPublicElementById(Long directoryId) {
        // True when at least one row was affected.
        return ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).deleteMetadataPublicElementById(directoryId) > 0;
    }

    /**
     * 批量删除核心元数据表数据
     *
     * @param directoryIds
     * @return
     */
    @Override
    public Boolean deleteMetadataPublicElementByIds(List<Long> directoryIds) {
        // A null or empty list gives false; per-id results are ignored and any non-empty list
        // gives true.
        if (directoryIds == null || directoryIds.size() == 0) {
            return false;
        }
        for (Long directoryId : directoryIds) {
            this.deleteMetadataPublicElementById(directoryId);
        }
        return true;
    }

    /**
     * 根据directoryid查询核心元数据表
     *
     * @param directoryId
     * @return
     */
    @Override
    public Map getMetadataPublicElementById(Long directoryId) {
        return ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).getMetadataPublicElementById(directoryId);
    }

    /**
     * 查询核心元数据表字段名
     *
     * @return
     */
    @Override
    public List<String> getMetadataPublicElementColumnNames() {
        return ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).getMetadataPublicElementColumnNames();
    }

    /**
     * 根据directoryId查询核心元数据表的内容
     *
     * @param directoryId
     * @return
     */
    @Override
    public ResultEntity<List<MetadataItemVO>> getMetadataItemList(Long directoryId) {
        List<MetadataItemVO> metadataItemList = new ArrayList<>();

        //1、先查出所有核心元数据配置
        List<MetadataElementConfigPO> metadataElementConfigPOList = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).getMetadataItemConfig();
        // Without configs no items are returned and the directory row is not read.
        if (metadataElementConfigPOList == null || metadataElementConfigPOList.size() == 0) {
            return ResultEntity.successMessage(metadataItemList);
        }

        for (MetadataElementConfigPO metadataElementConfig : metadataElementConfigPOList) {
            MetadataItemVO metadataItemVO = new MetadataItemVO();
            // The name is normalised before copying, the same way updateMetadataItems does, so the
            // VO name can match a row key.
            metadataElementConfig.setElementName(handKingBaseFieldName(metadataElementConfig.getElementName()));
            BeanUtils.copyProperties(metadataElementConfig, metadataItemVO);
            metadataItemList.add(metadataItemVO);
        }

        // 2、根据directoryId查询核心元数据表的内容
        Map map = getMetadataPublicElementById(directoryId);
        // A missing or empty row leaves every item without a value.
        if (map != null && !map.isEmpty()) {
            for (MetadataItemVO metadataItem : metadataItemList) {
                if (map.containsKey(metadataItem.getElementName())) {
                    // The stored bytes are decoded with the platform default charset and trimmed,
                    // so padding spaces are removed.
                    if ("Binary".equalsIgnoreCase(metadataItem.getElementDataType())) {
                        metadataItem.setElementValue(new String((byte[]) map.get(metadataItem.getElementName())).trim());
                    } else {
                        // Concatenation turns a null column value into the text "null".
                        metadataItem.setElementValue(map.get(metadataItem.getElementName()) + "");
                    }
                }
            }
        }
        return ResultEntity.successMessage(metadataItemList);
    }

    /**
     * 修改元数据、判断修改的属性记录日志
     *
     * @param metadataElementConfigDTO
     * @param metadataElementConfigPOFromDb
     * @param tokenId
     */
    private void updateMetadataElementConfigLog(MetadataElementConfigDTO metadataElementConfigDTO, MetadataElementConfigPO metadataElementConfigPOFromDb, String tokenId) {
        // These values come from the row read before the update, so each comparison shows old
        // against new.
        String elementNameFromDb = metadataElementConfigPOFromDb.getElementName();
        String elementCnNameFromDb = metadataElementConfigPOFromDb.getElementCnName();
        String elementDataTypeFromDb = metadataElementConfigPOFromDb.getElementDataType();
        Integer elementDataLengthFromDb = metadataElementConfigPOFromDb.getElementDataLength();
        Integer isSystemFromDb = metadataElementConfigPOFromDb.getIsSystem();

        String elementDataLength = metadataElementConfigDTO.getElementDataLength() == null ? "" : metadataElementConfigDTO.getElementDataLength().toString();

        StringBuilder logInfo = new StringBuilder();
        String logStart = "修改元数据 元数据【";
        //2. 记录有改变的属性
        String name;
        if (StringUtils.isEmpty(metadataElementConfigDTO.getElementCnName())) {
            name = metadataElementConfigDTO.getElementName();
        } else {
            name = metadataElementConfigDTO.getElementCnName();
        }
        // 3.1 记录name改变的属性
        if (!elementNameFromDb.equalsIgnoreCase(metadataElementConfigDTO.getElementName())) {
            logInfo.append("修改元数据").append(" 名称从【").append(elementNameFromDb).append(LOG_TIP_MODIFY).
                    append(metadataElementConfigDTO.getElementName()).append("】");
        }
        // 3.2 记录cnName改变的属性
        if (!String.valueOf(elementCnNameFromDb).equalsIgnoreCase(String.valueOf(metadataElementConfigDTO.getElementCnName()))) {
            if (logInfo.length() == 0) {
                logInfo.append("修改元数据").append(" 中文名从【").append(elementCnNameFromDb).append(LOG_TIP_MODIFY).
                        append(metadataElementConfigDTO.getElementCnName()).append("】");
            } else {
                logInfo.append(",中文名从【").append(elementCnNameFromDb).append(LOG_TIP_MODIFY).
                        append(metadataElementConfigDTO.getElementCnName()).append("】");
            }
        }
        // 3.3 记录elementDataType改变的属性
        if (!elementDataTypeFromDb.equalsIgnoreCase(metadataElementConfigDTO.getElementDataType())) {
            if (logInfo.length() == 0) {
                logInfo.append(logStart).append(name).append("】的数据类型从【").append(elementDataTypeFromDb).append(LOG_TIP_MODIFY).
                        append(metadataElementConfigDTO.getElementDataType()).append("】");
            } else {
                logInfo.append(",元数据【").append(name).append("】的数据类型从【").append(elementDataTypeFromDb).append(LOG_TIP_MODIFY).
                        append(metadataElementConfigDTO.getElementDataType()).append("】");
            }
        }
        // 3.4 记录elementDataLength改变的属性
        if (!StringUtils.isEmpty(elementDataLength) && !elementDataLength.equals(String.valueOf(elementDataLengthFromDb))) {
            if (logInfo.length() == 0) {
                logInfo.append(logStart).append(name).append("】的长度从【").append(elementDataLengthFromDb).append(LOG_TIP_MODIFY).
                        append(elementDataLength).append("】");
            } else {
                logInfo.append(",元数据【").append(name).append("】的长度从【").append(elementDataLengthFromDb).append(LOG_TIP_MODIFY).
                        append(elementDataLength).append("】");
            }
        }
        // 3.5 记录isSystem改变的属性
        if (metadataElementConfigDTO.getIsSystem() != null && !isSystemFromDb.equals(metadataElementConfigDTO.getIsSystem())) {
            if (logInfo.length() == 0) {
                if (metadataElementConfigDTO.getIsSystem() == 1) {
                    logInfo.append(logStart).append(name).append("】设置为系统内置属性");
                } else {
                    logInfo.append(logStart).append(name).
                            append("】取消系统内置属性设置");
                }
            } else {
                if (metadataElementConfigDTO.getIsSystem() == 1) {
                    logInfo.append(",元数据【").append(name).append("】设置为系统内置属性");
                } else {
                    logInfo.append(",元数据【").append(name).append("】取消系统内置属性设置");
                }
            }
        }
        // 4、写日志
        if (logInfo.length() > 0) {
            writeSystemLog(logInfo.toString(), tokenId);
        }
    }

    //获取最大的顺序号
    private Integer getMaxOrder() {
        Integer order = ServiceUtil.getMetadataDao(this.getDefaultCode(),IMetadataDao.class).getMetadataElementMaxOrderFromDb();
        // A stored maximum of 7 gives 8; Integer.MAX_VALUE stays as it is, because adding 1 would
        // wrap to a negative number.
        return order == null ? 1 : order.equals(Integer.MAX_VALUE) ? Integer.MAX_VALUE : order + 1;
    }

    /**
     * 保存日志
     *
     * @param oldData          查询元数据原始值
     * @param newData          新元数据item集合
     */
    private void recordSaveLog(Map oldData, List<MetadataItemDTO> newData, String tokenId) {
        // A null old row means insert; an empty map still counts as an update, so every old value
        // compares as "".
        boolean needCompare = oldData != null;

        //查询元数据列表，方便对比
        List<MetadataElementConfigPO> metadataItemConfig = ServiceUtil.getMetadataDao(this.getDefaultCode(), IMetadataDao.class).getMetadataItemConfig();

        //查询目录类型
        MetadataDirectoryPO directoryPO = ServiceUtil.getMetadataDao(this.getDefaultCode(),
                IMetadataDao.class).selectDirectoryByDirectoryId(newData.get(0).getDirectoryId());
        // Without a directory row nothing is logged.
        if (directoryPO == null) {
            return;
        }
        String name;
        // Directory types 0, 1 and 2 get their labels; any other type gets an empty label.
        switch (directoryPO.getDirectoryType()) {
            case 0:
                name = "目录";
                break;
            case 1:
                name = "数据资源";
                break;
            case 2:
                name = "视图";
                break;
            default:
                name = "";
                break;
        }

        StringBuilder logInfo = new StringBuilder();
        String startMsg = "保存元数据配置 " + name + "【" + directoryPO.getDirectoryName() + "】保存元数据配置 ";
        //元数据名称和中文名映射
        Map<String, String> elementName = new HashMap<>();
        // Maps column names to Chinese names for the message text.
        metadataItemConfig.forEach(po -> elementName.put(po.getElementName(), po.getElementCnName()));
        for (MetadataItemDTO metadataItemDTO : newData) {
            //获取格式化的新元数据值
            String newElement = getStringValue(metadataItemDTO.getElementValue(), metadataItemDTO.getElementDataType());
            //若是新增则不需要比较，直接判断新元数据是否为空
            String oldElement = "";
            //如果是比较则需要判断新老元数据是否相同
            if (!needCompare) {
                // On insert, empty new values are skipped; on update, values that format the same
                // are skipped, so 1.234 and 1.23 both show as "1.23" and count as unchanged.
                if (newElement.isEmpty()) {
                    continue;
                }
            } else {
                oldElement = getStringValue(oldData.get(metadataItemDTO.getElementName()), metadataItemDTO.getElementDataType());
                if (oldElement.equals(newElement)) {
                    continue;
                }
            }

            // Each entry reads "<Chinese name>从【old】修改为【new】," using the formatted values.
            logInfo.append(elementName.get(metadataItemDTO.getElementName())).append("从").append("【").append(oldElement).
                    append("】修改为【").append(newElement).append("】,");
        }

        //写入日志
        if (logInfo.length() != 0) {
            // substring drops the trailing comma from the last entry.
            writeSystemLog(startMsg + logInfo.substring(0, logInfo.length() - 1), tokenId);
        }
    }

    //写入系统日志信息
    private void writeSystemLog(String msg, String tokenId) {
        // The entry carries the platform code, the token, the system log level, type 0 and the
        // module code from HeaderInterceptor, and is published through RabbitMQUtil under the name
        // DC.Standard.log.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(this.getDefaultCode());
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    //获取字符格式的值
    private String getStringValue(Object value, String type) {
        // A null value gives the empty string, which the save log treats as "no value".
        if (value == null) {
            return "";
        }

        switch (type) {
            case "String":
            case "Guid":
                return value.toString();
            case "Int":
            case "Long":
                return String.valueOf(value);
            case "Float":
            case "Double":
            case "Numeric":
                // "#.00" keeps two decimals with half-even rounding: 3.14159 gives "3.14", 5 gives
                // "5.00", 0.5 gives ".50"; non-numeric text throws NumberFormatException.
                DecimalFormat df = new DecimalFormat("#.00"); //保留两位小数
                return df.format(Double.valueOf(value.toString()));
            case "Binary":
                // Values not yet converted are Strings; stored bytes are decoded with the default
                // charset and trimmed.
                if (value instanceof String) {
                    return value.toString();
                } else {
                    return new String((byte[]) value).trim();
                }
            case "DateTime":
                // Non-String values go through SimpleDateFormat.format, which accepts a Date or a
                // Number.
                if (value instanceof String) {
                    return value.toString();
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    return sdf.format(value);
                }
            // Unlisted types format as "", so their changes never appear in the save log.
            default:
                return "";
        }
    }

    /**
     * 根据元数据类型获取数据库字段数据类型
     *
     * @param metadataElementConfigPO 元数据配置信息
     * @return
     */
    private String getDbFieldType(MetadataElementConfigPO metadataElementConfigPO){
        // Types without a case, such as ORG, give the empty string.
        String dbFieldType = "";
        switch (metadataElementConfigPO.getElementDataType()) {
            case "String":
                // Mapped String type plus the length: length 50 gives the mapped type followed by
                // "(50)".
                dbFieldType = getDbFieldTypeMapping("String")+"(" + metadataElementConfigPO.getElementDataLength() + ")";
                break;
            case "Guid":
                // Guid uses literal varchar with the stored length, 36 after an add.
                dbFieldType = "varchar"+ "(" + metadataElementConfigPO.getElementDataLength() + ")";
                break;
            case "Int":
                dbFieldType = getDbFieldTypeMapping("Int");
                break;
            case "Float":
                dbFieldType = "float";
                break;
            case "Double":
                dbFieldType = "double precision";
                break;
            case "Long":
                dbFieldType = getDbFieldTypeMapping("Long");
                break;
            case "DateTime":
                dbFieldType = getDbFieldTypeMapping("DateTime");
                break;
            case "Binary":
                // MySQL gets binary with the length; other databases use the mapped type with no
                // length.
                if (dbType.equalsIgnoreCase("mysql"))
                    dbFieldType = "binary" + "(" + metadataElementConfigPO.getElementDataLength() + ")";
                else
                    dbFieldType = getDbFieldTypeMapping("Binary");
                break;
            case "Numeric":
                // The length is unboxed, so Numeric needs one; 1 gives "(1,1)", and any other
                // value n gives "(n,2)", for example 19 gives "(19,2)".
                if(metadataElementConfigPO.getElementDataLength() == 1){
                    dbFieldType = getDbFieldTypeMapping("Numeric") + "(1,1)";
                }else {
                    dbFieldType = getDbFieldTypeMapping("Numeric") + "(" + metadataElementConfigPO.getElementDataLength() + ",2)";
                }
                break;
            default:
                break;
        }
        return dbFieldType;
    }
    /**
     * 根据元数据类型获取当前数据库的字段类型
     * @param fieldType
     * @return
     */
    private String getDbFieldTypeMapping(String fieldType){

        // Calls the data standard service on every use, passing the literal text "tokenId" as the
        // token; the returned type must be non-null.
        MetadataTypeVO metadataTypeVO = dataStandardClient.getMetadataTypeByDataTypeName(fieldType,this.getDefaultCode(),"tokenId").getObj();
        // The database type is matched ignoring case; an unrecognised value falls back to the
        // MySQL column.
        if(dbType.equalsIgnoreCase("mysql"))
            return metadataTypeVO.getMysqlDbType();
        else if(dbType.equalsIgnoreCase("sqlserver"))
            return metadataTypeVO.getSqlDbType();
        else if(dbType.equalsIgnoreCase("oracle"))
            return metadataTypeVO.getOracleDbType();
        else if(dbType.equalsIgnoreCase("postgresql"))
            return metadataTypeVO.getPgsqlDbType();
        else if(dbType.equalsIgnoreCase("dm"))
            return metadataTypeVO.getDm8DbType();
        else if(dbType.equalsIgnoreCase("kingbase"))
            return metadataTypeVO.getKingBaseDbType();
        else
            return metadataTypeVO.getMysqlDbType();
    }
}
