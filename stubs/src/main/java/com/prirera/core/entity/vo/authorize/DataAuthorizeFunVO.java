package com.prirera.core.entity.vo.authorize;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.vo.authorize.DataAuthorizeFunVO: only the members this service calls.
 */
@Data
public class DataAuthorizeFunVO {

    private String code;
}
