/*
 * Binds the RegistrationAnimator base to one view, using that view's background color as the color
 * it reads and writes.
 */
package com.ralsaren.android.view;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralsaren.android.TrboApplication;

public class ViewRegistrationAnimator extends RegistrationAnimator {
    private View mView;

    public ViewRegistrationAnimator(final TrboApplication application, final View view,
                                    final int colorOnline, final int colorOffline) {
        super(application, colorOnline, colorOffline);
        mView = view;
    }

    @Override
    protected int getColor() {
        final Drawable bg = mView.getBackground();
        // Any background that is not a ColorDrawable, including none, reads as 0.
        return bg instanceof ColorDrawable ? ((ColorDrawable) bg).getColor() : 0;
    }

    @Override
    protected void setColor(final int color) {
        // Sets the background to this color, so a later getColor reads it back.
        mView.setBackgroundColor(color);
    }
}
