/*
 * Shows a short toast from any thread by posting it to the activity's UI thread; runOnUiThread
 * runs it at once if the caller is already there.
 */
package com.torlalia.mvvmlibrary.lib_mvvm.utils;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

/**
 * 提示工具
 */
public class ToastUtil {

    public static void showToast(final FragmentActivity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
