/*
 * A confirmation dialog with a title, a message whose links can be tapped, a cancel button and an
 * agree button. Callers set the listener, message and entry flag, then call show. On the first
 * show, onCreate inflates the layout, binds the views, applies the stored message and flag, and
 * sets the window to 80% of screen width. Both buttons dismiss the dialog before reporting through
 * OnFinishListener, but agree does so only when entry is allowed and otherwise shows a toast.
 */
package com.torlalia.commonlibrary.view.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torlalia.commonlibrary.R;
import com.torlalia.commonlibrary.utils.ScreenUtils;

/**
 * 我的App的提示框<br/>
 */
public class MyAppDialog extends Dialog {
    private TextView msgView, titleTv;
    private OnFinishListener onFinishListener;
    private SpannableString spannableString;
    private String titleStr;
    private TextView cancelView;
    private BorderTextView agreeView;
    private boolean isCanEnterAPP;

    public MyAppDialog(Context context) {
        this(context, R.style.PromptDialogStyle);
    }

    public MyAppDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public MyAppDialog(Context context, boolean cancelable,
                       DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public interface OnFinishListener {
        /**
         * Receives true from the agree button and false from the cancel button.
         */
        void onFinish(boolean isAgree);
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    /**
     * These values are read only in findViewById, which onCreate runs once, so they must be set
     * before the first show.
     */
    public void setMessage(String title, SpannableString spannableString) {
        this.spannableString = spannableString;
        titleStr = title;
    }

    /**
     * agreeView is assigned only in onCreate; before that only the flag is kept, and onCreate
     * applies it. Only the text color changes here and the border stays white.
     */
    public void setCanEnterAPP(boolean canEnterApp) {
        isCanEnterAPP = canEnterApp;
        if (agreeView == null) {
            return;
        }
        if (isCanEnterAPP) {
            agreeView.setTextColorAndBorder(Color.parseColor("#3285ff"), Color.parseColor("#ffffff"));
        } else {
            agreeView.setTextColorAndBorder(Color.parseColor("#999999"), Color.parseColor("#ffffff"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subview_dialog);
        // This is the private helper below and needs the content view already set, because it
        // looks up the layout's children.
        findViewById();

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Example: a screen 1080 px wide gives a dialog 864 px wide.
        lp.width = (int) (ScreenUtils.getWidth(getContext()) * 0.8);
        dialogWindow.setAttributes(lp);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        // A touch outside never closes the dialog, on the first show (onCreate) or later ones, so
        // the listener always learns how it was closed.
        setCanceledOnTouchOutside(false);
        super.show();
    }

    /**
     * 初始化控件
     */
    private void findViewById() {
        cancelView = findViewById(R.id.auto_cancel_dialog_cancel_btn);
        agreeView = findViewById(R.id.auto_cancel_dialog_agree_btn);
        msgView = findViewById(R.id.auto_cancel_dialog_msg_view);
        titleTv = findViewById(R.id.auto_cancel_dialog_title);
        if (spannableString != null) {
            msgView.setText(spannableString);
        }
        if (!TextUtils.isEmpty(titleStr)) {
            titleTv.setText(titleStr);
        }
        // Lets ClickableSpans inside the message react to taps.
        msgView.setMovementMethod(LinkMovementMethod.getInstance());
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onFinishListener != null) {
                    onFinishListener.onFinish(false);
                }
            }
        });

        // Applies a flag that setCanEnterAPP stored before agreeView existed.
        if (isCanEnterAPP) {
            agreeView.setTextColorAndBorder(Color.parseColor("#3285ff"), Color.parseColor("#ffffff"));
        } else {
            agreeView.setTextColorAndBorder(Color.parseColor("#999999"), Color.parseColor("#ffffff"));
        }

        agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at click time, so a setCanEnterAPP call after show takes effect
                // on the next tap.
                if (isCanEnterAPP) {
                    dismiss();
                    if (onFinishListener != null) {
                        onFinishListener.onFinish(true);
                    }
                } else {
                    //阅读法律声明和隐私政策
                    Toast.makeText(getContext(), "请先阅读法律声明和隐私政策", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
