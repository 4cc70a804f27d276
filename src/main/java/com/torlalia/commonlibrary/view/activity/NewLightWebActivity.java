/*
 * Shows a web page in a SuperWebView inside an activity with an optional toolbar, set up from
 * intent extras that onCreate reads before it looks up the views. Loading runs in two steps
 * through webviewHandle. MSG_INIT_UI initialises the web view, registers a JsInterface under the
 * name "icome", turns on hardware acceleration and then posts MSG_OPEN_URL, which loads mUrl. Page
 * scripts reach the activity through mHandler, whose numbered messages change the toolbar,
 * padding, status bar, back handling and scanning. Results from NFC, the scanner, the file chooser
 * and permission requests go back to the page through jsInterface.
 */
package com.torlalia.commonlibrary.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.torlalia.commonlibrary.R;
import com.torlalia.commonlibrary.constant.ArouterUrl;
import com.torlalia.commonlibrary.constant.PerssionCode;
import com.torlalia.commonlibrary.httpserve.HttpService;
import com.torlalia.commonlibrary.jsbridge.JsConstants;
import com.torlalia.commonlibrary.jsbridge.JsInterface;
import com.torlalia.commonlibrary.jsbridge.bean.UIEventJsBean;
import com.torlalia.commonlibrary.jsbridge.device.MediaWebViewJsFun;
import com.torlalia.commonlibrary.utils.BleUtils;
import com.torlalia.commonlibrary.utils.MyPermissUtils;
import com.torlalia.commonlibrary.utils.NfcUtils;
import com.torlalia.commonlibrary.utils.ScreenUtils;
import com.torlalia.commonlibrary.utils.StatusBarCompat;
import com.torlalia.commonlibrary.utils.URLSchemeService;
import com.torlalia.commonlibrary.utils.UpdateManager;
import com.torlalia.commonlibrary.view.component.webview.NativeWebClient;
import com.torlalia.commonlibrary.view.component.webview.SuperWebView;
import com.huawei.hms.ml.scan.HmsScan;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import org.greenrobot.eventbus.EventBus;

/**
 * 基础webactivity
 */
public class NewLightWebActivity extends BaseActivity implements View.OnClickListener {

    protected String mTitle;
    protected String mUrl;
    /**
     * Starts as white and is replaced by the "toolbarBgColor" extra; initScreenView passes it to
     * Color.parseColor, so it must be a colour string that method accepts.
     */
    protected String toolbarBgColor = defaultToolBarBgColor;
    protected boolean ignoreTaskRoot;
    protected boolean isFullScreen;
    /**
     * When true, findView schedules no loading, so nothing loads until startLoadingUrl is called.
     */
    protected boolean isHomePage;

    /**
     * Value of the "isHeader" extra that hides the toolbar; landscape mode sets isHeader to it as
     * well.
     */
    static public final String TITLE_BAR_GONE = "1";
    private final static String defaultToolBarBgColor = "#ffffff";

    private FrameLayout contentLayout;

    /**
     * Codes for webviewHandle; MSG_INIT_UI always posts MSG_OPEN_URL, so loading the URL always
     * comes after the web view is initialised.
     */
    public static final int MSG_OPEN_URL = 0;
    public static final int MSG_INIT_UI = 1;

    private View toolbar;
    private View toolBarLeftBtn;
    private TextView titleView;
    private View toolBarRightBtn;
    /**
     * When true, the left button and the back key finish the activity instead of walking web
     * history; set from the "isClose" extra and by mHandler message 13.
     */
    private boolean isClose;
    private boolean isPad;
    /**
     * When true, the back key finishes the activity once no script callback has taken it.
     */
    private boolean isSinglePage;

    /**
     * The toolbar is shown only when this is 1; the default of 0 from getInt hides it.
     */
    private int mShowToolbar;
    private SuperWebView mWebView;
    private String isLandScape;

    private JsInterface jsInterface;

    private String isHeader;
    /**
     * Script callback name set by mHandler message 17; while non-empty, the back key calls it
     * instead of going back or finishing.
     */
    private String android_back;
    /**
     * Created lazily by message 42; it holds a one-shot back callback and a global one that stays
     * until it is replaced.
     */
    private UIEventJsBean keyBackEventJsBean;

    /**
     * Pending file chooser callback; each path that answers it sets it back to null afterwards.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isPad = ScreenUtils.isPad(this) && ScreenUtils.isSupportPad;
        super.onCreate(savedInstanceState);

        // Extras must be read before findView, because findView runs initView and that reads
        // mTitle, isHeader, isFullScreen, mShowToolbar and toolbarBgColor, then schedules the load
        // of mUrl.
        setContentView(getLayoutRes());

        Bundle bundle = getIntent().getExtras();
        getBundleExtras(bundle);
        findView();

        StatusBarCompat.setAndroidNativeLightStatusBar(this, true);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads a tag id from the delivered intent and sends {"id": id} to the page. Any exception
        // is caught and printed, including the one thrown when jsInterface is still null because
        // MSG_INIT_UI has not run yet.
        try {
            String id = NfcUtils.readNFCId(intent);
            com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
            obj.put("id", id);
            jsInterface.callBackHtmlVaule(JsConstants.callBackHtmlName, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch is enabled again on each resume so that tags arrive through
        // onNewIntent.
        NfcUtils.enableForegroundDispatch(this);
        HttpService.startService(this, false);


        // A file chooser callback still pending at resume is answered with null and cleared.
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL.onReceiveValue(null);
            mUploadCallbackAboveL = null;
        }
    }

    /**
     * Layout used by onCreate; any layout returned here must contain every id that findView looks
     * up.
     */
    public int getLayoutRes() {


        return R.layout.activity_base_light_webview;
    }

    /**
     * Bound to the looper of the thread that creates the activity; it runs the staged web view
     * set-up.
     */
    private final Handler webviewHandle = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_OPEN_URL:
                    mWebView.loadUrl(mUrl);
                    break;
                case MSG_INIT_UI:
                    boolean isInit = mWebView.initWebView();
                    initJsInterface();
                    initHardwareAccelerate();
                    // Example: if initWebView returns true the URL loads after 10 ms, and if it
                    // returns false it loads after 1000 ms.
                    webviewHandle.sendEmptyMessageDelayed(MSG_OPEN_URL, isInit ? 10 : 1000);

                    break;
                default:
            }
        }
    };

    /**
     * With a null bundle every field keeps its default, and mUrl stays null.
     */
    public void getBundleExtras(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        isHeader = bundle.getString("isHeader");
        isLandScape = bundle.getString("isLandScape");
        // Landscape "1" also sets isHeader to "1", so initScreenView hides the toolbar.
        if (TextUtils.equals(isLandScape, "1")) {
            isHeader = "1";
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // "common_uri" falls back to the current mUrl, and the result is always passed through
        // URLSchemeService.buildurl.
        mUrl = bundle.getString("common_uri", mUrl);
        mUrl = URLSchemeService.buildurl(mUrl);
        mTitle = bundle.getString("common_title");
        ignoreTaskRoot = bundle.getBoolean("ignoreTaskRoot");
        mShowToolbar = bundle.getInt("showToolbar");
        isFullScreen = bundle.getBoolean("isfullscreen");
        isHomePage = bundle.getBoolean("isHomePage");
        toolbarBgColor = bundle.getString("toolbarBgColor", defaultToolBarBgColor);
        isClose = bundle.getBoolean("isClose", false);
        isSinglePage = bundle.getBoolean("isSinglePage", false);
    }

    private void findView() {

        contentLayout = this.findViewById(R.id.fl);
        toolbar = this.findViewById(R.id.light_act_toolbar);
        toolBarLeftBtn = this.findViewById(R.id.light_act_toolbar).findViewById(R.id.left_btn);

        toolBarRightBtn = this.findViewById(R.id.light_act_toolbar).findViewById(R.id.title_right_btn_container);
        titleView = this.findViewById(R.id.light_act_toolbar).findViewById(R.id.title_text);

        mWebView = findViewById(R.id.light_act_webview);


        // initView uses every view found above, so it must run after these lookups.
        initView();

        // For a home page, loading is left to startLoadingUrl.
        if (!isHomePage) {
            webviewHandle.sendEmptyMessageDelayed(MSG_INIT_UI, 10);
        }


    }

    /**
     * Replaces mUrl as given, without buildurl, and reruns the whole MSG_INIT_UI sequence. Each
     * call therefore initialises the web view again and registers a new JsInterface, then asks
     * UpdateManager to check for updates.
     */
    public void startLoadingUrl(String url) {
        this.mUrl = url;
        Log.e("TAG", "mUrl" + mUrl);
        webviewHandle.sendEmptyMessageDelayed(MSG_INIT_UI, 10);
        UpdateManager.getInstance().checkUpdate(this, false);

    }

    /**
     * Each call creates a new JsInterface that replaces the old one. It receives mHandler, so
     * calls from the page reach the activity as mHandler messages.
     */
    private void initJsInterface() {
        jsInterface = new JsInterface();
        jsInterface.setArguments(this, mHandler, mWebView.getWebview());
        mWebView.addJavascriptInterface(jsInterface, "icome");
    }

    public void initView() {

        toolBarLeftBtn.setOnClickListener(this);
        toolBarRightBtn.setOnClickListener(this);

        if (!TextUtils.isEmpty(mTitle)) {
            titleView.setText(mTitle);
        }
        initScreenView();

        // Keeps a reference to the web view's layout params; possiblyResizeChildOfContent changes
        // their height and then requests a layout.
        frameLayoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();

        mWebView.setOnLoadChangeListener(new SuperWebView.OnLoadChangeListener() {
            @Override
            public void onLoadTitleStr(String title) {
                // A title passed as an extra takes priority over the title the page reports.
                titleView.setText(TextUtils.isEmpty(mTitle) ? title : mTitle);

            }

            @Override
            public void onLoadSuccess() {
                // Result code 2 is set each time a page load succeeds.
                setResult(2);
            }

            @Override
            public void onLoadFail() {

            }
        });

        mWebView.setNativeWebClient(new NativeWebClient() {

            @Override
            public void onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // The stored callback is answered by success or by fail, and both clear it
                // afterwards.
                mUploadCallbackAboveL = valueCallback;
                // Only the first accepted MIME type is passed to openFile.
                String mimeType = fileChooserParams.getAcceptTypes()[0];
                MediaWebViewJsFun mediaWebViewJsFun = new MediaWebViewJsFun(NewLightWebActivity.this, new MediaWebViewJsFun.CallBack() {
                    @Override
                    public void success(Uri[] uris) {

                        mUploadCallbackAboveL.onReceiveValue(uris);
                        mUploadCallbackAboveL = null;

                    }

                    @Override
                    public void fail(String msg) {
                        mUploadCallbackAboveL.onReceiveValue(null);
                        mUploadCallbackAboveL = null;
                    }
                }, jsInterface);
                mediaWebViewJsFun.openFile(mimeType);

            }

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {

                showCustomView(view, customViewCallback);

            }

            @Override
            public void onHideCustomView() {

                hideCustomView();

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Left button: with isClose set it finishes at once. Otherwise it goes back in web
        // history, or, when there is no history, stops HttpService, unregisters from EventBus and
        // finishes. The right button always finishes.
        if (v.getId() == R.id.left_btn) {
            if (isClose == false) {
                if (mWebView.getWebview().canGoBack()) {

                    // LOAD_CACHE_ELSE_NETWORK is set before goBack so the previous page comes from
                    // the cache when it can.
                    mWebView.getWebview().getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    mWebView.getWebview().goBack();
                } else {
                    exitAPP();
                    finish();
                }
            } else {
                finish();
            }
        } else if (v.getId() == R.id.title_right_btn_container) {
            finish();

        }

    }


    /**
     * The top padding is removed only when the toolbar is hidden and either isFullScreen is set or
     * mShowToolbar is not 1. Example: with mShowToolbar 1 and isFullScreen false, hiding gives
     * fullScreen false, so the status-bar padding stays.
     */
    private void hideTitleBar(int visibility) {
        toolbar.setVisibility(visibility);
        boolean fullScreen = isFullScreen || mShowToolbar != 1 ? View.GONE == visibility : false;
        //隐藏后调整ContentFrame顶部距离，使其全屏
        initRootViewLayerParams(fullScreen);
    }

    /**
     * Runs on the main looper and handles the numbered messages posted to it, including those from
     * the JsInterface given this handler in initJsInterface.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    hideTitleBar(View.VISIBLE);
                    break;
                case 4:
                    hideTitleBar(View.GONE);
                    break;
                case 5:
                    setCloseVisibility(View.VISIBLE);
                    break;
                case 6:
                    setCloseVisibility(View.GONE);
                    break;
                case 8:
                    titleView.setText(msg.getData().getString("common_title"));
                    break;
                case 19:
                    // 扫码前先申请相机权限
                    if (MyPermissUtils.requestCamera(NewLightWebActivity.this)) {
                        // The scanner opens here only when requestCamera returns true; the
                        // CAMERACODE branch of onRequestPermissionsResult also opens it after a
                        // grant.
                        ARouter.getInstance().build(ArouterUrl.SCANCODE).navigation(NewLightWebActivity.this, SCAN_QR_CODE);
                    }
                    break;
                case 20:
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    // msg.obj must be the URL as a String; it is opened through a chooser.
                    Uri content_url = Uri.parse((String) msg.obj);
                    intent.setData(content_url);
                    startActivity(Intent.createChooser(intent, "请选择浏览器"));
                    break;
                case 11:
                    if (null != msg.obj && msg.obj instanceof String) {
                        String isFullScreen = (String) msg.obj;
                        // Only "1" removes the top padding; any other string puts back padding
                        // equal to the status bar height.
                        boolean fullScreen = "1".equals(isFullScreen);
                        initRootViewLayerParams(fullScreen);
                    }
                    break;
                case 17:
                    if (msg.obj instanceof String) {
                        android_back = (String) msg.obj;
                    }
                    break;
                case 12:
                    Bundle bundle = msg.getData();
                    if (null != bundle) {
                        String statusBackColor = bundle.getString("statusBarColor");
                        if (!TextUtils.isEmpty(statusBackColor)) {
                            // Color.parseColor throws IllegalArgumentException for a string it
                            // cannot parse.
                            contentLayout.setBackgroundColor(Color.parseColor(statusBackColor));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                getWindow().getDecorView().setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                            }

                        }
                        String textColor = bundle.getString("statusTextColor");
                        if (!TextUtils.isEmpty(textColor)) {
                            // "0" passes true to setAndroidNativeLightStatusBar, and any other
                            // non-empty value passes false.
                            if (textColor.equals("0")) {
                                StatusBarCompat.setAndroidNativeLightStatusBar(NewLightWebActivity.this, true);
                            } else {
                                StatusBarCompat.setAndroidNativeLightStatusBar(NewLightWebActivity.this, false);
                            }

                        }
                    }
                    break;
                case 13:
                    // arg1 equal to 1 sets isClose; any other value clears it.
                    if (msg.arg1 == 1) {
                        isClose = true;
                    } else {
                        isClose = false;
                    }
                    break;
                case 42:
                    Bundle keyCodeBundle = msg.getData();
                    // A message without "keyCode" returns without changing anything.
                    if (keyCodeBundle.getString("keyCode") == null) {
                        return;
                    }
                    if (keyCodeBundle.getString("keyCode").equals("system.InterceptKeycodeBack")) {
                        if (keyBackEventJsBean == null) {
                            keyBackEventJsBean = new UIEventJsBean();
                        }
                        // isGlobal chooses the global callback, which persists, over the one-shot
                        // callback, which backAction clears after use.
                        if (keyCodeBundle.getBoolean("isGlobal")) {
                            keyBackEventJsBean.setGlobalCallBack(keyCodeBundle.getString("callback"));
                        } else {
                            keyBackEventJsBean.setCallback(keyCodeBundle.getString("callback"));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void setCloseVisibility(int visibility) {
        toolBarRightBtn.setVisibility(visibility);
    }

    private void initScreenView() {

        // A header value of "1" or full-screen mode hides the toolbar and leaves the colours
        // alone. Otherwise the toolbar follows mShowToolbar, and toolbarBgColor paints the content
        // layout and the toolbar. On API 23 and above the layout also extends under the system
        // bars.
        if (!TextUtils.isEmpty(isHeader) && TITLE_BAR_GONE.equals(isHeader) || isFullScreen) {

            hideTitleBar(View.GONE);

        } else {
            if (mShowToolbar == 1) {
                hideTitleBar(View.VISIBLE);
            } else {
                hideTitleBar(View.GONE);
            }
            if (!TextUtils.isEmpty(toolbarBgColor)) {
                contentLayout.setBackgroundColor(Color.parseColor(toolbarBgColor));
                if (toolbar != null) {
                    toolbar.setBackgroundColor(Color.parseColor(toolbarBgColor));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }

        }
    }

    private void initHardwareAccelerate() {
        try {
            // Build.VERSION.SDK is a string; any exception while parsing it or setting the flag is
            // ignored.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
        }
    }

    private View mCustomView;
    private IX5WebChromeClient.CustomViewCallback mCustomViewCallback;
    private FrameLayout mFullscreenContainer;

    /**
     * Does nothing after onDestroy. If a custom view is already shown, the new one is refused by
     * calling its callback's onCustomViewHidden. Otherwise the view goes into a black holder on
     * the decor view, in landscape and full screen, and the callback is kept for hideCustomView.
     */
    private void showCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        if (mIsDestroy) {
            return;
        }
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        mFullscreenContainer = new FullscreenHolder(this);
        mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        decor.addView(mFullscreenContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mCustomView = view;
        setFullScreen(true, this);
        mCustomViewCallback = callback;
    }

    /**
     * Reverses showCustomView: switches to portrait, leaves full screen, removes the holder and
     * notifies the stored callback.
     */
    private void hideCustomView() {
        if (mCustomView == null || mIsDestroy) {
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setFullScreen(false, this);
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        mCustomViewCallback.onCustomViewHidden();
    }

    /**
     * Set in onDestroy; afterwards showCustomView and hideCustomView do nothing.
     */
    private boolean mIsDestroy;

    /**
     * Enabling sets FLAG_FULLSCREEN, FLAG_LAYOUT_IN_OVERSCAN and FLAG_LAYOUT_NO_LIMITS. Disabling
     * clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS but leaves the overscan flag set.
     */
    private void setFullScreen(boolean enable, Activity activity) {
        final android.view.WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        if (enable) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN;
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Black container for a custom view; it consumes every touch that reaches it, so those touches
     * do not pass to the views beneath.
     */
    static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        android_back = null;

        mIsDestroy = true;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled entirely by backAction, which always returns true, so the
        // default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return backAction();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Stops the HttpService started in onResume and unregisters this activity from EventBus.
     */
    private void exitAPP() {

        HttpService.stopService(this);
        EventBus.getDefault().unregister(this);

    }

    /**
     * Order: a one-shot script callback, then a global script callback, then finishing for
     * single-page or closing mode, then android_back, then web history, and finally finish.
     */
    private Boolean backAction() {
        //首先判断回调的键盘回退事件
        if (keyBackEventJsBean != null) {
            // The one-shot callback is cleared after it is called; the global one keeps catching
            // every back press.
            if (keyBackEventJsBean.getCallback() != null) {
                jsInterface.callBackHtml(keyBackEventJsBean.getCallback(), "");
                keyBackEventJsBean.setCallback(null);
                return true;
            } else if (keyBackEventJsBean.getGlobalCallBack() != null) {
                jsInterface.callBackHtml(keyBackEventJsBean.getGlobalCallBack(), "");
                return true;
            }
        }
        // Single-page mode, isClose, or a missing web view finishes the activity directly.
        if (isSinglePage || isClose || mWebView == null || mWebView.getWebview() == null) {
            //需要单页面显示，直接退出
            finish();
        } else {
            if (mWebView.getWebview().canGoBack()) {

                // A non-empty android_back takes priority over web history.
                if (!TextUtils.isEmpty(android_back)) {
                    jsInterface.callBackHtml(android_back, "");
                    return true;
                } else {
                    mWebView.getWebview().getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    mWebView.getWebview().goBack();
                    return true;
                }
            } else {
                if (!TextUtils.isEmpty(android_back)) {
                    jsInterface.callBackHtml(android_back, "");
                    return true;
                } else {
                    finish();
                }
            }
        }
        return true;
    }

    private void initRootViewLayerParams(boolean fullScreen) {
        if (null != contentLayout) {
            // Top padding is 0 in full screen and the status bar height otherwise.
            int top = fullScreen ? 0 : StatusBarCompat.getStatusBarHeight(this);
            contentLayout.setPadding(0, top, 0, 0);
        }
    }

    /**
     * Last visible height seen by possiblyResizeChildOfContent; it starts at 0, so the first call
     * always applies a height.
     */
    private int usableHeightPrevious;
    private RelativeLayout.LayoutParams frameLayoutParams;

    /**
     * Request code used for every scanner launch and matched in onActivityResult.
     */
    private static int SCAN_QR_CODE = 101;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanner results go to the page as {"qrcode": value}, and a result with no data is
        // ignored. A GPS request restarts the BLE scan if GPS is now on. Every other request code
        // is forwarded to jsInterface.
        if (requestCode == SCAN_QR_CODE) {
            if (data == null) {
                return;
            }
            HmsScan hmsScan = data.getParcelableExtra("scanResult");
            com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
            obj.put("qrcode", hmsScan.getOriginalValue());
            jsInterface.callBackHtmlVaule(JsConstants.callBackHtmlName, obj);
        } else if (requestCode == BleUtils.REQUEST_CODE_OPEN_GPS) {
            if (BleUtils.checkGPSIsOpen(this)) {
                BleUtils.setScanRule();
                BleUtils.startScan(this);
            }
        } else {
            jsInterface.onActivityResult(requestCode, resultCode, data);
        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A camera grant opens the scanner. For the location request, each granted permission is
        // reported to BleUtils one by one. Code 1431 is consumed with no action, and every other
        // code goes to jsInterface.
        if (requestCode == PerssionCode.CAMERACODE) {
            if (permissions == null || grantResults == null || grantResults.length == 0) {
                return;
            }
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ARouter.getInstance().build(ArouterUrl.SCANCODE).navigation(this, SCAN_QR_CODE);
        } else if (requestCode == BleUtils.REQUEST_CODE_PERMISSION_LOCATION) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        BleUtils.onPermissionGranted(this, permissions[i]);
                    }
                }
            }
        } else if (requestCode == 1431) {

        } else {
            jsInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Acts only when the visible height has changed. If the loss is more than a quarter of the
     * content height, the web view takes the visible height; otherwise it takes the full content
     * height. Example: content 2000 and visible 1200 give a difference of 800, which is over 500,
     * so the height is 1200. Visible 1800 gives 200, so the height stays 2000.
     */
    private void possiblyResizeChildOfContent() {

        int usableHeightNow = computeUsableHeight();

        if (usableHeightNow != usableHeightPrevious) {

            int heightContentView = contentLayout.getHeight();

            int heightDifference = heightContentView - usableHeightNow;

            if (heightDifference > (heightContentView / 4)) {

                frameLayoutParams.height = heightContentView - heightDifference;

            } else {

                frameLayoutParams.height = heightContentView;

            }

            // 通知改变WebView的布局
            mWebView.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * Height in pixels of the window's visible display frame, as reported through contentLayout.
     */
    private int computeUsableHeight() {



        Rect r = new Rect();

        contentLayout.getWindowVisibleDisplayFrame(r);

        return (r.bottom - r.top);

    }

    @Override
    public void finish() {
        super.finish();
        Log.e("TAG", "finish");
    }

}
