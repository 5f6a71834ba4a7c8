package com.prirera.core.service.login.impl;

import com.prirera.core.entity.vo.authorize.TokenInfoVO;
import com.prirera.core.entity.vo.login.LoginVO;
import com.prirera.core.service.authorize.impl.AuthorizeImpl;
import com.prirera.framework.entity.entity.ResultEntity;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Replacement of the maker's library class com.prirera.core.service.login.impl.LoginImpl: only the members this service calls.
 */
@Service
public class LoginImpl {

    /**
     * Code of the answer for a token that is not signed in.
     */
    private static final int NOT_SIGNED_IN = 401;

    @Autowired
    private AuthorizeImpl authorize;

    /**
     * The sign-in of the token (the token and its user); an error for an unknown token.
     */
    public ResultEntity<LoginVO> getLoginInfo(String tokenId) {
        TokenInfoVO tokenInfo = authorize.getTokenInfoByTokenId(tokenId);
        if (tokenInfo == null) {
            return ResultEntity.errorMessage(NOT_SIGNED_IN, "未登录或登录已失效");
        }
        LoginVO loginVO = new LoginVO();
        BeanUtils.copyProperties(tokenInfo, loginVO);
        return ResultEntity.successMessage(loginVO);
    }
}
