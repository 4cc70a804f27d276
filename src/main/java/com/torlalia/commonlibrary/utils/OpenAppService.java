/*
 * Opens another app or page from a JSON string whose "params" object picks the target. packageName
 * with className starts that exact activity, and packageName alone starts the app's launch entry.
 * A url alone opens a view intent, and anything else does nothing. Failures are logged rather than
 * thrown.
 */
package com.torlalia.commonlibrary.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.torlalia.mvvmlibrary.lib_mvvm.utils.ToastUtil;

import org.json.JSONObject;

/**
 * 打开其他应用或页面：params 中 packageName（可带 className）按包名打开，url 按地址打开
 */
public class OpenAppService {

    public static void open(FragmentActivity activity, String jsonStr) {
        try {
            // Malformed JSON throws into the catch below; a missing params object just returns.
            JSONObject params = new JSONObject(jsonStr).optJSONObject("params");
            if (params == null) {
                return;
            }
            // optString gives "" for absent keys, so isEmpty covers both missing and blank values.
            String packageName = params.optString("packageName");
            String className = params.optString("className");
            String url = params.optString("url");
            Intent intent;
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
                intent = new Intent();
                intent.setClassName(packageName, className);
            } else if (!TextUtils.isEmpty(packageName)) {
                intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            } else if (!TextUtils.isEmpty(url)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else {
                return;
            }
            // Only the launch-intent branch can yield null, when the package has no launch entry.
            if (intent == null) {
                ToastUtil.showToast(activity, "未安装该应用");
                return;
            }
            // An explicit class or URL that no app handles throws here and is only logged.
            activity.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e("打开应用失败：" + e.getMessage());
        }
    }
}
