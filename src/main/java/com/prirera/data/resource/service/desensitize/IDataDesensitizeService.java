/*
 * Declares the operations on per-field masking rules: reading and checking stored rules, switching
 * masking on or off for a field, masking a table's row data, deleting rules by field or by table,
 * and loading the rule map kept in memory.
 */
package com.prirera.data.resource.service.desensitize;

import com.prirera.data.resource.entity.po.desensitize.DataDesensitizePO;
import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;
import com.prirera.data.resource.entity.vo.desensitize.DataDesensitizeVO;
import com.prirera.framework.entity.entity.ResultEntity;

import java.util.List;
import java.util.Map;

public interface IDataDesensitizeService {

    ResultEntity<List<DataDesensitizeVO>> getDesensitizeList(Long entityId);

    ResultEntity<DataDesensitizeVO> saveOrCancelDataDesensitize(DataDesensitizeVO dataDesensitizeVO, String token);

    ResultEntity<MetadataEntityInfoItemPO> saveOrCancelDataDesensitize(MetadataEntityInfoItemPO metadataEntityInfoItemPO, String platCode, Integer iSResources, String userToken);

    /**
     * 检查属性是否脱敏
     * @param entityInfoItemIds
     * @return
     */
    List<DataDesensitizePO> checkDataDesensitize(List<Long> entityInfoItemIds);


    ResultEntity<List<Map>> dataDesensitizeForGis(List<Map> gisDesensitizeData, Long tableId);

    void deleteMoreByList(List<Long> deleteFieldIds);

    void deleteFieldIdsByTableId(Long tableId);

     /**
      * InitDesensitizeRuleMap calls this once, after the application has started.
      */
     void initDesensitizeRuleMap();
}
