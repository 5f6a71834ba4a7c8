package com.prirera.core.entity.vo.authorize;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.vo.authorize.TokenInfoVO: only the members this service calls.
 */
@Data
public class TokenInfoVO {
}
