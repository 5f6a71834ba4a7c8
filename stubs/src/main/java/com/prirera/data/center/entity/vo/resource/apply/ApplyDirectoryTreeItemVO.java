package com.prirera.data.center.entity.vo.resource.apply;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.apply.ApplyDirectoryTreeItemVO: only the members this service calls.
 */
@Data
public class ApplyDirectoryTreeItemVO {
    private List<ApplyDirectoryTreeItemVO> children;
    private String directoryId;
    private String directoryName;
    private Integer directoryType;
    private String fileTableId;
}
