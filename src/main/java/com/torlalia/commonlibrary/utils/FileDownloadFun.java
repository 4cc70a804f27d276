/*
 * Downloads one url into app storage and reports size, progress, failure and success to a
 * listener, normally the manager. Construction alone starts the work: the url is split into a
 * Retrofit base and path, and the save name is rebuilt with the manager's path rule. An RxJava
 * request then streams the body on the io thread into FileUtil.saveFile. Progress and content
 * length arrive through callbacks set on RetrofitBuilder; these update percentage and fileSize and
 * post the listener calls to the main thread. The manager reads those two fields to bring late
 * listeners up to date.
 */
package com.torlalia.commonlibrary.utils;

import android.content.Context;
import android.net.Uri;

import com.torlalia.mvvmlibrary.lib_mvvm.base.interfaces.ProgressContentListener;
import com.torlalia.mvvmlibrary.lib_mvvm.base.interfaces.ProgressListener;
import com.torlalia.mvvmlibrary.lib_mvvm.net.RetrofitBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public class FileDownloadFun {

    private DownloadListener listener;
    private String downloadUrl;
    private Context context;
    /**
     * Last computed percent, 0 until the first progress callback with a known length. It is
     * written from the progress callback and read by the manager.
     */
    private int percentage;
    /**
     * Replaced in analysisFileUrl by the relative save path from creatFilePath, which is the name
     * saveFile receives.
     */
    private String fileName;
    /**
     * Formatted size text, null until a positive content length arrives; the manager checks for
     * null before replaying it.
     */
    private String fileSize;

    /**
     * 下载构造函数 传递：上下文、下载地址、文件名
     *
     * @param context     上下文
     * @param downloadUrl 下载地址
     * @param fileName    文件名
     * @param listener    下载回调
     */
    public FileDownloadFun(Context context, String downloadUrl, String fileName, DownloadListener listener) {
        this.downloadUrl = downloadUrl;
        this.listener = listener;
        this.context = context;
        this.fileName = fileName;
        // The download is started before the constructor returns.
        analysisFileUrl(downloadUrl);
    }

    public int getPercentage() {
        return percentage;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * 解析下载地址，筛分出Retrofit 所需的BaseUrl 后缀地址
     *
     * @param downloadUrl 完整的下载地址
     */
    private void analysisFileUrl(String downloadUrl) {
        Uri uri = Uri.parse(downloadUrl);
        //获取协议(http/https)
        String scheme = uri.getScheme();
        //获取域名
        String host = uri.getHost();
        //后缀路径
        String path = uri.getPath();
        // 获取BaseUrl
        String baseUrl = scheme + "://" + host;
        //获取端口port
        int port = uri.getPort();
        if (port > 0) {
            baseUrl += ":" + port;
        }
        // Uses the same rule as the manager's getFilePath, so the file name matches what the
        // manager checks for on disk.
        fileName = FileDowloadManger.getInstance().creatFilePath(downloadUrl, fileName);
        downloadFile(baseUrl, path, fileName, uri);

    }

    /**
     * 下载 文件 方法，通过retrofit 返回值为下载流，进入dopNext()方法
     *
     * @param baseUrl  解析后-Retrofit 所需的BaseUrl 部分 https://www.baidu.com
     * @param path     解析后-Retrofit 所需的除Basurl 外的后缀路径部分 aa/ab/ac
     * @param fileName 文件名 文件名称.xxx
     * @param uri      完整下载地址解析后的Uri，用于追加查询参数
     */
    private void downloadFile(String baseUrl, String path, String fileName, Uri uri) {
        // 建立一个Retrofit对象
        RetrofitBuilder retrofitBuilder = RetrofitBuilder.getRetrofitBuilder();
        retrofitBuilder.setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(long progress, long total, boolean done) {
                // 下载进度
                LogUtil.i("progress=" + percentage);
                // Example: 512 of 2048 bytes gives 25. Without a known length (total -1 or 0)
                // there is no percentage to report.
                if (total <= 0) {
                    return;
                }
                // The cast truncates, so 2047 of 2048 gives 99 and only the last byte brings 100.
                percentage = (int) ((float) progress / total * 100);
                // Reported on the main thread, like the failure.
                AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.progress(downloadUrl, percentage);
                        }
                    }
                });
            }

        });
        retrofitBuilder.setProgressContentListener(new ProgressContentListener() {
            @Override
            public void contentInfo(long contentLength, MediaType contentType) {
                // An unknown length of -1 leaves fileSize null and sends no size event.
                if (contentLength > 0) {
                    fileSize = FileUtil.getDataSize(contentLength);
                    AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.getFileSize(downloadUrl, fileSize);
                            }
                        }
                    });
                }
            }
        });
        OkHttpClient.Builder httpClientBuilder = retrofitBuilder.getDefaultHttpClient();
        // 将下载地址中的查询参数追加到请求地址上
        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl.Builder urlBuilder = request.url().newBuilder();
                // This is the only place the query is restored, since only the path is passed to
                // the download call.
                if (uri.getQuery() != null) {
                    // The query is passed on as it was written, still encoded, repeated names kept.
                    urlBuilder.encodedQuery(uri.getEncodedQuery());
                }
                HttpUrl url = urlBuilder.build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        });
        // The base url carries the scheme, host and port; Retrofit resolves the path, with its
        // leading slash, against it.
        Retrofit retrofit = retrofitBuilder.get(httpClientBuilder, baseUrl).build();
        // 创建接口服务对象
        ApiServer apiServer = retrofit.create(FileDownloadFun.ApiServer.class);
        // 发起请求
        Observable<ResponseBody> call = apiServer.download(path);
        // The file is saved on the io thread, so disk writes stay off the main thread; success is
        // then reported on the main thread. An exception thrown from saveFile ends in onError and
        // so in downloadFail.
        call.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .doOnNext(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody responseBody) {
                        //保存文件
                        final String filePath = FileUtil.saveFile(context, responseBody, fileName);
                        // Success is posted only after saveFile has returned, carrying the path it
                        // gave back.
                        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.downloadSuccess(downloadUrl, filePath);
                                }
                            }
                        });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {

                    /***请求异常**/
                    @Override
                    public void onError(Throwable e) {
                        // Failures from the request or from saving arrive here on the main thread;
                        // the listener gets a short message instead of the exception.
                        String errorMsg = getErrorMsg(e);
                        if (listener != null) {
                            listener.downloadFail(downloadUrl, errorMsg);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ResponseBody files) {
                    }
                });

    }

    private String getErrorMsg(Throwable e) {
        String msg;
        // Each of the three network exceptions has its own message. Any other throwable, such as
        // an HTTP error status or a save failure, gets the general one.
        if (e instanceof UnknownHostException) {
            msg = "请打开网络";
        } else if (e instanceof SocketTimeoutException) {
            msg = "请求超时";
        } else if (e instanceof ConnectException) {
            msg = "网络连接失败";
        } else {
            msg = "发生异常";
        }
        return msg;
    }


    /**
     * Retrofit service for the GET. encoded keeps the path's slashes and escapes as given, and
     * Streaming lets saveFile read the body as a stream rather than as a buffered whole.
     */
    public interface ApiServer {
        @Streaming
        @GET("{fileName}")
        Observable<ResponseBody> download(@Path(value = "fileName", encoded = true) String fileName);

    }

    /**
     * Events for one url; FileDownloadFun posts each of them to the main thread, and the manager
     * both receives them and passes them on.
     */
    public interface DownloadListener {
        void progress(String url, int progress);

        void getFileSize(String downloadUrl, String fileSize);

        void downloadFail(String url, String msg);

        void downloadSuccess(String url, String filePath);
    }

}
