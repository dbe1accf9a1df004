/*
 * Draws a round-capped arc spanning 270 degrees, whose start angle follows the uptime clock at one
 * full turn per TURN_MILLIS. It keeps scheduling a redraw on each animation frame while the view
 * is visible.
 */
package com.ralsaren.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * An indeterminate progress circle: an arc of the given colour that turns while it is shown.
 */
public class MaterialProgressView extends View {
    private static final int TURN_MILLIS = 1000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public MaterialProgressView(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the smaller side, and the oval is inset by a full stroke so the
        // line stays inside the view. For example, a 100 by 60 view gets a stroke of 6.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        mPaint.setStrokeWidth(stroke);
        mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // The angle comes from the clock rather than a frame counter, so the speed does not depend
        // on frame rate. At 250 ms into a turn, the arc starts at 90 degrees.
        float start = 360f * (SystemClock.uptimeMillis() % TURN_MILLIS) / TURN_MILLIS;
        canvas.drawArc(mOval, start, 270f, false, mPaint);
        // Frames stop once the view is not VISIBLE. Turning resumes only after something else
        // invalidates the view, such as setColor.
        if (getVisibility() == VISIBLE)
            postInvalidateOnAnimation();
    }
}
