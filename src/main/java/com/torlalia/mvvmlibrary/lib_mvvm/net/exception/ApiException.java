/*
 * Checked exception that wraps a cause and carries a public int code and message strings; the
 * second constructor sets code and message, and the third sets only code.
 */
package com.torlalia.mvvmlibrary.lib_mvvm.net.exception;

public class ApiException extends Exception{
    public String alert;
    public String message;
    public int code;

    public ApiException(Throwable e) {
        super(e);
    }

    public ApiException(Throwable e, int code, String message) {
        super(e);
        this.code = code;
        this.message = message;
    }

    public ApiException(Throwable e, int code, int no_if) {
        super(e);
        this.code = code;
    }

}
