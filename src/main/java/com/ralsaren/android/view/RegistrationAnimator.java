/*
 * Moves a color, which a subclass reads and writes through getColor and setColor, between an
 * online and an offline value as connection events arrive. Registration and disconnect callbacks
 * feed setRalsarenRegistered, which steps a four-state machine and starts a 1500 ms ARGB animation
 * from the current color toward the target. An inner listener records the end state when an
 * animation finishes and clears the active animator. register resets the state and the color from
 * the application's connection status.
 */
package com.ralsaren.android.view;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;

import com.ralsaren.android.ConnectionStateReceiver;
import com.ralsaren.android.TrboApplication;

/**
 * Handles Ralsaren registration state and animates between 'offline' and 'online' colors.
 */
public abstract class RegistrationAnimator extends ConnectionStateReceiver implements Animator.AnimatorListener {

    private static final int ANIMATION_DURATION = 1500;
    private static final int STATE_OFFLINE = 1;
    private static final int STATE_ANIMATING_TO_OFFLINE = 2;
    private static final int STATE_ANIMATING_TO_ONLINE = 3;
    private static final int STATE_ONLINE = 4;

    private TrboApplication mApplication;
    private int mColorOnline;
    private int mColorOffline;
    /**
     * Assumed online until register syncs it with the application's connection status.
     */
    private int mState = STATE_ONLINE;
    /**
     * The running animation, or null once it has ended or been cancelled.
     */
    private ValueAnimator mActiveAnimator;

    public RegistrationAnimator(TrboApplication app, int activeColor, int inactiveColor) {
        mColorOnline = activeColor;
        mColorOffline = inactiveColor;
        mApplication = app;

    }

    protected abstract int getColor();

    protected abstract void setColor(int color);

    /**
     * Cancelling the opposite animation reports both cancel and end, and the listener's end
     * handler records that animation's target state. The checks below therefore see a settled
     * state and animate back from the color reached so far.
     */
    public void setRalsarenRegistered(boolean ralsarenRegistered) {
        if (ralsarenRegistered) {
            if (mState == STATE_ANIMATING_TO_OFFLINE && mActiveAnimator != null) {
                mActiveAnimator.cancel();
            }
            if (mState == STATE_OFFLINE || mState == STATE_ANIMATING_TO_OFFLINE) {
                // Animate to online
                animate(STATE_ONLINE);
                // Marks the transition as running; the listener replaces this with the end state
                // when the animation finishes.
                mState = STATE_ANIMATING_TO_ONLINE;
            } else if (mState == STATE_ONLINE) {
                // Already online. Do nothing.
            } else if (mState == STATE_ANIMATING_TO_ONLINE) {
                // Already animating. Do nothing.
            }
        } else {
            if (mState == STATE_ANIMATING_TO_ONLINE && mActiveAnimator != null) {
                mActiveAnimator.cancel();
            }
            if (mState == STATE_OFFLINE || mState == STATE_ANIMATING_TO_OFFLINE) {
                // Already offline. Do nothing.
            } else if (mState == STATE_ONLINE || mState == STATE_ANIMATING_TO_ONLINE) {
                // Animate to offline
                animate(STATE_OFFLINE);
                mState = STATE_ANIMATING_TO_OFFLINE;

            }
        }
    }


    public void setColors(int colorOnline, int colorOffline) {
        // Unchanged colors return early, so no running animation is cancelled.
        if (colorOnline == mColorOnline && colorOffline == mColorOffline) {
            // Nothing to do
            return;
        }

        mColorOnline = colorOnline;
        mColorOffline = colorOffline;

        // Only an animation toward online is cancelled; its end handler then marks the state
        // online, and when connected the new online color is applied at once. While disconnected
        // no color is applied until the next transition.
        if (mState == STATE_ANIMATING_TO_ONLINE && mActiveAnimator != null) {
            mActiveAnimator.cancel();
        }
        if (mApplication.isConnected()) {
            setColor(colorOnline);
        }
    }


    private void animate(final int endState) {

        // Starting from the current color lets a reversed transition continue from wherever the
        // previous one stopped.
        int colorFrom = getColor();
        int colorTo = endState == STATE_ONLINE ? mColorOnline : mColorOffline;

        mActiveAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        mActiveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                setColor((Integer) animator.getAnimatedValue());
            }
        });
        // This listener updates the state; the outer hooks are only called from it.
        mActiveAnimator.addListener(new TrboOnlineAnimatorListener(endState));
        mActiveAnimator.setDuration(ANIMATION_DURATION);
        mActiveAnimator.start();
    }

    /**
     * Empty hooks that the inner listener calls after its own bookkeeping; subclasses may override
     * them.
     */
    @Override
    public void onAnimationEnd(Animator animation) {

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onRalsarenRegistered() {
        setRalsarenRegistered(true);
    }

    @Override
    public void onRalsarenDisconnected() {
        setRalsarenRegistered(false);
    }

    protected TrboApplication getTrboApplication() {
        return mApplication;
    }

    @Override
    public void register(Context context) {
        // Registers first, then sets the state and color straight to the current connection
        // status, without animating.
        super.register(context);
        final boolean isRegistered = mApplication.isConnected();
        mState = isRegistered ? STATE_ONLINE : STATE_OFFLINE;
        setColor(isRegistered ? mColorOnline : mColorOffline);
    }

    private class TrboOnlineAnimatorListener implements Animator.AnimatorListener {
        private int mEndState;

        private TrboOnlineAnimatorListener(int endState) {
            mEndState = endState;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            RegistrationAnimator.this.onAnimationStart(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            RegistrationAnimator.this.onAnimationRepeat(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Records the target state on finish; a cancel also ends here, so a cancelled
            // animation still sets its end state.
            mActiveAnimator = null;
            mState = mEndState;
            RegistrationAnimator.this.onAnimationEnd(animation);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Leaves mState alone; the end callback that follows a cancel sets it.
            mActiveAnimator = null;
            RegistrationAnimator.this.onAnimationCancel(animation);
        }
    }
}
