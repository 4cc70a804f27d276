/*
 * Turns a stream of HttpResult envelopes into their payloads. Subscription and unsubscription run
 * on the computation scheduler, and a code other than 200 or null data becomes an error. Every
 * error, including upstream ones, passes through ExceptionEngine.handleException, and results
 * arrive on the Android main thread.
 */
package com.torlalia.mvvmlibrary.lib_mvvm.net.Transformer;

import com.torlalia.mvvmlibrary.lib_mvvm.net.exception.ExceptionEngine;
import com.torlalia.mvvmlibrary.lib_mvvm.net.exception.NullDataException;
import com.torlalia.mvvmlibrary.lib_mvvm.net.exception.ServerException;
import com.torlalia.mvvmlibrary.lib_mvvm.net.model.HttpResult;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class DefaultTransformer<T> implements ObservableTransformer<HttpResult<T>, T> {


    /**
     * Raw-typed, so one instance is cast to serve any T; the transformer keeps no per-type state.
     */
    private static DefaultTransformer instance;

    /**
     * Returns a new transformer on each call, unlike getInstance.
     */
    public static <T> DefaultTransformer<T> create() {
        return new DefaultTransformer<>();
    }

    /**
     * Lazy shared instance, created inside the class lock only after a second null check.
     */
    public static <T> DefaultTransformer<T> getInstance() {
        if (instance == null) {
            synchronized (DefaultTransformer.class) {
                if (instance == null) {
                    instance = new DefaultTransformer();
                }

            }
        }

        return instance;
    }

    @Override
    public ObservableSource<T> apply(Observable<HttpResult<T>> upstream) {

        // Because of observeOn at the end, downstream subscribers run on the main thread.
        return upstream.subscribeOn(Schedulers.computation())
                .unsubscribeOn(Schedulers.computation())
                .map(new Function<HttpResult<T>, T>() {
                    private String trace_id = "";
                    @Override
                    public T apply(HttpResult<T> data) throws Exception {

                        int code = data.getCode();
                        // For example, code 401 with msg "expired" throws
                        // ServerException("expired", 401), and it reaches subscribers only after
                        // ExceptionEngine converts it.
                        if (code != 200) {
                            // 非 200 时将错误信息和错误码作为服务端异常抛出
                            throw new ServerException(data.getMsg(),code);
                        }

                        // 获取Data
                        T t = data.getData();
                        if (t == null) {
                            // A 200 response whose data is null still counts as a failure, not an
                            // empty success.
                            throw new NullDataException();
                        }

                        return t;
                    }
                })
                .onErrorResumeNext(e -> {
                    e.printStackTrace();
                    // Replaces the error with the converted one, so subscribers see
                    // ExceptionEngine's result rather than the raw exception.
                    return Observable.error(ExceptionEngine.handleException(e));
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

}
