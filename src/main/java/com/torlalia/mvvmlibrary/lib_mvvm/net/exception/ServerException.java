/*
 * Checked exception holding a server's error code and message in public fields, which
 * ExceptionEngine reads directly.
 */
package com.torlalia.mvvmlibrary.lib_mvvm.net.exception;

/**
 * 服务端返回的错误（code 不为 200）
 */
public class ServerException extends Exception {
    public int code;
    public String message;

    public ServerException(String message, int code) {
        super(message);
        this.message = message;
        this.code = code;
    }
}
