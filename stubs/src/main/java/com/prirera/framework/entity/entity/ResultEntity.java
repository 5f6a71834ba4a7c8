package com.prirera.framework.entity.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Replacement of the maker's library class com.prirera.framework.entity.entity.ResultEntity: only the members this service calls.
 * <p>
 * Code 0 means success; any other code is an error with its message. Travels as JSON through Feign.
 */
@Data
@NoArgsConstructor
public class ResultEntity<T> {

    private Integer code;

    private String msg;

    private T obj;

    public ResultEntity(Integer code, String msg, T obj) {
        this.code = code;
        this.msg = msg;
        this.obj = obj;
    }

    public static <T> ResultEntity<T> successMessage(T obj) {
        return new ResultEntity<>(0, "success", obj);
    }

    public static <T> ResultEntity<T> successMessage(String msg, T obj) {
        return new ResultEntity<>(0, msg, obj);
    }

    public static <T> ResultEntity<T> errorMessage(Integer code, String msg) {
        return new ResultEntity<>(code, msg, null);
    }

    public static <T> ResultEntity<T> errorMessage(Integer code, String msg, T obj) {
        return new ResultEntity<>(code, msg, obj);
    }
}
