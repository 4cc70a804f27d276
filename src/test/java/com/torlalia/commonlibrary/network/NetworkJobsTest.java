/*
 * Drives the page bridge's upload, image-saving and update-check actions end to end against a
 * local HTTP server that works over a temporary folder. Each test opens a page with PageHarness
 * and sends a JSON action through call. It then reads the JavaScript callbacks the bridge sent
 * back, as strings such as done({...}), from PageHarness.sent(). setUp seeds the folder with the
 * files the server serves and starts the server; tearDown stops it. The tests that check failure
 * paths stop the server themselves before acting.
 */
package com.torlalia.commonlibrary.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.torlalia.commonlibrary.PageHarness;
import com.torlalia.commonlibrary.R;
import com.torlalia.commonlibrary.utils.FileUploadFun;
import com.torlalia.commonlibrary.utils.FileUtil;
import com.torlalia.commonlibrary.utils.UpdateManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkJobsTest {
    /**
     * Root folder handed to BackendServer: GET paths resolve to files under it, uploads are stored
     * in its uploads folder and version records are read from its versions folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer backend;
    /**
     * Server address ends in a slash, so paths such as files/p.jpg and upload are appended to it
     * directly.
     */
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File files = folder.newFolder("files");
        // A 4096-byte file of zeros; the install test checks that the same length comes back
        // through the installer's content URI.
        Files.write(new File(files, "app.apk").toPath(), new byte[4096]);
        // A real 4x4 JPEG, so saving by URL downloads bytes that decode as an image.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(new File(files, "p.jpg").toPath(), jpeg.toByteArray());
        // Starts empty; updateDialog writes the record the server reads for each check.
        folder.newFolder("versions");
        // Port 0 binds any free port, and getListeningPort gives back the one chosen.
        backend = new BackendServer(0, folder.getRoot());
        backend.start();
        base = "http://127.0.0.1:" + backend.getListeningPort() + "/";
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Parses the JSON argument of the last callback sent to the page, after asserting that it went
     * to the named callback. For done({"a":1}), the substring from the length of done plus one up
     * to the last character but one yields {"a":1}.
     */
    private static JSONObject lastAnswer(String callback) throws Exception {
        List<String> sent = PageHarness.sent();
        String last = sent.get(sent.size() - 1);
        assertTrue(last, last.startsWith(callback + "("));
        return new JSONObject(last.substring(callback.length() + 1, last.length() - 1));
    }

    /**
     * True once any callback sent so far begins with prefix; used to wait for answers that arrive
     * from a background job.
     */
    private static boolean sentStartsWith(String prefix) {
        return PageHarness.sent().stream().anyMatch(s -> s.startsWith(prefix));
    }

    @Test
    public void uploadSendsFileAndDataAsMultipart() throws Exception {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // The file lies under FileUtil.getDisk; the next test shows that a file in the cache
        // folder is refused.
        File file = new File(FileUtil.getDisk(app), "report.txt");
        Files.write(file.toPath(), "report body".getBytes(StandardCharsets.UTF_8));
        // The outer callback done gets the final answer, the inner params.callback names the
        // function fed progress percentages, and data becomes extra form fields.
        h.call("{\"action\":\"system.upload\",\"callback\":\"done\",\"params\":{\"path\":\"" + file.getAbsolutePath()
                + "\",\"uploadUrl\":\"" + base + "upload\",\"data\":{\"owner\":\"甲\"},\"callback\":\"prog\"}}");
        // The upload finishes on another thread, so wait for done( before reading it.
        PageHarness.await(() -> sentStartsWith("done("));
        JSONObject answer = lastAnswer("done");
        // isComplete is the string 0 on success, and 1 when the connection fails.
        assertEquals("0", answer.getString("isComplete"));
        // response holds the server's body as text; BackendServer answers with the stored file
        // names and the remaining form fields.
        JSONObject response = new JSONObject(answer.getString("response"));
        assertEquals("report.txt", response.getJSONObject("data").getJSONArray("files").getString(0));
        // The non-ASCII field survives because the server reads form fields that have no charset
        // as UTF-8.
        assertEquals("甲", response.getJSONObject("data").getJSONObject("fields").getString("owner"));
        assertEquals("report body", new String(Files.readAllBytes(new File(folder.getRoot(), "uploads/report.txt").toPath()), StandardCharsets.UTF_8));
        // The progress callback has been called with 100 by the end.
        assertTrue(PageHarness.sent().contains("prog(100)"));

        // Slot 0 marks that the listener ran; slot 1 marks that it reported success on the main
        // looper. An array lets the anonymous class write to them.
        boolean[] answered = new boolean[2];
        // Called directly, the uploader must deliver success to its listener on the main looper.
        new FileUploadFun(base + "upload", null, file.getAbsolutePath(), new FileUploadFun.UploadListener() {
            @Override public void progress(int progress) { }
            @Override public void success(boolean success, String msg) {
                answered[0] = true;
                answered[1] = success && Looper.myLooper() == Looper.getMainLooper();
            }
        });
        PageHarness.await(() -> answered[0]);
        assertTrue(answered[1]);
    }

    @Test
    public void uploadReportsMissingParamsAndFailure() throws Exception {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // Answers for missing parameters come back at once, so lastAnswer is read without waiting.
        h.call("{\"action\":\"system.upload\",\"callback\":\"done\",\"params\":{\"uploadUrl\":\"" + base + "upload\"}}");
        assertEquals("参数错误，文件地址为空", lastAnswer("done").getString("errMsg"));
        h.call("{\"action\":\"system.upload\",\"callback\":\"done\",\"params\":{\"path\":\"/x\"}}");
        assertEquals("参数错误，服务器地址为空", lastAnswer("done").getString("errMsg"));
        // A file in the cache folder is refused, while a file of the same name under
        // FileUtil.getDisk is accepted below.
        File file = new File(app.getCacheDir(), "a.txt");
        Files.write(file.toPath(), new byte[10]);
        h.call("{\"action\":\"system.upload\",\"callback\":\"done\",\"params\":{\"path\":\"" + file.getAbsolutePath() + "\",\"uploadUrl\":\"" + base + "upload\"}}");
        assertEquals("参数错误，该文件不允许上传", lastAnswer("done").getString("errMsg"));
        file = new File(FileUtil.getDisk(app), "a.txt");
        Files.write(file.toPath(), new byte[10]);
        // With the server stopped the connection fails and the bridge answers asynchronously, so
        // wait for the sent list to grow past its earlier size.
        backend.stop();
        int before = PageHarness.sent().size();
        h.call("{\"action\":\"system.upload\",\"callback\":\"done\",\"params\":{\"path\":\"" + file.getAbsolutePath() + "\",\"uploadUrl\":\"" + base + "upload\"}}");
        PageHarness.await(() -> PageHarness.sent().size() > before);
        JSONObject failed = lastAnswer("done");
        assertEquals("1", failed.getString("isComplete"));
        assertEquals("连接失败，文件上传失败", failed.getString("errMsg"));
    }

    @Test
    public void saveImagesFromUrlsAndBase64() throws Exception {
        // Granting storage up front lets the save run without a permission prompt;
        // saveImagesRefusedStorage covers the refusal.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        h.call("{\"action\":\"system.saveImages\",\"callback\":\"cb\",\"params\":{\"images\":[\"" + base + "files/p.jpg\"]}}");
        PageHarness.await(() -> sentStartsWith("cb("));
        JSONObject fromUrl = lastAnswer("cb");
        assertEquals(0, fromUrl.getInt("code"));
        String saved = fromUrl.getJSONArray("data").getString(0);
        // The saved path must lie under a DCIM folder and exist as a file.
        assertTrue(saved, saved.contains("DCIM") && new File(saved).isFile());

        Bitmap bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A data URL with a PNG payload exercises the base64Images source.
        String image = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // sentStartsWith would already be true from the first save, so wait for the list to grow
        // instead.
        int before = PageHarness.sent().size();
        h.call("{\"action\":\"system.saveImages\",\"callback\":\"cb\",\"params\":{\"base64Images\":[\"" + image + "\"]}}");
        PageHarness.await(() -> PageHarness.sent().size() > before);
        JSONObject fromBase64 = lastAnswer("cb");
        assertEquals(0, fromBase64.getInt("code"));
        assertTrue(new File(fromBase64.getJSONArray("data").getString(0)).isFile());

        int before2 = PageHarness.sent().size();
        // A payload that cannot be turned into an image is answered with a message instead of a
        // path.
        h.call("{\"action\":\"system.saveImages\",\"callback\":\"cb\",\"params\":{\"base64Images\":[\"bm90IGFuIGltYWdl\"]}}");
        PageHarness.await(() -> PageHarness.sent().size() > before2);
        assertEquals("base64数据无法转成图片", lastAnswer("cb").getString("message"));

        // With neither images nor base64Images, the answer comes back synchronously with code -1.
        h.call("{\"action\":\"system.saveImages\",\"callback\":\"cb\",\"params\":{}}");
        assertEquals(-1, lastAnswer("cb").getInt("code"));
        assertEquals("参数错误，无数据源", lastAnswer("cb").getString("message"));
    }

    @Test
    public void saveImagesRefusedStorage() throws Exception {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // With no grant, the action asks for storage permission; the test answers that request,
        // under its own request code, with a refusal.
        h.call("{\"action\":\"system.saveImages\",\"callback\":\"cb\",\"params\":{\"images\":[\"" + base + "files/p.jpg\"]}}");
        int request = shadowOf(h.page).getLastRequestedPermission().requestCode;
        h.page.onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Runs the queued main-thread work so the answer reaches the page.
        PageHarness.idle();
        // 403 reports the refused permission.
        assertEquals(403, lastAnswer("cb").getInt("code"));
    }

    /**
     * Writes the record the server returns for the commonlibrary app code, triggers checkUpdate
     * and returns the dialog shown last. The wait ends only after at least two further dialogs
     * have been shown.
     */
    private Dialog updateDialog(PageHarness h, String versionJson) throws Exception {
        Files.write(new File(folder.getRoot(), "versions/commonlibrary.json").toPath(), versionJson.getBytes(StandardCharsets.UTF_8));
        int shown = ShadowDialog.getShownDialogs().size();
        h.call("{\"action\":\"system.checkUpdate\",\"callback\":\"cb\"}");
        PageHarness.await(() -> ShadowDialog.getShownDialogs().size() > shown + 1);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void checkUpdateOffersNewerVersionAndInstallsIt() throws Exception {
        // Points UpdateManager at the local server before any check is made.
        UpdateManager.getInstance().init(base);
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // 1.2.0 is offered as a newer version; because it is not forced, the refuse button stays
        // visible.
        Dialog dialog = updateDialog(h, "{\"versionCode\":\"1.2.0\",\"androidFileUrl\":\"files/app.apk\",\"itTipsUpdate\":true,\"itForceUpdate\":false}");
        assertEquals("发现新版本 1.2.0", ((TextView) dialog.findViewById(R.id.subview_version_update_lastest_index)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.subview_version_update_refuse_btn).getVisibility());
        // Agreeing downloads files/app.apk and starts an installer. The loop polls for up to ten
        // seconds and idles the main looper on each turn, so the download's callbacks can run.
        dialog.findViewById(R.id.subview_version_update_agree_btn).performClick();
        Intent install = null;
        long end = System.currentTimeMillis() + 10000;
        while (install == null && System.currentTimeMillis() < end) {
            PageHarness.idle();
            install = shadowOf(app).getNextStartedActivity();
        }
        // The install intent carries the APK MIME type and a content URI whose data is the 4096
        // bytes served.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(4096, app.getContentResolver().openInputStream(install.getData()).readAllBytes().length);

        // A forced update hides the refuse button; the dialog is dismissed before the next check.
        Dialog forced = updateDialog(h, "{\"versionCode\":\"2.0\",\"androidFileUrl\":\"files/app.apk\",\"itTipsUpdate\":true,\"itForceUpdate\":true}");
        assertEquals(View.GONE, forced.findViewById(R.id.subview_version_update_refuse_btn).getVisibility());
        forced.dismiss();
        // A record at 1.0.0 shows the up-to-date message instead of an offer.
        Dialog latest = updateDialog(h, "{\"versionCode\":\"1.0.0\",\"androidFileUrl\":\"files/app.apk\",\"itTipsUpdate\":true}");
        assertEquals("当前版本已是最新版本", ((TextView) latest.findViewById(R.id.subview_version_update_lastest_index)).getText().toString());
    }

    @Test
    public void checkUpdateNetworkFailureToasts() {
        // The server is stopped before the check, so the version request fails and the library
        // reports the failure with a toast.
        UpdateManager.getInstance().init(base);
        backend.stop();
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        h.call("{\"action\":\"system.checkUpdate\",\"callback\":\"cb\"}");
        PageHarness.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("网络开小差了，请稍后再试", ShadowToast.getTextOfLatestToast());
    }
}
