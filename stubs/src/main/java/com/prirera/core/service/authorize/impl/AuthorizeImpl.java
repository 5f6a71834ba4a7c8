package com.prirera.core.service.authorize.impl;

/**
 * Replacement of the maker's library class com.prirera.core.service.authorize.impl.AuthorizeImpl: only the members this service calls.
 */
public class AuthorizeImpl {
}
