/*
 * FrameLayout that measures itself as a square sized from either its width spec or its height
 * spec, then clamps each side to optional maxima. It forces the result with EXACTLY specs.
 * Attribute values or the setters choose the base axis and the caps, and zero means no cap.
 * getActivity() walks the context wrapper chain to find the hosting Activity.
 */
package com.ns.sip.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ns.sip.R;

public class RectangleFrameLayout extends FrameLayout {
    private int mMaxWidth;
    private int mMaxHeight;
    private boolean mBaseHeight;

    public RectangleFrameLayout(Context context) {
        super(context);

        mMaxWidth = 0;
        mMaxHeight = 0;
        mBaseHeight = false;
    }

    public RectangleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NS_View);

        mMaxWidth = a.getDimensionPixelSize(R.styleable.NS_View_maxWidth, 0);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.NS_View_maxHeight, 0);
        mBaseHeight = a.getBoolean(R.styleable.NS_View_baseHeight, false);

        a.recycle();
    }

    public RectangleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NS_View);

        mMaxWidth = a.getDimensionPixelSize(R.styleable.NS_View_maxWidth, 0);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.NS_View_maxHeight, 0);
        mBaseHeight = a.getBoolean(R.styleable.NS_View_baseHeight, false);

        a.recycle();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RectangleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NS_View);

        mMaxWidth = a.getDimensionPixelSize(R.styleable.NS_View_maxWidth, 0);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.NS_View_maxHeight, 0);
        mBaseHeight = a.getBoolean(R.styleable.NS_View_baseHeight, false);

        a.recycle();
    }

    /**
     * The setters only store values; they take effect on the next measure pass, which these
     * methods do not request.
     */
    public void setBaseHeight(boolean baseHeight) {
        mBaseHeight = baseHeight;
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The spec modes are ignored and only sizes are used, so an UNSPECIFIED spec with size 0
        // makes that side 0.
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // make the layout square, based on height or width
        if(mBaseHeight) {
            width = height;
        } else {
            height = width;
        }

        // Caps are applied per side after squaring, so they can break the square: width 1080 with
        // maxHeight 800 and no width cap measures 1080 by 800.
        if (height > mMaxHeight && mMaxHeight > 0) {
            height = mMaxHeight;
        }

        if(width > mMaxWidth && mMaxWidth > 0) {
            width = mMaxWidth;
        }

        // EXACTLY makes the FrameLayout take these sizes rather than wrap its children.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    protected Activity getActivity() {
        Context context = getContext();
        // Unwraps nested ContextWrappers until an Activity is found, and returns null when the
        // chain ends at a context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
}
