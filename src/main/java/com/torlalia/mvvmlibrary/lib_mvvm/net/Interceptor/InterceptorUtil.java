/*
 * Builds OkHttp interceptors: one logs each call at BASIC level to Logcat, two set one fixed
 * header on every request, and the progress ones swap the request or response body for a counting
 * wrapper. Download progress comes from ProgressResponseBody, whose lazily made ForwardingSource
 * adds up bytes as the consumer reads them. Upload progress comes from ProgressRequestBody, whose
 * ForwardingSink adds up bytes as OkHttp writes the body out. Callbacks run on whichever thread
 * reads or writes, and only while that reading or writing happens.
 */
package com.torlalia.mvvmlibrary.lib_mvvm.net.Interceptor;

import android.util.Log;

import com.torlalia.mvvmlibrary.lib_mvvm.base.interfaces.ProgressContentListener;
import com.torlalia.mvvmlibrary.lib_mvvm.base.interfaces.ProgressListener;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 网络请求的拦截器：日志、请求头、上传和下载进度
 */
public class InterceptorUtil {
    private static final String TAG = "InterceptorUtil";

    /**
     * 日志拦截器
     */
    public static Interceptor LogInterceptor() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d(TAG, message);
            }
        });
        // BASIC logs the request line and the response status line with timing and size, but no
        // headers or bodies.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return interceptor;
    }

    /**
     * 请求拦截器：统一的请求头
     */
    public static Interceptor RequestInterceptor() {
        return headerInterceptor("Accept", "application/json");
    }

    /**
     * 上传请求拦截器：上传不限定返回类型
     */
    public static Interceptor RequestUploadInterceptor() {
        return headerInterceptor("Connection", "keep-alive");
    }

    private static Interceptor headerInterceptor(final String name, final String value) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // header() replaces any value the request already had for this name instead of
                // adding a second one.
                return chain.proceed(chain.request().newBuilder().header(name, value).build());
            }
        };
    }

    /**
     * 下载进度拦截器
     */
    public static Interceptor ProgressInterceptor(ProgressListener listener) {
        // With a null content listener, the three-argument version skips the contentInfo call.
        return ProgressInterceptor(listener, null);
    }

    /**
     * 下载进度拦截器，同时回调内容长度和类型
     */
    public static Interceptor ProgressInterceptor(final ProgressListener listener, final ProgressContentListener contentListener) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                ResponseBody body = response.body();
                // Responses without a body are returned untouched, so neither listener hears about
                // them.
                if (body == null) {
                    return response;
                }
                if (contentListener != null) {
                    // Called once per response, before any byte of the body is read;
                    // contentLength() is -1 when the length is unknown.
                    contentListener.contentInfo(body.contentLength(), body.contentType());
                }
                // The listener must be non-null, because every read of the wrapped body calls it
                // without a check.
                return response.newBuilder().body(new ProgressResponseBody(body, listener)).build();
            }
        };
    }

    /**
     * 上传进度拦截器
     */
    public static Interceptor ProgressUploadInterceptor(final ProgressListener listener) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                if (request.body() == null) {
                    return chain.proceed(request);
                }
                Request progressRequest = request.newBuilder()
                        .method(request.method(), new ProgressRequestBody(request.body(), listener))
                        .build();
                return chain.proceed(progressRequest);
            }
        };
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody body;
        private final ProgressListener listener;
        /**
         * Created on the first source() call and then reused, so all reads share one buffer and
         * one running total.
         */
        private BufferedSource source;

        ProgressResponseBody(ResponseBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    long read = 0;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long count = super.read(sink, byteCount);
                        // End of stream returns -1, which adds nothing. For example, reads of
                        // 8192, 8192, 100 and then -1 on a 16484-byte body report 8192, 16384 and
                        // 16484 with done false, then 16484 with done true.
                        read += count != -1 ? count : 0;
                        listener.onProgress(read, contentLength(), count == -1);
                        return count;
                    }
                });
            }
            return source;
        }
    }

    private static class ProgressRequestBody extends RequestBody {
        private final RequestBody body;
        private final ProgressListener listener;

        ProgressRequestBody(RequestBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Read once per writeTo; if the length is -1 (unknown), written never equals it and
            // done stays false.
            final long total = contentLength();
            // A new ForwardingSink is made for each writeTo, so the count starts at 0 every time
            // the body is written.
            BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
                long written = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // Bytes are counted only after the write returns, so a write that fails is not
                    // counted.
                    super.write(source, byteCount);
                    written += byteCount;
                    // For example, a 300-byte body written as 200 and then 100 bytes reports (200,
                    // 300, false) and then (300, 300, true).
                    listener.onProgress(written, total, written == total);
                }
            });
            body.writeTo(progressSink);
            // progressSink buffers its input; flushing pushes the remaining bytes through write(),
            // which sends them on and fires their progress callback.
            progressSink.flush();
        }
    }
}
