/*
 * Uploads one local file, with optional extra form fields, as a multipart POST, and reports
 * progress and a single outcome to a listener. The constructor splits the url into base and path
 * and starts the request at once. getMultipartBody turns a JSON object string into text parts and
 * adds the file part, whose type is picked by getMimeType. The response text is read on the io
 * thread and passed to success on the main thread. Errors become a short message through the same
 * success call, with false.
 */
package com.torlalia.commonlibrary.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.torlalia.mvvmlibrary.lib_mvvm.base.interfaces.ProgressListener;
import com.torlalia.mvvmlibrary.lib_mvvm.net.RetrofitBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public class FileUploadFun {
    private UploadListener listener;
    private int percentage;

    public FileUploadFun(String uploadUrl, String params, String filePath, UploadListener listener) {
        this.listener = listener;
        Uri uri = Uri.parse(uploadUrl);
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
        // The upload starts from the constructor, so creating the object is the only call needed.
        uploadFile(baseUrl, path, params, filePath);
    }

    private void uploadFile(String baseUrl, String path, String params, String filePath) {
        // 建立一个Retrofit对象
        RetrofitBuilder retrofitBuilder = RetrofitBuilder.getRetrofitBuilder();
        retrofitBuilder.setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(long progress, long total, boolean done) {
                LogUtil.e("progress=" + percentage);
                // Same percentage rule as the download: 300 of 1200 gives 25, and an unknown
                // total (-1 or 0) gives no report.
                if (total <= 0) {
                    return;
                }
                percentage = (int) ((float) progress / total * 100);
                // Unlike the download, progress goes straight to the listener from the progress
                // callback and is not posted to the main thread.
                if (listener != null) {
                    listener.progress(percentage);
                }
            }

        });
        OkHttpClient.Builder httpClientBuilder = retrofitBuilder.getDefaultUploadHttpClient();
        Retrofit retrofit = retrofitBuilder.get(httpClientBuilder, baseUrl).build();
        // 创建接口服务对象
        ApiServer apiServer = retrofit.create(FileUploadFun.ApiServer.class);
        // 发起请求
        MultipartBody body = getMultipartBody(filePath, params);
        // The whole form is built before the request starts. OkHttp reads the file itself only
        // when the body is written.
        Observable<ResponseBody> call = apiServer.upload(path, body);
        call.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .doOnNext(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody responseBody) throws IOException {
                        // contentLength is -1 when unknown, so only an explicit 0 uses the
                        // fallback text and reports failure. The body is read here on the io
                        // thread; the listener is called on the main thread, like failures.
                        final long length = responseBody.contentLength();
                        final String resMsg = length != 0 ? responseBody.string() : "上传失败";
                        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.success(length != 0, resMsg);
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
                        // A failed request reaches the listener through success with false, so one
                        // method carries both outcomes.
                        String errorMsg = getErrorMsg(e);
                        if (listener != null) {
                            listener.success(false, errorMsg);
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
        // Same mapping as the download, with messages that say the upload failed.
        if (e instanceof UnknownHostException) {
            msg = "请打开网络，文件上传失败";
        } else if (e instanceof SocketTimeoutException) {
            msg = "请求超时，文件上传失败";
        } else if (e instanceof ConnectException) {
            msg = "连接失败，文件上传失败";
        } else {
            msg = "文件上传失败";
        }
        return msg;
    }

    /**
     * Parts are added in order: each JSON field as a text part, then the file under the form name
     * file.
     */
    public MultipartBody getMultipartBody(String path, String params) {
        File file = new File(path);

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        //解析媒体类型
        MediaType fileType = MediaType.parse(getMimeType(path));
        //设置请求头信息
        StringBuffer disposition = new StringBuffer("form-data; name=\"");
        disposition.append("file").append("\"; filename=\"");
        String fileName = file.getName();
        try {
            // The file name is URL-encoded for the header, so my file.txt becomes my+file.txt.
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run.
            fileName = URLEncoder.encode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        disposition.append(fileName + "\"");
        try {
            // Empty or null params add no text parts. getString turns non-string values into text.
            // If params is not valid JSON or fails partway through, the exception is swallowed,
            // parts already added stay, and the file part is still added.
            if (!TextUtils.isEmpty(params)) {
                JSONObject jsonObject = new JSONObject(params);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    builder.addFormDataPart(key, value);
                }
            }
        } catch (Exception e) {
        }

        // The header is built by hand so that Content-Disposition carries the encoded filename;
        // the part's content type comes from the body's media type.
        Headers headers = Headers.of("Content-Disposition", disposition.toString());
        builder.addPart(headers, RequestBody.create(fileType, file));
        return builder.build();
    }

    /**
     * 根据文件的后缀名获取MIME类型
     *
     * @param path 文件路径
     * @return MIME类型，未知时为 application/octet-stream
     */
    private String getMimeType(String path) {
        // The extension keeps its dot and is lowercased, so a.PNG is looked up as .png. The dot is
        // searched for in the whole path, and a dot found only at index 0 counts as none.
        int index = path.lastIndexOf(".");
        if (index > 0) {
            String extension = path.substring(index, path.length()).toLowerCase(Locale.getDefault());
            if (MyMimeMap.getMimeMap().containsKey(extension)) {
                return MyMimeMap.getMimeMap().get(extension);
            }
        }
        return "application/octet-stream";
    }

    /**
     * progress receives 0 to 100. success receives the response text when true and a short message
     * when false.
     */
    public interface UploadListener {
        void progress(int progress);

        void success(boolean success, String msg);
    }

    /**
     * Retrofit service for the POST. encoded keeps the path's slashes and escapes as given, and
     * the body is the multipart form.
     */
    public interface ApiServer {
        @Streaming
        @POST("{path}")
        Observable<ResponseBody> upload(@Path(encoded = true, value = "path") String path, @Body RequestBody file);
    }

}
