/*
 * Fixes the screen orientation on creation: landscape when ScreenUtils reports a tablet and the
 * static ScreenUtils.isSupportPad flag is set, and portrait in every other case.
 */
package com.torlalia.commonlibrary.view.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torlalia.commonlibrary.utils.ScreenUtils;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ScreenUtils.isPad(this) && ScreenUtils.isSupportPad ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
