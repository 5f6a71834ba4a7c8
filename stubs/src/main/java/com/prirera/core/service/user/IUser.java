package com.prirera.core.service.user;

import com.prirera.core.entity.vo.user.UserVO;
import com.prirera.framework.entity.entity.ResultEntity;

/**
 * Replacement of the maker's library class com.prirera.core.service.user.IUser: only the members this service calls.
 */
public interface IUser {

    /**
     * The user with that login name; an error when there is none.
     */
    ResultEntity<UserVO> getUserByLoginName(String loginName);
}
