package com.prirera.framework.exception;

/**
 * Replacement of the maker's library class com.prirera.framework.exception.CustomException: only the members this service calls.
 */
public class CustomException extends RuntimeException {

    public CustomException(String message) {
        super(message);
    }
}
