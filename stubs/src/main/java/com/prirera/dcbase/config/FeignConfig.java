package com.prirera.dcbase.config;

/**
 * Replacement of the maker's library class com.prirera.dcbase.config.FeignConfig: only the members this service calls.
 */
public class FeignConfig {
}
