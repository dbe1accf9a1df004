/*
 * A SeekBar turned on its side: measuring and size callbacks swap width and height, so the
 * superclass lays out a horizontal bar as long as this view is tall. onDraw rotates the canvas so
 * that bar appears upright, with its start at the bottom. Touches are mapped from vertical
 * position to progress here, and the change listener is kept in this class's own field and called
 * directly.
 */
package com.ralsaren.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.ralsaren.android.R;

public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resetPadding();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetPadding();
    }

    /**
     * Pads left and right by half the thumb's intrinsic width and sets top and bottom to 0; in the
     * superclass's horizontal layout left and right are the two ends of the track.
     */
    private void resetPadding() {
        Drawable mKnobDrawable = getThumb();
        int intrinsicWidth = mKnobDrawable.getIntrinsicWidth();
        setPadding(intrinsicWidth / 2, 0, intrinsicWidth / 2, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Giving height as width lets the superclass size its track along this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    private int getKnobHeight() {
        return getThumb() != null ? getThumb().getIntrinsicHeight() : 0;
    }

    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: if the parent allows 48 wide and 300 tall, the superclass measures 300 by 48,
        // and the swap reports 48 by 300.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    public void resizeThumb(int width) {

        // Resize your bitmap here
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scrollbar);
        // The thumb becomes a filtered square, width by width.
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, width, true);
        Drawable drawable = new BitmapDrawable(getResources(), resized);
        this.setThumb(drawable);
        // Setting the same progress and rerunning the size handling makes the superclass place the
        // new thumb.
        this.setProgress(this.getProgress());
        onSizeChanged(getWidth(), getHeight(), 0, 0);

        //thumb center support
        resetPadding();
    }

    protected void onDraw(Canvas c) {
        // Rotating by -90 and then shifting by -height maps the superclass's x to screen y as
        // height minus x, so its start is at the bottom and its end at the top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    private SeekBar.OnSeekBarChangeListener onChangeListener;

    /**
     * Kept here and not passed to super, so this listener gets only the calls made by the fire
     * methods below.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press only reports the start of tracking; progress first changes on
                    // ACTION_MOVE.
                    fireOnStartTrackingTouch();
                    setPressed(true);
                    setSelected(true);
                    break;

                case MotionEvent.ACTION_MOVE:
                    super.onTouchEvent(event);

                    float y = event.getY();

                    // Example with max 100, height 200, no top padding and a 20-pixel knob: usable
                    // height is 180; y 100 becomes 90 and gives 100 - 50 = 50; y 10 gives 100 and
                    // y 190 gives 0.
                    y -= getPaddingTop() + (getKnobHeight() / 2);
                    float height = getHeight() - getPaddingTop() - getPaddingBottom() - getKnobHeight();
                    setProgress(getMax() - (int) (getMax() * y / height));
                    onSizeChanged(getWidth(), getHeight(), 0, 0);
                    // The listener is given the progress set above.
                    fireOnProgressChangedListener(getProgress(), true);

                    setPressed(true);
                    setSelected(true);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    super.onTouchEvent(event);

                    // Ensure we are not still painting the touched state
                    setPressed(false);
                    setSelected(false);
                    break;

                case MotionEvent.ACTION_UP:
                    fireOnStopTrackingTouch();

                    // Ensure we are not still painting the touched state
                    setPressed(false);
                    setSelected(false);
                    break;
            }
            // Every action counts as handled while enabled, even ones outside the switch.
            handled = true;
        }
        return handled;
    }

    private void fireOnProgressChangedListener(int progress, boolean fromUser) {
        if (onChangeListener != null)
            onChangeListener.onProgressChanged(this, progress, fromUser);
    }

    private void fireOnStartTrackingTouch() {
        if (onChangeListener != null)
            onChangeListener.onStartTrackingTouch(this);
    }

    private void fireOnStopTrackingTouch() {
        if (onChangeListener != null)
            onChangeListener.onStopTrackingTouch(this);
    }

    public synchronized void setProgressAndThumb(int progress) {
        // The expression reduces to progress itself; max 100 and progress 30 give 100 - 70 = 30.
        setProgress(getMax() - (getMax() - progress));

        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    public synchronized void setMaximum(int maximum) {
        setMax(maximum);
    }

    public synchronized int getMaximum() {
        return getMax();
    }

}
