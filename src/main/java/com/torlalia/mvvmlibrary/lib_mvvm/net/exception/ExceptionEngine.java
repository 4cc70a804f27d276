/*
 * Turns any failure from a request into an ApiException that carries an ErrorType code and a fixed
 * user-facing message. It tests the exception's type in order and takes the first match.
 */
package com.torlalia.mvvmlibrary.lib_mvvm.net.exception;

import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;

import org.json.JSONException;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;

import retrofit2.HttpException;

/**
 * 把请求中的各种异常转成带 ErrorType 错误码的 ApiException
 */
public class ExceptionEngine {

    public static Throwable handleException(Throwable e) {
        if (e instanceof ServerException) {
            ServerException serverException = (ServerException) e;
            // The server's own code and message pass through unchanged, in place of a mapped
            // ErrorType.
            return new ApiException(e, serverException.code, serverException.message);
        } else if (e instanceof HttpException) {
            return new ApiException(e, ErrorType.HTTP_ERROR, "网络错误");
        } else if (e instanceof JsonParseException || e instanceof MalformedJsonException || e instanceof EOFException
                || e instanceof JSONException || e instanceof ParseException) {
            return new ApiException(e, ErrorType.PARSE_ERROR, "解析错误");
        } else if (e instanceof UnknownHostException) {
            return new ApiException(e, ErrorType.NET_WORK_UN_UNITED, "当前网络未连接");
        } else if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
            return new ApiException(e, ErrorType.NETWORK_ERROR, "连接失败");
        } else if (e instanceof NullDataException) {
            // Shares the unknown code with the fallback below but keeps its own message, so only
            // the text tells the two apart.
            return new ApiException(e, ErrorType.UNKNOWN, "返回数据为空");
        }
        // Anything unmatched gets the unknown code, including a null argument, since instanceof is
        // false for null.
        return new ApiException(e, ErrorType.UNKNOWN, "未知错误");
    }
}
