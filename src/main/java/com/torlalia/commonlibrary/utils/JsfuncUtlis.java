/*
 * Page actions shared by the JS bridge: dialing, WebView back navigation and closing the activity.
 */
package com.torlalia.commonlibrary.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.tencent.smtt.sdk.WebView;

/**
 * js功能的公共操作
 */
public class JsfuncUtlis {

    /**
     * 拨号
     */
    public static void goCallPhone(Context context, String tel) {
        // ACTION_DIAL opens the dialer with the number filled in but places no call, so no call
        // permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 网页能回退则回退，否则关闭页面
     */
    public static void back(final FragmentActivity activity, final WebView webView) {
        // Posted to the UI thread because the WebView must be used there, which lets this be
        // called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    activity.finish();
                }
            }
        });
    }

    /**
     * 关闭页面
     */
    public static void close(FragmentActivity activity) {
        activity.finish();
    }
}
