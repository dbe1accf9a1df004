/*
 * LinearLayout that caps its measured width and height at sizes read from the maxWidth and
 * maxHeight attributes, then measures normally. Zero means no cap on that axis; it is the default
 * and the value set by the one-argument constructor.
 */
package com.ns.sip.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ns.sip.R;

public class BoundedLinearLayout extends LinearLayout {
    private final int mMaxWidth;
    private final int mMaxHeight;

    public BoundedLinearLayout(Context context) {
        super(context);

        mMaxWidth = 0;
        mMaxHeight = 0;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attribute values come from the NS_View styleable, and a missing attribute yields 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NS_View);

        mMaxWidth = a.getDimensionPixelSize(R.styleable.NS_View_maxWidth, 0);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.NS_View_maxHeight, 0);

        // recycle returns the TypedArray to the framework, so it must not be read afterwards.
        a.recycle();
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NS_View);

        mMaxWidth = a.getDimensionPixelSize(R.styleable.NS_View_maxWidth, 0);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.NS_View_maxHeight, 0);

        a.recycle();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NS_View);

        mMaxWidth = a.getDimensionPixelSize(R.styleable.NS_View_maxWidth, 0);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.NS_View_maxHeight, 0);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Only shrinks, and the mode is kept. For example, AT_MOST 1080 with a 600 cap becomes
        // AT_MOST 600, while a 0-size UNSPECIFIED spec is left alone because 600 < 0 fails.
        if(0 < mMaxWidth && mMaxWidth < widthSize) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, mode);
        }

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Applies the same rule to height, independently of width.
        if(0 < mMaxHeight && mMaxHeight < heightSize) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, mode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
