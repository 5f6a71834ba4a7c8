package com.prirera.data.center.entity.dto.resource.apply;

import lombok.Data;

import java.util.List;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.dto.resource.apply.GetApplyEntityInfoVO: only the members this service calls.
 */
@Data
public class GetApplyEntityInfoVO {
    private EntityInfo entityInfo;
    private List<FieldListInfo> fieldList;

    @Data
    public static class EntityInfo {
        private String entityId;
        private String entityName;
        private String entityTableName;
        private String dataSourceId;
        private Boolean tableIsSync;
    }

    @Data
    public static class FieldListInfo {
        private String infoItemId;
        private String entityId;
        private String infoItemName;
        private Integer infoItemType;
        private Integer infoItemStatus;
        private Integer inEntityOrder;
        private String dataItemName;
        private String dataItemCNName;
        private String dataType;
        private Integer dataLength;
        private Integer dataScale;
        private Long dataRange;
        private String codeTableName;
        private String dataRule;
        private String dataRuleDescription;
        private Integer isPrimaryKey;
        private Integer isRequired;
    }
}
