/*
 * Draws a filled circle, a full background ring around it, a clockwise progress arc starting at
 * the top, and a centered label. initAttrs must run before initVariable, because the paints are
 * built from the colors and stroke width it reads. onDraw recomputes the center from the current
 * size on every pass. The label shows a percentage when progress is above zero and the index
 * string otherwise. setProgress, setIndexStr and large change fields and request a redraw through
 * postInvalidate, which may be called from any thread.
 */
package com.torlalia.commonlibrary.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alibaba.android.arouter.utils.TextUtils;
import com.torlalia.commonlibrary.R;
import com.torlalia.commonlibrary.utils.ScreenUtils;

public class CircleProgressView extends View {

    //圆圈背景填充颜色
    private int mCircleColor;
    //进度环画笔颜色
    private int mRingColor;
    //进度环背景画笔颜色
    private int mRingBgColor;
    //进度环最大进度
    private int mTotalProgress = 100;
    //进度环当前进度
    private int mProgress;
    //进度环进度文本宽高
    private float mTxtHeight, mTxtWidth;
    //进度环厚度
    private float mStrokeWidth;


    private Paint mRingPaintBg, mRingPaint, mCirclePaint, mTextPaint;
    //圆圈半径
    private float mRadius;
    //进度环半径
    private float mRingRadius;
    //圆心位置
    private int mXCenter, mYCenter;
    private String indexStr;

    public CircleProgressView(Context context) {
        super(context);
        initAttrs(context, null);
        initVariable();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initVariable();
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressView, 0, 0);
        // getDimension returns pixels, so the defaults 80 and 10 are raw pixels, not scaled units.
        mRadius = typedArray.getDimension(R.styleable.CircleProgressView_radius, 80);
        mStrokeWidth = typedArray.getDimension(R.styleable.CircleProgressView_strokeWidth, 10);
        mCircleColor = typedArray.getColor(R.styleable.CircleProgressView_circleColor, Color.WHITE);
        mRingColor = typedArray.getColor(R.styleable.CircleProgressView_ringColor, Color.WHITE);
        mRingBgColor = typedArray.getColor(R.styleable.CircleProgressView_ringBgColor, Color.WHITE);

        // The ring stroke is centered on mRingRadius, so its inner edge sits on the circle's edge:
        // with the defaults, 80 + 10/2 = 85, and the ring covers radii 80 to 90.
        mRingRadius = mRadius + mStrokeWidth / 2;
    }

    private void initVariable() {
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mRingPaintBg = new Paint();
        mRingPaintBg.setAntiAlias(true);
        mRingPaintBg.setColor(mRingBgColor);
        mRingPaintBg.setStyle(Paint.Style.STROKE);
        mRingPaintBg.setStrokeWidth(mStrokeWidth);

        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mRingColor);
        mTextPaint.setTextSize(ScreenUtils.textSize(getContext(), 12));

        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // Line height from ascent to descent, rounded up; onDraw uses a quarter of it to lower the
        // text baseline.
        mTxtHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;
        //绘制圆圈
        canvas.drawCircle(mXCenter, mYCenter, mRadius, mCirclePaint);

        //绘制进度环背景
        RectF oval = new RectF();
        oval.left = (mXCenter - mRingRadius);
        oval.top = (mYCenter - mRingRadius);
        // Equals center plus ring radius; the oval is the ring's bounding square.
        oval.right = mRingRadius * 2 + (mXCenter - mRingRadius);
        oval.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);
        // The full 360° background is always drawn, so the unfilled part of the ring shows
        // mRingBgColor.
        canvas.drawArc(oval, 0, 360, false, mRingPaintBg);

        if (mProgress > 0) {
            //绘制进度环
            RectF oval2 = new RectF();
            oval2.left = (mXCenter - mRingRadius);
            oval2.top = (mYCenter - mRingRadius);
            oval2.right = mRingRadius * 2 + (mXCenter - mRingRadius);
            oval2.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);
            // Angle 0 is the 3 o'clock position, so -90 starts at the top. Sweep = progress /
            // total × 360; e.g. 25 of 100 gives 90°, from the top round to the right.
            canvas.drawArc(oval2, -90, ((float) mProgress / mTotalProgress) * 360, false, mRingPaint);

            //绘制进度文字
            String progressStr = mProgress + "%";
            mTxtWidth = mTextPaint.measureText(progressStr, 0, progressStr.length());
            // The x offset centers the text horizontally; a baseline a quarter line-height below
            // center places the glyphs near the vertical middle.
            canvas.drawText(progressStr, mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight / 4, mTextPaint);
        } else {
            // A null or empty indexStr draws nothing visible.
            String str = "";
            if (!TextUtils.isEmpty(indexStr)) {
                str = indexStr;
            }
            //绘制进度文字
            mTxtWidth = mTextPaint.measureText(str, 0, str.length());
            canvas.drawText(str, mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight / 4, mTextPaint);
        }
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
        postInvalidate();
    }

    public void setIndexStr(String indexStr) {
        this.indexStr = indexStr;
        postInvalidate();
    }

    /**
     * Each call moves the circle edge inward and the ring outward by 10 dp, widening the gap
     * between them by 20 dp. Repeated calls add up and nothing reverses them.
     */
    public void large() {
        mRadius -= ScreenUtils.dip2px(getContext(), 10);
        mRingRadius += ScreenUtils.dip2px(getContext(), 10);
        postInvalidate();
    }
}
