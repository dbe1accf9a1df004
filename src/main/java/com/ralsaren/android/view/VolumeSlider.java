/*
 * A SeekBar that paints itself: onDraw draws a vertical track through the middle, evenly spaced
 * notches on both sides and a rounded knob placed by the progress, with the maximum at the top.
 * calculateKnobPosition is the single mapping from a 0-to-1 fraction to a y coordinate, used for
 * both notches and knob, and onTouchEvent applies its inverse to set progress. Every size comes
 * from the view's current width and height, so the drawing scales with it. The paint, the knob
 * rectangle and the static gradients, shared by all instances, are reused, so each step sets
 * color, style, shadow and bounds before drawing.
 */
package com.ralsaren.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VolumeSlider extends SeekBar {
    /** knob-width against the width of the slider */
    private static final float KNOB_WIDTH_PERCENTAGE = 0.85f;
    /** the width of the notches at the sides of the slider */
    private static final float NOTCH_WIDTH_PERCENTAGE = 0.2f;
    /** the vertical margin of the knob against the width of the slider */
    private static final float KNOB_VERTICAL_MARGIN = 0.12500001f;
    /** color for the notches at the left/right of the slider */
    private static final int COLOR_NOTCH1 = Color.parseColor("#ececec");
    /** color for the slider */
    private static final int COLOR_SLIDER1 = Color.parseColor("#ba6f6f6f");
    /** color for the slider */
    private static final int COLOR_SLIDER2 = Color.parseColor("#c4c4c4c4");
    /** color for the slider */
    private static final int COLOR_SLIDER3 = Color.parseColor("#78787878");
    /** color for the slider */
    private static final int COLOR_SLIDER4 = Color.parseColor("#3c787878");
    /** color for the knob */
    private static final int COLOR_KNOB1 = Color.parseColor("#ececec");
    /** color for the knob's shadow */
    private static final int COLOR_KNOB_SHADOW = Color.parseColor("#66000000");
    /** color for the knob's shadow */
    private static final int COLOR_KNOB_SHADOW2 = Color.parseColor("#aaffffff");
    /** a gradient */
    private static final GradientDrawable GRADIENT1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xff959595, 0x00959595 });
    /** a gradient */
    private static final GradientDrawable GRADIENT2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { COLOR_SLIDER3, COLOR_SLIDER4 });
    /** a gradient */
    private static final GradientDrawable GRADIENT3 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x1C000000, 0x00000000 });
    /** a gradient */
    private static final GradientDrawable GRADIENT4 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xffE1E1E1, 0xffF9F9F9 });
    /** a gradient */
    private static final GradientDrawable GRADIENT5 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x35000000, 0x00000000 });
    /** a gradient */
    private static final GradientDrawable GRADIENT6 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xffE5E5E5, 0xffF2F2F2 });

    /** the rectangle for the knob - used for drawing operations */
    private RectF rectF = new RectF();
    /** the number of notches shown at both sides of the slider */
    private int mNotchesCount = 10;
    /**
     * Shared by every draw helper; shadow layers are cleared after use so they do not carry over
     * to later shapes.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    public VolumeSlider(final Context context) {
        super(context);
    }

    public VolumeSlider(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VolumeSlider(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VolumeSlider(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Example: width 100, height 500, no padding: margin 12.5, knob height 68; percent 0 gives
     * 46.5 and percent 1 gives 453.5, a travel of 407.
     */
    public float calculateKnobPosition(final float percent) {
        final float paddingKnob = getWidth() * KNOB_VERTICAL_MARGIN;
        return getPaddingTop() + paddingKnob + getKnobHeight() / 2 + ((getHeight() - getPaddingTop() - getPaddingBottom() - getKnobHeight() - 2.f * paddingKnob) * percent);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // x is the track's center line, half the width when there is no padding; the superclass's
        // own drawing is never called.
        drawSlider(canvas, getPaddingLeft() + getWidth() / 2 - getPaddingRight(), getPaddingTop(), getHeight() - getPaddingBottom());
        //draw notches
        for (int i = 0; i <= mNotchesCount; ++i) {
            // i runs to mNotchesCount inclusive, so 10 gives 11 notches per side at 0, 0.1 and so
            // on up to 1.
            final float percent = (float) i / mNotchesCount;
            final float y = calculateKnobPosition(percent);
            //draw left notch
            drawNotch(canvas, getPaddingLeft(), getPaddingLeft() + getWidth() * NOTCH_WIDTH_PERCENTAGE, y);
            //draw right notch
            drawNotch(canvas, getWidth() * (1 - NOTCH_WIDTH_PERCENTAGE) - getPaddingRight(), getWidth() - getPaddingRight(), y);
        }
        // draw the actual knob
        drawKnob(canvas);
    }

    private void drawKnob(final Canvas canvas) {
        // Inverted so that full progress gives percent 0, the top of the track.
        final float percent = 1.f - ((float) getProgress() / (float) getMax());
        final float knobPosition = calculateKnobPosition(percent);
        final float knobHalfHeight = getKnobHeight() / 2;
        // Corner radius is a tenth of 85% of the width, 8.5 on width 100.
        final float knobRound = (getWidth() * KNOB_WIDTH_PERCENTAGE) / 10.f;

        // The knob spans 15% to 85% of the width, 15 to 85 on width 100, centered horizontally.
        rectF.left = getWidth() * (1.f - KNOB_WIDTH_PERCENTAGE);
        rectF.top = knobPosition - knobHalfHeight;
        rectF.right = (getWidth() * KNOB_WIDTH_PERCENTAGE);
        rectF.bottom = knobPosition + knobHalfHeight;

        //draw actual knob
        mPaint.setColor(COLOR_KNOB1);
        // Shadow blur and downward offset are a sixteenth of half the knob height; cleared right
        // after so the gradients below draw without it.
        mPaint.setShadowLayer(knobHalfHeight / 16.f, 0.f, knobHalfHeight / 16.f, COLOR_KNOB_SHADOW);
        canvas.drawRoundRect(rectF, knobRound, knobRound, mPaint);
        mPaint.clearShadowLayer();

        // This overlay starts one corner radius above the knob's bottom and reaches a full knob
        // height below it.
        GRADIENT5.setBounds((int) rectF.left, (int) (rectF.bottom - knobRound), (int) rectF.right, (int) (rectF.bottom + (2.f * knobHalfHeight)));
        GRADIENT5.draw(canvas);

        //knob border
        //===========
        GRADIENT4.setCornerRadius(knobRound);
        //bounds and draw
        GRADIENT4.setBounds((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        GRADIENT4.setStroke(1, COLOR_KNOB1);
        GRADIENT4.draw(canvas);

        // center of knob
        //===============
        final float height = knobHalfHeight / 4.f;
        // The center strip reaches a quarter of the half-height above and below the knob position:
        // 8.5 each way when the half-height is 34.
        final float round = knobRound / 2.f;
        //set bounds for second knob
        rectF.top = knobPosition - height;
        rectF.bottom = knobPosition + height;
        //draw shadow
        mPaint.setShadowLayer(3.f * (knobHalfHeight / 32.f), 0.f, knobHalfHeight / 16.f, COLOR_KNOB_SHADOW);
        // The same strip is drawn twice: first with a dark shadow offset downward, then a light
        // one offset upward; its x and y corner radii differ.
        canvas.drawRoundRect(rectF, knobRound, round, mPaint);
        //draw shadow top
        mPaint.setShadowLayer(3.f * (knobHalfHeight / 32.f), 0.f, -knobHalfHeight / 16.f, COLOR_KNOB_SHADOW2);
        canvas.drawRoundRect(rectF, knobRound, round, mPaint);
        mPaint.clearShadowLayer();

        GRADIENT6.setCornerRadius(round);
        //bounds and draw
        GRADIENT6.setBounds((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        GRADIENT6.setStroke(1, COLOR_KNOB1);
        GRADIENT6.draw(canvas);
    }

    private void drawSlider(final Canvas canvas, final float x, final float y1, final float y2) {
        // overlay-color
        mPaint.setColor(COLOR_SLIDER2);
        mPaint.setStyle(Paint.Style.FILL);
        // Half-width of the track scales with view height: height 600 gives 8, so the track is 16
        // wide.
        final float sliderWidth = getHeight() / 300.f * 4.f;
        // slider under the knob
        canvas.drawRect(x - sliderWidth, y1, x + sliderWidth, y2, mPaint);
        // highlight-overlay on top
        GRADIENT3.setBounds((int) (x - sliderWidth), (int) y1, (int) (x + sliderWidth), (int) ((y1 + y2) / 3.f));
        GRADIENT3.draw(canvas);

        mPaint.setColor(COLOR_SLIDER1);
        final float width = sliderWidth / 3.f;
        // Inner bar is a third of the half-width on each side of x, inset by twice that at both
        // ends.
        canvas.drawRect(x - width, y1 + 2.f * width, x + width, y2 - 2.f * width, mPaint);
        // overlay colors on top

        mPaint.setColor(COLOR_SLIDER3);
        // Thin caps at top and bottom, each three quarters of width tall, inset by half of width
        // from the track edges.
        canvas.drawRect(x - sliderWidth + (width / 2.f), y1, x + sliderWidth - (width / 2.f) - 1.f, y1 + (width / 2.f * 1.5f), mPaint);

        mPaint.setColor(COLOR_SLIDER4);
        canvas.drawRect(x - sliderWidth + (width / 2.f), y2 - (width / 2.f * 1.5f), x + sliderWidth - (width / 2.f) - 1.f, y2, mPaint);

        // The one gradient is given new bounds before each of its two draws, one narrow strip per
        // side edge.
        GRADIENT2.setBounds((int) (x - sliderWidth), (int) y1, (int) (x - sliderWidth + width / 2.f), (int) y2);
        GRADIENT2.draw(canvas);

        GRADIENT2.setBounds((int) (x + sliderWidth - width / 2.f), (int) y1, (int) (x + sliderWidth), (int) y2);
        GRADIENT2.draw(canvas);
    }

    private void drawNotch(final Canvas canvas, final float x1, final float x2, final float y) {
        // Example: height 600 gives a half-height of 2, so each notch is 4 pixels tall.
        final float notchHeightHalf = getHeight() / 300.f;

        mPaint.setColor(COLOR_NOTCH1);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x1, y - notchHeightHalf, x2, y + notchHeightHalf, mPaint);

        GRADIENT1.setBounds((int) x1, (int) (y - notchHeightHalf), (int) x2, (int) (notchHeightHalf / 3.f + y));
        GRADIENT1.draw(canvas);
    }

    private float getKnobHeight() {
        // Depends only on width: 0.85 times 0.8, or 68% of it.
        return getWidth() * KNOB_WIDTH_PERCENTAGE * 0.8f;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean handled = false;
        if (isEnabled()) {
            final float paddingKnob = getWidth() * KNOB_VERTICAL_MARGIN;
            // touches starting outside the knob's track are not handled
            if (event.getAction() == MotionEvent.ACTION_DOWN && (event.getY() < getPaddingTop() + paddingKnob || event.getY() > getHeight() - getPaddingBottom() - paddingKnob)) {
                // Refusing the ACTION_DOWN means the rest of that gesture is not delivered to this
                // view.
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Inverse of calculateKnobPosition: with width 100, height 500, no padding and
                    // max 100, a touch at 250 gives 203.5 of 407, half the travel, and progress
                    // 100 - 50 = 50.
                    final float y = event.getY() - (getPaddingTop() + paddingKnob + getKnobHeight() / 2.f);
                    final float height = getHeight() - getPaddingTop() - getPaddingBottom() - getKnobHeight() - 2.f * paddingKnob;
                    setProgress(getMax() - (int) (getMax() * y / height));
                    break;
            }
            // Any other action also counts as handled while enabled; a disabled slider returns
            // false.
            handled = true;
        }
        return handled;
    }
}
