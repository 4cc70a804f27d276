/*
 * Dispatches JS calls by action name. The payload is parsed into SystemParamsBean, and each case
 * does one of three things: posts a what-coded Message to the bridge handler, acts on the WebView
 * or activity directly, or calls a utility and returns its result through callBackHtml. An
 * unmatched action does nothing and sends no callback. Only backEventClose and showToast allow a
 * payload that fails to parse; the other cases that read the bean need it.
 */
package com.torlalia.commonlibrary.jsbridge.system;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.torlalia.commonlibrary.constant.ArouterUrl;
import com.torlalia.commonlibrary.jsbridge.BaseNativeJsFunc;
import com.torlalia.commonlibrary.utils.AppUtils;
import com.torlalia.commonlibrary.utils.FileUtil;
import com.torlalia.commonlibrary.utils.JsonUils;
import com.torlalia.commonlibrary.utils.OpenAppService;
import com.torlalia.commonlibrary.utils.UpdateManager;
import com.torlalia.mvvmlibrary.lib_mvvm.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class SystemJsFunc extends BaseNativeJsFunc {
    @Override
    public void process(String data) {
        SystemParamsBean jsonBean = JsonUils.parseStringToGson(data,SystemParamsBean.class);
        String action = getAction();

        // Switching on a String throws NullPointerException if action is null, so the base class
        // must supply one.
        switch (action){

            case "system.backEventClose":
                Message backEventCloseWindowMsg = new Message();
                // arg1 carries the close flag, defaulting to 0 without a payload; what 13
                // identifies this request to the handler.
                backEventCloseWindowMsg.arg1 = jsonBean == null ? 0 : jsonBean.getClose();
                backEventCloseWindowMsg.what = 13;
                getJsBridge().getmHandler().sendMessage(backEventCloseWindowMsg);
                break;
            case "system.InterceptKeycodeBack":
                Message keycodeBackMsg = new Message();
                keycodeBackMsg.what = 42;
                // The Bundle carries the key name, the JS callback and the isGlobal flag, so the
                // handler receiving what 42 can answer the page later.
                Bundle b = new Bundle();
                b.putString("keyCode","system.InterceptKeycodeBack");
                b.putString("callback",getCallBack());
                b.putBoolean("isGlobal",jsonBean.isGlobal());
                keycodeBackMsg.setData(b);
                getJsBridge().getmHandler().sendMessage(keycodeBackMsg);
                break;

            case  "system.loadUrlWithRefer":
                Map<String,String> map = new HashMap<>();
                // Loads the URL in the bridge WebView with a Referer header taken from the
                // payload.
                map.put("Referer",jsonBean.getRefer());
                String url = jsonBean.getUrl();
                getJsBridge().getmWebview().loadUrl(url,map);

                break;

                /**
                 * 提示
                 */
            case "system.showToast":
                if(jsonBean!=null){

                    if(!TextUtils.isEmpty(jsonBean.getText()) ){
                        ToastUtil.showToast(getJsBridge().getmActivity(), jsonBean.getText());

                    }

                }
                break;

                /**
                 * 跳转页面
                 */
            case "system.openApp":
                // Passes the raw payload string rather than the parsed bean, so OpenAppService
                // reads the fields itself.
                String jsonStr = getOriginalStr();
                //不需要回调，由Android进行处理
                OpenAppService.open(getJsBridge().getmActivity(), jsonStr);

                break;

                /**
                 * 写入文件
                 */
            case "system.saveToFile":
                String appId = jsonBean.getAppId();
                String text = jsonBean.getText();
                String key = jsonBean.getKey();
                //保存本地数据
                int code = FileUtil.saveStringToFile(getJsBridge().getContext(),appId,text,key);
                //将结果返回
                getJsBridge().callBackHtml(getCallBack(),code+"");
                break;

                /**
                 * 读取文件
                 */
            case "system.readFromFile":
                String readAppId = jsonBean.getAppId();

                String readKey = jsonBean.getKey();
                //读取本地数据
                String str = FileUtil.readStringFromFile(getJsBridge().getContext(),readAppId,readKey);
                //将结果返回
                getJsBridge().callBackHtml(getCallBack(),str);
                break;

                /**
                 * 检查更新
                 */
            case "system.checkUpdate":
                UpdateManager.getInstance().checkUpdate(getJsBridge().getmActivity(), true);
                break;

                /**
                 * 打开轻量级浏览器
                 */
            case "system.openWebView":
                String webViewUrl = jsonBean.getUrl();
                String webViewTitle = jsonBean.getTitle();
                String toolbarBgColor = jsonBean.getToolbarBgColor();
                int pageVisibility = jsonBean.getShowWebViewToolbar();
                boolean isFull = jsonBean.isFullScreen();
                // Navigates only when a URL is present. ignoreTaskRoot is always true, and the
                // title, toolbar visibility, colour and full-screen flag are passed through
                // unchanged.
                if(!TextUtils.isEmpty(webViewUrl)){
                    ARouter.getInstance()
                            .build(ArouterUrl.LIGHTWEBACURL)
                            .withString("common_uri", webViewUrl)
                            .withString("common_title", webViewTitle)
                            .withInt("showToolbar",pageVisibility)
                            .withBoolean("ignoreTaskRoot",true)
                            .withBoolean("isfullscreen",isFull)
                            .withString("toolbarBgColor",toolbarBgColor)
                            .navigation();
                }
                break;

                //打开系统浏览器
            case "system.systemWebView":
                Message systemWebViewMsg = new Message();
                systemWebViewMsg.what = 20;
                // The URL travels in obj with what 20 for the handler to open.
                systemWebViewMsg.obj = jsonBean.getUrl();
                getJsBridge().getmHandler().sendMessage(systemWebViewMsg);
                break;

                //获取app 版本号
            case "system.getVersionName":
                String versionName = AppUtils.getVersionName(getJsBridge().getContext());
                //将结果返回
                getJsBridge().callBackHtml(getCallBack(),versionName);
                break;

        }

    }
}
