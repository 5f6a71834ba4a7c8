package com.prirera.framework.exception;

/**
 * Replacement of the maker's library class com.prirera.framework.exception.BusinessException: only the members this service calls.
 */
public class BusinessException extends RuntimeException {

    private final Integer code;

    private final String msg;

    public BusinessException(Integer code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
