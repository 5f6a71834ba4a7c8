package com.prirera.data.center.entity.vo;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.OrgVO: only the members this service calls.
 */
@Data
public class OrgVO {
    private String id;
    private String name;
}
