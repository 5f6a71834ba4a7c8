/*
 * Lists where an entity is used: in collection interfaces, in Excel templates, and in query
 * interfaces; each of the three lists starts empty, so callers can add to them directly.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class UseEntityRelationInfoVO {

    private List<UseRelationInterfaceInfo> useRelationCollectionInterfaceInfos = new ArrayList<>();

    private List<UseRelationTemplateInfo> useRelationExcelInfos = new ArrayList<>();

    private List<UseRelationInterfaceInfo> useRelationQueryInterfaceInfos = new ArrayList<>();

    /**
     * Used by both interface lists; interfaceId is held as a string here.
     */
    @Data
    public static class UseRelationInterfaceInfo {

        private String directoryName;

        private String interfaceId;

        private String interfaceName;
    }

    /**
     * One template that refers to the entity, given by its id and name.
     */
    @Data
    public static class UseRelationTemplateInfo {

        private Long templateId;

        private String templateName;
    }
}
