/*
 * Popup listing media sources. The menu string is split on commas, and each recognised token adds
 * a row in menu order, between an optional grey title and a cancel row. Picking a row marks the
 * choice, dismisses the popup and reports the token's index. Any other dismissal, including
 * cancel, back and an outside tap, reports -1 through the dismiss listener. The chosen flag keeps
 * the two paths from both reporting.
 */
package com.torlalia.commonlibrary.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

/**
 * 选择媒体来源的弹窗：menu 为逗号分隔的 camera、selectFile、video，
 * 选中回调 0 拍照、1 相册、2 录像，未选择关闭回调 -1
 */
public class TakePhotoPopWin extends PopupWindow {
    /**
     * The index in this array is the type passed to the callback, so NAMES must stay in the same
     * order.
     */
    private static final String[] TOKENS = {"camera", "selectFile", "video"};
    private static final String[] NAMES = {"拍照", "从相册选择", "录像"};
    /**
     * Set by an option click so the dismiss listener does not also report -1.
     */
    private boolean chosen;

    public interface CallBack {
        void callBack(int type);
    }

    public TakePhotoPopWin(FragmentActivity activity, String menu, CallBack callBack) {
        this(activity, menu, callBack, null);
    }

    public TakePhotoPopWin(FragmentActivity activity, String menu, final CallBack callBack, String title) {
        super(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = createItem(activity, title);
            titleView.setTextColor(Color.GRAY);
            content.addView(titleView);
        }
        // A null menu becomes one empty token that matches nothing, leaving only cancel. Unknown
        // tokens are skipped and repeated ones add repeated rows, e.g. "video, camera" gives 录像
        // (type 2) then 拍照 (type 0).
        for (String token : (menu == null ? "" : menu).split(",")) {
            for (int i = 0; i < TOKENS.length; i++) {
                if (TOKENS[i].equals(token.trim())) {
                    final int type = i;
                    TextView item = createItem(activity, NAMES[i]);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Set before dismiss(), because the dismiss listener checks it.
                            chosen = true;
                            dismiss();
                            callBack.callBack(type);
                        }
                    });
                    content.addView(item);
                }
            }
        }
        TextView cancel = createItem(activity, "取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves chosen false, so the dismiss listener reports -1.
                dismiss();
            }
        });
        content.addView(cancel);
        setContentView(content);
        // Four fifths of the screen width, e.g. 1080px gives 864px.
        setWidth(ScreenUtils.getWidth(activity) * 4 / 5);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable let back or a tap outside close the popup, which also
        // reports -1.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!chosen) {
                    callBack.callBack(-1);
                }
            }
        });
    }

    /**
     * Builds one centered 16sp row with 14dp padding, used for the title, every option and cancel.
     */
    private TextView createItem(FragmentActivity activity, String text) {
        TextView item = new TextView(activity);
        item.setText(text);
        item.setGravity(Gravity.CENTER);
        item.setTextColor(Color.parseColor("#222222"));
        item.setTextSize(16);
        int padding = ScreenUtils.dip2px(activity, 14);
        item.setPadding(padding, padding, padding, padding);
        return item;
    }
}
