package com.prirera.core.service.authorize;

/**
 * Replacement of the maker's library class com.prirera.core.service.authorize.IAccessToken: only the members this service calls.
 */
public interface IAccessToken {

    /**
     * Whether the token is a current sign-in token.
     */
    boolean isValidToken(String accessToken);
}
