package com.prirera.data.resource.service.metadata;

import com.prirera.data.center.entity.dto.resource.metadata.DeleteInfoItemDTO;
import com.prirera.data.center.entity.dto.standard.metadata.SaveMetadataValueEntityFieldDTO;
import com.prirera.data.center.entity.vo.resource.metadata.MetadataFieldVO;
import com.prirera.data.center.entity.vo.standard.metadata.MetadataFieldWithElementVO;
import com.prirera.data.resource.entity.dto.metadata.TheDataItemIdIsBindTheEntityDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

/**
 * metadataFieldToInfoItem is overloaded on a Map and on a List, and neither type is a subtype of
 * the other. A literal null argument is therefore ambiguous and needs a cast to pick an overload.
 * In getFieldListByIds the entityId parameter is an Integer, not a Long as elsewhere in these
 * interfaces.
 */
public interface IMetadataField {

    /**
     * 删除实体字段
     *
     * @param entityId
     * @param deleteInfoItem
     * @param userId
     * @param entityType
     * @return
     */
    ResultEntity<Map> delMetadataEntityInfoItems(Long entityId, DeleteInfoItemDTO deleteInfoItem, String userId, Integer entityType);

    /**
     * 将数据项分页中全部信息项 -》 信息项
     *
     * @param map
     * @return
     */
    MetadataEntityInfoItemPO metadataFieldToInfoItem(Map<String, Object> map);

    /**
     * 将分页中信息项递归 -》 信息项
     *
     * @param metadataFieldWithElementVOS
     * @return
     */
    List<MetadataEntityInfoItemPO> metadataFieldToInfoItem(List<MetadataFieldWithElementVO> metadataFieldWithElementVOS);

    /**
     * 验证数据项是否已绑定物理数据表列
     *
     * @param targetTypeName
     * @return
     */
    ResultEntity<Boolean> theDataItemIdIsBindTheEntity(TheDataItemIdIsBindTheEntityDTO targetTypeName);

    /**
     * 根据实体ids获取元数据信息项
     * @param dataItemIds
     * @param tenantId
     * @param entityId
     * @param entityName
     * @return
     */
    ResultEntity<List<MetadataFieldVO>> getFieldListByIds(List<Long> dataItemIds, String tenantId, Integer entityId, String entityName);

    /**
     * 取消绑定数据项
     * @param infoItemId
     * @param tenantId
     * @return
     */
    ResultEntity<String> cancelDataItem(Long infoItemId, String tenantId, Integer isInfoItem, String defaultTenant);

    /**
     * 修改实体信息项
     * @param saveMetadataValueEntityFieldDTO
     * @return
     */
    ResultEntity<Boolean> updateField(SaveMetadataValueEntityFieldDTO saveMetadataValueEntityFieldDTO, String tenantId, String defaultManagerId);
}
