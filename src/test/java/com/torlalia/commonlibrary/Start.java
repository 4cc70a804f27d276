/*
 * start() prepares the device with a fresh Android ID, permissions and an optional backend, and
 * stops the backend in a finally block. run() navigates to the page, settles, finds the page among
 * the built activities, and then feeds input lines one by one with a settle after each. settle()
 * repeats looper idles and report() calls until three rounds bring nothing new. report() prints
 * only what changed since its last call, using counters, seen-lists and the last title and popup.
 * It also drains the started-activity and started-service queues and builds this app's own
 * components through startIfOurs, which keeps one controller per service class.
 */
package com.torlalia.commonlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.torlalia.commonlibrary.view.activity.NewLightWebActivity;
import com.torlalia.commonlibrary.view.component.webview.SuperWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * The app's start under Robolectric (see README and start.sh): opens the light web page through
 * ARouter with -Duri, -Dtitle and -DshowToolbar, plays the page's part by handing each bridge call
 * of -Dinput (a file, one JSON a line) to the registered `icome` object, plays Android's part by
 * starting the activities and services the app asks for, and prints what comes back. -Dbackend
 * names a folder for the backend stand-in, started where the manifest's update_base_url points.
 * The user grants the permissions the manifest asks for, unless -Dgrant=false: then the user
 * refuses each permission request. A running service is started once; a new start only repeats
 * onStartCommand. The device gets a new Android ID at each start.
 * Plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Autoflush is on, so each line appears as soon as it is printed.
     */
    private final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    /**
     * Holds the activities built by startIfOurs, in start order; run() searches it for the page,
     * and refuse() for the pending permission request.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Holds the requests already refused, so each refusal goes to a request that has not been
     * answered yet.
     */
    private final List<ShadowActivity.PermissionsRequest> requestsAnswered = new ArrayList<>();
    /**
     * Keyed by class name, so a second start of a running service reuses its controller.
     */
    private final Map<String, ServiceController<Service>> services = new HashMap<>();
    private boolean grant;
    private int startIds;
    private int logsSeen;
    private int toastsSeen;
    private final List<Dialog> dialogsSeen = new ArrayList<>();
    private PopupWindow popupSeen;
    private String titleSeen;
    /**
     * Null until the page is found; report() skips the title check while it is null.
     */
    private TextView title;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Formats a random long as 16 hex digits; for example, 255 gives 00000000000000ff, and a
        // negative long prints as its 16-digit two's complement.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new SecureRandom().nextLong()));
        // Anything other than the exact text false, including no property at all, means grant.
        grant = !"false".equals(System.getProperty("grant"));
        if (grant) {
            // Grants every permission the manifest requests, so the app sees them as granted
            // without any dialog.
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        BackendServer backend = null;
        if (System.getProperty("backend") != null) {
            // The backend's port comes from this manifest meta-data; Uri.getPort() gives -1 when
            // the URL names no port.
            String baseUrl = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("update_base_url");
            backend = new BackendServer(Uri.parse(baseUrl).getPort(), new File(System.getProperty("backend")));
            backend.start();
            out.println("backend: " + baseUrl);
        }
        // The backend is stopped even when run() throws.
        try {
            run(app);
        } finally {
            if (backend != null) {
                backend.stop();
            }
        }
    }

    private void run(Application app) throws Exception {
        // navigation() starts an intent that report() later picks up from the started-activity
        // queue; startIfOurs then builds the activity, so the page exists only after settle(). A
        // non-numeric -DshowToolbar makes parseInt throw.
        ARouter.getInstance().build("/commonlibrary/LightWebActivity")
                .withString("common_uri", System.getProperty("uri", "http://127.0.0.1:8082/app/"))
                .withString("common_title", System.getProperty("title"))
                .withInt("showToolbar", Integer.parseInt(System.getProperty("showToolbar", "1")))
                .navigation();
        settle(app);
        NewLightWebActivity page = null;
        // If several pages were started, the last one built wins.
        for (Activity activity : activities) {
            if (activity instanceof NewLightWebActivity) {
                page = (NewLightWebActivity) activity;
            }
        }
        if (page == null) {
            out.println("no page opened");
            return;
        }
        // Kept so that report() can print title changes made later by bridge calls.
        title = page.findViewById(R.id.light_act_toolbar).findViewById(R.id.title_text);
        titleSeen = title.getText().toString();
        out.println("page: " + page.getIntent().getStringExtra("common_uri") + " title: " + titleSeen);
        WebView webView = (WebView) ((SuperWebView) page.findViewById(R.id.light_act_webview)).getWebview().getView();
        // getJavascriptInterface returns the object the page registered under icome; android_js,
        // taking one String, is then found by name through reflection.
        Object icome = shadowOf(webView).getJavascriptInterface("icome");
        Method androidJs = icome.getClass().getMethod("android_js", String.class);
        String input = System.getProperty("input");
        // Without -Dinput, the run ends after the page opens and its first settle.
        if (input == null || input.isEmpty()) {
            return;
        }
        BufferedReader reader = Files.newBufferedReader(Paths.get(input), StandardCharsets.UTF_8);
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            out.println("> " + line);
            // Each non-blank line goes to the bridge as the page's JavaScript would send it, one
            // JSON per call.
            androidJs.invoke(icome, line);
            // Settling after each call keeps that call's effects printed right under its "> "
            // echo.
            settle(app);
        }
    }

    /**
     * Runs the main looper (and gives background work time) until nothing new happens, printing
     * what the app did.
     */
    private void settle(Application app) throws InterruptedException {
        // Ends after three rounds in a row with nothing new, and any new event resets the count.
        // For example, events in rounds 1 and 2 end the loop after round 5, about 5.5 s of looper
        // time.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // The real sleep lets background threads finish and post to the main looper before the
            // next idle.
            Thread.sleep(150);
            quiet = report(app) ? 0 : quiet + 1;
        }
    }

    private boolean report(Application app) {
        boolean any = false;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // logsSeen advances over every log entry but prints only the bridge's entries, tagged
        // JsInterface.
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if ("JsInterface".equals(item.tag)) {
                out.println("js: " + item.msg);
                any = true;
            }
        }
        for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
            any = true;
        }
        // Each dialog is printed once, in the first round it appears among the shown dialogs.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialogsSeen.contains(dialog)) {
                dialogsSeen.add(dialog);
                out.println("dialog: " + describe(dialog));
                any = true;
            }
        }
        if (title != null && !title.getText().toString().equals(titleSeen)) {
            titleSeen = title.getText().toString();
            out.println("title: " + titleSeen);
            any = true;
        }
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Only the latest popup is checked, and only while it is showing and differs from the one
        // printed last.
        if (popup != null && popup != popupSeen && popup.isShowing()) {
            popupSeen = popup;
            StringBuilder texts = new StringBuilder();
            collectTexts(popup.getContentView(), texts);
            out.println("popup: " + texts.toString().trim());
            any = true;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            out.println("activity: " + intent + extras(intent));
            // With grants off, each permission-request intent is answered with a denial before
            // anything else is done with it.
            if (!grant && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                refuse(intent);
            }
            startIfOurs(intent, true);
            any = true;
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            out.println("service: " + intent + extras(intent));
            startIfOurs(intent, false);
            any = true;
        }
        return any;
    }

    /**
     * Plays a user who taps Deny, for the activity whose request is not answered yet.
     */
    private void refuse(Intent request) {
        // The first activity in build order whose latest request is still unanswered gets the
        // denial. One intent answers one request, and nothing happens if no request is pending.
        for (Activity activity : activities) {
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null && !requestsAnswered.contains(asked)) {
                requestsAnswered.add(asked);
                PageHarness.refuse(activity, request);
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startIfOurs(Intent intent, boolean activity) {
        // Intents without an explicit component, or aimed at another package, are only printed.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return;
        }
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (activity) {
                activities.add(Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get());
            } else {
                ServiceController<Service> service = services.get(cls.getName());
                if (service == null) {
                    // create() runs only on the first start; later starts repeat just
                    // startCommand, as Android does for a running service, with flags 0 and the
                    // next shared start id.
                    service = Robolectric.buildService((Class<Service>) cls, intent).create();
                    services.put(cls.getName(), service);
                }
                service.withIntent(intent).startCommand(0, ++startIds);
            }
        } catch (Exception e) {
            // Any failure to load or run the component is printed, and the run goes on.
            out.println("could not start " + intent.getComponent().getClassName() + ": " + e);
        }
    }

    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(" extras:");
        for (String key : extras.keySet()) {
            builder.append(' ').append(key).append('=').append(extras.get(key));
        }
        return builder.toString();
    }

    private static String describe(Dialog dialog) {
        StringBuilder builder = new StringBuilder();
        collectTexts(dialog.getWindow().getDecorView(), builder);
        return builder.toString().trim();
    }

    private static void collectTexts(android.view.View view, StringBuilder builder) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each text ends in " | ", so OK and Cancel give "OK | Cancel | ", which the callers
            // trim to "OK | Cancel |".
            builder.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), builder);
            }
        }
    }
}
