package com.prirera.data.resource.service.metadata;

import com.prirera.data.center.entity.vo.resource.metadata.InfoItemVO;
import com.prirera.data.resource.entity.dto.metadata.AddChildInfoItemDTO;
import com.prirera.data.resource.entity.dto.metadata.SaveChildEntityDTO;
import com.prirera.data.resource.entity.dto.metadata.SyncChildItemInfosToDbDTO;
import com.prirera.framework.entity.entity.ResultEntity;

/**
 * Operations on child entities and their info items. Every method wraps its outcome in
 * ResultEntity. getChildInfoItemMaxOrder needs a userId alongside the child entity id, though its
 * Javadoc lists only the id.
 */
public interface IComplexInfoItem {

    /**
     * 创建子实体或修改子实体
     * 特殊注意：
     * 从基础最小化实体创建复杂项时，点击操作的字段所在的实体即为主表，复杂项中的字段所在的实体为从表，即从表中的字段和主从
     * 影响数据项的使用关系
     * childTableId childEntityId 仅外部引用一次时可以传递，字段 fieldgroupname fieldgrouporder 须成对传递
     * 前端页面需要收集并回传
     * @param complexInfoItemInfo
     * @return {@link ResultEntity< Boolean >}
     */
    ResultEntity<Boolean> createChildEntityOrUpdateChildEntity(SaveChildEntityDTO complexInfoItemInfo);

    /**
     * 添加子项
     *
     * @param child
     * @return
     */
    ResultEntity<InfoItemVO> addChildInfoItem(AddChildInfoItemDTO child);

    /**
     * 子项数据同步至数据库
     *
     * @param informationItem
     * @return
     */
    ResultEntity<String> childSyncToDB(SyncChildItemInfosToDbDTO informationItem);


    /**
     * 获取子信息项最大序列
     * @param childEntityId
     * @return
     */
    ResultEntity<Integer> getChildInfoItemMaxOrder(Long childEntityId, String userId);

}
