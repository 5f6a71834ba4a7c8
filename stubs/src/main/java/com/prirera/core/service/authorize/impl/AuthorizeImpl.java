package com.prirera.core.service.authorize.impl;

import com.prirera.core.client.CoreServiceClient;
import com.prirera.core.entity.dto.authorize.SysTokenDTO;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.vo.authorize.TokenInfoVO;
import com.prirera.core.service.authorize.IAuthorize;
import com.prirera.framework.entity.dto.useragent.UserAgentDTO;
import com.prirera.framework.entity.entity.ResultEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;

/**
 * Replacement of the maker's library class com.prirera.core.service.authorize.impl.AuthorizeImpl: only the members this service calls.
 * <p>
 * Tokens are held by the sign-in service of mispt-core; they are resolved there over HTTP.
 */
@Service
public class AuthorizeImpl implements IAuthorize {

    static final ParameterizedTypeReference<ResultEntity<TokenInfoVO>> TOKEN_INFO =
            new ParameterizedTypeReference<ResultEntity<TokenInfoVO>>() {
            };

    @Autowired
    private CoreServiceClient coreServiceClient;

    @Override
    public UserInfoDTO getUserInfoByTokenId(String tokenId) {
        TokenInfoVO tokenInfo = getTokenInfoByTokenId(tokenId);
        if (tokenInfo == null) {
            return null;
        }
        UserInfoDTO userInfoDTO = new UserInfoDTO();
        userInfoDTO.setUserId(tokenInfo.getUserId());
        userInfoDTO.setOrganizationId(tokenInfo.getOrganizationId());
        userInfoDTO.setTokenId(tokenInfo.getTokenId());
        return userInfoDTO;
    }

    @Override
    public ResultEntity<TokenInfoVO> getTokenInfo(Long userId, Integer clientType) {
        return coreServiceClient.get("/mispt-core/standin/token/user/{userId}/{clientType}", TOKEN_INFO, userId, clientType);
    }

    @Override
    public ResultEntity<TokenInfoVO> authorizeTokenId(SysTokenDTO<UserAgentDTO> sysTokenDTO) {
        return coreServiceClient.post("/mispt-core/standin/token/authorize", sysTokenDTO, TOKEN_INFO);
    }

    /**
     * The token and its user as the sign-in service holds them, or null for an unknown (or empty) token.
     */
    public TokenInfoVO getTokenInfoByTokenId(String tokenId) {
        if (tokenId == null || tokenId.isEmpty()) {
            return null;
        }
        ResultEntity<TokenInfoVO> result = coreServiceClient.get("/mispt-core/standin/token/{tokenId}", TOKEN_INFO, tokenId);
        return result == null || result.getCode() == null || result.getCode() != 0 ? null : result.getObj();
    }
}
