/*
 * Handles webview.* bridge actions from a page: process parses the JSON argument into
 * WebViewJsBean and then switches on getAction(). Most actions do not touch views themselves but
 * post a Message to the bridge handler, with a numeric what code and, where needed, a string in
 * obj or a Bundle, and the handler decides what each code does. Zoom is applied directly to the
 * WebView settings, back and close go through JsfuncUtlis, and statusBarHeight answers the page
 * through callBackHtmlVaule with a JSON object. An action matching no case does nothing.
 */
package com.torlalia.commonlibrary.jsbridge.webview;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.torlalia.commonlibrary.jsbridge.BaseNativeJsFunc;
import com.torlalia.commonlibrary.utils.JsfuncUtlis;
import com.torlalia.commonlibrary.utils.JsonUils;
import com.torlalia.commonlibrary.utils.ScreenUtils;

import org.json.JSONObject;

/**
 * WebView
 */
public class WebViewJsFunc extends BaseNativeJsFunc {
    //关闭缩放
    public static final String DISENABLE_ZOOM="0";

    @Override
    public void process(String jsonObj) {
        // Every case that reads webViewJsBean checks it for null first; such a case then sends a
        // null value or, for androidBack, nothing at all.
        WebViewJsBean webViewJsBean= JsonUils.parseStringToGson(jsonObj,WebViewJsBean.class);
        // Shared by the cases that build a message; each case assigns a fresh one before use.
        Message msg;
        switch (getAction()) {
            case "webview.back": //回退上一页或上层页面
                 JsfuncUtlis.back(getJsBridge().getmActivity(),getJsBridge().getmWebview());
                break;
            case "webview.close":  //关闭当前页面
                JsfuncUtlis.close(getJsBridge().getmActivity());
                break;

            case "webview.zoom"://是否支持缩放
                String enable = webViewJsBean == null ? null : webViewJsBean.getEnabled();
                // Zoom stays on unless enabled is exactly "0": a null bean, a missing field or "1"
                // all turn support on.
                getJsBridge().getmWebview().getSettings().setSupportZoom(!DISENABLE_ZOOM.equals(enable));
                break;

            case "webview.showOptionMenu":
                // Codes 1 to 6 carry no data; menus, toolbar and close button are shown or hidden
                // by the handler's code for each number.
                getJsBridge().getmHandler().sendEmptyMessage(1);
                break;
            case "webview.hideOptionMenu":
                getJsBridge().getmHandler().sendEmptyMessage(2);
                break;
            case "webview.showWebViewToolbar":
                getJsBridge().getmHandler().sendEmptyMessage(3);
                break;
            case "webview.hideWebViewToolbar": //隐藏webview上部的顶部工具栏
                getJsBridge().getmHandler().sendEmptyMessage(4);
                break;

            case "webview.showCloseBtn":// 在webview上部显示关闭按钮
                getJsBridge().getmHandler().sendEmptyMessage(5);
                break;
            case "webview.hideCloseBtn"://隐藏webview上部的关闭按钮
                getJsBridge().getmHandler().sendEmptyMessage(6);
                break;
            case "webview.statusBarColor":
                // Each key is added only when its value is non-empty, so the handler can get an
                // empty Bundle; for example {"color":"#fff"} yields only statusBarColor.
                msg=new Message();
                msg.what=12;
                Bundle bundle = new Bundle();
                if (webViewJsBean != null && !TextUtils.isEmpty(webViewJsBean.getColor())){
                    bundle.putString("statusBarColor",webViewJsBean.getColor());
                }
                if (webViewJsBean != null && !TextUtils.isEmpty(webViewJsBean.getIos())){
                    bundle.putString("statusTextColor",webViewJsBean.getIos());
                }
                msg.setData(bundle);
                getJsBridge().getmHandler().sendMessage(msg);
                break;
            case "webview.statusBarInWebView":
                msg=new Message();
                // statusBarInWebView and fullScreen both use code 11, so the handler can tell them
                // apart only by the string in obj.
                msg.obj=webViewJsBean == null ? null : webViewJsBean.getInWebView();
                msg.what=11;
                getJsBridge().getmHandler().sendMessage(msg);
                break;
            case "webview.fullScreen":
                msg=new Message();
                msg.obj=webViewJsBean == null ? null : webViewJsBean.getFullScreen();
                msg.what=11;
                getJsBridge().getmHandler().sendMessage(msg);
                break;
            case "webview.statusBarHeight":
                 // Answers the page directly through the bridge callback rather than through the
                 // handler.
                 JSONObject obj = new JSONObject();
                 JSONObject data;
               try {
                    // Looks up the platform's status_bar_height dimension by name in the android
                    // package and reads its size in pixels.
                    int resourceId = getJsBridge().getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
                    int height = getJsBridge().getContext().getResources().getDimensionPixelSize(resourceId);
                    DisplayMetrics dm = getJsBridge().getContext().getApplicationContext().getResources().getDisplayMetrics();
                    float density = dm.density;
                    obj.put("code", "1");
                    obj.put("desc", "成功");
                   data = new JSONObject();
                    // Heights go from pixels to density-independent units by dividing by density
                    // and are sent as strings; for example 72 px at density 3.0 gives "24.0".
                    data.put("statusBarHeight", "" + height / density);
                   data.put("safeAreaInsetsBottom", "" + ScreenUtils.getNavigationBarHeight(getJsBridge().getContext()) / density);
                   obj.put("data", data);
                } catch (Exception e) {
                   e.printStackTrace();
                    try {
                        obj.put("code", "0");
                        obj.put("desc", "失败");
                        data = new JSONObject();
                        data.put("statusBarHeight", "");
                        obj.put("data", data);
                    } catch (Exception e1) {
                    }
                }
                Log.e("TAG","高度="+obj.toString());
                // The reply goes to the callback id that came with this call.
                getJsBridge().callBackHtmlVaule(getCallBack(), obj);
                break;
            case "webview.setTitle":
                msg=new Message();
                Bundle titleBundle = new Bundle();
                // A null title is still put under common_title and sent with code 8.
                titleBundle.putString("common_title",webViewJsBean == null ? null : webViewJsBean.getTitle());
                msg.setData(titleBundle);
                msg.what=8;
                getJsBridge().getmHandler().sendMessage(msg);
                break;
            case "webview.pendingclose":
                // Code 9 carries no data.
                getJsBridge().getmHandler().sendEmptyMessage(9);
                break;
            case "webview.androidBack":
                // Unlike the other cases, nothing is sent when the bean is null.
                if(webViewJsBean!=null){
                    msg = Message.obtain();
                    msg.obj = webViewJsBean.getAndrodH5();
                    msg.what = 17;
                    getJsBridge().getmHandler().sendMessage(msg);
                }
                break;
        }
    }
}
