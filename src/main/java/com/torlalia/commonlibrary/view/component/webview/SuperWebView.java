/*
 * FrameLayout around an X5 WebView that it builds on demand. initWebView creates and configures
 * the view once; before that, loadUrl and addJavascriptInterface do nothing. Page start, error and
 * finish callbacks are folded into a success or fail call on OnLoadChangeListener, along with page
 * titles. File chooser and full-screen video events go to the NativeWebClient. Both listeners are
 * read when each event fires, so they can be set before or after initWebView.
 */
package com.torlalia.commonlibrary.view.component.webview;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 包装X5 WebView：创建并设置 WebView，把标题、加载结果、文件选择和全屏视频事件交给页面
 */
public class SuperWebView extends FrameLayout {
    private WebView webView;
    private OnLoadChangeListener onLoadChangeListener;
    private NativeWebClient nativeWebClient;
    /**
     * Cleared at each page start and set by any error, so the finish callback reports the outcome
     * of the latest load.
     */
    private boolean loadFailed;

    public interface OnLoadChangeListener {
        void onLoadTitleStr(String title);

        void onLoadSuccess();

        void onLoadFail();
    }

    public SuperWebView(Context context) {
        super(context);
    }

    public SuperWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 创建 WebView，返回X5内核是否可用（不可用时使用系统内核）
     */
    public boolean initWebView() {
        // Later calls reuse the existing view and only re-check the kernel state.
        if (webView == null) {
            webView = new WebView(getContext());
            addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(true);
            // A wide viewport with overview mode lays pages out at their declared width and zooms
            // out to fit the screen.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                    loadFailed = false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (onLoadChangeListener == null) {
                        return;
                    }
                    // The outcome is reported at finish time rather than when the error arrives.
                    if (loadFailed) {
                        onLoadChangeListener.onLoadFail();
                    } else {
                        onLoadChangeListener.onLoadSuccess();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    loadFailed = true;
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    if (onLoadChangeListener != null) {
                        onLoadChangeListener.onLoadTitleStr(title);
                    }
                }

                @Override
                public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                    // Returning false tells the web view the request is unhandled, so file inputs
                    // get nothing without a NativeWebClient.
                    if (nativeWebClient == null) {
                        return false;
                    }
                    nativeWebClient.onShowFileChooser(view, valueCallback, fileChooserParams);
                    // Returning true hands ownership of valueCallback to the NativeWebClient.
                    return true;
                }

                @Override
                public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
                    // Without a NativeWebClient the full-screen request is ignored.
                    if (nativeWebClient != null) {
                        nativeWebClient.onShowCustomView(view, callback);
                    }
                }

                @Override
                public void onHideCustomView() {
                    if (nativeWebClient != null) {
                        nativeWebClient.onHideCustomView();
                    }
                }
            });
        }
        // Reports whether the X5 core is initialised at call time; the view is created either way.
        return QbSdk.isTbsCoreInited();
    }

    public void loadUrl(String url) {
        if (webView != null) {
            // Does nothing until initWebView has run.
            webView.loadUrl(url);
        }
    }

    public WebView getWebview() {
        // Null before initWebView.
        return webView;
    }

    public void addJavascriptInterface(Object object, String name) {
        if (webView != null) {
            // Ignored before initWebView; the object is exposed only to pages loaded after this
            // call.
            webView.addJavascriptInterface(object, name);
        }
    }

    public void setOnLoadChangeListener(OnLoadChangeListener onLoadChangeListener) {
        this.onLoadChangeListener = onLoadChangeListener;
    }

    public void setNativeWebClient(NativeWebClient nativeWebClient) {
        this.nativeWebClient = nativeWebClient;
    }
}
