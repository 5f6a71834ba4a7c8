package com.prirera.core.entity.vo.authorize;

import java.util.List;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.vo.authorize.DataAuthorizeTreeVO: only the members this service calls.
 */
@Data
public class DataAuthorizeTreeVO {

    private String id;

    private String parent_id;

    private String name;

    private Integer type;

    private Integer is_match_query;

    private List<DataAuthorizeTreeVO> children;
}
