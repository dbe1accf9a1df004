package com.ralsaren.android.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Window;

import com.ralsaren.android.TrboApplication;

/**
 * A {@link RegistrationAnimator} implementation that animates the color of the Window status bar.
 * Only API 21 (Lollipop) and newer can be used.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StatusBarRegistrationAnimator extends RegistrationAnimator {
    private Window mWindow;

    public StatusBarRegistrationAnimator(TrboApplication application,
                                         Window window,
                                         int activeColor,
                                         int inactiveColor) {
        super(application, activeColor, inactiveColor);
        mWindow = window;
    }

    @Override
    protected int getColor() {
        return mWindow.getStatusBarColor();
    }

    @Override
    protected void setColor(int color) {
        mWindow.setStatusBarColor(color);
    }
}
