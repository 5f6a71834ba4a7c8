package com.prirera.data.resource.service.metadata;

import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.center.entity.dto.databasestruct.ColumnParamDTO;
import com.prirera.data.center.entity.dto.databasestruct.DBColumnDTO;
import com.prirera.data.center.entity.dto.databasestruct.DataSourceDTO;
import com.prirera.data.center.entity.dto.resource.metadata.DeleteInfoItemDTO;
import com.prirera.data.center.entity.dto.resource.metadata.EntityItemInfoSearchDTO;
import com.prirera.data.center.entity.dto.resource.metadata.GetInfoItemsUsageDTO;
import com.prirera.data.center.entity.dto.standard.metadata.BatchSaveMetadataValueFieldDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataPropertyDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.dto.standard.rule.ChooseRuleConfigDTO;
import com.prirera.data.center.entity.vo.resource.file.FileInfoFieldVO;
import com.prirera.data.center.entity.vo.resource.metadata.InfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataEntityInfoItemVO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.resource.metadata.ViewFieldVO;
import com.prirera.data.center.entity.vo.standard.codetable.MetadataCommonCodeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataDataItemTypeVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataEntityDataItemVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataItemAndValueVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataTypeVO;
import com.prirera.data.resource.entity.dto.file.GetFileInfoFieldListDTO;
import com.prirera.data.resource.entity.dto.metadata.AddItemInfoParamDTO;
import com.prirera.data.resource.entity.dto.metadata.BatchCheckDataItemNameParamDTO;
import com.prirera.data.resource.entity.dto.metadata.BatchEditDataItemsDTO;
import com.prirera.data.resource.entity.dto.metadata.BindTheDataItemInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.CheckInfoItemCodeIsExistsDTO;
import com.prirera.data.resource.entity.dto.metadata.DragSortMetaDataInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.FromDbSychDTO;
import com.prirera.data.resource.entity.dto.metadata.HandleInfoItemStatusDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataEntityInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.RecordLogOfAddOrUpdateInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.SuitUsePrimaryKeyDTO;
import com.prirera.data.resource.entity.dto.metadata.SyncItemInfosToDbDTO;
import com.prirera.data.resource.entity.dto.metadata.TableStructInfoDTO;
import com.prirera.data.resource.entity.dto.metadata.UpdateInfoItemDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskVO;
import com.prirera.data.resource.entity.vo.metadata.InfoItemDataRangeVO;
import com.prirera.dcbase.databasestruct.DataStructProvider;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

/**
 * 实体信息项相关接口
 *
 */
public interface IInfoItem extends IImportField {
    /**
     * 批量检查信息项名是否已使用
     * @param dto
     * @return
     */
    ResultEntity<Boolean> checkDataItemNameIsUse(BatchCheckDataItemNameParamDTO dto);

    /**
     * 在可创建列的实体表中判断指定表名和列名在指定的属主用户下是否存在.
     * @return 根据指定参数, 判断指定表中是否存在了该列.
     */
    Boolean checkPhysicsTableIsExistDataItemName(String tableName, String columnName, Long infoItemId, String type);

    /**
     * 添加实体信息项基础版(按实体ID添加实体信息项)
     * @param dto
     * @param userId
     * @param entityId
     * @param parentId
     * @param tenantId
     * @return
     */
    ResultEntity<Boolean> addMetadataEntityInfoItems(SaveMetadataValueEntityFieldDTO dto, String userId, Long entityId, Long parentId, String tenantId);

    /**
     * 添加实体字段信息(数据同步)
     * @param items
     * @param userId
     * @param entityId
     * @param parentId
     * @param tenantId
     * @param type
     * @return
     */
    ResultEntity<MetadataEntityInfoItemPO> addMetadataEntityInfoItemsByDataSync(List<AddItemInfoParamDTO> items, String userId, Long entityId, Long parentId, String tenantId, Integer type);

    /**
     * 校验字段编码是否存在
     * @param checkInfoItemCodeIsExistsDTO
     * @param userId
     * @param tenantId
     * @return
     */
    ResultEntity<Boolean> checkInfoItemCodeIsExists(CheckInfoItemCodeIsExistsDTO checkInfoItemCodeIsExistsDTO, String userId, String tenantId);

    /**
     * 获取元数据字段信息
     *
     * @param dto
     * @return
     */
    ResultEntity<MetadataItemAndValueVO> getInfoItems(EntityItemInfoSearchDTO dto);

    /**
     * 只返回基本信息项、元素、标准字段、数据项信息.
     * @param dto
     * @return
     */
    ResultEntity<List<MetadataFieldVO>> getInfoItemListForLZDP(EntityItemInfoSearchDTO dto);

    /**
     * 记录日志
     * @param recordLogOfAddOrUpdateInfoItemDTO
     * @return
     */
    ResultEntity<Boolean> recordLogOfAddOrUpdateInfoItem(RecordLogOfAddOrUpdateInfoItemDTO recordLogOfAddOrUpdateInfoItemDTO);

    /**
     * 将信息项数据同步到对应对表
     * @param syncItemInfosToDBDTO
     * @param userId
     * @param tenantId
     * @return
     */
    ResultEntity<Boolean> syncItemInfosToDB(SyncItemInfosToDbDTO syncItemInfosToDBDTO, String userId, String tenantId);

    /**
     * 将信息项数据同步到对应对表
     * @param syncItemInfosToDBDTO
     * @param serviceName 判断是哪个服务调用的此方法(用在确认前置库阶段)
     * @param userId
     * @param tenantId
     * @return
     */
    ResultEntity<Boolean> syncItemInfosToDB(SyncItemInfosToDbDTO syncItemInfosToDBDTO, String userId, String tenantId, String serviceName, String primaryKey_1, String primaryKey_2);

    /**
     * 新增同步表
     * @param entityCode
     * @param dto
     * @param userId
     * @param tenantId
     * @param defaultManagerId
     * @param entityId
     * @return
     */
    ResultEntity<Boolean> createDataSyncTable(String entityCode, SyncItemInfosToDbDTO dto, 
        String userId, String tenantId, String defaultManagerId, Long entityId);

    /**
     * 更新同步表
     * @param metadataEntityInfoItems
     * @param tableStructInfo
     * @param dataStructSqlProvider
     * @param metadataEntity
     * @param dataSource
     * @param userId
     * @param tenantId
     * @param conditionFields
     * @param type
     * @return
     */
    ResultEntity<Map<String, Object>> updateDataSyncTable(List<MetadataEntityInfoItemPO>metadataEntityInfoItems, TableStructInfoDTO tableStructInfo, 
        DataStructProvider dataStructSqlProvider, MetadataEntityPO metadataEntity, DataSourceDTO dataSource, 
        String userId, String tenantId, List<Long> conditionFields, Integer type);

    /**
     * 同步接口数据
     * @param fromDbSychDTO
     * @param userId
     * @param tenantId
     * @return
     */
    ResultEntity<Boolean> fromDbSych(FromDbSychDTO fromDbSychDTO, String userId, String tenantId);

    /**
     * 通过实体id获取信息项
     * @param entityId
     * @param userId
     * @return
     */
    ResultEntity<List<MetadataEntityInfoItemVO>> getEntityInfoItemListByEntityId(Long entityId, String tenantId, 
        String userId, Long templateDataItemId, Integer type);

    /**
     * 清空实体信息项
     * @param entityId
     * @param userId
     * @param tenantId
     * @return
     */
    ResultEntity<Boolean> clearEntityInfoItem(Long entityId, String tenantId, Integer type, String userId);

    /**
     * 清空实体信息项
     * @param entityId
     * @param tenantId
     * @return
     */
    ResultEntity<Boolean> clearInfoItemAndRelationByEntity(Long entityId, String tenantId, String entityCode, Integer type, String userId);

    /**
     * 绑定数据项
     * @param bindTheDataItemInfoItemDTO
     * @return
     */
    ResultEntity<Boolean> bindTheDataItemInfoItem(BindTheDataItemInfoItemDTO bindTheDataItemInfoItemDTO, String userId, String tenantId);

    /**
     * 清除父信息项下的字段
     * @param entityId
     * @param parentId
     * @param tenantId
     * @return
     */
    ResultEntity<Boolean> clearEntityInfoItemByParentId(Long entityId, Long parentId, String tenantId);

    /**
     * 批量修改数据项前检查名称校验
     * @param batchCheckDataItemNameParamDTO
     * @return
     */
    ResultEntity<Boolean> batchEditDataItemCheck(BatchCheckDataItemNameParamDTO batchCheckDataItemNameParamDTO);

    /**
     * 批量打包修改数据项
     * @param batchEditDataItemsDTO
     * @return
     */
    ResultEntity<Boolean> batchEditDataItem(BatchEditDataItemsDTO batchEditDataItemsDTO, String userId);

    /**
     * 获取实体的信息项列表(全部字段,包括不骗取删除打的)
     * @param dto
     * @return
     */
    ResultEntity<List<InfoItemVO>> getMetadataInfoItems(EntityItemInfoSearchDTO dto);

    /**
     * 根据实体id获取元数据实例上的元素列表
     *
     * @return
     */
    ResultEntity<List<MetadataEntityInfoItemVO>> queryInfoItemByEntityId(EntityItemInfoSearchDTO dto, Long infoItemId);

    /**
     * 获取元素元素实例字段树
     * @param dto
     * @return
     */
    ResultEntity<List<ViewFieldVO>> getViewFields(EntityItemInfoSearchDTO dto);

    /**
     * 设置元数据信息项(自己)信息项属性
     * @param updateInfoItemDTO
     * @return
     */
    ResultEntity<Boolean> updateDataModelInfoItem(UpdateInfoItemDTO updateInfoItemDTO);

    /**
     * 查询信息项排序最大值
     *
     * @return
     */
    ResultEntity<Integer> getInfoItemMaxOrder(Long entityId, String userId, Integer type, String tenantId);

    /**
     * 判断字段是否可修改
     * @param infoItem
     * @return
     */
    boolean checkIsValidInfoItem(MetadataEntityInfoItemPO infoItem, Integer type, String tenantId);

    /**
     * 更新表字段
     *
     * @param infoItem
     * @param dataItem
     * @param tenantId
     * @param dbType
     * @param dataStructSqlProvider
     * @param meta
     * @param source
     * @param userId
     * @return
     * @throws Exception
     */
    boolean alterColumn(MetadataEntityInfoItemPO infoItem, MetadataEntityDataItemVO dataItem, String tenantId,
                        int dbType, DataStructProvider dataStructSqlProvider, MetadataEntityPO meta, Integer source, String userId) throws Exception;

    /**
     * 创建表字段载体
     * @param dataItem
     * @param dataSourceType
     * @param columnType
     * @return
     */
    ColumnParamDTO createColumnParamDTO(MetadataEntityDataItemVO dataItem, String tenantId, String userId, String columnType, Integer dataSourceType, Integer dataItemCategory) ;
    /**
     * Overload of the method above that adds a DataSyncTaskVO as the last parameter. The first six
     * parameters match in type and order. Because the two overloads differ in arity, passing null
     * for the task still calls this one. A change to either signature should be checked against
     * the other.
     */
    ColumnParamDTO createColumnParamDTO(MetadataEntityDataItemVO dataItem, String tenantId, String userId, String columnType, Integer dataSourceType, Integer dataItemCategory, DataSyncTaskVO dataSyncTaskVO) ;

    /**
     * 根据id查询信息项
     * @param id
     * @param entityId
     * @param parentId
     * @param type
     * @return
     */
    ResultEntity<MetadataEntityInfoItemVO> getMetadataEntityInfoItemById(Long id, String tenantId, String userId, Long entityId, Long parentId, Integer type);

    /**
     * 判断数据集转移数据集是否适合使用主键字段作为项目字段
     * @param dto
     * @param tenantId
     * @return
     */
    ResultEntity<Boolean> isSuitUsePrimaryKey(SuitUsePrimaryKeyDTO dto, String tenantId, String type);

    /**
     * Returns a boxed Boolean rather than a ResultEntity, unlike most methods here. If a caller
     * unboxes the result into a boolean and null comes back, it gets a NullPointerException. The
     * caller supplies the table structure and the DataStructProvider, as with updateDataSyncTable.
     */
    Boolean setDBFieldDesc(TableStructInfoDTO tableStructInfo, List<MetadataEntityInfoItemPO> metadataEntityInfoItems,
                           DataStructProvider dataStructSqlProvider,  String tenantId, String userId,String entityCode);

    /**
     * 更新信息项规则配置
     * @param chooseRuleConfigDTO
     * @param userId
     * @return
     */
    ResultEntity<Boolean> updateInfoItemRuleConfig(ChooseRuleConfigDTO chooseRuleConfigDTO, String userId);

    /**
     * 获取列表被引用数量
     * @param infoItemId
     * @param deleteInfoItemDTO
     * @param tenantId
     * @return
     */
    ResultEntity<Map<String, Object>> getInfoItemsUsage(Long infoItemId,DeleteInfoItemDTO deleteInfoItemDTO, String tenantId);

    /**
     * 查询信息项被引用次数和具体位置
     * @param getInfoItemsUsageDTO
     * @param tenantId
     * @return
     */
    ResultEntity<Map<String, Object>> queryInfoItemsUsage(GetInfoItemsUsageDTO getInfoItemsUsageDTO, String tenantId, String entityType);

    /**
     * 删除元数据字段
     *
     */
    ResultEntity<Boolean> deleteInfoItemsUsage(GetInfoItemsUsageDTO getInfoItemsUsageDTO, String tenantId, String entityType);

    /**
     * 根据实体id获取信息项是否需要同步到前置库的信息
     * @param entityId
     * @return
     */
    ResultEntity<List<MetadataEntityInfoItemVO>> getInfoItemIsSyncByEntityId(Long entityId, String tenantId, String userId, Integer type);

    /**
     * 根据字段id更新对应的范围
     * @param map
     * @return
     */
    ResultEntity<Boolean> updateDataRangeByDataRange(Map<String, Object> map, String userId);

    /**
     * 按范围字段配置范围值
     * @param id
     * @return
     */
    List<MetadataEntityInfoItemPO> selectInfoItemByDataRange(Long id, String tenantId);

    /**
     * 根据范围查询信息项
     * @param id
     * @return
     */
    ResultEntity<List<MetadataEntityInfoItemVO>> getInfoItemByDataRange(Long id, String tenantId);

    /**
     * 配置范围字段数据范围
     * @param map
     * @return
     */
    Integer setDataRange(Map<String,Object> map, String tenantId);

    /**
     * Unlike getEntityInfoItemListByEntityId, this returns persistence objects directly, with no
     * ResultEntity wrapper, so no failure message comes back with the result. isParent is an
     * Integer flag, not a Boolean.
     */
    List<MetadataEntityInfoItemPO> getEntityInfoItemsByEntityId(Long entityId, String tenantId, Integer isParent, String userId);

    /**
     * 获取信息项的数据范围集合
     * @param dataItemId
     * @param tenantId
     * @return
     */
    ResultEntity<List<InfoItemDataRangeVO>> getInfoItemDataRangeInfo(Long dataItemId, String tenantId, String userId, Integer type);

    /**
     * Takes the same parameter list, in the same order, as getInfoItemDataRangeInfo above. It
     * returns a list of Integer values wrapped in ResultEntity.
     */
    ResultEntity<List<Integer>> getLevelListByInfoItemId(Long dataItemId, String tenantId, String userId, Integer type);

    /**
     * tenantId and userId are separate arguments here, while getInfoItemListForLZDP and
     * getMetadataFieldEntity take only the search DTO. All three return a MetadataFieldVO list.
     */
    ResultEntity<List<MetadataFieldVO>> getInfoItemList(EntityItemInfoSearchDTO dto, String tenantId, String userId);

    /**
     * 拖拽排序
     * @param dragMetaDataInfoItemDTO
     * @return
     */
    ResultEntity<Boolean> dragMetadataInfoItem(DragSortMetaDataInfoItemDTO dragMetaDataInfoItemDTO, String tenantId, String type);

    /**
     * 根据文件上传编辑配置获取信息项字段
     * @param getFileInfoFieldListDTO
     * @param tenantId
     * @return
     */
    ResultEntity<List<FileInfoFieldVO>> getFileInfoItemList(GetFileInfoFieldListDTO getFileInfoFieldListDTO, String tenantId, String userId);

    /**
     * 拖拽排序
     * @param dragMetaDataInfoItemDTO
     * @return
     */
    ResultEntity<Boolean> dragFileInfoItem(DragSortMetaDataInfoItemDTO dragMetaDataInfoItemDTO, String tenantId, String default1);

    /**
     * 字段排序 主键字段>系统字段>普通字段
     *
     * @param dragMetaDataInfoItemDTO
     * @return
     */
    ResultEntity<Boolean> dragFieldSort(DragSortMetaDataInfoItemDTO dragMetaDataInfoItemDTO, String tenantId, String type);

    /**
     * 字段排序
     * @param dto
     * @param tenantId
     * @param type
     * @return
     */
    ResultEntity<Boolean> dragFieldSortForMetadata(DragSortMetaDataInfoItemDTO dto, String tenantId, String type);

    /**
     * 字段排序
     *
     * @param dto
     * @param tenantId
     * @param type
     * @return
     */
    ResultEntity<Boolean> dragFieldSortForResources(DragSortMetaDataInfoItemDTO dto, String tenantId, String type);

    /**
     * 通过实体id获取系统字段集合长度
     * @param defauleEntityId
     * @param tenantId
     * @return
     */
    ResultEntity<Integer> getSystemFieldCount(Long defauleEntityId, String tenantId, String userId);

    /**
     * 获取最大实体信息项集合
     * @param dto
     * @return
     */
    ResultEntity<Integer> getMaxFieldCount(EntityItemInfoSearchDTO dto, String tenantId, String userId);

    /**
     * 删除实体字段
     *
     * @param selectInfoItemIds
     * @return
     */
    ResultEntity<Boolean> delInfoItem(List<Long> selectInfoItemIds, String tenantId, Integer type);

    /**
     * 添加字段
     *
     * @param criteria
     * @param userId
     * @return
     */
    ResultEntity<MetadataEntityInfoItemVO> insertEntityInfoItem(MetadataEntityInfoItemDTO criteria, String userId);

    /**
     * 修改实体字段
     *
     * @param vo
     * @param userId
     * @return
     */
    ResultEntity<Boolean> updateInfoItem(BatchSaveMetadataValueFieldDTO vo, String userId);

    /**
     * Takes only the search DTO, with no separate tenant or user argument, unlike getInfoItemList.
     */
    ResultEntity<List<MetadataFieldVO>> getMetadataFieldEntity(EntityItemInfoSearchDTO dto);

    /**
     * 信息项状态处理
     * @param entityInfoItems
     * @param statusMap
     * @param fieldVOS
     * @param userId
     */
    void handleInfoItemStatus(List<MetadataEntityInfoItemPO> entityInfoItems, Map<Long, HandleInfoItemStatusDTO> statusMap, List<MetadataFieldVO> fieldVOS, String userId, MetadataEntityPO metadataEntityPO, DataStructProvider dataStructSqlProvider, Integer dsType);

    /**
     * Accepts a MetadataFieldVO and also returns one. The caller passes in the column list, the
     * type list and three lookup maps, keyed by Long, String and Long respectively. Here type and
     * modelType are Strings, while most methods in this interface take type as an Integer.
     */
    MetadataFieldVO getMetadataFieldVO(MetadataEntityInfoItemPO entityInfoItem, MetadataFieldVO metadataFieldVO, List<DBColumnDTO> dbColumnDTOS, List<MetadataTypeVO> metadataTypeVOS, String tenantId, String userId, String type, String modelType, Map<Long, MetadataEntityDataItemVO> dataItemVOMap, Map<String, MetadataDataItemTypeVO> dataItemTypeVOMap, Map<Long, MetadataCommonCodeVO> codeVOMap, boolean isSync);

    /**
     * 实体数据项数量统计
     * @param entityType
     * @param entityInfoItem
     * @param userId
     */
    void metadataEntityDataItemCount(Integer entityType, MetadataEntityInfoItemPO entityInfoItem, String userId, Long dataItemId, Integer status);

    /**
     * Returns a raw ResultEntity, so the signature does not fix the payload type. Callers that
     * read the payload must cast it, and a wrong cast fails only at run time.
     */
    ResultEntity addMetadataItems(List<SaveMetadataPropertyDTO> metaItems, String userId, String tenantId);

    /**
     * 查询业务元数据实体（数据标准）
     * @param queryModel
     * @return
     */
    ResultEntity getNotCommonMetadataByApplicationScope(QueryModelDTO queryModel, String tenantId, String flag, String type);


}
