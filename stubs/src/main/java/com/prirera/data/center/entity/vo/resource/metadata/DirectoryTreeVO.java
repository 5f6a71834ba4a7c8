package com.prirera.data.center.entity.vo.resource.metadata;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.metadata.DirectoryTreeVO: only the members this service calls.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DirectoryTreeVO extends MetadataDirectoryVO {
    private List<DirectoryTreeVO> children;
    private Integer isRelationshipComplete;
    private String layerType;
    private String parentDirectoryName;
    private String platCode;

    public void add(DirectoryTreeVO child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
