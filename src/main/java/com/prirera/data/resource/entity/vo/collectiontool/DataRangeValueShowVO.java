/*
 * A node in a tree of selectable range values, where child holds nested nodes of the same type to
 * form the hierarchy.
 */
package com.prirera.data.resource.entity.vo.collectiontool;

import lombok.Data;

import java.util.List;

@Data
public class DataRangeValueShowVO {
    private Long codeItemId;
    private Long code_parent_id;
    private Integer level;
    private String value;
    private String label;
    private Boolean leaf;
    private List<DataRangeValueShowVO> child;
}
