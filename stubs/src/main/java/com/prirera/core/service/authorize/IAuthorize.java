package com.prirera.core.service.authorize;

import com.prirera.core.entity.dto.authorize.SysTokenDTO;
import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.entity.vo.authorize.TokenInfoVO;
import com.prirera.framework.entity.dto.useragent.UserAgentDTO;
import com.prirera.framework.entity.entity.ResultEntity;

/**
 * Replacement of the maker's library class com.prirera.core.service.authorize.IAuthorize: only the members this service calls.
 */
public interface IAuthorize {

    /**
     * The user the token stands for, or null for an unknown token.
     */
    UserInfoDTO getUserInfoByTokenId(String tokenId);

    /**
     * The current token of the user for that client type; obj null when the user has none.
     */
    ResultEntity<TokenInfoVO> getTokenInfo(Long userId, Integer clientType);

    /**
     * Signs the user in: issues a new token.
     */
    ResultEntity<TokenInfoVO> authorizeTokenId(SysTokenDTO<UserAgentDTO> sysTokenDTO);
}
