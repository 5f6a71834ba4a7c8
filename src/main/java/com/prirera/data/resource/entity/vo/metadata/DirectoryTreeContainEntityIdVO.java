/*
 * A minimal directory tree node that keeps only its id, parent id and children, and is built up
 * through add.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class DirectoryTreeContainEntityIdVO {

    private List<DirectoryTreeContainEntityIdVO> children;

    private Long directoryId;

    private Long parentDirectoryId;

    /**
     * Creates the children list on first use, so a node that never receives a child keeps null
     * children.
     */
    public void add(DirectoryTreeContainEntityIdVO child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
