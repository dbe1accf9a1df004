/*
 * A TabLayout that reads online and offline colors from XML and builds a ViewRegistrationAnimator
 * bound to this view's background. The animator is registered with the context on window attach
 * and unregistered on detach. There is no edit-mode check here, so init always casts the
 * application context.
 */
package com.ralsaren.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import com.ralsaren.android.R;
import com.ralsaren.android.TrboApplication;

/**
 * Tab layout that is capable to change its background based on the registration
 * status.
 *
 */
public class TrboTabLayout extends TabLayout {
    /**
     * Set by init in every constructor, before any attach or detach callback can use it.
     */
    private RegistrationAnimator mRegistrationAnimator;

    public TrboTabLayout(final Context context) {
        super(context);
        init(null);
    }

    public TrboTabLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TrboTabLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void init(final AttributeSet attrs) {
        int colorOnline = 0;
        int colorOffline = 0;
        // Without attributes, or when one is absent, its color stays 0.
        if (attrs != null) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ViewRegistrationAnimator);
            final int attrCount = typedArray.getIndexCount();
            for (int i = 0; i < attrCount; i++) {
                final int attr = typedArray.getIndex(i);
                // Cases 0 and 1 are indices into the ViewRegistrationAnimator styleable array; any
                // other index is ignored.
                switch (attr) {
                    case 0:
                        colorOnline = typedArray.getColor(attr, 0);
                        break;
                    case 1:
                        colorOffline = typedArray.getColor(attr, 0);
                        break;
                }
            }
            // Recycled after both colors are read.
            typedArray.recycle();
        }
        final TrboApplication trboApp = (TrboApplication) getContext().getApplicationContext();
        // The cast requires the application object to be a TrboApplication.
        mRegistrationAnimator = new ViewRegistrationAnimator(trboApp, this, colorOnline, colorOffline);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs after the superclass attach; undone by unregister on detach.
        mRegistrationAnimator.register(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mRegistrationAnimator.unregister(getContext());
    }
}
