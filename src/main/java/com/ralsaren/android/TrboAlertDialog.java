/*
 * Shows one-message alert dialogs titled with the app name, in either a single-Ok mode or a yes/no
 * mode. The static show helpers pack the text and mode into fragment arguments, and
 * onCreateFixedDialog reads them back to build the dialog; the click listener is set on the
 * instance directly. Showing is posted to the UI thread and dropped if the activity is finishing
 * or destroyed. The error helpers map numeric result codes onto string resources and otherwise
 * fall back to the server's text.
 */
package com.ralsaren.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.ns.sip.FixedDialogFragment;

public class TrboAlertDialog extends FixedDialogFragment {

    private static final String EXTRA_TEXT = "TEXT";
    private static final String EXTRA_MODE = "MODE";
    /**
     * Mode values stored under EXTRA_MODE; onCreateFixedDialog handles only these two.
     */
    private static final int MODE_OK = 0;
    private static final int MODE_YESNO = 1;

    /**
     * Held only on the instance and not in the arguments, so a dialog that the fragment manager
     * recreates has no listener, and its buttons only dismiss it.
     */
    private DialogInterface.OnClickListener mListener;

    public void setListener(DialogInterface.OnClickListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateFixedDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String text = bundle.getString(EXTRA_TEXT);
        // A missing mode defaults to the Ok layout; a mode other than the two constants gets no
        // buttons at all.
        int mode = bundle.getInt(EXTRA_MODE, MODE_OK);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(text);
        if (mode == MODE_OK) {
            builder.setNeutralButton("Ok", mListener);
        } else if (mode == MODE_YESNO) {
            builder.setPositiveButton(R.string.yes, mListener);
            // No gets a null listener, so it only dismisses; only Yes reaches mListener.
            builder.setNegativeButton(R.string.no, null);
        }
        return builder.create();
    }

    public static void show(final FragmentActivity activity,
                            final DialogInterface.OnClickListener listener,
                            final int mode,
                            final String message) {

        final FragmentManager fm = activity.getSupportFragmentManager();

        // Posted to the UI thread so callers on any thread can use it; the activity state is
        // checked inside the runnable, just before the dialog is shown.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
                boolean destroyed = Build.VERSION.SDK_INT  >= 17 && wasDestroyed(activity);
                boolean finishing = activity.isFinishing();
                if (finishing || destroyed) return;

                Bundle arguments = new Bundle();
                arguments.putString(EXTRA_TEXT, message);
                arguments.putInt(EXTRA_MODE, mode);
                TrboAlertDialog newFragment = new TrboAlertDialog();
                newFragment.setListener(listener);
                newFragment.setArguments(arguments);
                // Allowing state loss lets the dialog show after the activity has saved its state
                // without throwing, at the cost of the dialog not being restored.
                newFragment.showAllowingStateLoss(fm, TrboAlertDialog.class.getCanonicalName());
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            private boolean wasDestroyed(Activity activity) {
                return activity.isDestroyed();
            }

        });

    }

    public static void show(FragmentActivity activity, DialogInterface.OnClickListener listener, String message) {
        show(activity, listener, MODE_OK, message);
    }

    public static void show(FragmentActivity activity, String message) {
        show(activity, null, MODE_OK, message);
    }

    public static void show(FragmentActivity activity, DialogInterface.OnClickListener listener, int resourceId) {
        String message = activity.getString(resourceId);
        show(activity, listener, MODE_OK, message);
    }

    public static void show(FragmentActivity activity, int resourceId) {
        String message = activity.getString(resourceId);
        show(activity, null, MODE_OK, message);
    }

    /**
     * For example, code -7 or -8 shows the incorrect SIP id or password text, -5 or -11 shows the
     * auth timeout text, and any other code shows serverMessage unchanged.
     */
    public static void showAuthError(FragmentActivity activity, DialogInterface.OnClickListener listener, int code, String serverMessage) {
        String message = serverMessage;
        if (code == -7 || code == -8)
            message = activity.getString(R.string.error_incorrect_sip_id_or_password);
        else if (code == -5 || code == -11)
            message = activity.getString(R.string.error_auth_timeout);
        show(activity, listener, message);
    }

    public static void showDialogError(FragmentActivity activity, DialogInterface.OnClickListener listener, int code, String serverMessage) {
        String message = serverMessage;
        // Codes 200 and -10 show nothing; -5 swaps in the timeout text, and any other code uses
        // serverMessage.
        if (code == 200 || code == -10)
            return;
        if (code == -5)
            message = activity.getString(R.string.error_timeout);
        show(activity, listener, message);
    }

    /**
     * Yes goes to listener; No only closes the dialog.
     */
    public static void showYesNo(final FragmentActivity activity, final DialogInterface.OnClickListener listener, final int resourceId) {
        show(activity, listener, MODE_YESNO, activity.getString(resourceId));
    }

    public static void showMicrophoneBusyDialogError(FragmentActivity activity, DialogInterface.OnClickListener listener) {
        show(activity, listener, MODE_OK, getString(activity, R.string.error_microphone_busy));
    }

    /**
     * Returns an empty string for a null activity instead of looking up the resource.
     */
    private static String getString(Activity activity, int resourceId) {
        return activity == null ? "" : activity.getString(resourceId);
    }

}
