/*
 * Persists the child table of a composite info item and pushes that item's child fields into a
 * physical database table. createChildEntityOrUpdateChildEntity first checks for name clashes in
 * metadata and in the target database, then registers or renames the child table entity;
 * addChildInfoItem inserts one child item row. childSyncToDB hands off to createOrModifyTable.
 * That method gathers the master entity, its items and its key items through beforeCreateTable,
 * and narrows and completes the fields through getNeedSyncFields. It then creates the table or
 * alters an existing one, syncs keys in handlePrimaryKey and writes column descriptions. One
 * MetadataEntityPO instance is passed down and mutated on the way: when a child table name is
 * given, its table and schema names switch to that table, so later column calls aim at it through
 * the entity. Results travel as ResultEntity values whose non-zero code means failure, and log
 * records go out over RabbitMQ.
 */
package com.prirera.data.resource.service.metadata.impl;

import com.prirera.data.center.entity.dto.databasestruct.ColumnParamDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.databasestruct.TableParamDTO;
import com.prirera.data.center.entity.dto.log.CommonLogDTO;
import com.prirera.data.center.entity.dto.standard.metadata.MetadataEntityDataItemDTO;
import com.prirera.data.center.entity.enums.BaseSysFieldEnum;
import com.prirera.data.center.entity.enums.StatusCodeEnum;
import com.prirera.data.center.entity.vo.resource.datasource.DataSourceVO;
import com.prirera.data.center.entity.vo.resource.metadata.InfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.resource.client.DataStandardClient;
import com.prirera.data.resource.dao.metadata.IMetadataDao;
import com.prirera.data.resource.entity.dto.metadata.AddChildInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.SaveChildEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.SyncChildItemInfosToDbDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.service.metadata.IComplexInfoItem;
import com.prirera.data.resource.service.metadata.IDataResource;
import com.prirera.data.resource.service.metadata.IInfoItem;
import com.prirera.data.resource.service.metadata.IInfoItemSync;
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
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.StringUtils;

/*子信息项落地逻辑*/
@RefreshScope
public abstract class ComplexInfoItemManager implements IComplexInfoItem, IManage {
    /**
     * Schema written into the entity whenever a sync call carries an empty schema name; each
     * schema fallback in the sync path uses it.
     */
    private static String DEFAULT_SCHEMA = "dbo";

    @Value("${data-center.primary-key-mode}")
    private String primaryKeyMode;
    /**
     * Remote client used to look up data source settings (fetched without decryption) by data
     * source id and data item definitions (type, length, scale) by data item id, and for one data
     * item update; each lookup result is unwrapped with getObj() and cast.
     */
    @Autowired
    DataStandardClient dataStandardClient;
    /**
     * 设置复合信息项的子表信息
     * @param saveChildEntityDTO
     * @return
     */
    @Override
    public ResultEntity<Boolean> createChildEntityOrUpdateChildEntity(SaveChildEntityDTO saveChildEntityDTO) {
        // Stays empty when the parent entity cannot be found; the schema part of the split table
        // name then falls back to this empty value.
        String schemaName = "";
        // May arrive as "schema.table"; the whole string is used for the clash, keyword and
        // existence checks, and it is split only afterwards.
        String tableName = saveChildEntityDTO.getTableName();
        //获取复合父信息项
        // Read from the platform's item table, where its childEntityId is written below.
        MetadataEntityInfoItemPO parentInfoItem = ((IMetadataDao)ServiceUtil.getMetadataDao(saveChildEntityDTO.getPlatCode(), IMetadataDao.class)).getItemInfoById(saveChildEntityDTO.getParentInfoItemId());
        //获取复合父信息项所属实体对象
        MetadataEntityPO parentEntity = ((IMetadataDao)ServiceUtil.getMetadataDao(saveChildEntityDTO.getPlatCode(), IMetadataDao.class)).selectEntityByEntityId(saveChildEntityDTO.getParentEntityId());
        //检查子表名字在本平台是否已经被使用了，
        if (parentEntity != null && isSameTableName(parentEntity.getDataSourceId(),tableName,
                parentInfoItem != null ? parentInfoItem.getChildEntityId() : null, saveChildEntityDTO.getPlatCode())) {
            // isSameTableName is given the child entity already linked to the parent item, so
            // saving the same name again does not clash with itself. Example: if child entity 7 is
            // named "order_item" and the request asks for "order_item", only entity 7 is found and
            // the check passes. If no child is linked yet, the excluded id is null, and any entity
            // using that name on the data source triggers this error.
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EXISTS.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_DATA_TABLE_EXISTS.getMessage());
        }
        //检查子表名字在目标数据库存在吗，
        if(parentEntity != null){
            //数据库对象
            schemaName = parentEntity.getDataSchemaName();
            //获取配置数据库实例名字
            DataSourceVO dataSourceVO = null;
            // Without a data source id the lookup is skipped, dataSourceVO stays null and the
            // request fails with the instance-name error just below.
            if(parentEntity.getDataSourceId()!=null){
             dataSourceVO = (DataSourceVO)dataStandardClient.getDataSourceInfoDoNotDecryptById(parentEntity.getDataSourceId(), saveChildEntityDTO.getPlatCode(),saveChildEntityDTO.getTokenId()).getObj();
            }
            if (dataSourceVO == null) {
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_FAILED.getCode(),
                        StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_FAILED.getMessage());
            }
            // 判断表名是否是关键字
            if (DBKeywordUtil.isDBKeyword(tableName, dataSourceVO.getType())) {
                // The keyword test is made against the data source's database type, and the
                // message names the rejected table.
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_IS_DB_KEYWORDS.getCode(),
                        "【"+tableName+"】是数据库关键字");
            } else {
                DataSourceDTO dataSourceDTO = new DataSourceDTO();
                // The provider factory takes a DataSourceDTO, so the looked-up VO is copied
                // property by property into one.
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
                //获取数据库操作对象
                ResultEntity<DataStructProvider> getDataBaseProviderRet =
                        DataStructProvider.getDataBaseProvider(dataSourceDTO);
                // Any non-zero code from the provider factory is passed back to the caller
                // unchanged, code and message.
                if (!getDataBaseProviderRet.getCode().equals(0)) {
                    return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(),getDataBaseProviderRet.getMsg());
                }
                DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
                //判断子表在数据库是否存在
                if (dataStructProvider.isExistsTable(tableName)) {
                    // A table that already exists in the target database under the requested name
                    // is refused rather than reused as the child table.
                    return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_DB_EXISTS_TABLE.getCode(),
                        "数据库下已经存在表【" + tableName + "】");
                }
            }
        }
        //有可能把表名配置为{架构名.表名}本次处理是把架构名作为标识
        String[] tableInfo = {schemaName,tableName};
        // Splits a qualified name on its dots. Example: "sales.order_item" gives
        // {"sales","order_item"}, and ".order_item" gives {"","order_item"}, whose empty schema is
        // then replaced by the parent's schema. A plain "order_item" keeps {parent schema,
        // "order_item"}. Only the first two parts are used later.
        if(tableName.contains(".")){
            tableInfo = tableName.split("\\.");
            tableInfo[0] = StringUtils.isEmpty( tableInfo[0])?schemaName: tableInfo[0];
        }
        //保存主表和子表信息
        if (parentInfoItem != null) {
            //检查子表实体是否为空
            MetadataEntityPO childEntity = null;
            // A parent item with no childEntityId yet, or whose id finds no entity, falls through
            // to creating a new child entity.
            if(parentInfoItem.getChildEntityId()!=null){
                childEntity =  ((IMetadataDao)ServiceUtil.getMetadataDao(saveChildEntityDTO.getPlatCode(), IMetadataDao.class)).selectEntityByEntityId(parentInfoItem.getChildEntityId());
            }
            // An existing child entity is only renamed: table name and schema are replaced and the
            // update time is stamped, while the other fields are written back as read.
            if(childEntity!=null){
                //修改名称
                childEntity.setEntityTableName(tableInfo[1]);
                childEntity.setDataSchemaName(tableInfo[0]);
                childEntity.setUpdateTime(new Date());
                ((IMetadataDao)ServiceUtil.getMetadataDao(saveChildEntityDTO.getPlatCode(), IMetadataDao.class)).updateMetadataEntity(childEntity);
            }else if(parentEntity!=null){
                //新建子表实体
                childEntity  = new MetadataEntityPO();
                // The new entity's id comes from WorkerId and is written back into the parent item
                // below, which is what links the two.
                childEntity.setEntityId(WorkerId.getNextId(Long.class));
                childEntity.setEntityName(tableInfo[1]);
                childEntity.setDataSourceId(parentEntity.getDataSourceId());
                childEntity.setDataCategory(parentEntity.getDataCategory());
                childEntity.setDataSchemaName(tableInfo[0]);
                childEntity.setEntityTableName(tableInfo[1]);
                // Zero marks a non-master entity, and parentEntityId ties it to the parent item's
                // entity; data source and category are inherited from that parent entity.
                childEntity.setIsMasterEntity(0);
                childEntity.setParentEntityId(saveChildEntityDTO.getParentEntityId());
                childEntity.setIsDelete(0);
                childEntity.setCreateTime(new Date());
                childEntity.setOrganizationId(saveChildEntityDTO.getOrganizationId());
                childEntity.setUserId(saveChildEntityDTO.getUserId());
                ((IMetadataDao)ServiceUtil.getMetadataDao(saveChildEntityDTO.getPlatCode(), IMetadataDao.class)).insertMetadataEntity(childEntity);
                //更新子表id到父信息项中
                parentInfoItem.setChildEntityId(childEntity.getEntityId());
                ((IMetadataDao)ServiceUtil.getMetadataDao(saveChildEntityDTO.getPlatCode(), IMetadataDao.class)).updateInfoItem(parentInfoItem);
            }
        }
        // Also returns true when the parent item was not found, in which case nothing is stored; a
        // new child is created only when the parent entity exists as well.
        return ResultEntity.successMessage(true);
    }

    @Override
    public ResultEntity<InfoItemVO> addChildInfoItem(AddChildInfoItemDTO childInfoItemDTO) {
        // Copies the request first and then overwrites id, key flag, status, delete flag, create
        // time, type and reference flag, so request values for those fields are ignored.
        MetadataEntityInfoItemPO infoItemPO = new MetadataEntityInfoItemPO();
        BeanUtils.copyProperties(childInfoItemDTO, infoItemPO);
        infoItemPO.setInfoItemId(WorkerId.getNextId(Long.class));
        infoItemPO.setIsPrimaryKey(0);
        infoItemPO.setInfoItemStatus(0);
        infoItemPO.setIsDelete(0);
        infoItemPO.setCreateTime(new Date());
        // Type 0 keeps the new item clear of the virtual-field exclusion in getNeedSyncFields,
        // which skips type 1 items.
        infoItemPO.setInfoItemType(0);
        infoItemPO.setIsReference(DCConst.FALSE);
        ((IMetadataDao)ServiceUtil.getMetadataDao(childInfoItemDTO.getPlatCode(), IMetadataDao.class)).insertEntityInfoItem(infoItemPO);
        InfoItemVO infoItemVO = new InfoItemVO();
        // The returned view is copied from the stored object, so it carries the generated id and
        // the defaults set above.
        BeanUtils.copyProperties(infoItemPO, infoItemVO);
        return ResultEntity.successMessage(infoItemVO);
    }

    /**
     * 同步子信息项到数据库
     * @param syncChildItemInfosToDbDTO
     * @return
     */
    @Override
    public ResultEntity<String> childSyncToDB(SyncChildItemInfosToDbDTO syncChildItemInfosToDbDTO) {
        // Business failures come back from createOrModifyTable as error results inside the try.
        // Only an exception reaches the catch, where it is logged with its stack trace and
        // replaced by the generic child-sync failure below.
        try{
        /*------------------------------ 业务数据准备和检查-----------------------------*/
        Long directoryId = syncChildItemInfosToDbDTO.getDirectoryId();
        //待同步的信息项id列表
        List<Long> infoItemIdList = syncChildItemInfosToDbDTO.getItemInfoIds();
        //表名
        String schemaName = syncChildItemInfosToDbDTO.getSchemaName();
        String tableName = syncChildItemInfosToDbDTO.getTableName();
        return createOrModifyTable(directoryId, infoItemIdList, tableName, schemaName,
               syncChildItemInfosToDbDTO.getParentInfoItemId(), syncChildItemInfosToDbDTO.getPlatCode(),syncChildItemInfosToDbDTO.getTokenId(),syncChildItemInfosToDbDTO.getIsRes());
        }catch(Exception ex){
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex),"子信息项同步异常",syncChildItemInfosToDbDTO.getPlatCode(),syncChildItemInfosToDbDTO.getTokenId());
        }
        return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_FAILED.getCode(),
                StatusCodeEnum.DATA_RESOURCE_SYNC_CHILD_ITEM_TO_DB_FAILED.getMessage());
    }


    @Override
    public ResultEntity<Integer> getChildInfoItemMaxOrder(Long parentInfoItemId,String platCode) {
        MetadataEntityInfoItemPO maxOrderItem = ((IMetadataDao)ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).selectChildrenInfoItemsMaxOrder(parentInfoItemId);
        // Example: when the DAO returns a row whose order is 4, the method returns 5; no row, or a
        // row with a null order, returns 1.
        if(maxOrderItem == null || maxOrderItem.getInfoItemOrder()==null){
            return ResultEntity.successMessage(1);
        }
        else{
           return ResultEntity.successMessage(maxOrderItem.getInfoItemOrder()+1);
        }
    }

    /**
     * 复合信息复合信息项同步
     * 只需要处理主表和对应的子表信息项主键同步到数据库
     * 字段和主键应同步到主表至子表及其子表下去
     * */
    private ResultEntity createOrModifyTable(Long directoryId,
                                             List<Long> infoItemIds,
                                             String entityTableName,
                                             String schemaName,
                                             Long pInfoItemId,
                                             String platCode,
                                             String tokenId,
                                             Integer isRes) throws Exception {
        /*------------------------------ 业务数据准备和检查-----------------------------*/
        Map<String, Object> mapResult = beforeCreateTable(directoryId, infoItemIds, entityTableName, platCode,pInfoItemId,tokenId,isRes);
        // beforeCreateTable keeps going after a failed check, and each failure overwrites the
        // "errorMsg" key, so the last failed check is the one reported.
        ResultEntity msg = (ResultEntity)mapResult.get("errorMsg");
        if (msg != null && !msg.getCode().equals(0)) {
            return msg;
        }
        // Keys read here must match the strings written by beforeCreateTable; a mismatched key
        // would simply yield null.
        MetadataEntityPO entity = (MetadataEntityPO)mapResult.get("entity");
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemCol =
                (List<MetadataEntityInfoItemPO>)mapResult.get("metadataEntityInfoItemCol");
        // Name of the composite parent item, used only in the success log; it is empty when the
        // parent id is not among the master entity's items.
        String parentItemName=(String) metadataEntityInfoItemCol.stream().filter ( item -> Objects.equals(item.getInfoItemId(),pInfoItemId) ).map(MetadataEntityInfoItemPO::getInfoItemName).findFirst().orElse("");
        // True whenever the request gave a child table name; it steers both table handlers and the
        // description step toward their child-table branches.
        Boolean isSubInfoSync = (Boolean)mapResult.get("isSubInfoSync");
        DataSourceDTO dataSourceDTO = (DataSourceDTO)mapResult.get("dataSourceDTO");
        List<MetadataEntityInfoItemPO> primaryKeyInfoItemCol =
                (List<MetadataEntityInfoItemPO>)mapResult.get("primaryKeyInfoItemCol");
        /*------------------------------ 数据库准备和检查-----------------------------*/
        //获取配置数据库实例名字
        DataSourceVO dataSourceVO = null;
        if(entity.getDataSourceId()!=null) {
              dataSourceVO = (DataSourceVO)dataStandardClient.
                     getDataSourceInfoDoNotDecryptById(entity.getDataSourceId(), platCode, tokenId).getObj();
        }
        if (dataSourceVO == null) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getMessage());
        }
        // A fresh copy from the lookup just above replaces the earlier value; this instance is the
        // one setDBFieldDescription later uses to open its own providers.
        dataSourceDTO = new DataSourceDTO();
        BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
        //获取数据库操作对象
        ResultEntity<DataStructProvider> getDataBaseProviderRet =
                DataStructProvider.getDataBaseProvider(dataSourceDTO);
        if (!getDataBaseProviderRet.getCode().equals(0)) {
            return ResultEntity.errorMessage(getDataBaseProviderRet.getCode(),
                    getDataBaseProviderRet.getMsg());
        }
        DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
        //检查主实体在数据库中是否存在，如果不存在则不能建立父实体
        Boolean isExistMasterTable = dataStructProvider.isExistsTable(entity.getEntityTableName());
        if (!isExistMasterTable) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_UNSYNC_CHILD_UNSYNC_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_UNSYNC_CHILD_UNSYNC_FAILED.getMessage());
        }
        //主实体的主键和子表的数据库主键可能不同
        boolean isExistPk = false;
        // A null or empty key list leaves isExistPk false. At least one key must sit on the master
        // entity itself (no parent item) and must not be the DBID system field. Example: keys
        // {DBID, order_no} on the master pass; {DBID} alone, or DBID plus a key under the
        // composite item, fail.
        if (primaryKeyInfoItemCol == null || primaryKeyInfoItemCol.isEmpty()) {
        }else{
            for(int i=0; i< primaryKeyInfoItemCol.size(); i++){
                if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(
                        primaryKeyInfoItemCol.get(i).getInfoItemName()
                )&&primaryKeyInfoItemCol.get(i).getInfoItemParentId() == null ) {
                    isExistPk = true;
                    break;
                }
            }
        }
        if (!isExistPk) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_MAIN_ENTITY_NO_PK_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_MAIN_ENTITY_NO_PK_FAILED.getMessage());
        }
        //获取需要进行数据库落地操作的字段
        ResultEntity<List<MetadataEntityInfoItemPO>> getNeedSyncFieldsRet =
                getNeedSyncFields(entity, metadataEntityInfoItemCol, directoryId,
                        infoItemIds, entityTableName, schemaName,pInfoItemId ,platCode, tokenId,isRes);
        if (!getNeedSyncFieldsRet.getCode().equals(0)) {
            return getNeedSyncFieldsRet;
        }
        // From here on the list holds only the items to sync, not all items of the entity.
        metadataEntityInfoItemCol = getNeedSyncFieldsRet.getObj();
        /*------------------------------ 开始同步处理-----------------------------*/
        //是否同步表字段
        try {
            ResultEntity handleDBFieldRet = null;
            // Existence is tested with the requested child table name, which decides between
            // creating the table from scratch and altering one that is already there.
            if (!dataStructProvider.isExistsTable(entityTableName)) {
                handleDBFieldRet = handleDBFieldNotExistsTable(entity,
                        metadataEntityInfoItemCol, entityTableName, schemaName,
                        platCode, tokenId, isSubInfoSync, dataStructProvider,
                        primaryKeyInfoItemCol,isRes);
            } else {
                handleDBFieldRet = handleDBFieldExistsTable(entity,
                        metadataEntityInfoItemCol, entityTableName, schemaName,
                        platCode, tokenId, isSubInfoSync, dataStructProvider,
                        primaryKeyInfoItemCol,isRes);
            }
            //添加字段描述
            setDBFieldDescription(entity,
                    metadataEntityInfoItemCol, schemaName, platCode, tokenId,isSubInfoSync,dataSourceDTO);
            if (!handleDBFieldRet.getCode().equals(0)) {
                return handleDBFieldRet;
            }
            List<String> syncChildName = new ArrayList<>();
            for (MetadataEntityInfoItemPO metadataEntityInfoItemPO : metadataEntityInfoItemCol) {
                // System fields are left out of the success message, which lists only the
                // user-visible child items, joined with "、".
                boolean isSysField = ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class).isSystemField(metadataEntityInfoItemPO.getInfoItemName());
                if (!isSysField){
                    syncChildName.add(metadataEntityInfoItemPO.getInfoItemName());
                }
            }
            // No message is logged when every synced item is a system field.
            if(!syncChildName.isEmpty()){
                String syncMsg = "同步数据资源【"+entity.getEntityName()+"】中复合信息项【"+parentItemName+"】的子信息项【"+ org.apache.commons.lang3.StringUtils.join(syncChildName, "、") +"】到数据库成功";
                logSystemInfo(syncMsg,platCode,tokenId);
            }
        } catch (Exception ex) {
            // Only exceptions thrown inside this try become the partial-failure code. One thrown
            // earlier, during the checks above, propagates to childSyncToDB and is reported there
            // as the generic sync failure.
            logErrorInfo(ExceptionUtil.getStackTraceMsg(ex),"createOrModifyTable->部分信息项可能同步失败",platCode,tokenId);
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_PART_ITEM_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_PART_ITEM_FAILED.getMessage());
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Runs the pre-sync checks and loads the data createOrModifyTable needs, returning them in a
     * map under the keys "errorMsg", "entity", "metadataEntityInfoItemCol", "isSubInfoSync",
     * "dataSourceDTO" and "primaryKeyInfoItemCol". A failed check does not stop it, so the data
     * keys are still filled when "errorMsg" is set. The entity is the master entity of the
     * directory, and all of its items are read, not only the requested ones.
     */
    private Map<String, Object> beforeCreateTable(Long directoryId,
                                                 List<Long> infoItemIds,
                                                 String entityTableName,
                                                 String platCode,
                                                 Long pInfoItemId,
                                                 String  tokenId,
                                                 Integer isRes
    ) throws Exception {
        Boolean isSubInfoSync = false;
        Map<String, Object> result = new HashMap<String, Object>(2);
        /*------------------------------ 检查条件信息-----------------------------*/
        //检查待同步表中是否存在字段
        if (null == infoItemIds || infoItemIds.isEmpty()) {
            // An empty id list is recorded as an error, but loading continues, so
            // createOrModifyTable sees the error only after everything below has run.
            result.put("errorMsg", ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_ITEMS_NULL_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_ITEMS_NULL_FAILED.getMessage()));
        }
        //检查目录主表是否合法
        MetadataEntityPO entity = ((IDataResource) ServiceUtil.
                getDataResourceManager(this.getDefaultCode(), IDataResource.class)).
                thisDirectoryExistMasterEntity(directoryId, platCode);
        //获取配置数据库实例名字
        DataSourceDTO dataSourceDTO = null;
        // With no data source id, no error is recorded and dataSourceDTO stays null;
        // createOrModifyTable makes its own lookup and reports the missing data source there.
        if(entity.getDataSourceId()!=null) {
            DataSourceVO dataSourceVO = (DataSourceVO) dataStandardClient.
                    getDataSourceInfoDoNotDecryptById(entity.getDataSourceId(), platCode, tokenId).getObj();
            if (dataSourceVO == null) {
                result.put("errorMsg",
                        ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getCode(),
                                StatusCodeEnum.DATA_RESOURCE_GET_CONFIG_DB_INSTANCE_NAME_BY_SYNC_FAILED.getMessage()));
            } else {
                dataSourceDTO = new DataSourceDTO();
                BeanUtils.copyProperties(dataSourceVO, dataSourceDTO);
            }
        }
        //检查主实体的有效性
        if (!((IDataResource) ServiceUtil.getDataResourceManager(this.getDefaultCode(),
                IDataResource.class)).checkIsValidEntity(entity,tokenId,isRes)) {
            // The validity check also receives the token and the isRes flag; a failed check
            // overwrites any earlier error in the map.
            result.put("errorMsg", ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_IS_ERROR_BY_SYNC_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_IS_ERROR_BY_SYNC_FAILED.getMessage()));
        }
        //获取实体中的信息项主键
        //处理信息项主键和字段
        List<MetadataEntityInfoItemPO> primaryKeyInfoItemCol = new ArrayList<MetadataEntityInfoItemPO>();
        // Items are read by entity id with a null query; getNeedSyncFields later narrows this list
        // to the children of the composite item.
        List<MetadataEntityInfoItemPO> metadataEntityInfoItemCol = ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class))
                .getEntityInfoItemsByEntityIdAndQuery(entity.getEntityId(), null);
        //同步主键进入维护主键
        if (metadataEntityInfoItemCol == null || metadataEntityInfoItemCol.isEmpty()) {
        } else {
            // Keeps two kinds of primary key items: those on the master entity itself (no parent)
            // and those whose parent is the composite item being synced. Keys under other
            // composite items are left out. pInfoItemId is dereferenced for every item that fails
            // the first test, so callers pass a non-null parent id.
            for (int i = 0; i < metadataEntityInfoItemCol.size(); i++) {
                if((metadataEntityInfoItemCol.get(i).getInfoItemParentId() == null
                        && DCConst.TRUE.equals(metadataEntityInfoItemCol.get(i).getIsPrimaryKey()))){
                    primaryKeyInfoItemCol.add(metadataEntityInfoItemCol.get(i));
                  }else if(pInfoItemId.equals(metadataEntityInfoItemCol.get(i).getInfoItemParentId())
                          &&DCConst.TRUE.equals(metadataEntityInfoItemCol.get(i).getIsPrimaryKey())){
                    primaryKeyInfoItemCol.add(metadataEntityInfoItemCol.get(i));
                }
            }
        }
        //子表名称
        if (!StringUtils.isEmpty(entityTableName)) {
            // The child table name handed in from the request decides the sub-sync mode; an empty
            // name leaves it false.
            isSubInfoSync = true;
        }
        result.put("entity",entity);
        result.put("metadataEntityInfoItemCol",metadataEntityInfoItemCol);
        result.put("isSubInfoSync",isSubInfoSync);
        result.put("dataSourceDTO",dataSourceDTO);
        result.put("primaryKeyInfoItemCol",primaryKeyInfoItemCol);
        return result;
    }

    /**
     * Picks the items that become columns in the child table and renames the shared entity to that
     * table. It first makes sure the six system fields exist, reloading the entity and the item
     * list if any field was created. It then keeps the system fields plus the requested
     * non-virtual children of pInfoItemId. It fails when nothing is left, or when none of the
     * picked items has a data item with a type and a physical name.
     */
    private ResultEntity<List<MetadataEntityInfoItemPO>> getNeedSyncFields(MetadataEntityPO entity,
                                                                           List<MetadataEntityInfoItemPO> metadataEntityInfoItemCol,
                                                                           Long directoryId,
                                                                           List<Long> infoItemIds,
                                                                           String entityTableName,
                                                                           String schemaName,
                                                                           Long pInfoItemId,
                                                                           String platCode,
                                                                           String tokenId,
                                                                           Integer isRes
    ) throws Exception {
        List<MetadataEntityInfoItemPO> needSycInfoItemCol = new ArrayList<MetadataEntityInfoItemPO>();
        //获取需要进行数据库落地操作的字段
        //判断是否存在运行编号和运行时间字段和是否同步状态字段，如果不存在则需要额外增加相应处理
        //同步系统字段到主表
        Boolean isExistField = createOperationTimeAndSyncStatus(entity, metadataEntityInfoItemCol, false,pInfoItemId,platCode,tokenId,isRes);
        // A false result means at least one system field was just created, so the list in hand
        // lacks it; both the entity and the items are read again.
        if (!isExistField) {
            //系统字段已新建，重新获取实体和信息项
            MetadataEntityPO entityNew = ((IDataResource) ServiceUtil.getDataResourceManager(this.getDefaultCode(),
                    IDataResource.class)).thisDirectoryExistMasterEntity(directoryId,platCode);
            // Read from the platform's item table, as beforeCreateTable reads them: only its rows carry the
            // parent links that the filter below selects by.
            metadataEntityInfoItemCol = ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class))
                    .getEntityInfoItemsByEntityIdAndQuery(entityNew.getEntityId(), null);
            // Copied into the caller's entity object instead of swapping the reference, so
            // createOrModifyTable, which still holds the original reference, sees the reloaded
            // values.
            BeanUtils.copyProperties(entityNew, entity);
        }
        //同步表名称
        if (!StringUtils.isEmpty(entityTableName)) {
            //更新数据库对象
            if (StringUtils.isEmpty(schemaName)) {
                entity.setDataSchemaName(DEFAULT_SCHEMA);
            } else {
                entity.setDataSchemaName(schemaName);
            }
            // The shared entity now names the child table and schema; from here on, column calls
            // that read entity.getEntityTableName() target the child table.
            entity.setEntityTableName(entityTableName);
        }
        List<MetadataEntityInfoItemPO> handInfoItems = metadataEntityInfoItemCol;
        //过滤非复合信息项的字段
        if(pInfoItemId != null){
             // Keeps only direct children of the composite item; with a null parent id every item
             // of the entity is handled.
             handInfoItems = metadataEntityInfoItemCol
                .stream()
                .filter(i -> pInfoItemId.equals(i.getInfoItemParentId() ))
                .collect(Collectors.toList());
        }
        // System fields are taken whatever the requested ids say. Other items need their id in
        // infoItemIds and a type other than 1. Example: items A (id 10, type 0) and B (id 11, type
        // 1) plus one system field, with ids {10, 11} requested, give A and the system field.
        for (MetadataEntityInfoItemPO item : handInfoItems) {
            //系统字段单独处理
            if (ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class)
                    .isSystemField(item.getInfoItemName())) {
                //增加到需要同步子集合，强制增加
                needSycInfoItemCol.add(item);
                continue;
            }
            //虚拟字段（类型1）不需要进行落地
            if (infoItemIds.contains(item.getInfoItemId())&&item.getInfoItemType() != 1) {
                //增加到需要同步子集合
                needSycInfoItemCol.add(item);
            }
        }
        if (needSycInfoItemCol.isEmpty()) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_INTES_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_INTES_FAILED.getMessage());
        }
        //是否可以同步表字段--完全脱离数据项时可以使用
        Boolean isExistSycItem = false;
        // Items without a data item id are skipped. Each other item costs one remote lookup until
        // the first one with a data type and a physical name is found, which is enough to pass.
        for (MetadataEntityInfoItemPO item : needSycInfoItemCol) {
            if (item.getDataItemId() == null) {
                continue;
            }
            MetadataEntityDataItemVO dataItem = (MetadataEntityDataItemVO)dataStandardClient.
                    getMetadataEntityDataItemById(item.getDataItemId(), platCode,tokenId).getObj();
            if (dataItem != null && !StringUtils.isEmpty(item.getDataItemName())
                    && !StringUtils.isEmpty(dataItem.getDataType())) {
                isExistSycItem = true;
                break;
            }
        }
        if (!isExistSycItem) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_DB_PROP_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_SYNC_ENTITY_NO_DB_PROP_FAILED.getMessage());
        }
        return ResultEntity.successMessage(needSycInfoItemCol);
    }


    /**
     * Creates the missing child table in one createTable call, with every synced item that has a
     * data item as a column. It then adds the key columns: DBID and master keys go straight onto
     * the table, and keys of the composite's children go through handlePrimaryKey. Field and key
     * failures are collected, so one bad key does not stop the rest.
     */
    private ResultEntity handleDBFieldNotExistsTable(MetadataEntityPO entity,
                                                     List<MetadataEntityInfoItemPO> metadataEntityInfoItemCol,
                                                     String entityTableName,
                                                     String schemaName,
                                                     String platCode,
                                                     String tokenId,
                                                     Boolean isSubInfoSync,
                                                     DataStructProvider dataStructProvider,
                                                     List<MetadataEntityInfoItemPO> primaryKeyInfoItemCol,
                                                     Integer isResource
    ) throws Exception {

        /*-------------------------创建表-----------------------------*/
        TableParamDTO tableParamDTO = new TableParamDTO();
        // Items without a data item id produce no column here; each column carries the item's key
        // flag and required flag.
        List<ColumnParamDTO> columns =
                getColumnParamDTOsFromInfoItems(metadataEntityInfoItemCol,
                        dataStructProvider.currentDataSource.getType(),platCode,tokenId);
        tableParamDTO.setTableName(entityTableName);
        tableParamDTO.setColumns(columns);
        //获取模式名字
        tableParamDTO.setSchemaName(dataStructProvider.currentDataSource.getDbSchema());
        //创建表
        Boolean isCreateTable = dataStructProvider.createTable(tableParamDTO);
        if (!isCreateTable) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getCode(),
                    StatusCodeEnum.DATA_RESOURCE_CREATE_DB_TABLE_FAILED.getMessage());
        }
        List<String> errorFields = new ArrayList<>();
            /*-------------------------创建字段-----------------------------*/
        //同步主键
        if (!StringUtils.isEmpty(entityTableName)) {
            if(isSubInfoSync){
                boolean isExistsOperationTime = false;
                // isExistsOperationTime becomes true when an item named as the DBID is
                // among the synced columns, which were all put into the new table above.
                Optional<MetadataEntityInfoItemPO> dbidOptional = metadataEntityInfoItemCol.stream().filter(c -> SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(c.getInfoItemName())).findFirst();
                MetadataEntityInfoItemPO metadataEntityInfoItem =  dbidOptional!=null&&dbidOptional.isPresent()?dbidOptional.get():null;
                if(metadataEntityInfoItem!=null){
                    isExistsOperationTime = true;
                }
                //同步主键到新表中
                List<MetadataEntityInfoItemPO> childPkCols = new ArrayList<>();
                // Each key is handled by kind. A DBID key whose column was not among the new
                // columns is added. A master key (no parent) is re-created with the master
                // column's type. A key under a composite item is deferred to handlePrimaryKey.
                for (MetadataEntityInfoItemPO primaryKeyInfoItem : primaryKeyInfoItemCol) {
                    MetadataEntityDataItemVO metadataEntityDataItem = (MetadataEntityDataItemVO)dataStandardClient.
                            getMetadataEntityDataItemById(primaryKeyInfoItem.getDataItemId(), platCode,tokenId).getObj();
                    boolean isAdd=true;
                    //__dbid主键的情况
                    if(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(
                            primaryKeyInfoItem.getDataItemName()
                    )&&!isExistsOperationTime){
                        // isAdd is not assigned on this path and stays true, so a failed DBID
                        // column shows up only in the log written by the called method.
                        createPKColumnToChildTable(schemaName,entity,entityTableName,primaryKeyInfoItem,dataStructProvider,platCode,tokenId);
                    }else if(primaryKeyInfoItem.getInfoItemParentId() == null){
                        //主实体主键
                         isAdd = createPKColumnToChildTable(schemaName,entity,entityTableName,primaryKeyInfoItem,dataStructProvider,platCode,tokenId);
                    }else if(primaryKeyInfoItem.getInfoItemParentId() != null){
                        //复合信息项子表主键
                        childPkCols.add(primaryKeyInfoItem);
                    }
                    // A failed key is reported by its info item name unless that name is the DBID
                    // field.
                    if(!isAdd){
                        //主键同步失败，需要提示
                        if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(
                                primaryKeyInfoItem.getInfoItemName()
                        )) {
                            errorFields.add(primaryKeyInfoItem.getInfoItemName());
                            continue;
                        }
                    }

                }
                //对当前子表主键进行处理
                if (!childPkCols.isEmpty()) {
                    // Reads the just-created table's structure so handlePrimaryKey can see which
                    // key columns already exist, with lower-cased names mapped to type and
                    // nullability.
                    Map<String, String> tableStruct = new HashMap<>();
                    Map<String, Integer> tableIsNull = new HashMap<>();
                    List<DBColumnDTO> tableStructDt = dataStructProvider.getEntityDbTableStruct(entityTableName, null);//获取表结构
                    if (tableStructDt != null) {
                        for (DBColumnDTO dr : tableStructDt) {
                            tableStruct.put(dr.getColumnName().toLowerCase(), dr.getDataType());
                            tableIsNull.put(dr.getColumnName().toLowerCase(), dr.getIsNullAble());
                        }
                    }
                    //处理主表主键和子表主键
                    ResultEntity handlePrimaryKeyRet = handlePrimaryKey(entity, entityTableName, schemaName, primaryKeyInfoItemCol, tableStruct, tableIsNull,
                            dataStructProvider, platCode, tokenId, isSubInfoSync, false, isResource);
                    // A key failure is returned only when no field failed before; otherwise the
                    // field failures are reported at the end and the key failure is dropped.
                    if (!handlePrimaryKeyRet.getCode().equals(0) && errorFields.isEmpty()) {
                        return handlePrimaryKeyRet;
                    }
                }
            }else{
                boolean isAdd = false;
                for (MetadataEntityInfoItemPO primaryKeyInfoItem : primaryKeyInfoItemCol) {
                    isAdd = createColumn(primaryKeyInfoItem, dataStructProvider, entity,
                            platCode,tokenId, true);
                    if (!isAdd) {
                        errorFields.add(primaryKeyInfoItem.getInfoItemName());
                    }
                }
            }
        }
        // Example: failed keys "order_no" and "line_no" give one message listing
        // "order_no,line_no", worded by returnErrorMessage according to platCode.
        if (!errorFields.isEmpty()) {
            return returnErrorMessage(errorFields,platCode);
        }
        return ResultEntity.successMessage(true);
    }
    /**
     * Points the shared entity at the child table and schema, then adds one key column. A master
     * key (no parent) copies its type from the master table's real column; any other key gets the
     * type mapped from its data item. Both paths log and return false instead of throwing.
     */
    private boolean createPKColumnToChildTable(String schemaName,
                                            MetadataEntityPO entity,
                                            String entityTableName,
                                            MetadataEntityInfoItemPO primaryKeyInfoItem,
                                            DataStructProvider dataStructProvider,String platCode,
                                            String tokenId) throws Exception {
        //同步子表
        if (StringUtils.isEmpty(schemaName)) {
            entity.setDataSchemaName(DEFAULT_SCHEMA);
        } else {
            entity.setDataSchemaName(schemaName);
        }
        entity.setEntityTableName(entityTableName);
        if (primaryKeyInfoItem.getInfoItemParentId() == null) {
            //父信息项按主表的字段类型同步到子表
            return syncParentFieldToChildTable(primaryKeyInfoItem,dataStructProvider,entity,platCode,tokenId,true);
        } else {
           return createColumn(primaryKeyInfoItem,dataStructProvider,entity,platCode,tokenId,true);
        }
    }
    /**
     * Brings an existing child table in line with the synced items. Missing columns are added and
     * existing non-key columns are altered to the mapped type, while existing key columns and DBID
     * are left as they are. Each item runs in its own try, so one failure only adds that item's
     * name to the error list. Keys are then handled by handlePrimaryKey. createPKDBID is set when
     * the DBID column is missing, or, on a main-table sync, when it exists but is not in the key.
     */
    private ResultEntity handleDBFieldExistsTable(MetadataEntityPO entity,
                                                  List<MetadataEntityInfoItemPO> metadataEntityInfoItemCol,
                                                  String entityTableName,
                                                  String schemaName,
                                                  String platCode,
                                                  String tokenId,
                                                  Boolean isSubInfoSync,
                                                  DataStructProvider dataStructProvider,
                                                  List<MetadataEntityInfoItemPO> primaryKeyInfoItemCol,
                                                  Integer isResource
    ) throws Exception {
        Map<String, String> tableStruct = new HashMap<>();
        Map<String, Integer> tableIsNull = new HashMap<>();
        List<DBColumnDTO> tableStructDt =
                dataStructProvider.getEntityDbTableStruct(entityTableName, null);//获取表结构
        //同步主键进入维护主键
        List<String> realPKColumns = new ArrayList();
        Boolean createPKDBID = false;
        // Column names are lower-cased as map keys so the case-insensitive lookups below match;
        // columns with identification 1 count as existing primary key columns.
        if (tableStructDt != null) {
            for (DBColumnDTO dr : tableStructDt) {
                tableStruct.put(dr.getColumnName().toLowerCase(), dr.getDataType());
                tableIsNull.put(dr.getColumnName().toLowerCase(), dr.getIsNullAble());
                //这里直接把数据库的主键取出来
                if (dr.getIdentification().equals(Integer.valueOf(1))) {
                    realPKColumns.add(dr.getColumnName().toLowerCase());
                }
            }
        }
        /*-------------------------修改表字段-----------------------------*/
        List<String> errorField = new ArrayList<>();
        for (MetadataEntityInfoItemPO infoItem : metadataEntityInfoItemCol) {
            try {
                //检查当前对象是否有异常
                if (!((IInfoItem) ServiceUtil
                        .getInfoItemManager(this.getDefaultCode(), IInfoItem.class)).checkIsValidInfoItem(infoItem,isResource,tokenId)) {
                    // Thrown so that the catch below records the item by name and moves on to the
                    // next one.
                    throw new Exception("无效的信息项，请检查是否配置数据类型和物理字段名称！");
                }
                //同步字段属性
                MetadataEntityDataItemVO dataItemVO = (MetadataEntityDataItemVO) dataStandardClient
                        .getMetadataEntityDataItemById(infoItem.getDataItemId(), platCode,tokenId).getObj();
                //检查是否存在字段1.存在字段则修改字段，2：不存在字段则添加字段
                if (tableStruct.containsKey(infoItem.getDataItemName().toLowerCase())) {
                    //字段已经存在，不在此进行处理，后续进行处理
                    if (infoItem.getDataItemName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID))) {
                        // DBID is not altered here; handlePrimaryKey deals with it afterwards.
                        continue;
                    }
                    // The column's current nullability, as read from the table, is kept on the
                    // alter.
                    Integer isNull = tableIsNull.get(infoItem.getDataItemName().toLowerCase());
                    //存在主键字段，这里数据库就不修改了
                    if (realPKColumns.indexOf(infoItem.getDataItemName().toLowerCase()) == -1) {
                        // Only non-key columns get here. The type is mapped from the data source
                        // type and the data item type, and a null length or scale is sent as 0;
                        // for example, a data item with no length and no scale is altered with 0
                        // and 0.
                        String dataType = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class)).getDBColumnType(
                                dataStructProvider.currentDataSource.getType(),
                                dataItemVO.getDataType(), platCode, tokenId );
                        MetadataFieldVO metadataFieldVO = new MetadataFieldVO();
                        BeanUtils.copyProperties(infoItem,metadataFieldVO);
                        //修改字段
                        Boolean isAlter = dataStructProvider.alterColumn(schemaName,entityTableName,
                                dataItemVO.getDataLength() != null ? dataItemVO.getDataLength().intValue() : 0,
                                        dataItemVO.getDataScale() != null ? dataItemVO.getDataScale().intValue() : 0,
                                dataType, isNull.intValue(), metadataFieldVO);
                        if(!isAlter){
                            // Thrown so that the catch records the item as failed.
                            throw new Exception("修改列sql执行异常");
                        }
                    }
                    //同步表名
                    if (isSubInfoSync) {
                        //更新数据库对象
                        if (StringUtils.isEmpty(schemaName)) {
                            entity.setDataSchemaName(DEFAULT_SCHEMA);
                        } else {
                            entity.setDataSchemaName(schemaName);
                        }
                    }else{
                        //主表时，处理自增字段，如果存在则手动处理,创建
                        if (infoItem.getDataItemName().equalsIgnoreCase(
                                SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)
                               )
                            &&realPKColumns.indexOf(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).toLowerCase())==-1
                            ) {
                            // Only on a main-table sync does an existing but unkeyed DBID column
                            // ask for the key rebuild.
                            createPKDBID = true;
                        }
                    }
                }else{
                    //__dbid字段不存在时，需要创建主键
                    if (infoItem.getDataItemName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID))) {
                        // A missing DBID column asks for the rebuild in either mode, though
                        // handlePrimaryKey acts on it only when isSubInfoSync is false.
                        createPKDBID = true;
                    }
                    //不存在，则进行字段添加
                    if (isSubInfoSync) {
                        //更新数据库对象
                        if (StringUtils.isEmpty(schemaName)) {
                            entity.setDataSchemaName(DEFAULT_SCHEMA);
                        } else {
                            entity.setDataSchemaName(schemaName);
                        }
                    }
                    //增加字段
                    boolean isAdd = createColumn(infoItem,dataStructProvider,entity,platCode,tokenId,
                            DCConst.TRUE.equals(infoItem.getIsRequired()));
                    if (!isAdd) {
                        errorField.add(infoItem.getInfoItemName());
                    }
                }
            } catch (Exception ex) {
                //记录同步失败的信息项
                errorField.add(infoItem.getInfoItemName());
            }
        }
        /*-------------------------处理主键-----------------------------*/
        ResultEntity handlePrimaryKeyRet = handlePrimaryKey(entity, entityTableName, schemaName, primaryKeyInfoItemCol, tableStruct, tableIsNull,
                dataStructProvider,platCode,tokenId,isSubInfoSync,createPKDBID,isResource);
        if (!errorField.isEmpty()) {
            return returnErrorMessage(errorField,platCode);
        }
        if (!handlePrimaryKeyRet.getCode().equals(0)) {
            return handlePrimaryKeyRet;
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Example: failed names ["a","b"] with platCode "manage" give the SYNC_FIELD_FAILED code and
     * "信息项【a,b】同步失败"; any other platform code gets SYNC_ITEM_FAILED and the "字段" wording.
     */
    private ResultEntity returnErrorMessage(List<String> errorField,String platCode) {
        if ("Manage".equalsIgnoreCase(platCode)) {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_FIELD_FAILED.getCode(),
                    "信息项【"+String.join(",", errorField) + "】同步失败");
        }else {
            return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_SYNC_ITEM_FAILED.getCode(),
                    "字段【"+String.join(",", errorField) + "】同步失败");
        }
    }

    /**
     * Writes a description on each synced column except DBID, on a best-effort basis: a failure in
     * the lookups or in the provider is caught and dropped, and that item is skipped. A new
     * provider is built from dataSourceDTO for each item. The target is whatever table the entity
     * names at that moment, which is the child table once getNeedSyncFields has renamed it.
     */
    private void setDBFieldDescription(MetadataEntityPO entity,
                                       List<MetadataEntityInfoItemPO> metadataEntityInfoItemCol,
                                       String schemaName,
                                       String platCode,
                                       String tokenId,
                                       Boolean isSubInfoSync,
                                       DataSourceDTO dataSourceDTO) {
        for (MetadataEntityInfoItemPO infoItem : metadataEntityInfoItemCol) {
            // Matched by info item name here, while most other DBID checks use the physical data
            // item name.
            if (infoItem.getInfoItemName().equalsIgnoreCase(SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID))) {
                //数据库主键
                continue;
            }
            try {
                MetadataEntityInfoItemPO item = (MetadataEntityInfoItemPO) infoItem;
                MetadataEntityDataItemVO dataItemVO = (MetadataEntityDataItemVO) dataStandardClient.
                        getMetadataEntityDataItemById(item.getDataItemId(), platCode,tokenId).getObj();
                MetadataFieldVO itemInfoVO = new MetadataFieldVO();
                BeanUtils.copyProperties(item, itemInfoVO);

                String columnType = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class)).getDBColumnType(dataSourceDTO.getType(), dataItemVO.getDataType(),platCode,tokenId );
                if (isSubInfoSync) {
                    if (StringUtils.isEmpty(schemaName)) {
                        entity.setDataSchemaName(DEFAULT_SCHEMA);
                    } else {
                        entity.setDataSchemaName(schemaName);
                    }
                }
                //获取数据库操作对象
                ResultEntity<DataStructProvider> getDataBaseProviderRet = DataStructProvider.getDataBaseProvider(dataSourceDTO);
                DataStructProvider dataStructProvider = getDataBaseProviderRet.getObj();
                dataStructProvider.setColumnDescription(dataItemVO, itemInfoVO, entity.getDataSchemaName(), entity.getEntityTableName(),
                        columnType);//添加字段描述
            } catch (Exception e) {
            }

        }
    }

    /**
     * Makes sure the six system fields (DBID, sync status, start time, last modify time, user
     * name, interface id) exist, creating missing ones under pInfoItemId. Returns true only when
     * all six already existed, so false tells the caller its item list is stale. Matching is by
     * info item name (createInfoItemAndDataItem sets no code), ignoring case.
     */
    private boolean createOperationTimeAndSyncStatus(MetadataEntityPO entity,
                                                     List<MetadataEntityInfoItemPO> infoItemCol, boolean operationTimeIsPrimaryKey,
                                                     Long pInfoItemId,String platCode,String tokenId,Integer isRes) {
        boolean isExistField = false;
        boolean isExistOperationTime = false;
        boolean isExistSyncStatus = false;
        boolean isExistCreateTime = false;
        boolean isExistLastModifyTime = false;
        boolean isExistUserName = false;
        boolean isExistInterfaceId = false;

        //是否存在运行编号字段
        MetadataEntityInfoItemPO infoItem = null;
        // The only caller in this class passes false, so a DBID must be a child of pInfoItemId to
        // count.
        if (operationTimeIsPrimaryKey) {
            Optional<MetadataEntityInfoItemPO> optional = infoItemCol.stream().filter(i -> SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).
                    equalsIgnoreCase(i.getInfoItemName())
            ).findFirst();
            infoItem =  optional!=null&&optional.isPresent()?optional.get():null;
        } else {
            Optional<MetadataEntityInfoItemPO> optional = infoItemCol.stream().filter(i -> SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).
                            equalsIgnoreCase(i.getInfoItemName()) && pInfoItemId.equals(i.getInfoItemParentId())
                    ).findFirst();
            infoItem =  optional!=null&&optional.isPresent()?optional.get():null;
        }
        // A missing DBID is created under pInfoItemId through the sync manager. It is not added to
        // infoItemCol, which is why the caller reloads after a false result.
        if (infoItem == null) {
            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class)).
                    createInfoItemAndDataItem(entity,
                            SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID),
                            1,
                            SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.DBID),
                            1,
                            0,platCode,
                            pInfoItemId,tokenId,isRes);
        } else {
            isExistOperationTime = true;
            //如果__dbid字段的类型不是Long，则强制修改成Long 类型
            if(infoItem.getIsPrimaryKey().equals(DCConst.FALSE)){
                // An existing DBID that is not marked as a key is turned into one and stored at
                // once.
                infoItem.setIsPrimaryKey(DCConst.TRUE);
                ((IMetadataDao)ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).updateInfoItem(infoItem);
            }
            MetadataEntityDataItemVO metadataEntityDataItemVO = null;
            // Without a data item id, no type check is made.
            if(infoItem.getDataItemId()!=null){
                metadataEntityDataItemVO = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(infoItem.getDataItemId(), platCode, tokenId).getObj();
            }
            if (metadataEntityDataItemVO != null && !"Long".equalsIgnoreCase(metadataEntityDataItemVO.getDataType())) {
                metadataEntityDataItemVO.setDataType("Long");
                MetadataEntityDataItemDTO dataItemDTO = new MetadataEntityDataItemDTO();
                BeanUtils.copyProperties(metadataEntityDataItemVO, dataItemDTO);
                // The delete flag is cleared on the copy before the unverified update is sent.
                dataItemDTO.setIsDelete(DCConst.FALSE);
                dataStandardClient.updateMetadataEntityDataItemNotVerify(dataItemDTO, platCode, tokenId);
            }
        }
        // Only the DBID lookup applies the parent filter. The five other system fields are matched
        // anywhere in the list, so one that exists on the master entity or under another composite
        // item counts as present and is not created for this child.
        Optional<MetadataEntityInfoItemPO> optional = infoItemCol.stream().filter(i -> SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS).
                equalsIgnoreCase(i.getInfoItemName())
        ).findFirst();
         infoItem =  optional!=null&&optional.isPresent()?optional.get():null;
        //是否存在同步状态字段
        if (infoItem == null) {
            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class)).
                    createInfoItemAndDataItem(entity,
                            SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.SYNC_STATUS),
                            0,
                            SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.SYNC_STATUS),
                            1,
                            0,platCode,pInfoItemId,tokenId,isRes);
        } else {
            isExistSyncStatus = true;
        }
        //创建时间字段
        optional = infoItemCol.stream().filter(c -> SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME).equalsIgnoreCase(c.getInfoItemName())).findFirst();
        infoItem =  optional!=null&&optional.isPresent()?optional.get():null;
        if (infoItem == null) {
            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class)).
                    createInfoItemAndDataItem(entity,
                            SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.START_TIME),
                            0,
                            SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.START_TIME),
                            1,
                            0,platCode,pInfoItemId,tokenId,isRes);
        } else {
            isExistCreateTime = true;
        }
        //修改时间
        optional = infoItemCol.stream().filter(c -> SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME).
                equalsIgnoreCase(c.getInfoItemName())).findFirst();
        infoItem =  optional!=null&&optional.isPresent()?optional.get():null;
        //是否存在修改时间字段
        if (infoItem == null) {
            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class)).
                    createInfoItemAndDataItem(entity,
                            SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.LAST_MODIFY_TIME),
                            0,
                            SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.LAST_MODIFY_TIME),
                            1,
                            0,platCode,pInfoItemId,tokenId,isRes);
        } else {
            isExistLastModifyTime = true;
        }
        //用户名字段
        optional = infoItemCol.stream().filter(c -> SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME).
                equalsIgnoreCase(c.getInfoItemName())).findFirst();
        infoItem =  optional!=null&&optional.isPresent()?optional.get():null;
        //是否存在用户名字段
        if (infoItem == null) {
            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class)).
                    createInfoItemAndDataItem(entity,
                            SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.USER_NAME),
                            0,
                            SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.USER_NAME),
                            1,
                            0,platCode,pInfoItemId,tokenId,isRes);
        } else {
            isExistUserName = true;
        }
        //接口id字段
        optional = infoItemCol.stream().filter(c -> SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID).
                equalsIgnoreCase(c.getInfoItemName())).findFirst();
        infoItem =  optional!=null&&optional.isPresent()?optional.get():null;
        if (infoItem == null) {
            ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(), IInfoItemSync.class)).
                    createInfoItemAndDataItem(entity,
                            SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.INTERFACE_ID),
                            0,
                            SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.INTERFACE_ID),
                            1,
                            0,platCode,pInfoItemId,tokenId,isRes);
        } else {
            isExistInterfaceId = true;
        }
        // Example: if the five other fields exist but the interface id field does not, it is
        // created and the method returns false, so the caller reloads.
        if (isExistSyncStatus && isExistOperationTime && isExistCreateTime && isExistLastModifyTime && isExistUserName && isExistInterfaceId) {
            isExistField = true;
        }
        return isExistField;
    }

    /**
     * Syncs primary keys onto the target table. For a main-table sync flagged by createPKDBID, it
     * first drops the existing key, then creates the DBID column and makes it the key. Then, when
     * a table name is given, it walks the key list. Missing columns are copied from the master
     * table and existing ones under a composite item are altered, while DBID and existing master
     * keys are skipped. Failures other than DBID are gathered into one error.
     */
    private ResultEntity handlePrimaryKey(MetadataEntityPO entity, String entityTableName,
                                          String schemaName, List<MetadataEntityInfoItemPO> primaryKeyInfoItemCol,
                                          Map<String, String> tableStruct, Map<String, Integer> tableIsNull,
                                          DataStructProvider dataStructProvider,
                                          String platCode,String tokenId,
                                          Boolean isSubInfoSync,
                                          Boolean createPKDBID,
                                          Integer isRes) throws Exception {
        //处理__dbid自增字段，如果存在则手动处理
        if (!isSubInfoSync && createPKDBID) {
            //存在主键，则先去掉，然后再进行创建
            List<Map<String, Object>> dataSet = dataStructProvider.getTableConstraintIndexName(entity.getEntityTableName(),
                    "pk");
            // Only the first row of the "pk" constraint lookup is used. Each value in that row is
            // taken as an index name and dropped before the new key is set, since a table holds
            // one primary key.
            if (dataSet != null && !dataSet.isEmpty()) {
                if (dataSet.get(0) != null && !dataSet.get(0).isEmpty()) {
                    for (String indexName : dataSet.get(0).keySet()) {
                        dataStructProvider.delTablePK(entity.getEntityTableName(), dataSet.get(0).get(indexName).toString());
                    }
                }
            }
            String columnType = ServiceUtil.getInfoItemSyncManager(getDefaultCode(),IInfoItemSync.class).getDBColumnType(
                    dataStructProvider.currentDataSource.getType(),
                    SysFieldHelper.getBaseSysFieldTypeName(BaseSysFieldEnum.DBID),platCode,tokenId
            );
            if (DCConst.PrimaryKeyMode.GUID.equals(primaryKeyMode)) {
                columnType = "char(36)";
            }
            // The column is created before setTablePK, which needs it to exist.
            dataStructProvider.createColumn(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID), columnType, Integer.valueOf(1), Integer.valueOf(0));
            dataStructProvider.setTablePK(entity.getEntityTableName(), SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID));
        }
        //处理其他主键
        if (!StringUtils.isEmpty(entityTableName)) {
            List<String> errorFields = new ArrayList<>();
            if (StringUtils.isEmpty(schemaName)) {
                entity.setDataSchemaName(DEFAULT_SCHEMA);
            } else {
                entity.setDataSchemaName(schemaName);
            }
            //同步主键到新表中
            for (MetadataEntityInfoItemPO primaryKeyInfoItem : primaryKeyInfoItemCol) {
                boolean syncRet = false;
                MetadataEntityDataItemVO metadataEntityDataItem = (MetadataEntityDataItemVO)
                        dataStandardClient.getMetadataEntityDataItemById(primaryKeyInfoItem.getDataItemId(), platCode,tokenId).getObj();
                // Existing columns are looked up by lower-cased physical name, matching the keys
                // stored in tableStruct.
                if (tableStruct.containsKey(primaryKeyInfoItem.getDataItemName().toLowerCase())) {
                    //__dbid主键的情况
                    if (primaryKeyInfoItem.getDataItemName().equalsIgnoreCase(
                            SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID)) ) {
                        continue;
                    }
                    //主表的主键信息项不在此处理
                    if(primaryKeyInfoItem.getInfoItemParentId() == null){
                        continue;
                    }
                    //子表主键做相应的处理
                    String dataType = tableStruct.get(primaryKeyInfoItem.getDataItemName().toLowerCase());
                    Integer isNull = tableIsNull.get(primaryKeyInfoItem.getDataItemName().toLowerCase());
                    String columnType = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(),
                            IInfoItemSync.class)).getDBColumnType(dataStructProvider.currentDataSource.getType(),metadataEntityDataItem.getDataType(),platCode,tokenId);
                    // The alter keeps the column's current nullability and applies the type mapped
                    // from the data item.
                    syncRet = ((IInfoItem)ServiceUtil.getInfoItemManager(this.getDefaultCode(),IInfoItem.class)).
                            alterColumn(primaryKeyInfoItem,metadataEntityDataItem,columnType,isNull,
                            dataStructProvider,entity,isRes,tokenId);
                } else {
                    // A key column the table lacks is copied with the type of the same-named
                    // column in the item's own entity table, and fails if that table lacks it too.
                    syncRet = syncParentFieldToChildTable(primaryKeyInfoItem,dataStructProvider,entity,platCode,tokenId,true);
                }
                //增加主键的处理，同步失败
                if (!syncRet) {
                    //主键同步失败，需要提示--除去__dbid的主键
                    if (!SysFieldHelper.getBaseSysFieldName(BaseSysFieldEnum.DBID).equalsIgnoreCase(
                            primaryKeyInfoItem.getInfoItemName()
                    ) ) {
                        errorFields.add(primaryKeyInfoItem.getInfoItemName());
                    }
                }
            }
            if (!errorFields.isEmpty()) {
                // Example: failed keys "order_no" and "line_no" give
                // "同步出错，原因：主键字段【order_no,line_no】同步到数据库失败".
                return ResultEntity.errorMessage(StatusCodeEnum.DATA_RESOURCE_PRIMARY_KEY_SYNC_FAILED.getCode(),
                        "同步出错，原因：主键字段【" + String.join(",", errorFields) + "】同步到数据库失败");
            }
        }
        return ResultEntity.successMessage(true);
    }

    /**
     * Adds one column to the entity's current table, using the full column type read from the
     * same-named column of the item's own entity table, so a copied key has the master column's
     * type. Length and scale still come from the data item. Every failure is logged and turned
     * into false.
     */
    private boolean syncParentFieldToChildTable(MetadataEntityInfoItemPO infoItem,
                                                DataStructProvider dataStructProvider,
                                                MetadataEntityPO entity,
                                                String platCode,String tokenId,
                                                boolean isPK
    ) {
        try {
            MetadataEntityDataItemVO metadataEntityDataItem = (MetadataEntityDataItemVO) dataStandardClient.getMetadataEntityDataItemById(infoItem.getDataItemId(), platCode,tokenId).getObj();
            // Reads the item's own entity from the store instead of using the passed one, which by
            // now may name the child table.
            MetadataEntityPO mainEntity = ((IMetadataDao) ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).selectEntityByEntityId(infoItem.getEntityId());
            List<DBColumnDTO> allCols = dataStructProvider.getEntityDbTableStruct(mainEntity.getEntityTableName(), null);
            String columnType = "";
            if(allCols != null && !allCols.isEmpty()){
                for(DBColumnDTO col :allCols){
                    // Names are compared ignoring case, and the first match wins.
                    if (col.getColumnName().equalsIgnoreCase(infoItem.getDataItemName())) {
                        columnType = col.getFullColumnType();
                        break;
                    }
                }
            }
            // An empty type means the column is not in the source table yet, so there is nothing
            // to copy.
            if(StringUtils.isEmpty(columnType)){
                throw new Exception("主表的主键字段【"+infoItem.getInfoItemName()+"】未同步到主表的数据库，无法同步该字段到子表数据库中");
            }
            return dataStructProvider.createColumn(entity.getEntityTableName(), infoItem.getDataItemName(),
                    columnType,
                    metadataEntityDataItem.getDataLength(),
                    metadataEntityDataItem.getDataScale(),
                    isPK);
        } catch (Exception e) {
            String msg = "信息项【" + infoItem.getInfoItemName() + "】同步到数据库失败：" + e.getMessage();
            logErrorInfo(ExceptionUtil.getStackTraceMsg(e),msg,platCode,tokenId);
            return false;
        }

    }

    /*同步字段*/
    private boolean createColumn(MetadataEntityInfoItemPO infoItem,
                                 DataStructProvider dataStructProvider,
                                 MetadataEntityPO entity,
                                 String platCode,String tokenId,
                                 boolean isPK
    ) {
        // Adds one column to the entity's current table, with the type mapped from the data source
        // type and the data item type plus the data item's length and scale; any exception is
        // logged and reported as false.
        try {
            MetadataEntityDataItemVO metadataEntityDataItem = (MetadataEntityDataItemVO) dataStandardClient.
                    getMetadataEntityDataItemById(infoItem.getDataItemId(), platCode,tokenId).getObj();
            String columnType = ((IInfoItemSync) ServiceUtil.getInfoItemSyncManager(this.getDefaultCode(),
                    IInfoItemSync.class)).getDBColumnType(dataStructProvider.currentDataSource.getType(),metadataEntityDataItem.getDataType(),platCode,tokenId);
            return dataStructProvider.createColumn(entity.getEntityTableName(), infoItem.getDataItemName(),
                    columnType,
                    metadataEntityDataItem.getDataLength(),
                    metadataEntityDataItem.getDataScale(),
                    isPK);
        } catch (Exception e) {
            String msg = "信息项【" + infoItem.getInfoItemName() + "】同步到数据库失败：" + e.getMessage();

            logErrorInfo(ExceptionUtil.getStackTraceMsg(e),msg,platCode,tokenId);
            return false;
        }
    }

    /**
     * Builds create-table column parameters in list order, one for each item that has a data item
     * id.
     */
    private List<ColumnParamDTO> getColumnParamDTOsFromInfoItems(List<MetadataEntityInfoItemPO> metadataEntityInfoItemCol,
                                                                 String dbType,
                                                                 String platCode,String tokenId) {
        List<ColumnParamDTO> columns = new ArrayList<>();
        for (int i = 0; i < metadataEntityInfoItemCol.size(); i++) {
            MetadataEntityInfoItemPO infoItem = metadataEntityInfoItemCol.get(i);
            if (infoItem.getDataItemId() != null) {
                MetadataEntityDataItemVO metadataEntityDataItem = (MetadataEntityDataItemVO)
                        dataStandardClient.getMetadataEntityDataItemById(infoItem.getDataItemId(), platCode,tokenId).getObj();
                // The fetched data item is renamed to the info item's physical name, so the column
                // is named after the info item even when the data item's own name differs.
                metadataEntityDataItem.setDataItemName(infoItem.getDataItemName());
                columns.add(((IInfoItem) ServiceUtil.getInfoItemManager(this.getDefaultCode(), IInfoItem.class)).
                        createColumnParamDTO(metadataEntityDataItem, dbType,platCode,tokenId,
                                infoItem.getIsPrimaryKey(),infoItem.getIsRequired()));
            }
        }
        return columns;
    }

    /**
     * Reports a clash when any entity on the same data source uses tableName and has an id other
     * than entityId. Example: stored entities {7} give false for entityId 7, and true for entityId
     * 8 or null. A null list counts as no clash.
     */
    private boolean isSameTableName(Long dataSourceId,String tableName,Long entityId,String platCode) {
        List<MetadataEntityPO> entityPOList = ((IMetadataDao)ServiceUtil.getMetadataDao(platCode, IMetadataDao.class)).selectEntitysByDataSourceIdAndTableName(dataSourceId,tableName);
        if (entityPOList != null) {
            for (int i = 0; i < entityPOList.size(); i++) {
                if (!entityPOList.get(i).getEntityId().equals(entityId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends an error-level record with the stack trace to the "DC.Standard.log" queue through
     * RabbitMQUtil, with log type 0 and the module code from HeaderInterceptor.
     */
    private void logErrorInfo(String stackInfo,String msg, String platCode,String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setStackInformation(stackInfo);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_ERROR);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log",logDTO);
    }

    /**
     * Same record shape as logErrorInfo, but at system level and without a stack trace; used for
     * the success message of a child sync.
     */
    private void logSystemInfo(String msg,  String platCode,String tokenId) {
        CommonLogDTO logDTO = new CommonLogDTO();
        logDTO.setPlatCode(platCode);
        logDTO.setTokenId(tokenId);
        logDTO.setLoggerInformation(msg);
        logDTO.setLogLevel(FrameConst.Log.LOG_LEVEL_SYSTEM);
        logDTO.setLogType(0);
        logDTO.setModule_code(HeaderInterceptor.getModuleCode());
        RabbitMQUtil.publish("DC.Standard.log",logDTO);
    }
}
