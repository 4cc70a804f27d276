/*
 * Hooks a page implements to handle a web view's file picker and full-screen video requests;
 * SuperWebView forwards the matching WebChromeClient calls here.
 */
package com.torlalia.commonlibrary.view.component.webview;

import android.net.Uri;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * 网页的文件选择与全屏视频事件，由页面实现
 */
public abstract class NativeWebClient {

    /**
     * SuperWebView has already told the web view the request is handled, so the implementer must
     * eventually pass a result, or null on cancel, to valueCallback.
     */
    public abstract void onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams);

    public abstract void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback);

    public abstract void onHideCustomView();
}
