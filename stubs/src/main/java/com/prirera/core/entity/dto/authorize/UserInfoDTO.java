package com.prirera.core.entity.dto.authorize;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.dto.authorize.UserInfoDTO: only the members this service calls.
 * <p>
 * The signed-in user a token stands for.
 */
@Data
public class UserInfoDTO {

    private Long userId;

    private Long organizationId;

    private String tokenId;
}
