package com.prirera.core.service.encrypt;

/**
 * Replacement of the maker's library class com.prirera.core.service.encrypt.EncryptManagerFactory: only the members this service calls.
 */
public class EncryptManagerFactory {
}
