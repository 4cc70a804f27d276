/*
 * Tests LightWebActivity pages through PageHarness: how the start extras shape the toolbar,
 * background and top padding, and how bridge actions change the page. Each test opens a page,
 * sends JSON action strings built by call or written inline, and checks view state, the WebView
 * shadow, started intents and the javascript strings sent back. The back-key test traces the order
 * in which interceptors, page history and closing are tried.
 */
package com.torlalia.commonlibrary.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.torlalia.commonlibrary.PageHarness;
import com.torlalia.commonlibrary.R;
import com.torlalia.commonlibrary.utils.FileUtil;
import com.torlalia.commonlibrary.utils.StatusBarCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * Builds a bridge request with callback "cb". A null params leaves the "params" key out, which
     * tests the defaults of actions.
     */
    private static String call(String action, String params) {
        return "{\"action\":\"" + action + "\",\"callback\":\"cb\""
                + (params == null ? "" : ",\"params\":" + params) + "}";
    }

    private static TextView title(PageHarness h) {
        return h.page.findViewById(R.id.light_act_toolbar).findViewById(R.id.title_text);
    }

    @Test
    public void pageLoadsUrlWithTitleToolbarAndPadding() {
        PageHarness h = PageHarness.open("127.0.0.1:8082/app/", "标题", 1);
        assertEquals("http://127.0.0.1:8082/app/", shadowOf(h.webView).getLastLoadedUrl());
        assertEquals("标题", title(h).getText().toString());
        assertEquals(View.VISIBLE, h.page.findViewById(R.id.light_act_toolbar).getVisibility());
        // With the toolbar shown, the content frame is padded by the status bar height.
        assertEquals(StatusBarCompat.getStatusBarHeight(h.page), h.page.findViewById(R.id.fl).getPaddingTop());

        // A null title and 0 for the toolbar hide the toolbar and remove the padding.
        PageHarness noToolbar = PageHarness.open("http://127.0.0.1/b.html", null, 0);
        assertEquals(View.GONE, noToolbar.page.findViewById(R.id.light_act_toolbar).getVisibility());
        assertEquals(0, noToolbar.page.findViewById(R.id.fl).getPaddingTop());
    }

    @Test
    public void toolbarColorAndFullScreenExtras() {
        PageHarness h = PageHarness.open(com.alibaba.android.arouter.launcher.ARouter.getInstance()
                .build("/commonlibrary/LightWebActivity").withString("common_uri", "http://127.0.0.1/c.html")
                .withInt("showToolbar", 1).withString("toolbarBgColor", "#ff0000"));
        // The "#ff0000" extra becomes an opaque red background, 0xffff0000, on the content frame.
        assertEquals(0xffff0000, ((ColorDrawable) h.page.findViewById(R.id.fl).getBackground()).getColor());
        PageHarness full = PageHarness.open(com.alibaba.android.arouter.launcher.ARouter.getInstance()
                .build("/commonlibrary/LightWebActivity").withString("common_uri", "http://127.0.0.1/c.html")
                .withInt("showToolbar", 1).withBoolean("isfullscreen", true));
        // isfullscreen wins over showToolbar=1: the toolbar is hidden and the padding is dropped.
        assertEquals(View.GONE, full.page.findViewById(R.id.light_act_toolbar).getVisibility());
        assertEquals(0, full.page.findViewById(R.id.fl).getPaddingTop());
    }

    @Test
    public void backKeyChain() {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // A one-off interceptor, "once", and a global one, "always", are registered in that order.
        h.call("{\"action\":\"system.InterceptKeycodeBack\",\"callback\":\"once\",\"params\":{}}");
        h.call("{\"action\":\"system.InterceptKeycodeBack\",\"callback\":\"always\",\"params\":{\"isGlobal\":true}}");
        // The first back sends only once(). If always() had fired too, it would be counted three
        // times below, not two. So the one-off interceptor runs first and is used up.
        assertTrue(h.back());
        assertTrue(PageHarness.sent().contains("javascript:once()"));
        // The second and third backs each send always(), giving the count of 2. The page stays
        // open because every back was consumed.
        assertTrue(h.back());
        h.back();
        assertEquals(2, PageHarness.sent().stream().filter("javascript:always()"::equals).count());
        assertFalse(h.page.isFinishing());

        PageHarness h2 = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // The androdH5 value names the JavaScript function that back should call.
        h2.call(call("webview.androidBack", "{\"androdH5\":\"pageBack\"}"));
        assertTrue(h2.back());
        assertTrue(PageHarness.sent().contains("javascript:pageBack()"));
        assertFalse(h2.page.isFinishing());

        PageHarness h3 = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // followLink gives the WebView a history entry, so the first back goes back in the WebView
        // instead of closing.
        h3.followLink();
        h3.back();
        assertEquals(1, shadowOf(h3.webView).getGoBackInvocations());
        assertFalse(h3.page.isFinishing());
        // With nothing left to go back to, back finishes the page.
        h3.back();
        assertTrue(h3.page.isFinishing());

        PageHarness h4 = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        h4.followLink();
        // With close set to 1, back finishes the page even though the WebView has history.
        h4.call(call("system.backEventClose", "{\"close\":1}"));
        h4.back();
        assertTrue(h4.page.isFinishing());
    }

    @Test
    public void toolbarButtons() {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        View close = h.page.findViewById(R.id.light_act_toolbar).findViewById(R.id.title_right_btn_container);
        h.call(call("webview.showCloseBtn", null));
        assertEquals(View.VISIBLE, close.getVisibility());
        h.call(call("webview.hideCloseBtn", null));
        assertEquals(View.GONE, close.getVisibility());
        // With history present, the left button goes back and does not finish, while the close
        // button finishes regardless.
        h.followLink();
        h.page.findViewById(R.id.light_act_toolbar).findViewById(R.id.left_btn).performClick();
        assertFalse(h.page.isFinishing());
        close.performClick();
        assertTrue(h.page.isFinishing());
    }

    @Test
    public void webviewActions() throws Exception {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        View toolbar = h.page.findViewById(R.id.light_act_toolbar);
        View fl = h.page.findViewById(R.id.fl);
        h.call(call("webview.hideWebViewToolbar", null));
        assertEquals(View.GONE, toolbar.getVisibility());
        h.call(call("webview.showWebViewToolbar", null));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The enabled flag is a string: "0" turns zoom off. A call with no params turns it on, and
        // "1" turns it back on after "0".
        h.call(call("webview.zoom", "{\"enabled\":\"0\"}"));
        assertFalse(h.webView.getSettings().supportZoom());
        h.call(call("webview.zoom", null));
        assertTrue(h.webView.getSettings().supportZoom());
        h.call(call("webview.zoom", "{\"enabled\":\"0\"}"));
        h.call(call("webview.zoom", "{\"enabled\":\"1\"}"));
        assertTrue(h.webView.getSettings().supportZoom());
        // The colour goes onto the content frame's background. The light-status-bar flag stays
        // clear for this colour.
        h.call(call("webview.statusBarColor", "{\"color\":\"#00ff00\",\"ios\":\"1\"}"));
        assertEquals(0xff00ff00, ((ColorDrawable) fl.getBackground()).getColor());
        assertEquals(0, h.page.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // fullScreen "1" removes the top padding. statusBarInWebView "0" puts back padding equal
        // to the status bar height.
        h.call(call("webview.fullScreen", "{\"fullScreen\":\"1\"}"));
        assertEquals(0, fl.getPaddingTop());
        h.call(call("webview.statusBarInWebView", "{\"inWebView\":\"0\"}"));
        assertEquals(StatusBarCompat.getStatusBarHeight(h.page), fl.getPaddingTop());
        h.call(call("webview.setTitle", "{\"title\":\"新标题\"}"));
        assertEquals("新标题", title(h).getText().toString());

        // The reply is wrapped as cb(...), so substring(3, length-1) strips "cb(" and ")" to leave
        // the JSON.
        String height = h.callOne(call("webview.statusBarHeight", null));
        JSONObject answer = new JSONObject(height.substring(3, height.length() - 1));
        float density = h.page.getResources().getDisplayMetrics().density;
        assertEquals("1", answer.getString("code"));
        // The height is reported in dp as a float string. For example, 48 px at density 2.0 is
        // expected as "24.0".
        assertEquals("" + StatusBarCompat.getStatusBarHeight(h.page) / density,
                answer.getJSONObject("data").getString("statusBarHeight"));

        // webview.back goes back one step in the WebView's history, and webview.close finishes the
        // page.
        h.followLink();
        h.call(call("webview.back", null));
        assertEquals(1, shadowOf(h.webView).getGoBackInvocations());
        h.call(call("webview.close", null));
        assertTrue(h.page.isFinishing());
    }

    @Test
    public void systemPageActions() {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // The page loads the URL with the refer value sent as the Referer header.
        h.call(call("system.loadUrlWithRefer", "{\"url\":\"http://127.0.0.1/r.html\",\"refer\":\"http://127.0.0.1/from\"}"));
        assertEquals("http://127.0.0.1/r.html", shadowOf(h.webView).getLastLoadedUrl());
        assertEquals("http://127.0.0.1/from", shadowOf(h.webView).getLastAdditionalHttpHeaders().get("Referer"));

        h.call(call("system.showToast", "{\"text\":\"你好\"}"));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        // Empty text shows no toast, so the count stays at 1.
        h.call(call("system.showToast", "{\"text\":\"\"}"));
        assertEquals(1, ShadowToast.shownToastCount());

        assertEquals("javascript:cb('1.0.0')", h.callOne(call("system.getVersionName", null)));
        // The reply is the same directory that FileUtil.getDisk gives for the page.
        assertEquals("javascript:cb('" + FileUtil.getDisk(h.page) + "')", h.callOne(call("business.getJslocalPath", null)));

        // The URL opens outside the page through a chooser, and the VIEW intent is unwrapped from
        // EXTRA_INTENT.
        h.call(call("system.systemWebView", "{\"url\":\"http://127.0.0.1/s.html\"}"));
        Intent chooser = shadowOf(h.page).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/s.html", view.getDataString());

        // The new page is started through the application, and its bridge parameters are renamed
        // to the page's extras: url to common_uri, title to common_title, showWebViewToolbar to
        // showToolbar.
        h.call(call("system.openWebView", "{\"url\":\"http://127.0.0.1/w.html\",\"title\":\"W\",\"showWebViewToolbar\":1,\"toolbarBgColor\":\"#123456\"}"));
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.torlalia.commonlibrary.view.activity.NewLightWebActivity", web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/w.html", web.getStringExtra("common_uri"));
        assertEquals("W", web.getStringExtra("common_title"));
        assertEquals(1, web.getIntExtra("showToolbar", 0));
        assertEquals("#123456", web.getStringExtra("toolbarBgColor"));

        // openApp starts an activity carrying the given URL as its data.
        h.call("{\"action\":\"system.openApp\",\"callback\":\"cb\",\"params\":{\"url\":\"tel:10086\"}}");
        Intent app = shadowOf(h.page).getNextStartedActivity();
        assertEquals("tel:10086", app.getDataString());
        // An unknown action is answered as cb({...}) with code -1 and the message "This feature is
        // not supported yet".
        assertEquals("cb({\"code\":-1,\"message\":\"暂不支持该功能\"})", h.callOne("{\"action\":\"nothing.here\",\"callback\":\"cb\"}"));
    }
}
