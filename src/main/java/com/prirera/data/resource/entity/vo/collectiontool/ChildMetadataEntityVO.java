/*
 * Lombok @Data view of a child entity holding its id, table and display names, data source and
 * directory, a ColumnVO list and an embedded ChildDetailShowVO that carries the rows.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

import java.util.List;

@Data
public class ChildMetadataEntityVO {
    private Long entityId;
    private String tableName;
    private String showTableName;
    private Long dataSourceId;
    private Long directoryId;
    private List<ColumnVO> columnVOList;
    private ChildDetailShowVO childDetailShowVO;
}
