package com.prirera.core.entity.vo.authorize;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.vo.authorize.TokenInfoVO: only the members this service calls.
 * <p>
 * An issued token and the user it stands for.
 */
@Data
public class TokenInfoVO {

    private String tokenId;

    private Long userId;

    private String userName;

    private String loginName;

    private Long organizationId;
}
