package com.prirera.data.center.entity.vo.fieldrelationpage;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.data.center.entity.vo.fieldrelationpage.SystemFieldRelationPageConfigVO: only the members this service calls.
 */
@Data
public class SystemFieldRelationPageConfigVO {
    private String fieldName;
    private String fieldNameAlias;
    private String fieldNameCn;
    private Integer isShow;
}
