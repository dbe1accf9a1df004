/*
 * Abstract push-to-talk view that turns finger input into connect and cancel commands for a
 * Listener, and tracks the press against PTT states reported back. In the default touch mode, a
 * press inside the circular hit area connects, and lifting, a cancel event or sliding out cancels.
 * In sticky mode, each click toggles. setPttState() lets incoming states correct the local pressed
 * flag. The public listener setters are no-ops, so only setStickyMode() can swap the two input
 * paths.
 */
package com.ns.sip.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ns.sip.PttState;

import org.slf4j.LoggerFactory;

/**
 * Push-to-talk button.
 *
 */
public abstract class BasePttButton extends View implements View.OnClickListener,
        View.OnTouchListener {
    protected static final int FPS = 60;
    /**
     * Only written by setPttState() and by the ERROR reset in cancel(); subclasses read it to
     * draw.
     */
    protected int mPttState = PttState.NONE;
    private boolean mPttPressed;
    protected boolean isTouched;
    private Listener mListener;
    private String mSenderName;
    private boolean isTouchable = true;
    private boolean mStickyMode = false;

    /**
     * Interface for listeners.
     *
     */
    public interface Listener {
        void onConnectCommand(BasePttButton ptt);

        void onCancelCommand(BasePttButton ptt);
    }

    public BasePttButton(Context context) {
        super(context);
        init();
    }

    public BasePttButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BasePttButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BasePttButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // mStickyMode is still false when the constructors call this, so a new button always
        // starts in touch mode.
        if (mStickyMode) {
            super.setOnClickListener(this);
        } else {
            super.setOnTouchListener(this);
        }
    }

    public int getPttState() {
        return mPttState;
    }

    public void onResponce(int pttState) {
        setPttState(pttState);
    }

    public void setPttState(int state) {
        // Incoming state syncs the press flag: TALK while released marks it pressed, LISTEN while
        // pressed releases it, and other states leave it unchanged.
        if (mPttPressed) {
            if (state == PttState.LISTEN) {
                mPttPressed = false;
            }
        } else {
            if (state == PttState.TALK) {
                mPttPressed = true;
            }
        }

        this.mPttState = state;
        // postInvalidate allows this method to be called from a non-UI thread.
        this.postInvalidate();
    }

    /**
     * Sets the sender name of this {@link BasePttButton} instance.
     *
     * @param name Current sender name
     */
    public void setSenderName(String name) {
        mSenderName = name;
    }

    /**
     * Gets the current sender's name of this {@link BasePttButton} instance.
     *
     * @return Current sender name
     */
    public String getSenderName() {
        return mSenderName;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    private void connect() {
        mPttPressed = true;
        if (mListener != null) {
            mListener.onConnectCommand(this);
        }
    }

    protected void cancel() {
        mPttPressed = false;
        if (mListener != null) {
            mListener.onCancelCommand(this);
        }

        // reset the state locally
        if (mPttState == PttState.ERROR) {
            // ERROR would otherwise persist after release; resetting to NONE lets the next draw
            // show the idle state.
            mPttState = PttState.NONE;
            this.postInvalidate();
        }
    }

    /**
     * Swallows outside listeners so they cannot replace this class's own handlers; the class
     * itself installs its handlers through super.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {}

    @Override
    public void setOnClickListener(OnClickListener l) {}

    public void setStickyMode(boolean enabled) {
        if(enabled) {
            super.setOnClickListener(this);
            // Exactly one listener is active after this call, installed through super because the
            // public setters do nothing.
            super.setOnTouchListener(null);
        } else {
            super.setOnClickListener(null);
            super.setOnTouchListener(this);
        }

        mStickyMode = enabled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean mActionHandled = false;
        // Multi-finger gestures are ignored and returned unhandled.
        if (event.getPointerCount() > 1) {
            return mActionHandled;
        }

        if(isInside(event.getX(), event.getY())) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mActionHandled = onTouchDown();
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mActionHandled = onTouchUp();
            } else {
                // Covers moves such as ACTION_MOVE. Moving back inside after sliding out does not
                // reconnect; only a new ACTION_DOWN does.
                mActionHandled = true; // any actions occurred inside button must not propagate to outside!
            }
        } else{
            if (isTouched) {
                LoggerFactory.getLogger(BasePttButton.class).debug("ACTION_CANCEL mPttState="
                        + PttState.toString(mPttState) + " isTouched=" + isTouched + " isPttPressed="
                        + isPttPressed());
                isTouched = false;
                // Sliding out while held cancels once, and clearing isTouched keeps later outside
                // moves from cancelling again.
                cancel();
            }
        }

        return mActionHandled;
    }

    /*
       Return true if handled
     */
    protected synchronized boolean onTouchUp() {
        boolean actionHandled = false;

        isTouched = false;

        LoggerFactory.getLogger(BasePttButton.class).debug("ACTION: ACTION_UP mPttState="
                + PttState.toString(mPttState) + " isTouched=" + isTouched + " isPttPressed="
                + isPttPressed());

        // Cancels on every lift inside the circle, whether or not the listener acted on the
        // earlier connect.
        cancel();
        actionHandled = true;

        return actionHandled;
    }

    /*
        Return true if handled
     */
    protected synchronized boolean onTouchDown() {
        boolean actionHandled = false;

        isTouched = true;
        LoggerFactory.getLogger(BasePttButton.class).debug("ACTION: ACTION_DOWN mPttState="
                + PttState.toString(mPttState) + " isTouched=" + isTouched + " isPttPressed="
                + isPttPressed());
        connect();

        actionHandled = true;

        return actionHandled;
    }

    public boolean isTouched() {
        return isTouched;
    }

    public void setTouched(boolean touched) {
        this.isTouched = touched;
    }

    @Override
    public void onClick(View v) {
        // Sticky-mode toggle: a click while pressed cancels, and any other click connects, so the
        // press survives lifting the finger.
        if (mPttPressed) {
            cancel();
        } else {
            connect();
        }
    }

    public boolean isPttPressed() {
        return mPttPressed;
    }

    protected boolean isInside(float x, float y) {
        // The hit area is a circle centred in the view with a radius of half the height. For
        // example, a 200x100 view gives centre (100,50) and radius 50, so (100,10) is inside (1600
        // < 2500) and (160,50) is not (3600). Integer division truncates odd sizes.
        float center_x = getWidth() / 2;
        float center_y = getHeight() / 2;
        float radius = getHeight() / 2;
        return ((x - center_x) * (x - center_x) + (y - center_y) * (y - center_y) < radius
                * radius);
    }

    protected boolean isTouchable() {
        return isTouchable;
    }

    public void setTouchable(boolean touchable) {
        isTouchable = touchable;
    }
}
