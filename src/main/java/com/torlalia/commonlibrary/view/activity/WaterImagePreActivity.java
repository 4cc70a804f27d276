/*
 * Watermark preview. startActivity packs the image path, the watermark text and a caller-chosen
 * result code into the intent. onCreate decodes the image, lays the text over its top-left corner
 * and adds cancel and confirm buttons. Confirm renders the text view onto the image, writes a new
 * file under the app's media folder and returns its path. The bitmap and the text view are kept in
 * fields so the save step uses what is on screen.
 */
package com.torlalia.commonlibrary.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torlalia.commonlibrary.utils.BitmapUtil;
import com.torlalia.commonlibrary.utils.FileUtil;
import com.torlalia.commonlibrary.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 水印预览：显示图片和水印文字，确定后保存加了水印的图片并以 resultCode 返回
 */
public class WaterImagePreActivity extends BaseActivity {
    /**
     * Extra keys shared by startActivity and onCreate; a change must be made on both sides.
     */
    private static final String IMAGE_PATH = "imagePath";
    private static final String WATERMARK = "watermarkText";
    private static final String RESULT_CODE = "resultCode";
    /**
     * Null when the file is missing or cannot be decoded; saveAndReturn then just closes the page.
     */
    private Bitmap image;
    private TextView watermarkView;

    /**
     * resultCode is later passed to setResult in place of RESULT_OK, so callers can tell flows
     * apart by result code as well as request code.
     */
    public static void startActivity(FragmentActivity activity, String imagePath, String watermarkText, int requestCode, int resultCode) {
        Intent intent = new Intent(activity, WaterImagePreActivity.class);
        intent.putExtra(IMAGE_PATH, imagePath);
        intent.putExtra(WATERMARK, watermarkText);
        intent.putExtra(RESULT_CODE, resultCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String imagePath = getIntent().getStringExtra(IMAGE_PATH);
        // Decodes at full size, with no sampling.
        image = BitmapFactory.decodeFile(imagePath);
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(Color.BLACK);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(image);
        content.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        watermarkView = new TextView(this);
        watermarkView.setText(getIntent().getStringExtra(WATERMARK));
        watermarkView.setTextColor(Color.WHITE);
        // The view itself is later captured as the watermark, so its text, colour and size are
        // what ends up on the saved image.
        FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        content.addView(watermarkView, markParams);
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets no result, so the caller receives RESULT_CANCELED.
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndReturn(imagePath);
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The button row sits over the bottom of the image.
        content.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(content);
    }

    private void saveAndReturn(String imagePath) {
        // With no decoded image there is nothing to mark, so the page closes without a result.
        if (image == null) {
            finish();
            return;
        }
        // The watermark is taken from the on-screen text view as a bitmap, so that view must
        // already be laid out when confirm is tapped.
        Bitmap marked = BitmapUtil.modifyBitMap(image, BitmapUtil.getViewBitmap(watermarkView), 80);
        // Only a .png source, in any letter case, stays PNG; any other path, or null, is saved as
        // JPEG.
        boolean isPng = imagePath != null && imagePath.toLowerCase().endsWith(".png");
        // Each save makes a new file named by the current time in milliseconds, leaving the source
        // image untouched.
        File file = new File(FileUtil.getDisk(this) + File.separator + "media" + File.separator + System.currentTimeMillis() + (isPng ? ".png" : ".jpg"));
        // Creates the media folder on first use; its result is ignored, so a failure surfaces as
        // the stream exception below.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 applies to JPEG; PNG is lossless and ignores it.
            marked.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            LogUtil.e("保存水印图片失败：" + e.getMessage());
            // A write failure closes the page without setting a result.
            finish();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("filePath", file.getAbsolutePath());
        // The caller reads these alongside filePath: the file is an image and was not copied into
        // DCIM.
        intent.putExtra("isImage", true);
        intent.putExtra("isCopyInDCIM", false);
        // Falls back to RESULT_OK when the launch intent carried no resultCode.
        setResult(getIntent().getIntExtra(RESULT_CODE, RESULT_OK), intent);
        finish();
    }
}
