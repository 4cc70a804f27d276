/*
 * Read-only holder for one response's code, message and typed payload; nothing in the class sets
 * the fields.
 */
package com.torlalia.mvvmlibrary.lib_mvvm.net.model;

/**
 * 接口返回的统一结构，code 为 200 表示成功
 */
public class HttpResult<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
