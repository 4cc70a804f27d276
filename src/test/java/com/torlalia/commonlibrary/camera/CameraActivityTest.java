/*
 * Exercises CameraActivity under Robolectric without a real camera. start() builds the activity
 * from the exact intent CameraActivity.startCamera sends, and surfaceReady() fires the preview
 * surface callbacks by hand. Each test then presses the buttons or feeds a bitmap straight into
 * ontakePicture. Results are read from the activity's shadow as the result code and the extras
 * isImage, filePath and isCopyInDCIM. The capture tests grant permissions before start(), because
 * the last test shows that without them the activity asks for permissions as soon as it is set up.
 */
package com.torlalia.commonlibrary.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.torlalia.commonlibrary.PageHarness;
import com.torlalia.commonlibrary.R;
import com.torlalia.commonlibrary.view.component.cameral.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    /**
     * Going through startCamera rather than building an intent by hand means the activity sees
     * exactly the extras startCamera packs: 10, the given watermark, false, the "jpg" and "mp4"
     * types, request code 43 and the result code the activity must finish with.
     */
    private static CameraActivity start(String watermark, int resultCode) {
        Activity caller = Robolectric.setupActivity(Activity.class);
        CameraActivity.startCamera(caller, 10, watermark, false, "jpg", "mp4", 43, resultCode);
        // The plain caller never really starts anything; its shadow only records the intent. That
        // intent is handed to buildActivity, so setup() runs create, start and resume on it.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    /**
     * Plays the display: the preview surface comes up, which opens the camera.
     */
    private static void surfaceReady(CameraActivity activity) {
        FrameLayout content = activity.findViewById(R.id.camera_content_layout);
        // The cast relies on the SurfaceView being the first child of the content layout, so
        // adding a view ahead of it breaks this helper.
        SurfaceView surface = (SurfaceView) content.getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric's fake holder does not raise surfaceCreated by itself, so each registered
        // callback is called directly with the real holder.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        PageHarness.idle();
    }

    @Test
    public void photoWithWatermarkIsReturned() {
        Application app = RuntimeEnvironment.getApplication();
        // Without these grants the activity requests permissions during setup, as
        // missingPermissionShowsSettingsDialog shows, and the capture flow below would not be
        // reached.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity activity = start("现场 2026", 44);
        surfaceReady(activity);
        activity.findViewById(R.id.camera_take_picture_btn).performClick();
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The captured frame is supplied directly as a blank 40 by 30 bitmap instead of coming
        // from a camera.
        activity.ontakePicture(picture);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_take_picture_preview_layout).getVisibility());
        // Cancel must hide the preview and allow another capture; the same bitmap is then
        // delivered again and confirmed.
        activity.findViewById(R.id.camera_take_picture_preview_cancel_btn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.camera_take_picture_preview_layout).getVisibility());
        activity.ontakePicture(picture);
        activity.findViewById(R.id.camera_take_picture_preview_OK_btn).performClick();
        // 44 is the result code passed to startCamera, so the activity must finish with the
        // caller's code.
        assertEquals(44, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("isImage", false));
        // The ".jpg" ending matches the "jpg" type given to startCamera, and the next assertion
        // requires the file to exist on disk.
        assertTrue(result.getStringExtra("filePath").endsWith(".jpg"));
        assertTrue(new java.io.File(result.getStringExtra("filePath")).isFile());
        // The default of true means this only passes when isCopyInDCIM is present and false.
        assertFalse(result.getBooleanExtra("isCopyInDCIM", true));
    }

    @Test
    public void longPressRecordsVideo() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity activity = start(null, Activity.RESULT_OK);
        surfaceReady(activity);
        View button = activity.findViewById(R.id.camera_take_picture_btn);
        // A long press starts recording and an ACTION_UP at (1, 1) ends it; idling then runs
        // whatever the release queued before OK is pressed.
        button.performLongClick();
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        PageHarness.idle();
        activity.findViewById(R.id.camera_take_picture_preview_OK_btn).performClick();
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The default of true means a video result must set isImage explicitly to false.
        assertFalse(result.getBooleanExtra("isImage", true));
        assertTrue(result.getStringExtra("filePath").endsWith(".mp4"));
    }

    @Test
    public void missingPermissionShowsSettingsDialog() {
        // No permissions are granted here, so setup alone makes the activity request them, with
        // request code 0.
        CameraActivity activity = start(null, 44);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Both permissions are reported denied, which must raise the settings dialog whose message
        // is compared verbatim.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("获取读写SD卡,摄像头权限失败，请前往应用设置进行授权",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
