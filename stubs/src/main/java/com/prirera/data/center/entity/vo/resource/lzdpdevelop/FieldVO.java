package com.prirera.data.center.entity.vo.resource.lzdpdevelop;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.resource.lzdpdevelop.FieldVO: only the members this service calls.
 */
@Data
public class FieldVO {
    private String field_id;
    private String field_name;
    private String field_new_name;
    private Integer field_order;
    private Integer field_type;
    private Integer is_desensitization;
}
