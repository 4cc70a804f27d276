/*
 * RecyclerView adapter that lists camera preview sizes as "widthxheight" rows. setData copies the
 * sizes into its own list, and a tapped row hands its Camera.Size to the listener. Rows are plain
 * TextViews built in code, with white text on translucent black.
 */
package com.torlalia.commonlibrary.view.component.cameral;

import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlalia.commonlibrary.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机分辨率列表
 */
public class RateAdapter extends RecyclerView.Adapter<RateAdapter.ViewHolder> {
    private final CameraActivity activity;
    private final OnClickItemListener listener;
    /**
     * Owned copy, so later changes to the caller's list do not affect the rows; setData replaces
     * it wholesale.
     */
    private final List<Camera.Size> sizes = new ArrayList<>();

    public interface OnClickItemListener {
        void onClick(Camera.Size size);
    }

    public RateAdapter(CameraActivity activity, OnClickItemListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setData(List<Camera.Size> data) {
        sizes.clear();
        // Null clears the list.
        if (data != null) {
            sizes.addAll(data);
        }
        // Full refresh, because the whole list has been replaced.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(activity);
        int padding = ScreenUtils.dip2px(activity, 10);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(Color.WHITE);
        // The alpha byte 0x99 makes the black about 60% opaque.
        textView.setBackgroundColor(Color.parseColor("#99000000"));
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Camera.Size size = sizes.get(position);
        // e.g. a 1920 by 1080 size shows as "1920x1080".
        holder.textView.setText(size.width + "x" + size.height);
        // A new listener on every bind captures this row's size, so a recycled view reports the
        // size it currently shows.
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(size);
            }
        });
    }

    @Override
    public int getItemCount() {
        return sizes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ViewHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }
}
