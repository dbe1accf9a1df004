/*
 * Push-to-talk view that turns touches into connect and cancel callbacks. A press inside the view
 * calls start, which sets STATE_QUEUING and asks the callbacks to connect; lifting, a cancelled
 * gesture or any event outside the view calls cancel, which notifies the callbacks and returns to
 * STATE_NONE. The owner reports other states through setState.
 */
package com.ralsaren;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PttButton extends View implements View.OnTouchListener
{
    /* Data */

    public static final int STATE_NONE      = 0;
    public static final int STATE_QUEUING   = 1;
    public static final int STATE_SPEAK     = 2;
    public static final int STATE_ERROR     = 3;

    /**
     * Milliseconds a press must last before start runs with the clutter filter on; a tap released
     * sooner has its pending start removed and never connects.
     */
    private static final int DELAY = 100;

    private int mState = STATE_NONE;

    private Callbacks mCallbacks;

    private Handler mHandler;

    private boolean mClutterFilterEnabled;

    /* Runnables */

    private Runnable mDelayedAction = new Runnable()
    {
        @Override
        public void run()
        {
            start();
        }
    };

    /* Constructors */

    public PttButton(Context context)
    {
        super(context);
        init();
    }

    public PttButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public PttButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private final void init()
    {
        setOnTouchListener(this);

        // The handler is bound to the constructing thread's looper, where the delayed start then
        // runs.
        mHandler = new Handler();
    }

    public void setClutterFilterEnabled(boolean clutterFilterEnabled)
    {
        mClutterFilterEnabled = clutterFilterEnabled;
    }

    public final void setCallbacks(Callbacks callbacks)
    {
        mCallbacks = callbacks;
    }

    public final void setState(int state)
    {
        mState = state;
    
        if (mState == STATE_NONE)
        {
            setPressed(false);
        }

        // postInvalidate lets setState be called from any thread.
        postInvalidate();
    }

    protected boolean isInside(float x, float y)
    {
        // Bounds are strict, so an event exactly on the top or left edge counts as outside and
        // cancels.
        return x > 0 && y > 0 && x < getWidth() && y < getHeight();
    }

    /* View.OnTouchListener */

    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        if (isInside(event.getX(), event.getY()))
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (mClutterFilterEnabled)
                {
                    mHandler.postDelayed(mDelayedAction, DELAY);
                }
                else
                {
                    start();
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                cancel();
            }
        }
        else
        {
            cancel();
        }

        // Returning true keeps the view receiving the later move and up events of the gesture.
        return true;
    }

    /* Protected methods */

    protected final void start()
    {
        mState = STATE_QUEUING;

        if (mCallbacks != null)
        {
            mCallbacks.onConnectCommand(this);
        }

        invalidate();
    }

    protected final void cancel()
    {
        if (mClutterFilterEnabled)
        {
            mHandler.removeCallbacks(mDelayedAction);
        }

        // Callbacks hear a cancel only after start has run; cancelling an idle button only removes
        // a pending start.
        if (mState != STATE_NONE)
        {
            if (mCallbacks != null)
            {
                mCallbacks.onCancelCommand(this);
            }

            mState = STATE_NONE;

            invalidate();
        }
    }

    public final int getState() { return mState; }

    /* Inner classes */

    public static interface Callbacks
    {
        void onConnectCommand(PttButton button);
        void onCancelCommand(PttButton button);
    }
}
