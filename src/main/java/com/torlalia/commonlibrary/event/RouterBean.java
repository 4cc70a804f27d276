/*
 * Holds a route URL and derives flags from it; isRn gates the other two checks, which parse the
 * URL only once it contains icomeRN.
 */
package com.torlalia.commonlibrary.event;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouterBean implements IRouterUri {
    protected String url;

    /**
     * 路由的原始 uri
     */
    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean isRn() {
        // Matches icomeRN anywhere in the URL, not only as a query key.
        return !TextUtils.isEmpty(getUrl()) && getUrl().contains(ICOME_RN);
    }

    @Override
    public String getRnCallback() {
        String rnCallback = null;
        if (isRn()) {
            // The lookbehind returns only the alphanumeric run after icomeRN=, e.g.
            // "a?icomeRN=cb1&x" gives "cb1"; no match leaves null.
            Pattern p = Pattern.compile(ICOME_REGEX);
            Matcher m = p.matcher(getUrl());
            if (m.find()) {
                rnCallback = m.group();
            }
        }
        return rnCallback;
    }

    @Override
    public boolean isClip() {
        boolean isClip = false;
        if (isRn()) {
            Uri uri = Uri.parse(getUrl());
            String amount = uri.getQueryParameter("amount");
            String clipping = uri.getQueryParameter("clipping");
            if (!TextUtils.isEmpty(amount) && !TextUtils.isEmpty(clipping)) {
                // Both values must be exactly "1"; amount=1&clipping=0 returns false.
                if (amount.equals("1") && clipping.equals("1")) {
                    isClip = true;
                }
            }
        }
        return isClip;
    }
}
