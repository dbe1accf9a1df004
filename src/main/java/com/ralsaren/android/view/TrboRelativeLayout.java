/*
 * A RelativeLayout that reads an online and an offline color from its XML attributes and gives
 * them, with itself, to a ViewRegistrationAnimator that reads and writes this view's background
 * color. The animator is registered with the context when the view attaches to a window and
 * unregistered when it detaches. In edit mode no animator is built and every use of it is skipped.
 */
package com.ralsaren.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ralsaren.android.R;
import com.ralsaren.android.TrboApplication;

/**
 * Relative layout that is capable to change its background based on the
 * registration status.
 *
 */
public class TrboRelativeLayout extends RelativeLayout {
    /**
     * Null in edit mode; otherwise set by init and used by the attach, detach and color-setter
     * methods.
     */
    private RegistrationAnimator mRegistrationAnimator;

    public TrboRelativeLayout(final Context context) {
        super(context);
        init(null);
    }

    public TrboRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TrboRelativeLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void init(final AttributeSet attrs) {
        int colorOnline = 0;
        int colorOffline = 0;
        if (attrs != null) {
            // getIndex returns positions within the ViewRegistrationAnimator styleable array, so
            // cases 0 and 1 are its first two attributes; other indices are ignored, and a missing
            // attribute leaves its color at 0.
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ViewRegistrationAnimator);
            final int attrCount = typedArray.getIndexCount();
            for (int i = 0; i < attrCount; i++) {
                final int attr = typedArray.getIndex(i);
                switch (attr) {
                    case 0:
                        colorOnline = typedArray.getColor(attr, 0);
                        break;
                    case 1:
                        colorOffline = typedArray.getColor(attr, 0);
                        break;
                }
            }
            // Recycled once both colors are copied out; the array must not be read after this.
            typedArray.recycle();
        }
        if (!isInEditMode()) {
            // The cast requires the application object to be a TrboApplication.
            final TrboApplication trboApp = (TrboApplication) getContext().getApplicationContext();
            mRegistrationAnimator = new ViewRegistrationAnimator(trboApp, this, colorOnline, colorOffline);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // Runs after the superclass attach and is paired with unregister in
            // onDetachedFromWindow.
            mRegistrationAnimator.register(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            mRegistrationAnimator.unregister(getContext());
        }
    }

    /**
     * Passes the new colors straight to the animator; ignored in edit mode.
     */
    public void setTrboRegistrationColors(final int colorOnline, final int colorOffline) {
        if (!isInEditMode()) {
            mRegistrationAnimator.setColors(colorOnline, colorOffline);
        }
    }
}
