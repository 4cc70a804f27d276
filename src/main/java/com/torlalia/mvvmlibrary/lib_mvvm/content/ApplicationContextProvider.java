/*
 * Keeps one process-wide Context, set through setmContext, and returns it as the Application;
 * reading it before any set throws.
 */
package com.torlalia.mvvmlibrary.lib_mvvm.content;

import android.app.Application;
import android.content.Context;

public class ApplicationContextProvider {
    static Context mContext;

    public static void setmContext(Context context) {
        mContext = context;
    }

    public static Application getApplication() {
        if (mContext == null) {
            throw new RuntimeException("请初始化");
        }

        // The stored Context must be an Application instance for this cast to work.
        return (Application) mContext;
    }
}
