/*
 * Renders the library's views into bitmaps and checks the colours and behaviour that their
 * attributes and state produce. draw() lays a view out at a fixed square size and paints it. Each
 * assertion on pixels or on text colour therefore follows a real draw.
 */
package com.torlalia.commonlibrary.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torlalia.commonlibrary.R;
import com.torlalia.commonlibrary.view.component.BorderTextView;
import com.torlalia.commonlibrary.view.component.CircleProgressView;
import com.torlalia.commonlibrary.view.component.MyAppDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentsTest {

    /**
     * Measures with EXACTLY specs and lays out at 0,0, so the view is size by size pixels; a size
     * of 100 puts the centre at 50,50, which the ring checks rely on.
     */
    private static Bitmap draw(View view, int size) {
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void dialogAgreeRefusedUntilAllowed() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MyAppDialog dialog = new MyAppDialog(activity);
        final List<Boolean> finished = new ArrayList<>();
        // Records each finish callback's boolean in order: agree gives true and cancel gives
        // false.
        dialog.setOnFinishListener(finished::add);
        dialog.setMessage("标题", new android.text.SpannableString("内容"));
        dialog.show();
        assertEquals("标题", ((TextView) dialog.findViewById(R.id.auto_cancel_dialog_title)).getText().toString());
        BorderTextView agree = dialog.findViewById(R.id.auto_cancel_dialog_agree_btn);
        // A colour check always follows a draw; grey means agree is not allowed yet.
        draw(agree, 60);
        assertEquals(Color.parseColor("#999999"), agree.getCurrentTextColor());
        // While not allowed, the click keeps the dialog open and shows a toast prompt.
        agree.performClick();
        assertTrue(dialog.isShowing());
        assertEquals("请先阅读法律声明和隐私政策", ShadowToast.getTextOfLatestToast());
        // Allowing entry turns the button blue and lets the click dismiss the dialog.
        dialog.setCanEnterAPP(true);
        draw(agree, 60);
        assertEquals(Color.parseColor("#3285ff"), agree.getCurrentTextColor());
        agree.performClick();
        assertFalse(dialog.isShowing());
        // Shown again to check that cancel reports false.
        dialog.show();
        dialog.findViewById(R.id.auto_cancel_dialog_cancel_btn).performClick();
        assertEquals(List.of(true, false), finished);

        MyAppDialog allowed = new MyAppDialog(activity);
        // Allowed before show, so the button is blue from the start.
        allowed.setCanEnterAPP(true);
        allowed.show();
        BorderTextView allowedAgree = allowed.findViewById(R.id.auto_cancel_dialog_agree_btn);
        draw(allowedAgree, 60);
        assertEquals(Color.parseColor("#3285ff"), allowedAgree.getCurrentTextColor());
        // Touching outside the dialog does not cancel it.
        assertFalse(shadowOf(allowed).isCancelableOnTouchOutside());
    }

    @Test
    public void viewsDrawnFromTheirAttrs() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet ringAttrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.radius, "20px").addAttribute(R.attr.strokeWidth, "10px")
                .addAttribute(R.attr.circleColor, "#ff0000").addAttribute(R.attr.ringColor, "#0000ff")
                .addAttribute(R.attr.ringBgColor, "#00ff00").build();
        // A 20px radius and a 10px stroke inside a 100px view centred at 50,50.
        CircleProgressView ring = new CircleProgressView(activity, ringAttrs);
        ring.setProgress(25);
        Bitmap ringBitmap = draw(ring, 100);
        // 15px above the centre lies inside the 20px radius, so the pixel has the circle colour.
        assertEquals(Color.RED, ringBitmap.getPixel(50, 35));
        // This pixel is 18px right of and 18px above the centre, about 25.5px away in the
        // upper-right quarter; at 25 percent progress it has the ring colour.
        assertEquals(Color.BLUE, ringBitmap.getPixel(68, 32));
        // 25px left of the centre lies in the part that progress does not cover, so the ring
        // background shows.
        assertEquals(Color.GREEN, ringBitmap.getPixel(25, 50));

        AttributeSet borderAttrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.borderColor, "#00ff00").addAttribute(R.attr.isFill, "true")
                .addAttribute(R.attr.border_width, "2px").build();
        BorderTextView border = new BorderTextView(activity, borderAttrs);
        // isFill paints the inside with the border colour.
        assertEquals(Color.GREEN, draw(border, 60).getPixel(30, 30));
        border.setEnabled(false);
        // Once disabled, the fill turns gray.
        assertEquals(Color.GRAY, draw(border, 60).getPixel(30, 30));
    }
}
