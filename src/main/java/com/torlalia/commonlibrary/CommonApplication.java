/*
 * Runs app-wide setup once, when the process starts and before any page opens. onCreate first
 * publishes the application context, then seeds the route cache, starts ARouter and registers this
 * library's route group, and starts the X5 web engine. Last, it reads two manifest meta-data
 * values into AppUtils.appCode and UpdateManager.
 */
package com.torlalia.commonlibrary;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.routes.ARouter$$Group$$commonlibrary;
import com.alibaba.android.arouter.utils.Consts;
import com.torlalia.commonlibrary.utils.AppUtils;
import com.torlalia.commonlibrary.utils.LogUtil;
import com.torlalia.commonlibrary.utils.UpdateManager;
import com.torlalia.commonlibrary.utils.X5WebViewUtils;
import com.torlalia.mvvmlibrary.lib_mvvm.content.ApplicationContextProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * 应用启动：页面打开前的初始化（上下文、路由表、X5内核、版本检查地址）
 */
public class CommonApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationContextProvider.setmContext(this);
        // Must run before ARouter.init so the seeded cache is already in place when routes are
        // loaded.
        writeRouteIndex();
        ARouter.init(this);
        ARouter.getInstance().addRouteGroup(new ARouter$$Group$$commonlibrary());
        X5WebViewUtils.initX5WebView(this);
        // Keys missing from the bundle give null, so appCode and the update base URL are null when
        // the manifest does not declare them.
        Bundle settings = getSettings();
        AppUtils.appCode = settings.getString("app_code");
        UpdateManager.getInstance().init(settings.getString("update_base_url"));
    }

    /**
     * 路由索引：ARouter 从安装包的 dex 中扫描 com.alibaba.android.arouter.routes 下的类并按版本缓存；
     * 不在 Android 虚拟机上运行时没有 dex 可扫描，先写入这份缓存，ARouter 从缓存读取
     */
    private void writeRouteIndex() {
        // On the Android VM there is dex to scan, so the cache is left for ARouter to build.
        if ("Dalvik".equals(System.getProperty("java.vm.name"))) {
            return;
        }
        Set<String> routeIndex = new HashSet<>();
        routeIndex.add(Consts.ROUTE_ROOT_PAKCAGE + ".ARouter$$Root$$app");
        routeIndex.add(Consts.ROUTE_ROOT_PAKCAGE + ".ARouter$$Root$$arouterapi");
        routeIndex.add(Consts.ROUTE_ROOT_PAKCAGE + ".ARouter$$Providers$$arouterapi");
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // apply updates the in-memory preferences at once, so ARouter.init reads the new set
            // even before the disk write finishes. The stored version name and code stamp the
            // cache with the installed version.
            getSharedPreferences(Consts.AROUTER_SP_CACHE_KEY, Context.MODE_PRIVATE).edit()
                    .putStringSet(Consts.AROUTER_SP_KEY_MAP, routeIndex)
                    .putString(Consts.LAST_VERSION_NAME, packageInfo.versionName)
                    .putInt(Consts.LAST_VERSION_CODE, packageInfo.versionCode)
                    .apply();
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("路由索引：" + e.getMessage());
        }
    }

    private Bundle getSettings() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Never returns null: an empty Bundle is returned when the app declares no meta-data
            // or the lookup fails.
            return info.metaData != null ? info.metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }
}
