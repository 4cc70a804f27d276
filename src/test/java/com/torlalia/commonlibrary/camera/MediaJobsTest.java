/*
 * Tests the page bridge actions device.media, device.selectPhotos and device.scanQRCode, plus the
 * WebView file chooser, by playing every outside app the page hands work to. Each test issues a
 * JSON call through PageHarness and takes the intent the page started for result from its shadow.
 * It then writes whatever that app would produce, returns the result and parses the last string
 * sent back to the page. Popup menus are answered through choose(). setUp grants the camera,
 * storage and audio permissions, so only tests that deny one take a refusal path.
 */
package com.torlalia.commonlibrary.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.hms.ml.scan.HmsScan;
import com.torlalia.commonlibrary.PageHarness;
import com.torlalia.commonlibrary.view.activity.ScanQRCodeActivity;
import com.torlalia.commonlibrary.view.activity.WaterImagePreActivity;
import com.torlalia.commonlibrary.view.component.cameral.CameraActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest {
    /**
     * Set fresh in setUp; supplies the cache and files folders, the content resolver and the
     * permission switches.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Writes a real 8 by 6 image in one colour at quality 90 in the given format, so code that
     * decodes or re-encodes it gets valid data; missing parent folders are created first.
     */
    static void writeImage(File file, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
    }

    /**
     * Newest string sent to the page, or null when nothing has been sent yet.
     */
    private static String last() {
        List<String> sent = PageHarness.sent();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * Keeps the text between the first '(' and the final character, so cb({"image":["a"]}) becomes
     * {"image":["a"]}; it throws when nothing was sent, because last() is then null.
     */
    private static JSONObject lastObject() throws Exception {
        String last = last();
        return new JSONObject(last.substring(last.indexOf('(') + 1, last.length() - 1));
    }

    /**
     * Plays the camera app: writes a picture where the capture intent asks, then returns OK.
     */
    private void capture(PageHarness h) throws Exception {
        // Pops the next intent the page started for result, so each capture() must answer exactly
        // one pending capture request.
        ShadowActivity.IntentForResult request = shadowOf(h.page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The page chooses where the picture goes. The test writes JPEG bytes to that Uri and
        // returns RESULT_OK with no data intent, so the page must read the picture from its own
        // output location.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File taken = new File(app.getCacheDir(), "taken.jpg");
        writeImage(taken, Bitmap.CompressFormat.JPEG);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(java.nio.file.Files.readAllBytes(taken.toPath()));
        }
        shadowOf(h.page).receiveResult(request.intent, Activity.RESULT_OK, null);
        PageHarness.idle();
    }

    /**
     * Each child of the popup's content view is cast to TextView, so the popup must hold only text
     * items. The first one whose text matches is clicked, and a missing item fails the test.
     */
    private static void choose(String item) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup content = (ViewGroup) popup.getContentView();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (((TextView) child).getText().toString().equals(item)) {
                child.performClick();
                PageHarness.idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + item);
    }

    @Test
    public void mediaCameraGivesBase64PathsOrObjects() throws Exception {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        h.call("{\"action\":\"device.media\",\"callback\":\"cb\",\"params\":{\"menu\":\"camera\"}}");
        capture(h);
        // With no imgStrAndPath, each image comes back as a base64 data URL.
        String image = lastObject().getJSONArray("image").getString(0);
        assertTrue(image, image.startsWith("data:image/jpeg;base64,"));

        // capture() always writes JPEG bytes, so the png prefix shows that the data URL follows
        // the requested mimeType and not the stored bytes.
        h.call("{\"action\":\"device.media\",\"callback\":\"cb\",\"params\":{\"menu\":\"camera\",\"mimeType\":\"png\"}}");
        capture(h);
        assertTrue(lastObject().getJSONArray("image").getString(0).startsWith("data:image/png;base64,"));

        // imgStrAndPath "2" replaces the data URL with a file path, and "3" below gives an object
        // holding both img and filePath.
        h.call("{\"action\":\"device.media\",\"callback\":\"cb\",\"params\":{\"menu\":\"camera\",\"imgStrAndPath\":\"2\"}}");
        capture(h);
        assertTrue(new File(lastObject().getJSONArray("image").getString(0)).isFile());

        h.call("{\"action\":\"device.media\",\"callback\":\"cb\",\"params\":{\"menu\":\"camera\",\"imgStrAndPath\":\"3\"}}");
        capture(h);
        JSONObject item = lastObject().getJSONArray("image").getJSONObject(0);
        assertTrue(item.getString("img").startsWith("data:image/jpeg;base64,"));
        assertTrue(new File(item.getString("filePath")).isFile());

        // Empty params are rejected with a toast whose text is compared verbatim.
        h.call("{\"action\":\"device.media\",\"callback\":\"cb\",\"params\":{}}");
        assertEquals("参数不对", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaAlbumAndPopup() throws Exception {
        File picked = new File(app.getCacheDir(), "album/p1.jpg");
        writeImage(picked, Bitmap.CompressFormat.JPEG);
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // A single menu entry goes straight to the system picker, which is answered with a file
        // Uri as the picked item.
        h.call("{\"action\":\"device.media\",\"callback\":\"cb\",\"params\":{\"menu\":\"selectFile\",\"imgStrAndPath\":\"2\"}}");
        ShadowActivity.IntentForResult request = shadowOf(h.page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(h.page).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        PageHarness.idle();
        assertTrue(new File(lastObject().getJSONArray("image").getString(0)).isFile());

        // Several comma-separated entries open a popup instead, and its camera item leads into the
        // same capture flow.
        h.call("{\"action\":\"device.media\",\"callback\":\"cb\",\"params\":{\"menu\":\"camera,selectFile,video\",\"imgStrAndPath\":\"2\"}}");
        choose("拍照");
        capture(h);
        assertTrue(new File(lastObject().getJSONArray("image").getString(0)).isFile());

        // With read access withdrawn, choosing from files is answered at once with code 403,
        // before any picker result arrives.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        h.call("{\"action\":\"device.media\",\"callback\":\"cb\",\"params\":{\"menu\":\"selectFile\"}}");
        assertEquals(403, lastObject().getInt("code"));
    }

    @Test
    public void selectPhotosGivesBareArray() throws Exception {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        h.call("{\"action\":\"device.selectPhotos\",\"callback\":\"cb\",\"params\":{\"imgStrAndPath\":\"2\"}}");
        choose("拍照");
        capture(h);
        String last = last();
        // substring(3) drops "cb(" and the final ")" is cut off. For selectPhotos the payload is a
        // bare JSON array of paths, not an object with an image key.
        JSONArray paths = new JSONArray(last.substring(3, last.length() - 1));
        assertTrue(new File(paths.getString(0)).isFile());
    }

    @Test
    public void customCameraVideoAndDcimCopy() throws Exception {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // A video menu with these params goes to CameraActivity instead of the system camera, with
        // request code 43 and maxDuration carried as an int extra.
        h.call("{\"action\":\"device.media\",\"callback\":\"cb\",\"params\":{\"menu\":\"video\",\"maxDuration\":10,\"videoType\":\"mp4\",\"isSaveInDCIM\":true}}");
        ShadowActivity.IntentForResult request = shadowOf(h.page).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(43, request.requestCode);
        assertEquals(10, request.intent.getIntExtra("maxDuration", 0));
        // Any bytes serve as the recorded video, since only the file's location and existence are
        // checked.
        File video = new File(app.getFilesDir(), "media/v1.mp4");
        video.getParentFile().mkdirs();
        java.nio.file.Files.write(video.toPath(), new byte[64]);
        // With result code 44 and isCopyInDCIM set, the answered path must lie under a DCIM folder
        // and exist, while the original file must be gone.
        shadowOf(h.page).receiveResult(request.intent, 44, new Intent().putExtra("filePath", video.getAbsolutePath())
                .putExtra("isImage", false).putExtra("isCopyInDCIM", true));
        PageHarness.idle();
        String copied = lastObject().getJSONArray("video").getString(0);
        assertTrue(copied, copied.contains("DCIM") && new File(copied).isFile());
        assertTrue(!video.exists());
    }

    @Test
    public void watermarkGoesThroughPreview() throws Exception {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // supportType 1 with the camera adds a watermark preview after capture, so the next
        // activity started for result is WaterImagePreActivity.
        h.call("{\"action\":\"device.media\",\"callback\":\"cb\",\"params\":{\"menu\":\"camera\",\"imgStrAndPath\":\"2\",\"waterMarker\":{\"text\":\"现场\",\"supportType\":1}}}");
        capture(h);
        ShadowActivity.IntentForResult preview = shadowOf(h.page).getNextStartedActivityForResult();
        assertEquals(WaterImagePreActivity.class.getName(), preview.intent.getComponent().getClassName());
        // The preview activity really runs with the page's intent, and its confirm button is
        // located by its visible text.
        WaterImagePreActivity activity = Robolectric.buildActivity(WaterImagePreActivity.class, preview.intent).setup().get();
        View ok = findText(activity.getWindow().getDecorView(), "确定");
        ok.performClick();
        assertEquals(44, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("isImage", false));
        // The preview's own result is handed back to the page, whose answer must be exactly the
        // preview's filePath.
        shadowOf(h.page).receiveResult(preview.intent, 44, result);
        PageHarness.idle();
        assertEquals(result.getStringExtra("filePath"), lastObject().getJSONArray("image").getString(0));

        File p1 = new File(app.getCacheDir(), "album/w1.jpg");
        File p2 = new File(app.getCacheDir(), "album/w2.jpg");
        writeImage(p1, Bitmap.CompressFormat.JPEG);
        writeImage(p2, Bitmap.CompressFormat.JPEG);
        // supportType 2 with two picked files sends each file through the preview in turn.
        h.call("{\"action\":\"device.media\",\"callback\":\"cb\",\"params\":{\"menu\":\"selectFile\",\"amount\":\"2\",\"imgStrAndPath\":\"2\",\"waterMarker\":{\"text\":\"现场\",\"supportType\":2}}}");
        // The result intent carries no data Uri, so both picks reach the page only through
        // ClipData.
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(p1));
        clip.addItem(new ClipData.Item(Uri.fromFile(p2)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(h.page).receiveResult(shadowOf(h.page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        PageHarness.idle();
        // One started intent is popped per image, and each preview is answered before the next one
        // is looked for.
        for (String marked : new String[]{"m1.jpg", "m2.jpg"}) {
            Intent next = shadowOf(h.page).getNextStartedActivityForResult().intent;
            assertEquals(WaterImagePreActivity.class.getName(), next.getComponent().getClassName());
            shadowOf(h.page).receiveResult(next, 44, new Intent().putExtra("filePath", marked).putExtra("isImage", true));
            PageHarness.idle();
        }
        // The answer keeps the preview results in pick order, with their paths exactly as
        // returned.
        assertEquals("[\"m1.jpg\",\"m2.jpg\"]", lastObject().getJSONArray("image").toString());
    }

    /**
     * Searches depth-first, children in index order, and returns the first view whose text equals
     * the given text, or null when none does.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void webFileChooserHandsUriOrNull() throws Exception {
        File picked = new File(app.getCacheDir(), "album/p2.jpg");
        writeImage(picked, Bitmap.CompressFormat.JPEG);
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // Single-element arrays let the lambda record the last value and a call count, since
        // captured locals must be effectively final.
        final Uri[][] received = new Uri[1][];
        final int[] calls = new int[1];
        ValueCallback<Uri[]> callback = value -> {
            received[0] = value;
            calls[0]++;
        };
        // A minimal chooser request: open one file, images only, no capture.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // The page's WebChromeClient is reached through the WebView shadow, the way WebView calls
        // it for a file input.
        shadowOf(h.webView).getWebChromeClient().onShowFileChooser(h.webView, callback, params);
        PageHarness.idle();
        choose("从相册选择");
        ShadowActivity.IntentForResult request = shadowOf(h.page).getNextStartedActivityForResult();
        // The album choice starts a picker under request code 45, and the picked file Uri is
        // passed to the callback unchanged.
        assertEquals(45, request.requestCode);
        shadowOf(h.page).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        PageHarness.idle();
        assertEquals(Uri.fromFile(picked), received[0][0]);

        // Dismissing the popup without a choice must still call the callback, with null, so each
        // chooser gets exactly one answer and calls reaches 2.
        shadowOf(h.webView).getWebChromeClient().onShowFileChooser(h.webView, callback, params);
        PageHarness.idle();
        shadowOf(app).getLatestPopupWindow().dismiss();
        PageHarness.idle();
        assertEquals(2, calls[0]);
        assertNull(received[0]);

        // Even with read access denied, the album choice must still answer the callback, bringing
        // calls to 3.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(h.webView).getWebChromeClient().onShowFileChooser(h.webView, callback, params);
        PageHarness.idle();
        choose("从相册选择");
        assertEquals(3, calls[0]);
    }

    @Test
    public void scanQRCodeAnswersPage() throws Exception {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        h.call("{\"action\":\"device.scanQRCode\",\"callback\":\"onScan\"}");
        // The scanner runs under request code 101; the HmsScan put under scanResult has its value
        // forwarded to the page as qrcode.
        ShadowActivity.IntentForResult request = shadowOf(h.page).getNextStartedActivityForResult();
        assertEquals(ScanQRCodeActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(101, request.requestCode);
        shadowOf(h.page).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("scanResult", new HmsScan("https://example.org/q")));
        PageHarness.idle();
        assertEquals("onScan({\"qrcode\":\"https://example.org/q\"})", last());

        // With the camera denied, the call first requests permission with code 16, and Robolectric
        // also records that request as an activity started with the same code.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        h.call("{\"action\":\"device.scanQRCode\",\"callback\":\"onScan\"}");
        assertEquals(16, shadowOf(h.page).getLastRequestedPermission().requestCode);
        assertEquals(16, shadowOf(h.page).getNextStartedActivityForResult().requestCode);
        // An empty result, which Android sends when a request is interrupted, comes before the
        // grant. After the granted result, the scanner is the next started activity.
        h.page.onRequestPermissionsResult(16, new String[0], new int[0]);
        h.page.onRequestPermissionsResult(16, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(ScanQRCodeActivity.class.getName(), shadowOf(h.page).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
