package com.prirera.core.entity.vo.user;

import lombok.Data;

/**
 * Replacement of the maker's library class com.prirera.core.entity.vo.user.UserVO: only the members this service calls.
 * <p>
 * A user; mangerUserId is the user id.
 */
@Data
public class UserVO {

    private Long mangerUserId;

    private String loginName;

    private String userName;

    private String phone;
}
