/*
 * A square push-to-talk button that turns touches into connect and cancel commands for a listener
 * and shows the call state it is given back through setPttState. A finger down sends a connect
 * command. Lifting it either sends a cancel or, while a command is in progress, disables the
 * button and starts a 3 second timer. The next setPttState call, or that timer, re-enables the
 * button, so touches are swallowed until a state arrives. setPttState picks the label and the
 * custom drawable state, and the label is shrunk to fit three quarters of the width, deferred to
 * layout while the width is still zero.
 */
package com.ralsaren.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.ns.sip.PttState;
import com.ns.sip.view.BasePttButton;
import com.ralsaren.android.ConversationActivity;
import com.ralsaren.android.R;

import org.slf4j.LoggerFactory;

public class SimplePttButton extends Button implements View.OnTouchListener {
    /**
     * Custom state attributes; onCreateDrawableState merges exactly one of them, so a state-list
     * background can style each call state.
     */
    private static final int[] STATE_NONE = {R.attr.state_none};
    private static final int[] STATE_QUEUING = {R.attr.state_queuing};
    private static final int[] STATE_TALK = {R.attr.state_talk};
    private static final int[] STATE_LISTEN = {R.attr.state_listen};
    private static final int[] STATE_ERROR = {R.attr.state_error};

    private static final int DISABLED = 100;

    /**
     * Set when resizeTextLabel ran before the view had a width, so that onLayout retries; being
     * static, it is shared by every instance.
     */
    private static boolean needToResizeText = false;

    private static final String FONT_NAME = "sans-serif-black";

    public interface SimplePttButtonListener extends BasePttButton.Listener {

        void onCommandEnd();

    }

    /**
     * Labels indexed by PttState value, filled in init for values 0 to 4.
     */
    private String[] mStateNames;
    private String mDisabledName;
    private String mSenderName;
    private Typeface mTypeface;

    /**
     * Handler of the creating thread, used to run the freeze checker after a delay.
     */
    private Handler mHandler;
    /**
     * Posted 3 seconds after a touch-up that disabled the button; if no state change has
     * re-enabled it by then, it re-enables it, resets to NONE and tells the listener the command
     * ended.
     */
    private Runnable mConnectingFrezeChecker;

    private SimplePttButtonListener mListener;

    /**
     * Current and previous call state; setPttState updates both, and several of its rules compare
     * the pair.
     */
    private int _currentState = PttState.NONE;
    private int _prevState = PttState.NONE;
    private float _defaultTextSizePx;
    private float _defaultTextSizeSp;

    private static long mDeBounce = 0;

    /**
     * True between a finger down and the matching up or cancel.
     */
    private boolean isTouched = false;

    /**
     * Set when a connect or cancel command is sent; cleared when the state leaves QUEUING or the
     * freeze checker fires.
     */
    private boolean isProcessing = false;

    /**
     * True while the button is disabled awaiting a state update; dispatchTouchEvent then swallows
     * every touch.
     */
    private boolean isWaitingResponce = false;

    public SimplePttButton(Context context) {

        super(context);

        init(context, null, 0, 0);

    }

    public SimplePttButton(Context context, AttributeSet attrs) {

        super(context, attrs);

        init(context, attrs, 0, 0);

    }

    public SimplePttButton(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        init(context, attrs, defStyle, 0);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SimplePttButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {

        super(context, attrs, defStyle, defStyleRes);

        init(context, attrs, defStyle, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {

        // Listening to itself lets the touch handling below replace the normal click handling.
        super.setOnTouchListener(this);

        mHandler = new Handler();

        mConnectingFrezeChecker = new Runnable() {

            @Override
            public void run() {

                if (isDisableForResponce()) {

                    enable();

                    isProcessing = false;

                    setPttState(PttState.NONE);

                    if (mListener != null) {
                        mListener.onCommandEnd();
                    }
                }

            }
        };

        mStateNames = new String[6];

        mStateNames[0] = getResources().getString(R.string.ptt_button_state_none);

        mStateNames[1] = getResources().getString(R.string.ptt_button_state_queuing);

        mStateNames[2] = getResources().getString(R.string.ptt_button_state_talk);

        mStateNames[3] = getResources().getString(R.string.ptt_button_state_listen);

        mStateNames[4] = getResources().getString(R.string.ptt_button_state_error);

        mDisabledName = getResources().getString(R.string.ptt_button_state_disabled);

        if (!isInEditMode()) {
            setPttState(PttState.NONE);

        }

        setTextColor(ResourcesCompat.getColor(getResources(), R.color.md_grey_600, null));

        // sans-serif-black is only requested on Lollipop and later; older versions get the default
        // bold typeface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTypeface = Typeface.create(FONT_NAME, Typeface.NORMAL);
        } else {
            mTypeface = Typeface.DEFAULT_BOLD;
        }

        setTypeface(mTypeface);

        // Every later resize starts from this default, so a shorter label grows back to full size.
        _defaultTextSizePx = getTextSize(); // in pixels(px), not sp!

        _defaultTextSizeSp = pixelsToSp(getTextSize());

    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Empty text is not resized, since resizeTextLabel measures the string.
        if (text.length() > 0) {
            resizeTextLabel();
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the sizes of the specs are used, not their modes. Example: 1000 by 600 available
        // with a ptt_button_height of 500 gives the smaller 600, capped to 500, then 400 by 400.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (desiredWidth >= desiredHeight) {
            desiredWidth = desiredHeight;
        }

        if (desiredWidth > getResources().getDimensionPixelSize(R.dimen.ptt_button_height)) {
            desiredWidth = getResources().getDimensionPixelSize(R.dimen.ptt_button_height);
        }

        // The compound assignment truncates back to int; with height set equal and both specs
        // EXACTLY, the button is always square.
        desiredWidth *= 0.8;
        desiredHeight = desiredWidth;

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Finishes a resize that was deferred because the width was zero when the text changed.
        if (needToResizeText) {
            resizeTextLabel();
            needToResizeText = false;
        }

    }

    /**
     * A repeat of the current state is ignored, so the previous state always differs from the
     * current one after a change.
     */
    public void setPttState(int state) {

        /*
         *    PttState:
         *    0. none
         *    1. queuing
         *    2. talk
         *    3. listen
         *    4. error
         */
        if (this._currentState == state) {
            return;
        }

        this._prevState = this._currentState;
        this._currentState = state;

        if (!isInEditMode()) {
            LoggerFactory.getLogger(SimplePttButton.class).debug("Incoming state=" + PttState.toString(this._currentState) + " prev state=" + PttState.toString(this._prevState) + " is waiting responce=" + isWaitingResponce);
        }

        // Any state other than QUEUING ends the pending command.
        if (!inState(PttState.QUEUING)) {
            isProcessing = false;
        }
        // A state update is the answer the disabled button was waiting for: re-enable it and rerun
        // the touch-up logic with no finger down, which may send a cancel or disable it again.
        if (isDisableForResponce()) {
            enable();
            onTouchUp();
        }

        // An error arriving with no finger down is cleared at once: onTouchUp sends a cancel and
        // resets to NONE through a nested setPttState call, and the rest of this call then sees
        // NONE.
        if (inState(PttState.ERROR) && !isTouched) {
            enable();
            onTouchUp();
        }

        // While the finger stays down after an error, any new state other than LISTEN is shown as
        // ERROR again.
        if (!inState(PttState.LISTEN) && wasState(PttState.ERROR) && isTouched) {
            this._currentState = PttState.ERROR;
        }

        // An error right after LISTEN keeps showing LISTEN.
        if (inState(PttState.ERROR) && wasState(PttState.LISTEN)) {
            this._currentState = PttState.LISTEN;
        }

        // TALK shows its own label, LISTEN the sender name, any state just after TALK the NONE
        // label, and every other state its own label.
        if (inState(PttState.TALK)) {
            setText(mStateNames[getPttState()]);
        } else if (inState(PttState.LISTEN)) {
            setText(mSenderName);
        } else if (wasState(PttState.TALK)) {
            setText(mStateNames[PttState.NONE]);
        } else {
            setText(mStateNames[getPttState()]);
        }

        // Rebuilds the background's drawable state through onCreateDrawableState.
        refreshDrawableState();

        LoggerFactory.getLogger(SimplePttButton.class).debug("TextSize = " + getTextSize());
    }

    /**
     * Fits the label into three quarters of the width by lowering the size one sp at a time from
     * the default. Example: width 200 gives a limit of 150 px; a 20 sp label measuring 180 px
     * drops to 19 sp, 18 sp and so on until it measures 150 px or less.
     */
    private void resizeTextLabel() {
        int viewLabelSize = this.getWidth();

        // There is no width before the first layout, so onLayout retries.
        if (viewLabelSize == 0) {

            needToResizeText = true;

        } else {

            int textSizeSp = (int) _defaultTextSizePx;

            int sw = (int) Math.floor(_defaultTextSizeSp);

            String str = getText().toString();

            int textBoxSize = textSizeSp * str.length();

            Rect rect = new Rect();

            Paint paint = new Paint();

            paint.setTypeface(mTypeface);

            paint.setTextSize(spToPixels(sw));

            paint.getTextBounds(str, 0, str.length(), rect);

            float textWidth = paint.measureText(str);

            /*
             * Shrink the font until the text fits into three quarters of the width
             */
            if (textWidth != 0) {
                while (textWidth > viewLabelSize * 3 / 4) {
                    sw--;

                    paint.setTypeface(mTypeface);

                    paint.setTextSize(spToPixels(sw));

                    paint.getTextBounds(str, 0, str.length(), rect);

                    textWidth = paint.measureText(str);
                }

                // Applied in sp to match how sw was counted; when the text measures zero width
                // this is skipped and the size stays as it was.
                setTextSize(TypedValue.COMPLEX_UNIT_SP, sw);
            }
        }
    }

    public boolean isTouched() {
        return isTouched;
    }

    public int getPttState() {
        return this._currentState;
    }

    public int getPrevState() {
        return this._prevState;
    }

    /**
     * Stores the name shown while listening and relabels at once: disabled shows the disabled
     * label, enabled in LISTEN the sender name, and anything else the NONE label.
     */
    public void setSenderName(String senderName) {

        mSenderName = senderName;

        String label = mStateNames[PttState.NONE];

        if (isEnabled()) {
            if (inState(PttState.LISTEN)) {
                label = getSenderName();
            }
        } else {
            label = mDisabledName;
        }

        setText(label);

        LoggerFactory.getLogger(ConversationActivity.class).debug("Text="+label);
    }

    public String getSenderName() {
        return mSenderName;
    }

    /**
     * Adds one slot for the custom state; -1 adds none. QUEUING right after TALK is shown as NONE,
     * matching the label setPttState chose, and unknown values also fall back to NONE.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {

        int[] drawableState;

        if (_currentState == -1) {
            drawableState = super.onCreateDrawableState(extraSpace);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            switch (_currentState) {
                case PttState.NONE:
                    mergeDrawableStates(drawableState, STATE_NONE);
                    break;
                case PttState.QUEUING:
                    if (wasState(PttState.TALK)) {
                        mergeDrawableStates(drawableState, STATE_NONE);
                    } else {

                        mergeDrawableStates(drawableState, STATE_QUEUING);
                    }
                    break;
                case PttState.TALK:
                    mergeDrawableStates(drawableState, STATE_TALK);
                    break;
                case PttState.LISTEN:
                    mergeDrawableStates(drawableState, STATE_LISTEN);
                    break;
                case PttState.ERROR:
                    mergeDrawableStates(drawableState, STATE_ERROR);
                    break;
                default:
                    mergeDrawableStates(drawableState, STATE_NONE);
                    break;
            }
        }
        return drawableState;
    }

    @Override
    public void setBackground(Drawable drawable) {
        super.setBackground(drawable);
    }

    /**
     * Returning true consumes every event, so the Button's own press and click handling never
     * runs; actions such as MOVE are ignored.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int eventaction = event.getAction();

        switch (eventaction) {
            case MotionEvent.ACTION_DOWN:
                // finger touches the screen
                onTouchDown();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // finger leaves the screen
                onTouchUp();
                break;
        }
        return true;
    }

    public void setListener(SimplePttButtonListener l) {
        mListener = l;
    }

    /**
     * With a command in progress the button is disabled and the freeze checker restarted, unless
     * the state has just gone from QUEUING to NONE; with none in progress a cancel is sent and an
     * ERROR state is cleared.
     */
    private void onTouchUp() {

        LoggerFactory.getLogger(SimplePttButton.class).debug("state=" + PttState.toString(_currentState) + " isDisabledForResponce=" + isDisableForResponce());

        isTouched = false;

        if (isProcessing()) {

            if (inState(PttState.ERROR) || !wasState(PttState.QUEUING) || !inState(PttState.NONE)) {
                disable();
                // Removing first leaves a single pending check, restarting the 3 seconds on each
                // touch-up.
                mHandler.removeCallbacks(mConnectingFrezeChecker);
                mHandler.postDelayed(mConnectingFrezeChecker, 3000L);
            }

        } else {
            fireCallbackCancel();

            if (inState(PttState.ERROR)) {
                setPttState(PttState.NONE);
            }
        }
    }

    private void onTouchDown() {
        LoggerFactory.getLogger(SimplePttButton.class).debug("state=" + PttState.toString(_currentState));

        isTouched = true;

        fireCallbackConnect();
    }

    /**
     * No connect is sent while QUEUING; otherwise it marks a command in progress, which decides
     * what the next touch-up does.
     */
    private void fireCallbackConnect() {
        if (!inState(PttState.QUEUING)) {

            isProcessing = true;

            if (mListener != null) {
                mListener.onConnectCommand(null);
            }
        }
    }

    /**
     * Same QUEUING guard and processing flag as the connect command.
     */
    private void fireCallbackCancel() {
        if (!inState(PttState.QUEUING)) {

            isProcessing = true;

            if (mListener != null) {
                mListener.onCancelCommand(null);
            }
        }
    }

    @SuppressWarnings("unused")
    private void setTouchable(boolean touchable) {
        if (touchable) {
            enable();
        } else {
            disable();
        }

    }

    /**
     * disable and enable change the enabled state and the waiting flag together.
     */
    private void disable() {
        setEnabled(false);
        isWaitingResponce = true;

        LoggerFactory.getLogger(SimplePttButton.class).debug("prev state=" + PttState.toString(_prevState) + " current state=" + PttState.toString(_currentState));
    }

    private void enable() {
        setEnabled(true);
        isWaitingResponce = false;

        LoggerFactory.getLogger(SimplePttButton.class).debug("prev state=" + PttState.toString(_prevState) + " current state=" + PttState.toString(_currentState));
    }

    private boolean isDisableForResponce() {

        return isWaitingResponce;

    }

    private boolean inState(int state) {
        return this._currentState == state;
    }

    private boolean wasState(int state) {
        return this._prevState == state;
    }

    private boolean isProcessing() {
        LoggerFactory.getLogger(SimplePttButton.class).debug("isProcessing=" + isProcessing);
        return isProcessing;
    }

    /**
     * While waiting for a response, touches are swallowed before they reach onTouch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return isWaitingResponce || super.dispatchTouchEvent(event);
    }

    /**
     * scaledDensity includes the user's font scale; at 2.0, 40 px is 20 sp.
     */
    private float pixelsToSp(float px) {
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    private float spToPixels(float sp) {
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        return sp * scaledDensity;
    }
}
