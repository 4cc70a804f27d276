package com.torlalia.commonlibrary.utils;

import android.text.TextUtils;

/**
 * 页面地址处理：没有协议的地址补上 http://
 */
public class URLSchemeService {

    public static String buildurl(String url) {
        if (TextUtils.isEmpty(url)) {
            // Null or empty input comes back unchanged.
            return url;
        }
        url = url.trim();
        if (!url.contains("://") && !url.startsWith("javascript:") && !url.startsWith("about:")) {
            return "http://" + url;
        }
        return url;
    }
}
