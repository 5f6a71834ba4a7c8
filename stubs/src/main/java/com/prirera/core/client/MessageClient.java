package com.prirera.core.client;

/**
 * Replacement of the maker's library class com.prirera.core.client.MessageClient: only the members this service calls.
 */
public interface MessageClient {
}
