/*
 * A Toolbar that reads online and offline colors from XML and passes them, with itself, to a
 * ViewRegistrationAnimator that controls the background color. The animator is registered with the
 * context when attached to a window and unregistered when detached, and the colors can be replaced
 * later through setTrboRegistrationColors. In edit mode the animator is never created and each
 * method skips it.
 */
package com.ralsaren.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.ralsaren.android.R;
import com.ralsaren.android.TrboApplication;

/**
 * Toolbar that is capable to change its background based on the registration
 * status.
 *
 */
public class TrboToolbar extends Toolbar {
    /**
     * Null in edit mode; otherwise created once in init.
     */
    private RegistrationAnimator mRegistrationAnimator;

    public TrboToolbar(final Context context) {
        super(context);
        init(null);
    }

    public TrboToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TrboToolbar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void init(final AttributeSet attrs) {
        int colorOnline = 0;
        int colorOffline = 0;
        if (attrs != null) {
            // Both colors fall back to 0 when there are no attributes or one is missing.
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ViewRegistrationAnimator);
            final int attrCount = typedArray.getIndexCount();
            for (int i = 0; i < attrCount; i++) {
                final int attr = typedArray.getIndex(i);
                // Cases 0 and 1 are positions within the ViewRegistrationAnimator styleable array;
                // other indices are ignored.
                switch (attr) {
                    case 0:
                        colorOnline = typedArray.getColor(attr, 0);
                        break;
                    case 1:
                        colorOffline = typedArray.getColor(attr, 0);
                        break;
                }
            }
            // The TypedArray is recycled once the colors are copied out.
            typedArray.recycle();
        }
        // This guard keeps the TrboApplication cast out of edit mode.
        if (!isInEditMode()) {
            final TrboApplication trboApp = (TrboApplication) getContext().getApplicationContext();
            mRegistrationAnimator = new ViewRegistrationAnimator(trboApp, this, colorOnline, colorOffline);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // Paired with unregister in onDetachedFromWindow, after the superclass callback.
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
     * Hands new colors to the animator; does nothing in edit mode.
     */
    public void setTrboRegistrationColors(final int colorOnline, final int colorOffline) {
        if (!isInEditMode()) {
            mRegistrationAnimator.setColors(colorOnline, colorOffline);
        }
    }
}
