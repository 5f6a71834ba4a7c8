package com.prirera.core.service.authorize.impl;

import com.prirera.core.service.authorize.IAccessToken;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Part of the replacement of the maker's library com.prirera.core: {@link IAccessToken} on the sign-in service.
 */
@Service
public class AccessTokenImpl implements IAccessToken {

    @Autowired
    private AuthorizeImpl authorize;

    @Override
    public boolean isValidToken(String accessToken) {
        return authorize.getTokenInfoByTokenId(accessToken) != null;
    }
}
