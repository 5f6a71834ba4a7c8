package com.prirera.data.resource.service.metadata;

import com.prirera.data.resource.entity.dto.metadata.ImportDataItemDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportInfoItemParamDTO;
import com.prirera.data.resource.entity.dto.metadata.ImportInfoItemToEntityParamDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityPO;
import com.prirera.data.resource.entity.vo.datasync.DataSyncTaskVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;

/**
 * 信息项同步接口  支持导入数据项 导入实体信息项
 *
 */
public interface IInfoItemSync {

    /**
     * 信息项同步到实体
     *
     * @param criteria
     * @param userId
     * @return
     */
    ResultEntity<String> importInfoItemToEntity(ImportInfoItemToEntityParamDTO criteria, String userId, String tenantId);

    /**
     * 数据项查询同步
     * 只针对于元数据字段元素
     *
     * @param dto
     * @param userId
     * @return
     */
    ResultEntity<Boolean> importDataItem(ImportDataItemDTO dto, String userId, String tenantId);

    /**
     * 信息项同步
     *
     * @param importInfoItemParamDTO
     * @return
     */
    ResultEntity importInfoItem(ImportInfoItemParamDTO importInfoItemParamDTO, String userId, String tenantId);

    /**
     * 判断是否为系统字段
     *
     * @param columnName
     * @return
     */
    Boolean isSystemField(String columnName);

    /**
     * 获取DB字段类型
     *
     * @param value
     * @param value1
     * @param value2
     * @param value3
     * @return
     */
    String getDBColumnType(String value, String value1, String value2, String value3);

    /**
     * 获取数据库列类型映射方法2
     *
     * @param fCType
     * @param dataSourceCode
     * @param schemaId
     * @param userId
     * @return 长度,精度,列类型名称
     */
    List<String> getDBColumnTypeMapping(String fCType, String dataSourceCode, String schemaId, String userId);

    /**
     * 同步信息项信息到数据项  并生成日志信息
     * @param meta
     * @param columnType
     * @param index
     * @param dataSource
     * @param infoItem
     * @param userId
     * @param isImportField
     * @param columnChKName
     * @param type
     * @param typeInfo
     * @return
     */
    Boolean createInfoItemAndDataItem(MetadataEntityPO meta, String columnType, int index, String dataSource, int infoItem, int userId, String isImportField, Long columnChKName, String type, Integer typeInfo);

    /**
     * 创建同步状态(元数据信息项同步到元数据数据项)
     * @param userId
     * @param infoItem
     * @param type
     * @param length
     * @param dataSource
     * @param isImportField
     * @return
     */
    Boolean createSyncStatus(String userId, MetadataEntityPO infoItem, List<MetadataEntityInfoItemPO> type, Long length, String dataSource, Integer isImportField);

    /**
     * 通过数据同步创建同步状态(元数据信息项同步到元数据数据项)
     * @param userId
     * @param infoItem
     * @param type
     * @param length
     * @param dataSource
     * @param dataSyncTaskVO
     * @param isImportField
     * @return
     */
    Boolean createSyncStatusByDataSync(String userId, MetadataEntityPO infoItem, List<MetadataEntityInfoItemPO> type, Long length, String dataSource, DataSyncTaskVO dataSyncTaskVO, Integer isImportField);

    /**
     * 发送同步广播消息
     * @param infoItems
     * @param userId
     */
    void sendSyncInformationToDBMsg(List<MetadataEntityInfoItemPO> infoItems, String userId);

    /**
     * Unlike sendSyncInformationToDBMsg, this takes info item ids instead of info item objects,
     * plus a tenant id. isInfoItem is an Integer flag, as in getInfoItemNameForImportDataItem.
     */
    void sendSyncInformationMsg(List<Long> infoItemIds, String userId, String tenantId, Integer isInfoItem);

    /**
     * 从数据物理表导入信息项(p用于标识是否为业务元数据信息项集合)
     * @param infoItems
     * @param userId
     * @return
     */
    public String getInfoItemNameForImportDataItem(List<MetadataEntityInfoItemPO> infoItems, String userId, Integer isInfoItem);

    /**
     * Same parameters as createSyncStatus, with a String copyInfoItems inserted before
     * isImportField. As there, the parameter named infoItem is a MetadataEntityPO and the one
     * named type is the list of info items, so go by the types when passing arguments.
     */
    Boolean createCopySyncStatus(String userId, MetadataEntityPO infoItem, List<MetadataEntityInfoItemPO> type, Long length, String dataSource, String copyInfoItems, Integer isImportField);
}
