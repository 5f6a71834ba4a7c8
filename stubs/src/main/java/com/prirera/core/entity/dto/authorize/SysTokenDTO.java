package com.prirera.core.entity.dto.authorize;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.authorize.SysTokenDTO: only the members this service calls.
 * <p>
 * The request to sign a user in and issue a token; extendObj carries the client environment.
 */
@Data
public class SysTokenDTO<T> {

    private Integer clientType;

    private Long userId;

    private String loginType;

    private String loginName;

    private String userName;

    private Long organizationId;

    private T extendObj;

    private String clientIp;

    private String browser;

    private String clientOS;
}
