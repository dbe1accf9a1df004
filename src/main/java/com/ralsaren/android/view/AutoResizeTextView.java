package com.ralsaren.android.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that shrinks its text, from the largest size down to the smallest, until it fits
 * its width in the allowed lines; text that still does not fit is ellipsized when asked to.
 */
public class AutoResizeTextView extends TextView {
    private float mMaxTextSize;
    private float mMinTextSize;
    private boolean mAddEllipsis;

    public AutoResizeTextView(Context context) {
        super(context);
        // Both sizes start at the current size, so the text never shrinks until setMinTextSize
        // sets a smaller floor.
        mMaxTextSize = getTextSize();
        mMinTextSize = getTextSize();
    }

    public void setMaxTextSize(float maxTextSize) { mMaxTextSize = maxTextSize; requestLayout(); }

    public void setMinTextSize(float minTextSize) { mMinTextSize = minTextSize; requestLayout(); }

    /**
     * Does not request a layout, so a change shows at the next layout pass.
     */
    public void setAddEllipsis(boolean addEllipsis) { mAddEllipsis = addEllipsis; }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Compound padding covers padding plus any compound drawables, so the text is measured in
        // the width it actually gets.
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (width > 0 && getText().length() > 0) {
            // Trial sizes go on a copy, leaving the view's own paint untouched until the final
            // setTextSize.
            TextPaint paint = new TextPaint(getPaint());
            float size = mMaxTextSize;
            int lines;
            do {
                paint.setTextSize(size);
                lines = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).getLineCount();
            } while (lines > getMaxLines() && (size -= 1f) >= mMinTextSize);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, mMinTextSize));
            // Ellipsizes only when even the chosen size still needs more than the allowed lines.
            // Otherwise any earlier ellipsis is cleared.
            setEllipsize(mAddEllipsis && lines > getMaxLines() ? TextUtils.TruncateAt.END : null);
        }
        super.onLayout(changed, left, top, right, bottom);
    }
}
