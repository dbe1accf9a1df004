/*
 * A floating action button whose color follows the app's registration state through a
 * RegistrationAnimator that is registered while the view is attached to a window. The inner
 * animator reads and writes the button's normal color and keeps its enabled state in step with the
 * connection.
 */
package com.ralsaren.android.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.ralsaren.android.R;
import com.ralsaren.android.TrboApplication;

public class TrboFloatingActionButton extends FloatingActionButton {
    private RegistrationAnimator mRegistrationAnimator;

    public TrboFloatingActionButton(Context context) {
        super(context);
        init();
    }

    public TrboFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrboFloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        // The active color is read once at construction, from the normal or disabled color
        // depending on the enabled state at that moment.
        int activeColor = isEnabled() ? getColorNormal() : getColorDisabled();
        int inactiveColor = getResources().getColor(R.color.material_color_grey_light);
        TrboApplication trboApp = (TrboApplication) getContext().getApplicationContext();
        mRegistrationAnimator = new FloatingActionButtonRegistrationAnimator(trboApp,
                activeColor, inactiveColor);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mRegistrationAnimator.register(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mRegistrationAnimator.unregister(getContext());
    }

    private class FloatingActionButtonRegistrationAnimator extends RegistrationAnimator {
        public FloatingActionButtonRegistrationAnimator(TrboApplication application,
                                                        int activeColor, int inactiveColor) {
            super(application, activeColor, inactiveColor);
        }

        @Override
        protected int getColor() {
            return TrboFloatingActionButton.this.getColorNormal();
        }

        @Override
        protected void setColor(int color) {
            TrboFloatingActionButton.this.setColorNormal(color);
            // Both colors get the animated value, so it shows whether the button is enabled or
            // not.
            TrboFloatingActionButton.this.setColorDisabled(color);
        }

        @Override
        public void register(Context context) {
            super.register(context);
            // Syncs the enabled state with the connection on registering.
            TrboFloatingActionButton.this.setEnabled(getTrboApplication().isConnected());
        }

        /**
         * A lost connection disables the button as the animation starts; a new one enables it only
         * when the animation ends.
         */
        @Override
        public void onAnimationStart(Animator animator) {
            if (!getTrboApplication().isConnected()) {
                TrboFloatingActionButton.this.setEnabled(false);
            }
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (getTrboApplication().isConnected()) {
                TrboFloatingActionButton.this.setEnabled(true);
            }
        }
    }
}
