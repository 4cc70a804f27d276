/*
 * Full-screen code scanner. A RemoteView is the whole content, and the first non-null code it
 * reports is returned as the "scanResult" extra with RESULT_OK before the page closes. Leaving
 * without a scan sets no result here.
 */
package com.torlalia.commonlibrary.view.activity;

import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;

/**
 * 扫码页面：扫到的第一个码以 scanResult 返回
 */
public class ScanQRCodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoteView remoteView = new RemoteView(this);
        remoteView.setOnResultCallback(new RemoteView.OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                // Empty or null batches are ignored, so scanning continues until a real result
                // arrives.
                if (result != null && result.length > 0 && result[0] != null) {
                    Intent intent = new Intent();
                    intent.putExtra("scanResult", result[0]);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        setContentView(remoteView);
    }
}
