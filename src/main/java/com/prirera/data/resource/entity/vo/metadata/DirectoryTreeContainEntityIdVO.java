package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

import java.util.List;

@Data
public class DirectoryTreeContainEntityIdVO {

    private List<DirectoryTreeContainEntityIdVO> children;

    private Long directoryId;

    private Long parentDirectoryId;

    public void add(DirectoryTreeContainEntityIdVO child) {
        children.add(child);
    }
}
