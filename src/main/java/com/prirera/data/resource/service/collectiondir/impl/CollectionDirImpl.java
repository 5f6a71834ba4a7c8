/*
 * Implements the collection-directory service: extended property configs, collection scenes,
 * static and dynamic resource directories, the per-directory property values, and publishing a
 * scene's directory tree into published-directory rows. Every read and write goes through
 * CollectionDirDaoImpl, and each change builds a text log that writeSysLog or logErrorInfo
 * publishes to the "DC.Standard.log" RabbitMQ target. Publishing runs in a fixed order:
 * publishResDirectory finds the root directories, getDirectoryItems walks each subtree and
 * converts every node into a publish row, orphaned manual publish rows are removed, and
 * addPublishResDirectory replaces the scene's stored rows. The tree queries load a flat list and
 * rebuild parent/child links in memory with the recursive findChildren overloads.
 */
package com.prirera.data.resource.service.collectiondir.impl;

import com.google.common.base.Joiner;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.core.service.listdelete.ListDeleteUtil;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBTableDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.querymodel.DCQueryModelDTO;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.resource.dao.collectiondir.impl.CollectionDirDaoImpl;
import com.prirera.data.resource.entity.dto.collectiondir.BatchSelectionSaveDTO;
import com.prirera.data.resource.entity.dto.collectiondir.GetPropertyInfoDTO;
import com.prirera.data.resource.entity.dto.collectiondir.GetResDirectoryPropertyDTO;
import com.prirera.data.resource.entity.dto.collectiondir.GetResDirectoryTreeDTO;
import com.prirera.data.resource.entity.dto.collectiondir.GetResPublishDirectoryTreeDTO;
import com.prirera.data.resource.entity.dto.collectiondir.ResDirectoryDTO;
import com.prirera.data.resource.entity.dto.collectiondir.ResDirectorySceneDTO;
import com.prirera.data.resource.entity.dto.collectiondir.SaveResDirectoryPropertyClickDTO;
import com.prirera.data.resource.entity.dto.collectiondir.SaveResDirectoryPropertyConfigDTO;
import com.prirera.data.resource.entity.dto.collectiondir.SaveResDirectoryPropertyDTO;
import com.prirera.data.resource.entity.po.collectiondir.ResDirectoryPO;
import com.prirera.data.resource.entity.po.collectiondir.ResDirectoryPropertyConfigPO;
import com.prirera.data.resource.entity.po.collectiondir.ResDirectoryPropertyPO;
import com.prirera.data.resource.entity.po.collectiondir.ResDirectoryScenePO;
import com.prirera.data.resource.entity.po.collectiondir.ResPublishDirectoryPO;
import com.prirera.data.resource.entity.vo.collectiondir.GetPropertyInfoVO;
import com.prirera.data.resource.entity.vo.collectiondir.GetResDirectoryPropertyVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectoryPropertyConfigVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectoryPropertyVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectoryResultTreeVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectorySceneVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectoryTreeVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResDirectoryVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResPublishDirectoryTreeVO;
import com.prirera.data.resource.entity.vo.collectiondir.ResPublishDirectoryVO;
import com.prirera.data.resource.service.collectiondir.ICollectionDir;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.dcbase.dcconst.DCConst;
import com.prirera.dcbase.util.HeaderInterceptor;
import com.prirera.dcbase.util.TokenUtil;
import com.prirera.framework.entity.entity.ResultEntity;
import com.prirera.framework.fconst.FrameConst;
import com.prirera.framework.log.LogHelper;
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
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring service bean that the controllers reach through ICollectionDir. Its only per-request
 * state arrives in method arguments; the injected DAO, the authorize component and dbType are
 * shared by every call.
 */
@Service
public class CollectionDirImpl implements ICollectionDir {
    /**
     * Length given to a new or updated property config whose propertyLength is null.
     * saveResDirectoryPropertyClick later enforces it as the maximum trimmed length of a property
     * value.
     */
    private static final Integer DEFAULT_LENGTH = 50;
    /**
     * Published directory names longer than this are cut to their first 100 characters in
     * addPublishResDirectory before they are stored.
     */
    private static final Integer DIRECTORY_NAME_MAXLENGTH = 100;
    /**
     * Dynamic values taken from a dictionary table are cut to their first 255 characters before a
     * publish row is stored.
     */
    private static final Integer DYNAMIC_VALUE_MAXLENGTH = 255;
    private static final String DIRECTORY_ID = "directoryId";
    /**
     * Separator placed between the old and the new value in every change-log fragment this class
     * builds.
     */
    private static final String LOG_TEXT_SHORT = "】修改为【";

    /**
     * Database dialect handed to ListDeleteUtil when it turns a list-delete model into a WHERE
     * clause; when the property is not configured it falls back to "mysql".
     */
    @Value("${data-center.data-mode:mysql}")
    private   String   dbType;

    //region 采集目录基础操作
    @Autowired
    AuthorizeImpl authorize;
    /**
     * Data access for every table this service touches: property configs, scenes, directories,
     * directory property values and published directories.
     */
    @Autowired
    private CollectionDirDaoImpl collectionDirDaoImpl;

    //系统日志写入入库
    private void writeSysLog(String tokenId, String msg) {

        // Builds a system-level log entry with platform code "Collection" and the module code from
        // the current request header, then publishes it to the shared log target. Callers pass the
        // fully built message, and some of them call this even when that message is empty.
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode("Collection");
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log", logDTO);
    }

    /**
     * 获取数据资源目录扩展属性配置集合
     * @param queryModelDTO
     * @return
     */
    @Override
    public ResultEntity<Map> getResDirectoryPropertyConfigList(DCQueryModelDTO queryModelDTO) {
        // Wraps the list under the key "data" so the response is a map rather than a bare list.
        // When the DAO returns null, the map still holds an empty list.
        Map data = new HashMap();
        List<ResDirectoryPropertyConfigVO> resDirectoryPropertyConfigVOList=new ArrayList<>();
        // The DAO applies the paging and filtering described by the query model; this method only
        // converts each PO to a VO.
        List<ResDirectoryPropertyConfigPO>  resDirectoryPropertyConfigPOList=collectionDirDaoImpl.selectResDirectoryPropertyConfigQuery(queryModelDTO);
        if(resDirectoryPropertyConfigPOList!=null){
            for (ResDirectoryPropertyConfigPO resDirectoryPropertyConfigPO : resDirectoryPropertyConfigPOList) {
                ResDirectoryPropertyConfigVO   resDirectoryPropertyConfigVO=new ResDirectoryPropertyConfigVO();
                // Properties are copied by matching name and type, so any VO field without a
                // counterpart on the PO stays at its default.
                BeanUtils.copyProperties(resDirectoryPropertyConfigPO,resDirectoryPropertyConfigVO);
                resDirectoryPropertyConfigVOList.add(resDirectoryPropertyConfigVO);
            }
        }
        data.put("data",resDirectoryPropertyConfigVOList);
        return ResultEntity.successMessage(data);
    }

    /**
     * 获取数据资源目录最新序号
     * @param dataCategory
     * @return
     */
    @Override
    public ResultEntity<Integer> getNewConfigOrder(Integer dataCategory) {
        // Returns the order the next config in this data category would receive. For example, if
        // the highest stored order is 7, the result is 8.
        return ResultEntity.successMessage(getMaxOrderResDirectoryPropertyConfig(dataCategory));
    }

    /**
     * 验证扩展属性编码是否存在
     * @param propertyCode  扩展属性编码
     * @param specialDatabaseId  特色专题数据库id
     * @return
     */
    @Override
    public boolean checkPropertyCodeIsExistByPropertyCode(String propertyCode, Long specialDatabaseId,Integer dataCategory) {
        // An empty or null code is reported as not existing, so blank codes never block an insert.
        if(StringUtils.isEmpty(propertyCode))
            return false;
        // Looks for any config with this code in the given special database and data category; a
        // single match is enough to count as a duplicate.
        List<ResDirectoryPropertyConfigPO> data=collectionDirDaoImpl.selectResDirectoryPropertyConfigByQuery(specialDatabaseId,propertyCode,null, dataCategory);
        return data.size()>0;
    }

    /**
     * 新增扩展属性配置
     * @param saveResDirectoryPropertyConfigDTO
     * @return
     */
    @Override
    public ResultEntity<ResDirectoryPropertyConfigVO> addResDirectoryPropertyConfig(SaveResDirectoryPropertyConfigDTO saveResDirectoryPropertyConfigDTO) {
        // The DTO is copied onto a new PO first so that defaults and generated fields can be
        // filled in on the PO without touching the caller's object.
        ResDirectoryPropertyConfigVO   resDirectoryPropertyConfigVO=new ResDirectoryPropertyConfigVO();
        ResDirectoryPropertyConfigPO  resDirectoryPropertyConfig=new ResDirectoryPropertyConfigPO();
        BeanUtils.copyProperties(saveResDirectoryPropertyConfigDTO,resDirectoryPropertyConfig);
        // The code must be unique within the special database and data category. On a duplicate
        // the method returns the code-exists error and writes nothing.
        if(checkPropertyCodeIsExistByPropertyCode(saveResDirectoryPropertyConfigDTO.getPropertyCode(),
                saveResDirectoryPropertyConfigDTO.getSpecialDatabaseId(),saveResDirectoryPropertyConfigDTO.getDataCategory())){
            return ResultEntity.errorMessage(
                    StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXISTS.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXISTS.getMessage() );
        }
        // A null isPublic means the config is treated as public. getResDirectoryProperty and
        // getPropertyInfo only offer public configs by default to directories that do not inherit
        // properties.
        if(resDirectoryPropertyConfig.getIsPublic()==null){
            resDirectoryPropertyConfig.setIsPublic(DCConst.TRUE);
        }
        if(resDirectoryPropertyConfig.getPropertyLength()==null){
            resDirectoryPropertyConfig.setPropertyLength(DEFAULT_LENGTH);
        }
        // An order that is missing, zero or negative is replaced with max+1 in the category. For
        // example, a request with order 0 in a category whose highest order is 4 is stored with
        // order 5.
        if(resDirectoryPropertyConfig.getPropertyOrder()==null || resDirectoryPropertyConfig.getPropertyOrder()<1){
            resDirectoryPropertyConfig.setPropertyOrder(getMaxOrderResDirectoryPropertyConfig(saveResDirectoryPropertyConfigDTO.getDataCategory()));
        }
        // The primary key comes from the shared ID generator and not from the database, so it is
        // known before the insert and can be used to re-read the row.
        resDirectoryPropertyConfig.setPropertyId((Long) WorkerId.getNextId(Long.class));
        resDirectoryPropertyConfig.setUpdateTime(new Date());
        resDirectoryPropertyConfig.setCreateTime(new Date());
        // New rows start as not deleted; the property-config queries elsewhere are expected to
        // look only at rows in that state.
        resDirectoryPropertyConfig.setIsDelete(DCConst.FALSE);
        collectionDirDaoImpl.insertResDirectoryPropertyConfig(resDirectoryPropertyConfig);
        // The log prefers the Chinese name and falls back to the plain property name when the
        // Chinese name is empty.
        String name=StringUtils.isEmpty(resDirectoryPropertyConfig.getPropertyCnName())?resDirectoryPropertyConfig.getPropertyName():resDirectoryPropertyConfig.getPropertyCnName();
        writeSysLog(saveResDirectoryPropertyConfigDTO.getTokenId(), "新增目录扩展属性 新增目录扩展属性【" + name + "】");
        //重新获取
        resDirectoryPropertyConfig=collectionDirDaoImpl.selectResDirectoryPropertyConfig(resDirectoryPropertyConfig.getPropertyId());
        BeanUtils.copyProperties(resDirectoryPropertyConfig,resDirectoryPropertyConfigVO);
        return ResultEntity.successMessage(resDirectoryPropertyConfigVO);
    }

    /**
     * Computes the next display order for a data category from the config that currently holds the
     * highest order.
     */
    private Integer getMaxOrderResDirectoryPropertyConfig(Integer dataCategory) {
        ResDirectoryPropertyConfigPO resDirectoryPropertyConfig=collectionDirDaoImpl.selectMaxOrderResDirectoryPropertyConfig(dataCategory);
        // With no config in the category, or none with an order, numbering starts at 1.
        if(resDirectoryPropertyConfig==null||resDirectoryPropertyConfig.getPropertyOrder()==null)
            return  1;
        else
            return Integer.MAX_VALUE == resDirectoryPropertyConfig.getPropertyOrder()?Integer.MAX_VALUE:resDirectoryPropertyConfig.getPropertyOrder()+1;
    }

    /**
     * 根据属性id获取是否存在除自身外相同编码
     * @param propertyCode  扩展属性编码
     * @param specialDatabaseId  特色专题数据库id
     * @param propertyId  扩展属性id
     * @param dataCategory  数据类别
     * @return
     */
    @Override
    public boolean checkPropertyCodeIsExistExceptSelfByPropertyId(String propertyCode, Long specialDatabaseId, Long propertyId, Integer dataCategory) {
        // A blank code, or a missing id, cannot clash with anything, so the check passes without
        // querying.
        if(StringUtils.isEmpty(propertyCode)||propertyId==null)
            return false;

        //根据属性id获取扩展属性配置
        List<ResDirectoryPropertyConfigPO> data=collectionDirDaoImpl.selectResDirectoryPropertyConfigByQuery(null,null,propertyId, dataCategory);
        // If the id does not exist in this category, no duplicate is reported and the update goes
        // ahead.
        if(data==null||data.size()==0)
            return false;
        //编码未变化
        if(data.get(DCConst.FALSE).getPropertyCode().equals(propertyCode))
            return false;

        //判断code是否重复
        data.clear();
        // The code has changed, so any config using the new code in the same special database and
        // category counts as a duplicate.
        data=collectionDirDaoImpl.selectResDirectoryPropertyConfigByQuery(specialDatabaseId,propertyCode,null,dataCategory);
        return data.size()>0;
    }

    /**
     * 更新扩展属性配置
     * @param saveResDirectoryPropertyConfigDTO
     * @return
     */
    @Override
    public ResultEntity<ResDirectoryPropertyConfigVO> updateResDirectoryPropertyConfig(SaveResDirectoryPropertyConfigDTO saveResDirectoryPropertyConfigDTO) {
        // Unlike the add path, the update neither assigns an id nor fills a missing order; the DTO
        // must carry the propertyId of the row to change.
        ResDirectoryPropertyConfigVO   resDirectoryPropertyConfigVO=new ResDirectoryPropertyConfigVO();
        ResDirectoryPropertyConfigPO  resDirectoryPropertyConfig=new ResDirectoryPropertyConfigPO();
        BeanUtils.copyProperties(saveResDirectoryPropertyConfigDTO,resDirectoryPropertyConfig);
        // The uniqueness check excludes the row's own current code, so saving a config without
        // changing its code never fails.
        if(checkPropertyCodeIsExistExceptSelfByPropertyId(saveResDirectoryPropertyConfigDTO.getPropertyCode(),
                saveResDirectoryPropertyConfigDTO.getSpecialDatabaseId(),
                saveResDirectoryPropertyConfigDTO.getPropertyId(),
                saveResDirectoryPropertyConfigDTO.getDataCategory())){
            return ResultEntity.errorMessage(
                    StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXISTS.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXISTS.getMessage());
        }
        // The same null defaults as on insert are applied, so an update that omits isPublic or
        // propertyLength resets them to public and to a length of 50.
        if(resDirectoryPropertyConfig.getIsPublic()==null){
            resDirectoryPropertyConfig.setIsPublic(DCConst.TRUE);
        }
        if(resDirectoryPropertyConfig.getPropertyLength()==null){
            resDirectoryPropertyConfig.setPropertyLength(DEFAULT_LENGTH);
        }
        resDirectoryPropertyConfig.setUpdateTime(new Date());
        // The stored row must be read before the update, because recordResDirPropertyConfigLog
        // compares it with the new values to describe what changed.
        ResDirectoryPropertyConfigPO oldResDirectoryPropertyConfig=collectionDirDaoImpl.selectResDirectoryPropertyConfig(resDirectoryPropertyConfig.getPropertyId());
        collectionDirDaoImpl.updateResDirectoryPropertyConfig(resDirectoryPropertyConfig);
        // Logging happens after the update but uses the snapshot taken above, so the diff is from
        // the old state to the submitted state.
        recordResDirPropertyConfigLog(resDirectoryPropertyConfig, oldResDirectoryPropertyConfig, saveResDirectoryPropertyConfigDTO.getTokenId());
        // Re-reads the row so the response shows the stored result of the update.
        resDirectoryPropertyConfig=collectionDirDaoImpl.selectResDirectoryPropertyConfig(resDirectoryPropertyConfig.getPropertyId());
        BeanUtils.copyProperties(resDirectoryPropertyConfig,resDirectoryPropertyConfigVO);
        return ResultEntity.successMessage(resDirectoryPropertyConfigVO);
    }

    /**
     * Builds one log line describing every field that changed between the stored config and the
     * submitted one, and publishes it only if at least one field differs.
     */
    private void recordResDirPropertyConfigLog(ResDirectoryPropertyConfigPO resDirectoryPropertyConfig, ResDirectoryPropertyConfigPO oldResDirectoryPropertyConfig, String tokenId) {
        //日志记录
        String logTextStart="修改目录扩展属性 ";
        // Longer prefix that also names the config; fragments for code, length, required and
        // public use it when they are the first change in the message.
        String logTextLong=logTextStart+"目录扩展属性【";

        StringBuilder logInfo = new StringBuilder();
        // Display name for the config: the Chinese name if present, otherwise the property name.
        String name=StringUtils.isEmpty(resDirectoryPropertyConfig.getPropertyCnName())?resDirectoryPropertyConfig.getPropertyName():resDirectoryPropertyConfig.getPropertyCnName();
        // Each field is compared only when both the old and the new value are non-null, so
        // clearing a field to null is never logged.
        if((oldResDirectoryPropertyConfig.getPropertyName())!=null && resDirectoryPropertyConfig.getPropertyName()!=null &&!oldResDirectoryPropertyConfig.getPropertyName().equals(resDirectoryPropertyConfig.getPropertyName())){
            logInfo.append(logTextStart+"属性名称从【").append(oldResDirectoryPropertyConfig.getPropertyName()).append(LOG_TEXT_SHORT).append(resDirectoryPropertyConfig.getPropertyName()).append("】");
        }
        if((oldResDirectoryPropertyConfig.getPropertyCnName())!=null && resDirectoryPropertyConfig.getPropertyCnName()!=null && !oldResDirectoryPropertyConfig.getPropertyCnName().equals(resDirectoryPropertyConfig.getPropertyCnName())){
            // The first fragment carries the log prefix and each later one starts with a comma.
            // For example, a name change and a length change from 50 to 100 produce the name
            // fragment, then a comma, then the length fragment with 50 and 100 joined by
            // LOG_TEXT_SHORT.
            if(logInfo.length() == 0)
                logInfo.append(logTextStart+"属性中文名从【").append(oldResDirectoryPropertyConfig.getPropertyCnName()).append(LOG_TEXT_SHORT).append(resDirectoryPropertyConfig.getPropertyCnName()).append("】");
            else
                logInfo.append(",属性中文名从【").append(oldResDirectoryPropertyConfig.getPropertyCnName()).append(LOG_TEXT_SHORT).append(resDirectoryPropertyConfig.getPropertyCnName()).append("】");
        }
        if((oldResDirectoryPropertyConfig.getPropertyCode())!=null&& resDirectoryPropertyConfig.getPropertyCode()!=null &&!oldResDirectoryPropertyConfig.getPropertyCode().equals(resDirectoryPropertyConfig.getPropertyCode())){
            if(logInfo.length() == 0)
                logInfo.append(logTextLong+name).append("】的编码从【").append(oldResDirectoryPropertyConfig.getPropertyCode()).append(LOG_TEXT_SHORT).append(resDirectoryPropertyConfig.getPropertyCode()).append("】");
            else
                logInfo.append(",编码从【").append( oldResDirectoryPropertyConfig.getPropertyCode()).append(LOG_TEXT_SHORT).append(resDirectoryPropertyConfig.getPropertyCode()).append("】");
        }
        if((oldResDirectoryPropertyConfig.getPropertyLength()) != null &&resDirectoryPropertyConfig.getPropertyLength()!=null &&!oldResDirectoryPropertyConfig.getPropertyLength().equals(resDirectoryPropertyConfig.getPropertyLength())){
            if(logInfo.length() == 0)
                logInfo.append(logTextLong+name).append("】的长度从【").append(oldResDirectoryPropertyConfig.getPropertyLength()).append(LOG_TEXT_SHORT).append(resDirectoryPropertyConfig.getPropertyLength()).append("】");
            else
                logInfo.append(",长度从【").append(oldResDirectoryPropertyConfig.getPropertyLength()).append(LOG_TEXT_SHORT).append(resDirectoryPropertyConfig.getPropertyLength()).append("】");
        }
        // Required is compared as a value; the new value 1 is logged as "set to required", and any
        // other value as "required removed".
        if((oldResDirectoryPropertyConfig.getIsRequired())!=null&& resDirectoryPropertyConfig.getIsRequired()!=null &&!oldResDirectoryPropertyConfig.getIsRequired().equals(resDirectoryPropertyConfig.getIsRequired())){
            if(logInfo.length() == 0) {
                if(resDirectoryPropertyConfig.getIsRequired()==1)
                    logInfo.append(logTextLong).append(name).append("】设置为必填");
                else
                    logInfo.append(logTextLong).append(name).append("】取消必填");
            }else {
                if(resDirectoryPropertyConfig.getIsRequired()==1)
                    logInfo.append(",设置为必填");
                else
                    logInfo.append(",取消必填");
            }
        }
        // Same pattern for the public flag: the new value 1 is logged as "set as public" and
        // anything else as "public setting removed".
        if((oldResDirectoryPropertyConfig.getIsPublic())!=null && resDirectoryPropertyConfig.getIsPublic()!=null && !oldResDirectoryPropertyConfig.getIsPublic().equals(resDirectoryPropertyConfig.getIsPublic())){
            if(logInfo.length() == 0) {
                if(resDirectoryPropertyConfig.getIsPublic()==1)
                    logInfo.append(logTextLong).append(name).append("】设置为公共属性");
                else
                    logInfo.append(logTextLong).append(name).append("】取消公共属性设置");
            }else {
                if(resDirectoryPropertyConfig.getIsPublic()==1)
                    logInfo.append(",设置为公共属性");
                else
                    logInfo.append(",取消公共属性设置");
            }
        }
        // When no field differed, nothing is published.
        if (logInfo.length() > 0)
            writeSysLog(tokenId, logInfo.toString());
    }

    /**
     * 是否可删除目录扩展属性
     * @param configPO
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<String> isCanDeleteDirectoryProperty(ResDirectoryPropertyConfigPO configPO, String tokenId) {
        // A config cannot be deleted while any directory still uses it. The DAO returns those
        // directories so their names can be listed in the error.
        List<ResDirectoryPO> resDirectories= collectionDirDaoImpl.selectResDirectoryByPropertyId(configPO.getPropertyId());
        if (resDirectories != null && resDirectories.size() > 0) {
            List<String> directoryNames = new ArrayList<>();
            for (ResDirectoryPO resDirectory : resDirectories) {
                directoryNames.add(resDirectory.getDirectoryName());
            }
            // The message names the property and every directory using it, joined with the 】、【
            // separator. For example, two directories D1 and D2 give 【D1】、【D2】 at the end.
            String result = "目录扩展属性【"+configPO.getPropertyCnName()+"】删除失败，该扩展属性已被应用于目录【" + Joiner.on("】、【").join(directoryNames) + "】";
            // The refusal is also published as an error-level log entry before the error result is
            // returned to the caller.
            logErrorInfo(null, result, "Collection", tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), result);
        }
        // A success result with a null payload means the config is free to delete.
        return ResultEntity.successMessage(null);
    }

    /**
     * Like writeSysLog but at error level, with an optional stack trace and a caller-chosen
     * platform code.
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
     * 批量删除目录扩展属性
     * @param propertyIds
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Boolean> delResDirectoryPropertyConfigByPropertyId(List<Long> propertyIds, String tokenId) {
        // A null or empty id list is rejected up front with a dedicated error code.
        if (propertyIds == null || propertyIds.size() == 0) {
            return ResultEntity.errorMessage(
                    StatusCodeEnum.DATA_RESOURCE_DELETE_ATTRIBUTE_EMPTY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_DELETE_ATTRIBUTE_EMPTY.getMessage());
        }

        StringBuilder logInfo = new StringBuilder();
        // First pass: checks every id before anything is deleted. Ids whose config cannot be found
        // are skipped here and still reach the delete loop.
        for (Long propertyId : propertyIds) {
            ResDirectoryPropertyConfigPO resDirectoryPropertyConfig = collectionDirDaoImpl.selectResDirectoryPropertyConfig(propertyId);
            if (resDirectoryPropertyConfig != null) {
                ResultEntity<String> failedInfo = isCanDeleteDirectoryProperty(resDirectoryPropertyConfig, tokenId);
                // The first config that is still in use aborts the whole batch, so either every
                // listed config is deleted or none is.
                if (0 != failedInfo.getCode()) {
                    return ResultEntity.errorMessage(failedInfo.getCode(), failedInfo.getMsg());
                }
                //日志记录
                String name=StringUtils.isEmpty(resDirectoryPropertyConfig.getPropertyCnName())?resDirectoryPropertyConfig.getPropertyName():resDirectoryPropertyConfig.getPropertyCnName();
                // Accumulates a single log line; for configs A and B it reads the delete prefix,
                // then 【A】, then 、【B】.
                if(logInfo.length() == 0)
                    logInfo.append("删除目录扩展属性 删除目录扩展属性【").append(name).append("】");
                else
                    logInfo.append("、【").append(name).append("】");
            }
        }
        // Second pass: runs only after every id has passed the usage check.
        for (Long propertyId : propertyIds) {
            collectionDirDaoImpl.deleteResDirectoryPropertyConfig(propertyId);
        }
        // One log entry covers the whole batch.
        writeSysLog(tokenId, logInfo.toString());
        return ResultEntity.successMessage(true);
    }

    /**
     * 综合查询删除目录扩展属性
     * @param listDeleteModelDTO
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Map<String, Object>> delResDirectoryPropertyConfigByCondition(ListDeleteModelDTO listDeleteModelDTO, String tokenId) {

        // The list-delete model is converted into a WHERE clause for the configured dialect; a
        // failure from that conversion is returned as is, and nothing is deleted.
        ResultEntity<String> listDeleteWhere = ListDeleteUtil.getListDeleteWhere(listDeleteModelDTO, dbType);
        if (listDeleteWhere.getCode() != 0) {
            return ResultEntity.errorMessage(listDeleteWhere.getCode(), listDeleteWhere.getMsg());
        }

        // Loads every config matching the generated condition; these are the candidates for
        // deletion.
        List<ResDirectoryPropertyConfigPO> list = collectionDirDaoImpl.getResDirectoryPropertyConfigsByCondition(listDeleteWhere.getObj());
        List<String> failedList = new ArrayList<>();
        StringBuilder logInfo = new StringBuilder();

        // Unlike the delete-by-id method, a config in use does not stop the batch: it is recorded
        // as failed and the loop moves on to the next one.
        for (ResDirectoryPropertyConfigPO propertyConfig : list) {
            ResultEntity<String> failedInfo = isCanDeleteDirectoryProperty(propertyConfig, tokenId);
            if (0 != failedInfo.getCode()) {
                // Failed ids are stored as strings because they are returned to the client next to
                // the success list.
                failedList.add(String.valueOf(propertyConfig.getPropertyId()));
                continue;
            }
            //日志记录
            String name=StringUtils.isEmpty(propertyConfig.getPropertyCnName())?propertyConfig.getPropertyName():propertyConfig.getPropertyCnName();
            if(logInfo.length() == 0)
                logInfo.append("删除目录扩展属性 删除目录扩展属性【").append(name).append("】");
            else
                logInfo.append("、【").append(name).append("】");
        }


        // The ids to delete are the candidates minus the failed ones, matched by their string
        // form.
        List<Long> delIds = list.stream().filter(item -> !failedList.contains(String.valueOf(item.getPropertyId())))
                .map(ResDirectoryPropertyConfigPO::getPropertyId).collect(Collectors.toList());
        List<String> successList = new ArrayList<>(delIds.size());
        for (Long id : delIds) {
            collectionDirDaoImpl.deleteResDirectoryPropertyConfig(id);
            successList.add(String.valueOf(id));
        }
        // The log lists only the configs that were actually deleted.
        writeSysLog(tokenId, logInfo.toString());

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("successList", successList);
        resultMap.put("failedList", failedList);

        // The status message template is filled with the success count and the failure count; for
        // example, 3 deleted and 1 blocked give the values 3 and 1.
        String delMsg = String.format(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getMessage(), successList.size(), failedList.size());
        // With no failures the result is a success. With any failure it carries the delete-message
        // status code, while still returning both id lists.
        if (failedList.isEmpty()) {
            return ResultEntity.successMessage(delMsg, resultMap);
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getCode(), delMsg, resultMap);
    }

    /**
     * 批量选项保存
     * @param batchSelectionSaveDTO
     * @return
     */
    @Override
    public ResultEntity<Boolean> batchSelectionSave(BatchSelectionSaveDTO batchSelectionSaveDTO) {
        // Applies one selection value to many configs in a single DAO call; an empty or null id
        // list changes nothing but still reports success.
        List<Long> propertyIds = batchSelectionSaveDTO.getPropertyIds();
        if (propertyIds != null && propertyIds.size() > 0) {
            // The ids are joined into one comma-separated string, for example [1, 2, 3] becomes
            // "1,2,3", which is what the DAO update expects.
            String ids = Joiner.on(",").join(propertyIds);
            collectionDirDaoImpl.updateBatchResDirectoryPropertyConfig(ids, batchSelectionSaveDTO.getSelectionValue(), batchSelectionSaveDTO.getSelection());
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 获取数据资源目录采集场景集合
     * @param queryModelDTO
     * @return
     */
    @Override
    public ResultEntity<List<ResDirectorySceneVO>> getResDirectorySceneList(DCQueryModelDTO queryModelDTO) {
        // The DAO returns VOs directly, so no conversion step is needed here.
        List<ResDirectorySceneVO> resDirectorySceneVOList=collectionDirDaoImpl.selectResDirectorySceneQuery(queryModelDTO);
        return ResultEntity.successMessage(resDirectorySceneVOList);
    }

    /**
     * 保存数据资源目录采集场景集合
     * @param resDirectorySceneDTO
     * @return
     */
    @Override
    public ResultEntity<ResDirectorySceneVO> saveResDirectoryScene(ResDirectorySceneDTO resDirectorySceneDTO) {
        // A non-null sceneId means update and a null one means insert. The update time is set on
        // the DTO before copying, so the PO gets it on both paths.
        ResDirectoryScenePO resDirectoryScenePO=new ResDirectoryScenePO();
        resDirectorySceneDTO.setUpdateTime(new Date());
        BeanUtils.copyProperties(resDirectorySceneDTO,resDirectoryScenePO);
        //判断scene_id是更新还是新增
        if (resDirectorySceneDTO.getSceneId()!= null) {
            // The stored scene is read before the update so the log can show the old name.
            ResDirectoryScenePO oldResDirectoryScenePO=collectionDirDaoImpl.selectResDirectoryScene(resDirectorySceneDTO.getSceneId());
            // The code must be unique within the special database and data category, except that
            // keeping the scene's own code is allowed.
            if(checkUpdateDataApplyDirExistsSceneCode(resDirectorySceneDTO.getSceneCode(),resDirectorySceneDTO.getSpecialDatabaseId() ,resDirectorySceneDTO.getSceneId(), resDirectorySceneDTO.getDataCategory())){
                    return ResultEntity.errorMessage(
                            StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXISTS.getCode(),
                            StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXISTS.getMessage());
            }
            //更新
            collectionDirDaoImpl.updateResDirectoryScene(resDirectoryScenePO);
            //写日志
            recordLogOfDataDirectory(resDirectorySceneDTO.getSceneName(), resDirectorySceneDTO.getSceneCode(), 1, oldResDirectoryScenePO.getSceneName(), resDirectorySceneDTO.getTokenId());
        }else {
            // On insert, any existing scene with the same code in the same special database and
            // category blocks the save.
            if(checkAddDataApplyDirExistsSceneCode(resDirectorySceneDTO.getSceneCode(),resDirectorySceneDTO.getSpecialDatabaseId(),resDirectorySceneDTO.getDataCategory())){
               return ResultEntity.errorMessage(
                       StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXISTS.getCode(),
                       StatusCodeEnum.DATA_RESOURCE_DIRECTORY_CODE_EXISTS.getMessage());
            }
            // The new scene gets a fresh generated id, a creation time and an undeleted flag
            // before it is inserted.
            resDirectoryScenePO.setCreateTime(new Date());
            resDirectoryScenePO.setIsDelete(0);
            resDirectoryScenePO.setSceneId((Long) WorkerId.getNextId(Long.class));
            // An order that is missing or below 1 becomes max+1 within the data category.
            if(resDirectoryScenePO.getSceneOrder()==null||resDirectoryScenePO.getSceneOrder()<1) {
                resDirectoryScenePO.setSceneOrder(getMaxOrderScene(resDirectorySceneDTO.getDataCategory()));
            }
            collectionDirDaoImpl.insertResDirectoryScene(resDirectoryScenePO);
            //写日志
            recordLogOfDataDirectory( resDirectorySceneDTO.getSceneName(), resDirectorySceneDTO.getSceneCode(), 0,"", resDirectorySceneDTO.getTokenId());
        }
        // The response is built from the PO that was written, not re-read from the database.
        ResDirectorySceneVO resDirectorySceneVO=new ResDirectorySceneVO();
        BeanUtils.copyProperties(resDirectoryScenePO,resDirectorySceneVO);
        return ResultEntity.successMessage(resDirectorySceneVO);
    }

    /**
     * 获取最大序号新采集场景
     * @param dataCategory
     * @return
     */
    @Override
    public ResultEntity<Integer> getNewSceneOrder(Integer dataCategory) {
        // Exposes the next scene order so a client can pre-fill the order field before saving.
        return ResultEntity.successMessage(getMaxOrderScene(dataCategory));
    }

    /**
     * Same rule as the property-config order: 1 when the category has no ordered scene, otherwise
     * max+1, and MAX_VALUE stays MAX_VALUE.
     */
    private Integer getMaxOrderScene(Integer dataCategory) {
        ResDirectoryScenePO resDirectoryScenePO=collectionDirDaoImpl.selectMaxOrderResDirectoryScene(dataCategory);
        if(resDirectoryScenePO==null||resDirectoryScenePO.getSceneOrder()==null)
            return 1;
        return Integer.MAX_VALUE == resDirectoryScenePO.getSceneOrder()?Integer.MAX_VALUE:resDirectoryScenePO.getSceneOrder()+1;
    }

    /**
     * 验证新增场景编码是否存在
     * @param sceneCode 采集场景编码
     * @param specialDatabaseId 特色专题数据库id
     * @param dataCategory 数据类别
     * @return
     */
    @Override
    public boolean checkAddDataApplyDirExistsSceneCode(String sceneCode, Long specialDatabaseId, Integer dataCategory) {
        // A blank code never counts as a duplicate, so scenes without a code can always be added.
        if(StringUtils.isEmpty(sceneCode))
            return false;
       //判断code是否重复
       return collectionDirDaoImpl.checkExistsApplyDirectorySceneCode( sceneCode, specialDatabaseId, dataCategory)>0;
    }

    /**
     * 验证更新是否存在采集场景编码
     * @param sceneCode 采集场景编码
     * @param specialDatabaseId 特色专题数据库id
     * @param sceneId 采集场景id
     * @param dataCategory 数据类别
     * @return
     */
    @Override
    public boolean checkUpdateDataApplyDirExistsSceneCode(String sceneCode, Long specialDatabaseId, Long sceneId, Integer dataCategory) {
        // A blank code never counts as a duplicate on update either.
        if(StringUtils.isEmpty(sceneCode))
            return false;
        //判断Code是否是自身编码
        ResDirectoryScenePO resDirectoryScenePO=collectionDirDaoImpl.selectResDirectoryScene(sceneId);
        // An unchanged code is allowed; only a change to a code already held by another scene is
        // rejected.
        if( resDirectoryScenePO.getSceneCode().equals(sceneCode))
            return false;
        //判断code是否其它重复
        return collectionDirDaoImpl.checkExistsApplyDirectorySceneCode( sceneCode, specialDatabaseId, dataCategory)>0;
    }

    /**
     * 采集目录新增
     * @param dirName 目录名
     * @param dirCode 目录编码
     * @param methodType 方法类型
     * @param oldSceneName 采集目录名称
     * @param tokenId
     */
    @Override
    public void recordLogOfDataDirectory(String dirName, String dirCode, int methodType, String oldSceneName, String tokenId) {
        // 新增采集目录 目录名称:【目录A】,目录编码:【dir】
        if (methodType==0)
            writeSysLog(tokenId, "新增采集目录 " +
                    "目录名称:【" + dirName + "】,目录编码:【" + dirCode + "】");
        else { // 修改目录名称
            // methodType 0 logs a creation. Any other value logs a rename, and only when the new
            // name is non-null and differs from the old one.
            if (dirName != null && !dirName.equals(oldSceneName)) {
                writeSysLog(tokenId, "修改采集目录 " +
                        "目录编码【" + dirCode + "】的目录名称从【" + oldSceneName + "】修改为【" + dirName + "】");
            }
        }
    }

    /**
     * 根据目录id获取目录信息
     * @param sceneId
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<ResDirectorySceneVO> getResDirectoryScene(Long sceneId ,String tokenId ) {
        // Reads one scene by id and copies it into the response VO.
        ResDirectoryScenePO resDirectoryScenePO=collectionDirDaoImpl.selectResDirectoryScene(sceneId);
        ResDirectorySceneVO resDirectorySceneVO=new ResDirectorySceneVO();
        BeanUtils.copyProperties(resDirectoryScenePO,resDirectorySceneVO);
        return ResultEntity.successMessage(resDirectorySceneVO);
    }

    /**
     * 根据目录id删除目录
     * @param ids
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Boolean> delResDirectorySceneByIds(List<Long> ids, String tokenId ) {
        //日志记录
        StringBuilder logInfo = new StringBuilder();
        // Builds the log from the stored names first, because the rows are deleted afterwards.
        // Scenes with an empty name are left out of the log but are still deleted.
        for (Long sceneId : ids) {
            String sName=collectionDirDaoImpl.selectResDirectoryScene(sceneId).getSceneName();
            if(StringUtils.isEmpty(sName))
                continue;
            if(logInfo.length() == 0)
                logInfo.append("删除采集目录 删除采集目录【").append( sName).append("】");
            else
                logInfo.append("、【").append( sName).append("】");
        }
        //参数保存日志
        writeSysLog(tokenId, logInfo.toString());
        // All ids are deleted in one DAO call after the log has been published.
        collectionDirDaoImpl.deleteResDirectorySceneByIds(ids);
        return ResultEntity.successMessage(true);
    }

    /**
     * 综合查询删除采集场景
     * @param listDeleteModelDTO
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Map<String, Object>> delResDirectorySceneByCondition(ListDeleteModelDTO listDeleteModelDTO, String tokenId) {
        // Same condition-building step as for property configs; an invalid model stops the method
        // before any read.
        ResultEntity<String> listDeleteWhere = ListDeleteUtil.getListDeleteWhere(listDeleteModelDTO, dbType);
        if (listDeleteWhere.getCode() != 0) {
            return ResultEntity.errorMessage(listDeleteWhere.getCode(), listDeleteWhere.getMsg());
        }

        // Every scene matching the condition is deleted: unlike property configs, scenes have no
        // usage check here.
        List<ResDirectoryScenePO> list = collectionDirDaoImpl.getResDirectoryScenesByCondition(listDeleteWhere.getObj());
        //日志记录
        StringBuilder logInfo = new StringBuilder();

        for (ResDirectoryScenePO scene : list) {
            String sName=scene.getSceneName();
            if(StringUtils.isEmpty(sName))
                continue;
            if(logInfo.length() == 0)
                logInfo.append("删除采集目录 删除采集目录【").append( sName).append("】");
            else
                logInfo.append("、【").append( sName).append("】");
        }
        //参数保存日志
        writeSysLog(tokenId, logInfo.toString());
        // The ids are collected after the log has been built and are deleted in a single call.
        List<Long> delIds = list.stream()
                .map(ResDirectoryScenePO::getSceneId).collect(Collectors.toList());
        collectionDirDaoImpl.deleteResDirectorySceneByIds(delIds);
        List<String> successList = delIds.stream().map(String::valueOf).collect(Collectors.toList());

        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("successList", successList);
        // The failed list is always empty, and the message is formatted with a failure count of 0.
        returnMap.put("failedList", new ArrayList<>());
        return ResultEntity.successMessage(String.format(StatusCodeEnum.DATA_RESOURCE_DELETE_MSG.getMessage(),
                successList.size(), 0), returnMap);
    }

    /**
     * 获取数据资源目录集合
     * @param queryModelDTO
     * @return
     */
    @Override
    public ResultEntity<List<ResDirectoryVO>> getResDirectoryList(DCQueryModelDTO queryModelDTO) {
        // Converts the DAO's directory rows to VOs one by one; the DAO applies the query model.
        List<ResDirectoryPO> resDirectoryPOList=collectionDirDaoImpl.selectResDirectoryList(queryModelDTO);
        List<ResDirectoryVO> resDirectoryVOList=new ArrayList<>();
        for (ResDirectoryPO resDirectoryPO : resDirectoryPOList) {
            ResDirectoryVO resDirectoryVO=new ResDirectoryVO();
            BeanUtils.copyProperties(resDirectoryPO,resDirectoryVO);
            resDirectoryVOList.add(resDirectoryVO);
        }
        return ResultEntity.successMessage(resDirectoryVOList);
    }

    /**
     * 根据场景id获取数据资源目录集合
     * @param sceneId
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<ResDirectoryVO>> getResDirectoryListBySceneId(Long sceneId, String tokenId) {
        // Returns every directory of a scene as a flat list, with no tree structure.
        List<ResDirectoryPO> resDirectoryPOList=collectionDirDaoImpl.selectResDirectoryListBySceneId(sceneId);
        List<ResDirectoryVO> resDirectoryVOList=new ArrayList<>();
        for (ResDirectoryPO resDirectoryPO : resDirectoryPOList) {
            ResDirectoryVO resDirectoryVO=new ResDirectoryVO();
            BeanUtils.copyProperties(resDirectoryPO,resDirectoryVO);
            resDirectoryVOList.add(resDirectoryVO);
        }
        return ResultEntity.successMessage(resDirectoryVOList);
    }

    /**
     * 根据场景id获取动态的数据资源目录树
     * @param sceneId
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<ResDirectoryTreeVO>> getResDirectoryTreeListBySceneId(Long sceneId, String tokenId) {
        // Uses a separate DAO query that returns only the scene's dynamic directories, and maps
        // them onto tree VOs without linking children.
        List<ResDirectoryPO> resDirectoryPOList=collectionDirDaoImpl.selectDynamicResDirectoryListBySceneId(sceneId);
        List<ResDirectoryTreeVO> resDirectoryVOList=new ArrayList<>();
        for (ResDirectoryPO resDirectoryPO : resDirectoryPOList) {
            ResDirectoryTreeVO resDirectoryVO=new ResDirectoryTreeVO();
            BeanUtils.copyProperties(resDirectoryPO,resDirectoryVO);
            resDirectoryVOList.add(resDirectoryVO);
        }
        return ResultEntity.successMessage(resDirectoryVOList);
    }

    /**
     * 获取树形数据资源目录集合
     * @param getResDirectoryTreeDTO
     * @return
     */
    @Override
    public ResultEntity<List<ResDirectoryResultTreeVO>> getResDirectoryTreeList(GetResDirectoryTreeDTO getResDirectoryTreeDTO) {
        // Builds either one flat level of children or a nested tree, depending on the lazy-loading
        // flag.
        List<ResDirectoryResultTreeVO> resDirectoryResultTreeVOList= new ArrayList<>();
        List<ResDirectoryResultTreeVO> parentResDirectoryResultTreeVOList;
        // Any non-null isLazyLoading value, whatever it is, selects the single-level load: only
        // the direct children of directoryId are returned and none of them carry children.
        if(getResDirectoryTreeDTO.getIsLazyLoading()!=null){
            List<ResDirectoryPO> resDirectoryPOList =collectionDirDaoImpl.selectChildResDirectoryListByDirectoryId(getResDirectoryTreeDTO.getDirectoryId(),getResDirectoryTreeDTO.getSceneId());
            for (ResDirectoryPO resDirectoryPO : resDirectoryPOList) {
                ResDirectoryResultTreeVO resDirectoryResultTreeVO=new ResDirectoryResultTreeVO();
                BeanUtils.copyProperties(resDirectoryPO,resDirectoryResultTreeVO);
                resDirectoryResultTreeVOList.add(resDirectoryResultTreeVO);
            }
        }else{
            // The full load fetches the scene's directories under directoryId in one recursive
            // query, then links them in memory.
            List<ResDirectoryPO> resDirectoryPOList =collectionDirDaoImpl.selectResDirectoryListRecursive(getResDirectoryTreeDTO.getSceneId(),getResDirectoryTreeDTO.getDirectoryId());
            for (ResDirectoryPO resDirectoryPO : resDirectoryPOList) {
                ResDirectoryResultTreeVO resDirectoryResultTreeVO=new ResDirectoryResultTreeVO();
                BeanUtils.copyProperties(resDirectoryPO,resDirectoryResultTreeVO);
                resDirectoryResultTreeVOList.add(resDirectoryResultTreeVO);
            }
          // When directoryId is given, the top level is its direct children; otherwise it is every
          // directory with no parent.
          if(getResDirectoryTreeDTO.getDirectoryId()!=null){
              parentResDirectoryResultTreeVOList = resDirectoryResultTreeVOList.stream().filter(s -> s.getParentDirectoryId().equals(getResDirectoryTreeDTO.getDirectoryId())).collect(Collectors.toList());
          }else
              parentResDirectoryResultTreeVOList = resDirectoryResultTreeVOList.stream().filter(s-> s.getParentDirectoryId() == null).collect(Collectors.toList());
            // Attaches descendants to each top-level node, then replaces the flat list with just
            // the top-level nodes, so the response is a forest whose deeper levels hang under
            // children.
            getResDirectoryTreeResult(parentResDirectoryResultTreeVOList, resDirectoryResultTreeVOList);
            resDirectoryResultTreeVOList.clear();
            resDirectoryResultTreeVOList.addAll(parentResDirectoryResultTreeVOList);
        }
        return ResultEntity.successMessage(resDirectoryResultTreeVOList);
    }

    /**
     * Fills in the children of each top-level node of a directory tree from the full flat list.
     */
    private void getResDirectoryTreeResult(List<ResDirectoryResultTreeVO> directoryList, List<ResDirectoryResultTreeVO> directoryDataList) {
        for (ResDirectoryResultTreeVO directoryTreeVO : directoryList) {
            findChildren(directoryTreeVO, directoryDataList);
        }
    }

    /**
     * The same tree assembly for published directories, which link to their parent through
     * publishParentDirectoryId.
     */
    private void getResPublishDirectoryTreeResult(List<ResPublishDirectoryTreeVO> directoryList, List<ResPublishDirectoryTreeVO> directoryDataList) {
        for (ResPublishDirectoryTreeVO directoryTreeVO : directoryList) {
                findChildren(directoryTreeVO, directoryDataList);
        }
    }

    /**
     * Scans the whole list for nodes whose parent id equals this node's id, recurses into each to
     * attach its own children, then adds it. For A (root), B (parent A) and C (parent B):
     * findChildren(A) finds B, the recursion puts C under B, and B is added to A.
     */
    private ResDirectoryResultTreeVO findChildren(ResDirectoryResultTreeVO directoryTreeVO, List<ResDirectoryResultTreeVO> metadataDirectoryList) {
        for (ResDirectoryResultTreeVO directoryTree : metadataDirectoryList) {
            if(directoryTreeVO.getDirectoryId().equals(directoryTree.getParentDirectoryId())){
                // The children list is created only when a first child is found, so leaf nodes
                // keep a null children field.
                if (directoryTreeVO.getChildren()  == null) {
                    directoryTreeVO.setChildren(new ArrayList<>());
                }
                directoryTreeVO.add(findChildren(directoryTree, metadataDirectoryList));
            }
        }
        return directoryTreeVO;
    }

    /**
     * The published-directory version of the same recursive linking, matching publishDirectoryId
     * against publishParentDirectoryId.
     */
    private ResPublishDirectoryTreeVO findChildren(ResPublishDirectoryTreeVO directoryTreeVO, List<ResPublishDirectoryTreeVO> metadataDirectoryList) {
        for (ResPublishDirectoryTreeVO directoryTree : metadataDirectoryList) {
            if(directoryTreeVO.getPublishDirectoryId().equals(directoryTree.getPublishParentDirectoryId())){
                if (directoryTreeVO.getChildren()  == null) {
                    directoryTreeVO.setChildren(new ArrayList<>());
                }
                directoryTreeVO.add(findChildren(directoryTree, metadataDirectoryList));
            }
        }
        return directoryTreeVO;
    }

    /**
     * 发布数据资源目录
     * @param sceneId
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Boolean> publishResDirectory(Long sceneId, String tokenId) {
        // Loads every directory of the scene and keeps as roots those whose parent id is null.
        List<ResDirectoryPO> resDirectoryPOList=collectionDirDaoImpl.selectResDirectoryListBySceneId(sceneId);
        List<ResDirectoryPO>  rootDirectories=new ArrayList<>();
        for (ResDirectoryPO resDirectoryPO : resDirectoryPOList) {
            if(resDirectoryPO.getParentDirectoryId() == null)
                rootDirectories.add(resDirectoryPO);
        }
        //递归遍历目录
        List<ResPublishDirectoryPO> publishDirectories=new ArrayList<>();
        for (ResDirectoryPO resDirectoryPO : rootDirectories) {
            // Each root is converted under a fresh, empty publish parent, so root publish rows
            // take their parent id from an empty ResPublishDirectoryPO.
            ResPublishDirectoryPO   rootDirectory=new ResPublishDirectoryPO();
            // Walks the root's subtree depth first and appends every publish row it produces to
            // publishDirectories, in visiting order, which also decides each row's directory
            // order.
            getDirectoryItems(rootDirectory, resDirectoryPO, publishDirectories, false,false);
        }
        //父目录不在本次发布结果中的手工目录予以删除
        List<ResPublishDirectoryPO> manualPublishDirectories = collectionDirDaoImpl.selectManualResPublishDirectories();
        if (manualPublishDirectories != null && manualPublishDirectories.size() > 0) {
            for (ResPublishDirectoryPO manualPublishDirectory : manualPublishDirectories) {
                if(publishDirectories.stream().filter(s -> s.getPublishDirectoryId().equals(manualPublishDirectory.getPublishParentDirectoryId())).collect(Collectors.toList()).size() == 0){
                    deletePublishDirectory(manualPublishDirectory, true);
                }
            }
        }
        //更新数据表
        addPublishResDirectory(publishDirectories,sceneId, tokenId);
        //发布完后更新场景表
        collectionDirDaoImpl.publishResDirectorySceneById(sceneId);
        return ResultEntity.successMessage(true);
    }

    /**
     * 删除已发布的数据资源目录
     * @param directory
     * @param recursionChild
     */
    @Override
    public void deletePublishDirectory(ResPublishDirectoryPO directory, boolean recursionChild) {
        // Deletes a published directory, and with recursionChild set, all its published
        // descendants depth first, before the directory itself.
        if(directory == null)
           return;
        //先删除子目录
        List<ResPublishDirectoryPO> collectionChildResPublishDirectories=collectionDirDaoImpl.selectChildResPublishDirectory(null, directory.getPublishDirectoryId());
        if (recursionChild) {
            if (collectionChildResPublishDirectories != null && collectionChildResPublishDirectories.size() > 0) {
                for (ResPublishDirectoryPO temp : collectionChildResPublishDirectories) {
                    deletePublishDirectory(temp, true);
                }
            }
        }
        collectionDirDaoImpl.deleteResPublishDirectory(directory.getPublishDirectoryId());
    }

    /**
     * Converts one configuration directory into publish rows under parentDirectory and recurses
     * into its children. A static directory yields one row; a dynamic directory yields one row per
     * matching row of its dictionary table.
     */
    private void getDirectoryItems(ResPublishDirectoryPO parentDirectory, ResDirectoryPO curDirectory, List<ResPublishDirectoryPO> publishDirectories, boolean isPlatConfig, boolean isFilterPublishData) {
        // A null parent stops the branch. This is how the children of a dynamic row that produced
        // no publish row are skipped.
        if(parentDirectory == null)
           return;
        ResDirectoryPO dirEventParam;
        // Directory types equal to DCConst.FALSE are handled as static; every other value takes
        // the dynamic branch.
        if (DCConst.FALSE.equals(curDirectory.getDirectoryType())) {//静态目录

            // invokeDireEvent returns the directory unchanged; the null check only stops the
            // branch when it receives null.
            curDirectory = invokeDireEvent(curDirectory);
            if (curDirectory == null) {
                return;
            }
            // Reuses the id of an existing published child of the same parent for the same
            // directory, so republishing keeps stable publish ids.
            ResPublishDirectoryPO resPublishDirectory = convertStaticDirectory2PublishDirectory(curDirectory, parentDirectory, true, publishDirectories);
            if (isFilterPublishData) {
                ResPublishDirectoryPO dirTemp = collectionDirDaoImpl.selectResPublishDirectory(resPublishDirectory.getPublishParentDirectoryId());
                if (dirTemp == null) {
                    publishDirectories.add(resPublishDirectory);
                }
            } else {
                publishDirectories.add(resPublishDirectory);
            }
            // Static children are walked with the new publish row as their parent, so the
            // published tree mirrors the configuration tree.
            List<ResDirectoryPO> resDirectoryPOList = collectionDirDaoImpl.selectChildResDirectoryListByDirectoryId(curDirectory.getDirectoryId(),null);
            if(resDirectoryPOList!=null) {
                for (ResDirectoryPO childDirectory : resDirectoryPOList) {
                    getDirectoryItems(resPublishDirectory, childDirectory, publishDirectories, false, false);
                }
            }
        } else {//动态目录
            // The configuration parent decides how rows are matched: if it is dynamic, its value
            // field name is used to look up each row's parent value.
            ResDirectoryPO parentResDirectory = collectionDirDaoImpl.selectResDirectory(curDirectory.getParentDirectoryId());
            String parentValueField = null;
            boolean hasDynamicParent = false;
            if (parentResDirectory != null) {
                if (DCConst.TRUE.equals(parentResDirectory.getDirectoryType())) {
                    hasDynamicParent = true;
                    parentValueField = parentResDirectory.getDynamicValueField();
                }
            }
            // Dynamic rows are read from the "Collection" data source; the branch stops quietly if
            // the configured table does not exist there.
            DataStructProvider dataStructProvider = DataStructProvider.getDataBaseProvider("Collection").getObj();
            if (!isExistingTable(dataStructProvider, curDirectory.getDynamicTableName())) {
                return;
            }
            // The order field is wrapped in backticks, with each backtick inside it doubled. For
            // example, the field a`b becomes " order by `a``b`". Without an order field the clause
            // is null.
            String orderBy = StringUtils.isEmpty(curDirectory.getDynamicOrderField()) ? null : " order by `" + curDirectory.getDynamicOrderField().replace("`", "``") + "`";
            // Each map is one table row keyed by column name; the text field gives the published
            // name and the value field gives its dynamic value.
            List<Map<String, Object>> tableData = dataStructProvider.selectData(curDirectory.getDynamicTableName(), orderBy);

            if (tableData != null && tableData.size() > 0) {
                for (Map<String, Object> map : tableData) {
                    ResPublishDirectoryPO resPublishDirectory = null;
                    dirEventParam = new ResDirectoryPO();
                    // Each row works on its own copy of the directory, so renaming it from the
                    // text field never changes curDirectory for the next row.
                    BeanUtils.copyProperties(curDirectory, dirEventParam);
                    if (!StringUtils.isEmpty(curDirectory.getDynamicTextField())) {
                        Object value = map.get(curDirectory.getDynamicTextField());
                        dirEventParam.setDirectoryName(value == null ? null : value.toString());
                    }
                    //如果没有配置动态目录事件的话，可能会触发不动态取值的情况，需要避免这中情况
                    if (dirEventParam == null) {
                        continue;
                    }
                    // Under a dynamic parent, a row is skipped when either the parent's published
                    // value or the row's parent-value column is null, so rows without a value
                    // never attach at the top level.
                    if (hasDynamicParent && (parentDirectory.getDynamicValue() == null || map.get(parentValueField)==null)) {
                        continue;
                    }
                    // When both values are present, the row is published only if they match after
                    // trimming. For example, a parent value "10" matches a row value "10 ", but
                    // not "100".
                    if (parentDirectory.getDynamicValue() != null&&parentValueField!=null&&map.get(parentValueField)!=null) {
                        if (parentDirectory.getDynamicValue().trim().equals(map.get(parentValueField).toString().trim())) {
                            resPublishDirectory = convertDynamicDirectory2DPublishDirectory(dirEventParam, parentDirectory, map, true, publishDirectories);
                        }
                    } else
                        resPublishDirectory = convertDynamicDirectory2DPublishDirectory(dirEventParam, parentDirectory, map, true, publishDirectories);

                    // The converter returns null when the text or value field is not configured;
                    // such rows add nothing.
                    if (resPublishDirectory != null) {
                        ResPublishDirectoryPO resPublishDirectoryPO=collectionDirDaoImpl.selectResPublishDirectory(resPublishDirectory.getPublishParentDirectoryId());
                        if(isFilterPublishData && resPublishDirectoryPO==null){
                            publishDirectories.add(resPublishDirectory);
                        }else
                            publishDirectories.add(resPublishDirectory);
                    }
                    //遍历动态目录的子目录
                    List<ResDirectoryPO> collectionChildResDirectories = collectionDirDaoImpl.selectChildResDirectoryListByDirectoryId(curDirectory.getDirectoryId(),null);
                    if (collectionChildResDirectories != null && collectionChildResDirectories.size() > 0) {
                        for (ResDirectoryPO childDirectory : collectionChildResDirectories) {
                            getDirectoryItems(resPublishDirectory, childDirectory, publishDirectories, false, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Confirms that the dictionary table exists before it is queried; a missing provider or an
     * empty name counts as missing.
     */
    private boolean isExistingTable(DataStructProvider dataStructProvider, String tableName) {
        if (dataStructProvider == null || StringUtils.isEmpty(tableName)) {
            return false;
        }
        List<DBTableDTO> tables = dataStructProvider.getTablesInDefaultDataBase(tableName);
        if (tables == null) {
            return false;
        }
        for (DBTableDTO table : tables) {
            String name = table.getName();
            // Names may be schema-qualified: "db.t_dict" matches "t_dict" through the part after
            // the last dot. A name without a dot is compared whole, because lastIndexOf returns -1
            // and substring(0) is the full name.
            if (name != null && (name.equals(tableName) || name.substring(name.lastIndexOf(".") + 1).equals(tableName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the publish row for one dynamic table row under the given publish parent, or returns
     * null when the text or value field is not configured.
     */
    private ResPublishDirectoryPO convertDynamicDirectory2DPublishDirectory(ResDirectoryPO curDirectory, ResPublishDirectoryPO pPublishDirectory, Map<String, Object> map, boolean isSystemCreateDirectory,List<ResPublishDirectoryPO> totalPublishDirectories) {
        if (StringUtils.isEmpty(curDirectory.getDynamicTextField())) {
            return null;
        }
        if (StringUtils.isEmpty(curDirectory.getDynamicValueField())) {
            return  null;
        }

        Long directoryId = (Long) WorkerId.getNextId(Long.class);
        Date directoryTime=new Date();
        ResPublishDirectoryPO childPublishDirectory=null;
        //获取父发布目录下已有的子目录
        List<ResPublishDirectoryPO>  collectionChildResPublishDirectories=collectionDirDaoImpl.selectChildResPublishDirectory(null, pPublishDirectory.getPublishDirectoryId());
        Object value = map.get(curDirectory.getDynamicValueField());
        // The row value is compared and stored as a string; a null column value gives a null
        // dynamic value, which never matches an existing row.
        String valueStr = value == null ? null : value.toString();
        if(collectionChildResPublishDirectories!=null&&collectionChildResPublishDirectories.size()>0){
            collectionChildResPublishDirectories=collectionChildResPublishDirectories.stream().filter(s -> s.getDirectoryId().equals(curDirectory.getDirectoryId())&&s.getDynamicValue()!=null&&s.getDynamicValue().equals(valueStr)).collect(Collectors.toList());
        }
        if(collectionChildResPublishDirectories == null || collectionChildResPublishDirectories.size() <= 0) {
        }else{
            childPublishDirectory=collectionChildResPublishDirectories.get(0);
        }
        if (childPublishDirectory != null) {//是否存在已发布的目录
            directoryId = childPublishDirectory.getPublishDirectoryId();//获取原主键ID
            directoryTime =childPublishDirectory.getDirectoryCreateTime();//获取原目录创建时间
        }
        // Callers here pass isSystemCreateDirectory true, which gives create type 0; 1 would mark
        // a manually created directory.
        int directoryCreateType = 0;
        if (!isSystemCreateDirectory) {//手工建的目录

            directoryCreateType = 1;
        }
        ResPublishDirectoryPO resNewPublishDirectory = new ResPublishDirectoryPO();
        resNewPublishDirectory.setPublishDirectoryId(directoryId);
        resNewPublishDirectory.setDirectoryId(curDirectory.getDirectoryId());
        resNewPublishDirectory.setPublishParentDirectoryId(pPublishDirectory.getPublishDirectoryId());
        resNewPublishDirectory.setDirectoryName(curDirectory.getDirectoryName());
        // The order is the running count of rows collected so far plus one. With 4 rows already
        // collected this row gets 5, so the numbering runs across the whole publish run, not per
        // parent.
        resNewPublishDirectory.setDirectoryOrder(getPublishDirectoryOrder(totalPublishDirectories));
        // Rows built here are always stored with directory type 1, whatever the source directory's
        // type.
        resNewPublishDirectory.setDirectoryType(1);
        resNewPublishDirectory.setIconName(curDirectory.getIconName());
        resNewPublishDirectory.setFileId(curDirectory.getFileId());
        resNewPublishDirectory.setDynamicValue(valueStr);
        resNewPublishDirectory.setDirectoryCreateTime(directoryTime);
        // The last publish time is always now, while the creation time is kept from an earlier
        // publish when the row already existed.
        resNewPublishDirectory.setDirectoryLastPublishTime(new Date());
        resNewPublishDirectory.setDirectoryCreateType(directoryCreateType);
        resNewPublishDirectory.setSceneId(curDirectory.getSceneId());
        resNewPublishDirectory.setSceneCode(curDirectory.getSceneCode());
        resNewPublishDirectory.setDataResourceName( curDirectory.getDataResourceName());
        resNewPublishDirectory.setDataResourceValue( curDirectory.getDataResourceValue());

        return resNewPublishDirectory;

    }

    /**
     * Builds the publish row for a static directory; an existing published child of the same
     * parent is matched by directory id alone, since static rows have no dynamic value.
     */
    private ResPublishDirectoryPO convertStaticDirectory2PublishDirectory(ResDirectoryPO curResDirectory, ResPublishDirectoryPO parentPublishDirectory, boolean isSystemCreateDirectory, List<ResPublishDirectoryPO> totalPublishDirectory) {

        Long directoryId = (Long) WorkerId.getNextId(Long.class);
        Date directoryTime=new Date();
        ResPublishDirectoryPO childPublishDirectory=null;
        // The stream runs directly on the DAO result, so this line expects a non-null list from
        // selectChildResPublishDirectory.
        List<ResPublishDirectoryPO>  childResPublishDirectoryList=collectionDirDaoImpl.selectChildResPublishDirectory(null, parentPublishDirectory.getPublishDirectoryId()).stream().filter(s -> s.getDirectoryId().equals(curResDirectory.getDirectoryId())).collect(Collectors.toList());
        if(childResPublishDirectoryList == null || childResPublishDirectoryList.isEmpty()) {
        }else{
            childPublishDirectory=childResPublishDirectoryList.get(0);
        }
        if (childPublishDirectory != null) {//是否存在已发布的目录
            directoryId = childPublishDirectory.getPublishDirectoryId();//获取原主键ID
            directoryTime =childPublishDirectory.getDirectoryCreateTime();//获取原目录创建时间
        }
        int directoryCreateType = 0;
        if (!isSystemCreateDirectory) {

            directoryCreateType = 1;
        }
        ResPublishDirectoryPO resNewPublishDirectory = new ResPublishDirectoryPO();

        // Same global running order as for dynamic rows: the number of rows already collected plus
        // one.
        resNewPublishDirectory.setDirectoryOrder(getPublishDirectoryOrder(totalPublishDirectory));
        resNewPublishDirectory.setPublishDirectoryId(directoryId);
        resNewPublishDirectory.setDirectoryId(curResDirectory.getDirectoryId());
        resNewPublishDirectory.setPublishParentDirectoryId(parentPublishDirectory.getPublishDirectoryId());
        resNewPublishDirectory.setDirectoryName(curResDirectory.getDirectoryName());
        // The directory type is copied from the source, unlike dynamic rows, which are always
        // typed 1.
        resNewPublishDirectory.setDirectoryType(curResDirectory.getDirectoryType());
        resNewPublishDirectory.setIconName(curResDirectory.getIconName());
        resNewPublishDirectory.setFileId(curResDirectory.getFileId());
        // Static publish rows never carry a dynamic value.
        resNewPublishDirectory.setDynamicValue(null);
        resNewPublishDirectory.setDirectoryCreateTime(directoryTime);
        resNewPublishDirectory.setDirectoryLastPublishTime(new Date());
        resNewPublishDirectory.setDirectoryCreateType(directoryCreateType);
        resNewPublishDirectory.setSceneId(curResDirectory.getSceneId());
        resNewPublishDirectory.setSceneCode(curResDirectory.getSceneCode());
        resNewPublishDirectory.setDataResourceName( curResDirectory.getDataResourceName());
        resNewPublishDirectory.setDataResourceValue( curResDirectory.getDataResourceValue());

        return resNewPublishDirectory;

    }


    /**
     * Returns its argument unchanged; for a non-null directory it only writes an info log line.
     */
    private ResDirectoryPO invokeDireEvent(ResDirectoryPO curDirectory) {
        if (curDirectory != null) {
            LogHelper.info("无操作");
        }
        return curDirectory;
    }

    private Integer getPublishDirectoryOrder(List<ResPublishDirectoryPO> totalPublishDirectory) {
       // A null list counts as empty and gives order 1; otherwise the order is the list size plus
       // one.
       return totalPublishDirectory==null?1: totalPublishDirectory.size()+ 1;
    }

    private void addPublishResDirectory(List<ResPublishDirectoryPO> publishDirectories, Long sceneId, String tokenId) {
        //获取用户信息
        UserInfoDTO userInfo = authorize.getUserInfoByTokenId(tokenId);

        // Replaces the whole published set of the scene: its existing rows are deleted before the
        // new ones are written.
        collectionDirDaoImpl.deleteResPublishDirectoryBySceneId( sceneId);
        for (ResPublishDirectoryPO resPublishDirectoryPO :publishDirectories) {
            // A 130-character name is stored as its first 100 characters, so a long dictionary
            // text never exceeds the column limit.
            if ( resPublishDirectoryPO.getDirectoryName()!=null && resPublishDirectoryPO.getDirectoryName().length() > DIRECTORY_NAME_MAXLENGTH) {
                resPublishDirectoryPO.setDirectoryName( resPublishDirectoryPO.getDirectoryName().substring(0, DIRECTORY_NAME_MAXLENGTH));//目录名最大100
            }
            // Dynamic values are cut to 255 characters in the same way.
            if (resPublishDirectoryPO.getDynamicValue()!=null && resPublishDirectoryPO.getDynamicValue().length() > DYNAMIC_VALUE_MAXLENGTH) {
                resPublishDirectoryPO.setDynamicValue( resPublishDirectoryPO.getDynamicValue().substring(0, DYNAMIC_VALUE_MAXLENGTH));//动态值最大255
            }
            resPublishDirectoryPO.setIsDelete(DCConst.FALSE);
            resPublishDirectoryPO.setUserId(userInfo.getUserId());
            resPublishDirectoryPO.setOrganizationId(userInfo.getOrganizationId());
            // The DAO decides between insert and update for each row; reused publish ids keep the
            // rows' identity across publishes.
            collectionDirDaoImpl.insertOrUpdate(resPublishDirectoryPO);
        }
    }

    /**
     * 采集目录修改
     * @param oldNodeName 旧节点名称
     * @param nodeName 新节点名称
     * @param sceneId 目录id
     * @param methodType 方法类型
     * @param nodeType 节点类型
     * @param tokenId
     */
    @Override
    public void recordLogOfDataDirectoryNode(String oldNodeName,String nodeName,Long sceneId, int methodType,int nodeType,String tokenId) {
        // Looks up the scene name so the log says which scene the directory belongs to; this
        // expects the scene to exist.
        String sceneName=collectionDirDaoImpl.selectResDirectoryScene(sceneId).getSceneName();
        // methodType 0 means creation and nodeType 0 means static; any other methodType logs a
        // rename, and any other nodeType is described as dynamic.
        if (methodType == 0) {
            // 新增节点
            if (nodeType==0) {//静态目录
                writeSysLog(tokenId, "新增静态目录  在目录【"+sceneName+"】下新建静态目录【" + nodeName+"】");
            }else {//动态目录
                writeSysLog(tokenId, "新增动态目录  在目录【"+sceneName+"】下新建动态目录【" + nodeName+"】");
            }
        } else {
            // 保存静态或动态目录时记录名称修改
            if (nodeType==0) { //静态目录
                // 静态目录 ： 修改名称
                if (!oldNodeName.equals(nodeName)) {
                    writeSysLog(tokenId, "保存静态目录  在目录【"+sceneName+"】下静态目录的名称从【" + oldNodeName + "】改为【"+ nodeName+"】");
                }
            } else {//动态目录
                //动态目录 ： 修改名称
                if (!oldNodeName.equals(nodeName)) {
                    writeSysLog(tokenId, "保存动态目录  在目录【"+sceneName+"】下动目录的名称从【" + oldNodeName + "】改为【"+ nodeName+"】");
                }
            }
        }

    }

    /**
     * 获取数据资源目录
     * @param directoryId
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<ResDirectoryVO> getResDirectory(Long directoryId, String tokenId) {
        //verify
        if(directoryId==null)
            return ResultEntity.errorMessage(
                    StatusCodeEnum.DATA_RESOURCE_DIRECTORY_ID_NOT_EMPTY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_DIRECTORY_ID_NOT_EMPTY.getMessage());

        // After the null-id check, the stored row is copied to the response VO.
        ResDirectoryPO resDirectoryPO=collectionDirDaoImpl.selectResDirectory(directoryId);
        ResDirectoryVO resDirectoryVO=new ResDirectoryVO();
        BeanUtils.copyProperties(resDirectoryPO,resDirectoryVO);
        return ResultEntity.successMessage(resDirectoryVO);
    }

    /**
     * 目录信息记录日志
     * @param dirs
     * @param dirName
     * @param dataResName
     * @param dynamicTableName
     * @param dynamicTextField
     * @param dynamicValueField
     * @param tokenId
     */
    @Override
    public void recordResDirectoryLog(List<ResDirectoryPO> dirs,String dirName, String dataResName, String dynamicTableName, String dynamicTextField, String dynamicValueField, String tokenId) {
        //日志记录
        String dirStr="】数据字典【";
        // Holds the dictionary label used when the table name appears inside the text-field and
        // value-field messages.
        String selectDataSource="";
        ResDirectoryPO oldDir = null;
        if (dirs != null && dirs.size() > 0) {
            // Only the first element is used, as the stored state to compare against; with a null
            // or empty list nothing is logged.
            oldDir = dirs.get(0);
        }
        if (oldDir == null)//如果为空直接返回
            return;

        StringBuilder logInfo=new StringBuilder();
        // A name change is logged only when both names are non-null and differ; the message says
        // static for type 0 and dynamic for every other type.
        if((oldDir.getDirectoryName())!=null && dirName!=null &&!oldDir.getDirectoryName().equals(dirName)){
            if (oldDir.getDirectoryType()==0) {//静态目录

                logInfo.append("保存静态目录 静态目录名称从【").append(oldDir.getDirectoryName()).append(LOG_TEXT_SHORT).append(dirName).append("】");
            }else {
                logInfo.append("保存动态目录 动态目录名称从【").append(oldDir.getDirectoryName()).append(LOG_TEXT_SHORT).append(dirName).append("】");
            }
        }
        //记录数据资源日志
        recordResDirResourceLog( oldDir, dataResName, logInfo, dirName);
        //记录动态目录日志
        recordResDynamicDirLog( oldDir, dynamicTableName, dynamicTextField, dynamicValueField, logInfo, dirName, dirStr);

        //参数保存日志
        if (logInfo.length() > 0)
            writeSysLog(tokenId, logInfo.toString());

    }

    /**
     * 新增修改目录信息
     * @param resDirectoryDTO
     * @return
     */
    @Override
    public ResultEntity<ResDirectoryVO> saveResDirectory(ResDirectoryDTO resDirectoryDTO) {
        // A non-null directoryId means update and a null one means insert; both paths mark the row
        // as not deleted and set the update time.
        ResDirectoryPO resDirectoryPO=new ResDirectoryPO();
        BeanUtils.copyProperties(resDirectoryDTO,resDirectoryPO);
        resDirectoryPO.setUpdateTime(new Date());
        resDirectoryPO.setIsDelete(DCConst.FALSE);

        //判断directory_id是更新还是新增
        if (resDirectoryDTO.getDirectoryId()!= null) {
            // The stored directory is read before the selective update so both log helpers can
            // compare old and new values.
            ResDirectoryPO oldResDirectory=collectionDirDaoImpl.selectResDirectory(resDirectoryPO.getDirectoryId());
            // Selective update: the DAO writes the fields set on the PO, so fields left null in
            // the request keep their stored values.
            collectionDirDaoImpl.updateResDirectorySelective(resDirectoryPO);
            // recordResDirectoryLog compares the first element of this list (the stored values)
            // with the submitted values that follow.
            List<ResDirectoryPO>  dirs=new ArrayList<>();
            dirs.add(oldResDirectory);
            //记录日志
            recordResDirectoryLog(dirs, resDirectoryDTO.getDirectoryName(),resDirectoryDTO.getDataResourceName(),resDirectoryDTO.getDynamicTableName(), resDirectoryDTO.getDynamicTextField(), resDirectoryDTO.getDynamicValueField(), resDirectoryDTO.getTokenId());

            // The scene id comes from the stored row, and a methodType constant different from the
            // insert path's selects the rename message.
            recordLogOfDataDirectoryNode(oldResDirectory.getDirectoryName(),resDirectoryDTO.getDirectoryName(), oldResDirectory.getSceneId(),DCConst.TRUE, resDirectoryDTO.getDirectoryType(), resDirectoryDTO.getTokenId());
        }else {
            resDirectoryPO.setDirectoryId((Long) WorkerId.getNextId(Long.class));
            resDirectoryPO.setCreateTime(new Date());
            // A new directory is placed last among its siblings in the same parent and scene: max
            // sibling order plus one.
            resDirectoryPO.setDirectoryOrder(getMaxOrderResDirectory(resDirectoryDTO.getParentDirectoryId(),resDirectoryDTO.getSceneId()));
            //新增数据资源目录
            collectionDirDaoImpl.insertResDirectory(resDirectoryPO);
            recordLogOfDataDirectoryNode(null,resDirectoryDTO.getDirectoryName(), resDirectoryDTO.getSceneId(),DCConst.FALSE, resDirectoryDTO.getDirectoryType(), resDirectoryDTO.getTokenId());
        }
        ResDirectoryVO resDirectoryVO=new ResDirectoryVO();
        // Reads the row back by id so the response reflects the stored state after either path.
        ResDirectoryPO  resDirectory=collectionDirDaoImpl.selectResDirectory(resDirectoryPO.getDirectoryId());
        BeanUtils.copyProperties(resDirectory,resDirectoryVO);
        return ResultEntity.successMessage(resDirectoryVO);
    }

    /**
     * 判断目录是否有子目录
     * @param directoryId
     * @return
     */
    @Override
    public boolean isHasChildResDirectory(Long directoryId) {
        // A null id means no children, so no query is made.
        boolean hasChild=false;
        if(directoryId!=null){
            List<ResDirectoryPO> childDirs=collectionDirDaoImpl.selectChildResDirectoryListByDirectoryId(directoryId,null);
            if (childDirs != null && childDirs.size() > 0) {
                hasChild= true;
            }
        }
        return hasChild;
    }

    /**
     * 根据目录id删除目录
     * @param directoryId
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Boolean> deleteResDirectory(Long directoryId ,String tokenId) {
        //verify
        ResDirectoryPO resDirectoryPO=collectionDirDaoImpl.selectResDirectory(directoryId);
        // Deletion of a missing directory also reports success; nothing is logged or deleted in
        // that case.
        if(resDirectoryPO!=null){
            //参数保存日志
            if(resDirectoryPO.getDirectoryType()==0)
                writeSysLog(tokenId, "删除静态目录 删除静态目录【"+resDirectoryPO.getDirectoryName()+"】");
            else
                writeSysLog(tokenId, "删除动态目录 删除动态目录【"+resDirectoryPO.getDirectoryName()+"】");
            // Removes the whole subtree, each directory's property values included.
            recursionDelResDirectory(resDirectoryPO);
            return ResultEntity.successMessage(true);
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 获取最大序号新目录
     * @param directoryId
     * @param sceneId
     * @return
     */
    @Override
    public int getMaxOrderResDirectory(Long directoryId,Long sceneId) {
        // The next order among the children of directoryId within the scene: 1 if none has an
        // order, otherwise max+1, with MAX_VALUE left as it is to avoid overflow.
        ResDirectoryPO resDirectoryPO=collectionDirDaoImpl.selectMaxResDirectory(directoryId,sceneId);
        if(resDirectoryPO==null||resDirectoryPO.getDirectoryOrder()==null)
            return 1;
        return Integer.MAX_VALUE == resDirectoryPO.getDirectoryOrder()?Integer.MAX_VALUE:resDirectoryPO.getDirectoryOrder()+1;
    }

    /**
     * 调整目录位置
     * @param change
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<Boolean> changeResDirectoryPosition(ResDirectoryDTO change, String tokenId) {
        //verify
        if(change==null||change.getDirectoryId()==null)
            return ResultEntity.errorMessage(
                    StatusCodeEnum.DATA_RESOURCE_SELECT_MOVED_DIRECTORY.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SELECT_MOVED_DIRECTORY.getMessage());

        // A missing target order defaults to 1, so the directory moves to the first position.
        if(change.getDirectoryOrder()==null)
            change.setDirectoryOrder(1);
        ResDirectoryPO   po =new ResDirectoryPO();
        BeanUtils.copyProperties(change,po);

        // The DAO both validates and applies the move; a false result becomes the
        // position-adjustment error.
        if(collectionDirDaoImpl.changeResDirectoryPosition(po))//返回值因为要做数据校验
            return ResultEntity.successMessage(true);
        else
           return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_POSITION_ADJUSTMENT_FAILED.getCode(), StatusCodeEnum.DATA_RESOURCE_POSITION_ADJUSTMENT_FAILED.getMessage());

    }

    /**
     * Post-order delete: children first, then the property values of this directory, then the
     * directory itself, so no child is left pointing at a removed parent.
     */
    private void recursionDelResDirectory(ResDirectoryPO curDir) {
        List<ResDirectoryPO> childResDirectoryList=collectionDirDaoImpl.selectChildResDirectoryListByDirectoryId(curDir.getDirectoryId(),null);
        if (childResDirectoryList != null && childResDirectoryList.size() > 0) {
            for (ResDirectoryPO resDirectoryPO : childResDirectoryList) {
                recursionDelResDirectory(resDirectoryPO);
            }

        }
        // Null property and publish ids remove every property value of the directory.
        collectionDirDaoImpl.deleteResDirectoryProperty(curDir.getDirectoryId(),null,null);
        collectionDirDaoImpl.deleteResDirectory(curDir.getDirectoryId());
    }

    /**
     * Appends a data-resource change to the log, but only when the old and the new resource names
     * are both non-null and differ.
     */
    private void recordResDirResourceLog(ResDirectoryPO oldDir, String dataResName, StringBuilder logInfo,String dirName) {
        String choiceDataSourceText="】选择数据资源【";
        String fromDataSourceText="】数据资源从【";

        if (oldDir.getDataResourceName()!= null && dataResName!= null&&!oldDir.getDataResourceName().equals(dataResName)) {
            // An empty old name means a resource is being chosen for the first time, which is
            // worded as a selection; otherwise the message shows the change from old to new.
            if (StringUtils.isEmpty(oldDir.getDataResourceName())) {//没有选择过数据资源直接新增的话
                if (logInfo.length() == 0) {
                    // Type 0 is worded as a static directory and every other type as dynamic; a
                    // fragment starts with a comma when the log already holds text.
                    if (oldDir.getDirectoryType() == 0) {//静态目录
                        logInfo.append("保存静态目录 静态目录【").append(dirName).append(choiceDataSourceText).append(dataResName).append("】");
                    } else {
                        logInfo.append("保存动态目录 动态目录【").append(dirName).append(choiceDataSourceText).append(dataResName).append("】");
                    }
                } else {
                    if (oldDir.getDirectoryType() == 0) {//静态目录
                        logInfo.append(",静态目录【").append(dirName).append(choiceDataSourceText).append(dataResName).append("】");
                    } else {
                        logInfo.append(",动态目录【").append(dirName).append(choiceDataSourceText).append(dataResName).append("】");
                    }
                }
            }else {
                if (logInfo.length() == 0) {
                    if (oldDir.getDirectoryType() == 0) {//静态目录
                        logInfo.append("保存静态目录 静态目录【").append(dirName).append(fromDataSourceText).append(oldDir.getDataResourceName()).append(LOG_TEXT_SHORT).append(dataResName).append("】");
                    } else {
                        logInfo.append("保存动态目录 动态目录【").append(dirName).append(fromDataSourceText).append(oldDir.getDataResourceName()).append(LOG_TEXT_SHORT).append(dataResName).append("】");
                    }
                } else {
                    if (oldDir.getDirectoryType() == 0) {//静态目录
                        logInfo.append(",静态目录【").append(dirName).append(fromDataSourceText).append(oldDir.getDataResourceName()).append(LOG_TEXT_SHORT).append(dataResName).append("】");
                    } else {
                        logInfo.append(",动态目录【").append(dirName).append(fromDataSourceText).append(oldDir.getDataResourceName()).append(LOG_TEXT_SHORT).append(dataResName).append("】");
                    }
                }
            }
        }
    }

    /**
     * Runs only for dynamic directories (typed 1). The table change is logged when the old table name is
     * non-null and differs, even if the new one is null; text and value field changes need both
     * values non-null.
     */
    private void recordResDynamicDirLog(ResDirectoryPO oldDir, String dynamicTableName, String dynamicTextField, String dynamicValueField, StringBuilder logInfo,String dirName,String dirStr) {
        // Message pieces shared by the table, text-field and value-field fragments below.
        String saveDynamicDirText="保存动态目录 动态目录【";
        String dynamicDirText=",动态目录【";
        String dirNameText="】中目录名字段修改为【";
        String dirNameFromText="】中目录名字段从【";
        String valueNameText="】中目录值字段修改为【";
        String valueNameFromText="】中目录值字段从【";


        if (oldDir.getDirectoryType() != null && oldDir.getDirectoryType() == 1) {
            // A change to an empty stored table name is worded as setting the dictionary; any
            // other change shows old and new names.
            if (oldDir.getDynamicTableName() != null && !oldDir.getDynamicTableName().equals(dynamicTableName)) {
                if (logInfo.length() == 0) {
                    if (StringUtils.isEmpty(oldDir.getDynamicTableName())) {
                        logInfo.append(saveDynamicDirText).append(dirName).append("】数据字典修改为【").append(dynamicTableName).append("】");
                    } else {
                        logInfo.append(saveDynamicDirText).append(dirName).append("】数据字典从【").append(oldDir.getDynamicTableName()).append(LOG_TEXT_SHORT).append(dynamicTableName).append("】");
                    }

                } else {
                    if (StringUtils.isEmpty(oldDir.getDynamicTableName())) {
                        logInfo.append(dynamicDirText).append(dirName).append("】数据字典修改为【").append(dynamicTableName).append("】");
                    } else {
                        logInfo.append(dynamicDirText).append( dirName).append("】数据字典从【").append(oldDir.getDynamicTableName()).append(LOG_TEXT_SHORT).append(dynamicTableName).append("】");
                    }
                }
            }

            // Text-field messages also name the submitted dictionary table, so the log shows which
            // table the field belongs to.
            if (oldDir.getDynamicTextField() != null && dynamicTextField != null&&!oldDir.getDynamicTextField().equals(dynamicTextField)) {
                if (logInfo.length() == 0) {
                    if (StringUtils.isEmpty(oldDir.getDynamicTextField())) {
                        logInfo.append(saveDynamicDirText).append(dirName).append(dirStr).append(dynamicTableName).append(dirNameText).append(dynamicTextField).append("】");
                    } else {
                        logInfo.append(saveDynamicDirText).append(dirName).append(dirStr).append(dynamicTableName).append(dirNameFromText).append(oldDir.getDynamicTextField()).append(LOG_TEXT_SHORT).append(dynamicTextField).append("】");
                    }
                } else {
                    if (StringUtils.isEmpty(oldDir.getDynamicTextField())) {
                        logInfo.append(dynamicDirText).append( dirName).append(dirStr).append(dynamicTableName).append(dirNameText).append(dynamicTextField).append("】");
                    } else {
                        logInfo.append(dynamicDirText).append(dirName).append(dirStr).append(dynamicTableName).append(dirNameFromText).append(oldDir.getDynamicTextField()).append(LOG_TEXT_SHORT).append(dynamicTextField).append("】");
                    }
                }
            }

            // The value-field fragment follows the same layout, with the value-field wording.
            if (oldDir.getDynamicValueField() != null && dynamicValueField != null&&!oldDir.getDynamicValueField().equals(dynamicValueField)) {
                if (logInfo.length() == 0) {
                    if (StringUtils.isEmpty(oldDir.getDynamicValueField())) {
                        logInfo.append(saveDynamicDirText).append(dirName).append(dirStr).append(dynamicTableName).append(valueNameText).append(dynamicValueField).append("】");
                    } else {
                        logInfo.append(saveDynamicDirText).append(dirName).append(dirStr).append(dynamicTableName).append(valueNameFromText).append(oldDir.getDynamicValueField()).append(LOG_TEXT_SHORT).append( dynamicValueField).append("】");
                    }

                } else {
                    if (StringUtils.isEmpty(oldDir.getDynamicValueField())) {
                        logInfo.append(dynamicDirText).append( dirName).append(dirStr).append(dynamicTableName).append(valueNameText).append( dynamicValueField).append("】");
                    } else {
                        logInfo.append(dynamicDirText).append(dirName).append(dirStr).append(dynamicTableName).append(valueNameFromText).append(oldDir.getDynamicValueField()).append(LOG_TEXT_SHORT).append( dynamicValueField).append("】");
                    }
                }
            }
        }
    }
    //endregion

    /**
     * 获取数据资源发布目录集合
     * @param sceneId
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<ResPublishDirectoryVO>> getResPublishDirectoryList(Long sceneId ,String tokenId ) {
       // A null or empty result gives an empty list, never null.
       List<ResPublishDirectoryPO>  resPublishDirectoryPOList=collectionDirDaoImpl.selectResPublishDirectoryBySceneId(sceneId);
        List<ResPublishDirectoryVO>  resPublishDirectoryVOList=new ArrayList<>();
        if(resPublishDirectoryPOList==null||resPublishDirectoryPOList.size()==0)
            return ResultEntity.successMessage(resPublishDirectoryVOList);
        for (ResPublishDirectoryPO resPublishDirectoryPO : resPublishDirectoryPOList) {
            ResPublishDirectoryVO resPublishDirectoryVO=new ResPublishDirectoryVO();
            BeanUtils.copyProperties(resPublishDirectoryPO,resPublishDirectoryVO);
            resPublishDirectoryVOList.add(resPublishDirectoryVO);
        }
        return ResultEntity.successMessage(resPublishDirectoryVOList);
    }
    /**
     * 获取树形数据资源发布目录集合
     * @param getResPublishDirectoryTreeDTO
     * @return
     */
    @Override
    public ResultEntity<List<ResPublishDirectoryTreeVO>> getResPublishDirectoryTreeList(GetResPublishDirectoryTreeDTO getResPublishDirectoryTreeDTO) {
        List<ResPublishDirectoryTreeVO>  resPublishDirectoryTreeVOList=new ArrayList<>();
        // Here lazy loading needs the flag to equal DCConst.TRUE, whereas the configuration-tree
        // method accepts any non-null value. A lazy load returns only the direct published
        // children of directoryId within the scene.
        if(DCConst.TRUE.equals(getResPublishDirectoryTreeDTO.getIsLazyLoading())){//单层次加载
            List<ResPublishDirectoryPO>  resPublishDirectoryPOList=collectionDirDaoImpl.selectChildResPublishDirectory(getResPublishDirectoryTreeDTO.getSceneId(), getResPublishDirectoryTreeDTO.getDirectoryId());
            for (ResPublishDirectoryPO resPublishDirectoryPO : resPublishDirectoryPOList) {
                ResPublishDirectoryTreeVO resPublishDirectoryTreeVO=new ResPublishDirectoryTreeVO();
                BeanUtils.copyProperties(resPublishDirectoryPO,resPublishDirectoryTreeVO);
                resPublishDirectoryTreeVOList.add(resPublishDirectoryTreeVO);
            }
            return ResultEntity.successMessage(resPublishDirectoryTreeVOList);
        }
        // The full load fetches the published subtree in one query, then links it in memory like
        // the configuration tree.
        List<ResPublishDirectoryPO>   resPublishDirectoryPOList=collectionDirDaoImpl.selectResPublishDirectoryListRecursive(getResPublishDirectoryTreeDTO.getSceneId(), getResPublishDirectoryTreeDTO.getDirectoryId());
        for (ResPublishDirectoryPO resPublishDirectoryPO : resPublishDirectoryPOList) {
            ResPublishDirectoryTreeVO resPublishDirectoryTreeVO=new ResPublishDirectoryTreeVO();
            BeanUtils.copyProperties(resPublishDirectoryPO,resPublishDirectoryTreeVO);
            resPublishDirectoryTreeVOList.add(resPublishDirectoryTreeVO);
        }
        List<ResPublishDirectoryTreeVO> parentResPublishDirectoryTreeVOList;
        // Without directoryId the top level is every row with no publish parent; otherwise it is
        // the direct children of the given publish directory.
        if(getResPublishDirectoryTreeDTO.getDirectoryId()==null)
            parentResPublishDirectoryTreeVOList = resPublishDirectoryTreeVOList.stream().filter(s -> s.getPublishParentDirectoryId() == null).collect(Collectors.toList());
        else
            parentResPublishDirectoryTreeVOList = resPublishDirectoryTreeVOList.stream().filter(s -> s.getPublishParentDirectoryId().equals(getResPublishDirectoryTreeDTO.getDirectoryId())).collect(Collectors.toList());//父节点
        // Descendants are attached under each top-level node, and the flat list is then replaced
        // by those nodes alone.
        getResPublishDirectoryTreeResult(parentResPublishDirectoryTreeVOList, resPublishDirectoryTreeVOList);
        resPublishDirectoryTreeVOList.clear();
        resPublishDirectoryTreeVOList.addAll(parentResPublishDirectoryTreeVOList);
        return ResultEntity.successMessage(resPublishDirectoryTreeVOList);
    }
    /**
     * 获取数据资源目录扩展属性
     * @param getResDirectoryPropertyDTO
     * @return
     */
    @Override
    public ResultEntity<List<GetResDirectoryPropertyVO>> getResDirectoryProperty(GetResDirectoryPropertyDTO getResDirectoryPropertyDTO) {
        List<GetResDirectoryPropertyVO>  getResDirectoryPropertyVOList=new ArrayList<>();
        boolean isHasPublicProperty=false;
        //分类别判断isInherit=1、isInherit=0
        ResDirectoryPO resDirectory=collectionDirDaoImpl.selectResDirectory(getResDirectoryPropertyDTO.getDirectoryId());
        if(resDirectory.getIsInheritDirectoryProperty()==1){
           // Each attached value is joined with its config to add the required flag and the
           // Chinese name; a value without a property id is returned without them.
           List<ResDirectoryPropertyPO> resDirectoryProperties=collectionDirDaoImpl.selectResDirectoryPropertyListByDirectoryId(getResDirectoryPropertyDTO.getDirectoryId());
            if(resDirectoryProperties!=null&&resDirectoryProperties.size()>0){
                for (ResDirectoryPropertyPO resDirectoryPropertyPO : resDirectoryProperties) {
                    GetResDirectoryPropertyVO getResDirectoryPropertyVO=new GetResDirectoryPropertyVO();
                    getResDirectoryPropertyVO.setDirectoryId(resDirectoryPropertyPO.getDirectoryId());
                    getResDirectoryPropertyVO.setPropertyId(resDirectoryPropertyPO.getPropertyId());
                    getResDirectoryPropertyVO.setPropertyValue(resDirectoryPropertyPO.getPropertyValue());
                    if(resDirectoryPropertyPO.getPropertyId()!=null){
                        ResDirectoryPropertyConfigPO resDirectoryPropertyConfigPO=collectionDirDaoImpl.selectResDirectoryPropertyConfig(resDirectoryPropertyPO.getPropertyId());
                        getResDirectoryPropertyVO.setIsRequired(resDirectoryPropertyConfigPO.getIsRequired());
                        getResDirectoryPropertyVO.setPropertyCnName(resDirectoryPropertyConfigPO.getPropertyCnName());
                    }
                    getResDirectoryPropertyVOList.add(getResDirectoryPropertyVO);
                }
            }

        }else{
            //获取扩展属性配置
            List<ResDirectoryPropertyConfigPO>  resDirectoryPropertyConfigs=collectionDirDaoImpl.selectResDirectoryPropertyConfigByQuery( getResDirectoryPropertyDTO.getSpecialDatabaseId(), null, null, getResDirectoryPropertyDTO.getDataCategory()) ;
            // The filter unboxes isPublic, so every config in this list is expected to have that
            // flag set.
            resDirectoryPropertyConfigs=resDirectoryPropertyConfigs.stream().filter(s -> s.getIsPublic() == 1).collect(Collectors.toList());//获取公共属性

            for (ResDirectoryPropertyConfigPO resDirectoryPropertyConfigPO : resDirectoryPropertyConfigs) {
                GetResDirectoryPropertyVO getResDirectoryPropertyVO=new GetResDirectoryPropertyVO();
                getResDirectoryPropertyVO.setDirectoryId(getResDirectoryPropertyDTO.getDirectoryId());
                getResDirectoryPropertyVO.setPropertyId(resDirectoryPropertyConfigPO.getPropertyId());
                getResDirectoryPropertyVO.setIsRequired(resDirectoryPropertyConfigPO.getIsRequired());
                getResDirectoryPropertyVO.setPropertyCnName(resDirectoryPropertyConfigPO.getPropertyCnName());
                getResDirectoryPropertyVOList.add(getResDirectoryPropertyVO);
            }
        }
        return ResultEntity.successMessage(getResDirectoryPropertyVOList);
    }

    /**
     * 获取扩展属性配置信息
     * @param getPropertyInfoDTO
     * @return
     */
    @Override
    public ResultEntity<List<GetPropertyInfoVO>> getPropertyInfo(GetPropertyInfoDTO getPropertyInfoDTO) {
        // Builds a selection list: entries with isSelected 1 come first, then the remaining
        // configs with isSelected 0.
        List<GetPropertyInfoVO>  getPropertyInfoVOList=new ArrayList<>();
        Long specialDatabaseId=getPropertyInfoDTO.getSpecialDatabaseId();
        Long directoyId=getPropertyInfoDTO.getDirectoryId();
        //获取扩展属性配置
        List<ResDirectoryPropertyConfigPO>  resDirectoryPropertyConfigs=collectionDirDaoImpl.selectResDirectoryPropertyConfigByQuery( specialDatabaseId, null, null, getPropertyInfoDTO.getDataCategory()) ;
        ResDirectoryPO   resDirectory=new ResDirectoryPO();
        List<Long>  desIdList=new ArrayList<>();
        resDirectory=collectionDirDaoImpl.selectResDirectory(directoyId);
        // With inheritance set, the selected entries are the properties attached to the directory;
        // otherwise they are the public configs. For configs P1 (public), P2 (not public) and P3
        // (public) on a directory with the flag 0, P1 and P3 are selected and P2 is not.
        if(resDirectory.getIsInheritDirectoryProperty()==1){
            List<ResDirectoryPropertyPO> resDirectoryProperties=collectionDirDaoImpl.selectResDirectoryPropertyListByDirectoryId(directoyId);
            if(resDirectoryProperties!=null&&resDirectoryProperties.size()>0){
                for (ResDirectoryPropertyPO resDirectoryPropertyPO : resDirectoryProperties) {
                    desIdList.add(resDirectoryPropertyPO.getPropertyId());
                    getPropertyInfoResult(resDirectoryPropertyPO.getPropertyId(), getPropertyInfoVOList,1);
                }
            }
        }else {
            for (ResDirectoryPropertyConfigPO resDirectoryPropertyConfigPO : resDirectoryPropertyConfigs.stream().filter(s -> s.getIsPublic() == 1).collect(Collectors.toList())) {
                desIdList.add(resDirectoryPropertyConfigPO.getPropertyId());
                getPropertyInfoResult(resDirectoryPropertyConfigPO.getPropertyId(),getPropertyInfoVOList,1);
            }
        }
        // With inheritance set, every config not already selected is added as unselected;
        // otherwise the non-public configs are.
        if (resDirectory.getIsInheritDirectoryProperty()==1){
            for (ResDirectoryPropertyConfigPO resDirectoryPropertyConfigPO : resDirectoryPropertyConfigs) {
                if(!desIdList.contains(resDirectoryPropertyConfigPO.getPropertyId())){
                    getPropertyInfoResult(resDirectoryPropertyConfigPO.getPropertyId(),getPropertyInfoVOList,0);
                }
            }
        }
        else{
            for (ResDirectoryPropertyConfigPO resDirectoryPropertyConfigPO : resDirectoryPropertyConfigs.stream().filter(s -> s.getIsPublic() != 1).collect(Collectors.toList())) {
                getPropertyInfoResult(resDirectoryPropertyConfigPO.getPropertyId(),getPropertyInfoVOList,0);
            }
        }
        return ResultEntity.successMessage(getPropertyInfoVOList);
    }

    /**
     * 点击保存扩展属性
     * @param saveResDirectoryPropertyClickDTOList
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<ResDirectoryPropertyVO> saveResDirectoryPropertyClick(List<SaveResDirectoryPropertyClickDTO> saveResDirectoryPropertyClickDTOList ,String tokenId ) {
        // The token's user fields are copied onto each saved row before the item's own fields, so
        // same-named DTO fields override them.
        UserInfoDTO  userInfo =TokenUtil.getUserInfoByTokenId(tokenId);
        ResDirectoryPropertyVO  resDirectoryPropertyVO=new ResDirectoryPropertyVO();
        //遍历所有属性
        if(saveResDirectoryPropertyClickDTOList!=null&&saveResDirectoryPropertyClickDTOList.size()>0){
            // Items are saved one by one; a validation error stops the loop, but the items saved
            // before it stay written.
            for(SaveResDirectoryPropertyClickDTO saveResDirectoryPropertyClickDTO:saveResDirectoryPropertyClickDTOList){
                //对propertyValue字段进行长度校验
                ResDirectoryPropertyConfigPO resDirectoryPropertyConfig= collectionDirDaoImpl.selectResDirectoryPropertyConfig(saveResDirectoryPropertyClickDTO.getPropertyId());
                if(resDirectoryPropertyConfig!=null&&!StringUtils.isEmpty(saveResDirectoryPropertyClickDTO.getPropertyValue())){
                    // The trimmed value may not exceed the config's length. For example, with
                    // length 50, a 51-character value is rejected and the config's maximum is
                    // named in the error.
                    if(saveResDirectoryPropertyClickDTO.getPropertyValue().trim().length()>resDirectoryPropertyConfig.getPropertyLength()){
                        String errMsg="扩展属性【"+saveResDirectoryPropertyClickDTO.getCollectionPropertyCNName()+"】的最大长度为：【"+resDirectoryPropertyConfig.getPropertyLength()+"】";
                        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_EXTEND_ATTRIBUTE_MAX_SIZE.getCode(),errMsg);
                    }
                }
                ResDirectoryPropertyPO  resDirectoryPropertyPO=new ResDirectoryPropertyPO();
                BeanUtils.copyProperties(userInfo, resDirectoryPropertyPO);
                BeanUtils.copyProperties(saveResDirectoryPropertyClickDTO,resDirectoryPropertyPO);
                resDirectoryPropertyPO.setIsDelete(0);
                resDirectoryPropertyPO.setUpdateTime(new Date());
                //判断是否已经存在,存在更新不存在新增
                if( collectionDirDaoImpl.selectCountResDirectoryProperty(saveResDirectoryPropertyClickDTO.getDirectoryId(),saveResDirectoryPropertyClickDTO.getPropertyId(),
                        saveResDirectoryPropertyClickDTO.getPublishDirectoryId())>0){
                    collectionDirDaoImpl.updateResDirectoryProperty(resDirectoryPropertyPO);
                }
                else {
                    resDirectoryPropertyPO.setCreateTime(new Date());
                    collectionDirDaoImpl.insertResDirectoryProperty(resDirectoryPropertyPO);
                }
                //判断isInherit
                ResDirectoryPO resDirectory = collectionDirDaoImpl.selectResDirectory(saveResDirectoryPropertyClickDTO.getDirectoryId());
                // Saving any value turns on the directory's inherit flag, so later reads use its
                // own attached values instead of the public defaults.
                if(resDirectory.getIsInheritDirectoryProperty()==0){
                    resDirectory.setIsInheritDirectoryProperty(1);
                    resDirectory.setUpdateTime(new Date());
                    collectionDirDaoImpl.updateResDirectorySelective(resDirectory);
                }
                // The response holds the last saved item; an empty input gives an empty VO.
                BeanUtils.copyProperties(resDirectoryPropertyPO,resDirectoryPropertyVO);
            }
        }
        return ResultEntity.successMessage(resDirectoryPropertyVO);
    }

    /**
     * Appends one selection entry whose display name comes from the config row; the config is
     * expected to exist.
     */
    private  void  getPropertyInfoResult(Long propertyId, List<GetPropertyInfoVO>  getPropertyInfoVOList,Integer isSelected){
        GetPropertyInfoVO  getPropertyInfoVO=new GetPropertyInfoVO();
        ResDirectoryPropertyConfigPO  resDirectoryPropertyConfig=collectionDirDaoImpl.selectResDirectoryPropertyConfig(propertyId);
        getPropertyInfoVO.setIsSelected(isSelected);
        getPropertyInfoVO.setPropertyId(propertyId);
        getPropertyInfoVO.setPropertyCNName(resDirectoryPropertyConfig.getPropertyCnName());
        getPropertyInfoVOList.add(getPropertyInfoVO);
    }
    /**
     * 保存数据资源目录扩展属性
     * @param saveResDirectoryPropertyDTO
     * @return
     */
    @Override
    public ResultEntity<Boolean> saveResDirectoryProperty(SaveResDirectoryPropertyDTO saveResDirectoryPropertyDTO) {
        // Makes the directory's attached properties match the submitted id set: missing ones are
        // added, soft-deleted ones are revived, and unlisted ones are deleted afterwards.
        if(saveResDirectoryPropertyDTO.getPropertyIds()!=null&&!saveResDirectoryPropertyDTO.getPropertyIds().isEmpty()){
            for (Long propertyId : saveResDirectoryPropertyDTO.getPropertyIds()) {
                ResDirectoryPropertyPO  resDirectoryProperty=collectionDirDaoImpl.selectResDirectoryByPropertyAndDirectoyId(propertyId,saveResDirectoryPropertyDTO.getDirectoryId());
                // A newly attached property starts with an empty value, and the directory is
                // switched to inheriting its own properties.
                if(resDirectoryProperty==null){

                    ResDirectoryPropertyPO  resNewDirectoryProperty=new ResDirectoryPropertyPO();
                    resNewDirectoryProperty.setPropertyId(propertyId);
                    resNewDirectoryProperty.setDirectoryId(saveResDirectoryPropertyDTO.getDirectoryId());
                    resNewDirectoryProperty.setPropertyValue("");
                    resNewDirectoryProperty.setIsDelete(0);
                    resNewDirectoryProperty.setUpdateTime(new Date());
                    resNewDirectoryProperty.setCreateTime(new Date());
                    collectionDirDaoImpl.insertResDirectoryProperty(resNewDirectoryProperty);
                    //判断isInherit
                    ResDirectoryPO   resDirectory=collectionDirDaoImpl.selectResDirectory(saveResDirectoryPropertyDTO.getDirectoryId());
                    resDirectory.setIsInheritDirectoryProperty(1);
                    resDirectory.setUpdateTime(new Date());
                    collectionDirDaoImpl.updateResDirectorySelective(resDirectory);
                }
                else if(resDirectoryProperty.getIsDelete()==1){
                    resDirectoryProperty.setIsDelete(0);
                    resDirectoryProperty.setPropertyValue("");
                    resDirectoryProperty.setUpdateTime(new Date());
                    collectionDirDaoImpl.updateResDirectoryProperty(resDirectoryProperty);
                }else if(resDirectoryProperty.getIsDelete()==0){
                    //判断isInherit
                    ResDirectoryPO   resDirectory=collectionDirDaoImpl.selectResDirectory(saveResDirectoryPropertyDTO.getDirectoryId());
                    resDirectory.setIsInheritDirectoryProperty(1);
                    resDirectory.setUpdateTime(new Date());
                    collectionDirDaoImpl.updateResDirectorySelective(resDirectory);
                }
            }
            // After the additions, every attachment whose property is no longer in the submitted
            // set is deleted, matched on property id.
            List<ResDirectoryPropertyPO>  oldProperties=collectionDirDaoImpl.selectResDirectoryPropertyListByDirectoryId(saveResDirectoryPropertyDTO.getDirectoryId());
            for (ResDirectoryPropertyPO oldDirectoryProperty : oldProperties) {
                if(saveResDirectoryPropertyDTO.getPropertyIds().stream().filter(s -> s.equals(oldDirectoryProperty.getPropertyId())).count() == 0){
                    collectionDirDaoImpl.deleteResDirectoryProperty(saveResDirectoryPropertyDTO.getDirectoryId(),oldDirectoryProperty.getPropertyId(),oldDirectoryProperty.getPublishDirectoryId());
                }
            }
        }
        //一个都没有选的情况下，都要删除
        else if (saveResDirectoryPropertyDTO.getDirectoryId() != null) {
            // An empty selection removes every attachment, yet still marks the directory as
            // inheriting, so reads then return an empty property list, not the public defaults.
            collectionDirDaoImpl.deleteResDirectoryProperty(saveResDirectoryPropertyDTO.getDirectoryId(), null,null);
            //判断isInherit
            ResDirectoryPO   resDirectory=collectionDirDaoImpl.selectResDirectory(saveResDirectoryPropertyDTO.getDirectoryId());
            resDirectory.setIsInheritDirectoryProperty(1);
            resDirectory.setUpdateTime(new Date());
            collectionDirDaoImpl.updateResDirectorySelective(resDirectory);
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * 获取库表结构
     * @param tableName
     * @return
     */
    @Override
    public ResultEntity<List<String>> getTables(String tableName) {
       // Uses the "Collection" data source; a failure to get the provider is passed back to the
       // caller unchanged.
       ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider("Collection");
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        //数据库所有表
        List<DBTableDTO> tableList =dataStructProvider.getTablesInDefaultDataBase(tableName);
        List<String>  tableNameList=new ArrayList<>();
        for (DBTableDTO dBTableDTO : tableList) {
            // Schema prefixes are stripped: "db.t_x" is listed as "t_x".
            tableNameList.add(dBTableDTO.getName().substring(dBTableDTO.getName().lastIndexOf(".")+1));
        }
        // Tables named in DCConst.COLLECTIONTABLELIST are removed from the result.
        tableNameList=tableNameList.stream().filter(t -> !DCConst.COLLECTIONTABLELIST.contains(t)).collect(Collectors.toList());
        return ResultEntity.successMessage(tableNameList);
    }

    /**
     * 获取库表列属性
     * @param tableName
     * @param tokenId
     * @return
     */
    @Override
    public ResultEntity<List<String>> getColumns(String tableName, String tokenId) {
        ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider("Collection");
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(), getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        // Column metadata for the named table, reduced to column names in the order the provider
        // returns them.
        List<DBColumnDTO> columnList=dataStructProvider.getEntityDbTableStruct(tableName,null);
        List<String> columnNameList =new ArrayList<>();
        for (DBColumnDTO dBColumnDTO : columnList) {
            columnNameList.add(dBColumnDTO.getColumnName());
        }
        return ResultEntity.successMessage(columnNameList);
    }


}
