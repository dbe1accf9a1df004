/*
 * Draws a circular push-to-talk button whose fill colour and centred label follow the state held
 * by the base class, and shows each state change as an expanding ripple. A touch inside the button
 * records its position in onTouch, and setPttState then starts a ripple from that point, or from
 * the centre for changes into or out of LISTEN. While any ripple is live, the view reposts itself
 * as a Runnable every 16 ms to redraw. When a ripple ends, the fill paint takes that ripple's
 * state colour if the view is enabled. draw recomputes padding and text size from the current size
 * on every pass, and rebuilds a cached shadow ring bitmap only when the size changes.
 */
package com.ralsaren.android.view.circularpttbutton;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.ns.sip.PttState;
import com.ns.sip.view.BasePttButton;
import com.ralsaren.android.R;

import java.util.LinkedList;

public class PttButton extends BasePttButton implements Animatable, Runnable {

    /* Quick settings */
    /* Values for the animation */
    /**
     * The minimum angle that can have a sweeping arc.
     */
    private static final int MIN_SWEEP_ANGLE = 60;
    /**
     * Rotating duration of the global angle.
     */
    private static final int ANGLE_ANIMATOR_DURATION = 1800;
    /**
     * Sweeping duration.
     */
    private static final int SWEEP_ANIMATOR_DURATION = 600;

    /* Colors */
    private static final float SHADOW_RADIUS = 16f;
    /**
     * Shadow colour for the shadow layer on mPaintShadow, which is offset downward by two thirds
     * of SHADOW_RADIUS: 16 * 2 / 3, about 10.7 px.
     */
    private static final int COLOR_SHADOW = Color.parseColor("#DD000000");
    /**
     * Ripples currently animating, in start order; draw paints each one over the base circle while
     * enabled. The list going from empty to one entry starts the 16 ms redraw loop, and going back
     * to empty stops it.
     */
    private final LinkedList<PttButtonRipple> mRipples = new LinkedList<>();
    /**
     * The sweep angle.
     */
    private float mCurrentSweepAngle;
    /**
     * Current position offset of the global angle.
     */
    private float mCurrentGlobalAngleOffset;
    /**
     * Position of the global angle.
     */
    private float mCurrentGlobalAngle;
    /**
     * Fill colour used instead of the state colour while the view is disabled; a ripple that ends
     * while disabled leaves it in place.
     */
    private int mDisabledColor;
    /**
     * Fill paint for the button circle; its colour holds the shown state or disabled colour. It is
     * also borrowed with an SRC_OUT transfer mode while the shadow bitmap is built, then reset.
     */
    private Paint mPaintContent;
    private Paint mPaintShadow;
    /*
     * UI params
     */
    private Bitmap mShadowBitmapNormal;
    /**
     * Guards start and stop so the animators are started or cancelled only on a real transition.
     */
    private boolean mRunning;
    /**
     * Colours indexed by the value getPttState returns; the ripple for a change to state s is
     * drawn in mStateColors[s].
     */
    private int[] mStateColors;
    /**
     * Labels indexed by the value getPttState returns, drawn centred in the button while enabled.
     */
    private String[] mStateNames;
    private String mDisabledName;
    /**
     * White bold label paint; initDimensions resets its size on each draw to a tenth of the view
     * height.
     */
    private Paint mTextPaint;
    /**
     * Reused on each draw to measure the label so it can be centred without allocating.
     */
    private final Rect mTextBounds = new Rect();
    /**
     * Gap between the view edge and the circle, recomputed on each draw as 10% of the width; a 200
     * px wide view gets 20 px.
     */
    private float mButtonPadding;
    /**
     * Padding of the shadow bar.
     */
    private float mCurrentBarPadding;
    /**
     * Last touch position, used as the ripple origin.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Loops mCurrentGlobalAngle through ANGLE_PROPERTY up to 360 every 1800 ms with a linear
     * interpolator, restarting until stop cancels it.
     */
    private ObjectAnimator mObjectAnimatorAngle;
    /**
     * Loops mCurrentSweepAngle up to 360 - 2 * MIN_SWEEP_ANGLE = 240 every 600 ms; each repeat
     * flips the appearing mode.
     */
    private ObjectAnimator mObjectAnimatorSweep;
    /**
     * Indicates whether the animation is currently in the appearing mode.
     */
    private boolean mModeAppearing;
    /**
     * Each constructor calls the matching base constructor and then init, so paints, labels,
     * colours and animators exist before any draw or state change.
     */
    public PttButton(Context context) {
        super(context);
        init();
    }

    public PttButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PttButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PttButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setFilterBitmap(true);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mPaintContent = new Paint();
        mPaintContent.setAntiAlias(true);
        mPaintContent.setDither(true);
        mPaintContent.setFilterBitmap(true);

        mPaintShadow = new Paint();
        mPaintShadow.setAntiAlias(true);
        mPaintShadow.setDither(true);
        mPaintShadow.setFilterBitmap(true);
        // Renders the whole view through a software layer; setLayerType uses the given paint when
        // compositing that layer.
        setLayerType(LAYER_TYPE_SOFTWARE, mPaintShadow);
        mPaintShadow.setShadowLayer(SHADOW_RADIUS, 0, SHADOW_RADIUS * 2 / 3, COLOR_SHADOW);
        mPaintShadow.setColor(Color.WHITE);

        mStateNames = new String[5];
        mStateNames[0] = getResources().getString(R.string.ptt_button_state_none);
        mStateNames[1] = getResources().getString(R.string.ptt_button_state_queuing);
        mStateNames[2] = getResources().getString(R.string.ptt_button_state_talk);
        mStateNames[3] = getResources().getString(R.string.ptt_button_state_listen);
        mDisabledName = getResources().getString(R.string.ptt_button_state_disabled);

        mStateColors = new int[4];
        mStateColors[0] = Color.parseColor("#765fba");
        mStateColors[1] = Color.parseColor("#C5CAE9");
        mStateColors[2] = Color.parseColor("#43A047");
        mStateColors[3] = Color.parseColor("#FFCA28");
        mDisabledColor = Color.parseColor("#9E9E9E");
        // Starts with the current state's colour, so the first draw matches the state before any
        // ripple runs.
        mPaintContent.setColor(mStateColors[getPttState()]);


        // With a single value, the start value is read from the property when the animator starts
        // (0 on a new view).
        mObjectAnimatorAngle = ObjectAnimator.ofFloat(this, ANGLE_PROPERTY, 360f);
        mObjectAnimatorAngle.setInterpolator(new LinearInterpolator());
        mObjectAnimatorAngle.setDuration(ANGLE_ANIMATOR_DURATION);
        mObjectAnimatorAngle.setRepeatMode(ObjectAnimator.RESTART);
        mObjectAnimatorAngle.setRepeatCount(ObjectAnimator.INFINITE);

        // End value is 360 - 2 * 60 = 240 degrees; the start value is read from SWEEP_PROPERTY at
        // start.
        mObjectAnimatorSweep = ObjectAnimator.ofFloat(this, SWEEP_PROPERTY, 360f - 2 * MIN_SWEEP_ANGLE);
        mObjectAnimatorSweep.setInterpolator(new DecelerateInterpolator());
        mObjectAnimatorSweep.setDuration(SWEEP_ANIMATOR_DURATION);
        mObjectAnimatorSweep.setRepeatMode(ObjectAnimator.RESTART);
        mObjectAnimatorSweep.setRepeatCount(ObjectAnimator.INFINITE);
        mObjectAnimatorSweep.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Runs once per 600 ms cycle, so the appearing mode alternates with each sweep.
                toggleAppearingMode();
            }
        });

    }

    /**
     * Paints in order: the state-coloured circle, any live ripples (only when enabled), the
     * centred label, and last the cached shadow ring, which therefore sits on top.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        // Refreshed on every frame because padding and text size depend on the current width and
        // height.
        initDimensions();

        // draw circle
        canvas.drawCircle(getCenterX(), getCenterY(), getButtonRadius(), mPaintContent);
        if(isEnabled()) {
            for (PttButtonRipple r : mRipples) {
                r.draw(canvas);
            }
        }
        String text;
        if(isEnabled()) {
           text = mStateNames[getPttState()];
        } else {
            text = mDisabledName;
        }
        mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
        // Centres the text bounds in a square of side getWidth(), relying on onMeasure making
        // width and height equal; width 200 with 80 x 20 bounds draws at x = 60, baseline y = 110.
        canvas.drawText(text,
                (float) (getWidth() - mTextBounds.width()) / 2,
                (float) (getWidth() + mTextBounds.height()) / 2,
                mTextPaint);
        // Null before the first initDimensions and after detaching; the bitmap spans the full
        // view, so it is drawn at the origin.
        if (mShadowBitmapNormal != null) {
            canvas.drawBitmap(mShadowBitmapNormal, 0, 0, mPaintContent);
        }
    }

    /**
     * Init the size of view parts according to the actual size of the view.
     */
    private void initDimensions() {
        // For a 200 x 200 view: padding 20, button and bar radius 100 - 20 = 80, text size 20.
        mButtonPadding = getWidth() * 0.1f;
        mCurrentBarPadding = mButtonPadding;
        mTextPaint.setTextSize(getHeight() / 10.0f);

        // Rebuilds only when there is no bitmap or the view size changed, recycling the old one
        // first to free its pixels.
        if (mShadowBitmapNormal == null || mShadowBitmapNormal.getWidth() != getWidth() ||
                mShadowBitmapNormal.getHeight() != getHeight()) {
            if (mShadowBitmapNormal != null) {
                mShadowBitmapNormal.recycle();
                mShadowBitmapNormal = null;
            }
            // ARGB_4444 uses half the memory of ARGB_8888, at lower colour precision.
            mShadowBitmapNormal = Bitmap.createBitmap(getWidth(),
                    getHeight(), Bitmap.Config.ARGB_4444);

            Canvas shadowCanvas = new Canvas(mShadowBitmapNormal);
            shadowCanvas.drawCircle(getCenterX(), getCenterY(), getCurrentBarRadius() - 1,
                    mPaintShadow);

            // SRC_OUT keeps the source only where the destination is empty. Inside the opaque
            // white circle the pixels become transparent, so only the shadow falling outside the
            // circle remains.
            mPaintContent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            shadowCanvas.drawCircle(getCenterX(), getCenterY(), getCurrentBarRadius() - 1,
                    mPaintContent);

            // Reset so later fills of the button circle draw normally.
            mPaintContent.setXfermode(null);
        }
    }

    /**
     * Toggle the appearing mode.
     */
    private void toggleAppearingMode() {
        // Each entry into appearing mode advances the offset by 2 * MIN_SWEEP_ANGLE modulo 360;
        // for example 300 + 120 = 420 becomes 60.
        mModeAppearing = !mModeAppearing;
        if (mModeAppearing) {
            mCurrentGlobalAngleOffset = (mCurrentGlobalAngleOffset + 2 * MIN_SWEEP_ANGLE) % 360;
        }
    }

    /**
     * Forces a square of the smaller offered side, capped at the ptt_button_height dimension; 400
     * x 300 offered with a 250 px cap gives 250 x 250.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int minSize = width < height ? width : height;
        if (minSize > getResources().getDimensionPixelSize(R.dimen.ptt_button_height)) {
            minSize = getResources().getDimensionPixelSize(R.dimen.ptt_button_height);
        }

        int minSizeSpec = MeasureSpec.makeMeasureSpec(minSize, MeasureSpec.EXACTLY);
        super.onMeasure(minSizeSpec, minSizeSpec);
    }

    /* Animation stuff */

    @Override
    public void start() {
        // Starts both animators together, and only from the stopped state, so repeated calls do
        // not restart them.
        if (!isRunning()) {
            mRunning = true;
            mObjectAnimatorAngle.start();
            mObjectAnimatorSweep.start();
        }
    }

    @Override
    public void stop() {
        if (isRunning()) {
            mRunning = false;
            mObjectAnimatorAngle.cancel();
            mObjectAnimatorSweep.cancel();
        }
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * A repeat of the current state is ignored; otherwise the base class stores the new state and
     * one ripple in the new state's colour is launched.
     */
    @Override
    public void setPttState(int state) {
        if (getPttState() != state) {
            int oldState = getPttState();
            super.setPttState(state);
            // Changes into or out of LISTEN ripple from the centre rather than from the last
            // touch.
            if (state == PttState.LISTEN || oldState == PttState.LISTEN) {
                mDownX = getCenterX();
                mDownY = getCenterY();
            }
            // radiusToPoint is the button radius plus the origin's distance from the centre, the
            // furthest any point of the circle lies from the origin; radius 80 with a touch 30 px
            // right and 40 px below centre gives 80 + 50 = 130.
            float radiusToPoint = getButtonRadius() + (float) Math.sqrt(Math.pow(mDownX - getCenterX(), 2) + Math.pow(mDownY - getCenterY(), 2));
            final PttButtonRipple ripple = new PttButtonRipple(mStateColors[state], mDownX, mDownY, radiusToPoint, getButtonRadius());
            ripple.startAnimator(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The first ripple of a burst starts the 16 ms redraw loop in run; later
                    // ripples join the loop already running.
                    if (mRipples.isEmpty()) {
                        postDelayed(PttButton.this, 16);
                    }
                    mRipples.add(ripple);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The circle takes the new colour only now, so the old colour shows beneath
                    // the ripple until it finishes.
                    mRipples.remove(ripple);
                    if(isEnabled()) {
                        mPaintContent.setColor(mStateColors[state]);
                    }
                    Handler handler = getHandler();
                    // getHandler is null when the view is detached, in which case the callback
                    // removal is skipped.
                    if (mRipples.isEmpty() && handler != null) {
                        handler.removeCallbacks(PttButton.this);
                    }
                    // Requests one more frame so the final colour is shown after the loop stops.
                    postInvalidate();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if(enabled) {
            mPaintContent.setColor(mStateColors[getPttState()]);
        } else {
            mPaintContent.setColor(mDisabledColor);
        }
        super.setEnabled(enabled);
    }

    @Override
    public void run() {
        // Reposts itself before invalidating, so redraws continue about every 16 ms until
        // onAnimationEnd removes the callback.
        postDelayed(this, 16);
        invalidate();
    }

    /* Setters and Getters */

    /**
     * Property for animating global angle.
     */
    private static final Property<PttButton, Float> ANGLE_PROPERTY
            = new Property<PttButton, Float>(Float.class, "angle") {

        @Override
        public Float get(PttButton object) {
            return object.mCurrentGlobalAngle;
        }

        @Override
        public void set(PttButton object, Float value) {
            object.mCurrentGlobalAngle = value;
        }
    };

    /**
     * Property for animating sweep angle
     */
    private static final Property<PttButton, Float> SWEEP_PROPERTY
            = new Property<PttButton, Float>(Float.class, "arc") {

        @Override
        public Float get(PttButton object) {
            return object.mCurrentSweepAngle;
        }

        @Override
        public void set(PttButton object, Float value) {
            object.mCurrentSweepAngle = value;
        }
    };

    /**
     * Frees the shadow bitmap on detach; initDimensions recreates it if the view is drawn again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mShadowBitmapNormal != null) {
            mShadowBitmapNormal.recycle();
            mShadowBitmapNormal = null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any inside touch moves the next ripple's origin while no ripple is animating, but only
        // ACTION_DOWN does while one is. The event always goes on to the base class.
        if (isInside(event.getX(), event.getY())) {
            if (mRipples.isEmpty() || event.getAction() == MotionEvent.ACTION_DOWN) {
                mDownX = event.getX();
                mDownY = event.getY();
            }
        }
        return super.onTouch(v, event);
    }

    private float getCenterX() {
        return getWidth() / 2f;
    }

    private float getCenterY() {
        return getHeight() / 2f;
    }

    /**
     * Return the radius of the button just - only paddings
     *
     * @return Radius of the button without any other elements
     */
    private float getButtonRadius() {
        // Depends on mButtonPadding set in initDimensions; before the first draw the padding is 0
        // and the radius is half the smaller side.
        return Math.min(getCenterX(), getCenterY()) - mButtonPadding;
    }

    /**
     * Return the radius of background bar
     *
     * @return Current radius of background bar
     */
    private float getCurrentBarRadius() {
        // Equal to the button radius while mCurrentBarPadding mirrors mButtonPadding; the shadow
        // circles are drawn one pixel inside it.
        return Math.min(getCenterX(), getCenterY()) - mCurrentBarPadding;
    }
}
