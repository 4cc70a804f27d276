/*
 * Sets up the X5 WebView kernel through `QbSdk`. It allows kernel download over mobile data,
 * registers a listener that only logs download and install progress, and starts environment
 * initialization. `isPreSuccess` becomes true once view initialization finishes. The context is
 * kept in a static field so `mCallBack` can reset the kernel and call `initX5WebView` again. A
 * helper also checks the device manufacturer.
 */
package com.torlalia.commonlibrary.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsListener;

public class X5WebViewUtils {

    /**
     * Set true in `onViewInitFinished` whether the X5 kernel or the system kernel loaded; it stays
     * false until that callback runs.
     */
    public static boolean isPreSuccess=false;
    private  static Context context;
    private  static int retryCount=3;
    public static void initX5WebView(Context mContext){
        context=mContext;//重新初始化内核时使用

        QbSdk.setDownloadWithoutWifi(true);//非wifi下载内核

        //x5内核初始化接口
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                // x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                Log.e("TAG", "内核加载+" + isX5Core);
                isPreSuccess=true;
            }

            @Override
            public void onCoreInitFinished() {
                Log.e("TAG","内核加载完毕");
            }
        };

        //x5内核下载监听
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) {
            }

            @Override
            public void onInstallFinish(int i) {
                Log.e("TAG", "onInstallFinish: 内核下载成功");
            }

            @Override
            public void onDownloadProgress(int progress) {
                Log.e("TAG", "onDownloadProgress: "+progress );
            }
        });

        // The `needDownload` result is only logged and is not used otherwise.
        Log.e("TAG", "onCreate: "+ TbsDownloader.needDownload(context, TbsDownloader.DOWNLOAD_OVERSEA_TBS));
        QbSdk.initX5Environment(context, cb);

    }

    //内核加载失败时删除已下载的内核并重新初始化
    private static X5CallBack mCallBack=new X5CallBack() {
        @Override
        public void callBack(boolean isSuccess) {
            Log.e("TAG", "回调内核加载+" + isSuccess);
            // On failure with retries left, the downloaded kernel is deleted and initialization
            // reruns with the saved context. On success, `retryCount` goes back to 3.
            if(!isSuccess){
                if(retryCount>0){
                    QbSdk.reset(context);//删除已经下载的内核
                    X5WebViewUtils.initX5WebView(context);
                }
            }else{
                retryCount=3;
            }
        }
    };

    //是否是vivo手机
    public static boolean isVivo() {
        String manufacturer = android.os.Build.MANUFACTURER;//手机品牌
        if(manufacturer == null || manufacturer.length() <= 0){//为空时返回false
            return false;
        }
        // Lower-casing makes the match case-insensitive. The switch has one case, so every other
        // manufacturer returns false.
        manufacturer = manufacturer.toLowerCase();

        Log.i("manufacturer","initView: "+manufacturer);
        switch (manufacturer){
            case "vivo":
                return true;
        }
        return false;
    }

    public interface X5CallBack{
        void callBack(boolean isSuccess);
    }

}
