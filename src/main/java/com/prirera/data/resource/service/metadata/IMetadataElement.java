/*
 * Declares the operations on metadata element configurations and on the public element records and
 * columns tied to them. These cover checking, adding, renaming and dropping columns; creating,
 * updating, deleting and listing configs; validating item values against field types; and saving,
 * reading and deleting public element records. Some operations wrap their outcome in ResultEntity,
 * while others return a plain Boolean, Map, List or object.
 */
package com.prirera.data.resource.service.metadata;

import com.prirera.core.entity.dto.listdeletemodel.ListDeleteModelDTO;
import com.prirera.core.entity.dto.querymodel.QueryModelDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataElementConfigDTO;
import com.prirera.data.resource.entity.dto.metadata.MetadataItemDTO;
import com.prirera.data.resource.entity.po.metadata.MetadataElementConfigPO;
import com.prirera.data.resource.entity.vo.metadata.MetadataElementConfigVO;
import com.prirera.data.resource.entity.vo.metadata.MetadataItemVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

public interface IMetadataElement {

    Boolean checkColumnIsExist(Long tenantId, String elementEntityName, boolean dbCheck);    //验证列是否存在

    Boolean isMetadataPublicElementHasData();

    ResultEntity<Integer> getNewElementOrder();

    ResultEntity<Boolean> addMetadataPublicElementColumn(MetadataElementConfigPO metadataElementConfig);

    /**
     * The previous column name is passed apart from the config, so the column being changed is
     * identified independently of the values it is changed to.
     */
    ResultEntity<Boolean> updateMetadataPublicElementColumn(String oldColumnName, MetadataElementConfigPO metadataElementConfig);

    Boolean deleteMetadataPublicElementColumn(String columnName);

    Boolean checkElementNameIsExist(MetadataElementConfigPO infoByOrderNo, boolean canReuseName);

    ResultEntity<MetadataElementConfigVO> addMetadataElementConfig(MetadataElementConfigDTO metadataElementConfig, String userId);

    ResultEntity<MetadataElementConfigVO> updateMetadataElementConfig(MetadataElementConfigDTO metadataElementConfig, String userId);

    Boolean deleteMetadataElementConfigById(Long id);

    /**
     * Unlike the single-id delete, this batch form takes a tenant id and reports its outcome
     * through ResultEntity instead of a plain Boolean.
     */
    ResultEntity<Boolean> deleteMetadataElementConfigByIds(ListDeleteModelDTO itemDelete, String tenantId);

    MetadataElementConfigVO getMetadataElementConfigById(Long id);

    ResultEntity<List<MetadataElementConfigVO>> getMetadataElementConfigList(QueryModelDTO queryModel, Long entityId, Long parentId);

    /**
     * Yields a String rather than a Boolean, so the outcome of checking one item's value against
     * its field type comes back as text for the caller to interpret.
     */
    String validateValueIsFitFieldType(MetadataItemDTO metadataItem);

    ResultEntity<Boolean> saveMetadataPublicElement(List<MetadataItemDTO> metadataItems, String userId);

    Boolean updateMetadataItems(List<MetadataItemDTO> metadataItems, String userId);

    Boolean deleteMetadataPublicElementById(Long id);

    Boolean deleteMetadataPublicElementByIds(List<Long> itemIds);

    /**
     * Returns a raw Map, so a public element record comes back untyped and callers read its
     * entries without compile-time types.
     */
    Map getMetadataPublicElementById(Long id);

    List<String> getMetadataPublicElementColumnNames();

    ResultEntity<List<MetadataItemVO>> getMetadataItemList(Long elementId);
}
