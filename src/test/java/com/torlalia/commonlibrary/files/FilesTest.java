/*
 * Robolectric tests for downloading, previewing and opening files, and for the page bridge's file
 * actions. setUp writes three files into a temporary folder and serves them from a local
 * BackendServer. Most tests reach FileDowloadActivity through ARouter with openDownload, wait on
 * PageHarness until the open button shows, and then check views, saved files and started intents.
 * One test drives FileDowloadManger directly against a MockWebServer. Two tests send JSON actions
 * through a PageHarness page. tearDown stops the server after each test.
 */
package com.torlalia.commonlibrary.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.github.barteksc.pdfviewer.PDFView;
import com.torlalia.commonlibrary.PageHarness;
import com.torlalia.commonlibrary.R;
import com.torlalia.commonlibrary.utils.FileDowloadManger;
import com.torlalia.commonlibrary.utils.FileDownloadFun;
import com.torlalia.commonlibrary.utils.FileUtil;
import com.torlalia.commonlibrary.view.activity.FileDowloadActivity;
import com.torlalia.commonlibrary.view.activity.PDFPreViewAcitivty;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * JUnit creates a fresh temporary folder for each test and deletes it afterwards, so served
     * files never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer backend;
    /**
     * Download URL prefix ending in "/files/", which matches the "files" folder made under the
     * root handed to the server.
     */
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File files = folder.newFolder("files");
        // The body is 45 ISO-8859-1 bytes, which the size label later reports as "45B". It holds
        // one "/Type /Pages" marker and two "/Type /Page" markers, and the preview test expects 2
        // pages from it.
        Files.write(new File(files, "b.pdf").toPath(), "%PDF-1.4 /Type /Pages /Type /Page /Type /Page".getBytes(StandardCharsets.ISO_8859_1));
        // 2048 zero bytes. The apk test checks only the install intent that is started, never the
        // archive contents.
        Files.write(new File(files, "app.apk").toPath(), new byte[2048]);
        Files.write(new File(files, "data.zip").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // The root, not the "files" folder, is served, so request paths must start with /files/.
        backend = new BackendServer(0, folder.getRoot());
        backend.start();
        // Reading the listening port after start lets the URL follow whatever port the server
        // bound when constructed with 0.
        base = "http://127.0.0.1:" + backend.getListeningPort() + "/files/";
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Routes to the download page the way app code does, then builds the activity from the intent
     * ARouter started. A null name leaves the activity to find the file name by itself.
     */
    private FileDowloadActivity openDownload(String url, String name) {
        PageHarness.useThisApplication();
        ARouter.getInstance().build("/commonlibrary/FileDowloadActivity")
                .withString("downloadUrl", url).withString("fileName", name).navigation();
        // ARouter starts the activity through the application, so the intent is taken from the
        // application's shadow and not from an activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(FileDowloadActivity.class, intent).setup().get();
    }

    /**
     * Reads a TextView's text as a plain String for equality checks.
     */
    private static String text(FileDowloadActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadsPdfThenOpensPreview() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FileDowloadActivity activity = openDownload(base + "b.pdf", "b.pdf");
        assertEquals("b.pdf", text(activity, R.id.activity_file_download_filename));
        // The open button becomes visible only once the download has finished, so waiting on it
        // waits for the background transfer.
        PageHarness.await(() -> activity.findViewById(R.id.activity_file_open_btn).getVisibility() == View.VISIBLE);
        // The label reads "File size: 45B", which is the byte length of the PDF body written in
        // setUp.
        assertEquals("文件大小：45B", text(activity, R.id.activity_file_download_size));
        File saved = new File(FileUtil.getDisk(app), "b.pdf");
        assertTrue(saved.isFile());
        // Nothing is clicked, yet a preview activity is expected, so a finished PDF download opens
        // its preview by itself.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFPreViewAcitivty.class.getName(), preview.getComponent().getClassName());

        // The preview is built from the exact intent the download page started, so its extras are
        // checked end to end.
        PDFPreViewAcitivty pdf = Robolectric.buildActivity(PDFPreViewAcitivty.class, preview).setup().get();
        TextView title = pdf.findViewById(R.id.activity_pdf_preview_titlebar).findViewById(R.id.title_text);
        assertTrue(preview.getStringExtra("filePath").endsWith("b.pdf"));
        assertEquals("b.pdf", title.getText().toString());
        PDFView pdfView = pdf.findViewById(R.id.pdfView);
        assertEquals(new File(preview.getStringExtra("filePath")), pdfView.getFile());
        // Two pages, matching the two "/Type /Page" markers in the body.
        assertEquals(2, pdfView.getPageCount());
        // The title bar's left button is expected to finish the preview.
        pdf.findViewById(R.id.activity_pdf_preview_titlebar).findViewById(R.id.left_btn).performClick();
        assertTrue(pdf.isFinishing());

        // A second open of the same URL should find the saved file at once: the open button is
        // already shown and the progress view is gone, with no await.
        FileDowloadActivity again = openDownload(base + "b.pdf", "b.pdf");
        assertEquals(View.VISIBLE, again.findViewById(R.id.activity_file_open_btn).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.activity_file_download_progressView).getVisibility());
    }

    @Test
    public void apkAndOtherTypesOpenByIntent() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The name is null here, yet the title is still "app.apk", so the name comes from the
        // URL's last segment.
        FileDowloadActivity apk = openDownload(base + "app.apk", null);
        assertEquals("app.apk", text(apk, R.id.activity_file_download_filename));
        PageHarness.await(() -> apk.findViewById(R.id.activity_file_open_btn).getVisibility() == View.VISIBLE);
        // Unlike the PDF, the apk only opens when the open button is clicked.
        apk.findViewById(R.id.activity_file_open_btn).performClick();
        Intent install = shadowOf(apk).getNextStartedActivity();
        // Skips any other intents started on this activity until the one with the package-archive
        // MIME type turns up. The loop ends at null if none is found.
        while (install != null && !"application/vnd.android.package-archive".equals(install.getType())) {
            install = shadowOf(apk).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());

        // Drops leftover started intents so the next getNextStartedActivity sees only what the zip
        // download starts.
        shadowOf(app).clearNextStartedActivities();
        FileDowloadActivity txt = openDownload(base + "data.zip", "data.zip");
        PageHarness.await(() -> txt.findViewById(R.id.activity_file_open_btn).getVisibility() == View.VISIBLE);
        // For the zip, a chooser starts without a click. Intent.createChooser keeps the real VIEW
        // intent under EXTRA_INTENT, which is unwrapped on the next line.
        Intent chooser = shadowOf(txt).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", view.getType());
        assertTrue(view.getData().getPath().endsWith("data.zip"));
    }

    /**
     * Records, in its own slot, the url of the download that succeeded and whether every call
     * came on the main thread.
     */
    private static FileDownloadFun.DownloadListener recorder(String[] results, int slot) {
        // A one-element array, because a variable captured by the anonymous class must be
        // effectively final. Each progress and size callback ANDs in whether it ran on the main
        // looper, so one off-main call turns it false for good.
        boolean[] onMain = {true};
        return new FileDownloadFun.DownloadListener() {
            @Override public void progress(String url, int progress) { onMain[0] &= Looper.myLooper() == Looper.getMainLooper(); }
            @Override public void getFileSize(String url, String size) { onMain[0] &= Looper.myLooper() == Looper.getMainLooper(); }
            // A failure stores its message in the slot, so the await below still ends, and the
            // equality check then shows the message.
            @Override public void downloadFail(String url, String msg) { results[slot] = msg; }
            // Reports " main" only if every earlier callback and this one ran on the main looper.
            @Override public void downloadSuccess(String url, String path) {
                results[slot] = url + (onMain[0] && Looper.myLooper() == Looper.getMainLooper() ? " main" : " other");
            }
        };
    }

    /**
     * Starts two downloads back to back on the shared manager. Each listener must hear only about
     * its own URL, on the main thread.
     */
    @Test
    public void twoDownloadsAnswerEachCallerOnMainThread() throws Exception {
        MockWebServer server = new MockWebServer();
        // MockWebServer answers queued responses in arrival order, so either request may get
        // either body. Only URLs and threads are checked.
        server.enqueue(new MockResponse().setBody("one"));
        server.enqueue(new MockResponse().setBody("two"));
        // An encoded plus sign and a repeated key check that the query reaches the server byte for
        // byte.
        String first = server.url("/x/one.txt?k=a%2Bb&k=c").toString();
        String second = server.url("/x/two.txt").toString();
        String[] results = new String[2];
        // The third argument is null in both calls.
        FileDowloadManger.getInstance().isCompleteDownloadFile(app, first, null, recorder(results, 0));
        FileDowloadManger.getInstance().isCompleteDownloadFile(app, second, null, recorder(results, 1));
        // Each slot fills on success or failure, so this waits until both downloads have reported.
        PageHarness.await(() -> results[0] != null && results[1] != null);
        assertEquals(first + " main", results[0]);
        assertEquals(second + " main", results[1]);
        // Arrival order is unknown, so both recorded paths go into a set. Set.of throws on
        // duplicates, which would also fail the test if both requests had the same path.
        assertTrue(Set.of(server.takeRequest().getPath(), server.takeRequest().getPath()).contains("/x/one.txt?k=a%2Bb&k=c"));
        server.shutdown();
    }

    /**
     * Requests a file the server does not have, so the download page must report an error.
     */
    @Test
    public void failedDownloadShowsErrorAndUnknownSize() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FileDowloadActivity activity = openDownload(base + "missing.pdf", "missing.pdf");
        // The toast reads "An exception occurred".
        PageHarness.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("发生异常", ShadowToast.getTextOfLatestToast());
        // Runs pending main-thread work so the size label update queued after the failure has
        // happened before it is read.
        PageHarness.idle();
        // "File size: unknown". No partial file is left under the download directory.
        assertEquals("文件大小：未知", text(activity, R.id.activity_file_download_size));
        assertFalse(new File(FileUtil.getDisk(app), "missing.pdf").exists());
    }

    /**
     * Sends device.previewFile through the bridge, first without storage permission, then with it.
     */
    @Test
    public void previewFileFromBridge() {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // Without granted permission, the reply carries code 403 and the page asks for permission.
        String refused = h.callOne("{\"action\":\"device.previewFile\",\"callback\":\"cb\",\"params\":{\"fileUrl\":\"" + base + "b.pdf\",\"fileName\":\"b.pdf\"}}");
        assertTrue(refused, refused.contains("\"code\":403"));
        // The bridge uses request code 46 for this permission request.
        assertEquals(46, shadowOf(h.page).getLastRequestedPermission().requestCode);
        // Denying the request is expected to leave a dialog on screen.
        h.page.onRequestPermissionsResult(46, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // After the permissions are granted, the same action succeeds with code 0 and starts the
        // download page for the given URL.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        String ok = h.callOne("{\"action\":\"device.previewFile\",\"callback\":\"cb\",\"params\":{\"fileUrl\":\"" + base + "b.pdf\",\"fileName\":\"b.pdf\"}}");
        assertTrue(ok, ok.contains("\"code\":0"));
        Intent started = shadowOf(h.page).getNextStartedActivity();
        assertEquals(FileDowloadActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(base + "b.pdf", started.getStringExtra("downloadUrl"));
    }

    /**
     * Saves and reads text through the bridge, keyed by appId and key.
     */
    @Test
    public void saveToFileAndReadFromFile() {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // The text contains an apostrophe. A successful save answers with the string '0'.
        assertEquals("javascript:cb('0')", h.callOne("{\"action\":\"system.saveToFile\",\"callback\":\"cb\",\"params\":{\"appId\":\"a1\",\"key\":\"k\",\"text\":\"甲'乙\"}}"));
        // Same key under another appId, to show entries are kept apart by appId.
        h.callOne("{\"action\":\"system.saveToFile\",\"callback\":\"cb\",\"params\":{\"appId\":\"a2\",\"key\":\"k\",\"text\":\"other\"}}");
        // In the reply, the apostrophe is escaped as \' so the single-quoted JavaScript argument
        // stays valid. The Java literal "\\'" is that backslash-quote pair.
        assertEquals("javascript:cb('甲\\'乙')", h.callOne("{\"action\":\"system.readFromFile\",\"callback\":\"cb\",\"params\":{\"appId\":\"a1\",\"key\":\"k\"}}"));
        // The a2 entry did not overwrite a1's value under the same key.
        assertEquals("javascript:cb('other')", h.callOne("{\"action\":\"system.readFromFile\",\"callback\":\"cb\",\"params\":{\"appId\":\"a2\",\"key\":\"k\"}}"));
        // A key that was never saved is answered with an empty call cb() and no argument.
        assertEquals("javascript:cb()", h.callOne("{\"action\":\"system.readFromFile\",\"callback\":\"cb\",\"params\":{\"appId\":\"a1\",\"key\":\"never\"}}"));
    }
}
