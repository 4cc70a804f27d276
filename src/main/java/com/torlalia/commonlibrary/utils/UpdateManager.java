/*
 * Checks a server for the newest version of an app and, when needed, downloads the new APK with a
 * progress dialog and then starts its install. The single shared instance holds the base URL that
 * `init` sets; call `init` before `checkUpdate` or `showDownloadDialog`, because both build
 * Retrofit with it. `checkUpdate` fetches version info and hands it to `showNoticeDialog`, which
 * either returns it through `UICallBack` or shows a prompt. The prompt's agree path calls
 * `showDownloadDialog`. `mHandler` carries download progress into `downloadDialog` on the main
 * thread.
 */
package com.torlalia.commonlibrary.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.torlalia.commonlibrary.jsbridge.bean.AppVersionInfo;
import com.torlalia.commonlibrary.view.component.UpdateView;
import com.torlalia.mvvmlibrary.lib_mvvm.base.interfaces.ProgressListener;
import com.torlalia.mvvmlibrary.lib_mvvm.net.RetrofitBuilder;
import com.torlalia.mvvmlibrary.lib_mvvm.net.model.HttpResult;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public class UpdateManager {

    private String baseUrl;
    private static UpdateManager instance;
    protected ProgressDialog loadingDialog;
    private ProgressDialog downloadDialog;

    private String saveFilePath;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    private UpdateManager() {
    }

    /**
     * Bound to the main looper, so `setProgress` runs on the UI thread. `msg.obj` must be an
     * Integer percentage, as `onProgress` sends. Messages that arrive after `disDialog` has nulled
     * the dialog are dropped.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int progress = (int) msg.obj;
            if (downloadDialog != null) {
                downloadDialog.setProgress(progress);
            }
        }
    };

    public void init(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void checkUpdate(final Context context, final boolean showDialog) {
        // Uses the app's own code and version name with no callback, so the result is shown only
        // through dialogs.
        checkUpdate(context, showDialog, AppUtils.appCode, AppUtils.getVersionName(context), null);
    }

    /**
     * 检查更新
     *
     * @param context 上下文
     */
    public void checkUpdate(final Context context, final boolean showDialog, String appCode, final String currentVersionName, final UICallBack uiCallBack) {
        // The loading dialog appears only when a result will be reported and the context is an
        // Activity, since a `ProgressDialog` needs an activity window.
        if ((showDialog || uiCallBack != null) && context instanceof Activity) {
            showLoadingDialog(context,"网络请求中");
        }
        // The request runs on the io scheduler and results come back on the main thread, so the
        // handlers below can touch dialogs and toasts.
        RetrofitBuilder.getInstance(baseUrl).build()
                .create(ApiServer.class)
                .checkUpdate(appCode, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HttpResult<AppVersionInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(HttpResult<AppVersionInfo> data) {
                        loadingDialogCancel();
                        // When the response has no data, the loading dialog closes and nothing
                        // else happens; the callback is not invoked.
                        if (data.getData() != null) {
                            // A null current version skips the comparison and the prompt and goes
                            // straight to the download.
                            if (currentVersionName == null) {
                                showDownloadDialog(context, data.getData().getAndroidFileUrl());
                            } else {
                                showNoticeDialog(context, data.getData(), showDialog, currentVersionName, uiCallBack);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialogCancel();
                        if (uiCallBack != null) {
                            // On failure the callback receives the string "fail" instead of an
                            // `AppVersionInfo`.
                            uiCallBack.callback("fail");
                        }
                        if (showDialog) {
                            Toast.makeText(context, "网络开小差了，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 版本弹窗弹框展示
     */
    private void showNoticeDialog(final Context context, final AppVersionInfo versionInfo,
                                  boolean showDialog, String currentVersionName, final UICallBack uiCallBack) {
        // A tips-style prompt is shown only when the server flags a tips update and
        // `versionComparison` returns exactly 1. Otherwise, with `showDialog` false the callback
        // gets the info and no dialog appears; with `showDialog` true a plain dialog is still
        // shown. Example: tips flag false, `showDialog` false → callback only.
        boolean isTipsUpdate = false;
        if (!versionInfo.isItTipsUpdate() ||
            AppUtils.versionComparison(versionInfo.getVersionCode(), currentVersionName) != 1) {
            if (!showDialog) {
                if (uiCallBack != null) {
                    uiCallBack.callback(versionInfo);
                }
                return;
            }
        } else {
            isTipsUpdate = true;
        }

        final UpdateView updateView = new UpdateView(context,
                versionInfo.getVersionCode(), isTipsUpdate, versionInfo.isItForceUpdate());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(updateView.getView());
        // The dialog is created before the listener is set, so both listener paths can dismiss it.
        final AlertDialog alertDialog = builder.create();
        updateView.setListener(new UpdateView.UpdateListener() {
            @Override
            public void onRefuse() {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                if (uiCallBack != null) {
                    uiCallBack.callback(versionInfo);
                }
            }

            @Override
            public void onAgree(boolean isUpdate) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                // Declining here reports to the callback the same way `onRefuse` does.
                if (isUpdate) {
                    showDownloadDialog(context, versionInfo.getAndroidFileUrl());
                } else {
                    if (uiCallBack != null) {
                        uiCallBack.callback(versionInfo);
                    }
                    return;
                }
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        // A forced update cannot be dismissed with the back key, and outside touches never dismiss
        // the dialog.
        alertDialog.setCancelable(!versionInfo.isItForceUpdate());
        alertDialog.show();
        // These window changes are made after `show()` so they apply to the displayed window: a
        // transparent background, a width of 270 dp converted to pixels, and a height that wraps
        // the content.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().setLayout(ScreenUtils.dip2px(context,270), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void showDownloadDialog(Context context, String fileUrl) {
        // Replaces any previous `downloadDialog`. Progress runs from 0 to 100, the empty number
        // format hides the counts, and the dialog cannot be cancelled, so only `disDialog` closes
        // it.
        downloadDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
        downloadDialog.setTitle("下载中...");
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setProgressNumberFormat("");
        downloadDialog.setCancelable(false);
        downloadDialog.setMax(100);
        downloadDialog.show();

        RetrofitBuilder retrofitBuilder = RetrofitBuilder.getRetrofitBuilder();
        // The listener is set on the builder before `get(baseUrl).build()`, so the Retrofit
        // instance built from it reports progress here.
        retrofitBuilder.setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(long currentBytesCount, long totalBytesCount, boolean done) {
                // An unknown length (-1 or 0) gives no percentage.
                if (totalBytesCount <= 0) {
                    return;
                }
                Message message = mHandler.obtainMessage();
                // Float division keeps the fraction. For example, 2,500,000 of 10,000,000 bytes
                // gives 0.25 × 100 = 25; integer division would give 0.
                message.obj = ((int) ((float) currentBytesCount / totalBytesCount * 100));
                mHandler.sendMessage(message);
            }
        });
        Retrofit retrofit = retrofitBuilder.get(baseUrl).build();
        ApiServer apiService = retrofit.create(ApiServer.class);
        // The file name is the last segment after '/'. For example, ".../files/app.apk" gives
        // "app.apk". With no '/' or a '/' only at index 0, the name stays "temp.apk".
        int indexStart = fileUrl.lastIndexOf("/");
        String fileName = "temp.apk";
        if (indexStart > 0) {
            fileName = fileUrl.substring(indexStart + 1);
        }
        // Effectively final copy so the anonymous `Consumer` can capture it.
        String finalFileName = fileName;
        // The streamed body is written to disk in `doOnNext` on an io thread, before the switch to
        // the main thread. `onComplete` then reads `saveFilePath`, which was set in that step.
        apiService.download(fileUrl, fileName).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody responseBody) throws Throwable {
                        saveFilePath = FileUtil.saveFile(context, responseBody, finalFileName);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ResponseBody downloadModel) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        disDialog();
                        Toast.makeText(context, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        disDialog();
                        context.startActivity(FileUtil.getApkFileIntent(context, new File(saveFilePath)));
                    }
                });
    }

    /**
     * The field is nulled only when the dialog was still showing.
     */
    private void disDialog() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
    }

    /**
     * Reuses an existing dialog (showing it again if hidden); otherwise it creates one with an
     * empty title and the given message.
     */
    public void showLoadingDialog(Context context,String message) {
        if (loadingDialog != null) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            loadingDialog = ProgressDialog.show(context, "", message);

            Point point = new Point();
            loadingDialog.getWindow().getWindowManager().getDefaultDisplay().getSize(point);
            int width = point.x;

            WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
            lp.alpha = 0.8f; //透明度
            lp.gravity = Gravity.CENTER;
            // The dialog is two-thirds of the display width; for example, 1080 px gives 720.
            // `alpha` fades the dialog itself and `dimAmount` darkens what lies behind it.
            lp.width = (int) (width / 1.5);
            lp.dimAmount = 0.5f;
            loadingDialog.getWindow().setAttributes(lp);
            loadingDialog.setCancelable(true);
        }
    }

    public void loadingDialogCancel() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
            // Nulling here makes the next `showLoadingDialog` build a new dialog for whatever
            // context it receives.
            loadingDialog = null;
        }
    }

    public interface ApiServer {
        @GET("applicationVersion/getVersionByAppCode")
        Observable<HttpResult<AppVersionInfo>> checkUpdate(@Query("appCode") String appCode, @Query("type") int type);

        /**
         * 用于从服务器下载APK
         */
        @GET("version/download")
        @Streaming
        Observable<ResponseBody> download(@Query("url") String url, @Query("fileName") String fileName);
    }
}
