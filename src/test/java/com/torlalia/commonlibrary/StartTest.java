package com.torlalia.commonlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.android.arouter.launcher.ARouter;
import com.torlalia.commonlibrary.view.activity.NewLightWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRegistersRoutes() {
        ARouter.getInstance().build("/commonlibrary/LightWebActivity")
                .withString("common_uri", "http://127.0.0.1/a.html")
                .withString("common_title", "T")
                .navigation();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewLightWebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("T", started.getStringExtra("common_title"));
        NewLightWebActivity activity = Robolectric.buildActivity(NewLightWebActivity.class, started).setup().get();
    }
}
