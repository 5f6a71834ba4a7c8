package com.prirera.core.service.user.impl;

import com.prirera.core.client.CoreServiceClient;
import com.prirera.core.entity.vo.user.UserVO;
import com.prirera.core.service.user.IUser;
import com.prirera.framework.entity.entity.ResultEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;

/**
 * Part of the replacement of the maker's library com.prirera.core: {@link IUser} on the user service of mispt-core.
 */
@Service
public class UserImpl implements IUser {

    @Autowired
    private CoreServiceClient coreServiceClient;

    @Override
    public ResultEntity<UserVO> getUserByLoginName(String loginName) {
        return coreServiceClient.get("/mispt-core/standin/user/loginName/{loginName}",
                new ParameterizedTypeReference<ResultEntity<UserVO>>() {
                }, loginName);
    }
}
