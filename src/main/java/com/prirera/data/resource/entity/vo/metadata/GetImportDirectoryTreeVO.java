/*
 * A directory tree node for the import screen, with the same directory fields as
 * DirectoryTreeBaseVO except state, plus isSelect; it is a separate class rather than a subclass,
 * so a field added to one does not reach the other, and children nests nodes of this type.
 */
package com.prirera.data.resource.entity.vo.metadata;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class GetImportDirectoryTreeVO {

    private Long directoryId;

    private Integer dataCategory;

    private Long dataSourceId;

    private String description;

    private Integer directoryCategory;

    private String directoryCode;

    private Integer directoryLevel;

    private String directoryName;

    private Integer directoryOrder;

    private Integer directoryType;

    private Long fileTableId;

    private Long organizationId;

    private Long parentDirectoryId;

    private Long specialDatabaseId;

    private Long userId;

    private Date createTime;

    private Date updateTime;

    private Integer isDelete;

    private List<GetImportDirectoryTreeVO> children;

    private Integer isSelect;
}
