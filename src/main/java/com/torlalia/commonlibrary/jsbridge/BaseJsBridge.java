/*
 * Connects a Tencent X5 WebView page with its hosting FragmentActivity. After setArguments or
 * initDate supplies the activity, handler and WebView, each call into the page is posted to that
 * Handler and then run against the WebView as script. The class also passes activity-result and
 * permission-result events to every listener held in two Vectors, which are reached through
 * WeakReferences. action has an empty body, so any handling of page requests must come from an
 * override.
 */
package com.torlalia.commonlibrary.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.tencent.smtt.sdk.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class BaseJsBridge {

    private FragmentActivity mActivity;
    private Context mContext;
    private Handler mHandler;
    private WebView mWebview;
    private Vector<ActivityCallBack> activityCallBacks = new Vector<>();
    /**
     * The same Vector is also held strongly in activityCallBacks, so get() keeps returning it for
     * as long as this bridge exists.
     */
    private WeakReference<Vector<ActivityCallBack>> weakReference = new WeakReference<>(activityCallBacks);
    private Vector<PermissionCallBack> permissionCallBacks = new Vector<>();
    private WeakReference<Vector<PermissionCallBack>> weakReference4Permission = new WeakReference<>(permissionCallBacks);

    /**
     * Chained form of initDate that returns this, for example new
     * BaseJsBridge().setArguments(activity, handler, webView).
     */
    public BaseJsBridge setArguments( FragmentActivity mActivity,Handler mHandler,WebView mWebview){
        initDate(mActivity,mHandler,mWebview);
        return this;
    }

    public BaseJsBridge(){
    }

    /**
     * Must run before callBackHtml, alert, callBackHtmlVaule or loadUrl, because those dereference
     * mHandler. Only the application context is kept for getContext, and a null activity throws
     * here.
     */
    public void initDate(FragmentActivity mActivity,Handler mHandler,WebView mWebview) {
        this.mActivity = mActivity;
        this.mContext = mActivity.getApplicationContext();
        this.mHandler = mHandler;
        this.mWebview = mWebview;
    }

    public Context getContext() {
        return mContext;
    }

    public FragmentActivity getmActivity() {
        return mActivity;
    }

    public Handler getmHandler() {
        return mHandler;
    }

    public WebView getmWebview() {
        return mWebview;
    }

    /**
     * Each result goes to every registered ActivityCallBack whatever its requestCode, so each
     * listener has to check for its own codes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(weakReference != null){
            // Runs callbacks in registration order over a copy, so a callback may add or remove
            // callbacks (itself included) while the results are handed out.
            Iterator<ActivityCallBack> iterator = new ArrayList<>(weakReference.get()).iterator();
            while(iterator.hasNext()){
                ActivityCallBack next = iterator.next();
                next.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * A Vector accepts duplicates, so registering the same callback twice delivers every result to
     * it twice.
     */
    public void setActivityCallBack(ActivityCallBack mCallBack){
        if(weakReference == null){
            weakReference = new WeakReference<>(new Vector<ActivityCallBack>());
        }
        weakReference.get().add(mCallBack);
    }

    /**
     * Removes only the first matching entry, so a callback registered twice needs two calls to
     * this method.
     */
    public void removeCallBack(ActivityCallBack mCallBack){
        if(weakReference != null && weakReference.get().contains(mCallBack)){
            weakReference.get().remove(mCallBack);
        }
    }

    /**
     * Passes results out in the same way as onActivityResult, iterating over a copy so listeners
     * can unregister during delivery.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(weakReference4Permission != null){
            Iterator<PermissionCallBack> iterator = new ArrayList<>(weakReference4Permission.get()).iterator();
            while(iterator.hasNext()){
                PermissionCallBack next = iterator.next();
                next.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void setPermissionCallBack(PermissionCallBack mCallBack){
        if(weakReference4Permission == null){
            weakReference4Permission = new WeakReference<>(new Vector<PermissionCallBack>());
        }
        weakReference4Permission.get().add(mCallBack);
    }

    public void removePermissionCallBack(PermissionCallBack mCallBack){
        if(weakReference4Permission != null && weakReference4Permission.get().contains(mCallBack)){
            weakReference4Permission.get().remove(mCallBack);
        }
    }

    public void action(String params){
    };

    /**
     * With a null or empty value, the page gets action() with no argument. Otherwise the value is
     * quoted after escaping, so action "onPay" with value it's becomes javascript:onPay('it\'s').
     * The action text itself is inserted as given.
     */
    public void callBackHtml(final String action,final String value){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebview != null) {
                    if (TextUtils.isEmpty(value)) {
                        debugLoadUrl("javascript:" + action + "()");
                        mWebview.loadUrl("javascript:" + action + "()");
                    } else {
                        String escaped = escapeJs(value);
                        debugLoadUrl("javascript:" + action + "('"+escaped+"')");
                        mWebview.loadUrl("javascript:" + action + "('"+escaped+"')");
                    }
                }
            }
        });
    }

    /**
     * A null value passes through escapeJs as null, and the concatenation then turns it into
     * alert('null').
     */
    public void alert(final String value){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebview != null) {
                    String escaped = escapeJs(value);
                    debugLoadUrl("javascript:alert('"+escaped+"')");
                    mWebview.loadUrl("javascript:alert('"+escaped+"')");
                }
            }
        });
    }

    /**
     * Here value is joined through its toString with no quotes and run by evaluateJavascript
     * without a result callback, so action "f" with value 42 runs f(42).
     */
    public void callBackHtmlVaule(final String action,final Object value){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebview != null) {
                    debugLoadUrl(action + "(" + value + ")");
                    mWebview.evaluateJavascript(action + "(" + value + ")", null);
                }
            }
        });
    }


    /**
     * The url is passed to the WebView unchanged, but only once the handler runs the task.
     */
    public void loadUrl(final String url){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebview != null) {
                    mWebview.loadUrl(url);
                }
            }
        });
    }

    /**
     * Logs at error level under the runtime subclass's simple name and returns its argument
     * unchanged, so it can wrap an expression.
     */
    public String debugLoadUrl(String url) {
        Log.e(getClass().getSimpleName(), String.format("%s",url));
        return url;
    }

    // Makes a value safe to embed inside a single-quoted JavaScript string literal.
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, because doing it later would also double the backslashes
        // added before quotes and line breaks, turning ' into \\' instead of \'.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }


    public interface PermissionCallBack {
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface ActivityCallBack {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }


}
