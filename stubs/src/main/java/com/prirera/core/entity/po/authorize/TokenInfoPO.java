package com.prirera.core.entity.po.authorize;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.po.authorize.TokenInfoPO: only the members this service calls.
 */
@Data
public class TokenInfoPO {

    private String userName;
}
