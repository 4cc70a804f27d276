/*
 * Opens the page through the same ARouter route as the app. It checks that the route's extras
 * arrive on the started intent and that a device-type bridge call is answered.
 */
package com.torlalia.commonlibrary;

import static org.junit.Assert.assertEquals;

import com.torlalia.commonlibrary.view.activity.NewLightWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRegistersRoutesAndPageAnswersBridge() {
        PageHarness harness = PageHarness.open("127.0.0.1/a.html", "T", 1);
        NewLightWebActivity page = harness.page;
        assertEquals("127.0.0.1/a.html", page.getIntent().getStringExtra("common_uri"));
        assertEquals("T", page.getIntent().getStringExtra("common_title"));
        // The last JavaScript sent must call the named callback cb with 'phone'.
        assertEquals("javascript:cb('phone')", harness.callOne("{\"action\":\"device.deviceType\",\"callback\":\"cb\"}"));
    }
}
