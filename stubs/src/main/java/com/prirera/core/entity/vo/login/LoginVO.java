package com.prirera.core.entity.vo.login;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.vo.login.LoginVO: only the members this service calls.
 * <p>
 * The sign-in of a token: the token and its user.
 */
@Data
public class LoginVO {

    private String tokenId;

    private Long userId;

    private String userName;

    private String loginName;

    private Long organizationId;
}
