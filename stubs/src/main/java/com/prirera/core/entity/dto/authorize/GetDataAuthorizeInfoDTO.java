package com.prirera.core.entity.dto.authorize;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.authorize.GetDataAuthorizeInfoDTO: only the members this service calls.
 */
@Data
public class GetDataAuthorizeInfoDTO {

    private String systemCode;

    private String authType;

    private Integer isDynamicAuth;

    private Long userId;

    private Long organizationId;
}
