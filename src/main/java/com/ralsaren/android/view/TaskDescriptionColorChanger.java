/*
 * Keeps the activity's Recent Apps entry colored by connection state: grey while the service runs
 * without a connection, the primary color otherwise. It recolors on registering and on each
 * registered or disconnected callback.
 */
package com.ralsaren.android.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.ralsaren.android.ConnectionStateReceiver;
import com.ralsaren.android.R;
import com.ralsaren.android.TrboApplication;

/**
 * Class responsible for changing the title color in the Recent Apps
 * list depending on the current state of the connection.
 */
public class TaskDescriptionColorChanger extends ConnectionStateReceiver {
    private final Activity mActivity;
    private final TrboApplication mTrboApplication;

    public TaskDescriptionColorChanger(Activity activity, TrboApplication trboApplication) {
        mActivity = activity;
        mTrboApplication = trboApplication;
    }

    /**
     * Applies the current color right away, since no callback may arrive until the state changes.
     */
    @Override
    public void register(Context context) {
        super.register(context);
        changeRecentAppsTitleColor();
    }

    @Override
    public void onRalsarenRegistered() {
        changeRecentAppsTitleColor();
    }

    @Override
    public void onRalsarenDisconnected() {
        changeRecentAppsTitleColor();
    }

    /**
     * A TaskDescription color needs Lollipop, so older versions are left unchanged. A stopped
     * service is not greyed and gets the primary color.
     */
    private void changeRecentAppsTitleColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap icon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.icon);
            ActivityManager.TaskDescription taskDescription;
            if (mTrboApplication.isServiceRunning() && !mTrboApplication.isConnected()) {
                taskDescription = new ActivityManager.TaskDescription(mActivity.getTitle().toString(),
                        icon,
                        mActivity.getResources().getColor(R.color.material_color_grey));
            } else {
                taskDescription = new ActivityManager.TaskDescription(mActivity.getTitle().toString(),
                        icon,
                        mActivity.getResources().getColor(R.color.material_color_primary));
            }
            mActivity.setTaskDescription(taskDescription);
        }
    }
}
