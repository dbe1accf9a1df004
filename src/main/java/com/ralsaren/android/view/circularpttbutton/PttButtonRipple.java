/*
 * Draws a filled circle centered on a touch point whose radius grows from zero to a target value.
 * The constructor fixes the center, color and target, then builds an animator that writes the
 * radius through a property object. startAnimator runs that animator, and each draw call paints
 * the circle at whatever radius was last set.
 */
package com.ralsaren.android.view.circularpttbutton;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.view.animation.LinearInterpolator;

// Drawable for an expanding ripple circle
class PttButtonRipple extends Drawable {

    // the animation duration
    private static final int MAX_DURATION = 300;
    // paint used to draw on the canvas
    private final Paint mRipplePaint;
    // event location
    private final float mDownX;
    private final float mDownY;
    // target radius
    private final float mTargetRadius;

    private final float mButtonRadius;
    // the actual radius value to work with
    private float mRadius;

    private final ObjectAnimator mObjectAnimator;

    public PttButtonRipple(int color, float x, float y,
                           float targetRadius, float buttonRadius) {
        mDownX = x;
        mDownY = y;
        mTargetRadius = targetRadius;
        mButtonRadius = buttonRadius;
        // prepare the paint used on the canvas
        mRipplePaint = new Paint();
        mRipplePaint.setAntiAlias(true);
        mRipplePaint.setDither(true);
        mRipplePaint.setFilterBitmap(true);
        mRipplePaint.setColor(color);
        // SRC_ATOP keeps only the parts of the circle that land on pixels already drawn, so the
        // ripple is clipped to the existing content beneath it.
        mRipplePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        // prepare the animator for expand animation
        mObjectAnimator = ObjectAnimator.ofFloat(this, RADIUS_PROPERTY, 0, mTargetRadius);
        mObjectAnimator.setInterpolator(new LinearInterpolator());
        mObjectAnimator.setDuration(MAX_DURATION);
    }

    // method to start the drawing animation
    public void startAnimator(Animator.AnimatorListener listener) {
        // Listeners accumulate on the single animator, so calling this twice leaves both listeners
        // attached.
        mObjectAnimator.addListener(listener);
        mObjectAnimator.start();
    }

    @Override
    public int getOpacity() {
        return mRipplePaint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mRipplePaint.setColorFilter(cf);
    }

    @Override
    public void setAlpha(int alpha) {
        mRipplePaint.setAlpha(alpha);
    }

    @Override
    public void draw(Canvas canvas) {
        // Paints at the current animated radius; before the animator first sets it, mRadius is 0.
        canvas.drawCircle(mDownX, mDownY, mRadius, mRipplePaint);
    }

    /**
     * Being static, this is initialized when the class loads, before any constructor passes it to
     * the animator, even though it is declared further down.
     */
    private static final Property<PttButtonRipple, Float> RADIUS_PROPERTY =
            new Property<PttButtonRipple, Float>(Float.class, "radius") {
                @Override
                public Float get(PttButtonRipple object) {
                    return object.mRadius;
                }

                @Override
                public void set(PttButtonRipple object, Float value) {
                    object.mRadius = value;
                }
            };

}
