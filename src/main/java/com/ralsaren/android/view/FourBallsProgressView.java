/*
 * Draws four filled circles at the corners of an inset square and animates them so they march
 * clockwise around it together, one corner per step. updateBounds builds the balls and one looping
 * AnimatorSet per ball from the current size. Each animator writes a ball coordinate through
 * mXProperty or mYProperty, whose setters invalidate the view so onDraw repaints at the new
 * positions. mRunning is shared by start, stop and the end listeners, and it decides whether a
 * finished lap restarts. Attaching to a window starts the loop, detaching stops it, and a size
 * change always tears it down and rebuilds it.
 */
package com.ralsaren.android.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * A view which shows an animating progress wheel, four balls rotating 
 * around each other.
 *
 */
public class FourBallsProgressView extends View {

    // A single ball to draw
    private static class Ball {
        /**
         * Center of the circle in view pixels; the animators change it in place during a lap.
         */
        private int x;
        private int y;
        /**
         * Radius in pixels, fixed until the next updateBounds.
         */
        private int r;
        private int color;

        public Ball(int x, int y, int r, int color) {
            this.x = x;
            this.y = y;
            this.r = r;
            this.color = color;
        }
    }

    // Ball radius and inset from the edges, as a fraction of the view size
    private static final float RADIUS_PERCENTAGE = .19f;

    // The timing, in ms
    private static final int WAIT_DURATION_MS = 200;
    /**
     * Each leg of a lap waits WAIT_DURATION_MS and then moves for this long, so a lap of four legs
     * lasts 4 × (200 + 300) = 2000 ms.
     */
    private static final int ANIM_DURATION_MS = 300;
    private static final Interpolator INTERPOLATOR = new LinearInterpolator();

    // Default balls' colors
    private static final int COLOR1 = Color.parseColor("#33B5E5");
    private static final int COLOR2 = Color.parseColor("#99CC00");
    private static final int COLOR3 = Color.parseColor("#FFBB33");
    private static final int COLOR4 = Color.parseColor("#FF4444");

    // Painting
    private Paint mPaint;

    /**
     * Size the balls were last laid out for; onDraw compares it with the current size to catch a
     * change that onSizeChanged did not deliver.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Four balls in corner order top-left, top-right, bottom-right, bottom-left; null until the
     * first updateBounds.
     */
    private Ball[] mBalls;

    // Colors for the balls
    private int mColor1 = COLOR1;
    private int mColor2 = COLOR2;
    private int mColor3 = COLOR3;
    private int mColor4 = COLOR4;

    // One looping animation per ball
    private AnimatorSet[] mAnimatorSets;

    // Animation status
    private boolean mRunning;

    /**
     * Lets ObjectAnimator write a ball's x directly on the private field. The getter supplies the
     * start value, since every animator here is given only an end value.
     */
    private Property<Ball, Integer> mXProperty = new Property<Ball, Integer>(Integer.class, "x") {

        @Override
        public Integer get(Ball object) {
            return object.x;
        }

        @Override
        public void set(Ball object, Integer value) {
            object.x = value;
            // Each animated step needs a repaint; without this the balls would move in memory but
            // stay still on screen.
            invalidate();
        }
    };

    /**
     * Same as mXProperty, for the vertical center.
     */
    private Property<Ball, Integer> mYProperty = new Property<Ball, Integer>(Integer.class, "y") {

        @Override
        public Integer get(Ball object) {
            return object.y;
        }

        @Override
        public void set(Ball object, Integer value) {
            object.y = value;
            invalidate();
        }
    };

    public FourBallsProgressView(Context context) {
        super(context);
        init();
    }

    public FourBallsProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FourBallsProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("NewApi")
    public FourBallsProgressView(Context context, AttributeSet attrs, int defStyle,
                                 int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        init();
    }

    /**
     * Sets up the shared fill paint and replaces the default COLOR constants, which the field
     * initializers assigned before the constructor body ran, so the balls take these four colors.
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        mColor1 = Color.parseColor("#627ee9");
        mColor2 = Color.parseColor("#7578e1");
        mColor3 = Color.parseColor("#8672db");
        mColor4 = Color.parseColor("#a568ce");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Does nothing if no size has been laid out yet, because mAnimatorSets is still null; the
        // first updateBounds then starts the loop.
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the loops so their end listeners do not restart them after the view leaves the
        // window.
        stop();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Rebuilding replaces the balls mid-lap, so every ball jumps back to its own corner for
        // the new size.
        updateBounds(w, h);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rebuilds balls and animators if the drawn size differs from the one they were made for.
        if (mWidth != getWidth() || mHeight != getHeight()) {
            updateBounds(getWidth(), getHeight());
        }

        for (Ball ball : mBalls) {
            mPaint.setColor(ball.color);
            canvas.drawCircle(ball.x, ball.y, ball.r, mPaint);
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void start() {
        // The guard makes repeated calls harmless and skips the call made before the first layout.
        if (!isRunning() && mAnimatorSets != null) {
            // Set before starting so the end listeners see the loop as active.
            mRunning = true;
            mAnimatorSets[0].start();
            mAnimatorSets[1].start();
            mAnimatorSets[2].start();
            mAnimatorSets[3].start();
            invalidate();
        }
    }

    public void stop() {
        if (isRunning() && mAnimatorSets != null) {
            // Cleared before cancel because cancel also fires onAnimationEnd; if the flag were
            // still true there, each listener would start its set again at once.
            mRunning = false;
            mAnimatorSets[0].cancel();
            mAnimatorSets[1].cancel();
            mAnimatorSets[2].cancel();
            mAnimatorSets[3].cancel();
            invalidate();
        }
    }

    public void updateBounds(int w, int h) {
        // Stop the animations bound to the old balls before rebuilding them
        stop();

        // The radius uses the smaller side so the circles fit a non-square view, while the inset
        // below is taken per axis.
        final int r = (int) (Math.min(w, h) * RADIUS_PERCENTAGE);

        // Records the view's size rather than w and h, matching what the onDraw check reads.
        mWidth = getWidth();
        mHeight = getHeight();

        // Ball centers sit inset by the same fraction on each side. For a 100 by 100 view, r, minX
        // and minY are 19 and maxX and maxY are 81, so each ball just touches two edges.
        final int minX = (int) (w * RADIUS_PERCENTAGE);
        final int maxX = (int) (w * (1 - RADIUS_PERCENTAGE));
        final int minY = (int) (h * RADIUS_PERCENTAGE);
        final int maxY = (int) (h * (1 - RADIUS_PERCENTAGE));

        // Create the 4 balls
        mBalls = new Ball[4];
        // Each ball starts at its own corner. The animator chains below are ordered so that every
        // ball moves in the same direction at the same time.
        mBalls[0] = new Ball(minX, minY, r, mColor1);
        mBalls[1] = new Ball(maxX, minY, r, mColor2);
        mBalls[2] = new Ball(maxX, maxY, r, mColor3);
        mBalls[3] = new Ball(minX, maxY, r, mColor4);

        // Ball 0
        ObjectAnimator[][] oas = new ObjectAnimator[4][];
        mAnimatorSets = new AnimatorSet[4];

        oas[0] = new ObjectAnimator[4];
        // Every ball gets the same four legs: x to the right, y to the bottom, x to the left, y to
        // the top. Only the order they are chained in differs.
        oas[0][0] = ObjectAnimator.ofInt(mBalls[0], mXProperty, maxX);
        oas[0][0].setInterpolator(INTERPOLATOR);
        oas[0][0].setDuration(ANIM_DURATION_MS);
        oas[0][0].setStartDelay(WAIT_DURATION_MS);

        oas[0][1] = ObjectAnimator.ofInt(mBalls[0], mYProperty, maxY);
        oas[0][1].setInterpolator(INTERPOLATOR);
        oas[0][1].setDuration(ANIM_DURATION_MS);
        oas[0][1].setStartDelay(WAIT_DURATION_MS);

        oas[0][2] = ObjectAnimator.ofInt(mBalls[0], mXProperty, minX);
        oas[0][2].setInterpolator(INTERPOLATOR);
        oas[0][2].setDuration(ANIM_DURATION_MS);
        oas[0][2].setStartDelay(WAIT_DURATION_MS);

        oas[0][3] = ObjectAnimator.ofInt(mBalls[0], mYProperty, minY);
        oas[0][3].setInterpolator(INTERPOLATOR);
        oas[0][3].setDuration(ANIM_DURATION_MS);
        oas[0][3].setStartDelay(WAIT_DURATION_MS);

        mAnimatorSets[0] = new AnimatorSet();

        // Top-left ball moves right, down, left, then up, which returns it to its corner after
        // four legs.
        mAnimatorSets[0].play(oas[0][0]);
        mAnimatorSets[0].play(oas[0][1]).after(oas[0][0]);
        mAnimatorSets[0].play(oas[0][2]).after(oas[0][1]);
        mAnimatorSets[0].play(oas[0][3]).after(oas[0][2]);

        mAnimatorSets[0].addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Restart on completion while running
                if (mRunning) {
                    // The AnimatorSet has no repeat setting, so looping is done by starting it
                    // again from its own end callback while mRunning holds.
                    mAnimatorSets[0].start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) { }
        });

        // Ball 1
        oas[1] = new ObjectAnimator[4];
        oas[1][0] = ObjectAnimator.ofInt(mBalls[1], mXProperty, maxX);
        oas[1][0].setInterpolator(INTERPOLATOR);
        oas[1][0].setDuration(ANIM_DURATION_MS);
        oas[1][0].setStartDelay(WAIT_DURATION_MS);

        oas[1][1] = ObjectAnimator.ofInt(mBalls[1], mYProperty, maxY);
        oas[1][1].setInterpolator(INTERPOLATOR);
        oas[1][1].setDuration(ANIM_DURATION_MS);
        oas[1][1].setStartDelay(WAIT_DURATION_MS);

        oas[1][2] = ObjectAnimator.ofInt(mBalls[1], mXProperty, minX);
        oas[1][2].setInterpolator(INTERPOLATOR);
        oas[1][2].setDuration(ANIM_DURATION_MS);
        oas[1][2].setStartDelay(WAIT_DURATION_MS);

        oas[1][3] = ObjectAnimator.ofInt(mBalls[1], mYProperty, minY);
        oas[1][3].setInterpolator(INTERPOLATOR);
        oas[1][3].setDuration(ANIM_DURATION_MS);
        oas[1][3].setStartDelay(WAIT_DURATION_MS);

        mAnimatorSets[1] = new AnimatorSet();

        // Top-right ball enters the same cycle one corner later: down, left, up, then right.
        mAnimatorSets[1].play(oas[1][1]);
        mAnimatorSets[1].play(oas[1][2]).after(oas[1][1]);
        mAnimatorSets[1].play(oas[1][3]).after(oas[1][2]);
        mAnimatorSets[1].play(oas[1][0]).after(oas[1][3]);

        mAnimatorSets[1].addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Restart on completion while running
                if (mRunning) {
                    mAnimatorSets[1].start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) { }
        });

        // Ball 2
        oas[2] = new ObjectAnimator[4];
        oas[2][0] = ObjectAnimator.ofInt(mBalls[2], mXProperty, maxX);
        oas[2][0].setInterpolator(INTERPOLATOR);
        oas[2][0].setDuration(ANIM_DURATION_MS);
        oas[2][0].setStartDelay(WAIT_DURATION_MS);

        oas[2][1] = ObjectAnimator.ofInt(mBalls[2], mYProperty, maxY);
        oas[2][1].setInterpolator(INTERPOLATOR);
        oas[2][1].setDuration(ANIM_DURATION_MS);
        oas[2][1].setStartDelay(WAIT_DURATION_MS);

        oas[2][2] = ObjectAnimator.ofInt(mBalls[2], mXProperty, minX);
        oas[2][2].setInterpolator(INTERPOLATOR);
        oas[2][2].setDuration(ANIM_DURATION_MS);
        oas[2][2].setStartDelay(WAIT_DURATION_MS);

        oas[2][3] = ObjectAnimator.ofInt(mBalls[2], mYProperty, minY);
        oas[2][3].setInterpolator(INTERPOLATOR);
        oas[2][3].setDuration(ANIM_DURATION_MS);
        oas[2][3].setStartDelay(WAIT_DURATION_MS);

        mAnimatorSets[2] = new AnimatorSet();

        // Bottom-right ball moves left, up, right, then down.
        mAnimatorSets[2].play(oas[2][2]);
        mAnimatorSets[2].play(oas[2][3]).after(oas[2][2]);
        mAnimatorSets[2].play(oas[2][0]).after(oas[2][3]);
        mAnimatorSets[2].play(oas[2][1]).after(oas[2][0]);

        mAnimatorSets[2].addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Restart on completion while running
                if (mRunning) {
                    mAnimatorSets[2].start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) { }
        });

        // Ball 3
        oas[3] = new ObjectAnimator[4];
        oas[3][0] = ObjectAnimator.ofInt(mBalls[3], mXProperty, maxX);
        oas[3][0].setInterpolator(INTERPOLATOR);
        oas[3][0].setDuration(ANIM_DURATION_MS);
        oas[3][0].setStartDelay(WAIT_DURATION_MS);

        oas[3][1] = ObjectAnimator.ofInt(mBalls[3], mYProperty, maxY);
        oas[3][1].setInterpolator(INTERPOLATOR);
        oas[3][1].setDuration(ANIM_DURATION_MS);
        oas[3][1].setStartDelay(WAIT_DURATION_MS);

        oas[3][2] = ObjectAnimator.ofInt(mBalls[3], mXProperty, minX);
        oas[3][2].setInterpolator(INTERPOLATOR);
        oas[3][2].setDuration(ANIM_DURATION_MS);
        oas[3][2].setStartDelay(WAIT_DURATION_MS);

        oas[3][3] = ObjectAnimator.ofInt(mBalls[3], mYProperty, minY);
        oas[3][3].setInterpolator(INTERPOLATOR);
        oas[3][3].setDuration(ANIM_DURATION_MS);
        oas[3][3].setStartDelay(WAIT_DURATION_MS);

        mAnimatorSets[3] = new AnimatorSet();

        // Bottom-left ball moves up, right, down, then left. With the other three, this keeps all
        // four balls one corner apart throughout.
        mAnimatorSets[3].play(oas[3][3]);
        mAnimatorSets[3].play(oas[3][0]).after(oas[3][3]);
        mAnimatorSets[3].play(oas[3][1]).after(oas[3][0]);
        mAnimatorSets[3].play(oas[3][2]).after(oas[3][1]);

        mAnimatorSets[3].addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Restart on completion while running
                if (mRunning) {
                    mAnimatorSets[3].start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) { }
        });

        // Because stop ran at the top, this always starts the new sets, so any resize resumes the
        // animation even if a caller had stopped it.
        start();
    }
}
