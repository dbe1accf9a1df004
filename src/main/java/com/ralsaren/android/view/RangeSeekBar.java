/*
 * Keeps the selected range as two fractions of the absolute range, with mMin never above mMax, and
 * turns them into values with toValue and into pixels with toX. Touch positions come back as
 * fractions through the float toFraction. onTouchEvent picks a thumb once on ACTION_DOWN, and
 * later moves reuse that choice through move. Every change calls invalidate, so onDraw repaints
 * from the two fractions. Values are rounded to whole numbers and boxed by the class of the
 * absolute minimum.
 */
package com.ralsaren.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range of whole numbers between an absolute minimum and
 * maximum; dragging the thumb nearest to the touch moves it, and the listener hears of the new
 * range while dragging (if asked) or when the thumb is let go.
 */
public class RangeSeekBar<T extends Number> extends View {
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Fixed height in dp, turned into pixels in onMeasure; at density 2 the bar is 96 px tall.
     */
    private static final int HEIGHT_DP = 48;

    private final T mAbsoluteMin;
    private final T mAbsoluteMax;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Thumb radius in pixels (12 dp); toX and the float toFraction also inset the track by this
     * much at each end, so a thumb at 0 or 1 is drawn whole.
     */
    private final float mThumbRadius;
    /** The selected range as fractions of the absolute one. */
    private double mMin = 0;
    /**
     * The full range is selected until a setter or a drag changes it.
     */
    private double mMax = 1;
    /**
     * Set on ACTION_DOWN and kept for the MOVE and UP events of the same gesture.
     */
    private boolean mDraggingMin;
    private boolean mNotifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        mAbsoluteMin = absoluteMinValue;
        mAbsoluteMax = absoluteMaxValue;
        mThumbRadius = 12 * getResources().getDisplayMetrics().density;
    }

    public void setNotifyWhileDragging(boolean notify) {
        mNotifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(mMin);
    }

    public T getSelectedMaxValue() {
        return toValue(mMax);
    }

    public void setSelectedMinValue(T value) {
        // Clamped only against mMax, so the min thumb can never pass the max thumb;
        // setSelectedMaxValue clamps against mMin in the same way.
        mMin = Math.min(toFraction(value), mMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        mMax = Math.max(toFraction(value), mMin);
        invalidate();
    }

    private double span() {
        return mAbsoluteMax.doubleValue() - mAbsoluteMin.doubleValue();
    }

    private double toFraction(T value) {
        // A zero span would divide by zero, so it maps every value to 0; with min 10 and max 110,
        // the value 35 gives 25 / 100 = 0.25.
        return span() == 0 ? 0 : (value.doubleValue() - mAbsoluteMin.doubleValue()) / span();
    }

    @SuppressWarnings("unchecked")
    private T toValue(double fraction) {
        // With min 10 and span 100, fraction 0.254 gives 35.4, which rounds to 35; the boxed type
        // then follows the absolute minimum's class, with a Double for any class other than Long
        // or Integer.
        double value = Math.round(mAbsoluteMin.doubleValue() + fraction * span());
        if (mAbsoluteMin instanceof Long)
            return (T) Long.valueOf((long) value);
        if (mAbsoluteMin instanceof Integer)
            return (T) Integer.valueOf((int) value);
        return (T) Double.valueOf(value);
    }

    private float toX(double fraction) {
        // Width 300 and radius 12 leave a 276 px track, so fraction 0.5 maps to 12 + 138 = 150.
        return (float) (mThumbRadius + fraction * (getWidth() - 2 * mThumbRadius));
    }

    private double toFraction(float x) {
        // The inverse of toX, clamped to [0, 1], so a touch left of the track start reads as 0 and
        // one past its end reads as 1.
        return Math.max(0, Math.min(1, (x - mThumbRadius) / (getWidth() - 2 * mThumbRadius)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the width offered by the parent, whatever the spec mode, and fixes the height at
        // HEIGHT_DP.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                (int) (HEIGHT_DP * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn in layers: the grey full track, then the coloured selected segment, then both
        // thumbs on top of it.
        float y = getHeight() / 2f;
        mPaint.setStrokeWidth(mThumbRadius / 3);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(mThumbRadius, y, getWidth() - mThumbRadius, y, mPaint);
        mPaint.setColor(Color.rgb(106, 27, 154));
        canvas.drawLine(toX(mMin), y, toX(mMax), y, mPaint);
        canvas.drawCircle(toX(mMin), y, mThumbRadius, mPaint);
        canvas.drawCircle(toX(mMax), y, mThumbRadius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double fraction = toFraction(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is chosen; on a tie, for example both thumbs at 0.5 with a
                // touch at 0.3, the min thumb is taken only when the touch lies left of it, so a
                // touch at 0.7 takes the max thumb.
                mDraggingMin = Math.abs(fraction - mMin) < Math.abs(fraction - mMax)
                        || (fraction < mMin);
                // Moving on the down event makes the chosen thumb jump to the finger at once.
                move(fraction);
                // Returning true claims the gesture, so MOVE and UP events follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                move(fraction);
                if (mNotifyWhileDragging)
                    notifyListener();
                return true;
            case MotionEvent.ACTION_UP:
                // The release always reports the final range, whether or not the MOVE events did.
                move(fraction);
                notifyListener();
                return true;
            default:
                // Any other action, such as a cancel, goes to View and leaves the range without a
                // notification.
                return super.onTouchEvent(event);
        }
    }

    /**
     * The clamp stops a dragged thumb at the other one; dragging the min thumb to 0.8 while mMax
     * is 0.6 leaves both at 0.6.
     */
    private void move(double fraction) {
        if (mDraggingMin)
            mMin = Math.min(fraction, mMax);
        else
            mMax = Math.max(fraction, mMin);
        invalidate();
    }

    /**
     * Reports the rounded values from the getters, not the raw fractions; nothing happens while no
     * listener is set.
     */
    private void notifyListener() {
        if (mListener != null)
            mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
    }
}
