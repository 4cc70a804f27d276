/*
 * Plain stand-in for the scan kit's RemoteView (the kit is a camera decoder SDK, not available
 * here): an empty view that decodes nothing; a scan result, when one is handed to onResult,
 * goes on to the callback.
 */
package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.view.View;

import com.huawei.hms.ml.scan.HmsScan;

public class RemoteView extends View {
    private OnResultCallback callback;

    public interface OnResultCallback {
        void onResult(HmsScan[] result);
    }

    public RemoteView(Context context) {
        super(context);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    public void onResult(HmsScan[] result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
