package com.prirera.dcbase.util;

import com.prirera.core.entity.dto.authorize.UserInfoDTO;
import com.prirera.core.service.authorize.IAuthorize;
import com.prirera.dcbase.config.DcBaseContext;

/**
 * Replacement of the maker's library class com.prirera.dcbase.util.TokenUtil: only the members this service calls.
 */
public class TokenUtil {

    /**
     * The user of a token, resolved by the IAuthorize bean.
     */
    public static UserInfoDTO getUserInfoByTokenId(String tokenId) {
        return DcBaseContext.getApplicationContext().getBean(IAuthorize.class).getUserInfoByTokenId(tokenId);
    }
}
