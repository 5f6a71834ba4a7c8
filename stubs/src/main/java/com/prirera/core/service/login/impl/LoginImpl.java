package com.prirera.core.service.login.impl;

/**
 * Replacement of the maker's library class com.prirera.core.service.login.impl.LoginImpl: only the members this service calls.
 */
public class LoginImpl {
}
