package com.prirera.data.center.entity.vo.resource.lzdpdevelop;

import java.util.List;
import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.lzdpdevelop.TableTreeVO: only the members this service calls.
 */
@Data
public class TableTreeVO {
    private List<TableTreeVO> children;
    private List<FieldVO> field_info;
    private String id;
    private String name;
    private String parent_id;
    private Integer type;
}
