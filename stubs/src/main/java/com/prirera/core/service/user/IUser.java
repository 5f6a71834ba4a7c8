package com.prirera.core.service.user;

/**
 * Replacement of the maker's library class com.prirera.core.service.user.IUser: only the members this service calls.
 */
public interface IUser {
}
