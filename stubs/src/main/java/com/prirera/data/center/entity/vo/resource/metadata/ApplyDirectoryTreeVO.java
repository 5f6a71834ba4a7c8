package com.prirera.data.center.entity.vo.resource.metadata;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.ApplyDirectoryTreeVO: only the members this service calls.
 */
@Data
public class ApplyDirectoryTreeVO {
    private List<ApplyDirectoryTreeVO> children;
    private Long directoryId;
    private Integer directoryLevel;
    private String directoryName;
    private Integer directoryOrder;
    private Integer directoryType;
    private Integer isRelationshipComplete;
    private Long parentDirectoryId;
    private String parentDirectoryName;
    private String platCode;
    private Long specialDatabaseId;

    public void add(ApplyDirectoryTreeVO child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
