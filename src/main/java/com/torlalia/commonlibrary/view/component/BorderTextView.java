/*
 * A TextView that paints a rounded rectangle, outlined or filled, behind its text and dims both
 * while a clickable view is pressed. Each constructor stores a styled-attribute array and calls
 * init, which copies the values into fields and recycles the array. onDraw then picks the paint
 * style and colors from those fields and from the enabled and touch state. onTouchEvent sets the
 * touch flag and redraws, and the public setters change the color fields and redraw.
 */
package com.torlalia.commonlibrary.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.torlalia.commonlibrary.R;

public class BorderTextView extends TextView
{

    private int borderColor;
    /**
     * Text color that onDraw applies on every pass, so a plain setTextColor from outside is
     * replaced at the next draw.
     */
    private int textColor;
    private float borderWidth;
    private boolean isFill;
    private Paint mPaint;
    private RectF mRectF;
    /**
     * Only valid until init recycles it; no later method may read it.
     */
    private TypedArray styleArray;
    private Context context;
    /**
     * Set by onTouchEvent and read by onDraw to choose the pressed look.
     */
    private boolean isTouch;
    private float radius;
    private int unableBorderColor;

    public BorderTextView(Context context)
    {
        super(context);
        this.context = context;
        styleArray = context.obtainStyledAttributes(null, R.styleable.BorderTextView);
        init();
    }

    public BorderTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        styleArray = context.obtainStyledAttributes(attrs, R.styleable.BorderTextView);
        init();
    }

    public BorderTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        styleArray = context.obtainStyledAttributes(attrs,
                R.styleable.BorderTextView, defStyle, 0);
        init();
    }

    private void init()
    {
        this.mPaint = new Paint();
        isTouch = false;
        borderWidth = styleArray.getDimension(R.styleable.BorderTextView_border_width, 0);
        borderColor = styleArray.getColor(R.styleable.BorderTextView_borderColor, 0xFFFFFF);
        isFill = styleArray.getBoolean(R.styleable.BorderTextView_isFill, false);
        radius = styleArray.getDimension(R.styleable.BorderTextView_radius, 0);
        // The fallback is the color the TextView constructor already applied from XML, so text
        // keeps that color when the attribute is absent.
        textColor = styleArray.getColor(R.styleable.BorderTextView_textColorForBorder, getCurrentTextColor());
        unableBorderColor = styleArray.getColor(R.styleable.BorderTextView_unabledborderColor, Color.GRAY);
        styleArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (isFill)
        {
            mPaint.setStyle(Paint.Style.FILL);
        } else
        {
            mPaint.setStyle(Paint.Style.STROKE);
        }

        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(borderWidth);

        if (this.isEnabled())
        {
            mPaint.setColor(borderColor);
            // The pressed look applies only to clickable views. setAlpha must follow setColor,
            // because setColor resets alpha. The border drops to alpha 100 of 255 and the text
            // keeps its RGB at alpha 200, e.g. 0xFF3285FF becomes argb(200, 0x32, 0x85, 0xFF).
            if (isTouch && this.isClickable())
            {
                mPaint.setAlpha(100);
                setTextColor(Color.argb(200, (0xff0000 & textColor) >> 16, (0xff00 & textColor) >> 8, (0xff & textColor)));
            } else
            {
                setTextColor(textColor);
            }
        } else
        {
            // A disabled view swaps only the border color; the text keeps its normal color.
            mPaint.setColor(unableBorderColor);
            setTextColor(textColor);
        }

        mRectF = new RectF();
        // Every edge is inset by half the stroke, because the stroke is centered on the
        // rectangle edge and would otherwise be cut at the view bounds.
        mRectF.left = mRectF.top = borderWidth * 0.5f;
        // Example: borderWidth 4 and width 100 give left 2 and right 98.
        mRectF.right = this.getMeasuredWidth() - borderWidth * 0.5f;
        mRectF.bottom = this.getMeasuredHeight() - borderWidth * 0.5f;

        // The shape is drawn before super.onDraw so the text lands on top of a filled background.
        canvas.drawRoundRect(mRectF, radius, radius, mPaint); // 画圆角
        super.onDraw(canvas);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        // Only clickable views track touch. DOWN and MOVE mark the view pressed, while UP and
        // every other action, such as CANCEL, clear it. The event still goes to super, so normal
        // click handling is kept.
        if (this.isClickable())
        {
            if (action == MotionEvent.ACTION_DOWN)
            {
                isTouch = true;
                invalidate();
            } else if (action == MotionEvent.ACTION_MOVE)
            {
                isTouch = true;
                invalidate();
            } else if (action == MotionEvent.ACTION_UP)
            {
                isTouch = false;
                invalidate();
            } else
            {
                isTouch = false;
                invalidate();
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * 设置全局颜色
     *
     * @param color
     */
    public void setAllColor(int color)
    {
        this.borderColor = color;
        // Outlined views make the text follow the border color; filled views keep their current
        // text color.
        if (!isFill)
        {
            textColor = color;
        }
        invalidate();
    }

    public void setTextColorAndBorder(int textColor, int borderColor)
    {
        this.borderColor = borderColor;
        this.textColor = textColor;
        invalidate();
    }

    public void setParmas(boolean isFill, int borderColor)
    {
        // Filled views get white text and outlined ones take the border color. The radius is
        // replaced by the R.dimen.radius resource, overriding any XML radius.
        this.isFill = isFill;
        this.borderColor = borderColor;
        if (!isFill)
        {
            textColor = borderColor;
        } else
        {
            textColor = Color.parseColor("#ffffff");
        }
        radius = getResources().getDimension(R.dimen.radius);
        invalidate();
    }

}
