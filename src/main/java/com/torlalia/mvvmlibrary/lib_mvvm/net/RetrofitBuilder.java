/*
 * Builds OkHttp and Retrofit builders with the logging and request interceptors, a connect
 * timeout, connection retry, Gson conversion and RxJava 3 call adaptation. A single lazily created
 * instance holds the progress listeners, and every builder reads them only when it is made, so the
 * setters must run before get or getDefault calls. get(baseUrl) assembles its own client.
 * get(builder, baseUrl) takes one the caller prepared, for example from getDefaultHttpClient or
 * getDefaultUploadHttpClient, so extra settings can be added first.
 */
package com.torlalia.mvvmlibrary.lib_mvvm.net;

import android.util.Log;

import com.torlalia.mvvmlibrary.lib_mvvm.base.interfaces.ProgressContentListener;
import com.torlalia.mvvmlibrary.lib_mvvm.base.interfaces.ProgressListener;
import com.torlalia.mvvmlibrary.lib_mvvm.net.Interceptor.InterceptorUtil;

import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitBuilder {

    /**
     * Connect timeout in seconds; the upload client uses three times this, 30 seconds.
     */
    public static final int TIMEOUT = 10;  //连接超时

    /**
     * Both listeners live on the shared instance, so setting them affects every builder created
     * afterwards.
     */
    private ProgressListener mListener;   //进度监听
    private ProgressContentListener mContentListener;

    /**
     * Static shortcut for get(baseUrl) on the shared instance.
     */
    public static Retrofit.Builder getInstance(String baseUrl) {
        return RetrofitBuilderHolder.INSTANCE.get(baseUrl);
    }

    public static RetrofitBuilder getRetrofitBuilder() {
        return RetrofitBuilderHolder.INSTANCE;
    }

    /**
     * The holder class is loaded, and INSTANCE created, only on the first getInstance or
     * getRetrofitBuilder call, and the JVM runs that initialisation once.
     */
    private static class RetrofitBuilderHolder {
        private static final RetrofitBuilder INSTANCE = new RetrofitBuilder();
    }

    private RetrofitBuilder() {

    }

    /**
     * Returns an unbuilt Retrofit.Builder, so callers can still adjust it before build(); each
     * call creates a new OkHttpClient.
     */
    public Retrofit.Builder get(String baseUrl) {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        //LOG
        okHttpClientBuilder.addInterceptor(InterceptorUtil.LogInterceptor());
        //请求拦截
        okHttpClientBuilder.addInterceptor(InterceptorUtil.RequestInterceptor());
        //进度
        if (mListener != null) {
            // The content listener is used only when a ProgressListener is also set; on its own it
            // adds no interceptor.
            if (mContentListener != null)
                okHttpClientBuilder.addInterceptor(InterceptorUtil.ProgressInterceptor(mListener, mContentListener));
            else
                okHttpClientBuilder.addInterceptor(InterceptorUtil.ProgressInterceptor(mListener));

        }

        //超时时间
        okHttpClientBuilder.connectTimeout(TIMEOUT, TimeUnit.SECONDS);
        //启用重连功能
        okHttpClientBuilder.retryOnConnectionFailure(true);

        OkHttpClient okHttpClient = okHttpClientBuilder.build();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(okHttpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create());
        return retrofitBuilder;
    }

    /**
     * The given builder is built here, so any interceptors or timeouts must be added to it before
     * this call.
     */
    public Retrofit.Builder get(OkHttpClient.Builder okHttpClientBuilder, String baseUrl) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        OkHttpClient okHttpClient = okHttpClientBuilder.build();
        retrofitBuilder.client(okHttpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create());
        return retrofitBuilder;
    }


    /**
     * 默认的 OkHttpClient 构建器
     */
    public OkHttpClient.Builder getDefaultHttpClient() {
        // Same setup as get(baseUrl) but returned unbuilt, so callers can add settings and pass it
        // to get(builder, baseUrl).
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        //LOG
        okHttpClientBuilder.addInterceptor(InterceptorUtil.LogInterceptor());
        //请求拦截
        okHttpClientBuilder.addInterceptor(InterceptorUtil.RequestInterceptor());
        //进度
        if (mListener != null) {
            if (mContentListener != null)
                okHttpClientBuilder.addInterceptor(InterceptorUtil.ProgressInterceptor(mListener, mContentListener));
            else
                okHttpClientBuilder.addInterceptor(InterceptorUtil.ProgressInterceptor(mListener));

        }

        //超时时间
        okHttpClientBuilder.connectTimeout(TIMEOUT, TimeUnit.SECONDS);
        //启用重连功能
        okHttpClientBuilder.retryOnConnectionFailure(true);
        return okHttpClientBuilder;
    }

    /**
     * 进度上传的拦截器
     */
    public OkHttpClient.Builder getDefaultUploadHttpClient() {
        // Upload variant: uses the upload request interceptor, ignores the content listener and
        // triples the connect timeout.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        //LOG
        okHttpClientBuilder.addInterceptor(InterceptorUtil.LogInterceptor());
        //上传请求拦截
        okHttpClientBuilder.addInterceptor(InterceptorUtil.RequestUploadInterceptor());

        //进度
        if (mListener != null) {
            Log.e("TAG", "加载回调");
            okHttpClientBuilder.addInterceptor(InterceptorUtil.ProgressUploadInterceptor(mListener));
        }

        //超时时间
        okHttpClientBuilder.connectTimeout(TIMEOUT * 3, TimeUnit.SECONDS);
        //启用重连功能
        okHttpClientBuilder.retryOnConnectionFailure(true);
        return okHttpClientBuilder;
    }


    /**
     * 设置监听，必须在get方法之前
     *
     * @param listener 回调接口
     */
    public void setProgressListener(ProgressListener listener) {
        // Stored only; takes effect for builders created after this call.
        mListener = listener;
    }

    /**
     * Has an effect only together with a ProgressListener.
     */
    public void setProgressContentListener(ProgressContentListener contentListener) {
        mContentListener = contentListener;
    }

}
