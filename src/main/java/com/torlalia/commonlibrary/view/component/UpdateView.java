/*
 * Builds the content view for a version-update prompt and reports which button the user pressed to
 * UpdateListener. The constructor fixes the version text and both flags; getView inflates a fresh
 * layout on each call and chooses the texts and visible buttons from them. With no update, only a
 * close button shows. A forced update shows only the agree button, and an optional one shows both
 * buttons with a divider.
 */
package com.torlalia.commonlibrary.view.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torlalia.commonlibrary.R;

public class UpdateView {
    private UpdateListener listener;
    private String latestVersion;
    private boolean isUpdate;
    private boolean isForceUpdate;
    private Context context;

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public interface UpdateListener {
        void onRefuse();//用户点击拒绝

        /**
         * Passes isUpdate back, so the caller can tell a close from an accepted update.
         */
        void onAgree(boolean isUpdate);//用户点击确认
    }


    public UpdateView(Context context, String latestVersion, boolean isUpdate, boolean isForceUpdate) {
        this.latestVersion = latestVersion;
        this.isUpdate = isUpdate;
        this.isForceUpdate = isForceUpdate;
        this.context = context;
    }


    public View getView() {
        // With a null parent, the layout_* attributes of the layout root are not applied; the
        // caller's container decides the size.
        View view = LayoutInflater.from(context).inflate(R.layout.subview_version_update_layout, null);
        TextView latestVersionView = view.findViewById(R.id.subview_version_update_lastest_index);
        View divider = view.findViewById(R.id.subview_version_update_v_line);
        Button refuseBtn = view.findViewById(R.id.subview_version_update_refuse_btn);
        Button agreeBtn = view.findViewById(R.id.subview_version_update_agree_btn);
        // The version is inserted into the format of the string resource
        // check_lastest_version_string.
        latestVersionView.setText(isUpdate ? context.getResources().getString(R.string.check_lastest_version_string, latestVersion) : "当前版本已是最新版本");

        if (!isUpdate) {
            agreeBtn.setText("关闭");
        } else {
            agreeBtn.setText("是");
        }

        // Hidden both when there is no update and when the update is forced, so the user cannot
        // decline a forced one.
        if (!isUpdate || isForceUpdate) {
            refuseBtn.setVisibility(View.GONE);
        } else {
            refuseBtn.setVisibility(View.VISIBLE);
        }


        if (!isUpdate || isForceUpdate) {
            divider.setVisibility(View.GONE);//如果不升级，当强制升级的时候，中间的竖线不显示
        } else {
            divider.setVisibility(View.VISIBLE);

        }
        // The listener is read at click time, so setListener may come after getView; while it is
        // null, clicks do nothing.
        refuseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRefuse();
                }
            }
        });

        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAgree(isUpdate);
                }
            }
        });

        return view;
    }
}
