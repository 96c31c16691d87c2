/*
 * A read-only wrapper: code, message and data are filled only by deserialisation, and code stays 0
 * when the key is missing.
 */
package com.mivelix.anbao.model;

/**
 * 接口返回的统一外层 {"code", "message", "data"}. The field names are the JSON keys.
 */
public class Result<T> {

    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
