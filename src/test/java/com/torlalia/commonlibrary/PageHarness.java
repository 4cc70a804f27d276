package com.torlalia.commonlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.torlalia.commonlibrary.jsbridge.JsInterface;
import com.torlalia.commonlibrary.view.activity.NewLightWebActivity;
import com.torlalia.commonlibrary.view.component.webview.SuperWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Opens the light web page as the app does (ARouter, then the started intent) and plays the
 * page's side of the bridge: calls go to the registered `icome` object, answers are read from
 * what the bridge sends.
 */
public class PageHarness {
    public final ActivityController<NewLightWebActivity> controller;
    public final NewLightWebActivity page;
    public final WebView webView;
    public final JsInterface icome;

    private PageHarness(Intent intent) {
        controller = Robolectric.buildActivity(NewLightWebActivity.class, intent).setup();
        page = controller.get();
        idle();
        webView = (WebView) ((SuperWebView) page.findViewById(R.id.light_act_webview)).getWebview().getView();
        icome = (JsInterface) shadowOf(webView).getJavascriptInterface("icome");
    }

    public static PageHarness open(String uri, String title, int showToolbar) {
        return open(ARouter.getInstance().build("/commonlibrary/LightWebActivity")
                .withString("common_uri", uri)
                .withString("common_title", title)
                .withInt("showToolbar", showToolbar));
    }

    public static PageHarness open(Postcard postcard) {
        useThisApplication();
        postcard.navigation();
        return new PageHarness(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * ARouter keeps the context of its first init, and FileProvider the folders of its first use,
     * for the whole JVM; Robolectric gives each test a new Application with new folders, so point
     * them at this one.
     */
    public static void useThisApplication() {
        try {
            Field context = Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext");
            context.setAccessible(true);
            context.set(null, RuntimeEnvironment.getApplication());
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gives the page a history of two entries, as after following a link.
     */
    public void followLink() {
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/first.html");
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/next.html");
    }

    /**
     * Runs the main looper until the condition holds, giving background threads time (10 s at most).
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /**
     * Sends one bridge call and returns what the bridge sent back to the page meanwhile.
     */
    public List<String> call(String json) {
        int before = sent().size();
        icome.android_js(json);
        idle();
        List<String> all = sent();
        return new ArrayList<>(all.subList(before, all.size()));
    }

    public String callOne(String json) {
        List<String> answers = call(json);
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    /**
     * Plays the user tapping Deny in the permission dialog: the activity that asked gets the
     * request's own code and names back, each refused.
     */
    public static void refuse(Activity activity, Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    public boolean back() {
        boolean handled = page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        return handled;
    }

    /**
     * Every JavaScript the bridge has sent to a page, in order.
     */
    public static List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("JsInterface".equals(item.tag)) {
                sent.add(item.msg);
            }
        }
        return sent;
    }
}
