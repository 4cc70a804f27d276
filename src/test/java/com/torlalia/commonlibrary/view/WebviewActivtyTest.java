/*
 * Opens WebviewActivty through its ARouter route and checks the title and the loaded URL. It also
 * checks how the progress bar and error layout respond to the WebViewClient callbacks. Navigation
 * is captured as a started intent, and Robolectric builds the activity from that intent.
 */
package com.torlalia.commonlibrary.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.alibaba.android.arouter.launcher.ARouter;
import com.torlalia.commonlibrary.PageHarness;
import com.torlalia.commonlibrary.R;
import com.torlalia.commonlibrary.databinding.ActivityLightwebviewBinding;
import com.torlalia.commonlibrary.view.activity.WebviewActivty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivtyTest {

    @Test
    public void routeOpensPlainWebPage() {
        PageHarness.useThisApplication();
        ARouter.getInstance().build("/commonlibrary/WebviewActivty")
                .withString("common_uri", "http://127.0.0.1/plain.html")
                .withString("common_title", "普通页面")
                .navigation();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WebviewActivty activity = Robolectric.buildActivity(WebviewActivty.class, intent).setup().get();
        // The data binding is looked up from the root layout view with id fl.
        ActivityLightwebviewBinding binding = DataBindingUtil.findBinding(activity.findViewById(R.id.fl));
        assertEquals("普通页面", ((TextView) binding.toolbar.findViewById(R.id.title_text)).getText().toString());
        // The binding's webView wraps the platform WebView returned by getView; its shadow records
        // loaded URLs and holds the client.
        WebView inner = (WebView) binding.webView.getView();
        assertEquals("http://127.0.0.1/plain.html", shadowOf(inner).getLastLoadedUrl());

        // Drives the client callbacks by hand: a page start shows the progress bar, then an error
        // followed by finish hides the bar and shows the error layout.
        shadowOf(inner).getWebViewClient().onPageStarted(inner, "http://127.0.0.1/plain.html", null);
        assertEquals(View.VISIBLE, binding.progressBar2.getVisibility());
        shadowOf(inner).getWebViewClient().onReceivedError(inner, -2, "failed", "http://127.0.0.1/plain.html");
        shadowOf(inner).getWebViewClient().onPageFinished(inner, "http://127.0.0.1/plain.html");
        assertEquals(View.GONE, binding.progressBar2.getVisibility());
        assertEquals(View.VISIBLE, binding.layoutErr.getVisibility());
    }
}
